/*
 * Keeps the CPU running while a subclass service runs by holding a partial wake lock, acquired on
 * each start and released when the service is destroyed. The lock is created once and held in a
 * static field, so every instance shares the same lock.
 */
package com.zalrilio.updownmeter.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * This purpose of this service is to keep the CPU awake while it is running
 */
public abstract class StayAwakeService extends Service {

    private static final String LOCK_NAME = "com.zalrilio.updownmeter.service.StayAwakeService";
    private static PowerManager.WakeLock _staticWakeLock = null;

    @Override
	public IBinder onBind(Intent intent) {
		return null;
	}
    /**
     * Synchronized, so concurrent first calls cannot create two locks.
     */
    private static synchronized PowerManager.WakeLock getWakeLock(Context context) {
        if (_staticWakeLock == null) {
            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            _staticWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
        }
        return _staticWakeLock;
    }
    @Override
    public void onDestroy() {
    	if (_staticWakeLock != null && _staticWakeLock.isHeld())
    		_staticWakeLock.release();
        super.onDestroy();
    }
    @Override
    public void onStart(Intent intent, int startId) {
    	PowerManager.WakeLock wl = getWakeLock(this);
    	// Acquiring only when not held keeps the default reference count at one, so the single
    	// release in onDestroy frees the lock.
    	if (!wl.isHeld())
    		wl.acquire();
        super.onStart(intent, startId);
    }

    
	
}
