/*
 * Runs the client's startup as a chain of background steps driven by lifecycle callbacks. On
 * resume, a permission thread grants what it can, through su or the write-settings screen, and
 * asks the user for the rest at runtime. Once everything is granted, a storage task starts with
 * this activity as its listener. onStorageCheckResult then starts a media task whose success
 * starts a server check, and a reachable server leads to an optional self-update and then to the
 * client activity or to the lock service. Shared flags (awaitingResult, bootInProgress, started)
 * decide whether pause and resume tear this chain down and restart it, and activityResultLock
 * hands settings-screen results back to the waiting thread.
 */
package com.mivonia.velnonor.client.init;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;

import com.digitalpixel.client.R;
import com.mivonia.utils.shell.ShellProcess;
import com.mivonia.velnonor.client.VelnonorApplication;
import com.mivonia.velnonor.client.backend.Backend;
import com.mivonia.velnonor.client.device.DeviceLifeCycleReceiver;
import com.mivonia.velnonor.client.lock.ApplicationLockService;
import com.mivonia.velnonor.client.modes.display.ClientActivity;
import com.mivonia.velnonor.client.modes.display.views.utils.ConsoleView;
import com.mivonia.velnonor.client.modules.rotate.Rotation;
import com.mivonia.velnonor.client.services.backup.BackupService;
import com.mivonia.velnonor.client.services.lock.LockService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

import unnamed.AdbDaemonThread;
import unnamed.ApplicationUpdater;
import unnamed.AsyncLogger;
import unnamed.BuildConstants;
import unnamed.CacheRuleSetManager;
import unnamed.CallbackTask;
import unnamed.DeviceChecks;
import unnamed.FileUtils;
import unnamed.InitListener;
import unnamed.LogLevel;
import unnamed.LoggerConfig;
import unnamed.MediaUpdateTask;
import unnamed.PackageUpdateTask;
import unnamed.RotationLock;
import unnamed.ServerAddressNormalizer;
import unnamed.ServerCheckTask;
import unnamed.ShellCommand;
import unnamed.StatusListener;
import unnamed.StorageSetupTask;
import unnamed.SystemUtils;
import org.greenrobot.eventbus.Subscribe;
import unnamed.Version;

public class InitActivity extends FragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback, CallbackTask.SuccessCallback, InitListener, StatusListener
{
    private static final AsyncLogger log = LoggerConfig.getLogger(InitActivity.class);

    /**
     * Shared by the permission thread, which waits on it after opening a settings screen, and
     * onActivityResult, which notifies it for request codes 0, 2 and 3.
     */
    public static final Object activityResultLock = new Object();
    /**
     * Never set in this class. While it is true, onResume and onPause skip all their work, so a
     * running chain is neither restarted nor torn down.
     */
    public static volatile boolean bootInProgress;

    /**
     * Null until onCreate finds the view. The print methods check it both before and after
     * switching to the UI thread.
     */
    public ConsoleView console;

    // local files
    private StorageSetupTask initTask;
    /**
     * These fields hold the running tasks and threads so that onPause and onDestroy can stop them.
     * When its step starts again, each one is cancelled and then replaced.
     */
    private MediaUpdateTask storageTask;
    private Thread startupThread;
    private Thread serverThread;
    private PermissionGrantThread permissionsThread;
    /**
     * Delays a repeated runtime-permission request. scheduleRequestPermissions cancels it and
     * creates a new one, so only one retry is ever pending.
     */
    private Timer permissionTimer;

    // network connect
    private ServerCheckTask serverTask;
    /**
     * Dialog fragment added when the server check fails. It is dismissed on pause or destroy with
     * state loss allowed, because those can run after the state has been saved.
     */
    private ServerAddressNormalizer inaccessibleDialog;

    // updates
    private PackageUpdateTask updateTask;

    // webview
    private WebViewChangeThread webViewWaiter;

    /**
     * True while a system permission dialog or settings screen is in front. That screen pauses
     * this activity, and the flag keeps onPause from cancelling the chain and onResume from
     * starting it again. Both result callbacks reset it.
     */
    private volatile boolean awaitingResult = false;

