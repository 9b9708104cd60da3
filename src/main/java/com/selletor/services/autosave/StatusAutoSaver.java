/*
 * Copies image and video statuses newer than a stored timestamp from a configured folder into a
 * StorySaver directory on external storage, posting a notification for each copy. start() runs one
 * pass: saveNewStatuses checks storage permissions, lists the folder, compares each file's
 * modification time with the time kept in SharedPreferences, builds a notification, hands it to
 * copyAndNotify, then stores a new timestamp. A static receiver, registered by the first instance
 * built, cancels the notification by id when its content intent fires. The static fields are
 * shared by every instance.
 */
package com.selletor.services.autosave;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Date;

import com.selletor.config.SaveSettings;
import com.selletor.utils.StatusUtils;
import maheshmanseta.app.statussaver.R;

public class StatusAutoSaver {

    /**
     * Holds the length of the last non-null folder listing; it is static, so all instances share
     * it.
     */
    private static int fileCount;
    private static BroadcastReceiver dismissReceiver;
    /**
     * Replaced with a new builder for every file saved, so it holds the builder of the latest
     * notification.
     */
    public static NotificationCompat.Builder notificationBuilder;
    private Notification notification;
    private Context context;
    private SaveSettings settings;
    private NotificationManager notificationManager;

    public StatusAutoSaver(Context context, NotificationManager notificationManager, SaveSettings settings) {
        this.context = context;
        this.settings = settings;
        // The new StatusUtils object is not stored; later code here calls only its static methods.
        new StatusUtils(context);
        this.notificationManager = notificationManager;
        // Registered once for the process, not once for each saver.
        if (dismissReceiver == null) {
            dismissReceiver = new NotificationDismissReceiver();
            context.getApplicationContext().registerReceiver(dismissReceiver, new IntentFilter());
        }
    }

    /**
     * Returns whether the status was copied; a failure is printed and answers false.
     */
    private boolean copyAndNotify(File src, Notification notification, int id) throws IOException {
        // The destination name is the source's name, so copying a file again overwrites the
        // earlier copy, since FileOutputStream truncates an existing file.
        String saveDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/StorySaver/";
        File dst = new File(saveDirectory + src.getName());
        FileChannel iChannel = null;
        FileChannel oChannel = null;

        try {
            if (!dst.getParentFile().exists()) {
                dst.getParentFile().mkdirs();
            }
            if (!dst.exists()) {
                dst.createNewFile();
            }
            try {
                iChannel = new FileInputStream(src).getChannel();
                oChannel = new FileOutputStream(dst).getChannel();

                // Copies iChannel.size() bytes from the source into the destination, starting at
                // its position 0.
                oChannel.transferFrom(iChannel, 0, iChannel.size());

                // Both branches ask the media scanner to index the copy so gallery apps can see
                // it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    MediaScannerConnection.scanFile(
                            context,
                            new String[] {
                                    saveDirectory + src.getName()
                            }, null, null
                    );
                } else {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(new File(saveDirectory + src.getName())));
                    context.sendBroadcast(intent);
                }
                // Posted only after the copy and scan request succeed; an exception before this
                // skips the notification.
                notificationManager.notify(id, notification);
            } finally {
                // The channels are closed in finally; an exception on close reaches the outer
                // catch and the method answers false.
                if (iChannel != null) {
                    iChannel.close();
                }
                if (oChannel != null) {
                    oChannel.close();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private static class NotificationDismissReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(intent.getExtras().getInt("notifId"));
            // Closing system dialogs collapses the notification shade after the notification is
            // tapped.
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }

    private void saveNewStatuses() {
        // Without either storage permission the pass does nothing and stores no timestamp.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        File statusFolder = new File(settings.getStatusFolderPath());
        // A plain file at the status path is deleted so a directory can be made in its place.
        if (statusFolder.isFile())
            statusFolder.delete();

        if (!statusFolder.isDirectory()) {
            statusFolder.mkdirs();
        }
        if (!statusFolder.exists()) {
            statusFolder.mkdirs();
        }
        File[] statusFiles = null;
        if (statusFolder.isDirectory()) {
            try {
                statusFiles = new File(settings.getStatusFolderPath()).listFiles();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        // With no stored time the default is now, so on a first run only files modified after this
        // moment count; existing statuses are not saved.
        long lastDate = context.getSharedPreferences(settings.getPreferenceKey(), Context.MODE_PRIVATE).getLong(settings.getPreferenceKey(), System.currentTimeMillis());
        Date lastModDate = new Date(lastDate);

        if (statusFiles != null) {
            fileCount = statusFiles.length;
        }

        // An empty folder or a failed listing ends the pass early.
        if (statusFiles == null || fileCount <= 0) {
            return;
        }

        // Once set it stays true for the rest of the pass, so later successful copies still store
        // the old lastDate.
        boolean copyFailed = false;
        for (File file : statusFiles) {
            // The comparison is strict: a file whose time equals the stored time, such as the one
            // saved last run, is skipped.
            if (new Date(file.lastModified()).compareTo(lastModDate) > 0 && (StatusUtils.isImageFile(file) || StatusUtils.isVideoFile(file))) {
                try {
                    Intent intent = new Intent(context, NotificationDismissReceiver.class);
                    // Every notification uses the same id, so each new one replaces the previous
                    // one.
                    intent.putExtra("notifId", settings.getNotificationId());

                    // The current time, cut to an int, serves as request code so each
                    // PendingIntent is distinct.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), intent, 0);

                    notificationBuilder = new NotificationCompat.Builder(context);
                    notificationBuilder.setContentText(settings.getNotificationText());
                    notificationBuilder.setContentTitle("New Status Saved (Auto Save)");
                    notificationBuilder.setContentIntent(pendingIntent);
                    notificationBuilder.setSmallIcon(settings.getNotificationIcon());
                    notificationBuilder.setAutoCancel(true);
                    notificationBuilder.setVibrate(new long[]{0, 100, 100, 100});
                    notificationBuilder.setColor(ContextCompat.getColor(context, R.color.colorAccent));
                    notification = notificationBuilder.build();
                    // With the same id reused, this keeps a replacement notification from
                    // vibrating again while the earlier one is still shown.
                    notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

                    copyFailed |= !copyAndNotify(file, notification, settings.getNotificationId());
                    // Remember the newest file's time so already saved statuses are skipped next run;
                    // after a failed copy the earlier time stays, so the next run tries again
                    long millis = copyFailed ? lastDate : StatusUtils.getLatestFile(settings.getStatusFolderPath()).lastModified();
                    context.getSharedPreferences(settings.getPreferenceKey(), Context.MODE_PRIVATE).edit().putLong(settings.getPreferenceKey(), millis).apply();
                } catch (Throwable e) {
                    // Any failure building the notification or storing the time is rethrown as an
                    // Error, ending the pass.
                    throw new NoClassDefFoundError(e.getMessage());
                }
            }
        }
    }

    /**
     * Runs the pass on the caller's thread and returns this for chaining.
     */
    public StatusAutoSaver start() {
        saveNewStatuses();
        return this;
    }
}
