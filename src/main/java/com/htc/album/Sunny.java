/*
 * Declares the Java side of a native rendering engine loaded from the HMSGallery_sunny library,
 * plus two Java helpers built on its calls. Engine objects live in native code and appear here as
 * int handles. Create and Init calls return a handle, the set, query and render calls take one as
 * their first argument, and matching Destroy and Deinit calls take it back. Most creators take an
 * environment handle, so an environment from InitEnvironment or InitEnvironmentWithConfig comes
 * first. The static initializer loads the library when the class is first initialized, before any
 * native method can run.
 */
package com.htc.album;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
import android.view.Surface;

public class Sunny {
    /**
     * Format codes for the int format arguments of the texture realize calls.
     */
    public static final int ABGR_8888 = 1345672;
    /**
     * Bit flags with values 1, 2, 4 and 8 that can be OR-ed together for the borderFlags argument
     * of Texture_RealizeBorder. Example: LEFT_BORDER | TOP_BORDER = 5.
     */
    public static final int BOTTOM_BORDER = 8;
    public static final int LEFT_BORDER = 1;
    /**
     * Mode values for SceneNode_SetChildrenRenderOrderMode and
     * SceneNode_GetChildrenRenderOrderMode.
     */
    public static final int RENDER_BY_CHILD_DEFAULT_ORDER = 0;
    public static final int RENDER_BY_CHILD_RENDER_ORDER = 1;
    public static final int RGBA_5551 = 152913;
    public static final int RGB_565 = 153168;
    /**
     * Operation values for Sprite_SetRGBOperation.
     */
    public static final int RGB_OP_DEFAULT = 0;
    public static final int RGB_OP_T_m_C = 1;
    public static final int RIGHT_BORDER = 2;
    private static final String TAG = "Sunny";
    /**
     * Info types for Texture_QueryInfo and Texture_RecordInfo.
     * Sprite_SetupTextureCoordinatesByInfo below reads types 1 and 2 as packed dimensions.
     */
    public static final int TI_SOURCE_IMAGE_DIMENSION = 0;
    public static final int TI_TEXTURE_DIMENSION = 1;
    public static final int TI_VALID_AREA_DIMENSION = 2;
    public static final int TOP_BORDER = 4;

    public static native boolean Bitmap_Set(int bitmapPtr, Bitmap bitmap);

    public static native boolean Bitmap_SetAndConvert(int bitmapPtr, Bitmap bitmap, int x, int y, int width, int height);

    public static native boolean BlurSprite_SetBlurParameter(int blurSpritePtr, int blurType, float blurValue);

    public static native boolean BlurSprite_SetTexture(int blurSpritePtr, int layerIndex, int texturePtr, float blurValue);

    public static native void Camera_2DIsometricSetup(int cameraPtr, float width, float height, float depth);

    public static native void Context_RemoveFromCurrentThread(int contextPtr);

    public static native boolean Context_RunOnCurrentThread(int contextPtr);

    public static native int CreateBitmap(int environmentPtr);

    public static native int CreateBlurSprite(int environmentPtr);

    /**
     * The seven config integers go to native code as they are; InitEnvironmentWithConfig takes the
     * same number of config values.
     */
    public static native int CreateContext(int environmentPtr, int config1, int config2, int config3, int config4, int config5, int config6, int config7);

    public static native int CreateScene(int environmentPtr);

    public static native int CreateSceneNode(int environmentPtr);

    public static native int CreateScissor(int environmentPtr);

    /**
     * layerCount sets how many layers the sprite has; the Sprite_ calls below address a layer by
     * layerIndex.
     */
    public static native int CreateSprite(int environmentPtr, int layerCount);

    public static native int CreateSpriteWithConfig(int environmentPtr, int layerCount, boolean config);

    public static native int CreateTexture(int environmentPtr);

    public static native int CreateWindow(int environmentPtr);

    public static native int CreateWindowByContext(int environmentPtr, int contextPtr);

    public static native void DeinitEnvironment(int environmentPtr);

    public static native void DestroyBitmap(int bitmapPtr);

    public static native void DestroyBlurSprite(int blurSpritePtr);

    public static native void DestroyContext(int contextPtr);

    public static native void DestroyScene(int scenePtr);

    public static native void DestroySceneNode(int nodePtr);

    public static native void DestroyScissor(int scissorPtr);

    public static native void DestroySprite(int spritePtr);

    public static native void DestroyTexture(int texturePtr);

    public static native void DestroyWindow(int windowPtr);

    public static native void Environment_LogStatus(int environmentPtr);

    public static native int InitEnvironment();

    public static native int InitEnvironmentWithConfig(int config1, int config2, int config3, int config4, int config5, int config6, int config7);

    public static native boolean SceneNode_AddChild(int nodePtr, int childPtr);

    /**
     * The same renderFlag value is passed to Window_RenderPartialSceneToTexture below; recursive
     * is handed on with it.
     */
    public static native void SceneNode_AddPartialSceneRenderFlag(int nodePtr, int renderFlag, boolean recursive);

    public static native int SceneNode_GetChildrenRenderOrderMode(int nodePtr);

