/*
 * Tests the Settings PIN overlay by running ApplicationLockService for real under Robolectric.
 * lockWith stores a PIN through a server command, sets settingsLock and lets an InitActivity
 * finish, then starts the lock service from the intent that finish queued. inFront fakes the
 * foreground app with UsageStatsManager records, and the tests watch the WindowManager's views for
 * a PinLockLayout. waitFor alternates idling the main looper with short real sleeps, so both
 * posted messages and wall-clock waits move on. Each test must call lockWith before overlay or
 * type.
 */
package com.mivonia.velnonor.client.lock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.andrognito.pinlockview.PinLockView;
import com.digitalpixel.client.R;
import com.mivonia.velnonor.client.VelnonorApplication;
import com.mivonia.velnonor.client.init.InitActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import unnamed.CommandFactory;
import unnamed.PinLockLayout;

/**
 * The Settings PIN lock: with settingsLock on, InitActivity's end starts ApplicationLockService
 * for Settings and the Play Store with the stored PIN; Settings in front brings the PIN overlay.
 */
@RunWith(RobolectricTestRunner.class)
public class PinLockTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tearDown can destroy the service; it stays null when a test fails before lockWith
     * starts it.
     */
    private ServiceController<ApplicationLockService> lockService;

    @Before
    public void setUp() {
        // a bound service is created and destroyed as Android does it
        System.setProperty("robolectric.bindRealServices", "true");
        // The overlay permission is granted so the service can add its PIN window.
        ShadowSettings.setCanDrawOverlays(true);
        // The static preferences are cleared and set up again so each test reads the preferences
        // of this test's Application, not a previous one's.
        VelnonorApplication.preferences = null;
        VelnonorApplication.initPreferences(app);
        // Settings is in front from the start with lastUsed 1, so the overlay can appear at the
        // service's first check.
        inFront("com.android.settings", 1);
    }

    /** The app last used at lastUsed, later than the ones before it, is the app in front. */
    private void inFront(String packageName, long lastUsed) {
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        // Each record spans all time (first 0, last Long.MAX_VALUE) so any query window includes
        // it; the highest lastUsed wins, e.g. 2 for the signage app beats 1, and then 3 for
        // Settings beats 2.
        usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(packageName).setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE).setLastTimeUsed(lastUsed).build());
    }

    @After
    public void tearDown() {
        // The service is destroyed before the looper idles, so its cleanup can run within that one
        // second of looper time.
        if (lockService != null) lockService.destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Clearing the property keeps real service binding from carrying over to other test
        // classes in the same JVM.
        System.clearProperty("robolectric.bindRealServices");
    }

    /** Stores the server's PIN command, turns the lock on and lets InitActivity end. */
    private void lockWith(String pin) throws Exception {
        // Executing the command stores the PIN the same way a server command would.
        CommandFactory.create(app, "{\"user_command\":\"SetPinLockPin\",\"command_data\":{\"pin\":\"" + pin + "\"}}").execute();
        VelnonorApplication.preferences.edit().putBoolean("settingsLock", true).commit();
        // Only the end of InitActivity matters here: finishing and destroying it is what starts
        // the lock service.
        ActivityController<InitActivity> init = Robolectric.buildActivity(InitActivity.class).create();
        init.get().finish();
        init.destroy();
        Intent intent = shadowOf(app).getNextStartedService();
        // Other services started along the way are skipped until the lock service's intent turns
        // up, or null if it never does.
        while (intent != null && !ApplicationLockService.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        assertNotNull(intent);
        // Robolectric does not run started services by itself, so the service is built from the
        // recorded intent and gets whatever the init screen put into it.
        lockService = Robolectric.buildService(ApplicationLockService.class, intent).create().startCommand(0, 1);
    }

    private static List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * Returns true at the first passing check and false after tries rounds; a round is 100 ms of
     * looper time plus 50 ms of real sleep, so 100 tries is about 5 s of real time.
     */
    private static boolean waitFor(int tries, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < tries; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    private static PinLockView overlay() throws InterruptedException {
        // Fails the test instead of returning null when no overlay shows within about 5 s.
        assertTrue("PIN overlay shown", waitFor(100, () -> windows().stream().anyMatch(v -> v instanceof PinLockLayout)));
        View layout = windows().stream().filter(v -> v instanceof PinLockLayout).findFirst().get();
        return layout.findViewById(R.id.pin_lock_view);
    }

    private static void type(PinLockView keypad, String keys) {
        // Each key is found by a tag equal to its character, so keys must hold only characters
        // that have a key on the keypad.
        for (char key : keys.toCharArray()) keypad.findViewWithTag(String.valueOf(key)).performClick();
    }

    private static boolean overlayGone(int tries) throws InterruptedException {
        return waitFor(tries, () -> windows().stream().noneMatch(v -> v instanceof PinLockLayout));
    }

    @Test
    public void wrongPinResetsRightPinUnlocks() throws Exception {
        lockWith("4711");
        PinLockView keypad = overlay();
        type(keypad, "1234");
        // A wrong PIN must keep the overlay for 30 rounds, about 1.5 s real and 3 s looper time.
        assertFalse("overlay stays", overlayGone(30));
        // the field was emptied: the right PIN typed next unlocks
        type(keypad, "4711");
        assertTrue("overlay removed", overlayGone(100));
    }

    @Test
    public void leavingTheUnlockedAppLocksItAgain() throws Exception {
        lockWith("4711");
        type(overlay(), "4711");
        assertTrue("overlay removed", overlayGone(100));
        // Two real seconds let the service check the foreground again; the single check then shows
        // it did not lock again while Settings stayed in front.
        Thread.sleep(2000);
        assertTrue("Settings stays open while in front", overlayGone(1));
        // back to the signage app, then Settings again
        inFront("com.digitalpixel.client", 2);
        Thread.sleep(2000);
        inFront("com.android.settings", 3);
        type(overlay(), "4711");
        assertTrue("overlay removed", overlayGone(100));
    }

    @Test
    public void emptyPinLocksWithTheDefaultPin() throws Exception {
        lockWith("");
        PinLockView keypad = overlay();
        // One press of this key before the four digits; with an empty stored PIN, 0000 then
        // unlocks.
        type(keypad, "\u232b");
        type(keypad, "0000");
        assertTrue("overlay removed", overlayGone(100));
    }
}
