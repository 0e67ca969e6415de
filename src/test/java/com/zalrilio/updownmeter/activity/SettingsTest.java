/*
 * Drives the settings screen the way a user reaches it. MainActivity is launched on given mobile
 * counters, its options menu starts UpDownMeterPreferenceActivity, and Screen.startNext builds
 * that activity from the intent MainActivity fired. Each change goes through the real preference
 * widgets via check and choose, and is then verified where it acts: the static remote-logging
 * flag, the notifier, the service's scheduler, the billing-month interval and the rows of an
 * interface page. All the screens share one application, so a preference changed in settings is
 * read by the service and the page.
 */
package com.zalrilio.updownmeter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;

import com.zalrilio.updownmeter.UpDownMeterApplication;
import com.zalrilio.updownmeter.host.Device;
import com.zalrilio.updownmeter.host.Screen;
import com.zalrilio.updownmeter.host.ServiceHost;
import com.zalrilio.updownmeter.model.NicUsage;
import com.zalrilio.updownmeter.service.BandwidthMeasuringService;
import com.zalrilio.updownmeterlib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/** The settings screen, opened from MainActivity's menu, and where each change takes effect. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Item id passed to Screen.menu; it must match the settings item of MainActivity's options
	 * menu, or startNext fails on the class name.
	 */
	private static final int MENUITEM_SETTINGS = 1;
	/**
	 * Every key here must be found on the settings screen; a preference dropped from the screen's
	 * XML fails the loop below with the key string as its message.
	 */
	private static final int[] KEYS = { R.string.pref_start_on_boot_key, R.string.pref_remotelogging_key,
			R.string.pref_service_foreground_key, R.string.pref_innotification_key, R.string.pref_outnotification_key,
			R.string.pref_inoutnotification_key, R.string.pref_alarm_progressbar_key, R.string.pref_measuring_interval_key,
			R.string.pref_notification_update_interval_key, R.string.pref_calculationmonthstart_key };

	/**
	 * AllowRemoteLogging is static, so it outlives the test's application; resetting it keeps a
	 * later test from starting with logging on.
	 */
	@After
	public void tearDown() {
		UpDownMeterApplication.AllowRemoteLogging = false;
	}

	/**
	 * Casts to CheckBoxPreference, so a key bound to another preference type throws
	 * ClassCastException. idle() lets the preference-change listeners run before the caller
	 * asserts.
	 */
	private static void check(UpDownMeterPreferenceActivity settings, int key, boolean checked) {
		((CheckBoxPreference) settings.findPreference(settings.getString(key))).setChecked(checked);
		Device.idle();
	}

	/**
	 * Same as check for list preferences; the value must be one of the entry values given as a
	 * string, for example "30".
	 */
	private static void choose(UpDownMeterPreferenceActivity settings, int key, String value) {
		((ListPreference) settings.findPreference(settings.getString(key))).setValue(value);
		Device.idle();
	}

	@Test
	public void theSettingsScreenHoldsEveryPreferenceAndEachChangeTakesEffect() throws Exception {
		// Counters are set before launch so the service started by MainActivity takes them as its
		// first reading.
		Device.setMobileCounters(1000, 500);
		final MainActivity main = Screen.launch();
		// Gives today's mobile usage an alarm, so the interface page has a row whose progress bar
		// the alarm-progressbar setting can show and hide.
		main.getServiceConnection().getService().setAlarm(com.zalrilio.updownmeter.util.NetworkInterface.MOBILE.getId(), NicUsage.Interval.Today.Id, (byte) 1, 5000);
		Screen.menu(main, MENUITEM_SETTINGS);
		final UpDownMeterPreferenceActivity settings = Screen.startNext(UpDownMeterPreferenceActivity.class);
		for (int key : KEYS)
			assertNotNull(settings.getString(key), settings.findPreference(settings.getString(key)));

		// Remote logging is expected to be on before the checkbox is touched.
		assertTrue(UpDownMeterApplication.AllowRemoteLogging);
		check(settings, R.string.pref_remotelogging_key, false);
		assertFalse(UpDownMeterApplication.AllowRemoteLogging);

		check(settings, R.string.pref_innotification_key, false);
		check(settings, R.string.pref_outnotification_key, false);
		// With both in and out turned off, the notifier reports that it shows no traffic
		// notifications; the next measuring-interval choice is then expected to be scheduled.
		assertFalse(Device.app().getNotifier().willShowTrafficNotifications());
		choose(settings, R.string.pref_measuring_interval_key, "30");
		// Rescheduling happens on the scheduler's own threads, so the test waits before reading
		// the future.
		Device.settle();
		// A 30-minute interval is 1800 s; more than 1790 s left allows up to 10 s to have passed
		// since scheduling.
		assertTrue(ServiceHost.getMeasuringFuture().getDelay(TimeUnit.SECONDS) > 30 * 60 - 10);

		// Capped at 28 so the choice exists on every month. On the 30th it is 28, the month should
		// start two days ago, and the check below expects today - (30 - 28) = today - 2.
		final int dayOfMonth = Math.min(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), 28);
		choose(settings, R.string.pref_calculationmonthstart_key, String.valueOf(dayOfMonth));
		// getCurrentDay counts whole days, so subtracting day-of-month differences gives the day
		// number of the chosen start.
		final int today = BandwidthMeasuringService.getCurrentDay();
		assertEquals(today - (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - dayOfMonth),
				(int) BandwidthMeasuringService.getCurrentCalculationMonthInterval(Device.app()).first);

		// Tab 0 is the first interface page; its row 0 is the one the alarm above applies to.
		final NetworkInterfaceActivity page = Screen.page(main, 0);
		Screen.click(page, R.id.nicpage_discoverable_btnUpdate);
		// row() builds a fresh view from the adapter each time, so each check reflects the current
		// preference value, not a cached view.
		assertEquals(View.VISIBLE, Screen.row(page, 0).findViewById(R.id.nicusagelistitem_progress).getVisibility());
		check(settings, R.string.pref_alarm_progressbar_key, false);
		assertEquals(View.GONE, Screen.row(page, 0).findViewById(R.id.nicusagelistitem_progress).getVisibility());
	}
}
