/*
 * Creates, edits or deletes one vehicle. The "VEHICULE_ID" extra is looked up, and initView treats
 * a null result as a new vehicle, hiding the delete button. Save validates the three required
 * fields, inserts or updates the row, then calls doSynchro. Delete marks the row deleted instead
 * of removing it, after clearing the user's current-vehicle setting if it pointed here. doSynchro
 * either syncs or, when offline, closes the screen.
 */
package com.dradedor.cofidoc.activities.taxi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.models.Vehicule;
import com.dradedor.cofidoc.utils.AndroidUtils;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.dradedor.cofidoc.utils.NetworkUtils;
import com.dradedor.cofidoc.utils.SyncUtils;

import java.util.Date;

public class VehiculeCreationActivity extends TaxiActivity implements View.OnClickListener {

    private Vehicule vehicule;
    /**
     * Defaults to -1 and stays so when the extra is missing.
     */
    private Long vehiculeId = -1L;

    private EditText edtMarque, edtModele, edtImmatriculation;
    private Button btnSupprimer, btnEnregistrer;

    private DatabaseUtils databaseUtils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLayoutId(R.layout.activity_vehicule_creation);
        super.onCreate(savedInstanceState);

        databaseUtils = new DatabaseUtils(this);

        if (getIntent() != null) {
            vehiculeId = getIntent().getLongExtra("VEHICULE_ID", -1);
            // A null result means edit mode is off for the rest of the screen's life, until
            // saveVehicule creates one.
            vehicule = databaseUtils.getVehiculeById(vehiculeId, databaseUtils.getReadableDatabase());
        }

        initView();
    }


    private void initView() {

        edtMarque = findViewById(R.id.input_marque);
        edtModele = findViewById(R.id.input_modele);
        edtImmatriculation = findViewById(R.id.input_immatriculation);
        btnSupprimer = findViewById(R.id.btn_delete);
        btnEnregistrer = findViewById(R.id.btn_save);
        btnSupprimer.setOnClickListener(this);
        btnEnregistrer.setOnClickListener(this);

        if (vehicule != null) {
            setTitle(vehicule.marque + " " + vehicule.modele);

            edtMarque.setText(vehicule.marque);
            edtModele.setText(vehicule.modele);
            // The registration plate is shown in upper case, and that upper-cased text is what a
            // later save stores.
            edtImmatriculation.setText(vehicule.immatriculation.toUpperCase());

            btnSupprimer.setVisibility(View.VISIBLE);
        } else {

            setTitle(getString(R.string.nouveau_vehicule));

            btnSupprimer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();

        if (id == R.id.btn_delete) {
            showDeleteAlert();
        } else if (id == R.id.btn_save) {
            saveVehicule();
        }
    }

    private void showDeleteAlert() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_vehicule))
                .setMessage(getString(R.string.delete_vehicule_message))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        deleteVehicule();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setIcon(R.drawable.cofidoc_logo)
                .show();
    }

    private void deleteVehicule() {
        // canDeleteVehicule decides; when it refuses, nothing changes and only the toast is shown.
        if (databaseUtils.canDeleteVehicule(vehicule.id)) {

            // On desactive la selection du vehicule
            String userVehiculeId = databaseUtils.getUserData("user_vehicule");
            // The stored setting is a string, so the id is compared as text: id 12 matches "12".
            if (userVehiculeId.equals(String.valueOf(vehicule.id))) {
                // On sette le vehicule a -1
                databaseUtils.setUserVehicule("-1");
            }

            // Soft delete: the row is kept with a deletion time and flag, and written through the
            // same update path as an edit.
            vehicule.dateDeletion = new Date().getTime();
            vehicule.isDeleted = true;
            databaseUtils.updateVehiculeById(vehicule, false);

            doSynchro();
        } else {
            Toast.makeText(getApplicationContext(), "Vous ne pouvez pas supprimer ce véhicule", Toast.LENGTH_LONG).show();
        }
    }

    private void doSynchro() {
        // The work runs on a new thread, but join makes the caller wait until it returns, so
        // doSynchro only returns after the sync call or finish().
        Thread thread = new Thread(new Runnable() {
            public void run() {
                if (NetworkUtils.isOnline(VehiculeCreationActivity.this)) {
                    SyncUtils.doSync(VehiculeCreationActivity.this, true);
                } else {
                    // Offline, the local change is kept and the screen simply closes.
                    finish();
                }
            }
        });
        thread.start();

        try {
            thread.join();

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    public void saveVehicule() {
        // Hides the keyboard before validation, so any field error is visible.
        AndroidUtils.hideKeyboard(getCurrentFocus(), this);

        // VERIFICATION DES CHAMPS OBLIGATOIRES

        if (edtMarque.getText().toString().equals("")) {
            edtMarque.setError(getString(R.string.champ_requis));
            return;
        }
        if (edtModele.getText().toString().equals("")) {
            edtModele.setError(getString(R.string.champ_requis));
            return;
        }
        if (edtImmatriculation.getText().toString().equals("")) {
            edtImmatriculation.setError(getString(R.string.champ_requis));
            return;
        }

        if (vehicule == null) {
            vehicule = new Vehicule();
            // The creation time is set once, only for a new vehicle; edits keep the original.
            vehicule.dateCreation = new Date().getTime();
        }

        vehicule.marque = edtMarque.getText().toString();
        vehicule.modele = edtModele.getText().toString();
        vehicule.immatriculation = edtImmatriculation.getText().toString();
        vehicule.dateDerniereModification = new Date().getTime();

        // A positive id means the row exists and is updated. Otherwise the row is inserted and the
        // returned id is kept, so a second save on the same screen updates it.
        if (vehicule.id > 0) {
            databaseUtils.updateVehiculeById(vehicule, false);
        } else {
            vehicule.id = databaseUtils.saveVehicule(vehicule, false);
        }

        doSynchro();
    }

    @Override
    public void onBackPressed() {
        // Plain back step, without the exit confirmation.
        callOnBackPressed();

    }
}
