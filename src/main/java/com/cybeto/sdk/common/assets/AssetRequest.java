package com.cybeto.sdk.common.assets;

import android.widget.ImageView;

import java.net.URL;

/** One creative to load: its URL, its asset type and the view that shows it. */
public class AssetRequest {
    private final URL url;
    private final String type;
    /**
     * The view the bitmap is set on, from the main thread only.
     */
    private final ImageView imageView;

    /**
     * All three fields are final and set once; no argument is checked here.
     */
    public AssetRequest(URL url, String type, ImageView imageView) {
        this.url = url;
        this.type = type;
        this.imageView = imageView;
    }

    public URL getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public ImageView getImageView() {
        return imageView;
    }
}
