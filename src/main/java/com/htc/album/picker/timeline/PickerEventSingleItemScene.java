/*
 * Handles a single-item pick from an event-grouped timeline. A tap on a cover resolves the media,
 * checks the caller's intent action, and then either returns the item's URI at once or sends it
 * through a conversion step first (Zoe items, and cloud items unless the caller asks for cloud
 * URIs). Every answer goes through sendResult, which can hand off to wallpaper preview or crop
 * mode instead of finishing. onActivityResult handles request code 32513, the same value
 * sendResult passes to crop mode. The last tapped section and the wrapped media are kept in fields
 * so later callbacks can attach collection extras and find the item again for its original URI.
 */
package com.htc.album.picker.timeline;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.timeline.TimelineAdapter;
import com.htc.album.TabPluginDevice.timeline.TimelineCollection;
import com.htc.album.helper.MenuManager;
import com.htc.album.modules.collection.CoverMedia;
import com.htc.album.picker.PickerItemHelper;
import com.htc.album.picker.PickerItemMedia;
import com.htc.album.picker.PickerUtil;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.CoverMediaList;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.widget.IndicatorImage;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;

import java.util.ArrayList;

public class PickerEventSingleItemScene extends PickerEventItemBaseScene {
private final static String TAG = PickerEventSingleItemScene.class.getSimpleName();
    
    /**
     * Set from the "return_original_uri" extra on entering the scene. When true, a successful crop
     * result also gets the original file uri, path and mime of a Zoe video.
     */
    private boolean mReturnOriginalUri = false;
    /**
     * The last tapped cover wrapped with its collection id. updateZoeInformation uses it as the
     * search key.
     */
    private PickerItemMedia mPickerItemMedia = null;
    /**
     * Adapter section of the last tapped cover. It stays -1 until a tap gets past every lookup
     * check, and is read by fillMMInformation, the collection_info extra and onActivityResult.
     */
    private int mItemSelected = -1;
    
    @Override
    public String sceneIdentity() {
        return "PickerEventSingleItemScene";
    }

    @Override
    public void onEnterScene(Bundle data) {
        super.onEnterScene(data);
        if(data!=null){
            // A missing extra reads as false. A null bundle keeps the field's earlier value.
            mReturnOriginalUri = data.getBoolean("return_original_uri",false);
        }
    }
    
