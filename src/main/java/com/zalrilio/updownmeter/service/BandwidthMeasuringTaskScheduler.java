package com.zalrilio.updownmeter.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.zalrilio.updownmeter.model.IStorageProvider;
import com.zalrilio.updownmeterlib.R;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static com.zalrilio.updownmeter.UpDownMeterApplication.LogDebug;

/**
 * Schedules the periodic checking for bandwidth measurements and updates the notifier accordingly
 * to store the measured transfer bytes in the storage and update traffic notifications
 */
public class BandwidthMeasuringTaskScheduler implements SharedPreferences.OnSharedPreferenceChangeListener{
	
	/**
	 * Stores the number of widgets that are linked to the running measuring service
	 * don't change its value manually unless you know what you're doing!
	 */
	public volatile int WidgetCount;
	/**
	 * Read from screen broadcasts, preference changes and kill(), so update() may be entered from
	 * different threads.
	 */
	private Context _context;
	private Notifier _notifier;
	private BandwidthMeasuringTask _measuringTask, _notificationTask;
	private ScheduledThreadPoolExecutor _scheduler;
	private ScheduledFuture<?> _measuringFuture, _notificationFuture;
	private SharedPreferences _preferences;
	private BroadcastReceiver _screenReceiver;
	/**
	 * Last interval a future was rescheduled with, reset to 0 on kill. The notification interval
	 * is in seconds and the measuring interval in minutes.
	 */
	private int _measuringInterval, _notificationUpdateInterval;
	/**
	 * Once set by kill() it stays true, so every later update() only shuts down.
	 */
	private boolean _isBeingKilled = false;

	/**
	 * Assumed on at construction; only ScreenReceiver changes it.
	 */
	private boolean _screenOn = true;
	
