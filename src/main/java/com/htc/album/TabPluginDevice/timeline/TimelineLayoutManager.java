/*
 * Holds the grid geometry for timeline rows. Static tables give row and column counts per group
 * range (0 or 3) for portrait and landscape, and each instance caches the counts for its current
 * range and orientation. Each row maps into a flat media cache of CELL_COUNT thumbnails plus one
 * highlight slot, and the convert methods translate between flat indexes and row or cell
 * positions. The group range is persisted in the default shared preferences. The decode helper
 * uses heights reported once by the first measured row.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.opensense2.album.AlbumCommon.Constants;

public class TimelineLayoutManager 
{
    private boolean mEnableVH = false; //For grid view item rendering
    private boolean mEnableLongPressSeparator = false;
    private boolean mEnableTimeGroupingClick = false;  //For grid view item rendering
    /**
     * Key into the level tables. Only 0 and 3 are accepted by setGroupRange, and the value stays 0
     * until then.
     */
    private int GROUP_RANGE = 0;
    private int mVideoHighlightHeight = 0;
    private int mThumbnailRowHeight = 0;
    private static SparseIntArray[] LEVEL_ROWS = null;
    private static SparseIntArray[] LEVEL_COLUMNS = null;
    private static SparseIntArray LEVEL_TOTAL_COUNT = null;
    private final int HEADER_COUNT = 1;//for grid view item rendering
    /**
     * Cache slots per row: CELL_COUNT thumbnails plus one for the highlight.
     */
    public int TOTAL_CELL_COUNT = 0;
    private int ROW_COUNT = 0;
    private int COLUMN_COUNT = 0;
    public int CELL_COUNT = 0;
    // cleared once the item heights for decoding are known
    public boolean NEED_SETUP_ITEM_HEIGHT = true;
    /**
     * Uses range 0, where 1 row times 21 columns gives 21.
     */
    public static final int getMaxTimelineEventCoverListSize()
    {
        return LEVEL_TOTAL_COUNT.get(0);
    }
    static{
        // Index 0 of each table is portrait and 1 is landscape. Totals come from the portrait
        // tables only; the landscape products match, 1*21 for range 0 and 2*6 = 12 against 3*4 =
        // 12 for range 3.
        LEVEL_ROWS = new SparseIntArray[2];
        LEVEL_ROWS[0] = new SparseIntArray(2);
        LEVEL_ROWS[0].put(0, 1);
        LEVEL_ROWS[0].put(3, 3);
        LEVEL_ROWS[1] = new SparseIntArray(2);
        LEVEL_ROWS[1].put(0, 1);
        LEVEL_ROWS[1].put(3, 2);

        LEVEL_COLUMNS = new SparseIntArray[2];
        LEVEL_COLUMNS[0] = new SparseIntArray(2);
        LEVEL_COLUMNS[0].put(0, 21);
        LEVEL_COLUMNS[0].put(3, 4);
        LEVEL_COLUMNS[1] = new SparseIntArray(2);
        LEVEL_COLUMNS[1].put(0, 21);
        LEVEL_COLUMNS[1].put(3, 6);

        LEVEL_TOTAL_COUNT = new SparseIntArray(2);
        LEVEL_TOTAL_COUNT.put( 0 , ( LEVEL_ROWS[0].get(0) * LEVEL_COLUMNS[0].get(0) ));
        LEVEL_TOTAL_COUNT.put( 3 , ( LEVEL_ROWS[0].get(3) * LEVEL_COLUMNS[0].get(3) ));
    }
    public static void saveTimelineGroupRange(Context context, int group){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("KEY_TIMELINE_GROUP", group);
        editor.apply();
    }
    public static int getTimelineGroupRange(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to 11 when nothing is stored. With the feed view disabled, a stored 10 is read
        // back as 11.
        int group = pref.getInt("KEY_TIMELINE_GROUP", 11);
        if (CustFeatureItem.isDisableFeedView() == true) {
            group = (group == 10) ? 11 : group;
        }
        return group;
    }
    public void setGroupRange(final Context context, int range, boolean isFromActivity){
        if(context == null) return;
        // Any other range is ignored, leaving the counts and the stored preference unchanged.
        if(range == 0 || range == 3) {
            GROUP_RANGE = range;
            computeColumnNum(context.getResources().getConfiguration());
            // Only changes initiated from the activity are persisted.
            if(isFromActivity == true){
                saveTimelineGroupRange(context, range);
            }
            if(Constants.DEBUG)Log.d("TimelineLayoutManager","[HTCAlbum][TimelineLayoutManager][setGroupRange]: "+range);
        }
    }
    public void setEnableVHItem(boolean enable){
        mEnableVH = enable;
    }
    public void setEnableLongPressSeparator(boolean enable){
        mEnableLongPressSeparator = enable;
    }
    public void setEnableTimeGroupingClick(boolean enable){
        mEnableTimeGroupingClick = enable;
    }
    public TimelineLayoutManager(){
        //DO NOTHING HERE
    }
    public void release(){
    }
    public boolean hasVHItem(){
        return mEnableVH;
    }
    public boolean isEnableLongPressSeparator(){
        return mEnableLongPressSeparator;
    }
    public boolean isEnableTimeGroupingClick(){
        return mEnableTimeGroupingClick;
    }
    public int getHeaderCount(){
        return HEADER_COUNT;
    }
    public void onNotifyConfigurationChanged(Configuration config){
        computeColumnNum(config);
    }
    /**
     * SparseIntArray.get returns 0 for a missing key, so unknown ranges produce zero counts.
     */
    private void computeColumnNum(Configuration config){
        if(config != null){
            int key = 0;
            if(config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                key = 1;

            Integer row = (LEVEL_ROWS[key].get(GROUP_RANGE));
            Integer column = (LEVEL_COLUMNS[key].get(GROUP_RANGE));
            Integer totalCount = (LEVEL_TOTAL_COUNT.get(GROUP_RANGE));
            if(row != null && column != null && totalCount != null){
                ROW_COUNT = row;
                COLUMN_COUNT = column;
                CELL_COUNT = totalCount;
                TOTAL_CELL_COUNT = CELL_COUNT + 1;//item counter for timelineview
            }
        }
    }
    /**
     * Each getter recomputes from the configuration first, so callers with a context see counts
     * for the current orientation.
     */
    public int getRowCount(Context context){
            if(context != null){
                computeColumnNum(context.getResources().getConfiguration());
            }
            return ROW_COUNT;
    }
    public int getColumnCount(Context context){
            if(context != null){
                computeColumnNum(context.getResources().getConfiguration());
            }
            return COLUMN_COUNT;
    }
    public static int getCellCount(int groupRange){
        int count = 0;
        Integer totalCount = LEVEL_TOTAL_COUNT.get(groupRange);
        if(null != totalCount){
            count = totalCount;
        }
        return count;
    }
    public int convertToMediaCacheIndex(int position,int subIndex){
        // The sub index is clamped to CELL_COUNT. With CELL_COUNT 12 and 13 slots, position 2 with
        // sub index 5 gives 26+5 = 31, and sub index 20 gives 26+12 = 38.
        subIndex = subIndex > CELL_COUNT ? CELL_COUNT: subIndex;
        return ( (TOTAL_CELL_COUNT * position) + subIndex );
    }
    /**
     * Inverse of the mapping above: 31 / 13 gives row 2 and 31 % 13 gives sub index 5. Both return
     * -1 before any counts are computed.
     */
    public int convertToListItemIndex(int position){
        return TOTAL_CELL_COUNT == 0? -1: (position / TOTAL_CELL_COUNT);
    }
    public int convertToThumbnailIndex(int position){
        return TOTAL_CELL_COUNT == 0? -1:(position % TOTAL_CELL_COUNT);
    }
    public static String getTimelineSceneId(){
        return "EventsScene";
    }
    /**
     * Sets up the item heights used to compute the first item decode index.
     * @param videohighlightHeight is the height of highlight item
     * @param thumbnailRowHeight is the height of thumbnail row
     */
    public void setUpItemHeightForDecode(int videohighlightHeight , int thumbnailRowHeight){
        mVideoHighlightHeight = videohighlightHeight;
        mThumbnailRowHeight = thumbnailRowHeight;
        // Cleared so that rows stop reporting heights after the first one.
        NEED_SETUP_ITEM_HEIGHT = false;
    }
    /**
     * Starts at the row's first cache slot, skips the highlight, then skips each whole thumbnail
     * row whose bottom is at or above 0. Example: position 1, 13 slots, highlight 100, itemTop
     * -250, row 80, 4 columns. Start at 13; the highlight bottom is -150, giving 14; row one ends
     * at -70, giving 18; row two ends at 10, so the result is 18.
     */
    public int getFirstItemDecodeIndex(int postion, int itemTop){
        int firstItemDecodeIndex = postion*TOTAL_CELL_COUNT;
        int top = mVideoHighlightHeight + itemTop;
        if(top <= 0){
            firstItemDecodeIndex++;//for highlights
            for(int i = 0; i < ROW_COUNT; i++){
                top += mThumbnailRowHeight;
                if(top > 0)
                    break;
                firstItemDecodeIndex += COLUMN_COUNT;
            }
        }
        return firstItemDecodeIndex;
    }
}
