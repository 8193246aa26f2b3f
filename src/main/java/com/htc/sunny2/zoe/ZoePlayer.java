/*
 * Plays short videos one at a time inside cells of a host view. It picks candidates at random from
 * the items around a play index and moves on when a clip stops, fails or reaches a time limit.
 * play() posts mNextRunnable on the shared handler; that runnable builds a candidate map through
 * getZoesInVisibleRange and updateVisibleRange, shuffles it into mPlayList, and calls doPlay.
 * doPlay takes the first unused, not-yet-played position, asks ZoePlayerCallback for its media and
 * cell, and attaches a new TextureView (in mode 2 also an ImageView for the last frame).
 * ZoeSurfaceTextureListener starts playback through ZoeVideoManager once the surface exists, and
 * ZoeVideoManagerCallback reveals, scales, captures and removes the view before chaining to the
 * next clip with play(true). init must run before play, and deinit releases the manager and view
 * pools.
 */
package com.htc.sunny2.zoe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.modules.player.IPlayer;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.opensense2.album.util.ImageUtils;
import com.htc.sunny2.IMediaData;

import java.util.ArrayList;
import java.util.Random;
import java.util.Stack;

public class ZoePlayer extends IPlayer {
    private final static String TAG = "ZoePlayer";
    private final static boolean DEBUG = Constants.DEBUG;
    /**
     * Counts ZoeVideoManager instances created and not yet destroyed across every ZoePlayer; it is
     * static so the count spans players, and it is read only by debug logging.
     */
    private static int mReferenceCount = 0;

    /**
     * Host hooks keyed by absolute item position: media lookup for building and playing the list,
     * and the cell ViewGroup that receives the video views; doPlay always passes null for the
     * player argument.
     */
    public interface ZoePlayerCallback {
        GalleryMedia getZoeMediaAt(final int position);
        ViewGroup getZoeViewGroup(final int position, final int playMode, final IPlayer player);
    }

    /**
     * doPlay maps CENTER and CENTERXY both to center crop enabled and NONE to disabled; no other
     * difference between the two crop values exists here.
     */
    public enum CropType {
        NONE,
        CENTER,
        CENTERXY
    }
    
    private Context mContext = null;
    private Handler mHandler = null;

    private ZoePlayerCallback mZoePlayerCallback = null;
    private ZoeVideoManager mPlayerManager = null;
    /**
     * While true, mNextRunnable, doPlay, startPlayZoeVideo and the stop and error callbacks all
     * decline to advance to another clip.
     */
    private boolean mIsPauseZoeVideo = false;
    private CropType mCropType = CropType.NONE;

    /**
     * Bounds of the range the candidate map was built from; -1 means no range is known, which
     * makes getZoesInVisibleRange return null. Because updateVisibleRange uses mIndex for both
     * ends, the range here always holds a single position.
     */
    private int mFirstVisibleIdx = -1; 
    private int mLastVisibleIdx = -1; 
    /**
     * Candidate positions in shuffled order; doPlay overwrites each entry it takes with -1, so
     * once every entry is -1 the round has no more candidates.
     */
    private int[] mPlayList = null;
    private ArrayList<String> mPlayedList = new ArrayList<String>(); // store the identifiers of items played in this round
    /**
     * Positions whose clip finished normally, set in onZoeVideoStopped and skipped by doPlay;
     * entries survive list rebuilds while they stay inside the new range, and resetZoeVisibleRange
     * clears them all.
     */
    private SparseBooleanArray mBooleanPlayedList = new SparseBooleanArray(); // store the index of zoe that is played in this round
    /**
     * Single item reused for every clip and handed to the manager; the surface listener and UV
     * callback fill in its size and scale after doPlay sets path and index.
     */
    private ZoeVideoGridItem mZoeVideoItem = null;
    /**
     * Map from position to identifier of the last built candidate list; mNextRunnable compares it
     * by object identity to tell a fresh build from a reused one.
     */
    private SparseArray<String> mZoeList = null;
    private boolean mIsPlayListCreated = true;

    /**
     * View showing the current clip; a new one is made for each clip and it is set to null
     * whenever it is detached.
     */
    private TextureView mTextureView = null;

    /**
     * Last-frame image views handed out by getImageViewForLastScreen, keyed by position;
     * clearAttachedImageView detaches them and pushes them onto mImageViewRecycler for reuse.
     */
    private SparseArray<ImageView> mImageViewPool = null;
    private Stack<ImageView> mImageViewRecycler = new Stack<ImageView>();

    /**
     * Set by updateVisibleRange when the playing position is still inside the new range, so an
     * unforced play() leaves that clip running instead of restarting.
     */
    private boolean mShouldContinuePlayingInRange = false;
    /**
     * Position of the clip that startPlayZoeVideo last started, or -1 once stopped, finished or
     * failed.
     */
    private int mPlayingIndex = -1;
    /**
     * Thumbnail found next to the playing cell; it is hidden on the first rendered frame and shown
     * again when the TextureView is removed, and the flag keeps the hide to a single setVisibility
     * call.
     */
    private ImageView mThumbImageView = null;
    private boolean mThumbImageViewIsVisible = true;

    /**
     * Only mode 2 creates a ZoeVideoManager in init; with any other value the manager stays null
     * and doPlay returns at once. Mode 2 also enables the last-frame image, corrupted-item
     * filtering and the timer cleanup.
     */
    private int mMode = 2;

