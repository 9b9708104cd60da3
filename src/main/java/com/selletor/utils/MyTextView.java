/*
 * A TextView that reads an integer font style from XML and maps it to one of four bundled font
 * files. It uses style 2, the regular font, when the attribute is not set. Its only constructor
 * takes attributes, so it is meant to be created from a layout.
 */
package com.selletor.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextView extends TextView {
    private int fontStyle;

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, maheshmanseta.app.statussaver.R.styleable.Font, 0, 0);
        try {
            fontStyle = a.getInteger(0, 2);
        } finally {
            a.recycle();
        }
        applyFont();
    }


    public void applyFont() {
        Typeface typeface = null;
        // Values outside 0 to 3 pass null to setTypeface.
        if (fontStyle == 0) {
            typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/p_bold.ttf");
        } else if (fontStyle == 1) {
            typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/p_reg.ttf");

        } else if (fontStyle == 2) {
            typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/p_regular.ttf");

        } else if (fontStyle == 3) {
            typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/p_semibold.ttf");

        }
        setTypeface(typeface);
    }
}
