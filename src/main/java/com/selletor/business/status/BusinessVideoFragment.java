/*
 * Shows the saved status videos from a fixed statuses folder under external storage in a grid, and
 * lets the user play, save, share or delete them. A static background task lists the folder,
 * streams matching paths into a fresh VideoAdapter and turns the swipe spinner on and off around
 * the scan. A long press starts a multi-select action bar whose actions act on the grid's checked
 * positions. reloadVideos is the single refresh path: it ends any selection, cancels the running
 * scan, and rebuilds both the adapter and the task. The static action mode, selection flag and
 * grid state are shared with other classes and with later instances of this fragment.
 */
package com.selletor.business.status;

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
import com.selletor.gsmarea.stock.BusinessActivity;
import com.selletor.gsmarea.viewers.VideoPlayer;
import com.selletor.utils.Analytics;
import com.selletor.utils.StatusUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import maheshmanseta.app.statussaver.R;

public class BusinessVideoFragment extends Fragment {


    /**
     * The live multi-select action bar, or null when none is open; set in onCreateActionMode and
     * cleared in onDestroyActionMode, so onPause and reloadVideos can close it.
     */
    public static ActionMode actionMode;
    /**
     * Set on every check change and reset when the action bar closes; public and static so other
     * classes can see whether a selection is in progress.
     */
    public static boolean selectionActive;
    /**
     * Grid scroll state captured in onPause and restored in onResume; being static, it carries
     * over to a new instance of this fragment.
     */
    public static Parcelable savedGridState;
    private Activity activity;
    private VideoAdapter adapter;
    private GridView gridView;
    /**
     * Current scan; replaced on each reload, and the previous one is cancelled first so only one
     * task feeds the adapter attached to the grid.
     */
    private LoadVideosTask loadTask;
    private SwipeRefreshLayout refreshLayout;

