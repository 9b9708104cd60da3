package com.selletor.gsmarea.stock.core;

import static com.selletor.StatusFiles.WHATSAPP;
import static org.junit.Assert.assertEquals;

import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import com.selletor.StatusFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import maheshmanseta.app.statussaver.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsWhatsAppImagesAndVideosByName() throws Exception {
        StatusFiles.grantStorage();
        StatusFiles.inlineTasks();
        StatusFiles.status(WHATSAPP, "b.jpg", 1000);
        StatusFiles.status(WHATSAPP, "a.png", 2000);
        StatusFiles.status(WHATSAPP, "c.mp4", 3000);
        StatusFiles.status(WHATSAPP, "notes.txt", 4000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StatusFiles.idle();
        ViewPager pager = main.findViewById(R.id.viewpager);
        GridView images = StatusFiles.find(pager.getChildAt(0), GridView.class);
        assertEquals(2, images.getCount());
        assertEquals(StatusFiles.file(WHATSAPP, "a.png").getAbsolutePath(), images.getItemAtPosition(0));
        GridView videos = StatusFiles.find(pager.getChildAt(1), GridView.class);
        assertEquals(1, videos.getCount());
    }
}
