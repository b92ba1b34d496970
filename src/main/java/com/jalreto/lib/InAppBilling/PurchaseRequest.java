/*
 * Builds a REQUEST_PURCHASE bundle for one product and sends it. It then passes the PendingIntent
 * from the reply's PURCHASE_INTENT to BillingManager.sendIntent, which opens checkout, and returns
 * the reply's request id, or -1.
 */
package com.jalreto.lib.InAppBilling;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.RemoteException;

/**
 * Asks the Market to buy a product and starts its checkout screen.
 */
final class PurchaseRequest extends BillingRequest {
	public String productId;

	public PurchaseRequest(String productId) {
		this.productId = productId;
	}

	@Override
	protected long sendRequest() throws PendingIntent.CanceledException, RemoteException {
		Bundle request = BillingManager.buildPurchaseBundle(productId, null);
		if (BillingLog.debug) {
			BillingLog.log("BILLING_REQUEST_PURCHASE");
			BillingLog.log("productId:" + productId);
		}
		Bundle response = BillingManager.sendRequest(request);
		BillingManager.sendIntent((PendingIntent) response.getParcelable("PURCHASE_INTENT"));
		return response.getLong("REQUEST_ID", -1);
	}
}
