/*
 * Reads a fixed set of EXIF attributes from an image into a tag-to-value map, and turns some
 * numeric EXIF codes and exposure values into display text. The map comes from a file path through
 * ExifInterface. When that read yields nothing, it comes instead from a content or file URI opened
 * through the ContentResolver and read with HtcExifInterface. The *ToString helpers map a code to
 * a localized string from the context's resources, and return an empty string for a null context
 * or for any code they do not list. The two rational helpers parse "numerator/denominator"
 * strings, such as the exposure time value stored in the map.
 */
package com.htc.album.AlbumUtility;

import android.content.ContentResolver;
import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.htc.album.R;
import com.htc.lib1.media.HtcExifInterface;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

public class ExifUtil {
    /**
     * Tags copied into the maps built below. Its length also sets each map's initial capacity, so
     * adding a tag here adds it to both readers.
     */
    public final static String[] TAG_ARRAY = {
        ExifInterface.TAG_ORIENTATION,
        ExifInterface.TAG_DATETIME_DIGITIZED,
        ExifInterface.TAG_MAKE,
        ExifInterface.TAG_MODEL,
        ExifInterface.TAG_FLASH,
        ExifInterface.TAG_IMAGE_WIDTH,
        ExifInterface.TAG_IMAGE_LENGTH,

        ExifInterface.TAG_GPS_LATITUDE,
        ExifInterface.TAG_GPS_LONGITUDE,
        ExifInterface.TAG_GPS_LATITUDE_REF,
        ExifInterface.TAG_GPS_LONGITUDE_REF,

        ExifInterface.TAG_WHITE_BALANCE,
        ExifInterface.TAG_F_NUMBER,
        ExifInterface.TAG_FOCAL_LENGTH,
        ExifInterface.TAG_EXPOSURE_TIME,
        ExifInterface.TAG_ISO_SPEED_RATINGS,};

    /**
     * Returns null when the path is null or ExifInterface throws IOException. Otherwise it returns
     * a map holding only the tags whose value is non-null, so a file without EXIF data gives an
     * empty map rather than null.
     */
    public static HashMap<String, String> getExifData(String path) {
        HashMap<String, String> ret = null;
        if (path == null) {
            Log.d("ExifInfo", "path is null !");
        } else {
            ret = new HashMap<String, String>(TAG_ARRAY.length);
            ExifInterface exif;
            try {
                // ExifInterface reads the file when it is constructed, so a missing or unreadable
                // file surfaces as the IOException below.
                exif = new ExifInterface(path);
                String value;
                for (String tag : TAG_ARRAY) {
                    value = exif.getAttribute(tag);
                    if (value != null) {
                        ret.put(tag, value);
                    }
                }

            } catch (IOException ioe) {
                ioe.printStackTrace();
                // A partly filled map is dropped so callers never see half a read; the null also
                // tells the URI overload to try its fallback.
                ret = null;
            }

        }
        return ret;
    }

