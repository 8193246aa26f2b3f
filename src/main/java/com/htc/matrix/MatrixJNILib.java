/*
 * Wraps the native "HMSGallery_libMatrix" renderer for depth-based photo effects. Bitmaps and byte
 * buffers are turned into GL textures through MatrixUtility, and the resulting texture ids, sizes
 * and depth data go to native calls. Callers start with initialize or import3DMesh, which first
 * call Destroy and then initCommon, and set up effects after that. saveImage surrounds render with
 * prepareSaveImage and finishSaveImage. imgBuff carries downscaled target pixels from
 * keepImageBuffer to a later setup3DMeshEffect. refineDepthByMask works in pure Java and edits the
 * depth array in place.
 */
package com.htc.matrix;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

public class MatrixJNILib {

    /**
     * Wrap modes passed as wrapMode to both set3DCameraEffect overloads, which hand them to native
     * setup unchanged.
     */
    public static final int WRAP_CLAMP = 0x00;
    public static final int WRAP_REPEAT = 0x01;
    public static final int WRAP_MIRROR = 0x02;

    // Downscaled pixels of the target image, handed to the mesh effect.
    private static int[] imgBuff = null;

    // Load the native Matrix library.
    static {
        // Runs once when the class loads, so every native method below depends on this library
        // being present.
        System.loadLibrary("HMSGallery_libMatrix");
    }

    /**
     * Builds a flat array of [texId, width, height] triples, one per bitmap; two bitmaps give six
     * ints. A bitmap whose texture load returns id 0 gets width and height 0. A null array returns
     * null.
     */
    private static int[] initPredefinedAsset(Bitmap[] assetsArray) {
        Log.d(Log.TAG, "MatrixJNILib initPredefinedAsset() +");

        int[] textureArray = null;
        if (assetsArray != null) {
            int bitmapNum = assetsArray.length;
            textureArray = new int[bitmapNum * 3];

            // i advances by 3, and i / 3 maps each triple back to its bitmap; for example, i = 6
            // reads assetsArray[2].
            for (int i = 0; i < bitmapNum * 3; i += 3) {
                textureArray[i] = MatrixUtility.loadTexture(assetsArray[i / 3]);

                if (textureArray[i] != 0) {
                    textureArray[i + 1] = assetsArray[i / 3].getWidth();
                    textureArray[i + 2] = assetsArray[i / 3].getHeight();
                } else {
                    Log.d(Log.TAG,
                            "MatrixJNILib init Predefined Asset - asset bitmap is null!!, texId = 0, width = 0, height = 0");
                    textureArray[i + 1] = 0;
                    textureArray[i + 2] = 0;
                }
            }

            Log.d(Log.TAG, "MatrixJNILib initPredefinedAsset() -");
        } else
            Log.e(Log.TAG, "MatrixJNILib init Predefined Asset - asset bitmap array is null!!");

        return textureArray;
    }

