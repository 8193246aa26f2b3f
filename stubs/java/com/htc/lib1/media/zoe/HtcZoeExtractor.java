// Stand-in for the vendor Zoe extractor: walks the MP4 box tree of the file (moov, trak, mdia, minf,
// udta and the _htc/dtah containers that the project's own mp4TagParser walks) and serves the boxes
// named by the asked key: data items (e.g. "ZJPG" stills) and metadata values (e.g. "HMTT", "KLOC").
package com.htc.lib1.media.zoe;

import java.io.ByteArrayInputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

public class HtcZoeExtractor {
    private static final String CONTAINERS = " moov trak mdia minf udta _htc dtah ";
    private RandomAccessFile mFile;
    private final HashMap<String, ArrayList<long[]>> mBoxes = new HashMap<String, ArrayList<long[]>>();

    public void setDataSource(String path) throws IOException {
        if (path == null) throw new IllegalArgumentException("null path");
        release();
        mFile = new RandomAccessFile(path, "r");
        walk(0, mFile.length());
    }

    private void walk(long pos, long end) throws IOException {
        while (pos + 8 <= end) {
            mFile.seek(pos);
            long size = mFile.readInt() & 0xffffffffL;
            byte[] type = new byte[4];
            mFile.readFully(type);
            int header = 8;
            if (size == 1) {
                size = mFile.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < header || pos + size > end) break;
            String name = new String(type, StandardCharsets.ISO_8859_1);
            if (CONTAINERS.contains(" " + name + " ")) {
                walk(pos + header, pos + size);
            } else {
                ArrayList<long[]> list = mBoxes.get(name);
                if (list == null) mBoxes.put(name, list = new ArrayList<long[]>());
                list.add(new long[] {pos + header, size - header});
            }
            pos += size;
        }
    }

    public IHtcData extractHtcDataInformation(String key) {
        final ArrayList<long[]> list = mBoxes.get(key);
        if (list == null) return null;
        return new IHtcData() {
            public int getCounts() {
                return list.size();
            }

            public long getOffset(int index) {
                return list.get(index)[0];
            }

            public int getLength(int index) {
                return (int) list.get(index)[1];
            }
        };
    }

    private byte[] read(String key, int index) {
        ArrayList<long[]> list = mBoxes.get(key);
        if (mFile == null || list == null || index < 0 || index >= list.size()) return null;
        try {
            byte[] data = new byte[(int) list.get(index)[1]];
            mFile.seek(list.get(index)[0]);
            mFile.readFully(data);
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    public InputStream extractHtcDataByIndex(String key, int index) {
        byte[] data = read(key, index);
        return data == null ? null : new ByteArrayInputStream(data);
    }

    public boolean extractHtcDataToFile(String key, int index, FileDescriptor fd) {
        byte[] data = read(key, index);
        if (data == null) return false;
        try {
            new FileOutputStream(fd).write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public String extractHtcMetadataAsString(String key) {
        byte[] data = read(key, 0);
        return data == null ? null : new String(data, StandardCharsets.UTF_8).replace("\0", "").trim();
    }

    /** A 4-byte value is a big-endian int, a longer one a decimal string; -1 when absent or unreadable. */
    public int extractHtcMetadataAsInt(String key) {
        byte[] data = read(key, 0);
        if (data == null) return -1;
        if (data.length == 4) {
            return ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff);
        }
        try {
            return Integer.parseInt(extractHtcMetadataAsString(key));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Zoe stills without a video track. */
    public boolean isSemiVideo() {
        return mBoxes.containsKey("ZJPG") && !mBoxes.containsKey("vmhd");
    }

    public void release() {
        mBoxes.clear();
        if (mFile != null) {
            try {
                mFile.close();
            } catch (IOException ignored) {
            }
            mFile = null;
        }
    }
}
