/*
 * Runs a search scene that lists album collections grouped by category, using
 * AdapterSearchCategory on top of SceneSearchBase. When the scene comes to the foreground it may
 * attach an image-match view that opens visual search. Pressing the keyboard action in the action
 * bar field calls doSearch, which passes the text to the adapter. The adapter reports start and
 * end through SearchCallback, which toggles the action bar progress indicator and the error view.
 * getView builds three row kinds from each item's type string (separator, "more" and ordinary
 * collection rows), and onItemClick either expands a category through doMore or opens a thumbnail
 * scene chosen by source type.
 */
package com.htc.album.AlbumSearch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.album.AlbumCommon.AlbumLauncher;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.ActivityMainLocalTabHost;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.helper.IDynamicThemeSupport;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.lib1.cc.widget.ActionBarSearch;
import com.htc.lib1.cc.widget.HtcCheckBox;
import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcListItem1LineCenteredText;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcListItemColorIcon;
import com.htc.lib1.cc.widget.HtcListItemSeparator;
import com.htc.lib1.cc.widget.HtcListItemTileImage;
import com.htc.lib1.cc.widget.IDividerController;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.frameworks.base.widgets.SunnyActionBar;

public class SceneSearchCategory extends SceneSearchBase<AdapterSearchCategory> {
	/**
	 * Created at most once, and only when visual search is enabled; otherwise it stays null, so
	 * every use must null-check it.
	 */
	private SearchImageMatchView mImageMatchView = null;
	/**
	 * Handed to each new adapter in doCreateAdapter and reset and dropped in onDestroyAdapter; it
	 * groups results by aliased source type, with a category entry first in each group.
	 */
	private SearchCategorizationHelper mCategorizationHelper = null;
	
