/*
 * An AppCompat checkbox whose three constructors each replace its typeface with the regular font
 * loaded from the app's assets.
 */
package com.selletor.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

public class MyCheckbox extends AppCompatCheckBox {
    public MyCheckbox(Context context) {
        super(context);
        applyFont();
    }

    public MyCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public MyCheckbox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    public void applyFont(){
        // Each call loads the typeface from the asset file anew.
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/p_regular.ttf");
        setTypeface(typeface);


    }
}
