/*
 * Long-running service that keeps the device registered with the backend. Each start runs a
 * ClientWorker on a new thread. The worker registers local broadcast receivers, loads the server
 * url from preferences and listens to DevicePingThread. When the device comes online it builds a
 * CommandSubscriber, whose connect-state callbacks start a RegistrationTask on CONNECTED and
 * broadcast a failure otherwise. The registration receiver reacts to those broadcasts: on
 * completion it starts reporting, and on failure it schedules a retry with a growing wait. An
 * activation-code notification is shown beside the foreground notification.
 */
package com.mivonia.velnonor.client.backend;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.digitalpixel.client.R;
import com.mivonia.velnonor.client.VelnonorApplication;
import com.mivonia.velnonor.client.backend.stomp.Stomp;
import com.mivonia.velnonor.client.modes.display.ClientActivity;
import com.mivonia.velnonor.client.statistics.HealthReportEntity;
import com.mivonia.velnonor.client.statistics.HealthReportTask;
import com.mivonia.velnonor.client.sync.UdpTimeSyncService;

import io.objectbox.Box;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import unnamed.AsyncLogger;
import unnamed.BrightnessTask;
import unnamed.ClearOldHealthReportsTask;
import unnamed.CommandSubscriber;
import unnamed.ConnectListener;
import unnamed.DevicePingThread;
import unnamed.DeviceStatusListener;
import unnamed.LogUploadTask;
import unnamed.LoggerConfig;
import unnamed.MetricsUploadTask;
import unnamed.ObjectBoxManager;
import unnamed.RegistrationTask;
import unnamed.SystemUtils;
import unnamed.TaskScheduler;
import unnamed.VolumeTask;

public class BackendService extends Service {

    /**
     * -1 means no activation-code notification has been posted. The field is static, so the value
     * outlives a single service instance within the process.
     */
    public static   int                  notificationId = -1;
    private static final AsyncLogger logger = LoggerConfig.getLogger(BackendService.class);
    // The log upload and the metrics start with the first registration of the process
    private static boolean reportsStarted;

    private        Thread                            thread;
    /**
     * One worker object serves the whole service lifetime. onStartCommand releases it and then
     * runs the same object on a new thread.
     */
    private        BackendService.ClientWorker       worker = new ClientWorker();
    /**
     * Only the worker sets this, and only to true, so the worker loop ends through an interrupt.
     */
    private        boolean                           running;

