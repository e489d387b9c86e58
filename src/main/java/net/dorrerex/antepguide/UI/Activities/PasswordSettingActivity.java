/*
 * One screen serves two password flows, chosen by the "from" extra. "forgetPassword" shows an
 * email form and sends a reset request, while "changePassword" shows old, new and confirm fields
 * and sends a change request authorized with the stored access token. The isChangingPassword flag
 * set in onCreate decides which validation checkValidation runs and which request
 * attemptSubmitting sends. Validation also fills the email and password fields that the request
 * methods send, so it must run before either request. Each request shows a progress view that its
 * callbacks hide, and results are reported through dialogs or a toast.
 */
package net.dorrerex.antepguide.UI.Activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import net.dorrerex.antepguide.API.APIClient;
import net.dorrerex.antepguide.API.APIInterface;
import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.Modules.ChangePassword;
import net.dorrerex.antepguide.Modules.CommonResponse;
import net.dorrerex.antepguide.Modules.User;
import net.dorrerex.antepguide.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PasswordSettingActivity extends AppCompatActivity {

    // general variables
    private boolean isChangingPassword = false;
    /**
     * Holds the field that should take focus after a failed validation. checkValidation sets it on
     * every failing check, so the last failure wins.
     */
    View focusView = null;

    // progress view
    private View mProgressView;

    // shared Preference
    private SharedPreferences mUserInfo;

    // retrofit object
    private APIInterface mApiInterface;

    // forget & change password views
    private LinearLayout forgetPasswordView;
    private LinearLayout changePasswordView;
    private Button submitButton;
    private EditText emailView;
    private EditText oldPasswordView;
    private EditText newPasswordView;
    private EditText confirmedPasswordView;


    // user's email for user to reset the password
    private String email;

    /**
     * Filled by checkValidation from the trimmed inputs and sent by changingPasswordProcess.
     */
    private String oldPassword;
    private String newPassword;
    private String confirmedPassword;



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_setting_activity);

        forgetPasswordView = findViewById(R.id.forgetPassword_view);
        changePasswordView = findViewById(R.id.changePassword_view);
        submitButton = findViewById(R.id.password_settings_button);
        emailView = findViewById(R.id.forget_email_view);
        oldPasswordView = findViewById(R.id.oldPassword_view);
        newPasswordView = findViewById(R.id.newPassword_view);
        confirmedPasswordView = findViewById(R.id.confirmedPassword_view);
        mProgressView = findViewById(R.id.password_progress);
        
        mApiInterface = APIClient.getClient().create(APIInterface.class);
        mUserInfo = getSharedPreferences("userInfo", MODE_PRIVATE);

        // Only these two values of "from" adjust the panels. With any other value, both panels
        // keep their layout visibility and isChangingPassword stays false, so submitting runs the
        // forgot-password flow.
        switch (getIntent().getStringExtra("from")) {
            case "forgetPassword": {

                Util.toolBarStuff(PasswordSettingActivity.this, getString(R.string.reset_password_text));
                forgetPasswordView.setVisibility(View.VISIBLE);
                changePasswordView.setVisibility(View.GONE);
                isChangingPassword = false;

                break;
            }

            case "changePassword": {

                Util.toolBarStuff(PasswordSettingActivity.this, getString(R.string.change_password_text));
                forgetPasswordView.setVisibility(View.GONE);
                changePasswordView.setVisibility(View.VISIBLE);
                isChangingPassword = true;

                break;
            }
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSubmitting();
            }
        });

    }

    private void attemptSubmitting() {

        // A true result means at least one field failed. No request is sent, and focus moves to
        // the field recorded last.
        final boolean cancel = checkValidation();
        if (cancel) {
            focusView.requestFocus();
        }
        else {
            // The progress view is hidden again in both onResponse and onFailure of whichever
            // request runs.
            mProgressView.setVisibility(View.VISIBLE);
            
            if(isChangingPassword)
                changingPasswordProcess();
            else 
                forgettingPasswordProcess();
        }
    }

    // this function checks the validation of all the inserted data in the form
    private boolean checkValidation() {

        // Checks run in order and do not stop at the first failure, so every failing field gets
        // its error. For example, an empty old password with "abc" in both new and confirm fields
        // marks the old field as required, then marks the new one as too short, and focus ends on
        // the new password.
        boolean cancel = false;


        if (isChangingPassword) {

            oldPasswordView.setError(null);
            newPasswordView.setError(null);
            confirmedPasswordView.setError(null);

            // Values are trimmed, so leading and trailing spaces are never part of the password
            // that is checked or sent.
            oldPassword = oldPasswordView.getText().toString().trim();
            newPassword = newPasswordView.getText().toString().trim();
            confirmedPassword = confirmedPasswordView.getText().toString().trim();


            // oldPassword field is set to be required & it can't be empty
            if (TextUtils.isEmpty(oldPassword)) {

                oldPasswordView.setError(getString(R.string.field_required_text));
                focusView = oldPasswordView;
                cancel = true;
            }


            // newPassword, when entered, has to be long enough
            if (!TextUtils.isEmpty(newPassword) && !isPasswordValid(newPassword)) {

                newPasswordView.setError(getString(R.string.password_too_short_text));
                focusView = newPasswordView;
                cancel = true;
            }


            // newPassword field is set to be required & it has to match the confirmed password
            if (TextUtils.isEmpty(newPassword)) {

                newPasswordView.setError(getString(R.string.field_required_text));
                focusView = newPasswordView;
                cancel = true;
            }
            else if (!isConfirmedPasswordValid(confirmedPassword, newPassword)) {

                confirmedPasswordView.setError(getString(R.string.password_not_match));
                focusView = confirmedPasswordView;
                cancel = true;
            }

        }
        else {

            // reset all errors to nothing
            emailView.setError(null);

            //fetch values from their views
            email = emailView.getText().toString().trim();


            // email field is set to be required & it can't be empty
            if (TextUtils.isEmpty(email)) {

                emailView.setError(getString(R.string.field_required_text));
                focusView = emailView;
                cancel = true;
            }
            // email field has to be in email format
            else if (!isEmailValid(email)) {

                emailView.setError(getString(R.string.invalid_email_text));
                focusView = emailView;
                cancel = true;
            }
        }

        return cancel;
    }

    private boolean isConfirmedPasswordValid(String confirmedPassword, String newPassword) {

        // This uses an exact, case-sensitive equals. "Secret1" and "secret1" do not match.
        return confirmedPassword.equals(newPassword);
    }

    // this function checks if the email in the @param contains '@'
    private boolean isEmailValid(String email) {

        // Only the presence of '@' is checked. "a@" passes, and "name.example.com" fails.
        return email.contains("@");
    }

    // this function checks if the password is longer than 5 characters as required in the @param
    private boolean isPasswordValid(String password) {

        // A password must be longer than 5 characters. "12345" fails and "123456" passes.
        return password.length() > 5;
    }

    /**
     * Sends the change request with a Bearer header built from the stored "accessToken" (empty
     * when the key is missing) and all three password fields.
     */
    private void changingPasswordProcess() {


        // Handling the retrofit call process, using a mApi Interface Instance
       Call<CommonResponse> call = mApiInterface.changePassword("Bearer " + mUserInfo.getString("accessToken", ""), new ChangePassword(oldPassword, newPassword, confirmedPassword));


        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(@NonNull Call<CommonResponse> call,
                                   @NonNull Response<CommonResponse> response) {


                mProgressView.setVisibility(View.GONE);

                // When a successful response has a null body, nothing is shown beyond hiding the
                // progress view. Otherwise only the first entry of the error list is inspected,
                // and one containing "PasswordMismatch" gets its own old-password message.
                if (response.isSuccessful()) {

                    CommonResponse commonResponse = response.body();

                    if (commonResponse != null) {
                        if (commonResponse.getSuccess()) {
                            // The password kept in memory changes only after the server reports
                            // success, which keeps it in step with the account.
                            MainActivity.userPassword = newPassword;
                            Util.showErrorMessageDialog(PasswordSettingActivity.this,
                                    getString(R.string.changingPasswordSuccess_text), true);
                        } else if (commonResponse.getErrors().get(0).contains("PasswordMismatch")) {
                            Util.showErrorMessageDialog(
                                    PasswordSettingActivity.this, getString(R.string.oldPasswordNotCorrect_text)
                                    , false);
                        }

                        else {
                            Util.showErrorMessageDialog(
                                    PasswordSettingActivity.this,
                                    "error\n" + commonResponse.getErrors().get(0), false);
                        }
                    }

                } else {
                    // For a non-2xx response, the raw error body text is shown as-is. If reading
                    // it throws, a generic unknown-error message is shown instead.
                    try {

                        Util.showErrorMessageDialog(PasswordSettingActivity.this, response.errorBody()
                                .string(), false);

                    } catch (IOException e) {
                        Util.showErrorMessageDialog(PasswordSettingActivity.this, getString(R.string.unknownError_text), false);
                    }
                }
            }


            @Override
            public void onFailure(@NonNull Call<CommonResponse> call,
                                  @NonNull Throwable t) {

                mProgressView.setVisibility(View.GONE);

                // On failure, lost connectivity gets a centered toast. Any other failure shows the
                // throwable's message in a dialog.
                if (!Util.isThereInternetConnectivity(PasswordSettingActivity.this)) {
                    Util.makeToast(PasswordSettingActivity.this,
                            Gravity.CENTER,
                            getString(R.string.network_dialog_title),
                            Toast.LENGTH_LONG);
                }
                else {
                    Util.showErrorMessageDialog(PasswordSettingActivity.this,  t.getMessage(), true);
                }
            }
        });

    }

    private void forgettingPasswordProcess() {

        // The reset request carries only the email, wrapped in a User.Data. No token is needed,
        // unlike the change request.
        final User.Data user = new User.Data(email);

        // Handling the retrofit call process, using a mApi Interface Instance
        Call<CommonResponse> call = mApiInterface.forgetPassword(user);



        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(@NonNull Call<CommonResponse> call,
                                   @NonNull Response<CommonResponse> response) {


                mProgressView.setVisibility(View.GONE);

                if (response.isSuccessful()) {

                    CommonResponse commonResponse = response.body();
                    if (commonResponse != null) {
                        if (commonResponse.getSuccess()) {

                            Util.showErrorMessageDialog(PasswordSettingActivity.this,
                                    getString(R.string.forgettingPasswordSuccess_message), true);
                        }
                        else {
                            Util.showErrorMessageDialog(PasswordSettingActivity.this,
                                    "error\n" + commonResponse.getErrors().get(0), false);
                        }
                    }

                } else {
                    // Like the change flow, a non-2xx reply shows the raw error body or a generic
                    // message. Here, though, every dialog passes true as the last argument.
                    try {

                        Util.showErrorMessageDialog(PasswordSettingActivity.this,
                                response.errorBody()
                                .string(), true);

                    } catch (IOException e) {
                        Util.showErrorMessageDialog(PasswordSettingActivity.this,
                                getString(R.string.unknownError_text), true);
                    }
                }
            }


            @Override
            public void onFailure(@NonNull Call<CommonResponse> call,
                                  @NonNull Throwable t) {

                mProgressView.setVisibility(View.GONE);

                if (!Util.isThereInternetConnectivity(PasswordSettingActivity.this)) {
                    Util.makeToast(PasswordSettingActivity.this,
                            Gravity.CENTER,
                            getString(R.string.network_dialog_title),
                            Toast.LENGTH_LONG);
                }
                else {
                    Util.showErrorMessageDialog(PasswordSettingActivity.this,  t.getMessage(), true);
                }
            }
        });

    }
}
