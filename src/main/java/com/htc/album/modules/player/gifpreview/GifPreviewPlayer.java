/*
 * Plays a short slideshow preview of a media collection in an ImageView, from either a
 * caller-supplied list of media objects or a Collection that MediaManager expands on a background
 * HandlerThread. play() picks the source; for a Collection the loader thread connects to the
 * MediaManager service and starts an expansion, and results come back as messages to mUIHandler.
 * There a shuffled playlist of at most 16 items is built, favouring local photos, then local
 * videos, then cloud items, and handed to DecodeWrapper. When four bitmaps have been decoded, one
 * image is shown every 2000 ms until no further bitmap is found, and then completion is reported.
 * A 2500 ms preparing timeout reports an error if those four bitmaps do not arrive in time, and
 * stop() resets everything so that a later play() starts over.
 */
package com.htc.album.modules.player.gifpreview;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ImageView;

import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.modules.player.IPlayer;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.lib1.mediamanager.MediaObject;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Implements DecodeWrapperCallback so the decoder can report each finished bitmap through
 * onBitmapDecoded, which feeds the same counting as the bitmaps already cached when playback
 * starts.
 */
public class GifPreviewPlayer extends IPlayer implements DecodeWrapperCallback
{
    private final String TAG = "GifPreviewPlayer";
    private final boolean DEBUG = HtcWrapHtcDebugFlag.Htc_DEBUG_flag;

    // data
    private Context mContext = null;
    /**
     * Receives exactly one onError or onCompletion per failed or finished run; it is nulled by
     * release().
     */
    private IPlaybackCallback mPlaybackCallback;
    /**
     * Source to expand when no expand list is bound; loadDataInBackground reads it at send time,
     * and onCollectionUpdated may replace it.
     */
    private Collection mCollection = null;
    /**
     * When non-null it takes priority over mCollection in play(), skipping MediaManager entirely.
     */
    private ArrayList<MediaObject> mExpandList = null;
    /**
     * Its order defines the indexes passed to DecodeWrapper.getBitmap and carried in
     * MSG_SHOW_NEXT_IMAGE messages.
     */
    private ArrayList<MediaObject> mPlaylist;

    // for Handler
    private final int MSG_MM_ERROR = 0;
    /**
     * Codes 0 to 5 are handled by mUIHandler.
     */
    private final int MSG_EXPAND_READY = 1;
    private final int MSG_PREPARING_TIMEOUT = 2;
    private final int MSG_SHOW_NEXT_IMAGE = 4;
    private final int MSG_MM_SERVICE_CONNECTED = 5;
    /**
     * These two codes go to the PlaylistLoader thread's handler, not mUIHandler.
     */
    private final int MSG_CONNECT_MM_SERVICE = 6;
    private final int MSG_EXPAND_COLLECTION = 7;

    /**
     * For example, with four bitmaps ready after 700 ms, the first image shows at 1200 ms and each
     * later image 2000 ms after the previous one; if preparing passes 2500 ms, the run ends in an
     * error.
     */
    private final long SHOW_NEXT_INTERVAL = 2000;
    private final long PREPARING_TIME_INTERVAL = 2500;
    private final long FIRST_DISPLAY_INTERVAL = 1200;

    /**
     * first time to get some iamges
     */
    private final int FIRST_PARTIAL_LOAD_SIZE = 100;

    /**
     * post preparing timeout, default is true
     */
    private boolean mPostPreparingTimeout = true;
    /**
     * Whether playback has been started
     */
    private boolean mIsPlaying = false;
    /**
     * Once set, play() returns immediately for the rest of this instance's life.
     */
    private boolean mIsReleased = false;
    /**
     * Maintained by MMServiceStatusListener; releaseMMService disconnects only while it is true.
     */
    private boolean mIsServiceConnected = false;

    /**
     * Counts non-null bitmaps seen since the last stop(); playback starts when it reaches exactly
     * 4.
     */
    private int mPreparedCount = 0;

    // for image loading
    private DecodeWrapper mDecodeWrapper = null;
    private ImageView mImageView;

