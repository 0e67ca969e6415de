package com.zalrilio.android.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Activity to send feedback data to the remote feedback service.
 */
public class SendFeedbackActivity extends Activity {
    
    // intent params
    public static final String KEY = "KEY";
    public static final String PAYLOAD = "PAYLOAD";
    public static final String WAIT_MSG = "WAITMSG";
    public static final String SUCCESS_MSG = "SUCCESS_MSG";
    public static final String ERROR_MSG = "ERROR_MSG";
    public static final String CONFIRM_MSG = "CONFIRM_MSG";
    public static final String CONFIRM_YN = "CONFIRM_YN";
    public static final String PAYLOAD_EDITABLE_YN = "PAYLOAD_EDITABLE_YN";
    public static final String CONFIRM_HEADER_PROPERTIES = "CONFIRM_HEADER_PROPERTIES";
    public static final String CONFIRM_PAYLOAD_PROPERTIES = "CONFIRM_PAYLOAD_PROPERTIES";
    public static final String PENDING_HEADER_PROPERTIES = "PENDING_HEADER_PROPERTIES";
    public static final String RESULT_PROPERTIES = "RESULT_PROPERTIES";
    
    private static final String URL_STRING = "http://feedback-service.example/feedbackp";
    
    /**
     * Created in sendFeedback() and dismissed by SendFeedbackTask once transmit() returns.
     */
    private ProgressDialog _progressDialog;
    
    static class SendFeedbackTask extends AsyncTask<String, Void, Boolean> 
    { 
        private final SendFeedbackActivity _context;
        
        public SendFeedbackTask(SendFeedbackActivity context) {
            _context = context;
        }
        
        protected Boolean doInBackground(String... data)
        { 
            // Params must be exactly key then payload. Any other count throws on the background
            // thread before anything is sent.
            if (data.length != 2) 
                throw new RuntimeException("whats with dem params?!");
            
            boolean result = transmit(data[0], data[1]);

            // A null context comes from transmitAsync(), where no progress dialog exists to
            // dismiss.
            if (_context != null)
                _context._progressDialog.dismiss();
            
            return result;
         }
         
         protected void onPostExecute(Boolean result)
         {
             if (_context != null)
             {
                 // The caller sees RESULT_OK on success and RESULT_FIRST_USER on any failure,
                 // including non-201 answers.
                 _context.setResult(result ? RESULT_OK : RESULT_FIRST_USER);
                 
                 String s = result ? SUCCESS_MSG : ERROR_MSG;
                 // The text comes from the launching intent's extras, so it is whatever Options
                 // carried at show() time.
                 String msg = _context.getIntent().getStringExtra(s);
                
                 AlertDialog dlg = new AlertDialog.Builder(_context).create();  
                 
                 // The activity finishes only when this dialog's button is pressed.
                 dlg.setButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        _context.finish();
                        
                    } });  
                 
