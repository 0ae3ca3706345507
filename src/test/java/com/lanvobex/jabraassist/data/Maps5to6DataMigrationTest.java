/*
 * Checks that a pin written in the version 5 map pin store survives the app's start. Afterwards
 * db_map_pins must hold exactly that one pin, with its device, position and accuracy carried over
 * and with city and address as empty strings.
 */
package com.lanvobex.jabraassist.data;

import com.britetix.assist.devices.BritetixDevices;
import com.lanvobex.jabraassist.Host;
import com.lanvobex.jabraassist.utils.PositionConverter;
import com.lanvobex.lib.data.DataRecord;
import com.lanvobex.lib.data.DataStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

import static org.junit.Assert.assertEquals;

/** The app started on the map pin store of version 5 carries its pins into version 6. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class Maps5to6DataMigrationTest
{
    @Test
    public void startOnAVersion5StoreKeepsItsPinsWithEmptyCityAndAddress()
    {
        Host.writeVersion5Pin("Britetix Eclipse", 55.6761, 12.5683);
        // With LazyApplication ON the application is only created on this first access, so the
        // version 5 pin is written before the app starts.
        RuntimeEnvironment.getApplication();

        List<DataRecord> pins = DataStore.getDB("db_map_pins").getRecords();
        assertEquals(1, pins.size());
        DataRecord pin = pins.get(0);
        assertEquals("1", pin.get("id"));
        assertEquals("pin_type_auto_disconnected", pin.get("db_map_pins_field_type"));
        assertEquals(BritetixDevices.ECLIPSE.numericIdString(), pin.get("db_map_pins_field_dev_name"));
        // Positions are kept in the database's own form, so they are compared after
        // PositionConverter.fromDatabase, within 1e-9 degrees.
        assertEquals(55.6761, PositionConverter.fromDatabase(pin.get("db_map_pins_field_phase_alpha")), 1e-9);
        assertEquals(12.5683, PositionConverter.fromDatabase(pin.get("db_map_pins_field_phase_gamma")), 1e-9);
        // writeVersion5Pin is given no accuracy, yet the migrated pin must hold exactly 20.
        assertEquals(20, pin.getFloat("db_map_pins_field_accuracy"), 0);
        assertEquals("", pin.get("db_map_pins_field_city"));
        assertEquals("", pin.get("db_map_pins_field_address"));
    }
}
