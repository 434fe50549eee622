/*
 * Lists patients as "nom prenom" rows with an optional comment and feeds the first letter of the
 * name to the fast-scroll bubble. Tapping a row opens PatientDetailsActivity with the Patient
 * under the extra key "Patient". Repeated taps on the same row are debounced. updateData refills
 * the list object given to the constructor in place and redraws every row.
 */
package com.dradedor.cofidoc.adapters;

import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.activities.PatientDetailsActivity;
import com.dradedor.cofidoc.models.Patient;
import com.viethoa.RecyclerViewFastScroller;

import java.util.ArrayList;
import java.util.List;

public class PatientsAdapter extends RecyclerView.Adapter<PatientsAdapter.PatientViewHolder> implements RecyclerViewFastScroller.BubbleTextGetter {
    public AppCompatActivity context;
    private final List<Patient> patients;

    public PatientsAdapter(List<Patient> patients, AppCompatActivity context) {
        this.patients = patients;
        this.context = context;
    }

    @Nullable
    @Override
    public String getTextToShowInBubble(int pos) {
        // Out-of-range positions and missing or empty names give null, so no letter is offered for
        // them; a name such as "Roux" gives "R".
        if (pos < 0 || pos >= patients.size()) return null;
        String name = patients.get(pos).nom;
        if (name == null || name.length() < 1) return null;
        return patients.get(pos).nom.substring(0, 1);
    }

    @NonNull
    @Override
    public PatientViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_patient, viewGroup, false);

        return new PatientViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PatientViewHolder patientViewHolder, int i) {
        Patient patient = patients.get(i);

        patientViewHolder.setPatient(patient);
        patientViewHolder.nomTextView.setText(String.format("%s %s", patient.nom, patient.prenom));

        // The literal text "null" is treated like a missing comment. The text is cleared in every
        // other case, because a recycled holder would otherwise keep the previous patient's
        // comment.
        if (patient.commentaire != null && !patient.commentaire.equals("") && !patient.commentaire.equals("null")) {
            patientViewHolder.commentaireTextView.setText(patient.commentaire);
        } else {
            patientViewHolder.commentaireTextView.setText("");
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return patients.size();
    }

    /**
     * Mutates the list passed to the constructor rather than replacing it. The argument must be a
     * different list, since clear() would otherwise empty it before addAll copies anything.
     */
    public void updateData(ArrayList<Patient> patients) {
        this.patients.clear();
        this.patients.addAll(patients);
        notifyDataSetChanged();
    }

    public class PatientViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView nomTextView, commentaireTextView;
        /**
         * Guard per holder, so tapping another row is never blocked by this one.
         */
        private boolean clicked = false;
        private Patient patient;

        public PatientViewHolder(@NonNull View itemView) {
            super(itemView);
            nomTextView = itemView.findViewById(R.id.textview_nom_patient);
            commentaireTextView = itemView.findViewById(R.id.textview_commentaire_patient);
            itemView.setOnClickListener(this);
        }

        public void setPatient(Patient patient) {
            this.patient = patient;
        }

        @Override
        public void onClick(View v) {
            // Ignore repeated clicks within 500 ms
            if (clicked) {
                return;
            } else {
                clicked = true;
                // The click already arrives on the UI thread, where runOnUiThread runs the intent
                // launch immediately.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(context.getApplicationContext(), PatientDetailsActivity.class);
                        intent.putExtra("Patient", patient);
                        context.startActivity(intent);
                    }
                });

                // The Handler is created on the UI thread, so the flag is reset there, with no
                // race against onClick.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clicked = false;
                    }
                }, 500);
            }
        }
    }
}