	@Override
	public void onSendToForeground(Bundle bundleSaved) {
		super.onSendToForeground(bundleSaved);
		
		final Activity activity = mSceneControl.activityReference();
		// The null check keeps repeated foreground calls from attaching a second image-match view.
		if (CustFeatureItem.enableVisualSearch(activity) && null == mImageMatchView) {
			mImageMatchView = new SearchImageMatchView(activity);
			mImageMatchView.attach(mSceneControl.sunnyHost());
			
			mImageMatchView.setOnClickImageMatchListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlbumLauncher.gotoVisualSearch(activity, null);
				}
			});
		}
	}
	
	
	@Override
	public boolean onEnableActionBarSearch() {
		return true;
	}
	
	@Override
	public void onInitSearch(ActionBarSearch searchBar) {
		searchBar.setClearIconVisibility(View.GONE);
		
		AutoCompleteTextView autoComplete = searchBar.getAutoCompleteTextView();
		Activity activity = mSceneControl.activityReference();
		// Text selection takes the activity's theme colour when the activity supports dynamic
		// themes; otherwise only a warning is logged and the default highlight stays.
		if(activity instanceof IDynamicThemeSupport){
			autoComplete.setHighlightColor(((IDynamicThemeSupport)activity).getColorForTextSelection());
		}else
			Log.w("SceneSearchCategory", "[HTCAlbum][SceneSearchCategory][onInitSearch]No IDynamicThemeSupport");
		
		autoComplete.setHint(R.string.gallery_actionbar_search_hint);
		
		ISunnyActionBar actionBar = SunnyActionBar.actionBar(activity);
		// mTextWatcher has empty bodies, so typing alone never searches; only the editor action in
		// mEditAction starts a search.
		actionBar.setSearchActionListener(mTextWatcher, mEditAction, mClearAction);
	}
	
	@Override
	public IDividerController onCreateDividerController() {
		return new IDividerController() {
			@Override
			public int getDividerType(int nPosition) {
				// Returns 0 (no divider) when the item after nPosition is a separator, or when the
				// item at nPosition itself is one; otherwise 1. For items [sep, A, B, sep, C],
				// position 0 gives 0, position 1 gives 1 and position 2 gives 0. If getItem
				// returns null for the next position, 1 is returned without checking the current
				// item.
				int nRet = 1;
				
				AlbumCollection anObj = mAdapter.getItem(++nPosition);
				if (null != anObj) {
					if ("collection_album_separator".equals(anObj.getType())) {
						nRet = 0;
					} else {
						// After the pre-increment above, nPosition - 1 is the position the caller
						// asked about.
						anObj = mAdapter.getItem(nPosition - 1);
						if ((null != anObj) && "collection_album_separator".equals(anObj.getType())) {
							nRet = 0;
						}
					}
				}
				
				return nRet;
			}
		};
	}
	
	@Override
	public String sceneIdentity() {
		return "SceneSearchCategory";
	}
	
	@Override
	public String adapterIdentity() {
		return "AdapterSearchCategory";
	}
	
	@Override
	protected AdapterSearchCategory doCreateAdapter(Activity activity) {
		AdapterSearchCategory category = new AdapterSearchCategory(activity
			, getHandler()
			, getAdapterServiceType()
			, getAdapterMediaType()
			, mSceneBundle
			, getFragmentCollectionManager()
			, new SearchCallback());
		// Each adapter creation builds a fresh helper and replaces the field, so the helper always
		// belongs to the current adapter.
		mCategorizationHelper = new SearchCategorizationHelper(activity);
		category.setSearchCategorizer(mCategorizationHelper);
		
		return category;
	}
	
	@Override
	public void onDestroyAdapter() {
		// Reset clears the grouped lists before the reference is dropped.
		if(mCategorizationHelper!=null)
			mCategorizationHelper.reset();

		mCategorizationHelper = null;
		
		super.onDestroyAdapter();
	}
	
	private void switchActionbarSearchProgress(int visibility) {
		// Each step is null-guarded, so a missing scene control or activity only skips the
		// progress update; the log still shows which one was missing.
		Activity activity = (null == mSceneControl) ? null : mSceneControl.activityReference();
		ISunnyActionBar actionBar = (null == activity) ? null : SunnyActionBar.actionBar(activity);
		if (null != actionBar) {
			actionBar.setSearchProgressVisibility(visibility);
		}
		
		Log.d2("SceneSearchCategory"
			, "[switchActionbarSearchProgress] visibility = ", visibility
			, ", isNull(activity) = ", (null == activity)
			, ", isNull(actionBar) = ", (null == actionBar));
	}
	
	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
			
		}
		
		@Override
		public void afterTextChanged(Editable arg0) {
			
		}
	};
	
	private TextView.OnEditorActionListener mEditAction = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			CharSequence search = v.getText();
			// Empty or null text starts no search. Returning false leaves the action unconsumed,
			// so the default editor handling still runs.
			if ((null != search) && (0 < search.length())) {
				doSearch(search.toString());
			}
			return false;
		}
	};
	
	private View.OnClickListener mClearAction = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(Constants.DEBUG)
				Log.d("SceneSearchCategory", "[HTCAlbum][SceneSearchCategory][onClick]: cancel...");
		}
	};
	
	
	
	private void doSearch(String txt) {
		if(Constants.DEBUG)
			Log.d("SceneSearchCategory", "[HTCAlbum][SceneSearchCategory][doSearch]: " + txt);
		
		mAdapter.doSearch(txt, null);
		
			// The view is detached but the field stays non-null, so onSendToForeground will not
			// create it again.
			if(mImageMatchView!=null)
				mImageMatchView.detach();
	}
	
	
	private class SearchCallback implements AdapterSearchBase.ISearchCallback {
		@Override
		public void onSearchStart() {
			switchActionbarSearchProgress(View.VISIBLE);
			enableErrorView(false);
		}

		@Override
		public void onSearchEnd() {
			switchActionbarSearchProgress(View.GONE);
			// The error view appears only when the finished search leaves the adapter with zero
			// items.
			if (0 == mAdapter.getCount()) enableErrorView(true);
			else enableErrorView(false);
		}
	};
	
	
	
	//
	// UI operations
	//
	private Bitmap mDefaultImage = null;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		
		AlbumCollection anObj = mAdapter.getItem(position);
		
		// Recycled views are reused only when they match the row kind. Separators must be
		// HtcListItemSeparator instances, "more" rows are recognised by a text_more child, and
		// ordinary rows must be HtcListItem without text_more. Any other view is inflated again.
		if (convertView == null) {
			if ("collection_album_separator".equals(anObj.getType())) {
				convertView = inflateListItemSeparator(parent);
			} else if ("collection_album_more".equals(anObj.getType())) {
				convertView = inflateListItemMore(parent);
			} else {
				convertView = inflateListItem(parent);
			}
		} else {
			if ("collection_album_separator".equals(anObj.getType())) {
				if (!(convertView instanceof HtcListItemSeparator)) convertView = inflateListItemSeparator(parent);
			} else if ("collection_album_more".equals(anObj.getType())) {
				if (null == convertView.findViewById(R.id.text_more)) convertView = inflateListItemMore(parent);
			} else {
				if (!(convertView instanceof HtcListItem)) convertView = inflateListItem(parent);
				else if (null != convertView.findViewById(R.id.text_more)) convertView = inflateListItem(parent);
			}
		}
		
		view = convertView;
		
		if ("collection_album_separator".equals(anObj.getType())) {
			((HtcListItemSeparator) view).setText(0, anObj.getDisplayName());
		} else if ("collection_album_more".equals(anObj.getType())) {
			HtcListItem1LineCenteredText list = (HtcListItem1LineCenteredText) view.findViewById(R.id.text_more);
			list.setText(anObj.getDisplayName());
		} else {
			HtcListItem2LineText list = (HtcListItem2LineText) view.findViewById(R.id.text1);
			list.setPrimaryText(anObj.getDisplayName());
			
			String txt = anObj.getDateDisplayName();
			// Recycled rows may still carry a previous row's secondary text or indicator, so both
			// are cleared first. A date text takes precedence over the cloud-tag label.
			list.setSecondaryTextVisibility(HtcListItem2LineText.GONE);
			list.setIndicatorResource(0);
			if ((null != txt) && (txt.length() > 0)) {
				list.setSecondaryTextVisibility(HtcListItem2LineText.VISIBLE);
				list.setSecondaryText(txt);
				list.setIndicatorResource(0);
			} else if ("collection_cloudtag_service".equals(anObj.getType())) {
				list.setSecondaryTextVisibility(HtcListItem2LineText.VISIBLE);
				list.setSecondaryText(R.string.gallery_search_tag_tagged_in_cloud);
				list.setIndicatorResource(R.drawable.icon_indicator_cloud_link_light_s);
			}
			
			
			// The cached drawable may be null; onUpdateListItemBitmap then shows the default
			// image.
			GalleryBitmapDrawable drawable = mCacheManager.getBitmap(position);
			onUpdateListItemBitmap(view, position, drawable);
		}
		
		return view;
	}
	
	@Override
	protected void onUpdateListItemBitmap(View view, int index, GalleryBitmapDrawable drawable) {
		if (view != null) {
			HtcListItemTileImage img = (HtcListItemTileImage) view.findViewById(R.id.image1);
			if (img != null) {
				GalleryBitmapDrawable old = null;
				Drawable tileDrawable = img.getTileImageDrawable();
				if (tileDrawable != null && (tileDrawable instanceof GalleryBitmapDrawable)) {
					old = (GalleryBitmapDrawable) tileDrawable;
				}
				
				// The tile is touched only when the drawable is null or differs from the one
				// already shown. The new drawable's bound flag is set before display, and the
				// replaced drawable's flag is cleared afterwards, so the flag follows the tile's
				// contents.
				if (drawable == null || drawable != old) {
					if (drawable != null) drawable.setBound(true);
					// A null, corrupt or token-expired drawable falls back to the shared default
					// bitmap, centred inside the photo frame background. A usable drawable fills
					// the tile with FIT_XY and no background.
					if (drawable == null || drawable.isCorrupt() || drawable.isTokenExpired()) {
						// setup default bitmap
						img.setTileImageBitmap(mDefaultImage);
						android.widget.ImageView imgView = img.getTileImage();
						imgView.setBackgroundResource(CustSkinnable.getDrawable_CommonPhotoFrame());
						img.setScaleType(ImageView.ScaleType.CENTER);
					} else {
						img.setTileImageDrawable(drawable);
						android.widget.ImageView imgView = img.getTileImage();
						imgView.setBackgroundResource(0);
						img.setScaleType(ImageView.ScaleType.FIT_XY);
					}
					
					if (old != null) old.setBound(false);
				}
			}
		}
	}
	
	//
	// Inflate
	//
	
	private LayoutInflater mInflater = null;
	
	private View inflateListItemSeparator(ViewGroup parent) {
		Activity activity = mSceneControl.activityReference();
		// The inflater is created lazily and shared by all three inflate methods, although this
		// method does not use it.
		if (null == mInflater) {
			mInflater = LayoutInflater.from(activity);
		}
		
		View view = new HtcListItemSeparator(activity);
		
		return view;
	}
	
	private View inflateListItem(ViewGroup parent) {
		Activity activity = mSceneControl.activityReference();
		if (null == mInflater) {
			mInflater = LayoutInflater.from(activity);
		}
		
		// The default bitmap is decoded once and shared by every row. It is decoded here, before
		// the row's tile is set, so mDefaultImage is set before getView or onUpdateListItemBitmap
		// can fall back to it.
		if (null == mDefaultImage) {
			mDefaultImage = BitmapFactory
				.decodeResource(activity.getResources()
				, CustSkinnable.getDrawable_getIconDefaultAlbumSmall());
		}
		
		View view = mInflater.inflate(R.layout.common_gallery_htc_list_item_image_2text_chkbox, parent, false);
		
		((HtcListItem)view).setLastComponentAlign(true);
		
		HtcListItem2LineText list;
		list = (HtcListItem2LineText) view.findViewById(R.id.text1);
		list.setPrimaryTextVisibility(HtcListItem2LineText.VISIBLE);
		list.setSecondaryTextVisibility(HtcListItem2LineText.GONE);
		
		HtcListItemTileImage img = (HtcListItemTileImage) view.findViewById(R.id.image1);
		img.setTileImageBitmap(mDefaultImage);
		ImageView imgView = img.getTileImage();
		imgView.setBackgroundResource(CustSkinnable.getDrawable_CommonPhotoFrame());
		img.setScaleType(ImageView.ScaleType.CENTER);
		img.enableRoundSize(false);
		img.setVisibility(View.VISIBLE);
		
		// The colour icon and checkbox from the shared layout are hidden; this list shows only the
		// image and text.
		HtcListItemColorIcon icon = (HtcListItemColorIcon) view.findViewById(R.id.image2);
		icon.setVisibility(View.GONE);
		
		HtcCheckBox checkBox = (HtcCheckBox) view.findViewById(R.id.chkbox1);
		checkBox.setVisibility(View.GONE);
		
		return view;
	}
	
	private View inflateListItemMore(ViewGroup parent) {
		Activity activity = mSceneControl.activityReference();
		if (null == mInflater) {
			mInflater = LayoutInflater.from(activity);
		}
		
		// "More" rows use a separate layout, and its text_more child is how getView recognises
		// these rows on reuse.
		View view = mInflater.inflate(R.layout.common_gallery_htc_list_item_1text_centered, parent, false);
		
		HtcListItem1LineCenteredText textMore = (HtcListItem1LineCenteredText) view.findViewById(R.id.text_more);
		textMore.setGravityCenterHorizontal(true);
		textMore.setVisibility(HtcListItem1LineCenteredText.VISIBLE);
		
		return view;
	}
	
	//
	// UI operations
	//
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		GalleryCollection anObj = (GalleryCollection) mAdapter.getItem(position);
		if (null != anObj) {
			String nextScene = null;
			// A "more" row expands its category through the adapter and does not leave the scene.
			if (anObj instanceof AlbumMoreCollection) {
				mAdapter.doMore((AlbumCollection) anObj);
			} else {
				int sourceType = anObj.getSourceType();
				// sourceTypeAlias maps 2 and 4 to 0, so types 0, 2 and 4 all open the local photo
				// scene; for example, type 4 aliases to 0 and goes to SceneLocalPhotoThumbnail2D.
				// Types 1, 3 and 5 map to timeline, location and tag scenes, and any other type is
				// only logged, leaving nextScene null.
				if (SearchCategorizationHelper.sourceTypeAlias(sourceType) == 0) {
					nextScene = "SceneLocalPhotoThumbnail2D";
				} else if (1 == sourceType) {
					nextScene = "TimelineThumbnail2D";
				} else if (3 == sourceType) {
					nextScene = "SceneLocationThumbnail2D";		
				} else if (5 == sourceType) {
					nextScene = "SceneTagPhotoThumbnail2D";
				} else {
					if(Constants.DEBUG)
						Log.d("SceneSearchCategory", "[HTCAlbum][SceneSearchCategory][onItemClick]: not supported: " + anObj.getSourceType() + " : " + anObj.getDisplayName());
				}
				
				if (null != nextScene) {
					Bundle bundle = getBundleForNextFragment(anObj);
					ActivityMainLocalTabHost.gotoFragment(mSceneControl.activityReference(), bundle, nextScene, false);
				}
			}
		}
	}
	
	private Bundle getBundleForNextFragment(GalleryCollection anObj) {
		// The bundle carries the clicked collection and this scene's identity for the next
		// fragment. It requests the intro animation only when the last recorded orientation was
		// landscape.
		Bundle extras = new Bundle();
		extras.putParcelable("collection_info", anObj);
		extras.putBoolean("call_MainActivity_from_collection", true);
		extras.putString("from_scene", sceneIdentity());
		if (getOldOrientation() == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
			extras.putBoolean("start_intro_animation", true);
		else
			extras.putBoolean("start_intro_animation", false);
		return extras;
	}
}
