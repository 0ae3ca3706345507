/*
 * The first pairing page. Each time it becomes visible, it asks the system to turn Bluetooth on if
 * it is off, and it checks coarse location permission, showing a rationale dialog whose button
 * starts the request. Permission results come back through onRequestPermissionsResult and go to
 * the handler built on the latest visibility. A step counter lets subclasses show several
 * sub-pages inside this one fragment. previousPage walks the counter down and finishes the
 * activity at step 1, and updateUI redraws image, texts and arrows after each change.
 */
package com.britetix.assist.ui.guide.pairing.steps;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.britetix.assist.permissions.PermissionRequestHandler;
import com.britetix.assist.permissions.SupportFragmentPermissionRequestHandler;
import com.britetix.assist.ui.guide.pairing.PairingActivity;
import com.britetix.assist.ui.guide.pairing.PairingFragment;
import com.lanvobex.jabraassist.R;

public class PairingStep1Fragment extends PairingFragment {

    /**
     * One-based sub-page index read by the text, image and navigation overrides. Code that changes
     * it must call updateUI afterwards, or the screen keeps showing the old step.
     */
    protected int step = 1;
    /**
     * Set once the enable-Bluetooth request is launched and never cleared, so later visibility
     * changes don't relaunch it even while Bluetooth stays off.
     */
    private boolean bluetoothDialogShown;
    /**
     * Rebuilt on every visible call. It stays null until the page has been visible once, and
     * onRequestPermissionsResult relies on it being set.
     */
    private SupportFragmentPermissionRequestHandler permissionRequestHandler;


    /**
     * Only step 1 swaps the left button label for cancel; every other step uses the parent's
     * label.
     */
    @Override protected int getNavigationLeftString() {
        switch (step) {
            case 1:
                return R.string.map_button_cancel;
        }
        return super.getNavigationLeftString();
    }

    @Override protected int getGuideText() {
        return getDeviceType().resPrepareText1();
    }

    @Override protected String getHtml() {
        return getDeviceType().htmlAnimPrepare1();
    }
    
    @Override
    public void onPageVisibility(boolean visible) {
        super.onPageVisibility(visible);
        if (visible) {
            BluetoothAdapter defaultBtAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!defaultBtAdapter.isEnabled() && !bluetoothDialogShown) {
                bluetoothDialogShown = true;
                // Launched through the host activity, so the result is delivered to the activity
                // under PairingActivity.REQUEST_ENABLE_BT, not to this fragment.
                getActivity().startActivityForResult(
                        new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                        PairingActivity.REQUEST_ENABLE_BT);
            }
    
            // A fresh handler and request are registered under the same feature key on each
            // visible call, replacing the previous handler.
            permissionRequestHandler = new SupportFragmentPermissionRequestHandler(this);
            permissionRequestHandler.add("COARSE_LOCATION_FEATURE_WHILE_PAIRING",
                    new PermissionRequestHandler.PermissionRequest(Manifest.permission.ACCESS_COARSE_LOCATION) {
    
                        // Shows the denied dialog listing the permissions registered for this
                        // feature.
                        @Override protected void onDenied(String feature) {
                            PermissionRequestHandler.PermissionDeniedDialog.create(getContext(),
                                    permissionRequestHandler.getRequest(feature).getPermissions())
                                    .show();
                        }
    
                        @Override protected void onGranted(String feature) {
                        }
    
                        // In the rationale case the whole pairing activity is closed rather than
                        // explaining again.
                        @Override
                        protected void onShowRationale(String feature, String[] permission) {
                            getActivity().finish();
                        }
                    });
    
            String[] coarseLocationPermissions = permissionRequestHandler.getRequest(
                    "COARSE_LOCATION_FEATURE_WHILE_PAIRING").getPermissions();
    
            // Runs on every visible call, so the rationale dialog reappears each time the page is
            // shown while the permission is still missing.
            if (!permissionRequestHandler.permissionsGrantedForFeature("COARSE_LOCATION_FEATURE_WHILE_PAIRING")) {
                showCoarseLocationPermissionRationale(
                        "COARSE_LOCATION_FEATURE_WHILE_PAIRING",
                        coarseLocationPermissions, permissionRequestHandler);
            }
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        permissionRequestHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
    /**
     * The dialog has only a positive button, so nothing is requested unless it is tapped.
     * Dismissing it leaves the permission unrequested until the page is shown again.
     */
    private void showCoarseLocationPermissionRationale(final String type, final String[] permissions,
            final SupportFragmentPermissionRequestHandler permissionRequestHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.bt_pairing_permission_rationale);
        builder.setPositiveButton(R.string.grant_permission, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                permissionRequestHandler.requestPermissions(permissions, type);
            }
        });
        
        builder.create().show();
    }
    
    /**
     * At step 1 there is no earlier sub-page, so going back leaves the pairing activity.
     */
    @Override
    protected void previousPage() {
        if (step != 1) {
            step--;
            updateUI();
        } else {
            getActivity().finish();
        }
    }

    /**
     * Image first, then texts from the current view, then arrows, so each reflects the new step
     * value.
     */
    protected void updateUI() {
        updateImageView();
        initGuideTexts(getView());
        updateNavigationArrows();
    }

    @Override protected boolean isNavigationLeftVisible() {
        return true;
    }

    @Override protected boolean isNavigationRightVisible() {
        return true;
    }

    /**
     * Swiping is off, so moves between pages and sub-pages go only through nextPage and
     * previousPage.
     */
    @Override protected boolean isSwipePossible() {
        return false;
    }
}
