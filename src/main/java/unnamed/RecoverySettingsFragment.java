/*
 * Builds the recovery preferences screen from an XML resource and wires each entry to its store
 * when the fragment is created. Each checkbox is set from a stored boolean with a per-key default
 * and shows an enabled or disabled summary. On change it writes the new value back with apply()
 * and updates the summary; the trace box exists only when BuildConstants.LOGGING_ENABLED is false.
 * Orientation takes two steps, a rotation type from the list and then an angle from a dialog,
 * stored together. The clear entry relaunches the app, and the back entry swaps in
 * RecoveryMainFragment.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import com.digitalpixel.client.R;
import com.mivonia.velnonor.client.VelnonorApplication;
import com.mivonia.velnonor.client.modules.rotate.Rotation;

/**
 * Recovery screen of toggles. Most entries mirror a boolean in VelnonorApplication.preferences,
 * but orientation uses the default shared preferences, which is a separate store.
 */
public class RecoverySettingsFragment extends PreferenceFragment {

    private static final AsyncLogger logger = LoggerConfig.getLogger(RecoverySettingsFragment.class);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the findPreference calls below; each key they look up has to exist in
        // this resource, or the lookup returns null and the next call on it throws
        // NullPointerException.
        addPreferencesFromResource(R.xml.recovery_preferences_settings);

        // Clear preferences
        findPreference("recoverySettingsClearPreferences").setOnPreferenceClickListener(preference -> {
            // Remove preferences and apply the changes
            VelnonorApplication.preferences.edit().clear().apply();

            // Restart the application
            logger.debug("Restarting application…");
            // Only VelnonorApplication.preferences was cleared; rotationType and rotation are
            // written through getDefaultSharedPreferences and are not touched here. The launch
            // intent for this package, with FLAG_ACTIVITY_CLEAR_TOP, is started after finish()
            // closes the current activity, so the app comes back up with the cleared store.
            Intent mStartActivity = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getActivity().finish();
            startActivity(mStartActivity);
            return true;
        });

        // Console
        CheckBoxPreference consolePreference = (CheckBoxPreference) findPreference("recoverySettingsConsole");
        boolean showConsole = VelnonorApplication.preferences.getBoolean("showConsole", false);
        consolePreference.setChecked(showConsole);
        // Summary and checked state come from the same stored value, so they start out matching.
        consolePreference.setSummary(showConsole ? R.string.label_enabled : R.string.label_disabled);
        consolePreference.setOnPreferenceChangeListener((preference, newValue) -> {
            // Get the new enabled flag
            boolean enabled = (boolean) newValue;

            // Change the summary
            consolePreference.setSummary(enabled ? R.string.label_enabled : R.string.label_disabled);

            // Store the setting
            // apply() writes to disk in the background and updates the in-memory value
            // immediately.
            VelnonorApplication.preferences.edit().putBoolean("showConsole", enabled).apply();

            // Returning true lets the CheckBoxPreference take the new checked state; returning
            // false would leave the box as it was while the store already holds the new value.
            return true;
        });

        // Debug
        CheckBoxPreference debugPreference = (CheckBoxPreference) findPreference("recoverySettingsDebug");
        // Defaults to the opposite of BuildConstants.LOGGING_ENABLED: with logging enabled and no
        // stored value the box starts unchecked, and with logging disabled it starts checked.
        boolean showDebug = VelnonorApplication.preferences.getBoolean("showDebug", !BuildConstants.LOGGING_ENABLED);
        debugPreference.setChecked(showDebug);
        debugPreference.setSummary(showDebug ? R.string.label_enabled : R.string.label_disabled);
        debugPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            // Get the new enabled flag
            boolean enabled = (boolean) newValue;

            // Change the summary
            debugPreference.setSummary(enabled ? R.string.label_enabled : R.string.label_disabled);

            // Store the setting
            VelnonorApplication.preferences.edit().putBoolean("showDebug", enabled).apply();

