/*
 * Records a taxi trip for a patient, either as a photographed ticket or as typed details (vehicle,
 * places, departure and arrival times, fares), and either creates a new trip or edits one whose id
 * arrives in the intent. onCreate reads the intent and any saved state, then initView fills the
 * form and registers listeners. onClick dispatches taps to pickers, child activities, save or
 * delete, and onActivityResult writes their results back into the fields and into the shared state
 * (vehicule, documentTicket, mImageUri). saveTrajet validates according to the mode held in
 * ticketClicked, stores the Trajet and any new ticket Document through DatabaseUtils, then calls
 * doSynchro. The date and time pickers fill calendarDepart and calendarArrivee, which saveTrajet
 * later checks and stores.
 */
package com.dradedor.cofidoc.activities.taxi;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.activities.ZoomOnImageActivity;
import com.dradedor.cofidoc.models.Document;
import com.dradedor.cofidoc.models.Trajet;
import com.dradedor.cofidoc.models.Vehicule;
import com.dradedor.cofidoc.utils.AndroidUtils;
import com.dradedor.cofidoc.utils.BitmapUtils;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.dradedor.cofidoc.utils.DateUtils;
import com.dradedor.cofidoc.utils.DocumentUtils;
import com.dradedor.cofidoc.utils.NetworkUtils;
import com.dradedor.cofidoc.utils.SyncUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

/**
 * Both listener interfaces are implemented by the activity itself, so every registered field and
 * button reaches onClick or onFocusChange, and those methods branch on the view id.
 */
