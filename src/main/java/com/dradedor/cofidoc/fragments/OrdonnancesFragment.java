/*
 * Lists a patient's prescriptions in a RecyclerView through OrdonnancesKineAdapter, or shows an
 * empty-state card when there are none. The arguments carry the patient and, optionally, the
 * server id of a prescription opened from the calendar. The list is rebuilt on every resume, and
 * only the first build that finds that id scrolls to it.
 */
package com.dradedor.cofidoc.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.adapters.OrdonnancesKineAdapter;
import com.dradedor.cofidoc.models.Ordo;
import com.dradedor.cofidoc.models.Patient;
import com.dradedor.cofidoc.utils.DatabaseUtils;

import java.util.ArrayList;

public class OrdonnancesFragment extends Fragment {

    private Patient patient;
    private RecyclerView ordonnancesRecyclerView;
    private DatabaseUtils databaseUtils;
    private CardView cardNoOrdo;
    /**
     * Server id of the prescription to scroll to. It is -1 when none was requested and after the
     * first fillList call.
     */
    private long ordoFromCalendarServerId;

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        databaseUtils = new DatabaseUtils(getContext());
        patient = (Patient) requireArguments().getSerializable("Patient");
        // Defaults to -1 when the caller does not supply it, which turns off the scroll.
        ordoFromCalendarServerId = requireArguments().getLong("ARG_SHOW_ORDO_FROM_CALENDAR", -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_patient_kine_ordos, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        cardNoOrdo = view.findViewById(R.id.card_no_ordo);
        ordonnancesRecyclerView = view.findViewById(R.id.recyclerview_ordo);
    }

    @Override
    public void onResume() {
        super.onResume();
        fillList();

        // Refreshes the patient by id so the next fillList call works with current data.
        patient = databaseUtils.getPatientById(patient.id, databaseUtils.getReadableDatabase());
    }


    public void fillList() {
        // Drops cached item views from the previous adapter, because a new adapter replaces it
        // below.
        ordonnancesRecyclerView.getRecycledViewPool().clear();

        // The count query decides which of the two views is visible before the full list is
        // loaded.
        if (databaseUtils.countOrdosByPatientId(patient.id) > 0){
            cardNoOrdo.setVisibility(View.GONE);
            ordonnancesRecyclerView.setVisibility(View.VISIBLE);

            ArrayList<Ordo> all = databaseUtils.getAllOrdosByPatientId(patient.id);

            ordonnancesRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
            ordonnancesRecyclerView.setHasFixedSize(false);
            OrdonnancesKineAdapter ordonnancesRecyclerViewAdapter = new OrdonnancesKineAdapter(all, getActivity(), patient, this);
            ordonnancesRecyclerView.setAdapter(ordonnancesRecyclerViewAdapter);

            // SCROLL LOGIC
            if(ordoFromCalendarServerId > 0){
                // CHERCHER L'ORDO
                for (int i = 0; i < all.size(); i++) {
                    // The match uses the server id, not the local id. If nothing matches, no
                    // scroll happens, and the id is still reset afterwards.
                    if(all.get(i).serverId == ordoFromCalendarServerId){
                        final int position = i;
                        // On utilise post() pour s'assurer que la mise en page est terminée
                        // avant de lancer le scroll.
                        ordonnancesRecyclerView.post(() -> {
                            ordonnancesRecyclerView.smoothScrollToPosition(position);
                        });
                        break; // On a trouvé, on sort de la boucle
                    }
                }
                ordoFromCalendarServerId = -1; // On réinitialise pour ne pas scroller de nouveau au prochain onResume
            }

        } else {
            cardNoOrdo.setVisibility(View.VISIBLE);
            ordonnancesRecyclerView.setVisibility(View.GONE);
        }
    }

}
