/*
 * Checks the plugin's path getters against the Context's own folders, and AppNativeSystemIsOnline
 * against network states faked through Robolectric's ConnectivityManager shadow.
 */
package com.welrovo.appnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class AppNativeSytemAndroidTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

	/**
	 * Gives the active network capabilities with exactly one transport type, then asks the plugin
	 * whether it is online.
	 */
	private boolean onlineWith(int transport) {
		NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
		shadowOf(nc).addTransportType(transport);
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
		return AppNativeSytemAndroid.AppNativeSystemIsOnline(context);
	}

	@Test
	public void pathsAreNoBackupAndFilesFolders() {
		assertEquals(context.getNoBackupFilesDir().getPath(),
				AppNativePurchaseAndroid.AppNativePurchaseGetApplicationSupportPath(context));
		assertEquals(context.getFilesDir().getPath(),
				AppNativePurchaseAndroid.AppNativePurchaseGetDocumentsPath(context));
	}

	@Test
	public void onlineOnWifiOrCellularOnly() {
		assertTrue(onlineWith(NetworkCapabilities.TRANSPORT_WIFI));
		assertTrue(onlineWith(NetworkCapabilities.TRANSPORT_CELLULAR));
		// Ethernet alone reports offline, so only Wi-Fi or cellular transport counts as online.
		assertFalse(onlineWith(NetworkCapabilities.TRANSPORT_ETHERNET));
	}

	@Test
	public void offlineWithNoNetwork() {
		// With no active network info at all, the plugin must answer false.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(AppNativeSytemAndroid.AppNativeSystemIsOnline(context));
	}
}
