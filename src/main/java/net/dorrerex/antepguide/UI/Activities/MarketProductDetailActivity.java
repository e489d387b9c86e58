/*
 * Shows the details of one market product from the intent extras written by
 * MarketCategoryItemsActivity: text fields, a premium badge, an image grid with the first image as
 * the main picture, a call button and a map. The map is hidden when no coordinates were passed.
 * Otherwise getMapAsync later calls onMapReady, which parses the stored latitude and longitude
 * strings and places a marker titled with the product name. The phone view places a call only
 * while the CALL_PHONE permission is held, and asks for it otherwise.
 */
package net.dorrerex.antepguide.UI.Activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.Common.WorkaroundMapFragment;
import net.dorrerex.antepguide.R;
import net.dorrerex.antepguide.UI.Adapters.MarketImagesAdapter;

public class MarketProductDetailActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {


    private GoogleMap mMap;
    /**
     * Kept as fields because onMapReady runs after onCreate and needs the title and both
     * coordinates.
     */
    private String title;
    private String latitude;
    private String longitude;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.market_product_detail_activity);
        Util.toolBarStuff(MarketProductDetailActivity.this, getString(R.string.item_detail_text));
        title = getIntent().getStringExtra("market_title");
        String desc = getIntent().getStringExtra("market_description");
        String price = getIntent().getStringExtra("market_price");
        final String phone = getIntent().getStringExtra("market_phone");
        String address = getIntent().getStringExtra("market_address");
        String[] images = getIntent().getStringArrayExtra("market_images_array");
        // Defaults to false, so no badge appears when the extra is absent.
        boolean isPremiumUser = getIntent().getBooleanExtra("market_isPremiumUser", false);
        latitude = getIntent().getStringExtra("market_lat");
        longitude = getIntent().getStringExtra("market_long");
        String date = getIntent().getStringExtra("market_time_span");
        TextView marketItemDate = findViewById(R.id.market_product_date);
        marketItemDate.setText(date);
        TextView marketItemTitle = findViewById(R.id.market_product_title);
        TextView marketItemPrice = findViewById(R.id.market_product_price);
        TextView marketItemDesc = findViewById(R.id.market_product_desc);
        TextView marketItemAddress = findViewById(R.id.market_product_address);
        FrameLayout mPhoneView = findViewById(R.id.market_product_phone_view);
        ImageView mainImage = findViewById(R.id.market_product_image);
        Util.buttonEffect(mPhoneView);
        mPhoneView.setOnClickListener(new View.OnClickListener() {
            // Marked for API 23 because the activity's requestPermissions and
            // shouldShowRequestPermissionRationale need that level.
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onClick(View v) {
                // A call is placed only by a tap made while the permission is granted. A tap
                // without it requests the permission with request code 102 instead, so the user
                // taps again after granting.
                if (ContextCompat.checkSelfPermission(MarketProductDetailActivity.this,
                        Manifest.permission.CALL_PHONE)
                        == PackageManager.PERMISSION_GRANTED) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    if (phone != null) {
                        // ACTION_CALL dials the number straight away from a tel: URI built from
                        // the raw phone string.
                        callIntent.setData(Uri.parse("tel:" + phone));
                        startActivity(callIntent);
                    } else {
                        // With no phone number, an error dialog is shown instead of a call.
                        Util.showErrorMessageDialog(MarketProductDetailActivity.this, "مالك هذا العنصر لم يضيف بيانات هذا الحساب", false);

                    }
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
                    // When a rationale is due, a Snackbar is shown and the same permission request
                    // is made.
                    Snackbar.make(v, R.string.read_storage_permission_needed, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                            102);
                    return;
                } else {
                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                            102);
                }
            }
        });
        marketItemTitle.setText(title);
        marketItemPrice.setText(price);
        marketItemDesc.setText(desc);
        marketItemAddress.setText(address);
        if (isPremiumUser) {
            // The badge drawable is placed at the start of the title text.
            marketItemTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.attested, 0, 0, 0);
        }
        MarketImagesAdapter imagesAdapter = new MarketImagesAdapter(MarketProductDetailActivity.this, images);
        RecyclerView mImagesRecyclerView = findViewById(R.id.market_product_images_recyclerView);
        // Images sit in a four-column grid with nested scrolling off, so the outer scroll view
        // does the scrolling.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(MarketProductDetailActivity.this, 4);
        mImagesRecyclerView.setHasFixedSize(true);
        mImagesRecyclerView.setNestedScrollingEnabled(false);
        mImagesRecyclerView.setLayoutManager(gridLayoutManager);
        mImagesRecyclerView.setAdapter(imagesAdapter);
        WorkaroundMapFragment mMapFragment = (WorkaroundMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map is hidden only when both coordinates are null; in every other case onMapReady
        // parses them.
        if (latitude == null && longitude == null) {
            mMapFragment.getView().setVisibility(View.GONE);
        } else {
            mMapFragment.getMapAsync(this);
        }
        // Any pending load into mainImage is cancelled first. fetch() warms the cache with the
        // first image, which is then fitted and centre-cropped into the view, with a colour
        // placeholder and an error colour.
        Picasso.get().cancelRequest(mainImage);
        if (images != null) {
            Picasso.get().load(images[0]).fetch();
            Picasso.get().load(images[0]).fit().placeholder(R.color.colorPrimaryDark).centerCrop()
                    .error(R.color.white_color).into(mainImage);
        }

    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Coordinates arrive as strings and are parsed here; zoom level 18 gives a close
        // street-level view around the marker.
        LatLng latLng = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
        mMap.addMarker(new MarkerOptions().position(latLng).title(title));
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18f));
        mMap.getUiSettings().setZoomControlsEnabled(true);
        final ScrollView scrollview = findViewById(R.id.market_product_scroll);
        // Keep the outer scroll view from stealing touch events while the map is dragged
        ((WorkaroundMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).setListener(new WorkaroundMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                scrollview.requestDisallowInterceptTouchEvent(true);
            }
        });
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }
}