    /**
     * A tap opens the player with the adapter's full path list plus the tapped index, so the
     * player can move between videos; request code 101 comes back through onActivityResult.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            try {
                Intent intent = new Intent(activity, VideoPlayer.class);
                ArrayList<String> names = adapter.getNames();
                intent.putExtra("list", names);
                intent.putExtra("position", position);
                startActivityForResult(intent, 101);
            }catch (Throwable throwable)
            {
                // Any failure while building or starting the player intent is rethrown as
                // NoClassDefFoundError carrying the original message.
                throw new NoClassDefFoundError(throwable.getMessage());
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return from the player triggers a full rescan of the folder.
        if (resultCode == Activity.RESULT_OK) {
            reloadVideos();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = BusinessActivity.getInstance();
    }

    @Override
    public void onPause() {
        // Closing the action bar here also clears the checked items through onDestroyActionMode
        // before the grid state is saved.
        if (actionMode != null) {
            actionMode.finish();
        }
        savedGridState = gridView.onSaveInstanceState();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        activity = BusinessActivity.getInstance();
        // Without storage permission, control passes to StatusUtils.openSplashScreen and the grid
        // state is not restored.
        if (!StatusUtils.hasStoragePermissions((AppCompatActivity) activity)) {
            StatusUtils.openSplashScreen((AppCompatActivity) activity);
        } else {
            if (gridView != null) {
                if (savedGridState != null) {
                    gridView.onRestoreInstanceState(savedGridState);
                }
            }
        }
        Log.d("", "OnResume() called Business VideoFrag");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.vimo, container, false);

        // The StatusUtils instance is built and then dropped; only the constructor call itself is
        // kept.
        new StatusUtils(activity);

        gridView = rootView.findViewById(R.id.gridview);

        refreshLayout = rootView.findViewById(R.id.ref);
        refreshLayout.setColorScheme(R.color.colorAccent,R.color.colorPrimary);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadVideos();
            }
        });

        adapter = new VideoAdapter(activity);
        gridView.setAdapter(adapter);

        // The first scan starts as soon as the view is built; its onPreExecute clears the new
        // adapter and shows the spinner.
        loadTask = new LoadVideosTask(this, refreshLayout, adapter);
        loadTask.execute();
        gridView.setOnItemClickListener(onItemClickListener);

        // Modal multiple choice means a long press checks an item and opens the action bar, after
        // which taps toggle checks instead of calling onItemClickListener.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The title shows how many items are checked, for example 3 after three long-press
                // or tap selections.
                mode.setTitle("" + gridView.getCheckedItemCount());
                // The adapter keeps its own checked states for drawing; it is toggled only when it
                // disagrees with the grid, so repeated callbacks for the same state do not flip it
                // back.
                if (adapter.getCheckedStates().get(position) != checked) adapter.toggleSelection(position);
                selectionActive = true;

                // An open snackbar on the host activity is dismissed as soon as the selection
                // changes.
                Snackbar snackbar = BusinessActivity.getSnackbar();
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.cab, menu);
                actionMode = mode;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {

                switch (item.getItemId()) {

                    case R.id.save:

                        // Checked positions are walked from the last entry down; entries whose
                        // value is false were checked once and then unchecked, so they are
                        // skipped.
                        SparseBooleanArray checked = gridView.getCheckedItemPositions();
                        for (int i = checked.size() - 1; i >= 0; i--) {
                            if (checked.valueAt(i)) {
                                File file = new File((String) gridView.getItemAtPosition(checked.keyAt(i)));
                                StatusUtils.saveStatus(file);
                            }
                        }
                        Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                        actionMode.finish();
                        break;

                    case R.id.repost:

                        ArrayList<Uri> videoUris = new ArrayList<Uri>();
                        SparseBooleanArray sharedPositions = gridView.getCheckedItemPositions();
                        for (int i = sharedPositions.size() - 1; i >= 0; i--) {
                            if (sharedPositions.valueAt(i)) {

                                // Content URIs come from the FileProvider whose authority is the
                                // package name plus ".provider"; it must be declared for that
                                // authority or this call fails.
                                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File((String) gridView.getItemAtPosition(sharedPositions.keyAt(i))));
                                videoUris.add(uri);

                            }
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Intent share = new Intent();
                            share.setType("video/*");

                            // Exactly one video uses ACTION_SEND with a single stream; any other
                            // count, including zero, uses ACTION_SEND_MULTIPLE with the list.
                            if (videoUris.size() == 1) {
                                share.setAction(Intent.ACTION_SEND);
                                share.putExtra(Intent.EXTRA_STREAM, videoUris.get(0));
                            } else {
                                share.setAction(Intent.ACTION_SEND_MULTIPLE);
                                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, videoUris);
                            }
                            // NEW_TASK lets the share target start in its own task.
                            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(Intent.createChooser(share, "Share Video(s) Via"));

                        } else {
                            // Older releases share plain file URIs
                            ArrayList<Uri> videos = new ArrayList<>();
                            SparseBooleanArray checkedFiles = gridView.getCheckedItemPositions();

                            for (int i = checkedFiles.size() - 1; i >= 0; i--) {
                                if (checkedFiles.valueAt(i)) {

                                    videos.add(Uri.parse("file://" + new File((String) gridView.getItemAtPosition(checkedFiles.keyAt(i))).getAbsolutePath()));
                                }
                            }

                            Intent share = new Intent();
                            share.setType("video/*");

                            if (videos.size() == 1) {
                                share.setAction(Intent.ACTION_SEND);
                                share.putExtra(Intent.EXTRA_STREAM, videos.get(0));
                            } else {
                                share.setAction(Intent.ACTION_SEND_MULTIPLE);
                                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, videos);
                            }
                            startActivity(Intent.createChooser(share, "Share Video(s) Via"));
                        }
                        break;

                    case R.id.delete:

                        LayoutInflater layoutInflater = LayoutInflater.from(activity);
                        final View deleteNotice = layoutInflater.inflate(R.layout.multi_delete_notice, null);
                        final TextView noticeText = deleteNotice.findViewById(R.id.notice_text);
                        final AppCompatCheckBox checkBox = deleteNotice.findViewById(R.id.notice_checkbox);
                        checkBox.setChecked(false);
                        checkBox.setTextColor(noticeText.getCurrentTextColor());

                        // The preference file and its key share the same name; the key defaults to
                        // true, so the confirmation dialog is shown until the user opts out.
                        SharedPreferences preferences = activity.getSharedPreferences("business_show_notice_video", Context.MODE_PRIVATE);
                        if (preferences.getBoolean("business_show_notice_video", true)) {
                            DialogInterface.OnClickListener deleteClickListener = new DeleteClickListener(checkBox, preferences, actionMode);
                            DialogInterface.OnClickListener cancelClickListener = new CancelClickListener(actionMode);
                            // The dialog cannot be dismissed by back or an outside tap, so one of
                            // its two buttons always runs and the action bar is always finished.
                            AlertDialog alertDialog = new AlertDialog.Builder(activity)
                                    .setView(deleteNotice)
                                    .setCancelable(false)
                                    .setPositiveButton("Yes", deleteClickListener)
                                    .setNegativeButton("Nope", cancelClickListener)
                                    .create();
                            alertDialog.show();
                        } else {
                            // With the notice turned off, the files are deleted at once, using the
                            // same steps as DeleteClickListener.
                            SparseBooleanArray checkedPositions = gridView.getCheckedItemPositions();
                            // Descending order means that, if removing an item shifts later
                            // adapter entries down, the lower positions still to be visited keep
                            // pointing at the same files.
                            for (int i = checkedPositions.size() - 1; i >= 0; i--) {
                                if (checkedPositions.valueAt(i)) {
                                    String name = (String) gridView.getItemAtPosition(checkedPositions.keyAt(i));
                                    File file = new File(name);
                                    try {
                                        // Missing paths and directories are skipped; the adapter
                                        // entry is removed after the delete call whatever that
                                        // call returns.
                                        if (file.exists() && file.isFile()) {
                                            file.delete();
                                            adapter.removeItem(name);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                            Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                            actionMode.finish();
                            // The rescan rebuilds the adapter from disk, so the grid matches
                            // whatever was actually deleted.
                            reloadVideos();
                        }
                        break;

                    case R.id.chk_unchk:

                        // Toggles everything: when all items are checked each one is unchecked,
                        // otherwise each is checked, so 3 of 5 checked becomes 5 of 5.
                        if (gridView.getCount() == gridView.getCheckedItemCount()) {
                            int array = gridView.getCount();
                            for (int i = 0; i < array; i++) {
                                gridView.setItemChecked(i, false);
                            }
                        } else {
                            int array = gridView.getCount();
                            for (int i = 0; i < array; i++) {
                                gridView.setItemChecked(i, true);
                            }
                        }
                        break;

                    default:
                        return false;
                }
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                BusinessVideoFragment.actionMode = null;

                // Unchecking is skipped when the adapter has no names, which avoids touching the
                // grid while it is empty.
                if (adapter != null && adapter.getNames() != null && adapter.getNames().size() > 0) {

                    SparseBooleanArray checked = gridView.getCheckedItemPositions();
                    for (int i = checked.size() - 1; i >= 0; i--) {
                        if (checked.valueAt(i)) {
                            // One analytics event is sent per still-checked position before it is
                            // unchecked.
                            Analytics.trackEvent("Position", checked.valueAt(i) + " KEY: " + checked.keyAt(i));
                            gridView.setItemChecked(checked.keyAt(i), false);
                        }
                    }
                }
                // Cleared last, since each uncheck above reports a check change that sets it.
                selectionActive = false;
            }

            // Confirms the delete: removes the checked files, stores the "don't show again"
            // choice, then ends selection and rescans.
            class DeleteClickListener implements DialogInterface.OnClickListener {

                private final AppCompatCheckBox checkBox;
                private final SharedPreferences preferences;
                /**
                 * The action mode passed to onActionItemClicked, kept so the dialog button can
                 * close it after the menu callback has returned.
                 */
                private final ActionMode actionMode;

