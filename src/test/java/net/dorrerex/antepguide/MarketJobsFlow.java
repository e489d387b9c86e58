/*
 * Static steps shared by MarketTest and JobsTest, which start the app, move through its screens,
 * read its lists and dialogs, and check the backend directly. Login state lives in two places that
 * are kept in step: the "userInfo" preferences and the static MainActivity.isLoggedIn. Screen
 * changes are read with Host.follow after a click or a tap. Results that Robolectric does not
 * route by itself, such as a chooser's result or a scroll report, are delivered by hand here.
 * call() and mine() query the backend over HTTP with a bearer token, so a test can check what the
 * app sent.
 */
package net.dorrerex.antepguide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.dorrerex.antepguide.UI.Activities.MainActivity;
import net.dorrerex.antepguide.UI.Activities.SplashScreen;
import net.dorrerex.antepguide.UI.Activities.UserAdditionsActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Steps of MarketTest and JobsTest: the app's start, login, lists, the category chooser, dialogs, the backend. */
final class MarketJobsFlow {

    /**
     * Only static members, so the class is never instantiated.
     */
    private MarketJobsFlow() {
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
    }

    /** Logged in as user@example.com, as the login screen and MainActivity leave it. */
    static void logIn(String accessToken) {
        // commit() writes synchronously, so the tokens and flags are stored before the next screen
        // reads them. isPasswordLogged and the refresh token are set as well as isLoggedIn.
        prefs().edit().putString("accessToken", accessToken).putString("refreshAccessToken", "user-refresh-token")
                .putBoolean("isLoggedIn", true).putBoolean("isPasswordLogged", true).commit();
        // The static flag is set together with the preferences, so code that checks
        // MainActivity.isLoggedIn agrees with them.
        MainActivity.isLoggedIn = true;
    }

    static void logOut() {
        // Clears every key in "userInfo", tokens included, so token() then returns null.
        prefs().edit().clear().commit();
        MainActivity.isLoggedIn = false;
    }

    static String token() {
        return prefs().getString("accessToken", null);
    }

    /** The launcher's start, with a push's extras if any. */
    static Activity start(Intent push) {
        Activity splash = Robolectric.buildActivity(SplashScreen.class, push).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return Host.follow(splash);
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        // Returns the first attached support fragment of the given type. The activity has to be a
        // FragmentActivity, or the cast throws.
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return (T) f;
        throw new AssertionError("no " + type.getSimpleName());
    }

    static int loaded(RecyclerView list) {
        // The wait ends only when the adapter is set and has at least one row. A list that stays
        // empty never satisfies it.
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return list.getAdapter().getItemCount();
    }

