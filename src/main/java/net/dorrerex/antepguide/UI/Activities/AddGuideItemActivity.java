/*
 * Collects a new guide entry on one screen and saves it to the server in two steps. First the
 * picked images are uploaded, and only if that succeeds is the entry itself posted, carrying the
 * image data the server returned. Premium users, read from the userInfo preferences, get a map for
 * picking a location, a video field and a picture limit of 10000, while others get a limit of 3
 * and no map. The add button checks the category and then runs uploadImages, whose success
 * callback calls addProduct; a 401 refreshes the token once and repeats the upload. One progress
 * dialog spans the whole chain, and each ending path closes it.
 */
package net.dorrerex.antepguide.UI.Activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.dorrerex.antepguide.API.APIClient;
import net.dorrerex.antepguide.API.APIInterface;
import net.dorrerex.antepguide.Common.ImageFilePath;
import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.Common.WorkaroundMapFragment;
import net.dorrerex.antepguide.Modules.CommonResponse;
import net.dorrerex.antepguide.Modules.Guide;
import net.dorrerex.antepguide.Modules.LoginResponse;
import net.dorrerex.antepguide.Modules.UploadPhoto;
import net.dorrerex.antepguide.R;
import net.dorrerex.antepguide.UI.Adapters.ShowBitmapImagesAdapter;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity is also the map's ready callback, so onMapReady runs only after getMapAsync is
 * called in the premium branch of onCreate.
 */
