/*
 * Lets the user create or edit an ordo for one patient: a title, a date, a count of séances, base,
 * coef, supplement and deplacement picked from spinners, plus one image taken with the camera or
 * picked from the gallery. onCreate loads the patient and, when an ORDO_ID extra is given, the
 * stored ordo, and then initView fills the form for either case. Picking a base rebuilds the coef
 * list, and picking a coef rebuilds the deplacement list; the positionCoef and positionDeplacement
 * fields let the first programmatic selection skip that rebuild. The document, its server id and
 * the capture Uri are shared by the capture, save and delete paths, and they survive recreation
 * through the saved-state bundle. Saving or deleting writes to the local database first and then
 * starts a background sync.
 */
package com.dradedor.cofidoc.activities.kine;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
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
import com.dradedor.cofidoc.models.Ordo;
import com.dradedor.cofidoc.models.Patient;
import com.dradedor.cofidoc.models.Seance;
import com.dradedor.cofidoc.utils.AndroidUtils;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.dradedor.cofidoc.utils.DateUtils;
import com.dradedor.cofidoc.utils.DocumentUtils;
import com.dradedor.cofidoc.utils.NetworkUtils;
import com.dradedor.cofidoc.utils.SyncUtils;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own listener for button and image clicks, for selections on the base and coef
 * spinners, and for the date chosen in the picker dialog.
 */
public class OrdoKineCreationActivity extends ThemedActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, DatePickerDialog.OnDateSetListener {
    private DatabaseUtils databaseUtils;
    private SQLiteDatabase db;
    private Patient patient;
    private Ordo ordo;
    private Document document;
    private ImageView imgOrdo, imgGallery, imgCamera, imgDeleteImageOrdo;
    private Spinner spinnerBase, spinnerCoef, spinnerSupplement, spinnerDeplacement;
    /**
     * Replaced by reInitAdapterCoef each time the base changes, so the coef spinner always shows
     * the list that belongs to the selected base.
     */
    ArrayAdapter<CharSequence> adapterCoef;
    private ArrayAdapter<CharSequence> adapterBase, adapterSupplement, adapterDeplacement;
    private TextInputEditText edtTitre;
    private EditText edtNbSeance;
    private TextView edtDate;
    /**
     * A value of -1 means no programmatic selection is pending. Any other value makes
     * onItemSelected skip one rebuild for the base or coef spinner and then reset the field to -1.
     */
    private int positionCoef = -1, positionDeplacement = -1;
    private String genre;
    private final int REQUEST_CODE_TAKE_PHOTO = 1;
    private final int REQUEST_CODE_GALLERY = 2;
    private Uri mImageUri;
    /**
     * Holds the server id of the image that was linked when the screen opened. It is kept after
     * that image is replaced in memory, so that saving or deleting can still remove the record of
     * the replaced image by that id.
     */
    private long documentServerId;
    /**
     * Reads back the keys written by onSaveInstanceState. They share one try block, so a failure
     * on one key leaves the keys after it unread, at their defaults. The ordo is loaded before
     * initView because initView chooses between the edit form and the new-ordo form.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_ordonnance_kine_creation);
        super.onCreate(savedInstanceState);

        if (savedInstanceState!=null) {
            try {
                this.genre = savedInstanceState.getString("genre");
                this.documentServerId = savedInstanceState.getLong("documentServerId");
                this.mImageUri = Uri.parse(savedInstanceState.getString("mImageUri"));
                this.document = (Document) savedInstanceState.getSerializable("document");
            }catch(Exception e) {
            }
        }
        this.databaseUtils = new DatabaseUtils(this);
        this.db = databaseUtils.getReadableDatabase();
        if(this.getIntent() != null) {
            long patientId = this.getIntent().getLongExtra("PATIENT_ID", -1);
            this.patient = this.databaseUtils.getPatientById(patientId, db);
            int ordoId = this.getIntent().getIntExtra("ORDO_ID", -1);
            // A missing ORDO_ID extra gives -1, so ordo stays null and the screen opens as a new
            // ordo.
            if (ordoId > 0) {
                this.ordo = this.databaseUtils.getOrdoById(ordoId, db);
            }
        }
        this.initView();
        manageStatusBar();
        manageToolbar();
    }

    private void manageStatusBar(){
        // window status bar color (inside)
        Window window = getWindow();
        // Lets the window draw the status bar background itself instead of leaving the bar
        // translucent.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }


    private void manageToolbar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Showing back button in toolbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_baseline_arrow_back_ios_24);
        }
    }


    /**
     * The toolbar's home arrow acts like the system back key, and the item is still passed on to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // toolbar back button pressed
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The coef spinner is only looked up here, because its adapter is set later by manageNewOrdo
     * or reInitAdapterCoef, which also attach its listener. manageNoDocument sets the default
     * picker state first, and a document restored from saved state is shown last, so it takes
     * precedence over the empty state.
     */
    private void initView(){
        this.edtTitre = findViewById(R.id.input_titre);
        this.edtDate = findViewById(R.id.input_date_ordo);
        this.edtNbSeance = findViewById(R.id.input_nb_seances);
        this.imgOrdo = findViewById(R.id.img_ordo);
        this.imgGallery = findViewById(R.id.img_gallery);
        this.imgCamera = findViewById(R.id.img_camera);
        this.imgDeleteImageOrdo = findViewById(R.id.img_delete_ordo_image);

        this.spinnerCoef = findViewById(R.id.spinner_coef);
        this.createSpinnerBase();
        this.createSpinnerSupplement();
        this.createSpinnerDeplacement();
        this.spinnerBase.setOnItemSelectedListener(this);

        this.imgGallery.setOnClickListener(this);
        this.imgCamera.setOnClickListener(this);
        this.findViewById(R.id.linear_date).setOnClickListener(this);
        this.findViewById(R.id.btn_delete).setOnClickListener(this);
        this.findViewById(R.id.btn_save).setOnClickListener(this);

        manageNoDocument();

        if(this.ordo != null){
            this.manageForExistantOrdo();
        }else{
            this.manageNewOrdo();
        }

        // Covers a document restored from a recreated screen, including one that was never saved.
        if (this.document!=null && this.document.fichierLocal!=null && !this.document.fichierLocal.equals("")) {
            DocumentUtils.afficherDocument(this.document, this.imgOrdo, this);
            manageVisibleDocument();
        }

    }

