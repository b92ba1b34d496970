package com.jalreto.lib.InAppBilling;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Asks the Market to send again every purchase the user has made.
 */
final class RestoreTransactionsRequest extends BillingRequest {

	@Override
	protected long sendRequest() throws RemoteException {
		Bundle request = BillingManager.createRequestBundle("RESTORE_TRANSACTIONS");
		// Restored purchases come back signed with this nonce, and data without it is refused.
		request.putLong("NONCE", BillingManager.generateNonce());
		if (BillingLog.debug) {
			BillingLog.log("BILLING_REQUEST_RESTORE_TRANSACTIONS");
		}
		Bundle response = BillingManager.sendRequest(request);
		return response.getLong("REQUEST_ID", -1);
	}
}
