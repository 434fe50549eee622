/*
 * Robolectric tests that drive the kiné screens end to end. Each test logs in through the login
 * screen and seeds patients, prescriptions, séances and documents through DatabaseUtils. It then
 * launches activities from intents, taps their views, and checks what is shown as well as what the
 * database and the sync server hold afterwards. The Application shadow's queue of started
 * activities is shared between steps, so drainStarted empties it before a step whose started
 * screen is read next. After clicks the main looper is idled so that posted callbacks and dialogs
 * exist before the assertions run. The helpers at the end build model rows, find calendar cells
 * and drawer rows, answer the camera, confirm dialogs and run synchronisation either through the
 * app's sync screen or directly through SyncUtils.
 */
package com.dradedor.cofidoc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.dradedor.cofidoc.activities.LoginActivity;
import com.dradedor.cofidoc.activities.SplashActivity;
import com.dradedor.cofidoc.activities.SynchroActivity;
import com.dradedor.cofidoc.activities.ZoomOnImageActivity;
import com.dradedor.cofidoc.activities.kine.FacturationKineActivity;
import com.dradedor.cofidoc.activities.kine.HelpKineActivity;
import com.dradedor.cofidoc.activities.kine.OrdoKineCreationActivity;
import com.dradedor.cofidoc.activities.kine.PatientKineCreationActivity;
import com.dradedor.cofidoc.activities.kine.PatientKineDetailsActivity;
import com.dradedor.cofidoc.activities.kine.PatientsKineActivity;
import com.dradedor.cofidoc.activities.kine.StorageKineActivity;
import com.dradedor.cofidoc.models.Document;
import com.dradedor.cofidoc.models.Ordo;
import com.dradedor.cofidoc.models.Patient;
import com.dradedor.cofidoc.models.Seance;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.dradedor.cofidoc.utils.SyncUtils;
import com.dradedor.cofidoc.utils.WebServicesUtils;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of the KINE profile (K1-K8). */
public class KineJobsTest extends JobTest {

