/*
 * Checks device upkeep inside Robolectric: power and battery broadcasts, the USB permission round
 * trip, the network ADB daemon thread, a rotation applied at start, and shell commands with long
 * output. Root commands are observed through su.log, the file read here for each su command line.
 * A line count saved before a step, then skipped, isolates what that step ran. logged() runs the
 * main looper before reading Logcat, so posted broadcasts have been handled before their notices
 * are checked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Surface;

import com.digitalpixel.client.R;
import com.mivonia.utils.hardware.BatteryReceiver;
import com.mivonia.utils.shell.ShellProcess;
import com.mivonia.velnonor.client.AppHost;
import com.mivonia.velnonor.client.init.BootActivity;
import com.mivonia.velnonor.client.init.InitActivity;
import com.mivonia.velnonor.client.init.StartTest;
import com.mivonia.velnonor.client.UsbReceiver;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpkeepTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * SU_LOG names the file when set; otherwise the path is built from the first PATH entry.
     */
    private final File suLog = System.getenv("SU_LOG") != null ? new File(System.getenv("SU_LOG"))
            : new File(System.getenv("PATH").split(File.pathSeparator)[0], "../../target/su.log"); // stubs/bin first

    private List<String> logged() {
        // Idling the main looper first runs pending broadcasts and posts, so their log lines are
        // in ShadowLog when read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogs().stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private int suCount() throws Exception {
        // A missing file counts as zero lines, so a count taken before the first su call is 0.
        return suLog.exists() ? Files.readAllLines(suLog.toPath()).size() : 0;
    }

    @Test
    public void batteryUsbRotationAndAdbUpkeep() throws Exception {
        LoggerConfig.configured = false; // notices go to Logcat, where the test reads them

        // power event through the manifest receiver, then the battery reports 4 %
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED).setClass(app, BatteryReceiver.class));
        assertTrue(logged().contains("Power connected."));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 4)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // The test expects the notice to say 5%, while getBatteryLevel gives the raw fraction 4 /
        // 100 = 0.04.
        assertTrue(logged().contains("Battery level at 5%."));
        assertEquals(0.04f, BatteryReceiver.getBatteryLevel(), 0.0001f);
        // the next power event's receiver takes the place of the last one
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED).setClass(app, BatteryReceiver.class));
        logged();
        // Counts registered receivers of type BatteryReceiver; 2 would mean the earlier receiver
        // was left registered.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream().filter(r -> r.getBroadcastReceiver() instanceof BatteryReceiver).count());

        // an attached USB device without permission: the answer comes back to UsbReceiver
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        // Shadow.newInstanceOf skips the real constructor, so the device name is set by reflection
        // rather than left null.
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setClass(app, UsbReceiver.class)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
        logged();
        // FLAG_NO_CREATE returns only an existing PendingIntent with this action, component and
        // request code 0. Non-null therefore proves UsbReceiver asked for permission with that
        // intent.
        PendingIntent answer = PendingIntent.getBroadcast(app, 0, new Intent(app, UsbReceiver.class)
                .setAction("com.mivonia.velnonor.client.USB_PERMISSION"), PendingIntent.FLAG_NO_CREATE);
        assertNotNull(answer);
        // send merges the device and granted extras into the stored intent, imitating the system's
        // answer to the permission request.
        answer.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        logged();
        // The last broadcast recorded is taken as the delivered answer.
        Intent granted = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(UsbReceiver.class.getName(), granted.getComponent().getClassName());
        assertTrue(granted.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));

        // network ADB: the su stand-in reports no port 5555, so the daemon is set up again
        int before = suCount();
        AdbDaemonThread adb = AdbDaemonThread.getInstance();
        adb.start();
        List<String> su = null;
        // Wakes the thread up to 300 times, 50 ms apart (about 15 seconds), and stops once the
        // setprop line appears. Math.min keeps subList valid if the log now holds fewer lines than
        // before.
        for (int i = 0; i < 300; i++) {
            adb.wake();
            List<String> lines = suLog.exists() ? Files.readAllLines(suLog.toPath()) : java.util.Collections.<String>emptyList();
            su = lines.subList(Math.min(before, lines.size()), lines.size());
            if (su.stream().anyMatch(l -> l.contains("setprop service.adb.tcp.port 5555"))) break;
            Thread.sleep(50);
        }
        // Stopped before the assertions, so the thread ends whether or not they pass.
        adb.stopRunning();
        // Each message is the list of su lines seen, so a failure shows what ran.
        assertTrue(String.valueOf(su), su.contains("getprop service.adb.tcp.port"));
        assertTrue(String.valueOf(su), su.stream().anyMatch(l -> l.contains("setprop service.adb.tcp.port 5555")));
        assertTrue(String.valueOf(su), su.stream().anyMatch(l -> l.contains("start adbd")));

        // a device rotation of 270 chosen in recovery; the start (rooted through su) grants the
        // permission that applying it needs. The server is down: the start stays on its init screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("firstRun", false)
                .putString("backendServerUrl", "http://127.0.0.1:9").putString("rotationType", "DEVICE").putInt("rotation", 270).commit();
        int start = suCount();
        AppHost host = new AppHost();
        StartTest.boot(host);
        String serverDown = app.getString(R.string.init_info_server_error, app.getString(R.string.app_name));
        assertTrue(host.runUntil(() -> host.front() instanceof InitActivity
                && ((InitActivity) host.front()).console.getText().toString().contains(serverDown), 60_000));
        String grant = "pm grant com.digitalpixel.client android.permission.WRITE_SECURE_SETTINGS";
        // skip(start) limits the search to lines written during this boot.
        assertTrue(Files.readAllLines(suLog.toPath()).stream().skip(start).anyMatch(l -> l.contains(grant)));
        // the device holds it after that grant: the next start applies the rotation
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        host.launch(BootActivity.class);
        // Waits for USER_ROTATION to hold Surface.ROTATION_270; 0 is the default while it is
        // unset.
        assertTrue(host.runUntil(() -> Settings.System.getInt(app.getContentResolver(), Settings.System.USER_ROTATION, 0) == Surface.ROTATION_270, 60_000));
        // getInt without a default throws if ACCELEROMETER_ROTATION was never written, so this
        // also checks it was set; 0 turns automatic rotation off so the chosen rotation holds.
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
    }

    /** More output than a pipe holds (this machine's sh runs seq), dropped or searched. */
    @Test(timeout = 60_000)
    public void shellCommandWithLongOutputEnds() {
        // Exit code 0 within the timeout shows the output was read while seq ran; a pipe nobody
        // drains would block seq, and the call would not end.
        assertEquals(0, new ShellProcess(new ShellCommand("seq 30000")).setUseRoot(false).execute());
        // Here setExpectedOutput looks for 30000, the last line seq 30000 prints.
        assertEquals(0, new ShellProcess(new ShellCommand("seq 30000")).setUseRoot(false).setLogLevel(ShellProcess.LogLevel.NONE)
                .setExpectedOutput("30000").execute());
    }
}
