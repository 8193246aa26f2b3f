/*
 * Answers reverse geocoding for every Geocoder in the process from one shared set of places. The
 * set holds those parsed from start.places on each call, followed by those that tests added with
 * place. A lookup returns only the single closest place, and the Resetter clears only the places
 * tests added.
 */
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
 * and those of the system property start.places ("lat,lng,Locality,CC,Country;…")
 * (Robolectric's ShadowGeocoder answers only the instance a test holds). A point gets the nearest
 * place within 1 degree, else no address.
 */
@Implements(Geocoder.class)
public class ShadowHostGeocoder {
    /**
     * A synchronized list; getFromLocation copies it under its lock, because place may add to it
     * from another thread.
     */
    private static final List<Address> PLACES = Collections.synchronizedList(new ArrayList<Address>());

    /** Names a place: the address of points near lat/lng. */
    public static void place(double lat, double lng, String locality, String countryCode, String countryName) {
        PLACES.add(address(lat, lng, locality, countryCode, countryName));
    }

    private static Address address(double lat, double lng, String locality, String countryCode, String countryName) {
        Address a = new Address(Locale.getDefault()); // a geocoder answers in its (the default) locale
        a.setLatitude(lat);
        a.setLongitude(lng);
        a.setLocality(locality);
        a.setCountryCode(countryCode);
        a.setCountryName(countryName);
        a.setAddressLine(0, locality + ", " + countryName); // the formatted line a geocoder gives
        return a;
    }

    /** The places that start.places names. */
    private static List<Address> startPlaces() {
        List<Address> out = new ArrayList<Address>();
        // The property is read again on every lookup, so a change made mid-test takes effect at
        // once; an unset property gives one empty entry, which is skipped.
        for (String entry : System.getProperty("start.places", "").split(";")) {
            // The limit 5 keeps any commas after the fourth inside the country name. For example,
            // "48.85,2.35,Paris,FR,France" becomes one address at 48.85, 2.35. An entry with fewer
            // than five fields is dropped, and a non-numeric coordinate throws
            // NumberFormatException.
            String[] f = entry.split(",", 5);
            if (f.length == 5) {
                out.add(address(Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim()), f[2].trim(), f[3].trim(), f[4].trim()));
            }
        }
        return out;
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double lat, double lng, int max) {
        Address best = null;
        // Distances are plain degrees, not kilometres, and a place exactly 1 degree away still
        // matches.
        double bestDist = 1;
        List<Address> places = startPlaces();
        synchronized (PLACES) {
            places.addAll(PLACES);
        }
        for (Address a : places) {
            // Example: a place at (48.85, 2.35) and a query at (49.50, 2.35) are 0.65 apart and
            // match, while a query at (50.00, 3.00) is about 1.32 away and gets no address.
            double d = Math.hypot(a.getLatitude() - lat, a.getLongitude() - lng);
            // Because the test is <=, a later place wins a tie, so a place a test names beats a
            // start place at the same distance.
            if (d <= bestDist) {
                best = a;
                bestDist = d;
            }
        }
        List<Address> out = new ArrayList<Address>();
        // At most one address comes back, and a max of 0 or less gives an empty list.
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
