/*
 * Immutable holder of an activation answer: the access flag and a duration, both fixed in the
 * constructor.
 */
package com.drarevio.mercury.data.model.access;

/**
 * Answer of POST /access/activate, read from the server's JSON by gson: whether the device has
 * access, and for how long (seconds) the answer holds.
 */
public class ActivateResponse {
    public final boolean access;
    public final long duration;

    public ActivateResponse(boolean access, long duration) {
        this.access = access;
        this.duration = duration;
    }
}
