/*
 * Starts the app on a Robolectric device outside the test suite. main runs the nested Device class
 * through JUnitCore, prints the trace of each failure, and exits with 1 if any run failed. Device
 * starts StubServer on a free port, points the app at it, reports a Wi-Fi network and grants the
 * app's runtime permissions. It then launches the launcher intent and every activity started after
 * it, printing and saving each screen. It stops once no screen has appeared for five seconds after
 * the last one.
 */
package com.dradedor.cofidoc;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not a test): the stand-in server on loopback, then the app's launcher activity on a
 * French, online Robolectric device whose user has granted the permissions the app asks for. The
 * app runs by itself; each screen it reaches is printed (its visible texts) and saved as a PNG in
 * target/screens. Run: mvn -q test-compile exec:exec@start
 */
public class StartApp {

    public static void main(String[] args) {
        // The exit code stays 0 unless at least one failure is reported.
        int code = 0;
        for (Failure failure : JUnitCore.runClasses(Device.class).getFailures()) {
            System.out.println(failure.getTrace());
            code = 1;
        }
        // The JUnit outcome becomes the process exit code, so the command that ran it can see a
        // failure.
        System.exit(code);
    }

    /**
     * The fr-rFR qualifier makes resources resolve in French, and native graphics make draw
     * produce real pixels for the PNG files.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "fr-rFR")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Device {
        @Test
        public void run() throws Exception {
            // Port 0 takes any free port; the app finds the server through the URL property set
            // from baseUrl.
            StubServer server = StubServer.start(0);
            System.setProperty("cofidoc.server.url", server.baseUrl());
            System.out.println("Stand-in server: " + server.baseUrl());
            Application app = RuntimeEnvironment.getApplication();
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The active network is given a Wi-Fi transport, so connectivity checks through
            // ConnectivityManager see the device as online.
            NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
            shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
            shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.CALL_PHONE,
                    android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // mkdirs also creates target when it is missing; its result is not checked.
            File screens = new File("target/screens");
            screens.mkdirs();
            // The walk starts from the same intent the home screen would use to open the app.
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            int count = 0;
            long quietUntil = 0;
            // The loop goes on while a started intent is waiting, or until five seconds pass after
            // the last screen; each new screen pushes that deadline back.
            while (intent != null || System.currentTimeMillis() < quietUntil) {
                // An intent with no component points outside the app, such as a permission
                // request; it is printed but not launched.
                if (intent != null && intent.getComponent() == null) {
                    System.out.println("== (outside the app: " + intent.getAction() + ")");
                } else if (intent != null) {
                    Class<?> cls = Class.forName(intent.getComponent().getClassName());
                    // Each started intent becomes a new activity that receives that intent, and
                    // the main looper is idled so posted work runs before the screen is captured.
                    Activity activity = (Activity) Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
                    shadowOf(Looper.getMainLooper()).idle();
                    // Files are numbered in the order the screens appear, for example
                    // 03-LoginActivity.png for the third screen.
                    show(activity, new File(screens, String.format("%02d-%s.png", ++count, cls.getSimpleName())));
                    quietUntil = System.currentTimeMillis() + 5000;
                }
                // The short sleep lets background threads move on before the looper is idled and
                // the next started activity is taken.
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(app).getNextStartedActivity();
            }
            // The server is stopped only after the walk ends, because the app may still call it
            // during the quiet period.
            server.stop();
        }

        private static void show(Activity activity, File png) throws Exception {
            View root = activity.getWindow().getDecorView();
            StringBuilder text = new StringBuilder();
            texts(root, text);
            System.out.println("== " + activity.getClass().getSimpleName() + " (" + png + ")" + text);
            // Each side is at least 1 pixel, because createBitmap rejects a zero width or height,
            // for example when nothing has been laid out.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG compression is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }

        private static void texts(View view, StringBuilder out) {
            // A view that is not shown is skipped together with its whole subtree.
            if (!view.isShown()) return;
            if (view instanceof TextView) {
                TextView tv = (TextView) view;
                // An empty field falls back to its hint, and input fields are printed in brackets,
                // so the printout tells typed values apart from labels.
                CharSequence s = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
                if (s != null && s.length() > 0)
                    out.append("\n  ").append(view instanceof EditText ? "[" + s + "]" : s);
            }
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
