// Stand-in for Google Play services' com.google.android.gms.tasks.OnSuccessListener (Play services are not on
// the device here).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
