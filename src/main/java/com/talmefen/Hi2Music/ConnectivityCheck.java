/*
 * Answers whether a network is connected, using a statically held application Context so callers
 * can ask without one; isConnected gives false until setContext has run.
 */
package com.talmefen.Hi2Music;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. Callers ask without a Context, so the
 * application Context is handed in once by setContext.
 */
public class ConnectivityCheck
{
	// The application Context lives as long as the process, so holding it statically leaks nothing.
	private static Context appContext;

	static void setContext(Context context)
	{
		// Only the application Context is kept, even when an Activity is passed in.
		appContext = context.getApplicationContext();
	}

	/**
	 * False until setContext was called, and while there is no active network.
	 */
	public static boolean isConnected()
	{
		boolean result = false;
		if (appContext != null)
		{
			ConnectivityManager manager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
			// A null result means there is no default network; a network that exists but is still
			// connecting counts as not connected.
			result = (info != null && info.isConnected());
		}
		return result;
	}
}
