/*
 * Wraps a native image library, loaded once when the class is loaded, behind a shared instance
 * that exposes decode, load, encode, crop, lossless rotate, EXIF and native bitmap operations.
 * Callers get the instance through sInstance and can call CheckVersion first to learn whether the
 * library loaded and whether its reported version reaches LIB_VERSION. The decode calls work on an
 * int returned by decodeBegin: setters configure it, decodeIterate is called repeatedly with a
 * millisecond budget, and decodeEnd delivers the result. decodeFile strings that sequence together
 * for a single file path.
 */
package com.htc.album.imagelib;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Every native method is an instance method, so the Java side holds no per-call state of its own
 * and all work goes through the one object that sInstance creates.
 */
public class ImageLib
{
    public static final String TAG = "ImageLib";

    /**
     * Status codes: zero means success and each kind of failure has its own negative value.
     */
    public static final int IMAGELIB_OK = 0;
    public static final int IMAGELIB_FAILED = -1;
    public static final int IMAGELIB_EMPTY_HANDLE = -2;
    public static final int IMAGELIB_INVALID_HANDLE = -3;
    public static final int IMAGELIB_INVALID_PARAMETER = -4;
    public static final int IMAGELIB_ALLOC_FAIL = -5;

    /**
     * Selectors for which half of a side-by-side stereo image to use: left, right, or both
     * together.
     */
    public static final int IMAGELIB_JPS_LEFT_PART = 1;
    public static final int IMAGELIB_JPS_RIGHT_PART = 2;
    public static final int IMAGELIB_JPS_SIDEBYSIDE = 3;

    /**
     * Kinds of multi-picture image, with 0 reserved for an unrecognised kind.
     */
    public static final int IMAGELIB_MPO_TYPE_UNKNOWN = 0;
    public static final int IMAGELIB_MPO_TYPE_PANORAMA = 1;
    public static final int IMAGELIB_MPO_TYPE_DISPARITY = 2;
    public static final int IMAGELIB_MPO_TYPE_MULTIANGLE = 3;

    /**
     * Scale modes; decodeFile passes its scaleType argument straight to setScaleType, so callers
     * choose one of these values.
     */
    public static final int IMAGELIB_SCALE_FOR_3D = 0;
    public static final int IMAGELIB_SCALE_FIT = 1;
    public static final int IMAGELIB_SCALE_FILL = 2;

    public static final int IMAGELIB_PREFER_5MB_SIZE = 0;
    public static final int IMAGELIB_PREFER_ORIGINAL_SIZE = -1;

    /**
     * Finish codes for the three kinds of work; the values are not in pipeline order, with decode
     * as 1, encode as 2 and load as 3.
     */
    public static final int IMAGELIB_LOAD_FINISH = 3;
    public static final int IMAGELIB_DECODE_FINISH = 1;
    public static final int IMAGELIB_ENCODE_FINISH = 2;

    /**
     * Indexes of the EXIF sections (the TIFF main directory, EXIF, interoperability, GPS and
     * thumbnail) that the tag ids below belong to.
     */
    public static final int EXIF_SECTION_TIFF = 0;
    public static final int EXIF_SECTION_EXIF = 1;
    public static final int EXIF_SECTION_INTEROPERABILITY= 2;
    public static final int EXIF_SECTION_GPS = 3;
    public static final int EXIF_SECTION_THUMBNAIL = 4;

