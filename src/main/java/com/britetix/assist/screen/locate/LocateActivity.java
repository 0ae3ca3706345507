/*
 * Shows a map of stored location pins and the phone's own position, and lets the user add a pin
 * with a comment and picture, delete a selected pin, ask for a route to it, or play a sound
 * through a connected headset. GPS and network fixes go to onLocationChanged, which keeps the best
 * fix and draws the user's circles and marker once the map reports ready. refreshMap redraws from
 * LocateDataStore. It filters records by age, mode and device, adds circles and markers, grows the
 * shared bounds and starts reverse geocoding, which fills the address caches that marker clicks
 * and routing read. The first fix or set of bounds triggers one camera animation, and the static
 * handler lets other code request a redraw between onStart and onStop.
 */
package com.britetix.assist.screen.locate;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britetix.assist.app.AppInfo;
import com.britetix.assist.app.AppVariant;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.screen.MasterActivity;
import com.britetix.assist.screen.diagnostics.DiagnosticsPreferences;
import com.britetix.assist.screen.guide.GuideFragmentActivity;
import com.britetix.assist.screen.locate.maps.MapFragment;
import com.britetix.assist.screen.locate.maps.MapInterface;
import com.britetix.assist.screen.locate.maps.MapInterface.CameraPosition;
import com.britetix.assist.screen.locate.maps.MapInterface.Circle;
import com.britetix.assist.screen.locate.maps.MapInterface.CircleOptions;
import com.britetix.assist.screen.locate.maps.MapInterface.LatLng;
import com.britetix.assist.screen.locate.maps.MapInterface.LatLngBounds;
import com.britetix.assist.screen.locate.maps.MapInterface.Marker;
import com.britetix.assist.screen.locate.maps.MapInterface.MarkerOptions;
import com.britetix.assist.screen.locate.maps.MapInterface.OnCameraChangeListener;
import com.britetix.assist.screen.locate.maps.MapInterface.OnMapClickListener;
import com.britetix.assist.screen.locate.maps.MapInterface.OnMapReadyCallback;
import com.britetix.assist.screen.locate.maps.MapInterface.OnMarkerClickListener;
import com.britetix.assist.ui.Router;
import com.lanvobex.jabraassist.AssistApp;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.config.Devices;
import com.lanvobex.jabraassist.config.Devices.Device;
import com.lanvobex.jabraassist.utils.FontSetter;
import com.lanvobex.jabraassist.utils.HeadsetStatus;
import com.lanvobex.jabraassist.utils.HeadsetStatus.HeadsetStatusListener;
import com.lanvobex.jabraassist.utils.MultiClickPrevent;
import com.lanvobex.jabraassist.utils.Preferences;
import com.lanvobex.lib.data.DataRecord;
import com.britetix.assist.diagnostics.AppLog;
import com.lanvobex.lib.utils.DialogBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Main map activity */
public class LocateActivity extends MasterActivity implements LocationListener,
    Handler.Callback, OnClickListener, OnMapClickListener, OnMapReadyCallback,
    OnMarkerClickListener, OnCameraChangeListener, HeadsetStatusListener {
    /**
     * Intent extra key. onCreate compares its value with STARTED_FROM_FMC to set carMode, so any
     * other value, including a missing extra, opens the non-car layout.
     */
    public static final String STARTED_FROM = "STARTED_FROM";
    public static final String STARTED_FROM_FMC = "FMC";
    public static final String STARTED_FROM_FMJ = "FMJ";
    /**
     * Request code for the picture result; onActivityResult reacts only to this code.
     */
    public static final int ACTION_TAKE_PICTURE = 45627;
    /**
     * Minimum latitude span in degrees that the opening camera animation shows; see animate.
     */
    private static final double LATITUDE_SPAN = 0.4;
    /**
     * Snippet of the user's own marker, so onMarkerClick can tell it apart from stored pins, whose
     * snippets are record ids.
     */
    private static final String USER_LOCATION = "--user_location--";
    private static final int MARKER_DATABASE_CHANGED = 42123;
    /**
     * Static so notifyMarkerDatabaseChanged can reach the visible instance. It is set in onStart
     * and cleared in onStop, so calls while the activity is stopped do nothing.
     */
    private static Handler refreshHandler;
    private static final boolean DEBUG=true;
    /**
     * Simple flag to notify handler that marker database has changed in any way.
     */
    public static void notifyMarkerDatabaseChanged() {
        // dispatchMessage calls handleMessage directly on the calling thread instead of queueing
        // the message, so the redraw runs before this method returns.
        if (refreshHandler != null) {
            Message message = new Message();
            message.what = MARKER_DATABASE_CHANGED;
            refreshHandler.dispatchMessage(message);
        }
    }
    private MapInterface mMapFragment;
    private LocationManager mLocationManager;
    /**
     * Two overlapping accuracy circles for the user's position. Null means they must be added
     * again, which refreshMap forces after it clears the map.
     */
    private Circle[] mUserLocationCircle;
    private Marker mUserLocationMarker;
    /**
     * Best fix so far, as judged by LocationHelper.isBetterLocation. It is null until the first
     * fix, and savePin stores it as the new pin's position.
     */
    private Location mCurrentBestLocation;
    /**
     * Short first-line addresses keyed by record id, filled by ReverseGeocodingTask and shown in
     * info windows; an id with no entry shows no address.
     */
    private final HashMap<String, String> mAddresses = new HashMap<String, String>();
    /**
     * Address lines joined by commas plus the country, keyed by record id; openMapsNavigation
     * needs an entry here to open a route.
     */
    private final HashMap<String, String> mFullAddresses = new HashMap<String, String>();
    /**
     * Bounds covering each drawn pin and the user's fix. They are only ever extended, and animate
     * uses them for the single opening camera move.
     */
    private LatLngBounds mLatLngBounds;
    /**
     * -1 is below any real zoom, so the first camera change always passes the 0.5 threshold in
     * onCameraChange.
     */
    private float mZoom = -1;
    /**
     * Set once the opening camera animation has started, so animate moves the camera only once per
     * activity instance.
     */
    private boolean mHasAnimated = false;
    /**
     * True after onMapReady; until then location fixes are stored but not drawn.
     */
    private boolean mMapLoaded = false;
    /**
     * Record id of the last clicked marker, or null; the delete and route buttons act on it.
     */
    private String mSelectedMarkerSnippet;
    private EditText commentEditText;
    /**
     * Call-state flags written by the phone listener. Either one makes updateBeaconButton stop
     * playback, and off-hook also hides the beacon button.
     */
    private boolean callStateOffhook;
    private boolean callStateRinging;
    private boolean mPhotoAdded;
    /**
     * True when started with the FMC extra. It picks the layouts and marker icons, which devices'
     * pins are shown, and hides the beacon button.
     */
    private boolean carMode;
    /**
     * Non-null only while a beacon sound is prepared or playing. Delayed runnables compare it with
     * their own player to detect that the beacon was stopped.
     */
    private MediaPlayer mMediaPlayer = null;
    /**
     * Created once and reused, so LISTEN_NONE in onStop removes the same listener object that
     * onResume registered.
     */
    private PhoneStateListener mPhoneListener;
    /**
     * Tapping empty map clears the selection, which hides the delete and route buttons. It also
     * drops focus from the comment box so its focus listener hides the keyboard.
     */
    @Override
	public void onMapClick(LatLng pos) {
		deselectMarker();
		commentEditText.clearFocus();
		AppLog.msg("CLICKED MAP");

	}

    /**
     * The layout is chosen by mode before any view lookup. The location manager fetched here is
     * used by onStart and onStop, and the route button label depends on the app variant.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	suppressSettingsMenu();
        super.onCreate(savedInstanceState);
        carMode = STARTED_FROM_FMC.equals(getIntent().getStringExtra(STARTED_FROM));

        setContentView(carMode ? R.layout.map_fmc : R.layout.map);


        getSupportActionBar().setTitle(carMode ? R.string.panel_guide_opt_fmc : R.string.panel_guide_opt_fmj);

        mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        if (carMode) {
            AssistApp.analytics().trackFindMyCar(LocationHelper.getDeviceName(this));
        } else {
            AssistApp.analytics().trackFindMyBritetix(LocationHelper.getDeviceName(this));
        }

        commentEditText = (EditText)findViewById(R.id.map_add_pin_edit_comment);
        final Button routeButton = (Button)findViewById(R.id.map_menu_button_get_route);
        routeButton.setText(AppVariant.isChinese() ? R.string.map_menu_button_get_route_cn : R.string.map_menu_button_get_route);
    }

    /**
     * Only dev builds get a menu: returning false hides it otherwise. The guide item for the
     * current mode is removed, so only the other mode's guide can be opened.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        boolean addItems = AppInfo.isDevBuild();
        if (addItems) {
        	if(DEBUG){
        		getMenuInflater().inflate(R.menu.locate_test_menu, menu);
        	}
            menu.removeItem(carMode ? R.id.menu_fmj : R.id.menu_fmc);
        }
        return addItems;
    }

    /**
     * The two guide items open their guide screens by name; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        if(DEBUG){
	        switch (item.getItemId()) {
            case R.id.menu_fmj:
                GuideFragmentActivity.start(this, "guide_fmj");
                break;
            case R.id.menu_fmc:
                GuideFragmentActivity.start(this, "guide_fmc");
                break;
	            default:
	                consumed = super.onOptionsItemSelected(item);
	        }
        }
        return consumed;
    }


    /**
     * Back closes the innermost open panel first: the beacon window, then the add-pin panel with
     * its three menus restored. Only when neither is visible does it finish the activity.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.map_beacon_window_layout).getVisibility() == View.VISIBLE) {
            findViewById(R.id.map_beacon_window_layout).setVisibility(View.GONE);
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
     * A successful result asks LocationHelper whether a photo was really added, and the flag later
     * goes to savePin and analytics. A cancelled result leaves the flag unchanged.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == ACTION_TAKE_PICTURE) {
            if (resultCode == RESULT_OK) {
                mPhotoAdded = LocationHelper.photoAdded(this);
            } else {
                AppLog.msg("User did not want to give picture");
            }
        }
    }

    /**
     * Both providers report every 1000 ms or 0.5 m, and onLocationChanged chooses between their
     * fixes. The handler is created here so redraw requests work only while the activity is
     * started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0.5f, this);
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0.5f, this);
        refreshHandler = new Handler(this);
        HeadsetStatus.getInstance().registerListener(this);
    }

    /**
     * The map fragment is set up here, before onPostResume calls refreshMap, which needs
     * mMapFragment to be non-null.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setUpMapIfNeeded(LocationHelper.getRelevantFragment(this));
        registerListeners();
        // Hides the soft keyboard whenever the comment box loses focus; the clearFocus calls
        // elsewhere rely on this to dismiss it.
        commentEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
        updateBeaconButton();

    }

    /**
     * Undoes what onStart and onResume registered: location updates, the headset listener and the
     * phone listener. Clearing the static handler turns notifyMarkerDatabaseChanged into a no-op
     * until the next onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mLocationManager.removeUpdates(this);
        HeadsetStatus.getInstance().unregisterListener(this);
        enablePhoneListener(false);
        refreshHandler = null;
    }

    /**
     * Saves the unsaved pin: photo flag, comment text, and whether the add-pin panel was open.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("photoAdded", mPhotoAdded);
        outState.putString("comment", commentEditText.getText().toString());
        outState.putBoolean("pinAddVisible", findViewById(R.id.map_add_pin_layout).getVisibility() == View.VISIBLE);
    }

    /**
     * Restores the unsaved pin. If the panel was open, it hides the three menus as addPin does,
     * and a missing comment becomes empty text.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            mPhotoAdded = savedInstanceState.getBoolean("photoAdded", false);
            String comment = savedInstanceState.getString("comment");
            if (TextUtils.isEmpty(comment)) {
                comment = "";
            }
            commentEditText.setText(comment);
            if (savedInstanceState.getBoolean("pinAddVisible", false)) {
                findViewById(R.id.map_add_pin_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.map_left_menu_layout).setVisibility(View.GONE);
                findViewById(R.id.right_bottom_menu).setVisibility(View.GONE);
                findViewById(R.id.map_right_menu_layout).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs after onResume, so the map fragment exists. It redraws the map, recomputes the beacon
     * button and lets LocationHelper set up the picture, cancel and save buttons.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        refreshMap();
        updateBeaconButton();

        final Button mPicButton = (Button)findViewById(R.id.map_add_pin_button_add_picture);
        final Button mSaveButton = (Button)findViewById(R.id.map_add_pin_button_save);
        final Button mCancelButton = (Button)findViewById(R.id.map_add_pin_button_cancel);
        LocationHelper.updateButtons(this, mPicButton, mCancelButton, mSaveButton);
    }

    /**
     * Only MARKER_DATABASE_CHANGED is consumed; any other message is returned as unhandled.
     */
    @Override
    public boolean handleMessage(final Message message) {
        boolean consumed = false;
        if (message.what == MARKER_DATABASE_CHANGED) {
            refreshMap();
            consumed = true;
        }
        return consumed;
    }

    /**
     * Any fix, even one that is not kept, enables the add-pin button. A kept fix is drawn only
     * once the map is ready, but animate runs either way.
     */
    @Override
    public void onLocationChanged(final Location location) {
        findViewById(R.id.map_menu_button_add_pin).setEnabled(true);
        if (AppInfo.isDevBuild()) {
            Logg.d("ASSIST_LOCATION", "\nprovider: "
                +location.getProvider()+
                "\n lat:"
                +location.getLatitude()+
                "long: "
                +location.getLongitude()+
                "\naccuracy: "
                +location.getAccuracy()+
                "\ntime: "
                +location.getTime());
        }
        if (LocationHelper.isBetterLocation(location, mCurrentBestLocation)) {
            mCurrentBestLocation = location;
            if (DiagnosticsPreferences.Features.Maps.locationToasts(LocateActivity.this)) {
                AssistApp.instance().toaster().makeLongToast("provider: "+location.getProvider()+
                    "\nlat:"+
                        location.getLatitude()+
                        "\nlong: "
                        +location.getLongitude()+
                        "\naccuracy: "
                        +location.getAccuracy()+
                        "\ntime: "
                        +location.getTime());
            }
            if (mMapLoaded) {
                Logg.d("ASSIST_LOCATION", "UPDATE_POSITION");
                updatePosition(mCurrentBestLocation);
            }
            animate();
        }
    }
    /**
     * Only headset event code 1000 is acted on, by recomputing the beacon button; all others are
     * ignored.
     */
    @Override
	public void onReceive(int event, String data) {
    	switch (event) {
    	case 1000:
    		updateBeaconButton();
    		break;
		default:
			break;
		}
	}
    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras) {
        AppLog.msg("<<<<<<< STATUD CHANGED >>>>>>>");
        AppLog.msg("provider: "+provider, "status: "+status, "satellites: "+extras.get("satellites"));
    }

    @Override
    public void onProviderEnabled(final String provider) {
    }

    @Override
    public void onProviderDisabled(final String provider) {
    }

    /**
     * The flag is set first so later fixes get drawn; animate and refreshMap then show the fix and
     * pins already known. The built-in location layer is turned off because the activity draws its
     * own circles and marker, and the click, marker and camera listeners attach only now.
     */
    @Override
    public void onMapReady() {
        mMapLoaded = true;
        animate();
        refreshMap();
        mMapFragment.setMyLocationEnabled(false);
        mMapFragment.setOnMapClickListener(this);
        mMapFragment.setOnMarkerClickListener(this);
        mMapFragment.setOnCameraChangeListener(this);
    }

    /**
     * Builds an info window for the clicked marker, looking the record up by its snippet. The
     * user-location marker has no record and gets only a title; any other unknown snippet gets an
     * empty window. The marker is selected first, which shows or hides the delete and route
     * buttons.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        AppLog.msg("loading info window");

        final String snippet = marker.getSnippet();
        final LinearLayout infoLayout = (LinearLayout)getLayoutInflater().inflate(carMode ? R.layout.map_fmc_info_window : R.layout.map_info_window, null);
        DataRecord record = LocateDataStore.getRecord(snippet);
        selectMarker(snippet, LocateDataStore.getRecord(snippet));
        final Button imageButton = (Button)infoLayout.findViewById(R.id.map_info_window_button_image);
        boolean hasImage = false;
        final TextView titleView = (TextView)infoLayout.findViewById(R.id.map_info_window_title);
        final TextView snippetView = (TextView)infoLayout.findViewById(R.id.map_info_window_comment);
        String titleText = "";
        String snippetText = "";
        if (record != null) {
            String type = record.get("db_map_pins_field_type");
            String address;
            synchronized (mAddresses) {
                address = mAddresses.get(snippet);
            }
            if (TextUtils.isEmpty(address)) {
                address = "";
            } else {
                address = getString(R.string.on)+" "+address;
            }
            // Auto-connect pins take their title from the device. The first line says "connected"
            // only if the device is connected now and the record is a connected type, with or
            // without a location; the time and address follow.
            if ("pin_type_auto_connected".equals(type)
                || "pin_type_auto_disconnected".equals(type)) {
                titleText = LocateDataStore.getNameFromRecord(record, this);
                snippetText = String.format(
                    "%s\n%s\n%s",
                    (LocationHelper.isDeviceConnected() && (LocationHelper.isConnected(record) || LocationHelper
                        .isConnectedNoLocation(record))) ? getString(R.string.map_info_window_connected_at) : getString(R.string.map_info_window_disconnected_at),
                    LocationHelper.parseDate(record.get("db_map_pins_field_time")),
                    address.trim());

                if (snippetText.trim().startsWith("\n")) {
                    snippetText = snippetText.trim().substring(1);
                }
            } else {
                snippetText = String.format("%s\n%s\n%s", record.get("db_map_pins_field_comment"),
                    LocationHelper.parseDate(record.get("db_map_pins_field_time")), address).trim();
            }
            // The text is capped at seven eighths of the screen width; for example, 1080 px wide
            // gives 1080/8 = 135 and a 945 px cap.
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int width = displaymetrics.widthPixels;
            int display = width/8;
            int maxWidth = width-display;
            titleView.setMaxWidth(maxWidth);
            snippetView.setMaxWidth(maxWidth);
            // The image button shows only when the image field is exactly "1".
            hasImage = record.get("db_map_pins_field_image").equals("1");
            imageButton.setVisibility(hasImage ? View.VISIBLE : View.GONE);
        } else if (snippet.equals(USER_LOCATION)) {
            hasImage = false;
            imageButton.setVisibility(View.GONE);
            titleText = getResources().getString(R.string.map_pin_name_user_location);
        }
        titleView.setText(titleText);
        titleView.setVisibility(TextUtils.isEmpty(titleText) ? View.GONE : View.VISIBLE);
        snippetView.setText(snippetText);
        snippetView.setVisibility(TextUtils.isEmpty(snippetText) ? View.GONE : View.VISIBLE);
        FontSetter.setRobotoLight(infoLayout);
        mMapFragment.showInfoWindow(marker.getPosition(), infoLayout, hasImage);
        AssistApp.analytics().trackFindMyBritetixEvent(LocationHelper.getDeviceName(this));
        return false;
    }

    /**
     * Redraws only when zoom moved more than 0.5 from the last redraw. For example, with mZoom at
     * -1 a zoom of 12 gives a difference of 13, so the map redraws and 12 is stored; 12.3 then
     * gives 0.3 and no redraw. Slow drifts add up until they pass the threshold.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        AppLog.msg("Camera change", cameraPosition);
        if (Math.abs(cameraPosition.zoom-mZoom) > 0.5f) {
            AppLog.msg("Camera mZoom change significantly, redrawing pins");
            refreshMap();
            mZoom = cameraPosition.zoom;
        }
    }

    /**
     * Actions that open screens, save, delete or start sound are guarded by
     * MultiClickPrevent.clickTest against repeated taps.
     */
    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
        case R.id.map_add_pin_button_add_picture:
            if (MultiClickPrevent.clickTest()) {
                LocationHelper.takePic(this);
            }
            break;
        case R.id.map_add_pin_button_cancel:
            findViewById(R.id.map_add_pin_layout).setVisibility(View.GONE);
            findViewById(R.id.map_left_menu_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.right_bottom_menu).setVisibility(View.VISIBLE);
            findViewById(R.id.map_right_menu_layout).setVisibility(View.VISIBLE);
            break;
        case R.id.map_add_pin_button_save:
            if (MultiClickPrevent.clickTest()) {
                savePin();
                AssistApp.analytics().trackSaveLocation(
                    !TextUtils.isEmpty(commentEditText.getText().toString()), mPhotoAdded);
            }
            break;
        case R.id.map_menu_button_right_menu:
            final View menuButtons = findViewById(R.id.map_menu_right_menu);
            menuButtons.setVisibility(menuButtons.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            updateBeaconButton();
            break;
        case R.id.map_menu_button_map_type_normal:
            // The normal, satellite and hybrid buttons pass codes 1, 2 and 3 to MapInterface.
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
                AssistApp.analytics().trackBeacon(LocationHelper.getDeviceName(this));
            }
            break;
        case R.id.map_menu_button_add_pin:
            if (MultiClickPrevent.clickTest()) {
                addPin();
            }
            break;
        // Tapping the beacon window or the info window hides the tapped view itself.
        case R.id.map_beacon_window_layout:
        case R.id.map_info_window:
            view.setVisibility(View.GONE);
            break;
        case R.id.map_menu_button_delete_pin:
            if (MultiClickPrevent.clickTest()) {
                // Deletes the selected record, then redraws; refreshMap also clears the selection.
                DataRecord record = LocateDataStore.getRecord(mSelectedMarkerSnippet);
                AssistApp.analytics().trackDeleteLocation(LocateDataStore.getNameFromRecord(record, this));
                LocateDataStore.deleteRecord(mSelectedMarkerSnippet);
                refreshMap();
            }
            break;
        case R.id.map_menu_button_get_route:
            if (MultiClickPrevent.clickTest()) {
                DataRecord routeRecord = LocateDataStore.getRecord(mSelectedMarkerSnippet);
                openMapsNavigation(routeRecord);
                AssistApp.analytics().trackRoute(LocateDataStore.getNameFromRecord(routeRecord, this));
            }
            break;
        default:
            break;
        }
    }

    /**
     * Clears the comment and photo flag before showing the panel, so a new pin never inherits an
     * earlier one. The camera button is made INVISIBLE rather than GONE when there is no camera,
     * which keeps its space in the layout.
     */
    private void addPin() {
        // Show window
        View pinWindow = findViewById(R.id.map_add_pin_layout);

        commentEditText.setText("");
        mPhotoAdded = false;
        pinWindow.setVisibility(pinWindow.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        findViewById(R.id.map_left_menu_layout).setVisibility(View.GONE);
        findViewById(R.id.right_bottom_menu).setVisibility(View.GONE);
        findViewById(R.id.map_right_menu_layout).setVisibility(View.GONE);
        // Enable/disable camera
        findViewById(R.id.map_add_pin_button_add_picture).setVisibility(
            !getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Does nothing unless LocationHelper reports a connection. Otherwise it prepares a player,
     * shows the beacon window and starts the sound either at once or after a delay.
     */
    private void launchBeacon() {
        /*
         Launch a beacon
         */
        final AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        if (!LocationHelper.isConnectionConnected()) {
            return;
        } else {
            // When A2DP is not on, the headset path is used: Bluetooth SCO is started, the
            // voice-call stream is chosen and a different raw sound is loaded.
            final boolean useHSP = !audioManager.isBluetoothA2dpOn();
            mMediaPlayer = new MediaPlayer();

            if (useHSP) {
                audioManager.startBluetoothSco();
            }

            mMediaPlayer.setAudioStreamType(useHSP ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
            mMediaPlayer.setVolume(1.0f, 1.0f);

            try {
                Uri uri = Uri.parse(useHSP ? ContentResolver.SCHEME_ANDROID_RESOURCE
                        +"://com.lanvobex.jabraassist/raw/findme_16_16bit"
                    : ContentResolver.SCHEME_ANDROID_RESOURCE+"://com.lanvobex.jabraassist/raw/findme");
                mMediaPlayer.setDataSource(this, uri);
                mMediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // mMediaPlayer is already set, so this update hides the beacon button while the sound
            // is pending.
            updateBeaconButton();

            // Set full volume; stream 6 is the Bluetooth SCO stream
            final int volume = audioManager.getStreamVolume(useHSP ? 6
                : AudioManager.STREAM_MUSIC);
            // On the SCO path, the volume is raised and the sound started 3000 ms later without
            // blocking the screen; skipped if the beacon was stopped meanwhile.
            final MediaPlayer beacon = mMediaPlayer;
            // Raises the chosen stream to its maximum just before starting, so the volume saved
            // above can be restored on completion.
            final Runnable raiseVolumeAndStart = new Runnable() {
                public void run() {
                    if (mMediaPlayer != beacon) {
                        return;
                    }
                    audioManager.setStreamVolume(useHSP ? 6 : AudioManager.STREAM_MUSIC,
                        audioManager.getStreamMaxVolume(useHSP ? 6 : AudioManager.STREAM_MUSIC),
                        AudioManager.FLAG_SHOW_UI);
                    beacon.start();
                }
            };

            // On completion the player is released, and the field is cleared only if it still
            // holds this player. The UI work then restores the saved volume: the SCO path also
            // stops SCO, and the A2DP path restores only if A2DP is still on.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(final MediaPlayer player) {
                    if (mMediaPlayer == player) {
                        mMediaPlayer = null;
                    }
                    player.release();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            findViewById(R.id.map_beacon_window_layout).setVisibility(View.GONE);
                            updateBeaconButton();
                            if (useHSP) {
                                audioManager.setStreamVolume(6, volume,
                                    AudioManager.FLAG_SHOW_UI);
                                audioManager.stopBluetoothSco();
                            } else {
                                if (audioManager.isBluetoothA2dpOn()) {
                                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume,
                                        AudioManager.FLAG_SHOW_UI);
                                }
                            }
                        }
                    });
                }
            });

            // Show window
            setMapBeaconWindowText();

            // The window is shown at once on both paths; on the SCO path the sound follows 3000 ms
            // later.
            if (useHSP) {
                findViewById(R.id.map_beacon_window_layout).postDelayed(raiseVolumeAndStart, 3000);
            } else {
                raiseVolumeAndStart.run();
            }

            findViewById(R.id.map_beacon_window_layout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * A failed save shows a dialog, but the panel closes and the map redraws either way.
     */
    private void savePin() {
        final String comment = commentEditText.getText().toString();
        if (!LocateDataStore.savePin(mCurrentBestLocation, mPhotoAdded, comment)) {
            DialogBuilder.showOkDialog(this, R.string.map_dialog_failed_to_save_location_title,
                R.string.maps_dialog_failed_to_save_location_text, null);
        }
        findViewById(R.id.map_add_pin_layout).setVisibility(View.GONE);
        findViewById(R.id.map_left_menu_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.right_bottom_menu).setVisibility(View.VISIBLE);
        findViewById(R.id.map_right_menu_layout).setVisibility(View.VISIBLE);
        refreshMap();
    }

    /**
     * Routing needs the full address from geocoding. If there is no entry, because geocoding has
     * not finished or returned nothing, a dialog is shown instead.
     */
    private void openMapsNavigation(final DataRecord record) {
        String fullAddress = mFullAddresses.get(record.get("id"));
        if (TextUtils.isEmpty(fullAddress)) {
            DialogBuilder.showOkDialog(this, R.string.app_name, R.string.maps_dialog_failed_to_save_location_text, null);
        } else {
            Router.gotoAddressOnMaps(this, fullAddress);
        }
    }

    /**
     * Posted to the UI thread because it is also called from phone and headset callbacks. The
     * beacon shows only with no active player, the right menu closed and a connection present;
     * losing the connection or a call stops playback.
     */
    private void updateBeaconButton() {
        runOnUiThread(new Runnable() {
            public void run() {
                final View menuButtons = findViewById(R.id.map_menu_right_menu);
                findViewById(R.id.map_menu_button_beacon)
                    .setVisibility(
                        mMediaPlayer == null && menuButtons.getVisibility() == View.GONE
                            && LocationHelper.isConnectionConnected() ? View.VISIBLE : View.GONE);
                if (!LocationHelper.isConnectionConnected() || callStateOffhook || callStateRinging) {
                    checkMediaPlayer();
                }

                // These conditions override the visibility set above, so they hide the button
                // regardless of the first rule.
                if (callStateOffhook || carMode || Preferences.isEnabled("speakerphone_connected")) {
                    findViewById(R.id.map_menu_button_beacon).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Uses the template that includes the headset name when LocationHelper returns a non-empty
     * name, and the generic text otherwise.
     */
    private void setMapBeaconWindowText() {
        String headset = "";
        final TextView mapBeaconWindowText = (TextView)findViewById(R.id.map_beacon_window_text);
        String string = getResources().getString(R.string.map_beacon_window_text);
        headset = LocationHelper.getDeviceName(this);
        if (!TextUtils.isEmpty(headset)) {
            string = String.format(getResources().getString(R.string.map_beacon_window_text_headset), headset);
        }
        mapBeaconWindowText.setText(string);
    }

    /**
     * The finally block runs even when stop throws and the catch returns, so a release is posted
     * in both cases. The runnable reads the field again, so a player that was already cleared is
     * not released twice.
     */
    private void checkMediaPlayer() {
        // A beacon still waiting for SCO is stopped too (stop() is allowed once prepared).
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
            } catch (IllegalStateException e) {
                return;
            } finally {
                runOnUiThread(new Runnable() {
                    public void run() {
                        MediaPlayer player = mMediaPlayer;
                        mMediaPlayer = null;
                        if (player != null) {
                            player.release();
                            findViewById(R.id.map_beacon_window_layout).setVisibility(View.GONE);
                            updateBeaconButton();
                        }
                    }
                });
            }
        }
    }

    /**
     * Called on each onResume. Setting click listeners again replaces the old ones, and the phone
     * listener is registered again. Outside car mode the add-pin button is hidden.
     */
    private void registerListeners() {
        findViewById(R.id.map_menu_button_map_type_normal).setOnClickListener(this);
        findViewById(R.id.map_menu_button_map_type_satellite).setOnClickListener(this);
        findViewById(R.id.map_menu_button_map_type_hybrid).setOnClickListener(this);
        findViewById(R.id.map_menu_button_right_menu).setOnClickListener(this);
        findViewById(R.id.map_menu_button_get_route).setOnClickListener(this);
        findViewById(R.id.map_menu_button_add_pin).setOnClickListener(this);
        findViewById(R.id.map_menu_button_delete_pin).setOnClickListener(this);
        findViewById(R.id.map_menu_button_beacon).setOnClickListener(this);
        findViewById(R.id.map_add_pin_button_add_picture).setOnClickListener(this);
        findViewById(R.id.map_add_pin_button_save).setOnClickListener(this);
        findViewById(R.id.map_add_pin_button_cancel).setOnClickListener(this);
        findViewById(R.id.map_beacon_window_layout).setOnClickListener(this);
        findViewById(R.id.map_info_window).setOnClickListener(this);
        enablePhoneListener(true);
        if (!carMode) {
            findViewById(R.id.map_menu_button_add_pin).setVisibility(View.GONE);
        }
    }

    private void enablePhoneListener(final boolean enable) {
        if (mPhoneListener == null) {
            mPhoneListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(final int state, final String incomingNumber) {
                    // Each state sets the flags and recomputes the button. Exceptions are only
                    // logged so they do not escape the telephony callback.
                    switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        try {
                            AppLog.msg("CALL_STATE_IDLE");
                            callStateRinging = false;
                            callStateOffhook = false;
                            updateBeaconButton();
                        } catch (Exception e) {
                            AppLog.msg("CALL_STATE_EXCEPTION", e);
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        try {
                            AppLog.msg("CALL_STATE_OFFHOOK");
                            callStateOffhook = true;
                            updateBeaconButton();
                        } catch (Exception e) {
                            AppLog.msg("CALL_STATE_EXCEPTION", e);
                        }
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        try {
                            AppLog.msg("CALL_STATE_RINGING");
                            callStateRinging = true;
                            updateBeaconButton();
                        } catch (Exception e) {
                            AppLog.msg("CALL_STATE_EXCEPTION", e);
                        }
                        break;
                    }
                }
            };
        }
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (enable) {
            AppLog.msg("Create phone listener");
            tm.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        } else {
            AppLog.msg("Remove phone listener");
            tm.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Replaces the map fragment when there is none or the relevant one has a different class,
     * adding the change to the back stack. Otherwise, if the opening animation already ran, it
     * moves the camera by 0.000001 degrees of latitude (about 0.1 m), animating it to nearly the
     * same spot.
     */
    private void setUpMapIfNeeded(final MapFragment fragment) {
        if (mMapFragment == null || mMapFragment.getClass() != fragment.getClass()) {
                FragmentManager fm = getSupportFragmentManager();
                String fragmentTag = fragment.getClass().getSimpleName();
                FragmentTransaction ft = fm.beginTransaction();
                // make the transaction
                ft.replace(R.id.map_container, fragment, fragmentTag);
                ft.addToBackStack(null);
                ft.commit();
                mMapFragment = fragment;
                mMapFragment.setOnMapReadyCallback(this);
        } else {
            if (mHasAnimated) {
                final CameraPosition cameraPosition = mMapFragment.getCameraPosition();
                CameraPosition newPosition = new CameraPosition(new LatLng(cameraPosition.target.latitude+0.000001,
                    cameraPosition.target.longitude), cameraPosition.zoom, cameraPosition.tilt, cameraPosition.bearing);
                mMapFragment.animateCamera(newPosition);
            }
        }
    }

    /**
     * Clearing the map removes the user's circles and marker too, so the field is reset and
     * updatePosition adds them again. Records are then filtered and drawn, and each drawn record
     * starts a geocoding task.
     */
    private void refreshMap() {
        AppLog.msg("REFRESH MAP");
        AppLog.msg("has animated "+mHasAnimated);
        mMapFragment.clear();
        mUserLocationCircle = null;
        deselectMarker();
        if (mCurrentBestLocation != null) {
            updatePosition(mCurrentBestLocation);
        }

        // Marker icons depend on mode, and the "connected" icon is used only when a device is
        // connected now.
        final int markerIdConnected = carMode ? com.baidu.navisdk.R.drawable.nsdk_drawable_rg_ic_speed_3 : com.baidu.navisdk.R.drawable.nsdk_drawable_rg_ic_speed_2;
        final int markerIdOld = carMode ? com.baidu.navisdk.R.drawable.nsdk_drawable_rg_ic_speed_3_night : com.baidu.navisdk.R.drawable.nsdk_drawable_rg_ic_speed_2_night;

        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        for (DataRecord record : LocateDataStore.getRecords()) {
            if (LocationHelper.isDisconnectedNoLocation(record)) {
                continue;
            }
            if (LocationHelper.isConnectedNoLocation(record)) {
                continue;
            }
            // Thirty days is 2,592,000,000 ms, above the int maximum of 2,147,483,647, so 1000L
            // keeps the product in long arithmetic. Older records are skipped.
            if (Long.parseLong(record.get("db_map_pins_field_time")) < System.currentTimeMillis()
                - (1000L * 60 * 60 * 24 * 30)) {
                continue;
            }
            String name = record.get("db_map_pins_field_dev_name");
            final Device device = Devices.getDevice(name);
            Logg.d("Device",device!=null?" "+device.name+" "+device.headset:"No device");

            // With no matching device the record counts as the phone's, and saved phone pins are
            // hidden outside car mode. For known devices, car mode shows only non-headset devices
            // and the other mode only headsets.
            if (device == null) {
                // Phone
                if (!carMode && LocateDataStore.isSavedPin(record)) {
                    continue;
                }
            } else {
                // "NOT PHONE"
                if ((carMode && device.headset) || (!carMode && !device.headset)) {
                    continue;
                }
            }

            final LatLng mapLocation = LocateDataStore.getLatLngFromRecord(record);

            // One task per drawn record on each redraw; results arrive later and are stored under
            // the record id.
            new ReverseGeocodingTask(record.get("id"), getApplication())
                .execute(new LatLng[] {mapLocation});

            // The circle's radius is the record's stored accuracy.
            mMapFragment.addOverlay(new CircleOptions().center(mapLocation)
                .radius(record.getDouble("db_map_pins_field_accuracy"))
                .strokeColor(getResources().getColor(R.color.map_accuracy_circle_headset_stroke))
                .fillColor(getResources().getColor(R.color.map_accuracy_circle_headset_fill)).strokeWidth(1));

            // The record id is the snippet, and it is the key for onMarkerClick lookups and both
            // address caches.
            MarkerOptions marker = new MarkerOptions().position(mapLocation).snippet(record.get("id"));

            if (LocationHelper.isConnected(record)) {
                marker.icon(
                    LocationHelper.isDeviceConnected() ? markerIdConnected : markerIdOld );
            } else if (LocationHelper.isDisconnected(record)) {
                marker.icon(markerIdOld);
            } else if (LocationHelper.isConnectedNoLocation(record)) {
                marker.icon( LocationHelper.isDeviceConnected() ? markerIdConnected : markerIdOld );
            } else if (LocationHelper.isDisconnectedNoLocation(record)) {
                marker.icon(markerIdOld);
            } else if (record.get("db_map_pins_field_type").equals("pin_name_user")) {
                marker.icon(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_ic_speeding_horizontal);
            }

            marker.anchor(0.5f, 0.5f);

            mMapFragment.addOverlay(marker);
            // The first drawn marker starts the bounds and later ones extend them. They are never
            // reset here, so they keep growing across redraws.
            if (mLatLngBounds == null) {
                final LatLng pos = marker.getPosition();
                mLatLngBounds = new LatLngBounds(pos, pos);
            } else {
                mLatLngBounds = mMapFragment.extendLatLngBounds(new LatLngBounds[] {
                    mLatLngBounds, new LatLngBounds(marker.getPosition(), marker.getPosition()) });
            }
        }
    }

    /**
     * The first call after a clear adds two circles and the marker, and later calls just move them
     * and resize the circles to the fix's accuracy.
     */
    private void updatePosition(Location location) {
        try {
            final LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            if (mUserLocationCircle == null) {
                mUserLocationCircle = new Circle[2];

                for (int i = 0; i < mUserLocationCircle.length; i++) {
                    mUserLocationCircle[i] = mMapFragment.addOverlay(new CircleOptions()
                        .center(latLng)
                        .radius(location.getAccuracy())
                        .strokeColor(getResources().getColor(R.color.map_accuracy_circle_stroke))
                        .fillColor(
                            i == 0 ? getResources().getColor(R.color.map_accuracy_circle_fill) : Color.argb(1, 0, 0, 0) ).strokeWidth(0));
                }

                mUserLocationMarker = mMapFragment.addOverlay(new MarkerOptions().position(latLng).snippet(USER_LOCATION)
                    .icon( com.baidu.navisdk.R.drawable.nsdk_drawable_rg_ic_speeding_horizontal_night)
                    .anchor(0.5f, 0.5f));
            } else {
                for (Circle circle : mUserLocationCircle) {
                    circle.setCenter(latLng);
                    circle.setRadius(location.getAccuracy());
                }
                mUserLocationMarker.setPosition(latLng);
            }
        } catch (NullPointerException e) {
            Logg.e("MAPS", "Map fragment threw when attempting to add/update overlay", e);
            mUserLocationCircle = null;
        }
    }

    /**
     * With no record, as for the user-location marker, both buttons hide. Otherwise delete shows,
     * and route shows only if LocationHelper allows it.
     */
    private void selectMarker(final String snippet, DataRecord record) {
        mSelectedMarkerSnippet = snippet;
        if (record == null) {
            updateButtons(false, false);
        } else {
            updateButtons(true, LocationHelper.isRouteButtonEnabled(this));
        }
    }

    private void deselectMarker() {
        mSelectedMarkerSnippet = null;
        updateButtons(false, false);
    }

    private void updateButtons(final boolean showDelete, final boolean showRoute) {
        final View mDeleteButton = findViewById(R.id.map_menu_button_delete_pin);
        mDeleteButton.setVisibility(showDelete ? View.VISIBLE : View.GONE);
        final View mRouteButton = findViewById(R.id.map_menu_button_get_route);
        mRouteButton.setVisibility(showRoute ? View.VISIBLE : View.GONE);
    }

    private static final double ANIMATION_OFFSET = LATITUDE_SPAN/2;

    /**
     * Runs at most once, and only when there are bounds or a fix. The work is posted to the main
     * thread's queue, so it runs after the current UI work.
     */
    private void animate() {
        if (!mHasAnimated && (mLatLngBounds != null || mCurrentBestLocation != null)) {
            findViewById(R.id.map_add_pin_button_save).post(new Runnable() {
                public void run() {
                    if (mCurrentBestLocation != null) {
                        LatLng position =
                            new LatLng(mCurrentBestLocation.getLatitude(), mCurrentBestLocation.getLongitude());
                        if (mLatLngBounds != null) {
                            mLatLngBounds = mMapFragment.extendLatLngBounds(new LatLngBounds[] {mLatLngBounds,
                                new LatLngBounds(position, position) });
                        } else {
                            mLatLngBounds = new LatLngBounds(position, position);
                        }
                    }

                    if (mLatLngBounds != null) {
                        final LatLng southwest = mLatLngBounds.southwest;
                        final LatLng northeast = mLatLngBounds.northeast;            
                         
                        // The +360 terms cancel, so this compares the plain latitude span. For
                        // example, a single fix at 55.0 has span 0, below 0.4, so the bounds are
                        // extended to 54.8 and 55.2.
                        if (Math.abs((northeast.latitude+360)-(southwest.latitude+360)) < LATITUDE_SPAN) {
                            LatLng southwestOffset = new LatLng(southwest.latitude-ANIMATION_OFFSET, southwest.longitude);
                            LatLng northeastOffset = new LatLng(northeast.latitude+ANIMATION_OFFSET, northeast.longitude);
                            mLatLngBounds = mMapFragment.extendLatLngBounds(new LatLngBounds[] {mLatLngBounds, new LatLngBounds(southwestOffset, southwestOffset), new LatLngBounds(northeastOffset, northeastOffset)});
                        }
                        try {
                            // mHasAnimated is set only if the call does not throw, so a failure
                            // lets a later call retry. One second later the zoom is recorded and
                            // the map redrawn at the new scale.
                            mMapFragment.animateCamera(mLatLngBounds, 10);
                            findViewById(R.id.map_add_pin_layout).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mZoom = mMapFragment.getCameraPosition().zoom;
                                    refreshMap();
                                }
                            }, 1000);
                            mHasAnimated = true;
                        } catch (NullPointerException e) {
                            Logg.e("MAPS", "Map fragment threw when attempting to animate camera", e);
                            mUserLocationCircle = null;
                        }
                    }
                }
            });

        }
    }

    /**
     * Looks up one address for a position. doInBackground runs on a worker thread and
     * onPostExecute on the UI thread, which is where the caches are written.
     */
    private class ReverseGeocodingTask extends AsyncTask<LatLng, Void, Address> {
        private Context context;
        private String tag;

        public ReverseGeocodingTask(final String tag, final Context context) {
            this.tag = tag;
            this.context = context;
        }

        @Override
        protected Address doInBackground(final LatLng... params) {
            List<Address> addresses = new ArrayList<Address>();
            try {
                Geocoder geocoder = new Geocoder(context);
                // At most one result is asked for. An IOException leaves the list empty, so null
                // is returned and nothing is stored.
                addresses = geocoder.getFromLocation(params[0].latitude, params[0].longitude, 1);
                AppLog.msg("GeoCoder addresses: ", addresses);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Address address = addresses.isEmpty() ? null : addresses.get(0);
            return address;
        }

        @Override
        protected void onPostExecute(final Address address) {
            if (address != null) {
                String addressText;
                if (address.getMaxAddressLineIndex() > 0) {
                    addressText = address.getAddressLine(0);
                } else {
                    addressText = "";
                }
                StringBuilder largeAddress = new StringBuilder();
                for (int i = 0; i < address.getMaxAddressLineIndex(); i++) {
                    largeAddress.append(address.getAddressLine(i)).append(", ");
                }
                if (!TextUtils.isEmpty(address.getCountryName())) {
                    largeAddress.append(address.getCountryName());
                }
                AppLog.msg(addressText+", "+largeAddress.toString());
                // This lock on mAddresses also covers the write to mFullAddresses.
                synchronized (mAddresses) {
                    mAddresses.put(tag, addressText);
                    mFullAddresses.put(tag, largeAddress.toString());
                }
            }
        }
    }

}
