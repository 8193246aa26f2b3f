/*
 * Wraps an HtcZoeExtractor to read the photos and integer metadata stored in a Zoe MP4 file, and
 * to copy or compress that file's video through ExtractVideo. It also has static helpers that turn
 * a Zoe .mp4 path into its sibling cover .jpg path. An instance must be built, given one source
 * with setDataSource, queried, and finally released. A successful setDataSource sets the flag that
 * every instance query checks, and records the path that video saving reads back. The ZJPG data
 * information is fetched once and then shared by the count, offset and length queries. Failures
 * are logged and reported as 0, -1, null or false instead of being thrown.
 */
package com.htc.album.helper;

import android.os.SystemClock;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib1.htcmp4parser.utils.ExtractVideo;
import com.htc.lib1.media.zoe.HtcZoeExtractor;
import com.htc.lib1.media.zoe.IHtcData;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Instance fields change without any locking, so one instance should not be driven from several
 * threads at once unless the caller serializes access.
 */
public class ZoeInfoRetriever {
    /**
     * Only the setDataSource timing log reads this flag.
     */
    private static final boolean DEBUG = Constants.DEBUG;
    /**
     * Set to null by release(), and every instance query checks it before use.
     */
    private HtcZoeExtractor mRetriever;
    /**
     * Becomes true only after setDataSource succeeds, and goes back to false only in release(), so
     * a second source can never replace the first.
     */
    private boolean mIsDataSourceSet;
    /**
     * Lazily cached result of extractHtcDataInformation("ZJPG"), filled by whichever of
     * getPhotoCount, getBufferOffsetByPhotoIndex or getBufferLengthByPhotoIndex runs first.
     */
    private IHtcData mData;
    /**
     * doSaveZoeVideoPart opens this file again with plain streams rather than going through the
     * extractor.
     */
    private String mZoeMP4Path;

    /**
     * Picks the ExtractVideo routine in doSaveZoeVideoPart: EXTRACT calls extractPureMP4 and
     * COMPRESS calls compressZOE.
     */
    private enum SAVE_ZOE_VIDEO_MODE {
        EXTRACT,
        COMPRESS,
    }

    public ZoeInfoRetriever() {
        mRetriever = null;
        mIsDataSourceSet = false;
        mData = null;
        mZoeMP4Path = null;
        // The extractor is created eagerly, so a new instance passes the null-retriever checks
        // until release() is called.
        mRetriever = new HtcZoeExtractor();
    }

    /**
     * After this runs, setDataSource finds a null retriever and returns false, so a released
     * instance cannot be given a new source.
     */
    public void release() {
        if (mRetriever != null) {
            mRetriever.release();
            mRetriever = null;
        }

        mData = null;
        mIsDataSourceSet = false;
        mZoeMP4Path = null;
    }

    /**
     * Returns true only when the extractor accepts the path, and false if the instance was
     * released or already has a source.
     */
    public boolean setDataSource(final String path) {
        boolean result = false;
        if (mRetriever == null) {
            Log.w("ZoeInfoRetriever", "[setDataSource]null retriever");
        } else if (mIsDataSourceSet) {
            Log.w("ZoeInfoRetriever", "[setDataSource]already set data source");
        } else {
            try {
                final long setDataSourceBegin = SystemClock.elapsedRealtime();
                mRetriever.setDataSource(path);
                final long setDataSourceEnd = SystemClock.elapsedRealtime();
                if (DEBUG) {
                    Log.d("ZoeInfoRetriever", "[setDataSource]took " + (setDataSourceEnd - setDataSourceBegin) + " ms.");
                }
                // The path is kept only once the extractor has accepted it, so a path that fails
                // here is never used for video saving.
                mZoeMP4Path = path;
            } catch (IllegalArgumentException e) {
                Log.w("ZoeInfoRetriever", "[setDataSource]IllegalArgumentException, path = " + path);
                return result;
            } catch (RuntimeException e) {
                Log.w("ZoeInfoRetriever", "[setDataSource]RuntimeException, path = " + path);
                return result;
            } catch (Exception e) {
                Log.w("ZoeInfoRetriever", "[setDataSource]Exception, path = " + path
                        + " error = " + e.toString());
                return result;
            }

            mIsDataSourceSet = true;
            result = true;
        }

        return result;
    }

