/*
 * Runs BackendService against a local SignageServer. AppHost steps the main looper and starts or
 * stops the services the app asks for. Each test gets fresh static state and preferences whose
 * backendServerUrl points at that server, plus a receiver that records label refreshes. Most tests
 * poll with runUntil until the registration, settings or commands show up in the preferences, on
 * the server or in AppHost's services. The STOMP test drives a Stomp instance directly, and two
 * tests point the client at a moved or unreachable server.
 */
package com.mivonia.velnonor.client.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.mivonia.velnonor.client.AppHost;
import com.mivonia.velnonor.client.VelnonorApplication;
import com.mivonia.velnonor.client.backend.stomp.Stomp;
import com.mivonia.velnonor.client.lock.ApplicationLockService;
import com.mivonia.velnonor.client.services.lock.LockService;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.Request;
import okhttp3.Response;
import okio.ByteString;
import signage.server.SignageServer;
import unnamed.StompFrame;
import unnamed.Subscription;
import unnamed.SystemUtils;

/**
 * Registration with the signage server stand-in and its commands over STOMP, through
 * BackendService started by Intent as ClientActivity starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private SignageServer server;
    private AppHost host;
    private SharedPreferences prefs;
    /**
     * Action names of the REFRESH_LABEL local broadcasts received. The copy-on-write list allows
     * adds and reads from different threads without extra locking.
     */
    private final List<String> labels = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Each test has its own server on a newly created temporary directory, so no devices are
        // left over from an earlier test.
        server = new SignageServer(Files.createTempDirectory("server").toFile()).start();
        host = new AppHost();
        // The static is cleared first so initPreferences builds the preferences for this test's
        // application instead of keeping an earlier test's.
        VelnonorApplication.preferences = null;
        VelnonorApplication.initPreferences(host.app);
        prefs = VelnonorApplication.preferences;
        // registered is static as well; it is reset so that registered() cannot pass on a flag
        // left over from an earlier test.
        Backend.registered = false;
        // commit writes synchronously, so the server url is in place before the service reads it.
        prefs.edit().putString("backendServerUrl", server.url()).commit();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                labels.add(intent.getAction());
            }
        }, new IntentFilter("com.digitalpixel.client.REFRESH_LABEL"));
    }

    @After
    public void tearDown() throws Exception {
        // AppHost only destroys services that the app itself stops, so the backend is destroyed
        // here by hand. It may be absent when a test has already removed it.
        Service backend = host.services.get(BackendService.class);
        if (backend != null) backend.onDestroy();
        server.stop();
    }

    private void startBackend() {
        // Goes through the app's own helper, so the intent lands in the started-service queue,
        // where AppHost.step picks it up and calls onStartCommand.
        SystemUtils.startServiceCompat(host.app, new Intent(host.app, BackendService.class));
    }

    private String registered(long timeoutMillis) {
        // All three must hold at once: the static flag, a stored deviceId, and exactly one
        // subscriber for that id on the server. Commands sent afterwards therefore have a
        // listener.
        assertTrue(host.runUntil(() -> Backend.registered && prefs.getString("deviceId", null) != null
                && server.subscribers(prefs.getString("deviceId", null)) == 1, timeoutMillis));
        return prefs.getString("deviceId", null);
    }

    @Test
    public void installThenRegistrationAppliesTheServerSettings() {
        startBackend();
        String id = registered(20_000);
        SignageServer.Device device = server.device(id);
        assertNotNull(device);
        // The activation code kept locally is the one the server generated for this device.
        assertEquals(device.activationCode, prefs.getString("activationCode", null));
        assertTrue(labels.size() >= 1);
        // a foreground notification with its icon, and the activation code beside it on a channel of its own
        Service backend = host.services.get(BackendService.class);
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(backend).getLastForegroundNotification().getSmallIcon());
        // The two notifications use different ids, so posting the activation code does not replace
        // the foreground one.
        assertNotEquals(shadowOf(backend).getLastForegroundNotificationId(), BackendService.notificationId);
        Notification code = shadowOf(notifications).getNotification(BackendService.notificationId);
        assertTrue(code.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(device.activationCode));
        assertNotNull(notifications.getNotificationChannel(code.getChannelId()));

        // Settings assigned on the server reach the device only at a later registration, which the
        // second startBackend call triggers.
        server.assign(id, "deviceName", "Lobby");
        server.assign(id, "content", "/display/lobby");
        server.assign(id, "pinLockPin", "4321");
        server.assign(id, "rebootTime", "03:30");
        labels.clear();
        startBackend(); // the next registration

        // Waiting on both the name and a fresh label refresh means the settings have been applied,
        // not only received.
        assertTrue(host.runUntil(() -> "Lobby".equals(prefs.getString("deviceName", null)) && !labels.isEmpty(), 20_000));
        // The content path is resolved against the server url, so "/display/lobby" becomes
        // server.url() + "/display/lobby".
        assertEquals(server.url() + "/display/lobby", prefs.getString("url", null));
        assertEquals("4321", prefs.getString("settingsLockPin", null));
        // Once the device has a name and content, the activation code is gone from the
        // preferences.
        assertNull(prefs.getString("activationCode", null));
        assertTrue(host.services.containsKey(ApplicationLockService.class)); // Settings unlocks with the PIN
        boolean reboot = false;
        // The reboot time is sent as an ordinary broadcast, not a local one, so it is searched for
        // among the application's broadcast intents by action and rebootTime extra.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            reboot |= "com.digitalpixel.client.device.CHECK_REBOOT_SCHEDULE".equals(intent.getAction())
                    && "03:30".equals(intent.getStringExtra("rebootTime"));
        }
        assertTrue(reboot);
    }

    @Test
    public void serverCommandsArriveOverStomp() throws Exception {
        startBackend();
        String id = registered(20_000);

        // The expected 1 is the same single subscriber that registered() waited for.
        assertEquals(1, server.sendCommand(id, "SetPinLockPin", new JSONObject().put("pin", "2468")));
        assertTrue(host.runUntil(() -> "2468".equals(prefs.getString("settingsLockPin", null)), 10_000));

        server.sendCommand(id, "ShowDebugLog", new JSONObject().put("enabled", true));
        // Enabling is checked on both flags.
        assertTrue(host.runUntil(() -> prefs.getBoolean("showDebug", false) && prefs.getBoolean("showDebugBrowser", false), 10_000));
        server.sendCommand(id, "ShowDebugLog", new JSONObject().put("enabled", false));
        // The default is true here, so a missing key does not pass; only an explicit false does.
        assertTrue(host.runUntil(() -> !prefs.getBoolean("showDebug", true), 10_000));

        server.sendCommand(id, "ReplaceWebView", null);
        // ReplaceWebView shows up only as LockService starting, which AppHost records in its
        // services map.
        assertTrue(host.runUntil(() -> host.services.containsKey(LockService.class), 10_000));
    }

    @Test
    public void silentServerConnectionIsGivenUp() {
        server.heartBeat("1000,10000"); // a beat promised each second, none sent
        startBackend();
        String id = registered(20_000);
        // five silent seconds later the device gives the connection up
        assertTrue(host.runUntil(() -> server.subscribers(id) == 0, 10_000));
    }

    @Test
    public void stompFramesAreReadWholeAndAFailedConnectionConnectsAgain() {
        // A header with an empty value is kept as an empty string. The body runs to the end of the
        // text, keeping its newlines and the trailing NUL.
        StompFrame frame = StompFrame.parse("MESSAGE\nmessage-id:ID:host-1:1\nreceipt:\n\n{\n  \"a\": 1\n}\0");
        assertEquals("ID:host-1:1", frame.getHeaders().get("message-id"));
        assertEquals("", frame.getHeaders().get("receipt"));
        assertEquals("{\n  \"a\": 1\n}\0", frame.getBody());

        List<Stomp.ConnectState> states = new CopyOnWriteArrayList<>();
        List<String> bodies = new CopyOnWriteArrayList<>();
        // Nothing is expected to listen on loopback port 1, so every connect ends in FAILURE, and
        // the listener records each state change.
        Stomp stomp = new Stomp("ws://127.0.0.1:1/device", null).setListener(states::add);
        // Subscribed before any connection; the frame addressed to sub-0 reaches it, so the first
        // subscription carries the id sub-0.
        stomp.subscribe(new Subscription("/topic/device/command/1", (headers, body) -> bodies.add(body)));
        // onMessage is called directly with no socket, which tests the binary-message path without
        // a connection.
        stomp.onMessage(null, ByteString.encodeUtf8("MESSAGE\nsubscription:sub-0\n\nhi")); // a binary message
        assertEquals(Collections.singletonList("hi"), bodies);

        stomp.connect();
        assertTrue(host.runUntil(() -> states.contains(Stomp.ConnectState.FAILURE), 10_000));
        // A second FAILURE shows that a Stomp whose connection failed can connect again instead of
        // staying failed.
        stomp.connect();
        assertTrue(host.runUntil(() -> Collections.frequency(states, Stomp.ConnectState.FAILURE) == 2, 10_000));
    }

    @Test
    public void unknownDeviceIsInstalledAgain() {
        // A deviceId that this fresh server has never seen. Registration has to install a new
        // device and replace the stored id with the new one.
        prefs.edit().putString("deviceId", "removed-device").commit();
        startBackend();
        assertTrue(host.runUntil(() -> server.devices().size() == 1, 20_000));
        String id = registered(20_000);
        assertEquals(server.devices().get(0).id, id);
    }

    @Test
    public void movedServerMovesTheSetting() throws Exception {
        // After move(301, ...), registration ends up at moved: the device is created there,
        // backendServerUrl becomes moved's url, and the first server holds no device.
        SignageServer moved = new SignageServer(server.files()).start();
        try {
            server.move(301, moved.url());
            startBackend();
            assertTrue(host.runUntil(() -> moved.devices().size() == 1, 20_000));
            assertEquals(moved.url(), prefs.getString("backendServerUrl", null));
            assertTrue(server.devices().isEmpty());

            // a moved api path other than the device manager's moves the server url alike
            Backend.setServerUrl(server.url());
            // Backend is pointed back at the old server, so this plain API call with the trusting
            // client goes to the moved path first.
            try (Response time = Backend.createTrustingHttpClient().newCall(new Request.Builder().url(Backend.getApiUrl() + "getServerTime").build()).execute()) {
                assertEquals(200, time.code());
            }
            // The successful call also changed the server url to moved's, not only the one
            // registration used.
            assertEquals(moved.url(), Backend.getServerUrl());
        } finally {
            moved.stop();
        }
    }

    @Test
    public void serverDownBacksOff() {
        // Port 1 makes every attempt fail, and a stored wait of 1 starts the backoff small enough
        // for three failures to fit in ten seconds.
        prefs.edit().putString("backendServerUrl", "http://127.0.0.1:1").putLong("registrationFailedWait", 1).commit();
        List<String> failures = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                failures.add(intent.getAction());
            }
        }, new IntentFilter("com.digitalpixel.client.backend.REGISTRATION_FAILED"));
        startBackend();
        // each failed attempt doubles the wait before the next one: 1 s, then 2 s, then 4 s
        assertTrue(host.runUntil(() -> failures.size() == 3, 10_000));
        // Starting from 1 and doubling, the stored wait is 4 once three failures have been seen.
        // The real server never got a device because the url was replaced.
        assertEquals(4, prefs.getLong("registrationFailedWait", 0));
        assertTrue(server.devices().isEmpty());
        // a service destroyed while its retry waits tries no more
        host.services.remove(BackendService.class).onDestroy();
        // Six seconds is longer than the pending 4 s wait, yet the stored wait never changes, so
        // no further attempt failed.
        assertFalse(host.runUntil(() -> prefs.getLong("registrationFailedWait", 0) != 4, 6_000));
    }
}
