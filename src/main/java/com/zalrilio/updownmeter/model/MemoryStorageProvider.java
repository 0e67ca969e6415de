/*
 * Keeps traffic and alarms in memory, in synchronized maps keyed first by interface id and then by
 * day or by interval Id, and tells listeners registered for that interface about each insert,
 * update and delete. The inner map for each interface is created up front by initialize from the
 * interfaces given to the constructor, and clear re-creates them. The methods therefore expect an
 * interface from that list. Byte totals per direction come from the StorageProvider base class;
 * the getTrafficBytes overrides only forward to it.
 */
package com.zalrilio.updownmeter.model;

import android.content.Context;
import android.util.Pair;

import com.zalrilio.updownmeter.ArgumentException;
import com.zalrilio.updownmeter.ArgumentNullException;
import com.zalrilio.updownmeter.service.BandwidthMeasuringService;
import com.zalrilio.updownmeter.util.IterableHelper;
import com.zalrilio.updownmeter.util.NetworkInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

public class MemoryStorageProvider extends StorageProvider{

	/**
	 * Interfaces that get inner tables in initialize; the one-argument constructor uses
	 * NetworkInterface.SUPPORTED_INTERFACES.
	 */
	private final NetworkInterface[] _interfaces;
	private final Map<Byte, Map<Byte, Alarm>> _alarmstorage = Collections.synchronizedMap(new Hashtable<Byte, Map<Byte, Alarm>>());
	private final Map<Byte, Map<Integer, Traffic>> _trafficstorage = Collections.synchronizedMap(new Hashtable<Byte, Map<Integer, Traffic>>());
	/**
	 * Listener lists per interface id; a listener added for several interfaces sits in several
	 * lists.
	 */
	private final Map<Byte, ArrayList<IStorageProvider.IOnDataChangedListener>> _listenerstorage = Collections.synchronizedMap(new Hashtable<Byte, ArrayList<IStorageProvider.IOnDataChangedListener>>());
	private Context _context;
	
	public MemoryStorageProvider(Context context, NetworkInterface[] interfaces){
		if (context == null){
			throw new ArgumentNullException("context");
		}
		
		if (interfaces == null){
			throw new ArgumentNullException("interfaces");
		}
		
		_context = context;
		_interfaces = interfaces;
		// Runs last, after _interfaces is set, because initialize walks that array.
		initialize();
	}
	
	public MemoryStorageProvider(Context context){
		this(context, NetworkInterface.SUPPORTED_INTERFACES);
	}
	
	@Override
	public void addOnDataChangedListener(IStorageProvider.IOnDataChangedListener listener, NetworkInterface nic){
		// The list is created on the first registration for an interface; adding the same listener
		// twice puts it in the list twice, so it hears each change twice.
		if (!_listenerstorage.containsKey(nic.getId())){
			_listenerstorage.put(nic.getId(), new ArrayList<IStorageProvider.IOnDataChangedListener>());
		}
		
		_listenerstorage.get(nic.getId()).add(listener);
	}

	@Override
	public Traffic addTraffic(Traffic traffic){
		Traffic result;
		IStorageProvider.IOnDataChangedListener.Change change;
		Map<Integer, Traffic> nicTable = _trafficstorage.get(traffic.NetworkInterfaceId);
		if (!nicTable.containsKey(traffic.Day)){
			nicTable.put(traffic.Day, traffic);
			result = traffic;
			change = IStorageProvider.IOnDataChangedListener.Change.Insert;
		} else {
			result = nicTable.get(traffic.Day);
			result.InBytes += traffic.InBytes;
			result.OutBytes += traffic.OutBytes;
			change = IStorageProvider.IOnDataChangedListener.Change.Update;
		}
		
		onTrafficChanged(result, change);
		return result;
	}

	@Override
	public void clear(){
		// Clearing the outer maps drops the per-interface tables, so initialize must put empty
		// ones back; listeners stay registered and no change events are sent.
		_trafficstorage.clear();
		_alarmstorage.clear();
		initialize();
	}

	@Override
	public void clearAlarm(NetworkInterface nic, final NicUsage.Interval interval){
		// remove returns null when no alarm was set for that interval; a removed alarm is also
		// taken off this interface's listener list.
		Alarm alarm = _alarmstorage.get(nic.getId()).remove(interval.Id);
		if (_listenerstorage.containsKey(nic.getId())){
			_listenerstorage.get(nic.getId()).remove(alarm);
		}
		// Nothing was deleted where no alarm was set.
		if (alarm != null)
			onAlarmChanged(alarm, IStorageProvider.IOnDataChangedListener.Change.Delete);
	}

	@Override
	public void clearTraffic(NetworkInterface nic, final NicUsage.Interval interval){
		ArrayList<Traffic> trafficList;
		
		// Chooses the days to clear: Today is the current day from BandwidthMeasuringService,
		// Month is the current calculation month from first to second, both inclusive, and Total
		// is every stored day; any other interval throws ArgumentException.
		if (interval.equals(NicUsage.Interval.Today)){
			trafficList = new ArrayList<Traffic>();
			Traffic t = getTraffic(nic, BandwidthMeasuringService.getCurrentDay());
			if (t != null){
				trafficList.add(t);
			}
		} else if (interval.equals(NicUsage.Interval.Month)){
			Pair<Integer, Integer> i = BandwidthMeasuringService.getCurrentCalculationMonthInterval(_context);
			trafficList = getTraffic(nic, i.first, i.second);
		} else if (interval.equals(NicUsage.Interval.Total)){
			trafficList = getTraffic(nic);
		} else {
			throw new ArgumentException("interval");
		}
		

		// Each removed day fires its own Delete event, carrying the record as it was stored.
		Map<Integer, Traffic> nicstorage = _trafficstorage.get(nic.getId());
		if (nicstorage != null){
			for(Traffic traffic : trafficList){
				nicstorage.remove(traffic.Day);
				onTrafficChanged(traffic, IStorageProvider.IOnDataChangedListener.Change.Delete);
			}
		}
	}

