/*
 * Loads creatives on one background thread and keeps their downloaded bytes in a creatives folder
 * under the app cache. Each URL gets one file, named from a name-based UUID of the URL text, so
 * the same URL always maps to the same file. Cache reads, cache writes and downloads report
 * failure as null or a log line rather than by throwing. decodeBitmap shrinks images in powers of
 * two toward the requested size.
 */
package com.cybeto.sdk.common.assets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cybeto.sdk.common.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Loads creatives off the main thread; keeps downloaded bytes under the app's cache folder, keyed by URL. */
public class AssetsManager {
    public static final String TAG = "AssetsManager";

    /**
     * One worker thread, so loads run one at a time in the order they were requested.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final File cacheDir;

    public AssetsManager(Context context) {
        cacheDir = new File(context.getCacheDir(), "creatives");
    }

    public void loadCreative(AssetRequest request, int width, int height, float scale, int radius) {
        executor.execute(new CreativeLoadTask(this, request, width, height, scale, radius));
    }

    private File cacheFile(URL url) {
        return new File(cacheDir, UUID.nameUUIDFromBytes(url.toString().getBytes()).toString());
    }

    public byte[] readFromCache(String type, URL url) {
        try {
            // A missing file or any read error gives null, which callers take as a cache miss.
            return Files.readAllBytes(cacheFile(url).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    public void cacheData(byte[] data, URL url) {
        try {
            // The folder may not exist yet; a failed write is only logged.
            cacheDir.mkdirs();
            Files.write(cacheFile(url).toPath(), data);
        } catch (IOException e) {
            Logger.error(TAG, e, "Failed to cache {0}", url);
        }
    }

    public void invalidate(URL url) {
        cacheFile(url).delete();
    }

    public byte[] downloadData(URL url) {
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (Exception e) {
            Logger.error(TAG, e, "Failed to download {0}", url);
            return null;
        }
    }

    // Samples down by powers of two while the image stays at least width x height.
    public Bitmap decodeBitmap(byte[] data, int width, int height, String type) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sample = 1;
        // Example: 120x60 asked at 60x30 gives 60>=60 and 30>=30, so the sample becomes 2. At 4,
        // 30<60 stops the loop, and the image decodes at 60x30.
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
