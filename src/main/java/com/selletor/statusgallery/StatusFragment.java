/*
 * Shows status images from a fixed external-storage directory in a pull-to-refresh grid, and lets
 * the user share, delete, save or select all of them through a multi-choice action mode. Loading
 * runs in LoadStatusTask: onPreExecute clears the adapter, the worker publishes each image path,
 * and onPostExecute tells the grid once at the end. reloadStatuses is the common path after
 * deletes, viewer results and pulls: it ends any action mode, cancels the running task and builds
 * a fresh adapter and task. A tap opens ImageViewer directly, or under MainActivity waits for the
 * ad callback registered in onAttach.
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

import com.selletor.adapter.StatusImageAdapter;
import com.selletor.gsmarea.stock.PsActivity;
import com.selletor.gsmarea.stock.core.MainActivity;
import com.selletor.gsmarea.viewers.ImageViewer;
import com.selletor.utils.Analytics;
import com.selletor.utils.StatusUtils;
import com.selletor.utils.callbacks.PlaybackCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import maheshmanseta.app.statussaver.R;

public class StatusFragment
        extends Fragment {

    /**
     * Captured in onPause and restored in onResume only when storage permissions are granted;
     * being static, it outlives this fragment instance.
     */
    public static Parcelable savedGridState;
    private GridView gridView;
    private StatusImageAdapter adapter;
    private Activity activity;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode; onPause and reloadStatuses
     * finish it whenever it is non-null.
     */
    public static ActionMode actionMode;
    /**
     * Set true on every check change and reset to false when the action mode is destroyed.
     */
    public static boolean selectionActive;
    /**
     * Last tapped grid position, read later by the MainActivity image callback when the viewer
     * finally opens.
     */
    private int selectedPosition;
    /**
     * The loader currently filling the adapter; reloadStatuses cancels it before starting a new
     * one, since an AsyncTask instance can execute only once.
     */
    private LoadStatusTask loadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.imo, container, false);
        new StatusUtils(activity);

        gridView = rootView.findViewById(R.id.gridview);
        refreshLayout = rootView.findViewById(R.id.ref);
        refreshLayout.setColorScheme(R.color.colorAccent, R.color.colorPrimary);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadStatuses();
            }
        });
        adapter = new StatusImageAdapter(activity);
        gridView.setAdapter(adapter);

        // The first load starts here; every later load goes through reloadStatuses.
        loadTask = new LoadStatusTask(this, refreshLayout, adapter);
        loadTask.execute();

        gridView.setOnItemClickListener(itemClickListener);
        // In this mode a long press starts the action mode handled by the listener below, while
        // plain taps go to itemClickListener.
        gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                SparseBooleanArray selected;

                // Each handled menu item returns true; any other id returns false so the system
                // can handle it.
                switch (item.getItemId()) {
                    case R.id.repost:
                        ArrayList<Uri> uris = new ArrayList<>();
                        selected = gridView.getCheckedItemPositions();
                        // Walks the checked-position map from last entry to first, and the valueAt
                        // test skips positions that were checked and then unchecked. Example: keys
                        // {2, 3, 5} with values {true, false, true} add two URIs, for position 5
                        // and then 2.
                        for (int i = selected.size() - 1; i >= 0; --i) {
                            if (selected.valueAt(i)) {
                                // Content URIs use the authority formed from the package name plus
                                // ".provider", so the manifest's FileProvider must be declared
                                // under that name.
                                uris.add(
                                        FileProvider.getUriForFile(activity,
                                                activity.getPackageName() + ".provider",
                                                new File((String) gridView.getItemAtPosition(selected.keyAt(i))))
                                );
                            }
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            // Exactly one URI goes out as ACTION_SEND with a single stream extra;
                            // any other count, zero included, goes as ACTION_SEND_MULTIPLE with
                            // the whole list.
                            if (uris.size() == 1) {
                                intent.setAction(Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                            } else {
                                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                            }
                            // The new-task flag is added only on this branch.
                            intent.addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK);

                            startActivity(
                                    Intent.createChooser(
                                            intent,
                                            "Share Image(s) Via"
                                    )
                            );
                        } else {

                            Intent intent;
                            // The list is rebuilt from scratch, so no content URI from the first
                            // loop reaches this intent.
                            uris = new ArrayList<>();
                            selected = gridView.getCheckedItemPositions();
                            for (int i = selected.size() - 1; i >= 0; --i) {
                                if (selected.valueAt(i)) {
                                    uris.add(
                                            Uri.parse(
                                                    "file://" + new File((String) gridView.getItemAtPosition(selected.keyAt(i))).getAbsolutePath())
                                    );
                                }
                            }
                            intent = new Intent();
                            intent.setType("image/*");
                            if (uris.size() == 1) {
                                intent.setAction(Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                            } else {
                                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                            }

                            startActivity(
                                    Intent.createChooser(
                                            intent,
                                            "Share Image(s) Via"
                                    )
                            );
                        }
                        return true;
                    // The confirmation dialog appears unless the user earlier ticked its checkbox;
                    // the preference defaults to true, so a first delete always asks.
                    case R.id.delete:
                        View noticeView = LayoutInflater.from(activity).inflate(R.layout.multi_delete_notice, null);
                        TextView noticeText = noticeView.findViewById(R.id.notice_text);
                        AppCompatCheckBox noticeCheckbox = noticeView.findViewById(R.id.notice_checkbox);
                        noticeCheckbox.setChecked(false);
                        noticeCheckbox.setTextColor(noticeText.getCurrentTextColor());
                        // The same string serves as both the preferences file name and the key
                        // inside it, and ConfirmDeleteListener writes that key.
                        SharedPreferences pref = activity.getSharedPreferences("ps_show_notice_image", Context.MODE_PRIVATE);

                        if (pref.getBoolean("ps_show_notice_image", true)) {
                            // The dialog is not cancelable, so it closes only through Yes, which
                            // deletes, or Nope, which just ends the mode.
                            new AlertDialog.Builder(activity)
                                    .setView(noticeView)
                                    .setCancelable(false)
                                    .setPositiveButton("Yes", new ConfirmDeleteListener(noticeCheckbox, pref, mode))
                                    .setNegativeButton("Nope", new CancelDeleteListener(mode))
                                    .create()
                                    .show();
                        } else {
                            // Same deletion as ConfirmDeleteListener.onClick, without the
                            // preference write, used once the notice has been turned off.
                            String imagePath;
                            File selectedFile;
                            selected = gridView.getCheckedItemPositions();
                            for (int i = selected.size() - 1; i >= 0; --i) {
                                if (selected.valueAt(i)) {
                                    imagePath = (String) gridView.getItemAtPosition(selected.keyAt(i));
                                    selectedFile = new File(imagePath);
                                    try {
                                        // Only paths that exist and are regular files are deleted
                                        // and removed from the adapter; anything else stays listed
                                        // until the reload.
                                        if (selectedFile.exists()) {
                                            if (selectedFile.isFile()) {
                                                selectedFile.delete();
                                                adapter.removeItem(imagePath);
                                            }
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                            // Finishing the mode first clears the grid's checks; reloadStatuses
                            // then replaces the adapter, so removed items drop out of the grid.
                            mode.finish();
                            reloadStatuses();
                        }
                        return true;
                    case R.id.save:
                        // Every checked file is passed to StatusUtils.saveStatus, and the toast
                        // appears after the loop whatever each call did.
                        selected = gridView.getCheckedItemPositions();
                        for (int i = selected.size() - 1; i >= 0; --i) {
                            if (selected.valueAt(i)) {
                                StatusUtils.saveStatus(
                                        new File((String) gridView.getItemAtPosition(selected.keyAt(i)))
                                );
                            }
                        }
                        Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                        mode.finish();
                        return true;
                    // Acts as a toggle: if every item is checked all are unchecked, otherwise all
                    // are checked. Example: with 5 items and 3 checked, one press checks all 5 and
                    // the next press unchecks all 5.
                    case R.id.chk_unchk:
                        if (gridView.getCount() == gridView.getCheckedItemCount()) {
                            for (int i = 0, c = gridView.getCount(); i < c; ++i) {
                                gridView.setItemChecked(i, false);
                            }
                        } else {
                            for (int i = 0, c = gridView.getCount(); i < c; ++i) {
                                gridView.setItemChecked(i, true);
                            }
                        }
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // The mode is kept in the static field so onPause and reloadStatuses can end it
                // from outside this listener.
                mode.getMenuInflater().inflate(R.menu.cab, menu);
                actionMode = mode;
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                actionMode = null;
                // Unchecks every checked grid position so the next action mode starts empty; this
                // is skipped when the adapter holds no names.
                if (adapter != null && adapter.getNames() != null) {
                    if (adapter.getNames().size() > 0) {
                        SparseBooleanArray selected = gridView.getCheckedItemPositions();
                        for (int i = selected.size() - 1; i >= 0; --i) {
                            if (selected.valueAt(i)) {
                                // The logged value is the check flag, true here because of the
                                // test above, plus the grid position.
                                Analytics.trackEvent("Position", selected.valueAt(i) + " KEY: " + selected.keyAt(i));
                                gridView.setItemChecked(selected.keyAt(i), false);
                            }
                        }
                    }
                }
                // Cleared last, since each uncheck above reports a check change that sets it.
                selectionActive = false;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {
                // The title shows the number of checked items as plain text.
                mode.setTitle(
                        "" + gridView.getCheckedItemCount()
                );

                // Keeps the adapter's own selection state in step with the grid, toggling only
                // when the two differ so a repeated event cannot flip it back.
                if (adapter.getCheckedStates().get(position) != checked) adapter.toggleSelection(position);
                selectionActive = true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the system the menu was not changed.
                return false;
            }


            // Confirm handler for the delete dialog, holding the dialog's checkbox, the notice
            // preferences and the mode to finish afterwards.
            class ConfirmDeleteListener
                    implements DialogInterface.OnClickListener {

                private final AppCompatCheckBox checkBox;

                private final SharedPreferences prefs;

                private final ActionMode actionMode;

                ConfirmDeleteListener(AppCompatCheckBox checkBox,
                                      SharedPreferences prefs, ActionMode actionMode) {
                    this.checkBox = checkBox;
                    this.prefs = prefs;
                    this.actionMode = actionMode;
                }

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String imagePath;
                    File selectedFile;
                    SparseBooleanArray selected = gridView.getCheckedItemPositions();
                    for (int count = selected.size() - 1; count >= 0; --count) {
                        if (selected.valueAt(count)) {
                            imagePath = (String) gridView.getItemAtPosition(selected.keyAt(count));
                            selectedFile = new File(imagePath);
                            try {
                                if (selectedFile.exists()) {
                                    if (selectedFile.isFile()) {
                                        selectedFile.delete();
                                        adapter.removeItem(imagePath);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Ticking the box stores false under the notice key, so later deletes go
                    // straight to the deletion path without the dialog.
                    if (this.checkBox.isChecked()) {
                        this.prefs.edit().putBoolean("ps_show_notice_image", false).apply();
                    }

                    Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                    this.actionMode.finish();
                    // Reloading after the mode ends rebuilds the grid from the directory so
                    // deleted files disappear.
                    reloadStatuses();
                }
            }

            // Nope handler: ends the action mode, whose destroy callback clears the checks, and
            // leaves all files untouched.
            class CancelDeleteListener
                    implements DialogInterface.OnClickListener {

                private final ActionMode actionMode;

                CancelDeleteListener(ActionMode actionMode) {
                    this.actionMode = actionMode;
                }

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    this.actionMode.finish();
                }
            }

        });

        return rootView;
    }

    /**
     * Handles single taps; long presses go to the action mode instead.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // The position is stored for the viewer callback. Under MainActivity the viewer
                // opens only after the ad step reports back through the callback set in onAttach.
                selectedPosition = position;
                if (activity instanceof MainActivity) {
                    Analytics.trackEvent("Yes", "Done");
                    // ImageViewer is started from the callback registered in onAttach
                    ((MainActivity) activity).maybeShowAd();
                } else {
                    Intent intent = new Intent(activity, ImageViewer.class);
                    intent.putExtra("position", position);
                    intent.putExtra("list", adapter.getNames());
                    // Both viewer paths use request code 101, and onActivityResult reloads on
                    // RESULT_OK.
                    startActivityForResult(intent, 101);
                }
            } catch (Throwable e) {
                // Any Throwable is rethrown as NoClassDefFoundError that keeps only the original
                // message, not the cause.
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code of RESULT_OK triggers a reload, whatever the request code was.
        if (resultCode == Activity.RESULT_OK)
            reloadStatuses();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The callback is only registered when the host is MainActivity. Any other host opens
        // the viewer straight from the tap.
        if(context instanceof MainActivity) {
            ((MainActivity) context).setImageCallback(new PlaybackCallback() {
                @Override
                public void onResult(boolean isVideo) {
                    // Only an image result opens the viewer, positioned at the last tapped index
                    // with the adapter's current name list.
                    if (!isVideo) {
                        Intent imagePlayIntent = new Intent(activity, ImageViewer.class);
                        imagePlayIntent.putExtra("position", selectedPosition);
                        imagePlayIntent.putExtra("list", adapter.getNames());
                        startActivityForResult(imagePlayIntent, 101);
                    }
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity reference comes from PsActivity.getInstance rather than from the attach
        // context, and onResume fetches it again.
        activity = PsActivity.getInstance();
    }

    @Override
    public void onPause() {
        // Ending the mode here clears the selection before the grid state is saved.
        if (actionMode != null) {
            actionMode.finish();
        }

        // Save GridView state
        savedGridState = gridView.onSaveInstanceState();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        activity = PsActivity.getInstance();
        // The activity is cast to AppCompatActivity; without storage permissions the splash screen
        // opens and the saved grid state is not restored.
        if (!StatusUtils.hasStoragePermissions((androidx.appcompat.app.AppCompatActivity) activity)) {
            StatusUtils.openSplashScreen((androidx.appcompat.app.AppCompatActivity) activity);
        } else {
            if (gridView != null && savedGridState != null) {
                gridView.onRestoreInstanceState(savedGridState);
            }
        }

        Log.d("", "OnResume() called PS ImageFrag");
    }

    /**
     * Needs the fragment's view to exist, since both views are looked up again through getView.
     */
    public void reloadStatuses() {
        if (actionMode != null) {
            actionMode.finish();
        }
        SwipeRefreshLayout layout = getView().findViewById(R.id.ref);
        GridView grid = getView().findViewById(R.id.gridview);

        // cancel(true) marks the old task cancelled; its worker stops at the next file check, and
        // it keeps only the old adapter, so its items cannot reach the new grid.
        loadTask.cancel(true);
        adapter = new StatusImageAdapter(activity);
        grid.setAdapter(adapter);
        loadTask = new LoadStatusTask(this, layout, adapter);
        // The spinner is switched off here, then turned back on by the new task's onPreExecute.
        layout.setRefreshing(false);
        loadTask.execute();
    }


    /**
     * Static nested task that fills the given adapter and drives the given refresh spinner; it
     * holds no reference to the fragment.
     */
    public static class LoadStatusTask
            extends AsyncTask<Void, String, Void> {

        SwipeRefreshLayout refreshLayout;

        StatusImageAdapter adapter;

        public LoadStatusTask(StatusFragment fragment,
                              SwipeRefreshLayout refreshLayout, StatusImageAdapter adapter) {
            this.refreshLayout = refreshLayout;
            this.adapter = adapter;
        }

        /**
         * Lists a fixed directory under external storage. If the directory is missing or
         * unreadable, listFiles returns null and the adapter stays empty. Items are handed from the
         * worker thread to onProgressUpdate, and the grid is only told about them in onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            File statusDir = new File(
                    Environment.getExternalStorageDirectory().getAbsolutePath() + "/parallel_intl/0/WhatsApp/Media/.Statuses");
            File statuses[] = statusDir.listFiles();
            // Files are sorted by name with the commons-io name comparator, which is case
            // sensitive, so "B.jpg" comes before "a.jpg".
            if (statuses != null && statuses.length >= 1) {
                Arrays.sort(
                        statuses,
                        org.apache.commons.io.comparator.NameFileComparator.NAME_COMPARATOR
                );
            }

            if (statuses == null) {
                return null;
            }

            for (File status : statuses) {
                // Only files that StatusUtils.isImageFile accepts are published, one path per
                // progress call.
                if (StatusUtils.isImageFile(status)) {
                    publishProgress(status.getAbsolutePath());
                }
                // Cancellation is checked after each file, so a cancelled task stops within one
                // iteration.
                if (this.isCancelled()) {
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... paths) {
            // Runs on the UI thread and appends without notifying; the grid is refreshed once in
            // onPostExecute.
            adapter.addItem(paths[0]);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the worker starts, so the adapter is empty before any
            // path arrives.
            adapter.clear();
            refreshLayout.setRefreshing(true);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            adapter.notifyDataSetChanged();
            // The spinner is stopped only when a layout exists and is still refreshing.
            if (refreshLayout != null)
                if (refreshLayout.isRefreshing())
                    refreshLayout.setRefreshing(false);

            super.onPostExecute(aVoid);
        }
    }
}
