/*
 * Turns horizontal touch input into one movement value per rendered frame. Touch callbacks set the
 * status and targets, and update() stores the pixels to move in relativeMovement, which
 * getRelativeMovement returns. While panning, each update covers the gap between the latest touch
 * offset from touch-down and the distance already moved. While flinging, it follows an ease-out
 * curve whose duration and length come from the capped velocity and the deceleration.
 * adjustForTwoAxisUsage caps a two-axis fling velocity without changing its direction.
 */
package com.htc.sunny2.fullfilmview;

import android.content.res.Resources;
import android.view.ViewConfiguration;

import com.htc.album.AlbumUtility.Log;
import com.htc.sunny2.view.IViewScroller;

import java.util.ArrayList;

public class FullScreenViewScroller implements IViewScroller {
    private static final String TAG = FullScreenViewScroller.class.getName();

    /**
     * Screen pixels per inch, since Android maps density 1.0 to 160 dpi. The fling cap scales with
     * this value, so it is 1000 px/s on a 240 dpi screen.
     */
    private static final float sPpi = Resources.getSystem().getDisplayMetrics().density * 160.0f;
    private static final float THRESHOLD_FLINGING_VELOCITY = 1000 * sPpi / 240.0f;

    private static final float THRESHOLD_FLINGING_DECREAMENT = sPpi * 385.826f * ViewConfiguration.getScrollFriction();
    final private int isOnborderThreshold = 0;
    final private int PAN_ANIMATION_FRAME_COUNT = 0;
    final private int PAN_ANIMATION_FRAME_COUNT_TO_HANDLE_MULTIPLE_SCROLL_EVENT = 0;

    private boolean isOnBouncingBack = false;
    private int mBouncingDuration  = 500;
    private float mOutRatioY = 0;
    private String mName = "";
    private int mMultiOnScrollBeforeUpdateHandlingSteps = 0;
    private int mMultiOnScrollBeforeUpdateDistanceLeft = 0;
    private boolean bMultiOnScrollBeforeUpdateHandling = false;
    private int onScrollReceivedBeforeUpdate;
    private ArrayList<Integer> onScrollRecords;

    private IViewScroller.STATUS status = IViewScroller.STATUS.STOPPED;
    private IViewScroller.ITEM_ALIGN_MODE item_align_mode = null;
    private ItemInfoGetter itemInfoGetter = null;

    private float initialVelocity = 0;
    private long currentFlingingDuration = 0;
    private long currentFlingingTimePassed = 0;
    private int currentFlingingTotalDistance = 0;
    private int currentFlingingTravelledDistance = 0;
    private int deviceFPS = 60;
    private int touchDownInitialPosition = 0;
    private int currentMovedDistance = 0;
    private int panTargetDistance = 0;
    private int panAnimationFramesCount = 0;
    private int lastPositionDifference = 0;

    private int relativeMovement = 0;

    public FullScreenViewScroller(){
        isOnBouncingBack = false;
        onScrollReceivedBeforeUpdate = 0;
        onScrollRecords = new ArrayList<>();
    }

    /**
     * Returns true only when both arguments are non-null. On failure deInit clears both fields, so
     * any earlier successful configuration is dropped as well.
     */
    public boolean init(ITEM_ALIGN_MODE mode, ItemInfoGetter infoGetter) {
        boolean re = false;

        if (mode == null) {
            Log.e(TAG, "[HTCAlbum][FullScreenViewScroller][init]item_align_mode is null");
            deInit();
        } else {
            item_align_mode = mode;
            if (infoGetter == null) {
                Log.e(TAG, "[HTCAlbum][FullScreenViewScroller][init]itemInfoGetter is null");
                deInit();
            } else {
                itemInfoGetter = infoGetter;
                re = true;
            }
        }

        return re;
    }

    public void deInit() {
        item_align_mode = null;
        itemInfoGetter = null;
    }

