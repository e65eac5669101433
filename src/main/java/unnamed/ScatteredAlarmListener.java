/*
 * Adapts a ScatteredScheduler.Task to an AlarmManager alarm callback: create wraps the task, and
 * onAlarm runs it directly each time the alarm fires.
 */
package unnamed;

import android.app.AlarmManager;

import com.mivonia.utils.schedule.ScatteredScheduler;

public final class ScatteredAlarmListener implements AlarmManager.OnAlarmListener {

    private final ScatteredScheduler.Task task;

    private ScatteredAlarmListener(final ScatteredScheduler.Task task) {
        this.task = task;
    }

    public static AlarmManager.OnAlarmListener create(final ScatteredScheduler.Task task) {
        return new ScatteredAlarmListener(task);
    }

    @Override
    public void onAlarm() {
        task.run();
    }

}
