package com.zalrilio.android.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrilio.updownmeter.UpDownMeterApplication;
import com.zalrilio.updownmeter.activity.MainActivity;
import com.zalrilio.updownmeter.activity.NetworkInterfaceActivity;
import com.zalrilio.updownmeterlib.R;

import feedbackservice.FeedbackService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Sends feedback through the app's own code to the feedback stand-in, which the test starts on a
 * free local port and reaches through the JVM's http.proxyHost / http.proxyPort.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
	private static final int MENUITEM_SEND_FEEDBACK = 4;
	private FeedbackService _service;
	private Path _file;

	@Before
	public void startService() throws Exception {
		_file = Files.createTempFile("feedback", ".log");
		_service = new FeedbackService(0, _file);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(_service.getPort()));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopService() throws Exception {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		UpDownMeterApplication.AllowRemoteLogging = false;
		_service.stop();
		Files.deleteIfExists(_file);
	}

	private static MainActivity startMain() {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return main;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static SendFeedbackActivity startNext(Activity from) {
		final Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(SendFeedbackActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SendFeedbackActivity.class, intent).setup().get();
	}

	private static String resultMessage() {
		idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void menuFeedbackSendsTheEditedTextAndShowsSuccess() {
		final MainActivity main = startMain();
		shadowOf((Activity) main).clickMenuItem(MENUITEM_SEND_FEEDBACK);
		final SendFeedbackActivity confirm = startNext(main);

		final EditText payload = (EditText) confirm.findViewById(R.id.sendfeedback_confirm_payload_readwrite);
		assertEquals(View.VISIBLE, payload.getVisibility());
		assertEquals(View.GONE, confirm.findViewById(R.id.sendfeedback_confirm_payload_readonly).getVisibility());
		assertEquals(string(R.string.feedback_header), ((TextView) confirm.findViewById(R.id.sendfeedback_header)).getText().toString());
		payload.setText("Great app & more");
		confirm.findViewById(R.id.sendfeedback_btnsend).performClick();

		assertEquals(string(R.string.sendfeedback_result_ok), resultMessage());
		final List<FeedbackService.Feedback> received = _service.getReceived();
		assertEquals(1, received.size());
		assertEquals("UpDownMeter Feedback", received.get(0).key);
		assertEquals("Great app & more", received.get(0).payload);
	}

	@Test
	public void cancelFinishesWithoutSending() {
		final MainActivity main = startMain();
		shadowOf((Activity) main).clickMenuItem(MENUITEM_SEND_FEEDBACK);
		final SendFeedbackActivity confirm = startNext(main);
		confirm.findViewById(R.id.sendfeedback_btncancel).performClick();
		idle();
		assertTrue(confirm.isFinishing());
		assertTrue(_service.getReceived().isEmpty());
	}

	@Test
	public void aServiceThatIsDownGivesTheErrorMessage() {
		_service.stop();
		final MainActivity main = startMain();
		shadowOf((Activity) main).clickMenuItem(MENUITEM_SEND_FEEDBACK);
		startNext(main).findViewById(R.id.sendfeedback_btnsend).performClick();
		assertEquals(string(R.string.sendfeedback_result_error), resultMessage());
	}

	@Test
	public void sendInfoOnAnUnreadableInterfaceSendsVersionDeviceAndInterface() {
		// Robolectric's mobile counters answer -1 until set: mobile is connected but unreadable.
		final MainActivity main = startMain();
		final NetworkInterfaceActivity page = (NetworkInterfaceActivity) main.getLocalActivityManager().getCurrentActivity();
		assertEquals(View.VISIBLE, page.findViewById(R.id.nicpage_undiscoverable).getVisibility());
		page.findViewById(R.id.nicpage_btnSend).performClick();
		final SendFeedbackActivity confirm = startNext(page);
		assertEquals(View.VISIBLE, confirm.findViewById(R.id.sendfeedback_confirm_payload_readonly).getVisibility());
		confirm.findViewById(R.id.sendfeedback_btnsend).performClick();
		idle();

		final String payload = _service.getReceived().get(0).payload;
		assertTrue(payload, payload.contains("<version>16</version>"));
		assertTrue(payload, payload.contains("<device>" + android.os.Build.DEVICE + "</device>"));
		assertTrue(payload, payload.contains("<nic>Mobile</nic>"));
	}

	@Test
	public void loggedErrorsReachTheServiceOnlyWhileRemoteLoggingIsAllowed() {
		final MainActivity main = startMain();
		UpDownMeterApplication.LogError("first failure");
		idle();
		assertEquals(1, _service.getReceived().size());
		assertEquals(UpDownMeterApplication.EXCEPTIONKEY, _service.getReceived().get(0).key);
		assertTrue(_service.getReceived().get(0).payload.endsWith("first failure"));

		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean(string(R.string.pref_remotelogging_key), false).commit();
		UpDownMeterApplication.LogError("second failure");
		idle();
		assertEquals(1, _service.getReceived().size());
	}

	@Test
	public void optionPropertyBundlesAreAppliedToTheConfirmViews() {
		final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		final Options options = new Options(caller);
		options.confirmHeaderProperties = new Bundle();
		options.confirmHeaderProperties.putInt("setMaxLines", 2);
		options.confirmPayloadProperties = new Bundle();
		options.confirmPayloadProperties.putFloat("setTextScaleX", 1.5f);
		SendFeedbackActivity.show(caller, "key", "payload", options);
		final SendFeedbackActivity confirm = startNext(caller);

		assertEquals(2, ((TextView) confirm.findViewById(R.id.sendfeedback_header)).getMaxLines());
		final TextView payload = (TextView) confirm.findViewById(R.id.sendfeedback_confirm_payload_readonly);
		assertEquals(1.5f, payload.getTextScaleX(), 0f);
		assertEquals("payload", payload.getText().toString());
	}
}
