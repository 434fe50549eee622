/*
 * Models a transport voucher that links a local patient, an optional document and another driver's
 * name. It is built from server JSON, where server ids are resolved to local row ids, or from a
 * database cursor. It is written back as ContentValues, with or without server_id. Equality and
 * hashing compare content and ignore the local id and the three dates, so a stored row can be
 * compared with an incoming server copy.
 */
package com.dradedor.cofidoc.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.util.Objects;

import org.json.JSONObject;

public class BonDeTransport implements Serializable {

    /**
     * -1 until the voucher has a local row.
     */
    public long id = -1;
    public String titre;
    public String nomAutreConducteur;
    public String prenomAutreConducteur;
    public int nbTrajets;
    /**
     * Local patient row id, not the server's id.
     */
    public long patientId = -1;
    /**
     * Local document row id; it stays 0 when the JSON has no documentId.
     */
    public long documentId;
    public long serverId;
    public String duree;

    public long dateDerniereModification;
    public long dateCreation;
    public long dateDeletion;

    /**
     * Optional fields are read only when present and non-null. patientId, server_id and duree are
     * required, and a missing one throws inside the try, so the method returns null.
     */
    public static BonDeTransport fromJson(JSONObject jsonObject, Context context) {
        BonDeTransport bdt = new BonDeTransport();
        DatabaseUtils databaseUtils = new DatabaseUtils(context);

        try {
            if (jsonObject.has("titre") && !jsonObject.isNull("titre")){
            bdt.titre = jsonObject.getString("titre");
            }

            if (jsonObject.has("nomAutreConducteur") && !jsonObject.isNull("nomAutreConducteur")){
                bdt.nomAutreConducteur = jsonObject.getString("nomAutreConducteur");
            }

            if (jsonObject.has("prenomAutreConducteur") && !jsonObject.isNull("prenomAutreConducteur")){
                bdt.prenomAutreConducteur = jsonObject.getString("prenomAutreConducteur");
            }

            if (jsonObject.has("nbTrajets") && !jsonObject.isNull("nbTrajets")) {
                bdt.nbTrajets = jsonObject.getInt("nbTrajets");
            }

            if (jsonObject.has("documentId") && !jsonObject.isNull("documentId")) {
                // Turns the server document id into the local one. If the lookup gives null, the
                // dereference throws and the whole parse returns null.
                Document doc = databaseUtils.getDocumentByServerId(jsonObject.getLong("documentId"));
                bdt.documentId = doc.id;
            }

            // As with the document, the patient must already exist locally under this server id.
            Patient p = databaseUtils.getPatientByServerId(jsonObject.getLong("patientId"));
            bdt.patientId = p.id;

            bdt.serverId = jsonObject.getLong("server_id");
            bdt.duree = jsonObject.getString("duree");
            if (jsonObject.has("dateCreation") && !jsonObject.isNull("dateCreation"))
                bdt.dateCreation = jsonObject.getLong("dateCreation");

            // Parsing has a side effect: when both names are set and no driver with them is stored
            // yet, a new driver row is saved.
            if(bdt.nomAutreConducteur != null && bdt.prenomAutreConducteur != null){
                if(!databaseUtils.isConducteurExist(bdt.nomAutreConducteur, bdt.prenomAutreConducteur)){
                    Conducteur conducteur = new Conducteur();
                    conducteur.nom = bdt.nomAutreConducteur;
                    conducteur.prenom = bdt.prenomAutreConducteur;
                    databaseUtils.saveConducteur(conducteur);
                }
            }
        } catch (Exception e) {
            // The JSON and the message go to Crashlytics, and callers get null, which they must
            // handle.
            FirebaseCrashlytics.getInstance().log("Exception (Possible BonDeTransport id null) : " + jsonObject + " --- " + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }

        return bdt;
    }

    /**
     * Column order must match the query that produced the cursor: 0 id through 11 duree.
     */
    public static BonDeTransport fromDBCursor(Cursor cursor){
        BonDeTransport bonDeTransport = new BonDeTransport();
        bonDeTransport.id = cursor.getLong(0);
        bonDeTransport.titre = cursor.getString(1);
        bonDeTransport.nomAutreConducteur = cursor.getString(2);
        bonDeTransport.prenomAutreConducteur = cursor.getString(3);
        bonDeTransport.nbTrajets = cursor.getInt(4);

        bonDeTransport.dateDerniereModification = cursor.getLong(5);
        bonDeTransport.dateCreation = cursor.getLong(6);
        bonDeTransport.dateDeletion = cursor.getLong(7);

        bonDeTransport.patientId = cursor.getLong(8);
        bonDeTransport.documentId = cursor.getLong(9);
        bonDeTransport.serverId = cursor.getLong(10);

        // A voucher of another driver has no duree (NULL): it reads as "-1", no duration.
        bonDeTransport.duree = cursor.isNull(11) ? "-1" : cursor.getString(11);
        return bonDeTransport;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BonDeTransport bonDeTransport = (BonDeTransport) o;

        // id and the creation, modification and deletion dates are left out, so only content
        // decides equality.
        return (Objects.equals(titre, bonDeTransport.titre) &&
                Objects.equals(nomAutreConducteur, bonDeTransport.nomAutreConducteur) &&
                Objects.equals(prenomAutreConducteur, bonDeTransport.prenomAutreConducteur) &&
                nbTrajets == bonDeTransport.nbTrajets &&
                patientId == bonDeTransport.patientId &&
                documentId == bonDeTransport.documentId &&
                serverId == bonDeTransport.serverId &&
                Objects.equals(duree, bonDeTransport.duree));
    }

    // Override hashCode pour assurer une cohérence parfaite avec equals
    @Override
    public int hashCode() {
        int result = Objects.hashCode(titre);
        result = 31 * result + Objects.hashCode(nomAutreConducteur);
        result = 31 * result + Objects.hashCode(prenomAutreConducteur);
        // For an int, Java takes the shift distance modulo 32, so nbTrajets >>> 32 is nbTrajets,
        // and this term is nbTrajets ^ nbTrajets = 0. Equal objects still get equal hashes.
        result = 31 * result + (nbTrajets ^ (nbTrajets >>> 32));
        // Folds the long into an int by XOR-ing its high 32 bits onto its low 32 bits.
        result = 31 * result + (int) (patientId ^ (patientId >>> 32));
        result = 31 * result + (int) (documentId ^ (documentId >>> 32));
        result = 31 * result + (int) (serverId ^ (serverId >>> 32));
        result = 31 * result + Objects.hashCode(duree);
        return result;
    }

    /**
     * The keys are column names of the voucher table, and server_id is included.
     */
    public ContentValues dbValues(){
        ContentValues values = new ContentValues();
        values.put("titre", this.titre);
        values.put("nom_autre_conducteur", this.nomAutreConducteur);
        values.put("prenom_autre_conducteur", this.prenomAutreConducteur);
        values.put("nb_trajets", this.nbTrajets);

        values.put("modification_date", this.dateDerniereModification);
        values.put("date_creation", this.dateCreation);
        values.put("date_deletion", this.dateDeletion);

        values.put("patient_id", this.patientId);
        values.put("document_id", this.documentId);
        values.put("server_id", this.serverId);

        values.put("duree", this.duree);
        return values;
    }

    /**
     * server_id is left out, so an update built from these values keeps the row's current
     * server_id column.
     */
    public ContentValues dbValuesNoServerId(){
        ContentValues values = new ContentValues();
        values.put("titre", this.titre);
        values.put("nom_autre_conducteur", this.nomAutreConducteur);
        values.put("prenom_autre_conducteur", this.prenomAutreConducteur);
        values.put("nb_trajets", this.nbTrajets);

        values.put("modification_date", this.dateDerniereModification);
        values.put("date_creation", this.dateCreation);
        values.put("date_deletion", this.dateDeletion);

        values.put("patient_id", this.patientId);
        values.put("document_id", this.documentId);

        values.put("duree", this.duree);
        return values;
    }
}
