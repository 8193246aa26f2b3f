package com.htc.album.modules.player;

import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.htc.album.AlbumUtility.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Manager to play media items one by one using IPlayer.<br>
 * <br/><br/>
 * @see com.htc.album.modules.player.IPlayer
 */
public class PlayerManager {
    private PlayerMgrCallback mCallback;
    private ArrayList<Integer> mPlayList;
    private boolean mIsPause;
    /**
     * Containers are keyed by the callback's identifier, so an item that moves to another index
     * keeps its player and status.
     */
    private HashMap<String, PlayerContainer> mPlayers;
    private Handler mUiHandler;
 
    /**
     * The protocol will be received by the designated caller.
     */
    public interface PlayerMgrCallback {

        /**
         * Get the play list of index.
         * @param range A range including the first visible index (range[0]) and the last visible index (range[1])
         * @param playlist An arraylist to store playlist
         */
        void getPlayList(int[] range, ArrayList<Integer> playlist);

        /**
         * Get the identifier by the given index.
         * @param index It is a key to get the identifier.
         * @return The identifier of a player. The identifier is a key for a player to be stored in HashMap.
         */
        String getPlayerIdentifierFromIndex(int index);

        /**
         * Create a player by the given index.
         * @param index It is a key to create a player.
         * @param oldPlayer It is an old player ever played before.
         * @return A IPlayer is created by the given index.
         */
        IPlayer onCreatePlayer(int index, IPlayer oldPlayer);

        /**
         * Player was stopped.
         * @param index It is a key which the player is created by.
         * @param player It is a player invoked stop().
         * @param reason Stop reason.
         */
        void onPlayerStopped(int index, IPlayer player, int reason);
    }

    /**
     * Reset mode
     */
    private static final int RESET_MODE_RESET_PLAYED = 1;
    /**
     * Reset mode
     */
    private static final int RESET_MODE_KEEP_PLAYING = 2;
    /**
     * Reset mode
     */
    private static final int RESET_MODE_UPDATE_ONLY = 3;

    // Message
    private static final int MSG_PLAY = 0x1;

    private static final String TAG = "PlayerManager";
    
    /**
     * Be used to save the player info
     */
    public static class PlayerInfo {
        /**
         * index
         */
        public int index;
        /**
         * player
         */
        public IPlayer player;

        PlayerInfo(int idx, IPlayer p) {
            index = idx;
            player = p;
        }
    }
    
