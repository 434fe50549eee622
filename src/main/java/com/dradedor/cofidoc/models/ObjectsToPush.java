/*
 * Represents one queued change to send: a table name, a row id in that table and a CRUD action. It
 * is read from cursor columns 0 to 3, and the action text is mapped back to CRUDenum by its
 * constant name.
 */
package com.dradedor.cofidoc.models;

import android.database.Cursor;

import com.dradedor.cofidoc.utils.CRUDenum;

public class ObjectsToPush {
    public long id = -1;
    public String tableName;
    public long idRow = -1;
    public CRUDenum action;

    public static ObjectsToPush fromDBCursor(Cursor cursor){
        ObjectsToPush objectsToPush = new ObjectsToPush();
        objectsToPush.id = cursor.getLong(0);
        objectsToPush.tableName = cursor.getString(1);
        // getInt limits the row id to the int range.
        objectsToPush.idRow = cursor.getInt(2);
        objectsToPush.action = stringToCrudEnum(cursor.getString(3));

        return objectsToPush;
    }

    /**
     * Matches the exact constant names ADD, DELETE and UPDATE. Any other text gives null, and null
     * text throws.
     */
    private static CRUDenum stringToCrudEnum(String string){
        if (string.equals(CRUDenum.ADD.name())) {
            return CRUDenum.ADD;
        } else if (string.equals(CRUDenum.DELETE.name())) {
            return CRUDenum.DELETE;
        } else if (string.equals(CRUDenum.UPDATE.name())) {
            return CRUDenum.UPDATE;
        }

        return null;
    }
}
