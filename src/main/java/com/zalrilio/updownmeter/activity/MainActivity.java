/*
 * Hosts a tab for each supported network interface, plus an Apps tab on Android 2.2 and later, and
 * an options menu for settings, stopping and restarting counting, feedback and debugging. onCreate
 * starts the measuring service with its start action and creates the connection wrapper. The
 * wrapper is bound in onResume and unbound in onStop, so it is bound only while the screen is
 * visible. The remote logging flag in UpDownMeterApplication is read from preferences on creation
 * and kept current by the change listener registered here.
 */
package com.zalrilio.updownmeter.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalrilio.android.feedback.Options;
import com.zalrilio.android.feedback.SendFeedbackActivity;
import com.zalrilio.updownmeter.DefaultExceptionHandler;
import com.zalrilio.updownmeter.UpDownMeterApplication;
import com.zalrilio.updownmeter.service.BandwidthMeasuringService;
import com.zalrilio.updownmeter.service.BandwidthMeasuringServiceConnection;
import com.zalrilio.updownmeter.util.NetworkInterface;
import com.zalrilio.updownmeterlib.R;

public class MainActivity extends TabActivity
	implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Menu.FIRST is 1, so these ids are 1 to 4 and the debug id is 100.
	 */
	private final static int MENUITEM_SETTINGS_ID = Menu.FIRST;
	private final static int MENUITEM_STOP_COUNTING = Menu.FIRST + 1;
	private final static int MENUITEM_START_COUNTING = Menu.FIRST + 2;
	private final static int MENUITEM_SEND_FEEDBACK = Menu.FIRST + 3;
	private final static int MENUITEM_DEBUG_ID = Menu.FIRST + 99;

	private BandwidthMeasuringServiceConnection _serviceConnection;
	private MenuItem _menuitemStopCounting;
	private MenuItem _menuitemStartCounting;
	private SharedPreferences _preferences;

	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		UpDownMeterApplication.LogDebug("context: " + getPackageName());
		super.onCreate(savedInstanceState);
		// Replaces the process-wide default handler with a DefaultExceptionHandler that is given
		// the previous one. Each creation of this activity wraps whatever handler is current at
		// that point.
		Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(getApplicationContext(), Thread.getDefaultUncaughtExceptionHandler()));

		// Started with its start action so the service runs on its own. Binding is done separately in
		// onResume.
		getApplicationContext().startService(new Intent(BandwidthMeasuringService.INTENT_ACTION_START).setClass(this, BandwidthMeasuringService.class));
		_serviceConnection = new BandwidthMeasuringServiceConnection(getApplicationContext());

        setContentView(R.layout.mainactivitylayout);
		TextView txt = (TextView) findViewById(R.id.main_appname);
		txt.setText(UpDownMeterApplication.getAppName(this));
        final TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
        for (NetworkInterface nic : NetworkInterface.SUPPORTED_INTERFACES)
		{
			// Tab tags are the interface ids, and each tab runs the class returned by
			// getNetworkInterfaceActivity, so a subclass can substitute its own screen.
			TabHost.TabSpec tabspec = tabHost.newTabSpec(String.valueOf(nic.getId()));
			tabspec.setIndicator(nic.getText(this));
			tabspec.setContent(new Intent(this, getNetworkInterfaceActivity()));
			tabHost.addTab(tabspec);
		}

        // FROYO is API level 8, and below it the Apps tab is not added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
			TabHost.TabSpec tabspec = tabHost.newTabSpec("apps");
			tabspec.setIndicator("Apps");
			tabspec.setContent(new Intent(this, AppUsageTabActivity.class));
			tabHost.addTab(tabspec);
        }

		_preferences = PreferenceManager.getDefaultSharedPreferences(this);

		_preferences.registerOnSharedPreferenceChangeListener(this);
		// Defaults to true when the preference has never been set.
		UpDownMeterApplication.AllowRemoteLogging = _preferences.getBoolean(getString(R.string.pref_remotelogging_key), true);
    }

	/**
	 * Overridable hooks that let a subclass return a subclass of the screen to open.
	 * AppUsageTabActivity calls getAppUsageActivity on its parent to choose the full-screen class.
	 */
	protected Class<? extends NetworkInterfaceActivity> getNetworkInterfaceActivity()
	{
		return NetworkInterfaceActivity.class;
	}

	protected Class<? extends AppUsageActivity> getAppUsageActivity()
	{
		return AppUsageActivity.class;
	}

	public BandwidthMeasuringServiceConnection getServiceConnection()
	{
		return _serviceConnection;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		menu.add(
				1,							// Group
				MENUITEM_SETTINGS_ID,		// Id
				Menu.NONE + 1,					// Order
				this.getText(R.string.menuitem_settings)
		);

		_menuitemStopCounting = menu.add(
				1,							// Group
				MENUITEM_STOP_COUNTING,		// Id
				Menu.NONE + 2,					// Order
				this.getText(R.string.menuitem_stop_counting)
		);
		_menuitemStartCounting = menu.add(
				1,							// Group
				MENUITEM_START_COUNTING,	// Id
				Menu.NONE + 3,					// Order
				this.getText(R.string.menuitem_start_counting)
		);
		// Counting is taken to be running when the menu is built, so only the stop item shows at
		// first, and the two items are swapped on each selection.
		_menuitemStartCounting.setVisible(false);

		menu.add(
				1,									// Group
				MENUITEM_SEND_FEEDBACK,			// Id
				Menu.NONE + 4,						// Order
				this.getText(R.string.menuitem_feedback)
		);

		// The id also serves as the order, 100, which places the debug item after the others
		// ordered 1 to 4.
		menu.add(1, MENUITEM_DEBUG_ID, MENUITEM_DEBUG_ID, this.getText(R.string.menuitem_debug));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retValue = true;
        switch(item.getItemId())
        {
	        case MENUITEM_SETTINGS_ID:
				Intent intent = new Intent().setClass(this, UpDownMeterPreferenceActivity.class);
                this.startActivity(intent);
	            break;
	        case MENUITEM_STOP_COUNTING:
				try
				{
					// The items are swapped before the calls below. If killing or unbinding
					// throws, the menu already shows the start item and the error is only logged.
					_menuitemStopCounting.setVisible(false);
					_menuitemStartCounting.setVisible(true);
					_serviceConnection.getService().kill();
					_serviceConnection.unbindService();
				}
				catch (Exception e)
				{
					UpDownMeterApplication.LogError(DefaultExceptionHandler.getStackTrace(e));
				}
	            break;
	        case MENUITEM_START_COUNTING:
				// Restarting repeats what onCreate and onResume do: the service is started with
				// the start action and then bound.
				getApplicationContext().startService(new Intent(BandwidthMeasuringService.INTENT_ACTION_START).setClass(this, BandwidthMeasuringService.class));
				_serviceConnection.bindService();
				_menuitemStopCounting.setVisible(true);
				_menuitemStartCounting.setVisible(false);
	            break;
	        case MENUITEM_SEND_FEEDBACK:
				Options options = new Options(this);
				options.payloadEditable = true;
				options.confirmMessage = this.getText(R.string.feedback_header).toString();
				SendFeedbackActivity.show(this, UpDownMeterApplication.getAppName(this) + " Feedback", "", options);
	            break;
	        case MENUITEM_DEBUG_ID:
    			Intent intentDebug = new Intent().setClass(this, DebugActivity.class);
                this.startActivity(intentDebug);
	            break;
            default:
				// Ids this menu does not own go to the base class, whose result is returned.
				retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
	}

	@Override
	protected void onResume()
	{
		// Binds on every resume, whatever the stop and start menu state.
		_serviceConnection.bindService();
		super.onResume();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		UpDownMeterApplication.LogDebug("MainActivity.onSharedPreferenceChanged() key: " + key);
		// Only the remote logging key is acted on; other keys are just logged.
		if (getString(R.string.pref_remotelogging_key).equals(key))
		{
			UpDownMeterApplication.AllowRemoteLogging = _preferences.getBoolean(key, true);
		}
	}

	@Override
	protected void onStop()
	{
		// Pairs with the bind in onResume.
		_serviceConnection.unbindService();
		super.onStop();
	}
}
