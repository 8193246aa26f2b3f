/*
 * Models a timeline event or date group of media. As media are scanned, initRange, updateTimeInfo
 * and updateLocationInfo grow its time window and location bounds, inRange decides whether a new
 * media belongs to it, and mergeEvent folds one event into another while summing counts and
 * choosing the cover. packageToBundle copies the ranges and folder ids into the bundle extra, and
 * getCollectionFilter reads them back so getWhereParams can build image, video and files query
 * clauses for the collection. updateVfoler writes the event id into matching rows, and
 * searchByString and searchByDate match queries against the name and the formatted date name.
 * inRange's day check depends on initRange having run first.
 */
package com.htc.mediamanager.retriever.timeline;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.CoverImage;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.lib1.mediamanager.utils.GeoInfoHelper;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.retriever.MPSQLDescriptions;
import com.htc.mediamanager.retriever.utils.DateTimeManager;
import com.htc.mediamanager.retriever.utils.DeviceStorageManagerEx;
import com.htc.mediamanager.search.SearchDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

/**
 * Extends Collection with the time window, location bounds, date keys and virtual-folder ids that
 * a timeline event gathers as media are added or other events are merged into it.
 */
public class TimelineCollection extends Collection {
    private static final String TAG = "TimelineCollection";

    /**
     * Bounding box of valid media locations, widened by updateLocationInfo and mergeEvent and read
     * by inRange and the moment query filter; 255 is the starting value until the first valid
     * coordinate resets it.
     */
    float mLatitudeStart = 255.0F;
    float mLatitudeEnd = 255.0F;
    float mLongitudeStart = 255.0F;
    float mLongitudeEnd = 255.0F;
    /**
     * Earliest and latest media time in milliseconds; updateTimeInfo treats any non-positive value
     * as unset and takes the first time it is given.
     */
    long mTimeStart = -1;
    long mTimeEnd = -1;
    
    // id for grouping
    private int mDayOfYear = -1;
    /**
     * Date keys set by initRange: mDayID packs year*10000+month*100+day and mMohthID packs
     * year*100+month, so month 7 day 4 gives year*10000+704 and year*100+7.
     */
    private int mDayID = -1;
    private int mMohthID = -1;
    private int mYearID = -1;

    /**
     * Virtual-folder ids belonging to this event, kept unique and non-empty by addToVfolderList;
     * packaged into the bundle and used by the moment filter.
     */
    private ArrayList<String> mVfolderList = null; // for specific Vfolder(s) in smart events
    /**
     * Set by setIsContainNullVfloder; updateVfoler does nothing unless it is true.
     */
    private boolean isContainNullVfolder = false; // if there are Vfolder==null media in this event (need to update Vfolder > 0)
    
    // smart event
    private boolean mLastSmartEvent = false; // set if this is the last Smart Event

    /**
     * Copy constructor; the folder list is duplicated into a new ArrayList so later
     * addToVfolderList calls on either object do not affect the other.
     */
    public TimelineCollection(final TimelineCollection baseC) {
        super(baseC);
        mLatitudeStart = baseC.mLatitudeStart;
        mLatitudeEnd = baseC.mLatitudeEnd;
        mLongitudeStart = baseC.mLongitudeStart;
        mLongitudeEnd = baseC.mLongitudeEnd;
        mTimeStart = baseC.mTimeStart;
        mTimeEnd = baseC.mTimeEnd;
        mDayOfYear = baseC.mDayOfYear;
        mDayID = baseC.mDayID;
        mMohthID = baseC.mMohthID;
        mYearID = baseC.mYearID;
        if(null != baseC.mVfolderList) {
            mVfolderList = new ArrayList<String>(baseC.mVfolderList);
        } else {
            mVfolderList = null;
        }
        isContainNullVfolder = baseC.isContainNullVfolder;
        mLastSmartEvent = baseC.mLastSmartEvent;
    }
    
    /**
     * Seeds the event with id as its first folder id (skipped when null or empty), and fixes
     * source type 1 and media type mask 1023.
     */
    public TimelineCollection(String collectionType, String id, String dateName, int level) {
        super(collectionType, id, dateName);
        mSourceType = 1;
        setLevel(level);
        setMediaType(1023);
        addToVfolderList(id);
    }
    
    public void setIsContainNullVfloder() {
        isContainNullVfolder = true;
    }
    
    public boolean shouldUpdateVfolder() {
        return isContainNullVfolder;
    }
    
    /**
     * getCollectionFilter reads this flag back from the bundle and extends the query end by two
     * hours when it is set.
     */
    public void setLastSmartEvent() {
        mLastSmartEvent = true;
    }

