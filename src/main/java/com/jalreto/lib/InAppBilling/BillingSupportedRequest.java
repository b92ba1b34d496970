/*
 * Sends a CHECK_BILLING_SUPPORTED request, reports to BillingManager whether the reply's
 * RESPONSE_CODE was 0, and returns the reply's request id, or -1 when there is none.
 */
package com.jalreto.lib.InAppBilling;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Asks the Market whether in-app billing is supported and tells the listener.
 */
final class BillingSupportedRequest extends BillingRequest {

	@Override
	protected long sendRequest() throws RemoteException {
		Bundle request = BillingManager.createRequestBundle("CHECK_BILLING_SUPPORTED");
		if (BillingLog.debug) {
			BillingLog.log("BILLING_REQUEST_CHECK_BILLING_SUPPORTED");
		}
		Bundle response = BillingManager.sendRequest(request);
		// A reply without RESPONSE_CODE reads as 0 here and so is reported as supported.
		BillingManager.notifyBillingSupported(response.getInt("RESPONSE_CODE") == 0);
		return response.getLong("REQUEST_ID", -1);
	}
}
