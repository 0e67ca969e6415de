/*
 * A Runnable that on each run reads the cumulative byte counters of a network interface, stores
 * the rise since the previous run as traffic for today and reports per-second rates to a notifier
 * and, if asked, a broadcast. The previous counters and time live in fields between runs, and
 * takeOver copies them so that a replacing task goes on where another left off. When the interface
 * is missing or disconnected, the active one is picked, and that run only records counters.
 */
package com.zalrilio.updownmeter.service;

import android.content.Context;
import android.content.Intent;

import com.zalrilio.updownmeter.model.Direction;
import com.zalrilio.updownmeter.model.IStorageProvider;
import com.zalrilio.updownmeter.model.StorageProvider;
import com.zalrilio.updownmeter.util.NetworkInterface;

public class BandwidthMeasuringTask implements Runnable {

    private NetworkInterface _networkInterface = null;
    private final Notifier _notifier;
    private final IStorageProvider _storageProvider;
    /**
     * -1 marks a counter not yet read; _lastTime starts at 0 and is only used after a reading has
     * set it.
     */
    private long _lastTime, _lastOut = -1, _lastIn = -1;
    private final Context _context;
    private final boolean _sendBroadcast;

    public BandwidthMeasuringTask(final Context context, final IStorageProvider storageProvider, final Notifier notifier, final boolean sendBroadcast) {
        _context = context;
        _storageProvider = storageProvider;
        _notifier = notifier;
        _sendBroadcast = sendBroadcast;
    }

    NetworkInterface getNetworkInterface() { return _networkInterface; }

    void setNetworkInterface(NetworkInterface nic) {
        _networkInterface = nic;
    }

    /**
     * Goes on from the other task's last reading, so that what it stored is not stored again.
     */
    void takeOver(final BandwidthMeasuringTask other) {
        _networkInterface = other._networkInterface;
        _lastOut = other._lastOut;
        _lastIn = other._lastIn;
        _lastTime = other._lastTime;
    }

    @Override
    public void run() {
        boolean justStarted = false;
        // justStarted is set whenever the interface is picked again, even if it is the same one,
        // so no traffic is stored for that run.
        if (_networkInterface == null || !_networkInterface.isConnected(_context)) {
            _networkInterface = NetworkInterface.GetActiveInterface(_context);
            justStarted = true;
        }

        if (_networkInterface == null) {
            // With no active interface the notifications are cancelled and the last readings stay
            // as they were.
            if (_notifier != null)
                _notifier.cancelTrafficNotifications();
            return;
        }

        // nanoTime measures the elapsed time for rates; wall-clock milliseconds pick the day the
        // traffic is stored under.
        final long now = System.nanoTime();
        final long milliNow = System.currentTimeMillis();

        final long out = _networkInterface.getBytes(Direction.OUT);
        final long in = _networkInterface.getBytes(Direction.IN);

        if (!justStarted) {
            // -1 marks a byte count that could not be read, now or in the last run
            long diffOut = out == -1 || _lastOut == -1 ? 0 : Math.max(out - _lastOut, 0);
            long diffIn = in == -1 || _lastIn == -1 ? 0 : Math.max(in - _lastIn, 0);

            // Nothing is stored when neither direction changed.
            if (diffOut != 0 || diffIn != 0)
                _storageProvider.addTraffic(_networkInterface.getId(), StorageProvider.millisToDays(milliNow), diffIn, diffOut);

            if (_notifier != null || _sendBroadcast) {
                final long nanosPassed = now - _lastTime;
                // Example: 2,000,000,000 ns passed gives 2 seconds, and a diffIn of 3000 bytes
                // gives 1500 bytes per second down.
                final double secondsPassed = (nanosPassed) / 1000000000f;
                final long bytesUpPerSecond = out == -1 ? 0 : Math.round(diffOut / secondsPassed);
                final long bytesDownPerSecond = in == -1 ? 0 : Math.round(diffIn / secondsPassed);
                if (_notifier != null)
                    _notifier.updateTrafficNotifications(bytesUpPerSecond, bytesDownPerSecond);
                if (_sendBroadcast) {
                    final Intent intent = new Intent(BandwidthMeasuringService.INTENT_ACTION_TRAFFIC_MEASURED);
                    // KEY_CURRENT_IN carries the download rate and KEY_CURRENT_OUT the upload
                    // rate.
                    intent.putExtra(BandwidthMeasuringService.KEY_CURRENT_IN, bytesDownPerSecond);
                    intent.putExtra(BandwidthMeasuringService.KEY_CURRENT_OUT, bytesUpPerSecond);
                    _context.sendBroadcast(intent);
                }
            }
        }

        // Saved on every run that has an interface, -1 included, so an unreadable counter makes
        // the next run's difference 0.
        _lastOut = out;
        _lastIn = in;
        _lastTime = now;
    }
}
