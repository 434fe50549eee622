/*
 * Stores another driver's last and first name with a local row id. It is read from cursor columns
 * 0 to 2 and written as name-only ContentValues. Equality and hashing use only the two names.
 */
package com.dradedor.cofidoc.models;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class Conducteur implements Serializable {

    /**
     * -1 until the driver has a local row.
     */
    public long id = -1;
    public String nom;
    public String prenom;

    public static Conducteur fromDBCursor(Cursor cursor){
        Conducteur c = new Conducteur();
        c.id = cursor.getLong(0);
        c.nom = cursor.getString(1);
        c.prenom = cursor.getString(2);

        return c;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        Conducteur conducteur = (Conducteur) o;

        // Two drivers with the same names are equal whatever their ids. Both names must be
        // non-null here and in hashCode, or a NullPointerException is thrown.
        return (nom.equals(conducteur.nom) &&
                prenom.equals(conducteur.prenom));
    }

    // Override hashCode pour assurer une cohérence parfaite avec equals
    @Override
    public int hashCode() {
        int result = nom.hashCode();
        result = 31 * result + prenom.hashCode();
        return result;
    }

    public ContentValues dbValues(){
        ContentValues values = new ContentValues();
        values.put("nom", this.nom);
        values.put("prenom", this.prenom);
        return values;
    }
}
