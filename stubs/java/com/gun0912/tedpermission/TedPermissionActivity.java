// A small stand-in for TedPermission's TedPermissionActivity (com.gun0912.tedpermission), not the real
// library: a transparent activity that requests the permissions and reports the answer.
package com.gun0912.tedpermission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;

public class TedPermissionActivity extends Activity {
    static final String EXTRA_PERMISSIONS = "permissions";
    private static final int REQUEST_CODE = 10;
    static PermissionListener pendingListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            requestPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every asked permission not answered GRANTED (also a cancelled request) counts as denied.
        ArrayList<String> denied = new ArrayList<>();
        for (String asked : getIntent().getStringArrayExtra(EXTRA_PERMISSIONS)) {
            denied.add(asked);
        }
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                denied.remove(permissions[i]);
            }
        }
        PermissionListener listener = pendingListener;
        pendingListener = null;
        finish();
        if (listener == null) {
            return;
        }
        if (denied.isEmpty()) {
            listener.onPermissionGranted();
        } else {
            listener.onPermissionDenied(denied);
        }
    }
}
