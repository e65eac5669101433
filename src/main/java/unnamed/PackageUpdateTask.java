/*
 * Checks for, downloads and installs an application update as a background task assembled through
 * UpdateTaskBuilder. onPreExecute can show a blocking spinner. When a version header is set,
 * doInBackground sends a HEAD request and compares the header's version with the installed
 * versionName and an optional ceiling, telling an optional UpdateListener the outcome. It then
 * downloads the APK to update.apk in the app's files directory and either opens the system
 * installer or installs with pm as root, followed by a reboot. onPostExecute and both cancel paths
 * dismiss the dialog, and each return from doInBackground first restores the thread's original
 * name.
 */
package unnamed;

import okhttp3.Request;
import okhttp3.Response;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;

import com.digitalpixel.client.R;
import com.mivonia.utils.shell.ShellProcess;

import java.io.File;

public class PackageUpdateTask extends CallbackTask<Void, Void, Void> {

    private static final AsyncLogger logger = LoggerConfig.getLogger(PackageUpdateTask.class);
    private final Context context;
    private boolean showProgress;
    private ProgressDialog progressDialog;
    private final String updateUrl;
    /**
     * Name of the response header that carries the offered version. When null, the version and
     * ceiling checks are skipped and the task goes straight to download.
     */
    private String versionHeader;
    private boolean installAfterDownload;
    private boolean openInstaller;
    /**
     * When false, nothing is downloaded and the install steps use whatever update.apk is already
     * in the files directory.
     */
    private boolean downloadFile;
    /**
     * Called with the offered version only after the download has been renamed into place. The
     * version is null when no header was checked.
     */
    private ApplicationUpdater.UpdateCompletionListener callback;
    private UpdateListener listener;
    /**
     * Highest version that may be installed. "0" blocks every update and null sets no ceiling. It
     * is applied only when versionHeader is set.
     */
    private String maxVersion;

    private PackageUpdateTask(@NonNull Context context,
                              @NonNull String updateUrl,
                              boolean showProgress,
                              @Nullable String versionHeader,
                              boolean openInstaller,
                              boolean downloadFile,
                              boolean installAfterDownload,
                              @Nullable UpdateListener updateListener,
                              @NonNull ApplicationUpdater.UpdateCompletionListener callback,
                              @Nullable String maxVersion) {
        this.context = context;
        this.updateUrl = updateUrl;
        this.showProgress = showProgress;
        this.versionHeader = versionHeader;
        this.openInstaller = openInstaller;
        this.downloadFile = downloadFile;
        this.installAfterDownload = installAfterDownload;
        this.listener = updateListener;
        this.callback = callback;
        this.maxVersion = maxVersion;
    }

    @Override
    protected void onPreExecute() {
        logger.debug("Checking if application needs updating…");
        logger.debug("Update url: " + updateUrl);

        if (showProgress) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(true);
            progressDialog.setMessage(context.getString(R.string.please_wait_update));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setProgress(0);
            // This later setCancelable(false) is the setting in force, so the back key cannot
            // close the dialog.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
        super.onPreExecute();
    }

