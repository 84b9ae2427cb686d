/*
 * Connects the game's store requests to Amazon in-app purchasing. The constructor registers a
 * listener only when the application meta-data carries a key, and the other methods check for that
 * listener before sending any request. Each request turns a string product index into a SKU made
 * of the package name, a dot and the product name. The listener turns Amazon's responses back into
 * numeric events, keyed by index, that go to the surface view held between onStart and onStop.
 * Prices from product data responses are cached per SKU for getStoreProductPrice.
 */
package com.dg.puzzlebrothers.mahjong;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.bigfishgames.kanji.KanjiGLSurfaceView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AndroidStoreAmazon extends AndroidStore
{
	private static final String CLASS_TAG = "FGL::mahjong::AndroidStoreAmazon";
	
	/**
	 * Static, so the value the constructor sets is shared by all instances. It keeps its initial
	 * value when no key is found, because only the enabled path replaces it with the package name.
	 */
	private static String m_skuBase = "com.testing";
	/**
	 * A product's position in this array is the index the game passes as a string, so "0" names
	 * removeads. New products belong at the end so that existing indices keep their meaning.
	 */
	private static final String[] m_productName =
	{
		"removeads",
	};

	/**
	 * Cleared by onDestroy; the request and purchase methods report purchasing as unavailable
	 * while it is null.
	 */
	private mahjong m_activity = null;
	/**
	 * Set by onStart and cleared by onStop and onDestroy; listener callbacks drop their events
	 * while it is null.
	 */
	private KanjiGLSurfaceView m_view = null;
	
	// Amazon store data
	private AmazonPurchasingListener m_purchasingListener = null;
    /**
     * Filled only by successful product data responses, keyed by the SKU string Amazon returns.
     * getStoreProductPrice looks it up with the SKU it builds itself, so a lookup hits only when
     * the two strings match exactly.
     */
    private Map<String, String> g_localizedPriceMap = new HashMap<String, String>();
	
	public AndroidStoreAmazon (mahjong activity) 
	{
		super(activity);
		
        m_activity = activity;
        Log.d(CLASS_TAG, "onCreate");

		// read the license key from the application meta-data
        String strBillingKey = null;
		try
		{
	        ApplicationInfo ai = m_activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(), PackageManager.GET_META_DATA);
	        // If the key is absent, getString yields null. If the meta-data bundle itself is
	        // missing, the lookup throws and the empty catch leaves the key null. Either way
	        // purchasing stays disabled.
	        strBillingKey = ai.metaData.getString("dgkey2");
		} 
		catch (Exception e)	{  }

		// in-app purchasing is enabled only if a license key is present
		if (strBillingKey != null)
		{			
			try
			{
				m_skuBase = m_activity.getPackageName();
				Log.v(CLASS_TAG, "Initialize purchases with package name: " + m_skuBase);
			
				// isEnabled and the request methods test this field, so this assignment is what
				// turns purchasing on.
				m_purchasingListener = new AmazonPurchasingListener();
				PurchasingService.registerListener(m_activity.getApplicationContext(), m_purchasingListener);
				Log.d( CLASS_TAG, "Sandbox mode:" + PurchasingService.IS_SANDBOX_MODE);
			}
			catch (Exception ex)
			{
				Log.e(CLASS_TAG, "exception while initializing purchases: " + ex.toString());
				ex.printStackTrace();
			}
			catch (Error er)
			{
				Log.e(CLASS_TAG, "error while initializing purchases: " + er.toString());
				er.printStackTrace();
			}
		}
    }
	
	@Override public void onDestroy() 
	{
		Log.d(CLASS_TAG, "onDestroy");
	    m_activity = null;
	    m_view = null;		
	}
	
	@Override public void onStart( KanjiGLSurfaceView view )
	{
		Log.d(CLASS_TAG, "onStart");
		m_view = view;
    }
	
	@Override public void onStop() 
	{
		Log.d(CLASS_TAG, "onStop");
        
		m_view = null;
    }	
	
	@Override public void onPause() 
	{
		Log.d(CLASS_TAG, "onPause"); 
    }
	
	@Override public void onResume()
	{
		Log.d(CLASS_TAG, "onResume");
		try
		{
			if (m_purchasingListener != null)
			{
				// Refreshes user data and asks for purchase updates each time the activity
				// resumes, so products already owned are reported again through
				// onPurchaseUpdatesResponse.
				PurchasingService.getUserData();
				PurchasingService.getPurchaseUpdates(false);
			}	
		}
		catch (Exception ex)
		{
			Log.e(CLASS_TAG, "exception in onResume: " + ex.toString());
			ex.printStackTrace();
		}
		catch (Error er)
		{
			Log.e(CLASS_TAG, "error in onResume: " + er.toString());
			er.printStackTrace();
		}
    }

    @Override public boolean onActivityResult(int requestCode, int resultCode, Intent data) { return false; /*no responses expected*/ }

    @Override public boolean isEnabled() { return (m_purchasingListener != null); }

	@Override public Integer needProductInfoBeforePurchase()
	{
		return 0;
	}
	
	/**
	 * Returns 1 once a product data request is sent, and 0 when purchasing is unavailable or the
	 * index cannot be resolved. The price itself arrives later in onProductDataResponse.
	 */
	@Override public Integer requestStoreProductInfo(String sProductIdx)
	{
		if (m_activity == null || m_purchasingListener == null)
		{
			Log.v(CLASS_TAG, "purchasing is not available");
			return 0;
		}
		
		try
		{
			// A non-numeric index throws NumberFormatException, and an index past the array throws
			// ArrayIndexOutOfBoundsException; both are caught below and yield 0. With package name
			// p, the index "0" becomes the SKU p.removeads.
			int nProductIdx = Integer.parseInt(sProductIdx);
			String curSku = m_skuBase + "." + m_productName[nProductIdx];
			Set<String> productSkus = new HashSet<String>();
			productSkus.add(curSku);
			Log.v(CLASS_TAG, "begin product data request for " + curSku);
			PurchasingService.getProductData(productSkus);
			return 1;
		}
		catch (Exception ex)
		{
			Log.v(CLASS_TAG, "exception in requestStoreProductInfo: " + ex.toString());
			ex.printStackTrace();
			return 0;
		}
	}
	
	/**
	 * Works even while purchasing is disabled, since it only reads the cache. It returns the fixed
	 * fallback string when no price has arrived for the SKU or the index cannot be resolved.
	 */
	@Override public String getStoreProductPrice(String sProductIdx) 
	{
		try
		{
			int nProductIdx = Integer.parseInt(sProductIdx);
			String curSku = m_skuBase + "." + m_productName[nProductIdx];
			String sPrice = g_localizedPriceMap.get(curSku);
			if (sPrice == null) sPrice = "$1.99";
			return sPrice;
		}
		catch (Exception ex)
		{
			Log.e(CLASS_TAG, "exception in getStoreProductPrice: " + ex.toString());
			ex.printStackTrace();
			return "$1.99";
		}
    }
	
	/**
	 * Returns 1 when the purchase request has been handed to PurchasingService and 0 otherwise;
	 * the outcome comes back through onPurchaseResponse.
	 */
	@Override public Integer purchaseStoreProduct(String sProductIdx)
	{
		if (m_activity == null || m_purchasingListener == null)
		{
			Log.v(CLASS_TAG, "purchasing is not available");
			return 0;
		}

		try
		{
			int nProductIdx = Integer.parseInt(sProductIdx);
			String curSku = m_skuBase + "." + m_productName[nProductIdx];
			Log.v(CLASS_TAG, "begin purchase request for " + curSku);
			PurchasingService.purchase(curSku);
			return 1;
		}
		catch (Exception ex)
		{
			Log.e( CLASS_TAG, "exception in purchaseStoreProduct: " + ex.toString() );
			ex.printStackTrace();
			return 0;
		}
	}
	
	///////////////////////
	// Amazon Store code //
	///////////////////////
	
	class AmazonPurchasingListener implements PurchasingListener
	{	
		/**
		 * User data is requested on resume, but the response is not used.
		 */
		@Override public void onUserDataResponse(UserDataResponse response)
		{
			return;
		}
		
		@Override public void onProductDataResponse(ProductDataResponse response)
		{
			if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL)
			{
				try
				{
					Map<String, Product> productMap = response.getProductData();
					Log.v(CLASS_TAG, "product data response received");
					// Each returned price is cached under its SKU, and then the SKU is matched
					// against the known product names. A match sends 200000 plus its index to the
					// view, so index 0 yields 200000. A SKU with no match is cached but sends no
					// event.
					for (Map.Entry<String, Product> curProduct : productMap.entrySet())
					{
						String sSku = curProduct.getValue().getSku();
						String sPrice = curProduct.getValue().getPrice();
						
						int nProductIdx = -1;
						Log.v(CLASS_TAG, "product data request successful for " + sSku + ", price is " + sPrice);
						g_localizedPriceMap.put(sSku, sPrice);

						// Matching ignores case, and the nProductIdx<0 condition ends the scan at
						// the first match.
						for (int kk=0; nProductIdx<0 && kk<m_productName.length; kk++)
						{
							if (sSku.equalsIgnoreCase(m_skuBase + "." + m_productName[kk]))
							{
								nProductIdx = kk;
							}
						}			
						if (nProductIdx >= 0 && m_view != null)
						{
							m_view.onUserEvent(200000+nProductIdx);
						}
					}					
				}
				catch (Exception ex)
				{
					Log.e(CLASS_TAG, "exception processing item data response: " + ex.toString());
					ex.printStackTrace();
				}					
			}
			else
			{
				Log.v(CLASS_TAG, "product data request failed, response.getRequestStatus() = " + response.getRequestStatus());
				if (m_view != null)
				{
					// Every non-successful status sends the single code 210000, which carries no
					// product index.
					m_view.onUserEvent(210000);
				}
			}

			return;
		}
		
		@Override public void onPurchaseResponse(PurchaseResponse response)
		{
			// An already purchased product is treated like a new purchase, so both statuses send
			// 220000 plus the index; for index 0 that is 220000.
			if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL
				|| response.getRequestStatus() == PurchaseResponse.RequestStatus.ALREADY_PURCHASED)
			{
				Log.v("devicePurchase", "successful purchase response received");
				
				try
				{
					String sSku = response.getReceipt().getSku();
					int nProductIdx = -1;
					
					Log.v(CLASS_TAG, "purchase successful for " + sSku);
					
					for (int kk=0; nProductIdx<0 && kk<m_productName.length; kk++)
					{
						if (sSku.equalsIgnoreCase(m_skuBase + "." + m_productName[kk]))
						{
							nProductIdx = kk;
						}
					}			
					if (nProductIdx >= 0 && m_view != null)
					{
						m_view.onUserEvent(220000+nProductIdx);
					}
				}
				catch (Exception ex)
				{
					Log.e(CLASS_TAG, "exception processing successful purchase response: " + ex.toString());
					ex.printStackTrace();
				}					
			}
			else
			{
				// Every other status sends 230000 without a product index.
				Log.v(CLASS_TAG, "purchase failed, response.getRequestStatus() = " + response.getRequestStatus());
				if (m_view != null)
				{
					m_view.onUserEvent(230000);
				}
			}

			return;
		}
		
		@Override public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
		{
			if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
			{
				// Owned entitlements send the same 220000-based event as a successful purchase, so
				// the game handles a restored product and a freshly bought one the same way.
				for (Receipt receipt : response.getReceipts())
				{
					// only entitlement receipts are reported as owned products
					if (receipt.getProductType() == ProductType.ENTITLED)
					{
						String sSku = receipt.getSku();
						int nProductIdx = -1;
						Log.v(CLASS_TAG, "product " + sSku + " already entitled");
						
						for (int kk=0; nProductIdx<0 && kk<m_productName.length; kk++)
						{
							if (sSku.equalsIgnoreCase(m_skuBase + "." + m_productName[kk]))
							{
								nProductIdx = kk;
							}
						}			
						if (nProductIdx >= 0 && m_view != null)
						{
							m_view.onUserEvent(220000+nProductIdx);
						}
					}	
				}	
				
				// Results come in pages. While more remain, another request is issued and its
				// response comes back into this method, which repeats until hasMore is false.
				if (response.hasMore())
				{
                    PurchasingService.getPurchaseUpdates(false);
				}
			}
			else
			{
				// A failed update request sends no event to the view.
				Log.v(CLASS_TAG, "products update failed, response.getRequestStatus() = " + response.getRequestStatus());
			}
			
			return;
		} 
	}
}