	@Override
	public Alarm getAlarm(NetworkInterface nic, NicUsage.Interval interval){
		Map<Byte, Alarm> map = _alarmstorage.get(nic.getId());
		// Returns null when no alarm is stored under the interval's Id.
		return map.containsKey(interval.Id) ? map.get(interval.Id) : null;
	}
	
	@Override
	public ArrayList<Traffic> getTraffic(NetworkInterface nic, final int fromDay, final int toDay){
		ArrayList<Traffic> result = new ArrayList<Traffic>();
		Map<Integer, Traffic> nicTable = _trafficstorage.get(nic.getId());
        // Keeps only the day keys within fromDay..toDay, both inclusive; Hashtable key order is
        // unspecified, so the result list is not sorted by day.
        Iterable<Integer> days = IterableHelper.Filter(nicTable.keySet(), new IterableHelper.ICondition<Integer>(){
	               @Override public boolean evaluate(Integer value){ return  value >= fromDay && value <= toDay; }
	    });
        
        for(int day : days){
        	result.add(nicTable.get(day));
        }
		
		return result;
	}

	@Override
	public long getTrafficBytes(NetworkInterface nic, Direction direction){
		return super.getTrafficBytes(nic, direction);
	}

	@Override
	public long getTrafficBytes(NetworkInterface nic, Direction direction, int day){
		return super.getTrafficBytes(nic, direction, day);
	}

	@Override
	public long getTrafficBytes(NetworkInterface nic, Direction direction, int fromDay, int toDay){
		return super.getTrafficBytes(nic, direction, fromDay, toDay);
	}
	
	/**
	 * Puts a fresh, empty day table and alarm table for each configured interface, replacing any
	 * that are present.
	 */
	private void initialize(){
		for(NetworkInterface nic : _interfaces){
			_trafficstorage.put(nic.getId(), new Hashtable<Integer, Traffic>());
			_alarmstorage.put(nic.getId(), new Hashtable<Byte, Alarm>());
		}
	}
	
	protected void onAlarmChanged(Alarm alarm, IStorageProvider.IOnDataChangedListener.Change change){
		// Only listeners registered for the alarm's interface are called, with the stored context;
		// if that interface has no list, nothing is called.
		ArrayList<IStorageProvider.IOnDataChangedListener> listeners = _listenerstorage.get(alarm.Data.NetworkInterfaceId);
		if (listeners != null){
			for(IStorageProvider.IOnDataChangedListener listener : listeners){
				listener.onAlarmChanged(_context, alarm, change);
			}
		}
	}

	protected void onTrafficChanged(Traffic traffic, IStorageProvider.IOnDataChangedListener.Change change){
		// Only listeners registered for the record's interface are called, with the stored
		// context; if that interface has no list, nothing is called.
		ArrayList<IStorageProvider.IOnDataChangedListener> listeners = _listenerstorage.get(traffic.NetworkInterfaceId);
		if (listeners != null){
			for(IStorageProvider.IOnDataChangedListener listener : listeners){
				listener.onTrafficChanged(_context, traffic, change);
			}
		}
	}

	@Override
	public void removeOnDataChangedListener(IStorageProvider.IOnDataChangedListener listener){
		// der Listener kann bei mehreren Interfaces registriert sein
		synchronized (_listenerstorage){
			for(ArrayList<IStorageProvider.IOnDataChangedListener> listeners : _listenerstorage.values()){
				listeners.remove(listener);
			}
		}
	}

	@Override
	public void setAlarm(Alarm alarm){
		// put returns the alarm that held this interval before, or null; that result decides
		// between Insert and Update.
		final Alarm previous = _alarmstorage.get(alarm.Data.NetworkInterfaceId).put(alarm.Data.Interval.Id, alarm);
		// A replaced alarm stops listening for traffic, as a cleared one does.
		if (previous != null && previous != alarm)
			removeOnDataChangedListener(previous);
		// Storing the same instance again reports Update and leaves its listener registrations in
		// place.
		onAlarmChanged(alarm, previous == null ? IStorageProvider.IOnDataChangedListener.Change.Insert : IStorageProvider.IOnDataChangedListener.Change.Update);
	}

	@Override
	public void setTraffic(Traffic traffic){
		// Replaces the day's record outright; put returns null only when the day was empty, giving
		// Insert, otherwise Update. Example: setting in 10 for a day that held in 100 leaves in
		// 10, where addTraffic would give 110.
		onTrafficChanged(traffic, _trafficstorage.get(traffic.NetworkInterfaceId).put(traffic.Day, traffic) == null ? IStorageProvider.IOnDataChangedListener.Change.Insert : IStorageProvider.IOnDataChangedListener.Change.Update);
	}	
}
