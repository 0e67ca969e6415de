/*
 * Defines storage for daily traffic per network interface, for alarms per interface and interval,
 * and for listeners that are told of changes to either. A listener registers for one interface and
 * then receives each insert, update or delete through the IOnDataChangedListener callbacks,
 * together with a context.
 */
package com.zalrilio.updownmeter.model;

import android.content.Context;

import com.zalrilio.updownmeter.util.NetworkInterface;

import java.util.ArrayList;

public interface IStorageProvider{
	void addOnDataChangedListener(IOnDataChangedListener listener, NetworkInterface nic);
	void removeOnDataChangedListener(IOnDataChangedListener listener);
	
	Traffic getTraffic(NetworkInterface nic, int day);
	ArrayList<Traffic> getTraffic();
	ArrayList<Traffic> getTraffic(NetworkInterface nic);
	ArrayList<Traffic> getTraffic(NetworkInterface nic, int fromDay, int toDay);
	long getTrafficBytes(NetworkInterface nic, Direction direction);
	long getTrafficBytes(NetworkInterface nic, Direction direction, int day);
	long getTrafficBytes(NetworkInterface nic, Direction direction, int fromDay, int toDay);
	
	/**
	 * In MemoryStorageProvider setTraffic replaces the stored record for that day, while
	 * addTraffic adds the given byte counts onto the stored record.
	 */
	void setTraffic(Traffic traffic);	
	void setTraffic(byte networkInterfaceId, int day, long inbytes, long outbytes);
	Traffic addTraffic(Traffic traffic);
	Traffic addTraffic(byte networkInterfaceId, int day, long inbytes, long outbytes);
	
	Alarm getAlarm(NetworkInterface nic, NicUsage.Interval interval);
	void setAlarm(Alarm alarm);
	
	void clear();
	void clearTraffic(NetworkInterface nic, NicUsage.Interval interval);
	void clearAlarm(NetworkInterface nic, NicUsage.Interval interval);
	
	
	public interface IOnDataChangedListener{
		void onTrafficChanged(Context context, Traffic traffic, Change change);
		void onAlarmChanged(Context context, Alarm alarm, Change change);
		
		/**
		 * Tells a listener whether a record was newly stored, changed or removed.
		 */
		public enum Change{
			Insert,
			Update,
			Delete;
		}
	}
}
