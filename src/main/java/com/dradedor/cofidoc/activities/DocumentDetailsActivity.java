/*
 * Displays one document received through the intent and lets the user share its image file or
 * delete it. The image comes from the local file path when that path can be decoded. Otherwise a
 * worker thread asks the server for the document, downloads the image and saves it to a file, then
 * records the new path in the database and shows it. A not-found, unauthorized or missing response
 * ends the screen. Unauthorized also resets the local database and opens the login screen. Sharing
 * depends on the local path, so it only works once a file exists.
 */
package com.dradedor.cofidoc.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.activities.base.BaseActivity;
import com.dradedor.cofidoc.models.Document;
import com.dradedor.cofidoc.utils.BitmapUtils;
import com.dradedor.cofidoc.utils.CRUDenum;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.dradedor.cofidoc.utils.WebServicesUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.net.HttpURLConnection;

public class DocumentDetailsActivity extends BaseActivity {

    /**
     * Comes from the intent and may be null, in which case no title, image or delete button is set
     * up; its fichierLocal is filled in after a download.
     */
    private Document document;
    private DatabaseUtils databaseUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.manageColors();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_details);

        document = (Document) getIntent().getSerializableExtra("Document");

        //definir la toolbar comme étant l'action bar
        Toolbar toolbar = findViewById(R.id.toolbar_document_details);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        if(document != null){
            toolbar.setTitle(document.genre);
            getSupportActionBar().setTitle(document.genre);
            afficherDocument(document);

            final FloatingActionButton fabDelete    = findViewById(R.id.floatingbutton_delete_document);

            fabDelete.setOnClickListener(v -> {
                int message;
                // The confirmation text differs according to the document's isSync flag; only the
                // Yes button goes on to delete.
                if(!this.document.isSync){
                    message = R.string.message_delete_document_sync_needed;
                }
                else {
                    message = R.string.message_delete_document_no_sync_needed;
                }
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.action_delete_document))
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                            deleteDocument();
                        })
                        .setNegativeButton(android.R.string.no, (dialog, which) -> {
                            //do nothing
                        })
                        .setIcon(R.drawable.ic_delete_forever_black_24dp)
                        .show();
            });

            databaseUtils = new DatabaseUtils(getApplicationContext());

            // The delete button gets the taxi accent color when the stored user genre is TAXI;
            // otherwise it keeps the layout's tint.
            if (databaseUtils.getUserGenre().equals("TAXI")) {
                fabDelete.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccentTaxi)));
            }
        }
    }

    private void deleteDocument() {
        // Besides the document itself, any queued ADD and UPDATE push entries for this document id
        // are removed, so no pending push for it is left behind.
        databaseUtils.deleteDocument(document, true);
        databaseUtils.deleteObjectToPush("DOCUMENT", document.id, CRUDenum.ADD);
        databaseUtils.deleteObjectToPush("DOCUMENT", document.id, CRUDenum.UPDATE);
        finish();
    }

    private void afficherDocument(Document document)
    {
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // A non-empty local path is tried first; if decoding returns null or throws, the code
        // falls through to the server download below instead of failing.
        if(document.fichierLocal != null && !document.fichierLocal.equals("")) {
            try{
                bitmap = BitmapUtils.rotateIfNeeded(Uri.parse(document.fichierLocal), null, this);
                if(bitmap != null){
                    final ImageView imageView = findViewById(R.id.image_document);
                    imageView.setImageBitmap(bitmap);
                    imageView.setVisibility(View.VISIBLE);
                    findViewById(R.id.progressbar_document_details).setVisibility(View.GONE);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        new Thread(() -> {
            // Preparing a Looper lets this worker thread show the Toasts in the not-found and
            // unreachable branches, since Android needs a Looper on the calling thread to create a
            // Toast.
            Looper.prepare();
            DatabaseUtils databaseUtils = new DatabaseUtils(getApplicationContext());
            SQLiteDatabase database = databaseUtils.getReadableDatabase();
            String token = databaseUtils.getUserToken(database);
            // The response is read as an array whose first entry is the HTTP status code as text
            // and, on success, whose second entry is the URL handed to getBitmapFromURL; for
            // example a 200 answer gives response[0] equal to "200".
            String[] response = WebServicesUtils.post("mobileApi/getDocument", String.format("token=%s&documentId=%s", token, document.serverId));

            if(response != null && response[0].equals(String.valueOf(HttpURLConnection.HTTP_OK))) {
                // The saved file path replaces fichierLocal; a null result means the download or
                // the save failed and leads to the error branch below.
                document.fichierLocal = BitmapUtils.saveBitmapToFile(WebServicesUtils.getBitmapFromURL(response[1]), getApplicationContext());

                if(document.fichierLocal != null) {
                    // The new path is written back by server id so the database record points at
                    // the downloaded file.
                    databaseUtils.updateDocumentByServerID(document, true);

                    runOnUiThread(() -> {
                        // The first decode checks that the saved file can be read; if it cannot,
                        // the user is told and the screen goes back.
                        Bitmap bitmapFirstPass = BitmapUtils.rotateIfNeeded(Uri.parse(document.fichierLocal), null, this);
                        if(bitmapFirstPass == null){
                            Toast.makeText(getApplicationContext(),
                                    "Une erreur s'est produite lors du téléchargement du document",
                                    Toast.LENGTH_SHORT).show();
                            onBackPressed();
                            return;
                        }
                        File file = new File(document.fichierLocal);
                        // The file is compressed from the decoded bitmap and then decoded again,
                        // so the image shown is the one read from the compressed file.
                        BitmapUtils.compressBitmap(file, bitmapFirstPass);

                        Bitmap bitmapSecondPass = BitmapUtils.rotateIfNeeded(Uri.parse(document.fichierLocal), null,
                                this);
                        ImageView imageView = findViewById(R.id.image_document);
                        imageView.setImageBitmap(bitmapSecondPass);
                        imageView.setVisibility(View.VISIBLE);
                        findViewById(R.id.progressbar_document_details).setVisibility(View.GONE);
                    });
                }
                else {
                    runOnUiThread(() -> {
                        Toast.makeText(getApplicationContext(),
                                "Une erreur s'est produite lors du téléchargement du document",
                                Toast.LENGTH_SHORT).show();
                        onBackPressed();
                    });
                }

            }
            //le document n'existe plus sur le serveur
            else if(response != null && response[0].equals(String.valueOf(HttpURLConnection.HTTP_NOT_FOUND))) {
                Toast.makeText(getApplicationContext(), "Ce document n'est plus disponible", Toast.LENGTH_LONG).show();
                finish();
            }
            //erreur d'authentification
            else if (response != null && response[0].equals(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
                // A 401 clears the local database and opens the login screen with the desactive
                // extra; FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing login
                // screen in the back stack.
                databaseUtils.resetDatabase(database);
                Intent myIntent = new Intent(getApplicationContext(), LoginActivity.class);
                myIntent.putExtra("desactive", true);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
            }
            //le serveur est inaccessible
            else {
                // Any other status, or a null response, is treated as an unreachable server.
                Toast.makeText(getApplicationContext(), "Serveur inaccessible", Toast.LENGTH_LONG).show();
                finish();
            }
            // The readable database opened at the start of the thread is closed after whichever
            // branch ran.
            database.close();
        }).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        // The menu is cleared before inflating so that only the document menu's items are shown.
        getMenuInflater().inflate(R.menu.menu_document, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_share_document:
                // The path stays null or empty until a download has been saved, so sharing has to
                // wait for it.
                if(document.fichierLocal != null && !document.fichierLocal.equals("")) {
                    try
                    {
                        // The file is shared as a FileProvider content URI whose authority is the
                        // package name plus .provider, because a raw file path cannot be handed to
                        // other apps; any failure is logged to Crashlytics instead of crashing.
                        Intent share = new Intent();
                        share.setAction(Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                                getApplicationContext(), getPackageName() + ".provider", new File(document.fichierLocal)));

                        share.setType("image/*");
                        startActivity(Intent.createChooser(share,
                                getResources().getString(R.string.action_share_document)));

                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                else{
                    Toast.makeText(getApplicationContext(),
                            "Veuillez attendre la fin du téléchargement pour partager le document",
                            Toast.LENGTH_SHORT)
                            .show();
                }
                return true;

            case android.R.id.home:
                // The up arrow calls the base onBackPressed directly and then falls through to the
                // default item handling.
                super.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
