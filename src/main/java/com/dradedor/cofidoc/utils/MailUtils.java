/*
 * Sends a bug report by email with a copy of the app's SQLite database attached. sendBugReportMail
 * shows a confirmation dialog; on "yes" it builds a send intent, copies the COFIDOC_DB file into
 * the app's files directory as "DATABASE", shares it through a FileProvider content URI and opens
 * an app chooser. Any failure along the way ends in an error toast instead of a crash.
 */
package com.dradedor.cofidoc.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dradedor.cofidoc.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class MailUtils {

    /**
     * The negative button's handler is empty; the dialog closes on its own and no mail is
     * prepared.
     */
    public void sendBugReportMail(Context context) {
        new AlertDialog.Builder(context).setTitle(context.getString(R.string.action_report))
                .setMessage("Veuillez choisir une application de mail pour contacter notre support. Veillez à ne pas supprimer le fichier attaché.")
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    doSendBugReportMail(context);
                    dialog.dismiss();
                }).setNegativeButton(android.R.string.no, (dialog, which) -> {
                }).show();
    }

    private void doSendBugReportMail(Context context) {
        final String packageName = context.getPackageName();

        DatabaseUtils databaseUtils = new DatabaseUtils(context);

        // These keys are seeded with an empty string, so before they are set the subject reads
        // "Rapport de bug -  " with nothing after the dash.
        String nom = databaseUtils.getUserData("user_nom");
        String prenom = databaseUtils.getUserData("user_prenom");

        String subject = "Rapport de bug" + " - " + nom + " " + prenom;

        // Html.fromHtml turns each <br> into a line break, and toString drops any styling, leaving
        // plain text with blank lines for the user to fill in.
        CharSequence body = Html.fromHtml("Bonjour," +
                "<br><br> Je rencontre le bug suivant:<br><br><br>" +
                "Merci de vérifier mes données.");
        final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);

        intent.putExtra(Intent.EXTRA_TEXT, body.toString());

        ArrayList<Uri> uris = new ArrayList<>();

        // convert from paths to Android friendly Parcelable Uri's

        try {
            File dbFile = new File(context.getDatabasePath("COFIDOC_DB"), "");

            // If the database file is missing, the user gets an error toast and the chooser never
            // opens.
            if (!dbFile.exists()) {
                Toast.makeText(context, context.getString(R.string.snackbar_erreur), Toast.LENGTH_SHORT).show();
                return;
            }
            // The copy always goes to the same name in the files directory, so each report
            // overwrites the previous copy.
            final File file = new File(context.getFilesDir(), "DATABASE");
            copy(dbFile, file);
            // The authority must match the FileProvider declared for this package, and the file
            // must lie under one of its configured paths; otherwise this throws and the catch
            // below shows the error toast.
            final Uri uri = FileProvider.getUriForFile(context, packageName + ".provider", file);
            uris.add(uri);

            if (uris.size() > 0) {
                // The read-permission flag lets the mail app chosen by the user open the content
                // URI without needing the app's own storage access.
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .setType("text/plain");
            } else {
                intent.setType("vnd.android.cursor.dir/email");
            }
            context.startActivity(Intent.createChooser(intent, "Envoi du mail..."));

        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.snackbar_erreur), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies src to dst in 1024-byte chunks, creating dst or overwriting it. The loop ends when
     * read returns -1 at end of file. Both streams are closed even if the copy fails, and any
     * IOException is passed on to the caller.
     */
    public void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }
}
