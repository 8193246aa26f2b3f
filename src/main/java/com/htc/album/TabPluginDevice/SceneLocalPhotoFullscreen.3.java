package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.R;
import com.htc.album.addons.SingleCollection;
import com.htc.album.helper.CameraFeatureManager;
import com.htc.album.helper.INfcSupport;
import com.htc.album.helper.MenuManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.ui.widget.DrmFileNameBar;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.lib1.cc.widget.HtcImageButton;
import com.htc.lib1.mediamanager.Collection;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.fullfilmview.FullFilmView;

/**
 * Full-screen local photo scene. It shows a content-type indicator button for special captures and
 * a DRM file-name bar over the film view.
 */
public class SceneLocalPhotoFullscreen extends CollectionBaseScene<FullFilmView> implements CameraFeatureManager.CameraFeatureQueryCallback, INfcSupport {
    private ViewGroup mContentTypeIndicator;
    private HtcImageButton mContentTypeButton1;
    private DrmFileNameBar mDrmFileNameBar;
    private boolean mDrmDecoded;
    private boolean mIsBypassPinCode;
    private int mStartupIndex;
    private View.OnClickListener mBurstOnClickListener;
    private View.OnClickListener mZoePhotoOnClickListener;
    private View.OnClickListener mDuoLensPhotoOnClickListener;
    private View.OnClickListener mRawPhotoOnClickListener;
    private CameraFeatureManager mCameraFeatureManager;
    @Override
    protected void onPostBack() {
        // The last viewed item is updated before choosing between returning to thumbnails and
        // finishing, so both paths see the current item.
        this.onLastViewItemUpdate();
        if (mSceneControl != null) {
            String action = null;
            Intent intent = mSceneControl.activityIntent();
            if (intent != null) {
                action = intent.getAction();
            }
            // Camera and folder launches return to this app's thumbnail scene. Every other action
            // ends the activity with RESULT_OK and a result intent that carries the last-viewed
            // item.
            if ("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(action) 
                    || "com.htc.album.action.VIEW_FOLDER".equals(action) 
                    || "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA_BYPASS_PIN_CODE".equals(action) ) {
                // The pin-bypass action is rewritten in place on the activity's intent, so scenes
                // reached after leaving full screen see the plain camera action and no longer
                // carry the bypass.
                if ("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA_BYPASS_PIN_CODE".equals(action)) {
                    intent.setAction("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA");
                }
                Bundle bundle = null;
                String sceneId = getThumbnailSceneId();
                if (mAdapter != null) {
                    GalleryCollection gcoll = mAdapter.getCollection();
                    Collection coll = gcoll != null ? gcoll.getData() : null;
                    if (coll != null) {
                        Log.d2("SceneLocalPhotoFullscreen", "Put collection for ui plugin");
                        bundle = new Bundle();
                        bundle.putParcelable("collection_data", coll);
                        // The position is made 1-based here, so the intro animation runs only for
                        // the first five items after landscape; for example, selected index 4
                        // gives 5 and animates, while index 5 gives 6 and does not.
                        int selectedItemPosition = (mMainView.getSelectedItemPosition()+1);
                        if ((this.getOldOrientation() == Configuration.ORIENTATION_LANDSCAPE) && (selectedItemPosition <= 5)) {
                            bundle.putBoolean("start_intro_animation", true);
                        } else {
                            bundle.putBoolean("start_intro_animation", false);
                        }
                        // The scene id is refined by collection type only when collection data
                        // exists. Otherwise the default thumbnail scene is opened with a null
                        // bundle.
                        sceneId = getThumbnailSceneId(coll.getCollectionType());
                    }
                }
                gotoFragment(bundle, sceneId, true);
            } else {
                Intent resultIntent = new Intent();
                if (intent != null) {
                    onLastViewItemSyncIntent(intent, resultIntent);
                }
                mSceneControl.activityReference().setResult(Activity.RESULT_OK, resultIntent);
                mSceneControl.activityReference().finish();
            }
        }
    }
    private void showContentTypeIndicator(boolean bIsShow) {
        // Cancel the opposite pending message and post the requested one
        int removeMssageId = 20042;
        int sendMssageId = 20043;
        // Message 20042 is posted for show and 20043 for hide. Whichever is posted, the other is
        // cancelled, so quick toggles collapse to the last request.
        if (bIsShow) { 
            removeMssageId = 20043;
            sendMssageId = 20042;
        }
        this.onRemoveMessage(removeMssageId);
        this.onPostMessage(sendMssageId, null, 0);
    }
    private void updateLayoutParams(RelativeLayout.LayoutParams layoutParams, int orientation) {
        if (layoutParams != null) {
            View footerContainer = getFooterContainer();
            // With no footer container or footer bar, the existing layout rules are left
            // untouched.
            if (footerContainer == null) {
                Log.w("SceneLocalPhotoFullscreen","[HtcAlbum][SceneLocalPhotoFullScreen][updateLayoutParams]footer is null");
                return;
            }
            GalleryFooterBar<?> footerBar = getFooterBar();
            if (footerBar != null) {
                int footerDisplayMode = footerBar.getDisplayMode();
                boolean isFooterBarInTheBotttom = true;
                // In portrait, only footer mode 1 counts as not at the bottom. In landscape, modes
                // 0 and 1 both do.
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (footerDisplayMode == 1) {
                        isFooterBarInTheBotttom = false;
                    }
                } else {
                    if ( (footerDisplayMode == 0) || (footerDisplayMode == 1) ) {
                        isFooterBarInTheBotttom = false;
                    }
                }
                // Both rules are set every time, and passing 0 clears a rule. This keeps the
                // previous anchoring from lingering when the footer position flips.
                if (isFooterBarInTheBotttom) {
                    layoutParams.addRule(RelativeLayout.ABOVE, footerContainer.getId());
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                } else {
                    layoutParams.addRule(RelativeLayout.ABOVE, 0);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                }
            }
        }
    }
    private int getConfigurationOrientation() {
        // Portrait is the fallback whenever the scene control, activity, resources or
        // configuration is missing.
        int orientation = Configuration.ORIENTATION_PORTRAIT;
        if (mSceneControl == null) {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][getConfigurationOrientation] mSceneControl is null ");
        } else {
            Activity activity = mSceneControl.activityReference();
            if (activity == null) {
                Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][getConfigurationOrientation] activity is null " );
            } else {
                Resources res = activity.getResources();
                if (res == null) {
                    Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][getConfigurationOrientation] resources is null " );
                } else {
                    Configuration config = res.getConfiguration();
                    if (config == null) {
                        Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][getConfigurationOrientation] configuration is null ");
                    } else {
                        orientation = config.orientation;
                    }
                }
            }
        }
        return orientation;
    }
    private void removeContentTypeIndicatorViewFromParent(ViewGroup view) {
        // This does nothing for a null view or a view whose parent is not a ViewGroup.
        if (view != null) {
            final ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
        }
    }
    private void launchPanoramaViewer() {
        Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launchPanoramaViewer] + ") ;
        if ((mSceneControl != null) && (mMainView != null) && (mAdapter != null)) {
            Activity activity = mSceneControl.activityReference();
            if (activity == null) {
                Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launchPanoramaViewer] activity is null! ");
            } else {
                Intent intent = activity.getIntent();
                if (intent == null) {
                    Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launchPanoramaViewer] intent is null! ");
                } else {
                    int pos = mMainView.getSelectedItemPosition();
                    GalleryMedia image = mAdapter.getItem(pos);
                    // Only a Panorama Plus item at the current selection launches the viewer;
                    // anything else is logged and ignored.
                    if (image == null || !image.isPanoramaPlus()) {
                        Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launchPanoramaViewer] image is null or image is not isPanoramaPlus ");
                    } else {
                        boolean enableFrameCapture = true;
                        // Frame capture is turned off when browsing a SingleCollection.
                        if (mAdapter.getCollection() instanceof SingleCollection) {
                            enableFrameCapture = false;
                        }
                        Bundle bundle = new Bundle();
                        // Relaunch data is added only when this scene was opened with the pin-code
                        // bypass.
                        if (mIsBypassPinCode) {
                            bundle = appendRelaunchGalleryData(bundle);
                        } 
                        MenuManager.launchPanoramaViewer(activity, image, enableFrameCapture, bundle);
                        Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launchPanoramaViewer] -") ;
                    }
                }
            }
        } else {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launchPanoramaViewer] illegal parameter ! ");
        }
    }
    private void launch3DMacroViewer() {
        Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launch3DMacroViewer] + ") ;
        if ((mSceneControl != null) && (mMainView != null) && (mAdapter != null)) {
            Activity activity = mSceneControl.activityReference();
            if (activity == null) {
                Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launch3DMacroViewer] activity is null! ");
            } else {
                int pos = mMainView.getSelectedItemPosition();
                GalleryMedia image = mAdapter.getItem(pos);
                // Only a 3D macro item at the current selection launches the viewer.
                if (image == null || !image.is3DMacro()) {
                    Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launch3DMacroViewer] image is null or image is not is3DMacro ");
                } else {
                    MenuManager.launch3DMacroViewer(activity, image);
                    Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launch3DMacroViewer] -") ;
                }
            }
        } else {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launch3DMacroViewer] illegal parameter ! ");
        }
    }
    private void invalidateIndicatorForCameraFeature() {
        GalleryMedia image = getStartupImageForIndicator();
        if (image == null) {
            return;
        }
        // This call can only show the indicator, never hide it. It acts for dual-lens or RAW
        // images while the view is not zoomed in full screen, or while the control bar is showing.
        if ( (image.isDualLens() || (image.isRawShot())) // dual lens, RAW_JPG
                && ((mMainView != null && !mMainView.isFullScreenAndZoomed()) || isControlBarShowing())) {
            showContentTypeIndicator_inUIThread(true, image);
        }
    }
    private void showContentTypeIndicator_inUIThread(boolean bIsShow) {
        GalleryMedia image = getStartupImageForIndicator();
        showContentTypeIndicator_inUIThread(bIsShow, image);
    }
    private void showContentTypeIndicator_inUIThread(boolean bIsShow, GalleryMedia image) {
        // A hide request before the indicator exists has nothing to hide, so it returns early
        // instead of inflating the layout.
        if (!bIsShow && mContentTypeIndicator == null) {
            return;
        }
        boolean isBurstPhoto = false;
        boolean isSlowMotion = false;
        boolean isZoePhoto = false;
        boolean isSelfie = false;
        boolean isRawJpgWithDng = false;
        boolean isDuoLens = false;
        boolean isSurroundSound = false;
        if (image == null) {
            bIsShow = false;
        } else {
            isBurstPhoto = image.isBurstPhoto();
            isSlowMotion = image.isSlowMotion();
            isZoePhoto = image.isZoe();
            isSelfie = image.isSelfie();
            isRawJpgWithDng = image.isRawShot();
            isDuoLens = image.isDualLens();
            isSurroundSound = image.isSurroundSound();
            Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][showContentTypeIndicator_inUIThread][isSurroundSound]:" + 
                    isSurroundSound);
        }
        if (!needToshowContentTypeIndicator(image)) {
            bIsShow = false;
        }
        // The Recent subclass forces the indicator visible even when the image is null or has no
        // content type. In that case it gets image resource 0 and is not clickable.
        if ((this instanceof SceneLocalPhotoFullscreenRecent)) {
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreenView][needToshowIndicator]  is SceneLocalPhotoFullscreenRecent");
            bIsShow = true;
        }
        HtcImageButton contentTypeButton = null;
        ISceneDisplayControl sceneControl = mSceneControl;
        ViewGroup viewerIndicator = mContentTypeIndicator;
        // The indicator is inflated lazily on the first show, and its button is cached. If
        // inflation fails, the field stays null and the next show tries again.
        if (bIsShow && viewerIndicator == null) {
            viewerIndicator = initIndicatorLayout(sceneControl);
            mContentTypeIndicator = viewerIndicator;
            if (mContentTypeIndicator != null) {
                mContentTypeButton1 = (HtcImageButton) viewerIndicator.findViewById(R.id.fullscreen_button);
            }
        }
        contentTypeButton = mContentTypeButton1;
        int btnResId = 0;
        boolean isBtnClickable = true;
        boolean needBackgroundResource = true;
        boolean needColorOn = false;
        View.OnClickListener viewOnClickListener = null;
        // The first matching type wins, in this order: burst/selfie, Zoe, dual lens, RAW, slow
        // motion, surround sound. Each listener is created once, reused, and hides the indicator
        // after acting.
        if (isBurstPhoto || isSelfie) {
            if (mBurstOnClickListener == null) {
                mBurstOnClickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        switchToContinuousShot();
                        if (mContentTypeIndicator != null) {
                            mContentTypeIndicator.setVisibility(View.GONE);
                        }
                    }
                };
            }
            viewOnClickListener = mBurstOnClickListener;
            btnResId = R.drawable.icon_btn_expand_dark_l; // Burst to continuous shot
        } else if (isZoePhoto) {
            if (mZoePhotoOnClickListener == null) {
                mZoePhotoOnClickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        switchToZoe();
                        if (mContentTypeIndicator != null) {
                            mContentTypeIndicator.setVisibility(View.GONE);
                        }
                    }
                };
            }
            viewOnClickListener = mZoePhotoOnClickListener;
            btnResId = R.drawable.icon_btn_expand_dark_l; // Zoe photo
        } else if (isDuoLens) {
            if (mDuoLensPhotoOnClickListener == null) {
                mDuoLensPhotoOnClickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        launchEditorFromIndicator();
                        if (mContentTypeIndicator != null) {
                            mContentTypeIndicator.setVisibility(View.GONE);
                        }
                    }
                };
            }
            viewOnClickListener = mDuoLensPhotoOnClickListener;
            btnResId = R.drawable.icon_btn_duo_cam_dark_l; // Two lens photo to editor
        } else if (isRawJpgWithDng) {
            // A RAW photo is clickable only when RAW processing is enabled and the camera reports
            // RAW capture. Otherwise the same RAW icon is shown as a plain, non-clickable mark.
            if (CustFeatureItem.isEnableRAWProcessing()
                    && mCameraFeatureManager != null
                    && mCameraFeatureManager.isCameraSupportRAWCapture()) {
                if (mRawPhotoOnClickListener == null) {
                    mRawPhotoOnClickListener = new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            launchEditorFromIndicator();
                            if (mContentTypeIndicator != null) {
                                mContentTypeIndicator.setVisibility(View.GONE);
                            }
                        }
                    };
                }
                viewOnClickListener = mRawPhotoOnClickListener;
            } else {
                needBackgroundResource = false;
                isBtnClickable = false;
            }
            btnResId = R.drawable.icon_indicator_raw_xl; 
        } else if(isSlowMotion) {
            //slow motion photo without click
            needBackgroundResource = false;
            isBtnClickable = false;
            btnResId = R.drawable.icon_indicator_slow_motion_xl;
        } else if(isSurroundSound){
            //surround sound photo without click
            needBackgroundResource = false;
            isBtnClickable = false;
            btnResId = R.drawable.icon_indicator_surround_sound_xl;
        } else {
            needBackgroundResource = false;
            isBtnClickable = false;
        }

        // The button is configured only when showing. Hiding leaves its last icon, listener and
        // clickability as they were.
        if (bIsShow) {
            initContentTypeButton(
                    contentTypeButton,
                    viewOnClickListener,
                    needBackgroundResource, // needBackgroundResource
                    needColorOn, // needColorOn
                    isBtnClickable, // isBtnClickable
                    btnResId // btnImageResId
                    );
        }
        // Layout rules are refreshed on both show and hide, so orientation or footer mode changes
        // since the last call are picked up.
        if (viewerIndicator != null) {
            updateLayoutParams((RelativeLayout.LayoutParams) viewerIndicator.getLayoutParams(), getConfigurationOrientation());
        }
        if (viewerIndicator != null) {
            if (true == bIsShow) {
                viewerIndicator.setVisibility(View.VISIBLE);
                showControlView(bIsShow);
            } else {
                viewerIndicator.setVisibility(View.GONE);
                // Hiding the indicator hides the control views only when the control bar is not
                // showing and this scene allows it.
                if ( !isControlBarShowing() && shouldHideControlViewWhileHidingControlBars() ) {
                    showControlView(bIsShow);
                }
            }
        }
    }

    /**
     * When to show the Gallery Content Type Indicator.
     * #1: Continuous photo cover
     * #2: Slow motion
     * #3: Zoe photo
     * #4: Raw jpg photo
     * #5: Surround sound
     * #6: Dual lens photo, when the camera supports dual lens mode
     * @param img --- Media item
     * @retval true --- show the indicator view
     * @retval false --- hide the indicator view
     */
    private boolean needToshowContentTypeIndicator(GalleryMedia img) {
        if (img == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreenView][needToshowIndicator] img is null ");
            return false;
        }
        Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][needToshowContentTypeIndicator][img.isSurroundSound()]:" + 
                img.isSurroundSound());
        // Dual-lens photos count only when the camera manager exists and reports duo-lens mode
        // switching. The other types count on their own flag alone.
        return (img.isContinuousPhotoCover() 
                || img.isSlowMotion() 
                || img.isZoe()
                || img.isRawShot()
                || img.isSurroundSound()
                || (img.isDualLens() && 
                        mCameraFeatureManager != null  
                        && mCameraFeatureManager.isCameraModeSwitchDuoLens()));
    }

    private ViewGroup initIndicatorLayout(ISceneDisplayControl sceneDisplayControl) {
        ViewGroup viewerIndicator = null;
        if ( sceneDisplayControl == null ) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreenView][initIndicatorLayout] illegal parameters");
        } else {
            ISceneDisplayControl sceneControl = sceneDisplayControl;
            ViewGroup root = sceneControl.controlView();
            Activity activityRef = sceneControl.activityReference();
            if (activityRef == null || root == null) {
                Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreenView][initIndicatorLayout] activityRef or root is null ");
            } else {
                LayoutInflater inflater = activityRef.getLayoutInflater();
                if (inflater == null) {
                    Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreenView][initIndicatorLayout] inflater is null ");
                } else {
                    // Inflating against root supplies RelativeLayout params without attaching. The
                    // view is added to root explicitly below, after the button is sized.
                    viewerIndicator = (ViewGroup) inflater.inflate(R.layout.specific_gallery_fullscreen_content_type_indicator, root, false);
                    HtcImageButton indicatorButton1 = null;
                    ViewGroup.LayoutParams indicatorButtonParam = null;
                    // The button is made square, with each side equal to the continuous-shot
                    // indicator width.
                    int width = LayoutConstants.getContinuousShotIndicatorWidth(activityRef);
                    int height = width;
                    indicatorButton1 = (HtcImageButton) viewerIndicator.findViewById(R.id.fullscreen_button);
                    if (indicatorButton1 != null) {
                        indicatorButtonParam = indicatorButton1.getLayoutParams();
                        if (indicatorButtonParam != null) {
                            indicatorButtonParam.width = width;
                            indicatorButtonParam.height = height;
                        }
                    }
                    root.addView(viewerIndicator);
                }
            }
        }
        return viewerIndicator;
    }

    private static void initContentTypeButton( HtcImageButton contentTypeButton, View.OnClickListener viewOnClickListener,
            boolean needBackgroundResource, boolean needColorOn, boolean isBtnClickable, int btnImageResId ) {
        if ( contentTypeButton == null ) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreenView][initContentTypeButton] illegal parameters");
        } else {
            // Clickable and focusable always move together. The listener is replaced only when one
            // is given, so a null argument keeps the earlier one.
            contentTypeButton.setClickable(isBtnClickable);
            contentTypeButton.setFocusable(isBtnClickable);
            contentTypeButton.setImageResource(btnImageResId);
            if (needBackgroundResource) {
                contentTypeButton.setBackgroundResource(CustSkinnable.getDrawable_GalleryBtnLeft());
            } else {
                // Resource 0 clears the background for plain, non-clickable indicator icons.
                contentTypeButton.setBackgroundResource(0);
            }
            if (viewOnClickListener != null) {
                contentTypeButton.setOnClickListener(viewOnClickListener);
            }
            contentTypeButton.setColorOn(needColorOn);
        }
    }

    protected GalleryMedia getStartupImageForIndicator() {
        GalleryMedia image = null;
        MediaListAdapter adapter = mAdapter;
        FullFilmView mainView = mMainView;
        // A SingleCollection never gets an indicator image, and the startup index is left
        // unconsumed in that case.
        if (adapter == null || mainView == null || adapter.getCollection() instanceof SingleCollection) {
            return image;
        }
        // A value of -1 means no startup index is set. A set index is used once and reset, so
        // every later call follows the current selection. Any caller, including the indicator
        // refresh, consumes it.
        if (mStartupIndex != -1) {
            image = adapter.getItem(mStartupIndex);
            mStartupIndex = -1;
        } else {
            image = adapter.getItem(mainView.getSelectedItemPosition());
        }
        return image;
    }
    private void showDrmFileNameBar(final boolean bIsShow, final boolean bForce) {
        // Work is posted to the scene handler, so the bar is created and updated later on that
        // handler's thread, not inside the caller.
        this.getHandler().post(new Runnable() {
            @Override
            public void run() {
                doShowDrmFileNameBar(bIsShow, bForce);
            }
        });
    }

    private void doShowDrmFileNameBar(boolean bIsShow, boolean bForce) {
        // The bar is created once. If the control view root is null, the bar is built but not
        // attached.
        if (mDrmFileNameBar == null) {
            if (mSceneControl == null) return;
            Activity activityRef = mSceneControl.activityReference();
            if (activityRef == null) return;
            mDrmFileNameBar = new DrmFileNameBar(3
                    , activityRef
                    , R.layout.specific_gallery_onscreen_bar_drm);
            ImageView topBarDivider = (ImageView) mDrmFileNameBar.getView(R.id.onscreen_bar_drm_top_divider);
            if (topBarDivider != null) {
                topBarDivider.setBackgroundResource(R.drawable.common_b_div);
            }
            ViewGroup root = mSceneControl.controlView();
            if (root != null) {
                // Layout params are updated before addView because addView takes them from the
                // bar.
                updateDrmFileNameBarLayoutParams(activityRef.getResources().getConfiguration());
                root.addView(mDrmFileNameBar.getRootView(), mDrmFileNameBar.getLayoutParams());
            }
        }
        if (mDrmFileNameBar != null && mAdapter != null) {
            GalleryMedia image = mAdapter.getItem(mMainView.getSelectedItemPosition());
            if ((image != null) && image.isDrm()) {
                // Showing always makes the bar visible. Hiding happens only once the item is
                // decoded, has DRM type 1, or is forced; otherwise the bar stays up.
                if (bIsShow) {
                    mDrmFileNameBar.setVisibility(View.VISIBLE);
                } else {
                    // Items reporting isDrm are cast to ImageManager.DrmMedia; any other DRM item
                    // type would throw here.
                    boolean drmFlag = (((ImageManager.DrmMedia) image).getDrmType() == 1) ? true: false;
                    if (mDrmDecoded || drmFlag || bForce) {
                        mDrmFileNameBar.setVisibility(View.GONE);
                    }
                }
            } else {
                // For a non-DRM or missing item, the bar is always hidden, whatever was requested.
                mDrmFileNameBar.setVisibility(View.GONE);
            }
        }
    }
}
