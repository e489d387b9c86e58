package net.dorrerex.antepguide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import net.dorrerex.antepguide.UI.Activities.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start on this machine (README.md): Robolectric hosts the app, this launches SplashScreen
 * (with -Dentity and -DentityId, the extras of a push), lets the splash pass, and reports the screen
 * it lands on: its class, its visible texts, and target/screen.png. Not a test: run it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.start();
        Intent push = new Intent();
        if (System.getProperty("entity") != null)
            push.putExtra("Entity", System.getProperty("entity"));
        if (System.getProperty("entityId") != null)
            push.putExtra("EntityId", System.getProperty("entityId"));
        Activity splash = Robolectric.buildActivity(SplashScreen.class, push).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Activity screen = Host.follow(splash);
        // A screen that closes itself after opening another (the push trampolines) hands on.
        while (true) {
            long settle = System.currentTimeMillis() + 3000;
            Host.waitFor(() -> System.currentTimeMillis() > settle);
            if (!screen.isFinishing() || shadowOf(screen).peekNextStartedActivity() == null)
                break;
            screen = Host.follow(screen);
        }

        View root = screen.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + screen.getClass().getName());
        System.out.println("Texts: " + Host.texts(root));
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
