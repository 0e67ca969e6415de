/*
 * Robolectric tests of the apps list. Before any activity starts, runApps registers four
 * processes, each with an installed package, label, icon and per-uid byte counters, except gamma,
 * which gets no counters. The tests open either the apps tab or the full-screen AppUsageActivity
 * and read the AppUsage items from the adapter. The tab lists only the apps that have data. Full
 * screen also lists gamma, marked unsupported, and lets the menu sort by name, in or out and show
 * or hide apps without data.
 */
package com.zalrilio.updownmeter.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalrilio.updownmeter.host.Device;
import com.zalrilio.updownmeter.host.DeviceShadows;
import com.zalrilio.updownmeter.host.Screen;
import com.zalrilio.updownmeter.model.AppUsage;
import com.zalrilio.updownmeterlib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** The apps list, as a tab and full screen, on processes, apps and per-app counters set on the device. */
@RunWith(RobolectricTestRunner.class)
public class AppUsageTest {
	/**
	 * Menu item ids of AppUsageActivity, as Screen.menu expects them.
	 */
	private static final int UPDATE = 1, SORT_BY_NAME = 2, SORT_BY_IN = 3, SORT_BY_OUT = 4, SHOW_UNSUPPORTED = 5, HIDE_UNSUPPORTED = 6;
	/**
	 * Index of the apps tab in MainActivity's tab host, after the interface tabs.
	 */
	private static final int APPS_TAB = 3;
	private final List<RunningAppProcessInfo> _processes = new ArrayList<RunningAppProcessInfo>();
	private Drawable _alphaIcon;

	@Before
	public void runApps() {
		// Runs AsyncTasks inline, so the list is filled before the assertions.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		_alphaIcon = run("alpha", 10001, 300, 900);
		run("Beta", 10002, 500, 20);
		run("delta", 10003, 500, 20);
		// -1 leaves gamma with no counters: it is the app that has no data.
		run("gamma", 10004, -1, -1);
		// The collected processes go to the ActivityManager shadow last, once all four exist.
		shadowOf((ActivityManager) Device.app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(_processes);
	}

	@After
	public void tearDown() {
		com.zalrilio.updownmeter.UpDownMeterApplication.AllowRemoteLogging = false;
	}

	/** An installed app running in its own process; -1 bytes stand for counters the device doesn't keep. */
	private Drawable run(String label, int uid, long inBytes, long outBytes) {
		// Package and process share one lower-cased name, so "Beta" becomes com.example.beta while
		// its label keeps the capital.
		final String name = "com.example." + label.toLowerCase();
		final RunningAppProcessInfo process = new RunningAppProcessInfo(name, uid, new String[] { name });
		// The constructor's second argument is the pid, so uid is set separately; the counters
		// below are keyed by uid.
		process.uid = uid;
		_processes.add(process);
		final PackageInfo packageInfo = new PackageInfo();
		packageInfo.packageName = name;
		packageInfo.applicationInfo = new ApplicationInfo();
		packageInfo.applicationInfo.packageName = name;
		packageInfo.applicationInfo.processName = name;
		packageInfo.applicationInfo.nonLocalizedLabel = label;
		packageInfo.applicationInfo.uid = uid;
		shadowOf(Device.app().getPackageManager()).installPackage(packageInfo);
		// A colour drawable built from the uid gives each app its own icon object, which
		// assertSame can tell apart.
		final Drawable icon = new ColorDrawable(uid);
		shadowOf(Device.app().getPackageManager()).setApplicationIcon(name, icon);
		if (inBytes >= 0)
			DeviceShadows.TrafficStatsShadow.setUidBytes(uid, inBytes, outBytes);
		return icon;
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.appusage_list);
	}

	private static String[] names(Activity activity) {
		final ListAdapter adapter = list(activity).getAdapter();
		final String[] names = new String[adapter.getCount()];
		for (int i = 0; i < names.length; i++)
			names[i] = ((AppUsage) adapter.getItem(i)).getName();
		return names;
	}

