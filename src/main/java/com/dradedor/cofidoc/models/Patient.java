/*
 * Holds one patient and converts it between server JSON, a positional database cursor row and
 * ContentValues. Names are normalized only on import from JSON, where nom and prenom pass through
 * capitalize; values read from the database keep whatever form was stored. A birth date of -1
 * means unknown. Both ContentValues builders stamp modification_date with the current time rather
 * than the modificationDate field.
 */
package com.dradedor.cofidoc.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Patient implements Serializable {
    public long serverId;
    public long id = -1;
    public String nom;
    public String prenom;
    /**
     * -1 means no known birth date; fromJson also maps null, 0 and a missing key to -1.
     */
    public long dateDeNaissance = -1;
    public String commentaire;
    public String statut;
    public long modificationDate;
    /**
     * Never set by any conversion here and never persisted, so it lives in memory only.
     */
    public boolean isFirstOfSection;
    public String telephone;
    public String adresse;

    /**
     * Upper-cases the first character and lower-cases the rest using the default locale: "dUPONT"
     * gives "Dupont", "a" gives "A", an empty string reaches the final return and gives "", and
     * null stays null.
     */
    public static String capitalize(String str){
        if(str == null) return null;
        if(str.length() == 1) return str.toUpperCase();
        if(str.length() > 1) return str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();
        return "";
    }

    /**
     * Throws if nom is null; Locale.ROOT keeps the result independent of the device language.
     */
    public String getNomCaps(){
        return nom.toUpperCase(Locale.ROOT);
    }

    public static Patient fromJson(JSONObject patientJson) {
        Patient p = new Patient();
        try {
            p.serverId = patientJson.getLong("server_id");
            // Traced: "dupont" becomes "DUPONT" under the French locale, then capitalize turns it
            // into "Dupont".
            p.nom = capitalize(patientJson.getString("nom").toUpperCase(Locale.FRANCE));
            p.prenom = capitalize(patientJson.getString("prenom"));
            p.statut = patientJson.getString("statut");
            // org.json's isNull is also true for a missing key, so an absent field, null, 0 or -1
            // all leave the -1 default in place.
            if(!patientJson.isNull("dateDeNaissance") && patientJson.getLong("dateDeNaissance") != 0 && patientJson.getLong("dateDeNaissance") != -1){
                p.dateDeNaissance = patientJson.getLong("dateDeNaissance");
            }
            // telephone and adresse stay null when absent, unlike commentaire, which defaults to
            // the empty string.
            if(patientJson.has("telephone") && !patientJson.isNull("telephone")) p.telephone = patientJson.getString("telephone");
            if(patientJson.has("adresse") && !patientJson.isNull("adresse")) p.adresse = patientJson.getString("adresse");
            p.commentaire = "";
            if(patientJson.has("commentaire") && !patientJson.isNull("commentaire")) p.commentaire = patientJson.getString("commentaire");
            return p;
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().log("Exception Patient from JSON : " + patientJson + " --- " + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    /**
     * Reads positions 0 to 9 in exactly this order; id is read as int and widened to long.
     */
    public static Patient fromDBCursor(Cursor cursor) {
        Patient p = new Patient();
        p.id = cursor.getInt(0);
        p.nom = cursor.getString(1);
        p.prenom = cursor.getString(2);
        p.dateDeNaissance = cursor.getLong(3);
        p.commentaire = cursor.getString(4);
        p.statut = cursor.getString(5);
        p.modificationDate = cursor.getLong(6);
        p.serverId = cursor.getLong(7);
        p.telephone = cursor.getString(8);
        p.adresse = cursor.getString(9);
        return p;
    }

    /**
     * Compares the local id too, so the same patient built from JSON (id -1) and loaded from the
     * database are not equal. telephone, adresse and modificationDate are ignored, and nom,
     * prenom, statut and commentaire must be non-null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Patient patient = (Patient) o;
        if(this.id != patient.id) return false;
        if(this.dateDeNaissance != patient.dateDeNaissance) return false;
        if(this.serverId != patient.serverId) return false;
        if(!this.nom.equals(patient.nom)) return false;
        if(!this.prenom.equals(patient.prenom)) return false;
        if(!this.statut.equals(patient.statut)) return false;
        return this.commentaire.equals(patient.commentaire);
    }

    /**
     * Hashes the same fields that equals compares, so equal objects get equal hashes.
     */
    @Override
    public int hashCode() {
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + nom.hashCode();
        result = 31 * result + prenom.hashCode();
        result = 31 * result + (int) (dateDeNaissance ^ (dateDeNaissance >>> 32));
        result = 31 * result + commentaire.hashCode();
        result = 31 * result + statut.hashCode();
        result = 31 * result + (int) (serverId ^ (serverId >>> 32));
        return result;
    }

    public ContentValues dbValues() {
        ContentValues values = new ContentValues();
        values.put("nom", nom);
        values.put("prenom", prenom);
        values.put("date_de_naissance", dateDeNaissance);
        values.put("commentaire", commentaire);
        values.put("statut", statut);
        // Writes the current time, not modificationDate, so every insert or update built from
        // these values marks the row as changed now.
        values.put("modification_date", Calendar.getInstance().getTimeInMillis());
        values.put("telephone", telephone);
        values.put("adresse", adresse);
        values.put("server_id", serverId);
        return values;
    }

    public ContentValues dbValuesNoServerId() {
        // comme dbValues(), mais sans server_id
        ContentValues values = new ContentValues();
        values.put("nom", nom);
        values.put("prenom", prenom);
        values.put("date_de_naissance", dateDeNaissance);
        values.put("commentaire", commentaire);
        values.put("statut", statut);
        values.put("modification_date", Calendar.getInstance().getTimeInMillis());
        values.put("telephone", telephone);
        values.put("adresse", adresse);
        return values;
    }

}