    // for MediaManager
    private MediaManager mMediaManager = null;
    private long mConnectTimeStart;
    private long mExpandTimeStart;
    /**
     * Only mPrepareTimeStart drives behaviour, via the first-display delay; the other two
     * timestamps feed debug logs.
     */
    private long mPrepareTimeStart = 0;

    /**
     * -1 means no expansion is pending; expand callbacks carrying any other id are ignored, so
     * resetting it in stop() drops late results.
     */
    private int mTaskId = -1;
    /**
     * Created lazily by play() and reused across runs until release() quits its thread.
     */
    private PlaylistLoader mPlaylistLoader = null;
    
    /**
     * Whether semi video is supported on this device.
     */
    private boolean mIsSemiVideoSupported = false;

    /**
     * Set preparing (Connecting and Expanding) timeout and report an error when it expires.
     * 
     * @note timeout time is 2500ms
     * @param enableTimeout true to post the preparing timeout
     */
    public void setPreparingTimeout(boolean enableTimeout)
    {
        // Takes effect at the next startPreparingTimer call; a timeout already posted stays
        // queued.
        mPostPreparingTimeout = enableTimeout;
    }
    
    /**
     * Get the max count of playable photo items
     * 
     * @return int
     */
    public static int getMaxPlayableCount()
    {
        // Caps the playlist size in generatePlaylistFromExpandContents.
        return 16;
    }

    public GifPreviewPlayer(Context context)
    {
        mContext = context;
        // Read once here; when true, some video items are filtered out of the playlist.
        mIsSemiVideoSupported = CustFeatureItem.isSupportSemiVideo(context);
    }
    
    @Override
    public void play()
    {
        if(DEBUG)
        {
            Log.d(TAG, "[play] isPlaying: "+mIsPlaying +", isReleased: "+mIsReleased);
        }
        // Release is permanent, and a second play() while running is ignored rather than
        // restarting.
        if(mIsPlaying || mIsReleased)
        {
            // already playing or released
            return;
        }
        // mIsPlaying is set before the checks below because onError calls stop(), which returns
        // early unless playing, so without it a failing start would not be reset.
        super.play();
        mIsPlaying = true;
        if(mContext == null || mDecodeWrapper == null || mImageView == null)
        {
            Log.w(TAG, "[play] context is null: "+(mContext==null) + ", DecodeWrapper is null: "+(mDecodeWrapper==null) + ", ImageView is null: "+(mImageView==null) );
            onError();
        }else
        {
            if(mCollection == null && mExpandList == null)
            {
                Log.w(TAG, "[play] no data");
                onError();
            }else
            {
                // The timer starts before onExpandListReady so updateBitmapState can measure the
                // first-display delay from here.
                if(mExpandList != null)
                {
                    startPreparingTimer();
                    onExpandListReady();
                }else if(mCollection != null)
                {
                    int totalCount = mCollection.getTotalCount();
                    // Fewer than 4 items ends the run as a completion, not an error, since
                    // playback needs four bitmaps to begin.
                    if (totalCount < 4)
                    {
                        if(DEBUG)
                        {
                            Log.d(TAG, "[play] playable count not enough: "+totalCount);
                        }
                        onCompletion();
                    }else
                    {
                        if(mMediaManager == null)
                        {
                            // Built on the application context, and created at most once and
                            // reused while this instance lives.
                            mMediaManager = new MediaManager(mContext.getApplicationContext());
                        }
                        if(mPlaylistLoader == null)
                        {
                            // The thread must be started before initHandler, because the loader's
                            // Handler needs the thread's Looper, which exists only once the thread
                            // runs.
                            mPlaylistLoader = new PlaylistLoader("GifPreviewLoader", Process.THREAD_PRIORITY_BACKGROUND);
                            mPlaylistLoader.start();
                            mPlaylistLoader.initHandler();
                        }
                        // in the first time before connecting to MediaManager, start a timer
                        startPreparingTimer();
                        // The service must be connected before an expand; the loader either
                        // expands at once or waits for MSG_MM_SERVICE_CONNECTED.
                        mPlaylistLoader.loadDataInBackground(MSG_CONNECT_MM_SERVICE);
                    }
                }
            }
        }
    }