    /**
     * Receives the outcome of the permission thread. Success moves on to the storage task; the
     * other two outcomes only log, which leaves the chain stopped until the activity is paused and
     * resumed.
     */
    private PermissionCallback permissionCallback = new PermissionCallback()
    {
        @Override
        public void onAllPermissionsGranted()
        {
            log.debug("onAllPermissionsGranted-Begin");

            // Runs on the permission thread, not the UI thread. printInfo posts the line, and
            // startInitTask replaces any earlier init task.
            printInfo(getString(R.string.init_info_permissions_granted));
            startInitTask();

            log.debug("onAllPermissionsGranted-End");
        }

        @Override
        public void onPermissionError(String errorMessage)
        {
            log.warn(errorMessage);
        }

        @Override
        public void onPermissionsCancelled()
        {
            log.warn("PermissionsThread cancelled.");
        }
    };

    /**
     * Guards the once-per-resume start of the permission thread. onPause and a negative storage
     * check clear it, so the next resume restarts the whole chain.
     */
    private boolean started = false;

    /**
     * Runs once when the class is loaded, before any instance exists. The directory name is
     * assigned before getDirectoryPath is called for the log file, and a log path that is already
     * set is left as it is.
     */
    static
    {
        // directory name for application files
        FileUtils.dirName = "DigitalPixel";

        // log file
        if (LoggerConfig.logFilePath == null)
        {
            LoggerConfig.logFilePath = FileUtils.getDirectoryPath() + File.separator + "DigitalPixel.log";
            LoggerConfig.configure();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        log.debug("onCreate-Begin");

        setContentView(R.layout.client_init);
        // LockService reports the lock state to onLockState through the event bus.
        EventBus.getDefault().register(this);
        // Must come before the getBoolean calls below, which read the static preferences field.
        VelnonorApplication.initPreferences(this);
        Backend.setBroadcastManager(LocalBroadcastManager.getInstance(this));
        console = findViewById(R.id.initInfo);

        // keep screen on and show over keyguard
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // log level
        boolean showDebug = VelnonorApplication.preferences.getBoolean("showDebug", !BuildConstants.LOGGING_ENABLED);
        // With no stored value, debug level is chosen when LOGGING_ENABLED is false and info level
        // when it is true.
        if (showDebug)
        {
            LoggerConfig.setLogLevel(LogLevel.DEBUG);
        }
        else
        {
            LoggerConfig.setLogLevel(LogLevel.INFO);
        }

        // rotation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // system rotation requires the WRITE_SETTINGS permission
            if (Settings.System.canWrite(getApplicationContext()))
            {
                // Settings.System.putInt needs WRITE_SETTINGS, hence the canWrite check; before M
                // the whole block is skipped. ACCELEROMETER_ROTATION 1 turns system auto-rotation
                // on and 0 turns it off, and the activity orientation is set to match.
                if (VelnonorApplication.preferences.getBoolean("autoRotateEnabled", false))
                {
                    // reset to auto rotation
                    Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
                else
                {
                    // reset rotation
                    Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                }
            }
        }

        // load ruleSet
        startupThread = CacheRuleSetManager.loadRuleSetAsync(this);
        // The thread returned by loadRuleSetAsync is kept so that onPause can interrupt it while
        // it is still alive.
        log.debug("onCreate-End");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Skipped while a system dialog is open or boot is in progress, so returning from a
        // permission dialog does not restart the chain.
        if (!awaitingResult && !bootInProgress)
        {
            // check for WebView change
            if (VelnonorApplication.preferences.getBoolean("webViewChangeInProgress", false))
            {
                // A pending WebView change takes priority: only the waiter thread starts, and none
                // of the normal startup runs on this resume.
                printInfo(getString(R.string.init_info_change_webview));
                webViewWaiter = new WebViewChangeThread();
                webViewWaiter.start();
            }
            else
            {
                log.debug("onResume-Begin");
                Backend.ensureExecutor();

                // started stays true until onPause or a negative storage check. A second resume
                // without a pause therefore starts no further permission thread.
                if (!started)
                {
                    started = true;
                    if (console != null)
                    {
                        console.clear();
                    }
                    // Hard-coded version string shown in the start line. The same literal is used
                    // as the current version in onServerAccessible.
                    String versionName = "2.19.11.12";
                    printInfo(getString(R.string.init_info_start_app, getString(R.string.app_name), versionName));

                    // start permissions thread
                    if (permissionsThread != null)
                    {
                        // Any earlier thread is interrupted first; its overridden interrupt also
                        // clears its running flag.
                        permissionsThread.interrupt();
                    }
                    // checkRooted runs the root check only when no result is stored yet. Its
                    // result decides whether the thread may try su grants.
                    permissionsThread = new PermissionGrantThread(checkRooted(), permissionCallback);
                    permissionsThread.start();

                    // keep network ADB on port 5555, which needs root
                    if (checkRooted())
                    {
                        // This second checkRooted call reads the value the first call cached. The
                        // daemon is a shared instance that is started only if it is not alive, so
                        // repeated resumes keep a single daemon.
                        AdbDaemonThread adbDaemon = AdbDaemonThread.getInstance();
                        if (!adbDaemon.isAlive())
                        {
                            adbDaemon.start();
                        }
                    }
                }

                // apply device rotation
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // With the default WEB_VIEW type nothing happens here. When the stored type is
                // DEVICE, rotation is applied on every resume, not only on the first.
                String rotationType = prefs.getString("rotationType", Rotation.WEB_VIEW.toString());
                if (rotationType.equals(Rotation.DEVICE.toString()))
                {
                    // Uses the stored rotation, 0 by default, together with the auto-rotate flag.
                    Rotation.rotate(new RotationLock(this, prefs.getInt("rotation", 0), prefs.getBoolean("autoRotateEnabled", false)));
                }
                log.debug("onResume-End");
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Mirrors the onResume guard, so a pause caused by a permission dialog or settings screen
        // keeps all work running.
        if (!awaitingResult && !bootInProgress)
        {
            log.debug("onPause-Begin");

            // stop webview watcher
            if (webViewWaiter != null)
            {
                // Interrupting the waiter ends it silently, so no WebView failure message is
                // printed after a pause.
                webViewWaiter.interrupt();
            }

            // stop load ruleset
            if (startupThread != null && startupThread.isAlive())
            {
                startupThread.interrupt();
            }

            // stop server watcher
            if (serverThread != null && serverThread.isAlive())
            {
                serverThread.interrupt();
            }

            // stop permissions thread
            if (permissionsThread != null)
            {
                permissionsThread.interrupt();
            }

            if (permissionTimer != null)
            {
                permissionTimer.cancel();
            }

            // stop init task
            if (initTask != null)
            {
                initTask.cancel(true);
            }

            // stop storage task
            if (storageTask != null)
            {
                storageTask.cancel(true);
            }

            // stop check server task
            if (serverTask != null)
            {
                serverTask.cancel(true);
            }

            // hide change server url dialog if any
            if (inaccessibleDialog != null)
            {
                inaccessibleDialog.dismissAllowingStateLoss();
            }

            // stop update task
            if (updateTask != null)
            {
                updateTask.cancel(true);
            }

            // Cleared so that the next onResume starts the permission thread and the chain from
            // the beginning.
            started = false;

            log.debug("onPause-End");
        }
    }

    @Override
    protected void onDestroy()
    {
        log.debug("onDestroy-Begin");
        // Unregistered on every destroy, configuration changes included, which matches the
        // registration in onCreate.
        EventBus.getDefault().unregister(this);

        // Full teardown and the settings lock happen only when the activity is really finishing,
        // not when it is recreated for a configuration change. This covers the finish in
        // launchClient and onLockState as well as close.
        if (isFinishing() && !isChangingConfigurations())
        {
            // stop all permissions waiters
            if (permissionsThread != null)
            {
                permissionsThread.interrupt();
            }

            // stop init task
            if (initTask != null)
            {
                initTask.cancel(true);
            }

            // stop storage task
            if (storageTask != null)
            {
                storageTask.cancel(true);
            }

            if (permissionTimer != null)
            {
                permissionTimer.cancel();
            }

            // stop update task
            if (updateTask != null)
            {
                updateTask.cancel(true);
            }

            // stop check server task
            if (serverTask != null)
            {
                serverTask.cancel(true);
            }

            // hide change server url dialog if any
            if (inaccessibleDialog != null)
            {
                inaccessibleDialog.dismissAllowingStateLoss();
            }

            // start settings lock if enabled
            if (VelnonorApplication.preferences.getBoolean("settingsLock", false))
            {
                // lock Settings and Play Store
                String unlockPin = VelnonorApplication.preferences.getString("settingsLockPin", null);
                // Both package names go in one list extra. The PIN extra is added only when a PIN
                // is stored, so with no PIN the extra is absent.
                ArrayList<String> deniedPackages = new ArrayList<>();
                deniedPackages.add("com.android.settings");
                deniedPackages.add("com.android.vending");
                Intent lockService = new Intent(this, ApplicationLockService.class);
                lockService.setAction("com.digitalpixel.client.lock.ApplicationLockService.ADD_APPLICATION_LOCK");
                lockService.putStringArrayListExtra("packageName", deniedPackages);
                if (unlockPin != null)
                {
                    lockService.putExtra("unlockPin", unlockPin);
                }
                // From Android O the service is started with startForegroundService, and before
                // that with startService. launchClient and onLockState use the same split.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    startForegroundService(lockService);
                }
                else
                {
                    startService(lockService);
                }
            }
        }

        super.onDestroy();
        log.debug("onDestroy-End");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        log.debug("onRequestPermissionsResult-Begin");
        // Cleared first so that the next pause or resume behaves normally again, whatever the
        // result is.
        awaitingResult = false;

        // Code 1 is the code used by both PermissionGrantThread and scheduleRequestPermissions.
        if (requestCode == 1) // PERMISSIONS_REQUEST_CODE
        {
            List<String> deniedPermissions = new ArrayList<>();

            // permissions and grantResults are parallel arrays indexed together.
            for (int i = 0; i < permissions.length; i++)
            {
                // A denial that can be asked again is collected. From M on, a denial with no
                // rationale to show is treated as final and stops with the banned message. For
                // example, on M or later with one permission denied and the rationale false, the
                // method returns at once and the chain waits for the next resume.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                {
                    // show BANNED message if permission cannot be requested again
                    if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(permissions[i])))
                    {
                        deniedPermissions.add(permissions[i]);
                    }
                    else
                    {
                        printError(getString(R.string.init_info_permissions_banned));
                        return;
                    }
                }
            }

            // An empty list means every result was granted. Otherwise only the denied permissions
            // are asked for again, after a delay.
            if (deniedPermissions.isEmpty())
            {
                printInfo(getString(R.string.init_info_permissions_granted));
                startInitTask();
            }
            else
            {
                printError(getString(R.string.init_info_permissions_denied));
                scheduleRequestPermissions(deniedPermissions.toArray(new String[deniedPermissions.size()]));
            }
        }

