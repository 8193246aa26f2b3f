/*
 * Drives one full-screen gallery item on a sprite scene: it owns an image sprite with two texture
 * layers, an indicator sprite obtained with 13 layers and a one-layer video sprite, which are
 * created by attachToSceneNode and released by detachFromScene. bindMediaData reads the media
 * flags, picks the best ready texture and works out source size, rotation and whether zoom is
 * allowed, and setupIndicator then shows the matching overlay icons, whose textures live in a
 * ShareResources object shared by items made through create(). The host's geometry callbacks place
 * the sprites and, when the shown image is large enough, compute a visible source region and queue
 * tiles for decoding on a background thread. Decoded tiles come back through onTileTextureReadyIRT
 * and move between active, shadow and pool collections, while animated GIFs are decoded through a
 * separate helper and shown on image layer 1.
 */
package com.htc.sunny2.fullfilmview;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.R;
import com.htc.album.Sunny;
import com.htc.album.helper.ZoeInfoRetriever;
import com.htc.lib1.cc.widget.HtcRimButton;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.sunny.IMediaDataGallery;
import com.htc.opensense2.album.sunny.IMediaDataQualityRank;
import com.htc.opensense2.album.util.DrmManager;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.sunny2.SceneNode;
import com.htc.sunny2.Sprite;
import com.htc.sunny2.SunnyContext;
import com.htc.sunny2.Texture;
import com.htc.sunny2.ViewItem;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Per item the host calls attachToSceneNode once, then bindMediaData and unbindMediaData for each
 * media shown, the geometry callbacks in between, and detachFromScene at the end; most public
 * methods expect the sprites from a successful attach.
 */
public class GalleryFullScreenViewItem extends FullScreenViewItem{

	public static String LTAG = GalleryFullScreenViewItem.class.getSimpleName();
	private Context context = null;
	private SunnyContext sContext = null;
	private Sprite imageSprite = null;
	/**
	 * Layer index selects the indicator type; see the layer map above updateLayerGeometry.
	 */
	private Sprite indicatorSprite = null;
    /**
     * Set by onEnterItemIRT and cleared by onLeaveItemIRT; GIF decoding and the GIF texture path
     * in onImageTextureReady only run while it is true.
     */
    private boolean bIsBeingViewed = false;
	public Sprite videoSprite = null;
	/**
	 * Tiles on screen, keyed by TileDecodeItem.toString(); each entry's sprite is a child node of
	 * imageSprite.
	 */
	private HashMap<String, TextureSprite> mActiveTiles = new HashMap<String, TextureSprite>();
	/**
	 * Tiles taken off the scene by moveActiveTilesToShadow that keep their textures, so
	 * moveShadowedTilesToActive can put them back without decoding again.
	 */
	private HashMap<String, TextureSprite> mShadowTiles = new HashMap<String, TextureSprite>();
    /**
     * Recycled TextureSprite holders whose texture was released but whose sprite is kept;
     * onTileTextureReadyIRT takes from here before obtaining a new sprite.
     */
    private ArrayList<TextureSprite> mTilePool = new ArrayList<TextureSprite>();

	boolean mIsDrm = false;
	boolean mIsPlayable = false;
	boolean mIsForwardLock = false;
	/**
	 * Texture last put on an image layer and its quality: 0 for the default query, 1 preview, 2
	 * the highest queried level, 5 animated GIF, -1 none. Kept by updateImageSpriteLayer and
	 * clearImageSpriteLayers.
	 */
	private Texture mCurrentTexture = null;
	private int mCurrentTextureQuality = -1;
	boolean mIsZoe = false;
	boolean mIsVideo = false;
    boolean mIsSemiVideo = false;
	boolean mIsZoeV2 = false;
	private boolean mIsPanoramaPlus = false;
	private boolean mIs3DMacro = false;
	boolean mIsBurst = false;
	
	/**
	 * One-shot guard: doAnimationGifDecode sets it after queuing a load and
	 * clearAnimationGifResources resets it; isGifPlayable also reads it for DRM GIFs.
	 */
	private boolean mAnimationGifDecodeTriggered = false;

	/**
	 * Source size in pixels: -1 when unknown (video or dimensions not yet read), 0 after unbind,
	 * or the DRM thumbnail size for a locked DRM item.
	 */
	private int sourceImageWidth = 0;
	private int sourceImageHeight = 0;
	/**
	 * Kept in 0..359 from the media rotation plus mFakeRotateDegrees; the geometry code swaps axes
	 * only for 90 and 270.
	 */
	private int rotateDegrees = 0;
	private boolean zoomable = false;

	private Texture mTextTexture = null;
	/**
	 * Display name of a DRM item, taken in setDrm only while the right has not been consumed.
	 */
	private String mText = null;

	/**
	 * Defaults used until onFrameSizeUpdate reports the real frame; the width also divides the
	 * source width when mTotalLevel is computed.
	 */
	private float mFrameWidth = 600;
	private float mFrameHeight = 400;
	/**
	 * Longer and shorter frame sides, used by calculateVisibleRegion as tile-decode thresholds on
	 * full-HD screens.
	 */
	private float mFrameLong = mFrameWidth;
	private float mFrameShort = mFrameHeight;

	/**
	 * Set by setConsumeRightFlag once the protected item was opened; it unlocks zoom and hides the
	 * tap-to-view label.
	 */
	private boolean mConsumeRightFlag = false;
	/**
	 * Pending one-time DRM consumption, done in onImageTextureReady when the next texture arrives.
	 */
	private boolean mDecreaseDrmRight = false;
	private int dataIndex = -1;
	private IMediaDataGallery mMediaData = null;
	/**
	 * While true, onImageGeometryUpdate leaves the image and video sprites where they are.
	 */
	public boolean mIsAniamtion = false;
	/**
	 * Current tile level chosen from the zoom, clamped to 0..mTotalLevel; at level n a tile spans
	 * 254 << n source pixels.
	 */
	private int mCurrentLevel = 0;
	private int mTotalLevel = 0;

	/**
	 * Last center offset and shown size passed to the geometry callbacks, reused for tile
	 * placement, visible-region math and indicator positions.
	 */
	private float mImageCenterX = 0.0f;
	private float mImageCenterY = 0.0f;
	private float mImageShownWidth = 0.0f;
	private float mImageShownHeight = 0.0f;
	/**
	 * Visible part of the source in unrotated source pixels; tiles not intersecting it are
	 * dropped.
	 */
	private Rect mVisibleRegion = new Rect(0,0,0,0);
	/**
	 * Recomputed by calculateVisibleRegion; false for GIFs and for images not larger than the
	 * thresholds.
	 */
	private boolean mShouldApplyTileDecode = false;

	/**
	 * When false, bindMediaData treats isZoe() items as plain media.
	 */
	private boolean mIsEnableZoe = true;
	
	/**
	 * Extra rotation in degrees applied on top of the media's own rotation.
	 */
	private int mFakeRotateDegrees = 0;

	/**
	 * Indicator textures and DRM label size shared by every item made through create(); each
	 * texture is created lazily by updateLayerGeometry on first use and all are freed together by
	 * release().
	 */
	class ShareResources{
		Texture textureDrmCorrupt = null;
		Texture textureVideoCorrupt = null;
		Texture textureCorrupt = null;
		Texture texturePlayable = null;
		Texture texturePlayableSmall = null;
		Texture textureDrm = null;
		Texture textureLoading = null;
		Texture textureDrmTextPressed = null;
		Texture textureDrmTextUnpressed = null;
		Texture texturePanoramaPlus = null;
		Texture texture3DMacro = null;
		Texture textureCloudDefault = null;
		Texture textureSemiVideo = null;

		/**
		 * Measured size of the DRM label button, written by setupDRMTextPressUnpressRimButton and
		 * read by the label geometry and isHitDrmIndicator.
		 */
		int drmTextBGWidth = 0;
		int drmTextBGHeight = 0;

		int drmTextWidth = 0;
		int drmTextHeight = 0;

		/**
		 * Releases each non-null texture and clears its field, so a second call does nothing and
		 * later lazy creation starts fresh.
		 */
		void release(){
			if (textureDrmCorrupt != null)
			{
				textureDrmCorrupt.release();
				textureDrmCorrupt = null;
			}
			if (textureVideoCorrupt != null)
			{
				textureVideoCorrupt.release();
				textureVideoCorrupt = null;
			}
			if (textureCorrupt != null)
			{
				textureCorrupt.release();
				textureCorrupt = null;
			}

			if (texturePlayable != null)
			{
				texturePlayable.release();
				texturePlayable = null;
			}
			
			if (texturePlayableSmall != null)
			{
				texturePlayableSmall.release();
				texturePlayableSmall = null;
			}

			if (texturePanoramaPlus != null)
			{
				texturePanoramaPlus.release();
				texturePanoramaPlus = null;
			}
			
			if (texture3DMacro != null)
			{
				texture3DMacro.release();
				texture3DMacro = null;
			}

			if (textureDrm != null)
			{
				textureDrm.release();
				textureDrm = null;
			}

			if (textureLoading != null)
			{
				textureLoading.release();
				textureLoading = null;
			}

			if (textureDrmTextPressed != null)
			{
				textureDrmTextPressed.release();
				textureDrmTextPressed = null;
			}
			if (textureDrmTextUnpressed != null)
			{
				textureDrmTextUnpressed.release();
				textureDrmTextUnpressed = null;
			}

			if (textureCloudDefault != null)
			{
				textureCloudDefault.release();
				textureCloudDefault = null;
			}

			if (textureSemiVideo != null)
            {
                textureSemiVideo.release();
                textureSemiVideo = null;
            }
		}
	}

	/**
	 * Null until allocateShareResources; updateLayerGeometry does nothing while it is null.
	 */
	ShareResources shareResources = null;

	/**
	 * Leaves shareResources null, so allocateShareResources must run before indicators can get
	 * textures.
	 */
	public GalleryFullScreenViewItem(Context context, SunnyContext sContext){
		this.context = context;
		this.sContext = sContext;
	}
	
	/**
	 * Used by create() so that sibling items share one ShareResources instance.
	 */
	public GalleryFullScreenViewItem(Context context, SunnyContext sContext, ShareResources res){
		this.context = context;
		this.sContext = sContext;
		this.shareResources = res;
	}

	@Override
	public ViewItem<IMediaDataGallery> create() {
	    GalleryFullScreenViewItem newViewItemInstance = new GalleryFullScreenViewItem(this.context, this.sContext, this.shareResources);
        newViewItemInstance.setFromSceneLocalPhotoZoeFrames(mFromSceneLocalPhotoZoeFrames);
        return newViewItemInstance;
	}

    /**
     * Obtains the three sprites with 2, 13 and 1 layers; a node id of 0 means creation failed, and
     * then the sprites already obtained are released and their fields set back to null. Image
     * layers start hidden with unit geometry and every indicator layer is hidden.
     */
    public void attachToSceneNode(SceneNode parentSceneNode) {
        // create Sprite node
        imageSprite = Sprite.obtain(this.sContext, 2);
        if(imageSprite.getNodeId() == 0){
            Log.e(LTAG, "create imageSprite NG");
            imageSprite = null;
            return;
        }

        indicatorSprite = Sprite.obtain(this.sContext, 13);
        if(indicatorSprite.getNodeId() == 0){
            Log.e(LTAG, "create indicatorSprite NG");
            indicatorSprite = null;
            Log.e(LTAG, "create indicatorSprite NG - release imageSprite");
            imageSprite.release();
            imageSprite = null;
            return;
        }
        // The indicator sprite is added to the parent first, then the video sprite, then the image
        // sprite.
        parentSceneNode.addSprite(indicatorSprite);

        videoSprite = Sprite.obtain(this.sContext, 1);
        if(videoSprite.getNodeId() == 0){
            Log.e(LTAG, "create videoSprite NG");
            videoSprite = null;
            Log.e(LTAG, "create videoSprite NG - release indicatorSprite");
            indicatorSprite.release();
            indicatorSprite = null;
            Log.e(LTAG, "create videoSprite NG - release imageSprite");
            imageSprite.release();
            imageSprite = null;
            return;
        }
        // Unit geometry; the real size comes from setScale in onImageGeometryUpdate.
        videoSprite.setupGeometry(1.0f, 1.0f, 0.0f, 0.0f);
        parentSceneNode.addSprite(videoSprite);
        // Starts hidden; this class only positions and scales it.
        videoSprite.setVisibility(false);

        Sprite.Layer imageLayer = null;
        for (int i=0; i<2; i++) {
            imageLayer = imageSprite.getLayer(i);
            if (imageLayer == null)
                continue;

            imageLayer.setupGeometry(1.0f, 1.0f, 0.0f, 0.0f, 0.0f);
            imageLayer.setVisible(false);
        }
        parentSceneNode.addSprite(imageSprite);

        // Passing false skips updateLayerGeometry, so no indicator texture is created here.
        for (int i=0; i<13; i++)
            setIndicatorSpriteLayerVisible(i, false);
    }

