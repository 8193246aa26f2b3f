// Stand-in for the vendor EXIF reader: the platform's ExifInterface reads the descriptor.
package com.htc.lib1.media;

import android.media.ExifInterface;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;

public class HtcExifInterface {
    private final ExifInterface mExif;

    public HtcExifInterface(ParcelFileDescriptor pfd) throws IOException {
        this(pfd.getFileDescriptor());
    }

    public HtcExifInterface(FileDescriptor fd) throws IOException {
        mExif = new ExifInterface(fd);
    }

    public String getAttribute(String tag) {
        return mExif.getAttribute(tag);
    }

    public int getAttributeInt(String tag, int defaultValue) {
        return mExif.getAttributeInt(tag, defaultValue);
    }
}
