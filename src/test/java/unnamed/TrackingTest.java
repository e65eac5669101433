package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.TextView;

import com.digitalpixel.client.R;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.face.Contour;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;
import com.mivonia.velnonor.client.VelnonorApplication;
import com.mivonia.velnonor.client.backend.Backend;
import com.mivonia.velnonor.client.services.tracking.TrackerService;
import com.mivonia.velnonor.client.services.tracking.barcode.BarcodeTrackerEntity;
import com.mivonia.velnonor.client.services.tracking.face.FaceTrackerEntity;

import io.objectbox.Box;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import signage.server.SignageServer;

/**
 * Job 16, camera tracking: sensorConfig → SensorConfigLoader → TrackerService; the camera's part is
 * played by feeding the app's own trackers with detections; the store, TrackingUploader (events refused
 * at SensorEvent.dispatch: no ENTERPRISE licence, and the preview's text) and StatsUploadTask (POST to
 * the reportUrl on the server stand-in) run for real. Needs the ObjectBox store (x86_64 only): one test.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    private static final String REFUSED = "Enterprise license is required for sending sensor event.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> log = new CopyOnWriteArrayList<>();
    private String logHandle;
    private SignageServer server;

    @Before
    public void setUp() throws Exception {
        server = new SignageServer(folder.newFolder("server")).start();
        VelnonorApplication.preferences = null;
        VelnonorApplication.initPreferences(app);
        VelnonorApplication.preferences.edit().putString("deviceId", "device-9").commit();
        logHandle = LoggerConfig.addCallback(log::add);
        Backend.registered = true; // the sensorConfig comes with a registration
    }

    @After
    public void tearDown() throws Exception {
        LoggerConfig.removeCallback(logHandle);
        Backend.registered = false;
        server.stop();
    }

    private long refused() {
        return log.stream().filter(REFUSED::equals).count();
    }

    private static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    private static Face face(int id) {
        return new Face(id, new PointF(100, 50), 80, 60, 0, 0, 0, new Landmark[0], new Contour[0], -1, -1, -1, 1);
    }

    @SafeVarargs
    private static <T> Detector.Detections<T> detections(T... items) {
        SparseArray<T> array = new SparseArray<>();
        for (int i = 0; i < items.length; i++) array.put(i, items[i]);
        return new Detector.Detections<>(array, new Frame.Metadata(), true);
    }

    private static void later() throws InterruptedException {
        ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        Thread.sleep(10);
    }

    @Test
    public void detectionsStoredSentToPageAndReported() throws Exception {
        // the content screen's preview subscribes to what the trackers and the uploader post
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.client_display);
        TextView cameraText = activity.findViewById(R.id.cameraText);

        String reportUrl = server.url() + "/api/deviceManager/trackingStats";
        SensorConfigLoader.applySensorConfig(app, "{\"sensors\":[{\"type\":\"MODULE\",\"settings\":{\"enable\":[],\"reportUrl\":\"\"}},"
                + "{\"type\":\"CAMERA\",\"settings\":{\"trackerMode\":[\"face\",\"barcode\"],\"reportUrl\":\"" + reportUrl + "\","
                + "\"cameraFps\":15,\"sendToContentDelay\":1000,\"reportDelay\":1500,\"cameraResolution\":\"640x480\",\"mavglength\":10,"
                + "\"showPreview\":true,\"showFaces\":true},"
                + "\"events\":{\"ranges\":[{\"from\":0,\"to\":0,\"value\":\"nobody\"},{\"from\":1,\"to\":2,\"value\":\"few\"},{\"from\":3,\"to\":99,\"value\":\"crowd\"}]}}]}");
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(TrackerService.class.getName(), intent.getComponent().getClassName());
        assertEquals(reportUrl, intent.getStringExtra("reportUrl"));
        // TrackerService itself cannot start here: the vision detectors need androidx.collection, which
        // the build leaves out (NoClassDefFoundError androidx/collection/ArrayMap); its settings and tasks as it builds them:
        TrackingConfig settings = new TrackingConfig.TrackingConfigBuilder()
                .setTrackingModes(intent.getStringArrayListExtra("trackerMode"))
                .setOutputConfigs(intent.getParcelableArrayListExtra("events"))
                .setShowPreview(intent.getBooleanExtra("showPreview", false))
                .build();

        Box<FaceTrackerEntity> faces = ObjectBoxManager.getStore().boxFor(FaceTrackerEntity.class);
        Box<BarcodeTrackerEntity> barcodes = ObjectBoxManager.getStore().boxFor(BarcodeTrackerEntity.class);
        TrackingConfig config = new TrackingConfig.TrackingConfigBuilder().setMovingAvgLength(10).setResX(640).setResY(480)
                .setHighlightFaces(true).build();

        // what the detectors would report: two faces, then one, then none; a barcode
        Face one = face(1), two = face(2);
        Tracker<Face> faceTracker = new FaceTrackerFactory(app, config, faces).create(one);
        faceTracker.onNewItem(1, one);
        faceTracker.onUpdate(detections(one, two), one);
        later();
        faceTracker.onMissing(detections(one)); // fewer faces within 2 s: not taken
        later();
        faceTracker.onDone();
        Barcode code = new Barcode();
        code.rawValue = "CODE-1";
        code.cornerPoints = new Point[]{new Point(10, 10), new Point(60, 10), new Point(60, 40), new Point(10, 40)};
        new BarcodeTrackerFactory(app, barcodes).create(code).onNewItem(7, code);
        assertEquals(3, faces.count());
        assertEquals("CODE-1", barcodes.getAll().get(0).detectedBarcode);

        // the uploader: newest barcode and the face range "few" (average 1) reach dispatch and are refused
        new TrackingUploader(settings, faces, barcodes).run();
        assertTrue(await(() -> refused() == 2));
        assertEquals(app.getString(R.string.camera_preview_text, "1", "CODE-1"), cameraText.getText().toString());

        // the stats: min/max/average of the stored averages with the deviceId, then the box is cleared
        new StatsUploadTask(intent.getStringExtra("reportUrl"), faces).run();
        assertEquals(1, server.received("trackingStats").size());
        assertTrue(faces.isEmpty());
        JSONObject stats = new JSONObject(server.received("trackingStats").get(0).text());
        assertEquals("device-9", stats.getString("deviceId"));
        assertEquals(1, stats.getInt("minFaceNum"));
        assertEquals(2, stats.getInt("maxFaceNum"));
        assertEquals(1, stats.getInt("avgFaceNum"));

        // face-count ranges of OutputConfig: one event each time the newest average enters another range
        TrackingConfig ranges = new TrackingConfig.TrackingConfigBuilder().setTrackingModes(Arrays.asList("face"))
                .setOutputConfigs(Arrays.asList(new OutputConfig(0, 0, "nobody"), new OutputConfig(1, 2, "few"), new OutputConfig(3, 99, "crowd")))
                .build();
        TrackingUploader uploader = new TrackingUploader(ranges, faces, null);
        SensorEvent.resetCount();
        long before = refused();
        int[] averages = {0, 1, 2, 5, 120, 3, 0};
        long[] events = {1, 2, 2, 3, 3, 3, 4};
        for (int i = 0; i < averages.length; i++) {
            later();
            FaceTrackerEntity entity = new FaceTrackerEntity();
            entity.setAvgFaceNum(averages[i]);
            faces.put(entity);
            uploader.run();
            assertEquals("after average " + averages[i], events[i], SensorEvent.getEventCount());
        }
        assertTrue(await(() -> refused() - before == 4));
        faces.removeAll();
    }
}
