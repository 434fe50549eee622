/*
 * Taxi help screen showing a one-page tutorial image in a ViewPager. On creation it can run a sync
 * when the starting intent asks for it. It then decides whether this is the user's first
 * connection and keeps that answer across recreation through the saved state. On a first
 * connection, both the close button and back open the taxi patient list before leaving; otherwise
 * they just close the screen.
 */
package com.dradedor.cofidoc.activities.taxi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.fragments.TutoFragment;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.dradedor.cofidoc.utils.SyncUtils;

public class HelpTaxiActivity extends AppCompatActivity {
    /**
     * True when this visit is the first connection; decides where closing the help leads.
     */
    private boolean isFirstConnexion = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        ((RelativeLayout) findViewById(R.id.background)).setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccentTaxi));
        DatabaseUtils dbUtils = new DatabaseUtils(this);


        // Synchro si demandée par l'intent
        if (this.getIntent() != null && getIntent().getBooleanExtra("synchro", false))
            SyncUtils.doSync(this, false);
        // set is first connection
        isFirstConnexion = savedInstanceState != null ? savedInstanceState.getBoolean("isFirstConnexion")
                : dbUtils.getUserData("user_first_connection").equals("NOK");
        // Marked "OK" at once, so the first-connection path is taken only on this visit, even if
        // the user leaves early; a screen recreated (e.g. on rotation) keeps what it first read.
        dbUtils.setUserFirstConnection("OK");

        // manual tutorial slider
        ViewPager viewPager = findViewById(R.id.view_pager_tuto);
        viewPager.setAdapter(new TutoPagerAdapter(getSupportFragmentManager()));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated screen reuses its first answer; re-reading the database would give
        // false, since onCreate has already marked it "OK".
        outState.putBoolean("isFirstConnexion", isFirstConnexion);
    }

    public void closeHelp(View v) {
        if (isFirstConnexion) {
            startActivity(new Intent(this, PatientsTaxiActivity.class));
            finish();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (isFirstConnexion) {
            // super.onBackPressed then finishes this screen, so the patient list replaces it, as
            // in closeHelp.
            startActivity(new Intent(this, PatientsTaxiActivity.class));
        }
        super.onBackPressed();
    }

    private static class TutoPagerAdapter extends FragmentPagerAdapter {
        public TutoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            // Only position 0 has a fragment; any other position yields null, and the single page
            // reported by getCount keeps other positions from being requested.
            switch (position) {
                case 0:
                    fragment = TutoFragment.newInstance(R.drawable.tutoriel_taxi);
                    break;
            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are zero-based, so the only page is titled "Page 0".
            return "Page " + position;
        }

        @Override
        public int getCount() {
            return 1;
        }
    }
}
