/*
 * Robolectric tests that drive the app's screens as a user would. They log in, seed the local
 * database through DatabaseUtils, click views and menu items, and feed back camera and dialog
 * results. They then check the shown texts, the started activities, the database rows and the
 * files. Several tests run a full sync through SyncUtils.doSyncFromActivity and expect it to
 * return 0. Started activities are read from the application shadow's queue, which drainStarted
 * empties between steps so that later checks see only new launches. The helpers at the end build
 * fixtures (patients, documents, a 40 × 30 blue JPEG) and synthesise multi-touch events for the
 * zoom view.
 */
package com.dradedor.cofidoc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.dradedor.cofidoc.activities.AjoutDocumentActivity;
import com.dradedor.cofidoc.activities.DocumentDetailsActivity;
import com.dradedor.cofidoc.activities.LoginActivity;
import com.dradedor.cofidoc.activities.MainActivity;
import com.dradedor.cofidoc.activities.ManagePatientActivity;
import com.dradedor.cofidoc.activities.PatientDetailsActivity;
import com.dradedor.cofidoc.activities.SplashActivity;
import com.dradedor.cofidoc.activities.StorageActivity;
import com.dradedor.cofidoc.activities.SynchroActivity;
import com.dradedor.cofidoc.activities.ZoomOnImageActivity;
import com.dradedor.cofidoc.activities.kine.PatientKineDetailsActivity;
import com.dradedor.cofidoc.activities.kine.PatientsKineActivity;
import com.dradedor.cofidoc.activities.kine.StorageKineActivity;
import com.dradedor.cofidoc.models.Document;
import com.dradedor.cofidoc.models.ObjectsToPush;
import com.dradedor.cofidoc.models.Patient;
import com.dradedor.cofidoc.utils.CRUDenum;
import com.dradedor.cofidoc.utils.Constants;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.dradedor.cofidoc.utils.DateUtils;
import com.dradedor.cofidoc.utils.DocumentUtils;
import com.dradedor.cofidoc.utils.SyncUtils;
import com.dradedor.cofidoc.views.ZoomImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of every profile (C1, C2 + I1, C4-C9) and of the INFIRMIERE profile (I1-I3). */
public class CommonJobsTest extends JobTest {

    /**
     * Starts from the launcher intent with the four permissions granted. It collects each activity
     * started until the splash finishes, and again 1.5 s later, and expects only the login screen.
     */
    @Test
    public void startWithoutTokenOpensLogin() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        // the permission request pauses and resumes the splash
        splash.pause().resume();

