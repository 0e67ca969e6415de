/*
 * Simulates what a person does on the app's screens. Each helper acts through the real view,
 * window or dialog and then drains the main looper, so the effects have happened when it returns.
 * launch and startNext build activities with Robolectric's full setup. page selects a tab on
 * MainActivity's TabHost and returns the hosted NetworkInterfaceActivity. row, rowMenu and text
 * read or operate on that page's list, and the dialog helpers always act on the most recent
 * AlertDialog.
 */
package com.zalrilio.updownmeter.host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrilio.updownmeter.activity.MainActivity;
import com.zalrilio.updownmeter.activity.NetworkInterfaceActivity;
import com.zalrilio.updownmeterlib.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** What a person does on the app's screens: menus, tabs, long presses, buttons and dialogs. */
public final class Screen {
	private Screen() {
	}

	public static MainActivity launch() {
		// setup() takes the activity through create, start, post-create, resume and becoming
		// visible.
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Device.idle();
		return main;
	}

	/** Picks an item of the activity's options menu. */
	public static void menu(Activity activity, int itemId) {
		// Goes through the window's options panel, so the activity's onOptionsItemSelected
		// receives the item just as from a tap.
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, itemId, 0);
		Device.idle();
	}

	public static NetworkInterfaceActivity page(MainActivity main, int tab) {
		main.getTabHost().setCurrentTab(tab);
		Device.idle();
		// The cast fails with ClassCastException if the selected tab hosts any other activity.
		return (NetworkInterfaceActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	public static void click(Activity activity, int viewId) {
		activity.findViewById(viewId).performClick();
		Device.idle();
	}

	/** Long-presses a row of an interface page and picks an item of its context menu; false when the item is disabled. */
	public static boolean rowMenu(NetworkInterfaceActivity page, int position, int itemId) {
		final ListView list = (ListView) page.findViewById(R.id.nicpage_discoverable_list);
		// getChildAt counts only rows currently laid out, so position is relative to the first
		// visible row.
		list.showContextMenuForChild(list.getChildAt(position));
		// The window keeps the context menu it just built in mContextMenu; showContextMenuForChild
		// itself does not return it.
		final ContextMenu menu = ReflectionHelpers.getField(page.getWindow(), "mContextMenu");
		// performIdentifierAction returns false for a disabled or missing item, and the item's
		// handler does not run.
		final boolean performed = menu.performIdentifierAction(itemId, 0);
		Device.idle();
		return performed;
	}

	/** A row of an interface page, as its adapter shows it now. */
	public static View row(NetworkInterfaceActivity page, int position) {
		final ListView list = (ListView) page.findViewById(R.id.nicpage_discoverable_list);
		// A null convertView makes the adapter inflate a new row, so the result matches the
		// adapter's data now even if the list has not been laid out again.
		return list.getAdapter().getView(position, null, list);
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static AlertDialog dialog() {
		// Returns the last dialog shown; if none has been shown, the helpers below fail with a
		// NullPointerException.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static String dialogTitle() {
		return shadowOf(dialog()).getTitle().toString();
	}

	public static String dialogMessage() {
		return shadowOf(dialog()).getMessage().toString();
	}

	public static void pressDialog(int button) {
		// button is one of the DialogInterface button constants, such as BUTTON_POSITIVE.
		dialog().getButton(button).performClick();
		Device.idle();
	}

	/** Builds the activity that the last startActivity asked for, as the system would. */
	public static <T extends Activity> T startNext(Class<T> type) {
		// getNextStartedActivity takes the intent off Robolectric's queue, so each started
		// activity can be built only once.
		final Intent intent = shadowOf(Device.app()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The intent is passed to the build, so the new activity sees the same extras the caller
		// sent.
		final T activity = Robolectric.buildActivity(type, intent).setup().get();
		Device.idle();
		return activity;
	}
}
