/*
 * Drives the taxi-profile screens through Robolectric: help and login routing, vehicles, trips,
 * vouchers, signatures, billing, the drawer and patient files. Most tests log in as "taxi", store
 * patients, vehicles, trips and vouchers directly through DatabaseUtils, and then open a screen
 * with an intent that carries row ids. They act through views, dialogs, pickers and activity
 * results, then check the rows stored and the texts shown. Saving a form starts the sync screen,
 * which syncScreen runs to its end so that server ids exist. The Geocoder is replaced by a shadow
 * that answers any typed place with one address, and helpers stand in for the camera, the
 * signature pad and the date and time pickers.
 */
package com.dradedor.cofidoc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dradedor.cofidoc.activities.LoginActivity;
import com.dradedor.cofidoc.activities.SignActivity;
import com.dradedor.cofidoc.activities.SplashActivity;
import com.dradedor.cofidoc.activities.SynchroActivity;
import com.dradedor.cofidoc.activities.taxi.BonDeTransportCreationActivity;
import com.dradedor.cofidoc.activities.taxi.ConducteurActivity;
import com.dradedor.cofidoc.activities.taxi.FacturationTaxiActivity;
import com.dradedor.cofidoc.activities.taxi.HelpTaxiActivity;
import com.dradedor.cofidoc.activities.taxi.PatientTaxiCreationActivity;
import com.dradedor.cofidoc.activities.taxi.PatientTaxiDetailsActivity;
import com.dradedor.cofidoc.activities.taxi.PatientsTaxiActivity;
import com.dradedor.cofidoc.activities.taxi.PlaceSelectionActivity;
import com.dradedor.cofidoc.activities.taxi.ProfilActivity;
import com.dradedor.cofidoc.activities.taxi.StorageTaxiActivity;
import com.dradedor.cofidoc.activities.taxi.TrajetCreationActivity;
import com.dradedor.cofidoc.activities.taxi.TrajetsActivity;
import com.dradedor.cofidoc.activities.taxi.VehiculeCreationActivity;
import com.dradedor.cofidoc.activities.taxi.VehiculeSelectionActivity;
import com.dradedor.cofidoc.activities.taxi.VehiculesActivity;
import com.dradedor.cofidoc.models.BonDeTransport;
import com.dradedor.cofidoc.models.Conducteur;
import com.dradedor.cofidoc.models.Document;
import com.dradedor.cofidoc.models.Patient;
import com.dradedor.cofidoc.models.Trajet;
import com.dradedor.cofidoc.models.Vehicule;
import com.dradedor.cofidoc.services.FetchAddressIntentService;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.dradedor.cofidoc.utils.DateUtils;
import com.dradedor.cofidoc.utils.SyncUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of the TAXI profile (T1-T12): routing, vehicles, trips, vouchers, signature, billing. */
@Config(shadows = TaxiJobsTest.TypedAddressGeocoder.class)
public class TaxiJobsTest extends JobTest {

