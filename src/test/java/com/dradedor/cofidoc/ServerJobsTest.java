/*
 * Tests login and synchronisation against an HTTP server whose base URL the app reads from a
 * system property. The tests drive LoginActivity through Robolectric, read back what DatabaseUtils
 * stored, and run full syncs through SyncUtils.doSyncFromActivity. After each sync they check the
 * server ids given to local rows, the push queue and the rows pulled from the server. One test
 * runs its own loopback HttpServer that answers with a token and no profile, and another starts a
 * sync from inside a running sync's progress callback. The helpers sync and pushFromOtherDevice
 * run a sync as the app's screens do and post the form-encoded request another device would send.
 */
package com.dradedor.cofidoc;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dradedor.cofidoc.activities.LoginActivity;
import com.dradedor.cofidoc.activities.MainActivity;
import com.dradedor.cofidoc.models.Document;
import com.dradedor.cofidoc.models.ObjectsToPush;
import com.dradedor.cofidoc.models.Ordo;
import com.dradedor.cofidoc.models.Patient;
import com.dradedor.cofidoc.models.Seance;
import com.dradedor.cofidoc.utils.CRUDenum;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.dradedor.cofidoc.utils.SyncProgress;
import com.dradedor.cofidoc.utils.SyncUtils;
import com.dradedor.cofidoc.utils.WebServicesUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C2 log in and C3 synchronise, against the stand-in server. */
public class ServerJobsTest extends JobTest {