    /**
     * The touch-down x becomes the origin for every pan offset. The reset also returns the fling
     * state to zero, which onFling depends on.
     */
    public void onTouchDown(int x){
        reset();
        status = IViewScroller.STATUS.PANNING;
        touchDownInitialPosition = x;
        currentMovedDistance = 0;
        panTargetDistance = 0;
        panAnimationFramesCount = 0;
        mMultiOnScrollBeforeUpdateDistanceLeft = 0;
        mMultiOnScrollBeforeUpdateHandlingSteps = 0;
        onScrollRecords.clear();
        onScrollReceivedBeforeUpdate = 0;
    }
    public void onTouchUp(int x){
    }
    public void onTouchMove(int x){
        onScrollReceivedBeforeUpdate++;
        onScrollRecords.add(x);

        // The offset is measured from touch-down, not from the previous move: a touch-down at 100
        // followed by a move to 160 gives a target of 60.
        int tmp_panTargetDistance = x - touchDownInitialPosition;
        mOutRatioY = 0;

        initialVelocity = Math.signum(x - touchDownInitialPosition);
        if (tmp_panTargetDistance != panTargetDistance) {
            panTargetDistance = tmp_panTargetDistance;
            panAnimationFramesCount = PAN_ANIMATION_FRAME_COUNT;
        }
    }
    /**
     * The fling clock and travelled distance are not restarted here. They start at zero only
     * because onTouchDown's reset, or the end of the previous fling, cleared them.
     */
    public void onFling(float initialVelocity, float deceleration) {
        status = IViewScroller.STATUS.FLINGING;
        this.initialVelocity = initialVelocity;
        this.initialVelocity = Math.min(Math.abs(this.initialVelocity), THRESHOLD_FLINGING_VELOCITY) * Math.signum(this.initialVelocity);//Effective velocity after filtering
        lastPositionDifference = 0;

        // Time to stop (the unit of velocity is Pixel/sec, convert to millisecond here)
        currentFlingingDuration = Math.abs((int)(this.initialVelocity * 1000 / (deceleration)));
        currentFlingingTotalDistance = Math.abs((int)(this.initialVelocity * this.initialVelocity / (2 * deceleration))); // Vf^2-Vi^2 = 2a(Xf-Xi)
    }

    /**
     * resultVelocities receives the x velocity, y velocity, x deceleration and y deceleration, in
     * that order. The method returns false and writes nothing when the array is null or its length
     * is not 4.
     */
    public static boolean adjustForTwoAxisUsage(float xVelocity, float yVelocity, float[] resultVelocities) {
        boolean retval = false;

        if (resultVelocities == null) {
            Log.e(TAG, "[HTCAlbum][FullScreenViewScroller][adjustForTwoAxisUsage]input array is null");

        } else if (resultVelocities.length != 4) {
            Log.e(TAG, "[HTCAlbum][FullScreenViewScroller][adjustForTwoAxisUsage]input array size = " + resultVelocities.length);

        } else {
            //Keep the same direction
            float compareVelocityX = Math.abs(xVelocity);
            float compareVelocityY = Math.abs(yVelocity);

            // When one axis is zero, both velocities pass through uncapped, with the default
            // deceleration on both axes.
            if (xVelocity == 0 || yVelocity == 0) {
                resultVelocities[0] = xVelocity;
                resultVelocities[1] = yVelocity;
                resultVelocities[2] = THRESHOLD_FLINGING_DECREAMENT;
                resultVelocities[3] = THRESHOLD_FLINGING_DECREAMENT;
            } else {

                // This is the larger axis's overshoot ratio over the cap, or 1 when neither axis
                // exceeds it; dividing both axes by it keeps the direction. With a cap of 1000,
                // (3000, -1500) gives a ratio of 3 and results of (1000, -500).
                float forceLimitRatio = Math.max((compareVelocityX / Math.min(compareVelocityX, THRESHOLD_FLINGING_VELOCITY)),(compareVelocityY / Math.min(compareVelocityY, THRESHOLD_FLINGING_VELOCITY)));

                resultVelocities[0] = xVelocity / forceLimitRatio;
                resultVelocities[1] = yVelocity / forceLimitRatio;

                // Set simple and fair decrement speed for both X axis and Y axis
                float timeToStop = Math.abs((int)(Math.max(Math.abs(resultVelocities[0]), Math.abs(resultVelocities[1])) * 1000 / (THRESHOLD_FLINGING_DECREAMENT)));
                resultVelocities[2] = Math.abs(resultVelocities[0]) * 1000 /timeToStop;
                resultVelocities[3] = Math.abs(resultVelocities[1]) *1000 /timeToStop;
            }

            retval = true;
        }

        return retval;
    }

