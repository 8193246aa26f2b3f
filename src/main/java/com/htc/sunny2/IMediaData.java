/*
 * Describes one media item for display: its timestamps, MIME type, ways to reach the display image
 * (URI, identifier, path, stream or descriptor), its width and height, size, decoder type and kind
 * flags.
 */
package com.htc.sunny2;

import android.os.ParcelFileDescriptor;

import java.io.InputStream;

public interface IMediaData {
    long getDateTaken();
    long getDateModified();

    String getMediaMimeType();

    String getDisplayImageUri();
    String getDisplayImageIdentifier();

    String getDisplayImageFilePath();
    InputStream getDisplayImageInputStream();
    ParcelFileDescriptor getDisplayImageParcelFileDescriptor();

    int getDisplayImageWidth();
    int getDisplayImageHeight();

    int getDecoderType();

    long getSize();
    boolean isCloud();
    boolean isZoe();
    boolean is3DMacro();
    boolean isPanoramaPlus();
    boolean isVideo();
}
