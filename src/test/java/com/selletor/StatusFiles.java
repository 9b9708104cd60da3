package com.selletor;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Test helper: status files in the emulated storage, the storage grant a user gives, and a main
 * looper run to the end with the status-loading tasks run in line.
 */
public final class StatusFiles {

    /**
     * Folders are relative to the external storage root, the same paths NotificationService
     * watches.
     */
    public static final String WHATSAPP = "WhatsApp/Media/.Statuses";
    public static final String BUSINESS = "WhatsApp Business/Media/.Statuses";
    public static final String GB = "GBWhatsApp/Media/.Statuses";
    public static final String PARALLEL = "parallel_intl/0/WhatsApp/Media/.Statuses";
    public static final String SAVED = "StorySaver";

    private StatusFiles() {
    }

    /**
     * The storage root is read on every call, so paths follow the storage folder of the current
     * test.
     */
    public static File file(String folder, String name) {
        return new File(new File(Environment.getExternalStorageDirectory(), folder), name);
    }

    /** Writes a small status file whose modification time is the given one. */
    public static File status(String folder, String name, long modified) throws IOException {
        File file = file(folder, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The name as content keeps each file non-empty and different from the others.
            out.write(name.getBytes());
        }
        // Set after the file is closed, since writing would move the modification time to now.
        file.setLastModified(modified);
        return file;
    }

    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * FileProvider keeps its storage roots for the whole run while each test gets a new storage
     * folder; call before a test shares a file.
     */
    public static void clearFileProviderCache() throws Exception {
        // Reflection on a private static field; clearing it makes FileProvider read the current
        // storage roots again.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Runs AsyncTasks on the calling thread from now on; call before the screen is built. */
    public static void inlineTasks() {
        // Runnable::run executes each task at once on the thread that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Static and shared across tests; holdTasks empties it before queuing.
     */
    private static final List<Runnable> held = new ArrayList<>();

    /** Holds AsyncTasks back until loadInBackground; call before the screen is built. */
    public static void holdTasks() {
        held.clear();
        // Tasks are only queued here, and run once loadInBackground is called.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
    }

    /**
     * Runs the held status loads each on a thread of its own, as the pool would, and checks that
     * they left both grids' adapters to the main thread, which gets the rows at the idle that
     * follows. Later tasks run in line.
     */
    public static void loadInBackground(ViewPager pager) throws InterruptedException {
        // In line first, so anything the held tasks or later code start runs at once.
        inlineTasks();
        for (Runnable task : held) {
            Thread thread = new Thread(task);
            thread.start();
            // Joined one at a time, so the tasks never overlap and run in the order they were
            // queued.
            thread.join();
        }
        // Tabs 0 and 1 are the image and video grids; a count still 0 shows no adapter was filled
        // off the main thread.
        for (int tab = 0; tab < 2; tab++) {
            assertEquals(0, find(pager.getChildAt(tab), GridView.class).getAdapter().getCount());
        }
        // The idle delivers the loaded rows to both grids.
        idle();
    }

    /** Taps a grid item and checks that the given viewer started at it, over the grid's list. */
    public static void tapOpens(Activity host, GridView grid, int position, Class<? extends Activity> viewer) {
        // The listener here needs only the position, so view and id are null and 0.
        grid.performItemClick(null, position, 0);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(viewer.getName(), started.getComponent().getClassName());
        // -1 as default, so a missing position extra fails the check.
        assertEquals(position, started.getIntExtra("position", -1));
        // The list handed on must hold the tapped item at the same position.
        assertEquals(grid.getItemAtPosition(position), ((List<?>) started.getSerializableExtra("list")).get(position));
    }

    /** The first view of the given class in the tree, depth first. */
    public static <T extends View> T find(View root, Class<T> type) {
        // The root itself counts; null when nothing in the tree matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
