/*
 * Reports the state of the device's active network through ConnectivityManager: its type, a rough
 * speed figure and whether mobile data is roaming. Each getter queries the active network afresh,
 * so results reflect the moment of the call. Each getter treats a missing or disconnected network
 * as its own sentinel value.
 */
package com.e1c.mobile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.annotation.Keep;

class InternetConnectionInformationImpl
{
	public ConnectivityManager connectivityManager;
	
	@Keep
	public InternetConnectionInformationImpl() 
	{
		// App.sActivity must be set before construction. The manager is fetched once here and
		// reused by every getter.
		connectivityManager = (ConnectivityManager)App.sActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	/**
	 * Returns -1 when there is no active network or it is not connected. Otherwise it returns the
	 * ConnectivityManager type constant, such as TYPE_WIFI or TYPE_MOBILE.
	 */
	@Keep
	public int getInternetConnectionType() 
	{
		NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return -1;
        }
		
		return network.getType();
	}
	
	/**
	 * Returns 0 when there is no connected active network, so 0 means both "offline" and "unknown
	 * type".
	 */
	@Keep
	public int getExpectedConnectionSpeed() 
	{
		NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return 0;
        }
		
		int connType = network.getType();
		int connSubType = network.getSubtype();
		
		// Rough speed estimate by connection type and mobile subtype
		int networkSpeed = 0;
		// Any type that is neither Wi-Fi nor mobile, such as Ethernet, keeps 0.
		if (connType == ConnectivityManager.TYPE_WIFI) {
            networkSpeed = 2000;
        }
		else if (connType == ConnectivityManager.TYPE_MOBILE) {
			switch (connSubType) {
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				networkSpeed = 75;
				break;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				networkSpeed = 40;
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				networkSpeed = 75;
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				networkSpeed = 700;
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				networkSpeed = 1000;
				break;
			case TelephonyManager.NETWORK_TYPE_GPRS:
				networkSpeed = 100;
				break;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				networkSpeed = 8000;
				break;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				networkSpeed = 12000;
				break;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				networkSpeed = 1200;
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				networkSpeed = 3700;
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				networkSpeed = 5000;
				break;
			case TelephonyManager.NETWORK_TYPE_IDEN:
				networkSpeed = 25;
				break;
			/*
			 * Unknown
			 */
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			// Subtypes without their own case above, including LTE, EHRPD and HSPAP, land here
			// with 1000. For example, an LTE subtype then passes the API check, and the inner
			// switch raises the value to 15000.
			default:
				networkSpeed = 1000;
				// Newer subtypes are only recognized on API level 11 and above
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					switch (connSubType) {
					case TelephonyManager.NETWORK_TYPE_LTE:
						networkSpeed = 15000;
						break;
					case TelephonyManager.NETWORK_TYPE_EHRPD:
						networkSpeed = 1500;
						break;
					case TelephonyManager.NETWORK_TYPE_HSPAP:
						networkSpeed = 15000;
						break;
					default:
						break;
					}
				}
				break;
			}
		}
		
		return networkSpeed;
	}
	
	/**
	 * Returns 0 for mobile data while roaming and 1 for mobile data at home. It returns 2 when
	 * there is no connected network or the network is not mobile, such as Wi-Fi.
	 */
	@Keep
	public int getRoamingUsage() 
	{
		NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return 2;
        }

		int connType = network.getType();
		
		if (connType == ConnectivityManager.TYPE_MOBILE) {
			if (network.isRoaming()) {
				return 0;
			}
			else {
				return 1;
			}
		}
		else {
			return 2;
		}
	}
}
