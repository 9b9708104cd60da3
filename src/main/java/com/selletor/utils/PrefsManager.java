/*
 * Wraps a private SharedPreferences file with boolean getters and setters for ad display, premium
 * status, rating and two shown flags. One editor is created in the constructor and reused. Each
 * setter writes a single key and commits it synchronously.
 */
package com.selletor.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsManager {
    private Context context;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public PrefsManager(Context ctx) {
        this.context = ctx;
        preferences = this.context.getSharedPreferences("mm_status_saver_preferences", Context.MODE_PRIVATE);
        editor = preferences.edit();
        // Commits an editor that has no changes, so this write leaves stored values as they were.
        editor.commit();
    }

    public void setAdEnabled(boolean isAdEnabled) {
        editor.putBoolean("isAdEnabled", isAdEnabled);
        editor.commit();
    }

    public boolean isAdEnabled() {
        // Ads default to enabled until set, while every other flag here defaults to false.
        return preferences.getBoolean("isAdEnabled", true);

    }

    public void setPremiumUser(boolean isPremium) {
        editor.putBoolean("isPremiumUserPref", isPremium);
        editor.commit();
    }

    public boolean isPremiumUser() {
        return preferences.getBoolean("isPremiumUserPref", false);
    }

    public void setRated(boolean b) {
        editor.putBoolean("is_rated", b);
        editor.commit();
    }

    public boolean isRated() {
        return preferences.getBoolean("is_rated", false);
    }

    public void setShown(boolean isShown) {
        editor.putBoolean("isShownPref", isShown);
        editor.commit();
    }

    public boolean isShown() {
        return preferences.getBoolean("isShownPref", false);
    }

    public void setShownInit(boolean isShown) {
        editor.putBoolean("isShownInitPref", isShown);
        editor.commit();
    }

    public boolean isShownInit() {
        return preferences.getBoolean("isShownInitPref", false);
    }
}
