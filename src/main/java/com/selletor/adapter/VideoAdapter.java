/*
 * Adapter for video paths that loads each one as a Glide bitmap into the vdigz layout and shows
 * tvSelection on selected entries. addItem grows names and selectionStates together, so one index
 * gives both a path and its selection record, while checkedStates lists the positions that are
 * checked. toggleSelection updates both selection records and setChecked requests a redraw; clear
 * resets all of them at once.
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

public class VideoAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Sparse map from position to true; unchecked positions are removed, not stored as false.
     */
    private SparseBooleanArray checkedStates;
    ArrayList<String> names = new ArrayList<>();
    /**
     * One SelectableItem per entry of names, at the same index, holding the path and its selected
     * flag.
     */
    ArrayList<SelectableItem> selectionStates = new ArrayList<>();

    public VideoAdapter(Activity activity) {
        this.activity = activity;
        checkedStates = new SparseBooleanArray();
    }

    /**
     * Dead means null, or an Activity that is finishing or, from API 17 where isDestroyed exists,
     * destroyed; a plain Context passes.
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
     * Example: with items at 0 and 1, toggleSelection(1) stores 1 to true and replaces
     * selectionStates[1] with a selected item for the same path; a second call removes key 1 and
     * stores an unselected item.
     */
    public void toggleSelection(int i) {
        // A finished delete unchecks positions that the adapter no longer holds.
        if (i >= names.size()) return;
        setChecked(i, !checkedStates.get(i));

        final SelectableItem selectableItem = new SelectableItem();
        selectableItem.setPath(names.get(i));
        selectableItem.setSelected(!selectionStates.get(i).isSelected());
        selectionStates.set(i, selectableItem);
    }

    /**
     * Checked positions are stored and unchecked ones removed, then observers are notified so the
     * views redraw.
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
     * Adds an unselected entry to both lists; observers are not notified here.
     */
    public void addItem(String data) {
        names.add(data);
        final SelectableItem selectableItem = new SelectableItem();
        selectableItem.setSelected(false);
        selectableItem.setPath(data);
        selectionStates.add(selectableItem);
    }

    public SparseBooleanArray getCheckedStates() {
        return checkedStates;
    }

    /**
     * Both lists drop the entry of exactly that name, so they stay parallel.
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

    @Override
    public Object getItem(int i) {
        return names.get(i);
    }

    @Override
    public long getItemId(int i) {
        // All items share id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.vdigz, null);
        }
        SqImage imageView = convertView.findViewById(com.google.android.material.R.id.image);
        TextView tvSelection = convertView.findViewById(R.id.tvSelection);
        int visibility = View.GONE;
        // Sizes the request to the view's present width and height and center-crops into it,
        // caching both the original and the resized data on disk.
        RequestOptions myOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).override(imageView.getWidth(), imageView.getHeight()).centerCrop();
        // A live activity scopes the load to its lifecycle; otherwise the parent view's context is
        // used instead.
        if (activity != null && isActivityAlive(activity)) {
            RequestBuilder<Bitmap> glideRequest = Glide.with(activity).asBitmap().apply(myOptions);
            glideRequest.load(names.get(position));
            glideRequest.transition(com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions.withCrossFade());
            glideRequest.into(imageView);
            Log.d("VideoAdapter", "" + isActivityAlive(activity));
        } else {
            RequestBuilder<Bitmap> glideRequest = Glide.with(viewGroup.getContext()).asBitmap().apply(myOptions);
            glideRequest.load(names.get(position));
            glideRequest.transition(com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions.withCrossFade());
            glideRequest.into(imageView);
        }

        Analytics.trackEvent("Selection: " + position, selectionStates.get(position).isSelected() + "");
        // Visibility is set on every call, so recycled views drop marks from earlier positions.
        if (selectionStates.get(position) != null && selectionStates.get(position).isSelected()) {
            visibility = View.VISIBLE;
        }
        tvSelection.setVisibility(visibility);

        return convertView;
    }

    /**
     * Hands out the live list itself.
     */
    public ArrayList getNames() {
        return names;
    }
}
