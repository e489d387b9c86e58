/*
 * Lets the user pick one subcategory and returns its title and id to the calling activity. The
 * string "from" extra decides which of three category lists (job, guide or market) is fetched.
 * onCreate starts an unfiltered fetch with a progress bar and fetches again with the typed text on
 * every search change. Each fetch method keeps the server list in categories and the visible
 * subset in filteredCategoryList. updateUI hands that subset to a fresh CategoryAdapter in a
 * vertical list, and a tap on a child row puts the result in an intent and finishes.
 */
package net.dorrerex.antepguide.UI.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dorrerex.antepguide.API.APIClient;
import net.dorrerex.antepguide.API.APIInterface;
import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.Modules.Category;
import net.dorrerex.antepguide.Modules.Category.Data;
import net.dorrerex.antepguide.R;
import net.dorrerex.antepguide.UI.Adapters.CategoryAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChooseCategoryActivity extends AppCompatActivity {

    private List<Data> emptyChild;
    /**
     * Full list from the latest accepted response; replaced on every successful HTTP answer before
     * its success flag is checked.
     */
    private List<Data> categories;
    /**
     * Parent rows the adapter shows; click positions index into this list, so it must be the same
     * list the current adapter was built with.
     */
    private List<Data> filteredCategoryList;

    /**
     * Made visible only for the first fetch; any handled response or failure hides it, but a
     * dropped stale response leaves it unchanged.
     */
    private ProgressBar mProgressBar;
    private SearchView mSearchView;

    private APIInterface mApiInterface;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_category_activity);
        Util.toolBarStuff(this, getString(R.string.chooseCtaegory_text));

        categories = new ArrayList<>();
        filteredCategoryList = new ArrayList<>();
        emptyChild = new ArrayList<>();
        emptyChild.add(new Data("لا يوجد عناصر", 0));

        mApiInterface = APIClient.getClient().create(APIInterface.class);

        mSearchView = findViewById(R.id.category_search_view);

        mProgressBar = findViewById(R.id.category_progressBar);

        // Kept in a local variable so the search listener below can read the same "from" extra on
        // each change.
        Intent intent = getIntent();

        if (Util.isThereInternetConnectivity(this)) {
            mProgressBar.setVisibility(View.VISIBLE);
            if (intent != null) {
                // The extra is matched by substring in this order, so the first match wins: a
                // value containing both "job" and "market" loads job categories.
                if (intent.getStringExtra("from").contains("job")) {
                    getJobCategories(null);
                }
                else if (intent.getStringExtra("from").contains("guid")) {
                    getGuideCategories(null);
                }
                else if (intent.getStringExtra("from").contains("market")) {
                    getMarketCategories(null);
                }
            }
        }
        else {
            // Offline at start: a toast is shown, nothing is fetched and the progress bar stays
            // hidden; typing in the search box still sends requests.
            Util.makeToast(this, Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
        }

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String text) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // Emptying the list and notifying the adapter clears the screen at once, so stale
                // matches are not shown while the new request is pending.
                filteredCategoryList.clear();
                RecyclerView recyclerView = findViewById(R.id.category_recyclerView);
                if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
                // Sends the request to the same endpoint chosen in onCreate, now with the typed
                // text as the filter.
                if (intent != null) {
                    if (intent.getStringExtra("from").contains("job")) {
                        getJobCategories(text);
                    }
                    else if (intent.getStringExtra("from").contains("guid")) {
                        getGuideCategories(text);
                    }
                    else if (intent.getStringExtra("from").contains("market")) {
                        getMarketCategories(text);
                    }
                }
                return false;
            }
        });

        mSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the collapsed search view expands it for typing.
                mSearchView.setIconified(false);
            }
        });

    }

    /**
     * Fetches every market category and filters it on the device. getJobCategories and
     * getGuideCategories follow the same steps and differ only in the endpoint they call.
     */
    private void getMarketCategories(String searchString) {
        Call<Category> call = mApiInterface.getMarketCategories();

        call.enqueue(new Callback<Category>() {
            @Override
            public void onResponse(Call<Category> call, Response<Category> response) {
                // An answer to a query the user has since changed is dropped, and so is the first,
                // unfiltered one once typing has begun.
                if (!(searchString == null ? "" : searchString).equals(mSearchView.getQuery().toString())) return;

                if (response.isSuccessful()) {
                    // Hidden before the body is examined, so a server-side error still removes the
                    // spinner.
                    mProgressBar.setVisibility(View.GONE);
                    Category categoryObj = response.body();
                    categories = categoryObj.getCategories();
                    boolean success = categoryObj.getSuccess();

                    if (success) {

                        if (searchString == null) {
                            // No copy is made: both fields now refer to one list, so clearing
                            // filteredCategoryList also empties categories until the next response
                            // replaces it.
                            filteredCategoryList = categories;

                            updateUI();
                        }
                        else {
                            // Two answers to the same query can both arrive: each fills the list anew.
                            filteredCategoryList.clear();
                            // Keeps names that contain the text when both are lowercased. Example:
                            // "Car" matches "car rental" and "Used Cars"; an empty string matches
                            // every name, so clearing the box shows the whole list again.
                            for (Data category : categories) {
                                if (category.getCategoryName().toLowerCase().contains(searchString.toLowerCase())) {
                                    filteredCategoryList.add(category);
                                }
                            }

                            updateUI();
                        }
                    }
                    else {
                        // Only the first message from the server's error list is shown.
                        String error = categoryObj.getErrors().get(0);
                        Util.showErrorMessageDialog(ChooseCategoryActivity.this, error, false);
                    }
                }
                else {
                    mProgressBar.setVisibility(View.GONE);
                    try {
                        // Shows the raw error body text; if reading it throws, a generic message
                        // is shown instead.
                        String error = response.errorBody().string();
                        Util.showErrorMessageDialog(ChooseCategoryActivity.this, error, false);
                    } catch (IOException e) {
                        Util.showErrorMessageDialog(ChooseCategoryActivity.this, getString(R.string.unknownError_text), false);
                    }
                }

            }

            @Override
            public void onFailure(Call<Category> call, Throwable t) {
                mProgressBar.setVisibility(View.GONE);

                // Connectivity is checked after the failure to tell a lost network (toast) from
                // other errors (dialog with the throwable's message).
                if (!Util.isThereInternetConnectivity(ChooseCategoryActivity.this)) {
                    Util.makeToast(ChooseCategoryActivity.this, Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                } else {
                    Util.showErrorMessageDialog(ChooseCategoryActivity.this, t.getMessage(), false);
                }

            }

        });
    }

    /**
     * Same flow as getMarketCategories, against the job categories endpoint.
     */
    private void getJobCategories(String searchString) {
        Call<Category> call = mApiInterface.getJobCategories();

        call.enqueue(new Callback<Category>() {
            @Override
            public void onResponse(Call<Category> call, Response<Category> response) {
                // Example: the user types "ca" and then "car"; the answer for "ca" arrives while
                // the box shows "car" and is dropped. A null searchString compares as "", so the
                // initial load is used only if the box is still empty.
                if (!(searchString == null ? "" : searchString).equals(mSearchView.getQuery().toString())) return;

                if (response.isSuccessful()) {
                    mProgressBar.setVisibility(View.GONE);
                    Category categoryObj = response.body();
                    categories = categoryObj.getCategories();
                    boolean success = categoryObj.getSuccess();

                    if (success) {

                        if (searchString == null) {
                            // The same aliasing as in the market path: the visible list and the
                            // full list become one object.
                            filteredCategoryList = categories;

                            updateUI();
                        }
                        else {
                            // Cleared here too, so that two accepted answers for one query do not
                            // each append their matches.
                            filteredCategoryList.clear();
                            for (Data category : categories) {
                                if (category.getCategoryName().toLowerCase().contains(searchString.toLowerCase())) {
                                    filteredCategoryList.add(category);
                                }
                            }

                            updateUI();
                        }
                    }
                    else {
                        // Only the first error message is shown.
                        String error = categoryObj.getErrors().get(0);
                        Util.showErrorMessageDialog(ChooseCategoryActivity.this, error, false);
                    }
                }
                else {
                    mProgressBar.setVisibility(View.GONE);
                    try {
                        String error = response.errorBody().string();
                        Util.showErrorMessageDialog(ChooseCategoryActivity.this, error, false);
                    } catch (IOException e) {
                        Util.showErrorMessageDialog(ChooseCategoryActivity.this, getString(R.string.unknownError_text), false);
                    }
                }

            }

            @Override
            public void onFailure(Call<Category> call, Throwable t) {
                // Hides the spinner before deciding which message to show.
                mProgressBar.setVisibility(View.GONE);

                if (!Util.isThereInternetConnectivity(ChooseCategoryActivity.this)) {
                    Util.makeToast(ChooseCategoryActivity.this, Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                } else {
                    Util.showErrorMessageDialog(ChooseCategoryActivity.this, t.getMessage(), false);
                }

            }

        });
    }

    /**
     * Same flow as getMarketCategories, against the guide categories endpoint.
     */
    private void getGuideCategories(String searchString) {
        Call<Category> call = mApiInterface.getGuideCategories();

        call.enqueue(new Callback<Category>() {
            @Override
            public void onResponse(Call<Category> call, Response<Category> response) {
                // Responses that no longer match the box's current text are ignored, with null
                // treated as an empty query.
                if (!(searchString == null ? "" : searchString).equals(mSearchView.getQuery().toString())) return;

                if (response.isSuccessful()) {
                    mProgressBar.setVisibility(View.GONE);
                    Category categoryObj = response.body();
                    // Stored before the success flag is read, so the search filter below always
                    // works on this answer's list.
                    categories = categoryObj.getCategories();
                    boolean success = categoryObj.getSuccess();

                    if (success) {

                        if (searchString == null) {
                            filteredCategoryList = categories;

                            updateUI();
                        }
                        else {
                            filteredCategoryList.clear();
                            // Lowercasing both sides makes the match case-insensitive; the order
                            // of the server's list is kept.
                            for (Data category : categories) {
                                if (category.getCategoryName().toLowerCase().contains(searchString.toLowerCase())) {
                                    filteredCategoryList.add(category);
                                }
                            }

                            updateUI();
                        }
                    }
                    else {
                        // Only the first error message is shown.
                        String error = categoryObj.getErrors().get(0);
                        Util.showErrorMessageDialog(ChooseCategoryActivity.this, error, false);
                    }
                }
                else {
                    mProgressBar.setVisibility(View.GONE);
                    try {
                        String error = response.errorBody().string();
                        Util.showErrorMessageDialog(ChooseCategoryActivity.this, error, false);
                    } catch (IOException e) {
                        Util.showErrorMessageDialog(ChooseCategoryActivity.this, getString(R.string.unknownError_text), false);
                    }
                }

            }

            @Override
            public void onFailure(Call<Category> call, Throwable t) {
                // Hides the spinner before deciding which message to show.
                mProgressBar.setVisibility(View.GONE);

                if (!Util.isThereInternetConnectivity(ChooseCategoryActivity.this)) {
                    Util.makeToast(ChooseCategoryActivity.this, Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                } else {
                    Util.showErrorMessageDialog(ChooseCategoryActivity.this, t.getMessage(), false);
                }

            }

        });
    }

    /**
     * Creates a new adapter and a vertical LinearLayoutManager on every call instead of updating
     * the old adapter, which resets the scroll position.
     */
    private void updateUI() {
        CategoryAdapter categoryAdapter = new CategoryAdapter(this, filteredCategoryList);
        RecyclerView recyclerView = findViewById(R.id.category_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(categoryAdapter);
        // Only taps on child rows are handled; the callback gives the parent's index in
        // filteredCategoryList and the child's index inside that parent's children.
        categoryAdapter.setOnItemClickListener(new CategoryAdapter.OnItemClickListener() {
            @Override
            public void onSubItemClick(int parentPosition, int childPosition) {
                Intent intent = new Intent();
                // Reads the same child twice: its name becomes "category_title" and its id becomes
                // "category_id" in the result intent.
                intent.putExtra("category_title", filteredCategoryList.get(parentPosition).getChildrenItems().get(childPosition).getCategoryName());
                intent.putExtra("category_id", filteredCategoryList.get(parentPosition).getChildrenItems().get(childPosition).getId());
                // The result is set before finish() so that the caller receives RESULT_OK with
                // both extras when this screen closes.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
