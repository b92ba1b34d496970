/*
 * Public entry point that forwards each call unchanged to the package-private BillingManager,
 * which stays hidden from library users.
 */
package com.jalreto.lib.InAppBilling;

import android.content.Context;

public final class Billing {

    private Billing() {}
        
    /**
     * Must be called before the other methods, because it creates the manager's queues, nonce set
     * and service wrapper.
     */
    public static final void initialize(Context context, BillingEventListener eventListener, boolean debug, String publicRSAKey) {
    	BillingManager.initialize(context, eventListener, debug, publicRSAKey);
    }
    public static final void terminate() {
       BillingManager.terminate();
    }    
    public static final void requestBillingSupported() {
    	BillingManager.requestBillingSupported();
    }    
    public static final void requestPurchase(String productId) {
    	BillingManager.requestPurchase(productId);
    }    
    public static final void requestRestoreTransactions() {
    	BillingManager.requestRestoreTransactions();
    } 
}
