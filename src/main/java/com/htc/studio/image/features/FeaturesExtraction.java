/*
 * Turns an image file or Bitmap into serialized feature bytes computed by native libraries, and
 * can also decode those bytes into a Wire protobuf Features message. File inputs are decoded with
 * a power-of-two sample size toward a 512-pixel target, preferably into a pooled 1536x1536 bitmap.
 * They are then rotated per EXIF, forced to ARGB_8888 and copied into one shared direct buffer
 * before the native call. Bitmap inputs skip the pool, get a fresh direct buffer and are handed to
 * Bitmaps.recycleQuietly when done. The file paths lock on the class because the pooled bitmap and
 * buffer are static.
 */
package com.htc.studio.image.features;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Build;
import android.util.Log;

import com.drarevio.mercury.util.Bitmaps;
import com.squareup.wire.Wire;

import zalletia.Features;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class FeaturesExtraction {
    private static final String TAG = FeaturesExtraction.class.getSimpleName();
    /**
     * Requested decode size for file inputs, and the base of the pooled bitmap's 3×512 = 1536
     * side.
     */
    private static final int TARGET_SIZE = 512;

    /**
     * Feature selection bits, combined with OR into the mask passed to native code.
     */
    public static final int VIMA_FEATURE = 0x01;
    public static final int OMRON_FEATURE = 0x02;
    public static final int DEDUP_FEATURE = 0x04;

    /**
     * All 32 bits set (-1 as an int), so every bit, defined here or not, reaches the native mask.
     */
    public static final int ALL_FEATURES = 0xFFFFFFFF;

    static {
        // Runs once at class initialization. If any library is absent, loadLibrary throws
        // UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("vima");
        System.loadLibrary("omron_common");
        System.loadLibrary("image_feature");
        System.loadLibrary("features_android");
    }

    public Features extractFeaturesFromBitmap2Pb(String filepath){
        return extractFeatureFromBitmap2Pb(ALL_FEATURES, filepath);
    }

    /**
     * Returns null when the native step yields nothing or when any Exception is thrown; exceptions
     * are logged, never rethrown.
     */
    public Features extractFeatureFromBitmap2Pb(int featureMask, String filepath){
        Features features = null;
        try {
            byte[] output = extractFeatureFromBitmap2Byte(featureMask, filepath);
            if (output == null) {
                Log.w(TAG, "extractFeatureFromBitmap2Pb fail for image:" + filepath);
                return null;
            }
            Wire w = new Wire();
            features = w.parseFrom(output, Features.class);
        }
        catch (IOException e) {
            Log.e(TAG, "pb decode exception", e);
        }
        catch (Exception e) {
            Log.e(TAG, "unknown exception", e);
        }

        return features;
    }

    /**
     * The input goes through extractFeatureFromBitmap2Byte(int, Bitmap), which passes it to
     * recycleQuietly, so callers should not use it afterwards.
     */
    public Features extractFeatureFromBitmap2Pb(int featureMask, Bitmap input){
        Features features = null;
        try {
            byte[] output = extractFeatureFromBitmap2Byte(featureMask, input);
            if (output == null) {
                Log.w(TAG, "extractFeatureFromBitmap2Pb fail for bitmap.");
                return null;
            }
            Wire w = new Wire();
            features = w.parseFrom(output, Features.class);
        }
        catch (IOException e) {
            Log.e(TAG, "pb decode exception", e);
        }
        catch (Exception e) {
            Log.e(TAG, "unknown exception", e);
        }

        return features;
    }

    /**
     * A null param throws inside the byte-level call, which is logged there, and this method then
     * returns null.
     */
    public Features extractOmronFeatureFromBitmap2Pb(String filepath, int resizeWidth, int resizeHeight, OmronFaceDetection.Param param){
        Features features = null;
        try {
            byte[] output = extractOmronFeatureFromBitmap2Byte(filepath, resizeWidth, resizeHeight, param);
            if (output == null) {
                Log.w(TAG, "extractOmronFeatureFromBitmap2Pb fail for bitmap.");
                return null;
            }
            Wire w = new Wire();
            features = w.parseFrom(output, Features.class);
        }
        catch (IOException e) {
            Log.e(TAG, "pb decode exception", e);
        }
        catch (Exception e) {
            Log.e(TAG, "unknown exception", e);
        }

        return features;
    }

    public Features extractOmronFeatureFromBitmap2Pb(Bitmap input, int resizeWidth, int resizeHeight, OmronFaceDetection.Param param){
        Features features = null;
        try {
            byte[] output = extractOmronFeatureFromBitmap2Byte(input, resizeWidth, resizeHeight, param);
            if (output == null) {
                Log.w(TAG, "extractOmronFeatureFromBitmap2Pb fail for bitmap.");
                return null;
            }
            Wire w = new Wire();
            features = w.parseFrom(output, Features.class);
        }
        catch (IOException e) {
            Log.e(TAG, "pb decode exception", e);
        }
        catch (Exception e) {
            Log.e(TAG, "unknown exception", e);
        }

        return features;
    }

    /**
     * Synchronized because calls on all instances share the pooled bitmap and the single direct
     * buffer. An overlapping call would overwrite pixels still being read.
     */
    public synchronized byte[] extractFeatureFromBitmap2Byte(int featureMask, String filepath){
        // The instance lock from the synchronized modifier only excludes calls on the same object.
        // This class lock is what serializes all instances over the static pool.
        synchronized (FeaturesExtraction.class) {
            ReuseableBitmap reuseableBitmap = null;
            try {
                // Null means the file could not be decoded even without the pool. The finally
                // block then has nothing to recycle.
                reuseableBitmap = loadSubsizeBitmap(filepath, TARGET_SIZE, TARGET_SIZE);
                if(reuseableBitmap == null){
                    return null;
                }
                // Native code reads 4 bytes per pixel, so any other config is redrawn into
                // ARGB_8888. convert recycles whatever it is given, even the pooled bitmap.
                // allocateReuseableBitmap then finds it recycled and creates a new one on the next
                // call.
                if (!Bitmap.Config.ARGB_8888.equals(reuseableBitmap.getBitmap().getConfig())) {
                    Log.i(TAG, "convert to ARGB");
                    Bitmap convertBitmap = convert(reuseableBitmap.getBitmap(), Bitmap.Config.ARGB_8888);
                    reuseableBitmap.recycle();
                    reuseableBitmap = new ReuseableBitmap(convertBitmap, true);
                }

                int w = reuseableBitmap.getBitmap().getWidth();
                int h = reuseableBitmap.getBitmap().getHeight();
                // The returned buffer is a slice of the shared direct buffer, limited to w*h*4
                // bytes. It must be consumed before the lock is released, because the next call
                // overwrites the same memory.
                ByteBuffer buffer = ReuseableBitmapFactory.copyBitmap2Buffer(reuseableBitmap.getBitmap());
                byte[] output = extractFeaturePbFromBufferBGRA(buffer, featureMask, w, h);
                return output;
            } finally {
                // A wrapper around the pooled bitmap has mNeedRecycle false, so the pool survives
                // this recycle for the next call.
                if (reuseableBitmap != null) {
                    reuseableBitmap.recycle();
                }
            }
        }
    }

    /**
     * Unlike the mask variant, exceptions here, including an oversized image or a null param, are
     * logged and turned into a null result.
     */
    public synchronized byte[] extractOmronFeatureFromBitmap2Byte(final String filepath, final int resizeWidth, final int resizeHeight, final OmronFaceDetection.Param param){
        synchronized (FeaturesExtraction.class) {
            ReuseableBitmap reuseableBitmap = null;
            try {
                reuseableBitmap = loadSubsizeBitmap(filepath, TARGET_SIZE, TARGET_SIZE);
                if(reuseableBitmap == null){
                    return null;
                }
                if (!Bitmap.Config.ARGB_8888.equals(reuseableBitmap.getBitmap().getConfig())) {
                    Log.i(TAG, "convert to ARGB");
                    Bitmap convertBitmap = convert(reuseableBitmap.getBitmap(), Bitmap.Config.ARGB_8888);
                    reuseableBitmap.recycle();
                    reuseableBitmap = new ReuseableBitmap(convertBitmap, true);
                }

                int w = reuseableBitmap.getBitmap().getWidth();
                int h = reuseableBitmap.getBitmap().getHeight();
                ByteBuffer buffer = ReuseableBitmapFactory.copyBitmap2Buffer(reuseableBitmap.getBitmap());

                final byte[] output = extractOmronFeaturePbFromBufferBGRA(buffer, w, h, resizeWidth, resizeHeight, param.faceMinRatio, param.faceAngleFront, param.faceAngleProfile, param.faceAngleHalfProfile);
                return output;
            } catch(Exception e){
                Log.e(TAG, "unknown exception", e);
            }
            finally {
                if (reuseableBitmap != null) {
                    reuseableBitmap.recycle();
                }
            }
            // Reached only after a caught exception.
            return null;
        }
    }

    public byte[] extractFeaturesFromBitmap2Byte(String filepath){
        return extractFeatureFromBitmap2Byte(ALL_FEATURES, filepath);
    }

    /**
     * Does not touch the pool, so it takes no lock. It allocates its own direct buffer of w*h*4
     * bytes; for example, 1000×800 gives 3,200,000 bytes, with no cap from the shared buffer size.
     */
    public byte[] extractFeatureFromBitmap2Byte(int featureMask, Bitmap input){
        byte[] output = null;
        if (input == null) {
            return null;
        }

        Bitmap nBitmap = input;
        try {
            if (!Bitmap.Config.ARGB_8888.equals(nBitmap.getConfig())) {
                // convert has already recycled the original at this point, so only the converted
                // copy remains live.
                nBitmap = convert(nBitmap, Bitmap.Config.ARGB_8888);
            }

            int w = nBitmap.getWidth();
            int h = nBitmap.getHeight();
            int size = w * h * 4;

            ByteBuffer buffer = ByteBuffer.allocateDirect(size);
            nBitmap.copyPixelsToBuffer(buffer);

            output = extractFeaturePbFromBufferBGRA(buffer, featureMask, w, h);
        } finally {
            // Runs even when the native call throws. It receives the input itself, or the
            // converted copy whose source convert has already recycled.
            Bitmaps.recycleQuietly(nBitmap);
        }
        return output;
    }

    /**
     * The param fields are read inside the try, so a null param is logged and the method returns
     * null.
     */
    public byte[] extractOmronFeatureFromBitmap2Byte(Bitmap input, int resizeWidth, int resizeHeight, OmronFaceDetection.Param param){
        byte[] output = null;
        if (input == null) {
            return null;
        }

        Bitmap nBitmap = input;
        try {
            if (!Bitmap.Config.ARGB_8888.equals(nBitmap.getConfig())) {
                nBitmap = convert(nBitmap, Bitmap.Config.ARGB_8888);
            }

            int w = nBitmap.getWidth();
            int h = nBitmap.getHeight();
            int size = w * h * 4;

            ByteBuffer buffer = ByteBuffer.allocateDirect(size);
            nBitmap.copyPixelsToBuffer(buffer);

            output = extractOmronFeaturePbFromBufferBGRA(buffer, w, h, resizeWidth, resizeHeight, param.faceMinRatio, param.faceAngleFront, param.faceAngleProfile, param.faceAngleHalfProfile);
        } catch(Exception e){
            Log.e(TAG, "unknown exception", e);
        } finally {
            Bitmaps.recycleQuietly(nBitmap);
        }
        return output;
    }

    /**
     * Draws the source at the origin onto a blank bitmap of the same size in the target config. It
     * then recycles the source, even if drawing fails, so the caller owns only the returned
     * bitmap.
     */
    private static Bitmap convert(Bitmap bitmap, Bitmap.Config config) {
        Bitmap convertedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), config);
        try {
            Canvas canvas = new Canvas(convertedBitmap);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);

            canvas.drawBitmap(bitmap, 0, 0, paint);
        } finally {
            Bitmaps.recycleQuietly(bitmap);
        }

        return convertedBitmap;
    }

    /**
     * Height comes before width in the parameters. Each axis is scaled independently to exactly
     * newWidth×newHeight; for example, 1000×500 to 512×512 uses factors 0.512 and 1.024. bm is
     * recycled afterwards.
     */
    private static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
        Bitmap resizedBitmap = null;
        try {
            int width = bm.getWidth();
            int height = bm.getHeight();
            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;

            float scale = Math.min(scaleWidth, scaleHeight);
            // CREATE A MATRIX FOR THE MANIPULATION
            Matrix matrix = new Matrix();
            // RESIZE THE BIT MAP
            matrix.postScale(scaleWidth, scaleHeight);

            // "RECREATE" THE NEW BITMAP
            resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);

        } finally {
            Bitmaps.recycleQuietly(bm);
        }

        return resizedBitmap;
    }

    /**
     * Example: a 4000×3000 image with a 512 request doubles the sample size while both halves
     * still exceed 512 (1500 and 2000, then 750 and 1000), stopping at 4. That gives
     * 4000*3000*4/16 = 3,000,000 bytes, under the cap, so the decode is 1000×750.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // Images already within the request in both dimensions decode at full size with sample 1.
        if (height > reqHeight || width > reqWidth) {

            int halfHeight = height / 2;
            int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }

            // Estimated size in bytes of the sampled ARGB decode, at 4 bytes per pixel.
            long totalPixels = width * height * 4 / (inSampleSize * inSampleSize);

            // Anything larger than the shared buffer we'll sample down further
            final long totalReqPixelsCap = ReuseableBitmapFactory.SHAREBUF_ALLOCATE_MEMORY;

            // Catches long thin images that the first loop leaves alone. For example, 30000×300
            // has a half-height of 150, so the first loop leaves the sample at 1. The estimate of
            // 36,000,000 bytes then goes to 18,000,000 at sample 2 and 9,000,000 at sample 4,
            // which stops.
            while (totalPixels > totalReqPixelsCap) {
                inSampleSize *= 2;
                totalPixels /= 2;
            }
        }
        return inSampleSize;
    }

    private ReuseableBitmap loadSubsizeBitmap(String filepath, int reqHeight, int reqWidth){
        // this reuse bitmap may be GC or null
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

        // get bitmap width height
        bitmapOptions.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated. The sample-size calculation depends on these values.
        BitmapFactory.decodeFile(filepath, bitmapOptions);

        // setting for bitmap factory parameter
        bitmapOptions.inSampleSize = calculateInSampleSize(bitmapOptions, reqHeight, reqWidth);
        bitmapOptions.inPreferQualityOverSpeed = true;

        // allocate bitmap from static pool
        bitmapOptions.inJustDecodeBounds = false;
        Bitmap reuseBitmap = ReuseableBitmapFactory.allocateReuseableBitmap();

        // inBitmap needs a mutable decode, hence inMutable. A pool that cannot fit the image is
        // simply not offered to the decoder.
        if (canUseForInBitmap(reuseBitmap, bitmapOptions)){
            bitmapOptions.inBitmap = reuseBitmap;
            bitmapOptions.inMutable = true;
        } else {
            Log.i(TAG, "Fail to use inBitmap");
        }

        // do decode image file to bitmap with reuse bitmap
        ReuseableBitmap returnBitmap = null;
        boolean needRecycle = true;
        try{
            Bitmap bitmap = BitmapFactory.decodeFile(filepath, bitmapOptions);
            // The decoder returns the pooled bitmap itself when reuse worked. Only then is
            // recycling skipped, so the pool stays alive, while any other non-null result is a
            // fresh bitmap that the wrapper must recycle.
            if (bitmap == reuseBitmap) {
                needRecycle = false;
            } else if (bitmap == null) {
                Log.i(TAG, "bitmap cannot be reused");
            }
            if (bitmap != null) {
                returnBitmap = new ReuseableBitmap(bitmap, needRecycle);
            }
        } catch(IllegalArgumentException e) {
            Log.e(TAG, "BitmapFactory.decodeFile , IllegalArgumentException:", e);
        }

        // if exception happen when reuse bitmap use, decode it without reuse bitmap
        if (returnBitmap == null){
            bitmapOptions.inBitmap = null;
            bitmapOptions.inMutable = false;
            Bitmap bitmap = BitmapFactory.decodeFile(filepath, bitmapOptions);
            if (bitmap == null) {
                return null;
            }
            returnBitmap = new ReuseableBitmap(bitmap, true);
        }

        // image may be rotated
        int rotateDeg = getRotationDegreeForImage(filepath);
        // createBitmap with the rotation matrix yields a new bitmap; for example, 1000×750 at 90
        // degrees becomes 750×1000. The previous wrapper is released, and the rotated result
        // always needs recycling.
        if(rotateDeg != 0) {
            Log.i(TAG, "rotate");
            Matrix matrix = new Matrix();
            matrix.postRotate(rotateDeg);

            Bitmap bitmap = Bitmap.createBitmap(returnBitmap.getBitmap(), 0, 0, returnBitmap.getBitmap().getWidth(), returnBitmap.getBitmap().getHeight(), matrix, true);
            returnBitmap.recycle();
            returnBitmap = new ReuseableBitmap(bitmap, true);
        }

        return returnBitmap;
    }

    @TargetApi(19)
    private static boolean canUseForInBitmap(Bitmap candidate, BitmapFactory.Options targetOptions) {
        // From API 19 the test is byte count. For example, 4000×3000 at sample 4 needs 1000×750×4
        // = 3,000,000 bytes, well under the pool's 1536×1536×4 = 9,437,184.
        if (Build.VERSION.SDK_INT >= 19) {
            // From Android 4.4 (KitKats) onward we can re-use if the byte size of
            // the new bitmap is smaller than the existing bitmap.
            int width = targetOptions.outWidth / targetOptions.inSampleSize;
            int height = targetOptions.outHeight / targetOptions.inSampleSize;
            int byteCount = width * height * 4;
            return byteCount <= candidate.getAllocationByteCount();
        } else {
            // On Honeycomb to Jelly Bean re-use is only possible if the sample size is one, and
            // the width and height are the same.
            return candidate.getWidth() == targetOptions.outWidth
                    && candidate.getHeight() == targetOptions.outHeight
                    && targetOptions.inSampleSize == 1;
        }
    }

    /**
     * Only the three plain rotations map to degrees, and every other orientation value gives 0. An
     * unreadable EXIF is logged and also gives 0.
     */
    private static int getRotationDegreeForImage(String imagePath){
        int rotationDegree = 0;
        try {
            ExifInterface exifReader = new ExifInterface(imagePath);
            int rotationType = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            if (rotationType == ExifInterface.ORIENTATION_ROTATE_90) {
                rotationDegree = 90;
            } else if (rotationType == ExifInterface.ORIENTATION_ROTATE_180) {
                rotationDegree = 180;
            } else if (rotationType == ExifInterface.ORIENTATION_ROTATE_270) {
                rotationDegree = 270;
            }

        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        return rotationDegree;
    }

    /**
     * Pairs a bitmap with whether this code owns it. The flag is false only for the pooled bitmap
     * returned by the decoder, so recycle() leaves the pool intact.
     */
    private static class ReuseableBitmap {
        public final Bitmap mBitmap;
        public final boolean mNeedRecycle;

        public ReuseableBitmap(Bitmap bitmap, boolean needRecycle){
            mBitmap = bitmap;
            mNeedRecycle = needRecycle;
        }

        public Bitmap getBitmap(){
            return mBitmap;
        }

        public void recycle(){
            if (mNeedRecycle){
                Log.i(TAG, "recycle this bitmap");
                if(mBitmap != null){
                    mBitmap.recycle();
                }
            }
        }
    }

    /**
     * easy reuse bitmap and bytebuffer for native build buffer
     */
    private static class ReuseableBitmapFactory {
        /**
         * 9,437,184 bytes, equal to one 1536×1536 ARGB_8888 image, the size of the pooled bitmap.
         * calculateInSampleSize also uses it as its cap.
         */
        public static final int SHAREBUF_ALLOCATE_MEMORY = 512 * 512 * 4 * 9;
        /**
         * Soft references let the VM reclaim the pool under memory pressure. Both getters recreate
         * their object on demand.
         */
        private static SoftReference<Bitmap> sReuseBitmap;
        private static SoftReference<ByteBuffer> sReuseBuffer;

        public static Bitmap allocateReuseableBitmap() {
            // A new pool bitmap is made when none exists, when it has been cleared or when it has
            // been recycled, for example by convert.
            if (sReuseBitmap == null
                    || sReuseBitmap.get() == null
                    || sReuseBitmap.get().isRecycled()) {
                int width = TARGET_SIZE * 3;
                int height = TARGET_SIZE * 3;
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                sReuseBitmap = new SoftReference<Bitmap>(bitmap);
                Log.i(TAG, "allocate soft-ref bitmap of size:" + sReuseBitmap.get().getAllocationByteCount());
            }

            return sReuseBitmap.get();
        }

        public static ByteBuffer copyBitmap2Buffer(Bitmap bitmap){
            // The buffer is reallocated only after the soft reference has been cleared.
            if(sReuseBuffer == null || sReuseBuffer.get() == null) {
                ByteBuffer buffer = ByteBuffer.allocateDirect(SHAREBUF_ALLOCATE_MEMORY);
                sReuseBuffer = new SoftReference<ByteBuffer>(buffer);
                Log.i(TAG, "allocate soft-ref bytebuffer of size:" + sReuseBuffer.get().capacity());
            }

            final int w = bitmap.getWidth();
            final int h = bitmap.getHeight();
            int size = w * h * 4;

            // slice() shares the pooled memory from position 0 with its own position and limit, so
            // the copy never moves the pooled buffer's position. If w*h*4 exceeds the capacity,
            // limit throws IllegalArgumentException.
            ByteBuffer buffer = sReuseBuffer.get().slice();
            ((Buffer) buffer).limit(size);
            bitmap.copyPixelsToBuffer(buffer);
            return buffer;
        }

    }

    /*------- vima-----------------------------*/

    public native byte[] extractFeaturePbFromBuffer(ByteBuffer buffer, int mask, int width, int height);
    /**
     * Each Java caller here passes a direct buffer holding width×height 4-byte pixels copied from
     * an ARGB_8888 bitmap.
     */
    public native byte[] extractFeaturePbFromBufferBGRA(ByteBuffer buffer, int mask, int width, int height);

    public native byte[] extractFeaturesPbFromBuffer(ByteBuffer buffer, int width, int height);
    public native byte[] extractFeaturesPbFromBufferBGRA(ByteBuffer buffer, int width, int height);

    private native byte[] extractFeaturesPbFromFile(String filepath);

    /*--------omron-----------------------------*/

    public native byte[] extractOmronFeaturePbFromBufferBGRA(ByteBuffer buffer, int width, int height, 
                                                             int resizeWidth, int resizeHeight, int faceMinRatio, int faceAngleFront, 
                                                             int faceAngleProfile, int faceAngleHalfProfile);

}
