/*
 * Tweens a layout's translation, rotation, scale and alpha from a start state to an end state,
 * driven by the caller's polling rather than by a timer. The owner or a subclass fills
 * mStartLayout, mEndLayout, mTotalTime, mDelayTime and mInterpolator, then calls start() to stamp
 * the clock and copy the start state into mCurrentLayout. After that, animate() is called once per
 * frame, and the getCurrent* accessors are read. animate() waits out the delay and interpolates
 * only the channels whose start and end differ. On the final frame it snaps to the end state
 * through animationEnd() and notifies the listener. cancel() takes that same snap-and-notify path
 * early, while reset() only marks the animation ended.
 */
package com.htc.sunny2.view.animation;

import android.animation.Animator;
import android.os.SystemClock;

import com.htc.album.AlbumUtility.Log;
import com.htc.sunny2.view.Vector3F;

public class SAnimationController {
    /**
     * Adds no-argument start and end callbacks, which animate() and cancel() invoke; the inherited
     * Animator.AnimatorListener methods are never called by this class.
     */
    public interface AnimationListener extends Animator.AnimatorListener{
        public abstract void onAnimationStart();
        public abstract void onAnimationEnd();
    }

    static public enum INTERPOLATOR {
        LINEAR,
        EASEOUT_CUBIC,
        EASEINOUT_CUBIC,
        EASEOUT_QUARTIC,
        EASEIN_QUARTIC,
        DECELERATE,
    }

    protected AnimationListener mListener = null;
    protected INTERPOLATOR mInterpolator = INTERPOLATOR.LINEAR;

    private boolean mIsReady = false;
    private boolean mIsStarted = false;
    /**
     * Starts true so that a controller that has never been started reports isEnded().
     */
    private boolean mIsEnded = true;
    private boolean mHasMore = false;
    private boolean mIsPosAnimation = false;
    private boolean mIsAlphaAnimation = false;
    private boolean mIsScaleAnimation = false;
    private boolean mIsRotateAnimation = false;

    protected long mStartTime = 0;
    /**
     * All times are milliseconds on the SystemClock.elapsedRealtime() clock.
     */
    protected long mTotalTime = 0;
    protected long mEndTime = 0;
    protected long mDelayTime = 0;
    protected long mOffset = 0;
    protected long mCurrentTime = 0;
    protected boolean mIsFileBefore = false;
    protected boolean mIsFileAfter = false;

    protected Layout mStartLayout = new Layout();
    protected Layout mCurrentLayout = new Layout();
    protected Layout mEndLayout = new Layout();

    public boolean isReady() { return mIsReady; }
    public boolean isPositionAnimation() { return mIsPosAnimation; }
    public boolean isAlphaAnimation() { return mIsAlphaAnimation; }
    public boolean isScaleAnimation() { return mIsScaleAnimation; }
    public boolean isRotateAnimation() { return mIsRotateAnimation; }

    public boolean isFillAfter(){ return mIsFileAfter; }
    public final int getCurrentAlpha() { return mCurrentLayout.mAlpha; }
    public final Vector3F getCurrentPosition(){ return mCurrentLayout.mTranslation; }
    public final Vector3F getCurrentRotation(){ return mCurrentLayout.mRotation; }
    public final Vector3F getCurrentScale(){ return mCurrentLayout.mScale; }
    
    protected class Layout  {
        public Vector3F         mTranslation = new Vector3F();
        public Vector3F         mRotation = new Vector3F();
        public Vector3F         mScale = new Vector3F(1, 1, 1);
        /**
         * 0xff is 255, fully opaque.
         */
        public int              mAlpha = 0xff;
    }

    public void start() {
        mIsReady = false;
        mIsEnded = false;
        mIsStarted = false;
        mHasMore = true;
        mStartTime = SystemClock.elapsedRealtime();
        // Delay is counted before the tween, e.g. start 1000, total 400, delay 100 gives end 1500.
        mEndTime = mStartTime + mTotalTime + mDelayTime;
        // These flags limit animate() to channels that actually change; unchanged channels keep
        // the start values copied below until animationEnd().
        mIsPosAnimation = !mStartLayout.mTranslation.equals(mEndLayout.mTranslation);
        mIsScaleAnimation = !mStartLayout.mScale.equals(mEndLayout.mScale);
        mIsRotateAnimation = !mStartLayout.mRotation.equals(mEndLayout.mRotation);
        mIsAlphaAnimation = mStartLayout.mAlpha != mEndLayout.mAlpha;
        
        // Copying the start state here means frames during the delay show the start values, not
        // leftovers from a previous run.
        mCurrentLayout.mTranslation.setVector3F(mStartLayout.mTranslation);
        mCurrentLayout.mRotation.setVector3F(mStartLayout.mRotation);
        mCurrentLayout.mScale.setVector3F(mStartLayout.mScale);
        mCurrentLayout.mAlpha = mStartLayout.mAlpha;
    }

    public void reset() {
        mIsEnded = true;
        mIsStarted = false;
        // Marks the animation finished without touching mCurrentLayout or calling the listener;
        // cancel() adds both.
        mCurrentTime = mEndTime;
        mHasMore = false;
        mIsReady = false;
    }
    
    public void cancel() {
      this.reset();
      // The snap to the end state happens before the listener is told, so onAnimationEnd() sees
      // final values.
      this.animationEnd();
        
        if (null != mListener)
        {
            this.mListener.onAnimationEnd();
        }
    }

    public boolean isEnded() {
        return mIsEnded;
    }

