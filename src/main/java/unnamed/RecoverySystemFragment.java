/*
 * Builds the recovery system screen from an XML resource and attaches click handlers to six
 * entries: open system settings, open the app store, rerun the root check, reboot, power off, and
 * go back to RecoveryMainFragment. Each entry is looked up and skipped when absent from the
 * resource. The reboot and power-off handlers run a shell command and, on failure, fall back to
 * relaunching the app. The root check stores its result in VelnonorApplication.preferences and
 * then relaunches.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.digitalpixel.client.R;
import com.mivonia.utils.shell.ShellProcess;
import com.mivonia.velnonor.client.VelnonorApplication;

public class RecoverySystemFragment extends PreferenceFragment {

    private static final AsyncLogger logger = LoggerConfig.getLogger(RecoverySystemFragment.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.recovery_preferences_system);

        // System settings
        Preference systemSettingsPreference = findPreference("recoverySystemSettings");
        // The null check on each lookup means an entry missing from the XML is left without a
        // handler instead of causing a crash.
        if (systemSettingsPreference != null) {
            systemSettingsPreference.setOnPreferenceClickListener(preference -> {
                Activity activity = getActivity();
                // A detached or finishing activity has no usable context, so the click is consumed
                // and nothing opens.
                if (activity == null || activity.isFinishing()) {
                    return true;
                }

                // Open settings menu
                SystemUtils.openSettings(activity.getBaseContext());
                return true;
            });
        }

        // System store
        Preference storePreference = findPreference("recoverySystemStore");
        if (storePreference != null) {
            storePreference.setOnPreferenceClickListener(preference -> {
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return true;
                }

                // Open the app store
                SystemUtils.openPlayStore(activity.getBaseContext());
                return true;
            });
        }

        // Invoke root check
        Preference invokeRootCheckPreference = findPreference("recoverySystemInvokeRootCheck");
        if (invokeRootCheckPreference != null) {
            invokeRootCheckPreference.setOnPreferenceClickListener(preference -> {
                logger.info("Checking root access again…");

                // Check root access again, store the result and restart the application
                boolean rooted = SystemUtils.checkRoot();
                // apply() updates the in-memory value at once and writes to disk in the
                // background, so the value is set before the relaunch below starts.
                VelnonorApplication.preferences.edit().putBoolean("isRooted", rooted).apply();

                // Relaunch sequence shared by the handlers here: get this package's launch intent,
                // add FLAG_ACTIVITY_CLEAR_TOP, finish the current activity, then start the intent.
                Intent mStartActivity = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().finish();
                startActivity(mStartActivity);

                return true;
            });
        }

        // System reboot
        Preference rebootPreference = findPreference("recoverySystemReboot");
        if (rebootPreference != null) {
            // Runs the reboot command through ShellProcess with a timeout of 10; if ShellProcess
            // reports failure, the listener relaunches the app instead.
            rebootPreference.setOnPreferenceClickListener(preference -> {
                // Restart the device
                new ShellProcess(new ShellCommand("reboot"))
                        .setTimeout(10)
                        .build()
                        .setFailureListener(() -> {
                            logger.debug("Failed to reboot, trying to restart application…");

                            // Only restart application when there is an active activity
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                // Reached only when the activity is still present and not
                                // finishing, so the relaunch has a context to run from; otherwise
                                // a failed reboot leaves the app as it was.
                                Intent mStartActivity = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
                                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                getActivity().finish();
                                startActivity(mStartActivity);
                            }
                        })
                        .start();
                return true;
            });
        }

        // System shutdown
        Preference shutdownPreference = findPreference("recoverySystemShutdown");
        if (shutdownPreference != null) {
            // reboot -p asks the system to power off rather than restart; on failure this falls
            // back to the same app relaunch as the reboot entry.
            shutdownPreference.setOnPreferenceClickListener(preference -> {
                // Shutdown the device
                new ShellProcess(new ShellCommand("reboot -p"))
                        .setTimeout(10)
                        .build()
                        .setFailureListener(() -> {
                            logger.debug("Failed to shutdown, trying to restart application…");

                            // Only restart application when there is an active activity
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                Intent mStartActivity = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
                                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                getActivity().finish();
                                startActivity(mStartActivity);
                            }
                        })
                        .start();
                return true;
            });
        }

        // System back
        Preference backPreference = findPreference("recoverySystemBack");
        if (backPreference != null) {
            backPreference.setOnPreferenceClickListener(preference -> {
                // Replaced without addToBackStack, so Back does not return to this screen.
                getFragmentManager().beginTransaction().replace(android.R.id.content, new RecoveryMainFragment()).commit();
                return true;
            });
        }
    }

}
