/*
 * Keeps the app's local SQLite store: it builds and migrates the schema, reads and writes the
 * PATIENT, DOCUMENT, ORDONNANCE, SEANCE, VEHICULE, TRAJET, BON_DE_TRANSPORT and CONDUCTEUR tables,
 * and holds key/value settings in SETTING. Each local write made with fromServer false also
 * appends an OBJECTS_TO_PUSH row naming a table, a row id and ADD, UPDATE or DELETE.
 * getAllObjectsToPush reads that queue in _id order, getRow loads the record an entry points to,
 * updateServerID copies a returned server id onto the local row, and deleteObjectToPushByID
 * removes the entry. Methods that take a SQLiteDatabase argument use it and leave it open for the
 * caller; the others open their own handle and close it before returning. Ordonnance entries are
 * queued under the name ORDO, which updateServerId and getRow map back to the ORDONNANCE table.
 */
package com.dradedor.cofidoc.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.SparseIntArray;

import com.dradedor.cofidoc.models.BonDeTransport;
import com.dradedor.cofidoc.models.Conducteur;
import com.dradedor.cofidoc.models.Document;
import com.dradedor.cofidoc.models.ObjectsToPush;
import com.dradedor.cofidoc.models.Ordo;
import com.dradedor.cofidoc.models.Patient;
import com.dradedor.cofidoc.models.Seance;
import com.dradedor.cofidoc.models.Trajet;
import com.dradedor.cofidoc.models.Vehicule;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * One instance wraps the COFIDOC_DB file. SQLiteOpenHelper creates the file through onCreate on
 * first open and migrates it through onUpgrade when the stored version is lower than
 * DATABASE_VERSION.
 */
