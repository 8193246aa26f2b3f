/*
 * Loads timeline collections through the inherited CollectionManager flow and, for the year
 * grouping (group range 3), gives each year-level collection its month sub-collections.
 * onPreLoadCollectionList writes the request flags into the media-server extras and, for year
 * grouping, records month short names and the current time. notifyUpdate then sets the newest year
 * and month bound from the later of that time and the first collection's time, before handing the
 * list to the superclass. doCreateCollection passes these shared fields to makeSubCollectionList,
 * so they must be set before a level-3 collection is built. The two setters change the flags sent
 * on the next load.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.content.Context;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.helper.CollectionMaker;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.lib1.mediamanager.Collection;
import com.htc.opensense2.album.util.CalendarUtil;

import java.util.ArrayList;
import java.util.Calendar;

public class TimelineCollectionManager extends CollectionManager<TimelineCollection> {

    /**
     * Sent as KEY_BOOLEAN_RETURN_COVERLIST on every load; it starts true and changes only through
     * setIsReturnCoverList.
     */
    private boolean mIsReturnCoverList = true;
    private boolean mIsReturnCollectionSubList = false;
    /**
     * Filled only when a year-grouped load starts; otherwise it keeps its last value, or null, and
     * is passed as is to makeSubCollectionList.
     */
    private String[] mMonthShortNameMap = null;
    private long mCurrentTime = 0;
    /**
     * Set only by notifyUpdate for year grouping and 0 until then; the month comes from
     * Calendar.MONTH, so it is zero-based (January is 0, December is 11).
     */
    private int mMaxBoundYear = 0;
    private int mMaxBoundMonth = 0;

    public TimelineCollectionManager(final Context context) {
        super(context);
    }

    @Override
    protected boolean enableDataListCache() {
        return true;
    }

    @Override
    protected int getDataSourceType() {
        return 1;
    }

    @Override
    protected void onPreLoadCollectionList(final Context context, final int groupRange, final int sourceType,
                final Bundle mediaServerExtra) {

        Log.d2("TimelineCollectionManager", "[onPreLoadCollectionList] mIsReturnCoverList = ", mIsReturnCoverList,
                    ", mIsReturnCollectionSubList = ", mIsReturnCollectionSubList);

        // Both flags are read from the fields at request time, so a setter call takes effect on
        // the next load, not the current one.
        mediaServerExtra.putBoolean("KEY_BOOLEAN_RETURN_COVERLIST", mIsReturnCoverList);
        mediaServerExtra.putBoolean("KEY_BOOLEAN_ENABLE_SUBLIST", mIsReturnCollectionSubList);

        // The cover list is requested on every load regardless of mIsReturnCoverList, capped at
        // the layout's maximum event cover count, with sort order 1.
        mediaServerExtra.putBoolean("key_boolean_enable_coverlist", true);
        mediaServerExtra.putInt("key_integer_coverlist_size", TimelineLayoutManager.getMaxTimelineEventCoverListSize());
        mediaServerExtra.putInt("key_integer_coverlist_sortorder", 1);

        // group by year: month names and the current time are needed to build the sub collections
        if (3 == groupRange) {
            mMonthShortNameMap = CalendarUtil.getAllShortNameOfMonth();
            mCurrentTime = CalendarUtil.getCurrentTime();
        }
    }

    @Override
    protected void notifyUpdate(final OnCollectionListUpdateListener<TimelineCollection> listener, final int groupRange, final ArrayList<Collection> mmCollectionList, final int sourceType) {
        if (3 == groupRange) {
            long cListMaxTime = 0;
            // cListMaxTime stays 0 for a null or empty list or a null first entry, so Math.max
            // falls back to mCurrentTime.
            if (mmCollectionList != null && mmCollectionList.size() > 0) {
                Collection firstCollection = mmCollectionList.get(0);
                if (firstCollection != null) {
                    // Only the first collection's time is read, so the bound relies on the list
                    // order the media server returns.
                    cListMaxTime = firstCollection.getTime();
                }
            }
            Calendar calendar = Calendar.getInstance();
            // Example: if preload never ran and mCurrentTime is still 0, the first collection's
            // time alone decides the bound year and month.
            calendar.setTimeInMillis(Math.max(mCurrentTime, cListMaxTime));
            mMaxBoundYear = calendar.get(Calendar.YEAR);
            mMaxBoundMonth = calendar.get(Calendar.MONTH);// 0 ~ 11;
        }
        // The superclass is called for every group range, and only after the bounds are updated.
        super.notifyUpdate(listener, groupRange, mmCollectionList, sourceType);
    }

    @Override
    protected TimelineCollection doCreateCollection(final Context context, final Collection c) {
        // The cast requires CollectionMaker to return a TimelineCollection here; any other type
        // throws ClassCastException.
        TimelineCollection tlc = (TimelineCollection) CollectionMaker.makeCollection(context, c);
        // Only level-3 (year) collections get month sub-collections; all others are returned as
        // made.
        if (3 == tlc.getLevel()) {
            tlc.makeSubCollectionList(mMaxBoundYear, mMaxBoundMonth, mMonthShortNameMap);
        }
        return tlc;
    }

    public void setIsReturnCoverList(final boolean enable) {
        this.mIsReturnCoverList = enable;
    }

    public void setIsReturnSubCollectionList(final boolean enable) {
        this.mIsReturnCollectionSubList = enable;
    }

}
