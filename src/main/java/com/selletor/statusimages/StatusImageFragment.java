/*
 * Shows the image files found in a status folder on external storage as a grid, where the user can
 * select several images to delete, save, select all or share, or tap one to open it in
 * ImageViewer. onCreateView attaches a StatusImageAdapter to the grid and starts a
 * LoadStatusesTask, which scans the folder on a background thread and passes image paths to the
 * adapter. refreshList drops the running task and the adapter and repeats that load. Selection
 * uses the grid's modal multi-choice mode: its listener keeps the adapter's checked states in step
 * with the grid and stores the live ActionMode and a selection flag in static fields.
 */
package com.selletor.statusimages;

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

import com.google.android.material.snackbar.Snackbar;
import com.selletor.adapter.StatusImageAdapter;
import com.selletor.gsmarea.stock.GBActivity;
import com.selletor.gsmarea.stock.core.MainActivity;
import com.selletor.gsmarea.viewers.ImageViewer;
import com.selletor.utils.Analytics;
import com.selletor.utils.StatusUtils;
import com.selletor.utils.callbacks.PlaybackCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import maheshmanseta.app.statussaver.R;

public class StatusImageFragment extends Fragment {

    /**
     * Used both as the SharedPreferences file name and as the boolean key inside it. The key
     * records whether the delete confirmation is still shown; when absent it reads as true.
     */
    private static final String SHOW_DIALOG = "gb_show_notice_image";
    private Activity activity;
    private SwipeRefreshLayout swipeRefresh;
    private StatusImageAdapter adapter;
    private GridView gridView;
    /**
     * Static, so the grid state saved in onPause outlives this fragment instance and can be
     * restored by onResume of a new one.
     */
    public static Parcelable savedGridState;
    /**
     * Set to true on every check change and set back to false when the action mode is destroyed;
     * this class only writes it.
     */
    public static boolean isSelectionMode;
    private LoadStatusesTask loadTask;
    /**
     * Holds the contextual action bar while a selection is active, so that onPause and refreshList
     * can close it; it is null otherwise.
     */
    public static ActionMode actionMode;
    /**
     * Grid position from the last tap, read later by the callback registered in onAttach when it
     * opens the viewer.
     */
    private int selectedPosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.imo, container, false);
        new StatusUtils(activity);
        gridView = v.findViewById(R.id.gridview);
        swipeRefresh = v.findViewById(R.id.ref);
        swipeRefresh.setColorScheme(R.color.colorAccent, R.color.colorPrimary);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        });

        adapter = new StatusImageAdapter(activity);
        gridView.setAdapter(adapter);
        // Loading starts at once; the task's onPreExecute empties the adapter and shows the
        // spinner before the scan begins.
        loadTask = new LoadStatusesTask(this, swipeRefresh, adapter);
        loadTask.execute();

        gridView.setOnItemClickListener(itemClickListener);
        // In this mode a long press starts the action mode handled by the listener below, while
        // plain taps still go to itemClickListener.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);


        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Each handled menu id returns true; any other id falls through and returns false,
                // so the framework may handle it.
                switch (item.getItemId()) {
                    case R.id.delete:
                        AlertDialog dialog;
                        final View notice = LayoutInflater.from(activity).inflate(R.layout.multi_delete_notice, null);
                        TextView text = notice.findViewById(R.id.notice_text);
                        final AppCompatCheckBox checkBox = notice.findViewById(R.id.notice_checkbox);
                        checkBox.setChecked(false);

                        checkBox.setTextColor(text.getCurrentTextColor());
                        final SharedPreferences prefs = activity.getSharedPreferences(SHOW_DIALOG, Context.MODE_PRIVATE);
                        // On first use the key is absent, so the dialog appears. Once the user
                        // confirms with the box ticked, later deletes skip it and take the branch
                        // below.
                        boolean showDialog = prefs.getBoolean(SHOW_DIALOG, true);
                        if (showDialog) {
                            dialog = new AlertDialog.Builder(activity).setView(notice).setCancelable(false)
                                    .setPositiveButton("Yes", new DeleteConfirmListener(checkBox, prefs, mode))
                                    .setNegativeButton("Nope", new CancelListener(mode)).create();
                            dialog.show();
                        } else {
                            SparseBooleanArray checked = gridView.getCheckedItemPositions();
                            // Checked positions are walked from the highest key down, and valueAt
                            // is tested because the array also keeps positions that were unchecked
                            // again. Going downward means that if removeItem shrinks the list, the
                            // lower positions still to be read keep pointing at the same paths.
                            // For example, with 2 and 5 checked, 5 is read and removed before 2.
                            for (int i = checked.size() - 1; i >= 0; i--) {
                                if (checked.valueAt(i)) {
                                    String clickedFile = (String) gridView.getItemAtPosition(checked.keyAt(i));
                                    File fileToDelete = new File(clickedFile);
                                    try {
                                        // Only existing regular files are deleted and dropped from
                                        // the adapter; a missing path stays listed until
                                        // refreshList reloads from disk.
                                        if (fileToDelete.exists() && fileToDelete.isFile()) {
                                            fileToDelete.delete();
                                            adapter.removeItem(clickedFile);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                            // The mode is finished before the reload, because refreshList replaces
                            // the adapter that this selection refers to.
                            mode.finish();
                            refreshList();
                        }
                        return true;

                    case R.id.save:
                        SparseBooleanArray checked = gridView.getCheckedItemPositions();
                        for (int i = checked.size() - 1; i >= 0; i--) {
                            if (checked.valueAt(i)) {
                                String clickedFile = (String) gridView.getItemAtPosition(checked.keyAt(i));
                                StatusUtils.saveStatus(new File(clickedFile));
                            }
                        }
                        Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                        mode.finish();
                        return true;

                    case R.id.chk_unchk:
                        int count = gridView.getCount();
                        // Toggles the selection: if every item is checked, all are unchecked,
                        // otherwise all are checked. With 10 items and 3 checked, one press checks
                        // all 10 and a second press clears them. Unchecking the last item makes
                        // the modal grid end the action mode.
                        if (gridView.getCount() == gridView.getCheckedItemCount()) {
                            for (int i = 0; i < count; i++) {
                                gridView.setItemChecked(i, false);
                            }
                        } else {
                            for (int i = 0; i < count; i++) {
                                gridView.setItemChecked(i, true);
                            }
                        }
                        return true;

                    case R.id.repost:
                        ArrayList<Uri> screenshots = new ArrayList<>();
                        SparseBooleanArray checkedRepost = gridView.getCheckedItemPositions();
                        for (int i = checkedRepost.size() - 1; i >= 0; i--) {
                            if (checkedRepost.valueAt(i)) {
                                String clickedFile = (String) gridView.getItemAtPosition(checkedRepost.keyAt(i));
                                File shareFile = new File(clickedFile);
                                // Content URIs are built through the FileProvider whose authority
                                // is the package name plus ".provider". They are built on every
                                // version, but only the N-and-later branch sends them.
                                Uri fileNeedToSend = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", shareFile);
                                screenshots.add(fileNeedToSend);
                            }
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Intent i = new Intent();
                            i.setType("image/*");
                            // A single image is sent with ACTION_SEND and one EXTRA_STREAM; two or
                            // more are sent with ACTION_SEND_MULTIPLE and a list in EXTRA_STREAM.
                            if (screenshots.size() == 1) {
                                i.setAction(Intent.ACTION_SEND);
                                i.putExtra(Intent.EXTRA_STREAM, screenshots.get(0));
                            } else {
                                i.setAction(Intent.ACTION_SEND_MULTIPLE);
                                i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, screenshots);
                            }
                            // Adds FLAG_ACTIVITY_NEW_TASK to the share intent before the chooser
                            // is built around it.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(Intent.createChooser(i, "Share Image(s) Via"));
                        } else {
                            screenshots = new ArrayList<>();
                            SparseBooleanArray repostArray = gridView.getCheckedItemPositions();
                            for (int i = repostArray.size() - 1; i >= 0; i--) {
                                if (repostArray.valueAt(i)) {
                                    File clickedFile = new File((String) gridView.getItemAtPosition(repostArray.keyAt(i)));
                                    screenshots.add(Uri.parse("file://" + clickedFile.getAbsolutePath()));
                                }
                            }
                            Intent file = new Intent();
                            file.setType("image/*");
                            if (screenshots.size() == 1) {
                                file.setAction(Intent.ACTION_SEND);
                                file.putExtra(Intent.EXTRA_STREAM, screenshots.get(0));
                            } else {
                                file.setAction(Intent.ACTION_SEND_MULTIPLE);
                                file.putParcelableArrayListExtra(Intent.EXTRA_STREAM, screenshots);
                            }
                            startActivity(Intent.createChooser(file, "Share Image(s) Via"));
                        }
                        return true;
                }
                return false;
            }

            // Handles the Yes button: runs the same downward deletion loop as the no-dialog path,
            // then records the "don't show again" choice.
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
                    SparseBooleanArray checked = gridView.getCheckedItemPositions();
                    for (int i = checked.size() - 1; i >= 0; i--) {
                        if (checked.valueAt(i)) {
                            String clickedFile = (String) gridView.getItemAtPosition(checked.keyAt(i));
                            File fileToDelete = new File(clickedFile);
                            try {
                                if (fileToDelete.exists() && fileToDelete.isFile()) {
                                    fileToDelete.delete();
                                    adapter.removeItem(clickedFile);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The choice is stored only on Yes and only when the box is ticked; pressing
                    // Nope leaves the dialog enabled for next time.
                    if (checkBox.isChecked()) prefs.edit().putBoolean(SHOW_DIALOG, false).apply();
                    Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                    mode.finish();
                    refreshList();
                }
            }

            // Handles the Nope button: it only finishes the action mode, so the selection is
            // cleared and no files are touched.
            class CancelListener implements DialogInterface.OnClickListener {
                private final ActionMode mode;

                CancelListener(ActionMode mode) {
                    this.mode = mode;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mode.finish();
                }
            }


            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.cab, menu);
                // Kept in the static field so that onPause and refreshList can finish it from
                // outside this listener.
                actionMode = mode;
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                actionMode = null;
                // When the adapter has no names, nothing is unchecked here.
                if (adapter != null && adapter.getNames() != null && adapter.getNames().size() > 0) {
                    SparseBooleanArray checkedDestroy = gridView.getCheckedItemPositions();
                    for (int i = checkedDestroy.size() - 1; i >= 0; i--) {
                        if (checkedDestroy.valueAt(i)) {
                            // Logs one event per still-checked position. valueAt is true at this
                            // point, so each event reads "true KEY: " followed by the position.
                            Analytics.trackEvent("Position", checkedDestroy.valueAt(i) + " KEY: " + checkedDestroy.keyAt(i));
                            // Each uncheck also runs onItemCheckedStateChanged, which flips the
                            // adapter's highlight for that position back off.
                            gridView.setItemChecked(checkedDestroy.keyAt(i), false);
                        }
                    }
                }
                // Cleared last, since each uncheck above reports a check change too.
                isSelectionMode = false;
            }


            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework that the menu was not changed.
                return false;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {
                // The title is just the number of checked items, for example "3".
                mode.setTitle(gridView.getCheckedItemCount() + "");
                // The adapter is toggled only when its state differs from the grid's, so a
                // repeated report for the same position cannot flip it twice.
                if (adapter.getCheckedStates().get(position) != checked) adapter.toggleSelection(position);
                isSelectionMode = true;
                // Any snackbar that GBActivity is showing is dismissed whenever the selection
                // changes.
                Snackbar snackbar = GBActivity.getSnackbar();
                if (snackbar != null && snackbar.isShown())
                    snackbar.dismiss();
            }
        });

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK result reloads the list, whatever the request code; the viewer is started
        // with code 101.
        if (resultCode == Activity.RESULT_OK) refreshList();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a MainActivity host receives this callback; with any other host the click listener
        // opens the viewer directly.
        if (context instanceof MainActivity) {
            ((MainActivity) context).setImageCallback(new PlaybackCallback() {
                @Override
                public void onResult(boolean isVideo) {
                    // The viewer opens only when the Images tab is current. It gets
                    // the position stored by the last grid click and the adapter's current list,
                    // and it is started under request code 101.
                    if (!isVideo) {
                        Intent intent = new Intent(activity, ImageViewer.class);
                        intent.putExtra("position", selectedPosition);
                        intent.putExtra("list", adapter.getNames());
                        startActivityForResult(intent, 101);
                    }
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = GBActivity.getInstance();
    }

    @Override
    public void onPause() {
        // The action mode is finished first, so the grid state is saved after the selection has
        // been cleared.
        if (actionMode != null) {
            actionMode.finish();
        }
        savedGridState = gridView.onSaveInstanceState();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        activity = GBActivity.getInstance();
        // Without storage permissions the splash screen is opened instead of restoring the grid.
        // Both casts require the host to be an AppCompatActivity.
        if (!StatusUtils.hasStoragePermissions((androidx.appcompat.app.AppCompatActivity) activity))
            StatusUtils.openSplashScreen((androidx.appcompat.app.AppCompatActivity) activity);
        else if (gridView != null && savedGridState != null) {
            // Restores the scroll state saved in onPause, possibly by an earlier instance, because
            // the field is static.
            gridView.onRestoreInstanceState(savedGridState);
        }
        Log.d("", "OnResume() called GB ImageFrag");
    }

    public void refreshList() {
        if (actionMode != null)
            actionMode.finish();
        // Views are looked up again through getView(), so refreshList may only be called while
        // this fragment's view exists.
        SwipeRefreshLayout swipeRefresh = getView().findViewById(R.id.ref);
        GridView gridView = getView().findViewById(R.id.gridview);
        // The old scan stops at its next isCancelled check. A cancelled AsyncTask delivers no
        // further progress and skips onPostExecute, so it cannot add paths to the new adapter.
        loadTask.cancel(true);
        // A fresh adapter is shared by the field, the grid and the new task, so all three see the
        // same list.
        adapter = new StatusImageAdapter(activity);
        gridView.setAdapter(adapter);
        loadTask = new LoadStatusesTask(this, swipeRefresh, adapter);
        // The swipe gesture's spinner is turned off first; execute() then runs onPreExecute on this
        // thread, which turns it on until the scan ends.
        swipeRefresh.setRefreshing(false);
        loadTask.execute();
    }

    /**
     * Receives plain taps while no action mode is active.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            try {
                // Under MainActivity the position is stored before the ad step because the
                // callback set in onAttach reads it later to open the viewer; other hosts open it
                // at once.
                selectedPosition = position;
                if (activity instanceof MainActivity) {
                    Analytics.trackEvent("Yes", "Done");
                    ((MainActivity) activity).maybeShowAd();
                } else {
                    Intent intent = new Intent(activity, ImageViewer.class);
                    intent.putExtra("position", position);
                    intent.putExtra("list", adapter.getNames());
                    startActivityForResult(intent, 101);
                }
            } catch (Throwable e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
    };

    // Loads the paths of status images into the adapter in the background
    public static class LoadStatusesTask extends AsyncTask<Void, String, Void> {

        /**
         * Only the spinner and the adapter are kept; the task holds no reference to the fragment.
         */
        SwipeRefreshLayout swipeRefresh;
        StatusImageAdapter adapter;


        public LoadStatusesTask(StatusImageFragment fragment, SwipeRefreshLayout swipeRefresh,
                                StatusImageAdapter adapter) {
            this.swipeRefresh = swipeRefresh;
            this.adapter = adapter;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A fixed hidden statuses folder under the external storage root.
            File statusesDirectory = new File(Environment.getExternalStorageDirectory().
                    getAbsolutePath() + "/GBWhatsApp/Media/.Statuses/");
            // listFiles returns null when the folder is missing or cannot be read; then nothing is
            // published and the grid stays empty.
            File[] list = statusesDirectory.listFiles();
            // Sorted with the case-sensitive commons-io name comparator, so "B.jpg" comes before
            // "a.jpg", and "a.jpg" before "b.jpg".
            if (list != null && list.length >= 1)
                Arrays.sort(list, org.apache.commons.io.comparator.NameFileComparator.NAME_COMPARATOR);
            if (list != null) {
                for (File file : list) {
                    // Only entries that StatusUtils accepts as images are added. The paths are
                    // handed from the background thread to onProgressUpdate, and shown when
                    // onPostExecute notifies the adapter.
                    if (StatusUtils.isImageFile(file)) {
                        publishProgress(file.getAbsolutePath());
                    }
                    // Checked after each entry, so a cancel from refreshList stops the scan within
                    // one file.
                    if (isCancelled()) {
                        return null;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... paths) {
            // Runs on the main thread once per publishProgress call, adding exactly one path.
            adapter.addItem(paths[0]);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the calling thread before the scan, so the adapter starts empty even if it
            // already held paths.
            adapter.clear();
            swipeRefresh.setRefreshing(true);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            // The spinner is switched off only if it is still on. A cancelled task never reaches
            // this method, so it leaves the spinner to the task that replaced it.
            if (swipeRefresh != null && swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);
            adapter.notifyDataSetChanged();
            super.onPostExecute(result);
        }

    }

}
