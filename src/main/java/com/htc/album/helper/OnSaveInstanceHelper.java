/*
 * Carries state across activity recreation by moving values between the saved-instance Bundle, the
 * activity's Intent extras and scene argument Bundles. saveCurrentIntent flattens the incoming
 * intent into four keys and restoreIntent rebuilds it, marking it with
 * RESTORE_IS_ACTIVITY_RESTORE. getFullScreenInfo and getThumbnailInfo capture scene state as
 * bundles that must be stored under the bundle keys restoreSceneState reads back, and that method
 * copies them into both the intent and the arguments. Activity results sit as an intent extra
 * until onRestoreActivityResult consumes them, and FileOperationManager fields are saved and
 * restored one key at a time.
 */
package com.htc.album.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.fullfilmview.FullFilmView;
import com.htc.sunny2.widget2d.gridview.HeaderGridView;

import java.util.ArrayList;

/**
 * Saves and restores the last coming intent, scene state, activity results
 * and file operation data across activity recreation.
 */
public class OnSaveInstanceHelper {

    /**
     * Set by restoreIntent and removed by saveCurrentIntent, so the live intent carries it only
     * between a restore and the next save.
     */
    public static final String RESTORE_IS_ACTIVITY_RESTORE = "restore_is_activity_restore";
    
    public static void restoreIntent(Intent lastIntent, Bundle savedInstanceState){
        if(savedInstanceState == null || lastIntent == null){
            Log.w("OnSaveInstanceHelper", "[HTCAlbum][OnSaveInstanceHelper][restoreIntent] illegal parameters");
            return;
        }
        // A missing action restores nothing, leaving lastIntent as it was.
        String action = savedInstanceState.getString(ACTION_LAST_COMING_INTENT);
        if(action == null){
            Log.w("OnSaveInstanceHelper", "[HTCAlbum][OnSaveInstanceHelper][restoreIntent] action is null ");
            return;
        }
        lastIntent.setAction(action);
        // Intent.setType clears the data, so setDataAndType re-attaches the parsed URI together
        // with the type just set; with no saved URI the intent keeps only the type.
        lastIntent.setType(savedInstanceState.getString(TYPE_LAST_COMING_INTENT));
        String uriString = savedInstanceState.getString(URI_LAST_COMING_INTENT);
        if(uriString != null){
            lastIntent.setDataAndType(Uri.parse(uriString), lastIntent.getType());
        }
        // replaceExtras drops every extra the intent already had, which is why the restore flag is
        // added after it.
        Bundle extras = savedInstanceState.getBundle(BUNDLE_LAST_COMING_INTENT);
        if(extras != null){
            lastIntent.replaceExtras(extras);
        }
        lastIntent.putExtra(RESTORE_IS_ACTIVITY_RESTORE, true); //To help onResume to determine this is a restore activity
        Log.d("OnSaveInstanceHelper", "[HTCAlbum][OnSaveInstanceHelper][restoreIntent] restore intent ");
    }
    
    // Keys for the last coming intent, saved in outState and restored when the activity is recreated.
    private static final String URI_LAST_COMING_INTENT  = "restore_last_coming_intent_uri";
    private static final String BUNDLE_LAST_COMING_INTENT = "restore_last_coming_intent_bundle";
    private static final String TYPE_LAST_COMING_INTENT = "restore_last_coming_intent_type";
    private static final String ACTION_LAST_COMING_INTENT = "restore_last_coming_intent_action";
    
