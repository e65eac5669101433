/*
 * Tests the recovery menu, RecoveryActivity: how it opens from the main screen, and how its
 * preference screens open and their entries act. The tests find root commands in the log file that
 * the su program on PATH writes to. They note the log's length before a click and then scan only
 * the bytes written after that mark. Clicks act on whichever PreferenceFragment currently fills
 * the content view, so each sub-screen is left with its Back entry before the next one is opened.
 * Preferences are rebuilt before every test from the current Robolectric application.
 */
package com.mivonia.velnonor.client.recovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.mivonia.velnonor.client.VelnonorApplication;
import com.mivonia.velnonor.client.modes.display.ClientActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import unnamed.FileUtils;
import unnamed.LoggerConfig;
import unnamed.SystemUtils;

/**
 * The recovery menu: MENU and the four-corner gesture open it, its screens open and their
 * entries act (root commands show in the su stand-in's log).
 */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {

    /**
     * Resolved once for the class; every root-command check reads this file.
     */
    private static final File SU_LOG = suLog();

    /** Where stubs/bin/su writes: $SU_LOG, else target/su.log of the tree its PATH entry is in. */
    private static File suLog() {
        if (System.getenv("SU_LOG") != null) return new File(System.getenv("SU_LOG"));
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            // The log lies two levels above the bin directory, so /x/stubs/bin gives
            // /x/stubs/bin/../../target/su.log, that is /x/target/su.log.
            if (new File(dir, "su").isFile() && dir.endsWith("stubs/bin")) return new File(dir, "../../target/su.log");
        }
        return new File("target/su.log");
    }

    @Before
    public void setUp() {
        // Cleared first, so initPreferences binds to this test's application instead of keeping
        // the previous one.
        VelnonorApplication.preferences = null;
        VelnonorApplication.initPreferences(RuntimeEnvironment.getApplication());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menuKeyAndCornerGestureOpenRecovery() {
        ActivityController<ClientActivity> client = Robolectric.buildActivity(ClientActivity.class).setup();
        ClientActivity main = client.get();
        // The MENU key is sent as a key release.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertEquals(RecoveryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // one finger in each corner, the fourth going down last (on a device the page's WebView
        // takes the first finger, so the main screen's RootLayout sees all four)
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) main.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        // The fingers sit at 10% and 90% of the screen's width and height; on a 320-pixel-wide
        // screen l is 32 and r is 288.
        float l = metrics.widthPixels * 0.1f, r = metrics.widthPixels * 0.9f, t = metrics.heightPixels * 0.1f, b = metrics.heightPixels * 0.9f;
        float[][] corners = {{l, t}, {r, t}, {l, b}, {r, b}};
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[4];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[4];
        for (int i = 0; i < 4; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = corners[i][0];
            coords[i].y = corners[i][1];
        }
        View root = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // Each event carries n pointers, so the nth event holds every finger that is down so far.
        for (int n = 1; n <= 4; n++) {
            // The first finger is ACTION_DOWN. Each later finger is ACTION_POINTER_DOWN with its
            // index in the index bits; the fourth finger has index 3 shifted by
            // ACTION_POINTER_INDEX_SHIFT.
            int action = n == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN | ((n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        idle();
        // getNextStartedActivity removes intents in order, and the MENU key's intent was already
        // taken, so this one comes from the gesture.
        assertEquals(RecoveryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        client.pause().stop().destroy();
    }

    /**
     * Looks up the fragment shown now, so it acts on the sub-screen the last click opened, then
     * idles so the click's main-thread work finishes.
     */
    private static void click(Activity activity, String key) {
        PreferenceFragment screen = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        screen.findPreference(key).performClick(screen.getPreferenceScreen());
        idle();
    }

    /** Waits for the command line in what the root shell got after mark. */
    private static boolean suRan(long mark, String line) throws Exception {
        // Up to 600 tries at 50 ms, about 30 seconds.
        for (int i = 0; i < 600; i++) {
            idle();
            byte[] all = Files.readAllBytes(SU_LOG.toPath());
            // The leading and trailing newlines make only whole lines match, so "reboot" does not
            // match within "reboot -p". The added newline also lets the first line after mark
            // match.
            if (("\n" + new String(all, (int) mark, all.length - (int) mark)).contains("\n" + line + "\n")) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** From the application's context, with a browser but no market app: the store's web page. */
    @Test
    public void appMissingOpensInTheBrowser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With this set, starting an intent that no registered activity resolves fails, so only
        // the browser filter set up below can take the intent.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("browser", "browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        // The browser handles ACTION_VIEW with an http scheme in the default category.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        SystemUtils.openApp(app, "com.termux");
        // The expected web address is built from the package name passed to openApp.
        assertEquals("http://play.google.com/store/apps/details?id=com.termux", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void screensOpenAndEntriesAct() throws Exception {
        // Marked rooted, so the entries send their commands through the root shell.
        VelnonorApplication.preferences.edit().putBoolean("isRooted", true).commit();
        SU_LOG.getParentFile().mkdirs();
        // The log must exist before length() and reads work.
        SU_LOG.createNewFile();
        RecoveryActivity recovery = Robolectric.buildActivity(RecoveryActivity.class).setup().get();

        click(recovery, "recoverySystem");
        // One mark serves both checks; the shutdown check also scans the reboot lines, which is
        // harmless because the lines differ.
        long mark = SU_LOG.length();
        click(recovery, "recoverySystemReboot");
        assertTrue("reboot", suRan(mark, "reboot"));
        click(recovery, "recoverySystemShutdown");
        assertTrue("reboot -p", suRan(mark, "reboot -p"));
        // Back returns to the main menu, where the next key is found.
        click(recovery, "recoverySystemBack");

        click(recovery, "recoverySettings");
        click(recovery, "recoverySettingsConsole");
        assertTrue(VelnonorApplication.preferences.getBoolean("showConsole", false));
        click(recovery, "recoverySettingsBack");

        click(recovery, "recoveryFunctions");
        // The zip sits beside the logger's file. It is deleted first, so the wait below only sees
        // a newly written one.
        File zip = new File(LoggerConfig.getLogFilePath() + ".zip");
        zip.delete();
        mark = SU_LOG.length();
        click(recovery, "recoveryFunctionsSaveLog");
        File logDir = zip.getParentFile();
        // logcat and bugreport write into the zip's directory.
        assertTrue("logcat", suRan(mark, "logcat -d > " + new File(logDir, "logcat.log")));
        assertTrue("bugreport", suRan(mark, "bugreport > " + new File(logDir, "bugreport.log")));
        // Waits up to 200 times 50 ms, 10 seconds, for the zip.
        for (int i = 0; i < 200 && !zip.isFile(); i++) {
            Thread.sleep(50);
        }
        assertTrue("log zip", zip.isFile());
        click(recovery, "recoveryFunctionsBack");

        click(recovery, "recoveryModules");
        click(recovery, "recoveryModulesJoystick");
        assertTrue(VelnonorApplication.preferences.getBoolean("joystickModuleEnabled", false));
        click(recovery, "recoveryModulesBack");

        click(recovery, "recoveryApplications");
        click(recovery, "recoveryApplicationsFileExplorers");
        click(recovery, "recoveryFileExplorersBack");
        click(recovery, "recoveryApplicationsBack");
        click(recovery, "recoveryExit");
        // Exit finishes the activity.
        assertTrue(recovery.isFinishing());
    }

    @Test
    public void logIsSavedWhenItsScreenIsLeftAtOnce() throws Exception {
        RecoveryActivity recovery = Robolectric.buildActivity(RecoveryActivity.class).setup().get();
        click(recovery, "recoveryFunctions");
        File zip = new File(LoggerConfig.getLogFilePath() + ".zip");
        zip.delete();
        // the saving thread looks for volumes only once the user is back on the main screen
        synchronized (FileUtils.class) {
            click(recovery, "recoveryFunctionsSaveLog");
            click(recovery, "recoveryFunctionsBack");
        }
        for (int i = 0; i < 200 && !zip.isFile(); i++) {
            Thread.sleep(50);
        }
        assertTrue("log zip", zip.isFile());
    }

    @Test
    public void liftingTimeoutBeyondTheIntRangeIsRefused() {
        // These values are set before the activity is built, so its Modules screen is made with
        // the lifting entries.
        VelnonorApplication.preferences.edit().putString("runningMode", "DEMO").putString("deviceType", "phone")
                .putBoolean("liftingModuleEnabled", true).commit();
        RecoveryActivity recovery = Robolectric.buildActivity(RecoveryActivity.class).setup().get();
        click(recovery, "recoveryModules");
        click(recovery, "recoveryModulesLiftingTimeout");
        EditTextPreference timeout = (EditTextPreference) ((PreferenceFragment) recovery.getFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference("recoveryModulesLiftingTimeout");
        // 99999999999 exceeds Integer.MAX_VALUE, 2147483647, so it cannot be taken as an int.
        timeout.getEditText().setText("99999999999");
        ((AlertDialog) timeout.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Reading with default 30 gives 30, so nothing was stored from the refused value.
        assertEquals(30, VelnonorApplication.preferences.getInt("lifting", 30));
    }
}
