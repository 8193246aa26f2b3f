/*
 * Single-item picker scene: a tap on an item is matched against the caller's intent action and
 * either returns that media at once or starts a conversion, for Zoe or cloud items, whose outcome
 * comes back through onConversionResult or onCancelConversion. Both paths end in sendResult, which
 * cancels on null data, optionally converts to native URIs with read permission, and then launches
 * edit-date, wallpaper preview or crop mode, or sets RESULT_OK and finishes. A crop launched with
 * 32513 returns through onActivityResult, which adds collection extras and, when the
 * return_original_uri option was given, the original Zoe video's uri, path and mime type. The copy
 * kept in mCompareGalleryMedia on each tap is what ties that later lookup to the tapped item.
 */
package com.htc.album.picker;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.album.TabPluginDevice.timeline.EditDate.EditDateActivity;
import com.htc.album.helper.MediaProviderHelper;
import com.htc.album.helper.MenuManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.opensense2.widget.IndicatorImage;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;

import java.util.ArrayList;

public class PickerSingleItemScene extends PickerItemBaseScene{

    private static final String TAG = "PickerSingleItemScene";

    /**
     *  this flag is set by the scene option bundle
     */
    private boolean mReturnOriginalUri = false;

    /**
     * get the original selected item to send back the original converted media uri. 
     */
    private GalleryMedia mCompareGalleryMedia = null;

    /**
     * Picker operation type
     */
    private int mOperationType = PickerConstants.PICKER_OPERATION_NONE;

    @Override
    public String sceneIdentity() { return PickerSingleItemScene.class.getSimpleName(); }

    @Override
    public void onEnterScene(Bundle option) {
        // The options are read after the base class has handled the bundle. A null option leaves
        // both flags at their current values, which are false and PICKER_OPERATION_NONE on first
        // entry.
        super.onEnterScene(option);

        if (null != option) {
            mReturnOriginalUri = option.getBoolean("return_original_uri", false);
            mOperationType = option.getInt("key_picker_operation_type", PickerConstants.PICKER_OPERATION_NONE);
        }

        Log.d2(TAG, "[EditDateFlow][PickerSingleItemScene] mOperationType = ", mOperationType);
    }

    @Override
    protected MediaListAdapter createMediaListAdapter(GalleryCollection filterBy) {

        // Returns the base adapter unchanged, so filtering by the collection is done entirely by
        // the base class.
        MediaListAdapter adapter = super.createMediaListAdapter(filterBy);

        return adapter;
    }

