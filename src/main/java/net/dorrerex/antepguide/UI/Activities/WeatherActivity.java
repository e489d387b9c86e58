/*
 * Loads the weather entries from the backend once, when the screen is created, and lists them in a
 * vertical RecyclerView. onCreate checks connectivity and either shows the progress bar and calls
 * getData, or shows a toast. getData's asynchronous callbacks hide the bar and, on a response
 * flagged successful, replace weatherList and call updateUI, which builds the adapter and layout
 * manager. There is no retry, so a failed or skipped load leaves the list empty until the activity
 * is recreated.
 */
package net.dorrerex.antepguide.UI.Activities;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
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
import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.Modules.Weather;
import net.dorrerex.antepguide.R;
import net.dorrerex.antepguide.UI.Adapters.WeatherAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WeatherActivity extends AppCompatActivity {

    /**
     * Starts as an empty list and is replaced, not appended to, by the response's data list.
     */
    private List<Weather.Data> weatherList;
    private APIInterface mApiInterface;
    /**
     * Checked only once, in onCreate; the failure callback checks connectivity again on its own.
     */
    private boolean isThereInternet;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weather_activity);
        Util.toolBarStuff(this, getString(R.string.service_weather_text));
        weatherList = new ArrayList<>();
        mApiInterface = APIClient.getClient().create(APIInterface.class);
        mProgressBar = findViewById(R.id.weather_progressBar);
        // When offline at start, no request is made and the RecyclerView never gets an adapter.
        isThereInternet = Util.isThereInternetConnectivity(this);
        if (isThereInternet) {
            mProgressBar.setVisibility(View.VISIBLE);
            getData();
        } else {
            Util.makeToast(this, Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
        }
    }

    private void getData() {
        Call<Weather> call = mApiInterface.getWeatherData();
        call.enqueue(new Callback<Weather>() {
            @Override
            public void onResponse(Call<Weather> call, Response<Weather> response) {
                if (response.isSuccessful()) {
                    mProgressBar.setVisibility(View.GONE);
                    Weather weather = response.body();
                    // An HTTP success with success false shows the first server-supplied error in
                    // a dialog.
                    if (weather.getSuccess()) {
                        weatherList = weather.getDataList();
                        updateUI();
                    } else {
                        Util.showErrorMessageDialog(WeatherActivity.this, weather.getErrors().get(0), false);
                    }
                } else {
                    mProgressBar.setVisibility(View.GONE);
                    // Reads the raw error body as the dialog text, falling back to the generic
                    // unknown-error string if reading fails.
                    try {
                                Util.showErrorMessageDialog(WeatherActivity.this, response.errorBody().string(), false);
                            } catch (IOException e) {
                                Util.showErrorMessageDialog(WeatherActivity.this,
                                        getString(R.string.unknownError_text), false);
                            }
                }
            }

            @Override
            public void onFailure(Call<Weather> call, Throwable t) {
                mProgressBar.setVisibility(View.GONE);
                // A fresh connectivity check decides between the network toast and a dialog with
                // the exception message.
                if (!Util.isThereInternetConnectivity(WeatherActivity.this)) {
                    Util.makeToast(WeatherActivity.this, Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                } else
                    Util.showErrorMessageDialog(WeatherActivity.this, t.getMessage(), false);
            }
        });
    }

    /**
     * Creates a new adapter over the current weatherList each time it runs, with a
     * LinearLayoutManager giving a vertical list; it is called only after a successful response.
     */
    private void updateUI() {
        WeatherAdapter adapter = new WeatherAdapter(this, weatherList);
        RecyclerView recyclerView = findViewById(R.id.weather_recyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

}
