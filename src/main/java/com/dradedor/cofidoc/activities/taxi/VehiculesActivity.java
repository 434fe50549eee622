/*
 * Shows every stored vehicle in a list and opens VehiculeCreationActivity to add one. The list and
 * adapter are rebuilt in each onResume, so vehicles added, edited or deleted on the creation
 * screen appear on return.
 */
package com.dradedor.cofidoc.activities.taxi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.adapters.VehiculesAdapter;
import com.dradedor.cofidoc.models.Vehicule;
import com.dradedor.cofidoc.utils.DatabaseUtils;

import java.util.ArrayList;

public class VehiculesActivity extends TaxiActivity {

    private ArrayList<Vehicule> vehicules;
    private VehiculesAdapter vehiculesAdapter;
    private RecyclerView vehiculeRecyclerView;
    private DatabaseUtils databaseUtils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLayoutId(R.layout.activity_vehicules);
        super.onCreate(savedInstanceState);

        databaseUtils = new DatabaseUtils(this);
    }

    @Override
    protected void onResume() {

        // Read on every resume, not in onCreate, so changes made on the creation screen are picked
        // up.
        vehicules = databaseUtils.getAllVehicules();

        vehiculeRecyclerView = findViewById(R.id.recyclerview_vehicule);
        vehiculeRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));

        // Passes false and no click listener, unlike the selection screen, which passes true and a
        // listener.
        vehiculesAdapter = new VehiculesAdapter(vehicules, VehiculesActivity.this, false, null);
        vehiculeRecyclerView.setHasFixedSize(true);
        vehiculeRecyclerView.setAdapter(vehiculesAdapter);

        super.onResume();
    }

    public void addVehicule(View view) {
        // Takes a View so it can serve as a click handler.
        startActivity(new Intent(this, VehiculeCreationActivity.class));
    }

    @Override
    public void onBackPressed() {
        // Plain back step, without the exit confirmation.
        callOnBackPressed();
    }
}
