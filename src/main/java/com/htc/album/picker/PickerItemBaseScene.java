/*
 * Provides the shared base for picker scenes: it reads the picker's options from the activity
 * intent, sets the gallery collection's media types, service types, MIME filter and where clause
 * before the base adapter is built, and picks the start position and action-bar title. Subclasses
 * supply the indicator mode and item selection, and can call startConversion. That call keeps one
 * processor manager at a time, whose listener pauses the media cache while work runs and reports
 * back through onConversionResult or onCancelConversion. The processor also gets the first chance
 * at fragment dialogs; its dialog is dismissed on pause and the processor is released on stop.
 */
package com.htc.album.picker;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.TabPluginDevice.LocalThumbnailBaseScene2D;
import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.util.IMediaCacheManager;
import com.htc.album.processor.ImageProcessorManager;
import com.htc.album.processor.OnlineImageProcessorManager;
import com.htc.album.processor.ZoeImageProcessorManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.widget.FragmentSceneMainBase;
import com.htc.opensense2.widget.IndicatorImage;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.widget2d.interfaces.IItemLayoutBinder;

import java.util.ArrayList;

public abstract class PickerItemBaseScene extends LocalThumbnailBaseScene2D{
    /**
     * When set from the title_text extra, this wins over every other title source in
     * onUpdateActionBarTitle.
     */
    private String mCustomizeTitleText = null;
    private boolean mDisableZoeConversion = false;
    private boolean mRequestNativeUri = false;
    /**
     * One bundle shared by every grid holder bound in onGridItem2DDataBindMedia, so changing it
     * affects all of them.
     */
    private Bundle mViewItemExtraInfo = new Bundle(1); //RAW use it only
    private ArrayList<Uri> mPreSelectedList = new ArrayList<Uri>();
    /**
     * At most one processor is held; startConversion and onStop release the previous one.
     */
    private ImageProcessorManager mImageProcessor = null;
    private int mPickerMode = 0;
    /**
     * Keeps 785 until createMediaListAdapter replaces it from the intent.
     */
    private int mSupportedMediaTypes = 785;
    private int mCustomize_string_id = 0;
    private String mCustomize_app_name = null;
    private boolean mIsFromExternal = false;
    private boolean mIsRequestZoeImageOnly = false;
    private boolean mRequestDropDownList = false;

    @Override
    public String sceneIdentity() {
        return "PickerItemBaseScene";
    }

    /**
     * The base scene entry runs first; the intent options are then cached into the fields that
     * getStartupIndex, onUpdateActionBarTitle and the accessors read.
     */
    @Override
    public void onEnterScene(Bundle paramBundle) {
       super.onEnterScene(paramBundle);
       getCustomizeData();
    }

    @Override
    protected MediaListAdapter createMediaListAdapter(GalleryCollection collection) {
        // Returns null without configuring the collection when the scene control, collection or
        // activity intent is missing.
        if(null==mSceneControl)
            return null;
        if (null == collection)
            return null;

        Intent intent = mSceneControl.activityIntent();
        if(intent==null)
            return null;
        mPickerMode = intent.getIntExtra("picker_mode", 0);
        int supportedMediaTypes = intent.getIntExtra("key_int_supported_media_types", 0);
        // A nonzero key_int_supported_media_types extra overrides the type derived from the picker
        // mode; with the extra at 0 the value comes from PickerUtil.getMediaType(mPickerMode).
        if(0 != supportedMediaTypes)
            mSupportedMediaTypes = supportedMediaTypes;
        else
            mSupportedMediaTypes = PickerUtil.getMediaType(mPickerMode);

        // Service types default to 31 when the caller sends none.
        int supportedTypes = intent.getIntExtra("key_int_supported_service_types", 31);
        Log.d2("PickerItemBaseScene", "[createMediaListAdapter][PickerMediaType] serviceType = ", supportedTypes, ", mSupportedMediaTypes = ", mSupportedMediaTypes, ", externalMediaTypes = ", supportedMediaTypes);
        collection.setSupportedMediaTypes(mSupportedMediaTypes);
        collection.setSupportedServiceType(supportedTypes);

        String filter = intent.getStringExtra("MimeTypeFilter");
        collection.setFilter(filter);

        boolean isDeletePicker = PickerUtil.isDeletePicker(mPickerMode);
        boolean isPickVideo = (0 != (mPickerMode & 0x2000));
        boolean isExcludeSemiVideo = intent.getBooleanExtra(
                "key_exclude_hyperlapse_semivideo", true);
        // The extra where clause is added only when all four hold: not a delete picker, bit 0x2000
        // set in the mode, the exclude extra true (its default), and the feature check passing for
        // the activity.
        if(!isDeletePicker && isPickVideo
                && isExcludeSemiVideo
                && CustFeatureItem.isSupportSemiVideo(mSceneControl.activityReference())){
                collection.setCustomWhere("( htc_type IS NULL OR htc_type & 2097152 = 0 ) ");
        }

        // The collection must be fully configured before this call, since the base class builds
        // the adapter from it.
        MediaListAdapter adapter = super.createMediaListAdapter(collection);

        Fragment hostFrg = mSceneControl.mfragmentReference();
        boolean isFragmentControlDataChange = false;
        if (hostFrg instanceof FragmentSceneMainBase) {
            isFragmentControlDataChange = ((FragmentSceneMainBase) hostFrg).isFragmentControlDataChange();
        }
        // When the host fragment reports that it controls data changes, the adapter stops
        // monitoring collection changes on its own.
        if(null!=adapter && isFragmentControlDataChange){
            adapter.setEnableMonitorCollectionChange(false);
        }
        if(Constants.DEBUG){
            Log.d2( "PickerItemBaseScene", "[PickerItemBaseScene][createMediaListAdapter][onCollectionChange] monitorOnCollectionChange = ", adapter == null ? null : Boolean.valueOf(adapter.needMonitorOnDataChangeListener()), ", isNull(hostFragment) = ", hostFrg == null, ", isFrgDataChange = ", isFragmentControlDataChange);
        }
        return adapter;
    }

