/*
 * Packs the application log, its rotated siblings and, optionally, logcat and bugreport output
 * into one zip, then uploads it under the device id and the given log name. The live log is first
 * copied into app-private storage, the copy goes into the archive, and the copy is deleted in
 * finally. The retry settings are overridden to a single attempt with no delay. Any failure, such
 * as a missing log file or a non-2xx reply, is therefore handled once by RetryingBackendTask and
 * not repeated.
 */
package unnamed;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

import android.content.Context;

import com.mivonia.utils.shell.ShellProcess;
import com.mivonia.velnonor.client.VelnonorApplication;
import com.mivonia.velnonor.client.backend.Backend;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

public class LogUploadTask extends RetryingBackendTask<Void> {

    private static final AsyncLogger log = LoggerConfig.getLogger(LogUploadTask.class);

    private final String logName;
    private final File copiedLogFile;
    /**
     * Matches the log file name followed by a dot and digits, such as name.1 or name.12, but not
     * name.zip.
     */
    private final Pattern rotatedLogPattern;
    private boolean includeBugreport;
    private boolean includeLogcat;

    public LogUploadTask(Context context,
                         String logName, boolean includeBugreport, boolean includeLogcat) {
        this.logName = logName;
        this.includeBugreport = includeBugreport;
        this.includeLogcat = includeLogcat;
        copiedLogFile = new File(context.getFilesDir(), LoggerConfig.logFile.getName());
        rotatedLogPattern = Pattern.compile(LoggerConfig.logFile.getName() + "\\.[0-9]+");
    }

    @Override
    protected Void execute() {
        return uploadLog();
    }

    /**
     * SneakyThrows lets the IOExceptions below escape without a throws clause; the retry loop
     * catches them as Exception.
     */
    @SneakyThrows
    protected Void uploadLog() {
        String deviceId = VelnonorApplication.preferences.getString("deviceId", null);
        // With no device id or log path, the task returns quietly after a warning.
        if (deviceId == null) {
            log.warn("Log upload: device id not found!");
            return null;
        }

        String path = LoggerConfig.getLogFilePath();
        if (path == null) {
            log.warn("Log upload: log file path not found!");
            return null;
        }

        File sourceFile = new File(path);
        if (!sourceFile.isFile()) {
            // A missing log file is thrown rather than skipped, so it reaches the retry loop's
            // error handling.
            throw new IOException("Application log file not exists!");
        }

        final File logZipFile = new File(path + ".zip");

        List<File> files = new ArrayList<>(Arrays.asList(sourceFile.getParentFile().listFiles((dir, name) -> rotatedLogPattern.matcher(name).matches())));
        Response response = null;

        try {

            MultipartBody.Builder builder = new MultipartBody.Builder();

            try {
                // Old copies and old zips are removed so the copy and the archive start fresh.
                if (copiedLogFile.isFile()) {
                    copiedLogFile.delete();
                }
                FileUtils.copyFile(sourceFile, copiedLogFile);

                if (logZipFile.isFile()) {
                    logZipFile.delete();
                }
                files.add(copiedLogFile);
                if (includeLogcat) {
                    File logcatLogFile = new File(LoggerConfig.logFile.getParent() + "/logcat.log");
                    // The command runs without root first, and the root attempt runs only if that
                    // exits non-zero. The error is logged only when both fail, and the file is
                    // added to the archive either way.
                    if ((new ShellProcess(new ShellCommand("logcat -d > " + logcatLogFile)).setUseRoot(false).execute() != 0) &&
                        (new ShellProcess(new ShellCommand("logcat -d > " + logcatLogFile)).setUseRoot(true).execute() != 0)) {
                        log.error("Cannot get Logcat log!");
                    }
                    files.add(logcatLogFile);
                }
                // Bugreport is only collected when preferences record the device as rooted.
                if (includeBugreport && VelnonorApplication.preferences.getBoolean("isRooted", false)) {
                    File bugreportLogFile = new File(LoggerConfig.logFile.getParent() + "/bugreport.log");
                    if ((new ShellProcess(new ShellCommand("bugreport > " + bugreportLogFile)).setUseRoot(false).execute() != 0) &&
                        (new ShellProcess(new ShellCommand("bugreport > " + bugreportLogFile)).setUseRoot(true).execute() != 0)) {
                        log.error("Cannot get Bugreport log!");
                    }
                    files.add(bugreportLogFile);
                }
                ZipUtils.zipFiles(files.toArray(new File[]{}), logZipFile);

                // The form part is named log and uses the device id as its file name.
                builder.addFormDataPart("log", deviceId, RequestBody.create(MediaType.parse("application/zip"), logZipFile));
            } catch (IOException e) {
                log.warn("Error processing log file, unable to upload.", e);
                // Errors while copying or zipping end the task without an upload and without a
                // retry.
                return null;
            }

            Request requestObject = new Request.Builder()
                    .url(Backend.getDeviceManagerUrl() + "uploadLog/" + deviceId + "/" + logName + "?zipped=true")
                    .post(builder.build())
                    .build();

            call = Backend.createHttpClient().newCall(requestObject);

            response = call.execute();
            if (response.isSuccessful()) {
                log.info("Device log successfully uploaded.");
            } else {
                ResponseBody body = response.body();
                String responseText = null;
                if (body != null) {
                    try {
                        responseText = body.string();
                    } catch (IOException e) {
                        // ignore, responseText remains null
                    }
                }
                // For example, a 500 reply with an unreadable body gives "Log file upload response
                // code: 500; body: n/a".
                throw new IOException(String.format(Locale.ENGLISH, "Log file upload response code: %d; body: %s",
                        response.code(),
                        responseText == null ? "n/a" : responseText));
            }
        } finally {
            if (copiedLogFile.isFile()) {
                if (!copiedLogFile.delete()) {
                    log.warn("Error while removing copied log file.");
                }
            }

            if (response != null) {
                try {
                    response.close();
                } catch (IllegalStateException e) {
                }
            }
        }

        return null;
    }

    @Override
    protected int getMaxAttempts() {
        // With a single attempt the loop breaks before any wait, so the retry delay is never used.
        return 1;
    }

    @Override
    protected int getRetryDelay() {
        return 0;
    }
}
