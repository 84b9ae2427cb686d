package com.cybeto.sdk.common.assets;

import android.graphics.Bitmap;

/** Runs on the main thread: shows the bitmap in the request's ImageView. */
class BitmapDisplayTask implements Runnable {
    private final CreativeLoadTask task;
    private final Bitmap bitmap;

    BitmapDisplayTask(CreativeLoadTask task, Bitmap bitmap) {
        this.task = task;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        // Touches a view, so it must run on the main thread; the task is held only to reach its
        // request's view.
        task.request.getImageView().setImageBitmap(bitmap);
    }
}
