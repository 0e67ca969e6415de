/*
 * Binds each pair of interface usage and optional alarm to a list row that shows the interval, the
 * received and sent byte counts, and an alarm summary. When an alarm exists and the progress
 * preference is on, a bar shows what share of the alarm threshold the counted traffic has used.
 * Byte counts equal to NicUsage.SERVICE_NOT_READY are shown as "?".
 */
package com.zalrilio.updownmeter.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrilio.updownmeter.util.UnitHelper;
import com.zalrilio.updownmeterlib.R;

import java.util.Date;

public class NicUsageListAdapter extends ArrayAdapter<Pair<NicUsage, AlarmData>>
{
	private final LayoutInflater _inflater;
	private final SharedPreferences _preferences;
	private final Context _context;

	public NicUsageListAdapter(Context context, int textViewResourceId, Pair<NicUsage, AlarmData>[] values)
	{
		super(context, textViewResourceId, values);
		_context = context;
		_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final View view;
		// A recycled row is reused as is, so every view below must be set on each call, or stale
		// values from an earlier position would remain.
		if (convertView == null)
			view = _inflater.inflate(R.layout.nicusagelistitem, null);
		else
			view = convertView;

		// The second element of the pair is the alarm and may be null; the usage is checked
		// separately.
		final NicUsage usage = getItem(position).first;
		if (usage == null)
			return null;

		((TextView)view.findViewById(R.id.nicusagelistitem_interval)).setText(usage.getInterval().StringId);
		((TextView)view.findViewById(R.id.nicusagelistitem_in)).setText(usage.InBytes == NicUsage.SERVICE_NOT_READY ? "?" : UnitHelper.getAutoString(usage.InBytes, true));
		((TextView)view.findViewById(R.id.nicusagelistitem_out)).setText(usage.OutBytes == NicUsage.SERVICE_NOT_READY ? "?" : UnitHelper.getAutoString(usage.OutBytes, true));
		final AlarmData data = getItem(position).second;
		// The preference defaults to true when it has never been set.
		final boolean isProgressEnabled = _preferences.getBoolean(_context.getString(R.string.pref_alarm_progressbar_key), true);

		final ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.nicusagelistitem_progress);
		// GONE rather than INVISIBLE, so the hidden bar takes no space in the row.
		progressBar.setVisibility(isProgressEnabled && data != null ? View.VISIBLE : View.GONE);

		final CharSequence alarmDescription;
		if (data == null)
			alarmDescription = _context.getText(R.string.niclistitem_alarm_description_noneset);
		else
		{
			final Date triggered = new Date(data.LastTriggered);

			// Arguments fill the format in order: threshold text, direction text, then last
			// trigger; a LastTriggered of 0 means never, otherwise it prints the two-digit day of
			// month, abbreviated month name and four-digit year.
			alarmDescription = String.format(_context.getText(R.string.niclistitem_alarm_description).toString()
				, UnitHelper.getAutoString(data.ThresholdBytes, true)
				, data.Direction.getText(_context)
				, data.LastTriggered == 0 ? _context.getText(R.string.niclistitem_alarm_never_triggered) : String.format("%td %tb %tY", triggered, triggered, triggered)
				);

			if (isProgressEnabled)
			{
				// A maximum of 100 makes the progress value a percentage.
				progressBar.setMax(100);

				float accumulatedTraffic = 0;

				// Sum counts both directions, In and Out count one each; for example, with a
				// threshold of 1000, InBytes 250 and OutBytes 500, Sum gives 750, In 250 and Out
				// 500.
				if (data.Direction.equals(Alarm.DirectionType.In) || data.Direction.equals(Alarm.DirectionType.Sum))
					accumulatedTraffic += usage.InBytes;

				if (data.Direction.equals(Alarm.DirectionType.Out) || data.Direction.equals(Alarm.DirectionType.Sum))
					accumulatedTraffic += usage.OutBytes;

				// Capping at the threshold keeps the bar at most 100%, even when traffic has
				// passed the threshold.
				accumulatedTraffic = Math.min(data.ThresholdBytes, accumulatedTraffic);

				// With a zero threshold the cap forces the sum to 0, so the check returns 0 before
				// any 0/0 division; otherwise 750 of 1000 gives round(0.75 * 100) = 75.
				progressBar.setProgress(accumulatedTraffic == 0 ? 0 : Math.round((accumulatedTraffic / data.ThresholdBytes) * 100));
			}
		}

		((TextView)view.findViewById(R.id.nicusagelistitem_alarm)).setText(alarmDescription);

		return view;
	}
}
