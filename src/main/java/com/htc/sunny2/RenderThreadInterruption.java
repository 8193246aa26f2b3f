/*
 * Abstract task whose single callback the subclass fills in; its waiting and priority come from
 * the existing description.
 */
package com.htc.sunny2;

/** A render-thread task that the calling thread waits for, run before anything else. */
public abstract class RenderThreadInterruption extends RenderThreadTask {

    public RenderThreadInterruption(Object host, String name) {
        super(host, name);
    }

    public abstract void onProcessInterruptionIRT();
}
