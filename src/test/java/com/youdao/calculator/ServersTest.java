/*
 * Drives the app's networked features under Robolectric against a local StandInServer that
 * startServer binds to a free loopback port and publishes through the HttpUtils.PROP_SERVER_BASE
 * system property, so the app's requests reach it. Each test first sets how the server behaves,
 * such as the version code it offers or whether it refuses logs. It then acts on an activity and
 * polls with waitFor until the background work shows up in what the server recorded: request
 * counts, history rows, events or shares. stopServer clears the property before stopping the
 * server, so a later test never inherits a base that points at a closed port.
 */
package com.youdao.calculator;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.youdao.calculator.activities.MainActivity;
import com.youdao.calculator.activities.calculator.CalculatorResultActivity;
import com.youdao.calculator.activities.setting.AboutActivity;
import com.youdao.calculator.history.HistoryDbHelper;
import com.youdao.calculator.server.StandInServer;
import com.youdao.calculator.symja.SettingParams;
import com.youdao.calculator.utils.HttpUtils;
import com.youdao.calculator.view.ImgTxtChooserDialog;
import com.youdao.ydupdate.YDCheckUpdater;
import com.youdao.ydupdate.model.YDAppInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.youdao.calculator.fragments.PageTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 5 (process steps, share link), 16 and 17 against the stand-in server on a free loopback
 * port, reached through the calc.server.base setting.
 */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {

    /**
     * Recreated for every test, so its counters and recorded rows start empty each time.
     */
    private StandInServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Written before any activity is built, so every test starts from the same preference
        // state: first-open and cover flags off, stored version 20001.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_first_open_app", false)
                .putString("pref_key_version", "20001").putBoolean("pref_Key_show_cover_v2", false).commit();
        // Seeded with the build's own version code; the update test changes it to make a newer
        // version appear or not.
        server = new StandInServer(BuildConfig.VERSION_CODE);
        // Port 0 lets the server take any free port; getBase then reports the address actually
        // bound.
        server.start(0);
        System.setProperty(HttpUtils.PROP_SERVER_BASE, server.getBase());
    }

    @After
    public void stopServer() {
        System.clearProperty(HttpUtils.PROP_SERVER_BASE);
        server.stop();
    }

    /**
     * Swallows interruption because the pause is only a grace period for a background worker, not
     * something the test checks.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    @Test
    public void updateCheckAtStartAndFromSettings() throws Exception {
        // One above the stored 20001, so the start-up check should find a newer version and raise
        // an offer dialog.
        server.setVersionCode(20002);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        assertEquals("发现新版本 2.0.2", shadowOf(offer).getTitle().toString());
        // mCls is private, so it is read by reflection to confirm the updater was given
        // MainActivity as the activity it belongs to.
        Field target = YDAppInfo.class.getDeclaredField("mCls");
        target.setAccessible(true);
        assertEquals(MainActivity.class, target.get(YDCheckUpdater.getInstance().getLastAppInfo()));
        offer.dismiss();

        // The same version, asked for from the settings page: "already newest", no offer.
        server.setVersionCode(20001);
        // The check from settings needs a network (see the settings test's
        // checkUpdateNeedsNetwork), so a connected Wi-Fi network is installed first.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_settings));
        // The drawer switches fragments after a delay; advancing 300 ms of main-looper time lets
        // the settings page exist before it is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        // Drops the earlier offer, so the final assertNull can only fail on a dialog raised by
        // this second check.
        ShadowAlertDialog.reset();
        // Baseline count; waiting for it to grow keeps a toast shown before the click from being
        // matched.
        int toasts = ShadowToast.shownToastCount();
        main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.nav_settings)).getView()
                .findViewById(R.id.tv_check_update).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(main.getString(R.string.about_version_newest), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Counts rows whose method and eventId both match, so a row sent twice gives 2 and fails the
     * equality checks that expect exactly 1.
     */
    private static int eventIds(List<JsonObject> rows, String method, int id) {
        int n = 0;
        for (JsonObject row : rows) {
            if (row.get("method").getAsString().equals(method) && row.get("eventId").getAsInt() == id) n++;
        }
        return n;
    }

    @Test
    public void historyUploadAdvancesIdsOnlyWhenAccepted() throws Exception {
        final HistoryDbHelper db = HistoryDbHelper.getInstance(app);
        // waitFor retries openDB until it returns true, so no record is added before the database
        // is ready.
        waitFor(db::openDB);

        // The first record of the run uploads at once; a refusal leaves the uploaded id where it was.
        server.setRefuseLogs(true);
        assertTrue(db.addRecord("1+1", "1+1", 5, "2"));
        waitFor(() -> server.getLogRequests() == 1);
        // With the server refusing, table 0's uploaded id stays at its initial -1 even though a
        // request was made.
        assertEquals(-1, SettingParams.getUploadedRecordId(0));

        // Accepted: both tables go up, and each id advances to the newest row sent.
        server.setRefuseLogs(false);
        assertTrue(db.addRecord("1+2+3+4", "1+2+3+4", 101, "24"));
        // Waits on table 1's id, then checks that table 0 reached 1 as well, so one accepted
        // upload advanced both ids.
        waitFor(() -> SettingParams.getUploadedRecordId(1) == 1);
        assertEquals(1, SettingParams.getUploadedRecordId(0));
        List<JsonObject> rows = server.getHistory();
        assertEquals(1, eventIds(rows, "history", 1));
        assertEquals(1, eventIds(rows, "gameHistory", 1));
        assertEquals("1+2+3+4", rows.get(rows.size() - 1).get("expression").getAsString());

        // The next upload waits for more than 50 new records and sends only those. (The worker
        // resets the count just after storing the ids: give it that moment.)
        sleep(500);
        // i runs from 2 to 52, adding 51 records, one more than the 50 the upload waits for, and
        // making 52 the newest history id.
        for (int i = 2; i <= 52; i++) {
            assertTrue(db.addRecord("x", "x^" + i, 5, null));
        }
        waitFor(() -> SettingParams.getUploadedRecordId(0) == 52);
        // The total request count also catches any extra upload fired before the 51st record.
        assertEquals(4, server.getLogRequests());
        rows = server.getHistory();
        // 53 rows in all, and history id 2 appears exactly once, so rows already accepted were not
        // sent again with the batch.
        assertEquals(53, rows.size());
        assertEquals(1, eventIds(rows, "history", 2));
        // Table 1's id stays at 1 because this batch added nothing new to that table.
        assertEquals(1, SettingParams.getUploadedRecordId(1));
    }

    /**
     * Matches only page events whose keyfrom starts with "calculator."; the host tells which stats
     * endpoint received the event.
     */
    private boolean hasEvent(String host, String action) {
        for (Map<String, String> e : server.getEvents()) {
            if (host.equals(e.get("host")) && action.equals(e.get("action")) && "page".equals(e.get("type"))
                    && String.valueOf(e.get("keyfrom")).startsWith("calculator.")) return true;
        }
        return false;
    }

    @Test
    public void statsGoToTheTestEndpointWhenDebugIsOn() throws Exception {
        Robolectric.buildActivity(AboutActivity.class).setup();
        // With the debug flag unset, the About page's event goes to the normal stats host.
        waitFor(() -> hasEvent("math.calc.example", "AboutusPage"));

        // The flag that About's quick taps set takes effect at the next start of the app.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_debug", true).commit();
        // Calling onCreate again acts as a restart, since the flag only takes effect when the app
        // starts.
        app.onCreate();
        Robolectric.buildActivity(AboutActivity.class).setup();
        // The same event now reaches the test host, port included.
        waitFor(() -> hasEvent("stats-test.calc.example:18089", "AboutusPage"));
    }

    @Test
    public void resultScreenGetsProcessStepsAndShareLink() throws Exception {
        Intent intent = new Intent(app, CalculatorResultActivity.class);
        intent.putExtra("latex_formula", "{x}^{2}");
        intent.putExtra("symja_format", "Integrate(x^2,x)");
        intent.putExtra("method_label", "积分");
        intent.putExtra("mResult", "\\frac{{x}^{3}}{3}");
        // Set before the activity is built, so the result page asks for process steps when it
        // loads.
        SettingParams.setProcessVisibility(true);
        ActivityController<CalculatorResultActivity> c = Robolectric.buildActivity(CalculatorResultActivity.class, intent);
        final CalculatorResultActivity result = c.setup().get();

        // The steps the server computed reach the page.
        final WebView web = (WebView) ((ViewGroup) result.findViewById(R.id.fl_content_webview)).getChildAt(0);
        final List<String> scripts = new ArrayList<String>();
        // Only the last evaluated script can be seen at each poll, so every new one is kept; the
        // wait ends once a setProcess call appears.
        waitFor(() -> {
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != null && !scripts.contains(js)) scripts.add(js);
            return js != null && js.startsWith("window.__Result.setProcess(\"");
        });
        String js = scripts.get(scripts.size() - 1);
        // Passing js as the message shows the whole script if the steps marker or the integral
        // result is missing.
        assertTrue(js, js.contains("steps") && js.contains("{x}^{3}"));

        // Share: the link from the share server goes out as the text, and it opens the formula.
        shadowOf(result).clickMenuItem(R.id.action_share);
        // The server records each share by the formula it carries, so this waits until the share
        // request has been made.
        waitFor(() -> server.getShares().contains("Integrate(x^2,x)"));
        ImgTxtChooserDialog dialog = (ImgTxtChooserDialog) ShadowDialog.getLatestDialog();
        // Picking any target makes the dialog start a send intent whose text is the share tip, a
        // space and the link.
        dialog.onChoose("com.example.chat", "com.example.chat.Share");
        String text = shadowOf(result).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // The first share of this server instance is served at /s/1 under its base.
        String link = server.getBase() + "/s/1";
        assertEquals(result.getString(R.string.share_tip) + " " + link, text);
        // The property is cleared before the fetch, so connectForString works from the link alone;
        // the page served there must still contain the formula.
        System.clearProperty(HttpUtils.PROP_SERVER_BASE);
        assertTrue(new HttpUtils().connectForString(new URL(link), null).contains("Integrate(x^2,x)"));
    }
}
