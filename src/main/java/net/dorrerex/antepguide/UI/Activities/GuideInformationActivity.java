/*
 * Shows an HTML description passed in the launching intent, with the intent's "from" extra as the
 * toolbar title.
 */
package net.dorrerex.antepguide.UI.Activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.R;

public class GuideInformationActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_information_activity);
        Intent intent = getIntent();
        String from = "";
        String description = "";
        if (intent != null) {
            from = intent.getStringExtra("from");
            description = intent.getStringExtra("description");
        }
        Util.toolBarStuff(this, from);
        TextView mGuideInformationTextView = findViewById(R.id.guide_information_textView);
        // From API 24 the overload with a mode flag is used in compact mode, since the
        // one-argument form is deprecated there; older versions only have the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            mGuideInformationTextView.setText(Html.fromHtml(description, Html.FROM_HTML_MODE_COMPACT));
        else
            mGuideInformationTextView.setText(Html.fromHtml(description));
    }
}