    public boolean IsLastSmartEvent() {
        return mLastSmartEvent;
    }
    
    // update v_folder in db for some media
    public boolean updateVfoler(Context context) {
        // Writes this event's id into the v_folder column of the local file rows matched by the
        // moment filter; returns early without a context or when setIsContainNullVfloder was never
        // called.
        LOG.D(TAG, "[updateVfoler], id = " + mId + ", isContainNullVfolder = " + isContainNullVfolder);
        if(null == context || !isContainNullVfolder) {
            return false;
        }
        
        ContentValues value = new ContentValues();
        value.put("v_folder", getId());
        Uri uri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
        
        int success = 0;
        // The clause reflects the time window, bounds and folder list as they are at the time of
        // the call.
        String where = getUpdateVfolderWhere_local(context);
        
        try {
            // Update failures are logged and swallowed; success holds the row count for logging
            // only.
            success = context.getContentResolver().update(uri, value, where, null);
            LOG.D(TAG, "[updateVfoler] [local] success, id = " + mId + ", count = " + success);
        } catch(Exception e) {
            LOG.W(TAG, "[updateVfolder] [local] failed, type = " + mCollectionType + ", id = " + mId);
            e.printStackTrace();
        }
        return false;
    }
    
    public int getDayID() {
        return mDayID;
    }
    
    public int getMonthID() {
        return mMohthID;
    }
    
    public int getYearID() {
        return mYearID;
    }

    /**
     * Widens the time window to include newTime; only a new latest time moves the event time. E.g.
     * times 100, 50, 200 give start 50, end 200 and event time 200, since the first call fills
     * both unset bounds.
     */
    public void updateTimeInfo(long newTime) {
        // update range
        if(newTime < mTimeStart || mTimeStart <= 0) {
            mTimeStart = newTime;
        }
        if(newTime > mTimeEnd || mTimeEnd <= 0) {
            mTimeEnd = newTime;
            // update event time
            // a user might capture many photos/video after the 1st one
            setTime(newTime);
        }
    }

    /**
     * Invalid coordinates are ignored. The box grows only once the event's own cover location is
     * valid; before that the first valid point collapses the box to that point and becomes the
     * cover location. checkLastMedia lets a later point replace the cover location. Note longitude
     * comes first in the parameters.
     */
    public void updateLocationInfo(float newLongitude, float newLatitude, boolean checkLastMedia) {
        // update location range
        if(GeoInfoHelper.isValidateLatLng(newLatitude, newLongitude)) {
            if(GeoInfoHelper.isValidateLatLng(mLatitude, mLongitude)) {
                // this event has a valid cover location
                if(mLongitudeStart > newLongitude) {
                    mLongitudeStart = newLongitude;
                }
                if(mLongitudeEnd < newLongitude) {
                    mLongitudeEnd = newLongitude;
                }
                if(checkLastMedia) {
                    // a user might capture many photos/video after the 1st one
                    setLongitude(newLongitude);
                }
                
                if(newLatitude < mLatitudeStart) {
                    mLatitudeStart = newLatitude;
                }
                if(newLatitude > mLatitudeEnd) {
                    mLatitudeEnd = newLatitude;
                }
                if(checkLastMedia) {
                    setLatitude(newLatitude);
                }
            } else {
                // this is the 1st valid media of this event
                mLongitudeStart = newLongitude;
                mLongitudeEnd = newLongitude;
                setLongitude(newLongitude);
                mLatitudeStart = newLatitude;
                mLatitudeEnd = newLatitude;
                setLatitude(newLatitude);
            }
        }
    }

    // returns 0 if in range, 1 if not, 2 if on a different day of the year
    public int inRange(long newTime, String vFolder, float newLatitude, float newLongitude, boolean checkDayofYear) {
        // under the same day
        if(checkDayofYear) {
            // Compares against mDayOfYear from initRange; before initRange it is -1, which no real
            // day number equals, so every time returns 2.
            Calendar c2 = Calendar.getInstance();
            c2.setTimeInMillis(newTime);
            int dayOfYear = c2.get(Calendar.DAY_OF_YEAR);
            if(dayOfYear != mDayOfYear) {
                return 2;
            }
        }

        // the same Vfolder ?
        if(null != getId() && null != vFolder && getId().length() > 0 && vFolder.length() > 0) {
            // When both this event's id and the media's folder are non-empty, the folder alone
            // decides: equal gives 0, different gives 1, and the time and distance tests are
            // skipped.
            return vFolder.equals(getId()) ? 0 : 1;
        }
        
        // condition far away
        if(!((mTimeStart - (2*60*60*1000) <= newTime && newTime <= mTimeEnd))) {
            return 1;
        }
        // close in distance ? (always close if either location is invalid)
        boolean isGeoInfoValidate = (GeoInfoHelper.isValidateLatLng(newLatitude, newLongitude) && GeoInfoHelper.isValidateLatLng(getLatitude(), getLongitude()));
        // The stored bounds are widened through the GeoInfoHelper min/max helpers before
        // comparing; an invalid position on either side counts as close.
        boolean isClose = !isGeoInfoValidate || ((GeoInfoHelper.getMaxLatitude(mLatitudeEnd) > newLatitude && newLatitude >= GeoInfoHelper.getMinLatitude(mLatitudeStart))
                       && (GeoInfoHelper.getMaxLongitude(mLatitudeEnd, mLongitudeEnd) > newLongitude && newLongitude >= GeoInfoHelper.getMinLongitude(mLatitudeStart, mLongitudeStart)));
        
        if(!isClose) {
            // far away
            return 1;
        }
        
        // default
        return 0;
    }

