/*
 * Robolectric tests that drive the guide item forms (add, edit, delete) and the category chooser
 * through their real screens, then check what the backend stored by calling its HTTP API directly.
 * Host starts the backend and wires the app's network before each test, and GuideScreens reads
 * rows, texts and dialogs. Each test logs in by writing tokens into the "userInfo" preferences,
 * then taps views and answers the pickers and choosers the forms start by handing results back
 * with receiveResult. Tests that need a token refresh first overwrite the stored access token with
 * "expired-token". Titles carry System.nanoTime() so that lookups by title find this run's item.
 */
package net.dorrerex.antepguide;

import static net.dorrerex.antepguide.GuideScreens.dialogMessage;
import static net.dorrerex.antepguide.GuideScreens.grant;
import static net.dorrerex.antepguide.GuideScreens.open;
import static net.dorrerex.antepguide.GuideScreens.rows;
import static net.dorrerex.antepguide.GuideScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.zzaj;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.dorrerex.antepguide.UI.Activities.AddGuideItemActivity;
import net.dorrerex.antepguide.UI.Activities.ChooseCategoryActivity;
import net.dorrerex.antepguide.UI.Activities.EditGuideItemActivity;
import net.dorrerex.antepguide.UI.Activities.GuideAdditionsActivity;
import net.dorrerex.antepguide.UI.Activities.MainActivity;
import net.dorrerex.antepguide.UI.Fragments.GuideFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** Adding a guide item, and the user's own items with edit and delete. */
@RunWith(RobolectricTestRunner.class)
public class GuideItemsTest {

    /**
     * Image bytes that every content URI registered by pickImages returns when the form opens it.
     */
    private static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", Base64.DEFAULT);
    /**
     * Success message of the add form; tests wait for it as the latest dialog's message before
     * they query the backend.
     */
    private static final String ADDED = "تمت إضافة العنصر بنجاح";

    @Before
    public void setUp() throws Exception {
        // Runs before each test so the app's Retrofit client gets the call-breaking interceptor
        // and earlier breakCalls entries are cleared.
        Host.start();
    }

    @Test
    public void userAddsAnItemFromTheGuideTab() throws Exception {
        logIn("user");
        // Clearing the static flag that logIn set means the wait below passes only once the app,
        // while starting, has set it again itself.
        MainActivity.isLoggedIn = false;
        GuideFragment guide = GuideScreens.openGuide();
        Host.waitFor(() -> MainActivity.isLoggedIn);
        guide.getView().findViewById(R.id.guide_fab).performClick();
        // The FAB tap only queues an Intent; follow builds and resumes the activity it names.
        Activity add = Host.follow(guide.getActivity());
        assertEquals(AddGuideItemActivity.class, add.getClass());
        // A user without the premium flag gets no video field; the premium test checks that the
        // same card is visible.
        assertEquals(View.GONE, add.findViewById(R.id.guideAdd_video_cardView).getVisibility());

        chooseCategory(add);
        assertEquals("مطاعم شرقية", text(add, R.id.guideAdd_chooseCategory_textView));
        // Without this grant the icon tap asks for the permission instead of opening the picker,
        // as the next test shows.
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        pickImages(add, 2);
        assertEquals(2, previews(add));
        // Unique title, so that mine() picks out this item among items stored by earlier tests on
        // the same backend.
        String title = "مطعم التجربة " + System.nanoTime();
        type(add, R.id.guideAdd_name_editText, title);
        type(add, R.id.guideAdd_desc_editText, "وصف التجربة");
        type(add, R.id.guideAdd_mobile_editText, "+905551234567");
        add.findViewById(R.id.guideAdd_add_button).performClick();
        // The upload and save run on network threads; waitFor keeps idling the main looper until
        // the success dialog appears.
        Host.waitFor(() -> ADDED.equals(dialogMessage()));

        JsonObject item = mine("user-access-token", title);
        assertEquals(111, item.get("categoryId").getAsInt());
        assertEquals("+905551234567", item.get("mobileNumber").getAsString());
        // The typed number is stored under mobileNumber only.
        assertFalse(item.has("phoneNumber"));
        // Images are stored as one comma-separated string of names; two picks give two names, and
        // the first must be downloadable.
        String[] images = item.get("images").getAsString().split(",");
        assertEquals(2, images.length);
        assertEquals(200, status("/api/Services/Download/" + images[0]));
    }

