/*
 * Adds no members and inherits the quality-rank and gallery media accessors unchanged.
 */
package com.htc.opensense2.album.sunny;

public interface IMediaDataDLNA extends IMediaDataQualityRank {
}
