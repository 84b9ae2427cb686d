/*
 * Static bridge between the mahjong activity, an in-app store and manifest settings. onCreate
 * stores the activity and picks the store from the "fgl.market" metadata. The later lifecycle
 * methods forward to that store, so onCreate must run first, and onDestroy drops the store. Event
 * reports go through the activity's Flurry logger. The availability queries read manifest metadata
 * or the store and answer 1 or 0 as an Integer, falling back to 0 (or null for the price) when the
 * activity or store is missing or a lookup throws.
 */
package com.dg.puzzlebrothers.mahjong;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.util.Log;

import com.bigfishgames.kanji.KanjiGLSurfaceView;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;

public class jniBridge {
	
    private static final String CLASS_TAG = "FGL::mahjong::jniBridge";
	
	/**
	 * Set by onCreate and never cleared in this class; every method that needs the activity checks
	 * it for null first.
	 */
	private static mahjong m_activity = null;
	private static KanjiGLSurfaceView m_view = null;
	/**
	 * Chosen in onCreate and reset to null by onDestroy; every store wrapper returns its default
	 * while it is null.
	 */
	private static AndroidStore m_store = null;
	
	public static void onCreate(mahjong a) {
		m_activity = a;
		
		String strMarket = null;
        if (m_activity != null) {
			try {
		        ApplicationInfo appInfo = m_activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
		        // If the manifest has no metadata bundle or the lookup throws, the exception is
		        // swallowed and strMarket stays null, which the check below treats as the
		        // "googleplay" market.
		        strMarket = appInfo.metaData.getString("fgl.market");
			} catch(Exception e) {
			}
		}
        // The match ignores case: a null market or "GooglePlay" selects the Google store, and
        // "Amazon" selects the Amazon store. Any other value creates no store and leaves m_store
        // as it was, so on a first launch the store wrappers return 0, false or null.
        if( (strMarket == null) || strMarket.equalsIgnoreCase("googleplay") ) {
        	// google play
    		Log.d(CLASS_TAG, "initialize google play store");
        	m_store = new AndroidStoreGoogle(m_activity);
        } else if( (strMarket != null) && strMarket.equalsIgnoreCase("amazon") ) {
        	// amazon market
			Log.d(CLASS_TAG, "initialize amazon store");
        	m_store = new AndroidStoreAmazon(m_activity);
        }
	}
	
	public static void onDestroy() {
		if( m_store != null ) {
			m_store.onDestroy();
		}
        // After this, later lifecycle calls and store queries do nothing until onCreate runs
        // again.
        m_store = null;
	}
	
	public static void onStart(KanjiGLSurfaceView view) {
		m_view = view;
		
		//Only set if on less than API 8
		if(Build.VERSION.SDK_INT < 8) {
			// Applies only below API level 8; the property is JVM-wide and turns off HTTP
			// connection reuse for the whole process.
			System.setProperty("http.keepalive", "false");
		}

		if( m_store != null ) {
			// The view is handed to the store on every start, not only the first.
			m_store.onStart(view);
		}
	}
	
	public static void onStop() {
		if( m_store != null ) {
			m_store.onStop();
		}
	}
	
	public static void onPause() {
		if( m_store != null ) {
			m_store.onPause();
		}
	}
	
	public static void onResume() {
		if( m_store != null ) {
			m_store.onResume();
		}
	}
	
	/**
	 * Returns true only when the store reports that it handled the result;
	 * mahjong.onActivityResult then skips the default handling.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if( m_store != null ) {
			return m_store.onActivityResult(requestCode, resultCode, data);
		}
        return false;
	}
	
	public static void reportEventNoParam(String eventName) {
		if( m_activity != null ) {
			// Null params make the activity log the event name alone.
			m_activity.logFlurryEvent(eventName, null);
		}
	}
	
	public static void reportEvent1Param(String eventName, String param1Name, String param1Value) {
		HashMap<String,String> params = new HashMap<String, String>();
		params.put(param1Name, param1Value);
		// The map is built before the activity check, so a null activity drops the event silently.
		if( m_activity != null ) {
			m_activity.logFlurryEvent(eventName, params);
		}
	}

	public static void reportEvent2Params(String eventName, String param1Name, String param1Value, String param2Name, String param2Value) {
		HashMap<String,String> params = new HashMap<String, String>();
		params.put(param1Name, param1Value);
		// If both names are equal, this put overwrites the first one, and only param2Value is
		// logged under that name.
		params.put(param2Name, param2Value);
		if( m_activity != null ) {
			m_activity.logFlurryEvent(eventName, params);
		}
	}

	/**
	 * Works like the two-parameter form, and with repeated names the last value wins. For example,
	 * the names a, b, a log {a=param3Value, b=param2Value}.
	 */
	public static void reportEvent3Params(String eventName, String param1Name, String param1Value, String param2Name, String param2Value, String param3Name, String param3Value) {
		HashMap<String,String> params = new HashMap<String, String>();
		params.put(param1Name, param1Value);
		params.put(param2Name, param2Value);
		params.put(param3Name, param3Value);
		if( m_activity != null ) {
			m_activity.logFlurryEvent(eventName, params);
		}
	}

