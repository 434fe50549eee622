package com.dradedor.cofidoc.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dradedor.cofidoc.R;
import com.google.android.material.snackbar.Snackbar;

/**
 * Small view helpers shared by the screens.
 */
public class AndroidUtils {

    /**
     * Short message bar on the anchor's screen. Callable from any thread: off the main thread it
     * is posted to the main looper.
     */
    public static void showSnackbar(View anchor, String text) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Snackbar.make(anchor, text, Snackbar.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> Snackbar.make(anchor, text, Snackbar.LENGTH_SHORT).show());
        }
    }

    /**
     * Shows the soft keyboard for the focused view; without one, it is forced on for the window.
     */
    public static void showKeyboard(View focused, Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focused != null) {
            imm.showSoftInput(focused, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Hides the soft keyboard; without a focused view, the window's own token is used.
     */
    public static void hideKeyboard(View focused, Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        IBinder token = focused != null ? focused.getWindowToken() : activity.getWindow().getDecorView().getWindowToken();
        imm.hideSoftInputFromWindow(token, 0);
    }

    /**
     * The profile's accent as a colour resource id (as BaseActivity.manageColors picks it).
     */
    public static int getMainColor(Context context) {
        String genre = new DatabaseUtils(context).getUserGenre();
        if ("TAXI".equals(genre)) {
            return R.color.colorAccentTaxi;
        } else if ("KINE".equals(genre)) {
            return R.color.colorAccentKine;
        }
        return R.color.colorPrimary;
    }

    public static boolean isPhoneNumberValid(String number) {
        return Patterns.PHONE.matcher(number).matches();
    }
}
