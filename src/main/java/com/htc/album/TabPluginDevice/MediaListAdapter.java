/*
 * Adapts a gallery collection's media list to a grid that can be browsed by section. The item
 * count and the items come from the collection's image list, and each section is a run of items as
 * long as the grid's column count, labelled with the date of its first item. A load goes through
 * the base class hooks in order: onLoadDataBegin records the current cover path;
 * onLoadDataInBackground may ask the media scanner to index one file, blocking on mWaitLock until
 * the scan callback or onUnloadData wakes it, and then has the collection load; onLoadDataEnd
 * commits cover changes and marks the state LATEST. List-update and timeline-name callbacks become
 * messages on a main-looper handler, and a list update that arrives while the adapter is locked is
 * held in mLastListUpdatedState and replayed in onBeforeUnlock.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.SectionIndexer;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.timeline.TimelineNameRetrieveHelper;
import com.htc.album.helper.MediaProviderHelper;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.DateTimeManager;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.opensense2.album.util.MediaList;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;

import java.util.Locale;

/**
 * Besides serving items, it also maps file paths, media uris and media instances back to list
 * positions for callers that must find one item in the grid.
 */
public class MediaListAdapter extends ObserverAdapter implements SectionIndexer,
        GalleryCollection.OnImageListUpdateListener, MediaManager.onCollectionChangeListener {
    
    private static final String TAG = "MediaListAdapter";

    /**
     * Supplies the counts, items and cover for everything else here, and is released in
     * onUnloadData; most methods check it for null, but the constructor, reloadData,
     * setEnableDataCache and onLoadDataInBackground use it directly.
     */
    protected GalleryCollection mCollection = null;

    /**
     * Set to UNKNOWN at the start of every load and to LATEST once a load ends, so getLoadState
     * reports whether the latest load has finished.
     */
    protected SceneAdapter.RETRIEVER_MODE mLoadState = SceneAdapter.RETRIEVER_MODE.UNKNOWN;
    /**
     * Holds the cover's data path, not a uri, taken at load start; isCoverChanged compares it with
     * the cover's path after the load.
     */
    protected String mPrevCoverMediaUri = null;

    /**
     * Bound to the activity's main looper, so onMessage and the notifyDataSetChanged call inside
     * it run on the UI thread even when a callback fires on another thread; a message that
     * onMessage does not handle falls through to the default Handler behaviour.
     */
    protected Handler mAdapterHandler = null;
    /**
     * Built from the collection in the constructor, passed to every doLoadData call and released
     * in onUnloadData.
     */
    private CollectionManager<? extends AlbumCollection> mCollectionManager = null;
    
    /**
     * Monitor a background load waits on while the media scanner works; the scan callback and
     * onUnloadData both notify it.
     */
    final Object mWaitLock = new Object();
    /**
     * Set by checkUriInMMPBeforeLoad and read by doScanUriAndWait, which clears the flag once its
     * scan attempt is done.
     */
    private Uri mScanTargetUri = null;
    private boolean mNeedToScanUri = false;
    
    /** 10000 means no pending list update state */
    private int mLastListUpdatedState = 10000;
    /**
     * Kept so that reloadData can apply the same cache setting to the collection again before each
     * synchronous load.
     */
    private boolean mEnableDataCache = false;
    /**
     * notify, not notifyAll, wakes a single thread, which is enough because only the background
     * load in doScanUriAndWait waits on this monitor.
     */
    private MediaScannerConnection.OnScanCompletedListener mOnScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {
        @Override
        public void onScanCompleted(String path, Uri uri) {
            Log.d(TAG, "[doCheckUriAndWait] scan after path="+ path + " uri=" +uri);
            synchronized (mWaitLock) {
                mWaitLock.notify();
            }
        }
    };
    /** the section num count, to calculate the item count for each section*/
    private int mSectionNum = 0;
    /**
     * Gates both registerObserver and unregisterObserver, so the flag should hold the same value
     * for both calls.
     */
    private boolean mShouldMonitorDataChange = true;
    /**
     * the event handler to handle the display name retrieved and update event. 
     */
    private TimelineNameRetrieveHelper mTimelineNameRetrieveHelper = null;
    
    /**
     * Bridges timeline-name events to the adapter. Start and error events become messages 100071
     * and 100072, which onMessage passes to a TimelineNameRetrieveHelper. A retrieved name is
     * applied only when its id and type match the adapter's current collection.
     */
    private class CollectionDisplayNameUpdateHandler implements CollectionManager.OnTimelineNameRetrieveListener {

        @Override
        public void onTimelineNameRetrieveStart() {
            mAdapterHandler.sendEmptyMessage(100071);
        }

        @Override
        @SuppressWarnings("boxing")
        public void onTimelineNameRetrieved(int index, 
                String collectionID, String collectionType, String collectionName, String dateName, String locale) {
            try {
                if(mCollection!=null && collectionID!=null && collectionType!=null
                        && collectionID.equals(mCollection.getId()) && collectionType.equals(mCollection.getType())) {
                    mCollection.setDisplayName(collectionName);
                    mCollection.setDateDisplayName(dateName);
                    // Removing before sending collapses a burst of retrieved names into one
                    // pending 124356 message; a zero delay still goes through the queue, so the
                    // message is handled after this callback returns.
                    mAdapterHandler.removeMessages(124356);
                    mAdapterHandler.sendEmptyMessageDelayed(124356, 0);                     
                } else {
                    Log.d2(TAG, "[onTimelineNameRetrieved] isNull(collection) = ", (mCollection==null)
                            , ", collectionID = ", collectionID
                            , ", collectionType = ", collectionType
                            , ", collection.getId() = ", (mCollection==null) ? null : mCollection.getId()
                            , ", collection.getType() = ", (mCollection==null) ? null : mCollection.getType()
                            );
                }
                Log.d2(TAG, "[onTimelineNameRetrieved] index = ", index
                        , ", name = ", collectionName
                        , ", locale = ", locale
                        );
            } catch (Exception e) {
                // Failures are logged and swallowed, so a bad name event never reaches the code
                // that calls this listener.
                Log.w2(TAG, "[onTimelineNameRetrieved] e = ", e);
            }
        }

        @Override
        public void onTimelineNameRetrieveComplete() {
        }

        @Override
        public void onTimelineNameRetrieveError() {
            mAdapterHandler.sendEmptyMessage(100072);
        }
    }
    
    /**
     * The collection must not be null, because its service and media types are read before
     * anything else. setEnableDataCache has to run after mCollection is assigned, since it writes
     * the flag straight into the collection.
     */
    protected MediaListAdapter(Activity activity, Handler handler,
            GalleryCollection collection, boolean enableAutoUpdate, boolean enableDataCache) {
        super(activity, handler,collection.getSupportedServiceType(),collection.getSupportedMediaTypes());
        mCollection = collection;
        mCollectionManager = new MediaListCollectionManager(
                activity.getApplicationContext(),collection);
        // A null manager shows up in this log as null rather than as a hash code.
        Log.d2(TAG, "[MMFlow][MediaListAdapter] identity = ", this.getIdentity(), ", collectionManager = ", (mCollectionManager == null) ? null : Integer.valueOf(mCollectionManager.hashCode())
                , ", monitorOnCollectionChange = ", needMonitorOnDataChangeListener());
        if (mCollectionManager!=null) {
            mCollectionManager.setTimelineNameRetrieveListener(new CollectionDisplayNameUpdateHandler());
        }

        // The anonymous handler sends each message to onMessage first and falls back to the
        // default handling only when onMessage returns false.
        mAdapterHandler = new Handler(activity.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                
                if (onMessage(msg) == false) {
                    super.handleMessage(msg);
                }
            }
        };
        
        setEnableDataCache(enableDataCache);

        // Only with auto update does the collection call OnListUpdated, which drives the 200001
        // refresh path.
        if (enableAutoUpdate) {
            collection.setOnImageListUpdateListener(this);
        }
    }
    
    /** create bundle member variable in mDataBundle */
    public MediaListAdapter(Activity activity, Handler handler, GalleryCollection collection,
            Bundle dataBundle) {
        // Turns on auto update with the data cache off, then replaces any bundle with a fresh one
        // holding just the timeline time. The key defaults to Long.MIN_VALUE, so a missing key
        // fails the greater-than-zero test, and so do zero and negative times.
        this(activity, handler, collection, true);
        mDataBundle = new Bundle();
        if(dataBundle!=null) {
            long perspectiveTime = dataBundle.getLong("timeline_collection_time", Long.MIN_VALUE);
            if(perspectiveTime>0) {
                mDataBundle.putLong("timeline_collection_time", perspectiveTime);
            }
        }
    }

    public MediaListAdapter(Activity activity, Handler handler,
            GalleryCollection collection, boolean enableAutoUpdate) {
        this(activity,handler,collection,enableAutoUpdate,false);
        
    }
    
    public void onResume() {

    }
    
    public void onPause() {
        
    }

    /**
     * Creates the bundle on first use; the id is handed to the collection with the bundle on the
     * next doLoadData call.
     */
    public void setAwaitingMediaId(long dragMediaId) {
        if (mDataBundle == null) {
            mDataBundle = new Bundle();
        }
        mDataBundle.putLong("key_awaiting_media_id", dragMediaId);
    }

    /**
     * Uses the same lazily created bundle as setAwaitingMediaId, so both values can be pending at
     * once.
     */
    public void setAwaitingFilePath(String filePath) {
        if (mDataBundle == null) {
            mDataBundle = new Bundle();
        }
        mDataBundle.putString("key_awaiting_file_path", filePath);
    }
	/**
	 * Get the collection manager.
	 * 
	 * @return The collection manager.
	 */
    public CollectionManager<? extends AlbumCollection> getCollectionManager() {
        return mCollectionManager;
    }
    
    @Override
    public boolean onMessage(Message msg) {
        // Returns true for the message ids handled here; any other id goes to the superclass,
        // whose result is returned unchanged.
        boolean ret = true;
        switch (msg.what) {
            case 100071:
            case 100072:
                // The helper is created on the first timeline event and released in onUnloadData.
                if (mTimelineNameRetrieveHelper == null) {
                    mTimelineNameRetrieveHelper =  new TimelineNameRetrieveHelper();
                }
                mTimelineNameRetrieveHelper.handleMessage(msg, mContext);
                break;
            case 200001:
                // While the adapter is locked, the view is not refreshed. Only the newest update
                // state is kept, overwriting any earlier one, and onBeforeUnlock replays it.
                int lockState = getLockState();
                if(lockState != LOCK_PURPOSE_NONE){
                    mLastListUpdatedState = msg.arg1;
                    Log.d(TAG, "[MSG_UPDATE_LIST] adapter lock state= " + lockState+ ",lastListUpdatedState=" + mLastListUpdatedState);
                } else {
                    // The collection's cover check runs before the views are told to refresh.
                    checkCommitChange();
                    notifyDataSetChanged();
                    // Only state 10002 also calls onNotifyUpdating(false); other states refresh
                    // the data alone.
                    if (10002 == msg.arg1) {
                        onNotifyUpdating(false);
                    }
                }
                break;
            default:
                ret = super.onMessage(msg);
                break;
        }
        return ret;
    }

    @Override
    public int getCount() {
        // Any exception, including one from a null collection, gives a count of 0, so the grid
        // shows as empty instead of failing.
        int ret = 0;
        try {
            ret = mCollection.getPhotoCount();
        } catch (Exception e) {
        }
        return ret;
    }

    @Override
    public GalleryMedia getItem(int itemIndex) {
        // Returns null when the index is out of range or the lookup throws.
        GalleryMedia ret = null;
        try {
            ret = mCollection.getImageList().getMediaAt(itemIndex);
        } catch (Exception e) {
        }
        return ret;
    }
    
    /**
     * A value of 0 makes getSectionColumnNumber recompute the count from the current layout
     * configuration on its next call.
     */
    public void setSectionColumnNumber(int number) {
        mSectionNum = number;
    }
    
    private int getSectionColumnNumber() {
        // The computed value is cached and later configuration changes do not update it until
        // setSectionColumnNumber resets it.
        if(mSectionNum == 0){
            Configuration config = LayoutConstants.getConfig(mContext);
            mSectionNum = LayoutConstants.getGridViewNumColumns(config);
        }
        return mSectionNum;
    }
    
    @Override
    public Object[] getSections() {
        // Returns null when the list is empty or when any label fails; the result is never a
        // partly filled array.
        String[] ret = null;
        String[] text = null;
        int count = this.getCount();
        if (count > 0) {
            int num = getSectionColumnNumber();
            // Rounds up with division plus remainder: 25 items in 4 columns give 6 sections, whose
            // first positions are 0, 4, 8, 12, 16 and 20.
            int sections = count / num;

            if (count % num != 0) {
                sections++;
            }

            text = new String[sections];

            try {
                GalleryMedia item = null;
                int position = 0;
				// Attention: we need a coordination between getItem and
				// getPositionForSection
                for (int i = 0; i < sections; i++) {
                    // The positions come from getPositionForSection, so they are always row starts
                    // that the ceiling count keeps inside the list.
                    position = getPositionForSection(i);
                    item = this.getItem(position);
                    // Each label is the date of the sort base of the section's first item.
                    text[i] = DateTimeManager.getDateString(mContext, item.getSortBase());
                }

                ret = text;
            } catch (Exception e) {
                Log.w(TAG, "[getSections]Unexpected Exception" + e.getMessage(), e.fillInStackTrace());
            }
        }

        return ret;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        int num = getSectionColumnNumber();
        // The first item of a section is the section index times the column count: with 4 columns,
        // section 3 starts at 12.
        int ret = num * sectionIndex;
        return ret;
    }

    @Override
    public int getSectionForPosition(int position) {
        int num = getSectionColumnNumber();
        // Integer division is the inverse of getPositionForSection: with 4 columns, position 13 is
        // in section 3.
        int ret = position / num;
        return ret;
    }

    @Override
    public String getIdentity() {
        return TAG;
    }

    @Override
    public void setDataBundle(Bundle dataBundle) {
    }

    @Override
    public void onUnloadData() {
        // The waiting background load is woken first, so a scan wait does not outlast the
        // resources released below.
        synchronized(mWaitLock) {
            mWaitLock.notify();
        }
        Log.d(TAG, "[HTCAlbum][AdapterLocalPhoto][onUnloadData]: ");
        if(mTimelineNameRetrieveHelper!=null) {
            mTimelineNameRetrieveHelper.release();
        }
        // Runs before the collection and the manager are released.
        super.onUnloadData();
        if (mCollection != null) {
            mCollection.release();
        }
        if (mCollectionManager != null) {
        	mCollectionManager.release();
        }
    }

    @Override
    public void reloadData() {
        Log.d(TAG, "[HTCAlbum][AdapterLocalPhoto][reloadData]: begin...");
        super.reloadData();
        // The cache flag is applied again first; the load then runs synchronously on the calling
        // thread, unlike the background path in onLoadDataInBackground.
        mCollection.enableDataCache(mEnableDataCache);
        mCollection.doLoadData(mContext, mCollectionManager,mDataBundle);
        if(Constants.DEBUG) {
            Log.d(TAG, "[HTCAlbum][AdapterLocalPhoto][reloadData]: end...");
        }
    }

    /**
     * Get the image list.
     * 
     * @return The image list.
     */
    protected ImageManager.IImageList getImageList() {
        // Returns null when there is no collection.
        ImageManager.IImageList ret = null;
        if (mCollection != null) {
            ret = mCollection.getImageList();
        }
        return ret;
    }
    
    /**
     * Get the image list of Uber.
     * 
     * @return The image list of Uber.
     */
    public ImageManager.ImageListUber getImageListUber() {
        // Returns null when there is no collection or when its image list is not an ImageListUber.
        ImageManager.ImageListUber ret = null;
        if (mCollection != null) {
            ImageManager.IImageList ret_tmp;

            ret_tmp = mCollection.getImageList();
            if (ret_tmp instanceof ImageManager.ImageListUber) {
                ret = (ImageManager.ImageListUber) ret_tmp;
            }
        }
        return ret;
    }

	/**
	 * search a media in the lists maintained by mCollection by a uri.
	 *
	 * @param uri
	 *            the search key. A file uri or a MP uri with scheme: content,
	 *            authority: media.
	 * @return A integer indicating the position of the media in the lists, or
	 *         -1 if the search failed.
	 */
    public int queryPosByUri(Uri uri) {
        // A file uri is matched by data path. Any other uri is converted with convertURI_MPtoMMP
        // and matched on scheme, authority and media id. The first match in list order wins.
        Log.i(TAG, "[queryPosByUri]"+uri);
        if (uri == null) {
            return -1;
        }
        
        int pos = -1;
        ImageManager.IImageList imageList = getImageList();
        if (imageList == null) {
            return pos;
        }

        final int limit = imageList.getCount();
        int i;

        final String scheme = uri.getScheme();
        
		// if only filePath, we know it, compare it diretly;
        boolean isLocalUri = "file".equals(scheme); 
        
        String comparePath = null;
        if(isLocalUri){
            comparePath = uri.getPath();
        }
        
        // A file uri whose path is null goes to the uri-based branch below instead.
        if (isLocalUri && comparePath!=null) {
            int length = comparePath.length();
            
            if (length<=0){
                Log.w(TAG, "[queryPosByUri] compare path length is " + length);
                return pos;
            }
            
            String imagePath = null;
            // Picks the character just before the last dot as a cheap first test. For "/a/b.jpg",
            // length 8, the dot is at 5, so character 4 is tested. With no dot (index -2 after the
            // decrement) or a leading dot (index -1), the last character is tested instead.
            int indexComparePathLastCharBeforeDot = comparePath.lastIndexOf(".");
            indexComparePathLastCharBeforeDot -= 1;
            if (indexComparePathLastCharBeforeDot <= -1)
                indexComparePathLastCharBeforeDot = length - 1;
            
            for (i = 0; i < limit; i++) {
                GalleryMedia image = imageList.getMediaAt(i);
                if(image!=null) {
                    imagePath = image.getDataPath();
                    if (imagePath != null) {                        
                        int len = imagePath.length();
                            
                        // Only paths of equal length reach charAt, so the index chosen above is
                        // always in range for both strings.
                        if (len == length) {
							// check a single character first before the full string compare
                            if (imagePath.charAt(indexComparePathLastCharBeforeDot) 
                                    == comparePath.charAt(indexComparePathLastCharBeforeDot)) {
                                if (imagePath.equals(comparePath)) {
                                        pos = i;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } else {
			// otherwise we are not sure, try the url.
            Uri mpuri = com.htc.lib1.mediamanager.MediaManager.convertURI_MPtoMMP(uri);

            if (mpuri == null) {
                Log.w(TAG, "[queryPosByUri]can't get MMP uri " + uri);
                return pos;
            }


            final String otherScheme = mpuri.getScheme();
            final String otherAuthority = mpuri.getAuthority();
            final long otherContentId;

            // -1 marks a failed parse; parseId throws when the last path segment is missing or not
            // a number.
            long t = -1; // invalid db id
            try {
                t = ContentUris.parseId(mpuri);
            } catch (UnsupportedOperationException e) {
                Log.w(TAG, "[queryPosByUri]:" + mpuri, e);
            } catch (NumberFormatException e) {
                Log.w(TAG, "[queryPosByUri]:" + mpuri, e);
            }
            otherContentId = t;

            // Any missing part makes a reliable match impossible, so the method gives up with -1.
            if (otherScheme == null || otherAuthority == null || otherContentId == -1) {
                Log.w(TAG, "[queryPosByUri]can't get scheme/authority/contentId " + mpuri);
                return pos;
            }
            
            for (i = 0; i < limit; i++) {
                GalleryMedia image = imageList.getMediaAt(i);
                if(image==null) {
                    continue;
                }
                Uri other = image.getUri();
                if (other != null) {
                    final String thisScheme = other.getScheme();
                    final String thisAuthority = other.getAuthority();
                    // The id is read from the media item itself, not parsed from its uri.
                    final long thisContentId = image.Id();
                    if (otherScheme.equals(thisScheme)
                            && otherAuthority.equals(thisAuthority)
                            && (otherContentId == thisContentId)) {
							// we are good.
                            pos = i;
                            break;
                    }
                }
            }
        }
        return pos;
    }
    
    /**
     * search the media opened from the FileManager by a file uri, also matching
     * the related zoe video or burst shots.
     * @param uri
     * @return the position of the media in the lists, or -1 if the search failed.
     */
    public int queryPosByUriFromFileManager(Uri uri) {
        Log.i(TAG, "[queryPosByUriFromFileManager]"+uri);
    	if (uri == null) {
    		return -1;
    	}
        
        // Computed before the image list check; when there is no list the method returns -1 either
        // way.
        int pos = queryPosByUri(uri);
        ImageManager.IImageList imageList = getImageList();
        if (imageList == null) {
            return -1;
        }
        
        GalleryMedia image = null;
        int i;
        final int limit = imageList.getCount();
        boolean isLocalUri = uri.getScheme() == null ? false : uri.getScheme().equals("file");
        String comparePath = null;
        if(isLocalUri){
        	comparePath = uri.getPath();
        }
        Log.d(TAG, "[queryPosByUriFromFileManager] comparePath = "+comparePath);
        if(isLocalUri){
        	if(pos == -1){
        		String tmpComparePath = null;
                
            	// The extension test ignores case, using a fixed locale so case folding does not
            	// depend on the device language.
            	if (comparePath != null && comparePath.toLowerCase(Locale.US).endsWith(".jpg")) {
            		try {
                		tmpComparePath = comparePath.substring(0, comparePath.length() - ".jpg".length());
            		} catch (Exception e) {
            		}
            	}
            	Log.d(TAG, "[HTCAlbum][AdapterLocalPhoto][queryPosByUriFromFileManager] tmpComparePath = "+tmpComparePath);
        		if(tmpComparePath != null) {
            		for (i = 0; i < limit; i++) {
            			image = imageList.getMediaAt(i);

                        // A .jpg path matches a video with the same base name and a .mp4
                        // extension: "/x/IMG_1.jpg" becomes "/x/IMG_1", which matches
                        // "/x/IMG_1.mp4".
                        if (image != null && image.isZoe() && image.isVideo() && image.getDataPath() != null && image.getDataPath().toLowerCase(Locale.US).endsWith(".mp4")) {
                        	String imageFileName = null;
                            try {
                        		imageFileName = image.getDataPath().substring(0, image.getDataPath().length() - ".mp4".length());
                            } catch (Exception e) {
                            }
                            if (tmpComparePath.equals(imageFileName)) {
                        		pos = i;
                    			Log.d(TAG, "[HTCAlbum][AdapterLocalPhoto][queryPosByUriFromFileManager] image.getDataPath() = "+image.getDataPath());
                        		break;
                            }
                        }
                    }
        		}
        	}
        	if(pos == -1){
        		String tmpComparePath = null;
        		String fileName = null;
        		if (comparePath != null) {
        			try {
        				// lastIndexOf returns -1 when there is no slash, so the whole path is then
        				// taken as the file name.
        				fileName = comparePath.substring(comparePath.lastIndexOf('/') + 1, comparePath.length());
        			} catch (Exception e) {
        			}
        			Log.d(TAG, "[HTCAlbum][AdapterLocalPhoto][queryPosByUriFromFileManager] fileName = "+fileName);
        			try {
        				if (fileName != null && fileName.contains("_BURST")) {
        					// Keeps the path up to and including the last "_BURST":
        					// "/d/IMG_1_BURST002.jpg" becomes "/d/IMG_1_BURST". "_BURST" is
        					// checked before "_ZOE", so a name with both uses the burst prefix.
        					tmpComparePath = comparePath.substring(0, comparePath.lastIndexOf("_BURST") + "_BURST".length());
        				}else
        					if (fileName != null && fileName.contains("_ZOE")) {
        					tmpComparePath = comparePath.substring(0, comparePath.lastIndexOf("_ZOE") + "_ZOE".length());
        				}
        			} catch (Exception e) {
        			}
        		}
            	Log.d(TAG, "[HTCAlbum][AdapterLocalPhoto][queryPosByUriFromFileManager] tmpComparePath = "+tmpComparePath);
        		if(tmpComparePath != null) {
            		for (i = 0; i < limit; i++) {
        				image = imageList.getMediaAt(i);
                    	
                        // A substring match, so the first item in list order whose path contains
                        // the prefix is chosen.
                        if (image != null && image.getDataPath() != null && image.getDataPath().contains(tmpComparePath)) {
                        	Log.d(TAG, "[HTCAlbum][AdapterLocalPhoto][queryPosByUriFromFileManager] image.getDataPath() = "+image.getDataPath());
                        	pos = i;
                        	break;
                        }
                    }
        		}
        	}
        }
    	return pos;
    	
    }
    
	/**
	 * Get media index in media list.
	 * 
	 * @param item
	 *            media item to look up. If the current list holds a media with
	 *            the same id and service type, that instance is searched.
	 * @return media index. -1 if input item is null or the current list is
	 *         null.
	 */
    public int getMediaIndex(GalleryMedia item) {
    	// Returns whatever the list's binarySearch gives for the item, which relies on the list's
    	// own ordering, or -1 when there is no ImageListUber list or the item is null.
    	int mediaIndex = -1;
    			
    	ImageManager.ImageListUber list = getImageListUber();
    	
    	if (list != null && item != null) {
    		GalleryMedia mediaToQuery = item;
    		// pick the media instance held by the current list
    		if (list instanceof MediaList) {
    			// When the list holds its own instance with the same id and service type, that
    			// instance is searched instead of the one passed in.
    			mediaToQuery = ((MediaList) list).getMediaById(item.Id(), item.getServiceType());
    		}
    		if (mediaToQuery == null) {
    			mediaToQuery = item;
    		}
    		mediaIndex = list.binarySearch(mediaToQuery);
    	}
    	return mediaIndex;
    }
    
    public int getLocalMediaIndexByUri(Uri uri) {
        int pos = -1;
        // A negative parsed id returns -1 at once. Only a MediaList can resolve the id to media,
        // so for any other list the result is also -1.
        long id = MediaProviderHelper.parseId(uri);
        if (id >= 0) {
            ImageManager.ImageListUber list = getImageListUber();
            if (list != null) {
                GalleryMedia media = null;
                if (list instanceof MediaList) {
                    // service type 1: local media
                    media = ((MediaList) list).getMediaById(id, 1);
                }
                if (media != null) {
                	pos = list.binarySearch(media);
                }
            }
        }

        return pos;
    }
    
    public SceneAdapter.RETRIEVER_MODE getLoadState() {
        return mLoadState;
    }
    
    @Override
    public boolean enableBroadcastNotify() {
        return true;
    }
    
    boolean checkUriInMMPBeforeLoad(Intent intent) {
        // Resets the scan request on every call, so an earlier intent never leaves a stale target.
        mNeedToScanUri = false;
        mScanTargetUri = null;
        
        if (intent == null) {
            Log.d(TAG, "[enableCheckBeforeLoad] intent null");
            return mNeedToScanUri;
        }
        
        String action = intent.getAction();
        Uri inputUri = intent.getData();
        /** scan is needed when viewing a folder or a media provider uri */
        if (true == "com.htc.album.action.VIEW_FOLDER".equals(action)
                || true == "com.htc.album.action.VIEW_FOLDER_IN_THUMBNAIL".equals(action)) {
            if (inputUri != null) {
                /** uri can be content://media/ or file:// */
                String scheme = inputUri.getScheme();
                String authority = inputUri.getAuthority();
                if (("content".equals(scheme) && "media".equals(authority)) || "file".equals(scheme)) {
                    mScanTargetUri = inputUri;
                    mNeedToScanUri = true;
                }
            } else {
                mNeedToScanUri = true;
            }
        }else if(true == Intent.ACTION_VIEW.equals(action)){
        	      //scan MP
        	if(inputUri != null){
        		String scheme = inputUri.getScheme();
        		String authority = inputUri.getAuthority();
        		if("content".equals(scheme) && "media".equals(authority)){
        			mScanTargetUri = inputUri;
                    mNeedToScanUri = true;
        		}
        	}
        }
        
        return mNeedToScanUri;
    }
    
    /**
     * do scan before MP query 
     * @param bundle
     */
	private void doScanUriAndWait(Bundle bundle) {
		// Runs on the background load thread. It resolves one file path, checks whether the media
		// provider already has a row for it, and if not starts a scan and blocks until the
		// completion callback, onUnloadData or a 60-second timeout.
		boolean scanNeeded = false;
		String scanPath = null;
		if (mNeedToScanUri) {
			Uri targetUri = mScanTargetUri;
			final String[] projections = { "_data" };

			// With no target, the path is that of the newest image or video matching the
			// collection's own filter.
			if (targetUri == null) {
				Bundle collectionExportedBundle = null;
				boolean needToClear = false;
				if (mCollection != null) {
					collectionExportedBundle = mCollection.getExportedBundle();

					// When the collection has no exported bundle yet, one is built through the
					// manager and cleared again afterwards, so the temporary bundle does not stay
					// on the collection.
					if (collectionExportedBundle == null) {
						collectionExportedBundle = mCollection.getExportedBundle(mCollectionManager);
						needToClear = true;
					}
					if (collectionExportedBundle == null) {
						return;
					}

					if (true == needToClear) {
						mCollection.setExportedBundle(null);
					}

					String whereClause = null;
					String whereArgs[] = null;
					Bundle whereParams = collectionExportedBundle.getBundle("bkey_collection_where_params");
					if (whereParams != null) {
						whereClause = whereParams.getString("key_files_where");
						whereArgs = whereParams.getStringArray("key_files_args");
					}
					
					if (whereClause != null) {
						// The two type placeholders come first, so the collection's own arguments
						// move back by two: args {"X"} become {"1","3","X"}.
						whereClause = "media_type IN (?,?) AND " + whereClause;
					} else {
						whereClause = "media_type IN (?,?)";
					}

					// media types 1: image, 3: video
					if (whereArgs != null) {
						String tmpArgs[] = new String[whereArgs.length + 2];
						tmpArgs[0] = String.valueOf(1);
						tmpArgs[1] = String.valueOf(3);
						System.arraycopy(whereArgs, 0, tmpArgs, 2, whereArgs.length);
						whereArgs = tmpArgs;

						tmpArgs = null;
					} else {
						whereArgs = new String[] { String.valueOf(1), String.valueOf(3) };
					}
					// Sorting by date_added descending with a limit of one row returns only the
					// most recently added file.
					Cursor scanCursor = mContext.getContentResolver().query(MediaProviderHelper.EXTERNAL_NATIVE_FILE_CONTENT_URI, projections,
                            whereClause, whereArgs, "date_added DESC LIMIT 0,1");
					
					if (scanCursor != null) {
						if (scanCursor.moveToNext()) {
							scanPath = scanCursor.getString(0);
						}
						scanCursor.close();
					}
				}
				Log.d(TAG, "[doCheckUriAndWait] query MP path="+ scanPath);

			} else {

				String scheme = targetUri.getScheme();
				if ("file".equals(scheme)) {
					scanPath = targetUri.getPath();
				} else {
					try {
						// assume it is content://
						Cursor cursor = mContext.getContentResolver().query(targetUri, projections, null, null, null);
						if (cursor != null) {
							if (cursor.moveToNext()) {
								scanPath = cursor.getString(0);
							}
							cursor.close();
						}
					} catch (Exception e) {
						Log.d(TAG, "[doScanUriAndWait] Can't query _data from uri:"+targetUri);
						//use scanPath == null
					}
				}
			}

			if (scanPath != null && scanPath.length() > 0) {
				final String whereClause = "_data=?";
				final String whereArgs[] = { scanPath };
				final String[] projection = new String[] { "_id" };
                Cursor cr = MediaProviderHelper.getFileCursor(mContext, projection, whereClause,
                        whereArgs, null);
				// A null cursor or no rows means the path is not indexed yet, and that case alone
				// triggers a scan.
				if (cr == null || cr.getCount() < 1) {
					scanNeeded = true;
				}
				if (cr != null) {
					cr.close();
				}

				// scan and wait
				if (true == scanNeeded) {
					Log.d(TAG, "[doCheckUriAndWait] scan before path="+ scanPath);
					// The scan starts while the monitor is held. The completion callback must
					// acquire the same monitor to notify, and it can do so only after wait
					// releases it, so the notification cannot be missed.
					synchronized (mWaitLock) {
						com.htc.lib1.mediamanager.MediaManager.scanFile(mContext, new String[] { scanPath }, null, mOnScanCompletedListener);
						try {
							// The wait is bounded to 60000 ms; an interrupt also ends it without
							// an error, and the load then continues.
							mWaitLock.wait(60000);
						} catch (java.lang.InterruptedException e) {
						}
					}
				}
			}
			
			// Cleared after one attempt, so later loads skip the scan until
			// checkUriInMMPBeforeLoad requests it again.
			mNeedToScanUri = false;
		}
	}

    @Override
    protected void onLoadDataBegin() {
        super.onLoadDataBegin();
        // The cover path is captured after the state reset and before the new data can change the
        // cover.
        mLoadState = SceneAdapter.RETRIEVER_MODE.UNKNOWN;
        savePrevCoverMediaUri();
    }

    @Override
    protected Integer onLoadDataInBackground(Integer result) {
        try {
            // A failed scan is logged and skipped, so the collection still loads.
            doScanUriAndWait(mDataBundle);
        } catch (Exception e) {
            Log.d(TAG, "[onLoadDataInBackground] fail. skip scan");
        }
        mCollection.doLoadData(mContext, mCollectionManager, mDataBundle);
        return result;
    }

    @Override
    protected void onLoadDataEnd(Integer result) {
        // Changes are committed and the state set to LATEST before the superclass finishes the
        // load.
        checkCommitChange();
        mLoadState = SceneAdapter.RETRIEVER_MODE.LATEST;
        super.onLoadDataEnd(result);
    }

    /**
     * Call when internal caches in list are no longer used and be released.
     */
    public final void releaseListDataCache() {
        if (mCollection != null) {
            mCollection.releaseListDataCache();
        }
    }

    /**
     * Call when need to check if collection's cover is changed.
     */
    public final void checkCommitChange() {
          if (mCollection != null) {
              mCollection.checkCommitChange();
          }
    }

    /**
     * Get the collection for the adapter.
     * 
     * @return The collection for the adapter.
     */
    public GalleryCollection getCollection() {
        return mCollection;
    }

    /**
     * Check if cover is changed.
     * 
     * @return True if the collection's cover changes.<BR>
     *         False otherwise.
     */
    public boolean isCoverChanged() {
    	boolean ret = false;
    	
        // Returns false when no cover was recorded at load start or when there is no current
        // cover; otherwise it compares the two covers' data paths.
        if (mPrevCoverMediaUri != null && mCollection != null) {
            GalleryMedia newLastMedia = mCollection.getCoverGalleryMedia();
            if (newLastMedia != null) {
                String nowLastMediaUri = newLastMedia.getDataPath();
                ret = !mPrevCoverMediaUri.equals(nowLastMediaUri);
            }
        }
        return ret;
    }

    private void savePrevCoverMediaUri() {
        if (mCollection != null) {
            GalleryMedia media = mCollection.getCoverGalleryMedia();
            // A missing cover leaves the previous value in place instead of clearing it.
            if (media != null) {
                mPrevCoverMediaUri = media.getDataPath();
            }
        }
    }
    
    @Override
    public void registerObserver() {
        // Nothing is registered when monitoring is off. The collection listener is added after the
        // superclass registers and removed before it unregisters, so the two calls mirror each
        // other.
        if(needMonitorOnDataChangeListener()) {
            super.registerObserver();
            if(mCollectionManager !=null){
                mCollectionManager.registerOnCollectionChangeListener(this);
            }
        }
    }

    @Override
    public void unregisterObserver() {
        if(needMonitorOnDataChangeListener()) {
            if (mCollectionManager != null) {
                mCollectionManager.unRegisterOnCollectionChangeListener();
            }
            super.unregisterObserver();
        }
    }
    
    public void onPostAdapterMessage(int nMessageID, int arg1,int arg2, Object objData,long lParam) {
        // Does nothing without a handler; lParam is the delay in milliseconds.
        if(mAdapterHandler!= null){
            Message msg = mAdapterHandler.obtainMessage(nMessageID, arg1, arg2, objData);
            
            mAdapterHandler.sendMessageDelayed(msg, lParam);
        }
    }
    
    public void removeAdapterMessage(int nMessageID) {
        if (mAdapterHandler != null) {
            mAdapterHandler.removeMessages(nMessageID);
        }
    }

    @Override
    public void OnListUpdated(int state) {
        // Any pending 200001 message is removed first, so only the newest state is delivered, and
        // always on the main thread.
        removeAdapterMessage(200001);
        onPostAdapterMessage(200001, state, 0, null, 0);
        Log.w2(TAG, "[OnListUpdated] State = ", state);
    }

    @Override
    protected void onBeforeUnlock() {

        // 10000 means no update arrived while locked. Otherwise the held state is posted with no
        // delay and the marker is reset.
        if (mLastListUpdatedState != 10000) {
            removeAdapterMessage(200001);
            onPostAdapterMessage(200001, mLastListUpdatedState, 0, null, 0);
            mLastListUpdatedState = 10000;
        }
    }
    
    public boolean needMonitorOnDataChangeListener() {
        return mShouldMonitorDataChange;
    }
    
    public void setEnableMonitorCollectionChange(boolean enable) {
        mShouldMonitorDataChange = enable;
    }

    /**
     * Also applies the flag to the collection at once; reloadData applies the stored value again.
     */
    public void setEnableDataCache(boolean enable) {
        mEnableDataCache = enable;
        mCollection.enableDataCache(enable);
    }

    private boolean isPartialLoading() {
        // Only a MediaList reports partial loading; any other list counts as not loading.
        ImageManager.IImageList list = getImageList();
        if (null != list && list instanceof MediaList) {
            return ((MediaList)list).isPartialLoading();
        }
        return false;
    }
    
    @Override
    public boolean isLoadingInProgress() {
        // Loading counts as in progress while either the base class load or a partial list load is
        // still running.
        boolean loadDataConcurrently = super.isLoadingInProgress();
        boolean partialLoading = isPartialLoading();
        
        return (loadDataConcurrently || partialLoading) ? true: false;
    }
}
