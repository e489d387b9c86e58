/*
 * Shows a read-only personal profile whose values come from the "userInfo" SharedPreferences.
 * Nothing is loaded from the network except the photo URL, which Picasso fetches. The edit button
 * hands off to PersonalProfileEditActivity. Pressing back goes to ProfileActivity instead of
 * returning to the previous screen.
 */
package net.dorrerex.antepguide.UI.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;

import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.R;

public class PersonalProfileActivity extends AppCompatActivity {

    private SharedPreferences mUserInfo;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_profile_activity);

        // The three boolean flags are passed to Util's toolbar helper. Their effect depends on
        // that helper.
        Util.toolBarStuffWithIntent(PersonalProfileActivity.this,
                getResources().getString(R.string.personal_profile_text), false, true, false);


        mUserInfo = getSharedPreferences("userInfo", MODE_PRIVATE);


        TextView userName = findViewById(R.id.profile_personal_userName);
        TextView userPhoneNumber = findViewById(R.id.profile_personal_phone);
        TextView userCity = findViewById(R.id.profile_personal_location);
        TextView userEmail = findViewById(R.id.profile_personal_email);
        TextView userJob = findViewById(R.id.profile_personal_job);
        TextView userGender = findViewById(R.id.profile_personal_gender);
        ImageView userImage = findViewById(R.id.profile_personal_userImage);
        FloatingActionButton editFAB = findViewById(R.id.edit_fab);


        editFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() follows the start, so this screen is not left under the editor in the
                // back stack.
                startActivity(new Intent(PersonalProfileActivity.this, PersonalProfileEditActivity.class));
                finish();
            }
        });

        // Missing keys fall back to defaults: name, phone, address and job show a fixed
        // placeholder text, while email and gender show an empty string.
        userName.setText(mUserInfo.getString("userName", "غير معروف"));
        userPhoneNumber.setText(mUserInfo.getString("userPhoneNumber", "غير معروف"));
        userCity.setText(mUserInfo.getString("userAddress", "غير معروف"));
        userEmail.setText(mUserInfo.getString("userEmail", ""));
        userJob.setText(mUserInfo.getString("userJob", "غير معروف"));
        userGender.setText(mUserInfo.getString("userGender", ""));

        // The photo URL is read with a fixed default when the key is absent. It is loaded the same
        // way as elsewhere, with a placeholder color while loading and an error color on failure.
        final String userPhoto = mUserInfo.getString("userPhoto", "hh");

        Picasso.get ().cancelRequest (userImage);
        Picasso.get ().load(userPhoto).fetch();
        Picasso.get ().load(userPhoto).fit().placeholder(R.color.colorPrimaryDark)
                .error(R.color.line_color)
                .into(userImage);

    }


    @Override
    public void onBackPressed() {

        // The default back behavior is replaced. This screen finishes, and ProfileActivity starts
        // with "status" set to "login", so back always leads to the profile screen.
        finish();
        Intent startMyActivity = new Intent(this, ProfileActivity.class);
        startMyActivity.putExtra("status", "login");
        startActivity(startMyActivity);
    }


}
