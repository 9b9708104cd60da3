/*
 * Builds ImageViewer from an intent carrying a list of three status paths and a start position,
 * with two default-preference booleans set beforehand. It then opens the floating action menu and
 * taps its buttons. Each tap is checked through the toast, the file on disk, the intent started
 * (often wrapped in a chooser) and whether the menu stays open. Deletes are checked through the
 * pager's page count and the activity result.
 */
package com.selletor.gsmarea.viewers;

import static com.selletor.StatusFiles.SAVED;
import static com.selletor.StatusFiles.WHATSAPP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.github.clans.fab.FloatingActionMenu;
import com.selletor.StatusFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import maheshmanseta.app.statussaver.R;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {

    /**
     * Expected URIs are this prefix followed by the folder name and the file name.
     */
    private static final String PROVIDER = "content://maheshmanseta.app.statussaver.provider/external_files/";

    private ImageViewer viewer;
    private FloatingActionMenu menu;

    /** Opens the viewer at b.png of a.jpg, b.png, c.gif, with the two menu settings given. */
    private void open(boolean deleteFab, boolean closeMenu) throws Exception {
        StatusFiles.grantStorage();
        StatusFiles.clearFileProviderCache();
        ArrayList<String> list = new ArrayList<>();
        for (String name : new String[]{"a.jpg", "b.png", "c.gif"}) {
            list.add(StatusFiles.status(WHATSAPP, name, 1000).getAbsolutePath());
        }
        // commit() writes synchronously before the build. The last test shows that deleteFab false
        // hides the delete button and that show_hide_fab_menu false keeps the menu open after an
        // action.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("deleteFab", deleteFab).putBoolean("show_hide_fab_menu", closeMenu).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewer.class)
                .putExtra("position", 1).putExtra("list", list);
        viewer = Robolectric.buildActivity(ImageViewer.class, intent).setup().get();
        menu = viewer.findViewById(R.id.menu);
    }

    /**
     * Opens the menu without animation and advances the main looper one second so it settles open,
     * then taps and advances again. Returns the next started intent, or null when none was
     * started.
     */
    private Intent click(int id) {
        menu.open(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(menu.isOpened());
        viewer.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(viewer).getNextStartedActivity();
    }

    /**
     * Asserts that the intent is a chooser and returns the intent wrapped inside it.
     */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Save copies the shown image into StorySaver, scans it and says so; set as and share go through choosers. */
    @Test
    public void savesSetsAsAndShares() throws Exception {
        open(true, true);
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.pager)).getCurrentItem());
        click(R.id.save);
        File saved = StatusFiles.file(SAVED, "b.png");
        // The copy holds the text "b.png", so its bytes are compared with the name.
        assertEquals("b.png", new String(java.nio.file.Files.readAllBytes(saved.toPath())));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
        assertEquals("Image Saved to Gallery :)", ShadowToast.getTextOfLatestToast());
        assertFalse(menu.isOpened());

        Intent setAs = chosen(click(R.id.wall));
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertEquals(Uri.parse(PROVIDER + WHATSAPP + "/b.png"), setAs.getData());
        assertTrue((setAs.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        Intent share = chosen(click(R.id.share));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.parse(PROVIDER + WHATSAPP + "/b.png"), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(menu.isOpened());
    }

    /** Repost goes to WhatsApp alone, or tells that it is missing and keeps the menu open. */
    @Test
    public void repostsToWhatsAppOrSaysItIsMissing() throws Exception {
        open(true, true);
        // With checkActivities(true), Robolectric refuses to start an intent that no registered
        // activity can handle. The WhatsApp intent then fails, and the missing-app toast appears.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(R.id.rep);
        assertEquals("WhatsApp Not Found on this Phone :(", ShadowToast.getTextOfLatestToast());
        assertTrue(menu.isOpened());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        Intent repost = click(R.id.rep);
        assertEquals("com.whatsapp", repost.getPackage());
        assertEquals(Uri.parse(PROVIDER + WHATSAPP + "/b.png"), repost.getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(menu.isOpened());
    }

    /** Delete asks first, removes the file and its page, and back then answers RESULT_OK. */
    @Test
    public void deleteConfirmsRemovesPageAndReportsOk() throws Exception {
        open(true, true);
        // Deleting b.png at position 1 leaves 2 pages, with c.gif current, the page that followed
        // it.
        Dialog dialog = delete();
        assertEquals("Sure to Delete this Image?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(StatusFiles.file(WHATSAPP, "b.png").exists());
        ViewPager pager = viewer.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(StatusFiles.file(WHATSAPP, "c.gif"), viewer.getCurrentFile());
        assertEquals("Image Deleted", ShadowToast.getTextOfLatestToast());
        viewer.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
    }

    /** Deleting the last image left closes the viewer, which answers RESULT_OK. */
    @Test
    public void deletingTheLastImageClosesTheViewer() throws Exception {
        open(true, true);
        // After two deletes one page remains and the viewer stays open. The third delete removes
        // the last page.
        delete();
        delete();
        assertFalse(viewer.isFinishing());
        delete();
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
    }

    /** Taps delete and confirms; returns the confirmation dialog. */
    private Dialog delete() {
        // Confirms on the latest dialog's positive button, then idles so the delete's follow-up
        // work has run before the caller checks.
        click(R.id.dlt);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StatusFiles.idle();
        return dialog;
    }

    /** With both settings off the delete button is hidden and the menu stays open; back without a delete is not OK. */
    @Test
    public void settingsHideDeleteAndKeepMenuOpen() throws Exception {
        open(false, false);
        // With deleteFab false the delete button is GONE. With show_hide_fab_menu false, save
        // leaves the menu open.
        assertEquals(View.GONE, viewer.findViewById(R.id.dlt).getVisibility());
        click(R.id.save);
        assertTrue(menu.isOpened());
        viewer.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(viewer).getResultCode());
    }
}
