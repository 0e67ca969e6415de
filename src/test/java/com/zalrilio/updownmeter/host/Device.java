/*
 * Test-side actions on the emulated device: reading the Robolectric application, draining the main
 * looper, waiting for the service's background threads, setting traffic counters and the screen
 * state, writing preferences, routing HTTP through a local feedback server, and starting or
 * binding the measuring service. Every helper that posts work to the main thread calls idle()
 * before returning, so broadcasts, preference listeners and service callbacks have run by the time
 * the caller asserts. Service starts and binds go through the application context, so
 * DeviceShadows.ContextImplShadow passes them on to ServiceHost.
 */
package com.zalrilio.updownmeter.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.zalrilio.updownmeter.UpDownMeterApplication;
import com.zalrilio.updownmeter.service.BandwidthMeasuringService;
import com.zalrilio.updownmeter.service.BandwidthMeasuringServiceConnection;
import com.zalrilio.updownmeter.service.IBandwidthMeasuringService;

import feedbackservice.FeedbackService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** What a test does to the device: counters, screen, settings, and starting the app's service as the app does. */
public final class Device {
	private Device() {
	}

	/**
	 * The cast holds only when the test's manifest names UpDownMeterApplication as its application
	 * class.
	 */
	public static UpDownMeterApplication app() {
		return (UpDownMeterApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Runs every task already queued on the main looper, so posted callbacks execute synchronously
	 * from the test's point of view.
	 */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Gives the scheduler's threads time to finish the runs that a start or a mode switch begins at once. */
	public static void settle() throws InterruptedException {
		// A real sleep, because the scheduler runs on real executor threads that idle() does not
		// drive; runs longer than 300 ms would still be in flight when the test reads results.
		Thread.sleep(300);
	}

	/**
	 * Sets Robolectric's mobile received and sent totals, which the service reads as its counters;
	 * -1 makes a counter unreadable.
	 */
	public static void setMobileCounters(int inBytes, int outBytes) {
		ShadowTrafficStats.setMobileRxBytes(inBytes);
		ShadowTrafficStats.setMobileTxBytes(outBytes);
	}

	public static void setScreen(boolean on) {
		// Goes out as a system broadcast, so the screen receiver registered at runtime sees it
		// just as it sees a real screen change.
		app().sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
		idle();
	}

	public static void setPreference(int keyId, boolean value) {
		// commit() writes synchronously, and idle() then lets listeners for the key react before
		// the caller's next step.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(app().getString(keyId), value).commit();
		idle();
	}

	public static void setPreference(int keyId, String value) {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(app().getString(keyId), value).commit();
		idle();
	}

	/** Starts the feedback stand-in on a free local port and points the app's HTTP requests at it. */
	public static FeedbackService startFeedbackService() throws IOException {
		// The log file is temporary and removed when the JVM exits.
		final Path file = Files.createTempFile("feedback", ".log");
		file.toFile().deleteOnExit();
		final FeedbackService service = new FeedbackService(0, file);
		// Java's HTTP stack sends plain HTTP through http.proxyHost and http.proxyPort, so the
		// app's requests reach the local server without changing the app.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(service.getPort()));
		return service;
	}

	public static void stopFeedbackService(FeedbackService service) {
		// Properties are cleared first, so no request that starts after the server stops is sent
		// to its port.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		service.stop();
	}

	public static void startService(String action) {
		// An implicit intent by action; it resolves through the package manager, and ServiceHost
		// acts only when it resolves to BandwidthMeasuringService.
		app().startService(new Intent(action));
		idle();
	}

	/** Starts the service by its action and binds it through the app's own connection, as MainActivity does. */
	public static IBandwidthMeasuringService startAndBindService() {
		// The start comes first so the service already exists when the bind asks ServiceHost for
		// its binder.
		startService(BandwidthMeasuringService.INTENT_ACTION_START);
		final BandwidthMeasuringServiceConnection connection = new BandwidthMeasuringServiceConnection(app());
		connection.bindService();
		// The connection's onServiceConnected runs on the main looper; without idle() getService()
		// would return no service yet.
		idle();
		return connection.getService();
	}
}
