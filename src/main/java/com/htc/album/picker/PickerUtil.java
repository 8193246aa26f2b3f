/*
 * Turns a picker activity's launch intent into one int of bit flags, then derives the rest from
 * those flags: the supported media type mask, the mime class, the dialog style and the boolean
 * picker predicates. getPickerMode sets an action-based group of bits, then a mime class from the
 * resolved type, then DRM and cloud-video bits from boolean extras. getMediaType and getMimeType
 * read those bits back. onStorePickerParameters runs getPickerMode and getMediaType in that order
 * and writes the results back into the same intent as extras. The other helpers read intent or
 * Bundle extras, lay out a two-button footer, or build a ClipData result from a list of URIs.
 */
package com.htc.album.picker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.util.ArrayList;

public class PickerUtil {
    private static String LOG_TAG = "PickerUtil";

    public static int getMediaType(int pickerMode) {
        int mediatype;
        boolean isIncludeCloudVideo = true;
        int mime = getMimeType(pickerMode);
        boolean isShowShareableMedia = false;
        boolean isShowSettableMedia;
        boolean isShowAllDrms;
        if ((pickerMode & 2) == 2) {
            isShowSettableMedia = true;
        } else {
            isShowSettableMedia = false;
        }
        if ((pickerMode & 4) == 4) {
            isShowAllDrms = true;
        } else {
            isShowAllDrms = false;
        }
        if ((pickerMode & 0x400000) != 0x400000) {
            isIncludeCloudVideo = false;
        }
        if (12288 == mime) {
            mediatype = 785;
            if (isShowShareableMedia) {
                mediatype = 785;
            }
            if (isShowSettableMedia) {
                mediatype = 799;
            }
            if (isShowAllDrms) {
                mediatype = 1023;
            }
        } else if (8192 == mime) {
            mediatype = 528;
            if (isShowShareableMedia) {
                mediatype = 528;
            }
            if (isShowAllDrms) {
                mediatype = 752;
            }
        } else {
            mediatype = 257;
            if (isShowShareableMedia) {
                mediatype = 257;
            }
            if (isShowSettableMedia) {
                mediatype = 271;
            }
            if (isShowAllDrms) {
                mediatype = 271;
            }
        }
        // Drop cloud video unless the caller asked for it
        if (!isIncludeCloudVideo) {
            return mediatype & -513;
        }
        return mediatype;
    }

    public static int getMimeType(int pickerMode) {
        // A mode of 0 counts as images plus videos. Both 4096 and 8192 must be set for 12288, so a
        // mode holding only 8192 falls through to the next test. Any other mode, with 4096 or with
        // neither bit, returns 4096.
        if (pickerMode == 0 || (pickerMode & 12288) == 12288) {
            return 12288;
        }
        if ((pickerMode & 8192) == 8192) {
            return 8192;
        }
        return 4096;
    }

