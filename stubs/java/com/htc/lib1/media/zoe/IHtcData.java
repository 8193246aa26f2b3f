// Stand-in for the vendor Zoe data table: where each stored item lies in the file.
package com.htc.lib1.media.zoe;

public interface IHtcData {
    int getCounts();

    long getOffset(int index);

    int getLength(int index);
}
