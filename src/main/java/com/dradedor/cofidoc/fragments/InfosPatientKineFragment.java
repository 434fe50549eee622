/*
 * Shows a patient's details (age, phone, address, health comment) and thumbnails of one Droit Secu
 * document and one Mutuelle document. onCreate reads the Patient from the arguments. Each onResume
 * reloads that patient by id from the database and redraws every section, so edits saved elsewhere
 * appear on return. The phone and address become underlined links that open the dialer or a
 * navigation app.
 */
package com.dradedor.cofidoc.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.activities.ZoomOnImageActivity;
import com.dradedor.cofidoc.models.Document;
import com.dradedor.cofidoc.models.Patient;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.dradedor.cofidoc.utils.DocumentUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class InfosPatientKineFragment extends Fragment
{
    private DatabaseUtils databaseUtils;
    private View mainView;
    private Patient patient;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        databaseUtils = new DatabaseUtils(getContext());
        patient = (Patient) requireArguments().getSerializable("Patient");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mainView = inflater.inflate(R.layout.fragment_patient_kine_infos, container, false);
        return mainView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloading by id picks up changes saved while another screen was in front.
        patient = databaseUtils.getPatientById(patient.id, databaseUtils.getReadableDatabase());
        manageAge();
        managePhone();
        manageAddress();
        manageSante();
        manageDocuments();
    }

    private void manageAge()
    {
        TextView age = mainView.findViewById(R.id.tvAge);
        // -1 is the stored value for an unknown birth date.
        if (patient.dateDeNaissance != -1) {
            age.setText(getAge());
        } else {
            age.setText(getString(R.string.non_renseigne));
        }
    }

    private void managePhone()
    {
        TextView phone = mainView.findViewById(R.id.tvTelephone);
        if (patient.telephone != null && !patient.telephone.isEmpty()) {
            phone.setText(patient.telephone);
            phone.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            // The click dials only when CALL_PHONE has been granted; see callPhone.
            phone.setOnClickListener(view -> callPhone());
        } else {
            phone.setText(getString(R.string.non_renseigne));
        }
    }

    private void manageAddress() {
        TextView address = mainView.findViewById(R.id.tvAdresse);
        if (patient.adresse != null && !patient.adresse.equals("")) {
            // Keep only the part of the address before the postal code
            String[] addressArray = patient.adresse.split("\\d{5}");
            // For "12 rue X 75001 Paris" the first piece is "12 rue X ", so only the street part
            // is shown. An address made only of five-digit runs splits to an empty array and shows
            // as not filled in. An address that starts with five digits shows as empty.
            if (addressArray.length > 0) {
                String simpleAddress = patient.adresse.substring(0, addressArray[0].length());
                // The text is parsed as HTML; the overload that takes a flag exists from API 24
                // (N) on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    address.setText(Html.fromHtml(simpleAddress, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    address.setText(Html.fromHtml(simpleAddress));
                }
                address.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                // The link navigates with the full address, not the trimmed one.
                address.setOnClickListener(view -> showLocation());
            } else {
                address.setText(getString(R.string.non_renseigne));
            }
        } else {
            address.setText(getString(R.string.non_renseigne));
        }
    }

    private void manageSante()
    {
        TextView sante = mainView.findViewById(R.id.tvSante);
        if(patient.commentaire != null && !patient.commentaire.isEmpty())
        {
            sante.setText(patient.commentaire);
        }
        else
        {
            sante.setText(getString(R.string.non_renseigne));
        }
    }

    private void manageDocuments()
    {
        // All four views are hidden first, so a category with no document shows nothing, even if
        // an earlier resume had shown one.
        mainView.findViewById(R.id.img_secu).setVisibility(View.GONE);
        mainView.findViewById(R.id.img_secu_sync).setVisibility(View.GONE);
        mainView.findViewById(R.id.img_mutuelle).setVisibility(View.GONE);
        mainView.findViewById(R.id.img_mutuelle_sync).setVisibility(View.GONE);
        ArrayList<Document> documentList = databaseUtils.getAllDocumentsByPatientId(patient.id);
        Document documentAttestationSecu = null;
        Document documentMutuelle = null;
        if (!documentList.isEmpty()) {
            // Keeps the first Droit Secu and the first Mutuelle in the order the database returns
            // them, and stops as soon as both are found.
            for (Document document : documentList) {
                if (document.genre.equals("Droit Secu") && documentAttestationSecu == null) {
                    manageAttestationSecuDocument(document);
                    documentAttestationSecu = document;
                }
                if (document.genre.equals("Mutuelle") && documentMutuelle == null) {
                    manageMutuelleDocument(document);
                    documentMutuelle = document;
                }
                if (documentAttestationSecu != null && documentMutuelle != null) {
                    break;
                }
            }
        }
    }

    private void manageAttestationSecuDocument(Document document)
    {
        ImageView secuImgView = mainView.findViewById(R.id.img_secu);
        secuImgView.setVisibility(View.VISIBLE);
        DocumentUtils.afficherDocument(document, secuImgView, requireActivity());
        secuImgView.setOnClickListener((view) ->
        {
            Intent intentZoomOnImage = new Intent(requireActivity(), ZoomOnImageActivity.class);
            intentZoomOnImage.putExtra("imageUrl", document.fichierLocal);
            startActivity(intentZoomOnImage);
        });
        ImageView secuImgSyncView = mainView.findViewById(R.id.img_secu_sync);
        // A serverId above 0 marks a document the server knows and shows the check icon. Any other
        // value shows the not-synced icon.
        if(document.serverId > 0)
        {
            secuImgSyncView.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_document_check));
        }
        else
        {
            secuImgSyncView.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_not_sync_kine));
        }
        secuImgSyncView.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(requireActivity(), R.color.colorAccent)));
        secuImgSyncView.setVisibility(View.VISIBLE);
    }

    private void manageMutuelleDocument(Document document)
    {
        ImageView mutuellImgView = mainView.findViewById(R.id.img_mutuelle);
        mutuellImgView.setVisibility(View.VISIBLE);
        DocumentUtils.afficherDocument(document, mutuellImgView, requireActivity());
        mutuellImgView.setOnClickListener((view) ->
        {
            Intent intentZoomOnImage = new Intent(requireActivity(), ZoomOnImageActivity.class);
            intentZoomOnImage.putExtra("imageUrl", document.fichierLocal);
            startActivity(intentZoomOnImage);
        });
        ImageView mutuelleImgSyncView = mainView.findViewById(R.id.img_mutuelle_sync);
        if(document.serverId > 0)
        {
            mutuelleImgSyncView.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_document_check));
        }
        else
        {
            mutuelleImgSyncView.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_not_sync_kine));
        }
        mutuelleImgSyncView.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(requireActivity(), R.color.colorAccent)));
        mutuelleImgSyncView.setVisibility(View.VISIBLE);
    }

    private void callPhone()
    {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + patient.telephone));
        // Starts the dialer only when CALL_PHONE is granted; without it the tap does nothing.
        if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        startActivity(intent);
    }

    /**
     * Counts whole years: the year difference, minus one when today's day of year is before the
     * birth day of year. For someone born on day 200 of 1990, day 150 of 2024 gives 34 - 1 = 33,
     * followed by the "ans" string.
     */
    private String getAge()
    {
        Calendar dateActuelle = Calendar.getInstance();
        Calendar dateNaissance = Calendar.getInstance();

        dateNaissance.setTimeInMillis(patient.dateDeNaissance);

        int age = dateActuelle.get(Calendar.YEAR) - dateNaissance.get(Calendar.YEAR);

        if(dateActuelle.get(Calendar.DAY_OF_YEAR) < dateNaissance.get(Calendar.DAY_OF_YEAR)){
            age--;
        }
        return age + " " + getString(R.string.ans);
    }

    private void showLocation()
    {
        // Asks for navigation to the full address through the maps app package set below. If no
        // activity handles the intent, nothing happens.
        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + patient.adresse);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
            startActivity(mapIntent);
        }
    }
}
