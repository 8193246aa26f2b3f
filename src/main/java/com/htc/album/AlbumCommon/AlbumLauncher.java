/*
 * Starts other screens and apps from gallery activities: the camera, settings, search, the print
 * picker, a map view and a collage app. Each method is a static helper that takes the calling
 * Activity, builds an Intent and starts it. Most check that the activity is non-null (many also
 * that it is not finishing) and catch and log launch failures instead of throwing. The class keeps
 * no state. Launches that expect a result use startActivityForResult with fixed request codes, so
 * the caller's onActivityResult must match them.
 */
package com.htc.album.AlbumCommon;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;

import com.htc.album.AlbumIntro.ActivityCloudGalleryIntro;
import com.htc.album.AlbumMain.ActivityGeneralSettings;
import com.htc.album.AlbumSearch.ActivityMainSearch;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.helper.GalleryViewStack;
import com.htc.album.helper.MediaProviderHelper;
import com.htc.album.helper.UserProfilingLog;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.util.ArrayList;
import java.util.List;

public class AlbumLauncher {
    private static final String TAG = "AlbumLauncher";

    /**
     * When bVideoMode is true the video-capture action is used, otherwise the still-image action.
     * The result comes back to the caller with request code 5008.
     */
    public static void gotoCamera(Activity from, boolean bVideoMode) {
        if (from == null) {
            Log.d(TAG, "[HTCAlbum][AlbumLauncher][gotoCamera] activity is null");
            return;
        }
        Intent intent = null;

        Intent thisIntent = from.getIntent();
        // A "preview_mode" extra means no new activity is started: the extra is removed and this
        // task's entries in GalleryViewStack are purged. Because the extra is removed, a later
        // call on the same intent launches a camera normally.
        if (thisIntent != null && thisIntent.getStringExtra("preview_mode") != null) {
            Log.w(TAG, "go to Camera by close album(came from camera)");
            thisIntent.removeExtra("preview_mode");
            GalleryViewStack.getInstance().purgeAll(from.getTaskId());
            return;
        }
        Log.d(TAG, "Launch Camera by start a new Activity");
        intent = new Intent();
        // The camera activity is cleared from this task when the task is reset from the launcher.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        if (bVideoMode)
            intent.setAction(MediaStore.INTENT_ACTION_VIDEO_CAMERA);
        else
            intent.setAction(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        intent.putExtra("RequestedFrom", "album");
        // If neither camera package checked below is found, no component is set and the system
        // resolves the action among these matches. The loop stops at the first match of either
        // package, so whichever comes first in this list wins.
        List<ResolveInfo> supportCameraApList = from.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // prefer the HTC camera when it is installed
        for (ResolveInfo r : supportCameraApList) {
            if (null == r)
                continue;

            ActivityInfo appInfo = r.activityInfo;
            if (null == appInfo)
                continue;
            if ("com.htc.camera".equals(appInfo.packageName)) {
                intent.setComponent(new ComponentName(appInfo.packageName, appInfo.name));
                break;
            }
            else if ("com.htc.camera2".equals(appInfo.packageName)) {
                intent.setComponent(new ComponentName(appInfo.packageName, appInfo.name));
                break;
            }
        }
        try  {
            from.startActivityForResult(intent, 5008);
        } catch (ActivityNotFoundException ex) {
            Log.w(TAG, "Launch Camera fail");
        }
    }

    /**
     * No null or finishing check is made here. Any exception from startActivity is only logged.
     */
    public static void gotoIntroduction(Activity from) {
        Intent intent = new Intent();
        intent.setClass(from, ActivityCloudGalleryIntro.class);
        try {
            from.startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "[HTCAlbum][AlbumLauncher][gotoIntroduction]: ");
        }
    }

