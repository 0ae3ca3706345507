/*
 * Shows stored device pins and the user's live position on a swappable map fragment, and lets the
 * user add, delete and route to pins and play a locate sound through the connected audio device.
 * Location fixes arrive through LocationListener once the REQUEST_LOCATION permission is granted.
 * Each fix is filtered by LocationHelper.isBetterLocation, kept in mCurrentBestLocation and drawn
 * by updatePosition. refreshMap clears the map and redraws every qualifying LocateDataStore
 * record, and it runs again on map ready, zoom changes, device or connection events and the static
 * notifyMarkerDatabaseChanged hook. The beacon flow shares mMediaPlayer, volume and the call-state
 * flags between launchBeacon, releasePlayerAndSetCorrectVolume and updateBeaconButton.
 * ReverseGeocodingTask fills the address maps that the info window and route button read.
 */
package com.britetix.assist.ui.locate;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.britetix.assist.app.AppInfo;
import com.britetix.assist.app.AppVariant;
import com.britetix.assist.app.AssistApp;
import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.diagnostics.AppLog;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.permissions.ActivityPermissionRequestHandler;
import com.britetix.assist.permissions.PermissionRequestHandler;
import com.britetix.assist.permissions.PermissionsManager;
import com.britetix.assist.ui.ActivityBase;
import com.britetix.assist.ui.Router;
import com.britetix.assist.ui.diagnostics.DiagnosticsPreferences;
import com.britetix.assist.ui.guide.GuideFragmentActivity;
import com.britetix.assist.ui.locate.maps.MapFragment;
import com.britetix.assist.ui.locate.maps.MapInterface;
import com.britetix.assist.util.Maybe;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.service.modules.DeviceIdManager;
import com.lanvobex.jabraassist.service.modules.ServiceModule;
import com.lanvobex.jabraassist.utils.FontSetter;
import com.lanvobex.jabraassist.utils.HeadsetStatus;
import com.lanvobex.jabraassist.utils.MultiClickPrevent;
import com.lanvobex.jabraassist.utils.Preferences;
import com.lanvobex.lib.data.DataRecord;
import com.lanvobex.lib.utils.DialogBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * One activity serves two modes picked by the STARTED_FROM extra; carMode is true only for
 * STARTED_FROM_FMC and selects layouts, pin icons, strings and which devices' pins are shown.
 */
