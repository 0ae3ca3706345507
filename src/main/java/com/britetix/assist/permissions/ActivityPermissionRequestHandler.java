/*
 * Binds the permission handler to an Activity, which also serves as the context. Requests and
 * rationale checks go through ActivityCompat, so results reach the activity's
 * onRequestPermissionsResult. The activity must pass them to this handler for its callbacks to
 * run.
 */
package com.britetix.assist.permissions;

import android.app.Activity;
import android.content.Context;

import androidx.core.app.ActivityCompat;

public final class ActivityPermissionRequestHandler extends PermissionRequestHandler {

    private Activity activity;

    public ActivityPermissionRequestHandler(final Activity activity) {
        this.activity = activity;
    }

    @Override Context getContext() {
        return activity;
    }

    @Override void requestPermissions(final String[] permissions, final int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    @Override boolean shouldShowRequestPermissionRationale(final String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
}
