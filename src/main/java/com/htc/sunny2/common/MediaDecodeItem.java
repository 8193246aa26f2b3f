/*
 * Abstract CacheItem that MediaDecoderManager's decoder thread decodes; getPosistion supplies the
 * position its visible-range check uses.
 */
package com.htc.sunny2.common;

public abstract class MediaDecodeItem extends CacheItem {
    public MediaDecodeItem(IOTYPE ioType, int cacheSet, String filePath, long modifyTime, int fileSize, int position) {
        super(ioType, cacheSet, filePath, modifyTime, fileSize, position);
    }

    public int getPosistion() {
        return mPosition;
    }

    public abstract void decode();
}
