/*
 * Builds a guide home screen: a banner slider, a strip of up to six categories plus an extra
 * entry, a paged slider of distinctive items with dot indicators, and a list of recently added
 * products. onCreateView wires the views and, only when a connection is available, starts four
 * independent Retrofit requests. Each request's callback fills a list field and then rebuilds the
 * matching adapter. Every callback returns early when the fragment is no longer added. A shared
 * progress dialog is opened before the requests and is closed only by the products request.
 * onAttach must run first, because mContext is used when the views are built.
 */
package net.dorrerex.antepguide.UI.Fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import net.dorrerex.antepguide.API.APIClient;
import net.dorrerex.antepguide.API.APIInterface;
import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.Modules.Banner;
import net.dorrerex.antepguide.Modules.Category;
import net.dorrerex.antepguide.Modules.Guide;
import net.dorrerex.antepguide.R;
import net.dorrerex.antepguide.UI.Activities.CategoriesActivity;
import net.dorrerex.antepguide.UI.Activities.GuideProductDetailActivity;
import net.dorrerex.antepguide.UI.Activities.SubCategoriesActivity;
import net.dorrerex.antepguide.UI.Adapters.GuidHorizontalItemsAdapter;
import net.dorrerex.antepguide.UI.Adapters.GuidSamplesSliderAdapter;
import net.dorrerex.antepguide.UI.Adapters.GuideProductsAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GuideHomeFragment extends Fragment {
    private View rootView;
    private TextView mTextMessage, mAllCategoriesTextView;
    private RelativeLayout mSlidingImagesView;
    private ImageView mNextImageView, mBackImageView;
    private RecyclerView mLastAddingRecyclerView, mGuidItemsHorizontalRecyclerView;
    private ViewPager mSlideViewPager1, mSlideViewPager2;
    private Context mContext;
    private FragmentActivity listener;
    private LinearLayout mDotsLayout1, mDotsLayout2, mGuidDepartmentsView;
    private TextView[] mDots1, mDots2;
    /**
     * Static, so it is shared by every instance of this fragment; onCreateView resets it to an
     * empty list, and a successful banner reply then replaces it.
     */
    public static List<Banner.Data> slides;
    private TimerTask mTimerTask;
    private FrameLayout mGuidSampleItems;
    private View mLine1;
    private List<Guide.Data> guideLastAddingItems;
    private List<Guide.Data> guideSamplesItems;
    private List<Category.Data> guideCategories, someGuideCategories;
    private ProgressDialog mProgressDialog;
    private APIInterface mApiInterface;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // listener is set only when the host context is an Activity, and onDetach sets it back to
        // null.
        if (context instanceof Activity) listener = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.guide_home_fragment, container, false);
        // The lists are recreated on every view creation, so a rebuilt view starts empty until the
        // requests below answer.
        slides = new ArrayList<>();
        mTextMessage = rootView.findViewById(R.id.message);
        mAllCategoriesTextView = rootView.findViewById(R.id.guid_all_departments_textView);
        mSlidingImagesView = rootView.findViewById(R.id.sliding_relativeLayout);
        mNextImageView = rootView.findViewById(R.id.next_img);
        mBackImageView = rootView.findViewById(R.id.back_img);
        mLastAddingRecyclerView = rootView.findViewById(R.id.last_adding_recyclerView);
        mGuidItemsHorizontalRecyclerView = rootView.findViewById(R.id.guid_items_recyclerView);
        mGuidDepartmentsView = rootView.findViewById(R.id.guid_departments_linearLayout);
        mSlideViewPager1 = rootView.findViewById(R.id.slideViewPager);
        mDotsLayout1 = rootView.findViewById(R.id.dotsLayout);
        mSlideViewPager2 = rootView.findViewById(R.id.slideViewPager2);
        mDotsLayout2 = rootView.findViewById(R.id.dotsLayout2);
        mGuidSampleItems = rootView.findViewById(R.id.guide_samples_slide);
        mLine1 = rootView.findViewById(R.id.guide_line);
        mApiInterface = APIClient.getClient().create(APIInterface.class);
        guideLastAddingItems = new ArrayList<>();
        guideSamplesItems = new ArrayList<>();
        guideCategories = new ArrayList<>();
        someGuideCategories = new ArrayList<>();
        mAllCategoriesTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), CategoriesActivity.class);
                intent.putExtra("from", 0);
                startActivity(intent);
            }
        });
        mTextMessage.setText(R.string.last_addings_text);
        mSlidingImagesView.setVisibility(View.VISIBLE);
        mLastAddingRecyclerView.setVisibility(View.VISIBLE);
        mGuidDepartmentsView.setVisibility(View.VISIBLE);
        mGuidSampleItems.setVisibility(View.VISIBLE);
        mLine1.setVisibility(View.VISIBLE);
        // Attaches an adapter over the still empty someGuideCategories so the strip exists before
        // any reply; the categories callback calls this again with the filled list.
        renderGuidHorizontalItems();

        // only load data when a connection is available
        if (Util.isThereInternetConnectivity(mContext)) {
            // The pull-to-refresh listener is attached only when the device is online at creation
            // time, so offline the gesture reloads nothing.
            final SwipeRefreshLayout pullToRefresh = rootView.findViewById(R.id.pullToRefresh);
            pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    getGuideProducts(0);
                    // The spinner stops at once, not when the products reply arrives, because the
                    // request is asynchronous.
                    pullToRefresh.setRefreshing(false);
                }
            });
            getData();
        } else Util.makeToast(getContext(), Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
        return rootView;
    }

    // get all guide data
    private void getData() {
        // The four calls below only enqueue requests and return immediately, so their replies can
        // arrive in any order.
        showProgressDialog();
        getSlides();
        getGuideCategories();
        getDistinctiveItems();
        getGuideProducts(0);
    }

    // get all images of slider sites
    private void getSlides() {
        Call<Banner> call = mApiInterface.getSlides();
        call.enqueue(new Callback<Banner>() {
            @Override
            public void onResponse(Call<Banner> call, Response<Banner> response) {
                // Guards the getString and getContext calls below, which need an attached
                // fragment.
                if (!isAdded()) return;
                if (response.isSuccessful()) {
                    Banner mBanner = response.body();
                    if (mBanner.getSuccess()) {
                        slides = mBanner.getBanners();
                        Util.renderImageSlides(rootView, getActivity(), mTimerTask, slides);
                    } else Util.makeToast(getContext(), Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                } else Util.makeToast(getContext(), Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
            }

            @Override
            public void onFailure(Call<Banner> call, Throwable t) {
                if (!isAdded()) return;
                Util.makeToast(getContext(), Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
            }
        });
    }

    // get guide categories
    private void getGuideCategories() {
        // Cleared before the request so the strip holds only this reply's entries and not those of
        // an earlier call.
        someGuideCategories.clear();
        Call<Category> call = mApiInterface.getGuideCategories();
        call.enqueue(new Callback<Category>() {
            @Override
            public void onResponse(Call<Category> call, Response<Category> response) {
                if (!isAdded()) return;
                if (response.isSuccessful()) {
                    Category category = response.body();
                    if (category.getSuccess()) {
                        guideCategories = category.getCategories();
                        // The strip is filled only when there are more than six categories; with
                        // six or fewer it keeps the empty adapter. For example, 10 categories give
                        // the first 6 plus one extra entry, which makes 7 items.
                        if (guideCategories.size() > 6) {
                            for (int x = 0; x < 6; x++) {
                                someGuideCategories.add(guideCategories.get(x));
                            }
                            // The extra entry is built with a label and a local drawable; the
                            // click handler below sends entries that have a local image to the
                            // full categories screen.
                            someGuideCategories.add(new Category.Data("\u0627\u0644\u0645\u0632\u064a\u062f", R.drawable.ic_more_dots));
                            renderGuidHorizontalItems();
                        }
                    } else Util.showErrorMessageDialog(getActivity(), category.getErrors().get(0), false);
                } else {
                    try {
                        // Reading the raw error body can throw IOException, and in that case a
                        // generic unknown-error message is shown instead.
                        Util.showErrorMessageDialog(getActivity(), response.errorBody().string(), false);
                    } catch (IOException e) {
                        Util.showErrorMessageDialog(getActivity(), getString(R.string.unknownError_text), false);
                    }
                }
            }

            @Override
            public void onFailure(Call<Category> call, Throwable t) {
                if (!isAdded()) return;
                // A lost connection gives a short toast; any other failure shows the throwable's
                // message in a dialog.
                if (!Util.isThereInternetConnectivity(mContext))
                    Util.makeToast(getActivity(), Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                else Util.showErrorMessageDialog(getActivity(), t.getMessage(), false);
            }
        });
    }

    // get guide products
    private void getGuideProducts(int page) {
        // The list is emptied and any adapter already attached is notified, so old rows are
        // cleared before the new page is requested.
        guideLastAddingItems.clear();
        if (mLastAddingRecyclerView.getAdapter() != null) mLastAddingRecyclerView.getAdapter().notifyDataSetChanged();
        Call<Guide> call = mApiInterface.getGuideProducts(page);
        call.enqueue(new Callback<Guide>() {
            @Override
            public void onResponse(Call<Guide> call, Response<Guide> response) {
                if (!isAdded()) return;
                // The dialog shown by getData is closed here and in onFailure, on any products
                // answer, whatever the state of the other three requests.
                dismissProgressDialog();
                if (response.isSuccessful()) {
                    Guide guide = response.body();
                    if (guide.getSuccess()) {
                        // Keeps only entries that are approved and not featured. For example, a
                        // reply with 5 entries, 2 of them unapproved and 1 approved but featured,
                        // leaves 2 rows.
                        for (int x = 0; x < guide.getGuideData().size(); x++) {
                            Guide.Data data = guide.getGuideData().get(x);
                            if (data.isApproved() && !data.isFeatured()) {
                                guideLastAddingItems.add(data);
                            }
                        }
                        renderLastAddingStuff();
                    } else
                        Util.showErrorMessageDialog(getActivity(), guide.getErrors().get(0), false);
                } else {
                    try {
                        Util.showErrorMessageDialog(getActivity(), response.errorBody().string(), false);
                    } catch (IOException e) {
                        Util.showErrorMessageDialog(getActivity(), getString(R.string.unknownError_text), false);
                    }
                }
            }

            @Override
            public void onFailure(Call<Guide> call, Throwable t) {
                if (!isAdded()) return;
                dismissProgressDialog();
                if (!Util.isThereInternetConnectivity(mContext))
                    Util.makeToast(getActivity(), Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                else Util.showErrorMessageDialog(getActivity(), t.getMessage(), false);
            }
        });
    }

    // render horizontal categories and sub-categories
    private void renderGuidHorizontalItems() {
        // A new adapter is built on each call over the current someGuideCategories list.
        GuidHorizontalItemsAdapter adapter = new GuidHorizontalItemsAdapter(getContext(), someGuideCategories);
        final LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mGuidItemsHorizontalRecyclerView.setLayoutManager(horizontalLayoutManager);
        mGuidItemsHorizontalRecyclerView.setAdapter(adapter);
        mGuidItemsHorizontalRecyclerView.setNestedScrollingEnabled(false);
        // Each call adds one more touch listener to the same RecyclerView.
        disAllowInterceptTouchEventOfRecyclerView();
        adapter.setOnItemClickListener(new GuidHorizontalItemsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // position indexes someGuideCategories, the same list the adapter was built from.
                Category.Data category = someGuideCategories.get(position);
                // Entries with a local image open the full categories screen with the same extra
                // as the all-categories link. The other entries open their sub-categories, passing
                // the name and children as a parcelable list.
                if (category.getLocalImg() != null) {
                    Intent intent = new Intent(getContext(), CategoriesActivity.class);
                    intent.putExtra("from", 0);
                    startActivity(intent);
                } else {
                    Intent SubCatrgorieIntent = new Intent(getContext(), SubCategoriesActivity.class);
                    SubCatrgorieIntent.putExtra("from", 0);
                    SubCatrgorieIntent.putExtra("title", category.getCategoryName());
                    SubCatrgorieIntent.putParcelableArrayListExtra("subCategories", category.getChildrenItems());
                    startActivity(SubCatrgorieIntent);
                }
            }
        });
    }

    private void disAllowInterceptTouchEventOfRecyclerView() {
        mGuidItemsHorizontalRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                int action = e.getAction();
                switch (action) {
                    case MotionEvent.ACTION_MOVE:
                        // On a drag, asks the ancestor views not to intercept touches, so
                        // horizontal swipes on the strip are not taken over by the enclosing
                        // vertical scrolling or pull-to-refresh.
                        rv.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                }
                // Returning false leaves the touch to the RecyclerView's own scrolling; this
                // listener only changes what the parents do.
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });
    }

    // render distinctive items in viewPager
    private void renderDistinctiveSlidingItems() {
        GuidSamplesSliderAdapter adapter = new GuidSamplesSliderAdapter(getActivity(), guideSamplesItems);
        // 40 pixels is the fallback margin, used only if converting 16 dp to pixels throws.
        int pageMargin = 40;
        try {
            pageMargin = Util.convertDip2Pixels(mContext, 16);
        } catch (Exception e) {
        }
        mSlideViewPager1.setPageMargin(pageMargin);
        mSlideViewPager1.setAdapter(adapter);
        // One dot per distinctive item. The array is recreated here, and viewListener1 reads the
        // field again on every page change.
        mDots1 = new TextView[guideSamplesItems.size()];
        addDotsIndicator(mDotsLayout1, mDots1, 0);
        // Adds a listener on each successful distinctive-items reply; there is one reply per
        // getData call.
        mSlideViewPager1.addOnPageChangeListener(viewListener1);
    }

    // get distinctive guide products
    private void getDistinctiveItems() {
        // Cleared before the request so addAll in the callback does not append to an earlier
        // result.
        guideSamplesItems.clear();
        Call<Guide> call = mApiInterface.getGuideDistinctiveProducts(true, 6);
        call.enqueue(new Callback<Guide>() {
            @Override
            public void onResponse(Call<Guide> call, Response<Guide> response) {
                if (!isAdded()) return;
                if (response.isSuccessful()) {
                    Guide guide = response.body();
                    if (guide.getSuccess()) {
                        guideSamplesItems.addAll(guide.getGuideData());
                        renderDistinctiveSlidingItems();
                    } else
                        Util.showErrorMessageDialog(getActivity(), guide.getErrors().get(0), false);
                } else {
                    try {
                        Util.showErrorMessageDialog(getActivity(), response.errorBody().string(), false);
                    } catch (IOException e) {
                        Util.showErrorMessageDialog(getActivity(), getString(R.string.unknownError_text), false);
                    }
                }
            }

            @Override
            public void onFailure(Call<Guide> call, Throwable t) {
                if (!isAdded()) return;
                if (!Util.isThereInternetConnectivity(mContext))
                    Util.makeToast(getActivity(), Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                else Util.showErrorMessageDialog(getActivity(), t.getMessage(), false);
            }
        });
    }

    // to add dots
    private void addDotsIndicator(LinearLayout dotsLayout, TextView[] mDots, int selectedIndex) {
        // Old dots are removed so each call redraws the whole row instead of adding to it.
        dotsLayout.removeAllViews();
        for (int x = 0; x < mDots.length; x++) {
            // Every dot is recreated in the grey line color, and then only the selected one is
            // recolored orange.
            mDots[x] = new TextView(mContext);
            mDots[x].setText(Html.fromHtml("&#8226"));
            mDots[x].setTextSize(30);
            mDots[x].setPadding(2, 0, 2, 0);
            mDots[x].setTextColor(mContext.getResources().getColor(R.color.line_color));
            dotsLayout.addView(mDots[x]);
        }
        // The length check avoids indexing an empty array when there are no items. selectedIndex
        // must be below the array length; for example, with 4 items and page 2 selected, dots 0, 1
        // and 3 are grey and dot 2 is orange.
        if (mDots.length > 0) mDots[selectedIndex].setTextColor(mContext.getResources().getColor(R.color.logo_orange_color));
    }

    // for last-add stuff
    private void renderLastAddingStuff() {
        // A new adapter is built for each products reply over guideLastAddingItems.
        GuideProductsAdapter adapter = new GuideProductsAdapter(getContext(), guideLastAddingItems);
        final LinearLayoutManager mLinearLayout = new LinearLayoutManager(getContext());
        mLastAddingRecyclerView.setHasFixedSize(true);
        mLastAddingRecyclerView.setNestedScrollingEnabled(false);
        mLastAddingRecyclerView.setLayoutManager(mLinearLayout);
        mLastAddingRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mLastAddingRecyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new GuideProductsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // position indexes guideLastAddingItems, the list this adapter was built from.
                Guide.Data mGuideLastAddingItem = guideLastAddingItems.get(position);
                Intent detailsIntent = new Intent(getContext(), GuideProductDetailActivity.class);
                detailsIntent.putExtra("title", mGuideLastAddingItem.getTitle());
                detailsIntent.putExtra("address", mGuideLastAddingItem.getAddress());
                detailsIntent.putExtra("phone", mGuideLastAddingItem.getPhoneNumber());
                detailsIntent.putExtra("mobile", mGuideLastAddingItem.getMobileNumber());
                detailsIntent.putExtra("email", mGuideLastAddingItem.getEmail());
                detailsIntent.putExtra("desc", mGuideLastAddingItem.getDesc());
                detailsIntent.putExtra("facebook", mGuideLastAddingItem.getFacebook());
                detailsIntent.putExtra("whataapp", mGuideLastAddingItem.getWhatsApp());
                detailsIntent.putExtra("intagram", mGuideLastAddingItem.getInstagram());
                detailsIntent.putExtra("youtube", mGuideLastAddingItem.getYoutube());
                detailsIntent.putExtra("twitter", mGuideLastAddingItem.getTwitter());
                detailsIntent.putExtra("isPremiumUser", mGuideLastAddingItem.isPremiumUser());
                detailsIntent.putExtra("website", mGuideLastAddingItem.getWebSite());
                detailsIntent.putExtra("video_id", mGuideLastAddingItem.getYoutubeVideoId());
                // Coordinates are added only when a location exists; index 0 goes out as "lat" and
                // index 1 as "long". Otherwise the detail screen gets no coordinate extras.
                if (mGuideLastAddingItem.getLocation() != null) {
                    detailsIntent.putExtra("long", mGuideLastAddingItem.getLocation()[1]);
                    detailsIntent.putExtra("lat", mGuideLastAddingItem.getLocation()[0]);
                }
                // The images extra is likewise added only when the array is non-null.
                if (mGuideLastAddingItem.getImagesAsArray() != null) {
                    detailsIntent.putExtra("images_array", mGuideLastAddingItem.getImagesAsArray());
                }
                startActivity(detailsIntent);
            }
        });
    }

    // updates the dots of the distinctive items slider
    ViewPager.OnPageChangeListener viewListener1 = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            addDotsIndicator(mDotsLayout1, mDots1, position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Runs the task's body directly on the calling thread if a task is set.
        if (mTimerTask != null)
            mTimerTask.run();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling here and again in onDestroy stops the task from running after the view or the
        // fragment is gone.
        if (mTimerTask != null)
            mTimerTask.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTimerTask != null)
            mTimerTask.cancel();
        // Dismissing here keeps the dialog from staying attached to the activity's window after
        // the fragment is destroyed.
        dismissProgressDialog();
    }

    private void showProgressDialog() {
        // The dialog is created once and reused. It cannot be cancelled by the user, so it stays
        // up until dismissProgressDialog runs.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getContext());
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage(getString(R.string.progress_dialog_message));
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.show();
    }

    private void dismissProgressDialog() {
        // Checks that the dialog exists and is showing, so calls from onRefresh or onDestroy when
        // nothing is open do nothing.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
