// Stand-in for the Amazon Appstore purchasing SDK (the Appstore app is not here): logs each call
// and answers through the registered listener on the main thread, unpaid: no receipts, no
// product data, and every purchase fails.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Set;

public final class PurchasingService {
    private static final String TAG = "PurchasingService";
    /**
     * Fixed at true here, whereas the SDK sets it from how the app is run.
     */
    public static final boolean IS_SANDBOX_MODE = true;
    private static PurchasingListener listener;

    public static void registerListener(Context context, PurchasingListener l) {
        Log.i(TAG, "registerListener " + l);
        listener = l;
    }

    public static void getUserData() {
        Log.i(TAG, "getUserData");
        answer(() -> listener.onUserDataResponse(new UserDataResponse()));
    }

    public static void getPurchaseUpdates(boolean reset) {
        Log.i(TAG, "getPurchaseUpdates " + reset);
        answer(() -> listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<Receipt>(), false)));
    }

    public static void getProductData(Set<String> skus) {
        Log.i(TAG, "getProductData " + skus);
        answer(() -> listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.FAILED, null)));
    }

    public static void purchase(String sku) {
        Log.i(TAG, "purchase " + sku);
        // Every purchase is answered FAILED with no receipt, whereas the real service shows the
        // Appstore's purchase flow.
        answer(() -> listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null)));
    }

    private static void answer(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
