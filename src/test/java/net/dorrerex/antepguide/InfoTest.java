/*
 * Drives the info screen and the premium notification screen under Robolectric, reaching each
 * through the taps a user makes from MainActivity or ProfileActivity, and checks the text, field
 * errors, dialogs, toasts and started intents that follow. Each test calls Host.start first. Tests
 * that need a user then write login state into the "userInfo" preferences and the static
 * MainActivity.isLoggedIn flag before opening a screen, because the screens read that state as
 * they are created. Checks on answers wait for the latest dialog to show, and closing a dialog
 * idles the main looper so the screen's reaction has run before the next assertion.
 */
package net.dorrerex.antepguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.dorrerex.antepguide.UI.Activities.GuideInformationActivity;
import net.dorrerex.antepguide.UI.Activities.InfoActivity;
import net.dorrerex.antepguide.UI.Activities.MainActivity;
import net.dorrerex.antepguide.UI.Activities.ProfileActivity;
import net.dorrerex.antepguide.UI.Activities.SendNotificationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** The info screen (pages, links, contact-us) and a premium user's notification. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one works against the backend data these tests expect:
        // the seeded shops and the user, premium and expired tokens.
        Host.start();
    }

    private static Activity openInfo() {
        // setup() creates, starts and resumes MainActivity before the tap; Host.follow returns the
        // activity that tap started, not the main one.
        Activity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        main.findViewById(R.id.info_img).performClick();
        return Host.follow(main);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Returns null when the field has no error, which the field-check test relies on once a valid
     * name has been typed.
     */
    private static CharSequence error(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getError();
    }

    /** The message of the dialog on top, once it shows. */
    private static String dialogMessage() {
        // Both conditions are needed: getLatestDialog can still return a dialog dismissed by an
        // earlier step, and only a showing one is the answer to the current action.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void closeDialog() {
        ShadowDialog.getLatestDialog().dismiss();
        // dismiss() posts the dismiss listener to the main looper; idling runs it, so the
        // finishing checks after this call see the screen's reaction.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void infoPagesAndLinks() throws Exception {
        Activity info = openInfo();
        assertEquals(InfoActivity.class, info.getClass());
        // The expected line is built from the installed versionName rather than a literal, so it
        // follows the app's version.
        String version = info.getPackageManager().getPackageInfo(info.getPackageName(), 0).versionName;
        assertEquals("رقم الإصدار: " + version, ((TextView) info.findViewById(R.id.info_versionName_textView)).getText().toString());

        int[] pages = {R.id.info_guide_about_textView, R.id.info_privacyPolicy_textView};
        int[] titles = {R.string.aboutGuide_text, R.string.privacyPolicy_text};
        String[] starts = {"دليل عنتاب تطبيق يجمع لك", "سياسة الخصوصية"};
        // Both pages are checked the same way: each opens GuideInformationActivity with the
        // action-bar title from its string resource and text that starts with the expected words,
        // and no literal "<p>" tag shows in that text.
        for (int i = 0; i < 2; i++) {
            info.findViewById(pages[i]).performClick();
            AppCompatActivity page = (AppCompatActivity) Host.follow(info);
            assertEquals(GuideInformationActivity.class, page.getClass());
            assertEquals(info.getString(titles[i]), page.getSupportActionBar().getTitle().toString());
            String shown = ((TextView) page.findViewById(R.id.guide_information_textView)).getText().toString();
            assertTrue(shown, shown.startsWith(starts[i]));
            assertFalse(shown.contains("<p>"));
        }

        int[] icons = {R.id.info_facebook_icon, R.id.info_instagram_icon, R.id.info_whatsapp_icon,
                R.id.info_youtube_icon, R.id.info_website_icon};
        String[] links = {"https://www.facebook.com/ExampleGuide", "https://www.instagram.com/exampleguide/",
                "https://api.whatsapp.com/send?phone=+900000000000",
                "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID", "https://www.guide.example"};
        // getNextStartedActivity takes the next intent from the shadow's queue, so icons and links
        // must stay paired in the same order.
        for (int i = 0; i < icons.length; i++) {
            info.findViewById(icons[i]).performClick();
            Intent view = shadowOf(info).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(links[i], view.getData().toString());
        }

        // The back image finishes this screen rather than starting another one.
        info.findViewById(R.id.info_back_img).performClick();
        assertTrue(info.isFinishing());
    }

    @Test
    public void contactUsMessageIsSent() {
        logIn("user-access-token", false);
        // commit() writes synchronously, so the email and name are stored before InfoActivity is
        // created and fills its fields from them.
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
                .putString("userEmail", "user@example.com").putString("userName", "أحمد الحلبي").commit();
        Activity info = openInfo();
        assertEquals("user@example.com", ((EditText) info.findViewById(R.id.info_userEmail_editText)).getText().toString());
        assertEquals("أحمد الحلبي", ((EditText) info.findViewById(R.id.info_userName_editText)).getText().toString());
        type(info, R.id.info_messageTitle_editText, "اقتراح");
        type(info, R.id.info_userMessage_editText, "أضيفوا مواعيد الحافلات");
        info.findViewById(R.id.info_sendButton).performClick();
        // Checked right after the tap, before the backend's answer is handled, so the send shows
        // as in progress.
        assertEquals(View.VISIBLE, info.findViewById(R.id.info_progressBar).getVisibility());

        // dialogMessage waits for the answer; by then the progress bar is hidden again.
        assertEquals(info.getString(R.string.contactThanks_message), dialogMessage());
        assertEquals(View.GONE, info.findViewById(R.id.info_progressBar).getVisibility());
        // Closing the thanks dialog is what finishes the screen.
        closeDialog();
        assertTrue(info.isFinishing());
    }

    @Test
    public void contactUsFieldChecksAndServerRefusal() {
        // Logged out, the form starts empty, so every required-field check fires on the first tap.
        MainActivity.isLoggedIn = false;
        Activity info = openInfo();
        String required = info.getString(R.string.field_required_text);
        info.findViewById(R.id.info_sendButton).performClick();
        assertEquals(required, error(info, R.id.info_userName_editText));
        assertEquals(required, error(info, R.id.info_messageTitle_editText));
        assertEquals(required, error(info, R.id.info_userMessage_editText));
        assertEquals(required, error(info, R.id.info_userEmail_editText));
        // Every field reports the error, but focus ends on the email field.
        assertTrue(info.findViewById(R.id.info_userEmail_editText).hasFocus());

        type(info, R.id.info_userName_editText, "زائر");
        type(info, R.id.info_userEmail_editText, "visitor.example.com");
        type(info, R.id.info_messageTitle_editText, "سؤال");
        type(info, R.id.info_userMessage_editText, "متى يفتح السوق؟");
        info.findViewById(R.id.info_sendButton).performClick();
        assertNull(error(info, R.id.info_userName_editText));
        // The name now passes and its error is cleared; "visitor.example.com" is rejected with the
        // invalid-email text, and the progress bar stays hidden.
        assertEquals(info.getString(R.string.invalid_email_text), error(info, R.id.info_userEmail_editText));
        assertEquals(View.GONE, info.findViewById(R.id.info_progressBar).getVisibility());

        // A blank title passes the screen's check (it is not trimmed); the backend refuses it.
        type(info, R.id.info_userEmail_editText, "visitor@example.com");
        type(info, R.id.info_messageTitle_editText, "   ");
        info.findViewById(R.id.info_sendButton).performClick();
        // The backend's refusal is shown after "error:" and a line break, and closing it finishes
        // the screen just as the thanks dialog does.
        assertEquals("error:\nجميع الحقول مطلوبة", dialogMessage());
        closeDialog();
        assertTrue(info.isFinishing());
    }

    /**
     * Sets both the stored login state and the static flag. The premium value lives only in the
     * prefs, which lets notificationRefusals show the card to a user the backend does not treat as
     * premium.
     */
    private static void logIn(String accessToken, boolean premium) {
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
                .putString("accessToken", accessToken).putBoolean("isLoggedIn", true)
                .putBoolean("isPasswordLogged", true).putBoolean("isPremiumUser", premium).commit();
        MainActivity.isLoggedIn = true;
    }

    private static Activity openProfile() {
        // With a stored premium flag the notification card is visible; without it the card is
        // gone, as notificationRefusals checks.
        return Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("status", "login")).setup().get();
    }

    /** SendNotificationActivity as ProfileActivity opens it for a premium user. */
    private static Activity openSendNotification() {
        Activity profile = openProfile();
        // Asserting the card first makes the helper fail at once when the stored user is not
        // premium.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_sendNotificationCard).getVisibility());
        profile.findViewById(R.id.profile_sendNotification_layout).performClick();
        return Host.follow(profile);
    }

    private static String shop(Spinner shops, int position) {
        // Builds a row view from the adapter directly, since a Spinner shows only its selected
        // row; that row's title TextView holds the shop name.
        return ((TextView) shops.getAdapter().getView(position, null, shops).findViewById(R.id.spinner_item_title))
                .getText().toString();
    }

    @Test
    public void premiumUserSendsNotificationForOneShop() {
        logIn("premium-access-token", true);
        Activity screen = openSendNotification();
        assertEquals(SendNotificationActivity.class, screen.getClass());
        Spinner shops = screen.findViewById(R.id.notification_shopsSpinner);
        // The spinner has no adapter until the shops arrive, so this wait keeps the reads below
        // from racing the network answer.
        Host.waitFor(() -> shops.getAdapter() != null);
        // The five seeded shops first; other tests may have added more for this user.
        assertTrue(shops.getAdapter().getCount() >= 5);
        assertEquals("مطعم أبو خليل للمأكولات الشرقية", shop(shops, 0));
        assertEquals("فندق قلعة عنتاب", shop(shops, 4));

        // Both fields are required; nothing is sent without them.
        screen.findViewById(R.id.notification_sendButton).performClick();
        // With both fields empty, each one is flagged and the screen stays open.
        String required = screen.getString(R.string.field_required_text);
        assertEquals(required, error(screen, R.id.notification_title_editText));
        assertEquals(required, error(screen, R.id.notification_body_editText));
        assertFalse(screen.isFinishing());

        shops.setSelection(2);
        // The selection change is posted to the main looper; idling applies it before the form is
        // filled.
        shadowOf(Looper.getMainLooper()).idle();
        type(screen, R.id.notification_title_editText, "خصم الأسبوع");
        type(screen, R.id.notification_body_editText, "خصم 20% على التسجيل المبكر");
        screen.findViewById(R.id.notification_sendButton).performClick();
        // Success finishes the screen and leaves a toast saying the notification will be published
        // after review.
        Host.waitFor(screen::isFinishing);
        assertEquals("تم إرسال الإشعار بنجاح، سيتم نشره بعد مراجعته", ShadowToast.getTextOfLatestToast());
    }

    /** A fresh account with no shops, made the way a Google sign-in makes one. */
    private static String newAccountToken() throws Exception {
        // Signs in through the token endpoint with a form-encoded Google identity grant; the email
        // carries System.nanoTime, so each run gets an account with no shops.
        HttpURLConnection c = (HttpURLConnection) new URL(Host.backend() + "/connect/token").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("grant_type=urn:ietf:params:oauth:grant-type:google_identity_token&access_token=no-shops-"
                    + System.nanoTime() + "@example.com").getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The "\\A" delimiter reads the whole body as one token, and the regex keeps only the
            // access_token value; if that field were absent, replaceAll would return the whole
            // body unchanged.
            return in.useDelimiter("\\A").next().replaceAll("(?s).*\"access_token\"\\s*:\\s*\"([^\"]+)\".*", "$1");
        }
    }

    @Test
    public void notificationRefusals() throws Exception {
        logIn("user-access-token", false);
        // A user who is not premium never sees the notification card.
        assertEquals(View.GONE, openProfile().findViewById(R.id.profile_sendNotificationCard).getVisibility());

        // Premium in the prefs but not on the backend: the shops load, the notification is refused.
        logIn("user-access-token", true);
        Activity screen = openSendNotification();
        Spinner shops = screen.findViewById(R.id.notification_shopsSpinner);
        Host.waitFor(() -> shops.getAdapter() != null);
        type(screen, R.id.notification_title_editText, "عرض");
        type(screen, R.id.notification_body_editText, "نص");
        screen.findViewById(R.id.notification_sendButton).performClick();
        // This refusal leaves the screen open, unlike the unknown-token case below.
        assertEquals("إرسال الإشعارات متاح للمستخدمين المميزين فقط", dialogMessage());
        closeDialog();
        assertFalse(screen.isFinishing());

        // No shops: nothing to send for.
        logIn(newAccountToken(), true);
        Activity empty = openSendNotification();
        // Even with no shops the spinner gets an adapter, so this wait ends once the empty list
        // has arrived.
        Host.waitFor(() -> ((Spinner) empty.findViewById(R.id.notification_shopsSpinner)).getAdapter() != null);
        empty.findViewById(R.id.notification_sendButton).performClick();
        assertEquals("لا يمكنك إرسال إشعار إذا لم يكن لديك متاجر", ShadowToast.getTextOfLatestToast());

        // An unknown token: the backend's 401 is shown and closing it closes the screen.
        logIn("expired-token", true);
        Activity refused = openSendNotification();
        // The dialog's text includes the backend's 401 message, hence contains rather than equals;
        // closing it finishes the screen.
        assertTrue(dialogMessage().contains("رمز الدخول غير معروف أو منتهي"));
        closeDialog();
        assertTrue(refused.isFinishing());
    }
}
