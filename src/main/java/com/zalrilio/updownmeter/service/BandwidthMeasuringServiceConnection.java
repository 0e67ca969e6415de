/*
 * A ServiceConnection that binds to BandwidthMeasuringService, keeps the typed service interface
 * while connected and passes each connect or disconnect to the registered listeners. bindService
 * uses BIND_AUTO_CREATE, so binding also creates the service if it is not running. Failures of
 * binding or unbinding are logged and not thrown.
 */
package com.zalrilio.updownmeter.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zalrilio.updownmeter.DefaultExceptionHandler;
import com.zalrilio.updownmeter.UpDownMeterApplication;

import java.util.ArrayList;
import java.util.List;

public class BandwidthMeasuringServiceConnection implements ServiceConnection {

    public interface IOnConnectionChangedListener {
        public void onConnectionChanged(boolean connected, IBandwidthMeasuringService service);
    }

    private Context _context;
    private IBandwidthMeasuringService _service;
    private boolean _isConnected = false;
    /**
     * A plain list looped over directly in onConnectionChanged, so listeners must not be added or
     * removed from inside a callback.
     */
    private List<IOnConnectionChangedListener> _listeners = new ArrayList<IOnConnectionChangedListener>();

    public BandwidthMeasuringServiceConnection(Context context) {
        _context = context;
    }

    public void addOnConnectionChangedListener(IOnConnectionChangedListener listener) {
        _listeners.add(listener);
    }

    public IBandwidthMeasuringService getService() {
        return _service;
    }

    public boolean isConnected() {
        return _isConnected;
    }

    protected void onConnectionChanged(boolean connected, IBandwidthMeasuringService service) {
        // Listeners are told in the order they were added; on disconnect they receive null as the
        // service.
        for (IOnConnectionChangedListener listener : _listeners)
            listener.onConnectionChanged(connected, service);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // asInterface wraps the raw binder in the typed interface the listeners receive.
        _service = IBandwidthMeasuringService.Stub.asInterface(service);
        _isConnected = true;
        onConnectionChanged(true, _service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The system calls this when the connection to the service is lost, not when unbindService
        // is called.
        _service = null;
        _isConnected = false;
        onConnectionChanged(false, null);
    }

    public void removeOnConnectionChangedListener(IOnConnectionChangedListener listener) {
        _listeners.remove(listener);
    }

    public void bindService() {
        try {
            final Intent intent = new Intent(_context, BandwidthMeasuringService.class);
            _context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        } catch (Exception ex) {
            UpDownMeterApplication.LogError("MainActivity.bindService(): " + DefaultExceptionHandler.getStackTrace(ex));
        }
    }

    /**
     * Unbinding does not reset _service or _isConnected; only onServiceDisconnected clears them.
     */
    public void unbindService() {
        try {
            _context.unbindService(this);
        } catch (Exception ex) {
            UpDownMeterApplication.LogDebug("MainActivity.unbindService(): " + DefaultExceptionHandler.getStackTrace(ex));
        }
    }

}
