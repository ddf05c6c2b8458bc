/*
 * Shows an about screen whose preferences list the app's version name and code and the stored
 * device UUID.
 */
package nl.fentaren.notifymydevice;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.AppCompatActivity;

import app.notify.AppPrefs;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the platform fragment manager, which PreferenceFragment needs, and places the
        // fragment over the whole content view.
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        AboutFragment aboutFragment = new AboutFragment();
        fragmentTransaction.replace(android.R.id.content, aboutFragment);
        fragmentTransaction.commit();
    }

    public static class AboutFragment extends PreferenceFragment {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.aboutprefs);

            PackageManager manager = getActivity().getPackageManager();
            String packageName = getActivity().getPackageName();
            String versionName;

            try {
                PackageInfo info = manager.getPackageInfo(packageName, 0);
                // Example: version 1.2 with code 5 shows "1.2 ( 5 )". If the lookup fails, the
                // exception text is shown instead.
                versionName = info.versionName + " ( " + info.versionCode + " )";

            } catch (Exception e) {
                versionName = e.toString();
            }

            // Both keys must exist in the aboutprefs resource, because the findPreference result
            // is used directly.
            findPreference("static_pref_version").setSummary(versionName);
            findPreference("static_pref_UUID").setSummary(AppPrefs.getInstance().getUUID());

        }
    }
}
