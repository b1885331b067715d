/*
 * Exercises the settings, about and feedback pages reached through MainActivity's navigation
 * drawer, under Robolectric. startMain presets preferences and builds MainActivity. open selects a
 * drawer item, advances the main looper so the fragment switch runs, and finds the fragment by the
 * item id used as its tag. setOnline installs or removes a faked active network, and tests that
 * talk to a server publish its address in the calc.server.base system property, which stopServer
 * clears along with stopping any server a test started. row and choose find a preference row by
 * its visible title and drive its choice dialog as a user would.
 */
package com.youdao.calculator;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.umeng.fb.model.Reply;
import com.youdao.calculator.activities.MainActivity;
import com.youdao.calculator.activities.setting.AboutActivity;
import com.youdao.calculator.fragments.FeedbackFragment;
import com.youdao.calculator.fragments.SettingFragment;
import com.youdao.calculator.symja.SettingParams;
import com.youdao.calculator.symja.SymjaManager;
import com.youdao.calculator.view.PreferenceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.youdao.calculator.fragments.PageTestSupport.idle;
import static com.youdao.calculator.fragments.PageTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 10-12: the settings, about and feedback pages, opened from MainActivity's drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAboutFeedbackTest {

    /**
     * The same default store the settings rows write to, so tests can check what was persisted.
     */
    private SharedPreferences prefs;
    private MainActivity main;
    /**
     * Only the feedback test creates one; the others leave it null, which is why stopServer checks
     * for null.
     */
    private HttpServer server;

    @Before
    public void startMain() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("pref_key_first_open_app", false).putString("pref_key_version", "20001")
                .putBoolean("pref_Key_show_cover_v2", false).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains pending main-looper work so the activity has settled before any test opens a
        // page.
        idle();
    }

    @After
    public void stopServer() {
        System.clearProperty("calc.server.base");
        // A delay of 0 stops the server at once rather than waiting for open exchanges.
        if (server != null) server.stop(0);
    }

    /** Opens a page through the drawer, as the user does. */
    private Fragment open(int navId) {
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(navId));
        // The drawer switches fragments after a delay; advancing 300 ms of looper time lets the
        // switch happen before the lookup.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        // Fragments are tagged with their drawer item's id as a string; the result is null if the
        // switch has not happened yet.
        return main.getSupportFragmentManager().findFragmentByTag(String.valueOf(navId));
    }

    /**
     * Online installs a connected Wi-Fi network; offline removes the active network entirely,
     * which the pages treat as no connection.
     */
    private static void setOnline(Context context, boolean online) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (online) {
            shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                    android.net.NetworkInfo.State.CONNECTED));
        } else {
            shadowOf(cm).setActiveNetworkInfo(null);
        }
    }

    /**
     * Depth-first search of the view tree for the PreferenceView whose title text equals title
     * exactly; returns the first match in child order, or null if there is none.
     */
    private static PreferenceView row(View view, String title) {
        if (view instanceof PreferenceView
                && title.equals(((TextView) view.findViewById(R.id.tv_pref_title)).getText().toString())) {
            return (PreferenceView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                PreferenceView found = row(((ViewGroup) view).getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the row's dialog, picks the entry with the given stored value and confirms. */
    private void choose(View root, int titleRes, int valuesRes, String value) {
        // An unknown title makes row return null, so the click below throws and the test fails at
        // once.
        PreferenceView row = row(root, main.getString(titleRes));
        row.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = (ListView) dialog.findViewById(R.id.lv_content);
        // The entry is found by its stored value in valuesRes, not by its label, so index is the
        // matching position in the dialog's list; a value missing from the array gives -1.
        int index = Arrays.asList(main.getResources().getStringArray(valuesRes)).indexOf(value);
        // The list only needs a position and an id here, so no row view is passed; the id is set
        // equal to the position.
        list.performItemClick(null, index, index);
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertFalse(dialog.isShowing());
        // After confirming, the row's summary shows the label at the chosen position, which holds
        // only if the label and value arrays line up.
        assertEquals(list.getAdapter().getItem(index),
                ((TextView) row.findViewById(R.id.tv_pref_content)).getText().toString());
    }

    @Test
    public void settingsRowsAreStoredAndApplied() {
        View root = open(R.id.nav_settings).getView();
        String big = main.getString(R.string.font_size_big);
        choose(root, R.string.setting_font_size, R.array.font_size_values, big);
        assertEquals(big, SettingParams.getFontSize());
        assertEquals(big, prefs.getString(main.getString(R.string.pref_key_font_size), null));
        choose(root, R.string.setting_fraction_digits, R.array.fraction_digits_values, "2");
        // Precision 2 turns 1/3 into "0.33" in the numeric evaluator, which shows the setting
        // reached the evaluator and not just the preferences.
        assertEquals(2, SettingParams.getPrecision());
        assertEquals("0.33", SymjaManager.getInstance().evaluateAndConvertLaTex("N(1/3)"));

        // Back on the calculator the editor shows the big text size.
        open(R.id.nav_calculator);
        WebView editor = (WebView) main.findViewById(R.id.calculator_editor_webview);
        // The big font choice appears in the calculator editor as WebSettings.TextSize.LARGER.
        assertEquals(WebSettings.TextSize.LARGER, editor.getSettings().getTextSize());

        // The switches store their new state.
        View example = root.findViewById(R.id.cb_example_visibility);
        open(R.id.nav_settings);
        // The preference defaults to true, so one click turns it off; reading it back with a
        // default of true shows that false was actually written.
        example.performClick();
        assertFalse(SettingParams.getExampleVisibility());
        assertFalse(prefs.getBoolean(main.getString(R.string.pref_key_example_visibility), true));
        root.findViewById(R.id.cb_process_visibility).performClick();
        assertFalse(SettingParams.getProcessVisibility());
    }

    @Test
    public void aSwitchDraggedWithoutAClickIsStored() {
        Switch example = (Switch) open(R.id.nav_settings).getView().findViewById(R.id.cb_example_visibility);
        // a drag sets the new state without a click
        example.setChecked(!example.isChecked());
        assertEquals(example.isChecked(), SettingParams.getExampleVisibility());
    }

    @Test
    public void preferenceDialogCancelKeepsTheStoredChoice() {
        View root = open(R.id.nav_settings).getView();
        choose(root, R.string.setting_font_size, R.array.font_size_values, main.getString(R.string.font_size_sm));
        // Picking another entry and cancelling keeps the stored value and the checked entry.
        PreferenceView row = row(root, main.getString(R.string.setting_font_size));
        row.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.lv_content);
        // Position of the checked entry after the "sm" value was stored.
        int smIndex = list.getCheckedItemPosition();
        // Position 0 is picked and then cancelled, so it must not be stored.
        list.performItemClick(null, 0, 0);
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertEquals(main.getString(R.string.font_size_sm), SettingParams.getFontSize());
        row.performClick();
        // Reopening the dialog still checks the stored entry, so the cancelled pick did not move
        // the selection either; the list holds three entries.
        assertEquals(smIndex, list.getCheckedItemPosition());
        assertEquals(3, list.getCount());
        // The stored value is read back by a new page.
        PreferenceView again = row(View.inflate(main, R.layout.fragment_setting, null), main.getString(R.string.setting_font_size));
        assertEquals(list.getAdapter().getItem(smIndex),
                ((TextView) again.findViewById(R.id.tv_pref_content)).getText().toString());
    }

    @Test
    public void checkUpdateNeedsNetwork() throws Exception {
        View root = open(R.id.nav_settings).getView();
        // Offline, the click only shows a toast and starts no request.
        setOnline(main, false);
        root.findViewById(R.id.tv_check_update).performClick();
        assertEquals(main.getString(R.string.network_connect_unavailable), ShadowToast.getTextOfLatestToast());

        // Online, the loading dialog shows until the update server (here a closed port) has answered.
        setOnline(main, true);
        // Nothing listens on loopback port 1, so the connection fails; the check still ends with
        // the "already newest" toast, which is how a failed check is reported.
        System.setProperty("calc.server.base", "http://127.0.0.1:1");
        root.findViewById(R.id.tv_check_update).performClick();
        // The loading dialog is already up right after the click, before the request has finished.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> main.getString(R.string.about_version_newest).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aboutShowsVersionAndSixTapsToggleDebug() {
        open(R.id.nav_settings).getView().findViewById(R.id.tv_about).performClick();
        // The about row starts AboutActivity; the recorded intent is reused to build it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        Activity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        // Expects version name 2.0.0 formatted into the about_version string.
        assertEquals(main.getString(R.string.about_version, "2.0.0"),
                ((TextView) about.findViewById(R.id.tv_about_version)).getText().toString());
        View content = about.findViewById(R.id.tv_about_content);
        View debug = about.findViewById(R.id.tv_debug);
        assertEquals(View.GONE, debug.getVisibility());

        // Six quick taps on the content turn the debug preference on and show the debug label;
        // another six turn both back off.
        for (int i = 0; i < 6; i++) content.performClick();
        assertTrue(prefs.getBoolean("pref_key_debug", false));
        assertEquals(View.VISIBLE, debug.getVisibility());
        assertEquals("测试服已开启，请重新启动应用", ShadowToast.getTextOfLatestToast());

        for (int i = 0; i < 6; i++) content.performClick();
        assertFalse(prefs.getBoolean("pref_key_debug", true));
        assertEquals(View.GONE, debug.getVisibility());
    }

    @Test
    public void debugTapsMustFallWithinASecondOfTheFirst() {
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        View content = about.findViewById(R.id.tv_about_content);
        // Traces the timing window: three taps at 0 ms, two more at 600 ms, and the sixth at 1000
        // ms after the first, which does not count, so nothing is toggled and the window is
        // shorter than a full second.
        for (int i = 0; i < 3; i++) content.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
        for (int i = 0; i < 2; i++) content.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS);
        content.performClick();
        assertFalse(prefs.getBoolean("pref_key_debug", false));
        // Six back-to-back taps at a single instant still turn the flag on, so the earlier
        // incomplete run does not block a new one.
        for (int i = 0; i < 6; i++) content.performClick();
        assertTrue(prefs.getBoolean("pref_key_debug", false));
    }

    private static ListView list(View root) {
        return (ListView) root.findViewById(R.id.umeng_fb_reply_list);
    }

    /**
     * Sets the text and presses send, as a user would.
     */
    private static void send(View root, String text) {
        ((EditText) root.findViewById(R.id.umeng_fb_reply_content)).setText(text);
        root.findViewById(R.id.umeng_fb_send).performClick();
    }

    @Test
    public void feedbackIsSentListedAndAnswered() throws Exception {
        final List<String> posted = new ArrayList<String>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler records each posted content value, URL-decoded from whatever follows
        // "content=" in the form body, and always answers with the same user reply and developer
        // reply.
        server.createContext("/feedback", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            posted.add(URLDecoder.decode(body.substring(body.indexOf("content=") + 8), "UTF-8"));
            // Every sync returns the same developer reply, so repeated syncs test that it is
            // listed only once.
            byte[] out = ("[{\"type\":\"user_reply\",\"content\":\"x\",\"created_at\":1},"
                    + "{\"type\":\"dev_reply\",\"content\":\"谢谢\",\"created_at\":1700000000000}]").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        // The port is read back from getAddress because the server was bound to port 0.
        System.setProperty("calc.server.base", "http://127.0.0.1:" + server.getAddress().getPort());

        final View root = open(R.id.nav_feedback).getView();
        final ListAdapter adapter = list(root).getAdapter();
        // Opening the page starts a sync; waiting for its first post means the adapter holds its
        // initial contents before they are counted.
        waitFor(() -> !posted.isEmpty());
        int before = adapter.getCount();

        // Sending an empty message adds nothing to the list.
        send(root, "");
        assertEquals(before, adapter.getCount());

        send(root, "希望能画三维图");
        // The input field is cleared as soon as the message is sent, before the server answers.
        assertEquals("", ((EditText) root.findViewById(R.id.umeng_fb_reply_content)).getText().toString());
        waitFor(() -> posted.contains("希望能画三维图"));
        waitFor(() -> adapter.getCount() >= before + 1);
        // The new reply is appended at index before; view type 0 is the user's side of the list.
        Reply mine = (Reply) adapter.getItem(before);
        assertEquals("希望能画三维图", mine.content);
        assertEquals(0, adapter.getItemViewType(before));
        View row = adapter.getView(before, null, list(root));
        assertEquals("希望能画三维图", ((TextView) row.findViewById(R.id.umeng_fb_list_content)).getText().toString());

        // The developer's answer is listed once, on the left.
        boolean dev = false;
        for (int i = 0; i < adapter.getCount(); i++) {
            if ("谢谢".equals(((Reply) adapter.getItem(i)).content)) {
                assertFalse(dev);
                dev = true;
                assertEquals(1, adapter.getItemViewType(i));
            }
        }
        assertTrue(dev);
    }

    @Test
    public void pullToRefreshEndsWhenSyncEnds() throws Exception {
        View root = open(R.id.nav_feedback).getView();
        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) root.findViewById(R.id.umeng_fb_reply_refresh);
        refresh.setRefreshing(true);
        // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection and
        // called directly instead of simulating a pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // Passes only once the page's sync turns the spinner off.
        waitFor(() -> !refresh.isRefreshing());
    }

    @Test
    public void offlineFeedbackIsNotSentButAFormulaIsEvaluated() {
        View root = open(R.id.nav_feedback).getView();
        ListAdapter adapter = list(root).getAdapter();
        int before = adapter.getCount();
        setOnline(main, false);

        // Offline, text that parses as a formula is evaluated instead: (1+2)*3 gives 9 in the
        // toast, and the text stays in the field.
        send(root, "(1+2)*3");
        assertEquals("网络不可用. 您这是输入的公式吗? 计算得 9", ShadowToast.getTextOfLatestToast());
        assertEquals("(1+2)*3", ((EditText) root.findViewById(R.id.umeng_fb_reply_content)).getText().toString());

        // Text that is not a formula gets only the plain offline toast.
        send(root, "你好");
        assertEquals(main.getString(R.string.network_connect_unavailable), ShadowToast.getTextOfLatestToast());
        // After idling, the list is unchanged, so nothing typed offline was added as a reply.
        idle();
        assertEquals(before, adapter.getCount());
    }
}