                DeleteClickListener(AppCompatCheckBox checkBox, SharedPreferences preferences, ActionMode actionMode) {
                    this.checkBox = checkBox;
                    this.preferences = preferences;
                    this.actionMode = actionMode;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Checked positions are read when the button is tapped, not when the dialog
                    // was built; the dialog cannot be cancelled, so the selection is unchanged in
                    // between.
                    final SparseBooleanArray checked = gridView.getCheckedItemPositions();
                    for (int i = checked.size() - 1; i >= 0; i--) {
                        if (checked.valueAt(i)) {
                            String name = (String) gridView.getItemAtPosition(checked.keyAt(i));
                            File file = new File(name);
                            try {
                                if (file.exists() && file.isFile()) {
                                    file.delete();
                                    adapter.removeItem(name);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    // Only a confirmed delete with the box ticked turns the notice off; choosing
                    // Nope leaves the setting as it is.
                    if (checkBox.isChecked()) {
                        preferences.edit().putBoolean("business_show_notice_video", false).apply();
                    }
                    Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                    actionMode.finish();
                    reloadVideos();
                }

            }

            // Declining the dialog only closes the action bar, which unchecks all items through
            // onDestroyActionMode; no files are touched.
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
        });

        return rootView;
    }

    /**
     * Called from a swipe, a player RESULT_OK and each delete path; it needs the fragment's view,
     * since both views are looked up through getView().
     */
    private void reloadVideos() {

        if (actionMode != null) {
            actionMode.finish();
        }

        SwipeRefreshLayout refreshLayout = getView().findViewById(R.id.ref);
        final GridView gridView = getView().findViewById(R.id.gridview);

        // cancel(true) interrupts the old task, and its loop stops after the current file; a
        // cancelled task skips onPostExecute, so it cannot clear the spinner after the new scan
        // has started.
        loadTask.cancel(true);
        // A new adapter is attached so any late progress from the cancelled task goes to the old,
        // detached adapter.
        adapter = new VideoAdapter(activity);
        gridView.setAdapter(adapter);

        loadTask = new LoadVideosTask(this, refreshLayout, adapter);

        // The swipe gesture's spinner is cleared first; execute() then runs onPreExecute
        // synchronously, which turns it on while the new task is scanning.
        refreshLayout.setRefreshing(false);
        loadTask.execute();
    }

