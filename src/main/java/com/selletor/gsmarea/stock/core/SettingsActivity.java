/*
 * Hosts a preference screen in content_wrapper and handles its clicks. The fragment loads
 * settings_simplified, shows the version in the about entry, opens FAQ from the mail entry, shows
 * a what's-new dialog, and deletes the app's cache directory on request. notify and auto_save are
 * kept exclusive. While notify is checked, auto_save is disabled and unchecked, both when the
 * screen opens and on each notify click through AutoSaveToggleListener.
 */
package com.selletor.gsmarea.stock.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import c.a.a.a.a.c_2;

import com.selletor.utils.FontUtils;

import java.io.File;

import maheshmanseta.app.statussaver.R;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setTitle(FontUtils.createStyledText(SettingsActivity.this, "Settings", getResources().getColor(R.color.colorWhite)));

        // Adds the fragment only when none is attached yet, so after a configuration change the
        // restored fragment is not joined by a second copy.
        if (getFragmentManager().findFragmentById(R.id.content_wrapper) == null) {
            getFragmentManager().beginTransaction().replace(R.id.content_wrapper, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Logs with an empty tag on every pause; nothing is saved here.
        Log.d("", "SettingsActivity: onPause() Called");
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            c_2 licenseHelper = new c_2(getActivity(), "YOUR_BASE64_PUBLIC_KEY", null);

            //Loads the preferences from res/xml/settings_simplified
            addPreferencesFromResource(R.xml.settings_simplified);

            // Every key must exist in settings_simplified, because the listeners below are
            // attached without null checks.
            final Preference mailPref = findPreference("mail");
            Preference aboutPref = findPreference("about");
            Preference changelogPref = findPreference("changelog");
            Preference clearCachePref = findPreference("clear_cache");
            final CheckBoxPreference notifyPref = (CheckBoxPreference) findPreference("notify");
            final CheckBoxPreference autoSavePref = (CheckBoxPreference) findPreference("auto_save");
            try {
                String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                aboutPref.setSummary("Version: " + versionName);
            } catch (PackageManager.NameNotFoundException e) {
                //Ignore
            }

            mailPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Any Throwable from starting FAQ is rethrown as NoClassDefFoundError carrying
                    // the original message. Returning false leaves the click unconsumed.
                    try {
                        startActivity(new Intent(getActivity(), FAQ.class));
                    } catch (Throwable t) {
                        throw new NoClassDefFoundError(t.getMessage());
                    }
                    return false;
                }
            });

            changelogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Builds a dialog from the dialog_whatsnew layout with one "Great" button; its
                    // null listener makes the button just close the dialog. Returning true marks
                    // the click handled.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(FontUtils.createStyledText(getActivity(), "What's New", getActivity().getResources().getColor(R.color.colorPrimary)));
                    builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_whatsnew, null));
                    builder.setPositiveButton(FontUtils.createStyledText(getActivity(), "Great", getActivity().getResources().getColor(R.color.colorPrimary)), null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    return true;
                }
            });

            // Each click on notify recomputes auto_save's enabled state, checked state and
            // summary.
            notifyPref.setOnPreferenceClickListener(new AutoSaveToggleListener(this, autoSavePref, notifyPref));

            clearCachePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    clearCache(getActivity());
                    return false;
                }
            });

            // Initial sync on open. Example: with notify checked and auto_save checked, auto_save
            // becomes disabled, then unchecked, then gets the summary telling the user to turn
            // notifications off. With notify unchecked, auto_save is left as stored.
            if (notifyPref.isChecked()) {
                autoSavePref.setEnabled(false);
            }

            if (notifyPref.isChecked() && !autoSavePref.isEnabled() && autoSavePref.isChecked()) {
                autoSavePref.setChecked(false);
            }

            if (!autoSavePref.isEnabled()) {
                autoSavePref.setSummary("Disable 'Notifications' first");
            }
        }

        /**
         * Holds only the two checkboxes; the fragment argument is not kept.
         */
        static class AutoSaveToggleListener implements Preference.OnPreferenceClickListener {

            private final CheckBoxPreference autoSavePref;
            private final CheckBoxPreference notifyPref;

            AutoSaveToggleListener(SettingsFragment settingsFragment, CheckBoxPreference autoSavePref, CheckBoxPreference notifyPref){
                this.autoSavePref = autoSavePref;
                this.notifyPref = notifyPref;
            }

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // auto_save is enabled exactly when notify is unchecked, and it is unchecked on
                // every click, so turning notify off never restores an earlier auto-save choice.
                // The summary is then set to match the new enabled state, and returning false
                // leaves the click unconsumed.
                autoSavePref.setEnabled(!notifyPref.isChecked());
                autoSavePref.setChecked(false);
                if (autoSavePref.isEnabled()) autoSavePref.setSummary("Automatically Save New Statuses when avaialable");
                if (!autoSavePref.isEnabled()) autoSavePref.setSummary("Disable 'Notifications' first");
                return false;
            }
        }

        /**
         * Deletes the cache directory itself along with its contents. The toast appears whatever
         * deleteRecursive returns.
         */
        private void clearCache(Context context){
            deleteRecursive(context.getCacheDir());
            Toast.makeText(getActivity(), "Cache Cleared", Toast.LENGTH_SHORT).show();
        }

        /**
         * Depth-first delete that returns true only when the path and everything under it were
         * removed. A path that is neither a file nor a directory, such as one that no longer
         * exists, gives false. Example: a cache holding a.tmp and img/b.jpg loses a.tmp, b.jpg,
         * img and then cache itself, in list() order. The first child that fails stops the walk
         * and leaves the rest in place.
         */
        private boolean deleteRecursive(File fileOrDirectory) {
            if (fileOrDirectory == null)
                return false;
            if (fileOrDirectory.isFile())
                return fileOrDirectory.delete();
            if (!fileOrDirectory.isDirectory())
                return false;
            for (String child : fileOrDirectory.list())
                if (!deleteRecursive(new File(fileOrDirectory, child)))
                    return false;
            return fileOrDirectory.delete();
        }
    }
}
