/*
 * Two render-thread actions drive zoom changes on a FullScreenViewItemFrame, one rendered frame at
 * a time. ZoomAnimator moves the zoom factor and center in a straight line from begin values to
 * end values over a fixed frame count. PinchZoomAnimator takes scale-gesture callbacks that set a
 * target zoom and a phase. Its onDoActionIRT eases the frame's zoom toward that target around the
 * gesture focus, and eases the horizontal position back to zero. Each onDoActionIRT returns true
 * while the animation continues and false once it has finished.
 */
package com.htc.sunny2.fullfilmview;

import android.view.ScaleGestureDetector;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.RenderThreadAction;
import com.htc.sunny2.RenderThreadTask;

public class FullScreenViewAnimation {
    /**
     * Frames are counted from the inherited firstFrameIndex, and the animation runs through frame
     * firstFrameIndex + frameDuration + 1. That last frame applies the end values again and closes
     * the zoom.
     */
    public static class ZoomAnimator extends RenderThreadAction {
        private FullScreenViewItemFrame itemFrame = null;

        long frameDuration = 16;
        float zoomFactorBegin = 1.0f, centerXBegin = 0, centerYBegin = 0;
        float zoomFactorEnd = 1.0f , centerXEnd = 0, centerYEnd = 0;

        /**
         * This is true between doZoomBegin and doZoomEnd, so onCancelIRT closes an open zoom
         * exactly once and skips it if none was opened.
         */
        boolean isZooming = false;
        public ZoomAnimator(Object userData, String name, FullScreenViewItemFrame itemFrame, float zoomFactorBegin, float centerXBegin, float centerYBegin, float zoomFactorEnd, float centerXEnd, float centerYEnd) {
            super(userData, name);
            this.itemFrame = itemFrame;
            this.zoomFactorBegin = zoomFactorBegin;
            this.centerXBegin = centerXBegin;
            this.centerYBegin = centerYBegin;
            this.zoomFactorEnd = zoomFactorEnd;
            this.centerXEnd = centerXEnd;
            this.centerYEnd = centerYEnd;
        }

        @Override
        public boolean onDoActionIRT(int renderFramesCount, long timeStamp) {
            boolean re = true;
            if (this.itemFrame == null) {
                Log.e("ZoomAnimator", "null itemFrame");
                re = false;
            } else {
                if (renderFramesCount == this.firstFrameIndex) {
                    if (Constants.DEBUG)
                        Log.i("ZoomAnimator", "zoom begin");

                    this.itemFrame.doZoomBegin(true, false);
                    this.isZooming = true;
                }

                // Past the last frame the end values are used as they are
                float zoomFactor = zoomFactorEnd, centerX = centerXEnd, centerY = centerYEnd;
                if (renderFramesCount <= (this.firstFrameIndex + frameDuration)) {
                    // Progress runs from 0 to 1. With firstFrameIndex 100 and frameDuration 16,
                    // frame 104 gives 0.25, so a zoom from 1.0 to 3.0 is drawn at 1.5; frame 116
                    // gives exactly the end values.
                    float distanceP = (float)(renderFramesCount - this.firstFrameIndex) / frameDuration;
                    zoomFactor = zoomFactorBegin + (zoomFactorEnd - zoomFactorBegin) * distanceP;
                    centerX = centerXBegin + (centerXEnd - centerXBegin) * distanceP;
                    centerY = centerYBegin + (centerYEnd - centerYBegin) * distanceP;
                }

                this.itemFrame.doZoom(zoomFactor, centerX, centerY, false, false, 0, 0);

                // The first frame past the range has already applied the end values above, so
                // closing the zoom here leaves the frame exactly on the target.
                if (renderFramesCount > (this.firstFrameIndex + frameDuration)) {
                    this.isZooming = false;
                    this.itemFrame.doZoomEnd(false);

                    re = false;
                    if (Constants.DEBUG)
                        Log.i("ZoomAnimator", "zoom end");
                }
            }
            return re;
        }

