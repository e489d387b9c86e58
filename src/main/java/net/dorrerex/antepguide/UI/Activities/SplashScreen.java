/*
 * Shows a full-screen splash for one second, then opens a screen chosen from the optional "Entity"
 * and "EntityId" string extras. Without those extras it opens MainActivity.
 */
package net.dorrerex.antepguide.UI.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import net.dorrerex.antepguide.R;

public class SplashScreen extends AppCompatActivity {
    /**
     * Delay in milliseconds before leaving the splash screen.
     */
    private final int SPLASH_DISPLAY_LENGTH=1000;
    String entity = "";
    int entityId=-1;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash_activity);
        if (getIntent().getStringExtra("Entity") != null)
            entity = getIntent().getStringExtra("Entity");
        // EntityId arrives as a string and must be a decimal integer for Integer.valueOf; without
        // it entityId stays -1.
        if (getIntent().getStringExtra("EntityId") != null)
            entityId = Integer.valueOf(getIntent().getStringExtra("EntityId"));
        // The Handler is bound to the main thread's looper, so the runnable runs on the UI thread
        // after the delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent mainIntent;
                // Matching is by case-sensitive substring in a fixed order, so the first branch
                // that matches wins: "ShopJob" opens the shop detail, while "shop" falls through
                // to MainActivity.
                if (entity.contains("general")) {
                    mainIntent = new Intent(SplashScreen.this,MainActivity.class);
                } else if (entity.contains("Shop")) {
                    mainIntent = new Intent(SplashScreen.this,NotificationAndGuideDetailInterfaceActivity.class);
                    // Only the shop branch passes entityId on, under the key "id".
                    mainIntent.putExtra("id", entityId);
                } else if (entity.contains("Job")) {
                    mainIntent = new Intent(SplashScreen.this, JobOfferAndRequestActivity.class);
                    mainIntent.putExtra("job","request");
                    mainIntent.putExtra("notification","true");
                } else if (entity.contains("Market")) {
                    mainIntent = new Intent(SplashScreen.this,MainActivity.class);
                    mainIntent.putExtra("market","3");
                } else if(entity.contains("Article")) {
                    mainIntent = new Intent(SplashScreen.this,NewsActivity.class);
                    mainIntent.putExtra("notification","true");
                } else {
                    mainIntent = new Intent(SplashScreen.this,MainActivity.class);
                }
                startActivity(mainIntent);
                finish();
            }
        }, SPLASH_DISPLAY_LENGTH);
    }
}
