/*
 * Screen for creating or replacing an alarm on one network interface and interval. The static show
 * method asks the bound measuring service for an existing alarm. It packs the interface id, the
 * interval id and, if an alarm exists, its direction id and threshold into the launch intent.
 * onCreate fills four spinners and the threshold field from those extras. On OK the entry is
 * validated and converted to bytes, and an overwrite is confirmed if an alarm already existed. The
 * values then go back to the caller as a RESULT_OK intent that uses the same extra keys.
 */
package com.zalrilio.updownmeter.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Pair;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrilio.updownmeter.UpDownMeterApplication;
import com.zalrilio.updownmeter.model.Alarm;
import com.zalrilio.updownmeter.model.NicUsage;
import com.zalrilio.updownmeter.service.BandwidthMeasuringService;
import com.zalrilio.updownmeter.service.IBandwidthMeasuringService;
import com.zalrilio.updownmeter.util.Dialog;
import com.zalrilio.updownmeter.util.NetworkInterface;
import com.zalrilio.updownmeter.util.TextWrapper;
import com.zalrilio.updownmeter.util.UnitHelper;
import com.zalrilio.updownmeterlib.R;

import java.util.Map;

public class AlarmActivity extends Activity {
	public static final String EXTRA_NIC = "EXTRA_NIC";
	public static final String EXTRA_INTERVAL = "EXTRA_INTERVAL";
	public static final String EXTRA_DIRECTION = "EXTRA_DIRECTION";
	public static final String EXTRA_THRESHOLDBYTES = "EXTRA_THRESHOLDBYTES";
	/**
	 * Sentinel for absent byte extras. Passing it as the direction marks that no alarm exists,
	 * because the replace check compares the direction with it.
	 */
	public static final byte NULL_ARG = -1;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarmlayout);
        
        Intent intent = getIntent();
		// Interface and interval ids default to NULL_ARG. If no adapter item matches, those
		// spinners keep their first entry.
		final byte nicId = intent.getByteExtra(EXTRA_NIC, NULL_ARG);
		final byte intervalId = intent.getByteExtra(EXTRA_INTERVAL, NULL_ARG);
		byte directionId = intent.getByteExtra(EXTRA_DIRECTION, NULL_ARG);
		// The threshold defaults to 0 and is shown only when an existing alarm is being replaced.
		long thresholdbytes = intent.getLongExtra(EXTRA_THRESHOLDBYTES, 0);
		UpDownMeterApplication.LogDebug(String.format("AlarmActivity.onCreate(): nic %d, interval %d, directionId %d, thresholdbytes %d", nicId, intervalId, directionId, thresholdbytes));
		
		// Any direction id other than NULL_ARG means show() found an alarm. That switches on the
		// prefilling of direction and threshold and the overwrite prompt.
		final boolean willReplaceExistingAlarm = directionId != NULL_ARG;
		
		Spinner spnNic = (Spinner)findViewById(R.id.alarm_spnNic);
        ArrayAdapter<TextWrapper<NetworkInterface>> adapterNic = new ArrayAdapter<TextWrapper<NetworkInterface>>(this, android.R.layout.simple_spinner_item,
        		TextWrapper.WrapArray(NetworkInterface.SUPPORTED_INTERFACES, new TextWrapper.IToTextConverter<NetworkInterface>() {
					@Override
					public CharSequence toText(NetworkInterface value) {
						return value.getText(AlarmActivity.this);
					}
				}));
        adapterNic.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnNic.setAdapter(adapterNic);
        // Linear search over the adapter. The loop does not stop at a match, so if several items
        // matched, the last one would be selected.
        for (int i = 0; i < adapterNic.getCount(); i++){
        	if (adapterNic.getItem(i).Value.getId() == nicId){
        		spnNic.setSelection(i, false);
        	}
        }
        
		Spinner spnInterval = (Spinner)findViewById(R.id.alarm_spnInterval);
        ArrayAdapter<TextWrapper<NicUsage.Interval>> adapterInterval = new ArrayAdapter<TextWrapper<NicUsage.Interval>>(this, android.R.layout.simple_spinner_item,
        		TextWrapper.WrapArray(NicUsage.Interval.values(), new TextWrapper.IToTextConverter<NicUsage.Interval>() {
					@Override
					public CharSequence toText(NicUsage.Interval value) {
						// Only these three intervals get a label; any other value gets null as its
						// text.
						switch (value){
							case Today:
								return getText(R.string.alarm_interval_daily);
							case Month:
								return getText(R.string.alarm_interval_monthly);
							case Total:
								return getText(R.string.alarm_interval_total);
							default:
								return null;
						}
					}
				}));
        adapterInterval.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnInterval.setAdapter(adapterInterval);
        for (int i = 0; i < adapterInterval.getCount(); i++){
        	if (adapterInterval.getItem(i).Value.Id == intervalId){
        		spnInterval.setSelection(i, false);
        	}
        }
        
        final Spinner spnDirection = (Spinner)findViewById(R.id.alarm_spnDirection);
        ArrayAdapter<TextWrapper<Alarm.DirectionType>> adapterDirection = new ArrayAdapter<TextWrapper<Alarm.DirectionType>>(this, android.R.layout.simple_spinner_item,
        		TextWrapper.WrapArray(Alarm.DirectionType.values(), new TextWrapper.IToTextConverter<Alarm.DirectionType>() {
					@Override
					public CharSequence toText(Alarm.DirectionType value) {
						return value.getText(AlarmActivity.this);
					}
				}));
        adapterDirection.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnDirection.setAdapter(adapterDirection);
        if (willReplaceExistingAlarm){
	        for (int i = 0; i < adapterDirection.getCount(); i++){
	        	if (adapterDirection.getItem(i).Value.Id == directionId){
	        		spnDirection.setSelection(i, false);
	        	}
	        }
        }

		final Spinner spnThresholdUnit = (Spinner)findViewById(R.id.alarm_spnThresholdUnit);
		ArrayAdapter<TextWrapper<UnitHelper.Unit>> adapterThresholdUnit = new ArrayAdapter<TextWrapper<UnitHelper.Unit>>(this, android.R.layout.simple_spinner_item,
				TextWrapper.WrapArray(
						new UnitHelper.Unit[]{ UnitHelper.Unit.Byte, UnitHelper.Unit.KibiByte, UnitHelper.Unit.MebiByte, UnitHelper.Unit.GibiByte },
						new TextWrapper.IToTextConverter<UnitHelper.Unit>() {
							@Override
							public CharSequence toText(UnitHelper.Unit value) {
								return UnitHelper.getString(value);
							}
						}));
		adapterThresholdUnit.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnThresholdUnit.setAdapter(adapterThresholdUnit);
		if (willReplaceExistingAlarm){
            EditText txtThresholdBytes = (EditText)findViewById(R.id.alarm_txtThresholdBytes);
            // The helper returns a unit paired with a count. The count fills the text field and
            // the loop below selects the matching unit.
            Pair<UnitHelper.Unit, Long> result = UnitHelper.getGreatestPossibleUnitWithoutRemainder(thresholdbytes, true);
            txtThresholdBytes.setText(String.valueOf(result.second));

			// If the returned unit is not one of the four offered, the unit spinner stays on its
			// first entry, Byte.
			for (int i = 0; i < adapterThresholdUnit.getCount(); i++){
				UnitHelper.Unit unit = adapterThresholdUnit.getItem(i).Value;
				if (unit.equals(result.first)){
					spnThresholdUnit.setSelection(i, false);
				}
			}
		}
		
		final Button btnCancel = (Button)findViewById(R.id.alarm_btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel returns RESULT_CANCELED with no data intent, so the caller gets nothing
				// to save.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		final Button btnOk = (Button)findViewById(R.id.alarm_btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The field is looked up again here because the variable in onCreate exists only
				// inside the replace branch.
				TextView txtThresholdBytes = (TextView)findViewById(R.id.alarm_txtThresholdBytes);				
				final long thresholdBytes;

				// Validation
				if (txtThresholdBytes.getText().length() == 0){
					// An empty field stops here with a message and leaves the screen open for
					// correction.
					Dialog.show(AlarmActivity.this, Dialog.DialogType.Ok, "Missing entry", "No threshold entered", null);
					return;						
				}

				// Parsing and unit conversion share one catch. A non-numeric entry, a number
				// outside the long range or any exception from getBytes all show the same message
				// and keep the screen open.
				try {
					long value = Long.parseLong(txtThresholdBytes.getText().toString());
					@SuppressWarnings("unchecked")
					TextWrapper<UnitHelper.Unit> unitTextWrapper = (TextWrapper<UnitHelper.Unit>)spnThresholdUnit.getSelectedItem();
					UnitHelper.Unit unit = unitTextWrapper.Value;
					thresholdBytes = unit.getBytes(value);
				} catch (Exception ex){
					Dialog.show(AlarmActivity.this, Dialog.DialogType.Ok, "Invalid entry", "Entered threshold too big", null);
					return;
				}

				// When replacing, saving waits for the confirm dialog; choosing cancel there
				// leaves the screen open with the entries unchanged.
				if (willReplaceExistingAlarm){
					Dialog.show(AlarmActivity.this, Dialog.DialogType.OkCancel, "Overwrite?", "Existing alarm will be overwritten. Continue?", new Dialog.ICallback() {
						@Override
						public void onDialogDismissed(Dialog.Result dialogResult) {
							if (dialogResult == Dialog.Result.Ok){
								saveAndFinish(nicId, intervalId, spnDirection, spnThresholdUnit, thresholdBytes);
							}							
						}
					});
				} else {
					saveAndFinish(nicId, intervalId, spnDirection, spnThresholdUnit, thresholdBytes);
				}				
			}
		});		
    }
	
	/**
	 * The interface and interval ids returned are the ones passed in at launch. Only the direction
	 * is taken from a spinner, and the threshold arrives already converted to bytes.
	 */
	private void saveAndFinish(byte nicId, byte intervalId, final Spinner spnDirection, final Spinner spnThresholdUnit, long thresholdBytes) {
		@SuppressWarnings("unchecked")
		TextWrapper<Alarm.DirectionType> directionTextWrapper = (TextWrapper<Alarm.DirectionType>)spnDirection.getSelectedItem();
		Alarm.DirectionType direction = directionTextWrapper.Value;						

		Intent data = new Intent();
		data.putExtra(AlarmActivity.EXTRA_NIC, nicId);
		data.putExtra(AlarmActivity.EXTRA_INTERVAL, intervalId);
		// The direction goes back as its byte Id, the same form show() writes, so the caller can
		// read every field back with getByteExtra and getLongExtra.
		data.putExtra(AlarmActivity.EXTRA_DIRECTION, direction.Id);
		data.putExtra(AlarmActivity.EXTRA_THRESHOLDBYTES, thresholdBytes);									
		setResult(RESULT_OK, data);
		finish();
    }
    
    @SuppressWarnings("unchecked")
	public static void show(final Activity context, IBandwidthMeasuringService service, NetworkInterface nic, NicUsage.Interval interval){
		Intent intent = new Intent(context, AlarmActivity.class);
		intent.putExtra(AlarmActivity.EXTRA_NIC, nic.getId());
		intent.putExtra(AlarmActivity.EXTRA_INTERVAL, interval.Id);
		
		try {
			// The service returns null when there is no alarm, or a map whose values are read
			// through toString and parsed again. They therefore need only print as a valid byte
			// and a valid long.
			Map result = service.getAlarm(nic.getId(), interval.Id);
			if (result != null){					
				intent.putExtra(AlarmActivity.EXTRA_DIRECTION, Byte.valueOf(result.get(BandwidthMeasuringService.KEY_ALARM_DIRECTION).toString()));
				intent.putExtra(AlarmActivity.EXTRA_THRESHOLDBYTES, Long.valueOf(result.get(BandwidthMeasuringService.KEY_ALARM_THRESHOLDBYTES).toString()));
			} else {
				// Marks the no-alarm case explicitly; onCreate would read the same value if the
				// extra were absent.
				intent.putExtra(AlarmActivity.EXTRA_DIRECTION, AlarmActivity.NULL_ARG);
			}
		} catch (RemoteException e) {
			// A remote failure is only logged. The activity still opens without a direction extra,
			// so it behaves as if a new alarm were being created.
			UpDownMeterApplication.LogError(e);
		}
		context.startActivityForResult(intent, 0);
	}
}
