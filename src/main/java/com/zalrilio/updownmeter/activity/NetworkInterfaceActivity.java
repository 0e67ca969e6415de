/*
 * Shows one network interface's traffic usage, with one list row per usage entry, as a tab inside
 * a parent MainActivity. In onCreate it takes the bandwidth service and the selected tab from the
 * parent, and it registers for service connection changes so that _service stays current. onResume
 * decides which of three panels is visible and wires its button. A long press on a row offers
 * three actions. Setting an alarm goes through AlarmActivity and comes back through
 * onActivityResult. Clearing an alarm calls the service directly, and clearing traffic runs
 * ClearTrafficTask after an OK/Cancel dialog. Each path ends in updateDataSource, which rebuilds
 * the list from the service.
 */
package com.zalrilio.updownmeter.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalrilio.android.feedback.SendFeedbackActivity;
import com.zalrilio.updownmeter.DefaultExceptionHandler;
import com.zalrilio.updownmeter.UpDownMeterApplication;
import com.zalrilio.updownmeter.model.Alarm;
import com.zalrilio.updownmeter.model.AlarmData;
import com.zalrilio.updownmeter.model.NicUsage;
import com.zalrilio.updownmeter.model.NicUsageListAdapter;
import com.zalrilio.updownmeter.model.StorageProvider;
import com.zalrilio.updownmeter.service.BandwidthMeasuringService;
import com.zalrilio.updownmeter.service.BandwidthMeasuringServiceConnection;
import com.zalrilio.updownmeter.service.IBandwidthMeasuringService;
import com.zalrilio.updownmeter.util.Dialog;
import com.zalrilio.updownmeter.util.NetworkInterface;
import com.zalrilio.updownmeterlib.R;

import java.lang.reflect.Array;
import java.util.Date;
import java.util.Map;

public class NetworkInterfaceActivity extends Activity implements BandwidthMeasuringServiceConnection.IOnConnectionChangedListener {

	/**
	 * Cached service binder, or null before binding and after a disconnect. onConnectionChanged
	 * replaces it, and the context menu actions and ClearTrafficTask read it when they run.
	 */
	private IBandwidthMeasuringService _service;
	/**
	 * Chosen once in onCreate from the tab index and never reassigned, so each tab instance stays
	 * bound to one interface.
	 */
	private NetworkInterface _nic;
	private ListView _listView;
	
