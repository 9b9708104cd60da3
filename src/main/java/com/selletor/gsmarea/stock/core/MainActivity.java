package com.selletor.gsmarea.stock.core;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import c.a.a.a.a.c_2;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.tabs.TabLayout;
import com.selletor.adapter.TabPagerAdapter;
import com.selletor.gsmarea.stock.BusinessActivity;
import com.selletor.gsmarea.stock.GBActivity;
import com.selletor.gsmarea.stock.PsActivity;
import com.selletor.gsmarea.stock.PsLiteActivity;
import com.selletor.services.NotificationService;
import com.selletor.tabs.StatusImageFragment;
import com.selletor.tabs.VideoFragment;
import com.selletor.utils.FontUtils;
import com.selletor.utils.ParallelSpaceChecker;
import com.selletor.utils.PrefsManager;
import com.selletor.utils.StatusUtils;
import com.selletor.utils.callbacks.PlaybackCallback;

import java.io.File;

import maheshmanseta.app.statussaver.R;

/**
 * The main screen: WhatsApp status images and videos in two tabs, and a menu to the other screens.
 */
public class MainActivity extends AppCompatActivity {

    String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    String statusesPath = storageRoot + "/WhatsApp/Media/.Statuses";
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private Toolbar toolbar;
    private c_2 licenseHelper;
    private PrefsManager adHelper;
    private InterstitialAd interstitialAd;
    private PlaybackCallback imageCallback;
    private PlaybackCallback videoCallback;
    /**
     * Null until the first onCreate. Cleared in onDestroy only while it still points to this
     * screen.
     */
    private static MainActivity instance;

    /**
     * Tab order is fixed: position 0 is images, position 1 is videos.
     */
    private void setupViewPager(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new StatusImageFragment(), "Images");
        adapter.addFragment(new VideoFragment(), "Videos");
        viewPager.setAdapter(adapter);
    }

    /**
     * Returns the screen last created or resumed; callers must allow for null.
     */
    public static MainActivity getInstance(){
        return instance;
    }

    public void setImageCallback(PlaybackCallback imageCallback) {
        this.imageCallback = imageCallback;
    }

    public void setVideoCallback(PlaybackCallback videoCallback) {
        this.videoCallback = videoCallback;
    }

    /**
     * Called when a status is tapped: shows the interstitial when it is loaded and ads are allowed,
     * then lets the fragments open the status; the Videos tab being current tells them which one.
     */
    public void maybeShowAd() {
        // Uses interstitialAd and adHelper, which are set only in onCreate, so calling this
        // earlier throws. show() returns at once, so the callbacks below run while the ad is on
        // screen. This class loads the interstitial only in onCreate.
        if (interstitialAd.isLoaded() && adHelper.isAdEnabled() && !adHelper.isPremiumUser()) {
            interstitialAd.show();
        }
        // Position 1 is the Videos tab, as set in setupViewPager. Both callbacks get the same
        // flag, and each decides whether it applies to it.
        boolean isVideo = viewPager.getCurrentItem() == 1;
        if (imageCallback != null) imageCallback.onResult(isVideo);
        if (videoCallback != null) videoCallback.onResult(isVideo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        new StatusUtils(this);

        //Remember the latest status file's modification time in SharedPreferences
        File file = StatusUtils.getLatestFile(statusesPath);
        // A null or non-file result keeps the stored time. waLatestFile names both the preference
        // file and the key, and onPause writes the same pair.
        if(file != null && file.isFile()){
            SharedPreferences waSP = getSharedPreferences("waLatestFile", Context.MODE_PRIVATE);
            waSP.edit().putLong("waLatestFile", file.lastModified()).apply();
        }
        instance = MainActivity.this;
        // openParallelSpace uses this with no null check, so it must be set before the menu can be
        // used.
        licenseHelper = new c_2(this, "YOUR_BASE64_PUBLIC_KEY", null);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        viewPager = findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        //Apply the custom font to the tabs and the title
        FontUtils.applyTabFont(tabLayout, getAssets());
        // Restyles the title already in the action bar; a null title would throw.
        getSupportActionBar().setTitle(FontUtils.createStyledText(MainActivity.this, getSupportActionBar().getTitle().toString(), getResources().getColor(R.color.colorWhite)));
        // Any page scroll ends an open selection action mode in either fragment.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixel) {
                // These are the fragments of the tabs package, and both name the field actionMode;
                // null means no mode is open.
                if (StatusImageFragment.actionMode != null) {
                    StatusImageFragment.actionMode.finish();
                }
                if (VideoFragment.actionMode != null) {
                    VideoFragment.actionMode.finish();
                }
            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }
        });

        adHelper = new PrefsManager(this);
        interstitialAd = new InterstitialAd(MainActivity.this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // Loading starts here, and isLoaded stays false until it finishes, so an early tap shows
        // no interstitial.
        interstitialAd.loadAd(new AdRequest.Builder().build());
        // The banner is taken out of the layout when ads are off or the user is premium.
        LinearLayout adContainer = findViewById(R.id.adContainer);
        AdView adView = findViewById(R.id.adView);
        // Same two conditions as maybeShowAd, so the banner and the interstitial are turned off
        // together.
        if (!adHelper.isAdEnabled() || adHelper.isPremiumUser()) {
            StatusUtils.removeAdView(adContainer, adView);
        } else {
            adView.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(licenseHelper != null) licenseHelper.e();
        // A destroyed screen is no longer handed out by getInstance.
        if (instance == this) instance = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Ids not listed fall through, and true is returned for every item.
        switch(item.getItemId()){
            case R.id.business:
                startActivity(new Intent(MainActivity.this, BusinessActivity.class));
                break;
            case R.id.gb:
                startActivity(new Intent(MainActivity.this, GBActivity.class));
                break;
            case R.id.parallel_space:
                openParallelSpace(PsActivity.class);
                break;
            case R.id.parallel_lite:
                openParallelSpace(PsLiteActivity.class);
                break;
            case R.id.settings:
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                break;
            case R.id.about:
                startActivity(new Intent(MainActivity.this, AboutAppActivity.class));
                break;
        }
        return true;
    }

    /**
     * One "parallel_space" purchase opens both Parallel Space screens; without it the test runs,
     * and its Purchase button hands on to billing.
     */
    private void openParallelSpace(Class<?> screen) {
        if (licenseHelper.c("parallel_space")) {
            startActivity(new Intent(MainActivity.this, screen));
        } else {
            new ParallelSpaceChecker(MainActivity.this).showTestDialog().setPurchaseListener(new ParallelSpaceChecker.PurchaseListener() {
                @Override
                public void onPurchase(DialogInterface dialog) {
                    licenseHelper.a(MainActivity.this, "parallel_space");
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //Remember the latest status file's modification time in SharedPreferences
        File file = StatusUtils.getLatestFile(statusesPath);
        // Storing again on leaving takes in statuses that arrived while this screen was open.
        if(file != null && file.isFile()){
            SharedPreferences waSP = getSharedPreferences("waLatestFile", Context.MODE_PRIVATE);
            waSP.edit().putLong("waLatestFile", file.lastModified()).apply();
        }
    }

    @Override
    protected void onResume() {
        // Set again on resume, as another screen of this class may have taken the static slot.
        instance = MainActivity.this;
        //For Clearing Foreground Notification - Start
        if (NotificationService.getBuilder() != null) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancelAll();
        }
        //For Clearing Foreground Notification - End
        // Started on every resume, so a setting just turned on in Settings takes effect at once.
        startService(new Intent(MainActivity.this, NotificationService.class));
        super.onResume();
    }
}
