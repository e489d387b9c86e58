/*
 * Shows three tappable layouts that open GuideAdditionsActivity, MarketAdditionsActivity or
 * JobAdditionsActivity. Util.buttonEffect is applied to each layout before its click listener is
 * set, and each click starts the matching activity on top of this one.
 */
package net.dorrerex.antepguide.UI.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.R;

public class UserAdditionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.additions_activity);
        Util.toolBarStuff(this, getString(R.string.additions_text));
        LinearLayout placesButton = findViewById(R.id.additions_guide_layout);
        LinearLayout marketButton = findViewById(R.id.additions_market_layout);
        LinearLayout jobButton = findViewById(R.id.additions_job_layout);
        Util.buttonEffect(placesButton);
        Util.buttonEffect(marketButton);
        Util.buttonEffect(jobButton);
        // Each listener starts its activity with an explicit Intent and no extras, so this screen
        // stays on the back stack and is shown again on return.
        placesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UserAdditionsActivity.this, GuideAdditionsActivity.class));
            }
        });
        marketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UserAdditionsActivity.this, MarketAdditionsActivity.class));
            }
        });
        jobButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UserAdditionsActivity.this, JobAdditionsActivity.class));
            }
        });
    }
}
