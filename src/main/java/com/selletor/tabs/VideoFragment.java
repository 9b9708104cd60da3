/*
 * Shows status videos from a fixed folder on external storage in a grid, with pull to refresh,
 * multi-select delete, share and save, and playback in a separate player. LoadVideosTask fills a
 * VideoAdapter: onPreExecute clears it, the background scan hands each video path to the UI
 * thread, and onPostExecute refreshes the grid. Each reload builds a fresh adapter and task and
 * cancels the old task. A tap records the position and defers to MainActivity, and the callback
 * registered in onAttach starts the player. The contextual menu reads both the grid's checked
 * positions and the adapter's own selection, and the open action mode is kept in a static field so
 * lifecycle steps can end it.
 */
package com.selletor.tabs;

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

import com.selletor.adapter.VideoAdapter;
import com.selletor.gsmarea.stock.core.MainActivity;
import com.selletor.gsmarea.viewers.VideoPlayer;
import com.selletor.utils.Analytics;
import com.selletor.utils.callbacks.PlaybackCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import maheshmanseta.app.statussaver.R;
import org.apache.commons.io.comparator.NameFileComparator;

public class VideoFragment extends Fragment {
    /**
     * View state of the grid, saved in onPause and restored in onResume; being static, it outlives
     * this instance and is shared by every VideoFragment.
     */
    public static Parcelable savedGridState;
    private VideoAdapter adapter;
    private GridView gridView;
    private Activity activity;
    private SwipeRefreshLayout refreshLayout;
    /**
     * The task filling the current adapter; reloadVideos cancels it before replacing it.
     */
    private LoadVideosTask loadTask;
    /**
     * Grid position of the last tapped item, read later by the playback callback to pick the
     * starting video.
     */
    private int selectedPosition;
    /**
     * Open contextual action mode, or null; set in onCreateActionMode and cleared in
     * onDestroyActionMode so reloadVideos and onPause can end an open selection.
     */
    public static ActionMode actionMode;
    /**
     * A tap does not open the player itself: it stores the position, logs an event and asks
     * MainActivity to maybe show an ad; playing happens only if MainActivity later calls the
     * callback set in onAttach.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                selectedPosition = position;
                // Outside MainActivity the tap is only recorded.
                if (!(activity instanceof MainActivity)) {
                    return;
                }
                Analytics.trackEvent("Yes", "Done");
                ((MainActivity) activity).maybeShowAd();
            } catch (Throwable e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }

    };


    public VideoFragment() {
    }




    /**
     * Rebuilds the list from disk: ends any selection, drops the old adapter and task, and starts
     * a new scan into a new adapter bound to the grid.
     */
    private void reloadVideos() {
        if (actionMode != null) {
            actionMode.finish();
        }
        SwipeRefreshLayout layout = getView().findViewById(R.id.ref);
        GridView grid = getView().findViewById(R.id.gridview);
        // A cancelled AsyncTask skips onPostExecute and posts no further progress, so the old scan
        // can no longer add paths or stop the spinner.
        loadTask.cancel(true);
        adapter = new VideoAdapter(activity);
        grid.setAdapter(adapter);
        loadTask = new LoadVideosTask(this, layout, adapter);
        // This call only clears the swipe gesture's own spinner. The new task turns its spinner on
        // in onPreExecute, which execute runs at once, and clears it again when it finishes.
        layout.setRefreshing(false);
        loadTask.execute();
    }