    /**
     * Zero or less means no limit; a positive value makes onZoeVideoStart schedule
     * mStopPlayRunnable that many milliseconds after each clip starts.
     */
    private long mMaxTimeMillis = 0;

    private Runnable mNextRunnable = new Runnable() {
        public void run() {
            if (true != mIsPauseZoeVideo) {
                if (true != mIsPlayListCreated) {
                    mIsPlayListCreated = true;
                }

                // When the range is unchanged this returns the very same mZoeList object, so the
                // identity check below keeps the current shuffled list and the positions already
                // consumed from it.
                SparseArray<String> imageList = getZoesInVisibleRange();
                if (null == imageList) {
                    if (DEBUG) Log.d(TAG, "[Next] ZoeList is null");
                    if (null != mPlaybackCallback) {
                        mPlaybackCallback.onCompletion();
                    }
                    return;
                }

                // To avoid creating a new PlayList
                boolean isDirty = false;
                if (imageList != mZoeList) {
                    if (null != mZoeList) mZoeList.clear(); // clear old SparseArray
                    mZoeList = imageList;
                    isDirty = true;
                }             

                if (true == isDirty) {
                    // A rebuilt map starts a new round, so the played identifiers of the old round
                    // no longer apply.
                    mPlayedList.clear(); // Move to another chunk, this parameter should be cleared.

                    int listCount = imageList.size();
                    // The map has at most one entry because the range is one position wide; for
                    // example the map {5: id} yields mPlayList [5], and shuffling leaves it
                    // unchanged.
                    mPlayList = new int[listCount];
                    for (int i = 0; i < listCount; i++) {
                        if (imageList.valueAt(i) != null) {
                            int index = imageList.keyAt(i); // Absolute item position
                            mPlayList[i] = index;
                        }
                    }
                    shuffleArray(mPlayList);
                }

                if (true != mIsPauseZoeVideo) {
                    doPlay();
                }
            }
        }
    };

    /**
     * Scheduled by onZoeVideoStart when a time limit is set, and cancelled by stop, play and the
     * stop and error callbacks; it asks the manager to end the running clip through
     * StopVideoAsCompletion.
     */
    private Runnable mStopPlayRunnable = new Runnable() {
        public void run() {
            if (DEBUG) Log.d(TAG, "mStopPlayRunnable run");
            if (null != mPlayerManager) {
                mPlayerManager.StopVideoAsCompletion();
            }
        }
    };

    /**
     * Position last passed to updatePlayIndex; -1 means no range, so mNextRunnable finds no
     * candidates and reports completion.
     */
    private int mIndex = -1;

    IPlaybackCallback mPlaybackCallback = null;

    /**
     * A null crop type falls back to NONE, so mCropType is never null.
     */
    public ZoePlayer(CropType cropType) {
        if (null == cropType) {
            mCropType = CropType.NONE;
        } else {
            mCropType = cropType;
        }
    }

    /**
     * The manager is created in init, so a mode other than 2 only prevents playback if set before
     * init; doPlay and the callbacks read the current value at each use.
     */
    public void setMode(int mode) {
        mMode = mode;
    }

    /**
     * Read at every clip start, so a change applies from the next clip on.
     */
    public void setMaxZoePlayingTime(long maxTimeMillis) {
        mMaxTimeMillis = maxTimeMillis;
    }

    public void setZoePlayerCallback(ZoePlayerCallback callback) {
        if (DEBUG) Log.d2(TAG, "[setZoePlayerCallback] Callback null? ", (null == callback));
        mZoePlayerCallback = callback;
    }

    /**
     * Every view change and both runnables go through this handler, so it must be set here before
     * play() can do anything.
     */
    public void init(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        mImageViewPool = new SparseArray<ImageView>();

        createZoeVideoManager();
    }

    /**
     * Reuses an image view from the recycler when one is there; Stack.pop throws on an empty
     * stack, which is caught so a new view is built instead. New views get the image_last_screen
     * id, which captureLastScreen uses to find them, and every view is recorded in the pool under
     * its position.
     */
    private ImageView getImageViewForLastScreen(int index) {
        ImageView imageView = null;
        if (null != mContext && null != mImageViewPool) {
            try {
                imageView = mImageViewRecycler.pop();
            } catch (Exception e) {
                // Recycler is empty; a new ImageView is allocated below.
            }

            if (null == imageView) {
                if (DEBUG) Log.d(TAG, "[getImageView] new ImageView");
                imageView = new ImageView(mContext);
                imageView.setId(R.id.image_last_screen);
            }
            mImageViewPool.put(index, imageView);
        } else {
            Log.w(TAG, "[getImageView] mContext or mImageViewPool is null.");
        }
        return imageView;
    }

    /**
     * Creates at most one manager per player and only in mode 2; the callback object registered
     * here drives everything that happens after a clip starts.
     */
    private void createZoeVideoManager() {
        if (mMode == 2) {
            if (null == mPlayerManager) {
                mPlayerManager = new ZoeVideoManager(mContext);

                ++ mReferenceCount;
                mPlayerManager.setZoeVideoPlaybackCallback(new ZoeVideoManagerCallback());

                /****************************************************************
                 * For Memory Leak Check.
                 ****************************************************************/
                if (DEBUG) Log.d2(TAG, "[createZoeVideoManager] Create ZoeVideoManager, RefCount ", mReferenceCount);
            }
        }
    }

