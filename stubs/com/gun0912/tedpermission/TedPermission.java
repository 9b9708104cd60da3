package com.gun0912.tedpermission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

/**
 * Stand-in for TedPermission: reports a grant at once when every permission is held, otherwise
 * asks the system through a headless fragment of the FragmentActivity it was given and reports
 * the user's answer.
 */
public final class TedPermission {
    private final Context context;
    private PermissionListener listener;
    private String[] permissions;

    private TedPermission(Context context) {
        this.context = context;
    }

    public static TedPermission with(Context context) {
        return new TedPermission(context);
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public TedPermission setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void check() {
        // An empty list grants at once, whereas TedPermission throws when permissions or the
        // listener are unset.
        for (String permission : this.permissions) {
            if (ContextCompat.checkSelfPermission(this.context, permission) != PackageManager.PERMISSION_GRANTED) {
                // This needs a FragmentActivity context; TedPermission asks from its own activity,
                // so any Context serves.
                RequestFragment fragment = new RequestFragment();
                fragment.listener = this.listener;
                fragment.permissions = this.permissions;
                ((FragmentActivity) this.context).getSupportFragmentManager().beginTransaction().add(fragment, "TedPermission").commitNow();
                return;
            }
        }
        this.listener.onPermissionGranted();
    }

    /**
     * Asks for the permissions when created and hands the answer to the listener; a permission
     * the answer leaves out counts as denied.
     */
    public static class RequestFragment extends Fragment {
        PermissionListener listener;
        String[] permissions;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestPermissions(this.permissions, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            ArrayList<String> denied = new ArrayList<>();
            for (int i = 0; i < this.permissions.length; i++) {
                if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    denied.add(this.permissions[i]);
                }
            }
            requireFragmentManager().beginTransaction().remove(this).commit();
            if (denied.isEmpty()) {
                this.listener.onPermissionGranted();
            } else {
                this.listener.onPermissionDenied(denied);
            }
        }
    }
}