	/**
	 * Releases the three sprites and this item's text texture and zeroes the frame size; shared
	 * textures stay in shareResources until freeShareResources.
	 */
	public void detachFromScene(SceneNode parentSceneNode)
	{
		if(imageSprite.getNodeId() != 0){
			imageSprite.release();
		}

		if(videoSprite.getNodeId() != 0){
            videoSprite.release();
        }

		if(indicatorSprite.getNodeId() != 0){
			indicatorSprite.release();
		}

		// reset fields
		mFrameWidth = 0;
		mFrameHeight = 0;
		mFrameLong = 0;
		mFrameShort = 0;


		if (mTextTexture != null)
		{
			mTextTexture.release();
			mTextTexture = null;
		}
	}

	/**
	 * Binds a media item: type flags are updated only for GalleryMedia, the best ready texture is
	 * chosen, then size, rotation, DRM crop and zoomability follow. Texture choice runs before the
	 * null check, using the new index.
	 */
	public void bindMediaData(int index, IMediaDataGallery media) {
		this.dataIndex = index;
		this.mMediaData = media;
        if (this.mMediaData instanceof GalleryMedia)
        {
            final GalleryMedia tmp = (GalleryMedia) mMediaData;
            this.mIsZoe = mIsEnableZoe ? tmp.isZoe() : false;
            this.mIsBurst = tmp.isBurstPhoto();
            this.mIsVideo = tmp.isVideo();
			this.mIsSemiVideo = tmp.isSemiVideo(context);
			// mIsZoeV2 lets addVisibleRangeToTileDecoder decode from a frame stream inside the
			// file instead of requiring JPEG or PNG.
			this.mIsZoeV2 = mIsZoe && mIsVideo;
			this.mIsPanoramaPlus = tmp.isPanoramaPlus();
			this.mIs3DMacro = tmp.is3DMacro();
		}
		// Full-HD or larger screens may show quality 2 textures; others stop at the quality 1
		// preview.
		if (LayoutConstants.isFULLHDOrHigher(context))
			setTextureUseMaxQualityAs(2);
		else
			setTextureUseMaxQualityAs(1);
        if (mMediaData == null) return;
        
		setupIndicator(mMediaData);
		// Videos and items without stored dimensions get -1, which
		// updateImageSizeByDefaultOrTextureInfo may then fill from the texture.
		if (mMediaData.isVideo() || !mMediaData.alreadyHasDisplayImageDimension()) {
			sourceImageWidth = sourceImageHeight = -1;
		} else {
			try {
				sourceImageWidth = mMediaData.getDisplayImageWidth();
				sourceImageHeight = mMediaData.getDisplayImageHeight();
			} catch (Exception e) {
				sourceImageWidth = sourceImageHeight = -1;
			}
		}
		// Example: a 4000 px wide source in a 600 px frame gives 4000/600 ≈ 6.67, and ceilLog2
		// gives 3 levels.
		if(sourceImageWidth>0&&sourceImageHeight>0){
            mTotalLevel = Math.max(0, ceilLog2(sourceImageWidth / mFrameWidth));
        }
		updateImageSizeByDefaultOrTextureInfo();
		if (mMediaData.isVideo()) {
            this.rotateDegrees = 0;
        } else {
            // Example: media at -90 with no extra rotation gives -90 % 360 = -90, which the next
            // step turns into 270.
            this.rotateDegrees = (mMediaData.getDegreesRotated() + mFakeRotateDegrees) % 360;
            if ( this.rotateDegrees < 0 ) {
                this.rotateDegrees += 360;
            }
        }
		
		// Locked DRM items show a centered square crop at the DRM thumbnail size; after
		// consumption, or for forward lock, the whole texture is shown again.
		if (mIsDrm){
			if (mConsumeRightFlag || mIsForwardLock) {
				//restore texture coordinates (consume texture coordinates)
				setImageSpriteLayerTextureCoordinates();
			} else {
				updateImageSizeByDrm();
			}
		}

		// The sprite turns by the negated angle: 90 becomes 270 and 0 stays 0.
		int realDegrees = (360 - rotateDegrees) % 360;

		if ( imageSprite != null ) {
			Sunny.SceneNode_SetRotate(imageSprite.getNodeId(), 0, 0, realDegrees);
		}

		zoomable = true;


		// -1 when the media has no quality rank, so only an explicit 0 blocks zoom.
		int mediaQuality = -1;
		if(mMediaData instanceof IMediaDataQualityRank ){
			mediaQuality = ((IMediaDataQualityRank)mMediaData).getMediaQuality();
		}
		// Zoom is turned off for locked DRM, anything with a play indicator, isZoe() items outside
		// the local frames scene, quality-0 media, panorama plus and 3D macro.
		if ((mIsDrm && !mIsForwardLock && !mConsumeRightFlag)
				|| mIsPlayable
				|| (mIsZoe && (!mFromSceneLocalPhotoZoeFrames	))
				|| (mediaQuality == 0  )
				|| mIsPanoramaPlus
				|| mIs3DMacro
				){
			zoomable = false;
		}
	}
	
	/**
	 * Undoes bindMediaData: onLeaveItemIRT first frees the region decoder, tiles and GIF state,
	 * then the image layers and indicators are cleared and each per-media flag returns to its
	 * default; the sprites stay attached for the next bind.
	 */
	public void unbindMediaData() {
	    onLeaveItemIRT();
        // Needs imageSprite from a successful attach; rotation goes back to 0 for the next bind.
        Sunny.SceneNode_SetRotate(imageSprite.getNodeId(), 0, 0, 0);
        clearImageSpriteLayers();
        for (int i=0; i<13; i++)
            setIndicatorSpriteLayerVisible(i, false);

        mIsDrm = false;
        mIsPlayable = false;
        mIsForwardLock = false;
        sourceImageWidth = 0;
        sourceImageHeight = 0;
        rotateDegrees = 0;
        this.mFakeRotateDegrees = 0;
        zoomable = false;
        mText = null;
        mConsumeRightFlag = false;
        mDecreaseDrmRight = false;
        dataIndex = -1;
        mMediaData = null;
        mIsReady = false;
		this.mIsAniamtion = false;
		this.mIsZoe = false;
		this.mIsBurst = false;
	}
	
	/**
	 * Repeats the size, rotation, DRM-crop and zoom steps of bindMediaData without touching the
	 * type flags or choosing a texture; onImageTextureReady calls it when a texture changes what
	 * is known. Indicators are rebuilt through setupIndicator.
	 */
	public void refreshMediaSize(int index, IMediaDataGallery media) {
		this.dataIndex = index;
		this.mMediaData = media;

		if (mMediaData == null) return;
		setupIndicator(mMediaData);

		if (mMediaData.isVideo() || !mMediaData.alreadyHasDisplayImageDimension()) {
			sourceImageWidth = sourceImageHeight = -1;
		} else {
			try {
				sourceImageWidth = mMediaData.getDisplayImageWidth();
				sourceImageHeight = mMediaData.getDisplayImageHeight();
			} catch (Exception e) {
				sourceImageWidth = sourceImageHeight = -1;
			}
		}
		
        if(sourceImageWidth>0&&sourceImageHeight>0){
            mTotalLevel = Math.max(0, ceilLog2(sourceImageWidth / mFrameWidth));
        }

        this.rotateDegrees = (mMediaData.getDegreesRotated() + mFakeRotateDegrees) % 360;
		if ( this.rotateDegrees < 0 ) {
			this.rotateDegrees += 360;
		}
	
		updateImageSizeByDefaultOrTextureInfo();
		if (mIsDrm){
			if (mConsumeRightFlag || mIsForwardLock) {
				//restore texture coordinates (consume texture coordinates)
				setImageSpriteLayerTextureCoordinates();
			} else {
				updateImageSizeByDrm();
			}
		}
		
        int realDegrees = (360 - rotateDegrees) % 360;
        if ( imageSprite != null ) {
            Sunny.SceneNode_SetRotate(imageSprite.getNodeId(), 0, 0, realDegrees);
        }
		zoomable = true;

		if ((mIsDrm && !mIsForwardLock && !mConsumeRightFlag)
				|| mIsPlayable
				|| (mIsZoe && (!mFromSceneLocalPhotoZoeFrames)) 
				|| ((mMediaData instanceof IMediaDataQualityRank)&&((IMediaDataQualityRank)media).getMediaQuality() == 0 )
				|| mIsPanoramaPlus
				|| mIs3DMacro
		){
			zoomable = false;
		}
	}
	

	/**
	 * Same value as getSourceImageWidth.
	 */
	public int getWidth()
	{
		return sourceImageWidth;
	}

	public int getHeight()
	{
		return sourceImageHeight;
	}

    public int getSourceImageWidth()
    {
        return sourceImageWidth;
    }

	public int getSourceImageHeight()
	{
		return sourceImageHeight;
	}

	public int getImageRotateDegrees()
	{
		return rotateDegrees;
	}

	/**
	 * Meaningful only after bindMediaData or refreshMediaSize; false after unbind.
	 */
	public boolean isZoomable()
	{
		return zoomable;
	}

