/*
 * Shows one patient's four document categories and lets the user add a new document to one of
 * them, either by camera or from the gallery. A tap on a camera or gallery button stores the
 * category in genre and then starts the matching external activity. onActivityResult fills the
 * shared document with that category, the current time and the image path. "Ordo/Transport",
 * "Autre" and "Fiche" go on to AjoutDocumentActivity; the other categories are saved and synced
 * here. onResume reads the last-date labels from the database, and genre and mImageUri survive
 * recreation through the saved-instance state.
 */
package com.dradedor.cofidoc.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.activities.AjoutDocumentActivity;
import com.dradedor.cofidoc.models.Document;
import com.dradedor.cofidoc.models.Patient;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.dradedor.cofidoc.utils.DateUtils;
import com.dradedor.cofidoc.utils.DocumentUtils;
import com.dradedor.cofidoc.utils.NetworkUtils;
import com.dradedor.cofidoc.utils.SyncUtils;

import java.io.File;
import java.util.Calendar;

public class DocumentFragment extends Fragment
{
    private Uri mImageUri;
    /**
     * Category of the pending capture, set by the last camera or gallery button tapped. It must
     * match the strings setLastDate queries, such as "Droit Secu".
     */
    private String genre;
    /**
     * One Document per fragment, tied to the patient in onCreate and filled in again on each
     * result, so every save reuses the same instance.
     */
    private Document document;
    private Patient patient;

    /**
     * Request codes that let onActivityResult tell a camera result (1) from a gallery result (2).
     */
    private final int REQUEST_CODE_TAKE_PHOTO = 1;
    private final int REQUEST_CODE_GALLERY = 2;

    private DatabaseUtils databaseUtils;

    private View documentFragmentView;