    /**
     * As JobTest.login, for a kiné account: the login screen, gone on a device by the time the
     * kiné night mode is set, is forgotten, and the next screen waits for that night mode.
     */
    @Override
    protected Intent login(String login) {
        // setup() takes the login screen through create, start and resume, so its fields and
        // button are live before they are filled and clicked.
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.input_login)).setText(login);
        ((EditText) screen.findViewById(R.id.input_password)).setText("motdepasse");
        screen.findViewById(R.id.button_connexion).performClick();
        forgetOtherScreens();
        // The started intent is read before the wait, so the caller learns which screen the login
        // opened even if more work follows.
        Intent next = nextStartedIntent();
        waitUntil(() -> AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES);
        return next;
    }

    /**
     * The first login of an account opens a help with a single page, and it must survive being
     * recreated. Skipping it leads to the patient list, whose drawer header and rows must reflect
     * data changed after the list was first built.
     */
    @Test
    public void firstLoginShowsHelpThenList() {
        Intent first = login("kine1");
        assertEquals(HelpKineActivity.class.getName(), first.getComponent().getClassName());
        // the device is turned while the help shows: the screen is made again
        HelpKineActivity help = Robolectric.buildActivity(HelpKineActivity.class, first).setup().recreate().get();
        // Discards anything started while the help was set up and recreated, so the intent read
        // after the skip button is the one that button started.
        drainStarted();
        assertEquals(1, ((ViewPager) help.findViewById(R.id.view_pager_tuto)).getAdapter().getCount());
        DatabaseUtils du = new DatabaseUtils(context);
        // The patient is stored only now, while the help is open, so the list created afterwards
        // is what has to show it.
        du.savePatient(patient("Dupont"), true);

        withText(help, "Passer cette étape").performClick();
        Intent next = nextStartedIntent();
        assertEquals(PatientsKineActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<PatientsKineActivity> list = Robolectric.buildActivity(PatientsKineActivity.class, next).setup();
        layout(list.get());
        // back on the list (its rows shown) after the user's name changed
        du.setUserPrenom("Paule");
        list.pause().resume();
        layout(list.get());

        // the drawer's header shows the user, the rows their patients
        View drawer = list.get().findViewById(R.id.nav_view);
        // Expected header is the stored last name followed by the new first name.
        assertEquals("Martin Paule", ((TextView) drawer.findViewById(R.id.tv_name)).getText().toString());
        RecyclerView rows = list.get().findViewById(R.id.recyclerview_patient_kine);
        // Rows show the last name in upper case, followed by the first name.
        assertEquals("DUPONT Jean", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
    }

    /**
     * Covers creating a patient with a card photo and a FAD prescription with its image, and
     * checks that both reach the server. It then edits the prescription twice: first an image
     * deletion that is abandoned, then a deletion of the whole prescription.
     */
    @Test
    public void createPatientAndPrescriptionWithPhoto() throws Exception {
        login("kine1");
        // Throws away the help screen started by the login, so launchNext below reads only screens
        // started by this test's clicks.
        drainStarted();
        PatientsKineActivity list = launch(new Intent(context, PatientsKineActivity.class));
        click(list, R.id.floatingActionButton3);
        PatientKineCreationActivity form = launchNext(PatientKineCreationActivity.class);
        ((EditText) form.findViewById(R.id.input_prenom)).setText("Jean");
        click(form, R.id.btn_save);
        // Saving without a last name puts the required-field error on that field. String.valueOf
        // turns a missing error into "null", which fails the comparison.
        assertEquals(form.getString(R.string.champ_requis), String.valueOf(((EditText) form.findViewById(R.id.input_name)).getError()));
        ((EditText) form.findViewById(R.id.input_name)).setText("dupont");
        takePhoto(form, R.id.img_camera_secu);
        click(form, R.id.btn_save);
        // Saving starts the sync screen; it is run to its end before the details screen that
        // follows is taken.
        runSync();

        PatientKineDetailsActivity details = launchNext(PatientKineDetailsActivity.class);
        // The name was typed in lower case, so this title shows that it is stored or displayed in
        // upper case.
        assertEquals("DUPONT Jean", details.getTitle().toString());
        assertEquals(View.VISIBLE, details.findViewById(R.id.img_secu).getVisibility());
        // Switches the file to its prescriptions page, where the button that adds a prescription
        // lives.
        click(details, R.id.tv_card_ordos);
        click(details, R.id.floatingbutton_ordo);
        OrdoKineCreationActivity ordoForm = launchNext(OrdoKineCreationActivity.class);
        ((EditText) ordoForm.findViewById(R.id.input_titre)).setText("Entorse");
        // The base is switched FAD, AMK, then FAD again, so every base change runs its spinner
        // callbacks several times.
        select(ordoForm, R.id.spinner_base, "FAD");
        select(ordoForm, R.id.spinner_base, "AMK");
        select(ordoForm, R.id.spinner_coef, "6");
        Spinner travel = ordoForm.findViewById(R.id.spinner_deplacement);
        int ifv = 0;
        // Counts the travel options named IFV after the base changes; exactly one must exist, so
        // repeated base changes must not add duplicate entries.
        for (int i = 0; i < travel.getCount(); i++)
            if (travel.getItemAtPosition(i).toString().equals("IFV")) ifv++;
        assertEquals(1, ifv);
        select(ordoForm, R.id.spinner_base, "FAD");
        // With FAD chosen the number of séances reads 1, and the stored row below also has coef
        // "-".
        assertEquals("1", ((EditText) ordoForm.findViewById(R.id.input_nb_seances)).getText().toString());
        takePhoto(ordoForm, R.id.img_camera);
        click(ordoForm, R.id.btn_save);
        runSync();

        DatabaseUtils du = new DatabaseUtils(context);
        Patient patient = du.getAllActivePatients().get(0);
        assertTrue(patient.serverId > 0);
        assertTrue(du.getAllDocumentsByPatientId(patient.id).stream().anyMatch(d -> d.genre.equals("Droit Secu") && d.serverId > 0));
        Ordo ordo = du.getAllOrdosByPatientId(patient.id).get(0);
        assertEquals("FAD", ordo.base);
        assertEquals("-", ordo.coef);
        assertEquals(1, ordo.nbSeances);
        assertTrue(ordo.serverId > 0);
        // getDocumentById works on a database handle that the caller opens and closes.
        SQLiteDatabase db = du.getReadableDatabase();
        Document image = du.getDocumentById(ordo.documentId, db);
        db.close();
        assertEquals("Ordo/Kine", image.genre);
        assertTrue(image.serverId > 0);
        // The prescription's image is a document of genre Ordo/Kine, synced, with a non-empty file
        // on disk.
        assertTrue(new File(image.fichierLocal).length() > 0);

        // the FAD prescription opens for editing; its image removed, then left unsaved, is kept
        Intent edit = new Intent(context, OrdoKineCreationActivity.class).putExtra("PATIENT_ID", patient.id).putExtra("ORDO_ID", (int) ordo.id);
        // First edit: the image is removed and confirmed, but the screen is finished without
        // saving, so the file on disk must remain.
        OrdoKineCreationActivity left = launch(edit);
        assertEquals("-", ((Spinner) left.findViewById(R.id.spinner_coef)).getSelectedItem().toString());
        click(left, R.id.img_delete_ordo_image);
        confirm();
        left.finish();
        assertTrue(new File(image.fichierLocal).length() > 0);
        // its image removed, then the prescription deleted: both go
        OrdoKineCreationActivity deleted = launch(edit);
        click(deleted, R.id.img_delete_ordo_image);
        confirm();
        click(deleted, R.id.btn_delete);
        confirm();
        waitUntil(deleted::isFinishing);
        db = du.getReadableDatabase();
        assertNull(du.getOrdoById(ordo.id, db));
        assertNull(du.getDocumentById(image.id, db));
        db.close();
        assertFalse(new File(image.fichierLocal).exists());
    }

    /**
     * The prescription allows 2 séances. A third tapped day is refused with the séances-limit
     * alert, and long-pressed days add bilans until a third one is refused with the bilan-limit
     * alert.
     */
    @Test
    public void seancesAndBilansUpToTheirLimits() {
        login("kine1");
        DatabaseUtils du = new DatabaseUtils(context);
        Patient patient = savedPatient(du);
        Ordo ordo = ordo(patient, "Genou", "AMK", 2);
        ordo.id = du.saveOrdo(ordo, false);
        PatientKineDetailsActivity details = launch(detailsIntent(patient));
        // Days are looked up inside this card's calendar, after its goBack control is tapped once.
        View card = firstCard(details);
        card.findViewById(R.id.goBack).performClick();

        day(card, 10).performClick();
        day(card, 11).performClick();
        day(card, 12).performClick();
        // Taps on days 10 and 11 fill the 2 allowed séances, so the tap on day 12 raises the limit
        // alert and the counter stays at 2/2.
        assertEquals(details.getString(R.string.limite_seances_atteinte), latestAlertTitle());
        assertEquals("2/2", ((TextView) card.findViewById(R.id.nb_facture)).getText().toString());

        day(card, 15).performLongClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Validating the sheet before any cotation is chosen leaves it open; only after a radio
        // button is checked does validation add the bilan.
        sheet.findViewById(R.id.button_valider).performClick();
        assertTrue(sheet.isShowing());
        ((RadioButton) sheet.findViewById(R.id.radio_amk_10_7)).setChecked(true);
        sheet.findViewById(R.id.button_valider).performClick();
        day(card, 16).performLongClick();
        sheet = ShadowDialog.getLatestDialog();
        ((RadioButton) sheet.findViewById(R.id.radio_amk_10_8_fad)).setChecked(true);
        sheet.findViewById(R.id.button_valider).performClick();
        day(card, 17).performLongClick();
        assertEquals(details.getString(R.string.limite_bilan_atteinte), latestAlertTitle());

        // The two long-pressed bilans are kept apart from the two séances, and the first bilan
        // carries the AMK 10.7 cotation.
        assertEquals(2, du.getAllSeancesByOrdonnanceId(ordo.id).size());
        List<Seance> bilans = du.getAllBilansByOrdonnanceId(ordo.id);
        assertEquals(2, bilans.size());
        assertEquals("AMK 10.7", bilans.get(0).cotation);
        assertEquals("2/2", ((TextView) card.findViewById(R.id.nb_bilan_facture)).getText().toString());
    }

    /**
     * Billing selects patients who have séances to bill, sets only the logged-in kiné's séances
     * dated up to today to TO BILL, and pushes them. The first patient has séances yesterday,
     * tomorrow and two days ago (the last by kine2); a second patient has one séance yesterday.
     */
    @Test
    public void billingMovesOwnSeancesUpToTodayAndPushesThem() throws Exception {
        login("kine1");
        DatabaseUtils du = new DatabaseUtils(context);
        Patient patient = savedPatient(du);
        Ordo ordo = ordo(patient, "Dos", "AMS", 10);
        ordo.id = du.saveOrdo(ordo, false);
        Seance yesterday = seance(du, ordo, -1, "kine1");
        Seance tomorrow = seance(du, ordo, 1, "kine1");
        Seance colleague = seance(du, ordo, -2, "kine2");
        Patient martin = patient("Martin");
        martin.prenom = "Luc";
        martin.id = du.savePatient(martin, false);
        Ordo other = ordo(martin, "Epaule", "AMS", 10);
        other.id = du.saveOrdo(other, false);
        seance(du, other, -1, "kine1");
        // Every seeded row is pushed first, so the later push-queue check counts only what billing
        // adds.
        assertEquals(0, sync());

        ActivityController<PatientsKineActivity> list = Robolectric.buildActivity(PatientsKineActivity.class, new Intent(context, PatientsKineActivity.class)).setup();
        drainStarted();
        layout(list.get());
        ((View) withText(list.get(), "Envoi facturation").getParent()).performClick();
        FacturationKineActivity billing = launchNext(FacturationKineActivity.class);
        layout(billing);
        // Two patients have something to bill; none is selected yet.
        assertEquals("0/2 patients sélectionnés", ((TextView) billing.findViewById(R.id.tv_nbOrdos)).getText().toString());
        click(billing, R.id.btn_tout);
        assertEquals("Tout désélectionner", ((Button) billing.findViewById(R.id.btn_tout)).getText().toString());
        // Lets 500 ms of delayed main-thread work run, so the rows reflect the select-all action
        // before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        layout(billing);
        RecyclerView rows = billing.findViewById(R.id.recyclerview_patient);
        // Each row shows a count of 1 for the first patient: only yesterday's séance counts, not
        // tomorrow's and not the colleague's.
        assertNotNull(withText(rows, "DUPONT Jean (1)"));
        // After select-all, tapping this row deselects it, so only the first patient stays
        // selected.
        rows.findContainingItemView(withText(rows, "MARTIN Luc (1)")).performClick();
        // left and back: the selection kept can still be billed
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(billing);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(billing);
        assertTrue(billing.findViewById(R.id.btn_save).isEnabled());
        click(billing, R.id.btn_save);
        runSync();
        // Once billing ends, the billed patient leaves the list and only the deselected one
        // remains.
        waitUntil(() -> {
            layout(billing);
            return rows.getChildCount() == 1;
        });
        assertNotNull(withText(rows, "MARTIN Luc (1)"));

        SQLiteDatabase db = du.getReadableDatabase();
        assertEquals(0, du.getAllObjectsToPushSize(db));
        // Only the own séance dated before today changes; the future one and the colleague's one
        // keep NOT TO BILL.
        assertEquals("TO BILL", du.getSeanceById(yesterday.id, db).statut);
        assertEquals("NOT TO BILL", du.getSeanceById(tomorrow.id, db).statut);
        assertEquals("NOT TO BILL", du.getSeanceById(colleague.id, db).statut);
        long serverId = du.getSeanceById(yesterday.id, db).serverId;
        db.close();
        // Reads the server's copy through the sync endpoint with lp=0. Element 1 of the returned
        // array is parsed as the JSON body, and its to_update séances are searched for this server
        // id.
        JSONArray onServer = new JSONObject(WebServicesUtils.post("mobileApi/sync", "token=" + du.getUserData("user_token") + "&lp=0&infosUser=")[1])
                .getJSONObject("to_update").getJSONArray("seances");
        String statut = null;
        for (int i = 0; i < onServer.length(); i++)
            if (onServer.getJSONObject(i).getLong("server_id") == serverId) statut = onServer.getJSONObject(i).getString("statut");
        assertEquals("TO BILL", statut);
    }

    /**
     * A séance placed by kine2 on a shared prescription reaches kine1 at sync. Tapping its day on
     * kine1's calendar shows the not-modifiable alert and leaves it in place.
     */
    @Test
    public void colleagueSeanceComesAtSyncAndCannotBeDeleted() {
        login("kine1");
        DatabaseUtils du = new DatabaseUtils(context);
        Patient patient = savedPatient(du);
        Ordo ordo = ordo(patient, "Epaule", "AMC", 10);
        ordo.id = du.saveOrdo(ordo, false);
        assertEquals(0, sync());
        // Server ids are kept because logout resets the local database; the rows are found again
        // by server id after each login.
        long ordoServerId = du.getOrdoById(ordo.id, du.getReadableDatabase()).serverId;
        long patientServerId = du.getPatientById(patient.id, du.getReadableDatabase()).serverId;

        // kine2's device places a séance and pushes it
        logout(du);
        // This second account first pulls the prescription by syncing, then adds a séance dated
        // yesterday under its own login and pushes it.
        login("kine2");
        assertEquals(0, sync());
        seance(du, du.getOrdoByServerId(ordoServerId), -1, "kine2");
        assertEquals(0, sync());
        logout(du);

        login("kine1");
        assertEquals(0, sync());
        Ordo pulled = du.getOrdoByServerId(ordoServerId);
        Seance seance = du.getAllSeancesByOrdonnanceId(pulled.id).get(0);
        // The pulled séance keeps the login of the kiné who placed it, which is what the calendar
        // checks against.
        assertEquals("kine2", seance.kineLogin);
        PatientKineDetailsActivity details = launch(detailsIntent(du.getPatientByServerId(patientServerId)));
        dayOf(firstCard(details), seance.date).performClick();

        assertEquals(details.getString(R.string.seance_non_modifiable), latestAlertTitle());
        assertEquals(1, du.getAllSeancesByOrdonnanceId(pulled.id).size());
    }

    /**
     * Archiving the first card archives only that prescription. Deleting the other prescription
     * from its edit form removes its séances and its bilan, and the next sync leaves nothing to
     * push.
     */
    @Test
    public void archiveAndDeletePrescriptions() {
        login("kine1");
        DatabaseUtils du = new DatabaseUtils(context);
        Patient patient = savedPatient(du);
        Ordo archived = ordo(patient, "Cheville", "AMK", 10);
        archived.id = du.saveOrdo(archived, false);
        Ordo deleted = ordo(patient, "Hanche", "AMS", 10);
        // One day earlier (86 400 000 ms) than the other prescription. The first card is therefore
        // the newer one until it is archived, after which the first card is this one.
        deleted.dateCreation -= 86400000L;
        deleted.id = du.saveOrdo(deleted, false);
        seance(du, deleted, -1, "kine1");
        Seance bilan = seance(du, deleted, -2, "kine1");
        // A séance with an AMS 10.7 cotation is what getAllBilansByOrdonnanceId returns for this
        // prescription.
        bilan.cotation = "AMS 10.7";
        du.updateSeanceById(bilan, false);
        PatientKineDetailsActivity details = launch(detailsIntent(patient));

        firstCard(details).findViewById(R.id.btn_archive_ordo).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SQLiteDatabase db = du.getReadableDatabase();
        assertTrue(du.getOrdoById(archived.id, db).isArchived);
        Ordo other = du.getOrdoById(deleted.id, db);
        db.close();
        assertEquals("Hanche", other.titre);
        assertFalse(other.isArchived);

        firstCard(details).findViewById(R.id.btn_update_ordo).performClick();
        OrdoKineCreationActivity form = launchNext(OrdoKineCreationActivity.class);
        click(form, R.id.btn_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil(form::isFinishing);

        db = du.getReadableDatabase();
        assertNull(du.getOrdoById(deleted.id, db));
        db.close();
        // Both lists must be empty after the delete, so removing a prescription also removes the
        // séances and bilans tied to it.
        assertTrue(du.getAllSeancesByOrdonnanceId(deleted.id).isEmpty());
        assertTrue(du.getAllBilansByOrdonnanceId(deleted.id).isEmpty());
        assertEquals(0, sync());
        db = du.getReadableDatabase();
        assertEquals(0, du.getAllObjectsToPushSize(db));
        assertTrue(du.getOrdoById(archived.id, db).serverId > 0);
        db.close();
    }

    /**
     * The appointment button asks a calendar app to insert an event whose description holds a
     * link. Opening that link through the splash screen leads to the patient list and then to the
     * patient's file, with the prescription's server id marked for display.
     */
    @Test
    public void calendarEventLinkOpensThePrescription() {
        login("kine1");
        DatabaseUtils du = new DatabaseUtils(context);
        Patient patient = savedPatient(du);
        Ordo ordo = ordo(patient, "Poignet", "AMK", 10);
        ordo.id = du.saveOrdo(ordo, false);
        assertEquals(0, sync());
        long ordoServerId = du.getOrdoById(ordo.id, du.getReadableDatabase()).serverId;
        PatientKineDetailsActivity details = launch(detailsIntent(du.getAllActivePatients().get(0)));

        firstCard(details).findViewById(R.id.btn_make_appointment).performClick();
        ShadowActivity.IntentForResult event = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_INSERT, event.intent.getAction());
        String description = event.intent.getStringExtra(CalendarContract.Events.DESCRIPTION);
        String link = description.substring(description.indexOf("https://"));

        drainStarted();
        // With these permissions granted, the splash can continue past its permission step.
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().pause().resume();
        // the splash first asks for its permissions
        Intent next = nextStartedIntent();
        while (next.getComponent() == null) next = nextStartedIntent();
        // Intents without a component, such as permission requests, are skipped; the first screen
        // started is the patient list.
        assertEquals(PatientsKineActivity.class.getName(), next.getComponent().getClassName());
        launch(next);
        Intent shown = nextStartedIntent();
        assertEquals(PatientKineDetailsActivity.class.getName(), shown.getComponent().getClassName());
        // The file is opened with the prescription's server id (not its local id) and the patient
        // whose local id matches the prescription's patientId.
        assertEquals(ordoServerId, shown.getLongExtra(PatientKineDetailsActivity.ARG_SHOW_ORDO_FROM_CALENDAR, -1));
        assertEquals(ordo.patientId, ((Patient) shown.getSerializableExtra("Patient")).id);
    }

    /**
     * The list shows only active patients sorted by name, and the fast scroller shows one letter
     * per first initial. A search narrows both. Each drawer row starts its screen, or a mail
     * chooser for the report, or the login after logout.
     */
    @Test
    public void patientListSearchScrollerAndDrawerRows() {
        login("kine1");
        DatabaseUtils du = new DatabaseUtils(context);
        // The inactive patient saved next must not appear, so the list shows the three active ones
        // in alphabetical order.
        for (String nom : new String[]{"Martin", "Durand", "Dupont"}) du.savePatient(patient(nom), false);
        Patient gone = patient("Dubois");
        gone.statut = "inactif";
        du.savePatient(gone, false);
        assertEquals(0, sync());
        drainStarted();
        PatientsKineActivity list = launch(new Intent(context, PatientsKineActivity.class));
        layout(list);
        assertEquals("DUPONT Jean, DURAND Jean, MARTIN Jean", names(list));
        // Three names share two initials, so the scroller shows D and M; hidden letters add
        // nothing, because texts() skips views that are not shown.
        assertEquals("D, M", texts(list.findViewById(R.id.fast_scroller)));

        MenuItem search = shadowOf(list).getOptionsMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("du", false);
        layout(list);
        // The query matches the two names starting with "du", and the scroller shrinks to their
        // single initial.
        assertEquals("DUPONT Jean, DURAND Jean", names(list));
        assertEquals("D", texts(list.findViewById(R.id.fast_scroller)));

        drawerRow(list, "Patients");
        // The Patients row is the current screen, so it starts nothing.
        assertNull(shadowOf((Application) context).getNextStartedActivity());
        drawerRow(list, "Stockage");
        assertEquals(StorageKineActivity.class.getName(), nextStartedIntent().getComponent().getClassName());
        drawerRow(list, "Aide");
        assertEquals(HelpKineActivity.class.getName(), nextStartedIntent().getComponent().getClassName());
        drawerRow(list, "Synchroniser");
        assertEquals(SynchroActivity.class.getName(), nextStartedIntent().getComponent().getClassName());
        drawerRow(list, "Envoyer rapport");
        confirm();
        // The report goes out through a chooser; the wrapped intent sends one attached stream, and
        // a copy named DATABASE is written in the files folder.
        Intent mail = nextStartedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals(1, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertTrue(new File(context.getFilesDir(), "DATABASE").length() > 0);
        drawerRow(list, "Déconnexion");
        confirm();
        assertEquals(LoginActivity.class.getName(), nextStartedIntent().getComponent().getClassName());
        // After logout the stored token is the empty string.
        assertEquals("", du.getUserData("user_token"));
    }

    /**
     * The file opens on its prescriptions page, and its infos page shows age, phone, a shortened
     * address, health notes and the insurance image. Tapping the phone dials it, tapping the
     * address starts navigation in a registered maps app, and tapping the card image opens it
     * zoomed.
     */
    @Test
    public void patientFileShowsInfosCallsNavigatesAndOpensDocuments() throws Exception {
        login("kine1");
        shadowOf((Application) context).grantPermissions(Manifest.permission.CALL_PHONE);
        DatabaseUtils du = new DatabaseUtils(context);
        Patient patient = patient("Dupont");
        Calendar born = Calendar.getInstance();
        // Forty years ago plus one day puts the birthday tomorrow, so the age shown is 39.
        born.add(Calendar.YEAR, -40);
        born.add(Calendar.DAY_OF_YEAR, 1);
        patient.dateDeNaissance = born.getTimeInMillis();
        patient.telephone = "0601020304";
        patient.adresse = "12 rue des Lilas 75001 Paris";
        patient.commentaire = "Genou droit";
        patient.id = du.savePatient(patient, false);
        Document secu = document(du, patient, "Droit Secu");
        document(du, patient, "Mutuelle");
        du.saveOrdo(ordo(patient, "Genou", "AMK", 10), false);
        Intent maps = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + patient.adresse)).setPackage("com.google.android.apps.maps");
        ResolveInfo mapsApp = new ResolveInfo();
        mapsApp.activityInfo = new ActivityInfo();
        mapsApp.activityInfo.packageName = "com.google.android.apps.maps";
        mapsApp.activityInfo.name = "Maps";
        // Registering a resolver for this exact navigation intent lets the package manager find an
        // app for it; the address tap is expected to start an equal intent.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(maps, mapsApp);
        drainStarted();

        // a file with prescriptions opens on them
        PatientKineDetailsActivity details = launch(detailsIntent(patient));
        // With a prescription present, the file opens on its prescriptions page.
        assertEquals("Genou", ((TextView) firstCard(details).findViewById(R.id.tv_ordo_titre)).getText().toString());
        click(details, R.id.tv_card_infos);
        layout(details);
        assertEquals("39 ans", ((TextView) details.findViewById(R.id.tvAge)).getText().toString());
        assertEquals("0601020304", ((TextView) details.findViewById(R.id.tvTelephone)).getText().toString());
        // The address is shown cut before its postcode, keeping the trailing space.
        assertEquals("12 rue des Lilas ", ((TextView) details.findViewById(R.id.tvAdresse)).getText().toString());
        assertEquals("Genou droit", ((TextView) details.findViewById(R.id.tvSante)).getText().toString());
        assertEquals(View.VISIBLE, details.findViewById(R.id.img_mutuelle).getVisibility());

        click(details, R.id.tvTelephone);
        Intent call = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:0601020304", call.getDataString());
        click(details, R.id.tvAdresse);
        assertTrue(maps.filterEquals(shadowOf(details).getNextStartedActivity()));
        click(details, R.id.img_secu);
        Intent zoom = shadowOf(details).getNextStartedActivity();
        assertEquals(ZoomOnImageActivity.class.getName(), zoom.getComponent().getClassName());
        // The zoom screen receives the local file path of the card document as imageUrl.
        assertEquals(secu.fichierLocal, zoom.getStringExtra("imageUrl"));
    }

    /**
     * An image deletion takes effect only when the patient form is saved. A synced card deleted
     * and an unsynced one replaced and then saved leave one new document, and the replaced file is
     * removed.
     */
    @Test
    public void patientDocumentsGoOnlyWhenTheFileIsSaved() throws Exception {
        login("kine1");
        DatabaseUtils du = new DatabaseUtils(context);
        Patient patient = savedPatient(du);
        // The card document is synced; the insurance document created after the sync is not.
        document(du, patient, "Droit Secu");
        assertEquals(0, sync());
        Document mutuelle = document(du, patient, "Mutuelle");
        drainStarted();
        Intent edit = new Intent(context, PatientKineCreationActivity.class).putExtra("PATIENT_ID", patient.id);

        // a stored image deleted, then left without saving, is kept
        ActivityController<PatientKineCreationActivity> left = Robolectric.buildActivity(PatientKineCreationActivity.class, edit).setup();
        // Deleting the image and confirming, then destroying the screen without saving, must leave
        // the file.
        click(left.get(), R.id.img_delete_mutuelle_image);
        confirm();
        left.pause().stop().destroy();
        assertTrue(new File(mutuelle.fichierLocal).exists());

        // the unsynced Mutuelle replaced, the screen turned, the synced Droit Secu deleted, then saved
        ActivityController<PatientKineCreationActivity> form = Robolectric.buildActivity(PatientKineCreationActivity.class, edit).setup();
        // The insurance image is deleted and retaken and the screen is recreated before the card
        // image is deleted. Both the replacement photo and the pending deletion must survive the
        // recreation until save.
        click(form.get(), R.id.img_delete_mutuelle_image);
        confirm();
        takePhoto(form.get(), R.id.img_camera_mutuelle);
        form.recreate();
        click(form.get(), R.id.img_delete_secu_image);
        confirm();
        click(form.get(), R.id.btn_save);

        List<Document> documents = du.getAllDocumentsByPatientId(patient.id);
        assertEquals(1, documents.size());
        assertEquals("Mutuelle", documents.get(0).genre);
        // The remaining insurance document is a new row, and the old row's file is gone from disk.
        assertTrue(documents.get(0).id != mutuelle.id);
        assertFalse(new File(mutuelle.fichierLocal).exists());
    }

    @Test
    public void helpFromTheDrawerPagesThroughItsThreeScreens() {
        // the first connection's one-page help is already behind
        launch(login("kine1")).finish();
        // The help opened by the first login is closed, so the drawer's help is not a
        // first-connection one.
        drainStarted();
        PatientsKineActivity list = launch(new Intent(context, PatientsKineActivity.class));
        drawerRow(list, "Aide");
        HelpKineActivity help = launchNext(HelpKineActivity.class);
        ViewPager pages = help.findViewById(R.id.view_pager_tuto);
        // Opened from the drawer, the help has three pages, each with a tab.
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals(3, ((TabLayout) help.findViewById(R.id.tab_layout)).getTabCount());
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Pages are changed without animation. The fragment whose view starts at the pager's
            // scroll offset is the page on screen, and its image resource is recorded.
            pages.setCurrentItem(i, false);
            layout(help);
            for (Fragment page : help.getSupportFragmentManager().getFragments())
                if (page.getView() != null && page.getView().getLeft() == pages.getScrollX())
                    shown.add(shadowOf(((ImageView) page.getView().findViewById(R.id.img_tuto_kine)).getDrawable()).getCreatedFromResId());
        }
        assertEquals(Arrays.asList(R.drawable.help_creation, R.drawable.help_seances, R.drawable.help_seances_partagees), shown);

        // not a first connection: closing goes back to where the help was opened from
        withText(help, "Passer cette étape").performClick();
        // Outside a first connection, skipping only finishes the help and starts no other screen.
        assertTrue(help.isFinishing());
        assertNull(shadowOf((Application) context).getNextStartedActivity());
    }

    /** Runs the sync screen that the app starts, to its end. */
    private void runSync() {
        // Picks the sync screen from the intent the app has just started, then waits for it to
        // finish on its own.
        SynchroActivity synchro = launchNext(SynchroActivity.class);
        waitUntil(synchro::isFinishing);
    }

    /**
     * Runs a sync directly, with a bare activity as context and a fresh readable database, and
     * returns the SyncUtils result; the tests expect 0 after each run.
     */
    private int sync() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return SyncUtils.doSyncFromActivity(activity, new DatabaseUtils(activity).getReadableDatabase());
    }

    /**
     * Resets the local database, then discards any screens started meanwhile, so the next login
     * starts from an empty queue.
     */
    private void logout(DatabaseUtils du) {
        SQLiteDatabase db = du.getReadableDatabase();
        du.resetDatabase(db);
        db.close();
        drainStarted();
    }

    /**
     * Idles the looper so pending starts are queued, then pops started intents until the queue
     * returns null.
     */
    private void drainStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf((Application) context).getNextStartedActivity() != null) ;
    }

    /** The camera answers the screen's request with a photo written where the screen asked. */
    private void takePhoto(Activity activity, int button) throws Exception {
        // The click must start an image-capture request for a result; the photo is then written to
        // the output URI given in that request.
        click(activity, button);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        try (OutputStream out = context.getContentResolver().openOutputStream((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            // A 40×30 blue JPEG at quality 90 stands for the photo taken.
            Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLUE);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Drains the queue before the result arrives. The result carries no data intent, so the
        // screen has to find the photo at the URI it supplied.
        drainStarted();
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the drawer and taps its row of that label. */
    private void drawerRow(PatientsKineActivity list, String label) {
        ((DrawerLayout) list.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The drawer is opened without animation and laid out so that its rows can be found and
        // clicked at once.
        layout(list);
        ((View) withText(list.findViewById(R.id.nav_view), label).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the positive button of the most recent alert dialog, then idles so its handler's
     * posted work runs.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The names of the patient rows shown. */
    private static String names(Activity list) {
        // Reads only the row views currently attached to the list, so callers lay the list out
        // first.
        RecyclerView rows = list.findViewById(R.id.recyclerview_patient_kine);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        return String.join(", ", names);
    }

    /** The texts shown in that view. */
    private static String texts(View view) {
        // Hidden views give "", a TextView gives its text, and a group joins its non-empty
        // children with ", ". For example, a scroller with visible D and M letters gives "D, M";
        // other views give "".
        if (!view.isShown()) return "";
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        List<String> texts = new ArrayList<>();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) texts.add(text);
            }
        return String.join(", ", texts);
    }

    /** A document of that genre with its image file, not yet synced. */
    private Document document(DatabaseUtils du, Patient patient, String genre) throws Exception {
        // The file is named after the genre with spaces turned into underscores, for example Droit
        // Secu becomes Droit_Secu.jpg; the same genre twice reuses one file.
        File file = new File(context.getFilesDir(), genre.replace(' ', '_') + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Document document = new Document();
        document.genre = genre;
        document.fichier = document.fichierLocal = file.getPath();
        document.dateDePrise = System.currentTimeMillis();
        document.patientId = patient.id;
        // Both the server and local file fields hold the local path; the row is saved and its new
        // id kept.
        document.id = du.saveDocument(document, false);
        return document;
    }

    /**
     * Every matching entry is selected in turn, so with duplicates the last one stays selected;
     * with no match, the selection is left as it was.
     */
    private void select(Activity activity, int spinnerId, String value) {
        Spinner spinner = activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equals(value)) spinner.setSelection(i);
        // Frames pass as on a device, so each choice's callbacks run before the next one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * A default patient from patient(), saved so that its id can be used by prescriptions and
     * intents.
     */
    private Patient savedPatient(DatabaseUtils du) {
        Patient patient = patient("Dupont");
        patient.id = du.savePatient(patient, false);
        return patient;
    }

    /**
     * Prescription by kine1 with coef 7.5, no supplement or travel ("-"), created now; callers
     * save it and store its id.
     */
    private static Ordo ordo(Patient patient, String titre, String base, int nbSeances) {
        Ordo ordo = new Ordo();
        ordo.kine = "Martin Paul";
        ordo.kineLogin = "kine1";
        ordo.titre = titre;
        ordo.base = base;
        ordo.coef = "7.5";
        ordo.supplement = "-";
        ordo.deplacement = "-";
        ordo.nbSeances = nbSeances;
        ordo.dateCreation = System.currentTimeMillis();
        ordo.patientId = patient.id;
        return ordo;
    }

    /** A séance at noon, days from today. */
    private static Seance seance(DatabaseUtils du, Ordo ordo, int days, String kineLogin) {
        // Adding to the day of the year also rolls over months and years. The time is set to
        // exactly 12:00:00.000, so dayOf() maps the date back to the same day of the month.
        Calendar noon = Calendar.getInstance();
        noon.add(Calendar.DAY_OF_YEAR, days);
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        noon.set(Calendar.SECOND, 0);
        noon.set(Calendar.MILLISECOND, 0);
        Seance seance = new Seance();
        seance.date = noon.getTimeInMillis();
        seance.statut = "NOT TO BILL";
        seance.ordoId = ordo.id;
        seance.kineLogin = kineLogin;
        seance.id = du.saveSeance(seance, false);
        return seance;
    }

    /**
     * The patient travels as a Serializable extra under "Patient", the key the calendar test also
     * reads back.
     */
    private Intent detailsIntent(Patient patient) {
        return new Intent(context, PatientKineDetailsActivity.class).putExtra("Patient", patient);
    }

    /** The first prescription card of the file's prescriptions page, laid out. */
    private View firstCard(Activity details) {
        // Lays out first so that the cards exist as children; returns null when no card is shown.
        layout(details);
        RecyclerView cards = details.findViewById(R.id.recyclerview_ordo);
        return cards.getChildAt(0);
    }

    /** The calendar cell of that day of the month shown. */
    private static TextView day(View card, int dayOfMonth) {
        // Scans the six week rows; in each cell the child at index 1 is the day number. Cells
        // without a click listener are skipped, so a number that is also shown unclickable matches
        // only the clickable cell, and no match fails the test.
        for (int line : new int[]{R.id.line1, R.id.line2, R.id.line3, R.id.line4, R.id.line5, R.id.line6}) {
            LinearLayout row = card.findViewById(line);
            for (int i = 0; i < row.getChildCount(); i++) {
                TextView cell = (TextView) ((ViewGroup) row.getChildAt(i)).getChildAt(1);
                if (cell.hasOnClickListeners() && cell.getText().toString().equals(String.valueOf(dayOfMonth))) return cell;
            }
        }
        throw new AssertionError("no day " + dayOfMonth);
    }

    /**
     * Turns a séance time into its day of the month in the default time zone, then finds that
     * cell.
     */
    private static TextView dayOf(View card, long noon) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(noon);
        return day(card, calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * String.valueOf turns a missing title into "null", which fails any comparison with a string
     * resource.
     */
    private static String latestAlertTitle() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /**
     * Searches the whole window from its decor view and fails with the searched text as the
     * message when nothing matches.
     */
    private static View withText(Activity activity, String text) {
        View found = withText(activity.getWindow().getDecorView(), text);
        assertNotNull(text, found);
        return found;
    }
}