	// indicator layers: 0 corrupt, 1 video corrupt, 2 DRM corrupt, 3 playable, 4 small playable,
	// 6 DRM, 7/8 DRM text pressed/unpressed, 9 panorama plus, 10 3D macro, 11 cloud, 12 semi video
	private void updateLayerGeometry(int layerType){

		// Creates the layer's shared texture on first use, then sizes and places the layer. Each
		// case returns early if the layer is missing or creation gives handler 0, and a type with
		// no case, such as 5, returns with the layer untouched.
		if (indicatorSprite == null)
		{
		    Log.e(LTAG, "updateLayerGeometry() NG - indicatorSprite is null");
			return;
		}

		if (this.context == null)
		{
			Log.e(LTAG, "updateLayerGeometry() NG - null context");
			return;
		}

		if (shareResources == null)
		{
		    Log.e(LTAG, "updateLayerGeometry() NG - shareResources not allocated");
			return;
		}

        Texture texture = null;
		Sprite.Layer layer = null;
		switch (layerType)
		{
			case 0 :
				layer = indicatorSprite.getLayer(0);
				if (layer == null)
				{
					Log.e(LTAG, "updateLayerGeometry() NG - layer corrupt is null");
					return;
				}
				if (shareResources.textureCorrupt == null)
				{
				    // A handler of 0 marks a failed texture creation, as node id 0 does for
				    // sprites.
				    shareResources.textureCorrupt = Texture.createTexture(context, sContext, R.drawable.icon_default_warning_l);
				    if (shareResources.textureCorrupt.getHandler() == 0) {
				        Log.e(LTAG, "updateLayerGeometry() NG - texture corrupt create failed");
				        return;
				    }
				}
				texture = shareResources.textureCorrupt;
			break;
			
			case 1 :
				layer = indicatorSprite.getLayer(1);
				if (layer == null)
				{
					Log.e(LTAG, "updateLayerGeometry() NG - layer videoCorrupt is null");
					return;
				}
				if (shareResources.textureVideoCorrupt == null)
				{
				    shareResources.textureVideoCorrupt = Texture.createTexture(context, sContext, R.drawable.icon_default_video_corrupt_l);
				    if (shareResources.textureVideoCorrupt.getHandler() == 0) {
				        Log.e(LTAG, "updateLayerGeometry() NG - texture videoCorrupt create failed");
				        return;
				    }
				}
                texture = shareResources.textureVideoCorrupt;
			break;
			
			case 2 :
				layer = indicatorSprite.getLayer(2);
				if (layer == null)
				{
					Log.e(LTAG, "updateLayerGeometry() NG - layer DrmCorrupt is null");
					return;
				}
				if (shareResources.textureDrmCorrupt == null)
				{
				    shareResources.textureDrmCorrupt = Texture.createTexture(context, sContext, R.drawable.icon_default_drm_light);
				    if (shareResources.textureDrmCorrupt.getHandler() == 0) {
				        Log.e(LTAG, "updateLayerGeometry() NG - texture DrmCorrupt create failed");
				        return;
				    }
				}
                texture = shareResources.textureDrmCorrupt;
			break;
			
			case 3 :
				layer = indicatorSprite.getLayer(3);
				if (layer == null)
				{
					Log.e(LTAG, "updateLayerGeometry() NG - layer playable is null");
					return;
				}

                if (shareResources.texturePlayable == null)
				{
				    shareResources.texturePlayable = Texture.createTexture(context, sContext, CustSkinnable.getDrawable_CommonMediaPlay());
				    if (shareResources.texturePlayable.getHandler() == 0) {
				        Log.e(LTAG, "updateLayerGeometry() NG - texture playable create failed");
				        return;
				    }
				}
                texture = shareResources.texturePlayable;
                break;
			
			case 7 :
				layer = indicatorSprite.getLayer(7);
				if (layer == null)
				{
					Log.e(LTAG, "updateLayerGeometry() NG - layer Drm Text Pressed is null");
					return;
				}

				if (shareResources.textureDrmTextPressed == null)
				{
					// The label textures are drawn from a button view: the pressed one with
					// setColorOn(true), the unpressed one with false; both use the size measured
					// into shareResources.
					HtcRimButton view = new HtcRimButton(context, 1, true);
					setupDRMTextPressUnpressRimButton(view);
					view.setColorOn(true);
					shareResources.textureDrmTextPressed = Texture.createTexture(sContext, view);
				    if (shareResources.textureDrmTextPressed.getHandler() == 0) {
				        Log.e(LTAG, "updateLayerGeometry() NG - texture drm text pressed create failed");
				        return;
				    }
				}
                texture = shareResources.textureDrmTextPressed;
                break;
			
			case 8 :
				layer = indicatorSprite.getLayer(8);
				if (layer == null)
				{
					Log.e(LTAG, "updateLayerGeometry() NG - layer Drm Text Unpressed is null");
					return;
				}

				if (shareResources.textureDrmTextUnpressed == null)
				{
					HtcRimButton view = new HtcRimButton(context, 1, true);
					setupDRMTextPressUnpressRimButton(view);
					view.setColorOn(false);
					shareResources.textureDrmTextUnpressed = Texture.createTexture(sContext, view);
				    if (shareResources.textureDrmTextUnpressed.getHandler() == 0) {
				        Log.e(LTAG, "updateLayerGeometry() NG - texture drm text unpressed create failed");
				        return;
				    }
				}
                texture = shareResources.textureDrmTextUnpressed;
                break;
			
			case 4 :
				layer = indicatorSprite.getLayer(4);
				if (layer == null)
				{
					Log.e(LTAG, "updateLayerGeometry() NG - layer playable small is null");
					return;
				}

				if (shareResources.texturePlayableSmall == null)
				{
				    shareResources.texturePlayableSmall = Texture.createTexture(context, sContext, R.drawable.common_media_play_small);
				    if (shareResources.texturePlayableSmall.getHandler() == 0) {
				        Log.e(LTAG, "updateLayerGeometry() NG - texture playable small create failed");
				        return;
				    }
				}
                texture = shareResources.texturePlayableSmall;
			break;
			case 9 :
				layer = indicatorSprite.getLayer(9);
				if (layer == null)
				{
					Log.e(LTAG, "updateLayerGeometry() NG - layer panoramaPlus is null");
					return;
				}

				if (shareResources.texturePanoramaPlus == null)
				{
					shareResources.texturePanoramaPlus = Texture.createTexture(context, sContext, R.drawable.common_media_panorama_plus);
				    if (shareResources.texturePanoramaPlus.getHandler() == 0) {
				        Log.e(LTAG, "updateLayerGeometry() NG - texture panoramaPlus create failed");
				        return;
				    }
				}
                texture = shareResources.texturePanoramaPlus;
			break;
			case 10 :
				layer = indicatorSprite.getLayer(10);
				if (layer == null)
				{
					Log.e(LTAG, "updateLayerGeometry() NG - layer 3D Macro is null");
					return;
				}

				if (shareResources.texture3DMacro == null)
				{
					shareResources.texture3DMacro = Texture.createTexture(context, sContext, R.drawable.gallery_media_3d_macro);
				    if (shareResources.texture3DMacro.getHandler() == 0) {
				        Log.e(LTAG, "updateLayerGeometry() NG - texture 3D Macro create failed");
				        return;
				    }
				}
                texture = shareResources.texture3DMacro;
            break;
			case 6 :
				layer = indicatorSprite.getLayer(6);
				if (layer == null)
				{
					Log.e(LTAG, "updateLayerGeometry() NG - layer Drm is null");
					return;
				}
				if (shareResources.textureDrm == null)
				{
				    shareResources.textureDrm = Texture.createTexture(context, sContext, R.drawable.icon_indicator_drm_l);
				    if (shareResources.textureDrm.getHandler() == 0) {
				        Log.e(LTAG, "updateLayerGeometry() NG - texture Drm create failed");
				        return;
				    }
				}
                texture = shareResources.textureDrm;
			break;
			case 11:
				layer = indicatorSprite.getLayer(11);
				if (layer == null)
				{
					Log.w(LTAG, "updateLayerGeometry() NG - layer cloud is null");
					return;
				}
				
				if (shareResources.textureCloudDefault == null)
				{
					shareResources.textureCloudDefault = Texture.createTexture(context, sContext, R.drawable.icon_default_loading_dlna_l);
					if (shareResources.textureCloudDefault.getHandler() == 0) {
						Log.w(LTAG, "updateLayerGeometry() NG - texture cloud create failed");
						return;
					}
				}
				texture = shareResources.textureCloudDefault;
			break;
			case 12 :
                layer = indicatorSprite.getLayer(12);
                if (layer == null)
                {
                    Log.e(LTAG, "updateLayerGeometry() NG - layer semi video is null");
                    return;
                }

                if (shareResources.textureSemiVideo == null)
                {
                    shareResources.textureSemiVideo = Texture.createTexture(context, sContext, R.drawable.gallery_media_hyperlapse_edit);
                    if (shareResources.textureSemiVideo.getHandler() == 0) {
                        Log.e(LTAG, "updateLayerGeometry() NG - texture semi video create failed");
                        return;
                    }
                }
                texture = shareResources.textureSemiVideo;
            break;
		}

        if (texture == null) {
            return;
        }

        if (layer == null) {
            return;
        }

		// now we set the texture to the layer and place it
		if (layerType == 6)
		{
            // only update DRM icon position
            int gapOffset = 0;
	        // Example: a shown image of 1000x600, a 40x40 icon and gap 10 give leftX =
	        // -(500-20)+10 = -470 and topY = (300-20)-10 = 270, so the layer sits at (470, -270),
	        // a corner inset by the gap.
	        if(context!=null && context.getResources() != null) {
				gapOffset = LayoutConstants.getDimenM6(context);
			}
	        float texWidth = texture.getWidth();
            float texHeight = texture.getHeight();
            float leftX = -((this.mImageShownWidth/2.f)-(texWidth/2.f)) + gapOffset;
            float topY = ((this.mImageShownHeight/2.f)-(texHeight/2.f)) - gapOffset;
			layer.setupGeometry(texWidth, texHeight, -leftX, -topY, 0);
	        layer.setTexture(0, texture);
		}
		else if ( ( layerType == 7 ) || ( layerType == 8 ) ) {
            // The label is offset from the center by half the image height, the M1 gap and half
            // the label height: 600 px image, M1 20 and 60 px label give 300 + 20 + 30 = 350.
            float pLayerPositionY = ((this.mImageShownHeight/2.f) + LayoutConstants.getDimenM1(context) + (shareResources.drmTextBGHeight/2));
            float pTexWidth = shareResources.drmTextBGWidth;
            float pTexHeight = shareResources.drmTextBGHeight;
			layer.setupGeometry(pTexWidth, pTexHeight, 0, pLayerPositionY, 0);
            layer.setTexture(0, texture);
			// Texture coordinates limit drawing to the measured label area, so a texture larger
			// than the label is cropped.
			layer.setTextureCoordinatesBy2P(0, 0, pTexWidth / texture.getWidth(), pTexHeight / texture.getHeight());
		} else	{
            // Other icons are drawn at their texture's own size at the sprite center.
            layer.setupGeometry(texture.getWidth(), texture.getHeight(), 0, 0, 0);
            layer.setTexture(0, texture);
		}
	}


	private void setImageSpriteLayerVisible(int layerIdx, boolean visible)
	{
		if (imageSprite == null)
		{
	    	Log.w(LTAG, "setImageSpriteLayerVisible() NG - imageSprite is null");
			return;
		}
		Sprite.Layer layer = imageSprite.getLayer(layerIdx);

		if (layer == null)
		{
	    	Log.w(LTAG, "setImageSpriteLayerVisible() NG - layer is null");
			return;
		}
		layer.setVisible(visible);
	}

	/**
	 * Returns false when the sprite or layer is missing, so callers treat that as hidden.
	 */
	private boolean getImageSpriteLayerVisible(int layerIdx)
	{
		boolean visible = false;
		if (imageSprite == null)
		{
	    	Log.w(LTAG, "getImageSpriteLayerVisible() NG - imageSprite is null");
			return visible;
		}
		Sprite.Layer layer = imageSprite.getLayer(layerIdx);

		if (layer == null)
		{
	    	Log.w(LTAG, "getImageSpriteLayerVisible() NG - layer is null");
			return visible;
		}
		visible = layer.isVisible();

		return visible;
	}

    private void setImageSpriteLayerTexture(int layerIdx, int texIdx, Texture texture)
	{
		if (imageSprite == null)
		{
	    	Log.w(LTAG, "setImageSpriteLayerTexture() NG - imageSprite is null");
			return;
		}
		Sprite.Layer layer = imageSprite.getLayer(layerIdx);

		if (layer == null)
		{
	    	Log.w(LTAG, "setImageSpriteLayerTexture() NG - layer is null");
			return;
		}
		layer.setTexture(texIdx, texture);
	}

	/**
	 * Showing a layer first calls updateLayerGeometry, which creates its texture and places it
	 * from the current image size; hiding never touches the texture.
	 */
	private void setIndicatorSpriteLayerVisible(int layerIdx, boolean visible)
	{
		if (indicatorSprite == null)
		{
	    	Log.w(LTAG, "setIndicatorSpriteLayerVisible() NG - indicatorSprite is null");
			return;
		}

		if ( visible ) {
			updateLayerGeometry(layerIdx);
		}
		Sprite.Layer layer = indicatorSprite.getLayer(layerIdx);

		if (layer == null)
		{
	    	Log.w(LTAG, "setIndicatorSpriteLayerVisible() NG - layer is null");
			return;
		}
		layer.setVisible(visible);

	}	

	/**
	 * Fills the button with the tap-to-view string, measures and lays it out at its natural size,
	 * and stores that size in shareResources. With no context resources the text is empty and the
	 * padding 0.
	 */
	private void setupDRMTextPressUnpressRimButton(HtcRimButton view)
	{
		String DrmTextString = "";
		int gapOffset = 0;

		if (this.context != null && this.context.getResources() != null)
		{
			// gap between the rim icon and the text
			gapOffset = LayoutConstants.getDimenM2(context);
			DrmTextString = this.context.getResources().getString(R.string.gallery_comm_tap_to_view_protected_file);
		}

		view.setGravity(Gravity.CENTER);
        view.setMaxLines(1);	
        view.setText(DrmTextString);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(params);
        view.setTextAppearance(context, R.style.b_button_primary_l); 
	    view.setPadding(gapOffset, 0, gapOffset, 0);
		view.setSingleLine(false);

		// UNSPECIFIED lets the view report its preferred size; layout() is needed so getWidth and
		// getHeight return it.
		int widthMode = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightMode = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(widthMode, heightMode);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

		shareResources.drmTextBGWidth = view.getWidth();
        shareResources.drmTextBGHeight = view.getHeight();
		view.setFocusable(true);
	}

	@Override
	public void allocateShareResources()
	{
		// A second call keeps the existing instance and only logs.
		if (shareResources != null)
		{
		    Log.e(LTAG, "allocateShareResources() NG - already allocated");
			return;
		}
		shareResources = new ShareResources();
	}

	@Override
	public void freeShareResources()
	{
		// Other items holding the same ShareResources keep the object, now with null textures that
		// will be created again on demand.
		if (shareResources != null)
		{
			shareResources.release();
			shareResources = null;
		}
	}

	/**
	 * Long and short sides are recomputed on every call, but the DRM corner icon is moved only
	 * when the size changed and the indicator sprite exists.
	 */
	public void onFrameSizeUpdate(float frameWidth, float frameHeight) {
		boolean needUpdate = false;
		if (mFrameWidth != frameWidth || mFrameHeight != frameHeight) {
			mFrameWidth = frameWidth;
			mFrameHeight = frameHeight;
			needUpdate = true;
		}

		if (mFrameWidth > mFrameHeight)
		{
			mFrameLong = mFrameWidth;
			mFrameShort = mFrameHeight;
		}
		else
		{
			mFrameLong = mFrameHeight;
			mFrameShort = mFrameWidth;
		}
		if(indicatorSprite.getNodeId() == 0){
			// do nothing
		}
		else if(needUpdate){
			// update indicator layer
			if (shareResources != null
					&&  mIsDrm == true)
			{
				updateLayerGeometry(6);
			}
		}
	}

