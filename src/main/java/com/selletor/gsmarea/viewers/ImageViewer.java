/*
 * Shows a swipeable, zoomable pager of the image files passed in the launching intent, with save,
 * set-as, repost, share and delete actions on a floating menu. Each action is a listener that
 * holds the activity and finds the image on screen through getCurrentFile, which indexes the path
 * list by the pager's current item. The adapter holds the same list object as the activity, so
 * removing a path through the adapter also shrinks imagePaths. A successful delete sets a static
 * flag, and that flag makes the activity return RESULT_OK on Back or when the last image is gone.
 * Saving can show one interstitial ad.
 */
package com.selletor.gsmarea.viewers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.selletor.ui.HackyViewPager;
import com.selletor.utils.PrefsManager;
import com.selletor.utils.StatusUtils;
import uk.co.senab.photoview.PhotoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import maheshmanseta.app.statussaver.R;

public class ImageViewer extends AppCompatActivity {
    /**
     * Initial page index, read from the "position" extra; getInt returns 0 when the key is absent.
     */
    public int position;
    private ArrayList<String> imagePaths;
    private HackyViewPager viewPager;
    private ImagePagerAdapter pagerAdapter;
    /**
     * Static, and set by the static nested DeleteConfirmListener; onCreate clears it on each
     * launch so a deletion in an earlier viewer does not carry over.
     */
    private static boolean imageDeleted;
    private FloatingActionMenu fabMenu;
    private PrefsManager adHelper;
    private InterstitialAd interstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.img);
        imageDeleted = false;

        new StatusUtils(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().hide();

        Intent in = getIntent();
        Bundle bundle = in.getExtras();
        position = bundle.getInt("position");
        // This list is handed to the adapter as the same reference, not a copy, which keeps paths
        // and pages aligned after a delete.
        imagePaths = in.getStringArrayListExtra("list");

        fabMenu = findViewById(R.id.menu);
        final FloatingActionButton save = findViewById(R.id.save);
        final FloatingActionButton wallpaper = findViewById(R.id.wall);
        final FloatingActionButton repost = findViewById(R.id.rep);
        final FloatingActionButton delete = findViewById(R.id.dlt);
        final FloatingActionButton share = findViewById(R.id.share);
        viewPager = findViewById(R.id.pager);
        pagerAdapter = new ImagePagerAdapter(this, ImageViewer.this, imagePaths);
        viewPager.setAdapter(pagerAdapter);

        // Must follow setAdapter, because the pager needs the page count before it can move to an
        // index.
        viewPager.setCurrentItem(position);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Both default to true, so the delete button shows and the menu closes after each action
        // unless the user turned these off.
        final boolean deleteFabOption = sharedPrefs.getBoolean("deleteFab", true);
        final boolean closeFabOption = sharedPrefs.getBoolean("show_hide_fab_menu", true);

        delete.setVisibility(deleteFabOption ? View.VISIBLE : View.GONE);

        // Each listener gets closeFabOption and closes the menu after its action only when it is
        // true.
        save.setOnClickListener(new SaveClickListener(this, closeFabOption));
        wallpaper.setOnClickListener(new SetAsClickListener(this, closeFabOption));
        repost.setOnClickListener(new WhatsAppClickListener(this, closeFabOption));
        delete.setOnClickListener(new DeleteClickListener(this, closeFabOption));
        share.setOnClickListener(new ShareClickListener(this, closeFabOption));

        adHelper = new PrefsManager(this);
        // The ad is requested now so SaveClickListener can show it later; isLoaded stays false
        // until loading completes.
        interstitialAd = new InterstitialAd(ImageViewer.this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed finishes the activity, or it would not
        // reach the caller.
        setResultIfDeleted();
        super.onBackPressed();
    }

    /**
     * Without a deletion no result is set, so the caller receives the default RESULT_CANCELED.
     */
    public void setResultIfDeleted() {
        if (imageDeleted) // if there is a change
        {
            setResult(RESULT_OK, new Intent()); // send a result OK
        }
    }

    /**
     * The pager index and the list stay in step because the adapter removes paths from this same
     * list.
     */
    public File getCurrentFile() {
        return new File(imagePaths.get(viewPager.getCurrentItem()));
    }

    /**
     * Builds one PhotoView per page on demand, loading the file with Glide, and removes the view
     * when the pager destroys the page.
     */
    static class ImagePagerAdapter extends PagerAdapter {
        private Context context;
        private List<String> paths;

        public ImagePagerAdapter(ImageViewer imageViewer, Context context, List<String> paths) {
            this.paths = paths;
            this.context = context;
        }

        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for every page makes the pager rebuild all pages on refresh,
            // so a removed image's view is not reused.
            return POSITION_NONE;
        }

        /**
         * Only the shared list changes here; pages update when refreshPages calls
         * notifyDataSetChanged, so DeleteConfirmListener calls both in that order.
         */
        void removeItem(int i) {
            paths.remove(i);
        }

        void refreshPages() {
            notifyDataSetChanged();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view itself is returned as the page key, which is why isViewFromObject compares
            // by identity.
            PhotoView photoView = new PhotoView(context);
            photoView.setZoomable(true);
            Glide.with(context)
                    .load(new File(paths.get(position)))
                    .into(photoView);
            container.addView(photoView);
            return photoView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * The share button onClick. Two different routines, for android 7.0 and above and below
     */
    static class ShareClickListener implements View.OnClickListener {

        private final ImageViewer viewer;
        private final boolean closeMenu;

        ShareClickListener(ImageViewer imageViewer, boolean closeMenu) {
            this.viewer = imageViewer;
            this.closeMenu = closeMenu;
        }

        @Override
        public void onClick(View view) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri contentUri = FileProvider.getUriForFile(viewer, viewer.getPackageName() + ".provider", viewer.getCurrentFile());
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("image/*");
                i.putExtra(Intent.EXTRA_STREAM, contentUri);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                viewer.startActivity(Intent.createChooser(i, "Share Image Via"));
                if (closeMenu) viewer.fabMenu.close(true);

            } else {
                Uri uri = Uri.parse("file://" + viewer.getCurrentFile().getAbsolutePath());
                Intent r = new Intent(android.content.Intent.ACTION_SEND);
                r.setType("image/*");
                r.putExtra(Intent.EXTRA_STREAM, uri);
                viewer.startActivity(Intent.createChooser(r, "Share Image Via"));
                if (closeMenu) viewer.fabMenu.close(true);
            }
        }
    }

    /**
     * The delete button. After confirmation deletes the file, removes it from the viewPager and shows a Toast Message
     */
    static class DeleteClickListener implements View.OnClickListener {
        private final ImageViewer viewer;
        private final boolean closeMenu;

        DeleteClickListener(ImageViewer imageViewer, boolean closeMenu) {
            this.viewer = imageViewer;
            this.closeMenu = closeMenu;
        }

        /**
         * Lets the static nested dialog listeners reach the viewer through their owning listener.
         */
        static ImageViewer getViewer(DeleteClickListener listener) {
            return listener.viewer;
        }

        /**
         * Only the positive button deletes; the negative button dismisses the dialog and, if
         * configured, closes the menu.
         */
        public void onClick(View v) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(viewer);
            alertDialogBuilder.setMessage("Sure to Delete this Image?");
            alertDialogBuilder.setNegativeButton("Nope", new DeleteCancelListener(this, closeMenu));
            alertDialogBuilder.setPositiveButton("Delete", new DeleteConfirmListener(this, closeMenu));
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }

        static class DeleteCancelListener implements DialogInterface.OnClickListener {
            private final DeleteClickListener owner;
            private final boolean closeMenu;

            DeleteCancelListener(DeleteClickListener deleteClickListener, boolean closeMenu) {
                this.owner = deleteClickListener;
                this.closeMenu = closeMenu;
            }

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (closeMenu) getViewer(owner).fabMenu.close(true);
            }
        }

        static class DeleteConfirmListener implements DialogInterface.OnClickListener {
            private final DeleteClickListener owner;
            private final boolean closeMenu;

            DeleteConfirmListener(DeleteClickListener owner, boolean closeMenu) {
                this.owner = owner;
                this.closeMenu = closeMenu;
            }

            public void onClick(DialogInterface dialog, int which) {
                // The file is read when Delete is pressed, so it is whichever page is current at
                // that moment.
                File file = getViewer(owner).getCurrentFile();
                // A file that could not be deleted keeps its page and is not reported as deleted.
                if (!file.delete()) {
                    Toast.makeText(getViewer(owner), "Image Not Deleted", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Set only after delete returned true, so a failed delete leaves the result
                // unchanged.
                imageDeleted = true;
                // The path is removed at the current index, then the pages are refreshed so the
                // pager follows the shorter list. Deleting the last image leaves the list empty,
                // so the viewer closes with its result.
                getViewer(owner).pagerAdapter.removeItem(getViewer(owner).viewPager.getCurrentItem());
                getViewer(owner).pagerAdapter.refreshPages();
                Toast.makeText(getViewer(owner), "Image Deleted", Toast.LENGTH_SHORT).show();
                if (closeMenu) getViewer(owner).fabMenu.close(true);
                // Removing index 1 from [a, b, c] leaves [a, c], so index 1 now names c in
                // getCurrentFile's lookup; with a single path, removing index 0 empties the list
                // and this branch runs.
                if (getViewer(owner).imagePaths.isEmpty()) {
                    getViewer(owner).setResultIfDeleted();
                    getViewer(owner).finish();
                }
            }
        }
    }

    /**
     * The WhatsApp share button.
     */
    static class WhatsAppClickListener implements View.OnClickListener {

        private final ImageViewer viewer;
        private final boolean closeMenu;

        WhatsAppClickListener(ImageViewer imageViewer, boolean closeMenu) {
            this.viewer = imageViewer;
            this.closeMenu = closeMenu;
        }

        @Override
        public void onClick(View view) {
            // setPackage limits the intent to that one package, so no chooser appears. If that app
            // is missing, startActivity throws ActivityNotFoundException, which is caught to show
            // a toast; the menu then stays open, because close comes after startActivity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri contentUri = FileProvider.getUriForFile(viewer, viewer.getPackageName() + ".provider", viewer.getCurrentFile());
                try {
                    Intent i = new Intent(android.content.Intent.ACTION_SEND);
                    i.setType("image/*");
                    i.setPackage("com.whatsapp");
                    i.putExtra(Intent.EXTRA_STREAM, contentUri);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    viewer.startActivity(i);
                    if (closeMenu) viewer.fabMenu.close(true);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(viewer, "WhatsApp Not Found on this Phone :(", Toast.LENGTH_SHORT).show();
                }

            } else {
                Uri uri = Uri.parse("file://" + viewer.getCurrentFile().getAbsolutePath());
                try {
                    Intent r = new Intent(android.content.Intent.ACTION_SEND);
                    r.setType("image/*");
                    r.setPackage("com.whatsapp");
                    r.putExtra(Intent.EXTRA_STREAM, uri);
                    viewer.startActivity(r);
                    if (closeMenu) viewer.fabMenu.close(true);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(viewer, "WhatsApp Not Found on this Phone :(", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * The set as wallpaper button
     */
    static class SetAsClickListener implements View.OnClickListener {

        private final ImageViewer viewer;
        private final boolean closeMenu;

        SetAsClickListener(ImageViewer imageViewer, boolean closeMenu) {
            this.viewer = imageViewer;
            this.closeMenu = closeMenu;
        }

        @Override
        public void onClick(View view) {
            // ACTION_ATTACH_DATA with the image's data and type lets the user pick an app to apply
            // it, for example as a wallpaper. Both branches build the same intent and differ only
            // in the URI form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri contentUri = FileProvider.getUriForFile(viewer, viewer.getApplicationContext().getPackageName() + ".provider", viewer.getCurrentFile());
                Intent r = new Intent(Intent.ACTION_ATTACH_DATA);
                r.setDataAndType(contentUri, "image/*");
                r.putExtra("mimeType", "image/*");
                // The content URI is readable only with this grant, which the chooser hands on.
                r.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                r.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                viewer.startActivity(Intent.createChooser(r, "Set as: "));
                if (closeMenu) viewer.fabMenu.close(true);
            } else {
                Uri uri = Uri.parse("file://" + viewer.getCurrentFile().getAbsolutePath());
                Intent r = new Intent(Intent.ACTION_ATTACH_DATA);
                r.setDataAndType(uri, "image/*");
                r.putExtra("mimeType", "image/*");
                r.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                viewer.startActivity(Intent.createChooser(r, "Set as: "));
                if (closeMenu) viewer.fabMenu.close(true);
            }
        }
    }

    /**
     * Save button.
     * Also may show an interstitial ad
     */

    class SaveClickListener implements View.OnClickListener {

        private final ImageViewer viewer;
        private final boolean closeMenu;

        SaveClickListener(ImageViewer imageViewer, boolean closeMenu) {
            this.viewer = imageViewer;
            this.closeMenu = closeMenu;
        }

        /**
         * This listener is an inner, non-static class, which lets it read the enclosing activity's
         * adHelper and interstitialAd directly.
         */
        @Override
        public void onClick(View view) {
            StatusUtils.saveStatus(viewer.getCurrentFile());
            Toast.makeText(viewer, "Image Saved to Gallery :)", Toast.LENGTH_SHORT).show();

            if (closeMenu) viewer.fabMenu.close(true);

            // The ad shows only when the user is not premium, the ad has finished loading and
            // isShown is false. setShown(true) runs before show, so later saves skip the ad; the
            // first save with a loaded ad shows it, and the second does not.
            if (!adHelper.isPremiumUser() && interstitialAd.isLoaded()) {
                if (!adHelper.isShown()) {
                    adHelper.setShown(true);
                    interstitialAd.show();
                }
            }
        }
    }
}
