/*
 * Form screen that creates a driver from a last and first name, stores it through DatabaseUtils
 * and hands it back to the calling activity as its result before closing.
 */
package com.dradedor.cofidoc.activities.taxi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.models.Conducteur;
import com.dradedor.cofidoc.utils.DatabaseUtils;

import java.util.ArrayList;

public class ConducteurActivity extends TaxiActivity {
    private DatabaseUtils databaseUtils;
    private Conducteur conducteur;
    private ArrayList<Conducteur> conducteurs;
    private EditText edtNomConducteur;
    private EditText edtPrenomConducteur;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLayoutId(R.layout.activity_conducteur);
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.nouveau_conducteur));

        databaseUtils = new DatabaseUtils(this);
        edtNomConducteur = findViewById(R.id.input_nom);
        edtPrenomConducteur = findViewById(R.id.input_prenom);
    }

    public void onClickSaveConducteur(View view) {
        Intent intentSaveConducteur = new Intent();

        // Only an exactly empty field is rejected; a name made only of spaces passes. Each check
        // returns at once, so only the first empty field gets an error mark.
        if (edtNomConducteur.getText().toString().equals("")) {
            edtNomConducteur.setError(getString(R.string.champ_requis));
            return;
        }

        if (edtPrenomConducteur.getText().toString().equals("")) {
            edtPrenomConducteur.setError(getString(R.string.champ_requis));
            return;
        }

        // Create a conducteur
        Conducteur conducteur = new Conducteur();
        conducteur.nom = edtNomConducteur.getText().toString();
        conducteur.prenom = edtPrenomConducteur.getText().toString();

        // Save conducteur
        databaseUtils.saveConducteur(conducteur);

        // The caller reads the new driver from the "CONDUCTEUR" extra when the result is
        // RESULT_OK; leaving by back sets no result here.
        intentSaveConducteur.putExtra("CONDUCTEUR", conducteur);

        setResult(Activity.RESULT_OK, intentSaveConducteur);
        finish();
    }

    @Override
    public void onBackPressed() {
        callOnBackPressed();
    }
}
