/*
 * Lets a user change or remove a job listing that arrives preloaded through Intent extras.
 * onCreate fills the form from those extras. The category card launches ChooseCategoryActivity for
 * result code 200, and onActivityResult replaces the category title and id. Saving builds a
 * Job.Data from the current field text and hands it to editJobOffer, which sends it with the
 * stored bearer token and may refresh that token once; deleting goes through a confirmation dialog
 * into deleteItem. Both success paths open JobAdditionsActivity and finish this one, while the
 * "userInfo" preferences hold the tokens these calls share.
 */
package net.dorrerex.antepguide.UI.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import java.io.IOException;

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

public class EditJobItemActivity extends AppCompatActivity
{
    /**
     * Extra keys read from the category picker's result in onActivityResult; the launch extras use
     * other literal keys such as "jobCategoryId".
     */
    public static final String CATEGORY_ID = "category_id";
    public static final String CATEGORY_TITLE = "category_title";
    private String category = "";
    private String email;
    private String phone = "";
    private String desc = "";
    private EditText emailEditText;
    private EditText jobTypeEditText;
    private EditText jobDescEditText;
    private EditText jobCorporateEditText;
    private EditText phoneNumberEditText;
    private APIInterface mApiInterface;
    public SharedPreferences mUserInfo;
    /**
     * Stays null only when there is no launch Intent; otherwise it comes from "jobId", falls back
     * to -1 when that extra is absent, and is sent unchanged by both edit and delete.
     */
    private Integer id = null;
    /**
     * 15000 is the value this class treats as no category chosen: it is the default for a missing
     * extra, and the edit button refuses to save while it holds.
     */
    private Integer categoryId;
    private String title = "";
    private String corporate = "";
    private Button jobEditButton;
    private Button jobDeleteButton;
    private ProgressDialog mProgressDialog;
    private TextView chooseCategoryTextView;
    /**
     * Last item built by the edit button; editJobOffer receives it as a parameter, so a retry
     * resends exactly that snapshot.
     */
    private Job.Data jobItem;



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_edit_activity);
        // Keeps the keyboard hidden while the prefilled form first appears.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Util.toolBarStuff(this,getString(R.string.editJob_text));

        CardView chooseCategoryCardview = findViewById(R.id.jobAdd_chooseCategory_card);
        chooseCategoryTextView = findViewById(R.id.JobAdd_chooseCategory_textView);
        jobTypeEditText = findViewById(R.id.jobAdd_jobType_editText);
        jobDescEditText = findViewById(R.id.jobAdd_jobDesc_editText);
        jobCorporateEditText = findViewById(R.id.jobAdd_corporateName_editText);
        phoneNumberEditText  = findViewById(R.id.jobAdd_phoneNumber_editText);
        emailEditText = findViewById(R.id.jobAdd_email_editText);
        jobEditButton = findViewById(R.id.jobAdd_edit_button);
        jobDeleteButton = findViewById(R.id.jobAdd_delete_button);
        // Private preferences holding "accessToken" and "refreshAccessToken", read on every
        // request and written after a token refresh.
        mUserInfo = getSharedPreferences("userInfo",Context.MODE_PRIVATE);
        // Retrofit service shared by the edit, token refresh and delete calls.
        mApiInterface = APIClient.getClient().create(APIInterface.class);

        Intent intent = getIntent();
        if (intent != null){
            id = intent.getIntExtra("jobId",-1);
            categoryId = intent.getIntExtra("jobCategoryId",15000);
            category = intent.getStringExtra("jobCategory");
            chooseCategoryTextView.setText(category);
            title = intent.getStringExtra("jobTitle");
            phone = intent.getStringExtra("jobPhone");
            desc = intent.getStringExtra("jobDesc");
            corporate = intent.getStringExtra("jobCorporate");
            email = intent.getStringExtra("jobEmail");
            jobTypeEditText.setText(title);
            phoneNumberEditText.setText(phone);
            jobDescEditText.setText(desc);
            jobCorporateEditText.setText(corporate);
            emailEditText.setText(email);
        }


        jobEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Covers both the null case and the sentinel; for example, a job opened without
                // "jobCategoryId" gets 15000 and must have a category picked before it can be
                // saved.
                if (categoryId != null && categoryId != 15000)
                {
                    // Field text is read at click time, so whatever was typed after opening is
                    // sent, together with the id from the launch extras and the current
                    // categoryId.
                    jobItem = new Job.Data(id,jobTypeEditText.getText().toString(),jobCorporateEditText.getText().toString(),phoneNumberEditText.getText().toString(),emailEditText.getText().toString(),categoryId,jobDescEditText.getText().toString());
                    // false marks the first attempt, so a 401 may still trigger one token refresh.
                    editJobOffer(jobItem, false);
                }
                else
                {
                    Util.showErrorMessageDialog(EditJobItemActivity.this,EditJobItemActivity.this.getString(R.string.didnotChosseCategory_text),false);
                }

            }
        });

        jobDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                showDeleteConfirmationDialog();
            }
        });


        chooseCategoryCardview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(EditJobItemActivity.this,ChooseCategoryActivity.class);
                intent.putExtra("from","job");
                // Request code 200 is the one onActivityResult matches; the "from" = "job" extra
                // is passed along to the picker.
                startActivityForResult(intent,200);
            }
        });



    }

    /**
     * Sends the edited job. On a 401 it asks for a new access token and, if that succeeds, calls
     * itself again with the same item, once; a refused refresh or a 401 on the retry shows the error.
     */
    private void editJobOffer(final Job.Data jobItem, final boolean isRetry)
    {
        showProgressDialog();
        // The token is read from preferences on each call, so the retry after a refresh picks up
        // the newly stored value.
        mApiInterface.editJobItem("Bearer " + mUserInfo.getString("accessToken", ""), jobItem).enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response)
            {
                // Dismissed before any branch so the progress dialog never stays over an error
                // dialog or the next screen.
                dismissProgressDialog();

                if (response.isSuccessful())
                {
                    CommonResponse editJobResponse = response.body();

                    // A 2xx reply can still carry a failure flag; only the first error string from
                    // the server is shown then.
                    if (editJobResponse.getSuccess())
                    {
                        Toast.makeText(getApplicationContext(),"تم تعديل العنصر بنجاح",Toast.LENGTH_LONG).show();
                        startActivity(new Intent(EditJobItemActivity.this,JobAdditionsActivity.class));
                        finish();
                    }
                    else
                    {
                        Util.showErrorMessageDialog(EditJobItemActivity.this,editJobResponse.getErrors().get(0),false);
                    }
                }
                else
                {
                    // Non-2xx replies: 500 and any other code get fixed messages, while 401 starts
                    // the token refresh path.
                    switch (response.code())
                    {
                        case 500:
                            Util.showErrorMessageDialog(EditJobItemActivity.this,"Server problem. Try later please.",false);
                            break;
                        case 401:
                            // A 401 on the second attempt means the refreshed token was refused as
                            // well; stopping here keeps the edit from looping through refreshes.
                            if (isRetry) {
                                Util.showErrorMessageDialog(EditJobItemActivity.this, getString(R.string.unknownError_text), false);
                                break;
                            }
                            // Requests a new access token with the "refresh_token" grant and the
                            // stored refresh token; the progress dialog is already gone while this
                            // runs.
                            mApiInterface.getRefreshAccessToken("refresh_token",mUserInfo.getString("refreshAccessToken","")).enqueue(new Callback<LoginResponse>() {
                                @Override
                                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response)
                                {
                                    if (response.isSuccessful())
                                    {
                                        // The new token is stored before the retry; apply()
                                        // updates the in-memory preferences at once, so the
                                        // retry's getString sees it.
                                        mUserInfo.edit().putString("accessToken",response.body().getAccessToken()).apply();
                                        editJobOffer(jobItem, true);
                                    }
                                    else
                                    {
                                        Util.showErrorMessageDialog(EditJobItemActivity.this, getString(R.string.unknownError_text), false);
                                    }

                                }

                                @Override
                                public void onFailure(Call<LoginResponse> call, Throwable t)
                                {
                                    // Dialogs are skipped once the activity is finishing, since
                                    // they would need a live window.
                                    if (!isFinishing()) {
                                        // With no connectivity a centered toast is shown;
                                        // otherwise the throwable's message appears in an error
                                        // dialog.
                                        if (!Util.isThereInternetConnectivity(EditJobItemActivity.this)) {
                                            Util.makeToast(EditJobItemActivity.this, Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                                        }
                                        else {
                                            Util.showErrorMessageDialog(EditJobItemActivity.this, t.getMessage(), false);
                                        }
                                    }
                                }
                            });
                            break;
                        default:
                            Util.showErrorMessageDialog(EditJobItemActivity.this, getString(R.string.unknownError_text), false);
                            break;
                    }

                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t)
            {
                // Dismissed first so the failure message is not hidden behind the non-cancelable
                // progress dialog.
                dismissProgressDialog();
                if (!isFinishing()) {
                    if (!Util.isThereInternetConnectivity(EditJobItemActivity.this)) {
                        Util.makeToast(EditJobItemActivity.this, Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                    }
                    else {
                        Util.showErrorMessageDialog(EditJobItemActivity.this, t.getMessage(), false);
                    }
                }

            }
        });
    }

    /**
     * Deletes the job by id with the current access token; it shows no progress dialog, and a
     * non-2xx reply displays the raw error body text.
     */
    private void deleteItem() {

        mApiInterface.deleteJobItem("Bearer " + mUserInfo.getString("accessToken", ""), id).enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                if (response.isSuccessful()) {
                    CommonResponse deleteResponse = response.body();
                    // As with editing, a 2xx reply may still report failure, in which case the
                    // first server error is shown.
                    if (deleteResponse.getSuccess()) {
                        Toast.makeText(getApplicationContext(), "تم حذف العنصر بنجاح", Toast.LENGTH_LONG).show();
                        startActivity(new Intent(EditJobItemActivity.this, JobAdditionsActivity.class));
                        finish();
                    } else {
                        if (!isFinishing()) {
                            Util.showErrorMessageDialog(EditJobItemActivity.this, deleteResponse.getErrors().get(0), false);
                        }
                    }
                } else {
                    if (!isFinishing()) {
                        try {
                            // errorBody().string() reads the whole body as text; that read can
                            // throw IOException, which falls back to the generic message.
                            Util.showErrorMessageDialog(EditJobItemActivity.this, response.errorBody().string(), false);
                        } catch (IOException e) {
                            Util.showErrorMessageDialog(EditJobItemActivity.this, getString(R.string.unknownError_text), false);
                        }
                    }

                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                if (!isFinishing()) {
                    if (!Util.isThereInternetConnectivity(EditJobItemActivity.this)) {
                        Util.makeToast(EditJobItemActivity.this, Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                    }
                    else {
                        Util.showErrorMessageDialog(EditJobItemActivity.this, t.getMessage(), false);
                    }
                }

            }
        });

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the picker started with code 200 are handled here.
        if (requestCode == 200)
        {
            if (resultCode == Activity.RESULT_OK)
            {

                if (data != null)
                {
                    category = data.getStringExtra(CATEGORY_TITLE);
                    // A result lacking the id extra sets categoryId back to 15000, so saving stays
                    // blocked until a pick returns a real id.
                    categoryId = data.getIntExtra(CATEGORY_ID,15000);
                    chooseCategoryTextView.setText(category);

                }

            }
            else
            {
                // Any non-OK result, such as leaving the picker without choosing, only shows a
                // toast; the earlier category and id stay as they were.
                Util.makeToast(EditJobItemActivity.this, Gravity.CENTER, getString(R.string.didnotChosseCategory_text), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Builds a two-button dialog in which only the positive button leads to deleteItem, after
     * closing the dialog.
     */
    private void showDeleteConfirmationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("هل تريد حقاً حذف هذا العنصر؟");
        builder.setNegativeButton("لا", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null){
                    dialog.dismiss();
                }
            }
        });
        builder.setPositiveButton("نعم", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null){
                    dialog.dismiss();
                }

                // Called after dismissing so the confirmation is already gone when the request
                // starts.
                deleteItem();

            }
        });

        AlertDialog deleteDialog = builder.create();
        // Not shown once the activity is finishing, as there would be no window to attach to.
        if (!isFinishing()) {
            deleteDialog.show();
        }
    }

    /**
     * Created on first use and reused afterward, so a retry shows the same instance; it cannot be
     * cancelled, which keeps back presses from hiding it during a request.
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
     * Does nothing if the dialog was never created or is already hidden, so every callback can
     * call it without checking first.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
