/*
 * Models a timeline entry: a moment in time with a location, the calendar fields derived from it,
 * per-source media counts, and an optional list of month sub-collections for a year. Data usually
 * arrives through bindData, which copies counts and names from a backing Collection and derives
 * year, month, week and day through setRange. makeSubCollectionList then builds the twelve-slot
 * month list for a year, filling gaps with dummy months. merge folds an older copy of the same
 * entry into this one. State can be saved and restored three ways: Parcel, SharedPreferences and
 * the formatted string, and each writer must stay in field order with its reader.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.helper.CollectionMaker;
import com.htc.album.modules.collection.CoverMedia;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.lib1.mediamanager.Collection;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.CoverMediaList;
import com.htc.opensense2.album.util.GalleryMedia;

import java.util.ArrayList;
import java.util.Calendar;

public class TimelineCollection extends AlbumCollection {
    
    private static final String TAG = "TimelineCollection";
    
    /**
     * Rebuilds instances through the protected Parcel constructor, which reads the fields back in
     * the order writeToParcel wrote them.
     */
    public static final Parcelable.Creator<TimelineCollection> CREATOR = new Parcelable.Creator<TimelineCollection>() {
        @Override
        public TimelineCollection createFromParcel(Parcel in) {
            return new TimelineCollection(in);
        }

        @Override
        public TimelineCollection[] newArray(int size) {
            return new TimelineCollection[size];
        }
    };

    /*
     * true: [0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11]
     * false: [11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0]
     */
    private static boolean SUBCOLLECTIONLIST_MONTH_ORDER_ASCENDING = true;
    
    /**
     * 255.0F is also the default onLoadFromPreference falls back to when a location key is absent.
     */
    protected float  mLatitude  = 255.0F;
    protected float  mLongitude = 255.0F;
    /**
     * Stays -1 until setRange, readFrom, a parcel or a preference load sets it; year, month, week
     * and day are derived from it only in setRange.
     */
    protected long   mTimeMS    = -1;
    protected int    mYear      = -1;
    protected int    mMonth     = -1;
    protected int    mWeekOfYear =-1;
    protected int    mDayOfYear =-1;
    protected String mDisplayNameLocale = null;
    
    /**
     * Month entries in display order as built by prepareFinalMonthList; null until
     * makeSubCollectionList, a year merge or readFrom fills it.
     */
    protected ArrayList<TimelineCollection> mSubCollections = null;
    protected String mShortDisplayName = null; //stands for the short name of timeline
    
    // media counts
    protected int mLocalImageCount = -1;
    /**
     * These media counts stay -1 until bindData copies them from the backing Collection, or a
     * parcel or string restores them.
     */
    protected int mLocalVideoCount = -1;
    protected int mCloudImageCount = -1;
    protected int mCloudVideoCount = -1;
    protected int mDrmImageCount = -1;
    protected int mDrmVideoCount = -1;

    public TimelineCollection() {
        // Sets source type 1, the same value readFrom assigns again after restoring.
        mSourceType = 1;
    }

    public TimelineCollection(Context context) {
        super(context);
        mSourceType = 1;
    }

    public TimelineCollection(Context context, Collection col) {
        super(context, col);
        // Runs after the super constructor so time, location, names and counts come from col;
        // source type is left to the super class here.
        bindData(col);
    }
    
    public TimelineCollection(Context context, String type, String bucketId, String cName) {
        super(context, type, bucketId, cName);
        mSourceType = 1;
    }

    protected TimelineCollection(Parcel in) {
        // Field values come only from the parcel, so the read order in readFromParcel must match
        // writeToParcel exactly.
        readFromParcel(in);
    }

    @Override
    public void bindData(Collection col) {
        // A null collection leaves every field untouched, including those the super class would
        // bind.
        if(col != null) {
            super.bindData(col);
            // Must run before the month is read: makeSubCollectionList and doMergeYear key
            // sub-collections by the mMonth computed here.
            setRange(col.getTime(), col.getLatitude(), col.getLongitude());
            mDateDisplayName = col.getDateName();
            mDisplayNameLocale = col.getNameLocale();
            mLocalImageCount = col.getImageCount();
            mLocalVideoCount = col.getVideoCount();
            mCloudImageCount = col.getOnlineImageCount();
            mCloudVideoCount = col.getOnlineVideoCount();
            mDrmImageCount = col.getDrmImageCount();
            mDrmVideoCount = col.getDrmVideoCount();
        }
    }

    /**
     * Builds a year's month list: every month starts as a dummy, real sub-collections of the
     * backing data replace their slot, and the list is cut off at the latest month that should be
     * shown.
     */
    public void makeSubCollectionList(int maxBoundYear, int maxBoundMonth, String[] monthShortName) {
        if(monthShortName == null) {
            Log.w2(TAG, "[makeSubCollectionList] isNull(monthShortName) = " , (null == monthShortName));
            return;
        }
        // Keyed by 0-based Calendar month, so January is key 0 and December is key 11.
        SparseArray<TimelineCollection> months = new SparseArray<TimelineCollection>(11);

        // Step 1: put dummy month into month pool.
        for(int i=Calendar.JANUARY;i<=Calendar.DECEMBER;i++) {
            // monthShortName needs at least twelve entries, or this throws
            // ArrayIndexOutOfBoundsException; every dummy takes this collection's mYear.
            months.put(i, onNewDummyCollection(mYear, i, monthShortName[i]));
        }

        // Step 2: replace the dummy month which has contained photos
        int monthlyMaxValue = -1;
        // mDataCollection is dereferenced with no null check, so the backing data must already be
        // bound.
        final ArrayList<Collection> subCollectionList = mDataCollection.getSubCollectionList();
        if(subCollectionList != null && subCollectionList.size() > 0) {
            for(Collection subCollection : subCollectionList) {
                if(subCollection == null) {
                    Log.w2(TAG, "[makeSubCollectionList] subCollection is null");
                    continue;
                }
                // The cast requires the maker to return a TimelineCollection for each
                // sub-collection; its month comes from that object's own bindData time.
                TimelineCollection monthCollection = (TimelineCollection) CollectionMaker.makeCollection(mContext, subCollection);
                if (monthCollection == null) {
                    Log.w2(TAG, "[makeSubCollectionList] galleryCollection is null");
                    continue;
                }

                final int month = monthCollection.getMonth();
                // Out-of-range months are logged and dropped, and they do not raise
                // monthlyMaxValue.
                if(month >= Calendar.JANUARY && month <= Calendar.DECEMBER) {
                    monthCollection.setShortDisplayName(monthShortName[month]);
                    // If two sub-collections fall in the same month, the later one in the list
                    // wins the slot.
                    months.put(month, monthCollection); //replace dummy month with official month
                    monthlyMaxValue = Math.max(monthlyMaxValue, month);
                } else {
                    Log.w2(TAG, "[makeSubCollectionList] galleryCollection currentMonth out of range. currentMonth = " , month);
                }

                if(Constants.DEBUG) {
                    Log.d2(TAG, "[makeSubCollectionList] merge month = " , month , ", maxMonthInSubCollectionList = " , monthlyMaxValue);
                }
            }
        } else {
            Log.w2(TAG, "[makeSubCollectionList] subCollectionList = " , (subCollectionList == null) ? null:subCollectionList.size());
        }
        
        // Step 3: finalize the months array as final result
        int sz = (maxBoundYear == mYear) ? Math.max(monthlyMaxValue, maxBoundMonth) : Calendar.DECEMBER;
        // For the bound year, with maxBoundMonth 4 and real months up to 2, sz is 4 and the list
        // holds January to May; for any other year sz is 11 and all twelve months appear.
        mSubCollections = prepareFinalMonthList(sz, months);
    }
    
    /**
     * Creates a placeholder month whose type string is the marker doMergeYear checks to let a real
     * month replace it.
     */
    protected TimelineCollection onNewDummyCollection(int year, int month, String shortDisplayName) {
        // Year 2014 with month 3 gives "201403", and month 11 gives "201411"; months are 0-based,
        // so January gives "201400".
        String id = String.valueOf(year) + (month < 10 ? "0":"") + String.valueOf(month);
        TimelineCollection dummyCollection = new TimelineCollection(mContext, 
                "collection_timeline_dummy", id, shortDisplayName);
        dummyCollection.setYear(year);
        dummyCollection.setMonth(month);
        dummyCollection.setShortDisplayName(shortDisplayName);
        return dummyCollection;
    }
    
    public ArrayList<TimelineCollection> getSubCollectionList() {
        return mSubCollections;
    }
    
    public void setShortDisplayName(String string) {
        mShortDisplayName = string;
    }
    
    public String getShortDisplayName() {
        return mShortDisplayName;
    }
    
    public void setMonth(int month) {
        mMonth = month;
    }
    
    public void setYear(int year) {
        mYear = year;
    }

    /**
     * Uses Calendar.getInstance(), so the derived year, month, week and day follow the device's
     * default time zone and locale; a time in mid-March yields mMonth 2.
     */
    public void setRange(long time, float lat, float lng) {
        mTimeMS = time;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH);
        mWeekOfYear = cal.get(Calendar.WEEK_OF_YEAR);
        mDayOfYear = cal.get(Calendar.DAY_OF_YEAR);
        mLatitude = lat;
        mLongitude = lng;
    }

    @Override
    public long getTime() {
        return mTimeMS;
    }
    
    public int getMonth() {
        return mMonth;
    }

    @Override
    public String getDisplayName() {
        // A non-empty explicit name wins; otherwise the date name stands in as the display name.
        return (mDisplayName != null && !mDisplayName.equals("")) ? super.getDisplayName() : mDateDisplayName;
    }
    
    @Override
    public String getDateDisplayName() {
        // Returns the date name only when an explicit name exists, so the date is not shown twice
        // when it is already used as the display name.
        return (mDisplayName != null && !mDisplayName.equals("")) ? mDateDisplayName : null;
    }

    @Override
    public boolean supportPhysicalManagement() {
        return false;
    }

    @Override
    public int compareTo(GalleryCollection another) {
        if (another instanceof TimelineCollection) {
            TimelineCollection c = (TimelineCollection) another;
            // Newer entries sort first: with mTimeMS 100 against 200 this returns 1, placing this
            // one after; equal times fall back to comparing type strings.
            return (mTimeMS < c.getTime()) ? 1 : (mTimeMS > c.getTime()) ? -1 : mType
                            .compareTo(c.getType());
        } else {
            // Ordering against other collection kinds is left to the super class.
            return super.compareTo(another);
        }
    }

    @Override
    public void readFrom(boolean upgradeVersion, int newVer, int oldVer, String string) throws Exception {
        int index = 0;
        // Entries are consumed in exactly the order toFormatedString appends them, with the super
        // class's block first.
        ArrayList<String> arrayList = removeAllHeader(string);
        if(arrayList != null) {
            super.readFrom(upgradeVersion, newVer, oldVer, arrayList.get(index++));
            // On a version upgrade only the super part is restored, and the fields below keep
            // their current values.
            if(upgradeVersion == false) {
                // Each parse throws on a malformed entry, and that exception propagates to the
                // caller through the declared throws.
                mTimeMS  = Long.parseLong(arrayList.get(index++));
                mLatitude  = Float.parseFloat(arrayList.get(index++));
                mLongitude  = Float.parseFloat(arrayList.get(index++));
                mDateDisplayName = arrayList.get(index++);
                mYear = Integer.parseInt(arrayList.get(index++));
                mMonth = Integer.parseInt(arrayList.get(index++));
                mWeekOfYear = Integer.parseInt(arrayList.get(index++));
                mDayOfYear = Integer.parseInt(arrayList.get(index++));
                mDisplayNameLocale = arrayList.get(index++);
                mShortDisplayName = arrayList.get(index++);
                mLocalImageCount = Integer.parseInt(arrayList.get(index++));
                mLocalVideoCount = Integer.parseInt(arrayList.get(index++));
                mCloudImageCount = Integer.parseInt(arrayList.get(index++));
                mCloudVideoCount = Integer.parseInt(arrayList.get(index++));
                mDrmImageCount = Integer.parseInt(arrayList.get(index++));
                mDrmVideoCount = Integer.parseInt(arrayList.get(index++));
                
                //restore mCoverList
                if(arrayList.get(index) != null && arrayList.get(index).length() > 0) {
                    // A non-empty entry holds the cover count, followed by that many cover
                    // strings.
                    int sz = Integer.parseInt(arrayList.get(index++));
                    
                    if(mCoverList == null) {
                        // Restored covers are appended to any existing list rather than replacing
                        // it.
                        mCoverList = new CoverMediaList(this);
                    }
                    for(int i=0;i<sz;i++) {
                        CoverMedia cm = new CoverMedia(this);
                        cm.readFrom(upgradeVersion, newVer, oldVer, arrayList.get(index++));
                        mCoverList.appendMedia(cm);
                    }
                } else {
                    // An empty entry is the placeholder toFormatedString writes for a null list,
                    // and it is skipped here.
                    index++;
                }
                
                //restore mSubCollections
                if(arrayList.get(index) != null && arrayList.get(index).length() > 0) {
                    int sz = Integer.parseInt(arrayList.get(index++));
                    
                    if(mSubCollections == null) {
                        mSubCollections = new ArrayList<TimelineCollection>(sz);
                    }
                    for(int i=0;i<sz;i++) {
                        // Each child gets this collection's context and is restored recursively
                        // from its own nested string.
                        TimelineCollection col = new TimelineCollection(mContext);
                        col.readFrom(upgradeVersion, newVer, oldVer, arrayList.get(index++));
                        mSubCollections.add(col);
                    }
                } else {
                    index++;
                }
            }
            // Source type is reset to 1 whether or not the upgrade path skipped the field restore.
            mSourceType = 1;
        }
    }

    @Override
    public void clone(GalleryCollection other) {
        super.clone(other);
        // Timeline fields are copied only from another TimelineCollection; any other kind gets
        // just the super class copy.
        if (other instanceof TimelineCollection) {
            TimelineCollection object = (TimelineCollection) other;
            mTimeMS = object.mTimeMS;
            mLatitude = object.mLatitude;
            mLongitude = object.mLongitude;
            mDateDisplayName = object.mDateDisplayName;
            mYear = object.mYear;
            mMonth = object.mMonth;
            mWeekOfYear = object.mWeekOfYear;
            mDayOfYear = object.mDayOfYear;
            mShortDisplayName = object.mShortDisplayName;
            mLocalImageCount = object.mLocalImageCount;
            mLocalVideoCount = object.mLocalVideoCount;
            mCloudImageCount = object.mCloudImageCount;
            mCloudVideoCount = object.mCloudVideoCount;
            mDrmImageCount = object.mDrmImageCount;
            mDrmVideoCount = object.mDrmVideoCount;
            
            if(object.mSubCollections != null) {
                // A new list is built, but its elements are the same TimelineCollection objects as
                // in the source list.
                mSubCollections = new ArrayList<TimelineCollection>(object.mSubCollections);
            }
        }
    }

    @Override
    protected void onSaveToPerference(SharedPreferences.Editor editor) {
        // Only time, location and date name are stored in preferences; counts, calendar fields and
        // sub-collections are not.
        super.onSaveToPerference(editor);
        editor.putLong("collection_time", mTimeMS);
        editor.putFloat("location_latitude", mLatitude);
        editor.putFloat("location_longitude", mLongitude);
        editor.putString("date_display_name", mDateDisplayName);
    }

    @Override
    protected void onLoadFromPreference(SharedPreferences aPref) {
        super.onLoadFromPreference(aPref);
        // Absent keys fall back to -1, 255.0F and an empty date name, matching the field defaults
        // except for the name.
        mTimeMS = aPref.getLong("collection_time", -1);
        mLatitude = aPref.getFloat("location_latitude", 255.0F);
        mLongitude = aPref.getFloat("location_longitude", 255.0F);
        mDateDisplayName = aPref.getString("date_display_name", "");
    }

    @Override
    public void readFromParcel(Parcel in) {
        // Reads the super class fields first, matching writeToParcel; the locale name, cover list
        // and sub-collections are not carried in the parcel.
        super.readFromParcel(in);
        mTimeMS = in.readLong();
        mLatitude = in.readFloat();
        mLongitude = in.readFloat();
        mDateDisplayName = in.readString();
        mYear = in.readInt();
        mMonth = in.readInt();
        mWeekOfYear = in.readInt();
        mDayOfYear = in.readInt();
        mShortDisplayName = in.readString();
        mLocalImageCount = in.readInt();
        mLocalVideoCount = in.readInt();
        mCloudImageCount = in.readInt();
        mCloudVideoCount = in.readInt();
        mDrmImageCount = in.readInt();
        mDrmVideoCount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mTimeMS);
        dest.writeFloat(mLatitude);
        dest.writeFloat(mLongitude);
        dest.writeString(mDateDisplayName);
        dest.writeInt(mYear);
        dest.writeInt(mMonth);
        dest.writeInt(mWeekOfYear);
        dest.writeInt(mDayOfYear);
        dest.writeString(mShortDisplayName);
        dest.writeInt(mLocalImageCount);
        dest.writeInt(mLocalVideoCount);
        dest.writeInt(mCloudImageCount);
        dest.writeInt(mCloudVideoCount);
        dest.writeInt(mDrmImageCount);
        dest.writeInt(mDrmVideoCount);
    }

    @Override
    public String toFormatedString() {
        // Each field becomes one entry, nested covers and sub-collections become nested strings,
        // and capAllHeader joins them for readFrom to split.
        ArrayList<String> string = new ArrayList<String>();
        string.add(super.toFormatedString());
        
        string.add(String.valueOf(mTimeMS));
        string.add(String.valueOf(mLatitude));
        string.add(String.valueOf(mLongitude));
        string.add(mDateDisplayName);
        string.add(String.valueOf(mYear));
        string.add(String.valueOf(mMonth));
        string.add(String.valueOf(mWeekOfYear));
        string.add(String.valueOf(mDayOfYear));
        string.add(mDisplayNameLocale);
        string.add(mShortDisplayName);
        string.add(String.valueOf(mLocalImageCount));
        string.add(String.valueOf(mLocalVideoCount));
        string.add(String.valueOf(mCloudImageCount));
        string.add(String.valueOf(mCloudVideoCount));
        string.add(String.valueOf(mDrmImageCount));
        string.add(String.valueOf(mDrmVideoCount));
        
        if(mCoverList != null) {
            // limit the stored covers to the cell count of the current level
            int originSize = mCoverList.getCount();
            int maxSize = TimelineLayoutManager.getCellCount(getLevel());
            // A limit of 0 means no cap: with 10 covers a limit of 4 writes 4, while a limit of 0
            // writes all 10.
            int realSize = (maxSize == 0 || maxSize > originSize) ? originSize:maxSize;
            string.add(String.valueOf(realSize));
            for(int i=0;i<realSize;i++) {
                CoverMedia cm = mCoverList.getMediaAt(i);
                if(cm != null) {
                    string.add(cm.toFormatedString());
                } else {
                    // A null cover keeps its position in the list as a null entry, so the count
                    // still matches the entries written.
                    string.add(null);
                }
            }
        } else {
            string.add("");
        }
        
        if(mSubCollections != null) {
            int originSize = mSubCollections.size();
            int realSize = originSize;
            // Sub-collections are written in full, with no cap, each as a recursive formatted
            // string.
            string.add(String.valueOf(realSize));
            for(int i=0;i<realSize;i++) {
                TimelineCollection subCollection = mSubCollections.get(i);
                if(subCollection != null) {
                    string.add(subCollection.toFormatedString());
                } else {
                    // A null child is kept as an empty entry so later entries stay aligned with
                    // the count.
                    string.add("");
                }
            }
        } else {
            string.add("");
        }
        
        // The returned string is the input readFrom expects.
        return capAllHeader(string);
    }

    @Override
    public void merge(GalleryCollection oldCollection) {
        // Folds an older copy of the same entry into this one; a null argument changes nothing.
        if(oldCollection == null) {
            return;
        }
        
        //keep the biggest photo count value
        if (oldCollection.getPhotoCount() > mPhotoCnt) {
            // The photo count never drops in a merge; the larger of the two values is kept.
            setPhotoCount(oldCollection.getPhotoCount());
        }
        
        // Level 3 merges month lists and level 0 merges event covers; the cast requires the old
        // collection to be a TimelineCollection, and other levels are only logged.
        if(3 == getLevel()) {
            doMergeYear((TimelineCollection) oldCollection);
        } else if (getLevel() == 0) {
            doMergeEvent((TimelineCollection) oldCollection);
        } else {
            Log.w2(TAG, "[PartialLoadFlow][doMerge] merge undefine");
        }
    }
    
    private void doMergeEvent(TimelineCollection oldCollection) {
        if(oldCollection == null) {
            Log.w2(TAG, "\t[PartialLoadFlow][doMergeEvent] oldCollection is null.");
            return;
        }
        
        // mCoverMedia
        CoverMedia cm = mCoverMedia;
        CoverMedia oldCm = oldCollection.getCover();
        // The cover is replaced only when getLatestCover picks the old one.
        CoverMedia result = getLatestCover(cm, oldCm);
        if(result != cm) {
            setCover(result); // mCoverMedia
        }
        
        // mCoverList
        CoverMediaList list = getCoverList();
        CoverMediaList oldList = oldCollection.getCoverList();
        if(oldList != null) {
            if(list == null) {
                // With no list of its own, this collection takes the old list object itself, so
                // the two share it.
                mCoverList = oldList;
            } else {
                // Old covers are cloned first and the current non-null covers appended, so the old
                // list is not modified by the sort.
                CoverMediaList finalList = oldList.clone();
                int sz = list.getCount();
                for(int i=0;i<sz;i++) {
                    GalleryMedia media = list.getMediaAt(i);
                    if(media != null) {
                        finalList.appendMedia(media);
                    }
                }
                finalList.sort();
                sz = finalList.getCount();
                int maxSize = TimelineLayoutManager.getMaxTimelineEventCoverListSize();
                if(sz > maxSize) {
                    // Keeps at most the maximum event cover count after sorting; for example, 12
                    // merged covers with a maximum of 9 leaves 9.
                    mCoverList = finalList.clone(maxSize);
                } else {
                    mCoverList = finalList;
                }
            }
        }
    }
    
    private void doMergeYear(TimelineCollection oldCollection) {
        if(oldCollection == null) {
            Log.w2(TAG, "\t[PartialLoadFlow][doMergeYear] oldCollection is null.");
            return;
        }
        
        ArrayList<TimelineCollection> list = getSubCollectionList();
        ArrayList<TimelineCollection> oldList = oldCollection.getSubCollectionList();
        if(oldList != null) {
            if(list == null) {
                // With no list of its own, this collection adopts the old list object itself.
                mSubCollections = oldList;
            } else {
                int sz = oldList.size();
                SparseArray<TimelineCollection> months = new SparseArray<TimelineCollection>(sz);
                int maxValue = -1;
                
                // The current month entries are pooled first, so they take priority over old ones
                // for the same month.
                for(TimelineCollection col:list) {
                    int month = col == null ? -1:col.getMonth();
                    if(month >= Calendar.JANUARY && Calendar.DECEMBER >= month) {
                        months.put(month, col);
                        maxValue = Math.max(maxValue, month);
                    } else {
                        Log.w2(TAG, "\t[PartialLoadFlow][doMergeYear] newSubCollection  = " , col == null ? null:col.getMonth());                        
                    }
                }
                
                for(TimelineCollection col:oldList) {
                    if(col == null) {
                        Log.w(TAG, "\t[PartialLoadFlow][doMergeYear] oldSubCollection  = null");
                        continue;
                    }
                    
                    int month = col.getMonth();
                    if(month >= Calendar.JANUARY && Calendar.DECEMBER >= month) {
                        TimelineCollection poolCollection = months.get(month);
                        // An old month fills an empty slot or replaces a dummy; maxValue grows so
                        // that month stays inside the final list.
                        if(poolCollection == null || "collection_timeline_dummy".equals(poolCollection.getType())) {
                            // just put old value to the final month list
                            months.put(month, col);
                            maxValue = Math.max(maxValue, month);
                        } else {
                            // merge old value to new value's month list
                            final CoverMedia cm = poolCollection.getCover();
                            // When both sides hold a real month, only the cover is merged; the
                            // rest of the old month is dropped.
                            final CoverMedia oldCm = col.getCover();
                            final CoverMedia result = getLatestCover(cm, oldCm);
                            if(result != cm) {
                                poolCollection.setCover(result);
                            }
                            if(Constants.DEBUG) {
                                Log.w2(TAG, "\t[PartialLoadFlow][doMergeYear] merge  = " , poolCollection.getDisplayName());
                            }
                        }
                    } else {
                        Log.w2(TAG, "\t[PartialLoadFlow][doMergeYear] oldSubCollection  = " , col.getMonth());
                    }
                }
                // If the current list reaches month 4 and an old real month 7 exists, maxValue is
                // 7 and the list spans January to August, skipping any month that has no entry.
                mSubCollections = prepareFinalMonthList(maxValue, months);
            }
        }
    }
    
    @Override
    public int getLocalImageCount() {
        return mLocalImageCount;
    }
    
    @Override
    public int getLocalVideoCount() {
        return mLocalVideoCount;
    }
    
    @Override
    public int getCloudImageCount() {
        return mCloudImageCount;
    }
    
    @Override
    public int getCloudVideoCount() {
        return mCloudVideoCount;
    }
    
    @Override
    public int getDrmImageCount() {
        return mDrmImageCount;
    }
    
    @Override
    public int getDrmVideoCount() {
        return mDrmVideoCount;
    }
    
    /**
     * Walks month keys 0 through sz inclusive and collects the ones present; an sz of -1 yields an
     * empty list.
     */
    private ArrayList<TimelineCollection> prepareFinalMonthList(int sz, SparseArray<TimelineCollection> months) {
        // Capacity is only a hint; a negative sz is clamped to 0 so the ArrayList constructor does
        // not throw.
        ArrayList<TimelineCollection> list = new ArrayList<TimelineCollection>(Math.max(sz, 0));
        TimelineCollection col = null;
        
        if(SUBCOLLECTIONLIST_MONTH_ORDER_ASCENDING) {
            for(int i=0;i<=sz;i++) {
                col = months.get(i);
                
                if(col != null) {
                    list.add(col);
                }
            }
        } else {
            // The descending branch runs only when the static order flag is false, listing the
            // latest month first.
            for(int i=sz;i>=0;i--) {
                col = months.get(i);
                
                if(col != null) {
                    list.add(col);
                }
            }
        }
        
        return list;
    }
}
