/*
 * Shows one guide item's details, all passed in as Intent extras: text fields, a badge for premium
 * owners, phone calling, social links, an optional YouTube video, an image grid, a header image
 * and a map pin. onCreate copies the extras into string fields, binds the views and attaches click
 * listeners that read those same fields later, so the fields are state shared by onCreate, the
 * listeners and onMapReady. The map and the header image are set up only when Util reports
 * connectivity, and onMapReady runs only after getMapAsync is called with both coordinates
 * present. Leaving with back reopens MainActivity when the screen was opened from a notification.
 */
package net.dorrerex.antepguide.UI.Activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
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
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.squareup.picasso.Picasso;

import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.Common.WorkaroundMapFragment;
import net.dorrerex.antepguide.R;
import net.dorrerex.antepguide.UI.Adapters.MarketImagesAdapter;

/**
 * Acts as the map-ready callback for the map fragment; the three GoogleApiClient callbacks it
 * implements have empty bodies, so only onMapReady does any work.
 */
public class GuideProductDetailActivity extends AppCompatActivity implements OnMapReadyCallback ,GoogleApiClient
        .ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener {

    /**
     * These start as empty strings, but onCreate overwrites them with getStringExtra, which
     * returns null for a missing extra, so every reader must handle both null and empty.
     */
    private String title = "";
    private  String phoneNumber = "";
    private  String mobileNumber = "";
    private String desc = "";
    private String address = "";
    private String facebook = "";
    private String youtube = "";
    private String whatsapp = "";
    private String twitter = "";
    private String instagram = "";
    private String latitude = "";
    private String longitude = "";
    private String website = "";
    private String youtubeVideoId = "";
    private String email = "";

    /**
     * Image URLs from the "images_array" extra, used by the grid adapter and, for the first entry
     * only, by the header image; may be null when the extra is absent.
     */
    private String[] images;
    /**
     * When true, onCreate puts a badge drawable at the start of the title; defaults to false when
     * the extra is missing.
     */
    private boolean isPremiumUser;

    private TextView titleTextView;
    private TextView phoneTextView;
    private TextView addressTextView;
    private TextView descTextView;
    private TextView emailTextView;
    private ImageView thumbnailImageView;
    private ImageView facebookImageView;
    private ImageView instagramImageView;
    private ImageView twitterImageView;
    private ImageView whatsappImageView;
    private ImageView youtubeImageView;
    private ImageView websiteImageView;
    private FrameLayout phoneView;

    /**
     * Held after onMapReady; it is only set from that callback, so it stays null if the map was
     * never requested.
     */
    private GoogleMap mMap;

    /**
     * Set from the mere presence of a "notification" extra, whatever its value; it picks the
     * toolbar setup and makes onBackPressed open MainActivity.
     */
    private boolean isFromNotification = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_product_detail_activity);
        // The toolbar is set up here unconditionally and again below once the Intent is known, so
        // the later call decides the final toolbar for notification launches.
        Util.toolBarStuff(this,getResources().getString(R.string.item_detail_text));

        titleTextView = findViewById(R.id.guide_product_title);
        phoneTextView = findViewById(R.id.guide_product_phone);
        addressTextView = findViewById(R.id.guide_product_address);
        descTextView = findViewById(R.id.guide_product_desc);
        emailTextView = findViewById(R.id.guide_product_email);
        thumbnailImageView = findViewById(R.id.guide_product_image);
        facebookImageView = findViewById(R.id.info_facebook_icon);
        instagramImageView = findViewById(R.id.info_instagram_icon);
        twitterImageView = findViewById(R.id.info_twitter_icon);
        whatsappImageView = findViewById(R.id.info_whatsapp_icon);
        youtubeImageView = findViewById(R.id.info_youtube_icon);
        websiteImageView = findViewById(R.id.info_website_icon);
        phoneView = findViewById(R.id.guide_product_phone_view);

        Intent intent = getIntent();
        if(intent != null){

            // Any non-null value counts, so an empty string still marks the launch as coming from
            // a notification.
            if(intent.getStringExtra("notification") != null)
                isFromNotification = true;

            if (!isFromNotification) {
                Util.toolBarStuff(this, getResources().getString(R.string.item_detail_text));
            } else {
                Util.toolBarStuffWithIntent(this,
                        getResources().getString(R.string.item_detail_text), true, false, false);
            }

            title = intent.getStringExtra("title");
            phoneNumber = intent.getStringExtra("phone");
            mobileNumber = intent.getStringExtra("mobile");
            address = intent.getStringExtra("address");
            desc = intent.getStringExtra("desc");
            facebook = intent.getStringExtra("facebook");
            youtube = intent.getStringExtra("youtube");
            // Extra keys must match the sender exactly, including "whataapp" and "intagram" as
            // written here; a different key leaves the field null and its icon shows the no-data
            // dialog.
            whatsapp = intent.getStringExtra("whataapp");
            twitter = intent.getStringExtra("twitter");
            instagram = intent.getStringExtra("intagram");
            latitude = intent.getStringExtra("lat");
            longitude = intent.getStringExtra("long");
            images = intent.getStringArrayExtra("images_array");
            isPremiumUser = intent.getBooleanExtra("isPremiumUser",false);
            website = intent.getStringExtra("website");
            email = intent.getStringExtra("email");
            youtubeVideoId = intent.getStringExtra("video_id");

            titleTextView.setText(title);

            if(isPremiumUser){
                titleTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.attested,0,0,0);
            }

            // The phone row is the only way to place a call; the number text itself is display
            // only.
            Util.buttonEffect(phoneView);
            phoneView.setOnClickListener(new View.OnClickListener() {
                // shouldShowRequestPermissionRationale and requestPermissions on Activity exist
                // only from API 23, hence the annotation on this listener.
                @RequiresApi(api = Build.VERSION_CODES.M)
                @Override
                public void onClick(View view) {
                    // Without CALL_PHONE granted, this tap only asks for the permission and places
                    // no call; the user must tap again after granting to reach the number dialog.
                    if (!(ContextCompat.checkSelfPermission(GuideProductDetailActivity.this, Manifest.permission
                            .CALL_PHONE)
                            == PackageManager.PERMISSION_GRANTED)) {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
                            Snackbar.make(view, R.string.call_permission_needed,
                                    Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }
                        // Request code 102 identifies this permission request in the result
                        // callback; it is requested whether or not the rationale Snackbar was
                        // shown.
                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 102);
                    } else {
                        // Either number alone is enough to open the chooser dialog, which offers
                        // both numbers as its two buttons.
                        if( (phoneNumber != null && !TextUtils.isEmpty(phoneNumber)) || ( mobileNumber != null
                                && !TextUtils.isEmpty(mobileNumber))){
                            showChooseNumberAlertToUser(phoneNumber,mobileNumber);
                        }else{
                            Util.showErrorMessageDialog(GuideProductDetailActivity.this,"مالك هذا العنصر لم يضيف أي " +
                                            "رقم للتواصل معه"
                                    ,false);
                        }
                    }
                }
            });

            // Builds the shown number text: mobile first, then phone, joined by " - ". For example
            // mobile "0555" and phone "0342" give "0555 - 0342", mobile "0555" with no phone gives
            // "0555", phone "0342" alone gives "0342", and neither gives "-".
            String phoneText = "";
            if(mobileNumber == null || TextUtils.isEmpty(mobileNumber)){
                if(phoneNumber == null || TextUtils.isEmpty(phoneNumber)){
                    phoneText = "-";
                }else if(mobileNumber != null && !TextUtils.isEmpty(mobileNumber)){
                    phoneText = mobileNumber + " - " + phoneNumber;
                }else{
                    phoneText = phoneNumber;
                }
            }else if(phoneNumber != null && !TextUtils.isEmpty(phoneNumber)){
                phoneText = mobileNumber + " - " + phoneNumber;
            }else{
                phoneText = mobileNumber;
            }

            phoneTextView.setText(phoneText);
            // These may receive null from the extras; setText then shows an empty view.
            addressTextView.setText(address);
            descTextView.setText(desc);
            emailTextView.setText(email);

            // TextUtils.isEmpty is true for null, so the player stays hidden for a missing or
            // empty id.
            if(!TextUtils.isEmpty(youtubeVideoId) && youtubeVideoId != null){
                YouTubePlayerView youTubePlayerView = findViewById(R.id.youtube_player_view);
                youTubePlayerView.setVisibility(View.VISIBLE);
                // Registering the player as a lifecycle observer lets it follow this activity's
                // lifecycle without manual release calls here.
                getLifecycle().addObserver(youTubePlayerView);
                youTubePlayerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
                    @Override
                    public void onReady(@NonNull YouTubePlayer youTubePlayer) {
                        // cueVideo loads the video from 0 seconds without starting playback, so
                        // nothing plays until the user taps.
                        youTubePlayer.cueVideo(youtubeVideoId,0F);
                    }
                });
            }

            // Listeners read the fields when tapped, so they must be attached after the extras are
            // copied above.
            performSocialIconsClickStuff();

            MarketImagesAdapter imagesAdapter = new MarketImagesAdapter(this, images);
            RecyclerView recyclerView = findViewById(R.id.guide_product_images_recyclerView);
            // Four columns; nested scrolling is turned off so the grid moves with the outer scroll
            // view instead of scrolling on its own.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this,4);
            recyclerView.setHasFixedSize(true);
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setAdapter(imagesAdapter);

        }

        // With no connectivity both the map and the header image are skipped and their views keep
        // their layout defaults.
        if(Util.isThereInternetConnectivity(this)){
            WorkaroundMapFragment mapFragment = (WorkaroundMapFragment)getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            // The map is hidden when either coordinate is missing or empty; otherwise onMapReady
            // parses both strings with Double.valueOf, so each must then hold a number.
            if(TextUtils.isEmpty(latitude) || TextUtils.isEmpty(longitude)){
                mapFragment.getView().setVisibility(View.GONE);
            }else{
                mapFragment.getMapAsync(this);
            }


            // Clears any earlier Picasso request bound to this view before a new one is attached.
            Picasso.get().cancelRequest(thumbnailImageView);
            if(images != null && images.length > 0){
                // fetch warms Picasso's cache for the first image; the next call loads the same
                // URL into the header, showing a placeholder color while loading and a white color
                // if loading fails.
                Picasso.get().load(images[0]).fetch();
                Picasso.get().load(images[0])
                        .fit()
                        .placeholder(R.color.colorPrimaryDark)
                        .centerCrop()
                        .error(R.color.white_color)
                        .into(thumbnailImageView);
            }

        }
    }

    /**
     * Wires the six social and website icons, which share one pattern: null or empty data shows
     * the same no-data dialog, otherwise the value is opened with ACTION_VIEW.
     */
    private void performSocialIconsClickStuff() {

        facebookImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(facebook != null){
                    // For a non-null string both tests mean length zero, so this branch is exactly
                    // the empty-string case.
                    if(TextUtils.isEmpty(facebook) && facebook.length() == 0){
                        Util.showErrorMessageDialog(GuideProductDetailActivity.this,
                                "مالك هذا العنصر لم يضيف بيانات هذا الحساب",false);
                    }else{
                        try{
                            // The stored value is used as a full URI; if no app can handle it or
                            // startActivity throws, the catch shows the exception message in a
                            // dialog.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebook));
                            startActivity(browserIntent);
                        }catch (Exception e){
                            Util.showErrorMessageDialog(GuideProductDetailActivity.this,
                                    e.getMessage(),false);
                        }
                    }
                }else{
                    Util.showErrorMessageDialog(GuideProductDetailActivity.this,
                            "مالك هذا العنصر لم يضيف بيانات هذا الحساب",false);
                }
            }
        });

        instagramImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(instagram != null){
                    if(TextUtils.isEmpty(instagram) && instagram.length() == 0){
                        Util.showErrorMessageDialog(GuideProductDetailActivity.this,
                                "مالك هذا العنصر لم يضيف بيانات هذا الحساب",false);
                    }else{
                        try{
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(instagram));
                            startActivity(browserIntent);
                        }catch (Exception e){
                            Util.showErrorMessageDialog(GuideProductDetailActivity.this,
                                    e.getMessage(),false);
                        }
                    }
                }else{
                    Util.showErrorMessageDialog(GuideProductDetailActivity.this,
                            "مالك هذا العنصر لم يضيف بيانات هذا الحساب",false);
                }
            }
        });

        whatsappImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(whatsapp != null){
                    if(TextUtils.isEmpty(whatsapp) && whatsapp.length() == 0){
                        Util.showErrorMessageDialog(GuideProductDetailActivity.this,
                                "مالك هذا العنصر لم يضيف بيانات هذا الحساب",false);
                    }else{
                        try{
                            String url = "https://api.whatsapp.com/send?phone=" + whatsapp;
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(browserIntent);
                        }catch (Exception e){
                            Util.showErrorMessageDialog(GuideProductDetailActivity.this,
                                    e.getMessage(),false);
                        }
                    }
                }else{
                    Util.showErrorMessageDialog(GuideProductDetailActivity.this,
                            "مالك هذا العنصر لم يضيف بيانات هذا الحساب",false);
                }
            }
        });

        twitterImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(twitter != null){
                    if(TextUtils.isEmpty(twitter) && twitter.length() == 0){
                        Util.showErrorMessageDialog(GuideProductDetailActivity.this,
                                "مالك هذا العنصر لم يضيف بيانات هذا الحساب",false);
                    }else{
                        try{
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(twitter));
                            startActivity(browserIntent);
                        }catch (Exception e){
                            Util.showErrorMessageDialog(GuideProductDetailActivity.this,
                                    e.getMessage(),false);
                        }
                    }
                }else{
                    Util.showErrorMessageDialog(GuideProductDetailActivity.this,
                            "مالك هذا العنصر لم يضيف بيانات هذا الحساب",false);
                }
            }
        });

        youtubeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(youtube != null){
                    if(TextUtils.isEmpty(youtube) && youtube.length() == 0){
                        Util.showErrorMessageDialog(GuideProductDetailActivity.this,
                                "مالك هذا العنصر لم يضيف بيانات هذا الحساب",false);
                    }else{
                        try{
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(youtube));
                            startActivity(browserIntent);
                        }catch (Exception e){
                            Util.showErrorMessageDialog(GuideProductDetailActivity.this,
                                    e.getMessage(),false);
                        }
                    }
                }else{
                    Util.showErrorMessageDialog(GuideProductDetailActivity.this,
                            "مالك هذا العنصر لم يضيف بيانات هذا الحساب",false);
                }
            }
        });

        websiteImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(website != null){
                    if(TextUtils.isEmpty(website) && website.length() == 0){
                        Util.showErrorMessageDialog(GuideProductDetailActivity.this,
                                "مالك هذا العنصر لم يضيف بيانات هذا الحساب",false);
                    }else{
                        try{
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(website));
                            startActivity(browserIntent);
                        }catch (Exception e){
                            Util.showErrorMessageDialog(GuideProductDetailActivity.this,
                                    e.getMessage(),false);
                        }
                    }
                }else{
                    Util.showErrorMessageDialog(GuideProductDetailActivity.this,
                            "مالك هذا العنصر لم يضيف بيانات هذا الحساب",false);
                }
            }
        });

    }

    /**
     * Called only from the getMapAsync request in onCreate, which is reached only when both
     * coordinates are non-empty.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Double.valueOf throws NumberFormatException for text that is not a number, and that
        // exception is not caught here.
        LatLng latLng = new LatLng(Double.valueOf(latitude),Double.valueOf(longitude));
        mMap.addMarker(new MarkerOptions().position(latLng).title(title));
        // Zoom 18 frames a few streets around the marker; the camera animates there instead of
        // jumping.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng,18));
        mMap.getUiSettings().setZoomControlsEnabled(true);

        // Stop the enclosing scroll view from stealing the map's touch gestures
        final ScrollView scrollView = findViewById(R.id.guide_product_scroll);
        WorkaroundMapFragment mapFragment = (WorkaroundMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The fragment reports touches through this listener; each touch asks the scroll view not
        // to take over the gesture, so map pans are not turned into page scrolls.
        mapFragment.setListener(new WorkaroundMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                scrollView.requestDisallowInterceptTouchEvent(true);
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

    /**
     * The parameters shadow the fields with the same values; the positive button dials the
     * landline and the negative one the mobile number, each labeled with the number it calls.
     */
    private void showChooseNumberAlertToUser(final String phoneNumber, final String mobileNumber) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("اختر رقماً لإجراء الاتصال به: ")
                .setPositiveButton(phoneNumber, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ACTION_CALL dials at once without showing the dialer, which is why the
                // CALL_PHONE check runs before this dialog can open.
                Intent myIntent = new Intent(Intent.ACTION_CALL);
                myIntent.setData(Uri.parse("tel:" + phoneNumber));
                startActivity(myIntent);
            }
        });

        builder.setNegativeButton(mobileNumber, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent myIntent = new Intent(Intent.ACTION_CALL);
                myIntent.setData(Uri.parse("tel:" + mobileNumber));
                startActivity(myIntent);
            }
        });

        builder.create().show();

    }

    @Override
    public void onBackPressed() {
        // super finishes this activity first; for notification launches MainActivity is then
        // started so the user lands in the app rather than outside it.
        super.onBackPressed();
        if(isFromNotification){
            startActivity(new Intent(GuideProductDetailActivity.this,MainActivity.class));
        }
    }
}
