/*
 * Lets the user change or delete one market item. onCreate fills the form from the launching
 * intent's extras, and the category screen and the image picker report back through
 * onActivityResult, while map taps replace the location string. Saving runs uploadImages, which
 * either edits at once with the stored image names or first uploads the picked files and then
 * edits with the names the server returns. Upload, edit and delete all handle a 401 the same way:
 * one token refresh, stored in the userInfo preferences, then a retry of the same step, guarded by
 * isTokenRefreshed, which each save or delete tap resets. A successful edit or delete shows a
 * toast, starts MarketAdditionsActivity and finishes this screen.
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
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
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
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import net.dorrerex.antepguide.API.APIClient;
import net.dorrerex.antepguide.API.APIInterface;
import net.dorrerex.antepguide.Common.ImageFilePath;
import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.Common.WorkaroundMapFragment;
import net.dorrerex.antepguide.Modules.CommonResponse;
import net.dorrerex.antepguide.Modules.LoginResponse;
import net.dorrerex.antepguide.Modules.MarketProduct;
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
 * Edits or deletes one of the user's market items, prefilled from MarketAdditionsActivity's
 * extras. Newly picked images replace the old ones; without a new pick the old images are kept.
 */
public class EditMarketItemActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Extra keys read from the result of the category picker, which is started with request code
     * 200 and handled in onActivityResult.
     */
    public static final String CATEGORY_ID = "category_id";
    public static final String CATEGORY_TITLE = "category_title";

    private TextView chooseCategoryTextView;
    private EditText nameEditText, descEditText, priceEditText, phoneEditText, addressEditText;
    private RecyclerView imagesRecyclerView;
    /**
     * Files from the last accepted image pick, uploaded in list order. While it is empty,
     * uploadImages skips the upload and resends the stored image names.
     */
    private List<File> imageFiles;
    /**
     * Item id sent with both edits and deletes; it is -1 when the launching intent had no id
     * extra.
     */
    private Integer id;
    /**
     * 15000 means no category has been chosen, and the edit button refuses to save in that case.
     */
    private Integer categoryId;
    // The item's image names as stored on the server, comma-separated; sent again unless new
    // images are uploaded.
    private String images;
    // "latitude,longitude": the saved location if any, replaced by the last map tap.
    private String location;
    /**
     * Largest number of images one pick may hold, set in onCreate to 10000 or 3.
     */
    private int limitCount;
    private APIInterface mApiInterface;
    /**
     * The userInfo preferences that hold accessToken and refreshAccessToken; every 401 refresh
     * overwrites accessToken here before the retry reads it.
     */
    public SharedPreferences mUserInfo;
    /**
     * Created on first use by showProgressDialog and reused after that, so a retry shows the same
     * dialog again.
     */
    private ProgressDialog mProgressDialog;
    /** Set once a 401 has refreshed the token for this action, so a second 401 is not refreshed again. */
    private boolean isTokenRefreshed;
    /**
     * Null until onMapReady runs; only the map callbacks use it.
     */
    private GoogleMap mMap;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.market_edit_activity);
        // Keeps the keyboard hidden when the prefilled form opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Util.toolBarStuff(this, getString(R.string.editMarket_text));

        chooseCategoryTextView = findViewById(R.id.marketAdd_chooseCategory_textView);
        nameEditText = findViewById(R.id.marketAdd_name_editText);
        descEditText = findViewById(R.id.marketAdd_desc_editText);
        priceEditText = findViewById(R.id.marketAdd_price_editText);
        phoneEditText = findViewById(R.id.marketAdd_phone_editText);
        addressEditText = findViewById(R.id.marketAdd_address_editText);
        imagesRecyclerView = findViewById(R.id.marketAdd_images_recyclerView);
        // Four preview thumbnails per row. Nested scrolling is off so the grid moves with the
        // surrounding form instead of scrolling on its own.
        imagesRecyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        imagesRecyclerView.setNestedScrollingEnabled(false);

        imageFiles = new ArrayList<>();
        // Retrofit service used for the upload, edit, delete and token refresh calls.
        mApiInterface = APIClient.getClient().create(APIInterface.class);
        mUserInfo = getSharedPreferences("userInfo", MODE_PRIVATE);

        // Every prefill below comes from this intent, so a missing extra leaves its field empty or
        // at the fallback value.
        Intent intent = getIntent();
        // Premium users may pick practically any number of images, everyone else 3 at a time.
        limitCount = intent.getBooleanExtra("market_isPremiumUser", mUserInfo.getBoolean("isPremiumUser", false))
                ? 10000 : 3;
        // -1 and 15000 stand for a missing id and a missing category.
        id = intent.getIntExtra("market_id", -1);
        categoryId = intent.getIntExtra("market_category_id", 15000);
        chooseCategoryTextView.setText(intent.getStringExtra("market_category_title"));
        nameEditText.setText(intent.getStringExtra("market_title"));
        descEditText.setText(intent.getStringExtra("market_description"));
        addressEditText.setText(intent.getStringExtra("market_address"));
        phoneEditText.setText(intent.getStringExtra("market_phone"));
        // The price comes as Double text, "null" when the item has none.
        String price = intent.getStringExtra("market_price");
        // For example, an item without a price arrives as "null" and shows an empty field, which
        // buildItem then sends as a null price.
        priceEditText.setText("null".equals(price) ? "" : price);
        // Left as the server's comma string so that an edit without a new pick sends it back
        // unchanged.
        images = intent.getStringExtra("market_images_string");
        // Both coordinates must be present. Otherwise location stays null, onMapReady centres on a
        // fixed default, and only a map tap sets a location.
        if (intent.getStringExtra("market_lat") != null && intent.getStringExtra("market_long") != null)
            location = intent.getStringExtra("market_lat") + "," + intent.getStringExtra("market_long");
        // The array is absent when the item has no images; the adapter then shows nothing.
        imagesRecyclerView.setAdapter(new MarketImagesAdapter(this, intent.getStringArrayExtra("market_images_array")));

        ((WorkaroundMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(this);

        // The category picker is told it was opened from the market; its result comes back under
        // request code 200.
        findViewById(R.id.marketAdd_chooseCategory_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditMarketItemActivity.this, ChooseCategoryActivity.class);
                intent.putExtra("from", "market");
                startActivityForResult(intent, 200);
            }
        });

        // Opens the picker only when read-storage permission is already granted. Otherwise it
        // requests the permission under code 102, showing a snackbar first when the platform says
        // a rationale is due.
        findViewById(R.id.marketAdd_imageAddIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(EditMarketItemActivity.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    // With multiple selection the URIs come back in ClipData, and a single pick
                    // may come in getData instead; onActivityResult reads both.
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    intent.setType("image/*");
                    // Request code 1 routes the result to the image branch of onActivityResult.
                    startActivityForResult(Intent.createChooser(intent, "اختر الصور"), 1);
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(EditMarketItemActivity.this,
                            Manifest.permission.READ_EXTERNAL_STORAGE))
                        Snackbar.make(v, R.string.read_storage_permission_needed, Snackbar.LENGTH_LONG).show();
                    // After granting, the user taps the icon again to open the picker.
                    ActivityCompat.requestPermissions(EditMarketItemActivity.this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 102);
                }
            }
        });

        // Saving needs a chosen category; the category check runs before any network call.
        findViewById(R.id.marketAdd_edit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 15000 is the "no category" value the extras and the category result fall back to.
                if (categoryId == null || categoryId == 15000)
                    Util.showErrorMessageDialog(EditMarketItemActivity.this,
                            getString(R.string.didnotChosseCategory_text), false);
                else {
                    // Reset on each save so that this action may refresh the token once.
                    isTokenRefreshed = false;
                    uploadImages();
                }
            }
        });

        // Deleting goes through a confirmation dialog, and the request is sent only when the user
        // confirms.
        findViewById(R.id.marketAdd_delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirmationDialog();
            }
        });
    }

    /**
     * Builds the edit request from the current form and the given image names. id, categoryId and
     * location are read from the fields, so the latest category pick and the last map tap are what
     * gets sent. Example: a price field of " 12.5 " becomes 12.5, while "" or "abc" throws
     * NumberFormatException and becomes null.
     */
    private MarketProduct.Data buildItem(String images) {
        Double price = null;
        try {
            price = Double.valueOf(priceEditText.getText().toString().trim());
        } catch (NumberFormatException e) {
            // An empty or malformed price is sent as null.
        }
        return new MarketProduct.Data(id, nameEditText.getText().toString(),
                descEditText.getText().toString(), price, addressEditText.getText().toString(),
                phoneEditText.getText().toString(), categoryId, images, location);
    }

    /**
     * Uploads the picked images, then edits the item with the names the server returns. Without
     * picked images the item is edited at once, with its stored images.
     */
    private void uploadImages() {
        // Shown before either branch. On a 401 retry this method runs again and shows the same
        // reused dialog; editProduct or the error helpers dismiss it.
        showProgressDialog();
        if (imageFiles.isEmpty()) {
            editProduct(buildItem(images));
            return;
        }
        // One multipart part per picked file, all under the form field "upload" and each carrying
        // its own file name; two picked files give a two-element array.
        MultipartBody.Part[] parts = new MultipartBody.Part[imageFiles.size()];
        for (int i = 0; i < parts.length; i++) {
            RequestBody file = RequestBody.create(MediaType.parse("image/*"), imageFiles.get(i));
            parts[i] = MultipartBody.Part.createFormData("upload", imageFiles.get(i).getName(), file);
        }
        // Plain-text part sent next to the files with the fixed value "image-type".
        RequestBody name = RequestBody.create(MediaType.parse("text/plain"), "image-type");

        // The bearer header uses the stored access token, or an empty token if none was ever
        // saved.
        mApiInterface.uploadProductPhotos("Bearer " + mUserInfo.getString("accessToken", ""), parts, name)
                .enqueue(new Callback<UploadPhoto>() {
                    @Override
                    public void onResponse(Call<UploadPhoto> call, Response<UploadPhoto> response) {
                        if (response.isSuccessful()) {
                            UploadPhoto uploadPhoto = response.body();
                            // The success flag sits in the body even on HTTP success. getData
                            // holds the new image names, which replace the stored ones in the
                            // edited item.
                            if (uploadPhoto.getSuccess()) {
                                editProduct(buildItem(uploadPhoto.getData()));
                            } else {
                                dismissProgressDialog();
                                // Only the first server error message is shown.
                                Util.showErrorMessageDialog(EditMarketItemActivity.this, uploadPhoto.getErrors().get(0), false);
                            }
                        } else {
                            switch (response.code()) {
                                // On 401 the access token is refreshed and stored, and then the
                                // upload runs again, which goes on to edit the item.
                                case 401:
                                    // A second 401 within the same save stops here, so a token
                                    // that keeps failing cannot cause an endless loop.
                                    if (isTokenRefreshed) {
                                        showUnknownError();
                                        break;
                                    }
                                    // Set before the refresh call, so the retried upload sees it
                                    // if it gets a 401 again.
                                    isTokenRefreshed = true;
                                    // Asks for a new access token with the "refresh_token" grant
                                    // and the stored refresh token.
                                    mApiInterface.getRefreshAccessToken("refresh_token", mUserInfo.getString("refreshAccessToken", ""))
                                            .enqueue(new Callback<LoginResponse>() {
                                                @Override
                                                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                                                    if (response.isSuccessful()) {
                                                        mUserInfo.edit().putString("accessToken", response.body().getAccessToken()).apply();
                                                        // Reruns the whole upload with the new token, so all
                                                        // picked files are sent again before the edit.
                                                        uploadImages();
                                                    } else {
                                                        showUnknownError();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Call<LoginResponse> call, Throwable t) {
                                                    showFailure(t);
                                                }
                                            });
                                    break;
                                // A server error closes the dialog and shows a fixed message.
                                case 500:
                                    dismissProgressDialog();
                                    Util.showErrorMessageDialog(EditMarketItemActivity.this, "Server problem. Try later please.", false);
                                    break;
                                // Any other HTTP code closes the dialog through showUnknownError.
                                default:
                                    showUnknownError();
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<UploadPhoto> call, Throwable t) {
                        // Network-level failures go to showFailure, which picks its message by
                        // connectivity.
                        showFailure(t);
                    }
                });
    }

    /**
     * Sends the built item. Because item is final and captured, the 401 retry resends exactly the
     * same object, including image names from an earlier upload, without uploading again.
     */
    private void editProduct(final MarketProduct.Data item) {
        mApiInterface.editMarketItem("Bearer " + mUserInfo.getString("accessToken", ""), item)
                .enqueue(new Callback<CommonResponse>() {
                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                        if (response.isSuccessful()) {
                            // Closed before the body is read, so both the success and the error
                            // outcome leave no dialog behind.
                            dismissProgressDialog();
                            CommonResponse commonResponse = response.body();
                            // On success the screen hands control back to the additions list. A
                            // server-side refusal shows the first error, unless the activity is
                            // already finishing.
                            if (commonResponse.getSuccess())
                                backToAdditions("تم تعديل العنصر بنجاح");
                            else if (!isFinishing())
                                Util.showErrorMessageDialog(EditMarketItemActivity.this, commonResponse.getErrors().get(0), false);
                        } else {
                            switch (response.code()) {
                                // On 401 the access token is refreshed and stored, and then the
                                // same item is sent again.
                                case 401:
                                    // Same single-refresh guard as the upload, and it shares the
                                    // flag with it. A 401 during the edit after a refresh during
                                    // the upload therefore ends here.
                                    if (isTokenRefreshed) {
                                        showUnknownError();
                                        break;
                                    }
                                    // Marked before refreshing so that a repeated 401 on the
                                    // resent edit stops at showUnknownError.
                                    isTokenRefreshed = true;
                                    mApiInterface.getRefreshAccessToken("refresh_token", mUserInfo.getString("refreshAccessToken", ""))
                                            .enqueue(new Callback<LoginResponse>() {
                                                @Override
                                                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                                                    if (response.isSuccessful()) {
                                                        mUserInfo.edit().putString("accessToken", response.body().getAccessToken()).apply();
                                                        // Resends the unchanged item with the refreshed
                                                        // token.
                                                        editProduct(item);
                                                    } else {
                                                        showUnknownError();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Call<LoginResponse> call, Throwable t) {
                                                    showFailure(t);
                                                }
                                            });
                                    break;
                                // Server errors end the save with a fixed message after closing
                                // the dialog.
                                case 500:
                                    dismissProgressDialog();
                                    Util.showErrorMessageDialog(EditMarketItemActivity.this, "Server problem. Try later please.", false);
                                    break;
                                default:
                                    showUnknownError();
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable t) {
                        showFailure(t);
                    }
                });
    }

    /**
     * Deletes the item with the id from the extras. No progress dialog is shown for this call.
     */
    private void deleteItem() {
        // Only the id and the token are sent; the form's edits play no part in a delete.
        mApiInterface.deleteMarketItem("Bearer " + mUserInfo.getString("accessToken", ""), id)
                .enqueue(new Callback<CommonResponse>() {
                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                        if (response.isSuccessful()) {
                            CommonResponse commonResponse = response.body();
                            // A successful delete returns to the additions list. A refused one
                            // shows the first server error while the activity is still active.
                            if (commonResponse.getSuccess())
                                backToAdditions("تم حذف العنصر بنجاح");
                            else if (!isFinishing())
                                Util.showErrorMessageDialog(EditMarketItemActivity.this, commonResponse.getErrors().get(0), false);
                        } else {
                            switch (response.code()) {
                                // On 401 the access token is refreshed and stored, and then the
                                // item is deleted again.
                                case 401:
                                    // The flag was reset by the confirmation click, so each
                                    // confirmed delete may refresh the token once.
                                    if (isTokenRefreshed) {
                                        showUnknownError();
                                        break;
                                    }
                                    // Set before the refresh so that a delete retry which hits 401
                                    // again ends the attempt.
                                    isTokenRefreshed = true;
                                    mApiInterface.getRefreshAccessToken("refresh_token", mUserInfo.getString("refreshAccessToken", ""))
                                            .enqueue(new Callback<LoginResponse>() {
                                                @Override
                                                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                                                    if (response.isSuccessful()) {
                                                        mUserInfo.edit().putString("accessToken", response.body().getAccessToken()).apply();
                                                        // Retries the delete with the same id and the new
                                                        // token.
                                                        deleteItem();
                                                    } else {
                                                        showUnknownError();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Call<LoginResponse> call, Throwable t) {
                                                    showFailure(t);
                                                }
                                            });
                                    break;
                                // The server-error message for a failed delete.
                                case 500:
                                    Util.showErrorMessageDialog(EditMarketItemActivity.this, "Server problem. Try later please.", false);
                                    break;
                                default:
                                    showUnknownError();
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable t) {
                        showFailure(t);
                    }
                });
    }

    /**
     * MarketAdditionsActivity finished itself when it opened this screen, so it is started again.
     */
    private void backToAdditions(String message) {
        // The application context lets the toast stay visible after this activity finishes on the
        // next lines.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        // Starts a new additions screen before finishing this one, so the user returns to the list
        // rather than to whatever screen lies beneath.
        startActivity(new Intent(this, MarketAdditionsActivity.class));
        finish();
    }

    /**
     * Shared by all three calls. It closes the dialog if it is open and skips the error dialog
     * when the activity is already finishing.
     */
    private void showUnknownError() {
        dismissProgressDialog();
        if (!isFinishing())
            Util.showErrorMessageDialog(this, getString(R.string.unknownError_text), false);
    }

    /**
     * Used for transport failures. With no connectivity the user sees a centred network toast;
     * otherwise the throwable's own message is shown in a dialog.
     */
    private void showFailure(Throwable t) {
        dismissProgressDialog();
        if (!isFinishing()) {
            if (!Util.isThereInternetConnectivity(this))
                Util.makeToast(this, Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
            else
                Util.showErrorMessageDialog(this, t.getMessage(), false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Category result. Cancelling, or getting no data back, keeps the previous category and
        // only shows a toast.
        if (requestCode == 200) {
            if (resultCode == RESULT_OK && data != null) {
                // A result without the id extra yields 15000, which the edit button treats as no
                // category.
                categoryId = data.getIntExtra(CATEGORY_ID, 15000);
                chooseCategoryTextView.setText(data.getStringExtra(CATEGORY_TITLE));
            } else {
                Util.makeToast(this, Gravity.CENTER, getString(R.string.didnotChosseCategory_text), Toast.LENGTH_SHORT);
            }
        } else if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            // Gathers the picked URIs from either delivery form into one list.
            List<Uri> uris = new ArrayList<>();
            ClipData clipData = data.getClipData();
            // ClipData holds multi-select results and is preferred. getData is used only when
            // ClipData is absent.
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++)
                    uris.add(clipData.getItemAt(i).getUri());
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            // A pick over the limit is refused as a whole and the previous pick is kept.
            if (uris.size() > limitCount) {
                // Example: a non-premium user picking 4 images against a limit of 3 gets this
                // toast, and nothing changes.
                Util.makeToast(this, Gravity.CENTER, getString(R.string.imagesLimit_messageText), Toast.LENGTH_LONG);
                return;
            }
            // Old files are dropped only after the limit check passes, so an accepted pick
            // replaces the previous one instead of adding to it.
            imageFiles.clear();
            List<Bitmap> bitmaps = new ArrayList<>();
            for (Uri uri : uris) {
                // A URI that does not resolve to a file path is skipped entirely. Example: 3
                // picked URIs with one unresolved give 2 files and 2 previews.
                String path = ImageFilePath.getPath(this, uri);
                if (path == null)
                    continue;
                imageFiles.add(new File(path));
                try {
                    // If the stream cannot be opened, the file is still queued for upload but gets
                    // no preview, so previews can number fewer than files.
                    bitmaps.add(BitmapFactory.decodeStream(getContentResolver().openInputStream(uri)));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // Replaces the server-image adapter, so the grid now shows only the new pick.
            imagesRecyclerView.setAdapter(new ShowBitmapImagesAdapter(this, bitmaps));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored for the click listener, which clears the map and adds a marker on it.
        mMap = googleMap;
        if (location != null) {
            // The first part is read as latitude and the second as longitude; "36.2,37.1" becomes
            // LatLng(36.2, 37.1).
            String[] latLong = location.split(",");
            LatLng saved = new LatLng(Double.valueOf(latLong[0]), Double.valueOf(latLong[1]));
            mMap.addMarker(new MarkerOptions().position(saved).title("الموقع المحدد سابقاً"));
            // Zoom 15 for a saved location, against zoom 10 for the default view below.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(saved, 15));
        } else {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.0596373, 37.3190041), 10));
        }
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Only the last tap is kept, e.g. "37.06,37.31".
                location = latLng.latitude + "," + latLng.longitude;
                // Clearing also removes the saved-location marker, so only the newest tap stays
                // marked.
                mMap.clear();
                mMap.addMarker(new MarkerOptions().position(latLng));
            }
        });

        // The form's scroll view, looked up here for the map touch listener.
        final ScrollView scrollView = findViewById(R.id.marketAdd_scroll);
        ((WorkaroundMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                .setListener(new WorkaroundMapFragment.OnTouchListener() {
                    @Override
                    public void onTouch() {
                        // Dragging pans the map instead of scrolling the form.
                        scrollView.requestDisallowInterceptTouchEvent(true);
                    }
                });
    }

    /**
     * Creates the dialog once, not cancelable, so the user cannot dismiss it while a save is
     * running; each later call only shows it again.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage("الرجاء لا تخرج من النافذة، عملية التعديل جارية ...");
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.show();
    }

    /**
     * Safe to call when the dialog was never created or is already hidden, which happens on the
     * delete path.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }

    /**
     * The negative button has no listener, so it only closes the dialog.
     */
    private void showDeleteConfirmationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("هل تريد حقاً حذف هذا العنصر؟");
        builder.setNegativeButton("لا", null);
        builder.setPositiveButton("نعم", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reset per confirmed delete so that this delete may refresh the token once.
                isTokenRefreshed = false;
                deleteItem();
            }
        });
        // The dialog is not shown if the activity is already finishing.
        if (!isFinishing())
            builder.show();
    }
}