    /**
     * stop runs first so the view is detached and the manager stopped before destroy. Afterwards
     * both view collections are null, so the player must not be reused without init.
     */
    private void release() {
        if (null != mPlayerManager) {
            stop();

            mPlayerManager.destroy();
            mPlayerManager = null;

            /****************************************************************
             * For Memory Leak Check.
             ****************************************************************/
            -- mReferenceCount;
            if (DEBUG) Log.d2(TAG, "[release] Destroy ZoeVideoManager, RefCount ", mReferenceCount);
        }

        if (null != mImageViewRecycler) {
            if (DEBUG) {
                Log.d2(TAG, "[release] mImageViewRecycler, size = ", mImageViewRecycler.size());
            }
            mImageViewRecycler.clear();
        }
        mImageViewRecycler = null;

        if (null != mImageViewPool) {
            if (DEBUG) {
                Log.d2(TAG, "[release] mImageViewPool, size = ", mImageViewPool.size());
            }
            mImageViewPool.clear();
        }
        mImageViewPool = null;

        mTextureView = null;
        mZoePlayerCallback = null;
    }

    public void deinit() {
        release();
    }

    /**
     * Unforced entry point: a clip the range update marked to continue keeps playing.
     */
    @Override
    public void play() {
        play(false);
    }

    /**
     * super.play runs even when the body then decides to do nothing. Any queued mNextRunnable is
     * removed first, so repeated calls leave at most one queued run. Example: mPlayingIndex 7 with
     * the continue flag set and force false returns early and leaves clip 7 playing.
     */
    private void play(boolean force) {
        super.play();

        removeNextRunnable();

        // If there are ZoeVideo currently, don't interrupt this procedure.
        if (mPlayingIndex == -1 || true == force || true != mShouldContinuePlayingInRange) {
            // Cleared so that the next unforced play() restarts unless another range update sets
            // the flag again; the pending time limit is cancelled before the next run is queued.
            mShouldContinuePlayingInRange = false;

            if (null != mHandler) {
                mHandler.removeCallbacks(mStopPlayRunnable);
                mHandler.post(mNextRunnable);
            }
        }
    }

    private void removeNextRunnable() {
        if (null != mHandler) {
            mHandler.removeCallbacks(mNextRunnable);
        }
    }

