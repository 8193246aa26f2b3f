/*
 * Maps media cache tasks to thumbnail cache file names and paths, keeps per-category file counts,
 * and starts cleanup when a category is full. A task's flag and cache set pick one entry from the
 * CacheInfo table, and that entry supplies the file-name prefix and the folder. asynAddCache
 * counts each new file against its entry. When the count is full, it sends a delete intent and
 * registers a reference-counted receiver. The scan-finish broadcast then resets that entry's
 * counts and releases one receiver reference. updateExtraContent must run before path or space
 * checks, because those read the storage it stores in task.mExtra.
 */
package com.htc.opensense2.album.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.StatFs;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.cache.CacheTask;
import com.htc.sunny2.frameworks.cache.ICacheClientMgr;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

public class CacheCountMgr implements ICacheClientMgr{
	private static final String TAG = "CacheCountMgr";
	protected static CacheCountMgr sCacheCountMgr = null;
	/**
	 * Lazily creates the shared instance on the first call; every later call returns that same
	 * object.
	 */
	public static CacheCountMgr getMgr(){
		if(sCacheCountMgr == null){
			sCacheCountMgr = new CacheCountMgr();
		}
		return sCacheCountMgr;
	}
	
	//Free space should be bigger than 1MB.
	private static final  long sMinThreshold = 1024L*1024L;
	/**
	 * Free-space threshold in blocks, cached per storage slot. Minus one means not yet computed.
	 * Only slot 0 (external) and slot 4 (internal) are used.
	 */
	private static double[] MIN_SPACE_DIV_BLOCK_SIZE = {-1, -1, -1, -1 ,-1 };

	@Override
	public String GetCacheName(CacheTask task){
		return GetCacheName1(task);
	}
	
	private String GetCacheName1(CacheTask task){
		return GetCacheName(task.mCacheSet, 
				task.mFilePath, task.mModifyTime, task.mFactor, task.mFileSize, 
				task.mOrientation, task.mFlag);
	}
	
	/**
	 * Builds a name from a prefix, eight uppercase hex digits of the path hash, then orientation,
	 * size, factor and a fixed 250, all joined by dashes. For example, hash 255, prefix "12-",
	 * orientation -90, size 2048 and factor 3 give "12-000000FF-90-2048-3-250".
	 */
	private String GetCacheName(int cacheset, String filePath, long modifyTime, long factor, long fileSize, int orientation, int flag){	
	    StringBuilder res = new StringBuilder(64);    
	    // Concatenating with an empty string turns a null path into "null", so a hash is always
	    // available.
	    int n = (filePath + "").hashCode();
      char[] buf = toUpperCaseLength8(Integer.toHexString(n).toCharArray());
      // Reads the table of the shared instance, not this object's field. Without a match, the
      // numeric cache set plus a dash becomes the prefix.
      CacheInfo cacheinfo = GetCacheInfo(flag, cacheset, getMgr().mArrCacheInfo);
      if(cacheinfo != null){
        res.append(cacheinfo.THUMB_PREFIX).append(buf);
      }else{
        res.append(cacheset).append('-').append(buf);
      }
       
      //-orientation
      int orient = Math.abs(orientation) % 360;
      res.append('-').append(orient);
      
      //-fileSize
      res.append('-').append(fileSize);
      
      //-factor
      res.append('-').append(factor);
      
      res.append('-').append(250);
                   
	  return res.toString();
	}
	
	@SuppressWarnings("cast")
	private static final char[] toUpperCaseLength8(char h[]){
		int n = h.length;
		for(int i=0;i<n;i++){
			if(h[i] >= 'a'){
				h[i] -= 32;
			}
		}
		
		if(n <= 8){
			char[] buf = new char[]{'0','0','0','0','0','0','0','0'};
			System.arraycopy(h, 0, buf, 8-n, n);
			h = buf;
		}
		
		return h;
	}
	
