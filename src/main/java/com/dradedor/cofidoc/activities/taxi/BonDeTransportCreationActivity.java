/*
 * Creates or edits a transport voucher for one patient, in one of two kinds. The first kind is a
 * voucher with a photographed document, a trip count, a title, a start date and a duration. The
 * second kind belongs to another driver picked from a list. onCreate reads the patient and voucher
 * ids from the intent and loads the drivers, then initView fills the form and builds two trip
 * lists: trips on this voucher and the patient's trips with no voucher. Camera, gallery and driver
 * screens report back through onActivityResult, which replaces documentBt or conducteur.
 * saveBonDeTransport validates according to btClicked, writes the document, voucher and trips
 * through DatabaseUtils, and then doSynchro blocks until a sync attempt or finish has run.
 */
package com.dradedor.cofidoc.activities.taxi;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.activities.ZoomOnImageActivity;
import com.dradedor.cofidoc.adapters.ConducteursAdapter;
import com.dradedor.cofidoc.adapters.TrajetsAdapter;
import com.dradedor.cofidoc.models.BonDeTransport;
import com.dradedor.cofidoc.models.Conducteur;
import com.dradedor.cofidoc.models.Document;
import com.dradedor.cofidoc.models.Trajet;
import com.dradedor.cofidoc.utils.AndroidUtils;
import com.dradedor.cofidoc.utils.BitmapUtils;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.dradedor.cofidoc.utils.DateUtils;
import com.dradedor.cofidoc.utils.DocumentUtils;
import com.dradedor.cofidoc.utils.NetworkUtils;
import com.dradedor.cofidoc.utils.RecyclerViewClickListener;
import com.dradedor.cofidoc.utils.SyncUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

/**
 * Receives "add" and "remove" trip events from both TrajetsAdapter lists through onItemClick, and
 * button clicks through onClick.
 */
public class BonDeTransportCreationActivity extends TaxiActivity implements View.OnClickListener, TrajetsAdapter.ItemClickListener {
    /**
     * Request codes checked in onActivityResult; these values and REQUEST_CONDUCTEUR must stay
     * distinct.
     */
    static final int TAKE_PHOTO_WITH_CAMERA = 1;
    static final int PICK_PHOTO_FROM_GALLERY = 2;
    /**
     * Server id of the stored document, taken from the database in initView. It stays -1 while
     * there is no stored document or it has no server id. It picks the sync icon and lets
     * saveBonDeTransport delete the old document by server id.
     */
    private long documentBtServerId = -1;
    /**
     * Document shown for the voucher. onActivityResult replaces it with a new Document; an id
     * below 1 marks it as not yet stored. It is put in the saved instance state so a new photo
     * survives recreation.
     */
    private Document documentBt;
    /**
     * Read from the "PATIENT_ID" extra, with -1 when the extra is missing. It selects the trips
     * without a voucher and is copied into new vouchers and documents.
     */
    private Long patientId = -1L;

    private EditText edtNbTrajets;
    private EditText edtTitre;
    private EditText edtDebutBt;
    private EditText edtTemps;
    private Spinner temps;
    private ImageView imgBt;

    /**
     * photo is the file the camera writes to. mImageUri is the file Uri whose path becomes the
     * document's fichier and fichierLocal.
     */
    private File photo;
    private Uri mImageUri;
    /**
     * True while the photo-voucher radio is chosen, false for the other-driver radio, as set by
     * onRadioButtonClicked. It decides which checks and fields saveBonDeTransport uses.
     */
    private boolean btClicked = true;
    /**
     * adapterBt shows tempTrajetsOfBT and adapterSansBt shows tempTrajetsSansBT, so both must be
     * notified whenever a trip moves between those lists.
     */
    private TrajetsAdapter adapterBt;
    private TrajetsAdapter adapterSansBt;

    private RecyclerView recyclerViewConducteur;
    private RecyclerView recyclerViewBt;
    private RecyclerView recyclerViewSansBt;

