/*
 * Plays the system's part for BandwidthMeasuringService in Robolectric. Shadowed service starts
 * and binds arrive through onStartService and onBindService; an intent that does not resolve to
 * the service is ignored, and otherwise a ServiceController is created on demand and given the
 * start or asked for its binder. The static fields hold one service, its binder and its start-id
 * counter, and are tied to the application of the test that created them. When a new test's
 * application appears, the previous service's threads are shut down and all state is reset before
 * anything else happens.
 */
package com.zalrilio.updownmeter.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import com.zalrilio.updownmeter.service.BandwidthMeasuringService;
import com.zalrilio.updownmeter.service.BandwidthMeasuringTaskScheduler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * The device's part for the app's service: a start intent that resolves to
 * BandwidthMeasuringService creates the service if none is running and is delivered to its
 * onStartCommand; a bind hands the service's binder to the caller, as the system would.
 */
public final class ServiceHost {
	/**
	 * The application that the fields below belong to; isRunning compares it with the current one
	 * to tell when a new test has begun.
	 */
	private static Application _application;
	private static ServiceController<BandwidthMeasuringService> _controller;
	/**
	 * Cached per service instance, so onBind is called once and every later bind gets the same
	 * binder.
	 */
	private static IBinder _binder;
	/**
	 * Start ids go 1, 2, 3 … for each service instance, as the system numbers starts.
	 */
	private static int _startId;

	private ServiceHost() {
	}

	/** The running service, or null when none runs. */
	public static BandwidthMeasuringService getService() {
		// A service that has called stopSelf counts as not running.
		return isRunning() ? _controller.get() : null;
	}

	/** The scheduler's measuring task while it is scheduled (measuring mode), else null. */
	public static ScheduledFuture<?> getMeasuringFuture() {
		// Reads the private _measuringFuture field of the service's private _scheduler; the field
		// names have to follow BandwidthMeasuringService and BandwidthMeasuringTaskScheduler.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(getService(), "_scheduler"), "_measuringFuture");
	}

	static void onStartService(Intent intent) {
		if (!resolvesToService(intent))
			return;
		// A start on a stopped or missing service creates a new one first, as the system does.
		ensureCreated(intent);
		// Flags are 0; the pre-increment makes the first start id of each instance 1.
		_controller.withIntent(intent).startCommand(0, ++_startId);
	}

	static void onBindService(Intent intent) {
		if (!resolvesToService(intent))
			return;
		ensureCreated(intent);
		if (_binder == null)
			_binder = _controller.get().onBind(intent);
		final Application application = RuntimeEnvironment.getApplication();
		// Registers the binder under the service's component, so Robolectric's bindService passes
		// it to the caller's ServiceConnection.
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, BandwidthMeasuringService.class), _binder);
	}

	private static boolean isRunning() {
		// Checked before anything else, so state from an earlier test is never taken as the
		// current service.
		if (_application != RuntimeEnvironment.getApplication())
			forgetServiceOfAnEarlierTest();
		return _controller != null && !shadowOf(_controller.get()).isStoppedBySelf();
	}

	/**
	 * Each test has its own application; the threads of a service that an earlier test left running
	 * are stopped. Its kill() can't run now: the screen receiver that it unregisters went with its test.
	 */
	private static void forgetServiceOfAnEarlierTest() {
		// A service that has already stopped itself has no threads left, so only a running one is
		// shut down.
		if (_controller != null && !shadowOf(_controller.get()).isStoppedBySelf()) {
			final BandwidthMeasuringTaskScheduler scheduler = ReflectionHelpers.getField(_controller.get(), "_scheduler");
			// Marking the scheduler as being killed before update() is meant to make that update
			// wind down instead of rescheduling.
			ReflectionHelpers.setField(scheduler, "_isBeingKilled", true);
			scheduler.update();
			// shutdownNow interrupts the executor's running tasks and drops queued ones, so they
			// cannot touch the new test's application.
			ReflectionHelpers.<ScheduledThreadPoolExecutor>getField(_controller.get(), "_executor").shutdownNow();
		}
		_application = RuntimeEnvironment.getApplication();
		_controller = null;
		_binder = null;
		_startId = 0;
	}

	private static boolean resolvesToService(Intent intent) {
		final ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
		// Compares by class name, so an intent for another service, or one that resolves to
		// nothing, is ignored.
		return info != null && info.serviceInfo.name.equals(BandwidthMeasuringService.class.getName());
	}

	private static void ensureCreated(Intent intent) {
		if (isRunning())
			return;
		// A new service starts without a binder and with its start ids counting from 1 again.
		_controller = Robolectric.buildService(BandwidthMeasuringService.class, intent).create();
		_binder = null;
		_startId = 0;
	}
}
