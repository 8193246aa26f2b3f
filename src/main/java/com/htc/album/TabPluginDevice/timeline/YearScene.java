/*
 * Timeline scene at group level 3 whose items are collections that each hold sub-collections.
 * Thumbnails, covers and the focus item all come from those sub-collections. A tap opens either
 * the item itself or one of its sub-collections in the thumbnail scene. The scene plugs into
 * TimelineScene2D through overrides for identity strings, neighbouring scenes, adapter creation,
 * decode level and cache sizing. The next scene is GridScene only when the China Sense
 * customization is enabled; otherwise there is none.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.app.Activity;
import android.content.res.Configuration;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Animation.animationSetYear;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.helper.UserProfilingLog;
import com.htc.album.modules.collection.CoverMedia;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation;

import java.util.ArrayList;

public class YearScene extends TimelineScene2D {
    public void onBindAdapter() {
        super.onBindAdapter();
        // Each adapter bind also records one access count under the album layer profile.
        UserProfilingLog.logUserAccessCount(UserProfilingLog.PROFILE.ALBUM_LAYER, "Timeline_Year");
    }

    public ISceneAnimation onCreateSceneAnimation() {
        return new animationSetYear(mMainView);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout manager may not exist yet, so the configuration change is passed on only when
        // it does.
        if (mLayoutManager != null) {
            mLayoutManager.onNotifyConfigurationChanged(newConfig);
        }
    }

    public String sceneIdentity() {
        return "YearScene";
    }

    public String getNextScene() {
        if (CustFeatureItem.enableChinaSenseCustomization()) {
            return "GridScene";
        }
        return null;
    }

    public String getPreviousScene() {
        return "EventsScene";
    }

    public String adapterIdentity() {
        return "YearAdapter";
    }

    public int getGroupLevel() {
        return 3;
    }

    protected TimelineAdapter doCreateAdapter(Activity activity) {
        Log.d("YearScene", "[HTCAlbum][YearScene][doCreateAdapter]: ");
        return new YearAdapter(activity, getHandler(), getAdapterServiceType(), getAdapterMediaType(), mSceneBundle, getFragmentCollectionManager());
    }

    /**
     * Returns the cover of the sub-collection at idx; a missing list or an out-of-range idx gives
     * null instead of throwing.
     */
    protected CoverMedia getSubMediaAt(int idx, TimelineCollection collection) {
        CoverMedia cm = null;
        ArrayList<TimelineCollection> al_month = collection.getSubCollectionList();
        if (al_month != null) {
            if (idx >= 0 && idx < al_month.size()) {
                cm = al_month.get(idx).getCover();
            }
        }
        return cm;
    }

    /**
     * The thumbnail count is the number of sub-collections, or 0 when there is no list.
     */
    protected int getThumbnailCount(TimelineCollection collection) {
        int count = 0;
        ArrayList<TimelineCollection> al = collection.getSubCollectionList();
        if (al != null) {
            count = al.size();
        }
        return count;
    }

    protected TimelineCollection getFocusCollection(TimelineCollection collection) {
        if (collection == null) {
            return null;
        }
        ArrayList<TimelineCollection> al = collection.getSubCollectionList();
        if (al != null) {
            int totalCount = al.size();
            // Index 0 is never taken as the focus month
            for (int i = totalCount - 1; i > 0; i--) {
                TimelineCollection tc = al.get(i);
                // Both the identity test and equals are used, so a dummy type string that is a
                // different instance still matches. Example: for types [a, b, dummy], index 2 is
                // skipped and index 1 is returned.
                if (("collection_timeline_dummy" == tc.getType())
                        || "collection_timeline_dummy".equals(tc.getType())) {
                    continue;
                }
                return tc;
            }
        }
        return null;
    }

    public void onViewSelected(int previousGroup, int previousChild, int clickedViewType) {
        TimelineCollection collection = null;
        TimelineAdapter adapter = mAdapter;
        if (adapter != null) {
            TimelineCollection year_c = adapter.getItem(previousGroup);
            if (year_c != null) {
                // The group is recorded as selected even if no sub-collection is found below.
                mItemSelected = previousGroup;
                // View type 2 opens the group's own collection; any other type opens the
                // sub-collection at previousChild when it is below the list size.
                if (clickedViewType == 2) {
                    collection = year_c;
                } else {
                    ArrayList<TimelineCollection> list = year_c.getSubCollectionList();
                    if (list != null) {
                        int count = list.size();
                        if (previousChild < count) {
                            collection = list.get(previousChild);
                        }
                    }
                }
                if (collection != null) {
                    // Nothing happens when no collection was resolved.
                    gotoFragment(getBundleForNextFragment(collection), getThumbnailSceneId(), false);
                }
            }
        }
    }

    protected int getMaxBitmapPoolSize() {
        // The pool grows with the screen and the scan range; for example, 12 items on screen and a
        // scan page size of 3 give 36.
        return getOnScreenItemSize() * getScanPageSize();
    }

    protected int getMaxDecodeLevel() {
        return 3;
    }

    protected int pickerScene() {
        return 16777216;
    }

    protected int getLowThumbnailCacheSetId() {
        return 130;
    }

    protected int getHighThumbnailCacheSetId() {
        return 131;
    }
}
