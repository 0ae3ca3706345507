package com.lanvobex.jabraassist;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The phone's geocoding service (in place of Robolectric's, which every new Geocoder asks in vain):
 * reverse lookups answer with the address that the host's address=... step gave, or with nothing.
 */
@Implements(Geocoder.class)
public class HostGeocoder
{
    /** The address line of every position and its country, or null for none. */
    public static volatile String address;
    public static volatile String country;

    @Implementation
    protected static boolean isPresent()
    {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
    {
        List<Address> found = new ArrayList<>();
        if (address != null && maxResults > 0) {
            Address result = new Address(Locale.getDefault());
            result.setAddressLine(0, address);
            result.setCountryName(country);
            result.setLatitude(latitude);
            result.setLongitude(longitude);
            found.add(result);
        }
        return found;
    }

    @Resetter
    public static void reset()
    {
        address = null;
        country = null;
    }
}
