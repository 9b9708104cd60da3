/*
 * Shows the video files found in one status folder on external storage as a grid and lets the user
 * play, delete, save or share them. A background LoadVideosTask scans the folder and hands each
 * video path to the VideoAdapter on the UI thread. When the scan finishes, the task ends the
 * pull-to-refresh spinner. reloadVideos swaps in a fresh adapter and a fresh task after a pull, a
 * delete or an OK result from the player. Long-press selection runs through a modal action mode
 * whose menu acts on the grid's checked positions. The static actionMode and listState link this
 * to the lifecycle: onPause ends any open action mode and saves the grid's scroll state, and
 * onResume restores that state once storage permission is held.
 */
package com.selletor.statusgallery;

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

import com.selletor.adapter.VideoAdapter;
import com.selletor.gsmarea.stock.PsActivity;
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
     * Set true on every check change in the action mode and cleared when the mode is destroyed; it
     * is static, so it is shared by every instance of this fragment.
     */
    public static boolean selectionChanged;
    /**
     * The open selection mode, or null when none is open; reloadVideos and onPause use it to end
     * the selection before the grid is rebuilt or left.
     */
    public static ActionMode actionMode;
    /**
     * Grid scroll state saved in onPause; static, so it outlives this instance and is restored in
     * onResume.
     */
    public static Parcelable listState;
    private VideoFragment.LoadVideosTask loadTask;
    private GridView gridView;
    private SwipeRefreshLayout refreshLayout;
    private Activity activity;
    private VideoAdapter adapter;
    /**
     * Last tapped grid position, read later by the playback callback registered in onAttach.
     */
    private int selectedPosition;
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Under MainActivity a tap only records the position and asks the activity to show an
            // ad; playback starts later through the video callback set in onAttach, which reads
            // selectedPosition. Other hosts start the player at once.
            try {
                selectedPosition = position;
                if (activity instanceof MainActivity) {
                    Analytics.trackEvent("Yes","Done");
                    ((MainActivity) activity).maybeShowAd();
                } else {
                    Intent intent = new Intent(activity, VideoPlayer.class);
                    intent.putExtra("list", adapter.getNames());
                    intent.putExtra("position", position);
                    startActivityForResult(intent, 101);
                }
            } catch (Throwable e) {
                // Any failure in the tap handler is rethrown as a NoClassDefFoundError carrying
                // only the message, so callers see that type rather than the original one.
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
    };

    /**
     * Ends any open selection, cancels the running scan, and sets a new empty adapter before
     * scanning again. Because the old task still holds the old adapter, paths it publishes late
     * never reach the grid. Views are found through getView, so this must only run while the
     * fragment's view exists.
     */
    private void reloadVideos() {
        if (actionMode != null) {
            actionMode.finish();
        }
        SwipeRefreshLayout ref = getView().findViewById(R.id.ref);
        GridView gv = getView().findViewById(R.id.gridview);
        // cancel(true) makes the old scan return at its next per-file isCancelled check; a
        // cancelled AsyncTask does not reach onPostExecute.
        loadTask.cancel(true);
        adapter = new VideoAdapter(activity);
        gv.setAdapter(adapter);
        loadTask = new VideoFragment.LoadVideosTask(this,ref, adapter);
        // The spinner the user's pull gesture turned on is switched off first. The new task's
        // onPreExecute runs synchronously inside execute() and turns it on again until the scan
        // ends.
        ref.setRefreshing(false);
        loadTask.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstance) {

        View view = inflater.inflate(R.layout.vimo, group, false);

        // The instance is built and not kept.
        new StatusUtils(activity);

        gridView = view.findViewById(R.id.gridview);
        refreshLayout = view.findViewById(R.id.ref);
        refreshLayout.setColorScheme(R.color.colorAccent,R.color.colorPrimary);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadVideos();
            }
        });

        // The first scan is started here, so every time the view is recreated the folder is read
        // again from scratch.
        adapter = new VideoAdapter(activity);

        gridView.setAdapter(adapter);

        loadTask = new VideoFragment.LoadVideosTask(this,refreshLayout, adapter);
        loadTask.execute();

        gridView.setOnItemClickListener(itemClickListener);

        // Multiple-modal mode starts the contextual action mode on long press; single taps still
        // go to itemClickListener.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            // Negative-button handler that closes the selection without touching any file.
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

            /**
             * Listener class used to handle confirm delete button press.
             */
            class ConfirmDeleteListener implements DialogInterface.OnClickListener {

                private final AppCompatCheckBox checkBox;
                private final SharedPreferences preferences;
                private final ActionMode mode;

                ConfirmDeleteListener(AppCompatCheckBox checkBox, SharedPreferences preferences, ActionMode mode) {
                    this.checkBox = checkBox;
                    this.preferences = preferences;
                    this.mode = mode;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The checked-positions array can hold entries whose value is false, so each
                    // entry's value is tested, not just its key.
                    SparseBooleanArray checked = gridView.getCheckedItemPositions();
                    // Walks from the highest position down, so if removeItem closes the gap in the
                    // adapter, positions still to be read are not shifted.
                    for (int i = checked.size() - 1; i >= 0; i--) {
                        if (checked.valueAt(i)) {
                            String item = (String) gridView.getItemAtPosition(checked.keyAt(i));
                            File file = new File(item);
                            try {
                                if (file.exists() && file.isFile()) {
                                    //noinspection ResultOfMethodCallIgnored
                                    file.delete();
                                    // The path leaves the adapter only when the file existed as a
                                    // regular file; the boolean result of delete is not checked.
                                    adapter.removeItem(item);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Ticking the box turns off the notice for later deletes; the default of true
                    // is what makes it show until then.
                    if (checkBox.isChecked()) {
                        preferences.edit().putBoolean("ps_show_notice_video", false).apply();
                    }

                    Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                    mode.finish();
                    // The folder is scanned again after the deletions, so the grid matches what is
                    // left on disk.
                    reloadVideos();
                }
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The title is the number of checked items, e.g. "3".
                mode.setTitle(gridView.getCheckedItemCount() + "");
                // The adapter keeps its own per-position checked states; toggling only when they
                // differ keeps them in step with the grid without flipping twice.
                if (adapter.getCheckedStates().get(position) != checked) adapter.toggleSelection(position);
                selectionChanged = true;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {

                switch (item.getItemId()) {

                    case R.id.chk_unchk:

                        // Works as a select-all toggle: with 5 items and 3 checked, all 5 become
                        // checked; with 5 of 5 checked, all are cleared, and unchecking the last
                        // item also ends the modal action mode.
                        if (gridView.getCount() == gridView.getCheckedItemCount()) {
                            int count = gridView.getCount();
                            for (int i = 0; i < count; i++) {
                                gridView.setItemChecked(i, false);
                            }
                        } else {
                            int count = gridView.getCount();
                            for (int i = 0; i < count; i++) {
                                gridView.setItemChecked(i, true);
                            }
                        }

                        break;

                    case R.id.delete:

                        // Create the dialog's view
                        LayoutInflater factory = LayoutInflater.from(activity);
                        View view = factory.inflate(R.layout.multi_delete_notice, null);

                        TextView noticeTitle = view.findViewById(R.id.notice_text);
                        final AppCompatCheckBox checkBox = view.findViewById(R.id.notice_checkbox);
                        checkBox.setChecked(false);
                        checkBox.setTextColor(noticeTitle.getCurrentTextColor());

                        SharedPreferences preferences;

                        // The preference file and the key share the same name.
                        preferences = activity.getSharedPreferences("ps_show_notice_video", Context.MODE_PRIVATE);


                        boolean isChecked = preferences.getBoolean("ps_show_notice_video", true);

                        // The notice dialog cannot be dismissed by back or outside taps, so one of
                        // its two buttons always finishes the action mode.
                        if (isChecked) {
                            new AlertDialog.Builder(activity)
                                    .setView(view)
                                    .setCancelable(false)
                                    .setPositiveButton("Yes", new ConfirmDeleteListener(checkBox, preferences, mode))
                                    .setNegativeButton("Nope", new CancelClickListener(mode))
                                    .create()
                                    .show();
                        } else {

                            // With the notice turned off, the same delete runs at once with no
                            // confirmation.
                            SparseBooleanArray checked = gridView.getCheckedItemPositions();
                            for (int i = checked.size() - 1; i >= 0; i--) {
                                if (checked.valueAt(i)) {
                                    String path = (String) gridView.getItemAtPosition(checked.keyAt(i));
                                    File file = new File(path);
                                    try {
                                        if (file.exists() && file.isFile()) {
                                            //noinspection ResultOfMethodCallIgnored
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
                            reloadVideos();
                        }

                        break;

                    case R.id.save:

                        // Each checked file is passed to StatusUtils.saveStatus; the toast is
                        // shown whatever those calls do.
                        SparseBooleanArray checked = gridView.getCheckedItemPositions();
                        for (int i = checked.size() - 1; i >= 0; i--) {
                            if (checked.valueAt(i)) {
                                String path = (String) gridView.getItemAtPosition(checked.keyAt(i));
                                StatusUtils.saveStatus(new File(path));
                            }
                        }
                        Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                        mode.finish();
                        break;

                    case R.id.repost:

                        ArrayList<Uri> fileUris = new ArrayList<Uri>();

                        // Reuses the array variable declared in the save case; it is read again
                        // because the selection can differ between menu actions.
                        checked = gridView.getCheckedItemPositions();
                        for (int i = checked.size() - 1; i >= 0; i--) {
                            if (checked.valueAt(i)) {
                                String path = (String) gridView.getItemAtPosition(checked.keyAt(i));
                                // Content URIs come from the FileProvider whose authority is the
                                // package name plus ".provider"; that provider must be declared
                                // for this name, or the call throws.
                                Uri uri = FileProvider.getUriForFile(
                                        activity, activity.getPackageName() + ".provider",
                                        new File(path));
                                fileUris.add(uri);
                            }
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                            Intent shareIntent = new Intent();
                            shareIntent.setType("video/*");
                            // One video is sent as a single stream with ACTION_SEND, and two or
                            // more as a list with ACTION_SEND_MULTIPLE.
                            if (fileUris.size() == 1) {
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUris.get(0));
                            } else {
                                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                            }
                            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(Intent.createChooser(shareIntent, "Share Video(s) Via"));

                        } else {

                            // Below N the content URIs built above are not sent; the checked
                            // positions are walked again to make plain file URIs.
                            ArrayList<Uri> legacyUris = new ArrayList<Uri>();

                            checked = gridView.getCheckedItemPositions();
                            for (int i = checked.size() - 1; i >= 0; i--) {
                                if (checked.valueAt(i)) {
                                    String path = (String) gridView.getItemAtPosition(checked.keyAt(i));
                                    Uri uri = Uri.parse("file://" + new File(path).getAbsolutePath());
                                    legacyUris.add(uri);
                                }
                            }

                            Intent shareIntent = new Intent();
                            shareIntent.setType("video/*");
                            if (legacyUris.size() == 1) {
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, legacyUris.get(0));
                            } else {
                                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, legacyUris);
                            }
                            startActivity(Intent.createChooser(shareIntent, "Share Video(s) Via"));
                        }

                        break;

                    default:
                        // Returning false for unknown items leaves them to any other handler.
                        return false;
                }
                return true;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.cab, menu);
                // Kept in the static field so reloadVideos and onPause can close the mode.
                actionMode = mode;
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Cleared first so nothing else tries to finish a mode that is already ending.
                actionMode = null;

                if (adapter != null) {

                    // Unchecking is skipped when the adapter is empty, as after a reload that
                    // found no videos.
                    if (adapter.getNames() != null && adapter.getNames().size() > 0) {

                        SparseBooleanArray checked = gridView.getCheckedItemPositions();
                        for (int i = checked.size() - 1; i >= 0; i--) {
                            if (checked.valueAt(i)) {
                                // Logs each checked entry's value and position before clearing it.
                                Analytics.trackEvent("Position", checked.valueAt(i) + " KEY: " + checked.keyAt(i));
                                gridView.setItemChecked(checked.keyAt(i), false);
                            }
                        }
                    }
                }
                // Cleared last, since each uncheck above reports a check change that sets it.
                selectionChanged = false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False means the menu inflated in onCreateActionMode needs no update.
                return false;
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any request that ends with RESULT_OK, such as the player started with request code 101,
        // rescans the folder.
        if (resultCode == Activity.RESULT_OK) {
            reloadVideos();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a MainActivity host gets the callback; under any other host, taps start the player
        // directly.
        if (context instanceof MainActivity) {

            ((MainActivity) context).setVideoCallback(new PlaybackCallback() {
                @Override
                public void onResult(boolean isVideo) {
                    // When the host reports a video result, the player opens at the last tapped
                    // position with the adapter's full path list, so it can move between videos.
                    if (isVideo) {
                        Intent intent = new Intent(activity, VideoPlayer.class);
                        intent.putExtra("list", adapter.getNames());
                        intent.putExtra("position", selectedPosition);
                        startActivityForResult(intent,101);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host is taken from PsActivity.getInstance rather than from the attach context, and
        // onCreateView relies on it being set here first.
        activity = PsActivity.getInstance();
    }

    @Override
    public void onPause() {
        if(actionMode != null){
            actionMode.finish();
        }
        // Saved after the action mode is finished, so the state is taken with no selection open.
        listState = gridView.onSaveInstanceState();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetched again because the instance returned by PsActivity can change while the fragment
        // is paused.
        activity = PsActivity.getInstance();
        // Without storage permission the splash screen opens instead, and the saved scroll state
        // is left for a later resume.
        if (!StatusUtils.hasStoragePermissions((AppCompatActivity)activity)) {
            StatusUtils.openSplashScreen((AppCompatActivity)activity);
        } else {
            if (gridView != null && listState != null) {
                gridView.onRestoreInstanceState(listState);
            }
        }

        Log.d("","OnResume() called Ps VideoFrag");

    }

    /**
     * Static nested task holding only the spinner and the adapter it fills; a fresh instance is
     * needed for each scan, since an AsyncTask runs once.
     */
    public static class LoadVideosTask extends AsyncTask<Void, String, Void> {

        SwipeRefreshLayout refreshLayout;
        VideoAdapter adapter;


        public LoadVideosTask(VideoFragment fragment,SwipeRefreshLayout refreshLayout, VideoAdapter adapter) {
            this.refreshLayout = refreshLayout;
            this.adapter = adapter;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Scans one fixed folder under the external storage root; a missing folder makes
            // listFiles return null and yields an empty grid.
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/parallel_intl/0/WhatsApp/Media/.Statuses";
            File statusFolder = new File(path);
            File[] statuses = statusFolder.listFiles();
            if(statuses!=null && statuses.length >= 1) {
                // The case-sensitive name comparator puts capitals first, so "B.mp4" comes before
                // "a.mp4".
                Arrays.sort(statuses, org.apache.commons.io.comparator.NameFileComparator.NAME_COMPARATOR);
                Log.d("","Sorted Array");
            }

            if (statuses != null) {
                for (File file : statuses) {
                    if (StatusUtils.isVideoFile(file)) {
                        // addItem runs on the UI thread in onProgressUpdate, and
                        // notifyDataSetChanged is deferred to onPostExecute, so the grid only
                        // learns of the new items once the whole scan finishes.
                        publishProgress(file.getAbsolutePath());
                    }
                    // Cancellation is checked once per file, so a cancelled scan stops after at
                    // most one more file.
                    if (isCancelled()) {
                        return null;
                    }
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... paths) {
            // Runs on the UI thread; each call carries a single path, so only the first element is
            // read.
            adapter.addItem(paths[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            adapter.notifyDataSetChanged();
            // Stops the spinner only if it is still showing, so a second call has no effect.
            if ((refreshLayout != null) && refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // Empties the adapter before the scan so a rescan does not show paths twice.
            adapter.clear();
            refreshLayout.setRefreshing(true);
            super.onPreExecute();
        }
    }
}