    /**
     * Needs a current GL context. buf must hold imageW * imageH * 4 bytes, since it receives RGBA
     * unsigned bytes, and glReadPixels fills rows from the bottom of the frame upward.
     */
    public static void saveImage(ByteBuffer buf, int imageW, int imageH) {
        Log.d(Log.TAG, "MatrixJNILib saveImage() +");

        // Order matters: prepareSaveImage must size the frame before render draws into it, and
        // pixels are read before finishSaveImage.
        prepareSaveImage(imageW, imageH);
        render();
        GLES20.glReadPixels(0, 0, imageW, imageH, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        finishSaveImage();

        Log.d(Log.TAG, "MatrixJNILib saveImage() -");
    }

    /**
     * Mesh-mode counterpart of initialize: the last initCommon flag is true, and the depth array's
     * length is not checked against the dimensions.
     */
    public static void import3DMesh(byte[] depthBuffer, int depthWidth, int depthHeight,
            Bitmap targetBitmap, Bitmap[] assetBitmapArray, int viewportWidth, int viewportHeight) {

        Log.d(Log.TAG, "MatrixJNILib import3DMesh() +");

        if (depthBuffer == null)
            Log.e(Log.TAG, "MatrixJNILib import3DMesh() depthBuffer is null, force return!!");
        else if (targetBitmap == null)
            Log.e(Log.TAG, "MatrixJNILib import3DMesh() targetBitmap is null, force return!!");
        else {
            // Destroy first.
            Destroy();

            int targetTexId;
            // Targets above 8294400 pixels (what the log calls over 4k) are downscaled with bounds
            // 2688 x 1520 before upload. initCommon then receives the downscaled size, so the
            // native side sees the dimensions of the uploaded texture.
            if (targetBitmap.getWidth() * targetBitmap.getHeight() > 8294400) {
                Log.i(Log.TAG, "MatrixJNILib initialize() targetBitmap resolution is over 4k size!!");
                Bitmap downscaleBmp = MatrixUtility.downscaleBitmap(targetBitmap, 2688, 1520);
                targetTexId = MatrixUtility.loadTargetImage(downscaleBmp);
                initCommon(depthBuffer, depthWidth, depthHeight, targetTexId, downscaleBmp.getWidth(),
                        downscaleBmp.getHeight(), viewportWidth, viewportHeight, true, true);
                // The downscaled copy is recycled only after its texture id and size have gone to
                // initCommon.
                if (downscaleBmp != null)
                    downscaleBmp.recycle();
            } else {
                targetTexId = MatrixUtility.loadTargetImage(targetBitmap);
                initCommon(depthBuffer, depthWidth, depthHeight, targetTexId,
                        targetBitmap.getWidth(), targetBitmap.getHeight(), viewportWidth,
                        viewportHeight, true, true);
            }

            // keepImageBuffer samples the original targetBitmap, not the downscaled copy. The
            // imgBuff it fills goes straight to native mesh setup and, unlike in the four-argument
            // setup3DMeshEffect, stays cached afterwards.
            keepImageBuffer(targetBitmap, depthWidth, depthHeight);
            setup3DMeshEffect(depthBuffer, depthWidth, depthHeight, false, imgBuff);

            Log.d(Log.TAG, "MatrixJNILib import3DMesh() -");
        }
    }

    /**
     * Depth must be 2 bytes per pixel: 640 x 480 needs 614400 bytes, and any other length only
     * logs and returns. This path passes isMeshMode false and leaves imgBuff filled for a later
     * setup3DMeshEffect call.
     */
    public static void initialize(byte[] depthBuffer, int depthWidth, int depthHeight,
            Bitmap targetBitmap, int viewportWidth, int viewportHeight) {

        Log.d(Log.TAG, "MatrixJNILib initialize() +");

        if (depthBuffer == null)
            Log.e(Log.TAG, "MatrixJNILib initialize() depthBuffer is null, force return!!");
        else if (depthBuffer.length != depthWidth * depthHeight * 2)
            Log.e(Log.TAG,
                    "MatrixJNILib initialize() length of depthBuffer is not match, force return!!");
        else if (targetBitmap == null)
            Log.e(Log.TAG, "MatrixJNILib initialize() targetBitmap is null, force return!!");
        else {
            // Release the objects created by JNI.
            Destroy();

            int targetTexId;
            if (targetBitmap.getWidth() * targetBitmap.getHeight() > 8294400) {
                Log.i(Log.TAG, "MatrixJNILib initialize() targetBitmap resolution is over 4k size!!");
                Bitmap downscaleBmp = MatrixUtility.downscaleBitmap(targetBitmap, 2688, 1520);
                targetTexId = MatrixUtility.loadTargetImage(downscaleBmp);
                initCommon(depthBuffer, depthWidth, depthHeight, targetTexId, downscaleBmp.getWidth(),
                        downscaleBmp.getHeight(), viewportWidth, viewportHeight, true, false);
                if (downscaleBmp != null)
                    downscaleBmp.recycle();
            } else {
                targetTexId = MatrixUtility.loadTargetImage(targetBitmap);
                initCommon(depthBuffer, depthWidth, depthHeight, targetTexId,
                        targetBitmap.getWidth(), targetBitmap.getHeight(), viewportWidth,
                        viewportHeight, true, false);
            }

            // Caches low-resolution target pixels in imgBuff for the mesh setup that may follow.
            keepImageBuffer(targetBitmap, depthWidth, depthHeight);

            Log.d(Log.TAG, "MatrixJNILib initialize() -");
        }
    }

    /**
     * Scales the target to a quarter of the depth size, provided that still has at least 320 x 180
     * pixels; otherwise it uses a fixed 320 x 180, or 180 x 320 when the quarter size is not wider
     * than tall. Depth 1280 x 720 gives 320 x 180 through the first branch. Depth 960 x 540 gives
     * 240 x 135, which is too small, so it becomes 320 x 180. imgBuff holds ARGB ints row by row.
     */
    public static void keepImageBuffer(Bitmap targetBitmap, int depthWidth, int depthHeight) {
        Bitmap bmp;
        int tempWidth = depthWidth / 4;
        int tempHeight = depthHeight / 4;

        if (tempWidth * tempHeight >= (320 * 180))
            bmp = Bitmap.createScaledBitmap(targetBitmap, tempWidth, tempHeight, false);
        else if (tempWidth > tempHeight)
            bmp = Bitmap.createScaledBitmap(targetBitmap, 320, 180, false);
        else
            bmp = Bitmap.createScaledBitmap(targetBitmap, 180, 320, false);

        imgBuff = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(imgBuff, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        // createScaledBitmap can return the source itself when the size already matches, so only a
        // distinct copy is recycled and the caller's bitmap stays usable.
        if (bmp != targetBitmap)
            bmp.recycle();
    }

    public static void setTextBitmap(Bitmap[] textBmpArray) {

    }

    /**
     * Flattens a component into the native setter, splitting its position into x, y and z.
     */
    protected static void setTextComponent(TypographyComponent component) {
        setTextComponent(component.getComponentId(), component.getComponentGroup(),
                component.getTexId(), component.getAssetWidth(), component.getAssetHeight(),
                component.getMeshWidth(), component.getMeshHeight(), component.getPosition().x,
                component.getPosition().y, component.getPosition().z);
    }

    /**
     * Clears the cached mesh pixels, then passes asset textures to native setup as [texId, width,
     * height] triples.
     */
    public static void set3DCameraEffect(int mainTheme, Bitmap[] assetBitmapArray, int wrapMode) {
        Log.d(Log.TAG, "MatrixJNILib set3DCameraEffect() +");

        // destroy old buffer.
        imgBuff = null;

        if (assetBitmapArray == null)
            Log.e(Log.TAG, "MatrixJNILib set3DCameraEffect() assetBitmapArray is null, force return!!");
        else {
            int[] assetTexIdArray = MatrixJNILib.initPredefinedAsset(assetBitmapArray);
            setup3DCameraEffect(mainTheme, assetTexIdArray, wrapMode);
            Log.d(Log.TAG, "MatrixJNILib set3DCameraEffect() -");
        }
    }

    /**
     * Like the three-argument overload, but it also uploads strengthBuffer as a luminance texture
     * and passes the depth array and its size to the "Plus" native setup.
     */
    public static void set3DCameraEffect(int mainTheme, Bitmap[] assetBitmapArray,
            byte[] strengthBuffer, int strengWidth, int strengthHeight, byte[] depth, int depthW,
            int depthH, int wrapMode) {
        Log.d(Log.TAG, "MatrixJNILib set3DCameraEffect() +");

        // destroy old buffer.
        imgBuff = null;

        if (assetBitmapArray == null)
            Log.e(Log.TAG, "MatrixJNILib set3DCameraEffect() assetBitmapArray is null, force return!!");
        else {
            int[] assetTexIdArray = MatrixJNILib.initPredefinedAsset(assetBitmapArray);
            int strengthTexId = MatrixUtility.loadLuminanceTextureFromBuffer(strengthBuffer,
                    strengWidth, strengthHeight);
            setup3DCameraEffectPlus(mainTheme, assetTexIdArray, strengthTexId, strengWidth,
                    strengthHeight, depth, depthW, depthH, wrapMode);
            Log.d(Log.TAG, "MatrixJNILib set3DCameraEffect() -");
        }
    }

    /**
     * Uses only the first bitmap; an empty array throws ArrayIndexOutOfBoundsException when index
     * 0 is read.
     */
    public static void setEffectAssets(int effectType, Bitmap[] predefinedAssets) {
        Log.d(Log.TAG, "MatrixJNILib setEffectAssets()");
        if (predefinedAssets == null)
            Log.e(Log.TAG,
                    "MatrixJNILib setEffectAssets() predefinedAssets is null, force return!!");
        else if (predefinedAssets[0] != null) {
            int sketchTexId = MatrixUtility.loadTexture(predefinedAssets[0]);
            setEffectTexture(effectType, sketchTexId, predefinedAssets[0].getWidth(),
                    predefinedAssets[0].getHeight());
        } else
            Log.e(Log.TAG,
                    "MatrixJNILib setEffectAssets() predefinedAssets[0] is null, force return!!");
    }

    /**
     * Returned by refineDepthByMask: the two INVALID values come only from its upfront argument
     * checks, and every other path gives NO_ERROR.
     */
    public enum DepthRefineResult {
        NO_ERROR, INVALID_BUFFER, INVALID_MASK
    }

    /**
     * Rewrites the first width * height bytes of depthBuffer in place. Depth values inside the
     * mask are histogram-equalized and all values are scaled by 0.8. The 3x3 blur is applied only
     * along the mask's edges.
     */
    public static DepthRefineResult refineDepthByMask(byte[] depthBuffer, int width, int height,
            Bitmap maskBitmap) {
        Log.d(Log.TAG, "updateDepthWithMask in ");

        if (depthBuffer == null || width <= 0 || height <= 0)
            return DepthRefineResult.INVALID_BUFFER;

        if (maskBitmap == null)
            return DepthRefineResult.INVALID_MASK;

        Log.d(Log.TAG,
                "updateDepthWithMask:  depthBuffer: " + depthBuffer + " W:" + width + " H:" + height
                        + " mask:" + maskBitmap);

        // Scales the mask to the depth size with filtering, so mask and depth indices line up one
        // to one.
        Bitmap maskImage = Bitmap.createScaledBitmap(maskBitmap, width, height, true);

        int[] mask = new int[width * height];
        maskImage.getPixels(mask, 0, width, 0, 0, width, height);
        if (maskImage != null && maskImage != maskBitmap) {
            maskImage.recycle();
        }

        int maskCount = 0;
        int max = 0;
        int min = 255;
        final int gray_scale = 256;
        int[] histogram = new int[gray_scale];

        for (int i = 0; i < gray_scale; i++)
            histogram[i] = 0;

        // A pixel counts as masked when any of its four diagonal neighbours has nonzero alpha; the
        // top byte is tested with >> 24. The pixel itself is not tested. Neighbours are clamped at
        // the borders, so at (0,0) all four lookups land on pixel 0.
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int curIdx = i * width + j;
                int nr = ((j + 1 < width) ? j + 1 : (width - 1));
                int nb = ((i + 1 < height) ? i + 1 : (height - 1));
                int pl = ((j - 1 >= 0) ? j - 1 : 0);
                int pt = ((i - 1 >= 0) ? i - 1 : 0);

                if ((mask[pt * width + pl] >> 24 != 0) || (mask[pt * width + nr] >> 24 != 0)
                        || (mask[nb * width + pl] >> 24 != 0) || (mask[nb * width + nr] >> 24 != 0)) {
                    // & 0xFF reads each signed byte as an unsigned depth from 0 to 255, which is
                    // also a valid histogram index.
                    int dep = (depthBuffer[curIdx] & 0xFF);
                    histogram[dep]++;
                    maskCount++;

                    if (dep < min)
                        min = dep;
                    if (dep > max)
                        max = dep;
                }
            }
        }

        // With no masked pixels the depth array is left untouched, yet the method still returns
        // NO_ERROR.
        if (maskCount > 0) {
            Log.d("Matrix", "updateDepthWithMask maskCount:" + maskCount);

            int[] equalizeMap = new int[gray_scale];
            for (int i = 0; i < gray_scale; i++)
                equalizeMap[i] = i;
            float scale = 3.0f;
            // Example: maskCount 1000, min 100, max 200 gives 3 * 1000 / 100 = 30. When max equals
            // min, the float division yields Infinity, and casting it gives Integer.MAX_VALUE, so
            // every level maps to max.
            int BUCKET_SIZE = (int) ((scale) * ((float) maskCount / (max - min)));
            int sum = 0;
            int equ = max;
            // Walks from max down. Each level takes the current output value, which drops by one
            // each time the running count exceeds the bucket. Sparse levels therefore merge and
            // get pulled toward max, while crowded levels step down.
            for (int i = max; i >= min; i--) {
                sum += histogram[i];
                equalizeMap[i] = equ;
                if (sum > BUCKET_SIZE) {
                    sum = 0;
                    equ--;
                }
            }

            Log.d("Matrix", "updateDepthWithMask scale is 3, BUCKET_SIZE:"
                    + BUCKET_SIZE);

            // Every pixel is scaled by 0.8, equalized if masked and raw otherwise; for example,
            // raw 200 outside the mask becomes 160. Values in buffer therefore never exceed 204.
            final float CONTRAST_FACTOR = 0.8f;
            int[] buffer = new int[width * height];
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    int nr = ((j + 1 < width) ? j + 1 : (width - 1));
                    int nb = ((i + 1 < height) ? i + 1 : (height - 1));
                    int pl = ((j - 1 >= 0) ? j - 1 : 0);
                    int pt = ((i - 1 >= 0) ? i - 1 : 0);
                    int curIdx = i * width + j;

                    if ((mask[pt * width + pl] >> 24 != 0) || (mask[pt * width + nr] >> 24 != 0)
                            || (mask[nb * width + pl] >> 24 != 0)
                            || (mask[nb * width + nr] >> 24 != 0)) {
                        buffer[curIdx] = (int) ((CONTRAST_FACTOR) * equalizeMap[(depthBuffer[curIdx] & 0xFF)]);
                    } else
                        buffer[curIdx] = (int) ((CONTRAST_FACTOR) * (depthBuffer[curIdx] & 0xFF));
                }
            }

