/*
 * Runs the app against a local SignageServer inside Robolectric and drives camera tracking from
 * both ends. setUp gives each test a fresh server, AppHost and log callback, and tearDown removes
 * the callback, destroys each service the host started and stops the server. The first two tests
 * reach into TrackerService by reflection. field() walks a class chain for a field of a wanted
 * type, and detect() hands made-up detections to the processor a detector holds, in place of
 * camera frames. The last two tests call CameraPreview and TrackingUploader directly, without
 * booting the app.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.view.View;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.face.Contour;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;
import com.mivonia.velnonor.client.AppHost;
import com.mivonia.velnonor.client.backend.Backend;
import com.mivonia.velnonor.client.init.StartTest;
import com.mivonia.velnonor.client.modes.display.ClientActivity;
import com.mivonia.velnonor.client.services.tracking.TrackerService;
import com.mivonia.velnonor.client.services.tracking.camera.CameraPreview;
import com.mivonia.velnonor.client.services.tracking.face.FaceTrackerEntity;

import io.objectbox.Box;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import signage.server.SignageServer;

/**
 * Camera tracking: the server assigns a sensorConfig, the next registration hands it to
 * SensorConfigLoader, which starts TrackerService. The camera and the native detectors are the
 * device's part: their detections are fed to the processors the service set on its detectors.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    /**
     * The exact log message written when a sensor event is refused; the first test waits until it
     * has been logged twice.
     */
    private static final String REFUSED = "Enterprise license is required for sending sensor event.";

    /**
     * Filled by the logger callback. A CopyOnWriteArrayList lets the callback add entries while a
     * runUntil condition streams over the list, without a ConcurrentModificationException.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Handle returned by LoggerConfig.addCallback, kept so tearDown can remove the same callback.
     */
    private String logHandle;
    private SignageServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // Started before each test so that server.url() is valid before a test writes it into
        // preferences or a sensor config.
        server = new SignageServer(Files.createTempDirectory("server").toFile()).start();
        host = new AppHost();
        logHandle = LoggerConfig.addCallback(log::add);
    }

    @After
    public void tearDown() throws Exception {
        LoggerConfig.removeCallback(logHandle);
        for (Service service : host.services.values()) service.onDestroy();
        // Backend.registered is static and outlives the host; without this reset, the next test's
        // wait for registration could pass on this test's value.
        Backend.registered = false;
        server.stop();
    }

    /**
     * Returns the value of the first declared field whose type passes the predicate, searching the
     * object's class and then each superclass. getDeclaredFields has no fixed order, so a
     * predicate should match one field per class. Throws AssertionError, failing the test, when no
     * class in the chain has a match.
     */
    private static Object field(Object owner, Predicate<Class<?>> type) throws IllegalAccessException {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (type.test(f.getType())) {
                    f.setAccessible(true);
                    return f.get(owner);
                }
            }
        }
        throw new AssertionError("no such field in " + owner.getClass());
    }

    /**
     * Delivers items to the Detector.Processor held by the detector, as if the detector had found
     * them in one frame. Item i is stored under key i, so face(1), face(2) sit at keys 0 and 1.
     * The cast is unchecked because the processor's item type is not known here.
     */
    @SuppressWarnings("unchecked")
    private static void detect(Object detector, Object... items) throws IllegalAccessException {
        SparseArray<Object> array = new SparseArray<>();
        for (int i = 0; i < items.length; i++) array.put(i, items[i]);
        ((Detector.Processor<Object>) field(detector, Detector.Processor.class::equals))
                .receiveDetections(new Detector.Detections<>(array, new Frame.Metadata(), true));
    }

    /**
     * Builds a face with no landmarks or contours that differs between calls only by its id.
     */
    private static Face face(int id) {
        return new Face(id, new PointF(100, 50), 80, 60, 0, 0, 0, new Landmark[0], new Contour[0], -1, -1, -1, 1);
    }

    @Test
    public void serverAssignedTrackingRunsItsDetectorsAndReports() throws Exception {
        // Written with commit rather than apply, so the values are stored before boot starts.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("firstRun", false)
                .putString("backendServerUrl", server.url()).commit();
        StartTest.boot(host);
        // Waits up to 180000 ms for both the client screen and Backend.registered; the deviceId
        // read next is the key the server assigns the config under.
        assertTrue(host.runUntil(() -> host.front() instanceof ClientActivity && Backend.registered, 180_000));
        String id = PreferenceManager.getDefaultSharedPreferences(host.app).getString("deviceId", null);
        String reportUrl = server.url() + "/api/deviceManager/trackingStats";
        // The assigned config asks for face and barcode tracking and reports to the server's
        // trackingStats endpoint. It maps an average of 0 to nobody and 1 to 99 to people.
        server.assign(id, "sensorConfig", "{\"sensors\":[{\"type\":\"CAMERA\",\"settings\":{\"trackerMode\":[\"face\",\"barcode\"],"
                + "\"reportUrl\":\"" + reportUrl + "\",\"cameraFps\":15,\"sendToContentDelay\":300,\"reportDelay\":2000,"
                + "\"cameraResolution\":\"640x480\",\"mavglength\":10,\"showPreview\":true,\"showFaces\":true},"
                + "\"events\":{\"ranges\":[{\"from\":0,\"to\":0,\"value\":\"nobody\"},{\"from\":1,\"to\":99,\"value\":\"people\"}]}}]}");
        // This broadcast prompts another registration; the wait below ends once TrackerService has
        // been started from the config it carries.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("com.digitalpixel.client.backend.REGISTRATION_MOVE"));
        assertTrue(host.runUntil(() -> host.services.containsKey(TrackerService.class), 30_000));

        // the service's detectors, from its camera source's frame processing
        Object frames = field(field(host.services.get(TrackerService.class), CameraSource.class::equals),
                t -> t.getEnclosingClass() == CameraSource.class);
        // The frame processor holds a detector whose List field holds the service's detectors; the
        // test feeds index 1 a barcode and index 0 faces.
        List<?> detectors = (List<?>) field(field(frames, Detector.class::isAssignableFrom), List.class::equals);
        Barcode code = new Barcode();
        code.rawValue = "CODE-1";
        // The four corners of a 50 by 30 rectangle from (10, 10) to (60, 40).
        code.cornerPoints = new Point[]{new Point(10, 10), new Point(60, 10), new Point(60, 40), new Point(10, 40)};
        detect(detectors.get(1), code);
        // Two faces, then only face 1: the largest count seen is 2, which the report's maxFaceNum
        // is checked against.
        detect(detectors.get(0), face(1), face(2));
        detect(detectors.get(0), face(1));

        // the stats reach the reportUrl; the page's events (the barcode, then "people") are refused without ENTERPRISE
        assertTrue(host.runUntil(() -> !server.received("trackingStats").isEmpty()
                && log.stream().filter(REFUSED::equals).count() == 2, 10_000));
        // Only the first trackingStats request received is checked.
        JSONObject stats = new JSONObject(server.received("trackingStats").get(0).text());
        assertEquals(id, stats.getString("deviceId"));
        assertEquals(2, stats.getInt("maxFaceNum"));
        assertTrue(host.front() instanceof ClientActivity);
    }

    @Test
    public void stoppedTrackerLetsGoOfItsDetectorsAndABadResolutionBuildsNoCamera() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA); // as the user does at the app's start
        // The %s takes the camera resolution, so the same config is applied once with a full size
        // and once with a width only.
        String config = "{\"sensors\":[{\"type\":\"CAMERA\",\"settings\":{\"trackerMode\":[\"face\"],\"reportUrl\":\"\","
                + "\"cameraFps\":15,\"sendToContentDelay\":300,\"reportDelay\":2000,\"cameraResolution\":\"%s\",\"mavglength\":10},"
                + "\"events\":{\"ranges\":[]}}]}";
        SensorConfigLoader.applySensorConfig(host.app, String.format(config, "640x480"));
        host.step();
        // The frame-processing object is kept from the first start so that the same object can be
        // checked for a released detector after the tracker stops.
        Object frames = field(field(host.services.get(TrackerService.class), CameraSource.class::equals),
                t -> t.getEnclosingClass() == CameraSource.class);
        // a configuration that does not parse stops the tracker
        SensorConfigLoader.applySensorConfig(host.app, "{}");
        host.step();
        // A null detector field shows that stopping cleared the reference held by the frame
        // processing.
        assertNull(field(frames, Detector.class::isAssignableFrom));

        // a resolution without its height: the tracker stops itself before it builds a camera
        SensorConfigLoader.applySensorConfig(host.app, String.format(config, "640"));
        host.step();
        Service tracker = host.services.get(TrackerService.class);
        // isStoppedBySelf is true only after stopSelf, so this tells a self-stop apart from the
        // host stopping the service.
        assertTrue(shadowOf(tracker).isStoppedBySelf());
        assertNull(field(tracker, CameraSource.class::equals));
    }

    @Test
    public void barcodeBoxesOnTheFrontCameraPreviewFollowTheirCodesAndAreCleared() {
        // Measured and laid out at exactly 640 by 480, the same as the preview size given below,
        // before any graphic is added.
        CameraPreview preview = new CameraPreview(host.app);
        preview.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        preview.layout(0, 0, 640, 480);
        preview.setPreviewSize(Camera.CameraInfo.CAMERA_FACING_FRONT, 640, 480);
        BarcodeOverlayView first = new BarcodeOverlayView(host.app);
        BarcodeOverlayView second = new BarcodeOverlayView(host.app);
        preview.addGraphic(first, new Rect(10, 10, 60, 40));
        // an update moves the box with its code, mirrored once
        preview.updateGraphic(first, new Rect(12, 10, 62, 40));
        assertEquals(0, first.getX(), 0);
        // a second code's box is shown beside the first
        preview.updateGraphic(second, new Rect(100, 10, 150, 40));
        // A shared parent shows the second box is added to the same container rather than
        // replacing the first.
        assertSame(first.getParent(), second.getParent());
        // Afterwards neither overlay has a parent, so every box added for a code has been removed
        // from the view tree.
        preview.clearGraphics();
        assertNull(first.getParent());
        assertNull(second.getParent());
    }

    @Test
    public void anEventEachTimeTheAverageEntersAnotherRange() throws Exception {
        // Three ranges: 0, 1 to 2, and 3 to 99; an average of 120 falls outside all of them.
        TrackingConfig ranges = new TrackingConfig.TrackingConfigBuilder().setTrackingModes(Arrays.asList("face"))
                .setOutputConfigs(Arrays.asList(new OutputConfig(0, 0, "nobody"), new OutputConfig(1, 2, "few"), new OutputConfig(3, 99, "crowd")))
                .build();
        Box<FaceTrackerEntity> faces = ObjectBoxManager.getStore().boxFor(FaceTrackerEntity.class);
        TrackingUploader uploader = new TrackingUploader(ranges, faces, null);
        // Resets the static event counter so the expected counts start from zero, whatever earlier
        // tests did.
        SensorEvent.resetCount();
        int[] averages = {0, 1, 2, 5, 120, 3, 0};
        // Expected running totals: 0 enters nobody (1), 1 enters few (2), 2 stays in few (2), 5
        // enters crowd (3) and 120 matches no range (3). 3 is crowd again and adds nothing, so a
        // miss does not reset the last range (3). Finally 0 enters nobody (4).
        long[] events = {1, 2, 2, 3, 3, 3, 4};
        for (int i = 0; i < averages.length; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10)); // the newest average is the one with the latest time
            FaceTrackerEntity entity = new FaceTrackerEntity();
            entity.setAvgFaceNum(averages[i]);
            faces.put(entity);
            uploader.run();
            assertEquals("after average " + averages[i], events[i], SensorEvent.getEventCount());
        }
        // Empties the box in the shared store so these entities are not taken as the newest
        // averages by later tests.
        faces.removeAll();
    }
}
