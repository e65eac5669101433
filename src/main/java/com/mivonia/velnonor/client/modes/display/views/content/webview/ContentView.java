/*
 * A WebView that shows display content, loading a page from a locally cached copy when one exists.
 * Before every other real page load it wipes the cache, page storage and cookies. loadUrl records
 * the requested URL, then rewrites it to the cached file plus a timestamp query. CacheListener
 * callbacks update the caching counters posted as DeviceInfoEvent, and after a failed batch a
 * CacheReloadThread reloads that URL five seconds later. setContentLayoutCallback stores a static
 * ContentDisplay shared by every instance and passes it to the JsBridge built in configure, while
 * EventBus events are forwarded to page JavaScript functions as long as the view is attached.
 */
package com.mivonia.velnonor.client.modes.display.views.content.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.mivonia.cache.CacheException;
import com.mivonia.velnonor.client.backend.Backend;
import com.mivonia.velnonor.client.modes.demo.DemoService;
import com.mivonia.velnonor.client.modes.display.ClientActivity;
import com.mivonia.velnonor.client.modes.display.views.utils.DeviceInfoView;
import com.mivonia.velnonor.client.sync.UdpTimeSyncService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.ThreadMode;

import unnamed.AsyncLogger;
import unnamed.CacheListener;
import unnamed.CacheManager;
import unnamed.CacheRuleSetManager;
import unnamed.CachingWebViewClient;
import unnamed.ContentDisplay;
import unnamed.DownloadElement;
import org.greenrobot.eventbus.EventBus;
import unnamed.FpsMonitor;
import unnamed.JsBridge;
import unnamed.LoggerConfig;
import unnamed.LoggingWebChromeClient;
import unnamed.ResultListener;
import unnamed.SensorEvent;
import org.greenrobot.eventbus.Subscribe;
import unnamed.SyncedVideoPlayer;
import unnamed.SystemUtils;
import unnamed.TransformableView;
import unnamed.UrlResolver;
import unnamed.UserInteractionEvent;

public class ContentView extends WebView implements CacheListener, TransformableView, ResultListener {

    private static final AsyncLogger log = LoggerConfig.getLogger(ContentView.class);
    /**
     * Static, so the notifyAll in onAttachedToWindow wakes any thread waiting on it when any
     * instance attaches.
     */
    private static final Object lock = new Object();
    // matches the Chrome version in the user agent
    private static final Pattern chromeVersionPattern = Pattern.compile("Chrome/\\d+\\.\\d+\\.\\d+\\.\\d+");
    // content layout callback
    private static ContentDisplay contentLayoutCallback;
    // jsBridge
    private JsBridge jsBridge;
    // web view client
    private CachingWebViewClient webViewClient;
    /**
     * Set by configure to the matched text, "Chrome/" followed by four dotted numbers; it stays
     * empty when the user agent has no match, and being static, the last configured view's value
     * wins.
     */
    public static String chromeVersion = "";
    /**
     * Delayed reload started by onBatchFailed; loadUrl, onBatchStarted and onPause interrupt it,
     * so a stale reload cannot replace a newer page.
     */
    private CacheReloadThread reloadThread;
    /**
     * onThreadsRemoved adds to totalCount and onThreadAdded adds to cachedCount; onBatchFailed
     * resets both to zero before posting them.
     */
    private int totalCount;
    private int cachedCount;
    // original Url loaded
    private String originalUrl;

    public ContentView(Context context) {
        super(context);
        // In the layout editor the view skips configure, so no client, bridge or settings are
        // created; every constructor makes the same check.
        if (isInEditMode()) {
            return;
        }

        configure(context);
    }