	/**
	 * Like onImageGeometryUpdate, but also crops the texture to a screen aspect ratio: when the
	 * screen is wider than the image U is trimmed evenly, otherwise V. Example: screen ratio 2.0
	 * and image 1.5 give relativeX 0.75, so U runs from 0.125 to 0.875. No video or tile work
	 * happens here.
	 */
	public void onImageGeometryUpdateWithUVAdjust(float screenWidthPerHeight,final float width,final float height, float centerX, float centerY) {
		int intWidth = (int)(width + 0.5f);
		int intHeight = (int)(height + 0.5f);
		// Odd pixel sizes move the center by half a pixel so the edges fall on whole pixels: width
		// 301 moves centerX by 0.5.
		if(intWidth%2==1) centerX+=0.5f;
		if(intHeight%2==1) centerY+=0.5f;
		
		if(imageSprite.getNodeId() != 0){
			
			mImageCenterX = centerX;
			mImageCenterY = centerY;
			mImageShownWidth = intWidth;
			mImageShownHeight = intHeight;
			
			imageSprite.setPosition(centerX, centerY, 0);

			float newWidth = intWidth;
			float newHeight = intHeight;
			// The sprite is scaled before it is rotated, so for 90 and 270 width and height swap.
			switch (this.rotateDegrees) {
			case 0:
			case 180:
				newWidth = intWidth;
				newHeight = intHeight;
				break;
			case 90:
			case 270:
				newWidth = intHeight;
				newHeight = intWidth;
				break;
			}

			// Scale is kept at 1 or more on each axis.
			if (newWidth < 1.0f) newWidth = 1.0f;
			if (newHeight < 1.0f) newHeight = 1.0f;

			imageSprite.setScale(newWidth, newHeight, 1.0f);
			
			int realDegrees = (360 - this.rotateDegrees) % 360;
			float imageScale = (float)intWidth / (float)intHeight;
			
			//texture coordinates relative adjust
			if(screenWidthPerHeight>=imageScale){
				float relativeX = imageScale/screenWidthPerHeight;
				float startU = (1-relativeX)/2;
				float endU = 1 - startU;
				imageSprite.setTextureCoordinatesWithRotate(0, startU, 0.0f, endU, 1.0f);
			}else{
				float relativeY = screenWidthPerHeight/imageScale;
				float startV = (1-relativeY)/2;
				float endV = 1 - startV;
	            imageSprite.setTextureCoordinatesWithRotate(0, 0.0f, startV, 1.0f, endV);
			}
			Sunny.SceneNode_SetRotate(imageSprite.getNodeId(), 0, 0, realDegrees);
		}
		
	}
	
	public void onSetImageAlpha(float alpha)
	{
		if (imageSprite.getNodeId() != 0)
		{
			imageSprite.setAlpha(alpha);
		}
	}

	public void onImageGeometryUpdate(float width, float height, float centerX, float centerY) {
		onImageGeometryUpdate(width, height, centerX, centerY, true);
	}
	
	/**
	 * Stores the unrounded size and center for tile math, then rounds them for sprite placement.
	 * The image and video sprites stay put while mIsAniamtion is true, and a side below 1 px
	 * cancels tile decoding. Then the DRM icon is moved and tiles are either requested, purging
	 * ones no longer visible, or the decoder queue is cleared.
	 */
	public void onImageGeometryUpdate(float width, float height, float centerX, float centerY, boolean doTileDecode) {
		mImageCenterX = centerX;
		mImageCenterY = centerY;
		mImageShownWidth = width;
		mImageShownHeight = height;
		
        width  = (int)(width  + 0.5f);
        height = (int)(height + 0.5f);
        if (((int) width) % 2 == 1) centerX += 0.5f;
        if (((int) height) % 2 == 1) centerY += 0.5f;
		if (imageSprite.getNodeId() != 0 && !mIsAniamtion)
		{
			imageSprite.setPosition(centerX, centerY, 0);

			float newWidth = width;
			float newHeight = height;
			switch (this.rotateDegrees) {
			case 0:
			case 180:
				newWidth = width;
				newHeight = height;
				break;
			case 90:
			case 270:
				newWidth = height;
				newHeight = width;
				break;
			}
			
			if (newWidth < 1.0f) {
			    doTileDecode = false;
			    newWidth = 1.0f;
			}
			
			if (newHeight < 1.0f) {
                doTileDecode = false;
                newHeight = 1.0f;
            }
			
			imageSprite.setScale(newWidth, newHeight, 1.0f);

			int realDegrees = (360 - this.rotateDegrees) % 360;
			// rotate from center
			Sunny.SceneNode_SetRotate(imageSprite.getNodeId(), 0, 0, realDegrees);
		}
		
		// Video Sprite
		if (videoSprite.getNodeId() != 0 && !mIsAniamtion)
        {
            videoSprite.setPosition(centerX, centerY, 0);

            float newWidth = width;
            float newHeight = height;
            switch (this.rotateDegrees) {
            case 0:
            case 180:
                newWidth = width;
                newHeight = height;
                break;
            case 90:
            case 270:
                newWidth = height;
                newHeight = width;
                break;
            }

            videoSprite.setScale(newWidth, newHeight, 1.0f);

            int realDegrees = (360 - this.rotateDegrees) % 360;
            Sunny.SceneNode_SetRotate(videoSprite.getNodeId(), 0, 0, realDegrees);
        }

		if(shareResources!=null && mIsDrm == true) 
		{
			updateLayerGeometry(6);
		}

		// The else branch uses mTileDecodeHelper directly, so the helper must be set before a
		// geometry update arrives without tile decoding.
		if ( doTileDecode ) this.doTileDecode(true);
		else 
		{
			TileDecoder tileDecoder = mTileDecodeHelper.getTileDecoder();
			tileDecoder.clearQueue();
		}
	}

	/**
	 * Smallest n in 0..31 with 2^n >= x, found by shifting. Examples: 3.0 gives 2, 4.0 gives 2,
	 * 0.5 gives 0, and values above 2^30 give 31.
	 */
	public static int ceilLog2(float x) {
		int result;
		for (result = 0; result < 31; ++result)
			if ((1 << result) >= x) return result;
		return result;
	}

	/**
	 * Largest n with 2^n <= x, found by locating the first power above x and stepping back.
	 * Examples: 3.0 gives 1, 4.0 gives 2, 0.5 gives -1, which callers clamp; 2^30 or more gives
	 * 30.
	 */
	public static int floorLog2(float x) {
		int result;
		for (result = 0; result < 31; ++result)
		    if ((1 << result) > x) return result - 1;
		return result - 1;
	}

	/**
	 * Keeps the tile level between 0 and mTotalLevel in calculateVisibleRegion.
	 */
	public static int clamp(int x, int min, int max) {
	    if (x > max) return max;
	    if (x < min) return min;
	    return x;
	}

	/**
	 * Supplied by the host: says whether an index is the item on screen and hands out the shared
	 * TileDecoder.
	 */
	public static abstract interface TileDecodeHelper {
        public abstract boolean isItemBeingViewed(int dataIndex);
        public abstract TileDecoder getTileDecoder();
    };
    
    public void setTileDecodeHelper(TileDecodeHelper tileDecodeHelper) {
        mTileDecodeHelper = tileDecodeHelper;
    }

    private TileDecodeHelper mTileDecodeHelper = null;
	
	/**
	 * Quality 5 (GIF) textures go to image layer 1 only while the item is viewed, and they hide
	 * both play icons. Other qualities go to layer 0 unless a GIF texture is current, so still
	 * frames never replace a running animation. Then DRM, playable or undersized items get the
	 * size refreshed; other items only get their indicators rebuilt.
	 */
	public void onImageTextureReady(Texture texture, int quality) {
		if (imageSprite != null && texture != null) {
	        // quality 5 is the animation GIF texture
	        if (quality == 5) {
	            if (bIsBeingViewed) {
	            	updateImageSpriteLayer(1,texture,quality);
	                setIndicatorSpriteLayerVisible(3, false);
	        		setIndicatorSpriteLayerVisible(4, false);
	            	if(Constants.DEBUG){
						Log.d(LTAG, "[onImageTextureReady]gif index ="+dataIndex+ ",texture="+texture+",texturehandler="+texture.getHandler());
					}
	            }
	        }else {
	        	   if (5 != mCurrentTextureQuality){
	        		   updateImageSpriteLayer(0, texture, quality);
	        	   }
			}   
		}
		
		boolean updateSize = false;
		if(mCurrentTexture==null || mCurrentTexture.getHandler()==0){
			// do nothing
		}else{
			int textureWidth = mCurrentTexture.getWidth();
			int textureHeight = mCurrentTexture.getHeight();
			// Example: recorded size 1024x768 and a 2048x1536 texture arrive, so refreshMediaSize
			// runs to read the size again.
			if(this.sourceImageWidth < textureWidth
					|| this.sourceImageHeight < textureHeight){
				updateSize = true;
			}
		}
		
		if(mIsDrm || mIsPlayable || updateSize){
		    
		    // consume the drm right once the texture is ready
		    if(mDecreaseDrmRight){
                // Cleared before consuming, so each setConsumeRightFlag consumes the right only
                // once.
                mDecreaseDrmRight = false;
                if(mMediaData!=null){
                    DrmManager.consumeDrmImageRight(context, mMediaData.getDisplayImageFilePath());
                }
            }
		    
			refreshMediaSize(dataIndex, mMediaData );
		} else {
			setupIndicator(mMediaData);
		}
		// mIsReady turns true here only with a non-null texture; unbind resets it.
		if ( texture != null ) {
            mIsReady = true;
        }
	}
	
	private boolean mIsReady = false;
	public boolean isReady(){
	    return mIsReady;
	}

	/**
	 * Both image layers lose their texture and mCurrentTexture becomes null, so later size updates
	 * fall back to the media data.
	 */
	public void onImageTextureExpired() {
		if (imageSprite.getNodeId() != 0)
		{
			clearImageSpriteLayers();
		}
	}
	

	/**
	 * Play icon choice: DRM not yet consumed (forward lock included) shows the small icon on layer
	 * 4, consumed non-forward-lock DRM shows none, and everything else shows layer 12 for semi
	 * video or layer 3 otherwise.
	 */
	private void setPlayable(boolean bPlayable) {
		if (indicatorSprite == null)
		{
	    	// Only logged; every layer call below repeats the null check.
	    	Log.e(LTAG, "setPlayable NG - indicatorSprite is null");
		}

		if(bPlayable)
		{
			if (mIsDrm && !mConsumeRightFlag )
			{
				setIndicatorSpriteLayerVisible(3, false);
				setIndicatorSpriteLayerVisible(4, true);
			}
			else if (mIsDrm && mConsumeRightFlag && !mIsForwardLock)
            {
                setIndicatorSpriteLayerVisible(3, false);
                setIndicatorSpriteLayerVisible(4, false);
            }
			else 
			{
			    if(mIsSemiVideo) {
			        setIndicatorSpriteLayerVisible(12, true);
			    }else {
			        setIndicatorSpriteLayerVisible(3, true);
			    }
				setIndicatorSpriteLayerVisible(4, false);
			}
		}
		else
		{
			setIndicatorSpriteLayerVisible(3, false);
			setIndicatorSpriteLayerVisible(4, false);
		}
	}

	private void setPanoramaPlus(boolean bPanoramaPlus) {
		if (indicatorSprite == null)
		{
	    	Log.w(LTAG, "setPanoramaPlus NG - indicatorSprite is null");
			return;
		}
		setIndicatorSpriteLayerVisible(9, bPanoramaPlus);
	}

	private void set3DMacro(boolean is3DMacro) {
		if (indicatorSprite == null)
		{
	    	Log.w(LTAG, "set3DMacro NG - indicatorSprite is null");
			return;
		}
		setIndicatorSpriteLayerVisible(10, is3DMacro);
	}

	private void setCloudDefaultIcon(boolean isCloud) {
		if (indicatorSprite == null)
		{
			Log.w(LTAG, "setCloudDefaultIcon NG - indicatorSprite is null");
			return;
		}
		setIndicatorSpriteLayerVisible(11, isCloud);
	}
	
	/**
	 * Same condition that turns off zoom and stops region decoding of input-stream sources.
	 */
	public boolean isDrmLocked()
	{
		return (mIsDrm && !mIsForwardLock && !mConsumeRightFlag );
	}