    @Override
    public void onNewAdapter(Bundle parameters) {
        super.onNewAdapter(parameters);
        // Message 10020 is delayed by 600 ms; onBindAdapter cancels it, so it only fires if
        // binding has not happened within that delay.
        onPostMessage(10020, null, 600);
    }

    @Override
    public void onBindAdapter() {
        super.onBindAdapter();
        // Cancels the pending delayed message, then posts 10024 with no delay.
        onRemoveMessage(10020);
        onPostMessage(10024, null, 0);
    }

    @Override
    public boolean enableProgressLoading() {
        return true;
    }

    @Override
    protected int getStartupIndex() {
        int startupIndex = super.getStartupIndex();
        // Falls back to the base index when the scene control, main view or intent is missing.
        if (mSceneControl == null || mMainView == null)
            return startupIndex;

        Intent intent = mSceneControl.activityIntent();
        if(intent==null)
            return startupIndex;

        // Internal launch: photo_position is consumed once and removed, then clamped to the range
        // 0 to count-1; e.g. position 10 with 5 items gives 4, and -3 gives 0. Without an adapter
        // the position cannot be checked, so 0 is used.
        if (!mIsFromExternal) {
            startupIndex = intent.getIntExtra("photo_position", 0);
            intent.removeExtra("photo_position");
            if (startupIndex <= 0)
                startupIndex = 0;
            else if (mAdapter != null) {
                int count = mAdapter.getCount()-1;
                if (startupIndex >= count)
                    startupIndex = count;
            } else {
                Log.w("PickerItemBaseScene", "[getStartupIndex]can't get the lastest position");
                startupIndex = 0;
            }
        } else {
            // External launch: a last_viewed_photo_index other than -1 resets the remembered last
            // item and becomes the start index without clamping; otherwise the base index stays.
            int nViewPhotoIndex = intent.getIntExtra("last_viewed_photo_index", -1);
            if (-1 != nViewPhotoIndex) {
                onLastViewItemReset();
                startupIndex = nViewPhotoIndex;
            }
        }
        return startupIndex;
    }

