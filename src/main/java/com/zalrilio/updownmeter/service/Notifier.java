package com.zalrilio.updownmeter.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zalrilio.updownmeter.ArgumentNullException;
import com.zalrilio.updownmeter.UpDownMeterApplication;
import com.zalrilio.updownmeter.activity.MainActivity;
import com.zalrilio.updownmeter.activity.UpDownMeterPreferenceActivity;
import com.zalrilio.updownmeter.model.Alarm;
import com.zalrilio.updownmeter.util.NetworkInterface;
import com.zalrilio.updownmeter.util.UnitHelper;
import com.zalrilio.updownmeterlib.R;

import static com.zalrilio.updownmeter.UpDownMeterApplication.LogDebug;

/**
 * Sends and updates notifications in the android notification panel
 * for live traffic and exceeded alarms
 */
public class Notifier implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	//various notification identifiers to display several notifications at once
	private static final int INNOTIFICATION_ID = 1;
	private static final int OUTNOTIFICATION_ID = 2;
	private static final int INOUTNOTIFICATION_ID = 3;
	/**
	 * Counts down from Integer.MAX_VALUE, one per alarm, so each alarm gets its own id far above
	 * the traffic ids 1 to 3. It is static, so all instances share it and it restarts with the
	 * process.
	 */
	private static int ALARMNOTIFICATION_ID = Integer.MAX_VALUE;
	/**
	 * Volatile so that a change made by the preference listener is seen by readers on other
	 * threads.
	 */
	protected volatile boolean _inNotificationEnabled;
	protected volatile boolean _outNotificationEnabled;
	protected volatile boolean _inoutNotificationEnabled;
	
	private final NotificationManager _notificationManager;
	private final Notification _outNotification, _inNotification, _inoutNotification;
	private final Context _context;
	private final SharedPreferences _preferences;
	private CharSequence _notificationTitle;
	private PendingIntent _mainActivityIntent;
	
	/**
	 * Returns a notification level resembling a byte consumption value
	 * @param bytes the number of bytes
	 * @return interpolated notification level
	 */
	public static int getIconLevel(long bytes){
		// Maps bytes to a level in five steps: one level per byte below 100, then tenths of KiB,
		// KiB, tenths of MiB and MiB. Each step starts where the last ends: 5120 bytes gives 99+50
		// = 149, 10240 gives 199, 1048576 gives 298, and 100 MiB or more gives 477.
		if (bytes < 100)
			return (int)bytes;
		else if (bytes < 10*1024)
			return 99 + Math.round((bytes) / 1024f*10);
		else if (bytes < 100*1024)
			return 189 + Math.round((bytes) / 1024f);
		else if (bytes < 10*1024*1024)
			return 288 + Math.round((bytes) / 1024f / 1024f*10);
		else if (bytes < 100*1024*1024)
			return 378 + Math.round((bytes) / 1024f / 1024f);
		else
			return 477;
	}

	/**
	 * Initializes a new instance of the Notifier class
	 * @param context the context, an Application is recommended
	 * @param prefs the process-wise shared preferences
	 */
	public Notifier (Context context, SharedPreferences prefs) {
		// Null arguments throw ArgumentNullException before any listener is registered.
		if (context == null)
			throw new ArgumentNullException("context");
		if (prefs == null)
			throw new ArgumentNullException("prefs");
		this._context = context;
		this._preferences = prefs;
		this._preferences.registerOnSharedPreferenceChangeListener(this);
		
		this._notificationManager = (NotificationManager) this._context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		//get available notification title to display
		this._notificationTitle = UpDownMeterApplication.getAppName(context);
		CharSequence notificationText = context.getString(R.string.notification_traffic_text);
			
		//This is the intent to PreferenceActivity
		Intent notificationIntent = new Intent(context, UpDownMeterPreferenceActivity.class);
		// Tapping any of the three traffic notifications opens the preference screen.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		
		//get icon, tickerText and when of notification
		_outNotification = new Notification(R.drawable.uplevellist, "", 0);
		_inNotification = new Notification(R.drawable.downlevellist, "", 0);
		_inoutNotification = new Notification(R.drawable.inoutlevellist, "", 0);
		
		//update info for up & down traffic notifications
		_outNotification.setLatestEventInfo(context, this._notificationTitle, notificationText, contentIntent);
		_inNotification.setLatestEventInfo(context, this._notificationTitle, notificationText, contentIntent);
		_inoutNotification.setLatestEventInfo(context, this._notificationTitle, notificationText, contentIntent);
		
		//make ongoing
		_outNotification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		_inNotification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		_inoutNotification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		//-1: not displayed yet
		_outNotification.iconLevel = _inNotification.iconLevel = _inoutNotification.iconLevel = -1;

        // Alarm notifications open MainActivity instead; FLAG_ACTIVITY_NEW_TASK is required to
        // start an activity from a non-activity context.
        Intent mainActivityIntent = new Intent( _context.getApplicationContext(), MainActivity.class);
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        _mainActivityIntent =
                PendingIntent.getActivity(_context.getApplicationContext(), 0,
                        mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		//check if in and out notification updates are enabled
		this._inNotificationEnabled = this._preferences.getBoolean(context.getString(R.string.pref_innotification_key), true);
		this._outNotificationEnabled = this._preferences.getBoolean(context.getString(R.string.pref_outnotification_key), true);
		this._inoutNotificationEnabled = this._preferences.getBoolean(context.getString(R.string.pref_inoutnotification_key), false);
	}
	
	/**
	 * Cancels all traffic notification updates
	 */
	public void cancelTrafficNotifications(){
		this.cancelTrafficNotifications(false);
	}

	/**
	 * Cancels all traffic notification updates. Cancels only the disabled Notifications if "onlyDisabledNotifications" is set to true
	 * @param onlyDisabledNotifications cancels only the disabled notifications
	 */
	protected void cancelTrafficNotifications(boolean onlyDisabledNotifications){
		// With true, only notifications whose preference is off are removed and enabled ones stay
		// visible.
		// A cancelled notification's level is reset, so the next update shows it again.
		if (!onlyDisabledNotifications || !this._inNotificationEnabled) { this._notificationManager.cancel(INNOTIFICATION_ID); this._inNotification.iconLevel = -1; }
		if (!onlyDisabledNotifications || !this._outNotificationEnabled) { this._notificationManager.cancel(OUTNOTIFICATION_ID); this._outNotification.iconLevel = -1; }
		if (!onlyDisabledNotifications || !this._inoutNotificationEnabled) { this._notificationManager.cancel(INOUTNOTIFICATION_ID); this._inoutNotification.iconLevel = -1; }
	}
	/*
	 * (non-Javadoc)
	 * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		LogDebug("Notifier.onSharedPreferenceChanged key:" + key);
		// A null or unrelated key leaves all three flags unchanged.
		if (this._context.getString(R.string.pref_innotification_key).equals(key)) {
			this._inNotificationEnabled = this._preferences.getBoolean(key, true);
		} else if (this._context.getString(R.string.pref_outnotification_key).equals(key)) {
			this._outNotificationEnabled = this._preferences.getBoolean(key, true);
		} else if (this._context.getString(R.string.pref_inoutnotification_key).equals(key)) {
			this._inoutNotificationEnabled = this._preferences.getBoolean(key, false);
		}
		if (!this._inNotificationEnabled || !this._outNotificationEnabled || !this._inoutNotificationEnabled) {
			this.cancelTrafficNotifications(true);
		}
	}
	
	/**
	 * Sends a notification to alert about an exceeded alarm
	 */
	public void showAlarmNotification (Alarm alarm){
		//create a proper text for the notification

        String text = UnitHelper.getAutoString(alarm.Data.ThresholdBytes, true);
        String notificationText = String.format(this._context.getText(R.string.notification_alarm_text).toString(),
                NetworkInterface.GetByID(alarm.Data.NetworkInterfaceId).getText(_context).toString(),
				text, alarm.Data.Direction.getText(_context).toString());
		
		// Uses the alarm's trigger time as the notification time.
		Notification alarmNotification = new Notification(R.drawable.alarm, notificationText, alarm.Data.LastTriggered);
		alarmNotification.setLatestEventInfo(this._context, this._notificationTitle, 
					notificationText, this._mainActivityIntent);
		//make automatically cancel after click
		alarmNotification.flags |= Notification.FLAG_AUTO_CANCEL;

		// Post-decrement: the first alarm uses Integer.MAX_VALUE and the next one less, so earlier
		// alarms are not replaced.
		this._notificationManager.notify(ALARMNOTIFICATION_ID--, alarmNotification);
	}
	
	/**
	 * Updates or sends all enabled notifications based on the specified data
	 * @param bytesOut the number of outgoing bytes
	 * @param bytesIn the number of incoming bytes
	 */
	public void updateTrafficNotifications(long bytesOut, long bytesIn){
		//show in notification?
		if (this._inNotificationEnabled){
			int level = getIconLevel(bytesIn);
			// Posting only on a level change avoids a notify call on every run while traffic stays
			// in the same step.
			if (level != this._inNotification.iconLevel) {
				//show in icon (again) if it has changed or is not displayed yet
				this._inNotification.iconLevel = level;
				this._notificationManager.notify(INNOTIFICATION_ID, this._inNotification);
			}
		}
		//show out notification?
		if (this._outNotificationEnabled) {
			int level = getIconLevel(bytesOut);
			if (level != this._outNotification.iconLevel) {
				//show out icon (again) if it has changed or is not displayed yet
				this._outNotification.iconLevel = level;
				this._notificationManager.notify(OUTNOTIFICATION_ID, this._outNotification);
			}
		}
		//show in&out notification?
		if (this._inoutNotificationEnabled) {
			// Level 0 means no traffic, 1 in only, 2 out only, 3 both.
			int level = 0;
			//determine an icon level which resembles the directions for which data has been transferred
			if (bytesOut > 0){
				level = 2;
				if (bytesIn > 0) {
					level++;
				}
			} else if (bytesIn > 0){
				level = 1;
			}
			
			//show in&out icon (again) if it has changed or is not displayed yet
			if (level != this._inoutNotification.iconLevel) {
				this._inoutNotification.iconLevel = level;
				this._notificationManager.notify(INOUTNOTIFICATION_ID, this._inoutNotification);
			}
		}
	}
	
	/**
	 * Checks if live traffic notifications are actually enabled to be displayed (Up/Down/Up&Down)
	 * @return true if at least one of the live traffic notifications is displayed, false otherwise
	 */
	public boolean willShowTrafficNotifications(){
		// The scheduler uses this to choose between notification mode and measuring mode.
		return this._inNotificationEnabled || this._outNotificationEnabled || this._inoutNotificationEnabled;
	}
}
