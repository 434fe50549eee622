// Stand-in for the floating label menu library's com.wangjie.rapidfloatingactionbutton.RapidFloatingActionButton
// (not served by the registry): the button that opens and closes the menu (wired by RapidFloatingActionHelper).
package com.wangjie.rapidfloatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class RapidFloatingActionButton extends Button {

    public RapidFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) setText("Actions");
    }
}
