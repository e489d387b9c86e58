/*
 * Shows a searchable, endlessly scrolling list of approved guide entries and a horizontal strip of
 * guide categories, both fetched through Retrofit. onActivityCreated creates the list, adapter and
 * API client. When online, it then starts the category request and the first page load. Scrolling,
 * submitting a query and closing the search box all lead into getData. The field searchQuery holds
 * the current query and decides whether a response appends to the list or replaces it; null means
 * browsing with no query. Every network callback returns early once the fragment is detached, so
 * views and resources are touched only while attached.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dorrerex.antepguide.API.APIClient;
import net.dorrerex.antepguide.API.APIInterface;
import net.dorrerex.antepguide.Common.EndlessRecyclerViewScrollListener;
import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.Modules.Category;
import net.dorrerex.antepguide.Modules.Guide;
import net.dorrerex.antepguide.R;
import net.dorrerex.antepguide.UI.Activities.CategoriesActivity;
import net.dorrerex.antepguide.UI.Activities.GuideProductDetailActivity;
import net.dorrerex.antepguide.UI.Activities.SubCategoriesActivity;
import net.dorrerex.antepguide.UI.Adapters.GuidHorizontalItemsAdapter;
import net.dorrerex.antepguide.UI.Adapters.GuideProductsAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GuideSearchFragment extends Fragment {
    private SearchView mSearchView;
    /**
     * Current query, null when not searching; the scroll listener reads it for later pages, and
     * getData's callback compares against it to drop answers for an older query.
     */
    private String searchQuery;
    private RecyclerView mRecyclerView, mGuidItemsHorizontalRecyclerView;
    /**
     * Backing list handed to the product adapter; the item click handler indexes into this same
     * list by adapter position, so it has to stay in step with what the adapter shows.
     */
    private List<Guide.Data> guideProductsList;
    /**
     * guideCategories holds the full server list; someGuideCategories holds the first six plus one
     * trailing extra entry and backs the horizontal strip.
     */
    private List<Category.Data> guideCategories, someGuideCategories;
    private APIInterface mApiInterface;
    private GuideProductsAdapter adapter;
    /**
     * Page sent for a fresh load; reset to 0 on create, submit and close and never advanced here,
     * since later pages come from the scroll listener's page argument.
     */
    private int guidePage = 0;
    /**
     * Category filter sent with every product request; nothing in this class sets it, so it stays
     * null.
     */
    private Integer categoryId = null;
    private EndlessRecyclerViewScrollListener scrollListener;
    private ProgressBar mProgressBar;
    private LinearLayout mEmptyView;

    /**
     * Inflates the layout and looks up the views; data loading waits for onActivityCreated. Query
     * and page are reset each time the view is recreated.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.guide_search_fragment, container, false);

        mSearchView = view.findViewById(R.id.search_view);
        searchQuery = null;
        mRecyclerView = view.findViewById(R.id.recyclerView);
        mProgressBar = view.findViewById(R.id.progressBar);
        mEmptyView = view.findViewById(R.id.empty_view);
        mGuidItemsHorizontalRecyclerView = view.findViewById(R.id.guid_categories_recyclerView);
        guidePage = 0;
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fresh lists are made on each activity creation; the adapter is bound to
        // guideProductsList, and the scroll listener shares the layout manager the RecyclerView
        // uses.
        guideProductsList = new ArrayList<>();
        guideCategories = new ArrayList<>();
        someGuideCategories = new ArrayList<>();
        mApiInterface = APIClient.getClient().create(APIInterface.class);
        adapter = new GuideProductsAdapter(getContext(), guideProductsList);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(adapter);
        // Offline, nothing is requested and no scroll listener is attached, so the list stays
        // empty until the user submits or closes a search, which call getData regardless.
        if (Util.isThereInternetConnectivity(getContext())) {

            getGuideCategories();
            mProgressBar.setVisibility(View.VISIBLE);
            // Asks for the next page when the listener reports that more is needed, passing the
            // current query so extra pages keep the same filter; isInscroll=true makes the
            // response append instead of replace.
            scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {

                    mProgressBar.setVisibility(View.VISIBLE);
                    // The listener counts pages from 1; the first load below asks for page
                    // guidePage, which is 0.
                    getData(page, searchQuery, true);
                }
            };
            mRecyclerView.addOnScrollListener(scrollListener);
            getData(guidePage, searchQuery, false);
        } else {
            Util.makeToast(getContext(), Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
        }
        // Opens the detail screen with the tapped entry's fields copied into extras, using the
        // keys exactly as written here.
        adapter.setOnItemClickListener(new GuideProductsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Guide.Data guideData = guideProductsList.get(position);
                Intent intent = new Intent(getContext(), GuideProductDetailActivity.class);
                intent.putExtra("title", guideData.getTitle());
                intent.putExtra("address", guideData.getAddress());
                intent.putExtra("phone", guideData.getPhoneNumber());
                intent.putExtra("mobile", guideData.getMobileNumber());
                intent.putExtra("email", guideData.getEmail());
                intent.putExtra("desc", guideData.getDesc());
                intent.putExtra("facebook", guideData.getFacebook());
                intent.putExtra("whataapp", guideData.getWhatsApp());
                intent.putExtra("intagram", guideData.getInstagram());
                intent.putExtra("youtube", guideData.getYoutube());
                intent.putExtra("twitter", guideData.getTwitter());
                intent.putExtra("isPremiumUser", guideData.isPremiumUser());
                intent.putExtra("website",guideData.getWebSite());
                intent.putExtra("video_id", guideData.getYoutubeVideoId());
                // Location goes out only when present, with index 0 sent as "lat" and index 1 as
                // "long".
                if (guideData.getLocation() != null) {
                    intent.putExtra("long", guideData.getLocation()[1]);
                    intent.putExtra("lat", guideData.getLocation()[0]);
                }
                if (guideData.getImagesAsArray() != null)
                    intent.putExtra("images_array", guideData.getImagesAsArray());
                startActivity(intent);
            }
        });
        // Tapping anywhere on the collapsed search view expands it, not only a tap on its icon.
        mSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchView.setIconified(false);
            }
        });
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The field is set before the request because the response is kept only if its
                // query still equals this field. Returning false lets the SearchView go on with
                // its default submit handling.
                searchQuery = query;
                guidePage = 0;
                getData(guidePage, searchQuery, false);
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
                // Closing returns to the unfiltered list: the list is emptied at once, then page 0
                // is fetched with a null query, and that response appends to the now empty list.
                guidePage = 0;
                searchQuery = null;
                guideProductsList.clear();
                adapter.notifyDataSetChanged();
                getData(guidePage, searchQuery, false);
                return false;
            }
        });
    }

    /**
     * Fetches one page for the given query and the category filter. The parameter searchQuery
     * shadows the field, and the callback compares the two. With a null query each response
     * appends. With a query, a non-scroll load first clears the list, so submitting "x" after
     * three pages replaces them with page 0 of results for "x". Only entries marked approved are
     * added.
     */
    private void getData(final int page, String searchQuery, final boolean isInscroll) {

        mApiInterface.getGuideProductsPerCategory(page, categoryId, searchQuery).enqueue(new Callback<Guide>() {
            @Override
            public void onResponse(Call<Guide> call, Response<Guide> response) {
                if (!isAdded()) return;
                // An answer for a query that is no longer the current one is dropped.
                if (!TextUtils.equals(searchQuery, GuideSearchFragment.this.searchQuery)) return;
                // The spinner is hidden for any current response, successful or not.
                mProgressBar.setVisibility(View.GONE);
                if (response.isSuccessful()) {
                    Guide guide = response.body();
                    if (guide.getSuccess()) {
                        if (searchQuery == null) {

                            // With 10 items before and 4 of 6 new entries approved, items 10 to 13
                            // are reported as inserted, so only the new rows are bound.
                            int sizeBefore = guideProductsList.size();
                            for (int i = 0; i < guide.getGuideData().size(); i++) {

                                if (guide.getGuideData().get(i).isApproved())
                                    guideProductsList.add(guide.getGuideData().get(i));
                            }
                            adapter.notifyItemRangeInserted(sizeBefore, guideProductsList.size() - sizeBefore);
                            renderEmptyViewStuff();
                        } else {
                            if (!isInscroll) {
                                guideProductsList.clear();
                                adapter.notifyDataSetChanged();
                            }
                            int sizeBefore = guideProductsList.size();
                            for (int i = 0; i < guide.getGuideData().size(); i++) {

                                if (guide.getGuideData().get(i).isApproved())
                                    guideProductsList.add(guide.getGuideData().get(i));
                            }
                            adapter.notifyItemRangeInserted(sizeBefore, guideProductsList.size() - sizeBefore);
                            renderEmptyViewStuff();
                        }
                    } else {
                        // A reply flagged unsuccessful shows only its first error message.
                        Util.showErrorMessageDialog(getActivity(), guide.getErrors().get(0), false);
                    }
                } else {
                    // An HTTP error shows the raw error body text; if reading it throws, a generic
                    // message is shown instead.
                    try {
                        Util.showErrorMessageDialog(getActivity(), response.errorBody().string(), false);
                    } catch (IOException e) {
                        Util.showErrorMessageDialog(getActivity(), getString(R.string.unknownError_text), false);
                    }
                }
            }

            @Override
            public void onFailure(Call<Guide> call, Throwable t) {
                // On a transport failure the spinner is cleared. Connectivity is then checked
                // again to choose between a network toast and a dialog with the exception message.
                if (!isAdded()) return;
                mProgressBar.setVisibility(View.GONE);
                if (!Util.isThereInternetConnectivity(getContext())) {
                    Util.makeToast(getActivity(), Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                } else
                    Util.showErrorMessageDialog(getActivity(), t.getMessage(), false);

            }
        });
    }

    /**
     * Fetches all guide categories. The strip is built only when the server returns more than six:
     * it then holds the first six plus one extra entry with a local icon, so 9 categories give 7
     * strip items. Six or fewer leave the strip with no adapter.
     */
    private void getGuideCategories() {

        // Cleared before the request so a repeated call does not stack duplicate entries.
        someGuideCategories.clear();
        mApiInterface.getGuideCategories().enqueue(new Callback<Category>() {
            @Override
            public void onResponse(Call<Category> call, Response<Category> response) {
                if (!isAdded()) return;
                if (response.isSuccessful()) {
                    Category category = response.body();
                    if (category.getSuccess()) {
                        guideCategories = category.getCategories();
                        if (guideCategories.size() > 6) {
                            for (int i = 0; i < 6; i++)
                                someGuideCategories.add(guideCategories.get(i));
                            someGuideCategories.add(new Category.Data("المزيد", R.drawable.ic_more_dots));
                            renderGuidHorizontalItems();
                        }
                    } else {
                        Util.showErrorMessageDialog(getActivity(), category.getErrors().get(0), false);
                    }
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
                if (!Util.isThereInternetConnectivity(getContext())) {
                    Util.makeToast(getActivity(), Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                } else
                    Util.showErrorMessageDialog(getActivity(), t.getMessage(), false);

            }
        });
    }

    /**
     * Binds someGuideCategories to the horizontal RecyclerView with its own adapter; this local
     * variable hides the field adapter, which stays the product list adapter.
     */
    private void renderGuidHorizontalItems() {
        final GuidHorizontalItemsAdapter adapter = new GuidHorizontalItemsAdapter(getContext(), someGuideCategories);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        mGuidItemsHorizontalRecyclerView.setLayoutManager(layoutManager);
        mGuidItemsHorizontalRecyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new GuidHorizontalItemsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Category.Data categoryItem = someGuideCategories.get(position);
                // An item with a local image opens the full category screen; any other item opens
                // its subcategories, passing its name and children.
                if (categoryItem.getLocalImg() != null) {
                    Intent i = new Intent(getContext(), CategoriesActivity.class);
                    i.putExtra("from",0);
                    startActivity(i);
                } else {
                    Intent subCategoriesIntent = new Intent(getContext(), SubCategoriesActivity.class);
                    subCategoriesIntent.putExtra("from",0);
                    subCategoriesIntent.putExtra("title", categoryItem.getCategoryName());
                    subCategoriesIntent.putParcelableArrayListExtra("subCategories", categoryItem.getChildrenItems());
                    startActivity(subCategoriesIntent);
                }
            }
        });
    }

    /**
     * Shows the empty view only when the product adapter reports zero items; it runs after every
     * accepted page, so it follows both appends and replacements.
     */
    private void renderEmptyViewStuff() {

        if (adapter.getItemCount() == 0)
            mEmptyView.setVisibility(View.VISIBLE);
        else
            mEmptyView.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Forwards the fragment's destruction to the product adapter.
        adapter.onDestroy();
    }
}
