package com.jalreto.unity;

import android.util.Log;

/**
 * Logging switch of the plug-in. Unity.initialize sets debug from the manifest's debuggable flag.
 */
final class Debug {

	protected static boolean debug = false;

	/**
	 * Logs at verbose level under one fixed tag, whether or not debug is set.
	 */
	public static final void v(String msg) {
		Log.v("-= Unity =-", msg);
	}
}
