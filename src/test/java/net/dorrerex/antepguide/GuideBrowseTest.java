/*
 * Robolectric tests that drive the guide's screens: the home, distinctive, search and near tabs,
 * the category screens, the category items screen and the item detail. Each test opens a screen
 * through the GuideScreens helpers or Host.launch, reads titles from RecyclerView rows, taps rows
 * and icons, and checks the activity started next, the intent sent, or the dialog or toast shown.
 * The assertions depend on one fixed data set: exact titles, their order, and counts such as five
 * featured items or fourteen searchable shops. Some tests make endpoints fail first with
 * Host.breakCalls to check the error paths.
 */
package net.dorrerex.antepguide;

import static net.dorrerex.antepguide.GuideScreens.dialogMessage;
import static net.dorrerex.antepguide.GuideScreens.grant;
import static net.dorrerex.antepguide.GuideScreens.open;
import static net.dorrerex.antepguide.GuideScreens.rows;
import static net.dorrerex.antepguide.GuideScreens.tab;
import static net.dorrerex.antepguide.GuideScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;

import net.dorrerex.antepguide.Modules.Category;
import net.dorrerex.antepguide.UI.Activities.CategoriesActivity;
import net.dorrerex.antepguide.UI.Activities.GuideCategoryItemsActivity;
import net.dorrerex.antepguide.UI.Activities.GuideProductDetailActivity;
import net.dorrerex.antepguide.UI.Activities.MainActivity;
import net.dorrerex.antepguide.UI.Activities.SubCategoriesActivity;
import net.dorrerex.antepguide.UI.Fragments.GuideFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The guide's home, distinctive, search and near tabs, categories and the item detail. */
@RunWith(RobolectricTestRunner.class)
public class GuideBrowseTest {

