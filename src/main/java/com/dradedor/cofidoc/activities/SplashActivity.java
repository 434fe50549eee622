/*
 * Shows the splash screen, checks runtime permissions and picks which screen opens next. onCreate
 * sets the permission flags, asks for any that are missing and reads an optional "ordo" id from a
 * VIEW intent. onResume builds the one routing thread; startThread starts it from onResume when
 * camera, storage and phone are granted, or later from onRequestPermissionsResult. The thread
 * reads the stored token and user genre, syncs when online and waits so the splash lasts about
 * timeToWait ms. It then launches the chosen activity and finishes, while updateSync shows sync
 * progress in tvInfo on the UI thread.
 */
package com.dradedor.cofidoc.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.activities.kine.PatientsKineActivity;
import com.dradedor.cofidoc.activities.taxi.PatientsTaxiActivity;
import com.dradedor.cofidoc.managers.ThemeHelperManager;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.dradedor.cofidoc.utils.NetworkUtils;
import com.dradedor.cofidoc.utils.SyncProgress;
import com.dradedor.cofidoc.utils.SyncUtils;

import java.io.File;
import java.io.IOException;

/**
 * Activity d'accueil de l'application, permet de vérifier si l'utilisateur est connecter ou non, et de rediriger vers les bonne activity
 */

public class SplashActivity extends AppCompatActivity implements SyncProgress {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult handles only results
     * carrying it.
     */
    private final int REQUEST_PERMISSION = 1;
    /**
     * Permission flags are set in onCreate and raised in onRequestPermissionsResult; onResume and
     * checkPermissions read them to decide whether routing may start.
     */
    private boolean hasPermissionToAccessCamera;
    private boolean hasPermissionToWriteExternalStorage;
    private boolean hasPermissionToAccessPhone;
    private boolean hasPermissionToReadPhoneState;
    private boolean hasPermissionToReadCalendar;
    private boolean hasPermissiontoWriteCalendar;
    /**
     * Created once in onResume and kept across later resumes; startThread checks its state so it
     * runs at most once.
     */
    private Thread thread;
    /**
     * Prescription id from a calendar link; 0 means none, and only a positive value is passed on
     * to the next screen.
     */
    private long ordoToShowFromCalendar;
    private TextView tvInfo;
    /**
     * Minimum splash time in ms, reduced by the time spent syncing: a 900 ms sync leaves 300 ms of
     * sleep, and a 1500 ms sync makes it negative so no sleep happens.
     */
    private long timeToWait = 1200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        //Force la status bar en noir
        Window window = getWindow();
        // Drawing system bar backgrounds is required and the translucent status flag must be
        // cleared, otherwise setStatusBarColor has no effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(ContextCompat.getColor(this, android.R.color.black));
        window.setNavigationBarColor(ContextCompat.getColor(this, android.R.color.black));

        tvInfo = findViewById(R.id.infos);

        //Vérification des permissions
        hasPermissionToWriteExternalStorage = true;
        // From API 33 WRITE_EXTERNAL_STORAGE is no longer granted to apps, so there the flag stays
        // true and the permission is never requested.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            hasPermissionToWriteExternalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        hasPermissionToAccessCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        hasPermissionToAccessPhone = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
        hasPermissionToReadPhoneState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        // The calendar is filled through the calendar app's own screen, which needs no permission.
        hasPermissionToReadCalendar = hasPermissiontoWriteCalendar = true;

