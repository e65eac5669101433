/*
 * Builds the recovery functions screen. Most entries send an Intent to LockService or
 * BackupService, start an app update download, or save logs into a zip archive. Entries that go
 * through LockService set pendingMessage first. The service then posts LockService.LockStateEvent
 * on EventBus, and onLockState reacts to it. An event with no lockFunction shows a spinner
 * carrying that message on STATE_STARTED and dismisses it on STATE_FINISHED. A finished event with
 * lockFunction 1 instead re-reads the system UI package state. The EventBus registration made at
 * the end of onCreate is undone in onDestroy. The dialog is dismissed in onDestroyView, and the
 * update task is cancelled in onPause.
 */
package unnamed;

import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.EventBus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.digitalpixel.client.R;
import com.mivonia.utils.shell.ShellProcess;
import com.mivonia.velnonor.client.VelnonorApplication;
import com.mivonia.velnonor.client.backend.Backend;
import com.mivonia.velnonor.client.modes.display.views.content.webview.ContentView;
import com.mivonia.velnonor.client.services.backup.BackupService;
import com.mivonia.velnonor.client.services.lock.LockService;
import com.squareup.leakcanary.internal.DisplayLeakActivity;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class RecoveryFunctionsFragment extends PreferenceFragment {

    private static final AsyncLogger log = LoggerConfig.getLogger(RecoveryFunctionsFragment.class);

    /**
     * Holds the current update download. A new click on the update entry cancels it before
     * replacing it, and onPause cancels it as well.
     */
    private PackageUpdateTask downloadTask;

    /**
     * Holds the spinner shown while LockService works. It is kept so that the next
     * showProgressDialog call, or onDestroyView, can dismiss it.
     */
    private ProgressDialog progressDialog;

    /**
     * Holds the text for the next progress dialog. Each click that starts LockService sets it
     * before starting the service, so the text is in place when the STATE_STARTED event triggers
     * showProgressDialog.
     */
    private String pendingMessage;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.recovery_preferences_functions);

        Preference leakCanaryPreference = findPreference("recoveryFunctionsLeakCanary");
        leakCanaryPreference.setOnPreferenceClickListener(preference -> {
            Activity appActivity = getActivity();
            if ((appActivity != null) && (!appActivity.isFinishing())) {
                startActivity(new Intent(appActivity, DisplayLeakActivity.class));
            }
            return true;
        });
        // When BuildConstants.LOGGING_ENABLED is true the leak viewer entry is greyed out. Its
        // click listener stays attached.
        if (BuildConstants.LOGGING_ENABLED) {
            leakCanaryPreference.setEnabled(false);
        }

        Preference clearCachePreference = findPreference("recoveryFunctionsClearCache");
        if (clearCachePreference != null) {
            clearCachePreference.setOnPreferenceClickListener(preference -> {
                try {
                    // Any error while clearing the cache root is logged and swallowed. Returning
                    // false reports the click as not handled by this listener.
                    FileUtils.clearDirectory(CacheManager.getRootDir());
                } catch (Exception e) {
                    log.error(e);
                }
                return false;
            });
        }

        Preference lockPreference = findPreference("recoveryFunctionsLock");
        if (lockPreference != null) {
            if (DeviceChecks.isQbicDevice()) {
                lockPreference.setEnabled(false);
            }
            lockPreference.setOnPreferenceClickListener(preference -> {
                Intent lockIntent = new Intent(getActivity(), LockService.class);

                lockIntent.setAction("com.mivonia.velnonor.client.services.LOCK");
                // The int codes are passed to the service as given. The system UI entry sends the
                // single code 1 and the web view entry sends 3.
                lockIntent.putExtra("lockFunctions", new int[]{0, 2, 4});
                lockIntent.putExtra("bootAnimUrl", Backend.getStorageUrl() + "/update/bootanimation.zip");
                // isLocked is stored at click time, before LockService has done anything. The flag
                // reflects the request, not the outcome.
                VelnonorApplication.preferences.edit().putBoolean("isLocked", true).apply();

                // pendingMessage must be set before the service starts, because the service's
                // STATE_STARTED event is what shows the dialog with this text.
                pendingMessage = getString(R.string.please_wait_lock);
                // From API 26 (O) a service started from the background must use
                // startForegroundService. Older releases use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getActivity().startForegroundService(lockIntent);
                } else {
                    getActivity().startService(lockIntent);
                }

                return true;
            });
        }

        Preference unlockPreference = findPreference("recoveryFunctionsUnlock");
        if (unlockPreference != null) {
            if (DeviceChecks.isQbicDevice()) {
                unlockPreference.setEnabled(false);
            }
            unlockPreference.setOnPreferenceClickListener(preference -> {
                Intent unlockIntent = new Intent(getActivity(), LockService.class);

                unlockIntent.setAction("com.mivonia.velnonor.client.services.UNLOCK");
                // Like the lock entry, this clears isLocked at click time rather than after
                // LockService finishes.
                VelnonorApplication.preferences.edit().putBoolean("isLocked", false).apply();

                pendingMessage = getString(R.string.please_wait_unlock);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getActivity().startForegroundService(unlockIntent);
                } else {
                    getActivity().startService(unlockIntent);
                }

                return true;
            });
        }

        Preference saveLogPreference = findPreference("recoveryFunctionsSaveLog");
        if (saveLogPreference != null) {
            saveLogPreference.setOnPreferenceClickListener(preference -> {
                // The entry is greyed out with a saving summary so a second click cannot start a
                // second save thread. saveLog re-enables it on the UI thread when it ends.
                saveLogPreference.setEnabled(false);
                saveLogPreference.setSummary(R.string.saving);

                new Thread(() -> {
                    String usbVolumePath = null;

                    // If several keys start with externalSdCard, the last one in the map's
                    // iteration order wins, because the loop keeps overwriting usbVolumePath.
                    for (Map.Entry<String, String> volume : FileUtils.getStorageVolumes().entrySet()) {
                        if (volume.getKey().startsWith("externalSdCard")) {
                            usbVolumePath = volume.getValue();
                        }
                    }

                    // With no removable volume, saveLog still runs with a null path and the
                    // archive stays beside the app log. The toast is left out once the screen has
                    // been left.
                    if (usbVolumePath == null) {
                        Activity appActivity = getActivity();
                        final String msg = "Cannot find Usb device, saving log to " + LoggerConfig.logFile.getParent() + ".";
                        if (appActivity != null) {
                            appActivity.runOnUiThread(() -> Toast.makeText(appActivity.getApplicationContext(), msg, Toast.LENGTH_SHORT).show());
                        }
                    }
                    // saveLog runs on this background thread because it waits on shell commands
                    // and writes a zip file.
                    saveLog(usbVolumePath, saveLogPreference);
                }, "LogSaveThread").start();

                return true;
            });
        }

        Preference refreshAssetsPreference = findPreference("recoveryRefreshAssets");
        if (refreshAssetsPreference != null) {
            refreshAssetsPreference.setOnPreferenceClickListener(preference -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // This asks BackupService to refresh assets. pendingMessage is not set and the
                    // fragment waits for no reply.
                    getActivity().startForegroundService(new Intent(getActivity(), BackupService.class).setAction("com.mivonia.velnonor.client.services.backup.REFRESH_ASSETS"));
                } else {
                    getActivity().startService(new Intent(getActivity(), BackupService.class).setAction("com.mivonia.velnonor.client.services.backup.REFRESH_ASSETS"));
                }
                return true;
            });
        }

        Preference updatePreference = findPreference("recoveryFunctionsUpdate");
        if (updatePreference != null) {
            if (DeviceChecks.isQbicDevice()) {
                updatePreference.setEnabled(false);
            }
            updatePreference.setOnPreferenceClickListener(preference -> {
                // The download starts only when BuildConstants.CRASHLYTICS_DISABLED is false.
                // Otherwise the click greys the entry out, and the entry is also greyed out below,
                // at creation.
                if (!BuildConstants.CRASHLYTICS_DISABLED) {
                    try {
                        // Clear the previously downloaded update files
                        new File(getActivity().getFilesDir(), "update.apk").delete();
                        // Both the finished file and the .part file are deleted, so the new
                        // download does not pick up earlier bytes.
                        new File(getActivity().getFilesDir(), "update.apk.part").delete();

                        // Kill the previous task if any
                        if (downloadTask != null) {
                            downloadTask.cancel(true);
                        }

                        // The callback stores the reported version under updateDownloadedVersion
                        // only when it is non-null. isRooted defaults to false here, so the
                        // installer opens unless root is recorded. updateVersionUpperLimit, or
                        // null when unset, is passed as the max version.
                        downloadTask = new PackageUpdateTask.UpdateTaskBuilder(getActivity(),
                                Backend.getStorageUrl() + "/update/DigitalPixel-Client-release.apk",
                                (version) -> {
                                    if (version != null) {
                                        VelnonorApplication.preferences.edit().putString("updateDownloadedVersion", version).apply();
                                    }
                                })
                                .setShowProgress(true).setOpenInstaller(!VelnonorApplication.preferences.getBoolean("isRooted", false))
                                .setDownloadFile(true).setInstallAfterDownload(true)
                                .setMaxVersion(VelnonorApplication.preferences.getString("updateVersionUpperLimit", null))
                                .build();

                        // Errors thrown while building or starting the task are logged, and the
                        // click still returns true.
                        downloadTask.execute();
                    } catch (Exception e) {
                        log.error(e);
                    }
                } else {
                    updatePreference.setEnabled(false);
                }
                return true;
            });
            if (BuildConstants.CRASHLYTICS_DISABLED) {
                updatePreference.setEnabled(false);
            }
        }

        CheckBoxPreference systemUiPreference = (CheckBoxPreference) findPreference("recoveryFunctionsSystemUi");
        if (systemUiPreference != null) {
            if (DeviceChecks.isQbicDevice()) {
                systemUiPreference.setEnabled(false);
            }
            try {
                // isRooted defaults to true here, so an unset flag is treated as rooted and the
                // system UI toggle is offered.
                boolean isRooted = VelnonorApplication.preferences.getBoolean("isRooted", true);
                if (isRooted) {
                    // getApplicationInfo throws NameNotFoundException when the package is absent.
                    // The catch below then greys the entry out with a not-found summary.
                    ApplicationInfo appInfo = getActivity().getPackageManager().getApplicationInfo("com.android.systemui", PackageManager.GET_META_DATA);
                    boolean enabled = appInfo.enabled;
                    systemUiPreference.setChecked(enabled);
                    systemUiPreference.setSummary(enabled ? R.string.label_enabled : R.string.label_disabled);

                    systemUiPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                        boolean isSystemUiEnabled = (Boolean) newValue;
                        Intent lockIntent = new Intent(getActivity(), LockService.class);
                        lockIntent.setAction("com.mivonia.velnonor.client.services.LOCK");
                        lockIntent.putExtra("lockFunctions", new int[]{1});
                        lockIntent.putExtra("systemUiEnabled", isSystemUiEnabled);

                        pendingMessage = getString(R.string.please_wait_lock);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            getActivity().startForegroundService(lockIntent);
                        } else {
                            getActivity().startService(lockIntent);
                        }

                        // Returning false leaves the checkbox as it was. onLockState sets it from
                        // the package's real enabled state once the service reports lockFunction 1
                        // as finished.
                        return false;
                    });
                } else {
                    systemUiPreference.setEnabled(false);
                    systemUiPreference.setSummary(getString(R.string.recovery_preferences_functions_system_ui_root));
                }
            } catch (PackageManager.NameNotFoundException e) {
                log.warn("SystemUi apk cannot be found.");
                systemUiPreference.setEnabled(false);
                systemUiPreference.setSummary(getString(R.string.recovery_preferences_functions_system_ui_not_found));
            }
        }

        Preference changeWebViewPreference = findPreference("recoveryFunctionsChangeWebView");
        if (changeWebViewPreference != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                boolean isRooted = VelnonorApplication.preferences.getBoolean("isRooted", true);

                if (isRooted) {
                    boolean isUpdatable = true;
                    try {
                        ApplicationInfo webViewInfo = getActivity().getPackageManager().getApplicationInfo("com.google.android.webview", 0);
                        // The WebView package counts as replaceable only when it is neither a
                        // system app nor an update to one. If the package is absent, the exception
                        // leaves isUpdatable at true.
                        isUpdatable = (webViewInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Do nothing
                    }
                    if (isUpdatable) {
                        // The summary shows ContentView.chromeVersion, formatted into the string
                        // resource.
                        changeWebViewPreference.setSummary(getString(R.string.recovery_preferences_functions_change_webview_summary, ContentView.chromeVersion));
                        changeWebViewPreference.setOnPreferenceClickListener(preferences -> {
                            Intent lockIntent = new Intent(getActivity(), LockService.class);
                            lockIntent.setAction("com.mivonia.velnonor.client.services.LOCK");
                            lockIntent.putExtra("lockFunctions", new int[]{3});
                            lockIntent.putExtra("webViewUrl", LockService.webViewApkPath());

                            pendingMessage = getString(R.string.please_wait_change_web_view);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                getActivity().startForegroundService(lockIntent);
                            } else {
                                getActivity().startService(lockIntent);
                            }

                            // Returning false means this listener reports the click as not
                            // handled, even though the lock request has already been sent.
                            return false;
                        });
                    } else {
                        changeWebViewPreference.setEnabled(false);
                        changeWebViewPreference.setSummary(getString(R.string.recovery_preferences_functions_change_webview_updatable));
                    }
                } else {
                    changeWebViewPreference.setEnabled(false);
                    changeWebViewPreference.setSummary(getString(R.string.recovery_preferences_functions_change_webview_root));
                }
            } else {
                changeWebViewPreference.setEnabled(false);
                changeWebViewPreference.setSummary(getString(R.string.recovery_preferences_functions_change_webview_android_version));
            }
        }

        Preference backPreference = findPreference("recoveryFunctionsBack");
        if (backPreference != null) {
            backPreference.setOnPreferenceClickListener(preference -> {
                // Going back replaces the content with a new RecoveryMainFragment without using
                // the back stack.
                getFragmentManager().beginTransaction().replace(android.R.id.content, new RecoveryMainFragment()).commit();
                return true;
            });
        }

        // Paired with the matching unregister call in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        // The spinner is dismissed before the view goes away, so a dialog still showing from a
        // lock request does not outlive the screen.
        dismissProgressDialog();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Leaving the screen cancels a running download, so an update completes only while this
        // fragment stays in front.
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        super.onPause();
    }

    private void showProgressDialog() {
        // Any earlier dialog is dismissed first, so consecutive STATE_STARTED events never stack
        // two spinners.
        dismissProgressDialog();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(pendingMessage);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);
        // The dialog cannot be cancelled by the user. It closes only on a STATE_FINISHED event
        // with no lockFunction, a later show, or onDestroyView.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Runs on LogSaveThread. It writes logcat output, plus bugreport output when isRooted, beside
     * the app log, and copies the app log into the files directory. It then zips these files into
     * the log path plus .zip. The archive is copied to usbPath only when usbPath is non-null and
     * isRooted is true; otherwise it stays where it was written.
     */
    private void saveLog(String usbPath, Preference preference) {
        String logFilePath = LoggerConfig.getLogFilePath();
        // isRooted defaults to false here, so when no root is recorded there is no bugreport and
        // no copy to the volume.
        boolean isRooted = VelnonorApplication.preferences.getBoolean("isRooted", false);

        // The copy keeps the log file's name but lives in the app's files directory. The
        // preference's context stays when the screen is left while saving.
        File velnonorLogCopy = new File(preference.getContext().getApplicationContext().getFilesDir(), LoggerConfig.logFile.getName());
        // The bugreport and logcat outputs are written beside the app log file, in the same
        // directory.
        File bugreportLog = new File(LoggerConfig.logFile.getParent() + "/bugreport.log");
        File logcatLog = new File(LoggerConfig.logFile.getParent() + "/logcat.log");

        if (logFilePath != null) {
            // Save Logcat
            log.info("Saving Logcat log.");
            // Each command runs first without root and runs again with root only if that exits
            // non-zero. An error is logged only when both attempts fail. The output goes to
            // logcatLog through a shell redirect.
            if (new ShellProcess(new ShellCommand("logcat -d > " + logcatLog)).setUseRoot(false).execute() != 0
                    && new ShellProcess(new ShellCommand("logcat -d > " + logcatLog)).setUseRoot(true).execute() != 0) {
                log.error("Cannot get Logcat log!");
            }

            // Save Bugreport only if rooted
            if (isRooted) {
                log.info("Saving Bugreport log.");
                if (new ShellProcess(new ShellCommand("bugreport > " + bugreportLog)).setUseRoot(false).execute() != 0
                        && new ShellProcess(new ShellCommand("bugreport > " + bugreportLog)).setUseRoot(true).execute() != 0) {
                    log.error("Cannot get Bugreport log!");
                }
            }

            // Save Velnonor log file and zip
            File logFile = new File(logFilePath);
            if (logFile.isFile()) {
                // For example, a log at /x/app.log is archived as /x/app.log.zip.
                File logArchive = new File(logFilePath + ".zip");

                // Delete existing log copy
                if (velnonorLogCopy.isFile()) {
                    // The old copy is removed so that copyFile writes a fresh copy of the current
                    // log.
                    velnonorLogCopy.delete();
                }

                try {
                    log.info("Saving Velnonor log.");

                    // Copy log file into application folder
                    FileUtils.copyFile(logFile, velnonorLogCopy);

                    // Delete existing zip file
                    if (logArchive.isFile()) {
                        logArchive.delete();
                    }

                    // Add the log files to the zip
                    if (isRooted) {
                        // With root the archive lists three files, and without it two, matching
                        // whether bugreport was attempted above.
                        ZipUtils.zipFiles(new File[]{velnonorLogCopy, logcatLog, bugreportLog}, logArchive);
                    } else {
                        ZipUtils.zipFiles(new File[]{velnonorLogCopy, logcatLog}, logArchive);
                    }

                    if ((usbPath != null) && isRooted) {
                        // The copy to the removable volume runs with root. A non-zero exit only
                        // logs an error and shows no toast.
                        if (new ShellProcess(new ShellCommand("cp " + logArchive.getAbsolutePath() + " " + usbPath)).setUseRoot(true).setSearchOutput(true).execute() == 0) {
                            log.info("Log File saved to the SD Card.");
                            Activity appActivity = getActivity();
                            if (appActivity != null) {
                                appActivity.runOnUiThread(() -> Toast.makeText(appActivity.getApplicationContext(), "Log File saved to the SD card!", Toast.LENGTH_SHORT).show());
                            }
                        } else {
                            log.error("Error saving log file.");
                        }
                    } else {
                        // This branch covers both a null usbPath and a device without root. The
                        // archive stays at its own path, and the toast names it.
                        log.info("Log File saved to " + logArchive.getAbsolutePath() + ".");
                        Activity appActivity = getActivity();
                        if (appActivity != null) {
                            appActivity.runOnUiThread(() -> Toast.makeText(appActivity.getApplicationContext(), "Log File saved to " + logArchive.getAbsolutePath() + "!", Toast.LENGTH_SHORT).show());
                        }
                    }
                } catch (IOException e) {
                    log.error(e);
                }
            } else {
                log.error("Application log file not found!");
            }
        } else {
            log.error("Log file path not found!");
        }
        // This is reached after each branch above, successful or not. The entry is re-enabled and
        // its summary cleared unless the activity is already gone.
        Activity appActivity = getActivity();
        if (appActivity != null) {
            appActivity.runOnUiThread(() -> {
                preference.setEnabled(true);
                preference.setSummary("");
            });
        }
    }

    @Subscribe
    public void onLockState(LockService.LockStateEvent lockEvent) {
        Activity appActivity = getActivity();
        if (lockEvent.state == LockService.STATE_FINISHED) {
            // On STATE_FINISHED, an event with no lockFunction closes the spinner. An event with
            // lockFunction 1 refreshes the system UI checkbox. Other values are ignored.
            if (lockEvent.lockFunction == null) {
                if (appActivity != null) {
                    appActivity.runOnUiThread(this::dismissProgressDialog);
                }
            } else {
                if (lockEvent.lockFunction == 1) {
                    final CheckBoxPreference preference = (CheckBoxPreference) findPreference("recoveryFunctionsSystemUi");
                    if (appActivity != null) {
                        appActivity.runOnUiThread(() -> {
                            try {
                                // The checkbox and its summary are set from the package's actual
                                // enabled state. If the package is absent, the checkbox is left
                                // unchanged.
                                ApplicationInfo appInfo = appActivity.getPackageManager().getApplicationInfo("com.android.systemui", PackageManager.GET_META_DATA);
                                boolean enabled = appInfo.enabled;
                                preference.setChecked(enabled);
                                preference.setSummary(enabled ? R.string.label_enabled : R.string.label_disabled);
                            } catch (PackageManager.NameNotFoundException e) {
                                // Do nothing
                            }
                        });
                    }
                }
            }
        } else if (lockEvent.state == LockService.STATE_STARTED) {
            // Only a started event with no lockFunction shows the spinner, using whatever text
            // pendingMessage holds at that moment.
            if (lockEvent.lockFunction == null) {
                if (appActivity != null) {
                    appActivity.runOnUiThread(this::showProgressDialog);
                }
            }
        }
    }
}
