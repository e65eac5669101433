/*
 * Hosts the content page, the device info labels and the optional log console, and wires them to
 * the rest of the app. onCreate runs in a fixed order: it loads the preferences, builds the views
 * and helper threads, registers the local broadcast receiver, the EventBus subscriber and the
 * "url" listener, then starts services and controllers and loads the page. From then on it is
 * driven from outside: broadcasts reach the receiver, caching progress arrives as DeviceInfoEvent,
 * and a changed "url" reloads the page. onDestroy undoes the registrations and stops what onCreate
 * started, destroying the WebView last.
 */
package com.mivonia.velnonor.client.modes.display;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.digitalpixel.client.R;
import com.mivonia.cache.CacheException;
import com.mivonia.utils.shell.ShellProcess;
import com.mivonia.velnonor.client.VelnonorApplication;
import com.mivonia.velnonor.client.backend.BackendService;
import com.mivonia.velnonor.client.init.BootActivity;
import com.mivonia.velnonor.client.modes.demo.DemoService;
import com.mivonia.velnonor.client.modes.display.views.content.webview.ContentView;
import com.mivonia.velnonor.client.modes.display.views.utils.ConsoleView;
import com.mivonia.velnonor.client.modes.display.views.utils.DeviceInfoView;
import com.mivonia.velnonor.client.modules.lift.LiftingService;
import com.mivonia.velnonor.client.recovery.RecoveryActivity;
import com.mivonia.velnonor.client.sync.UdpTimeSyncService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.AsyncLogger;
import unnamed.CacheManager;
import unnamed.CheckCacheRuleSetTask;
import unnamed.HpPrinterController;
import unnamed.KeyEventHandler;
import unnamed.LedController;
import unnamed.LoggerConfig;
import unnamed.PreviewCaptureThread;
import unnamed.ScreenUtil;
import unnamed.ShellCommand;
import unnamed.SystemUtils;

/**
 * The main screen: shows the content URL (setting "url") in ContentView, the device info and, when
 * "showConsole" is set, the log console. Acts on the local broadcasts of the rest of the app and
 * starts the services of the running screen.
 */
public class ClientActivity extends Activity {

    private static final AsyncLogger log = LoggerConfig.getLogger(ClientActivity.class);

    private ContentView webView;
    private PreviewCaptureThread previewCaptureThread;
    private DeviceInfoView deviceInfoView;
    private ConsoleView console;
    /**
     * Handle returned by LoggerConfig.addCallback; it stays null when the console is hidden, and
     * onDestroy removes a callback only when one was added.
     */
    private String consoleCallback;
    private KeyEventHandler keyEventHandler;
    private LedController ledController;
    private HpPrinterController hpPrinterController;
    /**
     * True only when bindService succeeded, so onDestroy never unbinds a connection that was never
     * bound; unbindService would throw IllegalArgumentException for one.
     */
    private boolean liftingBound;