    @Override
    public void stop()
    {        
        if(DEBUG)
        {
            Log.d(TAG, "[stop] isPlaying: "+mIsPlaying);
        }
        if(!mIsPlaying)
        {
            return;
        }
        super.stop();
        mIsPlaying = false;
        mPreparedCount = 0;

        // Makes any pending expand callbacks for the old task ignored.
        mTaskId = -1;
        if(mUIHandler != null)
        {
            // Only mUIHandler's queue is cleared here; messages already on the loader thread still
            // run, and their results are filtered by mTaskId and mIsPlaying.
            mUIHandler.removeMessages(MSG_MM_ERROR);
            mUIHandler.removeMessages(MSG_EXPAND_READY);
            mUIHandler.removeMessages(MSG_PREPARING_TIMEOUT);
            mUIHandler.removeMessages(MSG_SHOW_NEXT_IMAGE);
            mUIHandler.removeMessages(MSG_MM_SERVICE_CONNECTED);
        }
        if(mDecodeWrapper != null)
        {
            // Detaching the callback stops decode reports for this run; 0 is the counterpart of
            // the 1 sent when playback starts.
            mDecodeWrapper.setDecodeCallBack(null);
            mDecodeWrapper.onPlayStatusUpdate(0);
        }
        if(mImageView != null)
        {
            mImageView.setImageDrawable(null);
        }
        if(mPlaylist != null)
        {
            mPlaylist.clear();
            mPlaylist = null;
        }
        // The bound data is dropped, so another play() needs bindData or bindExpandList first, or
        // it fails with "no data".
        mCollection = null;
        if(mExpandList != null)
        {
            mExpandList.clear();
            mExpandList = null;
        }
    }

    @Override
    public void setPlaybackCallback(IPlaybackCallback callback)
    {
        mPlaybackCallback = callback;
    }

    public void bindData(Collection data)
    {
        if(DEBUG)
        {
            String collectionInfo = null;
            if(data != null)
            {
                collectionInfo = "name: "+data.getName() + ", id: "+data.getId() + ", type: "+data.getCollectionType();
            }
            Log.d(TAG, "[bindData] "+collectionInfo);
        }
        mCollection = data;
    }

    public void bindExpandList(ArrayList<MediaObject> data)
    {
        if(DEBUG)
        {
            Log.d(TAG, "[bindExpandList] " + (data==null?0:data.size()));
        }
        // Lists longer than 100 are cut to their first 100 items as a new list; shorter lists, or
        // null, are kept as given.
        if(data != null && data.size() > FIRST_PARTIAL_LOAD_SIZE)
        {
            // for this time, 100 is enough
            ArrayList<MediaObject> subList = new ArrayList<MediaObject>(data.subList(0, FIRST_PARTIAL_LOAD_SIZE));
            mExpandList = subList;
        }else
        {
            mExpandList = data;
        }
    }

    public void setPreviewImage(ImageView image)
    {
        if(DEBUG)
        {
            Log.d(TAG, "[setPreviewImage] " + image);
        }
        mImageView = image;
    }

    /**
     * Set the DecodeWrapper object
     * 
     * @param wrapper DecodeWrapper
     */
    public void setDecodeWrapper(DecodeWrapper wrapper)
    {
        if(DEBUG)
        {
            Log.d(TAG, "[setDecodeWrapper] " + wrapper);
        }
        mDecodeWrapper = wrapper;
    }

    private void startPreparingTimer()
    {
        // Wall-clock start used by updateBitmapState; each call posts a fresh timeout message when
        // enabled.
        mPrepareTimeStart = System.currentTimeMillis();
        if(mPostPreparingTimeout && mUIHandler!= null)
        {
            // Connecting to MediaManager and Expanding collection into MediaObjects and Decoding Bitmaps (2500 ms)
            mUIHandler.sendEmptyMessageDelayed(MSG_PREPARING_TIMEOUT, PREPARING_TIME_INTERVAL);
        }
    }

