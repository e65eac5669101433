/*
 * Base class for backend requests that runs a subclass's execute in a loop of up to getMaxAttempts
 * tries, pausing getRetryDelay milliseconds between them. Subclasses keep their HTTP call in the
 * protected call field so cancel can abort it. cancel also clears running and wakes the wait,
 * which makes the loop return null. The lock is static, so a cancel wakes the waiting tasks of
 * every instance, not just its own.
 */
package unnamed;

import android.support.annotation.Nullable;

import com.mivonia.velnonor.client.backend.Backend;

import okhttp3.Call;

import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public abstract class RetryingBackendTask<T> {

    protected static final AsyncLogger log = LoggerConfig.getLogger(RetryingBackendTask.class);

    private static final Object lock = new Object();

    protected Call call;

    public interface ErrorHandler {
         void onError(Exception e);
    }

    private final int maxAttempts;
    private final int retryDelay;
    private ErrorHandler errorHandler;
    private boolean retryEnabled;

    /**
     * The overridable getters are called from the constructor, before subclass fields are set, so
     * overrides must return constants, as the ones here and in LogUploadTask do.
     */
    public RetryingBackendTask() {
        maxAttempts = getMaxAttempts();
        retryDelay = getRetryDelay();
        retryEnabled = true;
    }

    protected int getMaxAttempts() {
        return 3;
    }

    protected int getRetryDelay() {
        return 3000;
    }

    public void disableRetry() {
        retryEnabled = false;
    }

    public RetryingBackendTask<T> setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
        return this;
    }

    @Nullable
    public T executeWithRetry() {
        int attemptNr = 0;
        running = true;

        while (true) {
            // While retry is enabled and the backend is not registered, no request is made but the
            // attempt still counts. With the defaults, the task gives up after three checks and
            // two 3 s waits.
            try {
                // With retrying enabled the request waits until the backend is registered
                if (!retryEnabled || Backend.registered) {
                    return execute();
                }
            } catch (Exception e) {
                // A handler, when set, replaces logging; without one, timeouts, socket errors and
                // interrupts are not logged.
                if (errorHandler != null) {
                    errorHandler.onError(e);
                }
                else if (!(e instanceof SocketTimeoutException) &&
                        !(e instanceof SocketException) &&
                        !(e instanceof InterruptedException) &&
                        !(e instanceof InterruptedIOException)) {
                    log.warn(e);
                }
                if (Thread.currentThread().isInterrupted()) {
                    return null;
                }
            }

            attemptNr++;
            if (attemptNr >= maxAttempts) {
                break;
            }

            synchronized (lock) {
                try {
                    lock.wait(retryDelay);
                } catch (Exception ignored) {
                }
            }

            if (Thread.currentThread().isInterrupted() || !running) {
                return null;
            }
        }
        return null;
    }

    protected abstract T execute() throws Exception;

    private volatile boolean running;

    public void cancel() {
        if (running && !Thread.currentThread().isInterrupted()) {
            running = false;

            if (call != null && !call.isCanceled()) {
                call.cancel();
                call = null;
            }

            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }
}
