/*
 * Shows the image files found in a fixed hidden folder under external storage as a multi-select
 * grid, with actions to save, share and delete them. A static background task lists and sorts the
 * folder off the main thread and feeds each image path into the adapter, and reloadFiles cancels
 * it and starts a fresh one on a new adapter after a swipe, a delete or an OK result from the
 * viewer. A long press opens a contextual action bar whose listener reads the grid's checked
 * positions as path strings. A tap stores the position and asks MainActivity to maybe show an ad,
 * and the callback registered in onAttach then opens ImageViewer at that position. The static
 * actionMode and savedGridState fields are shared across lifecycle calls, while activity comes
 * from MainActivity.getInstance() and is set again in onActivityCreated and onResume.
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

import com.selletor.adapter.StatusImageAdapter;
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
     * Static, so the grid's scroll state outlives this instance; it is written in onPause and
     * restored in onResume and after the viewer returns RESULT_OK.
     */
    public static Parcelable savedGridState;
    /**
     * Static handle to the open action bar, set in onCreateActionMode and nulled in
     * clearSelection; onPause and reloadFiles finish it when non-null.
     */
    public static ActionMode actionMode;
    private GridView gridView;
    private StatusImageAdapter adapter;
    private Activity activity;
    /**
     * Position of the last tapped cell, read later by the image callback to tell the viewer where
     * to start.
     */
    private int selectedPosition;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * The running loader; reloadFiles cancels it before starting a replacement bound to a new
     * adapter.
     */
    private LoadFilesTask loadTask;

    /**
     * Drops the static mode reference and unchecks each checked cell, logging each one; when the
     * adapter has no names the grid's checks are left as they are.
     */
    private void clearSelection() {
        Analytics.trackEvent("CLOSE", "MODE");
        actionMode = null;
        if (adapter != null && adapter.getNames() != null && adapter.getNames().size() > 0) {
            SparseBooleanArray checkedItems = gridView.getCheckedItemPositions();
            for (int i = checkedItems.size() - 1; i >= 0; i--) {
                if (checkedItems.valueAt(i)) {
                    Analytics.trackEvent("Position", checkedItems.valueAt(i) + " KEY: " + checkedItems.keyAt(i));
                    gridView.setItemChecked(checkedItems.keyAt(i), false);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.imo, container, false);
        new StatusUtils(activity);
        gridView = rootView.findViewById(R.id.gridview);
        swipeRefresh = rootView.findViewById(R.id.ref);
        swipeRefresh.setColorScheme(R.color.colorAccent, R.color.colorPrimary);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadFiles();
            }
        });
        // The adapter and loader are created as a pair, since the loader writes into this adapter
        // and drives this refresh layout; reloadFiles replaces both together.
        adapter = new StatusImageAdapter(activity);
        gridView.setAdapter(adapter);
        loadTask = new LoadFilesTask(StatusImageFragment.this,
                swipeRefresh,
                adapter);
        loadTask.execute();
        gridView.setOnItemClickListener(itemClickListener);
        // In MULTIPLE_MODAL a long press starts the action bar, and while it is open taps toggle
        // checks instead of reaching itemClickListener.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode,
                                                  int position, long id, boolean checked) {
                // Here you can do something when items are selected/de-selected,
                // such as update the title in the CAB
                mode.setTitle(gridView.getCheckedItemCount() + "");
                // Keeps the adapter's own checked states in step with the grid; toggling only on a
                // mismatch means an event repeating the current state changes nothing.
                if (adapter.getCheckedStates().get(position) != checked) adapter.toggleSelection(position);
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                // Respond to clicks on the actions in the CAB
                switch (item.getItemId()) {
                    case R.id.save:
                        SparseBooleanArray checkedItems = gridView.getCheckedItemPositions();
                        for (int i = 0; i < checkedItems.size(); i++) {
                            if (checkedItems.valueAt(i)) {
                                // Grid items are path strings returned by the adapter, so each
                                // checked position is cast and wrapped in a File before saving.
                                String name = (String) gridView.getItemAtPosition(checkedItems.keyAt(i));
                                StatusUtils.saveStatus(new File(name));
                            }
                        }
                        // The toast and the closing of the bar follow the loop, once for the whole
                        // selection.
                        Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                        mode.finish(); // Action finished, close the CAB
                        return true;
                    case R.id.repost:
                        // Content URIs come from the FileProvider whose authority is the package
                        // name plus ".provider"; they are only used in the N and higher branch
                        // below.
                        ArrayList<Uri> uris = new ArrayList<>();
                        SparseBooleanArray checked = gridView.getCheckedItemPositions();
                        // Walking from the end puts the URIs in descending position order; checks
                        // at 0, 2 and 5 give URIs for 5, 2 and 0.
                        for (int i = checked.size() - 1; i >= 0; i--) {
                            if (checked.valueAt(i)) {
                                uris.add(FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider",
                                        new File((String) gridView.getItemAtPosition(checked.keyAt(i)))));
                            }
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // if N and higher
                            Intent sendIntent = new Intent();
                            sendIntent.setType("image/*");
                            // With exactly one URI a single stream is sent; any other count,
                            // including zero, takes ACTION_SEND_MULTIPLE with the list.
                            if (uris.size() == 1) { // single file share
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0)); //Added file
                            } else { // multiple file share
                                sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris); //Added file
                            }
                            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(sendIntent);
                        } else {
                            ArrayList<Uri> fileUris = new ArrayList<>();
                            SparseBooleanArray checkedFiles = gridView.getCheckedItemPositions();
                            for (int i = checkedFiles.size() - 1; i >= 0; i--) {
                                if (checkedFiles.valueAt(i)) {
                                    // Each path is made absolute and prefixed with the file
                                    // scheme, giving a file URI readable by the receiving app on
                                    // these older versions.
                                    fileUris.add(Uri.parse("file://" + new File((String) gridView.getItemAtPosition(checkedFiles.keyAt(i))).getAbsolutePath()));
                                }
                            }
                            Intent sendIntent = new Intent();
                            sendIntent.setType("image/*");
                            if (fileUris.size() == 1) { // single file share
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_STREAM, fileUris.get(0)); //Added file
                            } else { // multiple file share
                                sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris); //Added file
                            }

                            // Older versions go through the system chooser; the N and higher
                            // branch starts the send intent directly.
                            startActivity(Intent.createChooser(sendIntent, "Share Image(s) Via"));
                        }
                        // Unlike save and delete, sharing leaves the action bar and the selection
                        // open.
                        return true;
                    case R.id.delete:
                        // The notice view is inflated each time; its checkbox starts unchecked and
                        // takes the notice text's color.
                        View view = LayoutInflater.from(activity).inflate(R.layout.multi_delete_notice, null);
                        final TextView textView = view.findViewById(R.id.notice_text);
                        final AppCompatCheckBox checkBox = view.findViewById(R.id.notice_checkbox);
                        checkBox.setChecked(false);
                        checkBox.setTextColor(textView.getCurrentTextColor());
                        // The preference file and key share one name; the default true shows the
                        // dialog until a confirm with the box ticked stores false.
                        final SharedPreferences preferences = activity.getSharedPreferences("show_notice_image", Context.MODE_PRIVATE);
                        if (preferences.getBoolean("show_notice_image", true)) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                            alertDialog.setView(view);
                            // Not cancelable, so only Yes or Nope close it, and each of them
                            // finishes the action bar.
                            alertDialog.setCancelable(false);
                            alertDialog.setPositiveButton("Yes", new DeleteConfirmListener(checkBox, preferences, mode));
                            alertDialog.setNegativeButton("Nope", new CancelClickListener(mode));
                            AlertDialog d = alertDialog.create();
                            d.show();
                        } else {
                            // Same delete loop as DeleteConfirmListener, run directly once the
                            // notice has been turned off.
                            String name;
                            SparseBooleanArray checkedPositions = gridView.getCheckedItemPositions();
                            // Going from the highest checked position down means any removal from
                            // the adapter's list happens above the positions still to be read, so
                            // those keep mapping to the same paths.
                            for (int i = checkedPositions.size() - 1; i >= 0; i--) {
                                if (checkedPositions.valueAt(i)) {
                                    name = (String) gridView.getItemAtPosition(checkedPositions.keyAt(i));
                                    File file = new File(name);
                                    try {
                                        // Only paths that exist as regular files are deleted and
                                        // removed from the adapter; a missing path or a directory
                                        // is skipped.
                                        if (file.exists() && file.isFile()) {
                                            file.delete();
                                            adapter.removeItem(name);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                            mode.finish();
                            // Rescans the folder so the grid matches what is left on disk.
                            reloadFiles();
                        }
                        return true;
                    case R.id.chk_unchk:
                        // Select-all toggle: only when every cell is checked are all unchecked;
                        // otherwise all are checked, so with 9 of 10 checked all 10 become
                        // checked. Unchecking the last cell in modal mode also ends the action
                        // bar.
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
                        // Returns true without finishing, so the new selection stays open for
                        // another action.
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Inflate the menu for the CAB
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.cab, menu);
                // Storing the mode in the static field lets onPause and reloadFiles close the bar
                // from outside this listener.
                actionMode = mode;
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Runs on every exit from the bar, whether after an action, a back press or a
                // dialog button, so the checks and the static reference are cleared each time.
                clearSelection();
                mode.finish();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Here you can perform updates to the CAB due to
                // an invalidate() request
                return false;
            }

            // Keeps the checkbox, preferences and mode captured when the dialog was built, so the
            // Yes click can act on them later.
            class DeleteConfirmListener implements DialogInterface.OnClickListener {
                private final AppCompatCheckBox checkBox;
                private final SharedPreferences preferences;
                private final ActionMode actionMode;

                DeleteConfirmListener(AppCompatCheckBox checkBox,
                                      SharedPreferences preferences,
                                      ActionMode actionMode) {
                    this.checkBox = checkBox;
                    this.preferences = preferences;
                    this.actionMode = actionMode;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String name;
                    SparseBooleanArray checkedItems = gridView.getCheckedItemPositions();
                    for (int i = checkedItems.size() - 1; i >= 0; i--) {
                        if (checkedItems.valueAt(i)) {
                            name = (String) gridView.getItemAtPosition(checkedItems.keyAt(i));
                            File file = new File(name);
                            try {
                                if (file.exists() && file.isFile()) {
                                    file.delete();
                                    adapter.removeItem(name);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (checkBox.isChecked()) {
                        preferences.edit().putBoolean("show_notice_image", false).apply();
                    }

                    Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                    actionMode.finish();
                    reloadFiles();

                }
            }

            class CancelClickListener implements DialogInterface.OnClickListener {
                private final ActionMode actionMode;

                CancelClickListener(ActionMode actionMode) {
                    this.actionMode = actionMode;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    clearSelection();
                    actionMode.finish();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code with RESULT_OK triggers a rescan and a scroll restore; other results
        // leave the grid unchanged.
        if (resultCode == Activity.RESULT_OK) {
            reloadFiles();
            // Restores the scroll state that onPause saved when the viewer covered this screen.
            gridView.onRestoreInstanceState(savedGridState);
        }
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
            try {
                // The position must be stored before asking for an ad, because the callback set in
                // onAttach reads selectedPosition when it opens the viewer.
                selectedPosition = position;
                if (activity instanceof MainActivity) {
                    Analytics.trackEvent("Yes", "Done");
                    ((MainActivity) activity).maybeShowAd();
                }
            } catch (Throwable throwable) {
                throw new NoClassDefFoundError(throwable.getMessage());
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The callback is only registered under MainActivity; under any other host a tap never
        // opens the viewer.
        if (context instanceof MainActivity) {
            ((MainActivity) context).setImageCallback(new PlaybackCallback() {
                @Override
                public void onResult(boolean isVideo) {
                    // The viewer opens only when the callback reports isVideo as false. It
                    // receives the saved position and the adapter's full name list, and request
                    // code 101 leads back to onActivityResult.
                    if (!isVideo) {
                        Intent intent = new Intent(activity, ImageViewer.class);
                        intent.putExtra("position", selectedPosition);
                        intent.putExtra("list", adapter.getNames());
                        StatusImageFragment.this.startActivityForResult(intent, 101);
                    }
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity reference comes from MainActivity's static getInstance rather than from
        // getActivity(), and onResume refreshes it.
        activity = MainActivity.getInstance();
    }

    @Override
    public void onPause() {
        // Finishing an open bar runs onDestroyActionMode, which clears the checks before the
        // scroll state is saved.
        if (actionMode != null)
            actionMode.finish();
        savedGridState = gridView.onSaveInstanceState();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        activity = MainActivity.getInstance();
        // Without storage permission the splash screen opens instead of restoring scroll; both
        // calls require the host to be an AppCompatActivity.
        if (!StatusUtils.hasStoragePermissions((AppCompatActivity) activity))
            StatusUtils.openSplashScreen((AppCompatActivity) activity);
        else if (gridView != null && savedGridState != null) {
            gridView.onRestoreInstanceState(savedGridState);
        }
        Log.d("", "OnResume() called ImageFrag");
    }

    /**
     * Closes the bar, cancels the running scan and binds a new adapter, so paths published by the
     * old task land only in the discarded adapter. Views are looked up through getView(), so this
     * only works while the fragment's view exists.
     */
    public void reloadFiles() {
        if (actionMode != null) {
            actionMode.finish();
        }
        final SwipeRefreshLayout refreshLayout = getView().findViewById(R.id.ref);
        final GridView grid = getView().findViewById(R.id.gridview);
        // Cancelling with interrupt set also makes isCancelled() true, which ends the old scan at
        // its next file.
        loadTask.cancel(true);
        adapter = new StatusImageAdapter(activity);
        grid.setAdapter(adapter);
        loadTask = new LoadFilesTask(StatusImageFragment.this, refreshLayout, adapter);
        // The swipe gesture's spinner is turned off before starting; onPreExecute turns it on
        // again until the files are loaded.
        refreshLayout.setRefreshing(false);
        loadTask.execute();
    }

    /**
     * Static nested, so it holds no implicit reference to the fragment; it keeps only the refresh
     * layout and adapter it was given.
     */
    public static class LoadFilesTask extends AsyncTask<Void, String, Void> {
        SwipeRefreshLayout refreshLayout;
        StatusImageAdapter adapter;

        public LoadFilesTask(StatusImageFragment fragment, SwipeRefreshLayout refreshLayout, StatusImageAdapter adapter) {
            this.refreshLayout = refreshLayout;
            this.adapter = adapter;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A fixed hidden folder under the external storage root.
            File statusesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/.Statuses/");
            // listFiles returns null when the folder is missing or unreadable, in which case
            // nothing is published and the grid stays empty.
            File[] statuses = statusesDir.listFiles();
            if (statuses != null && statuses.length >= 1) {
                // Commons IO NAME_COMPARATOR compares names case-sensitively, so "B.jpg" sorts
                // before "a.jpg".
                Arrays.sort(statuses, org.apache.commons.io.comparator.NameFileComparator.NAME_COMPARATOR);
            }
            if (statuses != null) {
                for (File status : statuses) {
                    // Only image files are added. The list is read off the main thread, so each path
                    // reaches the adapter in onProgressUpdate, which is notified only in
                    // onPostExecute.
                    if (StatusUtils.isImageFile(status)) {
                        publishProgress(status.getAbsolutePath());
                    }
                    // Cancellation is checked after each entry, whether or not it was an image, so
                    // a cancelled scan stops within one file.
                    if (isCancelled()) {
                        return null;
                    }
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... paths) {
            // Runs on the main thread with one path per call, since each publishProgress call
            // passes a single path.
            adapter.addItem(paths[0]);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the scan starts, so the adapter is emptied before any
            // new path arrives and the spinner shows during loading.
            adapter.clear();
            refreshLayout.setRefreshing(true);
            super.onPreExecute();
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            adapter.notifyDataSetChanged();
            // The refresh indicator is switched off only when the layout exists and isRefreshing() returns
            // true.
            if (!(refreshLayout == null) && refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }
    }
}
