/*
 * Tests BackupService through its intent actions. START_BACKUP schedules periodic backups and
 * INSTANT_BACKUP copies the preferences XML and CacheFiles.db into the private backup directory.
 * RESTORE_BACKUP brings them back, or defaults when there is no backup; REMOVE_PREFERENCES_BACKUP
 * deletes the preferences copy; REFRESH_ASSETS copies the bundled assets. A single
 * ServiceController is created lazily and reused, so the actions within a test reach the same
 * service instance. The work runs off the main thread, so results are polled.
 */
package com.mivonia.velnonor.client.services.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.mivonia.velnonor.client.VelnonorApplication;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BackupServiceTest {

    private static final String ACTIONS = "com.mivonia.velnonor.client.services.backup.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final File backupDir = app.getDir("backup", Context.MODE_PRIVATE);
    /**
     * The name the default preferences file has inside the backup directory.
     */
    private final File prefsBackup = new File(backupDir, "com.digitalpixel.client_preferences.xml");
    private ServiceController<BackupService> service;

    /**
     * The service is created only on the first call; later calls pass their intent to that
     * instance with startCommand, flags 0 and startId 1.
     */
    private void start(String action) {
        Intent intent = new Intent(app, BackupService.class).setAction(action);
        if (service == null) service = Robolectric.buildService(BackupService.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
    }

    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms, 10 seconds; the final assert makes a timeout fail here.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle(); // CacheDatabase opens on the main thread
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private void restore() throws InterruptedException {
        start(ACTIONS + "RESTORE_BACKUP");
        // Restore counts as done once firstRun is false and the service reports no running work.
        await(() -> !VelnonorApplication.preferences.getBoolean("firstRun", true) && !BackupService.isRunning());
    }

    @Test
    public void backupRestoresEveryPreferenceTypeAndIsRemoved() throws Exception {
        VelnonorApplication.preferences = null; // not those of an earlier test's application
        VelnonorApplication.initPreferences(app);
        SharedPreferences prefs = VelnonorApplication.preferences;
        // One value of each preference type, including a string with markup characters and a long
        // beyond the int range, each of which has to survive the XML round trip.
        prefs.edit().putBoolean("firstRun", false).putString("deviceName", "Lobby <1>").putInt("rotation", 90)
                .putLong("scheduledRebootLastTime", 1234567890123L).putFloat("volume", 0.75f)
                .putStringSet("hosts", new HashSet<>(Arrays.asList("a.example", "b.example"))).commit();
        File db = app.getDatabasePath("CacheFiles.db");
        db.getParentFile().mkdirs();
        // Three known bytes, compared after the backup.
        Files.write(db.toPath(), new byte[] {1, 2, 3});

        start(ACTIONS + "START_BACKUP"); // the first periodic backup comes 10 minutes later
        // Read by reflection; a delay above 540 seconds shows the first run is about ten minutes
        // away, and no backup file has been written yet.
        ScheduledFuture<?> periodic = (ScheduledFuture<?>) field(service.get(), "backupFuture");
        assertTrue(periodic.getDelay(TimeUnit.SECONDS) > 9 * 60);
        assertFalse(prefsBackup.exists());

        start(ACTIONS + "INSTANT_BACKUP");
        await(() -> prefsBackup.isFile() && new File(backupDir, "CacheFiles.db").isFile());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(backupDir, "CacheFiles.db").toPath()));

        // Clearing makes firstRun read as its default, true, again.
        prefs.edit().clear().commit(); // preferences lost: firstRun is true again
        restore();
        assertFalse(prefs.getBoolean("firstRun", true));
        assertEquals("Lobby <1>", prefs.getString("deviceName", null));
        assertEquals(90, prefs.getInt("rotation", 0));
        assertEquals(1234567890123L, prefs.getLong("scheduledRebootLastTime", 0));
        assertEquals(0.75f, prefs.getFloat("volume", 0), 0);
        assertEquals(new HashSet<>(Arrays.asList("a.example", "b.example")), prefs.getStringSet("hosts", null));
        // Restoring adds no entry with an empty key.
        assertFalse(prefs.contains(""));

        start("com.mivonia.velnonor.client.service.backup.REMOVE_PREFERENCES_BACKUP");
        assertFalse(prefsBackup.exists());
        prefs.edit().clear().commit();
        // With no backup file, restore writes defaults such as automaticUpdate true and
        // previewFrequency 600, and no deviceName.
        restore(); // no backup: defaults
        assertFalse(prefs.getBoolean("firstRun", true));
        assertTrue(prefs.getBoolean("automaticUpdate", false));
        assertEquals(600, prefs.getInt("previewFrequency", 0));
        assertFalse(prefs.contains("deviceName"));
        service.destroy();
    }

    @Test
    public void refreshAssetsCopiesRulesAndOfflinePages() throws Exception {
        File rules = new File(app.getFilesDir(), "cacheRuleSet.json");
        // The offline index URL is a file URI, turned into its File.
        File index = new File(URI.create(BackupService.getOfflineIndexUrl()));
        start(ACTIONS + "REFRESH_ASSETS");
        await(() -> rules.isFile() && index.isFile() && index.length() > 0);
        assertArrayEquals(asset("cacheRuleSet.json"), Files.readAllBytes(rules.toPath()));
        assertArrayEquals(asset("offline/index.html"), Files.readAllBytes(index.toPath()));
        service.destroy();
    }

    /**
     * Reads the whole asset in 4096-byte chunks for a byte-exact comparison.
     */
    private byte[] asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    /**
     * getDeclaredField searches only the object's own class, not its superclasses.
     */
    private static Object field(Object target, String name) throws Exception {
        java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
