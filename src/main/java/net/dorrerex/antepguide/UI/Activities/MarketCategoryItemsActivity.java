/*
 * Shows the products of one market category in a two-column grid, fetched page by page from the
 * API and appended to a list the adapter displays. onCreate reads the category from the launching
 * intent and asks for page 0. It also registers a scroll listener that requests the next page when
 * the nested scroll view reaches its bottom. A search submit or close empties the list and
 * restarts from page 0 with the new query, and getData ignores answers whose query no longer
 * matches. Tapping a product passes its fields as extras to MarketProductDetailActivity.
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import net.dorrerex.antepguide.API.APIClient;
import net.dorrerex.antepguide.API.APIInterface;
import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.Modules.MarketProduct;
import net.dorrerex.antepguide.R;
import net.dorrerex.antepguide.UI.Adapters.MarketProductAdapter;
import net.dorrerex.antepguide.UI.Fragments.GuideHomeFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MarketCategoryItemsActivity extends AppCompatActivity {

    /**
     * Zero-based index of the last page requested; it is raised before each bottom-of-scroll
     * request and set back to 0 whenever the search query changes.
     */
    private int ItemsPage = 0;
    private String categoryName = "";
    private int categoryId = 0;
    private APIInterface mApiInterface;
    /**
     * The same list instance is handed to the adapter, so getData appends to it and then tells the
     * adapter which range was inserted, and click positions index into it directly.
     */
    private List<MarketProduct.Data> marketItemsList;
    private RecyclerView mMarketProductRecyclerView;
    private MarketProductAdapter adapter;
    private ProgressBar mProgressBar;
    /**
     * Cleared when a page comes back empty, which stops further bottom-of-scroll requests; any
     * non-empty page sets it again.
     */
    private boolean isThereMoreData = true;
    /**
     * Tells the two kinds of empty page apart: once the user has scrolled to the bottom, an empty
     * answer means the end of results rather than no results at all. A search submit clears it.
     */
    private boolean isInScroll;
    /**
     * Set while a page asked for at the bottom is on its way, so that further scroll events there
     * ask for nothing until an answer or a failure arrives.
     */
    private boolean loading;
    private LinearLayout mEmptyView;
    private SearchView mSearchView;
    /**
     * Current search text, null while no search is active; it is sent as the query of every
     * request and compared with the query of each answer.
     */
    @Nullable
    private String searchQuery;
    private TimerTask mTimerTask;
    private NestedScrollView mScrollView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_marketeitems_activity);
        mApiInterface = APIClient.getClient().create(APIInterface.class);
        marketItemsList = new ArrayList<>();
        mScrollView = findViewById(R.id.scrollView);
        mSearchView = findViewById(R.id.market_search_view);
        searchQuery = null;
        mEmptyView = findViewById(R.id.empty_view);
        mProgressBar = findViewById(R.id.categoryItems_progress);
        mMarketProductRecyclerView = findViewById(R.id.categoryItems_recyclerView);
        adapter = new MarketProductAdapter(MarketCategoryItemsActivity.this, marketItemsList);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(MarketCategoryItemsActivity.this, 2);
        mMarketProductRecyclerView.setLayoutManager(gridLayoutManager);
        // Nested scrolling is turned off so the grid moves with the outer NestedScrollView, whose
        // scroll changes drive paging.
        mMarketProductRecyclerView.setNestedScrollingEnabled(false);
        mMarketProductRecyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new MarketProductAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Every field is passed as a plain extra under the market_ keys that
                // MarketProductDetailActivity reads back; images and location are added only when
                // present.
                MarketProduct.Data clickedMarketItem = marketItemsList.get(position);
                if (clickedMarketItem != null) {
                    Intent marketProductDetailIntent = new Intent(MarketCategoryItemsActivity.this, MarketProductDetailActivity.class);
                    marketProductDetailIntent.putExtra("market_title", clickedMarketItem.getName());
                    marketProductDetailIntent.putExtra("market_address", clickedMarketItem.getAddress());
                    marketProductDetailIntent.putExtra("market_phone", clickedMarketItem.getPhoneNumber());
                    marketProductDetailIntent.putExtra("market_price", clickedMarketItem.getPrice());
                    marketProductDetailIntent.putExtra("market_description", clickedMarketItem.getDesc());
                    if (clickedMarketItem.getImagesAsArray() != null) {
                        marketProductDetailIntent.putExtra("market_images_array", clickedMarketItem.getImagesAsArray());
                    }
                    marketProductDetailIntent.putExtra("market_isPremiumUser", clickedMarketItem.isPremiumUser());
                    if (clickedMarketItem.getLocation() != null) {
                        // Location index 0 goes out as latitude and index 1 as longitude; the
                        // detail screen hides its map only when both extras are missing.
                        marketProductDetailIntent.putExtra("market_long", clickedMarketItem.getLocation()[1]);
                        marketProductDetailIntent.putExtra("market_lat", clickedMarketItem.getLocation()[0]);
                    }
                    marketProductDetailIntent.putExtra("market_time_span", clickedMarketItem.getTimeSpanOfCreateDate());
                    startActivity(marketProductDetailIntent);
                }
            }
        });
        Intent fromIntent = getIntent();
        if (fromIntent != null) {
            categoryName = fromIntent.getStringExtra("category_title");
            // Without a category_id extra the id falls back to 0 and is still sent to the API.
            categoryId = fromIntent.getIntExtra("category_id", 0);
            Util.toolBarStuff(MarketCategoryItemsActivity.this, categoryName);
            Util.renderImageSlides(null, MarketCategoryItemsActivity.this, mTimerTask, GuideHomeFragment.slides);
            mProgressBar.setVisibility(View.VISIBLE);
            mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    // The last child is the scrolled content, and diff is how far its bottom lies
                    // below the visible area. Example: content bottom 2400, viewport height 800
                    // and scrollY 1600 give 0, the exact bottom.
                    View view = mScrollView.getChildAt(mScrollView.getChildCount() - 1);

                    int diff = (view.getBottom() - (mScrollView.getHeight() + mScrollView.getScrollY()));

                    // Reached the bottom of the scroll view: load the next page
                    if (diff == 0) {
                        isInScroll = true;
                        // The listener fires on every scroll change, so loading lets only one page
                        // request be in flight per arrival at the bottom.
                        if (isThereMoreData && !loading) {
                            loading = true;
                            mProgressBar.setVisibility(View.VISIBLE);
                            ItemsPage++;
                            getData(ItemsPage, categoryId, searchQuery);
                        }
                    }
                }
            });
            // Initial load: page 0 with no query.
            getData(ItemsPage, categoryId, searchQuery);
        } else {
            Util.makeToast(MarketCategoryItemsActivity.this, Gravity.CENTER, getString(R.string.unknownError_text), Toast.LENGTH_SHORT);
        }
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A new search starts over by resetting the page counter and emptying the list
                // before asking for page 0 with the query. Returning false leaves the SearchView's
                // default submit handling in place.
                searchQuery = query;
                ItemsPage = 0;
                isInScroll = false;
                marketItemsList.clear();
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
                // Closing the search drops the query and reloads page 0 of the unfiltered
                // category.
                ItemsPage = 0;
                searchQuery = null;
                marketItemsList.clear();
                adapter.notifyDataSetChanged();
                getData(ItemsPage, categoryId, searchQuery);
                return false;
            }
        });
        mSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expands the search field when the view is tapped anywhere, not just on its icon.
                mSearchView.setIconified(false);
            }
        });

    }

    private void getData(int page, int categoryId, @Nullable String query) {
        mApiInterface.getMarketProductsPerCategory(page, categoryId, query).enqueue(new Callback<MarketProduct>() {
            @Override
            public void onResponse(Call<MarketProduct> call, Response<MarketProduct> response) {
                // loading is cleared before the stale-query check, so an ignored answer still
                // allows the next bottom-of-scroll request.
                loading = false;
                // An answer for a query that is no longer the current one is dropped.
                if (!TextUtils.equals(query, MarketCategoryItemsActivity.this.searchQuery)) return;
                // TextUtils.equals treats two nulls as equal, so unfiltered answers match while no
                // search is active. For example, a page asked for with null that arrives after the
                // user submitted a query is ignored, and the progress bar stays up for the newer
                // request.
                mProgressBar.setVisibility(View.GONE);
                if (response.isSuccessful()) {
                    MarketProduct products = response.body();
                    if (products.getSuccess()) {
                        // An empty page ends paging. While scrolling, it only shows a toast and
                        // keeps what is listed; on a first page, it empties the list and shows the
                        // empty view.
                        if (products.getMarketProducts().size() == 0) {
                            isThereMoreData = false;
                            if (isInScroll) {
                                Util.makeToast(MarketCategoryItemsActivity.this, Gravity.CENTER, "لا يوجد مزيد من العناصر", Toast.LENGTH_SHORT);
                            } else {
                                marketItemsList.clear();
                                adapter.notifyDataSetChanged();
                                renderEmptyViewStuff();
                            }
                        } else {
                            isThereMoreData = true;
                            // New rows go after the existing ones. Example: 10 shown and a page of
                            // 6 with 4 approved reports an insert starting at 10 with count 4. If
                            // none are approved the count is 0, and the empty-view check still
                            // runs.
                            int sizeBefore = marketItemsList.size();
                            // Only approved products are shown
                            for (int i = 0; i < products.getMarketProducts().size(); i++) {
                                if (products.getMarketProducts().get(i).isApproved()) {
                                    marketItemsList.add(products.getMarketProducts().get(i));
                                }
                            }
                            adapter.notifyItemRangeInserted(sizeBefore, marketItemsList.size() - sizeBefore);
                            renderEmptyViewStuff();
                        }
                    } else {
                        // When the server reports failure, the first error text it sent is shown.
                        Util.showErrorMessageDialog(MarketCategoryItemsActivity.this, products.getErrors().get(0), false);
                    }
                } else {
                    try {
                        // An HTTP error shows the raw error body; reading it can throw
                        // IOException, in which case a generic message is shown instead.
                        Util.showErrorMessageDialog(MarketCategoryItemsActivity.this, response.errorBody().string(), false);
                    } catch (IOException e) {
                        Util.showErrorMessageDialog(MarketCategoryItemsActivity.this, getString(R.string.unknownError_text), false);
                    }
                }
            }

            @Override
            public void onFailure(Call<MarketProduct> call, Throwable t) {
                loading = false;
                mProgressBar.setVisibility(View.GONE);
                // Failures are split by connectivity: with no connection a toast is shown,
                // otherwise the exception message appears in a dialog.
                if (!Util.isThereInternetConnectivity(MarketCategoryItemsActivity.this)) {
                    Util.makeToast(MarketCategoryItemsActivity.this, Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                } else {
                    Util.showErrorMessageDialog(MarketCategoryItemsActivity.this, t.getMessage(), false);
                }
            }
        });
    }

    /**
     * Shows the empty view exactly when the adapter reports zero items, and hides it otherwise.
     */
    private void renderEmptyViewStuff() {
        if (adapter.getItemCount() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The slide timer task is run again on resume and cancelled on destroy, each only when one
        // is held.
        if (mTimerTask != null) {
            mTimerTask.run();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        // The adapter is told the screen is being destroyed.
        adapter.onDestroy();
    }

}
