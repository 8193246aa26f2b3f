/*
 * Deletes gallery thumbnail cache folders on disk. removeGalleryThumbnail lists the parent of a
 * storage's thumbnail path and keeps only the entry named 250. Inside that folder it prunes the
 * subfolders named in the CacheCountDef arrays, and it deletes every other sibling recursively.
 * removeGalleryThumbnailWithoutCurrentStorage clears the caches on external and removable storages
 * when the current storage is internal. Both paths end in deleteFileByRecursive, which empties
 * each directory before deleting it.
 */
package com.htc.MediaCacheService;

import android.content.Context;
import android.util.Log;

import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.cache.CacheCountDef;
import com.htc.opensense2.album.cache.CacheStorage;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;

import java.io.File;

public class GalleryCacheMaker {
    /**
     * The flag is static, so it is shared by all instances and never reset; once set, later calls
     * in the same process do nothing.
     */
    private static boolean mRemovedUnlessStorages = false;
    /**
     * The context is not used here.
     */
    public GalleryCacheMaker(Context context){
    }
    
    /**
     * Returns true when the name equals an entry in any of the listed folder arrays; a null name
     * returns false.
     */
    private boolean isNeedRemove(String name){
        boolean ret = false;
        if(name != null){
            ret = false;
            String[] [] arrDelete = { 
                    CacheCountDef.EVENT_ARR_FOLDER,
                    CacheCountDef.EVENTDETAIL_ARR_FOLDER,
                    CacheCountDef.EVENTMAP_ARR_FOLDER,
                    CacheCountDef.EVENTDETAIL_GRID_ARR_FOLDER,
                    CacheCountDef.SENSEONTV_GRID_ARR_FOLDER,
                    CacheCountDef.EVENTDETAIL_HIHGLIGHTS_LOW_ARR_FOLDER,
                    CacheCountDef.FOLDER_VIEW_LOW_ARR_FOLDER
                    };
            
            // break leaves only the inner loop, so the remaining arrays are still scanned, but ret
            // cannot go back to false.
            for(int j = 0; j< arrDelete.length;j++){
                String[] arr = arrDelete[j];
                for(int i = 0; i < arr.length; ++i){
                    if ( true == arr[i].equals(name)){
                        ret = true;
                        break;
                    }
                }
            }
        }else{
            ret = false;
        }
        return ret;
    }
    
    /**
     * Returns E_NULL when the parent directory cannot be listed; every other path, including a
     * caught exception, returns E_UNKNOWN.
     */
    public MediaCacheScanRes.Code removeGalleryThumbnail(Context context,CacheStorage.Storage whichStorage) {
        MediaCacheScanRes.Code res = MediaCacheScanRes.E_UNKNOWN;
        
        long startTime = System.currentTimeMillis();

        try {
            String root = CacheStorage.GetCachThumbnailPath(whichStorage);
            File froot = new File(root);
            // The work happens on the parent of the thumbnail path, so every sibling of the
            // version folder is within reach.
            File flist = froot.getParentFile();
            File[] files = flist.listFiles();

            if (files == null){
                res = MediaCacheScanRes.E_NULL;
                return res;
            } else {
                int fileCount = files.length;
                // Each entry of the parent is compared by name against "250".
                String Version = Integer.toString(250);
                
                // keep the current version folder (pruning obsolete sub-folders), delete everything else
                for(int i = 0; i < fileCount; ++i){
                    // An entry named 250 is kept; if it is a plain file rather than a directory,
                    // it is neither scanned nor deleted.
                    if(Version.equals(files[i].getName())){
                        if(files[i].isDirectory()) {
                            File[] files2 = files[i].listFiles();
                            if (files2 != null) {
                                int fileCount2 = files2.length;
                                
                                for(int j = 0; j < fileCount2; ++j){
                                    if (files2[j].isDirectory()) {
                                        if (true == isNeedRemove(files2[j].getName())){
                                            File[] files3 = files2[j].listFiles();
                                            if (files3 != null) {
                                                // Only the direct children are deleted before the
                                                // folder itself, and File.delete removes a directory
                                                // only once it is empty.
                                                for(int k = 0; k < files3.length; ++k)
                                                    files3[k].delete();
                                            }
                                            files2[j].delete();
                                        }
                                    }
                                }
                            }
                        }
                    }else{
                        // Any entry not named 250, whether a file or a folder, is removed together
                        // with everything under it.
                        deleteFileByRecursive(files[i]);
                        
                    }
                }
            }
            
        } catch (Exception e) {
            res = MediaCacheScanRes.E_UNKNOWN;
            // The exception is logged rather than rethrown, and the finally block below still
            // runs.
            Log.e("GalleryCacheMaker", "[MediaCacheService][removeGalleryThumbnail][Exception]", e);
            return res;
        } finally {
            // Because this runs in finally, the elapsed time is logged on every exit when
            // debugging, including the early returns.
            if (Constants.DEBUG) {
                String sPath = CacheStorage.GetCachThumbnailPath(whichStorage);
                Log.d("GalleryCacheMaker", "CT:[MediaCacheService][removeGalleryThumbnail]-" +
                        (System.currentTimeMillis()-startTime)+"ms, " + sPath);
            }
        }
        
        return res;
    }
    
    
    public void removeGalleryThumbnailWithoutCurrentStorage(Context context,CacheStorage.Storage whichStorage) {
        // The flag is set before any work, so a call made with a non-internal storage still uses
        // up the single run.
        if(true == mRemovedUnlessStorages){
            return ;
        }else{
            mRemovedUnlessStorages = true;
        }
        
        long startTime = System.currentTimeMillis();
        // Only the internal storage, matched by reference, triggers cleanup of the other storages.
        if(CacheStorage.INTERNAL == whichStorage){
            removeNonInternalStorageCacheFiles(context);
        }
        if(Constants.DEBUG){
            Log.d("GalleryCacheMaker","[MediaCacheService][removeGalleryThumbnailWithoutCurrentStorage] cost: "+ (System.currentTimeMillis()-startTime)+"ms, current: "+whichStorage.id);
        }
    }
    