    private DatabaseUtils databaseUtils;
    private Conducteur conducteur;
    private ArrayList<Conducteur> conducteurs;
    private ConducteursAdapter conducteursAdapter;

    RecyclerViewClickListener listener;
    /**
     * Loaded separately from tempTrajetsSansBT and never moved. For a new voucher, onItemClick
     * uses it to look up trips by adapter position.
     */
    ArrayList<Trajet> trajetsSansBT = new ArrayList<>();

    ArrayList<Trajet> tempTrajetsOfBT = new ArrayList<>();
    ArrayList<Trajet> tempTrajetsSansBT = new ArrayList<>();
    /**
     * Trips ticked while the voucher has no id yet. saveBonDeTransport attaches them once the
     * insert returns an id. Being a set, adding the same trip again does not add a second entry.
     */
    HashSet<Trajet> trajetsToUpdate = new HashSet<>();

    /**
     * Set by addTrajetsOfBT when any trip of the voucher has status "TO BILL". initView then
     * disables every input.
     */
    Boolean cannotUpdate = false;
    /**
     * Null for a new voucher. Otherwise it is loaded from the "BT_ID" extra when that id is above
     * 0.
     */
    private BonDeTransport bonDeTransport;

    static final int REQUEST_CONDUCTEUR = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout id is set before super.onCreate so it is in place while the parent's onCreate
        // runs.
        setLayoutId(R.layout.activity_bt_creation);
        super.onCreate(savedInstanceState);
        // Restores the photo Uri and the unsaved document after recreation. Any exception while
        // reading them is ignored and leaves the field defaults.
        if (savedInstanceState != null) {
            try {
                mImageUri = Uri.parse(savedInstanceState.getString("mImageUri"));
                documentBt = (Document) savedInstanceState.getSerializable("documentBt");
            } catch (Exception e) {
            }
        }

        databaseUtils = new DatabaseUtils(this);

        if (getIntent() != null) {
            patientId = getIntent().getLongExtra("PATIENT_ID", -1);

            // A missing extra gives -1, so no voucher is loaded and the screen works in creation
            // mode.
            Long btId = getIntent().getLongExtra("BT_ID", -1);
            if (btId > 0) {
                bonDeTransport = databaseUtils.getBonDeTransportById(btId, databaseUtils.getReadableDatabase());
            }
        }

        this.conducteurs = databaseUtils.getAllConducteurs();

        // Reads the conducteurs field at click time, so it also indexes the list reloaded in
        // onActivityResult.
        listener = (view, position) -> conducteur = conducteurs.get(position);