    @SuppressLint("SetWorldReadable")
    @Override
    protected Void doInBackground(Void... args) {
        // The thread's current name is saved so that every return path below can restore it after
        // the thread has run under the name UpdateTask.
        String threadName = Thread.currentThread().getName();
        Thread.currentThread().setName("UpdateTask");
        String updateVersion = null;

        if (versionHeader != null) {
            // check updateVersion against currentVersion
            Response httpResponse = null;
            try {
                // A HEAD request fetches only the headers, so the version is learned without
                // downloading the APK.
                Request request = new Request.Builder()
                        .url(updateUrl)
                        .head()
                        .build();

                // check if cancelled before performing http call
                if (isCancelled()) {
                    Thread.currentThread().setName(threadName);
                    return null;
                }

                // The short-timeout client is used for this header check; the APK download below
                // uses the long-timeout client.
                httpResponse = HttpUtils.shortTimeoutClient().newCall(request).execute();
                // get update version
                updateVersion = httpResponse.header(versionHeader, null);

                // A missing header ends the task before any download, and the listener is not
                // told.
                if (updateVersion == null) {
                    logger.warn("Error getting update version!");
                    Thread.currentThread().setName(threadName);
                    return null;
                }

                // get installed version
                String installedVersion = context
                        .getApplicationContext()
                        .getPackageManager()
                        .getPackageInfo(context.getApplicationContext().getPackageName(), 0)
                        .versionName;

                if (installedVersion == null) {
                    logger.warn("Error getting installed version!");
                    Thread.currentThread().setName(threadName);
                    return null;
                }

                Version version = new Version(installedVersion);
                Version otherVersion = new Version(updateVersion);
                // Both limits throw inside this inner try, and its catch turns either one into a
                // false result for the listener and an early return.
                if (this.maxVersion != null) {
                    try {
                        if (this.maxVersion.equals("0")) {
                            // "0" means update fully disabled
                            throw new Exception("Application update fully disabled");
                        }

                        Version maxVersion = new Version(this.maxVersion);
                        if (otherVersion.compareVersions(maxVersion) > 0) {
                            throw new Exception("Application disabled, version limit: " + this.maxVersion);
                        }
                    } catch (Exception e) {
                        logger.warn(e.getMessage());
                        if (listener != null) {
                            listener.onResult(false);
                        }
                        Thread.currentThread().setName(threadName);
                        return null;
                    }
                }
                // An offered version that compares equal to or lower than the installed one ends
                // the task. Only a strictly higher one goes on to the download.
                if (otherVersion.compareVersions(version) <= 0) {
                    // update not necessary
                    logger.debug("No need to update application.");
                    if (listener != null) {
                        listener.onResult(false);
                    }
                    Thread.currentThread().setName(threadName);
                    return null;
                } else {
                    if (listener != null) {
                        listener.onResult(true);
                    }
                }
            } catch (Exception ex) {
                // something wrong, abort
                logger.warn("Error checking update version: " + ex.getMessage() + ", updating cancelled.");
                // Any failure in the check ends the run without a download. This includes a
                // network error, a version string Version rejects, or a missing package entry.
                Thread.currentThread().setName(threadName);
                return null;
            } finally {
                // Runs on every exit from the try, including the early returns, so the HEAD
                // response is always closed.
                if (httpResponse != null) {
                    httpResponse.close();
                }
            }
        }

        // This check also covers runs without a version header, which skip the one before the HTTP
        // call.
        if (isCancelled()) {
            Thread.currentThread().setName(threadName);
            return null;
        }

        // select download target
        File downloadDest = new File(context.getFilesDir(), "update.apk");
        // download
        if (downloadFile) {
            // The download goes to update.apk.part and is renamed to update.apk only after
            // download returns normally, so a partly written file never takes the final name.
            File download = new File(context.getFilesDir(), "update.apk.part");
            try {
                HttpUtils.download(updateUrl, download, false, -1, HttpUtils.longTimeoutClient());

                // If the rename fails, the callback is skipped but the task still goes on to
                // install whatever file is at update.apk.
                if (download.renameTo(downloadDest)) {
                    callback.onUpdateCompleted(updateVersion);
                }
            } catch (InterruptedException ignored) {
                // an interrupted download installs nothing, not even an update.apk of an earlier run
                Thread.currentThread().setName(threadName);
                return null;
            } catch (Exception ex) {
                // Any other download failure also ends the run without an install.
                Thread.currentThread().setName(threadName);
                return null;
            }
        }

        // skip installation when installAfterDownload is false
        if (!installAfterDownload) {
            Thread.currentThread().setName(threadName);
            return null;
        }

        // install
        if (openInstaller) {
            // open package installer
            if (downloadDest.setReadable(true, false)) {
                // Reached only when update.apk was made readable by every user, since the
                // installer runs in another process. If that fails, the task ends with nothing
                // launched.
                Intent intent;
                // From Android N on, file URIs may not be passed to other apps. The file is
                // therefore shared through a FileProvider whose authority is the package name,
                // with read permission granted on the URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    Uri packageUri = FileProvider.getUriForFile(context, context.getPackageName(), downloadDest);
                    intent.setDataAndType(packageUri, "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                    Uri packageUri = Uri.fromFile(downloadDest);
                    intent.setDataAndType(packageUri, "application/vnd.android.package-archive");
                    // FLAG_ACTIVITY_NEW_TASK is needed when startActivity is called from a context
                    // that is not an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            } else {
                Thread.currentThread().setName(threadName);
                return null;
            }
        } else {
            // update using pm
            if (downloadDest.exists()) {
                // Runs only when update.apk exists on disk; otherwise the pm path does nothing.
                if (!installApk(downloadDest.getAbsolutePath())) {
                    logger.warn("Update install failed");
                } else {
                    logger.info("Application updated successfully");
                }
            }
        }

        Thread.currentThread().setName(threadName);
        return null;
    }


    @Override
    protected void onPostExecute(Void v) {
        dismissProgress(v);
    }

    /**
     * IllegalArgumentException from dismiss, which occurs when the dialog's window is no longer
     * attached, is ignored. super.onPostExecute still runs afterwards.
     */
    protected void dismissProgress(Void v) {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException ignored) {
            }
        }
        super.onPostExecute(v);
    }

    @Override
    protected void onCancelled() {
        // Both cancel overloads dismiss the dialog, so the spinner does not stay up whichever one
        // the base class calls.
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException ignored) {
            }
        }
        super.onCancelled();
    }

    @Override
    protected void onCancelled(Void aVoid) {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException ignored) {
            }
        }
        super.onCancelled(aVoid);
    }

    /**
     * Refuses archives that belong to another package, makes the file readable, then starts pm as
     * root and reboots if pm succeeds. Returns false on a package mismatch or a failed shell call.
     */
    private boolean installApk(String path) {

        if (!isUpdateOfInstalledPackage(path)) {
            logger.warn("Downloaded package does not match the installed application.");
            return false;
        }

        // -r replaces the installed application while keeping its data, and -t allows packages
        // marked as test-only.
        final String command = "pm install -r -t " + path;
        // The inner pair runs in a backgrounded subshell, so the shell can finish without waiting
        // for pm. The reboot follows only when pm exits with success.
        final String fullcommand = "( ( " + command + " && reboot ) & )";

        // A chmod failure is only logged, and the install is still attempted.
        if (new ShellProcess(new ShellCommand("chmod 644 " + path))
                .setUseRoot(true)
                .setSearchOutput(true)
                .execute() == 0) {
            logger.debug(String.format("Permissions successfully set for %s.", path));
        } else {
            logger.warn("Failed to set permissions.");
        }

        if (new ShellProcess(new ShellCommand(fullcommand))
                .setRedirectErrorStream(true)
                .setUseRoot(true)
                .setSearchOutput(true)
                .execute() == 0) {
            logger.debug("Apk installed.");
        } else {
            logger.warn("Apk install failed.");
            return false;
        }
        return true;
    }

    /**
     * The package must replace this application, so that the platform checks
     * its signature against the installed one during "pm install -r".
     */
    private boolean isUpdateOfInstalledPackage(String path) {
        // getPackageArchiveInfo returns null for a file it cannot parse, which counts as a
        // mismatch.
        PackageInfo archiveInfo = context.getPackageManager().getPackageArchiveInfo(path, 0);
        return archiveInfo != null && context.getPackageName().equals(archiveInfo.packageName);
    }

    /**
     * onResult(true) is sent when a newer version is offered. onResult(false) is sent when there
     * is none or the ceiling blocks it. It is not called on network or parsing errors.
     */
    public interface UpdateListener {
        void onResult(boolean success);
    }

    public static class UpdateTaskBuilder {

        private final Context context;
        private final String updateUrl;
        private boolean showProgress;
        private String versionHeader;
        private boolean installAfterDownload;
        private boolean openInstaller;
        private boolean downloadFile;
        private ApplicationUpdater.UpdateCompletionListener callback;
        private UpdateListener listener;
        private String maxVersion;

        /**
         * Defaults: download and install are on, there is no installer UI and no spinner, and
         * there is neither a version check nor a ceiling.
         */
        public UpdateTaskBuilder(@NonNull Context context, @NonNull String updateUrl, @NonNull ApplicationUpdater.UpdateCompletionListener callback) {
            this.context = context;
            this.updateUrl = updateUrl;
            showProgress = false;
            versionHeader = null;
            openInstaller = false;
            downloadFile = true;
            installAfterDownload = true;
            this.callback = callback;
            maxVersion = null;
        }

        public UpdateTaskBuilder setShowProgress(boolean showProgress) {
            this.showProgress = showProgress;
            return this;
        }

        public UpdateTaskBuilder setOpenInstaller(boolean openInstaller) {
            this.openInstaller = openInstaller;
            return this;
        }

        public UpdateTaskBuilder setInstallAfterDownload(boolean installAfterDownload) {
            this.installAfterDownload = installAfterDownload;
            return this;
        }

        public UpdateTaskBuilder setDownloadFile(boolean downloadFile) {
            this.downloadFile = downloadFile;
            return this;
        }

        /**
         * Sets the name of the apk response header that holds the update's version. Without it
         * neither the version nor the max version is checked.
         */
        public UpdateTaskBuilder setVersionHeader(@Nullable String versionHeader) {
            this.versionHeader = versionHeader;
            return this;
        }

        public UpdateTaskBuilder setMaxVersion(String maxVersion) {
            this.maxVersion = maxVersion;
            return this;
        }

        public PackageUpdateTask build() {
            return new PackageUpdateTask(context, updateUrl, showProgress, versionHeader, openInstaller, downloadFile, installAfterDownload, listener, callback, maxVersion);
        }


    }

}