    /**
     * The wrong password is tried first, while no token is stored yet, so the failure is checked
     * before the successful login fills the user data.
     */
    @Test
    public void loginStoresProfileOrShowsWrongCredentials() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.input_login)).setText("infirmiere");
        ((EditText) activity.findViewById(R.id.input_password)).setText("mauvais");
        activity.findViewById(R.id.button_connexion).performClick();
        // The expected text comes from the app's resources, so the check holds whatever the device
        // locale is.
        String message = activity.getString(R.string.snackbar_erreur_login);
        // The snackbar shows only after the network answer comes back on another thread, so the
        // whole decor view is searched again on each poll until one TextView holds the message.
        waitUntil(() -> shows(activity.getWindow().getDecorView(), message));
        // A refused login must start no screen and leave the token empty; an absent key reads back
        // as an empty string here.
        assertNull(shadowOf((Application) context).getNextStartedActivity());
        assertEquals("", new DatabaseUtils(context).getUserData("user_token"));

        // login (from JobTest) gives back the intent the successful login started, which must
        // target MainActivity with the "synchro" extra set to true.
        Intent next = login("infirmiere");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("synchro", false));
        DatabaseUtils du = new DatabaseUtils(context);
        // A non-empty token and the profile fields show the server's answer was parsed and stored;
        // the genre is kept upper-case and the email equals the login that was typed.
        assertFalse(du.getUserData("user_token").isEmpty());
        assertEquals("INFIRMIERE", du.getUserGenre());
        assertEquals("Durand", du.getUserData("user_nom"));
        assertEquals("Claire", du.getUserData("user_prenom"));
        assertEquals("infirmiere", du.getUserData("user_email"));
    }

    /**
     * A login answer that has a token but no profile must not leave the screen stuck in its
     * waiting state.
     */
    @Test
    public void loginAnswerWithoutProfileGivesTheButtonBack() throws Exception {
        // Binding to port 0 lets the system choose a free port, and a backlog of 0 takes the
        // default; only the loopback interface is used.
        HttpServer partial = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path gets the same 200 answer, whose JSON body has a token field and nothing else.
        partial.createContext("/", exchange -> {
            byte[] body = "{\"token\":\"t\"}".getBytes(StandardCharsets.UTF_8);
            // The exact body length is announced before the body is written, as HttpExchange
            // requires.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        partial.start();
        // The app takes its server base URL from this property, so login now reaches the local
        // server; the trailing slash lets endpoint paths be appended directly.
        System.setProperty("cofidoc.server.url", "http://127.0.0.1:" + partial.getAddress().getPort() + "/");
        // The finally block stops the server even when an assertion fails, so its port and thread
        // do not outlive the test.
        try {
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((EditText) activity.findViewById(R.id.input_login)).setText("infirmiere");
            ((EditText) activity.findViewById(R.id.input_password)).setText("motdepasse");
            activity.findViewById(R.id.button_connexion).performClick();
            // After the incomplete answer the login button must come back, and the progress bar
            // must be gone, so the user can try again.
            waitUntil(() -> activity.findViewById(R.id.button_connexion).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, activity.findViewById(R.id.progressbar_login).getVisibility());
            // Back is pressed again on each poll until the activity reports it is finishing, which
            // shows the screen still reacts after the failed login.
            waitUntil(() -> {
                activity.onBackPressed();
                return activity.isFinishing();
            });
        } finally {
            // A delay of 0 closes the server at once, without waiting for exchanges still open.
            partial.stop(0);
        }
    }

    /**
     * A new patient with one document is pushed, and the server's copy of the document comes back
     * in the same sync.
     */
    @Test
    public void syncPushesNewPatientWithDocument() throws Exception {
        login("infirmiere");
        DatabaseUtils du = new DatabaseUtils(context);
        Patient patient = patient("Dupont");
        // Saving with false puts the row in the push queue, which the later check finds empty
        // after the sync.
        patient.id = du.savePatient(patient, false);
        File image = new File(context.getFilesDir(), "secu.jpg");
        // The test writes a small fixed byte array and later compares it byte for byte with the
        // copy downloaded from the server.
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5, (byte) 0xFF, (byte) 0xD9};
        Files.write(image.toPath(), bytes);
        Document document = new Document();
        // Before the sync both file fields point at the local file.
        document.fichier = image.getPath();
        document.fichierLocal = image.getPath();
        document.genre = "Droit Secu";
        document.dateDePrise = new Date().getTime();
        document.patientId = patient.id;
        document.id = du.saveDocument(document, false);

        // A sync that completes is expected to return 0.
        assertEquals(0, sync());

        SQLiteDatabase db = du.getReadableDatabase();
        // An empty queue means every pending patient and document row was sent.
        assertEquals(0, du.getAllObjectsToPushSize(db));
        // Both rows are read back by local id; a positive serverId shows the server assigned one.
        long patientServerId = du.getPatientById(patient.id, db).serverId;
        Document pushed = du.getDocumentById(document.id, db);
        db.close();
        assertTrue(patientServerId > 0);
        assertTrue(pushed.serverId > 0);
        // the server's copy came back in the same sync: the row is synced and keeps its local file
        assertTrue(pushed.isSync);
        assertEquals(image.getPath(), pushed.fichierLocal);
        // fichier now holds the server's location and no longer the local path, while fichierLocal
        // still points at the file on the device.
        assertNotEquals(image.getPath(), pushed.fichier);

        // post returns the HTTP status in the first slot and, for this endpoint, a download URL in
        // the second; the download must match the bytes that were written.
        String[] answer = WebServicesUtils.post("mobileApi/getDocument", "token=" + du.getUserData("user_token") + "&documentId=" + pushed.serverId);
        assertEquals("200", answer[0]);
        try (InputStream in = new URL(answer[1]).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    /**
     * Rows pushed from one account must reach another login on the same device, and later remote
     * edits and deletions must reach it too.
     */
    @Test
    public void pullBringsAnotherDevicesChangesAndDeletions() throws Exception {
        // kine1's device creates a patient, a prescription and a session, and syncs
        login("kine1");
        DatabaseUtils du = new DatabaseUtils(context);
        Patient patient = patient("Dupont");
        patient.id = du.savePatient(patient, false);
        Ordo ordo = new Ordo();
        ordo.kine = "Martin Paul";
        ordo.kineLogin = "kine1";
        // The optional text fields are set to empty strings.
        ordo.titre = "";
        ordo.base = "AMK";
        ordo.coef = "7.5";
        ordo.supplement = "";
        ordo.deplacement = "";
        ordo.nbSeances = 10;
        ordo.dateCreation = new Date().getTime();
        ordo.patientId = patient.id;
        // The prescription refers to the patient by local id, and the session refers to the
        // prescription by local id.
        ordo.id = du.saveOrdo(ordo, false);
        Seance seance = new Seance();
        seance.date = ordo.dateCreation;
        seance.statut = "NOT TO BILL";
        seance.ordoId = ordo.id;
        seance.kineLogin = "kine1";
        seance.id = du.saveSeance(seance, false);
        assertEquals(0, sync());
        // The token is kept so requests can later be sent as kine1 from another device, after the
        // local data has been wiped.
        String kine1Token = du.getUserData("user_token");
        SQLiteDatabase db = du.getReadableDatabase();
        // Server ids are read before the reset, because afterwards only server ids still identify
        // these rows.
        Patient pushedPatient = du.getPatientById(patient.id, db);
        long ordoServerId = du.getOrdoById(ordo.id, db).serverId;
        long seanceServerId = du.getSeanceById(seance.id, db).serverId;

        // logout; kine2 logs in on this device and gets kine1's data
        du.resetDatabase(db);
        db.close();
        login("kine2");
        // kine2's sync pulls the rows again under new local ids, so they are looked up by the
        // server ids saved earlier.
        assertEquals(0, sync());
        Patient pulledPatient = du.getPatientByServerId(pushedPatient.serverId);
        Ordo pulledOrdo = du.getOrdoByServerId(ordoServerId);
        Seance pulledSeance = du.getSeanceByServerId(seanceServerId);
        assertEquals("Dupont", pulledPatient.nom);
        // The pulled rows are linked through the new local ids of their parents, and the kine
        // fields keep the creator's values.
        assertEquals(pulledPatient.id, pulledOrdo.patientId);
        assertEquals("Martin Paul", pulledOrdo.kine);
        assertEquals("kine1", pulledOrdo.kineLogin);
        assertEquals(pulledOrdo.id, pulledSeance.ordoId);
        assertEquals(ordo.dateCreation, pulledSeance.date);
        assertEquals("kine1", pulledSeance.kineLogin);

        // kine1, on another device, renames the patient and deletes the session
        pushedPatient.nom = "Durand";
        // The patient is serialised with Gson and given a "class" property naming its table, which
        // is how this request sends an update.
        JsonObject json = new Gson().toJsonTree(pushedPatient).getAsJsonObject();
        json.addProperty("class", "PATIENT");
        assertEquals("200", pushFromOtherDevice(kine1Token, "PATIENT", json.toString(), "mobileApi/update"));
        ObjectsToPush deletion = new ObjectsToPush();
        deletion.tableName = "SEANCE";
        // Deletions carry the server id in idRow, the same rule the local queue follows.
        deletion.idRow = seanceServerId;
        deletion.action = CRUDenum.DELETE;
        assertEquals("200", pushFromOtherDevice(kine1Token, "SEANCE", SyncUtils.objectToPushToJson(deletion), "mobileApi/delete"));

        // The third sync applies the rename and removes the session; the prescription, which
        // nobody touched, stays.
        assertEquals(0, sync());
        assertEquals("Durand", du.getPatientByServerId(pushedPatient.serverId).nom);
        assertNull(du.getSeanceByServerId(seanceServerId));
        assertNotNull(du.getOrdoByServerId(ordoServerId));
    }

    /**
     * A sync requested while another is running must be refused, and must not block later syncs.
     */
    @Test
    public void syncStartedDuringASyncIsRefused() {
        login("infirmiere");
        // SyncFromProgress starts a second sync from inside the first one's progress callback.
        SyncFromProgress activity = Robolectric.buildActivity(SyncFromProgress.class).setup().get();
        // The outer sync still finishes with 0, while the nested call recorded in second must have
        // returned -1.
        assertEquals(0, SyncUtils.doSyncFromActivity(activity, new DatabaseUtils(activity).getReadableDatabase()));
        assertEquals(-1, activity.second);
        // a finished sync blocks none
        assertEquals(0, sync());
    }

    /** Deletions are queued by server id, additions and changes by local id. */
    @Test
    public void deletingASyncedRowQueuesItsDeletionOnly() {
        // No login is needed: only the local push queue is examined.
        DatabaseUtils du = new DatabaseUtils(context);
        Seance pending = new Seance();
        pending.id = du.saveSeance(pending, false);
        Seance synced = new Seance();
        // The second session takes the first one's local id as its server id; the DELETE entry
        // must carry this server id, not its own local id.
        synced.serverId = pending.id;
        // Saved with true, the row starts out as synced, so no ADD entry is queued for it.
        synced.id = du.saveSeance(synced, true);
        // This update queues a change by local id, and the deletion that follows must leave the
        // DELETE as the only entry for this row.
        du.updateSeanceById(synced, false);
        du.deleteSeance(synced);

        SQLiteDatabase db = du.getReadableDatabase();
        ArrayList<ObjectsToPush> queue = du.getAllObjectsToPush(db);
        db.close();
        // Exactly two entries are left: the pending row's ADD by local id, then the synced row's
        // DELETE by server id.
        assertEquals(2, queue.size());
        assertEquals(CRUDenum.ADD, queue.get(0).action);
        assertEquals(pending.id, queue.get(0).idRow);
        assertEquals(CRUDenum.DELETE, queue.get(1).action);
        assertEquals(synced.serverId, queue.get(1).idRow);
    }

    /** Starts a second sync when the first one reports its progress. */
    public static class SyncFromProgress extends Activity implements SyncProgress {
        /**
         * Holds 1 until the first progress report, 2 while the nested sync call is running, and
         * then the value that call returned.
         */
        int second = 1;

        @Override
        public void updateSync(String info) {
            // A sync may report progress more than once, so only the first report starts the
            // nested sync.
            if (second != 1) return;
            // The field is set before the call, so any progress report the nested sync makes
            // returns at the guard and does not start a third sync.
            second = 2;
            second = SyncUtils.doSyncFromActivity(this, new DatabaseUtils(this).getReadableDatabase());
        }
    }

    /** A full sync as the app's screens run it. */
    private int sync() {
        // A plain Activity set up through Robolectric is enough context for doSyncFromActivity,
        // which is also given a readable database handle.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return SyncUtils.doSyncFromActivity(activity, new DatabaseUtils(activity).getReadableDatabase());
    }

    /** What another device's push sends. */
    private static String pushFromOtherDevice(String token, String tableName, String json, String path) throws Exception {
        // The JSON is URL-encoded because it travels as a form field; only the HTTP status is
        // returned, for example "200".
        return WebServicesUtils.post(path, "token=" + token + "&tableName=" + tableName + "&json=" + URLEncoder.encode(json, "UTF-8"))[0];
    }

    /**
     * Searches the view tree depth first and returns true at the first TextView whose text equals
     * the string; contentEquals compares the CharSequence as it is, styled or not.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }
}
