/*
 * Builds one row per Document in a list adapter, showing its capture date, comment, a type icon
 * and a sync-status icon. The icon set depends on whether the user's genre is "TAXI". Tapping a
 * row opens DocumentDetailsActivity with that document. Items come through ArrayAdapter's own add
 * methods, since the constructor supplies none.
 */
package com.dradedor.cofidoc.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.activities.DocumentDetailsActivity;
import com.dradedor.cofidoc.models.Document;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.dradedor.cofidoc.utils.DateUtils;

public class DocumentsAdapter extends ArrayAdapter<Document> {
    private final Context context;

    public DocumentsAdapter(Context context){
        super(context, R.layout.row_document);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //get item
        final Document document = getItem(position);
        // The context must be an Activity for this cast; a fresh row is inflated on every call, so
        // nothing carries over between rows.
        LayoutInflater layoutInflater = ((Activity)context).getLayoutInflater();
        //attacher la vue row_document
        View rowView=layoutInflater.inflate(R.layout.row_document, parent, false);

        //set la date
        TextView dateTextView = rowView.findViewById(R.id.textview_date_document);
        dateTextView.setText(DateUtils.dateToStringWithHour(document.dateDePrise));

        //set le commentaire
        TextView commentaireTextView = rowView.findViewById(R.id.textview_commentaire_document);
        // A comment that is null, empty or the literal text "null" shows blank.
        if(document.commentaire==null || document.commentaire.equals("") || document.commentaire.equals("null")){
            commentaireTextView.setText("");
        }else{
            commentaireTextView.setText(document.commentaire);
        }

        //set l'icon
        int riDroitSecu;
        int riMutuelle;
        int riBonTransport;
        int riAutre;
        int riNotSync;
        //recuperation du genre de l'utilisateur
        DatabaseUtils databaseUtils = new DatabaseUtils(context);
        String genreUser = databaseUtils.getUserGenre();
        if(genreUser.equals("TAXI")){
            riDroitSecu = R.drawable.ic_droit_secu_taxi;
            riMutuelle = R.drawable.ic_mutuelle_taxi;
            riBonTransport = R.drawable.ic_bon_transport_taxi;
            riAutre = R.drawable.ic_autre_taxi;
            riNotSync = R.drawable.ic_not_sync_taxi;
        }else{
            riDroitSecu = R.drawable.ic_droit_secu_infirmiere;
            riMutuelle = R.drawable.ic_mutuelle_infirmiere;
            riBonTransport = R.drawable.ic_ordonnance_infirmiere;
            riAutre = R.drawable.ic_autre_infirmiere;
            riNotSync = R.drawable.ic_not_sync_infi;
        }
        // A switch on a String throws NullPointerException when genre is null; any genre outside
        // the three labels gets the riAutre icon, and "Ordo/Transport" maps to the ordonnance icon
        // in the non-taxi set.
        switch (document.genre){
            case "Droit Secu": ((ImageView)rowView.findViewById(R.id.icon_document)).setImageResource(riDroitSecu);
                break;
            case "Mutuelle": ((ImageView)rowView.findViewById(R.id.icon_document)).setImageResource(riMutuelle);
                break;
            case "Ordo/Transport": ((ImageView)rowView.findViewById(R.id.icon_document)).setImageResource(riBonTransport);
                break;
            default: ((ImageView)rowView.findViewById(R.id.icon_document)).setImageResource(riAutre);
                break;
        }

        //set l'icon sync if needed
        if(!document.isSync){
            ((ImageView)rowView.findViewById(R.id.icon_not_sync)).setImageResource(riNotSync);
        }else{
            ((ImageView)rowView.findViewById(R.id.icon_not_sync)).setImageResource(R.drawable.ic_document_check);
        }

        //ajout action au clic sur un document -> ouverture du document en details
        rowView.findViewById(R.id.layout_document).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                Intent intent = new Intent(context, DocumentDetailsActivity.class);
                // The document captured for this row is sent as the "Document" extra.
                intent.putExtra("Document", document);
                context.startActivity(intent);
            }
        });

        return rowView;
    }
}