    /**
     * Title of the item the tests call shop 1. It is last of the five featured items, second in
     * its sub-category and nearest on the near tab, and its row marks that the search tab's second
     * page has arrived.
     */
    private static final String SHOP1 = "مطعم أبو خليل للمأكولات الشرقية";

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each screen built below starts after Host.start().
        Host.start();
    }

    @Test
    public void homeShowsBannersCategoriesFeaturedAndLatest() {
        // Set before the guide opens, so the FAB click below checks the login-required dialog
        // message.
        MainActivity.isLoggedIn = false;
        GuideFragment guide = GuideScreens.openGuide();
        guide.getView().findViewById(R.id.guide_fab).performClick();
        assertEquals("يجب عليك تسجيل الدخول أولاً للقيام بهذه العملية", dialogMessage());
        Activity main = guide.getActivity();
        // The last argument is the tab's fragment tag; the near tab is later fetched with
        // findFragmentByTag("4").
        View home = tab(guide, R.id.navigation_home, "1");
        RecyclerView latest = home.findViewById(R.id.last_adding_recyclerView);
        List<String> titles = rows(latest, 1);
        // The latest list must hold one known shop and must not hold the first featured item from
        // the distinctive tab.
        assertTrue(titles.toString(), titles.contains("ألبسة الياسمين"));
        assertFalse(titles.contains("فندق قلعة عنتاب"));
        // The two sliders on the home tab have 3 and 5 pages.
        assertEquals(3, ((ViewPager) home.findViewById(R.id.slideViewPager2)).getAdapter().getCount());
        assertEquals(5, ((ViewPager) home.findViewById(R.id.slideViewPager)).getAdapter().getCount());
        RecyclerView strip = home.findViewById(R.id.guid_items_recyclerView);
        // The seventh row of the category strip is the entry built with the more-dots icon. It
        // opens CategoriesActivity, while a real category opens SubCategoriesActivity.
        assertEquals("المزيد", rows(strip, 7).get(6));

        // Pull to refresh loads the latest items again, once.
        SwipeRefreshLayout pull = home.findViewById(R.id.pullToRefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        // Same count and same titles show that the refresh replaced the list. A second copy
        // appended to it would give 2 × titles.size() rows and fail the wait.
        Host.waitFor(() -> latest.getAdapter().getItemCount() == titles.size());
        assertEquals(titles, rows(latest, titles.size()));

        Activity sub = open(main, strip, 0);
        assertEquals(SubCategoriesActivity.class, sub.getClass());
        assertEquals("مطاعم شرقية", rows(sub.findViewById(R.id.guideCategories_recyclerView), 2).get(0));
        assertEquals(CategoriesActivity.class, open(main, strip, 6).getClass());

        // The row index is looked up because the order of the latest list is not asserted.
        Activity detail = open(main, latest, titles.indexOf("ألبسة الياسمين"));
        assertEquals(GuideProductDetailActivity.class, detail.getClass());
        assertEquals("ألبسة الياسمين", text(detail, R.id.guide_product_title));
    }

    @Test
    public void distinctiveTabListsFeaturedItemsAndDetailShowsThem() {
        GuideFragment guide = GuideScreens.openGuide();
        RecyclerView list = tab(guide, R.id.navigation_distinctive, "2").findViewById(R.id.guide_distinctive_recyclerView);
        List<String> titles = rows(list, 5);
        // Exact featured order; SHOP1 is at index 4, which is the row opened next.
        assertEquals(Arrays.asList("فندق قلعة عنتاب", "مكتب الترجمة المحلفة", "مدرسة المستقبل الدولية",
                "عيادة د. محمد الأحمد لطب الأسنان", SHOP1), titles);

        // The detail of shop 1, its call chooser and social links.
        Activity detail = open(guide.getActivity(), list, 4);
        assertEquals(SHOP1, text(detail, R.id.guide_product_title));
        // Both phone numbers appear in one field, joined by " - ".
        assertEquals("+905324100000 - +903422150000", text(detail, R.id.guide_product_phone));
        assertEquals("غازي عنتاب، شاهين بي، شارع إينونو", text(detail, R.id.guide_product_address));
        assertEquals("shop1@example.com", text(detail, R.id.guide_product_email));
        assertTrue(text(detail, R.id.guide_product_desc).startsWith("مشاوي وكبة"));

        View call = detail.findViewById(R.id.guide_product_phone_view);
        call.performClick();
        // Without the permission, a tap only requests CALL_PHONE and places no call.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
        // Clears any intent recorded so far, so the one read after granting can only be the call.
        shadowOf(detail).getNextStartedActivity();
        grant(Manifest.permission.CALL_PHONE);
        call.performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:+903422150000", dial.getDataString());

        assertEquals("https://www.facebook.com/example.shop1", viewed(detail, R.id.info_facebook_icon));
        // The chat link carries the first of the two phone numbers, +905324100000.
        assertEquals("https://api.whatsapp.com/send?phone=+905324100000", viewed(detail, R.id.info_whatsapp_icon));
        assertEquals("https://shop1.example", viewed(detail, R.id.info_website_icon));
        detail.findViewById(R.id.info_twitter_icon).performClick();
        // An icon whose account is not set opens nothing and shows this dialog.
        assertEquals("مالك هذا العنصر لم يضيف بيانات هذا الحساب", dialogMessage());
    }

    @Test
    public void searchTabPagesAndFilters() {
        View search = searchTabWithBothPages();
        RecyclerView list = search.findViewById(R.id.recyclerView);
        // Fourteen rows across both pages, none repeated where the pages meet.
        List<String> all = rows(list, 14);
        assertEquals(all.size(), all.stream().distinct().count());
        // This shop is never listed, even with both pages loaded.
        assertFalse(all.contains("سوق البركة للمواد الغذائية"));

        // A search after the end was reached still pages: "ة" is in 13 approved shops, nine on its first page.
        SearchView searchView = search.findViewById(R.id.search_view);
        searchView.setIconified(false);
        searchView.setQuery("ة", true);
        // The query matches all fourteen rows except "مشاوي الشام". That gives 13: nine on the
        // first page and four reached by scrolling.
        MarketJobsFlow.scrollUntil(list, 13);
        List<String> withTaMarbuta = new ArrayList<>(all);
        withTaMarbuta.remove("مشاوي الشام");
        assertEquals(withTaMarbuta, rows(list, 13));

        searchView.setQuery("مكتب", true);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 3);
        // Three matches for the query, in this order.
        assertEquals(Arrays.asList("مكتب الأمل العقاري", "مكتب الترجمة المحلفة", "مكتب المحامي عمر يلماز"), rows(list, 3));
        searchView.setQuery("لا يوجد شيء كهذا", true);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 0);
        // With no match, the list is empty and the empty view shows.
        assertEquals(View.VISIBLE, search.findViewById(R.id.empty_view).getVisibility());

        searchView.setQuery("", false);
        searchView.setIconified(true);
        // Clearing the query and closing the search starts the list over from the first page. So
        // only a prefix of the earlier 14 rows is expected.
        List<String> again = rows(list, 1);
        assertEquals(all.subList(0, again.size()), again);
    }

    @Test
    public void nearTabListsItemsNearestFirst() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Permissions and a last known GPS location are set before the guide opens, so the near
        // tab can sort from this location at once.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 37.0662, 37.3833));
        GuideFragment guide = GuideScreens.openGuide();
        RecyclerView list = tab(guide, R.id.navigation_near, "4").findViewById(R.id.guide_near_recyclerView);
        List<String> titles = rows(list, 8);
        assertEquals(8, titles.size());
        assertEquals(SHOP1, titles.get(0));
        // Sorted by distance from that location: SHOP1 first, then the hotel.
        assertEquals("فندق قلعة عنتاب", titles.get(1));
    }

    @Test
    public void nearTabAsksForLocationAndWaitsForAFix() {
        GuideFragment guide = GuideScreens.openGuide();
        View near = tab(guide, R.id.navigation_near, "4");
        // The tab's fragment is fetched so that permission results can be handed to it directly.
        Fragment tab = guide.getChildFragmentManager().findFragmentByTag("4");
        TextView empty = near.findViewById(R.id.guide_near_empty_view);
        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Both permissions are denied under request code 103, and the empty view shows its
        // permission message.
        tab.onRequestPermissionsResult(103, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("يجب السماح بالوصول إلى موقعك لعرض الأماكن القريبة منك", empty.getText().toString());

        grant(asked);
        LocationManager locations = (LocationManager) guide.getActivity().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Granted, but with both providers off, the empty view asks for the location service
        // instead.
        tab.onRequestPermissionsResult(103, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("يرجى تفعيل خدمة الموقع لعرض الأماكن القريبة منك", empty.getText().toString());

        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        tab.onRequestPermissionsResult(103, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // With the network provider on, the list waits for a location update. This one puts the
        // car rental first instead of SHOP1.
        shadowOf(locations).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 37.0720, 37.3950));
        assertEquals("تأجير سيارات الشهباء", rows(near.findViewById(R.id.guide_near_recyclerView), 8).get(0));
        // Once rows are shown, the empty view is hidden.
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void allDepartmentsLeadToTheItemsOfASubCategory() {
        GuideFragment guide = GuideScreens.openGuide();
        View home = tab(guide, R.id.navigation_home, "1");
        home.findViewById(R.id.guid_all_departments_textView).performClick();
        // Host.follow picks up the categories screen started from the guide's activity by the link
        // tap.
        Activity categories = Host.follow(guide.getActivity());
        RecyclerView grid = categories.findViewById(R.id.guideCategories_recyclerView);
        assertEquals("مطاعم", rows(grid, 7).get(0));
        Activity sub = open(categories, grid, 0);
        // Category, then its sub-category, then that sub-category's items, taking the first row at
        // each step.
        Activity items = open(sub, sub.findViewById(R.id.guideCategories_recyclerView), 0);
        assertEquals(GuideCategoryItemsActivity.class, items.getClass());
        // The items screen's action bar shows the sub-category's title.
        assertEquals("مطاعم شرقية", ((AppCompatActivity) items).getSupportActionBar().getTitle().toString());
        RecyclerView list = items.findViewById(R.id.categoryItems_recyclerView);
        assertEquals(Arrays.asList("مشاوي الشام", SHOP1), rows(list, 2));

        Activity detail = open(items, list, 1);
        assertEquals(SHOP1, text(detail, R.id.guide_product_title));
        assertEquals("https://shop1.example", viewed(detail, R.id.info_website_icon));
    }

    /** The guide's search tab once page 0 holds the ten newest shops and page 1, asked for by scrolling down, the oldest (shop 1). */
    private static View searchTabWithBothPages() {
        // The search tab shows the ten newest shops on page 0; page 1 is requested by scrolling to
        // the end.
        View search = tab(GuideScreens.openGuide(), R.id.navigation_search, "3");
        RecyclerView list = search.findViewById(R.id.recyclerView);
        Host.waitFor(() -> {
            // Each poll scrolls to the last row so that the next page is requested. The count
            // check avoids scrolling to position -1 while the list is still empty.
            if (list.getAdapter().getItemCount() > 0)
                list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            // Polling stops once SHOP1, which is only on the second page, is bound.
            return rows(list, 0).contains(SHOP1);
        });
        return search;
    }

    /** The items screen of the category "مطاعم شرقية" (id 111), its two items shown. */
    private static Activity restaurantItems() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GuideCategoryItemsActivity.class);
        intent.putExtra("category_title", "مطاعم شرقية");
        // The id is passed as an Integer extra next to the title.
        intent.putExtra("category_id", Integer.valueOf(111));
        Activity items = Host.launch(intent);
        // Waits for both items before the screen is handed back.
        rows(items.findViewById(R.id.categoryItems_recyclerView), 2);
        return items;
    }

    @Test
    public void categoryItemsSearchAndEndOfList() {
        Activity items = restaurantItems();
        RecyclerView list = items.findViewById(R.id.categoryItems_recyclerView);
        NestedScrollView scroll = items.findViewById(R.id.scrollView);
        // To the exact end, where a fling stops (fullScroll animates, and may not be there yet).
        scroll.scrollTo(0, scroll.getChildAt(0).getBottom() - scroll.getHeight());
        // Calls the scroll-changed listeners directly, since no frame is drawn to dispatch them
        // after scrollTo.
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        Host.waitFor(() -> "لا يوجد مزيد من العناصر".equals(ShadowToast.getTextOfLatestToast()));
        // At the end, only the toast appears; the two rows stay and nothing is appended.
        assertEquals(2, list.getAdapter().getItemCount());

        SearchView search = items.findViewById(R.id.guide_search_view);
        search.setIconified(false);
        search.setQuery("الشام", true);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("مشاوي الشام", rows(list, 1).get(0));
        search.setQuery("لا يوجد شيء كهذا", true);
        Host.waitFor(() -> items.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getItemCount());
        search.setQuery("", false);
        search.setIconified(true);
        // Closing the search restores both items in their first order.
        assertEquals(Arrays.asList("مشاوي الشام", SHOP1), rows(list, 2));
    }

    @Test
    public void detailImagesOpenTheViewerAndNoNumberRefusesTheCall() {
        // Two image URLs under the backend's download path.
        String[] images = {Host.backend() + "/api/Services/Download/a.png", Host.backend() + "/api/Services/Download/b.png"};
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GuideProductDetailActivity.class);
        intent.putExtra("title", "متجر بلا أرقام");
        intent.putExtra("isPremiumUser", false);
        intent.putExtra("images_array", images);
        Activity detail = Host.launch(intent);
        // No phone extra was passed, so the phone field shows "-".
        assertEquals("-", text(detail, R.id.guide_product_phone));
        RecyclerView grid = detail.findViewById(R.id.guide_product_images_recyclerView);
        rows(grid, 2);
        // Tapping the second image opens the viewer at index 1 of 2.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowLooper.idleMainLooper();
        Fragment viewer = ((AppCompatActivity) detail).getSupportFragmentManager().findFragmentByTag("market_product_images");
        ViewPager pager = viewer.getView().findViewById(R.id.market_product_viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        grant(Manifest.permission.CALL_PHONE);
        detail.findViewById(R.id.guide_product_phone_view).performClick();
        // Even with CALL_PHONE granted, a detail with no number shows this dialog instead of
        // calling.
        assertEquals("مالك هذا العنصر لم يضيف أي رقم للتواصل معه", dialogMessage());
    }

    @Test
    public void categorySearchShowsTheLastQueryOnlyAndAnErrorClosesTheDialog() {
        // Extra "from" is 0 so that the screen lists all seven top categories.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoriesActivity.class).putExtra("from", 0);
        Activity categories = Host.launch(intent);
        RecyclerView grid = categories.findViewById(R.id.guideCategories_recyclerView);
        rows(grid, 7);
        List<String> events = Host.adapterEvents(grid);
        SearchView search = categories.findViewById(R.id.category_search_view);
        search.setQuery("ت", false);
        // A query change first logs only a reset, before any answer has arrived.
        assertEquals(Arrays.asList("reset"), events);
        search.setQuery("تع", false);
        Host.settle();
        // After settling, only the answer to the last query, "تع", is shown. An earlier answer for
        // "ت" must not replace it.
        assertEquals(Arrays.asList("تعليم"), rows(grid, 1));

        // Category requests now fail with status 500 for the relaunch.
        Host.breakCalls("/Categories", 500);
        Host.launch(intent);
        Host.waitFor(() -> "{}".equals(dialogMessage()));
        // The error dialog carries "{}", and no progress dialog is left showing.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    @Test
    public void aCategoryCrossesAParcelWithItsIdOrWithoutOne() {
        Category.Data[] sent = {new Gson().fromJson("{\"id\":111,\"title\":\"مطاعم شرقية\"}", Category.Data.class),
                new Category.Data("المزيد", R.drawable.ic_more_dots)};
        Parcel parcel = Parcel.obtain();
        parcel.writeTypedArray(sent, 0);
        parcel.setDataPosition(0);
        // Read back through CREATOR: the id survives as 111 and the missing id stays null.
        Category.Data[] got = parcel.createTypedArray(Category.Data.CREATOR);
        assertEquals(Integer.valueOf(111), got[0].getId());
        assertEquals("مطاعم شرقية", got[0].getCategoryName());
        assertNull(got[1].getId());
        assertEquals("المزيد", got[1].getCategoryName());
    }

    private static Location fix(String provider, double lat, double lng) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Builds a Location for the given provider, stamped with the current time.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Taps a social icon and gives the address it opens. */
    private static String viewed(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        if (view == null)
            throw new AssertionError("nothing opened; dialog: " + dialogMessage());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    @Test
    public void homeDropsATapDuringARefreshAndEndsItsDialogOnAFailedLoad() {
        GuideFragment guide = GuideScreens.openGuide();
        View home = tab(guide, R.id.navigation_home, "1");
        RecyclerView latest = home.findViewById(R.id.last_adding_recyclerView);
        rows(latest, 1);
        latest.scrollToPosition(0);
        // Scrolls to the top and idles so that the holder at position 0 is bound before its view
        // is kept.
        ShadowLooper.idleMainLooper();
        View row = latest.findViewHolderForAdapterPosition(0).itemView;
        // Status 0 makes the shop calls fail, which the screen reports as "connection dropped".
        Host.breakCalls("api/Shops", 0);
        SwipeRefreshLayout pull = home.findViewById(R.id.pullToRefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        // A tap before the answer: the refresh has emptied the list behind the row.
        row.performClick();
        // The kept row belongs to a list that the refresh has emptied, so its tap starts nothing.
        assertNull(shadowOf(guide.getActivity()).getNextStartedActivity());
        Host.waitFor(() -> "connection dropped".equals(dialogMessage()));

        // A first load whose items request fails closes the loading dialog.
        GuideScreens.openGuide();
        // The shop calls still fail, so this first load must close its progress dialog.
        Host.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    @Test
    public void tabsLeftBeforeTheirAnswerInReplaceModeIgnoreIt() {
        Host.breakCalls("api/Shops", 0);
        Host.breakCalls("api/Banners", 0);
        // Both shop and banner calls fail, so each tab's requests end in errors after the tab is
        // left.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        // Recreated, the guide switches its tabs by replacing them.
        main.recreate();
        ShadowLooper.idleMainLooper();
        GuideFragment guide = null;
        // After recreate, the guide is a new fragment and has to be found again.
        for (Fragment f : main.get().getSupportFragmentManager().getFragments())
            if (f instanceof GuideFragment)
                guide = (GuideFragment) f;
        BottomNavigationView nav = guide.getView().findViewById(R.id.nav_view);
        // Each tab is left before its requests fail.
        for (int item : new int[]{R.id.navigation_distinctive, R.id.navigation_home, R.id.navigation_search, R.id.navigation_near}) {
            nav.setSelectedItemId(item);
            // Each switch is run at once, so every tab is replaced before the next one is
            // selected.
            guide.getChildFragmentManager().executePendingTransactions();
        }
        Host.settle();
        assertTrue(guide.getChildFragmentManager().findFragmentByTag("4").isVisible());
        // Only the near tab remains. The replaced search tab is gone, and late failures of the
        // tabs left earlier changed nothing.
        assertNull(guide.getChildFragmentManager().findFragmentByTag("3"));
    }

    @Test
    public void searchTabTellsItsListOfEachSearchAndOfAClosedSearch() {
        View search = searchTabWithBothPages();
        RecyclerView list = search.findViewById(R.id.recyclerView);
        List<String> events = Host.adapterEvents(list);
        SearchView searchView = search.findViewById(R.id.search_view);
        searchView.setIconified(false);
        searchView.setQuery("مكتب", true);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 3);
        searchView.setQuery("", false);
        searchView.setIconified(true);
        // Empty pages (a page past the end) tell nothing that matters here.
        Host.waitFor(() -> events.stream().filter(e -> !e.endsWith("+0")).count() >= 4);
        // The first four events that are not empty insertions are kept, for example dropping
        // "inserted 9+0" from a page past the end.
        String told = events.stream().filter(e -> !e.endsWith("+0")).limit(4).collect(Collectors.joining(", "));
        // The search logs a reset and three insertions; closing it logs a reset and at least one
        // insertion from the first page.
        assertTrue(told, told.matches("reset, inserted 0\\+3, reset, inserted 0\\+[1-9][0-9]*"));
    }

    @Test
    public void categoryItemsAskOncePerScrollEndAndTellTheirListOfInsertions() {
        Activity items = restaurantItems();
        RecyclerView list = items.findViewById(R.id.categoryItems_recyclerView);
        NestedScrollView scroll = items.findViewById(R.id.scrollView);
        scroll.scrollTo(0, scroll.getChildAt(0).getBottom() - scroll.getHeight());
        // Two scroll events at the end before the answer: one page request, one answer.
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        Host.waitFor(() -> ShadowToast.shownToastCount() > 0);
        Host.settle();
        // Two scroll events before the answer give one request, so exactly one end-of-list toast.
        assertEquals(1, ShadowToast.shownToastCount());

        List<String> events = Host.adapterEvents(list);
        SearchView search = items.findViewById(R.id.guide_search_view);
        search.setIconified(false);
        search.setQuery("الشام", true);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 1);
        // A search on the items screen logs one reset, then its single match inserted at 0.
        assertEquals(Arrays.asList("reset", "inserted 0+1"), events);
    }

    @Test
    public void detailWithoutBothCoordinatesOrAnyImageOpensWithoutTheMap() {
        // One place has a latitude without a longitude, the other has both empty; neither gives a
        // map.
        for (String[] place : new String[][]{{"37.0662", null}, {"", ""}}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), GuideProductDetailActivity.class);
            intent.putExtra("title", "متجر بلا خريطة");
            intent.putExtra("lat", place[0]);
            intent.putExtra("long", place[1]);
            // The empty image array covers the no-image case in the same launch.
            intent.putExtra("images_array", new String[0]);
            Activity detail = Host.launch(intent);
            assertEquals("متجر بلا خريطة", text(detail, R.id.guide_product_title));
            Fragment map = ((AppCompatActivity) detail).getSupportFragmentManager().findFragmentById(R.id.map);
            // The map fragment exists, but its view is hidden.
            assertEquals(View.GONE, map.getView().getVisibility());
        }
    }

}