    public int getPhotoCount() {
        int result = 0;
        if (!mIsDataSourceSet) {
            Log.w("ZoeInfoRetriever", "[getPhotoCount]Data source is not set or was set failed.");
        } else {
            // Reuses the cached data information, and only asks the extractor for ZJPG when
            // nothing is cached yet. A null answer stays uncached, so the next call asks again.
            if (mData != null) {
                result = mData.getCounts();
            } else if (mRetriever != null) {
                mData = mRetriever.extractHtcDataInformation("ZJPG");
                if (mData != null) {
                    result = mData.getCounts();
                } else {
                    Log.w("ZoeInfoRetriever", "[getPhotoCount]null data");
                }
            } else {
                Log.w("ZoeInfoRetriever", "[getPhotoCount]null retriever");
            }
        }

        return result;
    }

    public int getCoverIndex() {
        // -1 marks "no cover index", returned when the source is unset or the retriever was
        // released.
        int result = -1;
        if (!mIsDataSourceSet) {
            Log.w("ZoeInfoRetriever", "[getCoverIndex]Data source is not set or was set failed.");
        } else {
            if (mRetriever != null) {
                result = mRetriever.extractHtcMetadataAsInt("ZCVR");
            } else {
                Log.w("ZoeInfoRetriever", "[getCoverIndex]null retriever");
            }
        }

        return result;
    }

    public InputStream getInputStreamByPhotoIndex(final int position) {
        InputStream result = null;
        if (!mIsDataSourceSet) {
            Log.w("ZoeInfoRetriever", "[getInputStreamByPhotoIndex]Data source is not set or was set failed.");
        } else {
            if (mRetriever != null) {
                // Returns null without calling the extractor when the source is unset or the
                // retriever was released. The index goes to the extractor unchecked.
                result = mRetriever.extractHtcDataByIndex("ZJPG", position);
            } else {
                Log.w("ZoeInfoRetriever", "[getInputStreamByPhotoIndex]null retriever");
            }
        }

        return result;
    }

    public int getPhotoWidth() {
        // -1 is returned when no source is set or the retriever is gone, otherwise the ZPTW value
        // from the extractor.
        int result = -1;
        if (!mIsDataSourceSet) {
            Log.w("ZoeInfoRetriever", "[getPhotoWidth]Data source is not set or was set failed.");
        } else {
            if (mRetriever != null) {
                result = mRetriever
                        .extractHtcMetadataAsInt("ZPTW");
            } else {
                Log.w("ZoeInfoRetriever", "[getPhotoWidth]null retriever");
            }
        }

        return result;
    }

    public int getPhotoHeight() {
        // Same flow as getPhotoWidth, but reading the ZPTH value.
        int result = -1;
        if (!mIsDataSourceSet) {
            Log.w("ZoeInfoRetriever", "[getPhotoHeight]Data source is not set or was set failed.");
        } else {
            if (mRetriever != null) {
                result = mRetriever
                        .extractHtcMetadataAsInt("ZPTH");
            } else {
                Log.w("ZoeInfoRetriever", "[getPhotoHeight]null retriever");
            }
        }

        return result;
    }

    /**
     * The offset is returned as a long and the length as an int, and the index goes to IHtcData
     * unchecked. The method declares IndexOutOfBoundsException for indexes out of range, and
     * returns -1 if no data information can be obtained.
     */
    public long getBufferOffsetByPhotoIndex(final int index) throws IndexOutOfBoundsException {
        long result = -1;
        if (!mIsDataSourceSet) {
            Log.w("ZoeInfoRetriever", "[getBufferOffsetByPhotoIndex]Data source is not set or was set failed.");
        } else {
            if (mData != null) {
                result = mData.getOffset(index);
            } else if (mRetriever != null) {
                mData = mRetriever.extractHtcDataInformation("ZJPG");
                if (mData != null) {
                    result = mData.getOffset(index);
                } else {
                    Log.w("ZoeInfoRetriever", "[getBufferOffsetByPhotoIndex]null data");
                }
            } else {
                Log.w("ZoeInfoRetriever", "[getBufferOffsetByPhotoIndex]null retriever");
            }
        }

        return result;
    }

