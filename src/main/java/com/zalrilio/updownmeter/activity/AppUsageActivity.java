/*
 * Shows network byte counts for running apps in a list that the user can sort by name, incoming
 * bytes or outgoing bytes, and filter to hide unsupported apps. Menu selections update the two
 * state fields and the enabled state of the menu items, then call updateDataSource.
 * updateDataSource shows a progress dialog and runs UpdateTask, which queries and sorts usage in
 * the background. The task then hands an adapter to the list on the UI thread and dismisses the
 * dialog. updateDataSource is static so the tab version of this screen can reuse the same load
 * with fixed settings.
 */
package com.zalrilio.updownmeter.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.zalrilio.updownmeter.UpDownMeterApplication;
import com.zalrilio.updownmeter.model.AppUsage;
import com.zalrilio.updownmeter.model.AppUsageListAdapter;
import com.zalrilio.updownmeter.util.ChainedComparator;
import com.zalrilio.updownmeterlib.R;

import java.util.Arrays;
import java.util.Comparator;

public class AppUsageActivity extends Activity
{
	/**
	 * The three sort ids double as the values of _sortBy and as the cases UpdateTask switches on,
	 * so all menu ids must stay distinct.
	 */
	private static final int MENUITEM_UPDATE = Menu.FIRST;
	/**
	 * Package-visible so AppUsageTabActivity can request name order.
	 */
	static final int MENUITEM_SORT_BY_NAME = Menu.FIRST + 1;
	private static final int MENUITEM_SORT_BY_IN = Menu.FIRST + 2;
	private static final int MENUITEM_SORT_BY_OUT = Menu.FIRST + 3;
	private static final int MENUITEM_SHOW_UNSUPPORTED = Menu.FIRST + 4;
	private static final int MENUITEM_HIDE_UNSUPPORTED = Menu.FIRST + 5;
	
	/**
	 * Reverses the natural Long order by multiplying by -1 so larger byte counts come first: for
	 * 500 and 200 bytes compareTo gives 1, negated to -1, which places the 500-byte app ahead.
	 */
	private static final Comparator<AppUsage> IN_DESC_COMPARATOR = new Comparator<AppUsage>()
	{
		@Override
		public int compare(AppUsage object1, AppUsage object2)
		{
			return Long.valueOf(object1.getInBytes()).compareTo(Long.valueOf(object2.getInBytes())) * -1; 
		}
	};

	/**
	 * Lower-cases both names so ordering ignores case, e.g. "browser" sorts before "Camera".
	 */
	private static final Comparator<AppUsage> NAME_ASC_COMPARATOR = new Comparator<AppUsage>()
	{
		@Override
		public int compare(AppUsage object1, AppUsage object2)
		{
			return object1.getName().toLowerCase().compareTo(object2.getName().toLowerCase()); 
		}
	};

	private static final Comparator<AppUsage> OUT_DESC_COMPARATOR = new Comparator<AppUsage>()
	{
		@Override
		public int compare(AppUsage object1, AppUsage object2)
		{
			return Long.valueOf(object1.getOutBytes()).compareTo(Long.valueOf(object2.getOutBytes())) * -1; 
		}
	};

	/**
	 * Each byte comparator is combined with the name comparator through ChainedComparator, passed
	 * in that order.
	 */
	private static final Comparator<AppUsage> IN_NAME_COMPARATOR = new ChainedComparator<AppUsage>(IN_DESC_COMPARATOR, NAME_ASC_COMPARATOR);
	private static final Comparator<AppUsage> OUT_NAME_COMPARATOR = new ChainedComparator<AppUsage>(OUT_DESC_COMPARATOR, NAME_ASC_COMPARATOR);

	private ListView _listView = null;
	MenuItem _menuItemUpdate;
	MenuItem _menuItemSortByName;
	MenuItem _menuItemSortByIn;
	MenuItem _menuItemSortByOut;
	MenuItem _menuItemShowUnsupported;
	MenuItem _menuItemHideUnsupported;

