/*
 * Displays free space on external storage and the total size of the app's document folder, and can
 * delete the files in that folder that the database does not list as kept. freeStorage runs the
 * deletion on a worker thread, then posts back to the UI thread to refresh both labels. The
 * threadIsRunning flag is shared by freeStorage and onBackPressed: it blocks a second run and
 * blocks leaving the screen until the refresh has finished.
 */
package com.dradedor.cofidoc.activities.taxi;

import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.utils.DatabaseUtils;

import java.io.File;
import java.util.ArrayList;

public class StorageTaxiActivity extends TaxiActivity {

    /**
     * True from the moment a cleanup thread starts until its UI-thread callback has refreshed the
     * labels; only touched on the UI thread.
     */
    private boolean threadIsRunning;
    private DatabaseUtils databaseUtils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, because TaxiActivity.onCreate inflates whatever
        // layoutId holds at that moment.
        setLayoutId(R.layout.activity_storage_taxi);
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.storage));

        databaseUtils = new DatabaseUtils(getApplicationContext());

        Window window = getWindow();
        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Translucent status must be cleared and bar-background drawing enabled, or the colour set
        // on the next line is not shown.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        TextView txtFree = findViewById(R.id.txt_free);
        txtFree.setText(getAvailableExternalMemorySize());

        TextView txtUsed = findViewById(R.id.txt_used);
        txtUsed.setText(getCofidocDirSize());

        threadIsRunning = false;
    }

    @SuppressWarnings("deprecation")
    private String getAvailableExternalMemorySize() {

        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        // Both values are widened to long before multiplying, so 4096-byte blocks times 1,000,000
        // free blocks gives 4,096,000,000 bytes instead of wrapping past the int range.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        long bytes = (blockSize * availableBlocks);
        return Formatter.formatFileSize(getApplicationContext(), bytes);
    }

    private String getCofidocDirSize() {
        File cofidocDir = getApplicationContext().getFilesDir();
        // Uses the external "cofidoc" folder only when external storage is both writable and
        // mounted; otherwise the app's internal files directory is measured. freeStorage repeats
        // the same choice, so both act on the same folder.
        if (Environment.getExternalStorageDirectory().canWrite()) {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                cofidocDir = new File(Environment.getExternalStorageDirectory().toString() + "/cofidoc");
            }
        }

        if (cofidocDir.exists()) {
            File[] files = cofidocDir.listFiles();
            long bytes = 0;
            // Sums only the direct entries of the folder; for a subdirectory entry, file.length()
            // does not include its contents.
            for (File file : files) {
                bytes += file.length();
            }
            return Formatter.formatFileSize(getApplicationContext(), bytes);
        } else {
            // A fixed literal here, whereas the other branch uses the locale-aware formatter.
            return "0 Mb";
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a cleanup is running, so the UI callback never runs against a
        // finished screen.
        if (threadIsRunning)
            return;

        // Goes to the default back behaviour, skipping TaxiActivity's press-twice-to-exit logic.
        callOnBackPressed();

    }

    public void freeStorage(View view) {

        if (!threadIsRunning) {

            findViewById(R.id.progressbar_freestorage).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_freestorage).setVisibility(View.GONE);

            // Set before the thread starts, so a second tap arriving before run() begins is still
            // rejected.
            threadIsRunning = true;
            new Thread(new Runnable() {
                public void run() {
                    ArrayList<String> imgToKeepInStorage = databaseUtils.getAllDocumentImgsDoNotDelete();

                    File cofidocDir = getApplicationContext().getFilesDir();
                    if (Environment.getExternalStorageDirectory().canWrite()) {
                        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                            cofidocDir = new File(Environment.getExternalStorageDirectory().toString() + "/cofidoc");
                        }
                    }

                    if (cofidocDir.exists()) {
                        File[] files = cofidocDir.listFiles();
                        for (File file : files) {
                            // The match is on the full path string, so kept entries must use the
                            // same form as cofidocDir plus the file name; a keep list holding
                            // "/x/cofidoc/a.jpg" protects only that exact path.
                            if (!imgToKeepInStorage.contains(file.getPath())) {
                                file.delete();
                            }
                        }
                    }

                    // View changes and the flag reset must happen on the UI thread, after every
                    // deletion has finished.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.progressbar_freestorage).setVisibility(View.GONE);
                            findViewById(R.id.btn_freestorage).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.txt_free)).setText(getAvailableExternalMemorySize());
                            ((TextView) findViewById(R.id.txt_used)).setText(getCofidocDirSize());

                            threadIsRunning = false;
                        }
                    });
                }
            }).start();
        }
    }
}
