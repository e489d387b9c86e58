/*
 * Collects a job offer from text fields, requires a category picked in a separate chooser screen,
 * and posts the offer to the server with a bearer token kept in shared preferences. The category
 * card opens the chooser with request code 200, and onActivityResult stores the returned title and
 * id. The add button checks that id, builds a Job.Data from the fields and passes it to
 * addJobOffer. On a 401 response, addJobOffer saves a refreshed access token and calls itself once
 * more with isRetry set to true. Network failures show a toast when there is no connectivity, and
 * otherwise a dialog with the exception message.
 */
package net.dorrerex.antepguide.UI.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import net.dorrerex.antepguide.API.APIClient;
import net.dorrerex.antepguide.API.APIInterface;
import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.Modules.CommonResponse;
import net.dorrerex.antepguide.Modules.Job;
import net.dorrerex.antepguide.Modules.LoginResponse;
import net.dorrerex.antepguide.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddJobActivity extends AppCompatActivity {

    /**
     * Extra keys read from the chooser's result intent in onActivityResult.
     */
    public static final String CATEGORY_TITLE = "category_title";
    public static final String CATEGORY_ID = "category_id";

    private TextView chooseCategoryTextView;
    private EditText jobTypeEditText;
    private EditText jobDescEditText;
    private EditText jobCorporateEditText;
    private EditText phoneNumberEditText;
    private EditText emailEditText;

    /**
     * The title is only shown in the card text, while categoryId is what gets sent; it stays null
     * until a chooser result with data arrives.
     */
    private String category = "";
    private Integer categoryId;
    private Button jobAddButton;
    private Job.Data jobItem;
    private APIInterface mApiInterface;
    /**
     * Holds "accessToken" and "refreshAccessToken": addJobOffer reads both and writes back a new
     * access token after a refresh.
     */
    public SharedPreferences mUserInfo;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_add_activity);

        // Keeps the soft keyboard closed when the screen opens, even though the first view is an
        // edit text.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Util.toolBarStuff(this, getString(R.string.addJob_text));

        CardView chooseCategoryCard = findViewById(R.id.jobAdd_chooseCategory_card);
        chooseCategoryTextView = findViewById(R.id.JobAdd_chooseCategory_textView);

        jobTypeEditText = findViewById(R.id.jobAdd_jobType_editText);
        jobDescEditText = findViewById(R.id.jobAdd_jobDesc_editText);
        jobCorporateEditText = findViewById(R.id.jobAdd_corporateName_editText);
        phoneNumberEditText = findViewById(R.id.jobAdd_phoneNumber_editText);
        emailEditText = findViewById(R.id.jobAdd_email_editText);

        jobAddButton = findViewById(R.id.jobAdd_add_button);

        mUserInfo = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        mApiInterface = APIClient.getClient().create(APIInterface.class);

        jobAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 15000 marks that no category was chosen
                if (categoryId == null || categoryId == 15000){
                    Util.showErrorMessageDialog(AddJobActivity.this, getString(R.string.didnotChosseCategory_text), false);
                } else {
                    // The category is the only local check, so empty fields are sent as empty
                    // strings and any validation comes back from the server as an error.
                    jobItem = new Job.Data(jobTypeEditText.getText().toString(),
                            jobCorporateEditText.getText().toString(), phoneNumberEditText.getText().toString(),
                            emailEditText.getText().toString(),
                            categoryId, jobDescEditText.getText().toString());

                    // Starts with isRetry false so that a 401 may trigger exactly one token
                    // refresh.
                    addJobOffer(jobItem, false);
                }
            }
        });

        chooseCategoryCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddJobActivity.this, ChooseCategoryActivity.class);
                intent.putExtra("from", "job");
                // The request code 200 must match the check in onActivityResult, or the chosen
                // category is ignored.
                startActivityForResult(intent, 200);
            }
        });
    }

    /**
     * Posts the job with the stored access token. It handles 500, 401 (refresh and retry, once) and
     * all other codes separately.
     */
    private void addJobOffer(final Job.Data jobItem, final boolean isRetry) {
        // A missing token yields just the "Bearer " prefix, so the request still goes out and the
        // response code decides what follows.
        mApiInterface.addNewJobOffer("Bearer " + mUserInfo.getString("accessToken", ""), jobItem)
                .enqueue(new Callback<CommonResponse>() {
                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                        if(response.isSuccessful()) {
                            CommonResponse resBody = response.body();
                            // The success flag chooses between the success dialog (true argument)
                            // and a dialog with the server's error.
                            if (resBody.getSuccess())
                                Util.showErrorMessageDialog(AddJobActivity.this, "تمت إضافة العنصر بنجاح", true);
                            else {
                                // Only the first error in the list is shown, even when the server
                                // returns several.
                                Util.showErrorMessageDialog(AddJobActivity.this, resBody.getErrors().get(0), false);
                            }
                        }
                        else {
                            switch (response.code()) {
                                case 500:
                                    Util.showErrorMessageDialog(AddJobActivity.this, "Server problem. Try later please.", false);
                                    break;
                                case 401:
                                    // On 401 the stored refresh token is exchanged for a new
                                    // access token, then the same job is sent again. A refresh
                                    // that is not successful, or a 401 on the retry, shows the error.
                                    if (isRetry) {
                                        Util.showErrorMessageDialog(AddJobActivity.this, getString(R.string.unknownError_text), false);
                                        break;
                                    }
                                    // Uses the refresh-token grant with the stored refresh token;
                                    // a missing one is sent as an empty string.
                                    mApiInterface.getRefreshAccessToken("refresh_token", mUserInfo.getString("refreshAccessToken", ""))
                                            .enqueue(new Callback<LoginResponse>() {
                                                @Override
                                                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                                                    if(response.isSuccessful()) {
                                                        // The new token is saved before the retry because
                                                        // addJobOffer reads the token from preferences, not
                                                        // from this response.
                                                        mUserInfo.edit().putString("accessToken", response.body().getAccessToken()).apply();
                                                        // Passing true ends the loop: a 401, then a
                                                        // successful refresh, then another 401 gives two
                                                        // posts, one refresh and then the error dialog.
                                                        addJobOffer(jobItem, true);
                                                    } else {
                                                        Util.showErrorMessageDialog(AddJobActivity.this, getString(R.string.unknownError_text), false);
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Call<LoginResponse> call, Throwable t) {
                                                    // Skips all UI when the activity is already closing,
                                                    // since the callback can arrive after the user has
                                                    // left.
                                                    if (!isFinishing()) {
                                                        // Offline gets a short toast, while any other
                                                        // failure shows the throwable's message in a dialog.
                                                        if (!Util.isThereInternetConnectivity(AddJobActivity.this))
                                                            Util.makeToast(AddJobActivity.this, Gravity.CENTER,
                                                                    getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                                                        else
                                                            Util.showErrorMessageDialog(AddJobActivity.this, t.getMessage(), false);
                                                    }
                                                }
                                            });
                                    break;
                                default:
                                    // Codes other than 500 and 401, such as 400 or 404, share one
                                    // generic message.
                                    Util.showErrorMessageDialog(AddJobActivity.this, getString(R.string.unknownError_text), false);
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable t) {
                        // Same handling as the refresh failure: nothing is shown once the activity
                        // is finishing, otherwise a toast when offline or the message when online.
                        if (!isFinishing()){
                            if (!Util.isThereInternetConnectivity(AddJobActivity.this))
                                Util.makeToast(AddJobActivity.this, Gravity.CENTER,
                                        getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                            else
                                Util.showErrorMessageDialog(AddJobActivity.this, t.getMessage(), false);
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 200 ) {
            if (resultCode == Activity.RESULT_OK) {
                // A RESULT_OK with no intent keeps the earlier choice, so categoryId may stay null
                // and the add button still refuses.
                if (data != null) {
                    category = data.getStringExtra(CATEGORY_TITLE);
                    // If the chooser leaves out the id, the 15000 default is stored, which the add
                    // button treats as no category.
                    categoryId = data.getIntExtra(CATEGORY_ID, 15000);
                    chooseCategoryTextView.setText(category);
                }
            } else {
                Util.makeToast(this, Gravity.CENTER, getString(R.string.didnotChosseCategory_text), Toast.LENGTH_SHORT);
            }
        }
    }
}
