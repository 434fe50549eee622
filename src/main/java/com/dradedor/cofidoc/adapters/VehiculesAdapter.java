/*
 * Lists vehicles by make and model with the registration in upper case. In selection mode
 * (wantToSelectVehicule true) a tap selects one row, shows its tick and reports the position to
 * the RecyclerViewClickListener; selectedPos holds that row and onBindViewHolder reads it. Outside
 * selection mode a tap opens VehiculeCreationActivity for the tapped vehicle.
 */
package com.dradedor.cofidoc.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.activities.taxi.VehiculeCreationActivity;
import com.dradedor.cofidoc.models.Vehicule;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.dradedor.cofidoc.utils.RecyclerViewClickListener;

import java.util.List;

public class VehiculesAdapter extends RecyclerView.Adapter<VehiculesAdapter.VehiculeViewHolder> {
    private final List<Vehicule> vehicules;
    private final DatabaseUtils databaseUtils;
    public Context context;
    /**
     * Position of the selected row, or NO_POSITION before any tap; only one row is selected at a
     * time.
     */
    private int selectedPos = RecyclerView.NO_POSITION;
    private final Boolean wantToSelectVehicule;
    private final RecyclerViewClickListener listener;

    public VehiculesAdapter(List<Vehicule> vehicules, Context context, Boolean wantToSelectVehicule, RecyclerViewClickListener listener) {
        this.vehicules = vehicules;
        this.context = context;
        databaseUtils = new DatabaseUtils(context);
        this.wantToSelectVehicule = wantToSelectVehicule;
        this.listener = listener;
    }

    @Override
    public VehiculeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_vehicule, parent, false);
        return new VehiculeViewHolder(view, listener);
    }

    public void onBindViewHolder(VehiculeViewHolder holder, final int position) {
        Vehicule vehicule = vehicules.get(position);
        holder.marqueTextView.setText(vehicule.marque + " " + vehicule.modele);
        holder.immatriculationTextView.setText(vehicule.immatriculation.toUpperCase());

        // Outside selection mode the tick is GONE and takes no space; in selection mode unselected
        // rows use INVISIBLE so every row keeps the same layout.
        if (!wantToSelectVehicule) {
            holder.tick.setVisibility(View.GONE);
        } else {
            // The selected state is set on the row view as well as shown by the tick.
            holder.itemView.setSelected(selectedPos == position);
            if (selectedPos == position) {
                holder.tick.setVisibility(View.VISIBLE);
            } else {
                holder.tick.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return vehicules.size();
    }


    class VehiculeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView marqueTextView;
        public TextView immatriculationTextView;
        public ImageView tick;

        private final RecyclerViewClickListener listener;

        public VehiculeViewHolder(View itemView, RecyclerViewClickListener listener) {
            super(itemView);
            marqueTextView = itemView.findViewById(R.id.tv_marque);
            immatriculationTextView = itemView.findViewById(R.id.tv_immatriculation);
            tick = itemView.findViewById(R.id.tick);
            itemView.setOnClickListener(this);
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            Vehicule vehicule = vehicules.get(getAdapterPosition());
            if (wantToSelectVehicule) {
                // Updating old as well as new positions
                notifyItemChanged(selectedPos);
                selectedPos = getAdapterPosition();
                notifyItemChanged(selectedPos);
                // The listener gets the position only after selectedPos has been updated.
                listener.onClick(v, getAdapterPosition());

                // The tick is flipped at once on this holder, and the pending rebind from
                // notifyItemChanged then sets it again from selectedPos.
                if (tick.getVisibility() == View.VISIBLE) {
                    tick.setVisibility(View.INVISIBLE);
                } else {
                    tick.setVisibility(View.VISIBLE);
                }
            } else {
                Intent intent = new Intent(context, VehiculeCreationActivity.class);
                intent.putExtra("VEHICULE_ID", vehicule.id);
                context.startActivity(intent);
            }

        }
    }
}
