/*
 * Routes a tap in the album-picker folder list either back to the caller or into an item picker.
 * The adapter overload screens out rows that cannot be picked and passes the rest to the
 * collection overload. That overload copies the caller's media-type, service-type, MIME and where
 * filters onto the collection. In folder-picker mode it finishes the activity with the
 * collection's exported bundle. Otherwise it starts PickerItemActivity with request code 5221, and
 * onActivityResult relays that child's OK result as this activity's own result.
 */
package com.htc.album.picker;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;

public class PickerFolderHelper {
    private static final String TAG = "PickerFolderHelper";

    /**
     * Returns true without acting when the row is null, is a separator or has a null id, so taps
     * on headers or half-loaded rows are ignored. A valid row goes to the collection overload with
     * no extra parameters.
     */
    public static boolean onItemSelected(ISceneDisplayControl sc, SceneAdapter adapter, int position) {
        AlbumCollection collection = (AlbumCollection)adapter.getItem(position);
        if (null == collection) {
            Log.d(TAG, "[onItemSelected]collection = " + collection);
            return true;
        }

        if (collection.isSeparator()) {
            Log.d(TAG, "[onItemSelected]collection.isSeparator()");
            return true;
        }

        if (null == collection.getId()) {
            Log.d(TAG, "[onItemSelected]getBucketId = " + collection.getId()
               + ", getDisplayName = " + collection.getDisplayName());
            return true;
        }

        return onItemSelected(sc, collection, null);
    }

    /**
     * Returns true on every path, including when the activity or fragment is gone. The fragment
     * must be a PickerFolderBaseFragment, because the picker mode is read from it by cast.
     */
    public static boolean onItemSelected(ISceneDisplayControl sc, GalleryCollection collection, Bundle param) {
        boolean result = true;
        if (null == collection) {
            Log.d(TAG, "[onItemSelected]collection = " + collection);
            return result;
        }

        Activity activity = sc.activityReference();
        Fragment fragment = sc.mfragmentReference();
        if (null != activity && null != fragment) {
            int picker_mode = ((PickerFolderBaseFragment)fragment).getPickerMode();
            Intent hostIntent = activity.getIntent();
            Intent intent = new Intent();
            // The caller's extra wins, and the collection's own value is only the default. If the
            // host intent omits the key, the collection is set back to the value it already had.
            int types = hostIntent.getIntExtra("key_int_supported_media_types", collection.getSupportedMediaTypes());
            int service_type = hostIntent.getIntExtra("key_int_supported_service_types", collection.getSupportedServiceType());
            String mimeType = hostIntent.getStringExtra("MimeTypeFilter");
            String customWhere = hostIntent.getStringExtra("key_custom_where");
            collection.setSupportedMediaTypes(types);
            intent.putExtra("key_int_supported_media_types", types);
            collection.setSupportedServiceType(service_type);
            intent.putExtra("key_int_supported_service_types", service_type);
            collection.setFilter(mimeType);
            collection.setCustomWhere(customWhere);
            if (PickerUtil.isFolderPicker(picker_mode)) {
                Log.d(TAG, "[onItemSelected] Folder Picker...");
                // Folder mode never opens the item picker. The caller gets the collection's output
                // intent, or an empty one, with the exported bundle attached, and this activity
                // finishes.
                Intent output = collection.getOutputIntent();
                if (null == output) {
                    Log.d(TAG, "[PickerFolderHelper][onItemSelected]: result is null");
                    output = new Intent();
                }
                // save collection info.
                output.putExtra("key_bundle_collection", collection.getExportedBundle());
                activity.setResult(Activity.RESULT_OK, output);
                activity.finish();
            } else {
                Log.d(TAG, "[onItemSelected] item picker...");
                String action = hostIntent.getAction();
                // Maps the event-specific actions onto their plain picker equivalents before
                // forwarding. Any other action, including null, is passed through unchanged.
                if ("com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS".equals(action)) {
                    action = "android.intent.action.GET_CONTENT";
                } else if ("com.htc.album.ACTION_PICK_NF_EVENT_SINGLE_ITEM".equals(action)) {
                    action = "com.htc.album.ACTION_PICK_NF_SINGLE_ITEM";
                } else if ("com.htc.album.ACTION_PICK_NF_EVENT_MULTIPLE_ITEM".equals(action)) {
                    action = "com.htc.album.ACTION_PICK_NF_MULTIPLE_ITEM";
                }
                // The host's extras are copied first so that the puts after it (collection_info,
                // picker_mode, external_picker and the request flags) overwrite any same-named
                // host values.
                if (hostIntent.getExtras() != null) {
                    intent.putExtras(hostIntent.getExtras());
                }
                intent.setType(hostIntent.getType());
                intent.setAction(action);
                if (param == null) {
                    param = new Bundle();
                }
                param.putParcelable("collection_info", collection);
                intent.putExtras(param);
                intent.putExtra("picker_mode", picker_mode);
                intent.putExtra("external_picker", true);
                boolean requestNativeUri = hostIntent.getBooleanExtra("key_request_native_uri", true);
                intent.putExtra("key_request_native_uri", requestNativeUri);
                boolean requestCollection = hostIntent.getBooleanExtra("key_request_collection", false);
                intent.putExtra("key_request_collection", requestCollection);
                intent.setClass(activity, PickerItemActivity.class);
                // isLaunchPickerItemDirectly defaults to true when this key is absent, so setting
                // false here lets the child tell that it was opened from the folder list.
                intent.putExtra("key_is_launch_picker_item_directly", false);
                int flags = hostIntent.getFlags();
                Log.d2(TAG, "[onItemSelected] Caller with flags, " + flags + "requestNativeUri = ", requestNativeUri);
                // A forwarded result cannot be combined with startActivityForResult.
                flags = flags & ~0x02000000;
                intent.setFlags(flags);
                // request_dropdown_list is dropped from the forwarded extras, so the child never
                // receives it.
                intent.removeExtra("request_dropdown_list");
                try {
                    // The request code must match the 5221 check in onActivityResult, or the
                    // child's result is never relayed. A failed launch is only logged, and the
                    // folder list stays open.
                    activity.startActivityForResult(intent, 5221);
                } catch (Exception e) {
                    Log.w(TAG, "[onItemSelected] exception: " + e);
                }
            }
        } else {
            Log.d(TAG, "[onItemSelected]activity = " + activity + ", fragment = " + fragment);
            result = true;
        }
        return result;
    }

