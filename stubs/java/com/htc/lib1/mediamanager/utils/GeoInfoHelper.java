package com.htc.lib1.mediamanager.utils;

/**
 * Stand-in for the media-manager client library's GeoInfoHelper: validity of coordinates (255 marks
 * "none"), a grid key per location (about 100 m cells) and the bounds of the "close by" range
 * (about 1 km, longitude widened by the latitude).
 */
public final class GeoInfoHelper {
    private static final float RANGE = 0.01F;

    private GeoInfoHelper() {
    }

    public static boolean isValidateLatLng(float latitude, float longitude) {
        return latitude >= -90F && latitude <= 90F && longitude >= -180F && longitude <= 180F
                && !(latitude == 0F && longitude == 0F); // an unset column reads as 0, 0
    }

    public static long genLocationKey(float latitude, float longitude) {
        return Math.round((latitude + 90.0) * 1000) * 1000000L + Math.round((longitude + 180.0) * 1000);
    }

    public static float getMinLatitude(float latitude) {
        return latitude - RANGE;
    }

    public static float getMaxLatitude(float latitude) {
        return latitude + RANGE;
    }

    public static float getMinLongitude(float latitude, float longitude) {
        return longitude - lngRange(latitude);
    }

    public static float getMaxLongitude(float latitude, float longitude) {
        return longitude + lngRange(latitude);
    }

    private static float lngRange(float latitude) {
        double cos = Math.cos(Math.toRadians(Math.min(Math.abs(latitude), 89F)));
        return (float) (RANGE / cos);
    }
}