    /**
     * Shares the lazy mData fill with getPhotoCount and getBufferOffsetByPhotoIndex, so calling
     * any one of them first caches the data for the other two.
     */
    public int getBufferLengthByPhotoIndex(final int index) throws IndexOutOfBoundsException {
        int result = -1;
        if (!mIsDataSourceSet) {
            Log.w("ZoeInfoRetriever", "[getBufferLengthByPhotoIndex]Data source is not set or was set failed.");
        } else {
            if (mData != null) {
                result = mData.getLength(index);
            } else if (mRetriever != null) {
                mData = mRetriever.extractHtcDataInformation("ZJPG");
                if (mData != null) {
                    result = mData.getLength(index);
                } else {
                    Log.w("ZoeInfoRetriever", "[getBufferLengthByPhotoIndex]null data");
                }
            } else {
                Log.w("ZoeInfoRetriever", "[getBufferLengthByPhotoIndex]null retriever");
            }
        }

        return result;
    }

    /**
     * Narrows without silent wraparound. For example, 42L returns 42, while 3000000000L is above
     * Integer.MAX_VALUE (2147483647) and throws IllegalArgumentException.
     */
    public static int safeLongToInt(final long longValue) throws IllegalArgumentException {
        if ((longValue < Integer.MIN_VALUE) || (longValue > Integer.MAX_VALUE)) {
            throw new IllegalArgumentException
                ("long " + longValue + " cannot be cast to int without changing its value. ");
        }
        return (int) longValue;
    }

