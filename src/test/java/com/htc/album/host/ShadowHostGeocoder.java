package com.htc.album.host;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The host's geocoding service: every Geocoder the app makes answers from the places a test names
 * (Robolectric's ShadowGeocoder answers only the instance a test holds). A point gets the nearest
 * place within 1 degree, else no address.
 */
@Implements(Geocoder.class)
public class ShadowHostGeocoder {
    private static final List<Address> PLACES = Collections.synchronizedList(new ArrayList<Address>());

    /** Names a place: the address of points near lat/lng. */
    public static void place(double lat, double lng, String locality, String countryCode, String countryName) {
        Address a = new Address(Locale.getDefault()); // a geocoder answers in its (the default) locale
        a.setLatitude(lat);
        a.setLongitude(lng);
        a.setLocality(locality);
        a.setCountryCode(countryCode);
        a.setCountryName(countryName);
        a.setAddressLine(0, locality + ", " + countryName); // the formatted line a geocoder gives
        PLACES.add(a);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double lat, double lng, int max) {
        Address best = null;
        double bestDist = 1;
        synchronized (PLACES) {
            for (Address a : PLACES) {
                double d = Math.hypot(a.getLatitude() - lat, a.getLongitude() - lng);
                if (d <= bestDist) {
                    best = a;
                    bestDist = d;
                }
            }
        }
        List<Address> out = new ArrayList<Address>();
        if (best != null && max > 0) {
            out.add(best);
        }
        return out;
    }

    @Resetter
    public static void reset() {
        PLACES.clear();
    }
}
