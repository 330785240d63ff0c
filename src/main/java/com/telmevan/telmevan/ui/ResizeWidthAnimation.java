/*
 * Animates a view's layout width from its width at construction time to a target width, setting
 * LayoutParams.width and requesting layout on each frame. willChangeBounds returns true because
 * the view's bounds change.
 */
package com.telmevan.telmevan.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeWidthAnimation extends Animation {

    private int mWidth;
    private int mStartWidth;
    private View mView;

    ResizeWidthAnimation(View v, int width) {
        mView = v;
        mWidth = width;
        // The start width is read once, here. A view that has not been laid out yet reports 0.
        mStartWidth = v.getWidth();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams layoutParams = mView.getLayoutParams();
        // Example: going from 100 to 300 at interpolatedTime 0.5 gives 100 + 100 = 200.
        layoutParams.width = mStartWidth + (int)((mWidth - mStartWidth) * interpolatedTime);
        mView.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
