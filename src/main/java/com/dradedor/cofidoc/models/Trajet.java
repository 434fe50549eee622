/*
 * Converts one trip between three forms: a server JSON object, a local database row read by column
 * position, and ContentValues written back to that table. fromJson uses DatabaseUtils lookups to
 * turn the server ids of the patient, bonDeTransport, vehicle and document into local row ids.
 * Those rows must already be stored locally before a trip that refers to them is parsed. equals
 * and hashCode skip the local id and the three timestamps, so a trip parsed from JSON, whose id is
 * still -1, can match its stored copy. dbValues and dbValuesNoServerId write the same columns
 * except server_id.
 */
package com.dradedor.cofidoc.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;

import org.json.JSONObject;

public class Trajet implements Serializable {
    /**
     * Local row id; fromJson never sets it, so parsed trips keep -1.
     */
    public long id = -1;
    public String lieuDepart = "";
    public long dateDepart;
    public String lieuArrivee = "";
    public long dateArrivee;
    public float priseEnCharge;
    public float kilometrage;
    public float attente;
    /**
     * Read from the JSON key "Simultane" and stored in the is_simultane column.
     */
    public long Simultane;
    public float peage;
    public String statut = "";
    public long patientId;
    /**
     * These stay -1 when fromJson finds the related key absent or null, so -1 here means no linked
     * bonDeTransport, vehicle or document.
     */
    public long bonDeTransportId = -1;
    public long vehiculeId = -1;

    public long dateCreation;
    public long dateDerniereModification;
    public long dateDeletion;
    public String signaturePath;

    public long serverId;
    /**
     * Boxed, so it is null until fromJson or fromDBCursor assigns it.
     */
    public Boolean isTPMR;
    public long documentId = -1;

