/*
 * Robolectric tests that drive the billing code against MarketBillingService, registered for the
 * billing bind intent, with MagmaActivity set up before each test. Each test calls the public
 * entry points in Billing and Unity and drains the main looper with idle. It then checks the
 * request bundles the service recorded, the broadcasts, the preferences, and BillingManager's
 * private state read by reflection.
 */
package com.jalreto.lib.InAppBilling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.vending.billing.MarketBillingService;
import com.jalreto.unity.MagmaActivity;
import com.jalreto.unity.Unity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private Application app;
	private MarketBillingService market;

	/**
	 * Registering the service under the bind intent lets bindService connect to it; setting up the
	 * activity gives Unity the activity and handler it posts to.
	 */
	@Before
	public void start() {
		app = RuntimeEnvironment.getApplication();
		market = new MarketBillingService(app);
		Intent bind = new Intent("com.android.vending.billing.MarketBillingService.BIND")
				.setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "MarketBillingService"), market);
		Robolectric.buildActivity(MagmaActivity.class).setup();
	}

	/**
	 * Runs every task queued on the main looper, which is where the bind's connection callback and
	 * MarketBillingService's posted broadcasts are delivered.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> methods() {
		List<String> methods = new ArrayList<>();
		for (Bundle request : market.getRequests()) {
			methods.add(request.getString("BILLING_REQUEST"));
		}
		return methods;
	}

	/**
	 * The most recent request; it throws if no request has been recorded yet.
	 */
	private Bundle last() {
		return market.getRequests().get(market.getRequests().size() - 1);
	}

	@Test
	public void billingSupportedWaitsForService() {
		final List<Boolean> told = new ArrayList<>();
		Billing.initialize(app, new BillingBaseListener() {
			@Override
			public void onBillingSupported(boolean supported) {
				told.add(supported);
			}
		}, false, BillingManager.publicKey);
		Billing.requestBillingSupported();
		// Straight after the call only a bind is pending and nothing has reached the service. The
		// request waits until idle completes the connection, and the listener then hears true
		// because the service answers RESPONSE_CODE 0.
		assertTrue(market.getRequests().isEmpty());
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		idle();
		assertEquals(List.of("CHECK_BILLING_SUPPORTED"), methods());
		assertEquals(1, last().getInt("API_VERSION"));
		assertEquals("com.jalreto.unity", last().getString("PACKAGE_NAME"));
		assertEquals(List.of(true), told);
	}

	@Test
	public void purchaseStartsCheckoutAndTakesResponseCode() throws Exception {
		// This first idle leaves the service connected, so OpenInApp sends at once: the request,
		// the checkout activity and the restore preference are all visible without another idle.
		Billing.requestBillingSupported();
		idle();
		Unity.OpenInApp("sword");
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("restore", false));
		assertEquals("REQUEST_PURCHASE", last().getString("BILLING_REQUEST"));
		assertEquals("sword", last().getString("ITEM_ID"));
		assertEquals("com.jalreto.unity", last().getString("PACKAGE_NAME"));
		Intent checkout = shadowOf(app).getNextStartedActivity();
		assertEquals("sword", checkout.getStringExtra("ITEM_ID"));

		// outstandingRequests maps request ids to their BillingRequest, and the purchase stays in
		// it until its own response code arrives.
		Field field = BillingManager.class.getDeclaredField("outstandingRequests");
		field.setAccessible(true);
		Map<?, ?> outstanding = (Map<?, ?>) field.get(null);
		assertEquals(1, outstanding.size());
		BillingRequest request = (BillingRequest) outstanding.values().iterator().next();
		assertTrue(request instanceof PurchaseRequest);
		// A RESPONSE_CODE for id 99, which the service never issued (the purchase got id 1),
		// changes nothing. The service's own broadcast, posted to the main looper, carries code 1
		// because purchases are unpaid. After idle, that code is stored on the request and the
		// request leaves the map.
		new Receiver().onReceive(app, new Intent("com.android.vending.billing.RESPONSE_CODE")
				.putExtra("request_id", 99L).putExtra("response_code", 0));
		assertSame(request, outstanding.get(request.requestId));
		assertEquals(0, request.responseCode);
		idle();
		assertEquals(1, request.responseCode);
		assertTrue(outstanding.isEmpty());
	}

	@Test
	public void restoreSendsNonce() {
		// OpenRestoreInApp sends one RESTORE_TRANSACTIONS with a nonce. The confirmation dialog
		// sends another only from its positive button, so after the negative button the count
		// stays at two.
		Unity.OpenRestoreInApp();
		idle();
		assertEquals(List.of("RESTORE_TRANSACTIONS"), methods());
		assertTrue(last().containsKey("NONCE"));

		Unity.restorePurchaseDialog();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(List.of("RESTORE_TRANSACTIONS", "RESTORE_TRANSACTIONS"), methods());

		Unity.restorePurchaseDialog();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(2, market.getRequests().size());
	}

	@Test
	public void unverifiedPurchaseStateIsDropped() {
		// With paid purchases, the service answers REQUEST_PURCHASE by broadcasting a notification
		// id, and the billing code follows up with GET_PURCHASE_INFORMATION for that id. The loop
		// then takes the id and the signed data from the recorded broadcasts.
		market.setPaid(true);
		Unity.OpenInApp("sword");
		idle();
		assertEquals(List.of("REQUEST_PURCHASE", "GET_PURCHASE_INFORMATION"), methods());
		String notificationId = null;
		String signedData = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (intent.hasExtra("notification_id"))
				notificationId = intent.getStringExtra("notification_id");
			if (intent.hasExtra("inapp_signed_data"))
				signedData = intent.getStringExtra("inapp_signed_data");
		}
		assertArrayEquals(new String[] { notificationId }, last().getStringArray("NOTIFY_IDS"));
		// The signed data echoes the nonce that the billing code sent with its request.
		assertTrue(signedData.contains("\"nonce\":" + last().getLong("NONCE")));

		// The test expects this purchase state, sent with a signature that does not match the key,
		// to be dropped: no request follows it.
		app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
				.putExtra("inapp_signed_data", signedData).putExtra("inapp_signature", "c2lnbmF0dXJl"));
		idle();
		assertEquals(List.of("REQUEST_PURCHASE", "GET_PURCHASE_INFORMATION"), methods());
	}

	@Test
	public void parsePurchasesChecksNonceAndFields() throws Exception {
		// parsePurchases is called by reflection with signed data, a signature and a flag. A nonce
		// fresh from generateNonce yields one purchase marked verified, carrying the order's
		// fields, and a null orderId, since the order has none.
		Method parse = BillingManager.class.getDeclaredMethod("parsePurchases", String.class, String.class,
				boolean.class);
		parse.setAccessible(true);
		long nonce = BillingManager.generateNonce();
		String order = "{\"notificationId\":\"n1\",\"packageName\":\"com.jalreto.unity\",\"productId\":\"sword\","
				+ "\"purchaseTime\":5,\"purchaseState\":0}";
		String data = "{\"nonce\":" + nonce + ",\"orders\":[" + order + "]}";
		List<?> purchases = (List<?>) parse.invoke(null, data, "", true);
		Purchase purchase = (Purchase) purchases.get(0);
		assertEquals("n1", purchase.notificationId);
		assertEquals("sword", purchase.productId);
		assertEquals(5, purchase.purchaseTime);
		assertNull(purchase.orderId);
		assertTrue(purchase.verified);
		// the nonce is used up
		assertNull(parse.invoke(null, data, "", true));

		// With a second nonce, an order holding only productId makes the call return null, and so
		// does text that is not JSON. Data with no orders array yields an empty list.
		long other = BillingManager.generateNonce();
		assertNull(parse.invoke(null, "{\"nonce\":" + other + ",\"orders\":[{\"productId\":\"sword\"}]}", "", true));
		assertNull(parse.invoke(null, "not json", "", true));
		assertEquals(0, ((List<?>) parse.invoke(null, "{\"nonce\":" + other + "}", "", true)).size());
	}

	@Test
	public void terminateUnbindsService() {
		// Once the service is bound, terminate drops the connection: no bound connections are
		// left, and exactly one unbind is recorded.
		Billing.requestBillingSupported();
		idle();
		assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
		Billing.terminate();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}
}
