/*
 * Binds to the store app's billing service and wraps the resulting binder. It is both the
 * ServiceConnection given to the platform and the MarketService used by BillingManager. Being
 * connected means holding a binder interface, which is set on connect and cleared on disconnect.
 * Each callback is relayed to the client passed to bind, so bind must run before any callback
 * arrives.
 */
package com.jalreto.lib.InAppBilling;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.android.vending.billing.MarketBillingServiceStub;

final class MarketServiceConnection implements ServiceConnection, MarketService {
    private ServiceConnection mClient; 
    private IMarketBillingService mService;

    public Bundle sendRequest(Bundle request) throws RemoteException {       
        // Requires isConnected to be true, because mService is null otherwise.
        return this.mService.sendBillingRequest(request);
    }

    public boolean isConnected() {
        return this.mService != null;
    }

    public boolean bind(Context context, ServiceConnection client) {
        this.mClient = client;
        Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
        // Setting the package limits the intent to that one app, and BIND_AUTO_CREATE starts the
        // service if it is not running.
        intent.setPackage("com.android.vending");
        return context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    public void unbind(Context context, ServiceConnection client) {
        context.unbindService(this);
    }

    
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.mService = MarketBillingServiceStub.asInterface(service);
        this.mClient.onServiceConnected(name, service);
    }

    public void onServiceDisconnected(ComponentName name) {
        this.mService = null;
        this.mClient.onServiceDisconnected(name);
    }
}