    /**
     * Builds a trip from a server JSON object. On any exception it logs the JSON text and message
     * to Crashlytics, records the exception and returns null. Optional keys keep their field
     * defaults. The context only serves to open DatabaseUtils for the id lookups.
     */
    public static Trajet fromJson(JSONObject jsonObject, Context context){
        Trajet trajet = new Trajet();
        DatabaseUtils dbUtils = new DatabaseUtils(context);

        try {
            trajet.dateCreation = jsonObject.getLong("dateCreation");

            if(jsonObject.has("lieuDepart") && !jsonObject.isNull("lieuDepart"))
                trajet.lieuDepart = jsonObject.getString("lieuDepart");

            if(jsonObject.has("dateDepart") && !jsonObject.isNull("dateDepart"))
                trajet.dateDepart = jsonObject.getLong("dateDepart");

            if(jsonObject.has("lieuArrivee") && !jsonObject.isNull("lieuArrivee"))
                trajet.lieuArrivee = jsonObject.getString("lieuArrivee");

            if(jsonObject.has("dateArrivee") && !jsonObject.isNull("dateArrivee"))
                trajet.dateArrivee = jsonObject.getLong("dateArrivee");

            if(jsonObject.has("priseEnCharge") && !jsonObject.isNull("priseEnCharge"))
                trajet.priseEnCharge = (float)jsonObject.getDouble("priseEnCharge");

            if(jsonObject.has("kilometrage") && !jsonObject.isNull("kilometrage"))
                trajet.kilometrage = (float)jsonObject.getDouble("kilometrage");

            if(jsonObject.has("lieuDepart") && !jsonObject.isNull("lieuDepart"))
                trajet.lieuDepart = jsonObject.getString("lieuDepart");

            // Unlike the keys above, attente, peage, Simultane, statut, patientId, server_id and
            // isTPMR are read without a has() check, so any of them missing aborts the parse and
            // returns null.
            trajet.attente = (float)jsonObject.getDouble("attente");
            trajet.peage = (float)jsonObject.getDouble("peage");
            trajet.Simultane = jsonObject.getLong("Simultane");
            trajet.statut = jsonObject.getString("statut");

            // Converts the server patient id to the local one. If the lookup yields null, reading
            // .id throws and the whole parse returns null. Unlike the three lookups below, this
            // one is not optional.
            trajet.patientId = dbUtils.getPatientByServerId(jsonObject.getLong("patientId")).id;

            // Only present, non-null keys are looked up; for example "vehiculeId": null leaves
            // vehiculeId at -1.
            if(jsonObject.has("bonDeTransportId") && !jsonObject.isNull("bonDeTransportId"))
                trajet.bonDeTransportId = dbUtils.getBonDeTransportByServerId(jsonObject.getLong("bonDeTransportId")).id;

            if(jsonObject.has("vehiculeId") && !jsonObject.isNull("vehiculeId"))
                trajet.vehiculeId = dbUtils.getVehiculeByServerId(jsonObject.getLong("vehiculeId")).id;

            if(jsonObject.has("documentId") && !jsonObject.isNull("documentId"))
                trajet.documentId = dbUtils.getDocumentByServerId(jsonObject.getLong("documentId")).id;

            trajet.serverId = jsonObject.getLong("server_id");
            trajet.isTPMR = jsonObject.getBoolean("isTPMR");

            return trajet;
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().log("Exception (Possible Trajet id null) : " + jsonObject + " --- " + ex.getMessage());
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        return null;
    }

    /**
     * Reads columns by position, so the query feeding this cursor must return exactly this order,
     * columns 0 to 19. Note that this order is not the order used by dbValues().
     */
    public static Trajet fromDBCursor(Cursor dbCursor){
        Trajet trajet = new Trajet();
        trajet.id = dbCursor.getLong(0);
        trajet.lieuDepart = dbCursor.getString(1);
        trajet.dateDepart = dbCursor.getLong(2);
        trajet.lieuArrivee = dbCursor.getString(3);
        trajet.dateArrivee = dbCursor.getLong(4);
        trajet.priseEnCharge = (float)dbCursor.getDouble(5);
        trajet.kilometrage = (float)dbCursor.getDouble(6);
        trajet.attente = (float)dbCursor.getDouble(7);
        trajet.peage = (float)dbCursor.getDouble(8);
        trajet.Simultane = dbCursor.getLong(9);
        trajet.statut = dbCursor.getString(10);
        // Index 11 is the modification date and 12 the creation date, the reverse of the field
        // declaration order.
        trajet.dateDerniereModification = dbCursor.getLong(11);
        trajet.dateCreation = dbCursor.getLong(12);
        trajet.dateDeletion = dbCursor.getLong(13);
        trajet.patientId = dbCursor.getLong(14);
        trajet.bonDeTransportId = dbCursor.getLong(15);
        trajet.vehiculeId = dbCursor.getLong(16);
        trajet.documentId = dbCursor.getLong(17);
        trajet.serverId = dbCursor.getLong(18);
        // is_tpmr is stored as an integer: 1 gives true, and any other value, including 0, gives
        // false.
        trajet.isTPMR = dbCursor.getInt(19) == 1;

        return trajet;
    }

    /**
     * Compares trip content only: id, dateCreation, dateDerniereModification, dateDeletion and
     * signaturePath are ignored. Floats are compared with ==, so values must match exactly; for
     * example 12.5f and 12.50001f differ.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Trajet trajet = (Trajet) o;
        return lieuDepart.equals(trajet.lieuDepart) && dateDepart == trajet.dateDepart &&
                lieuArrivee.equals(trajet.lieuArrivee) && dateArrivee == trajet.dateArrivee &&
                (priseEnCharge == trajet.priseEnCharge) && (kilometrage == trajet.kilometrage) &&
                (attente == trajet.attente) && (priseEnCharge == trajet.priseEnCharge) &&
                (priseEnCharge == trajet.priseEnCharge) && (peage == trajet.peage) &&
                ( Simultane == trajet.Simultane) && statut.equals(trajet.statut) &&
                patientId == trajet.patientId && bonDeTransportId == trajet.bonDeTransportId &&
                vehiculeId == trajet.vehiculeId && documentId == trajet.documentId &&
                serverId == trajet.serverId && isTPMR == trajet.isTPMR;
    }

    /**
     * Chains the same fields as equals, multiplying by 31 at each step. Each long is folded to an
     * int by XOR of its high and low 32 bits, e.g. serverId 0x100000002 gives 2 ^ 1 = 3. Each
     * float is first rounded to the nearest long, so kilometrage 12.3f and 12.4f both contribute
     * 12. Equal floats round alike, so equal trips keep equal hashes.
     */
    @Override
    public int hashCode() {
        return ((((((((((((((lieuDepart.hashCode()
                * 31 + (int) (dateDepart ^ (dateDepart >>> 32)))
                * 31 + lieuArrivee.hashCode())
                * 31 + (int) (dateArrivee ^ (dateArrivee >>> 32)))
                * 31 + (int) (Math.round(priseEnCharge) ^ (Math.round(priseEnCharge) >>> 32)))
                * 31 + (int) (Math.round(kilometrage) ^ (Math.round(kilometrage) >>> 32)))
                * 31 + (int) (Math.round(attente) ^ (Math.round(attente) >>> 32)))
                * 31 + (int) (Math.round(peage) ^ (Math.round(peage) >>> 32)))
                * 31 + (int) (Simultane ^ (Simultane >>> 32)))
                * 31 + statut.hashCode())
                * 31 + (int) (patientId ^ (patientId >>> 32)))
                * 31 + (int) (bonDeTransportId ^ (bonDeTransportId >>> 32)))
                * 31 + (int) (vehiculeId ^ (vehiculeId >>> 32)))
                * 31 + (int) (documentId ^ (documentId >>> 32)))
                * 31 + (int) (serverId ^ (serverId >>> 32)))
                * 31 + isTPMR.hashCode();
    }

    /**
     * Maps every persisted field to its column. The local id is not written, so an update with
     * these values never changes a row's id. The Boolean isTPMR goes to is_tpmr, which
     * fromDBCursor reads back as an int.
     */
    public ContentValues dbValues(){
        ContentValues values = new ContentValues();
        values.put("lieu_depart", this.lieuDepart);
        values.put("date_depart", this.dateDepart);
        values.put("lieu_arrivee", this.lieuArrivee);
        values.put("date_arrivee", this.dateArrivee);
        values.put("prise_en_charge", this.priseEnCharge);
        values.put("kilometrage", this.kilometrage);
        values.put("attente", this.attente);
        values.put("peage", this.peage);
        values.put("is_simultane",  this.Simultane);
        values.put("statut", this.statut);
        values.put("modification_date", this.dateDerniereModification);
        values.put("date_creation", this.dateCreation);
        values.put("date_deletion", this.dateDeletion);
        values.put("patient_id", this.patientId);
        values.put("bon_transport_id", this.bonDeTransportId);
        values.put("vehicule_id", this.vehiculeId);
        values.put("document_id", this.documentId);
        values.put("server_id", this.serverId);
        values.put("is_tpmr", this.isTPMR);

        return values;
    }

    /**
     * Same columns as dbValues minus server_id, so an update with these values leaves the stored
     * server_id as it is.
     */
    public ContentValues dbValuesNoServerId(){
        ContentValues values = new ContentValues();
        values.put("lieu_depart", this.lieuDepart);
        values.put("date_depart", this.dateDepart);
        values.put("lieu_arrivee", this.lieuArrivee);
        values.put("date_arrivee", this.dateArrivee);
        values.put("prise_en_charge", this.priseEnCharge);
        values.put("kilometrage", this.kilometrage);
        values.put("attente", this.attente);
        values.put("peage", this.peage);
        values.put("is_simultane",  this.Simultane);
        values.put("statut", this.statut);
        values.put("modification_date", this.dateDerniereModification);
        values.put("date_creation", this.dateCreation);
        values.put("date_deletion", this.dateDeletion);
        values.put("patient_id", this.patientId);
        values.put("bon_transport_id", this.bonDeTransportId);
        values.put("vehicule_id", this.vehiculeId);
        values.put("document_id", this.documentId);
        values.put("is_tpmr", this.isTPMR);

        return values;
    }
}
