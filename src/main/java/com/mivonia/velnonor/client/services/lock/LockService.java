package com.mivonia.velnonor.client.services.lock;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.mivonia.utils.shell.ShellProcess;
import com.mivonia.velnonor.client.VelnonorApplication;
import com.mivonia.velnonor.client.backend.Backend;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AsyncLogger;
import unnamed.HttpUtils;
import unnamed.LoggerConfig;
import unnamed.ShellCommand;
import unnamed.SystemUtils;

/**
 * Locks and unlocks the device with root commands, one start command at a time, in the
 * foreground while it works.
 * <p>
 * LOCK runs the lock functions of the lockFunctions extra in their order:
 * 0 remounts the system partitions read-write, 1 enables or disables the system UI
 * (systemUiEnabled), 2 puts the boot animation of bootAnimUrl in place (the original is kept
 * beside it), 3 downloads the WebView of webViewUrl and reboots into WebViewInstaller's
 * replacement, 4 remounts the system partitions read-only. UNLOCK undoes the device lock
 * (0, 2, 4): it puts the original boot animation back.
 * <p>
 * Each start command posts {@link LockStateEvent}s: started, then finished with the first error,
 * if any, both with no lock function; lock function 1 also reports its own end. Without root
 * nothing is done and skipped is posted alone.
 */
public class LockService extends Service
{
    private static final AsyncLogger log = LoggerConfig.getLogger(LockService.class);

    public static final int STATE_STARTED = 0;
    public static final int STATE_FINISHED = 1;
    public static final int STATE_SKIPPED = 2;

    private static final String BOOT_ANIMATION = "/system/media/bootanimation.zip";

    private ExecutorService executor;

    /**
     * @return URL of the WebView package on the server's storage.
     */
    public static String webViewApkPath()
    {
        return Backend.getStorageUrl() + "/update/webview.apk";
    }

    /**
     * State of the lock work: lockFunction is null for the whole start command, error is null on
     * success.
     */
    public static class LockStateEvent
    {
        public final int state;
        @Nullable
        public final Integer lockFunction;
        @Nullable
        public final String error;

        public LockStateEvent(int state, @Nullable Integer lockFunction, @Nullable String error)
        {
            this.state = state;
            this.lockFunction = lockFunction;
            this.error = error;
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId)
    {
        // Started with startForegroundService from O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            startForeground(3, SystemUtils.buildServiceNotification(this, LockService.class));
        }
        executor.execute(() ->
        {
            if (intent != null)
            {
                if ("com.mivonia.velnonor.client.services.LOCK".equals(intent.getAction()))
                {
                    int[] lockFunctions = intent.getIntArrayExtra("lockFunctions");
                    run(intent, lockFunctions != null ? lockFunctions : new int[0], false);
                }
                else if ("com.mivonia.velnonor.client.services.UNLOCK".equals(intent.getAction()))
                {
                    run(intent, new int[]{0, 2, 4}, true);
                }
            }
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        executor.shutdown();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    private void run(Intent intent, int[] lockFunctions, boolean unlock)
    {
        EventBus eventBus = EventBus.getDefault();
        // A missing root flag counts as rooted, as on the recovery functions screen.
        if (!VelnonorApplication.preferences.getBoolean("isRooted", true))
        {
            log.warn("Device lock needs root access.");
            eventBus.post(new LockStateEvent(STATE_SKIPPED, null, null));
            return;
        }

        eventBus.post(new LockStateEvent(STATE_STARTED, null, null));
        String firstError = null;
        for (int lockFunction : lockFunctions)
        {
            String error;
            try
            {
                error = apply(intent, lockFunction, unlock);
            }
            catch (Exception e)
            {
                error = e.toString();
            }
            if (error != null)
            {
                log.error("Lock function " + lockFunction + ": " + error);
                if (firstError == null)
                {
                    firstError = error;
                }
            }
            // Only the system UI switch shows the result of its own lock function. The other
            // functions report through the end of the whole start command, which is what
            // InitActivity waits for.
            if (lockFunction == 1)
            {
                eventBus.post(new LockStateEvent(STATE_FINISHED, lockFunction, error));
            }
        }
        eventBus.post(new LockStateEvent(STATE_FINISHED, null, firstError));
    }

    /**
     * @return null on success, else what failed.
     */
    @Nullable
    private String apply(Intent intent, int lockFunction, boolean unlock) throws Exception
    {
        switch (lockFunction)
        {
            case 0:
                ShellProcess.remountPartitions("rw");
                return null;
            case 1:
                return root((intent.getBooleanExtra("systemUiEnabled", true) ? "pm enable" : "pm disable") + " com.android.systemui");
            case 2:
                if (unlock)
                {
                    return root("[ ! -f " + BOOT_ANIMATION + ".bak ] || mv " + BOOT_ANIMATION + ".bak " + BOOT_ANIMATION);
                }
                File bootAnimation = new File(getFilesDir(), "bootanimation.zip");
                HttpUtils.download(intent.getStringExtra("bootAnimUrl"), bootAnimation, true, -1, HttpUtils.longTimeoutClient());
                return root("[ -f " + BOOT_ANIMATION + ".bak ] || [ ! -f " + BOOT_ANIMATION + " ] || cp -p " + BOOT_ANIMATION + " " + BOOT_ANIMATION + ".bak; "
                        + "cp " + bootAnimation.getAbsolutePath() + " " + BOOT_ANIMATION + " && chmod 644 " + BOOT_ANIMATION);
            case 3:
                // WebViewInstaller installs this file after the reboot (BootActivity).
                File webViewApk = new File(getFilesDir(), "com.android.webview.apk");
                HttpUtils.download(intent.getStringExtra("webViewUrl"), webViewApk, true, -1, HttpUtils.longTimeoutClient());
                VelnonorApplication.preferences.edit()
                        .putBoolean("webViewChangeInProgress", true)
                        .putLong("webViewChangeTimestamp", System.nanoTime())
                        .remove("webViewChangeFinalizeFirst")
                        .commit();
                return root("reboot");
            case 4:
                ShellProcess.remountPartitions("ro");
                return null;
            default:
                log.warn("Unknown lock function " + lockFunction + ".");
                return null;
        }
    }

    @Nullable
    private static String root(String command)
    {
        int exitCode = new ShellProcess(new ShellCommand(command)).setUseRoot(true).execute();
        return exitCode == 0 ? null : "Command failed with exit code " + exitCode + ": " + command;
    }
}
