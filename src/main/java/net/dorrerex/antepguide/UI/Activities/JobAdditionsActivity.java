/*
 * Lists the signed-in user's own job posts, fetched page by page with a stored access token, and
 * lets the user open one for editing. onCreate wires the RecyclerView to a JobItemsAdapter over
 * the shared jobItemsList. Only when the device is online does it request the first page and
 * install an endless-scroll listener that asks for more pages as the user scrolls. Each successful
 * reply appends to jobItemsList, tells the adapter which range was inserted, and toggles the empty
 * view.
 */
package net.dorrerex.antepguide.UI.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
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
import net.dorrerex.antepguide.Modules.Job;
import net.dorrerex.antepguide.R;
import net.dorrerex.antepguide.UI.Adapters.JobItemsAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class JobAdditionsActivity extends AppCompatActivity {


    private JobItemsAdapter adapter;
    /**
     * Created here and handed to the adapter by reference, so items appended in getData appear
     * once the range is notified; positions given to onItemClick index into this list.
     */
    private List<Job.Data> jobItemsList;
    private APIInterface mApiInterface;

    private RecyclerView mJobProductRecyclerView;
    private EndlessRecyclerViewScrollListener scrollListener;
    private ProgressBar mProgressBar;
    public SharedPreferences mUserInfo;
    /**
     * Starts at 0 for the first request and is incremented on each load-more call.
     */
    private int ItemsPage = 0;
    private LinearLayout mEmptyView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_additions_activity);
        Util.toolBarStuff(this, getResources().getString(R.string.job_additions_text));

        mApiInterface = APIClient.getClient().create(APIInterface.class);
        jobItemsList = new ArrayList<>();
        mEmptyView = findViewById(R.id.empty_view);
        mUserInfo = getSharedPreferences("userInfo", MODE_PRIVATE);
        mProgressBar = findViewById(R.id.progress);
        mJobProductRecyclerView = findViewById(R.id.jobAdditions_recyclerView);
        adapter = new JobItemsAdapter(this, jobItemsList);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mJobProductRecyclerView.setLayoutManager(linearLayoutManager);
        mJobProductRecyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new JobItemsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {

                // Copies the tapped item's fields into extras for EditJobItemActivity, then
                // finishes this screen, so returning does not show the old list.
                final Job.Data data = jobItemsList.get(position);
                final Intent intent = new Intent(JobAdditionsActivity.this, EditJobItemActivity.class);
                intent.putExtra("jobId", data.getId());
                intent.putExtra("jobTitle", data.getTitle());
                intent.putExtra("jobCorporate", data.getCorporate());
                intent.putExtra("jobPhone", data.getPhoneNumber());
                intent.putExtra("jobEmail", data.getEmail());
                intent.putExtra("jobDesc", data.getDesc());
                intent.putExtra("jobCategory", data.getJobCategory());
                intent.putExtra("jobCategoryId", data.getJobCategoryId());
                startActivity(intent);
                finish();
            }
        });

        // check network connectivity first.
        if (Util.isThereInternetConnectivity(this)) {
            mProgressBar.setVisibility(View.VISIBLE);
            scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    ItemsPage++;
                    // The page sent is the listener's own page argument, not ItemsPage.
                    getData(page);
                }
            };
            mJobProductRecyclerView.addOnScrollListener(scrollListener);
            // The first page is requested with ItemsPage still at 0.
            getData(ItemsPage);
        }
    }

    private void getData(final int page) {
        // The access token from userInfo preferences is sent prefixed with "Bearer ", along with
        // the requested page number.
        mApiInterface.getUserJobProducts("Bearer " + mUserInfo.getString("accessToken", ""), page).
                enqueue(new Callback<Job>() {
                    @Override
                    public void onResponse(Call<Job> call, Response<Job> response) {
                        mProgressBar.setVisibility(View.GONE);
                        if (response.isSuccessful()) {
                            final Job job = response.body();
                            if (job.getSuccess()) {
                                // With 10 items present and 10 received, this notifies the
                                // insertion of positions 10 to 19, so the earlier rows are not
                                // rebound.
                                int sizeBefore = jobItemsList.size();
                                jobItemsList.addAll(job.getDataList());
                                adapter.notifyItemRangeInserted(sizeBefore, job.getDataList().size());
                                // Runs after each successful page, including one that adds
                                // nothing.
                                renderEmptyViewStuff();
                            } else
                                //Error callback app server...
                                Util.showErrorMessageDialog(JobAdditionsActivity.this,
                                        job.getErrors().get(0), false);
                        } else {
                            // error case
                            try {
                                Util.showErrorMessageDialog(JobAdditionsActivity.this,
                                        response.errorBody().string(), false);
                            } catch (IOException e) {
                                Util.showErrorMessageDialog(JobAdditionsActivity.this,
                                        getString(R.string.unknownError_text), false);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Job> call, Throwable e) {
                        //progress hiding
                        mProgressBar.setVisibility(View.GONE);
                        if (!Util.isThereInternetConnectivity(JobAdditionsActivity.this))
                            //No connectivity case
                            Util.makeToast(JobAdditionsActivity.this, Gravity.CENTER, getString(R.string.network_dialog_title),
                                    Toast.LENGTH_LONG);
                        else
                            //onFailure case
                            Util.showErrorMessageDialog(JobAdditionsActivity.this, e.getMessage(), false);
                    }
                });
    }

    /**
     * this method's responsible for handling the empty view thing if there's not job.
     */
    private void renderEmptyViewStuff() {
        // The empty view shows only while the adapter reports zero items.
        if (adapter.getItemCount() == 0)
            mEmptyView.setVisibility(View.VISIBLE);
        else
            mEmptyView.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Forwards the destroy event to the adapter after the activity's own teardown.
        adapter.onDestroy();
    }
}
