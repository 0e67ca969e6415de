package com.zalrilio.updownmeter.model;

import com.zalrilio.updownmeter.model.Alarm.DirectionType;
import com.zalrilio.updownmeter.model.NicUsage.Interval;

/**
 * Data class for the persistent storage of the settings for an alarm.
 *
 */
public class AlarmData {
	/**
	 * ID of the {@link NetworkInterface} to calculate the threshold for.
	 */
	public byte NetworkInterfaceId;
	/**
	 * {@link NicUsage.Interval} to calculate the threshold for.
	 */
	public Interval Interval;
	/**
	 * {@link DirectionType} to compare to the traffic direction(s).
	 */
	public DirectionType Direction;
	/**
	 * Limit of traffic to alert for (in byte).
	 */
	public long ThresholdBytes;
	/**
	 * UTC timestamp of the last triggering of the alarm.
	 */
	public long LastTriggered;

	/**
	 * Initializes an {@link AlarmData} object with the given parameters.
	 * @param networkInterfaceId ID of the {@link NetworkInterface} to calculate the threshold for.
	 * @param interval {@link NicUsage.Interval} to calculate the threshold for.
	 * @param direction {@link DirectionType} to compare to the traffic direction(s).
	 * @param thresholdBytes Limit of traffic to alert for (in byte).
	 * @param lastTriggered UTC timestamp of the last triggering of the alarm.
	 */
	public AlarmData(byte networkInterfaceId, Interval interval, DirectionType direction,
			long thresholdBytes, long lastTriggered){
		// Values are stored as given, without checks. A null Interval or Direction only fails
		// later, when Alarm switches on it or calls equals on it.
		NetworkInterfaceId = networkInterfaceId;
		Interval = interval;
		Direction = direction;
		ThresholdBytes = thresholdBytes;
		// Alarm.trigger fills this from System.currentTimeMillis(), so it holds milliseconds since
		// the epoch.
		LastTriggered = lastTriggered;
	}
}
