/*
 * A Button that picks one of four bundled font files from an integer font-style attribute read
 * from XML. It uses style 0 when the attribute is absent or when the button is built in code. Each
 * constructor sets fontStyle before calling applyFont, because applyFont reads it.
 */
package com.selletor.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class MyButton extends Button {
    private int fontStyle;

    public MyButton(Context context) {
        super(context);
        applyFont();
    }

    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads index 0 of the Font styleable. The TypedArray is recycled in finally, so it is
        // released even if reading fails.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, maheshmanseta.app.statussaver.R.styleable.Font, 0, 0);
        try {
            fontStyle = a.getInteger(0, 0);
        } finally {
            a.recycle();
        }
        applyFont();
    }

    public MyButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, maheshmanseta.app.statussaver.R.styleable.Font, 0, 0);
        try {
            fontStyle = a.getInteger(0, 0);
        } finally {
            a.recycle();
        }
        applyFont();
    }

    public void applyFont(){
        Typeface typeface = null;

        // Styles 0 to 3 map to the bold, reg, regular and semibold files. Any other value passes
        // null to setTypeface.
        if (fontStyle == 0){
            typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/p_bold.ttf");
        } else if (fontStyle == 1){
            typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/p_reg.ttf");

        } else if (fontStyle == 2){
            typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/p_regular.ttf");

        } else if (fontStyle == 3){
            typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/p_semibold.ttf");

        }
        setTypeface(typeface);


    }
}
