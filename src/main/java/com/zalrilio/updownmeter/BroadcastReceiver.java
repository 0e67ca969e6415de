/*
 * Receives system broadcasts and turns two of them into commands for the measuring service. After
 * boot it starts the service, but only when the start-on-boot preference is set. On shutdown it
 * sends the persist command. Any other action gets only the debug logging.
 */
package com.zalrilio.updownmeter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalrilio.updownmeter.service.BandwidthMeasuringService;
import com.zalrilio.updownmeterlib.R;

public class BroadcastReceiver extends android.content.BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		UpDownMeterApplication.LogDebug("BroadcastReceiver.onReceive()");
		UpDownMeterApplication.LogDebug("context: " + context.getPackageName());
		UpDownMeterApplication.LogDebug("intent: " + intent.getAction());
		
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// The preference defaults to false, so a device where the key was never stored does
			// not autostart.
			boolean autostart = prefs.getBoolean(context.getString(R.string.pref_start_on_boot_key), false);
			if (autostart){
				UpDownMeterApplication.LogDebug("BroadcastReceiver -> AUTOSTART");
				Intent startMeasuringServiceIntent = new Intent(BandwidthMeasuringService.INTENT_ACTION_START).setClass(context, BandwidthMeasuringService.class);
				context.startService(startMeasuringServiceIntent);
			}
		} else if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)){
			UpDownMeterApplication.LogDebug("BroadcastReceiver -> SHUTDOWN");
			// Both commands go through startService, and they differ only in the action string set
			// on the intent, which is how the service tells them apart.
			Intent startMeasuringServiceIntent = new Intent(BandwidthMeasuringService.INTENT_ACTION_PERSIST).setClass(context, BandwidthMeasuringService.class);
			context.startService(startMeasuringServiceIntent);
		}
	}
}
