/*
 * Sets up the app's main screen: a portrait-locked toolbar, a tabbed view pager and profile and
 * info buttons. Login state and cached profile fields live in the "userInfo" SharedPreferences
 * file. When the device is online at startup, the screen fetches the user's profile with the
 * stored access token and caches the fields. On a 401 it trades the refresh token for a new access
 * token and fetches again. It also implements the email-confirmation dialog callbacks: Continue
 * logs in again with the in-memory password, and Cancel clears login state and restarts this
 * screen.
 */
package net.dorrerex.antepguide.UI.Activities;

import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

import net.dorrerex.antepguide.API.APIClient;
import net.dorrerex.antepguide.API.APIInterface;
import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.Modules.LoginResponse;
import net.dorrerex.antepguide.Modules.User;
import net.dorrerex.antepguide.R;
import net.dorrerex.antepguide.UI.Adapters.SimpleFrgmentPagerAdapter;
import net.dorrerex.antepguide.UI.Fragments.EmailNotConfirmedDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity implements EmailNotConfirmedDialogFragment.EmailConfirmationDialogInterface {

    /**
     * Static, so all instances share it. It is set true after a profile fetch or token refresh
     * succeeds, and set false when a refresh is rejected, unless this screen was opened with the
     * email-not-confirmed extra.
     */
    public static boolean isLoggedIn;
    // the password of the last password login, kept in memory only for Continue below
    public static String userPassword;
    /**
     * Counts back presses since the last onResume: 0 means the next press only shows a toast, and
     * any higher value lets the press close the activity.
     */
    private int backClickNumber = 0;
    /**
     * The "userInfo" preferences that every method here reads and writes: tokens, login-type
     * flags, the login flag and the cached profile fields.
     */
    private SharedPreferences mUserInfo;
    /**
     * True only when the launching intent carried the "emailNotConfirmed" extra; it stops a failed
     * token refresh from clearing isLoggedIn.
     */
    private boolean emailNotConfirmed;

    private APIInterface mApiInterface;

    private Toolbar mToolBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        //fixing the screen orientation to PORTRAIT
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //initialize toolbar
        mToolBar = findViewById(R.id.my_toolbar);

        //getting an instance of SharedPreferences
        mUserInfo = getSharedPreferences("userInfo", Context.MODE_PRIVATE);

        //setting the tool bar as the toolbar in this activity
        setSupportActionBar(mToolBar);

        //set up the view pager
        ViewPager viewPager = findViewById(R.id.main_viewpager);
        SimpleFrgmentPagerAdapter adapter = new SimpleFrgmentPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(adapter);
        // Keeps up to three pages on each side of the current one alive, so switching tabs does
        // not rebuild their fragments.
        viewPager.setOffscreenPageLimit(3);

        //setting up sliding tabs
        TabLayout tabLayout = findViewById(R.id.main_sliding_tabs);
        // The tabs take their count and titles from the pager's adapter.
        tabLayout.setupWithViewPager(viewPager);

        //profileImage and buttons
        final FrameLayout mProfileImageView = findViewById(R.id.profile_img);
        FrameLayout mInfoImageView = findViewById(R.id.info_img);

        Util.buttonEffect(mInfoImageView);
        Util.buttonEffect(mProfileImageView);

        mProfileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads the persisted flag, not the static isLoggedIn, so a login saved by another
                // screen counts even before the profile fetch finishes.
                if (mUserInfo.getBoolean("isLoggedIn", false) == false) {
                    // User is not logged in
                    startActivity(new Intent(getApplicationContext(), LogInActivity.class));
                } else{
                    // User is logged in
                    Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
                    intent.putExtra("status","login");
                    // Finishing first removes this screen from the back stack, so the profile
                    // screen opened with status "login" is what remains.
                    finish();
                    startActivity(intent);
                }
            }
        });

        mInfoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), InfoActivity.class));
            }
        });

        // Must be built before the dialog callbacks and getLoggedInUserInfo, which all send
        // requests through it.
        mApiInterface = APIClient.getClient().create(APIInterface.class);

        //checking if email is confirmed or not, if not show message to confirm the email.
        if (getIntent().getStringExtra("emailNotConfirmed") != null) {
            emailNotConfirmed = true;
            //set up the emailNotConfirmed message.
            FragmentManager fm = getFragmentManager();
            EmailNotConfirmedDialogFragment fragment = new EmailNotConfirmedDialogFragment();
            fragment.show(fm, "Email Confirmation");
        }

        // If we have internet connectivity then we update user's latest info.
        if (Util.isThereInternetConnectivity(this)) {
            // Offline, no request is made and the cached profile fields keep their last saved
            // values.
            getLoggedInUserInfo();
        }

        // Subscribes this install to the "all" messaging topic; the completion result is ignored,
        // so a failed subscription goes unnoticed here.
        FirebaseMessaging.getInstance().subscribeToTopic("all").addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {

            }
        });

        // switch to the third page when the "market" extra is present
        if (getIntent() != null && getIntent().getStringExtra("market") != null ) {
            // Page indices start at zero, so 2 is the third tab.
            viewPager.setCurrentItem(2);
        }
    }

    /**
     * Requests the profile with the stored access token as a Bearer header; with no token stored,
     * the header is just "Bearer ". On success it caches nine profile fields. A 401 starts the
     * refresh flow, and a 500 or any other error code shows a dialog.
     */
    private void getLoggedInUserInfo() {
        Call<User> userDataCall = mApiInterface.getUserInfo("Bearer " + mUserInfo.getString("accessToken", ""));
        userDataCall.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response.isSuccessful()) {
                    // Each field gets its own editor and apply(), so the writes are queued
                    // asynchronously one by one rather than committed together.
                    mUserInfo.edit().putString("userEmail", response.body().getUserData().getEmail()).apply();
                    mUserInfo.edit().putString("userName", response.body().getUserData().getName()).apply();
                    mUserInfo.edit().putString("userPhoto", response.body().getUserData().getProfilePhoto()).apply();
                    mUserInfo.edit().putString("userPhoneNumber", response.body().getUserData().getPhoneNumber()).apply();
                    mUserInfo.edit().putBoolean("isPremiumUser", response.body().getUserData().isPremium()).apply();
                    mUserInfo.edit().putString("userAddress", response.body().getUserData().getResidenceLocation()).apply();
                    mUserInfo.edit().putString("userJob", response.body().getUserData().getCurrentJob()).apply();
                    mUserInfo.edit().putString("userGender", response.body().getUserData().getGender()).apply();
                    mUserInfo.edit().putString("userIntro", response.body().getUserData().getIntro()).apply();

                    isLoggedIn = true;

                    // The profile check uses the plain OK-only alert, not the fragment dialog with
                    // Continue and Cancel.
                    if (!response.body().getUserData().isEmailConfirmed()) {
                        showEmailNotConfirmedMessage();
                    }
                } else {
                    switch (response.code()) {
                        // A 401 means the access token was rejected; the stored refresh token is
                        // sent with the "refresh_token" grant type to obtain a new one.
                        case 401:
                            // refresh access token again
                            mApiInterface.getRefreshAccessToken("refresh_token",
                                    mUserInfo.getString("refreshAccessToken", ""))
                                    .enqueue(new Callback<LoginResponse>() {
                                @Override
                                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                                    if (response.isSuccessful()) {
                                        // The new token must be saved before the call below,
                                        // because getLoggedInUserInfo reads it back from
                                        // preferences. If the new token also gets a 401, the
                                        // refresh-and-fetch cycle runs again.
                                        mUserInfo.edit().putString("accessToken", response.body().getAccessToken()).apply();
                                        isLoggedIn = true;
                                        getLoggedInUserInfo();
                                    } else {
                                        if (!emailNotConfirmed)
                                            isLoggedIn = false;
                                        try {
                                            // Expects a JSON error body with an "error" key. A
                                            // missing key or unparsable body throws JSONException
                                            // and shows the generic error dialog.
                                            JSONObject jsonObject = new JSONObject(response.errorBody().string());
                                            // Only the email-not-confirmed rejection shows the
                                            // Continue/Cancel dialog; any other rejected refresh
                                            // shows nothing to the user.
                                            if (jsonObject.getString("error").contains("email_not_confirmed")) {
                                                // set up the emailNotConfirmed message.
                                                FragmentManager fm = getFragmentManager();
                                                EmailNotConfirmedDialogFragment fragment = new EmailNotConfirmedDialogFragment();
                                                fragment.show(fm, "Email Confirmation");
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Util.showErrorMessageDialog(MainActivity.this, getString(R.string.unknownError_text), false);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            Util.showErrorMessageDialog(MainActivity.this, getString(R.string.unknownError_text), false);
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<LoginResponse> call, Throwable t) {
                                    Util.showErrorMessageDialog(MainActivity.this, t.getMessage(), false);
                                }
                            });
                            break;
                        case 500:
                            Util.showErrorMessageDialog(MainActivity.this, "Server problem. Try later please.", false);
                            break;
                        default:
                            // We have some other error
                            Util.showErrorMessageDialog(MainActivity.this, getString(R.string.unknownError_text), false);
                    }
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                // Tells the two failure cases apart: with no connectivity a centered network toast
                // is shown, otherwise the throwable's message appears in a dialog.
                if (!Util.isThereInternetConnectivity(MainActivity.this))
                    Util.makeToast(MainActivity.this, Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                else
                    Util.showErrorMessageDialog(MainActivity.this, t.getMessage(), false);
            }
        });
    }

    /**
     * Builds a dialog with only an OK button that dismisses it. It is not shown if the activity is
     * already finishing, because a dialog cannot be attached to a closing window.
     */
    private void showEmailNotConfirmedMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(getString(R.string.email_not_confirmed_text));
        builder.setMessage(R.string.emailNotConfirmed_message);
        builder.setNegativeButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null)
                    dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        if (!isFinishing())
            alertDialog.show();
    }

    @Override
    public void onBackPressed() {
        // checking for BackButton logic.
        if (backClickNumber == 0) {
            clickBackTwiceMessage();
            backClickNumber++;
        } else
            super.onBackPressed();
    }

    private void clickBackTwiceMessage() {
        Toast toast = Toast.makeText(MainActivity.this, "اضغط مرة أخرى للخروج من التطبيق", Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public void onContinueClicked() {
        // Null here means no password login has happened in this process, so the password cannot
        // be resent.
        if (userPassword == null) {
            // the app restarted since the password was typed: the user logs in again
            startActivity(new Intent(getApplicationContext(), LogInActivity.class));
            return;
        }
        // Password grant using the cached email and the in-memory password. The "offline_access"
        // scope asks for a refresh token alongside the access token.
        Call<LoginResponse> logIn = mApiInterface.logIn(mUserInfo.getString("userEmail", ""),
                userPassword, "password", "offline_access");
        logIn.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                if (response.isSuccessful()) {
                    LoginResponse loginResponse = response.body();
                    String accessToken = loginResponse.getAccessToken();
                    String refreshToken = loginResponse.getRefreshToken();
                    // Both tokens are stored and the login-type flags are set so that only the
                    // password flag is true.
                    mUserInfo.edit().putString("accessToken", accessToken).apply();
                    mUserInfo.edit().putString("refreshAccessToken", refreshToken).apply();
                    mUserInfo.edit().putBoolean("isLoggedIn", true).apply();
                    mUserInfo.edit().putBoolean("isGoogleLogged", false).apply();
                    mUserInfo.edit().putBoolean("isFacebookLogged", false).apply();
                    mUserInfo.edit().putBoolean("isPasswordLogged", true).apply();
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(response.errorBody().string());
                        String errorMessage = jsonObject.getString("error");
                        // Another email-not-confirmed rejection shows the same dialog again, so
                        // the user can retry. Any other error shows the server's error text as it
                        // is.
                        if (errorMessage.contains("email_not_confirmed")) {
                            // set up the emailNotConfirmed message.
                            FragmentManager fm = getFragmentManager();
                            EmailNotConfirmedDialogFragment fragment = new EmailNotConfirmedDialogFragment();
                            fragment.show(fm, "Email Confirmation");
                        } else
                            Util.showErrorMessageDialog(MainActivity.this, errorMessage, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Util.showErrorMessageDialog(MainActivity.this, getString(R.string.unknownError_text), false);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Util.showErrorMessageDialog(MainActivity.this, getString(R.string.unknownError_text), false);
                    }
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                if (!Util.isThereInternetConnectivity(MainActivity.this))
                    Util.makeToast(MainActivity.this, Gravity.CENTER,
                            getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                else
                    Util.showErrorMessageDialog(MainActivity.this, t.getMessage(), false);
            }
        });
    }

    @Override
    public void onCancelClicked() {
        logoutStuff();
    }

    /**
     * Marks the user as logged out, empties both tokens and removes the "userPassword" preference.
     * It then replaces this activity with a fresh instance built from the same intent.
     */
    private void logoutStuff() {
        mUserInfo.edit().putBoolean("isPasswordLogged", false).apply();
        mUserInfo.edit().putBoolean("isLoggedIn", false).apply();
        mUserInfo.edit().putString("accessToken", "").apply();
        mUserInfo.edit().putString("refreshAccessToken", "").apply();
        mUserInfo.edit().remove("userPassword").apply();
        // Finishing before restarting leaves a single instance of this screen rather than stacking
        // a second one.
        finish();
        // without the extra, the restarted screen does not show the dialog again
        getIntent().removeExtra("emailNotConfirmed");
        startActivity(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the counter, so a single back press after returning to this screen shows the
        // toast again rather than exiting.
        backClickNumber = 0;
    }
}
