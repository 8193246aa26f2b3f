/*
 * Renders one grid thumbnail cell whose IndicatorImageLocal overlay shows per-media badges.
 * bindMedia copies flags from the GalleryMedia onto the indicator, then hands the drawable to
 * setGalleryBitmapDrawable. That override adds the drawable-derived DRM and GIF flags before the
 * base class applies the image. When the debug-view feature is on, init adds a TextView that
 * onMeasure pins to the top-left corner and bindMedia fills with upload info. removeFromParent
 * also strips playback-related children from the custom layer.
 */
package com.htc.album.TabPluginDevice;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.HelperUtil;
import com.htc.opensense2.widget.IndicatorImageLocal;
import com.htc.opensense2.widget.SimpleGridLayout;

public class LocalThumbnailsItem2D extends SimpleGridLayout<IndicatorImageLocal>{
	
	/**
	 * Created in init only when CustFeatureItem.enableDebugView() is true and left null otherwise,
	 * so every use checks it first.
	 */
	private TextView mDebugServices = null;
	
	public LocalThumbnailsItem2D(Context context) {
		super(context);
		init(context);
	}

	@Override
	public IndicatorImageLocal createIndicatorImage(Context context) {
		return new IndicatorImageLocal(context);
	}

	@Override
	protected boolean requestCustomLayer() {
		return true;
	}
	
	@Override
	public void setFocused(boolean b) {
		if(Constants.DEBUG) {
			Log.d("LocalThumbnailsItem2D","[HTCAlbum][LocalThumbnailsItem2D][setFocused]: "+b);
		}
		if(null != mIndicatorView ){
			// The single focus flag drives both the best-burst and the selfie-cover badges; the
			// redraw request comes after both are set.
			mIndicatorView.setIsBestBurstShot(b);
			mIndicatorView.setIsSelfieCover(b);
			mIndicatorView.invalidateIfDirty();	
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(mDebugServices != null){
			// A spec of 0 is MeasureSpec.UNSPECIFIED, so the text view takes its natural size and
			// is then placed at the top-left corner, independent of the grid's own layout.
			mDebugServices.measure(0, 0);
			mDebugServices.layout(0, 0, mDebugServices.getMeasuredWidth(), mDebugServices.getMeasuredHeight());
		}
	}
	
	@Override
	public void bindMedia(Context context, int position, GalleryMedia item, GalleryBitmapDrawable drawable) {
		java.lang.String desc = HelperUtil.getThumbnailContentDescription(context, item);
		// The description is replaced only when it is non-null and differs, so a null result keeps
		// the default set in init.
		if(desc!=null&&!desc.equals(getContentDescription())){
			setContentDescription(desc);
		}
		if (item != null) {
			if(null !=mIndicatorView ){
				mIndicatorView.setViewMode(VIEW_MODE);
				mIndicatorView.setIsCorrupt(item.isCorrupted());
      			mIndicatorView.setIsVideo(item.isVideo());
				mIndicatorView.setIsSemiVideo(item.isSemiVideo(getContext()));
           		mIndicatorView.setIsBurstShot(item.isBurstPhoto());
           		mIndicatorView.setIsZoe(item.isZoe());
           		mIndicatorView.setIsPanoramaPlus(item.isPanoramaPlus());
           		mIndicatorView.setIsSlowMotion(item.isSlowMotion());
           		mIndicatorView.setIsGif(item.isGif());
           		mIndicatorView.setIs3DMacro(item.is3DMacro());
           		mIndicatorView.setIsSelfie(item.isSelfie());
           		mIndicatorView.setIsSurroundSound(item.isSurroundSound()); 
           		log("[HtcAlbum][bindMedia][media.isSurroundSound()]:"+item.isSurroundSound());
           		// The raw badge is updated unless the extra-info bundle sets
           		// key_hide_raw_indicator to true; in that case the previous raw flag on the
           		// indicator is not touched.
           		if(mViewItemExtraInfo == null || mViewItemExtraInfo.getBoolean("key_hide_raw_indicator", false) == false){
           			mIndicatorView.setIsRawJpgWithDng(item.isRawShot());
        		}
    			mIndicatorView.setAccessTokenExpired(item.isTokenExpired());
				mIndicatorView.invalidateIfDirty();	
			}
			// Called after the media flags so the drawable-derived flags are added on top; true
			// asks the base class to apply the drawable now.
			setGalleryBitmapDrawable(drawable, true);
			
			if(mDebugServices != null){
				if(item != null){
					mDebugServices.setText(CustFeatureItem.getUploadedToInfo(item));
				}
			}
		}
	}
	
	private void log(String s){
		Log.d("LocalThumbnailsItem2D", s);
    }	
	
	@Override
	public void removeFromParent() {
		super.removeFromParent();
		
		// requestCustomLayer returns true, so the base class may supply this layer; each of the
		// two views is removed only if it is found.
		ViewGroup v = super.getCustomLayer();
		if(v!=null){
			View view = v.findViewById(R.id.image_last_screen);
			if(view!=null){
				v.removeView(view);
			}
			view = v.findViewById(R.id.playback_texture_view);
			if(view!=null){
				v.removeView(view);
			}
		}
	}
	
	private void init(Context context){
		// Default accessibility text, used until bindMedia supplies a media-specific description.
		setContentDescription(context.getString(R.string.gallery_accessibility_description_button));
		if(CustFeatureItem.enableDebugView()){
			mDebugServices = new TextView( getContext() );
			mDebugServices.setBackgroundColor(getContext().getResources().getColor(android.R.color.white));
			mDebugServices.setTextAppearance(getContext(), R.style.fixed_list_secondary_xxs);
			mDebugServices.setTextColor(getContext().getResources().getColor(android.R.color.black));
			addView( mDebugServices );
		}
	}
	
	@Override
	public void setGalleryBitmapDrawable(GalleryBitmapDrawable d, boolean applyNow) {
		// If either the indicator or the drawable is null, the flags stay as they were, but the
		// base class still receives the drawable.
		if( null != mIndicatorView && null != d ){
			mIndicatorView.setIsDrm( d.isDrm() );
			mIndicatorView.setIsDrmStateSuccess( d.isDrmStateSuccess());
			mIndicatorView.setIsGifPlayable( d.isGifPlayable());
			mIndicatorView.invalidateIfDirty();
		}
		super.setGalleryBitmapDrawable(d, applyNow);
	}
}
