/*
 * Launches the mahjong activity with no licence key, once with the default market and once with
 * "amazon", and checks that the chosen store reports nothing available. hasInAppPurchases,
 * needProductInfoBeforePurchase, requestStoreProductInfo and purchaseStoreProduct all return 0,
 * yet the price for any id is "$1.99". A custom shadow records each result that reaches
 * Activity.onActivityResult, which shows the stores do not take results for themselves.
 */
package com.dg.puzzlebrothers.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

// Without the licence key both stores answer "not available", and leave activity results to the activity.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StoreTest.ResultShadow.class)
public class StoreTest {

	// Notes the results that reach Activity.onActivityResult.
	@Implements(Activity.class)
	public static class ResultShadow extends ShadowActivity {
		/**
		 * Replaces Activity.onActivityResult and logs the request code, so the test can see
		 * results that the activity passes up to its superclass.
		 */
		@Implementation
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			Log.d("ResultShadow", "result " + requestCode);
		}
	}

	private void checkNotAvailable(String market, String storeLog) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A null market leaves the metadata unchanged, and that default picks the Google Play
		// store.
		if (market != null)
			shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("fgl.market", market);
		mahjong activity = Robolectric.buildActivity(mahjong.class).setup().get();

		assertTrue(ShadowLog.getLogsForTag("FGL::mahjong::jniBridge").stream().anyMatch(l -> l.msg.equals(storeLog)));
		assertEquals(0, (int) jniBridge.hasInAppPurchases());
		assertEquals(0, (int) jniBridge.needProductInfoBeforePurchase());
		assertEquals(0, (int) jniBridge.requestStoreProductInfo("0"));
		assertEquals(0, (int) jniBridge.purchaseStoreProduct("0"));
		// The same price comes back for the known id "0" and for the unknown id "x".
		assertEquals("$1.99", jniBridge.getStoreProductPrice("0"));
		assertEquals("$1.99", jniBridge.getStoreProductPrice("x"));

		// even the Google store's own purchase request code is not claimed with no purchase pending
		activity.onActivityResult(10001, Activity.RESULT_OK, new Intent());
		assertEquals(1, ShadowLog.getLogsForTag("ResultShadow").size());
		assertEquals("result 10001", ShadowLog.getLogsForTag("ResultShadow").get(0).msg);
	}

	@Test
	public void googleStoreIsNotAvailableWithoutLicenceKey() throws Exception {
		checkNotAvailable(null, "initialize google play store");
	}

	@Test
	public void amazonStoreIsNotAvailableWithoutLicenceKey() throws Exception {
		checkNotAvailable("amazon", "initialize amazon store");
	}
}
