/*
 * Intercepts the WebView's resource loads and, for URIs the cache rules accept, either serves an
 * earlier downloaded copy from disk or lets the WebView fetch it and queues it for download. Both
 * shouldInterceptRequest overloads take the same path: resolve the URL through UrlResolver, reject
 * relative or hostless URIs, build a DownloadElement, choose cache or network, then enqueue with
 * CacheManager when the backend is registered. Navigation to URLs outside a configured allow list
 * is blocked. Connection failures on content API pages feed per-URL ReloadEntry records in
 * reloadEntries. These retry the original page and fall back to the offline index on the third
 * failure. onPageStarted prunes expired records, and onPageFinished asks ScheduledTaskThread for a
 * delayed preview capture.
 */
package unnamed;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build.VERSION_CODES;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.util.Pair;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivonia.cache.CacheException;
import com.mivonia.cache.CachePriority;
import com.mivonia.velnonor.client.backend.Backend;
import com.mivonia.velnonor.client.services.backup.BackupService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import static android.os.Build.VERSION.SDK_INT;

@SuppressWarnings("WeakerAccess")
public class CachingWebViewClient extends WebViewClient {

    /**
     * Global switch; when false both intercept overloads return null at once, so the WebView loads
     * every resource itself.
     */
    public static boolean enabled = true;

    private static final AsyncLogger LOG = LoggerConfig.getLogger(CachingWebViewClient.class);

    /**
     * Matches content API paths with a 32-character lowercase alphanumeric id; only
     * handleLoadError uses it, to decide which failed loads earn a reload.
     */
    private static final RuleGroup contentApiPattern = new RuleGroup(new RuleChain(new PathRule("^/public-api/content/[a-z0-9]{32}.*")));

    /**
     * URIs matching any of these rules get disableQuery on their DownloadElement, and datasource
     * URIs among them also get setForceStore.
     */
    public static final RuleGroup cachePatterns = new RuleGroup(new RuleChain(new FileRule("^jquery.gsap.min.js", true))
            .addOr(new FileRule("^pieces.animations.js", true)).addOr(new FileRule("^pieces.min.js", true))
            .addOr(new FileRule("^TweenMax.min.js", true)).addOr(new FileRule("^cooltext.animations.js", true))
            .addOr(new FileRule("^cooltext.min.js", true))
            .addOr(new PathRule("^/public-api/content/[a-z0-9]{32}.*", true))
            .addOr(new PathRule("^/displayer/index.html"))
            .addOr(new PathRule("^/displayer/assets/devicePages/.*"))
            .addOr(new PathRule("^/simpleDisplayer/index.html"))
            .addOr(new PathRule("^/localscripts/.*"))
            .addOr(new PathRule("^/nodejs/.*"))
            .addOr(new PathRule("^/public-api/datasource/.*")));

    /**
     * Only decides whether a request is logged; it has no effect on what is served.
     */
    private static final RuleGroup contentPaths = new RuleGroup(new RuleChain(new PathRule("/content/.*", false))
            .addAnd(new PathRule("/api/contentManager/.*", false)));

    /**
     * Sent with every cached response from the newer intercept overload, so pages of any origin
     * may read the cached resource.
     */
    @SuppressWarnings("serial")
    private static final Map<String, String> corsHeaders = new HashMap<String, String>() {{
        put("Access-Control-Allow-Origin", "*");
    }};

    /**
     * Keyed by the failing URL string. Entries are added in handleLoadError and leave either
     * through removeExpiredEntries or when an entry removes itself on its third attempt.
     */
    private final Map<String, ReloadEntry> reloadEntries = new HashMap<>();
    /**
     * Created lazily on the first onPageStarted and dropped by stopCleanupThread, after which the
     * next page start makes a new one.
     */
    private ScheduledTaskThread cleanupThread;

