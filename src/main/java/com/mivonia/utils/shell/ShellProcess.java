package com.mivonia.utils.shell;

import android.support.annotation.Nullable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

import unnamed.AsyncLogger;
import unnamed.LoggerConfig;
import unnamed.ShellCommand;
import unnamed.ShellTask;

/**
 * Executable wrapper for the {@link ShellCommand}.
 */
public class ShellProcess {
    private static final AsyncLogger logger = LoggerConfig.getLogger(ShellProcess.class);
    private final ShellCommand command;
    private int timeout = 0;
    private boolean useRoot;
    private boolean redirectErrorStream;
    private boolean searchOutput;
    private String expectedOutput;
    private LogLevel logLevel;
    private OutputLineListener outputListener;
    private ErrorLineListener errorListener;

    /**
     * Convenience method for changing a target owner.
     *
     * @param userId      Unix user id (or name).
     * @param groupId     Unix group id (or name).
     * @param recursive   If true changes ownership of the target directory and all sub-folders.
     * @param targetDirs  Directories to process.
     */
    public static void changeOwner(String userId,
                                   @Nullable String groupId,
                                   boolean recursive,
                                   String... targetDirs) {

        // Without recursion the "-R" slot is left empty, leaving a harmless double space. Owner
        // and group are joined as "user:group", e.g. "chown -R 1000:1000 /a /b"; with a null group
        // only the user is set.
        String command = String.format("chown %s %s%s",
                recursive ? "-R" : "",
                userId,
                groupId == null ? "" : ":" + groupId);

        // Paths are appended unquoted, so the shell applies word splitting and globbing to each of
        // them.
        for (String targetDir : targetDirs) {
            command += " " + targetDir;
        }

        int res = new ShellProcess(new ShellCommand(command))
                .setUseRoot(true)
                .setSearchOutput(true)
                .execute();

        if (res == 0) {
            logger.debug(String.format(Locale.ENGLISH, "User%s successfully set for target(s) %s.",
                    groupId == null ? "" : " and group",
                    recursive ? " recursively" : "")
            );
        } else {
            logger.warn("Failed to set owner and/or group.");
        }
    }

    /**
     * Convenience method for changing file/folder permissions.
     *
     * @param targetDir Target path.
     * @param perms     Permission mode passed to chmod.
     * @param recursive If true the permissions will be applied to files and sub-folders.
     */
    public static void changePermissions(String targetDir, String perms, boolean recursive) {
        // Defaults to the exact path, with no trailing wildcard.
        changePermissions(targetDir, perms, recursive, true);
    }

    public static void changePermissions(String targetDir, String perms, boolean recursive, boolean exact) {
        ShellProcess cmd = new ShellProcess(new ShellCommand(String.format(Locale.ENGLISH,
                "chmod %s %s %s%s",
                recursive ? "-R" : "",
                perms,
                targetDir,
                exact ? "" : "*")))
                .setUseRoot(true)
                .setSearchOutput(true);

        if (cmd.execute() == 0) {
            logger.debug(String.format(Locale.ENGLISH, "Permissions %s successfully set for %s%s.",
                    perms,
                    targetDir,
                    recursive ? " recursively" : ""));

        } else {
            logger.warn("Failed to set permissions.");
        }
    }

    /**
     * Convenience method that tries to remount common system partitions in the given mode.
     *
     * @param mode Mount mode passed to the mount -o option (for example ro or rw).
     */
    public static void remountPartitions(String mode) {
        // The three remounts are independent: each one runs and logs even if an earlier one
        // failed. The constructor defaults to root, so they run through su.
        logger.debug(String.format("Trying to remount system partition in %s mode.", mode));

        // For example, mode = "rw" gives "mount -o rw,remount /system".
        ShellProcess remountProcess = new ShellProcess(new ShellCommand(String.format("mount -o %s,remount /system", mode)));

        if (remountProcess.execute() == 0) {
            logger.debug("System partition remounted.");
        } else {
            logger.warn("System partition remount failed.");
        }

        logger.debug(String.format("Trying to remount root partition in %s mode.", mode));

        remountProcess = new ShellProcess(new ShellCommand(String.format("mount -o %s,remount /", mode)));

        if (remountProcess.execute() == 0) {
            logger.debug("Root partition remounted.");
        } else {
            logger.warn("Root partition remount failed.");
        }

        logger.debug(String.format("Trying to remount rootfs in %s mode.", mode));

        remountProcess = new ShellProcess(new ShellCommand(String.format("mount -o %s,remount rootfs", mode)));

        if (remountProcess.execute() == 0) {
            logger.debug("Rootfs remounted.");
        } else {
            logger.warn("Rootfs remount failed.");
        }
    }