    public ContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            return;
        }

        configure(context);
    }

    public ContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (isInEditMode()) {
            return;
        }

        configure(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ContentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        if (isInEditMode()) {
            return;
        }

        configure(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configure(Context context) {
        log.info("Initializing WebView…");

        // Kept in a field so onPause can stop its cleanup thread.
        webViewClient = new CachingWebViewClient();
        setWebViewClient(webViewClient);
        setWebChromeClient(new LoggingWebChromeClient());

        // Suppress long clicks
        setOnLongClickListener(v -> true);

        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        WebSettings settings = getSettings();

        String ua = settings.getUserAgentString();
        Matcher matcher = chromeVersionPattern.matcher(ua);
        // The sticky post lets DeviceInfoView receive the version even when it registers after
        // this view is built; nothing is posted when no Chrome version is found.
        if (matcher.find()) {
            chromeVersion = matcher.group();
            DeviceInfoView.WebViewVersionEvent event = new DeviceInfoView.WebViewVersionEvent();
            event.setVersion(chromeVersion);
            EventBus.getDefault().postSticky(event);
        }

        log.info("WebView's User-Agent: " + ua);
        // allow local file access; a cached page loaded from a file URL reaches its own cached
        // files, which CachingWebViewClient maps back to its server, but no other origin
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowContentAccess(true);
        // scramble the Android and Mobile markers in the user agent
        settings.setUserAgentString(ua.replace("Android", "ndroidA")
                .replace("Mobile", "obileM"));

        // enable local storage
        settings.setDomStorageEnabled(true);

        // enable javascript
        settings.setJavaScriptEnabled(true);

        // layout algorithm
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        // disable opening new windows
        settings.setJavaScriptCanOpenWindowsAutomatically(false);

        // automatically start videos
        settings.setMediaPlaybackRequiresUserGesture(false);

        // disable caching
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets an https page load http resources; the setting only exists from Lollipop.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // enable loading images
        settings.setLoadsImagesAutomatically(true);

        // ignore font sizes
        settings.setTextZoom(100);

        // disable zoom
        settings.setSupportZoom(false);
        settings.setDisplayZoomControls(false);
        settings.setBuiltInZoomControls(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // enable debugging if the build is debuggable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (context.getApplicationInfo().flags &
                ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // Remote debugging of page content is turned on only when the app is built debuggable.
            setWebContentsDebuggingEnabled(true);
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookies are accepted for this view; clearCookies removes all cookies
            // again before each new page.
            cookieManager.setAcceptThirdPartyCookies(this, true);
        }
        // The bridge is exposed to page scripts under the name msd; destroy removes that name
        // again.
        jsBridge = new JsBridge(this, this);
        addJavascriptInterface(jsBridge, "msd");
    }

    /**
     * Writes the static field shared by all instances and hands the callback to the bridge; it
     * needs configure to have run, since jsBridge stays null in edit mode.
     */
    public void setContentLayoutCallback(ContentDisplay contentDisplay) {
        ContentView.contentLayoutCallback = contentDisplay;
        jsBridge.setPlayerController(contentDisplay);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering here and unregistering in onDetachedFromWindow keeps the @Subscribe handlers
        // below running only while the view is attached.
        EventBus.getDefault().register(this);

        synchronized (lock) {
            lock.notifyAll();
        }

        // start the frame rate monitor for this view
        FpsMonitor.getInstance().start(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);

        FpsMonitor.getInstance().stop();
        super.onDetachedFromWindow();
    }

    @Override
    public void destroy() {
        // Clearing the shared static callback means later loads on any instance skip clearContent.
        contentLayoutCallback = null;

        // stop jsBridge
        jsBridge.stopKeepAlive();
        jsBridge.shutdown();
        removeJavascriptInterface("msd");
        clearCache(true);
        stopLoading();
        pauseTimers();
        removeAllViews();
        super.destroy();
    }

    /**
     * Removing the cache listener keeps batch and thread callbacks away from this view until
     * onResume sets it again; the pending reload is interrupted so it cannot fire while paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (reloadThread != null && reloadThread.isAlive() && !reloadThread.isInterrupted()) {
            reloadThread.interrupt();
        }

        CacheManager.setListener(null);
        jsBridge.stopKeepAlive();
        webViewClient.stopCleanupThread();
    }

    @Override
    public void onResume() {
        super.onResume();
        CacheManager.setListener(this);
    }

    @Override
    public String getOriginalUrl() {
        return originalUrl;
    }

    /**
     * Each call cancels the pending reload, stops video sync, records url as originalUrl, leaves
     * demo mode and clears the shown content. With caching disabled, or for javascript:,
     * unparsable or relative URLs, the URL loads unchanged. Otherwise a URL the rule set caches is
     * swapped for its cached file when one exists, and gets a timestamp query either way.
     */
    @Override
    public void loadUrl(String url) {
        if (reloadThread != null && reloadThread.isAlive()) {
            reloadThread.interrupt();
        }

        SyncedVideoPlayer.stopSyncThread();

        originalUrl = url;
        // leave demo mode
        DemoService.running = false;

        if (contentLayoutCallback != null) {
            contentLayoutCallback.clearContent();
        }
        jsBridge.stopKeepAlive();

        // about:blank loads without clearing cache, storage or cookies.
        if (url.equals("about:blank")) {
            super.loadUrl(url);
            return;
        } else {
            // Clears cache, page storage, form data and cookies of the previous page before the
            // new one loads.
            clearCache(true);
        }

        if (!CachingWebViewClient.enabled) {
            UrlResolver.pageParent = null;
            super.loadUrl(url);
            return;
        }

        // Script URLs run in the current document and are never rewritten.
        if (url.startsWith("javascript:")) {
            super.loadUrl(url);
            return;
        }

        Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
            log.warn("Unable to parse url! - " + url);
            super.loadUrl(url);
            return;
        }

        // A relative URL has no scheme or host to build a cache entry or pageParent from, so it
        // loads unchanged.
        if (!uri.isAbsolute()) {
            log.warn("Invalid url! - " + url);
            super.loadUrl(url);
            return;
        }
        // Empty unless a cached copy is used below; null is set only when caching is disabled.
        UrlResolver.pageParent = "";

        if (CacheRuleSetManager.shouldCache(uri)) {
            try {
                DownloadElement element = new DownloadElement(uri);
                // Named as CachingWebViewClient and cache() name it when they store the page.
                if (CachingWebViewClient.cachePatterns.matches(uri)) {
                    element.disableQuery();
                }
                if (element.exists()) {
                    // The cached file is the one DownloadElement names (with a query in the file
                    // name unless disabled); the page keeps its query and fragment.
                    url = Uri.fromFile(element.getCacheFile()).buildUpon().encodedQuery(uri.getEncodedQuery())
                            .encodedFragment(uri.getEncodedFragment()).build().toString();
                    UrlResolver.pageParent = uri.getScheme() + "://" + uri.getHost();
                    if (uri.getPort() != -1) {
                        UrlResolver.pageParent += ":" + uri.getPort();
                    }
                }
            } catch (CacheException ignore) {
            }
            super.loadUrl(addTimestamp(url));
        } else {
            super.loadUrl(url);
        }

    }

    /**
     * Adds timestamp before any fragment, with "&" if a query exists: "p?a=1#top" becomes
     * "p?a=1&timestamp=<ms>#top", and "p" becomes "p?timestamp=<ms>"; without "#" url equals
     * split[0], so both checks agree.
     */
    private String addTimestamp(String url) {
        String[] split = url.split("#", 2);
        if (split.length >= 2) {
            return split[0] + (split[0].split("\\?", 2).length >= 2 ? "&" : "?") + "timestamp=" + System.currentTimeMillis() + "#" + split[1];
        }
        return split[0] + (url.split("\\?", 2).length >= 2 ? "&" : "?") + "timestamp=" + System.currentTimeMillis();
    }

    @Override
    public void clearCache(boolean includeDiskFiles) {
        // Always clears disk files whatever includeDiskFiles says. It then wipes local and session
        // storage of the loaded page, and the try/catch keeps a page that denies storage access
        // from raising an error.
        super.clearCache(true);

        evaluateJavascript("javascript:try {localStorage.clear();" + "sessionStorage.clear();} catch (e) {}", value -> {});
        clearFormData();
        clearMatches();
        clearCookies();
    }

    public void clearCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        // removeAllCookies and flush exist from Lollipop; older versions use the deprecated calls
        // and CookieSyncManager to persist the removal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null);
            cookieManager.removeSessionCookies(null);
            cookieManager.flush();
        } else {
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            CookieSyncManager.getInstance().sync();
        }
    }

    @Override
    public void onBatchStarted() {
        // A new batch cancels the delayed reload; onBatchFailed starts a fresh one.
        if (reloadThread != null && reloadThread.isAlive()) {
            reloadThread.interrupt();
        }
    }

    @Override
    public void onBatchFailed() {
        // Resetting and restarting the thread means several failures in a row reload once, five
        // seconds after the last failure, and the progress event then carries zeros.
        cachedCount = 0;
        totalCount = 0;
        if (reloadThread != null && reloadThread.isAlive()) {
            reloadThread.interrupt();
        }
        reloadThread = new CacheReloadThread();
        reloadThread.start();

        EventBus.getDefault().post(new ClientActivity.DeviceInfoEvent(cachedCount, totalCount));
    }

    public boolean isReloading() {
        return reloadThread != null && reloadThread.isAlive();
    }

    @Override
    public void onBatchSucceeded() {
        EventBus.getDefault().post(new ClientActivity.DeviceInfoEvent(0, 0));
    }

    @Override
    public void onThreadAdded(int totalDownloadsIncremental) {
        // Each call adds its increment and posts the running pair, e.g. adding 3 and then 2 posts
        // cachedCount 5.
        cachedCount += totalDownloadsIncremental;
        EventBus.getDefault().post(new ClientActivity.DeviceInfoEvent(cachedCount, totalCount));
    }

    @Override
    public void onThreadsRemoved(int totalCountIncremental) {
        totalCount += totalCountIncremental;
        EventBus.getDefault().post(new ClientActivity.DeviceInfoEvent(cachedCount, totalCount));
    }

    @Override
    public void onCleanupFinished() {
        // post queues loadUrl on the view's thread instead of the calling thread.
        post(() -> loadUrl(originalUrl));
    }

    @Override
    public void onDone() {
        post(() -> loadUrl(getOriginalUrl()));
    }

    @Override
    public void onResult(final String path) {
        // Loads the backend API URL built from path through the same loadUrl rules.
        post(() -> loadUrl(Backend.buildApiUrl(path)));
    }

    @Override
    public Matrix getTransformationMatrix() {
        return null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInteraction(UserInteractionEvent event) {
        // Guarded so pages without deviceAPI.touch ignore interactions.
        evaluateJavascript("if (window.deviceAPI && typeof window.deviceAPI.touch == 'function') { window.deviceAPI.touch(); }", null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTimeSynced(UdpTimeSyncService.TimeEvent event) {
        log.verbose("SyncTimeEvent obtained in ContentView.");

        // Both values are passed as quoted strings, and the call only runs if the page defines
        // timeSync.
        evaluateJavascript("if (typeof timeSync == 'function') {" + "timeSync('" + event.getTimestamp() + "', '" +
                event.getReceivedAt() + "');}", null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSensorEvent(SensorEvent event) {
        // event.toString() is inserted unquoted, so it must yield a valid JavaScript expression.
        evaluateJavascript("if (typeof triggerSensorEvent == 'function') {" +
                "window.triggerSensorEvent(" + event.toString() + ");}", null);
    }

    /**
     * Waits up to five seconds, then reloads the original URL unless interrupted.
     */
    public class CacheReloadThread extends Thread implements Runnable {
        /**
         * Nothing shown here notifies this lock, so the wait ends by its five-second timeout or by
         * interrupt.
         */
        private final Object lock = new Object();

        CacheReloadThread() {
            super(SystemUtils.getTag(CacheReloadThread.class));
        }

        @Override
        public void run() {
            try {
                synchronized (lock) {
                    // An interrupt during the wait throws InterruptedException, which skips the
                    // reload.
                    lock.wait(5000L);
                }

                log.debug("Caching queue cleared, reloading current url…");
                post(() -> loadUrl(getOriginalUrl()));
            } catch (InterruptedException ignore) {
            }
        }
    }
}
