/*
 * Draws a filled rounded rectangle of the scaled size, then draws the bitmap stretched into it
 * with SRC_IN, so only pixels inside the rounded shape remain.
 */
package com.cybeto.sdk.common.assets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

/** Scales a bitmap and rounds its corners (radius 0: square corners). */
class BitmapScaler {
    static Bitmap convert(Bitmap bitmap, float scale, int radius) {
        // Rounded to whole pixels: 60x30 at scale 2 gives 120x60.
        int width = Math.round(bitmap.getWidth() * scale);
        int height = Math.round(bitmap.getHeight() * scale);
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        RectF rect = new RectF(0, 0, width, height);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawRoundRect(rect, radius, radius, paint);
        // Must come after drawRoundRect, because SRC_IN keeps the bitmap only where the rectangle
        // was drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, null, rect, paint);
        return out;
    }
}
