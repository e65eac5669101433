package unnamed;

import android.os.Handler;

/**
 * This class acts as a middle-man between an {@link Handler}, which
 * cannot call the task directly, expecting a {@link Runnable} instead,
 * and the {@link PeriodicTask} which handles the need of a periodically
 * repeated action.
 */
public class PeriodicRunnable implements Runnable {

    /**
     * The reference to the handler used to post and re-post this
     * runnable, in a periodical manner.
     */
    private Handler handler;

    /**
     * The reference to the task to be executed periodically.
     */
    private PeriodicTask task;

    /**
     * Creates the runnable, using a handler and a periodic task.
     *
     * @param handler a handler which posts the current periodic runnable.
     * @param task a PeriodicTask.
     */
    public PeriodicRunnable(Handler handler, PeriodicTask task) {
        this.handler = handler;
        this.task = task;
    }

    /**
     * The execute method for a PeriodicTask is not called if the
     * class fields are 'null'. Otherwise, execute it, schedule
     * this runnable for the next run after the avaiable interval
     * that is defined within the task object.
     */
    @Override
    public void run() {

        if (null != handler && null != task) {
            task.execute();
            // The repost happens after execute returns, so the interval runs from the end of one
            // execution to the start of the next. Example: interval 1000 and a 200 ms execute give
            // starts 1200 apart. If execute throws, no repost happens.
            handler.postDelayed(this, task.getIntervalMillis());
        }

    }

}
