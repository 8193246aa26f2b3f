// Stand-in for the vendor GL panorama viewer: a plain View that shows the loaded picture fitted to its
// height, draws the indicator assets at their margins, and captures what it shows as a Bitmap.
package com.htc.lib1.panoviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.InputStream;

public class PanoSEGLSurfaceView extends View {
    public interface ViewerCallbackListener {
        void onCaptureFrameEnd(int errorCode, Bitmap frame);

        void onLoadFail(int errorCode);
    }

    private ViewerCallbackListener mListener;
    private Bitmap mBitmap;
    private Drawable[] mAssets = new Drawable[0];
    private int[][] mMargins = new int[0][];

    public PanoSEGLSurfaceView(Context context) {
        super(context);
    }

    public void setListener(ViewerCallbackListener listener) {
        mListener = listener;
    }

    /** A plain View has no surface of its own; the caller's secure window flag covers it. */
    public void setSecure(boolean secure) {
    }

    public void setAssets(Context context, int[] resIds) {
        mAssets = new Drawable[resIds.length];
        mMargins = new int[resIds.length][4];
        for (int i = 0; i < resIds.length; i++) mAssets[i] = context.getDrawable(resIds[i]).mutate();
        invalidate();
    }

    public void setAssetsMargin(int index, int left, int top, int right, int bottom) {
        if (index >= 0 && index < mMargins.length) mMargins[index] = new int[] {left, top, right, bottom};
        invalidate();
    }

    public void setAssetsOverlayColor(int r, int g, int b) {
        for (Drawable d : mAssets) if (d != null) d.setTint(Color.rgb(r, g, b));
        invalidate();
    }

    /** 0 when the picture was decoded. */
    public int loadFromFilePath(String path) {
        return path == null ? -1 : loadFromUri(getContext(), Uri.fromFile(new File(path)));
    }

    public int loadFromUri(Context context, Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (options.outWidth / options.inSampleSize > 4096) options.inSampleSize *= 2;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return show(BitmapFactory.decodeStream(in, null, options));
            }
        } catch (Exception e) {
            return -1;
        }
    }

    private int show(Bitmap bitmap) {
        if (bitmap == null) return -1;
        release();
        mBitmap = bitmap;
        invalidate();
        return 0;
    }

    public void onResume() {
        invalidate();
    }

    public void onPause() {
    }

    public void release() {
        if (mBitmap != null) mBitmap.recycle();
        mBitmap = null;
    }

    /** Captures the shown frame and reports it to the listener; 0 when a capture was started. */
    public int asyncCaptureFrame() {
        if (mBitmap == null || getWidth() <= 0 || getHeight() <= 0) return -1;
        final Bitmap frame = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        drawPicture(new Canvas(frame));
        post(new Runnable() {
            public void run() {
                if (mListener != null) mListener.onCaptureFrameEnd(0, frame);
            }
        });
        return 0;
    }

    private void drawPicture(Canvas canvas) {
        if (mBitmap == null || mBitmap.isRecycled()) return;
        int h = getHeight(), w = mBitmap.getWidth() * h / Math.max(1, mBitmap.getHeight());
        int left = (getWidth() - w) / 2;
        canvas.drawBitmap(mBitmap, null, new Rect(left, 0, left + w, h), null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawPicture(canvas);
        for (int i = 0; i < mAssets.length; i++) {
            Drawable d = mAssets[i];
            if (d == null) continue;
            int[] m = mMargins[i];
            d.setBounds(m[0], m[1], m[0] + d.getIntrinsicWidth(), m[1] + d.getIntrinsicHeight());
            d.draw(canvas);
        }
    }
}
