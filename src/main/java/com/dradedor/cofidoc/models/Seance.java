/*
 * Holds one session of a prescription and converts it between server JSON, a positional cursor row
 * and ContentValues. fromJson links the session to its local Ordo by looking up the server's
 * ordoId through DatabaseUtils, so the parent prescription must already be stored locally;
 * otherwise the session is dropped as null. id and ordoId stay -1 until they are read from the
 * database or resolved.
 */
package com.dradedor.cofidoc.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

public class Seance {

    public long id = -1;
    public long date;
    public String statut;
    public long dateDerniereModification;
    public long dateDeletion;
    public long ordoId = -1;
    public long serverId;
    public String cotation;
    public boolean tla;
    public String kineLogin;

    /**
     * Returns null both when the parent prescription is not found locally and when a key is
     * missing or mistyped. date and statut are read before the lookup, so a missing one is caught
     * by the catch. dateDerniereModification is not set here and stays 0.
     */
    public static Seance fromJson(JSONObject obj, Context context){
        Seance s = new Seance();
        DatabaseUtils db = new DatabaseUtils(context);

        try {
            s.date = obj.getLong("date");
            s.statut = obj.getString("statut");
            Ordo ordo = db.getOrdoByServerId(obj.getLong("ordoId"));
            if(ordo != null){
                s.ordoId = ordo.id;
                s.serverId = obj.getLong("server_id");
                s.cotation = obj.getString("cotation");
                s.kineLogin = obj.getString("kine_login");
                s.tla = obj.getBoolean("tla");
                return s;
            }
            return null;

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("Exception (Possible Seance id null) : " + obj + " --- " + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    /**
     * Reads positions 0 to 9 in exactly this order; tla is true only when it is stored as 1.
     */
    public static Seance fromDBCursor(Cursor cursor){
        Seance s = new Seance();
        s.id = cursor.getLong(0);
        s.date = cursor.getLong(1);
        s.statut = cursor.getString(2);
        s.dateDerniereModification = cursor.getLong(3);
        s.dateDeletion = cursor.getLong(4);
        s.ordoId = cursor.getLong(5);
        s.serverId = cursor.getLong(6);
        s.cotation = cursor.getString(7);
        s.tla = cursor.getInt(8) == 1;
        s.kineLogin = cursor.getString(9);
        return s;
    }

    /**
     * Sessions match on date, statut, parent prescription and server id; cotation, tla, kineLogin
     * and the local id are ignored, and statut must be non-null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Seance seance = (Seance) o;
        if(this.date != seance.date) return false;
        if(!this.statut.equals(seance.statut)) return false;
        if(this.ordoId != seance.ordoId) return false;
        if(this.serverId != seance.serverId) return false;
        return true;
    }

    /**
     * Leaves out statut, which equals does compare; equal objects still share a hash because every
     * hashed field is also compared by equals.
     */
    @Override
    public int hashCode() {
        int result = (int) (date ^ (date >>> 32));
        result = 31 * result + (int) (ordoId ^ (ordoId >>> 32));
        result = 31 * result + (int) (serverId ^ (serverId >>> 32));
        return result;
    }

    public ContentValues dbValues() {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("modification_date", dateDerniereModification);
        // Always writes 0 whatever dateDeletion holds, so saving through these values clears any
        // stored deletion date; dbValuesNoServerId does the same.
        values.put("date_deletion", 0);
        values.put("statut", statut);
        values.put("ordo_id", ordoId);
        values.put("server_id", serverId);
        values.put("cotation", cotation);
        values.put("tla", tla);
        values.put("kine_login", kineLogin);
        return values;
    }

    public ContentValues dbValuesNoServerId() {
        // comme dbValues(), mais sans server_id
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("modification_date", dateDerniereModification);
        values.put("date_deletion", 0);
        values.put("statut", statut);
        values.put("ordo_id", ordoId);
        values.put("cotation", cotation);
        values.put("tla", tla);
        values.put("kine_login", kineLogin);
        return values;
    }


}
