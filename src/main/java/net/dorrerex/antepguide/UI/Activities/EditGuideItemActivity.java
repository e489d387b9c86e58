/*
 * Edits or deletes one guide entry on the server. onCreate fills the form from the launching
 * intent's extras and shows the entry's existing images. Depending on a premium flag in the
 * "userInfo" preferences, it either enables the map and video field with a large image limit, or
 * hides them and caps a multi-pick at three. Saving runs through uploadImages, which posts any
 * newly picked files, retries once after a token refresh on a 401, then builds a Guide.Data from
 * the current form and hands it to editProduct. Deleting runs through a confirmation dialog to
 * deleteItem, and both successful paths open GuideAdditionsActivity and finish this screen.
 */
package net.dorrerex.antepguide.UI.Activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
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
import net.dorrerex.antepguide.UI.Adapters.MarketImagesAdapter;
import net.dorrerex.antepguide.UI.Adapters.ShowBitmapImagesAdapter;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity is also the map callback, but the map is only requested for premium users, so
 * onMapReady, and with it any location value, only happens on that path.
 */
public class EditGuideItemActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Extra keys used both when this screen is launched and when ChooseCategoryActivity returns a
     * category, so the two sides must agree on them.
     */
    public static final String CATEGORY_ID = "category_id";
    public static final String CATEGORY_TITLE = "category_title";

    /**
     * Map handed over in onMapReady; the tap listener clears it and redraws a single marker on it.
     */
    private static GoogleMap mMap;
    private CardView youtubeVideoCardView;
    private EditText youtubeVideoEditText;
    private String category = "";
    private ProgressDialog mProgressDialog;
    private ImageView addIconImage;
    private EditText nameEditText, phoneNumber1EditText, mobileNumberEditText, descEditText, emailEditText, addressEditText,
            facebookEditText, twitterEditText, youtubeEditText, instagramEditText, whatsappEditText, websiteEditText;
    private Button editButton, deleteButton;
    private TextView chooseCategoryTextView, locationText;
    private RecyclerView imagesRecyclerView;
    private APIInterface mApiInterface;
    /**
     * Files from the last accepted gallery pick; each one becomes an "upload" part in
     * uploadImages, and an empty list still sends the upload request.
     */
    private List<File> imageFiles;
    /**
     * Existing image references from the intent, shown by MarketImagesAdapter until a new pick
     * replaces the grid's adapter.
     */
    private String[] imagesArray;
    /**
     * 15000 stands for "no category chosen": it is the default for a missing extra, and the edit
     * button refuses to save with it or with null.
     */
    private Integer categoryId;

    private boolean isPremiumUser;
    /**
     * Maximum number of items in one multi-pick: 3 for regular users, 10000 for premium, set in
     * onCreate before any pick can happen.
     */
    private int limitCount = 0;
    public SharedPreferences mUserInfo;
    /**
     * Images string sent with the item: it starts as the intent's "images_string" and is replaced
     * by the upload response's data only when isImagesChanged is true.
     */
    private String images = null;
    /**
     * Either null or "latitude,longitude" text; only onMapReady and its tap listener set it, so
     * non-premium saves send null here.
     */
    private String location;
    /**
     * True only while the last gallery result was accepted; it decides whether a successful upload
     * overwrites images.
     */
    private boolean isImagesChanged = false;
    /** Set once a 401 has refreshed the token for this save, so a second 401 is not refreshed again. */
    private boolean isTokenRefreshed;
    /**
     * Item id from the intent, -1 when the extra is missing; both editProduct's payload and
     * deleteItem use it.
     */
    private Integer id = null;
    /**
     * Values read from the intent; latitude and longitude are also parsed by onMapReady to place
     * the first marker.
     */
    private String title = "", phone = "", mobile = "", desc = "", email = "", address = "",
            facebook = "", youtube = "", whatsapp = "", twitter = "", instagram = "", latitude = "", longitude = "", website = "",
            youtubeVideo = "";
    private String[] imagesIDs;
    /**
     * Payload last built from the form and passed to editProduct.
     */
    private Guide.Data itemData;

    @Override
    protected void onCreate(@Nullable Bundle savedInstsanceState) {
        super.onCreate(savedInstsanceState);
        setContentView(R.layout.guide_edit_activity);
        // Keeps the soft keyboard from opening when the screen appears, although the form starts
        // with focusable fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Util.toolBarStuff(this, getString(R.string.editGuide_text));
        CardView chooseCategoryCardView = findViewById(R.id.guideAdd_chooseCategory_card);
        imageFiles = new ArrayList<>();
        // One API proxy shared by the upload, refresh, edit and delete calls.
        mApiInterface = APIClient.getClient().create(APIInterface.class);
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
        facebookEditText = findViewById(R.id.guideAdd_facebook_editText);
        websiteEditText = findViewById(R.id.guideAdd_website_editText);
        instagramEditText = findViewById(R.id.guideAdd_instagram_editText);
        youtubeEditText = findViewById(R.id.guideAdd_youtube_editText);
        twitterEditText = findViewById(R.id.guideAdd_twitter_editText);
        editButton = findViewById(R.id.guideAdd_edit_button);
        deleteButton = findViewById(R.id.guideAdd_delete_button);
        locationText = findViewById(R.id.guideAdd_locationText);
        // Stays null until onMapReady runs, so an edit without the map sends no location.
        location = null;
        youtubeVideoCardView = findViewById(R.id.guideAdd_video_cardView);
        youtubeVideoEditText = findViewById(R.id.guideAdd_video_editText);


        WorkaroundMapFragment mMapFragment = (WorkaroundMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mUserInfo = getSharedPreferences("userInfo", MODE_PRIVATE);
        // A missing flag counts as a regular user.
        isPremiumUser = mUserInfo.getBoolean("isPremiumUser", false);
        // Premium users get the async map, which leads to onMapReady, plus the video field.
        // Regular users get the map view and video card hidden, and a three-image cap.
        if (isPremiumUser) {
            limitCount = 10000;
            locationText.setVisibility(View.VISIBLE);
            mMapFragment.getMapAsync(this);
            youtubeVideoCardView.setVisibility(View.VISIBLE);
        } else {
            limitCount = 3;
            locationText.setVisibility(View.GONE);
            mMapFragment.getView().setVisibility(View.GONE);
            youtubeVideoCardView.setVisibility(View.GONE);
        }

        /** Getting data from intent */
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launcher did not supply an id.
            id = intent.getIntExtra("id", -1);
            // Defaults to 15000, the "no category" value that the edit button rejects.
            categoryId = intent.getIntExtra(CATEGORY_ID, 15000);
            category = intent.getStringExtra(CATEGORY_TITLE);
            chooseCategoryTextView.setText(category);
            title = intent.getStringExtra("title");
            phone = intent.getStringExtra("phone");
            mobile = intent.getStringExtra("mobile");
            desc = intent.getStringExtra("desc");
            email = intent.getStringExtra("email");
            address = intent.getStringExtra("address");
            facebook = intent.getStringExtra("facebook");
            youtube = intent.getStringExtra("youtube");
            whatsapp = intent.getStringExtra("whataapp");
            twitter = intent.getStringExtra("twitter");
            instagram = intent.getStringExtra("intagram");
            // Both coordinates must be numeric text when present, because onMapReady parses them
            // with Double.valueOf.
            latitude = intent.getStringExtra("lat");
            longitude = intent.getStringExtra("long");
            website = intent.getStringExtra("website");
            // These references feed the initial preview grid; the upload only ever sends files
            // picked in this session.
            imagesArray = intent.getStringArrayExtra("images_array");

            // This string is what the save sends unless a new pick is accepted and uploaded.
            images = intent.getStringExtra("images_string");
            youtubeVideo = intent.getStringExtra("video_id");


            nameEditText.setText(title);
            phoneNumber1EditText.setText(phone);
            mobileNumberEditText.setText(mobile);
            descEditText.setText(desc);
            addressEditText.setText(address);
            facebookEditText.setText(facebook);
            youtubeEditText.setText(youtube);
            whatsappEditText.setText(whatsapp);
            twitterEditText.setText(twitter);
            instagramEditText.setText(instagram);
            websiteEditText.setText(website);
            youtubeVideoEditText.setText(youtubeVideo);
            emailEditText.setText(email);

            // Shows the existing images four per row; nested scrolling is turned off so the grid
            // scrolls along with the page rather than on its own.
            imagesRecyclerView.setVisibility(View.VISIBLE);
            MarketImagesAdapter adapter = new MarketImagesAdapter(this, imagesArray);
            GridLayoutManager manager = new GridLayoutManager(this, 4);
            imagesRecyclerView.setHasFixedSize(true);
            imagesRecyclerView.setNestedScrollingEnabled(false);
            imagesRecyclerView.setLayoutManager(manager);
            imagesRecyclerView.setAdapter(adapter);


        }

        /**
         * When user click add ImageView icon
         * He'll be able to choose several photos from the gallery :
         * - registered user : 3 images only
         * - premium user : practically unlimited
         */
        addIconImage.setOnClickListener(new View.OnClickListener() {
            // shouldShowRequestPermissionRationale and requestPermissions are Activity methods
            // available from API 23, hence the annotation on this handler.
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onClick(View v) {
                // With read permission granted, opens a chooser for one or more images under
                // request code 1, which onActivityResult handles. Without it, the rationale
                // snackbar is shown when the system asks for one, and permission is requested
                // under code 102.
                if (ContextCompat.checkSelfPermission(EditGuideItemActivity.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Intent intent1 = new Intent(Intent.ACTION_GET_CONTENT);
                    intent1.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    intent1.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent1, "Complete action using"), 1);
                } else {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        Snackbar.make(v, R.string.read_storage_permission_needed,
                                Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    }
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,},
                            102);
                }
            }
        });

        /**
         * When user click on edit button :
         * if a category is chosen upload the photos to the server
         * and after successful upload, upload the rest of the data.
         * else show an error that no category was chosen.
         */
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null or 15000 means no category has been chosen. Clearing isTokenRefreshed
                // before each save gives every save attempt exactly one chance to refresh the
                // token.
                if(categoryId != null && categoryId != 15000) {
                    isTokenRefreshed = false;
                    uploadImages();
                } else {
                    Util.showErrorMessageDialog(EditGuideItemActivity.this,
                            getString(R.string.didnotChosseCategory_text), false);
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion goes through a yes/no dialog first; only its positive button reaches
                // deleteItem.
                showDeleteConfirmationDialog();
            }
        });


        /**
         * When User Clicks choose category CardView
         * Start new activity for choosing category
         */
        chooseCategoryCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 200 is matched in onActivityResult, which reads the returned title
                // and id; "from" is set to "guide" for the chooser.
                Intent intent = new Intent(EditGuideItemActivity.this, ChooseCategoryActivity.class);
                intent.putExtra("from", "guide");
                startActivityForResult(intent, 200);
            }
        });
    }


    /**
     * Upload images to server, and if successful
     * then upload the rest of the data
     */
    private void uploadImages() {
        // The dialog stays up across the upload, a possible refresh and the edit call; each
        // terminal branch dismisses it.
        showProgressDialog();

        // One multipart part per picked file, all named "upload". For example, two picks give two
        // parts, and no picks give an empty array while the request is still sent.
        MultipartBody.Part[] parts = new MultipartBody.Part[imageFiles.size()];
        for (int index = 0; index < parts.length; index++) {
            RequestBody requestFile =
                    RequestBody.create(MediaType.parse("image/*"), imageFiles.get(index));
            parts[index] = MultipartBody.Part.createFormData("upload", imageFiles.get(index).getName(), requestFile);
        }

        // Extra plain-text part carrying the fixed value "image-type" alongside the files.
        RequestBody name =
                RequestBody.create(MediaType.parse("text/plain"), "image-type");

        // The token is read from preferences on every call, so a retry after a refresh
        // automatically sends the new token.
        Call<UploadPhoto> call = mApiInterface.
                uploadProductPhotos("Bearer " + mUserInfo.getString("accessToken", ""), parts, name);
        call.enqueue(new Callback<UploadPhoto>() {
            @Override
            public void onResponse(Call<UploadPhoto> call, Response<UploadPhoto> response) {
                if (response.isSuccessful()) {
                    // The upload result is read through its CommonResponse type for the success
                    // flag and the error list.
                    CommonResponse commonResponse = response.body();
                    if (commonResponse.getSuccess()) {
                        // Without a new pick, the server's answer is ignored and the images string
                        // from the intent is kept.
                        if (isImagesChanged) {
                            images = response.body().getData();
                        }
                        // The payload takes every field's current text, not the values from the
                        // intent, so edits made on screen win. Category, images, location and
                        // video come from the activity's state.
                        itemData = new Guide.Data(
                                id,
                                nameEditText.getText().toString(),
                                phoneNumber1EditText.getText().toString(),
                                null,
                                mobileNumberEditText.getText().toString(),
                                null,
                                facebookEditText.getText().toString(),
                                twitterEditText.getText().toString(),
                                youtubeEditText.getText().toString(),
                                instagramEditText.getText().toString(),
                                whatsappEditText.getText().toString(),
                                emailEditText.getText().toString(),
                                websiteEditText.getText().toString(),
                                addressEditText.getText().toString(),
                                categoryId,
                                images,
                                null,
                                descEditText.getText().toString(), location, youtubeVideoEditText.getText().toString());

                        // editProduct dismisses the still-open progress dialog when it finishes.
                        editProduct(itemData);
                    } else {
                        dismissProgressDialog();
                        // Only the first server error is shown, so a failure response is expected
                        // to carry at least one error.
                        Util.showErrorMessageDialog(EditGuideItemActivity.this, commonResponse.getErrors().get(0), false);
                    }
                } else {
                    switch (response.code()) {
                        case 401:
                            // On 401 the stored refresh token is exchanged for a new access token,
                            // which is saved before the upload runs again and goes on to
                            // editProduct. A failed refresh, or a 401 again after a refresh,
                            // closes the progress dialog and shows the error.
                            if (isTokenRefreshed) {
                                dismissProgressDialog();
                                Util.showErrorMessageDialog(EditGuideItemActivity.this, getString(R.string.unknownError_text), false);
                                break;
                            }
                            // Set before the refresh starts, so a 401 on the retried upload falls
                            // into the branch above instead of refreshing again.
                            isTokenRefreshed = true;
                            // Exchanges the stored refresh token using the "refresh_token" grant
                            // type.
                            mApiInterface.getRefreshAccessToken("refresh_token", mUserInfo.getString("refreshAccessToken", ""))
                                    .enqueue(new Callback<LoginResponse>() {
                                        @Override
                                        public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                                            if (response.isSuccessful()) {
                                                // apply updates the in-memory preferences at once,
                                                // so the uploadImages call on the next line already
                                                // reads the new access token.
                                                mUserInfo.edit().putString("accessToken", response.body().getAccessToken()).apply();
                                                uploadImages();
                                            } else {
                                                dismissProgressDialog();
                                                Util.showErrorMessageDialog(EditGuideItemActivity.this, getString(R.string.unknownError_text), false);
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<LoginResponse> call, Throwable t) {
                                            dismissProgressDialog();
                                            // Dialogs and toasts are skipped once the activity is
                                            // finishing, because it can no longer host a dialog
                                            // window.
                                            if (!isFinishing()) {
                                                if (!Util.isThereInternetConnectivity(EditGuideItemActivity.this)) {
                                                    Util.makeToast(EditGuideItemActivity.this, Gravity.CENTER,
                                                            getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                                                } else {
                                                    Util.showErrorMessageDialog(EditGuideItemActivity.this, t.getMessage(), false);
                                                }
                                            }
                                        }
                                    });
                            break;
                        // A server-side failure gets a fixed English message instead of the
                        // response body.
                        case 500:
                            dismissProgressDialog();
                            Util.showErrorMessageDialog(EditGuideItemActivity.this, "Server problem. Try later please.", false);
                            break;
                        default:
                            dismissProgressDialog();
                            Util.showErrorMessageDialog(EditGuideItemActivity.this,
                                    getString(R.string.unknownError_text), false);
                            break;
                    }
                }
            }

            @Override
            public void onFailure(Call<UploadPhoto> call, Throwable t) {
                dismissProgressDialog();
                if (!isFinishing()) {
                    if (!Util.isThereInternetConnectivity(EditGuideItemActivity.this)) {
                        Util.makeToast(EditGuideItemActivity.this, Gravity.CENTER,
                                getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                    } else {
                        Util.showErrorMessageDialog(EditGuideItemActivity.this, t.getMessage(), false);
                    }
                }
            }
        });
    }

    /**
     * Uploading data to the server after images uploading
     * success status
     *
     * @param itemData data object that talking about Guide item
     */
    private void editProduct(Guide.Data itemData) {
        // The edit call has no token refresh of its own; a 401 here lands in the non-successful
        // branch and shows the error body.
        Call<CommonResponse> call = mApiInterface.editGuideItem("Bearer " + mUserInfo.getString("accessToken", ""),
                itemData);
        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                // Dismissed before any outcome is handled, so the dialog never outlives this call.
                dismissProgressDialog();
                if (response.isSuccessful()) {
                    CommonResponse commonResponse = response.body();
                    if (commonResponse.getSuccess()) {
                        // The toast uses the application context so it stays visible after
                        // finish(). Opening GuideAdditionsActivity and then finishing removes this
                        // form from the back stack.
                        Toast.makeText(getApplicationContext(), "تم تعديل العنصر بنجاح", Toast.LENGTH_LONG).show();
                        startActivity(new Intent(EditGuideItemActivity.this, GuideAdditionsActivity.class));
                        finish();
                    } else {
                        if (!isFinishing())
                            Util.showErrorMessageDialog(EditGuideItemActivity.this, commonResponse.getErrors().get(0), false);
                    }
                } else {
                    if (!isFinishing()) {
                        try {
                            // Shows the raw server error body; reading that body can throw
                            // IOException, which falls back to the generic message.
                            Util.showErrorMessageDialog(EditGuideItemActivity.this, response.errorBody().string(), false);
                        } catch (IOException e) {
                            Util.showErrorMessageDialog(EditGuideItemActivity.this,
                                    getString(R.string.unknownError_text), false);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                dismissProgressDialog();
                if (!isFinishing()) {
                    if (!Util.isThereInternetConnectivity(EditGuideItemActivity.this)) {
                        Util.makeToast(EditGuideItemActivity.this, Gravity.CENTER,
                                getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                    } else {
                        Util.showErrorMessageDialog(EditGuideItemActivity.this, t.getMessage(), false);
                    }
                }
            }
        });
    }


    /**
     * You get here the result of the category chooser and the gallery intent requests.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Category chooser result. A missing id extra yields 15000, which the edit button will
        // refuse.
        if (requestCode == 200) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    category = data.getStringExtra(CATEGORY_TITLE);
                    categoryId = data.getIntExtra(CATEGORY_ID, 15000);
                    chooseCategoryTextView.setText(category);

                }
            } else {
                // A cancelled chooser leaves the previous category in place and only shows a hint
                // toast.
                Util.makeToast(this, Gravity.CENTER,
                        getString(R.string.didnotChosseCategory_text), Toast.LENGTH_SHORT);
            }


        }

        // Gallery result from the add-image icon.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // A returned pick replaces the previous one instead of adding to it; a
                    // cancelled gallery keeps it.
                    imageFiles.clear();
                    // This is set as soon as the gallery returns data, so the next upload's result
                    // replaces the images string; a refused pick clears it again.
                    isImagesChanged = true;
                    // These bitmaps only feed the preview; the upload uses the File objects
                    // collected alongside them.
                    List<Bitmap> imagesToUpdate = new ArrayList<>();
                    // A multi-select comes back as ClipData, while a single pick arrives through
                    // getData and is handled in the else branch.
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        // Too many items drops the whole pick. For example, a regular user picking
                        // 4 images gets 4 > 3, so imageFiles stays empty, isImagesChanged goes
                        // back to false, and the preview is built from an empty list.
                        if (clipData.getItemCount() > limitCount) {
                            isImagesChanged = false;
                            Toast.makeText(this, getString(R.string.imagesLimit_messageText), Toast.LENGTH_LONG).show();
                        } else {
                            for (int index = 0; index < clipData.getItemCount(); index++) {
                                Uri mImageUri = clipData.getItemAt(index).getUri();
                                // The resolved file path must be non-null, since new File(null)
                                // throws a NullPointerException.
                                String realPath = ImageFilePath.getPath(this, mImageUri);
                                File file = new File(realPath);
                                imageFiles.add(file);
                                // try-with-resources closes each stream after decoding; a read
                                // failure is printed and that image gets no preview entry, while
                                // its file is still queued for upload.
                                try (InputStream in = getContentResolver().openInputStream(mImageUri)) {
                                    Bitmap imageBitmap = BitmapFactory.decodeStream(in);
                                    imagesToUpdate.add(imageBitmap);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        // The single-pick path has no limit check, since one image is within both
                        // the 3 and the 10000 limit.
                        Uri mImageUri = data.getData();
                        String realPath = ImageFilePath.getPath(this, mImageUri);
                        File file = new File(realPath);
                        imageFiles.add(file);
                        try (InputStream in = getContentResolver().openInputStream(mImageUri)) {
                            Bitmap imageBitmap = BitmapFactory.decodeStream(in);
                            imagesToUpdate.add(imageBitmap);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Replaces the grid's adapter, so the existing-images preview gives way to the
                    // new pick.
                    ShowBitmapImagesAdapter adapter = new ShowBitmapImagesAdapter(this, imagesToUpdate);
                    GridLayoutManager manager = new GridLayoutManager(this, 4);
                    imagesRecyclerView.setHasFixedSize(true);
                    imagesRecyclerView.setLayoutManager(manager);
                    imagesRecyclerView.setAdapter(adapter);


                }
            }
        }


    }


    /**
     * Deletes the item by id with the stored access token. Unlike saving, it shows no progress
     * dialog and does no token refresh.
     */
    private void deleteItem() {
        Call<CommonResponse> call = mApiInterface.deleteGuideItem("Bearer " + mUserInfo.getString("accessToken", ""),
                id);
        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                if (response.isSuccessful()) {
                    CommonResponse commonResponse = response.body();
                    if (commonResponse.getSuccess()) {
                        Toast.makeText(getApplicationContext(), "تم حذف العنصر بنجاح", Toast.LENGTH_LONG).show();
                        startActivity(new Intent(EditGuideItemActivity.this, GuideAdditionsActivity.class));
                        finish();
                    } else {
                        if (!isFinishing())
                            Util.showErrorMessageDialog(EditGuideItemActivity.this, commonResponse.getErrors().get(0), false);
                    }
                } else {
                    if (!isFinishing()) {
                        try {
                            Util.showErrorMessageDialog(EditGuideItemActivity.this, response.errorBody().string(), false);
                        } catch (IOException e) {
                            Util.showErrorMessageDialog(EditGuideItemActivity.this,
                                    getString(R.string.unknownError_text), false);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                if (!isFinishing()) {
                    if (!Util.isThereInternetConnectivity(EditGuideItemActivity.this)) {
                        Util.makeToast(EditGuideItemActivity.this, Gravity.CENTER,
                                getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                    } else {
                        Util.showErrorMessageDialog(EditGuideItemActivity.this, t.getMessage(), false);
                    }
                }
            }
        });
    }


    /**
     * Manipulates GoogleMap
     * */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Runs only for premium users, because getMapAsync is only called on that branch of
        // onCreate.
        mMap = googleMap;


        // Fixed fallback position with a "no location set" title, used when the intent carried no
        // coordinates.
        LatLng sydney = new LatLng(37.0596373, 37.3190041);
        String title = "لم تحدد موقع لهذا العنصر";
        // With both coordinates present, the marker starts there and location is filled at once,
        // so saving without touching the map keeps the old position. For example, lat "37.06" and
        // long "37.32" give location "37.06,37.32".
        if(longitude != null && latitude != null) {
            sydney = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));

            location = latitude + "," + longitude;
            title = "الموقع المحدد سابقاً";
        }

        mMap.addMarker(new MarkerOptions().position(sydney).title(title));
        mMap.moveCamera(CameraUpdateFactory.newLatLng(sydney));

        // Each tap moves the marker and rewrites location from the tapped doubles. For example,
        // tapping (37.1, 37.3) stores "37.1,37.3"; clear() first removes the earlier marker, so
        // only one is ever shown.
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            public void onMapClick(LatLng point) {
                MarkerOptions myMarker = new MarkerOptions();
                myMarker.position(point);
                myMarker.title(point.latitude +" : " + point.longitude);

                location = point.latitude + "," + point.longitude;

                mMap.clear();
                mMap.animateCamera(CameraUpdateFactory.newLatLng(point));
                mMap.addMarker(myMarker);
            }
        });

        // Page scroll view that would otherwise take vertical drags away from the map.
        final ScrollView mScrollView = findViewById(R.id.guideAdd_scroll);

        ((WorkaroundMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                .setListener(new WorkaroundMapFragment.OnTouchListener() {
                    @Override
                    public void onTouch() {
                        // A touch on the map stops the ScrollView from intercepting the gesture,
                        // so dragging pans the map instead of scrolling the page.
                        mScrollView.requestDisallowInterceptTouchEvent(true);
                    }
                });
    }

    /**
     * Creating the ProgressDialog if needed and showing it
     */
    private void showProgressDialog() {
        // Created once and reused across saves; being non-cancelable, it cannot be dismissed by
        // the user while the requests are running.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage("\u0627\u0644\u0631\u062c\u0627\u0621 \u0644\u0627 \u062a\u062e\u0631\u062c \u0645\u0646 \u0627\u0644\u0646\u0627\u0641\u0630\u0629\u060c \u0639\u0645\u0644\u064a\u0629 \u0627\u0644\u062a\u0639\u062f\u064a\u0644 \u062c\u0627\u0631\u064a\u0629 ...");
            mProgressDialog.setCancelable(false);
        }

        mProgressDialog.show();
    }

    /**
     * Aborting the ProgressDialog
     */
    private void dismissProgressDialog() {
        // Calling this when no dialog exists or none is showing does nothing, so several callback
        // branches can call it without checking first.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Showing the confirmation dialog for deleting the guide item
     */
    private void showDeleteConfirmationDialog() {
        // Yes/no confirmation with fixed Arabic texts. The id parameter in the listeners is the
        // clicked button, not the item id field; only the positive button calls deleteItem, after
        // dismissing the dialog.
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage("هل تريد حقاً حذف هذا العنصر؟");
        builder1.setNegativeButton(
                "لا",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (dialog != null)
                            dialog.dismiss();
                    }
                });
        builder1.setPositiveButton(
                "نعم",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (dialog != null)
                            dialog.dismiss();
                        deleteItem();
                    }
                });

        AlertDialog alert11 = builder1.create();
        // The dialog is only shown while the activity is not finishing.
        if (!isFinishing())
            alert11.show();
    }
}
