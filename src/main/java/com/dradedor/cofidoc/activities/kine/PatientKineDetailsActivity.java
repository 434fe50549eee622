/*
 * Shows one patient in a two-page pager. Page 0 holds the patient details with a menu button
 * offering delete and edit, and page 1 holds the prescriptions with a single button to add one.
 * The Patient arrives serialized in the intent under "Patient"; it and an optional calendar
 * prescription id go into one Bundle that both fragments receive as arguments. Switching pages
 * swaps which floating control is visible and restyles the two tab cards. Deletion marks the
 * patient inactive, saves it, syncs when online and closes the screen.
 */
package com.dradedor.cofidoc.activities.kine;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.activities.base.ThemedActivity;
import com.dradedor.cofidoc.fragments.InfosPatientKineFragment;
import com.dradedor.cofidoc.fragments.OrdonnancesFragment;
import com.dradedor.cofidoc.models.Patient;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.dradedor.cofidoc.utils.NetworkUtils;
import com.dradedor.cofidoc.utils.SyncUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionButton;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionHelper;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionLayout;
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RFACLabelItem;
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RapidFloatingActionContentLabelList;

import java.util.ArrayList;
import java.util.List;

public class PatientKineDetailsActivity extends ThemedActivity {

	private RapidFloatingActionLayout rfaLayout;
	private RapidFloatingActionHelper rfabHelper;
	/**
	 * Intent extra carrying a prescription server id. It is forwarded to the fragments only when
	 * it is greater than zero, so the default -1, and also 0, leave the Bundle without it.
	 */
	public static final String ARG_SHOW_ORDO_FROM_CALENDAR = "ARG_SHOW_ORDO_FROM_CALENDAR";


	private Patient patient;
	private DatabaseUtils databaseUtils;

	public FloatingActionButton fab;