    @Override
    public void onCreate() {
        super.onCreate();

        // The service is promoted to the foreground only from Android 8. The foreground
        // notification uses id 1 on a channel of minimum importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent notificationIntent = new Intent(this, BackendService.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                startForeground(1,
                        new NotificationCompat.Builder(this, createNotificationChannel(notificationManager))
                                .setSmallIcon(R.mipmap.client)
                                .setOngoing(true).setContentTitle(getString(R.string.service_notification))
                                .setPriority(NotificationCompat.PRIORITY_MIN).setContentIntent(pendingIntent)
                                .setCategory(Notification.CATEGORY_SERVICE).build());
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(NotificationManager notificationManager) {
        String channelId = "BackendServiceNotification";
        String channelName = UdpTimeSyncService.class.getName();
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_MIN);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(chan);
        return channelId;
    }

    /**
     * Each start stops the previous run first. release unregisters the receivers and cancels
     * pending work, and the old thread is interrupted before a fresh one starts. START_STICKY lets
     * the system recreate the service after it is killed, calling this again with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (this.worker != null) {
            this.worker.release();
        }
        if (this.thread != null) {
            this.thread.interrupt();
        }
        this.thread = new Thread(this.worker, SystemUtils.getTag(BackendService.class, "BackendThread"));
        this.thread.start();
        // The activation notification is removed and reposted from the stored code. If no code is
        // stored, none is shown after the restart.
        cancelNotification();
        showNotification(null);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (this.worker != null) {
            this.worker.release();
        }
        if (this.thread != null) {
            this.thread.interrupt();
        }
        cancelNotification();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Cancels only when an id was recorded. notificationId is never reset to -1 here, so later
     * calls cancel id 6 again.
     */
    private void cancelNotification() {
        if (BackendService.notificationId != -1) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(BackendService.notificationId);
        }
    }

    /**
     * A null argument falls back to the stored activationCode. With neither, nothing is posted.
     * This requires preferences to be initialized.
     */
    private void showNotification(@Nullable String activationCode) {
        if (activationCode == null) {
            activationCode = VelnonorApplication.preferences.getString("activationCode", null);
        }
        if (activationCode == null) {
            return;
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Its own id beside the foreground notification (1), and from Android 8 its own channel
        BackendService.notificationId = 6;
        String channelId = "ActivationCodeNotification";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.client)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Activation code: " + activationCode);
        notificationManager.notify(BackendService.notificationId, builder.build());
    }

    /**
     * Links the ping thread, the command subscriber and the registration broadcasts. Its receivers
     * run on the main thread, as LocalBroadcastManager delivers there, while the retry runs on a
     * Timer thread, and both touch commandSubscriber.
     */
    class ClientWorker implements ConnectListener, DeviceStatusListener, Runnable {

        private CommandSubscriber commandSubscriber;
        private RegistrationTask    registrationTask;
        private Timer               retryTimer;

        private final BroadcastReceiver registrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                switch (action) {
                    // STARTED and FINISHED are registered but do nothing in this receiver.
                    case "com.digitalpixel.client.backend.REGISTRATION_STARTED":
                        break;

                    // Marks the device registered and records the hard-coded version string when
                    // it differs from the stored one. A version change also removes updateTries.
                    case "com.digitalpixel.client.backend.REGISTRATION_COMPLETED":
                        logger.info(String.format("Application (%s) started in online mode.", "2.19.11.12"));
                        logger.info(String.format("Device name: %s",
                                VelnonorApplication.preferences.getString("deviceName",
                                        VelnonorApplication.preferences.getString("activationCode", getString(R.string.not_available)))));
                        Backend.registered = true;
                        String installedVersion = VelnonorApplication.preferences.getString("version", "");
                        if (!"2.19.11.12".equals(installedVersion)) {
                            VelnonorApplication.preferences.edit().putString("version", "2.19.11.12").remove("updateTries").apply();
                            logger.info("New version installed: " + "2.19.11.12");
                        }
                        String address = VelnonorApplication.preferences.getString("url", "");
                        boolean alertSuspended = VelnonorApplication.preferences.getBoolean("alertSuspended", false);
                        // When the stored url ends with "Emergency" and alerts are not suspended,
                        // this broadcasts the exit action and returns early. That skips the
                        // notification, the reset of the retry wait, volume, brightness and the
                        // start of reports. exitReceiver in this same worker then handles the
                        // broadcast.
                        if (address.endsWith("Emergency") && !alertSuspended) {
                            logger.debug("Registered device is in Emergency mode, exiting AlertService...");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.digitalpixel.client.EXIT_ALERT_MODE"));
                            return;
                        }
                        String activationCode = VelnonorApplication.preferences.getString("activationCode", null);
                        if (activationCode != null) {
                            showNotification(activationCode);
                        }
                        // Removing the key makes the next failure start again from the default
                        // wait of 15 s.
                        VelnonorApplication.preferences.edit().remove("registrationFailedWait").apply();
                        new VolumeTask(context).execute();
                        new BrightnessTask(context).execute();
                        // reportsStarted is static, so the log upload, metrics upload and
                        // health-report scheduling start once per process, even when the service
                        // is recreated and registers again.
                        if (!reportsStarted) {
                            reportsStarted = true;
                            new Thread(() -> new LogUploadTask(context, LoggerConfig.logFile.getName(), false, false).executeWithRetry(), "LogUploadThread").start();
                            // Without the ObjectBox store there are no metrics to record
                            if (ObjectBoxManager.getStore() != null) {
                                Box<HealthReportEntity> metricStore = ObjectBoxManager.getStore().boxFor(HealthReportEntity.class);
                                new MetricsUploadTask(TimeUnit.MINUTES.toMillis(1), metricStore).start();
                                // The intervals passed are in milliseconds: 60000 for the metrics
                                // upload, 15000 for health reports and 3600000 for clearing old
                                // reports.
                                TaskScheduler.getInstance().schedule(new HealthReportTask(context, (int) TimeUnit.SECONDS.toMillis(15), metricStore));
                                TaskScheduler.getInstance().schedule(new ClearOldHealthReportsTask((int) TimeUnit.HOURS.toMillis(1)));
                            }
                        }
                        break;

                    case "com.digitalpixel.client.backend.REGISTRATION_FAILED":
                        // Any failure broadcast, from construction errors or connect-state
                        // failures, ends up here.
                        scheduleRetry();
                        break;

                    case "com.digitalpixel.client.backend.REGISTRATION_FINISHED":
                        break;

                    case "com.digitalpixel.client.backend.REGISTRATION_ID_OBTAINED":
                        // An existing subscription is refreshed with the new device id, and
                        // unsubscribing first avoids a double subscription. Without a subscriber,
                        // the id is ignored.
                        if (commandSubscriber != null) {
                            // Already subscribed? Refresh it with given device id
                            commandSubscriber.unsubscribe(null);
                            commandSubscriber.subscribe(intent.getStringExtra("deviceId"));
                        }
                        break;
                }
            }
        };

        private final BroadcastReceiver exitReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SystemUtils.dumpIntent(intent);
                String action = intent.getAction();
                if (action != null) {
                    switch (action) {
                        case "com.digitalpixel.client.EXIT_ALERT_MODE":
                            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started
                            // from a service context. After that, the worker is released and the
                            // service stops itself, which calls onDestroy and release once more.
                            Intent clientIntent = new Intent(getApplicationContext(), ClientActivity.class);
                            clientIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(clientIntent);

                            ClientWorker.this.release();
                            BackendService.this.stopSelf();
                            break;
                    }
                }
            }
        };

        private final IntentFilter registrationFilter = new IntentFilter();
        private final IntentFilter exitFilter         = new IntentFilter();

        /**
         * The filters are filled once here and reused each time run registers the receivers.
         */
        ClientWorker() {
            this.registrationFilter.addAction("com.digitalpixel.client.backend.REGISTRATION_STARTED");
            this.registrationFilter.addAction("com.digitalpixel.client.backend.REGISTRATION_ID_OBTAINED");
            this.registrationFilter.addAction("com.digitalpixel.client.backend.REGISTRATION_COMPLETED");
            this.registrationFilter.addAction("com.digitalpixel.client.backend.REGISTRATION_FAILED");
            this.registrationFilter.addAction("com.digitalpixel.client.backend.REGISTRATION_FINISHED");
            this.exitFilter.addAction("com.digitalpixel.client.EXIT_ALERT_MODE");
        }

        /**
         * Undoes what run and the callbacks set up. Each step checks for null, so it can be called
         * before run has created anything. The fields keep their old references afterwards.
         */
        void release() {
            DevicePingThread pingThread = DevicePingThread.peekInstance();
            if (pingThread != null) {
                pingThread.removeListener(this);
                pingThread.reset();
            }
            if (this.commandSubscriber != null) {
                this.commandSubscriber.unsubscribe(null);
                this.commandSubscriber.disconnect();
            }
            if (this.retryTimer != null) { // Cancel a scheduled retry
                this.retryTimer.cancel();
            }
            if (this.registrationTask != null) { // Cancel current registration task
                this.registrationTask.cancel(true);
            }
            LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(this.registrationReceiver);
            LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(this.exitReceiver);
        }

        @Override
        public void run() {
            // The receivers are registered and serverUrl is loaded before the ping listener is
            // added. Callbacks from the listener therefore find both ready.
            BackendService.this.running = true;

            LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(this.registrationReceiver, this.registrationFilter);
            LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(this.exitReceiver, this.exitFilter);

            // When nothing is stored, the url is null and the Backend url getters throw
            // BackendException until a url is set.
            Backend.setServerUrl(VelnonorApplication.preferences.getString("backendServerUrl", null));

            DevicePingThread.getInstance().addListener(this);
            // Keep the worker thread alive until stopped or interrupted
            while (BackendService.this.running && !Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
            }
            DevicePingThread pingThread = DevicePingThread.peekInstance();
            // A thread replaced by onStartCommand leaves the listener to its successor
            if (pingThread != null && BackendService.this.thread == Thread.currentThread()) {
                pingThread.removeListener(this);
                pingThread.reset();
            }
        }

        @Override
        public void onDeviceOnline() {
            logger.debug("onConnect-Begin");
            if (this.commandSubscriber != null) {
                this.commandSubscriber.disconnect();
                this.commandSubscriber = null;
            }
            if (this.retryTimer != null) { // Cancel earlier scheduled retry timer
                this.retryTimer.cancel();
            }
            if (this.registrationTask != null) { // Cancel current registration task
                this.registrationTask.cancel(true);
            }
            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(new Intent("com.digitalpixel.client.backend.REGISTRATION_STARTED"));
            try {
                this.commandSubscriber = new CommandSubscriber(getBaseContext(), this);
            } catch (Exception e) {
                e.printStackTrace();
                LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(new Intent("com.digitalpixel.client.backend.REGISTRATION_FAILED"));
            }
            logger.debug("onConnect-End");
        }

        @Override
        public void onDeviceOffline() {
            logger.debug("onDisconnect-Begin");
            Backend.registered = false;
            if (this.commandSubscriber != null) {
                this.commandSubscriber.disconnect();
                this.commandSubscriber = null;
            }
            if (this.retryTimer != null) { // Cancel earlier scheduled retry timer
                this.retryTimer.cancel();
            }
            if (this.registrationTask != null) { // Cancel current registration task
                this.registrationTask.cancel(true);
            }
            logger.debug("onDisconnect-End");
        }

        @Override
        public void onConnectState(Stomp.ConnectState state) {
            switch (state) {
                case CONNECTION_ONGOING:
                    logger.debug("WebSocket connection ongoing.");
                    break;

                // A successful connect resets the retry wait, subscribes the device and replaces
                // any running RegistrationTask with a new one.
                case CONNECTED:
                    logger.debug("WebSocket connected successfully.");
                    VelnonorApplication.preferences.edit().remove("registrationFailedWait").apply();
                    if (this.commandSubscriber != null) {
                        this.commandSubscriber.subscribeToDevice();
                    }
                    if (this.registrationTask != null) { // Cancel current registration task
                        this.registrationTask.cancel(true);
                    }
                    this.registrationTask = new RegistrationTask(getBaseContext());
                    this.registrationTask.execute();
                    break;

                case DISCONNECTED:
                    logger.debug("WebSocket disconnected successfully.");
                    break;

                // Broadcasts FAILED and then FINISHED. FAILED schedules a retry, and FINISHED is
                // ignored. The subscriber is only disconnected here and is replaced when the retry
                // fires.
                case DISCONNECTED_RECEIVED:
                    logger.debug("WebSocket disconnection received.");
                    if (this.commandSubscriber != null) {
                        this.commandSubscriber.disconnect();
                    }
                    LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(new Intent("com.digitalpixel.client.backend.REGISTRATION_FAILED"));
                    LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(new Intent("com.digitalpixel.client.backend.REGISTRATION_FINISHED"));
                    break;

                case FAILURE:
                    logger.error("WebSocket connection failed!");
                    if (this.commandSubscriber != null) {
                        this.commandSubscriber.disconnect();
                    }
                    LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(new Intent("com.digitalpixel.client.backend.REGISTRATION_FAILED"));
                    LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(new Intent("com.digitalpixel.client.backend.REGISTRATION_FINISHED"));
                    break;

                default:
                    break;
            }
        }

        /**
         * The wait is read from preferences, with 15 s as the default, and doubled when the timer
         * fires while it is below 120. Successive delays are therefore 15, 30, 60, 120, 120 s and
         * so on, until CONNECTED or REGISTRATION_COMPLETED removes the key.
         */
        private void scheduleRetry() {
            long seconds = VelnonorApplication.preferences.getLong("registrationFailedWait", 15);
            logger.warn(String.format(Locale.getDefault(), "Application registration failed, waiting %d seconds to retry…", seconds));
            // A cancelled Timer cannot be reused, so a new one is created each time, and at most
            // one retry stays pending.
            if (this.retryTimer != null) { // Cancel earlier scheduled timer
                this.retryTimer.cancel();
                this.retryTimer = null;
            }
            try {
                this.retryTimer = new Timer("RetryRegistrationTimer");
                this.retryTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (seconds < 120) { // Double the wait while below 2 minutes
                            VelnonorApplication.preferences.edit().putLong("registrationFailedWait", seconds * 2).apply();
                        }
                        // Runs on the timer thread. The old subscriber is disconnected before a
                        // new one is built, and a construction failure broadcasts FAILED, which
                        // schedules the next retry.
                        if (commandSubscriber != null) {
                            commandSubscriber.disconnect();
                        }
                        if (!Thread.currentThread().isAlive()) {
                            return;
                        }
                        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(new Intent("com.digitalpixel.client.backend.REGISTRATION_STARTED"));
                        try {
                            commandSubscriber = new CommandSubscriber(getBaseContext(), ClientWorker.this);
                        } catch (Exception e) {
                            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(new Intent("com.digitalpixel.client.backend.REGISTRATION_FAILED"));
                        }
                    }
                }, seconds * 1000L);
            } catch (Exception ignored) {
            }
        }


    }

}
