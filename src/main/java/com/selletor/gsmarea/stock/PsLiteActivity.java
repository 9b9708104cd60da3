/*
 * Shows saved statuses from the WhatsApp status folder inside the parallel_lite clone space as an
 * image tab and a video tab. onCreate records the newest status file's modification time and runs
 * the c_2 check on "parallel_space", showing a purchase toast and finishing when it fails. It then
 * sets up the toolbar, pager and tabs. onPause records the time again under the psLiteLatestFile
 * key, and onResume publishes this instance through getInstance and clears notifications. Swiping
 * ends any selection action mode held in the statussaver.ui fragments' static fields.
 */
package com.selletor.gsmarea.stock;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import c.a.a.a.a.c_2;

import com.google.android.material.tabs.TabLayout;
import com.selletor.adapter.TabPagerAdapter;
import com.selletor.statussaver.ui.MediaFragment;
import com.selletor.statussaver.ui.VideoFragment;
import com.selletor.services.NotificationService;
import com.selletor.utils.FontUtils;
import com.selletor.utils.StatusUtils;

import java.io.File;

import maheshmanseta.app.statussaver.R;

public class PsLiteActivity extends AppCompatActivity {

    /**
     * External storage root; statusesPath is derived from it at construction time.
     */
    String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Hidden status folder of the lite clone space; StatusUtils.getLatestFile searches it for the
     * newest entry.
     */
    String statusesPath = storageRoot + "/parallel_lite/0/WhatsApp/Media/.Statuses";
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private Toolbar toolbar;
    private c_2 licenseHelper;
    /**
     * Static handle returned by getInstance; onDestroy clears it only if it still refers to that
     * same object.
     */
    private static PsLiteActivity instance;

    /**
     * Position 0 holds MediaFragment under "Images" and position 1 holds VideoFragment under
     * "Videos", in insertion order.
     */
    private void setupViewPager(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new MediaFragment(), "Images");
        adapter.addFragment(new VideoFragment(), "Videos");
        viewPager.setAdapter(adapter);
    }

    /**
     * Returns the instance last set in onCreate or onResume; null until the first of these has
     * run, and again once that instance is destroyed.
     */
    public static PsLiteActivity getInstance(){
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.business_tabs);

        //Remember the latest status file's modification time in SharedPreferences
        File file = StatusUtils.getLatestFile(statusesPath);
        // Saves the file's last-modified time in milliseconds under key psLiteLatestFile, in a
        // preferences file of that name, kept apart from the parallel_intl screen's store. With no
        // regular newest file, the earlier value stays.
        if(file != null && file.isFile()){
            SharedPreferences psSP = getSharedPreferences("psLiteLatestFile", Context.MODE_PRIVATE);
            psSP.edit().putLong("psLiteLatestFile", file.lastModified()).apply();
        }
        instance = PsLiteActivity.this;
        licenseHelper = new c_2(this, "YOUR_BASE64_PUBLIC_KEY", null);
        // A false result from c_2's check shows the toast and finishes the screen. finish() does
        // not return early, so the view setup below still runs first.
        if(!licenseHelper.c("parallel_space")){
            Toast.makeText(this, "Please 'Unlock' Parallel Space Statuses by Purchasing!", Toast.LENGTH_SHORT).show();
            finish();
        }
        CoordinatorLayout mainContent = findViewById(R.id.coordinator);
        toolbar = findViewById(R.id.business_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        viewPager = findViewById(R.id.business_viewpager);
        setupViewPager(viewPager);
        tabLayout = findViewById(R.id.business_tabs);
        tabLayout.setupWithViewPager(viewPager);
        //Apply the custom font to the tabs and the title
        FontUtils.applyTabFont(tabLayout, getAssets());
        // Takes the action bar's current title, which must be non-null, and restyles it in white
        // with the app font.
        getSupportActionBar().setTitle(FontUtils.createStyledText(PsLiteActivity.this, getSupportActionBar().getTitle().toString(), getResources().getColor(R.color.colorWhite)));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixel) {
                // Each scroll callback ends an open multi-select in either fragment, so a
                // selection never stays open after the tab changes. activeActionMode is static and
                // shared by all instances of each fragment class.
                if (MediaFragment.activeActionMode != null) {
                    MediaFragment.activeActionMode.finish();
                }
                if (VideoFragment.activeActionMode != null) {
                    VideoFragment.activeActionMode.finish();
                }
            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no menu items; returning true only allows the menu to be displayed.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Calls e() on the c_2 object from onCreate whenever it was created.
        if(licenseHelper != null) licenseHelper.e();
        // A destroyed screen is no longer handed out by getInstance.
        if (instance == this) instance = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            // The up arrow finishes the screen; any other item also returns true, marking it
            // handled.
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        //Remember the latest status file's modification time in SharedPreferences
        File file = StatusUtils.getLatestFile(statusesPath);
        // Refreshed on every pause, so the saved time reflects the newest status when the user
        // last left this screen.
        if(file != null && file.isFile()){
            SharedPreferences psSP = getSharedPreferences("psLiteLatestFile", Context.MODE_PRIVATE);
            psSP.edit().putLong("psLiteLatestFile", file.lastModified()).apply();
        }
    }

    @Override
    protected void onResume() {
        // Reassigned on each resume so that getInstance returns whichever instance came to the
        // front last.
        instance = PsLiteActivity.this;
        //For Clearing Foreground Notification - Start
        if (NotificationService.getBuilder() != null) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancelAll();
        }
        //For Clearing Foreground Notification - End
        super.onResume();
    }
}