    /**
     * Returns 0 for a null activity, intent or action, or for an unknown action, and callers treat
     * 0 as failure. For some actions it also changes the intent itself, so calling it twice gives
     * the same mode but rewrites the same extras and type each time.
     */
    public static int getPickerMode(Activity activity) {
        if (activity == null) {
            Log.e(LOG_TAG, "[getPickerMode] Null Activity found...");
            return 0;
        }
        Intent intent = activity.getIntent();
        if (intent == null) {
            Log.e(LOG_TAG, "[getPickerMode] Null intent found...");
            return 0;
        }
        String action = intent.getAction();
        if (action == null) {
            Log.e(LOG_TAG, "[getPickerMode] Null action found...");
            return 0;
        }
        int pickerMode = 0;
        if ("com.htc.HTCAlbum.action.FOLDER_PICKER_FROM_COLLECTIONS".equals(action) || "com.htc.HTCAlbum.action.EVENT_PICKER_FROM_COLLECTIONS".equals(action)) {
            pickerMode = 0x100000 | 0x10000 | 0x200;
        } else if ("com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS".equals(action)) {
            pickerMode = 0x100000 | 0x10000 | 0x100;
        } else if ("android.intent.action.GET_CONTENT".equals(action) || "android.intent.action.PICK".equals(action)) {
            pickerMode = 0x100000 | 0x10000 | 0x100;
        } else if ("com.htc.HTCAlbum.action.MULTIPLE_ITEMS_PICKER_FROM_COLLECTIONS".equals(action)) {
            pickerMode = 0x100000 | 0x20000 | 0x100;
        } else if ("com.htc.album.ACTION_PICK_NF_SINGLE_ITEM".equals(action)) {
            pickerMode = 0x200000 | 0x10000 | 0x100;
        } else if ("com.htc.album.ACTION_PICK_NF_MULTIPLE_ITEM".equals(action)) {
            pickerMode = 0x200000 | 0x20000 | 0x100;
        } else if ("com.htc.album.ACTION_PICK_DELETE".equals(action)) {
            pickerMode = 0x200000 | 0x20000 | 0x100 | 0x10;
            // This extra is set here so that the show_drm_all check further down adds bit 4 for
            // delete pickers.
            intent.putExtra("show_drm_all", true);
            intent.setType("*/*");
        } else if ("com.htc.album.ACTION_PICK_FOLDER_CREATE".equals(action) || "com.htc.album.ACTION_PICK_VIRTUAL_ALBUM".equals(action)) {
            pickerMode = 0x200000 | 0x10000 | 0x200 | 0x400;
            intent.setType("*/*");
        } else if ("com.htc.album.ACTION_PICK_GEO_PHOTO".equals(action)) {
            pickerMode = 0x100000 | 0x20 | 0x10000 | 0x100;
            intent.setType("*/*");
        } else if ("com.htc.album.ACTION_PICK_NF_GEO_PHOTO".equals(action)) {
            pickerMode = 0x100000 | 0x10000 | 0x100;
            intent.setType("*/*");
        } else if ("com.htc.album.ACTION_PICK_NF_EVENT_SINGLE_ITEM".equals(action)) {
            pickerMode = 0x200000 | 0x10000 | 0x100;
        } else if ("com.htc.album.ACTION_PICK_NF_EVENT_MULTIPLE_ITEM".equals(action)) {
            pickerMode = 0x200000 | 0x20000 | 0x100;
        } else {
            Log.e(LOG_TAG, "[getPickerMode] Unsupported Action...");
            return 0;
        }
        // The mime bits are ORed onto the action bits. "image" is tested before "video", and a
        // null or other type gives both classes (12288).
        String mimeType = intent.resolveType(activity);
        if (mimeType == null) {
            pickerMode |= 12288;
        } else if (mimeType.contains("image")) {
            pickerMode |= 4096;
        } else if (mimeType.contains("video")) {
            pickerMode |= 8192;
        } else {
            pickerMode |= 12288;
        }
        if (intent.getBooleanExtra("show_drm_shareable", false)) {
            pickerMode |= 1;
        }
        if (intent.getBooleanExtra("show_drm_settable", false)) {
            pickerMode |= 2;
        }
        if (intent.getBooleanExtra("show_drm_all", false)) {
            pickerMode |= 4;
        }
        if (intent.getBooleanExtra("key_boolean_picker_include_cloud_video", false)) {
            pickerMode |= 0x400000;
        }
        if (Constants.DEBUG) {
            Log.d(LOG_TAG, "[getPickerMode] Action = " + action + ", Mime Type = " + mimeType + ", Picker mode = " + pickerMode);
        }
        return pickerMode;
    }

    public static boolean isDualLensWithDepthMap(Bundle glue) {
        return glue != null ? glue.getBoolean("key_request_duallens_with_depth_map", false) : false;
    }

    public static boolean isRequestMediaWithFace(Bundle glue) {
        return glue != null ? glue.getBoolean("key_request_media_with_face", false) : false;
    }

    /**
     * The file list cache is turned off when either the face request or the dual-lens depth-map
     * request is present in the bundle. A null bundle gives false for both.
     */
    public static boolean isDisableFileListCache(Bundle glue) {
        return isRequestMediaWithFace(glue) || isDualLensWithDepthMap(glue);
    }

    public static boolean isFolderPicker(int pickerMode) {
        return (0x200 & pickerMode) == 0x200;
    }

    public static boolean isExternalPicker(int pickerMode) {
        return (0x100000 & pickerMode) == 0x100000;
    }

    public static boolean isMultiPicker(int pickerMode) {
        return (0x20000 & pickerMode) == 0x20000;
    }

    public static boolean isDeletePicker(int pickerMode) {
        return (0x10 & pickerMode) == 0x10;
    }

    /**
     * Does nothing if the context or footer is null. The footer is cleared before buttons are
     * added, so calling this again replaces the buttons instead of adding more. Orientation 1 is
     * Android's portrait value: portrait adds cancel before OK, and any other orientation adds OK
     * first.
     */
    public static void composeCommitFooter(ContextThemeWrapper context, GalleryFooterBar commitFooter, int okButtonStringId, int cancelButtonStringId) {
        if (context != null && commitFooter != null) {
            int mResourceOrientation = context.getResources().getConfiguration().orientation;
            commitFooter.clear();
            commitFooter.setDividerEnabled(true);
            if (1 == mResourceOrientation) {
                commitFooter.addButton(context, 0, 5, 0, cancelButtonStringId);
                commitFooter.addButton(context, 0, 4, 0, okButtonStringId);
                return;
            }
            commitFooter.addButton(context, 0, 4, 0, okButtonStringId);
            commitFooter.addButton(context, 0, 5, 0, cancelButtonStringId);
        }
    }

    /**
     * Bit 0x10000 of the picker mode picks the 100 range, and without it the 200 range is used.
     * Example: mediaType 257 (0x101) has no 0x210 bit, so both tests fail and a mode with 0x10000
     * returns 102.
     */
    public static int getZoeConvertDialogStyle(int pickerMode, int mediaType) {
        // Images and videos both selected, videos only, or images only; single vs. multi pick
        if ((0x101 & mediaType) != 0 && (0x210 & mediaType) != 0) {
            return (0x10000 & pickerMode) == 0x10000 ? 101 : 201;
        } else {
            if ((mediaType & 0x210) != 0) {
                return (0x10000 & pickerMode) == 0x10000 ? 103 : 203;
            } else {
                return (0x10000 & pickerMode) == 0x10000 ? 102 : 202;
            }
        }
    }