	/**
	 * Uses special message-id lookups for flag 1 or 2 with set 12, and for any nonzero flag with
	 * set 10. Every other case matches by cache set. An id that matches no entry falls back to the
	 * set-10 lookup.
	 */
	private CacheInfo GetCacheInfo(int taskflag,int cacheset,CacheInfo arrCacheInfo[]){
		CacheInfo res = null;
		
		if(arrCacheInfo == null){
			return res;			
		}
		
		if(taskflag == 1 && cacheset == 12){
			res = GetCacheInfoByCacheMsgId(11005, arrCacheInfo);
		}else if(taskflag == 2 && cacheset == 12){
			res = GetCacheInfoByCacheMsgId(11006, arrCacheInfo);
		}else if(taskflag != 0 && cacheset == 10){
			res = GetCacheInfoByCacheMsgId(11007, arrCacheInfo);
		}else{
			res = GetCacheInfo(cacheset, arrCacheInfo);
		}
		
		return res;
	}
	
	@SuppressWarnings("null")
	private CacheInfo GetCacheInfoByCacheMsgId(int msg,CacheInfo arrCacheInfo[]){
		CacheInfo res = null;
		
		if(arrCacheInfo == null){
			return res;	
		}
		
		if(msg == 0){
			res = GetCacheInfo(10 ,arrCacheInfo);
			return res;	
		}
		
		int n = arrCacheInfo.length;		
		for(int i=0;i<n;i++){
			if(msg == arrCacheInfo[i].MSG_ID){
				res = arrCacheInfo[i];
				break;
			}
		}
		
		if(res == null){
			res = GetCacheInfo(10 ,arrCacheInfo);
		}
		
		return res;
	}
	
	/**
	 * Returns the first entry whose isRightCache accepts the path, or null when none does. The
	 * array must be non-null, since it is not checked here.
	 */
	private CacheInfo GetCacheSetByCachePath(String cachePath,CacheInfo arrCacheInfo[]){
		CacheInfo res = null;
		
		int n = arrCacheInfo.length;
		for(int i=0;i<n;i++){
			if(arrCacheInfo[i].isRightCache(cachePath)){
				res = arrCacheInfo[i];
				break;
			}
		}
		
		return res;
	}
	
	/**
	 * The loop does not break, so when several entries share a set value the last one wins. Set 0
	 * and unmatched sets fall back to set 10.
	 */
	private static CacheInfo GetCacheInfo(int cacheset,CacheInfo arrCacheInfo[]){		
		CacheInfo res = null;		
		
		if(arrCacheInfo == null){
			return res;			
		}
		
		if(cacheset == 0){
			res = GetCacheInfo(10, arrCacheInfo);
		}else{
			int n = arrCacheInfo.length;
			for(int i=0;i<n;i++){
				if( cacheset == arrCacheInfo[i].mCacheTaskCacheSet1 || 
						cacheset == arrCacheInfo[i].mCacheTaskCacheSet2){
					res = arrCacheInfo[i];
				}
			}
			
			if(res == null){
				res = GetCacheInfo(10, arrCacheInfo);
			}
		}
		
		return res;
	}
		
	@Override
	public String GetCacheFullPath(CacheTask task){
		if(task == null){
			if(Constants.DEBUG){
				Log.d(TAG,"[MediaCacheService][GetCacheFullPath] task0");
			}
			return null;
		}else{    
		    
			CacheInfo cacheInfo = GetCacheInfo(task.mFlag,task.mCacheSet,mArrCacheInfo);
			if(cacheInfo == null){
				if(Constants.DEBUG){
					Log.d(TAG,"[MediaCacheService][GetCacheFullPath] cacheInfo0");
				}
				return null;				
			}
						
			return GetCacheFolderPath(cacheInfo, task);			
		}
	}
	
	/**
	 * Creates the entry's folder on the storage held in task.mExtra before building the path, so
	 * that field must already be set. The path is the storage root plus a subfolder chosen from
	 * the flag and the path hash, then the cache name with ".log". Here mFilePath must be
	 * non-null, because hashCode is called on it directly.
	 */
	private String GetCacheFolderPath(CacheInfo cacheinfo, CacheTask task){
		String res = null;
		
		if(null == cacheinfo || null == task){
			if(Constants.DEBUG){
				Log.d(TAG,"[MediaCacheService][GetCacheFolderPath]" + cacheinfo + ","+ task);
			}		
			return res;
		}
		cacheinfo.CreateCacheFolder((CacheStorage.Storage)task.mExtra);
		
	    String subFolder = cacheinfo.GetFolderName(task.mFlag,task.mFilePath.hashCode());
	    String fileName = GetCacheName1(task) + ".log";
	    
	    String cache_root = CacheStorage.GetCachThumbnailPath((CacheStorage.Storage)task.mExtra);
	    
	    res = cache_root + subFolder + "/" + fileName;
	  
		return res;
	}
	