    /**
     * Seeds the time window, day of year and date keys from the first media's time in the default
     * time zone, then its location with checkLastMedia set.
     */
    public void initRange(long newTime, float latitude, float longitude) {
        updateTimeInfo(newTime);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(newTime);
        mDayOfYear = c.get(Calendar.DAY_OF_YEAR);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so one is added to get 1 to 12.
        int month = (c.get(Calendar.MONTH) + 1);
        mDayID = year * 10000 + month * 100 + day;
        mMohthID = year * 100 + month;
        mYearID = year;
        updateLocationInfo(longitude, latitude, true);
    }
    
    /**
     * Appends newCoverList to the current cover list, or starts from a copy of it, sorts by
     * getShoeboxRank when sortBy is 2 and otherwise by time descending, and keeps the first
     * maxCoverCount; e.g. 3 existing plus 4 new with a max of 5 keeps the top 5.
     */
    public void mergeCoverMediaList(ArrayList<MediaObject> newCoverList, int maxCoverCount, int sortBy) {
        if((0 == maxCoverCount) || (null == newCoverList) || (newCoverList.size() == 0)) {
            return;
        }
        ArrayList<MediaObject> myCoverList = getCoverMediaList(null);
        if(null == myCoverList) {
            myCoverList = new ArrayList<MediaObject>(newCoverList);
        } else {
            myCoverList.addAll(newCoverList);
        }
        
        if(null != myCoverList) {
            if(sortBy == 2) {
                // sort by shoebox rank, desc
                Collections.sort(myCoverList, COMPARATOR_BY_SHOEBOX_RANK_DESC);
            } else {
                // sort by timestamp, desc
                Collections.sort(myCoverList, MediaObject.COMPARATOR_BY_TIME_DESC);
            }

            if(myCoverList.size() > maxCoverCount) {
                // Copying the subList view into a new ArrayList keeps the stored list independent
                // of the longer sorted one.
                setCoverMediaList(new ArrayList<MediaObject>(myCoverList.subList(0, maxCoverCount)));
            } else {
                setCoverMediaList(myCoverList);
            }
        }
    }
    
