/*
 * Robolectric tests that open each services screen, mostly by tapping its tile on MainActivity,
 * then drive its views and wait through Host until the screen shows an answer before checking
 * texts, selections, visibility and started intents. Google Maps and Play services are replaced
 * inside the process. RecordingMap answers map calls through dynamic proxies and logs each call's
 * name and first argument. pharmaciesMyLocation binds Binder objects that answer the location
 * client's service lookup. The helpers openService, text, type and select are shared by several
 * tests, and they idle the main looper where views update later.
 */
package net.dorrerex.antepguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.internal.GetServiceRequest;
import com.google.android.gms.common.internal.IGmsCallbacks;
import com.google.android.gms.common.internal.IGmsServiceBroker;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.location.zzao;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import net.dorrerex.antepguide.UI.Activities.CurrenciesExchangeActivity;
import net.dorrerex.antepguide.UI.Activities.MainActivity;
import net.dorrerex.antepguide.UI.Activities.NewsActivity;
import net.dorrerex.antepguide.UI.Activities.SplashScreen;
import net.dorrerex.antepguide.UI.Activities.PharmaciesActivity;
import net.dorrerex.antepguide.UI.Activities.TranslationsActivity;
import net.dorrerex.antepguide.UI.Activities.WeatherActivity;
import net.dorrerex.antepguide.UI.Fragments.ServicesFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The services tab's screens (translate, pharmacies, currencies, news, weather), and the "Article" push. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    @Before
    public void setUp() throws Exception {
        // Host.start runs before each test, ahead of any activity being built.
        Host.start();
    }

    /** Opens MainActivity (page 0, the services tab) and taps the tile titled {@code title}. */
    private Activity openService(int title) {
        // setup() takes the activity through create, start and resume. Idling the main looper then
        // lets the services recycler lay out its tiles before they are searched.
        Activity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView tiles = main.findViewById(R.id.services_recyclerView);
        String text = main.getString(title);
        // Only tiles the RecyclerView has attached as children are searched, so a tile that was
        // never laid out ends in the AssertionError below, even when the adapter has it.
        for (int i = 0; i < tiles.getChildCount(); i++) {
            View tile = tiles.getChildAt(i);
            if (text.equals(((TextView) tile.findViewById(R.id.services_title)).getText().toString())) {
                tile.performClick();
                // The tile click starts the service's screen, and the caller gets whatever
                // Host.follow returns for main after that click, which the tests treat as the
                // opened service activity.
                return Host.follow(main);
            }
        }
        throw new AssertionError("no tile " + text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void select(Spinner spinner, int position) {
        // What setSelection sets off can be scheduled for later. Idling lets that layout pass and
        // any selection callback run before the test reads the spinner or clicks again.
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void translateShowsTextAndDetectedLanguage() {
        Activity screen = openService(R.string.service_translate_text);
        assertEquals(TranslationsActivity.class, screen.getClass());
        EditText input = screen.findViewById(R.id.translate_toTranslateText_editText);
        Spinner detected = screen.findViewById(R.id.translate_spinner1);
        Spinner target = screen.findViewById(R.id.translate_spinner2);
        View button = screen.findViewById(R.id.translate_button);

        // No text: a warning, no request.
        button.performClick();
        // With no text the screen shows a toast and leaves the progress bar hidden, which the test
        // takes as no request having been sent.
        assertEquals(screen.getString(R.string.no_text_to_translate_text), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.translate_progressBar).getVisibility());

        // The target starts as Turkish; English text is detected as English.
        input.setText("good morning");
        button.performClick();
        // The answer arrives later, so waitFor polls the output field. The detected spinner is at
        // 2 for English here, and later at 1 for Turkish and 0 for Arabic, so the test assumes the
        // order Arabic, Turkish, English.
        Host.waitFor(() -> text(screen, R.id.translate_translatedText_editText).equals("iyi sabah"));
        assertEquals(2, detected.getSelectedItemPosition());

        // In that order target position 1 is Arabic, so the Turkish word has to come back in
        // Arabic.
        select(target, 1);
        input.setText("teşekkürler");
        button.performClick();
        Host.waitFor(() -> text(screen, R.id.translate_translatedText_editText).equals("شكرا"));
        assertEquals(1, detected.getSelectedItemPosition());

        // Position 2 is English, so the Arabic phrase has to come back in English and be detected
        // as Arabic (position 0).
        select(target, 2);
        input.setText("مرحبا صديق");
        button.performClick();
        Host.waitFor(() -> text(screen, R.id.translate_translatedText_editText).equals("hello friend"));
        assertEquals(0, detected.getSelectedItemPosition());
        // The progress bar has to be hidden again once the last answer is shown.
        assertEquals(View.GONE, screen.findViewById(R.id.translate_progressBar).getVisibility());
    }

    /** The maps service's answer to getMapAsync: a map whose calls are recorded. */
    private static final class RecordingMap {
        /**
         * Each entry is {method name, first argument}, with null for a call that has no arguments.
         */
        final List<Object[]> calls = new ArrayList<>();
        /**
         * The GoogleMap wraps a proxy delegate, so every map method the screen calls lands in the
         * handler below instead of a real map.
         */
        final GoogleMap map = new GoogleMap((IGoogleMapDelegate) Proxy.newProxyInstance(
                IGoogleMapDelegate.class.getClassLoader(), new Class<?>[]{IGoogleMapDelegate.class},
                (proxy, method, args) -> {
                    calls.add(new Object[]{method.getName(), args == null ? null : args[0]});
                    // A boolean-returning delegate method gets FALSE because unboxing a null would
                    // throw. Every other method gets null, so only calls whose result the screen
                    // ignores, or object results, can pass through here.
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }));

        /**
         * Each camera factory call returns its own argument array, wrapped. A camera move to the
         * overview is then recorded as {LatLng(37.0596373, 37.3190041), 10f}, read back as
         * (target, zoom).
         */
        RecordingMap() {
            // What MapsInitializer sets up when the service is there: camera updates as (target, zoom).
            CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) Proxy.newProxyInstance(
                    ICameraUpdateFactoryDelegate.class.getClassLoader(), new Class<?>[]{ICameraUpdateFactoryDelegate.class},
                    (proxy, method, args) -> ObjectWrapper.wrap(args)));
        }

        Object last(String name) {
            // Scans newest first and returns the first argument of the latest call with that name.
            // It gives null when there was no such call, which looks the same as a call whose
            // first argument was null.
            for (int i = calls.size() - 1; i >= 0; i--)
                if (calls.get(i)[0].equals(name))
                    return calls.get(i)[1];
            return null;
        }

        /** The (target, zoom) of the last camera move. */
        Object[] camera() {
            // animateCamera's recorded argument is the wrapped camera update, and unwrapping it
            // gives the factory's argument array. Index 0 is the target LatLng and index 1 the
            // zoom.
            return (Object[]) ObjectWrapper.unwrap((IObjectWrapper) last("animateCamera"));
        }
    }

    @Test
    public void pharmaciesListAndMap() {
        PharmaciesActivity screen = (PharmaciesActivity) openService(R.string.pharmacies_text);
        RecyclerView list = screen.findViewById(R.id.maps_recyclerView);
        // The list fills once the pharmacies answer arrives. Waiting for a first attached child
        // also makes sure row views exist to read.
        Host.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        // All five pharmacies are listed. The second row (index 1) is the one checked and tapped
        // below.
        assertEquals(5, list.getAdapter().getItemCount());
        View second = list.getChildAt(1);
        assertEquals("صيدلية الحياة", ((TextView) second.findViewById(R.id.map_itemTitle)).getText().toString());
        assertEquals("+903422150022", ((TextView) second.findViewById(R.id.map_itemPhone)).getText().toString());
        assertEquals("شهيد كامل، قرب الجامع الكبير", ((TextView) second.findViewById(R.id.map_itemAddress)).getText().toString());
        // getLatestDialog is non-null only if the screen showed a dialog earlier, and that dialog
        // must be closed once the list is in.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        RecordingMap map = new RecordingMap();
        // onMapReady is called directly with the recording map, so no map fragment has to load.
        // The screen answers by moving the camera to the overview at zoom 10.
        screen.onMapReady(map.map);
        assertEquals(new LatLng(37.0596373, 37.3190041), map.camera()[0]);
        assertEquals(10f, map.camera()[1]);

        second.performClick();
        MarkerOptions marker = (MarkerOptions) map.last("addMarker");
        assertEquals("صيدلية الحياة", marker.getTitle());
        assertEquals(new LatLng(37.0702, 37.3701), marker.getPosition());
        assertEquals(new LatLng(37.0702, 37.3701), map.camera()[0]);
        assertEquals(12f, map.camera()[1]);
        // The row tap must end in clear, addMarker, animateCamera as its last three calls, which
        // is why "clear" is looked for three entries from the end. The marker and camera go to the
        // pharmacy's position, and the zoom goes up from 10 to 12.
        assertEquals("clear", map.calls.get(map.calls.size() - 3)[0]);

        View pane = screen.findViewById(R.id.map_relativeLayout);
        screen.findViewById(R.id.maps_title).performClick();
        // A tap on the title toggles the map pane's weight, and 600 ms of looper time lets the
        // resize finish. The first tap grows the pane to 3.5 and the second brings it back to 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(3.5f, ((LinearLayout.LayoutParams) pane.getLayoutParams()).weight, 0.001);
        screen.findViewById(R.id.maps_title).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1f, ((LinearLayout.LayoutParams) pane.getLayoutParams()).weight, 0.001);
    }

    /** The host's Play services as the location client asks for them: installed and up to date. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesInstalled {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            // Any context and version are answered with SUCCESS, so the location client goes on to
            // connect instead of stopping at an availability check.
            return ConnectionResult.SUCCESS;
        }
    }

    @Test
    @Config(shadows = PlayServicesInstalled.class)
    public void pharmaciesMyLocation() {
        // The screen is built directly here rather than through openService, so the shadow above
        // is in place when it starts.
        PharmaciesActivity screen = Robolectric.buildActivity(PharmaciesActivity.class).setup().get();
        RecordingMap map = new RecordingMap();
        screen.onMapReady(map.map);
        LocationManager locations = screen.getSystemService(LocationManager.class);
        View icon = screen.findViewById(R.id.currentLocation_img);
        // Play services, as the host has it: the tap's connect binds its location service (play-services-location
        // 17.0.0's IGoogleLocationManagerService, zzao there), which knows the device's last location.
        Location last = new Location(LocationManager.GPS_PROVIDER);
        last.setLatitude(37.0662);
        last.setLongitude(37.3833);
        Binder service = new Binder();
        // attachInterface stores the proxy under the descriptor the client looks up, so
        // queryLocalInterface hands the proxy back without a real IPC call. A method that returns
        // Location gives the fixed last location, and any other method gives null.
        service.attachInterface((zzao) Proxy.newProxyInstance(zzao.class.getClassLoader(), new Class<?>[]{zzao.class},
                (proxy, method, args) -> method.getReturnType() == Location.class ? last : null),
                "com.google.android.gms.location.internal.IGoogleLocationManagerService");
        Binder broker = new Binder();
        // The broker answers any getService request at once with SUCCESS and the location binder,
        // with no real Play services package present.
        broker.attachInterface(new IGmsServiceBroker() {
            @Override
            public void getService(IGmsCallbacks callbacks, GetServiceRequest request) throws RemoteException {
                callbacks.onPostInitComplete(ConnectionResult.SUCCESS, service, null);
            }

            @Override
            public IBinder asBinder() {
                // asBinder has to return the same binder the interface is attached to, so lookups
                // through it find this broker.
                return broker;
            }
        }, IGmsServiceBroker.class.getName());
        // Binding to this component name now yields the broker binder, which is how the client's
        // connect reaches the proxies above.
        shadowOf(screen.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.google.android.gms", "GoogleLocationManagerService"), broker);

        // GPS on, no permission: asked for; refused -> toast; granted -> my-location layer.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        icon.performClick();
        // GPS is on and no permission has been granted, so the tap has to ask for permissions with
        // request code 1.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // When both are denied, the toast appears and the my-location layer is never switched on.
        assertEquals("No Permissions Granted", ShadowToast.getTextOfLatestToast());
        assertNull(map.last("setMyLocationEnabled"));
        // The permission is granted in the application shadow before the grant result is
        // delivered, so any permission check the screen makes then sees it as granted.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Boolean.TRUE, map.last("setMyLocationEnabled"));
        // With the permission, the connected client's last location moves the camera there at zoom 16.
        Host.waitFor(() -> map.camera()[1].equals(16f));
        // The camera target must be the proxy's last location, 37.0662, 37.3833.
        assertEquals(new LatLng(37.0662, 37.3833), map.camera()[0]);

        // GPS off: the app's own dialog leads to the location settings.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Clearing the started-activity queue means the next read sees only the intent that the
        // dialog button starts.
        shadowOf(screen).clearNextStartedActivities();
        icon.performClick();
        // With GPS off the tap shows an AlertDialog instead of asking for permission, and its
        // positive button has to open the location source settings.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void currencyConvertsEachPairAndSwaps() {
        Activity screen = openService(R.string.service_currencyExchange_text);
        View convert = screen.findViewById(R.id.currency_exchange_button);
        View swap = screen.findViewById(R.id.currency_exchangeDirection_img);
        Spinner from = screen.findViewById(R.id.currency_spinner1);
        Spinner to = screen.findViewById(R.id.currency_spinner2);
        // Convert and swap stay disabled until the rates have loaded, so the wait doubles as a
        // wait for the rates.
        Host.waitFor(convert::isEnabled);
        assertTrue(swap.isEnabled());

        // Rates from the backend: usdtry 42.65, eurusd 1.1737, eurtry 50.0587.
        type(screen, R.id.currency_currencyToExchangeEditText, "10");
        // The amount 10 in each direction: USD to TL 10 × 42.65 = 426.5, EURO to TL 10 × 50.0587 =
        // 500.587 and EURO to USD 10 × 1.1737 = 11.737. The other way, TL to USD 10 / 42.65 ≈
        // 0.2345 shows as "0.234", USD to EURO 10 / 1.1737 ≈ 8.520 as "8.52", and TL to EURO 10 /
        // 50.0587 ≈ 0.1998 as "0.2".
        String[][] expected = {  // [from USD, TL, EURO][to TL, USD, EURO]
                {"426.5", "10", "8.52"},
                {"10", "0.234", "0.2"},
                {"500.587", "11.737", "10"}};
        // Each of the nine from/to pairs is converted and then swapped, so every pair is also
        // checked in reverse right after itself.
        for (int f = 0; f < 3; f++) {
            for (int t = 0; t < 3; t++) {
                select(from, f);
                select(to, t);
                convert.performClick();
                assertAmount(expected[f][t], text(screen, R.id.currency_currencyExchangedTextView));

                // Swapping turns the pair around and converts at once.
                String fromName = from.getSelectedItem().toString(), toName = to.getSelectedItem().toString();
                swap.performClick();
                assertEquals(toName, from.getSelectedItem().toString());
                assertEquals(fromName, to.getSelectedItem().toString());
                // The table is indexed by the spinners' positions after the swap, which are the
                // old "to" and "from".
                assertAmount(expected[from.getSelectedItemPosition()][to.getSelectedItemPosition()],
                        text(screen, R.id.currency_currencyExchangedTextView));
            }
        }

        // An empty amount keeps the last one.
        type(screen, R.id.currency_currencyToExchangeEditText, "");
        select(from, 0);
        select(to, 0);
        convert.performClick();
        // Positions 0 and 0 are USD to TL, so the kept amount of 10 gives 426.5 again.
        assertEquals("426.5", text(screen, R.id.currency_currencyExchangedTextView));
    }

    /** TL to TL shows the plain double ("10.0"), every other pair "#.###". */
    private static void assertAmount(String expected, String shown) {
        // Zero tolerance still lets "10.0" equal the table's "10". A "#.###" text never ends in
        // ".0", so it always takes the exact branch.
        if (shown.endsWith(".0"))
            assertEquals(Double.parseDouble(expected), Double.parseDouble(shown), 0);
        else
            assertEquals(expected, shown);
    }

    private static String rowTitle(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a position with no bound row, so callers
        // scroll to the position and idle before calling this.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.news_item_title)).getText().toString();
    }

    @Test
    public void newsPagesAndOpensAnItem() {
        Activity screen = openService(R.string.service_lastNews_text);
        RecyclerView list = screen.findViewById(R.id.news_recyclerView);
        // The first answer fills ten rows. Idling afterwards lets those rows bind so row 0 can be
        // read.
        Host.waitFor(() -> list.getAdapter().getItemCount() == 10);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("بدء التسجيل في الجامعات", rowTitle(list, 0));
        assertEquals(View.GONE, screen.findViewById(R.id.news_progressBar).getVisibility());

        // Scrolling to the end loads page 1 (the last two articles), then page 2 is empty.
        list.scrollToPosition(9);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 12);
        list.scrollToPosition(11);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("افتتاح خط ترام جديد في غازي عنتاب", rowTitle(list, 11));
        // After the empty page the progress bar has to be hidden and the count has to stay at 12,
        // so an empty page adds no rows.
        Host.waitFor(() -> screen.findViewById(R.id.news_progressBar).getVisibility() == View.GONE);
        assertEquals(12, list.getAdapter().getItemCount());

        list.findViewHolderForAdapterPosition(11).itemView.performClick();
        // peek leaves the intent in the queue, so Host.follow can still act on it afterwards.
        Intent open = shadowOf(screen).peekNextStartedActivity();
        assertEquals("2026-10-01", open.getStringExtra("date"));
        // The image extra must be a download address under Host.backend().
        assertTrue(open.getStringExtra("img").startsWith(Host.backend() + "/api/Services/Download/"));
        Activity item = Host.follow(screen);
        assertEquals("افتتاح خط ترام جديد في غازي عنتاب", text(item, R.id.news_item_title));
        assertEquals("2026-10-01", text(item, R.id.news_item_date));
        // The description reaches the WebView as data loaded with a base URL. The page must be a
        // right-to-left HTML document that holds the article body.
        String page = shadowOf((WebView) item.findViewById(R.id.news_item_description)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.startsWith("<html dir=\"rtl\"") && page.contains("افتتحت البلدية خطاً جديداً للترام"));
    }

    @Test
    public void articlePushOpensNewsThenMain() {
        // The push arrives as intent extras on the splash screen: entity "Article", id "3".
        Intent push = new Intent().putExtra("Entity", "Article").putExtra("EntityId", "3");
        Activity splash = Robolectric.buildActivity(SplashScreen.class, push).setup().get();
        // One second of looper time has to be enough for the splash to move on to the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Activity news = Host.follow(splash);
        assertEquals(NewsActivity.class, news.getClass());
        RecyclerView list = news.findViewById(R.id.news_recyclerView);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 10);

        // Back on a news screen opened from the push finishes it and starts MainActivity.
        news.onBackPressed();
        assertTrue(news.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(news).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void weatherOfTheCities() {
        Activity screen = openService(R.string.service_weather_text);
        RecyclerView list = screen.findViewById(R.id.weather_recyclerView);
        Host.waitFor(() -> list.getAdapter() != null);
        // The adapter is cast to a raw holder type so that rows can be created and bound by hand
        // below.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        assertEquals(6, adapter.getItemCount());
        assertEquals(View.GONE, screen.findViewById(R.id.weather_progressBar).getVisibility());
        int[] icons = {R.drawable.ic_weather_clear, R.drawable.ic_weather_rain, R.drawable.ic_weather_snow,
                R.drawable.ic_weather_cloud, R.drawable.ic_weather_thunderstorm, R.drawable.ic_weather_mist};
        String[] temps = {"12° - مشمس", "10° - ماطر", "3° - مثلج", "14° - غائم", "11° - عاصف", "16° - ضبابي"};
        for (int i = 0; i < 6; i++) {
            // Each of the six rows is created and bound directly instead of read from the laid-out
            // list, so rows off screen are checked too.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(row, i);
            ImageView icon = row.itemView.findViewById(R.id.weather_item_icon);
            // Robolectric's drawable shadow records the resource id the drawable came from, so the
            // icon is compared by resource rather than by image.
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals(temps[i], ((TextView) row.itemView.findViewById(R.id.weather_item_temp)).getText().toString());
            if (i == 0) {
                assertEquals("غازي عنتاب", ((TextView) row.itemView.findViewById(R.id.weather_item_city)).getText().toString());
                assertEquals("الصغرى: 6°  -  العظمى: 16°", ((TextView) row.itemView.findViewById(R.id.weather_item_minMax)).getText().toString());
                assertEquals("الرطوبة: 55%", ((TextView) row.itemView.findViewById(R.id.weather_item_humidity)).getText().toString());
            }
        }
    }

    @Test
    public void offlineScreensOnlyWarn() {
        // A null active network makes every screen below see no connection.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        String offline = RuntimeEnvironment.getApplication().getString(R.string.network_dialog_title);
        for (Class<? extends Activity> type : Arrays.asList(PharmaciesActivity.class, CurrenciesExchangeActivity.class,
                NewsActivity.class, WeatherActivity.class, TranslationsActivity.class)) {
            // The toast history is reset for each screen, so the assertion sees only that screen's
            // own warning.
            ShadowToast.reset();
            Activity screen = Robolectric.buildActivity(type).setup().get();
            // The other four screens have to warn while being set up. The translation screen is
            // given text and a click so that it tries a request.
            if (type == TranslationsActivity.class) {
                type(screen, R.id.translate_toTranslateText_editText, "hello");
                screen.findViewById(R.id.translate_button).performClick();
            }
            assertEquals(type.getSimpleName(), offline, ShadowToast.getTextOfLatestToast());
            // The currency screen must also leave convert disabled when it is offline.
            if (type == CurrenciesExchangeActivity.class)
                assertFalse(screen.findViewById(R.id.currency_exchange_button).isEnabled());
        }
    }

    @Test
    public void pharmaciesMyLocationBeforeTheMap() throws Exception {
        // mMap is static, so a map from an earlier test in the same process would still be set.
        // Clearing it by reflection gives this screen no map.
        Field delivered = PharmaciesActivity.class.getDeclaredField("mMap");
        delivered.setAccessible(true);
        delivered.set(null, null);  // no map delivered yet
        PharmaciesActivity screen = Robolectric.buildActivity(PharmaciesActivity.class).setup().get();
        shadowOf(screen.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

        // Before the map: a tap on the location icon and a grant do nothing.
        screen.findViewById(R.id.currentLocation_img).performClick();
        // The tap and the grant with no map must not throw, and there is no map yet to record
        // anything.
        screen.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Once the map is there, a grant turns its my-location layer on.
        RecordingMap map = new RecordingMap();
        screen.onMapReady(map.map);
        // The same grant after onMapReady must switch on the my-location layer.
        screen.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Boolean.TRUE, map.last("setMyLocationEnabled"));
    }

    @Test
    public void currencyKeepsTheAmountForALonePoint() {
        Activity screen = openService(R.string.service_currencyExchange_text);
        View convert = screen.findViewById(R.id.currency_exchange_button);
        Host.waitFor(convert::isEnabled);
        type(screen, R.id.currency_currencyToExchangeEditText, "10");
        convert.performClick();
        // A lone "." is no number, so the shown result must stay at 426.5, the value of 10 from
        // USD to TL at the spinners' starting positions.
        type(screen, R.id.currency_currencyToExchangeEditText, ".");
        convert.performClick();
        assertEquals("426.5", text(screen, R.id.currency_currencyExchangedTextView));
    }

    @Test
    public void newsNextPageIsInsertedAtTheEnd() {
        Activity screen = openService(R.string.service_lastNews_text);
        RecyclerView list = screen.findViewById(R.id.news_recyclerView);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 10);
        shadowOf(Looper.getMainLooper()).idle();
        // Host.adapterEvents records the adapter's change notifications from this point. The new
        // page has to show up as the event "inserted 10+2", the two rows after the first ten.
        List<String> events = Host.adapterEvents(list);
        list.scrollToPosition(9);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 12);
        assertEquals("inserted 10+2", events.get(0));
    }

    @Test
    public void servicesTabLeftBeforeTheBannersAnswer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Host.settle lets the main screen's own start-up finish before the tab is added and
        // removed below.
        Host.settle();
        // A 500 reaches onResponse and a dropped connection onFailure, each once the tab is gone.
        for (int status : new int[]{500, 0}) {
            Host.breakCalls("api/Banners", status);
            ShadowToast.reset();
            // A fresh tab is added and removed with commitNow, one right after the other, so its
            // banners call is still waiting when the tab is gone.
            ServicesFragment tab = new ServicesFragment();
            main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
            main.getSupportFragmentManager().beginTransaction().remove(tab).commitNow();
            Host.settle();
            // No toast means the removed tab showed nothing for the late error answer or failure.
            assertNull(ShadowToast.getLatestToast());
        }
    }
}
