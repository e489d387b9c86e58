/*
 * Shows one news item whose data arrives entirely as string extras on the launching Intent. The
 * title and date go into text views, the image URL is loaded through Picasso, and the description
 * is rendered as HTML in a WebView inside a right-to-left page.
 */
package net.dorrerex.antepguide.UI.Activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.R;

public class NewsItemActivity extends AppCompatActivity {


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_item_activity);

        Util.toolBarStuff(NewsItemActivity.this, getResources().getString(R.string.last_news_text));

        String img = getIntent().getStringExtra("img");
        String title = getIntent().getStringExtra("title");
        String description = getIntent().getStringExtra("description");
        String date = getIntent().getStringExtra("date");


        TextView newsTitle = findViewById(R.id.news_item_title);
        WebView newsDescription = findViewById(R.id.news_item_description);
        TextView newsDate = findViewById(R.id.news_item_date);
        ImageView newsImage = findViewById(R.id.news_item_thumbnail);

        // Any pending Picasso load for this ImageView is cancelled first. fetch() then pulls the
        // image into Picasso's cache, and the second load shows it, with one color while loading
        // and another if it fails.
        Picasso.get ().cancelRequest (newsImage);
        Picasso.get().load(img).fetch();
        Picasso.get().load(img).fit().placeholder(R.color.colorPrimaryDark)
                .error(R.color.line_color)
                .into(newsImage);



        newsTitle.setText(title);
        newsDate.setText(date);
        // The description is pasted into the body unescaped, so it is treated as HTML markup. A
        // null base URL means relative links in it have no base to resolve against.
        newsDescription.loadDataWithBaseURL(null, "<html dir=\"rtl\" lang=\"\"><body>"
                +description+"</body></html>", "text/html", "UTF-8", null);
    }

}
