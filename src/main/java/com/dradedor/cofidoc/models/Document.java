/*
 * Models a stored image document of a patient, with its server file name, local file path, genre
 * and sync state. fromJson maps the server's patient id to the local one and marks the document
 * synced. fromDBCursor and the two dbValues methods convert to and from database rows. Equality
 * and hashing compare content and ignore the local id, local path and sync flag.
 */
package com.dradedor.cofidoc.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;

import org.json.JSONObject;

public class Document implements Serializable {

    public long id = -1;
    public String fichier;
    public String commentaire;
    /**
     * -1 when the JSON gives no date.
     */
    public long dateDePrise = -1;
    public String genre;
    public long patientId = -1;
    /**
     * -1 until the document has a server id.
     */
    public long serverId = -1;
    /**
     * Local file path, empty until set; the zoom screen opens this path.
     */
    public String fichierLocal = "";
    public boolean isSync;

    public static Document fromJson(JSONObject jsonObject, Context context) {
        Document doc = new Document();
        DatabaseUtils databaseUtils = new DatabaseUtils(context);

        try {
            // fichier and genre are required, and a missing key throws inside the try, so the
            // method returns null.
            doc.fichier = jsonObject.getString("fichier");
            doc.genre = jsonObject.getString("genre");
            if (!jsonObject.isNull("dateDePrise")) {
                doc.dateDePrise = jsonObject.getLong("dateDePrise");
            }
            Patient patient = databaseUtils.getPatientByServerId(jsonObject.getLong("patientId"));
            // An unknown patient also gives null, but nothing is logged, unlike the exception
            // path.
            if (patient != null) {
                doc.patientId = patient.id;
                doc.serverId = jsonObject.getLong("server_id");
                doc.isSync = true;
            } else {
                return null;
            }
            // Defaults to empty instead of null, because hashCode calls commentaire
            // without a null check.
            doc.commentaire = "";
            if (jsonObject.has("commentaire") && !jsonObject.isNull("commentaire")){
                doc.commentaire = jsonObject.getString("commentaire");
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("Exception (Possible patient id null) : " + jsonObject + " --- " + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }

        return doc;
    }

    public static Document fromDBCursor(Cursor cursor){
        Document document = new Document();
        // Column 7 is not read. getInt limits id and patientId to the int range.
        document.id = cursor.getInt(0);
        document.fichier = cursor.getString(1);
        document.commentaire = cursor.getString(2);
        document.dateDePrise = cursor.getLong(3);
        document.genre = cursor.getString(4);
        document.patientId = cursor.getInt(5);
        document.fichierLocal = cursor.getString(6);
        document.serverId = cursor.getLong(8);
        // Booleans are stored as integers, and any nonzero value reads as true.
        document.isSync = cursor.getInt(9) != 0;

        return document;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        Document docCompare = (Document) o;

        // fichier and genre must be non-null, while commentaire may be null here but not in
        // hashCode.
        return (dateDePrise == docCompare.dateDePrise &&
                patientId == docCompare.patientId &&
                serverId == docCompare.serverId &&
                fichier.equals(docCompare.fichier) &&
                java.util.Objects.equals(commentaire, docCompare.commentaire) &&
                genre.equals(docCompare.genre));
    }

    @Override
    public int hashCode() {
        int result = fichier.hashCode();
        result = 31 * result + commentaire.hashCode();
        result = 31 * result + (int) (dateDePrise ^ (dateDePrise >>> 32));
        result = 31 * result + genre.hashCode();
        result = 31 * result + (int) (patientId ^ (patientId >>> 32));
        result = 31 * result + (int) (serverId ^ (serverId >>> 32));
        return result;
    }

    public ContentValues dbValues(){
        ContentValues values = new ContentValues();
        values.put("fichier", this.fichier);
        values.put("commentaire", this.commentaire);
        values.put("date_de_prise", this.dateDePrise);
        values.put("genre", this.genre);
        values.put("patient_id", this.patientId);
        values.put("fichier_local", this.fichierLocal);
        values.put("server_id", this.serverId);
        // ContentValues stores the boolean, which SQLite keeps as 1 or 0.
        values.put("is_sync", this.isSync);
        return values;
    }

    public ContentValues dbValuesNoServerId(){
        ContentValues values = new ContentValues();
        values.put("fichier", this.fichier);
        values.put("commentaire", this.commentaire);
        values.put("date_de_prise", this.dateDePrise);
        values.put("genre", this.genre);
        values.put("patient_id", this.patientId);
        values.put("fichier_local", this.fichierLocal);
        values.put("is_sync", this.isSync);
        return values;
    }
}