                 dlg.setMessage(msg);
                 dlg.show();
             }
         }
    }
    
    /**
     * Shows an activity to transmit a key - value pair to the feedback service
     * @param cx context
     * @param key
     * @param payload
     * @param confirm show confirmation activity? default 'true'
     */
    public static void show(Context cx, String key, String payload, boolean confirm )
    {
        Options options = new Options(cx);
        
        options.confirm = confirm;
        
        show(cx, key, payload, options);
    }

    /**
     * Shows an activity to transmit a key - value pair to the feedback service
     * @param cx context
     * @param key
     * @param payload
     * @param waitMsg message will be shown while transmission is pending
     * @param successMsg message will be shown if transmission was successful
     * @param errorMsg message will be shown if transmission failed
     */
    public static void show(Context cx, String key, String payload, String waitMsg, String successMsg, String errorMsg)
    {
        // Confirmation is off here, so the empty confirm message is never displayed.
        Options options = new Options(waitMsg, successMsg, errorMsg, "", false, false);

        show(cx, key, payload, options);
    }
    /**
     * Shows an activity to transmit a key - value pair to the feedback service
     * @param cx context
     * @param key
     * @param payload
     * @param waitMsg message will be shown while transmission is pending
     * @param successMsg message will be shown if transmission was successful
     * @param errorMsg message will be shown if transmission failed
     * @param confirm show confirmation activity?
     */
    public static void show(Context cx, String key, String payload, String waitMsg, String successMsg, String errorMsg, boolean confirm)
    {
        // Uses the default header resource as the confirmation text. Confirmation follows the
        // caller's flag.
        Options options = new Options(waitMsg, successMsg, errorMsg, cx.getString(R.string.sendfeedback_header), confirm, false);
        
        show(cx, key, payload, options);
    }
    /**
     * Shows an activity to transmit a key - value pair to the feedback service
     * @param cx context
     * @param key
     * @param payload
     * @param waitMsg message will be shown while transmission is pending
     * @param successMsg message will be shown if transmission was successful
     * @param errorMsg message will be shown if transmission failed
     * @param confirmHeaderMsg message will be shown above key and payload text
     */
    public static void show(Context cx, String key, String payload, String waitMsg, String successMsg, String errorMsg, String confirmHeaderMsg)
    {
        // Always shows the confirmation screen, with the payload read-only.
        Options options = new Options(waitMsg, successMsg, errorMsg, confirmHeaderMsg, true, false);
        
        show(cx, key, payload, options);
    }
    /**
     * Shows an activity to transmit a key - value pair to the feedback service
     * @param cx context
     * @param key
     * @param payload
     * @param options {@link Options configuration}
     */
    public static void show(Context cx, String key, String payload, Options options)
    {
        Intent i = new Intent(cx, SendFeedbackActivity.class);

        i.putExtra(KEY, key);
        i.putExtra(PAYLOAD, payload);
        i.putExtra(WAIT_MSG, options.waitMessage);
        i.putExtra(SUCCESS_MSG, options.successMessage);
        i.putExtra(ERROR_MSG, options.errorMessage);
        i.putExtra(CONFIRM_MSG, options.confirmMessage);
        // Always written, so the Options default of true applies. onCreate() falls back to false
        // only when the extra is missing.
        i.putExtra(CONFIRM_YN, options.confirm);
        i.putExtra(PAYLOAD_EDITABLE_YN, options.payloadEditable);
        
        // Each property bundle is put only when set. onCreate() gets null for a missing bundle and
        // skips styling that widget.
        if (options.confirmHeaderProperties != null)
            i.putExtra(CONFIRM_HEADER_PROPERTIES, options.confirmHeaderProperties);
        
        if (options.confirmPayloadProperties != null)
            i.putExtra(CONFIRM_PAYLOAD_PROPERTIES, options.confirmPayloadProperties);
        
        if (options.pendingHeaderProperties != null)
            i.putExtra(PENDING_HEADER_PROPERTIES, options.pendingHeaderProperties);
        
        if (options.resultProperties != null)
            i.putExtra(RESULT_PROPERTIES, options.resultProperties);

        cx.startActivity(i);
    }

    /**
     * Sends a key -> payload pair to the feedback service
     * @param key
     * @param payload
     * @return true if the service answered with HTTP 201
     */
    public static boolean transmit(String key, String payload) {
        
        // Declared outside the try so the finally block can close it on every path.
        DataOutputStream out = null;
        
        try 
        { 
            // create url connection
            URL url = new URL(URL_STRING);
            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);

            // create data string
            String data = String.format("key=%s&payload=%s", URLEncoder.encode(key), URLEncoder.encode(payload));
            
            // send data via socket
            out = new DataOutputStream(con.getOutputStream());

            // writeBytes keeps only the low byte of each char. That is enough here because
            // URL-encoded text is plain ASCII.
            out.writeBytes(data); // data is url encoded
            out.flush();
            
            // and wait for feedback; closing the response frees the connection
            con.getInputStream().close();
            
            Log.d("c.p.a.feedback", "feedback-service response: " + con.getResponseCode());
            
            // Only 201 counts as success, so a 200 answer still returns false. Error statuses make
            // getInputStream() throw and end in the catch.
            return con.getResponseCode() == HttpURLConnection.HTTP_CREATED; 
        }
        catch(Exception e)
        {
            // Every failure, from URL creation to reading the response, is logged and reported as
            // false.
            Log.e("c.p.a.feedback", "transmit error", e);
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    // A failing close is ignored so it cannot replace the result already decided.
                    out.close();
                } catch (Exception e) 
                {
                }
            }
        }
        
        // Reached only after an exception.
        return false;
    }
    
    /**
     * Send key -> payload pair to the feedback service asynchronously, suppressing progress dialogs and activity communication
     * (like activity result)
     * @param key
     * @param payload
     */
    public static void transmitAsync(String key, String payload) {
        // With a null activity, onPostExecute does nothing: no result is set and no message is
        // shown.
        SendFeedbackTask asyncTask =new SendFeedbackTask(null);
        asyncTask.execute(key, payload);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        final Intent i = getIntent();
        
        final String key = i.getStringExtra(KEY);
        final String payload = i.getStringExtra(PAYLOAD);
                
        // Without the flag, no layout is set and sending starts at once under the progress dialog.
        if (i.getBooleanExtra(CONFIRM_YN, false))
        {
            setContentView(R.layout.sendfeedback_confirm);
            
            TextView tv = (TextView)findViewById(R.id.sendfeedback_header);
            
            tv.setText(i.getStringExtra(CONFIRM_MSG));
            
            // Properties are applied after setText, so a bundle key naming a text setter overrides
            // the confirmation message.
            Bundle bundle = i.getBundleExtra(CONFIRM_HEADER_PROPERTIES);
            
            if (bundle  != null)
                setProperties(bundle, tv);
            
            final boolean editablePayload = i.getBooleanExtra(PAYLOAD_EDITABLE_YN, false);
            
            final TextView tvPayloadReadOnly = (TextView)findViewById(R.id.sendfeedback_confirm_payload_readonly);
            final EditText etPayloadReadWrite = (EditText)findViewById(R.id.sendfeedback_confirm_payload_readwrite);
            
            // Exactly one of the two payload widgets is visible, chosen by the editable flag.
            tvPayloadReadOnly.setVisibility(editablePayload ? View.GONE : View.VISIBLE);
            etPayloadReadWrite.setVisibility(editablePayload ? View.VISIBLE : View.GONE);
            
            if (editablePayload)
            {
                etPayloadReadWrite.setText(payload);
                
                bundle = i.getBundleExtra(CONFIRM_PAYLOAD_PROPERTIES);
                
                if (bundle  != null)
                    setProperties(bundle, etPayloadReadWrite); 
            }
            else
            {
                tvPayloadReadOnly.setText(payload);
                
                bundle = i.getBundleExtra(CONFIRM_PAYLOAD_PROPERTIES);
                
                if (bundle  != null)
                    setProperties(bundle, tvPayloadReadOnly); 
            }
            
            findViewById(R.id.sendfeedback_btncancel).setOnClickListener(new View.OnClickListener() {
                
                public void onClick(View v) {
                    finish();
                }
            });
            
            findViewById(R.id.sendfeedback_btnsend).setOnClickListener(new View.OnClickListener() {
                
                public void onClick(View v) {
                    // The editable text is read at click time, so the user's edits are what get
                    // sent. Otherwise the original payload is sent.
                    sendFeedback(key, editablePayload ? etPayloadReadWrite.getText().toString() : payload, i.getStringExtra(WAIT_MSG)); 
                }
            });
        }
        else
        {
            sendFeedback(key, payload, i.getStringExtra(WAIT_MSG));
        }
    }
    
    /**
     * Applies each bundle entry to the widget by reflection. A key that fails is logged and
     * skipped, and the remaining keys are still tried.
     */
    private void setProperties(Bundle bundle, View v)
    {
        Log.d("com.zalrilio.android.feedback.SendFeedbackActivity", "setProperties(): " + v.getClass().getSimpleName());
        
        if (bundle != null)
        {
            for (String property : bundle.keySet()) 
            { 
                Log.d("com.zalrilio.android.feedback.SendFeedbackActivity", String.format("trying %s -> %s", property, bundle.get(property)));
                
                try
                {
                    boolean processed = false;
                    
                    try 
                    {
                        // getDeclaredField looks only at the widget's own runtime class, not at
                        // inherited fields.
                        Field f = v.getClass().getDeclaredField(property);
                        
                        f.set(v, bundle.get(property));
                        processed = true;
                    }
                    catch (java.lang.NoSuchFieldException ex)
                    {
                        Log.d("com.zalrilio.android.feedback.SendFeedbackActivity", "no such field");
                    }
                    
                    if (!processed)
                    {
                        // getMethods() lists public methods, including inherited ones.
                        Method[] methods = v.getClass().getMethods();
                        
                        for (Method m : methods) {
                            if (m.getName().equals(property)) {
                                // The first public method with this name wins, whatever its
                                // overloads. It is called with the single bundle value, so a
                                // mismatched signature throws and is logged below.
                                m.invoke(v, bundle.get(property));
                                processed = true;
                                break;
                            }
                        }
                    }
                    
                    if (!processed)
                        Log.d("com.zalrilio.android.feedback.SendFeedbackActivity", "no such method");
                }
                catch (Exception e)
                {
                    Log.d("com.zalrilio.android.feedback.SendFeedbackActivity", e.toString());
                }
            }
        }
    }

    private void sendFeedback(final String key, final String payload, String waitMsg )
    {
         // show progress dialog, start async task, close progress dialog and display result dialog, close activity on dialog close
         _progressDialog = ProgressDialog.show(this, "", waitMsg);
         
         // The task keeps this activity so it can dismiss the dialog, set the result and finish.
         SendFeedbackTask asyncTask = new SendFeedbackTask(this);

         asyncTask.execute(key, payload);
    }
}