        // Runs once: returning from the camera, gallery or driver screens keeps the form, the
        // chosen duration unit and the trips picked so far.
        initView();
    }

    private void initView() {
        // Input
        this.edtTitre = findViewById(R.id.input_bt_titre);
        this.edtNbTrajets = findViewById(R.id.input_nb_trajets);
        this.imgBt = findViewById(R.id.img_bt);
        this.recyclerViewConducteur = findViewById(R.id.recyclerview_conducteur);
        this.recyclerViewBt = findViewById(R.id.recyclerview_bt);
        this.recyclerViewSansBt = findViewById(R.id.recyclerview_sant_bt);
        edtDebutBt = findViewById(R.id.input_debut_bt);
        temps = findViewById(R.id.spinner_temps);
        edtTemps = findViewById(R.id.input_duree);

        /* Listeners */
        imgBt.setOnClickListener(this);
        findViewById(R.id.img_gallery_bt).setOnClickListener(this);
        findViewById(R.id.img_camera_bt).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);

        // Spinner
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.duree_bt, R.layout.spinner_item);
        // Spinner positions 1, 2 and 3 stand for the suffixes J, S and M in both initView and
        // saveBonDeTransport. Position 0 leads to "-1" being stored.
        temps.setAdapter(adapter);

        // The driver adapter is built only while no driver is chosen.
        if (conducteur == null) {
            // Recycler view
            recyclerViewConducteur.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));
            this.conducteursAdapter = new ConducteursAdapter(conducteurs, this, listener);
            recyclerViewConducteur.setAdapter(conducteursAdapter);
        }

        // Change the height of the layout
        final float scale = getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) recyclerViewConducteur.getLayoutParams();
        Float height = 200f;
        if (this.conducteurs.size() > 5)
            layoutParams.height = (int) (height * scale);
        recyclerViewConducteur.setLayoutParams(layoutParams);

        // Editing an existing voucher locks the voucher kind by disabling both radio buttons and
        // shows the delete button.
        if (bonDeTransport != null) {
            findViewById(R.id.radio_bt).setEnabled(false);
            findViewById(R.id.radio_conducteur).setEnabled(false);
            findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);

            // This must run before the cannotUpdate check at the end of initView, because it is
            // what sets that flag.
            this.addTrajetsOfBT();

            // A stored document id above 0 marks a photo voucher. Otherwise the voucher is treated
            // as belonging to another driver.
            if (bonDeTransport.documentId > 0) {
                setTitle(bonDeTransport.titre);
                final RadioButton radio = findViewById(R.id.radio_bt);
                // performClick checks the radio button and runs its click handling as a user tap
                // would, so the visible layout and mode match the stored kind.
                radio.performClick();

                Document temp = databaseUtils.getDocumentById(bonDeTransport.documentId, databaseUtils.getReadableDatabase());
                // A new photo restored after the screen was recreated stays in place of the stored
                // one.
                if (documentBt == null || documentBt.id > 0)
                    this.documentBt = temp;
                DocumentUtils.afficherDocument(documentBt, imgBt, this);

                // If the stored document is not found, temp is null and documentBtServerId stays
                // -1, which shows the not-synced icon.
                if (temp != null)
                    documentBtServerId = temp.serverId;

                edtTitre.setText(bonDeTransport.titre);
                edtNbTrajets.setText(String.valueOf(bonDeTransport.nbTrajets));
                if (documentBtServerId > 0)
                    ((ImageView)findViewById(R.id.img_bt_sync)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_document_check));
                else
                    ((ImageView)findViewById(R.id.img_bt_sync)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_not_sync_taxi));
                findViewById(R.id.img_bt_sync).setVisibility(View.VISIBLE);
            } else if (conducteur == null) {
                setTitle(getString(R.string.bt_de) + " " + bonDeTransport.prenomAutreConducteur + " " + bonDeTransport.nomAutreConducteur);
                final RadioButton radio = findViewById(R.id.radio_conducteur);
                radio.performClick();

                // The driver is found again by the name pair saved with the voucher. If none
                // matches, indexOf gives -1 and that value is passed on as the selected position.
                conducteur = databaseUtils.getConducteurByNomAndPrenom(bonDeTransport.nomAutreConducteur, bonDeTransport.prenomAutreConducteur);
                conducteursAdapter.setSelectedPos(conducteurs.indexOf(conducteur));
                conducteursAdapter.isClickable = true;
                recyclerViewConducteur.scrollToPosition(conducteurs.indexOf(conducteur));
            }

            // Same pattern that saveBonDeTransport uses to parse this field back.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat ("dd/MM/yyyy");

            edtDebutBt.setText(simpleDateFormat.format(new Date(bonDeTransport.dateCreation)));

            // The duration is stored as a number followed by a unit letter. For example, "3S"
            // selects position 2 and puts "3" in the field. The stored "-1" ends in '1', so it
            // selects position 0 and leaves the field empty.
            switch (bonDeTransport.duree.charAt(bonDeTransport.duree.length() - 1)) {
                case 'S':
                    temps.setSelection(2);
                    edtTemps.setText(bonDeTransport.duree.substring(0, bonDeTransport.duree.length() - 1));
                    break;
                case 'J':
                    temps.setSelection(1);
                    edtTemps.setText(bonDeTransport.duree.substring(0, bonDeTransport.duree.length() - 1));
                    break;
                case 'M':
                    temps.setSelection(3);
                    edtTemps.setText(bonDeTransport.duree.substring(0, bonDeTransport.duree.length() - 1));
                    break;
                default:
                    temps.setSelection(0);
                    break;
            }
        } else {
            // A new voucher has no trips yet, so the list of trips on the voucher and its
            // separator are hidden.
            setTitle(getString(R.string.nouveau_bt));
            findViewById(R.id.layout_trajets_bt).setVisibility(View.GONE);
            findViewById(R.id.separator).setVisibility(View.GONE);
            findViewById(R.id.btn_delete).setVisibility(View.GONE);
        }

        if (documentBt != null) {
            if (documentBt.fichierLocal != null && !documentBt.fichierLocal.equals("")) {
                // This replaces the activity as the image's click listener, so tapping a document
                // with a local file opens it in ZoomOnImageActivity.
                imgBt.setOnClickListener(v -> {
                    Intent intent = new Intent(this, ZoomOnImageActivity.class);
                    intent.putExtra("imageUrl", documentBt.fichierLocal);
                    startActivity(intent);
                });
            }
        }

        // Runs for both new and existing vouchers, because trips can be added in either case.
        addTrajetsSansBT();

        if (cannotUpdate) {
            edtTitre.setEnabled(false);
            edtNbTrajets.setEnabled(false);

            findViewById(R.id.img_gallery_bt).setEnabled(false);
            findViewById(R.id.img_camera_bt).setEnabled(false);
            findViewById(R.id.btn_delete).setEnabled(false);
            findViewById(R.id.btn_add_conducteur).setEnabled(false);

            // Guarded because the driver adapter is built only when no driver was chosen at that
            // point.
            if (conducteursAdapter != null)
                conducteursAdapter.isClickable = false;

            edtDebutBt.setEnabled(false);
            temps.setEnabled(false);
            edtTemps.setEnabled(false);
        }
    }

    /**
     * Loads the voucher's trips into tempTrajetsOfBT. This list is edited in memory by onItemClick
     * and written back only by saveBonDeTransport. The loop stops at the first "TO BILL" trip,
     * since one is enough to lock the form.
     */
    private void addTrajetsOfBT() {
        tempTrajetsOfBT = databaseUtils.getAllTrajetsByBonTransportId(bonDeTransport.id);

        for (Trajet t: tempTrajetsOfBT) {
            if (t.statut.equals("TO BILL")) {
                cannotUpdate = true;
                break;
            }
        }

        LinearLayout layoutBt = findViewById(R.id.layout_trajets_bt);

        adapterBt = new TrajetsAdapter(tempTrajetsOfBT, getApplicationContext(), bonDeTransport.id, patientId, this, true, false);
        recyclerViewBt.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));
        recyclerViewBt.setAdapter(adapterBt);

        layoutBt.setVisibility(View.VISIBLE);
        findViewById(R.id.separator).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_infos).setVisibility(View.GONE);
    }

    /**
     * The same query runs twice to give two separate lists. tempTrajetsSansBT is shown and edited,
     * while trajetsSansBT keeps the original positions. A new voucher passes -1 as its id to the
     * adapter.
     */
    private void addTrajetsSansBT() {
        trajetsSansBT = databaseUtils.getAllTrajetsWithoutBtByPatiendId(patientId);
        tempTrajetsSansBT = databaseUtils.getAllTrajetsWithoutBtByPatiendId(patientId);

        recyclerViewSansBt.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));

        if (bonDeTransport != null)
            adapterSansBt = new TrajetsAdapter(tempTrajetsSansBT, getApplicationContext(), this.bonDeTransport.id, patientId, this, false, false);
        else
            adapterSansBt = new TrajetsAdapter(tempTrajetsSansBT, getApplicationContext(), -1, patientId, this, false, false );
        recyclerViewSansBt.setAdapter(adapterSansBt);
    }

    /**
     * Opens ConducteurActivity for a result. The new driver comes back as the "CONDUCTEUR" extra
     * handled in onActivityResult.
     */
    public void addConducteur(View v) {
        Intent intent = new Intent(this, ConducteurActivity.class);
        startActivityForResult(intent, REQUEST_CONDUCTEUR);
    }

    @Override
    public void onItemClick(String action, int position){
        if (action.equals("remove")) {
            if (bonDeTransport != null) {
                Trajet trajet = tempTrajetsOfBT.get(position);
                trajet.bonDeTransportId = -1;
                trajet.dateDerniereModification = new Date().getTime();

                tempTrajetsOfBT.remove(trajet);
                tempTrajetsSansBT.add(trajet);

                adapterBt.notifyDataSetChanged();
                adapterSansBt.notifyDataSetChanged();
            } else {
                trajetsToUpdate.remove(trajetsSansBT.get(position));
            }
        } else if (action.equals("add")) {
            if (bonDeTransport != null) {
                // The limit applies only to photo vouchers and uses the stored nbTrajets, not the
                // edited field. For example, with nbTrajets 4 and four trips already attached, a
                // fifth add shows the alert and nothing moves.
                if (bonDeTransport.documentId > 0 && tempTrajetsOfBT.size() >= bonDeTransport.nbTrajets) {
                    showMaxTrajetsAlerte();
                } else {
                    Trajet trajet = tempTrajetsSansBT.get(position);
                    trajet.bonDeTransportId = bonDeTransport.id;
                    trajet.dateDerniereModification = new Date().getTime();

                    tempTrajetsSansBT.remove(trajet);
                    tempTrajetsOfBT.add(trajet);

                    adapterBt.notifyDataSetChanged();
                    adapterSansBt.notifyDataSetChanged();
                }
            } else {
                trajetsToUpdate.add(trajetsSansBT.get(position));
            }
        }
    }

    private void showMaxTrajetsAlerte(){
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.limite_trajets_atteinte))
                .setMessage(R.string.message_max_trajets)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss()).show();
    }

    /**
     * Keeps btClicked in step with the chosen radio button and shows only the matching form
     * layout.
     */
    public void onRadioButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();

        switch(view.getId()) {
            case R.id.radio_bt:
                if (checked)
                {
                    findViewById(R.id.layout_bt).setVisibility(View.VISIBLE);
                }
                findViewById(R.id.layout_conducteur).setVisibility(View.GONE);
                btClicked = true;
                break;
            case R.id.radio_conducteur:
                if (checked)
                {
                    findViewById(R.id.layout_bt).setVisibility(View.GONE);
                }
                findViewById(R.id.layout_conducteur).setVisibility(View.VISIBLE);
                btClicked = false;
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // The intent is built for every click but used only by the input_nom and input_prenom
        // cases.
        Intent intent = new Intent(this, ConducteurActivity.class);
        switch(view.getId()) {
            case R.id.img_bt:
                // No action here; initView sets a zoom listener on the image when a local file
                // exists.
                break;
            case R.id.img_gallery_bt:
                startActivityForResult(new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_PHOTO_FROM_GALLERY);
                break;
            case R.id.img_camera_bt:
                createNewDocument();
                break;
            case R.id.input_nom:
                startActivityForResult(intent, REQUEST_CONDUCTEUR);
                break;
            case R.id.input_prenom:
                startActivityForResult(intent, REQUEST_CONDUCTEUR);
                break;
            case R.id.btn_delete:
                showDeleteAlert();
                break;
            case R.id.btn_save:
                saveBonDeTransport();
                break;
        }
    }

    /**
     * Deletion happens only on the positive button; the negative button just cancels the dialog.
     */
    private void showDeleteAlert() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_bt))
                .setMessage(getString(R.string.delete_bt_message))
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    deleteBt();
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.no, (dialog, which) -> dialog.cancel())
                .setIcon(R.drawable.cofidoc_logo)
                .show();
    }

    /**
     * Every trip of the voucher is detached with id -1 and updated first. Then the voucher is
     * marked with a deletion time and deleted, along with its document if one is shown. Last,
     * doSynchro runs.
     */
    private void deleteBt() {
        ArrayList<Trajet> trajets = databaseUtils.getAllTrajetsByBonTransportId(bonDeTransport.id);

        for (Trajet t: trajets) {
            t.bonDeTransportId = -1;
            databaseUtils.updateTrajetById(t, false);
        }

        bonDeTransport.dateDeletion = new Date().getTime();
        databaseUtils.deleteBonDeTransport(bonDeTransport, false);

        if (documentBt != null) {
            databaseUtils.deleteDocument(documentBt, false);
        }

        doSynchro();
    }

    private void createNewDocument() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File newFile;
        try {
            // If the file cannot be created, the method returns without starting the camera and
            // leaves mImageUri unchanged.
            newFile = DocumentUtils.createFile(databaseUtils, getApplicationContext());
            photo = newFile;
        } catch (Exception e) {
            return;
        }

        // The file Uri keeps the local path for editDocument. The camera gets a FileProvider
        // content Uri with the authority package name plus ".provider", because plain file Uris
        // cannot be passed to other apps on newer Android versions.
        mImageUri = Uri.fromFile(newFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", photo));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivityForResult(intent, TAKE_PHOTO_WITH_CAMERA);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (mImageUri != null) {
            savedInstanceState.putString("mImageUri", mImageUri.toString());
        }
        if (documentBt != null) {
            savedInstanceState.putSerializable("documentBt", documentBt);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == TAKE_PHOTO_WITH_CAMERA && resultCode == RESULT_OK) {
                // mImageUri was set by createNewDocument, or restored in onCreate if the activity
                // was recreated while the camera was open.
                this.documentBt = new Document();
                editDocument(this.documentBt);

                Bitmap photo = BitmapUtils.rotateIfNeeded(mImageUri, data, getApplicationContext());
                File myFile = new File(documentBt.fichierLocal);

                BitmapUtils.compressBitmap(myFile, photo);

                this.imgBt.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                this.imgBt.setImageBitmap(photo);
                this.imgBt.invalidate();
            }
            try {
                if (requestCode == PICK_PHOTO_FROM_GALLERY && resultCode == RESULT_OK && data != null) {
                    Cursor cursor = null;
                    try {
                        Uri selectedImage = data.getData();
                        String[] filePathColumn = { MediaStore.Images.Media.DATA };
                        // The picked image's file path is read from the MediaStore DATA column.
                        cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String picturePath = cursor.getString(columnIndex);

                        // The picked image is copied into a new app file, so the document points
                        // at that copy rather than at the gallery file.
                        File temp = DocumentUtils.createFile(this.databaseUtils, getApplicationContext());
                        this.mImageUri = Uri.fromFile(temp);

                        DocumentUtils.copyFile(picturePath, mImageUri.getPath());
                        cursor.close();

                        this.documentBt = new Document();

                        editDocument(this.documentBt);

                        Bitmap photo = BitmapUtils.rotateIfNeeded(mImageUri, data, getApplicationContext());
                        File myFile = new File(documentBt.fichierLocal);

                        BitmapUtils.compressBitmap(myFile, photo);

                        this.imgBt.setImageBitmap(photo);
                    } catch(Exception e) {
                        // Closes the cursor on failure too, since the normal close is skipped when
                        // an earlier step throws.
                        if (cursor != null)
                            cursor.close();
                        Toast.makeText(this, R.string.toast_erreur_prise_photo, Toast.LENGTH_LONG).show();
                    }
                }
                if (requestCode == REQUEST_CONDUCTEUR && resultCode == RESULT_OK && data != null) {
                    Conducteur c = (Conducteur) data.getSerializableExtra("CONDUCTEUR");

                    if (c != null) {
                        this.conducteur = c;
                        // The list is reloaded so it includes the new driver, and then that driver
                        // is selected and scrolled to.
                        conducteurs = databaseUtils.getAllConducteurs();
                        conducteursAdapter.updateData(conducteurs);
                        conducteursAdapter.setSelectedPos(conducteurs.indexOf(c));
                        recyclerViewConducteur.scrollToPosition(conducteurs.indexOf(c));
                        // The first letter of the last name and of the first name is upper-cased,
                        // and the rest is kept as typed. For example, "aBC" becomes "ABC".
                        setTitle(getString(R.string.bt_de) + " " + c.nom.substring(0, 1).toUpperCase() + c.nom.substring(1) + " " + c.prenom.substring(0, 1).toUpperCase() + c.prenom.substring(1));
                    }

                }
            } catch(Exception e) {
                Toast.makeText(this, R.string.toast_erreur_prise_photo, Toast.LENGTH_LONG).show();
            }
        } catch(Exception e) {
            Toast.makeText(this, R.string.toast_erreur_prise_photo, Toast.LENGTH_LONG).show();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * mImageUri must be set before this is called. Both fichier and fichierLocal get the same
     * local path.
     */
    private void editDocument(Document document) {
        document.genre = "Bon de Transport";
        document.dateDePrise = Calendar.getInstance().getTimeInMillis();
        document.fichier = mImageUri.getPath();
        document.fichierLocal = mImageUri.getPath();
    }

    /**
     * In photo mode, the checks run in this order: a document is required, then a trip count above
     * 0, then no more ticked trips than that count. For example, three ticked trips with a count
     * of 2 show a snackbar. In driver mode, only a chosen driver is required.
     */
    public void saveBonDeTransport() {
        AndroidUtils.hideKeyboard(getCurrentFocus(), this);
        if (btClicked) {
            if (documentBt == null) {
                AndroidUtils.showSnackbar(findViewById(R.id.relative_layout_login), getString(R.string.bon_image_obligatoire));
                return;
            } else if (edtNbTrajets.getText().toString().equals("") || Integer.valueOf(edtNbTrajets.getText().toString()) <= 0) {
                edtNbTrajets.setError(getString(R.string.champ_requis));
                return;
            } else {
                int nbTrajets = Integer.parseInt(edtNbTrajets.getText().toString());
                if (trajetsToUpdate.size() > nbTrajets) {
                    AndroidUtils.showSnackbar(findViewById(R.id.relative_layout_login), getString(R.string.message_max_trajets));
                    return;
                }
            }
        } else  {
            if (conducteur == null) {
                AndroidUtils.showSnackbar(findViewById(R.id.relative_layout_login), getString(R.string.message_no_conducteur));
                return;
            }
        }

        // A new voucher is created only after validation passes, so a failed check leaves
        // bonDeTransport null for a new screen.
        if (bonDeTransport == null) {
            bonDeTransport = new BonDeTransport();
            bonDeTransport.patientId = patientId;
        }

        if (btClicked) {
            bonDeTransport.titre = edtTitre.getText().toString().trim();
            bonDeTransport.nbTrajets = Integer.parseInt(edtNbTrajets.getText().toString());
            try {
                // A parse failure keeps the previous dateCreation. For a new voucher without a
                // picked date the save below uses the current time.
                Date date = new SimpleDateFormat("dd/MM/yyyy").parse(edtDebutBt.getText().toString());
                bonDeTransport.dateCreation = date.getTime();
            } catch (Exception e) {
                Log.d("Error", e.toString());
            }

            // The number and the unit letter are joined. For example, "2" with spinner position 1
            // gives "2J". An empty field or position 0 stores "-1", which initView reads back as
            // position 0.
            if (!edtTemps.getText().toString().equals("")) {
                bonDeTransport.duree = edtTemps.getText().toString();
                switch(temps.getSelectedItemPosition()) {
                    case 1:
                        bonDeTransport.duree += "J";
                        break;
                    case 2:
                        bonDeTransport.duree += "S";
                        break;
                    case 3:
                        bonDeTransport.duree += "M";
                        break;
                    default:
                        bonDeTransport.duree = "-1";
                        break;
                }
            } else {
                bonDeTransport.duree = "-1";
            }

            if (documentBt != null) {
                documentBt.patientId = patientId;
                // Only a document not yet stored (id below 1) is saved. The previous document (by
                // its server id once synced) is removed first, so the voucher points at a single
                // document.
                if (documentBt.id < 1) {
                    if (documentBtServerId > 0) {
                        databaseUtils.deleteDocumentByServerID(documentBtServerId, false);
                    } else if (bonDeTransport.documentId > 0) {
                        Document old = databaseUtils.getDocumentById(bonDeTransport.documentId, databaseUtils.getReadableDatabase());
                        if (old != null) databaseUtils.deleteDocument(old, false);
                    }
                    bonDeTransport.documentId = databaseUtils.saveDocument(documentBt, false);
                }
            }

        } else {
            // Stores the driver's name pair, which initView later uses to find the driver again.
            bonDeTransport.nomAutreConducteur = conducteur.nom;
            bonDeTransport.prenomAutreConducteur = conducteur.prenom;
        }

        // An existing voucher is updated with a new modification time. A new one is inserted, and
        // the returned id is what the trips below receive.
        if (bonDeTransport.id > 0) {
            bonDeTransport.dateDerniereModification = new Date().getTime();
            databaseUtils.updateBonDeTransportById(bonDeTransport, false);
        } else {
            if (bonDeTransport.dateCreation == 0)
                bonDeTransport.dateCreation = new Date().getTime();
            bonDeTransport.id = databaseUtils.saveBonDeTransport(bonDeTransport, false);
        }

        // Trips ticked for a new voucher get the new id. Otherwise, every trip in both temp lists
        // is written back, including unchanged ones, carrying the voucher ids set in onItemClick.
        if (!trajetsToUpdate.isEmpty()) {
            for (Trajet t: trajetsToUpdate) {
                t.bonDeTransportId = bonDeTransport.id;
                t.dateDerniereModification = new Date().getTime();
                databaseUtils.updateTrajetById(t, false);
            }
        } else {
            if (!tempTrajetsOfBT.isEmpty()) {
                for (Trajet t : tempTrajetsOfBT) {
                    databaseUtils.updateTrajetById(t, false);
                }
            }

            if (!tempTrajetsSansBT.isEmpty()) {
                for (Trajet t : tempTrajetsSansBT) {
                    databaseUtils.updateTrajetById(t, false);
                }
            }
        }

        doSynchro();
    }

    private void doSynchro() {
        // Online, the sync runs. Offline, the activity finishes at once.
        Thread t = new Thread(() -> {
            if (NetworkUtils.isOnline(this)) {
                SyncUtils.doSync(this, true);
            } else {
                finish();
            }
        });

        t.start();

        try {
            // join blocks the calling thread until the sync or finish call returns; an
            // interruption is only logged.
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        callOnBackPressed();
    }

    /**
     * The picker opens on today's day and month, thirty years back. The chosen date is formatted
     * by DateUtils.dateToString, and saveBonDeTransport parses it with the dd/MM/yyyy pattern.
     */
    public void onClickDateDebutBt(View view) {
        final Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DAY_OF_MONTH);
        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR) - 30;

        new DatePickerDialog(this, R.style.DialogThemeTaxi, (picker, selectedYear, monthOfYear, dayOfMonth) -> {
            // Starts from the current time, so the hour and minutes of the stored value are those
            // at the moment of picking.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.YEAR, selectedYear);

            edtDebutBt.setText(DateUtils.dateToString(calendar.getTimeInMillis()));
        }, year, month, day).show();
    }
}
