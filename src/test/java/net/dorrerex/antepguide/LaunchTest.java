/*
 * Drives the launcher screen under Robolectric and checks where it lands for a plain start and for
 * tapped pushes. Each test goes through launch(), which builds the splash with the push's extras,
 * lets a second of posted work run, and reads the screen the splash went to. With no extras the
 * main screen opens on its first tab, and its toolbar buttons and a double back press are checked.
 * The extras Entity and EntityId choose the target: a shop goes through a bridge screen to its
 * detail, and a job, an article or a market item each have their own screen.
 */
package net.dorrerex.antepguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import net.dorrerex.antepguide.UI.Activities.GuideProductDetailActivity;
import net.dorrerex.antepguide.UI.Activities.InfoActivity;
import net.dorrerex.antepguide.UI.Activities.JobOfferAndRequestActivity;
import net.dorrerex.antepguide.UI.Activities.LogInActivity;
import net.dorrerex.antepguide.UI.Activities.MainActivity;
import net.dorrerex.antepguide.UI.Activities.NewsActivity;
import net.dorrerex.antepguide.UI.Activities.NotificationAndGuideDetailInterfaceActivity;
import net.dorrerex.antepguide.UI.Activities.SplashScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The launcher's splash lands on the main screen, or where a tapped push points. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    /**
     * Builds the splash with push as its launch intent and advances the main looper's clock by
     * 1000 ms, so work the splash posts within that time runs. The result is the screen that
     * Host.follow reads from the splash.
     */
    private Activity launch(Intent push) {
        Activity splash = Robolectric.buildActivity(SplashScreen.class, push).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return Host.follow(splash);
    }

    @Test
    public void splashOpensMainWithFourTabs() {
        // An intent with no extras is a plain launcher start, with no push to route.
        Activity main = launch(new Intent());
        assertEquals(MainActivity.class, main.getClass());
        TabLayout tabs = main.findViewById(R.id.main_sliding_tabs);
        assertEquals(4, tabs.getTabCount());
        // The tab at index 2 is the one a Market push selects in pushRoutesEachEntityToItsScreen.
        assertEquals("السوق", tabs.getTabAt(2).getText().toString());
        assertEquals(0, ((ViewPager) main.findViewById(R.id.main_viewpager)).getCurrentItem());
    }

    @Test
    public void toolbarButtonsAndBackTwice() {
        Activity main = launch(new Intent());
        main.findViewById(R.id.profile_img).performClick();
        assertEquals(LogInActivity.class, Host.follow(main).getClass());
        // Opening the login screen leaves the main screen running underneath it.
        assertFalse(main.isFinishing());
        main.findViewById(R.id.info_img).performClick();
        assertEquals(InfoActivity.class, Host.follow(main).getClass());

        // The first back press only shows the toast and keeps the screen; the second press, which
        // follows at once, finishes it.
        main.onBackPressed();
        assertEquals("اضغط مرة أخرى للخروج من التطبيق", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void pushOfAShopOpensItsDetail() {
        // A Shop push does not open the detail directly. It goes to a bridge screen, which
        // finishes after it has started the detail.
        Activity bridge = launch(new Intent().putExtra("Entity", "Shop").putExtra("EntityId", "4"));
        assertEquals(NotificationAndGuideDetailInterfaceActivity.class, bridge.getClass());
        // Following before the bridge finishes could read a screen that has not started yet, so
        // the test waits for the bridge to finish first.
        Host.waitFor(bridge::isFinishing);
        Activity detail = Host.follow(bridge);
        assertEquals(GuideProductDetailActivity.class, detail.getClass());
        // The detail receives notification as the string "true", not as a boolean extra.
        assertEquals("true", detail.getIntent().getStringExtra("notification"));
        // The shop's name appears only after the detail has loaded its data, so the test searches
        // every text under the decor view.
        assertTrue(Host.texts(detail.getWindow().getDecorView()).contains("عيادة د. محمد الأحمد لطب الأسنان"));
    }

    @Test
    public void pushRoutesEachEntityToItsScreen() {
        // A Job push opens the jobs screen with job set to "request".
        Activity jobs = launch(new Intent().putExtra("Entity", "Job").putExtra("EntityId", "3"));
        assertEquals(JobOfferAndRequestActivity.class, jobs.getClass());
        assertEquals("request", jobs.getIntent().getStringExtra("job"));
        assertEquals(NewsActivity.class, launch(new Intent().putExtra("Entity", "Article").putExtra("EntityId", "1")).getClass());
        Activity market = launch(new Intent().putExtra("Entity", "Market").putExtra("EntityId", "2"));
        assertEquals(2, ((ViewPager) market.findViewById(R.id.main_viewpager)).getCurrentItem());
        // An entity with no screen of its own, here "general" with no EntityId, falls back to the
        // main screen.
        assertEquals(MainActivity.class, launch(new Intent().putExtra("Entity", "general")).getClass());
    }
}