    public boolean extractPhotoByPhotoIndex(final int index, final String path) {
        boolean result = false;
        if (!mIsDataSourceSet) {
            Log.w("ZoeInfoRetriever", "[extractPhotoByPhotoIndex]Data source is not set or was set failed.");
        } else {
            if (mRetriever != null) {
                FileOutputStream fos = null;
                try {
                    final File dstFile = new File(path);
                    // A directory target returns false before any file is created or opened.
                    if (dstFile.isDirectory()) {
                        Log.w("ZoeInfoRetriever", "[extractPhotoByPhotoIndex]is directory");
                        return result;
                    }

                    if (!dstFile.exists()) {
                        // The boolean from createNewFile is not checked, and FileOutputStream
                        // below will still create the file or truncate an existing one.
                        dstFile.createNewFile();
                    }
                    fos = new FileOutputStream(dstFile);

                    final FileDescriptor fd = fos.getFD();
                    // The extractor writes the indexed ZJPG entry straight into the descriptor,
                    // and its boolean becomes the result. An IOException leaves the result false.
                    result = mRetriever.extractHtcDataToFile("ZJPG", index, fd);
                } catch (IOException e) {
                    Log.w("ZoeInfoRetriever", "[extractPhotoByPhotoIndex]IOException", e);
                } finally {
                    // The stream is closed in finally, so the descriptor is released whether the
                    // extraction succeeded, failed or threw.
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            Log.w("ZoeInfoRetriever", "[extractPhotoByPhotoIndex]IOException", e);
                        }
                    }
                }
            } else {
                Log.w("ZoeInfoRetriever", "[extractPhotoByPhotoIndex]null retriever");
            }
        }

        return result;
    }

    /**
     * Copies or compresses the source recorded by setDataSource into path. Returns true only when
     * ExtractVideo reports ERR_OK.
     */
    private boolean doSaveZoeVideoPart(final String path,
                                       final ExtractVideo.ProgressListener progressListener,
                                       final SAVE_ZOE_VIDEO_MODE mode) {
        boolean result = false;
        if (!mIsDataSourceSet) {
            Log.w("ZoeInfoRetriever", "[doSaveZoeVideoPart]Data source is not set or was set failed.");
        } else if (mZoeMP4Path == null) {
            Log.w("ZoeInfoRetriever", "[doSaveZoeVideoPart]null path");
        } else {
            final String srcPath = mZoeMP4Path;
            final File srcFile = new File(srcPath);
            // The source is checked again here because the file may have been removed or replaced
            // since setDataSource succeeded.
            if (!srcFile.exists()) {
                Log.w("ZoeInfoRetriever", "[doSaveZoeVideoPart]file not exist: " + srcPath);
                return result;
            }

            if (!srcFile.isFile()) {
                Log.w("ZoeInfoRetriever", "[doSaveZoeVideoPart]is not file: " + srcPath);
                return result;
            }
            final String dstPath = path;

            FileInputStream src = null;
            FileOutputStream dst = null;
            // Starting from ERR_UNKNOWN means an exception thrown before the routine returns falls
            // through to the failure branch below.
            com.htc.lib1.htcmp4parser.utils.ExtractVideo.ERR_CODE ret = com.htc.lib1.htcmp4parser.utils.ExtractVideo.ERR_CODE.ERR_UNKNOWN;
            try {
                src = new FileInputStream(srcPath);
                // Opening the destination truncates any existing file there, even if the
                // extraction later fails.
                dst = new FileOutputStream(dstPath);

                switch (mode) {
                    case EXTRACT:
                        ret = com.htc.lib1.htcmp4parser.utils.ExtractVideo
                                .extractPureMP4(src.getFD(), dst.getFD(), progressListener);
                        break;

                    case COMPRESS:
                        ret = com.htc.lib1.htcmp4parser.utils.ExtractVideo
                                .compressZOE(src.getFD(), dst.getFD(), progressListener);
                        break;

                    default:
                        Log.w("ZoeInfoRetriever", "[doSaveZoeVideoPart]unsupported mode: " + mode);
                        break;
                }
            } catch (InterruptedException e) {
                Log.w("ZoeInfoRetriever", "[doSaveZoeVideoPart]InterruptedException: ", e);
            } catch (IOException e) {
                Log.w("ZoeInfoRetriever", "[doSaveZoeVideoPart]IOException: ", e);
            } finally {
                // Both streams are closed separately, so a failure closing one still lets the
                // other close.
                if (src != null) {
                    try {
                        src.close();
                    } catch (IOException e) {
                        Log.w("ZoeInfoRetriever", "[doSaveZoeVideoPart]IOException: ", e);
                    }
                }

                if (dst != null) {
                    try {
                        dst.close();
                    } catch (IOException e) {
                        Log.w("ZoeInfoRetriever", "[doSaveZoeVideoPart]IOException: ", e);
                    }
                }
            }

            // Only ERR_OK sets the result. Every other code is logged as a warning with the mode
            // and returns false.
            switch (ret) {
                case ERR_OK:
                    Log.i("ZoeInfoRetriever", "[doSaveZoeVideoPart]" + mode + ", " + ret);
                    result = true;
                    break;

                case ERR_IOEXEPTION:
                case ERR_BAD_FORMAT:
                    Log.w("ZoeInfoRetriever", "[doSaveZoeVideoPart]" + mode + ", " + ret);
                    break;

                case ERR_UNKNOWN:
                default:
                    Log.w("ZoeInfoRetriever", "[doSaveZoeVideoPart]" + mode + ", " + ret);
                    break;
            }
        }

        return result;
    }

    public boolean compressZoe(final String path) {
        // Compresses without progress reporting, because the listener passed on is null.
        return doSaveZoeVideoPart(path, null, SAVE_ZOE_VIDEO_MODE.COMPRESS);
    }

    /**
     * Returns the cover path only when that file already exists on disk, and null when the path is
     * not a Zoe .mp4 or no cover file is present.
     */
    public static String getExistedZoeCoverImagePath(final String path) {
        String result = null;
        do {
            final String fPath = getZoeCoverImageFile(path);
            if (fPath == null) {
                break;
            }

            final File f = new File(fPath);
            if (f.exists()) {
                result = fPath;
                break;
            }
        } while (false);
        return result;
    }

    /**
     * Pure string mapping with no file access. For example, /x/clip.MP4 becomes /x/clip.jpg by
     * dropping the last four characters and appending .jpg.
     */
    public static String getZoeCoverImageFile(final String path) {
        String result = null;
        do {
            if (path == null) {
                break;
            }

            if (!isZoeV2Cover(path)) {
                break;
            }

            // Replace the ".mp4" suffix with ".jpg"
            final String prefix = path.substring(0, (path.length() - ".mp4".length()));

            result = prefix + ".jpg";
        } while (false);
        return result;
    }

    /**
     * The cheap endsWith("4") test runs before the lowercase copy, so most paths never allocate
     * one. For example, a.MP4 gives true, clip.m4 passes the first test but gives false, and an
     * empty or null path gives false.
     */
    public static boolean isZoeV2Cover(final String path) {
        boolean result = false;
        do {
            if (path == null) {
                break;
            }

            if (path.length() <= 0) {
                break;
            }

            if (path.endsWith("4")) {
                // Locale.US keeps the lowercasing stable whatever the device locale is, so the
                // suffix compare is always against plain ASCII.
                result = path.toLowerCase(Locale.US)
                    .endsWith(".mp4");
            }
        } while (false);
        return result;
    }
}
