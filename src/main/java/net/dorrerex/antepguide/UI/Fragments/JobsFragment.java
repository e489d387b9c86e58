/*
 * Builds the jobs screen: a banner slider fed from the server and a card that opens the job
 * request screen. Slides are requested only when the device is online. The callback hands them to
 * Util.renderImageSlides together with the root view and mTimerTask. An HTTP error, a reply
 * flagged unsuccessful and a transport failure all show the same network toast.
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
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import net.dorrerex.antepguide.API.APIClient;
import net.dorrerex.antepguide.API.APIInterface;
import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.Modules.Banner;
import net.dorrerex.antepguide.R;
import net.dorrerex.antepguide.UI.Activities.JobOfferAndRequestActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class JobsFragment extends Fragment {

    /**
     * Slider timer task; it is run on resume and cancelled when the view or the fragment is
     * destroyed, each time only if it is non-null.
     */
    private TimerTask mTimerTask;
    private List<Banner.Data> slides;
    private APIInterface mApiInterface;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The API client and the slide list are created with the view, so each recreated view
        // fetches the slides again.
        View view = inflater.inflate(R.layout.jobs_layout, container, false);
        slides = new ArrayList<>();
        mApiInterface = APIClient.getClient().create(APIInterface.class);
        if (Util.isThereInternetConnectivity(getContext())) {
            getSlides(view);
        }
        CardView jobsOfferCardView = view.findViewById(R.id.job_request_cardView);
        jobsOfferCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), JobOfferAndRequestActivity.class);
                intent.putExtra("job", "request");
                startActivity(intent);
            }
        });
        return view;
    }

    /**
     * The root view is captured so the callback can render into the slider it holds once the
     * answer arrives.
     */
    private void getSlides(final View view) {
        mApiInterface.getSlides().enqueue(new Callback<Banner>() {
            @Override
            public void onResponse(Call<Banner> call, Response<Banner> response) {
                // The callback can arrive after the fragment is detached, when getString and
                // getActivity no longer work, so it returns early.
                if (!isAdded()) return;
                if (response.isSuccessful()) {
                    Banner banner = response.body();
                    if (banner.getSuccess()) {

                        // The server list replaces the empty one made in onCreateView.
                        slides = banner.getBanners();
                        Util.renderImageSlides(view, getActivity(), mTimerTask, slides);

                    } else {
                        Util.makeToast(getContext(), Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                    }
                } else {
                    Util.makeToast(getContext(), Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                }
            }

            @Override
            public void onFailure(Call<Banner> call, Throwable t) {
                if (!isAdded()) return;
                Util.makeToast(getContext(), Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the slider task again when the screen comes back.
        if (mTimerTask != null)
            mTimerTask.run();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelled in both onDestroyView and onDestroy; cancelling a TimerTask a second time has
        // no effect.
        if (mTimerTask != null)
            mTimerTask.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTimerTask != null)
            mTimerTask.cancel();
    }
}
