/*
 * Exercises the offline cache end to end against a local SignageServer. Each test starts with a
 * fresh server and with preferences and Backend pointing at it, and with the rule set loaded from
 * the asset plus the server's host. The tests then drive CacheManager downloads, CacheDatabase
 * entries, CachingWebViewClient interception and the msd JsBridge of a ContentView. serve puts
 * files where the server answers them, and cached computes where a URL lands under
 * CacheManager.getRootDir. await polls asynchronous work while idling the main looper, so that
 * posted callbacks run between checks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.mivonia.velnonor.client.VelnonorApplication;
import com.mivonia.velnonor.client.backend.Backend;
import com.mivonia.velnonor.client.modes.display.views.content.webview.ContentView;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import signage.server.SignageServer;

/**
 * Offline cache against the signage server stand-in: CacheManager downloads, CacheFiles.db,
 * CachingWebViewClient answers, msd.cache / msd.clearCache, the rule set and its update.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Gives each test a fresh root for the server's files (the "server" subfolder) and for loose
     * files such as the part file of the last test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Robolectric's application, shared by the preferences, the rule set loading, CacheManager and
     * every ContentView built here.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private SignageServer server;

    @Before
    public void setUp() throws Exception {
        // a manager or database left by an earlier test belongs to another application
        if (CacheManager.peekInstance() != null) CacheManager.peekInstance().terminate();
        if (CacheDatabase.getCurrentInstance() != null) CacheDatabase.getCurrentInstance().close();
        // Reports 1 << 20 (1048576) blocks total, free and available for "/", so the filesystem
        // looks far from full during downloads.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        server = new SignageServer(folder.newFolder("server")).start();
        // The static preferences are cleared and set up again for this app. The URL is written
        // with commit, which stores it synchronously before anything reads it.
        VelnonorApplication.preferences = null;
        VelnonorApplication.initPreferences(app);
        VelnonorApplication.preferences.edit().putString("backendServerUrl", server.url()).commit();
        Backend.setServerUrl(server.url());
        // Static flag: the first test switches it off to have a request answered from the cache,
        // so tearDown must reset it.
        Backend.registered = true;
        // as InitActivity does: rules from the asset, then the server's host appended
        CacheRuleSetManager.loadRuleSetAsync(app).join();
        // The asset's rules alone refuse the server's host, so any later match on server.url()
        // shows that appendHostAsync took effect.
        assertFalse(CacheRuleSetManager.shouldCache(Uri.parse(server.url() + "/content/a.png")));
        // join blocks until the host is appended, so no test races the asynchronous rule update.
        CacheRuleSetManager.appendHostAsync(app, server.url()).join();
    }

    @After
    public void tearDown() throws Exception {
        Backend.registered = false;
        // The manager is terminated before the server stops, and the static flag is reset because
        // it outlives the test.
        if (CacheManager.peekInstance() != null) CacheManager.peekInstance().terminate();
        server.stop();
    }

    /**
     * Writes the text under the server's folder, creating parent folders. The File is returned so
     * a test can compare its lastModified with the database entry.
     */
    private File serve(String path, String text) throws Exception {
        File file = new File(server.files(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Where the cache keeps a URL (getCacheFile would create its folder). */
    private static File cached(String url) {
        try {
            return new File(CacheManager.getRootDir(), new DownloadElement(Uri.parse(url)).getCachePath());
        } catch (com.mivonia.cache.CacheException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Up to 300 rounds of 50 ms, about 15 s plus idling. It returns the last check instead of
     * throwing, so callers wrap it in assertTrue.
     */
    private static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    /**
     * A bare GET with no headers, not for the main frame, not a redirect and without a gesture,
     * which is enough for shouldInterceptRequest.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void pageCachedThroughMsdServedOfflineRulesUpdatedAndCleared() throws Exception {
        String page = "<html><body>offline content</body></html>";
        File served = serve("content/index.html", page);
        // One chain: PATH ^/content/.* accepted AND FILE .*\.tmp refused. The Java "\\\\." becomes
        // "\\." in the JSON and the regex \. that matches a literal dot.
        String rules = "[{\"AND\":[{\"AND\":{\"PATH\":{\"^/content/.*\":true}}},{\"AND\":{\"FILE\":{\".*\\\\.tmp\":false}}}]}]";
        serve("api/storage/update/cacheRuleSet.json", rules);
        String url = server.url() + "/content/index.html?v=1";
        CacheManager.getInstance(app);

        // a new cacheRuleSetHash from registration: the server's rule set is fetched and loaded
        String hash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(rules.getBytes(StandardCharsets.UTF_8))));
        // Blocks for up to 20 s until the task has fetched and loaded the server's rule set.
        new CheckCacheRuleSetTask(app, hash).execute().get(20, TimeUnit.SECONDS);
        assertEquals(rules, new String(Files.readAllBytes(new File(app.getFilesDir(), "cacheRuleSet.json").toPath()), StandardCharsets.UTF_8));
        assertTrue(CacheRuleSetManager.shouldCache(Uri.parse(url)));
        assertFalse(CacheRuleSetManager.shouldCache(Uri.parse(server.url() + "/content/x.tmp")));
        assertFalse(CacheRuleSetManager.shouldCache(Uri.parse(server.url() + "/other/a.png")));

        // an interrupted download left a part file: the rest is fetched with a Range request
        File part = new DownloadElement(Uri.parse(url)).getPartFile();
        // The part file holds the 6 bytes "<HTML>". The expected body keeps them and takes the
        // rest of the page from index 6, so an uppercase start proves that only the remainder was
        // fetched.
        Files.write(part.toPath(), "<HTML>".getBytes(StandardCharsets.UTF_8));
        String expected = "<HTML>" + page.substring(6);

        ContentView contentView = new ContentView(app);
        JsBridge msd = (JsBridge) shadowOf(contentView).getJavascriptInterface("msd");
        msd.cache("{\"urls\":[\"" + url + "\"]}");
        File file = cached(url);
        String key = new DownloadElement(Uri.parse(url)).getCachePath();
        // The host and port are joined by a dot and the query is percent-encoded into the path.
        // With port 12345 this gives "/127.0.0.1.12345/content/index.html%3Fv%3D1".
        assertEquals("/127.0.0.1." + Uri.parse(url).getPort() + "/content/index.html%3Fv%3D1", key);
        // The file, the database entry and readyToAdvertise all have to be in place, because each
        // one comes from a separate step.
        assertTrue(await(() -> file.isFile() && CacheDatabase.getCurrentInstance().getEntry(key) != null && msd.readyToAdvertise()));
        assertFalse(part.exists());
        assertEquals(expected, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        DatabaseElement entry = CacheDatabase.getCurrentInstance().getEntry(key);
        assertEquals("text/html", entry.getMimeType());
        // Truncated to whole seconds because HTTP Last-Modified has second resolution: 1234567 ms
        // compares as 1234000.
        assertEquals(served.lastModified() / 1000 * 1000, entry.getLastModifiedTime());
        assertEquals(1, entry.getETags().size());
        // The ETag ends with the length of the whole served page: "-41\"" for this 41-character
        // page.
        assertTrue(entry.getETags().get(0).endsWith("-" + page.length() + "\""));

        // the page is loaded from its cached file
        contentView.loadUrl(url);
        // The page is loaded from the cached file's URI, keeping ?v=1 and adding a timestamp
        // parameter.
        assertTrue(shadowOf(contentView).getLastLoadedUrl().startsWith(Uri.fromFile(file) + "?v=1&timestamp="));

        // the server is out of reach: the WebView's request is answered from the cache
        Backend.registered = false;
        // A null WebView is passed, which this interception path accepts.
        WebResourceResponse response = new CachingWebViewClient().shouldInterceptRequest(null, request(url));
        assertNotNull(response);
        assertEquals("text/html", response.getMimeType());
        assertEquals(expected, IOUtils.toString(response.getData(), StandardCharsets.UTF_8));
        Backend.registered = true;

        msd.clearCache();
        // The file and the database entry are removed asynchronously, so each is awaited on its
        // own.
        assertTrue(await(() -> !file.exists()));
        assertTrue(await(() -> CacheDatabase.getCurrentInstance().getEntry(key) == null));
        // the manager goes on after the cleanup
        msd.cache("{\"urls\":[\"" + url + "\"]}");
        assertTrue(await(() -> file.isFile() && msd.readyToAdvertise()));
        // With no part file left, the fresh download is the page exactly as served, lowercase
        // start included.
        assertEquals(page, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        contentView.destroy();
    }

    @Test
    public void rulesFoldLeftToRightWithTypesAndAcceptFlags() throws Exception {
        // chain 1: (cdn OR media) AND NOT *.tmp, no precedence; chain 2 ORed onto the group
        RuleGroup group = new RuleGroup("[{\"AND\":["
                + "{\"AND\":{\"HOST\":{\"cdn\\\\.example\":true}}},"
                + "{\"OR\":{\"HOST\":{\"media\\\\.example\":true}}},"
                + "{\"AND\":{\"FILE\":{\".*\\\\.tmp\":false}}}]},"
                + "{\"OR\":[{\"AND\":{\"PATH\":{\"/always/.*\":true}}}]}]");
        // Trace for cdn: HOST cdn matches, OR media keeps it true, and AND NOT *.tmp keeps it
        // true. For cdn/a.tmp the last step gives false.
        assertTrue(group.matches(Uri.parse("http://cdn.example/img/a.png")));
        assertTrue(group.matches(Uri.parse("http://media.example/a.png")));
        assertFalse(group.matches(Uri.parse("http://cdn.example/a.tmp")));
        assertFalse(group.matches(Uri.parse("http://other.example/a.png")));
        // PATH has to match the whole path: /always/.* does not match /x/always/a.png, while the
        // second chain accepts /always/a.tmp whatever the first says.
        assertFalse(group.matches(Uri.parse("http://other.example/x/always/a.png")));
        assertTrue(group.matches(Uri.parse("http://other.example/always/a.tmp")));
        // a page without a host or a path (the offline index, a data page) is simply not cached
        assertFalse(group.matches(Uri.parse("data:text/html,a.tmp")));
        assertFalse(CacheRuleSetManager.shouldCache(Uri.parse("file:///sdcard/offline/index.html")));
        assertFalse(CacheRuleSetManager.shouldCache(Uri.parse("data:text/html,offline")));
        // the asset's rules with the server's host appended: only the signage hosts are cached
        assertTrue(CacheRuleSetManager.shouldCache(Uri.parse(server.url() + "/any/path.js")));
        // The asset's rules already accept this host without the appended one.
        assertTrue(CacheRuleSetManager.shouldCache(Uri.parse("https://signage.example/a.png")));
        assertFalse(CacheRuleSetManager.shouldCache(Uri.parse("http://other.example/a.png")));
    }

    @Test
    public void notFoundKeptForItsDayAndRefusedUrlNotCached() throws Exception {
        CacheManager manager = CacheManager.getInstance(app);
        String late = server.url() + "/content/late.png";
        String key = new DownloadElement(Uri.parse(late)).getCachePath();
        manager.enqueue(new DownloadElement(Uri.parse(late)));
        assertTrue(await(() -> {
            DatabaseElement e = CacheDatabase.getCurrentInstance().getEntry(key);
            return e != null && e.isCode404();
        }));
        long validUntil = CacheDatabase.getCurrentInstance().getEntry(key).getValidUntil();
        // The stored 404 stays valid for at least 23 more hours.
        assertTrue(validUntil > System.currentTimeMillis() + TimeUnit.HOURS.toMillis(23));

        // the file appears on the server: within the day the stored 404 holds, nothing is fetched
        serve("content/late.png", "png");
        serve("content/next.png", "next");
        manager.enqueue(new DownloadElement(Uri.parse(late)));
        manager.enqueue(new DownloadElement(Uri.parse(server.url() + "/content/next.png")));
        // Waiting until no URI is left unfinished shows the late URL was handled too, yet its
        // stored 404 kept it from being fetched.
        assertTrue(await(() -> cached(server.url() + "/content/next.png").isFile() && !manager.hasUnfinishedUris()));
        assertFalse(cached(late).exists());
        // once its day is over it is fetched again
        CacheDatabase.getCurrentInstance().update404(key, System.currentTimeMillis() - 1000, System.currentTimeMillis());
        manager.enqueue(new DownloadElement(Uri.parse(late)));
        assertTrue(await(() -> cached(late).isFile()));

        // a page's request for a URL the rules refuse is left to the WebView and never cached,
        // while an allowed one is queued and fetched
        serve("content/refused.png", "refused");
        serve("content/allowed.png", "allowed");
        // Same server, but as localhost, a host the rules don't accept.
        String refused = server.url().replace("127.0.0.1", "localhost") + "/content/refused.png";
        String allowed = server.url() + "/content/allowed.png";
        CachingWebViewClient client = new CachingWebViewClient();
        assertNull(client.shouldInterceptRequest(null, request(refused)));
        // The allowed URL also returns null because it is only queued now; the WebView loads it
        // itself this time.
        assertNull(client.shouldInterceptRequest(null, request(allowed)));
        assertTrue(await(() -> cached(allowed).isFile()));
        // The grandparent is the host folder, so not even a folder was made for the refused URL.
        assertFalse(cached(refused).getParentFile().getParentFile().exists());
    }

    /** A cleanup thread is cancelled by interrupting it: the clearing stops before deleting. */
    @Test
    public void interruptedClearingStops() throws Exception {
        File kept = folder.newFile("kept.png");
        // The interrupt flag is set before clearing; Thread.interrupted in finally clears it so
        // the test thread isn't left interrupted.
        Thread.currentThread().interrupt();
        try {
            assertThrows(InterruptedException.class, () -> FileUtils.clearDirectory(folder.getRoot()));
        } finally {
            Thread.interrupted();
        }
        assertTrue(kept.isFile());
    }

    @Test
    public void oneManagerAndUnreachableUrlIsNotAwaited() throws Exception {
        CacheManager manager = CacheManager.getInstance(app);
        assertSame(manager, CacheManager.getInstance(app));
        serve("content/a.png", "a");
        String good = server.url() + "/content/a.png";
        ContentView contentView = new ContentView(app);
        JsBridge msd = (JsBridge) shadowOf(contentView).getJavascriptInterface("msd");
        // Port 1 on loopback refuses the connection, so that URL fails fast.
        msd.cache("{\"urls\":[\"" + good + "\",\"http://127.0.0.1:1/content/b.png\"]}");
        // the unreachable one is dropped: the page may advertise once the good one is cached
        assertTrue(await(() -> cached(good).isFile() && msd.readyToAdvertise()));
        contentView.destroy();
    }

    @Test
    public void pausedDownloadEndsOnInterruptAndWholeBodyReplacesPartFile() throws Exception {
        // a download the manager paused is cancelled by an interrupt
        CacheDownloadThread thread = new CacheDownloadThread(new DownloadElement(Uri.parse(server.url() + "/content/p.png")), null, null);
        // Paused before start, so the thread parks in WAITING instead of downloading.
        thread.pause();
        thread.start();
        assertTrue(await(() -> thread.getState() == Thread.State.WAITING));
        thread.interrupt();
        thread.join(5000);
        assertFalse(thread.isAlive());

        // size unknown, so no Range is asked: the 200 answer's whole body replaces the part
        serve("content/whole.txt", "whole");
        File part = folder.newFile("whole.txt.part");
        Files.write(part.toPath(), "wh".getBytes(StandardCharsets.UTF_8));
        // The whole 5-byte body replaces the 2-byte part; appending would have given "whwhole".
        HttpUtils.download(server.url() + "/content/whole.txt", part, false, 0);
        assertEquals("whole", new String(Files.readAllBytes(part.toPath()), StandardCharsets.UTF_8));
    }
}