public class AddGuideItemActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * These are the extra keys read from the category picker's result in onActivityResult;
     * CATEGORY_ID falls back to 15000 there when absent.
     */
    public static final String CATEGORY_ID = "category_id";
    public static final String CATEGORY_TITLE = "category_title";
    private RecyclerView imagesRecyclerView;
    private ImageView addIconImage;
    /**
     * Holds the files from the latest returned pick, sent in order as parts named upload. An empty
     * list still sends the upload request, just with no image parts.
     */
    private List<File> imageFiles;
    /**
     * Stays null until a category comes back; null and 15000 both block saving in the add button
     * handler.
     */
    private Integer categoryId;
    private CardView youtubeVideoCardView;
    private EditText youtubeVideoEditText;

    private TextView chooseCategoryTextView;
    private String category = "";
    /**
     * These form inputs are read only when the upload succeeds; the three phone fields always keep
     * a +90 prefix.
     */
    private EditText nameEditText, descEditText, phoneNumber1EditText, addressEditText,
            websiteEditText, emailEditText, whatsappEditText, facebookEditText, twitterEditText,
            youtubeEditText, instagramEditText, mobileNumberEditText;
    private APIInterface mApiInterface;
    public SharedPreferences mUserInfo;
    private String[] imagesIDs;
    /**
     * Set from the upload response's data and passed into Guide.Data for the new entry.
     */
    private String images = null;
    private ProgressDialog mProgressDialog;
    private Guide.Data itemData;
    private Button addButton;
    private RelativeLayout mapRelativeLayout;
    private TextView locationText;
    /**
     * Holds latitude and longitude joined by a comma, set on each map tap. It stays null when the
     * map is never loaded, and is sent as is in the entry.
     */
    private String location;
    /**
     * Set in onMapReady and used by the tap listener and the location check.
     */
    private static GoogleMap mMap;
    private boolean isPremium;
    /** Set once a 401 has refreshed the token for this save, so a second 401 is not refreshed again. */
    private boolean isTokenRefreshed;
    /**
     * The most images accepted from one multi-select pick: 10000 for premium users and 3
     * otherwise.
     */
    private int limitCount = 0;
    private ImageView currentLocationIcon;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_add_activity);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Util.toolBarStuff(this, getString(R.string.addGuide_text));

        CardView chooseCategoryCardView = findViewById(R.id.guideAdd_chooseCategory_card);
        imageFiles = new ArrayList<>();
        mApiInterface = APIClient.getClient().create(APIInterface.class);
        mapRelativeLayout = findViewById(R.id.map_view);
        currentLocationIcon = findViewById(R.id.currentLocation_img);
        addIconImage = findViewById(R.id.guideAdd_imageAddIcon);
        imagesRecyclerView = findViewById(R.id.guideAdd_images_recyclerView);
        chooseCategoryTextView = findViewById(R.id.guideAdd_chooseCategory_textView);
        nameEditText = findViewById(R.id.guideAdd_name_editText);
        addressEditText = findViewById(R.id.guideAdd_address_editText);
        descEditText = findViewById(R.id.guideAdd_desc_editText);
        phoneNumber1EditText = findViewById(R.id.guideAdd_phone1_editText);
        mobileNumberEditText = findViewById(R.id.guideAdd_mobile_editText);
        emailEditText = findViewById(R.id.guideAdd_email_editText);
        whatsappEditText = findViewById(R.id.guideAdd_whatsapp_editText);
        // The prefixes are set before any typing, so each phone field starts out holding the
        // country code.
        addCountyCodeToPhoneEditText(whatsappEditText);
        addCountyCodeToPhoneEditText(phoneNumber1EditText);
        addCountyCodeToPhoneEditText(mobileNumberEditText);
        facebookEditText = findViewById(R.id.guideAdd_facebook_editText);
        websiteEditText = findViewById(R.id.guideAdd_website_editText);
        instagramEditText = findViewById(R.id.guideAdd_instagram_editText);
        youtubeEditText = findViewById(R.id.guideAdd_youtube_editText);
        twitterEditText = findViewById(R.id.guideAdd_twitter_editText);
        addButton = findViewById(R.id.guideAdd_add_button);
        locationText = findViewById(R.id.guideAdd_locationText);
        location = null;
        youtubeVideoCardView = findViewById(R.id.guideAdd_video_cardView);
        youtubeVideoEditText = findViewById(R.id.guideAdd_video_editText);


        // The layout's map fragment is a WorkaroundMapFragment. It is kept final so the location
        // icon listener below can reach its view.
        final SupportMapFragment mapFragment = ((WorkaroundMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map));

        mUserInfo = getSharedPreferences("userInfo", MODE_PRIVATE);
        // Treats the user as non-premium when the flag was never stored.
        isPremium = mUserInfo.getBoolean("isPremiumUser", false);

        if (isPremium) {
            limitCount = 10000;
            locationText.setVisibility(View.VISIBLE);
            mapFragment.getMapAsync(this);
            youtubeVideoCardView.setVisibility(View.VISIBLE);
            mapRelativeLayout.setVisibility(View.VISIBLE);
        } else {
            limitCount = 3;
            locationText.setVisibility(View.GONE);
            // This branch never calls getMapAsync, so onMapReady is not requested for non-premium
            // users.
            mapFragment.getView().setVisibility(View.GONE);
            youtubeVideoCardView.setVisibility(View.GONE);
            mapRelativeLayout.setVisibility(View.GONE);
        }

        addIconImage.setOnClickListener(new View.OnClickListener() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.M)
            public void onClick(View v) {
                // With read access granted, the system chooser opens for images with multi-select
                // allowed, and the pick comes back to onActivityResult with request code 1.
                if (ContextCompat.checkSelfPermission(AddGuideItemActivity.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    Intent chooseImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    chooseImageIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    chooseImageIntent.setType("image/*");

                    startActivityForResult(
                            Intent.createChooser(chooseImageIntent, "Complete action using"), 1);
                } else {
                    if (shouldShowRequestPermissionRationale(
                            Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        Snackbar.make(v, R.string.read_storage_permission_needed,
                                Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    }
                    // The permission is requested with code 102 whether or not the rationale
                    // snackbar was shown.
                    requestPermissions(new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE}, 102);
                }
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 15000 is the fallback id set in onActivityResult when the picker returns no id,
                // so it counts as no choice.
                if (categoryId == null || categoryId == 15000) {
                    Util.showErrorMessageDialog(AddGuideItemActivity.this,
                            getString(R.string.didnotChosseCategory_text), false);
                } else {
                    // Reset on each tap so that every save may refresh the token once.
                    isTokenRefreshed = false;
                    uploadImages();
                }
            }
        });

        chooseCategoryCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes from=guide to the picker; the choice comes back through onActivityResult
                // with request code 200.
                Intent intent = new Intent(AddGuideItemActivity.this, ChooseCategoryActivity.class);
                intent.putExtra("from", "guide");
                startActivityForResult(intent, 200);
            }
        });

        currentLocationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final LocationManager manager = (LocationManager) getSystemService(
                        Context.LOCATION_SERVICE);
                // With GPS off, the user is offered the location settings instead. With it on, the
                // tap is handed to the map's own location control.
                if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // Clicks the map's built-in "my location" button
                    View locationButton = ((View) mapFragment.getView().findViewById(Integer.parseInt("1")).getParent())
                            .findViewById(Integer.parseInt("2"));
                    // If that control isn't found, for example before the location layer has been
                    // enabled, the tap does nothing.
                    if (locationButton != null)
                        locationButton.performClick();
                } else
                    showGPSDisabledAlertToUser();
            }
        });
    }


    /**
     * The dialog can't be dismissed by touching outside it. The positive button opens the system
     * location settings, and the negative one only cancels.
     */
    private void showGPSDisabledAlertToUser() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(
                "إعداد تحديد الموقع غير مفعل على جهازك، هل ترغب بتفعيله؟")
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
     * Adds +90 by default when user enters a phone number.
     * It's done to make sure user follows the format
     *
     * @param phoneEditText the intended EditText
     */
    private void addCountyCodeToPhoneEditText(final EditText phoneEditText) {
        // Seeds the field and moves the cursor past the prefix, so typing is appended to it.
        phoneEditText.setText("+90");
        Selection.setSelection(phoneEditText.getText(), phoneEditText.getText().length());
        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit that breaks the prefix resets the whole field to just +90 and drops
                // what was typed; for example, deleting the 0 leaves +9. The setText call
                // re-enters this listener, but the new text starts with +90, so it stops there.
                if (!s.toString().startsWith("+90")) {
                    phoneEditText.setText("+90");
                    Selection.setSelection(phoneEditText.getText(), phoneEditText.getText().length());
                }
            }
        });
    }

    /**
     * Treats a phone field as empty unless it holds more than six characters: +90123 (six) gives
     * null, while +901234 (seven) is returned. The null goes into Guide.Data in place of the
     * number.
     */
    private String getNumberIfItsLengthAbove6(EditText editText) {
        if (editText.getText().toString().length() > 6)
            return editText.getText().toString();
        else
            return null;
    }

    /**
     * Starts the save chain. It shows the progress dialog, then sends every picked file in one
     * multipart request along with a text part holding the fixed value image-type.
     */
    private void uploadImages() {
        showProgressDialog();

        MultipartBody.Part[] currentPartBody = new MultipartBody.Part[imageFiles.size()];


        for (int i = 0; i < currentPartBody.length; i++) {
            // Each file is read from disk when OkHttp writes the request, and it is labelled with
            // a generic image media type.
            RequestBody mFile = RequestBody.create(MediaType.parse("image/*"), imageFiles.get(i));
            currentPartBody[i] = MultipartBody.Part.createFormData("upload", imageFiles.get(i).getName(), mFile);
        }

        RequestBody type = RequestBody.create(MediaType.parse("text/plain"), "image-type");

        // The token is read from preferences on every call, so a repeat after a refresh sends the
        // new one. A missing token sends Bearer followed by an empty value.
        mApiInterface.uploadProductPhotos("Bearer " + mUserInfo.getString("accessToken", ""),
                currentPartBody, type).enqueue(new Callback<UploadPhoto>() {
            @Override
            public void onResponse(Call<UploadPhoto> call, Response<UploadPhoto> response) {
                if (response.isSuccessful()) {
                    // The UploadPhoto body is used through its CommonResponse type for the success
                    // flag and the errors; its data string then becomes the images value.
                    CommonResponse commonResponse = response.body();
                    if (commonResponse.getSuccess()) {
                        images = response.body().getData();
                        // Form values are read when the upload succeeds, not when the button was
                        // tapped. Text fields go in even when empty, while the phone fields pass
                        // through the length check first.
                        itemData = new Guide.Data(nameEditText.getText().toString(),
                                getNumberIfItsLengthAbove6(phoneNumber1EditText), null,
                                getNumberIfItsLengthAbove6(mobileNumberEditText), null,
                                facebookEditText.getText().toString(),
                                twitterEditText.getText().toString(),
                                youtubeEditText.getText().toString(),
                                instagramEditText.getText().toString(),
                                getNumberIfItsLengthAbove6(whatsappEditText),
                                emailEditText.getText().toString(),
                                websiteEditText.getText().toString(), addressEditText.getText().toString(),
                                categoryId, images, null, descEditText.getText().toString(),
                                location, youtubeVideoEditText.getText().toString());
                        // The progress dialog stays up into addProduct, which is the step that
                        // closes it.
                        addProduct(itemData);
                    } else {
                        dismissProgressDialog();
                        // Only the first error the server sent is shown.
                        Util.showErrorMessageDialog(AddGuideItemActivity.this, commonResponse.getErrors().get(0), false);
                    }
                } else {
                    switch (response.code()) {
                        // On 401 the access token is refreshed and stored, and then the upload
                        // runs again, which goes on to add the item. A failed refresh closes the
                        // progress dialog and shows the error, as does a 401 again after a refresh.
                        case 401:
                            if (isTokenRefreshed) {
                                dismissProgressDialog();
                                Util.showErrorMessageDialog(AddGuideItemActivity.this, getString(R.string.unknownError_text), false);
                                break;
                            }
                            isTokenRefreshed = true;
                            // Sends the literal refresh_token together with the stored
                            // refreshAccessToken. Only the new access token is saved; the stored
                            // refresh token is left as it was.
                            mApiInterface.getRefreshAccessToken(
                                    "refresh_token",
                                    mUserInfo.getString("refreshAccessToken", ""))
                                    .enqueue(new Callback<LoginResponse>() {
                                        @Override
                                        public void onResponse(Call<LoginResponse> call,
                                                               Response<LoginResponse> response) {
                                            if (response.isSuccessful()) {
                                                mUserInfo.edit().putString(
                                                        "accessToken",
                                                        response.body().getAccessToken()).apply();
                                                // Runs the whole upload again rather than resuming
                                                // it, so all the images are sent a second time.
                                                uploadImages();
                                            } else {
                                                dismissProgressDialog();
                                                Util.showErrorMessageDialog(AddGuideItemActivity.this, getString(R.string.unknownError_text), false);
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<LoginResponse> call, Throwable t) {
                                            dismissProgressDialog();
                                            // Dialogs are skipped once the activity is finishing.
                                            // A lost connection gets a toast, and any other
                                            // failure shows the exception message.
                                            if (!AddGuideItemActivity.this.isFinishing()) {
                                                if (!Util.isThereInternetConnectivity(AddGuideItemActivity.this))
                                                    Util.makeToast(AddGuideItemActivity.this, Gravity.CENTER,
                                                            getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                                                else
                                                    Util.showErrorMessageDialog(AddGuideItemActivity.this, t.getMessage(), false);
                                            }
                                        }
                                    });
                            break;
                        // A 500 and any other code close the dialog and show a fixed message.
                        case 500:
                            dismissProgressDialog();
                            Util.showErrorMessageDialog(AddGuideItemActivity.this, "Server problem. Try later please.", false);
                            break;
                        default:
                            dismissProgressDialog();
                            Util.showErrorMessageDialog(AddGuideItemActivity.this, getString(R.string.unknownError_text), false);
                            break;
                    }
                }
            }

            @Override
            public void onFailure(Call<UploadPhoto> call, Throwable t) {
                dismissProgressDialog();
                // The same failure handling as the refresh call: nothing is shown if the activity
                // is finishing, and connectivity decides between a toast and a dialog.
                if (!AddGuideItemActivity.this.isFinishing()) {
                    if (!Util.isThereInternetConnectivity(AddGuideItemActivity.this))
                        Util.makeToast(AddGuideItemActivity.this, Gravity.CENTER,
                                getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                    else
                        Util.showErrorMessageDialog(AddGuideItemActivity.this, t.getMessage(), false);
                }
            }
        });
    }

    /**
     * The second step of the save: it posts the built entry with the current token and closes the
     * progress dialog on every outcome. Unlike the upload, a 401 here isn't refreshed; its error
     * body text is shown instead.
     */
    private void addProduct(Guide.Data itemData) {
        mApiInterface.addNewGuideItem(
                "Bearer " + mUserInfo.getString("accessToken", ""), itemData)
                .enqueue(new Callback<CommonResponse>() {
                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                        dismissProgressDialog();
                        if (response.isSuccessful()) {
                            CommonResponse commonResponse = response.body();
                            // Success shows the message dialog with the flag true, while every
                            // other call in this activity passes false.
                            if (commonResponse.getSuccess())
                                Util.showErrorMessageDialog(AddGuideItemActivity.this,
                                        "تمت إضافة العنصر بنجاح", true);
                            else {
                                if (!AddGuideItemActivity.this.isFinishing())
                                    Util.showErrorMessageDialog(AddGuideItemActivity.this,
                                            commonResponse.getErrors().get(0), false);
                            }
                        } else {
                            if (!AddGuideItemActivity.this.isFinishing()) {
                                try {
                                    // Shows the raw error body text. Reading it can throw, and in
                                    // that case the generic message is shown instead.
                                    Util.showErrorMessageDialog(AddGuideItemActivity.this,
                                            response.errorBody().string(), false);
                                } catch (IOException e) {
                                    Util.showErrorMessageDialog(AddGuideItemActivity.this,
                                            getString(R.string.unknownError_text), false);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable t) {
                        dismissProgressDialog();
                        if (!AddGuideItemActivity.this.isFinishing()) {
                            if (!Util.isThereInternetConnectivity(AddGuideItemActivity.this))
                                Util.makeToast(AddGuideItemActivity.this, Gravity.CENTER,
                                        getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                            else
                                Util.showErrorMessageDialog(AddGuideItemActivity.this, t.getMessage(), false);
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 200 is the category picker. A cancel keeps any earlier choice and only shows a
        // toast.
        if (requestCode == 200) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    category = data.getStringExtra(CATEGORY_TITLE);
                    // 15000 marks a missing id, which the add button then rejects.
                    categoryId = data.getIntExtra(CATEGORY_ID, 15000);
                    chooseCategoryTextView.setText(category);
                }
            } else {
                Util.makeToast(this, Gravity.CENTER,
                        getString(R.string.didnotChosseCategory_text), Toast.LENGTH_SHORT);
            }
        }

        // Request 1 is the image chooser. The same number is used as the location permission code,
        // but that result arrives through a different callback, so the two don't clash.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            // A returned pick replaces the previous selection rather than adding to it; a
            // cancelled picker keeps the selection and its previews.
            imageFiles.clear();
            List<Bitmap> bmp = new ArrayList<>();

            ClipData clipData = data.getClipData();
            File file;
            String selectedImagePath;
            // The limit only applies to multi-select results carried in ClipData. A single image
            // returned through getData() is always accepted. Going over the limit adds nothing,
            // and imageFiles stays empty because it was cleared above.
            if (clipData != null)
                if (clipData.getItemCount() <= limitCount) {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        Uri uri = item.getUri();
                        // Each URI is turned into a file path for the upload and is also opened
                        // directly for its preview. If the stream can't be read, the file is still
                        // listed but gets no preview, so the two lists can differ in size.
                        selectedImagePath = ImageFilePath.getPath(this, uri);
                        file = new File(selectedImagePath);
                        imageFiles.add(file);

                        try (InputStream in = getContentResolver().openInputStream(uri)) {
                            bmp.add(BitmapFactory.decodeStream(in));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Toast.makeText(this, getString(R.string.imagesLimit_messageText),
                            Toast.LENGTH_LONG).show();
                }
            else {
                Uri uri = data.getData();
                selectedImagePath = ImageFilePath.getPath(this, uri);
                file = new File(selectedImagePath);
                imageFiles.add(file);
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    bmp.add(BitmapFactory.decodeStream(in));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The four-column grid is rebuilt on every returned pick, even when the limit left it
            // empty.
            imagesRecyclerView.setVisibility(View.VISIBLE);

            ShowBitmapImagesAdapter adapter = new ShowBitmapImagesAdapter(this, bmp);
            GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
            imagesRecyclerView.setHasFixedSize(true);
            imagesRecyclerView.setLayoutManager(layoutManager);
            imagesRecyclerView.setAdapter(adapter);
        }
    }

    /**
     * Runs only after getMapAsync, which onCreate calls just for premium users.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Starts the camera at a fixed point at zoom 10, before any location is known.
        LatLng syria = new LatLng(37.0596373, 37.3190041);

        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(syria, 10));
        checkLocationPermissionAndShowCurrentLocation();

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latLng);
                markerOptions.title(latLng.latitude + " : " + latLng.longitude);
                // Each tap replaces the chosen location; for example, a tap at 1.5, 2.25 stores
                // the string 1.5,2.25. Clearing the map first keeps just one marker on it.
                location = latLng.latitude + "," + latLng.longitude;

                mMap.clear();
                mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                mMap.addMarker(markerOptions);
            }
        });

        // Drags on the map would otherwise be taken by the surrounding scroll view, so on touch
        // the fragment's listener stops the scroll view from intercepting them.
        final ScrollView mScrollView = findViewById(R.id.guideAdd_scroll);

        SupportMapFragment mapFragment = ((WorkaroundMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map));
        ((WorkaroundMapFragment) mapFragment).setListener(new WorkaroundMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                mScrollView.requestDisallowInterceptTouchEvent(true);
            }
        });
    }

    private void checkLocationPermissionAndShowCurrentLocation() {
        // Either fine or coarse access is enough to enable the location layer. With neither
        // granted, both are requested with code 1, and the answer comes back to
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    1);
        } else {
            mMap.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read. A location grant (code 1) re-runs the location check; a
        // storage grant (code 102) needs another tap on the add icon.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 1)
                checkLocationPermissionAndShowCurrentLocation();
        } else {
            // A denial for either request code shows this same toast.
            Toast.makeText(this, "No Permissions Granted", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The dialog is built once and reused across saves. It can't be cancelled, so only the
     * callbacks' dismiss calls close it.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage("الرجاء لا تخرج من النافذة، جاري إضافة العنصر ...");
            mProgressDialog.setCancelable(false);
        }

        mProgressDialog.show();
    }

    private void dismissProgressDialog() {
        // Does nothing when no dialog is showing, so every ending path can call it without
        // checking first.
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }

    /**
     * Adds nothing beyond the superclass call.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