    public static native int SceneNode_GetRenderOrder(int nodePtr);

    public static native Object SceneNode_GetUserData(int nodePtr);

    public static native int SceneNode_GetUserFlag(int nodePtr);

    public static native boolean SceneNode_GetVisible(int nodePtr);

    public static native void SceneNode_RemoveChild(int nodePtr, int childPtr);

    public static native void SceneNode_RemovePartialSceneRenderFlag(int nodePtr, int renderFlag, boolean recursive);

    public static native void SceneNode_SetChildrenRenderOrderMode(int nodePtr, int mode);

    public static native void SceneNode_SetGroupAlpha(int nodePtr, float alpha);

    public static native void SceneNode_SetPosition(int nodePtr, float x, float y, float z);

    public static native void SceneNode_SetRenderOrder(int nodePtr, int order);

    public static native void SceneNode_SetRotate(int nodePtr, float x, float y, float z);

    public static native void SceneNode_SetScale(int nodePtr, float x, float y, float z);

    public static native void SceneNode_SetUserData(int nodePtr, Object userData);

    public static native void SceneNode_SetUserFlag(int nodePtr, int flag);

    public static native void SceneNode_SetVisible(int nodePtr, boolean visible);

    public static native int Scene_GetDefaultCamera(int scenePtr);

    public static native int Scene_GetRootNode(int scenePtr);

    public static native void Scissor_SetArea(int scissorPtr, int x, int y, int width, int height);

    public static native void Sprite_EnableColorBlending(int spritePtr, int layerIndex, boolean enable);

    public static native void Sprite_SetAlpha(int spritePtr, int layerIndex, int alpha);

    public static native void Sprite_SetColor(int spritePtr, int layerIndex, int red, int green, int blue);

    public static native void Sprite_SetLayerRenderable(int spritePtr, int layerIndex, boolean renderable);

    public static native void Sprite_SetLayerTouchable(int spritePtr, int layerIndex, boolean touchable);

    public static native void Sprite_SetLayerVisible(int spritePtr, int layerIndex, boolean visible);

    public static native void Sprite_SetRGBOperation(int spritePtr, int layerIndex, int operation);

    public static native boolean Sprite_SetTexture(int spritePtr, int layerIndex, int texturePtr, int option);

    public static native void Sprite_SetTextureCoordinatesBy2P(int spritePtr, int layerIndex, float left, float top, float right, float bottom);

    public static native void Sprite_SetTextureCoordinatesBy4P(int spritePtr, int layerIndex, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4);

    public static native void Sprite_SetTouchable(int spritePtr, boolean touchable);

    public static native void Sprite_SetupGeometry(int spritePtr, int layerIndex, float x, float y, float z, float width, float height);

    /**
     * Returns the int stored for the given info type. For types 1 and 2,
     * Sprite_SetupTextureCoordinatesByInfo reads the width from the upper 16 bits and the height
     * from the lower 16.
     */
    public static native int Texture_QueryInfo(int texturePtr, int infoType);

    public static native void Texture_Realize(int texturePtr);

    public static native boolean Texture_RealizeBlankTexture(int texturePtr, int width, int height, int format);

    public static native boolean Texture_RealizeBorder(int texturePtr, int width, int height, int borderSize, int borderFlags, int color, int format);

    public static native boolean Texture_RealizeSubTexture(int texturePtr, int x, int y, Bitmap bitmap, int srcX, int srcY, int width, int height);

    public static native void Texture_RecordInfo(int texturePtr, int infoType, int value);

    /**
     * The sixteen floats m0 to m15 are passed one by one as a single 4x4 matrix.
     */
    public static native int Texture_SetOESTextureTransform(int texturePtr, float m0, float m1, float m2, float m3, float m4, float m5, float m6, float m7, float m8, float m9, float m10, float m11, float m12, float m13, float m14, float m15);

    public static native boolean Texture_SetupByAndroidBitmapAndRealize(int texturePtr, Bitmap bitmap);

    public static native boolean Texture_SetupByBitmap(int texturePtr, int bitmapPtr, boolean option);

    public static native boolean Texture_SetupByBitmap_InRenderThread(int texturePtr, int bitmapPtr, boolean option);

    public static native boolean Texture_SetupByNativeBitmap(int texturePtr, int bitmapPtr, boolean option);

    public static native boolean Texture_SetupByNativeBitmapAndRealize(int texturePtr, int bitmapPtr);

    public static native int Texture_SetupOESTexture(int texturePtr);

    public static native void Viewport_LinkCamera(int viewportPtr, int cameraPtr);

    /**
     * Binds an Android Surface of the given size to a window handle; Window_UnbindSurface takes
     * only the window handle.
     */
    public static native boolean Window_BindSurface(int windowPtr, Surface surface, int width, int height);

    public static native int Window_GetDefaultViewport(int windowPtr);

    public static native int Window_HitTest(int windowPtr, int x, int y);

    public static native boolean Window_NativeRenderOESTextureToTexture(int windowPtr, int oesTexturePtr, int texturePtr, float x, float y, float width, float height);

