/*
 * Lists active patients in a RecyclerView with an alphabet fast scroller, a search box that
 * re-queries the local database, and a badge counting records still waiting to be pushed. onResume
 * is the central step: it either starts a sync when local changes are pending and the device is
 * online, or reloads the list, the scroller and the badge. An intent may ask for an initial sync
 * or carry a prescription server id from a calendar. In that case the prescription's patient is
 * looked up and its detail screen opened with that id.
 */
package com.dradedor.cofidoc.activities.kine;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.activities.base.KineActivity;
import com.dradedor.cofidoc.adapters.PatientsKineAdapter;
import com.dradedor.cofidoc.managers.ThemeHelperManager;
import com.dradedor.cofidoc.models.Ordo;
import com.dradedor.cofidoc.models.Patient;
import com.dradedor.cofidoc.utils.AndroidUtils;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.dradedor.cofidoc.utils.NetworkUtils;
import com.dradedor.cofidoc.utils.SyncUtils;
import com.viethoa.FastScrollerGlobalVars;
import com.viethoa.RecyclerViewFastScroller;
import com.viethoa.models.AlphabetItem;

import java.util.ArrayList;
import java.util.List;

public class PatientsKineActivity extends KineActivity {

	private ArrayList<Patient> listePatients;

	private RecyclerView patientRecyclerView;
	private PatientsKineAdapter patientsAdapter;

	private DatabaseUtils databaseUtils;

	RecyclerViewFastScroller fastScroller;

	private MenuItem searchMenuItem;

	/**
	 * Server id of a prescription to show. Any value of 0 or above is looked up, and the default
	 * -1 means none.
	 */
	public static final String ARG_ORDO_FROM_CALENDAR = "ARG_ORDO_FROM_CALENDAR";

	/**
	 * One-shot guard set whenever a sync has just been started. The next onResume skips the push
	 * check once, loads the list and clears the flag.
	 */
	private boolean alreadySync = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setLayoutId(R.layout.activity_patients_kine);
		super.onCreate(savedInstanceState);

		// Sets a static value read by the fast scroller classes, before refreshFastScroller first
		// runs in onResume.
		FastScrollerGlobalVars.CURRENT_PROFILE = "KINE";

		databaseUtils = new DatabaseUtils(this);

		fastScroller = findViewById(R.id.fast_scroller);

