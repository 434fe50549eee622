/*
 * Shows one row per Ordo with the patient's name and the ordo index, a billing checkbox and a TLA
 * switch. For kine users it also shows counts of bilans and seances not yet billed, up to the end
 * of today. User changes to the checkbox or switch reach the ItemClickListener ("add"/"remove" or
 * manageTla) only when the listener reports no selection in progress and the new state differs
 * from the Ordo's stored flag. Bind stores the Ordo on the holder before setting the checks, so
 * that comparison uses the current item.
 */
package com.dradedor.cofidoc.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.models.Ordo;
import com.dradedor.cofidoc.models.Patient;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FacturationsAdapter extends RecyclerView.Adapter<FacturationsAdapter.FacturationViewHolder> {


    /**
     * Not final, because updateDatas swaps in the caller's list object.
     */
    private List<Ordo> ordos;
    public Context context;
    private final ItemClickListener listener;
    private final boolean isKine;

    public FacturationsAdapter(List<Ordo> ordos, Context context, ItemClickListener listener, boolean isKine) {
        this.ordos = ordos;
        this.context = context;
        this.listener = listener;
        this.isKine = isKine;
    }

    @Override
    public FacturationsAdapter.FacturationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_patient_facturation, parent, false);
        return new FacturationsAdapter.FacturationViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(FacturationViewHolder holder, int position) {
        // A new DatabaseUtils is created per bind and the patient is read per row; getPatientById
        // must return a patient for the name line.
        DatabaseUtils databaseUtils = new DatabaseUtils(context);

        Ordo currentOrdo = ordos.get(position);
        holder.setOrdo(currentOrdo);
        Patient patient = databaseUtils.getPatientById(currentOrdo.patientId, databaseUtils.getReadableDatabase());
        holder.nomTextView.setText(patient.getNomCaps() + " " + patient.prenom + " (" + currentOrdo.index + ")");
        if(isKine){
            // Only hour and minute are set, so the cutoff keeps the current seconds and
            // milliseconds, e.g. at 14:05:30 it becomes today 23:59:30; both count queries use it
            // with the user's email.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            int nbBilans = databaseUtils.countBilanNotBilledByOrdoId(c.getTimeInMillis(), currentOrdo.id, databaseUtils.getUserData("user_email"));
            // INVISIBLE hides the bilan badge while keeping its space in the layout.
            if(nbBilans > 0){
                holder.bilanTextView.setVisibility(View.VISIBLE);
                holder.bilanTextView.setText(nbBilans + "");
            }else{
                holder.bilanTextView.setVisibility(View.INVISIBLE);
            }
            int nbSeances = databaseUtils.countSeancesNotBilledByOrdoId(c.getTimeInMillis(), currentOrdo.id, databaseUtils.getUserData("user_email"));
            // The session count is written only when it is positive, otherwise the cell is emptied.
            if(nbSeances > 0){
                holder.nombreTextView.setText(nbSeances + "");
            } else holder.nombreTextView.setText("");
        }

        // setChecked fires the listeners when the state changes. Callbacks are skipped while
        // isFromSelect or isFromSelectTla is true, or when the state is already the ordo's, so
        // programmatic changes do not add or remove items.
        holder.cbxFacturation.setChecked(currentOrdo.isSelected);
        holder.switchTla.setChecked(currentOrdo.isSelectedTla);
    }

    @Override
    public int getItemCount() {
        return ordos.size();
    }

    /**
     * A static class, so it reaches the adapter's data only through the listener and the Ordo
     * given to setOrdo.
     */
    public static class FacturationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CheckBox.OnCheckedChangeListener {

        TextView nomTextView;
        CheckBox cbxFacturation;
        ItemClickListener listener;
        Ordo ordo;
        TextView nombreTextView;
        TextView bilanTextView;
        SwitchMaterial switchTla;

        FacturationViewHolder(View view, ItemClickListener listener) {
            super(view);

            cbxFacturation=view.findViewById(R.id.cbx_facturation);
            nomTextView=view.findViewById(R.id.tv_patient);
            nombreTextView = view.findViewById(R.id.tv_nombre);
            bilanTextView = view.findViewById(R.id.tv_bilan_nombre);
            view.setOnClickListener(this);
            this.listener=listener;
            cbxFacturation.setOnCheckedChangeListener(this);

            switchTla = view.findViewById(R.id.switch_tla);
            // The lambda reads the ordo field when it fires, so it compares against the last Ordo
            // bound to this holder.
            switchTla.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if(!listener.isFromSelectTla() && !listener.isFromSelect() && isChecked != ordo.isSelectedTla){
                    listener.manageTla(getAdapterPosition(), isChecked);
                }
            });
        }

        public void setOrdo(Ordo ordo) {
            this.ordo = ordo;
        }

        @Override
        public void onClick(View view){
            // Tapping the row toggles the checkbox, which then goes through onCheckedChanged like
            // a direct tap.
            if(view==itemView){
                cbxFacturation.setChecked(!cbxFacturation.isChecked());
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(!listener.isFromSelectTla() && !listener.isFromSelect() && isChecked != ordo.isSelected){
                // A checked box sends "add" and an unchecked one sends "remove", each with the
                // position at the time of the event.
                if(isChecked){
                    listener.onItemClick("add", getAdapterPosition());
                }
                else{
                    listener.onItemClick("remove", getAdapterPosition());
                }
            }
        }
    }


    /**
     * The previous list is emptied before the reference is replaced, so the list passed earlier is
     * cleared and newDataList is used directly.
     */
    public void updateDatas(ArrayList<Ordo> newDataList) {
        ordos.clear();
        ordos=newDataList;
        notifyDataSetChanged();
    }

    /**
     * isFromSelect and isFromSelectTla let the host mute checkbox and switch callbacks while it
     * changes their states in code.
     */
    public interface ItemClickListener {
        void onItemClick(String action, int position);
        void manageTla(int position, boolean isChecked);
        boolean isFromSelect();
        boolean isFromSelectTla();
    }
}