    /**
     * Called through Window_RenderPartialSceneToTexture below, which fills the four area ints from
     * a Rect.
     */
    public static native boolean Window_NativeRenderPartialSceneToTexture(int windowPtr, int texturePtr, int renderFlag, int x, int y, int width, int height, boolean drawIfViewportResized);

    public static native void Window_Present(int windowPtr);

    public static native boolean Window_QuerySceneNodeOriginPositionOnViewport(int windowPtr, int viewportPtr, int nodePtr);

    /**
     * As declared, rendering and presenting are separate calls, so a caller can use
     * Window_RenderWithoutPresent and then Window_Present.
     */
    public static native void Window_Render(int windowPtr);

    public static native void Window_RenderWithoutPresent(int windowPtr);

    public static native void Window_SetClearColor(int windowPtr, float red, float green, float blue, float alpha);

    public static native void Window_SetShowFrameInfoThreshold(int windowPtr, int threshold);

    public static native void Window_UnbindSurface(int windowPtr);

    public static native int getMaxTextureSize();

    public static native float getOutputVectorX();

    public static native float getOutputVectorY();

    public static native float getOutputVectorZ();

    static {
        // Runs once, when the class is initialized. If the library cannot be loaded,
        // System.loadLibrary throws UnsatisfiedLinkError and class initialization fails, so no
        // native method here can be called. The closing log line is reached only when loading
        // succeeds.
        Log.i(TAG, "[Sunny] Load HMSGallery_sunny engine+");
        System.loadLibrary("HMSGallery_sunny");
        Log.i(TAG, "[Sunny] Load HMSGallery_sunny engine-");
    }

    /**
     * Unpacks a Rect into left, top, width and height for the native call; a null rect is sent as
     * an all-zero area. Example: Rect(10, 20, 110, 70) sends 10, 20, 100, 50.
     */
    public static boolean Window_RenderPartialSceneToTexture(int windowPtr, int texturePtr, int renderFlag, Rect rect, boolean drawIfViewportResized) {
        if (rect == null) {
            return Window_NativeRenderPartialSceneToTexture(windowPtr, texturePtr, renderFlag, 0, 0, 0, 0, drawIfViewportResized);
        }
        return Window_NativeRenderPartialSceneToTexture(windowPtr, texturePtr, renderFlag, rect.left, rect.top, rect.width(), rect.height(), drawIfViewportResized);
    }

    /**
     * Sets a sprite layer's texture coordinates so that only the valid part of the texture is
     * sampled, then applies a rotation. Both ratios default to 1.0; they keep that value when the
     * texture handle is 0 or any queried size is zero. Always returns true.
     */
    public static boolean Sprite_SetupTextureCoordinatesByInfo(int spritePtr, int layerIndex, int validTexturePtr, int displayRotate) {
        float padding1X = 1.0f;
        float padding1Y = 1.0f;
        if (validTexturePtr != 0) {
            int textureDimensionSize = Texture_QueryInfo(validTexturePtr, 1);
            int validAreaDimensionSize = Texture_QueryInfo(validTexturePtr, 2);
            if (!(textureDimensionSize == 0 || validAreaDimensionSize == 0)) {
                // dimensions are packed as (width << 16) | height
                int textureWidth = (-65536 & textureDimensionSize) >> 16;
                int textureHeight = 65535 & textureDimensionSize;
                // Example: a 512x256 texture with a 400x200 valid area packs as 0x02000100 and
                // 0x019000C8. That gives padding1X = 400/512 = 0.78125 and padding1Y = 200/256 =
                // 0.78125.
                int validWidth = (-65536 & validAreaDimensionSize) >> 16;
                int validHeight = 65535 & validAreaDimensionSize;
                if (!(textureWidth == 0 || textureHeight == 0 || validWidth == 0 || validHeight == 0)) {
                    padding1X = ((float) validWidth) / ((float) textureWidth);
                    padding1Y = ((float) validHeight) / ((float) textureHeight);
                }
            }
        }
        // Any angle other than 90, 180 or 270, including 0 and negative values, uses the plain
        // rectangle from (0, 0) to the two ratios. The rotated cases pass four corner points in
        // the native call's x1,y1 to x4,y4 order, each corner built from 0 and the two ratios, so
        // the valid area is kept under every rotation.
        switch (displayRotate) {
            case 90:
                Sprite_SetTextureCoordinatesBy4P(spritePtr, layerIndex, 0.0f, padding1Y, padding1X, padding1Y, 0.0f, 0.0f, padding1X, 0.0f);
                break;
            case 180:
                Sprite_SetTextureCoordinatesBy4P(spritePtr, layerIndex, padding1X, padding1Y, padding1X, 0.0f, 0.0f, padding1Y, 0.0f, 0.0f);
                break;
            case 270:
                Sprite_SetTextureCoordinatesBy4P(spritePtr, layerIndex, padding1X, 0.0f, 0.0f, 0.0f, padding1X, padding1Y, 0.0f, padding1Y);
                break;
            default:
                Sprite_SetTextureCoordinatesBy2P(spritePtr, layerIndex, 0.0f, 0.0f, padding1X, padding1Y);
                break;
        }
        return true;
    }
}
