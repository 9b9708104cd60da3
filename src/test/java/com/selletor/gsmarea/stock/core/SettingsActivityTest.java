/*
 * Opens SettingsActivity and reaches its PreferenceFragment through the framework fragment
 * manager. It then taps preferences by key and checks the stored SharedPreferences values, the
 * preference state and summaries, and the toast, dialog or activity each tap leads to. Separate
 * tests build the FAQ and AboutAppActivity screens directly. The About test uses native graphics
 * so the round logo can be drawn into a bitmap and its pixels read.
 */
package com.selletor.gsmarea.stock.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selletor.ui.CircImage;
import com.selletor.utils.DeviceInfo;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import maheshmanseta.app.statussaver.R;

/** Settings, and the FAQ and About screens it leads to. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Notifications on disables and unchecks Auto Save, also when Settings opens again; off enables it again. */
    @Test
    public void notifyAndAutoSaveExcludeEachOther() {
        PreferenceFragment settings = open();
        CheckBoxPreference autoSave = (CheckBoxPreference) settings.findPreference("auto_save");
        // auto_save is turned on first and notify second. The stored false for auto_save
        // afterwards shows that turning notify on clears it.
        click(settings, "auto_save");
        click(settings, "notify");
        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(settings.getActivity());
        assertTrue(stored.getBoolean("notify", false));
        assertFalse(stored.getBoolean("auto_save", true));
        assertFalse(autoSave.isEnabled());
        assertEquals("Disable 'Notifications' first", autoSave.getSummary());

        // auto_save is forced back to true in storage before reopening. The screen must still
        // uncheck and disable it on open, because notify is on.
        stored.edit().putBoolean("auto_save", true).commit();
        settings = open();
        autoSave = (CheckBoxPreference) settings.findPreference("auto_save");
        assertFalse(autoSave.isChecked());
        assertFalse(autoSave.isEnabled());
        assertEquals("Disable 'Notifications' first", autoSave.getSummary());
        // Turning notify off re-enables auto_save with its normal summary. The summary is compared
        // exactly, spelling included.
        click(settings, "notify");
        assertTrue(autoSave.isEnabled());
        assertEquals("Automatically Save New Statuses when avaialable", autoSave.getSummary());
    }

    /** Clear cache, What's New, the FAQ entry and the version under About. */
    @Test
    public void otherEntries() throws Exception {
        PreferenceFragment settings = open();
        // The file sits in an images subfolder of the cache directory, and clear_cache removes it.
        File cached = new File(settings.getActivity().getCacheDir(), "images/a.jpg");
        FileUtils.writeStringToFile(cached, "a", "UTF-8");
        click(settings, "clear_cache");
        assertFalse(cached.exists());
        assertEquals("Cache Cleared", ShadowToast.getTextOfLatestToast());

        click(settings, "changelog");
        // The dialog is the appcompat AlertDialog, so its title is read through appcompat's
        // alertTitle id.
        AlertDialog whatsNew = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(whatsNew.isShowing());
        assertEquals("What's New", ((TextView) whatsNew.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        click(settings, "mail");
        // The key "mail" opens the FAQ screen. The about entry's summary carries the same version
        // text as the About screen.
        assertEquals(FAQ.class.getName(), shadowOf(settings.getActivity()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Version: 3.23", settings.findPreference("about").getSummary());
    }

    /** FAQ: questions and answers; Mail Us sends DeviceInfo's text. */
    @Test
    public void faq() {
        FAQ faq = Robolectric.buildActivity(FAQ.class).setup().get();
        String text = ((TextView) faq.findViewById(R.id.faq_text)).getText().toString();
        assertTrue(text.startsWith("Q. How do I save a status?\nA. "));
        faq.findViewById(R.id.mail).performClick();
        // The started intent wraps the mail intent in EXTRA_INTENT, so the SENDTO intent is
        // unwrapped before checking. Its body must equal DeviceInfo.buildDeviceInfo(faq) exactly.
        Intent mail = shadowOf(faq).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertEquals(DeviceInfo.buildDeviceInfo(faq), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** About: the version, and the logo drawn round with a grey shadow about it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void about() {
        AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
        assertEquals("Version: 3.23", ((TextView) about.findViewById(R.id.version)).getText().toString());
        CircImage logo = about.findViewById(R.id.logo);
        // The bitmap matches the laid-out size of the view, and ARGB_8888 keeps an alpha channel
        // for the transparency checks.
        Bitmap drawn = Bitmap.createBitmap(logo.getWidth(), logo.getHeight(), Bitmap.Config.ARGB_8888);
        logo.draw(new Canvas(drawn));
        // centre is half the width and serves as both x and y. Pixel (0,0), outside the circle,
        // must be fully transparent, and two pixels 10 apart inside must match. The pixel 4 in
        // from the right edge on that row must be partly opaque with equal red, green and blue,
        // which makes it grey.
        int centre = logo.getWidth() / 2;
        int shadow = drawn.getPixel(logo.getWidth() - 4, centre);
        assertEquals(0, Color.alpha(drawn.getPixel(0, 0)));
        assertEquals(drawn.getPixel(centre, centre), drawn.getPixel(centre, centre + 10));
        assertTrue(Color.alpha(shadow) > 0);
        assertTrue(Color.red(shadow) == Color.green(shadow) && Color.green(shadow) == Color.blue(shadow));
    }

    /**
     * The fragment is looked up by the content_wrapper container id it is placed in.
     */
    private static PreferenceFragment open() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_wrapper);
    }

    /** A tap on the entry, as its list row hands it on. */
    private static void click(PreferenceFragment settings, String key) {
        // findPreference returns null for an unknown key, so a wrong key fails here with a
        // NullPointerException.
        Preference preference = settings.findPreference(key);
        preference.performClick(settings.getPreferenceScreen());
    }
}
