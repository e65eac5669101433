package unnamed;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Passes each event's raw message text to a LogListener. Layout formatting is skipped because
 * requiresLayout returns false.
 */
class CallbackAppender extends AppenderSkeleton {

    private final LogListener callback;

    CallbackAppender(LogListener callback) {
        this.callback = callback;
    }

    @Override
    protected void append(LoggingEvent event) {
        // Null events are dropped.
        if (event == null)
            return;

        callback.onMessage(event.getMessage().toString());
    }

    @Override
    public boolean requiresLayout() {
        return false;
    }

    @Override
    public void close() {
        // No actions needed currently
    }
}