    /**
     * Copies the caller's options into fields; with no scene control or intent every field keeps
     * its initial value.
     */
    private void getCustomizeData() {
        if (mSceneControl != null) {
            Intent intent = mSceneControl.activityIntent();
            if (intent != null) {
                mCustomizeTitleText = intent.getStringExtra("title_text");
                // getParcelableArrayListExtra returns null when the extra is absent, so
                // getPreSelectedList can return null.
                mPreSelectedList = intent.getParcelableArrayListExtra("preselect_uris");
                mDisableZoeConversion = intent.getBooleanExtra("disable_zoe_conversion", false);
                mRequestNativeUri = intent.getBooleanExtra("key_request_native_uri", false);
                mIsFromExternal = intent.getBooleanExtra("external_picker", false);
                mIsRequestZoeImageOnly = intent.getBooleanExtra("key_request_zoe_image_only", false);
                mRequestDropDownList = intent.getBooleanExtra("request_dropdown_list", false);
                boolean bHideRawIndicator = intent.getBooleanExtra("key_exclude_raw_info", false);
                // Stored in the shared bundle that every grid holder receives.
                mViewItemExtraInfo.putBoolean("key_hide_raw_indicator", bHideRawIndicator);
                // To retrieve string resource of specific apk
                mCustomize_string_id = intent.getIntExtra("customize_thumbnail_title_string_id", 0);
                // The string id and package name are used only as a pair in
                // onUpdateActionBarTitle.
                mCustomize_app_name = intent.getStringExtra("customize_title_package_name");
                Log.d2("PickerItemBaseScene", "[getCustomizeData] mRequestNativeUri = ", mRequestNativeUri);
            }
        }
    }

    protected final boolean isDisableZoeConversion(){
        return mDisableZoeConversion;
    }

    protected final boolean isRequestNativeUri(){
        return mRequestNativeUri;
    }

    protected final ArrayList<Uri> getPreSelectedList(){
        return mPreSelectedList;
    }

    protected final int getPickMode(){
        return mPickerMode;
    }

    /**
     * Last-resort title, empty here; subclasses can override it to supply their own.
     */
    protected String getSceneActionBarTitle() {
        return "";
    }

    /**
     * Returns 257 when the image-only request flag is set; otherwise the media types resolved in
     * createMediaListAdapter, or 785 if that has not run.
     */
    protected final int getZoeConvertType() {
        return mIsRequestZoeImageOnly ? 257
                : mSupportedMediaTypes;
    }

    protected final boolean requestDropDownList(){
        return mRequestDropDownList;
    }

    @Override
    public boolean onEnableActionBarBackButton() {
        return true;
    }

    @Override
    public boolean onActionBackPressedOverride() {
        // Forwards the back press to the activity and reports it handled; returns false when no
        // activity is available.
        if(mSceneControl != null && mSceneControl.activityReference() != null) {
            mSceneControl.activityReference().onBackPressed();
        } else {
            Log.d("PickerItemBaseScene", "[PickerItemBaseScene][onActionBackPressedOverride] mSceneControl null");
            return false;
        }
        return true;
    }

    @Override
    public final String onUpdateActionBarTitle() {
        // Title priority: the title_text extra, then a string resource loaded from another
        // installed package, then getSceneActionBarTitle.
        if(mCustomizeTitleText != null){
            return mCustomizeTitleText;
        }

        // To retrieve string resource of specific apk
        if (mCustomize_string_id > 0 && mCustomize_app_name != null) {
            // Any failure loading the other package's resources or string is logged and falls
            // through to the scene's own title.
            try {
                PackageManager pkManager = mSceneControl.activityReference().getPackageManager();
                Resources resGallery = pkManager.getResourcesForApplication(mCustomize_app_name);
                return resGallery.getString(mCustomize_string_id);
            } catch (Exception e) {
                Log.w("PickerItemBaseScene", "[onUpdateActionBarTitle] exception, string_id:" + mCustomize_string_id + " pkg name: " + mCustomize_app_name);
            }
        }

        return getSceneActionBarTitle();
    }

    protected final void startConversion(Fragment fragment, int dlgStyle, Intent source, int covertOption){
        // Any running processor is released first so only one exists; if the option is not 0, 1 or
        // 2 the method logs and returns with no processor left.
        if(mImageProcessor != null){
            mImageProcessor.release();
            mImageProcessor = null;
        }

        // Options 0, 1 and 2 pick ImageProcessorManager, ZoeImageProcessorManager and
        // OnlineImageProcessorManager, each with a listener that remembers the option.
        if(0 == covertOption)
            mImageProcessor = new ImageProcessorManager(fragment, new ImageProcessListener(covertOption));
        else if(1 == covertOption)
            mImageProcessor = new ZoeImageProcessorManager(fragment, new ImageProcessListener(covertOption));
        else if (2 == covertOption)
            mImageProcessor = new OnlineImageProcessorManager(fragment, new ImageProcessListener(covertOption));
        else{
            Log.d("PickerItemBaseScene", "[PickerItemBaseScene][prepareDataForConversion]: no this convert option");
            return;
        }

        // The dialog style and source intent go straight to the chosen manager; results come back
        // through ImageProcessListener.
        mImageProcessor.startProcessing(dlgStyle, source);
    }

