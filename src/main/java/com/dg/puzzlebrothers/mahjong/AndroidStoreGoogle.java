package com.dg.puzzlebrothers.mahjong;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.bigfishgames.kanji.KanjiGLSurfaceView;
import com.dg.puzzlebrothers.mahjong.util.IabHelper;
import com.dg.puzzlebrothers.mahjong.util.IabResult;
import com.dg.puzzlebrothers.mahjong.util.Inventory;
import com.dg.puzzlebrothers.mahjong.util.Purchase;
import com.dg.puzzlebrothers.mahjong.util.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidStoreGoogle extends AndroidStore {

	
	/// debug identifier used with all logging
	private static final String CLASS_TAG = "FGL::mahjong::AndroidStoreGoogle";
	
	/// Google public key used for in-app billing
	private static String m_base64EncodedPublicKey = null;
	
	/// SKU name base for Google In-App Purchase
	private static String m_skuBase = "com.testing";
	
	/// names of in-app purchase products
	private static final String m_productName[] = { "removeads" };
	
	/// private reference to game activity
	private mahjong m_activity = null;
	
	/// private reference to OpenGL surface view (for notifications)
	private KanjiGLSurfaceView m_view = null;
	
	/// whether we have been able to initialize In-App Billing
	private volatile boolean m_iabAvailable = false;
	
	/// In-App Billing helper
	private IabHelper m_iabHelper = null;
	
	/// status of getting product information - 0=no attempt, 1=in progress, 2=failed, 3=loaded
	private volatile int m_iabInventoryRefreshState = 0; 
	
	/** @brief external entry method called on activity result, going to Google billing helper
	 * @param int ReqCode - request code
	 * @param int ResCode - response code
	 * @param Intent data - purchase data
	 */
	public boolean onActivityResult(int reqCode, int resCode, Intent data) {
		return m_iabHelper != null ? m_iabHelper.handleActivityResult(reqCode, resCode, data) : false;
	}
	
	
	/** @brief On destroy called, disconnect from In-App billing
	 */
	public void onDestroy() {
		if ( m_iabHelper != null ) {
			m_iabHelper.dispose();
			m_iabHelper = null;
		}
		m_activity = null;
		m_view = null;
	}
	
	
	/** @brief On pause called for activity lifecycle handling 
	 */
	public void onPause() {
	}
	
	
	/** @brief On resume called for activity lifecycle handling
	 */
	public void onResume() {
	}
	
	
	/** @brief On start called to save reference to parent OpenGL view
	 * @param KanjiGLSurfaceView gp - parent view
	 */
	public void onStart(KanjiGLSurfaceView gp) {
		m_view = gp;
	}
	
	
	/** @brief On stop called to clear reference to parent OpenGL view
	 */
	public void onStop() {
		m_view = null;
	}
		
	
	/// list of product information requests to be tracked
	private List<String> m_productInfoRequestList = new ArrayList<String>();
	
	/// stored localized price information
	private Map<String, String> g_localizedPriceMap = new HashMap<String, String>();

	
	/** @brief called when the Google inventory request initialized from requestStoreProductInfo() completes
	 */
	IabHelper.QueryInventoryFinishedListener m_onGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			// Serializes this callback against requestStoreProductInfo and
			// executeProductInfoRequests, which share the request list, the price map and the
			// refresh state under the same helper lock.
			synchronized(m_iabHelper) {
				Log.v(CLASS_TAG, "product information result: " + result);
				if(result.isFailure()) {
					Log.v(CLASS_TAG, "request for product inventory failed");
					// State 2 makes executeProductInfoRequests report a single 210000 failure and
					// keeps the queued requests for a later retry.
					m_iabInventoryRefreshState = 2;
				} else {
					try {
						Map<String, SkuDetails> itemMap = inv.getSkuMap();
						Log.v(CLASS_TAG, "inventory received");
						for(Map.Entry<String, SkuDetails> curItem : itemMap.entrySet()) {
							String sSku = curItem.getValue().getSku();
							String sPrice = curItem.getValue().getPrice();
							Log.v(CLASS_TAG, "received data for " + sSku + ", price is " + sPrice);
							// Prices are keyed by the full SKU string, so lookups must build the
							// same "<skuBase>.<productName>" form.
							g_localizedPriceMap.put(sSku, sPrice);
						}
						Log.v(CLASS_TAG, "inventory processed");
						// State 3 is set before restore events go out, so a request arriving after
						// this point is answered at once instead of starting another query.
						m_iabInventoryRefreshState = 3;
						// check for product purchases that should be notified as restored
						for(int i = 0; i < m_productName.length; i++) {
							// Any product already owned is reported with the same 220000 + index
							// event as a fresh purchase. The game cannot tell a restore from a new
							// buy.
							if(inv.hasPurchase(m_skuBase + "." + m_productName[i])) {
								Log.v(CLASS_TAG, "notify restore for product #" + i);
								if (m_view != null)
									m_view.onUserEvent(220000 + i);
							}
						}
					} catch (Exception e) {
						Log.v(CLASS_TAG, "exception processing inventory response: " + e.toString());
						e.printStackTrace();
						// Any exception inside processing is treated as a lookup failure, even if
						// some prices were already stored.
						m_iabInventoryRefreshState = 2;
					}
				}
				
				// schedule all queued information requests to be processed
				if (m_activity != null) {
					// Queued requests are answered on the UI thread, which is also the thread that
					// delivers view events in the purchase listener.
					m_activity.runOnUiThread(new Runnable() {
						public void run() { executeProductInfoRequests(); }
					});
				}
				
			}
		}
		
	};
	
	
	/** @brief called when an attempt to purchase completes
	 */
	IabHelper.OnIabPurchaseFinishedListener m_onPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			Log.v(CLASS_TAG, "Purchase result: " + result + ", purchase: " + info);
	
			// process any errors
			if(result.isFailure()) {
				// response 7: item already owned
				if(result.getResponse() == 7) {
					Log.v(CLASS_TAG, "product already owned");
					if (m_activity != null) {
						m_activity.runOnUiThread(new Runnable() {
							public void run() {
								Log.v(CLASS_TAG, "report purchase as already owned");
								if (m_view != null)
									m_view.onUserEvent(240000);
							}
						});
					}
				} else {
					Log.v(CLASS_TAG, "purchasing failure");
					if (m_activity != null) {
						m_activity.runOnUiThread(new Runnable() {
							public void run() {
								Log.v(CLASS_TAG, "report purchase failure");
								if (m_view != null)
									m_view.onUserEvent(230000);
							}
						});
					}
				}
			} else {

				Log.v(CLASS_TAG, "successful purchase response received");
				try {
					String sSku = info.getSku();
					int nProductIdx = -1;
					
					Log.v(CLASS_TAG, "purchase successful for " + sSku);

					// determine index value for this purchase
					for(int i = 0; nProductIdx < 0 && i < m_productName.length; i++) {
						// The match ignores case. An unmatched SKU sends no event at all, neither
						// success nor failure.
						if (sSku.equalsIgnoreCase(m_skuBase + "." + m_productName[i]))
							nProductIdx = i;
					}
					
					// if valid, report finished purchase event
					if (nProductIdx >= 0) {
						// A final copy is needed so the anonymous Runnable can capture the index.
						final int nFinalProductIdx = nProductIdx;
						
						if (m_activity != null) {
							m_activity.runOnUiThread(new Runnable() {
								public void run() {
									Log.v(CLASS_TAG, "report purchase event for product #" + nFinalProductIdx);
									if (m_view != null)
										m_view.onUserEvent(220000 + nFinalProductIdx);
								}
							});
						}
					}
					
				} catch (Exception e) {
					// A failure while handling a successful result is reported to the game as a
					// purchase failure, 230000.
					Log.v(CLASS_TAG, "exception processing successful purchase response: " + e.toString());
					e.printStackTrace();
					if (m_activity != null) {
						m_activity.runOnUiThread(new Runnable() {
							public void run() {
								Log.v(CLASS_TAG, "report purchase failure");
								if (m_view != null)
									m_view.onUserEvent(230000);
							}
						});
					}
				}
			}
			
		}
	};
	
	
	/** @brief called when an attempt to consume a previous purchase completes
	 */
	IabHelper.OnConsumeFinishedListener m_purchaseConsumedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase info, IabResult result) {
			// nothing to do here beyond logging
			String sSku = info.getSku();
			Log.v(CLASS_TAG, "purchase consumed: " + sSku);
		}
		
	};
	
	
	/** @brief constructor
	 * @param mahjong host - reference to main activity for future reference
	 */
	public AndroidStoreGoogle(mahjong host) {
		
		super(host); // initialize AndroidStore base class
		
		m_activity = host;
		
		String strBillingKey = null;
		try {
			// Missing metadata throws (NameNotFound or a null metaData bundle). The exception is
			// swallowed, so the key stays null and billing is never set up.
			ApplicationInfo appInfo = m_activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(), PackageManager.GET_META_DATA);
			strBillingKey = appInfo.metaData.getString("dgkey2");
		} catch (Exception e) {
		}
		
		if (strBillingKey != null) {
			// swap letter case and reverse alphabet order to recover the key
			byte[] bytes = strBillingKey.getBytes();
			// Only ASCII letters are remapped. Digits and other base64 symbols pass through
			// unchanged.
			for(int i = 0; i < bytes.length; i++) {
				if (bytes[i] >= 'A' && bytes[i] <= 'Z') {
					bytes[i] = (byte)('z' - (bytes[i] - 'A'));
				} else if (bytes[i] >= 'a' && bytes[i] <= 'z') {
					bytes[i] = (byte)('Z' - (bytes[i] - 'a'));
				}
			}
			try {
				// The bytes are reinterpreted as ISO-8859-1. If the charset lookup fails, the key
				// is cleared, which disables billing.
				m_base64EncodedPublicKey = new String(bytes, "ISO_8859_1");
			} catch (Exception e) {
				m_base64EncodedPublicKey = null;
			}
		}
		
		if ( m_base64EncodedPublicKey != null ) {
			
			// SKUs are built from the package name once a key exists. Without a key, the static
			// default base remains in use.
			m_skuBase = m_activity.getPackageName();
			Log.v(CLASS_TAG, "Initialize purchases with package name: " + m_skuBase);
			
			try {
				m_iabHelper = new IabHelper(m_activity, m_base64EncodedPublicKey);
				if ( m_iabHelper != null ) {
					// Setup completes asynchronously. Until the listener sets m_iabAvailable,
					// isEnabled and every request method report unavailable.
					m_iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
						public void onIabSetupFinished(IabResult result) {
							if(result.isSuccess()) {
								Log.v(CLASS_TAG, "Google in-app billing initialized successfully");
								m_iabAvailable = true;
							} else {
								Log.e(CLASS_TAG, "Error initializing Google in-app billing");
								m_iabAvailable = false;
							}
						}
						
					});
				}
			} catch (Exception ex) {
				Log.e(CLASS_TAG, "exception while initializing purchases: " + ex.toString());
				ex.printStackTrace();
			} catch (Error er) {
				Log.e(CLASS_TAG, "error while initializing purchases: " + er.toString());
				er.printStackTrace();
			}
		}
	}
	
	
	/** @brief whether store transactions are still enabled
	 * @return boolean - true means purchase requests can be received
	 */
	public boolean isEnabled() {
		// Both conditions are required: onDestroy nulls the helper while m_iabAvailable can still
		// be true.
		return (m_iabAvailable && m_iabHelper != null);
	}
	
	
	/** @brief whether we can start a purchase request immediately or must request information
	 * @return Integer - 1 means product information should be requested prior to purchasing, 0 means we can start a purchase immediately
	 */
	public Integer needProductInfoBeforePurchase() {
		// The value is always 0. Purchases may start without a prior info request.
		return 0;
	}
	
	
	/** @brief request product information from the Google Play Store
	 * @param String productIdx - the string version of the product index
	 * @note the full inventory is queried once; this method queues the product for information publishing - information is held in memory to prevent additional requests
	 */
	public Integer requestStoreProductInfo(String productIdxString) {
		// Returns 1 when the request was queued, and 0 when billing is unavailable or the index is
		// bad. A non-numeric or out-of-range index throws and is caught.
		Integer nStatus = 0;
		
		if (m_iabAvailable && m_activity != null && m_iabHelper != null) {
			
			synchronized(m_iabHelper) {

				try {
					
					int nProductIdx = Integer.parseInt(productIdxString);
					final String curSku = m_skuBase + "." + m_productName[nProductIdx];
					
					// mark this item as queued for future processing
					m_productInfoRequestList.add(curSku);
					
					// Once the lookup is done (2 = failed, 3 = loaded), requests are answered
					// synchronously on the caller's thread. While state 1 is in progress, the
					// request just waits in the queue for the inventory listener.
					if (m_iabInventoryRefreshState >= 2)
						executeProductInfoRequests();		  // if we already looked up product information, report this immediately
					else if ( m_iabInventoryRefreshState == 0) { 
						// object is uninitialized, so request the inventory/information details
						m_iabInventoryRefreshState = 1;
						
						m_activity.runOnUiThread(new Runnable() {
							public void run() {
								List<String> listSkus = new ArrayList<String>();
								for (int i = 0; i < m_productName.length; i++) {
									listSkus.add(m_skuBase + "." + m_productName[i]);
								}
								// The query includes SKU details (true), so prices can be read
								// from the inventory result.
								m_iabHelper.queryInventoryAsync(true, listSkus, m_onGotInventoryListener);
								Log.v(CLASS_TAG, "begin inventory refresh request");
							}
						});
						
					}
					
					// A return of 1 only means the request was accepted. The result arrives later
					// as a 200000/210000 view event.
					nStatus = 1;
				} catch (Exception e) {
					Log.v(CLASS_TAG, "exception in requestStoreProductInfo: " + e.toString());
					e.printStackTrace();
					nStatus = 0;
				}
			
			}
			
		} else {
			Log.v(CLASS_TAG, "purchasing is not available");
			nStatus = 0;
		}
		
		return nStatus;
	}
	
	
	/** @brief purchase a product from the Google Play store - should only be called if needProductInfoBeforePurchase returns 0
	 * @param String productIdx - the string version of the product index
	 */
	public Integer purchaseStoreProduct(String productIdxString) {
		Integer nStatus = 0;
		
		// start the purchase flow on the UI thread
		if (m_iabAvailable && m_activity != null && m_iabHelper != null) {
			
			try {
				
				int nProductIdx = Integer.parseInt(productIdxString);
				// The index is resolved before posting, so a bad index returns 0 here rather than
				// failing on the UI thread.
				final String curSku = m_skuBase + "." + m_productName[nProductIdx];
				
				m_activity.runOnUiThread(new Runnable() {
					public void run() {
						Log.v(CLASS_TAG, "begin purchase request for " + curSku);
						// The request code 10001 is what handleActivityResult later matches
						// through onActivityResult.
						m_iabHelper.launchPurchaseFlow(m_activity, curSku, 10001, m_onPurchaseFinishedListener, "");
					}
				});
				
				// A return of 1 means the flow was scheduled. The outcome arrives as a
				// 220000/230000/240000 view event.
				nStatus = 1;
			} catch (Exception e) {
				Log.v(CLASS_TAG, "exception in purchaseStoreProduct: " + e.toString());
				e.printStackTrace();
				nStatus = 0;
			}
			
		} else {
			Log.v(CLASS_TAG, "purchasing is not available");
			nStatus = 0;
		}
		
		return nStatus;
	}
	
	
	/** @brief retrieve the price for the product from the Play Store
	 * @param String productIdx - the string version of the product index
	 * @return String - price in a localized currency
	 */
	public String getStoreProductPrice(String productIdxString) {
		String sPriceData = null;
		
		try {
			int nProductIdx = Integer.parseInt(productIdxString);
			String curSku = m_skuBase + "." + m_productName[nProductIdx];
			
			// Until inventory is loaded, or if the SKU is absent, the fixed fallback price below
			// is returned instead of null.
			sPriceData = g_localizedPriceMap.get(curSku);
			if (sPriceData == null)
				sPriceData = "$1.99";
		} catch (Exception e) {
			Log.e(CLASS_TAG, "exception in getStoreProductPrice: " + e.toString());
			e.printStackTrace();
			sPriceData = "$1.99";
		}
		
		return sPriceData;
	}

	
	/** @brief process all product information requests, returning the values if available, an error if not
	 */
	void executeProductInfoRequests() {
		synchronized(m_iabHelper) {

			// On failure, a single 210000 is sent for the whole queue and the list is not cleared.
			if (m_iabInventoryRefreshState == 2) {
				
				// lookup has failed, report failure
				if (m_view != null)
					m_view.onUserEvent(210000);
				
			} else {
				
				// lookup has completed, so return information requests if available or a failure if not
				for(String curProductInfoRequest : m_productInfoRequestList) {
					String sPriceData = null;
					
					try {
						// load product price information from localized price map - NULL signals a failure here
						sPriceData = g_localizedPriceMap.get(curProductInfoRequest);
					} catch (Exception e) { }
					
					if (sPriceData != null) {
						int nProductIdx = -1;
						Log.v(CLASS_TAG, "report information for product " + curProductInfoRequest);

						// determine index value for this product
						for(int i = 0; nProductIdx < 0 && i < m_productName.length; i++) {
							// An entry whose SKU matches no product name gets neither a success
							// nor a failure event.
							if (curProductInfoRequest.equalsIgnoreCase(m_skuBase + "." + m_productName[i]))
								nProductIdx = i;
						}
						if (nProductIdx >= 0) {
							Log.v(CLASS_TAG, "report information received for product #" + nProductIdx);
							if (m_view != null)
								m_view.onUserEvent(200000 + nProductIdx);	
						}
					} else {
						Log.v(CLASS_TAG, "missing information for product " + curProductInfoRequest);
						if (m_view != null)
							m_view.onUserEvent(210000);				
					}
				}
				
				// clear the request array now that all requests have been processed
				m_productInfoRequestList.clear();
				
			}
		
		}
	}
	
}