	/**
	 * Item ids for the row context menu. Each item gets its own click listener, so these ids only
	 * label the items.
	 */
	private final int CONTEXTMENUITEM_SETALARM = 1;
	private final int CONTEXTMENUITEM_CLEARALARM = 2;
	private final int CONTEXTMENUITEM_CLEARTRAFFIC = 3;

	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.networkinterfaceactivitylayout);
        
        _listView = ( ListView ) findViewById( R.id.nicpage_discoverable_list ); 
        _listView.setOnCreateContextMenuListener( new ContextMenuCreator( this ) );
        
        // The activity must be hosted in a MainActivity, because getParent() is cast to it and its
        // service connection and TabHost are used.
        MainActivity main = ( MainActivity ) getParent();
        // This can be null if the service is not bound yet. The listener registered next fills
        // _service in later through onConnectionChanged.
        _service = main.getServiceConnection().getService();
        main.getServiceConnection().addOnConnectionChangedListener( this );
        
        TabHost tabHost = ( TabHost ) main.findViewById( android.R.id.tabhost );
        // The current tab index is used directly as an index into SUPPORTED_INTERFACES, so the tab
        // order must match that array's order.
        _nic = NetworkInterface.SUPPORTED_INTERFACES[ tabHost.getCurrentTab() ];
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Any result other than RESULT_OK, such as a cancelled alarm screen, leaves the alarms
    	// unchanged.
    	if ( resultCode == RESULT_OK ) {
    		// Missing extras fall back to NULL_ARG, or to 0 for the threshold, and are passed to
    		// setAlarm as they are.
    		byte nicId	    = data.getByteExtra( AlarmActivity.EXTRA_NIC, AlarmActivity.NULL_ARG );
    		byte intervalId	= data.getByteExtra( AlarmActivity.EXTRA_INTERVAL, AlarmActivity.NULL_ARG );
    		byte directionId = data.getByteExtra( AlarmActivity.EXTRA_DIRECTION, AlarmActivity.NULL_ARG );
    		long thresholdBytes = data.getLongExtra( AlarmActivity.EXTRA_THRESHOLDBYTES, 0 );
    		
    		if ( _service != null )
    		{
    			try {
    				_service.setAlarm( nicId, intervalId, directionId, thresholdBytes );
    				// Reloading the list makes the new alarm show on its row.
    				updateDataSource( _nic, _service );
				} catch (RemoteException e) {
					UpDownMeterApplication.LogError( e );
				}
    		}
    		else
    			UpDownMeterApplication.LogError( "NetworkInterfaceActivity.onActivityResult: _service == null" );
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	final MainActivity parent = ( MainActivity ) getParent();
    	final boolean available = _nic.isAvailable( this );
    	final boolean readable = _nic.trafficReadable();
    	
    	// Exactly one panel ends up visible. Unavailable shows the first, available and readable
    	// shows the second, and available but not readable shows the third.
    	findViewById( R.id.nicpage_unavailable ).setVisibility( available ? View.GONE : View.VISIBLE ); 
    	findViewById( R.id.nicpage_discoverable ).setVisibility( available && readable ? View.VISIBLE : View.GONE ); 
    	findViewById( R.id.nicpage_undiscoverable ).setVisibility( available && ! readable ? View.VISIBLE : View.GONE ); 
    	
    	if ( available && readable ) {
    		final Button btn = ( Button ) findViewById(R.id.nicpage_discoverable_btnUpdate);
    		// The click listener is set again on every resume and replaces the previous one.
    		btn.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The service is looked up at click time rather than captured, so a reconnect
					// is picked up. The list reloads even if persist threw or the service is
					// disconnected.
					final IBandwidthMeasuringService service = parent.getServiceConnection().getService();
					try {
						if ( service != null )
							service.persist();
					} catch (RemoteException e) {
						UpDownMeterApplication.LogError( e );
					}
					updateDataSource( _nic, service );
				}
    		});
    		
    		// The list is refreshed on every resume. If the service is not bound yet it is
    		// refreshed again when onConnectionChanged reports a connection.
    		updateDataSource( _nic, parent.getServiceConnection().getService() );
    	}
    	
    	if ( available && ! readable ) {
    		final Button btn = ( Button ) findViewById(R.id.nicpage_btnSend);
    		btn.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String title = UpDownMeterApplication.getAppName( NetworkInterfaceActivity.this );
					// The payload is built at click time, so it reflects the interfaces present at
					// that moment.
					SendFeedbackActivity.show( NetworkInterfaceActivity.this, title, getFeedbackPayload( _nic ), true );
				}
			});
    	}
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    }
    
    /**
     * Builds one (usage, alarm) pair for each entry that NicUsage.getUsage returns and installs a
     * fresh adapter. It then writes the counting start date into the header. A RemoteException
     * from any service call aborts the whole refresh and leaves the previous list showing.
     */
    private void updateDataSource( NetworkInterface nic, IBandwidthMeasuringService service ) {
    	// An unsupported interface returns early, so neither the list nor the header is touched.
    	if ( nic == NetworkInterface.UNSUPPORTED_NIC )
    		return;
    	try {
	    	final Pair< NicUsage[], Integer > response = NicUsage.getUsage( nic, service );
	    	final Pair< NicUsage, AlarmData > template = new Pair< NicUsage, AlarmData >( null, null );
	    	// Java cannot create a generic array with new, so the array is made by reflection from
	    	// a Pair's class. Its length matches response.first, which keeps the row positions
	    	// equal to the usage indices.
	    	@SuppressWarnings("unchecked")
			Pair< NicUsage, AlarmData > [] items = ( Pair< NicUsage, AlarmData >[] )Array.newInstance( template.getClass(), response.first.length );
	    	
	    	for ( int index = 0; index < items.length; ++index ) {
	    		NicUsage usage = response.first[ index ];
	    		AlarmData data = null;
	    		// With no service every row gets a null alarm, so "clear alarm" is disabled for
	    		// all rows.
	    		if ( service != null ) {
	    			// Each map value is parsed from its toString() form. For example, a direction
	    			// stored as 1 becomes the string "1", then Byte 1, and is then passed to
	    			// DirectionType.Parse.
	    			Map map = service.getAlarm( nic.getId(), usage.getInterval().Id );
	    			if ( map != null )
	    				data = new AlarmData( nic.getId(),
	    											usage.getInterval(),
	    											Alarm.DirectionType.Parse( Byte.valueOf( map.get( BandwidthMeasuringService.KEY_ALARM_DIRECTION ).toString() ) ),
	    											Long.valueOf( map.get( BandwidthMeasuringService.KEY_ALARM_THRESHOLDBYTES ).toString() ),
	    											Long.valueOf( map.get( BandwidthMeasuringService.KEY_ALARM_LASTTRIGGERED ).toString() ) );
	    		}
	    		items[ index ] = new Pair< NicUsage, AlarmData >( usage, data );
	    	}
	    	
	    	// The row position in the adapter equals the index into items, and the context menu
	    	// uses that position to find the row's pair.
	    	_listView.setAdapter( new NicUsageListAdapter( this, 0, items ) );
	    	// response.second is a day count since the epoch. MILLIS_IN_DAY is a long, so the
	    	// product cannot overflow int.
	    	final Date date = new Date( response.second * StorageProvider.MILLIS_IN_DAY );
	    	((TextView)findViewById( R.id.nicpage_discoverable_header_countingsince_value )).setText( String.format( " %td %tb %tY", date, date, date ) );
    	}
    	catch ( RemoteException rex ) {
    		// The exception is logged as a full stack trace, not just its message.
    		UpDownMeterApplication.LogError( DefaultExceptionHandler.getStackTrace( rex ) );
    	}
    }
    
    /**
     * Returns tag-wrapped lines for app version, device, model, SDK, the selected interface and
     * every available interface name. If any step throws, the result is a single exception element
     * instead of a partial payload.
     */
    private String getFeedbackPayload( NetworkInterface nic ) {
    	String tmpValue = "";
    	try {
    		StringBuilder payload = new StringBuilder();
    		PackageInfo pInfo = getPackageManager().getPackageInfo( getPackageName(), 0 );
    		payload.append( "<version>" + pInfo.versionCode + "</version>\n");
    		payload.append( "<device>" + Build.DEVICE + "</device>\n");
    		payload.append( "<model>" + Build.MODEL + "</model>\n");
    		payload.append( "<sdkversion>" + Build.VERSION.SDK + "</sdkversion>\n");
    		payload.append( "<nic>" + nic.getText( this ) + "</nic>\n");
    		
    		for ( String dir: NetworkInterface.getAvailableInterfaceNames() ) {
    			payload.append( "<nicdir>" + dir + "</nicdir>\n");
    		}
	    	
	    	tmpValue = payload.toString();
    	} 
    	catch (Exception ex) {
    		UpDownMeterApplication.LogError( ex.toString() );
    		tmpValue = "<exception>" + ex.toString() + "</exception>";
		}
		
		return tmpValue;
    }
    
    
    @Override
	public void onConnectionChanged(boolean connected, IBandwidthMeasuringService service) {
		// When connected, the new binder is cached and the list is refreshed. When disconnected,
		// the cache is cleared, and later actions see null until a reconnect.
		if ( connected )
		{
			_service = service;
			// _nic is still null if this callback arrives during onCreate, between registering the
			// listener and reading the tab index.
			if ( _nic != null )
				updateDataSource( _nic, service );
		}
		else
			_service = null;
	}
    
    /**
     * A non-static inner class, so it uses the outer activity's _listView and _nic. _context
     * refers to that same activity and is used for its service, strings and resources.
     */
    private class ContextMenuCreator implements View.OnCreateContextMenuListener {
    	private final NetworkInterfaceActivity _context;

		public ContextMenuCreator( NetworkInterfaceActivity context ) {
			_context = context;
		}

    	@Override
    	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {
    		menu.setHeaderTitle( "" );
    		final MenuItem setAlarmItem = menu.add( Menu.NONE, CONTEXTMENUITEM_SETALARM, 1, R.string.nicpage_contextmenu_set_alarm );
    		final MenuItem clearAlarmItem = menu.add( Menu.NONE, CONTEXTMENUITEM_CLEARALARM, 2, R.string.nicpage_contextmenu_clear_alarm );
    		final MenuItem clearTrafficItem = menu.add( Menu.NONE, CONTEXTMENUITEM_CLEARTRAFFIC, 3, R.string.nicpage_contextmenu_clear_traffic );
    		// The cast relies on the menu being attached to a ListView, which supplies
    		// AdapterContextMenuInfo.
    		final AdapterView.AdapterContextMenuInfo info = ( AdapterView.AdapterContextMenuInfo ) menuInfo;
    		@SuppressWarnings("unchecked")
			final Pair< NicUsage, AlarmData > item = ( Pair< NicUsage, AlarmData > ) _listView.getAdapter().getItem( info.position );
    		
    		setAlarmItem.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					//
					// start alarm activity
					//
					AlarmActivity.show( NetworkInterfaceActivity.this, _context._service, _nic, item.first.getInterval() );
					return true;
				}
			});
    		
    		// "Clear alarm" is offered only for rows that currently have an alarm.
    		clearAlarmItem.setEnabled( item.second != null );
    		clearAlarmItem.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					try {
						_context._service.clearAlarm( _nic.getId(), item.first.getInterval().Id );
					} catch (RemoteException e) {
						UpDownMeterApplication.LogError( e );
					}
					// The list reloads even if the remote clear threw.
					updateDataSource( _nic, _context._service );
					return true;
				}
			});
    		
    		clearTrafficItem.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					CharSequence title = _context.getText( R.string.nicpage_contextmenu_clear_traffic_title );
					CharSequence text = _context.getText( R.string.nicpage_contextmenu_clear_traffic_text );
					// The resource text is a format string: its first placeholder receives the
					// interface name and its second the interval's name.
					text = String.format( text.toString(), 
								 		  _nic.getText( _context ), 
								 		  _context.getString( item.first.getInterval().StringId ) );
					
					Dialog.show( NetworkInterfaceActivity.this, 
							     Dialog.DialogType.OkCancel, 
							     title, 
							     text, new Dialog.ICallback() {
									@Override
									public void onDialogDismissed(Dialog.Result result) {
										// Only OK starts the task. The progress dialog is created
										// here on the UI thread and handed to the task, which
										// dismisses it.
										if ( result.equals( Dialog.Result.Ok ) )
											new ClearTrafficTask( NetworkInterfaceActivity.this,
												 				  _nic.getId(),
												 				  item.first.getInterval().Id,
												 				  ProgressDialog.show( NetworkInterfaceActivity.this,
												 						  			   _context.getText( R.string.dialog_updating_title ),
												 						  			   _context.getText( R.string.dialog_updating_message ) ) ).execute();
									}
							     });
					return true;
				}

			});
    	}
    }
    
	/**
	 * A static nested class that holds the activity explicitly. doInBackground makes the remote
	 * calls on a worker thread, and onPostExecute dismisses the progress dialog and refreshes the
	 * list on the UI thread.
	 */
	private static class ClearTrafficTask extends AsyncTask<Void, Void, Void> {
		private NetworkInterfaceActivity _context;
		private ProgressDialog _progressDialog;
		private byte _nicId;
		private byte _intervalId;

		public ClearTrafficTask( NetworkInterfaceActivity context, byte nicId, byte intervalId, ProgressDialog progressDialog ) {
			_context = context;
			_progressDialog = progressDialog;
			_nicId = nicId;
			_intervalId = intervalId;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				_context._service.clearTraffic( _nicId, _intervalId );
				// Persisting after clearing stores the cleared counts. If clearTraffic throws,
				// persist is skipped.
				_context._service.persist();
			} catch (RemoteException e) {
				UpDownMeterApplication.LogError( e );
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try {
				// An exception from dismiss is logged only at debug level, so the refresh below
				// still runs.
				_progressDialog.dismiss();
			}
			catch ( Exception ex ) {
				UpDownMeterApplication.LogDebug( ex ); // log it and forget it
			}
			// The interface is rebuilt from the stored id rather than read from the activity's
			// _nic.
			_context.updateDataSource( NetworkInterface.GetByID( _nicId ), _context._service );
		}
	}

}
