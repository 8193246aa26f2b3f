package com.htc.album.TabPluginDevice;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.GalleryPlugin.GalleryPluginHelper;
import com.htc.album.GalleryPlugin.PluginSpecWrapper;
import com.htc.album.helper.CameraFeatureManager;
import com.htc.album.helper.INfcSupport;
import com.htc.album.helper.MenuManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.processor.BaseProcessor;
import com.htc.album.processor.ImageProcessorManager;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.DrmManager;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.opensense2.widget.IImageAnimateListener;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.frameworks.widgets.SunnyContainerView;
import com.htc.sunny2.fullfilmview.FullFilmView;
import com.htc.sunny2.view.SView;
import com.htc.sunny2.widget2d.interfaces.IAsyncTaskCallBack;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Full-screen film view for local media. It loads creator plugins in the background, routes Zoe,
 * online and DRM processing results to share, set-as, print or creator actions, and supplies a Uri
 * for NFC sharing.
 */
public class SceneLocalPhotoFullscreen extends CollectionBaseScene<FullFilmView> implements CameraFeatureManager.CameraFeatureQueryCallback, INfcSupport {

    private final boolean DEBUG;

    private OnItemClickListener mOnItemClickListener;

    // plugin
    private ArrayList<PluginSpecWrapper> mPluginList;
    /**
     * Static, so the task holds no reference to the scene. The context is held weakly, so a
     * finished activity can still be collected while plugins load.
     */
    private static class GetPluginListTask extends AsyncTask<Void, Void, ArrayList<PluginSpecWrapper>>{

        private IAsyncTaskCallBack<ArrayList<PluginSpecWrapper>> mCallBack = null;
        private WeakReference<Context> mContextRef;

        public GetPluginListTask(Context context, IAsyncTaskCallBack<ArrayList<PluginSpecWrapper>> callback) {
            mContextRef = new WeakReference<Context>(context);
            mCallBack = callback;
        }

        @Override
        protected void onPreExecute(){
            if(mCallBack != null)
                mCallBack.onPreExecute();
        }
        
        @Override
        protected ArrayList<PluginSpecWrapper> doInBackground(Void... params){
            ArrayList<PluginSpecWrapper> allPlugin = null;
            // Returns null when the task is cancelled or the context is gone. The callback treats
            // null like an empty list.
            if(!isCancelled() && mContextRef != null){
                Context context = mContextRef.get();
                if(context != null){
                     allPlugin = GalleryPluginHelper.loadCreatorPlugins(context);
                     prepareControlID(allPlugin);
                }
            }
            
            return allPlugin;
        }

