/*
 * Synchronises the local SQLite data with the server in two phases: it first sends queued local
 * changes (push), then applies the server's deletions and updates (pull). doSync and
 * doSyncWithPatient only open SynchroActivity when the device is online and no sync is running.
 * doSyncFromActivity does the actual work and stores databaseUtils and database in static fields
 * that push, pull, JsonToObject and objectToPushToJson all read, so those helpers depend on it
 * having run first. Two volatile flags stop a new sync from starting while one is underway. The
 * pull deletes rows before it updates them, and it stores the new sync timestamp only after both
 * steps succeed.
 */
package com.dradedor.cofidoc.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.dradedor.cofidoc.activities.LoginActivity;
import com.dradedor.cofidoc.activities.SynchroActivity;
import com.dradedor.cofidoc.models.BonDeTransport;
import com.dradedor.cofidoc.models.Document;
import com.dradedor.cofidoc.models.ObjectsToPush;
import com.dradedor.cofidoc.models.Ordo;
import com.dradedor.cofidoc.models.Patient;
import com.dradedor.cofidoc.models.Seance;
import com.dradedor.cofidoc.models.Trajet;
import com.dradedor.cofidoc.models.Vehicule;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncUtils {

    /**
     * Replaced on every doSyncFromActivity call and shared by every helper below, including the
     * public objectToPushToJson.
     */
    private static DatabaseUtils databaseUtils;
    /**
     * The handle passed to doSyncFromActivity. push and objectToPushToJson read it from here
     * rather than taking it as a parameter.
     */
    private static SQLiteDatabase database;
    /**
     * Set to true when doSyncFromActivity starts work and cleared on every exit path of
     * doSyncFromActivity and pull. It is volatile so that a write on one thread is visible to the
     * guards checked on another.
     */
    private static volatile boolean updateInProgress;
    /**
     * True only while the push phase runs. It is cleared before the pull starts, or together with
     * updateInProgress when the push fails.
     */
    private static volatile boolean pushInProgress;

    /**
     * Returns silently if a sync is running or the device is offline. Otherwise it opens
     * SynchroActivity and closes the caller only when finishActivity is true; the Boolean is
     * unboxed, so it must not be null.
     */
    public static void doSync(Activity activity, Boolean finishActivity) {
        if (updateInProgress || pushInProgress)
            return;
        if (NetworkUtils.isOnline(activity)) {
            activity.startActivity(new Intent(activity, SynchroActivity.class));
            if (finishActivity)
                activity.finish();
        }
    }

    /**
     * Same guards as doSync, but the caller is always finished. The Patient and isKine extras are
     * attached only when patient is non-null, so a null patient starts a plain sync screen.
     */
    public static void doSyncWithPatient(Activity activity, Patient patient, Boolean isKine) {
        if (updateInProgress || pushInProgress)
            return;

        if (NetworkUtils.isOnline(activity)) {
            Intent intent = new Intent(activity, SynchroActivity.class);
            if (patient != null) {
                intent.putExtra("Patient", patient);
                intent.putExtra("isKine", isKine);
            }
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Returns 0 when the pull succeeds, -1 when a sync is already running, the push fails or
     * anything throws, and -2 when the pull fails. Both flags are cleared before every return.
     */
    public static int doSyncFromActivity(Activity activity, SQLiteDatabase _database) {
        try {
            //if sync already in progress -> abort
            if (updateInProgress || pushInProgress) {
                FirebaseUtils.sendLog("SyncUtils", "doSyncFromActivity", "Sync already in progress...", new Exception("Sync in progress"));
                return -1;
            }

            // These statics must be set before push or pull run, because both read them instead of
            // taking parameters.
            databaseUtils = new DatabaseUtils(activity);
            database = _database;
            updateInProgress = true;

            //retreive token and last sync date
            String lastSyncDate = databaseUtils.getLastSyncDate(_database);
            String token = databaseUtils.getUserToken(_database);

            // Setup firebse keys
            FirebaseUtils.setFirebaseKeys(databaseUtils, _database);

            //check if push is needed
            if (databaseUtils.isPushNeeded(_database)) {
                pushInProgress = true;
                boolean push_ko = false;
                // On failure both flags are cleared before returning -1; otherwise every later
                // call would hit the in-progress guard and return early.
                if (!push(activity)) {
                    push_ko = true;
                    updateInProgress = false;
                    pushInProgress = false;
                }
                if (push_ko)
                    return -1;
                // Only the push flag is cleared here. updateInProgress stays true through the
                // pull, which clears it itself.
                pushInProgress = false;
            }

            //pull
            return pull(activity, _database, lastSyncDate, token);
        } catch (Exception e) {
            FirebaseUtils.sendLog("SyncUtils", "doSyncFromActivity",
                    "Error occurred while sync" + e,
                    e);
            // Resets both flags, since the exception may come from the push or the pull phase
            // while either flag is set.
            updateInProgress = false;
            pushInProgress = false;
            return -1;
        }
    }

    /**
     * Posts the token, the last sync date and the default parameters to mobileApi/sync. The
     * response is read as [status code as text, body]. A 200 response whose body applies cleanly
     * returns 0, and a 200 whose body fails returns -2. A 401 or 402 wipes the database, opens the
     * login screen and then falls through to the shared failure exit, like a null response or any
     * other status, returning -2.
     */
    private static int pull(Activity activity, SQLiteDatabase _database, String lastSyncDate, String token) {
        // Get info to start sync
        if (activity instanceof SyncProgress)
            ((SyncProgress) activity).updateSync("Mise à jour des données en cours...");

        // The values are inserted into the query string exactly as they are. infosUser carries
        // whatever WebServicesUtils.getDefaultParams returns.
        String params = String.format("token=%s&lp=%s&infosUser=%s", token, lastSyncDate, WebServicesUtils.getDefaultParams(activity));
        // the user token is masked before logging
        FirebaseUtils.sendLog("SyncUtils", "pull", "Starting to pull with json " + params.replace("token=" + token, "token=***"), null);

        String[] responseDatas = WebServicesUtils.post("mobileApi/sync", params);

        //check response
        if (responseDatas != null && responseDatas[0].equals(String.valueOf(HttpURLConnection.HTTP_OK))) {
            if (JsonToObject(responseDatas[1], activity)) {
                // The 200 branches return before the close call at the end, so the caller's
                // database stays open after a successful or failed apply.
                updateInProgress = false;
                return 0; //sync ok
            } else {
                updateInProgress = false;
                return -2; //sync ko (patient id null)
            }
        } else if (responseDatas != null && (responseDatas[0].equals(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED)) || responseDatas[0].equals(String.valueOf(HttpURLConnection.HTTP_PAYMENT_REQUIRED)))) {
            // The local data is wiped before LoginActivity starts, so the login screen opens on an
            // empty database.
            databaseUtils.resetDatabase(_database);
            Intent gotoLoginIntent = new Intent(activity, LoginActivity.class);
            // The extra tells LoginActivity which case it is: "desactive" for 401 and "group" for
            // 402.
            if (responseDatas[0].equals(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED)))
                gotoLoginIntent.putExtra("desactive", true);
            else
                gotoLoginIntent.putExtra("group", true);
            gotoLoginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(gotoLoginIntent);
        }
        // Reached after a 401 or 402, after a null response and after any other status. It closes
        // the shared database that the caller passed in.
        _database.close();
        updateInProgress = false;
        return -2; //sync ko
    }

    /**
     * Expects a JSON object with "to_delete" and "to_update" objects and a "timestamp" string. A
     * missing key, a bad array entry or any exception from the two manage methods lands in the
     * catch and returns false, which pull maps to -2. The timestamp is saved only after both steps
     * finish, so after a failure the next pull asks again from the old date. Rows already written
     * before the failure are not undone by this method.
     */
    private static boolean JsonToObject(String json, Context context) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject toDeleteObject = jsonObject.getJSONObject("to_delete");
            manageToDelete(context, toDeleteObject);

            JSONObject toUpdateobject = jsonObject.getJSONObject("to_update");
            manageToUpdate(context, toUpdateobject);

            String timestamp = jsonObject.getString("timestamp"); // Recevoir le timestamp
            // The timestamp is stored exactly as the server sent it, and the next pull sends it
            // back as "lp".
            databaseUtils.setLastSyncDate(timestamp);

            FirebaseUtils.sendLog("SyncUtils", "pull", "New lastSyncDate is " + timestamp, null);

            return true;
        } catch (Exception e) {
            // The whole response body is written into the Crashlytics log together with the
            // exception message.
            FirebaseCrashlytics.getInstance().log("Exception (Possible patient id null) : " + json + " --- " + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return false;
    }

    /**
     * Processes seven arrays in a fixed order: patients, ordos, seances, vehicules,
     * bonsDeTransport and trajets, then documents. Every key must be present, because getJSONArray
     * throws JSONException otherwise, and every entry needs a numeric "server_id". Local rows are
     * found by server id, and ids with no local row are skipped, so repeated or unknown ids do
     * nothing.
     */
    private static void manageToDelete(Context context, JSONObject toDeleteObject) throws JSONException {
        TimeMethodDebug methodDebug = new TimeMethodDebug();

        // Récupération du tableau patients
        JSONArray arrayPatients = toDeleteObject.getJSONArray("patients");
        FirebaseUtils.sendLog("SyncUtils", "pull-toDelete", "Patients to delete " + arrayPatients, null);
        for (int i = 0; i < arrayPatients.length(); i++) {
            // Progress is reported only when the context implements SyncProgress. The counter is i
            // + 1 over the array length, so three patients show 1/3, 2/3 and 3/3.
            if (context instanceof SyncProgress)
                ((SyncProgress) context).updateSync(String.format(Locale.getDefault(), "Suppression de patients: %d/%d", i + 1, arrayPatients.length()));

            // An entry that is not a JSON object throws ClassCastException here. That exception
            // reaches JsonToObject's catch and aborts the whole pull.
            JSONObject currentPatientObject = (JSONObject) arrayPatients.get(i);
            Patient curPatient = databaseUtils.getPatientByServerId(currentPatientObject.getLong("server_id"));
            // delete
            if (curPatient != null) {
                databaseUtils.deletePatient(curPatient);
            }
        }

        // Récupération du tableau ordo
        JSONArray arrayOrdos = toDeleteObject.getJSONArray("ordos");
        FirebaseUtils.sendLog("SyncUtils", "pull-toDelete", "Ordonnances to delete " + arrayOrdos, null);
        for (int i = 0; i < arrayOrdos.length(); i++) {
            if (context instanceof SyncProgress)
                ((SyncProgress) context).updateSync(String.format(Locale.getDefault(), "Suppression d'ordonnances: %d/%d", i + 1, arrayOrdos.length()));

            JSONObject currentOrdoObject = (JSONObject) arrayOrdos.get(i);
            Ordo curOrdo = databaseUtils.getOrdoByServerId(currentOrdoObject.getLong("server_id"));
            // delete
            if (curOrdo != null) {
                databaseUtils.deleteOrdo(curOrdo, true);
            }
        }

        // Récupération du tableau séance
        JSONArray arraySeances = toDeleteObject.getJSONArray("seances");
        FirebaseUtils.sendLog("SyncUtils", "pull-toDelete", "Seances to delete " + arraySeances, null);
        for (int i = 0; i < arraySeances.length(); i++) {
            if (context instanceof SyncProgress)
                ((SyncProgress) context).updateSync(String.format(Locale.getDefault(), "Suppression de seances: %d/%d", i + 1, arraySeances.length()));

            JSONObject currentSeanceObject = (JSONObject) arraySeances.get(i);
            Seance curSeance = databaseUtils.getSeanceByServerId(currentSeanceObject.getLong("server_id"));
            // delete
            if (curSeance != null) {
                databaseUtils.deleteSeance(curSeance, true);
            }
        }

        // Récupération du tableau vehicules
        JSONArray arrayVehicules = toDeleteObject.getJSONArray("vehicules");
        FirebaseUtils.sendLog("SyncUtils", "pull-toDelete", "Vehicules to delete " + arrayVehicules, null);
        for (int i = 0; i < arrayVehicules.length(); i++) {
            if (context instanceof SyncProgress)
                ((SyncProgress) context).updateSync(String.format(Locale.getDefault(), "Suppression de vehicules: %d/%d", i + 1, arrayVehicules.length()));

            JSONObject currentVehiculeObject = (JSONObject) arrayVehicules.get(i);
            Vehicule curVehicule = databaseUtils.getVehiculeByServerId(currentVehiculeObject.getLong("server_id"));

            // mark as deleted
            if (curVehicule != null) {
                // Vehicles are not removed. They are flagged isDeleted and written back through
                // the server-id update, while the other six types are deleted outright.
                curVehicule.isDeleted = true;
                databaseUtils.updateVehiculeByServerID(curVehicule, true);
            }
        }

        // Récupération du tableau bondetransport
        JSONArray arrayBonDeTransport = toDeleteObject.getJSONArray("bonsDeTransport");
        FirebaseUtils.sendLog("SyncUtils", "pull-toDelete", "BonsDeTransport to delete " + arrayBonDeTransport, null);
        for (int i = 0; i < arrayBonDeTransport.length(); i++) {
            if (context instanceof SyncProgress)
                ((SyncProgress) context).updateSync(String.format(Locale.getDefault(), "Suppression de bons: %d/%d", i + 1, arrayBonDeTransport.length()));

            JSONObject currentBonObject = (JSONObject) arrayBonDeTransport.get(i);
            BonDeTransport curBon = databaseUtils.getBonDeTransportByServerId(currentBonObject.getLong("server_id"));

            // delete
            if (curBon != null) {
                databaseUtils.deleteBonDeTransport(curBon, true);
            }
        }

        // Récupération du tableau trajet
        JSONArray arrayTrajet = toDeleteObject.getJSONArray("trajets");
        FirebaseUtils.sendLog("SyncUtils", "pull-toDelete", "Trajets to delete " + arrayTrajet, null);
        for (int i = 0; i < arrayTrajet.length(); i++) {
            if (context instanceof SyncProgress)
                ((SyncProgress) context).updateSync(String.format(Locale.getDefault(), "Suppression de trajets: %d/%d", i + 1, arrayTrajet.length()));

            JSONObject currentTrajetObject = (JSONObject) arrayTrajet.get(i);
            Trajet curTrajet = databaseUtils.getTrajetByServerId(currentTrajetObject.getLong("server_id"));
            // delete
            if (curTrajet != null) {
                databaseUtils.deleteTrajet(curTrajet, true);
            }
        }

        // Récupération du tableau document
        JSONArray arrayDocument = toDeleteObject.getJSONArray("documents");
        FirebaseUtils.sendLog("SyncUtils", "pull-toDelete", "Documents to delete " + arrayDocument, null);
        for (int i = 0; i < arrayDocument.length(); i++) {
            if (context instanceof SyncProgress)
                ((SyncProgress) context).updateSync(String.format(Locale.getDefault(), "Suppression de documents: %d/%d", i + 1, arrayDocument.length()));

            JSONObject currentDocumentObject = (JSONObject) arrayDocument.get(i);
            Document curDocument = databaseUtils.getDocumentByServerId(currentDocumentObject.getLong("server_id"));
            // delete local file then database row
            if (curDocument != null) {
                // The file removal is wrapped on its own so that a null fichierLocal, which makes
                // the File constructor throw, or another file error still lets the database row be
                // deleted. The boolean returned by delete is ignored.
                try {
                    File file;
                    if ((file = new File(curDocument.fichierLocal)).exists())
                        file.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                databaseUtils.deleteDocument(curDocument, true);
            }
        }
        // Logs the time spent since methodDebug was created at the top of this method.
        methodDebug.logTimeElapsed("manageToDelete");
    }

    /**
     * Processes patients, documents, ordos, seances, vehicules, bonsDeTransport and trajets, in
     * that order. For each entry it looks up the local row by server_id and parses the server
     * version with the type's fromJson; a null parse is skipped. It inserts when there is no local
     * row and updates by server id when equals reports a difference. When the two are equal it
     * writes nothing, so resending unchanged rows costs only a lookup and a comparison.
     */
    private static void manageToUpdate(Context context, JSONObject toUpdateobject) throws JSONException {
        TimeMethodDebug methodDebug = new TimeMethodDebug();

        // Récupération du tableau patients
        JSONArray arrayPatients = toUpdateobject.getJSONArray("patients");
        FirebaseUtils.sendLog("SyncUtils", "pull-toUpdate", "Patients to update " + arrayPatients, null);
        for (int i = 0; i < arrayPatients.length(); i++) {
            if (context instanceof SyncProgress)
                ((SyncProgress) context).updateSync(String.format(Locale.getDefault(), "Mise à jour des patients: %d/%d", i + 1, arrayPatients.length()));

            JSONObject currentPatientObject = (JSONObject) arrayPatients.get(i);
            Patient curPatient = databaseUtils.getPatientByServerId(currentPatientObject.getLong("server_id"));
            // Unlike most types, Patient and Vehicule are parsed without the context.
            Patient patient = Patient.fromJson(currentPatientObject);
            if (patient != null) {
                // Save patient
                if (curPatient == null) {
                    databaseUtils.savePatient(patient, true);
                } else if (!curPatient.equals(patient)) {
                    databaseUtils.updatePatientByServerID(patient, true);
                }
            }
        }


        // Récupération du tableau document
        JSONArray arrayDocuments = toUpdateobject.getJSONArray("documents");
        FirebaseUtils.sendLog("SyncUtils", "pull-toUpdate", "Documents to update " + arrayDocuments, null);
        for (int i = 0; i < arrayDocuments.length(); i++) {
            if (context instanceof SyncProgress)
                ((SyncProgress) context).updateSync(String.format(Locale.getDefault(), "Mise à jour des documents: %d/%d", i + 1, arrayDocuments.length()));

            JSONObject currentDocumentObject = (JSONObject) arrayDocuments.get(i);
            Document curDocument = databaseUtils.getDocumentByServerId(currentDocumentObject.getLong("server_id"));
            Document document = Document.fromJson(currentDocumentObject, context);
            if (document != null) {
                // Save document
                if (curDocument == null) {
                    databaseUtils.saveDocument(document, true);
                } else if (!curDocument.equals(document)) {
                    // The existing local file path is copied onto the incoming document, so the
                    // update does not replace the stored path with whatever fromJson produced.
                    document.fichierLocal = curDocument.fichierLocal;
                    databaseUtils.updateDocumentByServerID(document, true);
                }
            }
        }

        // Récupération du tableau ordo
        JSONArray arrayOrdos = toUpdateobject.getJSONArray("ordos");
        FirebaseUtils.sendLog("SyncUtils", "pull-toUpdate", "Ordonnances to update " + arrayOrdos, null);
        for (int i = 0; i < arrayOrdos.length(); i++) {
            if (context instanceof SyncProgress)
                ((SyncProgress) context).updateSync(String.format(Locale.getDefault(), "Mise à jour des ordonnances: %d/%d", i + 1, arrayOrdos.length()));

            JSONObject currentOrdoObject = (JSONObject) arrayOrdos.get(i);
            Ordo curOrdo = databaseUtils.getOrdoByServerId(currentOrdoObject.getLong("server_id"));
            Ordo ordo = Ordo.fromJson(currentOrdoObject, context);
            if (ordo != null) {
                // Save ordo
                if (curOrdo == null) {
                    databaseUtils.saveOrdo(ordo, true);
                } else if (!curOrdo.equals(ordo)) {
                    databaseUtils.updateOrdoByServerID(ordo, true);
                }
            }
        }

        // Récupération du tableau séance
        JSONArray arraySeances = toUpdateobject.getJSONArray("seances");
        FirebaseUtils.sendLog("SyncUtils", "pull-toUpdate", "Seances to update " + arraySeances, null);
        for (int i = 0; i < arraySeances.length(); i++) {
            if (context instanceof SyncProgress)
                ((SyncProgress) context).updateSync(String.format(Locale.getDefault(), "Mise à jour des seances: %d/%d", i + 1, arraySeances.length()));

            JSONObject currentSeanceObject = (JSONObject) arraySeances.get(i);
            Seance curSeance = databaseUtils.getSeanceByServerId(currentSeanceObject.getLong("server_id"));
            Seance seance = Seance.fromJson(currentSeanceObject, context);
            if (seance != null) {
                // Save seance
                if (curSeance == null) {
                    databaseUtils.saveSeance(seance, true);
                } else if (!curSeance.equals(seance)) {
                    databaseUtils.updateSeanceByServerID(seance, true);
                }
            }
        }

        // Récupération du tableau vehicules
        JSONArray arrayVehicules = toUpdateobject.getJSONArray("vehicules");
        FirebaseUtils.sendLog("SyncUtils", "pull-toUpdate", "Vehicules to update " + arrayVehicules, null);
        for (int i = 0; i < arrayVehicules.length(); i++) {
            if (context instanceof SyncProgress)
                ((SyncProgress) context).updateSync(String.format(Locale.getDefault(), "Mise à jour des vehicules: %d/%d", i + 1, arrayVehicules.length()));

            JSONObject currentVehiculeObject = (JSONObject) arrayVehicules.get(i);
            Vehicule curVehicule = databaseUtils.getVehiculeByServerId(currentVehiculeObject.getLong("server_id"));
            Vehicule vehicule = Vehicule.fromJson(currentVehiculeObject);
            if (vehicule != null) {
                // Save vehicule
                if (curVehicule == null) {
                    databaseUtils.saveVehicule(vehicule, true);
                } else if (!curVehicule.equals(vehicule)) {
                    databaseUtils.updateVehiculeByServerID(vehicule, true);
                }
            }
        }

        // Récupération du tableau bondetransport
        JSONArray arrayBonDeTransport = toUpdateobject.getJSONArray("bonsDeTransport");
        FirebaseUtils.sendLog("SyncUtils", "pull-toUpdate", "BonsDeTransport to update " + arrayBonDeTransport, null);
        for (int i = 0; i < arrayBonDeTransport.length(); i++) {
            if (context instanceof SyncProgress)
                ((SyncProgress) context).updateSync(String.format(Locale.getDefault(), "Mise à jour des bons: %d/%d", i + 1, arrayBonDeTransport.length()));

            JSONObject currentBonObject = (JSONObject) arrayBonDeTransport.get(i);
            BonDeTransport curBon = databaseUtils.getBonDeTransportByServerId(currentBonObject.getLong("server_id"));
            BonDeTransport bon = BonDeTransport.fromJson(currentBonObject, context);
            if (bon != null) {
                // Save bon
                if (curBon == null) {
                    databaseUtils.saveBonDeTransport(bon, true);
                } else if (!curBon.equals(bon)) {
                    databaseUtils.updateBonDeTransportByServerID(bon, true);
                }
            }
        }

        // Récupération du tableau trajet
        JSONArray arrayTrajets = toUpdateobject.getJSONArray("trajets");
        FirebaseUtils.sendLog("SyncUtils", "pull-toUpdate", "Trajets to update " + arrayTrajets, null);
        for (int i = 0; i < arrayTrajets.length(); i++) {
            if (context instanceof SyncProgress)
                ((SyncProgress) context).updateSync(String.format(Locale.getDefault(), "Mise à jour des trajets: %d/%d", i + 1, arrayTrajets.length()));

            JSONObject currentTrajetObject = (JSONObject) arrayTrajets.get(i);
            Trajet curTrajet = databaseUtils.getTrajetByServerId(currentTrajetObject.getLong("server_id"));
            Trajet trajet = Trajet.fromJson(currentTrajetObject, context);
            if (trajet != null) {
                // Save trajet
                if (curTrajet == null) {
                    databaseUtils.saveTrajet(trajet, true);
                } else if (!curTrajet.equals(trajet)) {
                    databaseUtils.updateTrajetByServerID(trajet, true);
                }
            }
        }
        // Logs the time spent in the whole update phase, across all seven arrays.
        methodDebug.logTimeElapsed("manageToUpdate");
    }

    /**
     * Sends each queued change in list order. DELETE goes to mobileApi/delete, ADD goes to
     * mobileApi/create (documents go with their file when the row exists), and UPDATE goes to
     * mobileApi/update. The return values of the WebServicesUtils calls are not checked here; only
     * a thrown exception makes this method return false. An empty queue returns true without any
     * network call.
     */
    private static boolean push(Activity activity) {
        ArrayList<ObjectsToPush> objectsToPush = databaseUtils.getAllObjectsToPush(database);

        if (!objectsToPush.isEmpty()) {
            FirebaseUtils.sendLog("SyncUtils", "push", "Starting to push " + objectsToPush.size() + " object to push...", null);
            try {
                String json;
                for (int i = 0; i < objectsToPush.size(); i++) {
                    ObjectsToPush objectToPush = objectsToPush.get(i);
                    if (objectToPush != null) {
                        if (activity instanceof SyncProgress)
                            ((SyncProgress) activity).updateSync(String.format(Locale.getDefault(), "Envoi en cours: %d/%d", i + 1, objectsToPush.size()));

                        // Builds the payload before sending. This needs the static databaseUtils
                        // and database set by doSyncFromActivity.
                        json = objectToPushToJson(objectToPush);

                        // A null or empty payload is skipped without a request. For example, a
                        // DELETE queued for PATIENT gets null from objectToPushToJson, because
                        // that method has no delete branch for PATIENT.
                        if (json == null || json.equals(""))
                            continue;
                        FirebaseUtils.sendLog("SyncUtils", "push", "Starting to push object of type " + objectToPush.tableName + " with json " + json + " and action " + objectToPush.action, null);

                        // The actions are separate if statements, not else-if, so each entry is
                        // matched against DELETE, ADD and UPDATE in turn.
                        if (objectToPush.action.equals(CRUDenum.DELETE))
                            WebServicesUtils.push(activity, objectToPush.tableName, json, objectToPush.id, "mobileApi/delete");

                        if (objectToPush.action.equals(CRUDenum.ADD)) {
                            // ADD is handled only for the seven table names checked below. An
                            // entry with any other table name sends nothing.
                            if (objectToPush.tableName.equals("PATIENT")) {
                                WebServicesUtils.push(activity, objectToPush.tableName, json, objectToPush.id, "mobileApi/create");
                            }
                            if (objectToPush.tableName.equals("DOCUMENT")) {
                                FileInputStream inputStream = null;
                                // getRow decides between the file upload and the plain create. The
                                // Document found by idRow is used only if the file cannot be
                                // opened.
                                Object objectToPushRes = databaseUtils.getRow(objectToPush);
                                Document document = databaseUtils.getDocumentById(objectToPush.idRow, database);
                                if (objectToPushRes != null) {
                                    if (activity instanceof SyncProgress)
                                        ((SyncProgress) activity).updateSync("Envoi d'un document en cours... Veuillez patienter.");
                                    // Serialises the row with Gson and reads its "fichier" member.
                                    // String.valueOf gives the JSON text with its quotes, and the
                                    // regex strips one leading and one trailing quote, so
                                    // "\"/sdcard/a.pdf\"" becomes /sdcard/a.pdf. If the member is
                                    // missing the text is "null", the open below fails, and the
                                    // entry takes the fallback branch.
                                    String localPath = String.valueOf(new Gson().toJsonTree(objectToPushRes).getAsJsonObject().get("fichier")).replaceAll("^\"|\"$", "");
                                    try {
                                        // A failed open is recorded in Crashlytics and leaves
                                        // inputStream null instead of aborting the whole push.
                                        inputStream = new FileInputStream(localPath);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                    if (inputStream != null)
                                        WebServicesUtils.pushObjectWithFile(databaseUtils, objectToPush.tableName, json, objectToPush.id, "mobileApi/create", inputStream, objectToPush.idRow);
                                    else { // external file can't be opened -> deleting database line
                                        // When the file cannot be opened, both the queue entry and
                                        // the local document row are removed, so that document is
                                        // not tried again on the next sync.
                                        databaseUtils.deleteObjectToPush(objectToPush.tableName, objectToPush.idRow, objectToPush.action);
                                        databaseUtils.deleteDocument(document, true);
                                    }
                                } else {
                                    // If no row is found, the document is sent as a plain create
                                    // with no file attached.
                                    WebServicesUtils.push(activity, objectToPush.tableName, json, objectToPush.id, "mobileApi/create");
                                }
                            }

                            if (objectToPush.tableName.equals("ORDO")) {
                                WebServicesUtils.push(activity, objectToPush.tableName, json, objectToPush.id, "mobileApi/create");
                            }

                            if (objectToPush.tableName.equals("SEANCE")) {
                                WebServicesUtils.push(activity, objectToPush.tableName, json, objectToPush.id, "mobileApi/create");
                            }
                            if (objectToPush.tableName.equals("VEHICULE")) {
                                WebServicesUtils.push(activity, objectToPush.tableName, json, objectToPush.id, "mobileApi/create");
                            }
                            if (objectToPush.tableName.equals("BON_DE_TRANSPORT")) {
                                WebServicesUtils.push(activity, objectToPush.tableName, json, objectToPush.id, "mobileApi/create");
                            }
                            if (objectToPush.tableName.equals("TRAJET")) {
                                WebServicesUtils.push(activity, objectToPush.tableName, json, objectToPush.id, "mobileApi/create");
                            }
                        }

                        // UPDATE uses the same payload builder as ADD: the full current row with
                        // server ids swapped in.
                        if (objectToPush.action.equals(CRUDenum.UPDATE)) {
                            WebServicesUtils.push(activity, objectToPush.tableName, json, objectToPush.id, "mobileApi/update");
                        }
                    }
                }
            } catch (Exception e) {
                FirebaseUtils.sendLog("SyncUtils", "push", e.getMessage(), e);
                return false;
            }
        }
        return true;
    }

    /**
     * For DELETE it serialises the queue entry itself and adds a "<type>Id" set to the local idRow
     * and a "dateDeletion" set to the current epoch milliseconds; only six tables are handled, and
     * PATIENT and any unknown table give null. For other actions it serialises the stored row,
     * adds a "class" property naming the table, and swaps local foreign keys for the server ids of
     * the referenced rows. A missing row gives null, which push skips.
     */
    public static String objectToPushToJson(ObjectsToPush objectToPush) {
        Gson gson = new Gson();
        String json = null;
        if (objectToPush.action.equals(CRUDenum.DELETE)) {
            if (objectToPush.tableName.equals("SEANCE")) {
                JsonElement jsonElement = gson.toJsonTree(objectToPush);
                jsonElement.getAsJsonObject().addProperty("seanceId", objectToPush.idRow);
                // new Date().getTime() is the deletion time in milliseconds since the epoch, taken
                // when the payload is built, not when the row was deleted locally.
                jsonElement.getAsJsonObject().addProperty("dateDeletion", new Date().getTime());
                json = gson.toJson(jsonElement);
            }
            if (objectToPush.tableName.equals("ORDO")) {
                JsonElement jsonElement = gson.toJsonTree(objectToPush);
                jsonElement.getAsJsonObject().addProperty("ordoId", objectToPush.idRow);
                jsonElement.getAsJsonObject().addProperty("dateDeletion", new Date().getTime());
                json = gson.toJson(jsonElement);
            }
            if (objectToPush.tableName.equals("DOCUMENT")) {
                JsonElement jsonElement = gson.toJsonTree(objectToPush);
                jsonElement.getAsJsonObject().addProperty("documentId", objectToPush.idRow);
                jsonElement.getAsJsonObject().addProperty("dateDeletion", new Date().getTime());
                json = gson.toJson(jsonElement);
            }
            if (objectToPush.tableName.equals("VEHICULE")) {
                JsonElement jsonElement = gson.toJsonTree(objectToPush);
                jsonElement.getAsJsonObject().addProperty("vehiculeId", objectToPush.idRow);
                jsonElement.getAsJsonObject().addProperty("dateDeletion", new Date().getTime());
                json = gson.toJson(jsonElement);
            }
            if (objectToPush.tableName.equals("TRAJET")) {
                JsonElement jsonElement = gson.toJsonTree(objectToPush);
                jsonElement.getAsJsonObject().addProperty("trajetId", objectToPush.idRow);
                jsonElement.getAsJsonObject().addProperty("dateDeletion", new Date().getTime());
                json = gson.toJson(jsonElement);
            }
            if (objectToPush.tableName.equals("BON_DE_TRANSPORT")) {
                JsonElement jsonElement = gson.toJsonTree(objectToPush);
                jsonElement.getAsJsonObject().addProperty("bonDeTransportId", objectToPush.idRow);
                jsonElement.getAsJsonObject().addProperty("dateDeletion", new Date().getTime());
                json = gson.toJson(jsonElement);
            }
        } else {
            // Handles ADD and UPDATE, both of which send the current content of the local row.
            Object objectToPushRes = databaseUtils.getRow(objectToPush);
            if (objectToPushRes != null) {
                JsonElement jsonElement = gson.toJsonTree(objectToPushRes);
                // The server receives the table name under "class", for example "SEANCE".
                jsonElement.getAsJsonObject().addProperty("class", objectToPush.tableName);
                if (objectToPush.tableName.equals("DOCUMENT")) {
                    Document document = databaseUtils.getDocumentById(objectToPush.idRow, database);
                    // If no patient is found, patient.serverId throws, and the catch sends -1 as
                    // patientId instead of failing the push.
                    Patient patient = databaseUtils.getPatientById(document.patientId, database);
                    jsonElement.getAsJsonObject().remove("patientId");
                    try {
                        jsonElement.getAsJsonObject().addProperty("patientId", patient.serverId);
                    } catch (Exception e) {
                        jsonElement.getAsJsonObject().addProperty("patientId", -1);
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().log("push : Exception = " + Arrays.toString(e.getStackTrace()));
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                // patientId is always replaced with the patient's server id. documentId is
                // replaced only when the document row is found; otherwise the row's own value
                // stays in the payload.
                if (objectToPush.tableName.equals("ORDO")) {
                    Ordo ordo = databaseUtils.getOrdoById(objectToPush.idRow, database);
                    Document document = databaseUtils.getDocumentById(ordo.documentId, database);
                    Patient patient = databaseUtils.getPatientById(ordo.patientId, database);

                    jsonElement.getAsJsonObject().remove("patientId");
                    jsonElement.getAsJsonObject().addProperty("patientId", patient.serverId);
                    if (document != null) {
                        jsonElement.getAsJsonObject().remove("documentId");
                        jsonElement.getAsJsonObject().addProperty("documentId", document.serverId);
                    }
                }
                // A séance refers to its ordonnance only through ordoId, so only that key is
                // converted to the ordonnance's server id.
                if (objectToPush.tableName.equals("SEANCE")) {
                    Seance seance = databaseUtils.getSeanceById(objectToPush.idRow, database);
                    Ordo ordo = databaseUtils.getOrdoById(seance.ordoId, database);
                    jsonElement.getAsJsonObject().remove("ordoId");
                    jsonElement.getAsJsonObject().addProperty("ordoId", ordo.serverId);
                }

                if (objectToPush.tableName.equals("BON_DE_TRANSPORT")) {
                    BonDeTransport bonDeTransport = databaseUtils.getBonDeTransportById(objectToPush.idRow, database);
                    Document document = databaseUtils.getDocumentById(bonDeTransport.documentId, database);
                    Patient patient = databaseUtils.getPatientById(bonDeTransport.patientId, database);

                    jsonElement.getAsJsonObject().remove("patientId");
                    jsonElement.getAsJsonObject().addProperty("patientId", patient.serverId);

                    // documentId is removed before the lookup result is checked, so a bon without
                    // a document row is sent with no documentId key at all.
                    jsonElement.getAsJsonObject().remove("documentId");
                    if (document != null) {
                        jsonElement.getAsJsonObject().addProperty("documentId", document.serverId);
                    }
                }
                if (objectToPush.tableName.equals("TRAJET")) {
                    Trajet trajet = databaseUtils.getTrajetById(objectToPush.idRow, database);
                    BonDeTransport bonDeTransport = databaseUtils.getBonDeTransportById(trajet.bonDeTransportId, database);
                    Vehicule vehicule = databaseUtils.getVehiculeById(trajet.vehiculeId, database);
                    Document document = databaseUtils.getDocumentById(trajet.documentId, database);
                    Patient patient = databaseUtils.getPatientById(trajet.patientId, database);


                    // bonDeTransportId and documentId are removed first and re-added only when the
                    // referenced row exists. vehiculeId is overwritten only when the vehicle is
                    // found (addProperty replaces an existing key); otherwise the row's own value
                    // stays.
                    jsonElement.getAsJsonObject().remove("bonDeTransportId");
                    if (bonDeTransport != null) {
                        jsonElement.getAsJsonObject().addProperty("bonDeTransportId", bonDeTransport.serverId);
                    }

                    if (vehicule != null) {
                        jsonElement.getAsJsonObject().addProperty("vehiculeId", vehicule.serverId);
                    }

                    jsonElement.getAsJsonObject().remove("patientId");
                    jsonElement.getAsJsonObject().addProperty("patientId", patient.serverId);

                    jsonElement.getAsJsonObject().remove("documentId");
                    if (document != null) {
                        jsonElement.getAsJsonObject().addProperty("documentId", document.serverId);
                    }
                }
                // Serialises the edited tree, so the server sees server ids in place of the local
                // references converted above.
                json = gson.toJson(jsonElement);
            }
        }
        return json;
    }
}