    public void animate() {
    	mCurrentTime = SystemClock.elapsedRealtime();
    	boolean isForceEnd = false;
    	// A current time earlier than the start time ends the animation at once instead of
    	// producing a negative offset.
    	if (mCurrentTime < mStartTime){
            Log.w("SAnimationController", "[animate]detect error timestamp... force end animation " + mCurrentTime + ", " + mStartTime);
            isForceEnd = true;
    	}
    	else if(mCurrentTime - mStartTime < mDelayTime) {
		    // Inside the delay nothing is updated and onAnimationStart() has not fired yet.
		    return;
		}

        // Final frame: the end state is copied exactly, so no rounding from interpolate() remains.
        if(isForceEnd == true || mCurrentTime >= mEndTime) {
            //final frame
            mHasMore = false;
            animationEnd();
            mIsStarted = false;
            mIsEnded = true;

            if(null != mListener) {
                mListener.onAnimationEnd();
            }
        } else {
            // mIsStarted makes onAnimationStart() fire only on the first frame after the delay.
            if(!mIsStarted) {
                if(null != mListener) {
                    mListener.onAnimationStart();
                }
                mIsStarted = true;
            }

            // Elapsed time past the delay, e.g. start 1000, delay 100, now 1300 gives 200 of a 400
            // total, halfway for LINEAR.
            mOffset = mCurrentTime - mStartTime - mDelayTime;
            if(true == mIsPosAnimation) {
                Vector3F start = mStartLayout.mTranslation;
                Vector3F end = mEndLayout.mTranslation;
                mCurrentLayout.mTranslation.mX = interpolate(mOffset, start.mX, (end.mX - start.mX), mTotalTime);
                mCurrentLayout.mTranslation.mY = interpolate(mOffset, start.mY, (end.mY - start.mY), mTotalTime);
                mCurrentLayout.mTranslation.mZ = interpolate(mOffset, start.mZ, (end.mZ - start.mZ), mTotalTime);
            }
            if(true == mIsScaleAnimation) {
                Vector3F start = mStartLayout.mScale;
                Vector3F end = mEndLayout.mScale;
                mCurrentLayout.mScale.mX = interpolate(mOffset, start.mX, (end.mX - start.mX), mTotalTime);
                mCurrentLayout.mScale.mY = interpolate(mOffset, start.mY, (end.mY - start.mY), mTotalTime);
                mCurrentLayout.mScale.mZ = interpolate(mOffset, start.mZ, (end.mZ - start.mZ), mTotalTime);
            }
            if(true == mIsRotateAnimation) {
                Vector3F start = mStartLayout.mRotation;
                Vector3F end = mEndLayout.mRotation;
                mCurrentLayout.mRotation.mX = interpolate(mOffset, start.mX, (end.mX - start.mX), mTotalTime);
                mCurrentLayout.mRotation.mY = interpolate(mOffset, start.mY, (end.mY - start.mY), mTotalTime);
                mCurrentLayout.mRotation.mZ = interpolate(mOffset, start.mZ, (end.mZ - start.mZ), mTotalTime);
            }
            if(true == mIsAlphaAnimation) {
                int start = mStartLayout.mAlpha;
                int end = mEndLayout.mAlpha;
                // The cast truncates, e.g. 0 to 255 at the halfway point gives 127.5, stored as
                // 127.
                mCurrentLayout.mAlpha = (int)interpolate(mOffset, start, (end - start), mTotalTime);            
            }
        }
    }

    protected void animationEnd(){
        mCurrentLayout.mTranslation.setVector3F(mEndLayout.mTranslation);
        mCurrentLayout.mScale.setVector3F(mEndLayout.mScale);
        mCurrentLayout.mRotation.setVector3F(mEndLayout.mRotation);
        mCurrentLayout.mAlpha = mEndLayout.mAlpha;
    }

    /**
     * t is elapsed time, b the start value, c the total change and d the duration; when d is 0 the
     * result is 0, not b. Example for LINEAR: t 250, b 0, c 200, d 1000 gives 50.
     */
    protected float interpolate(float t, float b, float c, float d) {
        float result = 0;
        if(0 != d){
            switch(mInterpolator){
                case EASEOUT_CUBIC:
                    t = t/d;
                    // With t normalised to 0..1, this polynomial equals 1-(1-t)^5, running from b
                    // at t=0 to b+c at t=1.
                    result = c * (1 * t*t*t*t*t + -5 * t*t*t*t + 10 * t*t*t + -10 * t*t + 5 * t) + b;
                    break;
                case EASEINOUT_CUBIC:
                    // Normalised position is 0.5+cos(pi*(t/d+1))/2: 0 at t=0, 0.5 at t=d/2, 1 at
                    // t=d.
                    result = c * (0.5f+(float)(Math.cos(Math.PI*(t/d+1)) / 2) ) + b;
                    break;
                case EASEOUT_QUARTIC:
                    t = t/d;
                    result = c * (t*t*t*t*t + -5 * t*t*t*t + 10 * t*t*t + -10 * t*t + 5 * t) + b;
                    break;
                case EASEIN_QUARTIC:
                    t = t/d;
                    // Slow start: at half the duration only 1/32 of c has been applied.
                    result = c * (t*t*t*t*t) + b;
                    break;
                case LINEAR:
                    result = c * (t/d) + b;
                    break;
                case DECELERATE:
                    float input = t/d;
                    // Quadratic ease-out, e.g. at t/d 0.5 the position is 1-0.25 = 0.75 of c.
                    result = b + ( 1 - (1 - input) * (1 - input) ) * c;
                    break;
            }
        }

        return result;
    }
}
