/*
 * Shows the signed-in user's profile menu from values kept in the userInfo shared preferences,
 * with entries for the full profile, the user's additions, changing the password, sharing the app,
 * sending notifications and signing out. Stored flags decide which entries appear: notifications
 * only for premium users, and password change only when neither the Facebook nor the Google login
 * flag is set. Sign-out clears the login flags and tokens for the marked login method and returns
 * to MainActivity. A status extra containing login switches the toolbar variant and makes back
 * navigation open MainActivity.
 */
package net.dorrerex.antepguide.UI.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.squareup.picasso.Picasso;

import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.R;

public class ProfileActivity extends AppCompatActivity {
    private SharedPreferences mUserInfo;
    public GoogleSignInClient mGoogleSignInClient;
    /**
     * Never null after onCreate, since a missing extra becomes an empty string; onBackPressed
     * relies on that.
     */
    private String status = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_activity);
        mUserInfo = getSharedPreferences("userInfo", MODE_PRIVATE);
        // getStringExtra returns null when the extra is absent, hence the check that follows.
        if (getIntent() != null)
            status = getIntent().getStringExtra("status");
        if (status == null)
            status = "";
        // Uses contains rather than equals, so any status text with login in it, for example
        // fromlogin, takes this branch.
        if (status.contains("login"))
            Util.toolBarStuffWithIntent(ProfileActivity.this, getResources().getString(R.string.personal_profile_text),
                    true, false, false);
        else
            Util.toolBarStuff(ProfileActivity.this, getResources().getString(R.string.personal_profile_text));
        // Configure sign-in to request the user's ID, email address, and basic
// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getResources().getString(R.string.google_client_id))
                .requestEmail()
                .build();
        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        TextView profileShow = findViewById(R.id.profile_profileShow);
        LinearLayout userAdditionsLayout = findViewById(R.id.profile_userAdditions_layout);
        LinearLayout changePasswordLayout = findViewById(R.id.profile_changePassword_layout);
        CardView changePasswordCard = findViewById(R.id.profile_changePasswordCard);
        LinearLayout shareLayout = findViewById(R.id.profile_share_layout);
        LinearLayout sendNotificationLayout = findViewById(R.id.profile_sendNotification_layout);
        CardView sendNotificationCard = findViewById(R.id.profile_sendNotificationCard);
        LinearLayout signOutLayout = findViewById(R.id.profile_signout_layout);
        TextView userName = findViewById(R.id.profile_userName);
        ImageView userImage = findViewById(R.id.profile_userImage);
        // Any exception while building or launching the chooser is caught and shown as a short
        // toast.
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);

                    //Define this whatever you want to share
                    String SubjectToShare = getString(R.string.app_name);
                    String DiscriptionToShare = getString(R.string.share_discription);
                    String AppURLToShare = "https://play.google.com/store/apps/details?id=net.dorrerex.antepguide \n\n";
                    // The shared text is the description followed directly by the store address
                    // and two newlines.
                    String ContentToShare = DiscriptionToShare + AppURLToShare;

                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, SubjectToShare);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, ContentToShare);

                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));

                } catch (Exception e) {
                    Toast.makeText(ProfileActivity.this, "something went wrong", Toast.LENGTH_SHORT).show();
                }
            }
        });
        //showing sending notification if the user is a premium user
        if (!mUserInfo.getBoolean("isPremiumUser", false))
            sendNotificationCard.setVisibility(View.GONE);
        sendNotificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), SendNotificationActivity.class));
            }
        });
        // The photo address and the name come from preferences, each with a fallback when the key
        // is missing.
        String userImageUrl = mUserInfo.getString("userPhoto", "hh");
        //cancel any pending request and fetch the user's image again.
        Picasso.get().cancelRequest(userImage);
        // fetch loads the image into Picasso's cache; the load that follows fills the view,
        // showing one colour while loading and another on failure.
        Picasso.get().load(userImageUrl).fetch();
        //load the user's image from its URL
        Picasso.get().load(userImageUrl).fit()
                .placeholder(R.color.colorPrimaryDark)
                .error(R.color.line_color).into(userImage);
        // load user name
        userName.setText(mUserInfo.getString("userName", "غير معروف"));
        // start PersonalProfileActivity , get user's data and shows it
        profileShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This screen finishes after opening the full profile, so going back from there
                // does not return here.
                startActivity(new Intent(ProfileActivity.this, PersonalProfileActivity.class));
                finish();
            }
        });
        //start UserAdditionsActivity , show user add profile
        userAdditionsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ProfileActivity.this, UserAdditionsActivity.class));
            }
        });
        //start PasswordSettingActivity and send "changePassword" to page from.
        if (mUserInfo.getBoolean("isFacebookLogged", false) || mUserInfo.getBoolean("isGoogleLogged", false))
            changePasswordCard.setVisibility(View.GONE);
        changePasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent changePassPage = new Intent(ProfileActivity.this, PasswordSettingActivity.class);
                changePassPage.putExtra("from", "changePassword");
                startActivity(changePassPage);
            }
        });
        //logout and remove data.
        signOutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logoutStuff();
            }
        });
        Util.buttonEffect(userAdditionsLayout);
        Util.buttonEffect(changePasswordLayout);
        Util.buttonEffect(shareLayout);
        Util.buttonEffect(sendNotificationLayout);
        Util.buttonEffect(signOutLayout);
    }