    /**
     * The delete icon is shown only while it is enabled, and manageForExistantOrdo disables it
     * when the ordo is locked. The zoom listener reads this.document when it is clicked, so it
     * always opens the current image.
     */
    private void manageVisibleDocument(){
        this.imgGallery.setVisibility(View.GONE);
        this.imgCamera.setVisibility(View.GONE);
        this.imgOrdo.setVisibility(View.VISIBLE);
        if (this.imgDeleteImageOrdo.isEnabled()) {
            this.imgDeleteImageOrdo.setVisibility(View.VISIBLE);
            this.imgDeleteImageOrdo.setOnClickListener(this);
        }
        this.imgOrdo.setOnClickListener(view -> {
            Intent i = new Intent(this, ZoomOnImageActivity.class);
            i.putExtra("imageUrl", this.document.fichierLocal);
            startActivity(i);
        });
    }

    private void manageNoDocument(){
        this.imgGallery.setVisibility(View.VISIBLE);
        this.imgCamera.setVisibility(View.VISIBLE);
        this.imgOrdo.setVisibility(View.GONE);
        this.imgDeleteImageOrdo.setVisibility(View.GONE);

    }

    private void createSpinnerBase(){
        this.spinnerBase = findViewById(R.id.spinner_base);
        this.adapterBase = ArrayAdapter.createFromResource(this,
                R.array.bases_arrays, R.layout.spinner_item);
        adapterBase.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerBase.setAdapter(adapterBase);
    }

    private void createSpinnerSupplement(){
        this.spinnerSupplement = findViewById(R.id.spinner_supplement);
        this.adapterSupplement = ArrayAdapter.createFromResource(this,
                R.array.supplements_arrays, R.layout.spinner_item);
        adapterSupplement.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSupplement.setAdapter(adapterSupplement);
    }

    /**
     * The list is copied into an ArrayList because reInitAdapterDeplacement adds and removes IFV.
     * An ArrayAdapter backed by a fixed-size array list throws on add and remove.
     */
    private void createSpinnerDeplacement(){
        this.spinnerDeplacement = findViewById(R.id.spinner_deplacement);
        String[] values = getResources().getStringArray(R.array.deplacements_arrays);
        List<CharSequence> list = new ArrayList<>(Arrays.asList(values));
        this.adapterDeplacement = new ArrayAdapter<>(this, R.layout.spinner_item, list);
        adapterDeplacement.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDeplacement.setAdapter(adapterDeplacement);
    }