    @Override
    @RequiresApi (api = VERSION_CODES.LOLLIPOP)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Delegates to the string overload so both API levels share one allow-list check.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returns true, which stops the load, only when an allow list exists, is non-empty and
        // matches no pattern. A null or empty list lets every URL through. For example, allowed
        // {A} and URL B gives true.
        Set<String> urls = UrlResolver.getInstance().getAllowedUrls();
        return urls != null && !urls.isEmpty() && !HttpUtils.matchesAny(urls.toArray(new String[urls.size()]), url);
    }

    @Override
    @RequiresApi (api = VERSION_CODES.LOLLIPOP)
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (!enabled) {
            return null;
        }

        // Kept per call: the WebView intercepts requests on several threads at once.
        String currentUrl = request.getUrl().toString();
        // first is the URI used for all later checks; second feeds the cache-or-network decision
        // below. If resolution throws, the request's own URI is used with the flag set to true.
        Pair<Uri, Boolean> toLocalUri;
        try {
            toLocalUri = UrlResolver.toLocalUri(request.getUrl().toString());
        } catch (Exception e) {
            toLocalUri = new Pair<>(request.getUrl(), true);
        }
        // Returning null in these checks hands the request back to the WebView's default loading.
        // They also keep getPath and getHost from being null in the code below.
        if (!toLocalUri.first.isAbsolute()) {
            LOG.warn("Invalid url! - " + request.getUrl().toString());
            return null;
        }
        if (toLocalUri.first.getPath() == null) {
            LOG.warn("Invalid url! - " + request.getUrl().toString());
            return null;
        }
        if (toLocalUri.first.getHost() == null) {
            LOG.warn("Invalid url! - " + request.getUrl().toString());
            return null;
        }

        // Only the last path segment is kept, and only for log messages.
        File file = new File(toLocalUri.first.getPath());
        String currentFileName = file.getName();
        // Stays -1 unless a cached file is about to be served; it is only used for the size in the
        // cache log line.
        long currentContentLength = -1;

        WebResourceResponse result = null;

        // Requests the rule set does not accept skip the cache entirely and return null.
        if (CacheRuleSetManager.shouldCache(toLocalUri.first)) {

            try {
                DownloadElement de = new DownloadElement(toLocalUri.first);

                if (cachePatterns.matches(toLocalUri.first)) {
                    de.disableQuery();
                    if (toLocalUri.first.toString().contains("/public-api/datasource")) {
                        de.setForceStore();
                    }
                }

                // Since && binds tighter than ||, the network branch is taken when nothing is
                // cached yet. It is also taken when the flag is true, the URL is not a datasource
                // call, and each http or content API URL has the backend registered. For example,
                // an already cached datasource URL fails the first group and exists, so it is
                // served from disk. A cached http content URL is also served from disk while the
                // backend is unregistered.
                if (toLocalUri.second && (!currentUrl.startsWith("http") || Backend.registered)
                        && (!currentUrl.contains("/public-api/content") || Backend.registered)
                        && !currentUrl.contains("/public-api/datasource")
                        || !de.exists()) {
                    // Network branch: result stays null, so the WebView fetches the resource
                    // itself while the element is queued at high priority.
                    de.setPriority(CachePriority.HIGH);
                } else {
                    currentContentLength = de.getCacheFile().length();

                    CacheDatabase database = CacheDatabase.getCurrentInstance();
                    if (database != null) {
                        // Restores the stored entry metadata so the mime type is known; without a
                        // database the type stays null and becomes "" below.
                        de.restoreFrom(database.getEntry(de.getCachePath()));
                    }

                    String mimeType = (de.getStoredMimeType() != null ? de.getStoredMimeType() : "");
                    // Videos are never streamed from the cache file; result stays null, so the
                    // WebView loads the video itself.
                    if (!mimeType.startsWith("video")) {
                        try {
                            // A missing cache file is swallowed and leaves result null, which
                            // falls back to the network.
                            result = new WebResourceResponse(mimeType, "utf-8", HttpURLConnection.HTTP_OK, "OK",
                                    corsHeaders, new FileInputStream(de.getCacheFile()));
                        } catch (FileNotFoundException ignored) {
                        }
                    } else {
                        // @formatter:off
                        LOG.info(String.format("Existing video (%s) found, loading it from local uri…", currentFileName));
                        // @formatter:on
                    }
                }

                // Enqueued from both branches, so served files are queued too; nothing is queued
                // while the backend is unregistered or no CacheManager instance exists.
                CacheManager cacheManager = CacheManager.peekInstance();
                if (Backend.registered && cacheManager != null) {
                    cacheManager.enqueue(de);
                }
            } catch (CacheException ignored) {
            }
        }

        if (result == null) {
            if (contentPaths.matches(toLocalUri.first)) {
                // @formatter:off
                LOG.info(String.format("Loading original url: %s", currentUrl));
                // @formatter:on
            }
        } else {
            if (contentPaths.matches(toLocalUri.first)) {
                // Formatting the size may throw, in which case the message is logged without it.
                try {
                    // @formatter:off
                    LOG.info(String.format(Locale.ENGLISH, "File (%s) %s loaded from cache.", currentFileName, new FileSize(currentContentLength)));
                    // @formatter:on
                } catch (Exception e) {
                    // @formatter:off
                    LOG.info(String.format(Locale.ENGLISH, "File (%s) loaded from cache.", currentFileName));
                    // @formatter:on
                }
            }
        }

        return result;
    }

    /**
     * Pre-Lollipop path, identical in its steps to the overload above, except that the response
     * carries no status line or CORS headers.
     */
    @Nullable
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (!enabled) {
            return null;
        }

        String currentUrl = url;
        Pair<Uri, Boolean> toLocalUri;
        try {
            toLocalUri = UrlResolver.toLocalUri(url);
        } catch (Exception e) {
            toLocalUri = new Pair<>(Uri.parse(url), true);
        }
        if (!toLocalUri.first.isAbsolute()) {
            LOG.warn("Invalid url! - " + url);
            return null;
        }
        if (toLocalUri.first.getPath() == null) {
            LOG.warn("Invalid url! - " + url);
            return null;
        }
        if (toLocalUri.first.getHost() == null) {
            LOG.warn("Invalid url! - " + url);
            return null;
        }

        File file = new File(toLocalUri.first.getPath());
        String currentFileName = file.getName();
        long currentContentLength = -1;

        WebResourceResponse result = null;

        if (CacheRuleSetManager.shouldCache(toLocalUri.first)) {

            try {
                DownloadElement de = new DownloadElement(toLocalUri.first);
                if (cachePatterns.matches(toLocalUri.first)) {
                    de.disableQuery();
                    if (toLocalUri.first.toString().contains("/public-api/datasource")) {
                        de.setForceStore();
                    }
                }

                if (toLocalUri.second && (!currentUrl.startsWith("http") || Backend.registered)
                        && (!currentUrl.contains("/public-api/content") || Backend.registered)
                        && !currentUrl.contains("/public-api/datasource")
                        || !de.exists()) {
                    de.setPriority(CachePriority.HIGH);
                } else {
                    currentContentLength = de.getCacheFile().length();

                    CacheDatabase database = CacheDatabase.getCurrentInstance();
                    if (database != null) {
                        de.restoreFrom(database.getEntry(de.getCachePath()));
                    }

                    // An unknown stored type becomes "", which is not a video and so is served
                    // from the file.
                    String mimeType = "";
                    if (de.getStoredMimeType() != null) {
                        mimeType = de.getStoredMimeType();
                    }

                    if (!mimeType.startsWith("video")) {
                        try {
                            result = new WebResourceResponse(mimeType, "utf-8", new FileInputStream(de.getCacheFile()));
                        } catch (FileNotFoundException ignored) {
                        }
                    } else {
                        // @formatter:off
                        LOG.info(String.format("Existing video (%s) found, loading it from local uri…", currentFileName));
                        // @formatter:on
                    }
                }

                CacheManager cacheManager = CacheManager.peekInstance();
                if (Backend.registered && cacheManager != null) {
                    CacheManager.peekInstance().enqueue(de);
                }
            } catch (CacheException ignored) {
            }
        }

        if (result == null) {
            if (contentPaths.matches(toLocalUri.first)) {
                // @formatter:off
                LOG.info(String.format("Loading original url: %s", currentUrl));
                // @formatter:on
            }
        } else {
            if (contentPaths.matches(toLocalUri.first)) {
                try {
                    // @formatter:off
                    LOG.info(String.format(Locale.ENGLISH, "File (%s) %s loaded from cache.", currentFileName, new FileSize(currentContentLength)));
                    // @formatter:on
                } catch (Exception e) {
                    // @formatter:off
                    LOG.info(String.format(Locale.ENGLISH, "File (%s) loaded from cache.", currentFileName));
                    // @formatter:on
                }
            }
        }

        return result;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Pruning here, before the new page can fail, lets an expired URL start again at attempt
        // one.
        LOG.debug("Page loading started: " + url);

        removeExpiredEntries();

        if (cleanupThread == null) {
            cleanupThread = new ScheduledTaskThread();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        LOG.debug("Page loading finished: " + url);

        // Each finished page cancels any pending task and restarts the eight-second delay in
        // ScheduledTaskThread.
        if (cleanupThread != null) {
            cleanupThread.scheduleCleanup();
        }
    }

    public void stopCleanupThread() {
        if (cleanupThread != null) {
            // quit stops the looper; the field is cleared so the next onPageStarted creates a
            // fresh thread.
            cleanupThread.quit();
            cleanupThread = null;
        }
    }

    @TargetApi(VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Both error overloads funnel into handleLoadError with the URI and platform error code.
        LOG.warn("Load error: " + error.getErrorCode() + " " + error.getDescription() + " (" + request.getUrl().toString() + ")");
        handleLoadError(view, request.getUrl(), error.getErrorCode());
    }

    @SuppressWarnings({"deprecation", "DeprecatedIsStillUsed"})
    @Override
    @Deprecated
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        LOG.warn("Load error: " + errorCode + " " + description + " (" + failingUrl + ")");
        handleLoadError(view, Uri.parse(failingUrl), errorCode);
    }

    /**
     * Acts only on content API URIs and only on connection, host lookup, IO, timeout or unknown
     * errors; others are ignored. The first failure creates an entry, whose constructor schedules
     * reload one; later failures of the same URL call reload again. If a failure arrives within
     * five seconds of each retry, the third failure loads the offline index.
     */
    private void handleLoadError(WebView view, Uri failingUri, int errorCode) {
        if (contentApiPattern.matches(failingUri)) {
            if (errorCode == ERROR_CONNECT
                    || errorCode == ERROR_HOST_LOOKUP
                    || errorCode == ERROR_IO
                    || errorCode == ERROR_TIMEOUT
                    || errorCode == ERROR_UNKNOWN) {
                if (reloadEntries.containsKey(failingUri.toString())) {
                    reloadEntries.get(failingUri.toString()).reload();
                } else {
                    reloadEntries.put(failingUri.toString(), new ReloadEntry(view, view.getOriginalUrl(), failingUri.toString()));
                }
            }
        }
    }

    /**
     * Both branches drop the entries whose expiration timer has fired. removeIf is used only where
     * the API level provides it.
     */
    private void removeExpiredEntries() {
        if (SDK_INT >= VERSION_CODES.N) {
            reloadEntries.entrySet().removeIf(entry -> entry.getValue().isExpired());
        } else {
            Iterator<Map.Entry<String, ReloadEntry>> iterator = reloadEntries.entrySet().iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getValue().isExpired()) {
                    iterator.remove();
                }
            }
        }
    }

    private void removeReloadEntry(String url) {
        reloadEntries.remove(url);
    }

    /**
     * Tracks reload attempts for one failing URL. expired is volatile because it is set on timer
     * threads and read on the thread that calls removeExpiredEntries.
     */
    final class ReloadEntry {

        final String url;
        final WebView webView;
        final String originalUrl;

        volatile boolean expired = false;

        Timer expirationTimer;
        Timer reloadTimer;

        int reloadAttempts;

        /**
         * Calls reload at once, so creating an entry counts as attempt one and schedules the first
         * retry.
         */
        ReloadEntry(WebView webView, String originalUrl, String url) {
            LOG.verbose(String.format("New ReloadEntry created for url: %s", url));

            reloadAttempts = 0;
            this.webView = webView;
            this.originalUrl = originalUrl;
            this.url = url;

            reload();
        }

        /**
         * Returns early while a retry is pending, so failures arriving within that second do not
         * count as attempts. On the third counted attempt it stops loading, shows the offline
         * index, marks itself expired and leaves the map. Otherwise it schedules a retry after
         * 1000 ms and restarts the five-second expiry.
         */
        public void reload() {
            if (reloadTimer != null) {
                LOG.verbose(String.format("Reloading is already scheduled for %s, returning…", url));
                return;
            }

            reloadAttempts++;

            if (reloadAttempts == 3) {
                LOG.warn(String.format("Failed to load url: %s, loading offline content…", url));
                webView.stopLoading();
                webView.loadUrl(BackupService.getOfflineIndexUrl());
                expired = true;
                CachingWebViewClient.this.removeReloadEntry(url);
            } else if (reloadAttempts < 3){
                reloadTimer = new Timer(SystemUtils.getTag(ReloadEntry.class, "ReloadTimer"));
                reloadTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The timer runs on its own thread, so the WebView calls are posted to the
                        // WebView's thread.
                        webView.post(() -> {
                            LOG.verbose(String.format(Locale.ENGLISH, "(%d/3) Reloading content after failed url load…", reloadAttempts));
                            webView.stopLoading();
                            webView.loadUrl(originalUrl);
                        });

                        // Clearing the field lets the next failure schedule another retry.
                        reloadTimer = null;
                    }
                }, 1000L);

                restartExpirationTimer();
            }
        }

        /**
         * Cancels any earlier expiry, so an entry expires five seconds after its latest retry was
         * scheduled.
         */
        void restartExpirationTimer() {
            LOG.verbose(String.format("Restarting expiration timer for url: %s.", url));

            if (expirationTimer != null) {
                expirationTimer.cancel();
                expirationTimer = null;
            }
            expirationTimer = new Timer(SystemUtils.getTag(ReloadEntry.class, "ExpirationTimer"));
            expirationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    LOG.verbose(url + " expired.");
                    expired = true;
                }
            }, 5000L);
        }

        boolean isExpired() {
            return expired;
        }

    }

}
