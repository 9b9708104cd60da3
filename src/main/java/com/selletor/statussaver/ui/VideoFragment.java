/*
 * Lists the video files found in one fixed status folder on external storage as a grid, opens a
 * tapped one in VideoPlayer, and offers a multi-select action bar to share, save, delete or check
 * all. ReloadTask scans the folder on a background thread and feeds each video path into the
 * current VideoAdapter. reloadFiles cancels that task, installs a fresh adapter and starts a new
 * scan; it runs after swipe-to-refresh, after a delete, and after an OK result from the player.
 * Static fields hold the open action mode, the multi-select flag and the saved grid state across
 * instances, and onPause and onResume use them. The Activity used throughout comes from
 * PsLiteActivity.getInstance(), not getActivity().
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selletor.adapter.VideoAdapter;
import com.selletor.gsmarea.stock.PsLiteActivity;
import com.selletor.gsmarea.stock.core.MainActivity;
import com.selletor.gsmarea.viewers.VideoPlayer;
import com.selletor.utils.Analytics;
import com.selletor.utils.StatusUtils;
import com.selletor.utils.callbacks.PlaybackCallback;

import maheshmanseta.app.statussaver.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class VideoFragment extends Fragment {

    /**
     * Static, so shared by every VideoFragment instance; written in onPause and restored in
     * onResume only when the grid exists and storage permission is held.
     */
    public static Parcelable savedGridState;
    /**
     * Set true on every check change and false at the end of onDestroyActionMode; nothing in this
     * class reads it.
     */
    public static boolean multiSelectActive;
    /**
     * Non-null from onCreateActionMode until onDestroyActionMode; reloadFiles and onPause finish
     * it, so no mode stays open over an adapter that is being replaced.
     */
    public static ActionMode activeActionMode;
    private Activity activity;
    private GridView gridView;
    /**
     * Written on each tap and read later by the MainActivity callback, so it indexes whichever
     * adapter is current when that callback fires.
     */
    private int selectedPosition;
    private VideoAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * The one scan in flight; reloadFiles cancels it before it is replaced.
     */
    private ReloadTask reloadTask;
    /**
     * Under MainActivity a tap does not open the player directly. The player starts only when
     * MainActivity answers through the callback set in onAttach, which reads selectedPosition.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Remember which item to open once MainActivity calls back; other hosts open it now
            selectedPosition = position;
            if (activity instanceof MainActivity) {
                Analytics.trackEvent("Yes", "Done");
                ((MainActivity) activity).maybeShowAd();
            } else {
                // The player gets the whole name list plus an index; request code 101 brings its
                // result back to onActivityResult, which reloads on RESULT_OK.
                Intent intent = new Intent(activity, VideoPlayer.class);
                intent.putExtra("list", adapter.getNames());
                intent.putExtra("position", position);
                startActivityForResult(intent, 101);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every Toast, dialog, intent and adapter in this fragment uses this reference, which
        // onResume fetches again.
        activity = PsLiteActivity.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.vimo, container, false);
        // The new instance is not kept; only its construction with activity happens here.
        new StatusUtils(activity);
        gridView = v.findViewById(R.id.gridview);
        swipeRefresh = v.findViewById(R.id.ref);
        swipeRefresh.setColorScheme(R.color.colorAccent,
                R.color.colorPrimary);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                reloadFiles();
            }
        });
        // Initial load: the same steps as reloadFiles, except that no earlier task needs
        // cancelling.
        adapter = new VideoAdapter(activity);
        gridView.setAdapter(adapter);
        reloadTask = new ReloadTask(this, swipeRefresh, adapter);
        reloadTask.execute();
        gridView.setOnItemClickListener(itemClickListener);
        // In modal mode a long press opens the action mode handled by the listener below, while
        // plain taps still reach itemClickListener.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            // Backs the "Nope" button: it ends the action mode without deleting anything.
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


            // Backs the "Yes" button, carrying the dialog's checkbox, the preferences and the mode
            // so it can delete the checked files and optionally switch off the notice.
            class ConfirmDeleteListener implements DialogInterface.OnClickListener {

                private final AppCompatCheckBox checkBox;

                private final SharedPreferences preferences;

                private final ActionMode mode;

                ConfirmDeleteListener(AppCompatCheckBox checkBox,
                                      SharedPreferences preferences,
                                      ActionMode mode) {
                    this.checkBox = checkBox;
                    this.preferences = preferences;
                    this.mode = mode;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final SparseBooleanArray checked = gridView.getCheckedItemPositions();
                    // SparseBooleanArray keys are in ascending order, so this walks from the
                    // highest checked position down, and a removal can only shift positions
                    // already handled.
                    for (int i = checked.size() - 1; i >= 0; i--) {
                        if (checked.valueAt(i)) {
                            final String filePath = (String) gridView.getItemAtPosition(checked.keyAt(i));
                            File file = new File(filePath);
                            try {
                                // Only existing regular files are touched; delete()'s boolean
                                // result is not consulted, so removeItem runs whenever the file
                                // existed.
                                if (file.exists() && file.isFile()) {
                                    file.delete();
                                    adapter.removeItem(filePath);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Storing false under this key makes later deletes take the branch without the
                    // dialog.
                    if (checkBox.isChecked()) {
                        preferences.edit().putBoolean("psLite_show_notice_video", false).apply();
                    }
                    Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                    // Finishing first makes onDestroyActionMode null activeActionMode, so
                    // reloadFiles does not finish the same mode again.
                    mode.finish();
                    reloadFiles();
                }

            }


            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int i, long l, boolean b) {
                // The title is just the checked count, for example "3".
                actionMode.setTitle("" + gridView.getCheckedItemCount());
                // The adapter keeps its own checked states; it is toggled only when it disagrees
                // with b, so a repeated event for the same state does not flip it back.
                if (adapter.getCheckedStates().get(i) != b) adapter.toggleSelection(i);
                multiSelectActive = true;
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                MenuInflater inflater = actionMode.getMenuInflater();
                inflater.inflate(R.menu.cab, menu);
                activeActionMode = actionMode;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // False tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                switch (menuItem.getItemId()) {

                    case R.id.repost:
                        ArrayList<Uri> uris = new ArrayList<>();
                        // Positions are read highest first, so the URIs come out in reverse grid
                        // order.
                        SparseBooleanArray checkedForShare = gridView.getCheckedItemPositions();
                        for (int i = checkedForShare.size() - 1; i >= 0; i--) {
                            if (checkedForShare.valueAt(i)) {
                                String filePath = (String) gridView.getItemAtPosition(checkedForShare.keyAt(i));
                                File mediaFile = new File(filePath);
                                // Content URI built by FileProvider under the authority "<package
                                // name>.provider".
                                uris.add(FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", mediaFile));
                            }
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Intent shareIntent = new Intent();

                            shareIntent.setType("video/*");
                            // One checked video is sent with ACTION_SEND and a single
                            // EXTRA_STREAM; two or more go as ACTION_SEND_MULTIPLE with the whole
                            // list.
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
                            SparseBooleanArray checked = gridView.getCheckedItemPositions();
                            for (int i = checked.size() - 1; i >= 0; i--) {
                                if (checked.valueAt(i)) {
                                    String filePath = (String) gridView.getItemAtPosition(checked.keyAt(i));
                                    File mediaFile = new File(filePath);
                                    Uri uri = Uri.parse("file://" + mediaFile.getAbsolutePath());
                                    fileUris.add(uri);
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

                        // The mode is not finished here, so the selection stays after sharing.
                        return true;

                    case R.id.save:
                        final SparseBooleanArray posList = gridView.getCheckedItemPositions();
                        for (int i = posList.size() - 1; i >= 0; i--) {
                            if (posList.valueAt(i)) {
                                final String filePath = (String) gridView.getItemAtPosition(posList.keyAt(i));
                                File file = new File(filePath);
                                // Each checked file goes to StatusUtils.saveStatus; the Toast
                                // below shows whatever those calls did.
                                StatusUtils.saveStatus(file);
                            }
                        }
                        Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                        actionMode.finish();
                        return true;

                    case R.id.delete:
                        View dialogView = LayoutInflater.from(activity).inflate(R.layout.multi_delete_notice, null);
                        TextView message = dialogView.findViewById(R.id.notice_text);
                        AppCompatCheckBox checkBox = dialogView.findViewById(R.id.notice_checkbox);
                        checkBox.setChecked(false);
                        checkBox.setTextColor(message.getCurrentTextColor());
                        // The preferences file and the key share one name; the default of true
                        // means the first delete always asks.
                        final SharedPreferences prefs = activity.getSharedPreferences("psLite_show_notice_video", Context.MODE_PRIVATE);
                        boolean showNotice = prefs.getBoolean("psLite_show_notice_video", true);
                        if (showNotice) {
                            // Not cancelable, so only "Yes" or "Nope" can close it, and both
                            // finish the mode.
                            new AlertDialog.Builder(activity)
                                    .setCancelable(false)
                                    .setView(dialogView)
                                    .setPositiveButton("Yes", new ConfirmDeleteListener(checkBox, prefs, actionMode))
                                    .setNegativeButton("Nope", new CancelClickListener(actionMode))
                                    .create()
                                    .show();
                        } else {
                            // The same backward deletion loop as ConfirmDeleteListener, run at
                            // once because the notice was switched off.
                            final SparseBooleanArray checked = gridView.getCheckedItemPositions();
                            for (int i = checked.size() - 1; i >= 0; i--) {
                                if (checked.valueAt(i)) {
                                    final String filePath = (String) gridView.getItemAtPosition(checked.keyAt(i));
                                    File file = new File(filePath);
                                    try {
                                        if (file.exists() && file.isFile()) {
                                            file.delete();
                                            adapter.removeItem(filePath);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                            actionMode.finish();
                            reloadFiles();
                        }
                        return true;

                    case R.id.chk_unchk:
                        int count = gridView.getCount();
                        // Toggles all: if every item is checked, all are unchecked; otherwise all
                        // are checked. With 5 items and 3 checked, one press checks all 5 and the
                        // next clears them, and a modal grid ends its action mode once no item is
                        // checked.
                        if (count == gridView.getCheckedItemCount()) {
                            for (int i = 0; i < count; i++) {
                                gridView.setItemChecked(i, false);
                            }
                        } else {
                            for (int i = 0; i < count; i++) {
                                gridView.setItemChecked(i, true);
                            }
                        }
                        return true;

                    default:
                        return false;

                }
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                // The mode is reset before anything else, so other code sees that none is open.
                activeActionMode = null;
                // Logs each checked position to Analytics and unchecks it, so the grid returns
                // with no selection; the loop is skipped when the adapter has no names.
                if (adapter != null && adapter.getNames() != null && adapter.getNames().size() > 0) {
                    final SparseBooleanArray checked = gridView.getCheckedItemPositions();
                    for (int i = checked.size() - 1; i >= 0; i--) {
                        if (checked.valueAt(i)) {
                            com.selletor.utils.Analytics.trackEvent("Position", "" + checked.valueAt(i) + " KEY: " + checked.keyAt(i));
                            gridView.setItemChecked(checked.keyAt(i), false);
                        }
                    }
                }
                // Cleared last, since each uncheck above reports a check change that sets it.
                multiSelectActive = false;
            }
        });
        return v;
    }

    /**
     * Needs the fragment's view to exist, because the grid and refresh layout are looked up again
     * through getView().
     */
    private void reloadFiles() {
        if (activeActionMode != null) {
            activeActionMode.finish();
        }
        SwipeRefreshLayout refresh = getView().findViewById(R.id.ref);
        GridView grid = getView().findViewById(R.id.gridview);
        // The old task keeps its own adapter, so any update it still delivers lands in the
        // discarded adapter, not the new one.
        reloadTask.cancel(true);
        adapter = new VideoAdapter(activity);
        grid.setAdapter(adapter);
        reloadTask = new ReloadTask(this, refresh, adapter);
        // execute() runs onPreExecute on this thread at once, which turns the spinner back on
        // until the new scan finishes.
        refresh.setRefreshing(false);
        reloadTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked; any RESULT_OK reloads the list.
        if (resultCode == Activity.RESULT_OK) {
            reloadFiles();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered only when the host is MainActivity: onResult(true) opens the player at
        // selectedPosition with the current adapter's names, and false does nothing.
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
    public void onPause() {
        if (activeActionMode != null) {
            activeActionMode.finish();
        }
        // Saved after the mode is finished, so the stored state is taken once the selection is
        // cleared.
        savedGridState = gridView.onSaveInstanceState();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        activity = PsLiteActivity.getInstance();
        // Casts the instance to AppCompatActivity; without storage permission the splash screen
        // opens and the saved grid state is not restored.
        if (!StatusUtils.hasStoragePermissions((androidx.appcompat.app.AppCompatActivity) activity)) {
            StatusUtils.openSplashScreen((androidx.appcompat.app.AppCompatActivity) activity);
        } else {
            if (gridView != null && savedGridState != null) {
                gridView.onRestoreInstanceState(savedGridState);
            }
        }
        Log.d("", "OnResume() called PsLite VideoFrag");
    }

    /**
     * Static nested task that keeps only the adapter and refresh layout; the fragment argument is
     * accepted but not stored.
     */
    public static class ReloadTask extends AsyncTask<Void, String, Void> {

        VideoAdapter adapter;
        SwipeRefreshLayout refreshLayout;

        public ReloadTask(VideoFragment fragment, SwipeRefreshLayout refreshLayout, VideoAdapter adapter) {
            super();
            this.refreshLayout = refreshLayout;
            this.adapter = adapter;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A fixed path under the external storage root; listFiles() returns null when the
            // folder is missing or unreadable, and then nothing is published, so the adapter stays
            // empty.
            File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/parallel_lite/0/WhatsApp/Media/.Statuses");
            File files[] = f.listFiles();
            if (files != null && files.length >= 1) {
                // Sorted ascending by file name with the commons-io name comparator before
                // anything is published, so items arrive in name order.
                Arrays.sort(files, org.apache.commons.io.comparator.NameFileComparator.NAME_COMPARATOR);
                Log.d("", "Sorted Array");
            }
            if (files != null) {
                for (File file : files) {
                    // Only files accepted by isVideoFile are published, one path per call, each
                    // delivered on the main thread to onProgressUpdate.
                    if (StatusUtils.isVideoFile(file)){
                        publishProgress(file.getAbsolutePath());
                    }
                    // Checked after each file, so a cancel from reloadFiles stops the old scan
                    // between files.
                    if (isCancelled()) {
                        return null;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... paths) {
            // Appends one path per update; the adapter is not notified here.
            adapter.addItem(paths[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Items added in onProgressUpdate are only shown once this runs on the main thread.
            adapter.notifyDataSetChanged();
            // A cancelled task never reaches this, and the next task's run switches the spinner
            // off instead.
            if (refreshLayout != null && refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            super.onPostExecute(result);
        }


        @Override
        protected void onPreExecute() {
            // Runs on the calling thread before any background work, so the adapter is empty
            // before the first path arrives and the spinner shows during the scan.
            adapter.clear();
            refreshLayout.setRefreshing(true);
            super.onPreExecute();
        }
    }

}
