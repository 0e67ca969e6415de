/*
 * One Robolectric test of MainActivity's start: with mobile counters set, launching it shows the
 * app name and one tab per supported interface plus the apps tab, binds the measuring service, and
 * opens on a page whose list has one row per NicUsage interval, in enum order.
 */
package com.zalrilio.updownmeter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.zalrilio.updownmeter.UpDownMeterApplication;
import com.zalrilio.updownmeter.host.Device;
import com.zalrilio.updownmeter.host.Screen;
import com.zalrilio.updownmeter.host.ServiceHost;
import com.zalrilio.updownmeter.model.NicUsage;
import com.zalrilio.updownmeter.util.NetworkInterface;
import com.zalrilio.updownmeterlib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@After
	public void tearDown() {
		// AllowRemoteLogging is static, so it is reset to keep it out of the next test.
		UpDownMeterApplication.AllowRemoteLogging = false;
	}

	@Test
	public void opensWithTheAppNameATabPerInterfaceAndTheBoundServiceListingTodayMonthTotal() {
		Device.setMobileCounters(1000, 500);
		final MainActivity main = Screen.launch();

		assertEquals("UpDownMeter", ((TextView) main.findViewById(R.id.main_appname)).getText().toString());
		// The extra tab after the interface tabs is the apps tab.
		assertEquals(NetworkInterface.SUPPORTED_INTERFACES.length + 1, main.getTabWidget().getTabCount());
		assertNotNull(ServiceHost.getService());
		assertTrue(main.getServiceConnection().isConnected());

		final NetworkInterfaceActivity page = (NetworkInterfaceActivity) main.getLocalActivityManager().getCurrentActivity();
		final ListView list = (ListView) page.findViewById(R.id.nicpage_discoverable_list);
		// Three rows, Today, Month and Total, in the same order as Interval.values() below.
		assertEquals(3, list.getAdapter().getCount());
		int index = 0;
		for (NicUsage.Interval interval : NicUsage.Interval.values())
			assertEquals(interval, ((android.util.Pair<NicUsage, ?>) list.getAdapter().getItem(index++)).first.getInterval());
	}
}
