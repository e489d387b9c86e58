/*
 * Acts as a short-lived routing screen. It reads an integer "id" extra, asks the API for the
 * matching guide product and, on success, copies the product's fields into extras for
 * GuideProductDetailActivity, marked with "notification". A false success flag, a null body, an
 * HTTP error or a network failure each open MainActivity instead. Once the call returns, every
 * branch finishes this activity, so it does not stay in the back stack.
 */
package net.dorrerex.antepguide.UI.Activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import net.dorrerex.antepguide.API.APIClient;
import net.dorrerex.antepguide.API.APIInterface;
import net.dorrerex.antepguide.Modules.Guide;
import net.dorrerex.antepguide.Modules.GuideDetail;
import net.dorrerex.antepguide.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationAndGuideDetailInterfaceActivity extends AppCompatActivity {

    private APIInterface mApiInterface;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_interface_activity);

        mApiInterface = APIClient.getClient().create(APIInterface.class);

        if(getIntent() != null) {
            // -1 is the "no id" marker. When the extra is absent or equals -1, no request is sent
            // and the activity just stays on its layout.
            if(getIntent().getIntExtra("id", -1) != -1)
                getGuideProduct(getIntent().getIntExtra("id", -1));
        }
    }

    private void getGuideProduct(int productID) {


        // enqueue runs the request asynchronously, and Retrofit on Android delivers these
        // callbacks on the main thread, so they can start activities directly.
        Call<GuideDetail> call = mApiInterface.getGuideProductDetail(productID);

        call.enqueue(new Callback<GuideDetail>() {
            @Override
            public void onResponse(@NonNull Call<GuideDetail> call,
                                   @NonNull Response<GuideDetail> response) {


                if (response.isSuccessful()) {

                    GuideDetail commonResponse = response.body();
                    if (commonResponse != null) {
                        // Only a body whose success flag is true leads to the detail screen. The
                        // other branches all fall back to MainActivity.
                        if (commonResponse.getSuccess()) {

                            Guide.Data guideProduct = commonResponse.getGuideProductDetail();

                            // These extra keys must match, character for character, the keys
                            // GuideProductDetailActivity reads, so they are used exactly as
                            // spelled here.
                            Intent returningIntent = new Intent(getApplicationContext(),
                                    GuideProductDetailActivity.class);
                            returningIntent.putExtra("title", guideProduct.getTitle());
                            returningIntent.putExtra("address", guideProduct.getAddress());
                            returningIntent.putExtra("phone", guideProduct.getPhoneNumber());
                            returningIntent.putExtra("mobile", guideProduct.getMobileNumber());
                            returningIntent.putExtra("email", guideProduct.getEmail());
                            returningIntent.putExtra("desc", guideProduct.getDesc());
                            returningIntent.putExtra("facebook", guideProduct.getFacebook());
                            returningIntent.putExtra("whataapp", guideProduct.getWhatsApp());
                            returningIntent.putExtra("intagram", guideProduct.getInstagram());
                            returningIntent.putExtra("youtube", guideProduct.getYoutube());
                            returningIntent.putExtra("twitter", guideProduct.getTwitter());
                            returningIntent.putExtra("isPremiumUser", guideProduct.isPremiumUser());
                            returningIntent.putExtra("website", guideProduct.getWebSite());
                            returningIntent.putExtra("video_id", guideProduct.getYoutubeVideoId());


                            // Index 0 of the location array goes to "lat" and index 1 to "long".
                            // Both extras are added only when a location exists, so the detail
                            // screen must cope without them.
                            if (guideProduct.getLocation() != null) {

                                returningIntent.putExtra("long", guideProduct.getLocation()[1]);
                                returningIntent.putExtra("lat", guideProduct.getLocation()[0]);
                            }

                            // "images_array" is added only when the product has images.
                            if (guideProduct.getImagesAsArray() != null) {

                                returningIntent.putExtra("images_array", guideProduct.getImagesAsArray());
                            }

                            // The flag is passed as the string "true", not as a boolean, so the
                            // receiver has to read it with getStringExtra.
                            returningIntent.putExtra("notification", "true");


                            // finish() only schedules this activity to close, so startActivity
                            // still runs. The detail screen replaces this routing screen instead
                            // of stacking on top of it.
                            NotificationAndGuideDetailInterfaceActivity.this.finish();
                            startActivity(returningIntent);
                        } else {
                            startActivity(new Intent(NotificationAndGuideDetailInterfaceActivity.this, MainActivity.class));
                            NotificationAndGuideDetailInterfaceActivity.this.finish();
                        }
                    } else {
                        startActivity(new Intent(NotificationAndGuideDetailInterfaceActivity.this, MainActivity.class));
                        NotificationAndGuideDetailInterfaceActivity.this.finish();
                    }

                } else {
                    startActivity(new Intent(NotificationAndGuideDetailInterfaceActivity.this, MainActivity.class));
                    NotificationAndGuideDetailInterfaceActivity.this.finish();
                }

            }


            // Network or parsing failures also fall back to the main screen, with no message
            // shown.
            @Override
            public void onFailure(@NonNull Call<GuideDetail> call,
                                  @NonNull Throwable t) {


                startActivity(new Intent(NotificationAndGuideDetailInterfaceActivity.this, MainActivity.class));
                NotificationAndGuideDetailInterfaceActivity.this.finish();
            }
        });
    }

}
