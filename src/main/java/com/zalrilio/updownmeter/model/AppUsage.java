package com.zalrilio.updownmeter.model;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.zalrilio.updownmeter.UpDownMeterApplication;
import com.zalrilio.updownmeter.util.IterableHelper;
import com.zalrilio.updownmeter.util.IterableHelper.ICondition;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Representation of application usage; contains data for a single application.
 *
 */
public class AppUsage implements Comparable<AppUsage> {
	private static Method GETUIDRXBYTES;
	private static Method GETUIDTXBYTES;
	private static final ICondition<AppUsage> UNSUPPORTED_FILTER;

	static{
		// initialize TrafficStats reflection methods
		try {
			// TrafficStats is looked up by reflection. If the class or either method is missing,
			// the Method fields stay null, and getAppUsage then reports -1 for that app.
			Class<?> trafficStatsClass = Class.forName("android.net.TrafficStats");
			for(Method m : trafficStatsClass.getMethods()){
				// Matched by name only. If several public methods share a name, the last one
				// listed is kept.
				if(m.getName().equals("getUidRxBytes")) GETUIDRXBYTES = m;
				if(m.getName().equals("getUidTxBytes")) GETUIDTXBYTES = m;
			}
		} catch (ClassNotFoundException e) {
			// no up/down measuring on unsupported devices
			UpDownMeterApplication.LogError(e);
		}

		UNSUPPORTED_FILTER = new ICondition<AppUsage>() {

			@Override
			public boolean evaluate(AppUsage value) {
				// Support is judged by inBytes alone, with -1 marking "no data".
				return value.getInBytes() != -1;
			}
		};
	}

	private String _name;
	private Drawable _icon;
	private long _inBytes, _outBytes;

	/**
	 * Initializes an {@link AppUsage} with given parameters.
	 * @param name Name of the application.
	 * @param icon Icon of the application.
	 * @param inBytes Byte value of in traffic.
	 * @param outBytes Byte value of out traffic.
	 */
	public AppUsage(String name, Drawable icon, long inBytes, long outBytes) {
		super();
		_name = name;
		_icon = icon;
		_inBytes = inBytes;
		_outBytes = outBytes;
	}

	/**
	 * Gets the icon of the entry.
	 * @return Icon of the entry.
	 */
	public Drawable getIcon() {
		return _icon;
	}

	/**
	 * Gets the in bytes of the entry.
	 * @return In bytes of the entry.
	 */
	public long getInBytes() {
		return _inBytes;
	}

	/**
	 * Gets the name of the entry.
	 * @return Name of the entry.
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Gets the out bytes of the entry.
	 * @return Out bytes of the entry.
	 */
	public long getOutBytes() {
		return _outBytes;
	}

	/**
	 * Sets the icon of the entry.
	 * @param icon Icon of the entry.
	 */
	public void setIcon(Drawable icon) {
		_icon = icon;
	}

	/**
	 * Sets the in bytes of the entry.
	 * @param inBytes In bytes of the entry.
	 */
	public void setInBytes(long inBytes) {
		_inBytes = inBytes;
	}

	/**
	 * Sets the name of the entry.
	 * @param name Name of the entry.
	 */
	public void setName(String name) {
		_name = name;
	}

	/**
	 * Sets the out bytes of the entry.
	 * @param outBytes Out bytes of the entry.
	 */
	public void setOutBytes(long outBytes) {
		_outBytes = outBytes;
	}

	@Override
	public int compareTo(AppUsage another) {
		// Null entries and null names sort before everything else. Names compare
		// case-insensitively.
		if(another == null) return 1;
		if(_name == null) return (another.getName() == null) ? 0 : -1;
		if(another.getName() == null) return 1;

		return _name.toLowerCase().compareTo(another.getName().toLowerCase());
	}

	/**
	 * Gets the current usage of running applications.
	 * @param context Context to query the running processes and packages with.
	 * @param includeUnsupported Whether entries without traffic data are included.
	 * @return {@link AppUsage}s of the current running applications.
	 */
	public static AppUsage[] getUsageForRunningApps(Context context, boolean includeUnsupported){
		// get all running processes
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> runningList = am.getRunningAppProcesses();

		PackageManager pm = context.getPackageManager();
		Drawable defaultIcon = pm.getApplicationIcon(context.getApplicationInfo());

		ArrayList<AppUsage> resultList = new ArrayList<AppUsage>();

		// find application name and icon for each process
		for(RunningAppProcessInfo p : runningList){
			resultList.add(getAppUsage(p, context, pm, defaultIcon));
		}

		// filter if desired
		if(!includeUnsupported){
			resultList = IterableHelper.Filter(resultList, UNSUPPORTED_FILTER);
		}

		// sort the result
		AppUsage[] resultArray = resultList.toArray(new AppUsage[0]);
		Arrays.sort(resultArray, new Comparator<AppUsage>() {
			@Override
			public int compare(AppUsage lhs, AppUsage rhs) {
				// A null rhs is handled by compareTo, which returns 1.
				if(lhs == null) return (rhs == null) ? 0 : -1;

				return lhs.compareTo(rhs);
			}
		});

		return resultArray;
	}

	private static AppUsage getAppUsage(RunningAppProcessInfo info, Context context, PackageManager pm, Drawable defaultIcon){
		String name = info.processName;
		Drawable icon = defaultIcon;
		// Every installed application is scanned for each running process. Without a match, the
		// process name and this app's own icon are used.
		for(ApplicationInfo applInfo : pm.getInstalledApplications(PackageManager.GET_SHARED_LIBRARY_FILES | PackageManager.GET_META_DATA)){
			if(applInfo.processName.equals(info.processName)){
				name = applInfo.loadLabel(pm).toString();
				icon = pm.getApplicationIcon(applInfo);
				break;
			}
		}

		long inBytes = -1, outBytes = -1;
		try {
			// The methods are static, hence the null receiver. Any failure leaves -1 in place, but
			// if only the second call fails, inBytes keeps its value while outBytes stays -1.
			inBytes = Long.valueOf(GETUIDRXBYTES.invoke(null, info.uid).toString());
			outBytes = Long.valueOf(GETUIDTXBYTES.invoke(null, info.uid).toString());
		} catch (Exception ex) {
			UpDownMeterApplication.LogError(ex);
		}

		return new AppUsage(name, icon, inBytes, outBytes);
	}
}
