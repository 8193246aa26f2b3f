// Stand-in for the vendor panorama metadata reader: reads the JPEG's XMP segments and reports a
// panorama when they use the Google photo-sphere namespace (as the project's jpgTagParser does).
package com.htc.lib1.panoviewer;

import android.content.Context;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataRetriever {
    private boolean mIsPanorama;

    /** 0 when the JPEG was read. */
    public int setDataSource(Context context, Uri uri) {
        mIsPanorama = false;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            DataInputStream data = new DataInputStream(in);
            if (data.readUnsignedShort() != 0xFFD8) return -1;
            while (true) {
                int marker = data.readUnsignedShort();
                if (marker == 0xFFDA || marker == 0xFFD9 || (marker & 0xFF00) != 0xFF00) break;
                byte[] segment = new byte[data.readUnsignedShort() - 2];
                data.readFully(segment);
                if (marker == 0xFFE1 && new String(segment, "ISO-8859-1").contains("http://ns.google.com/photos/1.0/panorama/")) {
                    mIsPanorama = true;
                    break;
                }
            }
            return 0;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    public boolean extractMetaDataAsBoolean(String key) {
        return "ISPANORAMA".equals(key) && mIsPanorama;
    }

    public void Release() {
        mIsPanorama = false;
    }
}
