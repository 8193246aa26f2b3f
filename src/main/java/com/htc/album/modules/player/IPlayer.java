package com.htc.album.modules.player;

/**
 * Interface used by {@link PlayerManager}
 */
public abstract class IPlayer {
    /**
     * play and stop do nothing by default; subclasses override the ones they support.
     */
    public void play() {}
    public void stop() {}

    /**
     * Player will do something but need pause/resume or release can call this callback.
     */
    public interface IPlaybackCallback{
        void onCompletion();
        void onError();
    }
    public abstract void setPlaybackCallback(IPlaybackCallback callback);

}
