/*
 * Drives a picker's event-level timeline list: it builds a PickerEventsAdapter and event rows,
 * reads picker options from the launching intent on each scene entry, and keeps each row's
 * horizontal scroll position under its collection id. Subclasses start media conversion through
 * startConversion, which installs one image processor manager whose listener pauses the media
 * cache while processing and reports back through onConversionResult or onCancelConversion. The
 * processor also gets the first chance at fragment dialogs, has its running dialog dismissed on
 * pause and is released on stop. Decode levels and bitmap pool size come from the visible rows and
 * the scan page size.
 */
package com.htc.album.picker.timeline;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Animation.animationSetEvent;
import com.htc.album.TabPluginDevice.timeline.ITimelineScrollPosRecorder;
import com.htc.album.TabPluginDevice.timeline.TimelineAdapter;
import com.htc.album.TabPluginDevice.timeline.TimelineCollection;
import com.htc.album.TabPluginDevice.timeline.TimelineItemEventRow;
import com.htc.album.TabPluginDevice.timeline.TimelineScrollPosRecorder;
import com.htc.album.TabPluginDevice.timeline.TimelineView;
import com.htc.album.modules.collection.CoverMedia;
import com.htc.album.modules.util.IMediaCacheManager;
import com.htc.album.picker.PickerFolderHelper;
import com.htc.album.picker.PickerUtil;
import com.htc.album.processor.ImageProcessorManager;
import com.htc.album.processor.OnlineImageProcessorManager;
import com.htc.album.processor.ZoeImageProcessorManager;
import com.htc.opensense2.album.util.CoverMediaList;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.widget.IndicatorImage;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.widget2d.interfaces.IItemLayoutBinder;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;

import java.util.ArrayList;

/**
 * {@link PickerEventItemBaseScene} is used for lists to show the timeline
 * collection.
 */
