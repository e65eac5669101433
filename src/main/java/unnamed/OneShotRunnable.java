package unnamed;

/**
 * This class acts as a middle-man between a {@link android.os.Handler}, which
 * cannot call the task directly, expecting a {@link Runnable} instead,
 * and the {@link DelayedTask} which handles the need of a delayed
 * action.
 */
public class OneShotRunnable implements Runnable {

    /**
     * The reference to the task to be run.
     */
    private DelayedTask task;

    /**
     * Creates the runnable, using a delayed task.
     *
     * @param task a DelayedTask.
     */
    public OneShotRunnable(DelayedTask task) {
        this.task = task;
    }

    /**
     * Run task, if it's not null.
     */
    @Override
    public void run() {
        // Nothing reposts this runnable, so one scheduling gives exactly one execution. A null
        // task makes run do nothing.
        if (null != task) {
            task.execute();
        }
    }

}