public class TrajetCreationActivity extends TaxiActivity implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult; each
     * must stay distinct from the others.
     */
    static final int TAKE_PHOTO_WITH_CAMERA = 1;
    static final int PICK_PHOTO_FROM_GALLERY = 2;
    static final int REQUEST_VEHICULE = 3;
    static final int REQUEST_LIEU_DEPART = 4;
    static final int REQUEST_LIEU_ARRIVEE = 5;

    /**
     * Null while creating a trip. onCreate sets it when TRAJET_ID is positive, and saveTrajet
     * creates it otherwise; a non-null value puts initView and the pickers into edit mode.
     */
    private Trajet trajet;
    private Vehicule vehicule;
    /**
     * Ticket currently shown. An id below 1 marks a new photo not yet stored, which saveTrajet
     * stores and links to the trip. It is kept across recreation by onSaveInstanceState.
     */
    private Document documentTicket;
    /**
     * Stays -1 unless an edited ticket trip was loaded; a positive value makes saveTrajet delete
     * the stored ticket by server id before saving a replacement.
     */
    private long documentTicketServerId = -1;

    private DatabaseUtils databaseUtils;
    /**
     * File URI of the photo being filled by the camera or by a gallery copy; editDocument takes
     * its path, so it must be set before editDocument runs.
     */
    private Uri mImageUri;
    /**
     * -1 means none. btId is copied onto the trip only when positive.
     */
    private Long patientId = Long.valueOf(-1);
    private Long btId = Long.valueOf(-1);

    private EditText edtVehicule;
    private EditText edtLieuDepart;
    private EditText edtDateDepart;
    private EditText edtLieuArrivee;
    private EditText edtDateArrivee;
    private EditText edtPriseEnCharge;
    private EditText edtKilometrage;
    private EditText edtAttente;
    private EditText edtPeage;
    private Spinner spinnerSimultane;
    private Switch switchTpmr;
    private ImageView imgTicket;

    /**
     * calendarDuJour bounds departures to today or earlier. calendarDepart and calendarArrivee
     * stay null until a picker sets them or an edited trip loads them.
     */
    private Calendar calendarDuJour;
    private Calendar calendarDepart;
    private Calendar calendarArrivee;

    /**
     * Chooses which branch saveTrajet validates and saves, and onRadioButtonClicked keeps it in
     * step with the radios. It starts true, so ticket mode applies until a radio fires.
     */
    private boolean ticketClicked = true;

    /**
     * Set from place picker results and from an edited trip, but saveTrajet reads the place names
     * from the text fields and not from these.
     */
    private String lieuArrivee;
    private String lieuDepart;


    /**
     * The layout id is set before super.onCreate so it is in place when TaxiActivity's onCreate
     * runs.
     */
    public void onCreate(Bundle savedInstanceState) {

        setLayoutId(R.layout.activity_trajet_creation);

        super.onCreate(savedInstanceState);

        // On recreation after a camera or gallery round trip, restores the pending photo URI and
        // ticket. Any exception, such as no saved URI, is swallowed, and because the URI is parsed
        // first, such a failure also leaves documentTicket unrestored.
        if (savedInstanceState != null) {

            try {
                mImageUri = Uri.parse(savedInstanceState.getString("mImageUri"));
                documentTicket = (Document) savedInstanceState.getSerializable("documentTicket");
            } catch (Exception e) {
            }
        }

        databaseUtils = new DatabaseUtils(this);

        // The trip is loaded before initView, because initView branches on whether it was found.
        if (getIntent() != null) {
            patientId = getIntent().getLongExtra("PATIENT_ID", -1);
            btId = getIntent().getLongExtra("BT_ID", -1);

            long trajetId = getIntent().getLongExtra("TRAJET_ID", -1);
            if (trajetId > 0) {
                trajet = databaseUtils.getTrajetById(trajetId, databaseUtils.getReadableDatabase());
            }
        }

        // calendarDuJour is built only after initView, so nothing in initView can read it.
        initView();

        calendarDuJour = Calendar.getInstance();
        // For example, opened at 10:15 this becomes today 23:59 with the current seconds kept. A
        // departure later today then still passes the future check in saveTrajet, while any time
        // tomorrow fails it.
        calendarDuJour.set(Calendar.HOUR_OF_DAY, 23);
        calendarDuJour.set(Calendar.MINUTE, 59);
    }

    private void initView() {

        edtVehicule = findViewById(R.id.input_vehicule);
        edtLieuDepart = findViewById(R.id.input_lieu_depart);
        edtDateDepart = findViewById(R.id.input_date_depart);
        edtLieuArrivee = findViewById(R.id.input_lieu_arrivee);
        edtDateArrivee = findViewById(R.id.input_date_arrivee);
        edtPriseEnCharge = findViewById(R.id.input_prise_charge);
        edtKilometrage = findViewById(R.id.input_kilometrage);
        edtAttente = findViewById(R.id.input_attente);
        edtPeage = findViewById(R.id.input_peage);
        spinnerSimultane = findViewById(R.id.spinner_simultane);
        imgTicket = findViewById(R.id.img_ticket);
        switchTpmr = findViewById(R.id.switch_tpmr);

        edtAttente.clearFocus();

        // The image first uses the shared onClick. When a ticket with a local file exists, the end
        // of this method replaces that listener with the zoom one.
        imgTicket.setOnClickListener(this);
        findViewById(R.id.img_gallery_ticket).setOnClickListener(this);
        findViewById(R.id.img_camera_ticket).setOnClickListener(this);
        edtVehicule.setOnClickListener(this);
        edtLieuDepart.setOnClickListener(this);
        edtDateDepart.setOnClickListener(this);
        edtLieuArrivee.setOnClickListener(this);
        edtDateArrivee.setOnClickListener(this);
        edtAttente.setOnFocusChangeListener(this);
        edtPeage.setOnFocusChangeListener(this);
        findViewById(R.id.linear_switch).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.linear_switch_tpmr).setOnClickListener(this);

        // Spinner position maps to Simultane as follows: position 0 stands for -1 (none), and
        // position p above 0 stores p + 1, so position 1 saves 2. Loading reverses this with
        // Simultane - 1.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.trajets_simultane, R.layout.spinner_item);
        spinnerSimultane.setAdapter(adapter);
        spinnerSimultane.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        if (trajet != null) {

            // In edit mode the mode radios are disabled, so the mode is fixed by whether the
            // stored trip has a document.
            findViewById(R.id.radio_ticket).setEnabled(false);
            findViewById(R.id.radio_text).setEnabled(false);

            findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);

            patientId = trajet.patientId;
            btId = trajet.bonDeTransportId;

            // A positive documentId marks a ticket trip. Otherwise the typed details are shown.
            if (trajet.documentId > 0) {

                setTitle(getString(R.string.trajet_avec_ticket) + " " + DateUtils.dateToStringWithHourSpace(trajet.dateCreation));

                // performClick is used instead of setChecked so that the radio's click handling
                // runs, as it would for a user tap.
                findViewById(R.id.radio_ticket).performClick();

                // Affichage du ticket
                Document document = databaseUtils.getDocumentById(trajet.documentId, databaseUtils.getReadableDatabase());
                // A new ticket restored after the screen was recreated stays in place of the stored
                // one.
                if (documentTicket == null || documentTicket.id > 0)
                    documentTicket = document;
                DocumentUtils.afficherDocument(documentTicket, imgTicket, this);
                // The server id comes from the stored document even when a restored new ticket is
                // displayed, so saveTrajet can still delete the stored one.
                documentTicketServerId = document.serverId;

            } else {

                setTitle(getString(R.string.trajet_du) + " " + DateUtils.dateToStringWithHourFull(trajet.dateDepart));

                findViewById(R.id.radio_text).performClick();

                // Affichage des infos
                vehicule = databaseUtils.getVehiculeById(trajet.vehiculeId, databaseUtils.getReadableDatabase());
                edtVehicule.setText(vehicule.marque + " " + vehicule.modele + "     " + vehicule.immatriculation.toUpperCase());
                edtLieuDepart.setText(trajet.lieuDepart);
                edtDateDepart.setText(DateUtils.dateToStringWithHourSpace(trajet.dateDepart));
                edtLieuArrivee.setText(trajet.lieuArrivee);
                // A dateArrivee of 0 means no arrival was recorded, and it is shown as an empty
                // field.
                if (trajet.dateArrivee != 0) {
                    edtDateArrivee.setText(DateUtils.dateToStringWithHourSpace(trajet.dateArrivee));
                } else {
                    edtDateArrivee.setText("");
                }
                edtPriseEnCharge.setText(String.valueOf(trajet.priseEnCharge));
                // A kilometrage of 0 or less shows as empty, not as "0".
                if (trajet.kilometrage > 0) {
                    edtKilometrage.setText(String.valueOf(trajet.kilometrage));
                } else {
                    edtKilometrage.setText("");
                }

                lieuDepart = trajet.lieuDepart;
                lieuArrivee = trajet.lieuArrivee;

                // The calendars are rebuilt from the stored times, so saveTrajet's checks work
                // even if the user never reopens the pickers.
                calendarDepart = Calendar.getInstance();
                calendarDepart.setTimeInMillis(trajet.dateDepart);
                if (trajet.dateArrivee != 0) {
                    calendarArrivee = Calendar.getInstance();
                    calendarArrivee.setTimeInMillis(trajet.dateArrivee);
                }
            }

            edtAttente.setText(String.valueOf(trajet.attente));
            edtPeage.setText(String.valueOf(trajet.peage));

            // For example, Simultane 3 selects position 2, and -1 selects position 0.
            if (trajet.Simultane == -1) {
                spinnerSimultane.setSelection(0);
            } else {
                spinnerSimultane.setSelection((int) trajet.Simultane - 1);
            }

            switchTpmr.setChecked(trajet.isTPMR);

            // Champs non modifiables si TO BILL
            if (trajet.statut.equals("TO BILL")) {
                edtVehicule.setEnabled(false);
                edtLieuDepart.setEnabled(false);
                edtDateDepart.setEnabled(false);
                edtLieuArrivee.setEnabled(false);
                edtDateArrivee.setEnabled(false);
                edtPriseEnCharge.setEnabled(false);
                edtKilometrage.setEnabled(false);
                edtAttente.setEnabled(false);
                edtPeage.setEnabled(false);
                spinnerSimultane.setEnabled(false);
                findViewById(R.id.img_gallery_ticket).setEnabled(false);
                findViewById(R.id.img_camera_ticket).setEnabled(false);
                findViewById(R.id.btn_delete).setEnabled(false);
                findViewById(R.id.btn_save).setEnabled(false);
                switchTpmr.setEnabled(false);
            }

        } else {

            // Only for creation
            setTitle(getString(R.string.nouveau_trajet));
            // Delete has nothing to act on before the trip exists, so deleteTrajet can rely on
            // trajet being non-null.
            findViewById(R.id.btn_delete).setVisibility(View.GONE);

            // Automatically complete last vehicule if done
            String vehiculeId = databaseUtils.getUserData("user_vehicule");
            // The string "-1" means no remembered vehicle. The same user data entry is read again
            // to get the id.
            if (!vehiculeId.equals("-1")) {
                vehicule = databaseUtils.getVehiculeById(Long.parseLong(databaseUtils.getUserData("user_vehicule")), databaseUtils.getReadableDatabase());
                edtVehicule.setText(vehicule.marque + " " + vehicule.modele + "     " + vehicule.immatriculation.toUpperCase());
            }

            // Only a positive remembered amount pre-fills the field. saveTrajet writes the last
            // entered value back through setUserPriseEnCharge.
            float priseEnCharge  = Float.parseFloat(databaseUtils.getUserData("user_prise_en_charge"));
            if (priseEnCharge > 0) {
                edtPriseEnCharge.setText(String.valueOf(priseEnCharge));
            }
        }

        // The zoom listener is installed only when the ticket has a non-empty local path.
        // Otherwise a tap on the image reaches onClick, which does nothing for img_ticket.
        if (documentTicket != null && documentTicket.fichierLocal != null && !documentTicket.fichierLocal.equals("")) {

            // Bouton d'affichage du ticket en grand
            imgTicket.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(TrajetCreationActivity.this, ZoomOnImageActivity.class);
                    intent.putExtra("imageUrl", documentTicket.fichierLocal);
                    startActivity(intent);
                }
            });
        }
    }
    
    /**
     * Shows either the ticket card or the typed-details section and sets ticketClicked. saveTrajet
     * reads that flag, so what the user sees and what gets validated stay matched.
     */
    public void onRadioButtonClicked(View view) {
        
        boolean checked = ((RadioButton) view).isChecked();
        
        int id = view.getId();

        if (id == R.id.radio_ticket) {
            if (checked) {
                findViewById(R.id.card_ticket).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.linear_infos_texte).setVisibility(View.GONE);
            ticketClicked = true;

        } else if (id == R.id.radio_text) {
            if (checked) {
                findViewById(R.id.card_ticket).setVisibility(View.GONE);
            }
            findViewById(R.id.linear_infos_texte).setVisibility(View.VISIBLE);
            ticketClicked = false;
        }
    }

    /**
     * Clears a lone "0" when the field gains focus, so the user types a new value instead of
     * appending to it. Nothing restores the "0" on focus loss, and saveTrajet rejects an empty
     * field.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        int id = v.getId();
        if (id == R.id.input_attente) {
            if (hasFocus && edtAttente.getText().toString().equals("0")) {
                edtAttente.setText("");
            }
        } else if (id == R.id.input_peage) {
            if (hasFocus && edtPeage.getText().toString().equals("0")) {
                edtPeage.setText("");
            }
        }
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();

        if (id == R.id.input_vehicule) {
            // sélection d'un véhicule
            Intent intent = new Intent(this, VehiculeSelectionActivity.class);
            startActivityForResult(intent, REQUEST_VEHICULE);

        } else if (id == R.id.input_lieu_depart) {
            // When online, the field is made non-focusable so a tap opens the place picker instead
            // of editing text. When offline, the field becomes editable and the keyboard is shown
            // for typed entry.
            if (NetworkUtils.isOnline(this)) {
                edtLieuDepart.setFocusableInTouchMode(false);
                Intent intent = new Intent(this, PlaceSelectionActivity.class);
                intent.putExtra("TITRE_LIEU", getString(R.string.lieu_depart));
                startActivityForResult(intent, REQUEST_LIEU_DEPART);
            } else {
                edtLieuDepart.setFocusableInTouchMode(true);
                edtLieuDepart.requestFocus();
                AndroidUtils.showKeyboard(getCurrentFocus(), this);
            }

        } else if (id == R.id.input_lieu_arrivee) {
            if (NetworkUtils.isOnline(this)) {
                edtLieuArrivee.setFocusableInTouchMode(false);
                Intent intent = new Intent(this, PlaceSelectionActivity.class);
                intent.putExtra("TITRE_LIEU", getString(R.string.lieu_arrivee));
                startActivityForResult(intent, REQUEST_LIEU_ARRIVEE);
            } else {
                edtLieuArrivee.setFocusableInTouchMode(true);
                edtLieuArrivee.requestFocus();
                AndroidUtils.showKeyboard(getCurrentFocus(), this);
            }

        } else if (id == R.id.input_date_depart) {
            onClickDateDepart();

        } else if (id == R.id.input_date_arrivee) {
            onClickDateArrivee();

        } else if (id == R.id.img_ticket) {
            // handled by the zoom listener when a ticket exists

        } else if (id == R.id.img_gallery_ticket) {
            // Opens the system image picker. onActivityResult then copies the chosen file into the
            // app before using it.
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(photoPickerIntent, PICK_PHOTO_FROM_GALLERY);

        } else if (id == R.id.img_camera_ticket) {
            createNewDocument();

        } else if (id == R.id.btn_delete) {
            showDeleteAlert();

        } else if (id == R.id.btn_save) {
            saveTrajet();

        } else if (id == R.id.linear_switch_tpmr) {
            switchTpmr.setChecked(!switchTpmr.isChecked());
        }
    }

    private void showDeleteAlert() {

        // Only the positive button deletes. The negative button just cancels the dialog.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_trajet))
                .setMessage(getString(R.string.delete_trajet_message))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteTrajet();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setIcon(R.drawable.cofidoc_logo)
                .show();
    }

    private void deleteTrajet() {

        // Delete by setting date of deletion in database
        trajet.dateDeletion = new Date().getTime();
        databaseUtils.deleteTrajet(trajet, false);

        // Delete ticket
        if (documentTicket != null) {
            databaseUtils.deleteDocument(documentTicket, false);
        }

        doSynchro();
    }

    //Date depart

    public void onClickDateDepart() {

        // Preselects the stored departure day of an edited trip, or today. Confirming a date
        // builds a new calendarDepart from the current moment with the chosen day, month and year,
        // then chains straight to the time picker.
        Calendar c;
        DatePickerDialog datePickerDialog;
        int year;
        int month;
        int day;

        if (trajet != null && trajet.dateDepart != 0) {
            c = Calendar.getInstance();
            c.setTime(new Date(trajet.dateDepart));
            day = c.get(Calendar.DAY_OF_MONTH);
            month = c.get(Calendar.MONTH);
            year = c.get(Calendar.YEAR);
        } else {
            c = Calendar.getInstance();
            day = c.get(Calendar.DAY_OF_MONTH);
            month = c.get(Calendar.MONTH);
            year = c.get(Calendar.YEAR);
        }

        //date du trajet, ou date du jour par défaut
        datePickerDialog = new DatePickerDialog(this, R.style.DialogThemeTaxi, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                calendarDepart = Calendar.getInstance();
                calendarDepart.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                calendarDepart.set(Calendar.MONTH, month);
                calendarDepart.set(Calendar.YEAR, year);
                TrajetCreationActivity.this.showTimePickerDepart();
            }
        }, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Must run only after the date listener has created calendarDepart, since its own listener
     * writes into that calendar. Hour and minute come from the picker, but seconds and
     * milliseconds stay those of the moment the date was chosen.
     */
    public void showTimePickerDepart() {

        Calendar calendar;
        TimePickerDialog timePickerDialog;
        int hour;
        int minutes;

        if (trajet != null && trajet.dateDepart != 0) {
            calendar = Calendar.getInstance();
            calendar.setTime(new Date(trajet.dateDepart));
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minutes = calendar.get(Calendar.MINUTE);
        } else {
            calendar = Calendar.getInstance();
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minutes = calendar.get(Calendar.MINUTE);
        }

        timePickerDialog = new TimePickerDialog(this, R.style.DialogThemeTaxi, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int min) {
                calendarDepart.set(Calendar.HOUR_OF_DAY, hour);
                calendarDepart.set(Calendar.MINUTE, min);
                // The field shows the final value only after both date and time have been
                // confirmed.
                edtDateDepart.setText(DateUtils.dateToStringWithHourSpace(calendarDepart.getTimeInMillis()));//Set text to textview
            }
        }, hour, minutes, true);

        timePickerDialog.show();
    }

    //Date arrivée

    public void onClickDateArrivee() {

        // Works the same way as the departure picker, but for calendarArrivee and the stored
        // dateArrivee.
        Calendar c;
        DatePickerDialog datePickerDialog;
        int year;
        int month;
        int day;

        if (trajet != null && trajet.dateArrivee != 0) {
            c = Calendar.getInstance();
            c.setTime(new Date(trajet.dateArrivee));
            day = c.get(Calendar.DAY_OF_MONTH);
            month = c.get(Calendar.MONTH);
            year = c.get(Calendar.YEAR);
        } else {
            c = Calendar.getInstance();
            day = c.get(Calendar.DAY_OF_MONTH);
            month = c.get(Calendar.MONTH);
            year = c.get(Calendar.YEAR);
        }

        datePickerDialog = new DatePickerDialog(this, R.style.DialogThemeTaxi, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                calendarArrivee = Calendar.getInstance();
                calendarArrivee.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                calendarArrivee.set(Calendar.MONTH, month);
                calendarArrivee.set(Calendar.YEAR, year);
                TrajetCreationActivity.this.showTimePickerArrivee();
            }
        }, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Must follow the arrival date listener, which creates calendarArrivee.
     */
    public void showTimePickerArrivee() {

        Calendar calendar;
        TimePickerDialog timePickerDialog;
        int hour;
        int minutes;

        if (trajet != null && trajet.dateArrivee != 0) {
            calendar = Calendar.getInstance();
            calendar.setTime(new Date(trajet.dateArrivee));
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minutes = calendar.get(Calendar.MINUTE);
        } else {
            calendar = Calendar.getInstance();
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minutes = calendar.get(Calendar.MINUTE);
        }

        timePickerDialog = new TimePickerDialog(this, R.style.DialogThemeTaxi, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int min) {
                calendarArrivee.set(Calendar.HOUR_OF_DAY, hour);
                calendarArrivee.set(Calendar.MINUTE, min);
                // An arrival earlier than the departure is not written to the field.
                // calendarArrivee still holds it, and saveTrajet refuses it.
                if (calendarDepart == null || calendarArrivee.getTimeInMillis() >= calendarDepart.getTimeInMillis()) {
                    edtDateArrivee.setText(DateUtils.dateToStringWithHourSpace(calendarArrivee.getTimeInMillis()));//Set text to textview
                }
            }
        }, hour, minutes, true);

        timePickerDialog.show();
    }

    //-------------------creation du document---------------------------------//
    private void createNewDocument() {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File photo;
        try {
            photo = DocumentUtils.createFile(databaseUtils, getApplicationContext());
        } catch (Exception e) {
            return;
        }
        mImageUri = Uri.fromFile(photo);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", photo));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, TAKE_PHOTO_WITH_CAMERA);
    }

    /**
     * Keeps the pending photo URI and ticket so a photo taken while the activity was destroyed can
     * still be attached in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (mImageUri != null) {
            outState.putString("mImageUri", mImageUri.toString());
        }
        if (documentTicket != null) {
            outState.putSerializable("documentTicket", documentTicket);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == TAKE_PHOTO_WITH_CAMERA && resultCode == RESULT_OK) {

            try {
                // A fresh Document with no id replaces any current ticket, and that missing id
                // later tells saveTrajet to store it.
                documentTicket = new Document();
                editDocument(documentTicket);

                // The rotated bitmap is compressed back into the same file, since fichierLocal
                // equals mImageUri's path.
                Bitmap bitmap = BitmapUtils.rotateIfNeeded(mImageUri, data, getApplicationContext());
                BitmapUtils.compressBitmap(new File(documentTicket.fichierLocal), bitmap);

                imgTicket.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                imgTicket.setImageBitmap(bitmap);
                imgTicket.invalidate();

            } catch (Exception e) {
                Toast.makeText(this, R.string.toast_erreur_prise_photo, Toast.LENGTH_LONG).show();
            }
        }

        if (requestCode == PICK_PHOTO_FROM_GALLERY && resultCode == RESULT_OK) {

            if (data != null) {

                // The picked image is resolved to a file path through the DATA column and copied
                // into a newly created app file. From then on it is handled like a camera photo,
                // so the ticket points at the copy and not at the gallery original.
                Cursor cursor = null;
                try {
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    cursor =  getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

                    // mImageUri must point at the copy before editDocument, which reads its path.
                    mImageUri = Uri.fromFile(DocumentUtils.createFile(databaseUtils, getApplicationContext()));
                    DocumentUtils.copyFile(cursor.getString(columnIndex), mImageUri.getPath());

                    cursor.close();

                    documentTicket = new Document();
                    editDocument(documentTicket);

                    Bitmap bitmap = BitmapUtils.rotateIfNeeded(mImageUri, data, getApplicationContext());
                    BitmapUtils.compressBitmap(new File(documentTicket.fichierLocal), bitmap);

                    imgTicket.setImageBitmap(bitmap);

                } catch (Exception e) {
                    // The cursor is closed on failure too. On success it was already closed after
                    // the copy.
                    if (cursor != null)
                        cursor.close();
                    Toast.makeText(this, R.string.toast_erreur_prise_photo, Toast.LENGTH_LONG).show();
                }
            }
        }

        if (requestCode == REQUEST_VEHICULE && resultCode == RESULT_OK) {

            if (data != null) {
                // A null extra leaves the previously chosen vehicle in place.
                vehicule = (Vehicule) data.getSerializableExtra("VEHICULE");
                if (vehicule != null) {
                    edtVehicule.setText(vehicule.marque + " " + vehicule.modele + "     " + vehicule.immatriculation.toUpperCase());
                }
            }
        }

        if (requestCode == REQUEST_LIEU_DEPART && resultCode == RESULT_OK) {

            if (data != null) {
                lieuDepart = data.getStringExtra("lieu");
                edtLieuDepart.setText(lieuDepart);
            }
        }

        if (requestCode == REQUEST_LIEU_ARRIVEE && resultCode == RESULT_OK) {

            if (data != null) {
                lieuArrivee = data.getStringExtra("lieu");
                edtLieuArrivee.setText(lieuArrivee);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fills in the category, the capture time and both file paths, all taken from mImageUri, so
     * fichier and fichierLocal start out equal.
     */
    private void editDocument(Document document) {

        // Categorie
        document.genre = "Trajet/Ticket";

        // Date de prise du document
        document.dateDePrise = Calendar.getInstance().getTimeInMillis();

        // Chemin du fichier
        document.fichier = mImageUri.getPath();

        // Lien fichier local
        document.fichierLocal = mImageUri.getPath();
    }

    /**
     * Runs the checks in order and stops at the first failure, marking the field with an error or
     * showing a snackbar. It then creates or updates trajet and hands off to doSynchro.
     */
    public void saveTrajet() {

        AndroidUtils.hideKeyboard(getCurrentFocus(), this);

        if (ticketClicked) {

            // In ticket mode, a photo is the only requirement apart from the waiting-time and toll
            // fields.
            if (documentTicket == null) {
                AndroidUtils.showSnackbar(findViewById(R.id.relative_layout_login), getString(R.string.trajet_photo_obligatoire));
                return;
            }

        } else {

            if (vehicule == null) {
                edtVehicule.setError(getString(R.string.champ_requis));
                return;
            }

            if (edtLieuDepart.getText().toString().equals("")) {
                edtLieuDepart.setError(getString(R.string.champ_requis));
                return;
            }

            if (edtDateDepart.getText().toString().equals("")) {
                edtDateDepart.setError(getString(R.string.champ_requis));
                return;
            }

            // For example, a departure tomorrow at 08:00 is later than today 23:59, so it is
            // refused.
            if (calendarDuJour.getTimeInMillis() < calendarDepart.getTimeInMillis()) {
                AndroidUtils.showSnackbar(findViewById(R.id.relative_layout_login), getString(R.string.trajet_futur));
                return;
            }

            // L'arrivée doit être au moins une minute après le départ
            if (calendarArrivee != null && calendarArrivee.getTimeInMillis() < calendarDepart.getTimeInMillis() + 60000 ) {
                edtDateArrivee.setError(getString(R.string.error_date_arrivee));
                return;
            } else if (calendarArrivee != null) {
                // Rewriting the field makes it show exactly the arrival that will be saved.
                edtDateArrivee.setText(DateUtils.dateToStringWithHourSpace(calendarArrivee.getTimeInMillis()));
            }

            if (calendarDepart != null && calendarDuJour.getTimeInMillis() < calendarDepart.getTimeInMillis()) {
                AndroidUtils.showSnackbar(findViewById(R.id.relative_layout_login), getString(R.string.trajet_futur));
                return;
            }

            if (edtPriseEnCharge.getText().toString().equals("")) {
                edtPriseEnCharge.setError(getString(R.string.champ_requis));
                return;
            }
        }

        // The waiting-time and toll fields are required in both modes.
        if (edtAttente.getText().toString().equals("")) {
            edtAttente.setError(getString(R.string.champ_requis));
            return;
        }

        if (edtPeage.getText().toString().equals("")) {
            edtPeage.setError(getString(R.string.champ_requis));
            return;
        }

        // Save trajet
        if (trajet == null) {
            trajet = new Trajet();
            trajet.patientId = patientId;
        }

        if (ticketClicked) {

            // Only a new ticket (id below 1) is stored, and a stored ticket left unchanged keeps
            // its link. Before storing, the previous ticket is removed by server id if it was
            // synced, or by its local id otherwise.
            if (documentTicket != null) {

                documentTicket.patientId = patientId;

                if (documentTicket.id < 1) {

                    if (documentTicketServerId > 0) {
                        // Suppression du precedent ticket
                        databaseUtils.deleteDocumentByServerID(documentTicketServerId, false);
                    } else if (trajet.documentId > 0) {
                        // the previous ticket, never synced
                        Document old = databaseUtils.getDocumentById(trajet.documentId, databaseUtils.getReadableDatabase());
                        if (old != null) databaseUtils.deleteDocument(old, false);
                    }

                    // Enregistrement du nouveau
                    trajet.documentId = databaseUtils.saveDocument(documentTicket, false);
                }
            }

        } else {

            // Informations
            trajet.vehiculeId = vehicule.id;
            // Place names come from the text fields, so entries typed while offline are saved as
            // well.
            trajet.lieuDepart = edtLieuDepart.getText().toString();
            trajet.dateDepart = calendarDepart.getTimeInMillis();

            trajet.lieuArrivee = edtLieuArrivee.getText().toString();
            // 0 stands for no arrival, matching the check that initView uses to display it.
            trajet.dateArrivee = (calendarArrivee != null) ? calendarArrivee.getTimeInMillis() : 0;
            trajet.priseEnCharge = Float.parseFloat(edtPriseEnCharge.getText().toString());
            // Remembers the amount as the default that initView pre-fills for the next new trip.
            databaseUtils.setUserPriseEnCharge(edtPriseEnCharge.getText().toString());

            // An empty field leaves the current kilometrage untouched.
            if (!edtKilometrage.getText().toString().equals("")) {
                trajet.kilometrage = Float.parseFloat(edtKilometrage.getText().toString());
            }
        }

        // Others
        trajet.attente = Float.parseFloat(edtAttente.getText().toString());
        trajet.peage = Float.parseFloat(edtPeage.getText().toString());

        // For example, position 2 saves 3. This is the inverse of the mapping used when loading.
        if (spinnerSimultane.getSelectedItemPosition() == 0) {
            trajet.Simultane = -1;
        } else {
            trajet.Simultane = spinnerSimultane.getSelectedItemPosition() + 1;
        }

        trajet.isTPMR = switchTpmr.isChecked();

        if (btId > 0) {
            trajet.bonDeTransportId = btId;
        }

        // A positive id means the trip is already stored. New trips start as NOT TO BILL, and the
        // TO BILL status that locks the form is never set in this activity.
        if (trajet.id > 0) {
            // Update
            trajet.dateDerniereModification = new Date().getTime();
            databaseUtils.updateTrajetById(trajet, false);

        } else {
            // Création
            trajet.statut = "NOT TO BILL";
            trajet.dateCreation = new Date().getTime();
            // The returned id is kept, so a second save from the same screen updates the row
            // instead of inserting a new one.
            trajet.id = databaseUtils.saveTrajet(trajet, false);
        }

        doSynchro();
    }

    /**
     * Runs the online check and the sync on a new thread but joins it immediately, so the caller
     * waits until it returns. When offline, the activity is finished without syncing.
     */
    private void doSynchro() {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (NetworkUtils.isOnline(TrajetCreationActivity.this)) {
                    SyncUtils.doSync(TrajetCreationActivity.this, true);
                } else {
                    finish();
                }
            }
        });

        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Back navigation goes through callOnBackPressed instead of the default Activity behaviour.
     */
    public void onBackPressed() {
        callOnBackPressed();
    }
}
