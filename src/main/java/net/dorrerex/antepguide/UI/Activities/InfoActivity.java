/*
 * Shows the app's info screen: a back arrow, icons that open external web pages, two entries that
 * open GuideInformationActivity with a title and a description, the installed version name, and a
 * contact form. Tapping send runs attemptSendMessageProcess, which calls checkValidation to copy
 * the inputs into fields and mark any empty or malformed ones. Only when no check fails does it
 * show the progress view and pass those fields to sendMessageProcess. That method posts a
 * ContactUsMessage through Retrofit, and its callbacks hide the progress view and then report
 * thanks, a server error or a connectivity problem.
 */
package net.dorrerex.antepguide.UI.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import net.dorrerex.antepguide.API.APIClient;
import net.dorrerex.antepguide.API.APIInterface;
import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.Modules.CommonResponse;
import net.dorrerex.antepguide.Modules.ContactUsMessage;
import net.dorrerex.antepguide.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InfoActivity extends AppCompatActivity {

    /**
     * Opened in onCreate from the userInfo preferences and read only to prefill the contact form's
     * name and email for a logged-in user.
     */
    private SharedPreferences mUserInfo;
    private ImageView facebookImageView, instagramImageView, twitterImageView, whatsappImageView,
            youtubeImageView, websiteImageView;

    //contact us editText views
    private EditText mUserNameView, mUserEmailView, mMessageTitleView, mMessageBodyView;
    private Button mSubmitButton;
    private View mProgressView;

    //contact us inputs
    private String userName, email, messageTitle, messageBody;

    /**
     * Built once in onCreate from APIClient and used only by sendMessageProcess.
     */
    private APIInterface mApiInterface;

    /**
     * Set by checkValidation to the last failing field it checked, so a bad email wins over the
     * other fields. It stays null until the first failed validation, and attemptSendMessageProcess
     * reads it only after a failure.
     */
    View focusView = null;

    /**
     * Extra keys under which the title and description strings are sent to
     * GuideInformationActivity.
     */
    public static final String FROM = "from";
    public static final String DESCRIPTION = "description";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_activity);
        // Keeps the soft keyboard hidden when the screen opens, even though the contact form holds
        // text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //Back button
        ImageView backImageView = findViewById(R.id.info_back_img);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Util.buttonEffect(backImageView);

        //get user info
        mUserInfo = getSharedPreferences("userInfo", MODE_PRIVATE);

        // get social icons' Imageview
        facebookImageView = findViewById(R.id.info_facebook_icon);
        instagramImageView = findViewById(R.id.info_instagram_icon);
        twitterImageView = findViewById(R.id.info_twitter_icon);
        whatsappImageView = findViewById(R.id.info_whatsapp_icon);
        youtubeImageView = findViewById(R.id.info_youtube_icon);
        websiteImageView = findViewById(R.id.info_website_icon);

        //initializing TextViews'
        TextView aboutGuideTextView = findViewById(R.id.info_guide_about_textView);
        TextView privacyPolicyTextView = findViewById(R.id.info_privacyPolicy_textView);
        //adding a tapping effect to the TextViews'
        Util.buttonEffect(aboutGuideTextView);
        Util.buttonEffect(privacyPolicyTextView);

        // Must run after the icon views are looked up above, because it attaches listeners to
        // those fields.
        performSocialIconsClickStuff();

        aboutGuideTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent aboutGuideIntent = new Intent(InfoActivity.this, GuideInformationActivity.class);
                aboutGuideIntent.putExtra(FROM, getString(R.string.aboutGuide_text));
                aboutGuideIntent.putExtra(DESCRIPTION, getString(R.string.aboutGuide_desc_text));
                startActivity(aboutGuideIntent);
            }
        });
        privacyPolicyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent privacyPolicyIntent = new Intent(InfoActivity.this, GuideInformationActivity.class);
                privacyPolicyIntent.putExtra(FROM, getString(R.string.privacyPolicy_text));
                privacyPolicyIntent.putExtra(DESCRIPTION, getString(R.string.privacyPolicy_desc_text));
                startActivity(privacyPolicyIntent);
            }
        });

        //initializing App version Name
        TextView versionNameTextView = findViewById(R.id.info_versionName_textView);
        String versionName = "";
        // Looks up this app's own package; if the lookup throws, the stack trace is only printed,
        // so the screen still opens.
        try {
            versionName = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The label is an Arabic prefix meaning version number, followed by versionName.
        versionNameTextView.setText("رقم الإصدار: " + versionName);

        // initialize views for contact us form
        mUserNameView = findViewById(R.id.info_userName_editText);
        mUserEmailView = findViewById(R.id.info_userEmail_editText);
        // When MainActivity's static isLoggedIn flag is set, name and email are prefilled from the
        // stored userName and userEmail preferences; the user can still edit them before sending.
        if (MainActivity.isLoggedIn) {
            mUserEmailView.setText(mUserInfo.getString("userEmail", null));
            mUserNameView.setText(mUserInfo.getString("userName", null));
        }
        mMessageTitleView = findViewById(R.id.info_messageTitle_editText);
        mMessageBodyView = findViewById(R.id.info_userMessage_editText);
        mProgressView = findViewById(R.id.info_progressBar);
        mSubmitButton = findViewById(R.id.info_sendButton);
        // create the API interface instance
        mApiInterface = APIClient.getClient().create(APIInterface.class);

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSendMessageProcess();
            }
        });
    }

    /**
     * this method assigns the social icons here to let the user be able to
     * remotely access them like the youtube channel, the facebook page, etc..
     */
    private void performSocialIconsClickStuff() {

        // Each icon starts an ACTION_VIEW intent for a fixed web address, leaving the system to
        // pick the app that handles it.
        facebookImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent facebookIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.facebook.com/ExampleGuide"));
                startActivity(facebookIntent);
            }
        });
        instagramImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent instagramIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.instagram.com/exampleguide/"));
                startActivity(instagramIntent);
            }
        });
        whatsappImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent whatsappIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://api.whatsapp.com/send?phone=+900000000000"));
                startActivity(whatsappIntent);
            }
        });
        youtubeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent youtubeIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID"));
                startActivity(youtubeIntent);
            }
        });
        websiteImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent websiteIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.guide.example"));
                startActivity(websiteIntent);
            }
        });
    }

    /**
     * Attempts to send the actual user's message to the server.
     */
    private void attemptSendMessageProcess() {
        // checkValidation returns true on failure, so this branch only focuses the chosen field
        // and sends nothing.
        if (checkValidation())
            focusView.requestFocus();
        else {
            // Show the message progress view in UI
            mProgressView.setVisibility(View.VISIBLE);
            // Sends the values checkValidation just stored in the fields, not a fresh read of the
            // views.
            sendMessageProcess(userName, email, messageTitle, messageBody);
        }
    }

    /**
     * Checks the Inputs Validation.' returns true if there is something failing']
     */
    private boolean checkValidation() {
        // Reset errors.
        mUserNameView.setError(null);
        // Clears earlier error marks so only problems found in this attempt are shown.
        mUserEmailView.setError(null);
        mMessageTitleView.setError(null);
        mMessageBodyView.setError(null);

        // Store values' at the time of the send attempt' after trimming(if necessary)
        userName = mUserNameView.getText().toString().trim();
        // Name and email are trimmed, so a name of only spaces counts as empty; title and body are
        // kept as typed, so a title of spaces passes its empty check.
        email = mUserEmailView.getText().toString().trim();
        messageTitle = mMessageTitleView.getText().toString();
        messageBody = mMessageBodyView.getText().toString();

        // Every check runs even after one fails, so all bad fields are marked at once; cancel only
        // ever goes from false to true.
        boolean cancel = false;

        // Check if the user entered an user name or not.
        if (TextUtils.isEmpty(userName)) {
            mUserNameView.setError(getString(R.string.field_required_text));
            focusView = mUserNameView;
            cancel = true;
        }
        // Check if the user entered a title or not.
        if (TextUtils.isEmpty(messageTitle)) {
            mMessageTitleView.setError(getString(R.string.field_required_text));
            focusView = mMessageTitleView;
            cancel = true;
        }
        // Check if the user entered a body or not.
        if (TextUtils.isEmpty(messageBody)) {
            mMessageBodyView.setError(getString(R.string.field_required_text));
            focusView = mMessageBodyView;
            cancel = true;
        }
        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            mUserEmailView.setError(getString(R.string.field_required_text));
            focusView = mUserEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            mUserEmailView.setError(getString(R.string.invalid_email_text));
            focusView = mUserEmailView;
            cancel = true;
        }
        return cancel;
    }

    /**
     * Check if the email is valid.
     */
    private boolean isEmailValid(String email) {
        // Accepts any string with an @ anywhere in it; no other format rule is applied.
        return email.contains("@");
    }

    /**
     * Sending user's message to the server
     */
    private void sendMessageProcess(String userName, String email, String messageTitle, String messageBody) {

        // ContactUsMessage takes name, title, email and body in that order, which differs from
        // this method's parameter order.
        mApiInterface.contactUsMessage(new ContactUsMessage(userName,
                messageTitle, email, messageBody)).enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                // Hide the progress
                mProgressView.setVisibility(View.GONE);
                // A successful HTTP reply is parsed into CommonResponse; its success flag picks
                // the thanks dialog, otherwise only the first server error is shown.
                if (response.isSuccessful()) {
                    final CommonResponse commonResponse = response.body();
                    if (commonResponse.getSuccess())
                        Util.showErrorMessageDialog(InfoActivity.this, getString(R.string.contactThanks_message), true);
                    else
                        //Error callback app server...
                        Util.showErrorMessageDialog(InfoActivity.this,
                                "error:\n" + commonResponse.getErrors().get(0), true);
                } else {
                    // error case
                    try {
                        // For an unsuccessful HTTP reply the raw error body text is shown; reading
                        // it can throw IOException, which falls back to the generic unknown-error
                        // text.
                        Util.showErrorMessageDialog(InfoActivity.this, response.errorBody().string(), true);
                    } catch (IOException e) {
                        Util.showErrorMessageDialog(InfoActivity.this,
                                getString(R.string.unknownError_text), true);
                    }
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable e) {
                //progress hiding
                mProgressView.setVisibility(View.GONE);
                // onFailure covers requests that got no reply; the connectivity check separates a
                // missing network, shown as a toast, from other failures, shown as a dialog with
                // the exception message.
                if (!Util.isThereInternetConnectivity(InfoActivity.this))
                    //No connectivity case
                    Util.makeToast(InfoActivity.this,
                            Gravity.CENTER,
                            getString(R.string.network_dialog_title),
                            Toast.LENGTH_LONG);
                else
                    //onFailure case
                    Util.showErrorMessageDialog(InfoActivity.this, e.getMessage(),true);
            }
        });
    }
}
