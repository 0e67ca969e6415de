/*
 * Holds build-wide constants and a check that tells the pro edition apart by comparing the
 * application package name with a fixed string.
 */
package com.zalrilio.updownmeter;

import android.content.Context;
import android.os.Build;

public final class Environment {
	private Environment(){
		
	}
	
	public static final boolean DEBUGMODE = true;
	public static final int VERSION = 16;
    public static final boolean IS_EMULATOR = android.os.Build.PRODUCT.equals("sdk");

    public static boolean isPro(Context context){
        return context.getApplicationContext().getPackageName().equals("com.zalrilio.updownmeterpro");
    }
}