    /**
     * The order of steps matters. The coef list for the stored base is installed first, so the
     * stored coef can be found in it. The deplacement list is then rebuilt for that coef before
     * the stored deplacement is looked up, so IFV is present when the ordo needs it.
     */
    private void manageForExistantOrdo(){
        reInitAdapterCoef(ordo.base);
        this.setTitle(this.getString(R.string.modifier_ordo));
        this.edtTitre.setText(ordo.titre);
        this.edtNbSeance.setText(String.valueOf(ordo.nbSeances));
        this.edtDate.setText(DateUtils.dateToString(ordo.dateCreation));

        if (this.document==null){
            // A document that was restored from saved state is kept. Only otherwise is the stored
            // document loaded and its sync icon set: a check when its serverId is above 0, a
            // not-synced icon otherwise.
            this.document = this.databaseUtils.getDocumentById(ordo.documentId, this.db);
            if (this.document!=null) {
                DocumentUtils.afficherDocument(this.document, this.imgOrdo, this);
                manageVisibleDocument();
                this.documentServerId=this.document.serverId;
                if (this.documentServerId>0)
                    ((ImageView) findViewById(R.id.img_ordo_sync)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_document_check));
                else
                    ((ImageView) findViewById(R.id.img_ordo_sync)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_not_sync_kine));

                findViewById(R.id.img_ordo_sync).setVisibility(View.VISIBLE);
            }
        }
        this.findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
        // The selection callback for the base spinner fires later. The positionCoef value set
        // below makes that first callback skip reInitAdapterCoef, which would otherwise replace
        // the stored coef with the first entry.
        spinnerBase.setSelection(adapterBase.getPosition(ordo.base));
        // If ordo.coef is not in the list, getPosition returns -1, so no skip is armed and the
        // first base callback rebuilds the coef list.
        positionCoef = adapterCoef.getPosition(ordo.coef); // indispensable car sinon il va enclencher à mettre = 6
        spinnerCoef.setSelection(positionCoef);
        spinnerCoef.setOnItemSelectedListener(this);
        spinnerSupplement.setSelection(adapterSupplement.getPosition(ordo.supplement));
        reInitAdapterDeplacement(spinnerCoef.getSelectedItem().toString());
        // Arms the same single skip for the coef spinner's first callback, so the stored
        // deplacement is not lost when IFV is rebuilt.
        positionDeplacement = adapterDeplacement.getPosition(ordo.deplacement);
        spinnerDeplacement.setSelection(positionDeplacement);
        List<Seance> seances = this.databaseUtils.getAllSeancesByOrdonnanceId(ordo.id);

        // si une séance est à facturer ou envoyée, l'ordonnance n'est plus modifiable
        boolean limiterFonctionnalites = false;
        // The loop stops at the first séance whose statut is "TO BILL" or "SENT". For example,
        // statuts "DONE" and "SENT" lock the form, while an empty list leaves it editable.
        if (!seances.isEmpty()) {
            for (Seance seance : seances) {
                if (seance.statut.equals("TO BILL") || seance.statut.equals("SENT")) {
                    limiterFonctionnalites=true;
                    break;
                }
            }
        }
        // Also disables save and delete, so a locked ordo can only be viewed and left.
        if (limiterFonctionnalites) {
            edtTitre.setEnabled(false);
            edtTitre.setTextColor(ContextCompat.getColor(this, R.color.black_less));
            edtNbSeance.setEnabled(false);
            edtNbSeance.setTextColor(ContextCompat.getColor(this, R.color.black_less));
            spinnerBase.setEnabled(false);
            spinnerCoef.setEnabled(false);
            spinnerSupplement.setEnabled(false);
            spinnerDeplacement.setEnabled(false);
            imgGallery.setEnabled(false);
            imgCamera.setEnabled(false);
            imgDeleteImageOrdo.setEnabled(false);
            imgDeleteImageOrdo.setVisibility(View.GONE);
            findViewById(R.id.linear_date).setEnabled(false);
            findViewById(R.id.btn_delete).setEnabled(false);
            findViewById(R.id.btn_save).setEnabled(false);
        }

    }

    /**
     * No positionCoef skip is armed, so the first base callback builds the coef list that matches
     * the base shown at that moment.
     */
    private void manageNewOrdo(){
        this.setTitle(this.getString(R.string.nouvelle_ordonnance));
        this.findViewById(R.id.btn_delete).setVisibility(View.GONE);
        this.edtDate.setText(DateUtils.dateToString(new Date().getTime()));
        this.adapterCoef = ArrayAdapter.createFromResource(this,
                R.array.coefs_ams_arrays, R.layout.spinner_item);
        adapterCoef.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCoef.setAdapter(adapterCoef);
        this.spinnerCoef.setOnItemSelectedListener(this);
    }





    /**
     * Rebuilding the coef list sets a new adapter on the coef spinner, which leads to a coef
     * callback that then rebuilds the deplacement list. A skipped call only resets its flag, so
     * every later selection by the user rebuilds the lists as normal.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent==spinnerBase){
            if (this.positionCoef==-1) { // pour ne pas passer par la
                reInitAdapterCoef(parent.getItemAtPosition(position).toString());
                reInitAdapterDeplacement(this.spinnerCoef.getSelectedItem().toString());
            }else{
                this.positionCoef=-1;
            }
        }else if(parent==spinnerCoef){
            if (this.positionDeplacement==-1)// pour ne pas passer par la
                reInitAdapterDeplacement(parent.getItemAtPosition(position).toString());
            else
                this.positionDeplacement = -1;
        }
    }

    /**
     * FAD and FRD allow no coef and exactly one séance, so the count is forced to "1" and both
     * fields are locked. AMC, AMS and AMK each install their own coef list and unlock both fields.
     * Any other value, such as "-", gets the AMS list and leaves the enabled state unchanged.
     */
    private void reInitAdapterCoef(String value){
        switch(value){
            case "FAD":
            case "FRD":
                this.edtNbSeance.setText("1");
                this.edtNbSeance.setEnabled(false);
                this.adapterCoef = new ArrayAdapter<>(this, R.layout.spinner_item, new CharSequence[]{"-"});
                this.spinnerCoef.setEnabled(false);
                break;
            case "AMC":
                this.edtNbSeance.setEnabled(true);
                this.adapterCoef= ArrayAdapter.createFromResource(this,
                        R.array.coefs_amc_arrays, R.layout.spinner_item);
                this.spinnerCoef.setEnabled(true);
                adapterCoef.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                break;
            case "AMS":
                this.edtNbSeance.setEnabled(true);
                this.adapterCoef= ArrayAdapter.createFromResource(this,
                        R.array.coefs_ams_arrays, R.layout.spinner_item);
                this.spinnerCoef.setEnabled(true);
                adapterCoef.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                break;
            case "AMK":
                this.edtNbSeance.setEnabled(true);
                this.adapterCoef = ArrayAdapter.createFromResource(this,
                        R.array.coefs_amk_arrays, R.layout.spinner_item);
                this.spinnerCoef.setEnabled(true);
                adapterCoef.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                break;
            default:
                this.adapterCoef= ArrayAdapter.createFromResource(this,
                        R.array.coefs_ams_arrays, R.layout.spinner_item);
                break;
        }
        // Setting a new adapter moves the selection back to its first entry.
        this.spinnerCoef.setAdapter(adapterCoef);

    }

    /**
     * IFV is offered only when the coef is "6" and the base is "AMK". For example, AMK with coef 6
     * adds IFV once, thanks to the getPosition check, while AMK with coef 7 or AMS with coef 6
     * removes it. Removing IFV when it is absent changes nothing.
     */
    private void reInitAdapterDeplacement(String coef){
        String base = spinnerBase.getSelectedItem().toString();
        if ((coef.equals("6")) && (base.equals("AMK"))){
            if (this.adapterDeplacement.getPosition("IFV")<0)
                this.adapterDeplacement.add("IFV");

        }else{
            // Si on est pas en 6 AMK -> supprimer IFV
            this.adapterDeplacement.remove("IFV");
        }
        this.spinnerDeplacement.setAdapter(adapterDeplacement);
    }

    /**
     * Opens on the ordo's creation date when editing and on today otherwise. The max date stops
     * the user from choosing a day after today.
     */
    private void showDatePicker(){
        Calendar c = Calendar.getInstance();
        if (this.ordo != null)
            c.setTimeInMillis(ordo.dateCreation);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH),c.get(Calendar.DATE));
        datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
        datePickerDialog.show();
    }

    /**
     * The month comes from DatePicker zero-based, the same as Calendar.MONTH. Only the text is
     * updated here, and saveOrdonnance parses that text back into dateCreation.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day_month) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, day_month);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.YEAR, year);
        c.set(Calendar.HOUR, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long dateMillis = c.getTimeInMillis();
        this.edtDate.setText(DateUtils.dateToString(dateMillis));
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.linear_date) {
            this.showDatePicker();
        }
        else if (id == R.id.img_gallery) {
            this.genre="Ordo/Kine";
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
        }else if (id == R.id.img_camera) {
            this.createNewDocument("Ordo/Kine");
        }else if (id == R.id.img_delete_ordo_image) {
            this.showDeleteDocumentAlert();
        }else if (id == R.id.btn_delete) {
            this.showDeleteAlert();
        }else if (id == R.id.btn_save) {
            this.saveOrdonnance();
        }
    }

    /**
     * The target file must exist before the camera starts. If creating it fails, the method
     * returns and no camera opens. mImageUri keeps the plain file Uri for the path used later,
     * while the camera app receives a FileProvider content Uri. getUriForFile needs a provider
     * declared under the package name plus ".provider".
     */
    private void createNewDocument(String genre) {
        this.genre=genre;
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Create the File where the photo should go
        File photoFile;
        try {
            photoFile = DocumentUtils.createFile(this.databaseUtils, this.getApplicationContext());
        } catch (Exception ex) {
            return;
        }
        mImageUri = Uri.fromFile(photoFile);
        Uri photoURI = FileProvider.getUriForFile(this.getApplicationContext(),
                this.getPackageName()+".provider",
                photoFile);
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        takePhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(takePhotoIntent, REQUEST_CODE_TAKE_PHOTO);
    }


    /**
     * Keeps the capture Uri, the unsaved document and the server id of the replaced image while
     * the screen is recreated, for example while the camera app is in front. The keys must match
     * the ones read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.genre!=null)
            outState.putString("genre", this.genre);
        if (mImageUri!=null)
            outState.putString("mImageUri", this.mImageUri.toString());
        if (this.document != null)
            outState.putSerializable("document", this.document);
        outState.putLong("documentServerId", this.documentServerId);
    }

    @Override
    protected void onDestroy() {
        // Releases the helper opened in onCreate, which the db handle also comes from.
        this.databaseUtils.close();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // ne plus rien faire si changement de config (notamment si rotation)
    }


    /**
     * Both branches replace this.document with a new Document before the image is decoded. If
     * decoding throws, the toast is shown but the new document stays in memory.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        Bitmap bitmap;
        try{
            if (requestCode == REQUEST_CODE_TAKE_PHOTO && resultCode == RESULT_OK) {
                this.document = new Document();
                editDocument(this.document);
                // mImageUri was set before the camera was launched, or restored from saved state,
                // so it points at the file the camera wrote.
                bitmap = DocumentUtils.manageCameraPhotoResult(this.document, mImageUri, imageReturnedIntent, getApplicationContext());
                imgOrdo.setImageBitmap(bitmap);
                imgOrdo.invalidate();
                manageVisibleDocument();
            }

            if (requestCode == REQUEST_CODE_GALLERY && resultCode == RESULT_OK) {
                if (imageReturnedIntent != null) {
                    // A gallery image gets a new local file, and manageGalleryPhotoResult copies
                    // the picked image into it. The preview and the image view are switched on
                    // only when it returns a bitmap.
                    File photoFile = DocumentUtils.createFile(this.databaseUtils, this.getApplicationContext());
                    mImageUri = Uri.fromFile(photoFile);
                    this.document = new Document();
                    editDocument(this.document);
                    bitmap = DocumentUtils.manageGalleryPhotoResult(imageReturnedIntent, photoFile, getApplicationContext());
                    if (bitmap != null) {
                        imgOrdo.setImageBitmap(bitmap);
                        manageVisibleDocument();
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(this, R.string.toast_erreur_prise_photo, Toast.LENGTH_LONG).show();
        }



    }

    /**
     * Must run after mImageUri points at this capture's file. Both path fields get that local
     * path, and genre is always "Ordo/Kine" whatever the genre field holds.
     */
    private void editDocument(Document document){
        document.dateDePrise =Calendar.getInstance().getTimeInMillis();
        document.fichier= mImageUri.getPath(); // obtenir path
        document.fichierLocal= mImageUri.getPath(); // obtenir path
        document.genre = "Ordo/Kine";
    }

    /**
     * Only removes the in-memory reference, and the file on disk of an image not stored yet. The
     * stored image, its row and ordo.documentId are left as they are until the prescription is
     * saved or deleted, so leaving keeps them. Saving stays blocked until a new image is attached.
     */
    private void deleteDocument(){
        if (this.document!=null) {
            // The file is removed only when the document was never stored (id below 1), because a
            // stored image is still referenced by ordo.documentId.
            File fichier = new File(document.fichierLocal);
            if (this.document.id < 1)
                fichier.delete();
            this.document = null;
            manageNoDocument();
        }
    }


    /**
     * Only the positive button deletes anything, and cancelling leaves the image in place.
     */
    private void showDeleteDocumentAlert(){
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.confirmation))
                .setMessage(getString(R.string.delete_document_ordonnance_message))
                .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> deleteDocument())
                .setNegativeButton(android.R.string.no, (dialogInterface, i) -> dialogInterface.cancel())
                .setIcon(R.drawable.cofidoc_logo).show();
    }

    /**
     * Only the positive button calls deleteOrdonnance.
     */
    private void showDeleteAlert(){
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.confirmation))
                .setMessage(getString(R.string.delete_ordonnance_message))
                .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> deleteOrdonnance())
                .setNegativeButton(android.R.string.no, (dialogInterface, i) -> dialogInterface.cancel())
                .setIcon(R.drawable.cofidoc_logo).show();
    }

    /**
     * Sessions and bilans are marked with a deletion time and deleted first, then the
     * prescription, then the image file and its document when one is held. The sync then runs in
     * the background.
     */
    private void deleteOrdonnance(){
        // This is reached only from btn_delete, which is shown only in the edit form, so ordo is
        // loaded here. Bilans share the Seance type, so they are merged into the same list and
        // removed through deleteSeance.
        List<Seance> seances = this.databaseUtils.getAllSeancesByOrdonnanceId(ordo.id);
        seances.addAll(this.databaseUtils.getAllBilansByOrdonnanceId(ordo.id));
        for (Seance seance : seances) {
            seance.dateDeletion = new Date().getTime();
            this.databaseUtils.deleteSeance(seance);
        }
        this.ordo.dateDeletion = new Date().getTime();
        this.databaseUtils.deleteOrdo(this.ordo, false);
        // Deletes whatever document is held in memory, whether it was stored or was just captured.
        if (document != null) {
            File fichier = new File(document.fichierLocal);
            fichier.delete();
            this.databaseUtils.deleteDocument(document, false);
        }
        // The stored image that a removed or new image replaced goes too.
        if (document == null || document.id < 1) {
            // Looks up the stored document by the ordo's documentId.
            DocumentUtils.deleteStoredDocument(this.databaseUtils, this.databaseUtils.getDocumentById(this.ordo.documentId, this.databaseUtils.getReadableDatabase()));
            if (this.documentServerId > 0)
                this.databaseUtils.deleteDocumentByServerID(this.documentServerId, false);
        }

        doSynchro();


    }

    /**
     * The network check and the sync run off the UI thread. When offline, the activity finishes
     * without syncing; when online, this activity is handed to SyncUtils.doSync.
     */
    private void doSynchro(){
        // sync
        (new Thread(()-> {
            // on vérifie si on est en ligne
            if (NetworkUtils.isOnline(this.getApplicationContext())) {
                SyncUtils.doSync(OrdoKineCreationActivity.this, true);
            } else {
                finish();
            }
        })).start();
    }



    /**
     * Validation runs in a fixed order: title, image, base, coef (skipped for FRD and FAD), séance
     * count, then a count that is not lower than the séances already placed. Each failure returns
     * before anything is written, but a new Ordo object has already been assigned to this.ordo.
     */
    public void saveOrdonnance(){
        AndroidUtils.hideKeyboard(getCurrentFocus(), this);
        if(this.ordo == null)
            this.ordo = new Ordo();
        // Rejects an empty title and one that trims to "0".
        if(edtTitre.getText().toString().equals("") || edtTitre.getText().toString().trim().equals("0")){
            edtTitre.setError("Obligatoire");
            AndroidUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.ordo_titre_obligatoire));
            return;
        }
        if(this.document == null){
            AndroidUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.ordo_image_obligatoire));
            return;
        }
        // "-" is the spinner entry that means no base is chosen.
        if(this.spinnerBase.getSelectedItem().toString().equals("-")){
            AndroidUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.ordo_base_obligatoire));
            return;
        }

        this.ordo.base = this.spinnerBase.getSelectedItem().toString();
        if (!(this.ordo.base.equals("FRD")) && !(this.ordo.base.equals("FAD"))) {
            if (this.spinnerCoef.getSelectedItem().toString().equals("-")) {
                AndroidUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.ordo_coef_obligatoire));
                return;
            }
            this.ordo.coef = this.spinnerCoef.getSelectedItem().toString();
        }else{
            this.ordo.coef = "-";
        }


        // Rejects an empty count and one that trims to "0".
        if(edtNbSeance.getText().toString().equals("") || edtNbSeance.getText().toString().trim().equals("0")){
            edtNbSeance.setError("Obligatoire");
            return;
        }

        int newNbSeance= Integer.parseInt(edtNbSeance.getText().toString());
        // A new prescription has no séance yet, so this check can only block lowering the count of
        // an existing one below the séances already placed.
        if (this.databaseUtils.getAllSeancesByOrdonnanceId(this.ordo.id).size()>newNbSeance) { // impossible de le mettre inf si une ou plusieurs seances deja réalisées
            AndroidUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.ordo_nbseance_obligatoire));
            return;
        }


        this.ordo.titre = edtTitre.getText().toString();
        // Stored as the user's nom, a space, then the prenom, all taken from the local user data.
        this.ordo.kine = this.databaseUtils.getUserData("user_nom") + " " + this.databaseUtils.getUserData("user_prenom");
        this.ordo.kineLogin = this.databaseUtils.getUserData("user_email");
        // Parses back the text that was set by the date picker or by the form setup. Empty text
        // falls back to the current time.
        if (!this.edtDate.getText().toString().isEmpty())
            this.ordo.dateCreation = DateUtils.stringToTimeInMillis(this.edtDate.getText().toString());
        else
            this.ordo.dateCreation = new Date().getTime();
        this.ordo.nbSeances = Integer.parseInt(edtNbSeance.getText().toString());
        this.ordo.deplacement = this.spinnerDeplacement.getSelectedItem().toString();
        this.ordo.supplement = this.spinnerSupplement.getSelectedItem().toString();
        this.ordo.dateDerniereModification = new Date().getTime();
        this.ordo.patientId = this.patient.id;
        this.ordo.isArchived = false;

        if (this.document != null){
            this.document.patientId = this.patient.id;
            // An id below 1 means the document has not been stored locally yet, so it replaces the
            // previous one. The previous stored image goes, and its server-side record is deleted
            // by its server id, before the new document is saved and linked.
            if (this.document.id < 1) {
                DocumentUtils.deleteStoredDocument(this.databaseUtils, this.databaseUtils.getDocumentById(this.ordo.documentId, this.databaseUtils.getReadableDatabase()));
                if (this.documentServerId > 0) {
                    this.databaseUtils.deleteDocumentByServerID(this.documentServerId, false);
                }
                // The ordo is linked to the new document's id before the ordo row is written
                // below.
                this.ordo.documentId = this.databaseUtils.saveDocument(this.document, false);
            }
        }
        // An ordo that already has an id is updated. Otherwise the new id is kept, so a second
        // save on the same screen updates the row instead of inserting a duplicate.
        if (this.ordo.id>0)
            this.databaseUtils.updateOrdoByServerID(this.ordo, false);
        else
            this.ordo.id = this.databaseUtils.saveOrdo(this.ordo, false);

        // Starts only after all local writes have finished, so the sync sees the saved ordo and
        // document.
        doSynchro();
    }



    /**
     * Required by OnItemSelectedListener. An empty selection needs no list rebuild.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

}
