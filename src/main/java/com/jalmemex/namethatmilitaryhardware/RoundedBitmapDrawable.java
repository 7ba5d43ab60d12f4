/*
 * Paints a bitmap through a shader into a rounded rectangle inset from the drawable's bounds.
 * onBoundsChange rebuilds the rectangle that draw reads, so nothing is painted until bounds are
 * set.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class RoundedBitmapDrawable extends Drawable {
    private final BitmapShader shader;
    private final Paint paint;
    private final RectF bounds = new RectF();
    private final float radius;
    private int intrinsicWidth;
    private int intrinsicHeight;
    private final int inset;

	RoundedBitmapDrawable(final Bitmap bitmap, final float radius, final int inset) {
        this.intrinsicWidth = bitmap.getWidth();
        this.intrinsicHeight = bitmap.getHeight();
        this.radius = radius;
        // The bitmap is not scaled; CLAMP repeats its edge pixels wherever the rectangle reaches
        // past it.
        this.shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setShader(this.shader);
        this.inset = inset;
    }

	@Override public final void draw(Canvas canvas) {
        canvas.drawRoundRect(bounds, radius, radius, paint);
    }

    @Override public final int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    @Override public final int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    @Override public final int getMinimumHeight() {
        return intrinsicHeight;
    }

    @Override public final int getMinimumWidth() {
        return intrinsicWidth;
    }

    /**
     * Rounded corners leave transparent pixels, so the drawable reports itself as translucent.
     */
    @Override public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

	@Override public final void setAlpha(final int alpha) {
         paint.setAlpha(alpha);
    }

	@Override public final void setColorFilter(final ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    /**
     * Only width and height are used, so the rectangle is placed from (0, 0): bounds 100 by 80
     * with inset 4 give (4, 4, 96, 76).
     */
    @Override protected final void onBoundsChange(final Rect bounds) {
        super.onBoundsChange(bounds);
        this.bounds.set(
         inset,
         inset,
         bounds.width() - inset,
         bounds.height() - inset
        );
    }
}