    /**
     * Defaults: run through su, no timeout (the process is waited for indefinitely), stderr kept
     * separate, output read and dropped, stdout logged at debug level.
     */
    public ShellProcess(ShellCommand cmd) {
        command = cmd;
        timeout = 0;
        useRoot = true;
        redirectErrorStream = false;
        searchOutput = false;
        logLevel = LogLevel.DEBUG;
    }

    /**
     * Stored in milliseconds, e.g. 5 becomes 5000. Zero or negative disables the timeout in
     * execute.
     */
    public ShellProcess setTimeout(int seconds) {
        timeout = seconds * 1000;
        return this;
    }

    public ShellProcess setUseRoot(boolean root) {
        useRoot = root;
        return this;
    }

    public ShellProcess setSearchOutput(boolean searchOutput) {
        this.searchOutput = searchOutput;
        return this;
    }

    /**
     * Sets the level at which captured standard output is logged.
     * An appropriate setting can be useful depending on the monitored output,
     * especially in the case of line-by-line monitoring.
     *
     * @param level The logging level (default is {@link LogLevel#DEBUG}).
     */
    public ShellProcess setLogLevel(LogLevel level) {
        logLevel = level;
        return this;
    }

    public ShellProcess setRedirectErrorStream(boolean redirectErrorStream) {
        this.redirectErrorStream = redirectErrorStream;
        return this;
    }

    /**
     * Sets the target output string.
     *
     * @param expectedOutput The text that is searched for in the output lines.
     *                       {@link #searchOutput} will be enabled after this call.
     */
    public ShellProcess setExpectedOutput(String expectedOutput) {
        // Search stays enabled even for a null or empty string; readStreams then only logs the
        // lines and does no matching.
        setSearchOutput(true);

        this.expectedOutput = expectedOutput;
        return this;
    }

    /**
     * Use this if more specific communication with the child process is needed.
     *
     * @param listener Line by line callback.
     */
    public ShellProcess setOutputListener(OutputLineListener listener) {
        outputListener = listener;
        return this;
    }

    /**
     * @return A {@link ShellTask} wrapping this process.
     */
    public ShellTask build() {
        return new ShellTask(this);
    }

    /**
     * Executes the command.
     *
     * @return exit code of the {@link Process}, -1 on I/O failure, -2 when interrupted or timed out,
     * -3 when the expected output was not found.
     */
    public int execute() {
        Process p = null;

        try {
            ProcessBuilder pb;
            if (useRoot) {
                pb = new ProcessBuilder("su");
            } else {
                pb = new ProcessBuilder("sh");
            }

            pb.redirectErrorStream(redirectErrorStream);

            p = pb.start();

            // The output is read while the child runs (and dropped without searchOutput), since a
            // child whose output fills the pipe would block and never exit.
            final Process child = p;
            final int[] read = {0};
            Thread reader = new Thread(() -> read[0] = searchOutput ? readStreams(child, 0) : drain(child));
            reader.start();

            // The command goes to the shell's stdin, followed by "exit" and end of input. Without
            // them the shell would keep waiting for more input and the wait below would never
            // return. getBytes uses the platform default charset.
            p.getOutputStream().write((command.toString() + "\n").getBytes());
            p.getOutputStream().write("exit\n".getBytes());
            p.getOutputStream().close();

            int exitVal = (timeout > 0) ? waitForExit(p, timeout, TimeUnit.MILLISECONDS) : p.waitFor();

            // With searchOutput the output is read to its end; -3 means the expected output was not
            // found. Otherwise closing the streams below ends the reader.
            if (searchOutput) {
                reader.join();
                if (read[0] == -3) {
                    exitVal = -3;
                }
            }

            p.getInputStream().close();
            p.getErrorStream().close();
            p.getOutputStream().close();

            return exitVal;
        } catch (IOException e) {
            logger.warn("Execution failed: " + command.toString());
        } catch (InterruptedException e) {
            logger.warn("Execution interrupted/timed out: " + command.toString());
            return -2;
        } finally {
            // Runs on every path. exitValue throws IllegalThreadStateException while the child is
            // still alive, which is the only case that leads to destroy.
            if (p != null) {
                try {
                    p.exitValue(); // Destroy the process if it is still running
                } catch (IllegalThreadStateException e) {
                    p.destroy();
                } catch (Exception ignore) {
                    // Ignored
                }
            }
        }

        return -1;
    }

