/*
 * Exposes the measuring service to other processes. Each call on this
 * IBandwidthMeasuringService.Stub is passed unchanged to the single BandwidthMeasuringService
 * given at construction, and that service's result is returned as is. The traffic and alarm reads,
 * kill and persist are synchronized on this binder, so two of them never run through it at the
 * same time. setAlarm, clearAlarm and clearTraffic are not synchronized and can run alongside them
 * on binder threads.
 */
package com.zalrilio.updownmeter.service;

import android.os.RemoteException;

import java.util.Map;

/**
 * Implements the IBandwidthMeasuringService remote interface
 * Can be used to read out remote service attributes,
 * alter data storage and manage network interface alarms
 */
public class BandwidthMeasuringServiceBinder extends IBandwidthMeasuringService.Stub {

	/**
	 * The one service that every call goes to; it is set once in the constructor and never
	 * replaced.
	 */
	private final BandwidthMeasuringService _service;
	
	/**
	 * Initializes a new instance of the BandwidthMeasuringServiceBinder class
	 * @param service the bandwidth measuring service instance to access
	 */
	public BandwidthMeasuringServiceBinder (BandwidthMeasuringService service){
		_service = service;
	}
	/*
	 * (non-Javadoc)
	 * @see com.zalrilio.updownmeter.service.IBandwidthMeasuringService.Stub#getPid()
	 */
	public int getPid(){
		// Process id of the service process, where this binder object lives.
		return android.os.Process.myPid();
	}
	/*
	 * (non-Javadoc)
	 * @see com.zalrilio.updownmeter.service.IBandwidthMeasuringService.Stub#getTraffic(byte)
	 */
	public synchronized Map getTraffic(byte nicID) throws RemoteException {
		return this._service.getTraffic(nicID);
	}
	/*
	 * (non-Javadoc)
	 * @see com.zalrilio.updownmeter.service.IBandwidthMeasuringService.Stub#getAlarm(byte, byte)
	 */
	public synchronized Map getAlarm(byte nicID, byte interval) throws RemoteException {
		return this._service.getAlarm(nicID, interval);
	}
	/*
	 * (non-Javadoc)
	 * @see com.zalrilio.updownmeter.service.IBandwidthMeasuringService.Stub#kill()
	 */
	public synchronized void kill() throws RemoteException {
		// Holds the binder's lock like the other synchronized calls, so kill waits until any
		// getTraffic, getAlarm or persist already running has returned.
		this._service.kill();
	}
	/*
	 * (non-Javadoc)
	 * @see com.zalrilio.updownmeter.service.IBandwidthMeasuringService.Stub#persist()
	 */
	public synchronized int persist () throws RemoteException {
		return this._service.persist();
	}
	/**
	 * @see BandwidthMeasuringService#setAlarm(byte, byte, byte, long)
	 */
	public void setAlarm(byte nicID, byte interval, byte direction, long threshholdBytes) throws RemoteException {
		// Not synchronized, unlike getAlarm, so a set and a read for the same nic and interval can
		// overlap.
		this._service.setAlarm(nicID, interval, direction, threshholdBytes);
	}
	/**
	 * @see BandwidthMeasuringService#clearAlarm(byte, byte)
	 */
	public void clearAlarm(byte nicID, byte interval) throws RemoteException {
		this._service.clearAlarm(nicID, interval);
	}
	/*
	 * (non-Javadoc)
	 * @see com.zalrilio.updownmeter.service.IBandwidthMeasuringService.Stub#clearTraffic(byte, byte)
	 */
	public void clearTraffic(byte nicID, byte interval) throws RemoteException {
		this._service.clearTraffic(nicID, interval);
	}

}