	/**
	 * Only stamps the file's last-modified time with the current time. Any failure is logged and
	 * not rethrown.
	 */
	private static void syncUpdateCache(String sData1, String fileFullPath, int flag, Context contex) {
	    try{
        	long t2 = System.currentTimeMillis();
	         File f = new File(fileFullPath);
	   	     f.setLastModified(t2);
	    }catch(Exception ex){
		  Log.e(TAG,"[HTCAlbum][syncUpdateCache]:" + ex.toString());
	    }    
	}
	
	@Override
	public void asynUpdateCache(String sData1, String fileFullPath, int flag, Context contex){
		  try{	    	 
	           try{
		           syncUpdateCache(sData1, fileFullPath, flag, contex);
	           }catch(Exception e){
	               Log.e(TAG,"[HTCAlbum][asynUpdateCache]:" + e.toString());
	           }
	       }finally{
	    	 
	       }
	}
 
	@Override
	public void asynAddCache(String sData1, String fileFullPath, int flag, int id, Context contex){
		  try{	    	 
	           try{		        
		        	CacheInfo cachinfo = GetCacheSetByCachePath(fileFullPath, mArrCacheInfo);
		        	if(cachinfo != null){
		    			boolean b = CheckCacheCount(contex, cachinfo, sData1, fileFullPath);
		    			if(b && cachinfo.mbReSendDelIntent){
		    				regFinishReceiver(contex);
		    				CacheStorage.Storage storage = GetCacheStroage(sData1);
		    				cachinfo.sendDelIntent(contex, storage);
		    				cachinfo.mbReSendDelIntent = false;
		    			}
		    			
		    			// The useless-thumbnail cleanup is likewise sent once per raised flag.
		    			if(cachinfo.mIsNeedDeletethumb){
		    				CacheStorage.Storage storage = GetCacheStroage(sData1);
		    				cachinfo.sendDelUselessThumbIntent(contex, storage);
		    				cachinfo.mIsNeedDeletethumb = false;
		    			}
		        	}
	           }catch(Exception e){
	               Log.e(TAG,"[HTCAlbum][asynAddCache]:" + e.toString());
	           }
	       }finally{
	    	 
	       }
	}
	
    /**
     * The count is bumped only when RecalculateFolder reports no pending recount, so a full
     * recount is not double-counted. The return value reports whether the storage's count is full
     * after this update. Callers pass sData1 as fileFullPath and the file path as cacheName.
     */
    private static boolean CheckCacheCount(Context contex, CacheInfo cacheinfo, String fileFullPath, String cacheName){
    	boolean b = false;
    	
    		CacheStorage.Storage storage = GetCacheStroage(fileFullPath);
    		boolean bNeedAddrefresh = cacheinfo.RecalculateFolder(false);
    		if(!bNeedAddrefresh){
    			cacheinfo.addFolderCount(cacheName, storage);
    		}
    		b = (true == cacheinfo.IsCacheCountFull(storage));    		
    	
    	return b;
    }
    
