/*
 * Shows one taxi patient in two tabs, patient info and transport vouchers, with a floating button
 * whose action follows the current tab. The Patient arrives as a serializable "Patient" extra, and
 * one shared Bundle hands it to both fragments. onResume re-reads the patient from the database by
 * id, so the title reflects edits saved in the creation screen. On tab 0 the button opens the edit
 * screen, and on tab 1 it opens voucher creation; both get the PATIENT_ID extra.
 */
package com.dradedor.cofidoc.activities.taxi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.fragments.BonsTransportFragment;
import com.dradedor.cofidoc.fragments.InfosPatientTaxiFragment;
import com.dradedor.cofidoc.models.Patient;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class PatientTaxiDetailsActivity extends TaxiActivity {

    private Patient patient;
    /**
     * Static reference to the most recently created instance, assigned in onCreate; nothing in
     * this class clears it.
     */
    public static Activity activity;
    private DatabaseUtils databaseUtils;
    public FloatingActionButton fab;
    /**
     * Given to both fragments as their arguments, so they see the patient as it was in onCreate,
     * not the copy refreshed in onResume.
     */
    private final Bundle bundlePatient = new Bundle();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        this.setLayoutId(R.layout.activity_patient_taxi_details);

        super.onCreate(savedInstanceState);

        this.patient = (Patient) getIntent().getSerializableExtra("Patient");
        this.bundlePatient.putSerializable("Patient", this.patient);

        activity = this;

        this.databaseUtils = new DatabaseUtils(this);

        Window window = getWindow();
        // Drawing system bar backgrounds and clearing translucency are both needed for
        // setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        this.fab = findViewById(R.id.floatingbutton);
        ViewPager viewPager = findViewById(R.id.viewpager_patient_details);
        // setupViewPager changes the button's icon, so fab must be looked up first.
        this.setupViewPager(viewPager);

        TabLayout tabLayout = findViewById(R.id.tabs_patient_details);
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                // Keeps the icon matched to what a click does on that tab: edit on tab 0, add on
                // any other.
                if (position == 0) {
                    fab.setImageResource(R.drawable.ic_edit_white_24dp);
                } else {
                    fab.setImageResource(R.drawable.ic_add_white_24dp);
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        this.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewPager.getCurrentItem() == 0) {
                    editPatient();
                } else {
                    addBonDeTransport();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requires the patient from the intent to be non-null; the fresh copy picks up changes
        // saved in PatientTaxiCreationActivity.
        this.patient = this.databaseUtils.getPatientById(this.patient.id, this.databaseUtils.getReadableDatabase());
        this.setTitle(this.patient.nom + " " + this.patient.prenom);
    }

    private void editPatient() {
        Intent intent = new Intent(this, PatientTaxiCreationActivity.class);
        intent.putExtra("PATIENT_ID", this.patient.id);
        this.startActivity(intent);
    }

    private void addBonDeTransport(){
        Intent intent = new Intent(this, BonDeTransportCreationActivity.class);
        intent.putExtra("PATIENT_ID", this.patient.id);
        this.startActivity(intent);
    }

    /**
     * Tab order fixes the indices the listener and button rely on: info is 0, vouchers 1. A
     * patient who already has vouchers opens on tab 1. The icon is set here by hand because the
     * page-change listener is attached only after this method returns.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        InfosPatientTaxiFragment infosPatientFragment = new InfosPatientTaxiFragment();
        infosPatientFragment.setArguments(this.bundlePatient);
        adapter.addFragment(infosPatientFragment, getString(R.string.tab_infos));

        BonsTransportFragment bonsTransportFragment = new BonsTransportFragment();
        bonsTransportFragment.setArguments(this.bundlePatient);
        adapter.addFragment(bonsTransportFragment, getString(R.string.tab_bt));

        viewPager.setAdapter(adapter);

        if(!this.databaseUtils.getAllBonDeTransportByPatientId(this.patient.id).isEmpty()) {
            this.fab.setImageResource(R.drawable.ic_add_white_24dp);
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    public void onBackPressed() {
        callOnBackPressed();
    }

    /**
     * Keeps fragments and titles in two parallel lists indexed by tab position; addFragment is the
     * only place both grow, so the lists stay the same length.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragmentList = new ArrayList<>();
        private final List<String> fragmentTitleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager manager) {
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

        void addFragment(Fragment fragment, String title) {
            fragmentList.add(fragment);
            fragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragmentTitleList.get(position);
        }
    }
}
