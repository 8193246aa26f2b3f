/*
 * Keeps the list of DLNA media and page entries shown by a grid or fullscreen scene and drives
 * their thumbnail and full-image downloads. onLoadData links a ServiceManagerDLNA and an
 * ImageProvider to mHandlerData and starts the service. Their results come back as messages that
 * onMessage routes to handlers; these update the list entries, set display sizes and notify the
 * scene. setScrollState turns scrolling into download requests. onUnloadData nulls both
 * collaborators, so most public methods check them first. The UI handler given to the service
 * manager is whatever setHandler stored before onLoadData ran.
 */
package com.htc.album.TabPluginDLNA;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.R;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.cache.CacheManager;
import com.htc.sunny2.IMediaData;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;
import com.htc.sunny2.frameworks.base.interfaces.IMessengerHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AdapterDlnaMediumItem extends SceneAdapter implements IMessengerHost {

    /**
     * Default screen sides, replaced by getDisplayDimension from the constructor. Being static,
     * they are shared by every instance. The long side is the target size when setImageSize scales
     * a thumbnail for a non-grid scene.
     */
    static private int SCREEN_SHORT_SIDE_LENGTH = 600;
    static private int SCREEN_LONG_SIDE_LENGTH = 1024;
    
    /**
     * Set by refreshSinglePhoto so that the next matching onSyncPhotoComplete is applied even when
     * the same full image is already ready. That method clears it.
     */
    private boolean bRefreshSinglePhoto = false;
    
    /**
     * Compared against the hashCode of SceneDlnaGridview2D or SceneDlnaFullscreen to choose
     * download and sizing behaviour.
     */
    protected int mSceneType = 0;
    protected ServiceManagerDLNA mServiceManager = null;
    protected ImageProvider mImageProvider = null;
    /**
     * Holds DLNAMediumInfo entries and DLNAPageInfo navigation entries. syncListItem replaces its
     * contents in place rather than swapping the reference.
     */
    protected List mList = Collections.synchronizedList(new ArrayList());
    protected Handler mHandlerUI = null;

    

    /**
     * The no-argument Handler binds to the looper of the constructing thread. The service manager,
     * the image provider and onPostMessage all deliver here, and every message is routed into
     * onMessage.
     */
    private Handler mHandlerData = new Handler() {
        public void handleMessage(android.os.Message msg) {
            onMessage(msg);
        };
    };

    public AdapterDlnaMediumItem(Activity activity) {
        super(activity);
        mServiceManager = new ServiceManagerDLNA(activity.getApplicationContext());
        getDisplayDimension();
    }
    
    @Override
    public String getIdentity() {
    	return "AdapterDlnaMediumItem";
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public IMediaData getItem(int itemIndex) {
        // Returns null for an index outside 0..size-1 instead of throwing.
        IMediaData item = null;
        if (mList != null) {
            int listSize = mList.size();
            // if the item index is valid
            if ((itemIndex >= 0) && (itemIndex < listSize)) {
                item = (IMediaData) mList.get(itemIndex);
            }
            else {
                if (Constants.DEBUG) {
                    Log.d("AdapterDlnaMediumItem", "[getItem]:"+itemIndex);
                }
            }
        }
        
        return item;
    }
    
    /**
     * The loop does not stop at a match, so the last entry with the ID wins. A null ID, or no
     * match at all, also returns 0, which looks the same as a match at index 0.
     */
    public int getItemIndex(String contentId) {
    	int index = 0;
    	if((contentId == null) || (mList == null)) {
            return index; // error
        }
        
        int listSize = mList.size();
        for(int mediaIndex = 0; mediaIndex < listSize; mediaIndex++){
        	IMediaData item = (IMediaData) mList.get(mediaIndex);
        	if(item == null){
        		continue;
        	}
        	if(item instanceof DLNAMediumInfo){
        		DLNAMediumInfo itemInfo = (DLNAMediumInfo)item;
        		if(contentId.equals(itemInfo.mID)){
        			index = mediaIndex;
        		}
        	}
        }
        return index;
    }

    public void setSceneType(int nSceneType) {
        mSceneType = nSceneType;
    }

    /**
     * Stops at the first null or DLNAPageInfo entry, so entries after it keep their old setting.
     * Every other entry is cast to DLNAMediumInfo.
     */
    public void setSceneQuality(boolean bThumbOnly) {
        Object object;
        int nIndex = 0;
        int nCount = mList.size();
        for (; nCount > nIndex; nIndex++) {
            if ((object = mList.get(nIndex)) == null) {
                break;
            }
            if (object instanceof DLNAPageInfo) {
                break;
            }
            ((DLNAMediumInfo)object).setThumbnailOnly(bThumbOnly);
        }
    }

    @Override
    public void onLoadData() {
    	// The registration ID comes from the hash of the hosting context.
    	mServiceManager.setRegisterID(mContext.hashCode());
	    mServiceManager.setRegisterName(getClass().getSimpleName());
    	Log.d("AdapterDlnaMediumItem", "[AdapterDlnaMediumItem][onLoadData][EnterProcessing]");
        Log.d("AdapterDlnaMediumItem", "[HTCAlbum][AdapterDlnaMediumItem][onLoadData]: begin...");

        Context context = mContext.getApplicationContext();
      
        // Browsing starts automatically once the service connection is made.
        mServiceManager.enableBrowseSyncOnServiceConnected();
        mServiceManager.setDataHandler(mHandlerData);
        mServiceManager.setUIHandler(mHandlerUI);

        mImageProvider = new ImageProvider();
        mImageProvider.Initialize(context, true, CacheManager.getMaxListViewMemBuffer(context));
        mImageProvider.setDataHandler(mHandlerData);
		// The download buffer is 28 in portrait and 20 otherwise. setScrollState also uses it as
		// the grid window length when no visible count is given.
		int nOrientation = mContext.getResources().getConfiguration().orientation;
		if(Configuration.ORIENTATION_PORTRAIT == nOrientation){
			mImageProvider.setMaxDownloadBuffer(28);
		}else{
			mImageProvider.setMaxDownloadBuffer(20);
		}
        
        // Both arguments are ignored by syncBackgroundService.
        syncBackgroundService(null,null);
        
        Log.d("AdapterDlnaMediumItem", "[HTCAlbum][AdapterDlnaMediumItem][onLoadData]: end...");
    }
    
    @Override
    public void onUnloadData() {
        Log.d("AdapterDlnaMediumItem", "[HTCAlbum][AdapterDlnaMediumItem][onUnloadData]: begin...");

        // After this the service is stopped and destroyed and both collaborators are null. Methods
        // that check for null then do nothing.
        super.onUnloadData();
        mServiceManager.onStop();
        mServiceManager.setDataHandler(null);
        mServiceManager.setUIHandler(null);
        mServiceManager.onDestroy();
        mServiceManager = null;

        mImageProvider.Uninitialize();
        mImageProvider = null;

        Log.d("AdapterDlnaMediumItem", "[HTCAlbum][AdapterDlnaMediumItem][onUnloadData]: end...");
    }
    public void bindDLNAService() {
    	if(mServiceManager != null) {
        	mServiceManager.onStart();
    	}
    	
    }
    public void unBindDLNAService() {
    	if(mServiceManager != null) {
        	mServiceManager.onStop();
    	}
    }
    public boolean isServiceActive() {
    	return (mServiceManager != null) ? mServiceManager.isServiceActive() : false;
    }
    /**
     * Starts the service only if it is not already active, first passing it the superclass's
     * mDataBundle.
     */
    private void syncBackgroundService(String serviceIdentifier,Handler hHandler) {
    	if(!mServiceManager.isServiceActive()){
    		mServiceManager.initServerInfo(mDataBundle);
    		mServiceManager.onStart();
    	}
    }
    /**
     * Any non-idle scroll state cancels pending thumbnail requests. In the grid, an idle state
     * requests thumbnails from the first visible index onward. For example, nIndex -3 gives start
     * 0; nVisibleItems 0 in portrait gives end 0+28; a count of 10 then clamps the end to 10, so
     * indexes 0..9 are requested. In fullscreen, the current item and its neighbours are requested
     * with full download.
     */
    public void setScrollState(int nScrollState, int nIndex, int nVisibleItems) {
    	if (mImageProvider != null) {
    		if(Constants.DEBUG){
    			Log.d2("AdapterDlnaMediumItem", "[HTCAlbum][AdapterDlnaMediumItem][setScrollState][requestPhotoDownload][DLNAFlow]: <start, end> = <",nIndex,", ",nIndex+nVisibleItems-1,">, nScrollState = ",nScrollState,
    					", nVisibleItems = ",nVisibleItems);
    		}
    		// 0 means the scroll is idle
    		if(nScrollState != 0){
    			cancelThumbnailDownloadRequests();
    		} else {
    			int nCount = mList.size();
                if (SceneDlnaGridview2D.class.hashCode() == mSceneType) {
                    int nVisibleStartIndex = 0;
                    int nVisibleEndIndex = 0;
                    if(nIndex < 0){
                    	nVisibleStartIndex = 0;
                    } else {
                    	nVisibleStartIndex = nIndex;
                    }
                    nVisibleEndIndex = nVisibleStartIndex;
                    if(nVisibleItems == 0){
                    	nVisibleEndIndex += mImageProvider.getMaxDownloadBuffer();
                    } else {
                    	nVisibleEndIndex += nVisibleItems;
                    }
                    if (nCount <= nVisibleEndIndex) {
                    	nVisibleEndIndex = nCount ;
                    }
                    for (int i = nVisibleStartIndex;i< nVisibleEndIndex;i++) {
                    	requestPhotoDownload(i,false);
                    }
                } else if (SceneDlnaFullscreen.class.hashCode() == mSceneType) {
                    // For example, nIndex 5 with a count of 6 gives right 5, which is skipped as
                    // equal to nIndex, and left 4. The current item is requested first, then
                    // right, then left.
                    int nIndexLeft = nIndex - 1;
                    int nIndexRight = nIndex + 1;
                    if (nCount <= nIndexRight) {
                        nIndexRight = nCount -1;
                    }
                    if (nIndexLeft < 0) {
                        nIndexLeft = 0;
                    }
                    requestPhotoDownload(nIndex, true); 
                    
                    if(nIndex != nIndexRight){
                    	requestPhotoDownload(nIndexRight, true);
                    }
                    
                    if(nIndex != nIndexLeft){
                    	requestPhotoDownload(nIndexLeft, true);
                    }
                    
                    
                }
    		}
    	}
    }
    /**
     * If a full download is wanted and the full image state is 1, the entry is switched to high
     * quality and sized from mUri. Otherwise a thumbnail state of 0 means the entry is sized from
     * mUriThumb, and the grid is notified. Any other state forwards a thumbnail request. A full
     * request is forwarded whenever fullDownload is true and the full image is not already in
     * state 1.
     */
    private void requestPhotoDownload(int nIndex,boolean fullDownload) {
		if (mImageProvider != null && mServiceManager != null) {
			int nCount = mList.size();
			// A negative index passes this check. The get below then throws, and the empty catch
			// leaves object null, so nothing is requested. The same holds if the list shrinks in
			// between.
			if (nCount > nIndex) {
				Object object = null;
				try {
					object = mList.get(nIndex);
				} catch (Exception e) {
				}
				if (object != null && !(object instanceof DLNAPageInfo)) {
					DLNAMediumInfo mediumInfo = (DLNAMediumInfo) object;
					if (mediumInfo != null) {
						String szMediumID = mediumInfo.mID;
						if(fullDownload && (1 == mImageProvider.getFullImageState(mediumInfo))) {
						    mediumInfo.setMediaQuality(1);
						    setImageSize(mediumInfo, mediumInfo.mUri, false);
				            if (Constants.DEBUG) {
				            	Log.d("AdapterDlnaMediumItem", "[HTCAlbum][AdapterDlnaMediumItem][requestPhotoDownload]Quality high ready: index :"+nIndex);
				            }
						}
						else{
							if (0 == mImageProvider.getThumbnailState(mediumInfo)) {
								mediumInfo.setMediaQuality(0);
								setImageSize(mediumInfo, mediumInfo.mUriThumb, true);
					            if (Constants.DEBUG) {
					            	Log.d("AdapterDlnaMediumItem", "[HTCAlbum][AdapterDlnaMediumItem][requestPhotoDownload]Quality low ready:"+nIndex);
					            }
					            
					            if(SceneDlnaGridview2D.class.hashCode() == mSceneType) {
						            notifyDataChangedAt(nIndex);
					            }
					            
							}
						    else
						    {
							    mImageProvider.forwardThumbnailDownloadRequest(mServiceManager, nIndex, null, szMediumID);
							}

    					    if(fullDownload) {
    						    mImageProvider.forwardFullDownloadRequest(mServiceManager, nIndex, null, szMediumID);
    					    }					
						}
					}
				}
			}
		}
	}
    /**
     * Acts only on a DLNAPageInfo. The service manager scans the page and builds the browse list.
     * Each new media entry whose ID matches an old entry that has a thumbnail URI takes that URI
     * and the image provider. The matched old entry is removed, so later searches are shorter and
     * a duplicate ID in the new list cannot reuse it. The new list then replaces mList's contents.
     */
    protected void syncListItem(Object object, boolean bAddVirtualMoreItem) {
    	if(mServiceManager!= null) {
    		if (object instanceof DLNAPageInfo) {
    			Log.d("AdapterDlnaMediumItem", "[HTCAlbum][AdapterDlnaMediumItem][syncListItem]: begin");
    			mServiceManager.scan4MediumItems((DLNAPageInfo) object, bAddVirtualMoreItem);
    			List listNew = (List) mServiceManager.getBrowseList();
    			// This is mList itself, not a copy, so removals here change mList. mList is
    			// cleared right after the loop.
    			List listOld = mList;
    			int nIndex1 = 0;
    			int nIndex2 = 0;
    			for (; listNew.size() > nIndex1; nIndex1++) {
    				if (listNew.get(nIndex1) instanceof DLNAMediumInfo) {
    					DLNAMediumInfo mediumInfoNew = (DLNAMediumInfo)listNew.get(nIndex1);
    					for (nIndex2 = 0; listOld.size() > nIndex2; nIndex2++) {
    						if (listOld.get(nIndex2) instanceof DLNAMediumInfo) {
    							DLNAMediumInfo mediumInfoOld = (DLNAMediumInfo)listOld.get(nIndex2);
    							if (null != mediumInfoOld.mUriThumb) {
    								if (mediumInfoOld.mID.equals(mediumInfoNew.mID)) {
    									mediumInfoNew.mUriThumb = mediumInfoOld.mUriThumb;
    									mediumInfoNew.setReferenceImageProvider(mImageProvider);
    									listOld.remove(nIndex2);
    									break;
    								}
    							}
    						}
    					}
    				} else if(listNew.get(nIndex1) instanceof DLNAPageInfo) {
    					//This is "Next" item in last index.
    					DLNAPageInfo pageInfo = ((DLNAPageInfo)listNew.get(nIndex1));
    					//change text.
    					pageInfo.setCenterText(mContext.getString(R.string.dlna_load_more_page2));
    					//change background
    					pageInfo.setBackground(CustSkinnable.getDrawable_CommonPhotoFrame());
    				}
    			}
    			mList.clear();
    			mList.addAll(listNew);

    			// Media entries whose mType is "0" are dropped after the copy, so they never reach
    			// the scene.
    			Iterator itr = mList.iterator();
    			try { 
    				while (itr.hasNext()) { 
    					Object entry = itr.next(); 
    					if(entry != null && entry instanceof DLNAMediumInfo) { 
    						DLNAMediumInfo item = (DLNAMediumInfo)entry;
    						if("0".equals(item.mType)) { 
    							itr.remove(); 
    						} 
    					} 
    				} 
    			} catch (Exception e) { 
    				e.printStackTrace();
    			}
    			if(Constants.DEBUG){
    				Log.d("AdapterDlnaMediumItem", "[HTCAlbum][AdapterDlnaMediumItem][syncListItem][DLNAFlow]: mList.size() = "+mList.size());
    			}

    			Log.d("AdapterDlnaMediumItem", "[HTCAlbum][AdapterDlnaMediumItem][syncListItem]: end ");
    		}
    	}
    }
    /**
     * These three empty hooks are called from onMessage; subclasses may override them.
     */
    protected void onSyncRecentList(Message msg) {
    }
    
    protected void onSyncList(Message msg) {
    }

    protected void onSyncListComplete(Message msg){
    }
    
	/**
	 * Finds the first entry with the message's ID and adopts its thumbnail URI. It records the URI
	 * with the provider under quality 0. The scene is notified only if the full image state is not
	 * 1 and the URI is non-empty, so a late thumbnail never replaces a full image already shown.
	 */
	public void onSyncPhotoThumbnailComplete(Message msg) {
    	Log.d("AdapterDlnaMediumItem", "[HTCAlbum][AdaperDlnaMediuamItem][onSyncPhotoThumbnailComplete][DLNAFlow]...");
		if(mImageProvider != null) {
			if (msg.obj != null && msg.obj instanceof DLNAMediumInfo) {
				DLNAMediumInfo mediumInfoTemp = (DLNAMediumInfo) msg.obj;
				for(int nIndex=0;mList.size() > nIndex;nIndex++){
					Object object = mList.get(nIndex);
					if(object != null && object instanceof DLNAMediumInfo){
						DLNAMediumInfo mediumInfo = (DLNAMediumInfo)object;
						if (mediumInfo.mID.equals(mediumInfoTemp.mID)){
				        	if(Constants.DEBUG){
				        		Log.d2("AdapterDlnaMediumItem", "[AdapterDlnaMediumItem][onSyncPhotoThumbnailComplete] name = ",mediumInfo.mName);
				        	}
							mediumInfo.mUriThumb = mediumInfoTemp.mUriThumb;
							if (mImageProvider != null) {
								mImageProvider.setPhotoDownload(nIndex,null,mediumInfo.mID, mediumInfo.mUriThumb, 0);
								mediumInfo.setReferenceImageProvider(mImageProvider);
								if (Constants.DEBUG) {
									Log.d("AdapterDlnaMediumItem", "[HTCAlbum][AdapterDlnaMediumItem][onSyncPhotoThumbnailComplete]: "+nIndex);
								}
		    					//check whether the full image is already ready
								int fullImageState = mImageProvider.getFullImageState(mediumInfo);
								if ((fullImageState != 1) && (mediumInfo.mUriThumb != null && mediumInfo.mUriThumb.length() > 0)) {
								    if (Constants.DEBUG) {
									    Log.d("AdapterDlnaMediumItem", "[HTCAlbum][AdapterDlnaMediumItem][onSyncPhotoThumbnailComplete]: Notify Index: "+nIndex);
								    }
								    mediumInfo.setMediaQuality(0);
								    setImageSize(mediumInfo, mediumInfo.mUriThumb, true);
								    notifyDataChangedAt(nIndex);
								}
							}
							break;
						}
					}
				}
			}
		}
	}
	
    /**
     * Finds the first entry with the message's ID. It returns early if the URI is unchanged and
     * the full image state is already 1, unless a single-photo refresh is pending. Otherwise it
     * clears that flag, records the URI under quality 1 and, for a non-empty URI, sizes and
     * notifies.
     */
    public void onSyncPhotoComplete(Message msg) {
    	Log.d("AdapterDlnaMediumItem", "[HTCAlbum][AdaperDlnaMediuamItem][onSyncPhotoComplete][DLNAFlow]...");
		if(mImageProvider != null) {
			if (msg.obj != null && msg.obj instanceof DLNAMediumInfo) {
				DLNAMediumInfo mediumInfoTemp = (DLNAMediumInfo) msg.obj;
				for (int nIndex = 0; mList.size() > nIndex; nIndex++) {
					Object object = (Object) mList.get(nIndex);
					if (object != null &&object instanceof DLNAMediumInfo) {
						DLNAMediumInfo mediumInfo = (DLNAMediumInfo) object;
						if (mediumInfo.mID.equals(mediumInfoTemp.mID)) {
						    if(!bRefreshSinglePhoto && (mediumInfoTemp.mUri != null) && (mediumInfoTemp.mUri.equals(mediumInfo.mUri)) && 
							   (1 == mImageProvider.getFullImageState(mediumInfo))) {
								Log.i("AdapterDlnaMediumItem", "[HTCAlbum][AdapterDlnaMediumItem][onSyncPhotoComplete]High quality is already notified");
								return;
						    }
						    bRefreshSinglePhoto = false;
							mediumInfo.mUri = mediumInfoTemp.mUri;
							if (mImageProvider != null) {
								mImageProvider.setPhotoDownload(nIndex,null,mediumInfo.mID, mediumInfo.mUri, 1);
							}
							mediumInfo.setReferenceImageProvider(mImageProvider);
							if (Constants.DEBUG) {
								Log.d("AdapterDlnaMediumItem", "[HTCAlbum][AdapterDlnaMediumItem][onSyncPhotoComplete]: "+nIndex);
							}
							if(null != mediumInfo.mUri && mediumInfo.mUri.length() > 0) {
								if (Constants.DEBUG) {
									Log.d("AdapterDlnaMediumItem", "[HTCAlbum][AdapterDlnaMediumItem][onSyncPhotoComplete]: Notify Index:"+nIndex);
								}
								mediumInfo.setMediaQuality(1);
								setImageSize(mediumInfo, mediumInfo.mUri, false);
								
								notifyDataChangedAt(nIndex);
							}
							break;
						}
					}
				}
			}
		}
	}
    /**
     * Reads only the bounds of the cached file; if there is no cached file, nothing is set. Full
     * images keep their decoded size, as do thumbnails in the grid. Other thumbnails are scaled
     * with integer maths so the long side equals SCREEN_LONG_SIDE_LENGTH. For example, 160x120
     * with a long side of 1024 gives 1024x768, and 120x160 gives 768x1024.
     */
    private void setImageSize(DLNAMediumInfo mediumInfo, String path, boolean bthumbnail) {
		if ((mediumInfo == null) || (path == null) || (mImageProvider == null)) {
			return;
		}

		BitmapFactory.Options opts = new BitmapFactory.Options();
	    opts.inJustDecodeBounds = true;	
    	AssetFileDescriptor afDescriptor = mImageProvider.getCachedFile(path);
		if (afDescriptor != null) {
			BitmapFactory.decodeFileDescriptor(afDescriptor.getFileDescriptor(), null,
					opts);
			Log.w2("AdapterDlnaMediumItem", "[HTCAlbum][AdapterDlnaMediumItem][setImageSize]:outWidth: ", opts.outWidth,
					       ", outHeight: ", opts.outHeight);
			
			int nWidth = opts.outWidth;
			int nHeight = opts.outHeight;
			if (bthumbnail) {

				if (SceneDlnaGridview2D.class.hashCode() == mSceneType) {
					nWidth = opts.outWidth;
					nHeight = opts.outHeight;
				} else {
					if (opts.outWidth > opts.outHeight) {
						nWidth = SCREEN_LONG_SIDE_LENGTH;
						nHeight = (nWidth * opts.outHeight) / opts.outWidth;
					} else {
						nHeight = SCREEN_LONG_SIDE_LENGTH;
						nWidth = (nHeight * opts.outWidth) / opts.outHeight;
					}
				}
                if(Constants.DEBUG){
                	Log.d2("AdapterDlnaMediumItem", "[HTCAlbum][AdapterDlnaMediumItem][setImageSize]:nWidth:",nWidth,", nHeight:",nHeight);
                }
			}
			mediumInfo.setDispalyImageWidth(nWidth);
			mediumInfo.setDisplayImageHeight(nHeight);
		}
	}

    /**
     * message.obj must be a DLNAMediumInfo; it is cast without a check.
     */
    private void onRequestPhotoDetail(Message message) {
    	Log.d("AdapterDlnaMediumItem","[HTCAlbum][AdapterDlnaMediumItem][onRequestPhotoDetail]... ");
		DLNAMediumInfo mediumInfo = (DLNAMediumInfo)message.obj;
		mServiceManager.requestPhotoDetail(mediumInfo.mID);
    }
    
    @Override
    public boolean onMessage(Message message) {

        // While the adapter is being destroyed, every message is dropped. The method returns false
        // in every case.
        if (isDestroyingAdapter() == true) {

            if (Constants.DEBUG) {
                Log.d2("AdapterDlnaMediumItem", "[onMessage] isDestroyingAdapter ignore message. ",
                        message.what);
            }
            
        } else {
            
            switch (message.what) {
                case 10087:
                    onUIUpdateNotify(message);
                    break;
                case 20021:
                	onRequestPhotoDetail(message);
                    break;
                // This code is forwarded to the UI handler with a 2000 ms delay. The other
                // forwarded codes go at once.
                case 20100:
                    onUIUpdateNotify(message, 2000L);
                    break;
            // sync data handler
                case 20104:
                    onSyncList(message);
                    break;
                case 20105:
                    onSyncPhotoComplete(message);
                    break;
                case 20111:
                    onSyncRecentList(message);
                    break;
                case 20116:
                    onUIUpdateNotify(message);
                    break;
                case 20117:
                    onSyncListComplete(message);
                    break;
                case 20122:
                    onUIUpdateNotify(message);
                    break;
                case 20128:
                	onSyncPhotoThumbnailComplete(message);
                    break;
                // Besides forwarding, this ends the updating state in the scene. Codes not listed
                // are ignored.
                case 20141:
                    Log.d2("AdapterDlnaMediumItem", "[AdapterDlnaMediumItem][onMessage][onServiceConnectionError]");
                    onUIUpdateNotify(message);
                    onNotifyUpdateComplete();
                    break;
                default:
            }
        }
        return false;
    }
    
    public boolean isServiceConnectionError(){
    	return mServiceManager.isServiceConnectionError();
    }

    @Override
    public void onPostMessage(int nMessageID, Object obj, int delayMillis) {

        // Delivery goes through mHandlerData, so the message ends up in onMessage.
        if (mHandlerData != null) {
            mHandlerData.sendMessageDelayed(mHandlerData.obtainMessage(nMessageID, obj), delayMillis);
        }
    }
    
    public void setHandler(Handler handler) {
    	    mHandlerUI = handler;
    }
    /**
     * The pending download list is reset, so requests queued for the old contents are forgotten.
     */
    public void refreshFolder() {
    	if(mServiceManager!=null)
    		mServiceManager.goBrowseFolderThis(true);
    	// forget the photo download list.
    	if(mImageProvider != null){
    		mImageProvider.resetCacheDownloadRequest();
    	}
    }

    /**
     * Forwards a full download for the entry and sets bRefreshSinglePhoto, so the matching
     * onSyncPhotoComplete is not skipped. Page entries and out-of-range indexes are ignored.
     */
    public void refreshSinglePhoto(int nIndex) {
        int nCount = mList.size();
        if (nCount > nIndex) {
            Object object = null;
            try {
                object = (Object)mList.get(nIndex);
            } catch (Exception e) {
            }
            
            if (object != null && !(object instanceof DLNAPageInfo)) {
                DLNAMediumInfo mediumInfo = (DLNAMediumInfo)object;
                String szMediumID = mediumInfo.mID;
                mImageProvider.forwardFullDownloadRequest(mServiceManager, nIndex, null, szMediumID);
                bRefreshSinglePhoto = true;
            }
        }
    }
    /**
     * The scene is told it is updating only when the service manager accepts the page move.
     */
    public void browsePreviousPage(){
    	if(mServiceManager!=null){
    		if(mServiceManager.goBrowsePagePrevious()){
                onNotifyUpdating(true); 
    		}
    	}
    }
    public void browseNextPage(){
    	if(mServiceManager!=null){
    		if(mServiceManager.goBrowsePageNext()){
                onNotifyUpdating(true); 
    		}
    	}
    }
    
    public Object getDirectoryInfo() {
    	return (mServiceManager == null)?null:mServiceManager.getDirectoryInfo();
    }
    public Object getServiceDirectory() {
    	return (mServiceManager == null)?null:mServiceManager.getServiceDirectory();
    }

    /**
     * A copy is sent because the incoming message is still being dispatched and cannot be queued
     * again.
     */
    public void onUIUpdateNotify(Message message) {
        if (mHandlerUI!= null) {
            mHandlerUI.sendMessage(Message.obtain(message));
        }
    }

    public void onUIUpdateNotify(Message message, long delayMillis) {
        if (mHandlerUI!= null) {
        	       mHandlerUI.sendMessageDelayed(Message.obtain(message), delayMillis);
        }
    }
    
    protected void cancelThumbnailDownloadRequests(){
    	if(mServiceManager != null){
    		mServiceManager.cancelThumbnailDownloadRequests();
    	}
    }
    /**
     * Orders the real screen size into short and long sides. For example, 1080x1920 gives a short
     * side of 1080 and a long side of 1920. A null context or size leaves the defaults.
     */
    private void getDisplayDimension(){
		if(mContext == null) {
			Log.w2("AdapterDlnaMediumItem","[getDisplayDimension] mContext is null");
			return;
		}
	  	Point ptScreenSize = LayoutConstants.getRealScreenDisplayDimension(mContext);
	  	if(ptScreenSize == null){
			Log.w2("AdapterDlnaMediumItem","[getDisplayDimension] ptSize is null");
			return;
		}
	  	final int nWidth = ptScreenSize.x;
	  	final int nHeight = ptScreenSize.y;
	  	if(nWidth > nHeight){
	  		SCREEN_SHORT_SIDE_LENGTH = nHeight;
	  		SCREEN_LONG_SIDE_LENGTH = nWidth;
	  	} else {
	  		SCREEN_SHORT_SIDE_LENGTH = nWidth;
	  		SCREEN_LONG_SIDE_LENGTH = nHeight;
	  	}
		Log.i("AdapterDlnaMediumItem", "[HTCAlbum][AdapterDlnaMediumItem][getDisplayDimension]nWidth:"+nWidth+",height:"+nHeight);
    }

}
