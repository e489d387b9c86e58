package net.dorrerex.antepguide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendStub;

/**
 * Plays Android's part for the app under Robolectric: points the app at the backend replacement
 * (started once per JVM unless -Dapi.base.url names one), starts the manifest's providers as the
 * system would, follows the activities the app starts, and waits for the network.
 */
public final class Host {

    private Host() {
    }

    /** Call first in each test (before any app class reads APIClient). */
    public static void start() throws java.io.IOException {
        // Retrofit and OkHttp pick their Android platform by this name, as on a device: callbacks
        // then run on the main looper.
        System.setProperty("java.vm.name", "Dalvik");
        if (System.getProperty("api.base.url") == null) {
            BackendStub stub = BackendStub.start(0);
            System.setProperty("api.base.url", "http://127.0.0.1:" + stub.port());
        }
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "net.dorrerex.antepguide.firebaseinitprovider");
        Robolectric.setupContentProvider(FacebookInitProvider.class, "net.dorrerex.antepguide.FacebookInitProvider");
        Robolectric.setupContentProvider(PicassoProvider.class, "net.dorrerex.antepguide.com.squareup.picasso");
    }

    /** The base URL of the backend the app talks to. */
    public static String backend() {
        return System.getProperty("api.base.url");
    }

    /** Creates, starts and resumes the activity that {@code from} started last, as the system would. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null)
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null)
            throw new AssertionError("no activity was started by " + from.getClass().getSimpleName());
        return launch(next);
    }

    public static Activity launch(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until {@code done} holds: network answers arrive on other threads. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the visible TextViews (buttons, tabs and fields included) under {@code root}. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }
}
