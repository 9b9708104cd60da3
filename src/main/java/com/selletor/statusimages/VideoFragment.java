/*
 * Lists the video files in a fixed hidden statuses folder on external storage as a grid, and lets
 * the user play, share, save or delete them. LoadVideosTask scans the folder off the UI thread and
 * feeds each video path into a VideoAdapter; swipe-to-refresh, a successful return from the player
 * and every delete rebuild the adapter and restart that scan. Tapping an item opens VideoPlayer
 * with the adapter's name list, either directly or, under MainActivity, through an ad and a
 * playback callback registered in onAttach. Long-press starts a multi-select action mode whose
 * menu acts on the grid's checked positions, and static fields share the current action mode and
 * the saved grid scroll state across fragment instances.
 */
package com.selletor.statusimages;

import android.annotation.SuppressLint;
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
import android.view.MenuInflater;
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

import com.google.android.material.snackbar.Snackbar;
import com.selletor.adapter.VideoAdapter;
import com.selletor.gsmarea.stock.GBActivity;
import com.selletor.gsmarea.stock.core.MainActivity;
import com.selletor.gsmarea.viewers.VideoPlayer;
import com.selletor.utils.Analytics;
import com.selletor.utils.StatusUtils;
import com.selletor.utils.callbacks.PlaybackCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import maheshmanseta.app.statussaver.R;

public class VideoFragment extends Fragment {

    /**
     * Written in onPause and applied in onResume only when storage permission is held; being
     * static, it outlives a recreated fragment.
     */
    public static Parcelable savedGridState;
    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode; reloadVideos and onPause use
     * it to end any open selection before the grid changes.
     */
    public static ActionMode activeActionMode;
    /**
     * True after any check change and false only once onDestroyActionMode has finished unchecking
     * items.
     */
    public static boolean actionModeActive;
    private GridView gridView;
    private Activity activity;
    private VideoAdapter adapter;
    /**
     * Last tapped grid position, read by the PlaybackCallback registered in onAttach to choose the
     * video the player starts on.
     */
    private int selectedPosition;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * The scan feeding the current adapter; reloadVideos cancels it before starting a replacement,
     * so only one task fills the visible grid.
     */
    private LoadVideosTask loadTask;

    /**
     * Shared listener for taps on grid cells; request code 101 brings the player's result back to
     * onActivityResult.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // Under MainActivity the position is stored before the ad runs, because the
                // playback callback reads it later to open the player at this item; other hosts
                // open it at once.
                selectedPosition = position;
                if (activity instanceof MainActivity) {
                    Analytics.trackEvent("Yes", "Done");
                    ((MainActivity) activity).maybeShowAd();
                } else {
                    Intent intent = new Intent(activity, VideoPlayer.class);
                    intent.putExtra("list", adapter.getNames());
                    intent.putExtra("position", position);
                    startActivityForResult(intent, 101);
                }

            } catch (Throwable error) {
                // Any failure from the ad call or the player launch is rethrown as
                // NoClassDefFoundError carrying only the original message.
                throw new NoClassDefFoundError(error.getMessage());
            }
        }
    };

    /**
     * Must run only while the fragment's view exists, since both widgets are looked up through
     * getView(). A fresh adapter and task replace the old ones instead of clearing them in place.
     */
    private void reloadVideos() {
        if (activeActionMode != null)
            activeActionMode.finish();


        SwipeRefreshLayout ref = getView().findViewById(R.id.ref);
        GridView gridview = getView().findViewById(R.id.gridview);
        // The cancelled task stops at its next isCancelled check and publishes no more paths, and
        // it only holds the old adapter, which is no longer attached to the grid.
        loadTask.cancel(true);
        // Spinner order here is false now, then true in onPreExecute, then false again in
        // onPostExecute.
        adapter = new VideoAdapter(activity);
        gridview.setAdapter(adapter);
        loadTask = new LoadVideosTask(VideoFragment.this, ref, adapter);
        ref.setRefreshing(false);
        loadTask.execute();
    }

