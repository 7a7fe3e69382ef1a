/*
 * Reports whether the device has a connected network, using NetworkCapabilities of the active
 * network on Android Q and later, and the older NetworkInfo connection state before that.
 */
package com.welrovo.appnative;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;

public class AppNativeSytemAndroid {

	private static final String TAG = "AppNativeSytemAndroid";

	public static void AppNativeSystemInit(Context context){

	}

	public static boolean AppNativeSystemIsOnline(Context context){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// On Q and later only Wi-Fi or cellular transport counts, so an active network over
		// another transport, such as Ethernet, falls through to false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
			// no active network yields no capabilities
			if (nc == null) {
				return false;
			}
			if(nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
			{
				return true;
			}
			if(nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
			{
				return true;
			}
		}
		else
		{
			// A null NetworkInfo means there is no active network, which also ends at false.
			if (cm.getActiveNetworkInfo() != null) {
				return cm.getActiveNetworkInfo().isConnected();
			}
		}

		return false;
	}


}
