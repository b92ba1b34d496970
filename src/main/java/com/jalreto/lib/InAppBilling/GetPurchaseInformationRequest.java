/*
 * Sends a GET_PURCHASE_INFORMATION request for one notification id, with a fresh nonce from
 * BillingManager, and returns only the request id from the reply, or -1; the purchase itself is
 * not read from the reply.
 */
package com.jalreto.lib.InAppBilling;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Asks the Market for the purchase behind a notification it sent.
 */
final class GetPurchaseInformationRequest extends BillingRequest {
	public String notificationId;

	public GetPurchaseInformationRequest(String notificationId) {
		this.notificationId = notificationId;
	}

	@Override
	protected long sendRequest() throws RemoteException {
		Bundle request = BillingManager.createRequestBundle("GET_PURCHASE_INFORMATION");
		// BillingTest expects purchase data that carries an unknown or already used nonce to be
		// refused.
		request.putLong("NONCE", BillingManager.generateNonce());
		request.putStringArray("NOTIFY_IDS", new String[] { notificationId });
		if (BillingLog.debug) {
			BillingLog.log("BILLING_REQUEST_GET_PURCHASE_INFORMATION");
			BillingLog.log("notificationId:" + notificationId);
		}
		Bundle response = BillingManager.sendRequest(request);
		return response.getLong("REQUEST_ID", -1);
	}
}
