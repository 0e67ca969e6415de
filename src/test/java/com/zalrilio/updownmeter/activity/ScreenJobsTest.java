/*
 * Robolectric tests of NetworkInterfaceActivity's jobs inside MainActivity: which panel a page
 * shows, the usage rows, the alarm form and its result, clearing alarms and traffic, and stopping
 * or starting the service from the menu. Most tests start from launchWithTraffic, which lets the
 * service take its first reading and then raises the counters, so the page's Update shows a known
 * 3000 B in and 2000 B out for today. The alarm form's result is handed back by hand through
 * MainActivity, as the system does for an embedded page. Assertions read both the rows and the
 * Database.
 */
package com.zalrilio.updownmeter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ComponentCaller;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.zalrilio.updownmeter.host.Device;
import com.zalrilio.updownmeter.host.Screen;
import com.zalrilio.updownmeter.model.AlarmData;
import com.zalrilio.updownmeter.model.Database;
import com.zalrilio.updownmeter.model.NicUsage;
import com.zalrilio.updownmeter.service.BandwidthMeasuringService;
import com.zalrilio.updownmeter.service.IBandwidthMeasuringService;
import com.zalrilio.updownmeter.util.NetworkInterface;
import com.zalrilio.updownmeter.UpDownMeterApplication;
import com.zalrilio.updownmeterlib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Date;

