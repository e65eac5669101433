/*
 * Routes each log call either to a log4j Logger through one shared background Handler thread or,
 * while LoggerConfig is not configured, straight to Logcat with the tag "uninitialized". Each
 * level has a message-only overload and a message-with-Throwable overload, and the message-only
 * form hands a Throwable argument to the other. Every closure goes through the same static
 * Handler, so log4j is only called from that thread and posted calls run in queue order.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import org.apache.log4j.Logger;

/**
 * Sends log calls to a log4j Logger on one shared background thread once LoggerConfig is configured.
 * Before that, messages go straight to Logcat under the tag "uninitialized".
 */
public class AsyncLogger {
    /**
     * Static, so every AsyncLogger and every subclass posts to this one thread and its single
     * queue.
     */
    private static final HandlerThread logThread =
            new HandlerThread(".log.CustomLogger$LoggerHandlerThread");
    private static final Handler handler;

    static {
        // The thread must be started before getLooper is called, because getLooper returns null
        // for a thread that is not alive and the Handler could not be built.
        logThread.start();
        handler = new Handler(logThread.getLooper());
    }

    /**
     * May be null; each posted closure checks it first, so a null logger makes configured calls do
     * nothing.
     */
    private final Logger logger;

    AsyncLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * verbose and debug update none of LoggerConfig's counters.
     */
    public void verbose(Object message) {
        // A bare Throwable goes to the two-argument overload with an empty message, so its stack
        // trace is kept.
        if (message instanceof Throwable)
            verbose("", (Throwable) message);
        else {
            // Checked on the caller's thread at call time, so calls made before configure succeeds
            // stay in Logcat and are not replayed later. The message object itself is captured, so
            // log4j renders it on the background thread.
            if (LoggerConfig.configured)
                handler.post(() -> {
                    if (logger != null)
                        logger.trace(message);
                });
            else
                Log.v("uninitialized", message != null ? message.toString() : "null");
        }
    }

    public void verbose(Object message, Throwable t) {
        if (LoggerConfig.configured)
            handler.post(() -> {
                if (logger != null)
                    logger.trace(message, t);
            });
        else
            Log.v("uninitialized", (message != null ? message.toString() : "null"), t);
    }

    public void debug(Object message) {
        if (message instanceof Throwable)
            debug("", (Throwable) message);
        else {
            if (LoggerConfig.configured)
                handler.post(() -> {
                    if (logger != null)
                        logger.debug(message);
                });
            else
                Log.d("uninitialized", message != null ? message.toString() : "null");
        }
    }

    public void debug(Object message, Throwable t) {
        if (LoggerConfig.configured)
            handler.post(() -> {
                if (logger != null)
                    logger.debug(message, t);
            });
        else
            Log.d("uninitialized", (message != null ? message.toString() : "null"), t);
    }

    public void info(Object message) {
        // For a Throwable, only the two-argument overload increments infoCount, so each call is
        // counted once.
        if (message instanceof Throwable)
            info("", (Throwable) message);
        else {
            // Counted before the configured check, so info messages that went only to Logcat are
            // included in getInfoCount.
            LoggerConfig.infoCount++;

            if (LoggerConfig.configured) {
                handler.post(() -> {
                    if (logger != null)
                        logger.info(message);
                });
            } else
                Log.i("uninitialized", message != null ? message.toString() : "null");
        }
    }

    public void info(Object message, Throwable t) {
        LoggerConfig.infoCount++;

        if (LoggerConfig.configured)
            handler.post(() -> {
                if (logger != null)
                    logger.info(message, t);
            });
        else
            Log.i("uninitialized", (message != null ? message.toString() : "null"), t);
    }

    public void warn(Object message) {
        if (message instanceof Throwable)
            warn("", (Throwable) message);
        else {
            // Same counting rule as info: one increment per call, configured or not.
            LoggerConfig.warnCount++;
            if (LoggerConfig.configured)
                handler.post(() -> {
                    if (logger != null)
                        logger.warn(message);
                });
            else
                Log.w("uninitialized", message != null ? message.toString() : "null");
        }
    }

    public void warn(Object message, Throwable t) {
        LoggerConfig.warnCount++;
        if (LoggerConfig.configured)
            handler.post(() -> {
                if (logger != null)
                    logger.warn(message, t);
            });
        else
            Log.w("uninitialized", (message != null ? message.toString() : "null"), t);
    }

    public void error(Object message) {
        if (message instanceof Throwable)
            error("", (Throwable) message);
        else {
            // errorCount is what LoggerConfig.getErrorCount returns until resetErrorCount sets it
            // back to zero.
            LoggerConfig.errorCount++;

            if (LoggerConfig.configured)
                handler.post(() -> {
                    if (logger != null)
                        logger.error(message);
                });
            else
                Log.e("uninitialized", message != null ? message.toString() : "null");
        }
    }

    public void error(Object message, Throwable t) {
        LoggerConfig.errorCount++;

        if (LoggerConfig.configured)
            handler.post(() -> {
                if (logger != null)
                    logger.error(message, t);
            });
        else
            Log.e("uninitialized", (message != null ? message.toString() : "null"), t);
    }

    public void fatal(Object message) {
        if (message instanceof Throwable)
            fatal("", (Throwable) message);
        else {
            // Like verbose and debug, fatal updates no counter, and unconfigured output goes to
            // Log.wtf rather than Log.e.
            if (LoggerConfig.configured)
                handler.post(() -> {
                    if (logger != null)
                        logger.fatal(message);
                });
            else
                Log.wtf("uninitialized", message != null ? message.toString() : "null");
        }
    }

    public void fatal(Object message, Throwable t) {
        if (LoggerConfig.configured)
            handler.post(() -> {
                if (logger != null)
                    logger.fatal(message, t);
            });
        else
            Log.wtf("uninitialized", (message != null ? message.toString() : "null"), t);
    }
}
