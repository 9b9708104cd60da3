/*
 * Checks NotificationService's auto-save and notify modes, driven by the "notify" and "auto_save"
 * booleans in default preferences. The service compares statuses against a time stored under
 * "waLatestFile". Auto-save copies the newer images and videos into SAVED, notifies with id 1 and
 * moves the stored time to the newest copy. Notify mode only posts the notification, and opening
 * MainActivity records the time and clears the notification. Each test sets settings and stored
 * time first, seeds files, then starts the service either with the intent MainActivity started or
 * with a null intent.
 */
package com.selletor.services;

import static com.selletor.StatusFiles.SAVED;
import static com.selletor.StatusFiles.WHATSAPP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selletor.StatusFiles;
import com.selletor.gsmarea.stock.core.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    /**
     * A fixed base in milliseconds; statuses are seeded at it or at +1000 and +2000 so each one's
     * order against the stored time is exact.
     */
    private static final long STORED = 1_600_000_000_000L;

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * commit() writes synchronously, so the service sees the settings as soon as it starts.
     */
    private static void settings(boolean notify, boolean autoSave) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("notify", notify).putBoolean("auto_save", autoSave).commit();
    }

    /**
     * The preferences file and key that both MainActivity and the service use for the latest
     * status time.
     */
    private SharedPreferences waTimes() {
        return app.getSharedPreferences("waLatestFile", Context.MODE_PRIVATE);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private NotificationService start(Intent intent) {
        // Creates the service and runs onStartCommand with flags 0 and start id 1, returning the
        // running service.
        return Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1).get();
    }

    private MainActivity openMain() {
        // Set before the activity is built, so its startup work runs while it is built.
        StatusFiles.inlineTasks();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Statuses newer than the time MainActivity recorded are copied and notified; the time moves on. */
    @Test
    public void autoSaveCopiesStatusesNewerThanRecorded() throws Exception {
        StatusFiles.grantStorage();
        settings(false, true);
        // Seeded before MainActivity opens, so the time MainActivity records is STORED, and
        // old.jpg never counts as new.
        StatusFiles.status(WHATSAPP, "old.jpg", STORED);
        // MainActivity starts the service itself; the test runs it with that intent.
        Intent intent = shadowOf(openMain()).getNextStartedService();
        assertEquals(NotificationService.class.getName(), intent.getComponent().getClassName());
        // Seeded after MainActivity recorded STORED, so both are newer: STORED+1000 and
        // STORED+2000.
        StatusFiles.status(WHATSAPP, "new.jpg", STORED + 1000);
        StatusFiles.status(WHATSAPP, "new.mp4", STORED + 2000);
        start(intent);
        assertTrue(StatusFiles.file(SAVED, "new.jpg").isFile());
        assertTrue(StatusFiles.file(SAVED, "new.mp4").isFile());
        assertFalse(StatusFiles.file(SAVED, "old.jpg").exists());
        Notification n = notifications().getNotification(1);
        assertEquals("New Status Saved (Auto Save)", shadowOf(n).getContentTitle().toString());
        assertEquals("New WhatsApp status available", shadowOf(n).getContentText().toString());
        // The stored time moves to the newest copied file, STORED+2000, so the next check skips
        // both.
        assertEquals(STORED + 2000, waTimes().getLong("waLatestFile", 0));
    }

    /** Auto-save skips a file at exactly the stored time and files that are not images or videos. */
    @Test
    public void autoSaveSkipsFileAtStoredTimeAndNonMedia() throws Exception {
        StatusFiles.grantStorage();
        settings(false, true);
        waTimes().edit().putLong("waLatestFile", STORED).commit();
        // A time equal to the stored one is not newer, so only times strictly after STORED count.
        StatusFiles.status(WHATSAPP, "same.jpg", STORED);
        // Newer, but a .txt is neither image nor video, so it is skipped.
        StatusFiles.status(WHATSAPP, "notes.txt", STORED + 1000);
        start(null);
        assertFalse(StatusFiles.file(SAVED, "same.jpg").exists());
        assertFalse(StatusFiles.file(SAVED, "notes.txt").exists());
        assertEquals(0, notifications().size());
        // Nothing was copied, so no notification is posted and the stored time stays STORED.
        assertEquals(STORED, waTimes().getLong("waLatestFile", 0));
    }

    /** A copy that fails keeps the stored time, so the next check saves that status. */
    @Test
    public void autoSaveTriesAFailedCopyAgain() throws Exception {
        StatusFiles.grantStorage();
        settings(false, true);
        waTimes().edit().putLong("waLatestFile", STORED).commit();
        StatusFiles.status(WHATSAPP, "new.jpg", STORED + 1000);
        // A directory at the copy's target path makes the copy fail.
        File blocked = StatusFiles.file(SAVED, "new.jpg");
        blocked.mkdirs();
        start(null);
        assertEquals(0, notifications().size());
        // After the failed copy the time stays at STORED, so new.jpg still counts as newer.
        assertEquals(STORED, waTimes().getLong("waLatestFile", 0));
        blocked.delete();
        // Sixty seconds of main looper time give the service another check, which now copies the
        // file and moves the time to STORED+1000.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(blocked.isFile());
        assertEquals(STORED + 1000, waTimes().getLong("waLatestFile", 0));
    }

    /** Auto-save copies nothing without the storage permission. */
    @Test
    public void autoSaveNeedsStoragePermission() throws Exception {
        // No grantStorage() here, unlike the other tests.
        settings(false, true);
        waTimes().edit().putLong("waLatestFile", STORED).commit();
        StatusFiles.status(WHATSAPP, "new.jpg", STORED + 1000);
        start(null);
        assertFalse(StatusFiles.file(SAVED, "new.jpg").exists());
        assertEquals(0, notifications().size());
    }

    /**
     * Both settings off: nothing is saved or notified and the service stops itself. Auto Save
     * turned on later takes effect when the main screen resumes, without a restart.
     */
    @Test
    public void bothSettingsOffStopsServiceUntilTurnedOn() throws Exception {
        StatusFiles.grantStorage();
        settings(false, false);
        StatusFiles.status(WHATSAPP, "old.jpg", STORED);
        StatusFiles.inlineTasks();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        StatusFiles.status(WHATSAPP, "new.jpg", STORED + 1000);
        NotificationService service = start(shadowOf(main.get()).getNextStartedService());
        // With both settings off the service stops itself at once.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(StatusFiles.file(SAVED, "new.jpg").exists());
        assertEquals(0, notifications().size());

        settings(false, true);
        // Pausing and resuming MainActivity starts the service again with the new setting; no app
        // restart is needed.
        main.pause().resume();
        Intent restarted = shadowOf(main.get()).getNextStartedService();
        assertEquals(NotificationService.class.getName(), restarted.getComponent().getClassName());
        start(restarted);
        // Seeded after the restarted service is running; a .3gp file counts as a video and is
        // picked up by a later check within the sixty seconds.
        StatusFiles.status(WHATSAPP, "party.3gp", STORED + 2000);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(StatusFiles.file(SAVED, "party.3gp").isFile());
    }

    /** A newer status is notified; opening its screen records the time and clears it. */
    @Test
    public void newStatusNotifiedUntilScreenOpened() throws Exception {
        StatusFiles.grantStorage();
        // Notify on and auto-save off: the service tells the user but copies nothing.
        settings(true, false);
        waTimes().edit().putLong("waLatestFile", STORED).commit();
        StatusFiles.status(WHATSAPP, "new.jpg", STORED + 1000);
        start(null);
        Notification n = notifications().getNotification(1);
        assertEquals("New Status", shadowOf(n).getContentTitle().toString());
        assertEquals("New WhatsApp status available", shadowOf(n).getContentText().toString());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Opening the main screen records STORED+1000 and cancels the notification.
        openMain();
        assertEquals(0, notifications().size());
        assertEquals(STORED + 1000, waTimes().getLong("waLatestFile", 0));
        // The status is no longer newer than the stored time, so a second run posts nothing.
        start(null);
        assertEquals(0, notifications().size());
        assertFalse(StatusFiles.file(SAVED, "new.jpg").exists());
    }
}
