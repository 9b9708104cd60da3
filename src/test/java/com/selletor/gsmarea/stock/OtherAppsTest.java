/*
 * Tests the WhatsApp Business and GBWhatsApp screens with one shared check. The check writes
 * status files with set modification times, builds the screen with its loading tasks held, then
 * runs those tasks on separate threads. Afterwards it inspects the grids, taps items, and follows
 * the not-installed Snackbar through selection and package install. A second test builds the
 * screens with tasks run in line and checks that the fragments' static selection flags fall back
 * to false when the action mode is finished. Both screens use the same pager id, so one helper
 * finds the tabs for either.
 */
package com.selletor.gsmarea.stock;

import static com.selletor.StatusFiles.BUSINESS;
import static com.selletor.StatusFiles.GB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.selletor.StatusFiles;
import com.selletor.business.status.BusinessVideoFragment;
import com.selletor.gsmarea.viewers.ImageViewer;
import com.selletor.gsmarea.viewers.VideoPlayer;
import com.selletor.statusimages.StatusImageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import maheshmanseta.app.statussaver.R;

/** The WhatsApp Business and GBWhatsApp screens. */
@RunWith(RobolectricTestRunner.class)
public class OtherAppsTest {

    /** WhatsApp Business statuses in two tabs that open on a tap; the notice while the app is missing, gone on selection. */
    @Test
    public void businessScreen() throws Exception {
        check(BusinessActivity.class, BUSINESS, "com.whatsapp.w4b", BusinessActivity::getSnackbar,
                "WhatsApp Business is not installed on this phone");
    }

    /** The same for GBWhatsApp. */
    @Test
    public void gbScreen() throws Exception {
        check(GBActivity.class, GB, "com.gbwhatsapp", GBActivity::getSnackbar,
                "GBWhatsApp is not installed on this phone");
    }

    /**
     * notice is a static getter, so after the second build below it reads the newest screen's
     * Snackbar. app is the package installed at the end to make that newest value null.
     */
    private void check(Class<? extends Activity> screen, String folder, String app, Supplier<Snackbar> notice,
                       String text) throws Exception {
        StatusFiles.grantStorage();
        StatusFiles.holdTasks();
        // Times 1000 to 4000 fix the order: a.png at 2000 is the newer image and leads the grid.
        // notes.txt is newest of all but must appear in neither grid.
        StatusFiles.status(folder, "b.jpg", 1000);
        StatusFiles.status(folder, "a.png", 2000);
        StatusFiles.status(folder, "c.mp4", 3000);
        StatusFiles.status(folder, "notes.txt", 4000);
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        ViewPager pager = activity.findViewById(R.id.business_viewpager);
        StatusFiles.loadInBackground(pager);
        GridView images = StatusFiles.find(pager.getChildAt(0), GridView.class);
        GridView videos = StatusFiles.find(pager.getChildAt(1), GridView.class);
        // The two images are b.jpg and a.png, newest first, and c.mp4 is the only video.
        assertEquals(2, images.getCount());
        assertEquals(StatusFiles.file(folder, "a.png").getAbsolutePath(), images.getItemAtPosition(0));
        assertEquals(1, videos.getCount());
        assertEquals(StatusFiles.file(folder, "c.mp4").getAbsolutePath(), videos.getItemAtPosition(0));
        // Position 1 is b.jpg, the older image, so the tap also checks a position other than 0.
        StatusFiles.tapOpens(activity, images, 1, ImageViewer.class);
        StatusFiles.tapOpens(activity, videos, 0, VideoPlayer.class);

        Snackbar snackbar = notice.get();
        assertEquals(text, ((TextView) snackbar.getView().findViewById(
                com.google.android.material.R.id.snackbar_text)).getText().toString());
        // The notice is showing at once because the package manager has no such package yet.
        assertTrue(snackbar.isShown());
        // Starting a selection in either grid must hide the notice.
        startSelection(images);
        assertFalse(snackbar.isShown());
        // Unchecking ends the image selection, and the notice is shown again by hand so the videos
        // grid can be shown to hide it too.
        images.setItemChecked(0, false);
        snackbar.show();
        assertTrue(snackbar.isShown());
        startSelection(videos);
        assertFalse(snackbar.isShown());

        // The package is described with a matching applicationInfo before it is installed into the
        // shadow package manager.
        PackageInfo info = new PackageInfo();
        info.packageName = app;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = app;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // The screen is built again so it sees the installed app. Only this newest build's
        // Snackbar is read, and it must be null.
        Robolectric.buildActivity(screen).setup();
        assertNull(notice.get());
    }

    /** A selection closed while items are still checked is not left flagged open. */
    @Test
    public void closedSelectionIsNotFlaggedOpen() throws Exception {
        // Tasks run in line, so building a screen and idling once fills its grids.
        StatusFiles.grantStorage();
        StatusFiles.inlineTasks();
        StatusFiles.status(GB, "a.jpg", 1000);
        StatusFiles.status(BUSINESS, "b.mp4", 1000);
        // One file per folder gives each grid an item at position 0. The GB screen's image tab and
        // the Business screen's video tab are the ones used.
        grid(GBActivity.class, 0).setItemChecked(0, true);
        // These flags and action modes are static fields, so they are read without any fragment
        // instance.
        assertTrue(StatusImageFragment.isSelectionMode);
        // The action mode is finished while the item is still checked, and the flag must still
        // clear.
        StatusImageFragment.actionMode.finish();
        assertFalse(StatusImageFragment.isSelectionMode);
        grid(BusinessActivity.class, 1).setItemChecked(0, true);
        assertTrue(BusinessVideoFragment.selectionActive);
        BusinessVideoFragment.actionMode.finish();
        assertFalse(BusinessVideoFragment.selectionActive);
    }

    /**
     * Builds a fresh screen on each call and idles once, so its grids hold the files. Tab 0 holds
     * images and tab 1 videos.
     */
    private static GridView grid(Class<? extends Activity> screen, int tab) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        StatusFiles.idle();
        ViewPager pager = activity.findViewById(R.id.business_viewpager);
        return StatusFiles.find(pager.getChildAt(tab), GridView.class);
    }

    /** A long press's first check starts the selection; the notice's slide-out animation runs to its end. */
    private static void startSelection(GridView grid) {
        grid.setItemChecked(0, true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
