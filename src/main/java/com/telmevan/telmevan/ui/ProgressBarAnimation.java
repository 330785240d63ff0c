/*
 * Animates a ProgressBar between two values, writing the interpolated progress on every frame, and
 * can be frozen mid-run. While paused, getTransformation keeps moving the start time forward, so
 * the elapsed time stays at the value seen on the first frame after pause().
 */
package com.telmevan.telmevan.ui;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class ProgressBarAnimation extends Animation {
    private ProgressBar progressBar;
    private float from;
    private float  to;
    private long mElapsedAtPause = 0;
    private boolean mPaused = false;

    ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
        super();
        this.progressBar = progressBar;
        this.from = from;
        this.to = to;
    }

    @Override
    public boolean getTransformation(long currentTime, Transformation outTransformation) {
        // pause() resets the saved elapsed time to zero, so it is captured only on the first
        // paused frame and then reused.
        if (mPaused && mElapsedAtPause == 0) {
            mElapsedAtPause = currentTime - getStartTime();
        }
        if (mPaused) {
            setStartTime(currentTime - mElapsedAtPause);
        }
        return super.getTransformation(currentTime, outTransformation);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Example: from 0 to 100 at interpolatedTime 0.25 gives 25.0. The int cast truncates, so
        // 24.9 would show as 24.
        float value = from + (to - from) * interpolatedTime;
        progressBar.setProgress((int) value);
    }

    public void pause() {
        mElapsedAtPause = 0;
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
    }
}