	/**
	 * Recomputes mIsDrm and forward lock, shows the unpressed tap-to-view label unless forward
	 * lock or consumed, and hides the pressed one. With a successful DRM state the corner icon
	 * follows the same rule; otherwise every center icon is hidden and the DRM-corrupt icon on
	 * layer 2 is shown. Non-DRM media hide all four DRM layers.
	 */
	public void setDrm(IMediaDataGallery mediaData)
	{
		if (indicatorSprite == null)
		{
	    	Log.e(LTAG, "setDrm NG - indicatorSprite is null");
			return;
		}
		if (mediaData == null)
		{
	    	Log.e(LTAG, "setDrm NG - mediaData is null");
			return;
		}

		// WMV DRM video counts as DRM and forward lock even when isDrm() is false.
		boolean isWMDrm = "video/x-wmv-drm".equals(mediaData.getMediaMimeType());
		mIsDrm = mediaData.isDrm()||isWMDrm;
		if(mIsDrm){
		    // content type 1 is forward lock
		    if (isWMDrm || mediaData.getContentType() == 1) {
		        mIsForwardLock = true;
		    }
		    
			// Runs even when the label ends up hidden, so the label texture and its measured size
			// exist before onDRMPressed or isHitDrmIndicator need them.
			updateLayerGeometry(8);
			boolean shouldShowDRMIndicator = true;
            if (!mIsForwardLock) {
                shouldShowDRMIndicator = true;
            } else {
                shouldShowDRMIndicator = false;
            }
            if (shouldShowDRMIndicator && mConsumeRightFlag) {
                shouldShowDRMIndicator = false;
            }
            setIndicatorSpriteLayerVisible(8, shouldShowDRMIndicator);

			setIndicatorSpriteLayerVisible(7, false);
			// Places the corner icon before its visibility is decided below.
			updateLayerGeometry(6);
			
			
			boolean mHasDrmRight = false;
			// Only DrmMedia reports a DRM state; other media count as having no right, which leads
			// to the DRM-corrupt icon.
			if (mediaData instanceof ImageManager.DrmMedia) {
	            mHasDrmRight = ((ImageManager.DrmMedia) mediaData).isDrmStateSuccess();
            }
			String drmDisplayName = mediaData.getDisplayName();
			if (mText != drmDisplayName &&  mConsumeRightFlag==false) {
                mText = drmDisplayName;
            }
			
			if(mHasDrmRight){
			    if (!mIsForwardLock) {
		           setIndicatorSpriteLayerVisible(6, shouldShowDRMIndicator);
                }
                setIndicatorSpriteLayerVisible(2, false);
            } else {
            	setIndicatorSpriteLayerVisible(0, false);
        		setIndicatorSpriteLayerVisible(1, false);
        		setIndicatorSpriteLayerVisible(12, false);
        		setIndicatorSpriteLayerVisible(3, false);
        		setIndicatorSpriteLayerVisible(4, false);
        		setIndicatorSpriteLayerVisible(6, false);
        		setIndicatorSpriteLayerVisible(2, true);
            }
		}
		else
		{
			setIndicatorSpriteLayerVisible(7, false);
			setIndicatorSpriteLayerVisible(8, false);
			setIndicatorSpriteLayerVisible(6, false);
			setIndicatorSpriteLayerVisible(2, false);
		}
	}

	/**
	 * Swaps the pressed and unpressed label layers while the label is shown; does nothing for
	 * forward lock or after consumption.
	 */
	public void onDRMPressed(boolean pressed)
	{
		if (indicatorSprite == null)
		{
	    	Log.e(LTAG, "onPressed NG - indicatorSprite is null");
			return;
		}
		if (mIsDrm)
		{
			boolean shouldShowDRMIndicator = true;
            if (!mIsForwardLock) {
                shouldShowDRMIndicator = true;
            } else {
                shouldShowDRMIndicator = false;
            }
            if (shouldShowDRMIndicator && mConsumeRightFlag) {
                shouldShowDRMIndicator = false;
            }
            if (shouldShowDRMIndicator) {
                setIndicatorSpriteLayerVisible(7, pressed);
                setIndicatorSpriteLayerVisible(8, pressed ? false : true);
            }
		}
	}

	/**
	 * When corrupted, every other indicator and both image layers are hidden first. Then the
	 * single corrupt icon is set, layer 1 for playable media and layer 0 otherwise; when not
	 * corrupted only that one layer is hidden.
	 */
	public void setCorrupted(boolean bCorrupted)
	{
		if (bCorrupted)
		{
			setIndicatorSpriteLayerVisible(0, false);
			setIndicatorSpriteLayerVisible(2, false);
			setIndicatorSpriteLayerVisible(1, false);
			setIndicatorSpriteLayerVisible(3, false);
			setIndicatorSpriteLayerVisible(4, false);
			setIndicatorSpriteLayerVisible(6, false);
			setIndicatorSpriteLayerVisible(9, false);
			setIndicatorSpriteLayerVisible(10, false);
			setIndicatorSpriteLayerVisible(11, false);
			setIndicatorSpriteLayerVisible(12, false);
			for (int i=0; i<2; i++)
				setImageSpriteLayerVisible(i, false);
		}
		
		if (mIsPlayable) {
			setIndicatorSpriteLayerVisible(1, bCorrupted);
		} else {
			setIndicatorSpriteLayerVisible(0, bCorrupted);
		}
	}
	
	/**
	 * Copied by create(); when true, isZoe() items are not playable, may zoom, and region-decode
	 * from the file or a frame stream.
	 */
	private boolean mFromSceneLocalPhotoZoeFrames = false;
	
	public void setFromSceneLocalPhotoZoeFrames(boolean fromSceneLocalPhotoZoeFrames) {
        this.mFromSceneLocalPhotoZoeFrames = fromSceneLocalPhotoZoeFrames;
    }
	
	/**
	 * Rebuilds every indicator for the media. setDrm and setCorrupted run after setPlayable, so
	 * DRM and corrupt states override the play icon. The cloud placeholder shows only for cloud
	 * media with no play, panorama, 3D or corrupt icon while image layer 0 is hidden.
	 */
	private void setupIndicator(IMediaDataGallery mediaData)
	{
	    if(mediaData!=null){
	        boolean mIsWMDrm = "video/x-wmv-drm".equals(mediaData.getMediaMimeType());
	        boolean isPanoramaPlus = mediaData.isPanoramaPlus();
	        boolean is3DMacro = mediaData.is3DMacro();
	        boolean isCorrupt = mediaData.isCorrupted() || mediaData.isTokenExpired();
	        boolean isCloud = mediaData.isCloud();
	        this.mIsDrm = mediaData.isDrm() || mIsWMDrm;
	        
	        boolean showOtherCenterIndicator = false;
	        // Playable means videos that are not isZoe(), isZoe() items outside the local frames
	        // scene, and playable GIFs under non-forward-lock DRM.
	        this.mIsPlayable = (mediaData.isVideo() && !mediaData.isZoe()) 
	                || (mediaData.isZoe() && (!mFromSceneLocalPhotoZoeFrames))
	                || (mIsDrm&&(mediaData.getContentType()!=1) && mediaData.isGifPlayable());
	        
	        showOtherCenterIndicator = mIsPlayable||isPanoramaPlus||is3DMacro||isCorrupt;
	        
	        setPlayable(mIsPlayable);
	        setPanoramaPlus(isPanoramaPlus);
	        set3DMacro(is3DMacro);
	        setDrm(mediaData);
	        setCorrupted(isCorrupt);
            
	        
	        if(isCloud && !showOtherCenterIndicator){
	        	if(!this.getImageSpriteLayerVisible(0)){
	        		setCloudDefaultIcon(true);
	        	}else{
	        		setCloudDefaultIcon(false);
	        	}
	        }else{
	        	setCloudDefaultIcon(false);
	        }
	    }else{
	        Log.w(LTAG,"[HtcAlbum][GalleryFullScreenView][setupIndicator]mediaData is null");
	    }
	}
	
	/**
	 * Marks the right as used; the consumption itself waits for the next onImageTextureReady. A
	 * non-forward-lock DRM GIF starts its animation decode here, which
	 * doAnimationGifDecodeExceptNonFLDrm does not do before this flag is set.
	 */
	public void setConsumeRightFlag() {
		mDecreaseDrmRight = true;
		mConsumeRightFlag = true;
        IMediaDataGallery mediaData = mMediaData;
        boolean isGif = mediaData!=null && mediaData.isGifPlayable();
        if(mIsDrm&&(mIsForwardLock==false)&&isGif){
            doAnimationGifDecode();
        }
    }

    /**
     * Shows the best ready texture not above newQuality: level 2, then 1, then the default query
     * as quality 0; if none has a live handler both layers are cleared. Example: newQuality 1 with
     * all three ready shows the level-1 texture. It needs a provider and a bound index.
     */
    public void setTextureUseMaxQualityAs(int newQuality)
    {
        if (this.imageTextureProvider != null && dataIndex != -1)
        {
            Texture texture = imageTextureProvider.queryItemImageTexture(dataIndex, 2);
            Texture texturePreview = imageTextureProvider.queryItemImageTexture(dataIndex, 1);
            Texture textureThumbnail = imageTextureProvider.queryItemImageTexture(dataIndex);

            if (texture != null && texture.getHandler() != 0 && 2 <= newQuality)
            {
                this.updateImageSpriteLayer(0, texture, 2);
            }
            else if (texturePreview != null && texturePreview.getHandler() != 0 && 1 <= newQuality)
            {
                this.updateImageSpriteLayer(0, texturePreview, 1);
            }
            else if (textureThumbnail != null && textureThumbnail.getHandler() != 0)
            {
                this.updateImageSpriteLayer(0, textureThumbnail, 0);
            }
            else
            {
                this.clearImageSpriteLayers();
            }
        }
        if(mCurrentTexture!=null){
        	mIsReady = true;
        }
    }
	
    /**
     * Starts GIF decoding unless the item is non-forward-lock DRM not yet consumed.
     */
    public void doAnimationGifDecodeExceptNonFLDrm() {
        if(!mIsDrm||mIsForwardLock||mConsumeRightFlag){
        	doAnimationGifDecode();
            if(Constants.DEBUG){
            	Log.d(LTAG, "[doAnimationGifDecodeExceptNonFLDrm] index "+dataIndex);
            }
        }
    }
    
	/**
	 * For quality-ranked, cloud or GIF media the size comes from the media, falling back to the
	 * texture's source size when that is not positive and storing it back if the media had none.
	 * For other media only a live texture with a positive size replaces it. mTotalLevel is then
	 * recomputed.
	 */
	private void updateImageSizeByDefaultOrTextureInfo(){
	    if (mMediaData != null
				&& (
				(mMediaData instanceof IMediaDataQualityRank)
				|| mMediaData.isCloud()
				|| mMediaData.isGifPlayable()
				)
				) {
			sourceImageWidth = mMediaData.getDisplayImageWidth();
			sourceImageHeight = mMediaData.getDisplayImageHeight();
			if ( (sourceImageWidth <= 0
				|| sourceImageHeight <= 0) && (mCurrentTexture != null) && (mCurrentTexture.getHandler() != 0)) {
				sourceImageWidth = mCurrentTexture.getSourceWidth();
				sourceImageHeight = mCurrentTexture.getSourceHeight();
				if(mMediaData.alreadyHasDisplayImageDimension() == false
				        && sourceImageWidth>0
						&& sourceImageHeight>0){
					mMediaData.setDisplayImageDimension(sourceImageWidth, sourceImageHeight);
				}
			}
		}else if(mCurrentTexture!=null&&mCurrentTexture.getHandler()!=0){
			final int w = mCurrentTexture.getSourceWidth();
			final int h = mCurrentTexture.getSourceHeight();
			if(w > 0 && h > 0){
				sourceImageWidth = w;
				sourceImageHeight = h;
				if(mMediaData != null){
				    mMediaData.setDisplayImageDimension(sourceImageWidth, sourceImageHeight);
				}
			}
		}
	    if(sourceImageWidth>0&&sourceImageHeight>0){
            mTotalLevel = Math.max(0, ceilLog2(sourceImageWidth/mFrameWidth));
        }
	    if(Constants.DEBUG){
	        Log.d(LTAG, "[updateImageSizeByDefaultOrTextureInfo] w/h "+sourceImageWidth+"/"+sourceImageHeight);
	    }
	}
	
