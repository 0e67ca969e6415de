/*
 * Runs the measuring service's jobs end to end, through the same paths the app uses: a start by
 * intent and a bind through BandwidthMeasuringServiceConnection, both routed by DeviceShadows to
 * ServiceHost. Tests set mobile counters, screen state and preferences on the Robolectric device,
 * call persist() to take a reading, and check the counted traffic, the database, notifications,
 * broadcasts and the scheduler's mode. Counting works on differences between readings, so each
 * test first takes a baseline and then moves the counters. Each test gets a new application, and
 * ServiceHost stops any service left running by the test before.
 */
package com.zalrilio.updownmeter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Pair;

import com.zalrilio.updownmeter.host.Device;
import com.zalrilio.updownmeter.host.ServiceHost;
import com.zalrilio.updownmeter.model.Alarm;
import com.zalrilio.updownmeter.model.Database;
import com.zalrilio.updownmeter.model.MemoryStorageProvider;
import com.zalrilio.updownmeter.model.NicUsage;
import com.zalrilio.updownmeter.model.PersistableStorageProvider;
import com.zalrilio.updownmeter.model.StorageProvider;
import com.zalrilio.updownmeter.model.Traffic;
import com.zalrilio.updownmeter.util.NetworkInterface;
import com.zalrilio.updownmeterlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The measuring service's jobs, run through the app as it is joined: the service started and bound
 * as the app does it, on counters, screen and settings set on Robolectric's device.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
	/**
	 * The byte id that the service's interface methods take for the mobile interface.
	 */
	private static final byte MOBILE = NetworkInterface.MOBILE.getId();

	/** Starts and binds the service in measuring mode (screen off), with the counters' baseline taken. */
	private static IBandwidthMeasuringService startMeasuring(int inBytes, int outBytes) throws Exception {
		// The counters are set before the start, so the first reading becomes the baseline that
		// later differences are counted from.
		Device.setMobileCounters(inBytes, outBytes);
		final IBandwidthMeasuringService service = Device.startAndBindService();
		Device.setScreen(false);
		// This reading is taken with the baseline counters unchanged, so it adds nothing.
		service.persist();
		Device.settle();
		return service;
	}

	private static NotificationManager notificationManager() {
		return (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static List<Notification> alarmNotifications() {
		final List<Notification> result = new ArrayList<Notification>();
		// Alarm notifications are recognised by their alarm icon, which leaves the traffic
		// notifications out.
		for (Notification n : shadowOf(notificationManager()).getAllNotifications())
			if (n.icon == R.drawable.alarm)
				result.add(n);
		return result;
	}

	private static Notification trafficNotification(int id) {
		return shadowOf(notificationManager()).getNotification(id);
	}

	private static void assertMeasuringEvery(int minutes) throws Exception {
		Device.settle();
		final long delay = ServiceHost.getMeasuringFuture().getDelay(TimeUnit.SECONDS);
		// The delay must lie in (minutes·60 − 10, minutes·60]; for 15 that is 891 to 900 s, which
		// also rejects a task scheduled at a different interval.
		assertTrue(String.valueOf(delay), delay > minutes * 60 - 10 && delay <= minutes * 60);
	}

	private static Intent lastBroadcast(String action) {
		// idle() first, so broadcasts still queued on the main looper are recorded.
		Device.idle();
		Intent result = null;
		for (Intent intent : shadowOf(Device.app()).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				result = intent;
		return result;
	}

	@Test
	public void countingAddsTheCounterDifferenceToTodayAndReportsDayMonthTotal() throws Exception {
		// 4000 − 1000 = 3000 in and 2500 − 500 = 2000 out are counted for today, and today is the
		// only day with traffic, so day, month and total all equal these.
		final IBandwidthMeasuringService service = startMeasuring(1000, 500);
		Device.setMobileCounters(4000, 2500);
		service.persist();

		final Map traffic = service.getTraffic(MOBILE);
		assertEquals(3000L, traffic.get(BandwidthMeasuringService.KEY_DAY_IN));
		assertEquals(2000L, traffic.get(BandwidthMeasuringService.KEY_DAY_OUT));
		assertEquals(3000L, traffic.get(BandwidthMeasuringService.KEY_MONTH_IN));
		assertEquals(2000L, traffic.get(BandwidthMeasuringService.KEY_MONTH_OUT));
		assertEquals(3000L, traffic.get(BandwidthMeasuringService.KEY_TOTAL_IN));
		assertEquals(2000L, traffic.get(BandwidthMeasuringService.KEY_TOTAL_OUT));
		// Counting since is the earliest stored day, here today.
		assertEquals((long) BandwidthMeasuringService.getCurrentDay(), traffic.get(BandwidthMeasuringService.KEY_COUNTING_SINCE));
	}

	@Test
	public void trafficIsStoredOnceAcrossTheScreensModeSwitches() throws Exception {
		Device.setPreference(R.string.pref_notification_update_interval_key, "10");
		Device.setMobileCounters(50000, 20000);
		final IBandwidthMeasuringService service = Device.startAndBindService();
		Device.settle();
		Device.setMobileCounters(150000, 30000);
		service.persist();
		Device.setScreen(false);
		Device.settle();
		Device.setMobileCounters(400000, 60000);
		service.persist();
		Device.setScreen(true);
		Device.settle();
		Device.setMobileCounters(500000, 70000);
		service.persist();

		final Map traffic = service.getTraffic(MOBILE);
		// However the readings are split across the modes, in counts 500000 − 50000 = 450000 and
		// out 70000 − 20000 = 50000, so no difference is counted twice or lost.
		assertEquals(450000L, traffic.get(BandwidthMeasuringService.KEY_DAY_IN));
		assertEquals(50000L, traffic.get(BandwidthMeasuringService.KEY_DAY_OUT));
	}

	@Test
	public void anUnreadableCounterAddsNothingAndOtherDaysCountOnlyInTheirIntervals() throws Exception {
		// The scenario below plants traffic 400 days back, then makes the in counter unreadable.
		final IBandwidthMeasuringService service = startMeasuring(1000, 500);
		final int today = BandwidthMeasuringService.getCurrentDay();
		// A day long ago counts in the total only.
		Device.app().getStorageProvider().addTraffic(MOBILE, today - 400, 7, 9);
		Device.setMobileCounters(-1, 2500);
		service.persist();

		final Map traffic = service.getTraffic(MOBILE);
		// The -1 reading adds 0 in, while out still counts 2500 − 500 = 2000.
		assertEquals(0L, traffic.get(BandwidthMeasuringService.KEY_DAY_IN));
		assertEquals(2000L, traffic.get(BandwidthMeasuringService.KEY_DAY_OUT));
		assertEquals(0L, traffic.get(BandwidthMeasuringService.KEY_MONTH_IN));
		// The day 400 days back lies outside today and the month, so only the totals include it: 0
		// + 7 in and 2000 + 9 out.
		assertEquals(7L, traffic.get(BandwidthMeasuringService.KEY_TOTAL_IN));
		assertEquals(2009L, traffic.get(BandwidthMeasuringService.KEY_TOTAL_OUT));
		assertEquals((long) today - 400, traffic.get(BandwidthMeasuringService.KEY_COUNTING_SINCE));

		// The next reading goes on from nothing unread, not from the unreadable -1.
		Device.setMobileCounters(1300, 2600);
		service.persist();
		// After the unreadable reading, 1300 becomes the new in baseline, so still 0 in; out adds
		// 2600 − 2500 = 100, giving 2100.
		assertEquals(0L, service.getTraffic(MOBILE).get(BandwidthMeasuringService.KEY_DAY_IN));
		assertEquals(2100L, service.getTraffic(MOBILE).get(BandwidthMeasuringService.KEY_DAY_OUT));
	}

	@Test
	public void theBillingMonthFromTheMonthStartSettingHoldsToday() {
		final int today = BandwidthMeasuringService.getCurrentDay();
		// Start days stop at 28, the highest that exists in every month.
		for (int startDay = 1; startDay <= 28; startDay++) {
			Device.setPreference(R.string.pref_calculationmonthstart_key, String.valueOf(startDay));
			final Pair<Integer, Integer> month = BandwidthMeasuringService.getCurrentCalculationMonthInterval(Device.app());
			assertTrue("start day " + startDay, month.first <= today && today <= month.second);
			final int length = month.second - month.first + 1;
			// From a start day to the day before it in the next month, a billing month runs 28 to
			// 31 days long.
			assertTrue("start day " + startDay + ": " + length, length >= 28 && length <= 31);
		}
	}

	@Test
	public void persistWritesTheChangedDaysWhichANewStorageProviderLoadsBack() throws Exception {
		final IBandwidthMeasuringService service = startMeasuring(1000, 500);
		Device.setMobileCounters(1600, 900);
		// persist() returns the number of changed days it wrote: today once, then none, because
		// nothing changed since.
		assertEquals(1, service.persist());
		assertEquals(0, service.persist());

		// A new provider over a new Database proves the day reached storage, not just the app's
		// in-memory provider.
		final PersistableStorageProvider reloaded = new PersistableStorageProvider(new MemoryStorageProvider(Device.app()),
				new Database(Device.app()), Device.app().getNotifier(), true);
		final Traffic traffic = reloaded.getTraffic(NetworkInterface.MOBILE, BandwidthMeasuringService.getCurrentDay());
		// 1600 − 1000 = 600 in, 900 − 500 = 400 out.
		assertEquals(600, traffic.InBytes);
		assertEquals(400, traffic.OutBytes);
	}

	@Test
	public void lowMemoryAndDestroyPersistToo() throws Exception {
		startMeasuring(1000, 500);
		final Database database = new Database(Device.app());
		Device.setMobileCounters(1100, 500);
		ServiceHost.getService().onLowMemory();
		// Each callback persists the running total for today: 1100 − 1000 = 100, then 1300 − 1000
		// = 300.
		assertEquals(100, database.getTraffic(MOBILE).get(0).InBytes);
		Device.setMobileCounters(1300, 500);
		ServiceHost.getService().onDestroy();
		assertEquals(300, database.getTraffic(MOBILE).get(0).InBytes);
	}

	@Test
	public void theAppsStorageProviderNeedsNoNotifierFirstAndSetTrafficReplacesTheDay() {
		final PersistableStorageProvider storage = Device.app().getStorageProvider();
		// The second set for day 100 replaces the first, and both count as one changed day.
		storage.setTraffic(MOBILE, 100, 5, 6);
		storage.setTraffic(MOBILE, 100, 7, 8);
		assertEquals(1, storage.persist());
		assertEquals(7, new Database(Device.app()).getTraffic(MOBILE).get(0).InBytes);
	}

	@Test
	public void aDayWithNothingInEitherDirectionIsRemovedNotStored() {
		final Database database = new Database(Device.app());
		database.storeTraffic(new Traffic(MOBILE, 100, 5, 0));
		database.storeTraffic(new Traffic(MOBILE, 101, 0, 5));
		// Storing 0 in and 0 out deletes day 100, so only day 101 remains.
		database.storeTraffic(new Traffic(MOBILE, 100, 0, 0));
		assertEquals(1, database.getTraffic(MOBILE).size());
		assertEquals(101, database.getTraffic(MOBILE).get(0).Day);
	}

	@Test
	public void clearingTrafficRemovesTheDaysOfItsIntervalOnly() throws Exception {
		final IBandwidthMeasuringService service = startMeasuring(1000, 500);
		final int today = BandwidthMeasuringService.getCurrentDay();
		final int beforeThisMonth = BandwidthMeasuringService.getCurrentCalculationMonthInterval(Device.app()).first - 1;
		// One day in the current billing month, one just before it, and one far back.
		for (int day : new int[] { today, beforeThisMonth, today - 400 })
			Device.app().getStorageProvider().addTraffic(MOBILE, day, 10, 10);
		service.persist();

		// Clearing the month removes only today's entry, leaving two; clearing the total removes
		// the remaining two as well.
		service.clearTraffic(MOBILE, NicUsage.Interval.Month.Id);
		service.persist();
		final Database database = new Database(Device.app());
		assertEquals(2, database.getTraffic(MOBILE).size());
		assertTrue(database.getTraffic(MOBILE, today).isEmpty());
		service.clearTraffic(MOBILE, NicUsage.Interval.Total.Id);
		service.persist();
		assertTrue(database.getTraffic(MOBILE).isEmpty());
	}

	@Test
	public void crossingAnAlarmThresholdPostsOneNotificationAndStoresTheTriggerTime() throws Exception {
		final IBandwidthMeasuringService service = startMeasuring(1000, 500);
		// An alarm on today's incoming traffic at 1024 bytes.
		service.setAlarm(MOBILE, NicUsage.Interval.Today.Id, Alarm.DirectionType.In.Id, 1024);
		Device.setMobileCounters(1600, 500);
		// 1600 − 1000 = 600 is still below 1024, so no alarm is posted.
		service.persist();
		assertTrue(alarmNotifications().isEmpty());

		Device.setMobileCounters(2100, 5000);
		// 1100 is the first reading to cross 1024; the next, 1500, is still over, and posts
		// nothing more.
		service.persist();
		Device.setMobileCounters(2500, 5000);
		service.persist();
		final List<Notification> posted = alarmNotifications();
		assertEquals(1, posted.size());
		// 1024 bytes are shown as 1.0 KiB.
		assertEquals("Mobile: 1.0 KiB in reached", posted.get(0).tickerText.toString());
		assertTrue((Long) service.getAlarm(MOBILE, NicUsage.Interval.Today.Id).get(BandwidthMeasuringService.KEY_ALARM_LASTTRIGGERED) > 0);

		// After clearing today, the next reading adds 3600 − 2500 = 1100, which crosses 1024 again
		// and posts a second alarm.
		service.clearTraffic(MOBILE, NicUsage.Interval.Today.Id);
		Device.setMobileCounters(3600, 5000);
		service.persist();
		assertEquals(2, alarmNotifications().size());
	}

	@Test
	public void alarmsFollowTheirDirectionAndInterval() throws Exception {
		final IBandwidthMeasuringService service = startMeasuring(0, 0);
		// 900 bytes out from 400 days ago count only in the total.
		Device.app().getStorageProvider().addTraffic(MOBILE, BandwidthMeasuringService.getCurrentDay() - 400, 0, 900);
		service.setAlarm(MOBILE, NicUsage.Interval.Month.Id, Alarm.DirectionType.Out.Id, 1000);
		service.setAlarm(MOBILE, NicUsage.Interval.Total.Id, Alarm.DirectionType.Sum.Id, 1000);
		service.setAlarm(MOBILE, NicUsage.Interval.Today.Id, Alarm.DirectionType.Out.Id, 1000);
		Device.setMobileCounters(50, 200);
		// Month out and today out are 200 each, below 1000; the total in + out is 900 + 50 + 200 =
		// 1150, so only the Sum alarm fires.
		service.persist();

		final List<Notification> posted = alarmNotifications();
		assertEquals(1, posted.size());
		assertEquals("Mobile: 1.0 KiB in + out reached", posted.get(0).tickerText.toString());
	}

	@Test
	public void aMonthAlarmFiresAgainInTheNextCalculationMonth() throws Exception {
		final int dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		// A calculation month that holds yesterday and today, then the next one, which begins today.
		Device.setPreference(R.string.pref_calculationmonthstart_key, dayOfMonth == 1 ? "2" : "1");
		final IBandwidthMeasuringService service = startMeasuring(0, 0);
		service.setAlarm(MOBILE, NicUsage.Interval.Month.Id, Alarm.DirectionType.In.Id, 1000);
		Device.app().getStorageProvider().addTraffic(MOBILE, BandwidthMeasuringService.getCurrentDay() - 1, 2000, 0);
		// addTraffic alone, with no persist, has already triggered the month alarm for yesterday's
		// 2000 in.
		assertEquals(1, alarmNotifications().size());
		// It fired yesterday, in the month before.
		Device.app().getStorageProvider().getAlarm(NetworkInterface.MOBILE, NicUsage.Interval.Month).Data.LastTriggered -= StorageProvider.MILLIS_IN_DAY;

		// The billing month now starts today, so yesterday's trigger lies in the previous month.
		Device.setPreference(R.string.pref_calculationmonthstart_key, String.valueOf(dayOfMonth));
		Device.setMobileCounters(1500, 0);
		service.persist();
		// 1500 in today crosses 1000 in the new month, so the alarm fires a second time.
		assertEquals(2, alarmNotifications().size());
	}

	@Test
	public void anOverwrittenOrClearedAlarmNoLongerFires() throws Exception {
		final IBandwidthMeasuringService service = startMeasuring(0, 0);
		// Clearing where no alarm is set changes nothing.
		service.clearAlarm(MOBILE, NicUsage.Interval.Month.Id);
		service.setAlarm(MOBILE, NicUsage.Interval.Today.Id, Alarm.DirectionType.In.Id, 1000);
		// The second setAlarm replaces the first, so 2000 in stays under 1000000.
		service.setAlarm(MOBILE, NicUsage.Interval.Today.Id, Alarm.DirectionType.In.Id, 1000000);
		service.setAlarm(MOBILE, NicUsage.Interval.Total.Id, Alarm.DirectionType.In.Id, 1000);
		// The cleared Total alarm does not fire, although 2000 in is over its 1000.
		service.clearAlarm(MOBILE, NicUsage.Interval.Total.Id);
		Device.setMobileCounters(2000, 0);
		service.persist();
		assertTrue(alarmNotifications().isEmpty());
	}

	@Test
	public void liveTrafficNotificationsFollowTheirSettingsWhileTheScreenIsOn() throws Exception {
		Device.setPreference(R.string.pref_inoutnotification_key, true);
		Device.setPreference(R.string.pref_notification_update_interval_key, "10");
		Device.setMobileCounters(1000, 500);
		final IBandwidthMeasuringService service = Device.startAndBindService();
		Device.settle();
		Device.setMobileCounters(900000, 600);
		service.persist();

		// With 899000 in and 100 out, notification 1 has the higher level; notification 3 is at 3,
		// the level seen in the next test when both directions have traffic.
		assertTrue(trafficNotification(1).iconLevel > trafficNotification(2).iconLevel);
		assertTrue(trafficNotification(2).iconLevel > 0);
		assertEquals(3, trafficNotification(3).iconLevel);

		// Turning off out-notifications removes notification 2 at once and leaves notification 1.
		Device.setPreference(R.string.pref_outnotification_key, false);
		assertNull(trafficNotification(2));
		assertNotNull(trafficNotification(1));
	}

	@Test
	public void trafficNotificationIconLevelsStepWithTheRate() {
		final Notifier notifier = Device.app().getNotifier();
		Device.setPreference(R.string.pref_inoutnotification_key, true);
		// Notification 1 takes its level from the second argument and notification 2 from the
		// first, each through getIconLevel: 5120 gives 149, 1048576 gives 298.
		notifier.updateTrafficNotifications(0, 5120);
		assertEquals(149, trafficNotification(1).iconLevel);
		// Notification 3 is at 1 when only the second argument is non-zero, 2 when only the first
		// is, and 3 when both are.
		assertEquals(1, trafficNotification(3).iconLevel);
		notifier.updateTrafficNotifications(1048576, 50);
		assertEquals(50, trafficNotification(1).iconLevel);
		assertEquals(298, trafficNotification(2).iconLevel);
		assertEquals(3, trafficNotification(3).iconLevel);
		notifier.updateTrafficNotifications(200L * 1024 * 1024, 0);
		assertEquals(477, trafficNotification(2).iconLevel);
		assertEquals(2, trafficNotification(3).iconLevel);
		assertEquals(99, Notifier.getIconLevel(99));
		assertEquals(199, Notifier.getIconLevel(10 * 1024));
		// Further values: 99 → 99, 10240 → 199, 50 MiB → 428, 200 MiB → 477.
		assertEquals(378 + 50, Notifier.getIconLevel(50L * 1024 * 1024));
	}

	@Test
	public void withEveryNotificationOffOrTheScreenOffTheSchedulerMeasuresAtTheMeasuringInterval() throws Exception {
		Device.setPreference(R.string.pref_measuring_interval_key, "15");
		Device.startAndBindService();
		// With notifications on and the screen on, nothing is scheduled at the measuring interval.
		assertNull(ServiceHost.getMeasuringFuture());

		Device.setPreference(R.string.pref_innotification_key, false);
		Device.setPreference(R.string.pref_outnotification_key, false);
		// With both traffic notifications off, measurements follow the 15-minute interval.
		assertMeasuringEvery(15);

		Device.setPreference(R.string.pref_innotification_key, true);
		// One notification back on leaves the measuring task unscheduled again; a screen-off
		// restores it.
		assertNull(ServiceHost.getMeasuringFuture());
		Device.setScreen(false);
		assertMeasuringEvery(15);
	}

	@Test
	public void eachMeasurementBroadcastsTheRatesForWidgets() throws Exception {
		Device.setMobileCounters(1000, 500);
		final IBandwidthMeasuringService service = Device.startAndBindService();
		Device.settle();
		// Clears the broadcasts from the start, so only the reading below is inspected.
		shadowOf(Device.app()).clearBroadcastIntents();
		Device.setMobileCounters(3000, 500);
		service.persist();

		final Intent measured = lastBroadcast(BandwidthMeasuringService.INTENT_ACTION_TRAFFIC_MEASURED);
		assertTrue(measured.getLongExtra(BandwidthMeasuringService.KEY_DAY_IN, -1) > 0);
		// -1 is the default for a missing extra, so 0 proves out was sent and did not change.
		assertEquals(0, measured.getLongExtra(BandwidthMeasuringService.KEY_DAY_OUT, -1));
	}

	@Test
	public void widgetsAnsweringTheStatusRequestKeepNotificationModeOn() throws Exception {
		Device.setPreference(R.string.pref_innotification_key, false);
		Device.setPreference(R.string.pref_outnotification_key, false);
		Device.startAndBindService();
		// With notifications off the service starts measuring; a widget status update makes it
		// broadcast a status request while the measuring task stays scheduled.
		Device.startService(BandwidthMeasuringService.INTENT_ACTION_WIDGET_STATUS_UPDATE);
		assertNotNull(lastBroadcast(BandwidthMeasuringService.INTENT_ACTION_WIDGET_STATUS_REQUEST));
		assertNotNull(ServiceHost.getMeasuringFuture());

		// A widget's response switches the service away from the measuring task, as if a widget
		// needed live updates.
		Device.startService(BandwidthMeasuringService.INTENT_ACTION_WIDGET_STATUS_RESPONSE);
		assertNull(ServiceHost.getMeasuringFuture());
	}

	@Test
	public void theScreenTurningOnStartsTheServiceWhereImplicitServiceIntentsAreRefused() throws Exception {
		Device.startAndBindService();
		// At 34, implicit service intents are validated as on newer devices.
		Device.app().getApplicationInfo().targetSdkVersion = 34;
		Device.setScreen(false);
		Device.setScreen(true);
		// The screen-on still reached the service: it left the measuring task that screen-off had
		// set.
		assertNull(ServiceHost.getMeasuringFuture());
	}

	@Test
	public void bootStartsTheServiceOnlyWhenStartOnBootIsSet() {
		// Without start-on-boot, the boot broadcast does not create the service.
		Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Device.idle();
		assertNull(ServiceHost.getService());

		Device.setPreference(R.string.pref_start_on_boot_key, true);
		Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Device.idle();
		assertNotNull(ServiceHost.getService());
	}

	@Test
	public void shutdownPersists() throws Exception {
		startMeasuring(1000, 500);
		Device.setMobileCounters(1800, 500);
		Device.app().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		Device.idle();
		// The shutdown broadcast persisted today's 1800 − 1000 = 800 in.
		assertEquals(800, new Database(Device.app()).getTraffic(MOBILE).get(0).InBytes);
	}

	/** The app's services keep the CPU awake by extending StayAwakeService. */
	public static class AwakeService extends StayAwakeService {
	}

	@Test
	public void aStayAwakeServiceHoldsAPartialWakeLockUntilDestroyed() {
		// The wake lock is expected to be taken by the time the first start command has run.
		final ServiceController<AwakeService> controller = Robolectric.buildService(AwakeService.class).create().startCommand(0, 1);
		final PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		assertEquals(PowerManager.PARTIAL_WAKE_LOCK, (int) ReflectionHelpers.getField(lock, "mFlags"));
		// destroy() releases the same lock.
		controller.destroy();
		assertFalse(lock.isHeld());
	}
}
