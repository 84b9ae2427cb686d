/*
 * Loads an image for an asset request and hands the result to the main thread for display. It
 * first tries bytes already in the manager's cache. If they decode, the bitmap is converted with
 * the task's scale and radius and posted as a BitmapDisplayTask. Otherwise it reads the cache
 * again, downloads and caches the bytes when absent, decodes them the same way and posts an
 * IconDisplayTask. Decode errors other than running out of memory invalidate the URL.
 */
package com.cybeto.sdk.common.assets;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.cybeto.sdk.common.util.Logger;

import java.net.URL;

class CreativeLoadTask implements Runnable {
	final AssetsManager assetsManager;
	final AssetRequest request;
	final int width;
	final int height;
	/**
	 * Width and height only bound decodeBitmap, while scale and radius are only passed through to
	 * BitmapScaler.convert.
	 */
	final float scale;
	final int radius;

	CreativeLoadTask(AssetsManager manager, AssetRequest assetRequest, int width, int height, float scale, int radius) {
		assetsManager = manager;
		request = assetRequest;
		this.width = width;
		this.height = height;
		this.scale = scale;
		this.radius = radius;
	}

	@Override
	public void run() {
		URL url = request.getUrl();

		byte[] cachedOriginal = assetsManager.readFromCache(request.getType(), request.getUrl());
		if (cachedOriginal != null) {
			try {
				Bitmap bitmap = assetsManager.decodeBitmap(cachedOriginal, width, height, request.getType());

				if (bitmap != null) {
					Bitmap convertedBitmap = BitmapScaler.convert(bitmap, scale, radius);
					// Posting through a Handler on the main looper makes the display task run on
					// the UI thread rather than the thread running this task.
					new Handler(Looper.getMainLooper()).post(new BitmapDisplayTask(this, convertedBitmap));
					return;
				} else {
					// A null decode from cached bytes invalidates the URL, then control falls
					// through to the download path below.
					assetsManager.invalidate(url);
				}
			} catch (OutOfMemoryError e) {
				// Out of memory leaves the cache entry alone, unlike the Throwable case. Both fall
				// through to the download path.
				Logger.error(AssetsManager.TAG, e, "Failed to get bitmap {0}", request.getUrl());
			} catch (Throwable e) {
				Logger.error(AssetsManager.TAG, e, "Failed to get bitmap {0}", request.getUrl());
				assetsManager.invalidate(url);
			}
		}

		Logger.debug(AssetsManager.TAG, "Adding download creative: {0}", url);

		Logger.debug(AssetsManager.TAG, "Downloading task started: {0}", url);

		byte[] data = assetsManager.readFromCache(request.getType(), url);
		if (data == null) {
			Logger.debug(AssetsManager.TAG, "Downloading creative: {0}", url);
			data = assetsManager.downloadData(url);
			Logger.debug(AssetsManager.TAG, "Done downloading creative: {0}", url);
			if (data == null) {
				// A failed download ends the task with nothing posted and nothing cached.
				return;
			} else {
				Logger.debug(AssetsManager.TAG, "Caching creative: {0}", url);
				assetsManager.cacheData(data, url);
			}
		} else {
			Logger.debug(AssetsManager.TAG, "Already downloaded: {0}", request.getUrl());
		}

		try {
			Bitmap bitmap = assetsManager.decodeBitmap(data, width, height, request.getType());
			Logger.debug(AssetsManager.TAG, "Done scaling creative: {0}", url);
			if (bitmap == null) {
				Logger.error(AssetsManager.TAG, "Can't make bitmap icon {0}", request.getUrl());
				assetsManager.invalidate(url);
				return;
			}

			Bitmap convertedBitmap = BitmapScaler.convert(bitmap, scale, radius);
			Logger.debug(AssetsManager.TAG, "Applying icon: {0}", request.getUrl());

			new Handler(Looper.getMainLooper()).post(new IconDisplayTask(this, convertedBitmap));
			return;
		} catch (OutOfMemoryError e) {
			Logger.error(AssetsManager.TAG, e, "Failed to make bitmap {0}", request.getUrl());
		} catch (Throwable e) {
			Logger.error(AssetsManager.TAG, e, "Failed to make bitmap {0}", request.getUrl());
			assetsManager.invalidate(url);
		}
		// Reached only after an error is caught in the second decode, so nothing is posted for
		// this request.
		Logger.debug(AssetsManager.TAG, "Got null for {0}", request.getUrl());
	}
}
