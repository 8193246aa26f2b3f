/*
 * Album collection for location results that also carries an optional city collection. The city is
 * stored as four plain fields (source type, type, bucket id and display name) rather than as an
 * object. Those fields travel through the intent constructor, the Parcel round trip, shared
 * preferences and clone. getCollectionCity turns them into a GalleryCollection on first use and
 * caches it. The parcel paths must read and write the fields in the same order, and the preference
 * paths must use the same keys.
 */
package com.htc.album.TabPluginDevice.location;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.helper.CollectionMaker;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.lib1.mediamanager.Collection;

public class LocationsCollection extends AlbumCollection
{
    private static String LOG_TAG = "LocationsCollection";

    /**
     * Cache filled by getCollectionCity. It is not parcelled, saved to preferences or copied by
     * clone, so it starts null in every such copy and is rebuilt from the four fields below.
     */
    private GalleryCollection mCollectionCity = null;
    /**
     * These four fields describe the city collection; when no city is known, the source type stays
     * 0 and the strings stay null.
     */
    private int mCollectionCitySourceType = 0;
    private String mCollectionCityType = null;
    private String mCollectionCityBucketId = null;
    private String mCollectionCityDisplayName = null;

    public LocationsCollection(Context context, int sourceType, String type, String bucketId,
            String displayName) {
        super(context, sourceType, type, bucketId, displayName);
    }

    /**
     * Builds the collection from the intent's extras, including the optional city collection.
     */
    public LocationsCollection(Context context, Intent intent) {
        super(context);
        if (intent != null) {
            // The extra must be a Collection or absent, because any other Parcelable type makes
            // the cast throw; the data is bound through bindData.
            Collection collection = (Collection)intent.getParcelableExtra("collection_data");
            bindData(collection);
            // optional city collection
            Collection city = (Collection)intent.getParcelableExtra("key_collection_city");
            // Without a city extra, the four city fields keep their defaults, so getCollectionCity
            // later returns null.
            if (city != null) {
                mCollectionCitySourceType = city.getSourceType();
                mCollectionCityType = city.getCollectionType();
                mCollectionCityBucketId = city.getId();
                mCollectionCityDisplayName = city.getName();
            }
        }
    }

    public LocationsCollection(Context context, Collection target) {
        super(context, target);
    }

    @Override
    protected void setProperties(Context context, String displayName) {
        // The displayName argument is ignored; only the supported media types are set.
        mSupportedMediaTypes = 785;
    }

    @Override
    public boolean supportPhysicalManagement() {
        return false;
    }

    /**
     * Used by CREATOR; all state, including the city fields, comes from readFromParcel.
     */
    protected LocationsCollection(Parcel src) {
        readFromParcel(src);
    }

    @Override
    public void readFromParcel(Parcel src) {
        super.readFromParcel(src);
        // Read in the same order writeToParcel writes them, after the parent's fields: the int
        // source type, then type, bucket id and display name.
        mCollectionCitySourceType = src.readInt();
        mCollectionCityType = src.readString();
        mCollectionCityBucketId = src.readString();
        mCollectionCityDisplayName = src.readString();
    }

    /**
     * Parcelable factory that rebuilds a LocationsCollection through the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<LocationsCollection> CREATOR = new Parcelable.Creator<LocationsCollection>() {

        @Override
        public LocationsCollection createFromParcel(Parcel source) {
            return new LocationsCollection(source);
        }

        @Override
        public LocationsCollection[] newArray(int size) {
            return new LocationsCollection[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        super.writeToParcel(dest, flag);
        // Appended after the parent's data; changing this order requires the same change in
        // readFromParcel.
        dest.writeInt(mCollectionCitySourceType);
        dest.writeString(mCollectionCityType);
        dest.writeString(mCollectionCityBucketId);
        dest.writeString(mCollectionCityDisplayName);
    }

    @Override
    protected void onSaveToPerference(SharedPreferences.Editor editor) {
        super.onSaveToPerference(editor);
        // These keys must match the ones read in onLoadFromPreference.
        editor.putInt("location_tier_city_source_type", mCollectionCitySourceType);
        editor.putString("location_tier_city_type", mCollectionCityType);
        editor.putString("location_tier_city_bucket_id", mCollectionCityBucketId);
        editor.putString("location_tier_city_display_name", mCollectionCityDisplayName);
    }

    @Override
    protected void onLoadFromPreference(SharedPreferences pref) {
        super.onLoadFromPreference(pref);
        // Missing keys restore the defaults of 0 and null, which leaves getCollectionCity
        // returning null unless a city is already cached.
        mCollectionCitySourceType = pref.getInt("location_tier_city_source_type", 0);
        mCollectionCityType = pref.getString("location_tier_city_type", null);
        mCollectionCityBucketId = pref.getString("location_tier_city_bucket_id", null);
        mCollectionCityDisplayName = pref.getString("location_tier_city_display_name", null);
    }

    @Override
    public void clone(GalleryCollection collection) {
        super.clone(collection);
        // City fields are copied only from another LocationsCollection; for any other
        // GalleryCollection they keep their current values.
        if (collection instanceof LocationsCollection) {
            LocationsCollection loc = (LocationsCollection)collection;
            mCollectionCitySourceType = loc.mCollectionCitySourceType;
            mCollectionCityType = loc.mCollectionCityType;
            mCollectionCityBucketId = loc.mCollectionCityBucketId;
            mCollectionCityDisplayName = loc.mCollectionCityDisplayName;
        }
    }

    public GalleryCollection getCollectionCity(Context context) {
        // The city is built only when both bucket id and type are set, and then it is reused.
        // Later changes to the fields through clone or onLoadFromPreference do not replace an
        // already cached city. Example: with type and bucket id taken from the intent, the first
        // call builds the collection and every later call returns that same object.
        if (mCollectionCity == null && mCollectionCityBucketId != null && mCollectionCityType != null) {
            mCollectionCity = CollectionMaker.makeCollection(context, mCollectionCitySourceType, mCollectionCityType, mCollectionCityBucketId, mCollectionCityDisplayName);
        }
        return mCollectionCity;
    }
}