    // newEvent's data becomes a part of this event
    public void mergeEvent(TimelineCollection newEvent, boolean setId, boolean force) {
        // Folder ids are unioned first, so they merge even when nothing else is taken from
        // newEvent.
        if(null == newEvent) {
            return;
        }
        
        // add v_folder
        if(null != newEvent.mVfolderList) {
            for(String vFolderId : newEvent.mVfolderList) {
                addToVfolderList(vFolderId);
            }
        }
        
        boolean selfValidLatLng = GeoInfoHelper.isValidateLatLng(getLatitude(), getLongitude());
        boolean newValidLatLng = GeoInfoHelper.isValidateLatLng(newEvent.getLatitude(), newEvent.getLongitude());
        // update is true when forced or when COMPARATOR_BY_TIME_DESC sorts this cover after
        // newEvent's; it decides whether time, date keys, date name, id and cover come from
        // newEvent.
        boolean update = force || (MediaObject.COMPARATOR_BY_TIME_DESC.compare(getCoverMedia(), newEvent.getCoverMedia()) > 0);
        // Location is taken from newEvent when forced, when only newEvent has a valid location, or
        // when newEvent wins update and has a valid one; the bounds are unioned in the same step.
        if(force || (!selfValidLatLng && newValidLatLng) || (update && newValidLatLng)) {
            setLatitude(newEvent.getLatitude());
            setLongitude(newEvent.getLongitude());
            mLatitudeStart = Math.min(mLatitudeStart, newEvent.mLatitudeStart);
            mLatitudeEnd = Math.max(mLatitudeEnd, newEvent.mLatitudeEnd);
            mLongitudeStart = Math.min(mLongitudeStart, newEvent.mLongitudeStart);
            mLongitudeEnd = Math.max(mLongitudeEnd, newEvent.mLongitudeEnd);
        }
        
        // take the properties of the most recent cover image
        String id = newEvent.getId();
        if(update) {
            setTime(newEvent.getTime());
            mDayOfYear = newEvent.mDayOfYear;
            mDayID = newEvent.mDayID;
            mMohthID = newEvent.mMohthID;
            mYearID = newEvent.mYearID;
            mDateName = newEvent.mDateName;
            if(setId && (null != id)) {
                setId(id);
            }

            mCoverImage = newEvent.mCoverImage;
            mCoverMedia = newEvent.mCoverMedia;
        }
        
        // update original properties
        mTimeStart = Math.min(mTimeStart, newEvent.mTimeStart);
        mTimeEnd = Math.max(mTimeEnd, newEvent.mTimeEnd);
        // Counts are summed whatever update is, so merging the same event twice adds its counts
        // twice.
        setImageCount(getImageCount() + newEvent.getImageCount());
        setVideoCount(getVideoCount() + newEvent.getVideoCount());
        setDrmImageCount(getDrmImageCount() + newEvent.getDrmImageCount());
        setDrmVideoCount(getDrmVideoCount() + newEvent.getDrmVideoCount());
        setOnlineImageCount(getOnlineImageCount() + newEvent.getOnlineImageCount());
        setOnlineVideoCount(getOnlineVideoCount() + newEvent.getOnlineVideoCount());
        
        // Contained-type flags are ORed so the merged event reports every type either side had.
        int nTypes = getContainsMediaType();
        nTypes |= newEvent.getContainsMediaType();
        setContainsMediaType(nTypes);
        
        // The last-smart-event flag only spreads: it is set if either event had it and is never
        // cleared here.
        if(newEvent.IsLastSmartEvent()) {
            setLastSmartEvent();
        }
    }

    /**
     * Picks a SQL filter by collection type: moments read their ranges from the bundle written by
     * packageToBundle, day, month and year parse the id with Integer.valueOf (a non-numeric id
     * throws NumberFormatException), and an unknown type yields null.
     */
    private static String getCollectionFilter(final Context context, final Collection c, final boolean isCloudDB) {
        final String collectionType = c.getCollectionType();
        final String id = c.getId();
        String where = null;
        if(collectionType.equals("collection_timeline_moment")) {
            // A moment without a bundle extra, for example when packageToBundle was not called,
            // gets no filter.
            Bundle params = c.getBundleExtra();
            if(null == params && collectionType.equals("collection_timeline_moment")) {
                LOG.W(TAG, "[getCollectionFilter], c.getBundleExtra() is null");
                return null;
            }
            
            long timeStart = params.getLong("mTimeStart");
            long timeEnd= params.getLong("mTimeEnd");
            float latStart = params.getFloat("mLatitudeStart");
            float latEnd = params.getFloat("mLatitudeEnd");
            float lonStart = params.getFloat("mLongitudeStart");
            float lonEnd = params.getFloat("mLongitudeEnd");
            ArrayList<String> vList = params.getStringArrayList("mVfolderList");
            boolean lastSmartEvent = params.getBoolean("mLastSmartEvent", false);
            // For the last smart event the end is moved two hours later, e.g. an end of 11:00
            // queries up to 13:00.
            if(lastSmartEvent) {
                // add 2 hr for SmartEvent
                timeEnd += 2*60*60*1000;
            }
            where = MPDescriptions.getCollectionFilter_moment(context, vList, timeStart, timeEnd, latStart, latEnd, lonStart, lonEnd, isCloudDB);
        } else if(collectionType.equals("collection_timeline_day")) {
            where = MPDescriptions.getCollectionFilter_day(context, Integer.valueOf(id), isCloudDB);
        } else if(collectionType.equals("collection_timeline_month")) {
            where = MPDescriptions.getCollectionFilter_month(context, Integer.valueOf(id), isCloudDB);
        } else if(collectionType.equals("collection_timeline_year")) {
            where = MPDescriptions.getCollectionFilter_year(context, Integer.valueOf(id), isCloudDB);
        } else if(collectionType.equals("COLLECTION_TIMELINE_MEDIAS")) {
            // all medias
            if(!isCloudDB) {
                // exclude downloads and screenshots
                where = MPSQLDescriptions.OR(MPSQLDescriptions.getVirtualFolderSQL(context, DeviceStorageManagerEx.FOLDER_TYPE.ALL_DOWNLOAD),
                        MPSQLDescriptions.getVirtualFolderSQL(context, DeviceStorageManagerEx.FOLDER_TYPE.SCREEN_SHOT));
                // Wraps the OR of download and screenshot folders in NOT only when it is
                // non-empty; for the cloud database this branch leaves where null.
                if(!TextUtils.isEmpty(where)) {
                    where = "(NOT " + where +")";
                }
            }
        }
        else {
            LOG.W(TAG, "[getCollectionFilter], can't recognize this type: " + collectionType);
        }
        return where;
    }

