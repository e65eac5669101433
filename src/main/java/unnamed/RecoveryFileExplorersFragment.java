/*
 * Builds a recovery screen whose entries launch file-manager apps by package name, plus a back
 * entry that goes to RecoveryApplicationsFragment. The first entry passes its package straight to
 * SystemUtils.openApp without checking whether it is installed. Each of the other three entries is
 * checked once while the screen is built. If the package manager has no launch intent for it, the
 * entry is greyed out with a not-available summary naming the package, and no click listener is
 * attached. Otherwise its listener checks again on every click, because the app can be removed
 * while the screen is open, and then either starts the app or greys the entry out.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.annotation.Nullable;

import com.digitalpixel.client.R;

public class RecoveryFileExplorersFragment extends PreferenceFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.recovery_preferences_file_explorers);

        Preference esFileExplorer = findPreference("recoveryFileExplorersESFileExplorer");

        esFileExplorer.setOnPreferenceClickListener(preference -> {
            Activity appActivity = getActivity();
            // getActivity() is null once the fragment is detached, and isFinishing is true while
            // the activity closes. In either case the click is consumed without opening anything.
            if ((appActivity != null) && (!appActivity.isFinishing())) {
                SystemUtils.openApp(appActivity, "com.estrongs.android.pop");
            }
            // Returning true marks the click as handled, so the Preference does no further click
            // handling of its own.
            return true;
        });

        Preference rkFileExplorer = findPreference("recoveryFileExplorersRKFileExplorer");

        String rk_explorer = "com.android.rockchip";

        // This check runs only once, at creation. An app installed later stays greyed out until
        // the fragment is created again, because the disabled branch attaches no listener.
        if (getActivity().getPackageManager().getLaunchIntentForPackage(rk_explorer) == null) {
            rkFileExplorer.setSummary(getString(R.string.recovery_preferences_file_explorers_not_available, rk_explorer));
            rkFileExplorer.setEnabled(false);
        } else {
            rkFileExplorer.setOnPreferenceClickListener(preference -> {
                Activity appActivity = getActivity();
                if ((appActivity != null) && (!appActivity.isFinishing())) {
                    // The launch intent is fetched again on each click, because the result from
                    // creation can be stale if the app has since been removed.
                    Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(rk_explorer);
                    if (launchIntent == null) {
                        rkFileExplorer.setSummary(getString(R.string.recovery_preferences_file_explorers_not_available, rk_explorer));
                        rkFileExplorer.setEnabled(false);
                    } else {
                        // This clears any not-available text and re-enables the entry before the
                        // app is started from this fragment.
                        rkFileExplorer.setSummary("");
                        rkFileExplorer.setEnabled(true);
                        startActivity(launchIntent);
                    }
                }
                return true;
            });
        }

        Preference beelinkFileExplorer = findPreference("recoveryFileExplorersBeelinkFileExplorer");

        String beelink_explorer = "com.bee.software.filebrowser.beefilesexplorer";

        // This uses the same pattern as the rk entry: check at creation, then check again on each
        // click, here for the package in beelink_explorer.
        if (getActivity().getPackageManager().getLaunchIntentForPackage(beelink_explorer) == null) {
            beelinkFileExplorer.setSummary(getString(R.string.recovery_preferences_file_explorers_not_available, beelink_explorer));
            beelinkFileExplorer.setEnabled(false);
        } else {
            beelinkFileExplorer.setOnPreferenceClickListener(preference -> {
                Activity appActivity = getActivity();
                if ((appActivity != null) && (!appActivity.isFinishing())) {
                    Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(beelink_explorer);
                    if (launchIntent == null) {
                        beelinkFileExplorer.setSummary(getString(R.string.recovery_preferences_file_explorers_not_available, beelink_explorer));
                        beelinkFileExplorer.setEnabled(false);
                    } else {
                        beelinkFileExplorer.setSummary("");
                        beelinkFileExplorer.setEnabled(true);
                        startActivity(launchIntent);
                    }
                }
                return true;
            });
        }

        Preference amlogicFileExplorer = findPreference("recoveryFileExplorersAmlogicFileExplorer");

        String amlogic_explorer = "com.droidlogic.FileBrower";

        // This is the same check-at-creation and check-again-on-click pattern, here for the
        // package held in amlogic_explorer.
        if (getActivity().getPackageManager().getLaunchIntentForPackage(amlogic_explorer) == null) {
            amlogicFileExplorer.setSummary(getString(R.string.recovery_preferences_file_explorers_not_available, amlogic_explorer));
            amlogicFileExplorer.setEnabled(false);
        } else {
            amlogicFileExplorer.setOnPreferenceClickListener(preference -> {
                Activity appActivity = getActivity();
                if ((appActivity != null) && (!appActivity.isFinishing())) {
                    Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(amlogic_explorer);
                    if (launchIntent == null) {
                        amlogicFileExplorer.setSummary(getString(R.string.recovery_preferences_file_explorers_not_available, amlogic_explorer));
                        amlogicFileExplorer.setEnabled(false);
                    } else {
                        amlogicFileExplorer.setSummary("");
                        amlogicFileExplorer.setEnabled(true);
                        startActivity(launchIntent);
                    }
                }
                return true;
            });
        }

        Preference backPreference = findPreference("recoveryFileExplorersBack");

        backPreference.setOnPreferenceClickListener(preference -> {
            // The replace transaction is not added to the back stack. Each screen change swaps the
            // whole content view, so this entry is the route back.
            getFragmentManager().beginTransaction().replace(android.R.id.content, new RecoveryApplicationsFragment()).commit();
            return true;
        });
    }
}
