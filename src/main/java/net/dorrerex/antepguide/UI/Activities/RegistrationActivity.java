/*
 * Runs the sign-up screen: a button press reads and checks the name, email, password and
 * confirmation fields, and only when every check passes sends them to the createUser endpoint.
 * When the server reports success, the same email and password go straight to the logIn endpoint,
 * and the returned tokens and login-type flags are saved in the private "userInfo" preferences
 * before MainActivity opens. Each network step shows the progress bar and hides it again in its
 * callbacks. Errors appear as a dialog, or as a toast when the device is offline. A text link
 * switches to LogInActivity instead.
 */
package net.dorrerex.antepguide.UI.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import net.dorrerex.antepguide.API.APIClient;
import net.dorrerex.antepguide.API.APIInterface;
import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.Modules.CommonResponse;
import net.dorrerex.antepguide.Modules.LoginResponse;
import net.dorrerex.antepguide.Modules.User;
import net.dorrerex.antepguide.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegistrationActivity extends AppCompatActivity {

    // ui
    private EditText mDisplayName, mEmailView, mPasswordView, mConfirmedPasswordView;
    private ProgressBar mProgressView;
    private Button mRegisterButton;
    private TextView loginTextView;

    // API
    private APIInterface mApiInterface;
    /**
     * Trimmed field values, refreshed on every validation; email and password stay in use after
     * registration because the follow-up login reads them from here.
     */
    private String email, password, displayName, confirmedPassword;
    /**
     * Request payload built from the trimmed values before any check runs, so it holds whatever
     * was typed even when validation fails.
     */
    private User.Data registerData;

    // Shared Preferences
    public SharedPreferences mUserInfo;

    // View
    private View focusView=null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_up_activity);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        initializingStuff();
        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptRegistrationProcess();
            }
        });
        loginTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(RegistrationActivity.this,LogInActivity.class));
                // Finishing removes the sign-up screen from the back stack, so pressing back on
                // the login screen does not return here.
                finish();
            }
        });
    }
    /**
     * Must run before the listeners in onCreate are attached, because it assigns the button and
     * text view they are set on.
     */
    private void initializingStuff(){
        //API
        mApiInterface = APIClient.getClient().create(APIInterface.class);
        // UI
        mPasswordView=findViewById(R.id.signUp_password_editText);
        mConfirmedPasswordView=findViewById(R.id.signUp_password2_editText);
        mDisplayName=findViewById(R.id.signUp_name_editText);
        mEmailView=findViewById(R.id.signUp_email_editText);
        mProgressView=findViewById(R.id.signUp_progress);
        mRegisterButton=findViewById(R.id.signUp_button);
        loginTextView=findViewById(R.id.signUp_login_textView);
        // Shared Preferences
        mUserInfo= getSharedPreferences("userInfo",MODE_PRIVATE);
    }
    private void attemptRegistrationProcess(){
        // checkValidation returns true when at least one field failed, and focusView then points
        // at the failing field that was checked last.
        if(checkValidation())
            focusView.requestFocus();
        else{
            mProgressView.setVisibility(View.VISIBLE);
            registrationProcess(registerData);
        }
    }
    /**
     * Clears old errors, rereads all fields and marks each invalid one. Checks run in the order
     * name, password, email, confirmation, and each failure overwrites focusView, so with an empty
     * name and an email lacking "@" the focus lands on the email field.
     */
    private boolean checkValidation(){
        boolean cancel=false;
        mDisplayName.setError(null);
        mEmailView.setError(null);
        mPasswordView.setError(null);
        mConfirmedPasswordView.setError(null);
        // fetching data from EditTexts
        displayName=mDisplayName.getText().toString().trim();
        email=mEmailView.getText().toString().trim();
        password=mPasswordView.getText().toString().trim();
        confirmedPassword=mConfirmedPasswordView.getText().toString().trim();
        registerData=new User.Data(email,displayName,password,confirmedPassword);
        // check for a valid fields
        if (TextUtils.isEmpty(displayName)) {
            mDisplayName.setError(getString(R.string.field_required_text));
            focusView = mDisplayName;
            cancel=true;
        }
        // This check and the next never both fire: a non-empty password shorter than six
        // characters gets the too-short error, and an empty one gets the required error.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.password_too_short_text));
            focusView = mPasswordView;
            cancel = true;
        }
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.field_required_text));
            focusView = mPasswordView;
            cancel = true;
        }
        // The confirmation is compared only when the email is present and contains "@", so with a
        // bad email a mismatched confirmation is not reported until the email is corrected.
        if (TextUtils.isEmpty(email)){
            mEmailView.setError(getString(R.string.field_required_text));
            focusView =mEmailView;
            cancel=true;
        }
        else if(!isEmailValid(email)){
            mEmailView.setError(getString(R.string.invalid_email_text));
            focusView=mEmailView;
            cancel=true;
        }
        else if(!isConfirmedPasswordValid(confirmedPassword,password)){
            mConfirmedPasswordView.setError(getString(R.string.password_not_match));
            focusView=mConfirmedPasswordView;
            cancel=true;
        }
        return cancel;
    }
    private boolean isConfirmedPasswordValid(String confirmedPassword , String password){
        return confirmedPassword.equals(password);
    }
    private boolean isEmailValid(String email){
        // Only requires an "@" somewhere, so "a@" passes.
        return email.contains("@");
    }
    private boolean isPasswordValid(String password) {
        // Six characters or more pass: "abcde" fails, "abcdef" passes.
        return password.length() > 5;
    }
    private void registrationProcess(User.Data registerData){
        // Retrofit's enqueue runs the request off the main thread and delivers both callbacks on
        // the main thread on Android, so they can update views directly.
        mApiInterface.createUser(registerData).enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                mProgressView.setVisibility(View.GONE);
                if(response.isSuccessful()){
                    CommonResponse responseValue=response.body();
                    // A 2xx reply can still carry success=false; in that case only the first
                    // server error is shown.
                    if(responseValue.getSuccess()){
                        // Stores the plain password in a static field of MainActivity before
                        // logging in.
                        MainActivity.userPassword = password;
                        // Logs in with the email as user name, the password grant and the
                        // offline_access scope; the progress bar hidden above is shown again
                        // there.
                        passwordLoginToServer(email,password,"password","offline_access");
                    }
                    else{
                        Util.showErrorMessageDialog(RegistrationActivity.this,responseValue.getErrors().get(0),false);
                    }
                }
                else {
                    try {
                        // For a non-2xx reply the raw error body text is shown; if reading it
                        // throws, a generic unknown-error message is shown instead.
                        Util.showErrorMessageDialog(RegistrationActivity.this,response.errorBody().string(),false);
                    } catch (IOException e) {
                        Util.showErrorMessageDialog(RegistrationActivity.this,getString(R.string.unknownError_text),false);
                    }
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                mProgressView.setVisibility(View.GONE);
                // A transport failure is reported as a connectivity toast when the device is
                // offline, and otherwise as a dialog with the exception message.
                if (!Util.isThereInternetConnectivity(RegistrationActivity.this)) {
                    Util.makeToast(RegistrationActivity.this, Gravity.CENTER,getString(R.string.network_dialog_title),Toast.LENGTH_LONG);
                } else {
                    Util.showErrorMessageDialog(RegistrationActivity.this,t.getMessage(),false);
                }
            }
        });
    }
    private void passwordLoginToServer(String userName ,String password,String grantType,String scope){
        mProgressView.setVisibility(View.VISIBLE);
        mApiInterface.logIn(userName,password,grantType,scope).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                // On success saves both tokens, sets isLoggedIn and isPasswordLogged to true and
                // the Google and Facebook flags to false, then opens MainActivity and closes this
                // screen.
                if(response.isSuccessful()){
                    LoginResponse loginResponse=response.body();
                    String newAccessToken=loginResponse.getAccessToken();
                    String newRefreshToken=loginResponse.getRefreshToken();
                    mProgressView.setVisibility(View.GONE);
                    // Each key is written with its own edit().apply(), which updates the in-memory
                    // preferences at once and writes to disk in the background.
                    mUserInfo.edit().putString("accessToken",newAccessToken).apply();
                    mUserInfo.edit().putString("refreshAccessToken",newRefreshToken).apply();
                    Intent intent = new Intent(RegistrationActivity.this, MainActivity.class);
                    mUserInfo.edit().putBoolean("isLoggedIn",true).apply();
                    mUserInfo.edit().putBoolean("isGoogleLogged",false).apply();
                    mUserInfo.edit().putBoolean("isFacebookLogged",false).apply();
                    mUserInfo.edit().putBoolean("isPasswordLogged",true).apply();
                    startActivity(intent);
                    finish();
                }
                else {
                    mProgressView.setVisibility(View.GONE);
                    // On a rejected login, focus returns to the password field and the server's
                    // error body is shown; the user stays on this screen.
                    mPasswordView.requestFocus();
                    try {
                        Util.showErrorMessageDialog(RegistrationActivity.this,response.errorBody().string(),false);
                    } catch (IOException e) {
                        Util.showErrorMessageDialog(RegistrationActivity.this,getString(R.string.unknownError_text),false);
                    }
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                // Unlike registration, a login transport failure always shows the exception
                // message, with no separate offline toast.
                mProgressView.setVisibility(View.GONE);
                Util.showErrorMessageDialog(RegistrationActivity.this,t.getMessage(),false);
            }
        });
    }
}