    /**
     * Combines the moment filter for the current ranges with the local media-type filter for mask
     * 1023 and the timeline base condition; returns null when the media-type filter is empty.
     */
    private String getUpdateVfolderWhere_local(Context context) {
        String where = MPDescriptions.getCollectionFilter_moment(context, mVfolderList, mTimeStart, mTimeEnd, mLatitudeStart, mLatitudeEnd, mLongitudeStart, mLongitudeEnd, false);
        String mediaFilter = null;
        String mediaTypeQuery = MPSQLDescriptions.getMediaFileFilter_local(1023, null, null, null);
        if (!TextUtils.isEmpty(mediaTypeQuery)) {
            mediaFilter = MPSQLDescriptions.AND(new String[] { mediaTypeQuery, where, MPDescriptions.getTimelneBaseWhereCondition_Local(context) });
        }
        return mediaFilter;
    }

    /**
     * Returns one bundle with URI, where and args for the images, videos and files tables. Image
     * and video clauses AND the typed filter, collection filter, custom clause and base condition;
     * the files clause ORs typed image and video parts, then ANDs the shared filters and the files
     * custom clause. All three args arrays are null, so clauses carry their values inline.
     */
    public static Bundle getWhereParams(final Context context, final Collection c, final int mediaType, Bundle customWhereParams) {
        // This method uses the local database variant of the collection filter.
        final String collectionFilter = getCollectionFilter(context, c, false);

        final String baseImageFilter = MPSQLDescriptions.getImageFilter_Local(mediaType);
        final String baseVideoFilter = MPSQLDescriptions.getVideoFilter_Local(mediaType);

        String customImageWhere = (null != customWhereParams) ? customWhereParams.getString("key_custom_image_where") : null;
        String customVideoWhere = (null != customWhereParams) ? customWhereParams.getString("key_custom_video_where") : null;
        String customFilesWhere = (null != customWhereParams) ? customWhereParams.getString("key_custom_files_where") : null;

        String iWhere = null, vWhere = null, fullWhere = null, tempIWhere = null, tempVWhere = null;
        if(null != baseImageFilter && baseImageFilter.length() > 0) {
            iWhere = MPSQLDescriptions.AND(new String[]{baseImageFilter, collectionFilter, customImageWhere, MPDescriptions.getTimelneBaseWhereCondition_Local(context)});
        }
        if(null != baseVideoFilter && baseVideoFilter.length() > 0) {
            vWhere = MPSQLDescriptions.AND(new String[]{baseVideoFilter, collectionFilter, customVideoWhere, MPDescriptions.getTimelneBaseWhereCondition_Local(context)});
        }

        if(null != baseImageFilter && baseImageFilter.length() > 0) {
            // The files table holds both kinds, so media_type 1 is paired with the image filter
            // and 3 with the video filter to let one query return both.
            tempIWhere = MPSQLDescriptions.AND(new String[] {"(media_type=1)", baseImageFilter, customImageWhere});
        }
        if(null != baseVideoFilter && baseVideoFilter.length() > 0) {
            tempVWhere = MPSQLDescriptions.AND(new String[] {"(media_type=3)", baseVideoFilter, customVideoWhere});
        }
        fullWhere = MPSQLDescriptions.OR(tempIWhere, tempVWhere);
        // Shared filters are added only when at least one typed part exists; otherwise fullWhere
        // stays as OR returned it.
        if(null != fullWhere && fullWhere.length() > 0) {
            fullWhere = MPSQLDescriptions.AND(new String[]{fullWhere, collectionFilter, customFilesWhere, MPDescriptions.getTimelneBaseWhereCondition_Local(context)});
        }

        Bundle returnBundle = new Bundle();
        returnBundle.putParcelable("key_image_uri", MediaManagerStore.Images.EXTERNAL_CONTENT_URI);
        returnBundle.putString("key_image_where", iWhere);
        returnBundle.putStringArray("key_image_args", null);

        returnBundle.putParcelable("key_video_uri", MediaManagerStore.Video.EXTERNAL_CONTENT_URI);
        returnBundle.putString("key_video_where", vWhere);
        returnBundle.putStringArray("key_video_args", null);

        returnBundle.putParcelable("key_files_uri", MediaManagerStore.Files.EXTERNAL_CONTENT_URI);
        returnBundle.putString("key_files_where", fullWhere);
        returnBundle.putStringArray("key_files_args", null);

        return returnBundle;
    }
    
