/*
 * Lists drivers by capitalised full name and tracks one selected row by position, shown by a tick
 * and the row's selected state. A row click, ignored while isClickable is false, redraws the
 * previous and new selected rows and reports the position to the supplied
 * RecyclerViewClickListener. setSelectedPos performs the same redraw from code without notifying
 * the listener, and updateData refills the list in place.
 */
package com.dradedor.cofidoc.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.models.Conducteur;
import com.dradedor.cofidoc.utils.RecyclerViewClickListener;

import java.util.ArrayList;
import java.util.List;

public class ConducteursAdapter extends RecyclerView.Adapter<ConducteursAdapter.ConducteurViewHolder> {

    private final List<Conducteur> conducteurs;
    public Context context;
    private final RecyclerViewClickListener listener;
    /**
     * -1 means no row is selected.
     */
    private int selectedPos = -1;

    /**
     * When false, onClick returns before touching the selection or calling the listener.
     */
    public boolean isClickable = true;

    public ConducteursAdapter(List<Conducteur> conducteurs, Context context, RecyclerViewClickListener listener) {
        this.conducteurs = conducteurs;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public ConducteursAdapter.ConducteurViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_conducteur, parent, false);
        return new ConducteursAdapter.ConducteurViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(ConducteursAdapter.ConducteurViewHolder holder, int position) {

        Conducteur conducteur = conducteurs.get(position);
        // nom and prenom need at least one character each for substring(0,1).
        holder.nomTextView.setText(conducteur.nom.substring(0,1).toUpperCase() + conducteur.nom.substring(1) + " " + conducteur.prenom.substring(0,1).toUpperCase() + conducteur.prenom.substring(1));
        // Selection is derived only from selectedPos, so a recycled holder never keeps a stale
        // tick.
        holder.itemView.setSelected(selectedPos == position);
        if(selectedPos==position){
            holder.tick.setVisibility(View.VISIBLE);
        }
        else{
            holder.tick.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        return conducteurs.size();
    }

    class ConducteurViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public TextView nomTextView;
        public ImageView tick;
        private final RecyclerViewClickListener listener;

        public ConducteurViewHolder(View itemView, RecyclerViewClickListener listener) {
            super(itemView);
            nomTextView = itemView.findViewById(R.id.tv_nom);
            tick=itemView.findViewById(R.id.tick);
            itemView.setOnClickListener(this);
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {

            if(!isClickable){
                return;
            }
            // A row whose position is no longer valid ignores the click.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;

            // The old row is redrawn unselected, then the new one selected.
            notifyItemChanged(selectedPos);
            selectedPos = getAdapterPosition();
            notifyItemChanged(selectedPos);
            listener.onClick(view, getAdapterPosition());
            //tick
            if(tick.getVisibility() == View.VISIBLE){
                tick.setVisibility(View.INVISIBLE);
            }
            else{
                tick.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clears and refills the same list object, so the list given to the constructor changes too.
     */
    public void updateData(ArrayList<Conducteur> newConducteurList) {
        conducteurs.clear();
        conducteurs.addAll(newConducteurList);
        notifyDataSetChanged();
    }
    public void setSelectedPos(int i){
        notifyItemChanged(selectedPos);
        selectedPos=i;
        notifyItemChanged(selectedPos);
    }
}
