/*
 * Plays one video at a time through an Android MediaPlayer that draws into a Surface built on a
 * caller-supplied SurfaceTexture. Public calls mostly post messages to a low-priority
 * HandlerThread, and that thread creates the player, sets its data source, prepares it
 * asynchronously, starts it and later releases the player, the Surface and the SurfaceTexture.
 * Playback starts as soon as preparation finishes in cover mode; in non-cover mode it also waits
 * for a second message, and two flags guarded by LOCK_FOR_NONCOVER record which of the two events
 * has happened. Stop requests from the helper thread and from other threads are serialized by a
 * small state machine under STOPPING_VIDEO_LOCKER, so only one path runs the stop callbacks.
 * Results reach the caller through ZoeVideoPlaybackCallback: start, UV scale, before-stop, stopped
 * or error.
 */
package com.htc.sunny2.zoe;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.Surface;
import android.view.TextureView;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib3.media.HtcMediaPlayer;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ZoeVideoManager {
    private static final boolean DEBUG = Constants.DEBUG;
    private static final String TAG = "ZoeVideoManager";
    private static final String TAG_MHThread = "MediaPlayerHelperThread";

    /**
     * Static, so they count Surfaces, SurfaceTextures, managers and players across every instance;
     * they rise on create, fall on release, and are only ever read for debug logging.
     */
    private static int surfaceCounter = 0;
    private static int twoDSurfaceTextureCounter = 0;
    private static int zoeVideoManagerCounter = 0; // for debug
    private static int mediaPlayerCounter = 0;

    private Context mContext = null;
    private Handler mMainHandler = null;
    private MediaPlayer mMediaPlayer = null;

    /**
     * Set to INIT on create, PREPARE when the data source is set, SEEKING once prepared, PLAYING
     * after start() and STOPPED on release; playVideo does nothing while the status is PLAYING or
     * STOPPING.
     */
    public enum VideoPlayStatus{
        INIT,
        PREPARE,
        SEEKING,
        PLAYING,
        STOPPING,
        STOPPED,
    }

    private VideoPlayStatus mVideostatus = VideoPlayStatus.STOPPED;

    private MediaPlayerHelperThread mMediaPlayerHelperThread = null;

    private String mVideopath  = null;
    /**
     * Written by PlayVideo on the caller's thread and read in onPrepared on the helper thread;
     * true means start as soon as the player is prepared.
     */
    private boolean mIsStartFromCover = true;

    /**
     * LOCK_FOR_NONCOVER guards the two non-cover start flags below; LOCK_FOR_RTD makes doRelease
     * detach the Surface and SurfaceTexture fields as one step, so two releases can never both
     * take the same objects.
     */
    private final Object LOCK_FOR_NONCOVER = new Object();
    private final Object LOCK_FOR_RTD      = new Object();

    /**
     * In non-cover mode the player starts only once both flags are true, whichever of onPrepared
     * or ForceStartVideo sets its flag second; preDeinit clears both before each new session.
     */
    private boolean mIsStartFromNonCoverPrepared  = false;
    private boolean mIsStartFromNonCoverFadeCompleted = false;

    /**
     * Copied from the item on create; -1 is the unset default, and a count and position of -2
     * together make createMediaPlayer look the real values up from the image list.
     */
    private int mZoeTotalCount = -1;
    private int mZoeCoverIndex = -1;
    private String mDataPath = null;
    private String mBucketId = null;

    private Surface mSurface = null;
    private boolean mNeedZoeMute = false;

    /**
     * A crop size of -1, or equal width and height, makes setupUVForZoeVideo use a square crop;
     * update2DUVSetup can overwrite both values later with the surface size.
     */
    private boolean mNeedZoeCenterCrop = false;
    private int mCropW = -1;
    private int mCropH = -1;
    private SurfaceTexture m2DSurfaceTexture = null;
    private ZoeVideoPlaybackCallback mZoeVideoPlaybackCallback = null;

    /**
     * Set when onPrepared applies a center crop; MSG_UPDATE_UV recomputes the UV scale only while
     * it is true, then clears it.
     */
    private boolean mIs2DUVSetup = false;

    /**
     * Timestamp taken just before prepareAsync so onPrepared can log how long preparation took.
     */
    private long prepareAsyncBegin = 0;

    /**
     * Context may be null, in which case no main-thread Handler is made. The helper thread must be
     * started before initHandler, because HandlerThread.getLooper returns null for a thread that
     * is not alive and otherwise waits until the looper exists.
     */
    public ZoeVideoManager(Context context) {
        if (DEBUG) Log.d(TAG, "[construct] + ");
        mContext = context;
        if (mContext != null) {
            Looper mainLooper = mContext.getMainLooper();
            if (mainLooper != null) mMainHandler = new Handler(mainLooper);
        }
        mMediaPlayerHelperThread = new MediaPlayerHelperThread();
        mMediaPlayerHelperThread.setPriority(Thread.MIN_PRIORITY);
        mMediaPlayerHelperThread.start();
        mMediaPlayerHelperThread.initHandler();

        zoeVideoManagerCounter++;
        if (DEBUG) Log.d(TAG, "[construct] - @" + Integer.toHexString(hashCode()) + ", counter = " + zoeVideoManagerCounter);
    }

    /**
     * Runs on the helper thread only. The player is released before the Surface and SurfaceTexture
     * it renders into, and it is read from the field at this moment rather than captured when the
     * release was requested.
     */
    private void release(ReferenceToDeinit rtd) {
        ReleaseMediaPlayer(mMediaPlayer);
        mMediaPlayer = null;
        deinitStoredReference(rtd);
    }

    public void setZoeVideoPlaybackCallback(ZoeVideoPlaybackCallback callback) {
        mZoeVideoPlaybackCallback = callback;
    }

    /**
     * doRelease posts MSG_RELEASE before MSG_QUIT is posted, and the MSG_QUIT handler re-posts
     * itself while any MSG_RELEASE is still queued, so the player and surfaces are released before
     * the looper stops.
     */
    public void destroy() {
        if (DEBUG) Log.d(TAG, "[destroy] + ");
        doRelease();
        if (mMediaPlayerHelperThread != null) {
            Handler handler = mMediaPlayerHelperThread.getHandler();
            if (handler != null) handler.sendEmptyMessage(MSG_QUIT);
        }
        zoeVideoManagerCounter--;
        if (DEBUG) Log.d(TAG, "[destroy] - @" + Integer.toHexString(hashCode()) + ", counter = " + zoeVideoManagerCounter);
    }

    /**
     * Package-private; the field is written on the helper thread, so a caller on another thread
     * may see null or a player that is about to be released.
     */
    MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    /**
     * Clears the non-cover flags and queues a release of any previous player before queuing the
     * create, so the old session is torn down first on the helper thread. Any pending MSG_CREATE
     * is dropped so only the latest request runs. Returns true only when the message was queued;
     * creation itself fails later and is reported through the log or onPlaybackStops.
     */
    public boolean init(TextureView textureView, SurfaceTexture surfaceTexture, ZoeVideoItem item) {
        boolean result = false;
        preDeinit();
        doRelease();
        if (surfaceTexture == null) {
            Log.e(TAG, "init() failed: null surfaceTexture");
        } else if (item == null) {
            Log.e(TAG, "init() failed: null item");
        } else if (mMediaPlayerHelperThread != null) {
            Handler handler = mMediaPlayerHelperThread.getHandler();
            if (handler != null) {
                handler.removeMessages(MSG_CREATE);
                Message msg = Message.obtain();
                msg.what = MSG_CREATE;
                InitObject initobject = new InitObject(surfaceTexture, item);
                msg.obj = initobject;
                handler.sendMessage(msg);
                result = true;
            }
        }
        return result;
    }

    /**
     * Handles MSG_CREATE on the helper thread. From here on the manager owns the SurfaceTexture:
     * doRelease later hands it to deinitStoredReference, which releases it.
     */
    private void createMediaPlayer(Object object) {
        if (!(object instanceof InitObject)) {
            Log.w(TAG, "createMediaPlayer() failed: null InitObject");
        } else {
            InitObject initobject = (InitObject)object;
            SurfaceTexture surfaceTexture = initobject.surfaceTexture;
            ZoeVideoItem item = initobject.item;
            if (surfaceTexture == null) {
                Log.w(TAG, "createMediaPlayer() failed: null surfaceTexture");
            } else if (item == null) {
                Log.w(TAG, "createMediaPlayer() failed: null item");
            } else {
                m2DSurfaceTexture = surfaceTexture;
                twoDSurfaceTextureCounter++;
                if (DEBUG) Log.d(TAG, "[init2]" + "m2DSurfaceTexture @" + Integer.toHexString((surfaceTexture == null) ? 0 : surfaceTexture.hashCode()) + " is set, counter = " + twoDSurfaceTextureCounter);
                // from TextureView or SurfaceTexture
                mSurface = new Surface(m2DSurfaceTexture);
                surfaceCounter++;
                if (DEBUG) Log.d(TAG, "[init2]" + "mSurface @" + Integer.toHexString((mSurface == null) ? 0 : mSurface.hashCode()) + " created, counter = " + surfaceCounter);
                // INIT marks a created player without a data source; playVideo moves it on to
                // PREPARE.
                mVideostatus = VideoPlayStatus.INIT;
                mNeedZoeMute = item.needZoeMute();
                mNeedZoeCenterCrop = item.needZoeCenterCrop();
                mCropW = item.getCropW();
                mCropH = item.getCropH();
                mZoeTotalCount = item.getZoeTotalCount();
                mZoeCoverIndex = item.getZoePosition();
                mDataPath = item.getDataPath();
                // A count and position of -2 mean the item does not know its place in its set, so
                // both are read from the list keyed by the cover file path. For example, a list of
                // 5 whose container reports cover index 2 gives count 5 and index 2; a null list
                // gives count 1 and index 0.
                if (-2 == mZoeTotalCount && -2 == mZoeCoverIndex && mDataPath != null) {
                    int albumIndex = 1;
                    Bundle bundle = new Bundle();
                    bundle.putString("key_Zoe_CoverFilePath", mDataPath);
                    ImageManager.IImageList forGetCountList = null;
                    try {
                        forGetCountList = ImageManager.instance().getZoePhotoList(mContext, albumIndex, mBucketId, bundle);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    if (forGetCountList != null) {
                        mZoeTotalCount = forGetCountList.getCount();
                        // The cover index comes from the container of the first entry; when that
                        // container is not a ZoeImageList, or there is no first entry, index 0 is
                        // used instead.
                        GalleryMedia image = forGetCountList.getMediaAt(0);
                        if (image != null) {
                            ImageManager.IImageList forGetSomeList = image.getContainer();
                            if (forGetSomeList instanceof ImageManager.ZoeImageList) {
                                ImageManager.ZoeImageList zoeList = (ImageManager.ZoeImageList) forGetSomeList;
                                mZoeCoverIndex = zoeList.getCoverIndex();
                            } else {
                                mZoeCoverIndex = 0; // index is correctable
                            }
                        } else {
                            mZoeCoverIndex = 0; // index is correctable
                            Log.e(TAG, "[createMediaPlayer]can't get valid image for getting list. ");
                        }
                        // The cursor is closed once count and index have been read, since nothing
                        // else keeps the list.
                        forGetCountList.closeCursor();
                    } else {
                        mZoeTotalCount = 1;
                        mZoeCoverIndex = 0; // index is correctable
                        Log.e(TAG, "[createMediaPlayer]can't get zoe list. ");
                    }
                    // Last guard: a list that reported 0 entries, or a negative cover index, falls
                    // back to a single item at index 0, so later code always sees count >= 1 and
                    // index >= 0.
                    if (mZoeTotalCount <= 0 || mZoeCoverIndex < 0) {
                        Log.e(TAG, "[createMediaPlayer]fixing this.mZoeTotalCount = " + mZoeTotalCount
                              + ", this.mZoeCoverIndex = " + mZoeCoverIndex);
                        mZoeTotalCount = 1;
                        mZoeCoverIndex = 0;
                    }
                }

                // Cleared for every new player so MSG_UPDATE_UV cannot reapply a crop computed for
                // a previous video.
                mIs2DUVSetup = false;
                mMediaPlayer = new MediaPlayer();
                mediaPlayerCounter++;
                if (DEBUG) Log.d(TAG, "[createMediaPlayer]@" + Integer.toHexString(mMediaPlayer.hashCode()) + " created, counter = " + mediaPlayerCounter);
                // Silences the player right away; playVideo silences it again after the data
                // source is set.
                if (mNeedZoeMute) {
                    try {
                        mMediaPlayer.setVolume(0F, 0F);
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "[createMediaPlayer]setVolume() : IllegalStateException");
                        onPlaybackStops(true);
                        return;
                    }
                    if (DEBUG) Log.d(TAG, "[createMediaPlayer]setVolume() - ");
                }
                long setSurfaceBegin = SystemClock.elapsedRealtime();
                try {
                    // Binds the player to the Surface built above; if this throws, the session
                    // ends as an error before any listener is set.
                    mMediaPlayer.setSurface(mSurface);
                } catch (IllegalStateException e) {
                    Log.e(TAG, "[createMediaPlayer]setSurface() : IllegalStateException");
                    onPlaybackStops(true);
                    return;
                }
                long setSurfaceEnd = SystemClock.elapsedRealtime();
                if (DEBUG) Log.d(TAG, "[createMediaPlayer]setSurface() - , mSurface = @" + Integer.toHexString((mSurface == null) ? 0 : mSurface.hashCode()) + " took " + (setSurfaceEnd - setSurfaceBegin) + " ms.");
                // A MediaPlayer created on a thread with a Looper delivers its events to that
                // Looper, so this and the listeners below run on the helper thread, in order with
                // its other messages.
                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        long prepareAsyncEnd = SystemClock.elapsedRealtime();
                        if (mp == null) {
                            Log.e(TAG, "[onPrepared] MediaPlayer is null. ");
                        } else {
                            if (DEBUG) Log.d(TAG, "[onPrepared][MPPerf] + MediaPlayer = @" + Integer.toHexString(mp.hashCode()) + ", from prepareAsync() took " + (prepareAsyncEnd - prepareAsyncBegin) + " ms.");
                            // A late callback from a player that has already been replaced or
                            // released is ignored, so it cannot start or stop the current session.
                            if (mp != mMediaPlayer) {
                                Log.e(TAG, "[onPrepared] MediaPlayer is not current MediaPlayer. ");
                            } else {
                                // The video size is only known once prepared, so the crop scale is
                                // worked out here; if it fails the session ends as an error before
                                // start.
                                if (mNeedZoeCenterCrop) {
                                    mIs2DUVSetup = true;
                                    boolean success = setupUVForZoeVideo(mp);
                                    if (!success) {
                                        onPlaybackStops(true);
                                        return;
                                    }
                                }
                                mVideostatus = VideoPlayStatus.SEEKING;
                                // Marks prepared. Cover mode starts at once; non-cover mode starts
                                // here only if ForceStartVideo already set its flag, otherwise
                                // ForceStartVideo does the start when its message arrives.
                                synchronized(LOCK_FOR_NONCOVER) {
                                    mIsStartFromNonCoverPrepared = true;
                                }
                                if (mIsStartFromCover ||
                                    (mIsStartFromNonCoverPrepared && mIsStartFromNonCoverFadeCompleted)) {
                                    try {
                                        long startBegin = SystemClock.elapsedRealtime();
                                        mp.start();
                                        long startEnd = SystemClock.elapsedRealtime();
                                        if (DEBUG) Log.d(TAG, "[onPrepared][MPPerf]start MediaPlayer - , took " + (startEnd - startBegin) + " ms." );
                                    } catch (IllegalStateException e) {
                                        Log.e(TAG, "[onPrepared]IllegalStateException when start mediaplayer. ");
                                        onPlaybackStops(true);
                                        return;
                                    }
                                    // The callback runs before the status turns PLAYING, so
                                    // StopVideoAsCompletion called from inside onZoeVideoStart
                                    // still sees SEEKING and queues nothing.
                                    if (mZoeVideoPlaybackCallback != null) mZoeVideoPlaybackCallback.onZoeVideoStart();
                                    mVideostatus = VideoPlayStatus.PLAYING;
                                }
                                if (DEBUG) Log.d(TAG, "[onPrepared]mVideostatus = " + mVideostatus + ", MediaPlayer = @" + Integer.toHexString(mp.hashCode()));
                            }
                        }
                    }
                });
                // Returning true tells MediaPlayer the error is handled, so it does not also call
                // the completion listener; the session ends once, as an error.
                mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        if (mp == null) {
                            Log.e(TAG, "[onError] MediaPlayer is null. ");
                        } else if (mp != mMediaPlayer) {
                            Log.e(TAG, "[onError] MediaPlayer is not current MediaPlayer. ");
                        } else {
                            if (DEBUG) Log.d(TAG, "[onError] + , MediaPlayer = @" + Integer.toHexString(mp.hashCode()) + ", what = " + what + ", extra = " + extra);
                            onPlaybackStops(true);
                            if (DEBUG) Log.d(TAG, "[onError] - , MediaPlayer = @" + Integer.toHexString(mp.hashCode()));
                        }
                        return true;
                    }
                });

                // Normal end of the video: stops with isError false, so the caller gets
                // onZoeVideoStopped rather than onZoeVideoError.
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (mp == null) {
                            Log.e(TAG, "[onCompletion] MediaPlayer is null. ");
                        } else if (mp != mMediaPlayer) {
                            Log.e(TAG, "[onCompletion] MediaPlayer is not current MediaPlayer. ");
                        } else {
                            if (DEBUG) Log.d(TAG, "[onCompletion] + , MediaPlayer = @" + Integer.toHexString(mp.hashCode()));
                            onPlaybackStops(false);
                            if (DEBUG) Log.d(TAG, "[onCompletion] - , MediaPlayer = @" + Integer.toHexString(mp.hashCode()));
                        }
                    }
                });
            }
        }
    }

    /**
     * Finds the largest rectangle with the crop's aspect ratio that fits inside the video, then
     * reports video size divided by that rectangle as the UV scale. Example: a 1920x1080 video
     * with crop 4x3 gives baseRatio min(480, 360) = 360, fit 1440x1080, scale 1.333 by 1.0.
     * Returns false only for a null player or an IllegalStateException.
     */
    private boolean setupUVForZoeVideo(MediaPlayer mp) {
        boolean result = false;
        if (mp == null) {
            Log.e(TAG, "[setupUVForZoeVideo] MediaPlayer is null.");
        } else {
            int videoWidth = 0;
            int videoHeight = 0;
            try {
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
            } catch (IllegalStateException e) {
                Log.e(TAG, "[setupUVForZoeVideo] IllegalStateException when get video resolution");
                return result;
            }
            float fitX = 0.0F;
            float fitY = 0.0F;
            // Equal or unset crop sizes take the square branch: a 1920x1080 video gives fit
            // 1080x1080 and scale 1.777 by 1.0.
            if (mCropW != mCropH && mCropW != -1 && mCropH != -1) {
                float baseRatio = Math.min((float) videoWidth / mCropW, (float) videoHeight / mCropH);
                fitX = baseRatio * mCropW;
                fitY = baseRatio * mCropH;
            } else {
                fitX = Math.min(videoWidth, videoHeight);
                fitY = fitX;
            }
            // A video size of 0, for example when there is no video track, leaves fit at 0, so no
            // scale is reported, yet the method still returns true and playback goes on.
            if (fitX > 0.0F && fitY > 0.0F) {
                if (mZoeVideoPlaybackCallback != null) {
                    float scaleX = (float) videoWidth / fitX;
                    float scaleY = (float) videoHeight / fitY;
                    mZoeVideoPlaybackCallback.onZoeVideoUVSetup(scaleX, scaleY);
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Clearing both flags before a release stops a start request left over from the previous
     * session from counting toward the next one.
     */
    private void preDeinit() {
        synchronized(LOCK_FOR_NONCOVER) {
            mIsStartFromNonCoverPrepared  = false;
            mIsStartFromNonCoverFadeCompleted = false;
        }
        if (DEBUG) Log.d(TAG, "[preDeinit] - ");
    }

    /**
     * Carries the Surface and SurfaceTexture taken out of the manager's fields to the helper
     * thread, where they are released after the player; toString shows 0 for an absent member and
     * is used only in logs.
     */
    private class ReferenceToDeinit {
        public Surface mSurfaceToDeinit = null;
        public SurfaceTexture m2DSurfaceTextureToDeinit = null;

        @Override
        public String toString() {
            return "@" + Integer.toHexString(hashCode())
                   + ", @" + ((mSurfaceToDeinit == null) ? Integer.valueOf(0) : Integer.toHexString(mSurfaceToDeinit.hashCode()))
                   + ", @" + Integer.toHexString((m2DSurfaceTextureToDeinit == null) ? 0 : m2DSurfaceTextureToDeinit.hashCode());
        }
    }

    /**
     * Releases the Surface before the SurfaceTexture it was built on and nulls each field, so a
     * second call with the same object releases nothing twice. A null argument is only logged.
     */
    private void deinitStoredReference(ReferenceToDeinit RTD) {
        if (DEBUG) Log.d(TAG, "[deinitStoredReference] + , RTD = " + RTD);
        if (RTD == null) {
            Log.e(TAG,"[deinitStoredReference]null RTD");
        } else {
            if (RTD.mSurfaceToDeinit != null) {
                surfaceCounter--;
                RTD.mSurfaceToDeinit.release();
                if (DEBUG) Log.d(TAG, "[deinitStoredReference]" + "mSurfaceToDeinit @" + Integer.toHexString((RTD.mSurfaceToDeinit == null) ? 0 : RTD.mSurfaceToDeinit.hashCode()) + " destroyed, counter = " + surfaceCounter);
                RTD.mSurfaceToDeinit = null;
            }

            if (RTD.m2DSurfaceTextureToDeinit != null) {
                twoDSurfaceTextureCounter--;
                RTD.m2DSurfaceTextureToDeinit.release();
                if (DEBUG) Log.d(TAG, "[deinitStoredReference]" + "m2DSurfaceTextureToDeinit @" + Integer.toHexString((RTD.m2DSurfaceTextureToDeinit == null) ? 0 : RTD.m2DSurfaceTextureToDeinit.hashCode()) + " destroyed, counter = " + twoDSurfaceTextureCounter);
                RTD.m2DSurfaceTextureToDeinit = null;
            }

            if (DEBUG) Log.d(TAG, "[deinitStoredReference] - ");
        }
    }

    /**
     * Handles MSG_PLAY_FROM_NONCOVER: records that the second start condition is met and starts
     * the player if it is already prepared. If preparation is still running, onPrepared sees this
     * flag and starts it instead.
     */
    private void ForceStartVideo() {
        if (mMediaPlayer != null) {
            synchronized(LOCK_FOR_NONCOVER) {
                mIsStartFromNonCoverFadeCompleted = true;
            }
            if (mIsStartFromNonCoverFadeCompleted
                && mIsStartFromNonCoverPrepared) {
                if (DEBUG) Log.d(TAG, "[ForceStartVideo][MPPerf]start + " );
                long startBegin = SystemClock.elapsedRealtime();
                mMediaPlayer.start();
                long startEnd = SystemClock.elapsedRealtime();
                if (DEBUG) Log.d(TAG, "[ForceStartVideo][MPPerf]start - , took " + (startEnd - startBegin) + " ms." );
                if (mZoeVideoPlaybackCallback != null) mZoeVideoPlaybackCallback.onZoeVideoStart();
                mVideostatus = VideoPlayStatus.PLAYING;
            }
        }
    }

    private void playVideo() {
        playVideo(false);
    }

    /**
     * Runs on the helper thread for both play messages. A player accepts a data source only once,
     * so a second call on the same player without a new init throws IllegalStateException here and
     * goes to the error path below.
     */
    private void playVideo(boolean needVideoFadeIn) {
        MediaPlayer mp = mMediaPlayer;
        if (mp == null) {
            Log.e(TAG,"[playVideo]null mMediaPlayer ");
        } else {
            try {
                if (mVideostatus == VideoPlayStatus.PLAYING
                    || mVideostatus == VideoPlayStatus.STOPPING) {
                    return;
                }

                mVideostatus = VideoPlayStatus.PREPARE;
                long setDataSourceBegin = SystemClock.elapsedRealtime();
                // On API 19 and below the path is encoded into a Uri and passed with extra request
                // headers; newer releases get the plain path.
                if (Build.VERSION.SDK_INT <= 19) {
                    Uri uri =  Uri.parse(Uri.encode(mVideopath));
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("htc-user", "htc-zoe");
                    headers.put("htc-zoe-use-mirrormode", "true");
                    mp.setDataSource(mContext, uri, headers);
                } else {
                    mp.setDataSource(mVideopath);
                }
                long setDataSourceEnd = SystemClock.elapsedRealtime();
                if (DEBUG) Log.d(TAG, "[playVideo][MPPerf]setDataSource() - , mVideopath = " + mVideopath + ", took " + (setDataSourceEnd - setDataSourceBegin) + " ms.");
                // Disables the audio track through HtcMediaPlayer.invoke and then, success or
                // failure, sets volume to zero as a fallback, so a muted item stays silent either
                // way.
                if (mNeedZoeMute) {
                    /* In HTC Extension lib, if parameter is 0, audio track is enabled
                     * if parameter is 1 or else, audio track is disabled
                     */
                    try {
                        Parcel request = Parcel.obtain();
                        request.writeInt(HtcMediaPlayer.HTC_INVOKE_DISABLE_AUDIO);
                        request.writeInt(1);
                        Parcel reply = Parcel.obtain();
                        boolean success =
                                HtcMediaPlayer.invoke(mp, request, reply);
                        if (DEBUG) Log.d(TAG, "[playVideo][MPPerf]Disable audio track -, " + success);
                    } catch (Exception e) {
                        if (DEBUG) Log.d(TAG, "[playVideo][MPPerf]Disable audio track " + e.getMessage());
                    } finally {
                        // In case of HTC Extended Stuff failed...
                        mp.setVolume(0F, 0F);
                    }
                }

                prepareAsyncBegin = SystemClock.elapsedRealtime();
                // Returns at once; the result arrives later in onPrepared, or in onError on
                // failure.
                mp.prepareAsync();
                if (DEBUG) Log.d(TAG, "[playVideo][MPPerf]prepareAsync() - ");
                // Queued after prepareAsync, so on the helper thread this message and the prepared
                // event can arrive in either order; the two flags make the start happen only after
                // both.
                if (needVideoFadeIn) {
                    Handler handler = mMediaPlayerHelperThread.getHandler();
                    if (handler != null) handler.sendEmptyMessage(MSG_PLAY_FROM_NONCOVER);
                }

            } catch (IOException e) {
                Log.e(TAG, "[playVideo]IOException playVideo:", e);
                onPlaybackStops(true);
                return;
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "[playVideo]IllegalArgumentException playVideo:", e);
                onPlaybackStops(true);
                return;
            } catch (IllegalStateException e) {
                Log.e(TAG, "[playVideo]IllegalStateException playVideo:", e);
                onPlaybackStops(true);
                return;
            } catch (Exception e) {
                Log.e(TAG, "[playVideo]Exception playVideo:", e);
                onPlaybackStops(true);
                return;
            }

            if (DEBUG) Log.d(TAG, "[playVideo] - ");
        }
    }

    /**
     * Same as PlayVideo(videopath, true): the player starts as soon as it is prepared.
     */
    public boolean PlayVideo(String videopath) {
        return PlayVideo(videopath, true);
    }

    /**
     * Stores the path and mode on the caller's thread for the helper thread to read, then queues
     * the matching play message, replacing one already pending. Returns false only when the helper
     * thread or its handler is missing; playback errors arrive later through callbacks.
     */
    public boolean PlayVideo(String videopath, boolean isStartFromCover) {
        boolean result = true;
        if (DEBUG) Log.d(TAG, "[PlayVideo] + , videopath = " + videopath);
        mVideopath = videopath;
        mIsStartFromCover = isStartFromCover;
        Handler handler;
        if (isStartFromCover) {
            if (mMediaPlayerHelperThread != null) {
                handler = mMediaPlayerHelperThread.getHandler();
                if (handler != null) {
                    handler.removeMessages(MSG_PLAY_FROM_COVER);
                    handler.sendEmptyMessage(MSG_PLAY_FROM_COVER);
                    if (DEBUG) Log.d(TAG, "[PlayVideo]good - ");
                    return result;
                }
            }
        } else {
            if (mMediaPlayerHelperThread != null) {
                handler = mMediaPlayerHelperThread.getHandler();
                if (handler != null) {
                    handler.removeMessages(MSG_PLAY_FROM_NONCOVER_PRE);
                    handler.sendEmptyMessage(MSG_PLAY_FROM_NONCOVER_PRE);
                    if (DEBUG) Log.d(TAG, "[PlayVideo]good - ");
                    return result;
                }
            }
        }
        if (DEBUG) Log.d(TAG, "[PlayVideo]bad - ");
        return false;
    }

    /**
     * Tracks who owns an ongoing stop: nobody, a thread other than the helper (stop()), or the
     * helper thread (onPlaybackStops or stop() called on it).
     */
    private enum STOPPING_VIDEO_STATE {
        STOPPING_VIDEO_NOT_STARTED,
        STOPPING_VIDEO_IN_UI_THREAD,
        STOPPING_VIDEO_IN_HELPER_THREAD
    }

    private final Object STOPPING_VIDEO_LOCKER = new Object();
    private STOPPING_VIDEO_STATE mStopVideoState = STOPPING_VIDEO_STATE.STOPPING_VIDEO_NOT_STARTED;

    /**
     * Caller must hold STOPPING_VIDEO_LOCKER. Asking for the current state returns true without
     * change, so the helper thread may re-claim HELPER between phases. From NOT_STARTED any state
     * is accepted; otherwise NOT_STARTED is always accepted, HELPER may be taken over by UI, and a
     * move to HELPER is refused. Example: state HELPER, stop() on the UI thread gets true and sets
     * UI, then the helper's next HELPER claim returns false.
     */
    private boolean setStoppingVideoLockerState(STOPPING_VIDEO_STATE state) {
        boolean result = true;

        if (state == mStopVideoState) {
            if (DEBUG) Log.d(TAG, "[updateStopVideoLockerState]state not changed:" + mStopVideoState);
        } else {
            if (STOPPING_VIDEO_STATE.STOPPING_VIDEO_NOT_STARTED == mStopVideoState) {
                switch (state) {
                    case STOPPING_VIDEO_IN_UI_THREAD:
                    case STOPPING_VIDEO_IN_HELPER_THREAD:
                    case STOPPING_VIDEO_NOT_STARTED:
                        if (DEBUG) Log.d(TAG, "[updateStopVideoLockerState]state change from:" + mStopVideoState + " to:" + state);
                        mStopVideoState = state;
                        break;
                    default:
                        Log.w(TAG, "[updateStopVideoLockerState]unsupported state: " + state);
                        result = false;
                        break;
                }
            } else {
                switch (state) {
                    case STOPPING_VIDEO_NOT_STARTED:
                        if (DEBUG) Log.d(TAG, "[updateStopVideoLockerState]state change from:" + mStopVideoState + " to:" + state);
                        mStopVideoState = state;
                        break;
                    case STOPPING_VIDEO_IN_UI_THREAD:
                        if (STOPPING_VIDEO_STATE.STOPPING_VIDEO_IN_HELPER_THREAD == mStopVideoState) {
                            if (DEBUG) Log.d(TAG, "[updateStopVideoLockerState]state change from:" + mStopVideoState + " to:" + state);
                            mStopVideoState = state;
                        } else {
                            result = false;
                        }
                        break;
                    case STOPPING_VIDEO_IN_HELPER_THREAD:
                        result = false;
                        if (DEBUG) Log.d(TAG, "[updateStopVideoLockerState]state change failed from:" + mStopVideoState + " to:" + state);
                        break;
                    default:
                        Log.w(TAG, "[updateStopVideoLockerState]unsupported state: " + state);
                        result = false;
                        break;
                }
            }
        }
        return result;
    }

    private STOPPING_VIDEO_STATE getStopVideoLockerState() {
        return mStopVideoState;
    }

    /**
     * On the helper thread it claims HELPER; elsewhere it claims UI, which may take over from a
     * helper-side stop, and tells the callback so. Only a successful claim releases the session.
     * Only the UI path resets the state afterwards; on the helper path onPlaybackStops resets it
     * after its final callback. Exceptions are logged, not thrown.
     */
    public void stop() {
        if (DEBUG) Log.d(TAG, "[StopVideo] + ");
        try {
            boolean ret = false;
            if (Thread.currentThread() == mMediaPlayerHelperThread) {
                synchronized (STOPPING_VIDEO_LOCKER) {
                    ret = setStoppingVideoLockerState(STOPPING_VIDEO_STATE.STOPPING_VIDEO_IN_HELPER_THREAD);
                }
                if (DEBUG) Log.d(TAG, "[StopVideo]in helper thread, ret = " + ret);
            } else {
                synchronized (STOPPING_VIDEO_LOCKER) {
                    ret = setStoppingVideoLockerState(STOPPING_VIDEO_STATE.STOPPING_VIDEO_IN_UI_THREAD);
                }
                if (DEBUG) Log.d(TAG, "[StopVideo]in UI thread, ret = " + ret);
                if (mZoeVideoPlaybackCallback != null) mZoeVideoPlaybackCallback.onTextureViewRemovalInterrupt();
            }
            if (ret) {
                preDeinit();
                doRelease();
                synchronized (STOPPING_VIDEO_LOCKER) {
                    if (STOPPING_VIDEO_STATE.STOPPING_VIDEO_IN_UI_THREAD == getStopVideoLockerState()) {
                        setStoppingVideoLockerState(STOPPING_VIDEO_STATE.STOPPING_VIDEO_NOT_STARTED);
                    }
                }
            }
        } catch (final Exception ex) {
            Log.e(TAG, "StopVideo:", ex);
        }
        if (DEBUG) Log.d(TAG, "[StopVideo] - ");
    }

    /**
     * Takes the Surface and SurfaceTexture out of the fields under LOCK_FOR_RTD, so only one
     * release can get them. On the helper thread the player and surfaces are released at once;
     * elsewhere the detached objects go to the helper in MSG_RELEASE and the release waits its
     * turn in the queue. If the message cannot be sent, the method logs and returns with the
     * objects detached.
     */
    private void doRelease() {
        if (DEBUG) Log.d(TAG, "[doRelease] + ");
        ReferenceToDeinit rtd;
        synchronized (LOCK_FOR_RTD) {
            rtd = new ReferenceToDeinit();
            rtd.m2DSurfaceTextureToDeinit = m2DSurfaceTexture;
            m2DSurfaceTexture = null;
            rtd.mSurfaceToDeinit = mSurface;
            mSurface = null;
        }

        if (Thread.currentThread() == mMediaPlayerHelperThread) {
            if (DEBUG) Log.d(TAG, "[doRelease]in mMediaPlayerHelperThread case");
            mVideostatus = VideoPlayStatus.STOPPED;
            release(rtd);
        } else {
            boolean isMsgSend = false;
            if (mMediaPlayerHelperThread != null) {
                Handler handler = mMediaPlayerHelperThread.getHandler();
                if (handler != null) {
                    Message msg = Message.obtain();
                    msg.what = MSG_RELEASE;
                    msg.obj = rtd;
                    isMsgSend = handler.sendMessage(msg);
                    if (DEBUG) Log.d(TAG, "[doRelease]Message send = " + isMsgSend + ", " + "msg.obj = " + msg.obj);
                }
            }
            if (!isMsgSend) {
                Log.e(TAG, "[doRelease]Message send failed.");
                return;
            }
        }
        if (DEBUG) Log.d(TAG, "[doRelease] - ");
    }

    /**
     * A null player is a no-op; the counter falls only when a player was actually released.
     */
    private void ReleaseMediaPlayer(MediaPlayer mp) {
        if (mp != null) {
            long releaseBegin = SystemClock.elapsedRealtime();
            if (DEBUG) Log.d(TAG, "[ReleaseMediaPlayer]" + "MediaPlayer @" + Integer.toHexString(mp.hashCode()) + " releasing");
            mp.release();
            mediaPlayerCounter--;
            long releaseEnd = SystemClock.elapsedRealtime();
            if (DEBUG) Log.d(TAG, "[ReleaseMediaPlayer]mp.release() @" + Integer.toHexString(mp.hashCode()) + " destroyed, took " + (releaseEnd - releaseBegin) + " ms, counter = " + mediaPlayerCounter);
        }
    }

    /**
     * Queues the surface size to replace the crop size; both sides must be positive or nothing is
     * sent and false is returned. Example: a 1080x1920 surface on a 1920x1080 video gives
     * baseRatio min(1.777, 0.5625) = 0.5625, fit 607.5x1080, scale about 3.16 by 1.0.
     */
    public boolean update2DUVSetup(final int surfaceTextureW, final int surfaceTextureH) {
        boolean result = false;
        if (surfaceTextureW > 0 && surfaceTextureH > 0) {
            if (mMediaPlayerHelperThread != null) {
                Handler handler = mMediaPlayerHelperThread.getHandler();
                if (handler != null){
                    int[] size = {surfaceTextureW, surfaceTextureH};
                    Message msg = Message.obtain();
                    msg.what = MSG_UPDATE_UV;
                    msg.obj = size;
                    result = handler.sendMessage(msg);
                }
            }
        }
        return result;
    }

    /**
     * Runs on the helper thread in three phases, before-stop callback, stop(), final callback, and
     * re-claims HELPER before each one. If stop() on another thread has taken the state to UI, the
     * remaining phases are skipped so their callbacks never run twice. The state goes back to
     * NOT_STARTED only after the final callback, and any pending completion-stop message is
     * dropped so the session does not stop again.
     */
    private void onPlaybackStops(boolean isError) {
        boolean ret = false;
        synchronized(STOPPING_VIDEO_LOCKER) {
            ret = setStoppingVideoLockerState(STOPPING_VIDEO_STATE.STOPPING_VIDEO_IN_HELPER_THREAD);
        }
        if (DEBUG) Log.d(TAG, "[onPlaybackStops]onZoeVideoBeforeStop phase, ret = " + ret);
        if (ret) {
            if (mZoeVideoPlaybackCallback != null) mZoeVideoPlaybackCallback.onZoeVideoBeforeStop(isError);
        }
        synchronized(STOPPING_VIDEO_LOCKER) {
            ret = setStoppingVideoLockerState(STOPPING_VIDEO_STATE.STOPPING_VIDEO_IN_HELPER_THREAD);
        }
        if (DEBUG) Log.d(TAG, "[onPlaybackStops]StopVideo phase, ret = " + ret);
        if (ret) stop();
        synchronized(STOPPING_VIDEO_LOCKER) {
            ret = setStoppingVideoLockerState(STOPPING_VIDEO_STATE.STOPPING_VIDEO_IN_HELPER_THREAD);
        }
        if (DEBUG) Log.d(TAG, "[onPlaybackStops]callback phase, ret = " + ret);
        if (ret) {
            if (mZoeVideoPlaybackCallback != null) {
                if(isError) {
                    mZoeVideoPlaybackCallback.onZoeVideoError();
                } else {
                    mZoeVideoPlaybackCallback.onZoeVideoStopped();
                }
            }
            synchronized(STOPPING_VIDEO_LOCKER) {
                setStoppingVideoLockerState(STOPPING_VIDEO_STATE.STOPPING_VIDEO_NOT_STARTED);
            }
        }
        if (mMediaPlayerHelperThread != null) {
            Handler handler = mMediaPlayerHelperThread.getHandler();
            if (handler != null) handler.removeMessages(MSG_STOP_VIDEO_AS_COMPLETION);
        }
    }

    /**
     * Asks for a normal stop only while no stop is under way and the video is playing; the helper
     * thread then runs onPlaybackStops(false), so the caller gets onZoeVideoStopped.
     */
    public void StopVideoAsCompletion() {
        STOPPING_VIDEO_STATE state;
        synchronized(STOPPING_VIDEO_LOCKER) {
            state = getStopVideoLockerState();
        }
        if (STOPPING_VIDEO_STATE.STOPPING_VIDEO_NOT_STARTED == state
            && mVideostatus == VideoPlayStatus.PLAYING) {
            if (mMediaPlayerHelperThread != null) {
                Handler handler = mMediaPlayerHelperThread.getHandler();
                if (handler != null) handler.sendEmptyMessage(MSG_STOP_VIDEO_AS_COMPLETION);
            }
        }
    }

    /**
     * Message payload for MSG_CREATE, pairing the SurfaceTexture with the item whose settings
     * createMediaPlayer copies.
     */
    private class InitObject {
        SurfaceTexture surfaceTexture;
        ZoeVideoItem item;

        public InitObject(SurfaceTexture surfaceTexture, ZoeVideoItem item) {
            this.surfaceTexture = surfaceTexture;
            this.item = item;
        }
    }

    /**
     * Message codes understood only by the helper thread's handler; each must stay distinct, since
     * removeMessages and hasMessages match on them.
     */
    private static final int MSG_CREATE = 10000;
    private static final int MSG_PLAY_FROM_COVER = 10001;
    private static final int MSG_PLAY_FROM_NONCOVER_PRE = 10002;
    private static final int MSG_PLAY_FROM_NONCOVER = 10003;
    private static final int MSG_RELEASE = 10005;
    private static final int MSG_QUIT = 10006;
    private static final int MSG_UPDATE_UV = 10007;
    private static final int MSG_STOP_VIDEO_AS_COMPLETION = 10010;

    /**
     * getHandler returns null until initHandler has run, and callers check for null before
     * posting.
     */
    private class MediaPlayerHelperThread extends HandlerThread {

        private Handler mHandler = null;

        public MediaPlayerHelperThread() {
            super("MediaPlayerHelperThread");
        }

        public Handler getHandler() {
            return mHandler;
        }

        public void initHandler() {
            mHandler = new Handler(getLooper()) {
                // Every message is handled inside one try block, so an exception is logged and the
                // looper keeps serving later messages.
                @Override public void handleMessage(Message msg){
                    try {
                        switch (msg.what){
                        case MSG_CREATE:
                            if (DEBUG) Log.d(TAG_MHThread, "MSG_CREATE");
                            createMediaPlayer(msg.obj);
                            break;
                        case MSG_PLAY_FROM_COVER:
                            if (DEBUG) Log.d(TAG_MHThread, "MSG_PLAY_FROM_COVER");
                            playVideo();
                            break;
                        case MSG_PLAY_FROM_NONCOVER_PRE:
                            if (DEBUG) Log.d(TAG_MHThread, "MSG_PLAY_FROM_NONCOVER_PRE");
                            playVideo(true);
                            break;
                        case MSG_PLAY_FROM_NONCOVER:
                            //ZOE: mediaplayer start video
                            if (DEBUG) Log.d(TAG_MHThread, "MSG_PLAY_FROM_NONCOVER");
                            ForceStartVideo();
                            break;
                        case MSG_RELEASE:
                            if (DEBUG) Log.d(TAG_MHThread, "MSG_RELEASE");
                            // The status becomes STOPPED even when no usable payload came with the
                            // message; only a ReferenceToDeinit payload releases the player and
                            // surfaces.
                            mVideostatus = VideoPlayStatus.STOPPED;
                            ReferenceToDeinit rtd;
                            if (msg.obj instanceof ReferenceToDeinit) {
                                rtd = (ReferenceToDeinit)msg.obj;
                            } else {
                                rtd = null;
                            }
                            if (DEBUG) Log.d(TAG_MHThread, "MSG_RELEASE" + " rtd = " + rtd);
                            if (rtd != null) {
                                release(rtd);
                                if (DEBUG) Log.d(TAG_MHThread, "MSG_RELEASE" + " after ReleaseMediaPlayer" + " rtd = " + rtd);
                            }
                            break;
                        case MSG_QUIT:
                            if (DEBUG) Log.d(TAG_MHThread, "MSG_QUIT");
                            // A release still queued means resources are still held, so the quit
                            // is put back at the end of the queue behind it; only then are the
                            // context and main Handler dropped and the looper stopped.
                            if (hasMessages(MSG_RELEASE)) {
                                sendEmptyMessage(MSG_QUIT);
                                if (DEBUG) Log.d(TAG_MHThread, "MSG_QUIT" + ", has more MSG_RELEASE...");
                            } else {
                                mContext = null;
                                mMainHandler = null;
                                quit();
                                if (DEBUG) Log.d(TAG_MHThread, "MSG_QUIT" + ", thread quited.");
                            }
                            break;
                        case MSG_UPDATE_UV:
                            // Size arrives as width then height. The crop is always stored, but
                            // the scale is recomputed only once after a prepare that applied a
                            // center crop, because the flag is cleared right after.
                            if (msg.obj instanceof int[]) {
                                int[] size = (int[])msg.obj; // x, then y
                                mCropW = size[0];
                                mCropH = size[1];
                                if (true == mIs2DUVSetup) {
                                    setupUVForZoeVideo(mMediaPlayer);
                                    mIs2DUVSetup = false;
                                }
                            }
                            break;
                        // Same path as natural completion: onPlaybackStops(false) reports a normal
                        // stop, not an error.
                        case MSG_STOP_VIDEO_AS_COMPLETION:
                            onPlaybackStops(false);
                            break;
                        default:
                            super.handleMessage(msg);
                        }
                    } catch (Exception e) {
                        Log.e(TAG_MHThread, "exception", e);
                    }
                }
            };
        }
    }

    /**
     * All callbacks except onTextureViewRemovalInterrupt are called on the helper thread; that one
     * comes from stop() on whichever other thread called it. onZoeVideoUVSetup receives video size
     * divided by the fitted crop size on each axis.
     */
    public interface ZoeVideoPlaybackCallback {
        void onZoeVideoStart();
        void onZoeVideoStopped();
        void onZoeVideoError();
        void onZoeVideoBeforeStop(boolean isError);
        void onZoeVideoUVSetup(float mX, float mY);
        void onTextureViewRemovalInterrupt();
    }

    /**
     * Read once, on the helper thread, when the player is created. A total count and position both
     * equal to -2 make the manager look them up from the data path; crop width and height of -1 or
     * equal values give a square crop.
     */
    public interface ZoeVideoItem {
        boolean needZoeMute();
        boolean needZoeCenterCrop();
        int getCropW();
        int getCropH();
        int getZoeTotalCount();
        int getZoePosition();
        String getDataPath();
    }
}
