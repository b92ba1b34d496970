/*
 * Sends the notification ids the listener accepted back to the service in one
 * CONFIRM_NOTIFICATIONS request.
 */
package com.jalreto.lib.InAppBilling;

import android.os.Bundle;
import android.os.RemoteException;

final class ConfirmNotificationsRequest extends BillingRequest {
	public String[] notifyIds;


	public ConfirmNotificationsRequest(String[] notifyIds) {
		this.notifyIds = notifyIds;
	}

	@Override
	protected long sendRequest() throws RemoteException {
		Bundle request = BillingManager.createRequestBundle("CONFIRM_NOTIFICATIONS");
		request.putStringArray("NOTIFY_IDS", notifyIds);
		if (BillingLog.debug) {
			BillingLog.log("BILLING_REQUEST_CONFIRM");
			BillingLog.log("mNotifyIds:" + notifyIds);
		}
		Bundle response = BillingManager.sendRequest(request);
		// A reply without REQUEST_ID yields -1, which tryExecute does not register.
		return response.getLong("REQUEST_ID", -1);
	}
}
