/*
 * Shows the image files found in one fixed external-storage status folder as a grid, and lets the
 * user open, delete, share or save them. A StatusLoadTask clears the adapter, shows the refresh
 * spinner, lists and sorts the folder off the UI thread, and passes each image path back one at a
 * time before stopping the spinner. A tap opens ImageViewer, and an OK result from it triggers
 * reloadStatuses. A long press starts a multi-select action mode whose menu works on the grid's
 * checked positions. Static fields keep the open action mode and the saved grid state, and
 * onPause, onResume and reloadStatuses read them.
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

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.selletor.adapter.StatusImageAdapter;
import com.selletor.gsmarea.stock.BusinessActivity;
import com.selletor.gsmarea.viewers.ImageViewer;
import com.selletor.utils.Analytics;
import com.selletor.utils.StatusUtils;

import maheshmanseta.app.statussaver.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class BusinessImageFragment extends Fragment {

    /**
     * Grid state saved in onPause and restored in onResume when storage permissions are present;
     * being static, it is shared by every instance of this fragment and outlives the view.
     */
    public static Parcelable savedGridState;
    private SwipeRefreshLayout refreshLayout;
    private GridView gridView;
    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode, so onPause and reloadStatuses
     * can close an open selection from outside the listener.
     */
    public static ActionMode activeActionMode = null;
    /**
     * Set on every check change and cleared at the end of onDestroyActionMode.
     */
    public static boolean actionModeActive;
    private StatusImageAdapter adapter;
    /**
     * Filled from BusinessActivity.getInstance() in onActivityCreated and again in each onResume;
     * it is the context for the adapter, dialogs, toasts and FileProvider.
     */
    private Activity activity;
    /**
     * The current load; reloadStatuses cancels it before it starts a replacement, so two tasks
     * never feed the same adapter.
     */
    private StatusLoadTask loadTask;
    /**
     * Passes the tapped index and the adapter's whole path list so the viewer can page through the
     * same items; onActivityResult reloads on RESULT_OK whatever the request code.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
            try {
                Intent intent;
                intent = new Intent(activity, ImageViewer.class);
                intent.putExtra("position", i);
                intent.putExtra("list", adapter.getNames());
                BusinessImageFragment.this.startActivityForResult(intent, 101);
            } catch (Throwable th) {
                throw new NoClassDefFoundError(th.getMessage());
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        View v = inflater.inflate(R.layout.imo, container, false);
        new StatusUtils(this.activity);
        this.gridView = v.findViewById(R.id.gridview);
        this.refreshLayout = v.findViewById(R.id.ref);
        this.refreshLayout.setColorScheme(R.color.colorAccent, R.color.colorPrimary);
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                BusinessImageFragment.this.reloadStatuses();
            }
        });
        // The first load runs here; its onPreExecute empties this new adapter and shows the
        // spinner before any path arrives.
        this.adapter = new StatusImageAdapter(this.activity);
        this.gridView.setAdapter(this.adapter);
        this.loadTask = new StatusLoadTask(this, this.refreshLayout, this.adapter);
        this.loadTask.execute();
        this.gridView.setOnItemClickListener(this.itemClickListener);
        // A long press starts the contextual action mode below, and later taps toggle the checked
        // state instead of opening the viewer.
        this.gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        this.gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.chk_unchk:
                        // Select-all toggle: with 5 items and 3 checked, all 5 become checked;
                        // pressed again with 5 of 5 checked, all are cleared.
                        if (gridView.getCount() == gridView.getCheckedItemCount()) {
                            for (int i = 0, length = gridView.getCount(); i < length; ++i) {
                                gridView.setItemChecked(i, false);
                            }
                        } else {
                            for (int i = 0, length = gridView.getCount(); i < length; ++i) {
                                gridView.setItemChecked(i, true);
                            }
                        }
                        return true;
                    case R.id.delete:
                        View multiDeleteNotice = LayoutInflater.from(activity).inflate(R.layout.multi_delete_notice, null);
                        TextView noticeText = multiDeleteNotice.findViewById(R.id.notice_text);
                        AppCompatCheckBox noticeCheckBox = multiDeleteNotice.findViewById(R.id.notice_checkbox);
                        noticeCheckBox.setChecked(false);
                        noticeCheckBox.setTextColor(noticeText.getCurrentTextColor());

                        // The preference file and its key share one name; the default of true
                        // means the confirmation dialog shows until the user ticks the box and
                        // confirms once.
                        SharedPreferences preferences = activity.getSharedPreferences("business_show_notice_image", Context.MODE_PRIVATE);
                        if (preferences.getBoolean("business_show_notice_image", true)) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                            alertDialog.setView(multiDeleteNotice)
                                    .setCancelable(false)
                                    .setPositiveButton("Yes", new DeleteDialogListener(noticeCheckBox, preferences, mode))
                                    .setNegativeButton("Nope", new CancelDialogListener(mode))
                                    .create().show();
                        } else {
                            // Walks the checked positions from the highest key down, skipping
                            // entries stored as false; if removing an item shifts the positions
                            // after it, the lower positions still to be read keep their items.
                            SparseBooleanArray sparseBooleanArray = gridView.getCheckedItemPositions();
                            for (int i = sparseBooleanArray.size() - 1; i >= 0; i--) {
                                if (sparseBooleanArray.valueAt(i)) {
                                    // Each grid item is an absolute file path string.
                                    String fileName = (String) gridView.getItemAtPosition(sparseBooleanArray.keyAt(i));
                                    File f = new File(fileName);
                                    try {
                                        // Only an existing regular file is deleted and dropped
                                        // from the adapter; a failure for one file is printed and
                                        // the loop goes on with the rest.
                                        if (f.exists() && f.isFile()) {
                                            f.delete();
                                            adapter.removeItem(fileName);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                            Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                            // Finishing first clears activeActionMode in onDestroyActionMode, so
                            // reloadStatuses does not finish it a second time.
                            mode.finish();
                            reloadStatuses();
                        }
                        return true;
                    case R.id.repost: {
                        // From Android N on, shared files go out as FileProvider content URIs
                        // under the authority packageName + ".provider", since plain file URIs may
                        // not be passed to other apps there.
                        ArrayList<Uri> urls = new ArrayList<>();

                        SparseBooleanArray checkedPositions = gridView.getCheckedItemPositions();
                        for (int i = checkedPositions.size() - 1; i >= 0; i--) {
                            if (checkedPositions.valueAt(i)) {
                                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File((String) gridView.getItemAtPosition(checkedPositions.keyAt(i))));
                                urls.add(uri);
                            }
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Intent intent = new Intent();
                                intent.setType("image/*");
                                // One checked image uses ACTION_SEND with a single stream; two or
                                // more use ACTION_SEND_MULTIPLE with the whole list.
                                if (urls.size() == 1) {
                                    intent.setAction(Intent.ACTION_SEND);
                                    intent.putExtra(Intent.EXTRA_STREAM, urls.get(0))
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                } else {
                                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, urls)
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                                BusinessImageFragment.this.startActivity(Intent.createChooser(intent, "Share Image(s) Via"));


                        } else {
                            ArrayList<Uri> uris = new ArrayList<>();
                            SparseBooleanArray sparseBooleanArray = gridView.getCheckedItemPositions();
                            for (int i = sparseBooleanArray.size() - 1; i >= 0; i--) {
                                if (sparseBooleanArray.valueAt(i)) {
                                    Uri uri = Uri.parse("file://" + new File((String) gridView.getItemAtPosition(sparseBooleanArray.keyAt(i))).getAbsolutePath());
                                    uris.add(uri);
                                }
                            }
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            if (uris.size() == 1) {
                                intent.setAction(Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                            } else {
                                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                            }
                            BusinessImageFragment.this.startActivity(Intent.createChooser(intent, "Share Image(s) Via"));
                        }
                        return true;
                    }
                    case R.id.save:
                        // Copies each checked file through StatusUtils.saveStatus; the grid is not
                        // reloaded because the originals stay in place.
                        SparseBooleanArray sparseBooleanArray = gridView.getCheckedItemPositions();
                        for (int i = sparseBooleanArray.size() - 1; i >= 0; i--) {
                            if (sparseBooleanArray.valueAt(i)) {
                                File file = new File((String) gridView.getItemAtPosition(sparseBooleanArray.keyAt(i)));
                                StatusUtils.saveStatus(file);
                            }
                        }
                        Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                        mode.finish();
                        return true;
                }
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                // Inflates the contextual menu and records the mode so onPause and reloadStatuses
                // can close it.
                MenuInflater inflater = actionMode.getMenuInflater();
                inflater.inflate(R.menu.cab, menu);
                activeActionMode = actionMode;
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                // Set `activeActionMode` to null; it no longer exists
                activeActionMode = null;

                // Uncheck every item that is still checked in the `GridView`.
                if (adapter != null) {
                    // The unchecking pass runs only when the adapter holds at least one name.
                    if (adapter.getNames() != null) {
                        if (adapter.getNames().size() > 0) {
                            SparseBooleanArray sparseBooleanArray = gridView.getCheckedItemPositions();
                            for (int i = sparseBooleanArray.size() - 1; i >= 0; i--) {
                                if (sparseBooleanArray.valueAt(i)) {
                                    // Logs one event for each position still checked, e.g.
                                    // position 4 gives the value "true KEY: 4".
                                    Analytics.trackEvent("Position", sparseBooleanArray.valueAt(i) + " KEY: " + sparseBooleanArray.keyAt(i));
                                    gridView.setItemChecked(sparseBooleanArray.keyAt(i), false);
                                }
                            }

                        }
                    }
                }
                // Reset `actionModeActive` last, since each uncheck above sets it again
                actionModeActive = false;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
                /*
                 * Set the title to the checked count, let the adapter toggle the item,
                 * mark the action mode as active and dismiss a visible snackbar.
                 */
                actionMode.setTitle("" + gridView.getCheckedItemCount());
                // Keeps the adapter's own checked state in step with the grid: it toggles only
                // when the two differ, so a repeated callback for the same state does not flip the
                // item back.
                if (adapter.getCheckedStates().get(position) != checked) adapter.toggleSelection(position);
                actionModeActive = true;
                // An open snackbar from the host activity is dismissed so it does not sit over the
                // selection.
                Snackbar snackbar = BusinessActivity.getSnackbar();
                if (snackbar != null) {
                    if (snackbar.isShown())
                        snackbar.dismiss();
                }
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // False tells the framework the menu was left unchanged.
                return false;
            }

            // Positive button of the delete dialog: runs the same highest-position-first deletion
            // as the no-dialog path, then stores false under the notice key if the box was ticked,
            // so later deletes skip the dialog.
            class DeleteDialogListener implements DialogInterface.OnClickListener {

                private final AppCompatCheckBox noticeCheckBox;
                private final SharedPreferences preferences;
                private final ActionMode actionMode;

                DeleteDialogListener(AppCompatCheckBox noticeCheckBox, SharedPreferences preferences, ActionMode actionMode) {
                    this.noticeCheckBox = noticeCheckBox;
                    this.preferences = preferences;
                    this.actionMode = actionMode;
                }

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    SparseBooleanArray sparseBooleanArray = gridView.getCheckedItemPositions();
                    for (int j = sparseBooleanArray.size() - 1; j >= 0; j--) {
                        if (sparseBooleanArray.valueAt(j)) {
                            String fileName = (String) gridView.getItemAtPosition(sparseBooleanArray.keyAt(j));
                            File f = new File(fileName);
                            try {
                                if (f.exists() && f.isFile()) {
                                    f.delete();
                                    adapter.removeItem(fileName);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    // The box's state is read only on confirm; cancelling never changes the
                    // preference.
                    if (noticeCheckBox.isChecked()) {
                        preferences.edit().putBoolean("business_show_notice_image", false).apply();
                    }
                    Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                    // Ending the mode before reloadStatuses means the reload finds no open mode to
                    // finish.
                    actionMode.finish();
                    reloadStatuses();
                }
            }

            // Negative button: ends the action mode, which unchecks all items and leaves the files
            // untouched.
            class CancelDialogListener implements DialogInterface.OnClickListener {

                private final ActionMode actionMode;

                CancelDialogListener(ActionMode actionMode) {
                    this.actionMode = actionMode;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    actionMode.finish();
                }
            }
        });
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The viewer is started with request code 101, but any OK result reloads the grid.
        if (resultCode == Activity.RESULT_OK) {
            reloadStatuses();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host is taken from BusinessActivity's static instance rather than the fragment's own
        // attached activity.
        this.activity = BusinessActivity.getInstance();
    }

    @Override
    public void onPause() {
        // Closing the action mode before the state is saved stores the grid without a live
        // selection.
        if (BusinessImageFragment.activeActionMode != null) {
            BusinessImageFragment.activeActionMode.finish();
        }
        BusinessImageFragment.savedGridState = this.gridView.onSaveInstanceState();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.activity = BusinessActivity.getInstance();
        // Without storage permissions the splash screen opens instead of restoring the grid; the
        // cast needs the host to be an AppCompatActivity.
        if (!StatusUtils.hasStoragePermissions((androidx.appcompat.app.AppCompatActivity) this.activity)) {
            StatusUtils.openSplashScreen((androidx.appcompat.app.AppCompatActivity) this.activity);
        } else if (this.gridView != null && savedGridState != null) {
            this.gridView.onRestoreInstanceState(savedGridState);
        }
        Log.d("", "OnResume() called Business ImageFrag");
    }

    /**
     * Rebuilds the list from disk: it closes any selection, cancels the running load, swaps in a
     * fresh adapter and starts a new task on it. Any late progress from the old task goes to the
     * old adapter, which the grid no longer shows.
     */
    public void reloadStatuses() {
        if (activeActionMode != null) {
            activeActionMode.finish();
        }
        // The views are looked up from getView(), so this may only run while the fragment's view
        // exists.
        SwipeRefreshLayout refreshLayout = getView().findViewById(R.id.ref);
        GridView gridView = getView().findViewById(R.id.gridview);
        // Cancelling with interrupt allowed; doInBackground checks isCancelled after each file and
        // stops.
        this.loadTask.cancel(true);
        this.adapter = new StatusImageAdapter(this.activity);
        gridView.setAdapter(this.adapter);
        this.loadTask = new StatusLoadTask(this, refreshLayout, this.adapter);
        // The swipe gesture's spinner is turned off first; execute then runs onPreExecute on this
        // thread, which turns it on until the load ends.
        refreshLayout.setRefreshing(false);
        this.loadTask.execute();
    }

    /**
     * Static, so it holds no reference to the fragment; it keeps only the adapter and the refresh
     * layout handed to its constructor.
     */
    public static class StatusLoadTask extends AsyncTask<Void, String, Void> {
        StatusImageAdapter adapter;
        SwipeRefreshLayout refreshLayout;

        StatusLoadTask(BusinessImageFragment statusImageFragment, SwipeRefreshLayout swipeRefreshLayout, StatusImageAdapter statusImageAdapter) {
            this.refreshLayout = swipeRefreshLayout;
            this.adapter = statusImageAdapter;
        }

        public Void doInBackground(Void... voidArr) {
            // listFiles returns null when the folder is missing or unreadable; then nothing is
            // published and onPostExecute just stops the spinner.
            File[] listFiles = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/.Statuses/").listFiles();
            if (listFiles != null && listFiles.length >= 1) {
                // Sorts by file name with Commons IO's case-sensitive name comparator, which sets
                // the grid's order.
                Arrays.sort(listFiles, org.apache.commons.io.comparator.NameFileComparator.NAME_COMPARATOR);
            }
            if (listFiles != null) {
                File[] fileArr = listFiles;
                for (File file : fileArr) {
                    // Only files StatusUtils accepts as images are published, one path per call,
                    // so the grid fills as the folder is scanned.
                    if (StatusUtils.isImageFile(file)) {
                        publishProgress(file.getAbsolutePath());
                    }
                    if (isCancelled()) {
                        return null;
                    }
                }
            }
            return null;
        }

        public void onProgressUpdate(String... paths) {
            // Paths reach the adapter on the UI thread, the one the grid reads it on.
            this.adapter.addItem(paths[0]);
        }

        public void onPostExecute(Void voidR) {
            // The grid is refreshed once more after the last path arrives.
            this.adapter.notifyDataSetChanged();
            if (this.refreshLayout != null) {
                // The spinner is turned off only if it is still showing.
                if (this.refreshLayout.isRefreshing()) {
                    this.refreshLayout.setRefreshing(false);
                }
            }
            super.onPostExecute(voidR);
        }

        public void onPreExecute() {
            // Runs on the UI thread before the scan begins, so the adapter starts empty and the
            // spinner shows even when the load was not started by a swipe.
            this.adapter.clear();
            this.refreshLayout.setRefreshing(true);
            super.onPreExecute();
        }
    }
}