    @Test
    public void addChecksCategoryAndImagesAndRefreshesAnExpiredToken() throws Exception {
        SharedPreferences prefs = logIn("user");
        // With an expired access token, the save must refresh it before it succeeds.
        prefs.edit().putString("accessToken", "expired-token").apply();
        Activity add = Host.launch(new Intent(RuntimeEnvironment.getApplication(), AddGuideItemActivity.class));
        add.findViewById(R.id.guideAdd_add_button).performClick();
        // With no category chosen, the form stops with a dialog before any network call.
        assertEquals("لم تقم باختيار القسم", dialogMessage());
        add.findViewById(R.id.guideAdd_chooseCategory_card).performClick();
        // Cancelling the chooser leaves the category unset and reports that in a toast.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("لم تقم باختيار القسم", ShadowToast.getTextOfLatestToast());

        // Storage permission: the tap asks for it, the grant comes back with request code 102 (the
        // location was allowed before, for the near tab; this user has no map).
        add.findViewById(R.id.guideAdd_imageAddIcon).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(add).getLastRequestedPermission();
        assertEquals(102, asked.requestCode);
        // Takes the activity the tap started off the shadow's queue so that the next pickImages
        // reads its own picker request.
        shadowOf(add).getNextStartedActivity();
        grant(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Delivers the grant the way the system would, by calling the activity's callback with the
        // request's own code and permissions.
        add.onRequestPermissionsResult(102, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        pickImages(add, 4);
        assertEquals("لقد تجاوزت العدد المسموح به من الصور (3 صور كحد أقصى)", ShadowToast.getTextOfLatestToast());
        // Four images exceed the limit for this user, so the whole pick is refused rather than cut
        // to the first ones, and no preview is added.
        assertEquals(0, previews(add));

        // The backend's own check: a title is required.
        chooseCategory(add);
        add.findViewById(R.id.guideAdd_add_button).performClick();
        // The backend rejects a missing title; because this is the first call after the token was
        // expired, the assertion below shows that the refresh stored a new token.
        Host.waitFor(() -> "العنوان مطلوب".equals(dialogMessage()));
        assertNotEquals("expired-token", prefs.getString("accessToken", ""));

        // Expires the token again so that the successful save also goes through a refresh.
        prefs.edit().putString("accessToken", "expired-token").apply();
        pickImages(add, 1);
        String title = "متجر التجديد " + System.nanoTime();
        type(add, R.id.guideAdd_name_editText, title);
        add.findViewById(R.id.guideAdd_add_button).performClick();
        Host.waitFor(() -> ADDED.equals(dialogMessage()));
        // Looks the item up with whatever token the refresh stored, since "user-access-token" is
        // no longer in the preferences.
        assertEquals(1, mine(prefs.getString("accessToken", ""), title).get("images").getAsString().split(",").length);
    }

    @Test
    public void premiumUserAddsLocationAndVideo() throws Exception {
        // The isPremiumUser preference unlocks the video field, the map and a fourth image.
        logIn("premium").edit().putBoolean("isPremiumUser", true).apply();
        AddGuideItemActivity add = (AddGuideItemActivity) Host.launch(
                new Intent(RuntimeEnvironment.getApplication(), AddGuideItemActivity.class));
        assertEquals(View.VISIBLE, add.findViewById(R.id.guideAdd_video_cardView).getVisibility());
        assertEquals(View.VISIBLE, add.findViewById(R.id.map_view).getVisibility());

        // The Maps SDK's answers: the map is ready, then the user taps a point on it.
        Object[] tap = new Object[1];
        // Called directly because no real map view loads under Robolectric.
        add.onMapReady(map(tap));
        ((zzaj) tap[0]).onMapClick(new LatLng(37.07, 37.39));

        chooseCategory(add);
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        pickImages(add, 4);
        // A premium user may add four images; the plain user was refused four.
        assertEquals(4, previews(add));
        String title = "فندق مميز " + System.nanoTime();
        type(add, R.id.guideAdd_name_editText, title);
        type(add, R.id.guideAdd_video_editText, "M7lc1UVf-VE");
        add.findViewById(R.id.guideAdd_add_button).performClick();
        Host.waitFor(() -> ADDED.equals(dialogMessage()));

        JsonObject item = mine("premium-access-token", title);
        // The tapped point is stored as "latitude,longitude", here 37.07 and 37.39.
        assertEquals("37.07,37.39", item.get("location").getAsString());
        assertEquals("M7lc1UVf-VE", item.get("youtubeVideoId").getAsString());
        assertEquals(4, item.get("images").getAsString().split(",").length);
    }

    @Test
    public void userEditsAndDeletesOwnItem() throws Exception {
        SharedPreferences prefs = logIn("user");
        String title = "متجري " + System.nanoTime();
        // Stores the item through the API with the same category id the add test expects and a
        // single image named old.png.
        int id = create(title);
        Activity main = GuideScreens.openGuide().getActivity();
        // Profile, then the user's additions, then the guide additions list, each reached by
        // tapping and following the started activity.
        main.findViewById(R.id.profile_img).performClick();
        Activity profile = Host.follow(main);
        profile.findViewById(R.id.profile_userAdditions_layout).performClick();
        Activity additions = Host.follow(profile);
        additions.findViewById(R.id.additions_guide_layout).performClick();
        Activity mine = Host.follow(additions);
        assertEquals(GuideAdditionsActivity.class, mine.getClass());
        RecyclerView list = mine.findViewById(R.id.guideAdditions_recyclerView);
        // The list loads from the network, so this waits until a row shows the new title.
        Host.waitFor(() -> rows(list, 0).contains(title));

        Activity edit = open(mine, list, rows(list, 0).indexOf(title));
        assertEquals(EditGuideItemActivity.class, edit.getClass());
        assertEquals(title, text(edit, R.id.guideAdd_name_editText));
        assertEquals("مطاعم شرقية", text(edit, R.id.guideAdd_chooseCategory_textView));
        // The single stored image old.png shows as one preview.
        assertEquals(1, previews(edit));
        // An over-the-limit pick is refused and keeps the item's images.
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The over-limit pick is refused, so the edit keeps sending the stored images, which is
        // checked below as old.png.
        pickImages(edit, 4);
        // Forces a token refresh during the edit call.
        prefs.edit().putString("accessToken", "expired-token").apply();
        String edited = title + " معدل";
        type(edit, R.id.guideAdd_name_editText, edited);
        edit.findViewById(R.id.guideAdd_edit_button).performClick();
        Host.waitFor(() -> "تم تعديل العنصر بنجاح".equals(ShadowToast.getTextOfLatestToast()));
        // Reads the item without a token, straight from the backend.
        JsonObject item = shop(id);
        assertEquals(edited, item.get("title").getAsString());
        assertEquals("old.png", item.get("images").getAsString());

        // After a successful edit the form starts the additions list again, which is followed
        // here.
        Activity again = Host.follow(edit);
        RecyclerView list2 = again.findViewById(R.id.guideAdditions_recyclerView);
        Host.waitFor(() -> rows(list2, 0).contains(edited));
        Activity edit2 = open(again, list2, rows(list2, 0).indexOf(edited));
        edit2.findViewById(R.id.guideAdd_delete_button).performClick();
        assertEquals("هل تريد حقاً حذف هذا العنصر؟", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> "تم حذف العنصر بنجاح".equals(ShadowToast.getTextOfLatestToast()));
        // Deleting also returns to the additions list.
        assertEquals(GuideAdditionsActivity.class.getName(), shadowOf(edit2).getNextStartedActivity().getComponent().getClassName());
        // The deleted item's URL now answers 404.
        assertEquals(404, status("/api/Shops/" + id));
    }

    // ---------------------------------------------------------------- the user's part

    private static SharedPreferences logIn(String who) {
        // Tokens are named after who, so "user" gives "user-access-token", the token create() and
        // the lookups pass to the backend.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        prefs.edit().putString("accessToken", who + "-access-token").putString("refreshAccessToken", who + "-refresh-token")
                .putBoolean("isLoggedIn", true).putBoolean("isPasswordLogged", true).apply();
        // Sets the static login flag that the app's screens read, alongside the stored
        // preferences.
        MainActivity.isLoggedIn = true;
        return prefs;
    }

    /** Opens the category chooser, picks the first sub-category and hands the answer back. */
    private static void chooseCategory(Activity form) {
        form.findViewById(R.id.guideAdd_chooseCategory_card).performClick();
        // The form asks the chooser for a result, so its request is the one answered at the end
        // with the chooser's own result.
        Intent request = shadowOf(form).getNextStartedActivityForResult().intent;
        Activity chooser = Host.launch(request);
        RecyclerView list = chooser.findViewById(R.id.category_recyclerView);
        // Waits until at least seven categories are loaded; rows() scrolls through every row, so
        // the list is scrolled back to the top before tapping.
        rows(list, 7);
        list.scrollToPosition(0);
        ShadowLooper.idleMainLooper();
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // Taps the first category's text, then its view with id 0; after that the chooser must
        // have finished with a result.
        row.findViewById(R.id.category_textView).performClick();
        row.findViewById(0).performClick();
        assertTrue(chooser.isFinishing());
        // Robolectric does not route results between activities built separately, so the chooser's
        // code and Intent are handed back by hand.
        shadowOf(form).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    /** Taps the add-images icon and answers the system picker with {@code count} images. */
    private static void pickImages(Activity form, int count) {
        form.findViewById(R.id.guideAdd_imageAddIcon).performClick();
        Intent request = shadowOf(form).getNextStartedActivityForResult().intent;
        // The form wraps its GET_CONTENT request in a chooser Intent, so the real request sits in
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) request.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        ClipData clip = null;
        for (int i = 0; i < count; i++) {
            // For count 2 this gives the URIs ending image%3A1 and image%3A2, each answering with
            // the PNG bytes.
            Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A" + (i + 1));
            shadowOf(form.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(PNG));
            // The first URI creates the ClipData and later ones are added to it, so one result
            // carries every pick.
            if (clip == null)
                clip = ClipData.newRawUri("", uri);
            else
                clip.addItem(new ClipData.Item(uri));
        }
        Intent answer = new Intent();
        answer.setClipData(clip);
        shadowOf(form).receiveResult(request, Activity.RESULT_OK, answer);
    }

    private static int previews(Activity form) {
        // The number of previews is the item count of the form's image list adapter.
        return ((RecyclerView) form.findViewById(R.id.guideAdd_images_recyclerView)).getAdapter().getItemCount();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** A GoogleMap as the Maps SDK gives it to onMapReady; {@code tap[0]} gets the screen's click listener. */
    private static GoogleMap map(Object[] tap) {
        // A wrapper that answers every call with null, handed out as the result of any
        // CameraUpdateFactory call.
        IObjectWrapper done = (IObjectWrapper) Proxy.newProxyInstance(GuideItemsTest.class.getClassLoader(),
                new Class<?>[]{IObjectWrapper.class}, (p, m, a) -> null);
        // Installs a camera factory delegate that returns that wrapper for every call, so the
        // activity can build camera updates without the Maps SDK service.
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) Proxy.newProxyInstance(GuideItemsTest.class.getClassLoader(),
                new Class<?>[]{ICameraUpdateFactoryDelegate.class}, (p, m, a) -> done));
        return new GoogleMap((IGoogleMapDelegate) Proxy.newProxyInstance(GuideItemsTest.class.getClassLoader(),
                new Class<?>[]{IGoogleMapDelegate.class}, (p, m, a) -> {
                    // Keeps the listener argument of setOnMapClickListener in tap[0].
                    if (m.getName().equals("setOnMapClickListener"))
                        tap[0] = a[0];
                    // Methods returning boolean answer false; every other call answers null.
                    return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }));
    }

    // ---------------------------------------------------------------- the backend's data

    private static int create(String title) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("title", title);
        body.addProperty("categoryId", 111);
        body.addProperty("images", "old.png");
        // The "data" member of the answer holds the created shop, whose id is returned.
        return data(http("POST", "/api/Shops", "user-access-token", body)).getAsJsonObject().get("id").getAsInt();
    }

