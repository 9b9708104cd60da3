/*
 * A text span that draws and measures text in a fixed color, with subpixel text positioning
 * enabled, using a font loaded from the app's fonts asset folder. Typefaces are shared across
 * instances through a static cache keyed by font file name, so each file is loaded once while it
 * stays cached.
 */
package com.selletor.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import androidx.collection.LruCache;

public class FontSpan extends MetricAffectingSpan {

    private int color;
    private Typeface typeface;
    /**
     * Holds up to 12 typefaces, and the least recently used one is evicted when a thirteenth font
     * name is added.
     */
    private static LruCache<String, Typeface> typefaceCache = new LruCache<>(12);

    public FontSpan(Context context, String font, int color) {

        typeface = typefaceCache.get(font);

        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), String.format("fonts/%s", font));
            typefaceCache.put(font, typeface);
        }
        this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setTypeface(typeface);
        ds.setColor(color);
        int flags = ds.getFlags();
        flags |= Paint.SUBPIXEL_TEXT_FLAG;
        ds.setFlags(flags);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
        paint.setColor(color);
        paint.setColor(color);

        int flags = paint.getFlags();
        flags |= Paint.SUBPIXEL_TEXT_FLAG;
        paint.setFlags(flags);
    }
}
