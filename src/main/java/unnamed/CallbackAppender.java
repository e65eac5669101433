package unnamed;

/**
 * Passes each event's raw message text to a LogListener. Layout formatting is skipped because
 * needsFormatting returns false.
 */
class CallbackAppender extends AppenderBase {

    private final LogListener callback;

    CallbackAppender(LogListener callback) {
        this.callback = callback;
    }

    @Override
    protected void append(LogEvent arg) {
        // Null events are dropped.
        if (arg == null)
            return;

        callback.onMessage(arg.getMessage().toString());
    }

    @Override
    public boolean needsFormatting() {
        return false;
    }

    @Override
    public void close() {
        // No actions needed currently
    }
}
