package com.jalreto.lib.InAppBilling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Intent Receiver to handle incoming information from the Google Market
 */
public final class Receiver extends BroadcastReceiver {
    /**
     * Passes every billing broadcast to BillingManager, which must already be initialized.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        BillingManager.handleBroadcast(this, context, intent);
    }
}
