/*
 * Server side of the billing binder interface: asInterface hands callers an IMarketBillingService,
 * and onTransact unpacks incoming calls for a subclass's sendBillingRequest.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder stub for the IMarketBillingService interface.
 */
public abstract class MarketBillingServiceStub extends Binder implements IMarketBillingService {
    /**
     * Returns null for a null binder. If the binder is local to this process under the same
     * descriptor, it returns that local object. Otherwise it wraps the remote binder in a
     * MarketBillingServiceProxy.
     */
    public static IMarketBillingService asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        }
        IInterface iin = obj.queryLocalInterface("com.android.vending.billing.IMarketBillingService");
        if (iin != null && (iin instanceof IMarketBillingService)) {
            return (IMarketBillingService) iin;
        }
        return new MarketBillingServiceProxy(obj);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString("com.android.vending.billing.IMarketBillingService");
                return true;
            }
            case 1: {
                data.enforceInterface("com.android.vending.billing.IMarketBillingService");
                Bundle _arg0;
                // A leading int flags whether a Bundle follows, and 0 means the argument is null.
                if (0 != data.readInt()) {
                    _arg0 = Bundle.CREATOR.createFromParcel(data);
                } else {
                    _arg0 = null;
                }
                Bundle _result = this.sendBillingRequest(_arg0);
                reply.writeNoException();
                // The reply mirrors the request: a no-exception header, then either 1 followed by
                // the bundle, or just 0.
                if (_result != null) {
                    reply.writeInt(1);
                    _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
        }
        // Any other transaction code falls to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }

}
