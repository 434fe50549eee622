/*
 * On resume, each subclass calls ThemeHelperManager.manageTheme with the application context,
 * after the base onResume has run.
 */
package com.dradedor.cofidoc.activities.base;

import androidx.appcompat.app.AppCompatActivity;

import com.dradedor.cofidoc.managers.ThemeHelperManager;

public class ThemedActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        new ThemeHelperManager().manageTheme(getApplicationContext());
    }

}
