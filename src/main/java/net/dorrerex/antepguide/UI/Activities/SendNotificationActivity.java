/*
 * Lets the signed-in user send a notification on behalf of one of their premium shops. On creation
 * it requests the user's shops with the stored access token, and when they arrive it fills a
 * spinner whose selection sets shopId. The send button refuses to continue while the shop list is
 * empty. It then checks that title and body are filled, wraps them with the selected shop id and
 * posts them with the same bearer token. A successful send shows a confirmation toast and closes
 * the screen.
 */
package net.dorrerex.antepguide.UI.Activities;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dorrerex.antepguide.API.APIClient;
import net.dorrerex.antepguide.API.APIInterface;
import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.Modules.CommonResponse;
import net.dorrerex.antepguide.Modules.NotificationBody;
import net.dorrerex.antepguide.Modules.PremiumUserShop;
import net.dorrerex.antepguide.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SendNotificationActivity extends AppCompatActivity {
    // API
    private APIInterface mApiInterface;

    // Shared Preferences
    private SharedPreferences mUserInfo;

    // UI
    private EditText notificationTitle,notificationBody;
    private Spinner shopsSpinner;
    /**
     * Starts empty and is filled only by a successful getUserShops reply; the spinner adapter is
     * built on this same list.
     */
    private List<PremiumUserShop.Data> userShops;
    private View focusView=null;
    /**
     * Id of the shop currently selected in the spinner; it stays 0 until the spinner reports a
     * selection.
     */
    private int shopId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_activity);

        Util.toolBarStuff(this,getResources().getString(R.string.send_notification_text));

        notificationTitle = findViewById(R.id.notification_title_editText);
        notificationBody = findViewById(R.id.notification_body_editText);
        Button sendNotification = findViewById(R.id.notification_sendButton);
        shopsSpinner = findViewById(R.id.notification_shopsSpinner);
        // API
        mApiInterface = APIClient.getClient().create(APIInterface.class);

        // Shared Preferences
        mUserInfo=getSharedPreferences("userInfo",MODE_PRIVATE);

        // Spinner source
        userShops=new ArrayList<>();
        // Asynchronous: the spinner is filled later in the callback, so the button can be pressed
        // before any shop is known.
        getUserShops();
        
        sendNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Covers both a user with no shops and a list that has not loaded yet or failed to
                // load; in either case a fixed toast is shown and nothing is sent.
                if(userShops.size()==0){
                    Toast.makeText(getApplicationContext(),"لا يمكنك إرسال إشعار إذا لم يكن لديك متاجر",Toast.LENGTH_LONG).show();
                }
                else {
                    attemptSendNotification();
                }
            }
        });
    }
    private void attemptSendNotification(){
        // NotEmptyFieldsCheck returns true when a field is empty; if both are empty, focus goes to
        // the body field because it is checked last.
        if(NotEmptyFieldsCheck())
            focusView.requestFocus();
        else {
            // Title and body are sent untrimmed, two slots are left null, and the shop id travels
            // as a decimal string.
            final NotificationBody notificationBody=new NotificationBody(
                    notificationTitle.getText().toString(),
                    null,
                    this.notificationBody.getText().toString(),
                    null,
                    String.valueOf(shopId));
            sendNotification(notificationBody);
        }
    }
    private boolean NotEmptyFieldsCheck(){
        boolean cancel=false;
        // Old errors are cleared first so a field corrected since the last press loses its error.
        // Text is not trimmed, so a field holding only spaces counts as filled.
        notificationTitle.setError(null);
        notificationBody.setError(null);

        // check for valid fields
        if(TextUtils.isEmpty(notificationTitle.getText().toString())){
            notificationTitle.setError(getString(R.string.field_required_text));
            focusView=notificationTitle;
            cancel=true;
        }
        if(TextUtils.isEmpty(notificationBody.getText().toString())){
            notificationBody.setError(getString(R.string.field_required_text));
            focusView=notificationBody;
            cancel=true;
        }
        return cancel;
    }
    private void sendNotification(NotificationBody notificationBody){
        // The stored access token is prefixed with "Bearer " and passed to the sendNotification
        // call.
        mApiInterface.sendNotification("Bearer "+mUserInfo.getString("accessToken",""),notificationBody).enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                if(response.isSuccessful()){
                    CommonResponse sendNotificationResponse=response.body();
                    // A 2xx reply may still report failure; in that case only the first server
                    // error is shown and the screen stays open.
                    if(sendNotificationResponse.getSuccess()){
                        Util.makeToast(SendNotificationActivity.this,Gravity.CENTER,"تم إرسال الإشعار بنجاح، سيتم نشره بعد مراجعته",Toast.LENGTH_LONG);
                        finish();
                    }else {
                        Util.showErrorMessageDialog(SendNotificationActivity.this,sendNotificationResponse.getErrors().get(0),false);
                    }
                }else {
                    try {
                        // The raw error body is shown; if reading it throws, the generic
                        // unknown-error text is shown instead.
                        Util.showErrorMessageDialog(SendNotificationActivity.this,response.errorBody().string(),false);
                    } catch (IOException e) {
                        Util.showErrorMessageDialog(SendNotificationActivity.this,getString(R.string.unknownError_text),false);
                    }
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                // Offline failures get a connectivity toast; other failures show the exception
                // message.
                if (!Util.isThereInternetConnectivity(SendNotificationActivity.this))
                    Util.makeToast(SendNotificationActivity.this, Gravity.CENTER,getString(R.string.network_dialog_title),Toast.LENGTH_LONG);
                else {
                    Util.showErrorMessageDialog(SendNotificationActivity.this,t.getMessage(),false);
                }
            }
        });
    }
    /**
     * Loads the user's shops; on success they are appended to userShops and the spinner is built.
     * Its error dialogs pass true rather than false as the last argument, and an offline failure
     * closes the screen after the toast.
     */
    private void getUserShops(){
        mApiInterface.getPremiumUserShops("Bearer "+mUserInfo.getString("accessToken","")).enqueue(new Callback<PremiumUserShop>() {
            @Override
            public void onResponse(Call<PremiumUserShop> call, Response<PremiumUserShop> response) {
                if(response.isSuccessful()){
                    PremiumUserShop premiumUserShop=response.body();
                    if(premiumUserShop.getSuccess()){
                        userShops.addAll(premiumUserShop.getShops());
                        initializeShopsSpinner();
                    }else {
                        Util.showErrorMessageDialog(SendNotificationActivity.this,premiumUserShop.getErrors().get(0),true);
                    }
                }
                else {
                    try {
                        Util.showErrorMessageDialog(SendNotificationActivity.this,response.errorBody().string(),true);
                    } catch (IOException e) {
                        Util.showErrorMessageDialog(SendNotificationActivity.this,getString(R.string.unknownError_text),true);
                    }
                }
            }
            @Override
            public void onFailure(Call<PremiumUserShop> call, Throwable t) {
                if (!Util.isThereInternetConnectivity(SendNotificationActivity.this)) {
                    Util.makeToast(SendNotificationActivity.this, Gravity.CENTER,getString(R.string.network_dialog_title),Toast.LENGTH_LONG);
                    finish();
                } else {
                    Util.showErrorMessageDialog(SendNotificationActivity.this,t.getMessage(),true);
                }
            }
        });
    }
    private void initializeShopsSpinner(){

        // The adapter wraps userShops itself, so the list must already be filled when this runs.
        ShopsSpinnerAdapter shopsSpinnerAdapter=new ShopsSpinnerAdapter(this,userShops);
        shopsSpinner.setAdapter(shopsSpinnerAdapter);
        // Tints the spinner's background drawable with the white color resource, drawn over its
        // existing pixels (SRC_ATOP).
        shopsSpinner.getBackground().setColorFilter(getResources().getColor(R.color.white_color), PorterDuff.Mode.SRC_ATOP);
        shopsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The adapter item at the chosen position is the shop itself, so its id is copied
                // into shopId for the next send.
                PremiumUserShop.Data selectedShop=(PremiumUserShop.Data)parent.getItemAtPosition(position);
                shopId=selectedShop.getId();
            }

            // Leaves shopId unchanged.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
}
