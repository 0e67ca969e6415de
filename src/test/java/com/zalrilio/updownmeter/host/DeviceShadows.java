/*
 * Robolectric shadows that make the emulated device act like a real one in the places this app
 * depends on. An Activity's parent is read from its mParent field, and the empty shadows for
 * ActivityGroup, TabActivity, TabHost and TabSpec replace Robolectric's built-in ones, so the
 * framework's own code runs for them. TrafficStats gets per-uid counters from a map the test
 * fills. The ContextImpl shadow applies implicit-intent checks only for targetSdk 21 and up, and
 * forwards every service start and bind to ServiceHost, which creates and drives the real
 * BandwidthMeasuringService.
 */
package com.zalrilio.updownmeter.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.TrafficStats;
import android.widget.TabHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Robolectric is this app's device. These shadows make it behave as a device does where the app
 * relies on it: the framework's own TabHost starts each tab's activity as a child of the
 * TabActivity, a child's getParent() is that TabActivity, an implicit service intent is refused
 * only from targetSdk 21 on, per-app counters can be given, and a started or bound BandwidthMeasuringService really runs
 * (see {@link ServiceHost}).
 */
public final class DeviceShadows {
	private DeviceShadows() {
	}

	@Implements(Activity.class)
	public static class ActivityShadow extends ShadowActivity {
		@RealObject
		private Activity _realActivity;

		@Implementation
		@Override
		protected Activity getParent() {
			// mParent is the field Activity itself keeps for its parent, so a tab's activity
			// reports the TabActivity that hosts it.
			return ReflectionHelpers.getField(_realActivity, "mParent");
		}
	}

	/**
	 * An empty subclass, so ActivityGroup instances also use the getParent above rather than
	 * Robolectric's ShadowActivity.
	 */
	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ActivityShadow {
	}

	/**
	 * Likewise for TabActivity, which extends ActivityGroup in the framework.
	 */
	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ActivityGroupShadow {
	}

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	/**
	 * Same for TabSpec, whose real code builds the tab indicator and content.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class SdkSandboxActivityAuthorityShadow {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Every intent is treated as one that is not for an SDK sandbox activity.
			return false;
		}
	}

	/** Per-app counters, which Robolectric's own TrafficStats shadow always answers with -1. */
	@Implements(TrafficStats.class)
	public static class TrafficStatsShadow extends ShadowTrafficStats {
		/**
		 * Concurrent because the scheduler's threads read the counters while the test thread
		 * writes them. An entry holds received bytes at index 0 and sent bytes at index 1.
		 */
		private static final Map<Integer, long[]> UID_BYTES = new ConcurrentHashMap<Integer, long[]>();

		/**
		 * A later call for the same uid replaces both values. For example setUidBytes(10001, 5, 7)
		 * makes getUidRxBytes(10001) 5 and getUidTxBytes(10001) 7.
		 */
		public static void setUidBytes(int uid, long rxBytes, long txBytes) {
			UID_BYTES.put(uid, new long[] { rxBytes, txBytes });
		}

		@Implementation
		protected static long getUidRxBytes(int uid) {
			// A uid never set answers TrafficStats.UNSUPPORTED, as a device answers for a uid it
			// has no counters for.
			return UID_BYTES.containsKey(uid) ? UID_BYTES.get(uid)[0] : TrafficStats.UNSUPPORTED;
		}

		@Implementation
		protected static long getUidTxBytes(int uid) {
			return UID_BYTES.containsKey(uid) ? UID_BYTES.get(uid)[1] : TrafficStats.UNSUPPORTED;
		}
	}

	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class ContextImplShadow extends ShadowContextImpl {
		@Implementation
		@Override
		protected void validateServiceIntent(Intent service) {
			// Below 21 an implicit service intent is accepted without checks; at 21 or more
			// Robolectric's own validation runs and may reject it.
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21)
				super.validateServiceIntent(service);
		}

		@Implementation
		@Override
		protected ComponentName startService(Intent service) {
			// super runs first so Robolectric records the started intent and validation can throw
			// before ServiceHost creates anything.
			final ComponentName name = super.startService(service);
			ServiceHost.onStartService(service);
			return name;
		}

		@Implementation
		@Override
		protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
			// ServiceHost registers the binder before super, because super hands the connection
			// whatever binder is registered for the component at that moment.
			ServiceHost.onBindService(service);
			return super.bindService(service, connection, flags);
		}
	}
}
