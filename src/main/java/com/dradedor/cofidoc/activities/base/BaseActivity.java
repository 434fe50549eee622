/*
 * Chooses the activity theme and status-bar colour from the user type stored in the local
 * database: each of three known types maps to a no-action-bar style and a colour resource.
 */
package com.dradedor.cofidoc.activities.base;

import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.utils.DatabaseUtils;

public class BaseActivity extends AppCompatActivity {

    /**
     * A type that matches no case leaves the current theme and status bar untouched, and setTheme
     * only affects views inflated after the call.
     */
    public void manageColors(){
        String type = new DatabaseUtils(getApplicationContext()).getUserGenre();
        switch (type){
            case "TAXI":
                setTheme(R.style.AppTheme_Taxi_NoActionBar);
                manageStatusBar(R.color.colorAccentTaxi);
                break;
            case "KINE":
                setTheme(R.style.AppTheme_Kine_NoActionBar);
                manageStatusBar(R.color.colorAccentKine);
                break;
            case "INFIRMIERE":
                setTheme(R.style.AppTheme_NoActionBar);
                manageStatusBar(R.color.colorPrimary);
                break;
        }
    }

    private void manageStatusBar(int color) {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(ContextCompat.getColor(this, color));
    }
}
