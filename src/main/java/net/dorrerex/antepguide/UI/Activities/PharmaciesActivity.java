/*
 * Shows a map and a list of open pharmacies fetched through the Retrofit API interface, and moves
 * the map to a tapped pharmacy or to the device's last known location. onCreate starts the map
 * load and the data fetch side by side. getData fills the pharmacies list, and updateUI binds that
 * list to a RecyclerView whose item clicks place a marker on the map. The static mMap is set only
 * in onMapReady, so marker and camera work is skipped until then. Tapping the location icon checks
 * GPS, asks for permission through onConnected and connects the GoogleApiClient, which onStop
 * disconnects again.
 */
package net.dorrerex.antepguide.UI.Activities;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dorrerex.antepguide.API.APIClient;
import net.dorrerex.antepguide.API.APIInterface;
import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.Modules.Pharmacy;
import net.dorrerex.antepguide.R;
import net.dorrerex.antepguide.UI.Adapters.MapsItemsAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own map-ready and Play Services connection callback, so onConnected runs both from
 * the client and from direct calls in this class.
 */
public class PharmaciesActivity extends AppCompatActivity implements
        OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private GoogleApiClient googleApiClient;
    private APIInterface mApiInterface;
    /**
     * Starts empty and is replaced as a whole by the server's list on a successful response; item
     * click positions index into it, so it must stay the list the adapter was built with.
     */
    private List<Pharmacy.Data> pharmacies;

    private ProgressDialog mProgressDialog;
    /**
     * Static so the static goToLocationLarLong can reach it; it stays null until onMapReady runs.
     */
    private static GoogleMap mMap;
    private ImageView currentLocationIcon;
    private TextView mapsTitle;
    private RelativeLayout mapRelativeLayout;
    /**
     * True while the map area sits at weight 1; each title tap switches between weight 1 and 3.5.
     */
    private boolean isCollapsed = true;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        Util.toolBarStuff(PharmaciesActivity.this, getString(R.string.pharmacies_text));
        mApiInterface = APIClient.getClient().create(APIInterface.class);
        pharmacies = new ArrayList<>();
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later through onMapReady; until then mMap is null and marker moves are
        // skipped.
        mapFragment.getMapAsync(this);
        // On a fresh instance the field is null here, so the client is built once, but it is not
        // connected until the location icon is tapped.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        currentLocationIcon = findViewById(R.id.currentLocation_img);
        mapsTitle = findViewById(R.id.maps_title);
        mapRelativeLayout = findViewById(R.id.map_relativeLayout);
        mapsTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collapsed: animate from the current weight, for example 1, up to 3.5 over 500
                // ms, so the map grows relative to its siblings in the LinearLayout.
                if (isCollapsed) {
                    changeViewWeight(mapRelativeLayout, 500, 3.5f);
                    isCollapsed = false;
                } else {
                    changeViewWeight(mapRelativeLayout, 500, 1f);
                    isCollapsed = true;
                }
            }
        });
        currentLocationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                locationStuff();
                // A connect is needed on each tap because onStop disconnects the client; on
                // success the client calls onConnected again.
                googleApiClient.connect();
            }
        });
        // load the data only when the internet connection is available
        if (Util.isThereInternetConnectivity(this)) {
            // The dialog is not cancelable, so only getData's callbacks or onDestroy dismiss it.
            showProgressDialog();
            getData();
        } else {
            Toast toast = Toast.makeText(this, R.string.network_dialog_title, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }//end onCreate()
 private void getData() {
        // Runs asynchronously; on Android, Retrofit delivers both callbacks on the main thread, so
        // touching views here is allowed.
        mApiInterface.getOpenPharmacies().enqueue(new Callback<Pharmacy>() {
            @Override
            public void onResponse(Call<Pharmacy> call, Response<Pharmacy> response) {
                // isSuccessful covers HTTP 2xx replies; the body's own success flag then decides
                // between showing the list and showing the first server error.
                if (response.isSuccessful()) {
                    dismissProgressDialog();
                    Pharmacy mPharmacy = response.body();
                    if (mPharmacy.getSuccess()) {
                        pharmacies = mPharmacy.getOpenPharmacies();
                        updateUI();
                    } else {
                        Util.showErrorMessageDialog(PharmaciesActivity.this,
                                mPharmacy.getErrors().get(0), false);
                    }
                } else {
                    dismissProgressDialog();
                    try {
                        // For non-2xx replies the raw error body text is shown; reading it can
                        // throw IOException, which falls back to a generic message.
                        Util.showErrorMessageDialog(PharmaciesActivity.this, response.errorBody().string(), false);
                    } catch (IOException e) {
                        Util.showErrorMessageDialog(PharmaciesActivity.this, getString(R.string.unknownError_text), false);
                    }

                }
            }

            @Override
            public void onFailure(Call<Pharmacy> call, Throwable t) {
                dismissProgressDialog();
                // Separates a lost connection, shown as a toast, from other failures, whose
                // exception message is shown in a dialog.
                if (!Util.isThereInternetConnectivity(PharmaciesActivity.this)) {
                    Util.makeToast(PharmaciesActivity.this, Gravity.CENTER, getString(R.string.network_dialog_title),
                            Toast.LENGTH_LONG);
                } else {
                    Util.showErrorMessageDialog(PharmaciesActivity.this, t.getMessage(), false);
                }
            }
        });
    }

    //filling adapter with data// implementing onClick
    private void updateUI() {
        // Builds a fresh adapter on each call, so a second call replaces the shown list rather
        // than adding to it.
        RecyclerView recyclerView = findViewById(R.id.maps_recyclerView);
        MapsItemsAdapter mAdapter = new MapsItemsAdapter(PharmaciesActivity.this, pharmacies);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new MapsItemsAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(int position) {
                // The position comes from the adapter built on this same list, so it picks the
                // matching pharmacy.
                final Pharmacy.Data markerItem = pharmacies.get(position);

                goToLocationLarLong(markerItem.getPharmacyLatitude(), markerItem.getPharmacyLongitude(),
                        // zoom level 12
                        12, markerItem.getPharmacyName());
            }
        });
    }

    private void locationStuff() {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Only the GPS provider is checked; with it off, the user gets the settings dialog and no
        // location is read.
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Passing null works because onConnected never reads its bundle.
            onConnected(null);
        } else {
            showGPSDisabledAlertToUser();

        }
    }

    private void showGPSDisabledAlertToUser() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // Not cancelable, so the user must pick a button; the positive one opens the system
        // location settings without waiting for a result.
        alertDialogBuilder.setMessage("إعداد تحديد الموقع غير مفعل على جهازك، هل ترغب بتفعيله؟")
                .setCancelable(false)
                .setPositiveButton("الذهاب إلى الإعدادات لتفعيله",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent callGPSSettingIntent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        });
        alertDialogBuilder.setNegativeButton("ليس الآن",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * ObjectAnimator finds setWeight and getWeight on the wrapper through the property name
     * weight, so renaming those methods breaks the animation. The start value is the view's
     * current weight, so a tap during an animation starts from the partial weight.
     */
    private void changeViewWeight(View view, int duration, float animateToWeight) {
        ViewWeightAnimationWrapper animationWrapper = new ViewWeightAnimationWrapper(view);
        ObjectAnimator anim = ObjectAnimator.ofFloat(animationWrapper,
                "weight",
                animationWrapper.getWeight(),
                animateToWeight);
        anim.setDuration(duration);
        anim.start();
    }

    /**
     * Clears every marker first so only the chosen place is marked, then animates the camera to
     * it, at zoom 12 for list taps. Does nothing before onMapReady.
     */
    public static void goToLocationLarLong(double lat, double lng, int zoom, String markerTitle) {
        LatLng ll = new LatLng(lat, lng);
        if (mMap != null) {
            mMap.clear();
            mMap.addMarker(new MarkerOptions().position(ll).title(markerTitle));
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, zoom));
        }
    }

    /**
     * Inner class that exposes a LinearLayout child's weight as the getter and setter pair an
     * ObjectAnimator needs.
     */
    public class ViewWeightAnimationWrapper {
        private View view;

        public ViewWeightAnimationWrapper(View view) {
            // the weight can only be animated for children of a LinearLayout
            if (!(view.getLayoutParams() instanceof LinearLayout.LayoutParams)) {
                throw new IllegalArgumentException("The view should have LinearLayout as parent");
            }
            this.view = view;
        }

        public void setWeight(float weight) {
            ((LinearLayout.LayoutParams) view.getLayoutParams()).weight = weight;
            // Setting the params field alone does not re-measure; requesting layout on the parent
            // applies the new weight on the next pass.
            view.getParent().requestLayout();
        }

        public float getWeight() {
            return ((LinearLayout.LayoutParams) view.getLayoutParams()).weight;
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Fixed starting point at zoom 10 until the user picks a pharmacy or their own location.
        mMap = googleMap;
        LatLng anteb = new LatLng(37.0596373, 37.3190041);
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(anteb, 10));
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // The permission request uses code 1; the answer comes back in onRequestPermissionsResult,
        // which calls this method again.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission
                .ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission
                        .ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]
                    {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission
                            .ACCESS_COARSE_LOCATION}, 1);
        } else if (mMap != null) {
            // Does nothing until onMapReady has run; mMap is null before it does.
            mMap.setMyLocationEnabled(true);
            Location mlocation =
                    LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            if (mlocation != null) {
                // Zoom 16 is closer than the 12 used for pharmacies; when getLastLocation returns
                // null, the camera stays where it is.
                LatLng mLatLng = new LatLng(mlocation.getLatitude(), mlocation.getLongitude());
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 16));
            }
        }


    }


    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Either entry, fine or coarse location, is enough, as in onConnected. Calling onConnected
        // again now passes the permission test and, once the map is there, enables the my-location
        // layer.
        if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
            onConnected(null);
        } else {
            Toast.makeText(this, "No Permissions Granted", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        // Disconnects on every stop; the client reconnects only on the next location icon tap.
        googleApiClient.disconnect();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog still showing when the activity ends before the response arrives, so
        // it is not left attached to a destroyed window.
        dismissProgressDialog();
    }

    private void showProgressDialog() {
        // Created once and reused, so later calls show the same dialog.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage(getString(R.string.progress_dialog_message));
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.show();
    }

    private void dismissProgressDialog() {
        // Does nothing if the dialog was never created or is already hidden, so both callbacks and
        // onDestroy can call it.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
