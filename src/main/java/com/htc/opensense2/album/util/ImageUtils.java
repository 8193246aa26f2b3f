/*
 * Bitmap helpers that scale a bitmap or crop it around its centre, plus GIF frame counting and
 * probing of image dimensions. The resize and crop methods recycle the input whenever a different
 * bitmap is returned, so callers must switch to the returned bitmap and stop using the one they
 * passed in. GIF counting parses a filesystem path directly, while any other path is treated as a
 * content URI and read fully into memory through decodeToByteArray first. setDimension reads only
 * the image bounds and stores them on the media item.
 */
package com.htc.opensense2.album.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib1.GIFImageParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils
{
    private static boolean useScaledResize = false;

    /**
     * Scales each axis on its own to exactly width by height, so the aspect ratio can change:
     * 200x100 resized to 100x100 uses ratios 0.5 and 1.0. Returns null for a null input.
     */
    public static Bitmap resize(Bitmap bitmap, int width, int height)
    {
        Bitmap result = null;
        if (bitmap != null)
        {
            Matrix matrix = new Matrix();
            int bitmapWidth = bitmap.getWidth(), bitmapHeight = bitmap.getHeight();
            float ratio = (float) width / (float) bitmapWidth;
            float ratioHeight = (float) height / (float) bitmapHeight;
            matrix.postScale(ratio, ratioHeight);
            int RETRY_COUNT = 0;
            // The counter rises before each attempt and the loop stops once it passes 3, so
            // createBitmap is tried at most four times on OutOfMemoryError.
            do
            {
                RETRY_COUNT++;
                try
                {
                    result = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
                }
                catch (OutOfMemoryError e)
                {
                    e.printStackTrace();
                }
            }
            while (result == null && RETRY_COUNT <= 3);

            // createBitmap may return the source itself, and that case must not be recycled. When
            // every attempt fails, the result is null and the source is still recycled.
            if (!bitmap.equals(result))
            {
                bitmap.recycle();
            }

        }
        return result;
    }

    /**
     * Takes the largest centred square: 300x200 gives minSide 200, x 50 and y 0. A square input is
     * returned unchanged.
     */
    public static Bitmap cropCenter(Bitmap src)
    {
        Bitmap result = null;
        if (src == null)
        {
            return result;
        }

        int width = src.getWidth();
        int height = src.getHeight();

        if (width == height)
        {
            return src;
        }

        int minSide = Math.min(width, height);
        int x = (width - minSide) / 2;
        int y = (height - minSide) / 2;

        try {
            result = Bitmap.createBitmap(src, x, y, minSide, minSide);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If cropping threw, the source is returned unrecycled.
        if (result != null && result != src)
            src.recycle();
        else
            result = src;

        return result;
    }

    /**
     * Returns null for a null bitmap or non-positive target sizes, and returns the bitmap as-is
     * when it already has the target size. A bitmap at least as large as the target in both
     * dimensions is cropped to exactly the target size around its centre.
     */
    public static Bitmap cropCenterByWidthHeight(Bitmap bmp, int width, int height)
    {
        if (null == bmp || width <= 0 || height <= 0) {
            return null;
        }

        int w = bmp.getWidth();
        int h = bmp.getHeight();
        if (w == width && h == height) {
            return bmp;
        }

        int cropW = width;
        int cropH = height;
        // When the bitmap is smaller in only one dimension, the largest centred region with the
        // target's aspect ratio is cropped. For example, 100x300 with a 200x200 target gives scale
        // 0.5, a 100x100 crop, x 0 and y 100.
        if (w < width || h < height) {
            float scale = Math.min((float) width / (float) w, (float) height / (float) h);
            // A minimum ratio above 1 means the bitmap is smaller than the target in both
            // dimensions, so it is returned uncropped.
            if (Float.compare(scale, 1.0f) > 0) {
                return bmp;
            }

            scale = Math.min((float) w / (float) width, (float) h / (float) height);
            cropW = (int) (width * scale);
            cropH = (int) (height * scale);
        }
        int x = (w - cropW) / 2;
        int y = (h - cropH) / 2;

        Bitmap result = null;
        try {
            result = Bitmap.createBitmap(bmp, x, y, cropW, cropH);
        } catch (Exception e) {
            Log.e("ImageUtils", "[cropCenterByWidthHeight] Create Bitmap failed.", e);
        }

        if (result != null && result != bmp) {
            bmp.recycle();
        } else {
            result = bmp;
        }
        return result;
    }

    /**
     * Reads the stream in 1 KB chunks until end of stream but does not close it, so the caller
     * keeps ownership. On a read error it logs and returns the bytes read so far, which may be
     * empty; only a null stream gives null.
     */
    public static byte[] decodeToByteArray(InputStream is)
    {
        if (is == null)
        {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bytesRead = -1;

        byte[] tempBuffer = new byte[1024];

        try
        {
            while ((bytesRead = is.read(tempBuffer)) != -1)
            {
                out.write(tempBuffer, 0, bytesRead);
            }
            out.close();
        }
        catch (Exception e)
        {
            Log.i("ImageUtils", e.toString());
        }
        return out.toByteArray();
    }

    /**
     * Returns 0 whenever parsing fails. The path must be non-null, and the parser is released in
     * every case.
     */
    public static int getGifFrameCount(final Context context, final String path)
    {
        int count = 0;
        GIFImageParser parser = null;
        try
        {
            parser = new GIFImageParser();
            // A leading slash is treated as a filesystem path; anything else is parsed as a
            // content URI.
            if (path.startsWith("/"))
            {
                try
                {
                    parser.setDataPath(path);
                    count = parser.frameCount();
                }
                catch (IllegalArgumentException e)
                {
                    Log.w("ImageUtils", "[getGifFrameCount] setDataPath " + e.getMessage());
                    count = 0;
                }
                catch (IllegalStateException e)
                {
                    Log.w("ImageUtils", "[getGifFrameCount] setDataPath " + e.getMessage());
                    count = 0;
                }
                catch (java.lang.OutOfMemoryError e)
                {
                    Log.w("ImageUtils", "[getGifFrameCount] setDataPath " + e.getMessage());
                    count = 0;
                }

            }
            else
            {
                try
                {
                    Uri uri = Uri.parse(path);
                    InputStream is = context.getContentResolver().openInputStream(uri);
                    byte[] datas;
                    try
                    {
                        datas = decodeToByteArray(is);
                    }
                    finally
                    {
                        if (is != null)
                        {
                            // The stream is closed only after its whole content has been copied
                            // into the byte array.
                            is.close();
                        }
                    }
                    if (datas != null)
                    {
                        parser.setRawData(datas);
                        count = parser.frameCount();
                    }

                }
                catch (Exception e)
                {
                    Log.w("ImageUtils", "[getGifFrameCount]" + e.getMessage(), e);
                    count = 0;
                }
                catch (java.lang.OutOfMemoryError e)
                {
                    Log.w("ImageUtils", "[getGifFrameCount]" + e.getMessage(), e);
                    count = 0;
                }
            }
        }
        finally
        {
            if (parser != null)
            {
                parser.release();
            }
        }
        return count;
    }

    /**
     * A null or non-GIF item gives 0 without opening anything.
     */
    public static int getGifFrameCount(final Context context, final GalleryMedia item)
    {
        int count = 0;
        if (item != null && item.isGif())
        {
            String path = item.getDataPath();
            count = getGifFrameCount(context, path);
        }
        return count;
    }

    /**
     * Cloud items are skipped. If the descriptor cannot be opened, the method returns without
     * storing anything.
     */
    public static final void setDimension(final Context context, final GalleryMedia item)
    {
        if (context != null && item != null)
        {
            if(item.isCloud())
            {
                return;
            }

            ParcelFileDescriptor mInput = null;
            int width = -1;
            int height = -1;
            try
            {
                Uri imageUri = item.getUri();
                mInput = context.getContentResolver().openFileDescriptor(imageUri, "r");
                if (mInput == null)
                {
                    return;
                }

                // Only read the image bounds, not the pixels
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(mInput.getFileDescriptor(), null, options);

                width = options.outWidth;
                height = options.outHeight;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (mInput != null)
                {
                    try
                    {
                        mInput.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            // Reached after an exception too, in which case -1 is stored for both width and
            // height. An undecodable stream also leaves -1 in the bounds fields.
            item.setDisplayImageDimension(width, height);
        }
    }
}