    /**
     * Tag ids follow the standard TIFF/EXIF numbering, listed by group rather than sorted by
     * value; for example X_RESOLUTION (0x11A) comes after YCBCR_POSITIONING (0x213).
     */
    public static final int EXIF_TAG_IMAGE_WIDTH = 0x100;
    public static final int EXIF_TAG_IMAGE_HEIGHT = 0x101;
    public static final int EXIF_TAG_BITS_PER_SAMPLE = 0x102;
    public static final int EXIF_TAG_COMPRESSION = 0x103;
    public static final int EXIF_TAG_PHOTOMETRIC_INTERPRETATION = 0x106;
    public static final int EXIF_TAG_ORIENTATION = 0x112;
    public static final int EXIF_TAG_SAMPLES_PER_PIXEL = 0x115;
    public static final int EXIF_TAG_PLANAR_CONFIGURATION = 0x11C;
    public static final int EXIF_TAG_YCBCR_SUBSAMPLING = 0x212;
    public static final int EXIF_TAG_YCBCR_POSITIONING = 0x213;
    public static final int EXIF_TAG_X_RESOLUTION = 0x11A;
    public static final int EXIF_TAG_Y_RESOLUTION = 0x11B;
    public static final int EXIF_TAG_RESOLUTION_UNIT = 0x128;
    public static final int EXIF_TAG_STRIP_OFFSETS = 0x111;
    public static final int EXIF_TAG_ROWS_PER_STRIP = 0x116;
    public static final int EXIF_TAG_STRIP_BYTE_COUNTS = 0x117;
    public static final int EXIF_TAG_JPEG_INTERCHANGE_FORMAT = 0x201;
    public static final int EXIF_TAG_JPEG_INTERCHANGE_FORMAT_LENGTH = 0x202;
    public static final int EXIF_TAG_TRANSFER_FUNCTION = 0x12D;
    public static final int EXIF_TAG_WHITE_POINT = 0x13E;
    public static final int EXIF_TAG_PRIMARY_CHROMATICITIES = 0x13F;
    public static final int EXIF_TAG_YCBCR_COEFFICIENTS = 0x211;
    public static final int EXIF_TAG_REFERENCE_BLACK_WHITE = 0x214;
    public static final int EXIF_TAG_DATE_TIME = 0x132;
    public static final int EXIF_TAG_IMAGE_DESCRIPTION = 0x10E;
    public static final int EXIF_TAG_MAKE = 0x10F;
    public static final int EXIF_TAG_MODEL = 0x110;
    public static final int EXIF_TAG_SOFTWARE = 0x131;
    public static final int EXIF_TAG_ARTIST = 0x13B;
    public static final int EXIF_TAG_COPYRIGHT = 0x8298;
    public static final int EXIF_TAG_EXIF_IFD_POINTER = 0x8769;
    public static final int EXIF_TAG_GPS_INFO_IFD_POINTER = 0x8825;
    public static final int EXIF_TAG_EXPOSURE_TIME = 0x829A;
    public static final int EXIF_TAG_FNUMBER = 0x829D;
    public static final int EXIF_TAG_EXPOSURE_PROGRAM = 0x8822;
    public static final int EXIF_TAG_SPECTRAL_SENSITIVITY = 0x8824;
    public static final int EXIF_TAG_ISO_SPEED_RATINGS = 0x8827;
    public static final int EXIF_TAG_OECF = 0x8828;
    public static final int EXIF_TAG_EXIF_VERSION = 0x9000;
    public static final int EXIF_TAG_DATE_TIME_ORIGINAL = 0x9003;
    public static final int EXIF_TAG_DATE_TIME_DIGITIZED = 0x9004;
    public static final int EXIF_TAG_COMPONENTS_CONFIGURATION = 0x9101;
    public static final int EXIF_TAG_COMPRESSED_BITS_PER_PIXEL = 0x9102;
    public static final int EXIF_TAG_SHUTTER_SPEED_VALUE = 0x9201;
    public static final int EXIF_TAG_APERTURE_VALUE = 0x9202;
    public static final int EXIF_TAG_BRIGHTNESS_VALUE = 0x9203;
    public static final int EXIF_TAG_EXPOSURE_BIAS_VALUE = 0x9204;
    public static final int EXIF_TAG_MAX_APERTURE_VALUE = 0x9205;
    public static final int EXIF_TAG_SUBJECT_DISTANCE = 0x9206;
    public static final int EXIF_TAG_METERING_MODE = 0x9207;
    public static final int EXIF_TAG_LIGHT_SOURCE = 0x9208;
    public static final int EXIF_TAG_FLASH = 0x9209;
    public static final int EXIF_TAG_FOCAL_LENGTH = 0x920A;
    public static final int EXIF_TAG_SUBJECT_AREA = 0x9214;
    public static final int EXIF_TAG_MAKER_NOTE = 0x927C;
    public static final int EXIF_TAG_USER_COMMENT = 0x9286;
    public static final int EXIF_TAG_SUBSEC_TIME = 0x9290;
    public static final int EXIF_TAG_SUBSEC_TIME_ORIGINAL = 0x9291;
    public static final int EXIF_TAG_SUBSEC_TIME_DIGITIZED = 0x9292;
    public static final int EXIF_TAG_FLASHPIX_VERSION = 0xA000;
    public static final int EXIF_TAG_COLOR_SPACE = 0xA001;
    public static final int EXIF_TAG_PIXEL_XDIMENSION = 0xA002;
    public static final int EXIF_TAG_PIXEL_YDIMENSION = 0xA003;
    public static final int EXIF_TAG_RELATED_SOUND_FILE = 0xA004;
    public static final int EXIF_TAG_INTEROPERABILITY_IFD_POINTER = 0xA005;
    public static final int EXIF_TAG_FLASH_ENERGY = 0xA20B;
    public static final int EXIF_TAG_SPATIAL_FREQUENCY_RESPONSE = 0xA20C;
    public static final int EXIF_TAG_FOCAL_PLANE_XRESOLUTION = 0xA20E;
    public static final int EXIF_TAG_FOCAL_PLANE_YRESOLUTION = 0xA20F;
    public static final int EXIF_TAG_FOCAL_PLANE_RESOLUTION_UNIT = 0xA210;
    public static final int EXIF_TAG_SUBJECT_LOCATION = 0xA214;
    public static final int EXIF_TAG_EXPOSURE_INDEX = 0xA215;
    public static final int EXIF_TAG_SENSING_METHOD = 0xA217;
    public static final int EXIF_TAG_FILE_SOURCE = 0xA300;
    public static final int EXIF_TAG_SCENE_TYPE = 0xA301;
    public static final int EXIF_TAG_CFA_PATTERN = 0xA302;
    public static final int EXIF_TAG_CUSTOM_RENDERED = 0xA401;
    public static final int EXIF_TAG_EXPOSURE_MODE = 0xA402;
    public static final int EXIF_TAG_WHITE_BALANCE = 0xA403;
    public static final int EXIF_TAG_DIGITAL_ZOOM_RATIO = 0xA404;
    public static final int EXIF_TAG_FOCAL_LENGTH_IN35MMFILM = 0xA405;
    public static final int EXIF_TAG_SCENE_CAPTURE_TYPE = 0xA406;
    public static final int EXIF_TAG_GAIN_CONTROL = 0xA407;
    public static final int EXIF_TAG_CONTRAST = 0xA408;
    public static final int EXIF_TAG_SATURATION = 0xA409;
    public static final int EXIF_TAG_SHARPNESS = 0xA40A;
    public static final int EXIF_TAG_DEVICE_SETTING_DESCRIPTION = 0xA40B;
    public static final int EXIF_TAG_SUBJECT_DISTANCE_RANGE= 0xA40C;
    public static final int EXIF_TAG_IMAGE_UNIQUE_ID = 0xA420;

