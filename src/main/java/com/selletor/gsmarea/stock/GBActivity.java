/*
 * Shows the GBWhatsApp status folder as an Images tab and a Videos tab in a ViewPager, on the same
 * layout and view ids as the WhatsApp Business screen. On creation and on each pause it stores the
 * modification time of the newest file in that folder in the gbLatestFile preferences. Static
 * fields expose the screen through getInstance and the not-installed notice through getSnackbar,
 * and scrolling the pager finishes the selection action modes held in the fragments' static
 * fields.
 */
package com.selletor.gsmarea.stock;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.selletor.adapter.TabPagerAdapter;
import com.selletor.statusimages.StatusImageFragment;
import com.selletor.statusimages.VideoFragment;
import com.selletor.services.NotificationService;
import com.selletor.utils.FontUtils;
import com.selletor.utils.StatusUtils;

import java.io.File;

import maheshmanseta.app.statussaver.R;

/**
 * Shows the status images and videos of GBWhatsApp in two tabs.
 */
public class GBActivity extends AppCompatActivity {

    String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * With a storage root of /storage/emulated/0 this becomes
     * /storage/emulated/0/GBWhatsApp/Media/.Statuses.
     */
    String statusesPath = storageRoot + "/GBWhatsApp/Media/.Statuses";
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private Toolbar toolbar;
    private static GBActivity instance;
    /**
     * Shown while GBWhatsApp is not installed; the fragments dismiss it when a selection
     * starts.
     */
    private static Snackbar snackbar;

    /**
     * Images goes in first and Videos second, fixing their tab positions at 0 and 1.
     */
    private void setupViewPager(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new StatusImageFragment(), "Images");
        adapter.addFragment(new VideoFragment(), "Videos");
        viewPager.setAdapter(adapter);
    }

    public static GBActivity getInstance(){
        return instance;
    }

    /**
     * Returns the notice that GBWhatsApp is missing, or null when it is installed.
     */
    public static Snackbar getSnackbar(){
        return snackbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The business_tabs layout is reused, which is why the toolbar, pager and tab ids below
        // all start with business_.
        setContentView(R.layout.business_tabs);
        new StatusUtils(this);

        //Remember the latest status file's modification time in SharedPreferences
        File file = StatusUtils.getLatestFile(statusesPath);
        if(file != null && file.isFile()){
            // gbLatestFile is both the file name and the key; nothing is stored when the folder
            // yields no regular file, so an older value survives.
            SharedPreferences gbSP = getSharedPreferences("gbLatestFile", Context.MODE_PRIVATE);
            gbSP.edit().putLong("gbLatestFile", file.lastModified()).apply();
        }
        // Reset in onResume too; onDestroy nulls it only if no newer GBActivity has replaced it.
        instance = GBActivity.this;
        CoordinatorLayout mainContent = findViewById(R.id.coordinator);
        // Reassigned each creation, so getSnackbar returns null exactly when this creation found
        // GBWhatsApp installed.
        if(!StatusUtils.isGbWhatsAppInstalled()){
            snackbar = Snackbar.make(mainContent, "GBWhatsApp is not installed on this phone", Snackbar.LENGTH_INDEFINITE);
            snackbar.show();
        } else {
            snackbar = null;
        }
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
        // The title already on the action bar is kept and only restyled in white with the custom
        // font.
        getSupportActionBar().setTitle(FontUtils.createStyledText(GBActivity.this, getSupportActionBar().getTitle().toString(), getResources().getColor(R.color.colorWhite)));
        // Any page scroll ends an open selection action mode in either fragment.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixel) {
                // The two fragments name their mode fields differently, actionMode and
                // activeActionMode; both are static and checked for null on each of the many
                // scroll callbacks.
                if (StatusImageFragment.actionMode != null) {
                    StatusImageFragment.actionMode.finish();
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
        // No menu is inflated, so the options menu is empty and only Up reaches
        // onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Up closes the screen with finish, and true is returned for any item.
        switch(item.getItemId()){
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
        // Repeats the onCreate write on every pause, keeping the stored time in step with the
        // folder when the user leaves.
        if(file != null && file.isFile()){
            SharedPreferences gbSP = getSharedPreferences("gbLatestFile", Context.MODE_PRIVATE);
            gbSP.edit().putLong("gbLatestFile", file.lastModified()).apply();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A destroyed screen is no longer handed out by getInstance.
        if (instance == this) instance = null;
    }

    @Override
    protected void onResume() {
        instance = GBActivity.this;
        //For Clearing Foreground Notification - Start
        if (NotificationService.getBuilder() != null) {
            // Clears all of this app's notifications, but only after NotificationService has
            // created its builder.
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancelAll();
        }
        //For Clearing Foreground Notification - End
        super.onResume();
    }
}