    /**
     * Runs after onCreate, so the activity field is already set when the adapter and task are
     * built. The first scan starts here, before any listeners are attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vimo, container, false);

        new StatusUtils(activity);

        gridView = view.findViewById(R.id.gridview);
        swipeRefresh = view.findViewById(R.id.ref);

        swipeRefresh.setColorScheme(R.color.colorAccent, R.color.colorPrimary);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadVideos();
            }
        });
        adapter = new VideoAdapter(activity);
        gridView.setAdapter(adapter);
        loadTask = new LoadVideosTask(VideoFragment.this, swipeRefresh, adapter);
        loadTask.execute();
        gridView.setOnItemClickListener(itemClickListener);
        // In this mode a long press starts the action mode below and later taps toggle items
        // instead of opening the player.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.chk_unchk:
                        // Toggles all-or-nothing: with 5 items and 3 checked, all 5 become
                        // checked; with 5 of 5 checked, all are unchecked, and the grid then ends
                        // the action mode because no item is checked.
                        if (gridView.getCount() == gridView.getCheckedItemCount()) {
                            for (int i = 0; i < gridView.getCount(); i++) {
                                gridView.setItemChecked(i, false);
                            }
                        } else {
                            for (int i = 0; i < gridView.getCount(); i++) {
                                gridView.setItemChecked(i, true);
                            }
                        }
                        return true;
                    // URIs come from FileProvider under the authority packageName + ".provider",
                    // one for each checked path.
                    case R.id.repost:
                        ArrayList<Uri> files = new ArrayList<>();
                        SparseBooleanArray checkedItems = gridView.getCheckedItemPositions();
                        // Checked positions are walked from the highest down, so the shared list
                        // is in reverse grid order: positions 1 and 4 give [4, 1].
                        for (int i = checkedItems.size() - 1; i >= 0; i--) {
                            if (checkedItems.valueAt(i)) {
                                @SuppressLint("SdCardPath")
                                File file = new File((String) gridView.getItemAtPosition(checkedItems.keyAt(i)));
                                files.add(FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file));
                            }
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                            Intent share = new Intent();
                            share.setType("video/*");

                            // Exactly one file uses ACTION_SEND with a single stream. Any other
                            // count, zero included, uses ACTION_SEND_MULTIPLE with the whole list.
                            if (files.size() == 1) {
                                share.setAction(Intent.ACTION_SEND);
                                share.putExtra(Intent.EXTRA_STREAM, files.get(0));
                            } else {
                                share.setAction(Intent.ACTION_SEND_MULTIPLE);
                                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                            }

                            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(Intent.createChooser(share, "Share Video(s) Via"));

                        } else {
                            ArrayList<Uri> fileUris = new ArrayList<>();
                            SparseBooleanArray checked = gridView.getCheckedItemPositions();
                            for (int i = checked.size() - 1; i >= 0; i--) {
                                if (checked.valueAt(i)) {
                                    @SuppressLint("SdCardPath")
                                    File file = new File((String) gridView.getItemAtPosition(checked.keyAt(i)));
                                    fileUris.add(Uri.parse("file://" + file.getAbsolutePath()));
                                }
                            }

                            Intent share = new Intent();
                            share.setType("video/*");

                            if (fileUris.size() == 1) {
                                share.setAction(Intent.ACTION_SEND);
                                share.putExtra(Intent.EXTRA_STREAM, fileUris.get(0));
                            } else {
                                share.setAction(Intent.ACTION_SEND_MULTIPLE);
                                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                            }

                            startActivity(Intent.createChooser(share, "Share Video(s) Via"));
                        }

                        return true;

                    // Copies each checked file through StatusUtils.saveStatus. The toast appears
                    // whatever those calls did.
                    case R.id.save:
                        SparseBooleanArray checked = gridView.getCheckedItemPositions();
                        for (int i = checked.size() - 1; i >= 0; i--) {
                            if (checked.valueAt(i)) {
                                String path = (String) gridView.getItemAtPosition(checked.keyAt(i));
                                File file = new File(path);
                                StatusUtils.saveStatus(file);
                            }
                        }
                        Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                        // Finishing only after the loop matters, because ending the mode unchecks
                        // every position and the loop would then find nothing.
                        mode.finish();
                        return true;

                    // A notice dialog guards deleting unless the user has opted out before. Both
                    // the preferences file and the key are named "gb_show_notice_video", and the
                    // missing key defaults to true, so the dialog shows until opted out.
                    case R.id.delete:

                        SharedPreferences gb = activity.getSharedPreferences("gb_show_notice_video", Context.MODE_PRIVATE);
                        boolean noticerun = gb.getBoolean("gb_show_notice_video", true);
                        if (noticerun) {
                            LayoutInflater inflater = LayoutInflater.from(activity);
                            @SuppressLint("InflateParams") View noticeView = inflater.inflate(R.layout.multi_delete_notice, null);
                            TextView message_tv = noticeView.findViewById(R.id.notice_text);
                            AppCompatCheckBox message_ck = noticeView.findViewById(R.id.notice_checkbox);
                            // The opt-out box always starts unticked and borrows the notice text's
                            // colour.
                            message_ck.setChecked(false);
                            message_ck.setTextColor(message_tv.getCurrentTextColor());

                            // Not cancelable, so only Yes or Nope closes the dialog, and both end
                            // the action mode.
                            new AlertDialog.Builder(activity)
                                    .setView(noticeView)
                                    .setCancelable(false)
                                    .setPositiveButton("Yes", new DeleteConfirmListener(message_ck, gb, mode))
                                    .setNegativeButton("Nope", new CancelClickListener(mode))
                                    .create()
                                    .show();


                        } else {
                            // Opt-out path: deletes at once with the same loop as
                            // DeleteConfirmListener.
                            SparseBooleanArray checked12 = gridView.getCheckedItemPositions();
                            for (int i = checked12.size() - 1; i >= 0; i--) {
                                if (checked12.valueAt(i)) {
                                    String path = (String) gridView.getItemAtPosition(checked12.keyAt(i));
                                    File file = new File(path);

                                    // Only existing regular files are touched. The adapter entry
                                    // goes even if delete returns false, and any exception is
                                    // printed and the loop moves to the next position.
                                    try {
                                        if (file.exists() && file.isFile()) {
                                            file.delete();
                                            adapter.removeItem(path);
                                        }
                                    } catch (Exception ignored) {
                                        ignored.printStackTrace();
                                    }
                                }
                            }
                            Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                            mode.finish();
                            // The mode is already finished, so reloadVideos finds no action mode
                            // and just rescans the folder.
                            reloadVideos();
                        }

                        return true;
                    default:
                        break;
                }
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Inflates the cab menu and records the mode statically so other code can finish
                // it.
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.cab, menu);
                activeActionMode = mode;
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // The static mode is reset here, so other code that reads it sees that no
                // selection is active.
                activeActionMode = null;

                // remove item-checked state
                if (adapter != null && adapter.getNames() != null && adapter.getNames().size() > 0) {
                    // Each uncheck passes through onItemCheckedStateChanged, which also clears the
                    // adapter's own mark for that position.
                    SparseBooleanArray checked = gridView.getCheckedItemPositions();
                    for (int i = checked.size() - 1; i >= 0; i--) {
                        if (checked.valueAt(i)) {
                            // valueAt is always true at this point, so with positions 2 and 5
                            // checked the events read "true KEY: 5" and then "true KEY: 2".
                            Analytics.trackEvent("Position", checked.valueAt(i) + " KEY: " + checked.keyAt(i));
                            gridView.setItemChecked(checked.keyAt(i), false);
                        }
                    }
                }
                // Reset last, since each uncheck above reports a check change that sets it again.
                actionModeActive = false;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

                // Title shows the live count, e.g. "3" after three items are checked.
                mode.setTitle("" + gridView.getCheckedItemCount());
                // The adapter keeps its own checked flags; toggling only on a mismatch means a
                // repeated report, such as position 3 checked while already marked, leaves it
                // unchanged.
                if (adapter.getCheckedStates().get(position) != checked) adapter.toggleSelection(position);
                actionModeActive = true;

                // Any snackbar GBActivity is showing is hidden as soon as the selection changes.
                Snackbar snackbar = GBActivity.getSnackbar();
                if (snackbar != null && snackbar.isShown())
                    snackbar.dismiss();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                // Returning false reports that the menu was not changed after creation.
                return false;
            }

            // Handles "Nope": ends the selection without deleting anything.
            class CancelClickListener implements DialogInterface.OnClickListener {

                private final ActionMode actionMode;

                CancelClickListener(ActionMode mode) {
                    actionMode = mode;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    actionMode.finish();
                }

            }

            // Handles "Yes": deletes the checked files, stores the opt-out if the box is ticked,
            // then ends the mode and rescans.
            class DeleteConfirmListener implements DialogInterface.OnClickListener {

                private final AppCompatCheckBox checkBox;
                private final SharedPreferences preferences;
                private final ActionMode actionMode;

                DeleteConfirmListener(AppCompatCheckBox checkBox, SharedPreferences preferences, ActionMode mode) {
                    this.checkBox = checkBox;
                    this.preferences = preferences;
                    this.actionMode = mode;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The checked positions are read while the action mode is still open;
                    // finishing it first would uncheck them all.
                    SparseBooleanArray checked = gridView.getCheckedItemPositions();
                    for (int i = checked.size() - 1; i >= 0; i--) {
                        if (checked.valueAt(i)) {
                            String item = (String) gridView.getItemAtPosition(checked.keyAt(i));
                            File file = new File(item);

                            try {
                                if (file.exists() && file.isFile()) {
                                    file.delete();
                                    adapter.removeItem(item);
                                }
                            } catch (Exception ignored) {
                                ignored.printStackTrace();
                            }
                        }
                    }
                    // The opt-out is saved only when ticked, and then later deletes skip the
                    // dialog entirely.
                    if (checkBox.isChecked()) {
                        preferences.edit().putBoolean("gb_show_notice_video", false).apply();
                    }
                    Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                    // Finishing before reloadVideos means the reload sees no open action mode.
                    actionMode.finish();
                    reloadVideos();
                }

            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK reloads the grid; the request code is not checked.
        if (resultCode == Activity.RESULT_OK)
            reloadVideos();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            ((MainActivity) context).setVideoCallback(new PlaybackCallback() {

                @Override
                public void onResult(boolean isVideo) {
                    if (isVideo) {
                        Intent i = new Intent(activity, VideoPlayer.class);
                        i.putExtra("list", adapter.getNames());
                        i.putExtra("position", selectedPosition);
                        startActivityForResult(i, 101);
                    }

                }
            });
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host comes from GBActivity.getInstance() rather than from the attached context.
        activity = GBActivity.getInstance();
    }

    @Override
    public void onPause() {
        if (activeActionMode != null)
            activeActionMode.finish();
        // Assumes onCreateView has run, since gridView is dereferenced without a check.
        VideoFragment.savedGridState = gridView.onSaveInstanceState();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        activity = GBActivity.getInstance();
        // Both calls cast the host to AppCompatActivity. Without storage permission the splash
        // screen is opened and no scroll state is restored.
        if (!StatusUtils.hasStoragePermissions((AppCompatActivity) activity)) {
            StatusUtils.openSplashScreen((AppCompatActivity) activity);
        } else {
            if (savedGridState != null && gridView != null) {
                gridView.onRestoreInstanceState(savedGridState);
            }
        }
        Log.d("", "OnResume() called GB VideoFrag");
    }

    /**
     * Scans the statuses folder in the background, delivers each video path on the UI thread and
     * notifies the grid once at the end.
     */
    public static class LoadVideosTask extends AsyncTask<Void, String, Void> {
        VideoAdapter adapter;
        SwipeRefreshLayout refreshLayout;