	/**
	 * Initializes a new instance of the BandwidthMeasuringTaskScheduler class
	 * and registers for preference changes and screen on/off broadcasts
	 * @param context the context
	 * @param notifier the traffic notifier
	 * @param preferences the updownmeter process-wise shared preferences
	 * @param storage the storage provider
	 */
	public BandwidthMeasuringTaskScheduler (Context context, Notifier notifier, SharedPreferences preferences, IStorageProvider storage) {
		this._context = context;
		this._notifier = notifier;
		this._preferences = preferences;
		this._measuringTask = new BandwidthMeasuringTask(context, storage, null, false);
		this._notificationTask = new BandwidthMeasuringTask(context, storage, this._notifier, true);
		// One worker thread, so scheduled runs of both tasks execute one after another, never in
		// parallel.
		this._scheduler = new ScheduledThreadPoolExecutor (1);
		this._preferences.registerOnSharedPreferenceChangeListener(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        this._screenReceiver = new ScreenReceiver();
        context.registerReceiver(this._screenReceiver, filter);
	}
	
	/**
	 * Updates the scheduled tasks (adapt interval, disable measuring task when showing notifications enabled, stop the scheduler when killed)
	 */
	public void update () {
		LogDebug ("BandwithMeasuringTaskScheduler.update()");
		LogDebug (String.format("isbeingkilled: %b, screenOn: %b, willShow: %b, widgetcount: %d",
				this._isBeingKilled, this._screenOn, this._notifier.willShowTrafficNotifications(), this.WidgetCount));
		// Notification mode needs the screen on and either a visible traffic notification or a
		// linked widget; anything else falls back to measuring mode.
		if (!this._isBeingKilled) {
			//determine to which mode we should switch
			if (this._screenOn && (this._notifier.willShowTrafficNotifications() || this.WidgetCount > 0)) {
				//stop the measuring task
				if (this._measuringFuture != null) {
					LogDebug("canceling measuring task");
                    //cancel the measuring runnable but don't stop to execute if it's running
					this._measuringFuture.cancel(false);
					// Cleared so that the next switch into measuring mode schedules a fresh
					// future.
					this._measuringFuture = null;
				}
				//start the notification task
				int interval = Integer.parseInt(_preferences
						.getString(_context.getString(R.string.pref_notification_update_interval_key), "1"));
				
				if (this._notificationFuture == null){
					LogDebug("rescheduling notification task (was null)");
					this.handOver(this._measuringTask, this._notificationTask);
                    // Initial delay 0 runs the task at once on switching mode, then every interval
                    // seconds.
                    this._notificationFuture = this._scheduler.scheduleAtFixedRate(_notificationTask, 0, interval, TimeUnit.SECONDS);
				} else {
                    //reschedule task if interval has changed
					if (interval != this._notificationUpdateInterval) {
						LogDebug("rescheduling notification task (new interval)");
                        // Canceled before rescheduling so the old period does not keep firing next
                        // to the new one.
                        this._notificationFuture.cancel(false);
						this._notificationFuture = this._scheduler.scheduleAtFixedRate(_notificationTask, 0, interval, TimeUnit.SECONDS);
						this._notificationUpdateInterval = interval;
					}
				}
			} else {
                //switch back to background mode (traffic notifications disabled or off screen)
				if (this._notificationFuture != null){
					LogDebug("canceling notification task");
                    //cancel the notification runnable but don't stop to execute if it's running
					this._notificationFuture.cancel(false);
					this._notificationFuture = null;
				}
				//start the measuring task
				int interval = Integer.parseInt(this._preferences
						.getString(this._context.getString(R.string.pref_measuring_interval_key), "5"));
				if (this._measuringFuture == null) {
					LogDebug("rescheduling measuring task (was null)");
					this.handOver(this._notificationTask, this._measuringTask);
                    this._measuringFuture = this._scheduler.scheduleAtFixedRate(this._measuringTask, 0, interval*60,
							TimeUnit.SECONDS);
				} else {
					if (interval != this._measuringInterval) {
						LogDebug("rescheduling measuring task (new interval)");
                        this._measuringFuture.cancel(false);
						this._measuringFuture = this._scheduler.scheduleAtFixedRate(this._measuringTask, 0, interval*60,
								TimeUnit.SECONDS);
						this._measuringInterval = interval;
					}
				}
			}
		}else {
			//kill the scheduler
			if (this._scheduler != null) {
				// shutdownNow interrupts a run in progress and drops queued runs; the scheduler is
				// not recreated, so nothing is scheduled after this.
				this._scheduler.shutdownNow();
				this._scheduler.purge();
				this._scheduler = null;
				this._notificationUpdateInterval=0;
				this._measuringInterval=0;
			}
			//cancel all traffic notifications
			if (this._notifier != null){
				this._notifier.cancelTrafficNotifications();
			}
		}
	}
	
	/**
	 * Lets the task that is scheduled next go on from the last reading of the one it replaces. It is
	 * queued on the scheduler's one thread, so it runs after any run of the replaced task that is
	 * still in progress and before the next task's first run.
	 */
	private void handOver(final BandwidthMeasuringTask from, final BandwidthMeasuringTask to) {
		this._scheduler.execute(new Runnable() {
			public void run() {
				to.takeOver(from);
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Every key triggers update(); if mode and intervals are unchanged the running schedule is
		// left as it is.
		LogDebug("BandwithMeasuringTaskScheduler.onSharedPreferenceChanged() key:" + key);
		// The notifier listens to the same preferences, in no fixed order; it must see the change
		// before update() asks it whether traffic notifications are shown.
		this._notifier.onSharedPreferenceChanged(sharedPreferences, key);
		//update intervals
		this.update();
	}
	
	/**
	 * Triggers service shut down procedure
	 */
	public void kill(){
		//stop listening once; a stopped service is destroyed, and so killed, a second time
		if (!this._isBeingKilled) {
			this._preferences.unregisterOnSharedPreferenceChangeListener(this);
			this._context.unregisterReceiver(this._screenReceiver);
		}
		//update schedulers to stop all running tasks
		this._isBeingKilled = true;
		this.update();
	}
	
	/**
	 * Runs the measuring or notification task once (synchronously)
	 */
	public void measureOnce() {
		//run measuring task once
		if(this._measuringFuture!=null && this._measuringTask != null){
			LogDebug("one shot measuring task");
			this._measuringTask.run();
		}
		//run notification task once
		if(this._notificationFuture!=null && this._notificationTask != null){
			LogDebug("one shot notification task");
			this._notificationTask.run();
		}
	}

    private class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogDebug("ScreenReceiver.onReceive()");
            LogDebug("context: " + context.getPackageName());
            LogDebug("intent: " + intent.getAction());

            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                //screen is back on, switch to full speed mode
                LogDebug("SCREEN_ON");
                _screenOn = true;
                // Asks the service to start, with its start action, before update() switches to
                // notification mode.
                Intent startIntent = new Intent(BandwidthMeasuringService.INTENT_ACTION_START).setClass(context, BandwidthMeasuringService.class);
                context.startService(startIntent);
                update();
            }else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
                //screen has turned off, switch to low speed mode
                LogDebug("SCREEN_OFF");
                // With the screen off, update() cancels the notification task and falls back to
                // the measuring task.
                _screenOn = false;
                update();
            }
        }
    }
}
