/*
 * Forwards log4j events to Android logcat. The main layout formats the message, which defaults to
 * the message plus a line separator. A second layout formats the tag, which defaults to the logger
 * category. The event level picks the logcat priority: TRACE to verbose, DEBUG to debug, INFO to
 * info, WARN to warn, ERROR to error and FATAL to wtf. Levels outside these six are dropped. When
 * the event carries a throwable, it is passed along so logcat prints its stack trace.
 */
package unnamed;

import android.util.Log;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

public class LogcatAppender extends AppenderSkeleton {

    /**
     * Formatted separately for each event, so the tag can change from one event to the next.
     */
    protected Layout tagLayout;

    public LogcatAppender(Layout layout, Layout tagLayout) {
        this.tagLayout = tagLayout;
        setLayout(layout);
    }

    public LogcatAppender(Layout layout) {
        // "%c" makes the logger's category name the logcat tag.
        this(layout, new PatternLayout("%c"));
    }

    public LogcatAppender() {
        this(new PatternLayout("%m%n"));
    }

    @Override
    protected void append(LoggingEvent event) {

        // the numeric level selects the logcat priority; the tag is formatted by getTagLayout()
        switch (event.getLevel().toInt()) {
            case Level.TRACE_INT:
                // Both layouts are applied again on each call, and the throwable goes as the third
                // argument so its stack trace is logged.
                if (event.getThrowableInformation() != null)
                    Log.v(getTagLayout().format(event), getLayout().format(event), event.getThrowableInformation().getThrowable());
                else
                    Log.v(getTagLayout().format(event), getLayout().format(event));
                break;
            case Level.DEBUG_INT:
                if (event.getThrowableInformation() != null)
                    Log.d(getTagLayout().format(event), getLayout().format(event), event.getThrowableInformation().getThrowable());
                else
                    Log.d(getTagLayout().format(event), getLayout().format(event));
                break;
            case Level.INFO_INT:
                if (event.getThrowableInformation() != null)
                    Log.i(getTagLayout().format(event), getLayout().format(event), event.getThrowableInformation().getThrowable());
                else
                    Log.i(getTagLayout().format(event), getLayout().format(event));
                break;
            case Level.WARN_INT:
                if (event.getThrowableInformation() != null)
                    Log.w(getTagLayout().format(event), getLayout().format(event), event.getThrowableInformation().getThrowable());
                else
                    Log.w(getTagLayout().format(event), getLayout().format(event));
                break;
            case Level.ERROR_INT:
                if (event.getThrowableInformation() != null)
                    Log.e(getTagLayout().format(event), getLayout().format(event), event.getThrowableInformation().getThrowable());
                else
                    Log.e(getTagLayout().format(event), getLayout().format(event));
                break;
            case Level.FATAL_INT:
                // Log.wtf is logcat's assert-priority report and serves as the closest match to
                // FATAL.
                if (event.getThrowableInformation() != null)
                    Log.wtf(getTagLayout().format(event), getLayout().format(event), event.getThrowableInformation().getThrowable());
                else
                    Log.wtf(getTagLayout().format(event), getLayout().format(event));
                break;
            // Any other level value, such as a custom level, produces no output.
            default:
                break;
        }
    }

    @Override
    public void close() {
    }

    public Layout getTagLayout() {
        return tagLayout;
    }

    @Override
    public boolean requiresLayout() {
        // Tells log4j configuration that this appender needs a message layout.
        return true;
    }
}
