package com.dradedor.cofidoc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.FileProvider;

import com.dradedor.cofidoc.activities.LoginActivity;
import com.dradedor.cofidoc.models.Patient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the stand-in server runs in-process on a free loopback port, the app
 * points at it through the cofidoc.server.url property, the device is on wifi and in French.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public abstract class JobTest {
    protected StubServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        System.setProperty("cofidoc.server.url", server.baseUrl());
        context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Library state that outlives a test in this process: the screens AppCompat recreates when
     * the app switches its night mode (login: off, kiné screens: on), which the system would have
     * destroyed long ago, and FileProvider's folders of an earlier test's app.
     */
    @Before
    @After
    public void forgetOtherTests() {
        forgetOtherScreens();
        forget(FileProvider.class, "sCache");
    }

    protected static void forgetOtherScreens() {
        forget(AppCompatDelegate.class, "sActivityDelegates");
    }

    private static void forget(Class<?> owner, String field) {
        try {
            Field cache = owner.getDeclaredField(field);
            cache.setAccessible(true);
            Object value = cache.get(null);
            if (value instanceof Map) ((Map<?, ?>) value).clear();
            else ((Collection<?>) value).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, letting the app's worker threads go on, until the condition holds (10 s at most). */
    protected void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not reached in 10 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the next activity that the app starts and returns its intent. */
    protected Intent nextStartedIntent() {
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf((android.app.Application) context).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Creates, starts and resumes the activity of the intent, as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(cls, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Launches the next activity that the app starts; checks that it is of the given class. */
    protected <T extends Activity> T launchNext(Class<T> expected) {
        Intent intent = nextStartedIntent();
        assertNotNull(intent.getComponent());
        if (!intent.getComponent().getClassName().equals(expected.getName()))
            fail("expected " + expected.getName() + " but " + intent.getComponent().getClassName() + " was started");
        return launch(intent);
    }

    /** Logs in through the login screen and returns the intent of the screen it opens. */
    protected Intent login(String login) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.input_login)).setText(login);
        ((EditText) activity.findViewById(R.id.input_password)).setText("motdepasse");
        activity.findViewById(R.id.button_connexion).performClick();
        return nextStartedIntent();
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An active patient, not saved yet. */
    protected static Patient patient(String nom) {
        Patient patient = new Patient();
        patient.nom = nom;
        patient.prenom = "Jean";
        patient.statut = "actif";
        patient.commentaire = "";
        return patient;
    }

    /** Lays the screen out, so that lists have their rows. */
    protected static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** The first view under view that shows exactly that text, or null. */
    protected static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