        log.debug("onRequestPermissionsResult-End");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        log.debug("onActivityResult-Begin");

        super.onActivityResult(requestCode, resultCode, data);
        awaitingResult = false;
        // Code 0 is the write-settings screen opened by the permission thread. Codes 2 and 3 also
        // wake waiters on the same lock, and code 1 does nothing here. notifyAll is called while
        // holding the lock, as wait and notify require.
        switch (requestCode)
        {
            case 0:
                // notify waiter thread
                synchronized (activityResultLock)
                {
                    activityResultLock.notifyAll();
                }
                break;
            case 1:
                break;
            case 2:
                // notify waiter thread
                synchronized (activityResultLock)
                {
                    activityResultLock.notifyAll();
                }
                break;
            case 3:
                // notify waiter thread
                synchronized (activityResultLock)
                {
                    activityResultLock.notifyAll();
                }
        }

        log.debug("onActivityResult-End");
    }

    /**
     * Cancels any pending retry and asks again for the given permissions after 3000 ms, on the
     * timer's own thread. The result comes back to onRequestPermissionsResult with request code 1.
     */
    private void scheduleRequestPermissions(final String[] permissions)
    {
        if (permissionTimer != null)
        {
            permissionTimer.cancel();
        }

        permissionTimer = new Timer();
        permissionTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                printInfo(getString(R.string.init_info_permissions));
                ActivityCompat.requestPermissions(InitActivity.this, permissions, 1);
            }
        }, 3000);
    }

    /**
     * Replaces any running storage setup task. The activity is passed both as context and as
     * listener.
     */
    private void startInitTask()
    {
        if (initTask != null)
        {
            initTask.cancel(true);
        }

        initTask = new StorageSetupTask(this, this);
        initTask.execute();
    }

    /**
     * Initiate communication with server.
     */
    public void startServerTask()
    {
        if (serverTask != null)
        {
            serverTask.cancel(true);
        }

        // The activity is handed over as the task's listener; it implements onServerAccessible and
        // onServerInaccessible.
        serverTask = new ServerCheckTask(this, this);
        serverTask.execute();
    }

    /**
     * Callback for local storage check.
     *
     * @param startCheckTasks Specify if required tasks should be started.
     */
    @Override
    public void onStorageCheckResult(boolean startCheckTasks)
    {
        log.debug("onStorageCheckResult-Begin");
        // With true, the media task runs and its success starts the server check. With false the
        // chain stops, and started is cleared so that the next resume tries again.
        if (startCheckTasks)
        {
            // check content
            if (storageTask != null)
            {
                storageTask.cancel(true);
            }

            storageTask = new MediaUpdateTask(this);
            storageTask.setSuccessListener(new CallbackTask.SuccessCallback()
            {
                @Override
                public <T> void onSuccess(T result)
                {
                    startServerTask();
                }
            });
            storageTask.execute();
        }
        else
        {
            started = false;
        }
        log.debug("onStorageCheckResult-End");
    }

    @Override
    public void onServerAccessible(String address)
    {
        log.debug("onServerAccessible-Begin");
        printInfo(getString(R.string.init_info_server_ok, getString(R.string.app_name)));

        // check for RuleSet update and append hosts to list
        serverThread = CacheRuleSetManager.appendHostAsync(this, address);

        // check if client has update downloaded
        File updateFile = new File(this.getFilesDir(), "update.apk");
        // The thread from appendHostAsync is kept in serverThread so that onPause can interrupt
        // it. A file named update.apk in the app files directory marks a downloaded update.
        if (updateFile.isFile())
        {
            log.info("Downloaded update found.");
            // Counts install attempts for the downloaded version; it is raised before each attempt
            // below, and at 3 no further attempt is made.
            int updateTries = VelnonorApplication.preferences.getInt("updateTries", 0);
            boolean updateNeeded = false;
            String updateVersion = VelnonorApplication.preferences.getString("updateDownloadedVersion", null);
            if (updateVersion != null)
            {
                log.info(updateVersion + " update version downloaded.");
                try
                {
                    Version currentVersion = new Version("2.19.11.12");
                    // Worked cases: a stored version that differs from the current one, with 1
                    // try, gives true. The same version, or 3 tries, gives false, and the apk and
                    // counters are removed. A version string that Version cannot handle lands in
                    // the catch and leaves the apk and counters in place.
                    updateNeeded = !(new Version(updateVersion).equals(currentVersion) || updateTries >= 3);
                    if (!updateNeeded)
                    {
                        log.info("Found update seems already installed, removing update apk…");
                        updateFile.delete();
                        VelnonorApplication.preferences.edit().remove("updateDownloadedVersion").remove("updateTries").apply();
                    }
                }
                catch (Exception e)
                {
                    updateNeeded = false;
                }
            }
            else
            {
                log.info("Unknown update found, just removing…");
                updateFile.delete();
                VelnonorApplication.preferences.edit().remove("updateDownloadedVersion").remove("updateTries").apply();
            }

            // updateTries is read again here, so after the removals above it counts as 0. An
            // update is considered only with root, the automaticUpdate preference and fewer than 3
            // tries; otherwise the client starts directly.
            if (checkRooted() && VelnonorApplication.preferences.getBoolean("automaticUpdate", false) && VelnonorApplication.preferences.getInt("updateTries", 0) < 3)
            {
                if (!BuildConstants.CRASHLYTICS_DISABLED)
                {
                    printInfo(getString(R.string.init_info_update));
                    if (updateTask != null)
                    {
                        updateTask.cancel(true);
                        updateTask = null;
                    }
                    // check for new version
                    if (updateNeeded)
                    {
                        // The download comes from the storage server's update path. The completion
                        // listener stores a non-null reported version as updateDownloadedVersion,
                        // which the next start compares with the current version. The activity
                        // itself is the success listener, and its onSuccess launches the client.
                        updateTask = new PackageUpdateTask.UpdateTaskBuilder(this, Backend.getStorageUrl() + "/update/DigitalPixel-Client-release.apk",
                                new ApplicationUpdater.UpdateCompletionListener()
                                {
                                    @Override
                                    public void onUpdateCompleted(String version)
                                    {
                                        if (version != null)
                                        {
                                            VelnonorApplication.preferences.edit().putString("updateDownloadedVersion", version).apply();
                                        }
                                    }
                                })
                                .setShowProgress(false)
                                .setOpenInstaller(false)
                                .setInstallAfterDownload(true)
                                .setMaxVersion(VelnonorApplication.preferences.getString("updateVersionUpperLimit", null))
                                .setDownloadFile(false)
                                .build();
                        updateTask.setSuccessListener(this);
                        // The try count is saved before the task runs, so an attempt that never
                        // completes still counts toward the limit of 3. The return skips the
                        // launch below, since the success callback does it.
                        VelnonorApplication.preferences.edit().putInt("updateTries", updateTries + 1).apply();
                        updateTask.execute();
                        return;
                    }
                    else
                    {
                        launchClient();
                    }
                }
                else
                {
                    // updates not allowed, just continue startup
                    launchClient();
                }
            }
            else
            {
                launchClient();
            }
        }
        else
        {
            // remove failed update data
            log.info("Downloaded update not found.");
            // With no apk, any stored version and try count are stale, so both are cleared.
            VelnonorApplication.preferences.edit().remove("updateDownloadedVersion").remove("updateTries").apply();
            // start client
            launchClient();
        }
        log.debug("onServerAccessible-End");
    }

    /**
     * The first call runs SystemUtils.checkRoot and stores the result under isRooted. Later calls,
     * in later runs too, return the stored value and print nothing.
     */
    private boolean checkRooted()
    {
        // check for root privileges if not specified
        if (VelnonorApplication.preferences.contains("isRooted"))
        {
            return VelnonorApplication.preferences.getBoolean("isRooted", false);
        }
        else
        {
            printInfo(getString(R.string.init_info_root));
            boolean rooted = SystemUtils.checkRoot();
            VelnonorApplication.preferences.edit().putBoolean("isRooted", rooted).apply();
            if (rooted)
            {
                printInfo(getString(R.string.init_info_rooted));
            }
            else
            {
                printInfo(getString(R.string.init_info_non_rooted));
            }
            return rooted;
        }
    }

    @Override
    public void onServerInaccessible()
    {
        log.debug("onServerInaccessible-Begin");
        printError(getString(R.string.init_info_server_error, getString(R.string.app_name)));

        // A new dialog is added each time the server is unreachable, and the field keeps only the
        // latest one for dismissal. commitAllowingStateLoss lets the add succeed even after the
        // state has been saved.
        inaccessibleDialog = new ServerAddressNormalizer();
        getSupportFragmentManager()
                .beginTransaction()
                .add(inaccessibleDialog, null)
                .commitAllowingStateLoss();
        log.debug("onServerInaccessible-End");
    }

    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();
    }

    @Override
    public <T> void onSuccess(T result)
    {
        log.debug("onTaskFinished");
        // Success listener of the update task; the result value is ignored.
        launchClient();
    }

    private void launchClient()
    {
        // Locking right away happens only when the preference is set and the device check returns
        // false.
        if (VelnonorApplication.preferences.getBoolean("lockImmediately", false) && !DeviceChecks.isQbicDevice())
        {
            // lock device
            printError(getString(R.string.init_info_lock_now));
            Intent lockService = new Intent(this, LockService.class).setAction("com.mivonia.velnonor.client.services.LOCK");
            // The function codes and the boot animation URL are passed to LockService unchanged.
            lockService.putExtra("lockFunctions", new int[]{0, 2, 4});
            lockService.putExtra("bootAnimUrl", Backend.getStorageUrl() + "/update/bootanimation.zip");
            // lockImmediately is removed and isLocked is set before the service starts, so the
            // next launch goes to the client instead of locking again. This activity stays open
            // until a lock state event arrives.
            VelnonorApplication.preferences.edit().remove("lockImmediately").putBoolean("isLocked", true).apply();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                startForegroundService(lockService);
            }
            else
            {
                startService(lockService);
            }
        }
        else
        {
            // start ClientActivity
            printInfo(getString(R.string.init_info_start_client, VelnonorApplication.preferences.getString("runningMode", "display")));
            // start backup saver
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // The backup service is started before the client activity. finish then removes
                // this activity, so going back does not return to it.
                startForegroundService(new Intent(this, BackupService.class).setAction("com.mivonia.velnonor.client.services.backup.START_BACKUP"));
            }
            else
            {
                startService(new Intent(this, BackupService.class).setAction("com.mivonia.velnonor.client.services.backup.START_BACKUP"));
            }
            startActivity(new Intent(this, ClientActivity.class));
            finish();
        }
    }

    /**
     * Delivered through EventBus while this activity is registered, that is between onCreate and
     * onDestroy.
     */
    @Subscribe
    public void onLockState(LockService.LockStateEvent broadcastEvent)
    {
        // An event with a non-null error is ignored.
        if (broadcastEvent.error == null)
        {
            // Only a finished or skipped lock continues to the client. An error or any other state
            // leaves the init screen showing.
            if (broadcastEvent.state == LockService.STATE_FINISHED || broadcastEvent.state == LockService.STATE_SKIPPED)
            {
                // start ClientActivity
                printInfo(getString(R.string.init_info_start_client, VelnonorApplication.preferences.getString("runningMode", "display")));
                // start backup saver
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    startForegroundService(new Intent(this, BackupService.class).setAction("com.mivonia.velnonor.client.services.backup.START_BACKUP"));
                }
                else
                {
                    startService(new Intent(this, BackupService.class).setAction("com.mivonia.velnonor.client.services.backup.START_BACKUP"));
                }
                startActivity(new Intent(this, ClientActivity.class));
                finish();
            }
        }
    }

    @Override
    public void printInfo(final String line)
    {
        // Also called from the permission thread and the timer thread. The line is posted to the
        // UI thread, and console is checked again there.
        if (console != null)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (console != null)
                    {
                        console.printLine(line);
                    }
                }
            });
        }
    }

    @Override
    public void printLine(final String line, final boolean replace)
    {
        // The replace flag is handed to the console as it is.
        if (console != null)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (console != null)
                    {
                        console.printLine(line, replace);
                    }
                }
            });
        }
    }

    @Override
    public void printError(final String line)
    {
        // Errors always add a new red line, because replace is false.
        if (console != null)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (console != null)
                    {
                        console.printLine(line, false, Color.RED);
                    }
                }
            });
        }
    }

    /**
     * Both public methods take a View, the form used by android:onClick handlers; the view itself
     * is unused.
     */
    public void close(View view)
    {
        finish();
    }

    public void settings(View view)
    {
        SystemUtils.openSettings(getBaseContext());
    }

    /**
     * Waits until the device reports booted, then 30 seconds more. It prints the WebView change
     * failure only if it is not interrupted in the meantime.
     */
    public final class WebViewChangeThread extends Thread implements Runnable
    {
        /**
         * No shown code notifies this lock, so both waits run until their timeouts.
         */
        public final Object lock = new Object();

        WebViewChangeThread()
        {
            super(SystemUtils.getTag(WebViewChangeThread.class));
        }

        @Override
        public void run()
        {
            try
            {
                // Polls the boot state every 100 ms instead of waiting on the receiver's boot
                // lock.
                while (!DeviceLifeCycleReceiver.isBooted())
                {
                    synchronized (lock)
                    {
                        lock.wait(100);
                    }
                }
                synchronized (lock)
                {
                    // An interrupt during either wait, as sent by onPause, leaves through the
                    // catch with no message.
                    lock.wait(30000);
                }
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        printError(getString(R.string.init_info_change_webview_failed));
                    }
                });
            }
            catch (InterruptedException e)
            {
                // NOP
            }
        }
    }

    /**
     * The three ways PermissionGrantThread ends without asking the user: everything granted, an
     * error reading the manifest, or cancellation.
     */
    interface PermissionCallback
    {
        void onAllPermissionsGranted();

        void onPermissionError(String errorMessage);

        void onPermissionsCancelled();
    }

    /**
     * Goes through the app's manifest permissions one by one off the UI thread. It grants with su
     * where allowed and opens the write-settings screen when needed, then either reports
     * everything granted or asks the user for the dangerous permissions left.
     */
    class PermissionGrantThread extends Thread implements Runnable
    {
        /**
         * Checked together with the interrupt status, because the InterruptedException caught
         * around activityResultLock clears that status and only this flag would still show the
         * cancellation.
         */
        private volatile boolean running;
        /**
         * Comes from checkRooted. Without root, no su grant is attempted.
         */
        private final boolean allowSuGrant;
        private final PermissionCallback callback;

        PermissionGrantThread(boolean allowSuGrant, PermissionCallback callback)
        {
            super(SystemUtils.getTag(PermissionGrantThread.class));

            this.allowSuGrant = allowSuGrant;
            this.callback = callback;
        }

        @Override
        public void run()
        {
            this.running = true;

            printInfo(getString(R.string.init_info_permissions));

            // check whether WebView is disabled
            ShellProcess shellProcess = new ShellProcess(new ShellCommand("pm list packages -d | grep com.google.android.webview")).setSearchOutput(true);
            shellProcess.setExpectedOutput("package:com.google.android.webview");
            // Exit code 0 is taken to mean the WebView package is listed among disabled packages.
            // The root command enables it and reboots 15 seconds later in the background, while
            // this thread carries on.
            if (shellProcess.execute() == 0)
            {
                log.info("Android System WebView seems disabled, trying to enable...");
                // enable with su and reboot
                shellProcess = new ShellProcess(new ShellCommand("pm enable com.google.android.webview; (sleep 15; reboot) &")).setUseRoot(true);
                shellProcess.execute();
            }
            else
            {
                log.info("Android System WebView enabled.");
            }

            String[] requestedPermissions;
            int[] requestedPermissionsFlags;
            // get application permissions from manifest
            try
            {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
                // The two arrays are parallel, both indexed by i in the loop below.
                requestedPermissions = packageInfo.requestedPermissions;
                requestedPermissionsFlags = packageInfo.requestedPermissionsFlags;
                // Null arrays report an error, and the chain stays stopped until the next resume.
                if (requestedPermissions == null || requestedPermissionsFlags == null)
                {
                    callback.onPermissionError("Application permissions cannot be obtained, nothing to grant.");
                    // mark thread as finished
                    this.running = false;
                    return;
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                callback.onPermissionError("PackageName not found");
                // mark thread as finished
                this.running = false;
                return;
            }

            List<String> permissionsToRequest = new ArrayList<>();
            // check each permission individually
            for (int i = 0; i < requestedPermissions.length; i++)
            {
                // break if thread was stopped
                if (!running || !Thread.currentThread().isAlive() || Thread.currentThread().isInterrupted())
                {
                    callback.onPermissionsCancelled();
                    return;
                }

                // A set REQUESTED_PERMISSION_GRANTED bit means nothing more is needed for this
                // entry.
                if ((requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0)
                {
                    log.info("Permission " + requestedPermissions[i] + " already granted.");
                    continue;
                }

                // fix WRITE_SETTINGS before assign others
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requestedPermissions[i].equals(Manifest.permission.WRITE_SETTINGS) && !Settings.System.canWrite(getApplicationContext()))
                {
                    // Opens the per-app write-settings screen with request code 0 and blocks until
                    // onActivityResult notifies activityResultLock. Meanwhile awaitingResult keeps
                    // onPause from stopping this thread.
                    Intent writeSystemSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                    if (writeSystemSettings.resolveActivity(getPackageManager()) != null)
                    {
                        awaitingResult = true;
                        startActivityForResult(writeSystemSettings, 0);
                        // block thread till the result
                        synchronized (InitActivity.activityResultLock)
                        {
                            try
                            {
                                InitActivity.activityResultLock.wait();
                            }
                            catch (InterruptedException e)
                            {
                                // NOP
                            }
                        }
                    }
                }

                // detect permission grant method
                int protectionLevel;
                try
                {
                    // Permissions the system does not know are skipped with a warning.
                    protectionLevel = getPackageManager().getPermissionInfo(requestedPermissions[i], 0).protectionLevel;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    log.warn("Unknown permission in manifest: " + requestedPermissions[i]);
                    continue;
                }

                // Normal permissions are granted at install, so su is tried only for higher levels
                // on a rooted device. The flags are then re-read so that index i reflects any new
                // grant.
                if (protectionLevel != PermissionInfo.PROTECTION_NORMAL && allowSuGrant)
                {
                    // try assign with SU
                    grantWithSu(requestedPermissions[i]);

                    try
                    {
                        // recheck permissions flags
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
                        requestedPermissionsFlags = packageInfo.requestedPermissionsFlags;
                    }
                    catch (PackageManager.NameNotFoundException e)
                    {
                        log.error(e);
                    }
                }

                // break if thread was stopped
                if (!running || !Thread.currentThread().isAlive() || Thread.currentThread().isInterrupted())
                {
                    callback.onPermissionsCancelled();
                    return;
                }

                // check if granted with SU
                if ((requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0)
                {
                    log.info("Permission " + requestedPermissions[i] + " successfully granted with su.");
                }
                else if ((protectionLevel & PermissionInfo.PROTECTION_DANGEROUS) != 0)
                {
                    permissionsToRequest.add(requestedPermissions[i]);
                }
            }

            // Both endings run on this thread. Success continues straight into startInitTask,
            // while a request hands control to onRequestPermissionsResult.
            if (permissionsToRequest.isEmpty())
            {
                // all permissions granted
                callback.onAllPermissionsGranted();
                // mark thread as finished
                this.running = false;
            }
            else
            {
                // request gathered permissions
                awaitingResult = true;
                ActivityCompat.requestPermissions(InitActivity.this, permissionsToRequest.toArray(new String[permissionsToRequest.size()]), 1); // PERMISSION_REQUEST_CODE
            }
        }

        @Override
        public void interrupt()
        {
            super.interrupt();
            // Lets the loop's checks stop the thread even after the interrupt status has been
            // consumed.
            this.running = false;
        }

        private void grantWithSu(String permission)
        {
            // Runs pm grant for this package through ShellProcess with a timeout of 3. The exit
            // code is only logged; the caller re-reads the flags to learn the result.
            ShellProcess shellProcess = new ShellProcess(new ShellCommand("pm grant " + getPackageName() + " " + permission)).setSearchOutput(true).setTimeout(3);
            int exitCode = shellProcess.execute();

            if (exitCode == 0)
            {
                log.info("Permission " + permission + " granted successfully with su.");
            }
            else
            {
                log.warn("Permission " + permission + " cannot be granted with su.");
            }
        }
    }
}
