/*
 * Keeps all billing state in static fields and routes work through it. Public requests become
 * BillingRequest objects that run at once when the service is bound, or otherwise wait in a queue
 * until the connection callback drains it. Broadcasts arrive through handleBroadcast, which acts
 * by type. A notify id starts a follow-up request. A response code is matched by id to an
 * outstanding request. A purchase-state change is signature-checked, matched to a nonce issued
 * here, parsed and passed to the listener, and the purchases it approves are confirmed back.
 * initialize must run first, and terminate clears the queues.
 */
package com.jalreto.lib.InAppBilling;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BillingManager {
	/**
	 * May be null; each callback checks it before calling.
	 */
	private static BillingEventListener listener;

	private static MarketService service;
	private static Context context;
	private static String packageName;
	/**
	 * Holds the nonces issued by generateNonce. A signed payload is parsed only if its nonce is in
	 * this set.
	 */
	private static HashSet nonces;
	/**
	 * FIFO of requests that could not run because the service was not connected. They are retried
	 * in order on connect.
	 */
	private static LinkedList pendingRequests;
	/**
	 * Maps the REQUEST_ID returned by the service to the request that got it, until a
	 * RESPONSE_CODE broadcast carries that id.
	 */
	private static HashMap outstandingRequests;

	private static SecureRandom random;

	/**
	 * Base64 X.509 RSA key that verifySignature checks signatures against.
	 */
	protected static String publicKey;

	private static BillingManagerConnection connection;

	/**
	 * Returns null when the payload's nonce was not issued here or the JSON fails to parse. That
	 * includes an order missing packageName, productId, purchaseTime or purchaseState. It returns
	 * an empty list when there is no "orders" array, and one Purchase per order otherwise.
	 */
	private static final ArrayList parsePurchases(String signedData, String signature, boolean verified) {
		ArrayList purchases = null;		
		ArrayList<Purchase> orderList = new ArrayList<Purchase>();		
		try {
			JSONObject pay = new JSONObject(signedData);
			// optLong yields 0 when "nonce" is absent, so such a payload passes only if 0 was
			// issued.
			long nonce = pay.optLong("nonce");
			if (!nonces.contains(nonce)) {
				if (BillingLog.debug) {
		        	BillingLog.log("NONCE FAIL");
				}				
			} else {
				if (BillingLog.debug) {
		        	BillingLog.log("NONCE OK");
				}

				// Orders are supposed to be sent as an array in "orders"
				JSONArray orders = pay.optJSONArray("orders");
				if (orders != null) {
					int numOrders = orders.length();
					for (int i = 0; i < numOrders; ++i) {
						JSONObject jsonOrder = orders.getJSONObject(i);

						Purchase order = new Purchase();
						order.notificationId = jsonOrder.optString("notificationId", null);
						order.orderId = jsonOrder.optString("orderId", null);
						order.packageName = jsonOrder.getString("packageName");
						order.productId = jsonOrder.getString("productId");
						order.developerPayload = jsonOrder.optString("developerPayload", null);
						order.purchaseTime = jsonOrder.getLong("purchaseTime");
						order.purchaseState = jsonOrder.getInt("purchaseState");
						order.purchaseToken = jsonOrder.optString("purchaseToken", null);
						order.verified = verified;
						orderList.add(order);
						if (BillingLog.debug) {
				        	BillingLog.log("Adding : " + order.productId);		
						}
					}
				}

				// Remove the used handshake number, it can't be used again
				nonces.remove(nonce);
				purchases = orderList;
			}
		} catch (JSONException e) {
		}
		return purchases;
	}

	protected static final Bundle buildPurchaseBundle(String productId, String developerPayload) {
		Bundle request = BillingManager.createRequestBundle("REQUEST_PURCHASE");
		request.putString("ITEM_ID", productId);
		// The payload key is added only when a payload is given.
		if (developerPayload != null) {
			request.putString("DEVELOPER_PAYLOAD", developerPayload);
		}
		return request;
	}

	/**
	 * Clears the queues, nonce set and random source, so initialize must run again before further
	 * requests or broadcasts are handled.
	 */
	protected static final void terminate() {
		if (BillingLog.debug) {
        	BillingLog.log("BillingManager.terminate");
		}
		unbindService();
		nonces = null;
		pendingRequests = null;
		outstandingRequests = null;
		connection = null;
		random = null;
	}

	protected static final void handleBroadcast(BroadcastReceiver client, Context context, Intent intent) {
		if (BillingLog.debug) {
			BillingLog.log("BillingManager.onBroadCastReceive");
		}
		if (intent != null) {
			String action = intent.getAction();

			// Only these three actions are handled; any other action is ignored.
			if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
				String notificationId = intent.getStringExtra("notification_id");
				if (BillingLog.debug) {
					BillingLog.log("ACTION_NOTIFY");
					BillingLog.log("" + notificationId);
				}
				onNotificationReceived(notificationId);
			} 
			else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
				// A missing request id reads as -1, which is never registered, and a missing
				// response code reads as 6.
				long requestId = intent.getLongExtra("request_id", -1);
				int responseCode = intent.getIntExtra("response_code", 6);
				if (BillingLog.debug) {
					BillingLog.log("ACTION_RESPONSE_CODE");
					BillingLog.log("" + requestId);
					BillingLog.log("" + responseCode);
				}
				onResponseCode(requestId, responseCode);
			} 
			else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
				String signedData = intent.getStringExtra("inapp_signed_data");
				String signature = intent.getStringExtra("inapp_signature");
				if (BillingLog.debug) {
					BillingLog.log("ACTION_PURCHASE_STATE_CHANGED");
					BillingLog.log("" + signedData);
					BillingLog.log("" + signature);
				}
				onPurchaseStateChanged(signedData, signature);
			}
		} else {
			if (BillingLog.debug) {
				BillingLog.log("Null intent");
			}
		}

	}

	protected static final void sendIntent(PendingIntent pi) throws PendingIntent.CanceledException {
		// Fires the pending intent with the stored context, request code 0 and an empty fill-in
		// intent.
		pi.send(context, 0, new Intent());
	}

	/**
	 * Every request carries API version 1, the method name and this app's package name.
	 */
	protected static final Bundle createRequestBundle(String method) {
		Bundle request = new Bundle();
		request.putInt("API_VERSION", 1);
		request.putString("BILLING_REQUEST", method);
		request.putString("PACKAGE_NAME", BillingManager.packageName);
		return request;
	}

	protected static final Bundle sendRequest(Bundle bundle) throws RemoteException {
		// Requires a connected service, since the wrapper calls straight into the bound binder.
		return service.sendRequest(bundle);
	}

	protected static final void onServiceConnected(ComponentName name, IBinder service) {
		if (BillingLog.debug) {
			BillingLog.log("Connected to service !");
		}
		drainPendingRequests();
	}

	/**
	 * Attempts to run all pending requests.
	 */
	private static final void drainPendingRequests() {
		// Runs queued requests oldest first and removes each one that sends. At the first failure
		// it stops, leaving that request at the head. An empty queue returns without binding.
		while (true) {
            BillingRequest req = (BillingRequest) pendingRequests.peek();
            if (req == null)
                return;
            if (req.tryExecute())
                pendingRequests.remove();
            else
                break;
        }
        // Reached only after a request failed, so it asks to bind again.
        bindService();
	}

	protected static final void onServiceDisconnected(ComponentName name) {
		if (BillingLog.debug) {
			BillingLog.log("Disconnected from service !");
		}
	}

	/**
	 * A missing or empty signature counts as unverified, and such a payload is dropped without any
	 * callback. For a verified payload, each purchase goes to the listener. Its notification id is
	 * confirmed only if the id exists and the listener, when set, returns true. Example: purchases
	 * with ids a, b and null, where the listener rejects b, confirm only a.
	 */
	private static final void onPurchaseStateChanged(String signedData, String signature) {
		boolean verified = false;
		if (!TextUtils.isEmpty(signature)) {
			verified = verifySignature(signedData, signature);
		}
		if (!verified) {
			if (BillingLog.debug) {
	        	BillingLog.log("NOT VERIFIED");
			}
		} else {
			if (BillingLog.debug) {
				BillingLog.log("VERIFIED");
			}
        
			ArrayList purchases = parsePurchases(signedData, signature, verified);
			
			if (purchases == null) {
				if (listener != null) {
					listener.onEmptyOrder();
				}
			} 
			else {
				ArrayList notifyIds = new ArrayList();
				Purchase purchase;
				boolean confirmPurchase = true;
				int purchaseCount = purchases.size();
				for (int i = 0; i < purchaseCount; i++) {
					purchase = (Purchase)purchases.get(i);
					// Recomputed for each purchase, so one rejection does not affect the next
					// purchase.
					confirmPurchase = purchase.notificationId != null;
					if (BillingManager.listener != null && !listener.onPurchase(purchase)) {
						confirmPurchase = false;
					}
					if (confirmPurchase) {
						notifyIds.add(purchase.notificationId);	
					}
				}
				// All accepted ids go out in one confirm request, and no request is sent when
				// there are none.
				if (!notifyIds.isEmpty()) {
					String[] notifyIdArray = (String[]) notifyIds.toArray(new String[notifyIds.size()]);
					confirmNotifications(notifyIdArray);
				}
			}
		}
	}

	private static final void onNotificationReceived(String notificationId) {
		GetPurchaseInformationRequest gpi = new GetPurchaseInformationRequest(notificationId);
		gpi.start();
	}

	/**
	 * A match stores the code on the request and drops the entry, so a repeated broadcast for the
	 * same id is only logged.
	 */
	private static final void onResponseCode(long requestId, int responseCode) {
		BillingRequest request = (BillingRequest) outstandingRequests.get(requestId);
		if (request != null) {
			if (BillingLog.debug) {
	        	BillingLog.log("RespondCode match");
			}
			request.setResponseCode(responseCode);
			outstandingRequests.remove(requestId);
		} else {
			if (BillingLog.debug) {
				BillingLog.log("RespondCode Not match");
			}
		}
	}

	protected static final void registerRequest(BillingRequest request) {
		// Called only for ids above -1, keyed by the id that sendRequest returned.
		outstandingRequests.put(request.requestId, request);
	}

	protected static final boolean isServiceConnected() {
		return service.isConnected();
	}

	protected static final void initialize(Context context, BillingEventListener eventListener, boolean debug, String publicRSAKey) {
		// The debug flag is set first so the log call below honors it.
		BillingLog.debug = debug;
		if (BillingLog.debug) {
			BillingLog.log("BillingManager.initialize");
		}
		publicKey = publicRSAKey;
		BillingManager.context = context;
		BillingManager.listener = eventListener;
		random = new SecureRandom();
		// Replaces all state, so a second initialize discards queued requests, outstanding
		// requests and issued nonces.
		nonces = new HashSet();
		pendingRequests = new LinkedList();
		outstandingRequests = new HashMap<Long, BillingRequest>();
		connection = new BillingManagerConnection();
		service = new MarketServiceConnection();
		if (BillingLog.debug) {
        	BillingLog.log("BillingManager.DEBUG = off");
		}
		// createRequestBundle reads this package name for every request.
		packageName = context.getPackageName();
	}

	private static final void unbindService() {
		if (service.isConnected()) {
			if (BillingLog.debug) {
				BillingLog.log("Unbinding service...");
			}
			service.unbind(context, connection);
		}
	}

	/**
	 * Returns true when already connected. Otherwise it returns the platform's bind result, and
	 * the connection itself arrives later through onServiceConnected.
	 */
	protected static final boolean bindService() {
		if (service.isConnected()) {
			return true;
		} else {
			if (BillingLog.debug) {
				BillingLog.log("Binding to service...");
			}
			return service.bind(context, connection);
		}
	}

	protected static final void requestPurchase(String productId) {
		PurchaseRequest rp = new PurchaseRequest(productId);
		rp.start();
	}

	protected static final void requestRestoreTransactions() {
		RestoreTransactionsRequest rrt = new RestoreTransactionsRequest();
		rrt.start();
	}

	private static final void confirmNotifications(String[] notifyIds) {
		ConfirmNotificationsRequest cn = new ConfirmNotificationsRequest(notifyIds);
		cn.start();
	}

	protected static final void notifyBillingSupported(boolean isBillingSupported) {
		if (listener != null) {
			listener.onBillingSupported(isBillingSupported);
		}
	}

	protected static final void enqueueRequest(BillingRequest request) {
		pendingRequests.add(request);
	}

	protected static final void requestBillingSupported() {
		BillingSupportedRequest bsr = new BillingSupportedRequest();
		bsr.start();
	}

	/**
	 * Records the nonce so that a later signed payload carrying it is accepted once by
	 * parsePurchases.
	 */
	protected static final long generateNonce() {
		long nonce = random.nextLong();
		nonces.add(nonce);
		return nonce;
	}

	/**
	 * Checks SHA1withRSA over the default-charset bytes of signedData against the base64
	 * signature. Any exception, including a key that failed to build, yields false.
	 */
	private static final boolean verifySignature(String signedData, String signature) {
		try {
			// Decode the base-64 encoded string
			PublicKey publicKey = generatePublicKey(BillingManager.publicKey);
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			// Verify the data matches the signature
			sig.update(signedData.getBytes());
			byte[] signatureBytes = Base64Decoder.decode(signature);
			return sig.verify(signatureBytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns null on a bad key, which makes initVerify fail so verifySignature returns false.
	 */
	private static final PublicKey generatePublicKey(String encodedKey) {
		try {
			byte[] decodedKey = Base64Decoder.decode(encodedKey);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
