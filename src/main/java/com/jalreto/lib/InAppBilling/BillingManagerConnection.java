/*
 * Forwards service connect and disconnect callbacks to BillingManager. It is the client handed to
 * MarketServiceConnection.bind, which relays its own callbacks here.
 */
package com.jalreto.lib.InAppBilling;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class BillingManagerConnection implements ServiceConnection {
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        BillingManager.onServiceConnected(componentName, iBinder);
    }

    public void onServiceDisconnected(ComponentName componentName) {
        BillingManager.onServiceDisconnected(componentName);
    }
}