    /**
     * Builds the grid, attaches the first adapter and starts the first scan at once; taps go to
     * itemClickListener and long presses enter the multi-choice action mode defined below.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vimo, container, false);
        new com.selletor.utils.StatusUtils(activity);
        gridView = view.findViewById(R.id.gridview);
        refreshLayout = view.findViewById(R.id.ref);
        refreshLayout.setColorScheme(R.color.colorAccent, R.color.colorPrimary);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                VideoFragment.this.reloadVideos();
            }
        });
        adapter = new VideoAdapter(activity);
        gridView.setAdapter(adapter);
        loadTask = new LoadVideosTask(this, refreshLayout, adapter);
        loadTask.execute();
        gridView.setOnItemClickListener(itemClickListener);
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                mode.setTitle("" + gridView.getCheckedItemCount());
                // The adapter keeps a separate selection that delete and save read. It only stays
                // in step with the grid because every check change passes through this toggle; a
                // repeated report for an item already in that state, as select all gives, is skipped.
                if (adapter.getCheckedStates().get(position) != checked) adapter.toggleSelection(position);
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                SparseBooleanArray checkedItems;
                switch(item.getItemId()) {
                    case R.id.chk_unchk:
                        int index;
                        int count;
                        // Select all works as a toggle: if every cell is checked it clears them
                        // all, otherwise it checks all, so 3 checked of 5 becomes 5 of 5.
                        if (gridView.getCount() == gridView.getCheckedItemCount()) {
                            count = gridView.getCount();

                            for(index = 0; index < count; ++index) {
                                gridView.setItemChecked(index, false);
                            }
                        } else {
                            count = gridView.getCount();

                            for(index = 0; index < count; ++index) {
                                gridView.setItemChecked(index, true);
                            }
                        }

                        return true;
                    case R.id.delete:
                        // Delete first shows a notice dialog unless its checkbox was ticked
                        // earlier, which stores false under show_notice_video in a preferences
                        // file of the same name.
                        View noticeView = LayoutInflater.from(activity).inflate(R.layout.multi_delete_notice, null);
                        TextView noticeText = noticeView.findViewById(R.id.notice_text);
                        final AppCompatCheckBox noticeCheckBox = noticeView.findViewById(R.id.notice_checkbox);
                        noticeCheckBox.setChecked(false);
                        noticeCheckBox.setTextColor(noticeText.getCurrentTextColor());
                        final SharedPreferences preferences = activity.getSharedPreferences("show_notice_video", Context.MODE_PRIVATE);
                        // The dialog cannot be dismissed by back or outside taps; Yes runs
                        // DeleteConfirmListener, Nope only ends the mode.
                        if (preferences.getBoolean("show_notice_video", true)) {
                            (new AlertDialog.Builder(activity)).setView(noticeView).setCancelable(false).setPositiveButton("Yes", new DeleteConfirmListener(noticeCheckBox, preferences, mode)).setNegativeButton("Nope", new CancelClickListener(mode)).create().show();
                        } else {
                            // Same deletion as DeleteConfirmListener, without the dialog.
                            checkedItems = adapter.getCheckedStates();

                            // Keys are visited from highest to lowest, so if removeItem shifts
                            // later rows down, the positions still to be read keep pointing at the
                            // same paths.
                            for(int i = checkedItems.size() - 1; i >= 0; --i) {
                                if (checkedItems.valueAt(i)) {
                                    String path = (String)adapter.getItem(checkedItems.keyAt(i));
                                    File file = new File(path);

                                    try {
                                        // Only existing regular files are deleted and dropped from
                                        // the adapter; an exception is printed and the loop goes
                                        // on with the next selected item.
                                        if (file.exists() && file.isFile()) {
                                            file.delete();
                                            adapter.removeItem(path);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                            mode.finish();
                            // The grid is then rebuilt from disk so it matches the files that
                            // remain.
                            reloadVideos();
                        }

                        return true;
                    case R.id.repost:
                        ArrayList<Uri> uris = new ArrayList<>();
                        // Share reads the grid's own checked positions rather than the adapter
                        // selection and turns each path into a URI.
                        checkedItems = gridView.getCheckedItemPositions();

                        int position;
                        for(position = checkedItems.size() - 1; position >= 0; --position) {
                            if (checkedItems.valueAt(position)) {
                                // From Android N on, each path becomes a content URI from the
                                // FileProvider whose authority is the package name plus .provider.
                                uris.add(FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File((String)gridView.getItemAtPosition(checkedItems.keyAt(position)))));
                            }
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Intent shareIntent = new Intent();
                            shareIntent.setType("video/*");
                            // One URI goes as a single ACTION_SEND stream; any other count, zero
                            // included, goes as an ACTION_SEND_MULTIPLE list.
                            if (uris.size() == 1) {
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                            } else {
                                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                            }

                            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(Intent.createChooser(shareIntent, "Share Video(s) Via"));
                        } else {
                            // Older releases share plain file:// URIs
                            ArrayList<Uri> fileUris = new ArrayList<>();
                            checkedItems = gridView.getCheckedItemPositions();

                            for(position = checkedItems.size() - 1; position >= 0; --position) {
                                if (checkedItems.valueAt(position)) {
                                    fileUris.add(Uri.parse("file://" + (new File((String)gridView.getItemAtPosition(checkedItems.keyAt(position)))).getAbsolutePath()));
                                }
                            }

                            Intent shareIntent = new Intent();
                            shareIntent.setType("video/*");
                            if (fileUris.size() == 1) {
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUris.get(0));
                            } else {
                                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                            }

                            startActivity(Intent.createChooser(shareIntent, "Share Video(s) Via"));
                        }

                        return true;
                    case R.id.save:
                        SparseBooleanArray selected = adapter.getCheckedStates();

                        // Files are saved in descending index order. StatusUtils.saveStatus receives
                        // each selected path once.
                        for(int i = selected.size() - 1; i >= 0; --i) {
                            if (selected.valueAt(i)) {
                                com.selletor.utils.StatusUtils.saveStatus(new File((String)adapter.getItem(selected.keyAt(i))));
                            }
                        }

                        Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                        // Unlike delete, saving is not followed by a reload of the grid.
                        mode.finish();
                        return true;
                    default:
                        return false;
                }
            }

            // Returning true lets the mode start with the cab menu shown.
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.cab, menu);
                VideoFragment.actionMode = mode;
                return true;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False tells the framework the menu was not changed.
                return false;
            }

            // On exit each still-checked cell is logged and unchecked, so the next action mode
            // starts with no selection; this is skipped while the adapter has no names.
            public void onDestroyActionMode(ActionMode mode) {
                VideoFragment.actionMode = null;
                if (adapter != null && adapter.getNames() != null && adapter.getNames().size() > 0) {
                    SparseBooleanArray checkedPositions = gridView.getCheckedItemPositions();

                    for(int i =  checkedPositions.size()-1;i>=0;--i) {
                        if(checkedPositions.valueAt(i)){
                            // valueAt is always true at this point, so a checked cell at position
                            // 4 logs the text true KEY: 4.
                            Analytics.trackEvent("Position", checkedPositions.valueAt(i)+ " KEY: "+checkedPositions.keyAt(i));
                            gridView.setItemChecked(checkedPositions.keyAt(i), false);
                        }

                    }

                }

            }

            // Yes button of the delete notice: deletes the selection as the no-dialog path does,
            // then stores the opt-out if the checkbox is ticked.
            class DeleteConfirmListener implements DialogInterface.OnClickListener {
                private final AppCompatCheckBox checkBox;
                private final SharedPreferences preferences;
                private final ActionMode mode;

                DeleteConfirmListener(AppCompatCheckBox checkBox, SharedPreferences preferences, ActionMode mode) {
                    this.checkBox = checkBox;
                    this.preferences = preferences;
                    this.mode = mode;
                }

                public void onClick(DialogInterface dialog, int which) {
                    SparseBooleanArray selected = adapter.getCheckedStates();

                    for(int i = selected.size() - 1; i >= 0; --i) {
                        if (selected.valueAt(i)) {
                            String path = (String)adapter.getItem(selected.keyAt(i));
                            File file = new File(path);

                            try {
                                if (file.exists() && file.isFile()) {
                                    file.delete();
                                    adapter.removeItem(path);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Ticking the box turns the notice off for later deletes; leaving it unticked
                    // changes nothing.
                    if (checkBox.isChecked()) {
                        preferences.edit().putBoolean("show_notice_video", false).apply();
                    }

                    Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                    mode.finish();
                    reloadVideos();
                }
            }

            // Nope button: ends the action mode without deleting anything.
            class CancelClickListener implements DialogInterface.OnClickListener {
                private final ActionMode mode;

                CancelClickListener(ActionMode mode) {
                    this.mode = mode;
                }

                public void onClick(DialogInterface dialog, int which) {
                    mode.finish();
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The videos are reloaded only for a result code of RESULT_OK. This covers the player started
        // with request code 101 as well as any other request.
        if (resultCode == Activity.RESULT_OK) {
            reloadVideos();
        }

    }

    /**
     * Registers the player launch with MainActivity, using selectedPosition from the last tap and
     * the adapter's current name list; request code 101 sends the player's result to
     * onActivityResult, which reloads on RESULT_OK.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            ((MainActivity)context).setVideoCallback(new PlaybackCallback() {
                @Override
                public void onResult(boolean isVideo) {
                    if (isVideo) {
                        Intent playerIntent = new Intent(activity, VideoPlayer.class);
                        playerIntent.putExtra("list", adapter.getNames());
                        playerIntent.putExtra("position", selectedPosition);
                        startActivityForResult(playerIntent, 101);
                    }

                }
            });
        }

    }

    /**
     * The activity field is taken from MainActivity.getInstance() here and in onResume rather than
     * from the context passed to onAttach.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = MainActivity.getInstance();
    }




    /**
     * Ends any open selection, then keeps the grid state in the static field for onResume.
     */
    @Override
    public void onPause() {
        if (actionMode != null) {
            actionMode.finish();
        }

        savedGridState = gridView.onSaveInstanceState();
        super.onPause();
    }