    @Override
    public boolean isStorageSpaceAvailable(CacheTask task){
    	boolean bRet = false;
    	try{    			
                    String path = DeviceStorageManager.getExternalStoragePath();
                    int idx = 0;
            if(CacheStorage.INTERNAL == (CacheStorage.Storage)(task.mExtra)){
                        path =  CacheCountDef.INTERNAL_THUMB_ROOT;
                        idx = 4;
            }
	   	StatFs stat = new StatFs(path);
	   	
                long nAvailableBlock = stat.getAvailableBlocksLong();
                long nBlockSize = stat.getBlockSizeLong();
                     
 		    	if(Constants.DEBUG){
 		    		Log.d(TAG,"[isStorageSpaceAvailable]"
 		    		          + " Path = " + path
		                      + ", Storage threshold = " + sMinThreshold
		                      + ", AvailableBlocks = " + nAvailableBlock
		                      + ", BlockSize = " + nBlockSize
		                      + ", Free Space = AvailableBlocks * BlockSize ," 
                              + MIN_SPACE_DIV_BLOCK_SIZE[idx]);
 		    	}            
                         
                
                // Computed from the block size seen on the first call only; later calls reuse the
                // cached value.
                if(MIN_SPACE_DIV_BLOCK_SIZE[idx] < 0){
                        MIN_SPACE_DIV_BLOCK_SIZE[idx] = (nBlockSize > 0) ? (sMinThreshold / nBlockSize) : (Integer.MAX_VALUE );
                }
                                	   
	   	bRet = (nAvailableBlock > MIN_SPACE_DIV_BLOCK_SIZE[idx]);
		}catch(Exception ex){
			Log.w(TAG,"[isStorageSpaceAvailable] Exception: " + ex);
		}

		if(Constants.DEBUG && !bRet){			
				Log.w(TAG,"[isStorageSpaceAvailable] Storage space is less than "+ (sMinThreshold/(1024L*1024L)) + "M");		
		}
    	return bRet;
    } 
    
	/**
	 * Number of outstanding users of the scan-finish receiver. It is read and written under
	 * mReglock in the register and unregister paths.
	 */
	private int mUseRegCount = 0;
	private ReentrantLock mReglock = new ReentrantLock();
	
    
    @Override
	public void initCacheMgr(Context context){
		try{
			try{
				if(Constants.DEBUG){
					Log.d(TAG,"[MediaCacheService][initCacheMgr]" + mUseRegCount + "," + mCacheScanFinish + "," + context);
				}   
			}catch(Exception ex){
				Log.e(TAG, "[initCacheMgr]" + ex);
			}     
		}finally{			
		}
	}  
	
	
	
	@Override
	public void deInitCacheMgr(Context contex){
		try{
			try{
				if(Constants.DEBUG){
					Log.d(TAG,"[MediaCacheService][deInitCacheMgr]" + mUseRegCount + "," + mCacheScanFinish + "," + contex);
				}				 
			}catch(Exception ex){
				Log.e(TAG,"[MediaCacheService][deInitCacheMgr]:" + ex);
			}
		}finally{
		}
	}
    
    
    /**
     * The first caller registers the receiver with a permission on the application context; later
     * callers only raise the count. Using the application context lets unregistration succeed from
     * whichever context receives the broadcast.
     */
    private void regFinishReceiver(Context contex){
    	mReglock.lock();
    	try{
    		if(Constants.DEBUG){
				Log.d(TAG,"[MediaCacheService][regFinishReceiver]" + mUseRegCount + "," + mCacheScanFinish + "," + contex);
			}	
    		if(mUseRegCount >= 1){
    			mUseRegCount++;
    		}else if(mUseRegCount == 0){
    	         IntentFilter iFilter = new IntentFilter("com.htc.mediacacheservice.Action_SCANFINISH");
    	         
    	         Context context = contex.getApplicationContext();
    	         context.registerReceiver(mCacheScanFinish,iFilter,"com.htc.sense.permission.album.GENERAL",null);
    	         mUseRegCount = 1;
    	    }		
    	}catch(Exception ex){
			Log.e(TAG,"[MediaCacheService][regDeleteReceiver]:" + ex);
		}
    	finally{
    	    mReglock.unlock();	
    	}
    }
    
    /**
     * Returns false while other users still hold a reference. It returns true after the last
     * reference unregisters, or when the count was already zero, in which case nothing is done.
     */
    private boolean unRegFinishReceiver(Context contex){
    	boolean bRes = true;
    	mReglock.lock();
    	try{
    		if(Constants.DEBUG){
				Log.d(TAG,"[MediaCacheService][unRegFinishReceiver]" + mUseRegCount + "," + mCacheScanFinish + "," + contex);
			}
    		
    		if(mUseRegCount > 1){
        		mUseRegCount--;
        		bRes = false;
        	}else if(mUseRegCount == 1){
        		 mUseRegCount = 0; 
        		 Context context = contex.getApplicationContext();
             	 context.unregisterReceiver(mCacheScanFinish);
        	}
    	}catch(Exception ex){
			Log.e(TAG,"[MediaCacheService][deInitCacheMgr]:" + ex);
    	}finally{
    		mReglock.unlock();
    	}
    	
    	return bRes;
    }

