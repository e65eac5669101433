/*
 * Loads the preference XML, then gives each preference key a click handler. Each app entry asks
 * SystemUtils.openApp to open one fixed package name. The file explorers entry and Back swap the
 * fragment in android.R.id.content.
 */
package unnamed;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.digitalpixel.client.R;

/**
 * Recovery screen listing helper apps. Each entry opens its package through SystemUtils.openApp,
 * and Back returns to the main recovery screen.
 */
public class RecoveryApplicationsFragment extends PreferenceFragment {

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Must run before findPreference. Every key looked up below must exist in this resource,
      // because the results are used without a null check.
      this.addPreferencesFromResource(R.xml.recovery_preferences_applications);

      Preference recoveryApplicationsGoogleWebView = this.findPreference("recoveryApplicationsGoogleWebView");
      // The summary shows the installed version code and name of this package, or stays empty when
      // the lookup fails.
      recoveryApplicationsGoogleWebView.setSummary(getPackageVersionSummary("com.google.android.webview"));
      // Opening is skipped while the fragment has no activity or it is finishing. Returning true
      // marks the click as handled.
      recoveryApplicationsGoogleWebView.setOnPreferenceClickListener(preference -> {
         Activity activity = this.getActivity();
         if (activity != null && !activity.isFinishing())
            SystemUtils.openApp(activity, "com.google.android.webview");
         return true;
      });

      Preference recoveryApplicationsFileExplorers = this.findPreference("recoveryApplicationsFileExplorers");
      recoveryApplicationsFileExplorers.setOnPreferenceClickListener(preference -> {
         // Replaced without addToBackStack, so the system Back key does not return here; the
         // sub-screen needs its own way back.
         this.getFragmentManager().beginTransaction().replace(android.R.id.content, new RecoveryFileExplorersFragment()).commit();
         return true;
      });

      Preference recoveryApplicationsSuperSU = this.findPreference("recoveryApplicationsSuperSU");
      recoveryApplicationsSuperSU.setOnPreferenceClickListener(preference -> {
         Activity activity = this.getActivity();
         if (activity != null && !activity.isFinishing())
            SystemUtils.openApp(activity, "eu.chainfire.supersu");
         return true;
      });

      Preference recoveryApplicationsAppTool = this.findPreference("recoveryApplicationsAppTool");
      recoveryApplicationsAppTool.setOnPreferenceClickListener(preference -> {
         Activity activity = this.getActivity();
         if (activity != null && !activity.isFinishing())
            SystemUtils.openApp(activity, "com.alportela.apptoola");
         return true;
      });

      Preference recoveryApplicationsTerminal = this.findPreference("recoveryApplicationsTerminal");
      recoveryApplicationsTerminal.setOnPreferenceClickListener(preference -> {
         Activity activity = this.getActivity();
         if (activity != null && !activity.isFinishing())
            SystemUtils.openApp(activity, "com.termux");
         return true;
      });

      Preference recoveryApplicationsWifiAdb = this.findPreference("recoveryApplicationsWifiAdb");
      recoveryApplicationsWifiAdb.setOnPreferenceClickListener(preference -> {
         Activity activity = this.getActivity();
         if (activity != null && !activity.isFinishing())
            SystemUtils.openApp(activity, "com.ttxapps.wifiadb");
         return true;
      });

      Preference recoveryApplicationsEthernetAdb = this.findPreference("recoveryApplicationsEthernetAdb");
      recoveryApplicationsEthernetAdb.setOnPreferenceClickListener(preference -> {
         Activity activity = this.getActivity();
         if (activity != null && !activity.isFinishing())
            SystemUtils.openApp(activity, "mattiesworld.gotdns.org.adboverethernet");
         return true;
      });

      Preference recoveryApplicationsApplicationRemover = this.findPreference("recoveryApplicationsApplicationRemover");
      recoveryApplicationsApplicationRemover.setOnPreferenceClickListener(preference -> {
         Activity activity = this.getActivity();
         if (activity != null && !activity.isFinishing())
            SystemUtils.openApp(activity, "com.jumobile.manager.systemapp");
         return true;
      });

      Preference recoveryApplicationsDisableApplications = this.findPreference("recoveryApplicationsDisableApplications");
      recoveryApplicationsDisableApplications.setOnPreferenceClickListener(preference -> {
         Activity activity = this.getActivity();
         if (activity != null && !activity.isFinishing())
            SystemUtils.openApp(activity, "com.iamaner.oneclickfreeze");
         return true;
      });

      Preference recoveryApplicationsChangeResolution = this.findPreference("recoveryApplicationsChangeResolution");
      recoveryApplicationsChangeResolution.setOnPreferenceClickListener(preference -> {
         Activity activity = this.getActivity();
         if (activity != null && !activity.isFinishing())
            SystemUtils.openApp(activity, "com.nomone.resolution_changer");
         return true;
      });

      Preference genericBack = this.findPreference("recoveryApplicationsBack");
      genericBack.setOnPreferenceClickListener(preference -> {
         // Rebuilds the main recovery screen rather than popping a back stack.
         this.getFragmentManager().beginTransaction().replace(android.R.id.content, new RecoveryMainFragment()).commit();
         return true;
      });
   }

   /**
    * Any exception, including an uninstalled package or a detached fragment, yields an empty
    * summary. Otherwise the resource string is formatted with the version code and version name.
    */
   public String getPackageVersionSummary(String packageName) {
      try {
         PackageInfo packageInfo = this.getActivity().getPackageManager().getPackageInfo(packageName, 0);
         return this.getString(R.string.recovery_preferences_applications_summary, packageInfo.versionCode, packageInfo.versionName);
      } catch (Exception e) {
         return "";
      }
   }
}
