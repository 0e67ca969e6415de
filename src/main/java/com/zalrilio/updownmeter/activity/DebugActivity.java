/*
 * Provides test buttons that throw an uncaught exception, send a text dump of the database, fill
 * the database with random traffic, ask the measuring service to persist, and pick and run a
 * TaskerIntent task. The service is bound through the application context in onCreate and unbound
 * in onDestroy. _service is set by the connection callbacks and stays null until binding
 * completes. The task picker returns its result in onActivityResult, which puts it in the text
 * field that the run button reads.
 */
package com.zalrilio.updownmeter.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalrilio.android.feedback.SendFeedbackActivity;
import com.zalrilio.updownmeter.DefaultExceptionHandler;
import com.zalrilio.updownmeter.UpDownMeterApplication;
import com.zalrilio.updownmeter.model.AlarmData;
import com.zalrilio.updownmeter.model.Database;
import com.zalrilio.updownmeter.model.NicUsage;
import com.zalrilio.updownmeter.model.StorageProvider;
import com.zalrilio.updownmeter.model.Traffic;
import com.zalrilio.updownmeter.service.BandwidthMeasuringService;
import com.zalrilio.updownmeter.service.IBandwidthMeasuringService;
import com.zalrilio.updownmeter.util.NetworkInterface;
import com.zalrilio.updownmeterlib.R;

import java.util.Locale;
import java.util.Random;

import net.dinglisch.android.tasker.TaskerIntent;

public class DebugActivity extends Activity
{
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected, so every use must check
	 * it first.
	 */
	private IBandwidthMeasuringService _service;

    private ServiceConnection _serviceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
		{
            _service = IBandwidthMeasuringService.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName className)
		{
        	_service = null;
        }
    };

	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
		getApplicationContext().bindService(new Intent(this, BandwidthMeasuringService.class), _serviceConnection, Context.BIND_AUTO_CREATE);
        setContentView(R.layout.debug);

        Button btn = (Button) findViewById(R.id.debug_btnException);
        btn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				// Thrown on the UI thread from the click handler and not caught here, so it
				// reaches the default uncaught exception handler.
				throw new RuntimeException("Test Exception");
			}
		});

		btn = (Button) findViewById(R.id.debug_btnSendDb);
        btn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				Database db = new Database(DebugActivity.this);
				StringBuilder sb = new StringBuilder();
				sb.append("## DB DUMP ##\n");
				sb.append("# TRAFFIC #\n");
				// Each traffic row becomes one quoted, comma-separated line of day, interface id,
				// incoming bytes and outgoing bytes. Locale.ENGLISH keeps this formatting
				// independent of the device locale.
				for (Traffic traffic : db.getTraffic())
				{
					sb.append(String.format(Locale.ENGLISH, "'%s', '%s', '%s', '%s'\n", traffic.Day, traffic.NetworkInterfaceId, traffic.InBytes, traffic.OutBytes));
				}

				sb.append("\n# ALARMS #\n");
				for (NetworkInterface nic : NetworkInterface.SUPPORTED_INTERFACES)
				{
					// Looks up one alarm for each supported interface and each interval. Pairs
					// with no alarm return null and are left out of the dump.
					for (NicUsage.Interval interval : NicUsage.Interval.values())
					{
						AlarmData a = db.getAlarm(nic.getId(), interval.Id);
						if (a != null)
						{
							sb.append(String.format("'%d', '%d', '%d', '%d'\n", a.NetworkInterfaceId, a.Interval.Id, a.Direction.Id, a.ThresholdBytes));
						}
					}
				}

				UpDownMeterApplication.LogDebug("DebugActivity.onCreate() sb.toString()");

				// The alert text depends only on whether transmit reports success.
				UpDownMeterApplication.Alert(DebugActivity.this, SendFeedbackActivity.transmit("UpDownMeter", sb.toString()) ? "DB sent successfully" : "Error while sending DB");
			}
		});

		btn = (Button) findViewById(R.id.debug_populateDb);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					Database db = new Database(DebugActivity.this);
					int today = StorageProvider.millisToDays(System.currentTimeMillis());
					Random rnd = new Random();
					// Writes 61 days, from today back to today minus 60, for both WIFI and MOBILE,
					// each with random in and out counts from 0 to 999,999,999 bytes. Any failure
					// is logged and reported with an alert.
					for (int i = 0; i <= 60; i++)
					{
						db.storeTraffic(NetworkInterface.WIFI.getId(), today - i, rnd.nextInt(1000000000), rnd.nextInt(1000000000));
						db.storeTraffic(NetworkInterface.MOBILE.getId(), today - i, rnd.nextInt(1000000000), rnd.nextInt(1000000000));
					}
					UpDownMeterApplication.Alert(DebugActivity.this, "Great Success!");
				}
				catch (Exception ex)
				{
					UpDownMeterApplication.LogDebug(ex);
					UpDownMeterApplication.Alert(DebugActivity.this, "I dont like!");
				}
			}
		});

		btn = (Button) findViewById(R.id.debug_persist);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Covers a press before binding completes or after the service disconnects.
				if (_service == null)
				{
					UpDownMeterApplication.Alert(DebugActivity.this, "service unbound");
					return;
				}
				try
				{
					// The integer returned by the service is shown unchanged in the alert.
					int result = _service.persist();
					UpDownMeterApplication.Alert(DebugActivity.this, "great success!: " + result);
				}
				catch (RemoteException rex)
				{
					UpDownMeterApplication.Alert(DebugActivity.this, "i dont like!: " + rex.getMessage());
					UpDownMeterApplication.LogError(DefaultExceptionHandler.getStackTrace(rex));
				}
			}
		});

		btn = (Button) findViewById(R.id.debug_btnSetTasker);
        btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = TaskerIntent.getTaskSelectIntent();
				// Uses request code 0, which onActivityResult does not check.
				startActivityForResult(intent, 0);
			}
		});

		btn = (Button) findViewById(R.id.debug_btnExecTasker);
        btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Runs the task that was picked with the select button.
				sendBroadcast(new TaskerIntent(((TextView) findViewById(R.id.debug_txtTasker)).getText().toString()));
			}
		});
    }

	@Override
	protected void onDestroy()
	{
		// The binding made in onCreate goes with the screen.
		getApplicationContext().unbindService(_serviceConnection);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		TextView txt = (TextView) findViewById(R.id.debug_txtTasker);
		// Any returned intent fills the field, whatever the result code. A null intent leaves the
		// previous text in place.
		if (data != null)
		{
			txt.setText(data.getDataString());
		}
	}

	class ExceptionTask extends AsyncTask<Void, Void, Void>
    {
        @Override
		protected Void doInBackground(Void... params)
        {
			throw new RuntimeException("Test Exception");
		}
    }
}
