package net.dorrerex.antepguide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import net.dorrerex.antepguide.UI.Activities.SplashScreen;
import net.dorrerex.antepguide.UI.Fragments.GuideFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The guide tab as the user reaches it, and the rows and dialogs of its screens. */
final class GuideScreens {

    private GuideScreens() {
    }

    /** The app's start (splash, then the main screen) with the guide page selected. */
    static GuideFragment openGuide() {
        Activity splash = Robolectric.buildActivity(SplashScreen.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Activity main = Host.follow(splash);
        ((ViewPager) main.findViewById(R.id.main_viewpager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        for (Fragment f : ((AppCompatActivity) main).getSupportFragmentManager().getFragments())
            if (f instanceof GuideFragment)
                return (GuideFragment) f;
        throw new AssertionError("no guide page");
    }

    /** Taps a bottom navigation tab and gives the view of the tab's fragment. */
    static View tab(GuideFragment guide, int itemId, String tag) {
        ((BottomNavigationView) guide.getView().findViewById(R.id.nav_view)).setSelectedItemId(itemId);
        ShadowLooper.idleMainLooper();
        return guide.getChildFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Waits until the list shows at least {@code min} rows and gives each row's first text. */
    static List<String> rows(RecyclerView list, int min) {
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= min);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            ShadowLooper.idleMainLooper();
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (row == null)
                throw new AssertionError("row " + i + " is not shown");
            List<String> texts = Host.texts(row.itemView);
            out.add(texts.isEmpty() ? "" : texts.get(0));
        }
        return out;
    }

    /** Taps row {@code i} and follows the screen it opens. */
    static Activity open(Activity from, RecyclerView list, int i) {
        list.scrollToPosition(i);
        ShadowLooper.idleMainLooper();
        list.findViewHolderForAdapterPosition(i).itemView.performClick();
        return Host.follow(from);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The message of the dialog shown last. */
    static String dialogMessage() {
        ShadowLooper.idleMainLooper();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }
}
