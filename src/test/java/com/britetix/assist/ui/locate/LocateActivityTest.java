/*
 * Checks the map screen for the find-my-headset and find-my-car modes: which saved pins it shows,
 * its info window, route, map type and delete actions, pins with comment and photo, and the beacon
 * sound. Pins are written straight into the "db_map_pins" store; the screen is opened through the
 * Play services gate and settled for 1100 ms. Markers are read as snippets on GoogleMap and as
 * titles on BaiduMap; GoogleMap is used when Host.installPlayServices has run, BaiduMap otherwise,
 * as the tests assert. tap() moves the clock past MultiClickPrevent's timeout before each click so
 * that no click is dropped.
 */
package com.britetix.assist.ui.locate;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Overlay;
import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.ui.GooglePlayServicesTestActivity;
import com.britetix.assist.ui.locate.maps.MapInterface;
import com.britetix.assist.ui.start.MainActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.lanvobex.jabraassist.Host;
import com.lanvobex.jabraassist.HostGeocoder;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.utils.HeadsetStatus;
import com.lanvobex.jabraassist.utils.MultiClickPrevent;
import com.lanvobex.jabraassist.utils.PositionConverter;
import com.lanvobex.lib.data.DataRecord;
import com.lanvobex.lib.data.DataStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map screen of find my headset and find my car, and which pins it shows. */
@RunWith(RobolectricTestRunner.class)
public class LocateActivityTest
{
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken once per test instance, so every pin age in a test is measured from the same moment.
     */
    private final long now = System.currentTimeMillis();
    private ActivityController<LocateActivity> locate;

    @Before
    public void setUp() throws Exception
    {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // Reverse geocoding runs at once; the multi-click window is static and left by earlier tests.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        java.lang.reflect.Field window = MultiClickPrevent.class.getDeclaredField("sTime");
        window.setAccessible(true);
        // Zeroing the static field keeps a previous test's last click from blocking the first tap
        // of this one.
        window.setLong(null, 0);
    }

    @After
    public void tearDown()
    {
        close();
        if (HeadsetStatus.getInstance().isConnected()) Host.disconnect(app);
        Host.stopServices();
        // Also drops the file roots registered during the test, such as the one used for the
        // photo.
        Host.forgetSharedFileRoots();
    }

