/*
 * Adds a single integer accessor, getMediaQuality, to the gallery media data contract.
 */
package com.htc.opensense2.album.sunny;

public interface IMediaDataQualityRank extends IMediaDataGallery {
   public abstract int getMediaQuality();
}
