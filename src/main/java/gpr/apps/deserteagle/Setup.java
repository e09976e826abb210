package gpr.apps.deserteagle;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Settings screen over the default preferences that Desert reads in onStart. The auto-shoot delay
 * ("time") is read there with getInt, so it is stored here as an int of milliseconds.
 */
public class Setup extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		findPreference("time").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				PreferenceManager.getDefaultSharedPreferences(Setup.this).edit()
						.putInt("time", Integer.parseInt((String) newValue)).commit();
				return true;
			}
		});
	}
}
