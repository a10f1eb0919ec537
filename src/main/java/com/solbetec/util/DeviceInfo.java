/*
 * Passes the device brand, model and SDK level to String.format for a description.
 */
package com.solbetec.util;

import android.os.Build;

public class DeviceInfo {

    
    public static String describeDevice() {
        
        return String.format("", Build.BRAND + "|" + Build.MODEL,  Build.VERSION.SDK_INT);
    }
    
}
