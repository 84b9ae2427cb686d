package com.cybeto.sdk.common.assets;

import android.graphics.Bitmap;

/** Shows a freshly downloaded creative; same as a cached one. */
class IconDisplayTask extends BitmapDisplayTask {
    /**
     * Behaves exactly as BitmapDisplayTask; only the class differs.
     */
    IconDisplayTask(CreativeLoadTask task, Bitmap bitmap) {
        super(task, bitmap);
    }
}
