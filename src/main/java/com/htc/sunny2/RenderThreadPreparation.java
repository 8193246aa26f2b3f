/*
 * Abstract preparation task with two hooks: onProcessPreparationIRT receives the time limit, and
 * onProcessPreparation does one bounded pass and says whether another pass is wanted.
 */
package com.htc.sunny2;

/** A render-thread task run in the frame's spare time (e.g. texture loading). */
public abstract class RenderThreadPreparation extends RenderThreadTask {

    public RenderThreadPreparation(Object host, String name) {
        super(host, name);
    }

    /** @return true to stay queued */
    public abstract boolean onProcessPreparationIRT(long timeLimit);

    /** One bounded pass of the preparation work; @return true to ask for another pass */
    protected abstract boolean onProcessPreparation(long limitedTimeMillis);
}