    /**
     * GPS tag ids are the small numbers of the GPS directory, 0 to 26, so they overlap ordinary
     * values and only have meaning together with the GPS section; GPS_LATITUDE is 2, which no
     * main-directory tag here uses.
     */
    public static final int EXIF_TAG_GPS_VERSION_ID = 0;
    public static final int EXIF_TAG_GPS_LATITUDE_REF = 1;
    public static final int EXIF_TAG_GPS_LATITUDE = 2;
    public static final int EXIF_TAG_GPS_LONGITUDE_REF = 3;
    public static final int EXIF_TAG_GPS_LONGITUDE = 4;
    public static final int EXIF_TAG_GPS_ALTITUDE_REF = 5;
    public static final int EXIF_TAG_GPS_ALTITUDE = 6;
    public static final int EXIF_TAG_GPS_TIME_STAMP = 7;
    public static final int EXIF_TAG_GPS_SATELLITES = 8;
    public static final int EXIF_TAG_GPS_STATUS = 9;
    public static final int EXIF_TAG_GPS_MEASURE_MODE = 10;
    public static final int EXIF_TAG_GPS_DOP = 11;
    public static final int EXIF_TAG_GPS_SPEED_REF = 12;
    public static final int EXIF_TAG_GPS_SPEED = 13;
    public static final int EXIF_TAG_GPS_TRACK_REF = 14;
    public static final int EXIF_TAG_GPS_TRACK = 15;
    public static final int EXIF_TAG_GPS_IMG_DIRECTION_REF = 16;
    public static final int EXIF_TAG_GPS_IMG_DIRECTION = 17;
    public static final int EXIF_TAG_GPS_MAP_DATUM = 18;
    public static final int EXIF_TAG_GPS_DEST_LATITUDE_REF = 19;
    public static final int EXIF_TAG_GPS_DEST_LATITUDE = 20;
    public static final int EXIF_TAG_GPS_DEST_LONGTITUDE_REF = 21;
    public static final int EXIF_TAG_GPS_DEST_LONGTITUDE = 22;
    public static final int EXIF_TAG_GPS_DEST_BEARING_REF = 23;
    public static final int EXIF_TAG_GPS_DEST_BEARING = 24;
    public static final int EXIF_TAG_GPS_DEST_DISTANCE_REF = 25;
    public static final int EXIF_TAG_GPS_DEST_DISTANCE = 26;

