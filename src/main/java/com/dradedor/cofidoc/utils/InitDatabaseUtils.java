/*
 * Seeds the SETTING key/value table with the default user settings. initdb calls each helper in
 * turn, and each one inserts a single row made of a "key" column and a "value" column. Most
 * defaults are the empty string; the first-connection flag starts as "NOK", the vehicle as "-1"
 * and the prise-en-charge as "0", all stored as text.
 */
package com.dradedor.cofidoc.utils;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class InitDatabaseUtils {

    /**
     * Inserts nine rows, one per helper. No helper checks for an existing row with the same key,
     * so whether a second call creates duplicates depends on the SETTING table's own constraints.
     */
    public static void initdb(SQLiteDatabase db) {
        createParametreUserToken(db);
        createParametreUserGenre(db);
        createParametreLastSyncServerDate(db);
        createParametreUserNom(db);
        createParametreUserPrenom(db);
        createParametreUserEmail(db);
        createParametreUserFirstConnection(db);
        createParametreUserVehicule(db);
        createParametreUserPriseEnCharge(db);
    }

    private static void createParametreUserGenre(SQLiteDatabase sqLiteDatabase) {
        ContentValues cv = new ContentValues();
        cv.put("key", "user_genre");
        cv.put("value", "");

        // SQLiteDatabase.insert returns -1 on failure instead of throwing, and the result is
        // ignored, so a failed seed row goes unnoticed here.
        sqLiteDatabase.insert( "SETTING" , null , cv );
    }

    private static void createParametreUserToken(SQLiteDatabase sqLiteDatabase) {
        ContentValues cv = new ContentValues();
        cv.put("key", "user_token");
        cv.put("value", "");

        sqLiteDatabase.insert( "SETTING" , null , cv );
    }

    private static void createParametreLastSyncServerDate(SQLiteDatabase sqLiteDatabase) {
        ContentValues cv = new ContentValues();
        cv.put("key", "last_sync_server_date");
        cv.put("value", "");

        sqLiteDatabase.insert("SETTING" , null, cv);
    }

    /**
     * This helper and the ones after it are public, so code outside the class can insert this
     * single row without running the whole initdb sequence.
     */
    public static void createParametreUserNom(SQLiteDatabase sqLiteDatabase) {
        ContentValues cv = new ContentValues();
        cv.put("key", "user_nom");
        cv.put("value", "");

        sqLiteDatabase.insert("SETTING" , null , cv);
    }

    public static void createParametreUserPrenom(SQLiteDatabase sqLiteDatabase) {
        ContentValues cv = new ContentValues();
        cv.put("key", "user_prenom");
        cv.put("value", "");

        sqLiteDatabase.insert("SETTING" , null, cv);
    }

    public static void createParametreUserEmail(SQLiteDatabase sqLiteDatabase) {
        ContentValues cv = new ContentValues();
        cv.put("key", "user_email");
        cv.put("value", "");

        sqLiteDatabase.insert("SETTING" , null, cv);
    }

    public static void createParametreUserFirstConnection(SQLiteDatabase sqLiteDatabase) {
        ContentValues cv = new ContentValues();
        cv.put("key", "user_first_connection");
        // Starts as "NOK" rather than empty, so code reading this key gets a defined value before
        // the first connection has completed.
        cv.put("value", "NOK");

        sqLiteDatabase.insert("SETTING" , null, cv);
    }

    public static void createParametreUserVehicule(SQLiteDatabase sqLiteDatabase) {
        ContentValues cv = new ContentValues();
        cv.put("key", "user_vehicule");
        // The vehicle is stored as the text "-1", not as a number, so readers have to parse it.
        cv.put("value", "-1");

        sqLiteDatabase.insert("SETTING" , null, cv);
    }

    public static void createParametreUserPriseEnCharge(SQLiteDatabase sqLiteDatabase) {
        ContentValues cv = new ContentValues();
        cv.put("key", "user_prise_en_charge");
        cv.put("value", "0");

        sqLiteDatabase.insert("SETTING" , null, cv);
    }
}
