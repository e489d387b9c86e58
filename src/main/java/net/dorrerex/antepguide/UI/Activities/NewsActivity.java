/*
 * Lists news items fetched page by page from the API and opens NewsItemActivity with the tapped
 * item's fields. Loading starts only if a connection is present at creation. An
 * EndlessRecyclerViewScrollListener then asks for each further page, and getData appends every
 * answer to the list shared with the adapter. When started with a notification extra, the toolbar
 * is set up through toolBarStuffWithIntent, and pressing back also opens MainActivity.
 */
package net.dorrerex.antepguide.UI.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dorrerex.antepguide.API.APIClient;
import net.dorrerex.antepguide.API.APIInterface;
import net.dorrerex.antepguide.Common.EndlessRecyclerViewScrollListener;
import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.Modules.News;
import net.dorrerex.antepguide.R;
import net.dorrerex.antepguide.UI.Adapters.NewsItemsAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewsActivity extends AppCompatActivity {

    /**
     * Extra keys for the fields handed to NewsItemActivity, which reads them back by these names.
     */
    public static final String NEWS_TITLE = "title";
    public static final String NEWS_IMG = "img";
    public static final String NEWS_DESCRIPTION = "description";
    public static final String NEWS_DATE = "date";
    /**
     * Page counter kept by the activity; the page number passed to onLoadMore is not used.
     */
    private int newsPage = 0;
    private APIInterface mApiInterface;
    private List<News.Data> newsList;
    private RecyclerView mNewsRecyclerView;
    private NewsItemsAdapter newsItemsAdapter;
    private EndlessRecyclerViewScrollListener scrollListener;
    private ProgressBar mProgressBar;
    /**
     * Checked once at creation; when false, no scroll listener is attached and no request is made.
     */
    private boolean isThereInternet;
    private boolean isFromNotification = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_activity);
        if (getIntent() != null) {
            // Any non-null notification extra marks a launch from a notification, whatever its
            // value.
            if (getIntent().getStringExtra("notification") != null) {
                isFromNotification = true;
            }
        }
        if (!isFromNotification) {
            Util.toolBarStuff(NewsActivity.this, getResources().getString(R.string.last_news_text));
        } else {
            Util.toolBarStuffWithIntent(NewsActivity.this, getResources().getString(R.string.last_news_text), true, false, false);
        }
        newsList = new ArrayList<>();
        mApiInterface = APIClient.getClient().create(APIInterface.class);
        mProgressBar = findViewById(R.id.news_progressBar);
        mNewsRecyclerView = findViewById(R.id.news_recyclerView);
        newsItemsAdapter = new NewsItemsAdapter(NewsActivity.this, newsList);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(NewsActivity.this);
        mNewsRecyclerView.setLayoutManager(linearLayoutManager);
        mNewsRecyclerView.setAdapter(newsItemsAdapter);
        newsItemsAdapter.setOnItemClickListener(new NewsItemsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent newsItemIntent = new Intent(NewsActivity.this, NewsItemActivity.class);
                // The tapped position indexes newsList, the same list handed to the adapter.
                newsItemIntent.putExtra(NEWS_TITLE, newsList.get(position).getTitle());
                newsItemIntent.putExtra(NEWS_IMG, newsList.get(position).getImg());
                newsItemIntent.putExtra(NEWS_DESCRIPTION, newsList.get(position).getDescription());
                newsItemIntent.putExtra(NEWS_DATE, newsList.get(position).getDate());
                startActivity(newsItemIntent);
            }
        });
        isThereInternet = Util.isThereInternetConnectivity(NewsActivity.this);
        if (isThereInternet) {
            mProgressBar.setVisibility(View.VISIBLE);
            scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    // Load the next page of news
                    mProgressBar.setVisibility(View.VISIBLE);
                    // The counter is raised before the request, so pages are asked for as 0, 1, 2
                    // and so on as the user keeps scrolling.
                    newsPage++;
                    getData(newsPage);
                }
            };
            mNewsRecyclerView.addOnScrollListener(scrollListener);
            // The first request is for page 0.
            getData(newsPage);
        } else {
            Util.makeToast(NewsActivity.this, Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
        }
    }

    private void getData(int page) {
        mApiInterface.getNews(page).enqueue(new Callback<News>() {
            @Override
            public void onResponse(Call<News> call, Response<News> response) {
                mProgressBar.setVisibility(View.GONE);
                if (response.isSuccessful()) {
                    News news = response.body();
                    if (news.getSuccess()) {
                        // Every returned item is appended. Example: 20 shown and 10 returned
                        // reports an insert starting at 20 with count 10.
                        int sizeBefore = newsList.size();
                        newsList.addAll(news.getNews());
                        newsItemsAdapter.notifyItemRangeInserted(sizeBefore, newsList.size() - sizeBefore);
                    } else {
                        // When the server reports failure, its first error text is shown.
                        Util.showErrorMessageDialog(NewsActivity.this, news.getErrors().get(0), false);
                    }
                } else {
                    try {
                        // An HTTP error shows the raw error body, or a generic message when
                        // reading the body throws.
                        Util.showErrorMessageDialog(NewsActivity.this, response.errorBody().string(), false);
                    } catch (IOException e) {
                        Util.showErrorMessageDialog(NewsActivity.this, getString(R.string.unknownError_text), false);
                    }
                }
            }

            @Override
            public void onFailure(Call<News> call, Throwable t) {
                mProgressBar.setVisibility(View.GONE);
                // Failures are split by current connectivity: a toast when offline, the exception
                // message in a dialog otherwise.
                if (!Util.isThereInternetConnectivity(NewsActivity.this)) {
                    Util.makeToast(NewsActivity.this, Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                } else {
                    Util.showErrorMessageDialog(NewsActivity.this, t.getMessage(), false);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first. MainActivity is then started for notification
        // launches, so back from such a launch lands on the main screen.
        super.onBackPressed();
        if (isFromNotification) {
            startActivity(new Intent(NewsActivity.this, MainActivity.class));
        }
    }

}
