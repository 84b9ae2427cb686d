/*
 * Checks AssetsManager.loadCreative against a local HTTP server that serves one red 80x40 PNG at
 * /ad.png, answers 404 to any other path, and counts every request. Each test goes through load:
 * the request is queued on the manager's executor, the test waits for that work, and then runs the
 * main looper so the view gets its drawable. The asserts then compare the download count, the
 * bytes cached under type "image" and the URL, and the size and pixels of the bitmap shown.
 */
package com.cybeto.sdk.common.assets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

// Robolectric's default LEGACY graphics turns any bytes into a bitmap and draws no pixels.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class CreativeLoadTest {
    /**
     * Counts every request, 404s included; it is atomic because the server's handler runs on the
     * server's own thread.
     */
    private final AtomicInteger downloads = new AtomicInteger();
    private HttpServer server;
    private byte[] png;
    private AssetsManager manager;

    @Before
    public void setUp() throws Exception {
        // The PNG is encoded at run time from a solid red bitmap, so the exact bytes that get
        // cached can be compared later.
        Bitmap source = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.PNG, 100, out);
        png = out.toByteArray();
        // Port 0 lets the system pick a free port, and url() reads it back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            downloads.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().equals("/ad.png");
            // A length of -1 sends the 404 with no body, so only a found path writes the PNG.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
            if (found) exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        manager = new AssetsManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Shuts down the current manager's executor so its threads end with the test.
        manager.executor.shutdown();
    }

    private URL url(String path) throws Exception {
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    // Loads a 80x40 creative sampled to 40x20, scaled by 1.5 with rounded corners; returns what the view shows.
    private Bitmap load(URL url) throws Exception {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        manager.loadCreative(new AssetRequest(url, "image", view), 40, 20, 1.5f, 10);
        // The empty task is queued after the load's work, so get() returns once the executor has
        // reached it.
        manager.executor.submit(() -> { }).get();
        // Runs what the load posted to the main thread, which is where the view's drawable is set.
        shadowOf(Looper.getMainLooper()).idle();
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void downloadsCachesAndShowsScaledThenServesFromCache() throws Exception {
        URL url = url("/ad.png");
        Bitmap shown = load(url);
        assertEquals(1, downloads.get());
        assertArrayEquals(png, manager.readFromCache("image", url));
        // 40x20 sampled size times 1.5 gives 60x30.
        assertEquals(60, shown.getWidth());
        assertEquals(30, shown.getHeight());
        // The 10-pixel corner radius leaves the top-left pixel fully transparent, while the centre
        // at (30,15) stays red.
        assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
        assertEquals(Color.RED, shown.getPixel(30, 15));

        // The second load is served from the cache, so the download count stays at 1.
        assertEquals(60, load(url).getWidth());
        assertEquals(1, downloads.get());
    }

    @Test
    public void undecodableCacheIsInvalidatedAndDownloadedAgain() throws Exception {
        URL url = url("/ad.png");
        // Bytes that will not decode are cached under the URL first; the load must drop them,
        // download once, and cache the real PNG in their place.
        manager.cacheData("not an image".getBytes(), url);
        assertEquals(60, load(url).getWidth());
        assertEquals(1, downloads.get());
        assertArrayEquals(png, manager.readFromCache("image", url));
    }

    @Test
    public void decodeErrorAfterDownloadIsCaughtAndInvalidatesTheCache() throws Exception {
        // The first manager's executor is shut down here because tearDown only shuts down the one
        // that replaces it.
        manager.executor.shutdown();
        // Overriding decodeBitmap makes decoding throw after a download that succeeded.
        manager = new AssetsManager(RuntimeEnvironment.getApplication()) {
            @Override
            public Bitmap decodeBitmap(byte[] data, int width, int height, String type) {
                throw new IllegalStateException("decoder failed");
            }
        };
        URL url = url("/ad.png");
        // Nothing is shown, exactly one download happened, and nothing is left cached.
        assertNull(load(url));
        assertEquals(1, downloads.get());
        assertNull(manager.readFromCache("image", url));
    }

    @Test
    public void failedDownloadShowsAndCachesNothing() throws Exception {
        // The 404 still counts as one request, but the view shows nothing and nothing is cached.
        URL url = url("/missing.png");
        assertNull(load(url));
        assertEquals(1, downloads.get());
        assertNull(manager.readFromCache("image", url));
    }
}
