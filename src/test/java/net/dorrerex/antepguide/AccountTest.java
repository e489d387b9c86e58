package net.dorrerex.antepguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginClient;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import net.dorrerex.antepguide.API.APIClient;
import net.dorrerex.antepguide.API.APIInterface;
import net.dorrerex.antepguide.Modules.User;
import net.dorrerex.antepguide.UI.Activities.LogInActivity;
import net.dorrerex.antepguide.UI.Activities.MainActivity;
import net.dorrerex.antepguide.UI.Activities.PasswordSettingActivity;
import net.dorrerex.antepguide.UI.Activities.PersonalProfileActivity;
import net.dorrerex.antepguide.UI.Activities.PersonalProfileEditActivity;
import net.dorrerex.antepguide.UI.Activities.ProfileActivity;
import net.dorrerex.antepguide.UI.Activities.RegistrationActivity;
import net.dorrerex.antepguide.UI.Activities.SplashScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The signed-in start, log in (password, Google, Facebook), register, passwords, profile, sign out, share. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The same file the app stores tokens, login flags and profile fields in. Tests both seed it
     * and assert on it.
     */
    private SharedPreferences prefs;
    private APIInterface api;

    @Before
    public void setUp() throws Exception {
        Host.start();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        api = APIClient.getClient().create(APIInterface.class);
        // The static MainActivity fields outlive the activities of the previous test, so they are
        // reset here for every test.
        MainActivity.isLoggedIn = false;
        MainActivity.userPassword = null;
    }

    // ------------------------------------------------------------------ helpers

    private Activity start() {
        // The main looper is advanced by 1000 ms, enough for the splash to start its next
        // activity, which Host.follow then returns.
        Activity splash = Robolectric.buildActivity(SplashScreen.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return Host.follow(splash);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * getError is null when the field passed validation, so the asserts compare against the exact
     * message string.
     */
    private static CharSequence error(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getError();
    }

    /** The texts of the dialogs on screen. */
    private static String dialogText() {
        // Only dialogs still showing are included, each one's texts joined by newlines. Assertions
        // therefore use contains, since several dialogs can add up in one string.
        StringBuilder out = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing())
                out.append(String.join("\n", Host.texts(d.getWindow().getDecorView()))).append('\n');
        return out.toString();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String unique(String name) {
        return name + System.nanoTime() + "@example.com";
    }

    /** Opens LogInActivity the way the app does: the profile button of a signed-out main screen. */
    private Activity openLogIn() {
        // The main screen starts signed out because setUp cleared isLoggedIn and no token has been
        // seeded.
        Activity main = start();
        tap(main, R.id.profile_img);
        return Host.follow(main);
    }

    /** A fresh account made through the backend, signed in as LogInActivity leaves the prefs. */
    private String freshSignedInAccount() throws Exception {
        // createUser must succeed before the password grant with offline_access returns a token.
        // The prefs flags and MainActivity.userPassword are then set by hand to match what a
        // password login leaves.
        String email = unique("fresh");
        assertTrue(api.createUser(new User.Data(email, "حساب جديد", "123456", "123456")).execute().body().getSuccess());
        String token = api.logIn(email, "123456", "password", "offline_access").execute().body().getAccessToken();
        prefs.edit().putString("accessToken", token).putBoolean("isLoggedIn", true)
                .putBoolean("isPasswordLogged", true).apply();
        MainActivity.userPassword = "123456";
        return email;
    }

    private DialogFragment emailDialog(Activity main) {
        // Looked up by tag through the framework FragmentManager. A null result means the dialog
        // was never added.
        return (DialogFragment) main.getFragmentManager().findFragmentByTag("Email Confirmation");
    }

    // ------------------------------------------------------------------ the signed-in start

    @Test
    public void startRefreshesExpiredTokenAndFillsProfile() {
        // An expired access token together with a refresh token makes start refresh first and then
        // read the profile. Waiting on userEmail therefore waits for the whole chain before the
        // other fields are checked.
        prefs.edit().putString("accessToken", "expired").putString("refreshAccessToken", "user-refresh-token")
                .putBoolean("isLoggedIn", true).apply();
        start();
        Host.waitFor(() -> "user@example.com".equals(prefs.getString("userEmail", null)));
        assertNotEquals("expired", prefs.getString("accessToken", ""));
        assertEquals("أحمد الحلبي", prefs.getString("userName", ""));
        assertEquals("ذكر", prefs.getString("userGender", ""));
        assertEquals("مهندس برمجيات", prefs.getString("userJob", ""));
        assertFalse(prefs.getBoolean("isPremiumUser", true));
        assertTrue(MainActivity.isLoggedIn);
    }

    @Test
    public void startWithUnconfirmedEmailShowsDialogs() {
        // the token still works: the profile says the email is not confirmed
        prefs.edit().putString("accessToken", "unconfirmed-access-token").apply();
        start();
        Host.settle();
        assertTrue(dialogText().contains(str(R.string.email_not_confirmed_text)));
        assertEquals("unconfirmed@example.com", prefs.getString("userEmail", ""));

        // the token expired: the refresh answers email_not_confirmed, Continue / Close dialog
        prefs.edit().putString("accessToken", "expired").putString("refreshAccessToken", "unconfirmed-refresh-token").apply();
        // start reads the tokens from prefs again each time, so the three starts in this test take
        // three different paths: working token, refresh to unconfirmed, and dead refresh.
        Activity main = start();
        Host.settle();
        assertTrue(emailDialog(main).getDialog().isShowing());
        assertFalse(MainActivity.isLoggedIn);

        // a dead refresh token: signed out quietly
        prefs.edit().putString("refreshAccessToken", "dead").apply();
        // Set to true first, so that the later assertFalse shows the dead refresh token really
        // signed the user out.
        MainActivity.isLoggedIn = true;
        main = start();
        Host.settle();
        assertNull(emailDialog(main));
        assertFalse(MainActivity.isLoggedIn);
    }

    // ------------------------------------------------------------------ password login

    @Test
    public void passwordLoginOpensSignedInMain() {
        // A signed-out profile button must open LogInActivity, not the profile.
        Activity login = openLogIn();
        assertEquals(LogInActivity.class, login.getClass());
        type(login, R.id.login_email_editText, "user@example.com");
        type(login, R.id.login_password_editText, "123456");
        tap(login, R.id.login_button);
        Host.settle();
        // A successful login finishes LogInActivity and starts MainActivity. The password is kept
        // only in the static MainActivity.userPassword, as the last assert shows.
        assertTrue(login.isFinishing());
        Activity main = Host.follow(login);
        assertEquals(MainActivity.class, main.getClass());
        assertTrue(prefs.getBoolean("isLoggedIn", false));
        assertTrue(prefs.getBoolean("isPasswordLogged", false));
        assertFalse(prefs.getBoolean("isGoogleLogged", true));
        // the new token works: the main screen reads the profile with it
        Host.waitFor(() -> "user@example.com".equals(prefs.getString("userEmail", null)));
        assertEquals("123456", MainActivity.userPassword);
    }

    @Test
    public void passwordLoginChecksFieldsAndWrongPassword() {
        // An empty form stops at the email field's required error. With a dotless email and a
        // 3-character password, both fields show their errors at once.
        Activity login = openLogIn();
        tap(login, R.id.login_button);
        assertEquals(str(R.string.field_required_text), error(login, R.id.login_email_editText));
        type(login, R.id.login_email_editText, "user.example.com");
        type(login, R.id.login_password_editText, "123");
        tap(login, R.id.login_button);
        assertEquals(str(R.string.invalid_email_text), error(login, R.id.login_email_editText));
        assertEquals(str(R.string.password_too_short_text), error(login, R.id.login_password_editText));

        // Valid fields with a wrong password reach the backend, whose refusal shows the invalid
        // email-or-password dialog and leaves the screen and prefs untouched.
        type(login, R.id.login_email_editText, "user@example.com");
        type(login, R.id.login_password_editText, "654321");
        tap(login, R.id.login_button);
        Host.settle();
        assertTrue(dialogText().contains(str(R.string.invalid_emailOrPassword_text)));
        assertFalse(login.isFinishing());
        assertFalse(prefs.getBoolean("isLoggedIn", false));
    }

    @Test
    public void unconfirmedLoginShowsDialogThenContinueAndClose() {
        Activity login = openLogIn();
        type(login, R.id.login_email_editText, "unconfirmed@example.com");
        type(login, R.id.login_password_editText, "123456");
        tap(login, R.id.login_button);
        Host.settle();
        // An unconfirmed account still finishes the login screen and opens MainActivity, where the
        // dialog appears only after settling.
        Activity main = Host.follow(login);
        Host.settle();
        DialogFragment first = emailDialog(main);
        assertTrue(first.getDialog().isShowing());

        // Continue logs in again with the same email and password: still not confirmed, so the dialog again
        first.getDialog().findViewById(R.id.EmailDialog_ContinueButton).performClick();
        Host.settle();
        DialogFragment second = emailDialog(main);
        assertNotNull(second);
        // A different DialogFragment instance shows the first dialog was replaced by a new one,
        // not left on screen.
        assertNotEquals(first, second);
        assertTrue(second.getDialog().isShowing());
        assertFalse(prefs.getBoolean("isLoggedIn", false));

        // Close signs out and restarts the main screen without the dialog
        second.getDialog().findViewById(R.id.EmailDialog_CloseButton).performClick();
        // Close finishes the main screen and starts it again. An accessToken read as "" instead of
        // the default "x" shows sign-out stored an empty token.
        assertTrue(main.isFinishing());
        Activity again = Host.follow(main);
        Host.settle();
        assertEquals(MainActivity.class, again.getClass());
        assertNull(emailDialog(again));
        assertEquals("", prefs.getString("accessToken", "x"));
    }

    @Test
    public void continueLogsInOnceTheEmailIsConfirmed() {
        // the stub can't confirm an email: a confirmed account stands for one confirmed since its login
        prefs.edit().putString("userEmail", "user@example.com").apply();
        MainActivity.userPassword = "123456";
        // Opened directly with the emailNotConfirmed extra, MainActivity shows the dialog at once.
        // Continue logs in with the stored userEmail and the static password.
        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("emailNotConfirmed", "yes"))
                .setup().get();
        Host.settle();
        emailDialog(main).getDialog().findViewById(R.id.EmailDialog_ContinueButton).performClick();
        Host.settle();
        assertTrue(prefs.getBoolean("isLoggedIn", false));
        assertTrue(prefs.getBoolean("isPasswordLogged", false));
        // A non-empty refresh token shows the login actually stored tokens.
        assertFalse(prefs.getString("refreshAccessToken", "").isEmpty());
    }

    // ------------------------------------------------------------------ Google and Facebook

    @Test
    public void googleLoginSendsTheIdTokenThenSignsOut() throws Exception {
        Activity login = openLogIn();
        // The Google button starts its sign-in intent for a result, and the test answers that
        // result itself.
        tap(login, R.id.login_google_view);
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        String email = unique("google");
        // what the sign-in service returns: the account with its ID token (here the identity the stub reads)
        GoogleSignInAccount account = GoogleSignInAccount.zaa("g1", email, email, "Google User", null, null, null,
                0L, email, new HashSet<>());
        // The account is returned under the extra key the result is read from, with RESULT_OK.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        Host.settle();
        Activity main = Host.follow(login);
        assertTrue(prefs.getBoolean("isGoogleLogged", false));
        assertFalse(prefs.getBoolean("isPasswordLogged", true));
        Host.waitFor(() -> email.equals(prefs.getString("userEmail", null)));

        // the profile hides the password change for a Google account; sign out returns to main
        main.findViewById(R.id.profile_img).performClick();
        Activity profile = Host.follow(main);
        assertEquals(View.GONE, profile.findViewById(R.id.profile_changePasswordCard).getVisibility());
        tap(profile, R.id.profile_signout_layout);
        // The Google sign-out finishes the profile only after waiting. The password sign-out test
        // below can check isFinishing at once.
        Host.waitFor(profile::isFinishing);
        assertEquals(MainActivity.class, Host.follow(profile).getClass());
        assertFalse(prefs.getBoolean("isLoggedIn", true));
        assertFalse(prefs.getBoolean("isGoogleLogged", true));
        assertEquals("", prefs.getString("accessToken", "x"));
    }

    @Test
    public void googleSignInFailureShowsItsCode() {
        Activity login = openLogIn();
        tap(login, R.id.login_google_view);
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        // A RESULT_OK with no account counts as a failed sign-in. The dialog shows a "failed
        // code=" text and the login screen stays open.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        assertTrue(dialogText().contains("failed code="));
        assertFalse(login.isFinishing());
    }

    @Test
    public void facebookLoginSendsTheAccessToken() throws Exception {
        Activity login = openLogIn();
        tap(login, R.id.facebook_login_button);
        Intent facebook = shadowOf(login).getNextStartedActivityForResult().intent;
        String email = unique("facebook");
        // what FacebookActivity returns: a login result holding the user's access token
        LoginClient.Request request = new LoginClient.Request(LoginBehavior.NATIVE_WITH_FALLBACK,
                new HashSet<>(Arrays.asList("email", "public_profile")), DefaultAudience.FRIENDS, "rerequest",
                FacebookSdk.getApplicationId(), "auth-id");
        // As in the Google test, the identity string is the unique email. The token expires
        // 3600000 ms, one hour, after now.
        AccessToken token = new AccessToken(email, FacebookSdk.getApplicationId(), "fb1",
                Arrays.asList("email", "public_profile"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(System.currentTimeMillis() + 3600000), new Date(), null);
        // The login result is placed under the extra key the Facebook login fragment reads from
        // the activity result.
        shadowOf(login).receiveResult(facebook, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, token)));
        Host.settle();
        assertEquals(MainActivity.class, Host.follow(login).getClass());
        assertTrue(prefs.getBoolean("isFacebookLogged", false));
        Host.waitFor(() -> email.equals(prefs.getString("userEmail", null)));
    }

    // ------------------------------------------------------------------ register

    @Test
    public void registerThenLogsInAutomatically() {
        Activity login = openLogIn();
        // Registration is reached from the login screen. A successful sign-up goes straight to a
        // signed-in MainActivity with the password-login flag set.
        tap(login, R.id.login_createAccount_textView);
        Activity register = Host.follow(login);
        assertEquals(RegistrationActivity.class, register.getClass());
        String email = unique("new");
        type(register, R.id.signUp_name_editText, "مستخدم جديد");
        type(register, R.id.signUp_email_editText, email);
        type(register, R.id.signUp_password_editText, "abcdef");
        type(register, R.id.signUp_password2_editText, "abcdef");
        tap(register, R.id.signUp_button);
        Host.settle();
        assertEquals(MainActivity.class, Host.follow(register).getClass());
        assertTrue(prefs.getBoolean("isPasswordLogged", false));
        Host.waitFor(() -> email.equals(prefs.getString("userEmail", null)));
        assertEquals("مستخدم جديد", prefs.getString("userName", ""));
    }

    @Test
    public void registrationChecksFieldsAndTakenEmail() {
        // Built directly, without the login screen, since only validation and the taken-email
        // reply are under test.
        Activity register = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        tap(register, R.id.signUp_button);
        assertEquals(str(R.string.field_required_text), error(register, R.id.signUp_name_editText));
        assertEquals(str(R.string.field_required_text), error(register, R.id.signUp_password_editText));
        assertEquals(str(R.string.field_required_text), error(register, R.id.signUp_email_editText));
        type(register, R.id.signUp_name_editText, "اسم");
        // Three characters fail the length rule while six, as in "abcdef", pass. "user" has no @,
        // so it fails the email check.
        type(register, R.id.signUp_email_editText, "user");
        type(register, R.id.signUp_password_editText, "abc");
        tap(register, R.id.signUp_button);
        assertEquals(str(R.string.password_too_short_text), error(register, R.id.signUp_password_editText));
        assertEquals(str(R.string.invalid_email_text), error(register, R.id.signUp_email_editText));
        // A valid email and password with the confirmation "abcdeg" flag only the second password
        // field.
        type(register, R.id.signUp_email_editText, "user@example.com");
        type(register, R.id.signUp_password_editText, "abcdef");
        type(register, R.id.signUp_password2_editText, "abcdeg");
        tap(register, R.id.signUp_button);
        assertEquals(str(R.string.password_not_match), error(register, R.id.signUp_password2_editText));

        type(register, R.id.signUp_password2_editText, "abcdef");
        tap(register, R.id.signUp_button);
        Host.settle();
        assertTrue(dialogText().contains("user@example.com"));
        assertFalse(register.isFinishing());
    }

    // ------------------------------------------------------------------ passwords

    @Test
    public void forgotPasswordSendsTheEmail() {
        Activity login = openLogIn();
        tap(login, R.id.forgetPassword_textView);
        Activity forgot = Host.follow(login);
        assertEquals(PasswordSettingActivity.class, forgot.getClass());
        // Opened from login, PasswordSettingActivity hides the change-password section and uses
        // only the email field.
        assertEquals(View.GONE, forgot.findViewById(R.id.changePassword_view).getVisibility());
        tap(forgot, R.id.password_settings_button);
        assertEquals(str(R.string.field_required_text), error(forgot, R.id.forget_email_view));
        type(forgot, R.id.forget_email_view, "nobody");
        tap(forgot, R.id.password_settings_button);
        assertEquals(str(R.string.invalid_email_text), error(forgot, R.id.forget_email_view));

        // An unknown address gets an error dialog whose text starts with "error". The known
        // address gets the success message, and dismissing that dialog finishes the screen.
        type(forgot, R.id.forget_email_view, "nobody@example.com");
        tap(forgot, R.id.password_settings_button);
        Host.settle();
        assertTrue(dialogText().startsWith("error"));
        assertFalse(forgot.isFinishing());

        type(forgot, R.id.forget_email_view, "user@example.com");
        tap(forgot, R.id.password_settings_button);
        Host.settle();
        assertTrue(dialogText().contains(str(R.string.forgettingPasswordSuccess_message)));
        ShadowDialog.getLatestDialog().dismiss();
        // Idling the looper lets the dismiss handling run before isFinishing is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void changePasswordFromProfile() throws Exception {
        String email = freshSignedInAccount();
        Activity main = start();
        tap(main, R.id.profile_img);
        Activity profile = Host.follow(main);
        tap(profile, R.id.profile_changePassword_layout);
        Activity change = Host.follow(profile);
        assertEquals(PasswordSettingActivity.class, change.getClass());

        tap(change, R.id.password_settings_button);
        assertEquals(str(R.string.field_required_text), error(change, R.id.oldPassword_view));
        assertEquals(str(R.string.field_required_text), error(change, R.id.newPassword_view));
        type(change, R.id.oldPassword_view, "123456");
        type(change, R.id.newPassword_view, "abc");
        tap(change, R.id.password_settings_button);
        assertEquals(str(R.string.password_too_short_text), error(change, R.id.newPassword_view));
        type(change, R.id.newPassword_view, "abcdef");
        type(change, R.id.confirmedPassword_view, "abcdeg");
        tap(change, R.id.password_settings_button);
        assertEquals(str(R.string.password_not_match), error(change, R.id.confirmedPassword_view));

        // A wrong old password with otherwise valid fields reaches the backend and gets the
        // old-password message.
        type(change, R.id.oldPassword_view, "000000");
        type(change, R.id.confirmedPassword_view, "abcdef");
        tap(change, R.id.password_settings_button);
        Host.settle();
        assertTrue(dialogText().contains(str(R.string.oldPasswordNotCorrect_text)));

        type(change, R.id.oldPassword_view, "123456");
        tap(change, R.id.password_settings_button);
        Host.settle();
        assertTrue(dialogText().contains(str(R.string.changingPasswordSuccess_text)));
        // After success the static password follows the change, and the backend accepts only the
        // new one: abcdef logs in while 123456 is refused.
        assertEquals("abcdef", MainActivity.userPassword);
        assertTrue(api.logIn(email, "abcdef", "password", "offline_access").execute().isSuccessful());
        assertFalse(api.logIn(email, "123456", "password", "offline_access").execute().isSuccessful());
    }

    // ------------------------------------------------------------------ profile

    @Test
    public void profileAndPersonalProfileShowTheAccount() {
        // Seeds a password login with the fixture user's token. For this non-premium user the
        // profile shows the change-password card and hides notifications.
        prefs.edit().putString("accessToken", "user-access-token").putBoolean("isLoggedIn", true)
                .putBoolean("isPasswordLogged", true).apply();
        Activity main = start();
        Host.waitFor(() -> prefs.contains("userEmail"));
        tap(main, R.id.profile_img);
        // When signed in, the profile button finishes the main screen and ProfileActivity follows.
        assertTrue(main.isFinishing());
        Activity profile = Host.follow(main);
        assertEquals(ProfileActivity.class, profile.getClass());
        assertEquals("أحمد الحلبي", ((TextView) profile.findViewById(R.id.profile_userName)).getText().toString());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_changePasswordCard).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.profile_sendNotificationCard).getVisibility());

        tap(profile, R.id.profile_profileShow);
        Activity personal = Host.follow(profile);
        assertEquals(PersonalProfileActivity.class, personal.getClass());
        // Only checks that each value appears somewhere on the screen, not which view holds it.
        assertTrue(Host.texts(personal.getWindow().getDecorView()).containsAll(Arrays.asList("أحمد الحلبي",
                "+905301112233", "غازي عنتاب، شاهين بي", "user@example.com", "مهندس برمجيات", "ذكر")));
    }

    @Test
    public void premiumProfileOffersNotifications() {
        // The premium token makes the profile read set isPremiumUser, which the test waits for
        // before opening the profile.
        prefs.edit().putString("accessToken", "premium-access-token").putBoolean("isLoggedIn", true).apply();
        Activity main = start();
        Host.waitFor(() -> prefs.getBoolean("isPremiumUser", false));
        tap(main, R.id.profile_img);
        Activity profile = Host.follow(main);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_sendNotificationCard).getVisibility());
    }

    @Test
    public void editPersonalProfileWithPhoto() throws Exception {
        // A new account again, so that the edited name, job, gender and photo leave the fixture
        // user as it was.
        String email = freshSignedInAccount();
        Activity main = start();
        Host.waitFor(() -> email.equals(prefs.getString("userEmail", null)));
        tap(main, R.id.profile_img);
        Activity profile = Host.follow(main);
        tap(profile, R.id.profile_profileShow);
        Activity personal = Host.follow(profile);
        tap(personal, R.id.edit_fab);
        Activity edit = Host.follow(personal);
        assertEquals(PersonalProfileEditActivity.class, edit.getClass());
        assertEquals("حساب جديد", ((EditText) edit.findViewById(R.id.profile_personal_userName_editText)).getText().toString());
        assertEquals(email, ((EditText) edit.findViewById(R.id.profile_personal_email_editText)).getText().toString());

        // the picker hands back a picked JPEG; the upload starts at once
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tap(edit, R.id.profile_personal_editImageText);
        Intent chooser = shadowOf(edit).getNextStartedActivityForResult().intent;
        // The picker intent is a chooser, so its wrapped intent is unpacked and checked for
        // GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File photo = File.createTempFile("photo", ".jpg");
        // These bytes are written to a temp file here and must come back unchanged from the stored
        // photo URL at the end.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(jpeg);
        }
        // The file URI is returned as the picked image, and settling lets the upload finish before
        // the form is edited.
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Host.settle();

        type(edit, R.id.profile_personal_userName_editText, "اسم معدل");
        type(edit, R.id.profile_personal_job_editText, "معلمة");
        edit.findViewById(R.id.gender_girl).performClick();
        tap(edit, R.id.profile_personal_editButton);
        Host.settle();
        // Success shows a toast and returns to MainActivity, which reads the profile into prefs
        // again. That read is what the waitFor below observes.
        assertEquals(str(R.string.updating_success), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class, Host.follow(edit).getClass());
        Host.waitFor(() -> "اسم معدل".equals(prefs.getString("userName", null)));
        assertEquals("معلمة", prefs.getString("userJob", ""));
        assertEquals("أنثى", prefs.getString("userGender", ""));
        String photoUrl = prefs.getString("userPhoto", "");
        // A URL ending in /null would mean no photo name was stored. The real URL must serve the
        // uploaded bytes unchanged.
        assertFalse(photoUrl.endsWith("/null"));
        Response stored = new OkHttpClient().newCall(new Request.Builder().url(photoUrl).build()).execute();
        assertTrue(Arrays.equals(jpeg, stored.body().bytes()));
    }

    @Test
    public void signOutReturnsToSignedOutMain() {
        // Both tokens are seeded so that sign-out clearing refreshAccessToken to an empty string
        // can be seen.
        prefs.edit().putString("accessToken", "user-access-token").putString("refreshAccessToken", "user-refresh-token")
                .putBoolean("isLoggedIn", true).putBoolean("isPasswordLogged", true).apply();
        Activity main = start();
        tap(main, R.id.profile_img);
        Activity profile = Host.follow(main);
        tap(profile, R.id.profile_signout_layout);
        // Password sign-out finishes the profile at once, without waiting.
        assertTrue(profile.isFinishing());
        main = Host.follow(profile);
        assertEquals(MainActivity.class, main.getClass());
        assertFalse(prefs.getBoolean("isLoggedIn", true));
        assertEquals("", prefs.getString("refreshAccessToken", "x"));
        tap(main, R.id.profile_img);
        // Once signed out, the profile button opens LogInActivity again instead of the profile.
        assertEquals(LogInActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareSendsTheStoreLink() {
        // The share row starts a chooser around a plain-text ACTION_SEND holding the store link,
        // with the app name as subject.
        prefs.edit().putString("accessToken", "user-access-token").putBoolean("isLoggedIn", true).apply();
        Activity main = start();
        tap(main, R.id.profile_img);
        Activity profile = Host.follow(main);
        tap(profile, R.id.profile_share_layout);
        Intent chooser = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)
                .contains("https://play.google.com/store/apps/details?id=net.dorrerex.antepguide"));
        assertEquals(str(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void passwordStaysOutOfPrefsAndContinueStillLogsIn() {
        // The password must never be written to prefs, yet Continue on the email dialog must still
        // log in. This works through MainActivity.userPassword, held in memory only.
        Activity login = openLogIn();
        type(login, R.id.login_email_editText, "user@example.com");
        type(login, R.id.login_password_editText, "123456");
        tap(login, R.id.login_button);
        Host.settle();
        assertFalse(prefs.contains("userPassword"));
        tapContinue("user@example.com");
        assertTrue(prefs.getBoolean("isLoggedIn", false));

        Activity register = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        String email = unique("kept");
        type(register, R.id.signUp_name_editText, "مستخدم");
        type(register, R.id.signUp_email_editText, email);
        type(register, R.id.signUp_password_editText, "abcdef");
        type(register, R.id.signUp_password2_editText, "abcdef");
        tap(register, R.id.signUp_button);
        Host.settle();
        assertFalse(prefs.contains("userPassword"));
        tapContinue(email);
        assertTrue(prefs.getBoolean("isLoggedIn", false));

        // after a restart no password is at hand: Continue opens the login screen
        MainActivity.userPassword = null;
        // With no password in memory, Continue cannot log in, so it leaves the user signed out and
        // starts the login screen.
        Activity main = tapContinue(email);
        assertFalse(prefs.getBoolean("isLoggedIn", false));
        assertEquals(LogInActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Signed out with the email dialog on the main screen, as after an unconfirmed login; taps Continue. */
    private Activity tapContinue(String email) {
        // isLoggedIn is cleared first, so a true value afterwards can only have come from
        // Continue.
        prefs.edit().putString("userEmail", email).putBoolean("isLoggedIn", false).apply();
        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("emailNotConfirmed", "yes"))
                .setup().get();
        Host.settle();
        emailDialog(main).getDialog().findViewById(R.id.EmailDialog_ContinueButton).performClick();
        Host.settle();
        return main;
    }

    @Test
    public void profileEditOpensWithoutAStoredPhoto() {
        // signed in, but the profile (and its photo) not read yet, e.g. offline at start
        prefs.edit().putBoolean("isLoggedIn", true).putString("userName", "أحمد").apply();
        // No userPhoto is stored, and the screen must still open and fill the name from prefs.
        Activity edit = Robolectric.buildActivity(PersonalProfileEditActivity.class).setup().get();
        assertEquals("أحمد", ((EditText) edit.findViewById(R.id.profile_personal_userName_editText)).getText().toString());
    }
}