            // apply GaussianBlur.
            int[] pixel = new int[9];
            // The kernel weights add up to 1+2+1+2+6+2+1+2+1 = 18, which is why the weighted sum
            // is divided by 18.
            float[] filter = new float[9];
            filter[0] = 1;
            filter[1] = 2;
            filter[2] = 1;
            filter[3] = 2;
            filter[4] = 6;
            filter[5] = 2;
            filter[6] = 1;
            filter[7] = 2;
            filter[8] = 1;

            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    int curIndex = i * width + j;
                    int nr = ((j + 1 < width) ? j + 1 : (width - 1));
                    int nb = ((i + 1 < height) ? i + 1 : (height - 1));
                    int pl = ((j - 1 >= 0) ? j - 1 : 0);
                    int pt = ((i - 1 >= 0) ? i - 1 : 0);

                    int filterSum = 0;
                    if ((mask[pt * width + pl] >> 24 != 0))
                        filterSum++;
                    if ((mask[pt * width + nr] >> 24 != 0))
                        filterSum++;
                    if ((mask[nb * width + pl] >> 24 != 0))
                        filterSum++;
                    if ((mask[nb * width + nr] >> 24 != 0))
                        filterSum++;

                    // Blurs only where 1 to 3 of the diagonal neighbours are masked, that is,
                    // along mask borders; elsewhere the scaled value is copied. Reads come from
                    // buffer, so values already written to depthBuffer never feed later
                    // neighbours.
                    if (filterSum != 0 && filterSum != 4) {
                        // get pixel element
                        pixel[0] = buffer[pt * width + pl];
                        pixel[1] = buffer[pt * width + j];
                        pixel[2] = buffer[pt * width + nr];
                        pixel[3] = buffer[i * width + pl];
                        pixel[4] = buffer[i * width + j];
                        pixel[5] = buffer[i * width + nr];
                        pixel[6] = buffer[nb * width + pl];
                        pixel[7] = buffer[nb * width + j];
                        pixel[8] = buffer[nb * width + nr];

                        float bSum = 0;
                        for (int r = 0; r < 9; r++)
                            bSum += filter[r] * pixel[r];

                        // The weighted average stays within 0 to 204, so the byte cast keeps the
                        // value intact when it is read back through & 0xFF.
                        depthBuffer[curIndex] = (byte) (bSum / 18);
                    } else {
                        depthBuffer[curIndex] = (byte) buffer[curIndex];
                    }
                }
            }
        }

        Log.d("Matrix", "updateDepthWithMask out ");

        return DepthRefineResult.NO_ERROR;
    }

    /**
     * Public overload that fixes isMeshMode to false.
     */
    public static void initCommon(byte[] depthBuffer, int depthWidth, int depthHeight,
            int targetTexture, int targetWidth, int targetHeight, int viewportWidth,
            int viewportHeight, boolean isGLOESRequire) {
        MatrixJNILib.initCommon(depthBuffer, depthWidth, depthHeight, targetTexture, targetWidth,
                targetHeight, viewportWidth, viewportHeight, isGLOESRequire, false);
    }

    /**
     * Consumes the pixels cached by the last initialize or import3DMesh, then clears them; a
     * second call without re-initializing passes null pixels.
     */
    public static void setup3DMeshEffect(byte[] depthBuffer, int width, int height,
            boolean isAutoCamera) {
        setup3DMeshEffect(depthBuffer, width, height, isAutoCamera, imgBuff);

        // destroy the cached buffer.
        imgBuff = null;
    }

    /**
     * Clears the cached mesh pixels, uploads the strength bytes as a luminance texture and passes
     * its id with the depth data to native filter setup.
     */
    public static void setupFilterEffect(byte[] depthBuffer, int depthWidth, int depthHeight,
            byte[] strengthBuffer, int strengWidth, int strengthHeight, int filterType) {
        Log.d(Log.TAG, "setupFilterEffect in ");

        // destroy old buffer.
        imgBuff = null;

        Log.d(Log.TAG,
                "setupFilterEffect:  depthBuffer: " + depthBuffer + " W:" + depthWidth + " H:"
                        + depthHeight + " strengthBuffer:" + strengthBuffer + " W:" + strengWidth
                        + " H:" + strengthHeight);

        int strengthTexId = MatrixUtility.loadLuminanceTextureFromBuffer(strengthBuffer, strengWidth,
                strengthHeight);
        Log.d(Log.TAG, "strengthTexId is " + strengthTexId);
        setupFilterEffect(depthBuffer, depthWidth, depthHeight, strengthTexId, strengWidth,
                strengthHeight, filterType);

        Log.d(Log.TAG, "setupFilterEffect out ");
    }

    /**
     * Uploads a new strength map as a luminance texture and hands its id and size to the renderer.
     */
    public static void setStrengthMap(byte[] strengthBuffer, int width, int height) {
        Log.d(Log.TAG, "setStrengthMap in ");

        int strengthTexId = MatrixUtility.loadLuminanceTextureFromBuffer(strengthBuffer, width,
                height);

        Log.d(Log.TAG, "strengthTexId is " + strengthTexId + " W:" + width + " H:" + height);

        setStrengthTexture(strengthTexId, width, height);

        Log.d(Log.TAG, "setStrengthMap out ");
    }

    // =================================================================================
    // Private Methods.
    // =================================================================================
    private static native void initCommon(byte[] depthBuffer, int depthWidth, int depthHeight,
            int targetTexture, int targetWidth, int targetHeight, int viewportWidth,
            int viewportHeight, boolean isGLOESRequire, boolean isMeshMode);

    private static native void setTextComponent(int componentId, int componentGroup, int texId,
            int assetWidth, int assetHeight, float meshWidth, float meshHeight, float posX,
            float posY, float posZ);

    private static native void setStrengthTexture(int texId, int width, int height);

    private static native void setup3DCameraEffect(int mainTheme, int[] assetTexIds, int wrapMode);

    private static native void setup3DCameraEffectPlus(int mainTheme, int[] assetTexIds,
            int strengthTexId, int strengthWidth, int strengthHeight, byte[] depth, int depthWidth,
            int depthHeight, int wrapMode);

    private static native void setup3DMeshEffect(byte[] depthBuffer, int width, int height,
            boolean isAutoCamera, int[] pixels);

    private static native void setupFilterEffect(byte[] depthBuffer, int depthWidth,
            int depthHeight, int strengthTexId, int strengWidth, int strengthHeight, int filterType);

    // =================================================================================
    // Public Methods.
    // =================================================================================
    public static native void setEffectTexture(int effectType, int texId, int width, int height);

    public static native void render();

    public static native void finishCommon();

    public static native void set3DStrength(float strength);

    public static native void setForegrounderPoint(float x, float y);

    public static native void enableDateText(boolean enable);

    public static native void enableLocationText(boolean enable);

    public static native void enableDimensionAutoCam(boolean enable);

    public static native void moveCamera(float x, float y);

    public static native void surroundCamera(float degrees_x, float degrees_y);

    public static native void zoomCamera(float distance);

    public static native void returnCamera(float percent);

    public static native float getCamPosX();

    public static native float getCamPosY();

    public static native float getTotalFrameTime();

    public static native void setIsGLOESRequire(boolean isGLOESRequire);

    public static native void setFPS(float FPS);

    public static native void setViewportSize(int width, int height);

    public static native void setViewMatrix(float[] matrix);

    public static native void setInkOffset(float x, float y);

    public static native void setPivot(float percentX, float percentY);

    public static native int getFPS();

    public static native float getInkOffsetX();

    public static native float getInkOffsetY();

    public static native void setVideoHighLightMode(boolean isOn);

    /*
     * Setup the camera state of Mesh effect, it shall be called before render() and be called once only
     * param [IN] x: x-axis percentage(from left to right)
     * param [IN] y: y-axis percentage(from top to bottom), the origin(0,0) is at the camera position
     */
    public static native void setMeshCamBound(float x, float y);

    public static native boolean isMeshCamOnHit();

    public static native void finishSaveImage();

    /**
     * Called by initialize and import3DMesh before initCommon to release what an earlier setup
     * created in native code.
     */
    public static native void Destroy();

    public static native void DestroyVH();

    public static native void updateTextParticleSystem();

    /* param [IN] width:frame width
	 * param [IN] height:frame height
	 */
    public static native void prepareSaveImage(int width, int height);

    public static native void setTextTexture(int textureId, int width, int height, int componentId);

    public static native void setDepthRange(int macro, int inf);

    public static native void setRenderTarget(int target, int viewport_width, int viewport_height);

    public static native void setTextComponentCount(int count);

    public static native void setAnimationTime(int time);

    public static native int playAnimationTime(int time);

    public static native int getAnimationDuration();

    // Seed for the random temporal effects.
    public static native void setRandomSeed(int seed);

    public static native int getRandomSeed();

    // Effect types
    public static final int EFFECT_NUM_OF_TYPE = 10;

    /**
     * Ten consecutive values, 0 to 9, matching EFFECT_NUM_OF_TYPE.
     */
    public static final int EFFECT_TYPE_SPLIT_COLOR = 0;
    public static final int EFFECT_TYPE_SKETCH = 1;
    public static final int EFFECT_TYPE_ZOOM = 2;
    public static final int EFFECT_TYPE_CARTOON = 3;
    public static final int EFFECT_TYPE_DRAFT = 4;
    public static final int EFFECT_TYPE_RETRO = 5;
    public static final int EFFECT_TYPE_WATERCOLOR = 6;
    public static final int EFFECT_TYPE_PASTEL = 7;
    public static final int EFFECT_TYPE_INK = 8;
    public static final int EFFECT_TYPE_POINTILLISM = 9;

    // Beautiful Particle System
    public static final int PARTICLE_SPRING_SAKURA = 0;
    /**
     * Continues the particle values after PARTICLE_SPRING_SAKURA at 0, up to 7.
     */
    public static final int PARTICLE_SUMMER_DANDELION = 1;
    public static final int PARTICLE_AUTUMN_FALLENLEAVES = 2;
    public static final int PARTICLE_WINTER_SNOW = 3;
    public static final int PARTICLE_PARTY_RIBBONS = 4;
    public static final int PARTICLE_LIGHT_SPOT = 5;
    public static final int PARTICLE_ROSE = 6;
    public static final int PARTICLE_BUBBLE = 7;
}