/** The interface page's jobs, from MainActivity as the app joins it, on counters set on the device. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
	/**
	 * Id of the mobile interface, used in service and database calls.
	 */
	private static final byte MOBILE = NetworkInterface.MOBILE.getId();
	/**
	 * Ids of the items in a usage row's context menu.
	 */
	private static final int SET_ALARM = 1, CLEAR_ALARM = 2, CLEAR_TRAFFIC = 3;
	/**
	 * Row position of Today; the rows are Today, Month and Total.
	 */
	private static final int TODAY = 0;

	@Before
	public void setUp() {
		// Only the runs that a test asks for count; the notification task's own runs come every 10 s.
		Device.setPreference(R.string.pref_notification_update_interval_key, "10");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		UpDownMeterApplication.AllowRemoteLogging = false;
	}

	/** Opens the app on the mobile page after the service counted 3000 B in and 2000 B out today. */
	private static MainActivity launchWithTraffic() throws Exception {
		// Base counters in place before launch; the service takes its first reading from these.
		Device.setMobileCounters(1000, 500);
		final MainActivity main = Screen.launch();
		// Lets the launch's work finish, so 1000 and 500 become the starting point of the count.
		Device.settle();
		// 4000 - 1000 = 3000 in and 2500 - 500 = 2000 out, which the Update click then reads.
		Device.setMobileCounters(4000, 2500);
		Screen.click(page(main), R.id.nicpage_discoverable_btnUpdate);
		return main;
	}

	private static NetworkInterfaceActivity page(MainActivity main) {
		// The tab host's current embedded activity, which is the mobile page unless a test
		// switches tabs.
		return (NetworkInterfaceActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	private static IBandwidthMeasuringService service(MainActivity main) {
		return main.getServiceConnection().getService();
	}

	/** Opens the alarm form from a row's context menu, as the system starts it for the page. */
	private static ShadowActivity.IntentForResult openAlarmForm(MainActivity main, int position) {
		// rowMenu tells whether the item was offered and handled; the form is started through
		// MainActivity, so the request is taken from MainActivity's shadow.
		assertTrue(Screen.rowMenu(page(main), position, SET_ALARM));
		return shadowOf((Activity) main).getNextStartedActivityForResult();
	}

	private static AlarmActivity buildForm(ShadowActivity.IntentForResult request) {
		// Built from the requested intent, so the form receives the nic and interval of the chosen
		// row.
		return Robolectric.buildActivity(AlarmActivity.class, request.intent).setup().get();
	}

	/**
	 * unitIndex selects an entry in the unit spinner: the tests use 1 for KiB and 2 for MiB.
	 */
	private static void enterThreshold(AlarmActivity form, String value, int unitIndex) {
		((EditText) form.findViewById(R.id.alarm_txtThresholdBytes)).setText(value);
		((Spinner) form.findViewById(R.id.alarm_spnThresholdUnit)).setSelection(unitIndex);
	}

	/**
	 * Hands the form's result back to the page that asked for it, as the system does: to the page's
	 * TabActivity with the page's embedded id. (Robolectric's own delivery misses ActivityGroup's.)
	 */
	private static void deliverResult(MainActivity main, ShadowActivity.IntentForResult request, AlarmActivity form) {
		// Calls Activity's non-public dispatchActivityResult on MainActivity, passing the page's
		// mEmbeddedID as the target, the request code, and the form's result code and intent, with
		// no ComponentCaller.
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "dispatchActivityResult",
				ClassParameter.from(String.class, ReflectionHelpers.getField(page(main), "mEmbeddedID")),
				ClassParameter.from(int.class, request.requestCode), ClassParameter.from(int.class, shadowOf(form).getResultCode()),
				ClassParameter.from(Intent.class, shadowOf(form).getResultIntent()), ClassParameter.from(ComponentCaller.class, null),
				ClassParameter.from(String.class, "result"));
		// Lets the page finish its work on the result before the row is read.
		Device.idle();
	}

	@Test
	public void thePageShowsOnePanelForAnUnavailableUnreadableOrReadableInterface() throws Exception {
		final ConnectivityManager connectivity = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A disconnected WIFI makes page 1 show the unavailable panel, while mobile on page 0 is
		// readable and page 2 cannot be read.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		final MainActivity main = launchWithTraffic();
		assertPanel(page(main), R.id.nicpage_discoverable);
		assertPanel(Screen.page(main, 1), R.id.nicpage_unavailable);
		assertPanel(Screen.page(main, 2), R.id.nicpage_undiscoverable);
	}

	private static void assertPanel(NetworkInterfaceActivity page, int shown) {
		// Exactly one of the three panels is VISIBLE; the other two must be GONE.
		for (int panel : new int[] { R.id.nicpage_unavailable, R.id.nicpage_discoverable, R.id.nicpage_undiscoverable })
			assertEquals(panel == shown ? View.VISIBLE : View.GONE, page.findViewById(panel).getVisibility());
	}

	@Test
	public void readableRowsShowTodayMonthTotalInUnitsAndUpdatePersists() throws Exception {
		final MainActivity main = launchWithTraffic();
		final String[] intervals = { "Today", "Month", "Total" };
		for (int position = 0; position < 3; position++) {
			final View row = Screen.row(page(main), position);
			assertEquals(intervals[position], Screen.text(row, R.id.nicusagelistitem_interval));
			// All three rows match because only today has traffic. 3000 B is shown as 2.9 KiB
			// (3000/1024 is about 2.93) and 2000 B as 2.0 KiB (about 1.95, rounded).
			assertEquals("2.9 KiB", Screen.text(row, R.id.nicusagelistitem_in));
			assertEquals("2.0 KiB", Screen.text(row, R.id.nicusagelistitem_out));
			assertEquals("No alarm set", Screen.text(row, R.id.nicusagelistitem_alarm));
			assertEquals(View.GONE, row.findViewById(R.id.nicusagelistitem_progress).getVisibility());
		}
		// getCurrentDay is treated as days since the epoch, so multiplying it by the milliseconds
		// in a day gives today's date, the day counting began.
		final Date today = new Date((long) BandwidthMeasuringService.getCurrentDay() * 24 * 60 * 60 * 1000);
		// Formatted with a leading space, then day of month, short month name and year.
		assertEquals(String.format(" %td %tb %tY", today, today, today), Screen.text(page(main), R.id.nicpage_discoverable_header_countingsince_value));
		// Update also stored the count, so the database holds today's 3000 B.
		assertEquals(3000, new Database(Device.app()).getTraffic(MOBILE).get(0).InBytes);
	}

	@Test
	public void anAlarmSetFromARowIsStoredAndShownOnTheRow() throws Exception {
		final MainActivity main = launchWithTraffic();
		final ShadowActivity.IntentForResult request = openAlarmForm(main, TODAY);
		final AlarmActivity form = buildForm(request);
		// The form opens on the nic and interval of the row it came from.
		assertEquals(NetworkInterface.MOBILE, ((com.zalrilio.updownmeter.util.TextWrapper<?>) ((Spinner) form.findViewById(R.id.alarm_spnNic)).getSelectedItem()).Value);
		assertEquals(NicUsage.Interval.Today, ((com.zalrilio.updownmeter.util.TextWrapper<?>) ((Spinner) form.findViewById(R.id.alarm_spnInterval)).getSelectedItem()).Value);
		// 6 with KiB means 6 × 1024 = 6144 bytes, which is checked in the database below.
		enterThreshold(form, "6", 1);
		Screen.click(form, R.id.alarm_btnOk);
		assertTrue(form.isFinishing());
		deliverResult(main, request, form);

		final View row = Screen.row(page(main), TODAY);
		// The direction left at its default is "in", and an alarm that never fired reads "never".
		assertEquals("Alarm at 6.0 KiB in, last triggered: never", Screen.text(row, R.id.nicusagelistitem_alarm));
		final ProgressBar progress = (ProgressBar) row.findViewById(R.id.nicusagelistitem_progress);
		assertEquals(View.VISIBLE, progress.getVisibility());
		// The bar shows today's 3000 B against 6144: 3000/6144 is about 48.8%, shown as 49.
		assertEquals(49, progress.getProgress());
		// After Update the alarm is in the database and can be read back.
		Screen.click(page(main), R.id.nicpage_discoverable_btnUpdate);
		final AlarmData stored = new Database(Device.app()).getAlarm(MOBILE, NicUsage.Interval.Today.Id);
		assertEquals(6144, stored.ThresholdBytes);
	}

	@Test
	public void theAlarmFormRefusesAMissingOrTooBigThresholdAndCancelSetsNothing() throws Exception {
		final MainActivity main = launchWithTraffic();
		final ShadowActivity.IntentForResult request = openAlarmForm(main, TODAY);
		final AlarmActivity form = buildForm(request);
		// An empty threshold is refused with "Missing entry".
		Screen.click(form, R.id.alarm_btnOk);
		assertEquals("Missing entry", Screen.dialogTitle());
		// 9999999999 with unit index 3 is refused with "Invalid entry", and the form stays open.
		enterThreshold(form, "9999999999", 3);
		Screen.click(form, R.id.alarm_btnOk);
		assertEquals("Invalid entry", Screen.dialogTitle());
		assertFalse(form.isFinishing());

		Screen.click(form, R.id.alarm_btnCancel);
		assertTrue(form.isFinishing());
		deliverResult(main, request, form);
		// A cancelled form must leave the service with no alarm for today.
		assertNull(service(main).getAlarm(MOBILE, NicUsage.Interval.Today.Id));
	}

	@Test
	public void anExistingAlarmFillsTheFormAndIsOnlyOverwrittenAfterConfirmation() throws Exception {
		final MainActivity main = launchWithTraffic();
		// Direction 2 and 3 MiB must come back into the form as "out", "3" and "MiB".
		service(main).setAlarm(MOBILE, NicUsage.Interval.Month.Id, (byte) 2, 3L * 1024 * 1024);
		final ShadowActivity.IntentForResult request = openAlarmForm(main, 1);
		final AlarmActivity form = buildForm(request);
		assertEquals("3", Screen.text(form, R.id.alarm_txtThresholdBytes));
		assertEquals("MiB", ((Spinner) form.findViewById(R.id.alarm_spnThresholdUnit)).getSelectedItem().toString());
		assertEquals("out", ((Spinner) form.findViewById(R.id.alarm_spnDirection)).getSelectedItem().toString());

		enterThreshold(form, "5", 2);
		Screen.click(form, R.id.alarm_btnOk);
		assertEquals("Overwrite?", Screen.dialogTitle());
		// The negative answer keeps the form open and leaves the old 3 MiB alarm in place.
		Screen.pressDialog(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(form.isFinishing());
		assertEquals(3L * 1024 * 1024, service(main).getAlarm(MOBILE, NicUsage.Interval.Month.Id).get(BandwidthMeasuringService.KEY_ALARM_THRESHOLDBYTES));

		Screen.click(form, R.id.alarm_btnOk);
		// Confirming the overwrite lets the result replace the alarm with 5 MiB.
		Screen.pressDialog(AlertDialog.BUTTON_POSITIVE);
		deliverResult(main, request, form);
		assertEquals(5L * 1024 * 1024, service(main).getAlarm(MOBILE, NicUsage.Interval.Month.Id).get(BandwidthMeasuringService.KEY_ALARM_THRESHOLDBYTES));
	}

	@Test
	public void clearAlarmIsOfferedOnlyOnARowWithOneAndRemovesItFromTheDatabase() throws Exception {
		final MainActivity main = launchWithTraffic();
		// Without an alarm the clear item is not offered, so rowMenu returns false.
		assertFalse(Screen.rowMenu(page(main), TODAY, CLEAR_ALARM));
		service(main).setAlarm(MOBILE, NicUsage.Interval.Today.Id, (byte) 1, 5000);
		// Update lets the alarm set through the service reach the database.
		Screen.click(page(main), R.id.nicpage_discoverable_btnUpdate);
		assertNotNull(new Database(Device.app()).getAlarm(MOBILE, NicUsage.Interval.Today.Id));

		// Clearing updates the row at once and deletes the database entry.
		assertTrue(Screen.rowMenu(page(main), TODAY, CLEAR_ALARM));
		assertEquals("No alarm set", Screen.text(Screen.row(page(main), TODAY), R.id.nicusagelistitem_alarm));
		assertNull(new Database(Device.app()).getAlarm(MOBILE, NicUsage.Interval.Today.Id));
	}

	@Test
	public void clearTrafficAsksFirstThenClearsOnlyThatIntervalsDays() throws Exception {
		final MainActivity main = launchWithTraffic();
		// Adds a row 400 days back, which counts toward Total but not toward Today.
		Device.app().getStorageProvider().addTraffic(MOBILE, BandwidthMeasuringService.getCurrentDay() - 400, 100, 200);
		Screen.click(page(main), R.id.nicpage_discoverable_btnUpdate);

		assertTrue(Screen.rowMenu(page(main), TODAY, CLEAR_TRAFFIC));
		assertEquals("Clear the traffic of Mobile for Today?", Screen.dialogMessage());
		Screen.pressDialog(AlertDialog.BUTTON_NEGATIVE);
		// Cancelled: both days are still stored.
		assertEquals(2, new Database(Device.app()).getTraffic(MOBILE).size());

		assertTrue(Screen.rowMenu(page(main), TODAY, CLEAR_TRAFFIC));
		Screen.pressDialog(AlertDialog.BUTTON_POSITIVE);
		// Today now shows 0.0 B, and Total only the old day's 100 B.
		assertEquals("0.0 B", Screen.text(Screen.row(page(main), TODAY), R.id.nicusagelistitem_in));
		assertEquals("100 B", Screen.text(Screen.row(page(main), 2), R.id.nicusagelistitem_in));
		assertEquals(1, new Database(Device.app()).getTraffic(MOBILE).size());
		// Only the old day's row is left.
		assertEquals(BandwidthMeasuringService.getCurrentDay() - 400, new Database(Device.app()).getTraffic(MOBILE).get(0).Day);
	}

	@Test
	public void stopKillsTheServiceAndStartBringsItAndThePagesNumbersBack() throws Exception {
		final MainActivity main = launchWithTraffic();
		// Menu item 2 stops the service and item 3 starts it; only the one that applies is
		// visible.
		Screen.menu(main, 2);
		assertNull(com.zalrilio.updownmeter.host.ServiceHost.getService());
		assertNull(service(main));
		assertTrue(shadowOf((Activity) main).getOptionsMenu().findItem(3).isVisible());
		assertFalse(shadowOf((Activity) main).getOptionsMenu().findItem(2).isVisible());
		// Stopping also removes the service's notification.
		assertTrue(shadowOf((android.app.NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
		// Today's count outlives the stop because it was already stored.
		assertEquals(3000, new Database(Device.app()).getTraffic(MOBILE).get(0).InBytes);
		// Update is pressed while no service is bound.
		Screen.click(page(main), R.id.nicpage_discoverable_btnUpdate);

		Screen.menu(main, 3);
		assertNotNull(com.zalrilio.updownmeter.host.ServiceHost.getService());
		assertFalse(shadowOf((Activity) main).getOptionsMenu().findItem(3).isVisible());
		// After the restart, the today row again shows 3000 B as 2.9 KiB.
		assertEquals("2.9 KiB", Screen.text(Screen.row(page(main), TODAY), R.id.nicusagelistitem_in));
	}

	@Test
	public void afterStopTheScreenTurningOnStartsNoService() throws Exception {
		final MainActivity main = Screen.launch();
		Screen.menu(main, 2);
		// Turning the screen off and on after a stop must not start the service again.
		Device.setScreen(false);
		Device.setScreen(true);
		assertNull(com.zalrilio.updownmeter.host.ServiceHost.getService());
	}
}
