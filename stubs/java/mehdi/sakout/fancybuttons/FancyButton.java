// Stand-in for FancyButton (com.github.medyo:fancybuttons): a LinearLayout holding one TextView,
// which takes android:text, android:textColor and android:textSize from the layout.
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FancyButton extends LinearLayout {
    // Sorted by attribute id, as obtainStyledAttributes needs.
    private static final int[] ATTRS = {android.R.attr.textSize, android.R.attr.textColor, android.R.attr.text};

    private final TextView mTextView;

    /**
     * Only text size, color and text are read here; the library's FancyButton also builds its
     * background, border and icon from fb_ attributes.
     */
    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        mTextView = new TextView(context);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        if (a.hasValue(0))
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize(0, 0));
        if (a.hasValue(1))
            mTextView.setTextColor(a.getColorStateList(1));
        mTextView.setText(a.getText(2));
        a.recycle();
        addView(mTextView);
    }

    public void setText(String text) {
        mTextView.setText(text);
    }

    public void setTextColor(int color) {
        mTextView.setTextColor(color);
    }

    public TextView getTextViewObject() {
        return mTextView;
    }
}