    /**
     * In onSaveInstanceState, for android framework can store the state only for object in Bundle,
     * so we need to transform the intent to strings to store it in the Bundle.
     * <br><b>Make sure that you have called this method in onSaveInstanceState<b>
     * 
     * @param lastComingtIntent The last coming intent
     * @param outState The outState bundle, which is provided by AMS
     */
    public static void saveCurrentIntent(Intent lastComingtIntent, Bundle outState){
        if(outState == null || lastComingtIntent == null){
            Log.w("OnSaveInstanceHelper", "[HTCAlbum][OnSaveInstanceHelper][saveCurrentIntent] illegal parameters");
            return;
        }
        // The URI is stored as a string and turned back into a Uri by restoreIntent.
        Uri uri = lastComingtIntent.getData();
        String uriString = null;
        if(uri != null){
            uriString = uri.toString();
        }
        Bundle extras = lastComingtIntent.getExtras();
        outState.putString(ACTION_LAST_COMING_INTENT, lastComingtIntent.getAction());
        outState.putString(URI_LAST_COMING_INTENT, uriString);
        outState.putString(TYPE_LAST_COMING_INTENT, lastComingtIntent.getType());
        outState.putBundle(BUNDLE_LAST_COMING_INTENT, extras);
        
        // Removing the flag from the live intent makes it look not restored until restoreIntent
        // runs again.
        lastComingtIntent.removeExtra(RESTORE_IS_ACTIVITY_RESTORE);
        Log.d2("OnSaveInstanceHelper", "[HTCAlbum][OnSaveInstanceHelper][saveCurrentIntent] ","save intent action = ", lastComingtIntent.getAction(),", uri = ", uriString, ", type = ", lastComingtIntent.getType());
        
    }
    
    /**
     * The fullscreen scene ID and its saved-bundle key; the three leaving-photo keys are written
     * by getFullScreenInfo, copied onto the intent by restoreSceneState and cleared by
     * removeRestoreFullScreenInfoFromIntent.
     */
    public static final String RESTORE_ID_FULLSCREEN    = "restore_id_fullscreen";
    public static final String RESTORE_FULLSCREEN_BUNDLE    = "restore_fullscreen_bundle";
    public static final String RESTORE_LEAVING_FULLSCREEN_PHOTO_INDEX = "restore_leaving_fullscreen_photo_index";
    public static final String RESTORE_LEAVING_FULLSCREEN_PHOTO_PATH = "restore_leaving_fullscreen_photo_path";
    public static final String RESTORE_LEAVING_FULLSCREEN_PHOTO_SORT_BASE = "restore_leaving_fullscreen_photo_sort_base";
    
