/*
 * Builds a DLNA media grid scene on a GridView2D and pairs it with a MediaCacheManager that pulls
 * thumbnails through this class's provider methods (getCount, getMediaAt, getCacheSetID). Item
 * clicks and scroll-state changes are not handled inside the listeners. They are posted as
 * messages 5020 and 20303 and handled later, in onMessage here or in the parent. The cache manager
 * is created in onCreateScene, paused and resumed along with the scene's lifecycle and foreground
 * calls, and released in onDestroyScene. It is null outside that window, and every use checks for
 * null. Data-set changes reset the cache index table, restart precaching from the first visible
 * row and schedule an idle scroll state.
 */
package com.htc.album.TabPluginDLNA;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.modules.util.MediaCacheManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.IMediaData;
import com.htc.sunny2.widget2d.gridview.GridView2D;
import com.htc.sunny2.widget2d.gridview.GridViewBase;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinderPrototype;

public abstract class SceneDlnaGridviewBase2D extends SceneDlnaMediaItem<GridView2D>
  implements MediaCacheManager.CacheDataProvider<GalleryMedia>, ILayoutBinderPrototype
{
  private final String LOG_TAG = SceneDlnaGridviewBase2D.class.getSimpleName();

  /**
   * -1 means no scroll state has arrived yet. The field changes only when a different state is
   * delivered through onScrollStateChanged.
   */
  protected int mScrollState = -1;
  /**
   * Created in onCreateScene and reused if the scene is created again before onDestroyScene, which
   * releases it and sets it back to null.
   */
  protected MediaCacheManager<GalleryMedia> mCacheManager = null;

  public int getOnScreenItemSize()
    {
	  return LayoutConstants.getThumbnailOnScreenItemSize();
    }
  
  public int getScanPageSize()
  {
    return LayoutConstants.GRIDVIEW_CACHE_PAGE_SIZE;
  }
  
  /**
   * Every index and decode level maps to the single cache set 121. This is the same id registered
   * with addCacheSet in onCreateScene, so the two values must change together.
   */
  public int getCacheSetID(int index, int decodeLevel)
  {
    return 121;
  }

  public int getCount()
  {
    return mAdapter != null ? mAdapter.getCount() : 0;
  }

  /**
   * Returns null, after logging, for an index outside 0 to getCount()-1 (any index when there is
   * no adapter, since the count is then 0). It also returns null for an item that is neither
   * DLNAMediumInfo nor DLNAPageInfo, so the cache side must accept null.
   */
  public GalleryMedia getMediaAt(int nIndex)
  {
    GalleryMedia returnImage = null;
    if ((nIndex >= 0) && (nIndex < getCount()))
    {
      IMediaData item = mAdapter.getItem(nIndex);
      if ((item instanceof DLNAMediumInfo))
      {
        DLNAMediumInfo dlnaMediumInfo = (DLNAMediumInfo)item;
        returnImage = dlnaMediumInfo.getGalleryMedia();
      }
      else if ((item instanceof DLNAPageInfo))
      {
        DLNAPageInfo dlnaPageInfo = (DLNAPageInfo)item;
        returnImage = dlnaPageInfo.getGalleryMedia();
      }
      else {
        Log.w(LOG_TAG, "[GridViewDLNA2D][getMediaAt][NG] item is unknown type.");
      }
    }
    else
    {
      Log.e(LOG_TAG, "[SceneDlnaGridviewBase2D][getMediaAt][NG] " + nIndex);
    }
    return returnImage;
  }

  public boolean allowParallelDecodeAt(int nIndex) {
    return false;
  }

  /**
   * Reached through message 20303, which the parent's onMessage unboxes and routes here. The view
   * listener never calls this method directly.
   */
  protected void onScrollStateChanged(int scrollState)
  {
    if (mScrollState != scrollState)
    {
      mScrollState = scrollState;
    }
  }

  protected class GridView2DScrollListener
    implements AbsListView.OnScrollListener
  {
    protected GridView2DScrollListener()
    {
    }

    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
      if (Constants.DEBUG) {
        Log.d2(SceneDlnaGridviewBase2D.this.LOG_TAG, "[GridView2DScrollListener][onScrollStateChanged][DLNAFlow]");
      }
      // Posting with zero delay puts live scroll states on the same message queue as the delayed
      // idle state from sendIDLEScrollState. A later sendIDLEScrollState removes any such pending
      // message.
      SceneDlnaGridviewBase2D.this.onPostMessage(20303, Integer.valueOf(scrollState), 0);
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
    }
  }

  private AdapterView.OnItemClickListener mOnItemSelectedListener = new AdapterView.OnItemClickListener()
  {
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
      Log.d(SceneDlnaGridviewBase2D.this.LOG_TAG, "[SceneDlnaGridviewBase2D][OnItemClickListener][onItemClick] " + position);
      // The position travels as a boxed Integer in msg.obj and is unboxed in onMessage.
      SceneDlnaGridviewBase2D.this.onPostMessage(5020, Integer.valueOf(position), 0);
    }
  };

  /**
   * Only 5020 is handled here, and it returns false after dispatching. Message 5020 therefore
   * skips the parent's check for a missing scene control or lifecycle state 7, while every other
   * message goes through it.
   */
  public boolean onMessage(Message message)
  {
    boolean bResult = false;
    switch (message.what)
    {
      case 5020:
        onItemSelected((Integer) message.obj);
        break;
      default:
        return super.onMessage(message);
    }
    return bResult;
  }

  protected abstract void onItemSelected(int paramInt);

  /**
   * Returns null, after logging, when there is no scene control or no activity. The low-quality
   * pool holds on-screen items times scan page size. For example, 20 on-screen thumbnails with a
   * page size of 3 would give a pool of 60.
   */
  public GridView2D onCreateScene()
  {
    if (Constants.DEBUG) {
      Log.d2(this.LOG_TAG, "[SceneDlnaGridviewBase2D][onCreateScene][DLNAFlow]: +++");
    }

    Activity activity = null;
    if (mSceneControl != null) {
      activity = mSceneControl.activityReference();
      if (activity != null) {
        if (mCacheManager == null) {
        	mCacheManager = new MediaCacheManager<>(activity, null, this);
        	mCacheManager.addCacheSet(121);
        	mCacheManager.setLQPoolSize(getOnScreenItemSize() * getScanPageSize());
        }

        GridView2D gridView2D = new GridView2D(activity);
        gridView2D.setLayoutBinder(this);
        gridView2D.setCacheManagerReference(mCacheManager);
        // The grid and cache manager are linked both ways: the grid reads bitmaps from the
        // manager, and the manager reports retrieved bitmaps back to the grid.
        mCacheManager.setOnBitmapRetrieverListener(gridView2D);

        gridView2D.attach(mSceneControl, this);
        gridView2D.setOnItemClickListener(mOnItemSelectedListener);
        gridView2D.setOnSizeChangedLayoutListener(new DLNAGridviewSizeChangedLayoutListener());
        if (Constants.DEBUG) {
          Log.d2(this.LOG_TAG, "[SceneDlnaGridviewBase2D][onCreateScene][DLNAFlow]: ---");
        }
        return gridView2D;
      }
    }
    Log.d2(LOG_TAG, "[SceneDlnaGridviewBase2D][onCreateScene][NG] mSceneControl = ", mSceneControl, ", activity = ", activity);
    return null;
  }

  /**
   * Detaches the view and clears its listeners first, then releases and nulls the cache manager,
   * and calls the parent teardown last.
   */
  public void onDestroyScene() {
    if (mMainView != null) {
    	mMainView.setOnSizeChangedLayoutListener(null);
    	mMainView.setOnCreateContextMenuListener(null);
    	mMainView.detach();
    	mMainView = null;
    } else {
      Log.w(LOG_TAG, "[SceneDlnaGridviewBase2D][onDestroyScene][NG] mMainView = " + mMainView);
    }

    if (mCacheManager != null) {
      mCacheManager.release();
      mCacheManager = null;
    }

    super.onDestroyScene();
  }

  /**
   * Resumes the cache only after the parent's foreground handling has run. onSendToBackground and
   * onPause mirror this by pausing the cache before calling the parent.
   */
  public void onSendToForeground(Bundle bundle) {
    super.onSendToForeground(bundle);

    if (mCacheManager != null)
      mCacheManager.resume();
  }

  public void onSendToBackground(Bundle bundle) {
    if (mCacheManager != null) {
      mCacheManager.pause();
    }
    super.onSendToBackground(bundle);
  }

  protected void onConfigMainViewLayout(Configuration config)
  {
    super.onConfigMainViewLayout(config);
    // When the orientation differs from the stored one, the grid does a full relayout with the new
    // column count. Otherwise only the column count is set.
    if (getOldOrientation() != config.orientation)
      onUpdateMainViewLayout(config, true);
    else
      onUpdateMainViewLayout(config, false);
  }

  private void onUpdateMainViewLayout(Configuration newConfig, boolean isConfigurationChanged)
  {
    GridView2D mainView = mMainView;
    if ((mainView == null) || (newConfig == null)) {
      return;
    }

    Activity activity = null;
    if (mSceneControl != null) {
      activity = mSceneControl.activityReference();
      if (activity != null) {
        int numColumn = LayoutConstants.getGridViewNumColumns(newConfig);
        if (isConfigurationChanged)
          mainView.onConfigMainViewLayout(numColumn);
        else {
          mainView.setNumColumns(numColumn);
        }
        // Keeps the current left and top padding and forces right and bottom padding to zero on
        // every layout update.
        mainView.setPadding(mainView.getPaddingLeft(), mainView.getPaddingTop(), 0, 0);

        return;
      }
    }
    Log.d2(LOG_TAG, "[SceneDlnaGridviewBase2D][onUpdateMainViewLayout][NG] mainView = ", mainView, ", mSceneControl = ", mSceneControl, ", activity = ", activity);
  }

  public void onResume()
  {
    super.onResume();
    if (mCacheManager != null)
      mCacheManager.resume();
  }

  public void onPause()
  {
    if (mCacheManager != null) {
      mCacheManager.pause();
    }
    super.onPause();
  }

  protected void trigger2DDecode()
  {
    // The instanceof test also skips the work when the cache manager is null.
    if ((mCacheManager instanceof MediaCacheManager)) {
    	MediaCacheManager<GalleryMedia> cacheMedia = (MediaCacheManager<GalleryMedia>) mCacheManager;

      if (mMainView != null) {
        int i = mMainView.getFirstVisiblePosition();
        // Precaching restarts at the first visible grid position, so thumbnails near what the user
        // sees are decoded first.
        cacheMedia.startPrecacheAt(i, false);
        if (Constants.DEBUG) {
          IMediaData data = mAdapter.getItem(i);
          DLNAMediumInfo item = null;
          if ((data != null) && ((data instanceof DLNAMediumInfo))) {
            item = (DLNAMediumInfo)data;
          }
          Log.d2(this.LOG_TAG, "[trigger2DDecode][DLNAFlow] pos = ", i, ", item = ", item != null ? item.getDisplayName() : null);
        }
      }
    }
  }

  /**
   * Scans forward from the first visible position and returns the first DLNAMediumInfo index,
   * skipping page entries. For example, items [page, page, medium] with first visible 0 give 2.
   * Returns -1 when there is no adapter, the adapter is empty, there is no visible position, or no
   * medium item lies at or after it.
   */
  protected int getDLNAOutputIndex()
  {
    int pos = -1;
    if (mAdapter != null) {
      int count = mAdapter.getCount();
      if (count > 0) {
        int VisiblePos = mMainView.getFirstVisiblePosition();
        if (-1 != VisiblePos) {
          for (int i = VisiblePos; i < count; i++) {
            Object obj = mAdapter.getItem(i);
            if ((obj != null) && ((obj instanceof DLNAMediumInfo))) {
              pos = i;
              break;
            }
          }
        }
      }
    }
    return pos;
  }

  public void notifyDataChangedAt(int nIndex)
  {
    super.notifyDataChangedAt(nIndex);
    if (mCacheManager != null) {
      // getBitmap is called for the index before refresh, and its return value is discarded.
      mCacheManager.<GalleryMedia>getBitmap(nIndex);
      mCacheManager.refresh(nIndex, false);
    }
  }

  public void notifyDataSetInvalidated() {
    super.notifyDataSetInvalidated();
    if (mCacheManager != null) {
      mCacheManager.resetIndexTable();
      trigger2DDecode();
    }
    // An idle state (0) is queued 2000 ms after the reset, replacing any pending scroll-state
    // message.
    sendIDLEScrollState(2000);
    Log.i(this.LOG_TAG, "[HTCAlbum][SceneDlnaGridview2D][notifyDataSetInvalidated][DLNAFlow]...");
  }

  public void notifyDataSetChanged() {
    super.notifyDataSetChanged();
    if (mCacheManager != null) {
      mCacheManager.resetIndexTable();
      trigger2DDecode();
    }
    sendIDLEScrollState(2000);
    Log.d2(this.LOG_TAG, "[DLNAFlow][notifyDataSetChanged]");
  }

  /**
   * Creates a new item view bound to the current activity on each call. posInCache and type are
   * not used.
   */
  public ILayoutBinder onCreateViewItem(int posInCache, int type) {
    Activity activity = mSceneControl.activityReference();
    return new DLNAGridViewItem2D(activity);
  }

  protected class DLNAGridviewSizeChangedLayoutListener
    implements GridViewBase.ISizeChangedLayoutListener
  {
    protected DLNAGridviewSizeChangedLayoutListener()
    {
    }

    public void onLayoutReady()
    {
      // Posts the idle scroll state with no delay once the grid reports its size, without the 2000
      // ms wait used after data changes.
      SceneDlnaGridviewBase2D.this.sendIDLEScrollState(0);

      if (Constants.DEBUG)
        Log.d2(SceneDlnaGridviewBase2D.this.LOG_TAG, "[DLNAGridviewSizeChangedLayoutListener][DLNAFlow]");
    }
  }
}
