/*
 * ShowcaseView drawer that cuts a transparent hole in the overlay buffer, either a padded rounded
 * rectangle around a given area or a circle at the point passed to drawShowcase. A width of -1
 * selects circle mode. erase fills the buffer, drawShowcase clears the shape, and drawToCanvas
 * copies the result to the screen.
 */
package com.telmevan.telmevan.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.github.amlcurran.showcaseview.ShowcaseDrawer;
import com.telmevan.telmevan.utils.Utils;

/**
 * Draws the showcase either as a rounded rectangle around a given area
 * or, when no area is given, as a circle of the given radius.
 */
class MyShowcaseDrawer implements ShowcaseDrawer {

    private final float radius;
    private final float width;
    private final float height;
    private final float x;
    private final float y;
    private int backgroundColor;
    private final Paint eraserPaint;
    private final Paint basicPaint;

    public MyShowcaseDrawer(Resources resources, float radius) {
        this.radius = radius;
        // The -1 marks circle mode, since drawShowcase and the size getters test for values above
        // 0.
        width = -1;
        height = -1;
        x = 0;
        y = 0;
        eraserPaint = new Paint();
        // The colour has zero alpha, and with MULTIPLY the result alpha is source alpha times
        // destination alpha, so pixels under the shape become fully transparent.
        eraserPaint.setColor(0xFFFFFF);
        eraserPaint.setAlpha(0x00);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        eraserPaint.setAntiAlias(true);
        basicPaint = new Paint();
    }

    public MyShowcaseDrawer(Context context, float width, float height, float x, float y) {

        radius = Utils.convertDpToPixel(10, context); // corner radius

        float offset = Utils.convertDpToPixel(6, context);

        // Pads every side by offset. If 6 dp converts to 12 px, a 100 px wide area at x 50 becomes
        // 124 px wide starting at x 38.
        this.width = width + 2 * offset;
        this.height = height + 2 * offset;
        this.x = x - offset;
        this.y = y - offset;

        eraserPaint = new Paint();
        eraserPaint.setColor(0xFFFFFF);
        eraserPaint.setAlpha(0x00);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        eraserPaint.setAntiAlias(true);
        basicPaint = new Paint();
    }

    @Override
    public void setShowcaseColour(int color) {
    }

    @Override
    public void drawShowcase(Bitmap buffer, float x, float y, float scaleMultiplier) {
        Canvas bufferCanvas = new Canvas(buffer);

        // Rectangle mode ignores the x and y passed in; circle mode centres on them.
        if (width > 0) {
            RectF overlayBox = new RectF(this.x, this.y, this.x + width, this.y + height);
            bufferCanvas.drawRoundRect(overlayBox, radius, radius, eraserPaint);
        } else {
            bufferCanvas.drawCircle(x, y, radius, eraserPaint);
        }
    }

    @Override
    public int getShowcaseWidth() {
        // Circle mode reports the diameter, e.g. a radius of 40 gives 80.
        return (width > 0) ? (int) width : (int) (2 * radius);
    }

    @Override
    public int getShowcaseHeight() {
        return (height > 0) ? (int) height : (int) (2 * radius);
    }

    @Override
    public float getBlockedRadius() {
        return radius;
    }

    @Override
    public void setBackgroundColour(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public void erase(Bitmap bitmapBuffer) {
        // backgroundColor stays 0, fully transparent, until setBackgroundColour is called.
        bitmapBuffer.eraseColor(backgroundColor);
    }

    @Override
    public void drawToCanvas(Canvas canvas, Bitmap bitmapBuffer) {
        canvas.drawBitmap(bitmapBuffer, 0, 0, basicPaint);
    }

}
