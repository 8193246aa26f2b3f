/*
 * Plays an animated GIF on its own looper thread: it decodes one frame at a time, scales it to the
 * screen size, passes it to a listener, then reschedules itself after that frame's duration.
 * Clients hand it a load item through addLoadItem; the item waits in a LOCK-guarded slot until the
 * thread's load message makes it the current item and opens a parser. Each decode message renders
 * the current frame into one of at most two bitmaps, which the listener returns with
 * addReusedBitmap so that decoding can continue. A load or decode failure, a clear request or
 * release drops the parser, the current load item and the reuse queue. Call start, then
 * initHandler, before any method that posts messages.
 */
package com.htc.sunny2.fullfilmview;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.helper.AnimationGifParserHelper;
import com.htc.lib1.GIFImageParser;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AnimationGifDecoder extends HandlerThread{
    /**
     * Message codes handled by onMessage; only this class posts them, because mHandler is private.
     */
    private static final int MSG_LOAD_ANIMATION_GIF = 60000;
    private static final int MSG_DECODE = 60001;
    private static final int MSG_CLEAR_RESOURCE = 60002;
    private static final int MSG_QUIT = 60003;
    private static final String TAG_NAME = "AnimationGifDecoder";
    private Handler mHandler = null;
    private AnimationGifDecodeReadyListener mCallback = null;
    private GIFImageParser mParser = null;
    /**
     * Per-frame durations that doDecode fills as it goes; a 0 entry means the duration has not
     * been fetched yet.
     */
    private long [] mFrameDurations = null;
    private int mFrameCount = 0;
    /**
     * Per-frame rectangles cached by doDecode; a null entry means the rectangle has not been
     * fetched yet.
     */
    private Rect [] mFrameRect = null;
    /**
     * Index of the frame the next decode renders, kept in 0..mFrameCount-1 and wrapped by
     * increaseFramePosition.
     */
    private int mFramePos = 0;
    /**
     * Guards mTempLoadItem, which the client thread writes in addLoadItem and the decoder thread
     * takes in loadData.
     */
    private final Object LOCK = new Object();
    /**
     * Item being animated; only the decoder thread reads or replaces it.
     */
    private AnimationGifLoadItem mCurrentLoadItem = null;
    /**
     * Newest item waiting to be loaded; a newer addLoadItem call clears it and takes its place.
     */
    private AnimationGifLoadItem mTempLoadItem = null;
    private final int BITMAP_REUSE_COUNT = 2;
    /**
     * Holds bitmaps the listener has handed back; its capacity of BITMAP_REUSE_COUNT caps how many
     * can wait here.
     */
    private ArrayBlockingQueue<Bitmap> mBitmapReuseQueue = null;
    /**
     * Bitmaps allocated for decoding since the last clear; once this reaches BITMAP_REUSE_COUNT,
     * getABitmapForDecode waits on the queue instead of allocating.
     */
    private int mBitmapsCreatedForReuseQueue = 0;
    /**
     * Target sides handed to the scaling helper until setScreenSize replaces them.
     */
    private int mLongSideLength = 960;
    private int mShortSideLength = 540;
    /**
     * Set by release on the caller's thread; it makes later client calls no-ops and makes the
     * decode path stop after its wait on the queue is released.
     */
    private boolean quitFlag = false;
    /**
     * Set after each successful load so that only the first frame decoded for an item gets the
     * detailed log.
     */
    private boolean mShouldPrintLogForFirstTime = false;

    public AnimationGifDecoder(String name){
        super(name);
        mBitmapReuseQueue = new ArrayBlockingQueue<Bitmap>(BITMAP_REUSE_COUNT);
    }

    /**
     * Invoked on the decoder thread. The item's bitmap belongs to the listener until it is passed
     * back through addReusedBitmap; while both bitmaps are out, the next frame waits for one to
     * come back.
     */
    public static interface AnimationGifDecodeReadyListener {
        public void onAnimationGifDecodeReady(AnimationGifDecodeItem gifItem);
    }
    
    public void setAnimationGifDecodeReadyCallback(AnimationGifDecodeReadyListener callback){
        mCallback = callback;
    }
    
    /**
     * getLooper waits until the thread's looper is ready and returns null if the thread was never
     * started, so call this after start().
     */
    public void initHandler(){
        mHandler = new Handler(this.getLooper()) {
            public void handleMessage(Message msg) {
                onMessage(msg);
            }
        };
    }

    /**
     * Non-positive sides are rejected and the previous values kept. doDecode reads both fields on
     * every frame, so a change applies from the next decoded frame.
     */
    public void setScreenSize(int longSideLength, int shortSideLength){
        if(longSideLength > 0 && shortSideLength > 0){
            mLongSideLength = longSideLength;
            mShortSideLength = shortSideLength;
            if(Constants.DEBUG) {
                com.htc.album.AlbumUtility.Log.d(TAG_NAME, "[setScreenSize]long/short length = "
                        + longSideLength+","+shortSideLength);
            }
        }else{
            com.htc.album.AlbumUtility.Log.w(TAG_NAME, "[setScreenSize]illegal long/short length = "
                    + longSideLength+","+shortSideLength);
        }
    }
    
    /**
     * Pending load and decode messages are dropped so no more frames are scheduled before clearAll
     * runs. clearAll leaves mTempLoadItem alone, and a later addLoadItem removes this clear
     * message again.
     */
    public void triggerClearResource(){
        mHandler.removeMessages(MSG_LOAD_ANIMATION_GIF);
        mHandler.removeMessages(MSG_DECODE);
        mHandler.sendEmptyMessage(MSG_CLEAR_RESOURCE);
        if(Constants.DEBUG) {
            com.htc.album.AlbumUtility.Log.d(TAG_NAME, "[triggerClearResource]done");
        }
    }
    
    /**
     * Pending work is dropped so that MSG_QUIT is the next message queued; the flag then turns
     * later addLoadItem and addReusedBitmap calls into no-ops.
     */
    public void release(){
        mHandler.removeMessages(MSG_LOAD_ANIMATION_GIF);
        mHandler.removeMessages(MSG_DECODE);
        mHandler.removeMessages(MSG_CLEAR_RESOURCE);
        mHandler.sendEmptyMessage(MSG_QUIT);
        quitFlag = true;
        //wake up a decoder blocked on the reuse queue
        Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // A decoder blocked in getABitmapForDecode takes this bitmap, sees quitFlag, recycles it
        // and returns null, so the decode fails and the thread moves on to MSG_QUIT.
        mBitmapReuseQueue.offer(b);
        com.htc.album.AlbumUtility.Log.i(TAG_NAME, "[release]done");
    }
    
    /**
     * We should call this method after initHandler() is called
     */
    public void addLoadItem(AnimationGifLoadItem item){
        // Once release has run, the handler's looper is quitting, so new items are refused here.
        if(quitFlag){
            com.htc.album.AlbumUtility.Log.w(TAG_NAME, "[addLoadItem]quit already");
            return;
        }
        
        if(item == null){
            com.htc.album.AlbumUtility.Log.w(TAG_NAME, "[addLoadItem]item is null");
            return;
        }
        
        // This stops further frames of the previous item; its parser is released when the new item
        // loads. Removing old load messages makes repeated calls collapse into one load.
        mHandler.removeMessages(MSG_DECODE);
        mHandler.removeMessages(MSG_CLEAR_RESOURCE);
        mHandler.removeMessages(MSG_LOAD_ANIMATION_GIF);
        synchronized(LOCK){
            if(mTempLoadItem != null){
                // A pending item that was never loaded is cleared, which closes its stream or
                // descriptor.
                mTempLoadItem.clear();
            }
            mTempLoadItem = item;
            // The message is sent inside LOCK because loadData removes load messages under the
            // same lock while it takes the item. A message therefore cannot be removed without its
            // item also being taken.
            mHandler.sendEmptyMessage(MSG_LOAD_ANIMATION_GIF);
        }
        if(Constants.DEBUG) {
            com.htc.album.AlbumUtility.Log.d(TAG_NAME, "[addLoadItem]done");
        }
    }
    
    /**
     * Called by client after the decoded bitmap has been used
     */
    public void addReusedBitmap(Bitmap bitmap){
        if(quitFlag){
            com.htc.album.AlbumUtility.Log.w(TAG_NAME, "[addReusedBitmap]quit already");
            return;
        }
        
        if(bitmap == null){
            com.htc.album.AlbumUtility.Log.w(TAG_NAME, "[addReusedBitmap]bitmap is null");
        }else {
            // offer fails when BITMAP_REUSE_COUNT bitmaps are already waiting; in that case the
            // queue does not keep the bitmap.
            if(!mBitmapReuseQueue.offer(bitmap)){
                com.htc.album.AlbumUtility.Log.w(TAG_NAME, "[addReusedBitmap]add reused bitmap fail");
            }
        }
    }
    
    /**
     * Frees the previous current item, then moves the pending item into place under LOCK. It picks
     * the parser source by mDecoderType: 0 reads the file path, 1 and 3 read the descriptor, and 2
     * reads the stream. Any other value, such as the 7 left by AnimationGifLoadItem.clear, returns
     * false, and onMessage answers that with clearAll.
     */
    private boolean loadData(){
        boolean ret = false;
        clearCurrentLoadItem();
        synchronized(LOCK){
            mCurrentLoadItem = mTempLoadItem;
            mTempLoadItem = null;
            // The item taken here answers any other queued load message; running one of those
            // would only find a null pending item.
            mHandler.removeMessages(MSG_LOAD_ANIMATION_GIF);
        }
        /**
         *  Note:if client keeps add load item continuously ,
         *  mCurrentLoadItem may be null
         */
        if(mCurrentLoadItem == null){
            com.htc.album.AlbumUtility.Log.w(TAG_NAME, "[loadData] load item is null");
        }else{
            int decoderType = mCurrentLoadItem.mDecoderType;
            switch(decoderType){
            case 1:
            case 3:
                ret = loadFromParcelFileDescriptor(mCurrentLoadItem.mPfd);
                break;
            case 2:
                ret = loadFromInputStream(mCurrentLoadItem.mIs);
                break;
            case 0:
                ret = loadFromFilePath(mCurrentLoadItem.mFilePath);
                break;
            default:
                com.htc.album.AlbumUtility.Log.w(TAG_NAME, "[loadData]decoderType = "+decoderType);
                return ret;
            }
            if(Constants.DEBUG) {
                com.htc.album.AlbumUtility.Log.d(TAG_NAME, "[loadData]ret = "+ret);
            }
        }
        return ret;
    }
    
    /**
     * Releases any previous parser first. Returns true only when a parser is created and it
     * reports more than one frame. The descriptor and stream loaders below follow the same steps
     * and differ only in where the parser reads from.
     */
    private boolean loadFromFilePath(String path){
        boolean ret = false;
        clearFrameResources();
        if(path == null){
            com.htc.album.AlbumUtility.Log.w(TAG_NAME, "[loadFromFilePath]path is null");
        }else{
            mParser = AnimationGifParserHelper.setupGifImageParser(path);
            if(mParser == null){
                com.htc.album.AlbumUtility.Log.w(TAG_NAME, "[loadFromFilePath]parser is null");
            }else{
                mFrameCount = AnimationGifParserHelper.getFrameCount(mParser);
                if(initFrameResources() == false){
                    com.htc.album.AlbumUtility.Log.w(TAG_NAME, "[loadFromFilePath]initFrameResources fail");
                }else{
                    ret = true;
                }
            }
        }
        return ret;
    }
    
    /**
     * Same steps as loadFromFilePath, with the parser reading from a file descriptor.
     */
    private boolean loadFromParcelFileDescriptor(ParcelFileDescriptor pfd){
        boolean ret = false;
        clearFrameResources();
        if(pfd == null){
            com.htc.album.AlbumUtility.Log.w(TAG_NAME, "[loadFromParcelFileDescriptor]pfd is null");
        }else{
            mParser = AnimationGifParserHelper.setupGifImageParser(pfd);
            if(mParser == null){
                com.htc.album.AlbumUtility.Log.w(TAG_NAME, "[loadFromParcelFileDescriptor]parser is null");
            }else{
                mFrameCount = AnimationGifParserHelper.getFrameCount(mParser);
                if(initFrameResources() == false){
                    com.htc.album.AlbumUtility.Log.w(TAG_NAME, "[loadFromParcelFileDescriptor]initFrameResources fail");
                }else{
                    ret = true;
                }
            }
        }
        return ret;
    }
    
    /**
     * Same steps as loadFromFilePath, with the parser reading from an input stream.
     */
    private boolean loadFromInputStream(InputStream is){
        boolean ret = false;
        clearFrameResources();
        if(is == null){
            com.htc.album.AlbumUtility.Log.w(TAG_NAME, "[loadFromInputStream]input stream is null");
        }else{
            mParser = AnimationGifParserHelper.setupGifImageParser(is);
            if(mParser == null){
                com.htc.album.AlbumUtility.Log.w(TAG_NAME, "[loadFromInputStream]parser is null");
            }else{
                mFrameCount = AnimationGifParserHelper.getFrameCount(mParser);
                if(initFrameResources() == false){
                    com.htc.album.AlbumUtility.Log.w(TAG_NAME, "[loadFromInputStream]initFrameResources fail");
                }else{
                    ret = true;
                }
            }
        }
        return ret;
    }
    
    /**
     * Leaves mTempLoadItem untouched, so an item added while the previous one was being cleared
     * still loads when its message runs.
     */
    private void clearAll(){
        clearFrameResources();
        clearCurrentLoadItem();
        clearReuseQueue();
        // Resetting the counter means the next decoding pass allocates fresh bitmaps.
        mShouldPrintLogForFirstTime = false;
        if(Constants.DEBUG) {
            com.htc.album.AlbumUtility.Log.d(TAG_NAME, "[clearAll]done");
        }
    }
    
    /**
     * Requires at least two frames, so a count of 0 or 1 fails the load and the image is never
     * animated. The new arrays start as all 0 and null, which doDecode reads as "not fetched yet".
     * For example, a count of 3 gives arrays of length 3.
     */
    private boolean initFrameResources(){
        boolean ret = true;
        if(mFrameCount <=1){
            com.htc.album.AlbumUtility.Log.w(TAG_NAME, "[initFrameResources] frameCount is "+mFrameCount);
            ret = false;
        }else{
            mFrameDurations = new long[mFrameCount];
            mFrameRect = new Rect[mFrameCount];
            if(Constants.DEBUG) {
                com.htc.album.AlbumUtility.Log.d(TAG_NAME, "[initFrameResources]done,frame count ="
                        +mFrameCount);
            }
        }
        return ret;
    }
    
    private void clearCurrentLoadItem(){
        if(mCurrentLoadItem != null){
            mCurrentLoadItem.clear();
            mCurrentLoadItem = null;
        }
    }
    
    private void clearTempLoadItem(){
        synchronized(LOCK){
            if(mTempLoadItem != null){
                mTempLoadItem.clear();
                mTempLoadItem = null;
            }
        }
    }
    
    private void clearReuseQueue(){
        if(mBitmapReuseQueue != null) {
            mBitmapReuseQueue.clear();
        }
        // The counter goes back to 0 along with the queue, so getABitmapForDecode allocates again
        // on its next two calls.
        mBitmapsCreatedForReuseQueue  = 0;
    }
    
    private void resetFramePosition(){
        mFramePos = 0;
    }
    
    /**
     * Wraps to the first frame after the last one; with 3 frames the position runs 0, 1, 2, 0.
     */
    private void increaseFramePosition(){
        if(mFrameCount <= 1){
            com.htc.album.AlbumUtility.Log.w(TAG_NAME, "[increaseFramePosition]illegal frameCount ="
                    +mFrameCount);
        }else{
            int pos = mFramePos;
            pos++;
            if(pos > (mFrameCount-1)){
                pos = 0;
            }
            mFramePos = pos;
        }
    }
    
    private int getCurrentFramePosition(){
        return mFramePos;
    }
    
    /**
     * Setting the frame count to 0 makes increaseFramePosition a no-op until the next successful
     * load.
     */
    private void clearFrameResources(){
        mFrameCount = 0;
        resetFramePosition();
        if(mParser != null){
            mParser.release();
            mParser = null;
        }
        mFrameDurations = null;
        mFrameRect = null;
    }
    
    /**
     * Returns false whenever a step is missing or fails, and onMessage then calls clearAll.
     * Because the next MSG_DECODE is posted only at the end of a successful call, any failure ends
     * the animation loop.
     */
    private boolean doDecode(){
        boolean ret = true;
        if(mParser == null || mFrameDurations == null || mFrameRect == null 
                || mCurrentLoadItem == null){
            com.htc.album.AlbumUtility.Log.w(TAG_NAME, "[doDecode] parser or mFrameDuration"
                    + " or mFrameRect or mCurrentLoadItem is null");
            return false;
        }
        
        // Index and id are copied before the wait in getABitmapForDecode, for the callback and the
        // failure logs.
        int currentItemIndex = mCurrentLoadItem.mCurrentItemIndex;
        String currentItemId = mCurrentLoadItem.mCurrentItemId;
        
        int framePos = getCurrentFramePosition();
        // Guards the array reads below against a position outside 0..mFrameCount-1.
        if(framePos < 0 || framePos > (mFrameCount-1)){
            com.htc.album.AlbumUtility.Log.w(TAG_NAME, "[doDecode] frame pos = "+framePos
                    +",current index="+currentItemIndex+",current id="+currentItemId);
            return false;
        }
        
        long startTime = SystemClock.elapsedRealtime();
        long duration = mFrameDurations[framePos];
        // A 0 entry is fetched from the parser and cached; only a value of -1 or less counts as a
        // failure. A frame that reports 0 is queried again on every pass and then scheduled with
        // no delay.
        if(duration <= 0){
            duration = AnimationGifParserHelper.getFrameDuration(mParser, framePos);
            if(duration <= -1){
                com.htc.album.AlbumUtility.Log.w(TAG_NAME, "[doDecode] frame duration = "+duration
                        +",current index="+currentItemIndex
                        +",current id="+currentItemId);
                return false;
            }           
            mFrameDurations[framePos] = duration;
        }
        
        //do decode
        Bitmap bitmapFromParser = 
                AnimationGifParserHelper.getFrameBitmap(mParser,framePos);
        // The parser's bitmap serves only as the source for scaling; it is never handed to the
        // listener.
        if(bitmapFromParser == null){
            com.htc.album.AlbumUtility.Log.w(TAG_NAME, "[doDecode] bitmapFromParser is null"
                    +",current index="+currentItemIndex
                    +",current id="+currentItemId);
            return false;
        }
        
        //1.decide scale bitmap's w/h
        int sourceBitmapWidth = bitmapFromParser.getWidth();
        int sourceBitmapHeight = bitmapFromParser.getHeight();
        
        Rect rect = mFrameRect[framePos];
        if(rect == null){
            rect = AnimationGifParserHelper.getFrameRect(mParser, framePos);
            mFrameRect[framePos] = rect;
        }
        
        // Indices [0] and [1] of the returned array are used as the target width and height.
        int [] scaleBitmapSize = AnimationGifParserHelper.countScaledBitmapWidthHeight(rect,mLongSideLength, mShortSideLength);
        if(scaleBitmapSize == null){
            com.htc.album.AlbumUtility.Log.w(TAG_NAME, "[doDecode] scaleBitmapSize is null"
                    +",current index="+currentItemIndex
                    +",current id="+currentItemId);
            return false;
        }
        
        //2.get a decoded bitmap
        Bitmap scaledBitmap = 
                getABitmapForDecode(
                        scaleBitmapSize[0], 
                        scaleBitmapSize[1],
                        bitmapFromParser.getConfig());
        // Getting this bitmap can block for up to one minute while both bitmaps are out with the
        // listener.
        if(scaledBitmap == null){
            com.htc.album.AlbumUtility.Log.w(TAG_NAME, "[doDecode] scaledBitmap is null"
                    +",current index="+currentItemIndex
                    +",current id="+currentItemId);
            return false;   
        }else{
            // Checked after the wait because release may have woken this thread; the bitmap never
            // reaches the listener, so it is recycled here.
            if(quitFlag){
                scaledBitmap.recycle();
                com.htc.album.AlbumUtility.Log.i(TAG_NAME, "[doDecode]time to quit");
                return false;
            }
        }
        
        //3.copy to a decoded bitmap with scaled w/h
        if(!AnimationGifParserHelper.doScaleAndCropByImageLib(bitmapFromParser, scaledBitmap,scaleBitmapSize[0], scaleBitmapSize[1])){
            com.htc.album.AlbumUtility.Log.w(TAG_NAME, "[doDecode] copy bitmap fail"
                    +",current index="+currentItemIndex
                    +",current id="+currentItemId);
            // The bitmap was never handed out, so it is recycled here instead of being returned to
            // the queue.
            scaledBitmap.recycle();
            return false;
        }
        
        // Timed from before the frame fetch, so the delay below absorbs the fetch, scaling and
        // wait time.
        long spendTime = SystemClock.elapsedRealtime() - startTime;
        //log
        if(mShouldPrintLogForFirstTime){
            com.htc.album.AlbumUtility.Log.d(TAG_NAME, "[doDecode]pos="+framePos
                    +",duration="+duration+","
                    +"decode time="+spendTime
                    +",new size w/h ="+scaleBitmapSize[0]
                    + ","+scaleBitmapSize[1]
                    +",scaledBitmap="+scaledBitmap
                    +",item index="+currentItemIndex
                    +",item id="+currentItemId
                    +",source w/h="+sourceBitmapWidth
                    +","+sourceBitmapHeight);
            mShouldPrintLogForFirstTime = false;
        }
        
        //callback
        if(mCallback != null){
            // Runs on the decoder thread; from this point the listener holds scaledBitmap.
            mCallback.onAnimationGifDecodeReady(new AnimationGifDecodeItem(
                    currentItemIndex, 
                    currentItemId, 
                    scaledBitmap,
                    sourceBitmapWidth,
                    sourceBitmapHeight));
        }
        
        //prepare for next loop
        long delay = 0;
        // Example: a 100 ms frame that took 30 ms to produce is followed after 70 ms. If it took
        // 120 ms, the delay stays 0 and the next frame runs at once.
        if(duration > spendTime){
            delay = duration - spendTime;
        }
        // Posting before advancing is fine because the next MSG_DECODE runs on this same thread
        // only after this method returns, and so it sees the advanced position.
        mHandler.sendEmptyMessageDelayed(MSG_DECODE,delay);
        increaseFramePosition();
        ret = true;
        
        return ret;
    }

    /**
     * The first BITMAP_REUSE_COUNT calls allocate; later calls take a returned bitmap from the
     * queue. Returns null when the size or config is invalid, when the wait times out or is
     * interrupted, or when quitFlag is set.
     */
    private Bitmap getABitmapForDecode(int width, int height, Bitmap.Config config) {
        Bitmap bitmap = null;
        if(width > 0 && height > 0 && config != null) {            
            if (mBitmapsCreatedForReuseQueue < BITMAP_REUSE_COUNT) {
                bitmap = Bitmap.createBitmap(width, height, config);
                mBitmapsCreatedForReuseQueue++;
                Log.d(TAG_NAME, "[getABitmapForDecode] create new bitmap,w/h =" + width + "," +
                        height + ",config =" + config + ",count="+mBitmapsCreatedForReuseQueue);
            } else {
                try{
                    // While this waits, the decoder thread handles no other message, so a queued
                    // clear or new load runs only after a bitmap arrives or the minute passes.
                    bitmap = mBitmapReuseQueue.poll(1, TimeUnit.MINUTES);
                }catch(Exception e){
                    Log.w(TAG_NAME, "[getABitmapForDecode] e = " + e);
                }

                if(bitmap == null) {
                    Log.w(TAG_NAME, "[getABitmapForDecode]get a null bitmap from queue.");
                    // A null here makes doDecode fail, and the whole item is then cleared.
                    bitmap = null;
                } else {
                if(quitFlag){
                    bitmap.recycle();
                    Log.d(TAG_NAME, "[getABitmapForDecode]time to quit");
                    bitmap = null;
                }else if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
                        //size changed, replace the reused bitmap with a new one
                        mBitmapsCreatedForReuseQueue -= 1;
                        // Happens when setScreenSize or a frame rectangle changes the target size.
                        // The counter drops and rises by one, so it stays at BITMAP_REUSE_COUNT.
                        bitmap.recycle();
                        bitmap = Bitmap.createBitmap(width, height, config);
                        mBitmapsCreatedForReuseQueue++;
                        Log.d(TAG_NAME, "[getABitmapForDecode]reused bitmap w/h is not equal.create a new one,w/h =" + width + "," +
                                height + ",config =" + config + ",count="+mBitmapsCreatedForReuseQueue);
                    }
                }
            }
        } else {
            Log.w(TAG_NAME, "[getABitmapForDecode] illegal parameter w/h =" + width + "," + height);
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Runs on the decoder thread. Every change to parser, frame, current-item and reuse-queue
     * state happens here, apart from the queue's offers and clear from other threads.
     */
    private void onMessage(Message message){
        switch (message.what) {
        case MSG_LOAD_ANIMATION_GIF:
            if(loadData()){
                // Set before the first decode of the new item so that only that frame is logged in
                // detail.
                mShouldPrintLogForFirstTime = true;
                mHandler.sendEmptyMessage(MSG_DECODE);
                if(Constants.DEBUG) {
                    com.htc.album.AlbumUtility.Log.d(TAG_NAME, "[onMessage]MSG_LOAD_ANIMATION_GIF -");
                }
            }else{
                //load fail.
                clearAll();
            }
            break;
            
        case MSG_DECODE:
            // doDecode posts the next frame itself on success, so nothing more is needed on that
            // path.
            if(doDecode() == false){
                //decode fail
                clearAll();
            }
            break;
            
        case MSG_CLEAR_RESOURCE:
            clearAll();
            if(Constants.DEBUG) {
                com.htc.album.AlbumUtility.Log.d(TAG_NAME, "[onMessage]MSG_CLEAR_RESOURCE -");
            }
            break;
            
        case MSG_QUIT:
            clearAll();
            // Quitting also closes a pending item that never loaded, which clearAll leaves alone.
            clearTempLoadItem();
            // Ends the looper, so no further messages on this handler are processed.
            quit();
            if(Constants.DEBUG) {
                com.htc.album.AlbumUtility.Log.d(TAG_NAME, "[onMessage]MSG_QUIT -");
            }
            break;
        default:
            break;
        }
    }
}
