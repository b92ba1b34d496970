/*
 * Default listener that only logs, and only when debug is on. Subclasses override just the
 * callbacks they need.
 */
package com.jalreto.lib.InAppBilling;

/**
 * Class implementing a default skeleton.
 */
public class BillingBaseListener implements BillingEventListener {
    public void onBillingSupported(boolean supported) {
    	if (BillingLog.debug) {
        	BillingLog.log("BillingBaseListener.onBillingSupported");
    	}
    }
    
    public boolean onPurchase(Purchase item) {
    	if (BillingLog.debug) {
        	BillingLog.log("BillingBaseListener.onPurchase");
    	}
        // Returning true lets every purchase that has a notification id be confirmed to the
        // service.
        return true;
    }
    public void onEmptyOrder() {
    	if (BillingLog.debug) {
        	BillingLog.log("BillingBaseListener.onEmptyOrder");
    	}
    }
}
