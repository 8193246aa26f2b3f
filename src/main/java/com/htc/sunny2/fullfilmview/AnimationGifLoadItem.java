/*
 * Describes one GIF to load: the item's index and identifier, a number selecting the kind of
 * source, and one source, which is a file path, an InputStream or a ParcelFileDescriptor set by
 * the matching constructor. The decoder reads the public fields in loadData and later calls clear,
 * which resets them and closes whatever stream or descriptor is held.
 */
package com.htc.sunny2.fullfilmview;

import android.os.ParcelFileDescriptor;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.io.InputStream;

public class AnimationGifLoadItem {
    private static final String TAG_NAME = "AnimationGifLoadItem";
    public int mCurrentItemIndex = -1;
    public String mCurrentItemId = null;
    /**
     * Every constructor overwrites this value, and clear restores it. The decoder's loadData has
     * no case for 7, so a cleared item fails to load.
     */
    public int mDecoderType = 7;
    public String mFilePath = null;
    public ParcelFileDescriptor mPfd = null;
    public InputStream mIs = null;


    /**
     * The decoder picks the source field by decoderType (0 path, 2 stream, 1 or 3 descriptor), so
     * a type that does not match the source set here reads a null field and the load fails.
     */
    public AnimationGifLoadItem(int currentItemIndex,String id,int decoderType,String filePath){
        mCurrentItemIndex = currentItemIndex;
        mCurrentItemId = id;
        mDecoderType = decoderType;
        mFilePath = filePath;
        if(Constants.DEBUG) {
            com.htc.album.AlbumUtility.Log.d(TAG_NAME, "[AnimationGifLoadItem]index = "+currentItemIndex
                    +",id="+id
                    +",decoder type ="+decoderType
                    +",path="+filePath);
        }
    }
    
    public AnimationGifLoadItem(int currentItemIndex,String id,int decoderType,InputStream is){
        mCurrentItemIndex = currentItemIndex;
        mCurrentItemId = id;
        mDecoderType = decoderType;
        mIs = is;
        if(Constants.DEBUG) {
            com.htc.album.AlbumUtility.Log.d(TAG_NAME, "[AnimationGifLoadItem]index = "+currentItemIndex
                    +",id="+id
                    +",decoder type ="+decoderType
                    +",input stream="+is);
        }
    }
    
    public AnimationGifLoadItem(int currentItemIndex,String id,int decoderType,ParcelFileDescriptor pfd){
        mCurrentItemIndex = currentItemIndex;
        mCurrentItemId = id;
        mDecoderType = decoderType;
        mPfd = pfd;
        if(Constants.DEBUG) {
            com.htc.album.AlbumUtility.Log.d(TAG_NAME, "[AnimationGifLoadItem]index = "+currentItemIndex
                    +",id="+id
                    +",decoder type ="+decoderType
                    +",pfd="+pfd);
        }
    }
 
    /**
     * Close failures are only logged, and the reference is dropped either way. A second call finds
     * null fields and closes nothing.
     */
    public void clear(){
        mCurrentItemIndex = -1;
        mCurrentItemId = null;
        mDecoderType = 7;
        mFilePath = null;
        if(mIs != null){
            try{
                mIs.close();
            }catch(Exception e){
                com.htc.album.AlbumUtility.Log.w(TAG_NAME, "[clear]e="+e);
            }
            mIs = null;
        }
        if(mPfd != null){
            try{
                mPfd.close();
            }catch(Exception e){
                com.htc.album.AlbumUtility.Log.w(TAG_NAME, "[clear]e="+e);
            }
            mPfd = null;
        }
        if(Constants.DEBUG) {
            com.htc.album.AlbumUtility.Log.d(TAG_NAME, "[clear]done");
        }
    }
}