    private void onError()
    {
        // stop() runs before the listener is told, so the player is already idle when onError
        // arrives.
        stop();
        if(mPlaybackCallback != null)
        {
            mPlaybackCallback.onError();
        }
    }

    private void onCompletion()
    {
        // Same order as onError: reset first, then notify.
        stop();
        if(mPlaybackCallback != null)
        {
            mPlaybackCallback.onCompletion();
        }
    }

    /**
     * Please call method to clean up when not to use the instance anymore because of releasing resource
     */
    public void release()
    {
        if(DEBUG)
        {
            Log.d(TAG, "[release] isPlaying: "+mIsPlaying);
        }
        // Set first so a connect that finishes later is torn down by the MSG_MM_SERVICE_CONNECTED
        // branch instead of resuming work.
        mIsReleased = true;
        if(mIsPlaying)
        {
            // Notifies the listener before the callback field is nulled just below.
            onCompletion();
        }
        mContext = null;
        mPlaybackCallback = null;
        mDecodeWrapper = null;
        mImageView = null;
        if(mPlaylistLoader != null)
        {
            mPlaylistLoader.release();
            mPlaylistLoader = null;
        }
        releaseMMService();
    }

    private void releaseMMService()
    {
        if(mMediaManager != null && mIsServiceConnected)
        {
            if(DEBUG)
            {
                Log.d(TAG, "disConnect");
            }
            try
            {
                // A failing disconnect is only logged; the listener is still cleared and the
                // manager dropped.
                mMediaManager.disConnect();
            }catch (Exception e)
            {
                Log.d(TAG, "[releaseMMService] e, ", e);
            }
            mMediaManager.setMMServiceStatusListener(null);
            mMediaManager = null;
        }
    }

    /**
     * For loading the next image
     * 
     * @param nextIndex int
     * @param playCount int
     */
    private void loadNextImage(int nextIndex, int playCount)
    {
        // Guards against MSG_SHOW_NEXT_IMAGE messages that were already dispatching when stop()
        // ran.
        if(!mIsPlaying)
        {
            return;
        }
        BitmapDrawable bitmap = null;
        if(mDecodeWrapper == null || mImageView == null || mUIHandler == null)
        {
            onError();
            return;
        }
        /**
         * find the next available bitmap, skipping entries that have none
         */
        int i = 0, index = nextIndex;
        int size = mPlaylist.size();
        // Scans forward from nextIndex for the first index with a bitmap, e.g. nextIndex 5 with no
        // bitmap at 5 but one at 6 shows index 6 and schedules 7; reaching the end leaves bitmap
        // null.
        for(i=index; i<size; ++i)
        {
            bitmap = mDecodeWrapper.getBitmap(i);
            if(bitmap != null)
            {
                index = i;
                break;
            }
        }

        // A null bitmap clears the view at the end of the pass.
        mImageView.setImageDrawable(bitmap);
        if(bitmap != null)
        {
            // schedule the next image
            mUIHandler.removeMessages(MSG_SHOW_NEXT_IMAGE);
            Message msg = Message.obtain();
            msg.what = MSG_SHOW_NEXT_IMAGE;
            // arg1 carries the next index to try and arg2 the number of images shown so far.
            msg.arg1 = index+1;
            msg.arg2 = playCount+1;
            mUIHandler.sendMessageDelayed(msg, SHOW_NEXT_INTERVAL);
        }else
        {
            if(DEBUG)
            {
                Log.d(TAG, "playback complete: "+playCount);
            }
            // show one complete time from beginning to the last
            onCompletion();
        }

    }

