package unnamed;

/**
 * Receives the raw text of every logged message, registered through LoggerConfig.addCallback.
 */
public interface LogListener {
    void onMessage(String message);
}
