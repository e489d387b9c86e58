/*
 * Checks the market part of the app against the backend. The tests cover the market tab's paged
 * list, search and pull-to-refresh, the category strip and the category items screen, the item
 * detail with its image viewer and call button, and adding, editing and deleting an item. Screens
 * are reached through the MarketJobsFlow steps. The backend's Mine pages confirm what the app
 * sent, and an expired access token is set on purpose to check that the screens refresh it. The
 * last tests record the adapter's change events to check that each page is inserted at the end of
 * the list, and that a scrolled bottom asks only once for the next page.
 */
package net.dorrerex.antepguide;

import static net.dorrerex.antepguide.MarketJobsFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import net.dorrerex.antepguide.UI.Activities.*;
import net.dorrerex.antepguide.UI.Fragments.MarketFragment;
import net.dorrerex.antepguide.UI.Fragments.MarketProductImageFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Collections;
import java.util.List;

/** The market tab, its categories, the item detail, adding an item, my items with edit and delete. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {

    /**
     * The number of items the market list shows. With 10 on page 0, a full list needs page 1 as
     * well: 10 + 3 = 13.
     */
    private static final int APPROVED_ITEMS = 13;

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    /**
     * A Market push opens the main screen on the market page, and this returns the view of that
     * page's MarketFragment.
     */
    private static View marketTab() {
        return fragment(start(new Intent().putExtra("Entity", "Market")), MarketFragment.class).getView();
    }

    private static List<String> names(RecyclerView list) {
        return titles(list, R.id.market_product_title);
    }

    // the market tab

    @Test
    public void marketPushOpensTabListingApprovedItemsPageByPageWithSearchAndRefresh() throws Exception {
        Activity main = start(new Intent().putExtra("Entity", "Market"));
        assertEquals(2, ((ViewPager) main.findViewById(R.id.main_viewpager)).getCurrentItem());
        View tab = fragment(main, MarketFragment.class).getView();
        RecyclerView list = tab.findViewById(R.id.market_recyclerView);
        // Page 0 holds 10 items; the grid's end is in view, so the scroll listener asks for page 1.
        Host.waitFor(() -> list.getAdapter().getItemCount() == APPROVED_ITEMS);
        // Names are in adapter order, so the first and last asserts check the order of the list as
        // well as its contents.
        List<String> names = names(list);
        assertEquals("عربة أطفال", names.get(0));
        assertEquals("هاتف سامسونج غالاكسي A54 مستعمل", names.get(APPROVED_ITEMS - 1));
        // An item that must not be among the listed ones.
        assertFalse(names.contains("ألعاب تركيب ليغو"));

        SearchView search = tab.findViewById(R.id.market_search_view);
        // The click expands the search view before a query is set.
        search.performClick();
        search.setQuery("غسالة", true);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("غسالة أرشيليك", names(list).get(0));
        // A one-letter query that every listed item matches brings back the full list.
        search.setQuery("ا", true);
        Host.waitFor(() -> list.getAdapter().getItemCount() == APPROVED_ITEMS);
        // Clearing the query without submitting it and then closing the view has to restore the
        // full list.
        search.setQuery("", false);
        search.setIconified(true);
        Host.waitFor(() -> list.getAdapter().getItemCount() == APPROVED_ITEMS);

        SwipeRefreshLayout refresh = tab.findViewById(R.id.pullToRefresh);
        pull(refresh);
        assertFalse(refresh.isRefreshing());
        Host.waitFor(() -> list.getAdapter().getItemCount() == APPROVED_ITEMS);
        // Thirteen distinct names after the reload means the refresh replaced the rows rather than
        // appending a second copy.
        assertEquals(APPROVED_ITEMS, new HashSet<>(names(list)).size());
    }

    /** A finger pulls the list down from its top far enough to refresh; then the spinner settles. */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // Presses at y = 10, moves down in ten equal steps and releases at 10 + reach. reach is
        // 400 dp in pixels, so at density 1 the moves go to 50, 90, up to 410.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        float reach = layout.getResources().getDisplayMetrics().density * 400;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++)
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 10 + reach * i / 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 10 + reach, 0));
        // Refreshing after the release shows that the drag went past the trigger distance.
        assertTrue(layout.isRefreshing());
        // Robolectric draws no frames, so the end of the spinner's animation (which calls the listener) is made here.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i) instanceof ImageView)
                end.invoke(layout.getChildAt(i));
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp") // a phone on which the category's two items overflow the screen
    public void categoryStripOpensSubCategoryItems() throws Exception {
        View tab = marketTab();
        Activity main = (Activity) tab.getContext();
        RecyclerView strip = tab.findViewById(R.id.marketCategories_recyclerView);
        // The strip shows 7 entries. The last, at index 6, opens CategoriesActivity with from set
        // to 1 instead of a sub-category list.
        assertEquals(7, loaded(strip));
        tap(strip, 6);
        // This intent is taken off the queue here, so the screen followed after tap(strip, 0) is
        // the one that tap started.
        Intent more = shadowOf(main).getNextStartedActivity();
        assertEquals(CategoriesActivity.class.getName(), more.getComponent().getClassName());
        assertEquals(1, more.getIntExtra("from", -1));

        tap(strip, 0);
        Activity subs = Host.follow(main);
        tap(subs.findViewById(R.id.guideCategories_recyclerView), 0);
        Activity items = Host.follow(subs);
        assertEquals(211, items.getIntent().getIntExtra("category_id", 0));
        RecyclerView list = items.findViewById(R.id.categoryItems_recyclerView);
        // The category screen shows only the 2 items of the chosen sub-category.
        assertEquals(2, loaded(list));
        assertEquals("آيفون 12 بحالة ممتازة", names(list).get(0));
        // The banners the guide home loaded with the main screen.
        assertEquals(3, ((ViewPager) items.findViewById(R.id.slideViewPager2)).getAdapter().getCount());

        // At the bottom, page 1 is asked for; it is empty.
        scrollToBottom(items.findViewById(R.id.scrollView));
        // This toast is shown when the next page comes back empty, and the list keeps its 2 rows.
        Host.waitFor(() -> "لا يوجد مزيد من العناصر".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, list.getAdapter().getItemCount());
    }

    // the item detail

    @Test
    public void detailShowsItemAndCallsSeller() {
        View tab = marketTab();
        RecyclerView list = tab.findViewById(R.id.market_recyclerView);
        Host.waitFor(() -> list.getAdapter().getItemCount() == APPROVED_ITEMS);
        tap(list, names(list).indexOf("سيارة رينو كليو 2015"));
        Activity detail = Host.follow((Activity) tab.getContext());
        assertEquals("سيارة رينو كليو 2015", text(detail, R.id.market_product_title));
        // The price is shown as a double followed by "Tl".
        assertEquals("385000.0Tl", text(detail, R.id.market_product_price));
        assertEquals("غازي عنتاب", text(detail, R.id.market_product_address));
        // The location reaches the detail as string extras.
        assertEquals("37.0802", detail.getIntent().getStringExtra("market_lat"));

        // With the permission already granted, the click starts ACTION_CALL directly and does not
        // ask for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        detail.findViewById(R.id.market_product_phone_view).performClick();
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+905333200205", call.getDataString());
    }

    @Test
    public void detailImagesOpenTheViewerAtTheTappedImage() {
        // The extras the market list gives for an item with two images and no phone.
        String base = Host.backend() + "/api/Services/Download/";
        // The extras are built here directly, without the market list, with two image URLs and no
        // phone number.
        Activity detail = Host.launch(new Intent(RuntimeEnvironment.getApplication(), MarketProductDetailActivity.class)
                .putExtra("market_title", "منتج بصور").putExtra("market_price", "10.0Tl")
                .putExtra("market_images_array", new String[]{base + "a.jpg", base + "b.jpg"}));
        RecyclerView grid = detail.findViewById(R.id.market_product_images_recyclerView);
        assertEquals(2, loaded(grid));
        // Tapping the second image opens the viewer on page 1 of 2.
        tap(grid, 1);
        MarketProductImageFragment viewer = fragment(detail, MarketProductImageFragment.class);
        ViewPager pager = viewer.getView().findViewById(R.id.market_product_viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        viewer.getView().findViewById(R.id.market_product_close_icon).performClick();
        // Idling lets the close's fragment transaction complete, after which the viewer is no
        // longer added.
        ShadowLooper.idleMainLooper();
        assertFalse(viewer.isAdded());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        detail.findViewById(R.id.market_product_phone_view).performClick();
        // The item has no phone number, so no call is started and a dialog is shown instead.
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertEquals("مالك هذا العنصر لم يضيف بيانات هذا الحساب", dialogMessage());
    }

    // adding an item

    /** Taps the images icon and hands in the system picker's answer: count picked images. */
    private static void pickImages(Activity screen, int count) {
        // With the storage permission granted, the icon opens the system chooser at once. The
        // chooser wraps a GET_CONTENT request for images in EXTRA_INTENT.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        screen.findViewById(R.id.marketAdd_imageAddIcon).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 PNG serves as the content of every picked URI.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ClipData clip = null;
        for (int i = 0; i < count; i++) {
            // Each URI gets its own number, 100 + i, and is registered with the content resolver
            // so the screen can open its stream. Every URI is returned in the same ClipData, as a
            // picker does for a multiple selection.
            Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A" + (100 + i));
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                    .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
            if (clip == null)
                clip = ClipData.newRawUri("image", uri);
            else
                clip.addItem(new ClipData.Item(uri));
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        // The picker's answer is handed to the screen as the result of the chooser request.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, picked);
    }

    @Test
    public void addItemNeedsLoginCategoryNameAtMostThreeImagesAndRefreshesAnExpiredToken() {
        logOut();
        View tab = marketTab();
        Activity main = (Activity) tab.getContext();
        tab.findViewById(R.id.market_fab).performClick();
        // When logged out, the button starts no screen and shows a login-required dialog.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("يجب عليك تسجيل الدخول أولاً للقيام بهذه العملية", dialogMessage());

        logIn("user-access-token");
        tab.findViewById(R.id.market_fab).performClick();
        Activity add = Host.follow(main);
        assertEquals(AddMarketItemActivity.class, add.getClass());
        add.findViewById(R.id.marketAdd_add_button).performClick();
        // The category is checked before any other field.
        assertEquals(add.getString(R.string.didnotChosseCategory_text), dialogMessage());
        okLatestDialog();
        add.findViewById(R.id.marketAdd_chooseCategory_card).performClick();
        // Picks the sub-category at index 1 under the parent at row 2. The backend later shows
        // this as categoryId 232.
        chooseCategory(add, 2, 1);
        assertEquals("دراجات", text(add, R.id.marketAdd_chooseCategory_textView));
        add.findViewById(R.id.marketAdd_add_button).performClick();
        // The missing-name message is waited for and not read at once.
        Host.waitFor(() -> "العنوان مطلوب".equals(dialogMessage()));
        okLatestDialog();

        RecyclerView images = add.findViewById(R.id.marketAdd_images_recyclerView);
        pickImages(add, 4);
        // Four images exceed the limit of three, so the whole pick is rejected with a toast and
        // the image list stays without an adapter. A pick of two is accepted.
        assertEquals(add.getString(R.string.imagesLimit_messageText), ShadowToast.getTextOfLatestToast());
        assertNull(images.getAdapter());
        pickImages(add, 2);
        assertEquals(2, images.getAdapter().getItemCount());

        String name = unique("دراجة نارية");
        type(add, R.id.marketAdd_name_editText, name);
        type(add, R.id.marketAdd_price_editText, "2500.5");
        type(add, R.id.marketAdd_phone_editText, "+905551112233");
        // The access token expired while the form was open: the screen refreshes it and sends again.
        logIn("expired-access-token");
        add.findViewById(R.id.marketAdd_add_button).performClick();
        Host.waitFor(() -> "تمت إضافة العنصر بنجاح".equals(dialogMessage()));
        okLatestDialog();
        assertTrue(add.isFinishing());
        assertFalse("expired-access-token".equals(token()));
        // The item is looked up with the refreshed token, because the expired one was replaced.
        JsonObject item = mine("MarketItems", token(), "name", name);
        assertEquals(2500.5, item.get("price").getAsDouble(), 0);
        assertEquals(232, item.get("categoryId").getAsInt());
        assertEquals("+905551112233", item.get("phoneNumber").getAsString());
        // Images are stored as one comma-separated string, here holding two names.
        assertEquals(2, item.get("images").getAsString().split(",").length);
        // A newly added item is saved unapproved.
        assertFalse(item.get("isApproved").getAsBoolean());
    }

    // my items, edit and delete

    private static Activity editScreen(String name) {
        Activity edit = openMine(R.id.additions_market_layout, R.id.marketAdditions_recyclerView, R.id.market_product_title, name);
        assertEquals(EditMarketItemActivity.class, edit.getClass());
        return edit;
    }

    @Test
    public void myItemsEditThenDelete() {
        logIn("user-access-token");
        String name = unique("خزانة");
        // The item is created through the backend and not through the add screen, so this test
        // starts from known values: two images and a location.
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.addProperty("price", 300.0);
        body.addProperty("categoryId", 221);
        body.addProperty("images", "old1.jpg,old2.jpg");
        body.addProperty("location", "37.06,37.38");
        call("POST", "api/MarketItems", "user-access-token", body);

        Activity edit = editScreen(name);
        assertEquals(name, text(edit, R.id.marketAdd_name_editText));
        // The edit form shows the price as a double, so 300 appears as "300.0".
        assertEquals("300.0", text(edit, R.id.marketAdd_price_editText));
        assertEquals("أثاث منزلي", text(edit, R.id.marketAdd_chooseCategory_textView));
        assertEquals(2, ((RecyclerView) edit.findViewById(R.id.marketAdd_images_recyclerView)).getAdapter().getItemCount());
        String renamed = name + " خشب";
        type(edit, R.id.marketAdd_name_editText, renamed);
        type(edit, R.id.marketAdd_price_editText, "275");
        logIn("expired-access-token"); // expired while the form was open
        edit.findViewById(R.id.marketAdd_edit_button).performClick();
        Host.waitFor(() -> "تم تعديل العنصر بنجاح".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(edit.isFinishing());
        // After saving, the edit screen finishes and opens the list of the user's market items.
        assertEquals(MarketAdditionsActivity.class.getName(), nextScreen(edit));
        JsonObject item = mine("MarketItems", "user-access-token", "name", renamed);
        assertEquals(275.0, item.get("price").getAsDouble(), 0);
        // No images were picked, so the saved images and location stay as they were.
        assertEquals("old1.jpg,old2.jpg", item.get("images").getAsString());
        assertEquals("37.06,37.38", item.get("location").getAsString());

        // Newly picked images replace the old ones.
        Activity second = editScreen(renamed);
        // One new image replaces both old ones. The stored list then has a single name, and it no
        // longer starts with "old".
        pickImages(second, 1);
        second.findViewById(R.id.marketAdd_edit_button).performClick();
        Host.waitFor(second::isFinishing);
        String images = mine("MarketItems", "user-access-token", "name", renamed).get("images").getAsString();
        assertEquals(1, images.split(",").length);
        assertFalse(images.startsWith("old"));

        Activity third = editScreen(renamed);
        third.findViewById(R.id.marketAdd_delete_button).performClick();
        // Deletion happens only after the confirmation dialog's positive button.
        okLatestDialog();
        Host.waitFor(() -> "تم حذف العنصر بنجاح".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(MarketAdditionsActivity.class.getName(), nextScreen(third));
        assertNull(mine("MarketItems", "user-access-token", "name", renamed));
    }

    // the lists' paging, leaving a screen, an offline start

    /** Each event tells the adapter of a page inserted at the end of what it held, from from items up to count. */
    private static void assertAppended(List<String> events, int from, int count) {
        // Each event has to start at the running total. For example, "inserted 0+10" followed by
        // "inserted 10+3" takes from from 0 to 10 and then to 13, which has to equal count.
        for (String event : events) {
            assertTrue(event, event.startsWith("inserted " + from + "+"));
            from += Integer.parseInt(event.substring(event.indexOf('+') + 1));
        }
        assertEquals(count, from);
    }

    @Test
    public void marketTabOpenedOfflineLoadsOnPullAndInsertsEachPageAndSearchResult() throws Exception {
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network the tab opens without loading. Events are recorded from that
        // point, and the network is restored before the pull.
        shadowOf(network).setActiveNetworkInfo(null);
        View tab = marketTab();
        RecyclerView list = tab.findViewById(R.id.market_recyclerView);
        List<String> events = Host.adapterEvents(list);
        shadowOf(network).setActiveNetworkInfo(online);
        SwipeRefreshLayout refresh = tab.findViewById(R.id.pullToRefresh);
        pull(refresh);
        assertFalse(refresh.isRefreshing());
        Host.waitFor(() -> list.getAdapter().getItemCount() == APPROVED_ITEMS);
        // The pull first resets the adapter, then inserts each page at the end.
        assertEquals("reset", events.remove(0));
        assertAppended(events, 0, APPROVED_ITEMS);

        events.clear();
        SearchView search = tab.findViewById(R.id.market_search_view);
        search.performClick();
        search.setQuery("غسالة", true);
        // A search also begins with a reset and then inserts its single result at position 0.
        Host.waitFor(() -> events.contains("reset"));
        assertEquals("reset", events.remove(0));
        assertAppended(events, 0, 1);
    }

    @Test
    public void leavingTheMarketTabBeforeAFailedRefreshAnswers() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("market", "3")).setup();
        View tab = fragment(main.get(), MarketFragment.class).getView();
        Host.waitFor(() -> ((RecyclerView) tab.findViewById(R.id.market_recyclerView)).getAdapter().getItemCount() == APPROVED_ITEMS);
        Host.settle();
        // The market-items calls are broken before the pull. The activity is destroyed before the
        // refresh answers, and the test passes if that teardown and the later answer raise
        // nothing.
        Host.breakCalls("api/marketItems", 0);
        pull(tab.findViewById(R.id.pullToRefresh));
        main.pause().stop().destroy();
        Host.settle();
        assertTrue(main.get().isDestroyed());
    }

    @Test
    public void myItemsPageIsInsertedAtTheEnd() {
        logIn("user-access-token");
        // Only create() runs before the event recorder is attached, so the first page's insert,
        // which happens in the later lifecycle steps, is recorded.
        ActivityController<MarketAdditionsActivity> mine = Robolectric.buildActivity(MarketAdditionsActivity.class).create();
        RecyclerView list = mine.get().findViewById(R.id.marketAdditions_recyclerView);
        List<String> events = Host.adapterEvents(list);
        mine.start().postCreate(null).resume().visible();
        assertAppended(events, 0, loaded(list));
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp") // the category's two items overflow the screen
    public void categoryPageIsInsertedAndTheBottomAsksOnceUntilItAnswers() throws Exception {
        // The category screen is built directly with the extras the sub-category tap passes.
        ActivityController<MarketCategoryItemsActivity> items = Robolectric.buildActivity(MarketCategoryItemsActivity.class,
                new Intent().putExtra("category_id", 211).putExtra("category_title", "هواتف")).create();
        RecyclerView list = items.get().findViewById(R.id.categoryItems_recyclerView);
        List<String> events = Host.adapterEvents(list);
        items.start().postCreate(null).resume().visible();
        assertEquals(2, loaded(list));
        // The whole first page arrives as one insert of 2 rows at position 0.
        assertEquals(Collections.singletonList("inserted 0+2"), events);

        // Two scroll events at the bottom before the answer: one request for page 1, which is empty.
        ShadowToast.reset();
        scrollToBottom(items.get().findViewById(R.id.scrollView));
        scrollToBottom(items.get().findViewById(R.id.scrollView));
        Host.settle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("لا يوجد مزيد من العناصر", ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