    /**
     * Returns silently without a callback, player manager, context or list, or while paused; only
     * the no-candidate branch below reports completion.
     */
    private void doPlay() {
        if (null == mZoePlayerCallback || null == mPlayList
          || null == mPlayerManager || null == mContext
          || true == mIsPauseZoeVideo) {
            return;
        }

        int listCount = mPlayList.length;
        int playCandidate = -1; // Play candidate = The index of item
        boolean isPlayed;
        // Takes the first unconsumed entry, marks it -1, and repeats while that position is
        // already in mBooleanPlayedList. Example: mPlayList [4, 9] with 4 played consumes and
        // skips 4, then picks 9, leaving [-1, -1]. When nothing is left the candidate stays -1.
        do {
            playCandidate = -1;
            for (int i = 0; i < listCount; ++i) {
                if (mPlayList[i] != -1) {
                    playCandidate = mPlayList[i];
                    mPlayList[i] = -1;
                    break;
                }
            }

            if (playCandidate != -1 && mBooleanPlayedList.get(playCandidate, false)) {
                isPlayed = true;
            } else {
                isPlayed = false;
            }
        } while (isPlayed);

        if (-1 != playCandidate) {
            if (DEBUG) Log.d2(TAG, "[doPlay] playCandidate ", playCandidate);

            // On missing data play(true) queues mNextRunnable again; with the range unchanged it
            // reuses this same mPlayList, whose failed entry is already -1, so the next candidate
            // is tried.
            IMediaData data = mZoePlayerCallback.getZoeMediaAt(playCandidate);
            if (null == data) {
                Log.w(TAG, "[doPlay] Data is null, " + playCandidate);
                play(true);
                return;
            }

            String identifier = null;
            String dataPath = null;
            try {
                identifier = data.getDisplayImageIdentifier();
                dataPath = data.getDisplayImageFilePath();
            } catch (Exception e) {
                Log.w2(TAG, "[doPlay] Get values error. ", e.getMessage());
                play(true);
                return;
            }

            // Recorded before the view is set up, so the identifier stays listed even if a later
            // step of this method gives up on the clip.
            mPlayedList.add(identifier);

            boolean enableCrop = false;
            switch (mCropType) {
            case CENTER:
            case CENTERXY:
                enableCrop = true;
                break;
            default:
                enableCrop = false;
                break;
            }

            // The crop width and height are left as they were here; onSurfaceTextureAvailable sets
            // them from the new surface size before playback starts.
            if (null == mZoeVideoItem) {
                mZoeVideoItem = new ZoeVideoGridItem();
            }

            mZoeVideoItem.enableCenterCrop(enableCrop);
            mZoeVideoItem.setDataPath(dataPath);
            mZoeVideoItem.setItemIndex(playCandidate);
            mZoeVideoItem.setIsZoe(data.isZoe());
            // Player manager will update other fields if center crop is enabled.

            removeTextureViewFromParent();

            // Playback is not started here; it begins in ZoeSurfaceTextureListener once this view
            // is attached and its surface becomes available.
            mTextureView = new TextureView(mContext);
            mTextureView.setSurfaceTextureListener(new ZoeSurfaceTextureListener());
            mTextureView.setId(R.id.playback_texture_view);

            // The TextureView was already created above, but on a null cell it is never attached,
            // so its listener never fires and the next candidate is tried instead.
            ViewGroup cellViewGroup = mZoePlayerCallback.getZoeViewGroup(playCandidate, mMode, null);
            if (null == cellViewGroup) {
                Log.w(TAG, "[doPlay] cellViewGroup is null");
                play(true);
                return;
            }

            // The last-frame image is added before the TextureView, so in the default child
            // drawing order the video is drawn over it and the image shows once the video view is
            // removed.
            if (mMode == 2) {
                ImageView imageView = getImageViewForLastScreen(playCandidate);
                if (null != imageView) {
                    cellViewGroup.addView(imageView, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                } else {
                    Log.w(TAG, "[playNext] getImageViewForLastScreen returns null image view.");
                }
            }

            cellViewGroup.addView(mTextureView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // The thumbnail is looked up in the cell's parent rather than the cell itself, and its
            // reference is kept for hiding on the first frame.
            final ViewGroup viewParent = (ViewGroup)cellViewGroup.getParent();
            if (null != viewParent) {
                mThumbImageView = (ImageView)viewParent.findViewById(R.id.thumbnail_image_view);
                if (null != mThumbImageView) {
                    mThumbImageViewIsVisible = true;
                }
            }
        } else {
            if (DEBUG) Log.d(TAG, "[doPlay] No Zoe Video candidate to play, " + mIndex);
            if (null != mPlaybackCallback) {
                mPlaybackCallback.onCompletion();
            }
        }
    }

    /**
     * Describes the current clip to ZoeVideoManager. The crop size mirrors the surface size, and
     * the scale comes from onZoeVideoUVSetup and is used only for capturing the last frame.
     */
    private class ZoeVideoGridItem implements ZoeVideoManager.ZoeVideoItem {
        private boolean mIsCenterCrop = false;
        private String mDataPath = null;
        private int mCropW = -1;
        private int mCropH = -1;
        private int mItemIndex = -1;
        private float mScaleX = 1.0f;
        private float mScaleY = 1.0f;
        private boolean mIsZoe = true;

        public void setDataPath(String dataPath) {
            mDataPath = dataPath;
        }

        public void enableCenterCrop(boolean enable) {
            mIsCenterCrop = enable;
        }

        public void setCropW(int cropW) {
            mCropW = cropW;
        }

        public void setCropH(int cropH) {
            mCropH = cropH;
        }

        public void setItemIndex(int itemIndex) {
            mItemIndex = itemIndex;
        }

        public void setIsZoe(boolean isZoe) {
            mIsZoe = isZoe;
        }

        public boolean getIsZoe() {
            return mIsZoe;
        }

        public int getItemIndex() {
            return mItemIndex;
        }

        @Override
        public boolean needZoeCenterCrop() {
            return mIsCenterCrop;
        }

        // Zoe videos are always played muted in ZoePlayer.
        @Override
        public boolean needZoeMute() {
            return true;
        }

        @Override
        public int getZoeTotalCount() {
            return -2;
        }

        @Override
        public int getZoePosition() {
            return -2;
        }

        @Override
        public String getDataPath() {
            return mDataPath;
        }

        @Override
        public int getCropW() {
            return mCropW;
        }

        @Override
        public int getCropH() {
            return mCropH;
        }

        /********************************************************
         * Crop size scaled by the UV setup, used when capturing the last screen.
         *******************************************************/
        private int getAspectRatioWidth() {
            // Example: scale 1.25 with a crop width of 400 gives Math.round(500.0) = 500; with the
            // default scale of 1.0 the result equals the crop size.
            return Math.round(mScaleX * (float)mCropW);
        }

        private int getAspectRatioHeight() {
            return Math.round(mScaleY * (float)mCropH);
        }

        private void setScaleXY(float scaleX, float scaleY) {
            mScaleX = scaleX;
            mScaleY = scaleY;
        }
    }
       
    /**
     * Receives playback events from ZoeVideoManager; view changes are posted to mHandler rather
     * than done in place, and onZoeVideoBeforeStop blocks its caller until that posted work is
     * done.
     */
    private class ZoeVideoManagerCallback implements ZoeVideoManager.ZoeVideoPlaybackCallback {
        private static final String TAG = "ZoeVideoManagerCallback";
        /**
         * Set by onTextureViewRemovalInterrupt to release the wait in onZoeVideoBeforeStop without
         * the posted removal having run.
         */
        private boolean mIsTextureViewRemoved = false;

        /**
         * Makes the TextureView opaque again, since it was set to alpha 0 when the surface
         * appeared, and restarts the time limit; removing the old timer first keeps only one
         * pending.
         */
        @Override
        public void onZoeVideoStart() {
            Handler handler = mHandler;
            if (null != handler) {
                handler.post(new Runnable() {
                    public void run() {
                        if (null != mTextureView) mTextureView.setAlpha(1.0f);
                    }
                });

                if (mMaxTimeMillis > 0) {
                    handler.removeCallbacks(mStopPlayRunnable);
                    handler.postDelayed(mStopPlayRunnable, mMaxTimeMillis);
                }
            }
        }

        /**
         * Blocks the calling thread, polling every 10 ms, until the handler has captured the last
         * frame (skipped on error) and removed the TextureView, or until the removal interrupt
         * flag is set.
         */
        @Override
        public void onZoeVideoBeforeStop(final boolean isError) {
            if (DEBUG) Log.d(TAG, "[onZoeVideoBeforeStop] + ");

            Handler handler = mHandler;
            if (null != handler && mMode == 2) {
                handler.removeCallbacks(mStopPlayRunnable);
            }

            // Remove the TextureView on the handler thread and wait here until it is done.
            final MyBooleanObject myBool = new MyBooleanObject();
            // A holder object is used because the posted runnable cannot assign a local variable;
            // removeTextureViewFromParent sets its flag as its final step.
            myBool.bool = false;
            Runnable myRunnable = new Runnable() {
                public void run() {
                    if (!isError) {
                        captureLastScreen();
                    }
                    removeTextureViewFromParent(myBool);
                }
            };
            // Reset before posting so a flag left from an earlier stop cannot end this wait early.
            mIsTextureViewRemoved = false;
            if (null != handler && null != mTextureView) {
                handler.post(myRunnable);
            } else {
                if (DEBUG) Log.w(TAG, "[onZoeVideoBeforeStop] Handler is null!");
                myBool.bool = true;
            }

            // The loop ends only through the two flags; a warning is logged every 300 polls,
            // roughly every 3 seconds of waiting.
            int counter = 0;
            while (!myBool.bool && !mIsTextureViewRemoved) {
                ++counter;
                if (counter%300 == 0) {
                    Log.w2(TAG, "[onZoeVideoBeforeStop]For #9674, waiting for TextureView to be detached, counter = ", counter);
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // After an interrupt the posted runnable may still be queued; it reads mTextureView
            // when it runs, so leaving it would capture and remove whatever view is current by
            // then.
            if (mIsTextureViewRemoved && null != handler) { // TextureView has been removed out of our control, so drop the pending runnable.
                handler.removeCallbacks(myRunnable);
            }
            mIsTextureViewRemoved = false;

            if (DEBUG) Log.d2(TAG, "[onZoeVideoBeforeStop] - , counter = ", counter);
        }

        /**
         * Marks the clip's position as played so doPlay skips it while it stays in range, then
         * chains to the next candidate unless paused; mPlayingIndex is cleared so later unforced
         * plays are not held back.
         */
        @Override
        public void onZoeVideoStopped() {
            final Handler handler = mHandler;
            if (null != handler && mMode == 2) {
                handler.removeCallbacks(mStopPlayRunnable);
            }

            if (null != mZoeVideoItem) {
                int index = mZoeVideoItem.getItemIndex();
                mBooleanPlayedList.put(index, true);
                if (DEBUG) Log.d2(TAG, "[onZoeVideoStopped] Add playedItem index ", index);
            }

            if (true != mIsPauseZoeVideo) {
                if (DEBUG) Log.d(TAG, "[onZoeVideoStopped] Next ");
                mPlayingIndex = -1;
                play(true);
            }
        }

        /**
         * Same chaining as a normal stop, but the position is not marked played; its mPlayList
         * entry is already consumed, so it can only come back after the list is rebuilt.
         */
        @Override
        public void onZoeVideoError() {
            final Handler handler = mHandler;
            if (null != handler && mMode == 2) {
                handler.removeCallbacks(mStopPlayRunnable);
            }

            if (true != mIsPauseZoeVideo) {
                if (DEBUG) Log.d(TAG, "[onZoeVideoError] Try to Play Next ");
                mPlayingIndex = -1;
                play(true);
            }
        }

        /**
         * Called when the view was detached outside the posted removal, which is what lets the
         * wait in onZoeVideoBeforeStop end.
         */
        @Override
        public void onTextureViewRemovalInterrupt() {
            if (DEBUG) Log.d(TAG, "[onTextureViewRemovalInterrupt]TextureView should have been removed.");
            mIsTextureViewRemoved = true;
        }

        /**
         * Runs on the handler, scaling the video about the center of the crop size and storing the
         * scale for captureLastScreen. Example: crop 400x300 with scale 1.2 and 1.0 gives pivot
         * (200, 150), widening the picture by 20 percent about that point.
         */
        @Override
        public void onZoeVideoUVSetup(final float scaleX, final float scaleY) {
            final Handler handler = mHandler;
            if (null != handler) {
                handler.post(new Runnable() {
                    public void run() {
                        TextureView textureView = mTextureView;
                        ZoeVideoGridItem zoeVideoItem = mZoeVideoItem;
                        if (null == textureView || null == zoeVideoItem) {
                            Log.e(TAG, "[onZoeVideoUVSetup] TextureView or ZoeVideoItem is null.");
                            return;
                        }

                        Matrix m = new Matrix();
                        m.reset();
                        m.preScale(scaleX, scaleY, zoeVideoItem.getCropW() / 2f, zoeVideoItem.getCropH() / 2f);
                        textureView.setTransform(m);

                        zoeVideoItem.setScaleXY(scaleX, scaleY);
                    }
                });
            }
        }
    }

    /**
     * Completion flag for the removal that onZoeVideoBeforeStop waits on.
     */
    private class MyBooleanObject {
        public boolean bool = false; // Set once the TextureView has been removed
    }

    /**
     * Detaches each pooled last-frame image, drops its bitmap, shows the thumbnail in the same
     * parent again and returns the view to the recycler. Views with no parent only lose their
     * bitmap and are not recycled. The pool is emptied either way.
     */
    public void clearAttachedImageView() {
        for (int i = 0; i < mImageViewPool.size(); ++i) {
            ImageView imageView = mImageViewPool.valueAt(i);
            if (null != imageView) {
                ViewGroup parent = (ViewGroup)imageView.getParent();
                if (null != parent) {
                    parent.removeView(imageView);
                    imageView.setImageBitmap(null);

                    ImageView iv = (ImageView)parent.findViewById(R.id.thumbnail_image_view);
                    if (null != iv) {
                        iv.setVisibility(View.VISIBLE);
                    }

                    mImageViewRecycler.push(imageView);
                } else {
                    imageView.setImageBitmap(null);
                    Log.w(TAG, "[clearAttachedImageView] can't get parent.");
                }
            }
        }
        mImageViewPool.clear();
    }

    /**
     * Copies the current video frame into the cell's image_last_screen view and hides the
     * thumbnail. It gives up when the media player is missing or has not advanced past position 0;
     * with no manager at all it goes on to the capture.
     */
    private void captureLastScreen() {
        boolean isError = false;
        try {
            if (null != mPlayerManager) {
                MediaPlayer mp = mPlayerManager.getMediaPlayer();
                if (null == mp || mp.getCurrentPosition() <= 0) {
                    isError = true;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "[captureLastScreen] get exception: " + e.getMessage());
            isError = true;
        }

        if (true == isError) {
            Log.d(TAG, "[captureLastScreen] fail");
            return;
        }
 
        // Fields are read into locals once, so the whole capture works on the same view and item.
        TextureView textureView = mTextureView;
        ZoeVideoGridItem zoeVideoItem = mZoeVideoItem; // Save the reference of ZoeVideoItem

        if (null != textureView) {
            ViewGroup parent = (ViewGroup)textureView.getParent();
            if (null != parent && null != zoeVideoItem) {
                // The transform is cleared only for the capture and restored right after, so the
                // visible view keeps its scaling.
                Matrix originalMatrix = textureView.getTransform(new Matrix());
                textureView.setTransform(new Matrix());
                // Remove the transform here because we need to use the original frames when drawing and applying
                // other process

                Bitmap aspectRatioBitmap = textureView.getBitmap(zoeVideoItem.getAspectRatioWidth(), zoeVideoItem.getAspectRatioHeight());
                textureView.setTransform(originalMatrix);

                // Example: a 400x300 view with scale 1.2 and 1.0 asks for a 480x300 bitmap, which
                // is then cut down to the view's 400x300.
                if (null != aspectRatioBitmap) {
                    Bitmap centerCropBitmap = ImageUtils.cropCenterByWidthHeight(aspectRatioBitmap, textureView.getWidth(), textureView.getHeight());
                    // Crop the center region matching the TextureView size.

                    ImageView imageView = (ImageView)parent.findViewById(R.id.image_last_screen);
                    if (null != imageView) {
                        ImageView iv = (ImageView)parent.findViewById(R.id.thumbnail_image_view);
                        if (null != iv) {
                            iv.setVisibility(View.INVISIBLE);
                        }
                        imageView.setImageBitmap(centerCropBitmap);
                    }
                }
            }
        }
    }

    /**
     * Detaches the current TextureView, shows and forgets the thumbnail, and clears mTextureView
     * so a later capture or removal finds nothing.
     */
    private void removeTextureViewFromParent(MyBooleanObject someBool) {
        if (DEBUG) Log.d(TAG, "[removeTextureViewFromParent] + ");

        if (null != mTextureView) {
            if (null != mTextureView.getParent()) {
                ViewGroup parent = (ViewGroup)mTextureView.getParent();
                parent.removeView(mTextureView);
            }
        }

        if (null != mThumbImageView) {
            mThumbImageView.setVisibility(View.VISIBLE);
            mThumbImageViewIsVisible = true;
            mThumbImageView = null;
        }

        mTextureView = null;
        // Set last, so a thread waiting in onZoeVideoBeforeStop resumes only after every step
        // above is done.
        if (null != someBool) {
            someBool.bool = true;
        }

        if (DEBUG) Log.d(TAG, "[removeTextureViewFromParent] - ");
    }

    private void removeTextureViewFromParent() {
        removeTextureViewFromParent(null);
    }

    /**
     * Returns without calling super.stop when no manager exists. Otherwise the view is removed
     * first, and the queued next run and the time limit are cancelled so nothing restarts playback
     * while the manager stops.
     */
    @Override
    public void stop() {
        if (null == mPlayerManager) return;
        mPlayingIndex = -1;
        removeTextureViewFromParent();
        removeNextRunnable();

        if (null != mHandler) {
            mHandler.removeCallbacks(mStopPlayRunnable);
        }

        if (null != mPlayerManager) {                                                       
            mPlayerManager.stop();                                                     
        } 

        super.stop();
    }

    /**
     * The capture must come first because stop removes the TextureView and sets it to null.
     */
    public void captureScreenAndStop() {
        captureLastScreen();
        stop();
    }

    /**---------------------------------------------------------------------------------------
     * Methods for chunking data.
     *---------------------------------------------------------------------------------------*/
    private static void shuffleArray(int[] ar) {
        // Fisher-Yates shuffle in place. Example: for [3, 8], step i=1 picks index 0 or 1 and
        // swaps, then i=0 can only swap an element with itself.
        if (null != ar) {
            Random rnd = new Random();
            for (int i = ar.length - 1; i >= 0; --i) { // From the end
                int index = rnd.nextInt(i + 1);
                // Simple swap
                int temp = ar[index];
                ar[index] = ar[i];
                ar[i] = temp;
            }
        }
    }

    /**
     * Forgets the range and the played set, so the next run of mNextRunnable rebuilds the
     * candidates around the new position.
     */
    public void updatePlayIndex(int index) {
        mIndex = index;
        resetZoeVisibleRange();
    }

    /**
     * Returns true when the candidate map must be rebuilt and false when the cached mZoeList still
     * matches the range. Along the way it stops a clip outside the new range and drops played
     * marks outside it.
     */
    private boolean updateVisibleRange() {
        if (null == mZoePlayerCallback) {
            // mFirstVisibleIdx and mLastVisibleIdx won't be reset to -1,
            // so getZoesInVisibleRange() can return mZoeList.
            return true;
        }

        // All four range values are mIndex, so first and last bound the scan and begin and end
        // bound the continue and prune checks with the same single position.
        int visibleRange[] = null;
        if (-1 != mIndex) {
            visibleRange = new int[] {
                mIndex, mIndex, mIndex, mIndex
            };
        }

        if (null == visibleRange) {
            Log.w(TAG, "[updateVisibleRange] Visible range is null");
            return true;
        } else if (visibleRange[0] > visibleRange[1] || visibleRange[0] < 0) {
            Log.w2(TAG, "[updateVisibleRange] Visible range incorrect. firstIdx ", visibleRange[0], ", lastIdx ", visibleRange[1]);
            return true;
        }

        int firstIdx = visibleRange[0];
        int lastIdx = visibleRange[1];                                                                   
        int beginIndex = visibleRange[2];                                                                
        int endIndex = visibleRange[3];                                                                  

        // Example: playing 5 with mIndex 5 keeps the clip running on the next unforced play; with
        // mIndex 6 the clip is stopped right away.
        if (-1 != mPlayingIndex && beginIndex <= endIndex && beginIndex >= 0) {                          
            if (mPlayingIndex >= beginIndex && mPlayingIndex <= endIndex) {
                mShouldContinuePlayingInRange = true;                                            
            } else {
                mShouldContinuePlayingInRange = false;
                stop();
            }
        } 

        // Both bounds unchanged and a list cached means the existing shuffle and consumed entries
        // stay in use.
        if (null != mZoeList && mFirstVisibleIdx == firstIdx && mLastVisibleIdx == lastIdx) {
            // Visible range doesn't change.
            return false;
        }

        if (null != mZoeList) {
            mZoeList.clear();
            mZoeList = null;
        }
        mFirstVisibleIdx = firstIdx;
        mLastVisibleIdx = lastIdx;

        // Drop played items that fall outside the new range.
        if (beginIndex <= endIndex && beginIndex >= 0) {
            if (null == mBooleanPlayedList) return true;
            
            // 1.Collect items out of this range and record them.
            ArrayList<Integer> removeList = new ArrayList<Integer>();
            // Keys are collected first and deleted afterwards, because deleting inside the loop
            // would shift the keyAt indexes being walked.
            int loop = mBooleanPlayedList.size();
            for (int i = 0; i < loop; ++i) {
                int itemIndex = mBooleanPlayedList.keyAt(i);
                if (itemIndex < beginIndex || itemIndex > endIndex) {
                    removeList.add(itemIndex);
                }
            }

            // 2.Remove out-of-range items.
            for (Integer removeIndex : removeList) {
                mBooleanPlayedList.delete(removeIndex);
            }
        }

        // The visible range changes. Do re-chunking.
        return true;
    }

    /**
     * Clearing the bounds makes the next range comparison fail, so the list is rebuilt, and
     * clearing the played set lets every item play again.
     */
    private void resetZoeVisibleRange() {
        mLastVisibleIdx = -1;
        mFirstVisibleIdx = -1;

        if (null != mBooleanPlayedList) {
            mBooleanPlayedList.clear();
        }
    }

    /**
     * Returns the cached map, a newly built one, or null when there is no callback, no valid
     * range, an exception, or no candidates; a null result makes mNextRunnable report completion.
     */
    private SparseArray<String> getZoesInVisibleRange() {
        if (null == mZoePlayerCallback) {
            return null;
        }
        // The cached list is returned only when updateVisibleRange reports no change.
        if (!updateVisibleRange() && null != mZoeList) {
            return mZoeList;
        }

        if (-1 == mFirstVisibleIdx || -1 == mLastVisibleIdx) {
            Log.w2(TAG, "[getZoesInVisibleRange] Visible range incorrect. ", mFirstVisibleIdx, " ~ ", mLastVisibleIdx);
            return null;
        }

        SparseArray<String> list = new SparseArray<String>();
        for (int i = mFirstVisibleIdx; i <= mLastVisibleIdx; ++ i) {
            GalleryMedia data = mZoePlayerCallback.getZoeMediaAt(i);
            if (null == data) {
                if (DEBUG) Log.d2(TAG, "[getZoesInVisibleRange] Item is null, index ", i);
                continue;
            }

            // Corrupted files are not put in the play list.
            if (mMode == 2 && data.isCorrupted()) {
                if (DEBUG) Log.d2(TAG, "[getZoesInVisibleRange] Item is corrupted, index ", i);
                continue;
            }

            try {
                String identifier = data.getDisplayImageIdentifier();
                // Only Zoe cover items and local videos qualify, so a cloud video is skipped even
                // though it is a video.
                if (data.isZoeCover() || (data.isVideo() && (data.isCloud() == false))) {
                    list.put(i, identifier);
                }
            } catch (Exception e) {
                Log.w2(TAG, "[getZoesInVisibleRange] ", e.getMessage());
                return null;
            }
        }

        // An empty map becomes null so callers treat it the same as having no candidates.
        if (list.size() == 0) {
            list = null;
        }

        return list;
    }

    // Implement the abstract function
    @Override
    public void setPlaybackCallback(IPlaybackCallback callback) {
        // Its onCompletion is called when mNextRunnable or doPlay finds nothing left to play.
        mPlaybackCallback = callback;
    }

    /**
     * One listener per TextureView; mStartSuccess records whether this view's surface started
     * playback.
     */
    private class ZoeSurfaceTextureListener implements TextureView.SurfaceTextureListener{
        private boolean mStartSuccess = false;
    
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            if (DEBUG) Log.d2(TAG, "[onSurfaceTextureAvailable]+ ", (null != surface ? surface.hashCode() : 0), ",w=", width, ",h=", height);

            // The surface size becomes the crop size used by the UV scale pivot and the capture;
            // the view stays transparent until onZoeVideoStart, and a missing item or zero size
            // moves on to the next candidate.
            if (null != mZoeVideoItem && width > 0 && height > 0) {
                mZoeVideoItem.setCropW(width);
                mZoeVideoItem.setCropH(height);

                if (null != mTextureView) mTextureView.setAlpha(0.0f); // Hidden until the video starts
                mStartSuccess = startPlayZoeVideo(surface);
            } else {
               Log.w(TAG, "[onSurfaceTextureAvailable] ZoeVideoItem is null or incorrect size.");
                play(true);
            }
        }
    
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            if (DEBUG) Log.d2(TAG, "[onSurfaceTextureDestroyed]- ", (null == surface ? 0 : surface.hashCode()), " is destroyed.");

            if (mMode == 2) {
                // A true return lets TextureView release the surface itself; after a successful
                // start in mode 2 it returns false so the surface is not released here.
                return !mStartSuccess; // If the start is success, return false.
            }

            return true;
        }
    
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            if (DEBUG) Log.d2(TAG, "[onSurfaceTextureSizeChanged] w=", width, ",h=", height);

            // Keeps the crop size in step with the surface and asks the manager to redo its UV
            // setup, which then comes back through onZoeVideoUVSetup.
            if (null != mPlayerManager && null != mZoeVideoItem && width > 0 && height > 0) {
                mZoeVideoItem.setCropW(width);
                mZoeVideoItem.setCropH(height);

                mPlayerManager.update2DUVSetup(width, height);
            } else {
                Log.w(TAG, "[onSurfaceTextureSizeChanged] ZoeVideoItem is null or incorrect size.");
            }
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            // A new frame means video is visible, so the thumbnail underneath is hidden once.
            if (null != mThumbImageView && mThumbImageViewIsVisible == true) {
                mThumbImageView.setVisibility(View.INVISIBLE);
                mThumbImageViewIsVisible = false;
            }
        }
    }

    /**
     * Returns false when preconditions fail, init fails or no file path exists; in the last two
     * cases it has already chained to the next candidate.
     */
    private boolean startPlayZoeVideo(SurfaceTexture surfaceTexture) {
        if (null != mPlayerManager && null != mZoeVideoItem && true != mIsPauseZoeVideo) {
            if (DEBUG) Log.d(TAG, "[startPlayZoeVideo] +");

            boolean initSuccess = mPlayerManager.init(mTextureView, surfaceTexture, mZoeVideoItem);
            if (!initSuccess) {
                Log.w(TAG, "[startPlayZoeVideo] init failed. Play next.");
                play(true);
            } else {
                boolean playSuccess = false;
                boolean isZoe = mZoeVideoItem.getIsZoe();
                // Zoe items resolve their video file through ImageManager.getZoeVideo from the
                // stored path, while other videos play the stored path directly; outside mode 2
                // nothing is played.
                if (mMode == 2) {
                    String videoFilePath = null;
                    if (isZoe == true) {
                        videoFilePath = ImageManager.getZoeVideo(mZoeVideoItem.getDataPath());
                    } else {
                        videoFilePath = mZoeVideoItem.getDataPath();
                    }
                    if (null != videoFilePath) {
                        playSuccess = mPlayerManager.PlayVideo(videoFilePath);
                    } else {
                        Log.w(TAG, "[startPlayZoeVideo] videoFilePath is null. Play next.");
                        play(true);
                        return false;
                    }
                }

                // Reached whenever init succeeded and a path was found, or the mode is not 2, so
                // the position is recorded and true returned whatever PlayVideo reported.
                mPlayingIndex = mZoeVideoItem.getItemIndex();
                if (DEBUG) Log.d(TAG, "[startPlayZoeVideo] Video play success " + playSuccess);
                return true;
            }
        }

        return false;
    }

}
