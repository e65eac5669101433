package unnamed;

import org.apache.log4j.Level;

/**
 * The root log levels handed to LoggerConfig.setLogLevel. DEFAULT is the level used when debug
 * logging is off.
 */
public class LogLevel extends Level {
    public static final LogLevel DEBUG = new LogLevel(DEBUG_INT, "DEBUG", 7);
    public static final LogLevel INFO = new LogLevel(INFO_INT, "INFO", 6);
    public static final LogLevel DEFAULT = INFO;

    private LogLevel(int level, String levelStr, int syslogEquivalent) {
        super(level, levelStr, syslogEquivalent);
    }
}