        List<String> started = new ArrayList<>();
        waitUntil(() -> {
            started.addAll(startedActivities());
            return splash.get().isFinishing();
        });
        // Waits past any delayed start that the splash may post, so an extra screen opened late
        // still fails the assertEquals.
        Thread.sleep(1500);
        started.addAll(startedActivities());
        assertEquals(List.of(LoginActivity.class.getName()), started);
    }

    @Test
    public void startFromLinkWithoutOrdoOrWithMoreParameters() {
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A link query without ordo must leave the extra unset (default -1). With ordo=12 plus an
        // unknown parameter, ordo must still be read as 12.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://mobile-cofidoc.com/openapp?x=1"))).setup();
        assertEquals(-1, nextStartedIntent().getLongExtra(PatientsKineActivity.ARG_ORDO_FROM_CALENDAR, -1));
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://mobile-cofidoc.com/openapp?ordo=12&x=1"))).setup();
        assertEquals(12, nextStartedIntent().getLongExtra(PatientsKineActivity.ARG_ORDO_FROM_CALENDAR, -1));
    }

    @Test
    public void permissionDeniedForGoodClosesTheSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // after "don't ask again" the system answers at once, with no request shown
        splash.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Three denials in a single answer are enough to finish the splash.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void dismissingTheSlowNetworkQuestionLeavesTheSyncScreen() {
        // Sets up a cellular network reported as EDGE, with READ_PHONE_STATE granted so the
        // network type can be read; the sync screen must then ask before syncing.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), cellular);
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        SynchroActivity synchro = launch(new Intent(context, SynchroActivity.class));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Cancel, not a button click: dismissing the question is itself the refusal that must
        // close the sync screen.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Runs the posted dismiss and cancel callbacks before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(synchro.isFinishing());
    }

    @Test
    public void loginThenPatientList() {
        // The patients are pushed in an earlier session and the local data is then reset, so the
        // list below can only come from the sync.
        seedServer("Dupont", "Martin");

        Intent next = login("infirmiere");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        SynchroActivity synchro = launchNext(SynchroActivity.class);
        waitUntil(synchro::isFinishing);
        // Pausing and resuming makes the screen read its list again after the sync has filled the
        // database.
        main.pause().resume();

        List<String> texts = shownTexts(main.get());
        assertTrue(texts.toString(), texts.contains("Mes patients"));
        assertTrue(texts.toString(), texts.contains("Dupont Jean"));
        assertTrue(texts.toString(), texts.contains("Martin Jean"));
    }

    @Test
    public void createPatientListedAndQueued() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, login("infirmiere")).setup();
        drainStarted();
        click(main.get(), R.id.floatingbutton_add_patient);
        ManagePatientActivity form = launchNext(ManagePatientActivity.class);

        // one required field left empty
        ((EditText) form.findViewById(R.id.input_nom)).setText("lefebvre");
        // Validating with the first name empty must put the champ_requis error on that field and
        // write no patient row.
        shadowOf(form).clickMenuItem(R.id.action_valider_patient);
        assertEquals(form.getString(R.string.champ_requis), String.valueOf(((EditText) form.findViewById(R.id.input_prenom)).getError()));
        assertTrue(new DatabaseUtils(context).getAllPatients().isEmpty());

        ((EditText) form.findViewById(R.id.input_prenom)).setText("Marie");
        shadowOf(form).clickMenuItem(R.id.action_valider_patient);
        assertTrue(startedActivities().contains(PatientDetailsActivity.class.getName()));
        main.pause().resume();

        List<String> texts = shownTexts(main.get());
        // The name typed as "lefebvre" must be listed with a capital initial.
        assertTrue(texts.toString(), texts.contains("Lefebvre Marie"));
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.layout_badge).getVisibility());
        // The badge counts the single queued change. The queue entry must be an ADD on PATIENT for
        // the new row's id.
        assertEquals("1", ((TextView) main.get().findViewById(R.id.tv_badge_count)).getText().toString());
        DatabaseUtils du = new DatabaseUtils(context);
        Patient patient = du.getAllActivePatients().get(0);
        SQLiteDatabase db = du.getReadableDatabase();
        ArrayList<ObjectsToPush> queue = du.getAllObjectsToPush(db);
        db.close();
        assertEquals(1, queue.size());
        assertEquals("PATIENT", queue.get(0).tableName);
        assertEquals(patient.id, queue.get(0).idRow);
        assertEquals(CRUDenum.ADD, queue.get(0).action);
    }

    @Test
    public void editOneOfTwoUnsyncedPatientsLeavesTheOther() {
        login("infirmiere");
        DatabaseUtils du = new DatabaseUtils(context);
        // Both patients are saved unsynced. Editing the first must leave the second's name and
        // empty comment untouched.
        long idDupont = du.savePatient(patient("Dupont"), false);
        long idMartin = du.savePatient(patient("Martin"), false);

        PatientDetailsActivity details = launch(patientIntent(patient(du, idDupont)));
        click(details, R.id.floatingbutton_goto_patient);
        // The choice offered by the goto button is found by its visible text "Modifier".
        View edit = withText(details.getWindow().getDecorView(), "Modifier");
        assertNotNull(edit);
        edit.performClick();
        ManagePatientActivity form = launchNext(ManagePatientActivity.class);
        ((EditText) form.findViewById(R.id.input_commentaire)).setText("Diabétique");
        shadowOf(form).clickMenuItem(R.id.action_valider_patient);

        assertEquals("Diabétique", patient(du, idDupont).commentaire);
        Patient martin = patient(du, idMartin);
        assertEquals("Martin", martin.nom);
        assertEquals("", martin.commentaire);
    }

    @Test
    public void addDocumentWithCommentShowsInFileAndHistory() throws Exception {
        login("infirmiere");
        DatabaseUtils du = new DatabaseUtils(context);
        long id = du.savePatient(patient("Dupont"), false);
        ActivityController<PatientDetailsActivity> details = Robolectric.buildActivity(PatientDetailsActivity.class, patientIntent(patient(du, id))).setup();
        // Lets the screen's posted work finish, so the placeholder text is checked after loading.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Aucun document", ((TextView) details.get().findViewById(R.id.date_ordonnance_bon_transport)).getText().toString());

        click(details.get(), R.id.img_camera_ordonnance_bon_transport);
        // The camera button must start ACTION_IMAGE_CAPTURE for a result, with EXTRA_OUTPUT set to
        // a URI of the app's file provider.
        ShadowActivity.IntentForResult camera = shadowOf(details.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // the camera writes its photo where the app asked
        try (OutputStream out = new FileOutputStream(providedFile(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)))) {
            image().compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Clears the capture intent from the queue, so the next started activity read below is the
        // document form.
        drainStarted();
        // The result carries no data intent: the screen must take the photo from the file it named
        // in EXTRA_OUTPUT.
        shadowOf(details.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);

        AjoutDocumentActivity ajout = launchNext(AjoutDocumentActivity.class);
        ((EditText) ajout.findViewById(R.id.input_commentaire_document)).setText("Ordonnance de mars");
        click(ajout, R.id.button_valider_document);
        waitUntil(ajout::isFinishing);
        details.pause().resume();

        // The date line must now show today's date as DateUtils.dateToString formats it,
        // dd/MM/yyyy.
        assertEquals(DateUtils.dateToString(new Date().getTime()), ((TextView) details.get().findViewById(R.id.date_ordonnance_bon_transport)).getText().toString());
        List<String> texts = shownTexts(details.get());
        assertTrue(texts.toString(), texts.contains("Ordonnance de mars"));
        Document document = du.getAllDocumentsByPatientId(id).get(0);
        // A document taken with this slot's camera button is filed under the genre
        // "Ordo/Transport".
        assertEquals("Ordo/Transport", document.genre);
        assertTrue(new File(document.fichierLocal).length() > 0);
    }

    @Test
    public void openDocumentWithoutLocalCopyDownloadsIt() throws Exception {
        // a first device adds a patient and a photo, syncs, and logs out
        login("infirmiere");
        DatabaseUtils du = new DatabaseUtils(context);
        Patient first = patient("Dupont");
        first.id = du.savePatient(first, false);
        // The document is saved with its file as both fichier and fichierLocal and with isSync
        // false, so the first sync pushes it with its image.
        saveDocument(du, first.id, "Droit Secu", false);
        assertEquals(0, sync());
        logout();

        // this device gets them without the image
        login("infirmiere");
        assertEquals(0, sync());
        Patient patient = du.getAllActivePatients().get(0);
        // After the reset and a fresh sync, the document row exists with an empty fichierLocal.
        // That is the case in which DocumentUtils.afficherDocument downloads the image.
        assertEquals("", du.getAllDocumentsByPatientId(patient.id).get(0).fichierLocal);

        PatientDetailsActivity details = launch(patientIntent(patient));
        // Called for its layout pass, so that the document row has a size and can take the click.
        shownTexts(details);
        click(details, R.id.layout_document);
        DocumentDetailsActivity document = launchNext(DocumentDetailsActivity.class);
        // The download runs off the main thread, hence the wait. By then the progress bar must be
        // gone, and the row must point to a non-empty local file.
        waitUntil(() -> document.findViewById(R.id.image_document).getVisibility() == View.VISIBLE);

        assertEquals(View.GONE, document.findViewById(R.id.progressbar_document_details).getVisibility());
        String local = du.getAllDocumentsByPatientId(patient.id).get(0).fichierLocal;
        assertFalse(local.isEmpty());
        assertTrue(new File(local).length() > 0);
    }

    @Test
    public void logoutEmptiesTheData() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, login("infirmiere")).setup();
        drainStarted();
        DatabaseUtils du = new DatabaseUtils(context);
        du.savePatient(patient("Dupont"), false);

        // With a patient still unsynced, the logout asks with the sync-needed message. Confirming
        // must clear the token, the profile, the patients and the queue, and then open the login
        // screen.
        shadowOf(main.get()).clickMenuItem(R.id.action_deconnexion);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.get().getString(R.string.message_deconnexion_sync_needed), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(LoginActivity.class.getName(), nextStartedIntent().getComponent().getClassName());
        assertTrue(main.get().isFinishing());
        // After the reset, settings read back as empty strings.
        assertEquals("", du.getUserData("user_token"));
        assertEquals("", du.getUserGenre());
        assertTrue(du.getAllPatients().isEmpty());
        SQLiteDatabase db = du.getReadableDatabase();
        assertEquals(0, du.getAllObjectsToPushSize(db));
        db.close();
    }

    @Test
    public void freeStorageKeepsUnsyncedImages() throws Exception {
        login("infirmiere");
        DatabaseUtils du = new DatabaseUtils(context);
        long id = du.savePatient(patient("Dupont"), false);
        // Three files end up in the documents folder: the image of an unsynced document, the image
        // of a synced one, and a file with no row. Freeing storage must delete only the last two.
        File unsynced = saveDocument(du, id, "Mutuelle", false);
        File synced = saveDocument(du, id, "Droit Secu", true);
        File orphan = DocumentUtils.createFile(du, context);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup();

        shadowOf(main.get()).clickMenuItem(R.id.action_storage);
        StorageActivity storage = launchNext(StorageActivity.class);
        click(storage, R.id.btn_freestorage);
        // The button's return to VISIBLE is taken as the end of the cleanup.
        waitUntil(() -> storage.findViewById(R.id.btn_freestorage).getVisibility() == View.VISIBLE);

        assertTrue(unsynced.exists());
        assertFalse(synced.exists());
        assertFalse(orphan.exists());
    }

    @Test
    public void searchFiltersListAndBadgeCountsPendingChanges() {
        login("infirmiere");
        DatabaseUtils du = new DatabaseUtils(context);
        du.savePatient(patient("Dupont"), false);
        du.savePatient(patient("Martin"), false);
        Patient gone = patient("Marchand");
        // The inactive patient still counts in the badge (three queued additions) but is left out
        // of the list and of its index letters, which hold only D and M.
        gone.statut = "inactif";
        du.savePatient(gone, false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup();
        drainStarted();
        assertEquals("3", ((TextView) main.get().findViewById(R.id.tv_badge_count)).getText().toString());
        ViewGroup letters = main.get().findViewById(com.viethoa.R.id.alphabet);
        assertEquals("DM", ((TextView) letters.getChildAt(0)).getText() + "" + ((TextView) letters.getChildAt(1)).getText());

        MenuItem search = shadowOf(main.get()).getOptionsMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("ma", false);
        List<String> texts = shownTexts(main.get());
        assertTrue(texts.toString(), texts.contains("Martin Jean"));
        assertFalse(texts.toString(), texts.contains("Dupont Jean") || texts.contains("Marchand Jean"));

        // the badge starts a sync; back on the list nothing waits any more
        main.get().findViewById(R.id.layout_badge).performClick();
        SynchroActivity synchro = launchNext(SynchroActivity.class);
        waitUntil(synchro::isFinishing);
        main.pause().resume();
        assertEquals(View.GONE, main.get().findViewById(R.id.layout_badge).getVisibility());
    }

    @Test
    public void zoomFitsTheImageAndPinchEnlargesIt() throws Exception {
        loginKine();
        DatabaseUtils du = new DatabaseUtils(context);
        Patient patient = patient("Dupont");
        patient.id = du.savePatient(patient, false);
        saveDocument(du, patient.id, "Droit Secu", false);
        PatientKineDetailsActivity details = launch(new Intent(context, PatientKineDetailsActivity.class).putExtra("Patient", patient));
        drainStarted();

        click(details, R.id.img_secu);
        ZoomImageView image = launchNext(ZoomOnImageActivity.class).findViewById(R.id.img_to_zoom);
        // The image is the 40 × 30 test bitmap, so the fitted scale is the smaller of width / 40
        // and height / 30. Example: a 480 × 800 view gives min(12, 26.7) = 12.
        assertEquals(40, image.getDrawable().getIntrinsicWidth());
        float fitted = Math.min(image.getWidth() / 40f, image.getHeight() / 30f);
        assertEquals(fitted, scale(image), 0.01);
        // The fingers spread from 100 to 300 px, about a threefold span, which stays under the 5×
        // clamp. The scale must therefore end above 1.5 times the fit.
        pinch(image);
        assertTrue(scale(image) > fitted * 1.5);
    }

    @Test
    public void reportsCarryTheDatabase() throws Exception {
        // technical report (nurse's menu): the tables go to the crash reporter, a document with
        // its server id and sync state
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, login("infirmiere")).setup();
        DatabaseUtils du = new DatabaseUtils(context);
        saveDocument(du, du.savePatient(patient("Dupont"), false), "Mutuelle", false);
        assertEquals(0, sync());
        Document document = du.getAllDocumentsByPatientId(du.getAllPatients().get(0).id).get(0);
        // Clears the log so that only the report's lines are searched.
        ShadowLog.clear();
        shadowOf(main.get()).clickMenuItem(R.id.action_report);
        String dump = ShadowLog.getLogsForTag("Crashlytics").toString();
        // The dump must hold a patient row with the name upper-cased, and a document row with its
        // server id followed by 1, the synced flag, and a literal backslash-n.
        assertTrue(dump, dump.contains("DUPONT;Jean;") && dump.contains(";" + document.serverId + ";1;\\n"));

        // bug report (kiné's drawer): a mail with a copy of the database attached
        loginKine();
        PatientsKineActivity list = launch(new Intent(context, PatientsKineActivity.class));
        drainStarted();
        ((View) withText(list.findViewById(R.id.recyclerview_menu_kine_main), "Envoyer rapport").getParent()).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The mail goes through a chooser, so the mail intent is the chooser's EXTRA_INTENT. Its
        // first attachment must match the COFIDOC_DB file byte for byte.
        Intent mail = nextStartedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        try (InputStream in = context.getContentResolver().openInputStream(attached.get(0))) {
            assertArrayEquals(Files.readAllBytes(context.getDatabasePath("COFIDOC_DB").toPath()), in.readAllBytes());
        }
    }

    @Test
    public void themeFollowsProfileAndPreference() {
        // the nurse's screens: light, her profile colour on the status bar
        MainActivity main = launch(login("infirmiere"));
        // The nurse profile must use the light mode and the colorPrimary status bar.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals(ContextCompat.getColor(context, R.color.colorPrimary), main.getWindow().getStatusBarColor());

        // the kiné's: dark by default (loginKine waits for it), the system's mode once the
        // preference says not dark
        loginKine();
        // commit writes synchronously, so the preference is in place before the storage screen is
        // launched.
        context.getSharedPreferences(Constants.SHAREDPREF_KEY, Context.MODE_PRIVATE).edit().putBoolean(Constants.SHAREDPREF_IS_DARK_MODE, false).commit();
        Activity storage = launch(new Intent(context, StorageKineActivity.class));
        // At launch the theme is still dark (background luminance under 0.5); the switch to the
        // follow-system mode is awaited afterwards.
        assertTrue(Color.luminance(storage.getTheme().obtainStyledAttributes(new int[]{android.R.attr.colorBackground}).getColor(0, 0)) < 0.5f);
        waitUntil(() -> AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** As login, for the kiné: the screens gone on a device by the time the kiné night mode is set are forgotten. */
    private void loginKine() {
        forgetOtherScreens();
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.input_login)).setText("kine1");
        ((EditText) screen.findViewById(R.id.input_password)).setText("motdepasse");
        screen.findViewById(R.id.button_connexion).performClick();
        forgetOtherScreens();
        // Takes the screen that the login starts; the wait below holds until the kiné night mode
        // is applied.
        nextStartedIntent();
        waitUntil(() -> AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES);
        drainStarted();
    }

    /**
     * Reads the X scale of the view's image matrix, the same value that ZoomImageView.currentScale
     * uses.
     */
    private static float scale(ZoomImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Two fingers on the image move apart, from 100 to 300 px. */
    private static void pinch(View view) {
        long start = SystemClock.uptimeMillis();
        // Action bits for the second pointer: its index 1 shifted into the action's pointer-index
        // field.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(touch(start, start, MotionEvent.ACTION_DOWN, 1, 100));
        // The second finger goes down 100 px below the first.
        view.dispatchTouchEvent(touch(start, start, MotionEvent.ACTION_POINTER_DOWN | second, 2, 100));
        // Ten moves 20 ms apart, each widening the gap by 20 px.
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(touch(start, start + 20 * i, MotionEvent.ACTION_MOVE, 2, 100 + 20 * i));
        view.dispatchTouchEvent(touch(start, start + 220, MotionEvent.ACTION_POINTER_UP | second, 2, 300));
        view.dispatchTouchEvent(touch(start, start + 220, MotionEvent.ACTION_UP, 1, 300));
    }

    /** Finger 0 at (100, 100), finger 1 (if any) spread px below it. */
    private static MotionEvent touch(long down, long time, int action, int count, float spread) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100;
            coords[i].y = 100 + i * spread;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Builds the event with explicit pointer ids and coordinates; x and y precision 1, with no
        // meta state, button state, edge flags, source or flags.
        return MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Another device of the account pushes these patients, then this device is logged out. */
    private void seedServer(String... noms) {
        login("infirmiere");
        DatabaseUtils du = new DatabaseUtils(context);
        for (String nom : noms)
            du.savePatient(patient(nom), false);
        // Seeding relies on the sync returning 0, as the tests do after each sync.
        assertEquals(0, sync());
        logout();
    }

    private int sync() {
        // A bare Activity serves as the sync's context. The database opened here is handed to the
        // sync and not closed by the test.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return SyncUtils.doSyncFromActivity(activity, new DatabaseUtils(activity).getReadableDatabase());
    }

    private void logout() {
        DatabaseUtils du = new DatabaseUtils(context);
        SQLiteDatabase db = du.getReadableDatabase();
        // Resets through the database alone, without the logout screen, and then drops the
        // activities started so far.
        du.resetDatabase(db);
        db.close();
        drainStarted();
    }

    private void drainStarted() {
        // Called only to empty the started-activity queue.
        startedActivities();
    }

    /** Takes the activities the app has started so far (their class names, in any order). */
    private List<String> startedActivities() {
        // Idling the main looper first lets posted activity starts reach the queue.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf((Application) context).getNextStartedActivity()) != null)
            if (intent.getComponent() != null) started.add(intent.getComponent().getClassName());
        return started;
    }

    /** The file behind a content URI of the app's file provider (xml/provider_paths). */
    private File providedFile(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // The URI must come from the app's own provider authority.
        assertEquals(context.getPackageName() + ".provider", uri.getAuthority());
        // The first path segment names the root: "cofidoc" for the external folder that
        // DocumentUtils.createFile may use, anything else for the app files dir. The remaining
        // segments form the relative path.
        File root = segments.get(0).equals("cofidoc") ? new File(Environment.getExternalStorageDirectory(), "cofidoc") : context.getFilesDir();
        return new File(root, String.join("/", segments.subList(1, segments.size())));
    }

    private File saveDocument(DatabaseUtils du, long patientId, String genre, boolean isSync) throws Exception {
        // createFile adds a _1, _2 … suffix when a name is taken, so documents saved in the same
        // second still get distinct files.
        File file = DocumentUtils.createFile(du, context);
        try (FileOutputStream out = new FileOutputStream(file)) {
            image().compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Document document = new Document();
        document.fichier = file.getPath();
        document.fichierLocal = file.getPath();
        document.genre = genre;
        document.dateDePrise = new Date().getTime();
        document.patientId = patientId;
        document.isSync = isSync;
        // The sync state is set on the object and also passed to saveDocument.
        du.saveDocument(document, isSync);
        return file;
    }

    private static Bitmap image() {
        // 40 × 30 in solid blue: the intrinsic size that the zoom test checks.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        return bitmap;
    }

    private static Patient patient(DatabaseUtils du, long id) {
        SQLiteDatabase db = du.getReadableDatabase();
        Patient patient = du.getPatientById(id, db);
        db.close();
        return patient;
    }

    private Intent patientIntent(Patient patient) {
        return new Intent(context, PatientDetailsActivity.class).putExtra("Patient", patient);
    }

    /** Lays the screen out and returns the texts of its shown text views. */
    private static List<String> shownTexts(Activity activity) {
        layout(activity);
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view is skipped with its whole subtree; isShown is false for the children of a
        // hidden parent anyway.
        if (!view.isShown()) return;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
