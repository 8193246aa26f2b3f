/*
 * Builds a header view that shows one media thumbnail with a full-size selector overlay, plus a
 * bar holding mute and edit buttons. The constructor inflates the layout into this view, sizes the
 * bar and its buttons, and wires the clicks. Image and edit clicks go to the caller's listener,
 * while mute clicks toggle an internal flag and report it through OnMuteButtonClickedListener.
 * Bitmap callbacks (onBitmapUpdate, onBitmapReleased, release) all pass through
 * setGalleryBitmapDrawable, which binds the new drawable, unbinds the old one and switches to a
 * corrupt placeholder when the media is unusable. The stored orientation decides which placeholder
 * and play icons are used.
 */
package com.htc.album.TabPluginDevice;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustHtcStyleable;
import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.R;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.lib1.cc.widget.HtcImageButton;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.HelperUtil;
import com.htc.opensense2.album.util.ListItemUtil;

public class ThumbnailHeaderViewItem extends RelativeLayout {
    private ImageView mImageView = null;
    private ImageView mPlayIcon = null;
    private GalleryBitmapDrawable mDrawable = null;
    /**
     * Defaults to landscape until onNotifyConfigurationChanged supplies a configuration, and is
     * read by the orientation-based icon setters.
     */
    private int mConfigOrientation = Configuration.ORIENTATION_LANDSCAPE;
    private View mUpperHighlightView = null;
    /**
     * Set when the last bound media was null, corrupted or had an expired token; while true, the
     * play icon stays hidden and the corrupt placeholder is shown.
     */
    private boolean mIsCorrupt = false;

    private RelativeLayout mZeroBar =null;
    private HtcImageButton mMuteButton = null;
    private HtcImageButton mEditButton = null;

    /**
     * Starts muted, is flipped by each mute click and is overwritten by setMute.
     */
    private boolean mIsZeroMute = true;
    public interface OnMuteButtonClickedListener{
        void onClickMuteButton(boolean isMute);
    }
    private OnMuteButtonClickedListener mMuteButtonClickedListener = null;

    public ThumbnailHeaderViewItem(Context context, OnClickListener vhClickListener) {
        super(context);
        init(context, vhClickListener);
    }
    
    private void init(Context context, OnClickListener vhClickListener) {
        // With no context nothing is inflated, so every view field stays null; this is why the
        // other methods null-check them.
        if (null == context) {             
            Log.w("ThumbnailHeaderViewItem", "[init] : Context null");
        } else {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            // With attachToRoot true, inflate adds the children to this view and returns this
            // view, so the lookups below search the newly added children.
            RelativeLayout mainView = (RelativeLayout) layoutInflater.inflate(R.layout.specific_gallery_thumbnail_header, this, true);
            mImageView = (ImageView) mainView.findViewById(R.id.thumbnail_header_image);
            mImageView.setBackgroundResource(CustSkinnable.getDrawable_CommonPhotoFrame());
            mImageView.setOnClickListener(vhClickListener);
            mImageView.setContentDescription(HelperUtil.getZoeLabel(context));
            // The selector layer is added after inflation, and the addView override keeps it in
            // front of anything added later.
            mUpperHighlightView =ListItemUtil.getSelectorLayer(context,true);
            addView(mUpperHighlightView);
            
            mZeroBar = (RelativeLayout) mainView.findViewById(R.id.thumbnail_zero_bar);
            if (null != mZeroBar){
                LayoutParams zeroLayoutParams = (LayoutParams)mZeroBar.getLayoutParams();
                if (null != zeroLayoutParams){
                    // The bar height follows the portrait footer height whatever the current
                    // orientation is.
                    zeroLayoutParams.height =LayoutConstants.getHtcFooterHeightPort(context);
                }
                mZeroBar.setBackgroundResource(CustSkinnable.getDrawable_App_Background_Down_Full());
            }
            int zeroButtonWidth =LayoutConstants.getThumbnailZeroButtonWidth(context);
            // Both bar buttons share this width and the action-bar height.
            int zeroButtonHeight = CustHtcStyleable.getIntegerActionBarSize(context,0);
            mMuteButton = (HtcImageButton)mainView.findViewById(R.id.thumbnail_zero_bar_mute);
            if (null != mMuteButton){
                LayoutParams muteParams = (LayoutParams)mMuteButton.getLayoutParams();
                if (null != muteParams){
                    muteParams.width=zeroButtonWidth;
                    muteParams.height=zeroButtonHeight;
                }
                mMuteButton.setOnClickListener(new OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        // Only the flag flips here; the speaker icon is redrawn only through
                        // setMute.
                        mIsZeroMute =!mIsZeroMute;
                        if(null != mMuteButtonClickedListener){
                            mMuteButtonClickedListener.onClickMuteButton(mIsZeroMute);
                        }
                    }
                });
            }