		if (getIntent() != null) {

			// Example: launched with synchro=true, the sync starts here, and alreadySync=true
			// makes the following onResume load the list instead of starting a second sync.
			if (getIntent().getBooleanExtra("synchro", false)) {
				alreadySync = true;
				SyncUtils.doSync(this, false);
			}

			long ordoServerId = getIntent().getLongExtra(ARG_ORDO_FROM_CALENDAR, -1);
			if (ordoServerId > -1) {
				manageShowOrdoFromPatientFromCalendar(ordoServerId);
			}
		}
	}

	/**
	 * A calendar link opened while this list is already running comes here (Splash starts it with
	 * SINGLE_TOP), so its prescription is shown as in onCreate.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		long ordoServerId = intent.getLongExtra(ARG_ORDO_FROM_CALENDAR, -1);
		if (ordoServerId > -1) manageShowOrdoFromPatientFromCalendar(ordoServerId);
	}

	@Override
	protected void onResume() {
		super.onResume();

		SQLiteDatabase db = databaseUtils.getReadableDatabase();
		// A readable handle is opened just for the push check and closed on both paths. When a
		// sync starts, the method returns before loading anything, so the list, scroller and badge
		// stay as they were until a later onResume.
		if (!alreadySync && (databaseUtils.isPushNeeded(db) && NetworkUtils.isOnline(getApplicationContext()))) {
			db.close();
			alreadySync = true;
			SyncUtils.doSync(this, false);
			return;
		}
		db.close();
		alreadySync = false;

		listePatients = databaseUtils.getAllActivePatients();

		patientRecyclerView = findViewById(R.id.recyclerview_patient_kine);
		// The layout manager and adapter are created only once; later resumes pass the fresh list
		// to updateData.
		if (patientsAdapter == null) {
			patientRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));
			patientsAdapter = new PatientsKineAdapter(listePatients, this, true);
			patientRecyclerView.setAdapter(patientsAdapter);
		} else {
			patientsAdapter.updateData(listePatients);
		}

		refreshFastScroller();

		// A search left expanded is collapsed so the full list just loaded is what shows.
		if (searchMenuItem != null) {
			searchMenuItem.collapseActionView();
		}

		refreshBadgeCount();
	}

	/**
	 * Shows the count from getAllObjectsToPushSize; for example, 3 pending objects show "3", and
	 * at 0 the badge is hidden.
	 */
	private void refreshBadgeCount() {
		TextView tvBadgeCount = findViewById(R.id.tv_badge_count);

		SQLiteDatabase db = databaseUtils.getReadableDatabase();
		int sizeToPush = databaseUtils.getAllObjectsToPushSize(db);
		db.close();

		if (sizeToPush > 0) {
			tvBadgeCount.setText(String.valueOf(sizeToPush));
			tvBadgeCount.setVisibility(View.VISIBLE);
		} else {
			tvBadgeCount.setVisibility(View.GONE);
		}
	}


	/**
	 * Adds one letter entry per distinct first letter of getNomCaps(), pointing at the index of
	 * the first patient with that letter; null or blank names are skipped. Example: ALBERT,
	 * ARNAUD, BRUN at indexes 0 to 2 give A at 0 and B at 2. Colours follow the current dark-mode
	 * setting.
	 */
	private void refreshFastScroller() {
		fastScroller.setRecyclerView(patientRecyclerView);

		ArrayList<AlphabetItem> mAlphabetItems = new ArrayList<>();
		List<String> strAlphabets = new ArrayList<>();
		for (int i = 0; i < listePatients.size(); i++) {
			String name = listePatients.get(i).getNomCaps();
			if (name == null || name.trim().isEmpty()) continue;
			String word = name.substring(0, 1).toUpperCase();
			if (!strAlphabets.contains(word)) {
				strAlphabets.add(word);
				mAlphabetItems.add(new AlphabetItem(i, word, false));
			}
		}
		fastScroller.setUpAlphabet(mAlphabetItems, new ThemeHelperManager().isDarkMode(getApplicationContext()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_patients_kine, menu);
		searchMenuItem = menu.findItem(R.id.action_search);

		// The search field is shown open and focused rather than as an icon.
		SearchView searchView = (SearchView) searchMenuItem.getActionView();
		searchView.setIconifiedByDefault(false);
		searchView.setFocusable(true);
		searchView.setIconified(false);
		searchView.requestFocusFromTouch();

		// The platform SearchView's inner text field is found by the resource name
		// android:id/search_src_text so its highlight, hint and link colours can be set.
		AutoCompleteTextView txtSearch = searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
		txtSearch.setHighlightColor(ContextCompat.getColor(this, R.color.colorAccentTaxi));
		txtSearch.setHintTextColor(ContextCompat.getColor(this, R.color.colorAccentTaxi));
		txtSearch.setLinkTextColor(ContextCompat.getColor(this, R.color.colorAccentTaxi));

		// Every keystroke and every submit re-queries, and submit also collapses the search item.
		// Returning false keeps the default SearchView handling.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				filterPatients(query);
				searchMenuItem.collapseActionView();
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				filterPatients(newText);
				return false;
			}
		});

		searchMenuItem.getActionView().clearFocus();
		// Expanding shows the keyboard and focuses the text field, and collapsing hides the
		// keyboard; returning true lets both actions go ahead.
		MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				AndroidUtils.showKeyboard(getCurrentFocus(), PatientsKineActivity.this);
				txtSearch.requestFocus();
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				AndroidUtils.hideKeyboard(getCurrentFocus(), PatientsKineActivity.this);
				return true;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	private void filterPatients(String query) {
		patientRecyclerView.getRecycledViewPool().clear();
		listePatients.clear();

		// double quotes are escaped so the search text stays inside the SQL string literal
		String search = query.toUpperCase().replace("\"", "\"\"");
		// The upper-cased text is matched anywhere in nom or prenom among active patients only;
		// for example, typing du gives nom like "%DU%" or prenom like "%DU%".
		String condition = " where statut=\"actif\" and (nom like \"%" + search + "%\" or prenom like \"%" + search + "%\") ";

		listePatients = databaseUtils.getAllPatients(condition);
		patientsAdapter.updateData(listePatients);

		refreshFastScroller();
	}


	/**
	 * Opens the creation screen with no PATIENT_ID extra, unlike the edit path in
	 * PatientKineDetailsActivity, which passes the local id.
	 */
	public void addPatient(View view) {
		Intent patientCreationIntent = new Intent(this, PatientKineCreationActivity.class);
		startActivity(patientCreationIntent);
	}

	/**
	 * Resolves the prescription by server id, then its patient by the local patientId it stores.
	 * It opens the details screen with the Patient and the same server id, which that screen
	 * forwards only when it is above zero. A missing prescription or patient shows a snackbar
	 * instead, and nothing is opened.
	 */
	private void manageShowOrdoFromPatientFromCalendar(long ordoServerId) {
		Ordo ordo = databaseUtils.getOrdoByServerId(ordoServerId);
		if (ordo != null) {
			Patient patient = databaseUtils.getPatientById(ordo.patientId, databaseUtils.getReadableDatabase());
			if (patient != null) {
				Intent patientDetailsIntent = new Intent(this, PatientKineDetailsActivity.class);
				patientDetailsIntent.putExtra("Patient", patient);
				patientDetailsIntent.putExtra(PatientKineDetailsActivity.ARG_SHOW_ORDO_FROM_CALENDAR, ordoServerId);
				startActivity(patientDetailsIntent);
			} else {
				AndroidUtils.showSnackbar(findViewById(android.R.id.content), "Le patient de cette ordonnance n\'existe plus");
			}
		} else {
			AndroidUtils.showSnackbar(findViewById(android.R.id.content), "Cette ordonnance n\'existe plus");
		}
	}
}