    /**
     * Has the same value, 1, as EXIF_TAG_GPS_LATITUDE_REF, so the interoperability section, not
     * the number, tells the two apart.
     */
    public static final int EXIF_TAG_INTEROPERATILITY_INDEX = 1;

    /**
     * Positive error codes from 1 to 31; they are not declared in numeric order, since
     * CONSTRUCTION_FAILED is 2 and MEMALLOC_FAILED is 1.
     */
    public static final int CERR_CONSTRUCTION_FAILED = 2;
    public static final int CERR_MEMALLOC_FAILED = 1;
    public static final int CERR_LIBRARY_LOAD_FAILED = 3;
    public static final int CERR_LIBRARY_UNLOAD_FAILED = 4;
    public static final int CERR_FILE_NOT_FOUND = 5;
    public static final int CERR_FILE_ACCESS_DENIED = 6;
    public static final int CERR_NOT_IMPLEMENTED = 7;
    public static final int CERR_ITEM_NOT_FOUND = 8;
    public static final int CERR_ILLEGAL_CALL = 9;
    public static final int CERR_DATA_CORRUPT = 10;
    public static final int CERR_IMAGE_CORRUPT = 11;
    public static final int CERR_INVALID_PARAMETER = 12;
    public static final int CERR_FILTER_CONNECTION_FAILED = 13;
    public static final int CERR_ILLEGAL_FILTER = 14;
    public static final int CERR_INVALID_FILTER_GRAPH = 15;
    public static final int CERR_TLS_FAILURE = 16;
    public static final int CERR_INTERNAL_ERROR = 17;
    public static final int CERR_MEMORY_OUT_OF_BOUNDS = 18;
    public static final int CERR_INCOMPATIBLE_IMAGE = 19;
    public static final int CERR_UNSUPPORTED_IMAGE = 20;
    public static final int CERR_FILE_READ_FAILED = 21;
    public static final int CERR_FILE_WRITE_FAILED = 22;
    public static final int CERR_FILE_REMOVE_FAILED = 23;
    public static final int CERR_FILE_SEEK_FAILED = 24;
    public static final int CERR_FILE_POS_FAILED = 25;
    public static final int CERR_INCOMPATIBLE_VERSION = 26;
    public static final int CERR_INCOMPLETE_IMAGE = 27;
    public static final int CERR_DIVISION_BY_ZERO = 28;
    public static final int CERR_OPERATION_FAILED = 29;
    public static final int CERR_INVALID_COLORMODE = 30;
    public static final int CERR_ABORT_TASK = 31;

    /**
     * Non-error outcomes sit outside the 1 to 31 range: -255 for OK, -254 for a finished task and
     * -1 for incomplete rendering. Because -1 is also IMAGELIB_FAILED, a raw int can only be read
     * correctly once you know which set of codes the call uses.
     */
    public static final int CERR_OK = -255;
    public static final int CERR_RENDER_INCOMPLETE = -1;
    public static final int CERR_TASK_COMPLETE = -254;

    /**
     * Results of CheckVersion: 0 when the native version is new enough and -1 when the library did
     * not load; any other value is the older version that the library reported.
     */
    public static final int CHECK_VERSION_SUPPORTED = 0;
    public static final int CHECK_VERSION_NOT_SUPPORTED = -1;

