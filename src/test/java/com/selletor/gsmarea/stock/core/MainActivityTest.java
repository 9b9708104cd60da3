/*
 * Drives MainActivity's two-tab ViewPager under Robolectric. Status files are written into the
 * WhatsApp folder, the activity is built, and the image grid (tab 0) and video grid (tab 1) are
 * read back as lists of absolute paths. The tests then use taps, multi-choice selection through
 * each fragment's static actionMode, and the save, share, select-all and delete menu actions. They
 * check files on disk, started intents, toasts and dialogs. The fragments keep actionMode and
 * savedGridState in static fields, so setUp resets them before every test to stop one test's
 * selection leaking into the next.
 */
package com.selletor.gsmarea.stock.core;

import static com.selletor.StatusFiles.SAVED;
import static com.selletor.StatusFiles.WHATSAPP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import com.selletor.StatusFiles;
import com.selletor.gsmarea.viewers.ImageViewer;
import com.selletor.tabs.StatusImageFragment;
import com.selletor.tabs.VideoFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import maheshmanseta.app.statussaver.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so a test can pause, stop and later restart the same activity instance. It, main and
     * pager are only set by open().
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ViewPager pager;

    @Before
    public void setUp() throws Exception {
        // Static fields outlive each test's activity, so they are cleared before anything is
        // built. Otherwise the assertNull(actionMode) checks could see a mode left by an earlier
        // test.
        StatusImageFragment.actionMode = null;
        StatusImageFragment.savedGridState = null;
        VideoFragment.actionMode = null;
        VideoFragment.savedGridState = null;
        StatusFiles.clearFileProviderCache();
    }

    /** Writes the given WhatsApp statuses and opens the main screen on them. */
    private void open(String... names) throws Exception {
        // The order matters: storage is granted and inlineTasks is called before any file is
        // written or the activity is built. The first test uses holdTasks instead, which leaves
        // loading until loadInBackground is called. idle() runs after setup and before the pager
        // is looked up.
        StatusFiles.grantStorage();
        StatusFiles.inlineTasks();
        for (String name : names) {
            StatusFiles.status(WHATSAPP, name, 1000);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        StatusFiles.idle();
        pager = main.findViewById(R.id.viewpager);
    }

    /**
     * The tab number is used as the pager child index. Child 0 holds the images grid and child 1
     * the videos grid, as every assertion here relies on.
     */
    private GridView grid(int tab) {
        return StatusFiles.find(pager.getChildAt(tab), GridView.class);
    }

    /**
     * Collects the adapter items in order. They are compared with path() strings, so each item is
     * an absolute file path.
     */
    private static List<Object> items(GridView grid) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            items.add(grid.getItemAtPosition(i));
        }
        return items;
    }

    private static String path(String name) {
        return StatusFiles.file(WHATSAPP, name).getAbsolutePath();
    }

    @Test
    public void listsWhatsAppImagesAndVideosByName() throws Exception {
        StatusFiles.grantStorage();
        // Tasks are held, so the grids are only filled when loadInBackground(pager) runs. The
        // counts show that b.jpg and a.png go to images, c.mp4 goes to videos, and notes.txt goes
        // to neither. a.png comes first even though its third argument, 2000, is higher than
        // b.jpg's 1000, so the order follows the name.
        StatusFiles.holdTasks();
        StatusFiles.status(WHATSAPP, "b.jpg", 1000);
        StatusFiles.status(WHATSAPP, "a.png", 2000);
        StatusFiles.status(WHATSAPP, "c.mp4", 3000);
        StatusFiles.status(WHATSAPP, "notes.txt", 4000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.viewpager);
        StatusFiles.loadInBackground(pager);
        GridView images = StatusFiles.find(pager.getChildAt(0), GridView.class);
        assertEquals(2, images.getCount());
        assertEquals(StatusFiles.file(WHATSAPP, "a.png").getAbsolutePath(), images.getItemAtPosition(0));
        GridView videos = StatusFiles.find(pager.getChildAt(1), GridView.class);
        assertEquals(1, videos.getCount());
    }

    /** Names sort by file name, case first, and only the exact lower-case suffixes count. */
    @Test
    public void gridsFilterBySuffixAndSortByName() throws Exception {
        // PHOTO.JPG and CLIP.MP4 are dropped for their upper-case suffixes. The rest sort with 'B'
        // (66) before 'a' (97), which gives B.gif, a.png, b.jpeg for images and a.3gp, b.mkv,
        // c.avi for videos.
        open("b.jpeg", "B.gif", "a.png", "PHOTO.JPG", "c.avi", "a.3gp", "b.mkv", "CLIP.MP4");
        assertEquals(Arrays.asList(path("B.gif"), path("a.png"), path("b.jpeg")), items(grid(0)));
        assertEquals(Arrays.asList(path("a.3gp"), path("b.mkv"), path("c.avi")), items(grid(1)));
    }

    /** A tapped image opens ImageViewer at it over the folder's images; a RESULT_OK reloads the grid. */
    @Test
    public void tapOpensImageViewerAtThatImage() throws Exception {
        open("a.jpg", "b.png", "c.gif", "d.mp4");
        GridView images = grid(0);
        // Position 1 is b.png, because the images grid holds a.jpg, b.png, c.gif and d.mp4 sits in
        // the videos grid. The viewer's page count of 3 matches that images-only list.
        images.performItemClick(null, 1, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageViewer.class.getName(), started.getComponent().getClassName());
        ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class, started).setup().get();
        ViewPager viewerPager = viewer.findViewById(R.id.pager);
        assertEquals(3, viewerPager.getAdapter().getCount());
        assertEquals(StatusFiles.file(WHATSAPP, "b.png"), viewer.getCurrentFile());
        viewerPager.setCurrentItem(2);
        assertEquals(StatusFiles.file(WHATSAPP, "c.gif"), viewer.getCurrentFile());

        // The activity is paused and stopped before the result arrives, as when returning from the
        // viewer. a.jpg is deleted on disk first, so the reload after resume finds two images.
        controller.pause().stop();
        StatusFiles.file(WHATSAPP, "a.jpg").delete();
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent());
        controller.restart().start().resume();
        StatusFiles.idle();
        assertEquals(2, grid(0).getCount());
    }

    /** Long-press selection counts in the title, saves and shares the checked images, selects all, ends on a page change. */
    @Test
    public void multiSelectSavesSharesAndSelectsAll() throws Exception {
        open("a.jpg", "b.png", "c.gif");
        GridView images = grid(0);
        // Checking positions 0 and 2 (a.jpg and c.gif) starts the fragment's action mode, and its
        // title is the checked count.
        images.setItemChecked(0, true);
        images.setItemChecked(2, true);
        assertEquals("2", StatusImageFragment.actionMode.getTitle().toString());

        // With two items checked, repost sends one ACTION_SEND_MULTIPLE intent carrying content
        // URIs rather than file paths.
        StatusImageFragment.actionMode.getMenu().performIdentifierAction(R.id.repost, 0);
        Intent several = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        ArrayList<Uri> uris = several.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertEquals("content", uris.get(0).getScheme());

        // Save copies only the checked files, so b.png is not copied, and the action mode then
        // ends.
        StatusImageFragment.actionMode.getMenu().performIdentifierAction(R.id.save, 0);
        assertTrue(StatusFiles.file(SAVED, "a.jpg").exists());
        assertFalse(StatusFiles.file(SAVED, "b.png").exists());
        assertTrue(StatusFiles.file(SAVED, "c.gif").exists());
        assertEquals("Done! :)", ShadowToast.getTextOfLatestToast());
        assertNull(StatusImageFragment.actionMode);

        // With a single item checked, repost switches to ACTION_SEND with one EXTRA_STREAM URI.
        images.setItemChecked(1, true);
        StatusImageFragment.actionMode.getMenu().performIdentifierAction(R.id.repost, 0);
        Intent one = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals("content", ((Uri) one.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        // chk_unchk toggles. The first press checks all three items, and the second clears them
        // and ends the mode.
        StatusImageFragment.actionMode.getMenu().performIdentifierAction(R.id.chk_unchk, 0);
        assertEquals(3, images.getCheckedItemCount());
        // Passing a null convertView makes the adapter build a fresh row, so the marker's
        // visibility reflects the checked state and not a recycled view.
        View second = images.getAdapter().getView(1, null, images);
        assertEquals(View.VISIBLE, second.findViewById(R.id.tvSelection).getVisibility());
        StatusImageFragment.actionMode.getMenu().performIdentifierAction(R.id.chk_unchk, 0);
        assertEquals(0, images.getCheckedItemCount());
        assertNull(StatusImageFragment.actionMode);

        images.setItemChecked(0, true);
        // A fake drag of -100 pixels moves the pager toward the next page. The page change ends
        // the mode and clears the checks.
        pager.beginFakeDrag();
        pager.fakeDragBy(-100);
        pager.endFakeDrag();
        assertNull(StatusImageFragment.actionMode);
        assertEquals(0, images.getCheckedItemCount());
    }

    /** Select all in the Videos grid after a long-press saves every video. */
    @Test
    public void videoSelectAllSavesEveryVideo() throws Exception {
        open("a.mp4", "b.mkv", "c.3gp");
        // The Videos tab is made current before its grid is checked, so the long-press mode
        // belongs to VideoFragment.
        pager.setCurrentItem(1);
        GridView videos = grid(1);
        videos.setItemChecked(0, true);
        VideoFragment.actionMode.getMenu().performIdentifierAction(R.id.chk_unchk, 0);
        assertEquals("3", VideoFragment.actionMode.getTitle().toString());
        VideoFragment.actionMode.getMenu().performIdentifierAction(R.id.save, 0);
        for (String name : new String[]{"a.mp4", "b.mkv", "c.3gp"}) {
            assertTrue(name, StatusFiles.file(SAVED, name).exists());
        }
    }

    /**
     * Delete selected asks first; Nope keeps all, Yes with "don't show again" deletes and stops
     * asking. Selections that reach the end of a grid end the mode and reload it.
     */
    @Test
    public void deleteSelectedNoticeUntilDontShowAgain() throws Exception {
        // a.jpg, b.png and c.gif land in the images grid, and d.mp4 and e.mp4 in the videos grid.
        open("a.jpg", "b.png", "c.gif", "d.mp4", "e.mp4");
        GridView images = grid(0);
        images.setItemChecked(0, true);
        StatusImageFragment.actionMode.getMenu().performIdentifierAction(R.id.delete, 0);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) notice.findViewById(R.id.notice_checkbox)).setChecked(true);
        // The checkbox is ticked, but Nope is pressed. The next delete still builds a new dialog
        // (checked below), so the tick is not kept on Nope.
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StatusFiles.idle();
        assertTrue(StatusFiles.file(WHATSAPP, "a.jpg").exists());
        assertNull(StatusImageFragment.actionMode);

        images.setItemChecked(1, true);
        images.setItemChecked(2, true);
        StatusImageFragment.actionMode.getMenu().performIdentifierAction(R.id.delete, 0);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(again == notice);
        ((CheckBox) again.findViewById(R.id.notice_checkbox)).setChecked(true);
        // Positions 1 and 2 are the last two images. Yes with the tick deletes both, ends the mode
        // and reloads the grid to a.jpg alone.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StatusFiles.idle();
        assertFalse(StatusFiles.file(WHATSAPP, "b.png").exists());
        assertFalse(StatusFiles.file(WHATSAPP, "c.gif").exists());
        assertEquals("Done! :)", ShadowToast.getTextOfLatestToast());
        assertNull(StatusImageFragment.actionMode);
        assertEquals(Arrays.asList(path("a.jpg")), items(grid(0)));

        grid(0).setItemChecked(0, true);
        StatusImageFragment.actionMode.getMenu().performIdentifierAction(R.id.delete, 0);
        StatusFiles.idle();
        // The latest dialog is still the earlier one, so this delete asks nothing and removes
        // a.jpg at once, leaving the grid empty.
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(StatusFiles.file(WHATSAPP, "a.jpg").exists());
        assertEquals(0, grid(0).getCount());

        pager.setCurrentItem(1);
        // Position 1 in the videos grid is e.mp4, the last one. Deleting it leaves only d.mp4 and
        // ends VideoFragment's mode.
        grid(1).setItemChecked(1, true);
        VideoFragment.actionMode.getMenu().performIdentifierAction(R.id.delete, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StatusFiles.idle();
        assertFalse(StatusFiles.file(WHATSAPP, "e.mp4").exists());
        assertNull(VideoFragment.actionMode);
        assertEquals(Arrays.asList(path("d.mp4")), items(grid(1)));
    }
}
