package com.mivonia.utils.schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.AsyncLogger;
import unnamed.LoggerConfig;

/** ScatteredScheduler.<br>
 * Schedules a task at a given time, randomly shifted by up to 30 minutes in either direction.
 */
public class ScatteredScheduler {

    private static final AsyncLogger logger = LoggerConfig.getLogger(ScatteredScheduler.class);

    /**
     * Only the time of day is parsed. The resulting Date has no meaningful day, so only its clock
     * fields are used.
     */
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);

    /** A scatter type interface without any inputs or return type.
     */
    public interface Task {
        /** Implements the scatter task.
         */
        void run();
    }

    /** AlarmReceiver.<br>
     * Handles call for version lower than Nougat
     */
    public static class AlarmReceiver extends BroadcastReceiver {

        /**
         * Maps a random id to its task, because only the id string travels in the Intent. Entries
         * are removed only by unregister, not after running.
         */
        private static final ConcurrentHashMap<String, Task> callbacks = new ConcurrentHashMap<>();

        public static String register(Task task) {
            String uid = UUID.randomUUID().toString();
            callbacks.put(uid, task);
            return uid;
        }

        public static void unregister(String uid) {
            callbacks.remove(uid);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String uid = intent.getStringExtra("uuid");
            if (uid != null) {
                Task task = callbacks.get(uid);
                if (task != null) {
                    task.run();
                }
            }
        }
    }

    /**
     * Each instance takes the next number as its PendingIntent request code, which keeps the
     * broadcasts of different instances apart.
     */
    private static int instanceCount = 0;

    private final int jobId;
    private final Context context;
    private final AlarmManager alarmManager;

    private PendingIntent pendingIntent;
    private String alarmUuid;
    private AlarmManager.OnAlarmListener alarmListener;
    private Date scheduledDate;

    public ScatteredScheduler(Context context) {
        this.context = context;
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.jobId = ++ instanceCount;
    }

    /**
     * Schedules the task at the given time of day.
     * @param timeToString Format is "HH:mm:ss"; the actual time is randomly shifted by up to +/- 30 minutes.
     * @param runnable The runnable instance object implementation, {@link Task}
     * @param daily if true the job is scheduled the next day at the same time.
     * @return true if scheduled.
     */
    public boolean scheduleAt(String timeToString, Task runnable, boolean daily) {
        try {
            Date timeTo = timeFormat.parse(timeToString);
            Calendar parser = Calendar.getInstance();
            parser.setTime(timeTo);

            Calendar cal = Calendar.getInstance();
            // Moves the date to tomorrow before the clock time is applied. schedule() may still
            // add another day.
            if (daily) {
                cal.add(Calendar.DATE, 1);
            }

            // Only hour, minute and second are copied from the parsed time. The date comes from
            // cal.
            cal.set(Calendar.HOUR_OF_DAY, parser.get(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, parser.get(Calendar.MINUTE));
            cal.set(Calendar.SECOND, parser.get(Calendar.SECOND));

            schedule(cal.getTimeInMillis(), runnable);

            return true;
        } catch (ParseException e) {
            logger.error("Error parsing time, unable to make scheduling.", e);
            return false;
        }
    }

    /**
     * Schedules the specified task at the specified time in millis.
     * @param schedule The time in millis in which the task should be scheduled.
     * @param task the task to be scheduled.
     */
    public void schedule(long schedule, Task task) {
        long whenMillis = scatter(schedule);
        // When the scattered time is not in the future, the alarm moves one calendar day later at
        // the same clock time.
        if (whenMillis - 3600 <= System.currentTimeMillis()) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(whenMillis);
            cal.add(Calendar.DAY_OF_MONTH, 1);

            whenMillis = cal.getTimeInMillis();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // With a null handler the listener runs on the main thread. The listener is kept so
            // cancel() can remove it, and so a new schedule replaces the alarm of an earlier one.
            if (alarmListener != null) {
                alarmManager.cancel(alarmListener);
            }
            alarmManager.set(AlarmManager.RTC_WAKEUP, whenMillis, ScatteredScheduler.class.getName(),
                    alarmListener = task::run, null);
        } else {
            alarmUuid = AlarmReceiver.register(task);

            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.putExtra("uuid", alarmUuid);
            // FLAG_CANCEL_CURRENT replaces an earlier pending intent with the same jobId, so an
            // instance has at most one live broadcast alarm.
            pendingIntent = PendingIntent.getBroadcast(context, jobId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.set(AlarmManager.RTC_WAKEUP, whenMillis, pendingIntent);
        }

        scheduledDate = new Date(whenMillis);

        logger.debug("Job scheduled to " + scheduledDate.toString());
    }

    /**
     * Cancels the schedule if any.
     */
    public void cancel() {
        // Both mechanisms are checked, because the SDK level at scheduling time decided which one
        // was used.
        if (pendingIntent != null) {
            pendingIntent.cancel();
            alarmManager.cancel(pendingIntent);
        }

        if (alarmListener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            alarmManager.cancel(alarmListener);
        }

        if (alarmUuid != null) {
            AlarmReceiver.unregister(alarmUuid);
        }
    }

    /**
     * Returns the scheduled date-time of the subsequent call, NULL shall be returned if no scheduling has been made.
     * @return The scheduled date-time if any otherwise null.
     */
    public Date getScheduledDate() {
        return scheduledDate;
    }

    /** Scatters the given time by a random offset of up to 30 minutes around it.
     * @param millis The time in millis to be scattered.
     * @return The scattered time.
     */
    private long scatter(long millis) {
        Random rand = new Random();
        // nextInt(3601) yields 0..3600. Subtracting 1800 gives -1800..1800 seconds, which is
        // ±1,800,000 ms or ±30 minutes. Example: a draw of 2600 shifts the time by +800 s.
        return millis + (rand.nextInt(3601) - 1800) * 1000;
    }
}
