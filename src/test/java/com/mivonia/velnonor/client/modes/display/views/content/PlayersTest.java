/*
 * Tests the players a page places on the main screen by calling the JavaScript bridge, just as a
 * page script would. Each put call parses a JSON spec and returns an id, or null. The player's
 * view is added to ContentLayout once the main looper runs, and the test reads elements back by
 * that id from the layout's element map. Setup starts a local signage server, points the "url"
 * preference at its page and builds ClientActivity. Teardown ends the activity first, then
 * terminates the cache manager, then stops the server.
 */
package com.mivonia.velnonor.client.modes.display.views.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.digitalpixel.client.R;
import com.mivonia.velnonor.client.backend.Backend;
import com.mivonia.velnonor.client.modes.display.ClientActivity;
import com.mivonia.velnonor.client.modes.display.views.content.webview.ContentView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import signage.server.SignageServer;
import unnamed.CacheManager;
import unnamed.CameraSourcePlayer;
import unnamed.DownloadElement;
import unnamed.JsBridge;
import unnamed.RtspVideoView;
import unnamed.SyncedVideoPlayer;
import unnamed.TransformableView;

/**
 * Players placed by the page through window.msd on the main screen's ContentLayout.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest {

    /**
     * Gives each test a fresh directory for the server's files, deleted when the test ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SignageServer server;
    private ActivityController<ClientActivity> controller;
    private ContentLayout layout;
    private ContentView webView;
    /**
     * The object the page reaches as window.msd, taken from the WebView's registered interfaces,
     * so calls here land where page scripts would.
     */
    private JsBridge msd;

    @Before
    public void setUp() throws Exception {
        // Sets total, free and available to 1 << 20, which is 1048576 blocks each, for the root
        // path.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20); // free storage for the cache
        server = new SignageServer(folder.newFolder("server")).start();
        // the page the main screen shows
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("url", server.url() + "/page.html").commit();
        // setup() runs the activity through create, start and resume, so the layout and WebView
        // exist before they are looked up.
        controller = Robolectric.buildActivity(ClientActivity.class).setup();
        layout = controller.get().findViewById(R.id.contentLayout);
        webView = controller.get().findViewById(R.id.webView);
        msd = (JsBridge) shadowOf(webView).getJavascriptInterface("msd");
    }

    @After
    public void tearDown() throws Exception {
        // The flag is static and the first test sets it true, so it is reset for the next test.
        Backend.registered = false;
        controller.pause().stop().destroy();
        // the app never ends its cache manager; the next test's screen starts its own
        CacheManager.peekInstance().terminate();
        server.stop();
    }

    /**
     * The main looper is paused under Robolectric, so bridge calls that post view work only take
     * effect after this runs its queued tasks.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 1200 times at 50 ms, about 60 seconds, idling the main looper each round so
     * background work that posts back to it can finish. It returns quietly on timeout and leaves
     * the following asserts to fail.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int n = 0; n < 1200 && !condition.getAsBoolean(); n++) {
            Thread.sleep(50);
            idle();
        }
    }

    /**
     * Linear scan of the element map by the id the bridge returned; null when no element has it,
     * which the removal checks rely on.
     */
    private TransformableView element(String id) {
        for (Pair<String, TransformableView> pair : layout.getLayoutElements().values()) {
            if (pair.first.equals(id)) return pair.second;
        }
        return null;
    }

    /**
     * The cast fails for RTSP or HDMI elements, so those are fetched with element instead.
     */
    private SyncedVideoPlayer playerOf(String id) {
        return (SyncedVideoPlayer) element(id);
    }

    @Test
    public void pagePlacesPlayersAndRemovesThem() throws Exception {
        // The content only has to exist so it can be downloaded into the cache.
        Files.write(new File(server.files(), "clip.mp4").toPath(), new byte[]{1, 2, 3, 4});
        String url = server.url() + "/clip.mp4";
        // Where the cache stores this URL, used later to check that the download landed there.
        File cached = new DownloadElement(Uri.parse(url)).getCacheFile();
        Backend.registered = true;

        // Volume and loop are optional fields of the spec; a spec with x, y, width and height
        // yields an id.
        String id = msd.putVideoPlayer("{\"uri\":\"" + url + "\",\"x\":10,\"y\":20,\"width\":100,\"height\":50,\"zIdx\":2,\"volume\":0.5,\"loop\":false}");
        assertNotNull(id);
        idle();
        View view = playerOf(id).getPlayerView();
        // The new player's view is appended last, above the WebView and any earlier children.
        assertSame(view, layout.getChildAt(layout.getChildCount() - 1));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // x and y become the left and top margins, and width and height become the view's size,
        // unchanged.
        assertEquals(Arrays.asList(10, 20, 100, 50), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
        assertEquals(Uri.parse(url), playerOf(id).getSourceUris()[0]);
        assertEquals(0.5f, playerOf(id).getPlayer().getVolume(), 0f);

        // Not cached: queued. Once fetched, the page is loaded anew, which clears its players.
        await(() -> layout.getPlayersCount() == 0);
        assertTrue(cached.isFile());
        assertEquals(0, layout.getPlayersCount());
        // The released player's view has been detached from the layout.
        assertNull(view.getParent());

        // The new page puts it again: the cached file plays. zIdx 2 stays over zIdx 1.
        id = msd.putVideoPlayer("{\"uri\":\"" + url + "\",\"x\":10,\"y\":20,\"width\":100,\"height\":50,\"zIdx\":2}");
        String other = msd.putVideoPlayer("{\"uri\":\"" + url + "\",\"x\":200,\"y\":100,\"width\":30,\"height\":30,\"zIdx\":1}");
        // set up once the players of the old page are released
        await(() -> layout.getChildCount() == 3);
        // The source is now the local cache file's path instead of the URL.
        assertEquals(cached.getAbsolutePath(), playerOf(id).getSourceUris()[0].toString());
        view = playerOf(id).getPlayerView();
        // Although other was put later, id's view stays last because its zIdx is higher.
        assertSame(view, layout.getChildAt(layout.getChildCount() - 1));

        // Pausing one id leaves the other player's playWhenReady untouched.
        msd.pausePlayerById(id);
        idle();
        assertFalse(playerOf(id).getPlayer().getPlayWhenReady());
        assertTrue(playerOf(other).getPlayer().getPlayWhenReady());
        msd.resumePlayerById(id);
        idle();
        assertTrue(playerOf(id).getPlayer().getPlayWhenReady());

        msd.removePlayerById(id);
        idle();
        assertNull(element(id));
        assertNull(view.getParent());
        // Only other remains after the removal.
        assertEquals(1, layout.getPlayersCount());

        // The uri scheme decides the element type: udp gives a SyncedVideoPlayer, rtsp gives an
        // RtspVideoView.
        String udp = msd.putNetworkStreamPlayer("{\"uri\":\"udp://127.0.0.1:5004\",\"x\":0,\"y\":0,\"width\":40,\"height\":40}");
        String rtsp = msd.putNetworkStreamPlayer("{\"uri\":\"rtsp://127.0.0.1/live\",\"x\":50,\"y\":0,\"width\":40,\"height\":40}");
        // The HDMI spec needs no uri; zIdx 3 puts its preview above the other players.
        String hdmi = msd.putHdmiStreamPlayer("{\"x\":0,\"y\":50,\"width\":40,\"height\":40,\"zIdx\":3}");
        idle();
        assertEquals(Uri.parse("udp://127.0.0.1:5004"), playerOf(udp).getSourceUris()[0]);
        assertTrue(playerOf(udp).getPlayer().getPlayWhenReady()); // plays at once, no resume needed
        assertEquals(Uri.parse("rtsp://127.0.0.1/live"), ((RtspVideoView) element(rtsp)).getUri());
        View camera = ((CameraSourcePlayer) element(hdmi)).getPreviewView();
        assertSame(camera, layout.getChildAt(layout.getChildCount() - 1));
        TextView noSignal = camera.findViewById(R.id.no_hdmi_in_signal);
        // With no HDMI input here, the preview shows its no-signal text with the error string.
        assertEquals(View.VISIBLE, noSignal.getVisibility());
        assertEquals(camera.getContext().getString(R.string.view_hdmi_error), noSignal.getText().toString());
        // Four players: other, udp, rtsp and hdmi.
        assertEquals(4, layout.getPlayersCount());

        msd.removePlayers();
        idle();
        assertEquals(0, layout.getPlayersCount());
        // Removing every player leaves the WebView as the only child.
        assertEquals(1, layout.getChildCount());
        assertSame(webView, layout.getChildAt(0));
    }

    @Test
    public void playlistBesideAnotherPlayerKeepsItsOrder() {
        // These URLs are not fetched here; only the items set on the player are checked.
        String other = msd.putVideoPlayer("{\"uri\":\"http://127.0.0.1:9/a.mp4\",\"x\":0,\"y\":0,\"width\":5,\"height\":5}");
        // uriList gives one player with one media item per entry, in list order. Placing it beside
        // another player checks that the items keep that order.
        String list = msd.putVideoPlayer("{\"uriList\":[\"http://127.0.0.1:9/tone880.wav\",\"http://127.0.0.1:9/tone440.wav\"],"
                + "\"x\":10,\"y\":0,\"width\":5,\"height\":5}");
        idle();
        assertNotNull(element(other));
        assertEquals("http://127.0.0.1:9/tone880.wav", playerOf(list).getPlayer().getCurrentMediaItem().playbackProperties.uri.toString());
        assertEquals("http://127.0.0.1:9/tone440.wav", playerOf(list).getPlayer().getMediaItemAt(1).playbackProperties.uri.toString());
    }

    @Test
    public void badJsonAndUnknownIdChangeNothing() {
        // Each spec fails in its own way: unparsable text, missing y, width and height, a stream
        // spec without uri, and an HDMI spec that is an array. Each returns null and adds nothing.
        assertNull(msd.putVideoPlayer("{not json"));
        assertNull(msd.putVideoPlayer("{\"uri\":\"http://127.0.0.1/a.mp4\",\"x\":1}"));
        assertNull(msd.putNetworkStreamPlayer("{\"x\":1,\"y\":1,\"width\":5,\"height\":5}"));
        assertNull(msd.putHdmiStreamPlayer("[]"));
        idle();
        assertEquals(0, layout.getPlayersCount());

        String id = msd.putVideoPlayer("{\"uri\":\"http://127.0.0.1:9/a.mp4\",\"x\":0,\"y\":0,\"width\":5,\"height\":5}");
        idle();
        // Ids the layout does not know leave the player count, play state and view parent as they
        // were.
        msd.removePlayerById("unknown");
        msd.pausePlayerById("unknown");
        idle();
        assertEquals(1, layout.getPlayersCount());
        assertTrue(playerOf(id).getPlayer().getPlayWhenReady());
        assertNotNull(playerOf(id).getPlayerView().getParent());
    }
}
