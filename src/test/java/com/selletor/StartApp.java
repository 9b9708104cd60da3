package com.selletor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.selletor.gsmarea.stock.core.MainActivity;
import com.selletor.gsmarea.stock.core.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;

import maheshmanseta.app.statussaver.R;

/**
 * The start command (README): launches the app from its launcher Splash as a person would, prints
 * what each screen shows and saves a PNG of it under target/screens/. Not a test; asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Relative to the working directory the run starts in.
     */
    private final File screens = new File("target/screens");

    @Test
    public void start() throws Exception {
        // The stand-in for WhatsApp: it has written the sample statuses before the app starts.
        for (File sample : new File("stubs/statuses").listFiles()) {
            File target = StatusFiles.file(StatusFiles.WHATSAPP, sample.getName());
            target.getParentFile().mkdirs();
            // Files.copy throws when the target already exists, so the emulated storage must start
            // without these files.
            Files.copy(sample.toPath(), target.toPath());
        }
        // Before Splash is built, so the status loading it leads to runs on this thread.
        StatusFiles.inlineTasks();
        // The native graphics look up their JNI classes once, on the first thread that needs them;
        // that has to be this one, as the image loader's own threads cannot find them.
        byte[] sampleBytes = Files.readAllBytes(new File("stubs/statuses/photo_a.jpg").toPath());
        Bitmap warm = BitmapFactory.decodeByteArray(sampleBytes, 0, sampleBytes.length);
        warm.copyPixelsToBuffer(ByteBuffer.allocate(warm.getByteCount()));

        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        show(splash, "splash");
        // The user taps Allow on the storage permission request.
        String[] permissions = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        int code = shadowOf(splash).getLastRequestedPermission().requestCode;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        int[] results = new int[permissions.length]; // all PERMISSION_GRANTED
        // Robolectric delivers no permission result by itself, so the answer is passed to the
        // screen directly.
        splash.onRequestPermissionsResult(code, permissions, results);
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog after the grant ends the run with its screenshot; the main screen is not
        // reached.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Splash shows a dialog: " + dialog);
            // A dialog without an owner activity is captured through the splash window.
            show(dialog.getOwnerActivity() != null ? dialog.getOwnerActivity() : splash, "splash_dialog");
            return;
        }

        // Null when Splash started nothing, and the next line then throws.
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Splash opens " + next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        settle();
        ViewPager pager = main.findViewById(R.id.viewpager);
        TabLayout tabs = main.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // False switches the page at once, without the scroll animation.
            pager.setCurrentItem(i, false);
            settle();
            GridView grid = StatusFiles.find(pager.getChildAt(i), GridView.class);
            System.out.println("Tab " + tabs.getTabAt(i).getText() + ": " + grid.getCount() + " items");
            for (int j = 0; j < grid.getCount(); j++) {
                // Grid items are absolute file paths; only the file name is printed.
                System.out.println("    " + new File((String) grid.getItemAtPosition(j)).getName());
            }
            // Example: a tab titled Images is saved as main_images.png.
            show(main, "main_" + tabs.getTabAt(i).getText().toString().toLowerCase());
        }
    }

    /** Runs the main looper and gives the image loader's threads time to finish. */
    private void settle() throws InterruptedException {
        // Ten rounds of 100 ms looper time with 100 ms real sleep, about one second of each.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // A last idle runs whatever the loader threads posted during the final sleep.
        StatusFiles.idle();
    }

    private void show(Activity activity, String name) throws Exception {
        String title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? "" + ((AppCompatActivity) activity).getSupportActionBar().getTitle() : "" + activity.getTitle();
        System.out.println("Screen " + activity.getClass().getSimpleName() + ", title: " + title);
        View root = activity.getWindow().getDecorView();
        // At least 1 by 1, as createBitmap throws on a zero width or height, as before a layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        // Robolectric draws no frames on its own: the first drawing starts the thumbnails' fade-in,
        // and the second, a moment later, shows where it has got to, as a person would see it.
        root.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        root.draw(new Canvas(bitmap));
        screens.mkdirs();
        File png = new File(screens, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("    saved " + png.getPath());
    }
}
