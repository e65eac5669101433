package unnamed;

/**
 * An abstract class that provides a way to schedule the task to be
 * run only once, after a delay. It is run through the
 * {@link TaskScheduler}.
 */
public abstract class DelayedTask extends Task {

    /**
     * The delay interval, in milliseconds.
     */
    private int delayMillis;

    /**
     * Getter for retrieving the defined delay interval.
     *
     * @return the interval in milliseconds.
     */
    public int getDelayMillis() {
        // Used as the postDelayed delay in TaskScheduler, so 0 means the task runs as soon as the
        // scheduler thread is free.
        return delayMillis;
    }

}
