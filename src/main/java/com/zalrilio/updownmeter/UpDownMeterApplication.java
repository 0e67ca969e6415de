/*
 * Application object that acts as the app's logging hub and as the lazy owner of shared services.
 * The static Log methods write to logcat. Error-level messages may also be sent remotely with
 * device details, when remote logging is switched on and IS_EMULATOR is false. The instance
 * getters create the preferences, the notifier and the storage provider on first use and cache
 * them. The storage provider needs the notifier, which in turn is built from the preferences.
 */
package com.zalrilio.updownmeter;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalrilio.android.feedback.SendFeedbackActivity;
import com.zalrilio.updownmeter.model.Database;
import com.zalrilio.updownmeter.model.IStorageProvider;
import com.zalrilio.updownmeter.model.MemoryStorageProvider;
import com.zalrilio.updownmeter.model.PersistableStorageProvider;
import com.zalrilio.updownmeter.service.Notifier;
import com.zalrilio.updownmeterlib.R;

import java.util.Date;

public class UpDownMeterApplication extends Application {    
    private Notifier _notifier;
    public static final String LOGTAG = "UpDownMeter";
    private static final int LOGLEVEL = Log.DEBUG;
    private static final int REMOTE_LOGLEVEL = Log.ERROR;
    /**
     * Off by default. It is volatile so that a change made on one thread is seen by logging calls
     * on other threads.
     */
    public static volatile boolean AllowRemoteLogging = false;
    public static String EXCEPTIONKEY = LOGTAG + " Exception";

    private SharedPreferences _prefs;
	private PersistableStorageProvider _storageProvider;

    /**
     * Shows a message with a single OK button. The button's listener is empty because the neutral
     * button already dismisses the dialog. The context must be able to host a dialog, such as an
     * Activity.
     */
    public static void Alert(Context context, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
	
	public static String getAppName(Context context){
		return context.getString(Environment.isPro(context) ? R.string.app_name_pro : R.string.app_name_free);
	}
    
    public static void Log(int level, String text){
        try {
            // LOGLEVEL is DEBUG, so VERBOSE messages are dropped and every higher level reaches
            // logcat, prefixed with the local time.
            if (level >= LOGLEVEL)
                Log.println(level, LOGTAG, new Date().toLocaleString() + ": " + text);
            
            // Only ERROR and above qualify for remote transmission. The payload is a few tags with
            // the version, device, model and SDK level, followed by the text.
            if (level >= REMOTE_LOGLEVEL && AllowRemoteLogging && !Environment.IS_EMULATOR){               
                SendFeedbackActivity.transmitAsync(EXCEPTIONKEY,
                        "<version>" + Environment.VERSION + "</version>\n" +
                        "<device>" + android.os.Build.DEVICE + "</device>\n" +
                        "<model>" + android.os.Build.MODEL + "</model>\n" +
                        "<sdkversion>" + android.os.Build.VERSION.SDK + "</sdkversion>\n" +
                        text);
            }
        } catch (Exception e){
            // Any exception raised while logging is written to logcat and swallowed here, so it
            // does not reach the caller.
            Log.e(LOGTAG, "UpDownMeterApplication.Log", e);
        }
    }
    
    public static void LogDebug(String text){
        Log(Log.DEBUG, text);
    }

    public static void LogDebug(String format, Object... args) {
        // The formatting happens before Log's try block, so a malformed format string throws in
        // the caller.
        LogDebug(String.format(format, args));
    }
    
    public static void LogDebug(Throwable t){
        LogDebug(DefaultExceptionHandler.getStackTrace(t));
    }
    
    public static void LogError(String text){
        Log(Log.ERROR, text);
    }
    
    public static void LogError(Throwable t){
        LogError(DefaultExceptionHandler.getStackTrace(t));
    }

    public static void LogInfo(String text){
        Log(Log.INFO, text);
    }
	
	public Notifier getNotifier(){
		// Built from this application and its default preferences, which are themselves created on
		// demand.
		if (_notifier == null)
			_notifier = new Notifier(this, getSharedPreferences());
		
		return _notifier;
	}
	
	public PersistableStorageProvider getStorageProvider(){
		// Built once on first call: an in-memory provider wrapped in a persistable one backed by
		// the database and the notifier.
		if (_storageProvider == null){
			IStorageProvider transientStorageProvider = new MemoryStorageProvider(this);
			_storageProvider = new PersistableStorageProvider(transientStorageProvider, new Database(this), getNotifier(), true);
		}
		
		return _storageProvider;
	}
	
	public SharedPreferences getSharedPreferences(){
		if (_prefs == null)
			_prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		return _prefs;
	}
}
