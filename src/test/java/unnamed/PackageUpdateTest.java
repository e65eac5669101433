/*
 * Tests PackageUpdateTask end to end as on a rooted device. A SignageServer serves a release apk
 * from a temporary folder. The task downloads it into the app's files directory as update.apk and
 * installs it with su commands, which are read back from the su log. update runs one task until
 * its success callback and returns only the su lines it added, and serveApk puts a real apk on the
 * server. The tests cover a missing apk, the version limit and a download cancelled while under
 * way.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;

import com.mivonia.velnonor.client.VelnonorApplication;
import com.mivonia.velnonor.client.backend.Backend;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import signage.server.SignageServer;

@RunWith(RobolectricTestRunner.class)
public class PackageUpdateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * su commands are read back from this file. SU_LOG overrides the default path, which sits
     * beside the first PATH entry.
     */
    private final File suLog = System.getenv("SU_LOG") != null ? new File(System.getenv("SU_LOG"))
            : new File(System.getenv("PATH").split(File.pathSeparator)[0], "../../target/su.log"); // stubs/bin first
    private SignageServer server;
    /**
     * The field is set on the test thread and read in the server's dispatch, hence volatile.
     */
    private volatile boolean slow;

    @Before
    public void setUp() throws Exception {
        VelnonorApplication.preferences = null; // not those of an earlier test's application
        VelnonorApplication.initPreferences(app);
        // Registers 100000 blocks, 50000 of them free and available, for the files directory, so a
        // free-space query on it returns values.
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 50000, 50000);
        // the release apk names its version in a header; slow sends it 4 kB per 100 ms
        server = new SignageServer(folder.getRoot()) {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse response = super.dispatch(request);
                if (!request.getPath().endsWith(".apk")) return response;
                // throttleBody sends 4096 bytes and then pauses 100 ms. An apk of 40 kB therefore
                // takes about a second, which leaves time to cancel it.
                if (slow) response.throttleBody(4096, 100, TimeUnit.MILLISECONDS);
                return response.setHeader("Version", "2.20.1.1");
            }
        }.start();
        Backend.setServerUrl(server.url());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Runs the update as the recovery menu does on a rooted device, with a version check against
     * maxVersion when it is given; returns the su lines it wrote.
     */
    private List<String> update(String[] version, String maxVersion) throws Exception {
        // The count is taken before the run, so only this run's su commands are returned, even
        // though the log grows across tests and runs.
        int before = suLines().size();
        boolean[] done = {false};
        // The version callback stores what the task reports in version[0]. That lets a test tell
        // the "not called" marker apart from a reported null.
        PackageUpdateTask.UpdateTaskBuilder builder = new PackageUpdateTask.UpdateTaskBuilder(app, Backend.getStorageUrl() + "/update/DigitalPixel-Client-release.apk",
                v -> version[0] = v)
                .setOpenInstaller(false).setDownloadFile(true).setInstallAfterDownload(true);
        // Without maxVersion no header is checked, and the first test expects null to be reported.
        if (maxVersion != null) builder.setVersionHeader("Version").setMaxVersion(maxVersion);
        PackageUpdateTask task = builder.build();
        task.setSuccessListener(new CallbackTask.SuccessCallback() {
            @Override
            public <T> void onSuccess(T data) {
                done[0] = true;
            }
        });
        task.execute();
        // Each round idles the main looper so callbacks posted there can run, for up to 200 × 50
        // ms = 10 s.
        for (int i = 0; i < 200 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done[0]);
        List<String> lines = suLines();
        return lines.subList(before, lines.size());
    }

    private List<String> suLines() throws Exception {
        return suLog.exists() ? Files.readAllLines(suLog.toPath()) : Collections.<String>emptyList();
    }

    /** Puts a package of this app into the server's storage as the release apk. */
    private File serveApk() throws Exception {
        Properties config = new Properties();
        // Robolectric's test_config.properties names the resource apk built for this app, and that
        // file is served as the release.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        // The file is placed where the server answers the storage URL that update requests.
        File served = new File(folder.getRoot(), "api/storage/update/DigitalPixel-Client-release.apk");
        served.getParentFile().mkdirs();
        Files.copy(new File(config.getProperty("android_resource_apk")).toPath(), served.toPath());
        return served;
    }

    private static boolean installs(List<String> su) {
        // Any su line containing pm install counts, whatever its flags.
        return su.stream().anyMatch(l -> l.contains("pm install"));
    }

    @Test
    public void downloadsFromStorageAndInstallsWithRoot() throws Exception {
        File apk = new File(app.getFilesDir(), "update.apk");
        String[] version = {"not called"};
        // nothing on the server yet: the failed download installs nothing
        List<String> su = update(version, null);
        // With nothing to download, no update.apk is created and the version callback never runs.
        assertFalse(apk.exists());
        assertEquals("not called", version[0]);
        assertFalse(su.toString(), installs(su));

        File served = serveApk();
        su = update(version, null);
        // The downloaded file must match the served apk byte for byte.
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(apk.toPath()));
        assertEquals(null, version[0]); // no version check asked: no version to report
        String path = apk.getAbsolutePath();
        // The apk is made world-readable with chmod 644. It is then installed with pm install -r
        // -t, followed by a reboot, inside a subshell sent to the background.
        assertTrue(su.toString(), su.contains("chmod 644 " + path));
        assertTrue(su.toString(), su.contains("( ( pm install -r -t " + path + " && reboot ) & )"));
    }

    @Test
    public void versionHeaderIsCheckedAgainstTheMaxVersion() throws Exception {
        File apk = new File(app.getFilesDir(), "update.apk");
        serveApk();
        String[] version = {"not called"};
        // updates turned off ("0"): nothing is downloaded or installed
        List<String> su = update(version, "0");
        assertFalse(apk.exists());
        assertEquals("not called", version[0]);
        assertFalse(su.toString(), installs(su));

        // newer than this app and within the limit: downloaded, reported, installed
        su = update(version, "2.21.1.1");
        assertTrue(apk.exists());
        assertEquals("2.20.1.1", version[0]);
        assertTrue(su.toString(), installs(su));
    }

    @Test
    public void cancelledDownloadInstallsNothing() throws Exception {
        // update.apk of an earlier run, and a release that is still coming when the task is cancelled
        Files.copy(serveApk().toPath(), new File(app.getFilesDir(), "update.apk").toPath());
        slow = true;
        int before = suLines().size();
        PackageUpdateTask task = new PackageUpdateTask.UpdateTaskBuilder(app, Backend.getStorageUrl() + "/update/DigitalPixel-Client-release.apk", v -> { })
                .setOpenInstaller(false).setDownloadFile(true).setInstallAfterDownload(true).build();
        task.execute();
        File part = new File(app.getFilesDir(), "update.apk.part");
        // Waits up to 10 s for update.apk.part to hold data, so the download is in progress when
        // the task is cancelled.
        for (int i = 0; i < 200 && part.length() == 0; i++) Thread.sleep(50);
        assertTrue(part.length() > 0);
        // Passing true to cancel also interrupts the thread running the download.
        task.cancel(true);
        // The main looper is idled so the task's finishing work can run and its status can reach
        // FINISHED.
        for (int i = 0; i < 200 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        List<String> su = suLines().subList(before, suLines().size());
        // Only su lines written since before are checked. The leftover update.apk must not be
        // installed either.
        assertFalse(su.toString(), installs(su));
    }
}
