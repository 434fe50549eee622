/*
 * Edits an existing taxi patient or creates a new one, together with one "Droit Secu" and one
 * "Mutuelle" document photo. onCreate reads the PATIENT_ID extra, loads the patient, and fills the
 * form and both photo slots from the stored documents. Each camera or gallery button records the
 * target genre and starts an activity. Its result in onActivityResult builds a new Document from
 * the file at mImageUri. savePatient validates the form, writes the patient, replaces each slot's
 * stored document with any new one, and then syncs or navigates away on a worker thread. genre,
 * mImageUri and both slot documents are carried across recreation by onSaveInstanceState.
 */
package com.dradedor.cofidoc.activities.taxi;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.activities.ZoomOnImageActivity;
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
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class PatientTaxiCreationActivity extends TaxiActivity implements View.OnClickListener {

    private Patient patient;

    private EditText edtNom;
    private EditText edtPrenom;
    private EditText edtDateNaissance;
    private EditText edtTelephone;
    private EditText edtAdresse;
    private EditText edtCommentaire;

    private ImageView imgSecu, imgMutuelle;
    private ImageView imgCameraSecu, imgGallerySecu;
    private ImageView imgCameraMutuelle, imgGalleryMutuelle;

    private String genre;

    private Document documentSecu, documentMutuelle;
    /**
     * Server id of the stored "Droit Secu" document, or -1 when none is loaded; a value above 0
     * makes savePatient delete the old row by server id instead of by row.
     */
    private long documentSecuServerId = -1;
    private long documentMutuelleServerId = -1;
    /** The stored documents of the slots; one never synced is deleted by its row when replaced. */
    private Document storedSecu, storedMutuelle;
    /**
     * Stays the value from the intent, -1 when absent, even after a new patient gets a database
     * id; the worker thread in savePatient uses it to tell an edit from a creation.
     */
    private Long patientId = (long) -1;
    /**
     * File URI of the photo file created for the current capture or gallery copy; editDocument
     * copies its path into the new Document, so it must be set before any result is handled.
     */
    private Uri mImageUri;
    private DatabaseUtils databaseUtils;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        this.setLayoutId(R.layout.activity_patient_taxi_creation);

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // A missing key makes a read fail, for example Uri.parse on a null string, and the
            // empty catch absorbs it; fields read before the failing step keep their restored
            // values and the rest stay at defaults.
            try{
                this.genre = savedInstanceState.getString("genre");
                this.mImageUri = Uri.parse(savedInstanceState.getString("mImageUri"));
                this.documentSecu = (Document) savedInstanceState.getSerializable("documentSecu");
                this.documentMutuelle = (Document) savedInstanceState.getSerializable("documentMutuelle");
            }
            catch(Exception e) {
            }
        }
        this.databaseUtils = new DatabaseUtils(this);

        if (this.getIntent() != null) {
            // Without the extra the id stays -1; initView shows the new-patient title whenever the
            // looked-up patient is null.
            this.patientId = this.getIntent().getLongExtra("PATIENT_ID", -1);
            this.patient = this.databaseUtils.getPatientById(this.patientId, this.databaseUtils.getReadableDatabase());
        }

        // Runs after the restore and the patient lookup, so initView can keep restored new photos
        // instead of the stored ones.
        this.initView();
    }

    private void initView() {
        this.edtNom = this.findViewById(R.id.input_name);
        this.edtPrenom = this.findViewById(R.id.input_prenom);
        this.edtDateNaissance = this.findViewById(R.id.input_date_naissance);
        this.edtTelephone = this.findViewById(R.id.input_phone);
        this.edtAdresse = this.findViewById(R.id.input_address);
        this.edtCommentaire = this.findViewById(R.id.input_commentaire);
        this.imgSecu = this.findViewById(R.id.img_secu);
        this.imgGallerySecu = this.findViewById(R.id.img_gallery_secu);
        this.imgCameraSecu = this.findViewById(R.id.img_camera_secu);
        this.imgMutuelle = this.findViewById(R.id.img_mutuelle);
        this.imgGalleryMutuelle = this.findViewById(R.id.img_gallery_mutuelle);
        this.imgCameraMutuelle = this.findViewById(R.id.img_camera_mutuelle);
        this.imgSecu.setOnClickListener(this);
        this.imgGallerySecu.setOnClickListener(this);
        this.imgCameraSecu.setOnClickListener(this);
        this.imgMutuelle.setOnClickListener(this);
        this.imgGalleryMutuelle.setOnClickListener(this);
        this.imgCameraMutuelle.setOnClickListener(this);

        this.findViewById(R.id.btn_save).setOnClickListener(this);

        if (this.patient != null) {
            this.setTitle(patient.nom + " " + patient.prenom);
            this.edtNom.setText(patient.nom);
            this.edtPrenom.setText(patient.prenom);
            // Both -1 and 0 mean no birth date, so the field is left empty.
            if (patient.dateDeNaissance != -1 && patient.dateDeNaissance != 0)
                this.edtDateNaissance.setText(DateUtils.dateToString(patient.dateDeNaissance));
            this.edtTelephone.setText(patient.telephone);
            this.edtAdresse.setText(patient.adresse);
            this.edtCommentaire.setText(patient.commentaire);
            List<Document> listDocuments = this.databaseUtils.getAllDocumentsByPatientId(patient.id);
            // Newest first: reversed so that the newest document of a genre is the one kept.
            Collections.reverse(listDocuments);
            for(Document document : listDocuments){
                if (document.genre.equals("Droit Secu")) {
                    // A new photo restored after the screen was recreated stays in place of the
                    // stored one.
                    if (this.documentSecu == null || this.documentSecu.id > 0)
                        this.documentSecu = document;
                    DocumentUtils.afficherDocument(this.documentSecu, this.imgSecu, this);
                    // Server id and stored row come from the database document even when a
                    // restored new photo is the one displayed, so savePatient still knows which
                    // row to replace.
                    this.documentSecuServerId = document.serverId;
                    this.storedSecu = document;

                    /* Sync Status */
                    if (this.documentSecuServerId > 0) {
                        ((ImageView)this.findViewById(R.id.img_secu_sync)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_document_check));
                    } else {
                        ((ImageView)this.findViewById(R.id.img_secu_sync)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_not_sync_taxi));
                    }
                    this.findViewById(R.id.img_secu_sync).setVisibility(View.VISIBLE);

                } else if (document.genre.equals("Mutuelle")) {
                    // A new photo restored after the screen was recreated stays in place of the
                    // stored one.
                    if (this.documentMutuelle == null || this.documentMutuelle.id > 0)
                        this.documentMutuelle = document;
                    DocumentUtils.afficherDocument(this.documentMutuelle, this.imgMutuelle, this);
                    this.documentMutuelleServerId = document.serverId;
                    this.storedMutuelle = document;

                    /* Sync Status */
                    if (this.documentMutuelleServerId > 0) {
                        ((ImageView)this.findViewById(R.id.img_carte_sync)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_document_check));
                    } else {
                        ((ImageView)this.findViewById(R.id.img_carte_sync)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_not_sync_taxi));
                    }
                    this.findViewById(R.id.img_carte_sync).setVisibility(View.VISIBLE);
                }
            }
        } else {
            this.setTitle(getString(R.string.nouveau_patient));
        }

        // This zoom listener replaces the activity's own listener set above, and it is attached
        // only when the document has a local file path; it reads documentSecu at click time, so
        // after a new photo it opens the new file.
        if (this.documentSecu != null && this.documentSecu.fichierLocal != null && !this.documentSecu.fichierLocal.equals("")) {
            this.imgSecu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PatientTaxiCreationActivity.this, ZoomOnImageActivity.class);
                    intent.putExtra("imageUrl", documentSecu.fichierLocal);
                    startActivity(intent);
                }
            });
        }
        if (this.documentMutuelle != null && this.documentMutuelle.fichierLocal != null && !this.documentMutuelle.fichierLocal.equals("")) {
            this.imgMutuelle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PatientTaxiCreationActivity.this, ZoomOnImageActivity.class);
                    intent.putExtra("imageUrl", documentMutuelle.fichierLocal);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {

        // The two image views do nothing here; their zoom comes from listeners set in initView.
        // Gallery picks use request code 2, camera captures use 1, and genre records which slot
        // the result belongs to.
        switch (v.getId()) {
            case R.id.img_secu:
                break;
            case R.id.img_gallery_secu:
                genre = "Droit Secu";
                Intent galleryPictureSecu = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(galleryPictureSecu, 2);
                break;
            case R.id.img_camera_secu:
                createNewDocument("Droit Secu");
                break;
            case R.id.img_mutuelle:
                break;
            case R.id.img_gallery_mutuelle:
                genre = "Mutuelle";
                Intent galleryPictureMutuelle = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(galleryPictureMutuelle, 2);
                break;
            case R.id.img_camera_mutuelle:
                createNewDocument("Mutuelle");
                break;
            case R.id.btn_save:
                savePatient();
                break;
        }
    }

    /**
     * Opens a date picker at the stored birth date when there is one; otherwise it opens on
     * today's day and month thirty years back. Calendar months are 0-based like the picker's, so
     * they pass straight through.
     */
    public void onClickDate(View v){

        int day, month, year;

        // Screens out 0 and -1 before calling getBirthday, which returns null for 0; each of the
        // three calls builds a fresh Calendar.
        if (this.patient != null && patient.dateDeNaissance != 0 && patient.dateDeNaissance != -1) {
            day = getBirthday().get(Calendar.DAY_OF_MONTH);
            month = getBirthday().get(Calendar.MONTH);
            year = getBirthday().get(Calendar.YEAR);
        } else {
            final Calendar c = Calendar.getInstance();
            day = c.get(Calendar.DAY_OF_MONTH);
            month = c.get(Calendar.MONTH);
            year = c.get(Calendar.YEAR)-30;
        }

        DatePickerDialog dialog = new DatePickerDialog(this, R.style.DialogThemeTaxi, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The calendar starts from now, so only day, month and year come from the picker;
                // the time of day is the current one.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.YEAR, year);
                edtDateNaissance.setText(DateUtils.dateToString(cal.getTimeInMillis()));
            }
        },year,month,day);
        dialog.show();
    }

    /**
     * Requires a non-null patient; only 0 is treated as absent here.
     */
    public Calendar getBirthday(){
        if(patient.dateDeNaissance!=0) {
            Calendar birthday = Calendar.getInstance();
            birthday.setTime(new Date(patient.dateDeNaissance));
            return birthday;
        }
        return null;
    }

    /**
     * Creates the target file first and returns silently, without opening the camera, if that
     * fails. The camera gets a content URI from the FileProvider with authority package name plus
     * ".provider", because file URIs cannot be shared with other apps on recent Android. mImageUri
     * keeps the plain file URI for local reads.
     */
    private void createNewDocument(String genre) {

        this.genre = genre;
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file;
        try {
            file = DocumentUtils.createFile(this.databaseUtils, getApplicationContext());
        } catch (Exception e) {
            return;
        }
        this.mImageUri = Uri.fromFile(file);
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file));
        openCameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(openCameraIntent, 1);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Null fields are not written, so on restore their keys read back as null.
        if (this.genre!=null)
            savedInstanceState.putString("genre", this.genre);
        if (this.mImageUri!=null)
            savedInstanceState.putString("mImageUri", this.mImageUri.toString());
        if (this.documentSecu!=null)
            savedInstanceState.putSerializable("documentSecu", this.documentSecu);
        if (this.documentMutuelle!=null)
            savedInstanceState.putSerializable("documentMutuelle", this.documentMutuelle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The camera has already written into the file at mImageUri. A fresh Document pointing at
        // that path replaces the slot's document, then the bitmap is rotated if needed and
        // compressed back into the same file. Any genre other than "Droit Secu" goes to the
        // Mutuelle slot, and a null genre throws into the toast branch.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            try {
                if (this.genre.equals("Droit Secu")) {
                    this.documentSecu = new Document();
                    this.editDocument(this.documentSecu);
                    Bitmap bitmap = BitmapUtils.rotateIfNeeded(this.mImageUri, data, getApplicationContext());
                    BitmapUtils.compressBitmap(new File(this.documentSecu.fichierLocal), bitmap);
                    this.imgSecu.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    this.imgSecu.setImageBitmap(bitmap);
                    this.imgSecu.invalidate();
                } else {
                    this.documentMutuelle = new Document();
                    this.editDocument(this.documentMutuelle);
                    Bitmap bitmap = BitmapUtils.rotateIfNeeded(this.mImageUri, data, getApplicationContext());
                    BitmapUtils.compressBitmap(new File(this.documentMutuelle.fichierLocal), bitmap);
                    this.imgMutuelle.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    this.imgMutuelle.setImageBitmap(bitmap);
                    this.imgMutuelle.invalidate();
                }
            } catch (Exception e) {
                Toast.makeText(this, R.string.toast_erreur_prise_photo, Toast.LENGTH_LONG).show();
            }
        }
        // Looks up the picked image's file path through the MediaStore DATA column and copies it
        // into a newly created app file, so the document points at the copy rather than the
        // gallery original.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK && null != data) {

            Cursor cursor = null;
            try {
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                this.mImageUri = Uri.fromFile(DocumentUtils.createFile(this.databaseUtils, this.getApplicationContext()));
                DocumentUtils.copyFile(cursor.getString(columnIndex), this.mImageUri.getPath());
                // The cursor is closed here on success and in the catch on failure; a null cursor
                // or a missing row throws and ends in the error toast.
                cursor.close();

                if (this.genre.equals("Droit Secu")) {
                    this.documentSecu = new Document();
                    this.editDocument(this.documentSecu);
                    Bitmap bitmap = BitmapUtils.rotateIfNeeded(this.mImageUri, data, getApplicationContext());
                    BitmapUtils.compressBitmap(new File(this.documentSecu.fichierLocal), bitmap);
                    this.imgSecu.setImageBitmap(bitmap);
                } else {
                    this.documentMutuelle = new Document();
                    this.editDocument(this.documentMutuelle);
                    Bitmap bitmap = BitmapUtils.rotateIfNeeded(this.mImageUri, data, getApplicationContext());
                    BitmapUtils.compressBitmap(new File(this.documentMutuelle.fichierLocal), bitmap);
                    this.imgMutuelle.setImageBitmap(bitmap);
                }
            } catch (Exception e) {
                if (cursor != null)
                    cursor.close();
                Toast.makeText(this, R.string.toast_erreur_prise_photo, Toast.LENGTH_LONG).show();
            }
        }
        // The parent handler runs last, for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both file fields get the same local path taken from mImageUri, and the capture time is
     * stored as milliseconds since the epoch.
     */
    private void editDocument(Document document) {
        document.dateDePrise = Calendar.getInstance().getTimeInMillis();

        document.fichier = mImageUri.getPath();
        // Pour afficher l'image dans l'appli :
        document.fichierLocal = mImageUri.getPath();
    }

    public void savePatient() {

        AndroidUtils.hideKeyboard(this.getCurrentFocus(), this);
        // Fields are checked in order (name, first name, then phone only when filled); the first
        // failing field gets an error and nothing is saved.
        if (this.edtNom.getText().toString().equals("")) {
            this.edtNom.setError(getString(R.string.champ_requis));
            return;
        }
        if (this.edtPrenom.getText().toString().equals("")) {
            this.edtPrenom.setError(getString(R.string.champ_requis));
            return;
        }
        if (!this.edtTelephone.getText().toString().equals("") && !AndroidUtils.isPhoneNumberValid(this.edtTelephone.getText().toString())) {
            this.edtTelephone.setError(getString(R.string.error_phone_number));
            return;
        }

        if (this.patient == null) {
            this.patient = new Patient();
        }
        this.patient.nom = this.edtNom.getText().toString();
        // Capitalises only the first letter, for example "dupont" becomes "Dupont"; substring
        // cannot fail because empty values were rejected above.
        this.patient.nom = this.patient.nom.substring(0, 1).toUpperCase() + this.patient.nom.substring(1);
        this.patient.prenom = this.edtPrenom.getText().toString();
        this.patient.prenom = this.patient.prenom.substring(0, 1).toUpperCase() + this.patient.prenom.substring(1);
        // An empty field leaves the patient's previous birth date untouched.
        if (!this.edtDateNaissance.getText().toString().equals(""))
            this.patient.dateDeNaissance = DateUtils.stringToTimeInMillis(this.edtDateNaissance.getText().toString());
        this.patient.telephone = this.edtTelephone.getText().toString();
        this.patient.adresse = this.edtAdresse.getText().toString();
        this.patient.commentaire = this.edtCommentaire.getText().toString();
        this.patient.statut = "actif";

        // An id above 0 means the row already exists and is updated; otherwise the id returned by
        // the insert is used below as the documents' patientId.
        if (this.patient.id > 0)
            this.databaseUtils.updatePatientByServerID(this.patient, false);
        else
            this.patient.id = this.databaseUtils.savePatient(this.patient, false);

        if (this.documentSecu != null) {
            this.documentSecu.genre = "Droit Secu";
            this.documentSecu.patientId = this.patient.id;
            // An id below 1 marks a document captured or picked in this session. Documents loaded
            // from the database keep their id and are not rewritten. The old row (by its server id
            // once synced) is deleted first so the slot keeps one document.
            if (this.documentSecu.id < 1) {
                if (this.documentSecuServerId > 0) {
                    this.databaseUtils.deleteDocumentByServerID(this.documentSecuServerId, false);
                } else if (this.storedSecu != null) {
                    this.databaseUtils.deleteDocument(this.storedSecu, false);
                }
                this.databaseUtils.saveDocument(this.documentSecu, false);
            }
        }

        if (this.documentMutuelle != null) {
            this.documentMutuelle.genre = "Mutuelle";
            this.documentMutuelle.patientId = this.patient.id;
            // Same replace-then-insert rule as the "Droit Secu" slot: old row by server id once
            // synced, else by the stored row.
            if (this.documentMutuelle.id < 1) {
                if (this.documentMutuelleServerId > 0) {
                    this.databaseUtils.deleteDocumentByServerID(this.documentMutuelleServerId, false);
                } else if (this.storedMutuelle != null) {
                    this.databaseUtils.deleteDocument(this.storedMutuelle, false);
                }
                this.databaseUtils.saveDocument(this.documentMutuelle, false);
            }
        }

        // The UI thread joins this thread, so savePatient returns only after the network check and
        // any sync have run; the runOnUiThread call is therefore carried out after savePatient
        // returns.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (NetworkUtils.isOnline(PatientTaxiCreationActivity.this)) {
                    // Decided by the id from the intent, so a patient created on this screen takes
                    // the new-patient branch even though patient.id is now set.
                    if (patientId > 0) {
                        SyncUtils.doSyncWithPatient(PatientTaxiCreationActivity.this, null, false);
                    } else {
                        SyncUtils.doSyncWithPatient(PatientTaxiCreationActivity.this, patient, false);
                    }
                } else {
                    // Offline: go back for an existing patient, otherwise open the new patient's details without syncing
                    if (patientId > 0) {
                        runOnUiThread(PatientTaxiCreationActivity.this::callOnBackPressed);
                    } else {
                        Intent intent = new Intent(PatientTaxiCreationActivity.this, PatientTaxiDetailsActivity.class);
                        // Passed as a Serializable extra, which PatientTaxiDetailsActivity reads
                        // back under the same key.
                        intent.putExtra("Patient", patient);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        });
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Back goes through callOnBackPressed, the same path an offline edit takes after saving.
     */
    @Override
    public void onBackPressed() {
        callOnBackPressed();
    }
}
