/*
 * Hosts the picker screens: before the base onCreate runs it rewrites some incoming intent actions
 * and builds the drop-list adapter, and afterwards it restores the current tab tag, registers with
 * GalleryViewStack, stores picker parameters and adds a MimeTypeFilter extra. fragmentFactory
 * chooses a fragment from the intent action, or else from the tab the drop-list adapter resolves.
 * Picking a drop-list item swaps the fragment and moves the view-stack registration to the new
 * tab. mCurrentTabTag is the shared state: it is kept across instance state and lets the
 * action-bar callbacks decide whether a tab plugin's titles come from intent extras.
 */
package com.htc.album.picker;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.htc.album.AlbumMain.ActivityMainHostBase;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.UIPlugin.PagerTabSpecWrapper;
import com.htc.album.helper.GalleryViewStack;
import com.htc.album.picker.timeline.PickerItemTimelineFragment;
import com.htc.lib1.cc.widget.ListPopupWindow;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.base.interfaces.IActionBarDropList;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.frameworks.base.widgets.SunnyActionBar;

public class PickerFolderActivity extends ActivityMainHostBase
                                  implements AdapterView.OnItemClickListener,
                                             IActionBarDropList{

	/**
	 * Tag of the shown tab, set by fragmentFactory and onItemClick; the same value is handed to
	 * enterViewStack and leaveViewStack so the tag that was registered is the one removed.
	 */
	private String mCurrentTabTag           = null;
	private String RESTORE_KEY_CURRENT_TAB_TAG = "current_tab_tag";
	private PickerDropListAdapter mDropListAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		Intent intent = getIntent();
		String strAction = (intent == null) ? null : intent.getAction();
		
		// A null intent gives a null action, so neither branch runs. GET_CONTENT is rewritten only
		// when ALLOW_MULTIPLE is true: the action becomes the collections multiple-item picker,
		// ALLOW_MULTIPLE is reset to false and key_google_multiple_picker records where the
		// request came from.
		if ("android.intent.action.GET_CONTENT".equals(strAction)) {
			
			boolean isAllowMultiple = intent.getBooleanExtra("android.intent.extra.ALLOW_MULTIPLE", false);
			
			if (isAllowMultiple) {
				
				intent.setAction("com.htc.HTCAlbum.action.MULTIPLE_ITEMS_PICKER_FROM_COLLECTIONS");
				intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
				intent.putExtra("key_google_multiple_picker", true);
			}
			
		} else if ("com.htc.intent.action.HTCALBUM_EVENT_PICK_MULTIPLE_ITEM".equals(strAction)){
			 
			// The new action is one that fragmentFactory maps to PickerItemTimelineFragment.
			intent.setAction("com.htc.album.ACTION_PICK_NF_EVENT_MULTIPLE_ITEM");
			intent.putExtra("key_exclude_raw_info", true);
			
			com.htc.album.AlbumUtility.Log.d2("PickerFolderActivity", "[PickerFolderActivity] launch from external. Replace action.");
		}
		
		// Built before super.onCreate so that fragmentFactory and the action-bar callbacks see the
		// adapter if the base class calls them during its own creation; they fall back to base
		// behaviour while it is null.
		onCreateDropList();

		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			
			// A tag already set while super.onCreate ran wins; the saved tag is only a fallback.
			if (mCurrentTabTag == null) {
				
				mCurrentTabTag = savedInstanceState.getString(RESTORE_KEY_CURRENT_TAB_TAG);
				
				Log.d("PickerFolderActivity", 
					   "[HTCAlbum][PickerFolderActivity][onCreate] Restore CurrentTabTag: "+mCurrentTabTag);
			}			
		}
		
		// Registers under the current tag, which may be null; onDestroy leaves under whatever tag
		// is current by then.
		GalleryViewStack.getInstance().enterViewStack(this, mCurrentTabTag);
		PickerUtil.onStorePickerParameters(this);
		
		// Runs after the action rewrite above, so it works on the final intent extras.
		onCustomizeDualLensBundleData();
	}

	@Override
	public void onPause() {

		ISunnyActionBar actionBar = SunnyActionBar.actionBar(this);
		if (actionBar != null) {
			// Closes an open drop-down so the popup does not stay up while the activity is paused.
			actionBar.dismissDropdownList();
		}
		
		super.onPause();
	}

	@Override
	public void onDestroy() {

		if (mDropListAdapter != null) {
			mDropListAdapter.onDestroy();
		}
		
		GalleryViewStack.getInstance().leaveViewStack(this, mCurrentTabTag);
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		outState.putString(RESTORE_KEY_CURRENT_TAB_TAG, mCurrentTabTag);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
		
		// Same null guard as in onCreate, so a tag chosen in the meantime is not overwritten by
		// the saved one.
		if (mCurrentTabTag == null) {
			
			mCurrentTabTag = savedInstanceState.getString(RESTORE_KEY_CURRENT_TAB_TAG);

			Log.d("PickerFolderActivity", 
				       "[HTCAlbum][PickerFolderActivity][onRestoreInstanceState] CurrentTabTag: "+mCurrentTabTag);
		}
	}

	
	/**
	 * Calls onCreate and then onPrepareDropList on the new adapter, in that order; onDestroy
	 * releases it.
	 */
	public void onCreateDropList() {
		mDropListAdapter = new PickerDropListAdapter(this);
		mDropListAdapter.onCreate();
		mDropListAdapter.onPrepareDropList();
	}
	
	@Override
	protected boolean onActivityResultExt(int requestCode, int resultCode, Intent data) {
		
		boolean bResult = super.onActivityResultExt(requestCode, resultCode, data);
		
		// Any result the base class does not consume goes to PickerFolderHelper and is then
		// reported as handled, so this method returns true on every path.
		if (!bResult) {
			PickerFolderHelper.onActivityResult(this, requestCode, resultCode, data);
			bResult = true;
		}
		return bResult;
	}	
	

	@Override
	public Fragment fragmentFactory(String strIdentity) {

		Fragment fragment = null;
		
		Intent intent = getIntent();		
		String strAction = intent.getAction();
		
		// Action-driven pickers get a fixed fragment; every other action falls through to the tab
		// chosen through the drop list.
		if ("com.htc.album.ACTION_PICK_FOLDER_CREATE".equals(strAction) ||
		    "com.htc.album.ACTION_PICK_VIRTUAL_ALBUM".equals(strAction)) {
			
			fragment = new PickerFolderCreateFragment();
			
		} else if ("com.htc.album.ACTION_PICK_NF_EVENT_SINGLE_ITEM".equals(strAction)    ||
				   "com.htc.album.ACTION_PICK_NF_EVENT_MULTIPLE_ITEM".equals(strAction)  || 
				   "com.htc.HTCAlbum.action.EVENT_PICKER_FROM_COLLECTIONS".equals(strAction)) {			
			fragment = new PickerItemTimelineFragment();
			
		} else if ("com.htc.HTCAlbum.action.FOLDER_PICKER_FROM_COLLECTIONS".equals(strAction)) {
			fragment = new PickerFolderFragment();
			
		} else {
			
			if (mDropListAdapter != null) {


				// strIdentity is mapped to a tab and then checked. The checked tag becomes
				// mCurrentTabTag even when no spec matches it, and in that case null is returned.
				String toTabTag = mDropListAdapter.targetTab(strIdentity);
				mCurrentTabTag  = mDropListAdapter.verifyTargetTab(toTabTag);

				PagerTabSpecWrapper currentSpec = mDropListAdapter.findTabSpecByTabTag(mCurrentTabTag);
				if (currentSpec != null) {
					fragment = currentSpec.getTabFragment(this);
				}							
			}
		}

		
		return fragment;
	}
	
	
	/**
	 * Maps two request flags to a MimeTypeFilter extra. For example, dual lens plus face gives
	 * "media/dual_lens_with_depthmap_and_face", and dual lens alone gives
	 * "media/dual_lens_with_depthmap_only". With neither flag the extras stay unchanged.
	 */
	protected void onCustomizeDualLensBundleData() {
		
		Intent intent = getIntent();
		
		Bundle bundle = (intent == null) ? null : intent.getExtras();
		if (bundle == null) {
			Log.d2("PickerFolderActivity","[onCustomizeDualLensBundleData] bundle = ",bundle);
			return;
		}
		
		boolean isDualLens = PickerUtil.isDualLensWithDepthMap(bundle);
		boolean isWithFace = PickerUtil.isRequestMediaWithFace(bundle);
		
		String finalMimeTypeFilter = null;
		
		if (isDualLens && isWithFace) {
			finalMimeTypeFilter = "media/dual_lens_with_depthmap_and_face";
		} else if (isDualLens) {
			finalMimeTypeFilter = "media/dual_lens_with_depthmap_only";
		} else if (isWithFace) {
			finalMimeTypeFilter = "media/request_media_with_face_only";
		}
		
		if (finalMimeTypeFilter != null) {
			
			bundle.putString("MimeTypeFilter", finalMimeTypeFilter);
			// Intent.getExtras returns a copy, so the edited bundle must be put back for the
			// filter to reach the intent.
			intent.putExtras(bundle);
			
			if (Constants.DEBUG)
			{
				Log.d2("PickerFolderActivity", "[onCustomizeDualLensBundleData] finalMimeTypeFilter = ",finalMimeTypeFilter);
			}
		}
	}
	
	

	//from ActivityMainHostBase
	@Override
	public boolean onEnableActionBarUpdate() {
		
		boolean bResult = false;
		String currentTabTag = mCurrentTabTag;
		// A tab plugin always enables action-bar updates. Any other tab, or a missing adapter,
		// defers to the base class.
		if( mDropListAdapter != null ) {
			
			PagerTabSpecWrapper currentSpec = mDropListAdapter.findTabSpecByTabTag(currentTabTag);			
			if (currentSpec != null && currentSpec.isTabPlugin()) {
				bResult = true;
				
			} else {
				bResult = super.onEnableActionBarUpdate();				
			}
			
		} else {
			bResult = super.onEnableActionBarUpdate();
		}
		
		return bResult;
	}
	
	@Override
	public String onUpdateActionBarTitle() {
		String strTitle = null;
		
		if( mDropListAdapter != null ) {
			
			String currentTabTag = mCurrentTabTag;
			
			PagerTabSpecWrapper currentSpec = mDropListAdapter.findTabSpecByTabTag(currentTabTag);			
			// Only a tab plugin takes its title from the intent extra.
			if (currentSpec != null && currentSpec.isTabPlugin()) {
				Intent intent = getIntent();				
				if (intent != null) {
					strTitle = intent.getStringExtra("action_bar_primary_textLocation_city");
					
					Log.d("PickerFolderActivity", 
						  "[HTCAlbum][PickerFolderActivity][onUpdateActionBarTitle]: "+strTitle);				
				}
			}
		}
		
		// A missing extra, a non-plugin tab or no adapter all fall back to the base title.
		if (strTitle == null) {
			strTitle = super.onUpdateActionBarTitle();
		}
		
		return strTitle;
	}
	
	@Override
	public String onUpdateActionBarSecondaryTitle() {
		
		String strTitle = null;
		
		if( mDropListAdapter != null ) {
			
			String currentTabTag = mCurrentTabTag;
			
			PagerTabSpecWrapper currentSpec = mDropListAdapter.findTabSpecByTabTag(currentTabTag);			
			// Unlike the primary title, a plugin tab with no secondary extra returns null here
			// rather than the base title.
			if (currentSpec != null && currentSpec.isTabPlugin()) {
				Intent intent = getIntent();
				if (intent != null) {
					strTitle = intent.getStringExtra("action_bar_secondary_textLocation_city");
					
					Log.d("PickerFolderActivity", 
						  "[HTCAlbum][PickerFolderActivity][onUpdateActionBarSecondaryTitle]: "+strTitle);
				}
			} else {
				strTitle = super.onUpdateActionBarSecondaryTitle();
			}
		} else {
			strTitle = super.onUpdateActionBarSecondaryTitle();
		}
		
		return strTitle;
	}
	
	@Override
	protected boolean requestRegisterFileOperationListener() {
		return true;
	}
	
	@Override
	public boolean onEnableActionBarAppButton() {
		
		Intent intent = getIntent();
		String strAction = intent.getAction();
		
		// The app button is shown only for actions outside this list. For example, GET_CONTENT, or
		// the multiple-items action that onCreate rewrites it to, gives true, while
		// FOLDER_PICKER_FROM_COLLECTIONS gives false.
		boolean bFolderWidget = 
			!("com.htc.album.ACTION_PICK_FOLDER_CREATE".equals(strAction) ||
			  "com.htc.album.ACTION_PICK_VIRTUAL_ALBUM".equals(strAction) ||
			  "com.htc.album.ACTION_PICK_NF_EVENT_SINGLE_ITEM".equals(strAction) ||
			  "com.htc.album.ACTION_PICK_NF_EVENT_MULTIPLE_ITEM".equals(strAction) ||
			  "com.htc.HTCAlbum.action.FOLDER_PICKER_FROM_COLLECTIONS".equals(strAction) || 
			  "com.htc.HTCAlbum.action.EVENT_PICKER_FROM_COLLECTIONS".equals(strAction));
			
		
		return bFolderWidget;
	}
	
	@Override
	public boolean onEnableActionBarBackButton() {

		return true;
	}
	

	@Override
	protected boolean enableRegisterReloadListener() {
		
		return true;
	}
	
	@Override
	protected boolean enableRegisterImageRotatedListener() {
		
		return true;
	}	
	
	@Override
	public void onInitDropdownList(ListPopupWindow popwindow) {
		ISunnyActionBar actionbar = SunnyActionBar.actionBar(this);
		// The popup is left unconfigured unless both the adapter and the action bar exist.
		if (mDropListAdapter != null && actionbar != null)
		{
			popwindow.setAdapter(mDropListAdapter);
			popwindow.setOnItemClickListener(this);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int nIndex, long lIndex) {
		
		ISunnyActionBar actionbar = SunnyActionBar.actionBar(this);
		if (actionbar == null || mDropListAdapter == null) {
			return;
		}
		
		actionbar.dismissDropdownList();
		PagerTabSpecWrapper spec = mDropListAdapter.getItem(nIndex);
		
		if (spec != null) {

			String toTabTag    = spec.getTabTag();				
			String currentTabTag = mCurrentTabTag;
			
			// Choosing the tab that is already shown does nothing.
			if (!TextUtils.equals(toTabTag, currentTabTag)) {
				
				Fragment toFragment = spec.getTabFragment(getApplicationContext());
				replaceFragment(toFragment);
				
				// The new tab is entered before the old one is left. The field is updated last so
				// that onDestroy and the title callbacks use the new tag.
				GalleryViewStack.getInstance().enterViewStack(this, toTabTag);
				GalleryViewStack.getInstance().leaveViewStack(this, currentTabTag);

				
				mCurrentTabTag  = toTabTag;
			}
		}
	}	
}
