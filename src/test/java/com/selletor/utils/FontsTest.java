/*
 * Builds MainActivity and checks that the custom widgets, a FontSpan and the tab labels each take
 * their typeface from a font under assets/fonts. Each expected typeface is made again from its
 * asset path and compared with equals to the one in use.
 */
package com.selletor.utils;

import static org.junit.Assert.assertEquals;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.selletor.StatusFiles;
import com.selletor.gsmarea.stock.core.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import maheshmanseta.app.statussaver.R;

@RunWith(RobolectricTestRunner.class)
public class FontsTest {

    /** The custom views, the styled text and the tab labels use the fonts in assets. */
    @Test
    public void viewsUseAssetFonts() {
        StatusFiles.grantStorage();
        StatusFiles.inlineTasks();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AssetManager assets = main.getAssets();
        TextPaint paint = new TextPaint();
        // FontSpan sets the typeface when it updates a paint's draw state, so a fresh TextPaint
        // shows which font it applies.
        new FontSpan(main, "p_semibold.ttf", 0).updateDrawState(paint);
        TabLayout tabs = main.findViewById(R.id.tabs);
        // MyButton uses the bold font, while MyTextView and MyCheckbox below use p_regular.ttf.
        assertEquals(Typeface.createFromAsset(assets, "fonts/p_bold.ttf"), new MyButton(main).getTypeface());
        assertEquals(Typeface.createFromAsset(assets, "fonts/p_regular.ttf"),
                new MyTextView(main, Robolectric.buildAttributeSet().build()).getTypeface());
        assertEquals(Typeface.createFromAsset(assets, "fonts/p_regular.ttf"), new MyCheckbox(main).getTypeface());
        assertEquals(Typeface.createFromAsset(assets, "fonts/p_semibold.ttf"), paint.getTypeface());
        // The tab labels use p_reg.ttf, a different file from p_regular.ttf; the first TextView
        // found in the tabs is checked.
        assertEquals(Typeface.createFromAsset(assets, "fonts/p_reg.ttf"), StatusFiles.find(tabs, TextView.class).getTypeface());
    }
}