    /**
     * Answers 1 when some network interface has a non-loopback IPv4 address, otherwise 0; it
     * checks local addresses only and sends no traffic.
     */
    public static Integer networkIsInternetReachable() {
        String strIP = null;
        try {
            // The outer loop stops at the first interface that yields a match, but the inner loop
            // still scans every address of that interface and keeps the last match.
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); strIP == null && en.hasMoreElements();) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                    if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
                        byte[] addr = inetAddress.getAddress();
                        strIP = Arrays.toString(addr);
                    }
                }
            }
        } catch (SocketException e) {
            // When the enumeration throws, strIP stays null and the method returns 0.
            Log.v( "Kanji", "isInternetReachable: need permissions android.permission.ACCESS_NETWORK_STATE and android.permission.INTERNET");
        }
        return((strIP != null) && (strIP.length() > 0)) ? 1 : 0 ;
    }
	
	public static void removeSplashscreen() {
		if( m_activity != null ) {
			m_activity.removeSplashscreen();
		}
	}
	
	
	/**
	 * Returns the absolute path of the shared Pictures directory, or the empty string if the
	 * lookup throws.
	 */
	private static String getPhotoPath()
	{
		String result = "";
		try
		{
			File path = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES );
			result = path.getAbsolutePath();
		}
		catch( Exception e )
		{
			Log.v( "Kanji", "exception in getPhotoPath: " + e.toString());
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Registers an existing JPEG file with the media store by recording its path, size and folder;
	 * it copies no image bytes.
	 */
	private static void saveImageAsPhoto( String imageFilePath )
	{
		if( m_activity != null )
		{
			try
			{
        		Log.v( "Kanji", "save image to photo roll: " + imageFilePath);

        		ContentValues values = new ContentValues();
    		    values.put( Images.Media.TITLE, "Hidden Mahjong");
    		    values.put( Images.Media.DISPLAY_NAME, "Hidden Mahjong");
    		    values.put( Images.Media.MIME_TYPE, "image/jpeg");
    		    values.put( Images.Media.ORIENTATION, 0);
    		    
    		    File file = new File(imageFilePath);
    		    File parent = file.getParentFile();
    		    String path = parent.toString().toLowerCase();
    		    String name = parent.getName().toLowerCase();
    		    
    		    // The bucket id is the hash of the lowercased parent path, so /Storage/Pictures
    		    // and /storage/pictures share one bucket. A path with no parent makes parent null,
    		    // and the resulting exception is logged.
    		    values.put( Images.ImageColumns.BUCKET_ID, path.hashCode() );
    		    values.put( Images.ImageColumns.BUCKET_DISPLAY_NAME, name );
    		    // The length is read when this runs, and File.length() gives 0 if the file is
    		    // absent.
    		    values.put( "_size", file.length());
    		    values.put( "_data", imageFilePath );
    		    
        		ContentResolver cr = m_activity.getContentResolver();
    		    cr.insert( Images.Media.EXTERNAL_CONTENT_URI, values );
			}
			catch( Exception e )
			{
        		Log.v( "Kanji", "exception while saving the image: " + e.getMessage());
        		e.printStackTrace();
			}
		}
	}
	
	private static Integer isLocalizationAllowed() {
		boolean bAllowed = false;
        if (m_activity != null) {
			try {
		        ApplicationInfo appInfo = m_activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
		        // getBoolean yields false when the key is absent, so localization is allowed only
		        // if the manifest sets it to true.
		        bAllowed = appInfo.metaData.getBoolean("fgl.adsorb.app.xml.loc");
			} catch(Exception e) {
			}
		}
        return bAllowed ? 1 : 0;
	}

	private static Integer isAFAvailable() {
		String strMarket = null;
        if (m_activity != null) {
			try {
		        ApplicationInfo appInfo = m_activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
		        strMarket = appInfo.metaData.getString("fgl.market");
			} catch(Exception e) {
			}
		}
        // Uses the same rule as the store choice in onCreate: 1 for a missing market or
        // "googleplay".
        return((strMarket == null) || strMarket.equalsIgnoreCase("googleplay") ) ? 1 : 0;
	}
	
	private static Integer isBee7Available() {
		String key = null;
        if (m_activity != null) {
			try {
		        ApplicationInfo appInfo = m_activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
		        key = appInfo.metaData.getString("fgl.bee7.apikey");
			} catch(Exception e) {
			}
		}
        // Only a string value counts; getString returns null for a key that is absent or holds
        // another type.
        return key != null ? 1 : 0;
	}
	
	private static Integer isAppKeyAvailable() {
        if (m_activity != null) {
			try {
		        ApplicationInfo appInfo = m_activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
		        // Presence of the key is enough, and its value is never read.
		        if(appInfo.metaData.keySet().contains("fgl.appkey.appid")) {
		        	return 1;
		        }    
			} catch(Exception e) {
			}
		}
        return 0;
	}

	private static Integer isNextpeerAvailable() {
        if (m_activity != null) {
			try {
		        ApplicationInfo appInfo = m_activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
		        // As above, the presence of the key alone decides.
		        if(appInfo.metaData.keySet().contains("fgl.nextpeer.app_key")) {
		        	return 1;
		        }    
			} catch(Exception e) {
			}
		}
        return 0;
	}
	
	private static Integer isTalkChainAvailable() {
        if (m_activity != null) {
			try {
		        ApplicationInfo appInfo = m_activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
		        // As above, the presence of the key alone decides.
		        if(appInfo.metaData.keySet().contains("fgl.talkchain.apikey")) {
		        	return 1;
		        }    
			} catch(Exception e) {
			}
		}
        return 0;
	}
	
	private static Integer areGoogleAchievementsEnabled() {
        if (m_activity != null) {
			try {
		        ApplicationInfo appInfo = m_activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
		        // As above, the presence of the key alone decides.
		        if(appInfo.metaData.keySet().contains("fgl.google.gms.enabled")) {
		        	return 1;
		        }    
			} catch(Exception e) {
			}
		}
        return 0;
	}
	
	private static Integer isPremiumProfile() {
        if (m_activity != null) {
			try {
		        ApplicationInfo appInfo = m_activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
		        if(appInfo.metaData.keySet().contains("fgl.adsorb_profile")) {
		        	String strProfile = appInfo.metaData.getString("fgl.adsorb_profile");
		        	// Unlike the market checks, this comparison is case-sensitive, so "Premium"
		        	// returns 0.
		        	if((strProfile != null) && strProfile.equals("premium")) {
			        	return 1;
		        	}
		        }    
			} catch(Exception e) {
			}
		}
        return 0;
	}

	public static Integer hasInAppPurchases() {
        // Returns 1 only when a store exists and reports itself enabled.
        return (m_store != null) && m_store.isEnabled() ? 1 : 0 ;
	}
	
	public static Integer needProductInfoBeforePurchase() {
        // Passes the store's own answer through, or 0 without a store.
        return (m_store != null) ? m_store.needProductInfoBeforePurchase() : 0 ;
	}
	
	public static Integer requestStoreProductInfo(String sProductIdx) {
		Integer success = 0;
        if (m_store != null) {
        	// The store's status is returned unchanged, so a 0 can mean either that no store
        	// exists or that the store itself answered 0.
        	success = m_store.requestStoreProductInfo(sProductIdx);
        }
		return success;
	}
	
	public static Integer purchaseStoreProduct(String sProductIdx) {
		Integer nStatus = 0;
        if (m_store != null) {
        	nStatus = m_store.purchaseStoreProduct(sProductIdx);
        }
		return nStatus;
	}
	
	public static String getStoreProductPrice(String sProductIdx) {
		String sPrice = null;
        if (m_store != null) {
        	// Null when no store exists; otherwise the store's string is returned as it is.
        	sPrice = m_store.getStoreProductPrice(sProductIdx);
        }
		return sPrice;
	}
	
	public static Integer isOperaNetwork() {
		if(m_activity != null) {
			try {
				ApplicationInfo appInfo = m_activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
				if(appInfo.metaData.keySet().contains("fgl.opera.partnerId")) {
						String strPartnerId = appInfo.metaData.getString("fgl.opera.partnerId");
						// Requires a non-empty string, so a key set to "" returns 0.
						if((strPartnerId != null) && (strPartnerId.length() != 0)) {
							return 1;
					}
				}
			} catch(Exception e) {
			}
		}
		return 0;
	}
	
	private static Integer isFakePurchase() {
		if(m_activity != null) {
			try {
				String packageName = m_activity.getPackageName();
				packageName = packageName.toLowerCase();
				// Matches anywhere in the lowercased package name, so com.example.Underground.game
				// returns 1.
				if( (packageName != null) && packageName.contains(".underground") ) {
					return 1;
				}
			} catch(Exception e) {
			}
		}
		return 0;
	}

	public static Integer shouldShowBanner() {
		if(m_activity != null) {
			try {
				ApplicationInfo appInfo = m_activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
				if(appInfo.metaData.keySet().contains("fgl.airpush.appId")) {
					// getInt yields 0 for a value that is not an int, so an app id stored as a
					// string reads as 0 and the method returns 0.
					int nAppId = appInfo.metaData.getInt("fgl.airpush.appId");
					if( nAppId != 0 ) {
						return 1;
					}
				}
			} catch(Exception e) {
			}
		}
		return 0;
	}
}
