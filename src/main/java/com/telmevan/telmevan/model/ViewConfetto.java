package com.telmevan.telmevan.model;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import com.github.jinatonic.confetti.confetto.Confetto;

/**
 * A Confetto implementation that shows an actual view. This is handy if you
 * want to animate a completely dynamically laid out view (from a layout XML)
 */
public class ViewConfetto extends Confetto {

    private final View view;
    private final float viewCenterX;
    private final float viewCenterY;

    public ViewConfetto(View view) {
        this.view = view;
        // The center is captured once here. The view must already be laid out, otherwise the
        // center is 0 and stays 0 even after a later resize.
        viewCenterX = view.getWidth() / 2f;
        viewCenterY = view.getHeight() / 2f;
    }

    @Override
    public int getWidth() {
        return view.getWidth();
    }

    @Override
    public int getHeight() {
        return view.getHeight();
    }

    @Override
    protected void drawInternal(Canvas canvas, Matrix matrix, Paint paint,
                                float translateX, float translateY, float scaleX, float scaleY) {
        // save and restore wrap the translate so the offset does not carry into later draws on the
        // same canvas. The matrix, paint and scale arguments are not applied.
        canvas.save();
        canvas.translate(translateX, translateY);
        view.draw(canvas);
        canvas.restore();
    }
}
