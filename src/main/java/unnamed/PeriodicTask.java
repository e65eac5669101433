package unnamed;

/**
 * An abstract class that provides a way to schedule the task to be
 * run periodically. It is run through the {@link TaskScheduler}.
 */
public abstract class PeriodicTask extends Task {

    /**
     * The repeat interval of the task, in milliseconds.
     */
    private int intervalMillis;

    /**
     * The only constructor available is this one, which takes
     * the repeat interval parameter as an argument.
     *
     * @param intervalMillis the repeat interval of the task, in milliseconds.
     */
    public PeriodicTask(int intervalMillis) {
        // The first execution is immediate. After that, this value is the delay from the end of
        // one execution to the next. Zero or a negative value reposts without delay.
        this.intervalMillis = intervalMillis;
    }

    /**
     * Getter for retrieving the defined repeat interval.
     *
     * @return the repeat interval in milliseconds.
     */
    public int getIntervalMillis() {
        return intervalMillis;
    }

}
