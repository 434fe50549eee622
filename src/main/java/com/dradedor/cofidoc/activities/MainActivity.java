/*
 * Lists the user's active patients from the local database in a RecyclerView, with an alphabet
 * fast scroller, a name search and a badge counting items still to push. onCreate sets up the
 * toolbar, both add-patient buttons and an adapter over an empty list. onResume reloads the list
 * from DatabaseUtils every time the screen comes back, then rebuilds the alphabet index and the
 * badge. Search text, pull-to-refresh and the menu each replace listePatients and pass the new
 * list to the adapter through updateData. The TAXI genre switches accent colors, and the menu
 * offers logout (database reset and return to LoginActivity), sync, storage, exit and a technical
 * report.
 */
package com.dradedor.cofidoc.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.activities.base.BaseActivity;
import com.dradedor.cofidoc.adapters.PatientsAdapter;
import com.dradedor.cofidoc.managers.ThemeHelperManager;
import com.dradedor.cofidoc.models.Patient;
import com.dradedor.cofidoc.utils.AndroidUtils;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.dradedor.cofidoc.utils.NetworkUtils;
import com.dradedor.cofidoc.utils.SyncUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.viethoa.FastScrollerGlobalVars;
import com.viethoa.RecyclerViewFastScroller;
import com.viethoa.models.AlphabetItem;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity  {

    private SwipeRefreshLayout swipePatient;
    /**
     * Reassigned, not mutated, by onResume, the refresh listener and the search filter. The
     * adapter only sees a new list through updateData.
     */
    private ArrayList<Patient> listePatients;
    private RecyclerView patientRecyclerView;
    private PatientsAdapter patientsAdapter;
    /**
     * Built on the activity in onCreate and rebuilt on the application context by each
     * refreshBadgeCount.
     */
    private DatabaseUtils databaseUtils;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why onResume checks it before
     * collapsing.
     */
    private MenuItem searchMenuItem;
    private SearchView searchView;
    private boolean backButtonPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.manageColors();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final Toolbar toolbar = this.findViewById(R.id.toolbar_main);
        toolbar.setTitle(R.string.mes_patients);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        toolbar.setOverflowIcon(ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.ic_more_vert_white_24dp));
        this.setSupportActionBar(toolbar);

        final FloatingActionButton fab = this.findViewById(R.id.floatingbutton_add_patient);
        fab.setOnClickListener(view -> startActivity(new Intent(this.getApplicationContext(), ManagePatientActivity.class)));

        this.databaseUtils = new DatabaseUtils(this);
        // FastScrollerGlobalVars.CURRENT_PROFILE is a static shared by the whole process and is
        // only assigned here for TAXI.
        if (this.databaseUtils.getUserGenre().equals("TAXI")) {
            fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccentTaxi)));
            FastScrollerGlobalVars.CURRENT_PROFILE = "TAXI";
        }

        // The existing pull-to-refresh comment holds: the database read and the sync happen on the
        // worker thread, and the Log.w line reports the count read there.
        this.swipePatient = this.findViewById(R.id.swipe_patient);
        // Pull-to-refresh syncs and reads the database off the main thread. The list, the view
        // pool, the adapter and the spinner are only changed on the UI thread.
        swipePatient.setOnRefreshListener(() -> {
            new Thread(() -> {
                SyncUtils.doSync(this, false);

                ArrayList<Patient> patients = databaseUtils.getAllActivePatients();
                Log.w("COFIDOC", "listePatients.size() = " + patients.size());
                MainActivity.this.runOnUiThread(() -> {
                        patientRecyclerView.getRecycledViewPool().clear();
                        // listePatients is replaced by the new list from the database.
                        listePatients = patients;
                        patientsAdapter.updateData(listePatients);
                        swipePatient.setRefreshing(false);
                });
            }).start();
        });
        // The same main color fills all four spinner color slots, so the refresh indicator shows a
        // single color.
        this.swipePatient.setColorSchemeResources(AndroidUtils.getMainColor(this.getApplicationContext()), AndroidUtils.getMainColor(this.getApplicationContext()), AndroidUtils.getMainColor(this.getApplicationContext()), AndroidUtils.getMainColor(this.getApplicationContext()));
        this.findViewById(R.id.button_add_patient).setOnClickListener(view -> startActivity(new Intent(this.getApplicationContext(), ManagePatientActivity.class)));

        // LoginActivity sets the "synchro" extra after a successful login, so a sync is started
        // when the screen is first created.
        if(this.getIntent().getBooleanExtra("synchro", false))
            SyncUtils.doSync(this, false);

        // The adapter starts empty. onResume, which follows onCreate, fills it from the database.
        this.listePatients = new ArrayList<>();

        this.patientsAdapter = new PatientsAdapter(this.listePatients, this);

        this.patientRecyclerView = this.findViewById(R.id.recyclerview_patient);
        this.patientRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));
        this.patientRecyclerView.setAdapter(this.patientsAdapter);

    }

    //onResume() fait le rafaichissement de la liste des patients depuis la DB
    @Override
    protected void onResume() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // Reloaded on every resume, so patients added in ManagePatientActivity appear when the
        // user comes back.
        this.listePatients = this.databaseUtils.getAllActivePatients();
        patientsAdapter.updateData(listePatients);

        // With no active patients, the add-patient button layout replaces the list.
        if (this.listePatients.size() <= 0) {
            this.findViewById(R.id.layout_button_add_patient).setVisibility(View.VISIBLE);
            this.findViewById(R.id.layout_recyclerview_patient).setVisibility(View.GONE);
        } else {
            this.findViewById(R.id.layout_button_add_patient).setVisibility(View.GONE);
            this.findViewById(R.id.layout_recyclerview_patient).setVisibility(View.VISIBLE);
        }

        /** FAST SCROLLER **/
        RecyclerViewFastScroller fastScroller = findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(patientRecyclerView);

        /** ALPHABET **/
        ArrayList<AlphabetItem> mAlphabetItems = new ArrayList<>();
        List<String> strAlphabets = new ArrayList<>();
        // Only the first patient starting with each uppercased letter records its index. For
        // example, nom values Adam, Alice, Bruno give items (0,"A") and (2,"B"). Null or blank
        // names add no letter, but their positions still count toward later indices.
        for (int i = 0; i < listePatients.size(); i++) {
            String name = listePatients.get(i).nom;
            if (name == null || name.trim().isEmpty())
                continue;
            String word = name.substring(0, 1).toUpperCase();
            if (!strAlphabets.contains(word)) {
                strAlphabets.add(word);
                mAlphabetItems.add(new AlphabetItem(i, word, false));
            }
        }
        boolean isDarkMode = new ThemeHelperManager().isDarkMode(this.getApplicationContext());
        fastScroller.setUpAlphabet(mAlphabetItems, isDarkMode);

        /** RESET SEARCH VIEW **/
        if (searchMenuItem != null)
            searchMenuItem.collapseActionView();

        /** REFRESH BADGE COUNT **/
        this.refreshBadgeCount();

        super.onResume();
    }

    /**
     * Counts pending objects to push, using a readable database it closes itself. The count is
     * shown in the badge when above zero, and the badge is hidden at zero. Tapping the badge runs
     * doSync.
     */
    private void refreshBadgeCount() {
        CardView cvBadge = this.findViewById(R.id.layout_badge);
        TextView tvBadgeCount = this.findViewById(R.id.tv_badge_count);
        this.databaseUtils = new DatabaseUtils(this.getApplicationContext());
        if (this.databaseUtils.getUserGenre().equals("TAXI"))
            tvBadgeCount.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccentTaxi)));
        SQLiteDatabase db = this.databaseUtils.getReadableDatabase();
        int itemCount = this.databaseUtils.getAllObjectsToPushSize(db);
        db.close();
        if (itemCount > 0) {
            tvBadgeCount.setText(String.valueOf(itemCount));
            cvBadge.setVisibility(View.VISIBLE);
        }
        else {
            cvBadge.setVisibility(View.GONE);
        }

        cvBadge.setOnClickListener(view -> {
            doSync();
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        /** INITIALIZE SEARCH VIEW **/
        this.searchMenuItem = menu.findItem(R.id.action_search);
        this.searchView = (SearchView) MenuItemCompat.getActionView(this.searchMenuItem);
        this.searchView.setIconifiedByDefault(false);
        this.searchView.setFocusable(true);
        this.searchView.setIconified(false);
        this.searchView.requestFocusFromTouch();

        /** SET UP STYLE **/
        int autoCompleteTextViewID = this.searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        AutoCompleteTextView autoCompleteTextView = this.searchView.findViewById(autoCompleteTextViewID);
        autoCompleteTextView.setHighlightColor(ContextCompat.getColor(this, R.color.colorAccentTaxi));
        autoCompleteTextView.setHintTextColor(ContextCompat.getColor(this, R.color.colorAccentTaxi));
        autoCompleteTextView.setLinkTextColor(ContextCompat.getColor(this, R.color.colorAccentTaxi));

        /** FILTER ON TEXT CHANGE, FILTER AND CLOSE SEARCH VIEW ON SUBMIT **/
        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                MainActivity.this.filtrerListePatients(query);
                MainActivity.this.searchMenuItem.collapseActionView();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The list is filtered on every keystroke, with one database query per change.
                MainActivity.this.filtrerListePatients(newText);
                return false;
            }
        });
        this.searchMenuItem.getActionView().clearFocus();

        /** HANDLE MENU ITEM BEHAVIOR ON CLICK, SHOW KEYBOARD BY DEFAULT **/
        MenuItemCompat.setOnActionExpandListener(this.searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                AndroidUtils.showKeyboard(MainActivity.this.getCurrentFocus(), MainActivity.this);
                // Return true to allow the action view to expand
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                AndroidUtils.hideKeyboard(MainActivity.this.getCurrentFocus(), MainActivity.this);
                // Return true to allow the action view to collapse
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * An empty query gives nom like "%", which returns every active patient, so clearing the
     * search text restores the full list.
     */
    private void filtrerListePatients(String query) {
        patientRecyclerView.getRecycledViewPool().clear();
        patientsAdapter.notifyDataSetChanged(); // Clears out the existing adapter/views
        this.listePatients.clear();
        // Double quotes are doubled so the query stays inside the SQL string literal
        String arg = " where statut=\"actif\" and nom like \"" + query.toUpperCase().replace("\"", "\"\"") + "%\" ";
        // Prefix match on the uppercased query among active patients. For example, du"x becomes:
        // where statut="actif" and nom like "DU""X%"
        this.listePatients = this.databaseUtils.getAllPatients(arg);
        patientsAdapter.updateData(listePatients);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_deconnexion) {
            // The logout message warns when local changes have not yet been pushed. The count
            // comes from a readable database that is closed right away.
            int message_deconnexion = R.string.message_deconnexion_no_sync_needed;
            SQLiteDatabase db = this.databaseUtils.getReadableDatabase();
            if (this.databaseUtils.getAllObjectsToPushSize(db) > 0)
                message_deconnexion = R.string.message_deconnexion_sync_needed;
            db.close();
            new AlertDialog.Builder(this)
                    .setTitle(this.getString(R.string.action_deconnexion))
                    .setMessage(message_deconnexion)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        // The database is reset before LoginActivity starts, and this activity
                        // finishes, so the next user starts with empty local data.
                        DatabaseUtils databaseUtils = new DatabaseUtils(this.getApplicationContext());
                        SQLiteDatabase readableDatabase = databaseUtils.getReadableDatabase();
                        databaseUtils.resetDatabase(readableDatabase);
                        readableDatabase.close();
                        startActivity(new Intent(this.getApplicationContext(), LoginActivity.class));
                        dialog.dismiss();
                        this.finish();
                    }).setNegativeButton(android.R.string.no, (dialog, which) -> {
                    })
                    .setIcon(R.drawable.ic_first_page_black_24dp)
                    .show();
        } else if (id == R.id.action_synchro) {
            this.doSync();
        } else if (id == R.id.action_search) {
            this.searchView.requestFocus();
        } else if (id == R.id.action_storage) {
            startActivity(new Intent(this.getApplicationContext(), StorageActivity.class));
        } else if (id == R.id.action_exit) {
            // Removes the task from recents, then System.exit(0) ends the whole process.
            this.finishAndRemoveTask();
            System.exit(0);
        } else if (id == R.id.action_report) {
            // The toast is shown right after extractAllDb returns, without checking any result
            // from it.
            this.databaseUtils.extractAllDb();
            Toast.makeText(this.getApplicationContext(), "Rapport technique transmis", Toast.LENGTH_SHORT).show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Without a network, a snackbar on the root content view reports it and no sync starts.
     */
    private void doSync() {
        if (NetworkUtils.isOnline(this))
            SyncUtils.doSync(this, false);
        else {
            AndroidUtils.showSnackbar(this.findViewById(android.R.id.content), this.getResources().getString(R.string.snackbar_aucune_connexion));
        }
    }

    @Override
    public void onBackPressed() {
        // The keyboard is hidden first. Unlike the login screen, there is no pending-request guard
        // here, so the two-press exit always applies.
        AndroidUtils.hideKeyboard(this.getCurrentFocus(), this);
        if (backButtonPressed) {
            super.onBackPressed();
            return;
        }
        backButtonPressed = true;
        Toast.makeText(this, R.string.toast_exit, Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(() -> backButtonPressed = false, 2000);
    }
}
