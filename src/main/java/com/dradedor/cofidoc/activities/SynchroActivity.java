package com.dradedor.cofidoc.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.activities.kine.PatientKineDetailsActivity;
import com.dradedor.cofidoc.activities.taxi.PatientTaxiDetailsActivity;
import com.dradedor.cofidoc.models.Patient;
import com.dradedor.cofidoc.utils.AndroidUtils;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.dradedor.cofidoc.utils.FirebaseUtils;
import com.dradedor.cofidoc.utils.NetworkUtils;
import com.dradedor.cofidoc.utils.SyncProgress;
import com.dradedor.cofidoc.utils.SyncUtils;

/**
 * Activity permettant de synchroniser les données sur demande de l'utilisateur
 */

public class SynchroActivity extends AppCompatActivity implements SyncProgress {

    /**
     * Minimum screen time in ms, reduced by the sync duration. A 200 ms sync leaves a 300 ms
     * sleep.
     */
    private long timeToWait = 500;
    private Patient patient;
    private Boolean isKine;
    private TextView tvInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Cache la barre de status
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //Colore la barre de navigation en noir
        getWindow().setNavigationBarColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black));

        setContentView(R.layout.activity_synchro);

        if(getIntent() != null) {
            patient = (Patient) getIntent().getSerializableExtra("Patient");
            // A missing extra defaults to true, which leads to the kine details screen.
            isKine = getIntent().getBooleanExtra("isKine", true);
        }

        tvInfo = findViewById(R.id.infos);
        // Only pending DOCUMENT objects are counted for the initial message.
        int nbDocuments = new DatabaseUtils(this).countObjectToPushDocOnly("DOCUMENT");
        if(nbDocuments != 0){
            tvInfo.setVisibility(View.VISIBLE);
            tvInfo.setText("Nb documents à traiter : "+nbDocuments);
        }

        manageSync(true);
    }

    /**
     * When showDialog is true, a poor network first asks the user. When it is false, the sync runs
     * whatever the network quality; it is passed after the user accepts.
     */
    private void manageSync(boolean showDialog) {
        new Thread(() -> {
            // Each call starts its own thread, including the one from the dialog, so each prepares
            // its own Looper.
            Looper.prepare();
            long currentTimeMillis;
            long timeToRemove;

            if (NetworkUtils.isOnline(this)) {
                if(NetworkUtils.isGoodNetworkQuality(this) || !showDialog) {
                    currentTimeMillis = System.currentTimeMillis();
                    DatabaseUtils du = new DatabaseUtils(this);
                    SQLiteDatabase db = du.getReadableDatabase();
                    SyncUtils.doSyncFromActivity(this, db);
                    //On retire le temps passé à synchro sur le temps de base de 500ms à attendre
                    timeToRemove = System.currentTimeMillis() - currentTimeMillis;
                    timeToWait -= timeToRemove;

                    // The sleep happens only when the remaining time is strictly between 0 and
                    // 2000 ms.
                    if(timeToWait > 0 && timeToWait < 2000){
                        try {
                            Thread.sleep(timeToWait);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // With a patient, that patient's details screen is reopened after the sync,
                    // unless a 401/402 logged the user out. Without one, the activity just closes.
                    if(patient != null && !du.getUserData("user_token").equals("")) {
                        Intent intent;
                        if(isKine) intent = new Intent(this, PatientKineDetailsActivity.class);
                        else intent = new Intent(this, PatientTaxiDetailsActivity.class);

                        intent.putExtra("Patient", patient);
                        startActivity(intent);
                    }
                }else{
                    FirebaseUtils.sendLog("SynchroActivity", "manageSync", "User network is not good enough, asking if he still wants to sync", null);
                    runOnUiThread(() -> {
                        new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.action_synchro))
                                .setMessage(getString(R.string.sync_bad_network))
                                // Specifying a listener allows you to take an action before dismissing the dialog.
                                // The dialog is automatically dismissed when a dialog button is clicked.
                                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                                    FirebaseUtils.sendLog("SynchroActivity", "manageSync", "Syncing without good network quality...", null);
                                    manageSync(false);
                                })

                                .setNegativeButton(android.R.string.no, (dialog, which) -> runOnUiThread(this::finish))
                                // Dismissing the question (outside tap, back) answers no.
                                .setOnCancelListener(dialog -> finish())
                                .show();
                    });
                    // The activity stays open until the user answers. "Yes" starts a new sync
                    // thread, and "no" or dismissing the dialog finishes.
                    return;
                }
            }
            else{
                // With no network, a snackbar is shown and the activity finishes right away.
                runOnUiThread(() -> AndroidUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.sync_no_network)));
            }
            runOnUiThread(this::finish);
        }).start();
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void updateSync(String strInfo) {
        runOnUiThread(() -> {
            tvInfo.setVisibility(View.VISIBLE);
            tvInfo.setText(strInfo);
        });
    }
}
