/*
 * Extends IMediaData with abstract accessors for display dimensions, rotation, DRM, corruption and
 * token-expiry flags, content type, GIF playability, and cached and regular thumbnail URIs.
 */
package com.htc.opensense2.album.sunny;

import android.net.Uri;

import com.htc.sunny2.IMediaData;

public interface IMediaDataGallery extends IMediaData {
    public abstract void setDisplayImageDimension(int w, int h);
    public abstract boolean alreadyHasDisplayImageDimension();
    public abstract int getDegreesRotated();
    public abstract boolean isDrm();
    public abstract String getDisplayName();
    public abstract int getContentType();
    public abstract boolean isGifPlayable();
    public abstract Uri getCacheThumbnailUri();
    public abstract Uri getThumbnailUri();
    public abstract boolean isCorrupted();
    public abstract boolean isTokenExpired();
}