    /**
     * Guards the lazy creation of sImageLib, so concurrent first calls to sInstance end up sharing
     * a single object.
     */
    private static final Object LOCK = new Object();

    /**
     * Created on the first sInstance call and kept for the rest of the process.
     */
    private static ImageLib sImageLib = null;
    /**
     * Lowest native library version that CheckVersion reports as fully supported.
     */
    private static final int LIB_VERSION=1;
    /**
     * Starts true and is cleared only by the static initializer when loading fails. CheckVersion
     * reads it so that it does not call native methods that would throw UnsatisfiedLinkError.
     */
    private static boolean s_bLibraryLoaded = true;

    /**
     * Runs once, when the class is loaded. Load failures are logged and swallowed, so the class
     * stays usable for constants and CheckVersion, but native calls will fail.
     */
    static
    {
     try {
            System.loadLibrary("HMSGallery_imagelib");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG,"occur UnsatisfiedLinkError!!");
            s_bLibraryLoaded=false;
        } catch (Exception e) {
           Log.e(TAG,"LoadLibrary Exception!!");
           s_bLibraryLoaded=false;
        }
    }

    /**
     * Asks the native side for its version only when the library is loaded, and also has it print
     * its own version log. For example, a reported version of 2 is at least LIB_VERSION 1, so the
     * method returns 0; an unloaded library returns -1 without making any native call.
     */
    public static int CheckVersion() {
        int nResult = CHECK_VERSION_SUPPORTED;
        if (s_bLibraryLoaded) {
                int nVer = sInstance().getLibVersion();
                Log.d(TAG, "Library version: " + LIB_VERSION);
                sInstance().printLibVersion();
                // Hands back the lower version number itself instead of a fixed code, so the
                // caller can limit itself to the APIs of that version.
                if (nVer < LIB_VERSION) {
                    Log.w(TAG, "Only support to APIs of version " + nVer);
                    nResult = nVer;
                } else {
                    nResult = CHECK_VERSION_SUPPORTED;
                }
        } else {
            nResult = CHECK_VERSION_NOT_SUPPORTED;
        }

        return nResult;
    }

    /**
     * Each call takes LOCK; the first call creates the instance and every later call returns the
     * same object.
     */
    public static ImageLib sInstance() {
        synchronized (LOCK) {
            if(sImageLib == null) {
                sImageLib = new ImageLib();
            }
        }
        return sImageLib;
    }

    /**
     * Native entry points bound to the loaded library; calling any of them when s_bLibraryLoaded
     * is false throws UnsatisfiedLinkError.
     */
    public native int getError(int iHandle);
    public native int createNativeBitmap();
    public native void destroyNativeBitmap(int iHandle);

    /**
     * A decode session opens with decodeBegin, which returns an int; decodeFile treats 0 as
     * failure and passes any other value as iHandle to the calls that follow.
     */
    public native int decodeBegin();
    public native boolean decodeEnd(int iHandle, Bitmap bitmap);
    public native ByteBuffer decodeEndForByteBuffer(int iHandle);

    /**
     * msTime is a time budget in milliseconds for one step. decodeFile passes 2000 and keeps
     * calling while the result is 0.
     */
    public native int decodeIterate(int iHandle, long msTime);
    public native int setDecodedImageBufferRegionInFile(int iHandle, int x, int y, int cx);
    public native int getDecodeWidth(int iHandle);
    public native int getDecodeHeight(int iHandle);
    public native int setScaleType(int iHandle, int scaleType);

    public native int loadFDIterate(int iHandle, long msTime);
    public native int loadFilePathIterate(int iHandle, long msTime);
    public native int loadInputStreamIterate(int iHandle, long msTime);

    public native int getWidth(int iHandle);
    public native int getHeight(int iHandle);

    public native int loadFromBitmap(int iHandle, Bitmap bitmap);
    public native int loadFromFilePath(int iHandle, String filePath);
    public native int loadFromFileDescriptor(int iHandle, FileDescriptor fd, boolean bFilePathIsFine);
    public native int loadFromInputStream(int iHandle, InputStream inputStream, boolean bFilePathIsFine);
    public native int loadFromFilePathIteration(int iHandle, String filePath, boolean bFilePathIsFine);
    public native int setDegree(int iHandle, int iDegree);
    public native int setPreferSize(int iHandle, int iPreferWidth, int iPreferHeight);

    /**
     * The encode entry points take the source (a Bitmap, a raw ByteBuffer with its size and
     * format, or a native bitmap), a target path, and separate quality settings for the main image
     * and the gain map.
     */
    public native int encodeBegin(Bitmap bitmap, String filePath, int quality, int gainmapQuality, int metaData);
    public native int encodeBeginByByteBuffer(ByteBuffer byteBuffer, int width, int height, int format, String savePath, int quality, int gainmapQuality, int metaData);
    public native int encodeIterate(int iHandle, long msTime);
    public native int encodeEnd(int iHandle);

    public native int setLoadFromExifFirst(int iHandle, boolean bLoadFromExifFirst);
    public native boolean isLoadFromExif(int iHandle);

    public native boolean DoCropByFile(Bitmap bitmap, String filePath, Rect inRect, int targetSizeW, int targetSizeH);
    public native boolean DoCropByFD(Bitmap bitmap, FileDescriptor fd, Rect inRect, int targetSizeW, int targetSizeH);

    public native int getLibVersion();
    public native void printLibVersion();
    public native void printResourceLog();
    public native int modifyExifDataBegin(String filePath);
    public native int modifyExifDataEnd(int iHandle, String filePath);
    public native int readExifDataBegin(String filePath);
    public native int readExifDataEnd(int iHandle);
    public native int getExifTagInt(int iHandle, int item, int tag);
    public native String getExifTagString(int iHandle, int item, int tag);
    public native int setExifTagInt(int iHandle, int item, int tag, int value);

    public native int setBitmapColorDepth(int iHandle, int bitPerPixel);
    public native int freeByteBuffer(ByteBuffer byteBuffer);
    public native int encodeBeginByNativeBitmap(int nativeBitmap, boolean bTwoCopies, String filePath, int quality, int gainmapQuality, int metaData);
    public native int decodeEndForNativeBitmap(int iHandle, int nativeBitmap);
    public native int getNativeBitmapWidth(int nativeBitmap);
    public native int getNativeBitmapHeight(int nativeBitmap);
    public native void swapNativeBitmap(int nativeDestBitmap, int nativeSrcBitmap);
    public native int setUseNativeBitmap(int iHandle);

    /**
     * Rotation works from a source path to a destination path, taking the angle as nDegree.
     */
    public native int losslessRotateByFile(String srcFileName, String destFileName, int nDegree);
    public native boolean DoCropByFDWithColorDepth(Bitmap bitmap, FileDescriptor fd, Rect inRect, int targetSizeW, int targetSizeH, int bitmapColorDepth);

    //Transaction APIs
    public boolean decodeFile(Bitmap outBitmap, String filePath, int iDegree, int preferWidth, int preferHeight, int scaleType) {
        // The result only shows whether decodeBegin returned a nonzero handle. The status values
        // of the setup, load and decodeEnd calls are not checked, so true does not by itself
        // confirm that outBitmap was filled.
        boolean bResult = false;

        // A zero handle stops the method at once: nothing else is configured or loaded, and false
        // is returned.
        int iHandle = sInstance().decodeBegin();
        if (iHandle != 0) {
            bResult = true;
            // All options (rotation, EXIF-first loading, preferred size and scale type) are set on
            // the handle before loadFromFilePath and the decode steps run. Keep new settings ahead
            // of the load in this sequence.
            sInstance().setDegree(iHandle, iDegree);
            // Always enabled on this path; callers of decodeFile cannot turn it off.
            sInstance().setLoadFromExifFirst(iHandle, true);
            sInstance().setPreferSize(iHandle, preferWidth, preferHeight);
            sInstance().setScaleType(iHandle, scaleType);
            sInstance().loadFromFilePath(iHandle, filePath);

            // Calls decodeIterate again and again, each time with a 2000 ms budget, for as long as
            // it returns 0. Any nonzero result ends the loop, whether it marks completion or an
            // error.
            while (sInstance().decodeIterate(iHandle, 2000) == 0) { }
            // Copies the decoded image into outBitmap; the boolean result of decodeEnd is
            // discarded.
            sInstance().decodeEnd(iHandle, outBitmap);
        } else {
            bResult = false;
        }

        return bResult;
    }
}