    /**
     * Orders timeline collections newest first by mTime, breaking ties by collection type string;
     * other collections use the base ordering. E.g. times 200 and 100 give -1, so 200 comes first.
     */
    @Override public int compareTo(final Collection c) {
        if(c instanceof TimelineCollection) {
            TimelineCollection tc = (TimelineCollection)c;
            if(mTime < tc.getTime()) {
                return 1;
            } else if (mTime > tc.getTime()) {
                return -1;
            } else {
                return getCollectionType().compareTo(tc.getCollectionType());
            }
        } else {
            return super.compareTo(c);
        }
    }

    /**
     * Adds a copy of the given media to the cover media list.
     * @param newMO
     * @param maxCoverCount
     * @param sortBy
     */
    public void updateCoverMediaList(final MediaObject newMO, final int maxCoverCount, final int sortBy) {
        // With sortBy 2 the list is re-sorted by rank and trimmed to maxCoverCount after each add.
        // Otherwise copies are appended in arrival order until maxCoverCount is reached, after
        // which a media is appended only if its date time is not older than the entry at index
        // maxCoverCount-1; that path neither sorts nor trims.
        if((null == newMO) || (0 == maxCoverCount)) {
            return;
        }

        if(sortBy == 2) {
            if(null == mCoverMediaList) {
                mCoverMediaList = new ArrayList<MediaObject>();
            }
            // check cover list
            mCoverMediaList.add(new MediaObject(newMO));
            Collections.sort(mCoverMediaList, COMPARATOR_BY_SHOEBOX_RANK_DESC);
            if(mCoverMediaList.size() > maxCoverCount) {
                // Copying the subList view into a new ArrayList keeps the stored list independent
                // of the trimmed tail.
                mCoverMediaList = new ArrayList<MediaObject>(mCoverMediaList.subList(0, maxCoverCount));
            }
        } 
        else {
            if(null == mCoverMediaList) {
                mCoverMediaList = new ArrayList<MediaObject>();
            }

            if(mCoverMediaList.size() < maxCoverCount) {
                mCoverMediaList.add(new MediaObject(newMO));
            } else { // maxCoverCount
                if(newMO.getDateTime() >= mCoverMediaList.get(maxCoverCount - 1).getDateTime()) {
                    // add to list if the input MO has a newer time
                    mCoverMediaList.add(new MediaObject(newMO));
                }
            }
        }
    }

    /**
     * ORs the storage type bits into the contained-type mask and adds 0x11 when
     * MPSQLDescriptions.isZoe accepts the favorite state and type.
     */
    public void updateContainMediaType(int storageType, int favState, int htcType) {
        // set Media type
        mContainsMediaType |= storageType;
        if(MPSQLDescriptions.isZoe(favState, htcType)) {
            mContainsMediaType |= 0x11;
        }
    }
    
    /**
     * Updates the cover media and cover image with the given media.
     * @param mo
     */
    public void updateCover(MediaObject mo, int sortBy) {
        // The first media becomes the cover; later ones replace it only if they sort ahead under
        // the rank comparator (sortBy 2) or the time-descending one. mCoverImage is rebuilt from
        // mo on every call, even when mCoverMedia is kept.
        if(null == mo) {
            return;
        }
        if(null == mCoverMedia) {
            mCoverMedia = new MediaObject(mo);
        } else {
            if(sortBy == 2) {
                if (COMPARATOR_BY_SHOEBOX_RANK_DESC.compare(mo, mCoverMedia) < 0) {
                    mCoverMedia = new MediaObject(mo);
                }
            } else {
                if (MediaObject.COMPARATOR_BY_TIME_DESC.compare(mo, mCoverMedia) < 0) {
                    mCoverMedia = new MediaObject(mo);
                }
            }
        }
        
        mCoverImage = new CoverImage(mo);
    }

