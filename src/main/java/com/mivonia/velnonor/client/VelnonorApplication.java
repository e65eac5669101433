/*
 * Sets up process-wide services once per app start: the WebView data fix, optional StrictMode, the
 * ObjectBox store, an ANR watchdog, the logger and its file path, the reboot scheduler, debug
 * tools, a connectivity receiver and, for a device owner, lock task permission. The static
 * preferences and rebootSchedulerHolder are shared with other classes. preferences stays null
 * until initPreferences runs, so readers depend on that call having happened first.
 */
package com.mivonia.velnonor.client;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import com.facebook.stetho.Stetho;
import com.mivonia.utils.shell.ShellProcess;
import com.mivonia.velnonor.client.device.ClientDeviceAdmin;
import com.squareup.leakcanary.LeakCanary;

import java.io.File;

import com.github.anrwatchdog.ANRWatchDog;
import unnamed.AsyncLogger;
import unnamed.BuildConstants;
import unnamed.ConnectivityReceiver;
import unnamed.CrashReporter;
import unnamed.FileUtils;
import unnamed.LoggerConfig;
import unnamed.ObjectBoxManager;
import unnamed.SchedulerHolder;
import unnamed.ShellCommand;
import unnamed.WebViewInstaller;

public class VelnonorApplication extends MultiDexApplication {

    /**
     * Nothing in onCreate assigns this, so initPreferences must run before any code reads it.
     */
    public static   SharedPreferences    preferences;
    public static   SchedulerHolder      rebootSchedulerHolder;
    /**
     * Assigned only after the watchdogs have started, which is why both ANR listeners check it for
     * null before logging.
     */
    private static  AsyncLogger          logger;

    @Override
    public void onCreate() {
        super.onCreate();

        // Fix WebView data ownership each startup
        WebViewInstaller.fixDataOwnership(this);

        // Enable StrictMode logging
        if (BuildConstants.CRASHLYTICS_DISABLED) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
        }

        ObjectBoxManager.initStore(this);

        // With LOGGING_ENABLED, a main-thread hang is reported and logged as fatal, and then a
        // shell reboot is started with a timeout of 10. Otherwise the hang is only reported and
        // logged. In that case the threshold is 3000 ms when CRASHLYTICS_DISABLED is set and 6000
        // ms when it is not.
        if (BuildConstants.LOGGING_ENABLED) {
            new ANRWatchDog()
                    .setReportMainThreadOnly()
                    .setANRListener(anr -> {
                        CrashReporter.logException(anr.fillInStackTrace());
                        if (logger != null) {
                            logger.fatal("Application Not Responding, rebooting device\u2026", anr.fillInStackTrace());
                        }
                        new ShellProcess(new ShellCommand("reboot")).setTimeout(10).build().start();
                    })
                    .start();
        } else {
            new ANRWatchDog(BuildConstants.CRASHLYTICS_DISABLED ? 3000 : 6000)
                    .setReportMainThreadOnly()
                    .setANRListener(anr -> {
                        CrashReporter.logException(anr.fillInStackTrace());
                        if (logger != null) {
                            logger.error("Application Not Responding", anr.fillInStackTrace());
                        }
                    })
                    .start();
        }

        // Initialize common utilities
        logger = LoggerConfig.getLogger(VelnonorApplication.class);
        // The log file path is built from getDirectoryPath, which depends on this name, so the
        // name must be set first.
        FileUtils.dirName = "DigitalPixel";
        LoggerConfig.logFilePath = FileUtils.getDirectoryPath() + File.separator + "DigitalPixel.log";

        rebootSchedulerHolder = new SchedulerHolder(this);

        // LeakCanary and Stetho are set up only when LOGGING_ENABLED is false. LeakCanary's
        // analyzer runs in its own process, where this onCreate also runs, and install is skipped
        // there.
        if (!BuildConstants.LOGGING_ENABLED) {
            if (!LeakCanary.isInAnalyzerProcess(this)) {
                LeakCanary.install(this);
            }
            Stetho.initializeWithDefaults(this);
        }

        // Registered on the application context, so the receiver lives as long as the process
        // does.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(new ConnectivityReceiver(this), intentFilter);

        // Allow lock task mode when running as device owner
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setLockTaskPackages needs device-owner rights, which the isDeviceOwnerApp check
            // tests for. Any SecurityException is swallowed, so startup continues without lock
            // task packages.
            try {
                ComponentName componentName = new ComponentName(this, ClientDeviceAdmin.class);
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                if (devicePolicyManager.isDeviceOwnerApp(getPackageName())) {
                    devicePolicyManager.setLockTaskPackages(componentName, new String[]{getPackageName()});
                }
            } catch (SecurityException ignored) {
            }
        }
    }

    /**
     * Loads the default shared preferences once. Later calls with a different context keep the
     * first instance.
     */
    public static void initPreferences(Context context) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

}
