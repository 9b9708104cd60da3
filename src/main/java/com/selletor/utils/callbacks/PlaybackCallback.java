package com.selletor.utils.callbacks;

/**
 * Called by MainActivity once a tapped status may open; isVideo is true when the Videos tab is
 * current.
 */
public interface PlaybackCallback {
    /**
     * Set from the current tab, not from the type of the tapped file.
     */
    void onResult(boolean isVideo);
}
