package com.zalrilio.updownmeter.model;

import android.content.Context;
import android.util.Pair;

import com.zalrilio.updownmeter.ArgumentException;
import com.zalrilio.updownmeter.model.IStorageProvider.IOnDataChangedListener;
import com.zalrilio.updownmeter.model.IStorageProvider.IOnDataChangedListener.Change;
import com.zalrilio.updownmeter.model.NicUsage.Interval;
import com.zalrilio.updownmeter.service.BandwidthMeasuringService;
import com.zalrilio.updownmeter.service.Notifier;
import com.zalrilio.updownmeter.util.NetworkInterface;
import com.zalrilio.updownmeterlib.R;

/**
 * Wrapper class for the {@link AlarmData} that handles events, compares thresholds and creates
 * notifications when necessary.
 *
 */
public class Alarm implements IOnDataChangedListener {
	/**
	 * Possible threshold types.
	 *
	 */
	public static enum DirectionType {
		/**
		 * Compare to the In value.
		 */
		In((byte)1),
		/**
		 * Compare to the Out value.
		 */
		Out((byte)2),
		/**
		 * Compare to the sum of the In and Out value.
		 */
		Sum((byte)3);

		/**
		 * ID of this direction type.
		 */
		public final byte Id;

		private DirectionType(byte id){
			Id = id;
		}

		/**
		 * Parses the ID (byte) value to the according {@link DirectionType}.
		 * @param value ID to parse.
		 * @return Parsed DirectionType.
		 */
		public static DirectionType Parse(byte value){
			// Inverse of Id. Any byte other than 1, 2 or 3 throws ArgumentException.
			switch (value) {
			case 1:
				return In;

			case 2:
				return Out;

			case 3:
				return Sum;

			default:
				throw new ArgumentException("value");
			}
		}

		/**
		 * Gets the element name depending on resource preference language.
		 * @param context Context to load the string resources from.
		 * @return Localized name of this direction type.
		 */
		public CharSequence getText(Context context){
			switch (this) {
			case In:
				return context.getText(R.string.alarm_direction_in);

			case Out:
				return context.getText(R.string.alarm_direction_out);

			case Sum:
				return context.getText(R.string.alarm_direction_sum);

			default:
				throw new ArgumentException("value");
			}
		}

	}

	/**
	 * Data object that include all threshold settings and last triggered datetime.
	 */
	public AlarmData Data;

	private long _lastBytes = 0;
	/**
	 * First day of the interval that _lastBytes was counted in; -1 before the first count.
	 */
	private int _lastFromDay = -1;
	private final Notifier _notifier;
	private final IStorageProvider _storageProvider;

	/**
	 * Initializes an {@link Alarm} with given parameters.
	 * @param storageProvider {@link IStorageProvider} to register to logging events.
	 * @param notifier {@link Notifier} to display notifications.
	 * @param networkInterfaceId ID of the {@link NetworkInterface} to calculate the threshold for.
	 * @param interval {@link Interval} to calculate the threshold for.
	 * @param thresholdType {@link DirectionType} to compare to the traffic direction(s).
	 * @param thresholdBytes Limit of traffic to alert for (in byte).
	 * @param lastTriggered UTC timestamp of when the Alarm was last triggered.
	 */
	public Alarm(IStorageProvider storageProvider, Notifier notifier, byte networkInterfaceId,
			Interval interval, DirectionType thresholdType, long thresholdBytes, long lastTriggered){
		this(storageProvider, notifier,
				new AlarmData(networkInterfaceId, interval, thresholdType, thresholdBytes, lastTriggered));
	}

	/**
	 * Initializes an {@link Alarm} with given {@link AlarmData} parameters.
	 * @param storageProvider {@link IStorageProvider} to register to logging events.
	 * @param notifier {@link Notifier} to display notifications.
	 * @param alarmData {@link AlarmData} to manage.
	 */
	public Alarm(IStorageProvider storageProvider, Notifier notifier, AlarmData alarmData){
		Data = alarmData;
		_notifier = notifier;
		_storageProvider = storageProvider;
		// Subscribing here means constructing an Alarm is enough for it to receive traffic events
		// for its interface.
		storageProvider.addOnDataChangedListener(this,
				NetworkInterface.GetByID(alarmData.NetworkInterfaceId));
	}

