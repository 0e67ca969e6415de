package com.zalrilio.android.feedback;

import android.content.Context;
import android.os.Bundle;

/**
 * Describes behavior and options for the feedback form.
 */
public class Options {

    
    /**
     * Message shown during the transmission of the feedback data
     */
    public String waitMessage;
    
    /**
     * Message shown if the transmission was successful
     */
    public String successMessage;
    
    /**
     * Message shown if the transmission failed
     */
    public String errorMessage;
    
    /**
     * Confirmation message when confirming the transmission
     */
    public String confirmMessage;
    /**
     * Show the confirmation activity
     */
    public boolean confirm = true;
    
    /**
     * Allow the modification of the payload text; the edited text is what gets sent
     */
    public boolean payloadEditable = false;
    
    /**
     * TextView properties that will be set on the header of the confirm activity. Each bundle key is
     * first tried as a declared field of the widget, then as the name of a public method that is
     * invoked with the bundle value.
     */
    public Bundle confirmHeaderProperties;
    
    /**
     * Used to set properties on the confirm activities payload TextView or EditText widget
     */
    public Bundle confirmPayloadProperties;

    /**
     * Used to set properties on the pending activities TextView widget
     */
    public Bundle pendingHeaderProperties;
    
    /**
     * Used to set properties on the result activities TextView widget
     */
    public Bundle resultProperties;
    
    /**
     * Create an options instance containing the default strings from res
     * @param context context will be used to access resources strings 
     */
    public Options(Context context) {
        // Fills the four messages from the library's string resources. The flags keep their field
        // defaults, so confirmation is on and the payload is read-only.
        waitMessage = context.getString(R.string.sendfeedback_result_pending);
        successMessage = context.getString(R.string.sendfeedback_result_ok);
        errorMessage = context.getString(R.string.sendfeedback_result_error);
        confirmMessage = context.getString(R.string.sendfeedback_header);
    }
    
    /**
     * Create an options instance with given messages
     * @param waitMessage
     * @param successMessage
     * @param errorMessage
     * @param confirmMessage
     */
    public Options(String waitMessage, String successMessage, String errorMessage, String confirmMessage)
    {
        // Messages are stored as given, with no null check. A null message travels into the intent
        // extras and is shown as an empty dialog text.
        this.waitMessage = waitMessage;
        this.successMessage = successMessage;
        this.errorMessage = errorMessage;
        this.confirmMessage = confirmMessage;
    }
    
    /**
     * Create an options instance with given messages and confirmation option flags
     * @param waitMessage
     * @param successMessage
     * @param errorMessage
     * @param confirmMessage
     * @param confirm
     * @param payloadEditable
     */
    public Options(String waitMessage, String successMessage, String errorMessage, String confirmMessage, boolean confirm, boolean payloadEditable)
    {
        // Messages are set by the chained constructor first, then these flags overwrite the field
        // defaults. The property bundles stay null, so show() adds no styling extras.
        this(waitMessage, successMessage, errorMessage, confirmMessage);
        this.confirm = confirm;
        this.payloadEditable = payloadEditable;
    }
}
