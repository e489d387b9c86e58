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

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import backend.BackendStub;
import net.dorrerex.antepguide.API.APIClient;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;

/**
 * Plays Android's part for the app under Robolectric: points the app at the backend replacement
 * (started once per JVM unless -Dapi.base.url names one), starts the manifest's providers as the
 * system would, follows the activities the app starts, and waits for the network.
 */
public final class Host {

    /** Path part -> what the network answers instead of the backend: an HTTP status, or 0 for a dropped connection. */
    private static final Map<String, Integer> BROKEN = new ConcurrentHashMap<>();
    private static final Interceptor BREAKER = chain -> {
        for (Map.Entry<String, Integer> broken : BROKEN.entrySet())
            if (chain.request().url().encodedPath().contains(broken.getKey())) {
                if (broken.getValue() == 0)
                    throw new IOException("connection dropped");
                return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                        .code(broken.getValue()).message("broken")
                        .body(ResponseBody.create(MediaType.get("application/json"), "{}")).build();
            }
        return chain.proceed(chain.request());
    };

    private Host() {
    }

    /** Call first in each test (before any app class reads APIClient). */
    public static void start() throws IOException {
        // Retrofit and OkHttp pick their Android platform by this name, as on a device: callbacks
        // then run on the main looper.
        System.setProperty("java.vm.name", "Dalvik");
        if (System.getProperty("api.base.url") == null) {
            BackendStub stub = BackendStub.start(0);
            System.setProperty("api.base.url", "http://127.0.0.1:" + stub.port());
        }
        BROKEN.clear();
        Retrofit app = APIClient.getClient();
        OkHttpClient client = (OkHttpClient) app.callFactory();
        if (!client.interceptors().contains(BREAKER))
            try {
                Field retrofit = APIClient.class.getDeclaredField("retrofit");
                retrofit.setAccessible(true);
                retrofit.set(null, app.newBuilder().client(client.newBuilder().addInterceptor(BREAKER).build()).build());
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "net.dorrerex.antepguide.firebaseinitprovider");
        Robolectric.setupContentProvider(FacebookInitProvider.class, "net.dorrerex.antepguide.FacebookInitProvider");
        Robolectric.setupContentProvider(PicassoProvider.class, "net.dorrerex.antepguide.com.squareup.picasso");
    }

    /**
     * Until the next start(), the network answers the app's calls whose path contains {@code path} with
     * {@code status} and an empty JSON body, or, with 0, drops the connection (the call's onFailure).
     */
    public static void breakCalls(String path, int status) {
        BROKEN.put(path, status);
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

    /** Waits until the app's calls to the backend are answered and their callbacks have run. */
    public static void settle() {
        OkHttpClient client = (OkHttpClient) APIClient.getClient().callFactory();
        waitFor(() -> client.dispatcher().runningCallsCount() == 0);
        ShadowLooper.idleMainLooper();
    }

    /** Records what the adapter of {@code list} is told from now on: "inserted 3+10", "changed 3+10" or "reset". */
    public static List<String> adapterEvents(RecyclerView list) {
        List<String> events = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                events.add("reset");
            }

            @Override
            public void onItemRangeChanged(int start, int count) {
                events.add("changed " + start + "+" + count);
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                events.add("inserted " + start + "+" + count);
            }
        });
        return events;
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
