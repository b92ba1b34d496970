package com.android.vending.billing;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The Market's in-app billing service, version 1.
 */
public interface IMarketBillingService extends IInterface {
    /**
     * Takes a request Bundle keyed by BILLING_REQUEST and returns the answer carrying
     * RESPONSE_CODE.
     */
    Bundle sendBillingRequest(Bundle bundle) throws RemoteException;
}