/**
 * Only the first set flag is handled, in the order password, Facebook, Google; if none is set,
 * tapping sign-out does nothing. Each branch clears its own flag plus isLoggedIn and both tokens,
 * each through a separate apply.
 */
private void logoutStuff() {
        Log.v("passwordLogin: ",
                String.valueOf(mUserInfo.getBoolean("isPasswordLogged", false)));
        if (mUserInfo.getBoolean("isPasswordLogged", false)) {
            mUserInfo.edit().putBoolean("isPasswordLogged", false).apply();
            mUserInfo.edit().putBoolean("isLoggedIn", false).apply();
            mUserInfo.edit().putString("accessToken", "").apply();
            mUserInfo.edit().putString("refreshAccessToken", "").apply();
            // Finishing before startActivity still launches MainActivity; this activity is only
            // removed from the back stack.
            finish();
            startActivity(new Intent(ProfileActivity.this, MainActivity.class));
        } else if (mUserInfo.getBoolean("isFacebookLogged", false)) {
            LoginManager.getInstance().logOut();
            mUserInfo.edit().putBoolean("isFacebookLogged", false).apply();
            mUserInfo.edit().putBoolean("isLoggedIn", false).apply();
            mUserInfo.edit().putString("accessToken", "").apply();
            mUserInfo.edit().putString("refreshAccessToken", "").apply();
            finish();
            startActivity(new Intent(ProfileActivity.this, MainActivity.class));
        } else if (mUserInfo.getBoolean("isGoogleLogged", false)) {
            // Preferences are cleared only after the Google sign-out task completes; onComplete
            // fires on success and on failure alike, and the stored login is cleared either way.
            mGoogleSignInClient.signOut()
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            mUserInfo.edit().putBoolean("isGoogleLogged", false).apply();
                            mUserInfo.edit().putBoolean("isLoggedIn", false).apply();
                            mUserInfo.edit().putString("accessToken", "").apply();
                            mUserInfo.edit().putString("refreshAccessToken", "").apply();
                            finish();
                            // If MainActivity is already in the task, CLEAR_TOP removes the
                            // activities above it instead of stacking another copy.
                            startActivity(new Intent(ProfileActivity.this, MainActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        }
                    });
        }
    }
    @Override
    public void onBackPressed() {
        // super finishes this activity first; with a login status, MainActivity is then opened in
        // its place.
        super.onBackPressed();
        if (status.contains("login")) {
            finish();
            startActivity(new Intent(ProfileActivity.this, MainActivity.class));
        }
    }
}
