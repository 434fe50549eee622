/*
 * Callback that receives the clicked view and its position in the list.
 */
package com.dradedor.cofidoc.utils;

import android.view.View;

public interface RecyclerViewClickListener {

    void onClick(View view, int position);

}