    private void removeNonInternalStorageCacheFiles(Context context) {
        if(null == context){
            Log.w("GalleryCacheMaker","[removeNonInternalStorageCacheFiles]context is null.");
            return;
        }
        // deleteCacheFiles removes the parent of the path it is given, not the path itself.
        deleteCacheFiles(CacheStorage.getExternalVersionPath());
        
        if (DeviceStorageManager.ENABLE_LIB1_STORAGE_HELPER){
            File[] removableDir = DeviceStorageManager.getRemovableStorageDirs_lib1(context);
            for(File dir : removableDir){
                if(dir == null){
                    Log.w("GalleryCacheMaker","[removeNonInternalStorageCacheFiles]dir is null!");
                }else {
                    // For a path ending in "A/250/", File drops the trailing slash, so
                    // deleteCacheFiles removes the whole A folder.
                    deleteCacheFiles(dir.getPath() + CacheCountDef.FOLDER_THUMBNAIL + "250/");
                }
            }
        }else{
            deleteCacheFiles(CacheStorage.getRemovableVersionPath_lib3());
            deleteCacheFiles(CacheStorage.getUSBThumbVersionPath_lib3());
            deleteCacheFiles(CacheStorage.getPhoneThumbVersionPath_lib3());
        }
    }

    /**
     * Rejects a null or empty path, then deletes the parent directory of that path, but only if
     * that parent can be listed.
     */
    private void deleteCacheFiles(String path) {
        if(null == path || path.length() <= 0){
            Log.w("GalleryCacheMaker","[deleteFiles]illegal params.");
            return;
        }
        File currentFile = new File(path);
        File parentFile = currentFile.getParentFile();
        if(null == parentFile){
            Log.w("GalleryCacheMaker","[deleteFiles]parent file is null."+"path:"+path);
        }else if(null != parentFile.listFiles()){
                deleteFileByRecursive(parentFile);
        }else{
            Log.w("GalleryCacheMaker","[deleteFiles]file is null file is null."+"path:"+path);
        }
    }
    
    /**
     * Deletes depth first, so each directory has already been emptied when its own delete runs; a
     * null file is ignored.
     */
    private void deleteFileByRecursive(File file){
        if(file != null){
            if(file.isDirectory()) {
                File[] files2 = file.listFiles();
                if (files2 != null ) {
                    int fileCount2 = files2.length;
                    
                    for(int i = 0; i < fileCount2; ++i){
                        deleteFileByRecursive(files2[i]);
                    }
                }
            }
            // The result of delete is not checked, so a failed deletion goes unreported.
            file.delete();
        }
    }
}
