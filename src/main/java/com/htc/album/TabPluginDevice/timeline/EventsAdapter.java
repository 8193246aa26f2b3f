/*
 * Lists timeline event collections at group level 0 and keeps an optional scroll-position recorder
 * in step with the data: records are reset when a load ends and dropped when an item is removed.
 * Section indexes equal row positions, and createSections supplies one date string per row.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Adapter;

import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.opensense2.album.util.DateTimeManager;

public class EventsAdapter extends TimelineAdapter{

    /**
     * Set by the owning scene through setScrollPosRecorder; while it is null, loads and removals
     * touch no scroll records.
     */
    private ITimelineScrollPosRecorder mScrollPosRecorder    = null;
    public EventsAdapter(Activity activity, Handler handler,
            int serviceType, int mediaScope, Bundle initBundle,
            CollectionManager<? extends AlbumCollection> collectionMgr) {
        super(activity, handler, serviceType, mediaScope, initBundle, collectionMgr);
        mNameUpdateListener = new TimelineDisplayNameUpdateHandler();
    }

    @Override
    public String getIdentity() {
        return "EventsAdapter";
    }

    protected String getCacheUID() {
        return "events";
    }

    public int getLevel(){
        return 0;
    }

    public void setScrollPosRecorder(ITimelineScrollPosRecorder recorder) {
        mScrollPosRecorder = recorder;
    }

    @Override
    protected void onLoadDataEnd(Integer changeCount) {
        // Records are reset before the base class finishes the load; in EventsScene a reset keeps
        // only the ids of rows visible at that moment.
        if(null != mScrollPosRecorder){
            mScrollPosRecorder.resetRecords();
        }
        super.onLoadDataEnd(changeCount);
    }

    @Override
    public void removeItem(int position) {
        // Read into a local so the null check and the call use one reference; the item's id is
        // looked up before the base removal, which may change what this position points to.
        final ITimelineScrollPosRecorder recorder = mScrollPosRecorder;
        if(null != recorder){
            TimelineCollection item = getItem(position);
            if(null != item){
                recorder.removeRecord(item.getId());
            }
        }
        super.removeItem(position);
    }

    @Override
    public void removeItem(String collectionType, String collectionID) {
        final ITimelineScrollPosRecorder recorder = mScrollPosRecorder;
        // A null id removes no record but is still passed on to the base removal.
        if(null != recorder && null != collectionID){
            recorder.removeRecord(collectionID);
        }
        super.removeItem(collectionType, collectionID);
    }

    @Override
    public int getPositionForSection(int section) {
        return section;
    }

    @Override
    public int getSectionForPosition(int position) {
        return position;
    }

    @Override
    public Object[] getSections() {
        return createSections(mContext, this);
    }

    /**
     * Builds one date string per item from the item's time. The result is null when the context or
     * adapter is null, the adapter is empty, any item is null, or any item throws (for example one
     * that is not a GalleryCollection); a partly filled array is never returned.
     */
    public static Object[] createSections(Context context, Adapter adapter) {
        Object[] ret = null;
        if (null != context && null != adapter){
            final int count = adapter.getCount();
            if (count > 0){
                ret = new String[count];
                for (int i = 0 ; i < count ; i++ )
                {
                    try{
                        final Object item = adapter.getItem(i);
                        if(null != item){
                            final GalleryCollection collection = (GalleryCollection) item;
                            ret[i] = DateTimeManager.getDateString(context, collection.getTime());
                        }else{
                            ret = null;
                            break;
                        }
                    }catch(Exception e){
                        Log.w("EventsAdapter", "[createSections]Unexpected Exception"+e.getMessage(), e.fillInStackTrace());
                        ret = null;
                        break;
                    }
                }
            }
        }
        return ret;
    }
}
