/*
 * Base class for storage providers that builds convenience overloads on three abstract operations:
 * add, set and day-range query of Traffic. Byte totals sum one direction over a range query with a
 * reducer, and whole-history queries use the day range 0 to Integer.MAX_VALUE. It also converts
 * milliseconds to whole days.
 */
package com.zalrilio.updownmeter.model;

import com.zalrilio.updownmeter.ArgumentException;
import com.zalrilio.updownmeter.util.IterableHelper;
import com.zalrilio.updownmeter.util.NetworkInterface;

import java.util.ArrayList;

public abstract class StorageProvider implements IStorageProvider
{
	/**
	 * 24 * 60 * 60 * 1000 milliseconds.
	 */
	public static final long MILLIS_IN_DAY = 86400000;
	/**
	 * Reducers that add one Traffic item's InBytes or OutBytes to the running Long total.
	 */
	private static final IterableHelper.IReducer<Traffic, Long> TRAFFICADDER_IN = new IterableHelper.IReducer<Traffic, Long>()
	{
		@Override
		public Long reduce(Long accumulate, Traffic next)
		{
			return accumulate + next.InBytes;
		}
	};

	private static final IterableHelper.IReducer<Traffic, Long> TRAFFICADDER_OUT = new IterableHelper.IReducer<Traffic, Long>()
	{
		@Override
		public Long reduce(Long accumulate, Traffic next)
		{
			return accumulate + next.OutBytes;
		}
	};

	@Override
	public abstract Traffic addTraffic(Traffic traffic);

	@Override
	public Traffic addTraffic(byte networkInterfaceId, int day, long receivedBytes, long transmittedBytes)
	{
		return addTraffic(new Traffic(networkInterfaceId, day, receivedBytes, transmittedBytes));
	}

	@Override
	public abstract void setTraffic(Traffic traffic);

	@Override
	public void setTraffic(byte networkInterfaceId, int day, long receivedBytes, long transmittedBytes)
	{
		setTraffic(new Traffic(networkInterfaceId, day, receivedBytes, transmittedBytes));
	}

	@Override
	public abstract void clear();

	@Override
	public long getTrafficBytes(NetworkInterface nic, Direction direction)
	{
		return getTrafficBytes(nic, direction, 0, Integer.MAX_VALUE);
	}

	@Override
	public long getTrafficBytes(NetworkInterface nic, Direction direction, int date)
	{
		return getTrafficBytes(nic, direction, date, date);
	}

	@Override
	public long getTrafficBytes(NetworkInterface nic, Direction direction, int from, int to)
	{
		// The sum starts at 0, so an empty range gives 0; any direction other than IN sums
		// OutBytes.
		return IterableHelper.ReduceTo(getTraffic(nic, from, to), 0l, direction.equals(Direction.IN) ? TRAFFICADDER_IN : TRAFFICADDER_OUT);
	}

	@Override
	public ArrayList<Traffic> getTraffic()
	{
		final ArrayList<Traffic> items = new ArrayList<Traffic>();

		// Items are grouped by interface, in the order of SUPPORTED_INTERFACES.
		for (NetworkInterface nic : NetworkInterface.SUPPORTED_INTERFACES)
			items.addAll(getTraffic(nic, 0, Integer.MAX_VALUE));

		return items;
	}

	@Override
	public ArrayList<Traffic> getTraffic(NetworkInterface nic)
	{
		return getTraffic(nic, 0, Integer.MAX_VALUE);
	}

	@Override
	public abstract ArrayList<Traffic> getTraffic(NetworkInterface item, int from, int to);

	@Override
	public Traffic getTraffic(NetworkInterface nic, int day)
	{
		final ArrayList<Traffic> traffic = getTraffic(nic, day, day);

		// A day has at most one item per interface: none gives null, and more than one throws.
		if (traffic.size() == 0)
			return null;
		if (traffic.size() > 1)
			throw new RuntimeException("got more than one item");

		return traffic.get(0);
	}

	public static int millisToDays(long millis)
	{
		// Integer division truncates; for example, 90,000,000 ms gives 1, because it falls between
		// one day (86,400,000) and two days (172,800,000).
		final long result = millis / MILLIS_IN_DAY;
		if (result > Integer.MAX_VALUE)
			throw new ArgumentException("millis");
		return (int) result;
	}

}
