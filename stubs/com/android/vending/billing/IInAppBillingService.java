// Stand-in for Google Play's in-app billing service interface (API 3): only the calls the billing
// helper makes. No billing service is here; a binder without a local one gets a proxy that logs
// each call and fails it with RemoteException.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.Proxy;
import java.util.Arrays;

public interface IInAppBillingService extends IInterface {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        public static IInAppBillingService asInterface(IBinder binder) {
            // A null binder throws here, unlike the generated AIDL stub, which returns null for
            // it.
            IInterface local = binder.queryLocalInterface("com.android.vending.billing.IInAppBillingService");
            if (local instanceof IInAppBillingService)
                return (IInAppBillingService) local;
            return (IInAppBillingService) Proxy.newProxyInstance(IInAppBillingService.class.getClassLoader(),
                    new Class<?>[] { IInAppBillingService.class }, (proxy, method, args) -> {
                        Log.i("IInAppBillingService", method.getName() + " " + Arrays.toString(args));
                        throw new RemoteException("no billing service");
                    });
        }
    }
}
