/*
 * Abstract one-shot task whose single callback the subclass fills in.
 */
package com.htc.sunny2;

/** A render-thread task processed once, in the order it was pushed. */
public abstract class RenderThreadEvent extends RenderThreadTask {

    public RenderThreadEvent(Object host, String name) {
        super(host, name);
    }

    public abstract void onProcessEventIRT();
}
