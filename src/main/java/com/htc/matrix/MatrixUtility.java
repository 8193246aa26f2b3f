/*
 * Creates GL textures from bitmaps or from raw one-byte-per-pixel buffers, all with linear
 * filtering and edge clamping, and can shrink a bitmap before upload. newTexture leaves the new
 * texture bound, which is what lets the upload that follows land in it.
 */
package com.htc.matrix;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;

/** GL texture uploads for the Matrix effects; must run on the thread that owns the GL context. */
class MatrixUtility {

    /**
     * The texture stays bound to GL_TEXTURE_2D on return; binding another texture before the
     * upload would send the pixels there.
     */
    private static int newTexture() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Clamping is required for non-power-of-two sizes in OpenGL ES 2.0.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return ids[0];
    }

    /** @return the texture id, 0 when there is no bitmap */
    static int loadTexture(Bitmap bitmap) {
        // 0 is never generated as a texture name, so it serves as the no-texture result; a
        // recycled bitmap has no pixels to upload.
        if (bitmap == null || bitmap.isRecycled()) return 0;
        int id = newTexture();
        // The texture takes the bitmap's own size and format.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return id;
    }

    static int loadTargetImage(Bitmap bitmap) {
        return loadTexture(bitmap);
    }

    /** One byte per pixel, width*height bytes. */
    static int loadLuminanceTextureFromBuffer(byte[] buffer, int width, int height) {
        if (buffer == null || width <= 0 || height <= 0) return 0;
        int id = newTexture();
        // Rows of one-byte pixels need not be 4-byte aligned: with width 3 each row is 3 bytes,
        // and the default alignment of 4 would skew the rows. The setting stays in GL state for
        // later uploads.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(buffer));
        return id;
    }

    /** Scales down, keeping the aspect ratio, to fit within maxWidth x maxHeight. */
    static Bitmap downscaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        // Example: 4000x3000 into 1024x1024 gives min(0.256, 0.341) = 0.256, so the result is
        // 1024x768.
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        // Never upscales, and then returns the same instance rather than a copy.
        if (scale >= 1f) return bitmap;
        // max(1, ...) keeps thin images from rounding to zero: 1x4000 scaled by 0.256 would
        // otherwise be 0 wide.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