    public IViewScroller.STATUS getStatus(){
        return status;
    }

    private void limitedMovement(int movement){
        relativeMovement = movement;
    }

    public void update() {
        if (status == IViewScroller.STATUS.STOPPED) {
            relativeMovement = 0;
        } else if (status == IViewScroller.STATUS.PANNING) {
            int deltaDistance = 0;
            // Several moves arrived since the last frame. The target becomes the last recorded x
            // minus the touch-down x. For example, a touch-down at 100, moves to 120, 130 and 145,
            // and 10 px already moved give a target of 45 and a step of 35.
            if (onScrollReceivedBeforeUpdate > 1 ) {
                bMultiOnScrollBeforeUpdateHandling = true;
                mMultiOnScrollBeforeUpdateHandlingSteps = 0;

                int iCurrentMovedDistance = 0;
                if(mMultiOnScrollBeforeUpdateDistanceLeft == 0){
                     iCurrentMovedDistance = onScrollRecords.get(0) - touchDownInitialPosition;
                }else{
                     iCurrentMovedDistance = currentMovedDistance;
                }

                mMultiOnScrollBeforeUpdateDistanceLeft += onScrollRecords.get(onScrollRecords.size() - 1) - onScrollRecords.get(0);
                if(mMultiOnScrollBeforeUpdateHandlingSteps > 0){
                    deltaDistance = mMultiOnScrollBeforeUpdateDistanceLeft/mMultiOnScrollBeforeUpdateHandlingSteps;
                    if(mMultiOnScrollBeforeUpdateDistanceLeft % mMultiOnScrollBeforeUpdateHandlingSteps != 0){
                        deltaDistance++;
                    }
                    mMultiOnScrollBeforeUpdateHandlingSteps--;
                }else{
                    mMultiOnScrollBeforeUpdateHandlingSteps = 0;
                    deltaDistance = mMultiOnScrollBeforeUpdateDistanceLeft;
                }
                iCurrentMovedDistance += deltaDistance;
                mMultiOnScrollBeforeUpdateDistanceLeft -= deltaDistance;

                if(iCurrentMovedDistance != panTargetDistance){
                    panTargetDistance = iCurrentMovedDistance;
                }

                deltaDistance = panTargetDistance - currentMovedDistance;

            }else if(bMultiOnScrollBeforeUpdateHandling){// Continue with the distance left from earlier batched scroll events
                if(onScrollRecords.size() > 0){
                    mMultiOnScrollBeforeUpdateDistanceLeft = onScrollRecords.get(0) - touchDownInitialPosition - currentMovedDistance;
                    mMultiOnScrollBeforeUpdateHandlingSteps = 0;
                }

                if(mMultiOnScrollBeforeUpdateHandlingSteps > 0){
                    deltaDistance = mMultiOnScrollBeforeUpdateDistanceLeft/mMultiOnScrollBeforeUpdateHandlingSteps;
                    if(mMultiOnScrollBeforeUpdateDistanceLeft % mMultiOnScrollBeforeUpdateHandlingSteps != 0){
                        deltaDistance++;
                    }
                    mMultiOnScrollBeforeUpdateHandlingSteps--;
                }else{
                    mMultiOnScrollBeforeUpdateHandlingSteps = 0;
                    deltaDistance = mMultiOnScrollBeforeUpdateDistanceLeft;
                }
                panTargetDistance = currentMovedDistance+deltaDistance;
                mMultiOnScrollBeforeUpdateDistanceLeft -= deltaDistance;

                deltaDistance = panTargetDistance - currentMovedDistance;
            }else {
                deltaDistance = panTargetDistance - currentMovedDistance;
            }

            if(mMultiOnScrollBeforeUpdateHandlingSteps == 0){
                bMultiOnScrollBeforeUpdateHandling = false;
            }

            limitedMovement(deltaDistance);
            currentMovedDistance += getRelativeMovement();

            onScrollRecords.clear();
            onScrollReceivedBeforeUpdate = 0;
        } else if (status == IViewScroller.STATUS.FLINGING) {
            // Suppose time passed between previous update is 1/deviceFPS second
            long timePassed = 1000 / deviceFPS;
            currentFlingingTimePassed += timePassed;

            int lastAbsoluteDistance = currentFlingingTravelledDistance;
            // This is the absolute position on the curve, signed by the fling direction, and the
            // movement is its change from the previous frame. In the 250 ms, 125 px example, the
            // first update at 16 ms reaches 35 px.
            currentFlingingTravelledDistance = (int)(easeFunction(currentFlingingTimePassed, currentFlingingTotalDistance, currentFlingingDuration) * Math.signum(initialVelocity));
            int movement = currentFlingingTravelledDistance - lastAbsoluteDistance;

            // A computed step larger than the previous step in the same direction is cut down to
            // it, so 23 after 20 becomes 20. The cut pixels are not carried over, because
            // currentFlingingTravelledDistance keeps the curve value.
            if (movement > 0 && lastPositionDifference > 0) {
                movement = (movement>lastPositionDifference)? lastPositionDifference : movement;
            } else if (movement < 0 && lastPositionDifference < 0) {
                movement = (movement<lastPositionDifference)? lastPositionDifference : movement;
            }

            limitedMovement(movement);

            // The comparison starts only once a step of at least 4 px has occurred; after that,
            // every step is remembered.
            lastPositionDifference = (lastPositionDifference != 0 || Math.abs(movement) >= 4)? movement : lastPositionDifference;

            // The curve's slope falls to zero at the end, so integer steps reach 0 there and end
            // the fling. A zero total distance ends it on the first update.
            if (movement == 0) {

                currentFlingingTimePassed=0;
                currentFlingingTravelledDistance = 0;

                status = IViewScroller.STATUS.STOPPED;
            }
        }
    }

