/*
 * Lists the jobs of one category page by page, fetching them through Retrofit calls on
 * APIInterface and showing them in a RecyclerView inside a NestedScrollView. onCreate wires the
 * views, reads the category from the intent and requests page 0. Scrolling to the bottom of the
 * scroll view requests the next page, and submitting or closing the search restarts from page 0.
 * getData is the only place that adds fetched jobs to jobItemsList, which the adapter shares, so
 * each change to the list is followed by an adapter notification. The ItemsPage, loading and
 * isThereMoreData fields together decide when another page may be asked for.
 */
package net.dorrerex.antepguide.UI.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import net.dorrerex.antepguide.API.APIClient;
import net.dorrerex.antepguide.API.APIInterface;
import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.Modules.Job;
import net.dorrerex.antepguide.R;
import net.dorrerex.antepguide.UI.Adapters.JobItemsAdapter;
import net.dorrerex.antepguide.UI.Fragments.GuideHomeFragment;
import net.dorrerex.antepguide.UI.Fragments.JobRequestDetailFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity that shows items of {@link #categoryName}
 * It receives {@link #categoryName} and {@link #categoryId} through the intent extras
 */

public class JobCategoryItemsActivity extends AppCompatActivity
{

    private RecyclerView mJobProductRecyclerView;
    private JobItemsAdapter adapter;
    private APIInterface mApiInterface;
    private List<Job.Data> jobItemsList;
    private ProgressBar mProgressBar;
    /**
     * Zero-based page index sent to the API; the scroll listener increments it, and search submit
     * or close resets it to 0.
     */
    private int ItemsPage=0;
    private NestedScrollView mScrollView;
    private SearchView mSearchView;
    /**
     * Null means no search filter; getData compares the query each answer was made for against
     * this field.
     */
    private String searchQuery ;
    private String categoryName="";
    private int categoryId=0;
    /**
     * Set once a scroll-triggered load happens; it decides whether an empty page means end of list
     * (toast) or no results (cleared list and empty view).
     */
    private boolean isInScroll ;
    /**
     * Set false when a page comes back empty, which stops scroll loads until a later non-empty
     * page sets it true again.
     */
    private boolean isThereMoreData=true;
    /**
     * True while a page request is pending, so the scroll listener asks for one page at a time.
     */
    private boolean loading;
    private LinearLayout mEmptyView;
    //    image slider stuff
    private TimerTask mTimerTask;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_jobitems_activity);




       mApiInterface = APIClient.getClient().create(APIInterface.class);
        jobItemsList =new ArrayList<>();
        mScrollView=findViewById(R.id.scrollView);
        mSearchView=findViewById(R.id.job_search_view);
        searchQuery=null;
        mEmptyView=findViewById(R.id.empty_view);
        mProgressBar=findViewById(R.id.categoryItems_progress);
        mJobProductRecyclerView =findViewById(R.id.categoryItems_recyclerView);
        // The adapter is given jobItemsList itself, so the additions and clears made in getData
        // must be followed by a notify call for the rows to match.
        adapter=new JobItemsAdapter(this,jobItemsList);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        //set up the RecyclerView with linearLayoutManager
        mJobProductRecyclerView.setLayoutManager(linearLayoutManager);
        // With nested scrolling off, the outer NestedScrollView does the scrolling, which is why
        // the bottom is detected on the scroll view and not on the RecyclerView.
        mJobProductRecyclerView.setNestedScrollingEnabled(false);
        mJobProductRecyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new JobItemsAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(int position)
            {
                // The position indexes jobItemsList directly, which matches the adapter rows
                // because both use the same list.
                Job.Data  data =jobItemsList.get(position);

                JobRequestDetailFragment jobRequestDetailFragment=new JobRequestDetailFragment();
                Bundle bundle=new Bundle();

                bundle.putString("jobTitle",data.getTitle());
                bundle.putString("jobCorporate",data.getCorporate());
                bundle.putString("jobPhone",data.getPhoneNumber());
                bundle.putString("jobEmail",data.getEmail());
                bundle.putString("jobDesc",data.getDesc());

                bundle.putString("job_time_span",data.getTimeSpanOfCreateDate());

                jobRequestDetailFragment.setArguments(bundle);
                jobRequestDetailFragment.show(getSupportFragmentManager(),"JobRequestDetailFragment");

            }
        });

        // Without an intent, no listener is attached and nothing is loaded; only a toast is shown.
        final Intent intent=getIntent();
        if(intent!=null)
        {
            //get category title
            categoryName = intent.getStringExtra("category_title");
            //get category id
            categoryId = intent.getIntExtra("category_id",0);

            //set action bar text to category name
            Util.toolBarStuff(JobCategoryItemsActivity.this,categoryName);
            //initial slider stuff
            Util.renderImageSlides(null,this,mTimerTask, GuideHomeFragment.slides);

            // The progress bar is shown before the first request and hidden again in either
            // callback.
            mProgressBar.setVisibility(View.VISIBLE);
            mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    // The last child holds the content; diff is its bottom minus the viewport's
                    // bottom edge, e.g. bottom 2000, height 800, scrollY 1200 gives 0. Only an
                    // exact 0 counts as the bottom.
                    View view = mScrollView.getChildAt(mScrollView.getChildCount() - 1);
                    int diff = (view.getBottom() - (mScrollView.getHeight() + mScrollView
                            .getScrollY()));

                    if (diff == 0)
                    {
                        // reached the bottom: load the next page
                        isInScroll=true;
                        // Without the loading check, repeated scroll events at the bottom would
                        // fire several requests for consecutive pages before the first answer
                        // arrives.
                        if(isThereMoreData && !loading){
                            mProgressBar.setVisibility(View.VISIBLE);
                            ItemsPage++;
                            getData(ItemsPage,categoryId,searchQuery);
                        }


                    }
                }
            });

            //load the first page
            getData(ItemsPage,categoryId,searchQuery);
        }
        else
        {
            Util.makeToast(JobCategoryItemsActivity.this,Gravity.CENTER,getString(R.string.unknownError_text), Toast.LENGTH_SHORT);

        }

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // Search restarts paging with the new query; the list is cleared before the
                // request so the results start from the top.
                searchQuery=query;
                ItemsPage=0;
                isInScroll=false;

                jobItemsList.clear();
                adapter.notifyDataSetChanged();
                getData(ItemsPage,categoryId,searchQuery);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                return false;
            }
        });

        mSearchView.setOnCloseListener(new SearchView.OnCloseListener()
        {
            @Override
            public boolean onClose()
            {
                // Closing the search drops the filter (null) and reloads page 0 of the whole
                // category.
                ItemsPage=0;
                searchQuery=null;
                jobItemsList.clear();
                adapter.notifyDataSetChanged();
                getData(ItemsPage,categoryId,searchQuery);
                return false;
            }
        });

        mSearchView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping anywhere on the collapsed search view expands it.
                mSearchView.setIconified(false);
            }
        });

    }

    //method that helps to populate data to categories
    private void getData(int ItemsPage,int category_id,final String searchQueryText)
    {
        // Set before the request is queued and cleared in both onResponse and onFailure.
        loading=true;
        mApiInterface.getJobProductsPerCategory(ItemsPage,category_id,searchQueryText).enqueue(new Callback<Job>()
        {
            @Override
            public void onResponse(@NonNull Call<Job> call, @NonNull Response<Job> response)
            {
                loading=false;
                // An answer for a query that is no longer the current one is dropped.
                if(!TextUtils.equals(searchQueryText, JobCategoryItemsActivity.this.searchQuery)) return;
                mProgressBar.setVisibility(View.GONE);
                if(response.isSuccessful())
                {
                    Job newData=response.body();
                    if(newData.getSuccess())
                    {
                        // An empty page ends paging; the isInScroll choice below separates the end
                        // of a scrolled list from a search or category with no results.
                        if(newData.getDataList().size()==0)
                        {
                            isThereMoreData=false;
                            // The toast text is passed as a Unicode-escaped string.
                            if(isInScroll)
                                Util.makeToast(JobCategoryItemsActivity.this,Gravity.CENTER,"\u0644\u0627 \u064a\u0648\u062c\u062f \u0645\u0632\u064a\u062f \u0645\u0646 \u0627\u0644\u0639\u0646\u0627\u0635\u0631", Toast.LENGTH_SHORT);
                            else
                            {
                                jobItemsList.clear();
                                adapter.notifyDataSetChanged();
                                renderEmptyViewStuff();
                            }

                        }
                        else
                        {
                            isThereMoreData=true;
                            int sizeBefore=jobItemsList.size();
                            for(int i=0;i< newData.getDataList().size();i++)
                            {

                                // Only approved jobs with job type 0 are kept, so a page can add
                                // fewer rows than it returned, even none, while isThereMoreData
                                // stays true.
                                if(newData.getDataList().get(i).isApproved() && newData.getDataList().get(i).getJobType()==0)
                                    jobItemsList.add(newData.getDataList().get(i));
                            }

                            // Only the appended range is announced: with 20 rows before and 3
                            // kept, positions 20 to 22 are inserted.
                            adapter.notifyItemRangeInserted(sizeBefore, jobItemsList.size()-sizeBefore);

                            // The empty view is rechecked here too because the filter above may
                            // have kept nothing.
                            renderEmptyViewStuff();

                        }

                    }
                    else
                    {

                       // Only the first entry of the error list is shown.
                       Util.showErrorMessageDialog(JobCategoryItemsActivity.this,newData.getErrors().get(0),false);

                    }
                }
                else
                {
                    try
                    {
                        // string() reads the raw error body text and may throw IOException, which
                        // falls back to the generic error text.
                        String error_message=response.errorBody().string();
                        Util.showErrorMessageDialog(JobCategoryItemsActivity.this,error_message,false);
                    }
                    catch (IOException e)
                    {
                        Util.showErrorMessageDialog(JobCategoryItemsActivity.this,getString(R.string.unknownError_text),false);
                    }

                }

            }

            @Override
            public void onFailure(@NonNull Call<Job> call, @NonNull Throwable t)
            {
                loading=false;
                mProgressBar.setVisibility(View.GONE);
                // Connectivity is checked to tell an offline device (toast) from other failures,
                // where the throwable's message is shown in a dialog.
                if(!Util.isThereInternetConnectivity(JobCategoryItemsActivity.this))
                    Util.makeToast(JobCategoryItemsActivity.this,Gravity.CENTER,getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                else
                    Util.showErrorMessageDialog(JobCategoryItemsActivity.this,t.getMessage(),false);

            }
        });


    }

    private void renderEmptyViewStuff()
    {
        // The empty view follows the adapter's row count, which counts the same list that getData
        // fills.
        if(adapter.getItemCount()==0)
            mEmptyView.setVisibility(View.VISIBLE);
        else
            mEmptyView.setVisibility(View.GONE);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The timer task runs again on resume only if one has been set.
        if(mTimerTask!=null)
        mTimerTask.run();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The timer task is cancelled if set, and the adapter's own onDestroy is called when the
        // activity is destroyed.
        if(mTimerTask!=null)
            mTimerTask.cancel();
        adapter.onDestroy();
    }
}
