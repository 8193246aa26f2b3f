/*
 * Turns one cloud poi string into a PlaceCache, or null when it cannot. The string must be a
 * non-empty city label followed directly by a JSON object. Everything before the first '{' becomes
 * the city, and the rest is parsed for the place fields.
 */
package com.htc.mediamanager.providers.location;

import com.htc.mediamanager.LOG;

import org.json.JSONException;
import org.json.JSONObject;

class PoiParser {
    private static final String TAG = PoiParser.class.getSimpleName();

    private PoiParser() {
        // utility class
    }

    static PlaceCache parse(String poiString, String docId, double photoCoordinateLatitude, double photoCoordinateLongitude, long photoSize) {
        PlaceCache placeCache = null;
        // indexOf returns -1 when there is no brace and 0 when the string starts with one, and
        // both give null. For example, "C1{...}" splits into city "C1" and the object text.
        int cityLabelEndPosition = poiString.indexOf('{');
        if (cityLabelEndPosition > 0) {
            String belongedCity = poiString.substring(0, cityLabelEndPosition);
            String poiObjectString = poiString.substring(cityLabelEndPosition);
            try {
                JSONObject poiObject = new JSONObject(poiObjectString);
                String placeGroupId = poiObject.getString("place_id");
                String displayName = poiObject.getString("place_name");
                boolean isLocalAdded = poiObject.getBoolean("is_user_added");
                double latitude = poiObject.getDouble("latitude");
                double longitude = poiObject.getDouble("longitude");
                // A record id of -1 marks an entry with no local row. A missing or mistyped key
                // throws JSONException and leaves the result null.
                placeCache = new PlaceCache(-1, displayName,
                                            placeGroupId, belongedCity,
                                            docId,
                                            latitude, longitude,
                                            isLocalAdded,
                                            photoCoordinateLatitude, photoCoordinateLongitude,
                                            photoSize);
            } catch (JSONException e) {
                LOG.W(TAG, "can't parse poi object");
            }
        }
        return placeCache;
    }
}