    /**
     * id picks which saved bundle is read and is compared case-insensitively; any other id does
     * nothing. Results go into both the activity's intent and arguments.
     */
    public static void restoreSceneState(Activity activity, Bundle arguments, String id, Bundle savedInstanceState){
        if(activity == null || arguments == null || id == null || savedInstanceState == null){
            Log.d("OnSaveInstanceHelper", "[HTCAlbum][OnSaveInstanceHelper][restoreSceneState] illegal parameters");
            return;
        }
        Intent intent = activity.getIntent();
        if(intent == null){
            Log.w("OnSaveInstanceHelper", "[HTCAlbum][OnSaveInstanceHelper][restoreSceneState] intent is null ");
            return;
        }
        if(RESTORE_ID_FULLSCREEN.equalsIgnoreCase(id)){
            Bundle bundle = savedInstanceState.getBundle(RESTORE_FULLSCREEN_BUNDLE);
            if(bundle == null){
                Log.w("OnSaveInstanceHelper", "[HTCAlbum][OnSaveInstanceHelper][restoreSceneState] bundle is null ");
                return;
            }
            // A missing index defaults to 0 and a missing path to null, but an itemID of -1 counts
            // as no saved item and returns before anything is written.
            int itemIndex = bundle.getInt("itemIndex", 0);
            String itemfullpath = bundle.getString("itemfullpath", null);
            long itemID = bundle.getLong("itemID", -1);
            if(itemID == -1){
                Log.w("OnSaveInstanceHelper", "[HTCAlbum][OnSaveInstanceHelper][restoreSceneState] id = -1 ");
                return;
            }
            // The index is stored three ways: itemIndex and index_id as ints, position as a
            // string, e.g. 7 and "7".
            intent.putExtra("itemIndex", itemIndex);
            intent.putExtra("itemfullpath", itemfullpath);
            intent.putExtra("itemID", itemID);
            intent.putExtra("index_id", itemIndex);
            intent.putExtra("position", Integer.toString(itemIndex));
            // Defaults of -1 and null mark the leaving-photo values as absent.
            intent.putExtra(RESTORE_LEAVING_FULLSCREEN_PHOTO_INDEX, bundle.getInt(RESTORE_LEAVING_FULLSCREEN_PHOTO_INDEX, -1));
            intent.putExtra(RESTORE_LEAVING_FULLSCREEN_PHOTO_PATH, bundle.getString(RESTORE_LEAVING_FULLSCREEN_PHOTO_PATH, null));
            intent.putExtra(RESTORE_LEAVING_FULLSCREEN_PHOTO_SORT_BASE, bundle.getLong(RESTORE_LEAVING_FULLSCREEN_PHOTO_SORT_BASE, -1));
            
            // Arguments receive the item keys but not the leaving-photo values, which only the
            // intent gets.
            arguments.putInt("itemIndex", itemIndex);
            arguments.putString("itemfullpath", itemfullpath);
            arguments.putLong("itemID", itemID);
            
            arguments.putInt("index_id", itemIndex);
            arguments.putString("position", Integer.toString(itemIndex));
            Log.d("OnSaveInstanceHelper", "[HTCAlbum][OnSaveInstanceHelper][restoreSceneState] restore data, item index = " + itemIndex + " path = " + itemfullpath + " id = " + itemID);
        }else if(RESTORE_ID_THUMBNAIL.equalsIgnoreCase(id)){
            Bundle bundle = savedInstanceState.getBundle(RESTORE_THUMBNAILS_BUNDLE);
            if(bundle == null){
                Log.w("OnSaveInstanceHelper", "[HTCAlbum][OnSaveInstanceHelper][restoreSceneState] bundle is null ");
                return;
            }
            int lastViewPhotoIndex = bundle.getInt(RESTORE_LAST_VIEWED_PHOTO_INDEX, -1);
            // A missing or negative saved index aborts without writing anything.
            if(lastViewPhotoIndex <= -1){
                Log.w("OnSaveInstanceHelper", "[HTCAlbum][OnSaveInstanceHelper][restoreSceneState] lastViewPhotoIndex is"+lastViewPhotoIndex);
                return;
            }
            // RESTORE_LAST_VIEWED_PHOTO_INDEX is the same string as the arguments key
            // "last_viewed_photo_index".
            intent.putExtra(RESTORE_LAST_VIEWED_PHOTO_INDEX, lastViewPhotoIndex);
            arguments.putInt("last_viewed_photo_index", lastViewPhotoIndex);        
            Log.d("OnSaveInstanceHelper", "[HTCAlbum][OnSaveInstanceHelper][restoreSceneState] lastViewPhotoIndex is "+lastViewPhotoIndex);
        }
    }
    
    /**
     * Builds the bundle restoreSceneState expects under RESTORE_FULLSCREEN_BUNDLE from the item at
     * the film view's selected position. Returns null if any argument is null or the adapter has
     * no item there.
     */
    public static Bundle getFullScreenInfo(FullFilmView mainView, MediaListAdapter mediaListAdapter, ISceneDisplayControl sceneControl){
        if(mainView == null || mediaListAdapter == null || sceneControl == null){
            Log.w("OnSaveInstanceHelper", "[HTCAlbum][OnSaveInstanceHelper][getFullScreenInfo] illegal parameters");
            return null;
        }
        int position = mainView.getSelectedItemPosition();
        GalleryMedia image = mediaListAdapter.getItem(position);
        if(image == null){
            Log.w("OnSaveInstanceHelper", "[HTCAlbum][OnSaveInstanceHelper][getFullScreenInfo] image is null");
            return null;
        }
        Bundle bundle = new Bundle();
        long id = image.Id();
        String path = image.getDataPath();
        long sortBase = image.getSortBase();
        bundle.putLong("itemID", id);
        bundle.putString("itemfullpath", path);
        // The position fills every index key, e.g. position 3 gives itemIndex 3, index_id 3,
        // position "3" and a leaving index of 3.
        bundle.putInt("itemIndex", position);
        bundle.putInt("index_id", position);
        bundle.putString("position", Integer.toString(position));
        bundle.putInt(RESTORE_LEAVING_FULLSCREEN_PHOTO_INDEX, position);
        bundle.putString(RESTORE_LEAVING_FULLSCREEN_PHOTO_PATH, path);
        bundle.putLong(RESTORE_LEAVING_FULLSCREEN_PHOTO_SORT_BASE, sortBase);
        
        Log.d("OnSaveInstanceHelper", "[HTCAlbum][OnSaveInstanceHelper][getFullScreenInfo] image id = " + id + " path = " + path + " index = " + position + " sort base = " + sortBase);
        return bundle;
    }
    
