/*
 * Base for billing calls. start sends at once when the service is bound; otherwise it queues the
 * request and asks to bind, so the request runs on connect.
 */
package com.jalreto.lib.InAppBilling;

import android.app.PendingIntent;
import android.os.RemoteException;

abstract class BillingRequest {

	public long requestId;

	public int responseCode;

	public void start() {
		if (!tryExecute()) {
			BillingManager.enqueueRequest(this);
			BillingManager.bindService();
		}
	}
	protected void setResponseCode(int requestStatus) {
		this.responseCode = requestStatus;
	}

	public boolean tryExecute() {
		if (BillingManager.isServiceConnected()) {
			try {
				requestId = sendRequest();
				// Ids of -1 or below are not awaited, yet the request still counts as sent. Any
				// exception counts as not sent.
				if (requestId > -1) {
					BillingManager.registerRequest(this);
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	protected abstract long sendRequest() throws PendingIntent.CanceledException, RemoteException;

}
