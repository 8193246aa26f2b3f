/*
 * Reads fixed-size numbers and strings through an 8-byte scratch buffer whose ByteBuffer view
 * decodes them in the current byte order. A short read throws EOFException rather than returning
 * partial data.
 */
package com.htc.mediamanager.utils;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** An input stream that reads numbers in a settable byte order (big-endian at first), as EXIF needs. */
public class CountedDataInputStream extends FilterInputStream {
    private final byte[] mByteArray = new byte[8];
    /**
     * Shares the array with readOrThrow, so each number is decoded from the bytes just read; the
     * instance is not for use from several threads.
     */
    private final ByteBuffer mByteBuffer = ByteBuffer.wrap(mByteArray);

    public CountedDataInputStream(InputStream in) {
        super(in);
        mByteBuffer.order(ByteOrder.BIG_ENDIAN);
    }

    /**
     * Affects all numbers read afterwards; EXIF data declares its order in its header.
     */
    public void setByteOrder(ByteOrder order) {
        mByteBuffer.order(order);
    }

    /**
     * Loops because read may return fewer bytes than asked.
     */
    private void readOrThrow(byte[] b, int length) throws IOException {
        int off = 0;
        while (off < length) {
            int r = read(b, off, length - off);
            if (r < 0) {
                throw new EOFException();
            }
            off += r;
        }
    }

    public short readShort() throws IOException {
        readOrThrow(mByteArray, 2);
        // rewind resets the position to 0, so each read decodes from the start of the array.
        mByteBuffer.rewind();
        // Bytes 0x12 0x34 give 0x1234 in big-endian and 0x3412 in little-endian.
        return mByteBuffer.getShort();
    }

    public int readUnsignedShort() throws IOException {
        // The mask turns the sign-extended value into 0..65535: 0xFFFF reads as -1 as a short and
        // 65535 here.
        return readShort() & 0xffff;
    }

    public int readInt() throws IOException {
        readOrThrow(mByteArray, 4);
        mByteBuffer.rewind();
        return mByteBuffer.getInt();
    }

    public String readString(int length) throws IOException {
        // Length 0 gives an empty string; a negative length throws NegativeArraySizeException.
        byte[] bytes = new byte[length];
        readOrThrow(bytes, length);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
