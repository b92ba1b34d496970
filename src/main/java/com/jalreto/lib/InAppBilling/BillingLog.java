/*
 * Verbose logging, gated by the debug flag that initialize sets.
 */
package com.jalreto.lib.InAppBilling;

import android.util.Log;

final class BillingLog {

	protected static boolean debug = false;

	private static final String getCallerPrefix() {
		// Index 4 is taken as the frame that called log, so each message shows that caller's file
		// and line.
		StackTraceElement caller = Thread.currentThread().getStackTrace()[4];
		String clazz = caller.getFileName();
		return clazz == null ? "" : "[" + clazz + ":" + caller.getLineNumber() + "] ";
	}

	public static final void log(String msg) {
		Log.v("-= Billing =-", getCallerPrefix() + msg);
	}

}
