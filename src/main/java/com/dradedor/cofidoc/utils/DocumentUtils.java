package com.dradedor.cofidoc.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.dradedor.cofidoc.models.Document;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Image files of the documents: creation, copy, display, camera and gallery results.
 */
public class DocumentUtils {

    /**
     * Creates a new, empty image file in the folder that the storage screens measure and clean:
     * the external "cofidoc" folder when external storage is writable and mounted, the app files
     * dir otherwise. The name is used by no file and by no DOCUMENT row.
     */
    public static File createFile(DatabaseUtils databaseUtils, Context context) throws IOException {
        File dir = context.getFilesDir();
        if (Environment.getExternalStorageDirectory().canWrite() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            dir = new File(Environment.getExternalStorageDirectory().toString() + "/cofidoc");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create folder " + dir.getPath());
        }

        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(dir, name + ".jpg");
        for (int i = 1; file.exists() || databaseUtils.isDocumentWithThisUri(Uri.fromFile(file)); i++) {
            file = new File(dir, name + "_" + i + ".jpg");
        }
        if (!file.createNewFile()) {
            throw new IOException("Cannot create file " + file.getPath());
        }
        return file;
    }

    public static void copyFile(String srcPath, String dstPath) throws IOException {
        try (InputStream in = new FileInputStream(srcPath);
             OutputStream out = new FileOutputStream(dstPath)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Shows the document's image in target. Without a readable local copy the image is downloaded
     * on a worker thread, saved, recorded in the database and written into document.fichierLocal
     * before it is shown. A null document does nothing.
     */
    public static void afficherDocument(Document document, ImageView target, Activity activity) {
        if (document == null) {
            return;
        }
        if (document.fichierLocal != null && !document.fichierLocal.equals("")) {
            Bitmap bitmap = BitmapUtils.rotateIfNeeded(Uri.parse(document.fichierLocal), null, activity);
            if (bitmap != null) {
                target.setImageBitmap(bitmap);
                return;
            }
        }

        Context context = activity.getApplicationContext();
        new Thread(() -> {
            DatabaseUtils databaseUtils = new DatabaseUtils(context);
            SQLiteDatabase database = databaseUtils.getReadableDatabase();
            String token = databaseUtils.getUserToken(database);
            database.close();
            String[] response = WebServicesUtils.post("mobileApi/getDocument", String.format("token=%s&documentId=%s", token, document.serverId));

            if (response != null && response[0].equals(String.valueOf(HttpURLConnection.HTTP_OK))) {
                Bitmap bitmap = WebServicesUtils.getBitmapFromURL(response[1]);
                String path = BitmapUtils.saveBitmapToFile(bitmap, context);
                if (path != null) {
                    document.fichierLocal = path;
                    databaseUtils.updateDocumentByServerID(document, true);
                    activity.runOnUiThread(() -> target.setImageBitmap(bitmap));
                }
            }
        }).start();
    }

    /**
     * Removes a stored document that its slot no longer holds: its image file, and its row when it
     * never reached the server (a synced one is deleted by its server id by the caller).
     */
    public static void deleteStoredDocument(DatabaseUtils databaseUtils, Document stored) {
        if (stored == null)
            return;
        if (stored.fichierLocal != null)
            new File(stored.fichierLocal).delete();
        if (stored.serverId <= 0)
            databaseUtils.deleteDocument(stored, false);
    }

    /**
     * The camera wrote into the file of imageUri (document.fichierLocal): turns it upright,
     * recompresses it in place and returns it.
     */
    public static Bitmap manageCameraPhotoResult(Document document, Uri imageUri, Intent data, Context context) {
        Bitmap bitmap = BitmapUtils.rotateIfNeeded(imageUri, data, context);
        BitmapUtils.compressBitmap(new File(document.fichierLocal), bitmap);
        return bitmap;
    }

    /**
     * Writes the picked image into target, scaled down to 1200 px wide when wider, and returns it;
     * null when it cannot be decoded.
     */
    public static Bitmap manageGalleryPhotoResult(Intent data, File target, Context context) throws IOException {
        Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), data.getData());
        if (bitmap == null) {
            return null;
        }
        if (bitmap.getWidth() > 1200) {
            float ratio = (float) 1200 / bitmap.getWidth();
            bitmap = Bitmap.createScaledBitmap(bitmap, 1200, (int) (bitmap.getHeight() * ratio), false);
        }
        BitmapUtils.compressBitmap(target, bitmap);
        return bitmap;
    }
}