    /**
     * Removes only the leaving-photo extras; itemIndex, itemfullpath and itemID stay on the
     * intent.
     */
    public static void removeRestoreFullScreenInfoFromIntent(Intent intent){
        if(intent == null){
            Log.w("OnSaveInstanceHelper", "[HTCAlbum][OnSaveInstanceHelper][removeRestoreFullScreenInfoFromIntent] intent is null");
            return;
        }
        intent.removeExtra(RESTORE_LEAVING_FULLSCREEN_PHOTO_INDEX);
        intent.removeExtra(RESTORE_LEAVING_FULLSCREEN_PHOTO_PATH);
        intent.removeExtra(RESTORE_LEAVING_FULLSCREEN_PHOTO_SORT_BASE);
        Log.d("OnSaveInstanceHelper", "[HTCAlbum][OnSaveInstanceHelper][removeRestoreFullScreenInfoFromIntent]done.");
    }
    
    public static final String RESTORE_ID_THUMBNAIL    = "restore_id_thumbnail";
    public static final String RESTORE_THUMBNAILS_BUNDLE  = "restore_thumbnails_bundle";
    public static final String RESTORE_LAST_VIEWED_PHOTO_INDEX  = "last_viewed_photo_index";
    /**
     * Saves the grid's first visible position, which restoreSceneState reads back under
     * RESTORE_THUMBNAILS_BUNDLE; a negative position gives null, so nothing is saved.
     */
    public static Bundle getThumbnailInfo(HeaderGridView mainView){
        if(mainView == null){
            Log.w("OnSaveInstanceHelper", "[HTCAlbum][OnSaveInstanceHelper][getThumbnailInfo] illegal parameter");
            return null;
        }
        int firstVisiblePosittion = mainView.getFirstVisiblePosition();
        if(firstVisiblePosittion <= -1){
            Log.w("OnSaveInstanceHelper", "[HTCAlbum][OnSaveInstanceHelper][getThumbnailInfo] firstVisiblePosittion = "+firstVisiblePosittion);
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putInt(RESTORE_LAST_VIEWED_PHOTO_INDEX, firstVisiblePosittion);
        Log.d("OnSaveInstanceHelper", "[HTCAlbum][OnSaveInstanceHelper][getThumbnailInfo] firstVisiblePosittion = "+firstVisiblePosittion);
        return bundle;
    }

    /**
     * Keys for a pending activity result kept as one Bundle extra on the activity's own intent.
     */
    public static final String RESTORE_LAST_ACTIVITY_RESULT = "key_act_res";
    public static final String LAST_REQUEST_CODE            = "key_act_reqcode";
    public static final String LAST_RESULT_CODE             = "key_act_rescode";
    public static final String LAST_REQUEST_DATA            = "key_act_reqdata";
    /**
     * Replaces any earlier pending result; data may be null and is stored as is.
     */
    public static void onSaveActivityResult(Activity activity, int requestCode, int resultCode, Intent data){
        if(activity == null){
            return;
        }
        Bundle b = new Bundle();
        b.putInt(LAST_REQUEST_CODE, requestCode);
        b.putInt(LAST_RESULT_CODE, resultCode);
        b.putParcelable(LAST_REQUEST_DATA, data);
        activity.getIntent().putExtra(RESTORE_LAST_ACTIVITY_RESULT, b);
        Log.d("OnSaveInstanceHelper", "[HTCAlbum][OnSaveInstanceHelper][ResultRecovery]: onSaveActivityResult");
    }
    
    /**
     * Returns the pending result and removes it, so a second call returns null until
     * onSaveActivityResult runs again.
     */
    public static Bundle onRestoreActivityResult(Activity activity) {
        if (activity == null) {
            return null;
        }
        Bundle extra = activity.getIntent().getBundleExtra(RESTORE_LAST_ACTIVITY_RESULT);
        if (extra != null) {
            activity.getIntent().removeExtra(RESTORE_LAST_ACTIVITY_RESULT);
            Log.d("OnSaveInstanceHelper", "[HTCAlbum][OnSaveInstanceHelper][ResultRecovery]: onRestoreActivityResult");
        }
        return extra;
    }
    
    /**
     * Drops a pending result without reading it.
     */
    public static void onClearActivityResult(Activity activity){
        if(activity == null){
            return;
        }
        activity.getIntent().removeExtra(RESTORE_LAST_ACTIVITY_RESULT);
        Log.d("OnSaveInstanceHelper", "[HTCAlbum][OnSaveInstanceHelper][ResultRecovery]: onClearActivityResult");
    }
    
    /**
     * Keys for FileOperationManager state in the saved-instance Bundle.
     */
    public static final String OPERATION_TYPE = "fileop_type";
    public static final String TARGET_PATH = "fileop_target_path";
    public static final String ALBUM_COLLECTION = "fileop_album_collection";
    public static final String SOURCE_INDEX_LIST = "fileop_source_index_list";
    public static final String SOURCE_URI_LIST = "fileop_source_uri_list";
    /**
     * Does nothing when om is null; otherwise outState must be non-null.
     */
    public static void onSaveFileOperationData(Bundle outState, FileOperationManager om){
        if(om != null){
            outState.putSerializable(OPERATION_TYPE, om.getOperationType());
            outState.putString(TARGET_PATH, om.getTargetFilePath());
            outState.putParcelable(ALBUM_COLLECTION, om.getAlbumCollection());
            outState.putIntegerArrayList(SOURCE_INDEX_LIST, om.getSourceIndexList());
            outState.putParcelableArrayList(SOURCE_URI_LIST, om.getSourceUriList());
            Log.d2("OnSaveInstanceHelper", "[HTCAlbum][OnSaveInstanceHelper][onSaveFileOperationData]: ", "type: ", om.getOperationType(), ", path: ", om.getTargetFilePath());
        }
    }
    
    /**
     * outState is the saved bundle being read; each field is set only when its key holds a value,
     * so missing ones keep om's current values.
     */
    public static void onRestoreFileOperationData(Bundle outState, FileOperationManager om){
        if(om != null){
            FileOperationManager.PROCESS_TYPE type = (FileOperationManager.PROCESS_TYPE)outState.getSerializable(OPERATION_TYPE);
            if(type != null){
                om.setOperationType(type);
            }
            String path = outState.getString(TARGET_PATH);
            if(path != null){
                om.setTargetFolderPath(path);
            }
            GalleryCollection collection = outState.getParcelable(ALBUM_COLLECTION);
            if(collection != null){
                om.setAlbumCollection(collection);
            }
            ArrayList<Integer> list = outState.getIntegerArrayList(SOURCE_INDEX_LIST);
            if(list != null){
                om.setSourceIndexList(list);
            }
            ArrayList<Uri> uris = outState.getParcelableArrayList(SOURCE_URI_LIST);
            if(uris != null){
                om.setSourceUriList(uris);
            }
            Log.d2("OnSaveInstanceHelper", "[HTCAlbum][OnSaveInstanceHelper][onRestoreFileOperationData]: ","type: ", type, ", path: ", path);
        }
    }

}