    private static JsonObject shop(int id) throws Exception {
        // Sent without a token.
        return data(http("GET", "/api/Shops/" + id, null, null)).getAsJsonObject();
    }

    /** The caller's own shop with this title, looked up on the first page of api/Shops/Mine. */
    private static JsonObject mine(String token, String title) throws Exception {
        // Only the first page of the caller's items is searched; a match is found by exact title.
        for (JsonElement e : data(http("GET", "/api/Shops/Mine?page=0", token, null)).getAsJsonArray())
            if (title.equals(e.getAsJsonObject().get("title").getAsString()))
                return e.getAsJsonObject();
        throw new AssertionError("not stored: " + title);
    }

    private static int status(String path) throws Exception {
        // getResponseCode gives 4xx codes such as 404 as plain numbers, where reading the body
        // would throw.
        return http("GET", path, null, null).getResponseCode();
    }

    private static HttpURLConnection http(String method, String path, String token, JsonObject body) throws Exception {
        // The connection is only configured here; a GET is sent when the caller reads its code or
        // stream, while a body is sent at once by writing it.
        HttpURLConnection c = (HttpURLConnection) new URL(Host.backend() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null)
            c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return c;
    }

    private static JsonElement data(HttpURLConnection c) throws Exception {
        // The \A delimiter makes the Scanner read the whole body as one token, whose JSON "data"
        // member is returned.
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return JsonParser.parseString(s.next()).getAsJsonObject().get("data");
        }
    }

    @Test
    public void addKeepsImagesOnACancelledPickAndEndsARefusedRefresh() throws Exception {
        SharedPreferences prefs = logIn("user");
        Activity add = Host.launch(new Intent(RuntimeEnvironment.getApplication(), AddGuideItemActivity.class));
        chooseCategory(add);
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        pickImages(add, 2);
        // A cancelled pick after two images must leave both in place, which the saved item's two
        // image names confirm.
        cancelPick(add);
        String title = "مخبز " + System.nanoTime();
        type(add, R.id.guideAdd_name_editText, title);
        // Both tokens have expired: the refresh is refused, and the error replaces the progress dialog.
        prefs.edit().putString("accessToken", "expired-token").putString("refreshAccessToken", "expired").apply();
        add.findViewById(R.id.guideAdd_add_button).performClick();
        // A refused refresh ends the save with the generic error dialog and no retry.
        Host.waitFor(() -> "حدث خطأ غير معروف، يرجى المحاولة مرة أخرى".equals(dialogMessage()));
        // The error must also have closed the progress dialog.
        assertFalse(progressShown());

        // Restores valid tokens so the same form can then save successfully.
        logIn("user");
        add.findViewById(R.id.guideAdd_add_button).performClick();
        Host.waitFor(() -> ADDED.equals(dialogMessage()));
        assertEquals(2, mine("user-access-token", title).get("images").getAsString().split(",").length);

        // The upload answers 401 again after a refresh that worked: the error shows, no refresh loop.
        Host.breakCalls("SaveUploaded", 401);
        add.findViewById(R.id.guideAdd_add_button).performClick();
        // A second 401 right after a successful refresh must end in the error dialog instead of
        // refreshing again.
        Host.waitFor(() -> "حدث خطأ غير معروف، يرجى المحاولة مرة أخرى".equals(dialogMessage()));
        assertFalse(progressShown());
    }

    @Test
    public void editKeepsImagesOnACancelledPickAndEndsAFailedRefresh() throws Exception {
        SharedPreferences prefs = logIn("user");
        String title = "ورشتي " + System.nanoTime();
        int id = create(title);
        Activity mine = Host.launch(new Intent(RuntimeEnvironment.getApplication(), GuideAdditionsActivity.class));
        RecyclerView list = mine.findViewById(R.id.guideAdditions_recyclerView);
        Host.waitFor(() -> rows(list, 0).contains(title));
        Activity edit = open(mine, list, rows(list, 0).indexOf(title));
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        pickImages(edit, 2);
        cancelPick(edit);
        prefs.edit().putString("accessToken", "expired-token").apply();
        // A dropped refresh connection raises an IOException whose message "connection dropped"
        // the form shows as its dialog text.
        Host.breakCalls("connect/token", 0);
        edit.findViewById(R.id.guideAdd_edit_button).performClick();
        Host.waitFor(() -> "connection dropped".equals(dialogMessage()));
        assertFalse(progressShown());

        logIn("user");
        edit.findViewById(R.id.guideAdd_edit_button).performClick();
        Host.waitFor(() -> "تم تعديل العنصر بنجاح".equals(ShadowToast.getTextOfLatestToast()));
        // The cancelled pick kept both images picked earlier.
        assertEquals(2, shop(id).get("images").getAsString().split(",").length);
    }

    @Test
    public void chooserSearchShowsTheLastQueryOnly() {
        Activity chooser = Host.launch(new Intent(RuntimeEnvironment.getApplication(), ChooseCategoryActivity.class).putExtra("from", "guide"));
        RecyclerView list = chooser.findViewById(R.id.category_recyclerView);
        // Waits for the full list before recording adapter events, so only the search's own
        // updates are recorded.
        rows(list, 7);
        List<String> events = Host.adapterEvents(list);
        SearchView search = chooser.findViewById(R.id.category_search_view);
        search.setQuery("ت", false);
        search.setQuery("تع", false);
        // Both queries went out before either answer; settle waits for all calls and their
        // callbacks.
        Host.settle();
        // The first update is a full reset, and only the last query's single match remains.
        assertEquals("reset", events.get(0));
        assertEquals(Arrays.asList("تعليم"), rows(list, 1));

        // Typing before the first, unfiltered answer, and back again: each match is shown once.
        ActivityController<ChooseCategoryActivity> early = Robolectric.buildActivity(ChooseCategoryActivity.class,
                new Intent().putExtra("from", "guide")).create();
        SearchView field = early.get().findViewById(R.id.category_search_view);
        field.setQuery("ت", false);
        field.setQuery("تع", false);
        field.setQuery("ت", false);
        early.start().resume().visible();
        Host.settle();
        // The final query "ت" wins, and each of its five matches appears once, not again after the
        // earlier answers.
        assertEquals(Arrays.asList("تعليم", "خدمات قانونية", "عقارات وسكن", "سيارات", "تسوق"),
                rows(early.get().findViewById(R.id.category_recyclerView), 5));
    }

    private static void cancelPick(Activity form) {
        // Opens the picker and cancels it, giving no data.
        form.findViewById(R.id.guideAdd_imageAddIcon).performClick();
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    }

    private static boolean progressShown() {
        // True while any shown ProgressDialog is still showing.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    @Test
    public void additionsTellTheirListOfTheItemsTheyInsert() throws Exception {
        logIn("user");
        create("مقهى " + System.nanoTime());
        // Created but not started, so the observer is registered before the first load.
        ActivityController<GuideAdditionsActivity> mine = Robolectric.buildActivity(GuideAdditionsActivity.class, new Intent()).create();
        RecyclerView list = mine.get().findViewById(R.id.guideAdditions_recyclerView);
        List<String> events = Host.adapterEvents(list);
        mine.start().resume().visible();
        Host.waitFor(() -> !events.isEmpty());
        // The first load must reach the adapter as an insert of a positive count at position 0
        // rather than as a full reset.
        assertTrue(events.get(0), events.get(0).matches("inserted 0\\+[1-9][0-9]*"));
    }
}
