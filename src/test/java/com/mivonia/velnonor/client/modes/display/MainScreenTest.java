/*
 * Tests ClientActivity against a local SignageServer. setUp stores the server and page URL in the
 * default preferences and points VelnonorApplication.preferences and Backend at them. open()
 * builds the activity and picks out its ContentView and the JsBridge registered as "msd". Tests
 * then call the bridge, send local broadcasts, move the main looper's clock and read Robolectric
 * shadows of the web view, windows, alarms and started activities. Backend.registered,
 * DemoService.running and the CacheManager instance outlive a test, so tearDown resets them.
 */
package com.mivonia.velnonor.client.modes.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.digitalpixel.client.R;
import com.mivonia.velnonor.client.AppHost;
import com.mivonia.velnonor.client.VelnonorApplication;
import com.mivonia.velnonor.client.backend.Backend;
import com.mivonia.velnonor.client.init.BootActivity;
import com.mivonia.velnonor.client.modes.demo.DemoReceiver;
import com.mivonia.velnonor.client.modes.demo.DemoService;
import com.mivonia.velnonor.client.modes.display.views.content.webview.ContentView;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import signage.server.SignageServer;
import unnamed.CacheManager;
import unnamed.FpsMonitor;
import unnamed.JsBridge;

/**
 * The main screen (ClientActivity), the page API window.msd and demo mode.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private SignageServer server;
    private AppHost host;
    private ActivityController<ClientActivity> controller;
    /**
     * Set by open(); null in a test that has not opened the screen.
     */
    private ContentView webView;
    private JsBridge msd;
    /**
     * The page the screen shows first, served from the test server's root.
     */
    private String url;

    @Before
    public void setUp() throws Exception {
        server = new SignageServer(Files.createTempDirectory("server").toFile()).start();
        host = new AppHost();
        url = server.url() + "/page.html";
        // a fresh process: the app's settings are this run's
        VelnonorApplication.preferences = PreferenceManager.getDefaultSharedPreferences(host.app);
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("backendServerUrl", server.url()).putString("url", url).commit();
        // Backend gets the server at once, without an init screen to set it.
        Backend.setServerUrl(server.url());
    }

    @After
    public void tearDown() throws Exception {
        // Skipped when open() was never called or the activity is already destroyed.
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        for (Service service : host.services.values()) service.onDestroy();
        // Terminated only when an instance exists.
        if (CacheManager.peekInstance() != null) CacheManager.peekInstance().terminate();
        // Static flags are reset so the next test starts unregistered and with no demo running.
        Backend.registered = false;
        DemoService.running = false;
        server.stop();
    }

    private ClientActivity open() {
        // setup() takes the activity through create, start and resume, so its web view and bridge
        // exist on return.
        controller = Robolectric.buildActivity(ClientActivity.class).setup();
        webView = controller.get().findViewById(R.id.webView);
        // The bridge is the object the activity registered under "msd"; the cast fails if another
        // type is registered there.
        msd = (JsBridge) shadowOf(webView).getJavascriptInterface("msd");
        return controller.get();
    }

    private void idle() {
        // Runs only the main-looper tasks already due; it does not move the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void broadcast(Context context, String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }

    @Test
    public void showsTheContentWithMsdAndTheActivationCodeAndReloads() {
        ClientActivity activity = open();
        assertNotNull(msd);
        // startsWith allows anything appended after the page URL.
        assertTrue(shadowOf(webView).getLastLoadedUrl(), shadowOf(webView).getLastLoadedUrl().startsWith(url));
        // a page loaded from its cached file reaches no other origin
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());

        // the services the screen starts register the device; its activation code is shown
        TextView name = activity.findViewById(R.id.name);
        // The name field must show the activation code of the first registered device, so both the
        // registration and the server's reply have reached the screen.
        assertTrue(host.runUntil(() -> !server.devices().isEmpty()
                && name.getText().toString().equals(server.devices().get(0).activationCode), 60_000));

        // The count is read first, so REFRESH_PAGE must add exactly one reload.
        int reloads = shadowOf(webView).getReloadInvocations();
        broadcast(activity, "com.digitalpixel.client.REFRESH_PAGE");
        idle();
        assertEquals(reloads + 1, shadowOf(webView).getReloadInvocations());

        // content the server assigns follows after the device re-registers (registration move)
        server.assign(server.devices().get(0).id, "content", "/next.html");
        broadcast(activity, "com.digitalpixel.client.backend.REGISTRATION_MOVE");
        assertTrue(shadowOf(webView).getLastLoadedUrl(), host.runUntil(
                () -> shadowOf(webView).getLastLoadedUrl().startsWith(server.url() + "/next.html"), 60_000));
    }

    @Test
    public void pageApi() {
        // Stored before open() so the bridge's getters read these values.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("deviceId", "dev-1")
                .putString("deviceName", "Lobby").putString("dataRowId", "row-7").putString("deviceDataSource", "ds-3").commit();
        open();
        assertEquals("dev-1", msd.getDeviceId());
        assertEquals("Lobby", msd.getDeviceName());
        assertEquals("row-7", msd.getDeviceDataRowId());
        assertEquals("ds-3", msd.getDeviceDatasourceId());
        assertEquals(server.url(), msd.getConnectedServer());
        assertTrue(msd.isAndroid());
        // isDebug must always be the opposite of isRelease.
        assertEquals(!msd.isRelease(), msd.isDebug());
        assertTrue(msd.readyToAdvertise());

        msd.loadContent("/other.html");
        idle();
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(server.url() + "/other.html"));
        // A script evaluated first means the check below fails if reloadContent evaluates nothing,
        // since the last script would then still be "1".
        webView.evaluateJavascript("1", null);
        msd.reloadContent(); // loads the page's URL again, after clearing its storage
        idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("localStorage.clear()"));
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(server.url() + "/other.html"));

        // The average of 50 and 30 is 40; reading it uses up the samples, so the next read without
        // a new sample gives 0.
        msd.measuredFps(50);
        msd.measuredFps(30);
        assertEquals(40, FpsMonitor.getInstance().getAverageFps());
        assertEquals(0, FpsMonitor.getInstance().getAverageFps()); // no new sample

        // a script dialog is answered at once, so the page's script goes on
        JsResult confirm = new JsResult(null);
        // The confirm dialog must be cancelled at once rather than left waiting for a user.
        shadowOf(webView).getWebChromeClient().onJsConfirm(webView, url, "?", confirm);
        assertTrue(shadowOf(confirm).wasCancelled());

        // Cleared so the next started activity is the one the camera call starts.
        shadowOf(host.app).clearNextStartedActivities();
        msd.startCameraApplication();
        idle();
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(host.app).getNextStartedActivity().getAction());
    }

    @Test
    public void monitorControlSetsBrightnessAndIgnoresAnUnknownSignal() {
        ClientActivity activity = open();
        // 51 of 255 gives a brightness of 0.2.
        msd.monitorControl("51");
        idle();
        assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 0.01f);
        // An unknown signal must neither finish the screen nor change the brightness.
        msd.monitorControl("off");
        idle();
        assertFalse(activity.isFinishing());
        assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 0.01f);
    }

    @Test
    public void cachingProgressShowsFilesDoneOfFilesQueued() {
        ClientActivity activity = open();
        // as CacheManager tells the screen's ContentView: two files queued, one done
        webView.onThreadAdded(1);
        webView.onThreadAdded(1);
        webView.onThreadsRemoved(1);
        idle();
        assertEquals("Caching 1 / 2", ((TextView) activity.findViewById(R.id.cachingCount)).getText().toString());
        ProgressBar bar = activity.findViewById(R.id.cachingBar);
        assertEquals(1, bar.getProgress());
        assertEquals(2, bar.getMax());
    }

    @Test
    public void watchdogRefreshesThenReloadsThenRestarts() throws Exception {
        ClientActivity activity = open();
        List<String> sent = new ArrayList<>();
        // The receiver records each watchdog stage by the action's last part, e.g. REFRESH_PAGE.
        IntentFilter filter = new IntentFilter("com.digitalpixel.client.REFRESH_PAGE");
        filter.addAction("com.digitalpixel.client.RELOAD_PAGE");
        filter.addAction("com.digitalpixel.client.RESTART_APPLICATION");
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getAction().substring("com.digitalpixel.client.".length()));
            }
        }, filter);
        int reloads = shadowOf(webView).getReloadInvocations();

        msd.ping();
        advance(50);
        // The second ping resets the countdown, so 50 more seconds send nothing; the refresh fires
        // after more than 50 s and by 60 s without a ping.
        msd.ping(); // the page is alive: the countdown starts again
        advance(50);
        assertTrue(sent.toString(), sent.isEmpty());
        advance(10);
        assertEquals("[REFRESH_PAGE]", sent.toString());
        // At 90 s without a ping the reload stage has fired.
        advance(30);
        assertEquals("[REFRESH_PAGE, RELOAD_PAGE]", sent.toString());
        // the last stage first lets the cache clean up for 15 s
        advance(30);
        // At 120 s the restart stage waits for the cache; this polls up to 400 × 50 ms = 20 s of
        // real time, enough for its 15 s.
        for (int n = 0; n < 400 && sent.size() < 3; n++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("[REFRESH_PAGE, RELOAD_PAGE, RESTART_APPLICATION]", sent.toString());
        // The refresh and reload stages each reload the web view once.
        assertEquals(reloads + 2, shadowOf(webView).getReloadInvocations());
        assertTrue(activity.isFinishing());
        // The restart finishes the screen and starts BootActivity.
        assertEquals(BootActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Moves the clock on; the watchdog's thread handles what falls due, the main looper then delivers it. */
    private void advance(int seconds) throws InterruptedException {
        // Moving the looper clock makes the watchdog's timeouts fall due; the real sleep gives its
        // thread time to react before idle() delivers the result.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        Thread.sleep(300);
        idle();
    }

    @Test
    public void demoModeOverlayAlarmAndExit() {
        // The overlay permission lets DemoService add its touch overlay.
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("runningMode", "DEMO").commit();
        ClientActivity activity = open();
        Intent start = null;
        Intent next;
        // The whole queue is drained, keeping the last DemoService intent.
        while ((next = shadowOf(host.app).getNextStartedService()) != null) {
            if (next.getComponent().getClassName().equals(DemoService.class.getName())) start = next;
        }
        assertNotNull(start);
        Robolectric.buildService(DemoService.class, start).create().startCommand(0, 1);
        WindowManager windowManager = (WindowManager) host.app.getSystemService(Context.WINDOW_SERVICE);
        // The demo overlay is found by its window type.
        View overlay = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().stream().filter(view ->
                ((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                .findFirst().orElse(null);
        assertNotNull(overlay);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm must be set for 30 s from now, within 1 s.
        assertEquals(System.currentTimeMillis() + 30_000, alarm.getTriggerAtMs(), 1_000);
        assertEquals(DemoReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // idle in the demo itself: the alarm does nothing
        shadowOf(host.app).clearNextStartedActivities();
        // Firing the alarm while the demo is already showing starts no activity.
        alarms.fireAlarm(alarm);
        idle();
        assertNull(shadowOf(host.app).getNextStartedActivity());

        // the visitor touches an element that leaves the demo, the page exits the screen
        msd.exitDemoModeWithElementTouch();
        msd.exitDemoMode();
        idle();
        assertTrue(activity.isFinishing());
        // the last touch the overlay saw starts the countdown again; 30 s later the alarm brings the demo back
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        assertEquals(ClientActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }
}