    /**
     * One entry per cache category: delete action, file-name prefix, label, subfolder list, folder
     * maximum, two limits, message id and, for most entries, the cache set value. The last two
     * entries, both with prefix "12-", have no cache set argument. They are reached through the
     * flag-based message-id lookup.
     */
    protected CacheInfo mArrCacheInfo[] = new CacheInfo[]{
			new CacheInfo("com.htc.mediacacheservice.ACTION_DELETE_THUMBS" , "XX-" , 
					"ThumbnailView" , CacheCountDef.THUMBNAIL_VIEW_ARR_FOLDER ,
					CacheCountDef.THUMBNAIL_VIEW_MAX_VIEWFOLDER , 1400L , 
					1000 ,
					11002 , 10) ,
			new CacheInfo("com.htc.mediacacheservice.ACTION_DELETE_THUMBS" , "20-" , 
		    					"FolderView" , CacheCountDef.FOLDERVIEW_ARR_FOLDER , 
								CacheCountDef.FOLDERVIEW_MAX_VIEWFOLDER , 50L , 
								40 ,
								11001 , 20) ,	
			new CacheInfo("com.htc.mediacacheservice.ACTION_DELETE_THUMBS" , "11-" , 
							    "ThumbnailView" , CacheCountDef.FILMSTRIP_VIEW_ARR_FOLDER ,
								CacheCountDef.FILMSTRIP_VIEW_MAX_VIEWFOLDER , 300L ,
								250,
								11003 , 11) ,
			new CacheInfo("com.htc.mediacacheservice.ACTION_DELETE_THUMBS" , "12-" , 
								"FullscreenView" , CacheCountDef.FULLSCREEN_VIEW_ARR_FOLDER , 
								CacheCountDef.FULLSCREEN_VIEW_MAX_VIEWFOLDER , 50L , 
								40,
								11004 , 12) ,
			new CacheInfo("com.htc.mediacacheservice.ACTION_DELETE_THUMBS" , "24-" , 
								"FOLDER_VIEW_HIGH" , CacheCountDef.FOLDER_VIEW_HIGH_ARR_FOLDER , 
								CacheCountDef.FOLDER_VIEW_HIGH_MAX_VIEWFOLDER , 50L ,
								40,
								11016 , 24) , 
			new CacheInfo( "com.htc.mediacacheservice.ACTION_DELETE_THUMBS" , "25-" , 
								"CACHE_SET_SMALL_SQUARE" , CacheCountDef.CACHE_SET_SMALL_SQUARE_ARR_FOLDER , 
								CacheCountDef.CACHE_SET_SMALL_SQUARE_MAX_FOLDER , 50L ,
								40 ,
								11017 , 25) ,
			new CacheInfo("com.htc.mediacacheservice.ACTION_DELETE_THUMBS" , "36-" , 
								"THUMBNAIL_HEADER_HIGH" , CacheCountDef.THUMBNAIL_HEADER_HIGH_ARR_FOLDER , 
								CacheCountDef.THUMBNAIL_HEADER_HIGH_MAX_VIEWFOLDER , 20L ,
								40 ,
								11024 ,
								36) ,
			new CacheInfo("com.htc.mediacacheservice.ACTION_DELETE_THUMBS" , "28-" , 
					          "TIMELINE_HIGHLIGHTS_PORT" , CacheCountDef.TIMELINE_HIGHLIGHTS_PORT_ARR_FOLDER , 
							  CacheCountDef.TIMELINE_HIGHLIGHTS_PORT_MAX_VIEWFOLDER , 50L , 
							  40 ,
							  11020 ,
							  28) ,
			new CacheInfo("com.htc.mediacacheservice.ACTION_DELETE_THUMBS" , "33-" , 
					          "TIMELINE_HIGHLIGHTS_LAND" , CacheCountDef.TIMELINE_HIGHLIGHTS_LAND_ARR_FOLDER , 
							  CacheCountDef.TIMELINE_HIGHLIGHTS_LAND_MAX_VIEWFOLDER , 50L , 
							  40 ,
							  11021 ,
							  33) ,
			
			new CacheInfo("com.htc.mediacacheservice.ACTION_DELETE_THUMBS" , "12-" , 
								"DMC720" , CacheCountDef.DMC_720_ARR_FOLDER , 
								CacheCountDef.DMC_720_MAX_VIEWFOLDER , 50L , 
								40,
								11005) , 
			new CacheInfo("com.htc.mediacacheservice.ACTION_DELETE_THUMBS" , "12-" , 
								"DMC1080" , CacheCountDef.DMC_1080_ARR_FOLDER , 
								CacheCountDef.DMC_1080_MAX_VIEWFOLDER , 50L , 
								40,11006),
    };
    
