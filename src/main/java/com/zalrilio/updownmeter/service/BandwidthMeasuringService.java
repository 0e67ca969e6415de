/*
 * An Android service that builds a measuring task scheduler over the application's storage
 * provider and answers queries about stored traffic and alarms per network interface. onCreate
 * takes preferences, notifier and storage provider from the application object, creates the
 * scheduler and schedules a daily persist on a single-thread executor. onDestroy persists once
 * more, stops the scheduler and shuts the executor down. persist takes one more measurement
 * through the scheduler before writing the storage provider out. Intents given to onStart can
 * trigger a persist or a recount of widgets by broadcast, and onStart and onBind both end by
 * calling the scheduler's update.
 */
package com.zalrilio.updownmeter.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.zalrilio.updownmeter.ArgumentException;
import com.zalrilio.updownmeter.UpDownMeterApplication;
import com.zalrilio.updownmeter.model.Alarm;
import com.zalrilio.updownmeter.model.Database;
import com.zalrilio.updownmeter.model.Direction;
import com.zalrilio.updownmeter.model.NicUsage;
import com.zalrilio.updownmeter.model.PersistableStorageProvider;
import com.zalrilio.updownmeter.model.StorageProvider;
import com.zalrilio.updownmeter.util.NetworkInterface;
import com.zalrilio.updownmeterlib.R;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BandwidthMeasuringService extends Service {

    public static final String INTENT_FILTER_ACTION_START = "com.zalrilio.updownmeter.service.BandwidthMeasuringService.ACTION_START";
    public static final String INTENT_ACTION_START = BandwidthMeasuringService.INTENT_FILTER_ACTION_START;

    public static final String INTENT_FILTER_ACTION_PERSIST = "com.zalrilio.updownmeter.service.BandwidthMeasuringService.ACTION_PERSIST";
    public static final String INTENT_ACTION_PERSIST = BandwidthMeasuringService.INTENT_FILTER_ACTION_PERSIST;

    public static final String INTENT_ACTION_TRAFFIC_MEASURED = "com.zalrilio.updownmeter.service.BandwidthMeasuringService.ACTION_TRAFFIC_MEASURED";

    public static final String INTENT_ACTION_WIDGET_STATUS_REQUEST = "com.zalrilio.updownmeter.service.BandwidthMeasuringService.WIDGET_STATUS_REQUEST";
    public static final String INTENT_ACTION_WIDGET_STATUS_RESPONSE = "com.zalrilio.updownmeter.service.BandwidthMeasuringService.WIDGET_STATUS_RESPONSE";
    public static final String INTENT_ACTION_WIDGET_STATUS_UPDATE = "com.zalrilio.updownmeter.service.BandwidthMeasuringService.WIDGET_STATUS_UPDATE";

    private SharedPreferences _preferences;
    private Notifier _notifier;
    private Database _database;
    private BandwidthMeasuringTaskScheduler _scheduler;
    /**
     * Read from the executor thread by the daily persist as well as from the threads calling the
     * other methods.
     */
    private volatile PersistableStorageProvider _storageProvider;

    /**
     * The binder receives this service and is the object returned to every client in onBind.
     */
    private final IBandwidthMeasuringService.Stub _binder = new BandwidthMeasuringServiceBinder(this);

    /**
     * One worker thread, so the daily persist and the delayed scheduler update queued in onStart
     * run one after the other, never at the same time.
     */
    ScheduledThreadPoolExecutor _executor = new ScheduledThreadPoolExecutor(1);

    /**
     * KEY_CURRENT_IN and KEY_CURRENT_OUT hold the same strings as KEY_DAY_IN and KEY_DAY_OUT; the
     * former name rate extras in the measurement broadcast, the latter keys in the map from
     * getTraffic.
     */
    public static final String KEY_CURRENT_IN = "DAY_IN";
    public static final String KEY_CURRENT_OUT = "DAY_OUT";
    public static final String KEY_COUNTING_SINCE = "COUNTING_SINCE";

    public static final String KEY_DAY_IN = "DAY_IN";
    public static final String KEY_DAY_OUT = "DAY_OUT";
    public static final String KEY_MONTH_IN = "MONTH_IN";
    public static final String KEY_MONTH_OUT = "MONTH_OUT";
    public static final String KEY_TOTAL_IN = "TOTAL_IN";
    public static final String KEY_TOTAL_OUT = "TOTAL_OUT";
    public static final String KEY_ALARM_DIRECTION = "ALARM_DIRECTION";
    public static final String KEY_ALARM_THRESHOLDBYTES = "ALARM_THRESHOLDBYTES";
    public static final String KEY_ALARM_LASTTRIGGERED = "KEY_ALARM_LASTTRIGGERED";

    /**
     * Day number as counted by StorageProvider.millisToDays, the same unit used for every stored
     * day.
     */
    public static int getCurrentDay() {
        return StorageProvider.millisToDays(System.currentTimeMillis());
    }

    /**
     * Gives the first and last day number of the billing month containing today. Example: with a
     * start day of 15 and today 10 March, the March interval starts on 15 March, after today, so
     * it is recomputed for February and yields 15 February to 14 March. In January, month -1 is
     * rolled back to December of the previous year by the lenient Calendar.
     */
    public static Pair<Integer, Integer> getCurrentCalculationMonthInterval(Context context) {
        Date today = new Date();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Pair<Integer, Integer> interval = getCurrentCalculationMonthInterval(
                context,
                preferences,
                today.getYear() + 1900,
                today.getMonth());
        // Before this month's start day, the billing month began in the previous month.
        if (interval.first > getCurrentDay())
            interval = getCurrentCalculationMonthInterval(context, preferences, today.getYear() + 1900, today.getMonth() - 1);
        return interval;
    }

    /**
     * The start day is stored as a string preference with default "1", so a value that is not a
     * number makes Integer.parseInt throw NumberFormatException. Calendar starts at the current
     * moment, so the time of day comes along into millisToDays. Example: start day 1, February:
     * from is 1 February; adding a month gives 1 March, and going back one day gives 28 or 29
     * February.
     */
    public static Pair<Integer, Integer> getCurrentCalculationMonthInterval(Context context, SharedPreferences preferences, int year, int month) {
        final int startDay = Integer.parseInt(preferences.getString(context.getString(R.string.pref_calculationmonthstart_key), "1"));

        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, startDay);
        int from = StorageProvider.millisToDays(calendar.getTime().getTime());

        // Adding the month before subtracting the day makes "to" the day before the next period's
        // start.
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.DATE, -1);
        int to = StorageProvider.millisToDays(calendar.getTime().getTime());

        return new Pair<Integer, Integer>(from, to);
    }

    /**
     * Turns the byte ids into the interface and interval the storage provider takes; unlike
     * getTraffic, an unknown id is not turned into a RemoteException here.
     */
    public void clearAlarm(byte nicId, byte interval) {
        NetworkInterface nic = NetworkInterface.GetByID(nicId);
        NicUsage.Interval i = NicUsage.Interval.Parse(interval);
        _storageProvider.clearAlarm(nic, i);
    }

    public void clearTraffic(byte nicId, byte interval) {
        NetworkInterface nic = NetworkInterface.GetByID(nicId);
        NicUsage.Interval i = NicUsage.Interval.Parse(interval);
        _storageProvider.clearTraffic(nic, i);
    }

    /**
     * Returns null when the interface has no alarm for that interval, otherwise three entries
     * under the KEY_ALARM_ keys, with the direction given as its Id.
     */
    public Map getAlarm(byte nicId, byte interval) {
        NetworkInterface nic = NetworkInterface.GetByID(nicId);
        NicUsage.Interval i = NicUsage.Interval.Parse(interval);

        Alarm alarm = _storageProvider.getAlarm(nic, i);
        if(alarm == null)
            return null;

        Map<String, Object> data = new HashMap<String, Object>(3);
        data.put(KEY_ALARM_DIRECTION, alarm.Data.Direction.Id);
        data.put(KEY_ALARM_THRESHOLDBYTES, alarm.Data.ThresholdBytes);
        data.put(KEY_ALARM_LASTTRIGGERED, alarm.Data.LastTriggered);

        return data;
    }

    /**
     * Synchronized on the service, like persist, kill and onStart, so a query never runs at the
     * same time as a persist. An unknown interface id throws IllegalArgumentException, rethrown as
     * a RemoteException that keeps its stack trace but not its message.
     */
    public synchronized Map<String,Long> getTraffic(byte nicId) throws RemoteException {
        NetworkInterface nic;
        try {
            nic = NetworkInterface.GetByID(nicId);
        } catch (IllegalArgumentException ex) {
            RemoteException rex = new RemoteException();
            rex.setStackTrace(ex.getStackTrace());
            throw rex;
        }
        final long now = System.currentTimeMillis();

        // If millisToDays throws ArgumentException, the error is logged and today stays 0 for the
        // day and total queries.
        int today = 0;
        try {
            today = StorageProvider.millisToDays(now);
        } catch (ArgumentException e) {
            UpDownMeterApplication.LogError(e.toString());
        }

        final Pair<Integer, Integer> fromto = getCurrentCalculationMonthInterval(getApplicationContext());

        HashMap<String, Long> map = new HashMap<String, Long>();
        map.put(KEY_DAY_IN, _storageProvider.getTrafficBytes(nic, Direction.IN, today, today));
        map.put(KEY_DAY_OUT, _storageProvider.getTrafficBytes(nic, Direction.OUT, today, today));
        map.put(KEY_MONTH_IN, _storageProvider.getTrafficBytes(nic, Direction.IN, fromto.first, fromto.second));
        map.put(KEY_MONTH_OUT, _storageProvider.getTrafficBytes(nic, Direction.OUT, fromto.first, fromto.second));
        // Totals cover every day from day 0 through today.
        map.put(KEY_TOTAL_IN, _storageProvider.getTrafficBytes(nic, Direction.IN, 0, today));
        map.put(KEY_TOTAL_OUT, _storageProvider.getTrafficBytes(nic, Direction.OUT, 0, today));
        // Earliest stored day for this interface; a result of 0 is taken to mean no rows and falls
        // back to today.
        long dayMin = _database.getScalarInt(String.format("SELECT MIN(%s) FROM %s WHERE %s = %d", "day", "usedbandwith", "nicid", nicId));
        if (dayMin == 0)
            dayMin = StorageProvider.millisToDays(System.currentTimeMillis());
        map.put(KEY_COUNTING_SINCE, dayMin);

        return map;
    }

    /**
     * Runs the onDestroy steps (persist, stop the scheduler, stop the executor) directly before
     * asking the system to stop the service.
     */
    public synchronized void kill() {
        UpDownMeterApplication.LogDebug("BandwidthMeasuringService.kill()");
        onDestroy();
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        UpDownMeterApplication.LogDebug("BandwidthMeasuringService.onBind()");
        // The scheduler is refreshed on each bind before the binder is handed out.
        _scheduler.update();
        return _binder;
    }

    @Override
    public void onCreate() {
        UpDownMeterApplication.LogDebug("BandwidthMeasuringService.onCreate() Process ID: " + android.os.Process.myPid());
        // The fields are filled before the scheduler is built because its constructor takes the
        // preferences, notifier and storage provider.
        final UpDownMeterApplication context = (UpDownMeterApplication)getApplicationContext();
        _preferences = context.getSharedPreferences();
        _notifier = context.getNotifier();
        _database = new Database(context);
        _storageProvider = context.getStorageProvider();

        super.onCreate();

        // The foreground preference defaults to true; here it only produces a log line.
        if (_preferences.getBoolean(getString(R.string.pref_service_foreground_key), true)) {
            UpDownMeterApplication.LogDebug("Starting in foreground");
        }

        _scheduler = new BandwidthMeasuringTaskScheduler(context, _notifier, _preferences, _storageProvider);
        _scheduler.update();

        // The first persist comes one day after creation, then once a day at a fixed rate until
        // the executor is shut down.
        final int secondsInOneDay = 24 * 60 * 60;
        _executor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                persist();
            }
        }, secondsInOneDay, secondsInOneDay, TimeUnit.SECONDS);
    }

    @Override
    public void onDestroy() {
        UpDownMeterApplication.LogDebug("BandwidthMeasuringService.onDestroy()");
        // persist must come before scheduler.kill because it calls scheduler.measureOnce;
        // shutdownNow then drops the daily persist and any pending delayed update.
        persist();
        _scheduler.kill();
        _executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        UpDownMeterApplication.LogDebug("BandwidthMeasuringService.onLowMemory()");
        // Writes out the stored traffic when memory runs low.
        persist();
        super.onLowMemory();
    }

    @Override
    public synchronized void onStart(Intent intent, final int startId) {
        UpDownMeterApplication.LogDebug("BandwidthMeasuringService.onStart()");
        if (intent == null)
            UpDownMeterApplication.LogDebug("intent: null");
        else if (intent.getAction() == null)
            UpDownMeterApplication.LogDebug("intent.getAction(): null");
        else {
            UpDownMeterApplication.LogDebug("intent: " + intent.getAction());
            if (intent.getAction().equals(INTENT_ACTION_PERSIST)) {
                persist();
            } else if (intent.getAction().equals(INTENT_ACTION_WIDGET_STATUS_RESPONSE)) {
                // Each widget answers the status request with one response intent, so the count
                // rises by one per widget after requeryWidgetCount has set it to 0.
                _scheduler.WidgetCount++;
                UpDownMeterApplication.LogDebug("widget count: %d", _scheduler.WidgetCount);
                _scheduler.update();
            } else if (intent.getAction().equals(INTENT_ACTION_WIDGET_STATUS_UPDATE)) {
                // Resets the count and asks the widgets again; the update 500 ms later runs on the
                // executor thread once responses have had time to arrive.
                requeryWidgetCount(getApplicationContext());
                /* wait for responses to arrive before updating the task-scheduler */
                _executor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        _scheduler.update();
                    }
                }, 500, TimeUnit.MILLISECONDS);
            }
        }
        _scheduler.update();
        super.onStart(intent, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        UpDownMeterApplication.LogDebug("BandwidthMeasuringService.onUnbind()");
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Measures once first so bytes counted since the last scheduled run are stored too, then
     * returns the storage provider's persist result.
     */
    public synchronized int persist() {
        UpDownMeterApplication.LogDebug("BandwidthMeasuringService.persist()");
        _scheduler.measureOnce();
        return _storageProvider.persist();
    }

    protected void requeryWidgetCount(final Context context) {
        UpDownMeterApplication.LogDebug("BandwidthMeasuringService.requeryWidgetCount()");
        // Set to 0 before the broadcast so that only fresh responses are counted.
        _scheduler.WidgetCount = 0;
        final Intent intent = new Intent(INTENT_ACTION_WIDGET_STATUS_REQUEST);
        sendBroadcast(intent);
    }

    /**
     * Parses interval and direction from their byte ids and passes the new alarm to the storage
     * provider.
     */
    protected void setAlarm(byte nicId, byte interval, byte direction, long thresholdbytes) {
        _storageProvider.setAlarm(new Alarm(_storageProvider, _notifier, nicId, NicUsage.Interval.Parse(interval), Alarm.DirectionType.Parse(direction), thresholdbytes, 0));
    }

}
