/*
 * Runs a billing session in a fixed order. startSetup binds the service and stores it in m_service
 * on connect. queryInventoryAsync and launchPurchaseFlow then call through m_service, the caller's
 * activity passes its results to handleActivityResult, and dispose unbinds. Inventory queries run
 * on a new thread and answer on the main thread. Purchase flows keep one pending listener and
 * request code, so only one buy can be awaited at a time. Every purchase, owned or new, must pass
 * the RSA signature check before it becomes a Purchase.
 */
package com.dg.puzzlebrothers.mahjong.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of Google Play's in-app billing service (API 3, item type "inapp"). Response codes are the
 * service's (0 ok, 1 cancelled, 3 unavailable, 7 owned); the helper's own failures are negative:
 * -1001 service call failed, -1002 bad data, -1003 signature does not verify, -1004 buy flow not started.
 */
public class IabHelper {
	private static final String CLASS_TAG = "FGL::mahjong::IabHelper";
	private static final String ITEM_TYPE = "inapp";

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase info, IabResult result); }

	private Context m_context;
	private String m_publicKey;
	/**
	 * Volatile because the connection callback writes it on the main thread and the inventory
	 * worker thread reads it.
	 */
	private volatile IInAppBillingService m_service = null;
	private ServiceConnection m_connection = null;
	private int m_requestCode;
	/**
	 * Together with m_requestCode, this is the one buy flow awaiting a result; a second launch
	 * replaces the first.
	 */
	private OnIabPurchaseFinishedListener m_purchaseListener = null;
	private final Handler m_mainHandler = new Handler(Looper.getMainLooper());

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context keeps the binding from holding on to the calling activity.
		m_context = ctx.getApplicationContext();
		m_publicKey = base64PublicKey;
	}

	/** Binds the billing service; the listener hears whether billing v3 is supported. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		m_connection = new ServiceConnection() {
			// After a disconnect, calls through m_service throw and come back as -1001 or -1004
			// until the service connects again.
			public void onServiceDisconnected(ComponentName name) { m_service = null; }
			public void onServiceConnected(ComponentName name, IBinder binder) {
				m_service = IInAppBillingService.Stub.asInterface(binder);
				int response;
				try {
					response = m_service.isBillingSupported(3, m_context.getPackageName(), ITEM_TYPE);
				} catch (Exception e) {
					response = -1001;
				}
				listener.onIabSetupFinished(new IabResult(response, response == 0 ? "Setup successful" : "Billing v3 not supported"));
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// When binding is refused no callback will come, so code 3 is reported right away, before
		// startSetup returns.
		if (!m_context.bindService(intent, m_connection, Context.BIND_AUTO_CREATE)) {
			m_connection = null;
			listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable"));
		}
	}

	public void dispose() {
		if (m_connection != null)
			m_context.unbindService(m_connection);
		m_connection = null;
		m_service = null;
		m_purchaseListener = null;
	}

	/** Reads owned purchases (and, if asked, the SKUs' details) off the main thread; answers on it. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus, final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				IabResult res;
				try {
					res = queryPurchases(inv);
					// Details are asked for only when the owned items were read; otherwise the
					// owned-items error is the result.
					if (res.isSuccess() && querySkuDetails)
						res = querySkuDetails(inv, skus);
				} catch (Exception e) {
					// Any exception, including one from a service that is not connected, ends as
					// -1001.
					res = new IabResult(-1001, "Error refreshing inventory: " + e);
				}
				final IabResult result = res;
				// The listener always runs on the main thread; on failure the inventory may be
				// empty or only partly filled.
				m_mainHandler.post(new Runnable() {
					public void run() { listener.onQueryInventoryFinished(result, inv); }
				});
			}
		}).start();
	}

	private IabResult queryPurchases(Inventory inv) throws Exception {
		String token = null;
		// Pages through owned items: the first call has no token, and each reply's continuation
		// token asks for the next page, until the token is empty.
		do {
			Bundle b = m_service.getPurchases(3, m_context.getPackageName(), ITEM_TYPE, token);
			int response = b.getInt("RESPONSE_CODE");
			if (response != 0)
				return new IabResult(response, "Error querying owned items");
			ArrayList<String> data = b.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> sigs = b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			for (int i = 0; i < data.size(); i++) {
				// a purchase whose signature does not verify is left out of the inventory
				if (verify(data.get(i), sigs.get(i))) {
					Purchase p = new Purchase(data.get(i), sigs.get(i));
					// Keyed by SKU, so a second purchase of the same SKU replaces the first.
					inv.m_purchaseMap.put(p.getSku(), p);
				}
			}
			token = b.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(token));
		return new IabResult(0, "Owned items read");
	}

	private IabResult querySkuDetails(Inventory inv, List<String> skus) throws Exception {
		Bundle query = new Bundle();
		// A null SKU list throws here and ends as -1001; the list is read only when details were
		// asked for.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle b = m_service.getSkuDetails(3, m_context.getPackageName(), ITEM_TYPE, query);
		int response = b.getInt("RESPONSE_CODE");
		if (response != 0)
			return new IabResult(response, "Error querying product details");
		for (String json : b.getStringArrayList("DETAILS_LIST")) {
			SkuDetails d = new SkuDetails(json);
			inv.m_skuMap.put(d.getSku(), d);
		}
		return new IabResult(0, "Inventory refresh successful");
	}

	/** Asks the service for a buy intent and starts it; the answer comes through handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
		IabResult result;
		try {
			Bundle b = m_service.getBuyIntent(3, m_context.getPackageName(), sku, ITEM_TYPE, payload);
			int response = b.getInt("RESPONSE_CODE");
			if (response == 0) {
				PendingIntent buyIntent = b.getParcelable("BUY_INTENT");
				// Stored before the buy screen starts, so handleActivityResult can match the
				// result that comes back.
				m_requestCode = requestCode;
				m_purchaseListener = listener;
				act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy " + sku);
		} catch (Exception e) {
			// The listener may already be stored when starting the intent throws. Clearing it
			// keeps a later activity result from being taken for this flow.
			m_purchaseListener = null;
			result = new IabResult(-1004, "Buy flow not started: " + e);
		}
		// Failures before the buy screen opens are reported at once, with no purchase.
		listener.onIabPurchaseFinished(result, null);
	}

	/** Takes only the result of its own pending buy flow; returns whether it did. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (m_purchaseListener == null || requestCode != m_requestCode)
			return false;
		OnIabPurchaseFinishedListener listener = m_purchaseListener;
		// Cleared before the callback, so each flow is answered once and the listener may start
		// another.
		m_purchaseListener = null;
		String json = data != null ? data.getStringExtra("INAPP_PURCHASE_DATA") : null;
		String sig = data != null ? data.getStringExtra("INAPP_DATA_SIGNATURE") : null;
		// Without result data the code defaults to 0, and resultCode alone decides: a cancelled
		// screen with no data gives 1.
		int response = data != null ? data.getIntExtra("RESPONSE_CODE", 0) : 0;
		IabResult result;
		Purchase purchase = null;
		if (resultCode != Activity.RESULT_OK || response != 0) {
			result = new IabResult(response != 0 ? response : 1, "Purchase not completed");
		} else if (!verify(json, sig)) {
			result = new IabResult(-1003, "Purchase signature does not verify");
		} else {
			try {
				purchase = new Purchase(json, sig);
				result = new IabResult(0, "Purchase successful");
			} catch (Exception e) {
				result = new IabResult(-1002, "Bad purchase data: " + e);
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/** SHA1withRSA check of the signed data against the app's public key. */
	private boolean verify(String data, String signature) {
		try {
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(m_publicKey, Base64.DEFAULT))));
			s.update(data.getBytes(StandardCharsets.UTF_8));
			return s.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(CLASS_TAG, "signature does not verify: " + e);
			// Any failure counts as not verified, whether a bad key, bad Base64 or null input.
			return false;
		}
	}
}
