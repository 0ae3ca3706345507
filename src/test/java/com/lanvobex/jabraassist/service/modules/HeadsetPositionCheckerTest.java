/*
 * Tests the map pin the app writes for a headset. A connect writes a pin_type_auto_connected pin
 * at the location fix, and a disconnect turns it into a pin_type_auto_disconnected pin at the next
 * fix, still as the only record in db_map_pins. setUp grants the location permissions and starts
 * the app with the companion. fix feeds a GPS fix at longitude 12.5 through the LocationManager
 * shadow and then settles, and onlyPin asserts there is exactly one pin.
 */
package com.lanvobex.jabraassist.service.modules;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.ui.start.MainActivity;
import com.lanvobex.jabraassist.Host;
import com.lanvobex.jabraassist.utils.HeadsetStatus;
import com.lanvobex.jabraassist.utils.PositionConverter;
import com.lanvobex.jabraassist.utils.Preferences;
import com.lanvobex.lib.data.DataRecord;
import com.lanvobex.lib.data.DataStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pins that a connect and a disconnect write, and the rules of the fix they keep. */
@RunWith(RobolectricTestRunner.class)
public class HeadsetPositionCheckerTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One base time for each test, so fix times are exact offsets from it, which the 30-second
     * rule depends on.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void startApp()
    {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        Host.installCompanion(app, 1);
        Robolectric.buildActivity(MainActivity.class).create();
        Host.runServices(app);
    }

    @After
    public void tearDown()
    {
        if (HeadsetStatus.getInstance().isConnected()) Host.disconnect(app);
        Host.stopServices();
    }

    private void fix(double latitude, float accuracy, long time)
    {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(12.5);
        fix.setAccuracy(accuracy);
        fix.setTime(time);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        Host.settle();
    }

    private static DataRecord onlyPin()
    {
        List<DataRecord> pins = DataStore.getDB("db_map_pins").getRecords();
        assertEquals(1, pins.size());
        return pins.get(0);
    }

    private static double latitude(DataRecord pin)
    {
        return PositionConverter.fromDatabase(pin.get("db_map_pins_field_phase_alpha"));
    }

    @Test
    public void connectAndDisconnectMarkTheHeadsetsPinAtTheirFixes()
    {
        Host.connect(app, "Britetix Eclipse", 80);
        fix(55.60, 50, now);
        // One second later and more accurate (10 m against 50 m), so the pin moves to 55.61.
        fix(55.61, 10, now + 1000);
        DataRecord pin = onlyPin();
        assertEquals("pin_type_auto_connected", pin.get("db_map_pins_field_type"));
        assertEquals(BritetixDevices.ECLIPSE.numericIdString(), pin.get("db_map_pins_field_dev_name"));
        assertEquals(55.61, latitude(pin), 1e-6);

        Host.disconnect(app);
        // The same single record must now carry the disconnect type and this fix's latitude and
        // accuracy of 5.
        fix(55.70, 5, now + 2000);
        pin = onlyPin();
        assertEquals("pin_type_auto_disconnected", pin.get("db_map_pins_field_type"));
        assertEquals(55.70, latitude(pin), 1e-6);
        assertEquals(5, pin.getFloat("db_map_pins_field_accuracy"), 0);
    }

    @Test
    public void withinThirtySecondsOnlyAMoreAccurateFixMovesThePin()
    {
        Host.connect(app, "Britetix Eclipse", 80);
        fix(55.60, 20, now);
        // Within 30 s of the 20 m fix, both the 25 m fix and the fix with accuracy 0 must leave
        // the pin at 55.60.
        fix(55.61, 25, now + 25000);
        fix(55.62, 0, now + 25000);
        assertEquals(55.60, latitude(onlyPin()), 1e-6);

        // 15 m beats 20 m, so this fix moves the pin even at the same time.
        fix(55.63, 15, now + 25000);
        assertEquals(55.63, latitude(onlyPin()), 1e-6);

        // 30001 ms after the fix kept at 25 s, the window is over, so even a 500 m fix moves the
        // pin.
        fix(55.64, 500, now + 25000 + 30001);
        assertEquals(55.64, latitude(onlyPin()), 1e-6);
    }

    @Test
    public void noPinWhileFindMyHeadsetIsOff()
    {
        // With find_my_britetix off, neither the connect nor the fix may write any pin.
        Preferences.setEnabled("find_my_britetix", false);
        Host.connect(app, "Britetix Eclipse", 80);
        fix(55.60, 20, now);
        assertTrue(DataStore.getDB("db_map_pins").getRecords().isEmpty());
    }
}
