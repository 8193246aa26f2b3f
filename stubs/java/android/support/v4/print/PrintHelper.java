// Stand-in for support-v4's PrintHelper (not in support-v4 r7): prints a picture through the
// platform's PrintManager.
package android.support.v4.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PrintHelper {
    public static final int SCALE_MODE_FIT = 1;

    private final Context mContext;
    private int mScaleMode = 2; // fill the page, the support library's default

    public PrintHelper(Context context) {
        mContext = context;
    }

    public void setScaleMode(int scaleMode) {
        mScaleMode = scaleMode;
    }

    /**
     * The support library's PrintHelper loads the picture later, in the print adapter's layout
     * step, scaling it down as it does so. This stub instead decodes the whole picture here, on
     * the caller's thread, before the print job starts.
     */
    public void printBitmap(String jobName, Uri imageFile) throws FileNotFoundException {
        Bitmap bitmap;
        try (InputStream in = mContext.getContentResolver().openInputStream(imageFile)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        if (bitmap == null) throw new FileNotFoundException("cannot decode " + imageFile);
        printBitmap(jobName, bitmap);
    }

    private void printBitmap(final String jobName, final Bitmap bitmap) {
        PrintManager pm = (PrintManager) mContext.getSystemService(Context.PRINT_SERVICE);
        PrintAttributes.MediaSize size = bitmap.getWidth() > bitmap.getHeight()
                ? PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE : PrintAttributes.MediaSize.UNKNOWN_PORTRAIT;
        PrintAttributes attrs = new PrintAttributes.Builder().setMediaSize(size)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR).build();
        pm.print(jobName, new PrintDocumentAdapter() {
            private PrintAttributes mAttributes;

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                    CancellationSignal cancel, LayoutResultCallback callback, Bundle extras) {
                mAttributes = newAttributes;
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(jobName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO).setPageCount(1).build(),
                        !newAttributes.equals(oldAttributes));
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                    CancellationSignal cancel, WriteResultCallback callback) {
                PrintedPdfDocument pdf = new PrintedPdfDocument(mContext, mAttributes);
                try {
                    PdfDocument.Page page = pdf.startPage(1);
                    Canvas canvas = page.getCanvas();
                    RectF content = new RectF(page.getInfo().getContentRect());
                    float scaleX = content.width() / bitmap.getWidth(), scaleY = content.height() / bitmap.getHeight();
                    float scale = mScaleMode == SCALE_MODE_FIT ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);
                    matrix.postTranslate(content.left + (content.width() - bitmap.getWidth() * scale) / 2,
                            content.top + (content.height() - bitmap.getHeight() * scale) / 2);
                    canvas.clipRect(content);
                    canvas.drawBitmap(bitmap, matrix, null);
                    pdf.finishPage(page);
                    try (FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                        pdf.writeTo(out);
                    }
                    callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
                } catch (IOException e) {
                    callback.onWriteFailed(e.toString());
                } finally {
                    pdf.close();
                }
            }
        }, attrs);
    }
}
