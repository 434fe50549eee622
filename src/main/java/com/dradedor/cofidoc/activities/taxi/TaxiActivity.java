/*
 * Base activity for the taxi screens, supplying the toolbar, the navigation drawer with the user's
 * name and email, drawer navigation, logout and a press-back-twice-to-exit rule. Subclasses call
 * setLayoutId before super.onCreate, and their layout must contain the toolbar, drawer_layout and
 * nav_view ids looked up here. Drawer items for a screen that is already shown are skipped by
 * comparing layoutId. Subclasses that want a plain back step call callOnBackPressed, which
 * bypasses the exit rule in onBackPressed.
 */
package com.dradedor.cofidoc.activities.taxi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.activities.LoginActivity;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.dradedor.cofidoc.utils.SyncUtils;
import com.google.android.material.navigation.NavigationView;

public class TaxiActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * True during the 2-second window after a first back press, when a second press exits.
     */
    private boolean backButtonPressed;
    /**
     * Stays 0 until setLayoutId runs; it is both the inflated layout and how the current screen is
     * recognised in the drawer handler.
     */
    public int layoutId;
    private DrawerLayout drawerLayout;
    private DatabaseUtils databaseUtils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the subclass having already called setLayoutId.
        setContentView(layoutId);
        databaseUtils = new DatabaseUtils(this);

        // Setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);

        // Setup navdrawer
        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The header shows "user_nom user_prenom", joined with one space, and "user_email", all
        // read from the stored user data.
        View header = navigationView.getHeaderView(0);
        ((TextView) header.findViewById(R.id.tv_name)).setText(databaseUtils.getUserData("user_nom") + " " + databaseUtils.getUserData("user_prenom"));
        ((TextView) header.findViewById(R.id.tv_email)).setText(databaseUtils.getUserData("user_email"));
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button is shown as a menu icon, so it opens the drawer instead of going
        // up.
        if (item.getItemId() == android.R.id.home) {
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The drawer is closed before acting, whichever item was tapped.
        drawerLayout.closeDrawer(GravityCompat.START);

        if (id == R.id.nav_patient) {
            // No new instance is started when the current screen is the one already selected.
            if (layoutId != R.layout.activity_patients_taxi) {
                Intent intent = new Intent(this, PatientsTaxiActivity.class);
                startActivity(intent);
            }

        } else if (id == R.id.nav_facturer) {
            if (layoutId != R.layout.activity_facturation_taxi) {
                startActivity(new Intent(this, FacturationTaxiActivity.class));
            }
        }

        else if (id == R.id.nav_vehicule) {
            if (layoutId != R.layout.activity_vehicules) {
                startActivity(new Intent(this, VehiculesActivity.class));
            }
        }

        else if (id == R.id.nav_synchro) {
            SyncUtils.doSync(this, false);
        }

        else if (id == R.id.nav_stockage) {
            // Unlike the three items above, storage, tutorial and profile are started even from
            // their own screen.
            Intent intent = new Intent(getApplicationContext(), StorageTaxiActivity.class);
            startActivity(intent);
        }

        else if (id == R.id.nav_tutorial) {
            Intent intent = new Intent(getApplicationContext(), HelpTaxiActivity.class);
            startActivity(intent);
        }

        else if (id == R.id.nav_profil) {
            startActivity(new Intent(getApplicationContext(), ProfilActivity.class));
        }

        else if (id == R.id.nav_deconnect) {

            int deconnexionMessageResource = R.string.message_deconnexion_no_sync_needed;
            SQLiteDatabase db = databaseUtils.getReadableDatabase();

            // Any pending object to push switches the logout message to the warning variant.
            if (databaseUtils.getAllObjectsToPushSize(db) > 0) {
                deconnexionMessageResource = R.string.message_deconnexion_sync_needed;
            }
            // The connection is closed before the dialog, as the confirm path opens its own
            // DatabaseUtils.
            db.close();

            // No dialog is built for an activity that is already finishing.
            if(!isFinishing()) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.action_deconnexion))
                        .setMessage(deconnexionMessageResource)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                DatabaseUtils db = new DatabaseUtils(getApplicationContext());
                                // Confirming wipes the local database before the login screen
                                // opens.
                                db.resetDatabase(db.getReadableDatabase());

                                Intent intent = new Intent(TaxiActivity.this, LoginActivity.class);
                                // CLEAR_TASK with NEW_TASK removes every screen from the task, so
                                // back cannot return to the logged-out screens.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(R.drawable.cofidoc_logo)
                        .show();
            }
        }
        // Returning false leaves the tapped item not shown as selected in the drawer.
        return false;
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the first back press; only a press with the drawer closed counts
        // toward exiting.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            if (backButtonPressed) {
                // A second press within 2 s (for example at 0 s and 1.5 s) removes the task and
                // ends the process.
                finishAndRemoveTask();
                System.exit(0);
                return;
            } else {
                backButtonPressed = true;
                Toast.makeText(this, R.string.toast_exit, Toast.LENGTH_SHORT).show();

                // Clears the flag after 2000 ms, so presses at 0 s and 2.5 s each only show the
                // toast.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backButtonPressed = false;
                    }
                }, 2000);
            }
        }
    }

    // To call default android onBackPressed
    public void callOnBackPressed() {
        // Lets subclasses reach the default back behaviour, since their own onBackPressed
        // overrides replace TaxiActivity's exit rule.
        super.onBackPressed();
    }
}