	/**
	 * Shared arguments for both fragments; it must be filled in onCreate before setupViewPager
	 * hands it to them.
	 */
	private final Bundle bundlePatient = new Bundle();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_patient_kine_details);
		super.onCreate(savedInstanceState);

		patient = (Patient) getIntent().getSerializableExtra("Patient");
		bundlePatient.putSerializable("Patient", patient);

		long ordoServerId = getIntent().getLongExtra(ARG_SHOW_ORDO_FROM_CALENDAR, -1);
		// Example: an intent carrying id 42 puts 42 into the Bundle, while one without the extra
		// reads -1 and adds nothing.
		if (ordoServerId > 0) {
			bundlePatient.putSerializable(ARG_SHOW_ORDO_FROM_CALENDAR, ordoServerId);
		}

		// Kept for onResume and setupViewPager; deactivatePatient builds its own instance on its
		// worker thread.
		databaseUtils = new DatabaseUtils(this);

		manageStatusBar();

		manageToolbar();

		// Must run before manageViewPagerAndTabs, because the page listener and setupViewPager use
		// fab and rfaLayout, which stay null until this assigns them.
		manageFloatingButton();

		manageViewPagerAndTabs();

	}

	private void manageStatusBar() {
		Window window = getWindow();

		// Letting the window draw system bar backgrounds and dropping the translucent status flag
		// makes a status bar colour set on the window be painted instead of a translucent overlay.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	}

	private void manageToolbar() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_baseline_arrow_back_ios_24);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The toolbar's up arrow behaves like the back key; super still runs and its result is
		// returned.
		if (id == android.R.id.home) {
			onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tapping a card's text jumps the pager to its page, and any page selection, by swipe or tap,
	 * restyles both cards through setCard and swaps the floating controls. The details card starts
	 * selected.
	 */
	private void manageViewPagerAndTabs() {
		ViewPager viewPager = findViewById(R.id.viewpager_patient_details);

		CardView cardTabInfos = findViewById(R.id.card_tab_infos);
		TextView tvCardInfos = findViewById(R.id.tv_card_infos);
		setCard(cardTabInfos, tvCardInfos, true);
		tvCardInfos.setOnClickListener(v -> viewPager.setCurrentItem(0));

		CardView cardTabOrdos = findViewById(R.id.card_tab_ordos);
		TextView tvCardOrdos = findViewById(R.id.tv_card_ordos);
		setCard(cardTabOrdos, tvCardOrdos, false);
		tvCardOrdos.setOnClickListener(v -> viewPager.setCurrentItem(1));


		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int position) {
				// Page 0 (details) hides the add-prescription button and shows the delete/edit
				// menu; any other page, which here can only be 1 (prescriptions), does the
				// opposite.
				if (position == 0) {
					fab.hide();
					rfaLayout.setVisibility(View.VISIBLE);
					setCard(cardTabInfos, tvCardInfos, true);
					setCard(cardTabOrdos, tvCardOrdos, false);
				} else {
					fab.show();
					rfaLayout.setVisibility(View.GONE);
					setCard(cardTabInfos, tvCardInfos, false);
					setCard(cardTabOrdos, tvCardOrdos, true);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {}
		});


		setupViewPager(viewPager);
	}

	/**
	 * Selected: card raised to elevation 16, text in selectedText colour. Unselected: flat card,
	 * Android's darker gray text. isSelect is a boxed Boolean, so passing null would throw when it
	 * is unboxed.
	 */
	private void setCard(CardView cardTab, TextView tvCard, Boolean isSelect) {
		if (isSelect) {
			cardTab.setCardElevation(16f);
			tvCard.setTextColor(ContextCompat.getColor(this, R.color.selectedText));
		} else {
			cardTab.setCardElevation(0f);
			tvCard.setTextColor(ContextCompat.getColor(this, android.R.color.darker_gray));
		}
	}

	/**
	 * fab opens prescription creation, while rfaBtn expands a label list of two items. Their
	 * wrapper values, 0 for delete and 1 for edit, are what clickOnFab switches on, and a click on
	 * either the label or the icon leads to the same handler.
	 */
	private void manageFloatingButton() {
		rfaLayout = findViewById(R.id.floatingbutton_menu);
		fab = findViewById(R.id.floatingbutton_ordo);
		fab.setOnClickListener(v -> addOrdonnance());

		RapidFloatingActionButton rfaBtn = findViewById(R.id.floatingbutton_goto_patient);

		RapidFloatingActionContentLabelList rfaContent = new RapidFloatingActionContentLabelList(getApplicationContext());
		rfaContent.setOnRapidFloatingActionContentLabelListListener(new RapidFloatingActionContentLabelList.OnRapidFloatingActionContentLabelListListener() {
			@Override
			public void onRFACItemLabelClick(int position, RFACLabelItem item) {
				clickOnFab(item);
			}

			@Override
			public void onRFACItemIconClick(int position, RFACLabelItem item) {
				clickOnFab(item);
			}
		});
		// set items
		int accentColor = ContextCompat.getColor(getApplicationContext(), R.color.colorAccentKine);
		int pressedColor = ContextCompat.getColor(getApplicationContext(), R.color.colorAccentPressed);

		List<RFACLabelItem> items = new ArrayList<>();
		items.add(new RFACLabelItem<Integer>()
				.setIconNormalColor(accentColor)
				.setIconPressedColor(pressedColor)
				.setResId(R.drawable.ic_delete_white_24dp)
				.setLabel("Supprimer")
				.setLabelColor(accentColor).setWrapper(0));
		items.add(new RFACLabelItem<Integer>()
				.setIconNormalColor(accentColor)
				.setIconPressedColor(pressedColor)
				.setResId(R.drawable.ic_edit_white_24dp)
				.setLabel("Modifier")
				.setLabelColor(accentColor).setWrapper(1));

		rfaContent
				.setItems(items)
				.setIconShadowColor(Color.GRAY);

		rfabHelper = new RapidFloatingActionHelper(
				getApplicationContext(),
				rfaLayout,
				rfaBtn,
				rfaContent
		);
		// rfabHelper is assigned here, and clickOnFab relies on it to close the expanded menu.
		rfabHelper.build();
	}

	/**
	 * Closes the expanded menu first, then acts on the item's wrapper. Wrapper 0 asks for
	 * confirmation before deactivating, wrapper 1 opens the edit screen, and any other value does
	 * nothing beyond closing the menu.
	 */
	private void clickOnFab(RFACLabelItem item) {
		rfabHelper.toggleContent();

		switch ((int) item.getWrapper()) {
			case 0:
				// Only the Yes button calls deactivatePatient; No just dismisses the dialog.
				new AlertDialog.Builder(this)
						.setTitle(getString(R.string.action_desactiver_patient))
						.setMessage(R.string.message_desactiver_patient)
						.setPositiveButton(android.R.string.yes, (dialog, whichButton) -> deactivatePatient())
						.setNegativeButton(android.R.string.no, (dialog, whichButton) -> {})
						.setIcon(R.drawable.ic_delete_forever_black_24dp).show();
				break;
			case 1:
				editPatient();
				break;
		}
	}


	/**
	 * The patient is not removed: statut becomes "inactif" on the in-memory object, which is then
	 * written to the local database by server id, followed by a sync when a network is available.
	 * The calling thread blocks in join until all of that, finish() included, has run.
	 */
	private void deactivatePatient() {
		patient.statut = "inactif";
		Thread patientThread = new Thread(() -> {
			DatabaseUtils databaseUtils = new DatabaseUtils(PatientKineDetailsActivity.this);
			databaseUtils.updatePatientByServerID(patient, false);
			if (NetworkUtils.isOnline(PatientKineDetailsActivity.this)) {
				SyncUtils.doSync(PatientKineDetailsActivity.this, false);
			}
			PatientKineDetailsActivity.this.finish();
		});
		patientThread.start();

		try {
			patientThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the patient by local id each time the screen comes to the foreground, so the
		// title shows the stored values: getNomCaps(), a space, then prenom.
		patient = databaseUtils.getPatientById(patient.id, databaseUtils.getReadableDatabase());
		setTitle(patient.getNomCaps() + " " + patient.prenom);
	}

	private void editPatient() {
		Intent patientCreationIntent = new Intent(this, PatientKineCreationActivity.class);
		// Only the local id is passed, not the Patient object.
		patientCreationIntent.putExtra("PATIENT_ID", patient.id);
		startActivity(patientCreationIntent);
	}

	private void addOrdonnance() {
		Intent ordonnanceCreationIntent = new Intent(this, OrdoKineCreationActivity.class);
		// Ties the new prescription to this patient through the same PATIENT_ID key the edit path
		// uses.
		ordonnanceCreationIntent.putExtra("PATIENT_ID", patient.id);
		startActivity(ordonnanceCreationIntent);
	}

	/**
	 * Fragments are added in the order the card listeners expect: position 0 details, position 1
	 * prescriptions, both with the same bundlePatient.
	 */
	private void setupViewPager(ViewPager viewPager) {
		ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

		InfosPatientKineFragment infosPatientFragment = new InfosPatientKineFragment();
		infosPatientFragment.setArguments(bundlePatient);

		OrdonnancesFragment ordonnancePatientFragment = new OrdonnancesFragment();
		ordonnancePatientFragment.setArguments(bundlePatient);

		adapter.addFragment(infosPatientFragment, getString(R.string.tab_infos));
		adapter.addFragment(ordonnancePatientFragment, getString(R.string.tab_ordos));

		viewPager.setAdapter(adapter);

		// A patient with at least one stored prescription opens on page 1 with the add button
		// shown and the menu hidden; with zero prescriptions the pager stays on page 0.
		if (databaseUtils.countOrdosByPatientId(patient.id) > 0) {
			fab.show();
			rfaLayout.setVisibility(View.GONE);
			viewPager.setCurrentItem(1);
		}
	}

	/**
	 * Fragments and titles are kept in two parallel lists, so index i of one matches index i of
	 * the other. Everything is added before setAdapter, and the adapter never notifies the pager
	 * of later changes.
	 */
	static class ViewPagerAdapter extends FragmentPagerAdapter {
		private final List<Fragment> fragmentList = new ArrayList<>();
		private final List<String> fragmentTitleList = new ArrayList<>();

		public ViewPagerAdapter(FragmentManager manager) {
			super(manager);
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the stored instance, so the pager shows the very fragment built in
			// setupViewPager with its arguments.
			return fragmentList.get(position);
		}

		@Override
		public int getCount() {
			return fragmentList.size();
		}

		public void addFragment(Fragment fragment, String title) {
			fragmentList.add(fragment);
			fragmentTitleList.add(title);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return fragmentTitleList.get(position);
		}
	}

}