	@Test
	public void theAppsTabListsTheRunningAppsWithTheirIconsAndTraffic() throws Exception {
		final MainActivity main = Screen.launch();
		main.getTabHost().setCurrentTab(APPS_TAB);
		Device.idle();
		final Activity tab = main.getLocalActivityManager().getCurrentActivity();
		assertArrayEquals(new String[] { "alpha", "Beta", "delta" }, names(tab));

		final View row = list(tab).getAdapter().getView(0, null, list(tab));
		assertEquals("alpha", Screen.text(row, R.id.appusagelistitem_name));
		// 300 B is shown as 0.3 KiB: 300/1024 is about 0.29, rounded to one decimal; 900 B gives
		// 0.88, shown as 0.9.
		assertEquals("0.3 KiB", Screen.text(row, R.id.appusagelistitem_in));
		assertEquals("0.9 KiB", Screen.text(row, R.id.appusagelistitem_out));
		assertSame(_alphaIcon, ((ImageView) row.findViewById(R.id.appusagelistitem_icon)).getDrawable());

		// Only alpha's in-bytes change, and the screen shows them only after Update reads again:
		// 2048/1024 = 2.0 KiB.
		DeviceShadows.TrafficStatsShadow.setUidBytes(10001, 2048, 900);
		Screen.click(tab, R.id.appusage_btnUpdate);
		assertEquals("2.0 KiB", Screen.text(list(tab).getAdapter().getView(0, null, list(tab)), R.id.appusagelistitem_in));
	}

	@Test
	public void fullscreenSortsByNameInOrOutAndShowsOrHidesAppsWithoutData() throws Exception {
		final MainActivity main = Screen.launch();
		main.getTabHost().setCurrentTab(APPS_TAB);
		Device.idle();
		Screen.click(main.getLocalActivityManager().getCurrentActivity(), R.id.appusage_btnFullscreen);
		final AppUsageActivity apps = Screen.startNext(AppUsageActivity.class);
		// Full screen also lists gamma, the app without counters, after the others.
		assertArrayEquals(new String[] { "alpha", "Beta", "delta", "gamma" }, names(apps));
		// Its row shows the unsupported marker and hides the byte counts.
		final View unsupported = list(apps).getAdapter().getView(3, null, list(apps));
		assertEquals(View.VISIBLE, unsupported.findViewById(R.id.appusagelistitem_unsupported).getVisibility());
		assertEquals(View.GONE, unsupported.findViewById(R.id.appusagelistitem_in).getVisibility());

		Screen.menu(apps, SORT_BY_IN);
		// Sorted by in, highest first: Beta and delta at 500 come before alpha at 300, the tie
		// keeps name order, and gamma without data stays last.
		assertArrayEquals(new String[] { "Beta", "delta", "alpha", "gamma" }, names(apps));
		Screen.menu(apps, SORT_BY_OUT);
		// Sorted by out: alpha at 900 before Beta and delta at 20.
		assertArrayEquals(new String[] { "alpha", "Beta", "delta", "gamma" }, names(apps));
		Screen.menu(apps, HIDE_UNSUPPORTED);
		// Hiding the unsupported apps removes only gamma.
		assertArrayEquals(new String[] { "alpha", "Beta", "delta" }, names(apps));
		DeviceShadows.TrafficStatsShadow.setUidBytes(10003, 500, 5000);
		Screen.menu(apps, UPDATE);
		// After delta's out-bytes rise to 5000 and Update reads again, the out order and the
		// hidden state still apply: delta 5000, alpha 900, Beta 20.
		assertArrayEquals(new String[] { "delta", "alpha", "Beta" }, names(apps));
		Screen.menu(apps, SHOW_UNSUPPORTED);
		Screen.menu(apps, SORT_BY_NAME);
		// Sorting by name ignores case ("Beta" sits between "alpha" and "delta"), and gamma is
		// listed again.
		assertArrayEquals(new String[] { "alpha", "Beta", "delta", "gamma" }, names(apps));
	}
}
