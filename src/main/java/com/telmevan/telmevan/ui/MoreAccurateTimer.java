package com.telmevan.telmevan.ui;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.lang.ref.WeakReference;

/**
 * Schedule a countdown until a time in the future, with
 * regular notifications on intervals along the way.
 * Ticks are scheduled against SystemClock.uptimeMillis() at fixed points
 * from the start, so a slow onTick does not shift the following ticks.
 */
public abstract class MoreAccurateTimer {

    /**
     * Millis since uptimeMillis() when the countdown terminates.
     */
    private long mStopTimeInFuture;

    /**
     * Only one message code is used, so cancel removes every pending tick and the finish message.
     */
    private static final int MSG = 1;

    // The next time that a tick should occur
    private long mNextTime;

    // The interval in millis that the user receives callbacks
    private final long mCountdownInterval;
    private final long mMillisInFuture;
    private Handler mHandler;

    /**
     * @param millisInFuture    The number of millis in the future from the call
     *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
     *                          is called.
     * @param countDownInterval The interval along the way to receive
     *                          {@link #onTick(long)} callbacks.
     */
    MoreAccurateTimer(long millisInFuture, long countDownInterval) {
        // The Handler binds to the constructing thread's looper, so onTick and onFinish run on
        // that thread.
        mHandler = new MyHandler(this);
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
    }

    /**
     * Cancel the countdown.
     */
    public final void cancel() {
        mHandler.removeMessages(MSG);
    }

    /**
     * Start the countdown.
     */
    public synchronized final MoreAccurateTimer start() {
        // A zero or negative duration calls onFinish at once, synchronously, with no ticks.
        if (mMillisInFuture <= 0) {
            onFinish();
            return this;
        }
        long now = SystemClock.uptimeMillis();
        mStopTimeInFuture = now + mMillisInFuture;
        // The first tick comes one interval after start, not immediately. Example: start 1000,
        // interval 100, duration 350 gives ticks at 1100, 1200, 1300 and the finish message at
        // 1350.
        mNextTime = now + mCountdownInterval;
        mHandler.sendMessageAtTime(mHandler.obtainMessage(MSG), mNextTime);
        return this;
    }


    /**
     * Callback fired on regular interval.
     * @param millisUntilFinished The amount of time until finished.
     */
    public abstract void onTick(long millisUntilFinished);

    /**
     * Callback fired when the time is up.
     */
    public abstract void onFinish();

    private static class MyHandler extends Handler {
        private final WeakReference<MoreAccurateTimer> timerReference;

        MyHandler(MoreAccurateTimer timer) {
            timerReference = new WeakReference<>(timer);
        }

        @Override
        public void handleMessage(Message msg) {

            final MoreAccurateTimer timer = timerReference.get();

            // If the timer was collected, nothing fires and nothing is rescheduled.
            if (timer == null) {
                return;
            }

            synchronized (timerReference) {
                long millisLeft = timer.mStopTimeInFuture - SystemClock.uptimeMillis();

                // onFinish runs once the stop time is reached, and no further message is sent.
                if (millisLeft <= 0) {
                    timer.onFinish();
                } else {
                    timer.onTick(millisLeft);

                    // skip the ticks that have already passed while onTick ran
                    long now = SystemClock.uptimeMillis();
                    // Advances at least one interval, then past any missed slots. Example: next
                    // 1100, now 1360 after a slow onTick gives 1400, not 1200.
                    do {
                        timer.mNextTime += timer.mCountdownInterval;
                    } while (now > timer.mNextTime);

                    // The last message is clamped to the stop time, so onFinish is not late by a
                    // partial interval.
                    if (timer.mNextTime < timer.mStopTimeInFuture) {
                        sendMessageAtTime(obtainMessage(MSG), timer.mNextTime);
                    } else {
                        sendMessageAtTime(obtainMessage(MSG), timer.mStopTimeInFuture);
                    }
                }
            }
        }
    }
}
