package com.dradedor.cofidoc.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decoding, rotating and writing of the document images.
 */
public class BitmapUtils {

    private static final int JPEG_QUALITY = 80;

    /**
     * Decodes the file at uri's path (a file: URI or a bare path) and turns it upright according to
     * its EXIF orientation. Returns null when the file is missing or cannot be decoded. data is not
     * read: gallery images have already been copied to uri.
     */
    public static Bitmap rotateIfNeeded(Uri uri, Intent data, Context context) {
        String path = uri.getPath();
        if (path == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }

        int orientation;
        try {
            orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            return bitmap;
        }

        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            default:
                return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Overwrites file with bitmap as JPEG. A null bitmap leaves the file alone. Returns whether the
     * file was written.
     */
    public static boolean compressBitmap(File file, Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes bitmap as JPEG into a new file of the documents folder and returns its path, or null
     * for a null bitmap or a failed write.
     */
    public static String saveBitmapToFile(Bitmap bitmap, Context context) {
        if (bitmap == null) {
            return null;
        }
        try {
            File file = DocumentUtils.createFile(new DatabaseUtils(context), context);
            if (!compressBitmap(file, bitmap)) {
                file.delete();
                return null;
            }
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
