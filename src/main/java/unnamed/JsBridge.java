/*
 * Exposes playback, caching, device-info and control calls to page JavaScript in a WebView. Calls
 * arrive on the WebView's bridge thread, so player commands are parsed there and posted to the
 * handler of the thread that built the bridge, while cache requests run on a private
 * HandlerThread. On two device models, player adds and removes first wait up to three seconds for
 * the previous player or camera to free up, and drop the request if it stays busy. The remaining
 * calls read preferences, send local broadcasts, post EventBus events or forward to the content
 * controller. shutdown stops the worker thread.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.JavascriptInterface;

import com.mivonia.cache.CachePriority;
import com.mivonia.velnonor.client.VelnonorApplication;
import com.mivonia.velnonor.client.backend.Backend;
import com.mivonia.velnonor.client.modes.demo.DemoService;
import com.mivonia.velnonor.client.modes.display.views.content.ContentLayout;
import com.mivonia.velnonor.client.modes.display.views.content.webview.ContentView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge {
    private static final AsyncLogger log = LoggerConfig.getLogger(JsBridge.class);

    /**
     * Group 1 is the command name and group 2 is everything after the colon that follows it; for
     * example "command=ledControl:on" gives "ledControl" and "on".
     */
    private static final Pattern sensorEventPattern = Pattern.compile("command=([A-z]*):(.*)");

    /**
     * Each lock is held by one of the wait loops below while it polls a busy flag read from the
     * player classes.
     */
    static final Object mediaPlayerLock = new Object();
    static final Object cameraSourceLock = new Object();
    static final Object cameraReleaseLock = new Object();

    private ContentView contentView;
    private ResultListener contentController;

    /**
     * Bound to the constructing thread's looper; every player command is posted here.
     */
    private final Handler mainHandler;
    /**
     * Runs cache jobs on handlerThread, so their JSON parsing and database lookups stay off both
     * the bridge thread and the looper thread.
     */
    private final Handler workHandler;
    private final WatchdogThread keepAlive;
    private final HandlerThread handlerThread;
    private final LocalBroadcastManager broadcastManager;
    /**
     * Null until setPlayerController is called; until then player calls only log, and put calls
     * return null.
     */
    private ContentDisplay playerController;

    public JsBridge(ContentView contentView, ResultListener controller) {
        this.broadcastManager = LocalBroadcastManager.getInstance(contentView.getContext());
        this.keepAlive = new WatchdogThread(contentView.getContext());

        // Looper.myLooper() is null on a thread without a looper, so the bridge must be built on a
        // thread that has one.
        mainHandler = new Handler(Looper.myLooper());
        handlerThread = new HandlerThread(SystemUtils.getTag(JsBridge.class, "HandlerThread"));
        // Started before getLooper, which returns null for a thread that is not running.
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper());

        this.contentView = contentView;
        contentController = controller;
    }

    /**
     * Bridge calls read this field each time, so a later set takes effect on the next call.
     */
    public void setPlayerController(ContentDisplay playerController) {
        this.playerController = playerController;
    }

    public void shutdown() {
        // Pending cache jobs are dropped before the worker quits, and later posts to workHandler
        // are refused because its looper has quit.
        workHandler.removeCallbacksAndMessages(null);
        handlerThread.quit();
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Compares the manufacturer ignoring case and one exact model; only these devices get the
     * media player wait in putVideoPlayer.
     */
    boolean isQbicFhd() {
        return Build.MANUFACTURER.equalsIgnoreCase("qbic") && Build.MODEL.equalsIgnoreCase("FHD-100");
    }

    /**
     * Second model check; only these devices get the camera waits before HDMI adds and player
     * removals.
     */
    boolean isQbicBxp() {
        return Build.MANUFACTURER.equalsIgnoreCase("Qbic") && Build.MODEL.equalsIgnoreCase("BXP-301");
    }

    /**
     * Returns true only when the player stayed busy for 3000 ms, telling the caller to drop its
     * request, and false when it was free at once or freed in time. The flag is polled every
     * millisecond while holding the lock, and interrupts are ignored, so the wait continues. For
     * example, a flag that clears after 40 ms ends the loop and returns false.
     */
    boolean waitForMediaPlayer() {
        if (SyncedVideoPlayer.playerActive) {
            synchronized (mediaPlayerLock) {
                log.debug("Waiting for mediaplayer...");
                long start = System.nanoTime();

                while (SyncedVideoPlayer.playerActive) {
                    try {
                        mediaPlayerLock.wait(1);
                    } catch (InterruptedException ex) {
                    }
                    long now = System.nanoTime();
                    long elapsedNanoTime = now - start;
                    // Elapsed time comes from nanoTime, which wall-clock changes do not move.
                    long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(elapsedNanoTime);

                    if (elapsedMillis >= 3000L) {
                        log.debug("Mediaplayer wait expired.");
                        return true;
                    }
                }

                log.debug("Waiting finished.");
            }
        } else log.info("Mediaplayer free.");

        return false;
    }

    /**
     * Same bounded wait as waitForMediaPlayer, applied to the camera preview flag: true when still
     * previewing after 3000 ms, false otherwise, with no log when already free.
     */
    boolean waitForCameraSource() {
        if (CameraSourcePlayer.isPreviewing()) {
            synchronized (cameraSourceLock) {
                log.debug("Waiting for camerasource...");
                long start = System.nanoTime();

                while (CameraSourcePlayer.isPreviewing()) {
                    try {
                        cameraSourceLock.wait(1);
                    } catch (InterruptedException ex) {

                    }

                    long now = System.nanoTime();
                    long elapsedNanoTime = now - start;
                    long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(elapsedNanoTime);

                    if (elapsedMillis >= 3000L) {
                        log.debug("CameraSource wait expired.");
                        return true;
                    }


                }

                log.debug("Waiting finished.");
            }
        }

        return false;
    }

    /**
     * Same bounded wait, applied to the camera releasing flag; it runs before removals.
     */
    boolean waitForCameraRelease() {
        if (CameraSourcePlayer.isReleasing()) {
            synchronized (cameraReleaseLock) {
                log.debug("Waiting for camerasource Releasing...");
                long start = System.nanoTime();

                while (CameraSourcePlayer.isReleasing()) {
                    try {
                        cameraReleaseLock.wait(1);
                    } catch (InterruptedException ex) {

                    }

                    long now = System.nanoTime();
                    long elapsedNanoTime = now - start;
                    long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(elapsedNanoTime);

                    if (elapsedMillis >= 3000L) {
                        log.debug("CameraSource wait expired.");
                        return true;
                    }


                }

                log.debug("Waiting finished.");
            }
        }

        return false;
    }

    /**
     * Returns the new item's id for later pause, resume and remove calls, or null when the wait
     * expired, no controller is set or the JSON is invalid. The player appears later on the looper
     * thread, after this has returned.
     */
    @JavascriptInterface
    public String putVideoPlayer(final String videoInfo) {
        if (isQbicFhd()) {
            if (waitForMediaPlayer()) {
                log.info("Video player put (" + videoInfo + ") dropped.");
                return null;
            }
        }

        log.info("Adding new video player (" + videoInfo + ")…");
        // Marks the media player busy before parsing, so a following put on the same device model
        // waits for it.
        SyncedVideoPlayer.playerActive = true;

        if (playerController != null) {
            log.info("Current external players count: " + playerController.getPlayersCount());
            try {
                JSONObject json = new JSONObject(videoInfo);
                final ContentLayout.VideoItem item = new ContentLayout.VideoItem();

                try {
                    // Prefers the uriList array and skips entries that are empty or fail to read.
                    // An absent array, or one that leaves nothing, falls back to the single uri
                    // field, and a missing uri there ends in the outer catch.
                    JSONArray uriArray = json.getJSONArray("uriList");
                    List<String> uriList = new ArrayList<>();

                    for (int i = 0; i < uriArray.length(); i++) {
                        try {
                            String uri = uriArray.getString(i);
                            if(!uri.isEmpty())
                                uriList.add(uri);
                        } catch (JSONException ex) {

                        }
                    }

                    if(uriList.isEmpty())
                        throw new JSONException("Empty uri list.");

                    item.uris = uriList;
                } catch (JSONException ex) {
                    // fall back to a single "uri" entry
                    String uri = json.getString("uri");
                    List<String> uriList = new ArrayList<>();

                    uriList.add(uri);
                    item.uris = uriList;
                }

                // Position and size are required, and a missing one ends in the outer catch with
                // null returned; zIdx defaults to 0.
                item.x = json.getInt("x");
                item.y = json.getInt("y");
                item.width = json.getInt("width");
                item.height = json.getInt("height");
                item.zIndex = json.optInt("zIdx");
                // -1 marks an absent volume and leaves the item's own default; a page that
                // actually sends -1 gets the same result.
                double volume = json.optDouble("volume", -1);

                if (volume != -1)
                    item.volume = (float) volume;

                // Looping is on and pausing is off unless the page says otherwise; pageStart stays
                // -1 when absent.
                item.loop = json.optBoolean("loop", true);
                item.paused = json.optBoolean("paused", false);

                item.positionMs = json.optLong("pageStart", -1);

                // Rotation is set only when this object exists, and it becomes null when any of
                // the four keys is missing.
                JSONObject transformPropertiesObject = json.optJSONObject("transformProperties");
                if(transformPropertiesObject != null) {
                    item.rotation = parseTransformProperties(transformPropertiesObject);
                }

                mainHandler.post(() -> playerController.showVideoPlayer(item));
                return item.getId();
            } catch (JSONException ex) {
                // Logs the parser's message when there is one; either way the method returns null
                // for bad input.
                String message = ex.getMessage();

                if (message != null) {
                    log.error("Put video player error, invalid json (" + message + "), " + videoInfo);
                } else log.error("Put video player error, invalid json, " + videoInfo);
            }
        }

        return null;
    }

    /**
     * Same flow as putVideoPlayer for one network stream URL, but with no device wait and no busy
     * flag; uri, x, y, width and height are required.
     */
    @JavascriptInterface
    public String putNetworkStreamPlayer(final String streamInfo) {
        log.info("Adding new stream player (" + streamInfo + ")…");

        if (playerController != null) {
            log.info("Current external players count: " + playerController.getPlayersCount());
            try {
                JSONObject json = new JSONObject(streamInfo);
                final ContentLayout.StreamItem item = new ContentLayout.StreamItem();

                item.url = json.getString("uri");
                item.x = json.getInt("x");
                item.y = json.getInt("y");
                item.width = json.getInt("width");
                item.height = json.getInt("height");
                item.zIndex = json.optInt("zIdx");
                double volume = json.optDouble("volume", -1);

                if (volume != -1)
                    item.volume = (float) volume;

                JSONObject transformPropertiesObject = json.optJSONObject("transformProperties");
                if(transformPropertiesObject != null) {
                    item.rotation = parseTransformProperties(transformPropertiesObject);
                }

                mainHandler.post(() -> playerController.showStreamPlayer(item));
                return item.getId();
            } catch (JSONException ex) {
                String message = ex.getMessage();
                if (message != null) {
                    log.error("Put stream player error, invalid json (" + message + "), " + streamInfo);
                } else log.error("Put stream player error, invalid json, " + streamInfo);
            }
        }

        return null;
    }

    /**
     * HDMI input is shown as an image item with the same layout fields. On the camera-wait model
     * the request is dropped when the camera is still previewing after 3000 ms.
     */
    @JavascriptInterface
    public String putHdmiStreamPlayer(final String hdmiInfo) {
        if (isQbicBxp()) {
            if (waitForCameraSource()) {
                log.info("CameraSource player put (" + hdmiInfo + ") dropped.");
                return null;
            }
        }

        log.info("Adding new hdmi input player (" + hdmiInfo + ")…");

        if (playerController != null) {
            log.info("Current external players count: " + playerController.getPlayersCount());
            try {
                JSONObject json = new JSONObject(hdmiInfo);
                ContentLayout.ImageItem item = new ContentLayout.ImageItem();

                item.x = json.getInt("x");
                item.y = json.getInt("y");
                item.width = json.getInt("width");
                item.height = json.getInt("height");
                item.zIndex = json.optInt("zIdx");
                double volume = json.optDouble("volume", -1);

                if (volume != -1) {
                    item.volume = (float) volume;
                }

                JSONObject transformPropertiesObject = json.optJSONObject("transformProperties");
                if(transformPropertiesObject != null) {
                    item.rotation = parseTransformProperties(transformPropertiesObject);
                }

                mainHandler.post(() -> playerController.showHdmiPlayer(item));
                return item.getId();
            } catch (JSONException ex) {
                String message = ex.getMessage();

                if (message != null) {
                    log.error("Put hdmi input player error, invalid json (" + message + "), " + hdmiInfo);
                } else log.error("Put hdmi input player error, invalid json, " + hdmiInfo);
            }
        }

        return null;
    }

    /**
     * Copies sinX, cosX, pX and pY into a rotation, or returns null if any is missing or not a
     * number, so callers get all four values or none.
     */
    private ContentLayout.Rotation parseTransformProperties(JSONObject transformProperties){
        ContentLayout.Rotation rotation = new ContentLayout.Rotation();

        try {
            float sin = (float) transformProperties.getDouble("sinX");
            float cos = (float) transformProperties.getDouble("cosX");
            float pivotX = (float) transformProperties.getDouble("pX");
            float pivotY = (float) transformProperties.getDouble("pY");

            rotation.sin = sin;
            rotation.cos = cos;
            rotation.pivotX = pivotX;
            rotation.pivotY = pivotY;
        } catch (JSONException ex) {
            return null;
        }

        return rotation;
    }

    /**
     * Pause, resume and remove take the id returned by a put call, and the controller acts on it
     * later on the looper thread.
     */
    @JavascriptInterface
    public void pausePlayerById(final String id) {
        log.info("Content pauses player with id: " + id);

        if (playerController != null) {
            mainHandler.post(() -> playerController.pausePlayer(id));
        }
    }

    @JavascriptInterface
    public void resumePlayerById(final String id) {
        log.info("Content resumes player with id: " + id);

        if (playerController != null) {
            mainHandler.post(() -> playerController.resumePlayer(id));
        }
    }

    @JavascriptInterface
    public void removePlayerById(final String id) {
        // On the camera-wait model, removal waits for an earlier camera release to finish and is
        // dropped after 3000 ms.
        if (isQbicBxp()) {
            if (waitForCameraRelease()) {
                log.info("CameraSource player remove (" + id + ") dropped.");
                return;
            }
        }

        log.info("Content removes player with id: " + id);

        if (playerController != null) {
            mainHandler.post(() -> playerController.removePlayer(id));
        }
    }

    @JavascriptInterface
    public void removePlayers() {
        if (isQbicBxp()) {
            if (waitForCameraRelease()) {
                log.info("CameraSource player remove dropped.");
                return;
            }
        }

        log.info("Content removes all players.");

        if (playerController != null) {
            mainHandler.post(DelegateRunnable.create(playerController));
        }
    }

    @JavascriptInterface
    public void ping() {
        // Each ping resets the watchdog timer, and stopKeepAlive cancels it.
        keepAlive.resetTimer();
    }

    public void stopKeepAlive() {
        keepAlive.cancelTimer();
    }

    /**
     * Takes JSON of the form {"urls": [...]}, queues the work on the worker thread and returns at
     * once without a result.
     */
    @JavascriptInterface
    public void cache(final String content) {
        if (workHandler != null)
            workHandler.post(() -> {
                try {
                    // Both singletons are fetched inside the job, so the instances current at run
                    // time are used.
                    CacheDatabase db = CacheDatabase.getCurrentInstance();
                    CacheManager manager = CacheManager.peekInstance();

                    // Nothing is cached without a database or before backend registration.
                    if (db != null && Backend.registered) {
                        JSONObject json = new JSONObject(content);
                        JSONArray urlsArray = json.getJSONArray("urls");

                        for (int i = 0; i < urlsArray.length(); i++) {
                            // Each URL has its own try, so a bad entry is skipped and the rest
                            // still run.
                            try {
                                // Relative URLs resolve against the current page parent, and only
                                // URIs the rule set accepts go further.
                                Uri uri = UrlResolver.resolveUri(urlsArray.getString(i));
                                if (!CacheRuleSetManager.shouldCache(uri))
                                    continue;

                                DownloadElement element = new DownloadElement(uri, CachePriority.LOW);

                                if (CachingWebViewClient.cachePatterns.matches(uri))
                                    element.disableQuery();

                                // Earlier state is read back from the database entry under the
                                // element's cache path before queueing.
                                element.restoreFrom(db.getEntry(element.getCachePath()));

                                // Registration and the manager are checked again at the moment of
                                // queueing, since the outer check ran before the loop.
                                if (Backend.registered && manager != null)
                                    manager.enqueue(element);
                            } catch (Exception ex) {

                            }
                        }
                    }
                } catch (Exception ex) {
                    log.error(ex);
                }
            });
    }

    @JavascriptInterface
    public void clearCache() {
        // Does nothing when peekInstance finds no cache manager.
        CacheManager cacheManager = CacheManager.peekInstance();

        if (cacheManager != null)
            cacheManager.startCleanup();
    }

    @JavascriptInterface
    public String getPageParent() {
        // Empty while no page has set a parent.
        return UrlResolver.getPageParent();
    }

    @JavascriptInterface
    public String getDeviceId() {
        // The device getters return stored preference values, or an empty string when a key is
        // unset.
        return VelnonorApplication.preferences.getString("deviceId", "");
    }

    @JavascriptInterface
    public String getDeviceName() {
        return VelnonorApplication.preferences.getString("deviceName", "");
    }

    @JavascriptInterface
    public String getDeviceDataRowId() {
        return VelnonorApplication.preferences.getString("dataRowId", "");
    }

    @JavascriptInterface
    public String getDeviceDatasourceId() {
        return VelnonorApplication.preferences.getString("deviceDataSource", "");
    }

    @JavascriptInterface
    public String getConnectedServer() {
        return VelnonorApplication.preferences.getString("backendServerUrl", "");
    }

    @JavascriptInterface
    public void monitorControl(final String signal) {
        // Passes the page's signal as the message extra of a local broadcast, which only receivers
        // inside this app get.
        broadcastManager.sendBroadcast(new Intent("com.digitalpixel.client.CONTROL_MONITOR").putExtra("message", signal));
    }

    @JavascriptInterface
    public void exitDemoModeWithElementTouch() {
        // Sets the running flag only while the stored running mode is DEMO; exitDemoMode sends its
        // halt broadcast only while that flag is true.
        if (VelnonorApplication.preferences.getString("runningMode", "").equals("DEMO"))
            DemoService.running = true;
    }

    @JavascriptInterface
    public void exitDemoMode() {
        if (DemoService.running)
            broadcastManager.sendBroadcast(new Intent("com.digitalpixel.client.HALT"));
    }

    @JavascriptInterface
    public boolean isRelease() {
        return BuildConstants.LOGGING_ENABLED;
    }

    @JavascriptInterface
    public boolean isDebug() {
        // Always the opposite of isRelease.
        return !BuildConstants.LOGGING_ENABLED;
    }

    @JavascriptInterface
    public void startCameraApplication() {
        broadcastManager.sendBroadcast(new Intent("com.digitalpixel.client.START_CAMERA"));
    }

    @JavascriptInterface
    public void startApplication(String packageId) {
        // The package id travels as the name extra of a local broadcast.
        broadcastManager.sendBroadcast(new Intent("com.digitalpixel.client.START_APPLICATION").putExtra("name", packageId));
    }

    @JavascriptInterface
    public boolean readyToAdvertise() {
        // Not ready while the content view reloads; otherwise ready when no cache manager exists
        // or the manager has no unfinished URIs.
        if (contentView.isReloading())
            return false;

        CacheManager manager = CacheManager.peekInstance();
        return manager == null || !manager.hasUnfinishedUris();
    }

    /**
     * Posts an EventBus event for the ledControl and hpPrinterEvent commands, passing the text
     * after the colon. Other names and non-matching events are ignored, and bad JSON or
     * IllegalArgumentException is logged rather than thrown.
     */
    @JavascriptInterface
    public void triggerSensorEvent(String message) throws Throwable {
        try {
            JSONObject json = new JSONObject(message);

            String event = json.getString("event");

            if (event != null) {
                Matcher matcher = sensorEventPattern.matcher(event);

                // find rather than matches, so the command may appear anywhere inside the event
                // text.
                if (matcher.find()) {
                    switch (matcher.group(1)) {
                        case "ledControl":
                            EventBus.getDefault().post(new LedCommand(matcher.group(2)));
                            break;

                        case "hpPrinterEvent":
                            EventBus.getDefault().post(new HpCommandEvent(matcher.group(2)));
                            break;
                    }
                }
            }
        } catch (JSONException ex) {
            log.error("Error parsing " + message + " as JsonObject.");
        } catch (IllegalArgumentException ex) {
            log.error(ex.getMessage());
        }
    }

    @JavascriptInterface
    public void measuredFps(int fps) {
        FpsMonitor monitor = FpsMonitor.getInstance();

        // Samples arriving while the monitor is stopped are dropped.
        if (monitor.isRunning()) {
            monitor.addSample(fps);
        }
    }

    @JavascriptInterface
    public void reloadContent() {
        // reloadContent reports completion and loadContent passes page HTML to the controller;
        // both do nothing when no controller is set.
        if (contentController != null) contentController.onDone();
    }

    @JavascriptInterface
    public void loadContent(String html) {
        if (contentController != null) contentController.onResult(html);
    }

    @JavascriptInterface
    public boolean isAndroid() {
        // Always true, so page script that can call it knows the bridge is present.
        return true;
    }
}