    /** Scrolls the list to its end until it holds count rows: the scroll listener loads the next pages. */
    static void scrollUntil(RecyclerView list, int count) {
        // Every check scrolls to the last row, which the list's scroll listener takes as a request
        // for the next page. The test compares with ==, so a list that grows past count never ends
        // the wait.
        Host.waitFor(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return list.getAdapter().getItemCount() == count;
        });
    }

    /** Scrolls the view to its bottom; Robolectric draws no frames, so the frame's report of the scroll is made here. */
    static void scrollToBottom(ViewGroup scroll) throws Exception {
        // Scrolls to the child's height minus the viewport's height. For example, a child of 1200
        // px in a view of 470 px scrolls to 730.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight() - scroll.getHeight());
        // dispatchOnScrollChanged is hidden, so reflection calls it. The call notifies the tree's
        // OnScrollChangedListeners, as a drawn frame would.
        Method report = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        report.setAccessible(true);
        report.invoke(scroll.getViewTreeObserver());
    }

    static void tap(RecyclerView list, int position) {
        // The row's view holder exists only after the list has scrolled to it and laid out, which
        // is why the looper is idled first. The second idle runs the work the click posts.
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The texts of view titleId in the list's rows, in order. */
    @SuppressWarnings("unchecked")
    static List<String> titles(RecyclerView list, int titleId) {
        // Binds a new holder for each position instead of reading the rows on screen, so rows out
        // of view are included. Index i of the result is therefore adapter position i, which lets
        // indexOf feed tap().
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView.findViewById(titleId)).getText().toString());
        }
        return titles;
    }

    /** In the category chooser the screen opened: picks a sub-category and hands the result back. */
    static void chooseCategory(Activity screen, int parent, int child) {
        // peek leaves the request in the queue for Host.follow and keeps its intent, so the result
        // can be matched to it later.
        Intent started = shadowOf(screen).peekNextStartedActivityForResult().intent;
        Activity chooser = Host.follow(screen);
        RecyclerView list = chooser.findViewById(R.id.category_recyclerView);
        loaded(list);
        list.scrollToPosition(parent);
        ShadowLooper.idleMainLooper();
        ViewGroup row = (ViewGroup) list.findViewHolderForAdapterPosition(parent).itemView;
        // Tapping the parent's text shows its sub-categories in ll_child_items, and the child at
        // that index is then tapped.
        row.findViewById(R.id.category_textView).performClick();
        ((ViewGroup) row.findViewById(R.id.ll_child_items)).getChildAt(child).performClick();
        if (!chooser.isFinishing())
            throw new AssertionError("the chooser stayed open");
        // Robolectric does not pass a finished screen's result back by itself, so the chooser's
        // result code and intent are delivered to screen here.
        shadowOf(screen).receiveResult(started, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    /** Profile -> my additions -> the section's button -> taps the row titled title; returns the edit screen. */
    static Activity openMine(int sectionButton, int listId, int titleId, String title) {
        Activity additions = Host.launch(new Intent(RuntimeEnvironment.getApplication(), UserAdditionsActivity.class));
        additions.findViewById(sectionButton).performClick();
        Activity mine = Host.follow(additions);
        RecyclerView list = mine.findViewById(listId);
        loaded(list);
        // If title is not in the list, indexOf returns -1 and the tap fails.
        tap(list, titles(list, titleId).indexOf(title));
        // Tapping a row has to close the list screen, so the next screen followed is the edit
        // screen.
        if (!mine.isFinishing())
            throw new AssertionError("my additions stayed open");
        return Host.follow(mine);
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String nextScreen(Activity from) {
        // Takes the next started intent off the queue. If no screen was started, the chain throws
        // a NullPointerException.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null unless the latest dialog is an AlertDialog that is still showing, so a wait
        // that polls this keeps waiting until the message is shown.
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing())
            return null;
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void okLatestDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work that the button's click posts.
        ShadowLooper.idleMainLooper();
    }

    static String unique(String prefix) {
        // The nanoTime suffix keeps names apart between runs against the same backend, so mine()
        // finds only the item this run made.
        return prefix + " " + System.nanoTime();
    }

    /**
     * One client is shared by every backend call.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();

    static JsonElement call(String method, String path, String token, JsonObject body) {
        // A null body is passed for GET, because OkHttp accepts no body for that method. Any other
        // method gets the JSON with an application/json type.
        Request.Builder request = new Request.Builder().url(Host.backend() + "/" + path)
                .header("Authorization", "Bearer " + token)
                .method(method, body == null ? null : RequestBody.create(MediaType.parse("application/json"), body.toString()));
        try (Response response = HTTP.newCall(request.build()).execute()) {
            // Returns only the envelope's "data" member. An I/O failure becomes an AssertionError,
            // so the test fails at this point.
            return JsonParser.parseString(response.body().string()).getAsJsonObject().get("data");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The caller's item whose key is title, or null. */
    static JsonObject mine(String section, String token, String key, String title) {
        // Reads the Mine pages from 0 upward and returns the first item whose key equals title. It
        // returns null once a page comes back empty.
        for (int page = 0; ; page++) {
            JsonArray items = call("GET", "api/" + section + "/Mine?page=" + page, token, null).getAsJsonArray();
            if (items.size() == 0)
                return null;
            for (JsonElement e : items)
                if (title.equals(e.getAsJsonObject().get(key).getAsString()))
                    return e.getAsJsonObject();
        }
    }
}
