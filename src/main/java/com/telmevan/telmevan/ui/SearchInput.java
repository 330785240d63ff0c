/*
 * Edit text that can type a string in one character per delay through a Handler and, optionally,
 * erase it again after a pause. In reverse mode it shows grey colors while typing and switches
 * back to the blue search colors once erasing ends. The listener gets onTick on every other typing
 * step and onAnimationEnd when the whole sequence finishes. While enabled, it keeps the cursor out
 * of a leading original-text prefix.
 */
package com.telmevan.telmevan.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.telmevan.telmevan.R;
import com.telmevan.telmevan.utils.Utils;

public class SearchInput extends AppCompatEditText {

    private CharSequence mText;
    /**
     * When typing, this is the prefix length shown on the next step. When erasing, it is the last
     * index still to be cut.
     */
    private int mIndex;
    private long mDelay = 500; //Default 500ms delay
    private String mOriginalText;
    private Handler mHandler = new Handler();
    private Runnable characterAdder = new Runnable() {
        @Override
        public void run() {
            // Tracing "abc": the runs show "", "a", "ab" and "abc". After the fourth run mIndex is
            // 4, which exceeds the length of 3, so typing ends.
            setText(mText.subSequence(0, mIndex++));
            // After the increment, mIndex is odd on runs 1 and 3 for "abc", so onTick fires on
            // every other step.
            if ((mIndex & 1) != 0 && mListener != null) {
                mListener.onTick();
            }
            if (mIndex <= mText.length()) {
                mHandler.postDelayed(characterAdder, mDelay);
            } else {
                if (mReverseAnimation) {
                    // Erasing starts from the fully typed text now shown.
                    animateTextReverse(getText());
                } else {
                    if (mListener != null) {
                        mListener.onAnimationEnd();
                    }
                }
            }
        }
    };
    private Runnable characterSubstracter = new Runnable() {
        @Override
        public void run() {
            // Tracing "abc" from index 2: the runs show "ab", "a" and "". mIndex then reaches -1,
            // and the search colors are restored.
            setText(mText.subSequence(0, mIndex--));
            if (mIndex >= 0) {
                mHandler.postDelayed(characterSubstracter, mDelay);
            } else {
                setColors(true);
                if (mListener != null) {
                    mListener.onAnimationEnd();
                }
            }
        }
    };
    private Boolean mReverseAnimation = false;
    private SearchInputListener mListener = null;

    public SearchInput(Context context) {
        super(context);
    }

    public SearchInput(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        /*
         * Keep the cursor from moving into the original text while enabled.
         */
        if (mOriginalText == null || !isEnabled()) {
            super.onSelectionChanged(selStart, selEnd);
            return;
        }

        // Example: with an original text of length 8, a selection starting at 3 is moved to the
        // end. A selection at 8 or beyond is kept.
        final int len = mOriginalText.length();
        if(selStart < len){
            setSelection(getText().length(), getText().length());
        } else{
            super.onSelectionChanged(selStart, selEnd);
        }
    }

    public void animateText(CharSequence text, Boolean reverseAnimation) {
        // Cancels any pending typing or erasing step so two sequences do not interleave.
        mHandler.removeCallbacks(characterAdder);
        mHandler.removeCallbacks(characterSubstracter);
        mIndex = 0;
        mText = text;
        mReverseAnimation = reverseAnimation;
        // Grey colors apply only to reverse runs, and characterSubstracter switches them back when
        // it finishes.
        if (mReverseAnimation) {
            setColors(false);
        }
        setText("");
        mHandler.postDelayed(characterAdder, mDelay);
    }

    public void animateTextReverse(CharSequence text) {
        mHandler.removeCallbacks(characterSubstracter);
        // Erasing begins after a fixed 1500 ms pause rather than mDelay.
        mIndex = text.length() - 1;
        mText = text;
        setText(text);
        mHandler.postDelayed(characterSubstracter, 1500);
    }

    public void setCharacterDelay(long millis) {
        // The delay is read at each post, so a change affects the steps that follow.
        mDelay = millis;
    }

    public void setListener(SearchInputListener listener) {
        mListener = listener;
    }

    public String getOriginalText() {
        return mOriginalText;
    }

    public void setOriginalText(String text) {
        mOriginalText = text;
    }

    public void setColors(boolean isSearch) {
        // The background must be a GradientDrawable, or the cast throws. The stroke is 1 dp
        // converted to pixels.
        final GradientDrawable gd = (GradientDrawable) getBackground();
        if (isSearch) {
            gd.setStroke(Math.round(Utils.convertDpToPixel(1, getContext())), ContextCompat.getColor(getContext(), R.color.search_blue));
            setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        } else {
            gd.setStroke(Math.round(Utils.convertDpToPixel(1, getContext())), ContextCompat.getColor(getContext(), R.color.search_grey));
            setTextColor(ContextCompat.getColor(getContext(), R.color.search_text_lighter));
        }
    }

    public interface SearchInputListener{
        void onAnimationEnd();
        void onTick();
    }
}