    /**
     * Without storage permissions the splash screen is opened and the saved grid state is not
     * applied; otherwise the saved state is restored when both it and the grid exist.
     */
    @Override
    public void onResume() {
        super.onResume();
        activity = MainActivity.getInstance();
        if (!com.selletor.utils.StatusUtils.hasStoragePermissions((AppCompatActivity)activity)) {
            com.selletor.utils.StatusUtils.openSplashScreen((AppCompatActivity)activity);
        } else if (gridView != null && savedGridState != null) {
            gridView.onRestoreInstanceState(savedGridState);
        }

        Log.d("", "OnResume() called VideoFrag");
    }


    /**
     * Static and holding no fragment reference, so it keeps only the adapter and spinner it was
     * given.
     */
    public static class LoadVideosTask extends AsyncTask<Void, String, Void> {
        VideoAdapter adapter;
        SwipeRefreshLayout refreshLayout;

        public LoadVideosTask(VideoFragment fragment, SwipeRefreshLayout layout, VideoAdapter videoAdapter) {
            adapter = videoAdapter;
            refreshLayout = layout;
        }


        /**
         * listFiles returns null when the folder is missing or unreadable, which ends the scan
         * with no items. Otherwise the files are sorted by name with a case-sensitive comparison,
         * and each one StatusUtils.isVideoFile accepts is published in that order.
         */
        protected Void doInBackground(Void... params) {
            File[] files = (new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/.Statuses/")).listFiles();
            if (files != null && files.length >= 1) {
                Arrays.sort(files, NameFileComparator.NAME_COMPARATOR);
            }

            if (files != null) {
                File[] fileArray = files;
                int length = files.length;

                for(int i = 0; i < length; ++i) {
                    File file = fileArray[i];
                    if (com.selletor.utils.StatusUtils.isVideoFile(file)) {
                        // This runs on the background thread while the grid may be reading the
                        // adapter, so the path is handed to onProgressUpdate on the UI thread. The
                        // grid sees the new rows only once onPostExecute notifies it.
                        publishProgress(file.getAbsolutePath());
                    }

                    // Cancellation is checked after each file, so a scan cancelled by reloadVideos
                    // stops at the next file.
                    if (this.isCancelled()) {
                        return null;
                    }
                }
            }

            return null;
        }

        /**
         * Runs on the UI thread, with one path per publishProgress call.
         */
        protected void onProgressUpdate(String... paths) {
            adapter.addItem(paths[0]);
        }

        /**
         * The spinner is stopped only if it is still showing.
         */
        protected void onPostExecute(Void result) {
            adapter.notifyDataSetChanged();
            if (refreshLayout != null && refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }

            super.onPostExecute(result);
        }

        /**
         * Runs on the UI thread before doInBackground: empties the adapter and shows the spinner,
         * which onPostExecute turns off.
         */
        protected void onPreExecute() {
            adapter.clear();
            refreshLayout.setRefreshing(true);
            super.onPreExecute();
        }
    }
}