    /**
     * Must be constructed on a thread with a Looper, normally the UI thread. The handler binds to
     * that thread, and every MSG_PLAY step, including starting players, runs there.
     */
    public PlayerManager(PlayerMgrCallback callback) {
        mPlayList = new ArrayList<Integer>();
        mPlayers = new HashMap<String, PlayerContainer>();
        // cache callback
        mCallback = callback;
        mIsPause = false;
        // init ui handler
        mUiHandler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                switch (msg.what) {
                case MSG_PLAY:
                    play_internal_sequential();
                    break;
                }
            }
        };
    }

    /**
     * Rebuilds mPlayList from the callback and syncs mPlayers with it. Returns false when there is
     * no callback or the new list is empty. In modes 2 and 3 it also returns false when a kept
     * item is still playing.
     */
    private boolean play_internal_preparePlayList(final int resetMode) {
        // update playlist
        boolean isPlay = true;
        if (mCallback == null) {
            Log.d(TAG, "[play_internal_preparePlayList] fail, mCallback=null");
            isPlay = false;
        } else {
            // (1) get new playlist
            ArrayList<Integer> newPlayList = new ArrayList<Integer>();

            // Both range slots are seeded with -2 before the call. The callback may overwrite
            // them, and the values are only logged.
            int firstIdx = -2;
            int lastIdx = -2;
            int[] vRange = {firstIdx, lastIdx};

            mCallback.getPlayList(vRange, newPlayList);

            firstIdx = vRange[0];
            lastIdx = vRange[1];

            Log.d2(TAG, "[play_internal_preparePlayList] playList:", newPlayList.toString()
                ,   ", range:", firstIdx, ",", lastIdx
            );
            // (2) store old players as a array to be compare
            ArrayList<String> needToBeRemovedPlayers = new ArrayList<String>();

            // The keys are copied so step 4 can remove entries from mPlayers without changing the
            // set it iterates.
            Set<String> oldIds = mPlayers.keySet();
            if (oldIds != null) {
                for (String id : oldIds) {
                    needToBeRemovedPlayers.add(id);
                }
            }
            // (3) compare
            for (Integer newIndex : newPlayList) {
                if (newIndex != null) {
                    int idx = newIndex.intValue();
                    String id = mCallback.getPlayerIdentifierFromIndex(idx);
                    // Items with a null identifier are ignored and get no container. An id found
                    // here stays; ids left over are stopped and removed in step 4.
                    if (id != null) {
                        // (3-1) check if the player (with the same id) already exists
                        needToBeRemovedPlayers.remove(id);

                        PlayerContainer container = mPlayers.get(id);
                        if (container == null) {
                            // This player does not exist. Need to create a new one
                            container = new PlayerContainer(idx, id, null);
                            // A new container starts idle with no player. The player is created
                            // only when play_internal_sequential selects the item.
                            mPlayers.put(id, container);

                            continue;
                        }
                        // (3-2) reset status or update index
                        container.update(idx);
                        // The index is refreshed first because the same identifier may now be at
                        // another position. Mode 1 returns every kept container to idle: a playing
                        // one is stopped without being marked played, and a played one is reset.
                        // The whole list is then eligible again.
                        if (RESET_MODE_RESET_PLAYED == resetMode) {// Before start to play
                            if (true == container.isPlaying()) {
                                // stop player and mark as idle
                                container.stopPlayerIfPlaying(false);
                            } else if (true == container.isPlayed()) {
                                // Stopped status to Idle
                                container.resetStatus();
                                // No new player is allocated here;
                                // allocate the resource when it really needs
                                // to be played next time.
                            }
                        } else if (RESET_MODE_KEEP_PLAYING == resetMode) {// while playing
                            // Modes 2 and 3 leave statuses unchanged. If a kept item is still
                            // playing, no new play is requested.
                            if (true == container.isPlaying()) {
                                isPlay = false;
                            }
                        } else if (RESET_MODE_UPDATE_ONLY == resetMode) {// update only
                            if (true == container.isPlaying()) {
                                isPlay = false;
                            }
                        }
                    }
                }
            }
            // (4) destroy old players which are not in the new playlist
            for (String id : needToBeRemovedPlayers) {
                PlayerContainer container = mPlayers.get(id);
                if (container != null) {
                    // Containers leaving the list are stopped and marked played before removal, so
                    // onPlayerStopped fires for a player that was playing.
                    container.stopPlayerIfPlaying(true);
                }
                mPlayers.remove(id);
            }
            needToBeRemovedPlayers.clear();
            // (5) finally set result & check play list.
            mPlayList.clear();
            mPlayList = newPlayList;
            if (true == isPlay && mPlayList.size() < 1) {
                isPlay = false;
            }
        }
        return isPlay;
    }

    /*
     *  Play internal, one by one
     */
    private void play_internal_sequential() {
        // While paused nothing starts. resume() clears the flag and requests play again.
        if (true == mIsPause) {
            Log.d(TAG, "[play_internal_sequential] fail, in Pause");
            return;
        }
        if (mCallback != null) {
            // (1) check if any player is playing
            PlayerContainer target = null;
            SparseArray<String> mappingTable = new SparseArray<String>();
            Collection<PlayerContainer> containers = mPlayers.values();
            if (containers != null) {
                // enumerate all playlist, to check if any player is playing
                for (PlayerContainer container : containers) {
                    if (container != null) {
                        // The index-to-identifier map is built from the containers, because the
                        // playlist holds only indices.
                        mappingTable.put(container.mKey, container.mId);

                        // Only one player plays at a time. While one is playing nothing new
                        // starts; the next item starts from that player's completion or error
                        // callback.
                        if (true == container.isPlaying()) {
                            Log.d(TAG, "[play_internal_sequential] playing, index=" + container.mKey);
                            return;
                        }
                    }
                }
            }
            // (2) select player to play
            for (Integer idx : mPlayList) {
                // Picks the first item in playlist order that can play. Any existing player is
                // passed to onCreatePlayer so the callback can reuse it.
                String id = mappingTable.get(idx);
                if (id == null) {
                    continue;
                }
                PlayerContainer container = mPlayers.get(id);
                // An item is skipped if its container is missing, or if it already has a player
                // and has been played.
                if (container == null
                    || (container.mPlayer != null && (container.isPlayed() || container.mPlayer == null))) {
                    continue;
                }

                IPlayer player = mCallback.onCreatePlayer(container.mKey, container.mPlayer);
                if (player != null) {
                    // update() detaches the old player's callback, resets status to idle, and
                    // registers this container as the new player's callback. Completion and error
                    // then come back here.
                    container.update(container.mKey, container.mId, player);
                    target = container;
                    break;
                }
                // When the callback returns no player, the loop tries the next index.
                Log.d(TAG, "[play_internal_sequential] can't create player, index=" + container.mKey);
            }
            // (3) play target player
            if (target != null) {
                Log.d(TAG, "[play_internal_sequential] play, index=" + target.mKey);
                target.play();
            }
        } else {
            Log.d(TAG, "[play_internal_sequential] fail, mCallback=null");
        }
    }
    
    private void play_internal(final int resetMode, final boolean reset) {
        boolean doPlay = true;
        // The playlist is rebuilt only when asked, or when it is null or empty.
        if (true == reset 
            || mPlayList == null || mPlayList.size() == 0) {
            doPlay = play_internal_preparePlayList(resetMode);
        }
        // (2) Play
        if (true == doPlay) {
            // Removing any pending MSG_PLAY first collapses repeated requests into one.
            mUiHandler.removeMessages(MSG_PLAY);
            mUiHandler.sendEmptyMessage(MSG_PLAY);
        }
    }

    /**
     * Renew the playlist with the given reset mode and play.
     * @param resetMode 1 resets played items, 2 keeps the playing item, 3 only updates
     */
    public void playWithRenewPlaylist(final int resetMode) {
        play_internal(resetMode, true);
    }

    /**
     * Stop player.
     * @param forceStop if true, stop the playing player immediately even the play() ran.
     */
    public void stop(final boolean forceStop) {
        // stop player if it is in playing so far
        Collection<PlayerContainer> containers = mPlayers.values();
        // With forceStop false no player is stopped; only pending play requests are cancelled
        // below.
        if (true == forceStop && containers != null) {
            for (PlayerContainer container : containers) {
                if (container != null && true == container.isPlaying()) {
                    Log.d(TAG, "[stop] playing, index=" + container.mKey);
                    container.stopPlayerIfPlaying(true);
                }
            }
        }
        // clear resume experience,
        // if force stop is false, play the old one becuase it may be pause
        // if force stop is true, play from the top
        mUiHandler.removeMessages(MSG_PLAY);
    }

    /**
     * Get current player info.
     * @return the player.
     */
    public PlayerInfo getCurrentPlayer() {
        // (1)enumerate all possible playlist, to check if any player is playing
        PlayerInfo pInfo = null;

        Collection<PlayerContainer> containers = mPlayers.values();
        if (containers != null) {
            for (PlayerContainer container : containers) {
                if (container != null) {
                    if (true == container.isPlaying()) {
                        pInfo = new PlayerInfo(container.mKey, container.mPlayer);
                        break;
                    }
                }
            }
                
        }
        return pInfo;
    }
    
    /**
     * Resume from pause.
     */
    public void resume() {
        mIsPause = false;
        // Resume rebuilds the playlist in mode 1, so items played before the pause become eligible
        // again.
        play_internal(RESET_MODE_RESET_PLAYED, true);
    }

    /**
     * Mark PlayerManager paused, use setPause for UI thread to increase response time.<br>
     * If want pure pause, use pause() instead.
     */
    public void setPause() {
        // Only cancels pending plays and sets the flag. The current player keeps running, and no
        // next item starts until resume.
        mUiHandler.removeMessages(MSG_PLAY);
        mIsPause = true;
    }

    /**
     * Stop the playing player and mark PlayerManager paused.
     * @see #setPause()
     */
    public void pause() {
        Collection<PlayerContainer> containers = mPlayers.values();
        if (containers != null) {
            for (PlayerContainer container : containers) {
                if (container != null) {
                    if (true == container.isPlaying()) {
                        Log.d(TAG, "[pause] playing, index=" + container.mKey);
                        // Pause stops the player without marking it played, so the item is idle
                        // and plays again after resume.
                        container.stopPlayerIfPlaying(false);
                    }
                }
            }
        }
        mUiHandler.removeMessages(MSG_PLAY);
        mIsPause = true;
    }

    /**
     * Renew the playlist without starting playback.
     */
    public void renewPlaylist() {
        // Mode 3 leaves statuses unchanged, and no play message is posted whatever the result.
        play_internal_preparePlayList(RESET_MODE_UPDATE_ONLY);
    }

    /**
     * Wraps one player with its index, identifier and status, and serves as that player's playback
     * callback.
     */
    private class PlayerContainer extends IPlayer implements IPlayer.IPlaybackCallback{
        int mKey;
        IPlayer mPlayer;
        int mStatus; // 0 idle, 1 play, 2 stop
        boolean mProcessing;
        String mId;

        PlayerContainer(int k, String identifier, IPlayer p) {
            mKey = k;
            mPlayer = p;
            mStatus = 0;
            mId = identifier;
            mProcessing = false;
        }
        
        void resetStatus() {
            mStatus = 0;
        }
        
        void update(int k) {
            mKey = k;
        }
        
        void update(int k, String identifier, IPlayer p) {
            if (mPlayer != null) {
                mPlayer.setPlaybackCallback(null);
            }
            mKey = k;
            mPlayer = p;
            mStatus = 0;
            mId = identifier;
            
            if (p != null) {
                p.setPlaybackCallback(this);
            }
        }
        
        void stopPlayerIfPlaying(final boolean markPlayed) {
            // mProcessing marks a stop issued by the manager. A completion or error fired from
            // inside stop() then does not post another play.
            mProcessing = true;
            // Only a playing player is stopped. markPlayed decides whether the item is skipped (2)
            // or played again (0) on later passes.
            if (mPlayer != null && 1 == mStatus) {
                if (true == markPlayed) {
                    mStatus = 2;
                } else {
                    mStatus = 0;
                }
                mPlayer.stop();
                
                if (mCallback != null) {
                    // Reason 3 marks a stop requested by the manager; completion uses 1 and error
                    // uses 2.
                    mCallback.onPlayerStopped(mKey, mPlayer, 3);
                }
            }
            mProcessing = false;
        }

        boolean isPlaying() {
            return mStatus == 1;
        }

        boolean isPlayed() {
            return mStatus == 2;
        }

        @Override
        public void play() {
            // Without a player, the status stays idle.
            if (mPlayer != null) {
                mStatus = 1;
                mPlayer.play();  
            }
        }

        @Override
        public void stop() {
            mProcessing = true;
            if (mPlayer != null) {
                mStatus = 2;
                mPlayer.stop();
            
                if (mCallback != null) {
                    mCallback.onPlayerStopped(mKey, mPlayer, 3);
                }
            }
            mProcessing = false;
        }
        
        /**
         * The container's own callback setter is ignored; it only receives callbacks from the
         * player it wraps.
         */
        @Override
        public void setPlaybackCallback(IPlayer.IPlaybackCallback callback) {
        }

        @Override
        public void onError() {
            Log.d(TAG, "[PlayerContainer] onError, mKey=" + mKey);
            // An error counts as played, so the failed item is not retried until a mode-1 reset.
            mStatus = 2;
            if (mCallback != null) {
                mCallback.onPlayerStopped(mKey, mPlayer, 2);
            }
            //  if not ran stop, play next
            if (false == mProcessing && false == mUiHandler.hasMessages(MSG_PLAY)) {
                // The hasMessages check keeps a second MSG_PLAY from being queued.
                mUiHandler.sendEmptyMessage(MSG_PLAY);
            }
        }
        
        @Override
        public void onCompletion() {
            Log.d(TAG, "[PlayerContainer] onCompletion, mKey=" + mKey);
           
            mStatus = 2;
            if (mCallback != null) {
                mCallback.onPlayerStopped(mKey, mPlayer, 1);
            }

            // if not ran stop, play next
            if (false == mProcessing && false == mUiHandler.hasMessages(MSG_PLAY)) {
                mUiHandler.sendEmptyMessage(MSG_PLAY);
            }
        }
        
    }
}
