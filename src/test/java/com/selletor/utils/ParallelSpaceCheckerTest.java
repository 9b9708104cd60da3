/*
 * Tests ParallelSpaceChecker. Its menu items or showTestDialog() show a note, the note's positive
 * button starts a timed test with a "Running Test…" dialog, and after about 3.5 seconds a result
 * dialog follows. The result is "Test Failed" when the app or its status folder is missing, or
 * "Test Successful" with a Purchase button. Time is advanced with the main looper, and dialog
 * texts are read from the visible TextViews.
 */
package com.selletor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selletor.StatusFiles;
import com.selletor.gsmarea.stock.core.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import maheshmanseta.app.statussaver.R;

@RunWith(RobolectricTestRunner.class)
public class ParallelSpaceCheckerTest {
    /**
     * A fresh MainActivity for each test, used both for its menu and as the checker's context.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        StatusFiles.grantStorage();
        StatusFiles.inlineTasks();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Unpaid, both menu items run the test instead of opening a screen; a folder without the app fails. */
    @Test
    public void menuRunsTestAndReportsNotFound() {
        // An empty name gives the PARALLEL folder itself; the folder exists but no app is
        // installed, so the test must fail.
        StatusFiles.file(StatusFiles.PARALLEL, "").mkdirs();
        shadowOf(main).clickMenuItem(R.id.parallel_lite);
        assertTrue(text(ShadowDialog.getLatestDialog()).startsWith("Note We need to Run some Tests"));
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(main).clickMenuItem(R.id.parallel_space);
        // The second menu item starts no activity and shows the note instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(note.isShowing());

        // The positive button closes the note and shows the "Running Test…" dialog in its place.
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StatusFiles.idle();
        Dialog checking = ShadowDialog.getLatestDialog();
        assertFalse(note.isShowing());
        assertEquals("Running Test\u2026", text(checking));
        // At 3400 ms the running dialog is still the latest; by 3600 ms it is gone and the result
        // is shown, so the wait ends between the two.
        ShadowLooper.idleMainLooper(3400, TimeUnit.MILLISECONDS);
        assertSame(checking, ShadowDialog.getLatestDialog());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertFalse(checking.isShowing());
        assertTrue(text(ShadowDialog.getLatestDialog()).startsWith("Test Failed"));
    }

    /** An app with its status folder passes; Purchase hands the dialog to the purchase listener. */
    @Test
    public void appWithFolderOffersPurchase() {
        PackageInfo info = new PackageInfo();
        // The package the test looks for; installing it in Robolectric's package manager makes it
        // count as present.
        info.packageName = "com.parallel.space.lite";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(main.getPackageManager()).installPackage(info);
        // The status folder the test looks for under that package, so both checks pass.
        StatusFiles.file("parallel_lite/0/WhatsApp/Media/.Statuses", "").mkdirs();
        List<DialogInterface> purchases = new ArrayList<>();
        new ParallelSpaceChecker(main).showTestDialog().setPurchaseListener(purchases::add);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StatusFiles.idle();
        // 3500 ms passes the test's wait, so the result dialog is up.
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);

        AlertDialog buy = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(buy).startsWith("Test Successful"));
        // Purchase hands the result dialog itself to the listener, exactly once.
        buy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StatusFiles.idle();
        assertEquals(1, purchases.size());
        assertSame(buy, purchases.get(0));
    }

    /** A screen left during the test's wait shows no result afterwards. */
    @Test
    public void screenLeftDuringTheWaitShowsNothing() {
        new ParallelSpaceChecker(main).showTestDialog();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StatusFiles.idle();
        Dialog checking = ShadowDialog.getLatestDialog();
        // Finishing the activity during the wait means no result dialog is shown afterwards.
        main.finish();
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        assertSame(checking, ShadowDialog.getLatestDialog());
    }

    /** The texts of the dialog's shown text views, in order, joined by spaces. */
    private static String text(Dialog dialog) {
        // Joins each text with a trailing space, then trims the last one away.
        StringBuilder text = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), text);
        return text.toString().trim();
    }

    private static void collect(View view, StringBuilder text) {
        // A view that is not visible is skipped along with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews add nothing, so no double spaces appear; texts are collected depth-first
        // in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append(' ');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