    /**
     * Acts only on RESULT_OK for request 5221. Any other code or request leaves the activity open.
     * With data, the action is reset to the collections item-picker action before the intent is
     * returned as this activity's result. Without data, the result is RESULT_CANCELED, and the
     * activity finishes in both cases.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (Constants.DEBUG) {
            Log.d(TAG, "[onActivityResult]: " + resultCode + " : " + requestCode);
        }
        if (activity != null) {
            if ((Activity.RESULT_OK == resultCode) && (5221 == requestCode)) {
                if (data != null) {
                    data.setAction("com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS");
                    activity.setResult(Activity.RESULT_OK,data);
                }else{
                    activity.setResult(Activity.RESULT_CANCELED);
                }
                activity.finish();
            }
        }
    }

    /**
     * Chooses a cache key from two bit masks. For example, 0x001 matches only the first mask and
     * gives "images", and 0x311 matches both and gives "mixed". A value that matches neither, such
     * as 0, also falls to "images".
     */
    public static String getCacheUID(int mediaType) {
        String cacheUID = "mixed";
        boolean hasImage = (mediaType & 0x101) != 0;
        boolean hasVideo = (mediaType & 0x210) != 0;
        if (hasImage && hasVideo) {
            cacheUID = "mixed";
        } else if (hasVideo) {
            cacheUID = "videos";
        } else {
            cacheUID = "images";
        }
        return cacheUID;
    }

    /**
     * Copies the MIME filter and the depth-map and face request flags from the launch intent into
     * the saved bundle. Existing entries are overwritten, so an absent MimeTypeFilter stores null,
     * and the two flags become false. Nothing happens if either argument is null.
     */
    public static void restorePickerBundleParam(Intent launchIntent, Bundle savedBundle) {
        if (null != launchIntent && null != savedBundle) {
            String mimeType = launchIntent.getStringExtra("MimeTypeFilter");
            savedBundle.putString("MimeTypeFilter", mimeType);
            boolean depthMap = launchIntent.getBooleanExtra("key_request_duallens_with_depth_map", false);
            savedBundle.putBoolean("key_request_duallens_with_depth_map", depthMap);
            boolean requestFace = launchIntent.getBooleanExtra("key_request_media_with_face", false);
            savedBundle.putBoolean("key_request_media_with_face", requestFace);
            if (Constants.DEBUG) {
                Log.d2(TAG, "Update picker's mimeType. mimeTypeFilter = ", mimeType, ", depth_map = ", depthMap, ", key_face = ", requestFace);
            }
        } else {
            if (Constants.DEBUG) {
                Log.d2(TAG, "[restorePickerBundleParam] ignore");
            }
        }
    }

    /**
     * Returns false for a null activity or intent. It returns true when the extra is absent, so
     * only launches through PickerFolderHelper, which set it false, report false.
     */
    public static boolean isLaunchPickerItemDirectly(Activity activity) {
        Intent intent = (activity == null) ? null : activity.getIntent();
        boolean isFromFolderPicker = (intent == null) ? false : intent.getBooleanExtra("key_is_launch_picker_item_directly", true);
        if (Constants.DEBUG) {
            Log.d2(TAG, "[isFromFolderPicker] isLaunchPickerItemDirectly = ", Boolean.valueOf(isFromFolderPicker),
                    ", isNull(intent) = ", Boolean.valueOf(intent == null),
                    ", isNull(activity) = ", Boolean.valueOf(activity == null));
        }
        return isFromFolderPicker;
    }

}