    public DocumentFragment()
    {
        // Replaced in onCreate, where the patient id is also set.
        document = new Document();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        documentFragmentView = inflater.inflate(R.layout.fragment_document, container, false);
        // A comment that is null, empty or the literal text "null" shows as an empty label.
        // patient is set in onCreate, which runs before this method.
        if(patient.commentaire!=null && !patient.commentaire.equals("") && !patient.commentaire.equals("null"))
        {
            TextView textview = documentFragmentView.findViewById(R.id.textview_commentaire_patient_fragment);
            textview.setText(patient.commentaire);
        }
        else
        {
            TextView textview = documentFragmentView.findViewById(R.id.textview_commentaire_patient_fragment);
            textview.setText("");
        }

        // All four camera buttons share one handler, which works out the category from the view
        // id. The gallery buttons below work the same way.
        documentFragmentView.findViewById(R.id.img_camera_secu).setOnClickListener(this::createNewDocument);
        documentFragmentView.findViewById(R.id.img_camera_mutuelle).setOnClickListener(this::createNewDocument);
        documentFragmentView.findViewById(R.id.img_camera_ordonnance_bon_transport).setOnClickListener(this::createNewDocument);
        documentFragmentView.findViewById(R.id.img_camera_autre).setOnClickListener(this::createNewDocument);

        documentFragmentView.findViewById(R.id.img_gallery_secu).setOnClickListener(this::startGallery);
        documentFragmentView.findViewById(R.id.img_gallery_mutuelle).setOnClickListener(this::startGallery);
        documentFragmentView.findViewById(R.id.img_gallery_ordonnance_bon_transport).setOnClickListener(this::startGallery);
        documentFragmentView.findViewById(R.id.img_gallery_autre).setOnClickListener(this::startGallery);


        // TAXI users get taxi icons and backgrounds, yellow pressed icons and taxi wording for the
        // last two categories. Any other user keeps the layout's images, gets pink pressed icons
        // and the other wording.
        if(databaseUtils.getUserGenre().equals("TAXI"))
        {
            ((ImageView) documentFragmentView.findViewById(R.id.img_secu)).setImageResource(R.drawable.ic_droit_secu_taxi);
            ((ImageView) documentFragmentView.findViewById(R.id.img_mutuelle)).setImageResource(R.drawable.ic_mutuelle_taxi);
            ((ImageView) documentFragmentView.findViewById(R.id.img_ordonnance_bon_transport)).setImageResource(R.drawable.ic_bon_transport_taxi);
            ((ImageView) documentFragmentView.findViewById(R.id.img_autre)).setImageResource(R.drawable.ic_autre_taxi);

            documentFragmentView.findViewById(R.id.lyt_secu).setBackgroundResource(R.drawable.button_documents_taxi);
            documentFragmentView.findViewById(R.id.lyt_mutuelle).setBackgroundResource(R.drawable.button_documents_taxi);
            documentFragmentView.findViewById(R.id.lyt_ordonnance_bon_transport).setBackgroundResource(R.drawable.button_documents_taxi);
            documentFragmentView.findViewById(R.id.lyt_autre).setBackgroundResource(R.drawable.button_documents_taxi);

            setCameraImageView(R.id.img_camera_secu, R.drawable.ic_camera_white, R.drawable.ic_camera_yellow);
            setCameraImageView(R.id.img_camera_mutuelle, R.drawable.ic_camera_white, R.drawable.ic_camera_yellow);
            setCameraImageView(R.id.img_camera_ordonnance_bon_transport, R.drawable.ic_camera_white, R.drawable.ic_camera_yellow);
            setCameraImageView(R.id.img_camera_autre, R.drawable.ic_camera_white, R.drawable.ic_camera_yellow);

            setCameraImageView(R.id.img_gallery_secu, R.drawable.ic_gallery_white, R.drawable.ic_gallery_yellow);
            setCameraImageView(R.id.img_gallery_mutuelle, R.drawable.ic_gallery_white, R.drawable.ic_gallery_yellow);
            setCameraImageView(R.id.img_gallery_ordonnance_bon_transport, R.drawable.ic_gallery_white, R.drawable.ic_gallery_yellow);
            setCameraImageView(R.id.img_gallery_autre, R.drawable.ic_gallery_white, R.drawable.ic_gallery_yellow);

            ((TextView) documentFragmentView.findViewById(R.id.textview_ordo_bt)).setText("BT/BS");
            ((TextView) documentFragmentView.findViewById(R.id.textview_autre)).setText("Ticket ou Annexe 4");
        }
        else
        {
            setCameraImageView(R.id.img_camera_secu, R.drawable.ic_camera_white, R.drawable.ic_camera_pink);
            setCameraImageView(R.id.img_camera_mutuelle, R.drawable.ic_camera_white, R.drawable.ic_camera_pink);
            setCameraImageView(R.id.img_camera_ordonnance_bon_transport, R.drawable.ic_camera_white, R.drawable.ic_camera_pink);
            setCameraImageView(R.id.img_camera_autre, R.drawable.ic_camera_white, R.drawable.ic_camera_pink);

            setCameraImageView(R.id.img_gallery_secu, R.drawable.ic_gallery_white, R.drawable.ic_gallery_pink);
            setCameraImageView(R.id.img_gallery_mutuelle, R.drawable.ic_gallery_white, R.drawable.ic_gallery_pink);
            setCameraImageView(R.id.img_gallery_ordonnance_bon_transport, R.drawable.ic_gallery_white, R.drawable.ic_gallery_pink);
            setCameraImageView(R.id.img_gallery_autre, R.drawable.ic_gallery_white, R.drawable.ic_gallery_pink);

            ((TextView) documentFragmentView.findViewById(R.id.textview_ordo_bt)).setText("Ordonnance/BSI");
            ((TextView) documentFragmentView.findViewById(R.id.textview_autre)).setText("Fiche planning");
        }
        return documentFragmentView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        databaseUtils = new DatabaseUtils(getContext());
        // The arguments must hold the Patient under the key "Patient"; its id ties the new
        // document to that patient.
        patient = (Patient) getArguments().getSerializable("Patient");
        document = new Document();
        document.patientId = patient.id;

        // Restores what onSaveInstanceState stored. genre is read first, so it is kept even when
        // the URI key is missing and Uri.parse of null throws into the empty catch.
        if (savedInstanceState != null) {
            try {
                genre = savedInstanceState.getString("genre");
                mImageUri = Uri.parse(savedInstanceState.getString("mImageUri"));
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Refreshes the four last-date labels every time the fragment is shown. Each label uses
        // the same category string that its buttons assign to genre.
        setLastDate(documentFragmentView.findViewById(R.id.date_droit_secu), "Droit Secu");
        setLastDate(documentFragmentView.findViewById(R.id.date_mutuelle), "Mutuelle");
        setLastDate(documentFragmentView.findViewById(R.id.date_ordonnance_bon_transport), "Ordo/Transport");
        setLastDate(documentFragmentView.findViewById(R.id.date_autre), "Fiche");
    }

    /**
     * Asks the database for the last date stored for this category and patient. A value of 0 or
     * below means there is no document and shows the aucun_document string.
     */
    private void setLastDate(TextView textview, String genre) {
        long last = databaseUtils.getLastDocumentDateByCategorieAndPatientId(genre, document.patientId);
        if (last > 0) {
            textview.setText(DateUtils.dateToString(last));
        } else {
            textview.setText(R.string.aucun_document);
        }
    }

    /**
     * Sets genre from the tapped gallery button and opens a picker on external images. A view id
     * not listed leaves genre as it was.
     */
    private void startGallery(View view) {
        int viewId = view.getId();
        if (viewId == R.id.img_gallery_secu) {
            genre = "Droit Secu";
        } else if (viewId == R.id.img_gallery_mutuelle) {
            genre = "Mutuelle";
        } else if (viewId == R.id.img_gallery_ordonnance_bon_transport) {
            genre = "Ordo/Transport";
        } else if (viewId == R.id.img_gallery_autre) {
            genre = "Fiche";
        }

        Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, REQUEST_CODE_GALLERY);
    }

    /**
     * mipmapPressed is shown while pressed and mipmapWhite on release. Only DOWN and UP swap the
     * image.
     */
    private void setCameraImageView(int imageViewId, int mipmapWhite, int mipmapPressed)
    {
        final ImageView imageview = documentFragmentView.findViewById(imageViewId);
        imageview.setOnTouchListener((v, event) ->
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    imageview.setImageDrawable(ContextCompat.getDrawable(requireContext(), mipmapPressed));
                    break;
                case MotionEvent.ACTION_UP:
                    imageview.setImageDrawable(ContextCompat.getDrawable(requireContext(), mipmapWhite));
                    break;
            }
            // Returning false leaves the event unconsumed, so the click listener set in
            // onCreateView still runs.
            return false;
        });
    }

    private void createNewDocument(View view)
    {
        int viewId = view.getId();
        if (viewId == R.id.img_camera_secu) {
            genre = "Droit Secu";
        } else if (viewId == R.id.img_camera_mutuelle) {
            genre = "Mutuelle";
        } else if (viewId == R.id.img_camera_ordonnance_bon_transport) {
            genre = "Ordo/Transport";
        } else if (viewId == R.id.img_camera_autre) {
            genre = "Fiche";
        }

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File file;
        try
        {
            // If the target file cannot be created, no camera starts and a message says so.
            file = DocumentUtils.createFile(databaseUtils, requireContext());
        }
        catch (Exception e)
        {
            Toast.makeText(requireContext(), R.string.toast_erreur_prise_photo, Toast.LENGTH_LONG).show();
            return;
        }
        // mImageUri keeps the plain file URI for the paths used later. The camera instead receives
        // a FileProvider content URI under the authority "<package>.provider", with read
        // permission granted.
        mImageUri = Uri.fromFile(file);
        Uri photoUri = FileProvider.getUriForFile(requireContext(), requireActivity().getPackageName() + ".provider", file);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(cameraIntent, REQUEST_CODE_TAKE_PHOTO);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onActivityResult needs both values; storing them lets a recreated fragment still find
        // the category and target file when the result comes back.
        if (genre != null) {
            outState.putString("genre", genre);
        }
        if (mImageUri != null) {
            outState.putString("mImageUri", mImageUri.toString());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try {
            FragmentActivity main = getActivity();
            // The category is copied for both request codes before either one is checked.
            document.genre = genre;
            if ((requestCode == REQUEST_CODE_TAKE_PHOTO) && (resultCode == Activity.RESULT_OK)) {
                document.dateDePrise = Calendar.getInstance().getTimeInMillis();
                document.fichier = mImageUri.getPath();
                document.fichierLocal = mImageUri.getPath();

                DocumentUtils.manageCameraPhotoResult(document, mImageUri, data, requireContext());

                // These three categories open AjoutDocumentActivity with the document for further
                // input instead of saving here, so only "Droit Secu" and "Mutuelle" are saved at
                // once.
                if (document.genre.equals("Ordo/Transport") || document.genre.equals("Autre") || document.genre.equals("Fiche")) {
                    Intent ajoutDocument = new Intent(getActivity(), AjoutDocumentActivity.class);
                    ajoutDocument.putExtra("Document", document);
                    requireActivity().startActivity(ajoutDocument);
                } else {
                    // Saved locally first, then a sync is started. When offline, onResume is
                    // called directly so the last-date labels show the new date at once.
                    databaseUtils.saveDocument(document, false);

                    SyncUtils.doSync(main, false);

                    if (!NetworkUtils.isOnline(requireContext())) {
                        onResume();
                    }
                }
            }

            if (requestCode == REQUEST_CODE_GALLERY && resultCode == Activity.RESULT_OK) {
                // A RESULT_OK with no data intent does nothing.
                if(data != null) {
                    // A fresh target file is created and passed, with the picked result, to
                    // manageGalleryPhotoResult. The document's paths then point at this new file,
                    // not at the gallery item.
                    File file = DocumentUtils.createFile(databaseUtils, requireContext());
                    mImageUri = Uri.fromFile(file);
                    DocumentUtils.manageGalleryPhotoResult(data, file, requireContext());

                    document.dateDePrise = Calendar.getInstance().getTimeInMillis();
                    document.fichier = mImageUri.getPath();
                    document.fichierLocal = mImageUri.getPath();

                    if (document.genre.equals("Ordo/Transport") || document.genre.equals("Autre") || document.genre.equals("Fiche")) {
                        Intent ajoutDocument = new Intent(getActivity(), AjoutDocumentActivity.class);
                        ajoutDocument.putExtra("Document", document);
                        requireActivity().startActivity(ajoutDocument);
                    } else {
                        databaseUtils.saveDocument(document, false);

                        SyncUtils.doSync(main, false);

                        if (!NetworkUtils.isOnline(requireContext())) {
                            onResume();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from either branch is printed and shown as the capture-error toast;
            // super.onActivityResult still runs afterwards.
            e.printStackTrace();
            Toast.makeText(getContext(), R.string.toast_erreur_prise_photo, Toast.LENGTH_LONG).show();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