    private void onExpandListReady()
    {
        if(!mIsPlaying)
        {
            return;
        }
        if(mDecodeWrapper == null)
        {
            onError();
            return;
        }
        // Builds a new playlist from mExpandList; the result is null when fewer than 4 items
        // exist.
        ArrayList<MediaObject> expandList = generatePlaylistFromExpandContents();
        ArrayList<MediaObject> oldPlaylist = mPlaylist;
        mPlaylist = expandList;
        // The previous playlist is cleared only after the field points at the new one.
        if(oldPlaylist != null) {
            oldPlaylist.clear();
        }
        int count = 0;
        if(mPlaylist != null)
        {
            count = mPlaylist.size();
        }
        if (DEBUG) { Log.d(TAG, "[onExpandListReady] playlist: "+count); }
        // A null playlist counts as 0, so both a short and a missing list end as completion.
        if(count < 4)
        {
            onCompletion();
            return;
        }

        // data ready
        mDecodeWrapper.setDecodeCallBack(this);
        // send playlist
        mDecodeWrapper.onPlaylistReady(mPlaylist);
        // update state to playing
        mDecodeWrapper.onPlayStatusUpdate(1);
        BitmapDrawable drawable = null;
        // Counts bitmaps already available for the first four indexes; those still decoding arrive
        // later through onBitmapDecoded.
        for(int i=0; i<4; ++i)
        {
            drawable = mDecodeWrapper.getBitmap(i);
            updateBitmapState(i, drawable);
        }
    }

    private ArrayList<MediaObject> generatePlaylistFromExpandContents()
    {
        ArrayList<MediaObject> expandList = mExpandList;
        // Too few items to start playback.
        if (expandList == null || expandList.size() < 4) {
            return null;
        }
        // Shuffles mExpandList itself in place, so each run picks a different selection.
        Collections.shuffle(expandList);
        int max = expandList.size();
        // max = min(list size, 16); e.g. 40 items give 16 and 10 items give 10.
        int maxNum = getMaxPlayableCount();
        if (max > maxNum) {
            max = maxNum;
        }
        ArrayList<MediaObject> localPhotoList = new ArrayList<MediaObject>(max);
        ArrayList<MediaObject> localVideoList = new ArrayList<MediaObject>(max);
        ArrayList<MediaObject> cloudList = new ArrayList<MediaObject>(max);
        int localFlag = 1;
        for (MediaObject mo : expandList) {
            // Items whose service type lacks bit 1 go to cloudList, capped at max.
            if (localFlag != (mo.getServiceType() & localFlag)) {
                // cloud content
                if (cloudList.size() < max) {
                    cloudList.add(mo);
                }
                continue;
            }
            int mediaType = mo.getMediaType();
            // Items without media-type bit 0x1 go to the video list when bit 0x10 is set; all
            // other such items are dropped.
            if (1 != (mediaType & 1)) {
                if (0x10 == (mediaType & 0x10)) {
                    if (localVideoList.size() < max) {
                        if (mIsSemiVideoSupported) {
                            // skip special HTC video types
                            if ((mo.getHtcType() & 0x200000L) == 0) {
                                localVideoList.add(mo);
                            }
                        } else {
                            localVideoList.add(mo);
                        }
                    }
                }
                continue;
            }
            localPhotoList.add(mo);
            // Once max photos are collected the scan stops, and remaining items are never
            // classified.
            if (localPhotoList.size() >= max) {
                break;
            }
        }
        // Fill order is photos, then videos up to max, then cloud items up to maxNum. Example: max
        // 16 with 10 photos, 3 videos and 20 cloud items gives 10 + 3 + 3 = 16.
        int playlistCount = 0;
        ArrayList<MediaObject> playlist = new ArrayList<MediaObject>(max);
        // 1. put photos
        if (localPhotoList.size() > 0) {
            playlist.addAll(localPhotoList);
            playlistCount = playlist.size();
        }
        // 2. put videos
        if (playlistCount < max) {
            if (localVideoList.size() > 0) {
                for (MediaObject mo : localVideoList) {
                    ++playlistCount;
                    playlist.add(mo);
                    if (playlistCount == max) {
                        break;
                    }
                }
            }
        }
        // 3. put cloud
        if (playlistCount < maxNum && cloudList.size() > 0) {
            for (MediaObject mo : cloudList) {
                ++playlistCount;
                playlist.add(mo);
                if (playlistCount == maxNum)
                    break;
            }
        }
        // 4. end of method
        localPhotoList.clear();
        localVideoList.clear();
        cloudList.clear();
        return playlist;
    }