    /**
     * Stores the ranges, date keys, folder list and flags in the bundle extra; getCollectionFilter
     * reads the moment fields back, so the event should be complete before this runs and before
     * queries are built.
     */
    public void packageToBundle() {
        Bundle params = new Bundle();
        params.putFloat("mLatitudeStart", mLatitudeStart);
        params.putFloat("mLatitudeEnd", mLatitudeEnd);
        params.putFloat("mLongitudeStart", mLongitudeStart);
        params.putFloat("mLongitudeEnd", mLongitudeEnd);
        params.putLong("mTimeStart", mTimeStart);
        params.putLong("mTimeEnd", mTimeEnd);
        params.putInt("mDayOfYear", mDayOfYear);
        params.putInt("mDayID", mDayID);
        params.putInt("mMohthID", mMohthID);
        params.putInt("mYearID", mYearID);
        params.putInt("mDayOfYear", mDayOfYear);
        params.putStringArrayList("mVfolderList", mVfolderList);
        params.putBoolean("isContainNullVfolder", isContainNullVfolder);
        params.putBoolean("mLastSmartEvent", mLastSmartEvent);
        setBundleExtra(params);
    }
    
    /**
     * Formats the display date for time at this event's level; the search methods match against
     * this string.
     */
    public void setDateName(Context context, long time) {
        mDateName = DateTimeManager.getEventDateString(context, time, mLevel);
    }
    
    /**
     * Creates the list on first use and ignores null, empty and duplicate ids, so ids stay unique
     * in insertion order.
     */
    public void addToVfolderList(String vFolder) {
        if(null != vFolder && vFolder.length() > 0) {
            if(null == mVfolderList) {
                mVfolderList = new ArrayList<String>();
            }
            if(!mVfolderList.contains(vFolder)) {
                mVfolderList.add(vFolder);
            }
        }
    }
    
    /**
     * Returns true at the first non-empty term found in the name case-insensitively or in the date
     * name case-sensitively; null or empty input returns false.
     */
    public boolean searchByString(String[] inputList) {
        boolean hit = false;
        // search list must be > 0
        if(null != inputList && inputList.length > 0) {
            String name = getName();
            String dateName = getDateName();
            LOG.D(TAG, "[search_String] name: " + name + ", dateName: " + dateName);
            for(String s : inputList) {
                LOG.D(TAG, "[search_String] input string: " + s);
                if(!TextUtils.isEmpty(s)) {
                    if((null != name && name.toLowerCase().contains(s.toLowerCase()))
                        || (null != dateName && dateName.contains(s))) {
                        hit = true;
                        break;
                    }
                }
            }
        } else {
            LOG.W(TAG, "[search_String] inputArray = null");
        }
        LOG.D(TAG, "[search_String] hit = " + hit);
        return hit;
    }
    
