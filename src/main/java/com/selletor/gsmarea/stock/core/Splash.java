/*
 * Runs the launch sequence: on Android 6.0 and later it first asks for storage read and write
 * permission, and only a grant continues, while a denial closes the screen. Setup then creates the
 * status folders and the app folder on external storage, initializes Firebase, logs the instance
 * token, and configures and fetches Remote Config. The fetch callback, whether or not the fetch
 * succeeded, compares the remote version with the built-in one. It then either shows an update
 * dialog or opens MainActivity and finishes. onCreate sets context, currentVersion and adConfig
 * before any of this runs.
 */
package com.selletor.gsmarea.stock.core;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.selletor.utils.Analytics;
import com.selletor.utils.PrefsManager;

import java.io.File;
import java.util.ArrayList;

import maheshmanseta.app.statussaver.R;

public class Splash extends AppCompatActivity {

    /**
     * Both outcomes come back from the TedPermission check in requestPermissions; a denial
     * finishes the activity without ever opening the main screen.
     */
    PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            initAppData();
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            finish();
        }
    };

    private Context context;
    /**
     * Built-in version string, parsed as a decimal in checkVersion against the remote value.
     */
    private String currentVersion;
    private PrefsManager adConfig;
    private Dialog updateDialog;
    /**
     * Null until initRemoteConfig runs, and read by fetchRemoteConfig and checkVersion, so
     * initRemoteConfig must come first.
     */
    private FirebaseRemoteConfig remoteConfig;

    /**
     * Yes dismisses the dialog, opens the store page and finishes this activity, so the main
     * screen is not opened on that path. No dismisses it and continues to the main screen. When
     * isForceful is set, the No button is hidden and the store is the only way forward.
     */
    private void showUpdateDialog(final String message, final boolean isForceful) {
        updateDialog = new Dialog(context);
        updateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        updateDialog.setContentView(R.layout.dialog_update);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = updateDialog.getWindow();
        // The window keeps its existing attributes and only the size changes; MATCH_PARENT width
        // makes the dialog span the screen.
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        TextView tvTitle = updateDialog.findViewById(R.id.tvDialogTitle);
        tvTitle.setText("Update");
        TextView tvMessage = updateDialog.findViewById(R.id.tvDialogMessage);

        Button btnYes = updateDialog.findViewById(R.id.btnYes);
        Button btnNo = updateDialog.findViewById(R.id.btnNo);

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateDialog.dismiss();
                openPlayStoreUpdate();
                finish();
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateDialog.dismiss();
                openMainScreen();
            }
        });

        // Back and outside taps cannot close the dialog, so one of the buttons must decide the
        // next step.
        updateDialog.setCancelable(false);

        if (isForceful) {
            btnNo.setVisibility(View.GONE);
            btnYes.setText("OK, TAKE ME TO GOOGLE PLAY");
            // A message equal to "test", ignoring case, is left out; any other message is appended
            // after the fixed text.
            tvMessage.setText(Html.fromHtml("We've released a new version of the app. Please update to continue." +
                    (message.equalsIgnoreCase("test") ? "" : "\n" + message)));
        } else {
            btnNo.setVisibility(View.VISIBLE);
            btnYes.setText("YES, SURE");
            tvMessage.setText(Html.fromHtml("We've released a new version of the app. Do you want to update it?" +
                    (message.equalsIgnoreCase("test") ? "" : "\n" + message)));
        }

        updateDialog.show();
    }

    private void checkVersion() {
        // Each flag below counts as true only when its value is "1", ignoring case.
        String appVersion = "" + remoteConfig.getString("status_saver_android_version");
        String isForceful = "" + remoteConfig.getString("status_saver_android_version_forceful");
        String message = "" + remoteConfig.getString("status_saver_android_version_info");
        String adEnabled = "" + remoteConfig.getString("status_saver_android_ad_enabled");
        adConfig.setAdEnabled(adEnabled.equalsIgnoreCase("1"));
        Analytics.trackEvent("Config", appVersion + "  --  " + isForceful);
        // Both strings are parsed as decimals. With currentVersion 3.23 and a remote value of 3.3,
        // 3.23 < 3.3 holds and the dialog is shown; a remote value of 3.23 or lower goes straight
        // to the main screen.
        if (Double.valueOf(currentVersion) < Double.valueOf(appVersion)) {
            showUpdateDialog(message, isForceful.equalsIgnoreCase("1"));
        } else {
            openMainScreen();
        }
    }

    private void requestPermissions() {
        // The result arrives asynchronously in permissionListener, which either continues setup or
        // finishes.
        TedPermission.with(context)
                .setPermissionListener(permissionListener)
                .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .check();
    }

    private void fetchRemoteConfig() {
        // 60 * 60 * 12 = 43200 seconds, so a cached result younger than 12 hours may be used
        // instead of a new request; developer mode drops this to 0.
        long cacheExpiration = 60 * 60 * 12; // 12 hrs
        if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }
        Analytics.trackEvent("Version", "PROD: false DEV MODE: " + remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled());
        remoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        String success = "False";
                        // Only a successful fetch is activated. On failure checkVersion still runs
                        // and reads whatever values are already active, or the defaults set in
                        // initRemoteConfig.
                        if (task.isSuccessful()) {
                            remoteConfig.activateFetched();
                            success = "Success";
                        }
                        Analytics.trackEvent("Config", success);
                        checkVersion();
                    }
                });
    }

    private void openPlayStoreUpdate() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Without a store app the same page opens on the web.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * Turns developer mode off and registers the defaults from R.xml.remote_config_defaults;
     * checkVersion reads these defaults until a fetched set is activated.
     */
    private void initRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        remoteConfig.setConfigSettings(remoteConfigSettings);
        remoteConfig.setDefaults(R.xml.remote_config_defaults);
    }

    private void openMainScreen() {
        startActivity(new Intent(Splash.this, MainActivity.class));
        // Finishing removes the splash screen, so Back from MainActivity does not return here.
        finish();
    }

    /**
     * Runs after the permission grant, or directly below Android 6.0. Each status folder is
     * created only when it is not already a directory, and mkdirs also creates any missing parent
     * folders. The app folder's mkdirs is called every time and simply returns false when the
     * folder exists.
     */
    public void initAppData() {
        /* WhatsApp Status Folders */
        File whatsAppFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "WhatsApp/Media/.Statuses");
        if (!whatsAppFolder.isDirectory()) {
            whatsAppFolder.mkdirs();
        }

        File whatsAppBFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "WhatsApp Business/Media/.Statuses");
        if (!whatsAppBFolder.isDirectory()) {
            whatsAppBFolder.mkdirs();
        }

        File gbWhatsAppFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "GBWhatsApp/Media/.Statuses");
        if (!gbWhatsAppFolder.isDirectory()) {
            gbWhatsAppFolder.mkdirs();
        }

        /* App Data Folder */
        File phonefolder = new File(Environment.getExternalStorageDirectory() + File.separator + "StatusSaverTeam/");
        phonefolder.mkdirs();

        // Firebase is initialized before the instance-id and Remote Config instances are requested
        // below.
        FirebaseApp.initializeApp(context);
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                Analytics.trackEvent("Token", !task.isSuccessful() ? "getInstanceId failed" + task.getException().getMessage() : task.getResult().getToken());
            }
        });
        initRemoteConfig();
        // This call dereferences remoteConfig, so it must follow initRemoteConfig.
        fetchRemoteConfig();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Set before the permission request, since every later step reads these fields.
        context = this;
        currentVersion = "3.23";
        adConfig = new PrefsManager(context);

        // Runtime permission requests exist from API 23; below that, permissions are granted at
        // install, so setup starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions();
        } else {
            initAppData();
        }

    }
}
