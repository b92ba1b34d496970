/*
 * Abstracts the billing binding, so BillingManager only sends bundles, checks the connection, and
 * binds or unbinds with a callback client.
 */
package com.jalreto.lib.InAppBilling;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.RemoteException;

interface MarketService {
    Bundle sendRequest(Bundle request) throws RemoteException;

    boolean isConnected();

    boolean bind(Context context, ServiceConnection client);

    void unbind(Context context, ServiceConnection client);
}
