/*
 * Decodes an image from a file path, a ParcelFileDescriptor or an InputStream through an ImageLib
 * decode job, into either a Java Bitmap or a native bitmap handle. A public load method first
 * frees earlier state, opens a decode job, applies rotation, preferred size, scaling, EXIF-first
 * and color-depth settings, then starts loading. With the iterator flag bit set, loading goes on
 * in time slices; otherwise the dimensions are read at once and the decoder goes straight to
 * decoding. Callers then call iterate with a time budget until it returns false, check succeeded,
 * and take the result out.
 */
package com.htc.sunny2.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Sunny;
import com.htc.album.imagelib.ImageLib;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

public class ImageDecoder {
    
    /**
     * Notified once per load, as soon as the source dimensions are known and before pixel decoding
     * starts, with the item index given to setImageDecoderCallbackListener.
     */
    public static interface ImageDecoderCallbackListener{
        void onLoadComplete(ImageDecoder decoder, int itemIndex, int frameWidth, int frameHeight);
    }
    
    private static final String LTAG=ImageDecoder.class.getSimpleName();
    
    /**
     * Shared across all instances and changed only inside debug log statements, so it moves only
     * when Constants.DEBUG is true.
     */
    public static int NATIVE_BITMAP_COUNT = 0;
    
    /**
     * Stages run in declaration order from a LOAD_* state through DECODE, optionally
     * CONVERT_TO_SUNNY_BITMAP and MAKE_TEXTURE, to SUCCEEDED; any stage can jump to FAILED, and
     * free returns to NOT_SETUP.
     */
    private enum STATE{
        NOT_SETUP, LOAD_FILE, LOAD_FD, LOAD_IS, DECODE, CONVERT_TO_SUNNY_BITMAP, MAKE_TEXTURE, FAILED, SUCCEEDED
    }
    private STATE state=STATE.NOT_SETUP;
    
    /**
     * Zero means no open job; every path that ends the job, in free or doDecode, resets it to 0 so
     * the job is never ended twice.
     */
    private int decodeHandle=0;//inner pointer to decode job
    /**
     * When true, a finished decode goes on to the Sunny bitmap and texture stages instead of
     * SUCCEEDED.
     */
    private boolean toSunnyTexture=false;

    /**
     * Owned by this decoder until takeOutBitmap clears it; free recycles whatever is still held
     * here.
     */
    private Bitmap resultBitmap=null;
    private GalleryBitmapDrawable mBitmapDrawable=null;
    /**
     * Created lazily on the first native-mode load and kept across free calls; only release
     * destroys it.
     */
    private int resultNativeBitmapHandle=0;

    /**
     * Both handles must be non-zero before the conversion and texture stages can succeed; free
     * resets them to 0.
     */
    private int outputSunnyBitmap=0;
    private int outputSunnyTexture=0;
    
    /**
     * Full source dimensions, filled when loading completes and possibly enlarged by
     * adjustWidthHeightFromSource; reset to 0 by free.
     */
    private int mPhotoWidth=0, mPhotoHeight=0;
    private int mColorDepth = 0;

    private boolean mIsLoadFromExif = false;
    
    private String mMimeType=null;

    /**
     * Kept after setup because doDecode, free and adjustWidthHeightFromSource test its bits later;
     * free resets it to 0.
     */
    private int mDecodeFlags=0;
    
    private String mFilePath=null;
    private ParcelFileDescriptor mParcelFileDescriptor=null;
    private InputStream mInputStream=null;
    
    private ImageDecoderCallbackListener mCallbackListener=null;
    private int mItemIndex4ImageDecoderCallbackListener=-1;
    
    /**
     * A file region is applied only when both offset and size are positive, so the -1 defaults
     * mean the whole file.
     */
    private int mOffset=-1;
    private int mSize=-1;
    private int mCheckTag=0;
    
    /**
     * The listener and index survive free and are cleared only by release, so they apply to every
     * later load on this decoder.
     */
    public void setImageDecoderCallbackListener(ImageDecoderCallbackListener listener, int itemIndex){
        this.mCallbackListener=listener;
        mItemIndex4ImageDecoderCallbackListener = itemIndex;
    }

    /**
     * Only the file-path load reads these values, and they persist across loads until release
     * resets them.
     */
    public void setDecodeOffsetSizeCheckSum(int offset, int size, int checkTag){
        this.mOffset = offset;
        this.mSize   = size;
        this.mCheckTag = checkTag;
    }

