/*
 * Builds the top recovery menu. Five entries each replace the content view with a new instance of
 * one sub-screen fragment. The exit entry finishes the hosting activity if it is still alive and
 * not already finishing. None of the transactions is added to the back stack, so the functions and
 * modules screens return here through their own back entries.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.annotation.Nullable;

import com.digitalpixel.client.R;

public class RecoveryMainFragment extends PreferenceFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.recovery_preferences_main);

        // findPreference results are used without null checks, so every key must exist in
        // recovery_preferences_main.
        findPreference("recoverySystem").setOnPreferenceClickListener(preference -> {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new RecoverySystemFragment()).commit();
            return true;
        });

        findPreference("recoverySettings").setOnPreferenceClickListener(preference -> {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new RecoverySettingsFragment()).commit();
            return true;
        });

        findPreference("recoveryFunctions").setOnPreferenceClickListener(preference -> {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new RecoveryFunctionsFragment()).commit();
            return true;
        });

        findPreference("recoveryModules").setOnPreferenceClickListener(preference -> {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new RecoveryModulesFragment()).commit();
            return true;
        });

        findPreference("recoveryApplications").setOnPreferenceClickListener(preference -> {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new RecoveryApplicationsFragment()).commit();
            return true;
        });

        findPreference("recoveryExit").setOnPreferenceClickListener(preference -> {
            Activity appActivity = getActivity();
            if ((appActivity != null) && (!appActivity.isFinishing())) {
                appActivity.finish();
            }
            return true;
        });

    }
}