    /** The map screen as the main screen's tile opens it: through the Play services gate. */
    private LocateActivity open(String startedFrom)
    {
        // Closes any open map screen first, so a test can open both modes one after the other.
        close();
        Intent gate = new Intent(app, GooglePlayServicesTestActivity.class).putExtra(LocateActivity.STARTED_FROM, startedFrom);
        Robolectric.buildActivity(GooglePlayServicesTestActivity.class, gate).setup();
        // The gate starts the map screen itself; its intent, which carries STARTED_FROM, is taken
        // from the application.
        locate = Robolectric.buildActivity(LocateActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        settle();
        return locate.get();
    }

    private void close()
    {
        if (locate != null) locate.pause().stop().destroy();
        locate = null;
    }

    private void tap(int id)
    {
        // One millisecond past CLICK_TIMEOUT, so MultiClickPrevent accepts the click even right
        // after the previous tap.
        ShadowSystemClock.advanceBy(Duration.ofMillis(MultiClickPrevent.CLICK_TIMEOUT + 1));
        locate.get().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fix(double latitude, double longitude)
    {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The fix has 20 m accuracy and the current time.
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        settle();
    }

    /** Lets the map fit its camera to the pins and position, and redraw them a second later. */
    private static void settle()
    {
        // 1100 ms covers the one-second redraw plus 100 ms margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private static String pin(String type, String device, double latitude, long time)
    {
        DataStore pins = DataStore.getDB("db_map_pins");
        DataRecord pin = pins.createRecord();
        pin.put("db_map_pins_field_type", type);
        pin.put("db_map_pins_field_dev_name", device);
        // Latitude goes through PositionConverter like the app's own records; every pin has
        // longitude 12.5.
        pin.put("db_map_pins_field_phase_alpha", PositionConverter.toDatabase(latitude));
        pin.put("db_map_pins_field_phase_gamma", PositionConverter.toDatabase(12.5));
        pin.put("db_map_pins_field_accuracy", 20);
        pin.put("db_map_pins_field_time", time);
        pins.putRecord(pin, true);
        // The id of the stored record is what the markers carry, so markers() can be compared with
        // it.
        return pin.get("id");
    }

    private Object map()
    {
        // The map fragment exposes either a GoogleMap or a BaiduMap, depending on whether Play
        // services are present.
        return ((MapInterface) locate.get().getSupportFragmentManager().findFragmentById(R.id.map_container)).getMap();
    }

    /** The snippets of the map's markers (the pins' record ids), sorted. */
    private List<String> markers()
    {
        List<String> snippets = new ArrayList<>();
        if (map() instanceof GoogleMap) {
            for (Marker marker : ((GoogleMap) map()).getMarkers()) snippets.add(marker.getSnippet());
        } else {
            for (Overlay overlay : ((BaiduMap) map()).getOverlays()) {
                // Only Baidu overlays that are markers count; the title holds the pin id.
                if (overlay instanceof com.baidu.mapapi.map.Marker) snippets.add(((com.baidu.mapapi.map.Marker) overlay).getTitle());
            }
        }
        // Sorted, so the comparisons do not depend on the order the map draws its markers in.
        Collections.sort(snippets);
        return snippets;
    }

    private static String text(View view, int id)
    {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void findMyHeadsetShowsThePinsInfoWindowRouteMapTypeAndOwnPositionAndDeletesIt()
    {
        Host.installPlayServices(app);
        // The geocoder returns this address and country for any position, so the pin's text and
        // the route are predictable.
        HostGeocoder.address = "Vesterbrogade 1";
        HostGeocoder.country = "Denmark";
        // A headset pin from one minute ago, within the 30-day window.
        String id = pin("pin_type_auto_disconnected", BritetixDevices.ECLIPSE.numericIdString(), 55.6761, now - 60000);

        open(LocateActivity.STARTED_FROM_FMJ);
        GoogleMap map = (GoogleMap) map();
        // The position fix adds the "--user_location--" marker next to the pin.
        fix(55.68, 12.57);
        assertEquals(Arrays.asList("--user_location--", id), markers());

        for (Marker marker : map.getMarkers()) {
            // Clicking the pin's marker opens its info window with the model's name and the
            // disconnect time and address.
            if (marker.getSnippet().equals(id)) map.performMarkerClick(marker);
        }
        assertEquals("Britetix Eclipse", text(map.getInfoWindow(), R.id.map_info_window_title));
        String comment = text(map.getInfoWindow(), R.id.map_info_window_comment);
        assertTrue(comment, comment.startsWith("Disconnected at") && comment.endsWith("On Vesterbrogade 1"));

        tap(R.id.map_menu_button_get_route);
        Intent route = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // The route is a geo URI searching for "address, country" from origin 0,0.
        assertEquals("geo:0,0?q=Vesterbrogade 1, Denmark", route.getData().getScheme() + ":" + route.getData().getSchemeSpecificPart());

        tap(R.id.map_menu_button_map_type_satellite);
        // 2 is GoogleMap.MAP_TYPE_SATELLITE.
        assertEquals(2, map.getMapType());

        tap(R.id.map_menu_button_delete_pin);
        // Deleting removes the record from the store, and its marker is gone after the redraw.
        assertNull(LocateDataStore.getRecord(id));
        assertEquals(Collections.singletonList("--user_location--"), markers());
    }

    @Test
    public void findMyCarSavesAPinWithCommentAndPhotoThatTheNextPinReplaces()
    {
        LocateActivity activity = open(LocateActivity.STARTED_FROM_FMC);
        fix(55.68, 12.57);
        // A car pin needs the position fix, so fix() runs before the add-pin panel opens.
        tap(R.id.map_menu_button_add_pin);
        ((TextView) activity.findViewById(R.id.map_add_pin_edit_comment)).setText("Level 2, row B");
        tap(R.id.map_add_pin_button_add_picture);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The photo is written where the capture intent points before the OK result comes back.
        Host.writePhoto(app, capture);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        tap(R.id.map_add_pin_button_save);

        List<DataRecord> pins = DataStore.getDB("db_map_pins").getRecords();
        assertEquals(1, pins.size());
        assertEquals("Level 2, row B", pins.get(0).get("db_map_pins_field_comment"));
        // Field "1" records that the pin has a photo.
        assertEquals("1", pins.get(0).get("db_map_pins_field_image"));

        BaiduMap map = (BaiduMap) map();
        // Iterates over a copy, because clicking a marker can change the overlay list.
        for (Overlay overlay : new ArrayList<>(map.getOverlays())) {
            if (overlay instanceof com.baidu.mapapi.map.Marker
                    && ((com.baidu.mapapi.map.Marker) overlay).getTitle().equals(pins.get(0).get("id"))) {
                map.performMarkerClick((com.baidu.mapapi.map.Marker) overlay);
            }
        }
        View infoWindow = map.getInfoWindow().getView();
        assertTrue(text(infoWindow, R.id.map_info_window_comment).startsWith("Level 2, row B"));
        infoWindow.findViewById(R.id.map_info_window_button_image).performClick();
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(LocateImageActivity.class.getName(), viewer.getComponent().getClassName());
        LocateImageActivity image = Robolectric.buildActivity(LocateImageActivity.class, viewer).setup().get();
        // The image screen loads the saved photo into its view.
        assertNotNull(((ImageView) image.findViewById(R.id.map_locate_image)).getDrawable());

        tap(R.id.map_menu_button_add_pin);
        ((TextView) activity.findViewById(R.id.map_add_pin_edit_comment)).setText("Level 3");
        tap(R.id.map_add_pin_button_save);
        pins = DataStore.getDB("db_map_pins").getRecords();
        // Saving a second car pin replaces the first: the store still has one record, and it holds
        // the new comment.
        assertEquals(1, pins.size());
        assertEquals("Level 3", pins.get(0).get("db_map_pins_field_comment"));
    }

    /** The headset connected through the main screen's connector; the list gets each player that the app creates. */
    private List<ShadowMediaPlayer> connectWithPlayersWatched()
    {
        Host.setUpAudio(app);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the app creates is recorded, so the tests can check the state of the
        // beacon's player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Host.installCompanion(app, 1);
        // Only create() is run on the main screen; the services and the connection then follow.
        Robolectric.buildActivity(MainActivity.class).create();
        Host.runServices(app);
        Host.connect(app, "Britetix Eclipse", 80);
        return players;
    }

    @Test
    public void beaconPlaysTheFindMeSoundOnTheHeadsetUntilItDisconnects()
    {
        List<ShadowMediaPlayer> players = connectWithPlayersWatched();

        LocateActivity activity = open(LocateActivity.STARTED_FROM_FMJ);
        tap(R.id.map_menu_button_beacon);
        // On a Bluetooth music link the beacon starts at once on STREAM_MUSIC and plays the app's
        // findme sound.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // The host's headset link carries Bluetooth audio (A2DP): the sound goes out as music.
        assertEquals(AudioManager.STREAM_MUSIC, players.get(0).getTheAudioStreamType());
        assertEquals(DataSource.toDataSource(app, Uri.parse("android.resource://com.lanvobex.jabraassist/raw/findme")),
                players.get(0).getDataSource());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.map_beacon_window_layout).getVisibility());
        assertEquals("Playing a sound on your Britetix Eclipse. Tap to stop.", text(activity.getWindow().getDecorView(), R.id.map_beacon_window_text));

        Host.disconnect(app);
        // The disconnect releases the player (state END) and hides the beacon window.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(View.GONE, activity.findViewById(R.id.map_beacon_window_layout).getVisibility());
    }

    @Test
    public void withoutBluetoothMusicTheBeaconStartsOnTheCallLinkAfterThreeSecondsWithoutHoldingTheScreen()
    {
        List<ShadowMediaPlayer> players = connectWithPlayersWatched();
        // With A2DP off the player is only prepared at first, then starts on STREAM_VOICE_CALL
        // after three seconds.
        app.getSystemService(AudioManager.class).setBluetoothA2dpOn(false);

        open(LocateActivity.STARTED_FROM_FMJ);
        tap(R.id.map_menu_button_beacon);
        assertEquals(ShadowMediaPlayer.State.PREPARED, players.get(0).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(AudioManager.STREAM_VOICE_CALL, players.get(0).getTheAudioStreamType());
        Host.disconnect(app);
    }

    @Test
    public void eachModeShowsItsOwnPinsOfTheLastThirtyDays()
    {
        // Ages 29 and 31 days sit either side of the 30-day limit, so only the second headset pin
        // and the old user pin drop out.
        String headset = pin("pin_type_auto_disconnected", BritetixDevices.ECLIPSE.numericIdString(), 55.1, now - 29 * DAY);
        pin("pin_type_auto_disconnected", BritetixDevices.STEEL.numericIdString(), 55.2, now - 31 * DAY);
        String speakerphone = pin("pin_type_auto_connected", BritetixDevices.DRIVE.numericIdString(), 55.3, now);
        String manual = pin("pin_name_user", "", 55.4, now);
        pin("pin_name_user", "", 55.5, now - 31 * DAY);

        open(LocateActivity.STARTED_FROM_FMJ);
        // Without installPlayServices the screen uses BaiduMap.
        assertTrue(map() instanceof BaiduMap);
        // The headset mode shows only the disconnected headset pin from 29 days ago.
        assertEquals(Collections.singletonList(headset), markers());

        open(LocateActivity.STARTED_FROM_FMC);
        // The car mode shows the speakerphone's connected pin and the recent user pin, sorted like
        // markers().
        List<String> carPins = new ArrayList<>(Arrays.asList(speakerphone, manual));
        Collections.sort(carPins);
        assertEquals(carPins, markers());
    }
}
