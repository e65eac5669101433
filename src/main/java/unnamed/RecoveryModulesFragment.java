/*
 * Reads each module flag from VelnonorApplication.preferences into its checkbox, and writes it
 * back from that checkbox's change listener, updating the summary to enabled or disabled. The
 * lifting checkbox also controls the timeout field. After each change to the field's enabled
 * state, updateTimeoutSummary runs. On an enabled field it attaches a listener that parses the
 * input and stores it under the int key lifting. On a disabled field it clears the summary and the
 * listener.
 */
package unnamed;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.annotation.Nullable;

import com.digitalpixel.client.R;
import com.mivonia.velnonor.client.VelnonorApplication;

/**
 * Toggles for optional modules, stored in VelnonorApplication.preferences. Lifting can be changed
 * only in DEMO running mode on a phone or tablet device type. Elsewhere it is shown off and
 * disabled.
 */
public class RecoveryModulesFragment extends PreferenceFragment {

    private static final AsyncLogger log = LoggerConfig.getLogger(RecoveryModulesFragment.class);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.recovery_preferences_modules);

        final CheckBoxPreference liftingPreference = (CheckBoxPreference) findPreference("recoveryModulesLifting");
        final EditTextPreference timeoutPreference = (EditTextPreference) findPreference("recoveryModulesLiftingTimeout");

        String runningMode = VelnonorApplication.preferences.getString("runningMode", "");
        String deviceType = VelnonorApplication.preferences.getString("deviceType", "");

        // runningMode must equal DEMO exactly, while deviceType is compared ignoring case, so
        // Phone or TABLET also qualify.
        if (runningMode.equals("DEMO") && (deviceType.equalsIgnoreCase("phone") || deviceType.equalsIgnoreCase("tablet"))) {
            liftingPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                boolean isLiftingEnabled = (Boolean) newValue;
                liftingPreference.setSummary(isLiftingEnabled ? R.string.label_enabled : R.string.label_disabled);
                VelnonorApplication.preferences.edit().putBoolean("liftingModuleEnabled", isLiftingEnabled).apply();
                // setEnabled must run before updateTimeoutSummary, because that method chooses by
                // isEnabled whether to attach or remove the timeout listener.
                timeoutPreference.setEnabled(isLiftingEnabled);
                updateTimeoutSummary(timeoutPreference);
                return true;
            });

            // The initial state comes from liftingModuleEnabled, defaulting to false, and the
            // timeout field is enabled only when lifting is on.
            boolean isLiftingEnabled = VelnonorApplication.preferences.getBoolean("liftingModuleEnabled", false);
            liftingPreference.setEnabled(true);
            liftingPreference.setChecked(isLiftingEnabled);
            timeoutPreference.setEnabled(isLiftingEnabled);
            updateTimeoutSummary(timeoutPreference);
        } else {
            liftingPreference.setEnabled(false);
            // Unchecking the box here does not touch the stored liftingModuleEnabled, because no
            // change listener is attached on this path.
            liftingPreference.setChecked(false);
            liftingPreference.setSummary(getString(R.string.recovery_preferences_modules_lifting_na));
            timeoutPreference.setEnabled(false);
        }
        updateTimeoutSummary(timeoutPreference);

        final CheckBoxPreference irControllerPreference = (CheckBoxPreference) findPreference("recoveryModulesIrController");

        // No summary is set at creation. It changes only once the box is toggled, and the same
        // holds for the joystick and keyboard emulator entries.
        irControllerPreference.setChecked(VelnonorApplication.preferences.getBoolean("irControllerModuleEnabled", false));
        irControllerPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            boolean isIrControllerEnabled = (Boolean) newValue;
            irControllerPreference.setSummary(isIrControllerEnabled ? R.string.label_enabled : R.string.label_disabled);
            VelnonorApplication.preferences.edit().putBoolean("irControllerModuleEnabled", isIrControllerEnabled).apply();
            return true;
        });

        final CheckBoxPreference joystickPreference = (CheckBoxPreference) findPreference("recoveryModulesJoystick");
        joystickPreference.setChecked(VelnonorApplication.preferences.getBoolean("joystickModuleEnabled", false));
        joystickPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            boolean isJoystickEnabled = (Boolean) newValue;
            joystickPreference.setSummary(isJoystickEnabled ? R.string.label_enabled : R.string.label_disabled);
            VelnonorApplication.preferences.edit().putBoolean("joystickModuleEnabled", isJoystickEnabled).apply();
            return true;
        });

        final CheckBoxPreference keyboardEmulatorPreference = (CheckBoxPreference) findPreference("recoveryModulesKeyboardEmulator");
        keyboardEmulatorPreference.setChecked(VelnonorApplication.preferences.getBoolean("keyboardEmulatorModuleEnabled", false));
        keyboardEmulatorPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            boolean isKeyboardEnabled = (Boolean) newValue;
            keyboardEmulatorPreference.setSummary(isKeyboardEnabled ? R.string.label_enabled : R.string.label_disabled);
            VelnonorApplication.preferences.edit().putBoolean("keyboardEmulatorModuleEnabled", isKeyboardEnabled).apply();
            return true;
        });

        Preference backPreference = findPreference("recoveryModulesBack");

        backPreference.setOnPreferenceClickListener(preference -> {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new RecoveryMainFragment()).commit();
            return true;
        });

    }

    /**
     * The summary shows the stored lifting value, or 30 when it is unset. On an enabled field each
     * call replaces the change listener, so calling it repeatedly attaches only one listener.
     */
    private void updateTimeoutSummary(EditTextPreference preference) {
        if (preference.isEnabled()) {
            preference.setSummary(getString(R.string.recovery_preferences_modules_lifting_timeout_summary, String.valueOf(VelnonorApplication.preferences.getInt("lifting", 30))));
            preference.setOnPreferenceChangeListener((preference2, newValue) -> {
                // Empty input leaves "lifting" unchanged, yet returning true still lets the edit
                // field accept the text. A value that is no int is refused and changes nothing.
                if (!newValue.toString().isEmpty()) {
                    int newTimeout;
                    try {
                        newTimeout = Integer.parseInt(newValue.toString());
                    } catch (NumberFormatException e) {
                        return false;
                    }
                    // The summary shows the parsed int rather than the raw text, so an input of
                    // 045 is shown and stored as 45. parseInt applies no range check, so 0 or
                    // negative values are stored as given.
                    preference.setSummary(getString(R.string.recovery_preferences_modules_lifting_timeout_summary, String.valueOf(newTimeout)));
                    VelnonorApplication.preferences.edit().putInt("lifting", newTimeout).apply();
                }
                return true;
            });
        } else {
            preference.setSummary("");
            // A disabled field loses its listener, so edits made while lifting is off are not
            // written to lifting.
            preference.setOnPreferenceChangeListener(null);
        }
    }

}
