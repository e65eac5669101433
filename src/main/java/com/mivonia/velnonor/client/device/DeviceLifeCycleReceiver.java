/*
 * Reacts to system broadcasts to track boot and shutdown and to keep an automatic reboot
 * scheduled. Boot completion sets a static flag, wakes threads waiting on bootLock and, in DEMO
 * running mode, opens BootActivity. Minute ticks, clock changes and the custom check action start
 * a RebootThread, which picks a reboot time from its argument or the scheduledReboot preference
 * and installs a ScatteredScheduler in VelnonorApplication.rebootSchedulerHolder; the custom clear
 * action cancels it. The static rebootScheduled flag, the holder and the preferences form the
 * shared state that stops each minute tick from scheduling again.
 */
package com.mivonia.velnonor.client.device;

import org.apache.commons.lang3.time.DateUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.mivonia.utils.schedule.ScatteredScheduler;
import com.mivonia.utils.shell.ShellProcess;
import com.mivonia.velnonor.client.VelnonorApplication;
import com.mivonia.velnonor.client.init.BootActivity;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

import unnamed.AsyncLogger;
import unnamed.LoggerConfig;
import unnamed.ShellCommand;
import unnamed.SystemUtils;

public class DeviceLifeCycleReceiver extends BroadcastReceiver {

	private static final AsyncLogger log = LoggerConfig.getLogger(DeviceLifeCycleReceiver.class);

	/**
	 * Only null (not yet known) or true is ever stored here.
	 */
	private static Boolean bootCompleted;
	public static boolean shuttingDown;
	/**
	 * Notified once boot completes, for any thread waiting on it.
	 */
	public static final Object bootLock = new Object();