    /**
     * Returns null instead of throwing when creation fails with an Exception, so callers must
     * handle a null bitmap.
     */
    private Bitmap createBitmap(int width, int height, int colorDepth)
    {
        Bitmap bitmap = null;
        try {
            // A depth of exactly 32 gives ARGB_8888; any other value, including -1 for "not
            // given", gives RGB_565.
            bitmap = Bitmap.createBitmap(width, height, (colorDepth == 32) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        } catch (Exception e) {
            Log.e(LTAG, "createBitmap() NG e:" + e.getMessage());
        }
        return bitmap;
    }
    
    /**
     * Returns true once the job is set up and loading has started, not when decoding is done; the
     * caller must still drive iterate.
     */
    public boolean loadFromFilePathToBitmap(String filePath, GalleryBitmapDrawable resultBitmapDrawable, String mimeType, int preRotate, int preferWidth, int preferHeight, int colorDepth, int decodeFlags){
        free();
        return loadFromFilePathToBitmapWithoutFree(filePath, resultBitmapDrawable, mimeType, preRotate, preferWidth, preferHeight, colorDepth, decodeFlags);
    }
    
    /**
     * On any failure the partly built job is freed before returning false, so the decoder is left
     * in NOT_SETUP.
     */
    private boolean loadFromFilePathToBitmapWithoutFree(String filePath, GalleryBitmapDrawable resultBitmapDrawable, String mimeType, int preRotate, int preferWidth, int preferHeight, int colorDepth, int decodeFlags){
        decodeHandle=ImageLib.sInstance().decodeBegin();
        if(0==decodeHandle){
            Log.e(LTAG,"loadFromFilePathToBitmap() NG - decodeBegin");
            free();
            return false;
        }

        // In native-bitmap mode the job writes into a native bitmap instead of a Java Bitmap; the
        // result handle is reused if an earlier load already created it.
        boolean isDecodeNativeBitmap = (decodeFlags & 0x2000) != 0;
        if(isDecodeNativeBitmap){
        	ImageLib.sInstance().setUseNativeBitmap(decodeHandle);
        	if(resultNativeBitmapHandle == 0){
	        	resultNativeBitmapHandle=ImageLib.sInstance().createNativeBitmap();
	        	if(Constants.DEBUG)Log.d(LTAG,"++NATIVE_BITMAP_COUNT [ImageDecoder][ImageDecoder]" + (++NATIVE_BITMAP_COUNT) + ", " + resultNativeBitmapHandle);
        	}
        }
        
        // This flag bit makes the native load run in time slices through doLoad instead of
        // finishing inside this call.
        boolean isIterator = (decodeFlags & 0x40) != 0;

        mMimeType=mimeType;
        if(!setupDecodeParameters(preRotate, preferWidth, preferHeight, colorDepth, decodeFlags)){
            Log.e(LTAG,"loadFromFilePathToBitmap() NG - setupDecodeParameters");
            free();
            return false;
        }
        
        // Restricts decoding to a region of the file when setDecodeOffsetSizeCheckSum supplied
        // positive values.
        if(mOffset>0 && mSize>0){
            if(Constants.DEBUG)
            {
                Log.d(LTAG, "[loadFromFilePathToBitmapWithoutFree] mOffset="+mOffset+", mSize="+mSize+", mCheckTag="+mCheckTag);
            }
            ImageLib.sInstance().setDecodedImageBufferRegionInFile(decodeHandle, mOffset, mSize, mCheckTag);
        }
        
        // A non-zero result is treated as failure; with the iterator bit set, 0 only means the
        // incremental load has started.
        int rs=ImageLib.sInstance().loadFromFilePathIteration(decodeHandle, filePath, isIterator);
        if(0!=rs){
            Log.e(LTAG,"loadFromFilePathToBitmap() NG - loadFromFilePath "+rs+"  "+filePath);
            free();
            return false;
        }
        
        this.mFilePath=filePath;
        
        this.toSunnyTexture=false;
        
        // In iterator mode dimensions are unknown yet and doLoad reads them later; otherwise they
        // are read now and the listener is told before decoding starts.
        if(isIterator)
            state=STATE.LOAD_FILE;
        else{
            mPhotoWidth =ImageLib.sInstance().getWidth(decodeHandle);
            mPhotoHeight=ImageLib.sInstance().getHeight(decodeHandle);
            getIsLoadFromExif(decodeHandle);
            
            // Needs mFilePath, which is why the path is stored above before this call.
            adjustWidthHeightFromSource();
            
            if(mCallbackListener!=null)
                mCallbackListener.onLoadComplete(this, mItemIndex4ImageDecoderCallbackListener, mPhotoWidth, mPhotoHeight);
            
            state=STATE.DECODE;
        }
        
        // Stored after the load succeeds; doDecode decodes into this drawable's bitmap when it is
        // not null.
        mBitmapDrawable=resultBitmapDrawable;
        return true;
    }
    
    /**
     * Passes null MIME type and -1 color depth, so setupDecodeParameters skips the color-depth
     * setting and createBitmap picks RGB_565.
     */
    public boolean loadFromParcelFileDescriptorToBitmap(ParcelFileDescriptor parcelFileDescriptor, GalleryBitmapDrawable resultBitmapDrawable, int preRotate, int preferWidth, int preferHeight, int decodeFlags){
    	return loadFromParcelFileDescriptorToBitmap(parcelFileDescriptor, resultBitmapDrawable, null, preRotate, preferWidth, preferHeight, -1, decodeFlags);
    }
    
    public boolean loadFromParcelFileDescriptorToBitmap(ParcelFileDescriptor parcelFileDescriptor, GalleryBitmapDrawable resultBitmapDrawable, String mimeType, int preRotate, int preferWidth, int preferHeight, int colorDepth, int decodeFlags){
        free();
        return loadFromParcelFileDescriptorToBitmapWithoutFree(parcelFileDescriptor, resultBitmapDrawable, mimeType, preRotate, preferWidth, preferHeight, colorDepth, decodeFlags);
    }
    
    /**
     * The descriptor is stored before the job is opened, so a failure here still closes it through
     * free.
     */
    private boolean loadFromParcelFileDescriptorToBitmapWithoutFree(ParcelFileDescriptor parcelFileDescriptor, GalleryBitmapDrawable resultBitmapDrawable, String mimeType, int preRotate, int preferWidth, int preferHeight, int colorDepth, int decodeFlags){
        mParcelFileDescriptor=parcelFileDescriptor;
        FileDescriptor fileDescriptor=mParcelFileDescriptor.getFileDescriptor();
        decodeHandle=ImageLib.sInstance().decodeBegin();
        if(0==decodeHandle){
            Log.e(LTAG,"loadFromFileDescriptor() NG - decodeBegin");
            free();
            return false;
        }
        

        boolean isDecodeNativeBitmap = (decodeFlags & 0x2000) != 0;
        if(isDecodeNativeBitmap){
        	ImageLib.sInstance().setUseNativeBitmap(decodeHandle);
        	if(resultNativeBitmapHandle == 0){
	        	resultNativeBitmapHandle=ImageLib.sInstance().createNativeBitmap();
	        	if(Constants.DEBUG)Log.d(LTAG,"++NATIVE_BITMAP_COUNT [ImageDecoder][ImageDecoder]" + (++NATIVE_BITMAP_COUNT) + ", " + resultNativeBitmapHandle);
        	}
        }

        boolean isIterator = (decodeFlags & 0x40) != 0;

        // Starts as -1 so that an OutOfMemoryError thrown by the native load is caught and treated
        // as a failed load.
        int rs = -1;
        mMimeType=mimeType;
        if(!setupDecodeParameters(preRotate, preferWidth, preferHeight, colorDepth, decodeFlags)){
            Log.e(LTAG,"loadFromFileDescriptor() NG - setupDecodeParameters");
            free();
            return false;
        }
        
        try{
        rs=ImageLib.sInstance().loadFromFileDescriptor(decodeHandle, fileDescriptor, isIterator);
        }catch(OutOfMemoryError e){
        	Log.e(LTAG, e.getMessage());
        }
        if(0!=rs){
            Log.e(LTAG,"loadFromFileDescriptor() NG - loadFromFileDescriptor "+rs+"  "+fileDescriptor);
            free();
            return false;
        }
        
        this.toSunnyTexture=false;
        
        // The descriptor stays open in iterator mode because doLoad keeps reading from it; in
        // direct mode it is closed once the dimensions are read.
        if(isIterator)
            state=STATE.LOAD_FD;
        else{
            mPhotoWidth =ImageLib.sInstance().getWidth(decodeHandle);
            mPhotoHeight=ImageLib.sInstance().getHeight(decodeHandle);
            getIsLoadFromExif(decodeHandle);
            
            if(mCallbackListener!=null)
                mCallbackListener.onLoadComplete(this, mItemIndex4ImageDecoderCallbackListener, mPhotoWidth, mPhotoHeight);
            
            closeMemberParcelFileDescriptor();
            closeMemberInputStream();
            
            state=STATE.DECODE;
        }
        
        mBitmapDrawable=resultBitmapDrawable;
        return true;
    }
    
    /**
     * Passes -1 color depth, so no color depth is forced on the decode job.
     */
    public boolean loadFromInputStreamToBitmap(InputStream inputStream, GalleryBitmapDrawable resultBitmapDrawable, int preRotate, int preferWidth, int preferHeight, int decodeFlags){
        free();
        return loadFromInputStreamToBitmapWithoutFree(inputStream, resultBitmapDrawable, preRotate, preferWidth, preferHeight, -1, decodeFlags);
    }
    
    public boolean loadFromInputStreamToBitmap(InputStream inputStream, GalleryBitmapDrawable resultBitmapDrawable, int preRotate, int preferWidth, int preferHeight, int colorDepth, int decodeFlags){
        free();
        return loadFromInputStreamToBitmapWithoutFree(inputStream, resultBitmapDrawable, preRotate, preferWidth, preferHeight, colorDepth, decodeFlags);
    }
    
    /**
     * Unlike the other two loaders, decode parameters are set here before native-bitmap mode is
     * enabled, and the MIME type is left as free cleared it.
     */
    private boolean loadFromInputStreamToBitmapWithoutFree(InputStream inputStream, GalleryBitmapDrawable resultBitmapDrawable, int preRotate, int preferWidth, int preferHeight, int colorDepth, int decodeFlags){
        decodeHandle=ImageLib.sInstance().decodeBegin();
        if(0==decodeHandle){
            Log.e(LTAG,"loadFromInputStream() NG - decodeBegin");
            free();
            return false;
        }
        
        if(!setupDecodeParameters(preRotate, preferWidth, preferHeight, colorDepth, decodeFlags)){
            Log.e(LTAG,"loadFromInputStream() NG - setupDecodeParameters");
            free();
            return false;
        }
        

        boolean isDecodeNativeBitmap = (decodeFlags & 0x2000) != 0;
        if(isDecodeNativeBitmap){
        	ImageLib.sInstance().setUseNativeBitmap(decodeHandle);
        	if(resultNativeBitmapHandle == 0){
	        	resultNativeBitmapHandle=ImageLib.sInstance().createNativeBitmap();
	        	if(Constants.DEBUG)Log.d(LTAG,"++NATIVE_BITMAP_COUNT [ImageDecoder][ImageDecoder]" + (++NATIVE_BITMAP_COUNT) + ", " + resultNativeBitmapHandle);
        	}
        }
        
        boolean isIterator = (decodeFlags & 0x40) != 0;

        int rs = -1;
        try{
        rs=ImageLib.sInstance().loadFromInputStream(decodeHandle, inputStream, isIterator);
        }catch(OutOfMemoryError e){
        	Log.e(LTAG, e.getMessage());
        }
        if(0!=rs){
            Log.e(LTAG,"loadFromInputStream() NG - loadFromInputStream "+rs+"  "+inputStream);
            free();
            return false;
        }
        
        // Stored only after a successful start, so a failed start does not close the caller's
        // stream through free; on success this decoder closes it.
        this.mInputStream=inputStream;
        this.toSunnyTexture=false;
        if(isIterator)
            state=STATE.LOAD_IS;
        else{
            mPhotoWidth=ImageLib.sInstance().getWidth(decodeHandle);
            mPhotoHeight=ImageLib.sInstance().getHeight(decodeHandle);
            getIsLoadFromExif(decodeHandle);
            
            // Reads bounds from mInputStream, which was stored just above, with BitmapFactory.
            adjustWidthHeightFromSource();
            
            if(mCallbackListener!=null)
                mCallbackListener.onLoadComplete(this, mItemIndex4ImageDecoderCallbackListener, mPhotoWidth, mPhotoHeight);
            
            state=STATE.DECODE;
        }
        
        mBitmapDrawable=resultBitmapDrawable;
        return true;
    }
    
    /**
     * Applies settings in a fixed order: degree, preferred size, scale type, EXIF-first, color
     * depth; the first non-zero native result stops the chain and returns false.
     */
    private boolean setupDecodeParameters(int preRotate, int preferWidth, int preferHeight, int requireColorDepth, int decodeFlags){
    	boolean isResult = false;
    	if(0==decodeHandle){
    		Log.e(LTAG,"setupDecodeParameters() NG - null decodeHandle");
    		isResult = false;
    	}else {
			mDecodeFlags = decodeFlags;
			
	        int rs=ImageLib.sInstance().setDegree(decodeHandle, preRotate);
	        if(0!=rs){
	            Log.e(LTAG,"setupDecodeParameters() NG - setDegree "+rs+"  "+preRotate);
	            isResult = false;
	        } else {
		        rs=ImageLib.sInstance().setPreferSize(decodeHandle, preferWidth, preferHeight);
		        if(0!=rs){
		            Log.e(LTAG,"setupDecodeParameters() NG - setPreferSize "+rs+"  "+preferWidth+","+preferHeight);
		            isResult = false;
		        } else {
		            // Bit 2 picks scale type 1 and takes priority over bit 4, which picks type 2;
		            // with neither set the type stays 0, e.g. flags 6 give type 1.
		            int scaleType=0;
		            if(0!=(decodeFlags&2))
		                scaleType=1;
		            else if(0!=(decodeFlags&4))
		                scaleType=2;
		            
		            rs=ImageLib.sInstance().setScaleType(decodeHandle, scaleType);
		            if(0!=rs){
		                Log.e(LTAG,"setupDecodeParameters() NG - setScaleType "+rs+"  "+decodeFlags);
		                isResult = false;
		            } else {
		            	// Asks the job to load from EXIF data first when bit 0x10 is set;
		            	// isLoadFromExif later reports whether that happened.
		            	if(0!=(decodeFlags&0x10)){
			                rs=ImageLib.sInstance().setLoadFromExifFirst(decodeHandle, true);
			                if(0!=rs){
			                    Log.e(LTAG,"setupDecodeParameters() NG - setLoadFromExifFirst "+rs);
			                    return false;
			                }
			            }
		            	
		            	// A color depth is sent to the job only when one is given (not -1) and bit
		            	// 0x200 is set.
		            	if(requireColorDepth != -1){
		            		if(0!=(decodeFlags&0x200)){
		            			rs = ImageLib.sInstance().setBitmapColorDepth(decodeHandle, requireColorDepth);
				                if(0!=rs){
				                    Log.e(LTAG,"setupDecodeParameters() NG - setBitmapColorDepth "+rs);
				                    return false;
				                }
		            		}
		            	}
		            	
	            		// Stored even when it is -1, so createBitmap later falls back to RGB_565.
	            		mColorDepth = requireColorDepth;
		                isResult = true;
		            }
		        }
	        }
    	}
    	
    	return isResult;
    }
    
    // also release bitmap attached!!
    public void free(){
        // Clears per-decode state but keeps the native result bitmap, listener and file region,
        // which release clears.
        this.outputSunnyBitmap=0;
        this.outputSunnyTexture=0;
        
        this.mPhotoWidth=0;
        this.mPhotoHeight=0;
        
        closeMemberParcelFileDescriptor();
        closeMemberInputStream();
        
        // Recycles only a bitmap that was not taken out; after takeOutBitmap this field is null
        // and the caller owns the bitmap.
        if(resultBitmap!=null){
            resultBitmap.recycle();
            resultBitmap=null;
        }

        // An open job still has to be ended: in native mode it is ended into a temporary native
        // bitmap that is destroyed at once, so the kept result handle is left untouched.
        if(0!=decodeHandle){
    		if( (mDecodeFlags & 0x2000) != 0){
    			int tempNativeBitmapHandle=ImageLib.sInstance().createNativeBitmap();
    			if(Constants.DEBUG)Log.d(LTAG,"++NATIVE_BITMAP_COUNT [ImageDecoder][free]" + (++NATIVE_BITMAP_COUNT) + ", " + tempNativeBitmapHandle);
    			if(0 != tempNativeBitmapHandle){
			        ImageLib.sInstance().decodeEndForNativeBitmap(decodeHandle, tempNativeBitmapHandle);
			        ImageLib.sInstance().destroyNativeBitmap(tempNativeBitmapHandle);
    				if(Constants.DEBUG)Log.d("CacheTask","--NATIVE_BITMAP_COUNT [ImageDecoder][free]" + (--NATIVE_BITMAP_COUNT) + ", " + tempNativeBitmapHandle);
    			}
    		}else {
				ImageLib.sInstance().decodeEnd(decodeHandle, null);
    		}
    		decodeHandle=0;
        }
        
        this.toSunnyTexture=false;
        
        state=STATE.NOT_SETUP;
        mIsLoadFromExif = false;
        mMimeType = null;
        mDecodeFlags = 0;
        
        mFilePath=null;
    }
    
    /**
     * Ends the lifetime of this decoder's resources: destroys the native result bitmap first, then
     * frees per-decode state, then forgets settings that free keeps.
     */
    public void release(){
    	if(resultNativeBitmapHandle != 0)
    	{
    		ImageLib.sInstance().destroyNativeBitmap(resultNativeBitmapHandle);
			if(Constants.DEBUG)Log.d("CacheTask","--NATIVE_BITMAP_COUNT [ImageDecoder][release]" + (--NATIVE_BITMAP_COUNT) + ", " + resultNativeBitmapHandle);
    		resultNativeBitmapHandle=0;
    	}
    	
    	free();
    	
    	mCallbackListener=null;
    	mItemIndex4ImageDecoderCallbackListener=-1;
    	
        mOffset=-1;
        mSize=-1;
        mCheckTag=0;
        
        mBitmapDrawable=null;
    }
    
    /*
     *    true if need continue ,false if done
     * OR 
     *    false as job done, successful or fail
     */
    public boolean iterate(long ticksMs){
        boolean needContinue=false;
        // Deadline for this call, e.g. a 16 ms budget at clock 1000 gives 1016; only the
        // conversion and texture stages check it, while load and decode each receive the full
        // budget.
        long leftTime=SystemClock.elapsedRealtime()+ticksMs;
        
        if(state==STATE.NOT_SETUP){
            Log.e(LTAG,"iterate() NG - not setup");
            return needContinue;
        }
        
        // Stages fall through: when one finishes within this call it returns false, and the next
        // stage runs in the same call.
        if(state==STATE.LOAD_FILE || state==STATE.LOAD_FD || state==STATE.LOAD_IS){
            if(doLoad(ticksMs))
                return true;
        }
        
        if(state==STATE.DECODE){
            if(doDecode(ticksMs))
                return true;
        }
        
        // Skipped for this call if the deadline has passed, returning true so the caller calls
        // again.
        if(state==STATE.CONVERT_TO_SUNNY_BITMAP){
            if(SystemClock.elapsedRealtime()>=leftTime)
                return true;
            if(doConvertToSunnyBitmap(ticksMs))
                return true;
        }
        
        if(state==STATE.MAKE_TEXTURE){
            if(SystemClock.elapsedRealtime()>=leftTime)
                return true;
            if(doMakeTexture(ticksMs))
                return true;
        }
        
        // FAILED, SUCCEEDED and any other state all end here with false; succeeded tells the
        // caller which outcome it was.
        if(state==STATE.FAILED){
            
        }else if(state==STATE.SUCCEEDED){
            
        }else{
            
        }
        
        return needContinue;
    }
    
    public boolean succeeded(){
        return state==STATE.SUCCEEDED;
    }
    
    /**
     * Hands ownership to the caller: the field is cleared so free no longer recycles this bitmap.
     */
    public Bitmap takeOutBitmap(){
        Bitmap rs=resultBitmap;
        resultBitmap=null;
        return rs;
    }
    
    /**
     * Exchanges contents between the kept result handle and the caller's handle, so the result
     * handle stays valid for reuse by later loads.
     */
    public void takeOutNativeBitmapHandle(int outputNativeBitmapHandle)
    {
    	ImageLib.sInstance().swapNativeBitmap(resultNativeBitmapHandle, outputNativeBitmapHandle);
    }
    
    public int getFullPhotoWidth(){
        return mPhotoWidth;
    }
    
    public int getFullPhotoHeight(){
        return mPhotoHeight;
    }
    
    /**
     * Returns true while the native load needs more slices; false once it either moved to DECODE
     * or FAILED, which iterate tells apart by the state.
     */
    private boolean doLoad(long ticksMs){
        if(0==decodeHandle){
            Log.e(LTAG,"doLoad() NG - null decodeHandle");
            closeMemberParcelFileDescriptor();
            closeMemberInputStream();
            state=STATE.FAILED;
            return false;
        }
        
        int rs=-1;
        if(state==STATE.LOAD_FILE)
            rs=ImageLib.sInstance().loadFilePathIterate(decodeHandle, ticksMs);
        else if(state==STATE.LOAD_FD)
        {
        	try{
        	rs=ImageLib.sInstance().loadFDIterate(decodeHandle, ticksMs);
        	}catch(OutOfMemoryError e){
        		Log.e(LTAG, e.getMessage());
        	}
        }
        else if(state==STATE.LOAD_IS)
        {
        	try{
            rs=ImageLib.sInstance().loadInputStreamIterate(decodeHandle, ticksMs);
        	}catch(OutOfMemoryError e){
        		Log.e(LTAG, e.getMessage());
        	}
        }
        else{
            Log.e(LTAG,"doLoad() NG - unknow state "+state);
            state=STATE.FAILED;
            return false;
        }
        
        // Result 0 means more slices are needed, 3 means loading is complete, and any other value
        // is a failure.
        if(rs==0){
            // need a next iterator
            return true;    
        }else if(rs==3){
            // Dimensions and bounds are read before the source is closed below, since
            // adjustWidthHeightFromSource reads from that same source.
            mPhotoWidth =ImageLib.sInstance().getWidth(decodeHandle);
            mPhotoHeight=ImageLib.sInstance().getHeight(decodeHandle);
            getIsLoadFromExif(decodeHandle);
            
            adjustWidthHeightFromSource();
            
            if(mCallbackListener!=null)
                mCallbackListener.onLoadComplete(this, mItemIndex4ImageDecoderCallbackListener, mPhotoWidth, mPhotoHeight);
            
            if(Constants.DEBUG)Log.d(LTAG,"doLoad() - load success w/h "+mPhotoWidth+"/"+mPhotoHeight);

            closeMemberParcelFileDescriptor();
            closeMemberInputStream();

            state=STATE.DECODE;
        }else{
            // The source is closed on failure too, so no descriptor or stream is left open after
            // FAILED.
            Log.e(LTAG,"doLoad() NG - loadIterate "+rs);
            closeMemberParcelFileDescriptor();
            closeMemberInputStream();
            state=STATE.FAILED;
            return false;
        }
        
        return false;
    }
    
    /**
     * Returns true while decoding needs more slices; result 1 from the job means decoding is done
     * and the job is ended here.
     */
    private boolean doDecode(long ticksMs){
        if(0==decodeHandle){
            Log.e(LTAG,"doDecode() NG - null decodeHandle");
            state=STATE.FAILED;
            return false;
        }
        
        int rs=ImageLib.sInstance().decodeIterate(decodeHandle, ticksMs);
        if(rs==0){
            // need a next iterator
            return true;
        }else if(rs==1){
            boolean isDecodeNativeBitmap = (mDecodeFlags & 0x2000) != 0;
            if(isDecodeNativeBitmap){
            	if(0 == resultNativeBitmapHandle){
            		Log.e(LTAG,"doDecode() NG - decode finish, but null nativeBitmap");
                    state=STATE.FAILED;
                    return false;
            	}
            	// Ends the job into the kept native result handle, which takeOutNativeBitmapHandle
            	// then hands over.
            	ImageLib.sInstance().decodeEndForNativeBitmap(decodeHandle, resultNativeBitmapHandle);
            	decodeHandle=0;
            }else{
            	// let java do createBitmap
            	if(mBitmapDrawable == null){
            		// With no target drawable, a new bitmap is allocated at the job's decode size,
            		// which may differ from the full photo size.
            		int decodeWidth = ImageLib.sInstance().getDecodeWidth(decodeHandle);
            		int decodeHeight = ImageLib.sInstance().getDecodeHeight(decodeHandle);
            		resultBitmap=createBitmap(decodeWidth, decodeHeight, mColorDepth);
            	}else{
            		resultBitmap = mBitmapDrawable.getBitmap();
            	}
            	// The handle is cleared right after ending the job, whether or not it succeeded,
            	// so free does not end it again.
            	boolean bRet = ImageLib.sInstance().decodeEnd(decodeHandle, resultBitmap);
            	decodeHandle=0;
            	if(!bRet){
            		Log.w(LTAG, "[doDecode] decode fail.");
            		// Only a bitmap this decoder allocated is recycled; the drawable's bitmap
            		// belongs to the drawable.
            		if(mBitmapDrawable == null && resultBitmap != null)
            			resultBitmap.recycle();
	            	state=STATE.FAILED;
	            	mBitmapDrawable = null;
	            	resultBitmap = null;
	            	return false;
            	}
            }

            // Either way false is returned, so iterate falls through to the next stage in the same
            // call.
            if(toSunnyTexture)
                state=STATE.CONVERT_TO_SUNNY_BITMAP;
            else
                state=STATE.SUCCEEDED;
            
            return false;
        }else{
            Log.e(LTAG,"doDecode() NG - decodeIterate "+rs);
            state=STATE.FAILED;
            return false;
        }
    }
    
    /**
     * Copies the decoded Java bitmap into the Sunny bitmap handle; needs both a decoded bitmap and
     * a non-zero outputSunnyBitmap.
     */
    boolean doConvertToSunnyBitmap(long ticksMs){
        if(resultBitmap==null){
            Log.e(LTAG,"doConvertToSunnyBitmap() NG - null bitmap");
            state=STATE.FAILED;
            return false;
        }
        
        if(outputSunnyBitmap==0){
            Log.e(LTAG,"doConvertToSunnyBitmap() NG - null sunny bitmap");
            state=STATE.FAILED;
            return false;
        }
        
        if(!Sunny.Bitmap_Set(outputSunnyBitmap, resultBitmap)){
            Log.e(LTAG,"doConvertToSunnyBitmap() NG - set sunny bitmap");
            state=STATE.FAILED;
            return false;
        }
        
        state=STATE.MAKE_TEXTURE;
        return false;
    }
    
    /**
     * Builds the texture from the Sunny bitmap filled by the previous stage, so this must follow
     * doConvertToSunnyBitmap.
     */
    private boolean doMakeTexture(long ticksMs){
        /******************************************************
            before use, must send it to sunny render thread !
        ******************************************************/
        
        if(outputSunnyBitmap==0){
            Log.e(LTAG,"doMakeTexture() NG - null sunny bitmap");
            state=STATE.FAILED;
            return false;
        }
        
        if(outputSunnyTexture==0){
            Log.e(LTAG,"doMakeTexture() NG - null texture");
            state=STATE.FAILED;
            return false;
        }
        
        //bitmapToTexture need sunny bitmap!
        if(!Sunny.Texture_SetupByBitmap_InRenderThread(outputSunnyTexture, outputSunnyBitmap, true)){
            Log.e(LTAG,"doMakeTexture() NG - setup");
            state=STATE.FAILED;
            return false;
        }

        // Last stage; iterate then returns false and succeeded reports true.
        state=STATE.SUCCEEDED;
        return false;
    }
    
    /**
     * Close errors are printed and ignored; the field is cleared either way so the descriptor is
     * not closed twice.
     */
    private void closeMemberParcelFileDescriptor(){
        if(mParcelFileDescriptor!=null){
            try {
                mParcelFileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mParcelFileDescriptor=null;
        }
    }
    
    /**
     * Same pattern as for the descriptor: errors are printed, and the field is cleared so the
     * stream is closed at most once.
     */
    private void closeMemberInputStream(){
        if(mInputStream!=null){
            try {
                mInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mInputStream=null;
        }
    }
    
    public boolean isLoadFromExif(){
        return mIsLoadFromExif;
    }
    
    /**
     * Must run while the decode job is still open, so each load path calls it right after reading
     * the dimensions.
     */
    private void getIsLoadFromExif(int decodeHandle){
        mIsLoadFromExif = ImageLib.sInstance().isLoadFromExif(decodeHandle);
    }
    
    /**
     * Goes straight to the current job; with no open job the handle passed is 0.
     */
    public void setPreferSize(int width, int height){
        ImageLib.sInstance().setPreferSize(decodeHandle, width, height);
    }
    
    /**
     * Replaces the native dimensions with the source's real bounds when they are larger, e.g.
     * 160x120 from EXIF against 4000x3000 from BitmapFactory gives 4000x3000.
     */
    private void adjustWidthHeightFromSource(){
        // Runs only when both the EXIF-first bit 0x10 and bit 0x1000 are set.
        if(mDecodeFlags != 0 && ((mDecodeFlags & 0x10) != 0) &&  ((mDecodeFlags & 0x1000) != 0)){
            String path = mFilePath;
            ParcelFileDescriptor pfd = mParcelFileDescriptor;
            InputStream is = mInputStream;
            
            if(path == null && pfd == null && is == null){
                return;
            }
            
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Reads only the header for outWidth and outHeight; no pixels are allocated.
                options.inJustDecodeBounds = true;
                
                if(path != null){
                    BitmapFactory.decodeFile(path, options);
                }else if(pfd != null){
                    BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, options);
                }else if(is != null){
                    BitmapFactory.decodeStream(is, null, options);
                }else{
                    Log.e(LTAG, "[ImageDecoder][adjustWidthHeightFromSource] Image source is null");
                    return;
                }
                
                int width = options.outWidth;
                int height = options.outHeight;
                // If either side is larger, both are replaced together so width and height always
                // come from the same source.
                if(width > mPhotoWidth || height > mPhotoHeight){
                    mPhotoWidth = width;
                    mPhotoHeight = height;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
