/*
 * Reads the active network from ConnectivityManager to tell whether the device is online and
 * whether it is on Wi-Fi or on an unmetered network.
 */
package br.com.brivaro.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionUtil {

	public static boolean isConnected(Context context) {
		NetworkInfo info = manager(context).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * @return true numa rede wifi ou outra rede sem tarifa por dados
	 */
	public static boolean validNetwork(Context context) {
		ConnectivityManager manager = manager(context);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// Wi-Fi qualifies even when metered; any other network type must be unmetered.
		return isConnected(context)
				&& (info.getType() == ConnectivityManager.TYPE_WIFI || !manager.isActiveNetworkMetered());
	}

	private static ConnectivityManager manager(Context context) {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
