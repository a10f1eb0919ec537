/*
 * Public static request codes 1 through 24, and wrappers that start runtime permission requests
 * through the support library. The chosen code comes back with the result in the activity's
 * onRequestPermissionsResult.
 */
package com.solbetec.util;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {

    /**
     * These are not final, so they cannot be switch case labels; FileSelectorActivity compares
     * them in an if chain instead.
     */
    public static int requestCode1 = 1;

    public static int requestCode2 = 2;

    public static int requestCode3 = 3;

    public static int requestCode4 = 4;

    public static int requestCode5 = 5;

    public static int requestCode6 = 6;

    public static int requestCode7 = 7;

    public static int requestCode8 = 8;

    public static int requestCode9 = 9;

    public static int requestCode10 = 10;

    public static int requestCode11 = 11;

    public static int requestCode12 = 12;

    public static int requestCode13 = 13;

    public static int requestCode14 = 14;

    public static int requestCode15 = 15;

    public static int requestCode16 = 16;

    public static int requestCode17 = 17;

    public static int requestCode18 = 18;

    public static int requestCode19 = 19;

    public static int requestCode20 = 20;

    public static int requestCode21 = 21;

    public static int requestCode22 = 22;

    public static int requestCode23 = 23;

    public static int requestCode24 = 24;

    /**
     * Starts an ACTION_CALL intent when CALL_PHONE is granted. Until it is, it is asked for
     * instead of calling.
     */
    public static void call(Activity activity, Intent intent) {
        // 0 equals PackageManager.PERMISSION_GRANTED. The request uses code 0, which differs from
        // every requestCodeN here, and the intent is not kept to start after the grant.
        if (ContextCompat.checkSelfPermission(activity, "android.permission.CALL_PHONE") == 0) {
            activity.startActivity(intent);
        } else {
            ActivityCompat.requestPermissions(activity, new String[] {"android.permission.CALL_PHONE"}, 0);
        }
    }

    public static void requestPermission(Activity activity, int requestCode) {
        // The given requestCode is passed through to onRequestPermissionsResult, where
        // FileSelectorActivity matches codes such as requestCode9 and requestCode23.
        ActivityCompat.requestPermissions(
                activity, 
                new String[] {   }, requestCode);
    }

    public static void requestPermissionAlt(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(
                activity, 
                new String[] {   }, requestCode);
    }

    public static void requestPermissionBatch(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(
                activity, 
                new String[] {   }, requestCode);
    }
}
