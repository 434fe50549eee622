/*
 * Help screen that pages through tutorial images with tab indicators. onCreate can run a sync when
 * launched with the synchro extra, then reads the stored first-connection flag and marks it OK.
 * That flag limits the pager to a single page. Together with the sync flag, it also decides
 * whether closing leads on to PatientsKineActivity or simply finishes.
 */
package com.dradedor.cofidoc.activities.kine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.activities.base.ThemedActivity;
import com.dradedor.cofidoc.fragments.TutoFragment;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.dradedor.cofidoc.utils.SyncUtils;
import com.google.android.material.tabs.TabLayout;

public class HelpKineActivity extends ThemedActivity {

    /**
     * True when the stored flag read NOK at first creation; it is also read by
     * TutoPagerAdapter.getCount.
     */
    private boolean isFirstConnexion = false;
    /**
     * Set once a sync ran from the launch intent; closeHelp then opens the patient list.
     */
    private boolean hasSynced = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        manageStatusBar();
        DatabaseUtils databaseUtils = new DatabaseUtils(this);
        Intent intent = getIntent();
        if(intent != null) {
            if(intent.getBooleanExtra("synchro", false)) {
                // Called straight from onCreate on the main thread, before the pager is set up.
                SyncUtils.doSync(this, false);
                hasSynced = true;
            }
        }
        // The flag is read before being overwritten with "OK", so only the first launch sees
        // "NOK"; a screen recreated (e.g. on rotation) keeps what its first creation read.
        isFirstConnexion = savedInstanceState != null ? savedInstanceState.getBoolean("isFirstConnexion")
                : databaseUtils.getUserData("user_first_connection").equals("NOK");
        databaseUtils.setUserFirstConnection("OK");
        manageViewPager();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate, since the stored flag is already OK by the time the screen is
        // recreated.
        outState.putBoolean("isFirstConnexion", isFirstConnexion);
    }

    private void manageStatusBar(){
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    public void closeHelp(View view) {
        // Example: on first launch, or after a launch-time sync, closing opens the patient list
        // and finishes; opened later without a sync, it only finishes.
        if(isFirstConnexion || hasSynced) {
            Intent intent = new Intent(this, PatientsKineActivity.class);
            startActivity(intent);
            finish();
        } else
            finish();
    }

    @Override
    public void onBackPressed() {
        // Back opens the patient list only on first connexion, then the default back finishes this
        // screen; a launch-time sync alone does not trigger it.
        if(isFirstConnexion){
            Intent intent = new Intent(this, PatientsKineActivity.class);
            startActivity(intent);
        }
        super.onBackPressed();
    }

    private void manageViewPager(){
        ViewPager viewPager = findViewById(R.id.view_pager_tuto);
        TutoPagerAdapter tutoPagerAdapter = new TutoPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(tutoPagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager, true);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override
            public void onPageSelected(int position) {}
            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    /**
     * An inner, non-static class, so getCount can read isFirstConnexion of the enclosing activity.
     */
    public class TutoPagerAdapter extends FragmentPagerAdapter {

        public TutoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 2 each map to one tutorial drawable; no other position is asked for,
            // since getCount returns at most 3.
            switch (position) {
                case 0:
                    return TutoFragment.newInstance(R.drawable.help_creation);
                case 1:
                    return TutoFragment.newInstance(R.drawable.help_seances);
                case 2:
                    return TutoFragment.newInstance(R.drawable.help_seances_partagees);
            }
            return null;
        }

        @Override
        public int getCount() {
            // A first connexion shows only the page at position 0; otherwise all three pages show.
            return isFirstConnexion ? 1 : 3;
        }
    }
}
