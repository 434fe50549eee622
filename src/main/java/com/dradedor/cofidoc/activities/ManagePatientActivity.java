/*
 * Lets the user create or edit a patient through a form. onCreate reads an optional serialized
 * Patient from the "Patient" extra. When one is present, the form is prefilled and saving updates
 * that record; otherwise a new Patient is built on save. The birth-date field opens a
 * DatePickerDialog whose listener writes dd/MM/yyyy text, which DateUtils parses back to
 * milliseconds on save. Saving checks the name, first name and phone, then writes through
 * DatabaseUtils on a worker thread and opens PatientDetailsActivity with the result.
 */
package com.dradedor.cofidoc.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.activities.base.BaseActivity;
import com.dradedor.cofidoc.models.Patient;
import com.dradedor.cofidoc.utils.AndroidUtils;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.dradedor.cofidoc.utils.DateUtils;
import com.dradedor.cofidoc.utils.NetworkUtils;
import com.dradedor.cofidoc.utils.SyncUtils;

import java.util.Calendar;

public class ManagePatientActivity extends BaseActivity {

    /**
     * Null until the intent supplies a patient or onOptionsItemSelected creates one;
     * showDatePickerDialog reads it to seed the picker.
     */
    private Patient patient;
    private Activity activity;
    /**
     * Chooses update or insert in the save thread. It is set only when the intent carried a
     * patient, so a Patient created in onOptionsItemSelected is inserted.
     */
    private boolean isUpdatePatient = false;
    private EditText dateNaissance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.manageColors();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_patient);

        // Custom Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar_manage_patient);
        toolbar.setTitle(R.string.toolbar_patient);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        activity = this;
        Intent intent = getIntent();
        // A missing extra yields null, which is what selects create mode below.
        patient = (Patient) intent.getSerializableExtra("Patient");

        dateNaissance = findViewById(R.id.input_date_naissance);

        // If a patient is sent to the activity, we are in "update mode". The form fields should be filled with the patient info......
        if (patient != null) {
            isUpdatePatient = true;

            ((EditText) findViewById(R.id.input_nom)).setText(patient.nom);
            ((EditText) findViewById(R.id.input_prenom)).setText(patient.prenom);
            ((EditText) findViewById(R.id.input_phone)).setText(patient.telephone);
            ((EditText) findViewById(R.id.input_address)).setText(patient.adresse);
            // A value of -1 is handled as no birth date, so the field stays empty.
            if (patient.dateDeNaissance != -1)
                ((EditText) findViewById(R.id.input_date_naissance)).setText(DateUtils.dateToString(patient.dateDeNaissance));
            ((EditText) findViewById(R.id.input_commentaire)).setText(patient.commentaire);
        }

        dateNaissance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });

        // Covers the first tap, which only gives the EditText focus without a click. The click
        // listener covers later taps while it is already focused.
        dateNaissance.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    showDatePickerDialog();
            }
        });

        View view = getCurrentFocus();
        if (view != null) {
            AndroidUtils.showKeyboard(view, activity);
        }
    }

    /**
     * Zero-pads day and the one-based month; for example year 1985, month 2 (March, zero-based)
     * and day 7 give "07/03/1985".
     */
    private final DatePickerDialog.OnDateSetListener datePickerListener
            = new DatePickerDialog.OnDateSetListener() {

        // Called when a date is set in the dialog; writes it as dd/MM/yyyy.
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            String day = String.valueOf(selectedDay);
            if (selectedDay < 10) {
                day = "0" + day;
            }

            String month = String.valueOf(selectedMonth + 1);
            if (selectedMonth + 1 < 10) {
                month ="0" + month;
            }
            String year = String.valueOf(selectedYear);

            dateNaissance.setText(String.format("%s/%s/%s", day, month, year));
        }
    };

    /**
     * Defaults to 1 January 1960 (month 0 is January in Calendar). It seeds from the patient's
     * stored birth date, not from text picked earlier in this session.
     */
    private void showDatePickerDialog() {
        int day = 1;
        int month = 0;
        int year = 1960;

        if (patient != null && patient.dateDeNaissance != -1) {
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(patient.dateDeNaissance);
            year = date.get(Calendar.YEAR);
            month = date.get(Calendar.MONTH);
            day = date.get(Calendar.DAY_OF_MONTH);
        }

        DatePickerDialog datePicker = new DatePickerDialog(activity, datePickerListener, year, month, day);
        datePicker.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_manage_patient, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Runs before the item check, so patient is non-null for every item; isUpdatePatient stays
        // false for a patient made here.
        if (patient == null) {
            patient = new Patient();
        }
        if (item.getItemId() == R.id.action_valider_patient) {

            AndroidUtils.hideKeyboard(getCurrentFocus(), activity);

            String nom = ((EditText) findViewById(R.id.input_nom)).getText().toString();
            // Only an exactly empty string fails; text made only of spaces passes.
            if (nom.equals("")) {
                // Error, required field
                ((EditText) findViewById(R.id.input_nom)).setError(getString(R.string.champ_requis));
                return false;
            }
            // Only the last name goes through Patient.capitalize; the first name is stored as
            // typed.
            patient.nom = Patient.capitalize(nom);

            // Checking required fields
            String prenom = ((EditText) findViewById(R.id.input_prenom)).getText().toString();
            if (prenom.equals("")) {
                ((EditText) findViewById(R.id.input_prenom)).setError(getString(R.string.champ_requis));
                return false;
            }
            patient.prenom = prenom;

            String phone = ((EditText) findViewById(R.id.input_phone)).getText().toString();
            // The phone is optional: an empty value skips the pattern check and is stored as an
            // empty string.
            if (!phone.equals("")) {
                if (!Patterns.PHONE.matcher(phone).matches()) {
                    // Error
                    ((EditText) findViewById(R.id.input_phone)).setError(getString(R.string.error_phone_number));
                    return false;
                }
            }
            patient.telephone = ((EditText) findViewById(R.id.input_phone)).getText().toString();

            String dateDeNaissance = ((EditText) findViewById(R.id.input_date_naissance)).getText().toString();
            patient.dateDeNaissance = DateUtils.stringToTimeInMillis(dateDeNaissance);

            patient.commentaire = ((EditText) findViewById(R.id.input_commentaire)).getText().toString();

            patient.adresse = ((EditText) findViewById(R.id.input_address)).getText().toString();

            // Every save marks the patient "actif", including one PatientDetailsActivity had set
            // to "inactif".
            patient.statut = "actif";

            // On sauvegarde le patient...
            Thread addPatient = new Thread(() -> {
                DatabaseUtils databaseUtils = new DatabaseUtils(activity);
                if (isUpdatePatient) {
                    databaseUtils.updatePatientByServerID(patient, false);
                } else {
                    // A new record takes the id returned by savePatient so the details screen
                    // receives it.
                    patient.id = databaseUtils.savePatient(patient, false);
                }
                // The details screen opens in both cases. This screen finishes here only when
                // offline.
                Intent nextActivity = new Intent(activity, PatientDetailsActivity.class);
                nextActivity.putExtra("Patient", patient);
                activity.startActivity(nextActivity);
                if (NetworkUtils.isOnline(activity)) {
                    SyncUtils.doSync(activity, true);
                } else {
                    activity.finish();
                }
            });
            addPatient.start();
            try {
                addPatient.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            // Any other item, such as the up arrow, goes back.
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