    /**
     * On scan finish, reads "msgid" (default 0, which resolves to the set-10 entry), resets that
     * entry's counts, then drops one receiver reference. The release happens on every matching
     * broadcast, even when no entry is found.
     */
    private BroadcastReceiver mCacheScanFinish = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, final Intent intent) {
        	try{          		
	       		if(Constants.DEBUG){
	       		       Log.d(TAG, "[MediaCacheService][CacheScanFinish]" + intent  + "," + mUseRegCount + "," + this);
	       	    }  
       		           		  
       	       final String action = intent.getAction();
     	       if (action.equals("com.htc.mediacacheservice.Action_SCANFINISH")) {
     	    	 int msgid = intent.getIntExtra("msgid", 0);    
     	    	 CacheInfo info = GetCacheInfoByCacheMsgId(msgid, mArrCacheInfo);
     	    	 if(info != null){
     	    		info.ResetCalculateAll(true);    		 
     	    	 }
     	    	 
     	    	 unRegFinishReceiver(context);     			
             }
     	       
        	}catch(Exception ex){
        		Log.e(TAG,"[CacheScanFinish][Exception]:" + ex);     		
        	}finally{
        	}
        }
    };
    
    @Override
	public void updateExtraContent(CacheTask task){
		CacheStorage.Storage storage = GetCacheStroage(task.mFilePath);
		task.mExtra = storage;
	}
    
	/**
	 * Joins the array with commas, so {1,2,3} becomes "1,2,3". The TAG parameter hides the field
	 * and is only a label inside the message, while the class tag is the log tag.
	 */
	public static final void LogIt(long arr[], String sData, String TAG){
    	if(Constants.DEBUG){
    		StringBuilder sb = new StringBuilder();
    		int n = arr.length;
    		for(int i=0;i<n;i++){
    			sb.append(arr[i]);    			
    			if(i != (n-1)){
    			   sb.append((char)',');
    			}    			
    		}
    		
    		if(Constants.DEBUG){
    			Log.d(CacheCountMgr.TAG, "[MediaCacheService]" + TAG + ":" + sb.toString() + ":" + sData);
    		}
    	}   	
    }
    
    /**
     * Creates the root and each root/name subfolder that does not already exist. The mkdirs
     * results and any exception are ignored, so the returned value does not tell whether the
     * folders were created.
     */
    public static final boolean CreateThumbnailFolder(String root, String arSubFolder[]){
		try{
			try{
				String s[] = root.split("/");
				if(s == null){
					return false;
				}
				
				File fpath = new File(root);
				if(fpath.exists() == false){
					fpath.mkdirs();
		        }
				
				int n = arSubFolder.length;
				for(int i=0;i<n;i++){
					String tmp = root + "/" + arSubFolder[i];
					File f = new File(tmp);
					if(f.exists() == false){
						f.mkdirs();
					}
				}    					
			}catch(Exception ex){					
			}
		}finally{			
		}
		
		return true;
    }
    
    /**
     * Ignores its argument and returns INTERNAL on every call, so every task and count resolves to
     * internal storage.
     */
    public static final CacheStorage.Storage GetCacheStroage(String sData){
        return CacheStorage.INTERNAL;
    }
}
