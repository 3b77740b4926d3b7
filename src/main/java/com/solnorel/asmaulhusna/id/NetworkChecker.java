package com.solnorel.asmaulhusna.id;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network connection is up, from Android's ConnectivityManager.
 */
public class NetworkChecker
{
	private static ConnectivityManager connectivity;

	/**
	 * Hands over the Context that the checks use; AudioCacheService calls it when it is created.
	 */
	static void init(Context context)
	{
		// The application context, so the static field holds on to no service or activity.
		connectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static boolean isAvailable()
	{
		// Before init, no network is reported.
		NetworkInfo info = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
		// A network must be connected, not just present.
		return info != null && info.isConnected();
	}
}