    /** The device's geocoder: one address for any typed text (the platform service is not here). */
    @Implements(Geocoder.class)
    public static class TypedAddressGeocoder {
        /**
         * Reporting the geocoder as present lets the place screen ask it for suggestions.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Answers the listener form of the look-up at once, with a single address made of the
         * typed text followed by a fixed postal code and city; max is ignored.
         */
        @Implementation
        protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
            Address address = new Address(Locale.FRANCE);
            address.setAddressLine(0, name + ", 59000 Lille");
            listener.onGeocode(Collections.singletonList(address));
        }
    }

    /**
     * The first login of this account goes to the help screen, and later starts with the stored
     * token go straight to the taxi patient list.
     */
    @Test
    public void firstLoginShowsHelpThenPatientListAndStartGoesToTheList() {
        Intent next = login("taxi");
        assertEquals(HelpTaxiActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<HelpTaxiActivity> shown = Robolectric.buildActivity(HelpTaxiActivity.class, next).setup();
        // The help screen starts a sync screen, which runs until it finishes.
        SynchroActivity synchro = launchNext(SynchroActivity.class);
        waitUntil(synchro::isFinishing);
        // the device is turned while the help shows: the screen is made again
        HelpTaxiActivity help = shown.recreate().get();
        drainStarted();

        // The skip link is found by its text and opens the patient list, whose drawer header shows
        // the stored last name and first name.
        withText(help.getWindow().getDecorView(), help.getString(R.string.passer_cette_tape)).performClick();
        PatientsTaxiActivity list = launchNext(PatientsTaxiActivity.class);
        View header = ((NavigationView) list.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Petit Louis", ((TextView) header.findViewById(R.id.tv_name)).getText().toString());

        // later starts, with the stored token, open the taxi list
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent start;
        // Started intents are read until one names a screen, because an intent without a
        // component, the permission request, may come first.
        do start = nextStartedIntent();
        while (start.getComponent() == null); // the permission request
        assertEquals(PatientsTaxiActivity.class.getName(), start.getComponent().getClassName());
    }

    /**
     * A vehicle created through the form must appear in the trip form's vehicle picker and become
     * the stored default vehicle.
     */
    @Test
    public void createVehicleAndPickIt() {
        PatientsTaxiActivity list = loggedIn();
        ((NavigationView) list.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_vehicule, 0);
        VehiculesActivity vehicules = launchNext(VehiculesActivity.class);
        // The floating button is found by type, since the test does not use its id.
        ofType(vehicules.getWindow().getDecorView(), com.google.android.material.floatingactionbutton.FloatingActionButton.class).performClick();
        VehiculeCreationActivity form = launchNext(VehiculeCreationActivity.class);

        ((EditText) form.findViewById(R.id.input_marque)).setText("Peugeot");
        ((EditText) form.findViewById(R.id.input_immatriculation)).setText("ab-123-cd");
        // Without a model the save is refused and the model field shows the required-field error.
        click(form, R.id.btn_save);
        assertEquals(form.getString(R.string.champ_requis), String.valueOf(((EditText) form.findViewById(R.id.input_modele)).getError()));
        ((EditText) form.findViewById(R.id.input_modele)).setText("508");
        // The second save goes through and starts the sync screen, which gives the vehicle the
        // server id checked below.
        click(form, R.id.btn_save);
        syncScreen();

        DatabaseUtils du = new DatabaseUtils(context);
        // A second vehicle is stored directly, so the selection list has two rows; row 0 must turn
        // out to be the vehicle made through the form.
        du.saveVehicule(vehicule("Renault", "Clio", "xy-987-zz"), false);
        TrajetCreationActivity trip = launch(new Intent(context, TrajetCreationActivity.class).putExtra("PATIENT_ID", patient(du, "Dupont")));
        // The trip form is switched to typed entry before its vehicle field is tapped.
        click(trip, R.id.radio_text);
        click(trip, R.id.input_vehicule);
        // The selection screen is started for a result; Robolectric does not deliver results
        // between activities, so receiveResult hands the picker's code and intent back to the trip
        // form.
        ShadowActivity.IntentForResult request = shadowOf(trip).getNextStartedActivityForResult();
        VehiculeSelectionActivity selection = launch(request.intent);
        row(selection, R.id.recyclerview_vehicule, 0).performClick();
        click(selection, R.id.btn_save);
        shadowOf(trip).receiveResult(request.intent, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());

        // The field shows brand and model, five spaces, then the plate in upper case, although it
        // was typed in lower case.
        assertEquals("Peugeot 508     AB-123-CD", ((EditText) trip.findViewById(R.id.input_vehicule)).getText().toString());
        Vehicule peugeot = du.getAllVehicules().get(0);
        assertEquals("Peugeot", peugeot.marque);
        assertTrue(peugeot.serverId > 0);
        // Picking a vehicle also stores its local id, as a string, as the user's default vehicle.
        assertEquals(String.valueOf(peugeot.id), du.getUserData("user_vehicule"));
    }

    /**
     * An arrival set earlier than the departure is cleared, and the trip is not saved.
     */
    @Test
    public void anArrivalBeforeTheDepartureIsRefused() {
        loggedIn();
        DatabaseUtils du = new DatabaseUtils(context);
        long patientId = patient(du, "Dupont");
        // A default vehicle is stored first, so the form opens with one filled in.
        du.setUserVehicule(String.valueOf(du.saveVehicule(vehicule("Peugeot", "508", "ab-123-cd"), false)));
        // on a new trip the arrival may be picked first
        TrajetCreationActivity form = textTrip(patientId);
        pickDate(form, R.id.input_date_arrivee, yesterdayAt(10, 15));
        assertEquals(DateUtils.dateToStringWithHourSpace(yesterdayAt(10, 15).getTimeInMillis()), text(form, R.id.input_date_arrivee));

        form = textTrip(patientId);
        ((EditText) form.findViewById(R.id.input_lieu_depart)).setText("12 rue de la Gare");
        ((EditText) form.findViewById(R.id.input_prise_charge)).setText("2.5");
        // Departure at 10:15, then arrival at 9:30 on the same day: the earlier arrival leaves the
        // field empty.
        pickDate(form, R.id.input_date_depart, yesterdayAt(10, 15));
        pickDate(form, R.id.input_date_arrivee, yesterdayAt(9, 30));
        assertEquals("", text(form, R.id.input_date_arrivee));
        // Saving then puts the arrival error on the field, and no trip without a voucher is stored
        // for the patient.
        click(form, R.id.btn_save);
        assertEquals(form.getString(R.string.error_date_arrivee), String.valueOf(((EditText) form.findViewById(R.id.input_date_arrivee)).getError()));
        assertTrue(du.getAllTrajetsWithoutBtByPatiendId(patientId).isEmpty());
    }

    /**
     * The locate button starts one address look-up per press, even when the location only becomes
     * known later.
     */
    @Test
    public void locationButtonLooksTheAddressUpOncePerPress() {
        loggedIn();
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<PlaceSelectionActivity> places = Robolectric.buildActivity(PlaceSelectionActivity.class).setup();
        // pressed before the device knows where it is: the look-up waits for the next location
        click(places.get(), R.id.locate);
        assertNull(shadowOf((Application) context).getNextStartedService());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.63);
        here.setLongitude(3.06);
        here.setTime(System.currentTimeMillis());
        // A GPS fix becomes the last known location, and the full pause-to-resume cycle gives the
        // screen its return; exactly one FetchAddressIntentService start must follow.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        places.pause().stop().restart().start().resume();
        assertEquals(FetchAddressIntentService.class.getName(), shadowOf((Application) context).getNextStartedService().getComponent().getClassName());
        // later returns to the screen look nothing up over what the user typed
        places.pause().stop().restart().start().resume();
        assertNull(shadowOf((Application) context).getNextStartedService());
    }

    /**
     * Trips moved onto a voucher must still be there after a visit to the driver screen that ends
     * without choosing a driver.
     */
    @Test
    public void aVoucherKeepsTheTripsMovedBeforeTheDriverScreen() {
        loggedIn();
        DatabaseUtils du = new DatabaseUtils(context);
        long patientId = patient(du, "Dupont");
        long bonId = du.saveBonDeTransport(otherDriverBon(patientId), false);
        Conducteur driver = new Conducteur();
        driver.nom = "Bernard";
        driver.prenom = "Luc";
        du.saveConducteur(driver);
        // The trip is stored without a voucher (-1) and is dated the day before.
        du.saveTrajet(trip(patientId, du.saveVehicule(vehicule("Peugeot", "508", "ab-123-cd"), false), -1, 1), false);
        ActivityController<BonDeTransportCreationActivity> voucher = Robolectric.buildActivity(BonDeTransportCreationActivity.class,
                new Intent(context, BonDeTransportCreationActivity.class).putExtra("PATIENT_ID", patientId).putExtra("BT_ID", bonId)).setup();
        // Tapping the first trip row moves it onto the voucher, and the driver button then opens
        // the driver screen.
        row(voucher.get(), R.id.recyclerview_sant_bt, 0).performClick();
        click(voucher.get(), R.id.btn_add_conducteur); // and back without a new driver
        // The lifecycle cycle stands for coming back from the driver screen; the save must still
        // link the moved trip, so one trip is on the voucher.
        voucher.pause().stop().restart().start().resume();
        click(voucher.get(), R.id.btn_save);
        assertEquals(1, du.getAllTrajetsByBonTransportId(bonId).size());
    }

    /**
     * A photo taken just before the screen is rebuilt must still be saved, on the patient form,
     * the voucher form and the trip form alike.
     */
    @Test
    public void aNewPhotoOutlivesTheScreenTurning() throws Exception {
        loggedIn();
        DatabaseUtils du = new DatabaseUtils(context);
        long patientId = patient(du, "Dupont");
        // A real 40x30 JPEG is written so that the stored documents point at a file that can be
        // decoded.
        File stored = new File(context.getFilesDir(), "stored.jpg");
        try (OutputStream out = new FileOutputStream(stored)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Document document = new Document();
        document.patientId = patientId;
        // The same Document fields are saved three times, giving the patient's photo, the
        // voucher's photo and the trip's ticket a row each, all pointing at the stored file.
        document.fichier = document.fichierLocal = stored.getPath();
        document.genre = "Droit Secu";
        du.saveDocument(document, false);
        BonDeTransport bon = otherDriverBon(patientId);
        bon.titre = "BT mars";
        bon.nbTrajets = 2;
        bon.documentId = du.saveDocument(document, false);
        long bonId = du.saveBonDeTransport(bon, false);
        Trajet ticket = trip(patientId, du.saveVehicule(vehicule("Peugeot", "508", "ab-123-cd"), false), -1, 1);
        ticket.documentId = du.saveDocument(document, false);
        long trajetId = du.saveTrajet(ticket, false);

        ActivityController<PatientTaxiCreationActivity> patientForm = Robolectric.buildActivity(PatientTaxiCreationActivity.class,
                new Intent(context, PatientTaxiCreationActivity.class).putExtra("PATIENT_ID", patientId)).setup();
        // On each screen a photo is taken and the screen is recreated before the save, so the new
        // file must survive the configuration change.
        takePhoto(patientForm.get(), R.id.img_camera_secu);
        click(patientForm.recreate().get(), R.id.btn_save);
        ActivityController<BonDeTransportCreationActivity> voucher = Robolectric.buildActivity(BonDeTransportCreationActivity.class,
                new Intent(context, BonDeTransportCreationActivity.class).putExtra("PATIENT_ID", patientId).putExtra("BT_ID", bonId)).setup();
        takePhoto(voucher.get(), R.id.img_camera_bt);
        click(voucher.recreate().get(), R.id.btn_save);
        ActivityController<TrajetCreationActivity> tripForm = Robolectric.buildActivity(TrajetCreationActivity.class,
                new Intent(context, TrajetCreationActivity.class).putExtra("TRAJET_ID", trajetId)).setup();
        takePhoto(tripForm.get(), R.id.img_camera_ticket);
        click(tripForm.recreate().get(), R.id.btn_save);

        List<String> secu = new ArrayList<>();
        for (Document saved : du.getAllDocumentsByPatientId(patientId))
            if (saved.genre.equals("Droit Secu")) secu.add(saved.fichierLocal);
        // Each of the three documents must now point at a new file rather than the stored one.
        assertNotEquals(stored.getPath(), secu.get(0));
        long bonDocument = du.getBonDeTransportById(bonId, du.getReadableDatabase()).documentId;
        assertNotEquals(stored.getPath(), du.getDocumentById(bonDocument, du.getReadableDatabase()).fichierLocal);
        long ticketDocument = du.getTrajetById(trajetId, du.getReadableDatabase()).documentId;
        assertNotEquals(stored.getPath(), du.getDocumentById(ticketDocument, du.getReadableDatabase()).fichierLocal);
    }

    /**
     * A trip entered by text must reopen with every value it was saved with.
     */
    @Test
    public void textTripReopensWithTheSameValues() {
        loggedIn();
        DatabaseUtils du = new DatabaseUtils(context);
        long patientId = patient(du, "Dupont");
        du.setUserVehicule(String.valueOf(du.saveVehicule(vehicule("Peugeot", "508", "ab-123-cd"), false)));
        TrajetCreationActivity form = textTrip(patientId);

        // Text saved without picking a suggestion is kept as typed, while picking the first
        // suggestion takes the geocoder's address.
        assertEquals("12 rue de la Gare", place(form, R.id.input_lieu_depart, "12 rue de la Gare", false));
        assertEquals("Hôpital Nord, 59000 Lille", place(form, R.id.input_lieu_arrivee, "Hôpital Nord", true));
        Calendar depart = yesterdayAt(9, 30);
        Calendar arrivee = yesterdayAt(10, 15);
        pickDate(form, R.id.input_date_depart, depart);
        pickDate(form, R.id.input_date_arrivee, arrivee);
        ((EditText) form.findViewById(R.id.input_kilometrage)).setText("12.5");
        ((EditText) form.findViewById(R.id.input_peage)).setText("1.8");
        ((Spinner) form.findViewById(R.id.spinner_simultane)).setSelection(2);
        // Tapping the row toggles the switch, so the trip is saved as TPMR.
        click(form, R.id.linear_switch_tpmr);
        click(form, R.id.btn_save);
        // The pick-up charge is required: the first save is refused and marks that field.
        assertEquals(form.getString(R.string.champ_requis), String.valueOf(((EditText) form.findViewById(R.id.input_prise_charge)).getError()));
        ((EditText) form.findViewById(R.id.input_prise_charge)).setText("2.5");
        click(form, R.id.btn_save);
        syncScreen();

        Trajet saved = du.getAllTrajetsWithoutBtByPatiendId(patientId).get(0);
        TrajetCreationActivity reopened = launch(new Intent(context, TrajetCreationActivity.class).putExtra("TRAJET_ID", saved.id));
        // The reopened trip comes back in text mode, with the text block visible.
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.linear_infos_texte).getVisibility());
        assertEquals("Peugeot 508     AB-123-CD", text(reopened, R.id.input_vehicule));
        assertEquals("12 rue de la Gare", text(reopened, R.id.input_lieu_depart));
        assertEquals("Hôpital Nord, 59000 Lille", text(reopened, R.id.input_lieu_arrivee));
        assertEquals(DateUtils.dateToStringWithHourSpace(depart.getTimeInMillis()), text(reopened, R.id.input_date_depart));
        assertEquals(DateUtils.dateToStringWithHourSpace(arrivee.getTimeInMillis()), text(reopened, R.id.input_date_arrivee));
        assertEquals("2.5", text(reopened, R.id.input_prise_charge));
        assertEquals("12.5", text(reopened, R.id.input_kilometrage));
        // The waiting time was never entered and reopens as "0.0", the default number formatted as
        // a float.
        assertEquals("0.0", text(reopened, R.id.input_attente));
        assertEquals("1.8", text(reopened, R.id.input_peage));
        assertEquals(2, ((Spinner) reopened.findViewById(R.id.spinner_simultane)).getSelectedItemPosition());
        assertTrue(((Switch) reopened.findViewById(R.id.switch_tpmr)).isChecked());
        assertEquals(3, saved.Simultane);
    }

    /**
     * Each voucher takes trips only up to its own limit, and a voucher for another driver can take
     * what is left.
     */
    @Test
    public void vouchersOfEachKindTakeTripsUpToTheirLimit() throws Exception {
        loggedIn();
        DatabaseUtils du = new DatabaseUtils(context);
        long patientId = patient(du, "Dupont");
        long vehiculeId = du.saveVehicule(vehicule("Peugeot", "508", "ab-123-cd"), false);
        // Three trips are stored without a voucher, dated from one to three days back.
        for (int day = 1; day <= 3; day++)
            du.saveTrajet(trip(patientId, vehiculeId, -1, day), false);
        // The sync pushes the trips, as the form's save would do.
        assertEquals(0, sync()); // as each trip's save does

        // a voucher with its photo, for two trips
        BonDeTransportCreationActivity bon = launch(new Intent(context, BonDeTransportCreationActivity.class).putExtra("PATIENT_ID", patientId));
        // The photo is taken first, then the title and a limit of two trips are filled in.
        takePhoto(bon, R.id.img_camera_bt);
        ((EditText) bon.findViewById(R.id.input_bt_titre)).setText("BT mars");
        ((EditText) bon.findViewById(R.id.input_nb_trajets)).setText("2");
        // The date picker for the voucher's start date is confirmed with its positive button, and
        // the looper is idled so the field is updated.
        click(bon, R.id.input_debut_bt);
        DatePickerDialog date = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        date.updateDate(2024, Calendar.MARCH, 4);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) bon.findViewById(R.id.input_duree)).setText("3");
        ((Spinner) bon.findViewById(R.id.spinner_temps)).setSelection(2);
        // All three trips are selected against a limit of two, so the save is refused and all
        // three stay without a voucher.
        for (int i = 0; i < 3; i++)
            row(bon, R.id.recyclerview_sant_bt, i).performClick();
        click(bon, R.id.btn_save);
        assertEquals(3, du.getAllTrajetsWithoutBtByPatiendId(patientId).size());
        // Tapping the third row again unselects it, and the save with two trips goes through.
        row(bon, R.id.recyclerview_sant_bt, 2).performClick();
        click(bon, R.id.btn_save);
        syncScreen();

        BonDeTransport saved = du.getAllBonDeTransportByPatientId(patientId).get(0);
        assertEquals("3S", saved.duree);
        assertEquals("04/03/2024", DateUtils.dateToString(saved.dateCreation));
        assertEquals(2, du.getAllTrajetsByBonTransportId(saved.id).size());
        BonDeTransportCreationActivity reopened = launch(new Intent(context, BonDeTransportCreationActivity.class)
                .putExtra("PATIENT_ID", patientId).putExtra("BT_ID", saved.id));
        assertEquals("3", text(reopened, R.id.input_duree));
        assertEquals(2, ((Spinner) reopened.findViewById(R.id.spinner_temps)).getSelectedItemPosition());
        assertEquals("04/03/2024", text(reopened, R.id.input_debut_bt));
        // On the reopened voucher, which is full, tapping a trip shows the limit dialog and the
        // voucher still lists two trips.
        row(reopened, R.id.recyclerview_sant_bt, 0).performClick();
        assertEquals(reopened.getString(R.string.limite_trajets_atteinte), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(2, ((RecyclerView) reopened.findViewById(R.id.recyclerview_bt)).getAdapter().getItemCount());

        // a voucher of another driver, added on the way, takes the last trip
        BonDeTransportCreationActivity other = launch(new Intent(context, BonDeTransportCreationActivity.class).putExtra("PATIENT_ID", patientId));
        // With the other-driver option set and no driver chosen yet, the save is refused, so there
        // is still only one voucher.
        click(other, R.id.radio_conducteur);
        click(other, R.id.btn_save);
        assertEquals(1, du.getAllBonDeTransportByPatientId(patientId).size());
        // The driver screen is started for a result, and its result is handed back to the voucher
        // form with receiveResult.
        click(other, R.id.btn_add_conducteur);
        ShadowActivity.IntentForResult request = shadowOf(other).getNextStartedActivityForResult();
        ConducteurActivity driver = launch(request.intent);
        ((EditText) driver.findViewById(R.id.input_nom)).setText("bernard");
        ((EditText) driver.findViewById(R.id.input_prenom)).setText("luc");
        withText(driver.getWindow().getDecorView(), driver.getString(R.string.enregistrer)).performClick();
        shadowOf(other).receiveResult(request.intent, shadowOf(driver).getResultCode(), shadowOf(driver).getResultIntent());
        // The title is built from the driver's names with a capital first letter, although they
        // were typed in lower case.
        assertEquals("BT de Bernard Luc", other.getTitle().toString());
        // The one trip left is row 0 now; saving takes it, so two vouchers exist and no trip is
        // left without one.
        row(other, R.id.recyclerview_sant_bt, 0).performClick();
        click(other, R.id.btn_save);
        syncScreen();

        assertEquals(2, du.getAllBonDeTransportByPatientId(patientId).size());
        assertTrue(du.getAllTrajetsWithoutBtByPatiendId(patientId).isEmpty());
    }

    /**
     * Signing a voucher marks its trips to bill and saves a signature image the width of the pad.
     */
    @Test
    public void signingAVoucherBillsItsTripsAndSavesTheSignature() {
        loggedIn();
        DatabaseUtils du = new DatabaseUtils(context);
        long patientId = patient(du, "Dupont");
        long vehiculeId = du.saveVehicule(vehicule("Peugeot", "508", "ab-123-cd"), false);
        long bonId = du.saveBonDeTransport(otherDriverBon(patientId), false);
        du.saveTrajet(trip(patientId, vehiculeId, bonId, 1), false);
        du.saveTrajet(trip(patientId, vehiculeId, bonId, 2), false);

        Patient patient = du.getPatientById(patientId, du.getReadableDatabase());
        PatientTaxiDetailsActivity details = launch(new Intent(context, PatientTaxiDetailsActivity.class).putExtra("Patient", patient));
        View card = row(details, R.id.recyclerview_bt, 0);
        assertTrue(card.findViewById(R.id.btn_signer).isEnabled());
        // The trips read TO BILL as soon as the sign button is tapped, before the signature screen
        // has even run.
        card.findViewById(R.id.btn_signer).performClick();
        Intent sign = nextStartedIntent();
        for (Trajet trajet : du.getAllTrajetsByBonTransportId(bonId))
            assertEquals("TO BILL", trajet.statut);

        SignActivity signActivity = launch(sign);
        // After the stroke and the save, the screen finishes, and the file named in the "path"
        // extra must decode as a bitmap.
        drawSignature(signActivity);

        assertTrue(signActivity.isFinishing());
        Bitmap signature = BitmapFactory.decodeFile(sign.getStringExtra("path"));
        assertNotNull(signature);
        assertEquals(signActivity.findViewById(R.id.sign_view).getWidth(), signature.getWidth());
    }

    /**
     * Billing marks only trips that are on a voucher and pushes them, so another device on the
     * same account pulls them as billed.
     */
    @Test
    public void billingMarksPatientTripsToBillAndPushesThem() {
        PatientsTaxiActivity list = loggedIn();
        DatabaseUtils du = new DatabaseUtils(context);
        long dupont = patient(du, "Dupont");
        long martin = patient(du, "Martin");
        long vehiculeId = du.saveVehicule(vehicule("Peugeot", "508", "ab-123-cd"), false);
        long bonId = du.saveBonDeTransport(otherDriverBon(dupont), false);
        du.saveTrajet(trip(dupont, vehiculeId, bonId, 1), false);
        du.saveTrajet(trip(dupont, vehiculeId, bonId, 2), false);
        // The second patient's trip has no voucher and must stay unbilled.
        du.saveTrajet(trip(martin, vehiculeId, -1, 3), false);

        ((NavigationView) list.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_facturer, 0);
        FacturationTaxiActivity billing = launchNext(FacturationTaxiActivity.class);
        // Only the patient whose trips are on a voucher is counted, with his two trips.
        assertEquals("1/1 patient sélectionné", text(billing, R.id.tv_nbOrdos));
        assertEquals("2 trajets", text(billing, R.id.tv_nbTrajet));
        assertEquals(1, ((RecyclerView) billing.findViewById(R.id.recyclerview_patient)).getAdapter().getItemCount());
        withText(billing.getWindow().getDecorView(), billing.getString(R.string.facturer)).performClick();
        // the patient list starts on the main thread and the sync screen from a worker: either may come first
        Map<String, Intent> started = new HashMap<>();
        waitUntil(() -> {
            Intent intent = shadowOf((Application) context).getNextStartedActivity();
            if (intent != null) started.put(intent.getComponent().getClassName(), intent);
            return started.size() == 2;
        });
        assertEquals(Set.of(PatientsTaxiActivity.class.getName(), SynchroActivity.class.getName()), started.keySet());
        SynchroActivity synchro = launch(started.get(SynchroActivity.class.getName()));
        waitUntil(synchro::isFinishing);

        SQLiteDatabase db = du.getReadableDatabase();
        // The sync that runs leaves nothing in the queue, and the trip without a voucher still
        // reads NOT TO BILL.
        assertEquals(0, du.getAllObjectsToPushSize(db));
        db.close();
        assertEquals("NOT TO BILL", du.getAllTrajetsWithoutBtByPatiendId(martin).get(0).statut);
        // another device of the account gets them as billed
        db = du.getReadableDatabase();
        // Wiping the tables and logging in again makes this device act as another one on the same
        // account.
        du.resetDatabase(db);
        db.close();
        login("taxi");
        assertEquals(0, sync());
        List<String> statuts = new ArrayList<>();
        for (Patient patient : du.getAllActivePatients())
            for (BonDeTransport bon : du.getAllBonDeTransportByPatientId(patient.id))
                for (Trajet trajet : du.getAllTrajetsByBonTransportId(bon.id))
                    statuts.add(trajet.statut);
        // Every pulled trip of a pulled voucher reads TO BILL; only the two billed trips sit on a
        // voucher.
        assertEquals(List.of("TO BILL", "TO BILL"), statuts);
    }

    /**
     * A vehicle used by a trip cannot be deleted.
     */
    @Test
    public void deletingAVehicleInUseIsRefused() {
        loggedIn();
        DatabaseUtils du = new DatabaseUtils(context);
        long vehiculeId = du.saveVehicule(vehicule("Peugeot", "508", "ab-123-cd"), false);
        du.saveTrajet(trip(patient(du, "Dupont"), vehiculeId, -1, 1), false);

        VehiculeCreationActivity form = launch(new Intent(context, VehiculeCreationActivity.class).putExtra("VEHICULE_ID", vehiculeId));
        // Delete is confirmed in the dialog and the looper idled, after which a toast refuses it,
        // the form stays open and the row is not marked deleted.
        click(form, R.id.btn_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Vous ne pouvez pas supprimer ce véhicule", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertFalse(du.getVehiculeById(vehiculeId, du.getReadableDatabase()).isDeleted);
    }

    /**
     * Each drawer row opens its screen, and logging out wipes the local data.
     */
    @Test
    public void drawerRowsOpenTheirScreensAndLogoutWipesTheData() {
        PatientsTaxiActivity list = loggedIn();
        Menu drawer = ((NavigationView) list.findViewById(R.id.nav_view)).getMenu();
        // rows and screens are parallel arrays: entry i of rows must start the screen at entry i.
        int[] rows = {R.id.nav_facturer, R.id.nav_vehicule, R.id.nav_synchro, R.id.nav_stockage, R.id.nav_tutorial, R.id.nav_profil};
        Class<?>[] screens = {FacturationTaxiActivity.class, VehiculesActivity.class, SynchroActivity.class,
                StorageTaxiActivity.class, HelpTaxiActivity.class, ProfilActivity.class};
        for (int i = 0; i < rows.length; i++) {
            drawer.performIdentifierAction(rows[i], 0);
            assertEquals(screens[i].getName(), nextStartedIntent().getComponent().getClassName());
        }
        // The patient row, used from another screen's drawer, leads back to the taxi patient list.
        VehiculesActivity vehicules = launch(new Intent(context, VehiculesActivity.class));
        ((NavigationView) vehicules.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_patient, 0);
        assertEquals(PatientsTaxiActivity.class.getName(), nextStartedIntent().getComponent().getClassName());

        DatabaseUtils du = new DatabaseUtils(context);
        // A patient not yet pushed makes the logout dialog warn that a sync is needed; confirming
        // it opens the login screen with no patients left.
        patient(du, "Dupont");
        drawer.performIdentifierAction(R.id.nav_deconnect, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.message_deconnexion_sync_needed), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), nextStartedIntent().getComponent().getClassName());
        assertTrue(du.getAllActivePatients().isEmpty());
    }

    /**
     * Search filters the active patients by name, and an empty query brings back the full list.
     */
    @Test
    public void searchFiltersThePatientList() {
        loggedIn();
        DatabaseUtils du = new DatabaseUtils(context);
        patient(du, "Dupont");
        patient(du, "Martin");
        Patient gone = new Patient();
        gone.nom = "Marchand";
        gone.prenom = "Paul";
        gone.statut = "inactif";
        // An inactive patient is stored but never listed, so two rows show.
        du.savePatient(gone, false);
        PatientsTaxiActivity list = launch(new Intent(context, PatientsTaxiActivity.class));
        RecyclerView rows = list.findViewById(R.id.recyclerview_patient_kine);
        assertEquals(2, rows.getAdapter().getItemCount());

        SearchView search = (SearchView) shadowOf(list).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // The query matches one active patient; the inactive patient whose name also matches stays
        // out. Rows show the last name in upper case before the first name.
        search.setQuery("mar", false);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("MARTIN Jean", ((TextView) row(list, R.id.recyclerview_patient_kine, 0).findViewById(R.id.tv_name)).getText().toString());
        search.setQuery("", false);
        assertEquals(2, rows.getAdapter().getItemCount());
    }

    /**
     * A patient created with a health-insurance photo gets the document pushed, and a new photo
     * taken while editing replaces it.
     */
    @Test
    public void createThenEditAPatientWithHisSecuPhoto() throws Exception {
        PatientsTaxiActivity list = loggedIn();
        ofType(list.getWindow().getDecorView(), FloatingActionButton.class).performClick();
        PatientTaxiCreationActivity form = launchNext(PatientTaxiCreationActivity.class);
        ((EditText) form.findViewById(R.id.input_name)).setText("dupont");
        ((EditText) form.findViewById(R.id.input_phone)).setText("0612345678");
        takePhoto(form, R.id.img_camera_secu);
        // The first save is refused because the first name is missing.
        click(form, R.id.btn_save);
        assertEquals(form.getString(R.string.champ_requis), String.valueOf(((EditText) form.findViewById(R.id.input_prenom)).getError()));
        ((EditText) form.findViewById(R.id.input_prenom)).setText("jean");
        click(form, R.id.btn_save);
        // After the sync the details screen opens, titled with capitalised names, and the photo's
        // document has a server id.
        syncScreen();
        PatientTaxiDetailsActivity details = launchNext(PatientTaxiDetailsActivity.class);
        assertEquals("Dupont Jean", details.getTitle().toString());
        DatabaseUtils du = new DatabaseUtils(context);
        Document first = du.getAllDocumentsByPatientId(du.getAllActivePatients().get(0).id).get(0);
        assertEquals("Droit Secu", first.genre);
        assertTrue(first.serverId > 0);

        // its edit form shows it; a new photo replaces the old one
        details.fab.performClick();
        form = launchNext(PatientTaxiCreationActivity.class);
        assertEquals("0612345678", text(form, R.id.input_phone));
        ((EditText) form.findViewById(R.id.input_address)).setText("3 rue Neuve 59000 Lille");
        takePhoto(form, R.id.img_camera_secu);
        click(form, R.id.btn_save);
        syncScreen();
        Patient edited = du.getAllActivePatients().get(0);
        assertEquals("3 rue Neuve 59000 Lille", edited.adresse);
        List<Document> documents = du.getAllDocumentsByPatientId(edited.id);
        assertEquals(1, documents.size());
        assertNotEquals(first.fichierLocal, documents.get(0).fichierLocal);
        assertTrue(documents.get(0).serverId > 0);
    }

    /**
     * The patient file opens on the vouchers tab, and each tab's floating button opens its own
     * screen.
     */
    @Test
    public void patientFileShowsItsInfosAndVouchersTabs() {
        loggedIn();
        shadowOf((Application) context).grantPermissions(Manifest.permission.CALL_PHONE);
        DatabaseUtils du = new DatabaseUtils(context);
        Patient patient = patient("Dupont");
        patient.telephone = "0612345678";
        patient.adresse = "12 rue de la Gare 59000 Lille";
        patient.commentaire = "Fauteuil roulant";
        Calendar birth = Calendar.getInstance();
        birth.add(Calendar.YEAR, -70);
        // The birth date is 70 years and 10 days back, so the birthday has passed this year and
        // the age reads "70 ans".
        birth.add(Calendar.DAY_OF_MONTH, -10);
        patient.dateDeNaissance = birth.getTimeInMillis();
        long id = du.savePatient(patient, false);
        long vehiculeId = du.saveVehicule(vehicule("Peugeot", "508", "ab-123-cd"), false);
        // One trip is on a voucher and one is not, and the file lists only the one without a
        // voucher.
        du.saveTrajet(trip(id, vehiculeId, du.saveBonDeTransport(otherDriverBon(id), false), 1), false);
        du.saveTrajet(trip(id, vehiculeId, -1, 2), false);

        PatientTaxiDetailsActivity details = launch(new Intent(context, PatientTaxiDetailsActivity.class)
                .putExtra("Patient", du.getPatientById(id, du.getReadableDatabase())));
        ViewPager pager = details.findViewById(R.id.viewpager_patient_details);
        // The pager opens on page 1, where the floating button starts voucher creation.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("BT de Bernard Luc", ((TextView) row(details, R.id.recyclerview_bt, 0).findViewById(R.id.tv_bt_titre)).getText().toString());
        assertEquals(1, ((ViewGroup) details.findViewById(R.id.layout_trajets)).getChildCount());
        details.fab.performClick();
        assertEquals(BonDeTransportCreationActivity.class.getName(), nextStartedIntent().getComponent().getClassName());

        assertEquals("70 ans", text(details, R.id.tvAge));
        // The address is split onto two lines before the postal code.
        assertEquals("12 rue de la Gare \n59000 Lille", text(details, R.id.tvAdresse));
        assertEquals("Fauteuil roulant", text(details, R.id.tvSante));
        // With CALL_PHONE granted, tapping the phone number starts an intent with the tel: URI.
        click(details, R.id.tvTelephone);
        assertEquals("tel:0612345678", nextStartedIntent().getDataString());
        // On page 0 the floating button opens the patient form with this patient's id.
        pager.setCurrentItem(0, false);
        details.fab.performClick();
        Intent edit = nextStartedIntent();
        assertEquals(PatientTaxiCreationActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(id, edit.getLongExtra("PATIENT_ID", -1));
    }

    /**
     * The trips screen lists only the trips without a voucher, newest first, and edits one by its
     * id.
     */
    @Test
    public void tripsScreenListsTheTripsWithoutVoucher() {
        loggedIn();
        DatabaseUtils du = new DatabaseUtils(context);
        long patientId = patient(du, "Dupont");
        long vehiculeId = du.saveVehicule(vehicule("Peugeot", "508", "ab-123-cd"), false);
        du.saveTrajet(trip(patientId, vehiculeId, du.saveBonDeTransport(otherDriverBon(patientId), false), 1), false);
        // The trip from two days back is newer than the one from three days back, so it must be
        // row 0.
        long newest = du.saveTrajet(trip(patientId, vehiculeId, -1, 2), false);
        du.saveTrajet(trip(patientId, vehiculeId, -1, 3), false);

        PatientTaxiDetailsActivity details = launch(new Intent(context, PatientTaxiDetailsActivity.class)
                .putExtra("Patient", du.getPatientById(patientId, du.getReadableDatabase())));
        click(details, R.id.btn_details);
        TrajetsActivity trips = launchNext(TrajetsActivity.class);
        assertEquals(2, ((RecyclerView) trips.findViewById(R.id.recyclerview_trajets)).getAdapter().getItemCount());
        assertEquals(View.GONE, trips.findViewById(R.id.text_no_trajet).getVisibility());
        row(trips, R.id.recyclerview_trajets, 0).findViewById(R.id.img_edit).performClick();
        Intent edit = nextStartedIntent();
        assertEquals(TrajetCreationActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(newest, edit.getLongExtra("TRAJET_ID", -1));
    }

    /**
     * The profile saves the name, and the signature can be drawn and deleted again.
     */
    @Test
    public void profileSavesTheNameAndTheSignature() {
        PatientsTaxiActivity list = loggedIn();
        ((NavigationView) list.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profil, 0);
        ActivityController<ProfilActivity> controller = Robolectric.buildActivity(ProfilActivity.class, nextStartedIntent()).setup();
        ProfilActivity profil = controller.get();
        assertEquals("Petit", text(profil, R.id.input_nom_user));
        ((EditText) profil.findViewById(R.id.input_nom_user)).setText("Grand");
        ((EditText) profil.findViewById(R.id.input_prenom_user)).setText("");
        withText(profil.getWindow().getDecorView(), profil.getString(R.string.enregistrer)).performClick();
        // An empty first name brings the required-field error.
        assertEquals(profil.getString(R.string.champ_requis), String.valueOf(((EditText) profil.findViewById(R.id.input_prenom_user)).getError()));
        // A patient list opened now shows the new last name in its drawer header.
        View header = ((NavigationView) launch(new Intent(context, PatientsTaxiActivity.class)).findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Grand Louis", ((TextView) header.findViewById(R.id.tv_name)).getText().toString());

        ImageView signature = profil.findViewById(R.id.img_sign);
        assertNull(signature.getDrawable());
        click(profil, R.id.img_edit_sign);
        Intent sign = nextStartedIntent();
        drawSignature(launch(sign));
        // Pausing and resuming the profile shows the saved signature; deleting it clears the image
        // and removes its file.
        controller.pause().resume();
        assertNotNull(signature.getDrawable());
        click(profil, R.id.img_delete_sign);
        assertNull(signature.getDrawable());
        assertFalse(new File(sign.getStringExtra("path")).exists());
    }

    /** Logs the taxi account in (past its first connection) and opens its patient list. */
    private PatientsTaxiActivity loggedIn() {
        // The screen the login started is launched, and drainStarted drops what it starts (help or
        // sync) before the list is opened directly.
        launch(login("taxi"));
        drainStarted();
        return launch(new Intent(context, PatientsTaxiActivity.class));
    }

    /** Runs the sync screen that the last save opened, until it closes. */
    private void syncScreen() {
        // Started intents are skipped until the sync screen's; that screen then runs until it
        // finishes.
        Intent intent;
        do intent = nextStartedIntent();
        while (!intent.getComponent().getClassName().equals(SynchroActivity.class.getName()));
        SynchroActivity synchro = launch(intent);
        waitUntil(synchro::isFinishing);
    }

    private int sync() {
        // Same as the sync helper in ServerJobsTest: the test expects 0 from a sync that
        // completes.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return SyncUtils.doSyncFromActivity(activity, new DatabaseUtils(activity).getReadableDatabase());
    }

    private void drainStarted() {
        // The main looper is idled first so that posted starts are queued; the empty loop then
        // takes them all off.
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf((Application) context).getNextStartedActivity() != null) ;
    }

    /** Opens the place screen from the field, types the text, picks the first suggestion or not, saves. */
    private String place(TrajetCreationActivity form, int field, String typed, boolean pickSuggestion) {
        // The place screen is started for a result and gets its answer back through receiveResult.
        click(form, field);
        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        PlaceSelectionActivity places = launch(request.intent);
        ((EditText) places.findViewById(R.id.search_edt)).setText(typed);
        if (pickSuggestion) {
            RecyclerView suggestions = places.findViewById(R.id.recyclerview_lieux);
            // Suggestions come from the geocoder's listener, so the test waits for the list to
            // fill before tapping.
            waitUntil(() -> suggestions.getAdapter().getItemCount() > 0);
            row(places, R.id.recyclerview_lieux, 0).performClick();
        }
        click(places, R.id.btn_save);
        shadowOf(form).receiveResult(request.intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        return text(form, field);
    }

    /** Draws a stroke on the signature pad and saves it. */
    private static void drawSignature(SignActivity sign) {
        // The pad is laid out first, so it has a size and the touch points fall inside it.
        layout(sign);
        View pad = sign.findViewById(R.id.sign_view);
        long t = SystemClock.uptimeMillis();
        // One stroke from (20, 20) to (200, 120) within 20 ms, followed by the save button.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 120, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 120, 0));
        withText(sign.getWindow().getDecorView(), sign.getString(R.string.enregistrer)).performClick();
    }

    /** Picks the date, then the time, in the pickers the field opens. */
    private static void pickDate(Activity activity, int field, Calendar when) {
        // Confirming the date opens the time dialog, so the looper is idled in between to fetch it
        // as the latest dialog.
        activity.findViewById(field).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera writes its photo where the screen asked, and the screen gets the result. */
    private void takePhoto(Activity activity, int button) throws Exception {
        // The camera intent is started for a result and must carry ACTION_IMAGE_CAPTURE.
        click(activity, button);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // the file behind the app's content uri, in the app's image folder
        String name = ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
        // The file is looked up first in the external image folder and then in the app's files
        // folder, and the screen must already have created it.
        File file = new File(Environment.getExternalStorageDirectory() + "/cofidoc", name);
        if (!file.exists())
            file = new File(context.getFilesDir(), name);
        assertTrue(file.exists());
        // A blue 40x30 JPEG overwrites the file.
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK with no data intent, since the photo is already in the file named by
        // EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    /**
     * Only hour and minute are set, so seconds and milliseconds are kept from now; yesterdayAt(9,
     * 30) is 9:30 on the day before.
     */
    private static Calendar yesterdayAt(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar;
    }

    private static long patient(DatabaseUtils du, String nom) {
        return du.savePatient(patient(nom), false);
    }

    private static Vehicule vehicule(String marque, String modele, String immatriculation) {
        Vehicule vehicule = new Vehicule();
        vehicule.marque = marque;
        vehicule.modele = modele;
        vehicule.immatriculation = immatriculation;
        return vehicule;
    }

    /** A finished trip of some days ago, on the voucher (or none with -1). */
    private static Trajet trip(long patientId, long vehiculeId, long bonId, int daysAgo) {
        // The departure starts from yesterday at 9:00 and moves by 1 - daysAgo days, so daysAgo 1
        // is yesterday and 3 is three days back; the arrival is one hour (3600000 ms) later.
        Calendar depart = yesterdayAt(9, 0);
        depart.add(Calendar.DAY_OF_MONTH, 1 - daysAgo);
        Trajet trajet = new Trajet();
        trajet.patientId = patientId;
        trajet.vehiculeId = vehiculeId;
        trajet.bonDeTransportId = bonId;
        trajet.lieuDepart = "12 rue de la Gare";
        trajet.dateDepart = depart.getTimeInMillis();
        trajet.lieuArrivee = "Hôpital Nord";
        trajet.dateArrivee = depart.getTimeInMillis() + 3600000;
        trajet.kilometrage = 12;
        trajet.priseEnCharge = 2.5f;
        // Simultane is set to -1 and TPMR to off, and the trip starts unbilled.
        trajet.Simultane = -1;
        trajet.isTPMR = false;
        trajet.statut = "NOT TO BILL";
        trajet.dateCreation = depart.getTimeInMillis();
        return trajet;
    }

    /** A new trip's form, entered by text. */
    private TrajetCreationActivity textTrip(long patientId) {
        TrajetCreationActivity form = launch(new Intent(context, TrajetCreationActivity.class).putExtra("PATIENT_ID", patientId));
        click(form, R.id.radio_text);
        return form;
    }

    private static BonDeTransport otherDriverBon(long patientId) {
        BonDeTransport bon = new BonDeTransport();
        bon.patientId = patientId;
        bon.nomAutreConducteur = "Bernard";
        bon.prenomAutreConducteur = "Luc";
        // The duration is set to "-1".
        bon.duree = "-1";
        return bon;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lays the screen out, so that lists have their rows. */

    /** The row at that position of the list, once laid out. */
    private static View row(Activity activity, int list, int position) {
        // Pending work runs and the screen is laid out before the holder is looked up; a missing
        // row fails with its position.
        shadowOf(Looper.getMainLooper()).idle();
        layout(activity);
        RecyclerView.ViewHolder holder = ((RecyclerView) activity.findViewById(list)).findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    /**
     * Returns the first view of the type, depth first, or null if there is none.
     */
    private static View ofType(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = ofType(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Signing bills only the trips that are finished and not yet billed, and a card reused for
     * another driver's voucher shows no count.
     */
    @Test
    public void voucherCardBillsOnlyFinishedUnbilledTripsAndDropsAnotherCardsCount() {
        loggedIn();
        DatabaseUtils du = new DatabaseUtils(context);
        long patientId = patient(du, "Dupont");
        long vehiculeId = du.saveVehicule(vehicule("Peugeot", "508", "ab-123-cd"), false);
        BonDeTransport withPhoto = otherDriverBon(patientId);
        withPhoto.documentId = du.saveDocument(new Document(), false);
        withPhoto.nbTrajets = 3;
        long bonId = du.saveBonDeTransport(withPhoto, false);
        // The other driver's voucher, holding one trip, comes second in the list; the card in row
        // 0 is the voucher with a photo.
        du.saveTrajet(trip(patientId, vehiculeId, du.saveBonDeTransport(otherDriverBon(patientId), false), 1), false);
        long finished = du.saveTrajet(trip(patientId, vehiculeId, bonId, 2), false);
        Trajet unfinished = trip(patientId, vehiculeId, bonId, 3);
        // An arrival of 0 marks the trip as unfinished.
        unfinished.dateArrivee = 0;
        long unfinishedId = du.saveTrajet(unfinished, false);
        Trajet billed = trip(patientId, vehiculeId, bonId, 4);
        billed.statut = "TO BILL";
        long billedId = du.saveTrajet(billed, false);

        PatientTaxiDetailsActivity details = launch(new Intent(context, PatientTaxiDetailsActivity.class)
                .putExtra("Patient", du.getPatientById(patientId, du.getReadableDatabase())));
        View card = row(details, R.id.recyclerview_bt, 0);
        // The card counts 1 of its limit of 3 trips.
        assertEquals("1/3", ((TextView) card.findViewById(R.id.tv_nbTrajet)).getText().toString());
        card.findViewById(R.id.btn_signer).performClick();
        assertEquals(SignActivity.class.getName(), nextStartedIntent().getComponent().getClassName());
        // The finished trip becomes TO BILL, the unfinished one keeps its status, and the billed
        // one keeps a last-change date of 0, so it was not written again.
        assertEquals("TO BILL", du.getTrajetById(finished, du.getReadableDatabase()).statut);
        assertEquals("NOT TO BILL", du.getTrajetById(unfinishedId, du.getReadableDatabase()).statut);
        assertEquals(0, du.getTrajetById(billedId, du.getReadableDatabase()).dateDerniereModification);

        // the card reused for the voucher of another driver shows no count
        RecyclerView cards = details.findViewById(R.id.recyclerview_bt);
        // Binding position 1 into row 0's holder reuses that card for the other driver's voucher,
        // and the count must be cleared.
        cards.getAdapter().bindViewHolder(cards.findViewHolderForAdapterPosition(0), 1);
        assertEquals("", ((TextView) card.findViewById(R.id.tv_nbTrajet)).getText().toString());
    }

    /**
     * Without CALL_PHONE granted, the phone number opens the dialer with ACTION_DIAL instead.
     */
    @Test
    public void patientInfosDialWithoutCallPermissionAndShowAnAddressOfOnlyAPostalCode() {
        loggedIn();
        DatabaseUtils du = new DatabaseUtils(context);
        Patient patient = patient("Dupont");
        patient.telephone = "0612345678";
        patient.adresse = "59000";
        long id = du.savePatient(patient, false);

        PatientTaxiDetailsActivity details = launch(new Intent(context, PatientTaxiDetailsActivity.class)
                .putExtra("Patient", du.getPatientById(id, du.getReadableDatabase())));
        // An address made only of a postal code is still put after a line break.
        assertEquals("\n59000", text(details, R.id.tvAdresse));
        click(details, R.id.tvTelephone);
        Intent dial = nextStartedIntent();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0612345678", dial.getDataString());
    }

    /**
     * Items pulled from JSON and the same items read back from the database are equal and have
     * equal hash codes.
     */
    @Test
    public void pulledAndStoredEqualItemsShareTheirHashCode() throws Exception {
        DatabaseUtils du = new DatabaseUtils(context);
        Vehicule pulled = Vehicule.fromJson(new org.json.JSONObject().put("marque", "Peugeot").put("modele", "508")
                .put("immatriculation", "ab-123-cd").put("dateCreation", 1).put("server_id", 7));
        Vehicule stored = du.getVehiculeById(du.saveVehicule(pulled, true), du.getReadableDatabase());
        // The HashSet finds the stored vehicle through the pulled one, which needs equal hash
        // codes as well as equals.
        assertTrue(new java.util.HashSet<>(List.of(pulled)).contains(stored));
        // a voucher of another driver has no title
        assertTrue(new java.util.HashSet<>(List.of(otherDriverBon(1))).contains(otherDriverBon(1)));
    }

    /**
     * A tap on a row with no adapter position opens nothing.
     */
    @Test
    public void tapOnARowNoLongerInTheListDoesNothing() {
        loggedIn();
        DatabaseUtils du = new DatabaseUtils(context);
        long patientId = patient(du, "Dupont");
        du.saveTrajet(trip(patientId, du.saveVehicule(vehicule("Peugeot", "508", "ab-123-cd"), false), -1, 1), false);
        RecyclerView vehicules = launch(new Intent(context, VehiculesActivity.class)).findViewById(R.id.recyclerview_vehicule);
        RecyclerView trips = launch(new Intent(context, TrajetsActivity.class).putExtra("PATIENT_ID", patientId)).findViewById(R.id.recyclerview_trajets);
        // Whatever the two lists started while opening is dropped, so the final check sees only
        // starts caused by the taps.
        drainStarted();
        // a row bound to no item has no adapter position, as one whose item is being removed
        for (RecyclerView list : new RecyclerView[]{vehicules, trips})
            list.getAdapter().createViewHolder(list, 0).itemView.performClick();
        // Neither unbound row may start a screen.
        assertNull(shadowOf((Application) context).getNextStartedActivity());
    }
}