        public LoadVideosTask(VideoFragment videoFragment, SwipeRefreshLayout swipeRefresh, VideoAdapter adapter) {
            this.refreshLayout = swipeRefresh;
            this.adapter = adapter;
        }

        @Override
        protected Void doInBackground(Void... params) {
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/GBWhatsApp/Media/.Statuses/");
            // listFiles returns null when the folder is missing or unreadable, and then nothing is
            // added and the grid stays empty.
            File[] list = file.listFiles();
            if ((list != null) && (list.length >= 1)) {
                // NAME_COMPARATOR compares names case-sensitively, so "B.mp4" sorts before
                // "a.mp4".
                Arrays.sort(list, org.apache.commons.io.comparator.NameFileComparator.NAME_COMPARATOR);
                Log.d("", "Sorted Array");
            }
            if (list != null)
                for (File aList : list) {
                    // Only entries that StatusUtils.isVideoFile accepts are added to the grid, on the
                    // UI thread in onProgressUpdate.
                    if (StatusUtils.isVideoFile(aList))
                        publishProgress(aList.getAbsolutePath());

                    // Checked after every entry, so a cancel stops the scan within one file and
                    // onPostExecute is not run.
                    if (isCancelled())
                        return null;
                }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... paths) {
            adapter.addItem(paths[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The grid is notified once, after all paths have been added.
            adapter.notifyDataSetChanged();

            // The layout is null-checked here, though onPreExecute uses it directly.
            if (refreshLayout != null)
                if (refreshLayout.isRefreshing())
                    refreshLayout.setRefreshing(false);
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the scan, so a reused adapter starts empty and the
            // spinner shows while paths arrive.
            this.adapter.clear();

            refreshLayout.setRefreshing(true);
            super.onPreExecute();
        }

    }
}
