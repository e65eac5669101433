package com.mivonia.velnonor.client.init;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.digitalpixel.client.R;
import com.mivonia.velnonor.client.VelnonorApplication;
import com.mivonia.velnonor.client.device.DeviceLifeCycleReceiver;
import com.mivonia.velnonor.client.services.backup.BackupService;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.TimeZone;

import unnamed.AsyncLogger;
import unnamed.CrashReporter;
import unnamed.LoggerConfig;
import unnamed.SystemUtils;
import unnamed.WebViewInstaller;

/**
 * Startup screen. A background thread waits for boot to complete and for the backup restore to
 * finish, then hands over to InitActivity.
 */
public class BootActivity extends Activity
{
    private static final AsyncLogger log = LoggerConfig.getLogger(BootActivity.class);

    private BootWaitThread bootThread;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        log.debug("onCreate-Begin");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_boot);

        log.debug("onCreate-End");
    }

    @Override
    protected void onResume()
    {
        log.debug("onResume-Begin");

        super.onResume();

        // onResume can run several times while the thread is waiting. A second thread would start
        // InitActivity twice. `started` is cleared at the end of run(), so a thread that has
        // finished is replaced.
        if (bootThread == null || !bootThread.started || !bootThread.isAlive())
        {
            bootThread = new BootWaitThread(this);
            bootThread.start();
        }

        // store device boot time
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // The value is epoch milliseconds, which do not depend on the zone. It is overwritten on
        // every resume, not only the first.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putLong("deviceStartTime", time.getTimeInMillis());
        editor.apply();

        log.debug("onResume-End");
    }

    static final class BootWaitThread extends Thread
    {
        /**
         * The waiting thread must not keep a destroyed activity alive. The context may be null
         * after each wait and is checked before use.
         */
        private WeakReference<Context> contextRef;
        private boolean started;

        BootWaitThread(Context context)
        {
            super(SystemUtils.getTag(BootWaitThread.class));
            this.contextRef = new WeakReference<>(context);
            started = false;
        }

        @Override
        public synchronized void start()
        {
            super.start();
            // This is set only after super.start() succeeds, so a failed start leaves the flag
            // false and onResume will retry.
            this.started = true;
        }

        @Override
        public void run()
        {
            //wait for boot completed
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && DeviceLifeCycleReceiver.isNotBooted())
            {
                if (!DeviceLifeCycleReceiver.isBooted()) {
                    log.info("Waiting for boot completed\u2026");
                    synchronized (DeviceLifeCycleReceiver.bootLock) {
                        try {
                            // There is no timeout here. An interrupt ends the wait and startup
                            // continues as if booted. Checked again under the lock, so a boot
                            // broadcast between the check above and the wait is not lost.
                            if (!DeviceLifeCycleReceiver.isBooted())
                                DeviceLifeCycleReceiver.bootLock.wait();
                        } catch (InterruptedException ignored) {
                            // NOP
                        }
                    }
                }
            }

            // load preferences, restore lost preferences from the backup and configure logging
            Context context = contextRef.get();
            if (context != null)
            {
                // Preferences must be assigned before the showTrace flag below is read from them.
                VelnonorApplication.preferences = PreferenceManager.getDefaultSharedPreferences(context);
                SystemUtils.startServiceCompat(context, new Intent(context, BackupService.class).setAction("com.mivonia.velnonor.client.services.backup.RESTORE_BACKUP"));
                LoggerConfig.verboseEnabled = VelnonorApplication.preferences.getBoolean("showTrace", false);
                LoggerConfig.configure();

                // check if WebView change need to be resumed
                WebViewInstaller.resumeWebViewChange(context);
            }

            // wait for backup service restore files
            if (BackupService.isRunning())
            {
                log.info("Waiting for backup restoring…");
                synchronized (BackupService.completionLock)
                {
                    try
                    {
                        // An interrupt ends the wait and startup continues without the restored
                        // files. Checked again under the lock, so a restore that finishes between
                        // the check above and the wait is not waited for.
                        if (BackupService.isRunning())
                            BackupService.completionLock.wait();
                    }
                    catch (InterruptedException ignored)
                    {
                        // NOP
                    }
                }
            }

            // start InitActivity
            context = contextRef.get();
            // The context is read again because the activity may have been destroyed during the
            // waits.
            if (context != null)
            {
                log.info("Device is booted up, continue with init…");
                CrashReporter.initialize(context);

                Intent init = new Intent(context, InitActivity.class);
                init.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(init);
            }

            // Cleared so that a later onResume starts a fresh thread.
            this.started = false;
        }
    }
}
