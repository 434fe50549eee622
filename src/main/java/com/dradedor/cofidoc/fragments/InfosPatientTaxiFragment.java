/*
 * Shows one patient's taxi details and keeps them current. onCreate takes the patient from the
 * "Patient" argument, and each onResume re-reads it by id, then fills the age, phone, address and
 * comment views and the two card images. The newest "Droit Secu" and "Mutuelle" documents are
 * drawn with a sync-status icon. Taps open the phone dialer, Google Maps navigation, or
 * ZoomOnImageActivity with the document's local file. The activity reference set in
 * onActivityCreated serves as the context for drawables, document display and intents, and that
 * callback runs before onResume.
 */
package com.dradedor.cofidoc.fragments;

import android.app.Activity;
import android.content.Intent;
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
import java.util.Collections;

public class InfosPatientTaxiFragment extends Fragment {

    /**
     * Kept from onCreateView so onResume can look up the child views on every resume.
     */
    private View mainView;
    private Patient patient;
    private DatabaseUtils databaseUtils;
    private Activity activity;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; data
     * arrives through the arguments bundle instead.
     */
    public InfosPatientTaxiFragment(){}

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        databaseUtils = new DatabaseUtils(getContext());
        // Requires a "Patient" argument. Only its id matters later, because onResume replaces this
        // object with a fresh database read.
        patient = (Patient) getArguments().getSerializable("Patient");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_patient_taxi_infos, container, false);
        return mainView;
    }

    @Override
    public void onResume(){
        super.onResume();

        // Re-reading on every resume makes changes made on other screens show up when the user
        // comes back.
        patient = databaseUtils.getPatientById(patient.id, databaseUtils.getReadableDatabase());

        TextView age = mainView.findViewById(R.id.tvAge);
        // -1 marks an unknown birth date, and in that case the age view keeps its layout text.
        if (patient.dateDeNaissance != -1)
            age.setText(getAge());

        TextView tvTelephone = mainView.findViewById(R.id.tvTelephone);
        tvTelephone.setText(patient.telephone);
        // The underline shows that the number can be tapped.
        tvTelephone.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvTelephone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callPhone();
            }
        });

        TextView adresse = mainView.findViewById(R.id.tvAdresse);
        if (patient.adresse != null && !patient.adresse.equals("")) {
            // Splits on the first five-digit run to find where the postal code starts. For "12 rue
            // X 75001 Paris", element 0 is "12 rue X " (9 chars), so the text becomes "12 rue X
            // <br/>75001 Paris". With no five-digit run, element 0 is the whole address and the
            // break lands at the end. The limit -1 keeps the empty element 0 of an address that
            // starts with its postal code.
            String[] zipCodeFinder = patient.adresse.split("\\d{5}", -1);

            String address = patient.adresse.substring(0, zipCodeFinder[0].length()) + "<br/>" + patient.adresse.substring(zipCodeFinder[0].length());

            // The flags form of Html.fromHtml exists from API 24 (N); older devices use the
            // one-argument form. Either way the "<br/>" becomes a line break.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                adresse.setText(Html.fromHtml(address, Html.FROM_HTML_MODE_LEGACY));
            else
                adresse.setText(Html.fromHtml(address));

            adresse.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            adresse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLocation();
                }
            });
        }

        TextView commentaire = mainView.findViewById(R.id.tvSante);
        commentaire.setText(patient.commentaire);

        ArrayList<Document> documents = databaseUtils.getAllDocumentsByPatientId(patient.id);
        if (!documents.isEmpty()) {
            // If several documents share a genre, each one overwrites the same ImageView and
            // listener, so the last one in the list is shown: the list comes newest first, so it
            // is reversed to show the newest.
            Collections.reverse(documents);
            for (Document d: documents) {
                // The genre must match "Droit Secu" or "Mutuelle" exactly; documents of any other
                // genre are not shown here.
                if (d.genre.equals("Droit Secu")) {
                    ImageView secu = mainView.findViewById(R.id.img_secu);
                    DocumentUtils.afficherDocument(d, secu, activity);

                    secu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activity, ZoomOnImageActivity.class);
                            // The listener captures this loop's d, so each tap opens the local
                            // file path of the document drawn last for that slot.
                            intent.putExtra("imageUrl", d.fichierLocal);
                            startActivity(intent);
                        }
                    });

                    // A positive serverId selects the check icon, while 0 or -1 selects the
                    // not-synced icon.
                    if (d.serverId > 0) {
                        ImageView im = mainView.findViewById(R.id.img_secu_sync);
                        im.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_document_check));
                    } else {
                        ImageView im = mainView.findViewById(R.id.img_secu_sync);
                        im.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_not_sync_taxi));
                    }

                    // The sync icon is made visible only when a document of this genre exists.
                    mainView.findViewById(R.id.img_secu_sync).setVisibility(View.VISIBLE);

                }
                if (d.genre.equals("Mutuelle")) {
                    ImageView mutuelle = mainView.findViewById(R.id.img_mutuelle);
                    DocumentUtils.afficherDocument(d, mutuelle, activity);

                    mutuelle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activity, ZoomOnImageActivity.class);
                            intent.putExtra("imageUrl", d.fichierLocal);
                            startActivity(intent);
                        }
                    });

                    if (d.serverId > 0) {
                        ImageView im = mainView.findViewById(R.id.img_carte_sync);
                        im.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_document_check));
                    } else {
                        ImageView im = mainView.findViewById(R.id.img_carte_sync);
                        im.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_not_sync_taxi));
                    }

                    mainView.findViewById(R.id.img_carte_sync).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void callPhone () {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // The number is used as it is stored, after the "tel:" scheme.
        intent.setData(Uri.parse("tel:"+patient.telephone));
        // ACTION_DIAL only opens the dialer with the number, so it needs no CALL_PHONE permission.
        startActivity(intent);
    }

    /**
     * Subtracts birth year from current year, then removes one if this year's birthday (month, then
     * day of month) is not reached yet. Born on 19 July 1990 and checked on 29 May 2024, this gives
     * 34 - 1 = 33.
     */
    private String getAge(){
        Calendar dob = Calendar.getInstance();
        Calendar today = Calendar.getInstance();

        // dateDeNaissance is read as epoch milliseconds, and its fields are taken in the device's
        // default time zone.
        dob.setTimeInMillis(patient.dateDeNaissance);
        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH) || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }

        // The suffix after the number is the localized R.string.ans text.
        return new Integer(age).toString() + " " + getString(R.string.ans);
    }

    private void showLocation (){
        // A google.navigation URI asks Maps to start navigation to the address text.
        Uri gmmIntentUri = Uri.parse("google.navigation:q="+patient.adresse);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Restricting the intent to the Google Maps package means that if Maps is missing,
        // resolveActivity returns null and the tap does nothing, so no chooser appears.
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(activity.getPackageManager()) != null) {
            startActivity(mapIntent);
        }
    }

}
