/*
 * A runner rather than a check: it feeds this machine's real traffic into Robolectric's mobile
 * counters, lets the app run for a few seconds, and then prints the main screen as text. The
 * counters are set once before MainActivity is built and then every half second while loopback
 * data is written. Each time they are set to the difference from the totals read at the start, so
 * the app sees them begin near zero and grow.
 */
package com.zalrilio.updownmeter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zalrilio.updownmeter.activity.MainActivity;
import com.zalrilio.updownmeterlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Starts the app on Robolectric's device (README: mvn -q test -Dtest=StartApp) and prints what its
 * screen shows. The device's mobile counters are this machine's own interface totals, counted from
 * the start; a little loopback traffic during the run makes sure they move.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	/**
	 * Run time in seconds; the loop ticks twice a second, so 5 gives 10 writes of 64 KiB.
	 */
	private static final int SECONDS = 5;

	@Test
	public void run() throws Exception {
		// Baseline totals; every later counter value is measured against these.
		final long[] base = readInterfaceTotals();
		// Set before the activity is built, because counters that were never set answer -1 and the
		// page would then show the interface as unreadable.
		updateMobileCounters(base);
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the main looper's pending work so that the activity's startup tasks finish.
		shadowOf(Looper.getMainLooper()).idle();

		// Port 0 picks a free port; a backlog of 1 is enough for the single client below.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			final Thread sink = startSink(server);
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
				final OutputStream out = socket.getOutputStream();
				for (int tick = 0; tick < SECONDS * 2; tick++) {
					// Loopback traffic is counted in /proc/net/dev, so each 64 KiB write moves the
					// totals that the next update reads.
					out.write(new byte[64 * 1024]);
					out.flush();
					Thread.sleep(500);
					updateMobileCounters(base);
				}
			}
			// Closing the client socket makes the sink's read return -1, so join returns.
			sink.join();
		}

		final Activity page = main.getLocalActivityManager().getCurrentActivity();
		// Pressing Update makes the page read the counters again before anything is printed.
		page.findViewById(R.id.nicpage_discoverable_btnUpdate).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		print(main, page);
	}

	/**
	 * Prints the app name, the tab labels with the current tab in brackets, and then whichever of
	 * the page's three panels is visible; for the readable panel it prints each usage row as
	 * interval, in, out and alarm columns.
	 */
	private static void print(MainActivity main, Activity page) {
		System.out.println();
		System.out.println("=== " + ((TextView) main.findViewById(R.id.main_appname)).getText() + " ===");
		final TabWidget tabs = main.getTabWidget();
		final StringBuilder labels = new StringBuilder("Tabs:");
		for (int i = 0; i < tabs.getTabCount(); i++) {
			final TextView title = (TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title);
			labels.append(i == main.getTabHost().getCurrentTab() ? " [" + title.getText() + "]" : " " + title.getText());
		}
		System.out.println(labels);
		if (page.findViewById(R.id.nicpage_unavailable).getVisibility() == View.VISIBLE)
			System.out.println(((TextView) page.findViewById(R.id.nicpage_unavailable)).getText());
		if (page.findViewById(R.id.nicpage_undiscoverable).getVisibility() == View.VISIBLE)
			printTexts((ViewGroup) page.findViewById(R.id.nicpage_undiscoverable));
		if (page.findViewById(R.id.nicpage_discoverable).getVisibility() == View.VISIBLE) {
			System.out.println("Counting since:" + ((TextView) page.findViewById(R.id.nicpage_discoverable_header_countingsince_value)).getText());
			final ListView list = (ListView) page.findViewById(R.id.nicpage_discoverable_list);
			final ListAdapter adapter = list.getAdapter();
			System.out.println(String.format("%-8s %12s %12s   %s", "", "in", "out", "alarm"));
			for (int i = 0; i < adapter.getCount(); i++) {
				// Builds each row straight from the adapter with no recycled view, instead of
				// reading the ListView's children.
				final View row = adapter.getView(i, null, list);
				System.out.println(String.format("%-8s %12s %12s   %s", text(row, R.id.nicusagelistitem_interval), text(row, R.id.nicusagelistitem_in),
						text(row, R.id.nicusagelistitem_out), text(row, R.id.nicusagelistitem_alarm)));
			}
		}
		System.out.println();
	}

	private static void printTexts(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++)
			if (group.getChildAt(i) instanceof TextView)
				System.out.println(((TextView) group.getChildAt(i)).getText());
	}

	private static CharSequence text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText();
	}

	/**
	 * Reads and throws away everything the client writes, so the writes never stall on a full
	 * socket buffer; any failure ends the thread with a RuntimeException.
	 */
	private static Thread startSink(final ServerSocket server) {
		final Thread sink = new Thread(() -> {
			try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
				final byte[] buffer = new byte[8192];
				while (in.read(buffer) != -1) {
				}
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		});
		sink.start();
		return sink;
	}

	/** Received and sent bytes of all of this machine's interfaces, from /proc/net/dev. */
	private static long[] readInterfaceTotals() throws Exception {
		// Index 0 holds received bytes and index 1 sent bytes, summed over all interfaces
		// including loopback.
		final long[] totals = new long[2];
		final List<String> lines = Files.readAllLines(Paths.get("/proc/net/dev"));
		// The first two lines of /proc/net/dev are column headers.
		for (String line : lines.subList(2, lines.size())) {
			// After the interface name and its colon, field 0 is received bytes and field 8 is
			// transmitted bytes; for example "lo: 1234 10 0 0 0 0 0 0 5678 ..." adds 1234 and
			// 5678.
			final String[] fields = line.substring(line.indexOf(':') + 1).trim().split("\\s+");
			totals[0] += Long.parseLong(fields[0]);
			totals[1] += Long.parseLong(fields[8]);
		}
		return totals;
	}

	/**
	 * Sets the shadow's mobile counters to the traffic counted since the baseline.
	 */
	private static void updateMobileCounters(long[] base) throws Exception {
		final long[] now = readInterfaceTotals();
		// The difference is narrowed to int for the setter, so it stays exact only while it is
		// below 2^31 bytes.
		ShadowTrafficStats.setMobileRxBytes((int) (now[0] - base[0]));
		ShadowTrafficStats.setMobileTxBytes((int) (now[1] - base[1]));
	}
}
