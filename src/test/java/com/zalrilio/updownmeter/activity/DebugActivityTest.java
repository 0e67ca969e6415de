/*
 * Robolectric tests of DebugActivity, reached through MainActivity's menu after mobile counters
 * are set so that the service has data to read. They cover the debug buttons: raising an exception
 * through the handler MainActivity installs, sending a database dump, filling the database,
 * persisting through the bound service and running a Tasker task, and they check that destroying
 * the screen unbinds it. Every test gets a fresh FeedbackService and inline AsyncTasks. The
 * teardown puts back the JVM's default uncaught-exception handler, which MainActivity replaces,
 * and resets the static remote-logging flag.
 */
package com.zalrilio.updownmeter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.zalrilio.updownmeter.UpDownMeterApplication;
import com.zalrilio.updownmeter.host.Device;
import com.zalrilio.updownmeter.host.Screen;
import com.zalrilio.updownmeter.model.Database;
import com.zalrilio.updownmeter.model.NicUsage;
import com.zalrilio.updownmeter.service.BandwidthMeasuringService;
import com.zalrilio.updownmeter.util.NetworkInterface;
import com.zalrilio.updownmeterlib.R;

import feedbackservice.FeedbackService;
import net.dinglisch.android.tasker.TaskerIntent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The debug screen, opened from MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {
	/**
	 * Id of the debug item in MainActivity's options menu.
	 */
	private static final int MENUITEM_DEBUG = 100;
	private FeedbackService _feedback;
	private Thread.UncaughtExceptionHandler _systemHandler;

	@Before
	public void setUp() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		_feedback = Device.startFeedbackService();
		// Saved before any activity starts, because launching MainActivity installs its own
		// default handler, which must not carry over into other tests.
		_systemHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(_systemHandler);
		UpDownMeterApplication.AllowRemoteLogging = false;
		Device.stopFeedbackService(_feedback);
	}

	private static DebugActivity openDebug() {
		// Readable counters let the service start with data before the menu is used.
		Device.setMobileCounters(1000, 500);
		final MainActivity main = Screen.launch();
		Screen.menu(main, MENUITEM_DEBUG);
		return Screen.startNext(DebugActivity.class);
	}

	@Test
	public void raiseExceptionReachesTheHandlerThatMainActivityInstalls() {
		final Throwable[] handedOn = new Throwable[1];
		// A recording handler is installed first, so MainActivity's handler wraps it and is
		// expected to pass the exception on to it.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn[0] = ex);
		final DebugActivity debug = openDebug();
		try {
			Screen.click(debug, R.id.debug_btnException);
		} catch (RuntimeException ex) {
			// The exception leaves the UI thread, whose runtime hands it to the default handler.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), ex);
			// MainActivity's handler must pass the very same Throwable on to the handler it
			// replaced.
			assertSame(ex, handedOn[0]);
		}
		assertEquals("Test Exception", handedOn[0].getMessage());
		// Logging is checked in Robolectric's captured log for the app's tag, at ERROR level, with
		// the exception's text.
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UpDownMeterApplication.LOGTAG))
			logged |= item.type == Log.ERROR && item.msg.contains("java.lang.RuntimeException: Test Exception");
		assertTrue(logged);
		// The exception is also sent as feedback, because remote logging starts enabled in these
		// tests.
		assertTrue(_feedback.getReceived().get(0).payload.contains("Test Exception"));
	}

	@Test
	public void sendDbSendsTheDumpOfTrafficAndAlarms() {
		final Database database = new Database(Device.app());
		// One mobile traffic row for day 20000 with 11 in and 22 out, and one WIFI month alarm of
		// 4096 bytes with direction 3.
		database.storeTraffic(NetworkInterface.MOBILE.getId(), 20000, 11, 22);
		database.storeAlarm(NetworkInterface.WIFI.getId(), NicUsage.Interval.Month.Id, (byte) 3, 4096, 0);
		final DebugActivity debug = openDebug();
		Screen.click(debug, R.id.debug_btnSendDb);

		assertEquals("DB sent successfully", Screen.dialogMessage());
		final List<FeedbackService.Feedback> received = _feedback.getReceived();
		// The dump is the last feedback received, since other feedback can arrive before it.
		final FeedbackService.Feedback dump = received.get(received.size() - 1);
		assertEquals("UpDownMeter", dump.key);
		// Rows are quoted fields. Traffic is day, nic id, in, out, where '0' is MOBILE. Alarms are
		// nic id, interval id, direction, threshold, where WIFI is '1' and Month is '2'.
		assertTrue(dump.payload, dump.payload.startsWith("## DB DUMP ##\n# TRAFFIC #\n'20000', '0', '11', '22'\n"));
		assertTrue(dump.payload, dump.payload.endsWith("# ALARMS #\n'1', '2', '3', '4096'\n"));
	}

	@Test
	public void populateDbWritesSixtyOneDaysForWifiAndMobile() {
		Screen.click(openDebug(), R.id.debug_populateDb);
		assertEquals("Great Success!", Screen.dialogMessage());
		final Database database = new Database(Device.app());
		final int today = BandwidthMeasuringService.getCurrentDay();
		for (NetworkInterface nic : new NetworkInterface[] { NetworkInterface.WIFI, NetworkInterface.MOBILE }) {
			// 61 days is today plus the 60 before it, the same range that the second query asks
			// for.
			assertEquals(61, database.getTraffic(nic.getId()).size());
			assertEquals(61, database.getTraffic(nic.getId(), today - 60, today).size());
		}
	}

	@Test
	public void persistShowsThePersistedCountOrThatTheServiceIsUnbound() {
		final DebugActivity debug = openDebug();
		// In-bytes rise from 1000 to 3000, so the service has new traffic; the dialog shows the
		// count that persist returns, 1 here.
		Device.setMobileCounters(3000, 500);
		Screen.click(debug, R.id.debug_persist);
		assertEquals("great success!: 1", Screen.dialogMessage());

		// With the service unbindable, a newly built DebugActivity gets no service, and persist
		// reports that instead of a count.
		shadowOf(Device.app()).declareComponentUnbindable(new ComponentName(Device.app(), BandwidthMeasuringService.class));
		Screen.click(Robolectric.buildActivity(DebugActivity.class).setup().get(), R.id.debug_persist);
		assertEquals("service unbound", Screen.dialogMessage());
	}

	@Test
	public void leavingTheDebugScreenUnbindsItsConnection() {
		// Destroying the activity must unbind the connection it keeps in its _serviceConnection
		// field.
		final DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().destroy().get();
		assertTrue(shadowOf(Device.app()).getUnboundServiceConnections().contains(ReflectionHelpers.getField(debug, "_serviceConnection")));
	}

	@Test
	public void taskerTasksArePickedWithTaskersPickerAndRun() {
		final DebugActivity debug = openDebug();
		Screen.click(debug, R.id.debug_btnSetTasker);
		// The set button starts Tasker's task picker for a result.
		final Intent picker = shadowOf(debug).getNextStartedActivityForResult().intent;
		assertEquals(TaskerIntent.getTaskSelectIntent().getAction(), picker.getAction());
		// The picker returns the task name as the intent's data, and the screen shows it.
		shadowOf(debug).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("Backup")));
		assertEquals("Backup", Screen.text(debug, R.id.debug_txtTasker));

		// Exec sends a TaskerIntent broadcast for the chosen task; the last broadcast recorded is
		// that one.
		Screen.click(debug, R.id.debug_btnExecTasker);
		final List<Intent> broadcasts = shadowOf(Device.app()).getBroadcastIntents();
		final Intent run = broadcasts.get(broadcasts.size() - 1);
		assertEquals(new TaskerIntent("Backup").getAction(), run.getAction());
		assertEquals("Backup", run.getStringExtra(TaskerIntent.EXTRA_TASK_NAME));
	}
}