	@Override
	public void onTrafficChanged(Context context, Traffic traffic, Change change) {
		// Records outside the alarm's interval are ignored. Total has no date filter, so every
		// deleted record lowers the count.
		if(change.equals(Change.Delete)){
			switch (Data.Interval) {
			case Today:
				if(traffic.Day != BandwidthMeasuringService.getCurrentDay()) return;
				break;

			case Month:
				Pair<Integer, Integer> fromto = BandwidthMeasuringService.getCurrentCalculationMonthInterval(context);
				if(traffic.Day < fromto.first || traffic.Day > fromto.second) return;
				break;

			default:
				// nothing to do
				break;
			}

			// Sum subtracts both directions. Example: threshold 100, count 120, deleting a record
			// with 30 in-bytes leaves 90, so a later update reaching 100 triggers again.
			if(Data.Direction.equals(DirectionType.In) || Data.Direction.equals(DirectionType.Sum))
				_lastBytes -= traffic.InBytes;

			if(Data.Direction.equals(DirectionType.Out) || Data.Direction.equals(DirectionType.Sum))
				_lastBytes -= traffic.OutBytes;

			// we do not need to check for threshold crossing up since we are crossing down
		}else{
			// A new day or calculation month is counted anew. In the interval in which the alarm
			// last triggered, for example after it was loaded again, it counts as reached.
			final Pair<Integer, Integer> fromto = Data.Interval.equals(Interval.Month) ? BandwidthMeasuringService.getCurrentCalculationMonthInterval(context) : null;
			final int fromDay = Data.Interval.equals(Interval.Today) ? BandwidthMeasuringService.getCurrentDay() : fromto != null ? fromto.first : 0;
			if(fromDay != _lastFromDay){
				_lastFromDay = fromDay;
				_lastBytes = Data.LastTriggered != 0 && StorageProvider.millisToDays(Data.LastTriggered) >= fromDay ? Data.ThresholdBytes : 0;
			}

			// only check if we have a threshold crossing from lower to higher -> do we have one?
			if(_lastBytes < Data.ThresholdBytes){
				long newBytes = 0;

				switch (Data.Interval) {
				// For Today, newBytes comes from this one record's own values rather than a
				// storage query.
				case Today:
					if(traffic.Day != fromDay) return;

					if(Data.Direction.equals(DirectionType.In) || Data.Direction.equals(DirectionType.Sum))
						newBytes += traffic.InBytes;
					if(Data.Direction.equals(DirectionType.Out) || Data.Direction.equals(DirectionType.Sum))
						newBytes += traffic.OutBytes;

					break;

				case Month:
					// Month and Total re-read the summed bytes from storage for the record's
					// interface. Month is limited to the day range of the current calculation
					// month, inclusive at both ends.
					if(traffic.Day < fromto.first || traffic.Day > fromto.second) return;

					if(Data.Direction.equals(DirectionType.In) || Data.Direction.equals(DirectionType.Sum))
						newBytes += _storageProvider.getTrafficBytes(
								NetworkInterface.GetByID(traffic.NetworkInterfaceId),
								Direction.IN, fromto.first, fromto.second);
					if(Data.Direction.equals(DirectionType.Out) || Data.Direction.equals(DirectionType.Sum))
						newBytes += _storageProvider.getTrafficBytes(
								NetworkInterface.GetByID(traffic.NetworkInterfaceId),
								Direction.OUT, fromto.first, fromto.second);

					break;

				case Total:
					if(Data.Direction.equals(DirectionType.In) || Data.Direction.equals(DirectionType.Sum))
						newBytes += _storageProvider.getTrafficBytes(
								NetworkInterface.GetByID(traffic.NetworkInterfaceId),
								Direction.IN);
					if(Data.Direction.equals(DirectionType.Out) || Data.Direction.equals(DirectionType.Sum))
						newBytes += _storageProvider.getTrafficBytes(
								NetworkInterface.GetByID(traffic.NetworkInterfaceId),
								Direction.OUT);
					break;
				}

				if(_lastBytes < Data.ThresholdBytes && newBytes >= Data.ThresholdBytes){
					trigger();
				}

				_lastBytes = newBytes;
			}
		}
	}

	@Override
	public void onAlarmChanged(Context context, Alarm newAlarm, Change change) {
		// nothing to do
	}

	private void trigger(){
		// The timestamp is set before setAlarm so the stored alarm carries the new trigger time.
		// The notification is shown afterwards.
		Data.LastTriggered = System.currentTimeMillis();

		_storageProvider.setAlarm(this);
		_notifier.showAlarmNotification(this);
	}
}
