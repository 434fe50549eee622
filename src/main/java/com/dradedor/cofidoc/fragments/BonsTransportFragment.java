/*
 * Shows one patient's transport bons in a RecyclerView and that patient's trips not yet attached
 * to any bon as a plain list of TextViews. The Patient comes from the fragment arguments in
 * onCreate and is reloaded from the database on each onResume, after which fillList rebuilds both
 * lists, so coming back from the trip screens shows current data. Two buttons open
 * TrajetCreationActivity to add a trip and TrajetsActivity to see the details, both given only the
 * patient id.
 */
package com.dradedor.cofidoc.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.activities.taxi.TrajetCreationActivity;
import com.dradedor.cofidoc.activities.taxi.TrajetsActivity;
import com.dradedor.cofidoc.adapters.BonDeTransportTaxiAdapter;
import com.dradedor.cofidoc.models.BonDeTransport;
import com.dradedor.cofidoc.models.Patient;
import com.dradedor.cofidoc.models.Trajet;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.dradedor.cofidoc.utils.DateUtils;

import java.util.ArrayList;

public class BonsTransportFragment extends Fragment {

    private DatabaseUtils databaseUtils;
    private Patient patient;
    private BonDeTransportTaxiAdapter btAdapter;

    private RecyclerView btRecyclerView;
    LinearLayout layoutTrajets;
    private TextView tvNoBt;
    private Button btnDetails;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        databaseUtils = new DatabaseUtils(getContext());
        // getArguments() must hold a Serializable Patient under "Patient"; only its id is used
        // later, to reload the patient in onResume.
        patient = (Patient) getArguments().getSerializable("Patient");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_patient_taxi_bt, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvNoBt = view.findViewById(R.id.tv_no_bt);
        layoutTrajets = view.findViewById(R.id.layout_trajets);

        btRecyclerView = view.findViewById(R.id.recyclerview_bt);
        btnDetails = view.findViewById(R.id.btn_details);

        view.findViewById(R.id.btn_trajets).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTrajet();
            }
        });
        view.findViewById(R.id.btn_details).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDetail();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The patient is reloaded first, so the bon adapter receives the refreshed Patient object.
        patient = databaseUtils.getPatientById(patient.id, databaseUtils.getReadableDatabase());
        fillList();
        // The Details button is enabled only when the patient has trips without a bon; otherwise
        // it is disabled and drawn in light gray.
        ArrayList<Trajet> list = databaseUtils.getAllTrajetsWithoutBtByPatiendId(patient.id);
        if (list.isEmpty()) {
            btnDetails.setEnabled(false);
            btnDetails.setTextColor(Color.LTGRAY);
        } else {
            btnDetails.setEnabled(true);
            btnDetails.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccentTaxi));
        }
    }

    private void fillList() {
        // Clearing the pool drops cached row views before a new adapter is set below.
        btRecyclerView.getRecycledViewPool().clear();
        ArrayList<BonDeTransport> bonDeTransports = databaseUtils.getAllBonDeTransportByPatientId(patient.id);
        // Trip rows are removed first so each resume rebuilds the list instead of appending
        // duplicates.
        layoutTrajets.removeAllViews();
        ArrayList<Trajet> trajets = databaseUtils.getAllTrajetsWithoutBtByPatiendId(patient.id);
        // Density turns dp values into pixels; e.g. at density 2.0, the 24 dp start padding
        // becomes 48 px and the 8 dp paddings become 16 px.
        float scale = getActivity().getResources().getDisplayMetrics().density;
        for (Trajet trajet : trajets) {
            TextView textView = new TextView(getActivity());
            // A trip with neither a departure date nor a document keeps an empty label.
            if (trajet.dateDepart > 0) {
                textView.setText(getActivity().getString(R.string.trajet_du) + " " + DateUtils.dateToStringWithHourSpace(trajet.dateDepart));
            } else if (trajet.documentId > 0) {
                textView.setText(getActivity().getString(R.string.trajet_avec_ticket) + " " + DateUtils.dateToStringWithHourSpace(trajet.dateCreation));
            }
            textView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            // The single-argument setTextSize takes scaled pixels (sp).
            textView.setTextSize(13);
            textView.setTextColor(Color.BLACK);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            int startPadding = (int) (24 * scale);
            int topBottomPadding = (int) (8 * scale);
            int endPadding = (int) (8 * scale);
            textView.setPadding(startPadding, topBottomPadding, endPadding, topBottomPadding);
            // A trip counts as recorded when it has an arrival date, a non-empty arrival place and
            // non-zero mileage, or when it has a document; e.g. a trip with arrival date and place
            // but mileage 0 and no document gets the unfinished icon.
            if ((trajet.dateArrivee > 0 && !trajet.lieuArrivee.equals("")
                    && trajet.kilometrage != 0) || trajet.documentId > 0) {
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_point_enregistre_taxi, 0, 0, 0);
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_point_inacheve_taxi, 0, 0, 0);
            }
            // This 8 is in raw pixels, not scaled by density like the padding above.
            textView.setCompoundDrawablePadding(8);
            layoutTrajets.addView(textView);
        }

        // With no bons the empty message takes the RecyclerView's place.
        if (bonDeTransports.isEmpty()) {
            tvNoBt.setVisibility(View.VISIBLE);
            btRecyclerView.setVisibility(View.GONE);
        } else {
            tvNoBt.setVisibility(View.GONE);
            btRecyclerView.setVisibility(View.VISIBLE);
            btRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
            btRecyclerView.setHasFixedSize(false);
            // A new adapter is built on each fill, holding the bons just read for this patient.
            btAdapter = new BonDeTransportTaxiAdapter(bonDeTransports, getActivity(), patient);
            btRecyclerView.setAdapter(btAdapter);
        }
    }

    private void addTrajet() {
        Intent intent = new Intent(getActivity(), TrajetCreationActivity.class);
        // Only the patient id is passed; no BT_ID or TRAJET_ID extra is set.
        intent.putExtra("PATIENT_ID", patient.id);
        startActivity(intent);
    }

    private void showDetail() {
        Intent intent = new Intent(getActivity(), TrajetsActivity.class);
        intent.putExtra("PATIENT_ID", patient.id);
        startActivity(intent);
    }
}
