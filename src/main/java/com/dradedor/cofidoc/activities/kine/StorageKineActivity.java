/*
 * Shows the free space on external storage and the space taken by the app's image folder, and lets
 * the user delete the images that the database does not list as kept. onCreate fills both figures,
 * and getCofidocDirSize also counts the deletable entries into nbImages, which the confirmation
 * dialog in freeStorage quotes. On confirmation a background thread deletes those entries. The UI
 * thread then resets the count, recomputes both figures and shows the button again. While the
 * thread runs, threadIsRunning blocks the back button and a second start.
 */
package com.dradedor.cofidoc.activities.kine;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.activities.base.ThemedActivity;
import com.dradedor.cofidoc.utils.DatabaseUtils;

import java.io.File;
import java.util.ArrayList;

public class StorageKineActivity extends ThemedActivity {
    private DatabaseUtils databaseUtils;
    /**
     * Set by the deletion thread and cleared on the UI thread once the screen is refreshed; it
     * guards against both a second deletion run and leaving the screen mid-run.
     */
    private boolean threadIsRunning;
    /**
     * Count of deletable entries found by the last size scan; the scan only adds to it, so it must
     * be reset before a rescan or entries would be counted twice.
     */
    private int nbImages = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_storage_kine);
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.storage));
        databaseUtils = new DatabaseUtils(getApplicationContext());

        ((TextView)findViewById(R.id.txt_free)).setText(getAvailableExternalMemorySize());
        ((TextView)findViewById(R.id.txt_used)).setText(getCofidocDirSize());

        threadIsRunning = false;
        manageStatusBar();
        manageToolbar();
    }

    private void manageStatusBar() {
        Window window = getWindow();
        // Lets the window paint the status bar background itself and turns off translucent status,
        // so the bar shows the window's status bar colour.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    private void manageToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_baseline_arrow_back_ios_24);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and goes through onBackPressed, so
        // it is blocked too while deletion runs.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private String getAvailableExternalMemorySize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Free bytes are block size times available blocks; both are widened to long first so the
        // product does not overflow int, e.g. 4096 bytes × 1,000,000 blocks is about 4.1 GB,
        // beyond int's range.
        long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();

        // formatFileSize turns the byte count into a short human-readable size string.
        return Formatter.formatFileSize(getApplicationContext(), bytesAvailable);
    }

    /**
     * Measures the external "cofidoc" folder when external storage is mounted and writable, and
     * the internal files dir otherwise. The deletion thread picks its folder by the same test, so
     * the two must stay in step. Only direct children are summed; subfolders are not walked. Each
     * listed entry that freeStorage would delete also increments nbImages.
     */
    private String getCofidocDirSize() {
        File dir = getApplicationContext().getFilesDir();
        if (Environment.getExternalStorageDirectory().canWrite() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            dir = new File(Environment.getExternalStorageDirectory().toString() + "/cofidoc");

        // When the folder is missing, a fixed "0 Mb" is shown and nbImages is left as it was.
        if (dir.exists()) {
            File[] files = dir.listFiles();
            long bytesUsed = 0;

            // count the files to delete and the total size
            ArrayList<String> allDocumentImgsDoNotDelete = databaseUtils.getAllDocumentImgsDoNotDelete();
            for (File file : files) {
                bytesUsed += file.length();
                // Entries are matched by their full path against the kept list, so an image is
                // spared only if the database holds exactly the same path string.
                if (!allDocumentImgsDoNotDelete.contains(file.getPath())) nbImages++;
            }

            return Formatter.formatFileSize(getApplicationContext(), bytesUsed);
        }
        return "0 Mb";
    }

    public void freeStorage(View view) {
        new AlertDialog.Builder(this)
                .setTitle("Libérer de l'espace")
                .setMessage("Vous êtes sur le point de supprimer " + nbImages + " images. Êtes-vous sûr(e) de vouloir continuer ?")

                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton("Oui, je suis sûr", (dialog, which) -> {
                    // Checked inside the click handler because the flag is raised only inside the
                    // worker thread; the button is also hidden below, which stops repeat taps from
                    // this screen.
                    if (!threadIsRunning) {
                        findViewById(R.id.progressbar_freestorage).setVisibility(View.VISIBLE);
                        findViewById(R.id.btn_freestorage).setVisibility(View.GONE);

                        new Thread(() -> {
                            threadIsRunning = true;

                            // The kept list and the folder are read again at deletion time rather
                            // than reused from the size scan, so images recorded since the screen
                            // opened are not removed.
                            ArrayList<String> allDocumentImgsDoNotDelete = databaseUtils.getAllDocumentImgsDoNotDelete();
                            File dir = getApplicationContext().getFilesDir();
                            if (Environment.getExternalStorageDirectory().canWrite() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                                dir = new File(Environment.getExternalStorageDirectory().toString() + "/cofidoc");

                            if (dir.exists()) {
                                File[] files = dir.listFiles();
                                for (File file : files) {
                                    if (!allDocumentImgsDoNotDelete.contains(file.getPath()))
                                        file.delete();
                                }
                            }

                            // change UI
                            runOnUiThread(() -> {
                                // Reset before getCofidocDirSize below recounts the surviving
                                // entries; without it the new count would be added to the old one.
                                nbImages = 0;
                                findViewById(R.id.progressbar_freestorage).setVisibility(View.GONE);
                                findViewById(R.id.btn_freestorage).setVisibility(View.VISIBLE);
                                ((TextView)findViewById(R.id.txt_free)).setText(getAvailableExternalMemorySize());
                                ((TextView)findViewById(R.id.txt_used)).setText(getCofidocDirSize());
                                threadIsRunning = false;
                            });
                        }).start();
                    }
                })

                // An empty listener just lets the button dismiss the dialog.
                .setNegativeButton(android.R.string.no, (dialog, which) -> {})
                .setIcon(R.drawable.ic_first_page_black_24dp)
                .show();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while deletion runs, so the screen stays until the UI refresh clears the
        // flag.
        if (threadIsRunning)
            return;
        super.onBackPressed();
    }

}
