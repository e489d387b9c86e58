/*
 * Shows guide entries near the device as a list. Once the activity exists and the network is up,
 * it checks location permission, asks for it if needed, gets a location and sends its latitude and
 * longitude to the near-products API call. The location is the newest last known location from the
 * GPS and network providers, or else a single update registered on the main looper; that update is
 * removed when its first location arrives or when the view is destroyed. The reply is filtered to
 * approved entries and written into the one list the adapter shares. An empty-view text covers a
 * refused permission, no location service, no enabled provider and no results.
 */
package net.dorrerex.antepguide.UI.Fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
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

/**
 * Lists the approved guide entries near the device. The location permission is asked when the tab
 * is first shown; the location is the last known one, or else the first fix of a one-off update.
 */
public class GuideNearFragment extends Fragment {

    /**
     * Echoed back to onRequestPermissionsResult, so that other requests routed to this fragment
     * are ignored.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 103;

    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    private TextView mEmptyView;
    private GuideProductsAdapter adapter;
    private List<Guide.Data> guideProductsList;
    private APIInterface mApiInterface;
    /**
     * Kept as fields so stopLocationUpdates can unregister the same listener from the same
     * manager. mLocationListener is non-null only while a one-off update is registered.
     */
    private LocationManager mLocationManager;
    private LocationListener mLocationListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // onActivityCreated and every later callback use these views, so they must be set here
        // first.
        View root = inflater.inflate(R.layout.guide_near_fragment, container, false);
        mRecyclerView = root.findViewById(R.id.guide_near_recyclerView);
        mProgressBar = root.findViewById(R.id.guide_near_progressBar);
        mEmptyView = root.findViewById(R.id.guide_near_empty_view);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter holds this same list instance, so it is refilled and never reassigned.
        guideProductsList = new ArrayList<>();
        mApiInterface = APIClient.getClient().create(APIInterface.class);
        adapter = new GuideProductsAdapter(getContext(), guideProductsList);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new GuideProductsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The position indexes guideProductsList directly, which matches the rows only
                // because the adapter was given this same list.
                Guide.Data productData = guideProductsList.get(position);
                Intent launchIntent = new Intent(getContext(), GuideProductDetailActivity.class);
                // The same keys as the other guide tabs, including "whataapp" and "intagram".
                launchIntent.putExtra("title", productData.getTitle());
                launchIntent.putExtra("address", productData.getAddress());
                launchIntent.putExtra("phone", productData.getPhoneNumber());
                launchIntent.putExtra("mobile", productData.getMobileNumber());
                launchIntent.putExtra("email", productData.getEmail());
                launchIntent.putExtra("desc", productData.getDesc());
                launchIntent.putExtra("facebook", productData.getFacebook());
                launchIntent.putExtra("whataapp", productData.getWhatsApp());
                launchIntent.putExtra("intagram", productData.getInstagram());
                launchIntent.putExtra("youtube", productData.getYoutube());
                launchIntent.putExtra("twitter", productData.getTwitter());
                launchIntent.putExtra("isPremiumUser", productData.isPremiumUser());
                launchIntent.putExtra("website", productData.getWebSite());
                launchIntent.putExtra("video_id", productData.getYoutubeVideoId());
                // Location index 0 is latitude and index 1 is longitude; both are left out when
                // there is no location.
                if (productData.getLocation() != null) {
                    launchIntent.putExtra("long", productData.getLocation()[1]);
                    launchIntent.putExtra("lat", productData.getLocation()[0]);
                }
                if (productData.getImagesAsArray() != null)
                    launchIntent.putExtra("images_array", productData.getImagesAsArray());
                startActivity(launchIntent);
            }
        });

        // Without connectivity only a toast is shown. No permission is asked, no location is read
        // and the list stays empty.
        if (Util.isThereInternetConnectivity(getContext()))
            checkLocationPermissionAndLoad();
        else
            Util.makeToast(getContext(), Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
    }

    private boolean hasLocationPermission() {
        // Coarse alone counts as granted. That is why loadWithCurrentLocation catches
        // SecurityException for each provider: the GPS provider can refuse an app that holds only
        // coarse.
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void checkLocationPermissionAndLoad() {
        if (hasLocationPermission()) {
            loadWithCurrentLocation();
        } else {
            // Both permissions are asked for at once. The answer comes back to
            // onRequestPermissionsResult with this request code.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE)
            return;
        // Either the fine or the coarse grant is enough.
        boolean granted = false;
        // One grant is enough: results {DENIED, GRANTED} for fine and coarse give granted = true.
        // A cancelled request returns an empty array, which leaves granted false and shows the
        // permission message.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                granted = true;
                break;
            }
        }
        if (granted)
            loadWithCurrentLocation();
        else
            showEmptyView("يجب السماح بالوصول إلى موقعك لعرض الأماكن القريبة منك");
    }

    @SuppressLint("MissingPermission")
    private void loadWithCurrentLocation() {
        // The permission answer can arrive after the fragment is detached. With no context there
        // is nothing to load into.
        if (getContext() == null)
            return;
        mLocationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (mLocationManager == null) {
            showEmptyView("تعذر تحديد موقعك");
            return;
        }
        // The spinner stays up through the location step and the request. getData's callbacks or
        // showEmptyView hide it again.
        mProgressBar.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);

        // The newest of the providers' last known fixes.
        Location bestLocation = null;
        // GPS is read first, but the order matters only on a tie, because a strictly newer time
        // wins. For example, GPS at 1000 ms and network at 1500 ms picks network, while equal
        // times keep GPS.
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (String provider : providers) {
            try {
                Location location = mLocationManager.getLastKnownLocation(provider);
                if (location != null && (bestLocation == null || location.getTime() > bestLocation.getTime()))
                    bestLocation = location;
            } catch (SecurityException | IllegalArgumentException e) {
                // A missing provider or permission just gives no fix from it.
            }
        }

        // A last known location is used however old it is, since no age is checked. A live update
        // is requested only when both providers return none.
        if (bestLocation != null)
            getData(bestLocation.getLatitude(), bestLocation.getLongitude());
        else
            requestOneLocationUpdate();
    }

    @SuppressLint("MissingPermission")
    private void requestOneLocationUpdate() {
        // Network is picked before GPS when both are enabled. When neither is enabled, the user is
        // asked to turn on location.
        String provider = null;
        if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            provider = LocationManager.NETWORK_PROVIDER;
        else if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            provider = LocationManager.GPS_PROVIDER;

        if (provider == null) {
            showEmptyView("يرجى تفعيل خدمة الموقع لعرض الأماكن القريبة منك");
            return;
        }

        // All four methods are implemented because before API 30 they have no default bodies.
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                // Only the first fix is used.
                stopLocationUpdates();
                // The update was registered on the main looper, so this call and the views it
                // changes run on the UI thread.
                getData(location.getLatitude(), location.getLongitude());
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(@NonNull String provider) {
            }

            @Override
            public void onProviderDisabled(@NonNull String provider) {
            }
        };
        try {
            // A minimum time and distance of zero ask for the first location as soon as the
            // provider has one.
            mLocationManager.requestLocationUpdates(provider, 0, 0, mLocationListener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            // Cleared so that stopLocationUpdates does not try to remove a listener that was never
            // registered.
            mLocationListener = null;
            showEmptyView("تعذر تحديد موقعك");
        }
    }

    private void stopLocationUpdates() {
        // Can be called repeatedly: after the first call the listener is null and removeUpdates is
        // skipped.
        if (mLocationManager != null && mLocationListener != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }
        mLocationListener = null;
    }

    private void getData(double latitude, double longitude) {
        mProgressBar.setVisibility(View.VISIBLE);
        // On Android, Retrofit delivers onResponse and onFailure on the main thread, so the views
        // are updated directly in them.
        mApiInterface.getNearGuideProducts(latitude, longitude).enqueue(new Callback<Guide>() {
            @Override
            public void onResponse(Call<Guide> call, Response<Guide> response) {
                // The tab may be gone by the time the answer arrives.
                if (!isAdded())
                    return;
                mProgressBar.setVisibility(View.GONE);
                if (response.isSuccessful()) {
                    Guide guide = response.body();
                    if (guide.getSuccess()) {
                        // Cleared before refilling, so a repeated load replaces the rows instead
                        // of appending. A null data list leaves the list empty and shows the
                        // no-places message.
                        guideProductsList.clear();
                        if (guide.getGuideData() != null) {
                            for (Guide.Data item : guide.getGuideData()) {
                                if (item.isApproved())
                                    guideProductsList.add(item);
                            }
                        }
                        // The refresh comes before renderEmptyViewStuff, which reads the adapter
                        // count. For example, 3 returned entries with 1 approved leave one row and
                        // hide the empty view.
                        adapter.notifyDataSetChanged();
                        renderEmptyViewStuff();
                    } else {
                        // Only the first server error is shown.
                        Util.showErrorMessageDialog(getActivity(), guide.getErrors().get(0), false);
                    }
                } else {
                    try {
                        // A non-2xx reply shows the raw error body text. If reading the body
                        // throws, the generic unknown-error string is shown instead.
                        Util.showErrorMessageDialog(getActivity(), response.errorBody().string(), false);
                    } catch (IOException e) {
                        Util.showErrorMessageDialog(getActivity(), getString(R.string.unknownError_text), false);
                    }
                }
            }

            @Override
            public void onFailure(Call<Guide> call, Throwable t) {
                if (!isAdded())
                    return;
                mProgressBar.setVisibility(View.GONE);
                // Going offline gives the network toast; any other failure shows its message.
                if (!Util.isThereInternetConnectivity(getContext()))
                    Util.makeToast(getActivity(), Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                else
                    Util.showErrorMessageDialog(getActivity(), t.getMessage(), false);
            }
        });
    }

    private void renderEmptyViewStuff() {
        // Runs only after a successful reply. The permission and location cases set their own
        // texts through showEmptyView.
        if (adapter.getItemCount() == 0)
            showEmptyView("لا توجد أماكن قريبة منك");
        else
            mEmptyView.setVisibility(View.GONE);
    }

    private void showEmptyView(String text) {
        // Returns quietly when onCreateView never set the views. mProgressBar is set together with
        // mEmptyView, so it is not null past this check.
        if (mEmptyView == null)
            return;
        mProgressBar.setVisibility(View.GONE);
        mEmptyView.setText(text);
        mEmptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A pending one-off update is removed along with the view, so a late location cannot call
        // getData and touch views that are gone.
        stopLocationUpdates();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is created only in onActivityCreated, which may never have run.
        if (adapter != null)
            adapter.onDestroy();
    }
}
