/*
 * Runs the game's start-up and billing calls once against MarketBillingService and prints what
 * happened instead of asserting. It prints each request bundle the service received, each checkout
 * activity started, and the restore preference.
 */
package com.jalreto.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.vending.billing.MarketBillingService;
import com.jalreto.lib.InAppBilling.Billing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the plug-in as the game does: mvn -q test -Dtest=UnityExample [-Dproducts=a,b].
 * Robolectric is the Android host and MarketBillingService (stubs/) stands in for the Market.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	@Test
	public void run() {
		Application app = RuntimeEnvironment.getApplication();
		MarketBillingService market = new MarketBillingService(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "MarketBillingService"), market);
		Robolectric.buildActivity(MagmaActivity.class).setup();

		// what the game's scripts call
		Billing.requestBillingSupported();
		// Each comma-separated product in the products property, trimmed, gets its own purchase
		// request; without the property exactly one product is bought.
		for (String product : System.getProperty("products", "android.test.purchased").split(",")) {
			Unity.OpenInApp(product.trim());
		}
		Unity.OpenRestoreInApp();
		// BillingTest shows that calls made before the connection completes wait for it; this idle
		// delivers the connection and lets them go out, together with the service's broadcasts.
		shadowOf(Looper.getMainLooper()).idle();

		for (Bundle request : market.getRequests()) {
			StringBuilder line = new StringBuilder("Market received:");
			for (String key : request.keySet()) {
				line.append(' ').append(key).append('=').append(request.get(key));
			}
			System.out.println(line);
		}
		// getNextStartedActivity removes each intent it returns, so the loop ends once every
		// started checkout has been printed.
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null;) {
			System.out.println("Checkout started: " + started.getAction() + " ITEM_ID=" + started.getStringExtra("ITEM_ID"));
		}
		System.out.println("restore = " + PreferenceManager.getDefaultSharedPreferences(app).getBoolean("restore", false));
	}
}
