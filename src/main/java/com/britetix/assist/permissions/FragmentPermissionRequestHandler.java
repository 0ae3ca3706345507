/*
 * Binds the permission handler to a framework Fragment. The context is the fragment's activity,
 * null while detached. Results arrive at the fragment's onRequestPermissionsResult, which must
 * forward them to this handler.
 */
package com.britetix.assist.permissions;

import android.app.Fragment;
import android.content.Context;

public final class FragmentPermissionRequestHandler extends PermissionRequestHandler {
    private Fragment fragment;

    public FragmentPermissionRequestHandler(final Fragment fragment) {
        this.fragment = fragment;
    }

    @Override Context getContext() {
        return fragment.getActivity();
    }

    @Override void requestPermissions(final String[] permissions, final int requestCode) {
        fragment.requestPermissions(permissions, requestCode);
    }

    @Override boolean shouldShowRequestPermissionRationale(final String permission) {
        return fragment.shouldShowRequestPermissionRationale(permission);
    }
}