    @Override
    public void onBitmapDecoded(int index, BitmapDrawable bitmapDrawable)
    {
        // Ignores decodes that arrive after stop() or before a playlist exists.
        if(!mIsPlaying || mPlaylist == null)
        {
            return;
        }
        updateBitmapState(index, bitmapDrawable);
    }

    private void updateBitmapState(int index, BitmapDrawable bitmapDrawable)
    {
        if(bitmapDrawable != null)
        {
            // Only non-null bitmaps count towards the four needed.
            ++mPreparedCount;
            if(DEBUG)
            {
                Log.d(TAG, "[updateBitmapState] index: "+index);
            }
            // Fires once per run, since the counter only grows until stop() resets it to 0.
            if(mPreparedCount == 4)
            {
                if(DEBUG)
                {
                    Log.d(TAG, "start playback");
                }

                if(mUIHandler != null)
                {
                    // Four bitmaps are ready, so the preparing timeout is cancelled.
                    mUIHandler.removeMessages(MSG_PREPARING_TIMEOUT);
                }

                long preparedTime = System.currentTimeMillis() - mPrepareTimeStart;
                // Enforces the 1200 ms minimum before the first image: prepared in 700 ms means a
                // 500 ms delay, while 1500 ms means showing at once.
                if(preparedTime <= FIRST_DISPLAY_INTERVAL)
                {
                    // delay to display images
                    Message msg = Message.obtain();
                    msg.what = MSG_SHOW_NEXT_IMAGE;
                    msg.arg1 = 0;
                    msg.arg2 = 0;
                    mUIHandler.sendMessageDelayed(msg, FIRST_DISPLAY_INTERVAL - preparedTime);
                }else
                {
                    loadNextImage(0, 0);
                }
            }
        }
    }

    /**
     * Runs MediaManager connect and expand requests off the thread that owns mUIHandler.
     */
    private class PlaylistLoader extends HandlerThread
    {
        private Handler mThreadHandler = null;

        public PlaylistLoader(String name, int priority)
        {
            super(name, priority);
        }

        public void initHandler()
        {
            // Bound to this thread's Looper, so onMessage runs on the loader thread.
            mThreadHandler = new Handler(getLooper())
            {
                @Override
                public void handleMessage(Message msg)
                {
                    if (!GifPreviewPlayer.PlaylistLoader.this.onMessage(msg)) {
                        super.handleMessage(msg);
                        return;
                    }
                }
            };
        }

        public void release()
        {
            // The field is cleared first so loadDataInBackground sends nothing after release.
            Handler handler = mThreadHandler;
            mThreadHandler = null;
            if (handler != null) {
                handler.removeMessages(MSG_CONNECT_MM_SERVICE);
                handler.removeMessages(MSG_EXPAND_COLLECTION);
            }
            // Quitting ends the looper and the thread; queued messages are not processed.
            quit();
        }

        private boolean onMessage(Message msg)
        {
            boolean handled = true;
            Object obj = null;
            switch (msg.what) 
            {
                case MSG_CONNECT_MM_SERVICE:
                    obj = msg.obj;
                    connectMMService(obj);
                    break;
                case MSG_EXPAND_COLLECTION:
                    obj = msg.obj;
                    // A failed expand request is reported as an error on the UI handler.
                    boolean state = expandCollection(obj);
                    if (!state) 
                    {
                        if (mUIHandler != null) {
                            mUIHandler.sendEmptyMessage(MSG_MM_ERROR);
                        }
                    }
                    break;
                default:
                    handled = false;
            }
            return handled;
        }

        /**
         * The msg argument is a message code; the collection travels as obj, read when the message
         * is sent.
         */
        public boolean loadDataInBackground(int msg)
        {
            if(mThreadHandler != null)
            {
                Message message = Message.obtain();
                message.what = msg;
                message.obj = mCollection;
                mThreadHandler.sendMessage(message);
            }
            return false;
        }