	/**
	 * Locked DRM images show a centered square crop and report a square size of half the layout's
	 * DRM thumbnail size. Example: a 400x300 source gives crop 300 and factors 0.375 and 0.5, so U
	 * runs 0.125..0.875 and V 0..1. The 4-point forms turn the corners to match rotateDegrees.
	 * Once the size equals the thumbnail size, later calls skip the crop.
	 */
	private void updateImageSizeByDrm(){
	    int drmThumbnailSize = LayoutConstants.getDrmThumbnailSize(context) >> 1;
	    if (drmThumbnailSize != sourceImageWidth || drmThumbnailSize != sourceImageHeight) {
            if (mCurrentTexture != null && mCurrentTexture.getHandler() != 0) {
                float cropSize = Math.min(sourceImageWidth, sourceImageHeight);
                if (cropSize > 0 && imageSprite != null) {
                    float factorWidth = cropSize / (sourceImageWidth * 2.0f);
                    float factorHeight = cropSize / (sourceImageHeight * 2.0f);
                    float uMin = 0.5f - factorWidth;
                    float vMin = 0.5f - factorHeight;
                    float uMax = 0.5f + factorWidth;
                    float vMax = 0.5f + factorHeight;
                    int nodeId = imageSprite.getNodeId();
                    switch (rotateDegrees) {
                        default:
                            Sunny.Sprite_SetTextureCoordinatesBy2P(nodeId, 0, uMin, vMin, uMax, vMax);
                            break;
                        case 90:
                            Sunny.Sprite_SetTextureCoordinatesBy4P(nodeId, 0, uMin, vMax, uMax, vMax, uMin, vMin, uMax, vMin);
                            break;
                        case 180:
                            Sunny.Sprite_SetTextureCoordinatesBy4P(nodeId, 0, uMax, vMax, uMax, vMin, uMin, vMax, uMin, vMin);
                            break;
                        case 270:
                            Sunny.Sprite_SetTextureCoordinatesBy4P(nodeId, 0, uMax, vMin, uMin, vMin, uMax, vMax, uMin, vMax);
                            break;
                    }
                }
            }
            sourceImageWidth = sourceImageHeight = drmThumbnailSize;
        }
	    if(sourceImageWidth>0&&sourceImageHeight>0){
            mTotalLevel = Math.max(0, ceilLog2(sourceImageWidth/mFrameWidth));
        }
	}
	
	/**
	 * Shows the corner icon only with a successful DRM state; bForce also allows it for forward
	 * lock.
	 */
	public void showDRMIndicator(boolean bForce)
	{
		if(mIsDrm)
		{
		    boolean mHasDrmRight = false;
		    if(mMediaData instanceof ImageManager.DrmMedia){
		        mHasDrmRight = ((ImageManager.DrmMedia) mMediaData).isDrmStateSuccess();
		    }
		    if(mHasDrmRight&&(bForce || !mIsForwardLock)){
                setIndicatorSpriteLayerVisible(6, true);
			}else{
			    Log.d(LTAG, "showDRMIndicator - do nothing for state not success");
			}
		}
	}
	/**
	 * Hides the corner icon only after consumption or for forward lock; a locked item keeps it.
	 */
	public void hideDRMIndicator()
	{
		if(mIsDrm)
		{
			if(mConsumeRightFlag || mIsForwardLock)
				setIndicatorSpriteLayerVisible(6, false);
		}
	}

	/**
	 * Shows or hides all indicators at once without changing any layer's own visibility flag.
	 */
	public void setIndicatorSpriteVisibility(boolean visibility) {
		indicatorSprite.setVisibility(visibility);
	}
		
	/**
	 * Maps a source pixel to units centered on the image with Y up: on a 4000x3000 source, (0,0)
	 * becomes (-0.5, 0.5) and (2000,1500) becomes (0,0). Returns null unless given exactly two
	 * values.
	 */
	private float[] coordinateTransform(float[] src){
		float[] dst = null;
		if(2 != src.length)
			return dst;
		dst = new float[src.length];
		
		float left  = src[0] - sourceImageWidth/2.0f;
		float top = src[1] - sourceImageHeight/2.0f;
		
		dst[0] = left/sourceImageWidth;
		dst[1] = -top/sourceImageHeight;
		
		return dst;
	}
	
	/**
	 * Turns a point within the source: for 90, (x, y) becomes (y, H - x), so (100, 50) on a
	 * 4000x3000 source becomes (50, 2900). Angles other than 0, 90, 180 and 270 give null.
	 */
	private int[] visibleRegionCoordinateRotateTransform(int[] src, int rotateDegrees){
		int[] dst = null;
		if(2 != src.length)
			return dst;		
		dst = new int[src.length];

		switch(rotateDegrees) {
			case 0:
				System.arraycopy(src, 0, dst, 0, 2);
			    break;
			case 180:
		    	dst[0] = sourceImageWidth - src[0];
		    	dst[1] = sourceImageHeight - src[1];
		    	break;
		    case 90:
		    	dst[0] = src[1];
		    	dst[1] = sourceImageHeight - src[0];
		    	break;
		    case 270:
		    	dst[0] = sourceImageWidth - src[1];
		    	dst[1] = src[0];
		    	break;
		    default:
		    	dst = null;
		    	break;
	    }
		
		return dst;
	}

	/**
	 * Transforms both corners and sorts them again so left <= right and top <= bottom after
	 * rotation; null if either corner fails.
	 */
	private Rect visibleRegionRotateTransform(Rect src, int rotateDegrees){
		Rect dst = null;
		if(src == null)
			return dst;
		dst = new Rect();
		
		int[] dot_1 = visibleRegionCoordinateRotateTransform(new int[]{src.left, src.top}, rotateDegrees);
		int[] dot_2 = visibleRegionCoordinateRotateTransform(new int[]{src.right, src.bottom}, rotateDegrees);
		
		if(null == dot_1 || null == dot_2){
			dst = null;
			return dst;
		}
		dst.left = dot_1[0] <= dot_2[0] ? dot_1[0] : dot_2[0];
		dst.top    = dot_1[1] <= dot_2[1] ? dot_1[1] : dot_2[1];
		dst.right  = dot_1[0] > dot_2[0]  ? dot_1[0] : dot_2[0];
		dst.bottom = dot_1[1] > dot_2[1]  ? dot_1[1] : dot_2[1];
		
		return dst;
	}

	/**
	 * Receives a decoded tile. Any tile already shown under the same key is detached and its
	 * holder pooled. The new tile is kept only if its item is being viewed, tile decode is on, its
	 * level is current, it meets the visible region and it comes from the bound file; otherwise
	 * its texture is released here.
	 */
	public void onTileTextureReadyIRT(TileDecodeItem item) {
		if (item == null) {
			Log.e(LTAG, "[HTCAlbum][GalleryFullScreenViewItem][onTileTextureReadyIRT]");
			return;
		}

        String key = item.toString();
        TextureSprite mappedTile = mActiveTiles.remove(key);
        if (mappedTile != null) {
            if (mappedTile.mSprite != null) {
                Sunny.SceneNode_RemoveChild(imageSprite.getNodeId(), mappedTile.mSprite.getNodeId());
                mappedTile.mTexture.release();
                mappedTile.mTexture = null;
            }
            mTilePool.add(mappedTile);
        }

        int index = item.index;
		int level = item.level;
		Rect region = new Rect(item.left, item.top, item.right, item.bottom);
		// Top-left corner of the tile in centered image units, used to place the tile sprite.
		float[] t = coordinateTransform(new float[]{region.left, region.top});
        if ((mTileDecodeHelper == null || mTileDecodeHelper.isItemBeingViewed(index)) && mShouldApplyTileDecode && level == mCurrentLevel && Rect.intersects(mVisibleRegion, region) && t != null
                && (mMediaData == null || mMediaData.getDisplayImageFilePath() == null || mMediaData.getDisplayImageFilePath().equals(item.pathName))) {
        	// uploading texture of currently visible tile to GPU memory.
        	if(item.texture != null){
        		TextureSprite tile = null;
        		// A pooled holder and its sprite are reused when available; only a fresh holder
        		// obtains a new one-layer sprite.
        		boolean newTile = mTilePool.isEmpty();
        		if (!newTile)
        		    tile = mTilePool.remove(0);
        		if (newTile || tile == null){
        			tile = this.new TextureSprite();
        			tile.mSprite = Sprite.obtain(this.sContext, 1);
        		}
        		tile.mTexture = item.texture;
        		tile.pathName = item.pathName;

                int rotateDegrees = this.rotateDegrees;
                int width = sourceImageWidth;
                int height = sourceImageHeight;

                switch (rotateDegrees) {
                case 0:
                case 180:
                    width = sourceImageWidth;
                    height = sourceImageHeight;
                    break;
                case 90:
                case 270:
                    width = sourceImageHeight;
                    height = sourceImageWidth;
                    break;
                }

                if(imageSprite!=null){
                	float originalSize = width;
                    // imageScale cancels the parent sprite's scale so tile pixels map onto source
                    // pixels: for rotation 0 the X scale is 1/mImageShownWidth ×
                    // mImageShownWidth/width = 1/width.
                    float imageScale = mImageShownWidth/originalSize;
                    Sunny.SceneNode_AddChild(imageSprite.getNodeId() , tile.mSprite.getNodeId());
            		int w = (item.right-item.left);
            		int h = (item.bottom - item.top);
            		tile.mSprite.setupGeometry(w, h, 0, 0);
            		// Position is the tile center: the top-left corner plus half the tile size in
            		// source units, Y going down.
            		tile.mSprite.setPosition(t[0] + (float)w/2.f/sourceImageWidth, t[1] - (float)h/2.f/sourceImageHeight, 0.f);
            		switch (rotateDegrees) {
                	case 0:
                    case 180:
                        tile.mSprite.setScale(1.0f/mImageShownWidth * imageScale, 1.0f/mImageShownHeight * imageScale, 1.0f);
                        break;
                    case 90:
                    case 270:
                        tile.mSprite.setScale(1.0f/mImageShownHeight * imageScale, 1.0f/mImageShownWidth * imageScale, 1.0f);
                        break;
                    }
                	Sprite.Layer layer = tile.mSprite.getLayer(0);
                	if(layer!=null){
                		layer.setTexture(0, tile.mTexture);
                	}
                	
                	// Texture coordinates skip the border pixels decoded around the tile. Example:
                	// tile 1016..2032 with borders 1012..2036 gives U from 4/1024 ≈ 0.004 to
                	// 1020/1024 ≈ 0.996.
                	float top   = (float)(item.top  - item.topBorder ) / (float)(item.bottomBorder - item.topBorder );
                	float down  = (float)(item.bottom - item.topBorder ) / (float)(item.bottomBorder - item.topBorder );
                	float left  = (float)(item.left  - item.leftBorder ) / (float)(item.rightBorder - item.leftBorder );
                	float right = (float)(item.right - item.leftBorder ) / (float)(item.rightBorder - item.leftBorder );
                    tile.mSprite.setTextureCoordinatesBy2P(left, top, right, down);
                    tile.mSprite.setRenderOrder(Integer.MAX_VALUE);
                    tile.mSprite.setVisibility(true);
                }
        		mActiveTiles.put(key, tile);
        	}
        } else {
            // A rejected tile has no other owner, so its texture is released here.
            if (item.texture != null) item.texture.release();
            item.texture = null;
        }
	}
		
	/**
	 * Only marks the item as viewed; GIF decoding and GIF textures wait for this flag.
	 */
	public void onEnterItemIRT() {
        bIsBeingViewed = true;
    }

	//animation gif
	private AnimationGifDecodeHelper mAnimationGifDecodeHelper = null;
	/**
	 * Hands out the shared GIF decoder; set through setAnimationGifDecodeHelper.
	 */
	public static abstract interface AnimationGifDecodeHelper {
        public abstract AnimationGifDecoder getAnimationGifDecoder();
        
    };
    /**
     * only non-DRM (or forward lock DRM) items currently being viewed trigger the gif animation decode
     */
    private void doAnimationGifDecode() {
    	// Queues one load per viewing: the triggered flag blocks repeats until
    	// clearAnimationGifResources. The source is passed in the form the media's decoder type
    	// names, and an unknown type is logged and leaves the flag unset.
    	if (bIsBeingViewed && !mAnimationGifDecodeTriggered) {
    		IMediaDataGallery mediaData = mMediaData;
    	    if(mediaData==null){
    	    	return;
    	    }
    	    if(!mediaData.isGifPlayable()){
    	    	return;
    	    }
    	    AnimationGifDecodeHelper helper =  mAnimationGifDecodeHelper;
    	    if(helper==null){
    	        Log.w(LTAG, "[doAnimationGifDecode]animationGifDecodeHelper is null");
    	        return;
    	    }
    	    AnimationGifDecoder decoder = helper.getAnimationGifDecoder();
    	    if(decoder==null){
    	    	Log.w(LTAG, "[doAnimationGifDecode]animationGifDecoder is null");
    	        return;
    	    }
    	    int animeDecodeType = mediaData.getDecoderType();
    	    String id = mediaData.getDisplayImageIdentifier();
			int index = dataIndex;
    	    // decoder types: 0 file path, 1/3 parcel file descriptor, 2 input stream
    	    if(animeDecodeType == 2){
    	    	decoder.addLoadItem(new AnimationGifLoadItem(index, id ,animeDecodeType, mediaData.getDisplayImageInputStream()));
    	    }else if(animeDecodeType == 1||
    	    		animeDecodeType == 3){
    	    	decoder.addLoadItem(new AnimationGifLoadItem(index, id ,animeDecodeType,mediaData.getDisplayImageParcelFileDescriptor()));
    	    }else if(animeDecodeType == 0){
    	    	decoder.addLoadItem(new AnimationGifLoadItem(index, id ,animeDecodeType,mediaData.getDisplayImageFilePath()));
    	    }else{
    	    	Log.w(LTAG, "[doAnimationGifDecode]decoderType ="+animeDecodeType);
    	    	return;
    	    }
    	    mAnimationGifDecodeTriggered = true;
    	    if(Constants.DEBUG){
    	        Log.d(LTAG, "[doAnimationGifDecode] triggered dataIndex="+index+",decoderType="+animeDecodeType+",id="+id);
    	    }
    	}
    }
    
