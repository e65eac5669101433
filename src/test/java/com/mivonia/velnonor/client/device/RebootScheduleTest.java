/*
 * Tests reboot scheduling through DeviceLifeCycleReceiver and ScatteredScheduler on Robolectric's
 * alarm manager. A CHECK_REBOOT_SCHEDULE broadcast must store the time and leave one alarm within
 * half an hour of it. Firing that alarm must put a reboot line in the su log. Clearing must remove
 * the alarm, the scheduler and the stored keys. Other tests sample the scheduler's random offset
 * and check that boot completion releases threads waiting on bootLock and launches BootActivity.
 */
package com.mivonia.velnonor.client.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.mivonia.utils.schedule.ScatteredScheduler;
import com.mivonia.velnonor.client.VelnonorApplication;
import com.mivonia.velnonor.client.init.BootActivity;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class RebootScheduleTest {

    /**
     * Half an hour in milliseconds (1 800 000): the largest allowed distance between an alarm and
     * the requested time.
     */
    private static final long WINDOW = 30 * 60 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    /**
     * The log of commands run through su. SU_LOG overrides the location; otherwise target/su.log
     * is found two directories above the first PATH entry.
     */
    private final File suLog = System.getenv("SU_LOG") != null ? new File(System.getenv("SU_LOG"))
            : new File(System.getenv("PATH").split(File.pathSeparator)[0], "../../target/su.log"); // stubs/bin first

    private void broadcast(Intent intent) {
        // setClass addresses the receiver explicitly, and idling the main looper runs its
        // onReceive before broadcast returns.
        app.sendBroadcast(intent.setClass(app, DeviceLifeCycleReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends CHECK_REBOOT_SCHEDULE as registration does and waits for the RebootThread to store it. */
    private ShadowAlarmManager.ScheduledAlarm check(long at) throws Exception {
        // Only the time of day is sent, e.g. "14:05:00"; the receiver chooses the date.
        String time = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(at);
        broadcast(new Intent("com.digitalpixel.client.device.CHECK_REBOOT_SCHEDULE").putExtra("rebootTime", time));
        // Polls for up to 100 × 50 ms = 5 s, since the time is stored off the test thread.
        for (int i = 0; i < 100 && !time.equals(VelnonorApplication.preferences.getString("scheduledReboot", null)); i++) Thread.sleep(50);
        assertEquals(time, VelnonorApplication.preferences.getString("scheduledReboot", null));
        List<ShadowAlarmManager.ScheduledAlarm> all = shadowOf(alarms).getScheduledAlarms();
        // Exactly one alarm is expected, so a later check has to replace the earlier alarm rather
        // than add a second one.
        assertEquals(1, all.size());
        return all.get(0);
    }

    private List<String> suLines() throws Exception {
        return suLog.exists() ? Files.readAllLines(suLog.toPath()) : java.util.Collections.<String>emptyList();
    }

    @Test
    public void scheduledRebootRunsDailyInItsWindowAndIsCleared() throws Exception {
        VelnonorApplication.preferences = null; // a receiver in a cold process
        // Rounded down to whole seconds because HH:mm:ss carries no milliseconds; e.g.
        // 12:00:00.734 becomes 12:00:00.000.
        long now = System.currentTimeMillis() / 1000 * 1000;
        long at = now + 3 * 3600 * 1000L; // the next occurrence of this time of day
        ShadowAlarmManager.ScheduledAlarm alarm = check(at);
        assertTrue("alarm " + (alarm.triggerAtTime - at) + " ms off", Math.abs(alarm.triggerAtTime - at) <= WINDOW);

        int before = suLines().size();
        // The listener is fired directly instead of advancing the clock, and the reboot line
        // appears only later, hence the polling below.
        alarm.onAlarmListener.onAlarm();
        List<String> lines = suLines();
        // Only lines added after "before" count, so a reboot line left in the log by an earlier
        // run cannot pass.
        for (int i = 0; i < 100 && !lines.subList(before, lines.size()).contains("reboot"); i++) {
            Thread.sleep(50);
            lines = suLines();
        }
        assertTrue(suLog.getCanonicalPath(), lines.subList(before, lines.size()).contains("reboot"));
        long last = VelnonorApplication.preferences.getLong("scheduledRebootLastTime", -1);
        // The stored last reboot time is no earlier than this run's start, so it was recorded by
        // this alarm.
        assertTrue(last >= now);

        // rebooted today already: a new time goes to tomorrow's day
        long at2 = now + 2 * 3600 * 1000L;
        Calendar today = Calendar.getInstance();
        Calendar day2 = Calendar.getInstance();
        day2.setTimeInMillis(at2);
        // If now+2h is still today, today's reboot has already happened and the alarm belongs 86
        // 400 000 ms later. If now+2h already falls on tomorrow, it stays as it is.
        long expected = day2.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) ? at2 + 24 * 3600 * 1000L : at2;
        ShadowAlarmManager.ScheduledAlarm daily = check(at2);
        assertTrue("daily alarm " + (daily.triggerAtTime - expected) + " ms off", Math.abs(daily.triggerAtTime - expected) <= WINDOW);

        // Clearing has to drop the alarm, the holder's scheduler and both stored preference keys.
        broadcast(new Intent("com.digitalpixel.client.device.CLEAR_REBOOT_SCHEDULE"));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertNull(VelnonorApplication.rebootSchedulerHolder.getScheduler());
        assertFalse(VelnonorApplication.preferences.contains("scheduledReboot"));
        assertFalse(VelnonorApplication.preferences.contains("scheduledRebootLastTime"));
    }

    @Test
    public void scatterStaysWithinHalfAnHourEitherSide() {
        long now = System.currentTimeMillis() / 1000 * 1000;
        // Six hours ahead keeps every scattered time, at most 30 minutes either side, well clear
        // of now.
        long at = now + 6 * 3600 * 1000L;
        String time = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(at);
        long min = Long.MAX_VALUE, max = Long.MIN_VALUE;
        // 300 new schedulers sample the random offset. The bounds below require both extremes to
        // reach past a quarter hour yet stay inside the window.
        for (int i = 0; i < 300; i++) {
            ScatteredScheduler scheduler = new ScatteredScheduler(app);
            assertTrue(scheduler.scheduleAt(time, () -> { }, false));
            long off = scheduler.getScheduledDate().getTime() - at;
            min = Math.min(min, off);
            max = Math.max(max, off);
            scheduler.cancel();
        }
        // the scheduler keeps the milliseconds of the moment it runs: up to a second more
        assertTrue("earliest " + min, min >= -WINDOW && min < -WINDOW / 2);
        assertTrue("latest " + max, max < WINDOW + 1000 && max > WINDOW / 2);
        // A time that does not parse is refused with false.
        assertFalse(new ScatteredScheduler(app).scheduleAt("3 o'clock", () -> { }, false));

        // scheduled again, an instance keeps only its latest alarm, which cancel removes
        ScatteredScheduler again = new ScatteredScheduler(app);
        again.scheduleAt(time, () -> { }, false);
        // Scheduling the same instance a second time replaces its earlier alarm, whatever the flag
        // passed.
        again.scheduleAt(time, () -> { }, true);
        List<ShadowAlarmManager.ScheduledAlarm> all = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, all.size());
        assertEquals(again.getScheduledDate().getTime(), all.get(0).triggerAtTime);
        again.cancel();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void bootCompletedWakesWaitersAndStartsDemo() throws Exception {
        VelnonorApplication.preferences = null; // not those of an earlier test's application
        VelnonorApplication.initPreferences(app);
        VelnonorApplication.preferences.edit().putString("runningMode", "DEMO").commit();
        // The static boot state has to start unbooted; otherwise the waiter would return at once
        // and prove nothing.
        assertTrue(DeviceLifeCycleReceiver.isNotBooted());
        // The waiter checks the flag under bootLock and waits on it, so it ends only if the
        // receiver sets the flag and notifies bootLock.
        Thread waiter = new Thread(() -> {
            synchronized (DeviceLifeCycleReceiver.bootLock) {
                while (DeviceLifeCycleReceiver.isNotBooted()) {
                    try {
                        DeviceLifeCycleReceiver.bootLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        waiter.start();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waiter.join(5000);
        // join is capped at 5 s, and a waiter still alive after it means no notification reached
        // it.
        assertFalse(waiter.isAlive());
        assertTrue(DeviceLifeCycleReceiver.isBooted());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        // With runningMode DEMO, boot completion is expected to have started BootActivity.
        assertEquals(BootActivity.class.getName(), started.getComponent().getClassName());
    }
}
