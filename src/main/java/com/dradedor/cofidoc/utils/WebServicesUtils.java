package com.dradedor.cofidoc.utils;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;

import com.dradedor.cofidoc.BuildConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * HTTP calls to the server, always made off the main thread. The base URL (ending with "/") is the
 * Java system property cofidoc.server.url. Every request is a form POST (k=v&k=v); the queue push
 * sends the fields token, tableName and json (and file, the image in Base64, for a document), and
 * a create is answered with the new server id as plain text.
 */
public class WebServicesUtils {

    /**
     * Returns {status code, body} for every answer, the body of an error status included, and null
     * when no answer could be had.
     */
    public static String[] post(String path, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("cofidoc.server.url") + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
            connection.disconnect();
            return new String[]{String.valueOf(status), text};
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Device and app information for the infosUser field of the sync, as form-encoded JSON.
     */
    public static String getDefaultParams(Activity activity) {
        JSONObject infos = new JSONObject();
        try {
            infos.put("versionName", BuildConfig.VERSION_NAME);
            infos.put("versionCode", BuildConfig.VERSION_CODE);
            infos.put("android", Build.VERSION.RELEASE);
            infos.put("device", Build.MANUFACTURER + " " + Build.MODEL);
            return URLEncoder.encode(infos.toString(), "UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Sends one queue entry. Throws when the server does not answer 200, which stops the push.
     */
    public static void push(Activity activity, String tableName, String json, long objectsToPushId, String path) throws IOException {
        send(new DatabaseUtils(activity), tableName, json, objectsToPushId, path, "");
    }

    /**
     * Same as push, with the content of in sent along as the document's image.
     */
    public static void pushObjectWithFile(DatabaseUtils databaseUtils, String tableName, String json, long objectsToPushId, String path, FileInputStream in, long idRow) throws IOException {
        String file;
        try {
            file = Base64.encodeToString(readAll(in), Base64.NO_WRAP);
        } finally {
            in.close();
        }
        send(databaseUtils, tableName, json, objectsToPushId, path, "&file=" + URLEncoder.encode(file, "UTF-8"));
    }

    /**
     * After a create, the returned server id is stored on the row; then the queue entry is removed.
     */
    private static void send(DatabaseUtils databaseUtils, String tableName, String json, long objectsToPushId, String path, String file) throws IOException {
        SQLiteDatabase db = databaseUtils.getReadableDatabase();
        String token = databaseUtils.getUserToken(db);
        db.close();
        String body = String.format("token=%s&tableName=%s&json=%s", URLEncoder.encode(token, "UTF-8"), URLEncoder.encode(tableName, "UTF-8"), URLEncoder.encode(json, "UTF-8")) + file;
        String[] response = post(path, body);
        if (response == null || !response[0].equals("200"))
            throw new IOException("Push of " + tableName + " to " + path + " failed: " + (response == null ? "no answer" : response[0]));
        if (path.equals("mobileApi/create"))
            databaseUtils.updateServerID(objectsToPushId, response[1].trim());
        databaseUtils.deleteObjectToPushByID(objectsToPushId);
    }

    /**
     * Downloads and decodes an image; null on any failure.
     */
    public static Bitmap getBitmapFromURL(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
