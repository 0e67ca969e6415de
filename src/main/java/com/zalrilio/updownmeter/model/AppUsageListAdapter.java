package com.zalrilio.updownmeter.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrilio.updownmeter.util.UnitHelper;
import com.zalrilio.updownmeterlib.R;

/**
 * ListAdapter for a list of {@link AppUsage} entries.
 *
 */
public class AppUsageListAdapter extends ArrayAdapter<AppUsage> {

	private LayoutInflater _inflater;

	/**
	 * Initializes an instance with given parameters.
	 * @param context Context to run in.
	 * @param textViewResourceId Resource ID of the ListItem Layout of the list.
	 * @param items Array of all {@link AppUsage}s to display in the list.
	 */
	public AppUsageListAdapter(Context context, int textViewResourceId, AppUsage[] items) {
		super(context, textViewResourceId, items);
		_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// reuse the recycled view if available
		View rowView = convertView;
		if(rowView == null){
			rowView = _inflater.inflate(R.layout.appusagelistitem, null);
		}
		
		AppUsage item = getItem(position);
		
		// set properties
		((ImageView)rowView.findViewById(R.id.appusagelistitem_icon)).setImageDrawable(item.getIcon());
		((TextView)rowView.findViewById(R.id.appusagelistitem_name)).setText(item.getName());
		
		// -1 is the unsupported marker, decided by inBytes only.
		long value = item.getInBytes();
		if(value == -1){
			// Both branches set every visibility explicitly, because a recycled row may arrive in
			// the opposite state from a previous item.
			rowView.findViewById(R.id.appusagelistitem_unsupported).setVisibility(View.VISIBLE);
			rowView.findViewById(R.id.appusagelistitem_in).setVisibility(View.GONE);
			rowView.findViewById(R.id.appusagelistitem_in_icon).setVisibility(View.GONE);
			rowView.findViewById(R.id.appusagelistitem_out).setVisibility(View.GONE);
			rowView.findViewById(R.id.appusagelistitem_out_icon).setVisibility(View.GONE);
		}else{
			// This branch restores the traffic views that a recycled row from an unsupported item
			// had hidden.
			rowView.findViewById(R.id.appusagelistitem_unsupported).setVisibility(View.GONE);
			rowView.findViewById(R.id.appusagelistitem_in).setVisibility(View.VISIBLE);
			rowView.findViewById(R.id.appusagelistitem_in_icon).setVisibility(View.VISIBLE);
			rowView.findViewById(R.id.appusagelistitem_out).setVisibility(View.VISIBLE);
			rowView.findViewById(R.id.appusagelistitem_out_icon).setVisibility(View.VISIBLE);
			
			String strValue;
			if(value == -1){
				strValue = "?"; // placeholder
			}else{
				strValue = UnitHelper.getAutoString(value, true);
			}
			((TextView)rowView.findViewById(R.id.appusagelistitem_in)).setText(strValue);
			
			// Out bytes get their own -1 check, since they can be -1 even when in bytes are not.
			value = item.getOutBytes();
			if(value == -1){
				strValue = "?"; // placeholder
			}else{
				strValue = UnitHelper.getAutoString(value, true);
			}
			((TextView)rowView.findViewById(R.id.appusagelistitem_out)).setText(strValue);
		}
		
		return rowView;
	}
}