        // The order of the requested array fixes the indexes read back in
        // onRequestPermissionsResult: 0 camera, 1 phone call, 2 storage below API 33, then phone
        // state last.
        if(!hasPermissionToWriteExternalStorage || !hasPermissionToAccessCamera || !hasPermissionToAccessPhone || !hasPermissionToReadCalendar
        || !hasPermissiontoWriteCalendar || !hasPermissionToReadPhoneState){
            //On demande à l'utilisateur de lui donner l'accès à la caméra, au stockage et au téléphone
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, REQUEST_PERMISSION);
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE}, REQUEST_PERMISSION);
        }

        String action = getIntent().getAction();
        String data = getIntent().getDataString();
        // The id is taken only from a VIEW intent whose data string contains the app's web address
        // and carries an "ordo" query parameter; for example ordo=42 gives 42.
        if (Intent.ACTION_VIEW.equals(action) && data != null && data.contains("https://mobile-cofidoc.com/") && getIntent().getData().getQueryParameter("ordo") != null) {
            ordoToShowFromCalendar = Long.parseLong(getIntent().getData().getQueryParameter("ordo"));
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION) {
            // Index 0 is the camera. Once it is granted, routing starts only if checkPermissions
            // also passes; a denial shows a toast and then either recreates the activity or closes
            // it.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //Si l'utilisateur autoirse l'accès à l'appareil photo
                hasPermissionToAccessCamera = true;
                if(checkPermissions()) {
                    startThread();
                    return;
                }
            }else{
                Toast.makeText(SplashActivity.this, R.string.permission_camera, Toast.LENGTH_LONG).show();
                // Asked again only while the system still shows the request; after "don't ask
                // again" it is denied at once, so the splash closes instead of looping.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) recreate(); else finish();
            }
            // Index 1 is CALL_PHONE, handled the same way as the camera.
            if (grantResults.length > 0 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                hasPermissionToAccessPhone = true;
                if(checkPermissions()) {
                    startThread();
                    return;
                }
            }else{
                Toast.makeText(SplashActivity.this, R.string.permission_phone, Toast.LENGTH_LONG).show();
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[1])) recreate(); else finish();
            }
            // Index 2 is storage, which exists in the result only when it was requested, that is
            // below API 33.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                if (grantResults.length > 0 && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    //Si l'utilisateur autoirse l'accès au storage
                    hasPermissionToWriteExternalStorage = true;
                    if (checkPermissions()) {
                        startThread();
                        return;
                    }
                } else {
                    Toast.makeText(SplashActivity.this, R.string.permission_write_external_storage, Toast.LENGTH_LONG).show();
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[2])) recreate(); else finish();
                }
            }
        }
    }

    /**
     * The calendar flag is always true, so this reduces to phone and storage being granted.
     */
    private Boolean checkPermissions() {
        return hasPermissionToAccessPhone && hasPermissionToReadCalendar && hasPermissionToWriteExternalStorage;
    }

    @Override
    public void onResume() {
        super.onResume();
        SplashActivity activity = this;
        // Built only when absent, so a later onResume reuses the same thread instead of routing
        // twice.
        if (thread == null) thread = new Thread(() -> {
            // Prepares a Looper on this background thread so code running here that needs one,
            // such as a Handler, can work.
            Looper.prepare();
            long currentTimeMillis;
            long timeToRemove;
            // Default target when no user token is stored.
            Class classToLaunch = LoginActivity.class;
            DatabaseUtils du = new DatabaseUtils(activity);
            SQLiteDatabase db = du.getReadableDatabase();
            // A non-empty token means the user is logged in. KINE goes to the kine patients screen
            // with its theme, TAXI to the taxi screen, and any other genre to MainActivity; the
            // last two have night mode forced off.
            if (!du.getUserToken(db).equals("")) {
                //Si on a un token on se dirige vers l'interface main de CofiDoc
                if(du.getUserGenre().equals("KINE")) {
                    classToLaunch = PatientsKineActivity.class;
                    new ThemeHelperManager().manageTheme(this);
                }
                else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    classToLaunch = du.getUserGenre().equals("TAXI") ? PatientsTaxiActivity.class : MainActivity.class;
                }

                if (NetworkUtils.isOnline(activity)) {
                    //si l'appareil à internet on fait la synchronisation des données
                    currentTimeMillis = System.currentTimeMillis();

                    // The sync runs synchronously on this thread and reports progress through
                    // updateSync.
                    SyncUtils.doSyncFromActivity(activity, du.getReadableDatabase());
                    //On retire le temps passé à synchro sur le temps de base à attendre
                    timeToRemove = System.currentTimeMillis() - currentTimeMillis;
                    timeToWait -= timeToRemove;
                }

                // Skipped when the sync already took longer than the minimum time.
                if(timeToWait > 0){
                    try {
                        Thread.sleep(timeToWait);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }else{
                // With a token, getUserGenre above closes it.
                db.close();
                try {
                    Thread.sleep(timeToWait);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            //Generate empty file to prevent android to show images in cofidoc folder
            File noMediaFile = new File(Environment.getExternalStorageDirectory().toString()+"/cofidoc/.nomedia");
            // The .nomedia file is created only once. An IOException, for example when the cofidoc
            // folder is absent, is ignored and routing continues.
            if(!noMediaFile.exists()){
                try {
                    noMediaFile.createNewFile();
                } catch (IOException e) {
                }
            }
            Intent intent = new Intent(this, classToLaunch);
            // CLEAR_TOP with SINGLE_TOP reuses a running instance of the target and removes any
            // activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if(ordoToShowFromCalendar > 0)
                intent.putExtra("ARG_ORDO_FROM_CALENDAR", ordoToShowFromCalendar);

            activity.startActivity(intent);
            // The splash finishes so Back cannot return to it.
            activity.finish();
        });

        // Otherwise routing waits for onRequestPermissionsResult to call startThread.
        if(hasPermissionToAccessCamera && hasPermissionToWriteExternalStorage && hasPermissionToAccessPhone )
          startThread();
    }

    private void startThread() {
        // The one routing thread is started only once, whichever of onResume and the permission
        // result comes first.
        if(thread.getState() == Thread.State.NEW){
            thread.start();
        }
    }

    /**
     * Back is ignored so the splash cannot be left before routing finishes.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void updateSync(String strInfo) {
        // updateSync is called from the sync thread, so the view changes are posted to the UI
        // thread.
        runOnUiThread(() -> {
            tvInfo.setVisibility(View.VISIBLE);
            tvInfo.setText(strInfo);
        });
    }
}
