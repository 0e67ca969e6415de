/*
 * Holds the byte counts of one network interface for one reporting interval, and builds the Today,
 * Month and Total set from the measuring service. getUsage reads one map from the service for the
 * interface and picks its values by the KEY_ constants of BandwidthMeasuringService. Without a
 * service, every count becomes SERVICE_NOT_READY. Interval ties each period to the byte Id stored
 * with alarms and to a display string resource.
 */
package com.zalrilio.updownmeter.model;

import android.os.RemoteException;
import android.util.Pair;

import com.zalrilio.updownmeter.ArgumentException;
import com.zalrilio.updownmeter.ArgumentNullException;
import com.zalrilio.updownmeter.service.BandwidthMeasuringService;
import com.zalrilio.updownmeter.service.IBandwidthMeasuringService;
import com.zalrilio.updownmeter.util.NetworkInterface;
import com.zalrilio.updownmeterlib.R;

import java.util.Map;

public class NicUsage{
	/**
	 * Marker value -1, used for every count and for the counting-since value when getUsage gets no
	 * service.
	 */
	public static final Long SERVICE_NOT_READY = -1L;

	public NetworkInterface NetworkInterface;
	public long InBytes;
	public long OutBytes;
	
	private Interval _interval;
	
	public NicUsage(NetworkInterface nic, Interval interval, long inBytes, long outBytes){
		this.NetworkInterface = nic;
		this.InBytes = inBytes;
		this.OutBytes = outBytes;
		this._interval = interval;
	}
	
	public Interval getInterval(){
		return _interval;
	}
	
	public void setInterval(Interval interval){
		_interval = interval;
	}

	public static Pair<NicUsage[], Integer> getUsage(NetworkInterface nic, IBandwidthMeasuringService service) throws RemoteException{
		if (nic == null){
			throw new ArgumentNullException("nic");
		}
		
		// With a null service there is no remote call, and m is never read because each field
		// checks service first.
		Map m = service == null ? null : service.getTraffic(nic.getId());
		
		// The array order is fixed: index 0 is Today, 1 is Month and 2 is Total.
		NicUsage[] result = new NicUsage[3];
		result[0] = new NicUsage(
				nic, 
				Interval.Today, 
				service == null ? SERVICE_NOT_READY : (Long)m.get(BandwidthMeasuringService.KEY_DAY_IN), 
				service == null ? SERVICE_NOT_READY : (Long)m.get(BandwidthMeasuringService.KEY_DAY_OUT));
		result[1] = new NicUsage(
				nic, 
				Interval.Month, 
				service == null ? SERVICE_NOT_READY : (Long)m.get(BandwidthMeasuringService.KEY_MONTH_IN), 
				service == null ? SERVICE_NOT_READY : (Long)m.get(BandwidthMeasuringService.KEY_MONTH_OUT));
		result[2] = new NicUsage(
				nic, 
				Interval.Total, 
				service == null ? SERVICE_NOT_READY : (Long)m.get(BandwidthMeasuringService.KEY_TOTAL_IN), 
				service == null ? SERVICE_NOT_READY : (Long)m.get(BandwidthMeasuringService.KEY_TOTAL_OUT));
		
		// The counting-since entry is unboxed, narrowed to int and returned as the pair's second
		// value; SERVICE_NOT_READY gives -1.
		final int i = service == null ? SERVICE_NOT_READY.intValue() : ((Long)m.get(BandwidthMeasuringService.KEY_COUNTING_SINCE)).intValue(); 
		return new Pair<NicUsage[], Integer>(result, i); 
	}
	
	public enum Interval{
		Today((byte)1, R.string.nicpage_today),
		Month((byte)2, R.string.nicpage_month),
		Total((byte)3, R.string.nicpage_total);

		public final byte Id;
		public final int StringId;

		Interval(byte id, int stringId){
			this.Id = id;
			this.StringId = stringId;
		}

		/**
		 * Reverses Id: 1, 2 and 3 map to Today, Month and Total, and any other byte throws
		 * ArgumentException; Database uses it when reading alarm rows.
		 */
		public static Interval Parse(byte value){
			switch(value){
			case 1:
				return Today;
			case 2:
				return Month;
			case 3:
				return Total;
			}

			throw new ArgumentException("value");
		}
	}
}
