package net.dorrerex.antepguide.Common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.dorrerex.antepguide.Modules.Banner;
import net.dorrerex.antepguide.R;
import net.dorrerex.antepguide.UI.Activities.LogInActivity;
import net.dorrerex.antepguide.UI.Activities.MainActivity;
import net.dorrerex.antepguide.UI.Activities.PersonalProfileActivity;
import net.dorrerex.antepguide.UI.Activities.ProfileActivity;

/**
 * Helpers shared by the screens: toolbar setup, dialogs, toasts, the connectivity check and the
 * banner slider.
 */
public class Util {

    private static final long SLIDE_PERIOD_MS = 4000;

    private Util() {
    }

    /**
     * Dims the view while it is pressed. The touch is not consumed, so clicks still happen.
     */
    public static void buttonEffect(View button) {
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // A view that takes no clicks gets no ACTION_UP, so it is not dimmed.
                        if (v.isClickable())
                            v.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1.0f);
                        break;
                }
                return false;
            }
        });
    }

    public static int convertDip2Pixels(Context context, int dip) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Arabic text for the time since the given creation instant (epoch milliseconds), such as
     * "منذ 3 ساعات". An absent time (0 or less) gives an empty text.
     */
    public static String getTimeSpanFromCreateItem(long createdDateMs) {
        if (createdDateMs <= 0)
            return "";
        long seconds = Math.max(0, (System.currentTimeMillis() - createdDateMs) / 1000);
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        if (minutes < 1)
            return "منذ لحظات";
        if (hours < 1)
            return "منذ " + arabicCount(minutes, "دقيقة", "دقيقتين", "دقائق", "دقيقة");
        if (days < 1)
            return "منذ " + arabicCount(hours, "ساعة", "ساعتين", "ساعات", "ساعة");
        if (days < 30)
            return "منذ " + arabicCount(days, "يوم", "يومين", "أيام", "يوماً");
        if (days < 365)
            return "منذ " + arabicCount(days / 30, "شهر", "شهرين", "أشهر", "شهراً");
        return "منذ " + arabicCount(days / 365, "سنة", "سنتين", "سنوات", "سنة");
    }

    // Arabic counted noun: 1 and 2 have their own forms, 3-10 take the plural, 11 and up the
    // singular after the number.
    private static String arabicCount(long count, String one, String two, String few, String many) {
        if (count == 1)
            return one;
        if (count == 2)
            return two;
        if (count <= 10)
            return count + " " + few;
        return count + " " + many;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null)
            return;
        View view = activity.getCurrentFocus();
        if (view == null)
            view = new View(activity);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isThereInternetConnectivity(Context context) {
        if (context == null)
            return false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return false;
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static void makeToast(Context context, int gravity, String text, int duration) {
        if (context == null)
            return;
        Toast toast = Toast.makeText(context, text, duration);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    /**
     * Fills the banner slider found in root, or in the activity when root is null: one page per
     * banner, dots, next/back arrows and a page change every few seconds. A tap on a page opens
     * its link. The timer stops when the activity finishes; a later call on the same slider
     * replaces it. The task argument is not used: a new timer task is made here, and the
     * caller's field cannot be set from this method.
     */
    public static void renderImageSlides(@Nullable View root, final Activity activity, TimerTask task, List<Banner.Data> slides) {
        if (activity == null || activity.isFinishing() || slides == null || slides.isEmpty())
            return;
        final ViewPager viewPager = (root != null) ? root.findViewById(R.id.slideViewPager2) : activity.findViewById(R.id.slideViewPager2);
        final LinearLayout dotsLayout = (root != null) ? root.findViewById(R.id.dotsLayout2) : activity.findViewById(R.id.dotsLayout2);
        ImageView nextImageView = (root != null) ? root.findViewById(R.id.next_img) : activity.findViewById(R.id.next_img);
        ImageView backImageView = (root != null) ? root.findViewById(R.id.back_img) : activity.findViewById(R.id.back_img);
        if (viewPager == null)
            return;

        final List<Banner.Data> banners = new ArrayList<>(slides);
        final int count = banners.size();
        viewPager.setAdapter(new BannerSliderAdapter(activity, banners));
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                addDots(activity, dotsLayout, count, position);
            }
        });
        addDots(activity, dotsLayout, count, 0);

        if (nextImageView != null) {
            nextImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % count, true);
                }
            });
        }
        if (backImageView != null) {
            backImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem((viewPager.getCurrentItem() - 1 + count) % count, true);
                }
            });
        }

        // One timer per slider: a timer left from an earlier call is stopped.
        Object oldTimer = viewPager.getTag(R.id.slideViewPager2);
        if (oldTimer instanceof Timer)
            ((Timer) oldTimer).cancel();
        if (count < 2)
            return;
        final Timer timer = new Timer(true);
        viewPager.setTag(R.id.slideViewPager2, timer);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    timer.cancel();
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (viewPager.getAdapter() != null && viewPager.getWindowToken() != null)
                            viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % count, true);
                    }
                });
            }
        }, SLIDE_PERIOD_MS, SLIDE_PERIOD_MS);
    }

    private static void addDots(Context context, LinearLayout dotsLayout, int count, int selected) {
        if (dotsLayout == null)
            return;
        dotsLayout.removeAllViews();
        for (int i = 0; i < count; i++) {
            TextView dot = new TextView(context);
            dot.setText("•");
            dot.setTextSize(30);
            dot.setTextColor(ContextCompat.getColor(context, i == selected ? R.color.logo_orange_color : R.color.line_color));
            dotsLayout.addView(dot);
        }
    }

    private static class BannerSliderAdapter extends PagerAdapter {

        private final Activity mActivity;
        private final List<Banner.Data> mBanners;

        BannerSliderAdapter(Activity activity, List<Banner.Data> banners) {
            mActivity = activity;
            mBanners = banners;
        }

        @Override
        public int getCount() {
            return mBanners.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            final Banner.Data banner = mBanners.get(position);
            ImageView imageView = new ImageView(mActivity);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Picasso.get().load(banner.getImage()).fit().centerCrop()
                    .placeholder(R.color.colorPrimaryDark)
                    .error(R.color.line_color)
                    .into(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = banner.getUrl();
                    if (TextUtils.isEmpty(url))
                        return;
                    Uri uri = Uri.parse(url.trim());
                    if (uri.getScheme() == null)
                        uri = Uri.parse("http://" + url.trim());
                    try {
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException e) {
                        makeToast(mActivity, Gravity.CENTER, "لا يوجد تطبيق لفتح هذا الرابط", Toast.LENGTH_SHORT);
                    }
                }
            });
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            Picasso.get().cancelRequest((ImageView) object);
            container.removeView((View) object);
        }
    }

    public static void showAuthorizationRequiredDialog(final Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed())
            return;
        new AlertDialog.Builder(activity)
                .setTitle("تسجيل الدخول مطلوب")
                .setMessage("يجب عليك تسجيل الدخول أولاً للقيام بهذه العملية")
                .setPositiveButton("تسجيل الدخول", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(activity, LogInActivity.class));
                    }
                })
                .setNegativeButton("إلغاء", null)
                .show();
    }

    /**
     * One-button message dialog. With finishActivity true, the activity is finished when the
     * dialog closes (OK or back).
     */
    public static void showErrorMessageDialog(final Activity activity, String message, final boolean finishActivity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed())
            return;
        if (message == null)
            message = activity.getString(R.string.unknownError_text);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(activity.getString(R.string.ok_text), null);
        if (finishActivity) {
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    activity.finish();
                }
            });
        }
        builder.show();
    }

    /**
     * Sets R.id.my_toolbar as the action bar with the title (may be null) and an up arrow that
     * finishes the activity.
     */
    public static void toolBarStuff(final AppCompatActivity activity, String title) {
        Toolbar toolbar = setUpToolbar(activity, title);
        if (toolbar == null)
            return;
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }

    /**
     * Like toolBarStuff, but the up arrow also opens a screen after finishing: MainActivity,
     * ProfileActivity or PersonalProfileActivity, the first whose flag is true.
     */
    public static void toolBarStuffWithIntent(final AppCompatActivity activity, String title,
                                              final boolean toMain, final boolean toProfile,
                                              final boolean toPersonalProfile) {
        Toolbar toolbar = setUpToolbar(activity, title);
        if (toolbar == null)
            return;
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
                if (toMain) {
                    activity.startActivity(new Intent(activity, MainActivity.class));
                } else if (toProfile) {
                    Intent intent = new Intent(activity, ProfileActivity.class);
                    intent.putExtra("status", "login");
                    activity.startActivity(intent);
                } else if (toPersonalProfile) {
                    activity.startActivity(new Intent(activity, PersonalProfileActivity.class));
                }
            }
        });
    }

    private static Toolbar setUpToolbar(AppCompatActivity activity, String title) {
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        if (toolbar == null)
            return null;
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            toolbar.setTitle(title);
        }
        return toolbar;
    }
}
