package unnamed;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A task scheduler for either postponed single execution or for
 * periodically repeated execution of tasks, which are run on the
 * scheduler's own handler thread. The thread quits when the last
 * scheduled task is cancelled.
 */
public class TaskScheduler extends HandlerThread {

    /**
     * The singleton instance of the task scheduler.
     */
    private static TaskScheduler instance;

    /**
     * The handler used to post runnables to be executed, under the
     * thread of the task scheduler.
     */
    private static Handler handler;

    /**
     * A simple flag used to tell whether the thread was started or not.
     */
    private static volatile boolean started;

    /**
     * Lock for the singleton instance.
     */
    private static final Object lock = new Object();

    /**
     * The scheduled runnables, by task id.
     */
    private Map<String, Runnable> tasks;


    /**
     * The only available constructor.
     */
    private TaskScheduler() {
        super(SystemUtils.getTag(TaskScheduler.class));
        this.tasks = new HashMap<>();
    }

    /**
     * Starts the handler thread and sets the started flag on true.
     */
    @Override
    public synchronized void start() {
        // getLooper() blocks until the thread has prepared its looper, so the handler can only be
        // built after super.start().
        super.start();
        handler = new Handler(instance.getLooper());
        started = true;
    }

    /**
     * Begins the handler thread, if not started, and returns the instance.
     *
     * @return the singleton instance of the task scheduler.
     */
    public static TaskScheduler getInstance() {
        // A HandlerThread cannot be started again after it quits. When the last task has been
        // cancelled, started is false and a new scheduler is built here.
        if (null == instance) {
            synchronized (lock) {
                if (null == instance) {
                    instance = new TaskScheduler();
                    instance.start();
                }
            }
        }
        else if (!started) {
            synchronized (lock) {
                if (null != instance && !started) {
                    instance = new TaskScheduler();
                    instance.start();
                }
            }
        }
        return instance;
    }

    /**
     * Receives a task and schedules it to be executed with the available
     * interval.
     *
     * @param task a task to be run.
     * @return the alias (or UUID) for the task.
     */
    public synchronized String schedule(Task task) {
        // Every call returns a fresh random id. A task that is neither periodic nor delayed still
        // gets an id but is never posted or tracked. Null is returned only when there is no
        // handler.
        String taskId = UUID.randomUUID().toString();

        Runnable runnable = null;
        if (null != handler) {
            if (task instanceof PeriodicTask) {
                runnable = new PeriodicRunnable(handler, (PeriodicTask) task);
                handler.postDelayed(runnable, 0);
            }
            else if (task instanceof DelayedTask) {
                runnable = new OneShotRunnable((DelayedTask) task);
                handler.postDelayed(runnable, ((DelayedTask) task).getDelayMillis());
            }

            if (null != tasks && null != runnable) {
                tasks.put(taskId, runnable);
            }

            return taskId;
        }

        return null;
    }

    /**
     * Cancels a running task.
     *
     * @param taskId the alias (or UUID) for the task to be cancelled.
     */
    public synchronized void cancel(String taskId) {
        // Unknown ids are ignored. One-shot entries stay in the map after running, so the thread
        // keeps going until every returned id has been cancelled.
        if (!tasks.isEmpty() && tasks.containsKey(taskId)) {
            handler.removeCallbacks(tasks.get(taskId));
            tasks.remove(taskId);

            if (tasks.isEmpty()) {
                // Queued callbacks are dropped before quitting, so no pending task runs after the
                // last cancel.
                handler.removeCallbacksAndMessages(null);
                quitSafely();
                started = false;
            }
        }
    }

}