    /**
     * Returns exitVal unchanged unless an expected output is set and no line of stdout or stderr
     * contains it, in which case it returns -3. A match keeps even a non-zero exit code. Stdout is
     * read to the end before stderr. Lines passed to a listener are not collected for logging.
     */
    protected int readStreams(Process process, int exitVal) {
        try {
            if (expectedOutput == null || expectedOutput.isEmpty()) {
                List<String> inLines = new ArrayList<>();
                BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String str;
                while ((str = br.readLine()) != null) {
                    if (outputListener != null) outputListener.onLine(str);
                    else inLines.add(str);
                }

                // LogLevel.NONE suppresses only stdout logging. Collected stderr lines are always
                // logged as warnings.
                if (outputListener == null && inLines.size() >= 1 && !logLevel.equals(LogLevel.NONE)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("InputStream data:\n");

                    for (String line : inLines) {
                        sb.append("\t");
                        sb.append(line);
                        sb.append("\n");
                    }

                    // NONE is excluded above, so only DEBUG and INFO reach this switch.
                    switch (logLevel) {
                        case DEBUG:
                            logger.debug(sb.toString());
                            break;
                        case INFO:
                            logger.info(sb.toString());
                    }
                }

                List<String> errLines = new ArrayList<>();
                BufferedReader errReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                String errLine;
                while ((errLine = errReader.readLine()) != null) {
                    if (errorListener != null) errorListener.onLine(errLine);
                    else errLines.add(errLine);
                }


                // With redirectErrorStream set, stderr lines already arrived on stdout and this
                // stream is empty.
                if (errorListener == null && errLines.size() >= 1) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("ErrorStream data:\n");
                    for (String line : errLines) {
                        sb.append("\t");
                        sb.append(line);
                        sb.append("\n");
                    }
                    logger.warn(sb.toString());
                }
            } else {
                boolean stdmatched = false;
                boolean errmatched = false;

                List<String> inLines = new ArrayList<>();
                BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String str;
                while ((str = br.readLine()) != null) {
                    if (outputListener != null) outputListener.onLine(str);
                    else inLines.add(str);

                    // The match is a plain substring test on each line, not a regular expression.
                    if (str.contains(expectedOutput)) {
                        stdmatched = true;
                    }
                }

                if (outputListener == null && inLines.size() >= 1 && !logLevel.equals(LogLevel.NONE)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("InputStream data:\n");

                    for (String line : inLines) {
                        sb.append("\t");
                        sb.append(line);
                        sb.append("\n");
                    }

                    switch (logLevel) {
                        case DEBUG:
                            logger.debug(sb.toString());
                            break;
                        case INFO:
                            logger.info(sb.toString());
                    }
                }

                List<String> errLines = new ArrayList<>();
                BufferedReader errReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                String errLine;
                while ((errLine = errReader.readLine()) != null) {
                    if (errorListener != null) errorListener.onLine(errLine);
                    else errLines.add(errLine);

                    if (errLine.contains(expectedOutput)) {
                        errmatched = true;
                    }
                }

                if (errorListener == null && errLines.size() >= 1) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("ErrorStream data:\n");
                    for (String line : errLines) {
                        sb.append("\t");
                        sb.append(line);
                        sb.append("\n");
                    }
                    logger.warn(sb.toString());
                }

                if (stdmatched || errmatched) return exitVal;
                else return -3;
            }

        } catch (IOException e) {
            // An I/O failure returns the incoming exit value, so the -3 check is skipped.
            logger.warn("I/O Exception reading streams.", e);
        }
        return exitVal;
    }

    /**
     * Reads stdout, then stderr, to their end and drops them. An I/O failure ends the reading.
     */
    private static int drain(Process process) {
        try {
            IOUtils.skip(process.getInputStream(), Long.MAX_VALUE);
            IOUtils.skip(process.getErrorStream(), Long.MAX_VALUE);
        } catch (IOException ignore) {
            // Ignored
        }
        return 0;
    }

    /**
     * Polls exitValue instead of blocking. Each sleep is at most 100 ms and is shortened near the
     * deadline: with 30 ms left it sleeps 31 ms, with 250 ms left it sleeps 100 ms. nanoTime is
     * used so that wall-clock changes do not affect the timeout.
     */
    private int waitForExit(Process p, long timeout, TimeUnit unit) throws InterruptedException {
        long startTime = System.nanoTime();
        long rem = unit.toNanos(timeout);

        do {
            try {
                return p.exitValue();
            } catch (IllegalThreadStateException ex) {
                if (rem > 0)
                    Thread.sleep(Math.min(TimeUnit.NANOSECONDS.toMillis(rem) + 1, 100));
            }
            rem = unit.toNanos(timeout) - (System.nanoTime() - startTime);
        } while (rem > 0);

        // The timeout is signalled as an interruption so that execute maps it to -2.
        throw new InterruptedException("Command timed out.");
    }

    /**
     * Level at which the captured standard output is logged:
     * - INFO: logged at info level.
     * - DEBUG: logged at debug level.
     * - NONE: standard output is not logged.
     */
    public enum LogLevel {
        INFO,
        DEBUG,
        NONE
    }

    public interface OutputLineListener {
        void onLine(String line);
    }

    public interface ErrorLineListener {
        void onLine(String line);
    }
}
