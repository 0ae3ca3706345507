/*
 * Base activity that starts a connector service on creation, or requests finishing when the app is
 * not allowed. It also manages the shared UI: the up button, an optional settings menu and the
 * action bar title. It registers itself as an observer of the permissions manager in onStart and
 * of the battery and device-id managers in onResume, and removes all three in onStop. update then
 * routes each notification by the observable's id to a hook that subclasses override. Permission
 * lists that arrive this way are passed to the system, and the results are only logged.
 */
package com.britetix.assist.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.britetix.assist.app.ObservableBase;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.features.CrashInterceptFeature;
import com.britetix.assist.features.DiagnosticsMenuFeature;
import com.britetix.assist.permissions.PermissionsManager;
import com.britetix.assist.ui.assistsupport.AssistSupportActivity;
import com.britetix.assist.ui.diagnostics.CrashUtils;
import com.britetix.assist.ui.diagnostics.DiagnosticsActivity;
import com.britetix.assist.ui.diagnostics.DiagnosticsMenu;
import com.britetix.assist.ui.util.ViewUtils;
import com.lanvobex.jabraassist.ActivityWatcher;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.service.BritetixServiceConnector;
import com.lanvobex.jabraassist.service.BritetixServiceUtils;
import com.lanvobex.jabraassist.service.modules.BatteryStatusManager;
import com.lanvobex.jabraassist.service.modules.DeviceIdManager;
import com.lanvobex.jabraassist.utils.FontSetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

/**
 * Serves as a base class for all Activity-subclasses in the application. Provides common helper methods.
 */
public abstract class ActivityBase extends AppCompatActivity implements Observer {

    private static final String TAG = "ActivityBase";

    /**
     * Read only in onCreate, so suppressHomeButton must be called before super.onCreate in a
     * subclass to take effect. After that point, updateHomeButton has to be called directly.
     */
    private boolean homeButtonShow = true;
    /**
     * Decides both whether the menu is inflated and the return value of onPrepareOptionsMenu. Call
     * showSettingsMenu before the menu is first prepared, or invalidate the options menu
     * afterwards.
     */
    private boolean settingsMenuShow = false;

    /**
     * Static, so one instance is shared by every activity of every subclass.
     */
    private static final CrashInterceptFeature featureCrashIntercept = new CrashInterceptFeature();
    private static final DiagnosticsMenuFeature featureDiagnosticsMenu = new DiagnosticsMenuFeature();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logg.d(getClass().getName(), "onCreate");
        Logg.d(TAG, getIntent().getExtras());

        // finish() only marks the activity to close. onCreate keeps running, so super.onCreate and
        // the setup below still execute on the not-allowed path.
        if (BritetixServiceUtils.checkIfAppAllowed()) {
            // Runs on every creation while the app is allowed. Starting a service that is already
            // running delivers another start command and does not create a second instance.
            startService(new Intent(this, BritetixServiceConnector.class));  // populate Observers
        } else {
            finish();
        }

        super.onCreate(savedInstanceState);

        //Intercept unhandled exceptions
        CrashUtils.wireUnhandledExceptionHandlerToCrashActivityIfFeatureEnabled(this, featureCrashIntercept);

        // Placed after super.onCreate because the support action bar is only available once
        // AppCompat has set up the window.
        updateHomeButton(homeButtonShow);

        // Runs during onCreate, so it reaches only the views under the content root at that
        // moment.
        FontSetter.setRobotoLight(findViewById(android.R.id.content));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cleared first so that each preparation rebuilds the menu and entries do not pile up
        // across calls.
        menu.clear();
        if (settingsMenuShow) {
            getMenuInflater().inflate(R.menu.menu, menu);
            DiagnosticsMenu.removeEntryUnlessFeatureIsEnabled(menu, featureDiagnosticsMenu);
        }
        // Returning false keeps the menu from being shown at all.
        return settingsMenuShow;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            // Up finishes this activity instead of navigating to a declared parent, so it behaves
            // like Back.
            case android.R.id.home:
                finish();
                return true;

            case R.id.menu_settings:
                AssistSupportActivity.start(this);
                return true;

