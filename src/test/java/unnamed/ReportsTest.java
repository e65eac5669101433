/*
 * Tests the reports the client sends to the server: screen previews, device volume and brightness,
 * logs and health metrics stored in ObjectBox. All of them are read back from what a SignageServer
 * running on a temporary folder received. setUp points both the preferences and Backend at that
 * server and marks the device registered. serverAnswersErrors moves Backend under a path the
 * server does not serve, so requests then fail. Most tests call one task directly. One test
 * launches ClientActivity through AppHost and waits for its services to register the device and
 * send every report.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;

import com.mivonia.velnonor.client.AppHost;
import com.mivonia.velnonor.client.VelnonorApplication;
import com.mivonia.velnonor.client.backend.Backend;
import com.mivonia.velnonor.client.modes.display.ClientActivity;
import com.mivonia.velnonor.client.statistics.HealthReportEntity;

import io.objectbox.Box;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import signage.server.SignageServer;

/**
 * Reports to the server, read from what the signage server stand-in received. An error
 * answer comes from the stand-in itself: under a path it does not serve it answers 404.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    private static final String DEVICE = "device-7";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private SignageServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = new SignageServer(folder.newFolder("server")).start();
        // Reset so that initPreferences builds them for this test's application instead of keeping
        // an earlier test's.
        VelnonorApplication.preferences = null;
        VelnonorApplication.initPreferences(app);
        VelnonorApplication.preferences.edit().putString("deviceId", DEVICE).putString("backendServerUrl", server.url()).commit();
        Backend.setServerUrl(server.url());
        // Marked registered so the report tasks send without registering first. The full-app test
        // clears this again.
        Backend.registered = true;
    }

    @After
    public void tearDown() throws Exception {
        // Only the test that launches the app sets host. Each of its services gets onDestroy so it
        // shuts down before the next test.
        if (host != null) {
            for (Service service : host.services.values()) service.onDestroy();
        }
        // The static flag is restored so a later test starts unregistered.
        Backend.registered = false;
        server.stop();
    }

    /**
     * Polls for up to 300 × 50 ms = 15 s, idling the main looper each round so posted work runs,
     * and returns the final check.
     */
    private static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    private void serverAnswersErrors() {
        Backend.setServerUrl(server.url() + "/gone");
    }

    /** A stored CPU health report. */
    private static HealthReportEntity cpuReport(long value, long timestamp) {
        HealthReportEntity row = new HealthReportEntity();
        row.type = "CPU";
        row.value = value;
        row.timestamp = timestamp;
        return row;
    }

    @Test
    public void previewOfTheScreenUploaded() throws Exception {
        // The view is 64 × 36 and blue. It is measured and laid out by hand so it has a size to
        // draw without being attached to a window.
        FrameLayout screen = new FrameLayout(app);
        screen.setBackgroundColor(Color.BLUE);
        screen.measure(View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(36, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 64, 36);
        PreviewCaptureThread thread = new PreviewCaptureThread(screen);
        thread.start();
        // Waits for the thread's running flag so the capture request is not made before the thread
        // is ready.
        assertTrue(await(() -> thread.running));
        // as ScheduledTaskThread does once a page has finished
        PreviewCaptureThread.getInstance().requestCapture();
        // Exactly one upload is awaited, so a single request must produce a single preview.
        assertTrue(await(() -> server.received("uploadPreview").size() == 1));
        thread.quit();

        JSONObject preview = new JSONObject(server.received("uploadPreview").get(0).text());
        assertEquals(DEVICE, preview.getString("deviceId"));
        String data = preview.getString("previewData");
        assertTrue(data.startsWith("data:image/jpeg;base64,"));
        // The preview is a JPEG data URL, and its Base64 payload must decode to at least one byte.
        assertTrue(Base64.decode(data.substring("data:image/jpeg;base64,".length()), Base64.DEFAULT).length > 0);

        serverAnswersErrors();
        // With the server answering errors, the upload's result is FALSE rather than an exception.
        assertEquals(Boolean.FALSE, new PreviewUploadRequest(data).executeWithRetry());
    }

    /** Needs the ObjectBox store, whose native library exists for x86_64 Linux only. */
    @Test
    public void registeredAppSendsItsReportsAndClearsOldMetrics() throws Exception {
        // the device: its volume, brightness and traffic, and a metric recorded 8 days ago
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
        // 3000 bytes received plus 1000 sent make the 4000 that the NETWORK metric must start with
        // below.
        ShadowTrafficStats.setTotalRxBytes(3000);
        ShadowTrafficStats.setTotalTxBytes(1000);
        Box<HealthReportEntity> box = ObjectBoxManager.getStore().boxFor(HealthReportEntity.class);
        // The row is eight days old, so the app must delete it; the wait below requires it to be
        // gone.
        HealthReportEntity old = cpuReport(99, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8));
        box.put(old);
        // not yet installed: the main screen's services install and register it
        VelnonorApplication.preferences.edit().remove("deviceId").commit();
        Backend.registered = false;
        host = new AppHost();
        host.launch(ClientActivity.class);

        // metrics go up at a random moment of each minute
        String[] paths = {"deviceVolume", "deviceBrightness", "uploadLog/", "insertMetrics"};
        // runUntil drives the app with a limit of 150_000 and stops once each path has at least
        // one request and the old row is deleted. The limit covers the random moment in each
        // minute at which metrics are sent.
        assertTrue(host.runUntil(() -> Arrays.stream(paths).allMatch(path -> !server.received(path).isEmpty()) && box.get(old.id) == null, 150_000));
        // The id read here is the one registration stored in place of the removed DEVICE.
        String id = VelnonorApplication.preferences.getString("deviceId", null);
        JSONObject volume = new JSONObject(server.received("deviceVolume").get(0).text());
        assertEquals(id, volume.getString("deviceId"));
        assertEquals(7, volume.getInt("level"));
        JSONObject brightness = new JSONObject(server.received("deviceBrightness").get(0).text());
        assertEquals(id, brightness.getString("deviceId"));
        assertEquals(120, brightness.getInt("level"));
        // The log is sent zipped, under a path holding the device id and the file name.
        assertEquals("uploadLog/" + id + "/DigitalPixel.log?zipped=true", server.received("uploadLog/").get(0).path);
        SignageServer.Received sent = server.received("insertMetrics").get(0);
        // Metrics carry the device id as a query parameter.
        assertEquals("insertMetrics?deviceId=" + id, sent.path);
        JSONArray metrics = new JSONObject(sent.text()).getJSONArray("metricsToInsert");
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < metrics.length(); i++) {
            data.put(metrics.getJSONObject(i).getString("type"), metrics.getJSONObject(i).getString("data"));
        }
        // Four metric types are expected. The map keeps one data string per type, and its text is
        // shown if the check fails.
        assertEquals(data.toString(), 4, data.size());
        // NETWORK data begins with the total 3000 + 1000 = 4000.
        assertTrue(data.get("NETWORK"), data.get("NETWORK").startsWith("[4000"));
    }

    /** Needs the ObjectBox store. */
    @Test
    public void metricsTheServerRejectedAreSentAgain() throws Exception {
        Box<HealthReportEntity> box = ObjectBoxManager.getStore().boxFor(HealthReportEntity.class);
        // The interval is one minute. The 10 ms sleep puts the report's timestamp after the task
        // was created.
        MetricsUploadTask task = new MetricsUploadTask(TimeUnit.MINUTES.toMillis(1), box);
        Thread.sleep(10);
        box.put(cpuReport(10, System.currentTimeMillis()));

        serverAnswersErrors();
        // The first tick goes to the error path, so the report must remain unsent.
        task.onTick();
        Backend.setServerUrl(server.url());
        // The second tick sends the report. The third finds nothing new, so exactly one request
        // arrives, carrying value 10.
        task.onTick();
        task.onTick();
        List<SignageServer.Received> sent = server.received("insertMetrics");
        assertEquals(1, sent.size());
        assertEquals("[10]", new JSONObject(sent.get(0).text()).getJSONArray("metricsToInsert").getJSONObject(0).getString("data"));
    }

    /** Needs the ObjectBox store. */
    @Test
    public void metricsRecordedDuringAnUploadGoWithTheNext() throws Exception {
        Box<HealthReportEntity> box = ObjectBoxManager.getStore().boxFor(HealthReportEntity.class);
        server.stop();
        server = new SignageServer(folder.newFolder("busy")) {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The received list is empty only during the first insertMetrics request, so
                // exactly one row is added mid-upload.
                if (received("insertMetrics").isEmpty()) {
                    // the device records a report a moment into its first upload
                    box.put(cpuReport(20, System.currentTimeMillis() + 1));
                }
                return super.dispatch(request);
            }
        }.start();
        Backend.setServerUrl(server.url());
        MetricsUploadTask task = new MetricsUploadTask(TimeUnit.MINUTES.toMillis(1), box);
        Thread.sleep(10);
        box.put(cpuReport(10, System.currentTimeMillis()));

        // The first tick sends value 10. The row put during that request must not be treated as
        // sent, so the second request carries value 20.
        task.onTick();
        task.onTick();
        List<SignageServer.Received> sent = server.received("insertMetrics");
        assertEquals(2, sent.size());
        assertEquals("[20]", new JSONObject(sent.get(1).text()).getJSONArray("metricsToInsert").getJSONObject(0).getString("data"));
    }

    /**
     * The fourth number, 3,000,000,000 idle ticks, exceeds Integer.MAX_VALUE (2,147,483,647) and
     * must be read back whole.
     */
    @Test
    public void cpuCountersBeyondTheIntRangeAreRead() throws Exception {
        // the summed line of a device with several cores, some weeks after its start
        assertEquals(3_000_000_000L, new CpuInfo.CpuStat("cpu  81000 0 40000 3000000000 2500 0 600 0 0 0").idle);
    }

    @Test
    public void logTheServerRejectedIsReportedAsAnError() throws Exception {
        // The static log file is swapped for a temporary one and restored in finally, so other
        // tests keep the real file.
        File previous = LoggerConfig.logFile;
        LoggerConfig.logFile = new File(folder.newFolder("log"), "DigitalPixel.log");
        try {
            Files.write(LoggerConfig.logFile.toPath(), "current line\n".getBytes(StandardCharsets.UTF_8));
            // one attempt, reported as an error
            serverAnswersErrors();
            List<Exception> errors = new ArrayList<>();
            new LogUploadTask(app, "DigitalPixel.log", false, false).setErrorHandler(errors::add).executeWithRetry();
            assertEquals(1, errors.size());
            // The 404 from the unserved path must appear in the exception's message.
            assertTrue(errors.get(0).getMessage().contains("response code: 404"));
        } finally {
            LoggerConfig.logFile = previous;
        }
    }

    @Test
    public void zippedFolderKeepsItsTree() throws Exception {
        File logs = folder.newFolder("logs");
        new File(logs, "old").mkdir();
        Files.write(new File(logs, "a.log").toPath(), "new".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(logs, "old/a.log").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        File zip = new File(folder.getRoot(), "logs.zip");
        // Zipping the folder itself keeps its name at the top of every entry path: logs/a.log,
        // logs/old/a.log and a directory entry logs/old/.
        ZipUtils.zipFiles(new File[]{logs}, zip);
        try (ZipFile read = new ZipFile(zip)) {
            assertTrue(read.getEntry("logs/old/").isDirectory());
            // The same file name sits in two folders, and each entry must hold its own content,
            // old or new.
            assertEquals("old", new String(IOUtils.toByteArray(read.getInputStream(read.getEntry("logs/old/a.log"))), StandardCharsets.UTF_8));
            assertEquals("new", new String(IOUtils.toByteArray(read.getInputStream(read.getEntry("logs/a.log"))), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void volumeTheServerRejectedIsNotSent() {
        serverAnswersErrors();
        // The task returns FALSE, and nothing is recorded under deviceVolume because the request
        // went to the unserved path.
        assertEquals(Boolean.FALSE, new SetVolumeTask(7).executeWithRetry());
        assertTrue(server.received("deviceVolume").isEmpty());
    }
}
