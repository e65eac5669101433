/*
 * Tests lift detection on a Robolectric accelerometer. setUp declares the sensor feature and adds
 * a shadow accelerometer. The test starts LiftingService and feeds it synthetic samples through
 * the shadow sensor manager. It checks the static event counter of SensorEvent and the log lines
 * collected by a LoggerConfig callback. Log lines can arrive after the samples are sent, so await
 * polls for them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.mivonia.velnonor.client.modules.lift.LiftingService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Lifting: LiftingService, bound as ClientActivity binds it, runs LiftDetector on the
 * accelerometer; LIFT_UP and PUT_DOWN reach SensorEvent.dispatch and are refused there (no ENTERPRISE
 * licence).
 */
@RunWith(RobolectricTestRunner.class)
public class LiftingTest {

    private static final String REFUSED = "Enterprise license is required for sending sensor event.";
    private final List<String> log = new CopyOnWriteArrayList<>();
    private String logHandle;
    private ShadowSensorManager sensors;
    private Sensor accelerometer;

    @Before
    public void setUp() {
        logHandle = LoggerConfig.addCallback(log::add);
        Context app = RuntimeEnvironment.getApplication();
        // Both the feature flag and the added sensor are set, so the service sees an accelerometer
        // on the device.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        // The event counter is static, so it is reset here for each test to start from zero.
        SensorEvent.resetCount();
    }

    @After
    public void tearDown() {
        LoggerConfig.removeCallback(logHandle);
    }

    private long count(String message) {
        return log.stream().filter(message::equals).count();
    }

    /**
     * Polls for up to 100 × 50 ms = 5 s. It returns true only when the count is exactly n, so an
     * extra matching line fails too.
     */
    private boolean await(String message, long n) throws InterruptedException {
        for (int i = 0; i < 100 && count(message) < n; i++) Thread.sleep(50);
        return count(message) == n;
    }

    /** Accelerometer samples: x alternates between base and base + swing. */
    private void samples(int n, float swing) {
        for (int i = 0; i < n; i++) {
            // Only x changes between samples. With swing 4, each consecutive pair differs by 4,
            // while z stays at 9.81.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{i % 2 == 0 ? 0 : swing, 0, 9.81f}).build());
        }
    }

    @Test
    public void liftedThenPutDownReachDispatch() throws Exception {
        ServiceController<LiftingService> controller = Robolectric.buildService(LiftingService.class).create();
        LiftingService service = (LiftingService) controller.get();
        // the redelivered start of a sticky service comes without an intent
        assertEquals(Service.START_STICKY, service.onStartCommand(null, Service.START_FLAG_REDELIVERY, 1));
        assertTrue(service.start(1));

        // resting, and shaking of 0.5 or less per sample, are no lift
        samples(300, 0);
        samples(300, 0.5f);
        assertEquals(0, SensorEvent.getEventCount());

        // shaking: LIFT_UP once, however long it goes on
        samples(300, 4f);
        assertEquals(1, SensorEvent.getEventCount());
        assertTrue(await("Device has been lifted up.", 1));

        // a second without lift-level motion: PUT_DOWN
        assertTrue(await(REFUSED, 2));
        assertEquals(2, SensorEvent.getEventCount());
        controller.destroy();
        // Destroying the service must leave no accelerometer listener registered.
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void averageOfNoSamplesIsZero() {
        // getAverageInt on a deque constructed with 20 that holds no samples yields 0 and throws
        // nothing.
        assertEquals(0, new AverageDeque<Integer>(20).getAverageInt());
    }
}