        @Override
        protected void onPostExecute(ArrayList<PluginSpecWrapper> result){
            if(Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen", "[GetPluginListTask]: onPostExecute");
            if(mCallBack != null)
                mCallBack.onPostExecute(result);
        }

        @Override
        protected void onCancelled(){
            if(Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen", "[GetPluginListTask]: onCancelled");
            
            if(mCallBack != null)
                mCallBack.onCancelled();
        }

        // Plugin control IDs are reserved in the range 300..400
        private void prepareControlID(final ArrayList<PluginSpecWrapper> list){
            if(list == null || list.size() == 0){
                Log.d("SceneLocalPhotoFullscreen", "[prepareControlID]: empty list");
                return;
            }

            int count = 0;
            for(PluginSpecWrapper item : list){
                if(item == null)
                    continue;
                
                String packageName = item.getPackageName();
                String className = item.getClassName();
                // The first plugin gets 300, so at most 101 plugins get IDs (300 to 400). The
                // 102nd would get 401, and the loop stops there, leaving it and every later plugin
                // without an assigned ID. Null entries are skipped and use up no ID.
                int TlbButtonId = 300 + count;
                if(TlbButtonId > 400){
                    Log.w("SceneLocalPhotoFullscreen", "[prepareControlID]: plugin list count > plugin reserve buffer count, return. plugin info:"+packageName+" "+className);
                    return;
                }
                item.setControlId(TlbButtonId);
                count++;
            }
        }
    }

    private class GetPluginListCallBack implements IAsyncTaskCallBack<ArrayList<PluginSpecWrapper>>{
        public void onPreExecute(){}
        
        public void onCancelled(){}
        
        public void onPostExecute(ArrayList<PluginSpecWrapper> result){
            // A null or empty result leaves any earlier mPluginList in place. Only a non-empty
            // list replaces it and refreshes the control bars.
            if(result == null || result.size() <= 0){
                Log.w("SceneLocalPhotoFullscreen", "[loadCreatorPluginList] -: no plugins available");
                return;
            }
            
            mPluginList = result;
            invalidateControlBars();
        }
    }
    
    private boolean mDrmDecoded;
    /**
     * Converts a file path to a content Uri, then to the MMP form, off the UI thread, and launches
     * the video on the UI thread. It does nothing if the path, collection, bundle or resulting Uri
     * is missing.
     */
    private static class LaunchZoeV1VideoTask extends AsyncTask<Void, Void, Uri>{
        private String mZoeVideoPath = null;
        private AlbumCollection mCollection = null;
        private Bundle mBundle = null;
        private WeakReference<Activity> mActivityRef;

        public LaunchZoeV1VideoTask(Activity activity, String path, AlbumCollection c, Bundle bundle){
            mActivityRef = new WeakReference<Activity>(activity);
            mZoeVideoPath = path;
            mCollection = c;
            mBundle = bundle;
        }

        @Override
        protected void onPreExecute(){}
        
        @Override
        protected Uri doInBackground(Void... params){
            Uri mmpUri = null;
            if(!isCancelled() && mZoeVideoPath != null && mActivityRef != null){
                Activity activity = mActivityRef.get();
                if(activity != null){
                    Uri uri = getContentUri(activity, mZoeVideoPath);
                    mmpUri = MediaManager.convertURI_MPtoMMP(uri);
                    if(Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][LaunchZoeV1VideoTask]: doInBackground, path=" + mZoeVideoPath + ",uri = " + mmpUri);
                }
            }
            return mmpUri;
        }

        @Override
        protected void onPostExecute(Uri result){
            if(Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][LaunchZoeV1VideoTask]: onPostExecute");
            if(mCollection == null || result == null || mBundle == null || mActivityRef == null)
                return;

            MenuManager.launchVideo(mActivityRef.get(), result, "video/*", mCollection, mBundle);
        }

        @Override
        protected void onCancelled(){
            if(Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][LaunchZoeV1VideoTask]: onCancelled");
        }
    }

    private Uri[] mUrisForNFC;
    /**
     * Only the first streamed Uri is kept, after conversion back from the MMP form, and only for
     * file or content schemes. Any other result leaves mUrisForNFC unchanged.
     */
    class NfcZoeExtractionProcessListener implements BaseProcessor.OnProcessListener{
        public void OnProcessBegin(){}

        public void OnProcessEnd(Object data){
            if(data instanceof Intent){
                Intent intent = (Intent) data;
                ArrayList<Uri> zoeList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if(zoeList != null && zoeList.size() > 0){
                    Uri uri = zoeList.get(0);
                    uri = MediaManager.convertURI_MMPtoMP(uri);
                    if(uri != null){
                        String scheme = uri.getScheme();
                        if("file".equals(scheme) || "content".equals(scheme)){
                            mUrisForNFC = new Uri[]{ uri };
                            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][OnProcessEnd] uri="+uri);
                        }
                    }
                }
            }
        }
    }

    private class OnItemClickListener implements FullFilmView.OnItemClickListener{
        @Override
        public void onItemClick(SView parent, int position){
            doSimulateScreenTouched(position,false);
        }
    }

    private class OnItemTouchedListener implements FullFilmView.OnItemTouchedListener{
        public void onItemDown(SView parent, int position)
        {
            FullFilmView ffv = (FullFilmView)mMainView;
            if(ffv == null)
            {
                Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onItemDown]main view null");
                return;
            }
            // Only DRM items get the pressed state; onItemUp below clears it for DRM items only.
            if(isDRMPressed(position))
                ffv.onDRMPressed(true);
        }
        public void onItemUp(SView parent, int position)
        {
            MediaListAdapter a = (MediaListAdapter)mAdapter;
            if(a == null){
                Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onItemClick]adapter is null");
                return;
            }
            GalleryMedia image = a.getItem(position);
            if(image == null){
                Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onItemClick]image is null");
                return;
            }
            if(!image.isDrm())
                return;