        @Override
        public void onCancelIRT(RenderThreadTask.CANCEL_REASON reason) {
            if (this.isZooming) {
                this.isZooming = false;
                this.itemFrame.doZoomEnd(false);
            }
        }
    }


    /**
     * The state field holds the phase: 0 is idle or finished, 1 is fingers down and following the
     * pinch, and 2 is released and settling onto an adjusted zoom. The gesture callbacks only set
     * targets; onDoActionIRT makes every change to the frame.
     */
    public static class PinchZoomAnimator extends RenderThreadAction {
        private FullScreenViewItemFrame itemFrame = null;

        private boolean isZoomEnd = false;
        private float tapX = 0.0f;
        private float tapY = 0.0f;
        /**
         * This is the point of the photo under the gesture focus, in units of image width and
         * height. onDoActionIRT multiplies it by the zoomed image size so that this point stays
         * under tapX, tapY.
         */
        private float imageZoomCenterRX = 0.0f;
        private float imageZoomCenterRY = 0.0f;
        private float targetZoomFactor = 1.0f;
        /**
         * Frames left in the current ease. Each frame covers 1/steps of the remaining gap, so the
         * last step lands exactly on targetZoomFactor.
         */
        private int interpolationSteps = 0;
        private int alignSteps = 0;
        private int state = 0;

        public PinchZoomAnimator(Object userData, String name) {
            super(userData, name);
        }

        public boolean onScaleBeginIRT(FullScreenViewItemFrame frame, ScaleGestureDetector detector) {
            itemFrame = frame;
            alignSteps = 8;

            targetZoomFactor = itemFrame.getZoomFactor();

            // Focal point of the gesture, relative to the frame center
            tapX = -itemFrame.getFrameWidth()/2.0f + detector.getFocusX();
            // Together with tapX, this converts the focus from view pixels (origin top-left, y
            // down) to coordinates centered on the frame with y up. On a 1080 by 1920 frame, focus
            // (540, 960) maps to (0, 0).
            tapY = itemFrame.getFrameHeight()/2.0f - detector.getFocusY();

            // Start zooming from this point of the photo
            imageZoomCenterRX = itemFrame.calculateImageRXOnViewportPoint(tapX);
            imageZoomCenterRY = itemFrame.calculateImageRYOnViewportPoint(tapY);

            state = 1;
            isZoomEnd = false;
            return true;
        }

        public boolean onScaleIRT(ScaleGestureDetector detector, boolean canDoAdjustZoomFactorExtra) {
            if (itemFrame != null) {
                float scaleFactor = detector.getScaleFactor();
                // The target is built up by multiplication, so a single NaN would stay in it for
                // the rest of the gesture.
                if (Float.isNaN(scaleFactor)) {
                    Log.e("PinchZoomAnimator", "[HtcAlbum][FullScreenViewAnimation][PinchZoomAnimator][onScaleIRT]scaleFactor NaN, fix to 1.0");
                    scaleFactor = 1.0f;
                }

                // Scale factors compound: events of 1.1 and then 1.2 take a target of 2.0 to 2.2
                // and then to 2.64, with each result passed through adjustZoomFactorExtra.
                targetZoomFactor *= scaleFactor;
                targetZoomFactor = itemFrame.adjustZoomFactorExtra(targetZoomFactor, canDoAdjustZoomFactorExtra);
                interpolationSteps = 4;
            }

            return true;
        }

        public void onScaleEndIRT(ScaleGestureDetector detector) {
            if (itemFrame != null) {
                // Phase 2 eases over 12 frames to the target after adjustZoomFactor and then ends
                // the action; isOnBounceBack returns true during this phase.
                state = 2;

                targetZoomFactor = itemFrame.adjustZoomFactor(targetZoomFactor);
                interpolationSteps = 12;

                itemFrame.panBegin();
            }
        }

