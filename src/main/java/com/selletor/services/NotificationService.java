package com.selletor.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.selletor.config.SaveSettings;
import com.selletor.gsmarea.stock.BusinessActivity;
import com.selletor.gsmarea.stock.GBActivity;
import com.selletor.gsmarea.stock.PsActivity;
import com.selletor.gsmarea.stock.PsLiteActivity;
import com.selletor.gsmarea.stock.core.MainActivity;
import com.selletor.services.autosave.StatusAutoSaver;
import com.selletor.utils.StatusUtils;

import java.io.File;

import maheshmanseta.app.statussaver.R;

/**
 * Per status source, runs StatusAutoSaver when "auto_save" is on, or posts a new-status
 * notification when "notify" is on; checks again every minute and stops when both are off.
 */
public class NotificationService extends Service {

    /**
     * Static, so getBuilder reads it without a service instance; each notification posted here
     * replaces it.
     */
    private static NotificationCompat.Builder builder;
    /**
     * Checks run on the main looper, so the folder scans below run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The newest time already notified per source, so a dismissed notification is not posted
     * again for the same status.
     */
    private long[] notifiedTimes = new long[5];
    /**
     * A single Runnable instance, so removeCallbacks can cancel exactly the check that is pending.
     */
    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            checkStatuses();
        }
    };

    /**
     * Returns the builder of the last new-status notification; null until one was posted.
     */
    public static NotificationCompat.Builder getBuilder() {
        return builder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels the pending check first, so a repeated start does not leave two one-minute loops
        // running side by side.
        handler.removeCallbacks(checkRunnable);
        checkStatuses();
        // START_STICKY has the system restart the service after killing it, which runs
        // checkStatuses again.
        return START_STICKY;
    }

    private void checkStatuses() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean notify = prefs.getBoolean("notify", false);
        boolean autoSave = prefs.getBoolean("auto_save", false);
        // With both off, nothing is rescheduled, so the minute loop ends here until the service is
        // started again.
        if (!notify && !autoSave) {
            handler.removeCallbacks(checkRunnable);
            stopSelf();
            return;
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The storage root is read on every check, so the paths follow the current storage.
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The preference keys are the ones each screen records its latest-file time under.
        SaveSettings[] sources = {
                new SaveSettings(root + "/WhatsApp/Media/.Statuses", "waLatestFile", 1, "New WhatsApp status available", R.drawable.ic_notification),
                new SaveSettings(root + "/WhatsApp Business/Media/.Statuses", "businessLatestFile", 2, "New WhatsApp Business status available", R.drawable.ic_notification),
                new SaveSettings(root + "/GBWhatsApp/Media/.Statuses", "gbLatestFile", 3, "New GBWhatsApp status available", R.drawable.ic_notification),
                new SaveSettings(root + "/parallel_intl/0/WhatsApp/Media/.Statuses", "psLatestFile", 4, "New Parallel Space status available", R.drawable.ic_notification),
                new SaveSettings(root + "/parallel_lite/0/WhatsApp/Media/.Statuses", "psLiteLatestFile", 5, "New Parallel Space Lite status available", R.drawable.ic_notification)
        };
        // Same order as sources: index i pairs a source with its screen and with notifiedTimes[i],
        // whose five slots must match the five sources.
        Class<?>[] screens = {MainActivity.class, BusinessActivity.class, GBActivity.class, PsActivity.class, PsLiteActivity.class};
        for (int i = 0; i < sources.length; i++) {
            SaveSettings settings = sources[i];
            if (autoSave) {
                // A new StatusAutoSaver is started for every source on every check; this service
                // posts no notification in that mode.
                new StatusAutoSaver(this, notificationManager, settings).start();
            } else {
                File latest = StatusUtils.getLatestFile(settings.getStatusFolderPath());
                // Without a stored time the default is now, as in StatusAutoSaver, so a first run
                // does not report the statuses already there. The stored time is left to the
                // screen, which records it when opened.
                long stored = getSharedPreferences(settings.getPreferenceKey(), MODE_PRIVATE).getLong(settings.getPreferenceKey(), System.currentTimeMillis());
                // A null file, from an empty or missing folder, is skipped. Example: stored 1000
                // and notified 3000 skips a file at 2500; a file at 4000 posts and records 4000.
                if (latest != null && latest.lastModified() > Math.max(stored, notifiedTimes[i])) {
                    notifiedTimes[i] = latest.lastModified();
                    // The notification id doubles as request code, giving each source its own
                    // PendingIntent.
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, settings.getNotificationId(), new Intent(this, screens[i]), 0);
                    builder = new NotificationCompat.Builder(this)
                            .setContentTitle("New Status")
                            .setContentText(settings.getNotificationText())
                            .setSmallIcon(settings.getNotificationIcon())
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent);
                    // One id per source, so a newer status replaces that source's notification
                    // instead of adding another.
                    notificationManager.notify(settings.getNotificationId(), builder.build());
                }
            }
        }
        // Rescheduled after every check, in either mode: 60000 ms is one minute.
        handler.postDelayed(checkRunnable, 60000);
    }

    @Override
    public void onDestroy() {
        // Drops the pending check so the handler does not call into a destroyed service.
        handler.removeCallbacks(checkRunnable);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null: the service is only started, never bound.
        return null;
    }
}
