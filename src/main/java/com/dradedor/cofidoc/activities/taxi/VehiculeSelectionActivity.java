/*
 * Lets the user pick one of the stored vehicles, save it as their current vehicle and return it to
 * the caller. Tapping a row only records the choice in the vehicule field. The button then stores
 * the id in user data and returns the vehicle under "VEHICULE" with RESULT_OK, or returns
 * RESULT_CANCELED when nothing was picked.
 */
package com.dradedor.cofidoc.activities.taxi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.adapters.VehiculesAdapter;
import com.dradedor.cofidoc.models.Vehicule;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.dradedor.cofidoc.utils.RecyclerViewClickListener;

import java.util.ArrayList;

public class VehiculeSelectionActivity extends TaxiActivity {

    private ArrayList<Vehicule> vehicules;
    /**
     * The last tapped vehicle; stays null until a row is tapped.
     */
    private Vehicule vehicule;
    private DatabaseUtils databaseUtils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLayoutId(R.layout.activity_vehicule_selection);
        super.onCreate(savedInstanceState);

        databaseUtils = new DatabaseUtils(this);
        vehicules = databaseUtils.getAllVehicules();

        RecyclerView recyclerView = findViewById(R.id.recyclerview_vehicule);
        TextView tv_no_vehicule = findViewById(R.id.tv_no_vehicule);
        Button btnSaveVehicule = findViewById(R.id.btn_save);

        if (vehicules.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            tv_no_vehicule.setVisibility(View.VISIBLE);
            // With no vehicles, the button reads OK and can only return RESULT_CANCELED, because
            // nothing can be picked.
            btnSaveVehicule.setText(getString(android.R.string.ok));
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            tv_no_vehicule.setVisibility(View.GONE);

            btnSaveVehicule.setText(getString(R.string.enregistrer));

            RecyclerViewClickListener listener = new RecyclerViewClickListener() {
                public void onClick(View view, final int position) {
                    // Each tap replaces the previous choice; the position indexes the same list
                    // the adapter was given.
                    vehicule = vehicules.get(position);
                }
            };

            recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
            VehiculesAdapter adapter = new VehiculesAdapter(vehicules, this, true, listener);
            recyclerView.setHasFixedSize(false);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Takes a View so it can serve as the button's click handler.
     */
    public void onClickSaveVehicule(View view) {
        Intent intent = new Intent();

        // Both branches attach an Intent, so the caller always receives non-null data.
        if (vehicule != null) {

            databaseUtils.setUserVehicule(String.valueOf(vehicule.id));

            intent.putExtra("VEHICULE", vehicule);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED, intent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        callOnBackPressed();
    }
}
