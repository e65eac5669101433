package com.mivonia.velnonor.client.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.mivonia.velnonor.client.backend.Backend;
import com.mivonia.velnonor.client.modes.display.views.content.webview.ContentView;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import signage.server.SignageServer;
import unnamed.HttpUtils;
import unnamed.LoggerConfig;
import unnamed.ServerTimeSyncThread;

/**
 * LAN time sync. Runs only inside the network namespace of build/test.sh (the
 * multicast stays on its lo). The peer (another device on the LAN) is played by two sockets here:
 * one hearing the group on 8888, one on 127.0.0.2:8889 that multicasts and answers unicast.
 * The service's MAC: the namespace has only lo, whose all-zero address Java reports as none, so
 * getMacAddress would fall back to a random one; the file force-mac on external storage (read when
 * verbose logging is on) fixes it instead.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeSyncTest {

    private static final String OWN = "02:00:00:00:00:10";
    private static final String LOWER = "02:00:00:00:00:01";
    private static final String HIGHER = "02:00:00:00:00:20";
    private static final int GROUP_PORT = 8888;
    private static final int UNICAST_PORT = 8889;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> serverCalls = new CopyOnWriteArrayList<>();
    private final BlockingQueue<UdpTimeSyncService.TimeEvent> times = new LinkedBlockingQueue<>();
    private SignageServer server;
    private InetAddress group;
    private MulticastSocket groupListener;
    private DatagramSocket peer;
    private ServiceController<UdpTimeSyncService> service;
    private ContentView page;

    @Before
    public void setUp() throws Exception {
        EventBus.getDefault().removeAllStickyEvents();
        LoggerConfig.verboseEnabled = true;
        File forceMac = new File(Environment.getExternalStorageDirectory(), "force-mac");
        forceMac.getParentFile().mkdirs();
        Files.write(forceMac.toPath(), OWN.getBytes(StandardCharsets.UTF_8));
        server = new SignageServer(tmp.getRoot()) {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                serverCalls.add(request.getPath());
                if (request.getPath().equals("/ahead/getServerTime")) { // a server clock an hour ahead
                    return new MockResponse().setBody("{\"timeStamp\":" + (System.currentTimeMillis() + 3600000L) + "}");
                }
                return super.dispatch(request);
            }
        }.start();
        Backend.setServerUrl(server.url());

        group = InetAddress.getByName("224.0.0.3");
        groupListener = new MulticastSocket(GROUP_PORT);
        groupListener.joinGroup(group);
        peer = new DatagramSocket(null);
        peer.setReuseAddress(true);
        peer.bind(new InetSocketAddress("127.0.0.2", UNICAST_PORT));

        service = Robolectric.buildService(UdpTimeSyncService.class).create().startCommand(0, 1);
        // alone, it hears only its own MAC and becomes master
        await(10000, () -> Boolean.TRUE.equals(masterFlag()));
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        if (page != null) {
            EventBus.getDefault().unregister(page);
        }
        if (service != null) {
            service.destroy();
        }
        ServerTimeSyncThread sync = ServerTimeSyncThread.getInstanceIfCreated();
        if (sync != null) {
            sync.stopSync();
        }
        groupListener.close();
        peer.close();
        server.stop();
        LoggerConfig.verboseEnabled = false;
        Thread.sleep(300); // the service's threads see their sockets closed and end
    }

    @Test
    public void masterSyncsWithServerAndMulticastsThenSlaveCorrectsPageTime() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new ContentView(activity);
        activity.setContentView(page);

        // master: asks the server for its time and multicasts its own (after 30 s of MAC exchange)
        await(10000, () -> serverCalls.contains("/api/getServerTime"));
        String[] own = receiveFromGroup(OWN + ";", 40000).split(";");
        assertTrue(Math.abs(Long.parseLong(own[1]) - System.currentTimeMillis()) < 10000);

        // a device with a lower MAC appears: the service becomes its slave, sends back the master's
        // time, takes a fifth of the round trip the master answers as its delay, and the page gets
        // the master's time plus that delay
        final long masterTime = 1500000000000L;
        send(LOWER + ";", group, GROUP_PORT);
        String expected = "timeSync('" + (masterTime + 200) + "'";
        long end = System.currentTimeMillis() + 20000;
        boolean seen = false;
        while (!seen && System.currentTimeMillis() < end) {
            send(LOWER + ";" + masterTime + ";", group, GROUP_PORT);
            DatagramPacket back = receive(peer, 50);
            if (back != null) {
                assertTrue(Long.parseLong(text(back).split(";")[0]) <= masterTime);
                send("1000;", back.getAddress(), UNICAST_PORT);
            }
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(page).getLastEvaluatedJavascript();
            seen = js != null && js.contains(expected);
        }
        assertTrue("page saw " + shadowOf(page).getLastEvaluatedJavascript(), seen);
        assertEquals(Boolean.FALSE, masterFlag());

        // the master falls silent: after 15 s the slave clears its list, hears only itself and
        // becomes master again
        long silentSince = System.currentTimeMillis();
        await(25000, () -> Boolean.TRUE.equals(masterFlag()));
        assertTrue(System.currentTimeMillis() - silentSince >= 14000);
    }

    @Test
    public void lowestMacIsMasterAndOnlyItsTimeCounts() throws Exception {
        EventBus.getDefault().register(this);
        assertTrue(ServerTimeSyncThread.getInstanceIfCreated().isAlive());

        send(HIGHER + ";", group, GROUP_PORT);
        Thread.sleep(500);
        assertEquals(Boolean.TRUE, masterFlag());

        send(LOWER + ";", group, GROUP_PORT);
        await(5000, () -> Boolean.FALSE.equals(masterFlag()));
        await(5000, () -> !ServerTimeSyncThread.getInstanceIfCreated().isAlive());

        // time from a device that isn't the master, and malformed packets, are ignored
        times.clear();
        send(HIGHER + ";1234;", group, GROUP_PORT);
        send(LOWER + ";12x4;", group, GROUP_PORT);
        send("\u0001;;", group, GROUP_PORT);
        send(LOWER + ";5678;", group, GROUP_PORT);
        UdpTimeSyncService.TimeEvent event = times.poll(5, TimeUnit.SECONDS);
        assertEquals(5678L, event.getTimestamp());
        assertNull(times.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void masterAnswersSlaveWithTheRoundTrip() throws Exception {
        InetAddress master = InetAddress.getByName("127.0.0.1");
        send((System.currentTimeMillis() - 1000) + ";", master, UNICAST_PORT);
        long delay = Long.parseLong(text(receive(peer, 5000)).split(";")[0]);
        assertTrue(String.valueOf(delay), delay >= 1000 && delay < 3000);

        // a slave time ahead of the master's gives no delay, a malformed one is skipped
        send((System.currentTimeMillis() + 60000) + ";", master, UNICAST_PORT);
        send("abc;", master, UNICAST_PORT);
        assertNull(receive(peer, 500));
        send((System.currentTimeMillis() - 400) + ";", master, UNICAST_PORT);
        delay = Long.parseLong(text(receive(peer, 5000)).split(";")[0]);
        assertTrue(String.valueOf(delay), delay >= 400 && delay < 2400);
    }

    @Test
    public void masterServerTimeSyncEndsWithTheService() throws Exception {
        assertTrue(ServerTimeSyncThread.getInstanceIfCreated().isAlive());
        service.destroy();
        service = null;
        await(5000, () -> !ServerTimeSyncThread.getInstanceIfCreated().isAlive());
    }

    @Test
    public void serverTimeOffsetIsTheServersLead() {
        long offset = HttpUtils.getServerTimeOffset(new OkHttpClient(), server.url() + "/ahead/");
        assertTrue(String.valueOf(offset), Math.abs(offset - 3600000L) < 2000);
    }

    @Subscribe
    public void onTime(UdpTimeSyncService.TimeEvent event) {
        times.add(event);
    }

    private Boolean masterFlag() {
        UdpTimeSyncService.StatusEvent status = EventBus.getDefault().getStickyEvent(UdpTimeSyncService.StatusEvent.class);
        return status == null ? null : status.getMasterFlag();
    }

    private void send(String message, InetAddress address, int port) throws Exception {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        peer.send(new DatagramPacket(bytes, bytes.length, address, port));
    }

    private String receiveFromGroup(String prefix, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            DatagramPacket packet = receive(groupListener, 1000);
            if (packet != null && text(packet).startsWith(prefix) && text(packet).length() > prefix.length()) {
                return text(packet);
            }
        }
        throw new AssertionError("nothing multicast starting " + prefix);
    }

    private static DatagramPacket receive(DatagramSocket socket, int timeoutMs) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[256], 256);
        socket.setSoTimeout(timeoutMs);
        try {
            socket.receive(packet);
            return packet;
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    private static String text(DatagramPacket packet) {
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    private static void await(long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle(); // a live main thread (keeps the ANR watchdog quiet)
            Thread.sleep(50);
        }
    }
}
