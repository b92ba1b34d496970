/*
 * Plain data for one order parsed from a signed purchase payload, with constants for purchase
 * states and reserved test product ids.
 */
package com.jalreto.lib.InAppBilling;

/**
 * Represents a purchase received.
 */
public final class Purchase {
    /**
     * List the different states of a purchase.
     */
    public static final int PURCHASED = 0;
    public static final int CANCELED = 1;
    public static final int REFUNDED = 2;

    /**
     * List test product IDs for purchases.
     */
    public static final String TEST_ITEM_PURCHASED = "android.test.purchased";
    public static final String TEST_ITEM_CANCELED = "android.test.canceled";
    public static final String TEST_ITEM_REFUNDED = "android.test.refunded";
    public static final String TEST_ITEM_UNAVAILABLE = "android.test.item_unavailable";

    /**
     * Null when the order had no notification id, and such purchases are never confirmed.
     */
    public String notificationId;
    public String orderId;
    public String packageName;
    public String productId;
    public long purchaseTime;
    public int purchaseState;
    public String developerPayload;
    public String purchaseToken;
    /**
     * Copied from the signature check, and parsing only happens for verified payloads.
     */
    public boolean verified;
}