    @Override
    protected void onItemSelected(View container, int position) {

        MediaListAdapter adapter = mAdapter;
        ISceneDisplayControl sceneControl = mSceneControl;
        // Without the adapter, scene control or hosting fragment there is nothing to resolve or
        // reply through, so the tap is ignored and the picker stays open.
        if (null == adapter || null == sceneControl) {
            Log.d(TAG, "[HTCAlbum][PickerSingleItemScene][onItemSelected]: adapter or sceneControl is null");
            return;
        }

        Fragment fragment = sceneControl.mfragmentReference();
        if (null == fragment) {
            Log.d(TAG, "[HTCAlbum][PickerSingleItemScene][onItemSelected]: fragment is null");
            return;
        }

        GalleryMedia image = adapter.getItem(position);
        if (null == image) {
            Log.d(TAG, "[HTCAlbum][PickerSingleItemScene][onItemSelected]: image is null");
            return;
        } else if (image.isFake()) {
            Log.d(TAG, "[HTCAlbum][PickerSingleItemScene][onItemSelected]: image is fake");
            return;
        }

        String action = null;
        Intent intentCaller = sceneControl.activityIntent();
        if (null != intentCaller) {
            action = intentCaller.getAction();

            // A from_location caller is treated as GET_CONTENT, and the caller intent is rewritten
            // as well, so code that later reads this intent's action sees GET_CONTENT too.
            if (intentCaller.getBooleanExtra("from_location", false)) {
                action = Intent.ACTION_GET_CONTENT;
                intentCaller.setAction(action);
            }
        }

        // A copy is kept so updateZoeInformation can find this item with a binary search after a
        // crop returns, even if the adapter's list has changed meanwhile.
        mCompareGalleryMedia = new GalleryMedia(image);

        if ("com.htc.album.ACTION_PICK_GEO_PHOTO".equals(action)) {
            Intent data = new Intent();
            // Geo picks always return the MediaProvider form of the uri, whatever the item's own
            // uri scheme is.
            Uri uri = MediaProviderHelper.convertToMPUri(image.getUri(), image.isVideo());
            data.setData(uri);
            double lat = image.getLatitude();
            double lng = image.getLongitude();
            // 255 marks a missing location
            if ((lat != 255.0) && (lng != 255) ) {
                data.putExtra("latitude", lat);
                data.putExtra("longitude", lng);
                sendResult(data);
            } else {
                // If either coordinate equals 255, for example lat 25.03 with lng 255, no location
                // is sent and sendResult(null) cancels the pick.
                sendResult(null);
            }
        } else if(Intent.ACTION_GET_CONTENT.equals(action) || Intent.ACTION_PICK.equals(action) ||
                  "com.htc.album.ACTION_PICK_NF_SINGLE_ITEM".equals(action)){

            Intent data = new Intent();
            Uri uri = image.getUri();
            String type = image.getMimeType();
            data.setDataAndType(uri, type);
            data.putExtra("drm_content", image.isDrm());
            data.putExtra("filename",image.getTitle());

            // Edit-date is checked first, so a Zoe or cloud item picked for edit-date skips
            // conversion. The GalleryMedia parcel put into EXTRA_STREAM here is read back by
            // sendResult.
            boolean disableZoeConversion = isDisableZoeConversion();
            if (PickerConstants.PICKER_OPERATION_EDIT_DATE == mOperationType){
                data.putExtra(Intent.EXTRA_STREAM, image);
                sendResult(data);
            } else if (image.isZoe() && !disableZoeConversion) {
                // When a Zoe item has a null uri, no conversion starts and no result is sent, so
                // the picker simply stays open.
                if( null != uri){
                    ArrayList<Uri> uriList = new ArrayList<Uri>(1);
                    uriList.add( uri);
                    data.putParcelableArrayListExtra( Intent.EXTRA_STREAM, uriList);
                    int style = PickerUtil.getZoeConvertDialogStyle(getPickMode(), getZoeConvertType());
                    startConversion(fragment, style, data, 1);
                }
            } else if (image.isCloud()) {
                // Cloud items go back as-is when the caller asks for a cloud uri. Otherwise they
                // are only converted (style 203, type 2) when a thumbnail URL exists, and nothing
                // is returned when it does not.
                if (PickerUtil.isRequstCloudUri(intentCaller)) {
                    sendResult(data);
                } else {
                    if (null != image.getThumbnailUrl())
                        try {
                            ArrayList<GalleryMedia> imageList = new ArrayList<GalleryMedia>(1);
                            imageList.add(image);
                            
                            data.putParcelableArrayListExtra( Intent.EXTRA_STREAM, imageList);
                            startConversion(fragment, 203, data, 2);
                        } catch (ClassCastException e) {
                            Log.w(TAG,"[HTCAlbum][PickerSingleItemScene][onItemSelected]: online image ClassCastException. "+e);
                        }
                }
            } else {
                sendResult(data);
            }
        } else {
            // Any other action, including a null action when there is no caller intent, produces
            // no result.
            Log.d(TAG, "[HTCAlbum][PickerSingleItemScene][onItemSelected]: This action can't be handled");
        }
    }

