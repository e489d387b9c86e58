/*
 * Builds a services screen: a fixed two-column grid of five local entries, each opening its own
 * activity, together with an image slider whose banners are fetched from the server. The slider
 * request is made only when the device is online at view creation, and its answer is drawn by
 * Util.renderImageSlides into that same view. The lifecycle methods run or cancel mTimerTask only
 * when it is non-null.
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import net.dorrerex.antepguide.API.APIClient;
import net.dorrerex.antepguide.API.APIInterface;
import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.Modules.Banner;
import net.dorrerex.antepguide.Modules.Category;
import net.dorrerex.antepguide.R;
import net.dorrerex.antepguide.UI.Activities.CurrenciesExchangeActivity;
import net.dorrerex.antepguide.UI.Activities.NewsActivity;
import net.dorrerex.antepguide.UI.Activities.PharmaciesActivity;
import net.dorrerex.antepguide.UI.Activities.TranslationsActivity;
import net.dorrerex.antepguide.UI.Activities.WeatherActivity;
import net.dorrerex.antepguide.UI.Adapters.CategoryAdapter2;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ServicesFragment extends Fragment {

    /**
     * Replaced wholesale by the server's banner list once a successful answer arrives.
     */
    private List<Banner.Data> slides;
    private APIInterface mApiInterface;
    /**
     * Passed to Util.renderImageSlides; onResume, onDestroyView and onDestroy act on it only when
     * it is non-null.
     */
    private TimerTask mTimerTask;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.services_layout, container, false);

        slides = new ArrayList<>();
        mApiInterface = APIClient.getClient().create(APIInterface.class);
        // When offline, no request is made and no toast is shown, but the grid below is still
        // built.
        if (Util.isThereInternetConnectivity(getContext()))
            getSlides(view);

        RecyclerView servicesRecyclerView = view.findViewById(R.id.services_recyclerView);

        // Entries come from string resources, and the same strings are kept so that a click can be
        // matched back to its screen.
        final List<Category.Data> services = new ArrayList<>();
        final String translateText = getResources().getString(R.string.service_translate_text);
        final String pharmaciesText = getResources().getString(R.string.pharmacies_text);
        final String currencyText = getResources().getString(R.string.service_currencyExchange_text);
        final String newsText = getResources().getString(R.string.service_lastNews_text);
        final String weatherText = getResources().getString(R.string.service_weather_text);
        services.add(new Category.Data(translateText, R.drawable.ic_translation));
        services.add(new Category.Data(pharmaciesText, R.drawable.ic_pharmacies));
        services.add(new Category.Data(currencyText, R.drawable.ic_currency));
        services.add(new Category.Data(newsText, R.drawable.ic_news));
        services.add(new Category.Data(weatherText, R.drawable.ic_weather));

        CategoryAdapter2 adapter = new CategoryAdapter2(getContext(), services);
        GridLayoutManager manager = new GridLayoutManager(getContext(), 2);
        // The five entries never change after setup, so the grid is marked fixed size; nested
        // scrolling is turned off so it moves with its parent.
        servicesRecyclerView.setHasFixedSize(true);
        servicesRecyclerView.setLayoutManager(manager);
        servicesRecyclerView.setNestedScrollingEnabled(false);
        servicesRecyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new CategoryAdapter2.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {

                // Clicks are matched by title text, not position, so the order in which services
                // are added can change without touching this chain; equal titles would all open
                // the first match.
                String title = services.get(position).getCategoryName();
                if (title.equals(translateText))
                    startActivity(new Intent(getContext(), TranslationsActivity.class));
                else if (title.equals(pharmaciesText))
                    startActivity(new Intent(getContext(), PharmaciesActivity.class));
                else if (title.equals(currencyText))
                    startActivity(new Intent(getContext(), CurrenciesExchangeActivity.class));
                else if (title.equals(newsText))
                    startActivity(new Intent(getContext(), NewsActivity.class));
                else if (title.equals(weatherText))
                    startActivity(new Intent(getContext(), WeatherActivity.class));

            }
        });

        return view;
    }

    private void getSlides(final View view) {

        Call<Banner> call = mApiInterface.getSlides();

        call.enqueue(new Callback<Banner>() {
            @Override
            public void onResponse(Call<Banner> call, Response<Banner> response) {
                // The answer can arrive after the fragment is detached, when getContext and
                // getString are no longer usable.
                if (!isAdded()) return;

                if (response.isSuccessful()) {

                    Banner bannerResponse = response.body();
                    // A false success flag and a failed HTTP status both show the network toast
                    // rather than any server message.
                    if (bannerResponse.getSuccess()) {
                        slides = bannerResponse.getBanners();
                        // The captured view is the one inflated in onCreateView, and the slides
                        // are drawn into it.
                        Util.renderImageSlides(view, getActivity(), mTimerTask, slides);
                    } else
                        Util.makeToast(getContext(), Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                } else
                    Util.makeToast(getContext(), Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
            }

            @Override
            public void onFailure(Call<Banner> call, Throwable t) {
                if (!isAdded()) return;
                // Every failure shows the network toast, whether or not the device is actually
                // offline.
                Util.makeToast(getContext(), Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        if (mTimerTask != null)
            mTimerTask.run();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelled in both onDestroyView and onDestroy; calling TimerTask.cancel a second time
        // has no further effect.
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
