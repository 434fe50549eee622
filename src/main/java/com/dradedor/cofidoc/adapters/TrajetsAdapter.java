/*
 * Shows a patient's trips (Trajet) in a RecyclerView, each row with a checkbox to add it to or
 * remove it from a selection and an edit icon that opens the trip editor. Row taps and checkbox
 * changes reach the ItemClickListener as "add" or "remove" with the row position. The onBind flag
 * keeps the checkbox state set during binding from being reported. When a bon is loaded from btId,
 * row taps report to the listener directly; otherwise they toggle the checkbox, which then
 * reports.
 */
package com.dradedor.cofidoc.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.activities.taxi.TrajetCreationActivity;
import com.dradedor.cofidoc.models.BonDeTransport;
import com.dradedor.cofidoc.models.Trajet;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.dradedor.cofidoc.utils.DateUtils;

import java.util.List;

public class TrajetsAdapter extends RecyclerView.Adapter<TrajetsAdapter.TrajetViewHolder> {
    private final List<Trajet> trajets;
    /**
     * Checked state given to every row's checkbox on each bind, so a single row's toggle is not
     * kept once the list is rebound.
     */
    private final boolean shouldCheck;
    /**
     * Stays null when btId is 0 or less, and this null check decides both whether a row tap
     * toggles the checkbox or reports straight to the listener, and whether checkbox changes
     * rebind the whole list.
     */
    private BonDeTransport bonDeTransport;
    private final ItemClickListener listener;
    public Context context;
    private final long patientId;
    /**
     * When true, rows hide the checkbox and show a divider instead.
     */
    private final boolean fromList;
    /**
     * True only while onBindViewHolder sets the checkbox, so onCheckedChanged ignores that change
     * made by code.
     */
    private boolean onBind;

    /**
     * The bon is read from the database once here; the field is never reloaded afterwards.
     */
    public TrajetsAdapter(List<Trajet> trajets, Context context, long btId, long patientId, ItemClickListener listener, boolean shouldCheck, boolean fromList) {
        this.trajets = trajets;
        this.context = context;
        this.patientId = patientId;
        this.listener = listener;
        this.shouldCheck = shouldCheck;
        DatabaseUtils databaseUtils = new DatabaseUtils(context);
        if (btId > 0) {
            bonDeTransport = databaseUtils.getBonDeTransportById(btId, databaseUtils.getReadableDatabase());
        }
        this.fromList = fromList;
    }

    public interface ItemClickListener {
        void onItemClick(String action, int position);
    }

    @Override
    public TrajetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_trajet, parent, false);
        return new TrajetViewHolder(view, listener);
    }

    public void onBindViewHolder(TrajetViewHolder holder, int position) {
        Trajet trajet = trajets.get(position);
        // A departure date takes priority over a ticket. If neither is set, the title is empty.
        if (trajet.dateDepart > 0) {
            holder.nomTextView.setText(context.getString(R.string.trajet_du) + " " + DateUtils.dateToStringWithHourFull(trajet.dateDepart));
        } else if (trajet.documentId > 0) {
            holder.nomTextView.setText(context.getString(R.string.trajet_avec_ticket) + " " + DateUtils.dateToStringWithHourSpace(trajet.dateCreation));
        } else {
            holder.nomTextView.setText("");
        }
        // Trips with status "TO BILL" get a disabled checkbox, and onClick also ignores row taps
        // on them.
        holder.cbxTrajet.setEnabled(!trajet.statut.equals("TO BILL"));
        // setChecked fires onCheckedChanged whenever the state changes, so raising onBind around
        // it keeps a freshly bound or recycled row from reporting "add" or "remove".
        onBind = true;
        holder.cbxTrajet.setChecked(shouldCheck);
        onBind = false;
    }

    @Override
    public int getItemCount() {
        return trajets.size();
    }

    public class TrajetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

        TextView nomTextView;
        CheckBox cbxTrajet;
        ImageView editImageView;
        ItemClickListener listener;


        TrajetViewHolder(View itemView, ItemClickListener listener) {
            super(itemView);
            cbxTrajet = itemView.findViewById(R.id.cbx_trajet);
            nomTextView = itemView.findViewById(R.id.tv_trajet_titre);
            editImageView = itemView.findViewById(R.id.img_edit);
            itemView.setOnClickListener(this);
            editImageView.setOnClickListener(this);
            this.listener = listener;
            cbxTrajet.setOnCheckedChangeListener(this);
            // fromList is read once per holder, so checkbox and divider visibility stay fixed for
            // the holder's lifetime.
            if (fromList) {
                cbxTrajet.setVisibility(View.GONE);
                itemView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            } else {
                cbxTrajet.setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.divider).setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // After a data change the holder can have no adapter position yet, and get(-1) on the
            // list would throw.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            Trajet trajet = trajets.get(getAdapterPosition());
            // Any click not on the row itself comes from the edit icon, the only other view given
            // this listener.
            if (v == itemView) {
                if (!trajet.statut.equals("TO BILL")) {
                    if (listener != null) {
                        // With a bon, the trip's own link decides the action: a trip already tied
                        // to a bon (bonDeTransportId > 0) is reported as "remove", otherwise as
                        // "add".
                        if (trajet.bonDeTransportId > 0) {
                            if (bonDeTransport == null) {
                                cbxTrajet.setChecked(!cbxTrajet.isChecked());
                            } else {
                                listener.onItemClick("remove", getAdapterPosition());
                            }
                        } else {
                            if (bonDeTransport == null) {
                                cbxTrajet.setChecked(!cbxTrajet.isChecked());
                            } else {
                                listener.onItemClick("add", getAdapterPosition());
                            }
                        }
                    }
                }
            } else {
                Intent intent = new Intent(context, TrajetCreationActivity.class);
                intent.putExtra("PATIENT_ID", patientId);
                // BT_ID is sent as -1L here, not the id of this adapter's bon.
                intent.putExtra("BT_ID", -1L);
                intent.putExtra("TRAJET_ID", trajet.id);
                context.startActivity(intent);
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Only taps and toggles made from onClick get here, since binding raises onBind.
            if (!onBind) {
                if (isChecked) {
                    // The listener checks the limit of a bon with a document against the bon's
                    // own trips.
                    listener.onItemClick("add", getAdapterPosition());
                    // With a bon the whole list is rebound, and each bind resets every checkbox to
                    // shouldCheck.
                    if (bonDeTransport != null) {
                        notifyDataSetChanged();
                    }
                } else {
                    listener.onItemClick("remove", getAdapterPosition());
                    if (bonDeTransport != null) {
                        notifyDataSetChanged();
                    }
                }
            }


        }
    }

    /**
     * Shows a dialog with a single OK button that only dismisses it.
     */
    private void showMaxTrajetsAlerte() {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.limite_trajets_atteinte))
                .setMessage(R.string.message_max_trajets)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