            case R.id.menu_diagnostics:
                DiagnosticsActivity.start(this);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The three registrations are split across onStart and onResume but all removed in onStop.
        // A pause and resume without a stop therefore calls addObserver again on the battery and
        // device-id managers.
        PermissionsManager.getInstance().registerObserver(this);
    }

    @Override
    protected void onResume() {
        ActivityWatcher.setCurrentActivity(this);
        ActivityWatcher.setActivityStarted();
        BatteryStatusManager.getInstance().addObserver(this);
        DeviceIdManager.getInstance().addObserver(this);
        super.onResume();
        // The allowed check is repeated on every resume, so an activity left open closes once the
        // check starts failing.
        if (BritetixServiceUtils.checkIfAppAllowed()) {
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onPause leaves every observer attached, so updates keep arriving while the activity is
        // paused but still visible.
        ActivityWatcher.setActivityEnded();
        BatteryStatusManager.getInstance().deleteObserver(this);
        DeviceIdManager.getInstance().deleteObserver(this);
        PermissionsManager.getInstance().unregisterObserver(this);
    }

    protected <TView extends View> TView findTypedViewById(int id) {
        return ViewUtils.findTypedViewById(this, id);
    }

    protected <TView extends View> TView findTypedViewById(View view, int id) {
        return ViewUtils.findTypedViewById(view, id);
    }

    /**
     * Does nothing when the theme provides no support action bar.
     */
    protected void updateHomeButton(boolean enabled) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    protected void suppressHomeButton() {
        homeButtonShow = false;
    }

    protected void showSettingsMenu() {
        settingsMenuShow = true;
    }

    /**
     * Default hooks only log. Subclasses override them to react to the values routed by update.
     */
    protected void onBatteryStatusUpdate(int batteryLevel) {
        Logg.d(TAG, "Unhandled battery status update.");
    }

    protected void onDeviceIdUpdate(int deviceId) {
        Logg.d(TAG, "Unhandled device id update.");
    }

    @Override
    public void update(Observable o, Object arg) {
        // Notifications from observables that are not ObservableBase are ignored without logging.
        if (o instanceof ObservableBase) {
            ObservableBase obs = (ObservableBase) o;
            switch (obs.getId()) {
                case PERMISSIONS_MANAGER:
                    // The casts depend on each manager's argument type: a String array for
                    // permissions, an Integer for battery and device id. Any other type throws
                    // ClassCastException, and a null Integer throws NullPointerException on
                    // unboxing.
                    onAskForPermissions((String[])arg);
                    break;
                case BATTERY_STATUS_MANAGER:
                    onBatteryStatusUpdate((Integer) arg);
                    break;
                case DEVICE_ID_MANAGER:
                    onDeviceIdUpdate((Integer) arg);
                    break;

                default:
                    Logg.d(TAG, "Observable " + obs.toString() + " is not handled.");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // PERMISSIONS_REQUEST_CODE is the request code passed to requestPermissions below. Results
        // are only logged, and grants are acted on nowhere here.
        if (requestCode == PermissionsManager.PERMISSIONS_REQUEST_CODE) {
            Logg.d(TAG, "Received a permission callback. " + Arrays.toString(permissions) + " and " + Arrays.toString(grantResults));
        }

    }

    /**
     * Uses the same null action bar guard as updateHomeButton.
     */
    protected void setActionBarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    protected void setActionBarTitle(int res) {
        setActionBarTitle(getString(res));
    }

    /**
     * Below API 23, nothing is requested, because runtime permissions do not exist there and
     * permissions are granted at install.
     */
    private void onAskForPermissions(String[] permissions) {

        // this is relevant for 6.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // add those permissions, which requires explanation to user
            ArrayList<String> listPermissionsNeedRationale = new ArrayList<>();
            for (String permission : permissions) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(permission)) {
                    listPermissionsNeedRationale.add(permission);
                }
            }

            // any permission to explain
            if (!listPermissionsNeedRationale.isEmpty()) {

                // TODO:  shall we show anything beforehand? need context?
                // TODO: explanation

                String[] newPermissionStringArray = listPermissionsNeedRationale.toArray(new String[listPermissionsNeedRationale.size()]);
                Logg.d(TAG, "Permissions needing rationale: " + Arrays.toString(newPermissionStringArray));
            }

            // Requests every permission passed in, not only those needing a rationale. The system
            // replies through onRequestPermissionsResult with this same request code.
            requestPermissions(permissions, PermissionsManager.PERMISSIONS_REQUEST_CODE);

        }
    }
}
