// Stand-in for the vendor GIF parser: a small GIF87a/89a decoder (LZW, local/global colour tables,
// transparency, disposal, interlace) that gives frame count, durations, rects and composed frames.
package com.htc.lib1;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class GIFImageParser {
    private static class Frame {
        Rect rect;
        long duration;
        int dispose, transIndex = -1, dataPos;
        boolean interlace;
        int[] colors;
    }

    private byte[] mData;
    private int mPos, mWidth, mHeight;
    private int[] mGlobalColors;
    private ArrayList<Frame> mFrames;
    private int[] mCanvas, mPrevCanvas;
    private int mCanvasIndex = -1;

    public void setRawData(byte[] data) {
        if (data == null) throw new IllegalArgumentException("null data");
        parse(data);
    }

    public void setDataPath(String path) {
        if (path == null) throw new IllegalArgumentException("null path");
        try (InputStream in = new FileInputStream(path)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            parse(out.toByteArray());
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + path, e);
        }
    }

    public int frameCount() {
        return frames().size();
    }

    public long frameDurationAtIndex(int index) {
        return frames().get(index).duration;
    }

    public Rect frameRectAtIndex(int index) {
        return new Rect(frames().get(index).rect);
    }

    /** The whole picture as it shows at frame index (earlier frames composed underneath). */
    public synchronized Bitmap getFrame(int index) {
        ArrayList<Frame> frames = frames();
        if (index < 0 || index >= frames.size()) throw new IndexOutOfBoundsException("frame " + index);
        if (mCanvas == null || index <= mCanvasIndex) {
            mCanvas = new int[mWidth * mHeight];
            mCanvasIndex = -1;
        }
        while (mCanvasIndex < index) {
            if (mCanvasIndex >= 0) dispose(frames.get(mCanvasIndex));
            draw(frames.get(++mCanvasIndex));
        }
        return Bitmap.createBitmap(mCanvas, mWidth, mHeight, Bitmap.Config.ARGB_8888);
    }

    public synchronized void release() {
        mData = null;
        mFrames = null;
        mCanvas = mPrevCanvas = null;
        mCanvasIndex = -1;
    }

    private ArrayList<Frame> frames() {
        if (mFrames == null) throw new IllegalStateException("no data set");
        return mFrames;
    }

    private int u8() {
        return mData[mPos++] & 0xff;
    }

    private int u16() {
        return u8() | (u8() << 8);
    }

    private int[] colorTable(int size) {
        int[] colors = new int[size];
        for (int i = 0; i < size; i++) colors[i] = 0xff000000 | (u8() << 16) | (u8() << 8) | u8();
        return colors;
    }

    private void skipBlocks() {
        for (int n; (n = u8()) != 0; ) mPos += n;
    }

    private synchronized void parse(byte[] data) {
        release();
        mData = data;
        mPos = 0;
        ArrayList<Frame> frames = new ArrayList<Frame>();
        try {
            if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
                throw new IllegalArgumentException("not a GIF");
            }
            mPos = 6;
            mWidth = u16();
            mHeight = u16();
            int flags = u8();
            mPos += 2;
            mGlobalColors = (flags & 0x80) != 0 ? colorTable(2 << (flags & 7)) : null;
            long delay = 0;
            int dispose = 0, trans = -1;
            for (boolean done = false; !done && mPos < data.length; ) {
                switch (u8()) {
                    case 0x21:
                        if (u8() == 0xf9) {
                            mPos++;
                            int f = u8();
                            delay = u16() * 10L;
                            int t = u8();
                            dispose = (f >> 2) & 7;
                            trans = (f & 1) != 0 ? t : -1;
                        }
                        skipBlocks();
                        break;
                    case 0x2c: {
                        Frame fr = new Frame();
                        int x = u16(), y = u16(), w = u16(), h = u16(), f = u8();
                        fr.rect = new Rect(x, y, x + w, y + h);
                        fr.interlace = (f & 0x40) != 0;
                        fr.colors = (f & 0x80) != 0 ? colorTable(2 << (f & 7)) : mGlobalColors;
                        fr.duration = delay;
                        fr.dispose = dispose;
                        fr.transIndex = trans;
                        fr.dataPos = mPos;
                        mPos++;
                        skipBlocks();
                        frames.add(fr);
                        delay = 0;
                        dispose = 0;
                        trans = -1;
                        break;
                    }
                    default:
                        done = true;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // truncated file: keep the frames read so far
        }
        if (frames.isEmpty() || mWidth <= 0 || mHeight <= 0) {
            mData = null;
            throw new IllegalArgumentException("no GIF frame");
        }
        mFrames = frames;
    }

    private void dispose(Frame fr) {
        if (fr.dispose == 2) {
            Rect r = fr.rect;
            for (int y = Math.max(r.top, 0); y < Math.min(r.bottom, mHeight); y++) {
                Arrays.fill(mCanvas, y * mWidth + Math.max(r.left, 0), y * mWidth + Math.min(r.right, mWidth), 0);
            }
        } else if (fr.dispose == 3 && mPrevCanvas != null) {
            System.arraycopy(mPrevCanvas, 0, mCanvas, 0, mCanvas.length);
        }
    }

    private void draw(Frame fr) {
        if (fr.dispose == 3) mPrevCanvas = mCanvas.clone();
        int w = fr.rect.width(), h = fr.rect.height();
        byte[] pixels = decodeLzw(fr.dataPos, w * h);
        int[] colors = fr.colors;
        int pass = 0, step = fr.interlace ? 8 : 1, row = 0;
        for (int i = 0; i < h; i++) {
            int y = fr.rect.top + row;
            if (y >= 0 && y < mHeight && colors != null) {
                for (int j = 0; j < w; j++) {
                    int x = fr.rect.left + j, c = pixels[i * w + j] & 0xff;
                    if (x >= 0 && x < mWidth && c != fr.transIndex && c < colors.length) {
                        mCanvas[y * mWidth + x] = colors[c];
                    }
                }
            }
            row += step;
            while (fr.interlace && row >= h && pass < 3) {
                pass++;
                row = pass == 1 ? 4 : pass == 2 ? 2 : 1;
                step = pass == 1 ? 8 : pass == 2 ? 4 : 2;
            }
        }
    }

    private byte[] decodeLzw(int pos, int count) {
        byte[] data = mData, out = new byte[count];
        int minSize = data[pos++] & 0xff, clear = 1 << minSize, end = clear + 1;
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096], stack = new byte[4097];
        for (int i = 0; i < clear; i++) suffix[i] = (byte) i;
        int codeSize = minSize + 1, avail = clear + 2, old = -1, first = 0;
        int bits = 0, datum = 0, blockLeft = 0, n = 0;
        while (n < count) {
            while (bits < codeSize) {
                if (blockLeft == 0) {
                    if (pos >= data.length || (blockLeft = data[pos++] & 0xff) == 0) return out;
                }
                if (pos >= data.length) return out;
                datum |= (data[pos++] & 0xff) << bits;
                bits += 8;
                blockLeft--;
            }
            int code = datum & ((1 << codeSize) - 1);
            datum >>= codeSize;
            bits -= codeSize;
            if (code == clear) {
                codeSize = minSize + 1;
                avail = clear + 2;
                old = -1;
                continue;
            }
            if (code == end) break;
            if (old == -1) {
                out[n++] = suffix[code];
                old = first = code;
                continue;
            }
            int in = code, top = 0;
            if (code >= avail) {
                stack[top++] = (byte) first;
                code = old;
            }
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xff;
            stack[top++] = (byte) first;
            if (avail < 4096) {
                prefix[avail] = (short) old;
                suffix[avail] = (byte) first;
                if (++avail == (1 << codeSize) && codeSize < 12) codeSize++;
            }
            old = in;
            while (top > 0 && n < count) out[n++] = stack[--top];
        }
        return out;
    }
}