    /**
     * Handles the twelve actions added to the filter in onCreate; LocalBroadcastManager delivers
     * them on the main thread, so the views can be touched directly.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A switch on a null String throws NullPointerException, so intents without an action
            // are dropped first.
            if (action == null) {
                return;
            }
            switch (action) {
                // Both reload the page in place: loadUrl would stop the watchdog that sends them
                case "com.digitalpixel.client.REFRESH_PAGE":
                    webView.reload();
                    break;

                case "com.digitalpixel.client.RELOAD_PAGE":
                    // clearCache(true) also drops the WebView's disk cache, so every resource is
                    // fetched again; REFRESH_PAGE keeps the cache.
                    webView.clearCache(true);
                    webView.reload();
                    break;

                case "com.digitalpixel.client.REFRESH_LABEL":
                    refreshLabels();
                    break;

                case "com.digitalpixel.client.RESTART_APPLICATION":
                    log.info("Restarting application…");
                    // CLEAR_TASK with NEW_TASK empties the task, so BootActivity starts alone;
                    // finish then ends this activity and its onDestroy releases everything.
                    startActivity(new Intent(ClientActivity.this, BootActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    finish();
                    break;

                case "com.digitalpixel.client.RESTART_DEVICE":
                    log.info("Restarting device…");
                    new ShellProcess(new ShellCommand("reboot")).setTimeout(15).build().start();
                    break;

                case "com.digitalpixel.client.START_RECOVERY":
                    startActivity(new Intent(ClientActivity.this, RecoveryActivity.class));
                    break;

                case "com.digitalpixel.client.START_APPLICATION":
                    SystemUtils.openApp(ClientActivity.this, intent.getStringExtra("name"));
                    break;

                case "com.digitalpixel.client.START_CAMERA":
                    try {
                        startActivity(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA));
                    } catch (ActivityNotFoundException e) {
                        // Reached when no installed app handles the still-image camera intent; the
                        // user sees a short toast instead of a crash.
                        Toast.makeText(getApplicationContext(), getString(R.string.unable_to_start, "camera"), Toast.LENGTH_SHORT).show();
                    }
                    break;

                case "com.digitalpixel.client.HALT":
                    // Only this activity ends; onDestroy unregisters this receiver and stops the
                    // controllers.
                    finish();
                    break;

                case "com.digitalpixel.client.CONTROL_MONITOR":
                    String message = intent.getStringExtra("message");
                    try {
                        // The message extra carries the brightness as a decimal string: "120" sets
                        // brightness 120, while a missing extra or "off" makes parseInt throw
                        // NumberFormatException and only logs a warning.
                        ScreenUtil.setBrightness(ClientActivity.this, Integer.parseInt(message), getWindow());
                    } catch (NumberFormatException e) {
                        log.warn("Unknown monitor control signal: " + message);
                    }
                    break;

                case "com.digitalpixel.client.backend.REGISTRATION_MOVE":
                    // Connect to the new server
                    deviceInfoView.updateServer();
                    SystemUtils.startServiceCompat(ClientActivity.this, new Intent(ClientActivity.this, BackendService.class));
                    break;

                case "com.digitalpixel.client.CHECK_CACHE_RULE_SET":
                    new CheckCacheRuleSetTask(getApplicationContext(), intent.getStringExtra("hash")).execute();
                    break;
            }
        }
    };

    /**
     * Registration stores a new content URL under "url"; the page follows it.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener urlListener = (preferences, key) -> {
        // Every changed key reaches this listener, so all other keys are ignored. It is kept in a
        // field because SharedPreferences holds its listeners only weakly. The page is loaded
        // through runOnUiThread because WebView calls must run on the UI thread.
        if ("url".equals(key)) {
            runOnUiThread(this::loadContent);
        }
    };

    private final ServiceConnection liftingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ((LiftingService.LiftingBinder) service).getService().start(VelnonorApplication.preferences.getInt("lifting", 30));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.debug("onCreate-Begin");
        // Must come first: everything below reads VelnonorApplication.preferences.
        VelnonorApplication.initPreferences(this);

        // keep screen on and show over keyguard
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        setContentView(R.layout.client_display);
        webView = findViewById(R.id.webView);
        deviceInfoView = findViewById(R.id.deviceInfo);
        console = findViewById(R.id.console);
        // captures what the screen shows when a page has finished loading (uploadPreview)
        previewCaptureThread = new PreviewCaptureThread(findViewById(R.id.contentLayout));
        // Started once here and quit in onDestroy; it runs for the whole life of the activity.
        previewCaptureThread.start();
        keyEventHandler = new KeyEventHandler(this);

        try {
            // Only creates the cache manager singleton with this context. A failure is logged and
            // the screen starts anyway, with the page loaded without the cache.
            CacheManager.getInstance(this);
        } catch (CacheException e) {
            log.error("Unable to start the cache manager.", e);
        }

        // Device info is shown unless "showDeviceInfo" is explicitly false.
        deviceInfoView.setVisibility(VelnonorApplication.preferences.getBoolean("showDeviceInfo", true) ? View.VISIBLE : View.GONE);
        refreshLabels();
        if (VelnonorApplication.preferences.getBoolean("showConsole", false)) {
            console.setVisibility(View.VISIBLE);
            // Log lines can arrive on any thread, so each one is passed to the UI thread before it
            // is printed.
            consoleCallback = LoggerConfig.addCallback(line -> runOnUiThread(() -> console.printLine(line)));
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.digitalpixel.client.REFRESH_PAGE");
        filter.addAction("com.digitalpixel.client.RELOAD_PAGE");
        filter.addAction("com.digitalpixel.client.REFRESH_LABEL");
        filter.addAction("com.digitalpixel.client.RESTART_APPLICATION");
        filter.addAction("com.digitalpixel.client.RESTART_DEVICE");
        filter.addAction("com.digitalpixel.client.START_RECOVERY");
        filter.addAction("com.digitalpixel.client.START_APPLICATION");
        filter.addAction("com.digitalpixel.client.START_CAMERA");
        filter.addAction("com.digitalpixel.client.HALT");
        filter.addAction("com.digitalpixel.client.CONTROL_MONITOR");
        filter.addAction("com.digitalpixel.client.backend.REGISTRATION_MOVE");
        filter.addAction("com.digitalpixel.client.CHECK_CACHE_RULE_SET");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // EventBus needs at least one @Subscribe method on this class; onDeviceInfoEvent is that
        // method.
        EventBus.getDefault().register(this);
        VelnonorApplication.preferences.registerOnSharedPreferenceChangeListener(urlListener);

        SystemUtils.startServiceCompat(this, new Intent(this, BackendService.class));
        SystemUtils.startServiceCompat(this, new Intent(this, UdpTimeSyncService.class));
        // The empty default keeps equals from running on null when "runningMode" is unset.
        if (VelnonorApplication.preferences.getString("runningMode", "").equals("DEMO")) {
            SystemUtils.startServiceCompat(this, new Intent(this, DemoService.class));
        }
        ledController = new LedController();
        ledController.start();
        hpPrinterController = new HpPrinterController(this);
        hpPrinterController.startService();
        if (VelnonorApplication.preferences.getBoolean("liftingModuleEnabled", false)) {
            liftingBound = bindService(new Intent(this, LiftingService.class), liftingConnection, Context.BIND_AUTO_CREATE);
        }

        // Loaded last, so the receiver and the listeners are already registered when the page
        // starts sending broadcasts.
        loadContent();
        log.debug("onCreate-End");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets the WebView resume the processing it paused in onPause.
        webView.onResume();
    }

    @Override
    protected void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        log.debug("onDestroy-Begin");
        // Every source of callbacks is removed before webView.destroy, so no broadcast, event or
        // url change can reach a destroyed WebView.
        VelnonorApplication.preferences.unregisterOnSharedPreferenceChangeListener(urlListener);
        EventBus.getDefault().unregister(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if (consoleCallback != null) {
            LoggerConfig.removeCallback(consoleCallback);
        }
        ledController.stop();
        hpPrinterController.stopService();
        if (liftingBound) {
            unbindService(liftingConnection);
        }
        previewCaptureThread.quit();
        webView.destroy();
        super.onDestroy();
        log.debug("onDestroy-End");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // KeyEventHandler sees each key first; when it returns true the event is consumed and the
        // default handling is skipped.
        return keyEventHandler.handleKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    private void loadContent() {
        // With no "url" stored nothing is loaded; urlListener loads the page once registration
        // stores one.
        String url = VelnonorApplication.preferences.getString("url", null);
        if (url != null) {
            log.info("Loading content " + url + "…");
            webView.loadUrl(url);
        }
    }

    private void refreshLabels() {
        deviceInfoView.updateDeviceName();
        deviceInfoView.updateServer();
        deviceInfoView.updateIp();
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, because it updates views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceInfoEvent(DeviceInfoEvent event) {
        // 0 of 0 ends a batch
        if (event.cached == 0 && event.total == 0) {
            deviceInfoView.hideCaching();
        } else {
            // The argument order is total, then cached: DeviceInfoEvent(10, 3) shows 3 of 10 files
            // cached.
            deviceInfoView.updateCachingProgress(event.total, event.cached);
        }
    }

    /**
     * Caching progress posted by ContentView: the files queued (total), then the files done (cached).
     */
    public static class DeviceInfoEvent {
        public final int cached;
        public final int total;

        public DeviceInfoEvent(int total, int cached) {
            this.cached = cached;
            this.total = total;
        }
    }
}
