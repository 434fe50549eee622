package com.dradedor.cofidoc.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Crash-report logging. Nothing here throws: the calls sit in catch blocks and in the sync.
 */
public class FirebaseUtils {

    /**
     * Logs "className.methodName: message" and records e when it is not null.
     */
    public static void sendLog(String className, String methodName, String message, Exception e) {
        try {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log(className + "." + methodName + ": " + message);
            if (e != null) {
                crashlytics.recordException(e);
            }
        } catch (Exception ignored) {
            // logging must never break the caller
        }
    }

    /**
     * Sets the crash-report identity from SETTING, through the caller's connection, which stays
     * open. The user token is never sent.
     */
    public static void setFirebaseKeys(DatabaseUtils du, SQLiteDatabase db) {
        try {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            String email = readSetting(db, "user_email");
            crashlytics.setUserId(email);
            crashlytics.setCustomKey("user_email", email);
            crashlytics.setCustomKey("user_nom", readSetting(db, "user_nom"));
            crashlytics.setCustomKey("user_prenom", readSetting(db, "user_prenom"));
            crashlytics.setCustomKey("user_genre", readSetting(db, "user_genre"));
        } catch (Exception ignored) {
            // logging must never break the sync
        }
    }

    private static String readSetting(SQLiteDatabase db, String key) {
        try (Cursor cursor = db.rawQuery("SELECT value FROM SETTING WHERE key = ?", new String[]{key})) {
            return cursor.moveToFirst() && cursor.getString(0) != null ? cursor.getString(0) : "";
        }
    }
}
