/*
 * Runs MainActivity's Videos tab and the VideoPlayer it starts under Robolectric, and checks
 * paging, save, share, repost and delete. setUp seeds three WhatsApp statuses before MainActivity
 * is built. open() taps the real grid and builds the player from the intent the grid started, so
 * the list and position under test are the ones MainActivity sends. The third test builds the
 * player directly with a one-item list. StatusFiles.idle() is called after each action whose work
 * must finish before the next assertion.
 */
package com.selletor.gsmarea.viewers;

import static com.selletor.StatusFiles.SAVED;
import static com.selletor.StatusFiles.WHATSAPP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.selletor.StatusFiles;
import com.selletor.gsmarea.stock.core.MainActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

import maheshmanseta.app.statussaver.R;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    /**
     * Built fresh in setUp for each test; open() reads its pager and the intents it starts.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        StatusFiles.clearFileProviderCache();
        StatusFiles.grantStorage();
        StatusFiles.inlineTasks();
        // The times 1000, 2000 and 3000 give the three files a fixed order, and the tests expect
        // a, b and c at grid positions 0, 1 and 2.
        StatusFiles.status(WHATSAPP, "a.mp4", 1000);
        StatusFiles.status(WHATSAPP, "b.mp4", 2000);
        StatusFiles.status(WHATSAPP, "c.mp4", 3000);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets work posted while MainActivity was set up finish, so the grid is filled before a
        // test taps it.
        StatusFiles.idle();
    }

    /** Tapping a video in the Videos tab opens the player there; previous and next stop at the ends. */
    @Test
    public void tapInVideosTabPlaysItAndPagesThroughList() {
        // Position 1 is b.mp4, the middle item, so both directions can be paged.
        VideoPlayer player = open(1);
        assertEquals(path("b.mp4"), playing(player));
        player.findViewById(R.id.next).performClick();
        assertEquals(path("c.mp4"), playing(player));
        // Next on the last item, c.mp4, keeps playing c.mp4 instead of wrapping to a.mp4.
        player.findViewById(R.id.next).performClick();
        assertEquals(path("c.mp4"), playing(player));
        // Three previous clicks from c.mp4 go to b.mp4, then a.mp4, and then stay on a.mp4, the
        // first item.
        player.findViewById(R.id.previous).performClick();
        player.findViewById(R.id.previous).performClick();
        player.findViewById(R.id.previous).performClick();
        assertEquals(path("a.mp4"), playing(player));
    }

    /** Save copies into StorySaver, share and repost send the content URI, delete removes the file. */
    @Test
    public void savesSharesRepostsAndDeletes() throws Exception {
        // Position 2 is c.mp4, the last item, which the delete step below relies on.
        VideoPlayer player = open(2);
        player.findViewById(R.id.save).performClick();
        // The seeded status holds its own name as content, so the saved copy must read "c.mp4" to
        // prove that the bytes were copied.
        assertEquals("c.mp4", FileUtils.readFileToString(StatusFiles.file(SAVED, "c.mp4"), "UTF-8"));
        assertEquals("Video Saved to Gallery :)", ShadowToast.getTextOfLatestToast());

        // Built from the provider authority, the external_files root, the WHATSAPP folder and the
        // file name; share and repost must both send exactly this URI.
        Uri uri = Uri.parse("content://maheshmanseta.app.statussaver.provider/external_files/" + WHATSAPP + "/c.mp4");
        player.findViewById(R.id.share).performClick();
        // Share starts a chooser whose EXTRA_INTENT is the SEND intent, while repost below starts
        // its intent directly with the WhatsApp package set.
        Intent chooser = shadowOf(player).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
        player.findViewById(R.id.rep).performClick();
        Intent repost = shadowOf(player).getNextStartedActivity();
        assertEquals("com.whatsapp", repost.getPackage());
        assertEquals(uri, repost.getParcelableExtra(Intent.EXTRA_STREAM));

        // Delete only asks first; the file goes only after the positive button is clicked and the
        // work has run.
        player.findViewById(R.id.dlt).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StatusFiles.idle();
        assertFalse(StatusFiles.file(WHATSAPP, "c.mp4").exists());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        // c.mp4 was the last item, so after deleting it the player falls back to b.mp4 and stays
        // open.
        assertEquals(path("b.mp4"), playing(player));
        assertFalse(player.isFinishing());
    }

    /** Repost without WhatsApp says so; deleting the last video closes the player. */
    @Test
    public void repostWithoutWhatsAppAndDeletingLastVideo() {
        // Robolectric now refuses to start activities that no installed package resolves, and none
        // here resolves the repost intent, so repost reaches the not-found toast.
        shadowOf(main.getApplication()).checkActivities(true);
        // Builds the player without the grid, with a.mp4 as the only item at position 0.
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, new Intent(main, VideoPlayer.class)
                .putExtra("list", new ArrayList<>(Collections.singletonList(path("a.mp4"))))
                .putExtra("position", 0)).setup().get();
        player.findViewById(R.id.rep).performClick();
        assertEquals("WhatsApp Not Found on this Phone :(", ShadowToast.getTextOfLatestToast());
        player.findViewById(R.id.dlt).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StatusFiles.idle();
        assertFalse(StatusFiles.file(WHATSAPP, "a.mp4").exists());
        // Deleting the only video leaves nothing to play, so the player finishes.
        assertTrue(player.isFinishing());
    }

    /** Taps the given video in MainActivity's Videos tab and opens the player it asks for. */
    private VideoPlayer open(int position) {
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Page index 1 of the pager is the Videos tab.
        pager.setCurrentItem(1);
        // Takes the first GridView inside the pager's second child, which is the Videos page's
        // grid.
        GridView videos = StatusFiles.find(pager.getChildAt(1), GridView.class);
        // No item view is passed; the position doubles as the id.
        videos.performItemClick(null, position, position);
        Intent started = shadowOf(main).getNextStartedActivity();
        // The grid must start VideoPlayer itself; any other target fails here before the player is
        // built.
        assertEquals(VideoPlayer.class.getName(), started.getComponent().getClassName());
        // The intent is not parcelled here, so the player gets its own copy of the grid's list.
        Intent intent = new Intent(started).putExtra("list", new ArrayList<>(started.getStringArrayListExtra("list")));
        return Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
    }

    /**
     * The absolute path of a seeded status, in the form the player's list and its VideoView use.
     */
    private static String path(String name) {
        return StatusFiles.file(WHATSAPP, name).getAbsolutePath();
    }

    private static String playing(VideoPlayer player) {
        // The path last handed to the VideoView, read from its shadow.
        return shadowOf((VideoView) player.findViewById(R.id.video)).getVideoPath();
    }
}
