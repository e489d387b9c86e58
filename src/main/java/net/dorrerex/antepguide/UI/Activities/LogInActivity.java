/*
 * Signs the user in by one of three routes: email and password, a Google ID token, or a Facebook
 * access token. Each route goes through the same Retrofit API interface. On success it stores the
 * returned access and refresh tokens, plus flags naming the route, in the "userInfo" preferences,
 * then opens MainActivity and finishes. grantType is a shared field that each route overwrites
 * just before it starts, so the request carries the grant type of the route in use. Google and
 * Facebook results both come back through onActivityResult.
 */
package net.dorrerex.antepguide.UI.Activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.Arrays;

import net.dorrerex.antepguide.API.APIClient;
import net.dorrerex.antepguide.API.APIInterface;
import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.Modules.LoginResponse;
import net.dorrerex.antepguide.R;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LogInActivity extends AppCompatActivity {

    private EditText mEmailView;
    private EditText mPasswordView;
    /**
     * Set by passwordLoginValidation to the field that failed last. attemptPasswordLogin only
     * reads it when validation reported a failure, and every failure path sets it first.
     */
    private View focusView = null;
    private ProgressBar mProgressView;
    private Button mPasswordLoginButton;
    private TextView mCreateAccountButton;
    private FrameLayout mGoogleLoginView;
    private FrameLayout mFacebookLoginView;
    private TextView mForgetPasswordView;
    private CallbackManager callbackManager;
    private LoginButton mFacebookLoginButton;

    private String email;
    private String password;
    /**
     * Grant type sent with the login request. It starts as "password", and the Google and Facebook
     * routes replace it with their own URN when they begin.
     */
    private String grantType = "password";
    /**
     * Sent unchanged with every login request on all three routes.
     */
    private String scope = "offline_access";

    private APIInterface mApiInterface;

    public SharedPreferences mUserInfo;

    private static final String EMAIL = "email";
    private static final String PUBLIC_PROFILE = "public_profile";

    public GoogleSignInClient mGoogleSignInClient;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);
        // Keeps the soft keyboard closed when the screen opens, until the user taps a text field.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Must run before the listeners below and the Google and Facebook setup, because those use
        // the views and mApiInterface it assigns.
        initializingStuff();

        mPasswordLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the shared grant type, since an earlier Google or Facebook attempt may
                // have left its URN in the field.
                grantType="password";
                attemptPasswordLogin();
            }
        });

        mCreateAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent signUpIntent = new Intent(LogInActivity.this, RegistrationActivity.class);
                startActivity(signUpIntent);
                // Finishes this screen, unlike the forgot-password route below, so login is not
                // left underneath registration.
                finish();
            }
        });

        mForgetPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent passwordActivity = new Intent(LogInActivity.this, PasswordSettingActivity.class);
                // Passes "forgetPassword" under the "from" key. This screen is not finished, so
                // Back returns here.
                passwordActivity.putExtra("from", "forgetPassword");
                startActivity(passwordActivity);
            }
        });

        // Facebook setup must happen here, because onActivityResult calls callbackManager for
        // every result and would fail if it were still null.
        googleLoginStuff();
        facebookLoginStuff();
    }

    private void initializingStuff() {
        mApiInterface = APIClient.getClient().create(APIInterface.class);
        mEmailView = findViewById(R.id.login_email_editText);
        mProgressView = findViewById(R.id.login_progress);
        mPasswordView = findViewById(R.id.login_password_editText);
        mPasswordLoginButton = findViewById(R.id.login_button);
        mCreateAccountButton = findViewById(R.id.login_createAccount_textView);
        mGoogleLoginView = findViewById(R.id.login_google_view);
        mFacebookLoginView = findViewById(R.id.login_facebook_view);
        mForgetPasswordView = findViewById(R.id.forgetPassword_textView);
        mFacebookLoginButton = findViewById(R.id.facebook_login_button);
        // Private preferences file shared by all three routes for the tokens and the login-method
        // flags.
        mUserInfo = getSharedPreferences("userInfo", MODE_PRIVATE);

        //add button effect
        Util.buttonEffect (mGoogleLoginView);
        Util.buttonEffect (mCreateAccountButton);
        Util.buttonEffect (mFacebookLoginView);
        Util.buttonEffect (mPasswordLoginButton);
    }
    //*********************************Password Login*********************************//

    private void attemptPasswordLogin() {

        // A true result means "reject": the offending field gets focus and no request is sent.
        if (passwordLoginValidation()) {
            focusView.requestFocus();
        } else {
            mProgressView.setVisibility(View.VISIBLE);
            // email and password are the fields validation just filled with the trimmed input.
            passwordLoginToServer(email, password, grantType, scope);
        }
    }

    /**
     * Returns true when input must be rejected. It clears old errors, copies the trimmed email and
     * password into fields, then checks the password before the email. When both fail, focusView
     * ends on the email field: for email "bob" and password "abc", both fields show errors and
     * focus goes to the email. The password length rule applies only to a non-empty password.
     */
    private boolean passwordLoginValidation() {
        boolean cancel = false;
        mEmailView.setError(null);
        mPasswordView.setError(null);
        email = mEmailView.getText().toString().trim();
        password = mPasswordView.getText().toString().trim();

        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.password_too_short_text));
            focusView = mPasswordView;
            cancel = true;
        }

        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.field_required_text));
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEmailView.setError(getString(R.string.invalid_email_text));
            focusView = mEmailView;
            cancel = true;
        }

        return cancel;
    }

    private boolean isEmailValid(String email) {
        // Only looks for an "@", so "a@" passes and "a.b" fails.
        return email.contains("@");
    }

    private boolean isPasswordValid(String password) {
        // Requires at least six characters after trimming: "abcde" fails, "abcdef" passes.
        return password.length() > 5;
    }

    private void passwordLoginToServer(final String email, final String password, String type, String scope) {

        // The call runs asynchronously. The progress bar stays visible until one of the two
        // callbacks below hides it.
        Call<LoginResponse> call = mApiInterface.logIn(email, password, type, scope);
        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(@NonNull Call<LoginResponse> call, @NonNull Response<LoginResponse> response) {
                if (response.isSuccessful()) {

                    LoginResponse loginResponse = response.body();
                    String accessToken = loginResponse.getAccessToken();
                    String refreshToken = loginResponse.getRefreshToken();

                    mProgressView.setVisibility(View.GONE);
                    // Each apply() is a separate edit. Together the two tokens and the four flags
                    // written below mark the session as a password login, and the other two routes
                    // write the same keys with their own flag set true.
                    mUserInfo.edit().putString("accessToken", accessToken).apply();
                    mUserInfo.edit().putString("refreshAccessToken", refreshToken).apply();
                    Intent passwordLoginIntent = new Intent(LogInActivity.this, MainActivity.class);
                    mUserInfo.edit().putBoolean("isPasswordLogged", true).apply();
                    mUserInfo.edit().putBoolean("isLoggedIn", true).apply();
                    mUserInfo.edit().putBoolean("isGoogleLogged", false).apply();
                    mUserInfo.edit().putBoolean("isFacebookLogged", false).apply();
                    // The password is kept in a static field on MainActivity, not in preferences.
                    MainActivity.userPassword = password;
                    startActivity(passwordLoginIntent);
                    finish();
                } else {
                    mProgressView.setVisibility(View.GONE);
                    try {
                        // Expects the error body to be JSON with an "error" string. A body that is
                        // not JSON, or lacks that key, throws JSONException and ends in the
                        // unknown-error dialog.
                        JSONObject jsonObject = new JSONObject(response.errorBody().string());
                        if (jsonObject.getString("error").contains("email_not_confirmed")) {
                            // MainActivity's Continue logs in again with these two.
                            mUserInfo.edit().putString("userEmail", email).apply();
                            MainActivity.userPassword = password;
                            Intent emailConfirmIntent = new Intent (getApplicationContext(), MainActivity.class);
                            // No tokens are stored on this path. The "emailNotConfirmed" extra is
                            // what lets MainActivity tell this launch apart from a completed
                            // login.
                            emailConfirmIntent.putExtra("emailNotConfirmed", "yes");
                            startActivity(emailConfirmIntent);
                            finish();
                        } else {
                            // Any other rejection is reported as a wrong email or password, with
                            // focus returned to the password field.
                            mPasswordView.requestFocus();
                            Util.showErrorMessageDialog(LogInActivity.this, getString(R.string.invalid_emailOrPassword_text), false);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Util.showErrorMessageDialog(LogInActivity.this, getString(R.string.unknownError_text), false);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Util.showErrorMessageDialog(LogInActivity.this, getString(R.string.unknownError_text), false);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<LoginResponse> call, @NonNull Throwable t) {
                mProgressView.setVisibility(View.GONE);
                // Transport failures land here. With no connectivity the user gets a toast;
                // otherwise the throwable's message is shown as is.
                if (!Util.isThereInternetConnectivity(LogInActivity.this)) {
                    Util.makeToast(LogInActivity.this, Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                } else {
                    Util.showErrorMessageDialog(LogInActivity.this, t.getMessage(), false);
                }
            }
        });
    }

    //*********************************Google Login*********************************//
    private void googleLoginStuff() {
        // requestIdToken with the client ID from resources makes the signed-in account carry an ID
        // token, which is what googleLoginToServer sends. requestEmail asks for the email as well.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getResources().getString(R.string.google_client_id))
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        mGoogleLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before launching the picker, because onActivityResult reads this field when
                // it forwards the token to the server.
                grantType = "urn:ietf:params:oauth:grant-type:google_identity_token";
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                // 101 is the request code that onActivityResult matches to pick out the Google
                // result.
                startActivityForResult(signInIntent, 101);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded first, for every result, so the Facebook login button receives its result. The
        // Google handling below acts only on OK results with code 101.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 101) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {

                    // getResult throws ApiException when sign-in failed. The dialog then shows
                    // "failed code=" followed by the status code.
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    String tokenId = account.getIdToken();
                    googleLoginToServer(grantType, tokenId);

                } catch (ApiException e) {
                    String errorMessage = "failed code=" + e.getStatusCode();
                    Util.showErrorMessageDialog(this, errorMessage, false);
                }
            }
        } else if (resultCode != Activity.RESULT_CANCELED) {
            // a cancelled sign-in is the user's choice, not an error
            Util.showErrorMessageDialog(this, String.valueOf(resultCode), false);
        }
    }

    /**
     * Unlike the password route, this route shows no progress bar while the request runs.
     */
    private void googleLoginToServer(String grantType, String token) {
        // Google and Facebook share this endpoint; only the grant type differs, and the provider's
        // token is passed alongside the shared scope.
        Call<LoginResponse> responseCall = mApiInterface.logInGoogleAndFacebook(grantType, token, scope);
        responseCall.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(@NonNull Call<LoginResponse> call, @NonNull Response<LoginResponse> response) {
                if (response.isSuccessful()) {
                    LoginResponse loginResponse = response.body();
                    String accessToken = loginResponse.getAccessToken();
                    String refreshToken = loginResponse.getRefreshToken();
                    mUserInfo.edit().putString("accessToken", accessToken).apply();
                    mUserInfo.edit().putString("refreshAccessToken", refreshToken).apply();
                    Intent googleLoginIntent = new Intent(getApplicationContext(), MainActivity.class);
                    mUserInfo.edit().putBoolean("isLoggedIn", true).apply();
                    // Marks Google as the active login method and clears the other two flags.
                    mUserInfo.edit().putBoolean("isGoogleLogged", true).apply();
                    mUserInfo.edit().putBoolean("isFacebookLogged", false).apply();
                    mUserInfo.edit().putBoolean("isPasswordLogged", false).apply();
                    startActivity(googleLoginIntent);
                    finish();
                } else {
                    try {
                        // Signs out of the Google client on a server rejection, so the next tap
                        // starts a new sign-in instead of keeping the rejected account. The raw
                        // error body is then shown after "error:".
                        mGoogleSignInClient.signOut();
                        Util.showErrorMessageDialog(LogInActivity.this, "error:\n" + response.errorBody().string(), false);
                    } catch (IOException e) {
                        mGoogleSignInClient.signOut();
                        Util.showErrorMessageDialog(LogInActivity.this, getString(R.string.unknownError_text), false);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<LoginResponse> call, @NonNull Throwable t) {
                // Also signs out on a transport failure, so a retry goes through Google sign-in
                // again.
                mGoogleSignInClient.signOut();
                if (!Util.isThereInternetConnectivity(LogInActivity.this)) {
                    Util.makeToast(LogInActivity.this, Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                } else {
                    Util.showErrorMessageDialog(LogInActivity.this, t.getMessage(), false);
                }
            }
        });
    }

    //*********************************Facebook Login*********************************//

    private void facebookLoginStuff() {
        // Asks Facebook for the email and public_profile permissions; the access token returned in
        // onSuccess is then sent to the server.
        mFacebookLoginButton.setReadPermissions(Arrays.asList(EMAIL, PUBLIC_PROFILE));
        // Created here and registered with the button. onActivityResult passes every result to it.
        callbackManager = CallbackManager.Factory.create();
        mFacebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                String accessToken = loginResult.getAccessToken().getToken();
                // Set only after the Facebook SDK reports success, then passed explicitly to
                // facebookLoginToServer.
                grantType="urn:ietf:params:oauth:grant-type:facebook_identity_token";
                facebookLoginToServer(grantType, accessToken);
            }

            @Override
            public void onCancel() {
                // A cancelled Facebook login only shows a toast; nothing is sent to the server.
                Toast.makeText(getApplicationContext(), "login process cancel", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(getApplicationContext(), "facebook login process error", Toast.LENGTH_LONG).show();
                // Shows a short toast and then a dialog with the exception text.
                Util.showErrorMessageDialog(LogInActivity.this, error.toString(), false);
            }
        });
    }

    private void facebookLoginToServer(String grantType, String accessToken) {
        // Same endpoint as the Google route, here with the Facebook grant type and the SDK's
        // access token.
        Call<LoginResponse> responseCall = mApiInterface.logInGoogleAndFacebook(grantType, accessToken, scope);
        responseCall.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(@NonNull Call<LoginResponse> call, @NonNull Response<LoginResponse> response) {
                if (response.isSuccessful()) {
                    LoginResponse loginResponse = response.body();
                    String accessToken = loginResponse.getAccessToken();
                    String refreshToken = loginResponse.getRefreshToken();
                    mUserInfo.edit().putString("accessToken", accessToken).apply();
                    mUserInfo.edit().putString("refreshAccessToken", refreshToken).apply();
                    Intent facebookLoginIntent = new Intent(LogInActivity.this, MainActivity.class);
                    mUserInfo.edit().putBoolean("isLoggedIn", true).apply();
                    mUserInfo.edit().putBoolean("isGoogleLogged", false).apply();
                    // Marks Facebook as the active login method and clears the other two flags.
                    mUserInfo.edit().putBoolean("isFacebookLogged", true).apply();
                    mUserInfo.edit().putBoolean("isPasswordLogged", false).apply();

                    startActivity(facebookLoginIntent);
                    finish();
                } else {
                    try {
                        // Logs out of the Facebook SDK when the server rejects the token, so it is
                        // not kept as the signed-in session. The raw error body is then shown
                        // after "error:".
                        LoginManager.getInstance().logOut();
                        Util.showErrorMessageDialog(LogInActivity.this, "error:\n" + response.errorBody().string(), false);
                    } catch (IOException e) {
                        LoginManager.getInstance().logOut();
                        Util.showErrorMessageDialog(LogInActivity.this, getString(R.string.unknownError_text), false);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<LoginResponse> call, @NonNull Throwable t) {
                // Also logs out on a transport failure, so a retry goes through Facebook login
                // again.
                LoginManager.getInstance().logOut();
                if (!Util.isThereInternetConnectivity(LogInActivity.this)) {
                    Util.makeToast(LogInActivity.this, Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                } else {
                    Util.showErrorMessageDialog(LogInActivity.this, t.getMessage(), false);
                }
            }
        });
    }

}
