/*
 * Lets the user edit their personal profile and save it to the server. onCreate fills the form,
 * the gender buttons and the photo from the "userInfo" preferences, and takes photoId from the
 * stored photo URL. Picking an image, once storage permission is granted, shows it at once and
 * uploads it straight away; a successful upload replaces photoId. Pressing edit reads the checked
 * gender into the gender field and sends every field plus photoId through updateUserInfo. The
 * update sends whatever photoId holds at that moment, so an upload still in flight leaves the
 * earlier id in the request.
 */
package net.dorrerex.antepguide.UI.Activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

import net.dorrerex.antepguide.API.APIClient;
import net.dorrerex.antepguide.API.APIInterface;
import net.dorrerex.antepguide.Common.ImageFilePath;
import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.Modules.CommonResponse;
import net.dorrerex.antepguide.Modules.UploadPhoto;
import net.dorrerex.antepguide.Modules.User;
import net.dorrerex.antepguide.R;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PersonalProfileEditActivity extends AppCompatActivity {

    /**
     * Request code passed to the chooser and checked in onActivityResult to recognise the picked
     * image.
     */
    private static final int RC_PHOTO_PICKER = 2;

    private EditText nameEditText, introEditText, jobEditText,
            phoneEditText, addressEditText, emailEditText;
    private ImageView userImage;
    private TextView editImageTextView;
    private RadioGroup mGenderRadioGroup;
    private RadioButton mManOption, mGirlOption, mOtherOption;
    private ProgressBar mProgressBar;
    private Button editButton;

    /**
     * The Uri of the last image picked; onActivityResult sets it and then resolves it to a file
     * path.
     */
    private Uri selectedImageUri = null;
    /**
     * The server id of the profile photo sent with the update. It starts empty, is taken from the
     * stored photo URL in onCreate, and is replaced when an upload succeeds.
     */
    private String photoId = "";
    boolean photoHasChanged = false;
    /**
     * The gender sent with the update: 0 or 1 for the two named options, and null for anything
     * else. The edit button sets it just before saving.
     */
    private Integer gender = null;
    private SharedPreferences mUserInfo;

    private APIInterface mApiInterface;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_profile_edit_activity);

        Util.toolBarStuffWithIntent(this, getString(R.string.personalProfileEdit_text),
                false, false, true);

        // Hide Keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        nameEditText = findViewById(R.id.profile_personal_userName_editText);
        introEditText = findViewById(R.id.profile_personal_intro_editText);
        jobEditText = findViewById(R.id.profile_personal_job_editText);
        phoneEditText = findViewById(R.id.profile_personal_phone_editText);
        addressEditText = findViewById(R.id.profile_personal_address_editText);
        emailEditText = findViewById(R.id.profile_personal_email_editText);
        userImage = findViewById(R.id.profile_personal_userImage);
        editImageTextView = findViewById(R.id.profile_personal_editImageText);
        mGenderRadioGroup = findViewById(R.id.gender_RadioGroup);
        mManOption = findViewById(R.id.gender_man);
        mGirlOption = findViewById(R.id.gender_girl);
        mOtherOption = findViewById(R.id.gender_other);
        mProgressBar = findViewById(R.id.edit_progress);
        editButton = findViewById(R.id.profile_personal_editButton);
        // This one preferences file supplies the form's starting values, the social-login flags
        // and the bearer token used by both network calls.
        mUserInfo = getSharedPreferences("userInfo", MODE_PRIVATE);

        mApiInterface = APIClient.getClient().create(APIInterface.class);

        nameEditText.setText(mUserInfo.getString("userName", ""));
        introEditText.setText(mUserInfo.getString("userIntro", ""));
        jobEditText.setText(mUserInfo.getString("userJob", ""));
        phoneEditText.setText(mUserInfo.getString("userPhoneNumber", ""));
        addressEditText.setText(mUserInfo.getString("userAddress", ""));
        emailEditText.setText(mUserInfo.getString("userEmail", ""));

        // The stored gender text is matched by substring into 0, 1 or null. The default text
        // contains the marker tested first in getIntegerGenderValue, so a missing value gives null
        // and checks the "other" option.
        Integer gender = getIntegerGenderValue(
                mUserInfo.getString("userGender",
                "\u063a\u064a\u0631 \u0630\u0644\u0643"));
        checkGenderValue(gender);

        // without a stored photo the null path shows the placeholder; an empty one would throw
        String photoUrl = mUserInfo.getString("userPhoto", null);
        // Any pending load into this view is cancelled first. fetch() only warms Picasso's cache;
        // the second request fits the image into the view, showing one colour while it loads and
        // another on error.
        Picasso.get().cancelRequest(userImage);
        Picasso.get()
                .load(photoUrl)
                .fetch();
        Picasso.get()
                .load(photoUrl)
                .fit()
                .placeholder(R.color.colorPrimaryDark)
                .error(R.color.line_color)
                .into(userImage);

        if (mUserInfo.getBoolean("isFacebookLogged", false) ||
                mUserInfo.getBoolean("isGoogleLogged", false)) {
            //If USER Logged with Facebook or Google You shouldn't change that email
            emailEditText.setEnabled(false);
        }

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is read at click time, so the button the user checked last is the
                // one that gets saved.
                Integer checkedId = mGenderRadioGroup.getCheckedRadioButtonId();
                // The qualified name is needed because onCreate declares a local gender that this
                // anonymous class can see but cannot assign. Without it the code would not reach
                // the field editingProcess reads.
                PersonalProfileEditActivity.this.gender = getSelectedGender(checkedId);
                editingProcess();
            }
        });

        editImageTextView.setOnClickListener(new View.OnClickListener() {
            // shouldShowRequestPermissionRationale and requestPermissions are Activity methods
            // that exist only from API 23.
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onClick(View v) {

                // Check if the Runtime PERMISSION is granted FIRE IT or, show SNACKBAR for allowing the PERMISSION!
                if (ContextCompat.checkSelfPermission(PersonalProfileEditActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {

                    // Fire an Intent to show an image picker
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    // Only JPEG content is offered, and EXTRA_LOCAL_ONLY asks for images already
                    // on the device.
                    intent.setType("image/jpeg");
                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

                    startActivityForResult(
                            Intent.createChooser(intent, "Complete action using"),
                            RC_PHOTO_PICKER
                    );

                }else {

                    // The explanatory snackbar appears only when the system says a rationale
                    // should be shown. The permission request is made in either case.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        Snackbar.make(v, R.string.read_storage_permission_needed,
                                Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }

                    // Fire the PERMISSION
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            102);
                }
            }
        });

        // The photo id is whatever follows the first "load/". For example, "x/upload/abc123"
        // splits into "x/up" and "abc123", giving photoId "abc123". Without "load/", photoId stays
        // empty.
        if (photoUrl !=null && !TextUtils.isEmpty(photoUrl) && photoUrl.contains("load/")) {
            String[] separated = photoUrl.split("load/");
            if (separated.length > 1) {
                String savePhotoId = separated[1];
                if (savePhotoId != null && !TextUtils.isEmpty(savePhotoId)) {
                    this.photoId = savePhotoId;
                }
            }
        }
    }

    /**
     * The order of the checks matters: text containing the first marker gives null even if it also
     * holds another marker. Null or unmatched text also gives null.
     */
    private Integer getIntegerGenderValue(String gender) {
        if (gender != null) {
            if (gender.contains("\u063a\u064a\u0631")) {
                return null;
            } else if (gender.contains("\u0630\u0643\u0631")) {
                return 0;
            } else if (gender.contains("\u0623\u0646\u062b\u0649")) {
                return 1;
            }
        }
        return null;
    }

    private void editingProcess() {
        // The progress bar stays visible until one of the callbacks below hides it.
        mProgressBar.setVisibility(View.VISIBLE);

        // With no stored token the header is just "Bearer " followed by nothing.
        String auth = "Bearer " + mUserInfo.getString("accessToken", "");
        final User.Data data = new User.Data(
            nameEditText.getText().toString(),
            emailEditText.getText().toString(),
            phoneEditText.getText().toString(),
            addressEditText.getText().toString(),
            photoId,
            introEditText.getText().toString(),
            jobEditText.getText().toString(),
            gender
        );
        Call<CommonResponse> call = mApiInterface.updateUserInfo(auth, data);
        // Retrofit on Android delivers these callbacks on the main thread, so they can touch views
        // directly.
        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                mProgressBar.setVisibility(View.GONE);
                if (response.isSuccessful()) {
                    CommonResponse commonResponse = response.body();
                    // A successful HTTP response can still report failure in its body; in that
                    // case only the first error message is shown.
                    if (commonResponse.getSuccess()) {
                        Toast.makeText(PersonalProfileEditActivity.this,
                                getString(R.string.updating_success),
                                Toast.LENGTH_LONG).show();
                        // This screen is finished before MainActivity starts, so it is not left on
                        // the back stack.
                        finish();
                        startActivity(new Intent(
                                PersonalProfileEditActivity.this,
                                MainActivity.class));
                    } else {
                        // The dialog is skipped if the activity is already closing, since there
                        // would be no window to show it in.
                        if (!isFinishing()) {
                            Util.showErrorMessageDialog(PersonalProfileEditActivity.this, commonResponse.getErrors().get(0), false);
                        }
                    }
                } else {
                    if (!isFinishing()) {
                        try {
                            // Reading the error body can throw IOException; in that case a generic
                            // message is shown instead.
                            Util.showErrorMessageDialog(PersonalProfileEditActivity.this, response.errorBody().string(), false);
                        } catch (IOException e) {
                            Util.showErrorMessageDialog(PersonalProfileEditActivity.this, getString(R.string.unknownError_text), false);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                mProgressBar.setVisibility(View.GONE);
                if (!isFinishing()) {
                    // Lost connectivity gets a centred toast. Any other failure shows the
                    // exception message in a dialog.
                    if (!Util.isThereInternetConnectivity(PersonalProfileEditActivity.this)) {
                        Util.makeToast(PersonalProfileEditActivity.this,
                                Gravity.CENTER,
                                getString(R.string.network_dialog_title),
                                Toast.LENGTH_LONG);
                    }else {
                        Util.showErrorMessageDialog(PersonalProfileEditActivity.this, t.getMessage(), false);
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Picasso.Builder builder;
        File imageFile;
        String imagePath = null;
        // Processing goes ahead only for the picker's request code, an OK result and a data Uri. A
        // cancelled pick or any other result falls through to the toast.
        if (requestCode == RC_PHOTO_PICKER && resultCode == RESULT_OK && data != null && data.getData() != null) {
            selectedImageUri = data.getData();
            // The content Uri is resolved to a file path, which is used for both the preview and
            // the upload.
            imagePath = ImageFilePath.getPath(this, selectedImageUri);

            // The local preview uses a separately built Picasso instance backed by
            // OkHttp3Downloader.
            builder = new Picasso.Builder(getApplicationContext());
            builder.downloader(new OkHttp3Downloader(getApplicationContext()));
            Picasso built = builder.build();
            built.load(new File(imagePath))
                    .placeholder(R.color.colorPrimaryDark)
                    .error(R.color.line_color)
                    .into(userImage);

            imageFile = new File(imagePath);
            RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), imageFile);
            // The file is sent as the multipart field "upload" under its own file name, together
            // with a plain-text part holding "image-type".
            MultipartBody.Part part = MultipartBody.Part.createFormData("upload", imageFile.getName(), requestFile);
            RequestBody name = RequestBody.create(MediaType.parse("text/plain"), "image-type");

            String auth = "Bearer " + mUserInfo.getString("accessToken", "");
            Call<UploadPhoto> call = mApiInterface.uploadUserPhoto(auth, part, name);
            // The upload starts as soon as an image is picked, whether or not the user ever
            // presses edit.
            call.enqueue(new Callback<UploadPhoto>() {
                @Override
                public void onResponse(Call<UploadPhoto> call, Response<UploadPhoto> response) {
                    if (response.isSuccessful()) {
                        // UploadPhoto can be assigned to CommonResponse, so its success flag and
                        // errors are read the same way. getData then supplies the new photo id.
                        CommonResponse commonResponse = response.body();
                        if (commonResponse.getSuccess()) {
                            photoId = response.body().getData();
                            photoHasChanged = true;
                        } else {
                            Util.showErrorMessageDialog(PersonalProfileEditActivity.this, commonResponse.getErrors().get(0), false);
                        }
                    } else {
                        if (!isFinishing()) {
                            try {
                                Util.showErrorMessageDialog(PersonalProfileEditActivity.this, response.errorBody().string(), false);
                            } catch (IOException e) {
                                Util.showErrorMessageDialog(PersonalProfileEditActivity.this, getString(R.string.unknownError_text), false);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<UploadPhoto> call, Throwable t) {
                    if (!isFinishing()) {
                        Util.showErrorMessageDialog(PersonalProfileEditActivity.this, t.getMessage(), false);
                    }
                }
            });

        } else {
            // This toast also appears when the user simply backs out of the picker.
            Toast.makeText(this, "Something Went Wrong", Toast.LENGTH_SHORT).show();
        }
    }

    // Maps the checked gender RadioButton id to its gender value
    private Integer getSelectedGender(int id){
        // Any other id, including the "other" button and -1 when nothing is checked, leaves the
        // result null.
        Integer gender = null;
        if (id == R.id.gender_man){
            gender = 0;
        }
        if (id == R.id.gender_girl){
            gender = 1;
        }
        return gender;
    }

    private void checkGenderValue(Integer gender){

        if (gender == null) {
            mManOption.setChecked(false);
            mGirlOption.setChecked(false);
            mOtherOption.setChecked(true);
        }else{
            // Values other than 0 and 1 match no case and leave the buttons as they were.
            switch (gender){
                case 0:
                    mManOption.setChecked(true);
                    mGirlOption.setChecked(false);
                    mOtherOption.setChecked(false);
                    break;
                case 1:
                    mManOption.setChecked(false);
                    mGirlOption.setChecked(true);
                    mOtherOption.setChecked(false);
                    break;
            }
        }
    }

    // Return to main Activity (PersonalProfileActivity)
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, PersonalProfileActivity is started explicitly rather
        // than relying on whatever is on the back stack.
        finish();
        startActivity(new Intent(PersonalProfileEditActivity.this,
                PersonalProfileActivity.class));
    }

}