    public static String getPickerListMimeType(String mimeType, String zoeMimeType) {
        if (mimeType == null) {
            if (zoeMimeType == null) {
                Log.d(LOG_TAG, "[PickerUtil][getPickerListMimeType] nonZoeType and zoeType are null");
                return null;
            }
            return zoeMimeType;
        } else if (zoeMimeType == null) {
            Log.d(LOG_TAG, "[PickerUtil][getPickerListMimeType] zoeType is null");
            return mimeType;
        } else {
            if ("*/*".equals(mimeType)) {
                return "*/*";
            }
            if ("video/*".equals(mimeType)) {
                if (zoeMimeType.startsWith("image")) {
                    return "*/*";
                }
                return "video/*";
            } else if (!"image/*".equals(mimeType)) {
                return "*/*";
            } else {
                if (zoeMimeType.startsWith("video")) {
                    return "*/*";
                }
                return "image/*";
            }
        }
    }

    public static boolean isFeedPicker(int pickerMode) {
        return (0x80 & pickerMode) == 0x80;
    }

    public static boolean isGridPicker(int pickerMode) {
        return (0x20 & pickerMode) == 0x20;
    }

    public static boolean isYearPicker(int pickerMode) {
        return (0x1000000 & pickerMode) == 0x1000000;
    }

    /**
     * Any exception thrown while reading the extra is caught and gives false, the same result as a
     * null intent.
     */
    public static final boolean isRequstCloudUri(Intent intent) {
        boolean ret = false;
        try {
            if (intent != null) {
                ret = intent.getBooleanExtra("key_request_cloud_uri", false);
            }
            Log.d2(LOG_TAG, "[isRequstCloudUri] Request return cloud uri, ", ret);
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Quits after logging if there is no intent or getPickerMode returns 0. Otherwise it writes
     * the media type mask, the in-picker flag and the service type into the activity's intent for
     * later readers. getPickerMode may also change that intent's type and extras here.
     */
    public static void onStorePickerParameters(Activity activity) {
        boolean excludeFromCloud = false;
        Intent intent = activity == null ? null : activity.getIntent();
        if (intent == null) {
            Log.d2(LOG_TAG, "[onStorePickerParameters][NG] isNull(activity) = ", activity == null, ", isNull(activityIntent) = ", intent == null);
            return;
        }
        int pickerMode = getPickerMode(activity);
        if (pickerMode == 0) {
            Log.d2(LOG_TAG, "[onStorePickerParameters][NG] pickerMode = ", pickerMode);
            return;
        }
        int mediaType = getMediaType(pickerMode);
        intent.putExtra("key_int_supported_media_types", mediaType);
        intent.putExtra("in_pickermode", true);
        // The service type starts at 31, drops to 1 when cloud content is excluded, and is
        // replaced by any nonzero service type the caller already supplied. Example: exclude set
        // and external value 5 gives 5, exclude set with no external value gives 1.
        int serviceType = 31;
        if (intent.getBooleanExtra("key_exclude_cloud_content", false)) {
            excludeFromCloud = true;
            serviceType = 1;
        }
        int externalServiceType = intent.getIntExtra("key_int_supported_service_types", 0);
        if (externalServiceType != 0) {
            serviceType = externalServiceType;
        }
        intent.putExtra("key_int_supported_service_types", serviceType);
        Log.d2(LOG_TAG, "[onStorePickerParameters][PickerMediaType] serviceType = ", serviceType, ", mediaType = ", mediaType, ", excludeFromCloud = ", excludeFromCloud, ", externalMediaTypes = ", externalServiceType);
    }

    public static boolean isGoogleMultiplePicker(Intent intent) {
        return intent != null ? intent.getBooleanExtra("key_google_multiple_picker", false) : false;
    }

    /**
     * Returns null for a null intent. Otherwise it returns a new intent that carries only the
     * STREAM URIs as ClipData, with no other extras. Null entries are skipped, the first URI
     * creates the ClipData with no label, and later URIs are added as items. When there are no
     * non-null URIs, the intent has no ClipData.
     */
    public static Intent createResultForGoogleMultiplePicker(Intent intent) {
        if (intent == null) {
            return intent;
        }
        Intent internal = new Intent();
        ClipData clipData = null;
        ArrayList<Uri> uris = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
        if (uris != null) {
            int size = uris.size();
            for (int i = 0; i < size; i++) {
                Uri uri = uris.get(i);
                if (uri != null) {
                    if (clipData == null) {
                        clipData = ClipData.newRawUri(null, uri);
                    } else {
                        clipData.addItem(new ClipData.Item(uri));
                    }
                }
            }
        }
        if (clipData != null) {
            internal.setClipData(clipData);
        }
        return internal;
    }
}
