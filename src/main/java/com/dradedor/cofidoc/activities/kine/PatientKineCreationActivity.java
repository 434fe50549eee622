/*
 * Creates or edits a patient record with up to two document photos, one in the "Droit Secu" slot
 * and one in the "Mutuelle" slot. onCreate loads the patient named by the PATIENT_ID extra and
 * restores pending slot state after recreation, then initView fills the form and slots from the
 * local database. Camera and gallery picks write the image to a new file and put a new, unsaved
 * Document in the slot chosen by the genre field, while deleting only empties the slot.
 * savePatient validates the form, writes the patient, reconciles each slot with the document first
 * loaded into it, then syncs on a background thread when online or leaves the screen when offline.
 */
package com.dradedor.cofidoc.activities.kine;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.activities.ZoomOnImageActivity;
import com.dradedor.cofidoc.activities.base.ThemedActivity;
import com.dradedor.cofidoc.models.Document;
import com.dradedor.cofidoc.models.Patient;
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
import java.util.List;

public class PatientKineCreationActivity extends ThemedActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    /**
     * File URI of the image file most recently created for a camera or gallery pick. editDocument
     * copies its path into the new Document, so it must point at the new file before that call. It
     * is kept in the saved state because the camera app can run while this activity is recreated.
     */
    private Uri mImageUri;
    /**
     * Slot targeted by the pending pick, "Droit Secu" or "Mutuelle". onActivityResult sends any
     * value other than "Droit Secu" to the Mutuelle slot, so it must be set before each camera or
     * gallery launch.
     */
    private String genre;
    /**
     * Holds the PATIENT_ID extra, or -1 when the extra is absent. The sync step of savePatient
     * treats a value above zero as editing an existing patient and any other value as creating
     * one.
     */
    private Long patientId = 0L;
    private Patient patient;
    /**
     * Document currently shown in the Secu slot, or null when the slot is empty. A Document with
     * id below 1 is a new pick that has not been written to the database yet.
     */
    private Document documentSecu;
    private Document documentMutuelle;
    /**
     * Server id of the stored Secu document loaded into the slot, or -1 when there is none.
     * savePatient deletes the row with this server id when the slot is emptied or its document is
     * replaced.
     */
    private long documentSecuServerId = -1;
    private long documentMutuelleServerId = -1;
    /**
     * The stored documents first shown in the slots. savePatient removes the one whose slot was
     * cleared or replaced: its image file, and its row when it never reached the server.
     */
    private Document storedSecu;
    private Document storedMutuelle;
    private DatabaseUtils databaseUtils;

    private EditText edtNom;
    private EditText edtPrenom;
    private TextView edtDateNaissance;
    private EditText edtTelephone;
    private EditText edtAdresse;
    private EditText edtCommentaire;

    private ImageView imgSecu;
    private ImageView imgGallerySecu;
    private ImageView imgCameraSecu;
    private ImageView imgDeleteSecu;

    private ImageView imgMutuelle;
    private ImageView imgGalleryMutuelle;
    private ImageView imgCameraMutuelle;
    private ImageView imgDeleteMutuelle;

    //Activity Managment

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_patient_kine_creation);
        super.onCreate(savedInstanceState);

        // Restores the slot state that onSaveInstanceState wrote, so pending picks and deletions
        // survive recreation. Any exception during the restore is ignored.
        if (savedInstanceState != null) {
            try {
                genre = savedInstanceState.getString("genre");
                documentSecuServerId = savedInstanceState.getLong("documentSecuServerId", -1);
                documentMutuelleServerId = savedInstanceState.getLong("documentMutuelleServerId", -1);
                storedSecu = (Document) savedInstanceState.getSerializable("storedSecu");
                storedMutuelle = (Document) savedInstanceState.getSerializable("storedMutuelle");
                mImageUri = Uri.parse(savedInstanceState.getString("mImageUri"));
                documentSecu = (Document) savedInstanceState.getSerializable("documentSecu");
                documentMutuelle = (Document) savedInstanceState.getSerializable("documentMutuelle");
            } catch (Exception ignore) { }
        }

        databaseUtils = new DatabaseUtils(this);

        if (getIntent() != null) {
            // When PATIENT_ID is missing, the id is -1. If no patient comes back, patient stays
            // null and the screen works as a new-patient form.
            patientId = getIntent().getLongExtra("PATIENT_ID", -1);

            SQLiteDatabase db = databaseUtils.getReadableDatabase();
            patient = databaseUtils.getPatientById(patientId, db);
        }

        // initView must run after patient and the restored slots are set, because it decides the
        // title, the field contents and which slots show an image.
        initView();
        manageStatusBar();
        manageToolbar();
    }

    private void manageStatusBar() {
        Window window = getWindow();
        // Makes the window draw the system bar background itself and drops the translucent status
        // flag, so the status bar is not drawn as translucent.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    private void manageToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_baseline_arrow_back_ios_24);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar's up arrow behaves like the back button. The call still falls through to the
        // superclass result.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        edtNom = findViewById(R.id.input_name);
        edtPrenom = findViewById(R.id.input_prenom);
        edtDateNaissance = findViewById(R.id.input_date_naissance);
        edtTelephone = findViewById(R.id.input_phone);
        edtAdresse = findViewById(R.id.input_address);
        edtCommentaire = findViewById(R.id.input_commentaire);
        imgSecu = findViewById(R.id.img_secu);
        imgGallerySecu = findViewById(R.id.img_gallery_secu);
        imgCameraSecu = findViewById(R.id.img_camera_secu);
        imgDeleteSecu = findViewById(R.id.img_delete_secu_image);
        imgMutuelle = findViewById(R.id.img_mutuelle);
        imgGalleryMutuelle = findViewById(R.id.img_gallery_mutuelle);
        imgCameraMutuelle = findViewById(R.id.img_camera_mutuelle);
        imgDeleteMutuelle = findViewById(R.id.img_delete_mutuelle_image);

        imgSecu.setOnClickListener(this);
        imgGallerySecu.setOnClickListener(this);
        imgCameraSecu.setOnClickListener(this);
        imgDeleteSecu.setOnClickListener(this);
        imgMutuelle.setOnClickListener(this);
        imgGalleryMutuelle.setOnClickListener(this);
        imgCameraMutuelle.setOnClickListener(this);
        imgDeleteMutuelle.setOnClickListener(this);

        findViewById(R.id.btn_save).setOnClickListener(this);

        // A loaded patient switches the form to edit mode. Otherwise only the "new patient" title
        // is set.
        if (patient != null) {
            manageForExistingPatient();
        } else {
            setTitle(getString(R.string.nouveau_patient));
        }

        manageDocuments();
    }

    private void manageForExistingPatient() {
        setTitle(patient.getNomCaps() + " " + patient.prenom);
        edtNom.setText(patient.getNomCaps());
        edtPrenom.setText(patient.prenom);

        // Both 0 and -1 stand for "no birth date", so the field is left empty in those cases.
        if (patient.dateDeNaissance != -1 && patient.dateDeNaissance != 0){
            edtDateNaissance.setText(DateUtils.dateToString(patient.dateDeNaissance));
        }

        edtTelephone.setText(patient.telephone);
        edtAdresse.setText(patient.adresse);
        edtCommentaire.setText(patient.commentaire);

        // Only the first stored document of each genre is used. Later ones with the same genre are
        // skipped because the slot is already filled.
        List<Document> documentList = databaseUtils.getAllDocumentsByPatientId(patient.id);

        for (Document doc : documentList) {
            if (doc.genre.equals("Droit Secu")) {
                // A document restored from the saved state already fills the slot, so it wins over
                // the stored one. The stored fields keep the values restored from the bundle.
                if (documentSecu == null) {
                    DocumentUtils.afficherDocument(doc, imgSecu, PatientKineCreationActivity.this);
                    documentSecu = doc;
                    storedSecu = doc;
                    documentSecuServerId = doc.serverId;
                    // A server id above zero means the stored document has reached the server,
                    // shown by the check icon. Otherwise the not-synced icon is shown.
                    if (documentSecuServerId > 0) {
                        ((ImageView) findViewById(R.id.img_secu_sync)).setImageDrawable(ContextCompat.getDrawable(PatientKineCreationActivity.this, R.drawable.ic_document_check));
                    } else {
                        ((ImageView) findViewById(R.id.img_secu_sync)).setImageDrawable(ContextCompat.getDrawable(PatientKineCreationActivity.this, R.drawable.ic_not_sync_kine));
                    }
                    findViewById(R.id.img_secu_sync).setVisibility(View.VISIBLE);
                }
            } else if (doc.genre.equals("Mutuelle")) {
                if (documentMutuelle == null) {
                    DocumentUtils.afficherDocument(doc, imgMutuelle, PatientKineCreationActivity.this);
                    documentMutuelle = doc;
                    storedMutuelle = doc;
                    documentMutuelleServerId = doc.serverId;
                    if (documentMutuelleServerId > 0) {
                        ((ImageView) findViewById(R.id.img_mutuelle_sync)).setImageDrawable(ContextCompat.getDrawable(PatientKineCreationActivity.this, R.drawable.ic_document_check));
                    } else {
                        ((ImageView) findViewById(R.id.img_mutuelle_sync)).setImageDrawable(ContextCompat.getDrawable(PatientKineCreationActivity.this, R.drawable.ic_not_sync_kine));
                    }
                    findViewById(R.id.img_mutuelle_sync).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void manageDocuments() {
        // A slot counts as filled only when its document has a non-empty local file path.
        // Otherwise the gallery and camera buttons are shown in its place.
        if (documentSecu != null && documentSecu.fichierLocal != null && !documentSecu.fichierLocal.equals("")) {
            DocumentUtils.afficherDocument(documentSecu, imgSecu, PatientKineCreationActivity.this);
            manageVisibleDocument(imgGallerySecu, imgCameraSecu, imgSecu, imgDeleteSecu, documentSecu);
        } else {
            manageNoDocument(imgGallerySecu, imgCameraSecu, imgSecu, imgDeleteSecu);
        }

        if (documentMutuelle != null && documentMutuelle.fichierLocal != null && !documentMutuelle.fichierLocal.equals("")) {
            DocumentUtils.afficherDocument(documentMutuelle, imgMutuelle, PatientKineCreationActivity.this);
            manageVisibleDocument(imgGalleryMutuelle, imgCameraMutuelle, imgMutuelle, imgDeleteMutuelle, documentMutuelle);
        } else {
            manageNoDocument(imgGalleryMutuelle, imgCameraMutuelle, imgMutuelle, imgDeleteMutuelle);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_gallery_secu:
                // Records the target slot before launching the picker, because the result arrives
                // later in onActivityResult and carries no slot of its own.
                genre = "Droit Secu";
                final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Request code 2 marks a gallery pick, and 1 marks a camera capture in
                // onActivityResult.
                startActivityForResult(intent, 2);
                break;

            case R.id.img_secu:
                //Rien
                break;

            case R.id.img_camera_secu:
                createNewDocument("Droit Secu");

                break;

            case R.id.img_delete_secu_image:
                // Deletion only happens after the user confirms in the dialog.
                showDeleteDocumentAlert(documentSecu);
                break;

            case R.id.img_mutuelle:
                //Rien
                break;

            case R.id.img_gallery_mutuelle:
                genre = "Mutuelle";
                final Intent intentDocument = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intentDocument, 2);
                break;

            case R.id.img_camera_mutuelle:
                createNewDocument("Mutuelle");

                break;

            case R.id.img_delete_mutuelle_image:
                showDeleteDocumentAlert(documentMutuelle);
                break;

            case R.id.btn_save:
                savePatient();
                break;
        }
    }

    public void onClickDate(View v) {
        int day;
        int month;
        int year;

        // Without a known birth date, the picker opens thirty years back from today
        if (patient == null || patient.dateDeNaissance == 0 || patient.dateDeNaissance == -1) {
            final Calendar calendarNow = Calendar.getInstance();
            day = calendarNow.get(Calendar.DAY_OF_MONTH);
            month = calendarNow.get(Calendar.MONTH);
            year = calendarNow.get(Calendar.YEAR) - 30;
        } else {
            // The guard above excludes 0, so getBirthday never returns null here.
            day = getBirthday().get(Calendar.DAY_OF_MONTH);
            month = getBirthday().get(Calendar.MONTH);
            year = getBirthday().get(Calendar.YEAR);
        }

        DatePickerDialog datePicker = new DatePickerDialog(this, this, year, month, day);
        // Dates after today are greyed out in the picker. onDateSet still clamps the value as a
        // second check.
        datePicker.getDatePicker().setMaxDate(new Date().getTime());
        datePicker.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Builds the picked day with its time fields zeroed. Below, now is zeroed the same way, so
        // picking today compares as equal and is not treated as a future date.
        final Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.YEAR, year);
        c.set(Calendar.HOUR, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        // A date later than today is replaced by today's date before it is written into the field.
        if (c.getTimeInMillis() > now.getTimeInMillis()) {
            edtDateNaissance.setText(DateUtils.dateToString(now.getTimeInMillis()));
        } else {
            edtDateNaissance.setText(DateUtils.dateToString(c.getTimeInMillis()));
        }
    }

    public Calendar getBirthday() {
        // Only 0 returns null. onClickDate also excludes -1 before calling this, since -1 would
        // otherwise give a date just before the epoch.
        if (patient.dateDeNaissance != 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(patient.dateDeNaissance));
            return calendar;
        } else {
            return null;
        }
    }

    private void createNewDocument(String genre) {
        // Stored so that onActivityResult knows which slot the captured photo belongs to.
        this.genre = genre;

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile;

        try {
            photoFile = DocumentUtils.createFile(databaseUtils, getApplicationContext());
        } catch (Exception ex) {
            // If the target file cannot be created, the camera is not launched and the user gets
            // no message.
            return;
        }

        // Two URIs are kept for the same file. mImageUri keeps the file URI so its path can be
        // used locally, while the camera app receives a FileProvider content URI under the
        // package's ".provider" authority, with read permission granted.
        mImageUri = Uri.fromFile(photoFile);
        Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", photoFile);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Request code 1 is handled as a camera capture in onActivityResult.
        startActivityForResult(intent, 1);
    }

    private void showDeleteDocumentAlert(Document document) {
        new AlertDialog.Builder(PatientKineCreationActivity.this)
                .setTitle(getString(R.string.confirmation))
                .setMessage(getString(R.string.delete_document_ordonnance_message))
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    // The lambda captures the Document that was in the slot when the dialog
                    // opened. deleteDocument compares by identity against the current slot
                    // contents.
                    deleteDocument(document);
                })
                .setNegativeButton(android.R.string.no, (dialog, which) -> {
                    dialog.cancel();
                })
                .setIcon(R.drawable.cofidoc_logo)
                .show();
    }

    /**
     * Documents are matched by identity, so only the exact object held in a slot is removed. This
     * clears the slot, and the local file of a document not stored yet; a stored document's file,
     * row and server copy are only deleted by savePatient, so leaving without saving keeps them.
     */
    private void deleteDocument(Document document) {
        if (document == documentSecu) {
            // An id below 1 means the document was never saved, so its image file is removed at
            // once. A stored document keeps its file until savePatient runs.
            if (documentSecu.id < 1) new File(documentSecu.fichierLocal).delete();
            documentSecu = null;
            manageDocuments();
        } else if (document == documentMutuelle) {
            if (documentMutuelle.id < 1) new File(documentMutuelle.fichierLocal).delete();
            documentMutuelle = null;
            manageDocuments();
        }
    }

    private void manageVisibleDocument(ImageView gallery, ImageView camera, ImageView doc, ImageView delete, Document document) {
        // Hides the pick buttons while a document is shown. The delete button is shown only if it
        // is enabled, so a disabled delete control stays hidden.
        gallery.setVisibility(View.GONE);
        camera.setVisibility(View.GONE);
        doc.setVisibility(View.VISIBLE);

        if (delete.isEnabled()) {
            delete.setVisibility(View.VISIBLE);
            delete.setOnClickListener(this);
        }

        // Tapping the image opens the zoom screen with the document's local file path. The
        // listener captures this Document, so it is re-bound each time the slot is refreshed.
        doc.setOnClickListener(view -> {
            Intent intent = new Intent(PatientKineCreationActivity.this, ZoomOnImageActivity.class);
            intent.putExtra("imageUrl", document.fichierLocal);
            startActivity(intent);
        });
    }

    private void manageNoDocument(ImageView gallery, ImageView camera, ImageView doc, ImageView delete) {
        gallery.setVisibility(View.VISIBLE);
        camera.setVisibility(View.VISIBLE);
        doc.setVisibility(View.GONE);
        delete.setVisibility(View.GONE);
    }

    // File Managment

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // genre and mImageUri are written only when set, because a pending camera or gallery
        // result needs them after recreation.
        if (genre != null)
            bundle.putString("genre", genre);

        if (mImageUri != null)
            bundle.putString("mImageUri", mImageUri.toString());

        if (documentSecu != null)
            bundle.putSerializable("documentSecu", documentSecu);

        if (documentMutuelle != null)
            bundle.putSerializable("documentMutuelle", documentMutuelle);

        // The server ids and stored documents are always written, even when null or -1. This lets
        // savePatient still remove the originals after a restart.
        bundle.putLong("documentSecuServerId", documentSecuServerId);
        bundle.putLong("documentMutuelleServerId", documentMutuelleServerId);
        bundle.putSerializable("storedSecu", storedSecu);
        bundle.putSerializable("storedMutuelle", storedMutuelle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Camera result: the photo was written to the file behind mImageUri. A new Document
            // takes that path, and the bitmap returned by BitmapUtils.rotateIfNeeded is written
            // back to the same file and shown in the slot.
            if (requestCode == 1 && resultCode == RESULT_OK) {
                if (genre.equals("Droit Secu")) {
                    documentSecu = new Document();
                    editDocument(documentSecu);
                    Bitmap bitmap = BitmapUtils.rotateIfNeeded(mImageUri, data, getApplicationContext());
                    BitmapUtils.compressBitmap(new File(documentSecu.fichierLocal), bitmap);
                    imgSecu.setImageBitmap(bitmap);
                    imgSecu.invalidate();
                } else {
                    // Any genre other than "Droit Secu" fills the Mutuelle slot.
                    documentMutuelle = new Document();
                    editDocument(documentMutuelle);
                    Bitmap bitmap = BitmapUtils.rotateIfNeeded(mImageUri, data, getApplicationContext());
                    BitmapUtils.compressBitmap(new File(documentMutuelle.fichierLocal), bitmap);
                    imgMutuelle.setImageBitmap(bitmap);
                    imgMutuelle.invalidate();
                }

            }

            // Gallery result: the picked image is copied into a newly created local file.
            // mImageUri is pointed at that file first, so editDocument records the copy's path
            // rather than the gallery URI.
            if (requestCode == 2 && resultCode == RESULT_OK && data != null) {

                Uri imageUri = data.getData();
                File photoFile = DocumentUtils.createFile(databaseUtils, getApplicationContext());
                mImageUri = Uri.fromFile(photoFile);

                ImageView image;

                // The new Document replaces whatever was in the target slot. The slot's earlier
                // document is reconciled later by savePatient through the stored fields.
                if (genre.equals("Droit Secu")) {
                    image = imgSecu;
                    documentSecu = new Document();
                    editDocument(documentSecu);
                } else {
                    image = imgMutuelle;
                    documentMutuelle = new Document();
                    editDocument(documentMutuelle);
                }

                Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);

                if (bitmap != null) {

                    // Downscale wide pictures to 1200 px, keeping the aspect ratio
                    if (bitmap.getWidth() > 1200) {
                        float ratio = (float) 1200 / bitmap.getWidth();
                        bitmap = Bitmap.createScaledBitmap(bitmap, 1200, (int) (bitmap.getHeight() * ratio), false);
                    }

                    BitmapUtils.compressBitmap(photoFile, bitmap);
                    image.setImageBitmap(bitmap);
                } else {
                    Toast.makeText(PatientKineCreationActivity.this, R.string.toast_erreur_prise_photo, Toast.LENGTH_LONG).show();
                }

            }

            // Refreshes both slots so the buttons match the new contents. This also runs for
            // cancelled results, when nothing has changed.
            manageDocuments();

        } catch (Exception e) {
            // Any failure while reading, creating or writing the image ends here with the
            // photo-error toast. Slot changes made before the failure are kept.
            Toast.makeText(PatientKineCreationActivity.this, R.string.toast_erreur_prise_photo, Toast.LENGTH_LONG).show();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void editDocument(Document document) {
        // Called right after a new Document is created. Both file fields take the path of
        // mImageUri, and the capture time is set to now.
        document.dateDePrise = Calendar.getInstance().getTimeInMillis();
        document.fichier = mImageUri.getPath();
        document.fichierLocal = mImageUri.getPath();
    }

    //Check formulaire Managment

    public static String capitalize(final String str) {
        // Uppercases the first character and lowercases the rest, so "dUPONT" becomes "Dupont" and
        // "jean-pierre" becomes "Jean-pierre". null stays null, an empty string stays empty, and a
        // single character is only uppercased.
        if (str == null)
            return null;
        else if (str.length() == 1)
            return str.toUpperCase();
        else if (str.length() > 1)
            return str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();
        else
            return "";
    }

    public void savePatient() {

        // Validates the form, writes the patient and both slots to the local database, then syncs
        // or navigates away. Validation stops at the first failing field and saves nothing.
        AndroidUtils.hideKeyboard(getCurrentFocus(), this);

        if (edtNom.getText().toString().equals("")) {
            edtNom.setError(getString(R.string.champ_requis));
            AndroidUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.missing_mandatory_data));
            return;
        }

        if (edtPrenom.getText().toString().equals("")) {
            edtPrenom.setError(getString(R.string.champ_requis));
            AndroidUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.missing_mandatory_data));
            return;
        }

        // The phone number is optional, but a non-empty value must pass
        // AndroidUtils.isPhoneNumberValid.
        if (!edtTelephone.getText().toString().equals("")
        && !AndroidUtils.isPhoneNumberValid(edtTelephone.getText().toString())) {
            edtTelephone.setError(getString(R.string.error_phone_number));
            AndroidUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.missing_mandatory_data));
            return;
        }

        // No loaded patient means a new record is created. It gets its id from
        // databaseUtils.savePatient below.
        if (patient == null) {
            patient = new Patient();
        }

        patient.nom = capitalize(edtNom.getText().toString());
        patient.prenom = capitalize(edtPrenom.getText().toString());

        // An empty birth date field leaves any earlier value on the patient unchanged.
        if (!edtDateNaissance.getText().toString().equals("")) {
            patient.dateDeNaissance = DateUtils.stringToTimeInMillis(edtDateNaissance.getText().toString());
        }

        patient.telephone = edtTelephone.getText().toString();
        patient.adresse = edtAdresse.getText().toString();
        patient.commentaire = edtCommentaire.getText().toString();
        patient.statut = "actif";

        // An id above zero means the patient row already exists and is updated. Otherwise the
        // insert's returned id is kept, so the documents below can point at the patient.
        if (patient.id > 0L) {
            databaseUtils.updatePatientByServerID(patient, false);
        } else {
            patient.id = databaseUtils.savePatient(patient, false);
        }

        if (documentSecu != null) {
            // Genre and patient id are set on every save, including for a Document created by a
            // pick, which has neither yet.
            documentSecu.genre = "Droit Secu";
            documentSecu.patientId = patient.id;

            // Only a new pick (id below 1) triggers changes. The server-linked row and the
            // originally loaded document are removed before the new one is saved. A slot still
            // holding its stored document is left as it is.
            if (documentSecu.id < 1) {
                if (documentSecuServerId > 0) {
                    databaseUtils.deleteDocumentByServerID(documentSecuServerId, false);
                }
                DocumentUtils.deleteStoredDocument(databaseUtils, storedSecu);

                databaseUtils.saveDocument(documentSecu, false);
            }
        } else {

            // An emptied slot removes the server-linked row, if any, and the originally loaded
            // document.
            if (documentSecuServerId > 0) {
                databaseUtils.deleteDocumentByServerID(documentSecuServerId, false);
            }
            DocumentUtils.deleteStoredDocument(databaseUtils, storedSecu);
        }

        // Same reconciliation as the Secu slot, applied to the Mutuelle slot.
        if (documentMutuelle != null) {

            documentMutuelle.genre = "Mutuelle";
            documentMutuelle.patientId = patient.id;

            if (documentMutuelle.id < 1) {

                if (documentMutuelleServerId > 0) {
                    databaseUtils.deleteDocumentByServerID(documentMutuelleServerId, false);
                }
                DocumentUtils.deleteStoredDocument(databaseUtils, storedMutuelle);

                databaseUtils.saveDocument(documentMutuelle, false);
            }
        } else {

            if (documentMutuelleServerId > 0) {
                databaseUtils.deleteDocumentByServerID(documentMutuelleServerId, false);
            }
            DocumentUtils.deleteStoredDocument(databaseUtils, storedMutuelle);
        }

        // Sync and navigation run off the UI thread. The offline return to the previous screen is
        // posted back with runOnUiThread.
        new Thread(() -> {
        if (NetworkUtils.isOnline(getApplicationContext())) {
            // When editing, the sync call receives a null patient. A newly created patient is
            // passed to the sync call itself.
            if (patientId > 0) {
                SyncUtils.doSyncWithPatient(PatientKineCreationActivity.this, null, true);
            } else {
                SyncUtils.doSyncWithPatient(PatientKineCreationActivity.this, patient, true);
            }
        } else {
            // Offline editing simply returns to the previous screen.
            if (patientId > 0) {
                runOnUiThread(() -> {
                    super.onBackPressed();
                });
            } else {
                // Offline creation opens the details screen for the new patient and closes this
                // form.
                Intent intent = new Intent(PatientKineCreationActivity.this, PatientKineDetailsActivity.class);
                intent.putExtra("Patient", patient);
                startActivity(intent);
                finish();
            }
        }

        }).start();
    }
}
