/*
 * Loads up to 100 guide products with one asynchronous API call and lists them in a RecyclerView;
 * tapping a row opens a detail screen with that product's fields passed as intent extras.
 * guideProductsList is the one list shared by the adapter and the click handler, so an adapter
 * position indexes straight into it. Setup runs in onActivityCreated, after onCreateView has found
 * the RecyclerView. The request is sent only when a connection is available; otherwise a toast is
 * shown and the list stays empty.
 */
package net.dorrerex.antepguide.UI.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.Modules.Guide;
import net.dorrerex.antepguide.R;
import net.dorrerex.antepguide.UI.Activities.GuideProductDetailActivity;
import net.dorrerex.antepguide.UI.Adapters.GuideProductsAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GuideDistinctiveFragment extends Fragment {
    private RecyclerView mRecyclerView;
    //recyclerView adapter
    private GuideProductsAdapter adapter;
    /**
     * Backing list handed to the adapter; getData only appends to it, so adapter positions and
     * list indexes stay the same.
     */
    private List<Guide.Data> guideProductsList;
    //API interface
    private APIInterface mApiInterface;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.guide_distinctive_fragment,container,false);
        mRecyclerView = root.findViewById(R.id.guide_distinctive_recyclerView);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        guideProductsList = new ArrayList<>();
        mApiInterface = APIClient.getClient().create(APIInterface.class);
        adapter = new GuideProductsAdapter(getContext(), guideProductsList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new GuideProductsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // position comes from the adapter built on this same list, so it selects the
                // tapped product.
                Guide.Data productData = guideProductsList.get(position);
                Intent launchIntent = new Intent(getContext(), GuideProductDetailActivity.class);
                launchIntent.putExtra("title",productData.getTitle());
                launchIntent.putExtra("address",productData.getAddress());
                launchIntent.putExtra("phone",productData.getPhoneNumber());
                launchIntent.putExtra("mobile",productData.getMobileNumber());
                launchIntent.putExtra("email",productData.getEmail());
                launchIntent.putExtra("desc",productData.getDesc());
                launchIntent.putExtra("facebook",productData.getFacebook());
                // The extra keys are passed exactly as spelled, including whataapp and intagram,
                // and whatever reads them must use the same strings.
                launchIntent.putExtra("whataapp",productData.getWhatsApp());
                launchIntent.putExtra("intagram",productData.getInstagram());
                launchIntent.putExtra("youtube",productData.getYoutube());
                launchIntent.putExtra("twitter",productData.getTwitter());
                launchIntent.putExtra("isPremiumUser",productData.isPremiumUser());
                launchIntent.putExtra("website",productData.getWebSite());
                launchIntent.putExtra("video_id",productData.getYoutubeVideoId());
                // The location array is read as latitude at index 0 and longitude at index 1; when
                // there is no location, both extras are left out.
                if(productData.getLocation() != null) {
                    launchIntent.putExtra("long",productData.getLocation()[1]);
                    launchIntent.putExtra("lat",productData.getLocation()[0]);
                }
                if(productData.getImagesAsArray() != null)
                    launchIntent.putExtra("images_array",productData.getImagesAsArray());
                startActivity(launchIntent);
            }
        });
        if(Util.isThereInternetConnectivity(getContext()))
            getData();
        else
            Util.makeToast(getContext(), Gravity.CENTER,getString(R.string.network_dialog_title),Toast.LENGTH_LONG);
    }

    private void getData() {
        int limit = 100;
        Call<Guide> call;
        call = mApiInterface.getGuideDistinctiveProducts(true,limit);

        call.enqueue(new Callback<Guide>() {
            @Override
            public void onResponse(Call<Guide> call, Response<Guide> response) {
                // The reply can arrive after the fragment has been removed, and this check keeps
                // getActivity() and getString() from being used on a detached fragment.
                if(!isAdded()) return;

                if(response.isSuccessful()){
                    Guide myresponse = response.body();
                    if(myresponse.getSuccess()) {

                        // Only the new range is announced to the adapter: for example, with 0 rows
                        // before and 20 received, it is told of 20 items inserted at position 0.
                        int sizeBefore = guideProductsList.size();
                        guideProductsList.addAll(myresponse.getGuideData());
                        adapter.notifyItemRangeInserted(sizeBefore,guideProductsList.size()-sizeBefore);

                    }
                    else {
                        // When the API reports failure, only its first error message is shown.
                        String msg = myresponse.getErrors().get(0);
                        Util.showErrorMessageDialog(getActivity(),msg,false);
                    }
                }
                else
                    try {
                        // For an HTTP error status the raw error body is shown; reading it can
                        // throw IOException, and in that case a generic message is shown instead.
                        Util.showErrorMessageDialog(getActivity(),response.errorBody().string(),false);
                    } catch (IOException e){
                        Util.showErrorMessageDialog(getActivity(),getString(R.string.unknownError_text),false);
                    }
            }

            @Override
            public void onFailure(Call<Guide> call, Throwable t) {
                if(!isAdded()) return;
                // Connectivity is checked again, so a dropped network gets the same toast as at
                // startup, while any other failure shows the exception message.
                if(!Util.isThereInternetConnectivity(getContext()))
                    Util.makeToast(getActivity(), Gravity.CENTER,getString(R.string.network_dialog_title),Toast.LENGTH_LONG);
                else
                    Util.showErrorMessageDialog(getActivity(),t.getMessage(),false);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passes the destroy on to the adapter that was created in onActivityCreated.
        adapter.onDestroy();
    }
}