	/**
	 * The starting state, with unsupported apps shown and sorted by name, matches the items
	 * disabled in onCreateOptionsMenu, so change both together.
	 */
	private boolean _showUnsupported = true;
	private int _sortBy = MENUITEM_SORT_BY_NAME;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appusage);
		_listView = (ListView)findViewById(R.id.appusage_list);
		updateDataSource(AppUsageActivity.this, _listView, _sortBy, _showUnsupported);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		_menuItemUpdate = menu.add(Menu.NONE, MENUITEM_UPDATE, Menu.NONE + 1, this.getText(R.string.menuitem_update));
		_menuItemSortByName = menu.add(Menu.NONE, MENUITEM_SORT_BY_NAME, Menu.NONE + 2, this.getText(R.string.menuitem_sort_by_name));
		_menuItemSortByIn = menu.add(Menu.NONE, MENUITEM_SORT_BY_IN, Menu.NONE + 3, this.getText(R.string.menuitem_sort_by_incoming));
		_menuItemSortByOut = menu.add(Menu.NONE, MENUITEM_SORT_BY_OUT, Menu.NONE + 4, this.getText(R.string.menuitem_sort_by_outgoing));
		// Show and hide share group 1, apart from the update and sort items.
		_menuItemShowUnsupported = menu.add(1, MENUITEM_SHOW_UNSUPPORTED, Menu.NONE + 5, this.getText(R.string.menuitem_show_unsupported));
		_menuItemHideUnsupported = menu.add(1, MENUITEM_HIDE_UNSUPPORTED, Menu.NONE + 6, this.getText(R.string.menuitem_hide_unsupported));

		// The item for the current choice is disabled, so the menu reflects the active sort and
		// filter.
		_menuItemSortByName.setEnabled(false);
		_menuItemShowUnsupported.setEnabled(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == MENUITEM_HIDE_UNSUPPORTED)
		{
			_showUnsupported = false;
			_menuItemHideUnsupported.setEnabled(false);
			_menuItemShowUnsupported.setEnabled(true);
		}
		else if (id == MENUITEM_SHOW_UNSUPPORTED)
		{
			_showUnsupported = true;
			_menuItemHideUnsupported.setEnabled(true);
			_menuItemShowUnsupported.setEnabled(false);
		}
		else if (id != MENUITEM_UPDATE)
		{
			// Any id other than show, hide or update is taken as a sort choice. The update item
			// changes no state and only reaches the reload below.
			_sortBy = id;
			_menuItemSortByName.setEnabled(id != MENUITEM_SORT_BY_NAME);
			_menuItemSortByIn.setEnabled(id != MENUITEM_SORT_BY_IN);
			_menuItemSortByOut.setEnabled(id != MENUITEM_SORT_BY_OUT);
		}
		// Every selection, including the update item, starts a fresh load with the current
		// settings.
		updateDataSource(AppUsageActivity.this, _listView, _sortBy, _showUnsupported);
		return true;
	}

	static void updateDataSource(Context context, ListView listView, int sortBy, boolean showUnsupported)
	{
		// The dialog is shown on the caller's thread before the task starts and is handed to the
		// task, which dismisses it when done.
		ProgressDialog dlg = ProgressDialog.show(context, context.getText(R.string.dialog_updating_title), context.getText(R.string.dialog_updating_message));
		new UpdateTask(sortBy, showUnsupported, dlg, listView).execute();
	}

	/**
	 * Keeps the settings passed at launch, so later menu changes do not affect a load already
	 * running.
	 */
	private static class UpdateTask extends AsyncTask<Void, Void, AppUsageListAdapter>
	{
		private int _sortBy;
		private boolean _showUnsupported;
		private ProgressDialog _progressDialog;
		private ListView _listView;

		UpdateTask(int sortBy, boolean showUnsupported, ProgressDialog progressDialog, ListView listView)
		{
			_sortBy = sortBy;
			_showUnsupported = showUnsupported;
			_progressDialog = progressDialog;
			_listView = listView;
		}

		@Override
		protected AppUsageListAdapter doInBackground(Void... params)
		{
			// Runs off the UI thread. The query uses the application context, while the adapter
			// below is built with the list's own context.
			AppUsage[] appUsage = AppUsage.getUsageForRunningApps(_listView.getContext().getApplicationContext(), _showUnsupported);
			Comparator<AppUsage> sorter = null;
			switch (_sortBy)
			{
				case MENUITEM_SORT_BY_NAME:
					sorter = NAME_ASC_COMPARATOR;
					break;
				case MENUITEM_SORT_BY_IN:
					sorter = IN_NAME_COMPARATOR;
					break;
				case MENUITEM_SORT_BY_OUT:
					sorter = OUT_NAME_COMPARATOR;
					break;
			}
			Arrays.sort(appUsage, sorter);
			return new AppUsageListAdapter(_listView.getContext(), 0, appUsage);
		}

		@Override
		protected void onPostExecute(AppUsageListAdapter result)
		{
			_listView.setAdapter(result);

			try
			{
				// Dismissal errors are logged and swallowed, so the adapter set above stays in
				// place even if the dialog can no longer be dismissed.
				_progressDialog.dismiss();
			}
			catch (Exception ex)
			{
				UpDownMeterApplication.LogDebug(ex);
			}
        }
	}
}
