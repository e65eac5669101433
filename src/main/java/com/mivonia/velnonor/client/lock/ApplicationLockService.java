package com.mivonia.velnonor.client.lock;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.WindowManager;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.digitalpixel.client.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import unnamed.AsyncLogger;
import unnamed.LoggerConfig;
import unnamed.PinLockLayout;
import unnamed.PinUtils;

/**
 * The {@link ApplicationLockService} class is responsible for monitoring and locking
 * other applications.
 */
@SuppressWarnings("WeakerAccess")
public class ApplicationLockService extends Service
{
	
	public interface OverlayController
	{
		void hideOverlay();
	}
	
	/**
	 * Bound, never started, by the outer service with BIND_AUTO_CREATE, so it lives only while
	 * that binding lasts. State is shared through the outer class's static fields.
	 */
	public static class PinLockService extends Service implements OverlayController
	{
		private static final AsyncLogger logger = LoggerConfig.getLogger(ApplicationLockService.class);
		private ConstraintLayout overlayView;
		private PinLockView pinLockView;
		private IndicatorDots indicatorDots;
		private WindowManager windowManager;
		private WindowManager.LayoutParams layoutParams;
		private String pin = "0000";
		
		private final IBinder binder = new PinLockBinder();
		
		@Override
		public void onCreate()
		{
			super.onCreate();
			logger.debug("onCreate-Begin");
			
			// unlocked is static in the outer class. If it is already set, the service runs
			// without any overlay.
			if (!unlocked)
			{
				// Set before the overlay is added so the polling loop does not bind a second time
				// on its next tick.
				screenBlocked = true;
				logger.debug("Screen blocking enabled.");
				
				overlayView = new PinLockLayout(this, this);
				overlayView.setBackgroundColor(Color.BLACK);
				
				pinLockView = overlayView.findViewById(R.id.pin_lock_view);
				indicatorDots = overlayView.findViewById(R.id.indicator_dots);
				indicatorDots.setIndicatorType(2);
				
				pinLockView.attachIndicatorDots(indicatorDots);
				pinLockView.setPinLength(4);
				// Entered PINs arrive through onComplete(String). The comparison holds pinLock so
				// that setPin, called from the polling thread, cannot replace the PIN during the check.
				pinLockView.setPinLockListener(new PinLockListener()
								{
									@Override
									public void onComplete(String enteredPin)
									{
										synchronized (pinLock)
										{
											// The next polling tick sees unlocked with
											// screenBlocked set and unbinds. That destroys this
											// bound-only service and fades the overlay out.
											if (enteredPin.equalsIgnoreCase(pin))
											{ unlocked = true; }
											else onWrongPin();
										}
									}
									
									@Override public void onPinChange(int pinLength, String intermediatePin) {}
									@Override public void onEmpty() {}
								});
				
				// view display
				windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				// TYPE_APPLICATION_OVERLAY is required from O on; older levels use TYPE_PHONE.
				// FLAG_NOT_FOCUSABLE is absent, so the window takes focus and key input.
				layoutParams = new WindowManager.LayoutParams(
								WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
								Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
								WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT
				);
				
				layoutParams.gravity = Gravity.CENTER;
				windowManager.addView(overlayView, layoutParams);
				overlayView.bringToFront();
				
				// show overlay
				ObjectAnimator animator = ObjectAnimator.ofFloat(overlayView, "alpha", 0, .75f);
				animator.setDuration(500);
				animator.start();
			}
			
			logger.debug("onCreate-End");
		}
		
		@Override
		public void onDestroy()
		{
			logger.debug("onDestroy-Begin");
			
			removeOverlay();
			super.onDestroy();
			
			logger.debug("onDestroy-End");
		}
		
		@Nullable
		@Override
		public IBinder onBind(Intent intent)
		{
			unlocked = false;
			
			String unlockPin = intent.getStringExtra("unlockPin");
			// A null extra means the app was locked with the default PIN, so the current PIN
			// (initially "0000") is kept.
			if (unlockPin != null && !pin.equals(unlockPin)) setPin(unlockPin);
			return binder;
		}
		
		public synchronized String getPin()
		{
			return pin;
		}
		
		/**
		 * Throws IllegalArgumentException unless the PIN is exactly four digits.
		 */
		public void setPin(String pin)
		{
			if (!isValidPin(pin)) throw new IllegalArgumentException("Unable to set unlock pin.");
			
			synchronized (pinLock)
			{
				this.pin = pin;
				logger.info("Unlock pin modified.");
			}
		}
		
