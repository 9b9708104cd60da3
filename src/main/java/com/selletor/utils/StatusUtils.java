/*
 * File and environment helpers for saving statuses. They find the newest file in a folder,
 * classify files as image or video by extension, and copy a file into a StorySaver folder on
 * external storage, where the media scanner is asked to index it. They also check installed
 * packages, permissions and running services. Several methods read a static Context that only the
 * constructor sets. An instance must therefore exist before isWhatsAppBusinessInstalled,
 * isGbWhatsAppInstalled, isServiceRunning or saveStatus is called, and each later construction
 * replaces that context for all callers.
 */
package com.selletor.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;
import com.selletor.gsmarea.stock.core.Splash;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class StatusUtils {

    private static Context context;

    public StatusUtils(Context ctx) {
        context = ctx;
    }

    /**
     * Returns null for a folder that is missing, unreadable or empty. Otherwise a linear scan
     * keeps the newest file, and only a strictly newer time replaces the current pick. For
     * example, times 5, 9, 9 pick the second file.
     */
    public static File getLatestFile(String path) {
        File directory = new File(path);

        File[] files = directory.listFiles();
        if (files == null || files.length == 0) {
            return null;
        }

        File lastModifiedFile = files[0];
        for (int i = 1; i < files.length; i++) {
            if (lastModifiedFile.lastModified() < files[i].lastModified()) {
                lastModifiedFile = files[i];
            }
        }
        return lastModifiedFile;
    }

    public static void removeAdView(ViewGroup nativeAdLayout, AdView mAdView) {
        nativeAdLayout.removeView(mAdView);
    }

    public static void copyFile(File sourceFile, File destFile) throws IOException {
        // Missing parent folders are created first so that the output stream can open the
        // destination.
        if (!destFile.getParentFile().exists())
            destFile.getParentFile().mkdirs();

        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        } catch (Throwable e) {
            // Errors while opening or copying are printed and swallowed. Callers see an
            // IOException only from creating the file or closing a channel.
            e.printStackTrace();
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    public static boolean isWhatsAppBusinessInstalled() {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo("com.whatsapp.w4b", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean hasStoragePermissions(AppCompatActivity activity) {
        int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permission == PackageManager.PERMISSION_GRANTED
                && writePermission == PackageManager.PERMISSION_GRANTED;

    }

    public static boolean isImageFile(File statuses) {
        // Matching is by exact lowercase suffix, so a name ending in .JPG is not treated as an
        // image.
        return statuses.getName().endsWith(".jpg") || statuses.getName().endsWith(".jpeg") || statuses.getName().endsWith(".gif") || statuses.getName().endsWith(".png");
    }

    public static boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares each running service's component class name with the fully qualified name of
        // the given class.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void openSplashScreen(AppCompatActivity activity) {
        try {
            Intent intent = new Intent(activity, Splash.class);
            // These flags clear the existing task so that Splash starts as its only activity, and
            // finish() then closes the caller.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        } catch (Throwable e) {
            // Any failure to start Splash is rethrown as NoClassDefFoundError carrying the
            // original message.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public static boolean isGbWhatsAppInstalled() {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo("com.gbwhatsapp", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isVideoFile(File statuses) {
        return statuses.getName().endsWith(".mp4") || statuses.getName().endsWith(".avi") || statuses.getName().endsWith(".mkv") || statuses.getName().endsWith(".3gp");
    }

    public static void saveStatus(File statuses) {
        try {
            // Saved files keep their original name, so saving a same-named file again overwrites
            // the earlier copy.
            String savedDirectoryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "StorySaver" + "/";
            File destFile = new File(savedDirectoryPath + statuses.getName());
            StatusUtils.copyFile(statuses, destFile);
            // On KitKat and later the file is indexed through MediaScannerConnection, while older
            // versions broadcast a scan intent for the same path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                MediaScannerConnection.scanFile(context, new String[]{savedDirectoryPath + statuses.getName()}, null, null);
            } else {
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(new File(savedDirectoryPath + statuses.getName())));
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            // The failure is only logged, so the caller gets no signal that saving failed.
            e.printStackTrace();
            Log.e("Status Saver", "" + " " + e.getMessage());
        }
    }
}
