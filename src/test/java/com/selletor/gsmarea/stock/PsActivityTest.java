/*
 * Tests the two Parallel Space screens. Without a purchase, each screen finishes right after setup
 * and shows a toast. With one, a main-menu item starts the screen, whose grids list only its own
 * folder's statuses and open viewers on a tap; the screen also records its newest file time. Every
 * test starts with storage granted and tasks run in line, and purchases are set and cleared with
 * c_2's test methods.
 */
package com.selletor.gsmarea.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import c.a.a.a.a.c_2;

import com.selletor.StatusFiles;
import com.selletor.gsmarea.stock.core.MainActivity;
import com.selletor.gsmarea.viewers.ImageViewer;
import com.selletor.gsmarea.viewers.VideoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import maheshmanseta.app.statussaver.R;

/** The Parallel Space and Parallel Space Lite screens. */
@RunWith(RobolectricTestRunner.class)
public class PsActivityTest {
    /**
     * StatusFiles has no constant for the Lite folder. Each check also writes into the other
     * screen's folder, which must not be listed.
     */
    private static final String LITE = "parallel_lite/0/WhatsApp/Media/.Statuses";

    @Before
    public void setUp() {
        StatusFiles.grantStorage();
        StatusFiles.inlineTasks();
    }

    @After
    public void tearDown() {
        // Clears what markPurchasedForTest set, so unpaidScreensClose does not see a purchase left
        // by another test.
        c_2.clearPurchasesForTest();
    }

    /** Unpaid, both screens close with the toast. */
    @Test
    public void unpaidScreensClose() {
        // Each screen must be finishing right after setup, and the toast text is checked after
        // each build.
        for (Class<? extends Activity> screen : new Class[] {PsActivity.class, PsLiteActivity.class}) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            assertTrue(activity.isFinishing());
            assertEquals("Please 'Unlock' Parallel Space Statuses by Purchasing!", ShadowToast.getTextOfLatestToast());
        }
    }

    /** Once bought, the menu opens Parallel Space: its statuses in two tabs that open on a tap, the latest time recorded. */
    @Test
    public void parallelSpaceScreen() throws Exception {
        check(R.id.parallel_space, PsActivity.class, StatusFiles.PARALLEL, LITE, "psLatestFile");
    }

    /** The same for Parallel Space Lite. */
    @Test
    public void parallelSpaceLiteScreen() throws Exception {
        check(R.id.parallel_lite, PsLiteActivity.class, LITE, StatusFiles.PARALLEL, "psLiteLatestFile");
    }

    private void check(int item, Class<? extends Activity> screen, String folder, String other,
                       String latest) throws Exception {
        // The purchase must be in place before the screen is built, since an unpaid screen
        // finishes at once.
        c_2.markPurchasedForTest("parallel_space");
        // a.png at 5000 is the newest file here, so it leads the images and is the time recorded
        // under latest. d.jpg at 9000 is newer but sits in the other folder, so a recorded 9000
        // would mean the wrong folder was read.
        StatusFiles.status(folder, "b.jpg", 1000);
        StatusFiles.status(folder, "a.png", 5000);
        StatusFiles.status(folder, "c.mp4", 3000);
        StatusFiles.status(other, "d.jpg", 9000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu click must start the screen with an Intent, and that Intent is then used to
        // build it.
        shadowOf(main).clickMenuItem(item);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());

        // Tasks are held only from here, after MainActivity's loads ran in line, so
        // loadInBackground gets just the screen's own loads.
        StatusFiles.holdTasks();
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        assertFalse(activity.isFinishing());
        ViewPager pager = activity.findViewById(R.id.business_viewpager);
        StatusFiles.loadInBackground(pager);
        GridView images = StatusFiles.find(pager.getChildAt(0), GridView.class);
        // Two images, b.jpg and a.png, against one video, c.mp4.
        assertEquals(2, images.getCount());
        assertEquals(StatusFiles.file(folder, "a.png").getAbsolutePath(), images.getItemAtPosition(0));
        GridView videos = StatusFiles.find(pager.getChildAt(1), GridView.class);
        assertEquals(1, videos.getCount());
        StatusFiles.tapOpens(activity, images, 1, ImageViewer.class);
        StatusFiles.tapOpens(activity, videos, 0, VideoPlayer.class);
        // The default 0 makes a missing value fail the check, just as a wrong time would.
        assertEquals(5000, activity.getSharedPreferences(latest, Context.MODE_PRIVATE).getLong(latest, 0));
    }
}
