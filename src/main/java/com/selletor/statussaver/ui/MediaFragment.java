/*
 * Shows status images from a fixed folder on external storage in a grid and lets the user open,
 * share, save or delete them. onCreateView builds a StatusImageAdapter and starts a
 * StatusLoadTask, which lists the folder on a background thread, sorts it by name and hands each
 * image path to the adapter. A tap records its position and either goes through MainActivity,
 * which was given the playback callback in onAttach, or calls that callback directly to open
 * ImageViewer. A long press starts an action mode whose menu acts on the checked grid positions.
 * Delete, pull-to-refresh and a successful viewer result all end in reloadMedia, which cancels the
 * running task and rebuilds both the adapter and the task. The public static fields hold the
 * action mode and the grid state, so every instance of this fragment shares them.
 */
package com.selletor.statussaver.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selletor.adapter.StatusImageAdapter;
import com.selletor.gsmarea.stock.PsLiteActivity;
import com.selletor.gsmarea.stock.core.MainActivity;
import com.selletor.gsmarea.viewers.ImageViewer;
import com.selletor.utils.Analytics;
import com.selletor.utils.StatusUtils;
import com.selletor.utils.callbacks.PlaybackCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import maheshmanseta.app.statussaver.R;
import org.apache.commons.io.comparator.NameFileComparator;

public class MediaFragment extends Fragment {

