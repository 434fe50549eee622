/*
 * Shows patients in two row types: an entry flagged isFirstOfSection gets a section header layout
 * with its initial letter, and the rest get a plain row. Sections come only from that flag on the
 * data; the adapter does not compute them. Both row types show the capitalised name with the first
 * name and two-letter initials. A tap on either type opens the kine or taxi details screen, chosen
 * by isKine, with the patient at the current adapter position. The fast-scroll bubble shows the
 * capital first letter of the name.
 */
package com.dradedor.cofidoc.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.activities.kine.PatientKineDetailsActivity;
import com.dradedor.cofidoc.activities.taxi.PatientTaxiDetailsActivity;
import com.dradedor.cofidoc.models.Patient;
import com.viethoa.RecyclerViewFastScroller;

import java.util.ArrayList;
import java.util.List;

public class PatientsKineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RecyclerViewFastScroller.BubbleTextGetter {
    private static final int SECTION = 0;
    private static final int ITEM = 1;

    public Context context;
    /**
     * Unboxed in both click handlers, so it must not be null.
     */
    private final Boolean isKine;
    private final List<Patient> patients;

    public PatientsKineAdapter(List<Patient> patients, Context context, Boolean isKine) {
        this.patients = patients;
        this.context = context;
        this.isKine = isKine;
    }

    @Nullable
    @Override
    public String getTextToShowInBubble(int pos) {
        if (pos < 0 || pos >= patients.size()) return null;
        String name = patients.get(pos).getNomCaps();
        if (name == null || name.length() < 1) return null;
        // The letter is upper-cased once more, so the bubble always shows a capital; a name "Roux"
        // gives "R".
        return patients.get(pos).getNomCaps().substring(0, 1).toUpperCase();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position yields exactly one of the two types, so onCreateViewHolder never sees any
        // other value.
        if (patients.get(position).isFirstOfSection) return SECTION;
        else return ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder v = null;
        switch (viewType) {
            case SECTION:
                View sectionHeader = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_patient_kine_section, parent, false);
                v = new SectionViewHolder(sectionHeader);
                break;
            case ITEM:
                View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_patient_kine, parent, false);
                v = new PatientViewHolder(row);
                break;
        }

        return v;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Patient patient = patients.get(position);

        // The holder's type is the one getItemViewType gave for this position, so each cast below
        // matches the holder that was created.
        switch (holder.getItemViewType()) {
            case SECTION:
                SectionViewHolder sectionViewHolder = (SectionViewHolder) holder;
                // Formatting a char with %s gives a one-letter string, the section's initial.
                sectionViewHolder.initialeTextView.setText(String.format("%s", patient.getNomCaps().charAt(0)));
                sectionViewHolder.nomTextView.setText(String.format("%s %s", patient.getNomCaps(), patient.prenom));

                // No separator above the first section
                if (position == 0) {
                    sectionViewHolder.topBar.setVisibility(View.GONE);
                } else {
                    sectionViewHolder.topBar.setVisibility(View.VISIBLE);
                }

                sectionViewHolder.initialeTextView.setTextColor(ContextCompat.getColor(context, R.color.colorAccentKine));
                // Initials take the first char of the name and of the first name, e.g. "ROUX" and
                // "Anne" give "RA"; both must be non-empty or charAt(0) throws.
                sectionViewHolder.initialesTextView.setText(String.format("%s%s", patient.getNomCaps().charAt(0), patient.prenom.charAt(0)));
                break;
            case ITEM:
                PatientViewHolder itemViewHolder = (PatientViewHolder) holder;
                itemViewHolder.nomTextView.setText(String.format("%s %s", patient.getNomCaps(), patient.prenom));
                itemViewHolder.initialesTextView.setText(String.format("%s%s", patient.getNomCaps().charAt(0), patient.prenom.charAt(0)));
                break;
        }
    }

    @Override
    public int getItemCount() {
        return patients.size();
    }

    /**
     * Refills the constructor's list in place and redraws every row; the argument must be a
     * different list, since clear() runs first.
     */
    public void updateData(ArrayList<Patient> patients) {
        this.patients.clear();
        this.patients.addAll(patients);
        notifyDataSetChanged();
    }

    public class PatientViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nomTextView, initialesTextView;

        PatientViewHolder(@NonNull View itemView) {
            super(itemView);
            nomTextView = itemView.findViewById(R.id.tv_name);
            initialesTextView = itemView.findViewById(R.id.tv_initiales);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (isKine) {
                Intent intent = new Intent(context, PatientKineDetailsActivity.class);
                // The patient is looked up by the holder's current adapter position, not a stored
                // reference, so the click follows the data after updateData.
                intent.putExtra("Patient", patients.get(getAdapterPosition()));
                context.startActivity(intent);
            } else {
                Intent intent = new Intent(context, PatientTaxiDetailsActivity.class);
                intent.putExtra("Patient", patients.get(getAdapterPosition()));
                context.startActivity(intent);
            }
        }
    }

    /**
     * Unlike the plain row, only the child view with id container listens for taps, not the whole
     * header view.
     */
    class SectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View topBar;
        TextView nomTextView, initialeTextView, initialesTextView;

        SectionViewHolder(View view) {
            super(view);
            topBar = view.findViewById(R.id.top_bar);
            nomTextView = itemView.findViewById(R.id.tv_name);
            initialeTextView = itemView.findViewById(R.id.tv_initiale);
            initialesTextView = itemView.findViewById(R.id.tv_initiales);
            view.findViewById(R.id.container).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (isKine) {
                Intent intent = new Intent(context, PatientKineDetailsActivity.class);
                intent.putExtra("Patient", patients.get(getAdapterPosition()));
                context.startActivity(intent);
            } else {
                Intent intent = new Intent(context, PatientTaxiDetailsActivity.class);
                intent.putExtra("Patient", patients.get(getAdapterPosition()));
                context.startActivity(intent);
            }
        }
    }
}
