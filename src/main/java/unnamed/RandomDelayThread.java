package unnamed;

/**
 * Thread that calls "onTick" once per period. In each period it first waits a
 * random part of the period, then calls "onTick", then waits for the remaining
 * part of the period. With a period that is not positive, no tick is ever made.<br>
 */
public abstract class RandomDelayThread extends Thread {

    /**
     * lock object used for the timed waits
     */
    private final Object lock = new Object();

    /**
     * interval of time between two ticks, in milliseconds
     */
    private long periodMillis;

    /**
     * flag with information about whether the thread is running or not
     */
    private volatile boolean running;

    /**
     * Contructs a thread with a name and a period.<br>
     * @param name name of the thread
     * @param periodMillis interval between two ticks, in milliseconds
     */
    public RandomDelayThread(String name, long periodMillis) {
        super(name);
        this.periodMillis = periodMillis;
    }

    /**
     * Starts the thread and sets the flag for running
     */
    @Override
    public synchronized void start() {
        // Set before the thread runs, since run() checks it at once.
        running = true;
        super.start();
    }

    /**
     * Run method of the thread
     */
    @Override
    public void run() {
        // Only the position of the tick inside each period is random, so two ticks can be between
        // 0 and twice the period apart. Example with period 1000: splits 300/700 then 900/100 put
        // the ticks 1600 apart.
        while (running) {
            try {
                if (periodMillis > 0) {

                    long firstTime = (long) (Math.random() * periodMillis);
                    long secondTime = periodMillis - firstTime;

                    // An interrupt cuts the current wait short and skips the rest of that period.
                    // The loop then rechecks running, so the thread ends only through interrupt().
                    synchronized (lock) {
                        lock.wait(firstTime);
                    }

                    onTick();

                    synchronized (lock) {
                        lock.wait(secondTime);
                    }
                }

            } catch (InterruptedException e) {
                // nothing to do here
            }
        }
    }

    /**
     * Interrupts the thread and sets the flag for running to false
     */
    @Override
    public void interrupt() {
        if (running) {
            this.running = false;
        }
        super.interrupt();
    }

    /**
     * Called once in every period.
     */
    public abstract void onTick();

}
