package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Input modules: a MODULE entry of sensorConfig enables the IR remote, the joystick and the
 * keyboard emulator; keys go through KeyEventHandler as ClientActivity hands them on, and the
 * resulting sensor events reach SensorEvent.dispatch and are refused there (no ENTERPRISE licence).
 */
@RunWith(RobolectricTestRunner.class)
public class InputModulesTest {

    private static final String REFUSED = "Enterprise license is required for sending sensor event.";
    private final List<String> log = new CopyOnWriteArrayList<>();
    private String logHandle;
    private KeyEventHandler keys;

    @Before
    public void setUp() {
        logHandle = LoggerConfig.addCallback(log::add);
        SensorConfigLoader.applySensorConfig(Robolectric.buildActivity(Activity.class).get().getApplicationContext(),
                "{\"sensors\":[{\"type\":\"MODULE\",\"settings\":{\"enable\":[\"ir\",\"joystick\",\"keyboardEmulator\"],\"reportUrl\":\"\"}}]}");
        // as ClientActivity does in onCreate
        keys = new KeyEventHandler(Robolectric.buildActivity(Activity.class).setup().get());
        SensorEvent.resetCount();
    }

    @After
    public void tearDown() {
        LoggerConfig.removeCallback(logHandle);
    }

    /** The key handlers time keys with System.nanoTime. */
    private static void later(long millis) throws InterruptedException {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        Thread.sleep(millis);
    }

    private boolean key(int action, int code) {
        return key(action, code, 0);
    }

    private boolean key(int action, int code, int repeat) {
        long now = SystemClock.uptimeMillis();
        return keys.handleKeyEvent(new KeyEvent(now, now, action, code, repeat));
    }

    private void press(int code) {
        key(KeyEvent.ACTION_DOWN, code);
        key(KeyEvent.ACTION_UP, code);
    }

    private long refused() throws InterruptedException {
        for (int i = 0; i < 100 && log.stream().filter(REFUSED::equals).count() < SensorEvent.getEventCount(); i++) {
            Thread.sleep(20);
        }
        return log.stream().filter(REFUSED::equals).count();
    }

    @Test
    public void remoteJoystickAndKeyboardEmulatorReachDispatch() throws Exception {
        assertTrue(PreferenceManager.getDefaultSharedPreferences(Robolectric.buildActivity(Activity.class).get())
                .getBoolean("keyboardEmulatorModuleEnabled", false));

        // IR: a short press gives IR_UP; held 500 ms it gives IR_UP_LONGPRESS, and nothing more on release
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(1, SensorEvent.getEventCount());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(1, SensorEvent.getEventCount());
        later(500);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(2, SensorEvent.getEventCount());
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(2, SensorEvent.getEventCount());

        // joystick button; a key neither maps gives no event
        press(KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(3, SensorEvent.getEventCount());
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q));
        assertEquals(3, SensorEvent.getEventCount());

        // keyboard emulator: typed characters up to ENTER are one event
        later(500);
        press(KeyEvent.KEYCODE_A);
        press(KeyEvent.KEYCODE_B);
        press(KeyEvent.KEYCODE_ENTER);
        assertEquals(4, SensorEvent.getEventCount());
        assertEquals(4, refused());
    }

    @Test
    public void remoteKeyHeldOnIsConsumedAsOneLongPress() throws Exception {
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0);
        later(500);
        // the IR mapper takes the long press, though the joystick mapper knows no such key
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 1));
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 2);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(1, SensorEvent.getEventCount());
        assertEquals(1, refused());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void keySequenceKeepsCharactersUnder400MillisApartUpToTabOrEnter() throws Exception {
        Field field = KeySequenceDetector.class.getDeclaredField("keyBuffer");
        field.setAccessible(true);
        List<Character> buffer = (List<Character>) field.get(null);

        later(400);
        press(KeyEvent.KEYCODE_A);
        press(KeyEvent.KEYCODE_B);
        assertEquals("ab", join(buffer));
        // a pause of 400 ms drops what was typed before
        later(400);
        press(KeyEvent.KEYCODE_C);
        assertEquals("c", join(buffer));
        press(KeyEvent.KEYCODE_TAB);
        assertEquals(1, SensorEvent.getEventCount());
        assertEquals("", join(buffer));
        press(KeyEvent.KEYCODE_D);
        press(KeyEvent.KEYCODE_ENTER);
        assertEquals(2, SensorEvent.getEventCount());
        assertEquals(2, refused());
    }

    private static String join(List<Character> buffer) {
        StringBuilder s = new StringBuilder();
        for (Character c : buffer) s.append(c);
        return s.toString();
    }
}
