package com.htc.sunny2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Sunny;

/**
 * A wrapped class to A Bitmap that can be applied to SunnyTech.
 */
public class SBitmap {
    /**
     * Zero means no native bitmap; isRecycled() tests exactly this, and recycle() sets it back to
     * 0 after destroying.
     */
    private int mBmpId = 0;
    private int mBmpWidth = 0;
    private int mBmpHeight = 0;

    /**
     * While mCloned is set, recycle() only records the request in mNeedRecycle; releaseClone()
     * carries it out later.
     */
    private boolean mCloned=false;
    private boolean mNeedRecycle=false;


    /**
     * Create SBitmap object.
     * @param bmp A Bitmap object
     * @param nBmpId The A Bitmap's id
     *
     */
    private SBitmap(final Bitmap bmp, final int nBmpId) {
        this.mBmpId = nBmpId;
        this.mBmpWidth = bmp.getWidth();
        this.mBmpHeight = bmp.getHeight();
    }

    /**
     * Draw the view into a bitmap and convert it to an SBitmap.
     *
     * @param view The view to clone from.
     *
     * @return SBitmap
     */
    public static SBitmap createBitmap(View view){
        // The view must already be laid out: Bitmap.createBitmap throws IllegalArgumentException
        // when the width or height is 0.
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        view.draw(c);
        SBitmap sbmp = createBitmap(bmp);
        // The temporary bitmap is recycled as soon as the SBitmap exists; the SBitmap keeps only
        // the native handle and the size read earlier.
        bmp.recycle();
        return sbmp;
    }

    public static SBitmap createBitmap(Bitmap bmp){
        // A null input gives null; the full bitmap size is used, with no transparent border.
        return (null == bmp) ? null : createBitmap(bmp, bmp.getWidth(), bmp.getHeight(), 0);
    }

    public static SBitmap createBitmap(Bitmap bmp, int transparentBorders){
        return (null == bmp) ? null : createBitmap(bmp, bmp.getWidth(), bmp.getHeight(), transparentBorders);
    }

    /**
     * Returns null if bmp is null or recycled, has zero width or height, or the native handle is
     * 0. A failed Bitmap_Set is only logged, and the SBitmap is still returned.
     */
    public static SBitmap createBitmap(Bitmap bmp, int nMaxWidth, int nMaxHeight, int transparentBorders) {
        SBitmap bitmap = null;
        if (null != bmp && true != bmp.isRecycled()) {
            if (null != SunnyEnvironment.instance() && bmp.getWidth() > 0 && bmp.getHeight() > 0) {
                int bitmapHandler = Sunny.CreateBitmap(SunnyEnvironment.instance().getHandler());
                if (0 != bitmapHandler) {

                    if (0 == transparentBorders) {
                        boolean ret = Sunny.Bitmap_Set(bitmapHandler, bmp);
                        if (false == ret) {
                            Log.e("SBitmap", "Can't transform Bitmap to SBitmap: ret=" + ret);
                        }
                    } else {
                        // The converted bitmap keeps the source size; only the border differs.
                        int nNewWidth = bmp.getWidth();
                        int nNewHeight = bmp.getHeight();

                        Sunny.Bitmap_SetAndConvert(bitmapHandler, bmp,
                                152913, nNewWidth, nNewHeight, transparentBorders);

                    }
                    // The width and height are read from bmp now, so recycling bmp afterwards does
                    // not change getWidth() or getHeight().
                    bitmap = new SBitmap(bmp, bitmapHandler);
                }
            }
        }
        return bitmap;
    }

    /**
     * Create SBitmap object, it can create SBitmap to drawable object
     * such as ColorDrawable, InsetDrawable.
     * @param drawable Drawable object to convert
     * @param nWidth The drawable's width
     * @param nHeight The drawable's height
     *
     */

    public static SBitmap    createBitmap(Drawable drawable, int nWidth, int nHeight) {
        SBitmap bitmap=null;
        if(null==drawable){
            bitmap=null;
        }else{

            Bitmap.Config config=Bitmap.Config.ARGB_8888;
            Bitmap bitmapDrawable;
            // A ColorDrawable always becomes a 1x1 bitmap whatever nWidth and nHeight are, so the
            // result reports width 1 and height 1.
            if(drawable instanceof ColorDrawable){
                bitmapDrawable=Bitmap.createBitmap(1,  1, config);
                Canvas tempCanvas=new Canvas(bitmapDrawable);
                tempCanvas.drawColor(((ColorDrawable)drawable).getColor());
            }else{
                // This changes the caller's drawable bounds. nWidth and nHeight must be positive
                // or Bitmap.createBitmap throws.
                drawable.setBounds(0, 0, nWidth, nHeight);
                bitmapDrawable = Bitmap.createBitmap(nWidth, nHeight, config);
                Canvas tempCanvas=new Canvas(bitmapDrawable);
                drawable.draw(tempCanvas);
            }
            // May be null, as in createBitmap(Bitmap); the temporary bitmap is recycled either
            // way.
            bitmap = createBitmap(bitmapDrawable);
            bitmapDrawable.recycle();
        }
        return  bitmap;

    }

    /**
     * Get width of A Bitmap object off the java heap.
     *
     * @return The width of the A Bitmap
     */
    public final int getWidth() {
        return   (this.mBmpWidth);
    }

    /**
     * Get height of A Bitmap object off the java heap.
     *
     * @return The height of the A Bitmap
     */
    public final int getHeight() {
        return   (this.mBmpHeight);
    }

    /**
     * Get the A Bitmap in the sunny. The id is return by sunny.
     *
     * @return The A Bitmap id in sunny
     */
    public final int getBmpId() {
        return  (this.mBmpId);
    }

    /**
     * Free the bitmap object off the java heap; deferred while it is cloned.
     */
    public void recycle() {
        synchronized (this){
            if(mCloned){
               mNeedRecycle=true;
            }else{
                // A second call does nothing, because the id is already 0.
                if (true != isRecycled()) {
                    Sunny.DestroyBitmap(
                            mBmpId);
                    mBmpId = 0;
                }
            }
        }
    }

    /**
     * Judge whether the The A Bitmap was recycled.
     *
     * @return true is destroyed. otherwise is alive.
     */
    public final boolean isRecycled() {
        synchronized (this){
            return (mBmpId == 0);
        }
    }

    /**
     * Message keeps the information about sunny Bitmap.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(32);
        sb.append("Id:" + this.mBmpId);
        sb.append(" w:" + this.mBmpWidth);
        sb.append(" h:" + this.mBmpHeight);
        sb.append(" isRecycled:" + isRecycled());
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Returns this same object, not a copy. It marks the object shared so that recycle() calls are
     * deferred until releaseClone().
     */
    SBitmap cloneSBitmap(){
        synchronized (this){
            mCloned=true;
            return this;
        }
    }

    void releaseClone(){
        synchronized (this) {
            // The flag is cleared before the nested recycle() so that call destroys the bitmap
            // instead of deferring again. The lock is reentrant.
            mCloned = false;
            if (mNeedRecycle) {
                recycle();
            }
        }
    }
}