		public void onWrongPin()
		{
			pinLockView.resetPinLockView();
			shake();
		}
		
		public void shake()
		{
			// Damped sine with three full swings (sin(6πt)), decaying to e^-2 ≈ 0.135 of full size
			// at the end. The value is 0 at t=0 and t=1, so the view ends where it started. The
			// first peak is at t=1/12: 1 × e^(-1/6) ≈ 0.85, so about 68 px of the 80.
			TimeInterpolator shake = input -> (float) (Math.sin(2.0f * 3 * input * Math.PI) * Math.exp(-input * 2));
			pinLockView.animate().xBy(-80).setInterpolator(shake).setDuration(300).start();
		}
		
		public static boolean isValidPin(String pin)
		{
			// Without UNICODE_CHARACTER_CLASS, \d matches ASCII 0-9 only. Null is rejected.
			return pin != null && pinPattern.matcher(pin).matches();
		}
		
		/**
		 * method to remove an overlay from the current view
		 */
		private void removeOverlay()
		{
			// overlayView stays null when the service was created while unlocked. In that case
			// nothing is faded or removed.
			if (overlayView != null && windowManager != null)
			{
				// hide overlay
				ObjectAnimator animator = ObjectAnimator.ofFloat(overlayView, "alpha", .75f, 0);
				animator.setDuration(500);
				animator.addListener(new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd(Animator animation)
					{
						// Checked again because the fade may run twice (hideOverlay and
						// onDestroy), and removeView on a detached view throws. screenBlocked is
						// cleared only when the view is really gone.
						if (overlayView != null && windowManager != null && overlayView.isAttachedToWindow())
						{
							windowManager.removeView(overlayView);
							screenBlocked = false;
						}
						
						super.onAnimationEnd(animation);
					}
				});
				
				animator.start();
				logger.debug("Screen blocking disabled.");
			}
		}
		
		@Override
		public void hideOverlay()
		{
			removeOverlay();
		}
		
