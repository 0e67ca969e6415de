/*
 * Robolectric tests that run the feedback flow through the real screens: SendFeedbackActivity
 * opened from the main menu or from an interface page, sending or cancelling, and the error
 * logger. Each test then checks what the FeedbackService received. The setup starts a fresh
 * service and makes AsyncTasks run inline, so a send is finished by the time the click returns.
 * The teardown resets the static remote-logging flag and stops the service, so no state carries
 * over into the next test.
 */
package com.zalrilio.android.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrilio.updownmeter.UpDownMeterApplication;
import com.zalrilio.updownmeter.activity.MainActivity;
import com.zalrilio.updownmeter.activity.NetworkInterfaceActivity;
import com.zalrilio.updownmeter.host.Device;
import com.zalrilio.updownmeter.host.Screen;
import com.zalrilio.updownmeterlib.R;

import feedbackservice.FeedbackService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

/**
 * Sends feedback through the app's own code to the feedback stand-in, which the test starts on a
 * free local port and reaches through the JVM's http.proxyHost / http.proxyPort.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
	/**
	 * Id of the main menu's send-feedback item, as Screen.menu expects it.
	 */
	private static final int MENUITEM_SEND_FEEDBACK = 4;
	private FeedbackService _service;

	@Before
	public void startService() throws Exception {
		_service = Device.startFeedbackService();
		// Runs every AsyncTask on the calling thread, so the network send has finished before the
		// assertions that follow a click.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopService() {
		// AllowRemoteLogging is static and survives into the next test, so it is reset here.
		UpDownMeterApplication.AllowRemoteLogging = false;
		Device.stopFeedbackService(_service);
	}

	private static SendFeedbackActivity openFeedbackFromMenu() {
		Screen.menu(Screen.launch(), MENUITEM_SEND_FEEDBACK);
		return Screen.startNext(SendFeedbackActivity.class);
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void menuFeedbackSendsTheEditedTextAndShowsSuccess() {
		final SendFeedbackActivity confirm = openFeedbackFromMenu();

		final EditText payload = (EditText) confirm.findViewById(R.id.sendfeedback_confirm_payload_readwrite);
		assertEquals(View.VISIBLE, payload.getVisibility());
		// Opened from the menu, the payload can be edited: the read-write field is visible and the
		// read-only one is GONE.
		assertEquals(View.GONE, confirm.findViewById(R.id.sendfeedback_confirm_payload_readonly).getVisibility());
		assertEquals(string(R.string.feedback_header), ((TextView) confirm.findViewById(R.id.sendfeedback_header)).getText().toString());
		payload.setText("Great app & more");
		Screen.click(confirm, R.id.sendfeedback_btnsend);

		// The result dialog appears only after the send has returned, because the executor runs
		// inline.
		assertEquals(string(R.string.sendfeedback_result_ok), Screen.dialogMessage());
		final List<FeedbackService.Feedback> received = _service.getReceived();
		assertEquals(1, received.size());
		assertEquals("UpDownMeter Feedback", received.get(0).key);
		assertEquals("Great app & more", received.get(0).payload);
	}

	@Test
	public void cancelFinishesWithoutSending() {
		final SendFeedbackActivity confirm = openFeedbackFromMenu();
		Screen.click(confirm, R.id.sendfeedback_btncancel);
		assertTrue(confirm.isFinishing());
		assertTrue(_service.getReceived().isEmpty());
	}

	@Test
	public void aServiceThatIsDownGivesTheErrorMessage() {
		// The service is stopped before the screen opens, so the send fails and the screen must
		// report the error string.
		_service.stop();
		Screen.click(openFeedbackFromMenu(), R.id.sendfeedback_btnsend);
		assertEquals(string(R.string.sendfeedback_result_error), Screen.dialogMessage());
	}

	@Test
	public void sendInfoOnAnUnreadableInterfaceSendsVersionDeviceAndInterface() {
		// Robolectric's mobile counters answer -1 until set: mobile is connected but unreadable.
		final NetworkInterfaceActivity page = Screen.page(Screen.launch(), 0);
		assertEquals(View.VISIBLE, page.findViewById(R.id.nicpage_undiscoverable).getVisibility());
		Screen.click(page, R.id.nicpage_btnSend);
		final SendFeedbackActivity confirm = Screen.startNext(SendFeedbackActivity.class);
		// Opened from an interface page, the payload is fixed: the read-only view is shown in
		// place of the editable one.
		assertEquals(View.VISIBLE, confirm.findViewById(R.id.sendfeedback_confirm_payload_readonly).getVisibility());
		Screen.click(confirm, R.id.sendfeedback_btnsend);

		final String payload = _service.getReceived().get(0).payload;
		assertTrue(payload, payload.contains("<version>16</version>"));
		assertTrue(payload, payload.contains("<device>" + android.os.Build.DEVICE + "</device>"));
		assertTrue(payload, payload.contains("<nic>Mobile</nic>"));
	}

	@Test
	public void loggedErrorsReachTheServiceOnlyWhileRemoteLoggingIsAllowed() {
		final MainActivity main = Screen.launch();
		// LogError goes through the app's error path; Device.idle lets the queued send reach the
		// service before the count is checked.
		UpDownMeterApplication.LogError("first failure");
		Device.idle();
		assertEquals(1, _service.getReceived().size());
		assertEquals(UpDownMeterApplication.EXCEPTIONKEY, _service.getReceived().get(0).key);
		assertTrue(_service.getReceived().get(0).payload.endsWith("first failure"));

		// With the remote-logging preference switched off, the second error must stay local, so
		// the count stays at 1.
		Device.setPreference(R.string.pref_remotelogging_key, false);
		UpDownMeterApplication.LogError("second failure");
		Device.idle();
		assertEquals(1, _service.getReceived().size());
	}

	@Test
	public void optionPropertyBundlesAreAppliedToTheConfirmViews() {
		// Any started activity works as the caller; show() is called directly with Options,
		// without going through the menu.
		final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		final Options options = new Options(caller);
		options.confirmHeaderProperties = new Bundle();
		// Each bundle key names a view method and its value is the argument: setMaxLines(2) on the
		// header and setTextScaleX(1.5f) on the payload, as the asserts below read back.
		options.confirmHeaderProperties.putInt("setMaxLines", 2);
		options.confirmPayloadProperties = new Bundle();
		options.confirmPayloadProperties.putFloat("setTextScaleX", 1.5f);
		SendFeedbackActivity.show(caller, "key", "payload", options);
		final SendFeedbackActivity confirm = Screen.startNext(SendFeedbackActivity.class);

		assertEquals(2, ((TextView) confirm.findViewById(R.id.sendfeedback_header)).getMaxLines());
		final TextView payload = (TextView) confirm.findViewById(R.id.sendfeedback_confirm_payload_readonly);
		assertEquals(1.5f, payload.getTextScaleX(), 0f);
		assertEquals("payload", payload.getText().toString());
	}
}
