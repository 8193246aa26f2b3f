/*
 * Abstract per-frame task: the subclass decides in onDoActionIRT whether to run again, and the
 * frame stamp fields both start at 0.
 */
package com.htc.sunny2;

/**
 * A render-thread task run once per frame until onDoActionIRT returns false.
 * RenderThread stamps the frame it first ran in.
 */
public abstract class RenderThreadAction extends RenderThreadTask {

    protected int  firstFrameIndex      = 0;
    protected long firstFrameTimeMillis = 0;

    public RenderThreadAction(Object host, String name) {
        super(host, name);
    }

    /** @return true to stay queued for the next frame */
    public abstract boolean onDoActionIRT(int frameIndex, long frameTimeMillis);
}