            return true;
        });

        // Trace
        CheckBoxPreference tracePreference = (CheckBoxPreference) findPreference("recoverySettingsTrace");
        boolean showTrace = VelnonorApplication.preferences.getBoolean("showTrace", false);
        // When LOGGING_ENABLED is true the trace box is removed and no listener is set, so the
        // stored showTrace value is neither shown nor changed.
        if (!BuildConstants.LOGGING_ENABLED) {
            tracePreference.setChecked(showTrace);
            tracePreference.setSummary(showTrace ? R.string.label_enabled : R.string.label_disabled);
            tracePreference.setOnPreferenceChangeListener((preference, newValue) -> {
                // Get the new enabled flag
                boolean enabled = (boolean) newValue;

                // Change the summary
                tracePreference.setSummary(enabled ? R.string.label_enabled : R.string.label_disabled);

                // Store the setting
                VelnonorApplication.preferences.edit().putBoolean("showTrace", enabled).apply();

                return true;
            });
        } else {
            getPreferenceScreen().removePreference(tracePreference);
        }

        // Debug browser
        CheckBoxPreference debugBrowserPreference = (CheckBoxPreference) findPreference("recoverySettingsDebugBrowser");
        // Same inverted default as showDebug.
        boolean showDebugBrowser = VelnonorApplication.preferences.getBoolean("showDebugBrowser", !BuildConstants.LOGGING_ENABLED);
        debugBrowserPreference.setChecked(showDebugBrowser);
        debugBrowserPreference.setSummary(showDebugBrowser ? R.string.label_enabled : R.string.label_disabled);
        debugBrowserPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            // Get the new enabled flag
            boolean enabled = (boolean) newValue;

            // Change the summary
            debugBrowserPreference.setSummary(enabled ? R.string.label_enabled : R.string.label_disabled);

            // Store the setting
            VelnonorApplication.preferences.edit().putBoolean("showDebugBrowser", enabled).apply();

            return true;
        });

        // Offline caching
        CheckBoxPreference offlineCachingPreference = (CheckBoxPreference) findPreference("recoverySettingsCaching");
        // Caching and the settings lock both default to true, so an empty store shows both as
        // enabled.
        boolean enableOfflineCaching = VelnonorApplication.preferences.getBoolean("caching", true);
        offlineCachingPreference.setChecked(enableOfflineCaching);
        offlineCachingPreference.setSummary(enableOfflineCaching ? R.string.label_enabled : R.string.label_disabled);
        offlineCachingPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            // Get the new enabled flag
            boolean enabled = (boolean) newValue;

            // Change the summary
            offlineCachingPreference.setSummary(enabled ? R.string.label_enabled : R.string.label_disabled);

            // Store the setting
            VelnonorApplication.preferences.edit().putBoolean("caching", enabled).apply();

            return true;
        });

        // Settings lock
        CheckBoxPreference settingsLockPreference = (CheckBoxPreference) findPreference("recoverySettingsSettingsLock");
        boolean enableSettingsLock = VelnonorApplication.preferences.getBoolean("settingsLock", true);
        settingsLockPreference.setChecked(enableSettingsLock);
        settingsLockPreference.setSummary(enableSettingsLock ? R.string.label_enabled : R.string.label_disabled);
        settingsLockPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            // Get the new enabled flag
            boolean enabled = (boolean) newValue;

            // Change the summary
            settingsLockPreference.setSummary(enabled ? R.string.label_enabled : R.string.label_disabled);

            // Store the setting
            VelnonorApplication.preferences.edit().putBoolean("settingsLock", enabled).apply();

            return true;
        });

        // Orientation
        ListPreference orientationPreference = (ListPreference) findPreference("recoverySettingsOrientation");
        // Orientation lives in the default shared preferences under "rotationType" and "rotation",
        // not in VelnonorApplication.preferences.
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Set current settings as summary
        orientationPreference.setSummary(defaultSharedPreferences.getString("rotationType", Rotation.WEB_VIEW.toString()) + " - " + defaultSharedPreferences.getInt("rotation", 0));
        // Add listener
        orientationPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            // newValue is the entry value chosen in the ListPreference; it is captured here and
            // written only if an angle is then picked in the dialog.
            String rotationType = newValue.toString();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.recovery_preferences_settings_orientation_angle_dialog_title));
            // Cancel dismisses without writing, so the stored type and angle stay as they were.
            builder.setNegativeButton(getString(R.string.button_cancel), (dialog, which) -> {
                dialog.dismiss();
            });
            // Each item index maps to degrees through indexToDegrees, e.g. tapping the third item,
            // index 2, stores 180; the list always opens with index 0 checked, whatever angle is
            // stored.
            builder.setSingleChoiceItems(new CharSequence[]{"0", "90", "180", "270"}, 0, (dialog, which) -> {
                // Determine rotation and store preferences
                int angle = indexToDegrees(which);
                // Both keys go through one editor so they are applied together; the summary on the
                // next line reads them back, which works at once because apply() updates memory
                // immediately.
                defaultSharedPreferences.edit().putString("rotationType", rotationType).putInt("rotation", angle).apply();
                // Update the summary on the preference
                orientationPreference.setSummary(defaultSharedPreferences.getString("rotationType", Rotation.WEB_VIEW.toString()) + " - " + defaultSharedPreferences.getInt("rotation", 0));
                // Dismiss the dialog
                dialog.dismiss();
            });

            builder.create().show();

            // Returning true lets the ListPreference keep the chosen entry as soon as it is
            // picked, before the angle dialog is answered.
            return true;
        });

        // Enable autorotate
        CheckBoxPreference autoRotatePreference = (CheckBoxPreference) findPreference("recoverySettingsAutoRotate");
        boolean autoRotate = VelnonorApplication.preferences.getBoolean("autoRotateEnabled", false);
        autoRotatePreference.setChecked(autoRotate);
        autoRotatePreference.setSummary(autoRotate ? R.string.label_enabled : R.string.label_disabled);
        autoRotatePreference.setOnPreferenceChangeListener((preference, newValue) -> {
            // Get the new enabled flag
            boolean enabled = (boolean) newValue;

            // Change the summary
            autoRotatePreference.setSummary(enabled ? R.string.label_enabled : R.string.label_disabled);

            // Store the setting
            VelnonorApplication.preferences.edit().putBoolean("autoRotateEnabled", enabled).apply();

            // Set the system auto rotate also
            if (enabled) {
                // Writing Settings.System needs the WRITE_SETTINGS permission; without it putInt
                // throws SecurityException after the app preference has already been saved.
                // ACCELEROMETER_ROTATION set to 1 turns system auto-rotation on, and 0 turns it
                // off.
                android.provider.Settings.System.putInt(getActivity().getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 1);
            } else {
                android.provider.Settings.System.putInt(getActivity().getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0);
            }

            return true;
        });

        Preference backPreference = findPreference("recoverySettingsBack");
        backPreference.setOnPreferenceClickListener(preference -> {
            // The fragment is replaced without addToBackStack, so Back does not return to this
            // screen.
            getFragmentManager().beginTransaction().replace(android.R.id.content, new RecoveryMainFragment()).commit();
            return true;
        });
    }

    /**
     * Maps a dialog item index to degrees, index times 90 for 0 to 3; any other index falls
     * through default into case 0 and gives 0, e.g. 4 yields 0.
     */
    private int indexToDegrees(int which) {
        switch (which) {
            default:
            case 0: return 0;
            case 1: return 90;
            case 2: return 180;
            case 3: return 270;
        }
    }

}
