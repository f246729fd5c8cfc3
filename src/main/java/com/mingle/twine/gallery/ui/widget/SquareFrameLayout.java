/*
 * Measures with the width spec in both directions.
 */
package com.mingle.twine.gallery.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A FrameLayout whose height follows its width. */
public class SquareFrameLayout extends FrameLayout {

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec as the height spec makes the height follow the width: an exact
        // width of 300 px gives a 300 by 300 frame.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