    /**
     * Matches structured dates against mDateName as formatted by setDateName for this level,
     * returning at the first SearchDate that matches; null entries are skipped.
     */
    public boolean searchByDate(SearchDate[] inputList) {
        boolean hit = false;
        if(null != inputList && inputList.length > 0) {
            // check mDateName
            String dateName = getDateName();
            if(null != dateName && dateName.length() > 0) {
                LOG.D(TAG, "[search_Date] dateName: " + dateName);
                for(SearchDate p : inputList) {
                    if(null == p) {
                        continue;
                    }
                    int day = p.getDay(), month = p.getMonth(), year = p.getYear();
                    String sdf = p.getSystemDateFormat();
                    LOG.D(TAG, "[search_Date], (y,m,d,systemFormat) = ("+year+","+month+","+day+","+sdf+")");
                    LOG.D(TAG, "[search_Date], mLevel = " + mLevel);
                    // Month level: only queries with year and month and no day are tried, by
                    // formatting the first of that month with the system month pattern and
                    // requiring an exact match.
                    if(mLevel == 2) {
                        if(year > 0 && month > 0 && day <= 0) {
                            Calendar c = Calendar.getInstance();
                            c.setTimeZone(TimeZone.getDefault());
                            // Calendar months are zero-based, hence month - 1; the day is fixed to
                            // 1.
                            c.set(year, month - 1, 1, 0, 0, 0);
                            // check search format
                            String searchedFormat = DateTimeManager.getEventDateFormat_month(sdf);
                            String searchString = DateFormat.format(searchedFormat, c.getTimeInMillis()).toString();
                            LOG.D(TAG, "[search_Date][month], search pattern = " + searchString);
                            if(mDateName.equals(searchString)) {
                                hit = true;
                                // force finish loop here
                                return hit;
                            }
                        }
                    } else if((mLevel == 1) || (mLevel == 0)){
                        // day, moment
                        ArrayList<String> sList = new ArrayList<String>();

                        // Day and moment levels build slash-separated fragments ordered like the
                        // y, M and d letters of the system format. E.g. dd/MM/yyyy with day 4,
                        // month 7 and year 2020 gives 4/07/2020, and without the year 4/07/.
                        if(month > 0) {
                            // month available, compare order of MM, dd and yyyy
                            // to set the search pattern
                            int yPos = sdf.indexOf("y");
                            int mPos = sdf.indexOf("M");
                            int dPos = sdf.indexOf("d");
                            if(day > 0) {
                                String s = "";
                                if(mPos > dPos) {
                                    s += Integer.toString(day) + "/" + getMonthTwoDigitsString(month);
                                } else {
                                    s += getMonthTwoDigitsString(month) + "/" + Integer.toString(day);
                                }
                                if(year > 0) {
                                    if(yPos > mPos) {
                                        s += "/" + Integer.toString(year);
                                    } else {
                                        s = Integer.toString(year) + "/" + s;
                                    }
                                } else {
                                    if(yPos > mPos) {
                                        s += "/";
                                    } else {
                                        s = "/" + s;
                                    }
                                }
                                sList.add(s);
                            }
                            else {
                                // search pattern of month/year
                                if(year > 0) {
                                    if(dPos > mPos && dPos < yPos) {
                                        sList.add(getMonthTwoDigitsString(month) + "/");
                                        sList.add("/" + Integer.toString(year));
                                    } else if(dPos < mPos && dPos > yPos) {
                                        sList.add(Integer.toString(year) + "/");
                                        sList.add("/" + getMonthTwoDigitsString(month));
                                    } else if(mPos > yPos) {
                                        sList.add(Integer.toString(year) + "/" + getMonthTwoDigitsString(month) + "/");
                                    } else {
                                        // mPos < yPos
                                        sList.add("/" + getMonthTwoDigitsString(month) + "/" + Integer.toString(year));
                                    }
                                } else {
                                    // not a proper query
                                    LOG.W(TAG, "[search_Date], day and year is not available, dev_user lied");
                                }
                            }
                        } else {
                            // not a proper query
                            LOG.W(TAG, "[search_Date], dev_user guarantee month is available, but he lied");
                        }

                        // Every fragment must be contained in mDateName for a hit; the first miss
                        // ends the loop and the next SearchDate is tried.
                        if(sList.size() > 0) {
                            // multi-search all matched
                            hit = true;
                            for(String s : sList) {
                                LOG.D(TAG, "[search_Date][day/moment], pattern = " + s);
                                if(hit && mDateName.contains(s)) {
                                    hit = true;
                                } else {
                                    hit = false;
                                }
                                if(!hit) {
                                    // force finish loop
                                    break;
                                }
                            }
                            
                            if(hit) {
                                return hit;
                            }
                        }
                    }
                }
            } else {
                LOG.W(TAG, "[search_Date] dateName = null");
            }
        } else {
            LOG.W(TAG, "[search_Date] inputArray = null");
        }
        return hit;
    }
    
    /**
     * Zero-pads months below 10, e.g. 7 becomes 07; days are written without padding by the
     * callers.
     */
    private static String getMonthTwoDigitsString(int month) {
        return (month < 10) ? ("0" + Integer.toString(month)) : Integer.toString(month);
    }
    
    /**
     * Appends child, creating the list on first use; null children are skipped.
     */
    public void addCollectionToSubList(Collection child) {
        if(null != child) {
            if(null == mSubCollectionList) {
                mSubCollectionList = new ArrayList<Collection>();
            }
            mSubCollectionList.add(child);
        }
    }
    
    /**
     * Replaces each non-null child with a new base Collection built from it and drops nulls, so
     * the list ends up holding plain Collection instances rather than subclasses.
     */
    public void transferSubCollection() {
        if(null != mSubCollectionList) {
            ArrayList<Collection> tmpList = new ArrayList<Collection>();
            for(Collection c : mSubCollectionList) {
                if(null != c) {
                    tmpList.add(new Collection(c));
                }
            }
            mSubCollectionList = tmpList;
        }
    }

    /**
     * Sets the list to null rather than emptying it; addToVfolderList recreates it for the next
     * id.
     */
    public void clearVfolderList() {
        mVfolderList = null;
    }
    
    /**
     * Orders media by getShoeboxRank highest first, falling back to time descending on equal
     * ranks; e.g. ranks 0.9 and 0.5 give -1, so 0.9 sorts first.
     */
    public static Comparator<MediaObject> COMPARATOR_BY_SHOEBOX_RANK_DESC = new Comparator<MediaObject>() {
        @Override
        public int compare(final MediaObject lObj, final MediaObject rObj) {
            float lRank = lObj.getShoeboxRank();
            float rRank = rObj.getShoeboxRank();
            return lRank > rRank ? -1 : (lRank < rRank ? 1 : MediaObject.COMPARATOR_BY_TIME_DESC.compare(lObj, rObj));
        }
    };
}
