/*
 * Shows each transport voucher (BonDeTransport) as a card that lists its trips, with a status icon
 * per trip and a billing button whose state follows the trip counts. Trips are read again from
 * DatabaseUtils on every bind, so a card reflects the database rather than an in-memory copy. The
 * card buttons go through the view holder's onClick to three actions: opening the voucher editor,
 * opening trip creation (refused once a voucher with a document holds its full quota of trips),
 * and signing. Signing marks the voucher's finished, unbilled trips as "TO BILL" with one shared
 * signature path, then opens SignActivity.
 */
package com.dradedor.cofidoc.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.activities.SignActivity;
import com.dradedor.cofidoc.activities.taxi.BonDeTransportCreationActivity;
import com.dradedor.cofidoc.activities.taxi.TrajetCreationActivity;
import com.dradedor.cofidoc.models.BonDeTransport;
import com.dradedor.cofidoc.models.Patient;
import com.dradedor.cofidoc.models.Trajet;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.dradedor.cofidoc.utils.DateUtils;
import com.dradedor.cofidoc.utils.NetworkUtils;
import com.dradedor.cofidoc.utils.SyncUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BonDeTransportTaxiAdapter extends RecyclerView.Adapter<BonDeTransportTaxiAdapter.BonDeTransportViewHolder> {

    /**
     * Indexed by adapter position both in bind and in the click handlers, so the position a click
     * reports must still match this list.
     */
    private final List<BonDeTransport> bonDeTransports;
    public Context context;
    private final DatabaseUtils databaseUtils;
    private final Patient patient;

    public BonDeTransportTaxiAdapter(List<BonDeTransport> bonDeTransports, Context context, Patient patient) {
        this.bonDeTransports = bonDeTransports;
        this.context = context;
        this.patient = patient;
        // One DatabaseUtils serves bind, addTrajet and signer for the adapter's whole life.
        databaseUtils = new DatabaseUtils(context);
    }

    @Override
    public BonDeTransportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bt_card, parent, false);
        return new BonDeTransportViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BonDeTransportViewHolder holder, int position) {

        // Converts the dp paddings below to pixels, e.g. at density 2.0 the 24 dp left indent
        // becomes 48 px.
        Float density = context.getResources().getDisplayMetrics().density;

        BonDeTransport bonDeTransport = bonDeTransports.get(position);
        // Holders are recycled, so trip rows added by an earlier bind are cleared before this
        // voucher's trips are appended.
        holder.layoutTrajets.removeAllViews();
        ArrayList<Trajet> trajets = databaseUtils.getAllTrajetsByBonTransportId(bonDeTransport.id);

        // Title priority: a non-empty titre, then the other driver's name, then the logged-in
        // user's stored name.
        if(bonDeTransport.titre != null && !bonDeTransport.titre.equals("")){
            holder.titreTextView.setText(bonDeTransport.titre);
        }else if(bonDeTransport.nomAutreConducteur != null && bonDeTransport.prenomAutreConducteur != null){
            // Each name gets its first letter upper-cased, e.g. "abc" becomes "Abc";
            // substring(0,1) needs both names to have at least one character.
            holder.titreTextView.setText("BT de "
                    + bonDeTransport.nomAutreConducteur.substring(0,1).toUpperCase() + bonDeTransport.nomAutreConducteur.substring(1)
                    + " " + bonDeTransport.prenomAutreConducteur.substring(0,1).toUpperCase() + bonDeTransport.prenomAutreConducteur.substring(1));
        }else{
            String nomConducteur = databaseUtils.getUserData("user_nom");
            String prenomConducteur = databaseUtils.getUserData("user_prenom");
            holder.titreTextView.setText("BT de " + nomConducteur + " " + prenomConducteur);
        }

        // nbFactures counts trips already in "TO BILL" and nbInac counts unfinished trips, using
        // the same test that signer uses to skip trips; both feed the button logic below.
        int nbFactures = 0;
        int nbInac = 0;
        for (Trajet trajet:trajets) {

            // trajet inacheve : ni arrivee complete ni ticket associe
            if((trajet.dateArrivee <= 0 || trajet.lieuArrivee.equals("") || trajet.kilometrage == 0) && trajet.documentId <= 0){
                holder.facturationPossible = false;
                nbInac++;
            }

            TextView textView = new TextView(context);
            // The label prefers the departure date; a ticket-only trip uses its creation date; a
            // trip with neither keeps an empty text but still gets an icon.
            if(trajet.dateDepart > 0){
                textView.setText(context.getString(R.string.trajet_du) + " " + DateUtils.dateToStringWithHourSpace(trajet.dateDepart));
            }else if(trajet.documentId > 0){
                textView.setText(context.getString(R.string.trajet_avec_ticket) + " " + DateUtils.dateToStringWithHourSpace(trajet.dateCreation));
            }
            textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setTextSize(13);
            textView.setTextColor(Color.BLACK);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setPadding((int) (24 * density), (int) (8 * density), (int)(8 * density), (int)(8 * density));
            //ajout de l'icone selon son etat
            if(trajet.statut.equals("TO BILL")){
                nbFactures++;
                if(trajet.serverId > 0 ){
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_point_facture_taxi, 0, 0, 0);
                }else{
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_point_en_cours_taxi, 0, 0, 0);
                }
            }else if((trajet.dateArrivee > 0 && !trajet.lieuArrivee.equals("") && trajet.kilometrage != 0) || trajet.documentId>0){
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_point_enregistre_taxi, 0, 0, 0);
            } else{
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_point_inacheve_taxi, 0, 0, 0);
            }
            // This padding is a raw 8 pixels, unlike the text padding above, which is scaled by
            // density.
            textView.setCompoundDrawablePadding(8);

            holder.layoutTrajets.addView(textView);
        }

        // Only a BT with a document and trips shows a count; a recycled holder loses the previous one.
        holder.nbTrajetsTextView.setText("");
        //gestion enable/disable bouton Facturer
        if(trajets.isEmpty()){
            // A voucher with no trips has nothing to bill.
            holder.facturerButton.setEnabled(false);
            holder.facturerButton.setTextColor(Color.LTGRAY);
        }else{
            if(bonDeTransport.documentId > 0){
                // With a document the voucher has a trip quota nbTrajets; e.g. quota 4, 3 trips, 1
                // billed, 1 unfinished gives 1 < 4, 3 - 1 = 2 > 1 and 1 < 3, so the button is
                // enabled and the counter reads "1/4".
                if(nbFactures < bonDeTransport.nbTrajets && trajets.size() - nbFactures > nbInac && nbFactures < trajets.size()){
                    holder.facturerButton.setEnabled(true);
                    holder.facturerButton.setTextColor(ContextCompat.getColor(context, R.color.colorAccentTaxi));
                }else{
                    holder.facturerButton.setEnabled(false);
                    holder.facturerButton.setTextColor(Color.LTGRAY);
                }
                holder.nbTrajetsTextView.setText((nbFactures) + "/" + bonDeTransport.nbTrajets);
            }else{
                // Without a document there is no quota, e.g. 2 trips, 0 billed, 2 unfinished gives
                // 2 > 2 false, so the button stays disabled.
                if(trajets.size() - nbFactures > nbInac){
                    holder.facturerButton.setEnabled(true);
                    holder.facturerButton.setTextColor(ContextCompat.getColor(context, R.color.colorAccentTaxi));
                }else{
                    holder.facturerButton.setEnabled(false);
                    holder.facturerButton.setTextColor(Color.LTGRAY);
                }
            }

        }

    }

    @Override
    public int getItemCount() {
        return bonDeTransports.size();
    }

    /**
     * An inner class, so its clicks reach the adapter's list, database helper and private actions
     * directly.
     */
    public class BonDeTransportViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titreTextView;
        TextView nbTrajetsTextView;
        LinearLayout layoutTrajets;
        Button detailsButton;
        Button trajetsButton;
        Button facturerButton;
        Boolean facturationPossible;

        BonDeTransportViewHolder(View view) {
            super(view);
            facturationPossible = true;
            titreTextView = itemView.findViewById(R.id.tv_bt_titre);
            nbTrajetsTextView = itemView.findViewById(R.id.tv_nbTrajet);
            layoutTrajets = itemView.findViewById(R.id.layout_trajets);
            detailsButton = itemView.findViewById(R.id.btn_details);
            trajetsButton = itemView.findViewById(R.id.btn_trajets);
            facturerButton = itemView.findViewById(R.id.btn_signer);
            detailsButton.setOnClickListener(this);
            trajetsButton.setOnClickListener(this);
            facturerButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // Buttons are told apart by view id; getAdapterPosition gives the card's position at
            // the moment of the click.
            int id = v.getId();

            if(id==R.id.btn_details){
                showBonDeTransport(getAdapterPosition());
            }else if(id==R.id.btn_trajets){
                addTrajet(bonDeTransports.get(getAdapterPosition()));
            }else if(id==R.id.btn_signer){
                signer(getAdapterPosition());
            }
        }

    }

    /**
     * Reloads the trips; for a voucher with a document whose stored trip count equals nbTrajets
     * (e.g. quota 3 with 3 trips) it shows the limit dialog instead of opening trip creation.
     */
    private void addTrajet(BonDeTransport bonDeTransport) {

        ArrayList<Trajet> trajets = databaseUtils.getAllTrajetsByBonTransportId(bonDeTransport.id);
        if(bonDeTransport.documentId > 0 && trajets.size() == bonDeTransport.nbTrajets){
            showMaxTrajetsAlerte();
        }else{
            Intent intent = new Intent(context, TrajetCreationActivity.class);
            intent.putExtra("PATIENT_ID",  patient.id);
            intent.putExtra("BT_ID", bonDeTransport.id);
            context.startActivity(intent);
        }
    }

    /**
     * Every finished trip of the BT not billed yet is set to "TO BILL" and given the same signature
     * path before SignActivity opens. The file name carries the current millisecond, so each signing
     * gets its own name.
     */
    private void signer(int position) {

        //creation du nom de fichier
        ContextWrapper cw = new ContextWrapper(context);
        // getDir returns the app-private directory "imageDir", creating it if needed; the file
        // name includes the current milliseconds.
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File file = new File(directory, "signatureBT" + new Date().getTime() + ".jpg");

        //recuperation de tous les trajets associés au BT sélectionné
        ArrayList<Trajet> trajets = databaseUtils.getAllTrajetsByBonTransportId(bonDeTransports.get(position).id);
        for (Trajet trajet:trajets) {
            // Same test as in bind: trips already billed, and trips that lack an arrival date, an
            // arrival place or a mileage and have no ticket document, are left untouched.
            if (trajet.statut.equals("TO BILL") || ((trajet.dateArrivee <= 0 || trajet.lieuArrivee.equals("") || trajet.kilometrage == 0) && trajet.documentId <= 0))
                continue;
            trajet.signaturePath = file.getPath();
            trajet.statut = "TO BILL";
            trajet.dateDerniereModification = new Date().getTime();
            // Each changed trip is written back before SignActivity starts, so the next bind
            // counts it among the billed trips.
            databaseUtils.updateTrajetById(trajet, false);
        }

        Intent intent = new Intent(context, SignActivity.class);
        // SignActivity receives the same path now stored on every updated trip.
        intent.putExtra("path", file.getPath());
        context.startActivity(intent);
    }

    private void showMaxTrajetsAlerte() {
        // A single-button dialog that only informs; OK just dismisses it.
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.limite_trajets_atteinte))
                .setMessage(R.string.message_max_trajets)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Opens the voucher editor with both the patient id and the voucher id of the tapped card.
     */
    private void showBonDeTransport(int position) {
        Intent intent = new Intent(context, BonDeTransportCreationActivity.class);
        intent.putExtra("PATIENT_ID", patient.id);
        intent.putExtra("BT_ID", bonDeTransports.get(position).id);
        context.startActivity(intent);
    }
    /**
     * Runs SyncUtils.doSync on a new thread only when the device is online; join then blocks the
     * caller until the sync ends, and the context must be an Activity for the cast.
     */
    private void doSynchro(){
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run(){
                // synchronisation auto des donnees
                if(NetworkUtils.isOnline(context)){
                    SyncUtils.doSync((Activity)context, false);
                }
            }
        });
        thread.start();
        try{
            thread.join();
        } catch (InterruptedException e){
            e.printStackTrace();
        }
    }

}
