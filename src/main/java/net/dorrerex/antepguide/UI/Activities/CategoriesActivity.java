/*
 * Shows one of three category lists (guide, market or job, picked by the integer "from" extra: 0,
 * 1 or 2) in a two-column grid that the user can filter by name. onCreate sets the toolbar title
 * and starts an unfiltered fetch under a modal progress dialog. It also wires the search view so
 * that every text change empties the grid and fetches again with the typed text. getCategories
 * stores the server list in categories and the visible subset in filteredCategoryList, and
 * updateUI builds a fresh adapter over that subset. Tapping a tile opens SubCategoriesActivity
 * with that category's children.
 */
package net.dorrerex.antepguide.UI.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;

import net.dorrerex.antepguide.API.APIClient;
import net.dorrerex.antepguide.API.APIInterface;
import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.Modules.Category;
import net.dorrerex.antepguide.Modules.Category.Data;
import net.dorrerex.antepguide.R;
import net.dorrerex.antepguide.UI.Adapters.CategoryAdapter2;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CategoriesActivity extends AppCompatActivity {

    private SearchView mSearchView;

    /**
     * Full list from the latest accepted response; after an unfiltered load, filteredCategoryList
     * points at this same list object.
     */
    private ArrayList<Data> categories;
    /**
     * What the grid shows; adapter click positions index into this list, so it must be the list
     * the current adapter was built with.
     */
    private ArrayList<Data> filteredCategoryList;

    private APIInterface mApiInterface;

    private ProgressDialog mProgressDialog;

    /**
     * Chooses both toolbar title and endpoint: 0 guide, 1 market, 2 job. A missing extra reads as
     * 9, which reaches the finish() branch below.
     */
    private int from = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_categories_activity);

        Intent intent = getIntent();
        if (intent != null) {
            from = intent.getIntExtra("from", 9);
        }
        else {
            finish();
        }

        if (from == 0) {
            Util.toolBarStuff(this, getString(R.string.guide_categories_text));
        }
        else if (from == 1) {
            Util.toolBarStuff(this, getString(R.string.market_categories_text));
        }
        else if (from == 2) {
            Util.toolBarStuff(this, getString(R.string.job_categories_text));
        }
        else {
            // finish() does not return from onCreate, so the steps below still run; getCategories
            // then falls back to the guide endpoint for an unknown value.
            finish();
        }

        categories = new ArrayList<>();
        filteredCategoryList = new ArrayList<>();

        mApiInterface = APIClient.getClient().create(APIInterface.class);

        mSearchView = findViewById(R.id.category_search_view);

        // With no connectivity nothing is fetched and no dialog appears; the first request then
        // comes only from a search text change.
        if (Util.isThereInternetConnectivity(this)) {
            showProgressDialog();
            getCategories(null);
        }

        // Tapping anywhere on the collapsed search view expands it for typing.
        mSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchView.setIconified(false);
            }
        });

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String text) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // Emptying the list and notifying the adapter clears the grid at once, so old
                // matches are not shown while the new request is pending.
                filteredCategoryList.clear();
                RecyclerView recyclerView = findViewById(R.id.guideCategories_recyclerView);
                if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
                getCategories(text);
                return false;
            }
        });
    }

    /**
     * Always downloads the full list for the current from value and filters it on the device, so
     * each keystroke costs one full request. A null searchString shows everything; otherwise only
     * names containing the text, ignoring case, are kept.
     */
    private void getCategories(String searchString) {

        Call<Category> call;

        if (from == 0) {
            call = mApiInterface.getGuideCategories();
        }
        else if (from == 1) {
            call = mApiInterface.getMarketCategories();
        }
        else if (from == 2) {
            call = mApiInterface.getJobCategories();
        }
        else {
            call = mApiInterface.getGuideCategories();
        }

        call.enqueue(new Callback<Category>() {
            @Override
            public void onResponse(Call<Category> call, Response<Category> response) {
                // An answer to a query the user has since changed is dropped.
                if (searchString != null && !searchString.equals(mSearchView.getQuery().toString())) return;

                // The dialog is dismissed on every handled outcome; search-triggered requests
                // never show it, so the dismiss then has no effect.
                if (response.isSuccessful()) {
                    dismissProgressDialog();
                    Category categoryObj = response.body();
                    boolean success = categoryObj.getSuccess();

                    if (success) {
                        categories = categoryObj.getCategories();

                        if (searchString == null) {
                            // No copy is made: both fields now refer to one list.
                            filteredCategoryList = categories;

                            updateUI();
                        }
                        else {
                            // Example: with text "Ca", both "cafe" and "Local Cars" match because
                            // both sides are lowercased; an empty string matches every name, so
                            // clearing the box shows the whole list again.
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
                        Util.showErrorMessageDialog(CategoriesActivity.this, error, false);
                    }
                }
                else {
                    dismissProgressDialog();
                    try {
                        // Shows the raw error body text; if reading it throws, a generic message
                        // is shown instead.
                        String error = response.errorBody().string();
                        Util.showErrorMessageDialog(CategoriesActivity.this, error, false);
                    } catch (IOException e) {
                        Util.showErrorMessageDialog(CategoriesActivity.this, getString(R.string.unknownError_text), false);
                    }
                }

            }

            @Override
            public void onFailure(Call<Category> call, Throwable t) {
                dismissProgressDialog();

                // Connectivity is checked after the failure to tell a lost network (toast) from
                // other errors (dialog with the throwable's message).
                if (!Util.isThereInternetConnectivity(CategoriesActivity.this)) {
                    Util.makeToast(CategoriesActivity.this, Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                } else {
                    Util.showErrorMessageDialog(CategoriesActivity.this, t.getMessage(), false);
                }

            }

        });
    }

    /**
     * Builds a new adapter and grid layout manager on each call instead of updating the old
     * adapter; two tiles per row.
     */
    private void updateUI() {
        RecyclerView recyclerView = findViewById(R.id.guideCategories_recyclerView);
        CategoryAdapter2 categoryAdapter = new CategoryAdapter2(this, filteredCategoryList);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(categoryAdapter);

        categoryAdapter.setOnItemClickListener(new CategoryAdapter2.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Each of the three branches starts SubCategoriesActivity with the same extras:
                // from, the tapped name as title, and its child items as a parcelable list; any
                // other from value makes the tap do nothing.
                Data category = filteredCategoryList.get(position);
                if (from == 0) {
                    Intent intent = new Intent(CategoriesActivity.this, SubCategoriesActivity.class);

                    intent.putExtra("from", from);
                    intent.putExtra("title", category.getCategoryName());
                    intent.putParcelableArrayListExtra("subCategories", category.getChildrenItems());

                    startActivity(intent);
                }
                else if (from == 1) {
                    Intent intent = new Intent(CategoriesActivity.this, SubCategoriesActivity.class);

                    intent.putExtra("from", from);
                    intent.putExtra("title", category.getCategoryName());
                    intent.putParcelableArrayListExtra("subCategories", category.getChildrenItems());

                    startActivity(intent);
                }
                else if (from == 2) {
                    Intent intent = new Intent(CategoriesActivity.this, SubCategoriesActivity.class);

                    intent.putExtra("from", from);
                    intent.putExtra("title", category.getCategoryName());
                    intent.putParcelableArrayListExtra("subCategories", category.getChildrenItems());

                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Created once and reused; not cancelable, so it stays up until a response or failure calls
     * dismissProgressDialog.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage(getString(R.string.progress_dialog_message));
            mProgressDialog.setCancelable(false);
        }

        mProgressDialog.show();
    }

    private void dismissProgressDialog() {
        // The guard makes the call a no-op when no dialog was created or it is already hidden.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

}