    public static void gotoWirelessConnection(Activity from) {
        if (from != null && true != from.isFinishing()) {
            // Opens the general system Settings screen. NEW_TASK runs it in its own task, and
            // NO_HISTORY keeps it off the back stack once the user leaves it.
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                from.startActivity(intent);
            } catch (Exception e) {
                Log.w(TAG, "[gotoWirelessConnection] exception: " + e);
            }
        } else {
            Log.w(TAG, "[HTCAlbum][AlbumLauncher][gotoWirelessConnection] Activity - NG");
        }
    }

    /**
     * Returns true only when the activity is usable and the launch does not raise
     * ActivityNotFoundException. Other exceptions are not caught here.
     */
    public static boolean gotoShowMe(Activity from) {
        boolean retValue = false;
        if (from != null && true != from.isFinishing()) {
            retValue = true;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setComponent(new ComponentName("com.htc.guide", "com.htc.showme.ui.Search"));
            intent.putExtra(Intent.EXTRA_SUBJECT, "gallery");
            try {
                from.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "[gotoShowMe] ShowMe class not found: "
                        + "com.htc.showme.ui.Search");
                retValue = false;
            }
        } else {
            Log.w(TAG, "[gotoShowMe] Activity - NG");
        }

        return retValue;
    }

    public static void gotoVisualSearch(Activity from, Uri uri) {
        if (from != null && true != from.isFinishing()) {
            Log.d(TAG, "[gotoVisualSearch]:uri = " + uri);
            Intent intent = null;
            // A null uri selects the action variant that carries no data, so both cases launch the
            // same search with or without a picture.
            if (uri == null) {
                intent = new Intent("com.htc.studio.LAUNCH_VISUAL_SEARCH_WITHOUT_URI");
            } else {
                intent = new Intent("com.htc.studio.LAUNCH_VISUAL_SEARCH");
                intent.setData(uri);
            }
            try {
                from.startActivity(intent);
            } catch (Exception e) {
                Log.w(TAG, "[gotoVisualSearch]:Launch Visual search exception : ", e);
            }
            // The usage counter is logged after the try block, so it counts every attempt,
            // including launches that failed.
            UserProfilingLog.logUserAccessCount(UserProfilingLog.PROFILE.FILE_OPERATION, "find_similar");
        } else {
            Log.w(TAG, "[gotoVisualSearch] Activity - NG");
        }
    }

    public static void gotoSearch(Activity from) {
        if (from != null && true != from.isFinishing()) {
            Intent intent = new Intent();
            intent.setClass(from, ActivityMainSearch.class);

            try {
                from.startActivity(intent);
            } catch (Exception e) {
                Log.w(TAG, "[gotoSearch]:Launch Visual search exception : ", e);
            }
        } else {
            Log.w(TAG, "[gotoSearch] Activity - NG");
        }
    }

    /**
     * The picker action, target scene and optional collection bundle are passed as extras. Pass a
     * negative initPosIndex to leave out the start position.
     */
    public static void launchPrintStudioWithMultiPickerInfo(Activity from,
            String pickerAction, int targetScene, Bundle multiPickerInfo, Uri uri, String mimeType,
            int initPosIndex) {
        if (from == null) {
            Log.w(TAG, "[launchPrintStudio] activity is null");
            return;
        }
        Intent launchPrintStudio = new Intent(
                "com.htc.intent.action.PRINTSTUDIO_OPTIONPICKER_LAUNCHED_BY_GALLERY");

        // Data and type are set only when both are given. The uri is first converted with
        // MediaProviderHelper.convertToMPUri to match mimeType.
        if (uri != null && mimeType != null) {
            uri = MediaProviderHelper.convertToMPUri(uri, mimeType);
            launchPrintStudio.setDataAndType(uri, mimeType);
        }

        launchPrintStudio.putExtra("key_picker_action",
                pickerAction);

        if (multiPickerInfo != null) {
            launchPrintStudio.putExtra("key_bundle_collection",
                    multiPickerInfo);
        }

        // Holds picker_scene and key_request_native_uri, plus photo_position only when
        // initPosIndex >= 0. For example, -1 leaves two entries and 3 gives three; the Bundle
        // grows past its initial capacity of 2 as needed.
        Bundle multiPickerExtras = new Bundle(2);
        multiPickerExtras.putInt("picker_scene",
                targetScene);
        multiPickerExtras.putBoolean(
                "key_request_native_uri", true);
        if (initPosIndex >= 0) {
            multiPickerExtras.putInt("photo_position",
                    initPosIndex);
        }
        launchPrintStudio.putExtra("key_gallery_extras",
                multiPickerExtras);

        if (Constants.DEBUG) {
            Log.d2(TAG, "[launchPrintStudio] mimeType: ",
                    launchPrintStudio.getType(), ", uri: ",
                    launchPrintStudio.getData(), ", pickerAction = ",
                    pickerAction, ", targetScene = ", targetScene,
                    ", pickerExtras = ", multiPickerExtras,
                    ", initPosIndex = ", initPosIndex);
            // These collection fields are read only to be logged and do not change the intent.
            if (multiPickerInfo != null) {
                int sourceType = multiPickerInfo
                        .getInt("bkey_collection_source_type");
                String collectionType = multiPickerInfo
                        .getString("bkey_collection_type");
                String collectionId = multiPickerInfo
                        .getString("bkey_collection_id");
                String displayName = multiPickerInfo
                        .getString("bkey_collection_name");
                Log.d2(TAG, "[launchPrintStudio] sourceType = ", sourceType,
                        ", collectionType = ", collectionType,
                        ", collectionId = ", collectionId, ", displayName = ",
                        displayName);
            }
        }

        try {
            from.startActivity(launchPrintStudio);
        } catch (Exception e) {
            Log.w(TAG, "[launchPrintStudio]: ", e);
        }
    }

    public static void launchVZWCloud(Activity from) {
        if (from == null) {
            Log.w(TAG, "[launchVzwCloud] activity is null");
            return;
        }
        try {
            // Launched by its action string only. Failure to resolve it is caught and logged.
            Intent intent = new Intent("com.vcast.mediamanager.ACTION_PICTURES");
            from.startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "[launchVZWCloud]:Launch VZW cloud exception: ", e);
        }
    }

    public static void launchMapView(Activity from) {
        if (from == null) {
            Log.w(TAG, "[launchMapView] activity is null");
            return;
        }
        try {
            Intent intent = new Intent("com.htc.albummapview.action.LAUNCH_LOCATION_VIEW");
            // Sends should_relaunch_gallery as false with the launch.
            intent.putExtra("should_relaunch_gallery", false);
            from.startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "[launchMapView]:Launch Map view exception: ", e);
        }
    }

    public static void updateVisualSearch(Activity from, String collectionID) {
        if (from != null && true != from.isFinishing()) {
            Log.d(TAG, "[updateVisualSearch] collectionID = " + collectionID);
            Intent intent = new Intent("com.htc.studio.UPDATE_VISUAL_SEARCH");
            // The collection ID goes out as "TAG_ID". The same "find_similar" counter as
            // gotoVisualSearch is logged after each attempt.
            intent.putExtra("TAG_ID", collectionID);
            try {
                from.startActivity(intent);
            } catch (Exception e) {
                Log.w(TAG, "[updateVisualSearch]:Launch Visual search exception : ", e);
            }
            UserProfilingLog.logUserAccessCount(UserProfilingLog.PROFILE.FILE_OPERATION, "find_similar");
        } else {
            Log.w(TAG, "[updateVisualSearch] Activity - NG");
        }
    }

    /**
     * Reads the EXTRA_STREAM uri list from intent, resolves each entry to a file path and starts
     * the "com.mt.mtxx.COLLAGE" action with those file URIs for a result under requestCode. It
     * returns early when the list is missing or empty, or when no entry resolves.
     */
    public static void launchMTXX(Activity from, Intent intent, int requestCode) {
        Log.d(TAG, "[HTCAlbum][AlbumLauncher][launchMTXX]:");
        ArrayList<Uri> uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (uriList == null || uriList.size() == 0) {
            Log.d(TAG, "[HTCAlbum][AlbumLauncher][launchMTXX]not select photos,return");
            return;
        }
        ArrayList<Uri> sendToMtList = new ArrayList<Uri>();
        for (Uri uri : uriList) {
            //query real path for uri
            Cursor c = null;
            try {
                String[] selectionArgs = null;
                // Each uri is queried on its own. If one has no row or no DATA column it is
                // skipped, and an exception for one entry is logged without stopping the others.
                c = from.getContentResolver().query(uri, null, null, selectionArgs, null);
                if (c != null && c.moveToFirst()) {
                    int index = c.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (index != -1) {
                        String path = c.getString(index);
                        sendToMtList.add(Uri.parse("file://" + path));
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "[HTCAlbum][AlbumLauncher][launchMTXX]:" + e.toString());
            }
            // The cursor is closed outside the query's try block, so it is released even when
            // reading it failed.
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    Log.w(TAG, "[HTCAlbum][AlbumLauncher][launchMTXX]:" + e.toString());
                }
            }
        }
        Log.d(TAG, "[HTCAlbum][AlbumLauncher][launchMTXX]photo count:" + sendToMtList.size());
        if (sendToMtList.size() == 0) {
            Log.d(TAG, "[HTCAlbum][AlbumLauncher][launchMTXX]not select photos,return");
            return;
        }
        // folder of the first photo, including the trailing slash
        String path = sendToMtList.get(0).getPath();
        // Takes everything up to and including the last slash. For example, "/sdcard/DCIM/a.jpg"
        // has its last slash at index 12, giving "/sdcard/DCIM/". Only the first photo's folder is
        // used, even if the others sit elsewhere.
        path = path.substring(0, path.lastIndexOf("/") + 1);
        Intent outerIntent = new Intent();
        outerIntent.setAction("com.mt.mtxx.COLLAGE");
        outerIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, sendToMtList);
        outerIntent.putExtra("default_path", path);
        try {
            from.startActivityForResult(outerIntent, requestCode);
        } catch (Exception e) {
            Log.w(TAG, "[launchMTXX] exception: " + e);
        }
    }

    /**
     * Returns false when the activity is null or finishing, or when starting the settings screen
     * throws; otherwise true. The result arrives with request code 5220.
     */
    public static boolean launchEventSettings(Activity from) {
        boolean retValue = true;
        if (from == null || true == from.isFinishing()) {
            retValue = false;
            Log.w(TAG, "[launchEventSettings] Activity - NG");
        } else {
            Intent intent = new Intent();
            // The package name is taken from the application context, so the target is always this
            // app's own settings activity.
            intent.setClassName(from.getApplicationContext(),
                    ActivityGeneralSettings.class.getName());
            try {
                from.startActivityForResult(intent, 5220);
            } catch (Exception e) {
                retValue = false;
                Log.w(TAG, "[launchEventSettings] exception: " + e);
            }
        }
        return retValue;
    }

}
