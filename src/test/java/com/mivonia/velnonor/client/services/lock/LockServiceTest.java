/*
 * Tests LockService as started from the recovery Functions screen. Each run clicks Lock or Unlock,
 * takes the service intent the click queued, checks its action and runs LockService with it
 * directly. It then waits for the service's final state event. Events arrive over EventBus in a
 * list the test reads, and root commands are read from the su log after a mark. Setup starts a
 * local server that serves the boot animation, points Backend at it, resets preferences,
 * subscribes and opens the Functions screen; teardown stops the activity, unsubscribes and stops
 * the server.
 */
package com.mivonia.velnonor.client.services.lock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;

import com.mivonia.velnonor.client.VelnonorApplication;
import com.mivonia.velnonor.client.backend.Backend;
import com.mivonia.velnonor.client.recovery.RecoveryActivity;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import signage.server.SignageServer;

/**
 * The device lock: Lock and Unlock of the recovery Functions screen start LockService, which
 * runs its lock functions through the root shell and reports them with LockStateEvents.
 */
@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {

    /**
     * The device file that Lock replaces and Unlock restores from its .bak copy.
     */
    private static final String BOOT_ANIMATION = "/system/media/bootanimation.zip";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, because events can be added from the service's thread while the test thread
     * scans the list.
     */
    private final List<LockService.LockStateEvent> events = new CopyOnWriteArrayList<>();
    private SignageServer server;
    private ActivityController<RecoveryActivity> recovery;
    /**
     * Resolved from SU_LOG, then PATH, then target/su.log, like the recovery test's log.
     */
    private final File suLog = suLog();

    /** Where stubs/bin/su writes: $SU_LOG, else target/su.log of the tree its PATH entry is in. */
    private static File suLog() {
        if (System.getenv("SU_LOG") != null) return new File(System.getenv("SU_LOG"));
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            if (new File(dir, "su").isFile() && dir.endsWith("stubs/bin")) return new File(dir, "../../target/su.log");
        }
        return new File("target/su.log");
    }

    @Subscribe
    public void onLockState(LockService.LockStateEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        server = new SignageServer(folder.newFolder("server")).start();
        Backend.setServerUrl(server.url());
        VelnonorApplication.preferences = null;
        VelnonorApplication.initPreferences(app);
        // HttpUtils.download checks the free space of the files dir
        ShadowStatFs.registerStats(app.getFilesDir(), 1000000, 1000000, 1000000);
        EventBus.getDefault().register(this);
        suLog.getParentFile().mkdirs();
        suLog.createNewFile();
        recovery = Robolectric.buildActivity(RecoveryActivity.class).setup();
        // Opens the Functions screen, where the Lock and Unlock entries are.
        click("recoveryFunctions");
    }

    @After
    public void tearDown() throws Exception {
        recovery.pause().stop().destroy();
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    private void click(String key) {
        PreferenceFragment screen = (PreferenceFragment) recovery.get().getFragmentManager().findFragmentById(android.R.id.content);
        screen.findPreference(key).performClick(screen.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the entry, runs the service it starts to its end; returns what the root shell got. */
    private String run(String key, String action) throws Exception {
        // Cleared so the list holds only this run's events.
        events.clear();
        long mark = suLog.length();
        click(key);
        // The click only queues the service intent; the service is built and started by hand
        // below.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(LockService.class.getName(), intent.getComponent().getClassName());
        assertEquals(action, intent.getAction());
        Robolectric.buildService(LockService.class, intent).create().startCommand(0, 1);
        // Waits up to 10 seconds for an event that is not STATE_STARTED and has no lockFunction,
        // which marks the end of the run as a whole rather than of one function.
        for (int i = 0; i < 200 && events.stream().noneMatch(e -> e.state != LockService.STATE_STARTED && e.lockFunction == null); i++) {
            Thread.sleep(50);
        }
        // Lets main-thread reactions to the last event, such as closing the dialog, take effect.
        shadowOf(Looper.getMainLooper()).idle();
        byte[] all = Files.readAllBytes(suLog.toPath());
        return new String(all, (int) mark, all.length - (int) mark);
    }

    @Test
    public void lockAndUnlockFromRecovery() throws Exception {
        // Served at api/storage/update/bootanimation.zip, the path the lock downloads from.
        File served = new File(server.files(), "api/storage/update/bootanimation.zip");
        served.getParentFile().mkdirs();
        Files.write(served.toPath(), "boot animation".getBytes());

        String su = run("recoveryFunctionsLock", "com.mivonia.velnonor.client.services.LOCK");
        // Only the overall start and finish events arrive, with no error.
        assertEquals(2, events.size());
        assertEquals(LockService.STATE_STARTED, events.get(0).state);
        assertEquals(LockService.STATE_FINISHED, events.get(1).state);
        assertNull(events.get(1).lockFunction);
        assertNull(events.get(1).error);
        assertTrue(VelnonorApplication.preferences.getBoolean("isLocked", false));
        File downloaded = new File(app.getFilesDir(), "bootanimation.zip");
        // The download lands in the files directory with the served bytes.
        assertArrayEquals("boot animation".getBytes(), Files.readAllBytes(downloaded.toPath()));
        int rw = su.indexOf("mount -o rw,remount /system\n");
        int copy = su.indexOf("cp " + downloaded.getAbsolutePath() + " " + BOOT_ANIMATION);
        int ro = su.indexOf("mount -o ro,remount /system\n");
        // /system is remounted read-write, the copy is made and then /system is mounted read-only
        // again, in that order.
        assertTrue(su, rw >= 0 && rw < copy && copy < ro);
        // the progress dialog followed the events: shown on start, gone at the end
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertFalse(dialog.isShowing());

        su = run("recoveryFunctionsUnlock", "com.mivonia.velnonor.client.services.UNLOCK");
        assertNull(events.get(events.size() - 1).error);
        assertFalse(VelnonorApplication.preferences.getBoolean("isLocked", true));
        assertTrue(su, su.contains("mv " + BOOT_ANIMATION + ".bak " + BOOT_ANIMATION));
    }

    @Test
    public void missingBootAnimationAndNoRoot() throws Exception {
        // nothing served: the lock goes on and ends with the download's error
        String su = run("recoveryFunctionsLock", "com.mivonia.velnonor.client.services.LOCK");
        // The final event carries the download's error.
        assertNotNull(events.get(events.size() - 1).error);
        // /system is still mounted back read-only, but nothing touches the boot animation.
        assertTrue(su.contains("mount -o ro,remount /system\n"));
        assertFalse(su.contains(BOOT_ANIMATION));

        // without root nothing is done
        VelnonorApplication.preferences.edit().putBoolean("isRooted", false).commit();
        su = run("recoveryFunctionsUnlock", "com.mivonia.velnonor.client.services.UNLOCK");
        // Without root, a single skipped event is reported and no command reaches the shell.
        assertEquals(1, events.size());
        assertEquals(LockService.STATE_SKIPPED, events.get(0).state);
        assertFalse(su, su.contains(BOOT_ANIMATION) || su.contains("remount /system"));
    }
}
