/*
 * Shows the WhatsApp Business status folder as an Images tab and a Videos tab, each a fragment in
 * a ViewPager. Creating the screen and pausing it both write the modification time of the newest
 * file in that folder to a private preference file. Two static fields let the fragments reach this
 * screen: getInstance returns the screen most recently created or resumed, and getSnackbar returns
 * the not-installed notice or null. Scrolling the pager finishes any selection action mode the two
 * fragments keep in their static fields.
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
import com.selletor.business.status.BusinessImageFragment;
import com.selletor.business.status.BusinessVideoFragment;
import com.selletor.services.NotificationService;
import com.selletor.utils.FontUtils;
import com.selletor.utils.StatusUtils;

import java.io.File;

import maheshmanseta.app.statussaver.R;

/**
 * Shows the status images and videos of WhatsApp Business in two tabs.
 */
public class BusinessActivity extends AppCompatActivity {

    String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * For example, a storage root of /storage/emulated/0 gives /storage/emulated/0/WhatsApp
     * Business/Media/.Statuses.
     */
    String statusesPath = storageRoot + "/WhatsApp Business/Media/.Statuses";
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private Toolbar toolbar;
    private static BusinessActivity instance;
    /**
     * Shown while WhatsApp Business is not installed; the fragments dismiss it when a selection
     * starts.
     */
    private static Snackbar snackbar;

    /**
     * Fragments are added in tab order, so position 0 is Images and position 1 is Videos.
     */
    private void setupViewPager(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new BusinessImageFragment(), "Images");
        adapter.addFragment(new BusinessVideoFragment(), "Videos");
        viewPager.setAdapter(adapter);
    }

    public static BusinessActivity getInstance(){
        return instance;
    }

    /**
     * Returns the notice that WhatsApp Business is missing, or null when it is installed.
     */
    public static Snackbar getSnackbar(){
        return snackbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.business_tabs);
        // The new object is not kept; it is built only for what its constructor does with this
        // screen, before the StatusUtils calls below.
        new StatusUtils(this);

        //Remember the latest status file's modification time in SharedPreferences
        File file = StatusUtils.getLatestFile(statusesPath);
        if(file != null && file.isFile()){
            // One string names both the preference file and the key inside it, and
            // File.lastModified gives milliseconds since the epoch; when the folder yields no
            // regular file nothing is written and the earlier value stays.
            SharedPreferences businessSP = getSharedPreferences("businessLatestFile", Context.MODE_PRIVATE);
            businessSP.edit().putLong("businessLatestFile", file.lastModified()).apply();
        }
        // Also set in onResume, so getInstance returns the screen most recently created or
        // resumed; onDestroy clears it only while it still points here.
        instance = BusinessActivity.this;
        CoordinatorLayout mainContent = findViewById(R.id.coordinator);
        // The static notice is reassigned on every creation, so a notice from an earlier screen
        // does not linger once the app is installed, and null from getSnackbar means installed.
        if(!StatusUtils.isWhatsAppBusinessInstalled()){
            snackbar = Snackbar.make(mainContent, "WhatsApp Business is not installed on this phone", Snackbar.LENGTH_INDEFINITE);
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
        // The action bar's existing title is restyled in white with the custom font rather than
        // replaced.
        getSupportActionBar().setTitle(FontUtils.createStyledText(BusinessActivity.this, getSupportActionBar().getTitle().toString(), getResources().getColor(R.color.colorWhite)));
        // Any page scroll ends an open selection action mode in either fragment.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixel) {
                // onPageScrolled is called many times per swipe; the null checks make the calls
                // with no open selection do nothing.
                if (BusinessImageFragment.activeActionMode != null) {
                    BusinessImageFragment.activeActionMode.finish();
                }
                if (BusinessVideoFragment.actionMode != null) {
                    BusinessVideoFragment.actionMode.finish();
                }
            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with nothing inflated leaves the options menu empty; the Up arrow is
        // handled in onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Up finishes this screen; every item, handled or not, is reported as consumed.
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
        // The same write as in onCreate, repeated each time the screen leaves the foreground so
        // the value matches the folder at that moment.
        if(file != null && file.isFile()){
            SharedPreferences businessSP = getSharedPreferences("businessLatestFile", Context.MODE_PRIVATE);
            businessSP.edit().putLong("businessLatestFile", file.lastModified()).apply();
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
        instance = BusinessActivity.this;
        //For Clearing Foreground Notification - Start
        if (NotificationService.getBuilder() != null) {
            // cancelAll removes every notification this app has posted, not only the status one,
            // and runs only once NotificationService has a builder.
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancelAll();
        }
        //For Clearing Foreground Notification - End
        super.onResume();
    }
}
