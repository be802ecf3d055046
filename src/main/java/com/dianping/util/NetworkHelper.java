/*
 * Classifies the device's active connection as wifi, 2g, 3g, 4g or unknown. getNetworkTypeName
 * asks getNetworkType for a numeric class. getNetworkType reads the active network from the
 * connectivity service and, for mobile links, the radio technology from the telephony service.
 * Both services are fetched lazily from the stored context and then cached.
 */
package com.dianping.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkHelper {
    private ConnectivityManager connectivityManager;
    private TelephonyManager telephonyManager;
    private Context context;

    public NetworkHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns null if the lookup throws or yields nothing; in that case the lookup is retried on
     * the next call.
     */
    protected ConnectivityManager getConnectivityManager() {
        if(connectivityManager == null) {
            try {
                connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            } catch (Exception e) {

            }

        }
        return connectivityManager;
    }

    protected TelephonyManager getTelephonyManager() {
        if(telephonyManager == null) {
            try {
                telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            } catch (Exception e) {

            }
        }
        return telephonyManager;
    }

    /**
     * getNetworkType only returns 0 to 4, so one of these five names is always chosen.
     */
    public String getNetworkTypeName() {
        String typeName = "";
        int type = getNetworkType();
        switch (type) {
            case 1:
                typeName = "wifi";
                break;
            case 2:
                typeName = "2g";
                break;
            case 3:
                typeName = "3g";
                break;
            case 4:
                typeName = "4g";
                break;
            case 0:
                typeName = "unknown";
                break;
        }
        return typeName;
    }

    /**
     * Codes: 0 unknown, 1 wifi, and 2 to 4 for 2g, 3g and 4g. Anything not matched, including
     * other connection types and unlisted mobile technologies, stays 0.
     */
    private int getNetworkType() {
        int type = 0;
        ConnectivityManager connectivityManager = getConnectivityManager();
        if(connectivityManager != null) {
            try {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if(networkInfo!=null) {
                    switch(networkInfo.getType()) {
                        case ConnectivityManager.TYPE_WIFI:
                            type = 1;
                            break;
                        case ConnectivityManager.TYPE_MOBILE:
                            // If the telephony service is unavailable, this call throws
                            // NullPointerException, and the catch below leaves the result at 0.
                            switch(getTelephonyManager().getNetworkType()) {
                                case TelephonyManager.NETWORK_TYPE_1xRTT:
                                case TelephonyManager.NETWORK_TYPE_CDMA:
                                case TelephonyManager.NETWORK_TYPE_EDGE:
                                case TelephonyManager.NETWORK_TYPE_GPRS:
                                case 11: // iDEN
                                    type = 2;
                                    break;

                                // Example: an active mobile network reporting NETWORK_TYPE_HSPA
                                // gives 3, which getNetworkTypeName turns into "3g".
                                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                case TelephonyManager.NETWORK_TYPE_HSDPA:
                                case TelephonyManager.NETWORK_TYPE_HSPA:
                                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                case TelephonyManager.NETWORK_TYPE_HSUPA:
                                case TelephonyManager.NETWORK_TYPE_UMTS:
                                case 14: // eHRPD
                                case 15: // HSPA+
                                    type = 3;
                                    break;

                                case TelephonyManager.NETWORK_TYPE_LTE:
                                    type = 4;
                                    break;
                            }
                            break;

                    }
                }
            } catch (Exception ex) {
                // Exceptions are printed, and the code found so far, normally 0, is returned.
                ex.printStackTrace();
            }
        }
        return type;
    }

}