    /**
     * Set on every check change in the grid and cleared when the action mode ends; being static,
     * its value is shared by all instances.
     */
    public static boolean actionModeActive = false;
    /**
     * Kept so onPause and reloadMedia can close an open selection from outside the listener; null
     * while no action mode is showing.
     */
    public static ActionMode activeActionMode;
    /**
     * Grid state saved in onPause and restored in onResume once storage permission is held; being
     * static, it outlives the fragment instance that saved it.
     */
    public static Parcelable savedGridState;
    private GridView gridView;
    private SwipeRefreshLayout refreshLayout;
    private StatusImageAdapter adapter;
    /**
     * The task currently filling adapter; an AsyncTask can execute only once, so reloadMedia
     * cancels this one and creates a new one.
     */
    private StatusLoadTask loadTask;
    /**
     * Grid position of the last tapped item, read later by callback when it starts the viewer.
     */
    private int selectedPosition;
    /**
     * Host taken from PsLiteActivity.getInstance() in onCreate and onResume rather than from
     * getActivity(); used for the adapter, dialogs, toasts and the file provider.
     */
    private Activity activity;
    /**
     * Registered with MainActivity in onAttach, and called by a tap under any other host; for
     * images it opens the viewer at the last clicked position, and a RESULT_OK from request 101
     * makes onActivityResult reload the grid.
     */
    private PlaybackCallback callback = new PlaybackCallback() {
        @Override
        public void onResult(boolean isVideo) {
            if(!isVideo) {
                Intent intent = new Intent(activity, ImageViewer.class);
                intent.putExtra("position", selectedPosition);
                // The viewer receives the adapter's full name list together with the index, so
                // selectedPosition must index into that same list.
                intent.putExtra("list", adapter.getNames());
                startActivityForResult(intent, 101);
            }
        }
    };
    /**
     * The position is stored before anything else so the callback can read it later. Under
     * MainActivity the tap is logged and handed to maybeShowAd; under any other host the callback
     * runs at once with false, which opens the image viewer.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                selectedPosition = position;
                if (activity instanceof MainActivity) {
                    Analytics.trackEvent("Yes", "Done");
                    ((MainActivity) activity).maybeShowAd();
                } else {
                    callback.onResult(false);
                }
            } catch (Throwable e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
    };

    /**
     * A RESULT_OK from any request, not only the viewer's 101, reloads the grid; any other result
     * leaves it untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            reloadMedia();
        }
    }

    public MediaFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.imo, container, false);
        new StatusUtils(activity);
        gridView = rootView.findViewById(R.id.gridview);
        refreshLayout = rootView.findViewById(R.id.ref);
        // The arguments are colour resource ids, so the spinner cycles between the accent and
        // primary colours.
        refreshLayout.setColorScheme(R.color.colorAccent,
                R.color.colorPrimary);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadMedia();
            }
        });
        // The same adapter is set on the grid and passed to the task, so every path the task
        // publishes lands in the adapter the grid shows.
        adapter = new StatusImageAdapter(activity);
        gridView.setAdapter(adapter);
        loadTask = new StatusLoadTask(MediaFragment.this, refreshLayout, adapter);
        loadTask.execute();

        gridView.setOnItemClickListener(itemClickListener);

        // In multiple-modal mode a long press opens an action mode and reports each check change
        // to the listener below; while that mode is open, taps toggle checks instead of reaching
        // itemClickListener.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The title is the count of checked items, e.g. "3" after three items are
                // selected.
                mode.setTitle("" + gridView.getCheckedItemCount());
                // The adapter keeps its own checked states; it is toggled only when its state
                // differs from the grid's, so a repeated report of the same state does not flip it
                // back.
                if (adapter.getCheckedStates().get(position) != checked) adapter.toggleSelection(position);
                actionModeActive = true;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.cab, menu);
                // Stored so that onPause and reloadMedia can finish the mode from outside this
                // listener.
                activeActionMode = mode;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed after creation.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.repost: {
                        // One content URI per checked item from the app's FileProvider, whose
                        // authority is the package name plus ".provider". The sparse array is
                        // walked from its last entry, so URIs are listed in descending grid
                        // position.
                        ArrayList<Uri> mediaUris = new ArrayList<>();
                        SparseBooleanArray mediaChecked = gridView.getCheckedItemPositions();
                        for (int i = mediaChecked.size() - 1; i >= 0; i--) {
                            // The checked-positions array can hold positions mapped to false, so
                            // only entries whose value is true are taken.
                            if (mediaChecked.valueAt(i)) {
                                mediaUris.add(FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider",
                                        new File((String) gridView.getItemAtPosition(mediaChecked.keyAt(i)))));
                            }
                        }
                        //This is for pre-N devices
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            File media;
                            ArrayList<Uri> fileUris = new ArrayList<Uri>();
                            SparseBooleanArray mediaUrisChecked = gridView.getCheckedItemPositions();
                            for (int i = mediaUrisChecked.size() - 1; i >= 0; i--) {
                                if (mediaUrisChecked.valueAt(i)) {
                                    media = new File((String) gridView.getItemAtPosition(mediaUrisChecked.keyAt(i)));
                                    fileUris.add(Uri.parse("file://" + media.getAbsolutePath()));
                                }
                            }
                            Intent repost = new Intent();
                            repost.setType("image/*");
                            // One file is sent with ACTION_SEND and a single stream extra; any
                            // other count, including zero, goes out as ACTION_SEND_MULTIPLE with a
                            // list.
                            if (fileUris.size() == 1) {
                                repost.setAction(Intent.ACTION_SEND);
                                repost.putExtra(Intent.EXTRA_STREAM, fileUris.get(0));
                            } else {
                                repost.setAction(Intent.ACTION_SEND_MULTIPLE);
                                repost.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                            }

                            startActivity(Intent.createChooser(repost, "Share Image(s) Via"));


                        } else { //For N devices

                            Intent repostN = new Intent();
                            repostN.setType("image/*");
                            if (mediaUris.size() == 1) {
                                repostN.setAction(Intent.ACTION_SEND);
                                repostN.putExtra(Intent.EXTRA_STREAM, mediaUris.get(0));
                            } else {
                                repostN.setAction(Intent.ACTION_SEND_MULTIPLE);
                                repostN.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mediaUris);
                            }
                            // Only this branch adds FLAG_ACTIVITY_NEW_TASK to the share intent.
                            repostN.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(Intent.createChooser(repostN, "Share Image(s) Via"));

                        }
                        // The action mode stays open after sharing; only delete and save finish
                        // it.
                        return true;
                    }

                    case R.id.delete: {
                        LayoutInflater inflater = LayoutInflater.from(activity);
                        // The notice layout is inflated without a parent because it becomes the
                        // dialog's content; its checkbox starts unchecked and copies the notice
                        // text's colour.
                        final View dialogNoticeView = inflater.inflate(R.layout.multi_delete_notice, null);
                        final TextView saveNetices = dialogNoticeView.findViewById(R.id.notice_text);
                        final AppCompatCheckBox noticeCheckBox = dialogNoticeView.findViewById(R.id.notice_checkbox);
                        noticeCheckBox.setChecked(false);
                        noticeCheckBox.setTextColor(saveNetices.getCurrentTextColor());
                        // A single boolean in a preferences file of the same name decides whether
                        // the confirmation appears. It defaults to true, and only
                        // DeleteConfirmListener sets it to false, when its checkbox was ticked.
                        final SharedPreferences spf = activity.getSharedPreferences("psLite_show_notice_image",
                                Context.MODE_PRIVATE);
                        if (spf.getBoolean("psLite_show_notice_image", true)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            // The dialog cannot be cancelled by back or outside touches, so it
                            // closes only through one of the two button listeners, and each of
                            // them finishes the mode.
                            builder.setView(dialogNoticeView)
                                    .setCancelable(false)
                                    .setPositiveButton("Yes", new DeleteConfirmListener(noticeCheckBox, spf, mode))
                                    .setNegativeButton("Nope", new CancelClickListener(mode)).create().show();
                        } else {
                            // With the notice turned off, files are deleted at once, using the
                            // same steps as DeleteConfirmListener.onClick.
                            SparseBooleanArray sfilesChecked = gridView.getCheckedItemPositions();
                            for (int i = sfilesChecked.size() - 1; i >= 0; i--) {
                                if (sfilesChecked.valueAt(i)) {
                                    String stringSfile =
                                            (String) gridView.getItemAtPosition(sfilesChecked.keyAt(i));
                                    File sfile = new File(stringSfile);

                                    try {
                                        // Only paths that exist and are regular files are deleted
                                        // and removed from the adapter; a missing path or a
                                        // directory is skipped without a message.
                                        if (sfile.exists() && sfile.isFile()) {
                                            sfile.delete();
                                            adapter.removeItem(stringSfile);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                            // Finishing the mode unchecks the grid through onDestroyActionMode;
                            // the whole list is then read again from disk.
                            mode.finish();
                            reloadMedia();

                        }
                        return true;
                    }

                    case R.id.save: {
                        File media = null;
                        SparseBooleanArray mediaUrisChecked = gridView.getCheckedItemPositions();
                        for (int i = mediaUrisChecked.size() - 1; i >= 0; i--) {
                            if (mediaUrisChecked.valueAt(i)) {
                                media = new File((String) gridView.getItemAtPosition(mediaUrisChecked.keyAt(i)));
                                // Each checked file is passed to StatusUtils.saveStatus in
                                // descending position order; unlike delete, no reload follows.
                                StatusUtils.saveStatus(media);
                            }
                        }
                        Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                        mode.finish();
                        return true;
                    }

                    case R.id.chk_unchk: {
                        // Uncheck everything when all items are checked, otherwise check all.
                        if (gridView.getCount() == gridView.getCheckedItemCount()) {
                            // With 5 items of which all 5 are checked, every item is unchecked;
                            // with 5 items of which 3 are checked, all 5 become checked. Each call
                            // fires onItemCheckedStateChanged, which updates the title and the
                            // adapter.
                            int count = gridView.getCount();
                            for (int i = 0; i < count; i++) {
                                // Once the last item is unchecked, the list view itself ends the
                                // action mode.
                                gridView.setItemChecked(i, false);
                            }
                        } else {
                            int count = gridView.getCount();
                            for (int i = 0; i < count; i++) {
                                gridView.setItemChecked(i, true);
                            }
                        }
                        return true;
                    }
                    default:
                        // Unknown menu ids return false, so the click is not consumed here.
                        return false;

                }
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                activeActionMode = null;
                // Checks are cleared only when the adapter has names, which leaves an empty or
                // unset list alone; each checked position is logged before it is unchecked.
                if (adapter != null && adapter.getNames() != null && adapter.getNames().size() > 0) {
                    SparseBooleanArray checkedState = gridView.getCheckedItemPositions();
                    for (int i = checkedState.size() - 1; i >= 0; i--) {
                        if (checkedState.valueAt(i)) {
                            // The logged label joins the checked flag and the position, e.g. "true
                            // KEY: 4" for position 4.
                            Analytics.trackEvent("Position", checkedState.valueAt(i) + " KEY: " + checkedState.keyAt(i));
                            gridView.setItemChecked(checkedState.keyAt(i), false);
                        }
                    }
                }
                // Cleared last, since each uncheck above reports a check change that sets it.
                actionModeActive = false;
            }

            // Closes the action mode from the dialog's negative button without deleting anything;
            // finishing it clears the grid's checks through onDestroyActionMode.
            class CancelClickListener implements DialogInterface.OnClickListener {
                private final ActionMode mode;

                CancelClickListener(ActionMode mode) {
                    this.mode = mode;
                }


                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mode.finish();

                }
            }

            // Runs the deletion when the dialog's confirm button is pressed, using the checkbox,
            // notice preferences and action mode that were captured when the dialog was built.
            class DeleteConfirmListener implements DialogInterface.OnClickListener {
                private final AppCompatCheckBox checkBox;
                private final SharedPreferences prefs;
                private final ActionMode mode;

                DeleteConfirmListener(AppCompatCheckBox checkBox, SharedPreferences prefs, ActionMode mode) {
                    this.checkBox = checkBox;
                    this.prefs = prefs;
                    this.mode = mode;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    File sfile = null;
                    // Checked positions are read from the grid at the moment of confirming, not
                    // when the dialog was opened.
                    SparseBooleanArray sfilesChecked = gridView.getCheckedItemPositions();
                    for (int i = sfilesChecked.size() - 1; i >= 0; i--) {
                        if (sfilesChecked.valueAt(i)) {
                            String stringSfile =
                                    (String) gridView.getItemAtPosition(sfilesChecked.keyAt(i));
                            sfile = new File(stringSfile);

                            try {
                                if (sfile.exists() && sfile.isFile()) {
                                    sfile.delete();
                                    adapter.removeItem(stringSfile);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // A ticked box turns the notice off for later deletes; apply writes the change
                    // asynchronously.
                    if (checkBox.isChecked()) {
                        prefs.edit().putBoolean("psLite_show_notice_image", false).apply();
                    }
                    Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                    mode.finish();
                    reloadMedia();
                }
            }
        });


        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a MainActivity host receives callback; under any other host, itemClickListener
        // calls it directly.
        if (context instanceof MainActivity) {
            ((MainActivity) context).setImageCallback(callback);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity comes from PsLiteActivity's static instance, not from the context given to
        // onAttach. It must be set before onCreateView, which uses it for StatusUtils and the
        // adapter.
        this.activity = PsLiteActivity.getInstance();
    }

    @Override
    public void onPause() {
        // An open selection is closed first, so its checks are cleared before the grid state,
        // which includes check state, is saved.
        if (activeActionMode != null) {
            activeActionMode.finish();
        }
        // gridView is used without a null check, so this relies on onCreateView having run.
        savedGridState = gridView.onSaveInstanceState();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        activity = PsLiteActivity.getInstance();
        // Without storage permission, the splash screen opens instead of the grid state being
        // restored; both casts require the host to be an AppCompatActivity.
        if (!StatusUtils.hasStoragePermissions((AppCompatActivity) activity)) {
            StatusUtils.openSplashScreen((AppCompatActivity) activity);
        } else {
            // savedGridState stays null until some instance has paused, so a first resume restores
            // nothing.
            if (gridView != null && savedGridState != null) {
                gridView.onRestoreInstanceState(savedGridState);
            }
        }

        Log.d("", "OnResume() called PsLite ImageFrag");
    }

    public void reloadMedia() {
        // Any open selection is finished first, so checked positions from the old list are not
        // carried into the new one.
        if (activeActionMode != null) {
            activeActionMode.finish();
        }
        // Views are looked up again through getView() rather than the fields, so the fields set in
        // onCreateView and these locals must refer to the same layout for the load task and the
        // grid to stay in step.
        SwipeRefreshLayout refreshLayout = getView()
                .findViewById(R.id.ref);
        GridView gridView = getView()
                .findViewById(R.id.gridview);
        // The old task is cancelled with interruption allowed. Its doInBackground checks
        // isCancelled after each file, and a cancelled AsyncTask runs onCancelled instead of
        // onPostExecute.
        loadTask.cancel(true);
        // A new adapter is made rather than clearing the old one, so the cancelled task, which
        // still holds the old adapter, cannot add paths to the new one.
        adapter = new StatusImageAdapter(activity);

        gridView.setAdapter(adapter);
        loadTask = new StatusLoadTask(MediaFragment.this, refreshLayout, adapter);
        // The swipe refresh's spinner is turned off before the new task is started; its
        // onPreExecute turns it on again until loading finishes.
        refreshLayout.setRefreshing(false);
        loadTask.execute();
    }

    /**
     * Being a static nested class, it keeps no hidden reference to the fragment; the fragment
     * argument is not stored, only the refresh layout and the adapter.
     */
    public static class StatusLoadTask extends AsyncTask<Void, String, Void> {
        SwipeRefreshLayout refreshLayout;
        StatusImageAdapter adapter;

