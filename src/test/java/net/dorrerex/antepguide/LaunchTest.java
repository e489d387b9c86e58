package net.dorrerex.antepguide;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import net.dorrerex.antepguide.UI.Activities.MainActivity;
import net.dorrerex.antepguide.UI.Activities.SplashScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Job 1: the launcher's splash passes and lands on the main screen with its four tabs. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    private Activity launch(Intent push) {
        Activity splash = Robolectric.buildActivity(SplashScreen.class, push).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return Host.follow(splash);
    }

    @Test
    public void splashOpensMainWithFourTabs() {
        Activity main = launch(new Intent());
        assertEquals(MainActivity.class, main.getClass());
        TabLayout tabs = main.findViewById(R.id.main_sliding_tabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals("السوق", tabs.getTabAt(2).getText().toString());
        assertEquals(0, ((ViewPager) main.findViewById(R.id.main_viewpager)).getCurrentItem());
    }
}
