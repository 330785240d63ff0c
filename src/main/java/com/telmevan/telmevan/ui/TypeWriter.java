/*
 * Autofitting text view that reveals a string one character per delay through a Handler and calls
 * the listener once the full text is shown.
 */
package com.telmevan.telmevan.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import me.grantland.widget.AutofitTextView;

public class TypeWriter extends AutofitTextView {

    private CharSequence mText;
    private int mIndex;
    private long mDelay = 500; //Default 500ms delay

    private Handler mHandler = new Handler();
    private Runnable characterAdder = new Runnable() {
        @Override
        public void run() {
            // The first run shows an empty string, so n characters take n+1 runs. For example,
            // "hi" at 500 ms takes three runs, with the last ending about 1500 ms after
            // animateText.
            setText(mText.subSequence(0, mIndex++));
            if(mIndex <= mText.length()){
                mHandler.postDelayed(characterAdder, mDelay);
            } else if (listener != null) {
                listener.onAnimationEnd();
            }
        }
    };
    private TypeWriterListener listener = null;

    public TypeWriter(Context context) {
        super(context);
    }

    public TypeWriter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TypeWriter(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    public void animateText(CharSequence text) {
        mText = text;
        mIndex = 0;

        setText("");
        // Removing the pending step before posting lets a new call restart cleanly, instead of two
        // sequences writing into the same view.
        mHandler.removeCallbacks(characterAdder);
        mHandler.postDelayed(characterAdder, mDelay);
    }

    public void setCharacterDelay(long millis){
        // The delay is read at each post, so a change takes effect from the next step.
        mDelay = millis;
    }

    public void setListener(TypeWriterListener listener) { this.listener = listener; }

    public interface TypeWriterListener{
        void onAnimationEnd();
    }
}
