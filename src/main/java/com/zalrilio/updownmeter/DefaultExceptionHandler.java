/*
 * Uncaught-exception handler that logs the crash's stack trace as an application error and then
 * passes the exception on to the handler it wraps. The static getStackTrace helper formats any
 * Throwable as its message followed by the printed trace, and the application's LogDebug and
 * LogError overloads for Throwable reuse it.
 */
package com.zalrilio.updownmeter;

import android.content.Context;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final Context _context;
	/**
	 * Both paths in uncaughtException call this without a null check, so it must be non-null.
	 */
	Thread.UncaughtExceptionHandler _systemHandler;
	
	public DefaultExceptionHandler(Context context, Thread.UncaughtExceptionHandler systemHandler){
		_context = context;
		_systemHandler = systemHandler;		
	}

    public static String getStackTrace(Throwable e){
        // A null throwable gives the literal text "null" rather than throwing.
        if (e == null){
            return "null";
        }
        StringWriter sw = null;
        PrintWriter pw = null;
        String stackTrace;
        try {
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            // For example, an exception with message "boom" yields "boom: " followed by the whole
            // printStackTrace output.
            pw.print(e.getMessage() + ": ");
            e.printStackTrace(pw);
            pw.flush();
            stackTrace = sw.toString();
        } finally {
            if (sw != null)
                try {sw.close();} catch (IOException ex){}
            if (pw != null)
                pw.close();
        }
        return stackTrace;
    }
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter stackTrace = null;
		PrintWriter printWriter = null;
		
		try {
			try {
				stackTrace = new StringWriter();
				printWriter = new PrintWriter(stackTrace);
				ex.printStackTrace(printWriter);
				printWriter.flush();
				
				UpDownMeterApplication.LogError(stackTrace.toString());
				
			} finally {
				if (stackTrace != null) {try {stackTrace.close();} catch(IOException ex2){}}
				if (printWriter != null) printWriter.close();				
			}
		} catch(Exception e){
			_systemHandler.uncaughtException(Thread.currentThread(), e);
		}
		
		_systemHandler.uncaughtException(thread, ex);
	}	
}
