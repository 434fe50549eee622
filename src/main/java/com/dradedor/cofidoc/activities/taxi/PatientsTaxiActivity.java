/*
 * Shows the active patients in a list with an alphabet fast scroller, and narrows it by name as
 * the user types in the search field. onCreate can trigger a sync when the launching intent asks
 * for one. onResume reloads the list from the database every time the screen comes back. Each
 * search query replaces listePatients, hands the new list to the adapter and rebuilds the
 * scroller. The scroller's letter positions are indexes into listePatients, so it must be rebuilt
 * whenever that list changes.
 */
package com.dradedor.cofidoc.activities.taxi;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.SearchView;

import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.adapters.PatientsKineAdapter;
import com.dradedor.cofidoc.managers.ThemeHelperManager;
import com.dradedor.cofidoc.models.Patient;
import com.dradedor.cofidoc.utils.AndroidUtils;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.dradedor.cofidoc.utils.SyncUtils;
import com.viethoa.FastScrollerGlobalVars;
import com.viethoa.RecyclerViewFastScroller;
import com.viethoa.models.AlphabetItem;

import java.util.ArrayList;
import java.util.List;

public class PatientsTaxiActivity extends TaxiActivity {

    private DatabaseUtils databaseUtils;
    private RecyclerView patientRecyclerView;
    private PatientsKineAdapter patientsAdapter;
    private ArrayList<Patient> listePatients;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    RecyclerViewFastScroller fastScroller;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLayoutId(R.layout.activity_patients_taxi);
        super.onCreate(savedInstanceState);
        // This is a global value, so it stays set for every fast scroller until another screen
        // changes it.
        FastScrollerGlobalVars.CURRENT_PROFILE = "TAXI";
        if(getIntent() != null) {
            // A sync runs only when the extra is present and true; a missing extra defaults to
            // false.
            if (getIntent().getBooleanExtra("synchro", false)) {
                SyncUtils.doSync(this, false);
            }
        }
        databaseUtils = new DatabaseUtils(this);
        fastScroller = findViewById(R.id.fast_scroller);
    }

    @Override
    protected void onResume() {

        // The list is reloaded on every resume, so a patient added through addPatient appears on
        // return.
        listePatients = databaseUtils.getAllActivePatients();
        patientRecyclerView = findViewById(R.id.recyclerview_patient_kine);
        patientRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(),LinearLayoutManager.VERTICAL, false));
        patientsAdapter = new PatientsKineAdapter(listePatients, this,false);
        patientRecyclerView.setAdapter(patientsAdapter);

        // The adapter and list were just replaced, so the letter index must be rebuilt to match
        // them.
        refreshFastScroller();
        // On the first resume the menu may not be created yet, hence the null check. Collapsing
        // the search drops any filter left over from before, so the shown list stays the full
        // reload.
        if(searchMenuItem != null)
            searchMenuItem.collapseActionView();

        super.onResume();

    }

    /**
     * Adds one AlphabetItem per distinct first letter, at the index of the first patient with that
     * letter. Letters keep list order. For example, "Bernard", "Blanc", "Durand" give B at 0 and D
     * at 2. Names that are null or blank get no letter.
     */
    private void refreshFastScroller(){
        fastScroller.setRecyclerView(patientRecyclerView);
        final ArrayList<AlphabetItem> mAlphabetItems = new ArrayList<>();
        List<String> strAlphabets = new ArrayList<>();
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
        ThemeHelperManager themeHelperManager = new ThemeHelperManager();
        // The scroller colours follow the current dark or light mode.
        boolean isDarkTheme = themeHelperManager.isDarkMode(getApplicationContext());
        fastScroller.setUpAlphabet(mAlphabetItems, isDarkTheme);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_patients_taxi, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        // The view starts expanded with its text field shown, rather than as a search icon.
        searchView.setIconifiedByDefault(false);
        searchView.setFocusable(true);
        searchView.setIconified(false);
        searchView.requestFocusFromTouch();

        // Looks up the platform's own query text field by resource name so its hint and highlight
        // colours can be tinted.
        int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        AutoCompleteTextView textView = searchView.findViewById(id);
        textView.setHighlightColor(ContextCompat.getColor(this, R.color.colorAccentTaxi));
        textView.setHintTextColor(ContextCompat.getColor(this, R.color.colorAccentTaxi));
        textView.setLinkTextColor(ContextCompat.getColor(this, R.color.colorAccentTaxi));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                filtrerListePatients(s);
                searchMenuItem.collapseActionView();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                filtrerListePatients(s);
                return false;
            }
        });

        searchMenuItem.getActionView().clearFocus();

        // Expanding the search shows the keyboard and focuses the text field; collapsing it hides
        // the keyboard.
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                AndroidUtils.showKeyboard(getCurrentFocus(),PatientsTaxiActivity.this);
                textView.requestFocus();
                return true;
            }
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                AndroidUtils.hideKeyboard(getCurrentFocus(),PatientsTaxiActivity.this);
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs on every keystroke and on submit. It queries the database again rather than filtering
     * in memory. For example, "du" becomes "%DU%", which matches "Durand" and "Dupont". The new
     * list then goes to the adapter and to the scroller, so letter positions index the filtered
     * rows.
     */
    private void filtrerListePatients(String keyword){
        patientRecyclerView.getRecycledViewPool().clear();
        listePatients.clear();
        // Double quotes are doubled so the keyword stays inside the SQL string literal
        String motCle = keyword.toUpperCase().replace("\"", "\"\"");
        // Matches the keyword anywhere in nom or prenom of an active patient, as in the list. An
        // empty keyword gives like "%%", which matches every row where nom or prenom is non-null.
        listePatients = databaseUtils.getAllPatients(" where statut=\"actif\" and (nom like \"%"+motCle+"%\" or prenom like \"%"+motCle+"%\") ");
        patientsAdapter.updateData(listePatients);
        refreshFastScroller();
    }

    /**
     * Opens the creation screen; onResume reloads the list when the user comes back.
     */
    public void addPatient(View view){
        startActivity(new Intent(this, PatientTaxiCreationActivity.class));
    }
}
