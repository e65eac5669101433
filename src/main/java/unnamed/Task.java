package unnamed;

/**
 * A class that implements an additional abstraction layer to the
 * regular {@link Runnable}. This task is being implemented for two
 * distinct purposes: one for the general case when a given task is
 * planned to be repeated periodically, after a fixed interval. The
 * second purpose is the case when a run-once execution is required,
 * after a delay period. For each of these cases there is a designated
 * task class.
 */
public abstract class Task {

    /**
     * Method reserved for executing the required task.
     */
    public abstract void execute();

}
