/*
 * Shows the signed-in user's own market products in a two-column grid and fetches them page by
 * page with the stored access token. The first page is requested on creation, and later pages are
 * requested when the scroll listener calls onLoadMore. Results are appended to one list that the
 * adapter shares. Tapping an item copies its fields into intent extras, opens the edit screen and
 * closes this one.
 */
package net.dorrerex.antepguide.UI.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dorrerex.antepguide.API.APIClient;
import net.dorrerex.antepguide.API.APIInterface;
import net.dorrerex.antepguide.Common.EndlessRecyclerViewScrollListener;
import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.Modules.MarketProduct;
import net.dorrerex.antepguide.R;
import net.dorrerex.antepguide.UI.Adapters.MarketProductAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MarketAdditionsActivity extends AppCompatActivity {

    /**
     * The same list object the adapter displays. Items are only appended, so a click position from
     * the adapter indexes it directly.
     */
    private List<MarketProduct.Data> marketItemsList;
    private LinearLayout mEmptyView;
    private ProgressBar mProgressBar;
    private RecyclerView mMarketProductRecyclerView;
    private MarketProductAdapter adapter;
    /**
     * The first request uses page 0; onLoadMore increments this counter, but each later request
     * uses the page number the listener passes.
     */
    private int ItemsPage = 0;
    private EndlessRecyclerViewScrollListener scrollListener;
    public SharedPreferences mUserInfo;

    private APIInterface mApiInterface;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.market_additions_activity);

        Util.toolBarStuff(this, getResources().getString(R.string.market_additions_text));

        mApiInterface = APIClient.getClient().create(APIInterface.class);

        marketItemsList = new ArrayList<>();

        mEmptyView = findViewById(R.id.empty_view);
        mUserInfo = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        mProgressBar = findViewById(R.id.progress);
        mMarketProductRecyclerView = findViewById(R.id.marketAdditions_recyclerView);
        adapter = new MarketProductAdapter(this, marketItemsList);
        // Two columns; the scroll listener is built on this same layout manager.
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(), 2);
        mMarketProductRecyclerView.setLayoutManager(gridLayoutManager);

        mMarketProductRecyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new MarketProductAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                MarketProduct.Data product = marketItemsList.get(position);
                Intent editItemIntent = new Intent(getApplicationContext(), EditMarketItemActivity.class);
                editItemIntent.putExtra("market_id", product.getId());
                editItemIntent.putExtra("market_title", product.getName());
                editItemIntent.putExtra("market_address", product.getAddress());
                editItemIntent.putExtra("market_phone", product.getPhoneNumber());
                editItemIntent.putExtra("market_price", product.getPriceWithoutUnit());
                editItemIntent.putExtra("market_description", product.getDesc());
                editItemIntent.putExtra("market_images_string", product.getImagesAsString());
                // Images, longitude and latitude are only added when present, so the edit screen
                // gets no such extras for items without them.
                if (product.getImagesAsArray() != null) {
                    editItemIntent.putExtra("market_images_array", product.getImagesAsArray());
                }
                editItemIntent.putExtra("market_isPremiumUser", product.isPremiumUser());
                if (product.getLocation() != null) {
                    // Index 1 of the location array is sent as longitude and index 0 as latitude.
                    editItemIntent.putExtra("market_long", product.getLocation()[1]);
                    editItemIntent.putExtra("market_lat", product.getLocation()[0]);
                }
                editItemIntent.putExtra("market_category_id", product.getCategoryId());
                editItemIntent.putExtra("market_category_title", product.getCategory());
                startActivity(editItemIntent);
                // Closes this screen after opening the editor, so reopening it starts a fresh list
                // from page 0.
                finish();
            }
        });

        // Offline, no request is made and no scroll listener is attached, so scrolling never
        // triggers a later load either.
        if (Util.isThereInternetConnectivity(this)) {
            mProgressBar.setVisibility(View.VISIBLE);

            scrollListener = new EndlessRecyclerViewScrollListener(gridLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    ItemsPage++;
                    // Each load shows the spinner again; both response callbacks in getData hide
                    // it.
                    getData(page);
                }
            };
            mMarketProductRecyclerView.addOnScrollListener(scrollListener);

            getData(ItemsPage);
        }
    }

    /**
     * Requests one page of the user's products with a Bearer token. On success the items are
     * appended and the empty view updated. If the success flag is false, the first error in the
     * body is shown; an HTTP error shows the raw error body text.
     */
    private void getData(int page) {
        Call<MarketProduct> listCall = mApiInterface.getUserMarketProducts("Bearer " + mUserInfo.getString("accessToken", ""),
                page);
        listCall.enqueue(new Callback<MarketProduct>() {
            @Override
            public void onResponse(Call<MarketProduct> call, Response<MarketProduct> response) {
                mProgressBar.setVisibility(View.GONE);
                if (response.isSuccessful()) {
                    MarketProduct marketProduct = response.body();
                    if (marketProduct.getSuccess()) {
                        // Only the new range is announced to the adapter. For example, with 10
                        // items held and 8 returned, this notifies 8 insertions at position 10.
                        int sizeBefore = marketItemsList.size();
                        marketItemsList.addAll(marketProduct.getMarketProducts());
                        adapter.notifyItemRangeInserted(sizeBefore, marketItemsList.size() - sizeBefore);
                        renderEmptyViewStuff();
                    } else
                        Util.showErrorMessageDialog(MarketAdditionsActivity.this, marketProduct.getErrors().get(0), false);
                } else {
                    try {
                        Util.showErrorMessageDialog(MarketAdditionsActivity.this, response.errorBody().string(), false);
                    } catch (IOException e) {
                        Util.showErrorMessageDialog(MarketAdditionsActivity.this, getString(R.string.unknownError_text), false);
                    }
                }
            }

            @Override
            public void onFailure(Call<MarketProduct> call, Throwable t) {
                mProgressBar.setVisibility(View.GONE);
                if (!Util.isThereInternetConnectivity(MarketAdditionsActivity.this))
                    Util.makeToast(MarketAdditionsActivity.this, Gravity.CENTER,
                            getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                else
                    Util.showErrorMessageDialog(MarketAdditionsActivity.this, t.getMessage(), false);
            }
        });
    }

    /**
     * Called only after a successful page load. The empty view shows when the adapter holds zero
     * items and is hidden otherwise.
     */
    private void renderEmptyViewStuff() {
        if (adapter.getItemCount() == 0)
            mEmptyView.setVisibility(View.VISIBLE);
        else
            mEmptyView.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs the adapter's own teardown after the activity's.
        adapter.onDestroy();
    }
}
