/*
 * Defines the contract that a store backend implements. The host activity forwards its lifecycle
 * events and activity results to it, and the game asks for product info, prices and purchases by a
 * product index passed as a string.
 */
package com.dg.puzzlebrothers.mahjong;

import android.app.Activity;
import android.content.Intent;

import com.bigfishgames.kanji.KanjiGLSurfaceView;

public abstract class AndroidStore 
{
	public AndroidStore (Activity activity) { }
	
	public abstract void onDestroy();
	public abstract void onStart( KanjiGLSurfaceView view );
	public abstract void onStop();
	public abstract void onPause();
	public abstract void onResume();

    public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract boolean isEnabled();
	public abstract Integer needProductInfoBeforePurchase();
	public abstract Integer requestStoreProductInfo(String sProductIdx);
	public abstract Integer purchaseStoreProduct(String sProductIdx);
    public abstract String getStoreProductPrice(String sProductIdx);
}
