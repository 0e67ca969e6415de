/*
 * Declares a custom permission name as a string constant for use in code.
 */
package com.zalrilio.updownmeter;

public final class Manifest {	
    public static final class permission {		
		public static final String PERMISSION_RUN_TASKS = "net.dinglisch.android.tasker.PERMISSION_RUN_TASKS"; 
	}
}
