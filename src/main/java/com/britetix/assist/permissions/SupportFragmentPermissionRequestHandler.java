/*
 * Binds the permission handler to an androidx Fragment. The context is the fragment's activity,
 * null while detached. Results arrive at the fragment's onRequestPermissionsResult, which must
 * forward them to this handler.
 */
package com.britetix.assist.permissions;

import android.content.Context;

import androidx.fragment.app.Fragment;

public final class SupportFragmentPermissionRequestHandler extends PermissionRequestHandler {
    private Fragment fragment;

    public SupportFragmentPermissionRequestHandler(final Fragment fragment) {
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
