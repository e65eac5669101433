package com.mivonia.velnonor.client.modes.demo;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.digitalpixel.client.R;
import com.mivonia.velnonor.client.sync.UdpTimeSyncService;

import unnamed.AsyncLogger;
import unnamed.LoggerConfig;

/**
 * Keeps an invisible overlay that sees every touch and restarts a 30-second countdown. If no touch
 * arrives in time, the alarm broadcasts to DemoReceiver.
 */
public class DemoService extends Service implements View.OnTouchListener {

  public static volatile boolean running = false;
  private static final AsyncLogger log = LoggerConfig.getLogger(DemoService.class);
  private WindowManager windowManager;
  private LinearLayout overlayView;
  private AlarmManager alarmManager;
  private PendingIntent alarmIntent;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (action != null) {
        switch (action) {
          // Only this action stops the service. Any other start, including a null intent from a
          // sticky restart, keeps it running.
          case "com.digitalpixel.client.mode.demo.STOP":
            stopSelf();
            return START_NOT_STICKY;
        }
      }
    }
    // START_STICKY lets the system recreate the service after it is killed, and onCreate then
    // rebuilds the overlay and the alarm.
    return START_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // Restart the service when its task is removed
    Intent restartIntent = new Intent(getApplicationContext(), this.getClass());
    restartIntent.setPackage(getPackageName());
    // Starting the same class again brings the overlay and countdown back after the task is swiped
    // away.
    startService(restartIntent);
    // Inform superclass
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Promote this service to the foreground
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Intent launchIntent = new Intent(this, DemoService.class);
      launchIntent.setFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      PendingIntent launchPendingIntent = PendingIntent.getActivity(this,
          0, launchIntent, 0);
      NotificationManager notificationManager = (NotificationManager) getSystemService(
          Context.NOTIFICATION_SERVICE);
      if (notificationManager != null) {
        NotificationCompat.Builder notificationBuilder =
            new NotificationCompat.Builder(this,
                createNotificationChannel(notificationManager))
                .setOngoing(true)
                .setContentTitle(getString(R.string.service_notification))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentIntent(launchPendingIntent)
                .setCategory(NotificationCompat.CATEGORY_SERVICE);
        Notification notification = notificationBuilder.build();
        // This happens only on Oreo and later, and only when the notification manager is
        // available; below Oreo the service runs without a foreground notification.
        startForeground(1, notification);
      }
    }
    // Acquire the window manager
    windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    if (hasOverlayPermission()) {
      // Create a tiny overlay view that watches for touches
      overlayView = new LinearLayout(this);
      WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, -1);
      overlayView.setLayoutParams(params);
      overlayView.setOnTouchListener(this);
      // Create the view layout params, add the view
      WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(
          1, 1, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
          WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
          WindowManager.LayoutParams.TYPE_PHONE,
          WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
              WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
              WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
          PixelFormat.TRANSLUCENT);
      windowParams.gravity = Gravity.TOP | Gravity.START;
      // The 1x1 window with FLAG_WATCH_OUTSIDE_TOUCH receives ACTION_OUTSIDE for touches
      // elsewhere. FLAG_NOT_TOUCH_MODAL and FLAG_NOT_FOCUSABLE let those touches and key input
      // still reach the windows underneath.
      windowManager.addView(overlayView, windowParams);
    }
    // Schedule an alarm to start when nothing happens in a preset amount of time
    scheduleAlarm();
  }

  @RequiresApi(Build.VERSION_CODES.O)
  private String createNotificationChannel(NotificationManager notificationManager) {
    String channelId = "DemoServiceNotification";
    // IMPORTANCE_MIN keeps the notification silent and folded away; a foreground service may not
    // use a channel of no importance. Creating a channel with an existing id does not add a
    // second one, so repeating this on every onCreate is harmless.
    NotificationChannel channel = new NotificationChannel(channelId,
        UdpTimeSyncService.class.getName(), NotificationManager.IMPORTANCE_MIN);
    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    notificationManager.createNotificationChannel(channel);
    return channelId;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Don't react to any touches, but reset any activity alarm
    scheduleAlarm();
    // Returning false leaves the touch unconsumed.
    return false;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    // The view exists only if the permission check passed in onCreate.
    if (overlayView != null) {
      windowManager.removeView(overlayView);
    }
    cancelAlarm();
    super.onDestroy();
  }

  private void scheduleAlarm() {
    if (alarmManager == null) {
      alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    }
    Intent intent = new Intent(this, DemoReceiver.class);
    // FLAG_CANCEL_CURRENT invalidates the previous PendingIntent, so only the newest alarm can
    // deliver. Each touch pushes the deadline out: a touch at t+10 s moves the broadcast from t+30
    // s to t+40 s.
    alarmIntent = PendingIntent.getBroadcast(this, 4289, intent,
        PendingIntent.FLAG_CANCEL_CURRENT);
    // RTC_WAKEUP wakes the device. From API 19 on, set() is inexact, so 30 s is a minimum delay.
    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30 * 1000, alarmIntent);
  }

  private void cancelAlarm() {
    if (alarmIntent != null) {
      // Nothing to cancel if no alarm was ever scheduled.
      alarmIntent.cancel();
      if (alarmManager != null) {
        alarmManager.cancel(alarmIntent);
      }
    }
  }

  /**
   * Must run after windowManager is assigned, otherwise the trial path below returns false.
   */
  public boolean hasOverlayPermission() {
    // Prior to Marshmallow, the answer is always yes
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return true;
    }
    // On Oreo, we can use the Android method
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      return Settings.canDrawOverlays(this);
    }
    // On Marshmallow, use the Android method, then double-check with a trial
    if (Settings.canDrawOverlays(this)) {
      return true;
    }
    // Fall back on a last-ditch attempt to add a view
    try {
      // Reached only on API 23 to 26 when canDrawOverlays reports false. A zero-size, untouchable
      // view is added and removed at once, and any failure counts as no permission.
      if (windowManager == null) {
        return false;
      } else {
        View dummyView = new View(this);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            0,
            0,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSPARENT);
        dummyView.setLayoutParams(params);
        windowManager.addView(dummyView, params);
        windowManager.removeView(dummyView);
        return true;
      }
    } catch (Exception e) {
      log.error(e);
      return false;
    }
  }
}
