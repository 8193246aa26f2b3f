/*
 * Draws one timeline thumbnail whose look depends on the type value set with setType. Type 0 shows
 * feature indicators on the photo. Types 1 and 2 draw StaticLayout text over the image, and type 2
 * has its own disabled-state background. setPrimaryText and setSecondaryText build the text
 * layouts, and setupTextLayout computes their start points when layout bounds change. onDraw
 * paints an optional dark overlay, then the layouts at those points. bindMedia sets the content
 * description and the type 0 indicator flags, then passes the bitmap to setGalleryBitmapDrawable.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.text.StaticLayout;
import android.view.View;
import android.widget.TextView;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.HelperUtil;
import com.htc.opensense2.album.util.TimelineThumbnailItemUtil;
import com.htc.opensense2.widget.IndicatorImageLocal;
import com.htc.opensense2.widget.SimpleImageLayout;

public class TimelineThumbnailItem2D extends SimpleImageLayout<IndicatorImageLocal> {
	private TextView mDebugServices = null;
	private StaticLayout mPrimaryTextLayout = null;
	private StaticLayout mSecondaryTextLayout = null;
	private Point mPrimaryTextStartPoint = new Point();
	private Point mSecondaryTextStartPoint = new Point();
	/**
	 * Item type, 0 by default; setType(2) also builds the stroke paint and background colour used
	 * when the item is disabled.
	 */
	private int mType = 0;
	/**
	 * Whether onDraw darkens the image; for type 2, setGalleryBitmapDrawable overwrites it on
	 * every bitmap change.
	 */
	private boolean mEnableShadowImage = false;
	private Paint mPaintEmptyMonthStroke = null;
	private int mColorEmptyMonthBackground = 0x00000000;

	public TimelineThumbnailItem2D(Context context) {
		super(context);

		// The debug view exists only with the debug feature on; onMeasure sizes and places it at
		// its natural size in the top-left corner.
		if (CustFeatureItem.enableDebugView()) {
			mDebugServices = new TextView(context);
			mDebugServices.setBackgroundColor(context.getResources().getColor(android.R.color.white));
			mDebugServices.setTextAppearance(context, R.style.fixed_list_secondary_xxs);
			mDebugServices.setTextColor(context.getResources().getColor(android.R.color.black));
			addView(mDebugServices);
		}
	}


	public void setType(int type) {
		this.mType = type;
		if (this.mType == 2) {
			mPaintEmptyMonthStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaintEmptyMonthStroke.setStyle(Paint.Style.STROKE);
			mPaintEmptyMonthStroke.setColor(getResources().getColor(R.color.gallery_empty_month_stroke_color));
			// The stroke is twice the divider height.
			mPaintEmptyMonthStroke.setStrokeWidth(getResources().getDimension(R.dimen.gallery_height_of_divider) * 2);
			mColorEmptyMonthBackground = getResources().getColor(R.color.gallery_empty_month_background_color);
		}
	}

	public void enableShadowImage(boolean enable) {
		mEnableShadowImage = enable;
	}

	private void setupTextLayout() {
		// Type 0 has no text, and before the first layout there is no size to place text in.
		if (this.mType == 0 || getHeight() == 0) {
			return;
		}
		if (this.mType == 2) {
			TimelineThumbnailItemUtil.Coordinates coordinates = TimelineThumbnailItemUtil.getYearCoordinates(getContext(), getWidth(), getHeight(), mType);
			mPrimaryTextStartPoint.x = coordinates.mPrimaryTextX;
			// The y start is the computed text y plus mPrimaryTextAscent minus mPrimaryTop; type 2
			// sets only the primary point.
			mPrimaryTextStartPoint.y = coordinates.mPrimaryTextY + (coordinates.mPrimaryTextAscent - coordinates.mPrimaryTop);
		} else if (this.mType == 1) {
			TimelineThumbnailItemUtil.Coordinates coordinates = TimelineThumbnailItemUtil.getEventMoreCoordinates(getContext(), getWidth(), getHeight(), mType);
			mPrimaryTextStartPoint.x = coordinates.mPrimaryTextX;
			mPrimaryTextStartPoint.y = coordinates.mPrimaryTextY + (coordinates.mPrimaryTextAscent - coordinates.mPrimaryTop);
			mSecondaryTextStartPoint.x = coordinates.mSecondaryTextX;
			mSecondaryTextStartPoint.y = coordinates.mSecondaryTextY + (coordinates.mSecondaryTextAscent - coordinates.mSecondaryTop);
		}
	}

	@Override
	public void setFocused(boolean isFocused) {
		// Only type 0 updates indicators; focus turns both the best-burst and selfie-cover marks
		// on or off together.
		if (this.mType == 0 &&
				mIndicatorView != null) {
			mIndicatorView.setIsBestBurstShot(isFocused);
			mIndicatorView.setIsSelfieCover(isFocused);
			mIndicatorView.invalidateIfDirty();
		}      
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Start points depend on size, so they are recomputed only when bounds change; setting new
		// text does not move them.
		if (changed) {
			setupTextLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = widthMeasureSpec;
		// An unspecified width takes the height as an exact width, and a zero width reuses the
		// height spec as is, e.g. a 200 px height with an unspecified width gives 200 by 200.
		if (MeasureSpec.getMode(width) == MeasureSpec.UNSPECIFIED) {
			width = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY);
		} else if (MeasureSpec.getSize(width) == 0) {
			width = heightMeasureSpec;
		}
		super.onMeasure(width, heightMeasureSpec);

		if (mDebugServices != null) {
			// Zero specs are unspecified in both directions, so the debug text takes its natural
			// size.
			mDebugServices.measure(0, 0);
			mDebugServices.layout(0, 0, mDebugServices.getMeasuredWidth(), mDebugServices.getMeasuredHeight());
		}
	}

	@Override
	protected void drawDefaultBackground(Canvas canvas) {
		// Disabled type 2 items replace the normal background with a flat colour and a stroke
		// around the bounds.
		if (this.mType == 2) {
			if (this.isEnabled()) {
				super.drawDefaultBackground(canvas);
			} else {
				canvas.drawColor(mColorEmptyMonthBackground);
				canvas.drawRect(0, 0, getWidth(), getHeight(), mPaintEmptyMonthStroke);
			}
		} else {
			super.drawDefaultBackground(canvas);
		}
	}

	public void setPrimaryText(String text) {
		// Type 2 chooses its layout by enabled state at call time, so setEnabled must come before
		// setPrimaryText for the text to match; width is capped at the scroll-view thumbnail side.
		if (this.mType == 2) {
			int textMaxWidth = LayoutConstants.getScrollViewThumbnailSide(getContext());
			if (this.isEnabled()) {
				mPrimaryTextLayout = TimelineThumbnailItemUtil.getPrimaryYearTextLayout(getContext(), text, textMaxWidth);
			} else {
				mPrimaryTextLayout = TimelineThumbnailItemUtil.getPrimaryYearEmptyTextLayout(getContext(), text, textMaxWidth);
			}
		} else if (this.mType == 1) {
			int textMaxWidth = LayoutConstants.getScrollViewThumbnailSide(getContext());
			mPrimaryTextLayout = TimelineThumbnailItemUtil.getPrimaryEventTextLayout(getContext(), text, textMaxWidth);
		} else {
			mPrimaryTextLayout = null;
		}
	}

	public void setSecondaryText(String text) {
		// Only type 1 has a second text line; other types clear it.
		if (this.mType == 1) {
			int textMaxWidth = LayoutConstants.getScrollViewThumbnailSide(getContext());
			mSecondaryTextLayout = TimelineThumbnailItemUtil.getSecondaryMoreTextLayout(getContext(), text, textMaxWidth);
		} else {
			mSecondaryTextLayout = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (canvas != null) {
			if (mEnableShadowImage) {
				int shadowAlpha = 77;
				// Alpha 77 of 255 lays black over the image at about 30 percent, before any text
				// is drawn, so the text is not dimmed.
				canvas.drawARGB(shadowAlpha, 0, 0, 0);
			}
			if (mPrimaryTextLayout != null) {
				// Save, translate and restore let each layout draw from its start point without
				// shifting later drawing.
				canvas.save();
				canvas.translate(mPrimaryTextStartPoint.x, mPrimaryTextStartPoint.y);
				mPrimaryTextLayout.draw(canvas);
				canvas.restore();
			}
			if (mSecondaryTextLayout != null) {
				canvas.save();
				canvas.translate(mSecondaryTextStartPoint.x, mSecondaryTextStartPoint.y);
				mSecondaryTextLayout.draw(canvas);
				canvas.restore();
			}
		}
	}

	@Override
	public void setGalleryBitmapDrawable(GalleryBitmapDrawable drawable, boolean isBitmapLoaded){
		// For type 0 the DRM and GIF indicator flags come from the drawable before the base class
		// takes it.
		if (this.mType == 0 &&
				mIndicatorView != null && drawable != null) {
				mIndicatorView.setIsDrm(drawable.isDrm());
				mIndicatorView.setIsDrmStateSuccess(drawable.isDrmStateSuccess());
				mIndicatorView.setIsGifPlayable(drawable.isGifPlayable());
				mIndicatorView.invalidateIfDirty();
		}
		super.setGalleryBitmapDrawable(drawable, isBitmapLoaded);
		
		if (this.mType == 2) {
			// Type 2 darkens only a usable image; a null, corrupt or token-expired drawable turns
			// the overlay off.
			if (drawable != null && !drawable.isCorrupt() && !drawable.isTokenExpired()) {
				mEnableShadowImage = true;
			} else {
				mEnableShadowImage = false;
			}
		} 
	}
	
	
	@Override
	public int viewIdentity() {
		return (mType == 1) ? 5 : 4;
	}
    
	@Override
	public void bindMedia(Context context, int position, GalleryMedia media, GalleryBitmapDrawable bitmapDrawable) {
		String contentDescription;
		if (2 == mType){
			contentDescription = HelperUtil.getTypeYearThumbnailContentDescription(context, media);
		} else{
			contentDescription = HelperUtil.getThumbnailContentDescription(context, media);
		}
		// The description is set only when it differs from the current one.
		if (contentDescription != null && 
			!contentDescription.equals(getContentDescription())) {
			setContentDescription(contentDescription);
		}
		// A null media skips the indicator and bitmap updates.
		if (media != null) {
			if(mIndicatorView != null){
				if(this.mType == 0) {
					mIndicatorView.setViewMode(VIEW_MODE);
					mIndicatorView.setIsCorrupt(media.isCorrupted());
					mIndicatorView.setIsVideo(media.isVideo());
					
					mIndicatorView.setIsSemiVideo(media.isSemiVideo(getContext()));
					mIndicatorView.setIsBurstShot(media.isBurstPhoto());

					mIndicatorView.setIsZoe(media.isZoe());
					mIndicatorView.setIsPanoramaPlus(media.isPanoramaPlus());
					mIndicatorView.setIsSlowMotion(media.isSlowMotion());
					mIndicatorView.setIsGif(media.isGif());
					mIndicatorView.setIs3DMacro(media.is3DMacro());
					mIndicatorView.setIsSelfie(media.isSelfie());
					mIndicatorView.setIsSurroundSound(media.isSurroundSound());
					Log.d("TimelineThumbnailItem2D","[HtcAlbum][bindMedia()][media.isSurroundSound()] : "+ media.isSurroundSound());
					// With key_hide_raw_indicator true the raw flag is not touched, so it keeps
					// whatever value it had before.
					if (mViewItemExtraInfo == null
							|| !mViewItemExtraInfo.getBoolean("key_hide_raw_indicator", false)) {
						mIndicatorView.setIsRawJpgWithDng(media.isRawShot());
					}
					mIndicatorView.setAccessTokenExpired(media.isTokenExpired());
				}
				
				mIndicatorView.invalidateIfDirty();
			}
			// This also runs the type 0 DRM flag and type 2 overlay updates in
			// setGalleryBitmapDrawable.
			setGalleryBitmapDrawable(bitmapDrawable, true);
			if (mDebugServices != null && media != null) {
				mDebugServices.setText(CustFeatureItem.getUploadedToInfo(media));
			}
		}
	}

	@Override
	public void onBitmapUpdate(GalleryMedia media, GalleryBitmapDrawable bitmapDrawable) {
		// The media is ignored; the drawable is applied as loaded and the view redrawn.
		setGalleryBitmapDrawable(bitmapDrawable, true);
		invalidate();
	}
	
	@Override
	public IndicatorImageLocal createIndicatorImage(Context context) {
		return new IndicatorImageLocal(context);
	}
}
