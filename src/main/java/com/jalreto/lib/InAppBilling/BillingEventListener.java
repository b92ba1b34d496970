package com.jalreto.lib.InAppBilling;

/**
 * Interface to implement for In app billing product response
 * 
 */
public interface BillingEventListener {

    /**
     * Called when the support of In-app Billing has been checked.
     * 
     * @param supported
     */
    void onBillingSupported(boolean supported);

    /**
     * Called for each purchase received in a verified purchase state change.
     * @param item
     * @return True to confirm the purchase notification
     */
    boolean onPurchase(Purchase item);
    
    
    /**
     * Called when a verified purchase state change yields no order list.
     */
    void onEmptyOrder();

}
