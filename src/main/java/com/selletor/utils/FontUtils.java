/*
 * Helpers that style text with the app's bundled fonts. createStyledText wraps a string in a
 * FontSpan that covers all of it, and applyTabFont walks a tab layout's views and sets a typeface
 * on every text label it finds.
 */
package com.selletor.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

/**
 * Class to set font on views and get spannable string from fonts
 */

public class FontUtils {
    public static SpannableString createStyledText(Context context, String text, int color) {
        SpannableString mRawString = new SpannableString(text);
        // The exclusive-exclusive flag keeps text inserted at either end outside the span.
        mRawString.setSpan(new FontSpan(context, "p_regular.ttf", color), 0, mRawString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return mRawString;
    }

    public static void applyTabFont(TabLayout tabLayout, AssetManager assets) {
        // Assumes the tab layout's first child is a ViewGroup holding one ViewGroup per tab. Any
        // other structure makes these casts throw a ClassCastException.
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    // A separate typeface is created from the asset for each text child found.
                    Typeface tf = Typeface.createFromAsset(assets, "fonts/p_reg.ttf");
                    ((TextView) tabViewChild).setTypeface(tf);
                }
            }
        }
    }

}