    @Override
    public void onViewSelected(int section, int collection, int collectionType) {
        Fragment fragment = null;
        final TimelineAdapter adapter = (TimelineAdapter) mAdapter;
        final ISceneDisplayControl sceneControl = mSceneControl;

        if(adapter != null && sceneControl != null){
            if(PickerUtil.isFolderPicker(getPickerMode())){
                checkCollectionReady(adapter.getItem(section));
            }else{
                if (collectionType==5) {
                    onMoreViewSelected(section, collection);
                }else if(collectionType==2){
                    super.onViewSelected(section, collection, collectionType);                    
                }else{
                    fragment = sceneControl.mfragmentReference();
                    if(fragment == null){
                        Log.d(TAG, "[HTCAlbum][" + TAG + "][onViewSelected]: fragment is null");
                        return;
                    }

                    final TimelineCollection mediaTree = adapter.getItem(section);
                    if(mediaTree == null){
                        Log.d(TAG, "[HTCAlbum][" + TAG + "][onViewSelected]: collection is null");
                        return;
                    }

                    final CoverMediaList list = mediaTree.getCoverList();
                    if(list == null){
                        Log.d(TAG, "[HTCAlbum][" + TAG + "][onViewSelected]: coverList is null");
                        return;
                    }

                    final int length = list.getCount();
                    
                    // collection indexes the section's cover list, so for example index 4 in a
                    // list of 4 covers stops here.
                    if(collection >= length){
                        Log.d(TAG, "[HTCAlbum][" + TAG + "][onViewSelected]: index out of bound : subIndex= " + collection + " list size = " + length);
                        return;
                    }
                    final CoverMedia image = list.getMediaAt(collection);
                    
                    if (image == null) {
                        Log.d(TAG, "[HTCAlbum][" + TAG + "][onViewSelected]: image is null");
                        return;
                    }
                    // Recorded only once the cover has resolved, so extras added later refer to
                    // the section that really holds it.
                    mItemSelected = section;
                    
                    Intent intentCaller = sceneControl.activityIntent();
                    String action = null;
                    if (intentCaller != null) {
                        action = intentCaller.getAction();
                        // A caller flagged from_location is treated as GET_CONTENT, and the action
                        // is written back onto the caller intent object so later readers of that
                        // same intent see it too.
                        boolean fromLocation = intentCaller.getBooleanExtra("from_location", false);
                        if (fromLocation) {
                            action = Intent.ACTION_GET_CONTENT;
                            intentCaller.setAction(action);
                        }
                    }
                    
                    mPickerItemMedia = new PickerItemMedia(mediaTree.getId(), image);
                    
                    // Only these four actions lead to a result. Any other action logs and returns
                    // without finishing.
                    if (Intent.ACTION_GET_CONTENT.equals(action)
                            || Intent.ACTION_PICK.equals(action)
                            || "com.htc.album.ACTION_PICK_NF_SINGLE_ITEM".equals(action)
                            || "com.htc.album.ACTION_PICK_NF_EVENT_SINGLE_ITEM".equals(action)) {
                        
                        Intent result = new Intent();
                        Uri imgUri = image.getUri();
                        result.setDataAndType(imgUri, image.getMimeType());
                        result.putExtra("drm_content", image.isDrm());
                        result.putExtra("filename", image.getTitle());
                        // When isDisableZoeConversion is true, a Zoe item skips conversion and
                        // falls through to the cloud or direct branches.
                        boolean ZoeStart = isDisableZoeConversion();
                        
                        // A Zoe item goes to startConversion as a one-element EXTRA_STREAM list,
                        // with a dialog style chosen from pick mode and convert type. The outcome
                        // arrives in onConversionResult or onCancelConversion. A Zoe item with a
                        // null uri gets no result at all.
                        if (image.isZoe() && !ZoeStart) {
                            if(imgUri!=null){
                                int dialogStyle;
                                ArrayList<Uri> list2 = new ArrayList<Uri>(1);
                                list2.add(imgUri);
                                result.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list2);
                                dialogStyle  = PickerUtil.getZoeConvertDialogStyle(getPickMode(),getZoeConvertType());
                                startConversion(fragment, dialogStyle, result, 1);
                            }
                        }else if (image.isCloud()) {
                            // A cloud item is returned as is when the caller asks for cloud URIs.
                            // Otherwise it needs a thumbnail URL to be converted with style 203
                            // and type 2. If it has neither, nothing is returned.
                            if (PickerUtil.isRequstCloudUri(intentCaller)) {
                                sendResult(result);
                            } else if (image.getThumbnailUrl() != null) {
                                try {
                                    ArrayList<GalleryMedia> list2 = new ArrayList<GalleryMedia>(1);
                                    list2.add(image);
                                    result.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list2);
                                    startConversion(fragment, 203, result, 2);
                                } catch (ClassCastException e) {
                                    Log.w(TAG, "[HTCAlbum][PickerSingleItemScene][onItemSelected]: online image ClassCastException. "+e);
                                }
                            }
                        } else {
                            sendResult(result);
                        }
                    } else {
                        Log.d(TAG, "[HTCAlbum][" + TAG + "][onViewSelected]: This action can't be handled: " + action);
                        return;
                    }
                }
            }
        }else{
            Log.d(TAG, "[HTCAlbum][" + TAG + "][onViewSelected]: adapter or sceneControl is null");
            return;
        }
    }

    /**
     * Delivers the chosen item to the caller. A null result cancels the pick and finishes the
     * activity. Otherwise the action and extras of the activity's intent decide between wallpaper
     * preview, crop mode and a direct RESULT_OK.
     */
    private void sendResult(Intent result){
        ISceneDisplayControl scneControl = mSceneControl;
        
        if(scneControl == null){
            Log.d(TAG, "[HTCAlbum][" + TAG + "][sendResult]: sceneControl is null");
            return;
        }
        Activity activity = (Activity) scneControl.activityReference();

        if(activity == null){
            Log.d(TAG, "[HTCAlbum][" + TAG + "][sendResult]: activity is null");
            return;
        }
        if(result == null){
            Log.d(TAG, "[HTCAlbum][" + TAG + "][sendResult]: intnet result is null");
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
            return;
        }
        
        // Native-URI conversion and the read grant happen before branching, so every path below
        // works with the converted uri.
        if(isRequestNativeUri()){
            PickerItemHelper.convertToNativeUri(result);
            PickerItemHelper.grantSingleReadUriPermission(result);
        }
        
        Intent intentCaller = activity.getIntent();
        Bundle extras = null;
        String action = null;
        boolean returnCollection = false;

        if (intentCaller != null) {
            extras = intentCaller.getExtras();
            action = intentCaller.getAction();
            returnCollection = intentCaller.getBooleanExtra("key_request_collection", false);
        }
        
        // For GET_CONTENT and PICK, a DRM item with cropType 32516 goes to the wallpaper preview,
        // and a "crop" extra starts crop mode. Otherwise the item is returned directly. Example:
        // extras hold crop="true" and no cropType, so cropType is 32513, the first test fails and
        // crop mode starts.
        if (Intent.ACTION_GET_CONTENT.equals(action) || Intent.ACTION_PICK.equals(action)) {
            Uri uri = result.getData();
            String mime = result.getType();
            boolean isDrm = result.getBooleanExtra("drm_content", false);
            String cropString = null;
            // 32513 covers both the no-extras case and a missing cropType key.
            int cropType = 32513;

            if (extras != null) {
                cropString = extras.getString("crop");
                cropType = extras.getInt("cropType", 32513);
            }

            // A DRM file picked for this crop type goes to the wallpaper preview instead
            if (32516 == cropType && isDrm) {
                MenuManager.setWallpaperWithPreview(activity, uri, mime);
            } else if(cropString != null) {
                // Start cropping as crop parameter is present
                MenuManager.launchCropMode(activity, uri, mime, 32513, extras);
            } else {
                // Return the picked item directly
                fillMMInformation(result);
                activity.setResult(Activity.RESULT_OK, result);
                activity.finish();
            }
        } else {
            // The remaining accepted actions always return directly. When key_request_collection
            // is true, the whole selected collection is also added as the collection_info
            // parcelable.
            fillMMInformation(result);
            if (returnCollection && (mAdapter != null)) {
                TimelineCollection collection = ((TimelineAdapter)mAdapter).getItem(mItemSelected);
                Bundle bundle = new Bundle();
                bundle.putParcelable("collection_info", collection);
                result.putExtras(bundle);
            }
            activity.setResult(Activity.RESULT_OK, result);
            activity.finish();
        }
    }
    

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final ISceneDisplayControl sceneControl = mSceneControl;
        if(sceneControl == null){
            Log.d(TAG, "[HTCAlbum][" + TAG + "][onActivityResult]: sceneControl is null");
            return;
        }
        Activity activity = (Activity) sceneControl.activityReference();
        if (activity == null) {
            Log.d(TAG, "[HTCAlbum][" + TAG + "][onActivityResult]: activity is null");
            return;
        }
        if (Constants.DEBUG) {
            Log.d(TAG, "[HTCAlbum][" + TAG + "][onActivityResult]: " + requestCode + " : " + resultCode);
        }
        if(isRequestNativeUri()){
            PickerItemHelper.convertToNativeUri(data);
            PickerItemHelper.grantSingleReadUriPermission(data);
        }
        switch (requestCode) {
            case 32513:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        TimelineCollection collection = ((TimelineAdapter)mAdapter).getItem(mItemSelected);
                        if(collection!=null){
                            // folder_type joins type, id and display name with spaces. For
                            // example, type 3, id 42 and name "Trip" give "3 42 Trip".
                            data.putExtra("folder_type", collection.getType()+" "+collection.getId()+" "+collection.getDisplayName());
                            fillMMInformation(data);
                        }
                        // Original-URI extras are added only when the scene was entered with
                        // return_original_uri set.
                        if(mReturnOriginalUri){
                            updateZoeInformation(data);
                        }
                    }
                    activity.setResult(resultCode, data);
                    activity.finish();
                }
                break;
            default: 
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
    
    @Override
    protected String getSceneActionBarTitle() {
        String title = "";
        if(mSceneControl == null){
            return title;
        }
        
        Activity activity = (Activity)mSceneControl.activityReference();

        if(activity == null){
            return title;
        }
        
        int mode = getPickerMode();
        if(PickerUtil.isFolderPicker(mode)){
            title = activity.getString(R.string.select_an_event);
        }else{
            title = activity.getString(R.string.select_a_photo);            
        }

        return title;
    }
    
    @Override
    public boolean onBackPressed() {
        return false;
    }
    
    @Override 
    protected void onConversionResult(Intent resultIntent,Intent uriIntent,
            int resultCode ,int convertType){
        
        if(resultIntent == null || uriIntent == null){
            Log.d(TAG, "[HTCAlbum][" + TAG + "][onConversionResult]: result / source intent is null");
            sendResult(null);
            return ;
        }
        
        if(resultCode == 0){
            Uri uri = resultIntent.getData();
            ArrayList<Uri> list = resultIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if(list != null && list.size() > 0){
                uri = list.get(0);
            }

            uriIntent.setDataAndType(uri,resultIntent.getType());
            sendResult(uriIntent);
        }else if(resultCode == -1){
            // unknown result code, return the result as it is
                Log.d(TAG, "[" + TAG + "][onConversionResult] : result code unkown");
                sendResult(resultIntent);
        }
    }
    
    @Override 
    protected void onCancelConversion(){
        sendResult(null);
    }
    
    @Override
    protected IndicatorImage.INDICATOR_MODE getSceneIndicatorMode(){
        return IndicatorImage.INDICATOR_MODE.SINGLE_PICKER;
    }
    
    /**
     * Adds source type, type and id of the collection at mItemSelected. Nothing is added when the
     * adapter or intent is null or no collection is found there.
     */
    private void fillMMInformation(Intent  intent){
        if(mAdapter == null){
            Log.d(TAG, "[" + TAG + "][fillCollectionInformation] : mAdapter is null");
            return ;
        }
        
        if(intent == null){
            Log.d(TAG, "[" + TAG + "][fillCollectionInformation] : intent is null");
            return ;
        }
        
        final TimelineCollection collection = ((TimelineAdapter)mAdapter).getItem(mItemSelected);
        
        if(collection != null){
            intent.putExtra("collection_source", collection.getSourceType()); 
            intent.putExtra("collection_type", collection.getType());
            intent.putExtra("collection_id", collection.getId());
        }        
    }

    /**
     * Finds the tapped media again in its section's cover list and, for a Zoe video, adds fileuri,
     * filepath and mime_type. Every missing piece along the way logs and returns without touching
     * the intent.
     */
    private void updateZoeInformation(Intent resultIntent) {
        if (resultIntent == null) {
            Log.d(TAG, "[" + TAG + "][updateZoeInformation] : intent is null");
            return;
        }
        if (mAdapter == null) {
            Log.d(TAG, "[" + TAG + "][updateZoeInformation]: adapter is null");
            return;
        }
        if (mPickerItemMedia == null) {
            Log.d(TAG, "[PickerSinglePickerEventSingleItemSceneItemScene][updateZoeInformation]: mCompareGalleryMedia is null");
            return;
        }
        
        TimelineCollection collection = ((TimelineAdapter) mAdapter).getItem(mItemSelected);
        if (collection == null) {
            Log.d(TAG, "[" + TAG + "][updateZoeInformation]: collection is null");
            return;
        }
        CoverMediaList coverList = collection.getCoverList();
        if (coverList == null || coverList.getCount() == 0) {
            Log.d(TAG, "[" + TAG + "][updateZoeInformation]: coverList is null");
            return;
        }
        // binarySearch needs an ordered list, so the sort must come first. A negative index means
        // the item was not found, and nothing is added.
        coverList.sort();
        int index = coverList.binarySearch(mPickerItemMedia);
        if (index < 0) {
            Log.d(TAG, "[" + TAG + "][updateZoeInformation]: returnOriginalIndex < 0");
            return;
        }
        CoverMedia image = coverList.getMediaAt(index);
        if (image == null) {
            Log.d(TAG, "[" + TAG + "][updateZoeInformation]: image is null");
            return;
        }
        if (image.isZoe() && image.isVideo() && mReturnOriginalUri) {
            
            Uri uri = image.getUri();
            
            // With a native-URI request the stored uri is converted through MediaManager, so
            // fileuri matches the form of the result's data uri.
            if(isRequestNativeUri()){
                uri = MediaManager.convertURI_MMPtoMP(uri);
            }
            
            resultIntent.putExtra("fileuri", uri);
            resultIntent.putExtra("filepath", image.getDataPath());
            resultIntent.putExtra("mime_type", image.getMimeType());
        }
    }
}
