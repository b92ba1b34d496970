/*
 * Starts the plug-in when the process starts. Unity.initialize must run first, because
 * Billing.initialize is handed Debug.debug and Unity.InAppPublicKey as they stand at that moment.
 */
package com.jalreto.unity;

import android.app.Application;

import com.jalreto.lib.InAppBilling.Billing;
import com.jalreto.lib.InAppBilling.BillingBaseListener;

import java.util.ArrayList;

/**
 * The game's application: it starts the plug-in and its in-app billing.
 */
public class MagmaApplication extends Application {
	protected static int adsIndex;
	protected static ArrayList ads;
	protected static boolean THROWERROR;
	protected static float density;

	@Override
	public void onCreate() {
		super.onCreate();
		Unity.initialize(this);
		Billing.initialize(this, new BillingBaseListener(), Debug.debug, Unity.InAppPublicKey);
	}
}
