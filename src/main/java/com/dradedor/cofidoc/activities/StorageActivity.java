/*
 * Shows the free space on external storage and the total size of the app's document folder. It
 * also lets the user delete the files in that folder that the database does not list as still
 * needed. freeStorage deletes them on a background thread. The threadIsRunning flag blocks a
 * second run and Back while it works. When deletion ends, the UI thread restores the button and
 * recomputes both sizes.
 */
package com.dradedor.cofidoc.activities;

import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.activities.base.BaseActivity;
import com.dradedor.cofidoc.utils.DatabaseUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Activity permettant de montrer à l'utilisateur le stoakgte utiliser par les documents sur son téléphone
 */

public class StorageActivity extends BaseActivity {

    private DatabaseUtils databaseUtils;
    /**
     * True from the start of a deletion until its UI update on the main thread resets it.
     */
    private boolean threadIsRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.manageColors();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage);
        Toolbar toolbar = findViewById(R.id.toolbar_storage);
        toolbar.setTitle(R.string.storage);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setSupportActionBar(toolbar);

        // The action bar exists here because setSupportActionBar has just been called.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        databaseUtils = new DatabaseUtils(getApplicationContext());
        TextView txtFree = findViewById(R.id.txt_free);
        txtFree.setText(getAvailableExternalMemorySize());
        TextView txtUsed = findViewById(R.id.txt_used);
        txtUsed.setText(getCofidocDirSize());
        threadIsRunning = false;
    }

    private String getAvailableExternalMemorySize() {

        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Both values are cast to long before multiplying so the product does not overflow int:
        // 4096-byte blocks times 1,000,000 blocks gives 4,096,000,000, which is past the int
        // range.
        long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
        return Formatter.formatFileSize(getApplicationContext(), bytesAvailable);

    }

    private String getCofidocDirSize(){
        // Defaults to internal app storage and switches to the external cofidoc folder only when
        // external storage is writable and mounted. freeStorage picks its folder by the same rule.
        File cofidocFile = getApplicationContext().getFilesDir();
        if(Environment.getExternalStorageDirectory().canWrite() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            cofidocFile = new File(Environment.getExternalStorageDirectory().toString()+"/cofidoc");

        if(cofidocFile.exists()){
            // Only direct entries are summed; the contents of subfolders are not walked.
            File[] allCofidocFile = cofidocFile.listFiles();
            long length = 0;
            for(File cFile : allCofidocFile)
                length += cFile.length();

            return Formatter.formatFileSize(getApplicationContext(), length);
        }else{
            // A fixed label is used here instead of the output of formatFileSize.
            return "0 Mb";
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow goes through onBackPressed so it is blocked the same way while
        // deleting.
        if(id == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Supprime des documents pour libérer du stockage
     */
    public void freeStorage(View v){
        if(!threadIsRunning) {
            threadIsRunning = true;
            findViewById(R.id.progressbar_freestorage).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_freestorage).setVisibility(View.GONE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Paths are matched as exact strings against File.getPath(), so stored paths
                    // must have the same form to be kept.
                    ArrayList<String> documentToNotDelete = databaseUtils.getAllDocumentImgsDoNotDelete();
                    File cofidocFile = getApplicationContext().getFilesDir();
                    if(Environment.getExternalStorageDirectory().canWrite() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                        cofidocFile = new File(Environment.getExternalStorageDirectory().toString()+"/cofidoc");

                    if(cofidocFile.exists()){
                        // Deletes each direct entry whose path is not in the keep list; delete
                        // fails and leaves a folder in place if that folder is not empty.
                        for(File cFile : cofidocFile.listFiles()){
                           if(!documentToNotDelete.contains(cFile.getPath()))
                            cFile.delete();
                        }
                    }
                    // Runs on the UI thread after deletion. The sizes are recomputed from disk,
                    // and the flag is reset last so back and a new run stay blocked until then.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.progressbar_freestorage).setVisibility(View.GONE);
                            findViewById(R.id.btn_freestorage).setVisibility(View.VISIBLE);
                            TextView txtFree = findViewById(R.id.txt_free);
                            txtFree.setText(getAvailableExternalMemorySize());
                            TextView txtUsed = findViewById(R.id.txt_used);
                            txtUsed.setText(getCofidocDirSize());
                            threadIsRunning = false;
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a deletion thread is running.
        if(threadIsRunning)
            return;
        super.onBackPressed();
    }
}
