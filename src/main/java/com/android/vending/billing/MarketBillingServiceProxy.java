/*
 * Sends billing requests over a binder: sendBillingRequest packs the bundle into a parcel, makes a
 * blocking transaction with code 1 on the held binder, and unpacks the bundle in the reply.
 * asBinder hands back that same binder.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of IMarketBillingService: marshals each call the way MarketBillingServiceStub reads it.
 */
final class MarketBillingServiceProxy implements IMarketBillingService {
    private final IBinder mRemote;

    MarketBillingServiceProxy(IBinder remote) {
        mRemote = remote;
    }

    public IBinder asBinder() {
        return mRemote;
    }

    public Bundle sendBillingRequest(Bundle bundle) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.android.vending.billing.IMarketBillingService");
            // A leading 1 or 0 tells the reading side whether a bundle follows, so a null request
            // travels as just the 0.
            if (bundle != null) {
                data.writeInt(1);
                bundle.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
            mRemote.transact(1, data, reply, 0);
            reply.readException();
            return 0 != reply.readInt() ? Bundle.CREATOR.createFromParcel(reply) : null;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
