/*
 * Shows one patient, passed as a serialized Patient in the "Patient" extra, in two tabs (documents
 * and history) and a floating action menu. onCreate finishes at once if no patient came in.
 * Otherwise it sets the toolbar title and builds the ViewPager, whose two fragments both take
 * bundlePatient as arguments. It then fills the floating menu with actions that depend on the
 * patient's phone and address. Each menu item carries a wrapper number that clickOnFab switches on
 * to call, route, deactivate after confirmation, or edit in ManagePatientActivity. onResume
 * rereads the extra and refreshes the title and bundle.
 */
package com.dradedor.cofidoc.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.activities.base.BaseActivity;
import com.dradedor.cofidoc.fragments.DocumentFragment;
import com.dradedor.cofidoc.fragments.HistoriqueFragment;
import com.dradedor.cofidoc.models.Patient;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.dradedor.cofidoc.utils.NetworkUtils;
import com.dradedor.cofidoc.utils.SyncUtils;
import com.google.android.material.tabs.TabLayout;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionButton;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionHelper;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionLayout;
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RFACLabelItem;
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RapidFloatingActionContentLabelList;

import java.util.ArrayList;
import java.util.List;

public class PatientDetailsActivity extends BaseActivity {

    private Patient patient;
    /**
     * The same Bundle object is passed to both fragments and filled again in onResume.
     */
    private final Bundle bundlePatient = new Bundle();
    /**
     * Built at the end of onCreate; clickOnFab uses it to collapse the menu before acting.
     */
    private RapidFloatingActionHelper rfabHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.manageColors();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_details);

        Intent intent = getIntent();
        patient = (Patient) intent.getSerializableExtra("Patient");

        // Runs before the null check; with a null patient the bundle just holds null and the
        // screen finishes.
        bundlePatient.putSerializable("Patient", patient);

        // Everything below is skipped on this branch, so rfabHelper and the tabs are never set up.
        if (patient == null){
            finish();
        } else {
            Toolbar toolbar = findViewById(R.id.toolbar_patient_details);
            toolbar.setTitle(patient.nom + " " + patient.prenom);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);


            ViewPager viewPager = findViewById(R.id.viewpager_patient_details);
            setupViewPager(viewPager);

            // Give the TabLayout the ViewPager
            TabLayout tabLayout = findViewById(R.id.tabs_patient_details);
            tabLayout.setupWithViewPager(viewPager);

            // Floating button
            RapidFloatingActionButton rfaButton = findViewById(R.id.floatingbutton_goto_patient);
            RapidFloatingActionContentLabelList rfaContent = new RapidFloatingActionContentLabelList(getApplicationContext());
            rfaContent.setOnRapidFloatingActionContentLabelListListener(new RapidFloatingActionContentLabelList.OnRapidFloatingActionContentLabelListListener() {
                @Override
                public void onRFACItemLabelClick(int i, RFACLabelItem item) {
                    clickOnFab(item);
                }

                @Override
                public void onRFACItemIconClick(int i, RFACLabelItem item) {
                    clickOnFab(item);
                }
            });

            // Default colors pair the library accent with the kine pressed accent; the TAXI branch
            // replaces both.
            int iconColor = ContextCompat.getColor(getApplicationContext(), com.viethoa.R.color.accent_color);
            int iconPressedColor = ContextCompat.getColor(getApplicationContext(), R.color.colorAccentKine);
            DatabaseUtils databaseUtils = new DatabaseUtils(getApplicationContext());
            if (databaseUtils.getUserGenre().equals("TAXI")) {
                iconColor = ContextCompat.getColor(getApplicationContext(), R.color.colorAccentTaxi);
                iconPressedColor = ContextCompat.getColor(getApplicationContext(), R.color.colorAccentTaxiPressed);
            }

            // Items are added conditionally, so list positions vary. Each item's wrapper (0 call,
            // 1 route, 2 delete, 3 edit) stays fixed, and clickOnFab switches on it rather than on
            // the index.
            List<RFACLabelItem> rfaItems = new ArrayList<>();
            // The call action appears only for a non-null phone that matches Patterns.PHONE.
            if (patient.telephone != null) {
                if (Patterns.PHONE.matcher(patient.telephone).matches()) {
                    rfaItems.add(new RFACLabelItem()
                            .setIconNormalColor(iconColor)
                            .setIconPressedColor(iconPressedColor)
                            .setResId(R.drawable.ic_call_white)
                            .setLabel("Appeler")
                            .setWrapper(0));
                }
            }
            // The route action needs a non-empty address.
            if (patient.adresse != null && !patient.adresse.equals("")) {
                rfaItems.add(new RFACLabelItem()
                        .setIconNormalColor(iconColor)
                        .setIconPressedColor(iconPressedColor)
                        .setResId(R.drawable.ic_navigation)
                        .setLabel("Trajet")
                        .setWrapper(1));
            }
            // Delete and edit are always offered, so the menu never has fewer than two items.
            rfaItems.add(new RFACLabelItem()
                    .setIconNormalColor(iconColor)
                    .setIconPressedColor(iconPressedColor)
                    .setResId(R.drawable.ic_delete_white_24dp)
                    .setLabel("Supprimer")
                    .setWrapper(2));
            rfaItems.add(new RFACLabelItem()
                    .setIconNormalColor(iconColor)
                    .setIconPressedColor(iconPressedColor)
                    .setResId(R.drawable.ic_edit_white_24dp)
                    .setLabel("Modifier")
                    .setWrapper(3));

            rfaContent.setItems(rfaItems)
                    .setIconShadowColor(Color.GRAY);
            RapidFloatingActionLayout rfaLayout = findViewById(R.id.floatingbutton_menu);
            // Ties the layout, button and label list together; build() returns the helper that
            // clickOnFab toggles.
            rfabHelper = new RapidFloatingActionHelper(
                    getApplicationContext(),
                    rfaLayout,
                    rfaButton,
                    rfaContent
            ).build();
        }
    }

    private void clickOnFab(RFACLabelItem item) {
        // Collapses the expanded menu so it is not left open over the next screen or dialog.
        rfabHelper.toggleContent();
        switch ((int)item.getWrapper()) {
            case 0:
                // Call patient
                Intent callPatient = new Intent(Intent.ACTION_CALL);
                callPatient.setData(Uri.parse("tel:" + patient.telephone));
                startActivity(callPatient);
                break;
            case 1:
                // The google.navigation scheme asks a navigation app to route to the address text.
                Intent mapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + patient.adresse));
                startActivity(mapsIntent);
                break;
            case 2:
                // Deactivation runs only on the positive button; the negative listener does
                // nothing and the dialog just closes.
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.action_desactiver_patient))
                        .setMessage(R.string.message_desactiver_patient)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                DesactiverPatient();
                            }})
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {}})
                        .setIcon(R.drawable.ic_delete_forever_black_24dp)
                        .show();
                break;
            case 3:
                // Opens the form in update mode; saving there starts a fresh
                // PatientDetailsActivity with the edited patient.
                Intent intent = new Intent(this, ManagePatientActivity.class);
                intent.putExtra("Patient", patient);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onResume() {
        // Runs after onCreate and on every return to the foreground, rereading the patient from
        // the launch intent.
        Intent intent = getIntent();
        patient = (Patient) intent.getSerializableExtra("Patient");

        bundlePatient.putSerializable("Patient", patient);

        Toolbar toolbar = findViewById(R.id.toolbar_patient_details);
        toolbar.setTitle(patient.nom + " " + patient.prenom);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        super.onResume();
    }

    /**
     * Tab order follows insertion: documents at position 0, history at 1. setupWithViewPager takes
     * the tab titles from getPageTitle.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        // Initialize documents fragment
        DocumentFragment documentFragment = new DocumentFragment();

        // Put the patient
        documentFragment.setArguments(bundlePatient);
        // Add the fragment
        adapter.addFragment(documentFragment, getString(R.string.tab_document));

        // Initialize history fragment
        HistoriqueFragment historiqueFragment = new HistoriqueFragment();

        // Put the patient
        historiqueFragment.setArguments(bundlePatient);
        // Add the fragment
        adapter.addFragment(historiqueFragment, getString(R.string.tab_historique));

        viewPager.setAdapter(adapter);
    }

    /**
     * Returns true without inflating anything, so no menu items are added and only the up arrow
     * reaches onOptionsItemSelected.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Every item, in practice the up arrow, goes back.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    private void DesactiverPatient() {
        // The status changes in memory first; the worker thread then persists it and syncs when
        // online.
        patient.statut = "inactif";
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                DatabaseUtils databaseUtils = new DatabaseUtils(getApplicationContext());
                databaseUtils.updatePatientByServerID(patient, false);

                // Start sync if online
                if (NetworkUtils.isOnline(getApplicationContext()))
                    SyncUtils.doSync(PatientDetailsActivity.this, false);

                // Reached only after the update and any sync call return; the caller's join waits
                // for this.
                finish();
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps two parallel lists indexed by page position; addFragment appends to both so titles and
     * fragments stay aligned.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragmentList = new ArrayList<>();
        private final List<String> fragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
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