            FullFilmView ffv = (FullFilmView)mMainView;
            if(ffv == null)
            {
                Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onItemClick]main view null");
                return;
            }
            ffv.onDRMPressed(false);
        }
    }

    private class ViewScrollStateChangedListener implements FullFilmView.OnScrollListener{
        @Override
        public void onScrollStateChanged(FullFilmView view, int scrollState){
            onPostMessage(20303, Integer.valueOf(scrollState), 0);
        }

        @Override
        public void onScroll(FullFilmView view, int currentItemIndex){
            SceneLocalPhotoFullscreen.this.onScroll(currentItemIndex);
        }
    }

    private class OnKeyEventClickListener implements FullFilmView.OnKeyEventClickListener{
        @Override
        public void handleKeyEventIHT(int keyCode){
            // Up and down only ever show the control bars and never hide them. A key press while
            // they are already visible just cancels the pending message.
            if((keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && mSceneControl != null && mMainView != null && mAdapter != null){
                int position = ((FullFilmView)mMainView).getSelectedItemPosition();
                MediaListAdapter ma = (MediaListAdapter)mAdapter;
                GalleryMedia gm = ma.getItem(position);
                if(gm != null){
                    onRemoveMessage(20028);
                    if(!isControlBarShowing()){
                        if(!gm.isZoe() && mSceneControl instanceof SunnyContainerView){
                            SunnyContainerView scv = (SunnyContainerView)mSceneControl;
                            scv.set3DViewNextFocus(View.FOCUS_DOWN, View.NO_ID);
                        }
                        toggleControlBarsVisibility();
                    }
                }
            }
        }

        @Override
        public void onKeyEventClickIRT(int keyCode, int selectedItemIndex){
            // Enter and D-pad centre act on the index the view reports, not on a position looked
            // up here.
            if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
                playOrLaunchMedia(selectedItemIndex, true);
            }
        }
    }

    private class ImageAnimationListener implements IImageAnimateListener{
        @Override
        public void onAnimateBegin(){
            SceneLocalPhotoFullscreen.this.onAnimationBegin();
        }
        
        @Override
        public void onAnimateEnd(){
            SceneLocalPhotoFullscreen.this.onAnimationEnd();
        }
        
        @Override
        public void onAnimateEndSwitched(){
            SceneLocalPhotoFullscreen.this.onAnimationSwitched();
        }
        
    }

    protected class ZoeImageProcessorListener implements ImageProcessorManager.OnImageProcessListener{
        protected String TAG = "ZoeImageProcessorListener";

        int mCommonLocalMenuID = -1;
        int mControlButtonID = -1;

        private PluginSpecWrapper mSpec = null;

        public ZoeImageProcessorListener(){}

        /**
         * Setting a menu ID clears any button ID and spec from an earlier request, and the setter
         * below does the reverse. A value of -1 means unset.
         */
        public void setCommonLocalMenuID(final int commonLocalMenuID){
            resetParameter();
            mCommonLocalMenuID = commonLocalMenuID;
        }

        public void setControlButtonIDAndSpec(final int controlButtonID, final PluginSpecWrapper spec){
            resetParameter();
            mControlButtonID = controlButtonID;
            mSpec = spec;
        }

        private void resetParameter(){
            mCommonLocalMenuID = -1;
            mControlButtonID = -1;
            mSpec = null;
        }
        
        @Override
        public void OnProcessBegin(){
            MediaListAdapter adapter = (MediaListAdapter)mAdapter;
            if(adapter!=null){
                Log.d2("SceneLocalPhotoFullscreen", TAG, "[OnProcessBegin]adapter.unregisterObserver()");
                // Observer updates stay off while a processor runs. Every exit of OnProcessEnd
                // turns them back on before anything else, so even early returns leave the adapter
                // observing again.
                adapter.setEnableObserver(false);
            }
        }

        @Override
        public void OnProcessEnd(ImageProcessorManager processorMgr){
            MediaListAdapter adapter = (MediaListAdapter)mAdapter;
            // This comes before the null checks below, so that a missing manager, activity or
            // source intent cannot leave the observer disabled.
            if(adapter!=null){
                Log.d2("SceneLocalPhotoFullscreen", TAG, "[OnProcessEnd]adapter.registerObserver()");
                adapter.setEnableObserver(true);
            }
            Log.d2("SceneLocalPhotoFullscreen", TAG, "[OnProcessEnd]+");
            
            if(processorMgr == null){
                Log.w2("SceneLocalPhotoFullscreen", TAG, "[OnProcessEnd]can't get processor manager");
                resetParameter();
                return;
            }

            ISceneDisplayControl sceneControl = mSceneControl;
            if(sceneControl == null || sceneControl.activityReference() == null){
                Log.w2("SceneLocalPhotoFullscreen", TAG, "[OnProcessEnd]can't get activity");
                resetParameter();
                return;
            }
            Activity activity = sceneControl.activityReference();

            Intent source = processorMgr.getSource();
            if(source == null){
                Log.w2("SceneLocalPhotoFullscreen", TAG, "[OnProcessEnd]can't get source intent");
                resetParameter();
                return;
            }
            source.getData();
            source.getType();

            int resultCode = processorMgr.getResultCode();
            Log.d2("SceneLocalPhotoFullscreen", TAG, "[OnProcessEnd]Result:" + resultCode);
            if(resultCode==0){
                Intent result = processorMgr.getResult();
                Uri uri = result.getData();
                // Some processors return the result only as an EXTRA_STREAM list. In that case the
                // first entry is used and any others are ignored.
                if(uri == null){
                    ArrayList<Uri> zoeList = result.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if(zoeList != null && zoeList.size() > 0){
                        uri = zoeList.get(0);
                    }
                }
                String mimeType = result.getType();
                Log.d2("SceneLocalPhotoFullscreen", TAG, "[OnProcessEnd] Result Uri: " + uri);
                Log.d2("SceneLocalPhotoFullscreen", TAG, "[OnProcessEnd] Result MimeType: " + mimeType);
                source.setDataAndType(uri, mimeType);
                // The menu ID is checked before the control-button ID. The setters clear each
                // other, so at most one of the two is ever set when this runs.
                if(CommonLocalMenuID.SHARE==mCommonLocalMenuID){
                	MenuManager.doShareSingleMedia(activity, source, uri,mimeType);
                }else if(CommonLocalMenuID.SETAS==mCommonLocalMenuID){
                	MenuManager.doSetAsSingleMedia(activity, source, uri, mimeType, false);
                }else if(CommonLocalMenuID.PRINT==mCommonLocalMenuID){
                	if(uri!=null)
                		MenuManager.CallPrintDialog2(activity, uri.toString(), mimeType,source.getStringExtra("filename"));
                }else if(isCreateViewControlButtonID(mControlButtonID)){
                    int degree = source.getIntExtra("degree",0);
                    GalleryCollection mc = adapter.getCollection();
                    Bundle collectionBundle = null;
                    if(mc!=null)
                        collectionBundle = mc.getExportedBundle();
                    
                    Bundle extraInfo = new Bundle();
                    extraInfo.putInt("degree", degree);
                    gotoCreator(uri, mimeType, mSpec, collectionBundle, extraInfo);
                }
            }
            
            // Cleared after every outcome, including nonzero result codes, so a later run cannot
            // act on a stale menu ID, button ID or spec.
            resetParameter();
            Log.d2("SceneLocalPhotoFullscreen", TAG, "[OnProcessEnd]-");
        }
        
        @Override
        public void OnCancelPirorProcess(){
            resetParameter();
        }
        
        @Override
        public void OnCancelProcessing(){
            resetParameter();
        }
    }

    /**
     * Differs from the Zoe listener only in its log tag.
     */
    protected class OnlineImageProcessorListener extends ZoeImageProcessorListener{
        public OnlineImageProcessorListener(){
            TAG = "OnlineImageProcessorListener";
        }
    }

    class DrmItemClickListener implements DrmManager.OnDrmItemClickListener{
        @Override
        public boolean onCancel()
        {
            // Returning true reports the cancel as handled; no state is changed.
            return true;
        }

        @Override
        public void onDrmItemClick(int clickedListItem){
            FullFilmView ffv = (FullFilmView)mMainView;
            int position = ffv.getSelectedItemPosition();
            MediaListAdapter a = (MediaListAdapter)mAdapter;
            GalleryMedia gm = null;
            if(a != null){
                gm = a.getItem(position);
                if(gm == null || !gm.isDrm())
                    return;
                if(gm.isVideo()){
                    // The video path marks the item decoded and replays the click only when a
                    // click listener exists. Otherwise nothing changes.
                    if(mOnItemClickListener != null){
                        mDrmDecoded = true;
                        showDrmFileNameBar(!mDrmDecoded, false);
                        mOnItemClickListener.onItemClick((SView)mMainView, position);
                    }
                }else{
                    // The flag is set before showDrmFileNameBar, so the name bar is passed false
                    // and hidden. A DRM GIF must be an ImageManager.DrmMedia here, or the cast
                    // below throws.
                    mDrmDecoded = true;
                        
                        // animated GIFs need an extra lock purpose
                        if("image/gif".equals(gm.getMimeType())&& ((ImageManager.DrmMedia)gm).getFrameCount()>1)
                            lockAdapterIHT(6);
                        else{
                            lockAdapterIHT(2);
                        }
                    showDrmFileNameBar(!mDrmDecoded, false);
                    // Redraws only the selected item so it is shown decoded under the lock taken
                    // above.
                    ffv.onMediaItemRefreshIHT(position, 16);
                }
            }
        }

    }
}