            mEditButton = (HtcImageButton)mainView.findViewById(R.id.thumbnail_zero_bar_edit);
            if (null != mEditButton){
                LayoutParams editParams = (LayoutParams)mEditButton.getLayoutParams();
                if (null != editParams){
                    editParams.width=zeroButtonWidth;
                    editParams.height=zeroButtonHeight;
                }
                mEditButton.setIconResource(R.drawable.icon_btn_edit_dark);
                mEditButton.setContentDescription(getContext().getResources().getString(R.string.gallery_accessibility_description_edit));
                // Edit clicks reach the same listener as image clicks, which receives the clicked
                // view to tell them apart.
                mEditButton.setOnClickListener(vhClickListener);
            }
        }
    }

    public void setMuteButtonClickedListener(OnMuteButtonClickedListener listener){
        mMuteButtonClickedListener =  listener;
    }
    
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child,index,params);
        // Raising the overlay after every add keeps it drawn above all other children; during
        // inflation it is still null and is skipped.
        if(mUpperHighlightView != null) {
            mUpperHighlightView.bringToFront();
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {    
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The overlay is forced to exactly the spec sizes, so a 300x200 spec yields a 300x200
        // overlay whatever size the layout computed for it.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        if(mUpperHighlightView != null) {
            mUpperHighlightView.measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if(mUpperHighlightView != null) {
            // The coordinates are local, so bounds l=10 and r=310 give the overlay a width of 300
            // starting at 0.
            mUpperHighlightView.layout(0, 0, r-l, b-t);
        }  
    }
    
    public void setPlayIconVisible(boolean isShow) {
        if (mPlayIcon != null) {
            // A corrupt item never shows the play icon, whatever isShow asks.
            if (mIsCorrupt) {
                mPlayIcon.setVisibility(View.GONE);
            } else {
                mPlayIcon.setVisibility(isShow ? View.VISIBLE : View.GONE);
            }    
        }
    }
    
    public void onNotifyConfigurationChanged(Configuration newConfig) {
        // A null configuration keeps the last orientation, but both icons are still reapplied.
        if (newConfig != null) {
            mConfigOrientation = newConfig.orientation;
        }
            setPlayIconByOrientation(mConfigOrientation);
            setCorruptImageByOrientation(mConfigOrientation);
    }
    
    public int getConfigOrientation() {
        return mConfigOrientation;
    }
    
    private void setGalleryBitmapDrawable(GalleryMedia media, GalleryBitmapDrawable d) {
        if (media != null) {
            // The media's drawable state is updated even when d is the drawable already bound.
            media.setGalleryBitmapDrawableState(d);
        }
        GalleryBitmapDrawable oldBmd = mDrawable;
        // Rebinding the same drawable does nothing further; passing null clears mDrawable and
        // unbinds the old drawable without changing the image view.
        if(oldBmd != d) {
            if(d != null) {
                // A non-null drawable without usable media shows the corrupt placeholder, so the
                // drawable is stored but not displayed.
                if (media == null || media.isCorrupted() || media.isTokenExpired()) {
                    mIsCorrupt = true;
                    setCorruptImageByOrientation(mConfigOrientation);
                    if (mPlayIcon != null) {
                        mPlayIcon.setVisibility(View.GONE);
                    }
                } else {
                    mIsCorrupt = false;
                    // A drawable that reports itself corrupt is stored but not shown, leaving the
                    // previous image in place.
                    if(!d.isCorrupt()) {
                        // The new drawable is bound before the old one is unbound below.
                        d.setBound(true);
                        if (mImageView != null) {
                            mImageView.setImageDrawable(d);
                            mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                    }
                }
            }
            mDrawable = d;
            if (oldBmd != null) {
                oldBmd.setBound(false);
            }
        }
    }
    
    public void release() {
        // Passing nulls unbinds the current drawable and leaves the image view's content as it
        // was.
        setGalleryBitmapDrawable(null, null);
    }
    
    public void onBitmapReleased(int version, int request) {
        // version and request are not consulted, so any release notice drops the current drawable.
        setGalleryBitmapDrawable(null, null);
    }
    
    public void onBitmapUpdate(GalleryMedia m, GalleryBitmapDrawable d) {
        setGalleryBitmapDrawable(m, d);
    }
    
    private void setPlayIconByOrientation(int orientation) {
        if (mPlayIcon != null) {
            // Any orientation other than landscape, including undefined, selects the medium play
            // icon.
            boolean isLand = (orientation == Configuration.ORIENTATION_LANDSCAPE);
            if (isLand) {
                mPlayIcon.setImageResource(CustSkinnable.getDrawable_CommonMediaPlay());
            } else {
                mPlayIcon.setImageResource(R.drawable.common_media_play_medium);
            }
        }
    }
    
    private void setCorruptImageByOrientation(int orientation) {
        // Does nothing unless the item is marked corrupt, so orientation changes leave normal
        // thumbnails alone.
        if (mIsCorrupt && mImageView != null) {
            boolean isLand = (orientation == Configuration.ORIENTATION_LANDSCAPE);
            if (isLand) {
                mImageView.setImageResource(R.drawable.icon_default_video_corrupt_l);
            } else {
                mImageView.setImageResource(R.drawable.icon_default_video_corrupt_light);
            }
            
            // CENTER keeps the placeholder unscaled, unlike the CENTER_CROP used for real
            // thumbnails.
            mImageView.setScaleType(ImageView.ScaleType.CENTER);
        }
    }
    
    private void changeMuteIcon(boolean isMute){
        if(null != mMuteButton){
            if (isMute){
                mMuteButton.setIconResource(R.drawable.icon_btn_speaker_off_dark);
            }else{
                mMuteButton.setIconResource(R.drawable.icon_btn_speaker_on_dark);
            }
        }
    }
    
    public void setMute(boolean isMute) {
        // Unlike a click, this also swaps the speaker icon to match the new state.
        mIsZeroMute =isMute;
        changeMuteIcon(mIsZeroMute);
    }
}
