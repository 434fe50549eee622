/*
 * Lists the patients who have unbilled journeys, shows how many patients and journeys are pending,
 * and on "Tout facturer" marks every such journey as to be billed. Patients and counts are read
 * once in onCreate, while the list view is rebuilt on each onResume from that same list. After
 * marking, doSynchro opens the taxi patient list and, on a background thread, synchronises if the
 * device is online.
 */
package com.dradedor.cofidoc.activities.taxi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.adapters.FacturationsAdapter;
import com.dradedor.cofidoc.adapters.PatientsKineAdapter;
import com.dradedor.cofidoc.models.Patient;
import com.dradedor.cofidoc.models.Trajet;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.dradedor.cofidoc.utils.NetworkUtils;
import com.dradedor.cofidoc.utils.SyncUtils;

import java.util.ArrayList;
import java.util.Date;

public class FacturationTaxiActivity extends TaxiActivity {
    private DatabaseUtils databaseUtils;
    RecyclerView facturationRecyclerView;
    private FacturationsAdapter facturationsAdapter;
    private TextView tvNbPatients;
    private TextView tvNbTrajets;
    private ArrayList<Patient> patients = new ArrayList<>();
    /**
     * Sum of the unbilled journeys of the listed patients, e.g. two patients with 3 and 1 journeys
     * give 4.
     */
    int nbTrajetsAFacturer = 0;
    private final ArrayList<Patient> selectedPatients = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLayoutId(R.layout.activity_facturation_taxi);
        super.onCreate(savedInstanceState);

        databaseUtils = new DatabaseUtils(this);
        tvNbPatients = findViewById(R.id.tv_nbOrdos);
        tvNbTrajets = findViewById(R.id.tv_nbTrajet);
        patients = databaseUtils.getAllPatientsWithTrajetsNotBilled();
        // "Tout facturer" bills every listed patient.
        selectedPatients.addAll(patients);
        for (Patient patient : patients)
            nbTrajetsAFacturer += databaseUtils.getAllTrajetsNotBilledByPatientId(patient.id).size();
        // The plural form is chosen by the total patient count, and the format gets two arguments,
        // the selected count then the total; here both are equal since every patient is selected.
        tvNbPatients.setText(getResources().getQuantityString(R.plurals.patient, patients.size(), selectedPatients.size(), patients.size()));
        tvNbTrajets.setText(getResources().getQuantityString(R.plurals.trajet, nbTrajetsAFacturer, nbTrajetsAFacturer));
    }

    @Override
    protected void onResume() {
        facturationRecyclerView = findViewById(R.id.recyclerview_patient);
        facturationRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Rebuilt on each resume from the list loaded in onCreate, so patients billed elsewhere
        // stay listed until the activity is recreated.
        facturationRecyclerView.setAdapter(new PatientsKineAdapter(patients, this, false));
        super.onResume();
    }

    public void onClickToutFacturer(View view) {
        for (Patient patient : selectedPatients) {
            // Journeys are queried again at click time, so ones added after onCreate are marked
            // too, even though the on-screen count does not include them.
            for (Trajet trajet : databaseUtils.getAllTrajetsNotBilledByPatientId(patient.id)) {
                trajet.statut = "TO BILL";
                // Each journey gets the current time in milliseconds as its last modification
                // time, along with the new status.
                trajet.dateDerniereModification = new Date().getTime();
                databaseUtils.updateTrajetById(trajet, false);
            }
        }
        doSynchro();
    }

    private void doSynchro() {
        // The patient list is started unless this screen's layout is the patient list's own; this
        // activity itself is not finished.
        if (layoutId != R.layout.activity_patients_taxi) {
            Intent intent = new Intent(FacturationTaxiActivity.this, PatientsTaxiActivity.class);
            startActivity(intent);
        }
        // Runs off the UI thread; when offline nothing is sent and the journeys stay marked "TO
        // BILL" in the local database.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (NetworkUtils.isOnline(FacturationTaxiActivity.this)) {
                    SyncUtils.doSync(FacturationTaxiActivity.this, true);
                }
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        callOnBackPressed();
    }
}
