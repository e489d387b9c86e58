/*
 * Shows a paged, searchable list of job entries in either offer or request mode, chosen from the
 * "job" intent extra. onCreate wires the list, then doJobOfferStuff or doJobRequestStuff sets up
 * the toolbar, an endless-scroll listener and the first getData call; request mode also loads a
 * strip of categories through getJobCategories. getData fetches one page through Retrofit and adds
 * only approved entries whose type matches jobType to jobDataList, the list the adapter displays.
 * jobsPage and searchQuery are shared state: submitting or closing a search resets the page to 0,
 * scrolling increments it, and a response for a query that is no longer current is dropped.
 */
package net.dorrerex.antepguide.UI.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dorrerex.antepguide.API.APIClient;
import net.dorrerex.antepguide.API.APIInterface;
import net.dorrerex.antepguide.Common.EndlessRecyclerViewScrollListener;
import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.Modules.Category;
import net.dorrerex.antepguide.Modules.Job;
import net.dorrerex.antepguide.R;
import net.dorrerex.antepguide.UI.Adapters.GuidHorizontalItemsAdapter;
import net.dorrerex.antepguide.UI.Adapters.JobItemsAdapter;
import net.dorrerex.antepguide.UI.Fragments.JobRequestDetailFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class JobOfferAndRequestActivity extends AppCompatActivity {

    private APIInterface mApiInterface;
    private ProgressBar mProgressBar;
    private JobItemsAdapter jobItemsAdapter;
    private RecyclerView mJobsRecyclerView, mJobCategoriesHorizontalRecyclerView;
    private SearchView mSearchView;
    private LinearLayout mEmptyView;
    private LinearLayoutManager mLayoutManager;
    /**
     * Backing list handed to JobItemsAdapter at construction; getData and the search close handler
     * change it in place and then call the adapter's notify methods, so this same instance must
     * stay in use.
     */
    private List<Job.Data> jobDataList;
    /**
     * jobsPage is the zero-based page number sent with each request. jobType is 1 in offer mode
     * and 0 in request mode, and only incoming items with that type are kept.
     */
    private int jobsPage = 0, jobType;
    /**
     * Null means an unfiltered listing; this value is also what each response's query is compared
     * with before it is used.
     */
    private String searchQuery;
    private FloatingActionButton fab;
    private EndlessRecyclerViewScrollListener scrollListener;
    private List<Category.Data> someJobCategories;
    /**
     * Set when request mode is opened with a "notification" extra; it switches the toolbar setup
     * and makes back navigation open MainActivity.
     */
    private boolean isFromNotification = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_offer_request_activity);

        // Must exist before the adapter is built below, because the adapter receives this
        // reference.
        jobDataList = new ArrayList<>();
        mApiInterface  = APIClient.getClient().create(APIInterface.class);
        mProgressBar = findViewById(R.id.job_progressBar);
        mJobsRecyclerView = findViewById(R.id.job_recyclerView);
        someJobCategories = new ArrayList<>();
        mJobCategoriesHorizontalRecyclerView = findViewById(R.id.jobCategories_recyclerView);
        fab = findViewById(R.id.job_add_fab);
        jobItemsAdapter = new JobItemsAdapter(JobOfferAndRequestActivity.this, jobDataList);
        mLayoutManager = new LinearLayoutManager(JobOfferAndRequestActivity.this);
        mJobsRecyclerView.setLayoutManager(mLayoutManager);
        mJobsRecyclerView.setAdapter(jobItemsAdapter);
        jobsPage = 0;
        mSearchView = findViewById(R.id.job_search_view);
        searchQuery = null;
        mEmptyView = findViewById(R.id.empty_view);

        Intent intent = getIntent();
        if (intent != null)
        {
            // Mode is picked by substring: "offer" gives jobType 1, "request" gives jobType 0, and
            // any other value finishes the activity. Offer is checked first, so a value containing
            // both words is treated as an offer.
            if (intent.getStringExtra("job").contains("offer")) {
                jobType = 1;
                doJobOfferStuff();
            }
            else if (intent.getStringExtra("job").contains("request")){
                // Only the presence of the extra matters, not its value.
                if (intent.getStringExtra("notification") != null)
                    isFromNotification = true;
                jobType = 0;
                // Categories are requested alongside the first job page; both calls are
                // asynchronous, so the strip and the list may fill in either order.
                getJobCategories();
                doJobRequestStuff();
            }
            else
                finish();
        }
        else finish();

        // Submitting starts the new query at page 0 with isInScroll false, so getData's query
        // branch clears old results before inserting. Returning false keeps SearchView's default
        // handling.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchQuery = query;
                jobsPage = 0;
                getData(jobsPage, searchQuery, false);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone fetches nothing; only a submit does.
                return false;
            }
        });

        // The list is cleared here because getData's null-query branch only appends; without this,
        // unfiltered results would be added after the last search results.
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                jobsPage = 0;
                searchQuery = null;
                jobDataList.clear();
                jobItemsAdapter.notifyDataSetChanged();
                getData(jobsPage, searchQuery, false);
                return false;
            }
        });

        // Expands the search field when any part of the view is clicked, not only the icon.
        mSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchView.setIconified(false);
            }
        });
    }

    /**
     * Offer mode hides the add button and sets no row click listener, so rows do not open a detail
     * view from this class.
     */
    private void doJobOfferStuff() {
        Util.toolBarStuff(JobOfferAndRequestActivity.this, getString(R.string.job_opportunities_text));
        fab.hide();
        // When offline at start, only a toast is shown and no scroll listener is attached, so
        // nothing loads later from scrolling.
        if (Util.isThereInternetConnectivity(JobOfferAndRequestActivity.this)) {
            mProgressBar.setVisibility(View.VISIBLE);

            // The listener's own page argument is ignored and the jobsPage field is the counter,
            // so a search reset to 0 also applies to later scroll loads. Example: after pages 0
            // and 1 are loaded, the next load sets jobsPage to 2 and appends with isInScroll true.
            scrollListener = new EndlessRecyclerViewScrollListener(mLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    jobsPage++;
                    getData(jobsPage, searchQuery, true);
                }
            };
            mJobsRecyclerView.addOnScrollListener(scrollListener);

            getData(jobsPage, searchQuery, false);
        }
        else
            Util.makeToast(JobOfferAndRequestActivity.this, Gravity.CENTER,
                    getString(R.string.network_dialog_title), Toast.LENGTH_LONG);

    }

    /**
     * Request mode picks the toolbar variant by isFromNotification, shows the add button and opens
     * a detail dialog for a clicked row.
     */
    private void doJobRequestStuff() {
        if (!isFromNotification)
            Util.toolBarStuff(JobOfferAndRequestActivity.this, getString(R.string.job_opportunities_text));
        else
            Util.toolBarStuffWithIntent(JobOfferAndRequestActivity.this, getString(R.string.job_opportunities_text), true, false, false);

        fab.show();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static login flag on MainActivity is read at click time, so a login made
                // after this screen opened is seen.
                if (MainActivity.isLoggedIn)
                    startActivity(new Intent(JobOfferAndRequestActivity.this, AddJobActivity.class));
                else
                    Util.showAuthorizationRequiredDialog(JobOfferAndRequestActivity.this);
            }
        });

        jobItemsAdapter.setOnItemClickListener(new JobItemsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The position indexes jobDataList directly, which relies on the adapter showing
                // this list in the same order.
                Job.Data data = jobDataList.get(position);
                JobRequestDetailFragment jobRequestDetailFragment = new JobRequestDetailFragment();
                Bundle bundle = new Bundle();
                bundle.putString("jobTitle", data.getTitle());
                bundle.putString("jobCorporate", data.getCorporate());
                bundle.putString("jobPhone", data.getPhoneNumber());
                bundle.putString("jobEmail", data.getEmail());
                bundle.putString("jobDesc", data.getDesc());
                bundle.putString("job_time_span", data.getTimeSpanOfCreateDate());
                jobRequestDetailFragment.setArguments(bundle);

                jobRequestDetailFragment.show(getSupportFragmentManager(), "JobRequestDetailFragment");
            }
        });

        // Same offline check and scroll paging as offer mode.
        if (Util.isThereInternetConnectivity(JobOfferAndRequestActivity.this)) {
            mProgressBar.setVisibility(View.VISIBLE);

            scrollListener = new EndlessRecyclerViewScrollListener(mLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    jobsPage++;
                    getData(jobsPage, searchQuery, true);
                }
            };
            mJobsRecyclerView.addOnScrollListener(scrollListener);

            getData(jobsPage, searchQuery, false);
        }
        else
            Util.makeToast(JobOfferAndRequestActivity.this, Gravity.CENTER,
                    getString(R.string.network_dialog_title), Toast.LENGTH_LONG);

    }

    /**
     * isInScroll matters only when query is non-null; it decides whether the page replaces or
     * extends the current results.
     */
    private void getData(int pageNumber, String query, boolean isInScroll) {
        Call<Job> jobCall = mApiInterface.getJobs(pageNumber, query);

        jobCall.enqueue(new Callback<Job>() {
            @Override
            public void onResponse(Call<Job> call, Response<Job> response) {
                // An answer for a query that is no longer the current one is dropped.
                if (!TextUtils.equals(query, JobOfferAndRequestActivity.this.searchQuery)) return;
                // Hidden for every response that matches the current query, whatever its outcome.
                mProgressBar.setVisibility(View.GONE);
                if (response.isSuccessful()) {
                    Job data = response.body();
                    // The body's success flag is checked separately from the HTTP status; when it
                    // is false, the first error string from the body is shown.
                    if(data.getSuccess()) {
                        // Unfiltered pages always append; a fresh list comes from the close
                        // handler clearing it first or from the initial load into an empty list.
                        if (query == null) {
                            int sizeBefore = jobDataList.size();
                            // Example: the list holds 5 items and the page returns 10, of which 4
                            // are approved and match jobType; they land at positions 5 to 8 and
                            // notifyItemRangeInserted(5, 4) is sent. With no matches, a
                            // zero-length range is sent.
                            for (int i = 0; i < data.getDataList().size(); i++) {
                                if (data.getDataList().get(i).isApproved() &&
                                        (data.getDataList().get(i).getJobType() == jobType))
                                    jobDataList.add(data.getDataList().get(i));
                            }
                            jobItemsAdapter.notifyItemRangeInserted(sizeBefore, jobDataList.size() - sizeBefore);
                            renderEmptyViewStuff();
                        } else {
                            // The first page of a search replaces the previous content; later
                            // scroll pages of the same search append to it.
                            if (!isInScroll) {
                                jobDataList.clear();
                                jobItemsAdapter.notifyDataSetChanged();
                            }
                            int sizeBefore = jobDataList.size();
                            for (int i = 0; i < data.getDataList().size(); i++) {
                                if (data.getDataList().get(i).isApproved() &&
                                        (data.getDataList().get(i).getJobType() == jobType))
                                    jobDataList.add(data.getDataList().get(i));

                            }
                            jobItemsAdapter.notifyItemRangeInserted(sizeBefore, jobDataList.size() - sizeBefore);
                            renderEmptyViewStuff();
                        }
                    }
                    else
                        Util.showErrorMessageDialog(JobOfferAndRequestActivity.this, data.getErrors().get(0), false);
                } else {
                    // For a non-2xx status the raw error body text is shown; if reading it throws,
                    // a generic message is shown.
                    try {
                        Util.showErrorMessageDialog(JobOfferAndRequestActivity.this, response.errorBody().string(), false);
                    }
                    catch (IOException ioException) {
                        Util.showErrorMessageDialog(JobOfferAndRequestActivity.this, getString(R.string.unknownError_text), false);
                    }
                }
            }

            @Override
            public void onFailure(Call<Job> call, Throwable t) {
                mProgressBar.setVisibility(View.GONE);
                // Connectivity is checked at failure time to choose between a network toast and a
                // dialog carrying the throwable's message.
                if(!Util.isThereInternetConnectivity(JobOfferAndRequestActivity.this))
                    Util.makeToast(JobOfferAndRequestActivity.this, Gravity.CENTER,
                            getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                else
                    Util.showErrorMessageDialog(JobOfferAndRequestActivity.this, t.getMessage(), false);
            }
        });
    }

    /**
     * Visibility follows the adapter's count after each insert, so a first page with no matching
     * items shows the empty view.
     */
    private void renderEmptyViewStuff() {
        if (jobItemsAdapter.getItemCount() == 0)
            mEmptyView.setVisibility(View.VISIBLE);
        else
            mEmptyView.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Gives the adapter its own teardown call once the activity is destroyed.
        jobItemsAdapter.onDestroy();
    }

    private void getJobCategories() {
        // Cleared first so a repeated call does not add the categories twice.
        someJobCategories.clear();
        Call<Category> jobCategoryCall = mApiInterface.getJobCategories();

        jobCategoryCall.enqueue(new Callback<Category>() {
            @Override
            public void onResponse(Call<Category> call, Response<Category> response) {
                if (response.isSuccessful()) {
                    Category data = response.body();
                    if(data.getSuccess()) {
                        // The strip is built only when there are more than 6 categories. Example:
                        // with 10, the first 6 plus one trailing entry with the more-dots drawable
                        // give 7 items; with 6 or fewer, nothing is rendered and the strip gets no
                        // adapter.
                        if (data.getCategories().size() > 6) {
                            for (int i = 0; i < 6; i++)
                                someJobCategories.add(data.getCategories().get(i));
                            // The click handler below treats an entry with a local image as this
                            // trailing entry.
                            someJobCategories.add(new Category.Data("المزيد", R.drawable.ic_more_dots));
                            renderGuidHorizontalItems();
                        }
                    }
                    else
                        Util.showErrorMessageDialog(JobOfferAndRequestActivity.this, data.getErrors().get(0), false);
                } else {
                    try {
                        Util.showErrorMessageDialog(JobOfferAndRequestActivity.this, response.errorBody().string(), false);
                    }
                    catch (IOException ioException) {
                        Util.showErrorMessageDialog(JobOfferAndRequestActivity.this, getString(R.string.unknownError_text), false);
                    }
                }
            }

            @Override
            public void onFailure(Call<Category> call, Throwable t) {
                if(!Util.isThereInternetConnectivity(JobOfferAndRequestActivity.this))
                    Util.makeToast(JobOfferAndRequestActivity.this, Gravity.CENTER,
                            getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                else
                    Util.showErrorMessageDialog(JobOfferAndRequestActivity.this, t.getMessage(), false);
            }
        });
    }

    /**
     * Called once per successful category fetch with more than 6 entries; it attaches a fresh
     * adapter and a horizontal layout manager to the strip.
     */
    private void renderGuidHorizontalItems() {
        GuidHorizontalItemsAdapter guidHorizontalItemsAdapter;
        guidHorizontalItemsAdapter = new GuidHorizontalItemsAdapter(JobOfferAndRequestActivity.this, someJobCategories);
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(JobOfferAndRequestActivity.this, LinearLayoutManager.HORIZONTAL, false);

        mJobCategoriesHorizontalRecyclerView.setLayoutManager(horizontalLayoutManager);
        mJobCategoriesHorizontalRecyclerView.setAdapter(guidHorizontalItemsAdapter);

        guidHorizontalItemsAdapter.setOnItemClickListener(new GuidHorizontalItemsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Category.Data data = someJobCategories.get(position);
                // An entry with a local image opens the full CategoriesActivity; any other entry
                // opens SubCategoriesActivity with its title and children. Both pass "from" as 2.
                if(data.getLocalImg() != null) {
                    Intent categoryIntent = new Intent(JobOfferAndRequestActivity.this, CategoriesActivity.class);
                    categoryIntent.putExtra("from", 2);
                    startActivity(categoryIntent);
                }
                else {
                    Intent subCategoryIntent = new Intent(JobOfferAndRequestActivity.this, SubCategoriesActivity.class);
                    subCategoryIntent.putExtra("from", 2);
                    subCategoryIntent.putExtra("title", data.getCategoryName());
                    subCategoryIntent.putParcelableArrayListExtra("subCategories", data.getChildrenItems());
                    startActivity(subCategoryIntent);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // After the normal back handling, MainActivity is started when the screen was opened from
        // a notification, so going back leads to the main screen.
        super.onBackPressed();
        if (isFromNotification)
            startActivity(new Intent(JobOfferAndRequestActivity.this, MainActivity.class));
    }
}
