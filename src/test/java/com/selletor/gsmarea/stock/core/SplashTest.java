/*
 * Starts the Splash activity under Robolectric and checks where it leads. With storage granted,
 * the status folders exist afterwards, and it opens either MainActivity or, when the remote
 * version is newer, an update dialog. With storage denied, it finishes. Remote settings come from
 * a properties file in the app's files directory, which remote() writes before start(). The
 * PrefsManager ad flag is read after the start to see what was stored.
 */
package com.selletor.gsmarea.stock.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selletor.StatusFiles;
import com.selletor.utils.PrefsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import maheshmanseta.app.statussaver.R;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /**
     * Each call truncates and rewrites the file with all four keys. The version is compared
     * against the app's 3.23, and forceful and ad are passed as "1" or "0".
     */
    private static void remote(String version, String forceful, String info, String ad) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "remote_config.properties");
        try (FileWriter out = new FileWriter(file)) {
            out.write("status_saver_android_version=" + version + "\nstatus_saver_android_version_forceful=" + forceful
                    + "\nstatus_saver_android_version_info=" + info + "\nstatus_saver_android_ad_enabled=" + ad + "\n");
        }
    }

    /**
     * idle() runs after setup so work posted during setup has run before the test looks at dialogs
     * or started activities.
     */
    private static Splash start() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        StatusFiles.idle();
        return splash;
    }

    /**
     * Returns the class name for an explicit intent, the data string for an implicit one such as
     * the store link, or null when nothing was started. getNextStartedActivity removes the intent
     * it returns, so each call uses up one start.
     */
    private static String opened(Splash splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString();
    }

    /** Granted, no remote config: the folders are made, the default ad flag stored, MainActivity opens. */
    @Test
    public void grantedWithoutRemoteOpensMainScreen() {
        StatusFiles.grantStorage();
        // The flag is set to false first, so reading true after the start shows the default was
        // written over it.
        new PrefsManager(RuntimeEnvironment.getApplication()).setAdEnabled(false);
        Splash splash = start();
        File root = Environment.getExternalStorageDirectory();
        for (String folder : new String[]{StatusFiles.WHATSAPP, StatusFiles.BUSINESS, StatusFiles.GB, "StatusSaverTeam"}) {
            assertTrue(folder, new File(root, folder).isDirectory());
        }
        assertTrue(new PrefsManager(splash).isAdEnabled());
        assertEquals(MainActivity.class.getName(), opened(splash));
        assertTrue(splash.isFinishing());
    }

    /** A denied storage permission closes the screen without going on. */
    @Test
    public void deniedPermissionCloses() {
        // Storage is not granted here, so the permission request made during setup is answered
        // with DENIED for every permission asked, using the same request code.
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        int code = shadowOf(splash).getLastRequestedPermission().requestCode;
        int[] results = new int[asked.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        splash.onRequestPermissionsResult(code, asked, results);
        StatusFiles.idle();
        assertTrue(splash.isFinishing());
        assertNull(opened(splash));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "StatusSaverTeam").exists());
    }

    /** An equal or older remote version opens MainActivity and stores the remote ad flag. */
    @Test
    public void equalOrOlderVersionOpensMainScreen() throws IOException {
        StatusFiles.grantStorage();
        // "3.23" equals the app's version and opens MainActivity, and ad "0" is stored as false.
        // Then "3.2" counts as older and shows no dialog.
        remote("3.23", "1", "x", "0");
        Splash splash = start();
        assertEquals(MainActivity.class.getName(), opened(splash));
        assertFalse(new PrefsManager(splash).isAdEnabled());
        remote("3.2", "1", "x", "1");
        splash = start();
        assertEquals(MainActivity.class.getName(), opened(splash));
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** A newer optional version: the dialog with the message; NO opens MainActivity, YES the store page. */
    @Test
    public void newerOptionalVersionShowsUpdateDialog() throws IOException {
        StatusFiles.grantStorage();
        // "3.3" counts as newer than 3.23, as in the decimals 3.30 > 3.23, even though "3.2" above
        // counted as older.
        remote("3.3", "0", "Faster grids", "1");
        Splash splash = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(R.id.tvDialogMessage)).getText().toString();
        assertTrue(message, message.startsWith("We've released a new version of the app. Do you want to update it?"));
        assertTrue(message, message.endsWith("Faster grids"));
        // Nothing is started while the dialog waits for a button.
        assertNull(opened(splash));
        dialog.findViewById(R.id.btnNo).performClick();
        assertEquals(MainActivity.class.getName(), opened(splash));

        splash = start();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        assertEquals("market://details?id=" + splash.getPackageName(), opened(splash));
        assertTrue(splash.isFinishing());
    }

    /** A forceful update shows only the store button, and a "test" message is left out. */
    @Test
    public void forcefulUpdateShowsOnlyStoreButton() throws IOException {
        StatusFiles.grantStorage();
        // forceful "1" with the newer "4.0" hides NO. The info "test" is not added, so the trimmed
        // message is the fixed sentence alone. Splash neither opens anything nor finishes.
        remote("4.0", "1", "test", "1");
        Splash splash = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.btnNo).getVisibility());
        assertEquals("OK, TAKE ME TO GOOGLE PLAY", ((Button) dialog.findViewById(R.id.btnYes)).getText().toString());
        assertEquals("We've released a new version of the app. Please update to continue.",
                ((TextView) dialog.findViewById(R.id.tvDialogMessage)).getText().toString().trim());
        assertNull(opened(splash));
        assertFalse(splash.isFinishing());
    }
}
