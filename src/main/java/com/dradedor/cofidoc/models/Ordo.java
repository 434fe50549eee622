/*
 * Holds one prescription and converts it between three forms: a server JSON object, a local
 * database cursor row, and ContentValues for insert or update. fromJson turns the server's patient
 * and document ids into local row ids through DatabaseUtils, so the matching Patient, and the
 * Document if one is named, must already be stored locally before an Ordo can be built from JSON.
 * fromDBCursor reads columns by position, so their order must match the cursor's projection, while
 * dbValues and dbValuesNoServerId write by column name. id, patientId and documentId start at -1
 * until they are set.
 */
package com.dradedor.cofidoc.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

public class Ordo implements Serializable {
    /**
     * Local row id, -1 until it is read back from a database cursor.
     */
    public int id = -1;
    public String kine;
    public String titre;
    public String base;
    public String coef;
    public String supplement;
    public String deplacement;
    public int nbSeances;
    public long dateCreation;
    public long dateDerniereModification;
    public long patientId = -1;
    /**
     * Id on the server, 0 by default; dbValuesNoServerId leaves it out of the written columns.
     */
    public long serverId;
    public boolean isArchived;
    /**
     * isSelected, isSelectedTla and index are never read from JSON or a cursor and never written
     * by either ContentValues builder, so they live in memory only.
     */
    public boolean isSelected;
    public boolean isSelectedTla;
    public int index;
    public long dateDeletion;
    public String kineLogin;
    public long documentId = -1;

    /**
     * Returns null instead of throwing when a required key (kine_login, kine_nom, kine_prenom,
     * dateCreation, base, coef, nbSeances, patientId, server_id, isArchived) is missing or
     * mistyped, or when a lookup fails; for example, if no local patient matches patientId and the
     * lookup yields null, reading .id throws and the catch returns null.
     */
    public static Ordo fromJson(JSONObject json, Context context){
        Ordo ordo = new Ordo();
        DatabaseUtils db = new DatabaseUtils(context);

        try {
            ordo.kineLogin = json.getString("kine_login");
            // Display name is last name, a space, then first name: kine_nom "A" and kine_prenom
            // "B" give "A B".
            ordo.kine = json.getString("kine_nom") + " " + json.getString("kine_prenom");
            // titre, supplement and deplacement default to the empty string rather than null,
            // because equals and hashCode call methods on the first two.
            ordo.titre = "";
            if(json.has("titre") && !json.isNull("titre")) ordo.titre = json.getString("titre");
            ordo.dateCreation = json.getLong("dateCreation");
            ordo.base = json.getString("base");
            ordo.coef = json.getString("coef");
            ordo.nbSeances = json.getInt("nbSeances");
            // Modification time is the local parse time in milliseconds, not a value sent by the
            // server.
            ordo.dateDerniereModification = new Date().getTime();

            ordo.patientId = db.getPatientByServerId(json.getLong("patientId")).id;
            // documentId is optional: a missing key, a null value, or a server id with no local
            // document all leave it at -1.
            if(json.has("documentId") && !json.isNull("documentId")){
                Document doc = db.getDocumentByServerId(json.getLong("documentId"));
                if(doc != null) ordo.documentId = doc.id;
            }
            ordo.serverId = json.getLong("server_id");
            ordo.isArchived = json.getBoolean("isArchived");
            ordo.supplement = "";
            if(json.has("supplement") && !json.isNull("supplement")) ordo.supplement = json.getString("supplement");
            ordo.deplacement = "";
            if(json.has("deplacement") && !json.isNull("deplacement")) ordo.deplacement = json.getString("deplacement");

            return ordo;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("Exception (Possible patient id null) : " + json + " --- " + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    /**
     * Reads positions 0 to 15 in exactly this order; patient and document ids are read as int and
     * widened to long.
     */
    public static Ordo fromDBCursor(Cursor cursor){
        Ordo o = new Ordo();
        o.id = cursor.getInt(0);
        o.kine = cursor.getString(1);
        o.titre = cursor.getString(2);
        o.base = cursor.getString(3);
        o.coef = cursor.getString(4);
        o.supplement = cursor.getString(5);
        o.nbSeances = cursor.getInt(6);
        o.dateDerniereModification = cursor.getLong(7);
        o.dateCreation = cursor.getLong(8);
        o.dateDeletion = cursor.getLong(9);
        o.patientId = cursor.getInt(10);
        o.documentId = cursor.getInt(11);
        o.serverId = cursor.getLong(12);
        // Stored booleans come back as integers, and only 1 counts as archived.
        o.isArchived = cursor.getInt(13) == 1;
        o.kineLogin = cursor.getString(14);
        o.deplacement = cursor.getString(15);
        return o;
    }

    /**
     * Compares prescription content and linked ids but ignores the local id, the dates,
     * deplacement, kineLogin and the archive and selection flags; kine, titre, base, coef and
     * supplement must be non-null on this object.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Ordo ordo = (Ordo) o;
        if(!this.kine.equals(ordo.kine)) return false;
        if(!this.titre.equals(ordo.titre)) return false;
        if(this.nbSeances != ordo.nbSeances) return false;
        if(!this.base.equals(ordo.base)) return false;
        if(!this.coef.equals(ordo.coef)) return false;
        if(!this.supplement.equals(ordo.supplement)) return false;
        if(this.patientId != ordo.patientId) return false;
        if(this.documentId != ordo.documentId) return false;
        if(this.serverId != ordo.serverId) return false;
        return true;
    }

    /**
     * Hashes only fields that equals also compares, so objects that equals treats as equal get
     * equal hashes; titre, base, coef and supplement must be non-null.
     */
    @Override
    public int hashCode() {
        int result = titre.hashCode();
        result = 31 * result + base.hashCode();
        result = 31 * result + coef.hashCode();
        result = 31 * result + supplement.hashCode();
        result = 31 * result + (nbSeances ^ (nbSeances >>> 32));
        result = 31 * result + (int) (patientId ^ (patientId >>> 32));
        result = 31 * result + (int) (documentId ^ (documentId >>> 32));
        result = 31 * result + (int) (serverId ^ (serverId >>> 32));
        return result;
    }

    /**
     * Builds the full row, including server_id; Boolean values are stored by SQLite as 1 or 0,
     * which is what fromDBCursor expects when it reads them back.
     */
    public ContentValues dbValues() {
        ContentValues values = new ContentValues();
        values.put("kine", kine);
        values.put("kine_login", kineLogin);
        values.put("titre", titre);
        values.put("base", base);
        values.put("coef", coef);
        values.put("supplement", supplement);
        values.put("deplacement", deplacement);
        values.put("nb_seances", nbSeances);
        values.put("modification_date", dateDerniereModification);
        values.put("date_creation", dateCreation);
        values.put("date_deletion", dateDeletion);
        values.put("patient_id", patientId);
        values.put("document_id", documentId);
        values.put("server_id", serverId);
        values.put("is_archived", isArchived);
        return values;
    }

    public ContentValues dbValuesNoServerId() {
        // comme dbValues(), mais sans server_id
        ContentValues values = new ContentValues();
        values.put("kine", kine);
        values.put("kine_login", kineLogin);
        values.put("titre", titre);
        values.put("base", base);
        values.put("coef", coef);
        values.put("supplement", supplement);
        values.put("deplacement", deplacement);
        values.put("nb_seances", nbSeances);
        values.put("modification_date", dateDerniereModification);
        values.put("date_creation", dateCreation);
        values.put("date_deletion", dateDeletion);
        values.put("patient_id", patientId);
        values.put("document_id", documentId);
        values.put("is_archived", isArchived);
        return values;
    }
}
