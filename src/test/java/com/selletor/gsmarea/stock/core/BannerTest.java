/*
 * Checks whether MainActivity puts a banner view inside its ad container. A fresh activity is
 * built after each change to the stored ad and premium flags, so each layout starts from the flags
 * just written. The last step sets premium while ads stay enabled, which shows that premium alone
 * removes the banner.
 */
package com.selletor.gsmarea.stock.core;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.selletor.StatusFiles;
import com.selletor.utils.PrefsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import maheshmanseta.app.statussaver.R;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    /**
     * A new instance is built for each check, so the activity reads the preferences written just
     * before it. StatusFiles.inlineTasks() is called before every build.
     */
    private static MainActivity open() {
        StatusFiles.inlineTasks();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The banner stays by default and is removed when ads are off or the user is premium. */
    @Test
    public void bannerFollowsAdAndPremiumSettings() {
        StatusFiles.grantStorage();
        PrefsManager prefs = new PrefsManager(RuntimeEnvironment.getApplication());
        assertNotNull(open().findViewById(R.id.adContainer).findViewById(R.id.adView));
        prefs.setAdEnabled(false);
        assertNull(open().findViewById(R.id.adView));
        prefs.setAdEnabled(true);
        prefs.setPremiumUser(true);
        assertNull(open().findViewById(R.id.adView));
    }
}
