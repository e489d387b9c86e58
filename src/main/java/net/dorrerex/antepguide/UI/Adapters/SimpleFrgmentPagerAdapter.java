/*
 * Supplies the fragments and titles for a fixed set of four tabs. getItem and getPageTitle map the
 * same indices, 0 to 3, to Services, Guide, Market and Jobs, and getCount fixes the number of tabs
 * at four. Adding or reordering a tab needs the same change in all three methods, and the market
 * index must stay in step with MainActivity.
 */
package net.dorrerex.antepguide.UI.Adapters;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import net.dorrerex.antepguide.R;
import net.dorrerex.antepguide.UI.Fragments.GuideFragment;
import net.dorrerex.antepguide.UI.Fragments.JobsFragment;
import net.dorrerex.antepguide.UI.Fragments.MarketFragment;
import net.dorrerex.antepguide.UI.Fragments.ServicesFragment;

/**
 * The four main tabs of MainActivity. MainActivity opens index 2 directly when it gets the
 * "market" extra, so MarketFragment must stay at that index.
 */
public class SimpleFrgmentPagerAdapter extends FragmentPagerAdapter {

    /**
     * The context is used only to look up the tab title strings.
     */
    private Context mContext;

    public SimpleFrgmentPagerAdapter(@NonNull FragmentManager fm, Context context) {
        // With this behaviour only the visible tab is resumed; neighbouring tabs that the pager
        // keeps alive stay started, so work placed in onResume runs for the shown tab only.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mContext = context;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new ServicesFragment();
            case 1:
                return new GuideFragment();
            case 2:
                return new MarketFragment();
            // The default branch covers index 3; since getCount is 4 the pager asks for no higher
            // index.
            default:
                return new JobsFragment();
        }
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return mContext.getString(R.string.tab_services_text);
            case 1:
                return mContext.getString(R.string.tab_guide_text);
            case 2:
                return mContext.getString(R.string.tab_market_text);
            case 3:
                return mContext.getString(R.string.tab_jobs_text);
            // Unlike getItem, indices outside 0 to 3 get no title here.
            default:
                return null;
        }
    }
}