    /**
     * Asks the decoder to drop its resources, re-arms doAnimationGifDecode and puts the
     * preview-quality still back on layer 0.
     */
    public void clearAnimationGifResources() {
		AnimationGifDecodeHelper helper =  mAnimationGifDecodeHelper;
		if(helper!=null ){
		    AnimationGifDecoder decoder = helper.getAnimationGifDecoder();
			if(decoder!=null){
		    	decoder.triggerClearResource();
		    }
    	}
		mAnimationGifDecodeTriggered = false;
		setTextureUseMaxQualityAs(1);
		if(Constants.DEBUG){
			Log.d(LTAG, "[clearAnimationGifResources] done");
		}
    }
    
    /**
     * Exactly one of the two image layers holds the texture and is visible; the other is emptied
     * and hidden. Layer 1 takes the quality 5 GIF texture, layer 0 still images.
     */
    private void updateImageSpriteLayer(int layer, Texture texture, int quality) {
    	for (int i=0; i<2; i++) {
            if (i == layer) {
	            setImageSpriteLayerTexture(i, 0, texture);
	            setImageSpriteLayerVisible(i, true);
            } else {
                setImageSpriteLayerTexture(i, 0, null);
                setImageSpriteLayerVisible(i, false);
            }
        }

        mCurrentTexture = texture;
        mCurrentTextureQuality = quality;
	}

    /**
     * Empties and hides both layers and marks no texture as current, quality -1.
     */
    private void clearImageSpriteLayers() {
        for (int i=0; i<2; i++) {
            setImageSpriteLayerTexture(i, 0, null);
            setImageSpriteLayerVisible(i, false);
        }

        mCurrentTexture = null;
        mCurrentTextureQuality = -1;
    }
    
    public void setAnimationGifDecodeHelper(AnimationGifDecodeHelper helper) {
        mAnimationGifDecodeHelper = helper;
    }

	/**
	 * Resets both layers to the whole texture, undoing the DRM crop from updateImageSizeByDrm.
	 */
	private void setImageSpriteLayerTextureCoordinates()
	{
		if (imageSprite == null) {
			return;
		}
		for (int i=0; i<2; i++) {
		    Sprite.Layer layer = imageSprite.getLayer(i);
            if (layer != null) {
                // no rotate, for consume texture coordinates
                layer.setTextureCoordinatesBy2P(0, 0, 1.0f, 1.0f);
            }
        }
	}
	
	/**
	 * Puts the quality 5 texture on layer 1; returns false when there is no provider, the index is
	 * negative or no live GIF texture exists.
	 */
	public boolean setTextureUseAnimationGifTexture() {
	      boolean isSuccess = true;
	      if(this.imageTextureProvider != null && dataIndex >= 0){
		  	Texture textureAnimationGif = imageTextureProvider.queryItemImageTexture(dataIndex,5);
			if(textureAnimationGif != null && textureAnimationGif.getHandler() != 0){
				updateImageSpriteLayer(1,textureAnimationGif,5);
				if(Constants.DEBUG){
					Log.d(LTAG, "[setTextureUseAnimationGifTexture]index = "+dataIndex+",texture="+textureAnimationGif);
				}
			}else{
				isSuccess = false;
			    Log.w(LTAG, "[setTextureUseAnimationGifTexture] textureAnimationGif is null");
			}
	      }else{
			isSuccess = false;
	          Log.w(LTAG, "[setTextureUseAnimationGifTexture] imageTextureProvider is null or dataIndex ="+dataIndex);
	          
	      }
	      return isSuccess;
	}
	
	/**
	 * Read as (isGifPlayable() and not a DRM GIF) or a DRM GIF whose right is consumed and whose
	 * decode has started, since && binds tighter than ||.
	 */
	public boolean isGifPlayable(){
	    boolean isGifPlayable = false;
        IMediaDataGallery mediaData = mMediaData; 
	    if(mediaData==null){
	        Log.w(LTAG,"[isGifPlayable]mediaData is null");
	    }else{
            int contentType = mediaData.getContentType();
            boolean isDrm = mediaData.isDrm();
            // content types 2 and 3: combined / separate delivery
            boolean isGifDrm = isDrm && (contentType == 2||contentType == 3);
            boolean isGifDrmPlaying = isGifDrm&&mConsumeRightFlag&&mAnimationGifDecodeTriggered;
            isGifPlayable = mediaData.isGifPlayable() && !isGifDrm||isGifDrmPlaying;
	    }
	    return isGifPlayable;
	}
	
	
	//tile decode part
    public void doTileDecode(boolean purgeInvisibleTextures) {
        if(sourceImageWidth<=0||sourceImageHeight<=0){
            return;
        }
        calculateVisibleRegion();
        if(purgeInvisibleTextures){
            removeInvisibleTile();
        }
        if(mShouldApplyTileDecode ){
            addVisibleRangeToTileDecoder();
        }
    }
    
    public void calculateVisibleRegion() {
        int rotatedSourceImageWidth = sourceImageWidth;
        int rotatedSourceImageHeight = sourceImageHeight;
        switch (rotateDegrees) {
        case 0:
        case 180:
            rotatedSourceImageWidth = sourceImageWidth;
            rotatedSourceImageHeight = sourceImageHeight;
            break;
        case 90:
        case 270:
            rotatedSourceImageWidth = sourceImageHeight;
            rotatedSourceImageHeight =  sourceImageWidth;
            break;
        }
        
        {
        	// GIFs never tile. Other images tile when a rotated side exceeds its limit both in the
        	// source and on screen: 2048 px, or on full-HD screens the frame side matching the
        	// image's orientation. Example: a 1080x1920 frame and a 4000x3000 landscape image use
        	// limits 1920 and 1080.
        	IMediaDataGallery mediaData = mMediaData;
        	boolean isGif = mediaData!=null&&mediaData.isGifPlayable();
            if(isGif){
            	mShouldApplyTileDecode = false;
            }else {
            	float maxSideMax = 2048f;
                float minSideMax = 2048f;
                if(LayoutConstants.isFULLHDOrHigher(context)){
                  if(rotatedSourceImageWidth>rotatedSourceImageHeight){
                      maxSideMax = mFrameLong;
                      minSideMax = mFrameShort;
                  }else{
                      maxSideMax = mFrameShort;
                      minSideMax = mFrameLong;
                  }
                }
                mShouldApplyTileDecode = (rotatedSourceImageWidth > maxSideMax&&mImageShownWidth > maxSideMax) || (rotatedSourceImageHeight > minSideMax&&mImageShownHeight > minSideMax); 
            }
        	
        }
        
        // Example: a 4000 px source shown 1000 px wide gives scale 0.25, floorLog2(4) = 2, so
        // level 2 if mTotalLevel allows it.
        float imageScale = mImageShownWidth / rotatedSourceImageWidth;
        mCurrentLevel = clamp(floorLog2(1.0f/imageScale), 0, mTotalLevel);
        // Turns the on-screen center offset into source pixels, with opposite signs for X and Y.
        // Example: offset 100 px at scale 0.25 on a 4000 px wide source gives center_x = 2000 -
        // 400 = 1600.
        float center_x = rotatedSourceImageWidth/2 - mImageCenterX/imageScale;
        float center_y = rotatedSourceImageHeight/2 + mImageCenterY/imageScale;
        
        // Half the visible span, from whichever is smaller of frame and shown image, in source
        // pixels. Example: 600 px frame, 1000 px shown, scale 0.25 give 1200, so the region runs
        // from 400 to 2800.
        float extent_x = Math.min(mFrameWidth, mImageShownWidth)/2.f/imageScale;
        float extent_y = Math.min(mFrameHeight, mImageShownHeight)/2.f/imageScale;
        
        mVisibleRegion.left   = Math.round(center_x - extent_x);
        mVisibleRegion.top 	   = Math.round(center_y - extent_y);
        mVisibleRegion.right  = Math.round(center_x + extent_x);
        mVisibleRegion.bottom = Math.round(center_y + extent_y);
        // The region is computed in rotated space and mapped back to unrotated source pixels,
        // which is what the decoder and tile keys use.
        mVisibleRegion = visibleRegionRotateTransform(mVisibleRegion, rotateDegrees);
    }

    /**
     * Applies the same keep test as onTileTextureReadyIRT to each active tile. Keys are collected
     * first and removed in a second pass, since removing from the map while iterating its key set
     * would break the iterator. Removed tiles are detached, their textures released and their
     * holders pooled.
     */
    public void removeInvisibleTile() {
        ArrayList<String> tilesToRemove = new ArrayList<String>();
		Iterator<String> iterator = mActiveTiles.keySet().iterator();
    	// calculate visibility
    	String key = null;
		while(iterator.hasNext()) {
			key = iterator.next();
			TileDecodeItem tempDI = TileDecodeItem.fromString(key);
			// The path is taken from the stored holder.
			tempDI.pathName = mActiveTiles.get(key).pathName;

            int level = tempDI.level;
    		Rect region = new Rect(tempDI.left, tempDI.top, tempDI.right, tempDI.bottom);
            if (!(mShouldApplyTileDecode && (mTileDecodeHelper == null || mTileDecodeHelper.isItemBeingViewed(dataIndex)) && level == mCurrentLevel && Rect.intersects(mVisibleRegion, region) && (mMediaData == null || mMediaData.getDisplayImageFilePath() == null || mMediaData.getDisplayImageFilePath().equals(tempDI.pathName)))) {
    			tilesToRemove.add(key);

				// disable invisible tile
				TextureSprite mappedTile = mActiveTiles.get(key);
				if(imageSprite!=null){
					mappedTile.mSprite.setVisibility(false);
					Sunny.SceneNode_RemoveChild(imageSprite.getNodeId(), mappedTile.mSprite.getNodeId());
				}
			}
		}
		iterator = tilesToRemove.iterator();
		while (iterator.hasNext()) {
			key = iterator.next();
			TextureSprite ts = mActiveTiles.remove(key);
            ts.mTexture.release();
            ts.mTexture = null;
            mTilePool.add(ts);
		}
    }
    
