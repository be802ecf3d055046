/*
 * Answers whether a network is reachable and classifies the active connection as a small number.
 * System services are looked up lazily and cached per instance, and every failure falls back to
 * false or 0 instead of throwing.
 */
package com.dianping.monitor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkHelper {
	private Context context;
	private ConnectivityManager connectivityManager;
	private TelephonyManager telephonyManager;
	public NetworkHelper(Context context) {
		this.context = context;
	}

	/**
	 * Static, so it needs no instance; it returns false for a null context, for no active network
	 * and on any exception.
	 */
	public static boolean isNetworkAvailable(Context context) {
		if (context != null) {
			try {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = cm.getActiveNetworkInfo();
				if (networkInfo != null) {
					return networkInfo.isAvailable();
				}
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Cached after the first successful lookup; a failed lookup leaves it null and is tried again
	 * on the next call.
	 */
	protected ConnectivityManager getConnectivityManager() {
		if (connectivityManager == null) {
			try {
				connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			} catch (Exception e) {
			}
		}
		return connectivityManager;
	}

	protected TelephonyManager getTelephonyManager() {
		if (telephonyManager == null) {
			try {
				telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			} catch (Exception e) {
			}
		}
		return telephonyManager;
	}

	/**
	 * 0: unknown, 1: wifi, 2: 2G, 3: 3G, 4: 4G
	 */
	public int getNetworkType() {
		int networkType = 0;
		ConnectivityManager cm = getConnectivityManager();
		if(cm != null) {
			try {
				NetworkInfo networkInfo = cm.getActiveNetworkInfo();
				if (networkInfo != null) {
					// Connection types other than mobile and wifi leave the result at 0.
					switch (networkInfo.getType()) {
					case ConnectivityManager.TYPE_MOBILE:
						TelephonyManager tm = getTelephonyManager();
						// Subtypes not listed keep 0. If the telephony lookup returned null, this
						// call throws and is caught, which also gives 0.
						switch (tm.getNetworkType()) {
						case TelephonyManager.NETWORK_TYPE_GPRS:
						case TelephonyManager.NETWORK_TYPE_EDGE:
						case TelephonyManager.NETWORK_TYPE_CDMA:
						case 7:
						case 11:
							networkType = 2;
							break;
						case 3:
						case 5:
						case 6:
						case 8:
						case 9:
						case 10:
						case 12:
						case 14:
						case 15:
							networkType = 3;
							break;
						case 13:
							networkType = 4;
							break;
						}
						break;
					case ConnectivityManager.TYPE_WIFI:
						networkType = 1;
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return networkType;
	}

}
