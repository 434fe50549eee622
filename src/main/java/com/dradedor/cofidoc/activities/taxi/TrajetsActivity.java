/*
 * Lists the trips of one patient, whose id comes from the "PATIENT_ID" extra (-1 when absent), in
 * a vertical RecyclerView. The list is rebuilt from the database in onResume, so returning from
 * another screen shows current data. An empty result reveals the no-trip text instead.
 */
package com.dradedor.cofidoc.activities.taxi;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.adapters.TrajetsAdapter;
import com.dradedor.cofidoc.models.Trajet;
import com.dradedor.cofidoc.utils.DatabaseUtils;

import java.util.ArrayList;

public class TrajetsActivity extends TaxiActivity {

    private long patientId;
    private DatabaseUtils databaseUtils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which inflates this layout.
        setLayoutId(R.layout.activity_trajets);
        super.onCreate(savedInstanceState);

        databaseUtils = new DatabaseUtils(this);
        patientId = getIntent().getLongExtra("PATIENT_ID", -1);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Queried on every resume rather than once in onCreate, so edits made on other screens
        // appear.
        ArrayList<Trajet> trajets = databaseUtils.getAllTrajetsWithoutBtByPatiendId(patientId);

        // The no-trip message is toggled both ways, since the same instance may resume with a
        // different result.
        if (trajets.isEmpty()) {
            findViewById(R.id.text_no_trajet).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.text_no_trajet).setVisibility(View.GONE);
        }

        // Trajets
        RecyclerView recyclerView = findViewById(R.id.recyclerview_trajets);
        recyclerView.setLayoutManager(new LinearLayoutManager(TrajetsActivity.this, LinearLayoutManager.VERTICAL, false));
        TrajetsAdapter trajetsAdapter = new TrajetsAdapter(trajets, TrajetsActivity.this, -1L, patientId, null, false, true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(trajetsAdapter);
    }

    @Override
    public void onBackPressed() {
        // Plain back step, without the base class's exit confirmation.
        callOnBackPressed();
    }
}
