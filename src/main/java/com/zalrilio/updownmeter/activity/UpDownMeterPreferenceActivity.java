/*
 * Builds the settings screen from the preferences XML resource; PreferenceActivity saves each
 * edited value itself, so the class needs no code of its own.
 */
package com.zalrilio.updownmeter.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.zalrilio.updownmeterlib.R;

/**
 * Settings screen. Every change goes to the default shared preferences, where the app's listeners
 * pick it up.
 */
public class UpDownMeterPreferenceActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come after super.onCreate, which sets up the preference screen that this call
		// fills.
		addPreferencesFromResource(R.xml.preferences);
	}
}
