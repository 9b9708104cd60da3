/*
 * Adapter for image paths that marks selected items. addItem appends the path to names and an
 * unselected SelectableItem to selectionStates at the same index, while checkedStates separately
 * records checked positions. toggleSelection flips both records and setChecked asks the attached
 * views to redraw, after which getView loads each path with Glide and shows tvSelection only for
 * selected entries. clear empties all three stores together.
 */
package com.selletor.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.selletor.model.SelectableItem;
import com.selletor.ui.SqImage;
import com.selletor.utils.Analytics;

import java.util.ArrayList;

import maheshmanseta.app.statussaver.R;

public class StatusImageAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Keyed by position and holding only true values: unchecking deletes the key, so get() on it
     * falls back to false.
     */
    private SparseBooleanArray checkedStates;
    /**
     * Parallel to selectionStates: index i in both refers to the same path.
     */
    ArrayList<String> names = new ArrayList<>();
    ArrayList<SelectableItem> selectionStates = new ArrayList<>();

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.digz, null);
        }
        SqImage imageView = convertView.findViewById(com.google.android.material.R.id.image);
        TextView tvSelection = convertView.findViewById(R.id.tvSelection);
        int visibility = View.GONE;
        // The override takes the view's current size and centerCrop fills it;
        // DiskCacheStrategy.ALL keeps both the source and the resized data on disk.
        RequestOptions myOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).override(imageView.getWidth(), imageView.getHeight()).centerCrop();
        // Glide is bound to the activity while it is alive; otherwise the parent's context is
        // used, so the request is not tied to a destroyed activity.
        if (activity != null && isActivityAlive(activity)) {
            RequestBuilder<Bitmap> glideRequest = Glide.with(activity).asBitmap().apply(myOptions);
            glideRequest.load(names.get(position));
            glideRequest.transition(com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions.withCrossFade());
            glideRequest.into(imageView);
            Log.d("ImageAdapter", "" + isActivityAlive(activity));
        } else {
            RequestBuilder<Bitmap> glideRequest = Glide.with(viewGroup.getContext()).asBitmap().apply(myOptions);
            glideRequest.load(names.get(position));
            glideRequest.transition(com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions.withCrossFade());
            glideRequest.into(imageView);
        }
        Analytics.trackEvent("Selection: " + position, selectionStates.get(position).isSelected() + "");
        // The mark starts GONE and turns VISIBLE only for a selected entry, so a recycled view
        // never keeps an old mark.
        if (selectionStates.get(position) != null && selectionStates.get(position).isSelected()) {
            visibility = View.VISIBLE;
        }
        tvSelection.setVisibility(visibility);

        return convertView;
    }

    public StatusImageAdapter(Activity activity) {
        this.activity = activity;
        checkedStates = new SparseBooleanArray();
    }

    /**
     * A null context counts as dead and any non-Activity context as alive; isDestroyed exists only
     * from API 17, so older versions check isFinishing alone.
     */
    public static boolean isActivityAlive(Context context) {
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (activity.isDestroyed() || activity.isFinishing()) {
                    return false;
                }
            } else if (activity.isFinishing()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int getCount() {
        return names.size();
    }

    public void clear() {
        names.clear();
        selectionStates.clear();
        checkedStates.clear();
    }

    /**
     * Flips position i in both stores; for example, with three items, toggling 2 puts 2 to true in
     * checkedStates and swaps selectionStates[2] for a new selected item with the same path, and
     * toggling 2 again deletes the key and stores an unselected item.
     */
    public void toggleSelection(int i) {
        // A finished delete unchecks positions that the adapter no longer holds.
        if (i >= names.size()) return;
        Analytics.trackEvent("ToggleSelection" + i, selectionStates.get(i).isSelected() + "");
        Analytics.trackEvent("ToggleSelectionSparse" + i, checkedStates.get(i) + "");

        setChecked(i, !checkedStates.get(i));

        final SelectableItem selectableItem = new SelectableItem();
        selectableItem.setPath(names.get(i));
        selectableItem.setSelected(!selectionStates.get(i).isSelected());
        selectionStates.set(i, selectableItem);
    }

    /**
     * Every call refreshes the attached views through notifyDataSetChanged.
     */
    public void setChecked(int position, boolean isChecked) {

        if (isChecked) {
            checkedStates.put(position, isChecked);
        } else {
            checkedStates.delete(position);
        }
        notifyDataSetChanged();
    }

    /**
     * Does not notify observers; the new entry shows once something else calls
     * notifyDataSetChanged.
     */
    public void addItem(String data) {
        names.add(data);
        final SelectableItem selectableItem = new SelectableItem();
        selectableItem.setSelected(false);
        selectableItem.setPath(data);
        selectionStates.add(selectableItem);
    }

    /**
     * Returns the live list itself, not a copy.
     */
    public ArrayList getNames() {
        return names;
    }

    /**
     * Returns the live array of checked positions.
     */
    public SparseBooleanArray getCheckedStates() {
        return checkedStates;
    }

    /**
     * names and selectionStates both drop the entry of exactly that name, so they stay parallel.
     */
    public void removeItem(String name) {
        names.remove(name);
        for (int i = 0; i < selectionStates.size(); i++) {
            if (name.equals(selectionStates.get(i).getPath())) {
                selectionStates.remove(i);
                break;
            }
        }
    }
}
