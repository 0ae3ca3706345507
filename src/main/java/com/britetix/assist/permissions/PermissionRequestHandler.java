/*
 * Maps action strings to PermissionRequest callbacks and drives each action's runtime permission
 * flow. request(action) calls onGranted when all permissions are held, and onShowRationale when
 * the platform flags some. Otherwise it asks the subclass for the missing ones, using the action's
 * map position as the request code. onRequestPermissionsResult turns that code back into an action
 * and picks onGranted, onShowRationale or onDenied.
 */
package com.britetix.assist.permissions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.SimpleArrayMap;
import androidx.core.content.ContextCompat;

import com.britetix.assist.ui.compat.SwitchPreferenceCompat;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles runtime permission requests, rationales and denials, keyed by action.
 * Subclasses bind it to an Activity or Fragment; permission requests are registered with {@link #add}.
 */
public abstract class PermissionRequestHandler {
    /**
     * An entry's position in this map doubles as its request code.
     */
    final private SimpleArrayMap<String, PermissionRequest> preferenceToPermissionMap = new SimpleArrayMap<String, PermissionRequest>();

    public void requestPermissions(final String[] permissions, final String action) {
        // Only permissions not yet granted are requested. With fine granted and coarse denied,
        // only coarse goes to the subclass.
        requestPermissions(filterGrantResults(PackageManager.PERMISSION_DENIED, permissions, permissionsRequestResult(getContext(), permissions)), getRequestCode(action));
    }

    public PermissionRequest getRequest(final String action) {
        return preferenceToPermissionMap.get(action);
    }

    public int getRequestCode(final String action) {
        // SimpleArrayMap positions follow its internal ordering and can shift when actions are
        // added or removed. A code therefore stays valid only while the set of actions is
        // unchanged. An unknown action gives a negative value.
        return preferenceToPermissionMap.indexOfKey(action);
    }

    public PermissionRequestHandler add(final String action, final PermissionRequest permissionRequest) {
        // Adding an existing action replaces its request; returning this allows chained calls.
        preferenceToPermissionMap.put(action, permissionRequest);
        return this;
    }

    public void performGrantedAction(final String action) {
        // The action must have been added; a missing entry is null here.
        preferenceToPermissionMap.get(action).onGranted(action);
    }

    public static int[] permissionsRequestResult(final Context ctx, final String... permissions) {
        final int[] result = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            // Any result other than granted becomes denied, in input order. For example, [fine,
            // coarse] with only fine granted gives [GRANTED, DENIED].
            result[i] = ContextCompat.checkSelfPermission(ctx, permissions[i]) == PackageManager.PERMISSION_GRANTED ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        return result;
    }

    public boolean permissionsGrantedForFeature(final String feature) {
        return permissionsGranted(getRequest(feature).permissions);
    }

    private boolean permissionsGranted(final String... permissions) {
        return permissionsGranted(getContext(), permissions);
    }

    public static boolean permissionsGranted(final Context ctx, final String... permissions) {
        // True when every permission is granted. An empty list is also true, since 0 equals 0.
        return filterGrantResults(PackageManager.PERMISSION_GRANTED, permissions, permissionsRequestResult(ctx, permissions)).length == permissions.length;
    }

    public void request(final String action) {
        final PermissionRequest permissionRequest = preferenceToPermissionMap.get(action);
        // An unregistered action is ignored without any callback.
        if (permissionRequest != null) {
            if (permissionsGranted(permissionRequest.permissions)) {
                permissionRequest.onGranted(action);
            } else {
                // The platform usually flags nothing before the first request, so the system
                // dialog then appears directly.
                final String[] permissionRationalsToShow = rationalsToBeShown(permissionRequest.permissions);
                if (permissionRationalsToShow.length > 0) {
                    permissionRequest.onShowRationale(action, permissionRationalsToShow);
                } else {
                    requestPermissions(permissionRequest.permissions, action);
                }
            }
        }
    }

    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Handled and identified by requestCode, if it adheres to the request code method above
        if (requestCode < preferenceToPermissionMap.size()) {
            // Codes at or above the number of actions are skipped. With three actions, only 0, 1
            // and 2 reach this lookup.
            final String action = preferenceToPermissionMap.keyAt(requestCode);
            final PermissionRequest permissionRequest = preferenceToPermissionMap.get(action);
            // An empty result array, as delivered when the request is interrupted, counts as not
            // granted. Otherwise no returned permission may be denied.
            if (grantResults.length > 0 && filterGrantResults(PackageManager.PERMISSION_DENIED, permissions, grantResults).length == 0)
                permissionRequest.onGranted(action);
            else {
                // Covers all of the request's permissions, not only those in the result. When none
                // is flagged, as after the user chose not to be asked again, onDenied runs.
                final String[] permissionRationalsToShow = rationalsToBeShown(permissionRequest.permissions);
                if (permissionRationalsToShow.length > 0) {
                    permissionRequest.onShowRationale(action, permissionRationalsToShow);
                } else {
                    permissionRequest.onDenied(action);
                }
            }
        }
    }

    /**
     * The arrays are parallel, and grantResults must be at least as long. With [A, B] and
     * [GRANTED, DENIED], filtering on DENIED gives [B] and on GRANTED gives [A].
     */
    private static String[] filterGrantResults(final int filter, final String[] permissions, final int[] grantResults) {
        final List<String> filtered = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == filter) {
                filtered.add(permissions[i]);
            }
        }
        return filtered.toArray(new String[filtered.size()]);
    }

    private String[] rationalsToBeShown(final String... permissions) {
        final List<String> permissionsToBeRequestedList = new ArrayList<String>();
        for (final String permission : permissions) {
            if (shouldShowRequestPermissionRationale(permission)) {
                permissionsToBeRequestedList.add(permission);
            }
        }
        return permissionsToBeRequestedList.toArray(new String[permissionsToBeRequestedList.size()]);
    }

    public static void goToSettings(final Context ctx) {
        Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.getPackageName(), null));
        // Required because ctx may not be an activity, and starting an activity from another
        // context needs a new task.
        myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(myAppSettings);
    }

    abstract Context getContext();

    /**
     * Results must come back through onRequestPermissionsResult with the same code.
     */
    abstract void requestPermissions(final String[] permissions, final int requestCode);

    abstract boolean shouldShowRequestPermissionRationale(String permission);

    public static abstract class PermissionRequest {
        String[] permissions;

        public PermissionRequest(String... permissions) {
            this.permissions = permissions;
        }

        public String[] getPermissions() {
            return permissions;
        }

        /**
         * request and onRequestPermissionsResult each call at most one of these three per
         * invocation.
         */
        protected abstract void onGranted(String action);

        protected abstract void onDenied(String action);

        protected abstract void onShowRationale(String action, String[] permissionsToShowRationalesFor);
    }

    /**
     * Ties the permission outcome to a switch preference. The action string is also the key given
     * to Preferences.setEnabled, and the switch is set to match.
     */
    public static class SwitchPreferencePermissionRequest extends PermissionRequest {
        final SwitchPreferenceCompat pref;
        final AlertDialog declinedDialog;

        public SwitchPreferencePermissionRequest(SwitchPreferenceCompat pref, String... permissions) {
            // super() receives no permissions, so the field is assigned next.
            super();
            this.permissions = permissions;
            this.pref = pref;
            // Built once from the preference's context and reused for every denial.
            this.declinedDialog = PermissionDeniedDialog.create(pref.getContext(), permissions);
        }

        private void setFeature(String action, boolean on) {
            Preferences.setEnabled(action, on);
            pref.setChecked(on);
        }

        @Override
        protected void onGranted(String action) {
            setFeature(action, true);
        }

        @Override
        protected void onDenied(String action) {
            setFeature(action, false);
            declinedDialog.show();
        }

        @Override
        protected void onShowRationale(String action, String[] permissionsToShowRationalesFor) {
            // Turns the feature off and, like onDenied, offers the settings dialog.
            setFeature(action, false);
            declinedDialog.show();
        }
    }

    public static class PermissionDeniedDialog {
        /**
         * Looks up the permission, then its group. An unknown name throws NameNotFoundException,
         * which create catches.
         */
        private static PermissionGroupInfo getPermissionGroup(final Context ctx, final String permissionName) throws PackageManager.NameNotFoundException {
            final PackageManager pm = ctx.getPackageManager();
            return pm.getPermissionGroupInfo(pm.getPermissionInfo(permissionName, PackageManager.GET_META_DATA).group, PackageManager.GET_META_DATA);
        }

        private static String formatPermissionGroupName(final String permission) {
            final String[] spl = permission.split("\\.");
            // Keeps the text after the last dot, e.g. "android.permission.CAMERA" gives "CAMERA".
            return spl.length > 0 ? spl[spl.length - 1] : permission;
        }

        public static AlertDialog create(final Context ctx, String... permissions) {
            return create(ctx, R.string.permission_previously_denied_body, permissions);
        }

        private static AlertDialog create(final Context ctx, final int bodyTextResId, String... permissions) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            String permissionGroupLabel;
            try {
                final PermissionGroupInfo permissionGroupInfo = getPermissionGroup(ctx, permissions[0]);
                permissionGroupLabel = ctx.getString(R.string.permission_previously_denied_title);
                builder.setIcon(permissionGroupInfo.icon);
            } catch (final PackageManager.NameNotFoundException | ArrayIndexOutOfBoundsException ex) {
                permissionGroupLabel = ctx.getString(R.string.permission_previously_denied_title);
            }
            builder.setTitle(permissionGroupLabel);
            builder.setMessage(bodyTextResId);

            builder.setPositiveButton("Enable permissions", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    goToSettings(ctx);
                }
            });
            return builder.create();
        }
    }
}
