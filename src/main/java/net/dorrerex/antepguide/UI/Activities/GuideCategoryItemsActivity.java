/*
 * Shows the approved guide entries of one category, taken from the launching intent, with paging
 * on scroll and a search box that restarts the list. The RecyclerView sits inside a
 * NestedScrollView with its own scrolling off. Paging is therefore driven by a scroll-change
 * listener on the outer view, which asks getData for the next page once its bottom is reached.
 * getData appends approved entries to guideItemsList, which the adapter shares. It uses isLoading,
 * isThereMoreData and isInScroll to decide whether more pages are requested and how an empty page
 * is shown. Submitting or closing the search clears the list and requests page 0 again.
 */
package net.dorrerex.antepguide.UI.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import net.dorrerex.antepguide.API.APIClient;
import net.dorrerex.antepguide.API.APIInterface;
import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.Modules.Guide;
import net.dorrerex.antepguide.R;
import net.dorrerex.antepguide.UI.Adapters.GuideProductsAdapter;
import net.dorrerex.antepguide.UI.Fragments.GuideHomeFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GuideCategoryItemsActivity extends AppCompatActivity {

    private GuideProductsAdapter adapter;
    private APIInterface mApiInterface;
    private List<Guide.Data> guideItemsList;
    private RecyclerView mGuideProductRecyclerView;
    private ProgressBar mProgressBar;
    private LinearLayout mEmptyView;
    /**
     * Page last requested; it goes back to 0 whenever the search changes.
     */
    private int ItemsPage = 0;
    private NestedScrollView mScrollView;
    /**
     * searchQuery is the current search, null when there is none. It is compared with the query
     * each answer was made for.
     */
    private String categoryName = "", searchQuery;
    private TimerTask mTimerTask;
    private int categoryId = 0;
    private SearchView mSearchView;
    /**
     * isInScroll marks that the bottom was reached since the last submitted search, so an empty
     * page then means no more items rather than no results. isThereMoreData turns false after an
     * empty page and blocks bottom-scroll requests until a page with items arrives.
     */
    private boolean isInScroll , isThereMoreData = true;
    /** True while a page asked for by a bottom scroll is awaited, so further scrolls ask for nothing. */
    private boolean isLoading;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_guideitems_activity);
        mApiInterface = APIClient.getClient().create(APIInterface.class);
        guideItemsList = new ArrayList<>();
        mScrollView = findViewById(R.id.scrollView);
        mSearchView = findViewById(R.id.guide_search_view);
        searchQuery = null;
        mEmptyView = findViewById(R.id.empty_view);
        mProgressBar = findViewById(R.id.categoryItems_progress);
        mGuideProductRecyclerView = findViewById(R.id.categoryItems_recyclerView);
        adapter = new GuideProductsAdapter(this, guideItemsList);
        LinearLayoutManager mRecyclerViewLayoutManager = new LinearLayoutManager(this);
        mGuideProductRecyclerView.setLayoutManager(mRecyclerViewLayoutManager);
        // With its own nested scrolling off, the list scrolls as part of the NestedScrollView,
        // whose bottom is what the scroll listener watches.
        mGuideProductRecyclerView.setNestedScrollingEnabled(false);
        mGuideProductRecyclerView.setAdapter(adapter);
        // Opens GuideProductDetailActivity with the tapped entry's fields as extras. This screen
        // is not finished, so pressing back returns to the list.
        adapter.setOnItemClickListener(new GuideProductsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {

                Guide.Data typeObject = guideItemsList.get(position);
                Intent intent = new Intent(GuideCategoryItemsActivity.this, GuideProductDetailActivity.class);
                intent.putExtra("title", typeObject.getTitle());
                intent.putExtra("address", typeObject.getAddress());
                intent.putExtra("phone", typeObject.getPhoneNumber());
                intent.putExtra("mobile", typeObject.getMobileNumber());
                intent.putExtra("email", typeObject.getEmail());
                intent.putExtra("desc", typeObject.getDesc());
                intent.putExtra("facebook", typeObject.getFacebook());
                intent.putExtra("whataapp", typeObject.getWhatsApp());
                intent.putExtra("intagram", typeObject.getInstagram());
                intent.putExtra("youtube", typeObject.getYoutube());
                intent.putExtra("twitter", typeObject.getTwitter());
                intent.putExtra("video_id", typeObject.getYoutubeVideoId());
                intent.putExtra("isPremiumUser", typeObject.isPremiumUser());
                intent.putExtra("website", typeObject.getWebSite());
                // Latitude is at index 0 of the location array and longitude at index 1.
                if (typeObject.getLocation() != null) {
                    intent.putExtra("long", typeObject.getLocation()[1]);
                    intent.putExtra("lat", typeObject.getLocation()[0]);
                }
                if (typeObject.getImagesAsArray() != null)
                    intent.putExtra("images_array", typeObject.getImagesAsArray());
                startActivity(intent);
            }
        });


        Intent intent = getIntent();
        if (intent != null) {
            categoryName = intent.getStringExtra("category_title");
            // A missing category id falls back to 0.
            categoryId = intent.getIntExtra("category_id", 0);
            Util.toolBarStuff(this, categoryName);
            // Builds the image slider from the slides held statically by GuideHomeFragment.
            Util.renderImageSlides(null, this, mTimerTask, GuideHomeFragment.slides);
            mProgressBar.setVisibility(View.VISIBLE);
            mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    // The last child's bottom minus the visible bottom edge is zero only at the
                    // very end. A child bottom of 2400, view height of 1800 and scrollY of 600
                    // give 0 and request the next page; scrollY 590 gives 10 and requests nothing.
                    View view = mScrollView.getChildAt(mScrollView.getChildCount() - 1);
                    int scrollDiff = view.getBottom() - (mScrollView.getHeight() + mScrollView.getScrollY());
                    if (scrollDiff == 0) {
                        isInScroll = true;
                        // isLoading stops repeated scroll events at the bottom from firing
                        // requests for several successive pages before the first answer arrives.
                        if (isThereMoreData && !isLoading) {
                            isLoading = true;
                            mProgressBar.setVisibility(View.VISIBLE);
                            ItemsPage++;
                            getData(ItemsPage, categoryId, searchQuery);
                        }
                    }
                }
            });
            // First page of the category, with no search.
            getData(ItemsPage, categoryId, searchQuery);
        } else
            Util.makeToast(this, Gravity.CENTER, getString(R.string.unknownError_text), Toast.LENGTH_SHORT);

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A new search starts over with page 0, an empty list and isInScroll cleared, so
                // an empty first answer shows the empty view instead of a toast. Returning false
                // lets the SearchView also run its default action.
                searchQuery = query;
                ItemsPage = 0;
                isInScroll = false;
                guideItemsList.clear();
                adapter.notifyDataSetChanged();
                getData(ItemsPage, categoryId, searchQuery);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search drops the query and reloads page 0 of the whole category.
                // Returning false keeps the SearchView's default clearing and collapsing.
                ItemsPage = 0;
                searchQuery = null;
                guideItemsList.clear();
                adapter.notifyDataSetChanged();
                getData(ItemsPage, categoryId, searchQuery);
                return false;
            }
        });
        mSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the search view expands it for typing.
                mSearchView.setIconified(false);
            }
        });
    }

    /**
     * Requests one page of the category, filtered by searchQuery when it is not null. The callback
     * captures the searchQuery argument rather than the field, so it can tell whether the answer
     * still matches the current search.
     */
    private void getData(int page, int categoryId, String searchQuery) {
        mApiInterface.getGuideProductsPerCategory(page, categoryId, searchQuery).enqueue(new Callback<Guide>() {
            @Override
            public void onResponse(Call<Guide> call, Response<Guide> response) {
                // isLoading is cleared before the staleness check, so even a dropped answer lets
                // the next bottom scroll request again. TextUtils.equals treats two nulls as
                // equal. An answer made for null that arrives after "cafe" was submitted does not
                // match and is dropped.
                isLoading = false;
                // An answer for a query that is no longer the current one is dropped.
                if (!TextUtils.equals(searchQuery, GuideCategoryItemsActivity.this.searchQuery)) return;
                mProgressBar.setVisibility(View.GONE);
                if (response.isSuccessful()) {
                    Guide mResponse = response.body();
                    if (mResponse.getSuccess()) {
                        // An empty page ends paging. After a bottom scroll it only shows a short
                        // toast and keeps the rows already shown; otherwise the list is cleared
                        // and the empty view appears.
                        if (mResponse.getGuideData().size() == 0) {
                            isThereMoreData = false;
                            if (isInScroll)
                                Util.makeToast(GuideCategoryItemsActivity.this, Gravity.CENTER, "لا يوجد مزيد من العناصر", Toast.LENGTH_SHORT);
                            else {
                                guideItemsList.clear();
                                adapter.notifyDataSetChanged();
                                renderEmptyViewStuff();
                            }
                        } else {
                            isThereMoreData = true;
                            // Only approved entries are kept, so fewer rows than received may be
                            // inserted. With 20 rows shown and 10 received, of which 7 are
                            // approved, 7 rows are inserted at position 20.
                            int sizeBefore = guideItemsList.size();
                            for (int i = 0; i < mResponse.getGuideData().size(); i++) {
                                if (mResponse.getGuideData().get(i).isApproved())
                                    guideItemsList.add(mResponse.getGuideData().get(i));
                            }
                            adapter.notifyItemRangeInserted(sizeBefore, guideItemsList.size() - sizeBefore);
                            renderEmptyViewStuff();
                        }
                    } else
                        Util.showErrorMessageDialog(GuideCategoryItemsActivity.this, mResponse.getErrors().get(0), false);
                } else {
                    try {
                        Util.showErrorMessageDialog(GuideCategoryItemsActivity.this, response.errorBody().string(), false);
                    } catch (IOException e) {
                        Util.showErrorMessageDialog(GuideCategoryItemsActivity.this, getString(R.string.unknownError_text), false);
                    }
                }
            }

            @Override
            public void onFailure(Call<Guide> call, Throwable t) {
                // isLoading is cleared here too, so a later bottom scroll can request again after
                // a failure.
                isLoading = false;
                mProgressBar.setVisibility(View.GONE);
                if (!Util.isThereInternetConnectivity(GuideCategoryItemsActivity.this)) {
                    Util.makeToast(GuideCategoryItemsActivity.this, Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                } else
                    Util.showErrorMessageDialog(GuideCategoryItemsActivity.this, t.getMessage(), false);
            }
        });
    }

    private void renderEmptyViewStuff() {
        // Shows the empty view only when the adapter reports no items.
        if (adapter.getItemCount() == 0)
            mEmptyView.setVisibility(View.VISIBLE);
        else
            mEmptyView.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        /*
         * Run the image slider task again if there is one.
         */
        if (mTimerTask != null)
            mTimerTask.run();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        /*
         * Cancel the image slider task if there is one.
         */
        if (mTimerTask != null)
            mTimerTask.cancel();
        // Passes the activity's teardown on to the adapter.
        adapter.onDestroy();
    }
}