    /**
     * Every immediate or conversion result ends here. Null data cancels and finishes; otherwise
     * the branch is chosen from the operation type and the action of the activity's own intent.
     */
    private void sendResult(Intent data) {
        ISceneDisplayControl sceneControl = mSceneControl;
        if (null == sceneControl) {
            Log.d(TAG, "[HTCAlbum][PickerSingleItemScene][sendResult]: sceneControl is null");
            return;
        }

        Activity activity = sceneControl.activityReference();
        if (null == activity) {
            Log.d(TAG, "[HTCAlbum][PickerSingleItemScene][sendResult]: activity is null");
            return;
        }

        if (null == data) {
            Log.d(TAG, "[HTCAlbum][PickerSingleItemScene][sendResult]: intnet result is null");
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
            return;
        }

        // Conversion happens before the branches, so the uri read for crop, wallpaper or RESULT_OK
        // is already the native form.
        boolean nativeUri = isRequestNativeUri();
        if(nativeUri){
            PickerItemHelper.convertToNativeUri(data);
            PickerItemHelper.grantSingleReadUriPermission(data);
        }
            
        Bundle bundleCaller = null;
        String action = null;
        boolean requestCollection = false;

        Intent intentCaller = activity.getIntent();
        if (null != intentCaller) {
            bundleCaller = intentCaller.getExtras();
            action =  intentCaller.getAction();
            requestCollection = intentCaller.getBooleanExtra("key_request_collection", false);
        }

        if (PickerConstants.PICKER_OPERATION_EDIT_DATE == mOperationType){
            
            GalleryCollection collection = (null == mAdapter ? null : mAdapter.getCollection());
            GalleryMedia galleryMedia = data.getParcelableExtra(Intent.EXTRA_STREAM);
            // The collection may be null when there is no adapter. The activity finishes without
            // calling setResult, so the caller receives the activity's default result.
            EditDateActivity.launch(activity, collection, galleryMedia, true, -1);
            activity.finish();
        } else if (Intent.ACTION_GET_CONTENT.equals(action)
                || Intent.ACTION_PICK.equals(action)){

            Uri uri = data.getData();
            String type = data.getType();
            boolean drm = data.getBooleanExtra("drm_content", false);
            String crop = null;
            int croptype = 32513;

            if (null != bundleCaller) {
                crop = bundleCaller.getString("crop");
                croptype = bundleCaller.getInt("cropType", 32513);
            }

            // A croptype of 32516 on DRM content goes to wallpaper preview. Otherwise a crop extra
            // sends the item to crop mode with 32513, the request code that onActivityResult
            // handles. Only when neither applies is the data returned directly.
            if (32516 == croptype && drm) {
                MenuManager.setWallpaperWithPreview(activity, uri, type);
            } else if (null != crop) {
                MenuManager.launchCropMode(activity , uri, type, 32513, bundleCaller);
            } else {
                fillMMInformation(data);
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            }
        } else {
            // Actions other than GET_CONTENT and PICK, such as the NF single item and geo picks,
            // always carry the collection extras. They also carry the whole collection parcel when
            // the caller set key_request_collection.
            fillMMInformation(data);
            if (requestCollection && null != mAdapter) {
                GalleryCollection collection = mAdapter.getCollection();

                Bundle bunlde = new Bundle();
                bunlde.putParcelable("collection_info", collection);

                data.putExtras(bunlde);
            }

            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This handles the crop started by sendResult. Any other request code just finishes the
        // activity without setting a result.
        ISceneDisplayControl sceneControl = mSceneControl;
        if (null == sceneControl) {
            Log.d(TAG, "[HTCAlbum][PickerSingleItemScene][onActivityResult]: sceneControl is null");
            return;
        }

        Activity activity = sceneControl.activityReference();
        if (null == activity) {
            Log.d(TAG, "[HTCAlbum][PickerSingleItemScene][onActivityResult]: activity is null");
            return;
        }

        if (Constants.DEBUG)
            Log.d(TAG , "[HTCAlbum][pickerSingleItemScene][onActivityResult]: " + requestCode + " : " + resultCode);

        boolean nativeUri = isRequestNativeUri();
        if(nativeUri){
            PickerItemHelper.convertToNativeUri(data);
            PickerItemHelper.grantSingleReadUriPermission(data);
        }
        
        switch (requestCode) {
        default:
            activity.finish();
            break;

            case 32513: {

                if (Activity.RESULT_OK == resultCode) {
                    if (null != data) {
                        GalleryCollection collection = mAdapter.getCollection();
                        if (null != collection) {
                            // folder_type joins type, id and display name with spaces, so type 3,
                            // id 42 and name Camera give "3 42 Camera".
                            data.putExtra("folder_type",
                                            collection.getType() + " " + collection.getId() + " " + collection.getDisplayName());
                            fillMMInformation(data);
                        }

                        if (mReturnOriginalUri) {
                            updateZoeInformation(data);
                        }
                    }

                    // Only RESULT_OK reaches this point. A cancelled crop leaves the picker open
                    // so the user can choose again.
                    activity.setResult(resultCode, data);
                    activity.finish();
                }
                break;
            }
        }
    }

    @Override
    protected String getSceneActionBarTitle() {
        // An empty title is returned whenever the scene control or its activity is unavailable.
        String activityName = "";
        if (null == mSceneControl) {
            Log.d(TAG, "[HTCAlbum][PickerSingleItemScene][getSceneActionBarTitle]: sceneControl is null");
            return activityName;
        }

        Activity activity = mSceneControl.activityReference();
        if (null == activity) {
            Log.d(TAG, "[HTCAlbum][PickerSingleItemScene][getSceneActionBarTitle]: activity is null");
            return activityName;
        }

        activityName = activity.getString(R.string.select_a_photo);

        return activityName;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    protected void onConversionResult(Intent resultData, Intent originIntent, int resultCode, int type) {
        // A missing result or source intent is treated as a failed conversion and cancels the
        // whole pick.
        if (null == resultData || null == originIntent) {
            Log.d(TAG, "[HTCAlbum][PickerSingleItemScene][onConversionResult]: result / source intent is null");
            sendResult(null);
            return;
        }

        if (Activity.RESULT_CANCELED == resultCode) {

            // On a cancelled conversion the unconverted item is still returned. The first
            // EXTRA_STREAM uri takes precedence over getData, and it is placed on the original
            // intent so extras such as drm_content and filename survive.
            Uri uri = resultData.getData();
            ArrayList<Uri> uris = resultData.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (null != uris && uris.size() > 0) {
                uri = uris.get(0);
            }

            String type2 = resultData.getType();
            originIntent.setDataAndType(uri, type2);
            sendResult(originIntent);
        } else if(Activity.RESULT_OK == resultCode) {
            Log.d(TAG, "[PickerSingleItemScene][onConversionResult] : result code unkown");
            // Converted output is forwarded as-is. Result codes other than OK and CANCELED send
            // nothing.
            sendResult(resultData);
        }
    }

    @Override
    protected void onCancelConversion() {
        // Dismissing the conversion cancels the pick instead of returning the unconverted item.
        sendResult(null);
    }

    @Override
    protected IndicatorImage.INDICATOR_MODE getSceneIndicatorMode() {
        // The indicator is set to single-selection mode to match this scene's one-tap return.
        IndicatorImage.INDICATOR_MODE mode = IndicatorImage.INDICATOR_MODE.SINGLE_PICKER;

        return mode;
    }

    private void fillMMInformation(Intent intent) {
        // If the adapter, intent or collection is missing, no collection extras are added and the
        // result is sent without them.
        if (null == mAdapter) {
            Log.d(TAG, "[PickerSingleItemScene][fillCollectionInformation] : mAdapter is null");
            return;
        }

        if (null == intent) {
            Log.d(TAG, "[PickerSingleItemScene][fillCollectionInformation] : intent is null");
            return;
        }

        GalleryCollection collection = mAdapter.getCollection();
        if (null != collection) {
            // Source type, type and id are written as three separate extras, unlike the single
            // folder_type string built in onActivityResult.
            intent.putExtra("collection_source", collection.getSourceType());
            intent.putExtra("collection_type", collection.getType());
            intent.putExtra("collection_id", collection.getId());
        }
    }

    /**
     * add original media information if necessary.
     */
    private void updateZoeInformation(Intent intent) {
        // Each missing piece (intent, adapter, list, remembered item or search hit) ends the
        // method quietly, so the crop result is still returned, just without the original-file
        // extras.
        if (null == intent) {
            Log.d(TAG, "[PickerSingleItemScene][updateZoeInformation] : intent is null");
            return;
        }

        MediaListAdapter adapter = mAdapter;
        if (null == adapter) {
            Log.d(TAG, "[PickerSingleItemScene][updateZoeInformation]: adapter is null");
            return;
        }

        ImageManager.ImageListUber listUber = adapter.getImageListUber();
        if (null == listUber) {
            Log.d(TAG, "[PickerSingleItemScene][updateZoeInformation]: listUber is null");
            return;
        }

        if (null == mCompareGalleryMedia) {
            Log.d(TAG, "[PickerSingleItemScene][updateZoeInformation]: mCompareGalleryMedia is null");
            return;
        }

        // A negative result means the remembered item is no longer in the list. A non-negative
        // index is used directly as the adapter position.
        int returnOriginalIndex = listUber.binarySearch(mCompareGalleryMedia);
        if (returnOriginalIndex < 0) {
            Log.d(TAG, "[PickerSingleItemScene][updateZoeInformation]: returnOriginalIndex < 0");
            return;
        }

        GalleryMedia galleryMedia = adapter.getItem(returnOriginalIndex);
        if (null == galleryMedia) {
            Log.d(TAG, "[PickerSingleItemScene][updateZoeInformation]: image is null");
            return;
        }

        // Only Zoe videos get the extra fileuri, filepath and mime_type. The uri is converted with
        // convertURI_MMPtoMP when native URIs are requested, which keeps it consistent with the
        // converted result data.
        if (galleryMedia.isZoe() && galleryMedia.isVideo() && mReturnOriginalUri) {
            Uri uri = galleryMedia.getUri();

            boolean nativeUri = isRequestNativeUri();
            if(nativeUri){
                uri = MediaManager.convertURI_MMPtoMP(uri);
            }

            intent.putExtra("fileuri", uri);
            intent.putExtra("filepath", galleryMedia.getDataPath());
            intent.putExtra("mime_type", galleryMedia.getMimeType());
        }
    }
}
