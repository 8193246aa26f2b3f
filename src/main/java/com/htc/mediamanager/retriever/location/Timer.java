/*
 * Reports whether more than a threshold, by default 3 seconds, has passed since the object was
 * created or last reset.
 */
package com.htc.mediamanager.retriever.location;

public class Timer
{
    private final int THRESHOLD;
    private long mStartTime;

    public Timer()
    {
        this(3);
    }

    public Timer(int seconds)
    {
        // Stored in milliseconds; isExceed is true only when the elapsed time is strictly greater.
        THRESHOLD = seconds * 1000;
        mStartTime = System.currentTimeMillis();
    }

    public boolean isExceed()
    {
        long stopTime = System.currentTimeMillis();
        return stopTime - mStartTime > THRESHOLD;
    }

    public void reset()
    {
        mStartTime = System.currentTimeMillis();
    }
}
