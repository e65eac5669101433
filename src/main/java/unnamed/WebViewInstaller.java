/*
 * Runs shell commands through ShellProcess to fix the ownership of an app's data folder, install a
 * WebView APK kept in the app's files folder and move it into /system/app, and change permissions
 * and owners of paths. resumeWebViewChange is driven by flags in the application's shared
 * preferences: it works on its own thread once the system has booted, and its finally block may
 * reboot the device. findWebViewApk reads the installed WebView path from pm output, and findApkIn
 * searches a folder listing for a WebView APK. The chmod and chown helpers here remount /system
 * read-write first.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mivonia.utils.shell.ShellProcess;
import com.mivonia.velnonor.client.VelnonorApplication;
import com.mivonia.velnonor.client.device.DeviceLifeCycleReceiver;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewInstaller {

    private static final AsyncLogger logger = LoggerConfig.getLogger(WebViewInstaller.class);
    private static final Object webViewLock = new Object();
    /**
     * Matches two u0_ user names in a row, as in the owner and group columns of an ls -ld line.
     */
    private static final Pattern userIdPattern = Pattern.compile("(u0_\\w+\\d+)\\s+(u0_\\w+\\d+)");
    /**
     * Captures the APK path of a pm list packages -f line: the text after "package:" up to the
     * last "=".
     */
    private static final Pattern packageLinePattern = Pattern.compile("^package:(.*)=.*$");
    /**
     * Matches WebView spelt with either case on the W and the V.
     */
    private static final Pattern webViewNamePattern = Pattern.compile("([W,w]eb[V,v]iew)");

    /**
     * Compares the owner and group of the app's data folder, as shown by ls -ld, with the user
     * name derived from its uid. If either differs on Android N or later, both are changed to that
     * name and the app is relaunched.
     */
    public static void fixDataOwnership(@NonNull final Context context) {
        new ShellProcess(new ShellCommand("ls -ld /data/data/com.digitalpixel.client"))
            .setOutputListener(output -> {
                try {
                    ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo("com.digitalpixel.client", PackageManager.GET_META_DATA);
                    // Builds the expected user name from the app id above the first application
                    // uid: uid 10057 gives "u0_a57", uid 10123 gives "u0_a123".
                    String uid = "u0_a" + (appInfo.uid - android.os.Process.FIRST_APPLICATION_UID);
                    Matcher matcher = userIdPattern.matcher(output);

                    // Output without two u0_ names leaves everything as it is.
                    if (matcher.find()) {
                        String owner = matcher.group(1);
                        String group = matcher.group(2);

                        if (!owner.equals(uid) || !group.equals(uid)) {
                            // Below Android N a mismatch is left unchanged.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // Change user/grp to expected.
                                ShellProcess.changeOwner(uid, uid, true, appInfo.dataDir);

                                // Restart app properly.
                                Intent startActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                                startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                context.startActivity(startActivity);
                            }
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // OK, cannot do more now.
                }
            }).setRedirectErrorStream(true).setSearchOutput(true).execute();
    }

    public static void resumeWebViewChange(final Context context) {
        if (VelnonorApplication.preferences.getBoolean("webViewChangeInProgress", false)) {
            // A missing timestamp defaults to now, which gives a difference near 0 and so no
            // action on this call.
            final Long webViewChangeTimeStart = VelnonorApplication.preferences.getLong("webViewChangeTimestamp", System.nanoTime());
            // abs keeps the difference positive even when the stored value is later than the
            // current clock.
            Long webViewChangeTimeDifference = Math.abs(System.nanoTime() - webViewChangeTimeStart);

            // Works only when more than 3 seconds separate the stored timestamp from now;
            // otherwise the flag stays set for a later call.
            if (webViewChangeTimeDifference > TimeUnit.SECONDS.toNanos(3)) {
                final String webViewStoragePath = context.getFilesDir().getAbsolutePath() + File.separator + "com.android.webview.apk";

                new Thread(() -> {
                    final String threadName = Thread.currentThread().getName();
                    // The thread's former name is restored in finally.
                    Thread.currentThread().setName(SystemUtils.getTag(WebViewInstaller.class, "WebViewInstallThread"));

                    try {
                        logger.info("WebView change is in progress…");

                        if (!DeviceLifeCycleReceiver.isBooted()) {
                            logger.info("Waiting for system boot up…");

                            // Polls every 100 ms by waiting on webViewLock with a timeout until
                            // the device no longer reports not-booted; interrupts are ignored and
                            // polling goes on.
                            do {
                                synchronized (webViewLock) {
                                    try {
                                        webViewLock.wait(100);
                                    } catch (InterruptedException ignored) { }
                                }
                            } while (DeviceLifeCycleReceiver.isNotBooted());
                        }

                        // Installs the stored APK as root; the steps below go by where pm then
                        // lists the WebView package.
                        new ShellProcess(new ShellCommand("pm install " + webViewStoragePath))
                            .setUseRoot(true)
                            .setLogLevel(ShellProcess.LogLevel.INFO)
                            .setSearchOutput(true)
                            .execute();

                        logger.info("New WebView installed!");

                        File installedWebViewApk = findWebViewApk();

                        if (installedWebViewApk != null) {
                            // Only an install under /data/app/ is moved; any other location leaves
                            // the progress flags set.
                            if (installedWebViewApk.getAbsolutePath().startsWith("/data/app/")) {
                                ShellProcess.remountPartitions("rw");
                                String sourceDir = installedWebViewApk.getParent();
                                // Keeps the last path part with its leading slash: /data/app/x-1
                                // gives /x-1.
                                String webViewApkFolder = sourceDir.substring(sourceDir.lastIndexOf("/"));

                                // Copies the whole package folder into /system/app; -p keeps modes
                                // and times.
                                new ShellProcess(new ShellCommand("mount -o rw,remount /system && cp -Rfp " + sourceDir + " /system/app"))
                                    .setLogLevel(ShellProcess.LogLevel.INFO)
                                    .setSearchOutput(true)
                                    .execute();

                                logger.info("WebView copied to system app folder!");

                                // The copy is made root-owned, recursively.
                                changeOwner("root", "root", true, "/system/app/" + webViewApkFolder);

                                // Deletes both the installed folder under /data/app and the stored
                                // APK file.
                                new ShellProcess(new ShellCommand("mount -o rw,remount /system && rm -Rf " + sourceDir + " " + webViewStoragePath))
                                    .setLogLevel(ShellProcess.LogLevel.INFO)
                                    .setRedirectErrorStream(true)
                                    .setSearchOutput(true)
                                    .execute();

                                // Renames the copied folder to /system/app/webview; only a 0 exit
                                // code lets the base.apk rename and the clearing of the flags go
                                // ahead.
                                int moveResult = new ShellProcess(new ShellCommand("mount -o rw,remount /system && mv /system/app/" + webViewApkFolder + " /system/app/webview"))
                                                          .setLogLevel(ShellProcess.LogLevel.INFO)
                                                          .setUseRoot(true)
                                                          .setSearchOutput(true)
                                                          .execute();

                                if (moveResult == 0) {
                                    new ShellProcess(new ShellCommand("mount -o rw,remount /system && mv /system/app/webview/base.apk /system/app/webview/webview.apk"))
                                        .setLogLevel(ShellProcess.LogLevel.INFO)
                                        .setUseRoot(true)
                                        .setSearchOutput(true)
                                        .execute();

                                    logger.info("WebView replace finished.");
                                    // commit writes synchronously, so the cleared flags are saved
                                    // before the reboot below.
                                    VelnonorApplication.preferences.edit().remove("webViewChangeInProgress").remove("webViewChangeTimestamp").commit();
                                }
                            }
                        }
                    } finally {
                        Thread.currentThread().setName(threadName);

                        // Reboots on the first pass, while webViewChangeFinalizeFirst still has
                        // its default true, or once the change has finished. The flag is then
                        // false, so a later failed pass does not reboot again.
                        if (VelnonorApplication.preferences.getBoolean("webViewChangeFinalizeFirst", true) ||
                            !VelnonorApplication.preferences.contains("webViewChangeInProgress")) {
                            VelnonorApplication.preferences.edit().putBoolean("webViewChangeFinalizeFirst", false).commit();

                            new ShellProcess(new ShellCommand("reboot"))
                                .setSearchOutput(true)
                                .execute();
                        }

                    }
                }).start();
            }
        }
    }

    /**
     * Passes skipWildcard as true, so only the target path itself is changed, recursively if
     * asked.
     */
    public static void setPermissionsRecursively(String target, String permissions, boolean recursive) {
        applyPermissions(target, permissions, recursive, true);
    }

    static void applyPermissions(String target, String permissions, boolean recursive, final boolean skipWildcard) {
        // Example: target /system/app/webview, permissions 755, recursive true and skipWildcard
        // false give "mount -o rw,remount /system && chmod -R 755 /system/app/webview*", which
        // also covers paths that merely begin with the target.
        String command = String.format(Locale.ENGLISH, "mount -o rw,remount /system && chmod %s %s %s%s",
                                       !recursive ? "" : "-R", permissions, target, skipWildcard ? "" : "*");

        int result = new ShellProcess(new ShellCommand(command))
                             .setUseRoot(true)
                             .setSearchOutput(true)
                             .execute();

        // Exit code 0 counts as success; any other code is only logged.
        if (result == 0) {
            logger.debug(String.format(Locale.ENGLISH, "Permissions %s successfully set for %s%s.",
                                       permissions, target, recursive ? " recursively" : ""));
        } else {
            logger.warn("Failed to set permissions.");
        }
    }

    public static void changeOwner(String user, @Nullable String group, boolean recursive, String... target) {
        // Gives for instance "chown -R root:root", then each target is appended after a space; a
        // null group sets only the user.
        String command = String.format("mount -o rw,remount /system && chown %s %s%s",
                                       !recursive ? "" : "-R", user, (group == null ? "" : ":" + group));

        for (String oneTarget : target) {
            command += " " + oneTarget;
        }

        int result = new ShellProcess(new ShellCommand(command))
                             .setUseRoot(true)
                             .setSearchOutput(true)
                             .execute();

        if (result == 0) {
            logger.debug(String.format(Locale.ENGLISH, "User%s successfully set for target(s) %s.",
                                       (group == null ? "" : " and group"), (recursive ? " recursively" : "")));
        } else {
            logger.warn("Failed to set owner and/or group.");
        }
    }

    @Nullable
    public static File findWebViewApk() {
        // AtomicReference carries the match out of the listener lambda, which cannot assign a
        // local variable.
        final AtomicReference<File> webViewSourcePath = new AtomicReference<>();

        new ShellProcess(new ShellCommand("pm list packages -f | grep com.android.webview"))
            .setOutputListener(output -> {
                Matcher matcher = packageLinePattern.matcher(output);

                if (matcher.find()) {
                    webViewSourcePath.set(new File(matcher.group(1)));
                }
            }).setRedirectErrorStream(true)
                  .setSearchOutput(true)
                  .execute();

        // Null when no output line matched.
        return webViewSourcePath.get();
    }

    @Nullable
    public static File findApkIn(@NonNull String folder) {
        // Searches one level deep: a listing line with a WebView name is listed in turn, and an
        // entry there ending in .apk becomes the result.
        final AtomicReference<File> apkFile = new AtomicReference<>();

        new ShellProcess(new ShellCommand("ls " + folder))
            .setOutputListener(output -> {
                File currentApk = apkFile.get();

                // Once an existing file has been found, further lines of the outer listing are
                // ignored.
                if (currentApk == null || !currentApk.isFile()) {
                    Matcher matcher = webViewNamePattern.matcher(output);

                    if (matcher.find()) {
                        new ShellProcess(new ShellCommand("ls " + folder + File.separator + matcher.group(1)))
                            .setOutputListener(subfolderOutput -> {
                                if (subfolderOutput.endsWith(".apk")) {
                                    // Example: folder /system/app and entry webview holding
                                    // base.apk give /system/app/webview/base.apk.
                                    apkFile.set(new File(folder + File.separator + matcher.group(1), subfolderOutput));
                                }
                            }).setRedirectErrorStream(true)
                                  .setSearchOutput(true)
                                  .execute();
                    }
                }
            }).setRedirectErrorStream(true)
                  .setSearchOutput(true)
                  .execute();

        // Null when no WebView folder holds an .apk entry.
        return apkFile.get();
    }
}