	private static RebootThread rebootThread;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null)
			return;
		// In a process started for this broadcast nothing has set the preferences yet.
		VelnonorApplication.initPreferences(context);
		switch (action) {
			case Intent.ACTION_BOOT_COMPLETED:
				log.info("Device boot completed.");
				bootCompleted = true;
				synchronized (bootLock) {
					bootLock.notifyAll();
				}
				VelnonorApplication.initPreferences(context);
				if (VelnonorApplication.preferences.getString("runningMode", "").equals("DEMO")) {
					Intent bootIntent = new Intent(context, BootActivity.class);
					// NEW_TASK is needed to start an activity from a receiver context.
					bootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(bootIntent);
				}
				break;
			case Intent.ACTION_SHUTDOWN:
				log.info("Shutdown broadcast received.");
				shuttingDown = true;
				break;
			case Intent.ACTION_TIME_TICK:
				// Each minute, a RebootThread runs only if nothing is scheduled and no earlier
				// thread is still running.
				if (!RebootThread.rebootScheduled) {
					if (rebootThread == null || rebootThread.isInterrupted() || !rebootThread.isAlive()) {
						rebootThread = new RebootThread(context);
						rebootThread.start();
					}
				}
				break;
			case Intent.ACTION_TIME_CHANGED:
				// A clock change can make the scheduled time stale, so a new thread re-checks it
				// even when a reboot is already scheduled.
				if (rebootThread != null && rebootThread.isAlive())
					rebootThread.interrupt();
				rebootThread = new RebootThread(context);
				rebootThread.start();
				break;
			case "com.digitalpixel.client.device.CHECK_REBOOT_SCHEDULE":
				String rt = intent.getStringExtra("rebootTime");
				// Without a rebootTime extra the action is ignored. Otherwise a running thread is
				// interrupted and rebootScheduled is cleared before a thread with the given time
				// starts.
				if (rt != null) {
					if (rebootThread != null && rebootThread.isAlive()) {
						rebootThread.interrupt();
						rebootThread = null;
						RebootThread.rebootScheduled = false;
					}
					rebootThread = new RebootThread(context, rt);
					rebootThread.start();
				}
				break;
			case "com.digitalpixel.client.device.CLEAR_REBOOT_SCHEDULE":
				log.debug("Removing automatic reboot schedule\u2026");
				ScatteredScheduler scheduler = VelnonorApplication.rebootSchedulerHolder.getScheduler();
				if (scheduler != null) {
					scheduler.cancel();
					RebootThread.rebootScheduled = false;
					VelnonorApplication.rebootSchedulerHolder.setScheduler(null);
				}
				// The stored time and the last-reboot stamp are removed even when no scheduler was
				// held, so later ticks find nothing to schedule.
				VelnonorApplication.preferences.edit()
						.remove("scheduledReboot")
						.remove("scheduledRebootLastTime")
						.apply();
				break;
			default:
				break;
		}
	}

	/**
	 * Until the boot broadcast arrives, 30000 ms of uptime counts as booted; for example, at 45 s
	 * the flag becomes true.
	 */
	public static boolean isBooted() {
		if (DeviceLifeCycleReceiver.bootCompleted == null && SystemClock.elapsedRealtime() >= 30000)
			DeviceLifeCycleReceiver.bootCompleted = true;
		return DeviceLifeCycleReceiver.bootCompleted != null && DeviceLifeCycleReceiver.bootCompleted;
	}

	/**
	 * Returns the inverse of isBooted, with the same 30 s fallback.
	 */
	public static boolean isNotBooted() {
		if (DeviceLifeCycleReceiver.bootCompleted == null && SystemClock.elapsedRealtime() >= 30000)
			DeviceLifeCycleReceiver.bootCompleted = true;
		return DeviceLifeCycleReceiver.bootCompleted == null || !DeviceLifeCycleReceiver.bootCompleted;
	}

	public static class RebootThread extends Thread implements Runnable {
		private final WeakReference<Context> contextRef;
		private String rebootTime;
		/**
		 * Shared by every thread and by the receiver; becomes true once a scheduler is installed.
		 */
		static volatile boolean rebootScheduled;

		RebootThread(Context context) {
			super(SystemUtils.getTag(RebootThread.class));
			// Held weakly so the thread does not keep the context alive; if the context is gone,
			// nothing is scheduled.
			this.contextRef = new WeakReference<>(context);
			this.rebootTime = "";
		}

		RebootThread(Context context, String time) {
			super(SystemUtils.getTag(RebootThread.class));
			this.contextRef = new WeakReference<>(context);
			rebootTime = time;
		}

		@Override
		public void run() {
			String tmpRT = VelnonorApplication.preferences.getString("scheduledReboot", "");
			// A given time that equals the stored one and is already scheduled needs no work, so
			// it is cleared.
			if (!this.rebootTime.isEmpty() && !tmpRT.isEmpty() && this.rebootTime.equals(tmpRT) && rebootScheduled)
				this.rebootTime = "";
			else if (!tmpRT.isEmpty()) {
				// With nothing scheduled, a given time takes priority over the stored one.
				if (!rebootScheduled)
					this.rebootTime = this.rebootTime.isEmpty() ? tmpRT : this.rebootTime;
				else {
					ScatteredScheduler currentRebootTask = VelnonorApplication.rebootSchedulerHolder.getScheduler();
					Calendar nextDay = Calendar.getInstance();
					nextDay.add(Calendar.DATE, 1);
					if (currentRebootTask != null) {
						Date rebootD = currentRebootTask.getScheduledDate();
						// && binds tighter than ||, so a missing date alone picks the stored time.
						// Otherwise the stored time is picked only when no time was given, because
						// nextDay is one day ahead of now and so makes the date tests true.
						if (rebootD == null || (!DateUtils.isSameDay(rebootD, new Date()) || !DateUtils.isSameDay(nextDay.getTime(), new Date()) || !rebootD.before(new Date())) && this.rebootTime.isEmpty())
							this.rebootTime = tmpRT;
					} else
						this.rebootTime = tmpRT;
				}
			}
			// An empty rebootTime here, for example when there is no stored time and none was
			// given, leaves the current schedule untouched.
			if (!this.rebootTime.isEmpty()) {
				Context context = this.contextRef.get();
				if (context != null) {
					log.debug("Scheduling automatic reboot\u2026");
					ScatteredScheduler rebootScheduler = new ScatteredScheduler(context);
					long lastRebootTime = VelnonorApplication.preferences.getLong("scheduledRebootLastTime", -1);
					// The last argument tells the scheduler whether the last scheduled reboot,
					// from the scheduledRebootLastTime stamp, already happened today; -1 means
					// there was none.
					boolean scheduled = rebootScheduler.scheduleAt(this.rebootTime, () -> {
						// commit() writes the stamp synchronously, before the reboot command runs.
						VelnonorApplication.preferences.edit().putLong("scheduledRebootLastTime", System.currentTimeMillis()).commit();
						new ShellProcess(new ShellCommand("reboot")).setTimeout(15)
								.build().setFailureListener(() -> log.warn("Error occurred during scheduled reboot."))
								.start();
					}, lastRebootTime != -1 && DateUtils.isSameDay(new Date(System.currentTimeMillis()), new Date(lastRebootTime)));
					// Only a successful schedule replaces the held scheduler, cancelling the old
					// one first. It also stores the time so that later runs can compare against
					// it.
					if (scheduled) {
						ScatteredScheduler currentRebootTask = VelnonorApplication.rebootSchedulerHolder.getScheduler();
						if (currentRebootTask != null) {
							currentRebootTask.cancel();
							VelnonorApplication.rebootSchedulerHolder.setScheduler(null);
						}
						VelnonorApplication.rebootSchedulerHolder.setScheduler(rebootScheduler);
						VelnonorApplication.preferences.edit()
								.putString("scheduledReboot", this.rebootTime)
								.apply();
						rebootScheduled = true;
						log.debug("Device reboot scheduled.");
					}
				}
			}
		}
	}

}