        public StatusLoadTask(MediaFragment fragment, SwipeRefreshLayout layout, StatusImageAdapter statusAdapter) {
            this.refreshLayout = layout;
            this.adapter = statusAdapter;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The folder path is fixed under external storage. listFiles returns null when the
            // folder is missing or unreadable, and then the task ends with nothing added.
            File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/parallel_lite/0/WhatsApp/Media/.Statuses");
            File[] fileNames = folder.listFiles();
            if (fileNames != null && fileNames.length >= 1) {
                // NameFileComparator.NAME_COMPARATOR compares names case-sensitively, so "B.jpg"
                // sorts before "a.jpg".
                Arrays.sort(fileNames, NameFileComparator.NAME_COMPARATOR);
            }
            if (fileNames != null) {
                for (File file : fileNames) {
                    // Only image files are published, one path per call, so the adapter receives
                    // them one at a time on the main thread in name order.
                    if (StatusUtils.isImageFile(file)) {
                        publishProgress(file.getAbsolutePath());

                    }
                    // Cancellation is checked after every file, so a cancel from reloadMedia stops
                    // the listing within one more entry.
                    if (this.isCancelled()) {
                        return null;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... paths) {
            // Each update carries exactly one path; this runs on the main thread, where changing
            // the adapter is allowed.
            adapter.addItem(paths[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Items are added in onProgressUpdate without notifying, so this single notify is what
            // makes the grid show the loaded list.
            adapter.notifyDataSetChanged();
            // The spinner is stopped only if it is still showing.
            if (refreshLayout != null && refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground: the adapter is emptied so each run
            // starts from nothing, and the spinner shows until onPostExecute.
            adapter.clear();
            refreshLayout.setRefreshing(true);
            super.onPreExecute();
        }
    }
}