        private boolean connectMMService(Object obj)
        {
            boolean result = false;
            if(mMediaManager != null)
            {
                // A live service allows expanding at once; otherwise the chain is connect, then
                // onServiceConnected, then MSG_MM_SERVICE_CONNECTED, then MSG_EXPAND_COLLECTION.
                if(mMediaManager.isServiceAlive())
                {
                    // register expand-listener and start expanding
                    result = expandCollection(obj);
                }else
                {
                    if(DEBUG) { Log.d(TAG, "connect"); }
                    mConnectTimeStart = SystemClock.elapsedRealtime();
                    try {
                        mMediaManager.setMMServiceStatusListener(new MMServiceStatusListener());
                        mMediaManager.connect();
                        // true only means the connect request was issued, not that the service is
                        // connected.
                        result = true;
                    }catch (Exception e)
                    {
                        Log.w(TAG, "[connectMMService] ", e);
                    }
                }
            }
            // Failure includes a null mMediaManager and a direct expand that returned false.
            if(!result && mUIHandler != null)
            {
                mUIHandler.sendEmptyMessage(MSG_MM_ERROR);
            }

            return result;
        }

        private boolean expandCollection(Object obj)
        {
            boolean result = false;
            if(obj != null && obj instanceof Collection)
            {
                if(mMediaManager != null)
                {
                    result = true;
                    int retTaskId = -1;
                    try
                    {
                        // A new id for each expand is stored in mTaskId so the listener can tell
                        // current results from stale ones.
                        mTaskId = mMediaManager.genTaskId(null);
                        Bundle mediaExtra = new Bundle(5);
                        // The service type, load sizes and mode below are passed to MediaManager
                        // unchanged.
                        int service_type = 31;
                        mediaExtra.putInt("key_integer_service_type", service_type);
                        mediaExtra.putInt("KEY_INTEGER_FIRST_PARTIAL_LOAD_SIZE", FIRST_PARTIAL_LOAD_SIZE);
                        mediaExtra.putInt("KEY_INTEGER_PARTIAL_LOAD_SIZE", 500);
                        mediaExtra.putBoolean("key_boolean_request_total_count", false);
                        mediaExtra.putInt("key_int_task_id", mTaskId);
                        mExpandTimeStart = SystemClock.elapsedRealtime();
                        // A fresh listener is registered for each expand, before the request is
                        // made.
                        mMediaManager.setExpandResultListener(new ExpandListener());
                        // expand mode flags
                        int mode0 = 1023;
                        retTaskId = mMediaManager.expand((Collection)obj, mode0, mediaExtra);
                    }catch (Exception e)
                    {
                        Log.w(TAG,"[expandCollection] ", e);
                    }
                    
                    if(DEBUG) 
                    {
                        Log.d(TAG, "[expandCollection] taskId: " +mTaskId + ", retTaskId: "+retTaskId);
                    }
                    // Success requires expand to return the same id that was generated; an
                    // exception leaves retTaskId at -1, which also counts as failure.
                    if(retTaskId == -1 || mTaskId != retTaskId)
                    {
                        result = false;
                    }
                }
            } else {
                Log.w(TAG, "[expandCollection] no collection");
            }
            return result;
        }
    }

    private class MMServiceStatusListener implements MediaManager.onMMServiceStatusListener
    {
        @Override
        public void onServiceConnected()
        {
            if(DEBUG)
            {
                Log.d(TAG, "[onServiceConnected] spent(ms): "+(SystemClock.elapsedRealtime()-mConnectTimeStart) + ", isReleased: "+mIsReleased);
            }
            // to reset isServiceConnected every time onServiceConnected being received
            mIsServiceConnected = true;
            if(mUIHandler != null)
            {
                // Hands the event to mUIHandler so the release and playing checks run there.
                mUIHandler.sendEmptyMessage(MSG_MM_SERVICE_CONNECTED);
            }
        }