public final class LocateActivity extends ActivityBase
        implements
            LocationListener,
            Handler.Callback,
            View.OnClickListener,
            MapInterface.OnMapClickListener,
            MapInterface.OnMapReadyCallback,
            MapInterface.OnMarkerClickListener,
            MapInterface.OnCameraChangeListener,
            HeadsetStatus.HeadsetStatusListener {

    public static final String TAG = "LocateActivity";
    /**
     * Message.what value that handleMessage answers with a map refresh; any other value is left
     * unhandled.
     */
    private static final int MARKER_DATABASE_CHANGED = 42123;
    /**
     * Snippet given to the user-position marker so onMarkerClick can tell it apart from stored
     * records, whose snippet is their "id" field.
     */
    private static final String USER_LOCATION = "--user_location--";
    /**
     * Minimum latitude extent, in degrees, that animate gives the camera bounds before framing
     * them.
     */
    private static final double LATITUDE_SPAN = 0.4;
    private static final boolean DEBUG = true;

    // Hidden AudioManager stream type used for Bluetooth SCO
    private static final int STREAM_BLUETOOTH_SCO = 6;

    /**
     * Request code matched in onActivityResult to record whether a picture was taken for the pin
     * being added.
     */
    public static final int ACTION_TAKE_PICTURE = 45627;

    /**
     * Intent extra key whose value, STARTED_FROM_FMJ or STARTED_FROM_FMC, onCreate reads to choose
     * the mode; a missing or other value gives the non-car mode.
     */
    public static final String STARTED_FROM = "STARTED_FROM";
    public static final String STARTED_FROM_FMJ = "FMJ";
    public static final String STARTED_FROM_FMC = "FMC";

    /**
     * Static so notifyMarkerDatabaseChanged can reach the visible activity; set in onStart and
     * nulled in onStop, so notifications while stopped are dropped.
     */
    private static Handler refreshHandler;

    private EditText commentEditText;
    /**
     * Bounds grown to cover every drawn pin and the best fix; it is never reset to null, so it
     * only widens over the activity's life.
     */
    private MapInterface.LatLngBounds mLatLngBounds;
    private MapInterface mMapFragment;
    /**
     * Best fix so far as judged by LocationHelper.isBetterLocation; null until the first accepted
     * fix, and savePin stores it as the pin position.
     */
    private Location mCurrentBestLocation;
    /**
     * The two accuracy circles drawn around the user; null means they and the user marker must be
     * added again, as after mMapFragment.clear().
     */
    private MapInterface.Circle[] mUserLocationCircle;
    private MapInterface.Marker mUserLocationMarker;
    /**
     * Short first-line address per record id, written by ReverseGeocodingTask and read for the
     * info window; access is synchronized on this map.
     */
    private final HashMap<String, String> mAddresses = new HashMap<String, String>();
    /**
     * Comma-joined full address per record id, used as the navigation target by
     * openMapsNavigation.
     */
    private final HashMap<String, String> mFullAddresses = new HashMap<String, String>();
    private boolean mPhotoAdded;
    /**
     * Id of the record whose marker was last clicked, or USER_LOCATION, or null when nothing is
     * selected; the delete and route buttons act on it.
     */
    private String mSelectedMarkerSnippet;
    /**
     * Zoom at the last pin redraw; -1 means none recorded, so the first camera change at any real
     * zoom redraws.
     */
    private float mZoom = -1;
    /**
     * Set once the first camera framing in animate succeeds, after which animate does nothing and
     * setUpMapIfNeeded nudges the camera instead.
     */
    private boolean mHasAnimated = false;
    /**
     * Beacon player; non-null while a beacon is playing or waiting for SCO, which also hides the
     * beacon button.
     */
    private MediaPlayer mMediaPlayer = null;
    private LocationManager mLocationManager;
    private boolean carMode;
    /**
     * Device reported by onDeviceIdUpdate; NONE when the id does not map to a valid device, and
     * its name feeds the beacon window text.
     */
    private BritetixDevices connectedDevice = BritetixDevices.NONE;
    /**
     * True after onMapReady; until then refreshMap and onLocationChanged skip adding overlays.
     */
    private boolean mMapLoaded = false;
    private PhoneStateListener mPhoneListener;
    /**
     * Stream volume saved before the beacon maxes it, restored by setCorrectVolume.
     */
    private int volume;
    /**
     * Call-state flags set by the phone listener; ringing or off-hook stops a beacon and off-hook
     * hides the beacon button.
     */
    private boolean callStateRinging;
    private boolean callStateOffhook;
    /** Defines permission request id for requesting location permissions. */
    public static final String REQUEST_LOCATION = "REQUEST_LOCATION";
    /**
     * Holds the REQUEST_LOCATION request registered in onCreate and receives the platform's
     * permission results.
     */
    PermissionRequestHandler permissionRequestHandler;

    /**
     * Lets other code ask for a redraw after pins change; it is a no-op unless the activity is
     * between onStart and onStop.
     */
    public static void notifyMarkerDatabaseChanged() {
        if (refreshHandler == null) {
            return;
        }
        Message m = new Message();
        m.what = MARKER_DATABASE_CHANGED;
        // dispatchMessage calls handleMessage directly on the calling thread rather than queueing
        // the message.
        refreshHandler.dispatchMessage(m);
    }

    /**
     * Tapping empty map drops the selection, which hides the delete and route buttons, and
     * removing focus from the comment box hides the keyboard through the focus listener set in
     * onResume.
     */
    @Override
    public void onMapClick(MapInterface.LatLng position) {
        deselectMarker();
        commentEditText.clearFocus();
        AppLog.msg("CLICKED MAP");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // Decided once per creation, before any layout, since every later view lookup depends on
        // which layout was set.
        carMode = STARTED_FROM_FMC.equals(intent.getStringExtra(STARTED_FROM));
        setContentView(carMode ? R.layout.map_fmc : R.layout.map);
        setActionBarTitle(carMode ? R.string.panel_guide_opt_fmc : R.string.panel_guide_opt_fmj);

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        DeviceIdManager.getInstance().observeLatest(this);

        // initAddLayout
        commentEditText = ((EditText) findViewById(R.id.map_add_pin_edit_comment));
        Button mapMenuButtonGetRoute = (Button) findViewById(R.id.map_menu_button_get_route);
        mapMenuButtonGetRoute.setText(AppVariant.isChinese() ? R.string.map_menu_button_get_route_cn : R.string.map_menu_button_get_route);

        // Must exist before the request is registered below and before onStart calls
        // request(REQUEST_LOCATION).
        permissionRequestHandler = new ActivityPermissionRequestHandler(this);
        // Asks only in FMJ mode and only while the "find_my_britetix" preference is off. Declining
        // leaves it off, so the question comes back on the next create.
        askUserToEnableLocationSaving();

        // Captured so the anonymous request and dialog listener can pass the activity as a
        // Context.
        final LocateActivity self = this;
        // Fine and coarse location are asked for together; on grant, updates start from both
        // providers.
        permissionRequestHandler.add(REQUEST_LOCATION, new PermissionRequestHandler.PermissionRequest(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) {
            @Override
            protected void onGranted(String reqId) {
                onLocationPermissionGranted(mLocationManager);
            }

            @Override
            protected void onDenied(String reqId) {
                PermissionRequestHandler.PermissionDeniedDialog
                        .create(self, permissionRequestHandler.getRequest(reqId).getPermissions())
                        .show();
            }

            // The rationale dialog only re-requests when the positive button is pressed;
            // dismissing it leaves the request unanswered until the next onStart asks again.
            @Override
            protected void onShowRationale(final String reqId, final String[] permissions) {
                AlertDialog.Builder b = new AlertDialog.Builder(self);
                b.setMessage(carMode ? R.string.find_my_car_permission_rationale : R.string.find_my_britetix_permission_rationale);
                b.setPositiveButton(R.string.grant_permission, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        permissionRequestHandler.requestPermissions(permissions, reqId);
                    }
                });

                AlertDialog dlg = b.create();
                dlg.show();
            }
        });
    }

    private void askUserToEnableLocationSaving() {
        if (carMode || Preferences.isEnabled("find_my_britetix")) {
            return;
        }

        // Only the positive answer stores the preference; the negative action is null, so
        // declining changes nothing.
        DialogBuilder.showYesNoDialog(this, getString(R.string.dialog_enable_location_saving_text), new Runnable() {
            @Override
            public void run() {
                Preferences.setEnabled("find_my_britetix", true);
            }
        }, null);
    }

    /**
     * Registers this activity for fixes from both GPS and network at most every 1000 ms or 0.5 m,
     * so onLocationChanged gets both kinds and isBetterLocation picks between them.
     */
    private void onLocationPermissionGranted(LocationManager lm) {
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0.5f, this);
        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0.5f, this);
    }

    /**
     * The menu exists only in dev builds; returning false in other builds keeps it hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        final boolean hasDebugMenu = AppInfo.isDevBuild();
        if (hasDebugMenu) {
            final MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.locate_test_menu, menu);
            // Removes the entry for the current mode, so only the guide for the other mode stays
            // in the debug menu.
            menu.removeItem(carMode ? R.id.menu_fmj : R.id.menu_fmc);
        }
        return hasDebugMenu;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_fmj:
                GuideFragmentActivity.start(this, "guide_fmj");
                return true;
            case R.id.menu_fmc:
                GuideFragmentActivity.start(this, "guide_fmc");
                return true;
            // Up navigation stops any beacon and restores volume before leaving, as the back
            // button does when the beacon window shows.
            case android.R.id.home:
                releasePlayerAndSetCorrectVolume();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Back closes the innermost open panel: a showing beacon window stops the sound and leaves the
     * screen, an open add-pin form closes and restores the three menus, and otherwise the activity
     * finishes.
     */
    public void onBackPressed() {
        if (findViewById(R.id.map_beacon_window_layout).getVisibility() == View.VISIBLE) {
            findViewById(R.id.map_add_pin_layout).setVisibility(View.GONE);
            releasePlayerAndSetCorrectVolume();
            finish();
        } else if (findViewById(R.id.map_add_pin_layout).getVisibility() == View.VISIBLE) {
            findViewById(R.id.map_add_pin_layout).setVisibility(View.GONE);

            findViewById(R.id.map_left_menu_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.right_bottom_menu).setVisibility(View.VISIBLE);
            findViewById(R.id.map_right_menu_layout).setVisibility(View.VISIBLE);

            commentEditText.clearFocus();
        } else {
            finish();
        }
    }

    /**
     * Only the picture request is handled; any other request code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTION_TAKE_PICTURE:
                if (resultCode == RESULT_OK) {
                    // The flag records whether LocationHelper found a picture; savePin later
                    // stores it with the pin.
                    mPhotoAdded = LocationHelper.photoAdded(this);
                } else {
                    AppLog.msg("User did not want to give picture");
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new Handler on each start, bound to this activity as its callback, replaces the static
        // one that onStop cleared.
        refreshHandler = new Handler(this);

        HeadsetStatus.getInstance().registerListener(this);
        // Requested on every start, so a permission granted in settings while stopped is picked up
        // and location updates resume.
        permissionRequestHandler.request(REQUEST_LOCATION);
    }

    /**
     * setUpMapIfNeeded must run before onPostResume, because refreshMap there dereferences
     * mMapFragment without a null check.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // LocationHelper picks the fragment type; a different type than the current one swaps the
        // map, the same type keeps it.
        setUpMapIfNeeded(LocationHelper.getRelevantFragment(this));
        registerListeners();
        commentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        updateBeaconButton();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Updates are only removed when the permission is held, matching the only path that
        // registered them.
        if (PermissionsManager.getInstance().hasLocationPermissions()) {
            mLocationManager.removeUpdates(this);
        }
        HeadsetStatus.getInstance().unregisterListener(this);
        enablePhoneListener(false);
        // Clearing the static handler makes notifyMarkerDatabaseChanged a no-op until the next
        // onStart.
        refreshHandler = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionRequestHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // These three keys are read back in onRestoreInstanceState to rebuild the add-pin form
        // after recreation.
        state.putBoolean("photoAdded", mPhotoAdded);
        state.putString("comment", commentEditText.getText().toString());
        state.putBoolean("pinAddVisible", findViewById(R.id.map_add_pin_layout).getVisibility() == View.VISIBLE);
    }

    /**
     * Restores the form state saved above; an empty or missing comment becomes "" so the edit box
     * is never given null.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        if (state != null) {
            mPhotoAdded = state.getBoolean("photoAdded", false);
            String comment = state.getString("comment");
            if (TextUtils.isEmpty(comment)) {
                comment = "";
            }
            commentEditText.setText(comment);
            // A form that was open is reopened with the three menus hidden, the same view state
            // addPin leaves.
            if (state.getBoolean("pinAddVisible", false)) {
                findViewById(R.id.map_add_pin_layout).setVisibility(View.VISIBLE);

                findViewById(R.id.map_left_menu_layout).setVisibility(View.GONE);
                findViewById(R.id.right_bottom_menu).setVisibility(View.GONE);
                findViewById(R.id.map_right_menu_layout).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs after onResume has set up the map fragment, so the redraw and the add-pin button labels
     * see the current state.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        refreshMap();
        updateBeaconButton();
        LocationHelper.updateButtons(this,
                (Button) findViewById(R.id.map_add_pin_button_add_picture),
                (Button) findViewById(R.id.map_add_pin_button_cancel),
                (Button) findViewById(R.id.map_add_pin_button_save));
    }

    /**
     * Handler callback for the static refreshHandler; returning false for other codes leaves them
     * to default handling.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MARKER_DATABASE_CHANGED) {
            refreshMap();
            updateBeaconButton();
            return true;
        }

        return false;
    }

    /**
     * Every fix enables the add-pin button, even one rejected below, since a fix now exists to
     * attach a pin to.
     */
    public void onLocationChanged(Location location) {
        findViewById(R.id.map_menu_button_add_pin).setEnabled(true);

        if (AppInfo.isDevBuild()) {
            Logg.d("ASSIST_LOCATION", "\n" + "provider: " + location.getProvider() + "\n" + " lat:" + location.getLatitude() + "long: " + location.getLongitude()
                    + "\n" + "accuracy: " + location.getAccuracy() + "\n" + "time: " + location.getTime());
        }

        // A fix judged no better than the current best is dropped, so mCurrentBestLocation only
        // changes on improvement.
        if (!LocationHelper.isBetterLocation(location, mCurrentBestLocation)) {
            return;
        }

        mCurrentBestLocation = location;

        if (DiagnosticsPreferences.Features.Maps.locationToasts(this)) {
            AssistApp.instance().toaster().makeLongToast(
                    "provider: " + location.getProvider() + "\n" +
                            "lat:" + location.getLatitude() + "\n" +
                            "long: " + location.getLongitude() + "\n" +
                            "accuracy: " + location.getAccuracy() + "\n" + "time: " + location.getTime());
        }

        // Before the map is ready nothing is drawn; onMapReady's refreshMap draws the stored best
        // fix later.
        if (mMapLoaded) {
            Logg.d("ASSIST_LOCATION", "UPDATE_POSITION");
            updatePosition(mCurrentBestLocation);
        }
        // Safe to call on every fix: animate frames the camera once and returns immediately
        // afterwards.
        animate();
    }

    public void onStatusChanged(String s, int i, Bundle bundle) {
        AppLog.msg("<<<<<<< STATUS CHANGED >>>>>>>");
        AppLog.msg("provider: " + s, "status: " + i, "satellites: " + bundle.get("satellites"));
    }

    public void onProviderEnabled(String s) {
    }

    public void onProviderDisabled(String s) {
    }

    /**
     * Marks the map usable, frames it once, draws all pins, then wires the click, marker and
     * camera listeners so they only fire on a ready map.
     */
    @Override
    public void onMapReady() {
        mMapLoaded = true;
        animate();
        refreshMap();

        // The built-in location layer is turned off because updatePosition draws its own marker
        // and circles.
        mMapFragment.setMyLocationEnabled(false);
        mMapFragment.setOnMapClickListener(this);
        mMapFragment.setOnMarkerClickListener(this);
        mMapFragment.setOnCameraChangeListener(this);
    }

    /**
     * Builds the info window for a clicked marker and selects it: stored pins show a title or
     * comment, the date and any reverse-geocoded address, while the user-location marker shows
     * only a fixed title.
     */
    public boolean onMarkerClick(MapInterface.Marker marker) {
        AppLog.msg("loading info window");
        String snippet = marker.getSnippet();
        String addressText = "";
        String text = "";
        String title = "";
        boolean viewImageButton = false;

        // Inflated fresh on each click with the mode's layout and handed to showInfoWindow at the
        // end.
        final LinearLayout infoWindow = (LinearLayout) getLayoutInflater().inflate(carMode ? R.layout.map_fmc_info_window : R.layout.map_info_window, null);

        // The snippet is the record id, so USER_LOCATION finds no record and selectMarker hides
        // the delete and route buttons.
        final DataRecord record = LocateDataStore.getRecord(snippet);
        selectMarker(snippet, LocateDataStore.getRecord(snippet));

        final Button viewImageButtonView = (Button) infoWindow.findViewById(R.id.map_info_window_button_image);
        final TextView titleView = (TextView) infoWindow.findViewById(R.id.map_info_window_title);
        final TextView descriptionView = (TextView) infoWindow.findViewById(R.id.map_info_window_comment);
        if (record != null) {
            final String type = record.get("db_map_pins_field_type");
            String address;
            synchronized (mAddresses) {
                address = mAddresses.get(snippet);
            }

            if (TextUtils.isEmpty(address)) {
                addressText = "";
            } else {
                addressText = getString(R.string.on) + " " + address;
            }

            // Automatic pins show the device name as title and a connected or disconnected message
            // with the pin's time and address; manual pins have no title and start with their
            // comment.
            if ("pin_type_auto_connected".equals(type) || "pin_type_auto_disconnected".equals(type)) {
                boolean connected = LocationHelper.isDeviceConnected();
                boolean isSamePairAndLocationRemote = LocationHelper.isConnected(record);
                boolean isSamePair = LocationHelper.isConnectedNoLocation(record);

                title = LocateDataStore.getNameFromRecord(record, this);
                // Uses the disconnected message unless the device is connected at this pin
                text = String.format("%s\n%s\n%s", (connected && (isSamePairAndLocationRemote || isSamePair)) ? getString(R.string.map_info_window_connected_at) :
                        getString(R.string.map_info_window_disconnected_at),
                        LocationHelper.parseDate(record.get("db_map_pins_field_time")), addressText.trim());
                text = text.trim().startsWith("\n") ? text.trim().substring(1) : text;
            } else {
                title = "";
                text = String.format("%s\n%s\n%s", record.get("db_map_pins_field_comment"), LocationHelper.parseDate(record.get("db_map_pins_field_time")),
                        addressText).trim();
            }

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Worked number: a 1080 px wide screen gives 1080 - 1080/8 = 1080 - 135 = 945 px as
            // the maximum text width.
            int layoutWidth = metrics.widthPixels;
            //remove 12.5% for margins and padding from the layout width
            layoutWidth = layoutWidth - layoutWidth / 8;

            titleView.setMaxWidth(layoutWidth);
            descriptionView.setMaxWidth(layoutWidth);

            // The image button shows only when the record's image field is exactly "1".
            viewImageButton = record.get("db_map_pins_field_image").equals("1");
            viewImageButtonView.setVisibility(viewImageButton ? View.VISIBLE : View.GONE);
        } else {
            // A snippet with no record that is not USER_LOCATION keeps the empty title and text,
            // so both views are hidden below.
            if (snippet.equals(USER_LOCATION)) {
                viewImageButton = false;
                viewImageButtonView.setVisibility(View.GONE);
                title = getResources().getString(R.string.map_pin_name_user_location);
            }
        }

        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        descriptionView.setText(text);
        descriptionView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        FontSetter.setRobotoLight(infoWindow);

        // The third argument tells the map fragment whether the window carries the image button.
        mMapFragment.showInfoWindow(marker.getPosition(), infoWindow, viewImageButton);
        return false;
    }

    /**
     * Pins are redrawn only when the zoom moves by more than 0.5; from 10.0, a change to 10.4 is
     * ignored while 10.6 redraws and becomes the new reference.
     */
    public void onCameraChange(MapInterface.CameraPosition cameraPosition) {
        AppLog.msg("Camera change", cameraPosition);
        if (Math.abs(cameraPosition.zoom - mZoom) > .5f) {
            AppLog.msg("Camera mZoom change significantly, redrawing pins");
            refreshMap();
            mZoom = cameraPosition.zoom;
        }
    }

    /**
     * Events about the primary connection or the headset id change which pins look connected and
     * whether a beacon may play, so both are refreshed; other event types are ignored.
     */
    @Override
    public void onReceive(int type, String data) {
        if (ServiceModule.TYPE_CONNECTION_PRIMARY == type || ServiceModule.TYPE_HEADSET_ID == type) {
            refreshMap();
            updateBeaconButton();
        }
    }

    /**
     * Single click handler for every button registered in registerListeners; actions that change
     * data or start work only proceed when MultiClickPrevent.clickTest returns true.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.map_menu_button_delete_pin:
                if (MultiClickPrevent.clickTest()) {
                    // Deletes by the selected snippet; the refresh that follows clears the map and
                    // the selection.
                    LocateDataStore.deleteRecord(mSelectedMarkerSnippet);
                    refreshMap();
                }
                break;
            case R.id.map_menu_button_get_route:
                if (MultiClickPrevent.clickTest()) {
                    // Routing uses the full address that reverse geocoding stored under the
                    // selected record's id.
                    openMapsNavigation(LocateDataStore.getRecord(mSelectedMarkerSnippet));
                }
                break;
            case R.id.map_menu_button_add_pin:
                if (MultiClickPrevent.clickTest()) {
                    addPin();
                }
                break;
            case R.id.map_menu_button_map_type_normal:
                mMapFragment.setMapType(1);
                break;
            case R.id.map_menu_button_map_type_satellite:
                mMapFragment.setMapType(2);
                break;
            case R.id.map_menu_button_map_type_hybrid:
                mMapFragment.setMapType(3);
                break;
            case R.id.map_menu_button_beacon:
                if (MultiClickPrevent.clickTest()) {
                    launchBeacon();
                }
                break;
            case R.id.map_add_pin_button_add_picture:
                if (MultiClickPrevent.clickTest()) {
                    LocationHelper.takePic(this);
                }
                break;
            case R.id.map_add_pin_button_save:
                if (MultiClickPrevent.clickTest()) {
                    savePin();
                }
                break;
            case R.id.map_add_pin_button_cancel:
                // Cancel closes the form without saving and brings back the three menus that
                // addPin hid.
                findViewById(R.id.map_add_pin_layout).setVisibility(View.GONE);

                findViewById(R.id.map_left_menu_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.right_bottom_menu).setVisibility(View.VISIBLE);
                findViewById(R.id.map_right_menu_layout).setVisibility(View.VISIBLE);
                break;
            // Opening the right menu hides the beacon button, since updateBeaconButton requires
            // that menu to be gone.
            case R.id.map_menu_button_right_menu:
                View rightMenu = findViewById(R.id.map_menu_right_menu);
                boolean isVisible = rightMenu.getVisibility() == View.VISIBLE;
                rightMenu.setVisibility(isVisible ? View.GONE : View.VISIBLE);
                updateBeaconButton();
                break;
            // No break here: after the beacon is stopped, control falls into the next case so the
            // tapped window is hidden too.
            case R.id.map_beacon_window_layout:
                releasePlayerAndSetCorrectVolume();
            case R.id.map_info_window:
                v.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Enables/disables the addpin menu dialog
     */
    private void addPin() {
        // Toggles the add-pin form and resets it, clearing the comment and the photo flag so a new
        // pin never inherits the previous draft.
        View addPinMenu = findViewById(R.id.map_add_pin_layout);
        commentEditText.setText("");
        mPhotoAdded = false;
        int visibility = 0;
        if (addPinMenu.getVisibility() == View.VISIBLE) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
        }
        addPinMenu.setVisibility(visibility);

        findViewById(R.id.map_left_menu_layout).setVisibility(View.GONE);
        findViewById(R.id.right_bottom_menu).setVisibility(View.GONE);
        findViewById(R.id.map_right_menu_layout).setVisibility(View.GONE);

        // Without a camera the picture button is made INVISIBLE rather than GONE, so it keeps its
        // space in the form.
        if (getPackageManager().hasSystemFeature("android.hardware.camera")) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.INVISIBLE;
        }
        findViewById(R.id.map_add_pin_button_add_picture).setVisibility(visibility);
    }

    /**
     * Plays the locate sound only while LocationHelper reports a connection; otherwise the call
     * does nothing.
     */
    private void launchBeacon() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (LocationHelper.isConnectionConnected()) {

            // With A2DP off the sound goes over Bluetooth SCO on the voice-call stream with the
            // SCO resource; with A2DP on it plays on the music stream.
            boolean headset = !am.isBluetoothA2dpOn();

            mMediaPlayer = new MediaPlayer();

            if (headset) {
                am.startBluetoothSco();
            }

            // The stream type must be set before setDataSource and prepare for it to apply to this
            // player.
            mMediaPlayer.setAudioStreamType(headset ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
            mMediaPlayer.setVolume(1, 1);

            try {
                mMediaPlayer.setDataSource(this,
                        Uri.parse(headset ? "android.resource://com.lanvobex.jabraassist/raw/findme_16_16bit" : "android.resource://com.lanvobex.jabraassist/raw/findme"));
                mMediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
            updateBeaconButton();

            // The current level of the chosen stream is saved before raiseVolume maxes it, so
            // setCorrectVolume can put it back.
            volume = am.getStreamVolume(headset ? STREAM_BLUETOOTH_SCO : AudioManager.STREAM_MUSIC);

            // On the SCO path, the volume is raised and the sound started 3000 ms after
            // startBluetoothSco without blocking the calling thread. It is skipped if the player
            // was stopped or replaced meanwhile.
            final MediaPlayer player = mMediaPlayer;
            final Runnable raiseVolume = new Runnable() {
                @Override
                public void run() {
                    // Compares with the player captured at launch, so a player released or
                    // replaced during the SCO delay is never started.
                    if (mMediaPlayer != player) {
                        return;
                    }
                    am.setStreamVolume(headset ? STREAM_BLUETOOTH_SCO : AudioManager.STREAM_MUSIC,
                            am.getStreamMaxVolume(!headset ? AudioManager.STREAM_MUSIC : STREAM_BLUETOOTH_SCO), AudioManager.FLAG_SHOW_UI);
                    player.start();
                }
            };

            // On natural completion the field is cleared only if it still holds this player, the
            // player is released, and the window, button and volume are reset on the UI thread.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer _mp) {
                    if (mMediaPlayer == _mp) {
                        mMediaPlayer = null;
                    }
                    _mp.release();
                    runOnUiThread(new Runnable() {
                        public void run() {

                            findViewById(R.id.map_beacon_window_layout).setVisibility(View.GONE);
                            updateBeaconButton();
                            setCorrectVolume(headset, am);
                        }
                    });
                }
            });

            setMapBeaconWindowText();
            // The 3000 ms delay gives SCO time to connect before playback; the music path starts
            // at once.
            if (headset) {
                findViewById(R.id.map_beacon_window_layout).postDelayed(raiseVolume, 3000);
            } else {
                raiseVolume.run();
            }
            findViewById(R.id.map_beacon_window_layout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Undoes the beacon's volume change: the SCO path restores the saved SCO level and ends SCO,
     * the A2DP path restores music volume only while A2DP is still on.
     */
    private void setCorrectVolume(boolean headset, AudioManager am) {
        if (headset) {
            am.setStreamVolume(STREAM_BLUETOOTH_SCO, volume, AudioManager.FLAG_SHOW_UI);
            am.stopBluetoothSco();
        } else if (am.isBluetoothA2dpOn()) {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * Stops any beacon and restores the audio state; with no player it returns at once, which lets
     * updateBeaconButton call it freely.
     */
    private void releasePlayerAndSetCorrectVolume() {
        if (mMediaPlayer == null) {
            return;
        }

        // Read before stopping, because it decides between restoring volume and dropping a player
        // that never started.
        boolean wasPlaying = mMediaPlayer.isPlaying();

        // Removing the completion listener keeps the completion path from running a second volume
        // restore for the same player.
        mMediaPlayer.setOnCompletionListener(null);
        checkMediaPlayer();

        if (wasPlaying) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The route is recomputed from the current A2DP state rather than the one used at
            // launch.
            setCorrectVolume(!am.isBluetoothA2dpOn(), am);
        } else if (mMediaPlayer != null) {
            // A beacon still waiting for SCO has not started: it is dropped and SCO ends.
            mMediaPlayer.release();
            mMediaPlayer = null;
            findViewById(R.id.map_beacon_window_layout).setVisibility(View.GONE);
            updateBeaconButton();
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).stopBluetoothSco();
        }
    }

    /**
     * A failed save shows a dialog, but the form still closes and the map is refreshed.
     */
    private void savePin() {
        // The pin takes the best fix so far, the photo flag and the comment text.
        if (!LocateDataStore.savePin(mCurrentBestLocation, mPhotoAdded, commentEditText.getText().toString())) {
            DialogBuilder.showOkDialog(this, new Maybe<>(Integer.valueOf(R.string.map_dialog_failed_to_save_location_title)),
                    R.string.maps_dialog_failed_to_save_location_text, null);
        }
        findViewById(R.id.map_add_pin_layout).setVisibility(View.GONE);

        findViewById(R.id.map_left_menu_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.right_bottom_menu).setVisibility(View.VISIBLE);
        findViewById(R.id.map_right_menu_layout).setVisibility(View.VISIBLE);

        refreshMap();
    }

    /**
     * Without a reverse-geocoded address nothing is launched and a dialog is shown instead.
     */
    private void openMapsNavigation(final DataRecord record) {
        // Keyed by the record's "id", the same key ReverseGeocodingTask used when storing the
        // address.
        String address = mFullAddresses.get(record.get("id"));
        if (TextUtils.isEmpty(address)) {
            DialogBuilder.showOkDialog(this, new Maybe<>(Integer.valueOf(R.string.app_name)),
                    R.string.maps_dialog_failed_to_save_location_text, null);
        } else {
            Router.gotoAddressOnMaps(this, address);
        }
    }

    /**
     * Recomputes the beacon button and stops a beacon that is no longer allowed; posted through
     * runOnUiThread so the phone listener and completion callbacks may call it from any thread.
     */
    private void updateBeaconButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View rightMenu = findViewById(R.id.map_menu_right_menu);
                final boolean connected = LocationHelper.isConnectionConnected();
                final boolean speakerphone_connected = Preferences.isEnabled("speakerphone_connected");
                // Visible only when no beacon is active, the right menu is closed and a connection
                // exists.
                boolean beaconButtonVisible =
                        mMediaPlayer == null &&
                                rightMenu.getVisibility() == View.GONE &&
                                connected;

                findViewById(R.id.map_menu_button_beacon).setVisibility(beaconButtonVisible ? View.VISIBLE : View.GONE);

                // Loss of connection or any ringing or off-hook call ends a running beacon; a
                // nested call here finds no player and returns.
                if (!LocationHelper.isConnectionConnected() || callStateOffhook || callStateRinging) {
                    releasePlayerAndSetCorrectVolume();
                }

                // These cases override the result above and hide the button even when it would
                // otherwise show.
                if (callStateOffhook || carMode || speakerphone_connected) {
                    findViewById(R.id.map_menu_button_beacon).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Uses the generic beacon text unless the connected device has a non-empty name, which is put
     * into the headset text instead.
     */
    private void setMapBeaconWindowText() {
        TextView mapBeaconWindowText = (TextView) findViewById(R.id.map_beacon_window_text);
        String text = getResources().getString(R.string.map_beacon_window_text);

        String deviceName = getDeviceName();
        if (!TextUtils.isEmpty(deviceName)) {
            text = String.format(getResources().getString(R.string.map_beacon_window_text_headset), deviceName);
        }

        mapBeaconWindowText.setText(text);
    }

    /**
     * Stops a playing beacon and releases it on the UI thread; a player that is not playing is
     * left alone.
     */
    private void checkMediaPlayer() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            try {
                // An IllegalStateException from stop is swallowed so the release in finally still
                // runs.
                mMediaPlayer.stop();
            } catch (IllegalStateException e) {
            } finally {
                // The field is read and cleared inside the posted Runnable, so only the player
                // still held then is released.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MediaPlayer m = mMediaPlayer;
                        mMediaPlayer = null;
                        if (m != null) {
                            m.release();
                            findViewById(R.id.map_beacon_window_layout).setVisibility(View.GONE);
                            updateBeaconButton();
                        }
                    }
                });
            }
        }
    }

    /**
     * Called on every resume; click listeners are set again and the phone listener is
     * re-registered after onStop removed it.
     */
    private void registerListeners() {
        // Initiate map menu button listeners
        findViewById(R.id.map_menu_button_map_type_normal).setOnClickListener(this);
        findViewById(R.id.map_menu_button_map_type_satellite).setOnClickListener(this);
        findViewById(R.id.map_menu_button_map_type_hybrid).setOnClickListener(this);
        findViewById(R.id.map_menu_button_right_menu).setOnClickListener(this);
        findViewById(R.id.map_menu_button_get_route).setOnClickListener(this);
        findViewById(R.id.map_menu_button_add_pin).setOnClickListener(this);
        findViewById(R.id.map_menu_button_delete_pin).setOnClickListener(this);
        findViewById(R.id.map_menu_button_beacon).setOnClickListener(this);
        // Initiate add pin dialog buttons listener
        findViewById(R.id.map_add_pin_button_add_picture).setOnClickListener(this);
        findViewById(R.id.map_add_pin_button_save).setOnClickListener(this);
        findViewById(R.id.map_add_pin_button_cancel).setOnClickListener(this);
        // Initiate beacon image pop up window Listener
        findViewById(R.id.map_beacon_window_layout).setOnClickListener(this);
        // init Info windows listeners
        findViewById(R.id.map_info_window).setOnClickListener(this);

        enablePhoneListener(true);

        // Outside FMC mode manual pins cannot be added, so the add-pin button is hidden.
        if (!carMode) {
            findViewById(R.id.map_menu_button_add_pin).setVisibility(View.GONE);
        }
    }

    private void enablePhoneListener(boolean enable) {
        // Created once and reused, so the LISTEN_NONE call in onStop unregisters the same instance
        // that was registered.
        if (mPhoneListener == null) {
            mPhoneListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    try {
                        switch (state) {
                            case TelephonyManager.CALL_STATE_IDLE:
                                AppLog.msg("CALL_STATE_IDLE");
                                // Idle clears both flags so the beacon button can return once the
                                // call ends.
                                callStateOffhook = callStateRinging = false;
                                updateBeaconButton();
                                break;

                            case TelephonyManager.CALL_STATE_RINGING:
                                AppLog.msg("CALL_STATE_RINGING");
                                callStateRinging = true;
                                updateBeaconButton();
                                break;

                            case TelephonyManager.CALL_STATE_OFFHOOK:
                                AppLog.msg("CALL_STATE_OFFHOOK");
                                callStateOffhook = true;
                                updateBeaconButton();
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        AppLog.msg("CALL_STATE_EXCEPTION", e);
                    }
                }
            };
        }
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        // LISTEN_CALL_STATE subscribes to call-state changes and LISTEN_NONE drops every
        // subscription for this listener.
        if (enable) {
            AppLog.msg("Create phone listener");
            telephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        } else {
            AppLog.msg("Remove phone listener");
            telephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Installs the given fragment when none is set or its class differs; with the same class and
     * the first framing already done, it only moves the camera.
     */
    private void setUpMapIfNeeded(MapFragment mapFragment) {
        // Fragments are compared by class, so a new instance of the same class is not swapped in.
        if (mMapFragment == null || mMapFragment.getClass() != mapFragment.getClass()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            String tag = mapFragment.getClass().getSimpleName();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.map_container, mapFragment, tag);
            // The replaced map goes on the back stack under the class's simple name as tag.
            transaction.addToBackStack(null);
            transaction.commit();

            // The callback is set on the new fragment so onMapReady marks it loaded and wires its
            // listeners.
            mMapFragment = mapFragment;
            mMapFragment.setOnMapReadyCallback(this);
        } else if (mHasAnimated) {
            MapInterface.CameraPosition position = mMapFragment.getCameraPosition();
            //move the camera slightly to trigger the camera change listener
            position = new MapInterface.CameraPosition(new MapInterface.LatLng(position.target.latitude + 0.000001, position.target.longitude), position.zoom,
                    position.tilt, position.bearing);
            mMapFragment.animateCamera(position);
        }
    }

    /**
     * Rebuilds every overlay: clears the map and selection, redraws the user position if known,
     * then adds a circle and marker for each stored record that passes the filters below.
     */
    private void refreshMap() {
        AppLog.msg("REFRESH MAP");
        Logg.d(TAG, "has animated " + mHasAnimated);
        // Clearing removes the user overlays too, so the circle array is nulled and updatePosition
        // adds them again.
        mMapFragment.clear();
        mUserLocationCircle = null;
        deselectMarker();

        if (mCurrentBestLocation != null) {
            Logg.d(TAG, "Position update - Current Best Location");
            updatePosition(mCurrentBestLocation);
        } else {
            Logg.d(TAG, "No Current Best Location - skipping position update");
        }

        // Connected and disconnected pin icons differ by mode.
        final int headsetResId = carMode ? R.drawable.pin_fmc_con : R.drawable.pin_con;
        final int headsetDisconnectResId = carMode ? R.drawable.pin_fmc_dc : R.drawable.pin_dc;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Add a marker and accuracy circle for each stored pin
        for (DataRecord record : LocateDataStore.getRecords()) {
            // Skip records without a location
            if (LocationHelper.isDisconnectedNoLocation(record) || LocationHelper.isConnectedNoLocation(record)) {
                Logg.d(TAG, "Skipping: LocationHelper.isDisconnectedNoLocation(record) || LocationHelper.isConnectedNoLocation(record)");
                continue;
            }

            // Skip if older than 30 days
            if (Long.parseLong(record.get("db_map_pins_field_time")) < (System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 30))) {
                // The cutoff above is 1000 × 60 × 60 × 24 × 30 = 2,592,000,000 ms, which exceeds
                // the int maximum of 2,147,483,647; the L suffix keeps the product in long
                // arithmetic.
                Logg.d(TAG, "Skipping: Long.parseLong(record.get(Const.DB_MAP_PINS_FIELD_TIME)) < (System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 30))");
                continue;
            }

            // The device name field holds a numeric id that tryObtainFromNumericId maps to a
            // device, or null when unknown.
            final String id = record.get("db_map_pins_field_dev_name");

            // Skip if device is invalid for current mode (headsets on cars, regular pins on headsets)
            final BritetixDevices device = BritetixDevices.tryObtainFromNumericId(id);

            Logg.d(TAG, "Device ID #" + id + " = " + device);
            Logg.d("Device", BritetixDevices.isValid(device) ? (" " + device.resDeviceName() + " " + device.isHeadset()) : "No device");

            // A record with no known device is skipped outside FMC mode when it is a saved pin,
            // and shown otherwise.
            if (device == null) {
                if (!carMode && LocateDataStore.isSavedPin(record)) {
                    Logg.d(TAG, "Skipping: !carMode && LocateDataStore.isSavedPin(record)");
                    continue;
                }
            } else if ((carMode && device.isHeadset()) || (!carMode && !device.isHeadset())) {
                Logg.d(TAG, "Skipping: (carMode && device.isHeadset()) || (!carMode && !device.isHeadset())");
                continue;
            }

            final MapInterface.LatLng position = LocateDataStore.getLatLngFromRecord(record);
            Logg.d(TAG, "LatLong from Record: " + position.toString());
            // A position of exactly 0,0 is treated as no position and skipped.
            if (position.latitude == 0 && position.longitude == 0) {
                Logg.d(TAG, "Skipping: Latitude == 0 && Longitude == 0");
                continue;
            }

            // A separate geocoding task starts for each drawn record on every refresh, each
            // storing its result under the record id.
            if (LocationHelper.isReverseGeocodingEnabled(this)) {
                Logg.d(TAG, "Reverse Geocoding enabled - resolving: " + position);
                (new ReverseGeocodingTask(record.get("id"), getApplication())).execute(position);
            } else {
                Logg.d(TAG, "Skipping Reverse Geocoding - not enabled");
            }

            // Add circle
            if (mMapLoaded) {
                // The circle radius is the record's stored accuracy value.
                mMapFragment.addOverlay(new MapInterface.CircleOptions().center(position)
                        .radius(record.getDouble("db_map_pins_field_accuracy"))
                        .strokeColor(ContextCompat.getColor(this, R.color.map_accuracy_circle_headset_stroke))
                        .fillColor(ContextCompat.getColor(this, R.color.map_accuracy_circle_headset_fill)).strokeWidth(1));
            }

            int icon;
            // Connected-type pins turn to the disconnected icon when no device is connected now;
            // records that are neither device pins nor user pins are not drawn.
            if (LocationHelper.isConnected(record)) {
                icon = LocationHelper.isDeviceConnected() ? headsetResId : headsetDisconnectResId;
            }else if(LocationHelper.isDisconnected(record)) {
                icon = headsetDisconnectResId;
            } else if (record.get("db_map_pins_field_type").equals("pin_name_user")) {
                icon = R.drawable.pin_manual;
            } else {
                Logg.d(TAG, "Unable to determine icon resource; skipping");
                continue;
            }

            // The record id becomes the snippet, which onMarkerClick uses to look the record up
            // again.
            final MapInterface.MarkerOptions markerOptions = new MapInterface.MarkerOptions(position, icon).snippet(record.get("id")).anchor(0.5f,
                    0.5f);

            if (mMapLoaded) {
                mMapFragment.addOverlay(markerOptions);
            }

            // Set bounds
            if (mLatLngBounds == null) {
                // The first pin seeds the bounds as a single point; later pins extend them through
                // the map fragment.
                final MapInterface.LatLng latLng = markerOptions.getPosition();
                mLatLngBounds = new MapInterface.LatLngBounds(latLng, latLng);
            } else {
                mLatLngBounds = mMapFragment.extendLatLngBounds(mLatLngBounds, new MapInterface.LatLngBounds(markerOptions.getPosition(), markerOptions.getPosition()));
            }
        }
    }

    /**
     * Draws or moves the user's marker and two accuracy circles; the first call after a clear adds
     * them, later calls only move them and resize the circles to the fix's accuracy.
     */
    private void updatePosition(Location location) {
        try {
            MapInterface.LatLng latLng = new MapInterface.LatLng(location.getLatitude(), location.getLongitude());
            // Null after refreshMap or a caught failure, so the overlays are added anew.
            if (mUserLocationCircle == null) {
                mUserLocationCircle = new MapInterface.Circle[2];
                for (int i = 0; i < mUserLocationCircle.length; i++) {
                    // The first circle uses the fill color resource; the second has alpha 1 of 255
                    // and is almost transparent.
                    final int color = (i == 0) ? ContextCompat.getColor(this, R.color.map_accuracy_circle_fill) : Color.argb(1, 0, 0, 0);
                    mUserLocationCircle[i] = mMapFragment.addOverlay(new MapInterface.CircleOptions().center(latLng).radius(location.getAccuracy())
                            .strokeColor(ContextCompat.getColor(this, R.color.map_accuracy_circle_stroke)).fillColor(color).strokeWidth(0));
                }

                mUserLocationMarker = mMapFragment.addOverlay(new MapInterface.MarkerOptions(latLng, R.drawable.pin_user_location).snippet(USER_LOCATION).anchor(0.5f,
                        0.5f));
            } else {
                for (MapInterface.Circle userLocationCircle : mUserLocationCircle) {
                    userLocationCircle.setCenter(latLng);
                    userLocationCircle.setRadius(location.getAccuracy());
                }
                mUserLocationMarker.setPosition(latLng);
            }
        } catch (NullPointerException e) {
            // Resetting the array makes the next call try adding the overlays again.
            Logg.e("MAPS", "Map fragment threw when attempting to add/update overlay", e);
            mUserLocationCircle = null;
        }
    }

    /**
     * A stored record turns on delete, and route only if LocationHelper allows it; a null record,
     * as for the user marker, hides both.
     */
    private void selectMarker(String snippet, DataRecord record) {
        mSelectedMarkerSnippet = snippet;
        if (record == null) {
            updateButtons(false, false);
        } else {
            updateButtons(true, LocationHelper.isRouteButtonEnabled(this));
        }
    }

    /**
     * Clears the selection and hides both actions, so delete and route never act on a stale id.
     */
    private void deselectMarker() {
        mSelectedMarkerSnippet = null;
        updateButtons(false, false);
    }

    /**
     * Both buttons use GONE when off, so they free their layout space.
     */
    private void updateButtons(boolean deleteButtonOn, boolean getRouteButtonOn) {
        final int deleteButtonVisibility = deleteButtonOn ? View.VISIBLE : View.GONE;
        final int getRouteButtonVisibility = getRouteButtonOn ? View.VISIBLE : View.GONE;
        findViewById(R.id.map_menu_button_delete_pin).setVisibility(deleteButtonVisibility);
        findViewById(R.id.map_menu_button_get_route).setVisibility(getRouteButtonVisibility);
    }

    /**
     * Frames the camera once around the pins and current fix; it returns early after success or
     * while neither bounds nor a fix exist.
     */
    private void animate() {
        if (mHasAnimated)
            return;

        if (mLatLngBounds == null && mCurrentBestLocation == null)
            return;

        // Posted to the view's message queue so it runs after the current layout pass
        findViewById(R.id.map_add_pin_button_save).post(new Runnable() {
            @Override
            public void run() {
                // The best fix, if any, is added to the pin bounds, so a lone fix still gives a
                // single-point bounds.
                if (mCurrentBestLocation != null) {
                    final MapInterface.LatLng latLng = new MapInterface.LatLng(mCurrentBestLocation.getLatitude(), mCurrentBestLocation.getLongitude());
                    if (mLatLngBounds != null) {
                        mLatLngBounds = mMapFragment.extendLatLngBounds(mLatLngBounds, new MapInterface.LatLngBounds(latLng, latLng));
                    } else {
                        mLatLngBounds = new MapInterface.LatLngBounds(latLng, latLng);
                    }
                }

                if (mLatLngBounds == null) {
                    return;
                }

                final MapInterface.LatLng mSw = mLatLngBounds.southwest;
                final MapInterface.LatLng mNe = mLatLngBounds.northeast;

                // if the latitude span is too small, pad the bounds south and north
                if (Math.abs((mSw.latitude + 360) - (mNe.latitude + 360)) < LATITUDE_SPAN) {
                    // Worked example: pins spanning 0.1° of latitude are padded by 0.2° south and
                    // 0.2° north, giving a span of 0.5°.
                    MapInterface.LatLng offSp = new MapInterface.LatLng(mSw.latitude - (LATITUDE_SPAN / 2), mSw.longitude);
                    MapInterface.LatLng offNe = new MapInterface.LatLng(mNe.latitude + (LATITUDE_SPAN / 2), mNe.longitude);
                    mLatLngBounds = mMapFragment.extendLatLngBounds(mLatLngBounds, new MapInterface.LatLngBounds(offSp, offSp), new MapInterface.LatLngBounds(offNe, offNe));
                }

                try {
                    // The second argument is passed to the map fragment as padding around the
                    // bounds.
                    mMapFragment.animateCamera(mLatLngBounds, 10);

                    // One second later the resulting zoom is recorded and pins are redrawn at it,
                    // so the next camera change compares against this zoom.
                    findViewById(R.id.map_add_pin_layout).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mZoom = mMapFragment.getCameraPosition().zoom;
                            refreshMap();
                        }
                    }, 1000);

                    // Set only after animateCamera returns, so a failure leaves it false and a
                    // later fix tries again.
                    mHasAnimated = true;
                } catch (NullPointerException e) {
                    Logg.e("MAPS", "Map fragment threw when attempting to animate camera", e);
                    // Clearing the circles makes the next updatePosition add the user overlays
                    // again.
                    mUserLocationCircle = null;
                }
            }
        });
    }

    private int maxAddressLineIndex(final Address address) {
        int maxAddressLineIndex = address.getMaxAddressLineIndex();
        if (maxAddressLineIndex <= 0) {
            Logg.d(TAG, "Got no getMaxAddressLineIndex() from platform; trying getAddressLine(0) workaround...");
            try {
                if (address.getAddressLine(0) != null) {
                    Logg.d(TAG, "Got an getAddressLine(0); an address WAS resolved after all.");
                    maxAddressLineIndex = 1;
                } else {
                    Logg.d(TAG, "Got no getAddressLine(0); an address really was NOT resolved.");
                    maxAddressLineIndex = 0;
                }
            } catch (IndexOutOfBoundsException e) {
                Logg.d(TAG, "Attempting to getAddressLine(0) failed.");
                maxAddressLineIndex = 0;
            }
        } else {
            Logg.d(TAG, "Got getMaxAddressLineIndex from platform: " + maxAddressLineIndex);
            maxAddressLineIndex = maxAddressLineIndex + 1;
        }
        return maxAddressLineIndex;
    }

    /**
     * Keeps connectedDevice in step with the reported id; ids that do not map to a valid device
     * give NONE.
     */
    @Override
    protected void onDeviceIdUpdate(final int deviceId) {
        BritetixDevices device = BritetixDevices.tryObtainFromNumericId(deviceId);
        connectedDevice = BritetixDevices.isValid(device) ? device : BritetixDevices.NONE;
    }

    /**
     * The name comes from connectedDevice, so it reflects the last onDeviceIdUpdate.
     */
    private String getDeviceName() {
        return this.connectedDevice.getDeviceName();
    }

    /**
     * Looks up the address of one pin off the UI thread and stores it under that pin's id for the
     * info window and route button.
     */
    private final class ReverseGeocodingTask extends AsyncTask<MapInterface.LatLng, Void, Address> {
        public static final String TAG = "ReverseGeocodingTask";
        /**
         * The record id used as key in both address maps, not a log tag.
         */
        private String tag;
        private Context context;

        /**
         * refreshMap passes the Application, so the task does not hold the activity as its
         * Context.
         */
        public ReverseGeocodingTask(String tag, Context context) {
            super();
            this.tag = tag;
            this.context = context;
            Logg.d(TAG, "Constructed with Tag: " + tag);
        }

        // Resolve the first address for the given position
        protected Address doInBackground(MapInterface.LatLng... params) {
            // Only the first position is used; refreshMap always passes exactly one.
            Logg.d(TAG, "LatLong params: " + (params != null ? Integer.toString(params.length) : "NULL"));
            final MapInterface.LatLng latLng = params[0];
            Logg.d(TAG, "Reverse GeoCoding LatLong: " + latLng);

            List<Address> addresses = new ArrayList<>();
            try {
                Logg.d(TAG, "Geocoder::isPresent() = " + Geocoder.isPresent());
                Logg.d(TAG, "Geocoder::Locale() = " + Locale.getDefault());
                // Asks for at most one result; an IOException leaves the list empty and the task
                // yields null.
                addresses = (new Geocoder(context)).getFromLocation(latLng.latitude, latLng.longitude, 1);
                Logg.d(TAG, "Reverse GeoCoding addresses returned: " + (addresses != null ? Integer.toString(addresses.size()) : "NULL"));
            } catch (IOException e) {
                Logg.e(TAG, "Exception during Reverse GeoCoding", e);
            }
            // Empty or null results give null, which onPostExecute ignores, leaving any earlier
            // address for the id in place.
            return addresses != null && !addresses.isEmpty() ? addresses.get(0) : null;
        }

        // Store the resolved short and full address texts
        protected void onPostExecute(Address result) {
            // Runs on the UI thread, so the maps are updated there; the lock matches the one
            // onMarkerClick takes.
            Logg.d(TAG, "Reverse GeoCoding address returned: " + (result != null ? result.toString() : "NULL"));
            if (result != null) {
                String addressText = "";
                if (maxAddressLineIndex(result) > 0) {
                    addressText = result.getAddressLine(0);
                }

                StringBuilder fullAddressText = new StringBuilder();
                // Worked example: lines "A" and "B" with country "C" give "A, B, C"; with no
                // country the text ends in ", ".
                for (int i = 0; i < maxAddressLineIndex(result); ++i) {
                    fullAddressText.append(result.getAddressLine(i)).append(", ");
                }
                if (!TextUtils.isEmpty(result.getCountryName())) {
                    fullAddressText.append(result.getCountryName());
                }

                final String largeAddressText = fullAddressText.toString();

                AppLog.msg(addressText + ", " + largeAddressText);
                Logg.d(TAG, "Address Text: " + addressText);
                Logg.d(TAG, "Large Address Text: " + largeAddressText);

                // Both maps are written under the same lock, so readers see the short and full
                // address for an id updated together.
                synchronized (mAddresses) {
                    mAddresses.put(tag, addressText);
                    mFullAddresses.put(tag, largeAddressText);
                }
            }
        }
    }

}
