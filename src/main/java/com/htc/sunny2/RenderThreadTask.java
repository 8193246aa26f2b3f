/*
 * Base for work items given to a render thread: each carries a host object and a name, set by
 * reset() and cleared by free(), plus package-visible flags whose defaults are set here.
 * Subclasses implement onCancelIRT(), which receives a CANCEL_REASON; onRemovedIRT() is an empty
 * hook.
 */
package com.htc.sunny2;

public abstract class RenderThreadTask {

    public static enum CANCEL_REASON {
        THREAD_END,
        QUEUE_OPERATION_ERROR,
        MANUAL_REMOVE,
    }

    private Object host = null;
    private String  name = null;

    boolean       isInRenderThreadQueue                      = false;
    boolean       alwaysNeedRenderAfterProcess               = true;
    boolean       alwaysRequestRenderThreadRunningAfterProcess = true;
    boolean       requestIgnorePreparationOnce               = false;

    public abstract void onCancelIRT(CANCEL_REASON cancel);

    public RenderThreadTask(Object host, String name) {
        reset(host, name);
    }

    public Object GetHost() {
        return host;
    }

    public String GetName() {
        return name;
    }

    public void setAlwaysNeedRenderAfterProcess(boolean need) {
        alwaysNeedRenderAfterProcess = need;
    }

    public void setAlwaysRequestRenderThreadRunningAfterProcess(boolean need) {
        alwaysRequestRenderThreadRunningAfterProcess = need;
    }

    /**
     * Reads and clears the flag in one call, so each request is reported only once.
     */
    public boolean isRequestIgnorePreparationOnce() {
        boolean r = requestIgnorePreparationOnce;
        requestIgnorePreparationOnce = false;
        return r;
    }

    public void reset(Object host, String name) {
        this.host           = host;
        this.name           = name;
    }

    // Reset members to initial value
    public void free() {
        host           = null;
        name           = null;
    }

    public void onRemovedIRT() {
    }
}
