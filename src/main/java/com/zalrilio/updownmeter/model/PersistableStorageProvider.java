/*
 * Wraps an in-memory IStorageProvider and a Database: reads and writes go to the in-memory
 * provider at once, while the keys of changed traffic (interface id and day) and alarms (interface
 * id and interval id) are collected in dirty sets. persist() later writes the current in-memory
 * value for each dirty key to the database, or deletes the row when the item is no longer in
 * memory, then empties the sets. One ReentrantLock guards the dirty sets and the in-memory
 * provider. The constructor can preload stored traffic and alarms into memory.
 */
package com.zalrilio.updownmeter.model;

import android.util.Pair;

import com.zalrilio.updownmeter.ArgumentException;
import com.zalrilio.updownmeter.ArgumentNullException;
import com.zalrilio.updownmeter.UpDownMeterApplication;
import com.zalrilio.updownmeter.service.BandwidthMeasuringService;
import com.zalrilio.updownmeter.service.Notifier;
import com.zalrilio.updownmeter.util.NetworkInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PersistableStorageProvider extends StorageProvider
{
	private final Database _database;
	private final Notifier _notifier;
	private final IStorageProvider _transientProvider;
	private final Lock _lock = new ReentrantLock();
	/**
	 * Keys of items whose database rows may differ from memory; written out and emptied by
	 * persist().
	 */
	private final DirtyTrafficSet _dirtyTrafficItems = new DirtyTrafficSet();
	private final DirtyAlarmSet _dirtyAlarmItems = new DirtyAlarmSet();

	public PersistableStorageProvider(IStorageProvider transientProvider, Database database, Notifier notifier, boolean loadPersistentItems)
	{
		if (transientProvider == null) throw new ArgumentNullException("transientProvider");
		if (database == null) throw new ArgumentNullException("database");
		if (notifier == null) throw new ArgumentNullException("notifier");

		_transientProvider = transientProvider;
		_database = database;
		_notifier = notifier;

		// Preloaded items go straight to the in-memory provider, so they are not marked dirty and
		// persist() does not write them back.
		if (loadPersistentItems)
		{
			try
			{
				_lock.lock();

				for (Traffic traffic : _database.getTraffic())
					_transientProvider.setTraffic(traffic);

				// Every supported interface is tried with every interval; combinations with no
				// stored alarm come back null and are skipped.
				for (NetworkInterface nic : NetworkInterface.SUPPORTED_INTERFACES)
					for (NicUsage.Interval interval : NicUsage.Interval.values())
					{
						final AlarmData data = _database.getAlarm(nic.getId(), interval.Id);
						if (data != null)
							_transientProvider.setAlarm(new Alarm(this, _notifier, data));
					}
			}
			finally {
				_lock.unlock();
			}
		}
	}

	@Override
	public void addOnDataChangedListener(IOnDataChangedListener l, NetworkInterface nic)
	{
		_transientProvider.addOnDataChangedListener(l, nic);
	}

	public int persist()
	{
		int count = 0;
		try
		{
			_lock.lock();

			UpDownMeterApplication.LogDebug("PersistableSorageProvider.persist(): persisting " + _dirtyTrafficItems.size() + " bandwith items");

			// A key whose in-memory item is gone was cleared after being marked, so its database
			// row is deleted instead of stored.
			for (Pair<Byte, Integer> itemId : _dirtyTrafficItems)
			{
				final Traffic traffic = _transientProvider.getTraffic(NetworkInterface.GetByID(itemId.first), itemId.second);
				if (traffic == null) _database.deleteTraffic(itemId.first, itemId.second);
				else _database.storeTraffic(traffic);
			}
			// The returned count covers traffic keys only. A failure is logged and not rethrown,
			// and any set not yet cleared keeps its keys for the next call.
			count = _dirtyTrafficItems.size();
			_dirtyTrafficItems.clear();

			for (Pair<Byte, Byte> itemId : _dirtyAlarmItems)
			{
				final Alarm alarm = _transientProvider.getAlarm(NetworkInterface.GetByID(itemId.first), NicUsage.Interval.Parse(itemId.second));
				if (alarm == null) _database.deleteAlarm(itemId.first, itemId.second);
				else _database.storeAlarm(alarm.Data);
			}
			_dirtyAlarmItems.clear();

		}
		catch (Exception ex)
		{
			UpDownMeterApplication.LogError(ex);
		}
		finally {
			_lock.unlock();
		}

		return count;
	}

	@Override
	public void removeOnDataChangedListener(IOnDataChangedListener l)
	{
		_transientProvider.removeOnDataChangedListener(l);
	}

	@Override
	public void setAlarm(Alarm alarm)
	{
		try {
			_lock.lock();

			_transientProvider.setAlarm(alarm);
			// The alarm key is marked after the in-memory update, under the same lock, so
			// persist() cannot run between the two steps.
			_dirtyAlarmItems.add(new Pair<Byte, Byte>(alarm.Data.NetworkInterfaceId, alarm.Data.Interval.Id));
		}
		finally {
			_lock.unlock();
		}
	}

	@Override
	public synchronized Alarm getAlarm(NetworkInterface nic, NicUsage.Interval interval)
	{
		return _transientProvider.getAlarm(nic, interval);
	}

	@Override
	public synchronized void clearAlarm(NetworkInterface nic, NicUsage.Interval interval)
	{
		try
		{
			_lock.lock();

			_transientProvider.clearAlarm(nic, interval);
			// The database row is deleted at once, so the pending key is dropped to keep persist()
			// from handling it again.
			_dirtyAlarmItems.remove(new Pair<Byte, Byte>(nic.getId(), interval.Id));
			_database.deleteAlarm(nic.getId(), interval.Id);
		}
		finally {
			_lock.unlock();
		}
	}

	@Override
	public Traffic addTraffic(Traffic traffic)
	{
		try {
			_lock.lock();

			// The returned value is whatever the in-memory provider's addTraffic gives back.
			_dirtyTrafficItems.add(new Pair<Byte, Integer>(traffic.NetworkInterfaceId, traffic.Day));
			return _transientProvider.addTraffic(traffic);
		}
		finally {
			_lock.unlock();
		}
	}

	@Override
	public void clear()
	{
		try {
			_lock.lock();

			_transientProvider.clear();
			// Pending traffic keys are dropped along with the data, so persist() neither stores
			// nor deletes those days; alarm keys are left as they are.
			_dirtyTrafficItems.clear();
		}
		finally {
			_lock.unlock();
		}
	}

	@Override
	public void setTraffic(Traffic traffic)
	{
		try {
			_lock.lock();

			_dirtyTrafficItems.add(new Pair<Byte, Integer>(traffic.NetworkInterfaceId, traffic.Day));
			_transientProvider.setTraffic(traffic);
		}
		finally {
			_lock.unlock();
		}
	}

	@Override
	public ArrayList<Traffic> getTraffic(NetworkInterface nic, int fromDay, int toDay)
	{
		return _transientProvider.getTraffic(nic, fromDay, toDay);
	}

	@Override
	public void clearTraffic(NetworkInterface nic, NicUsage.Interval interval)
	{
		try {
			_lock.lock();

			ArrayList<Traffic> dirtyTraffic;

			// The items about to be cleared are gathered first, because after the in-memory clear
			// they can no longer be found; marking their keys dirty makes persist() delete their
			// rows.
			switch(interval)
			{
				case Today:
					dirtyTraffic = new ArrayList<Traffic>();
					final int today = BandwidthMeasuringService.getCurrentDay();
					// The inherited single-day lookup returns null when there is no entry and
					// throws if more than one item matches.
					final Traffic t = getTraffic(nic, today);
					if (t != null)
						dirtyTraffic.add(t);
					break;
				case Month:
					// The month range comes from the service's current calculation month, read
					// with the database's Context.
					final Pair<Integer, Integer> fromto = BandwidthMeasuringService.getCurrentCalculationMonthInterval(_database.Context);
					dirtyTraffic = getTraffic(nic, fromto.first, fromto.second);
					break;
				case Total:
					dirtyTraffic = getTraffic(nic);
					break;
				default:
					throw new ArgumentException("interval");
			}

			for (Traffic traffic : dirtyTraffic)
				_dirtyTrafficItems.add(new Pair<Byte, Integer>(traffic.NetworkInterfaceId, traffic.Day));

			_transientProvider.clearTraffic(nic, interval);
		}
		finally {
			_lock.unlock();
		}
	}

	/*	Treats pairs with the same interface id and day as the same dirty item
	 */
	public class DirtyTrafficSet extends HashSet<Pair<Byte, Integer>>
	{
		/**
		 * Checks for a duplicate with a linear scan comparing both components by equals; returns
		 * true only when the pair was added, and false for null or a duplicate.
		 */
		public boolean add(Pair<Byte, Integer> value)
		{
			if (value != null)
			{
				for (Pair<Byte, Integer> p : this)
					if (p.first.equals(value.first) && p.second.equals(value.second))
						return false;

				super.add(value);
				return true;
			}

			return false;
		}
	}

	/* Identifies an alarm by interface id in the high byte and interval id in the low byte
	 */
	public class DirtyAlarmSet extends HashSet<Pair<Byte, Byte>>
	{
		/**
		 * A null value is ignored and returns false; for example, interface 1 with interval 2
		 * gives the key (1 << 8) ^ 2 = 258, and a second pair with that key is not added.
		 */
		public boolean add(Pair<Byte, Byte> value)
		{
			if (value != null)
			{
				for (Pair<Byte, Byte> p : this)
					if ((p.first << 8 ^ p.second) == (value.first << 8 ^ value.second))
						return false;

				super.add(value);
				return true;
			}

			return false;
		}
	}
}