    /**
     * Tries the path first and returns that map as soon as it is non-null, even when it is empty.
     * Only when the path read returns null does it open the URI, and only for content or file
     * schemes with a non-null context; other schemes, a null URI or a null context give null.
     */
    public static HashMap<String, String> getExifData(Context mContext, Uri uri, String path) {
        HashMap<String, String> hashMap = null;
        boolean bFail = false;

        hashMap = getExifData(path);

        if (hashMap != null) {
            return hashMap;
        }
        if (Constants.DEBUG)Log.d("ExifInfo", "[getExifData]uri=" + uri);
        if ((uri != null) && (mContext != null)) {
            String scheme = uri.getScheme();

            // Schemes other than content and file are rejected before any I/O is attempted.
            if (!ContentResolver.SCHEME_CONTENT.equals(scheme) && !ContentResolver.SCHEME_FILE.equals(scheme)) {
                if (Constants.DEBUG)Log.d("ExifInfo", "[getExifData]skip2");
                return null;
            }
        } else {
            if (Constants.DEBUG)Log.d("ExifInfo", "[getExifData]skip");
            return null;
        }
        // Fresh map for the URI read; the path attempt above returned null, so there is nothing to
        // reuse.
        hashMap = new HashMap<String, String>(TAG_ARRAY.length);
        HtcExifInterface exif;
        ParcelFileDescriptor pfd;
        pfd = null;
        try {
            // Opened read-only; the descriptor is closed in the finally block whether the read
            // succeeds or throws.
            pfd = mContext.getContentResolver().openFileDescriptor(uri, "r");
            exif = new HtcExifInterface(pfd);

            String value;
            for (String tag : TAG_ARRAY) {
                value = exif.getAttribute(tag);

                if (value != null) {
                    hashMap.put(tag, value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a failed open, makes the method return null instead of the
            // partial map.
            bFail = true;
        } finally {
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        return (bFail) ? null : hashMap;
    }

    /**
     * Maps white-balance code 0 to the auto string and 1 to the manual string; any other code, or
     * a null context, gives an empty string.
     */
    public static String whiteBalanceToString(Context context, int whitebalance) {
        if (context == null) {
            Log.d("ExifInfo", "[whiteBalanceToString]context is null");
            return "";
        }

        String str = "";
        switch (whitebalance) {
            case 0:
                str = context.getString(R.string.details_photo_whitebalance_auto);
                break;
            case 1:
                str = context.getString(R.string.details_photo_whitebalance_manual);
                break;
        }
        return str;
    }

    /**
     * Maps exposure-program codes 1 through 8 to their strings. Code 0, codes outside that range
     * and a null context all give an empty string.
     */
    public static String exposureProgramToString(Context context, int program) {
        if (context == null) {
            Log.d("ExifInfo", "[exposureProgramToString]context is null");
            return "";
        }
        String str = "";
        switch (program) {
            case (int) 0:
                str = "";
                break;
            case (int) 1:
                str = context.getString(R.string.exif_exposure_program_manual);
                break;
            case (int) 2:
                str = context.getString(R.string.exif_exposure_program_normal_program);
                break;
            case (int) 3:
                str = context.getString(R.string.exif_exposure_program_aperture_priority);
                break;
            case (int) 4:
                str = context.getString(R.string.exif_exposure_program_shutter_priority);
                break;
            case (int) 5:
                str = context.getString(R.string.exif_exposure_program_creative_program);
                break;
            case (int) 6:
                str = context.getString(R.string.exif_exposure_program_action_program);
                break;
            case (int) 7:
                str = context.getString(R.string.exif_exposure_program_portrait_mode);
                break;
            case (int) 8:
                str = context.getString(R.string.exif_exposure_program_landscape_mode);
                break;
        }
        return str;
    }

    /**
     * Codes 0, 1 and 2 map to normal, soft and hard; anything else, or a null context, gives an
     * empty string.
     */
    public static String contrastToString(Context context, int mode) {
        if (context == null) {
            Log.d("ExifInfo", "[contrastToString]context is null");
            return "";
        }

        String str = "";
        switch (mode) {
            case (int) 0:
                str = context.getString(R.string.exif_contrast_normal);
                break;
            case (int) 1:
                str = context.getString(R.string.exif_contrast_soft);
                break;
            case (int) 2:
                str = context.getString(R.string.exif_contrast_hard);
                break;
        }
        return str;
    }

    /**
     * Codes 0, 1 and 2 map to normal, low and high; anything else, or a null context, gives an
     * empty string.
     */
    public static String saturationToString(Context context, int mode) {
        if (context == null) {
            Log.d("ExifInfo", "[saturationToString]context is null");
            return "";
        }
        String str = "";
        switch (mode) {
            case (int) 0:
                str = context.getString(R.string.exif_saturation_normal);
                break;
            case (int) 1:
                str = context.getString(R.string.exif_saturation_low);
                break;
            case (int) 2:
                str = context.getString(R.string.exif_saturation_high);
                break;
        }
        return str;
    }

    /**
     * Returns the "not fired" string, the "fired" string, or "fired" joined by ", " to the red-eye
     * string, depending on which case list the masked code falls into. Codes matching no case give
     * an empty string.
     */
    public static String flashToString(Context context, int mode) {
        if (context == null) {
            Log.d("ExifInfo", "[flashToString]context is null");
            return "";
        }

        String strFlashMode = "";
        // Only the low seven bits take part in the match. A code of 0x81 is masked to 0x01 and
        // reads as fired, and 0xC1 becomes 0x41, which reads as fired with red-eye.
        int flash = (mode & 0x7f);
        
        switch (flash) {
            case (int)0x0: {
                strFlashMode = context.getString(R.string.exif_flash_not_fire);
                break;
            } case (int)0x10: {
                strFlashMode = context.getString(R.string.exif_flash_not_fire);
                break;
            } case (int)0x18: {
                strFlashMode = context.getString(R.string.exif_flash_not_fire);
                break;
            } case (int)0x20: {
                strFlashMode = context.getString(R.string.exif_flash_not_fire);
                break;
            } case (int)0x1: {
                strFlashMode = context.getString(R.string.exif_flash_fired);
                break;
            } case (int)0x5: {
                strFlashMode = context.getString(R.string.exif_flash_fired);
                break;
            } case (int)0x7: {
                strFlashMode = context.getString(R.string.exif_flash_fired);
                break;
            } case (int)0x9: {
                strFlashMode = context.getString(R.string.exif_flash_fired);
                break;
            } case (int)0xd: {
                strFlashMode = context.getString(R.string.exif_flash_fired);
                break;
            } case (int)0xf: {
                strFlashMode = context.getString(R.string.exif_flash_fired);
                break;
            } case (int)0x19: {
                strFlashMode = context.getString(R.string.exif_flash_fired);
                break;
            } case (int)0x1d: {
                strFlashMode = context.getString(R.string.exif_flash_fired);
                break;
            } case (int)0x1f: {
                strFlashMode = context.getString(R.string.exif_flash_fired);
                break;
            } case (int)0x41: {
                // Every case from here down has the 0x40 bit set and appends the red-eye string
                // after the fired string.
                strFlashMode = context.getString(R.string.exif_flash_fired) + ", " + context.getString(R.string.exif_flash_red_eye);
                break;
            } case (int)0x45: {
                strFlashMode = context.getString(R.string.exif_flash_fired) + ", " + context.getString(R.string.exif_flash_red_eye);
                break;
            } case (int)0x47: {
                strFlashMode = context.getString(R.string.exif_flash_fired) + ", " + context.getString(R.string.exif_flash_red_eye);
                break;
            } case (int)0x49: {
                strFlashMode = context.getString(R.string.exif_flash_fired) + ", " + context.getString(R.string.exif_flash_red_eye);
                break;
            } case (int)0x4d: {
                strFlashMode = context.getString(R.string.exif_flash_fired) + ", " + context.getString(R.string.exif_flash_red_eye);
                break;
            } case (int)0x4f: {
                strFlashMode = context.getString(R.string.exif_flash_fired) + ", " + context.getString(R.string.exif_flash_red_eye);
                break;
            } case (int)0x59: {
                strFlashMode = context.getString(R.string.exif_flash_fired) + ", " + context.getString(R.string.exif_flash_red_eye);
                break;
            } case (int)0x5d: {
                strFlashMode = context.getString(R.string.exif_flash_fired) + ", " + context.getString(R.string.exif_flash_red_eye);
                break;
            } case (int)0x5f: {
                strFlashMode = context.getString(R.string.exif_flash_fired) + ", " + context.getString(R.string.exif_flash_red_eye);
                break;
            } default: 
            break;
        }
        return strFlashMode;
    }

    /**
     * Parses "a/b" as a divided by b, and a single number as itself; for example "1/50" gives 0.02
     * and "2.8" gives 2.8. Null input, a zero denominator, more than one slash, or text that Float
     * cannot parse all give 0.
     */
    public static float convertRationalToFloat(String rational) {
        float floatData = 0;
        if (rational != null) {
            String[] splArray = rational.split("/");
            try {
                if (splArray.length == 2) {
                    float _divisor = Float.parseFloat(splArray[1]);
                    // Checked before the numerator is parsed, so "5/0" returns 0 rather than
                    // Infinity.
                    if (_divisor != 0) {
                        float _dividend = Float.parseFloat(splArray[0]);
                        floatData = _dividend / _divisor;
                    }
                } else if (splArray.length == 1) {
                    floatData = Float.parseFloat(splArray[0]);
                }
            } catch (NumberFormatException e) {

            }
        }
        return floatData;
    }

    /**
     * reduce fraction of exposure time
     * 
     * @param exposure_time exposure time as a rational string
     * @return String reduced exposure time 
     */
    public static String reduceFractionOfExposureTime(String exposure_time) {
        // Formats an exposure time for display. Times below one second become "1/N" with N rounded
        // to a whole number, other times become a number with one decimal, and a value without a
        // slash comes back unchanged.
        String str = "";

        if ((exposure_time == null) || (exposure_time == "")) {
            return str;
        }
        String[] splArray = exposure_time.split("/");
        try {
            if (splArray.length == 2) {
                float _divisor = Float.parseFloat(splArray[1]);
                float _dividend = Float.parseFloat(splArray[0]);
                // A zero on either side leaves the empty string, so "0/1" gives "".
                if ((_dividend != 0) && (_divisor != 0)) {
                    float answer = _divisor / _dividend;
                    // answer is the reciprocal of the time, so a value above 1 means the time is
                    // under a second. "1/50" gives 50 and so "1/50"; "10/40" gives 4 and so "1/4";
                    // "2/3" gives 1.5, which "%.0f" rounds to 2, giving "1/2".
                    if (answer > 1) {
                        str = "1/" + String.format(Locale.US, "%.0f", answer);
                    } else {
                        // Reached for times of one second or more: "3/2" gives "1.5" and "1/1"
                        // gives "1.0". Locale.US keeps the decimal separator a period.
                        answer = _dividend / _divisor;
                        str = String.format(Locale.US, "%.1f", answer);
                    }
                }
            } else if (splArray.length == 1) {
                // A value with no slash, such as "0.5", is returned as given without being parsed.
                str = splArray[0];
            }
        } catch (NumberFormatException e) {

        }
        return str;
    }
}