    /**
     * This equals totalDistance * (1 - (1 - p)^5), a quintic ease-out that is fast at the start
     * and has zero slope at p = 1. At p = 0.5 it has covered 96.875% of the distance.
     */
    private float easeFunction(float timePassed, float totalDistance, float totalTime) {
        float p = timePassed / totalTime;
        float f2 = p * p;
        float f3 = p * f2;
        return totalDistance * (
                ((
                f3 * f2 * 1f) +(
                -5f * f2 * f2) +(
                f3 * 10f) +(
                f2 * -10f) +(
                p * 5f)));
    }

    public int getRelativeMovement() {
        return relativeMovement;
    }

    /**
     * Returns every motion field to its starting value, including deviceFPS to 60, and sets the
     * status to STOPPED.
     */
    public void reset() {
        status = IViewScroller.STATUS.STOPPED;
        initialVelocity = 0;
        currentFlingingDuration = 0;
        currentFlingingTimePassed = 0;
        currentFlingingTotalDistance = 0;
        currentFlingingTravelledDistance = 0;
        deviceFPS = 60;
        touchDownInitialPosition = 0;
        currentMovedDistance = 0;
        panTargetDistance = 0;
        panAnimationFramesCount = 0;
        lastPositionDifference = 0;
        relativeMovement = 0;
        isOnBouncingBack = false;
        mOutRatioY = 0;
    }

}
