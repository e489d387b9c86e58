/*
 * Walks the app's jobs features under Robolectric: the jobs tab, the approved job requests list
 * with paging and search, categories, the job detail dialog, adding a job, and editing and
 * deleting the user's own jobs. The tests use helpers statically imported from MarketJobsFlow and
 * use Host to launch and follow screens and to make a chosen endpoint answer a given status. Lists
 * are read as a user reads them: loaded waits for the first page, scrollUntil keeps reaching the
 * end until enough rows are in, and tap opens a row. Writes made through the screens are then
 * checked against the backend with mine. Several tests swap in "expired-access-token" while a form
 * is open to drive the screens' token refresh.
 */
package net.dorrerex.antepguide;

import static net.dorrerex.antepguide.MarketJobsFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.SearchView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import net.dorrerex.antepguide.UI.Activities.*;
import net.dorrerex.antepguide.UI.Fragments.GuideHomeFragment;
import net.dorrerex.antepguide.UI.Fragments.JobRequestDetailFragment;
import net.dorrerex.antepguide.UI.Fragments.JobsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;

/** The jobs tab and the requests list, categories, the job detail, adding a job, my jobs with edit and delete. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * The test expects the backend to hold this many approved requests; list tests scroll until
     * this many rows are loaded and then expect exactly this many, so a change to the seeded jobs
     * means a change here.
     */
    private static final int APPROVED_REQUESTS = 12; // jobType 0

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    private static List<String> titlesOf(RecyclerView list) {
        return titles(list, R.id.jobItemTitle);
    }

    /**
     * Returns the adapter's full count after paging, so callers can assert that nothing beyond the
     * approved requests was added.
     */
    private static int loadedAll(RecyclerView list) {
        loaded(list);
        scrollUntil(list, APPROVED_REQUESTS);
        return list.getAdapter().getItemCount();
    }

    /** The app's start -> the jobs tab -> the job requests card. */
    private static Activity requests() {
        // Goes through the same tap a user makes, so the requests screen gets the intent extras
        // its real launch sets.
        Activity main = start(new Intent());
        View tab = fragment(main, JobsFragment.class).getView();
        tab.findViewById(R.id.job_request_cardView).performClick();
        Activity requests = Host.follow(main);
        assertEquals(JobOfferAndRequestActivity.class, requests.getClass());
        return requests;
    }

    // the jobs tab and the requests list

    @Test
    public void jobsTabShowsBannersAndOpensApprovedRequestsPageByPageWithSearch() {
        Activity main = start(new Intent());
        View tab = fragment(main, JobsFragment.class).getView();
        ViewPager banners = tab.findViewById(R.id.slideViewPager2);
        // The banner pager gets its adapter only once the banners arrive; three are expected.
        Host.waitFor(() -> banners.getAdapter() != null);
        assertEquals(3, banners.getAdapter().getCount());

        tab.findViewById(R.id.job_request_cardView).performClick();
        Activity requests = Host.follow(main);
        assertEquals("request", requests.getIntent().getStringExtra("job"));
        RecyclerView list = requests.findViewById(R.id.job_recyclerView);
        // Page 0 holds 10 jobs, at most 7 of them approved requests; scrolling to the end loads page 1.
        assertTrue(loaded(list) <= 7);
        // scrollUntil keeps reaching the list end until all 12 are in; the offer and the
        // unapproved request must not be among them.
        scrollUntil(list, APPROVED_REQUESTS);
        List<String> titles = titlesOf(list);
        assertEquals("مطلوب محاسب", titles.get(0));
        assertEquals("مطلوب طباخ مشاوي", titles.get(APPROVED_REQUESTS - 1));
        assertFalse(titles.contains("مبرمج ويب يبحث عن عمل"));
        assertFalse(titles.contains("مطلوب مترجم إنكليزي"));

        SearchView search = requests.findViewById(R.id.job_search_view);
        search.performClick();
        // Submitting the query replaces the list with search results; the wait ends when one
        // request is left.
        search.setQuery("مبرمج", true);
        // The offer "مبرمج ويب يبحث عن عمل" also matches; the requests screen keeps requests only.
        Host.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("مطلوب مبرمج أندرويد", titlesOf(list).get(0));
        search.setQuery("مطلوب", true);
        // A query matching every request loads all of them again through the results' own paging.
        loadedAll(list);
        // The reader goes on to the end of the results, where the next page is asked for.
        list.scrollToPosition(APPROVED_REQUESTS - 1);
        // Idling runs whatever that scroll queued before the search is cleared.
        ShadowLooper.idleMainLooper();

        search.setQuery("", false);
        // Clearing the query without submitting and closing the search view bring back the
        // unfiltered list; the two checks then show exactly 12 distinct titles, so no page was
        // added twice.
        search.setIconified(true);
        assertEquals(APPROVED_REQUESTS, loadedAll(list));
        assertEquals(APPROVED_REQUESTS, new HashSet<>(titlesOf(list)).size());
    }

    @Test
    public void jobPushOpensRequestsWhoseCategoriesListTheirItems() {
        // Opened from a push, before any guide home loaded its banners.
        GuideHomeFragment.slides = null;
        // With the "Entity" extra set to "Job", start lands straight on the requests screen
        // instead of MainActivity.
        Activity requests = start(new Intent().putExtra("Entity", "Job"));
        assertEquals(JobOfferAndRequestActivity.class, requests.getClass());
        assertEquals(APPROVED_REQUESTS, loadedAll(requests.findViewById(R.id.job_recyclerView)));
        RecyclerView strip = requests.findViewById(R.id.jobCategories_recyclerView);
        // The strip shows 7 items. The last one opens CategoriesActivity with from=2, and the
        // others open a category's subcategories.
        assertEquals(7, loaded(strip));
        tap(strip, 6);
        Intent more = shadowOf(requests).getNextStartedActivity();
        assertEquals(CategoriesActivity.class.getName(), more.getComponent().getClassName());
        assertEquals(2, more.getIntExtra("from", -1));

        // Index 2 is "تقنية"; its first subcategory has id 331.
        tap(strip, 2);
        Activity subs = Host.follow(requests);
        assertEquals("تقنية", subs.getIntent().getStringExtra("title"));
        tap(subs.findViewById(R.id.guideCategories_recyclerView), 0);
        Activity items = Host.follow(subs);
        assertEquals(331, items.getIntent().getIntExtra("category_id", 0));
        RecyclerView list = items.findViewById(R.id.categoryItems_recyclerView);
        // The offer of the same category is left out.
        assertEquals(1, loaded(list));
        assertEquals("مطلوب مبرمج أندرويد", titlesOf(list).get(0));
        // With the static slides cleared, the items screen has no banners to show.
        assertNull(((ViewPager) items.findViewById(R.id.slideViewPager2)).getAdapter());

        tap(list, 0);
        View detail = fragment(items, JobRequestDetailFragment.class).getView();
        assertEquals("شركة الرقمية للبرمجيات", text(detail, R.id.job_request_detail_corporate));

        // Back from a push's screen leads to the main screen.
        requests.onBackPressed();
        assertEquals(MainActivity.class.getName(), nextScreen(requests));
    }

    // the job detail dialog

    @Test
    public void detailDialogShowsTheJobAndCalls() {
        Activity requests = requests();
        RecyclerView list = requests.findViewById(R.id.job_recyclerView);
        loadedAll(list);
        // Finds the row by its title rather than by a fixed index.
        tap(list, titlesOf(list).indexOf("مطلوب مدرس لغة تركية"));
        JobRequestDetailFragment detail = fragment(requests, JobRequestDetailFragment.class);
        View dialog = detail.getView();
        assertEquals("مطلوب مدرس لغة تركية", text(dialog, R.id.job_request_detail_title));
        assertEquals("دار اللغات", text(dialog, R.id.job_request_detail_corporate));
        assertEquals("jobs3@example.com", text(dialog, R.id.job_request_detail_email));

        // CALL_PHONE is granted first, so the phone tap starts an ACTION_CALL intent directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        dialog.findViewById(R.id.job_request_detail_phone).performClick();
        Intent call = shadowOf(requests).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+905345100058", call.getDataString());

        dialog.findViewById(R.id.job_request_detail_excite_icon).performClick();
        // The close icon removes the dialog fragment; idling lets that removal finish before
        // isAdded is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(detail.isAdded());
    }

    // adding a job

    @Test
    public void addJobNeedsLoginCategoryAndTitleAndRefreshesAnExpiredToken() {
        logOut();
        Activity requests = requests();
        requests.findViewById(R.id.job_add_fab).performClick();
        // Logged out, the add button starts no screen and shows the login dialog instead.
        assertNull(shadowOf(requests).getNextStartedActivity());
        assertEquals("يجب عليك تسجيل الدخول أولاً للقيام بهذه العملية", dialogMessage());

        logIn("user-access-token");
        requests.findViewById(R.id.job_add_fab).performClick();
        Activity add = Host.follow(requests);
        assertEquals(AddJobActivity.class, add.getClass());
        add.findViewById(R.id.jobAdd_add_button).performClick();
        // Sending without a category stops at this dialog before the title is checked.
        assertEquals(add.getString(R.string.didnotChosseCategory_text), dialogMessage());
        okLatestDialog();
        add.findViewById(R.id.jobAdd_chooseCategory_card).performClick();
        // Category 5's first subcategory is "مبيعات", stored as id 361, as the backend check below
        // shows.
        chooseCategory(add, 5, 0);
        assertEquals("مبيعات", text(add, R.id.JobAdd_chooseCategory_textView));
        add.findViewById(R.id.jobAdd_add_button).performClick();
        Host.waitFor(() -> "العنوان مطلوب".equals(dialogMessage()));
        okLatestDialog();

        // unique makes a title no other run has used, so the lookup by title below finds this
        // test's job.
        String title = unique("مطلوب سائق");
        type(add, R.id.jobAdd_jobType_editText, title);
        type(add, R.id.jobAdd_corporateName_editText, "شركة النقل");
        type(add, R.id.jobAdd_email_editText, "driver@example.com");
        // The access token expired while the form was open: the screen refreshes it and sends again.
        logIn("expired-access-token");
        add.findViewById(R.id.jobAdd_add_button).performClick();
        Host.waitFor(() -> "تمت إضافة العنصر بنجاح".equals(dialogMessage()));
        okLatestDialog();
        assertTrue(add.isFinishing());
        // After the refresh, the stored token is no longer the expired one, and the job is looked
        // up with the new token.
        assertFalse("expired-access-token".equals(token()));
        JsonObject job = mine("Jobs", token(), "title", title);
        // The saved job is a request (jobType 0) in category 361 that is not yet approved, so it
        // stays out of the approved lists the other tests count.
        assertEquals(361, job.get("jobCategoryId").getAsInt());
        assertEquals("شركة النقل", job.get("corprate").getAsString());
        assertEquals("driver@example.com", job.get("email").getAsString());
        assertEquals(0, job.get("jobType").getAsInt());
        assertFalse(job.get("isApproved").getAsBoolean());
    }

    // my jobs, edit and delete

    @Test
    public void myJobsEditThenDelete() {
        logIn("user-access-token");
        String title = unique("مطلوب مصمم");
        JsonObject body = new JsonObject();
        body.addProperty("title", title);
        body.addProperty("corprate", "استوديو");
        body.addProperty("email", "design@example.com");
        body.addProperty("jobCategoryId", 331);
        // Creates the job through the API, so editing starts from a known job in category 331
        // ("برمجة").
        call("POST", "api/Jobs", "user-access-token", body);

        Activity edit = editScreen(title);
        assertEquals(title, text(edit, R.id.jobAdd_jobType_editText));
        assertEquals("استوديو", text(edit, R.id.jobAdd_corporateName_editText));
        assertEquals("برمجة", text(edit, R.id.JobAdd_chooseCategory_textView));
        String renamed = title + " غرافيك";
        type(edit, R.id.jobAdd_jobType_editText, renamed);
        type(edit, R.id.jobAdd_email_editText, "studio@example.com");
        edit.findViewById(R.id.jobAdd_chooseCategory_card).performClick();
        // Category 2's second subcategory is stored as id 332.
        chooseCategory(edit, 2, 1);
        // The token expired while the form was open.
        logIn("expired-access-token");
        edit.findViewById(R.id.jobAdd_edit_button).performClick();
        // Editing confirms with a toast rather than a dialog, finishes the screen and returns to
        // JobAdditionsActivity.
        Host.waitFor(() -> "تم تعديل العنصر بنجاح".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(edit.isFinishing());
        assertEquals(JobAdditionsActivity.class.getName(), nextScreen(edit));
        // The original token still works for this lookup after the screen refreshed the stored
        // one.
        JsonObject job = mine("Jobs", "user-access-token", "title", renamed);
        assertEquals("studio@example.com", job.get("email").getAsString());
        assertEquals(332, job.get("jobCategoryId").getAsInt());

        edit = editScreen(renamed);
        edit.findViewById(R.id.jobAdd_delete_button).performClick();
        // Delete first asks for confirmation; okLatestDialog confirms it.
        okLatestDialog();
        Host.waitFor(() -> "تم حذف العنصر بنجاح".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(JobAdditionsActivity.class.getName(), nextScreen(edit));
        // mine returns null once no job of this user has the title.
        assertNull(mine("Jobs", "user-access-token", "title", renamed));
    }

    private static Activity editScreen(String title) {
        // Opens the user's job additions list and taps the row whose title matches.
        Activity edit = openMine(R.id.additions_job_layout, R.id.jobAdditions_recyclerView, R.id.jobItemTitle, title);
        assertEquals(EditJobItemActivity.class, edit.getClass());
        return edit;
    }

    @Test
    public void jobsTabLeftBeforeItsBannersAnswerAnErrorShowsNothing() {
        FragmentManager fm = ((FragmentActivity) start(new Intent())).getSupportFragmentManager();
        // Tries both a 500 answer and status 0, the dropped connection; the test has no assertion
        // and passes when neither answer, arriving after the tab is removed, throws.
        for (int status : new int[] {500, 0}) {
            Host.breakCalls("api/Banners", status);
            JobsFragment tab = new JobsFragment();
            // The tab asks for its banners and is left before they answer.
            fm.beginTransaction().add(tab, "jobs").commitNow();
            fm.beginTransaction().remove(tab).commitNow();
            // settle lets the broken banner answer arrive after the tab is gone.
            Host.settle();
        }
    }

    @Test
    public void requestPagesAndSearchResultsAreInsertedAtTheListEnd() {
        Activity requests = requests();
        RecyclerView list = requests.findViewById(R.id.job_recyclerView);
        int first = loaded(list);
        // first is the number of requests on page 0; events records adapter notifications from
        // here on, so the first entry is the insertion of the remaining requests.
        List<String> events = Host.adapterEvents(list);
        scrollUntil(list, APPROVED_REQUESTS);
        Host.settle(); // the page that reaching the end asks for is answered before the search starts
        ((SearchView) requests.findViewById(R.id.job_search_view)).setQuery("مطلوب", true);
        // The search resets the adapter instead of inserting into it, which marks where the
        // results start.
        Host.waitFor(() -> events.contains("reset"));
        scrollUntil(list, APPROVED_REQUESTS);
        // Empty pages past the end insert nothing. Page 0 of the results holds 9 requests, page 1 the other 3.
        events.removeIf(e -> e.endsWith("+0"));
        // For example, with first = 7 the expected list starts "inserted 7+5": page 1 appended
        // after the first seven, then the reset, then results 0 to 8 and 9 to 11 appended.
        assertEquals(List.of("inserted " + first + "+" + (APPROVED_REQUESTS - first), "reset", "inserted 0+9", "inserted 9+3"), events);
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp") // the category's two requests overflow the screen
    public void categoryItemsAskForTheNextPageOnceWhileItIsPending() throws Exception {
        // Opens the category screen directly with id 303, which holds two requests.
        Activity items = Host.launch(new Intent(RuntimeEnvironment.getApplication(), JobCategoryItemsActivity.class)
                .putExtra("category_title", "تقنية").putExtra("category_id", 303));
        assertEquals(2, loaded(items.findViewById(R.id.categoryItems_recyclerView)));
        // The bottom is reported twice before page 1 answers: one page is asked for, one "no more" shown.
        scrollToBottom(items.findViewById(R.id.scrollView));
        scrollToBottom(items.findViewById(R.id.scrollView));
        Host.settle();
        // A single toast shows that the second bottom report did not lead to a second page
        // request.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** The button sends while the job calls answer 401, then while the refresh is refused, then dropped: each shows an error. */
    private static void failsThroughTheRefresh(Activity screen, int button) {
        String error = screen.getString(R.string.unknownError_text);
        Host.breakCalls("api/Jobs", 401);
        // api/Jobs keeps answering 401 in every round. The first round leaves the refresh working,
        // so the retried call fails again; the next rounds make connect/token answer 400 and then
        // drop.
        for (int status : new int[] {200, 400, 0}) {
            if (status != 200)
                Host.breakCalls("connect/token", status);
            screen.findViewById(button).performClick();
            // A dropped connection shows its own message; a repeated 401 and a refused refresh
            // both show the generic unknown-error text.
            Host.waitFor(() -> (status == 0 ? "connection dropped" : error).equals(dialogMessage()));
            okLatestDialog();
        }
    }

    @Test
    public void addJobShowsTheErrorOfARepeated401OrAFailedRefresh() {
        logIn("user-access-token");
        Activity requests = requests();
        requests.findViewById(R.id.job_add_fab).performClick();
        Activity add = Host.follow(requests);
        add.findViewById(R.id.jobAdd_chooseCategory_card).performClick();
        chooseCategory(add, 5, 0);
        // A category is chosen first so that sending reaches the jobs call instead of stopping at
        // the category check.
        failsThroughTheRefresh(add, R.id.jobAdd_add_button);
    }

    @Test
    public void editJobShowsTheErrorOfARepeated401OrAFailedRefresh() {
        logIn("user-access-token");
        String title = unique("مطلوب نجار");
        JsonObject body = new JsonObject();
        body.addProperty("title", title);
        body.addProperty("jobCategoryId", 331);
        call("POST", "api/Jobs", "user-access-token", body);
        // The job is created through the API with the working token, so the edit screen opens
        // normally before its sends are broken.
        failsThroughTheRefresh(editScreen(title), R.id.jobAdd_edit_button);
    }
}