        @Override
        public void onServiceDisconnected()
        {
            if(DEBUG)
            {
                Log.d(TAG, "[onServiceDisconnected]");
            }
            // Clearing the flag makes releaseMMService skip disconnecting.
            mIsServiceConnected = false;
        }

        @Override
        public void onServiceConnectionError(String errorReason)
        {
            if(DEBUG)
            {
                Log.d(TAG, "[onServiceConnectionError] errorReason = "+errorReason);
            }
            if(mUIHandler != null)
            {
                // The connection failure ends the run as an error through the UI handler.
                mUIHandler.sendEmptyMessage(MSG_MM_ERROR);
            }
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread constructing the player, so all
     * state changes below run on that thread.
     */
    private Handler mUIHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case MSG_MM_ERROR:
                    onError();
                    break;
                case MSG_EXPAND_READY:
                    ArrayList<MediaObject> expandList = null;
                    Object result = msg.obj;
                    // A missing or non-list result becomes null, which onExpandListReady turns
                    // into a completion.
                    if(result != null && (result instanceof ArrayList))
                    {
                        expandList = (ArrayList<MediaObject>) result;
                    }
                    mExpandList = expandList;
                    onExpandListReady();
                    break;
                case MSG_PREPARING_TIMEOUT:
                    if(DEBUG) { Log.d(TAG, "preparing timeout..."); }
                    onError();
                    break;
                case MSG_SHOW_NEXT_IMAGE:
                    loadNextImage(msg.arg1, msg.arg2);
                    break;
                case MSG_MM_SERVICE_CONNECTED:
                    // release() cannot disconnect while mIsServiceConnected is still false, so a
                    // connection that completes after release is torn down here.
                    if(mIsReleased)
                    {
                        releaseMMService();
                        return;
                    }
                    // Expands only if the run is still active.
                    if(mIsPlaying && mPlaylistLoader != null)
                    {
                        mPlaylistLoader.loadDataInBackground(MSG_EXPAND_COLLECTION);
                    }
                    break;
            }
        }
    };

    private class ExpandListener implements MediaManager.onExpandResultListener
    {
        @Override
        public void onCollectionUpdated(int nTaskId, Collection collection, Bundle arg2)
        {
            // Only updates for the current task replace the collection.
            if(nTaskId == mTaskId)
            {
                if(DEBUG)
                {
                    Log.d(TAG, "[onCollectionUpdated] collection = "+collection);
                }
                if(collection != null)
                {
                    // A later loadDataInBackground call sends this updated collection.
                    mCollection = collection;
                }
            }
        }

        @Override
        public void onExpandResult(int nTaskId, ArrayList<MediaObject> mediaObjectList, int mode, Bundle arg3)
        {
            // Only results of the current task with mode 0 are used; all others are ignored.
            if(nTaskId != mTaskId || mode != 0)
            {
                return;
            }
            int msg;
            long spent = SystemClock.elapsedRealtime()-mExpandTimeStart;
            if(mediaObjectList == null || mediaObjectList.size() == 0)
            {
                Log.w(TAG, "[onExpandResult] " + (mediaObjectList==null?"is NULL":"size is 0") + ", spent(ms): "+spent);
                msg = MSG_MM_ERROR;
            }else
            {
                if(DEBUG)
                {
                    Log.d(TAG, "[onExpandResult] "+mediaObjectList.size() + ", spent(ms): "+spent);
                }
                msg = MSG_EXPAND_READY;
            }
            if(mUIHandler != null)
            {
                Message message = Message.obtain();
                message.what = msg;
                // The list is attached in both cases; the MSG_MM_ERROR branch does not read it.
                message.obj = mediaObjectList;
                mUIHandler.sendMessage(message);
            }
        }

        @Override
        public void onExpandStatusChanged(int nTaskId, int state, Bundle arg2)
        {
            // Status changes are only logged, and only for the current task.
            if(nTaskId == mTaskId && DEBUG)
            {
                Log.d(TAG, "[onExpandStatusChanged] state = "+state);
            }
        }
    }
}