    /**
     * Hook called with the manager's result, source, result code and the option passed to
     * startConversion; empty here.
     */
    protected void onConversionResult(Intent result, Intent source, int resultCode, int convertType){ }

    protected void onCancelConversion(){ }

    /**
     * Listener bound to one conversion; mConvertType carries the startConversion option back so
     * onConversionResult can tell which manager produced the result.
     */
    private final class ImageProcessListener implements ImageProcessorManager.OnImageProcessListener{
        int mConvertType;

        public ImageProcessListener(int convertType){
            mConvertType = convertType;
        }

        @Override
        public void OnProcessBegin() {
            // The media cache stays paused for the whole conversion and is resumed by each end or
            // cancel callback.
            IMediaCacheManager cacheMgr = mCacheManager;
            if(cacheMgr != null)
                cacheMgr.pause();
        }

        /**
         * Resumes the cache only while the activity is running, so a conversion ending after that
         * leaves the cache paused.
         */
        private void resumeCacheManagerIfNecessary(){
            IMediaCacheManager cacheMgr = mCacheManager;
            ISceneDisplayControl sceneContorl = mSceneControl;
            // 3: activity is running
            if(cacheMgr != null && sceneContorl != null && 3 == sceneContorl.activityLifeCycle()){
                cacheMgr.resume();
            }
        }

        @Override
        public void OnProcessEnd(ImageProcessorManager processorMgr) {
            resumeCacheManagerIfNecessary();

            // A null manager only logs, so onConversionResult is not called for it.
            if(processorMgr == null)
                Log.d("PickerItemBaseScene", "[PickerItemBaseScene][ImageProcessListener]: processorMgr null");
            else
                onConversionResult(processorMgr.getResult(), processorMgr.getSource(), processorMgr.getResultCode(), mConvertType);
        }

        @Override
        public void OnCancelPirorProcess() {
            resumeCacheManagerIfNecessary();
        }

        /**
         * Unlike OnCancelPirorProcess, this cancel also notifies the subclass through
         * onCancelConversion.
         */
        @Override
        public void OnCancelProcessing() {
            resumeCacheManagerIfNecessary();

            onCancelConversion();
        }
    }

    @Override
    public boolean onCreateFragmentDialog(int id, Bundle args) {
        boolean result = false;
        // The processor sees the dialog id first, with null arguments; the base class handles the
        // id only if the processor returns false.
        if(mImageProcessor != null)
            result = mImageProcessor.onCreateFragmentDialog(id, null);
        return result ? result : super.onCreateFragmentDialog(id, args);
    }

    @Override
    public boolean onDismissFragmentDialog(int id) {
        boolean result = false;
        // Same order as dialog creation: processor first, base class only on false.
        if(mImageProcessor != null)
            result = mImageProcessor.onDismissFragmentDialog(id);
        return result ? result : super.onDismissFragmentDialog(id);
    }

    @Override
    public void onPause() {
        // Dismisses the processor's dialog before the base pause runs.
        if(mImageProcessor != null)
            mImageProcessor.dismissRunningDialogFragment();

        super.onPause();
    }

    @Override
    public void onStop() {
        // Stopping ends any conversion: the processor is released and dropped, so a later
        // conversion needs a new startConversion call.
        if(mImageProcessor != null){
            mImageProcessor.release();
            mImageProcessor  = null;
        }

        super.onStop();
    }

    @Override
    protected void onGridItem2DDataBindMedia(int position, IItemLayoutBinder holder, GalleryMedia media) {
        super.onGridItem2DDataBindMedia(position, holder, media);
        if(holder!=null){
            // Each holder gets the scene's indicator mode and the shared bundle carrying
            // key_hide_raw_indicator.
            holder.setMode(getSceneIndicatorMode());
            holder.setViewItemExtraInfo(mViewItemExtraInfo); //RAW use it only
        }
    }

    @Override
    protected boolean isShowHeaderView() {
        return false;
    }

    protected abstract IndicatorImage.INDICATOR_MODE getSceneIndicatorMode();

    @Override
    protected abstract void onItemSelected(View view, int position);

    /**
     * Returns 0 for every index.
     */
    @Override
    protected int getEnablePlayerMode(int index) {
        return 0;
    }
    
    @Override
    public void notifyDataChangedAt(int index) {
        // The cache entry for the index is refreshed before the base class is notified.
        onDataSetChange(index);
        super.notifyDataChangedAt(index);
    }

    private void onDataSetChange(int index) {
        if ( mCacheManager != null ) {
            mCacheManager.refresh(index, true);
        }
    }
}
