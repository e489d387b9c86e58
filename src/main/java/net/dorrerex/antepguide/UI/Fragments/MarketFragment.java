/*
 * Shows a paged, searchable two-column grid of market products and a short horizontal strip of
 * market categories, both fetched with Retrofit through APIInterface. onCreateView only finds the
 * views, and onActivityCreated then builds the product list, adapter and API client and wires the
 * scroll, pull-to-refresh, search and click listeners, so it must run before any fetch. The fields
 * marketPage and searchQuery are shared by every listener and by getData, whose callbacks append
 * approved products to marketProductsList and tell the adapter which range was inserted. Tapping a
 * product passes its fields as extras to the detail screen, and tapping a category opens either
 * the full category list or its sub-categories.
 */
package net.dorrerex.antepguide.UI.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dorrerex.antepguide.API.APIClient;
import net.dorrerex.antepguide.API.APIInterface;
import net.dorrerex.antepguide.Common.EndlessRecyclerViewScrollListener;
import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.Modules.Category;
import net.dorrerex.antepguide.Modules.MarketProduct;
import net.dorrerex.antepguide.R;
import net.dorrerex.antepguide.UI.Activities.AddMarketItemActivity;
import net.dorrerex.antepguide.UI.Activities.CategoriesActivity;
import net.dorrerex.antepguide.UI.Activities.MainActivity;
import net.dorrerex.antepguide.UI.Activities.MarketProductDetailActivity;
import net.dorrerex.antepguide.UI.Activities.SubCategoriesActivity;
import net.dorrerex.antepguide.UI.Adapters.GuidHorizontalItemsAdapter;
import net.dorrerex.antepguide.UI.Adapters.MarketProductAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MarketFragment extends Fragment {

    private SearchView mSearchView;

    private RecyclerView mMarketProductsRecyclerView;
    private EndlessRecyclerViewScrollListener scrollListener;
    private MarketProductAdapter marketProductAdapter;
    /**
     * Backing list handed to marketProductAdapter. After onActivityCreated it is never reassigned,
     * only cleared and appended, and each change is followed by an adapter notify call.
     */
    private List<MarketProduct.Data> marketProductsList;
    /**
     * Zero-based page index sent to the API. Refresh, submit and close reset it to 0, and each
     * load-more from the scroll listener raises it by one.
     */
    private int marketPage = 0;
    /**
     * Current search text, or null when no search is active. getData treats null as the plain
     * listing and also compares against this field to drop answers for an older query.
     */
    private String searchQuery;
    private APIInterface mApiInterface;
    private ProgressBar mProgressBar;
    private LinearLayout mEmptyView;
    private RecyclerView mMarketCategoriesHorizontalRecyclerView;
    /**
     * Holds at most seven entries: the first six server categories plus a local More entry.
     */
    private List<Category.Data> someMarketCategories;
    private SwipeRefreshLayout pullToRefresh;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Passing false leaves attaching the view to the fragment framework, since a fragment's
        // view must not be added to the container here.
        View view = inflater.inflate(R.layout.market_layout, container, false);

        // INIT VIEWS
        FloatingActionButton addItemFab = view.findViewById(R.id.market_fab);
        addItemFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // MainActivity.isLoggedIn is a static flag read at click time, so a login made
                // after the view was created is seen on the next tap.
                if (MainActivity.isLoggedIn)
                    startActivity(new Intent(getContext(), AddMarketItemActivity.class));
                else
                    Util.showAuthorizationRequiredDialog(getActivity());
            }
        });
        mSearchView = view.findViewById(R.id.market_search_view);
        // Starting with null makes the first load the unfiltered listing.
        searchQuery = null;
        mMarketProductsRecyclerView = view.findViewById(R.id.market_recyclerView);
        mProgressBar = view.findViewById(R.id.market_progressBar);
        mEmptyView = view.findViewById(R.id.empty_view);

        someMarketCategories = new ArrayList<>();
        mMarketCategoriesHorizontalRecyclerView = view.findViewById(R.id.marketCategories_recyclerView);
        pullToRefresh = view.findViewById(R.id.pullToRefresh);

        // Recreating the view restarts paging from the first page.
        marketPage = 0;

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        marketProductsList = new ArrayList<>();
        // The API client is created here rather than in onCreateView, so getData must not be
        // called before this method has run.
        mApiInterface = APIClient.getClient().create(APIInterface.class);
        marketProductAdapter = new MarketProductAdapter(getContext(), marketProductsList);
        final GridLayoutManager manager = new GridLayoutManager(getContext(), 2);
        mMarketProductsRecyclerView.setLayoutManager(manager);
        mMarketProductsRecyclerView.setAdapter(marketProductAdapter);

        // When offline at creation, the first fetches are not made and only the toast is shown. The
        // scroll and refresh listeners are set up either way, so a pull loads the list once online.
        scrollListener = new EndlessRecyclerViewScrollListener(manager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {

                mProgressBar.setVisibility(View.VISIBLE);
                // The field is raised instead of using the listener's page argument, so refresh
                // and search can reset the same counter; for example, after pages 0 and 1 are
                // loaded, the next load-more asks for page 2. isInScrolling true makes a search
                // page append rather than replace.
                ++marketPage;
                getData(marketPage, searchQuery, true);
            }
        };

        mMarketProductsRecyclerView.addOnScrollListener(scrollListener);
        // Categories and the first product page are requested together; only the product callback
        // hides the progress bar.
        if (Util.isThereInternetConnectivity(getContext())) {
            mProgressBar.setVisibility(View.VISIBLE);
            getMarketCategories();
            getData(marketPage, searchQuery, false);
        } else {
            Util.makeToast(getContext(), Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
        }

        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // With no query, getData only appends, so clearing here is what keeps a
                // refresh from duplicating items. The grid is told, so the scroll listener
                // sees the list start again and pages on after page 0.
                marketProductsList.clear();
                marketProductAdapter.notifyDataSetChanged();
                marketPage = 0;
                getData(marketPage, searchQuery, false);
                // The refresh spinner is stopped right away rather than when the answer arrives,
                // and the progress bar is not shown for a refresh.
                pullToRefresh.setRefreshing(false);
            }
        });

        marketProductAdapter.setOnItemClickListener(new MarketProductAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {

                // position indexes marketProductsList directly, which lines up with the adapter
                // only while every list change is notified.
                MarketProduct.Data currentProduct = marketProductsList.get(position);
                if (currentProduct != null) {

                    Intent detailIntent = new Intent(getContext(), MarketProductDetailActivity.class);
                    detailIntent.putExtra("market_title", currentProduct.getName());
                    detailIntent.putExtra("market_address", currentProduct.getAddress());
                    detailIntent.putExtra("market_phone", currentProduct.getPhoneNumber());
                    detailIntent.putExtra("market_price", currentProduct.getPrice());
                    detailIntent.putExtra("market_description", currentProduct.getDesc());

                    // The images extra is added only when an array exists, so the detail screen
                    // may find it absent.
                    if (currentProduct.getImagesAsArray() != null)
                        detailIntent.putExtra("market_images_array", currentProduct.getImagesAsArray());

                    detailIntent.putExtra("market_isPremiumUser", currentProduct.isPremiumUser());

                    // Location is read as [lat, long]: index 0 goes to market_lat and index 1 to
                    // market_long, and both are skipped when there is no location.
                    if (currentProduct.getLocation() != null) {
                        detailIntent.putExtra("market_long", currentProduct.getLocation()[1]);
                        detailIntent.putExtra("market_lat", currentProduct.getLocation()[0]);
                    }

                    detailIntent.putExtra("market_time_span", currentProduct.getTimeSpanOfCreateDate());

                    startActivity(detailIntent);
                }
            }
        });

        mSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap anywhere on the collapsed search view, not just its icon, expands it and
                // opens the text field.
                mSearchView.setIconified(false);
            }
        });

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                searchQuery = query;
                // A submit resets to page 0 with isInScrolling false, so the answer replaces the
                // grid; the list is not cleared here, so the old items stay visible until the
                // answer arrives.
                marketPage = 0;
                getData(marketPage, searchQuery, false);

                // Returning false lets the SearchView carry out its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone sends no request; only a submit does.
                return false;
            }
        });

        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing drops the query and clears the grid first, because with a null query
                // getData only appends; page 0 of the full listing then refills it.
                marketPage = 0;
                searchQuery = null;
                marketProductsList.clear();
                marketProductAdapter.notifyDataSetChanged();
                getData(marketPage, searchQuery, false);
                // Returning false lets the SearchView go on with its default close behaviour.
                return false;
            }
        });
    }

    /**
     * Requests one page of products and, when the answer arrives, appends the approved ones to
     * marketProductsList. With a null query it only appends. With a query it first clears the list
     * unless isInScrolling is true, so a new search replaces the grid and later pages extend it.
     * The parameter searchQuery shadows the field of the same name, and the callback compares the
     * two to detect stale answers.
     */
    private void getData(int page, final String searchQuery, final boolean isInScrolling) {

        Call<MarketProduct> call = mApiInterface.getMarketProducts(page, searchQuery);

        call.enqueue(new Callback<MarketProduct>() {
            @Override
            public void onResponse(Call<MarketProduct> call, Response<MarketProduct> response) {
                // The answer may arrive after the fragment is detached, when getString and
                // getActivity can no longer be used, so the callback stops.
                if (!isAdded()) return;
                // An answer for a query that is no longer the current one is dropped.
                if (!TextUtils.equals(searchQuery, MarketFragment.this.searchQuery)) return;
                // The spinner is hidden for every answer that gets this far, whether the first
                // load or a load-more showed it.
                mProgressBar.setVisibility(View.GONE);
                if (response.isSuccessful()) {

                    MarketProduct marketProduct = response.body();
                    if (marketProduct.getSuccess()) {

                        if (searchQuery == null) {

                            // Only approved items are kept, so the inserted range can be shorter
                            // than the page: with 20 items already listed and a page of 10 of
                            // which 7 are approved, notifyItemRangeInserted(20, 7) is sent.
                            int sizeBefore = marketProductsList.size();
                            for (int i = 0; i < marketProduct.getMarketProducts().size(); i++) {
                                if (marketProduct.getMarketProducts().get(i).isApproved())
                                    marketProductsList.add(marketProduct.getMarketProducts().get(i));
                            }
                            marketProductAdapter.notifyItemRangeInserted(sizeBefore, marketProductsList.size() - sizeBefore);
                            // Runs after each insert, so the empty view appears only when the
                            // filtered list ended up empty.
                            renderEmptyViewStuff();
                        } else {

                            // A submit (isInScrolling false) replaces the results, while a
                            // load-more page during a search keeps the earlier ones.
                            if (!isInScrolling) {
                                marketProductsList.clear();
                                marketProductAdapter.notifyDataSetChanged();
                            }

                            int sizeBefore = marketProductsList.size();
                            for (int i = 0; i < marketProduct.getMarketProducts().size(); i++) {
                                if (marketProduct.getMarketProducts().get(i).isApproved())
                                    marketProductsList.add(marketProduct.getMarketProducts().get(i));
                            }
                            marketProductAdapter.notifyItemRangeInserted(sizeBefore, marketProductsList.size() - sizeBefore);
                            renderEmptyViewStuff();
                        }

                    } else {
                        // Only the first error in the server's list is shown.
                        Util.showErrorMessageDialog(getActivity(), marketProduct.getErrors().get(0), false);
                    }
                } else {
                    try {
                        // Shows the raw error body text; if reading it throws, the generic
                        // unknown-error message is shown instead.
                        Util.showErrorMessageDialog(getActivity(), response.errorBody().string(), false);
                    } catch (IOException e) {
                        Util.showErrorMessageDialog(getActivity(), getString(R.string.unknownError_text), false);
                    }
                }
            }

            @Override
            public void onFailure(Call<MarketProduct> call, Throwable t) {
                if (!isAdded()) return;
                mProgressBar.setVisibility(View.GONE);
                // Connectivity is checked again after the failure to choose between the network
                // toast and the exception's own message.
                if (!Util.isThereInternetConnectivity(getContext()))
                    Util.makeToast(getActivity(), Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                else
                    Util.showErrorMessageDialog(getActivity(), t.getMessage(), false);
            }
        });
    }

    private void renderEmptyViewStuff() {
        // Uses the adapter's item count, so it reflects what the grid actually shows.
        if (marketProductAdapter.getItemCount() == 0)
            mEmptyView.setVisibility(View.VISIBLE);
        else mEmptyView.setVisibility(View.GONE);
    }

    private void getMarketCategories() {

        // Cleared before the request so that a repeat call does not stack entries.
        someMarketCategories.clear();
        Call<Category> call = mApiInterface.getMarketCategories();
        call.enqueue(new Callback<Category>() {
            @Override
            public void onResponse(Call<Category> call, Response<Category> response) {
                if (!isAdded()) return;

                if (response.isSuccessful()) {

                    Category responseBody = response.body();
                    if (responseBody.getSuccess()) {

                        // The strip is filled only when the server returns more than six
                        // categories; with six or fewer, nothing is added and the strip stays
                        // empty. With 10 categories, for example, it shows the first 6 plus the
                        // More entry, 7 in all.
                        if (responseBody.getCategories().size() > 6) {

                            for (int i = 0; i < 6; i++)
                                someMarketCategories.add(responseBody.getCategories().get(i));

                            // The local entry is built with a drawable id, and the click handler
                            // tests getLocalImg to tell it apart from server categories.
                            someMarketCategories.add(new Category.Data("المزيد", R.drawable.ic_more_dots));

                            renderGuidHorizontalItems();
                        }

                    } else Util.showErrorMessageDialog(getActivity(), responseBody.getErrors().get(0), false);

                } else {
                    try {
                        Util.showErrorMessageDialog(getActivity(), response.errorBody().string(), false);
                    } catch (IOException e) {
                        Util.showErrorMessageDialog(getActivity(), getString(R.string.unknownError_text), false);
                    }
                }
            }

            @Override
            public void onFailure(Call<Category> call, Throwable t) {
                if (!isAdded()) return;
                if (!Util.isThereInternetConnectivity(getContext()))
                    Util.makeToast(getActivity(), Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                else
                    Util.showErrorMessageDialog(getActivity(), t.getMessage(), false);
            }
        });
    }

    private void renderGuidHorizontalItems() {
        // Each call builds a new adapter and layout manager for the strip.
        GuidHorizontalItemsAdapter adapter = new GuidHorizontalItemsAdapter(getContext(), someMarketCategories);
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mMarketCategoriesHorizontalRecyclerView.setLayoutManager(manager);
        mMarketCategoriesHorizontalRecyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new GuidHorizontalItemsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Category.Data currentCategory = someMarketCategories.get(position);
                if (currentCategory.getLocalImg() != null) {
                    // this is More category
                    Intent moreIntent = new Intent(getContext(), CategoriesActivity.class);
                    moreIntent.putExtra("from", 1);
                    startActivity(moreIntent);
                } else {
                    Intent catIntent = new Intent(getContext(), SubCategoriesActivity.class);
                    catIntent.putExtra("from", 1);
                    catIntent.putExtra("title", currentCategory.getCategoryName());
                    // The chosen category's children are passed on as a parcelable list taken from
                    // the already loaded category.
                    catIntent.putParcelableArrayListExtra("subCategories", currentCategory.getChildrenItems());
                    startActivity(catIntent);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter's own cleanup runs when the fragment is destroyed, not when only its view
        // goes.
        marketProductAdapter.onDestroy();
    }
}
