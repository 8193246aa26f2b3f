/*
 * Abstract base for parts that supply textures to list views: subclasses bind and unbind view
 * indexes to a media list under a version number, follow the visible range, list count and decode
 * direction, and return textures from refresh(). UpdateListener defines ready, failed and expired
 * callbacks keyed by version, view index and bind tag; setUpdateListener() stores one for
 * subclasses.
 */
package com.htc.sunny2;

import android.os.Bundle;

import java.util.List;

public abstract class Preparator<T> extends RenderThreadPreparation {
    public interface UpdateListener {
        public void onReady(int version, int viewIndex, Bundle bindtag);
        public void onFailed(int version, int viewIndex, Bundle bindtag);
        public void onExpired(int version, int viewIndex, Bundle bindtag);
    }

    protected UpdateListener mUpdateListener;

    public Preparator(Object host, String name) {
        super(host, name);
    }

    public void setUpdateListener(UpdateListener updateListener) {
        mUpdateListener = updateListener;
    }

    public abstract void pausePreparator();
    public abstract void resumePreparator();
    public abstract void deInit();
    public abstract void setDecodeDirection(int decodeDirection);
    public abstract void setVisibleRange(int rangeBegin, int rangeEnd, int listCount);

    public abstract void bind(int viewIndex, IMediaList<?> mediaList, int version);
    public abstract void unbind(int viewIndex);

    public abstract void notifyDataItemChanged(int viewIndex, int version);

    public abstract List<Texture> refresh(int viewIndex, IMediaList<?> mediaList, int requestWidth, boolean canUpdate);
}
