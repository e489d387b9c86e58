/*
 * Lists the signed-in user's own guide entries page by page and opens the edit screen for a tapped
 * entry. onCreate binds the adapter to guideItemsList, a list that getData also appends to. Only
 * if the device is online at that moment does it show the progress bar, attach the endless scroll
 * listener and ask for the first page. Each successful page is appended to the shared list, the
 * adapter is told about the inserted range, and the empty view is then updated. Every request
 * carries the access token kept in the "userInfo" preferences.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dorrerex.antepguide.API.APIClient;
import net.dorrerex.antepguide.API.APIInterface;
import net.dorrerex.antepguide.Common.EndlessRecyclerViewScrollListener;
import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.Modules.Guide;
import net.dorrerex.antepguide.R;
import net.dorrerex.antepguide.UI.Adapters.GuideProductsAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GuideAdditionsActivity extends AppCompatActivity  {

    private GuideProductsAdapter adapter;
    /**
     * Private "userInfo" preferences; getData reads their "accessToken" entry and sends it in a
     * bearer header.
     */
    public SharedPreferences mUserInfo;
    private APIInterface mApiInterface;
    /**
     * Backing list shared with the adapter. This class only appends to it, so a position passed to
     * the click listener indexes into it directly.
     */
    private List<Guide.Data> guideItemsList;
    /**
     * Page of the first request (0). onLoadMore increments it, but later requests use the page
     * that the scroll listener passes.
     */
    private int ItemsPage = 0;
    private RecyclerView mGuideProductRecyclerView;
    private ProgressBar mProgressBar;
    private LinearLayout mEmptyView;
    private EndlessRecyclerViewScrollListener scrollListener;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_additions_activity);
        Util.toolBarStuff(this, getResources().getString(R.string.guide_additions_text));
        mApiInterface = APIClient.getClient().create(APIInterface.class);
        guideItemsList = new ArrayList<>();
        mEmptyView = findViewById(R.id.empty_view);
        mUserInfo = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        mProgressBar = findViewById(R.id.progress);
        mGuideProductRecyclerView = findViewById(R.id.guideAdditions_recyclerView);
        adapter = new GuideProductsAdapter(this, guideItemsList);
        LinearLayoutManager mRecyclerViewLayoutManager = new LinearLayoutManager(this);
        mGuideProductRecyclerView.setLayoutManager(mRecyclerViewLayoutManager);
        mGuideProductRecyclerView.setAdapter(adapter);
        // Copies every field of the tapped entry into extras for EditGuideItemActivity, then
        // finishes this screen so that leaving the editor does not return to this list.
        adapter.setOnItemClickListener(new GuideProductsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Guide.Data typeObject = guideItemsList.get(position);
                Intent intent = new Intent(GuideAdditionsActivity.this, EditGuideItemActivity.class);
                intent.putExtra("id", typeObject.getId());
                intent.putExtra("title", typeObject.getTitle());
                intent.putExtra("address", typeObject.getAddress());
                intent.putExtra("phone", typeObject.getPhoneNumber());
                intent.putExtra("mobile", typeObject.getMobileNumber());
                intent.putExtra("desc", typeObject.getDesc());
                intent.putExtra("category_id", typeObject.getCategoryId());
                intent.putExtra("facebook", typeObject.getFacebook());
                intent.putExtra("whataapp", typeObject.getWhatsApp());
                intent.putExtra("intagram", typeObject.getInstagram());
                intent.putExtra("youtube", typeObject.getYoutube());
                intent.putExtra("twitter", typeObject.getTwitter());
                intent.putExtra("category_title", typeObject.getCategory());
                intent.putExtra("images_string", typeObject.getImagesAsString());
                intent.putExtra("isPremiumUser", typeObject.isPremiumUser());
                intent.putExtra("website", typeObject.getWebSite());
                intent.putExtra("video_id", typeObject.getYoutubeVideoId());
                intent.putExtra("email", typeObject.getEmail());
                // The location array holds latitude at index 0 and longitude at index 1. Both
                // extras are left out when the array is null, and the image array extra is left
                // out when there are no images.
                if (typeObject.getLocation() != null) {
                    intent.putExtra("long", typeObject.getLocation()[1]);
                    intent.putExtra("lat", typeObject.getLocation()[0]);
                }
                if (typeObject.getImagesAsArray() != null)
                    intent.putExtra("images_array", typeObject.getImagesAsArray());
                startActivity(intent);
                finish();
            }
        });

        // When the device is offline at creation, no scroll listener is attached and nothing is
        // requested, so the list stays empty.
        if (Util.isThereInternetConnectivity(this)) {
            mProgressBar.setVisibility(View.VISIBLE);
            scrollListener = new EndlessRecyclerViewScrollListener(mRecyclerViewLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    ItemsPage++;
                    getData(page);
                }
            };
            mGuideProductRecyclerView.addOnScrollListener(scrollListener);
            getData(ItemsPage);
        }
    }

    private void getData(int page) {
        // Fetches one page of the user's entries. Retrofit on Android delivers the callback on the
        // main thread, so the callback can touch views directly.
        mApiInterface.getUserGuideProducts("Bearer " + mUserInfo.getString("accessToken", ""), page).enqueue(new Callback<Guide>() {
            @Override
            public void onResponse(Call<Guide> call, Response<Guide> response) {
                if (response.isSuccessful()) {
                    mProgressBar.setVisibility(View.GONE);
                    Guide mResponse = response.body();
                    // When the body reports success as false, only its first error message is
                    // shown.
                    if (mResponse.getSuccess()) {
                        // The old size is kept so that only the new rows are announced. With 10
                        // rows already shown and 10 received, rows 10 to 19 are inserted.
                        int sizeBefore = guideItemsList.size();
                        guideItemsList.addAll(mResponse.getGuideData());
                        adapter.notifyItemRangeInserted(sizeBefore, guideItemsList.size() - sizeBefore);
                        renderEmptyViewStuff();
                    } else
                        Util.showErrorMessageDialog(GuideAdditionsActivity.this, mResponse.getErrors().get(0), false);
                } else {
                    // A non-2xx answer shows the raw error body text. If reading that body throws,
                    // a generic message is shown instead.
                    try {
                        Util.showErrorMessageDialog(GuideAdditionsActivity.this, response.errorBody().string(), false);
                    } catch (IOException e) {
                        Util.showErrorMessageDialog(GuideAdditionsActivity.this, getString(R.string.unknownError_text), false);
                    }
                }
            }

            @Override
            public void onFailure(Call<Guide> call, Throwable t) {
                mProgressBar.setVisibility(View.GONE);
                // A failure while offline gets a long centered toast; any other failure shows the
                // throwable's message in a dialog.
                if (!Util.isThereInternetConnectivity(GuideAdditionsActivity.this)){
                    Util.makeToast(GuideAdditionsActivity.this, Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                }else
                    Util.showErrorMessageDialog(GuideAdditionsActivity.this, t.getMessage(), false);
            }
        });
    }

    private void renderEmptyViewStuff(){
        // Shows the empty view only when the adapter reports no items, and hides it otherwise.
        if (adapter.getItemCount() == 0)
            mEmptyView.setVisibility(View.VISIBLE);
        else
            mEmptyView.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passes the activity's teardown on to the adapter.
        adapter.onDestroy();
    }

}
