/*
 * Converts one vehicle between a server JSON object, a local database row read by column position
 * (0 to 8), and ContentValues for that table. fromJson requires marque, modele, immatriculation,
 * dateCreation and server_id, treats isDeleted as optional, and returns null after logging to
 * Crashlytics when parsing fails. Equality and hashing rely only on the three text fields and
 * serverId, so a parsed vehicle, whose id stays -1, can match its stored row. dbValuesNoServerId
 * matches dbValues without the server_id column.
 */
package com.dradedor.cofidoc.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;

import org.json.JSONObject;

public class Vehicule implements Serializable {
    /**
     * Local row id; fromJson leaves it at -1.
     */
    public long id = -1;
    public String marque;
    public String modele;
    public String immatriculation;
    /**
     * Defaults to false, which fromJson keeps when isDeleted is absent or null.
     */
    public Boolean isDeleted = false;

    public long dateCreation;
    public long dateDerniereModification;
    public long dateDeletion;

    public long serverId;

    /**
     * dateDerniereModification and dateDeletion are not read from JSON and stay 0. Any exception,
     * such as a missing required key, is logged with the JSON text, recorded in Crashlytics, and
     * leads to a null result.
     */
    public static Vehicule fromJson(JSONObject jsonObject){
        Vehicule vehicule = new Vehicule();
        try {
            vehicule.marque = jsonObject.getString("marque");
            vehicule.modele = jsonObject.getString("modele");
            vehicule.immatriculation = jsonObject.getString("immatriculation");
            vehicule.dateCreation = jsonObject.getLong("dateCreation");
            if(jsonObject.has("isDeleted") && !jsonObject.isNull("isDeleted"))
                vehicule.isDeleted = jsonObject.getBoolean("isDeleted");
            vehicule.serverId = jsonObject.getLong("server_id");

            return vehicule;
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().log("Exception (Possible Vehicule id null) : " + jsonObject + " --- " + ex.getMessage());
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        return null;
    }

    /**
     * Indexes 0 to 8 map to id, marque, modele, immatriculation, isDeleted,
     * dateDerniereModification, dateCreation, dateDeletion and serverId. isDeleted is stored as an
     * int, where only 1 means true.
     */
    public static Vehicule fromDBCursor(Cursor dbCursor){
        Vehicule vehicule = new Vehicule();
        vehicule.id = dbCursor.getLong(0);
        vehicule.marque = dbCursor.getString(1);
        vehicule.modele = dbCursor.getString(2);
        vehicule.immatriculation = dbCursor.getString(3);
        vehicule.isDeleted = dbCursor.getInt(4) == 1;
        vehicule.dateDerniereModification = dbCursor.getLong(5);
        vehicule.dateCreation = dbCursor.getLong(6);
        vehicule.dateDeletion = dbCursor.getLong(7);
        vehicule.serverId = dbCursor.getLong(8);

        return vehicule;
    }

    /**
     * Two vehicles are equal when marque, modele, immatriculation and serverId match. id,
     * isDeleted and the dates are ignored, so rows differing only in those fields compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Vehicule vehicule = (Vehicule) o;
        return marque.equals(vehicule.marque) && modele.equals(vehicule.modele) && immatriculation.equals(vehicule.immatriculation) && serverId == vehicule.serverId;
    }

    @Override
    public int hashCode() {
        // The local id is left out, as in equals: equal vehicles share their hash code.
        return ((
                marque.hashCode()
                        * 31 + modele.hashCode())
                        * 31 + immatriculation.hashCode())
                        * 31 + (int) (serverId ^ (serverId >>> 32));
    }

    /**
     * Writes every field but id, so an update never changes a row's local id. isDeleted is put as
     * a Boolean, which fromDBCursor reads back as an int.
     */
    public ContentValues dbValues(){
        ContentValues values = new ContentValues();
        values.put("marque", this.marque);
        values.put("modele", this.modele);
        values.put("immatriculation", this.immatriculation);
        values.put("is_deleted", this.isDeleted);
        values.put("modification_date", this.dateDerniereModification);
        values.put("date_creation", this.dateCreation);
        values.put("date_deletion", this.dateDeletion);
        values.put("server_id", this.serverId);

        return values;
    }

    /**
     * Same as dbValues without server_id, so an update with these values keeps the stored
     * server_id unchanged.
     */
    public ContentValues dbValuesNoServerId(){
        ContentValues values = new ContentValues();
        values.put("marque", this.marque);
        values.put("modele", this.modele);
        values.put("immatriculation", this.immatriculation);
        values.put("is_deleted", this.isDeleted);
        values.put("modification_date", this.dateDerniereModification);
        values.put("date_creation", this.dateCreation);
        values.put("date_deletion", this.dateDeletion);

        return values;
    }
}