        @Override
        public boolean onDoActionIRT(int renderFramesCount, long timeStamp) {
            boolean re = true;
            if (itemFrame == null) {
                re = false;
                return re;
            }

            if (renderFramesCount == firstFrameIndex) {
                if (Constants.DEBUG)
                    Log.i("PinchZoomAnimator", "pinch zoom begin");

                itemFrame.doZoomBegin();
            }

            if (state == 0) {
                isZoomEnd = true;
            } else if (state == 1) {
                float zoomFactor = itemFrame.getZoomFactor();
                float newZoomFactor = targetZoomFactor;

                if (interpolationSteps > 0) {
                    // With zoom 2.0, target 3.0 and 4 steps, successive frames give 2.25, 2.5,
                    // 2.75 and 3.0. Once the steps reach 0, the target is applied directly.
                    newZoomFactor = zoomFactor + (targetZoomFactor - zoomFactor) / interpolationSteps;
                    interpolationSteps --;
                }

                float imageWidth = itemFrame.getFitToScreenImageWidth() * newZoomFactor;
                float imageHeight = itemFrame.getFitToScreenImageHeight() * newZoomFactor;

                // The offset is chosen so that x + imageZoomCenterRX * imageWidth equals tapX,
                // which keeps the anchor under the focus as the size changes.
                float x = tapX - imageZoomCenterRX * imageWidth;
                float y = tapY - imageZoomCenterRY * imageHeight;

                itemFrame.doZoom(newZoomFactor, x, y, true, false, 0, 0);
            } else if (state == 2) {
                float zoomFactor = itemFrame.getZoomFactor();
                float newZoomFactor = targetZoomFactor;

                if (interpolationSteps > 0) {
                    newZoomFactor = zoomFactor + (targetZoomFactor - zoomFactor) / interpolationSteps;
                    interpolationSteps --;
                }

                float imageWidth = itemFrame.getFitToScreenImageWidth() * newZoomFactor;
                float imageHeight = itemFrame.getFitToScreenImageHeight() * newZoomFactor;

                float x = tapX - imageZoomCenterRX * imageWidth;
                float y = tapY - imageZoomCenterRY * imageHeight;

                // The last two arguments report settle progress, from 1 of 12 on the first frame
                // after release up to 12 of 12 when interpolationSteps reaches 0.
                itemFrame.doZoom(newZoomFactor, x, y, true, true, 12 - interpolationSteps, 12);

                if (interpolationSteps <= 0) {
                    isZoomEnd = true;
                }
            }

            // The horizontal position decays linearly: from 80 with 8 steps it goes 70, 60 and so
            // on, reaching 0 after 8 frames. Any offset that appears after the steps run out is
            // set to 0 at once.
            if (itemFrame.getPositionX() != 0.0f) {
                if (alignSteps == 0) {
                    itemFrame.setPosition(0.0f, 0.0f, 0.0f);
                } else {
                    float x = itemFrame.getPositionX();
                    x = x - (x / alignSteps);
                    itemFrame.setPosition(x, 0.0f, 0.0f);
                    alignSteps --;
                }
            }
            // Clearing itemFrame makes later gesture callbacks do nothing until the next
            // onScaleBeginIRT.
            if (isZoomEnd) {
                if (Constants.DEBUG)
                    Log.i("PinchZoomAnimator", "pinch zoom end");
                state = 0;
                itemFrame.doZoomEnd(false);
                itemFrame = null;
                re = false;
            }
            return re;
        }

        @Override
        public void onCancelIRT(RenderThreadTask.CANCEL_REASON reason) {
            if (Constants.DEBUG)
                Log.i("PinchZoomAnimator", "pinch zoom cancel");

            itemFrame.setPosition(0, 0, 0);
            state = 0;
            itemFrame.doZoomEnd(false);
            itemFrame = null;
        }

        public boolean isOnBounceBack() {
            return state == 2;
        }
    }
}
