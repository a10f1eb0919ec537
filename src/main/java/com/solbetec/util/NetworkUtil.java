/*
 * Asks the system's ConnectivityManager for the active network through getActiveNetwork, then
 * turns it into either an availability flag or a short display name. A missing network and one
 * that is present but not connected count the same in both public methods.
 */
package com.solbetec.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The state of the device's active network.
 */
public class NetworkUtil {

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * A short name of the active connection for display: "WIFI", "2G", "3G", "4G", "5G", the
	 * system's type name for anything else, and "无网络" when not connected.
	 */
	public static String getNetworkStateName(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// Checking isConnected matters because an active network can still be connecting, and that
		// must not be shown as WIFI or a mobile generation.
		if (info == null || !info.isConnected()) {
			return "无网络";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "WIFI";
		}
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			// A mobile subtype not listed in these cases skips every return and falls through to
			// the type name below.
			switch (info.getSubtype()) {
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_IDEN:
				case TelephonyManager.NETWORK_TYPE_GSM:
					return "2G";
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
					return "3G";
				case TelephonyManager.NETWORK_TYPE_LTE:
				case TelephonyManager.NETWORK_TYPE_IWLAN:
					return "4G";
				case TelephonyManager.NETWORK_TYPE_NR:
					return "5G";
			}
		}
		// This is reached for connected types other than WIFI and mobile, and for unlisted mobile
		// subtypes.
		return info.getTypeName();
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without the connectivity service the result is null, which both callers treat as no
		// network.
		return manager == null ? null : manager.getActiveNetworkInfo();
	}
}