public class DatabaseUtils extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "COFIDOC_DB";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored and new versions
     * on the next open. onUpgrade decides its steps from the old version only.
     */
    private static final int DATABASE_VERSION = 7;

    /**
     * key has no UNIQUE constraint. Readers take the first row for a key, and updateParam rewrites
     * every row that has that key.
     */
    private static final String SETTING_CREATE = "create table SETTING(_id INTEGER primary key autoincrement, key TEXT, value TEXT)";
    /**
     * Columns are read by position in several places, extractAllDb among them, so a new column
     * belongs at the end. telephone and adresse are last here, which matches where onUpgrade's
     * ALTER TABLE appends them on older databases, so fresh and migrated files share one column
     * order.
     */
    private static final String PATIENT_CREATE = "create table PATIENT(_id INTEGER primary key autoincrement, nom TEXT, prenom TEXT, date_de_naissance BIGINT, commentaire TEXT, statut TEXT, modification_date INTEGER, server_id INTEGER, telephone TEXT, adresse TEXT)";
    /**
     * Index 3, date_de_prise, is read by position in getLastDocumentDateByCategorieAndPatientId.
     * is_sync defaults to 0, so a new row counts as unsynced for getAllDocumentImgsDoNotDelete
     * until something sets it.
     */
    private static final String DOCUMENT_CREATE = "create table DOCUMENT(_id INTEGER primary key autoincrement, fichier TEXT, commentaire TEXT, date_de_prise INTEGER, genre TEXT, patient_id INTEGER, fichier_local TEXT, modification_date INTEGER, server_id INTEGER, is_sync BOOLEAN DEFAULT (0), FOREIGN KEY(patient_id) REFERENCES PATIENT(_id))";
    /**
     * getAllVehicules hides a vehicle through the is_deleted flag and does not remove its row. A
     * TRAJET still points at the vehicle through vehicule_id.
     */
    private static final String VEHICULE_CREATE = "create table VEHICULE(_id INTEGER primary key autoincrement, marque TEXT, modele TEXT, immatriculation TEXT, is_deleted INTEGER, modification_date INTEGER, date_creation INTEGER, date_deletion INTEGER, server_id INTEGER)";
    /**
     * extractAllDb reads columns 0 to 19 by index in this exact order. bon_transport_id,
     * document_id, lieu_arrivee, date_arrivee and kilometrage drive the not-billed filters used
     * further down.
     */
    private static final String TRAJET_CREATE = "create table TRAJET(_id INTEGER primary key autoincrement, lieu_depart TEXT, date_depart INTEGER, lieu_arrivee TEXT, date_arrivee INTEGER, prise_en_charge REAL,  kilometrage REAL, attente REAL, peage REAL, is_simultane INTEGER, statut TEXT, modification_date INTEGER, date_creation INTEGER, date_deletion INTEGER, patient_id INTEGER, bon_transport_id INTEGER, vehicule_id INTEGER, document_id INTEGER, server_id INTEGER, is_tpmr INTEGER, FOREIGN KEY(bon_transport_id) REFERENCES BON_TRANSPORT(_id), FOREIGN KEY(vehicule_id) REFERENCES VEHICULE(_id), FOREIGN KEY(document_id) REFERENCES DOCUMENT(_id))";
    /**
     * Its patient_id and document_id link a bon to a patient and to a scanned DOCUMENT row.
     * server_id is filled by updateServerId once the server has accepted the ADD.
     */
    private static final String BON_DE_TRANSPORT_CREATE = "create table BON_DE_TRANSPORT(_id INTEGER primary key autoincrement, titre TEXT, nom_autre_conducteur TEXT, prenom_autre_conducteur TEXT, nb_trajets INTEGER, modification_date INTEGER, date_creation INTEGER, date_deletion INTEGER, patient_id INTEGER, document_id INTEGER, server_id INTEGER, duree TEXT, FOREIGN KEY(patient_id) REFERENCES PATIENT(_id), FOREIGN KEY(document_id) REFERENCES DOCUMENT(_id))";
    /**
     * This table has no server_id or modification_date column, and saveConducteur queues nothing,
     * so conducteurs stay on the device only.
     */
    private static final String CONDUCTEUR_CREATE = "create table CONDUCTEUR(_id INTEGER primary key autoincrement, nom TEXT, prenom TEXT)";
    /**
     * No cotation or ordo_id column exists here. That matters for the SEANCE count queries, whose
     * subqueries on this table name those columns.
     */
    private static final String ORDONNANCE_CREATE = "create table ORDONNANCE(_id INTEGER primary key autoincrement, kine TEXT, titre TEXT, base TEXT, coef TEXT, supplement TEXT, nb_seances INTEGER, modification_date INTEGER, date_creation INTEGER, date_deletion INTEGER, patient_id INTEGER, document_id INTEGER, server_id INTEGER, is_archived INTEGER, kine_login TEXT, deplacement TEXT, FOREIGN KEY(patient_id) REFERENCES PATIENT(_id), FOREIGN KEY(document_id) REFERENCES DOCUMENT(_id))";
    /**
     * cotation tells the two kinds of seance apart. A value counts as a bilan, while NULL, '' or
     * the text 'null' count as an ordinary seance. kine_login, statut and date feed the not-billed
     * queries.
     */
    private static final String SEANCE_CREATE = "create table SEANCE(_id INTEGER primary key autoincrement, date BIGINT, statut TEXT, modification_date INTEGER, date_deletion INTEGER, ordo_id INTEGER, server_id INTEGER, cotation TEXT, tla INTEGER, kine_login TEXT, FOREIGN KEY(ordo_id) REFERENCES ORDONNANCE(_id))";
    /**
     * id_row holds the local _id for ADD and UPDATE entries and the server id for DELETE entries.
     * action stores CRUDenum.name(), which stringToCrudEnum turns back into the enum.
     */
    private static final String OBJECTS_TO_PUSH_CREATE = "create table OBJECTS_TO_PUSH(_id INTEGER primary key autoincrement, tableName TEXT, id_row INTEGER, action TEXT)";

    public DatabaseUtils(Context context) {
        // No CursorFactory is passed, so cursors are the platform default SQLiteCursor.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds a fresh database through resetDatabase, so a first install and a later reset
        // produce the same tables and seed data.
        resetDatabase(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // The blocks add up and are keyed on the old version only. A version 1 file runs both, a
        // file at 2 to 5 runs only the second, and a file at 6 or later runs neither.
        if (oldV < 2) {
            // ALTER TABLE ADD COLUMN appends at the end, which keeps the positional reads of
            // PATIENT valid.
            db.execSQL("ALTER TABLE PATIENT ADD COLUMN telephone TEXT;");
            db.execSQL("ALTER TABLE PATIENT ADD COLUMN adresse TEXT;");
        }

        // This block creates every table that came in with version 6, alongside the existing
        // PATIENT, DOCUMENT, SETTING and OBJECTS_TO_PUSH tables.
        if (oldV < 6) {
            //Table VEHICULE
            db.execSQL(VEHICULE_CREATE);
            //Table TRAJET
            db.execSQL(TRAJET_CREATE);
            //Table BON_DE_TRANSPORT
            db.execSQL(BON_DE_TRANSPORT_CREATE);
            //Table CONDUCTEUR
            db.execSQL(CONDUCTEUR_CREATE);

            //Modification ORDONNANCES
            db.execSQL(ORDONNANCE_CREATE);
            db.execSQL(SEANCE_CREATE);
            // The legacy ORDO table is dropped after ORDONNANCE is created, and its rows are not
            // copied across.
            db.execSQL("DROP TABLE IF EXISTS ORDO");

            //Create user setting parameters
            InitDatabaseUtils.createParametreUserEmail(db);
            InitDatabaseUtils.createParametreUserFirstConnection(db);
            InitDatabaseUtils.createParametreUserNom(db);
            InitDatabaseUtils.createParametreUserPrenom(db);
            InitDatabaseUtils.createParametreUserPriseEnCharge(db);
            InitDatabaseUtils.createParametreUserVehicule(db);
        }
    }

    // *************************** OBJECTS TO PUSH ****************************
    public ArrayList<ObjectsToPush> getAllObjectsToPush(SQLiteDatabase db) {
        // Reads through the caller's handle and leaves it open. The _id ascending order replays
        // actions in the order they were queued, so a row's ADD comes before any later DELETE for
        // that record.
        ArrayList<ObjectsToPush> res = new ArrayList<>();

        Cursor cursor = db.rawQuery("SELECT * FROM OBJECTS_TO_PUSH order by _id asc", null);
        // The loop is driven by getCount rather than by moveToNext's result. With an empty queue,
        // nb is 0 and the body never runs.
        int nb = cursor.getCount();

        cursor.moveToFirst();
        for (int ind = 0; ind < nb; ind++) {
            ObjectsToPush toPush = new ObjectsToPush();
            toPush.id = cursor.getLong(0);
            toPush.tableName = cursor.getString(1);
            // id_row is read with getInt, so a value above Integer.MAX_VALUE would be narrowed.
            toPush.idRow = cursor.getInt(2);
            // An action string that matches none of ADD, DELETE or UPDATE gives null here.
            toPush.action = stringToCrudEnum(cursor.getString(3));
            res.add(toPush);
            cursor.moveToNext();

        }
        cursor.close();

        return res;
    }

    /**
     * Counts queue entries through the caller's handle. It returns 0 when the count query yields
     * no row.
     */
    public int getAllObjectsToPushSize(SQLiteDatabase db) {
        int res = 0;
        Cursor cursor = db.rawQuery("SELECT count(*) FROM OBJECTS_TO_PUSH", null);
        if (cursor.moveToFirst())
            res = cursor.getInt(0);
        cursor.close();
        return res;
    }

    /**
     * Opens and closes its own handle. When no entry has this _id, a new default ObjectsToPush
     * comes back instead of null.
     */
    private ObjectsToPush getOneObjectToPush(long id) {
        ObjectsToPush res = new ObjectsToPush();

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT "
                + " * "
                + " FROM OBJECTS_TO_PUSH WHERE _id = " + id;

        Cursor c = db.rawQuery(query, null);

        if (c.moveToFirst()) {
            res = ObjectsToPush.fromDBCursor(c);
        }

        c.close();
        db.close();

        return res;
    }

    /**
     * Queues one sync action and returns the new queue _id, or -1 when nothing is queued. For
     * example, an UPDATE of local row 7 while an ADD for row 7 is still pending returns -1,
     * because the queued ADD stores only the row id and getRow reads the row's current values when
     * it is pushed.
     */
    private long saveObjectToPush(String tableName, long idRow, CRUDenum action) {
        //Delete the previous update of the same row
        if (action.equals(CRUDenum.UPDATE)) {
            // Removing earlier UPDATE entries first leaves at most one UPDATE per table and row.
            // This happens before the ADD check, so a pending ADD also clears any stale UPDATE.
            deleteObjectToPush(tableName, idRow, action);
            // If the object was already added but not synchronise
            if (countObjectToPush(tableName, idRow, CRUDenum.ADD) > 0) return -1;
        }

        // Nothing to do to push delete if object wasn't send to the server (no server id). A DELETE
        // carries the server id, ADD and UPDATE the local id: the callers drop the row's pending
        // ADD or UPDATE by its local id.
        if (action.equals(CRUDenum.DELETE) && idRow <= 0)
            return -1;

        // getReadableDatabase normally returns the writable database the helper caches, so the
        // insert works here. The two helper calls above have each opened and closed their own
        // handle already.
        SQLiteDatabase db = this.getReadableDatabase();

        ContentValues values = new ContentValues();
        values.put("tableName", tableName);
        values.put("id_row", idRow);
        // The enum is stored by name, which is the exact text stringToCrudEnum compares against.
        values.put("action", action.name());

        // insert itself returns -1 on failure, the same value the skip paths return, so callers
        // cannot tell the two apart.
        long id = db.insert("OBJECTS_TO_PUSH", null, values);
        db.close();
        return id;
    }

    /**
     * Counts every queued entry for one table, whatever the action or row. The column is declared
     * tableName, and SQLite matches column names without regard to case, so tablename finds it.
     */
    public int countObjectToPushDocOnly(String tableName) {
        int res = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT count(*) FROM OBJECTS_TO_PUSH where tablename = ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(tableName)});
        if (cursor.moveToFirst())
            res = cursor.getInt(0);
        cursor.close();
        db.close();

        return res;
    }

    /**
     * Counts the entries that match table, row and action exactly. saveObjectToPush uses it to see
     * whether an ADD is still pending. A count query always returns one row, so moveToFirst always
     * succeeds.
     */
    private int countObjectToPush(String tableName, long idRow, CRUDenum action) {

        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT count(*) FROM OBJECTS_TO_PUSH where " + "tablename = ?"
                + " AND id_row = " + idRow + " AND action = ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(tableName), action.name()});

        cursor.moveToFirst();
        int res = cursor.getInt(0);
        cursor.close();
        db.close();

        return res;
    }

    public boolean isPushNeeded(SQLiteDatabase db) {
        // Reads through the caller's handle. It gives true as soon as one queue entry of any
        // action exists.
        Cursor cursor = db.rawQuery("SELECT count(*) FROM OBJECTS_TO_PUSH", null);
        cursor.moveToFirst();
        int nbRows = cursor.getInt(0);
        cursor.close();
        return nbRows >= 1;
    }

    void deleteObjectToPushByID(long id) {
        // Removes a single queue entry by its own _id, not by the row it refers to.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("OBJECTS_TO_PUSH", "_id = " + id, null);
        db.close();
    }

    public void deleteObjectToPush(String tableName, long idRow, CRUDenum action) {
        // Removes every entry for that table, row and action. If none match, nothing changes.
        SQLiteDatabase db = this.getWritableDatabase();
        String where = "tablename = ?"
                + " AND id_row = " + idRow + " AND action = ?";
        db.delete("OBJECTS_TO_PUSH", where, new String[]{String.valueOf(tableName), action.name()});
        db.close();
    }

    // *************************** USER DATA ***************************
    public String getUserToken(SQLiteDatabase db) {
        // Reads through the caller's handle. With no user_token row, getString on an unpositioned
        // cursor throws, the catch returns "", and a stored NULL comes back as null.
        String query = "SELECT value FROM SETTING WHERE key = 'user_token'";
        Cursor cursor = db.rawQuery(query, null);
        try {
            String res;
            cursor.moveToFirst();
            res = cursor.getString(0);
            cursor.close();
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            cursor.close();
            return "";
        }
    }

    public void setUserToken(String token) {
        // The concatenation turns a null token into the four-letter text "null" rather than
        // storing NULL.
        updateParam("user_token", "" + token);
    }

    public String getUserGenre() {
        // Opens its own handle and closes it on both paths. A missing row gives "" through the
        // catch.
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT value FROM SETTING WHERE key = 'user_genre'";
        Cursor cursor = db.rawQuery(query, null);
        try {
            cursor.moveToFirst();
            String res = cursor.getString(0);
            cursor.close();
            db.close();
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            cursor.close();
            db.close();
            return "";
        }
    }

    public String getUserData(String key) {
        // Generic form of the getters above for any SETTING key. A missing key gives "", and a
        // stored NULL value is returned as null.
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT value FROM SETTING WHERE key = ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(key)});
        try {
            cursor.moveToFirst();
            String res = cursor.getString(0);
            cursor.close();
            db.close();
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            cursor.close();
            db.close();
            return "";
        }
    }

    public void setUserGenre(String genre) {
        // Like each setter below, this writes through updateParam, so the SETTING row for the key
        // must already exist or the call changes nothing.
        updateParam("user_genre", genre);
    }

    public void setUserNom(String nom) {
        updateParam("user_nom", nom);
    }

    public void setUserPrenom(String prenom) {
        updateParam("user_prenom", prenom);
    }

    public void setUserEmail(String email) {
        updateParam("user_email", email);
    }

    public void setUserFirstConnection(String first) {
        updateParam("user_first_connection", first);
    }

    public void setUserVehicule(String vehicule) {
        updateParam("user_vehicule", vehicule);
    }

    public void setUserPriseEnCharge(String priseEnCharge) {
        updateParam("user_prise_en_charge", priseEnCharge);
    }

    public String getLastSyncDate(SQLiteDatabase db) {
        // Three outcomes are possible: a stored value such as "1690000000" is returned as is, an
        // empty or NULL value gives "0", and a missing row gives "" from the catch. It uses the
        // caller's handle and does not close it.
        String query = "SELECT value FROM SETTING WHERE key = 'last_sync_server_date'";
        Cursor cursor = db.rawQuery(query, null);
        try {
            String res;
            cursor.moveToFirst();
            res = cursor.getString(0);
            if (res == null || res.equals(""))
                res = "0";
            cursor.close();
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            cursor.close();
            return "";
        }
    }

    public void setLastSyncDate(String lastSyncServerDate) {
        // Concatenating with "" turns a null argument into the text "null", which getLastSyncDate
        // then returns unchanged because it is neither null nor empty.
        updateParam("last_sync_server_date", "" + lastSyncServerDate);
    }

    public void updateParam(String keyParam, String valueParam) {
        // Only updates, and never inserts. A key without a row affects zero rows silently, and
        // duplicate rows for a key all get the new value.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("value", valueParam);
        db.update("SETTING", values, "key = ?", new String[]{String.valueOf(keyParam)});
        db.close();
    }

    // ========================== PATIENT ============================
    public ArrayList<Patient> getAllPatients() {
        // An empty constraint lists every patient, whatever its statut.
        return getAllPatients("");
    }

    public ArrayList<Patient> getAllActivePatients() {
        // SQLite treats the double-quoted actif as a string literal because PATIENT has no column
        // with that name, so this keeps rows whose statut is the text actif.
        return getAllPatients(" where statut=\"actif\"");
    }

    /**
     * constraint is pasted raw between the table name and ORDER BY, so it must be empty or a full
     * WHERE clause with a leading space. The method opens and closes its own handle.
     */
    public ArrayList<Patient> getAllPatients(String constraint) {
        ArrayList<Patient> res = new ArrayList<Patient>();

        SQLiteDatabase db = this.getReadableDatabase();
        // COLLATE NOCASE binds only to prenom. nom is compared with SQLite's default binary
        // collation.
        String query = "SELECT * FROM PATIENT " + constraint + " ORDER BY nom, prenom COLLATE NOCASE ASC";
        Cursor c = db.rawQuery(query, null);

        int nb = c.getCount();
        c.moveToFirst();

        // Holds the first letter of the previous patient. A patient whose letter differs is marked
        // isFirstOfSection; for Dupont, Durand and Martin, only Dupont and Martin are marked.
        String firstLetterOfSectionTmp = "";

        for (int ind = 0; ind < nb; ind++) {
            Patient patient = Patient.fromDBCursor(c);

            // nom must be non-null and non-empty, or substring throws. The letter is upper-cased
            // with French locale rules before it is compared.
            String firstLetterOfSection = patient.nom.substring(0, 1).toUpperCase(Locale.FRANCE);

            if (!firstLetterOfSection.equals(firstLetterOfSectionTmp)) {
                firstLetterOfSectionTmp = firstLetterOfSection;
                patient.isFirstOfSection = true;
            }

            res.add(patient);
            c.moveToNext();

        }
        c.close();
        db.close();

        return res;
    }

    public Patient getPatientById(long id, SQLiteDatabase db) {
        // Uses the caller's handle and leaves it open. It returns null when no row has this local
        // _id.
        Patient res = null;

        String query = "SELECT "
                + " * "
                + " FROM PATIENT where _id = " + id;

        Cursor c = db.rawQuery(query, null);

        if (c.moveToFirst()) {
            res = Patient.fromDBCursor(c);
        }
        c.close();
        return res;
    }


    public Patient getPatientByServerId(long id) {
        // Looks up by the server's id rather than the local _id. It returns the first match, or
        // null when the server id is not stored locally.
        Patient res = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT "
                + " * "
                + " FROM PATIENT where server_id = " + id;

        Cursor c = db.rawQuery(query, null);

        if (c.moveToFirst()) {
            res = Patient.fromDBCursor(c);
        }

        c.close();
        db.close();

        return res;
    }

    /**
     * Inserts the row and returns its local _id, or -1 if the insert fails. The ADD is queued only
     * after the insert because it needs that new _id.
     */
    public long savePatient(Patient patient, boolean fromServer) {
        SQLiteDatabase db = this.getWritableDatabase();
        long id = db.insert("PATIENT", null, patient.dbValues());
        db.close();
        if (!fromServer) saveObjectToPush("PATIENT", id, CRUDenum.ADD);
        return id;
    }

    /**
     * Server data is matched on server_id, because such a patient's local _id is not known. Local
     * edits are matched on _id. dbValuesNoServerId leaves the stored server_id column untouched in
     * both cases.
     */
    public void updatePatientByServerID(Patient patient, boolean fromServer) {
        SQLiteDatabase db = this.getWritableDatabase();
        String where = fromServer ? "server_id = " + patient.serverId : "_id = ?";
        db.update("PATIENT", patient.dbValuesNoServerId(), where, fromServer ? null : new String[]{String.valueOf(patient.id)});
        db.close();
        // The UPDATE carries the local _id. saveObjectToPush drops it if this patient's ADD has
        // not been pushed yet.
        if (!fromServer) saveObjectToPush("PATIENT", patient.id, CRUDenum.UPDATE);
    }

    public void deletePatient(Patient patient) {
        // Removes only the local row. Unlike the other delete methods, no queue entry is added or
        // removed here.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("PATIENT", "_id = " + patient.id, null);
        db.close();
    }

    /**
     * Lists the ordonnances that have at least one seance for this kine_login with statut NOT TO
     * BILL dated before bilan. It opens and closes its own handle.
     */
    public ArrayList<Ordo> getAllOrdosWithSeancesNotBilled(long bilan, String kine_login) {
        ArrayList<Ordo> res = new ArrayList<Ordo>();

        SQLiteDatabase db = this.getReadableDatabase();

        // DISTINCT o.* returns an ordonnance once even when several seances match. The PATIENT
        // join is there only to sort by patient nom and prenom.
        String query = "SELECT DISTINCT o.* FROM ORDONNANCE as o INNER JOIN SEANCE as " +
                        "s ON s.ordo_id = o._id INNER JOIN PATIENT as p on p._id = o.patient_id where s.kine_login = ? AND s.statut = 'NOT TO BILL' AND s.date < ? " +
                        "ORDER BY p.nom, p.prenom";

        // bilan is bound as text, but SQLite applies the date column's numeric affinity to the
        // bound value, so the comparison is numeric.
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(kine_login), String.valueOf(bilan)});

        int nb = c.getCount();
        c.moveToFirst();

        for (int ind = 0; ind < nb; ind++) {
            res.add(Ordo.fromDBCursor(c));
            c.moveToNext();
        }
        c.close();
        db.close();

        return res;
    }

    /**
     * Lists patients who have at least one trajet that is attached to a bon, has statut NOT TO
     * BILL, and is either backed by a document or fully filled in. Each patient is marked for
     * alphabet sections as in getAllPatients.
     */
    public ArrayList<Patient> getAllPatientsWithTrajetsNotBilled() {
        ArrayList<Patient> res = new ArrayList<Patient>();

        SQLiteDatabase db = this.getReadableDatabase();

        // String.format has no arguments here and returns the text unchanged. A NULL lieu_arrivee,
        // date_arrivee or kilometrage makes its comparison NULL, so such a trajet qualifies only
        // through document_id > 0.
        String query = String.format("SELECT * FROM PATIENT WHERE _id in (SELECT DISTINCT patient_id FROM TRAJET where bon_transport_id > 0"
                + " AND statut = 'NOT TO BILL' AND (document_id > 0 OR (lieu_arrivee <>'' AND date_arrivee >0 AND kilometrage > 0)))"
                + " ORDER BY nom COLLATE NOCASE ASC");

        Cursor c = db.rawQuery(query, null);

        int nb = c.getCount();
        c.moveToFirst();
        // Same section rule as getAllPatients, here over rows sorted by nom alone without regard
        // to case.
        String firstLetterOfSectionTmp = "";
        for (int ind = 0; ind < nb; ind++) {
            Patient patient = Patient.fromDBCursor(c);

            String firstLetterOfSection = patient.nom.substring(0, 1).toUpperCase(Locale.FRANCE);

            if (!firstLetterOfSection.equals(firstLetterOfSectionTmp)) {
                firstLetterOfSectionTmp = firstLetterOfSection;
                patient.isFirstOfSection = true;
            }

            res.add(patient);
            c.moveToNext();
        }
        c.close();
        db.close();

        return res;
    }

    // ========================== DOCUMENT ============================
    public Document getDocumentById(long id, SQLiteDatabase db) {
        // Uses the caller's handle and leaves it open. It returns null when no DOCUMENT row has
        // this _id.
        Document res = null;

        String query = "SELECT "
                + " * "
                + " FROM DOCUMENT where _id = " + id;

        Cursor c = db.rawQuery(query, null);

        if (c.moveToFirst()) {
            res = Document.fromDBCursor(c);
        }
        c.close();
        return res;
    }

    public Document getDocumentByServerId(long id) {
        // Finds a document by the server's id and returns the first match or null. It opens and
        // closes its own handle.
        Document res = null;

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT "
                + " * "
                + " FROM DOCUMENT where server_id = " + id;

        Cursor c = db.rawQuery(query, null);

        if (c.moveToFirst()) {
            res = Document.fromDBCursor(c);
        }

        c.close();
        db.close();

        return res;
    }

    public ArrayList<Document> getAllDocumentsByPatientId(long lPatientId) {
        ArrayList<Document> res = new ArrayList<Document>();

        SQLiteDatabase db = this.getReadableDatabase();
        // The newest date_de_prise comes first. %s formats the long id straight into the SQL.
        String query = String.format("SELECT * FROM DOCUMENT where patient_id = %s order by date_de_prise desc", lPatientId);

        Cursor c = db.rawQuery(query, null);

        int nb = c.getCount();
        c.moveToFirst();

        for (int ind = 0; ind < nb; ind++) {
            res.add(Document.fromDBCursor(c));
            c.moveToNext();
        }

        c.close();
        db.close();

        return res;
    }

    /**
     * Returns date_de_prise, column 3, of the patient's most recent document in that genre, or 0
     * when there is none. For example, dates 100 and 250 in the same genre give 250, because the
     * rows are sorted newest first.
     */
    public long getLastDocumentDateByCategorieAndPatientId(String category, long lPatientId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = String.format("SELECT * FROM DOCUMENT where patient_id = %s AND genre = ? order by date_de_prise desc", lPatientId);

        Cursor c = db.rawQuery(query, new String[]{String.valueOf(category)});
        c.moveToFirst();
        long res = 0;
        if (c.getCount() > 0)
            res = c.getLong(3);

        c.close();
        db.close();

        return res;
    }


    /**
     * Same insert-then-queue pattern as savePatient. It returns the local _id, and a fromServer
     * insert queues nothing.
     */
    public long saveDocument(Document document, boolean fromServer) {
        SQLiteDatabase db = this.getWritableDatabase();
        long id = db.insert("DOCUMENT", null, document.dbValues());
        db.close();
        if (!fromServer) saveObjectToPush("DOCUMENT", id, CRUDenum.ADD);
        return id;
    }

    /**
     * Always matches on server_id, whatever fromServer is, while the queued UPDATE carries the
     * local _id.
     */
    public void updateDocumentByServerID(Document document, boolean fromServer) {
        SQLiteDatabase db = this.getWritableDatabase();
        String where = "server_id = " + document.serverId;
        db.update("DOCUMENT", document.dbValuesNoServerId(), where, null);
        db.close();
        if (!fromServer) saveObjectToPush("DOCUMENT", document.id, CRUDenum.UPDATE);
    }

    /**
     * Three cases for a local delete. A pending UPDATE is always dropped. A document never sent
     * (serverId <= 0) also loses its pending ADD, so the server is never told about it. Otherwise
     * a DELETE carrying the server id is queued: local id 12 with serverId 340 queues DELETE 340.
     */
    public void deleteDocument(Document document, boolean fromServer) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("DOCUMENT", "_id = " + document.id, null);
        db.close();
        if (!fromServer) deleteObjectToPush("DOCUMENT", document.id, CRUDenum.UPDATE);
        if (!fromServer && document.serverId <= 0) deleteObjectToPush("DOCUMENT", document.id, CRUDenum.ADD);
        else if (!fromServer) saveObjectToPush("DOCUMENT", document.serverId, CRUDenum.DELETE);
    }

    /**
     * Deletes by server id and queues that same id as the DELETE target. saveObjectToPush skips it
     * when serverId <= 0.
     */
    public void deleteDocumentByServerID(long serverId, boolean fromServer) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("DOCUMENT", "server_id = " + serverId, null);
        db.close();
        if (!fromServer) saveObjectToPush("DOCUMENT", serverId, CRUDenum.DELETE);
    }

    public ArrayList<String> getAllDocumentImgsDoNotDelete() {
        // Collects fichier_local paths of documents that have a local file and is_sync equal to 0.
        // is_sync = 0 leaves out rows where is_sync is NULL.
        ArrayList<String> res = new ArrayList<String>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT fichier_local FROM DOCUMENT where fichier_local IS NOT NULL AND is_sync = 0", null);
        int nb = cursor.getCount();
        cursor.moveToFirst();

        for (int ind = 0; ind < nb; ind++) {
            res.add(cursor.getString(cursor.getColumnIndex("fichier_local")));
            cursor.moveToNext();
        }

        cursor.close();
        db.close();

        return res;
    }

    /**
     * Compares uri.getPath(), not the full URI text, with fichier_local. It is true when at least
     * one document stores that path.
     */
    public boolean isDocumentWithThisUri(Uri uri) {
        boolean res = false;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT fichier_local FROM DOCUMENT where fichier_local = ?", new String[]{String.valueOf(uri.getPath())});
        if (cursor.getCount() > 0)
            res = true;
        cursor.close();
        db.close();

        return res;
    }

    // ========================== ORDONNANCE ============================
    public Ordo getOrdoById(long id, SQLiteDatabase db) {
        // Uses the caller's handle and leaves it open. getRow reaches it for queue entries named
        // ORDO.
        Ordo res = null;

        String query = "SELECT "
                + " * "
                + " FROM ORDONNANCE where _id = " + id;

        Cursor c = db.rawQuery(query, null);

        if (c.moveToFirst()) {
            res = Ordo.fromDBCursor(c);
        }
        c.close();
        return res;
    }

    public Ordo getOrdoByServerId(long id) {
        // Looks up an ordonnance by server id and returns the first match or null.
        Ordo res = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT "
                + " * "
                + " FROM ORDONNANCE where server_id = " + id;

        Cursor c = db.rawQuery(query, null);

        if (c.moveToFirst()) {
            res = Ordo.fromDBCursor(c);
        }

        c.close();
        db.close();

        return res;
    }

    public ArrayList<Ordo> getAllOrdosByPatientId(long lPatientId) {
        ArrayList<Ordo> res = new ArrayList<Ordo>();

        SQLiteDatabase db = this.getReadableDatabase();
        // Archived ordonnances are left out. The rest come newest date_creation first.
        String query = String.format("SELECT * FROM ORDONNANCE where is_archived = 0 AND patient_id = %s order by date_creation DESC", lPatientId);

        Cursor c = db.rawQuery(query, null);

        int nb = c.getCount();
        c.moveToFirst();

        for (int ind = 0; ind < nb; ind++) {
            res.add(Ordo.fromDBCursor(c));
            c.moveToNext();
        }

        c.close();
        db.close();

        return res;
    }

    /**
     * Maps each non-archived ordonnance's _id to its 1-based position in the order
     * getAllOrdosByPatientId uses. Ids 5, 3 and 2, newest first, give {5→1, 3→2, 2→3}.
     * SparseIntArray.get returns 0 for an absent id.
     */
    public SparseIntArray getAllOrdosByPatientIdWithIndex(long lPatientId) {
        SparseIntArray res = new SparseIntArray();

        SQLiteDatabase db = this.getReadableDatabase();
        String query = String.format("SELECT * FROM ORDONNANCE where is_archived = 0 AND patient_id = %s order by date_creation DESC", lPatientId);

        Cursor c = db.rawQuery(query, null);

        int nb = c.getCount();
        c.moveToFirst();

        for (int ind = 0; ind < nb; ind++) {
            res.put(c.getInt(0), ind + 1);
            c.moveToNext();
        }

        c.close();
        db.close();

        return res;
    }

    public int countOrdosByPatientId(long lPatientId) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The quoted '%s' makes the id a text literal, which SQLite converts to match patient_id's
        // integer affinity.
        String query = String.format("SELECT count(*) FROM ORDONNANCE where is_archived = 0 AND patient_id = '%s'", lPatientId);

        Cursor cursor = db.rawQuery(query, null);

        cursor.moveToFirst();
        int res = cursor.getInt(0);
        cursor.close();
        db.close();

        return res;
    }

    /**
     * Queued under the name ORDO, not the table name ORDONNANCE. updateServerId and getRow both
     * accept that alias. The returned _id is cast to int.
     */
    public int saveOrdo(Ordo ordo, boolean fromServer) {
        SQLiteDatabase db = this.getWritableDatabase();
        long id = db.insert("ORDONNANCE", null, ordo.dbValues());
        db.close();
        if (!fromServer) saveObjectToPush("ORDO", id, CRUDenum.ADD);
        return (int) id;
    }

    public void updateOrdoByServerID(Ordo ordo, boolean fromServer) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Same two matching modes as updatePatientByServerID: server_id for server data, local _id
        // otherwise.
        String where = fromServer ? "server_id = " + ordo.serverId : "_id = ?";
        db.update("ORDONNANCE", ordo.dbValuesNoServerId(), where, fromServer ? null : new String[]{String.valueOf(ordo.id)});
        db.close();
        if (!fromServer) saveObjectToPush("ORDO", ordo.id, CRUDenum.UPDATE);
    }

    /**
     * Same three-case queue handling as deleteDocument, using the ORDO name for every queue entry.
     */
    public void deleteOrdo(Ordo ordo, boolean fromServer) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("ORDONNANCE", "_id = " + ordo.id, null);
        db.close();
        if (!fromServer) deleteObjectToPush("ORDO", ordo.id, CRUDenum.UPDATE);
        if (!fromServer && ordo.serverId <= 0) deleteObjectToPush("ORDO", ordo.id, CRUDenum.ADD);
        else if (!fromServer) saveObjectToPush("ORDO", ordo.serverId, CRUDenum.DELETE);
    }


    // ========================== SEANCE ============================
    public Seance getSeanceById(long id, SQLiteDatabase db) {
        // Uses the caller's handle and leaves it open. It returns null when no SEANCE row has this
        // _id.
        Seance res = null;

        String query = "SELECT "
                + " * "
                + " FROM SEANCE where _id = " + id;

        Cursor c = db.rawQuery(query, null);

        if (c.moveToFirst()) {
            res = Seance.fromDBCursor(c);
        }
        c.close();
        return res;
    }

    public Seance getSeanceByServerId(long id) {
        // Looks up a seance by server id and returns the first match or null.
        Seance res = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT "
                + " * "
                + " FROM SEANCE where server_id = " + id;

        Cursor c = db.rawQuery(query, null);

        if (c.moveToFirst()) {
            res = Seance.fromDBCursor(c);
        }

        c.close();
        db.close();

        return res;
    }

    /**
     * Finds an ordinary seance, one whose cotation is NULL, '' or the text 'null', at exactly this
     * date within one ordonnance. A bilan at the same date is never returned.
     */
    public Seance getSeanceByDateAndOrdoId(long date, long ordoId) {
        Seance res = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT "
                + " * "
                + " FROM SEANCE where date = " + date + " AND (cotation IS NULL or cotation = '' OR cotation = 'null') AND ordo_id = " + ordoId;

        Cursor c = db.rawQuery(query, null);

        if (c.moveToFirst()) {
            res = Seance.fromDBCursor(c);
        }

        c.close();
        db.close();

        return res;
    }

    /**
     * Returns the bilans of an ordonnance, meaning seances whose cotation holds a real value, in
     * no set order.
     */
    public ArrayList<Seance> getAllBilansByOrdonnanceId(long ordonnance) {

        ArrayList<Seance> res = new ArrayList<Seance>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM SEANCE where cotation IS NOT NULL AND cotation <> '' AND cotation <> 'null' AND ordo_id = " + ordonnance;

        Cursor c = db.rawQuery(query, null);

        int nb = c.getCount();
        c.moveToFirst();

        for (int ind = 0; ind < nb; ind++) {
            res.add(Seance.fromDBCursor(c));
            c.moveToNext();
        }

        c.close();
        db.close();

        return res;
    }

    /**
     * Returns the ordinary seances of an ordonnance, newest first. This is the complement of
     * getAllBilansByOrdonnanceId.
     */
    public ArrayList<Seance> getAllSeancesByOrdonnanceId(long lOrdonnanceId) {
        ArrayList<Seance> res = new ArrayList<Seance>();

        SQLiteDatabase db = this.getReadableDatabase();
        String query = String.format("SELECT * FROM SEANCE where ordo_id = %s AND (cotation IS NULL or cotation = '' OR cotation = 'null') ORDER BY date DESC", lOrdonnanceId);

        Cursor c = db.rawQuery(query, null);

        int nb = c.getCount();
        c.moveToFirst();

        for (int ind = 0; ind < nb; ind++) {
            res.add(Seance.fromDBCursor(c));
            c.moveToNext();
        }

        c.close();
        db.close();

        return res;
    }

    /**
     * Inserts a seance, returns its local _id, and queues an ADD unless the data came from the
     * server.
     */
    public long saveSeance(Seance seance, boolean fromServer) {
        SQLiteDatabase db = this.getWritableDatabase();
        long id = db.insert("SEANCE", null, seance.dbValues());
        db.close();
        if (!fromServer) saveObjectToPush("SEANCE", id, CRUDenum.ADD);
        return id;
    }

    /**
     * Matches on server_id. updateSeanceById below matches on the local _id; both queue the UPDATE
     * under the local _id.
     */
    public void updateSeanceByServerID(Seance seance, boolean fromServer) {
        SQLiteDatabase db = this.getWritableDatabase();
        String where = "server_id = " + seance.serverId;
        db.update("SEANCE", seance.dbValuesNoServerId(), where, null);
        db.close();
        if (!fromServer) saveObjectToPush("SEANCE", seance.id, CRUDenum.UPDATE);
    }

    /**
     * Use this for a seance that may have no server id yet, since it is found by its local _id.
     */
    public void updateSeanceById(Seance seance, boolean fromServer) {
        SQLiteDatabase db = this.getWritableDatabase();
        String where = "_id = " + seance.id;
        db.update("SEANCE", seance.dbValuesNoServerId(), where, null);
        db.close();
        if (!fromServer) saveObjectToPush("SEANCE", seance.id, CRUDenum.UPDATE);
    }

    /**
     * Queues a DELETE with the server id but leaves any pending ADD or UPDATE for the local row in
     * place. saveObjectToPush skips the DELETE when serverId <= 0.
     */
    public void deleteSeance(Seance seance, boolean fromServer) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("SEANCE", "_id = " + seance.id, null);
        db.close();
        if (!fromServer) saveObjectToPush("SEANCE", seance.serverId, CRUDenum.DELETE);
    }

    /**
     * Always treated as a local delete. It drops the pending UPDATE, then either drops the pending
     * ADD of a never-sent seance or queues a DELETE carrying its server id.
     */
    public void deleteSeance(Seance seance) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("SEANCE", "_id = " + seance.id, null);
        db.close();
        deleteObjectToPush("SEANCE", seance.id, CRUDenum.UPDATE);
        if (seance.serverId <= 0)
            deleteObjectToPush("SEANCE", seance.id, CRUDenum.ADD);
        else
            saveObjectToPush("SEANCE", seance.serverId, CRUDenum.DELETE);
    }

    /**
     * ORDONNANCE has no ordo_id or cotation column, so SQLite resolves both names to the outer
     * SEANCE row. The count is therefore the seances whose own ordo_id equals lOrdonnanceId, whose
     * cotation is empty, whose ordonnance row exists, and which match kine_login, statut and the
     * date cutoff.
     */
    public int countSeancesNotBilledByOrdoId(long bilan, long lOrdonnanceId, String kine_login) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT count(*) FROM SEANCE where kine_login = ? AND statut = 'NOT TO BILL' AND date < ? AND ordo_id in " +
                "(SELECT _id FROM ORDONNANCE WHERE ordo_id = ? AND (cotation is null OR cotation = 'null' or cotation  = ''))";

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(kine_login), String.valueOf(bilan), String.valueOf(lOrdonnanceId)});

        cursor.moveToFirst();
        int res = cursor.getInt(0);
        cursor.close();
        db.close();

        return res;
    }

    /**
     * Same name resolution as the method above. Here it counts the bilans, seances with a real
     * cotation, of the given ordonnance that are not billed and dated before bilan.
     */
    public int countBilanNotBilledByOrdoId(long bilan, long ordo_id, String kine_login) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT count(*) FROM SEANCE where kine_login = ? AND statut = 'NOT TO BILL' AND date < ? " +
                        "AND ordo_id in (SELECT _id FROM ORDONNANCE where cotation IS NOT NULL AND cotation <> '' AND cotation <> 'null' AND ordo_id = ?)";

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(kine_login), String.valueOf(bilan), String.valueOf(ordo_id)});

        cursor.moveToFirst();
        int res = cursor.getInt(0);
        cursor.close();
        db.close();

        return res;
    }

    /**
     * Same correlated subquery without a cotation test, so ordinary seances and bilans both come
     * back, in no set order.
     */
    public ArrayList<Seance> getAllSeancesNotBilledByOrdoId(long bilan, long lOrdonnanceId, String kine_login) {
        ArrayList<Seance> res = new ArrayList<Seance>();

        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT * FROM SEANCE where kine_login = ? AND statut = 'NOT TO BILL' AND date < ? " +
                        "AND ordo_id in (SELECT _id FROM ORDONNANCE where ordo_id = ?)";

        Cursor c = db.rawQuery(query, new String[]{String.valueOf(kine_login), String.valueOf(bilan), String.valueOf(lOrdonnanceId)});

        int nb = c.getCount();
        c.moveToFirst();

        for (int ind = 0; ind < nb; ind++) {
            res.add(Seance.fromDBCursor(c));
            c.moveToNext();
        }

        c.close();
        db.close();

        return res;
    }

    // ========================== VEHICULE ============================
    public Vehicule getVehiculeById(long id, SQLiteDatabase db) {
        // Uses the caller's handle and leaves it open. It returns null when no VEHICULE row has
        // this _id.
        Vehicule res = null;

        String query = "SELECT "
                + " * "
                + " FROM VEHICULE where _id = " + id;

        Cursor c = db.rawQuery(query, null);

        if (c.moveToFirst()) {
            res = Vehicule.fromDBCursor(c);
        }
        c.close();
        return res;
    }

    public Vehicule getVehiculeByServerId(long id) {
        // Looks up a vehicle by server id and returns the first match or null.
        Vehicule res = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT "
                + " * "
                + " FROM VEHICULE where server_id = " + id;

        Cursor c = db.rawQuery(query, null);

        if (c.moveToFirst()) {
            res = Vehicule.fromDBCursor(c);
        }

        c.close();
        db.close();

        return res;
    }

    public ArrayList<Vehicule> getAllVehicules() {
        ArrayList<Vehicule> res = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        // NOT is_deleted keeps rows whose flag is 0. A NULL flag makes the test NULL, so such rows
        // are left out as well. No order is set.
        String query = String.format("SELECT * FROM VEHICULE WHERE NOT is_deleted");

        Cursor c = db.rawQuery(query, null);

        int nb = c.getCount();
        c.moveToFirst();

        for (int ind = 0; ind < nb; ind++) {
            res.add(Vehicule.fromDBCursor(c));
            c.moveToNext();
        }

        c.close();
        db.close();

        return res;
    }

    /**
     * Inserts a vehicle, returns its local _id, and queues an ADD unless fromServer.
     */
    public long saveVehicule(Vehicule vehicule, boolean fromServer) {
        SQLiteDatabase db = this.getWritableDatabase();
        long id = db.insert("VEHICULE", null, vehicule.dbValues());
        db.close();
        if (!fromServer) saveObjectToPush("VEHICULE", id, CRUDenum.ADD);
        return id;
    }

    /**
     * Matches on server_id. The queued UPDATE carries the local _id.
     */
    public void updateVehiculeByServerID(Vehicule vehicule, boolean fromServer) {
        SQLiteDatabase db = this.getWritableDatabase();
        String where = "server_id = " + vehicule.serverId;
        db.update("VEHICULE", vehicule.dbValuesNoServerId(), where, null);
        db.close();
        if (!fromServer) saveObjectToPush("VEHICULE", vehicule.id, CRUDenum.UPDATE);
    }

    /**
     * Matches on the local _id, so it works before a server id exists.
     */
    public void updateVehiculeById(Vehicule vehicule, boolean fromServer) {
        SQLiteDatabase db = this.getWritableDatabase();
        String where = "_id = " + vehicule.id;
        db.update("VEHICULE", vehicule.dbValuesNoServerId(), where, null);
        db.close();
        if (!fromServer) saveObjectToPush("VEHICULE", vehicule.id, CRUDenum.UPDATE);
    }

    // ========================== TRAJET ============================
    public Trajet getTrajetById(long id, SQLiteDatabase db) {
        // Uses the caller's handle and leaves it open. It returns null when no TRAJET row has this
        // _id.
        Trajet res = null;

        String query = "SELECT "
                + " * "
                + " FROM TRAJET where _id = " + id;

        Cursor c = db.rawQuery(query, null);

        if (c.moveToFirst()) {
            res = Trajet.fromDBCursor(c);
        }
        c.close();
        return res;
    }

    public Trajet getTrajetByServerId(long id) {
        // Looks up a trajet by server id and returns the first match or null.
        Trajet res = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT "
                + " * "
                + " FROM TRAJET where server_id = " + id;

        Cursor c = db.rawQuery(query, null);

        if (c.moveToFirst()) {
            res = Trajet.fromDBCursor(c);
        }

        c.close();
        db.close();

        return res;
    }

    public ArrayList<Trajet> getAllTrajetsByBonTransportId(long bonTransportId) {
        ArrayList<Trajet> res = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        // Lists a bon's trajets, latest departure first.
        String query = String.format("SELECT * FROM TRAJET where bon_transport_id = %s ORDER BY date_depart DESC", bonTransportId);
        Cursor c = db.rawQuery(query, null);
        int nb = c.getCount();
        c.moveToFirst();

        for (int ind = 0; ind < nb; ind++) {
            res.add(Trajet.fromDBCursor(c));
            c.moveToNext();
        }

        c.close();
        db.close();

        return res;
    }

    public ArrayList<Trajet> getAllTrajetsWithoutBtByPatiendId(long lPatientId) {
        ArrayList<Trajet> res = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        // bon_transport_id <= 0 leaves out rows where it is NULL, because the comparison gives
        // NULL. The quoted patient id is converted by column affinity.
        String query = String.format("SELECT * FROM TRAJET where bon_transport_id <= 0 AND patient_id = '%s' ORDER BY date_depart DESC", lPatientId);
        Cursor c = db.rawQuery(query, null);

        int nb = c.getCount();
        c.moveToFirst();

        for (int ind = 0; ind < nb; ind++) {
            res.add(Trajet.fromDBCursor(c));
            c.moveToNext();
        }

        c.close();
        db.close();

        return res;
    }

    /**
     * Inserts a trajet, returns its local _id, and queues an ADD unless fromServer.
     */
    public long saveTrajet(Trajet trajet, boolean fromServer) {
        SQLiteDatabase db = this.getWritableDatabase();
        long id = db.insert("TRAJET", null, trajet.dbValues());
        db.close();
        if (!fromServer) saveObjectToPush("TRAJET", id, CRUDenum.ADD);
        return id;
    }

    /**
     * Matches on server_id. The queued UPDATE carries the local _id.
     */
    public void updateTrajetByServerID(Trajet trajet, boolean fromServer) {
        SQLiteDatabase db = this.getWritableDatabase();
        String where = "server_id = " + trajet.serverId;
        db.update("TRAJET", trajet.dbValuesNoServerId(), where, null);
        db.close();
        if (!fromServer) saveObjectToPush("TRAJET", trajet.id, CRUDenum.UPDATE);
    }

    /**
     * Matches on the local _id, so it works before a server id exists.
     */
    public void updateTrajetById(Trajet trajet, boolean fromServer) {
        SQLiteDatabase db = this.getWritableDatabase();
        String where = "_id = " + trajet.id;
        db.update("TRAJET", trajet.dbValuesNoServerId(), where, null);
        db.close();
        if (!fromServer) saveObjectToPush("TRAJET", trajet.id, CRUDenum.UPDATE);
    }

    /**
     * Same three-case queue handling as deleteDocument: drop UPDATE, then drop ADD for a
     * never-sent trajet or queue a DELETE carrying serverId.
     */
    public void deleteTrajet(Trajet trajet, boolean fromServer) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("TRAJET", "_id = " + trajet.id, null);
        db.close();
        if (!fromServer) deleteObjectToPush("TRAJET", trajet.id, CRUDenum.UPDATE);
        if (!fromServer && trajet.serverId <= 0) deleteObjectToPush("TRAJET", trajet.id, CRUDenum.ADD);
        else if (!fromServer) saveObjectToPush("TRAJET", trajet.serverId, CRUDenum.DELETE);
    }

    /**
     * Uses the same not-billed test as getAllPatientsWithTrajetsNotBilled, limited to one patient.
     * A count query always yields a row.
     */
    public int countTrajetsNotBilledByPatientId(long lPatientId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = String.format("SELECT count(*) FROM TRAJET where patient_id = '%s' AND bon_transport_id > 0 " +
                "AND statut = 'NOT TO BILL' AND (document_id > 0 OR (lieu_arrivee <>'' AND date_arrivee >0 AND kilometrage > 0))", lPatientId);

        Cursor cursor = db.rawQuery(query, null);

        cursor.moveToFirst();
        int res = cursor.getInt(0);
        cursor.close();
        db.close();

        return res;
    }

    public ArrayList<Trajet> getAllTrajetsNotBilledByPatientId(long lPatientId) {
        ArrayList<Trajet> res = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        // List form of countTrajetsNotBilledByPatientId with the same filter. No ORDER BY is
        // given, so row order is whatever SQLite returns.
        String query = String.format("SELECT * FROM TRAJET where patient_id = '%s' AND bon_transport_id > 0 AND statut = 'NOT TO BILL'"
                + " AND (document_id > 0 OR (lieu_arrivee <>'' AND date_arrivee >0 AND kilometrage > 0))", lPatientId);

        Cursor c = db.rawQuery(query, null);

        int nb = c.getCount();
        c.moveToFirst();

        for (int ind = 0; ind < nb; ind++) {
            res.add(Trajet.fromDBCursor(c));
            c.moveToNext();
        }

        c.close();
        db.close();

        return res;
    }


    // ========================== BON DE TRANSPORT ============================
    public BonDeTransport getBonDeTransportById(long id, SQLiteDatabase db) {
        // Uses the caller's handle and leaves it open. It returns null when no BON_DE_TRANSPORT
        // row has this _id.
        BonDeTransport res = null;

        String query = "SELECT "
                + " * "
                + " FROM BON_DE_TRANSPORT where _id = " + id;

        Cursor c = db.rawQuery(query, null);

        if (c.moveToFirst()) {
            res = BonDeTransport.fromDBCursor(c);
        }
        c.close();
        return res;
    }

    public BonDeTransport getBonDeTransportByServerId(long id) {
        // Looks up a bon by server id and returns the first match or null.
        BonDeTransport res = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT "
                + " * "
                + " FROM BON_DE_TRANSPORT where server_id = " + id;

        Cursor c = db.rawQuery(query, null);

        if (c.moveToFirst()) {
            res = BonDeTransport.fromDBCursor(c);
        }

        c.close();
        db.close();

        return res;
    }


    public ArrayList<BonDeTransport> getAllBonDeTransportByPatientId(long lPatientId) {

        ArrayList<BonDeTransport> res = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Lists every bon of a patient, in no set order.
        String query = String.format("SELECT * FROM BON_DE_TRANSPORT where patient_id = %s", lPatientId);
        Cursor c = db.rawQuery(query, null);
        int nb = c.getCount();
        c.moveToFirst();

        for (int ind = 0; ind < nb; ind++) {
            res.add(BonDeTransport.fromDBCursor(c));
            c.moveToNext();
        }

        c.close();
        db.close();

        return res;
    }

    /**
     * Inserts a bon, returns its local _id, and queues an ADD unless fromServer.
     */
    public long saveBonDeTransport(BonDeTransport bonDeTransport, boolean fromServer) {
        SQLiteDatabase db = this.getWritableDatabase();
        long id = db.insert("BON_DE_TRANSPORT", null, bonDeTransport.dbValues());
        db.close();
        if (!fromServer) saveObjectToPush("BON_DE_TRANSPORT", id, CRUDenum.ADD);
        return id;
    }

    public void updateBonDeTransportByServerID(BonDeTransport bonDeTransport, boolean fromServer) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Matches on server_id. The queued UPDATE carries the local _id.
        String where = "server_id = " + bonDeTransport.serverId;
        db.update("BON_DE_TRANSPORT", bonDeTransport.dbValuesNoServerId(), where, null);
        db.close();
        if (!fromServer)
            saveObjectToPush("BON_DE_TRANSPORT", bonDeTransport.id, CRUDenum.UPDATE);
    }

    public void updateBonDeTransportById(BonDeTransport bonDeTransport, boolean fromServer) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Matches on the local _id, so it works before a server id exists.
        String where = "_id = " + bonDeTransport.id;
        db.update("BON_DE_TRANSPORT", bonDeTransport.dbValuesNoServerId(), where, null);
        db.close();
        if (!fromServer)
            saveObjectToPush("BON_DE_TRANSPORT", bonDeTransport.id, CRUDenum.UPDATE);
    }

    /**
     * Same three-case queue handling as deleteDocument, under the BON_DE_TRANSPORT name.
     */
    public void deleteBonDeTransport(BonDeTransport bonDeTransport, boolean fromServer) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("BON_DE_TRANSPORT", "_id = " + bonDeTransport.id, null);
        db.close();
        if (!fromServer) deleteObjectToPush("BON_DE_TRANSPORT", bonDeTransport.id, CRUDenum.UPDATE);
        if (!fromServer && bonDeTransport.serverId <= 0) deleteObjectToPush("BON_DE_TRANSPORT", bonDeTransport.id, CRUDenum.ADD);
        else if (!fromServer) saveObjectToPush("BON_DE_TRANSPORT", bonDeTransport.serverId, CRUDenum.DELETE);
    }

    // ========================== CONDUCTEUR ============================
    public Conducteur getConducteurByNomAndPrenom(String nom, String prenom) {
        // Matches nom and prenom exactly. The default binary collation makes the match
        // case-sensitive. It returns the first match or null.
        Conducteur res = null;

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM CONDUCTEUR where nom = ? AND prenom = ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(nom), String.valueOf(prenom)});

        if (cursor.moveToFirst()) {
            res = Conducteur.fromDBCursor(cursor);
        }

        cursor.close();
        db.close();
        return res;
    }

    public ArrayList<Conducteur> getAllConducteurs() {
        ArrayList<Conducteur> res = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        // String.format has no arguments and only returns the query. Rows are sorted by nom alone.
        String query = String.format("SELECT * FROM CONDUCTEUR ORDER BY nom ASC");
        Cursor c = db.rawQuery(query, null);

        int nb = c.getCount();
        c.moveToFirst();

        for (int ind = 0; ind < nb; ind++) {
            res.add(Conducteur.fromDBCursor(c));
            c.moveToNext();

        }
        c.close();
        db.close();
        return res;
    }

    public long saveConducteur(Conducteur conducteur) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Local-only insert that queues nothing, since CONDUCTEUR has no server_id column to
        // receive an id.
        long id = db.insert("CONDUCTEUR", null, conducteur.dbValues());
        db.close();
        return id;
    }

    public boolean isConducteurExist(String nom, String prenom) {
        boolean res;
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT EXISTS (SELECT * FROM CONDUCTEUR WHERE nom = ? AND prenom = ?)";

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(nom), String.valueOf(prenom)});

        // EXISTS always yields one row holding 1 or 0, so moveToNext lands on it and the result is
        // true only when that value is 1.
        res = cursor.moveToNext() && cursor.getLong(0) == 1;
        cursor.close();
        db.close();

        return res;
    }

    // ========================== SERVER UPDATE ============================
    public void updateServerID(long id, String server_id) {

        // Long.parseLong throws NumberFormatException for text that is not a number. The queue
        // entry must still exist when this runs, so call it before deleteObjectToPushByID removes
        // that entry.
        long serverId = Long.parseLong(server_id);
        ObjectsToPush newObjectToPush = getOneObjectToPush(id);

        updateServerId(newObjectToPush.tableName, serverId, newObjectToPush.idRow);
    }

    public void updateServerId(String tableName, long serverId, long idRow) {

        // Writes the server id onto the row whose local _id is idRow. For any name other than
        // ORDO, the name is used directly as the table.
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("server_id", serverId);
        String where = "_id = " + idRow;
        if (tableName.equals("ORDO"))
            tableName = "ORDONNANCE";

        db.update(tableName, cv, where, null);
        db.close();
    }

    private CRUDenum stringToCrudEnum(String action) {

        // Compares against the enum names stored by saveObjectToPush. Any other text gives null,
        // and a null action throws on equals.
        if (action.equals(CRUDenum.ADD.name()))
            return CRUDenum.ADD;

        if (action.equals(CRUDenum.DELETE.name()))
            return CRUDenum.DELETE;

        if (action.equals(CRUDenum.UPDATE.name()))
            return CRUDenum.UPDATE;

        return null;
    }

    public Object getRow(ObjectsToPush objectsToPush) {
        // Picks the loader by the entry's table name and returns the local row for idRow, or null
        // when the name is not listed. Each branch passes a handle from getReadableDatabase that
        // stays open.
        Object res = null;
        if (objectsToPush.tableName.equals("PATIENT")) {
            res = getPatientById(objectsToPush.idRow, getReadableDatabase());
        }
        if (objectsToPush.tableName.equals("DOCUMENT")) {
            res = getDocumentById(objectsToPush.idRow, getReadableDatabase());
        }
        if (objectsToPush.tableName.equals("ORDO")) {
            res = getOrdoById(objectsToPush.idRow, getReadableDatabase());
        }
        if (objectsToPush.tableName.equals("SEANCE")) {
            res = getSeanceById(objectsToPush.idRow, getReadableDatabase());
        }
        if (objectsToPush.tableName.equals("VEHICULE")) {
            res = getVehiculeById(objectsToPush.idRow, getReadableDatabase());
        }
        if (objectsToPush.tableName.equals("BON_DE_TRANSPORT")) {
            res = getBonDeTransportById(objectsToPush.idRow, getReadableDatabase());
        }
        if (objectsToPush.tableName.equals("TRAJET")) {
            res = getTrajetById(objectsToPush.idRow, getReadableDatabase());
        }


        return res;
    }

    /**
     * Drops every table, including the legacy ORDO, then recreates the current schema, so all
     * local data and queued actions are lost. DROP TABLE IF EXISTS keeps this working on an empty
     * file.
     */
    public void resetDatabase(SQLiteDatabase db) {
        //Reset all user data, SETTING ...
        db.execSQL("DROP TABLE IF EXISTS SETTING");
        db.execSQL("DROP TABLE IF EXISTS PATIENT");
        db.execSQL("DROP TABLE IF EXISTS DOCUMENT");
        db.execSQL("DROP TABLE IF EXISTS ORDO");
        db.execSQL("DROP TABLE IF EXISTS ORDONNANCE");
        db.execSQL("DROP TABLE IF EXISTS SEANCE");
        db.execSQL("DROP TABLE IF EXISTS VEHICULE");
        db.execSQL("DROP TABLE IF EXISTS TRAJET");
        db.execSQL("DROP TABLE IF EXISTS BON_DE_TRANSPORT");
        db.execSQL("DROP TABLE IF EXISTS CONDUCTEUR");
        db.execSQL("DROP TABLE IF EXISTS OBJECTS_TO_PUSH");

        // Tables are created before InitDatabaseUtils.initdb runs, so that seeding step finds them
        // in place.
        db.execSQL(SETTING_CREATE);
        db.execSQL(PATIENT_CREATE);
        db.execSQL(DOCUMENT_CREATE);
        db.execSQL(ORDONNANCE_CREATE);
        db.execSQL(SEANCE_CREATE);
        db.execSQL(VEHICULE_CREATE);
        db.execSQL(TRAJET_CREATE);
        db.execSQL(BON_DE_TRANSPORT_CREATE);
        db.execSQL(CONDUCTEUR_CREATE);
        db.execSQL(OBJECTS_TO_PUSH_CREATE);

        InitDatabaseUtils.initdb(db);
    }

    public HashMap extractAllDb() {
        // Builds one text dump per table, keyed by table name, and logs each one to Crashlytics.
        // If a row fails, the map holds only the tables finished before it.
        HashMap table = new HashMap<>();
        Cursor cursor = null;

        try {
            SQLiteDatabase db = this.getReadableDatabase();

            //SETTING
            String strSETTING = "SETTING" + "(key, value)\\n";
            cursor = db.rawQuery("Select key, value from SETTING", null);
            while (cursor.moveToNext()) {
                strSETTING += cursor.getString(0);
                strSETTING += ";";
                // the user token is not written to the dump
                strSETTING += "user_token".equals(cursor.getString(0)) ? "***" : cursor.getString(1);
                strSETTING += ";";
                strSETTING += "\\n";
            }
            cursor.close();
            table.put("SETTING", strSETTING);
            // Crashlytics log lines are kept and sent along with the next recorded exception,
            // which recordException at the end provides.
            FirebaseCrashlytics.getInstance().log("Extracting DB -" + "SETTING : " + strSETTING);

            //PATIENT
            String strPATIENT = "\\nPATIENT" + "(id, nom, prenom, dateDeNaissance, commentaire, statut, modificationDate, serverId";
            cursor = db.rawQuery("Select * from PATIENT", null);
            while (cursor.moveToNext()) {
                strPATIENT += cursor.getInt(0); //id
                strPATIENT += ";";
                // nom is upper-cased here. A NULL nom makes toUpperCase throw, which ends the dump
                // in the catch. Only columns 0 to 7 are written, so telephone and adresse are left
                // out.
                strPATIENT += cursor.getString(1).toUpperCase(Locale.FRANCE); //nom
                strPATIENT += ";";
                strPATIENT += cursor.getString(2); //prenom
                strPATIENT += ";";
                strPATIENT += cursor.getLong(3); //dateDeNaissance
                strPATIENT += ";";
                strPATIENT += cursor.getString(4); //commentaire
                strPATIENT += ";";
                strPATIENT += cursor.getString(5); //statut
                strPATIENT += ";";
                strPATIENT += cursor.getLong(6); //modification_date
                strPATIENT += ";";
                strPATIENT += cursor.getLong(7); //serverId
                strPATIENT += ";";
                strPATIENT += "\\n";
            }
            cursor.close();
            table.put("PATIENT", strPATIENT);
            FirebaseCrashlytics.getInstance().log("Extracting DB -" + "PATIENT : " + strPATIENT);

            //DOCUMENT
            String strDOCUMENT = "DOCUMENT" + "(id, fichier, commentaire, dateDePrise, genre, patientId, fichierLocal, serverId, isSync)";
            cursor = db.rawQuery("Select * from DOCUMENT", null);
            while (cursor.moveToNext()) {
                strDOCUMENT += cursor.getInt(0); //id
                strDOCUMENT += ";";
                strDOCUMENT += cursor.getString(1); //nom du fichier
                strDOCUMENT += ";";
                strDOCUMENT += cursor.getString(2); //commentaire
                strDOCUMENT += ";";
                strDOCUMENT += cursor.getLong(3); //dateDePrise
                strDOCUMENT += ";";
                strDOCUMENT += cursor.getString(4); //genre
                strDOCUMENT += ";";
                strDOCUMENT += cursor.getInt(5); //patientId
                strDOCUMENT += ";";
                strDOCUMENT += cursor.getString(6); //nom du fichier local
                strDOCUMENT += ";";
                // Column 7, modification_date, is skipped here, which matches the header written
                // above.
                strDOCUMENT += cursor.getLong(8);// serverId
                strDOCUMENT += ";";
                strDOCUMENT += cursor.getInt(9);// isSync
                strDOCUMENT += ";";
                strDOCUMENT += "\\n";
            }
            cursor.close();
            table.put("DOCUMENT", strDOCUMENT);
            FirebaseCrashlytics.getInstance().log("Extracting DB -" + "DOCUMENT : " + strDOCUMENT);

            //ORDONNANCE
            String strORDONNANCE = "ORDO" + "(id, kine, titre, base, coef, supplement, nbSeances, dateDerniereModification, dateCreation, " +
                    "dateDeletion, patientId, documentId, serverId, isArchived, kineLogin, deplacement)";
            cursor = db.rawQuery("Select * from ORDONNANCE", null);
            while (cursor.moveToNext()) {
                // ORDONNANCE is written column by column through getString, so every stored value
                // appears, with NULL printed as null.
                for (int i = 0; i < cursor.getColumnCount(); i++) strORDONNANCE += cursor.getString(i) + ";";
                strORDONNANCE += "\\n";
            }
            cursor.close();
            table.put("ORDONNANCE", strORDONNANCE);
            FirebaseCrashlytics.getInstance().log("Extracting DB -" + "ORDONNANCE : " + strORDONNANCE);

            //SEANCE
            String strSEANCE = "SEANCE" + "(id, date, statut, dateDerniereModification, dateDeletion, ordoId, serverId)";
            cursor = db.rawQuery("Select * from SEANCE", null);
            while (cursor.moveToNext()) {
                strSEANCE += cursor.getLong(0); //id
                strSEANCE += ";";
                strSEANCE += cursor.getLong(1); //date
                strSEANCE += ";";
                strSEANCE += cursor.getString(2); //statut
                strSEANCE += ";";
                strSEANCE += cursor.getLong(3); //dateDerniereModification
                strSEANCE += ";";
                strSEANCE += cursor.getLong(4); //dateDeletion
                strSEANCE += ";";
                strSEANCE += cursor.getLong(5); //ordoId
                strSEANCE += ";";
                strSEANCE += cursor.getLong(6);// serverId
                strSEANCE += ";";
                strSEANCE += "\\n";
            }
            cursor.close();
            table.put("SEANCE", strSEANCE);
            FirebaseCrashlytics.getInstance().log("Extracting DB -" + "SEANCE : " + strSEANCE);

            //VEHICULE
            String strVEHICULE = "VEHICULE" + "(id, marque, modele, immatriculation, isDeleted, dateDerniereModification, dateCreation, dateDeletion, serverId)";
            cursor = db.rawQuery("Select * from VEHICULE", null);
            while (cursor.moveToNext()) {
                strVEHICULE += cursor.getLong(0); //id
                strVEHICULE += ";";
                strVEHICULE += cursor.getString(1); //marque
                strVEHICULE += ";";
                strVEHICULE += cursor.getString(2); //modele
                strVEHICULE += ";";
                strVEHICULE += cursor.getString(3); //vehicule_immatriculation
                strVEHICULE += ";";
                strVEHICULE += cursor.getInt(4); //is_deleted
                strVEHICULE += ";";
                strVEHICULE += cursor.getLong(5); //modification_date
                strVEHICULE += ";";
                strVEHICULE += cursor.getLong(6); //date_creation
                strVEHICULE += ";";
                strVEHICULE += cursor.getLong(7); //date_deletion
                strVEHICULE += ";";
                strVEHICULE += cursor.getLong(8); //server_id
                strVEHICULE += ";";
                strVEHICULE += "\\n";
            }
            cursor.close();
            table.put("VEHICULE", strVEHICULE);
            FirebaseCrashlytics.getInstance().log("Extracting DB -" + "VEHICULE : " + strVEHICULE);

            //TRAJET
            String strTRAJET = "TRAJET" + "(id, lieuDepart, dateDepart, lieuArrivee, dateArrivee, priseEnCharge, kilometrage, attente, peage," +
                    " isSimultane, statut, dateDerniereModification, dateCreation, dateDeletion, patientId, bonDeTransportId, vehiculeId, documentId, serverId, isTPMR)";
            cursor = db.rawQuery("Select * from TRAJET", null);
            while (cursor.moveToNext()) {
                strTRAJET += cursor.getLong(0); //id
                strTRAJET += ";";
                strTRAJET += cursor.getString(1); //lieu depart
                strTRAJET += ";";
                strTRAJET += cursor.getLong(2); //date depart
                strTRAJET += ";";
                strTRAJET += cursor.getString(3); //lieu arrivee
                strTRAJET += ";";
                strTRAJET += cursor.getLong(4); //date arrivee
                strTRAJET += ";";
                strTRAJET += (float) cursor.getDouble(5); //priseEnCharge
                strTRAJET += ";";
                strTRAJET += (float) cursor.getDouble(6); //kilometrage
                strTRAJET += ";";
                strTRAJET += (float) cursor.getDouble(7); //attente
                strTRAJET += ";";
                strTRAJET += (float) cursor.getDouble(8); //peage
                strTRAJET += ";";
                strTRAJET += cursor.getInt(9); //TRAJET_IS_simultane
                strTRAJET += ";";
                strTRAJET += cursor.getString(10); //TRAJET_STATUT
                strTRAJET += ";";
                strTRAJET += cursor.getLong(11); //TRAJET_modification_date
                strTRAJET += ";";
                strTRAJET += cursor.getLong(12); //TRAJET_date_creation
                strTRAJET += ";";
                strTRAJET += cursor.getLong(13); //TRAJET_date_deletion
                strTRAJET += ";";
                strTRAJET += cursor.getLong(14); //TRAJET_patient_id
                strTRAJET += ";";
                strTRAJET += cursor.getLong(15); //TRAJET_bon_de_transport_id
                strTRAJET += ";";
                strTRAJET += cursor.getLong(16); //TRAJET_vehicule_id
                strTRAJET += ";";
                strTRAJET += cursor.getLong(17); //TRAJET_document_id
                strTRAJET += ";";
                strTRAJET += cursor.getLong(18); //TRAJET_server_id
                strTRAJET += ";";
                strTRAJET += cursor.getLong(19); //TRAJET_is_tpmr
                strTRAJET += ";";
                strTRAJET += "\\n";
            }
            cursor.close();
            table.put("TRAJET", strTRAJET);
            FirebaseCrashlytics.getInstance().log("Extracting DB -" + "TRAJET : " + strTRAJET);

            //BON_DE_TRANSPORT
            String strBON_DE_TRANSPORT = "BON_DE_TRANSPORT" + "(id, titre, nomAutreConducteur, prenomAutreConducteur, nbTrajets, dateDerniereModification, " +
                    "dateCreation, dateDeletion, patientId, documentId, serverId, duree)";
            cursor = db.rawQuery("Select * from BON_DE_TRANSPORT", null);
            while (cursor.moveToNext()) {
                strBON_DE_TRANSPORT += cursor.getLong(0); //id
                strBON_DE_TRANSPORT += ";";
                strBON_DE_TRANSPORT += cursor.getString(1); //titre
                strBON_DE_TRANSPORT += ";";
                strBON_DE_TRANSPORT += cursor.getString(2); //nom autre conducteur
                strBON_DE_TRANSPORT += ";";
                strBON_DE_TRANSPORT += cursor.getString(3); //prenom autre conducteur
                strBON_DE_TRANSPORT += ";";
                strBON_DE_TRANSPORT += cursor.getInt(4); //nombre de trajets
                strBON_DE_TRANSPORT += ";";
                strBON_DE_TRANSPORT += cursor.getLong(5); //date derniere modification
                strBON_DE_TRANSPORT += ";";
                strBON_DE_TRANSPORT += cursor.getLong(6); //date creation
                strBON_DE_TRANSPORT += ";";
                strBON_DE_TRANSPORT += cursor.getLong(7); //date deletion
                strBON_DE_TRANSPORT += ";";
                strBON_DE_TRANSPORT += cursor.getLong(8); //patient id
                strBON_DE_TRANSPORT += ";";
                strBON_DE_TRANSPORT += cursor.getLong(9); //document id
                strBON_DE_TRANSPORT += ";";
                strBON_DE_TRANSPORT += cursor.getLong(10); //server id
                strBON_DE_TRANSPORT += ";";
                strBON_DE_TRANSPORT += cursor.getString(11); //durée
                strBON_DE_TRANSPORT += "\\n";
            }
            cursor.close();
            table.put("BON_DE_TRANSPORT", strBON_DE_TRANSPORT);
            FirebaseCrashlytics.getInstance().log("Extracting DB -" + "BON_DE_TRANSPORT : " + strBON_DE_TRANSPORT);

            //OBJECTS TO PUSH
            String strOBJECTS_TO_PUSH = "OBJECTS_TO_PUSH" + "(id, tableName, idRow, action)";
            cursor = db.rawQuery("Select * from OBJECTS_TO_PUSH", null);
            while (cursor.moveToNext()) {
                strOBJECTS_TO_PUSH += cursor.getLong(0); //id
                strOBJECTS_TO_PUSH += ";";
                strOBJECTS_TO_PUSH += cursor.getString(1); //table name
                strOBJECTS_TO_PUSH += ";";
                strOBJECTS_TO_PUSH += cursor.getInt(2); //row id
                strOBJECTS_TO_PUSH += ";";
                strOBJECTS_TO_PUSH += cursor.getString(3); //action
                strOBJECTS_TO_PUSH += ";";
                strOBJECTS_TO_PUSH += "\\n";
            }
            // The map entry is added before the last cursor is closed. On success, the helper's
            // database is closed just below.
            table.put("OBJECTS_TO_PUSH", strOBJECTS_TO_PUSH);
            FirebaseCrashlytics.getInstance().log("Extracting DB -" + "OBJECTS_TO_PUSH : " + strOBJECTS_TO_PUSH);

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log("Exception while extracting DB : " + e.getMessage());
            // the cursor and the database still open when a row failed
            if (cursor != null) cursor.close();
            // close() on the helper closes the database that was opened in the try block, whose
            // local variable cannot be reached here.
            close();
        }
        // Runs on success and on failure alike, so every call reports a non-fatal exception that
        // carries the logged dumps.
        FirebaseCrashlytics.getInstance().recordException(new Exception("Extracting DB"));
        return table;
    }


    // ======================= VEHICULE ====================
    public boolean canDeleteVehicule(long vehiculeId) {
        // True when no trajet at all refers to this vehicle's local _id.
        return getTrajetsByVehiculeId(vehiculeId).size() <= 0;
    }

    /**
     * Loads full TRAJET rows for one vehicle. canDeleteVehicule only uses how many there are.
     */
    private ArrayList<Trajet> getTrajetsByVehiculeId(long vehiculeId) {
        ArrayList<Trajet> res = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        String query = String.format("SELECT * FROM TRAJET where vehicule_id = %s", vehiculeId);
        Cursor c = db.rawQuery(query, null);

        int nb = c.getCount();
        c.moveToFirst();

        for (int ind = 0; ind < nb; ind++) {
            res.add(Trajet.fromDBCursor(c));
            c.moveToNext();
        }

        c.close();
        db.close();

        return res;
    }


    // *************************** UTILS ****************************
    private int boolToInt(boolean bool) {
        // Maps true to 1 and false to 0, the form used for the INTEGER flag columns.
        return bool ? 1 : 0;
    }

    private boolean intToBool(int bool_int) {
        // Only the value 1 counts as true. A stored 2 or -1 reads as false.
        return bool_int == 1;
    }
}