public abstract class PickerEventItemBaseScene extends PickerTimelineBaseScene
	implements ITimelineScrollPosRecorder {
	
	// Extended Members
	private String mCustomizeTitleText = null; // Customized Title Text
	/**
	 * These options are set from the launching intent in getCustomizeData, which runs on every
	 * scene entry, and the getters below expose them to subclasses.
	 */
	private boolean mDisableZoeConversion = false; 
	private boolean mRequestNativeUri = false;
	/**
	 * One shared bundle is handed to every bound item view; it carries the raw indicator flag read
	 * from the intent.
	 */
	private Bundle mViewItemExtraInfo = new Bundle(1);
	/**
	 * This list is replaced by the intent extra on scene entry, so it becomes null when the extra
	 * is absent.
	 */
	private ArrayList<Uri> mPreSelectedList = new ArrayList<Uri>();
	private ImageProcessorManager mImageProcessor = null;
	/**
	 * Lets each event row store and read back its first visible item and left offset under its
	 * collection id.
	 */
	private TimelineScrollPosRecorder mScrollPosRecorder = new TimelineScrollPosRecorder();
	private int mPickerMode = 0;
	/**
	 * This default is kept until doCreateAdapter derives a type from the picker mode;
	 * getZoeConvertType ignores it when only zoe images are requested.
	 */
	private int mZoeCovertedType = 785;
	private int mCustomize_string_id = 0;
	private String mCustomize_app_name = null;
	private boolean mIsFromExternal = false;
	private boolean mIsRequestZoeImageOnly = false;
	
	
	
	@Override
	public ISceneAnimation onCreateSceneAnimation(){
		ISceneAnimation scene = new animationSetEvent(mMainView);
		return scene;
	}
	
    @Override
    public String sceneIdentity() {
        return "PickerEventItemBaseScene";
    }

    @Override
    public void onResume() {
        super.onResume();
        // On resume, tips are shown only when some scene is already in the foreground;
        // onSendToForeground shows them without that check.
        if ((mSceneControl != null) && (mSceneControl.getForegroundScene() != null)){
           showDialogFirstLaunchTips();
        }
    }
    
    @Override
	public void onSendToForeground(Bundle data){
    	super.onSendToForeground(data);
    	showDialogFirstLaunchTips();
    	
    }
	
	@Override
	public String getNextScene() {
		return "PickerYearScene";
	}
	
	@Override
	public String getPreviousScene() {
		// Multi-pick mode in the intent makes the multi-item grid the previous scene, otherwise
		// the single-item grid; without scene control there is no previous scene.
		if(mSceneControl != null){
			Intent intent = mSceneControl.activityIntent();
			int pickMode = intent.getIntExtra("picker_mode", 0);
			if(PickerUtil.isMultiPicker(pickMode))
				return "PickerGridMultiItemScene";
			else
				return "PickerGridSingleItemScene";
		}else
			return null;
	}

	@Override
    public String adapterIdentity() {
        return "PickerEventsAdapter";
    }

	@Override
    public int getGroupLevel() {
		return 0; 
    }
	
	@Override
	protected TimelineAdapter doCreateAdapter(Activity activity) {
		Log.d("PickerEventItemBaseScene", "[PickerEventItemBaseScene][doCreateAdapter]: ");
		
		PickerEventsAdapter PickerAdapter = new PickerEventsAdapter(activity,getHandler(), getAdapterServiceType(), getAdapterMediaType(), mSceneBundle, getFragmentCollectionManager());
		Intent intent = activity.getIntent();
		// When the activity has no intent, null is returned and picker mode and conversion type
		// keep their prior values.
		if(intent == null)
			return null;
		mPickerMode = intent.getIntExtra("picker_mode", 0);
		mZoeCovertedType = PickerUtil.getMediaType(mPickerMode);
		return PickerAdapter;
	}

	@Override
	public ILayoutBinder onCreateViewItem(int layoutId, int viewType) {
		Activity activity = mSceneControl.activityReference();
		// Each row shares the layout and cache managers and reports scroll positions back to this
		// scene through the recorder interface.
		TimelineItemEventRow  view = new TimelineItemEventRow(activity, this, mLayoutManager, mCacheManager);
		view.setScrollPosRecorder(this);
		view.setStickyMenuCallback(mStickyMenuCallback);
		return view;
	}

	@Override
	public void removeRecord(String timelineCollectionId) {
		mScrollPosRecorder.removeRecord(timelineCollectionId);
	}

	@Override

	public void resetRecords() {
		// If visible range is available, only add items in visible range to the records
		TimelineView v = mMainView;
		TimelineAdapter adapter = mAdapter;

		// Positions are inclusive, so first 4 and last 7 give up to four keys; null collections or
		// ids are skipped, and the recorder is reset with this list.
		if (v != null && adapter != null){
			int firstVisiblePosition = v.getFirstVisiblePosition();
			int lastVisiblePosition = v.getLastVisiblePosition();
			ArrayList<String> visibleItemKeys
				= new ArrayList<String>(lastVisiblePosition - firstVisiblePosition + 1);

			for (int i = firstVisiblePosition; i <= lastVisiblePosition; ++i){
				TimelineCollection collection = adapter.getItem(i);
				if (collection != null){
					String id = collection.getId();
					if (id != null)
						visibleItemKeys.add(id);
				}
			}
			mScrollPosRecorder.reset(visibleItemKeys);
		}
	}

	@Override
	public TimelineScrollPosRecorder.ScrollPosRecord getScrollPosRecord(String timelineCollectionId) {
		return mScrollPosRecorder.getScrollPosRecord(timelineCollectionId);
	}

	@Override
	public void setScrollPosRecord(String timelineCollectionId,
		int firstVisibleItemPos, int firstVisibleItemLeft) {
		mScrollPosRecorder.setScrollPosRecord(timelineCollectionId,
			firstVisibleItemPos, firstVisibleItemLeft);
	}

	@Override
	protected CoverMedia getSubMediaAt(final int index, final TimelineCollection collection) {
		// A collection without a cover list yields no media here and a thumbnail count of zero
		// below.
		CoverMediaList coverList = collection.getCoverList();
		return (coverList != null) ? coverList.getMediaAt(index) : null;
	}

	@Override
	protected int getThumbnailCount(final TimelineCollection collection) {
		CoverMediaList coverList = collection.getCoverList();
		return (coverList != null) ? coverList.getCount() : 0;
	}
	
    @Override
    public void onEnterScene(Bundle bundle) {
    	super.onEnterScene(bundle);
    	// Intent options are read again on every entry, after the base class has entered the
    	// scene.
    	getCustomizeData();
    }
	
	/**
	 * The explicit title_text wins, then a string looked up by id in the named package, and
	 * failing both the scene's own title.
	 */
	@Override
    public final String onUpdateActionBarTitle() {
		//check whether customization of picker exists
		if(mCustomizeTitleText != null)
			return mCustomizeTitleText;
		
		//if using external pkg for customization of picker and title
		if(mCustomize_string_id > 0 && mCustomize_app_name != null){
			// Any failure here, such as an unknown package or resource id, is logged and falls
			// through to the scene title.
			try{
		//load the title string from that package's resources
                final PackageManager pm = mSceneControl.activityReference().getPackageManager();	
                Resources appRes = pm.getResourcesForApplication(mCustomize_app_name);
                return appRes.getString(mCustomize_string_id);
			}catch(Exception e){
				Log.w("PickerEventItemBaseScene","[onUpdateActionBarTitle] exception, string_id:"+mCustomize_string_id+" pkg name: "+mCustomize_app_name );		
			}
		}
		
		//if no customization of title, then return real scene title
		return getSceneActionBarTitle();
    }
	
    private void getCustomizeData(){
    	if(mSceneControl != null){
    		Intent intent = mSceneControl.activityIntent();
    		if(intent != null){
	    		// Missing extras give null strings and list, false flags and a zero id; a zero or
	    		// negative id turns off the package title lookup.
	    		mCustomizeTitleText = intent.getStringExtra("title_text");
	    		mPreSelectedList =intent.getParcelableArrayListExtra("preselect_uris");
	    		mDisableZoeConversion = intent.getBooleanExtra("disable_zoe_conversion", false);
	    		mRequestNativeUri = intent.getBooleanExtra("key_request_native_uri", false);
	    		mIsFromExternal = intent.getBooleanExtra("external_picker", false);
	    		mIsRequestZoeImageOnly = intent.getBooleanExtra("key_request_zoe_image_only", false);
				boolean bHideRawIndicator = intent.getBooleanExtra("key_exclude_raw_info", false);
				// Putting the flag in the shared item bundle makes every thumbnail bound
				// afterwards see it.
				mViewItemExtraInfo.putBoolean("key_hide_raw_indicator", bHideRawIndicator);
				mCustomize_string_id = intent.getIntExtra("customize_thumbnail_title_string_id", 0);
				mCustomize_app_name = intent.getStringExtra("customize_title_package_name");   
				Log.d2("PickerEventItemBaseScene","[getCustomizeData] mRequestNativeUri = ",mRequestNativeUri);
    		}
    	}
    }
    
    protected final boolean  isDisableZoeConversion(){
    	return mDisableZoeConversion;
    }
    
    protected final boolean  isRequestNativeUri(){
    	return mRequestNativeUri;
    }
    
    //if you want to get customized preselect uri
    protected final  ArrayList<Uri> getPreSelectedList(){
    	return mPreSelectedList;
    }
    protected final int getPickMode(){
    	return this.mPickerMode;
    }
    
    protected final int getZoeConvertType(){
    	// The zoe-only request takes precedence over the type derived from the picker mode.
    	if(mIsRequestZoeImageOnly){
    		return (257);
    	}else{
    		return (mZoeCovertedType);
    	}
    }

    
    protected final void startConversion(Fragment fragment, int theme, Intent dataIntent, int convertOption){
    	// release old ImageProcessorManager if it don't be released
    	if(mImageProcessor != null){
    		mImageProcessor.release();
    		mImageProcessor = null;
    	}
    	// create ImageProcessorManager base on convertOption
    	if(0 == convertOption){
    		mImageProcessor = new ImageProcessorManager(fragment, new ImageProcessListener(convertOption));
    	}else if(1 == convertOption){
    		mImageProcessor = new ZoeImageProcessorManager(fragment, new ImageProcessListener(convertOption));
    	}else if(2 == convertOption){
    		mImageProcessor = new OnlineImageProcessorManager(fragment, new ImageProcessListener(convertOption));
		}else{
    		// Any other option leaves no processor, so nothing starts and later dialog calls go
    		// straight to the base class.
    		Log.d("PickerEventItemBaseScene", "[PickerEventItemBaseScene][startConversion]: no this convert option");
    		return;
    	}
    	// start processing
    	mImageProcessor.startProcessing(theme, dataIntent);
    }
    
    /**
     * Hook for subclasses, called with the result intent, the source intent, the result code and
     * the option given to startConversion.
     */
    protected void onConversionResult(Intent dataIntent, Intent srcDataIntent, int resultCode, int convertType){
    	
    }
    
    /**
     * Hook for subclasses, called after the cache has been resumed when processing is cancelled.
     */
    protected void onCancelConversion(){
    	
    }
    
    // Dialog handling events
    @Override
    public boolean onCreateFragmentDialog(int nDlgId, Bundle bundle){
    	boolean bDialogHandled = false;
    	if(mImageProcessor != null){
    		// The processor receives no bundle, and the base class handles the dialog only when
    		// the processor does not.
    		bDialogHandled = mImageProcessor.onCreateFragmentDialog(nDlgId, null);
    	}
    	
    	return bDialogHandled? bDialogHandled : super.onCreateFragmentDialog(nDlgId, bundle);
    }
    
    @Override
    public boolean onDismissFragmentDialog(int nDlgId) {
    	boolean bDialogHandled = false;
    	if(mImageProcessor != null){
    		bDialogHandled = mImageProcessor.onDismissFragmentDialog(nDlgId);
    	}

    	return bDialogHandled? bDialogHandled : super.onDismissFragmentDialog(nDlgId);
    }
    
    @Override
    public void onPause(){
    	if(mImageProcessor != null)
    	{
	    	// A running conversion dialog is dismissed before the base class pauses.
	    	mImageProcessor.dismissRunningDialogFragment();
    	}
    	super.onPause();
    }

    @Override
    public void onStop(){
        if(mImageProcessor != null){
        	// The processor is released and dropped on stop, so a new startConversion is needed
        	// afterwards.
        	mImageProcessor.release();
        	mImageProcessor = null;
        }
        super.onStop();
    }

    private final class ImageProcessListener implements ImageProcessorManager.OnImageProcessListener{
    	int mConvertType = -1;
    	
    	public ImageProcessListener(int convertType){
    		mConvertType = convertType;
    	}
    	
		@Override
		public void OnProcessBegin() {
			// The media cache is paused while processing runs; the end and cancel callbacks below
			// resume it through resumeCacheManagerIfNecessary.
			IMediaCacheManager cacheMgr = mCacheManager;
			if(cacheMgr != null)
				cacheMgr.pause();
		}
		
		private void resumeCacheManagerIfNecessary(){
			IMediaCacheManager cacheMgr = mCacheManager;
			ISceneDisplayControl sceneContorl = mSceneControl;
			// only resume the cache while the activity is in the resumed state (3)
			if(cacheMgr != null && sceneContorl != null){
				int nActivityLife = sceneContorl.activityLifeCycle();
				if(3 == nActivityLife)
					cacheMgr.resume();
			}
		}
		@Override
		public void OnProcessEnd(ImageProcessorManager processManager) {
			resumeCacheManagerIfNecessary();
			// The cache is resumed before this null check, so it is resumed even when no manager
			// is passed back.
			if(processManager == null){
				Log.d("PickerEventItemBaseScene", "[PickerEventItemBaseScene][OnProcessEnd]: processorMgr null");
				return;
			}
			
			onConversionResult(processManager.getResult(), processManager.getSource(), processManager.getResultCode(), mConvertType);
		}
		
		@Override
		public void OnCancelPirorProcess() {
			// Cancelling a prior process only resumes the cache, and subclasses are not notified.
			resumeCacheManagerIfNecessary();
		}
		
		@Override
		public void OnCancelProcessing() {
			resumeCacheManagerIfNecessary();
			onCancelConversion();
		}
    }

    @Override
    public boolean inThumbnailContainerInitialRange(int dataIndex, int thumbnailIndex){
        boolean bInRange = true;
        // With no main view, every thumbnail counts as inside the initial range.
        if (mMainView != null)
        	bInRange = mMainView.inThumbnailContainerInitialRange(dataIndex, thumbnailIndex);
        
        return bInRange;
    }

    @Override
    protected boolean enableDecodeHighLevel(int mediaIndex) {
    	// high-level decode only while the list is idle and the item is visible
    	boolean value = true;
    	// Without a main view, high-level decoding stays enabled.
    	if (mMainView != null) {
    		if (mMainView.getScrollState() != 0 || !mMainView.inVisibleRange(mediaIndex)) {
    			value = false;
    		}
    	}
    	return value;
    }

    @Override
    protected int getMaxDecodeLevel() {
       return 5;
    }

    @Override
    protected int getMaxBitmapPoolSize() {
    	// The pool holds the on-screen items plus the items kept for the extra scan pages.
    	return getOnScreenItemSize() + getOutOfScreenItemSize();
    }
    
    @Override
    protected int getMaxItemRowSize() {
    	return 5;
    }

    /**
     * Subclasses choose the indicator mode for their thumbnails.
     */
    protected abstract IndicatorImage.INDICATOR_MODE getSceneIndicatorMode();
    
    private int getOutOfScreenItemSize(){
    	// The extra page count is the scan page size minus one; for example, scan page size 3,
    	// CELL_COUNT 6, 20 on-screen items and row size 5 give index 1, tempSize 20 - 5 = 15 and a
    	// result of 15 × 2 = 30. A scan page size of 1 or less, or a missing layout manager, gives
    	// zero.
    	int scanPageSize = getScanPageSize() - 1;
    	int outScrenItemSize = 0;
    	if(scanPageSize > 0 && mLayoutManager != null){
    		int maxItemSize = getMaxItemRowSize();
    		int onScrenItemSize = getOnScreenItemSize();
    		int cellCount = mLayoutManager.CELL_COUNT;
    		int index = cellCount - 5;
    		int tempSize =  onScrenItemSize - maxItemSize * index;
    		outScrenItemSize = tempSize * scanPageSize;
    	}

    	return outScrenItemSize;
    }

    protected void onMoreViewSelected(final int Index, final int subIndex){
    	TimelineAdapter adapter = mAdapter;
		// The bundle gets last-view info only when the collection and its sub media exist; the
		// helper is called even when the collection is null.
		if (adapter != null) {
			TimelineCollection collection = adapter.getItem(Index);
			Bundle bundle = new Bundle();
			if (collection != null) {
				CoverMedia targetImg = getSubMediaAt(subIndex, collection);
				if (targetImg != null)
					onLastViewItemUpdate(bundle, subIndex, targetImg.getDataPath(), targetImg.getSortBase());
			}
			PickerFolderHelper.onItemSelected(mSceneControl, collection, bundle);
		}
    }

	@Override
	protected void onGridItem2DDataBindMedia(final int nIndex, final IItemLayoutBinder view, final GalleryMedia item){
		super.onGridItem2DDataBindMedia(nIndex, view, item);
		// After the base binding, every item gets the same shared extra-info bundle.
		view.setViewItemExtraInfo(mViewItemExtraInfo);
	}
}
