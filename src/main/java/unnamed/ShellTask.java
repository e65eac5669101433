package unnamed;

import android.os.AsyncTask;

import com.mivonia.utils.shell.ShellProcess;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Background task executor for executing shell commands. It has support for timeouts and callbacks.
 *
 * This is a wrapper for ShellProcess, and provides timeout support.
 */
public class ShellTask extends AsyncTask<Void, Void, Integer> {

    // ========================
    // Constructor properties
    // ========================

    /**
     * ShellProcess object.
     */
    private final ShellProcess shellProcess;

    // ========================
    // Properties
    // ========================

    /**
     * Timeout time in milliseconds. If the value is 0, it means there is no timeout.
     */
    private int timeoutMillis;

    /**
     * SuccessListener object or null.
     */
    private SuccessListener successListener;

    /**
     * FailureListener object or null.
     */
    private FailureListener failureListener;


    // ===============================
    // Constructor and initalizations
    // ===============================

    public ShellTask(ShellProcess shellProcess) {
        // Defaults: no timeout and no listeners, so a task that is only started runs the process
        // and reports to nobody.
        timeoutMillis = 0;
        successListener = null;
        failureListener = null;
        this.shellProcess = shellProcess;
    }

    // ================================
    // Operational public interface
    // ================================

    /**
     *
     * @param params input parameters.
     * @return exit code or -1 if there is no shell process.
     */
    @Override
    protected Integer doInBackground(Void... params) {
        if (shellProcess != null) {
            // A timeout of 0 schedules no timer. Otherwise cancel(true) interrupts the worker
            // thread; whether execute() actually stops depends on how it reacts to interruption.
            if (timeoutMillis != 0) {
                Timer timeoutTimer = new Timer("ShellTaskTimeoutTimer");
                timeoutTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // After a cancel, AsyncTask calls onCancelled instead of onPostExecute, so
                        // a timed-out task reaches neither listener.
                        ShellTask.this.cancel(true);
                    }
                }, timeoutMillis);
            }

            return shellProcess.execute();
        }
        // Reported as a failure, because onExit treats every non-zero code as one.
        return -1;
    }

    /**
     * This method runs in the main thread.
     *
     * @param exitCode exit code to pass on
     */
    @Override
    protected void onPostExecute(Integer exitCode) {
        onExit(exitCode);
    }

    /**
     * This method runs in the main thread.
     *
     * @param exitCode exit code to pass on
     */
    protected void onExit(Integer exitCode) {
        // Only exit code 0 counts as success. The failure listener receives no code, so -1 and
        // real process errors look the same to it.
        if (exitCode == 0) {
            if (successListener != null) {
                successListener.onSuccess(exitCode);
            }
        } else {
            if (failureListener != null) {
                failureListener.onFailure();
            }
        }
    }

    // ================
    // Public methods
    // ================

    /*
     * FailureListener
     */
    public ShellTask setFailureListener(FailureListener listener) {
        this.failureListener = listener;
        return this;
    }

    /*
     * Methods for listening task end events
     */

    /**
     * Group of methods that listen for completion of the appropriate event handling
     */
    public interface FailureListener {
        void onFailure();
    }

    public interface SuccessListener {
        void onSuccess(Integer code);
    }

    /**
     * An AsyncTask instance can be executed only once, so calling start() a second time throws
     * IllegalStateException.
     */
    public ShellTask start() {
        this.execute();
        return this;
    }
}