    /**
     * Static so it holds no reference to the fragment; the fragment argument is accepted and then
     * ignored, and only the spinner and adapter are kept.
     */
    public static class LoadVideosTask extends AsyncTask<Void, String, Void> {

        SwipeRefreshLayout refreshLayout;
        VideoAdapter adapter;

        public LoadVideosTask(BusinessVideoFragment fragment, SwipeRefreshLayout refreshLayout, VideoAdapter adapter) {
            this.refreshLayout = refreshLayout;
            this.adapter = adapter;
        }

        @Override
        protected Void doInBackground(Void... params) {
            File filesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/.Statuses/");
            // listFiles returns null when the folder is missing or unreadable, which leaves the
            // grid empty.
            File[] files = filesDir.listFiles();

            if (files != null && files.length >= 1) {
                // Files are ordered by name using the commons-io name comparator before filtering,
                // so the grid order follows file names.
                Arrays.sort(files, org.apache.commons.io.comparator.NameFileComparator.NAME_COMPARATOR);
                Log.d("", "Sorted Array");
            }

            if (files != null) {

                for (File file : files) {
                    // Only entries that StatusUtils.isVideoFile accepts are published; the rest of
                    // the folder is ignored.
                    if (StatusUtils.isVideoFile(file)) {
                        String path = file.getAbsolutePath();
                        // Items are added on the UI thread in onProgressUpdate, without notifying
                        // the grid; the grid picks them up only once, in onPostExecute.
                        publishProgress(path);

                    }
                    // Cancellation is checked after each file, so a reload stops an older scan
                    // partway through the listing.
                    if (isCancelled()) {
                        return null;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... paths) {
            // Runs on the UI thread for each published path; the task publishes one path per call,
            // so only the first argument is read.
            adapter.addItem(paths[0]);
        }

        @Override
        protected void onPreExecute() {
            // Clearing first means a task never appends to leftover entries; this runs
            // synchronously inside execute().
            adapter.clear();
            refreshLayout.setRefreshing(true);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            // The grid is notified once, after all paths are added, then the spinner is turned off
            // if it is still showing.
            adapter.notifyDataSetChanged();
            if (refreshLayout != null) {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
            super.onPostExecute(result);
        }
    }


}
