/*
 * Abstract base for the kine screens that share a toolbar and a navigation drawer. A subclass
 * stores its layout through setLayoutId, and onCreate inflates it. Each onResume then rebuilds the
 * toolbar, the status-bar flags and the drawer, filling the header with the stored user's name and
 * email and the menu with seven entries. The drawerLayout field set during that rebuild is what
 * the home button and back handling use. Back exits the whole app only on a second press within
 * two seconds.
 */
package com.dradedor.cofidoc.activities.base;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.adapters.KineMenuAdapter;
import com.dradedor.cofidoc.models.CofidocMenu;
import com.dradedor.cofidoc.utils.DatabaseUtils;

import java.util.ArrayList;

public abstract class KineActivity extends ThemedActivity {

    /**
     * True for two seconds after a first back press made while the drawer is closed; a second
     * press in that window exits.
     */
    private boolean backButtonPressed;
    private DatabaseUtils databaseUtils;
    public DrawerLayout drawerLayout;
    /**
     * Inflated by onCreate, so it must be set before super.onCreate runs.
     */
    public int layoutId;

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        databaseUtils = new DatabaseUtils(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the drawer header shows whatever user data is stored at that
        // moment.
        manageToolbar();
        manageStatusBar();
        manageDrawer();
    }

    private void manageToolbar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_accent_24dp);
        }
    }

    private void manageStatusBar(){
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    private void manageDrawer(){
        drawerLayout = findViewById(R.id.drawer_layout);
        TextView tvName = findViewById(R.id.nav_view).findViewById(R.id.tv_name);
        // The name is the stored user_nom followed by user_prenom, joined by one space.
        tvName.setText(String.format("%s %s", databaseUtils.getUserData("user_nom"), databaseUtils.getUserData("user_prenom")));
        TextView tvEmail = findViewById(R.id.tv_email);
        tvEmail.setText(databaseUtils.getUserData("user_email"));
        RecyclerView recyclerView = findViewById(R.id.recyclerview_menu_kine_main);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        // Seven entries in a fixed order, each pairing a label string with an icon, are handed to
        // KineMenuAdapter.
        ArrayList<CofidocMenu> cofidocMenuArrayList = new ArrayList<>();
        cofidocMenuArrayList.add(new CofidocMenu(getString(R.string.patients), R.drawable.ic_icon_patients_select));
        cofidocMenuArrayList.add(new CofidocMenu(getString(R.string.action_envoyer), R.drawable.ic_icon_facturation));
        cofidocMenuArrayList.add(new CofidocMenu(getString(R.string.storage), R.drawable.ic_icon_stockage));
        cofidocMenuArrayList.add(new CofidocMenu(getString(R.string.aide), R.drawable.ic_icon_help));
        cofidocMenuArrayList.add(new CofidocMenu(getString(R.string.action_report), R.drawable.ic_icon_preferences));
        cofidocMenuArrayList.add(new CofidocMenu(getString(R.string.action_synchro), R.drawable.ic_sync_pink_24dp));
        cofidocMenuArrayList.add(new CofidocMenu(getString(R.string.action_deconnexion), R.drawable.ic_icon_exit));
        KineMenuAdapter kineMenuAdapter = new KineMenuAdapter(cofidocMenuArrayList, this);
        recyclerView.setAdapter(kineMenuAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up indicator is the menu icon, so home opens the drawer instead of
                // navigating up.
                drawerLayout.openDrawer(Gravity.START);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        if(drawerLayout.isDrawerOpen(Gravity.START)){
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            // On a second press inside the window, finishAndRemoveTask closes this task and
            // System.exit(0) ends the process.
            if(backButtonPressed) {
                finishAndRemoveTask();
                System.exit(0);
            } else {
                backButtonPressed = true;
                Toast.makeText(this, R.string.toast_exit, Toast.LENGTH_SHORT).show();
                // The handler is bound to the main looper here and clears the flag after 2000 ms,
                // so a later press starts over.
                new Handler().postDelayed(() -> backButtonPressed = false, 2000);
            }
        }
    }

    /**
     * Lets subclasses reach the inherited back behaviour directly, skipping the drawer check and
     * the double-press exit.
     */
    public void callOnBackPressed(){
        super.onBackPressed();
    }

}
