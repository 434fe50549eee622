/*
 * Shows the login form, checks that both fields are filled, then posts the credentials to the
 * "mobileApi/login" web service on a worker thread. On HTTP 200 it stores the token and profile
 * fields through DatabaseUtils, picks the next screen from the stored genre and first-connection
 * flag, and finishes itself. Any other outcome shows a snackbar and puts the connect button back.
 * While a request is pending, the progress bar replaces the button and isThreadRunning makes the
 * back key do nothing; otherwise back must be pressed twice within two seconds to leave.
 */
package com.dradedor.cofidoc.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.activities.kine.HelpKineActivity;
import com.dradedor.cofidoc.activities.kine.PatientsKineActivity;
import com.dradedor.cofidoc.activities.taxi.HelpTaxiActivity;
import com.dradedor.cofidoc.activities.taxi.PatientsTaxiActivity;
import com.dradedor.cofidoc.managers.ThemeHelperManager;
import com.dradedor.cofidoc.utils.AndroidUtils;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.dradedor.cofidoc.utils.NetworkUtils;
import com.dradedor.cofidoc.utils.WebServicesUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class LoginActivity extends AppCompatActivity {

    /**
     * Set by the first back press and cleared by a Handler 2000 ms later; a second press while it
     * is still true exits.
     */
    private boolean backButtonPressed = false;
    /**
     * Set to true on each tap of the connect button and cleared at the end of the worker thread;
     * while true, onBackPressed ignores the back key.
     */
    private boolean isThreadRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Light mode is forced before super.onCreate, so the login layout is inflated with day
        // resources.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        manageStatusBar();

        final EditText passwordInput = this.findViewById(R.id.input_password);
        final Button connexionButton = this.findViewById(R.id.button_connexion);

        // The keyboard's Done key on the password field hides the keyboard and follows the same
        // path as a tap on the button. Returning true consumes Done; other actions are left to the
        // default handling.
        passwordInput.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                AndroidUtils.hideKeyboard(this.getCurrentFocus(), this);
                connexionButton.performClick();
                return true;
            }
            return false;
        });

        // The progress bar replaces the button before Connexion runs. Each failure branch of
        // Connexion shows the button again.
        connexionButton.setOnClickListener(view -> {
            findViewById(R.id.progressbar_login).setVisibility(View.VISIBLE);
            findViewById(R.id.button_connexion).setVisibility(View.GONE);

            isThreadRunning = true;
            this.Connexion();
        });

        // The "desactive" and "group" extras are read independently, so both snackbars can be
        // requested by the same intent.
        if(this.getIntent().getBooleanExtra("desactive", false)) {
            AndroidUtils.showSnackbar(this.findViewById(R.id.relative_layout_login), getString(R.string.snackbar_compte_desactive));
        }
        if(this.getIntent().getBooleanExtra("group", false)) {
            AndroidUtils.showSnackbar(this.findViewById(R.id.relative_layout_login), getString(R.string.snackbar_changement_groupe));
        }
    }

    // Cycles through the test accounts (not attached to any view)
    private static void fillTestCredentials(EditText inputLogin, EditText inputPassword, View view) {
        // Anything other than the first two names, including an empty field, resets to
        // test-user-1. Repeated calls therefore go 1, 2, 3, 1.
        if (inputLogin.getText().toString().equals("test-user-1")) {
            inputLogin.setText("test-user-2");
            inputPassword.setText("PASSWORD_PLACEHOLDER");
        } else if (inputLogin.getText().toString().equals("test-user-2")) {
            inputLogin.setText("test-user-3");
            inputPassword.setText("PASSWORD_PLACEHOLDER");
        } else {
            inputLogin.setText("test-user-1");
            inputPassword.setText("PASSWORD_PLACEHOLDER");
        }
    }

    /**
     * Makes the window paint its own status bar background instead of a translucent one. On API 23
     * and later, the light-status-bar flag switches the status bar icons to dark so they show on a
     * light background.
     */
    private void manageStatusBar() {
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    private void Connexion() {   //Logique métier pour la gestion de la connexion
        // Connectivity is checked before the fields, so an offline device reports no connection
        // even when both fields are blank. Only the valid-input branch starts a thread; the other
        // branches restore the button at once on the UI thread.
        if(NetworkUtils.isOnline(this.getApplicationContext())) {
            // Concatenating with "" turns the Editable into a String, so the empty checks below
            // use equals("").
            final String login = "" + ((EditText) this.findViewById(R.id.input_login)).getText();
            final String password = "" + ((EditText) this.findViewById(R.id.input_password)).getText();
            if(login.equals("")) {
                ((EditText) this.findViewById(R.id.input_login)).setError(getString(R.string.champ_requis));
                findViewById(R.id.progressbar_login).setVisibility(View.GONE);
                findViewById(R.id.button_connexion).setVisibility(View.VISIBLE);
            }else if(password.equals("")) {
                ((EditText) this.findViewById(R.id.input_password)).setError(getString(R.string.champ_requis));
                findViewById(R.id.progressbar_login).setVisibility(View.GONE);
                findViewById(R.id.button_connexion).setVisibility(View.VISIBLE);
            } else {
                //Appel WebServices dans un autre thread
                new Thread(() -> {
                    String body;
                    try {
                        // Form-encoding keeps characters such as & or = in the password from
                        // splitting the body. UTF-8 is a charset every Java platform must support,
                        // so the catch only rethrows.
                        body = String.format("login=%s&password=%s", URLEncoder.encode(login, "UTF-8"), URLEncoder.encode(password, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        throw new IllegalStateException(e);
                    }
                    String[] loginResultTab = WebServicesUtils.post("mobileApi/login", body);
                    //doit contenir un tableau avec le statusCode et le json sous forme de string:
                    if(loginResultTab != null && loginResultTab[0].equals(String.valueOf(HttpURLConnection.HTTP_OK))) {
                        final DatabaseUtils dbUtils = new DatabaseUtils(LoginActivity.this);
                        try {
                            // getString throws JSONException when a key is missing. Fields stored
                            // before the missing key stay saved, and the catch then reports a
                            // server error.
                            JSONObject json = new JSONObject(loginResultTab[1]);
                            dbUtils.setUserToken(json.getString("token"));
                            dbUtils.setUserGenre(json.getString("genre"));
                            dbUtils.setUserNom(json.getString("nom"));
                            dbUtils.setUserPrenom(json.getString("prenom"));
                            dbUtils.setUserEmail(json.getString("login"));

                        } catch (JSONException e) {
                            AndroidUtils.showSnackbar(LoginActivity.this.findViewById(R.id.relative_layout_login), LoginActivity.this.getApplicationContext().getResources().getString(R.string.snackbar_erreur_serveur));
                            e.printStackTrace();
                            // View visibility is changed only through runOnUiThread, because this
                            // code runs on the worker thread.
                            LoginActivity.this.runOnUiThread(() -> { findViewById(R.id.progressbar_login).setVisibility(View.GONE); findViewById(R.id.button_connexion).setVisibility(View.VISIBLE); });
                            isThreadRunning = false;
                            return;
                        }

                        //Après la requête de login HTTP, dirige vers l'activité suivante selon le profil
                        Class dashboard = MainActivity.class;
                        // First connection ("NOK") opens the help screen, otherwise the patient
                        // list. TAXI gets the taxi screens; any other genre than KINE is then sent
                        // to MainActivity instead.
                        if (dbUtils.getUserData("user_first_connection").equals("NOK"))
                            dashboard = HelpKineActivity.class;
                        else
                            dashboard = PatientsKineActivity.class;

                        // Worked cases: TAXI with flag "NOK" goes to HelpTaxiActivity; KINE with
                        // any other flag value goes to PatientsKineActivity; any other genre goes
                        // to MainActivity whatever the flag.
                        if (dbUtils.getUserGenre().equals("TAXI"))
                            dashboard = dbUtils.getUserData("user_first_connection").equals("NOK") ? HelpTaxiActivity.class : PatientsTaxiActivity.class;
                        else if (!dbUtils.getUserGenre().equals("KINE"))
                            dashboard = MainActivity.class;

                        Intent intent = new Intent(LoginActivity.this, dashboard);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);//Ne mets pas le login dans l'activityStack
                        intent.putExtra("synchro", true); //Informe qu'il faut synchroniser la base à l'arrivée sur l'activité
                        startActivity(intent);
                        LoginActivity.this.finish(); //Ce finish efface l'activité Login de l'activityStack

                        //DO THEMING ONCE
                        if (dbUtils.getUserGenre().equals("KINE"))
                            new ThemeHelperManager().manageTheme(LoginActivity.this);
                        //END THEMING

                    } else if(loginResultTab != null && loginResultTab[0].equals("422")) {
                        // Status 422 maps to the login error message and 401 to the
                        // inactive-account message. Anything else, including a null result, maps
                        // to the server error message.
                        AndroidUtils.showSnackbar(findViewById(R.id.relative_layout_login), LoginActivity.this.getApplicationContext().getResources().getString(R.string.snackbar_erreur_login));
                    } else if(loginResultTab != null && loginResultTab[0].equals("401")) {
                        AndroidUtils.showSnackbar(findViewById(R.id.relative_layout_login), LoginActivity.this.getApplicationContext().getResources().getString(R.string.snackbar_erreur_compte_inactif));
                    } else {
                        AndroidUtils.showSnackbar(findViewById(R.id.relative_layout_login), LoginActivity.this.getApplicationContext().getResources().getString(R.string.snackbar_erreur_serveur));
                    }
                    // Every path except the JSON error reaches this restore, including the
                    // successful one after the next activity was started.
                    LoginActivity.this.runOnUiThread(() -> {
                        findViewById(R.id.progressbar_login).setVisibility(View.GONE);
                        findViewById(R.id.button_connexion).setVisibility(View.VISIBLE);
                    });

                    isThreadRunning = false;
                }).start();
            }
        } else {
            AndroidUtils.showSnackbar(this.findViewById(R.id.relative_layout_login), this.getApplicationContext().getResources().getString(R.string.snackbar_aucune_connexion));
            findViewById(R.id.progressbar_login).setVisibility(View.GONE);
            findViewById(R.id.button_connexion).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // While a request is pending, back is swallowed completely and no exit toast is shown.
        if (isThreadRunning)
            return;
        if (backButtonPressed) {
            super.onBackPressed();
            return;
        }
        backButtonPressed = true;
        Toast.makeText(this, R.string.toast_exit, Toast.LENGTH_SHORT).show();
        // The Handler is created on the UI thread, so the flag is reset on the main looper two
        // seconds after the first press.
        new Handler().postDelayed(() -> backButtonPressed = false, 2000);
    }

}