    /**
     * Does nothing for missing media, videos unless isZoe(), an item not being viewed or no
     * decoder. Otherwise a new thread holding the decoder's lock opens the region decoder for the
     * media's source, clears pending items and queues every tile over the visible region that is
     * not already active. mVisibleRegion and mCurrentLevel are read when the thread runs.
     */
    public void addVisibleRangeToTileDecoder() {
        if (mMediaData == null
				|| (mMediaData.isVideo() && !mIsZoe)
				|| mTileDecodeHelper == null
				|| !mTileDecodeHelper.isItemBeingViewed(dataIndex)
				|| mTileDecodeHelper.getTileDecoder() == null) return;
			Thread thread = new Thread(new Runnable() {
			
				@Override
				public void run() {
					TileDecoder tileDecoder = mTileDecodeHelper.getTileDecoder();
					synchronized (tileDecoder) {
					if (tileDecoder.isValid()) {
						IMediaDataGallery mediaData = mMediaData;
						if (mediaData == null) return;
                        String pathName = mediaData.getDisplayImageFilePath();
                        // Only JPEG and PNG are region-decoded, except mIsZoeV2 items, which use a
                        // frame stream.
                        if (!mIsZoeV2 && !"image/jpeg".equals(mediaData.getMediaMimeType()) && !"image/png".equals(mediaData.getMediaMimeType())) return;

                        // decoder types: 0 file path, 1 parcel file descriptor, 2 input stream
                        if (mediaData.getDecoderType() == 0) {
                            try {
                                // isZoe() stills decode only in the local frames scene; mIsZoeV2
                                // items take the frame stream for dataIndex, again only in that
                                // scene.
                                if(!mIsZoeV2){
									if(mIsZoe){
										if(mFromSceneLocalPhotoZoeFrames){
											tileDecoder.setupRegionDecoder(mediaData.getDisplayImageFilePath());
										}
									}else{
										tileDecoder.setupRegionDecoder(mediaData.getDisplayImageFilePath());
									}
                                }else{
                                	final ZoeInfoRetriever zir = new ZoeInfoRetriever();
                                	try {
                                		zir.setDataSource(mediaData.getDisplayImageFilePath());
										InputStream regionStream = null;
										if(mFromSceneLocalPhotoZoeFrames){
											regionStream = zir.getInputStreamByPhotoIndex(dataIndex);
										}
                                        if(regionStream == null){
                                    		Log.w(LTAG, "[HTCAlbum][GalleryFullScreenViewItem][addVisibleRangeToTileDecoder]Get null InputStream to setup region decoder!");
                                    		return;
                                        }
                                        tileDecoder.setupRegionDecoder(regionStream);
                                	} finally {
                                        // The retriever is released even when setup throws or
                                        // returns early.
                                        zir.release();
                                	}
                                }
                            } catch (Exception e) {
                            	Log.e(LTAG, "[HTCAlbum][GalleryFullScreenViewItem][addVisibleRangeToTileDecoder]Exception when setup region decoder.", e);
                                return;
                            }
                        }
                        else if (mediaData.getDecoderType() == 1) {
                            tileDecoder.setupRegionDecoder(mediaData.getDisplayImageParcelFileDescriptor().getFileDescriptor());
                        }
                        else if (mediaData.getDecoderType() == 2) {
						    // Input streams of DRM items without forward lock are not
						    // region-decoded until the right is consumed.
						    if(mIsDrm && (mIsForwardLock==false) && mConsumeRightFlag == false){
							   return;
						    }
						    tileDecoder.setupRegionDecoder(mediaData.getDisplayImageInputStream());
                        }
                        // A decoder that failed to open is freed; a valid one drops its pending
                        // queue so only the current region gets decoded.
                        if (tileDecoder.isValid() == false){
                            tileDecoder.freeBitmapRegionDecoder();
                        }else{
							tileDecoder.clearQueue();
							// Tiles span 254 << level source pixels with 1 << level border pixels
							// on each side. Example: level 2 gives step 1016 and border 4, and a
							// region starting at 400 snaps down to 0.
							int step = 254 << mCurrentLevel;
                            int extra = 1 << mCurrentLevel;
												Rect visibleRange = new Rect();
												visibleRange.left 	  = Math.max(0                 , (mVisibleRegion.left / step) * step);
												visibleRange.top  	  = Math.max(0                 , (mVisibleRegion.top / step) * step);
												visibleRange.right  = Math.min(sourceImageWidth  ,  mVisibleRegion.right               );
												visibleRange.bottom = Math.min(sourceImageHeight ,  mVisibleRegion.bottom              );
                            for (int i = visibleRange.top; i < visibleRange.bottom; i += step) {
                                for (int j = visibleRange.left; j < visibleRange.right; j += step) {
                                    // Edges are clamped to the image, so the last tile in a row or
                                    // column may be smaller than step.
                                    int right = Math.min(j + step, sourceImageWidth);
                                    int bottom = Math.min(i + step, sourceImageHeight);
                                    int left_border = Math.max(j - extra, 0);
                                    int top_border = Math.max(i - extra, 0);
                                    int right_border = Math.min(j + step + extra, sourceImageWidth);
                                    int bottom_border = Math.min(i + step + extra, sourceImageHeight);
                                    TileDecodeItem key = new TileDecodeItem(pathName, dataIndex, 0, mCurrentLevel, j, i, right, bottom, left_border, top_border, right_border, bottom_border);
                                    // Keys have the same form as active-tile keys, so tiles
                                    // already on screen are skipped.
                                    if (mActiveTiles.get(key.toString()) != null) continue;
                                    tileDecoder.addDecodeItem(key);
                                }
                            }
						}
                      }
                   }	
				}
			});
			thread.start();
    }
    
    /**
     * Runs only for the item being viewed: frees the region decoder, destroys every tile sprite
     * and texture, clears GIF state and puts the preview still back.
     */
    public void onLeaveItemIRT() {
        if (this.bIsBeingViewed){
            TileDecoder tileDecoder = mTileDecodeHelper.getTileDecoder();
            if (tileDecoder != null) tileDecoder.freeBitmapRegionDecoder();
            purgeTileTextures();
            clearAnimationGifResources();
            this.bIsBeingViewed = false;
            if(Constants.DEBUG){
               Log.d(LTAG, "[onLeaveItemIRT]index "+dataIndex);
            }
        }
    }
    
    /**
     * Releases sprites as well as textures and empties the pool; shadow tiles are left for
     * purgeShadowTiles.
     */
    public void purgeTileTextures() {
		Object[] keys = mActiveTiles.keySet().toArray();
		for (Object key : keys) {
			TextureSprite ts = mActiveTiles.remove(key);
			if (ts != null) {
				if(imageSprite!=null){
					Sunny.SceneNode_RemoveChild(imageSprite.getNodeId(), ts.mSprite.getNodeId());
				}
				ts.release();
			}
		}
		
		for (TextureSprite tile : mTilePool) {
			if (tile != null)
			    tile.release();
		}
        mTilePool.clear();
    }

    /**
     * Shadow tiles are fully released here, not pooled.
     */
    public void purgeShadowTiles() {
    	Iterator<TextureSprite> it = mShadowTiles.values().iterator();
    	while (it.hasNext()) {
    		TextureSprite ts = it.next();
    		if (ts != null) ts.release();
    	}
    	mShadowTiles.clear();
    }
    
    /**
     * Detaches every active tile from the image sprite but keeps its texture, moving it to the
     * shadow map under the same key. A shadow tile already under that key loses its texture and
     * goes to the pool.
     */
    public void moveActiveTilesToShadow() {
    	if (mActiveTiles.isEmpty()) {
    		return;
    	}
    	if(Constants.DEBUG) {
			Log.d(LTAG, "[HTCAlbum][GalleryFullScreenViewItem][moveActiveTilesToShadow] + mActiveTiles.size() = " + mActiveTiles.size() + ", mShadowTiles.size() = " + mShadowTiles.size() + ", mTilePool.size() = " + mTilePool.size());
    	}
		Object[] keys = mActiveTiles.keySet().toArray();
		for (Object key : keys) {
			TextureSprite ts = mActiveTiles.remove(key);
			if (ts != null) {
				if(imageSprite!=null){
					Sunny.SceneNode_RemoveChild(imageSprite.getNodeId(), ts.mSprite.getNodeId());
				}
				// recycle the tile previously stored under this key
				TextureSprite hitTS = mShadowTiles.put((String)key, ts);
				if (hitTS != null) {
				    if (hitTS.mTexture != null)
						hitTS.mTexture.release();
					hitTS.mTexture = null;
					mTilePool.add(hitTS);
				}
			}
		}

		if(Constants.DEBUG) {
			Log.d(LTAG, "[HTCAlbum][GalleryFullScreenViewItem][moveActiveTilesToShadow] - mActiveTiles.size() = " + mActiveTiles.size() + ", mShadowTiles.size() = " + mShadowTiles.size() + ", mTilePool.size() = " + mTilePool.size());
    	}
    }
    
    /**
     * Puts back shadow tiles whose path matches the bound file when hasCenterFrameZoomInfo is
     * true. All others, and every tile when there is no media or path, lose their texture and go
     * to the pool. A restored tile replaces any active tile with the same key, which is detached
     * and pooled.
     */
    public void moveShadowedTilesToActive(boolean hasCenterFrameZoomInfo) {
    	if (mShadowTiles.isEmpty()) {
    		return;
    	}
    	if(Constants.DEBUG) {
			Log.d(LTAG, "[HTCAlbum][GalleryFullScreenViewItem][moveShadowedTilesToActive] + mActiveTiles.size() = " + mActiveTiles.size() + ", mShadowTiles.size() = " + mShadowTiles.size() + ", mTilePool.size() = " + mTilePool.size());
    	}
    	String filePath = mMediaData == null ? null : mMediaData.getDisplayImageFilePath();
    	boolean notToMoveToActive = !hasCenterFrameZoomInfo||mMediaData == null || filePath == null;// decide whether move it to active pool or dispose it
		Object[] keys = mShadowTiles.keySet().toArray();
		for (Object key : keys) {
			TextureSprite ts = mShadowTiles.remove(key);
			if (ts != null) {
				if(notToMoveToActive||!filePath.equals(ts.pathName)) {
				    if (ts.mTexture != null)
				        ts.mTexture.release();
					ts.mTexture = null;
					mTilePool.add(ts);
				} else {
					if(ts.mTexture != null){
						if(imageSprite!=null){
							Sunny.SceneNode_AddChild(imageSprite.getNodeId(), ts.mSprite.getNodeId());
							ts.mSprite.setVisibility(true);
							TextureSprite hitTS = mActiveTiles.put((String) key, ts);
							if (hitTS != null) {
								Sunny.SceneNode_RemoveChild(imageSprite.getNodeId(), hitTS.mSprite.getNodeId());
								if (hitTS.mTexture != null)
									hitTS.mTexture.release();
								hitTS.mTexture = null;
								mTilePool.add(hitTS);
							}
						}else{
							Log.w(LTAG, "[HTCAlbum][GalleryFullScreenViewItem][moveShadowedTilesToActive] - null imageSprite, recycling ts");
							ts.mTexture.release();
							ts.mTexture = null;
							mTilePool.add(ts);
						}
					}else{
						mTilePool.add(ts);
					}
				}
			}
		}
		if(Constants.DEBUG) {
			Log.d(LTAG, "[HTCAlbum][GalleryFullScreenViewItem][moveShadowedTilesToActive] - mActiveTiles.size() = " + mActiveTiles.size() + ", mShadowTiles.size() = " + mShadowTiles.size() + ", mTilePool.size() = " + mTilePool.size());
    	}

    }
    
    /**
     * Pairs a tile sprite with its texture and source path; pooled holders keep the sprite with a
     * null texture, and release() frees both.
     */
    private class TextureSprite {
        public Sprite mSprite;
        public Texture mTexture;
        
        public String pathName;
        
        public void release() {
        	if (mSprite != null) { 
        		mSprite.release(); 
        		mSprite = null; 
        	}
            if (mTexture != null) { 
            	mTexture.release();
                mTexture = null;
            }
            pathName = null;
        }
    }
    // tile decode ends
    
    public void setEnableZoe(boolean enableZoe){
        mIsEnableZoe = enableZoe;
    }

	/**
	 * Tests a point against the label rectangle, centered horizontally in the frame and offset
	 * from its center by half the image height plus M1; strict comparisons exclude the edges.
	 * Example: 1080x1920 frame, 400x80 label, 900 px image, M1 20 give x 341..739 and y
	 * 1431..1509.
	 */
	public boolean isHitDrmIndicator(int x, int y){
        
		if(context==null || shareResources == null){
			Log.w(LTAG, "[isHitDrmIndicator]can't get context or shareResources");
			return false;
		}
		
		int drmTextRegion_left = (int)(mFrameWidth/2.f-shareResources.drmTextBGWidth/2);
		int drmTextRegion_top =  (int)(mFrameHeight/2.f + mImageShownHeight/2.f + LayoutConstants.getDimenM1(context));
        int drmTextRegion_width = shareResources.drmTextBGWidth;
        int drmTextRegion_height = shareResources.drmTextBGHeight;
        
        boolean isWithInWidthRange = (x - drmTextRegion_left > 0) && (x - drmTextRegion_left < drmTextRegion_width);
        boolean isWithInHeightRange = (y - drmTextRegion_top > 0) && (y - drmTextRegion_top < drmTextRegion_height);
        
		return  isWithInWidthRange && isWithInHeightRange;
	}
	
	public int getFakeRotateDegrees() {
	    return mFakeRotateDegrees;
	}
	
	/**
	 * Adds to the extra rotation and recomputes rotateDegrees; the sprites pick it up at the next
	 * geometry update. Example: media at 90 plus an extra 270 gives 360 % 360 = 0. Does nothing
	 * without bound media.
	 */
	public void setFakeRotateClockwise(final int rotate) {
	    if ( mMediaData != null ) {
	        mFakeRotateDegrees += rotate;
	        mFakeRotateDegrees %= 360;
	        rotateDegrees = (mMediaData.getDegreesRotated() + mFakeRotateDegrees) % 360;
	        if ( rotateDegrees < 0 ) {
	            rotateDegrees += 360;
	        }
	    }
	}
	
	/**
	 * Drops the extra rotation, leaving rotateDegrees as the media's own angle in 0..359.
	 */
	public void resetFakeRotate() {
	    if ( mMediaData != null ) {
            mFakeRotateDegrees = 0;
            rotateDegrees = mMediaData.getDegreesRotated() % 360;
            if ( rotateDegrees < 0 ) {
                rotateDegrees += 360;
            }
        }
	}
}
