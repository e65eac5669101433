/*
 * Variant of AsyncLogger that LoggerConfig.getLogger returns when verboseEnabled is false. Both
 * verbose overloads do nothing, while every other level calls straight into AsyncLogger unchanged.
 */
package unnamed;

import org.apache.log4j.Logger;

public class NoVerboseLogger extends AsyncLogger {

    NoVerboseLogger(Logger logger) {
        super(logger);
    }

    /////////// verbose messages are ignored
    @Override
    public void verbose(Object message) { }

    /**
     * Because this overload does nothing, a bare Throwable passed to verbose reaches neither
     * Logcat nor log4j.
     */
    @Override
    public void verbose(Object message, Throwable t) { }

    /**
     * The overrides from here on add nothing to the inherited behavior.
     */
    @Override
    public void debug(Object message) {
        super.debug(message);
    }

    @Override
    public void debug(Object message, Throwable t) {
        super.debug(message, t);
    }

    @Override
    public void info(Object message) {
        super.info(message);
    }

    @Override
    public void info(Object message, Throwable t) {
        super.info(message, t);
    }

    @Override
    public void warn(Object message) {
        super.warn(message);
    }

    @Override
    public void warn(Object message, Throwable t) {
        super.warn(message, t);
    }

    @Override
    public void error(Object message) {
        super.error(message);
    }

    @Override
    public void error(Object message, Throwable t) {
        super.error(message, t);
    }

    @Override
    public void fatal(Object message) {
        super.fatal(message);
    }

    @Override
    public void fatal(Object message, Throwable t) {
        super.fatal(message, t);
    }
}
