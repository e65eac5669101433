/*
 * Holds the global log4j setup. configure builds a rolling log file from logFile or logFilePath,
 * applies the stored level and layout, attaches registered callback appenders and then sets
 * configured, which AsyncLogger reads to choose between log4j and Logcat. Once configured is set,
 * configure returns at once; after any failure the flag stays false, so later getLogger or
 * addCallback calls retry. Callback appenders are keyed by random UUID strings, and shutdown
 * clears them and the flag.
 */
package unnamed;

import android.support.annotation.NonNull;
import android.util.Log;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LoggerConfig {
    public static File logFile;
    public static String logFilePath;
    /**
     * Read when getLogger runs and when configure sets the backup count, so it must be set before
     * those calls to take effect.
     */
    public static boolean verboseEnabled;

    private static final Map<String, CallbackAppender> appenders = new HashMap<>();
    private static LogLevel logLevel = LogLevel.DEFAULT;
    static boolean configured;

    static int errorCount;
    static int warnCount;
    static int infoCount;

    public static AsyncLogger getLogger(Class<?> clazz) {
        configure();
        return verboseEnabled ?
                new AsyncLogger(Logger.getLogger(clazz)) : new NoVerboseLogger(Logger.getLogger(clazz));
    }

    public static void configure() {
        if (configured) return;

        try {
            // logFile takes precedence; logFilePath is used only when no File has been set.
            if (logFile == null) {
                if (logFilePath == null)
                    throw new IOException("uninitialized log file path");
                else
                    logFile = new File(logFilePath);
            }
            if (!logFile.exists()) {
                File parentFile = logFile.getParentFile();
                // mkdirs runs only when the parent folder is missing, so an existing folder is not
                // treated as a failure.
                if (parentFile != null && !parentFile.exists() && !parentFile.mkdirs())
                    throw new IOException("creating parent folder for log file is unsuccessful");
                if (!logFile.createNewFile()) //file can't create
                    throw new IOException("creating new log file is unsuccessful");
            }

            LogConfigurator config = new LogConfigurator();
            config.setRootLevel(logLevel);
            config.setFileName(logFile.getAbsolutePath());
            config.setFilePattern(Flags.FLAG_ON ? "%d %p - %m%n" : "%d %p %c{1} - %m%n");
            // Each file rolls over at 5 * 1024 * 1024 = 5,242,880 bytes, keeping 8 backups in
            // verbose mode and 3 otherwise.
            config.setMaxFileSize(5 * 1024 * 1024L);
            config.setMaxBackupSize(verboseEnabled ? 8 : 3);
            config.configure();

            Logger target = Logger.getRootLogger();
            for (Map.Entry<String, CallbackAppender> entry : appenders.entrySet()) {
                target.addAppender(entry.getValue());
            }

            configured = true;
            Log.d(LoggerConfig.class.getName(), "Logger configured successfully.");
        } catch (Exception e) {
            // Any failure, including one thrown by the configurator, leaves configured false and
            // is reported only to Logcat.
            String reason = e.getMessage();
            if (reason != null)
                Log.e(LoggerConfig.class.getName(), "Failed to create log file: " + e.getMessage());
            else
                Log.e(LoggerConfig.class.getName(), "Failed to create log file.", e);
        }
    }

    /**
     * Configures first so the callback joins a set-up root logger; the returned UUID is the only
     * handle that removeCallback accepts.
     */
    public static synchronized String addCallback(LogListener callback) {
        configure();
        CallbackAppender appender = new CallbackAppender(callback);
        String uuid = UUID.randomUUID().toString();
        appenders.put(uuid, appender);
        Logger.getRootLogger().addAppender(appender);
        return uuid;
    }

    public static synchronized void removeCallback(String uuid) {
        CallbackAppender appender = appenders.remove(uuid);
        if (appender != null) {
            appender.close();
            Logger.getRootLogger().removeAppender(appender);
        }
    }

    public static synchronized void shutdown() {
        LogManager.shutdown();
        Enumeration rootAppenders = Logger.getRootLogger().getAllAppenders();
        while (rootAppenders.hasMoreElements()) {
            CallbackAppender appender = (CallbackAppender) rootAppenders.nextElement();
            appender.close();
        }
        appenders.clear();
        Logger.getRootLogger().removeAllAppenders();
        // Clearing the flag sends later AsyncLogger calls back to Logcat until configure runs
        // again.
        configured = false;
    }

    public static void setLogLevel(@NonNull LogLevel logLevel) {
        LoggerConfig.logLevel = logLevel;
        // Applied to the root logger now and also stored for the next configure.
        Logger.getRootLogger().setLevel(logLevel);
    }

    public static String getLogFilePath() {
        return (logFile == null ? null : logFile.getAbsolutePath());
    }

    public static int getErrorCount() {
        return errorCount;
    }

    public static void resetErrorCount() {
        errorCount = 0;
    }

    public static int getWarnCount() {
        return warnCount;
    }

    public static void resetWarnCount() {
        warnCount = 0;
    }

    public static int getInfoCount() {
        return infoCount;
    }

    public static void resetInfoCount() {
        infoCount = 0;
    }

}