		class PinLockBinder extends Binder
		{
			PinLockService getService()
			{ return PinLockService.this; }
		}
	}
    
    private ScheduledExecutorService scheduler;
    private PinLockService pinService;
	
	private final ServiceConnection connection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// pinService and bound are set only for this service's own binder type.
			if (service instanceof PinLockService.PinLockBinder)
			{
				PinLockService.PinLockBinder binder = (PinLockService.PinLockBinder) service;
				pinService = binder.getService();
				bound = true;
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			if (bound)
			{
				unbindService(connection);
				bound = false;
			}
		}
	};
	private boolean bound = false;
	
	
    // states
    private static boolean screenBlocked;
    private static boolean unlocked;
    private static boolean appLocked;
	private static boolean reflectionFailed;
	
	private static final AsyncLogger logger = LoggerConfig.getLogger(ApplicationLockService.class);
	private static final Object pinLock = new Object();
	private static final Pattern pinPattern = Pattern.compile("\\d{4}");
	/**
	 * Keys are lower-cased package names. A null value means the default PIN: whatever PIN the
	 * PinLockService already holds.
	 */
	private static final Map<String, String> lockedApps = new HashMap<>();
	
	/**
	 * Start of the next usage-stats window. The first query covers the time since the class was
	 * loaded.
	 */
	private static long lastQueryTime = System.currentTimeMillis();
	
	private Field processStateField;
    
    @Override
    public void onCreate()
    {
        super.onCreate();
	    logger.debug("onCreate-Begin");

        // show foreground notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Intent startIntent = new Intent(this, ApplicationLockService.class);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, startIntent, 0);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null)
            {
                NotificationCompat.Builder notification = new NotificationCompat.Builder(this, createChannel(notificationManager))
                        .setOngoing(true)
                        .setContentTitle(getString(R.string.service_notification))
                        .setPriority(Notification.PRIORITY_MIN)
                        .setContentIntent(pendingIntent)
                        .setCategory(Notification.CATEGORY_SERVICE);

                // Posted only when the NotificationManager is available.
                startForeground(1, notification.build());
            }
        }

        unlocked = false;

        scheduler = Executors.newSingleThreadScheduledExecutor();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            // determine current running application process
            UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            // Reused on every tick. Keyed by last-used time, so of two stats with equal times the
            // later one in the list wins. lastKey() is the most recent.
            SortedMap<Long, UsageStats> runningTasks = new TreeMap<>();
	        scheduler.scheduleAtFixedRate(() ->
	        {
		        // Once the overlay of an entered PIN is gone, polling goes on without binding, so
		        // that leaving the unlocked app locks again.
		        if (!unlocked || !screenBlocked)
		        {
			        // retrieve usage stats
			        List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, lastQueryTime, (lastQueryTime = System.currentTimeMillis()));
			        // An empty result leaves the lock state and the binding unchanged for this
			        // tick.
			        if (stats != null && stats.size() > 0)
			        {
				        UsageStats currentAppStats;
				        if (stats.size() > 1)
				        {
					        // sort by most recently used
					        runningTasks.clear();
					        for (UsageStats stat : stats)
						        runningTasks.put(stat.getLastTimeUsed(), stat);

					        currentAppStats = runningTasks.get(runningTasks.lastKey());
				        }
				        else currentAppStats = stats.get(0);

				        appLocked = lockedApps.containsKey(currentAppStats.getPackageName().toLowerCase());
				        // When already bound, only the PIN is refreshed. Switching between two
				        // locked apps with different PINs then needs no rebind.
				        if (appLocked && bound)
				        {
					        String pin = lockedApps.get(currentAppStats.getPackageName().toLowerCase());
					        if (pin != null && !pin.equals(pinService.getPin()))
					        {
						        pinService.setPin(pin);
					        }
				        }
				        else if (appLocked && !unlocked && !screenBlocked && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)))
				        {
					        // display overlay as soon as an application is in foreground
					        Intent serviceIntent = new Intent(this, PinLockService.class);
					        serviceIntent.putExtra("unlockPin", lockedApps.get(currentAppStats.getPackageName().toLowerCase()));
					        bindService(serviceIntent, connection, BIND_AUTO_CREATE);
				        }
				        // Also unbinds when the overlay was already hidden by Back, so that the
				        // next locked app binds again and gets a new overlay.
				        else if (!appLocked && (screenBlocked || bound))
				        {
					        unbindService(connection);
					        bound = false;
				        }
				        // An app that is not locked in front ends the unlock.
				        if (!appLocked) unlocked = false;
			        }
		        }
		        else if (screenBlocked)
		        {
			        unbindService(connection);
			        bound = false;
		        }
	        }, 0, 1000, TimeUnit.MILLISECONDS);
        }
        else
        {
	        try
	        {
		        // processState is a hidden field, so it is read through reflection.
		        processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
	        }
	        catch (NoSuchFieldException ignored)
	        { }
	        
	        // retrieve running processes
	        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            scheduler.scheduleAtFixedRate(() ->
	        {
		        // Once the overlay of an entered PIN is gone, polling goes on without binding, so
		        // that leaving the unlocked app locks again.
		        if (!unlocked || !screenBlocked)
		        {
			        List<ActivityManager.RunningAppProcessInfo> results = manager.getRunningAppProcesses();
			        if (results != null)
			        {
				        appLocked = false;
				        reflectionFailed = false;
				        // Each tick starts with no top process.
				        String topRunningProcess = null;
				
				        for (ActivityManager.RunningAppProcessInfo processInfo : results)
				        {
					        // Only foreground processes with no stated importance reason are
					        // candidates for the top activity.
					        if (processInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && processInfo.importanceReasonCode == RunningAppProcessInfo.REASON_UNKNOWN)
					        {
						        try
						        {
							        // 2 is the hidden process state of the top activity
							        if (processStateField.getInt(processInfo) == 2)
							        {
								        appLocked = lockedApps.containsKey(processInfo.processName.toLowerCase());
								        topRunningProcess = processInfo.processName.toLowerCase();
								        break;
							        }
						        }
						        catch (IllegalAccessException e)
						        { reflectionFailed = true; }
					        }
				        }
				        
				        // If reading the hidden field failed, the first process in the list is
				        // taken as the top one.
				        if (reflectionFailed)
				        {
					        topRunningProcess = results.get(0).processName.toLowerCase();
					        appLocked = lockedApps.containsKey(topRunningProcess);
				        }
				
				        if (appLocked && bound)
				        {
					        String pin = lockedApps.get(topRunningProcess);
					        if (pin != null && !pin.equals(pinService.getPin()))
					        {
						        pinService.setPin(pin);
					        }
				        }
				
				        // This branch runs only below API 22, where Settings.canDrawOverlays does
				        // not exist.
				        if (appLocked && !unlocked && !screenBlocked)
				        {
					        // display overlay as soon as an application is in foreground
					        Intent serviceIntent = new Intent(this, PinLockService.class);
					        serviceIntent.putExtra("unlockPin", lockedApps.get(topRunningProcess));
					        bindService(serviceIntent, connection, BIND_AUTO_CREATE);
				        }
				        // Also unbinds when the overlay was already hidden by Back, so that the
				        // next locked app binds again and gets a new overlay.
				        else if (!appLocked && (screenBlocked || bound))
				        {
					        unbindService(connection);
					        bound = false;
				        }
				        // An app that is not locked in front ends the unlock.
				        if (!appLocked) unlocked = false;
			        }
		        }
		        else if (screenBlocked)
		        {
			        unbindService(connection);
			        bound = false;
		        }
	        }, 0, 1000, TimeUnit.MILLISECONDS);
        }
		
		logger.debug("onCreate-End");
    }
    
    @RequiresApi(Build.VERSION_CODES.O)
    private String createChannel(NotificationManager notificationManager)
    {
        NotificationChannel notificationChannel = new NotificationChannel(
                "ApplicationLockServiceNotification",
                ApplicationLockService.class.getName(),
                NotificationManager.IMPORTANCE_MIN);

        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        notificationManager.createNotificationChannel(notificationChannel);

        // Must match the channel id created above.
        return "ApplicationLockServiceNotification";
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Every start command re-arms locking, even one that only changes the lock list.
		unlocked = false;
		if (intent != null)
		{
			String action = intent.getAction();
			if (action != null)
			{
				switch (action)
				{
					case "com.digitalpixel.client.lock.ApplicationLockService.STOP_SERVICE":
					{
						stopSelf();
						return START_NOT_STICKY;
					}
					case "com.digitalpixel.client.lock.ApplicationLockService.ADD_APPLICATION_LOCK":
					{
						ArrayList<String> applicationIds = intent.getStringArrayListExtra("packageName");
						if (!applicationIds.isEmpty())
						{
							for (String applicationId : applicationIds)
							{
								// The same unlockPin extra applies to every package in the list.
								String pin = intent.getStringExtra("unlockPin");
								// A duplicate only logs a warning. The entry is still overwritten
								// below.
								if (lockedApps.containsKey(applicationId.toLowerCase()) && PinUtils.isSamePin(lockedApps.get(applicationId.toLowerCase()), pin))
								{
									logger.warn("Application " + applicationId + " is already locked with the same PIN.");
								}
								if (PinLockService.isValidPin(pin))
								{
									logger.debug("Locking application " + applicationId + " with PIN\u2026");
									lockedApps.put(applicationId.toLowerCase(), pin);
								}
								else
								{
									logger.debug("Locking application " + applicationId + " with default PIN\u2026");
									lockedApps.put(applicationId.toLowerCase(), null);
								}
							}
						}
						else
						{
							// An empty list with nothing locked stops the service.
							if (lockedApps.isEmpty())
							{
								stopSelf();
								return START_NOT_STICKY;
							}
						}
						break;
					}
					case "com.digitalpixel.client.lock.ApplicationLockService.REMOVE_APPLICATION_LOCK":
					{
						ArrayList<String> applicationIds = intent.getStringArrayListExtra("packageName");
						if (!applicationIds.isEmpty())
						{
							for (String applicationId : applicationIds)
							{
								lockedApps.remove(applicationId.toLowerCase());
								// Stops as soon as the map becomes empty. Any remaining ids would
								// have nothing left to remove.
								if (lockedApps.isEmpty())
								{
									stopSelf();
									return START_NOT_STICKY;
								}
							}
						}
						break;
					}
					case "com.digitalpixel.client.lock.ApplicationLockService.CLEAR_APPLICATION_LOCKS":
					{
						lockedApps.clear();
						stopSelf();
						return START_NOT_STICKY;
					}
				}
			}
		}

        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
	    logger.debug("onDestroy-Begin");
        // Polling is stopped first so no tick binds again during teardown.
        if (scheduler != null) scheduler.shutdownNow();
        // lockedApps is static and would otherwise carry over into a new instance in the same
        // process.
        lockedApps.clear();
        if (bound)
        {
	        unbindService(connection);
	        bound = false;
        }
        super.onDestroy();
	    logger.debug("onDestroy-End");
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent)
    {
        // no need for a binder
        return null;
    }
}
