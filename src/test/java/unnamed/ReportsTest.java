package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;

import com.mivonia.velnonor.client.VelnonorApplication;
import com.mivonia.velnonor.client.backend.Backend;
import com.mivonia.velnonor.client.statistics.HealthReportEntity;

import io.objectbox.Box;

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

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import signage.server.SignageServer;

/**
 * Reports to the server (job 21), read from what the signage server stand-in received. An error
 * answer comes from the stand-in itself: under a path it does not serve it answers 404.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    private static final String DEVICE = "device-7";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private SignageServer server;

    @Before
    public void setUp() throws Exception {
        server = new SignageServer(folder.newFolder("server")).start();
        VelnonorApplication.preferences = null;
        VelnonorApplication.initPreferences(app);
        VelnonorApplication.preferences.edit().putString("deviceId", DEVICE).putString("backendServerUrl", server.url()).commit();
        Backend.setServerUrl(server.url());
        Backend.registered = true;
    }

    @After
    public void tearDown() throws Exception {
        Backend.registered = false;
        server.stop();
    }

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

    @Test
    public void previewOfTheScreenUploaded() throws Exception {
        FrameLayout screen = new FrameLayout(app);
        screen.setBackgroundColor(Color.BLUE);
        screen.measure(View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(36, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 64, 36);
        PreviewCaptureThread thread = new PreviewCaptureThread(screen);
        thread.start();
        assertTrue(await(() -> thread.running));
        // as ScheduledTaskThread does once a page has finished
        PreviewCaptureThread.getInstance().requestCapture();
        assertTrue(await(() -> server.received("uploadPreview").size() == 1));
        thread.quit();

        JSONObject preview = new JSONObject(server.received("uploadPreview").get(0).text());
        assertEquals(DEVICE, preview.getString("deviceId"));
        String data = preview.getString("previewData");
        assertTrue(data.startsWith("data:image/jpeg;base64,"));
        assertTrue(Base64.decode(data.substring("data:image/jpeg;base64,".length()), Base64.DEFAULT).length > 0);

        serverAnswersErrors();
        assertEquals(Boolean.FALSE, new PreviewUploadRequest(data).executeWithRetry());
    }

    /** Needs the ObjectBox store, whose native library exists for x86_64 Linux only. */
    @Test
    public void metricsSinceLastUploadSentByTypeAndOldRowsCleared() throws Exception {
        Box<HealthReportEntity> box = ObjectBoxManager.getStore().boxFor(HealthReportEntity.class);
        MetricsUploadTask task = new MetricsUploadTask(TimeUnit.MINUTES.toMillis(1), box);
        task.onTick();
        assertTrue(server.received("insertMetrics").isEmpty());

        Thread.sleep(10);
        long now = System.currentTimeMillis() - 5;
        long old = now - TimeUnit.DAYS.toMillis(8);
        long[][] rows = {{10, now}, {20, now + 1}, {5, now + 2}, {99, old}};
        String[] types = {"CPU", "CPU", "STORAGE", "CPU"};
        for (int i = 0; i < rows.length; i++) {
            HealthReportEntity row = new HealthReportEntity();
            row.type = types[i];
            row.value = rows[i][0];
            row.timestamp = rows[i][1];
            box.put(row);
        }

        // the server fails: nothing counts as uploaded, the next tick sends the rows again
        serverAnswersErrors();
        task.onTick();
        Backend.setServerUrl(server.url());
        task.onTick();
        task.onTick();
        List<SignageServer.Received> sent = server.received("insertMetrics");
        assertEquals(1, sent.size());
        assertEquals("insertMetrics?deviceId=" + DEVICE, sent.get(0).path);
        JSONArray metrics = new JSONObject(sent.get(0).text()).getJSONArray("metricsToInsert");
        assertEquals(2, metrics.length());
        JSONObject storage = metrics.getJSONObject(0);
        JSONObject cpu = metrics.getJSONObject(1);
        assertEquals("STORAGE", storage.getString("type"));
        assertEquals("[5]", storage.getString("data"));
        assertEquals("CPU", cpu.getString("type"));
        assertEquals("[10, 20]", cpu.getString("data"));
        assertEquals(now, cpu.getLong("start"));
        assertEquals(now + 1, cpu.getLong("end"));

        new ClearOldHealthReportsTask((int) TimeUnit.HOURS.toMillis(1)).execute();
        assertEquals(3, box.count());
        for (HealthReportEntity row : box.getAll()) {
            assertTrue(row.timestamp >= now);
        }
    }

    @Test
    public void logZippedWithLogcatAndPostedAsMultipart() throws Exception {
        File previous = LoggerConfig.logFile;
        File dir = folder.newFolder("log");
        LoggerConfig.logFile = new File(dir, "DigitalPixel.log");
        try {
            Files.write(LoggerConfig.logFile.toPath(), "current line\n".getBytes(StandardCharsets.UTF_8));
            Files.write(new File(dir, "DigitalPixel.log.1").toPath(), "rotated line\n".getBytes(StandardCharsets.UTF_8));
            new LogUploadTask(app, "DigitalPixel.log", false, true).executeWithRetry();

            List<SignageServer.Received> sent = server.received("uploadLog/");
            assertEquals(1, sent.size());
            assertEquals("uploadLog/" + DEVICE + "/DigitalPixel.log?zipped=true", sent.get(0).path);
            assertTrue(sent.get(0).contentType.startsWith("multipart/"));
            String body = new String(sent.get(0).body, StandardCharsets.ISO_8859_1);
            assertTrue(body.contains("name=\"log\"; filename=\"" + DEVICE + "\""));
            Map<String, String> zipped = new HashMap<>();
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(sent.get(0).body, body.indexOf("PK\3\4"), sent.get(0).body.length))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    zipped.put(entry.getName(), new String(org.apache.commons.io.IOUtils.toByteArray(zip), StandardCharsets.UTF_8));
                }
            }
            assertEquals("current line\n", zipped.get("DigitalPixel.log"));
            assertEquals("rotated line\n", zipped.get("DigitalPixel.log.1"));
            assertTrue(zipped.containsKey("logcat.log"));
            assertFalse(new File(app.getFilesDir(), "DigitalPixel.log").exists());

            // the server fails: one attempt, reported as an error
            serverAnswersErrors();
            List<Exception> errors = new ArrayList<>();
            new LogUploadTask(app, "DigitalPixel.log", false, false).setErrorHandler(errors::add).executeWithRetry();
            assertEquals(1, errors.size());
            assertTrue(errors.get(0).getMessage().contains("response code: 404"));
        } finally {
            LoggerConfig.logFile = previous;
        }
    }

    @Test
    public void volumeAndBrightnessLevelsReported() throws Exception {
        AudioVolume.setVolume(app, 7);
        new VolumeTask(app).execute().get(20, TimeUnit.SECONDS);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
        new BrightnessTask(app).execute().get(20, TimeUnit.SECONDS);

        JSONObject volume = new JSONObject(server.received("deviceVolume").get(0).text());
        assertEquals(DEVICE, volume.getString("deviceId"));
        assertEquals(7, volume.getInt("level"));
        JSONObject brightness = new JSONObject(server.received("deviceBrightness").get(0).text());
        assertEquals(DEVICE, brightness.getString("deviceId"));
        assertEquals(120, brightness.getInt("level"));

        serverAnswersErrors();
        assertEquals(Boolean.FALSE, new SetVolumeTask(7).executeWithRetry());
        assertEquals(1, server.received("deviceVolume").size());
    }
}
