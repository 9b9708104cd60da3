/*
 * Image view that measures itself square, using its measured width for both sides.
 */
package com.selletor.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SqImage extends AppCompatImageView {

    public SqImage(Context ctx) {
        super(ctx);
    }

    public SqImage(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public SqImage(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height spec is ignored: a width of 320 px gives a 320 × 320 view.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
