/*
 * Holds one full-screen image inside a scene node and owns its fit-to-screen size, zoom factor and
 * pan position, turning gestures into image geometry that it pushes to the bound
 * GalleryFullScreenViewItem. Callers run setupRenderingEnvironment, then addToScene, then bindItem
 * for each media index; bindItem dereferences the item that addToScene created, and unbindItem and
 * removeFromScene undo these steps. A zoom runs as doZoomBegin, one or more doZoom steps, then
 * doZoomEnd, which sets onZoomMode from whether the final factor is exactly 1. A pan runs as
 * panBegin, panX/panY, then panEnd, while flings run on the render thread through two scrollers
 * that feed moveImageByX/moveImageByY. Image centers are measured from the frame center with Y
 * pointing up, and pan and fling moves are clamped to boundaries that stay at zero outside zoom
 * mode.
 */
package com.htc.sunny2.fullfilmview;

import android.content.Context;
import android.view.MotionEvent;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.sunny.IMediaDataGallery;
import com.htc.sunny2.IMediaData;
import com.htc.sunny2.RenderThread;
import com.htc.sunny2.RenderThreadAction;
import com.htc.sunny2.RenderThreadTask;
import com.htc.sunny2.SceneNode;
import com.htc.sunny2.SunnyContext;
import com.htc.sunny2.Texture;
import com.htc.sunny2.view.IViewScroller;

public class FullScreenViewItemFrame {



    private static final String LTAG=FullScreenViewItemFrame.class.getSimpleName();

    /**
     * Read once in the constructor from LayoutConstants and applied as a multiple of the rotated
     * source-to-fit ratio when maxZoomFactor is computed.
     */
    private final float MAX_ZOOM_FACTOR_AGAINST_ORIGINAL_SIZE;      //两指或双击所能达到的最大缩放比例
    /**
     * Second candidate for maxZoomFactor: the frame's short side times this value, divided by the
     * fitted long side; the larger of the two candidates wins.
     */
    private final float MAX_ZOOM_FACTOR_AGAINST_FIT_TO_SCREEN_SIZE = 10.f;
    /**
     * Over-zoom headroom used only by adjustZoomFactorExtra: the factor may reach maxZoomFactor
     * times this, so 10 becomes 12.5.
     */
    private final float EXTRA_ZOOM_IN_FACTOR=1.25f;
    /**
     * Under-zoom headroom: when allowed, the factor may drop to minZoomFactor divided by this, so
     * 1 becomes 0.8.
     */
    private final float EXTRA_ZOOM_OUT_FACTOR=1.25f;
    /**
     * Default double-tap target, replaced for very wide or very tall images and clamped to the
     * range 1..maxZoomFactor.
     */
    private final float DOUBLE_TAP_CONSTANT_ZOOM_FACTOR=2.5f;
    /**
     * DRM-locked images are shown at twice their source size instead of being fitted to the frame.
     */
    private final float ENLARGE_FACTOR_FOR_DRM_LOCKED_IMAGE = 2.0f;

    /**
     * Held while index, zoom and center fields are updated together, so getItemInfo and
     * ZoomBackupInfo read values that belong to one state.
     */
    private final Object ITEMINFO_LOCK=new Object();

    private Context mContext;
    private SunnyContext mSunnyContext;
    private FullScreenViewItem.IImageTextureProvider imageTextureProvider=null;
    private RenderThread renderThread=null;
    /**
     * Copied into the item in addToScene; clearRenderingEnvironment resets it to 0.
     */
    private int sunnyEnvironment=0;

    private float frameWidth=0.f;
    private float frameHeight=0.f;
    private SceneNode sceneNode=null;
    private GalleryFullScreenViewItem item=null;
    private int itemIndex=-1;                  //无效值 -1
    /**
     * Offset of the whole frame node in the scene; a non-zero positionX blocks double-tap zoom and
     * changes how panX and onFlingIRT treat the X axis.
     */
    private float positionX=0.f;
    private float positionY=0.f;
    private float positionZ=0.f;
    /**
     * Image size at zoom factor 1 after rotation and aspect fit; displayImageWidth/Height are
     * these values times zoomFactor.
     */
    private float fitToScreenImageWidth=0.f;
    private float fitToScreenImageHeight=0.f;
    private float maxZoomFactor=1.f;           //执行放大操作
    private float minZoomFactor=1.f;           //执行缩小的操作
    private float mDoubleTapZoomFactor=1.f;    //目标双击缩放
    private float zoomFactor=1.f;              //状态 1.f表示正常初始状态
    private float displayImageWidth=0.f;       //图片在调用角度被旋转后的最终的size
    private float displayImageHeight=0.f;
    /**
     * Kept between the _displayImageCenter*Boundary values by the pan and fling moves.
     */
    private float displayImageCenterX=0.f;   //因为可以拖动,所以图片中心是可变的
    private float displayImageCenterY=0.f;
    /**
     * True from doZoomBegin until a doZoomEnd that leaves zoomFactor at 1; while false, the center
     * boundaries collapse to zero, so the image cannot pan.
     */
    private boolean onZoomMode=false;
    private boolean onPanning=false;
    /**
     * Set by panX when a drag is blocked on the border the pan started on; later drags in the
     * other direction first use up positionX before the image moves.
     */
    private boolean isMoveFrame=false;
    /**
     * Records which boundaries the image center sat exactly on at panBegin; panX and panY use them
     * to decide how much of a blocked drag to report back.
     */
    private boolean panStartOnLeftBorder=false;
    private boolean panStartOnRightBorder=false;
    private boolean panStartOnTopBorder=false;
    private boolean panStartOnBottomBorder=false;
    /**
     * Reused output buffer for FullScreenViewScroller.adjustForTwoAxisUsage: entries 0 and 2 feed
     * the X scroller, entries 1 and 3 the Y scroller.
     */
    private final float[] twoAxisOnFlingAdjustmentResult=new float[4];

    private FullFilmView.IImagePanAndZoomListener imagePanAndZoomListener=null;
    /**
     * Created in setupRenderingEnvironment and used only for flings, so they stay null until that
     * call.
     */
    private FullScreenViewScroller scroller_x = null,scroller_y=null;

    /**
     * Scratch results of the calculate* helpers; each call overwrites them, so read them right
     * after computing them.
     */
    private float _displayImageLeftOnViewport=0.f,_displayImageTopOnViewport=0.f;
    private float _displayImageCenterLeftBoundary=0.f,_displayImageCenterTopBoundary=0.f;
    private float _displayImageCenterRightBoundary=0.f,_displayImageCenterBottomBoundary=0.f;
    private FullScreenViewScene mMainScene;

    /**
     * Snapshot of zoom, center and fake rotation; the writes and the clear both take
     * ITEMINFO_LOCK, the same lock the frame's geometry updates use.
     */
    class ZoomBackupInfo{   //后面放大缩小滑动所存储的状态
        float _zoomFactor=1.f;
        float _displayImageCenterX=0.f;
        float _displayImageCenterY=0.f;
        int _fakeRotateDegrees=0;

        private boolean mIsBackup=false;

        /**
         * True from backupItemInfo until clearBackupInfo.
         */
        public boolean isBackupItemInfo(){
            return mIsBackup;
        }

        void clearBackupInfo(){
            synchronized(ITEMINFO_LOCK){
                mIsBackup=false;
                _zoomFactor=1.f;
                _displayImageCenterX=0.f;
                _displayImageCenterY=0.f;
                _fakeRotateDegrees=0;
            }
        }

        void backupItemInfo(){
            synchronized(ITEMINFO_LOCK){
                _zoomFactor=zoomFactor;
                _displayImageCenterX=displayImageCenterX;
                _displayImageCenterY=displayImageCenterY;
                // Even with a null item the snapshot is marked as taken, and the previous
                // _fakeRotateDegrees is kept.
                if(item !=null){
                    _fakeRotateDegrees= item.getFakeRotateDegrees();
                }else{
                    Log.e(LTAG, "backupItemInfo NG - null item");
                }
                mIsBackup=true;
            }
        }
    }
    private ZoomBackupInfo mBuckupZoomInfo=new ZoomBackupInfo();

    /**
     * Only stores collaborators and reads the max zoom ratio; nothing is rendered until
     * setupRenderingEnvironment and addToScene run.
     */
    public FullScreenViewItemFrame(Context context, SunnyContext sunnyContext, FullScreenViewItem.IImageTextureProvider imageTextureProvider, FullScreenViewScene fsScene){

        mContext=context;
        mSunnyContext=sunnyContext;

        this.imageTextureProvider =imageTextureProvider;
        mMainScene = fsScene;
        MAX_ZOOM_FACTOR_AGAINST_ORIGINAL_SIZE = LayoutConstants.getFullscreenItemMaxZoomRatio(mContext);
    }

    public int getItemIndex(){
        return itemIndex;
    }

    public float getFitToScreenImageWidth() {
        return fitToScreenImageWidth;
    }


    public float getFitToScreenImageHeight() {
        return fitToScreenImageHeight;
    }

    public float getFrameWidth(){
        return frameWidth;
    }

    public float getFrameHeight(){
        return frameHeight;
    }

    /**
     * 1 means the image is at its fit-to-screen size.
     */
    public float getZoomFactor(){
        return zoomFactor;
    }

    public GalleryFullScreenViewItem getItem(){
        return item;
    }

    //通过RenderThread方式被激活,可以执行RenderThreadAction和Sunny的大部分函数
    public void setupRenderingEnvironment(RenderThread renderThread, int sunnyEnvironment){
        // Each call builds fresh X and Y scrollers; clearRenderingEnvironment leaves them in
        // place.
        this.renderThread=renderThread;
        this.sunnyEnvironment=sunnyEnvironment;

        scroller_x = new FullScreenViewScroller();
        // The size is read on every call, so it follows the current maxZoomFactor and frame size:
        // a 1080-wide frame with maxZoomFactor 10 gives an item 21600 wide.
        final IViewScroller.ItemInfoGetter reuseItemInfoGetter_X=new IViewScroller.ItemInfoGetter(){
            public float getItemSize(int itemIndex) {
                return 2*maxZoomFactor*frameWidth;
            }
            public float getItemDistance(int index0, int index1) {
                // Zero spacing, because each axis has only one item.
                return 0;
            }

        };
        scroller_x.init(IViewScroller.ITEM_ALIGN_MODE.CENTER,reuseItemInfoGetter_X);

        scroller_y = new FullScreenViewScroller();
        final IViewScroller.ItemInfoGetter reuseItemInfoGetter_Y=new IViewScroller.ItemInfoGetter(){
            public float getItemSize(int itemIndex) {
                return 2*maxZoomFactor*frameHeight;
            }
            public float getItemDistance(int index0, int index1) {
                return 0;
            }

        };
        scroller_y.init(IViewScroller.ITEM_ALIGN_MODE.CENTER,reuseItemInfoGetter_Y);
    }

    /**
     * Dropping the render thread turns doFling and cancelFling into no-ops.
     */
    public void clearRenderingEnvironment(){
        this.renderThread=null;
        this.sunnyEnvironment=0;
    }

    //  Add item to scene
    public boolean addToScene(int width,int height,SceneNode parentSceneNode,FullScreenViewItem itemPrototype){

        boolean rc=false;
        // A second add is refused while an item exists; removeFromScene clears the item and allows
        // a new add.
        if (item!=null) {
            Log.e(LTAG, "addToScene() NG - already added");
            return false;
        }
        // The frame size is stored before any failure path, and removeFromScene on failure resets
        // it to 0.
        frameWidth = width;
        frameHeight = height;

        sceneNode=SceneNode.obtain(mSunnyContext);
        // A node id of 0 marks a node that was not created.
        if(sceneNode.getNodeId()==0){
            Log.e(LTAG, "addToScene() NG - create scene node");
            removeFromScene(parentSceneNode);
            return false;
        }
        parentSceneNode.addSceneNode(sceneNode);

        // The prototype's create() must yield a GalleryFullScreenViewItem, or the cast throws.
        item = (GalleryFullScreenViewItem) itemPrototype.create();
        if(item ==null){
            Log.e(LTAG, "addToScene() NG - create item");
            removeFromScene(parentSceneNode);
            return false;
        }

        // The Zoe setting is copied from the owning scene once, at add time.
        if (mMainScene!=null) {
            item.setEnableZoe(mMainScene.isEnableZoe());
        }

        // The item receives the environment and the texture provider before it attaches to the
        // node.
        item.sunnyEnvironment= sunnyEnvironment;
        item.imageTextureProvider= imageTextureProvider;
        item.attachToSceneNode(sceneNode);
        rc=true;
        return rc;
    }

    //Remove item from scene
    public void removeFromScene(SceneNode parentSceneNode){


        // Index and pan/zoom flags are reset under the lock; the geometry sizes are left for
        // unbindItem.
        synchronized (ITEMINFO_LOCK) {
            itemIndex = -1;
            onZoomMode=false;
            onPanning=false;
            positionX=0.f;
            positionY=0.f;
            positionZ=0.f;
        }

        if(item !=null){
            // The item detaches from the node before the node leaves its parent and is released.
            item.detachFromScene(sceneNode);
            item =null;
        }
        if(sceneNode !=null){
            parentSceneNode.removeSceneNode(sceneNode);
            sceneNode.release();
            sceneNode =null;
        }

        frameWidth=0;
        frameHeight=0;
    }

    ZoomBackupInfo getBackupZoomInfo() {return mBuckupZoomInfo;}

    /**
     * Requires a successful addToScene, since item is dereferenced first. Active tiles move to the
     * shadow set before the old media is unbound; then the new media is bound and the geometry
     * resets to fit-to-screen with zoom 1 and center 0, and the new geometry is pushed to the
     * item.
     */
    public boolean bindItem(int index,IMediaData mediaData){
        item.moveActiveTilesToShadow();
        unbindItem();
        boolean rs=false;

        synchronized(ITEMINFO_LOCK){
            itemIndex=index;
            item.bindMediaData(itemIndex,(IMediaDataGallery)mediaData);
            initDisplayImageGeometry();
            onZoomMode=false;
            onPanning=false;
            rs=true;
        }
        return rs;
    }

    /**
     * Returns to the unbound state; maxZoomFactor becomes 3 here, not 1, until the next bind
     * recomputes it.
     */
    public void unbindItem(){
        if (item!=null){
            item.unbindMediaData();
        }
        synchronized(ITEMINFO_LOCK){
            itemIndex=-1;
            fitToScreenImageWidth=0;
            fitToScreenImageHeight=0;
            maxZoomFactor=3.f;
            minZoomFactor=1.f;
            zoomFactor=1.f;
            displayImageWidth=0;
            displayImageHeight=0;
            displayImageCenterX=0;
            displayImageCenterY=0;
            onZoomMode=false;
            onPanning=false;
        }
    }

    public void setMediaItemConsumeRightFlag(int index){
        // Acts only when the index matches the bound one.
        if ((itemIndex==index)&& (item instanceof GalleryFullScreenViewItem)){
            item.setConsumeRightFlag();
        }
    }

    public void setImagePanAndZoomListener(FullFilmView.IImagePanAndZoomListener listener){
        imagePanAndZoomListener=listener;
    }

    /**
     * Starts a fling only in zoom mode, only when the frame is not already offset in the fling's
     * direction (positionX 100 with a positive velocityX is rejected), and only when
     * adjustForTwoAxisUsage accepts the velocities. Returns true when a fling was started.
     */
    public boolean onFlingIRT(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
        boolean rc=false;

        if (onZoomMode&&!((getPositionX()>0)&&(velocityX>0))&&!((getPositionX()<0)&&(velocityX<0))&&(FullScreenViewScroller.adjustForTwoAxisUsage(velocityX,-velocityY,twoAxisOnFlingAdjustmentResult))){    //ZOE坐标系统中Y方向与UI系统是反的，注意！！
            // With the frame offset, the X part is zeroed, so the fling moves the image vertically
            // only.
            if ((getPositionX()>0)||(getPositionX()<0)){
                twoAxisOnFlingAdjustmentResult[0]=0;
            }
            scroller_x.onFling(twoAxisOnFlingAdjustmentResult[0],twoAxisOnFlingAdjustmentResult[2]);
            scroller_y.onFling(twoAxisOnFlingAdjustmentResult[1],twoAxisOnFlingAdjustmentResult[3]);
            doFling();
            rc=true;
        }

        return rc;
    }

    /**
     * Queues a render thread action that advances both scrollers each frame and moves the image by
     * their relative movement, with clamping. When both movements are 0 it reports the fling end,
     * pushes a final geometry update flagged true and returns false.
     */
    void doFling(){
        if(renderThread!=null){
            // cancelFling finds this action by its host and the code "Fling", so both must stay in
            // step.
            class Fling extends RenderThreadAction {

                public Fling(Object host,String code) {
                    super(host,code);

                    // The begin callback fires when the action is built, before it is queued.
                    if (imagePanAndZoomListener!=null){
                        imagePanAndZoomListener.onFlingBeginIRT();
                    }
                }

                @Override
                public boolean onDoActionIRT(int frameIndex,long timeMillis) {
                    scroller_x.update();
                    int dxNeed=scroller_x.getRelativeMovement();     //计算得到需要的移动量

                    scroller_y.update();
                    int dyNeed=scroller_y.getRelativeMovement();

                    moveImageByX(dxNeed);
                    moveImageByY(dyNeed);

                    // The test uses the scroller movement, not the clamped image movement, so a
                    // fling pinned at a boundary keeps running until the scrollers themselves
                    // stop.
                    if(dxNeed==0&&dyNeed==0){
                        if (imagePanAndZoomListener!=null){
                            imagePanAndZoomListener.onFlingEndIRT();
                        }
                        if (item!=null) {
                            item.onImageGeometryUpdate(displayImageWidth, displayImageHeight, displayImageCenterX, displayImageCenterY,true);
                        }
                        return false;
                    }

                    return true;
                }
                @Override
                public void onCancelIRT(RenderThreadTask.CANCEL_REASON reason) {
                    if (item!=null) {
                        item.onImageGeometryUpdate(displayImageWidth, displayImageHeight, displayImageCenterX, displayImageCenterY,true);
                    }

                }
            };
            renderThread.pushActionIRT(new Fling(this,"Fling"));
        }
    }

    /**
     * Resets both scrollers first, then removes the queued Fling action. onFlingEndIRT is sent
     * only when a queued action was actually removed, so a fling that already ended on its own is
     * not reported again.
     */
    public void cancelFling(){
        if(renderThread!=null){
            scroller_x.reset();
            scroller_y.reset();
            RenderThreadAction action=renderThread.findActionInQueueIRT(this, "Fling");
            if(renderThread.removeActionIRT(action)){
                if (imagePanAndZoomListener!=null){
                    imagePanAndZoomListener.onFlingEndIRT();
                }
            }
        }
    }
    // 设置尺寸full screen size, 更新影响itemframe associated matrix operations
    public void setFrameSize(float width,float height){

        // An unchanged size returns early and keeps the current zoom.
        if((frameWidth ==width)&&(frameHeight ==height)){
            return;
        }


        // The size is stored even when no item is attached.
        frameWidth=width;
        frameHeight=height;

        if (item==null){
            Log.e(LTAG, "setFrameSize() NG - null item");
            return;
        }
        // The item learns the size first; rebuilding the geometry then resets zoom to 1 and the
        // center to 0.
        item.onFrameSizeUpdate(frameWidth,frameHeight);

        synchronized(ITEMINFO_LOCK){
            initDisplayImageGeometry();
        }
    }

    /**
     * Stores the frame offset under the lock, then moves the scene node if it exists and has a
     * valid id.
     */
    public void setPosition(float x,float y,float z){

        synchronized(ITEMINFO_LOCK){
            positionX=x;
            positionY=y;
            positionZ=z;
        }
        if (sceneNode!=null){
            if (sceneNode.getNodeId()!=0){
                sceneNode.setPosition(positionX,positionY,positionZ);
            }
        }
    }

    public float getPositionX() {
        return positionX;
    }

    /**
     * An unfinished pan is ended first, so listeners see a matching end. The method then records,
     * from freshly computed boundaries, which borders the image center touches; outside zoom mode
     * all four boundaries are 0, so a centered image counts as touching every border.
     */
    public void panBegin() {
        if (onPanning) panEnd();
        onPanning=true;
        isMoveFrame = false;
        panStartOnLeftBorder=false;
        panStartOnRightBorder=false;
        panStartOnTopBorder = false;
        panStartOnBottomBorder = false;
        synchronized (ITEMINFO_LOCK) {
            calculateDisplayImageCenterBoundary();
            if (displayImageCenterX==_displayImageCenterLeftBoundary) panStartOnLeftBorder=true;
            if (displayImageCenterX==_displayImageCenterRightBoundary) panStartOnRightBorder=true;
            if (displayImageCenterY==_displayImageCenterTopBoundary) panStartOnTopBorder=true;
            if (displayImageCenterY==_displayImageCenterBottomBoundary) panStartOnBottomBorder=true;
        }

        if (imagePanAndZoomListener!=null){
            imagePanAndZoomListener.onPanBeginIRT();
        }
    }

    /**
     * Fling step for X: moves the center by dx, limited to the room left before the right boundary
     * (dx >= 0) or the left boundary (dx < 0). It does not depend on onPanning. Example: center
     * 700, right boundary 810 and dx 300 move the center by 110, to 810.
     */
    public void moveImageByX(float dx){
        float realdx_X=0.f;
        calculateDisplayImageCenterBoundary();
        if (dx>=0) {
            realdx_X = _displayImageCenterRightBoundary - displayImageCenterX;
            if (realdx_X > dx) {
                realdx_X = dx;
            } else if (realdx_X == 0) {
                realdx_X = 0;
            }
        }
        if (dx<0) {
            realdx_X = _displayImageCenterLeftBoundary - displayImageCenterX;
            if (realdx_X < dx) {
                realdx_X = dx;
            } else if (realdx_X == 0) {
                realdx_X = 0;
            }
        }

        // The final clamp also pulls back a center that was already outside the boundaries, for
        // example after a doZoom without rollback.
        synchronized (ITEMINFO_LOCK) {
            displayImageCenterX += realdx_X;
            if (displayImageCenterX<_displayImageCenterLeftBoundary){
                displayImageCenterX=_displayImageCenterLeftBoundary;
            }else if(displayImageCenterX>_displayImageCenterRightBoundary){
                displayImageCenterX=_displayImageCenterRightBoundary;
            }
        }
        if(item !=null){
            item.onImageGeometryUpdate(displayImageWidth,displayImageHeight,displayImageCenterX,displayImageCenterY,false);
        }else {
            Log.e(LTAG, "[HTCAlbum][FullScreenViewItemFrame][moveImageByX]this.item is null");
        }
    }

    /**
     * Same as moveImageByX for the Y axis; a positive dy heads toward the top boundary because Y
     * points up.
     */
    public void moveImageByY(float dy){
        float realdx_Y=0.f;
        calculateDisplayImageCenterBoundary();
        if (dy>=0) {
            realdx_Y = _displayImageCenterTopBoundary - displayImageCenterY;
            if (realdx_Y > dy) {
                realdx_Y = dy;
            } else if (realdx_Y == 0) {
                realdx_Y = 0;
            }
        }
        if (dy<0) {
            realdx_Y = _displayImageCenterBottomBoundary - displayImageCenterY;
            if (realdx_Y < dy) {
                realdx_Y = dy;
            } else if (realdx_Y == 0) {
                realdx_Y = 0;
            }
        }

        synchronized (ITEMINFO_LOCK) {
            displayImageCenterY += realdx_Y;
            if (displayImageCenterY>_displayImageCenterTopBoundary){
                displayImageCenterY=_displayImageCenterTopBoundary;
            }else if(displayImageCenterY<_displayImageCenterBottomBoundary){
                displayImageCenterY=_displayImageCenterBottomBoundary;
            }
        }
        if(item !=null){
            item.onImageGeometryUpdate(displayImageWidth,displayImageHeight,displayImageCenterX,displayImageCenterY,false);
        }else {
            Log.e(LTAG, "[HTCAlbum][FullScreenViewItemFrame][moveImageByY]this.item is null");
        }
    }

    /**
     * Moves the image center by at most the room left on that side and returns how much of dx the
     * caller should treat as handled. With enough room it moves and returns dx; with some but too
     * little room it moves by the room and still returns dx. With no room it returns 0 and sets
     * isMoveFrame if the pan began on that border, else it returns dx. Returns 0 without an active
     * pan or for dx 0.
     */
    public float panX(float dx){//return panned dx, used for 2 finger & drag move action(only for one finger)

        if (!onPanning) return 0;

        float realdx_X=0;
        float dx_return=0;
        calculateDisplayImageCenterBoundary();

        if (dx>0) {
            realdx_X = _displayImageCenterRightBoundary - displayImageCenterX;
            if (realdx_X > dx) {
                realdx_X = dx;
                dx_return = dx;
                // Once isMoveFrame is set for a pan that began on the left border, a rightward
                // drag first pays off a negative positionX: with positionX -100, dx 150 moves the
                // image 50 and returns 50, while dx 60 moves the image 0 and returns 0.
                if (panStartOnLeftBorder) {
                    if (isMoveFrame) {
                        if((getPositionX()+dx)>=0){
                            realdx_X = dx+getPositionX();
                            dx_return = dx+getPositionX();
                        }else{
                            realdx_X = 0;
                            dx_return = 0;
                        }
                    }
                }
            } else if (realdx_X == 0) {
                realdx_X = 0;
                if (panStartOnRightBorder) {
                    dx_return = 0;
                    isMoveFrame=true;
                }else{
                    dx_return = dx;
                }
            }else{
                dx_return = dx;
            }

        }

        // Mirror of the dx > 0 branch for leftward drags toward the left boundary; here a positive
        // positionX is paid off first.
        if (dx<0) {

            realdx_X = _displayImageCenterLeftBoundary - displayImageCenterX;
            if (realdx_X < dx) {
                realdx_X = dx;
                dx_return = dx;
                if (panStartOnRightBorder) {
                    if (isMoveFrame) {
                        if((getPositionX()+dx)<=0){
                            realdx_X = dx+getPositionX();
                            dx_return = dx+getPositionX();
                        }else{
                            realdx_X = 0;
                            dx_return = 0;
                        }
                    }
                }
            } else if (realdx_X == 0) {
                realdx_X = 0;
                if (panStartOnLeftBorder) {
                    dx_return = 0;
                    isMoveFrame=true;
                }else{
                    dx_return = dx;
                }
            }else{
                dx_return = dx;
            }
        }

        synchronized (ITEMINFO_LOCK) {
            displayImageCenterX += realdx_X;
            if (displayImageCenterX<_displayImageCenterLeftBoundary){
                displayImageCenterX=_displayImageCenterLeftBoundary;
            }else if(displayImageCenterX>_displayImageCenterRightBoundary){
                displayImageCenterX=_displayImageCenterRightBoundary;
            }
        }
        if(item !=null){
            item.onImageGeometryUpdate(displayImageWidth,displayImageHeight,displayImageCenterX,displayImageCenterY,false);
        }
        return dx_return;
    }

    /**
     * Vertical counterpart of panX without the frame-offset handling: a blocked drag returns 0
     * only if the pan began on that border, otherwise the full dy. A positive dy heads for the top
     * boundary.
     */
    public float panY(float dy){ //return panned dy, used for 2 finger & drag move action(only for one finger)
        if (!onPanning) return 0;
        float realdx_Y=0;
        float dy_return=0;
        calculateDisplayImageCenterBoundary();
        if (dy>=0) {
            realdx_Y = _displayImageCenterTopBoundary - displayImageCenterY;
            if (realdx_Y > dy) {
                realdx_Y = dy;
                dy_return = dy;
            } else if (realdx_Y == 0) {
                realdx_Y = 0;
                if (panStartOnTopBorder) dy_return = 0;
                else dy_return = dy;
            }else{
                dy_return = dy;
            }
        }
        if (dy<0) {
            realdx_Y = _displayImageCenterBottomBoundary - displayImageCenterY;
            if (realdx_Y < dy) {
                realdx_Y = dy;
                dy_return = dy;
            } else if (realdx_Y == 0) {
                realdx_Y = 0;
                if (panStartOnBottomBorder) dy_return = 0;
                else dy_return = dy;
            }else{
                dy_return = dy;
            }
        }

        synchronized (ITEMINFO_LOCK) {
            displayImageCenterY += realdx_Y;
            if (displayImageCenterY>_displayImageCenterTopBoundary){
                displayImageCenterY=_displayImageCenterTopBoundary;
            }else if(displayImageCenterY<_displayImageCenterBottomBoundary){
                displayImageCenterY=_displayImageCenterBottomBoundary;
            }
        }
        if(item !=null){
            item.onImageGeometryUpdate(displayImageWidth,displayImageHeight,displayImageCenterX,displayImageCenterY,false);
        }
        return dy_return;
    }

    /**
     * Ignored without an active pan. Sends onPanEndIRT, clears the pan flags and pushes the final
     * geometry flagged true; the updates during the pan pass false.
     */
    public void panEnd(){


        if(!onPanning)return;

        if (imagePanAndZoomListener!=null){
            imagePanAndZoomListener.onPanEndIRT();
        }
        onPanning=false;
        isMoveFrame = false;
        if(item !=null){
            item.onImageGeometryUpdate(displayImageWidth,displayImageHeight,displayImageCenterX,displayImageCenterY,true);
        }
    }

    public void notifiedItemTextureReady(int index, Texture texture, int scalarQuality) {

        // A texture for an index other than the bound one is dropped.
        if (itemIndex!=index) {
            Log.e(LTAG, "notifiedItemTextureReady NG - index error "+itemIndex+" "+index);
            return;
        }
        if (item == null) {
            return;
        }
        // Deferred while a double-tap zoom animation is queued, found by the action codes that
        // onDoubleTap uses.
        if (renderThread.findActionInQueueIRT(this, "double_tap_zoom_in") != null
                || renderThread.findActionInQueueIRT(this, "double_tap_zoom_out") != null) {

            Log.e(LTAG, "[HTCAlbum][FullScreenViewItemFrame]notifiedItemTextureReady, NOT notified because double tap zooming in/out");
            return;
        }

        boolean textureReset=false;

        // textureReset is set when the texture exceeds the item's current width or height, for
        // example a 4000-wide texture for an item reporting 2000.
        if (texture!= null && texture.getHandler() != 0){
            int sourceImageDimensionWidth = texture.getWidth();
            int sourceImageDimensionHeight = texture.getHeight();

            if (( item.getWidth()<sourceImageDimensionWidth) || ( item.getHeight()<sourceImageDimensionHeight)) {
                textureReset=true;
            }
        }

        item.onImageTextureReady(texture,scalarQuality);

        // For DRM, playable or reset items the limits are recomputed. While zoomed, only the fit
        // size and zoom limits change and zoomFactor and center are kept; otherwise the image
        // snaps back to fit-to-screen.
        if (item.mIsDrm||item.mIsPlayable||textureReset){
            if (onZoomMode){
                // The fit size is computed before the limits, because the limits divide by it.
                calculateFitToScreenImageSize(getRotatedSourceImageWidth(), getRotatedSourceImageHeight());
                calculateMaxMinDClickZoomFactor(getRotatedSourceImageWidth(), getRotatedSourceImageHeight());
            }else{
                synchronized (ITEMINFO_LOCK) {
                    initDisplayImageGeometry();
                    onZoomMode=false;
                    onPanning=false;
                }
            }
        }
    }

    public void notifiedItemTextureExpired(int index){

        // Stale indexes and a missing item are ignored.
        if (itemIndex!=index){
            Log.e(LTAG, "notifiedItemTextureExpired NG - index error "+itemIndex+" "+index);
            return;
        }
        if (item==null){
            return;
        }
        item.onImageTextureExpired();
    }

    public boolean isItemZoomable(){

        // False while unbound (index -1) or without an item.
        return (itemIndex>=0) && (item != null) && item.isZoomable();
    }

    /**
     * Limit for over-zooming gestures: the upper bound is always maxZoomFactor times 1.25, and the
     * lower bound is minZoomFactor divided by 1.25 when toAllowAdjustExtra is true, else
     * minZoomFactor. With max 10 and min 1, 15 becomes 12.5, and 0.5 becomes 0.8 or 1.
     */
    public float adjustZoomFactorExtra(float factor,boolean toAllowAdjustExtra){ //to implement OVER ZOOM IN or OUT

        float fx=factor;
        if (fx>maxZoomFactor*EXTRA_ZOOM_IN_FACTOR) fx=maxZoomFactor*EXTRA_ZOOM_IN_FACTOR;
        if ( toAllowAdjustExtra ) {
            if (fx < minZoomFactor / EXTRA_ZOOM_OUT_FACTOR) {
                fx = minZoomFactor / EXTRA_ZOOM_OUT_FACTOR;
            }
        }else{
            if (fx<minZoomFactor) fx=minZoomFactor;
        }
        return fx;
    }

    public float adjustZoomFactor(float factor){     //实际操作中使用, for protect impact

        // Hard clamp to [minZoomFactor, maxZoomFactor] without the extra headroom.
        float fx=factor;
        if (fx>maxZoomFactor) fx=maxZoomFactor;
        if (fx<minZoomFactor) fx=minZoomFactor;
        return fx;
    }


    /**
     * Jumps straight back to zoom 1 and center 0 in a single doZoom step; doZoomEnd then leaves
     * zoom mode because the factor is exactly 1. Does nothing if the factor is already 1.
     */
    public void unzoom(){
        if (zoomFactor!=1.f){
            doZoomBegin();
            doZoom(1.f,0,0,false,true,0,0);
            doZoomEnd(false);
        }
    }


    /**
     * Copies index, frame offset, zoom and the image rectangle in viewport pixels in a single lock
     * hold, so the values belong to one state; the rectangle is truncated to ints. Returns false
     * for a null target or an unbound frame.
     */
    public boolean getItemInfo(FullFilmView.ItemInfo itemInfo){
        boolean rc=false;
        if (itemInfo==null){
            Log.e(LTAG, "getItemInfo() NG - null itemInfo");
            return rc;
        }
        if (itemIndex<0){
            Log.e(LTAG, "getItemInfo() NG - null itemIndex");
            return rc;
        }
        synchronized(ITEMINFO_LOCK){
            itemInfo.index=itemIndex;
            itemInfo.positionOffset=positionX;
            itemInfo.zoomFactor=zoomFactor;
            calculateDisplayImageLeftTopOnViewport();
            itemInfo.imageLeft=(int)_displayImageLeftOnViewport;
            itemInfo.imageTop=(int)_displayImageTopOnViewport;
            itemInfo.imageWidth=(int)displayImageWidth;
            itemInfo.imageHeight=(int)displayImageHeight;
            rc=true;
        }
        return rc;
    }

    /**
     * Always returns true, consuming the tap, whether or not a zoom starts. A zoomed image
     * animates back to zoom 1 and center 0; an unzoomed one animates to mDoubleTapZoomFactor
     * around the tapped point. The tap is rejected while the frame is offset or another double-tap
     * animation is queued.
     */
    public boolean onDoubleTap(MotionEvent event) {
        if (getPositionX()!=0){
            Log.i(LTAG, "Reject double click zoom due to frame position. " + getPositionX());
        }else if ((item!=null)&&(item.isZoomable())){

            if (renderThread.findActionInQueueIRT(this, "double_tap_zoom_in") != null
                    || renderThread.findActionInQueueIRT(this, "double_tap_zoom_out") != null) {
                Log.i(LTAG, "Reject double click zoom due to zooming.");
                return true;
            }

            FullScreenViewAnimation.ZoomAnimator za;
            if (zoomFactor != 1.f) {
                if (Constants.DEBUG) Log.i(LTAG, "double tap zoom out");
                za = new FullScreenViewAnimation.ZoomAnimator(this, "double_tap_zoom_out", this, zoomFactor, displayImageCenterX, displayImageCenterY, 1.f, 0f, 0f);
            } else {
                // Converts the tap from view pixels (origin top-left, Y down) to frame-centered
                // coordinates with Y up: in a 1080x1920 frame a tap at (810, 480) becomes (270,
                // 480).
                float tapX = -frameWidth / 2 + event.getX();
                float tapY = frameHeight / 2 - event.getY();
                float new_zoom = mDoubleTapZoomFactor;

                if (new_zoom > maxZoomFactor)
                    new_zoom = maxZoomFactor;
                // A target of 1 or less falls back to maxZoomFactor; if that is also 1, the image
                // cannot zoom and the tap is consumed with no animation.
                if (new_zoom <= 1.f)
                    new_zoom = maxZoomFactor;
                if (1.f != new_zoom) {
                    // The new center puts the tapped point at the frame center: with fit width
                    // 1080, zoom 2.5 and tapX 270, the tap lies a quarter of the width from the
                    // center, so the center becomes -2700*270/1080 = -675, inside the left
                    // boundary (1080-2700)/2 = -810.
                    float imageWidth_afterZoom = new_zoom * fitToScreenImageWidth;
                    float imageHeight_afterZoom = new_zoom * fitToScreenImageHeight;
                    float zoomedImageCenterX = -imageWidth_afterZoom * tapX / displayImageWidth;
                    float zoomedImageCenterY = -imageHeight_afterZoom * tapY / displayImageHeight;

                    calculateDisplayImageCenterBoundary(imageWidth_afterZoom, imageHeight_afterZoom); //calculate the MAX-Image-Center-Boundary in Viewport System of this ItemFrame after zooming
                    // The target is clamped so the animation ends on a valid center; a tap near an
                    // edge therefore zooms toward that edge instead of centering the tapped point.
                    float fx = zoomedImageCenterX;
                    float fy = zoomedImageCenterY;
                    if (fx < _displayImageCenterLeftBoundary) {
                        fx = _displayImageCenterLeftBoundary;
                    } else if (fx > _displayImageCenterRightBoundary) {
                        fx = _displayImageCenterRightBoundary;
                    }
                    if (fy < _displayImageCenterBottomBoundary) fy = _displayImageCenterBottomBoundary;
                    else if (fy > _displayImageCenterTopBoundary) fy = _displayImageCenterTopBoundary;
                    if (Constants.DEBUG)
                        Log.i(LTAG, "double tap zoom in");
                    za = new FullScreenViewAnimation.ZoomAnimator(this, "double_tap_zoom_in", this, zoomFactor, displayImageCenterX, displayImageCenterY, new_zoom, fx, fy);
                } else {
                    return true;
                }
            }
            // onDoubleTap and notifiedItemTextureReady look up the queued animator by these code
            // names.
            renderThread.pushActionIRT(za);
        }else{
            Log.i(LTAG, "Reject double click zoom due to null item or item not zoomable.");
        }
        return true;
    }

    /**
     * Swaps source width and height for 90 and 270 degrees; any other angle logs and returns 0,
     * which sends the fit and zoom calculations down their zero-size path.
     */
    private int getRotatedSourceImageWidth() {
        int degrees = 0;
        int rotatedSourceImageWidth = 0;
        if (item == null) {
            Log.e(LTAG, "getRotatedSourceImageWidth() NG - null item");
            return rotatedSourceImageWidth;
        }
        degrees = item.getImageRotateDegrees();
        switch (degrees) {
            case 0:
            case 180:
                rotatedSourceImageWidth = item.getSourceImageWidth();
                break;
            case 90:
            case 270:
                rotatedSourceImageWidth = item.getSourceImageHeight();
                break;
            default:
                Log.e(LTAG, "getRotatedSourceImageWidth() NG - error degrees");
                break;
        }
        return rotatedSourceImageWidth;
    }

    private int getRotatedSourceImageHeight() {
        int degrees = 0;
        int rotatedSourceImageHeight = 0;
        if (item == null) {
            Log.e(LTAG, "getRotatedSourceImageHeight() NG - null item");
            return rotatedSourceImageHeight;
        }
        degrees = item.getImageRotateDegrees();
        switch (degrees) {
            case 0:
            case 180:
                rotatedSourceImageHeight = item.getSourceImageHeight();
                break;
            case 90:
            case 270:
                rotatedSourceImageHeight = item.getSourceImageWidth();
                break;
            default:
                Log.e(LTAG, "getRotatedSourceImageHeight() NG - error degrees");
                break;
        }
        return rotatedSourceImageHeight;
    }

    /**
     * Aspect fit into the frame by comparing height/width ratios; a relatively taller image fills
     * the frame height. Example: 2000x1000 in a 1080x1920 frame has ratio 0.5, below 1.78, so it
     * becomes 1080x540. Any zero dimension zeroes the fit size and returns false.
     */
    private boolean calculateFitToScreenImageSize(float sourceImageWidth,float sourceImageHeight){      //设置了当前图片Size field!!
        boolean rc=false;

        if (frameWidth==0||frameHeight==0||sourceImageWidth==0||sourceImageHeight==0){
            Log.e(LTAG, "calculateInitDisplayImageSize() NG - zero value");
            fitToScreenImageWidth=0;
            fitToScreenImageHeight=0;
            return rc;
        }
        // DRM-locked images ignore the frame size and take twice their source size.
        if (item != null && item.mIsDrm && item.isDrmLocked()) {
            fitToScreenImageWidth = sourceImageWidth * ENLARGE_FACTOR_FOR_DRM_LOCKED_IMAGE;
            fitToScreenImageHeight = sourceImageHeight * ENLARGE_FACTOR_FOR_DRM_LOCKED_IMAGE;
        }else {

            float dr = sourceImageHeight / sourceImageWidth;
            float dr2 = frameHeight / frameWidth;

            if (dr >= dr2) {
                fitToScreenImageHeight = frameHeight;
                fitToScreenImageWidth = fitToScreenImageHeight / dr;
            } else {
                fitToScreenImageWidth = frameWidth;
                fitToScreenImageHeight = dr * fitToScreenImageWidth;
            }
        }
        rc=true;

        return rc;
    }

    //calculate Max/Min zoom factor against original image's size in the case of non-pich cases(double tap, extra zooming)
    //Input is the size after BITMAP' rotating
    public boolean calculateMaxMinDClickZoomFactor(float sourceImageWidth,float sourceImageHeight){

        // Needs fitToScreenImageWidth/Height for the same rotated size, since both limits divide
        // by them. maxZoomFactor is the larger of MAX_ZOOM_FACTOR_AGAINST_ORIGINAL_SIZE times the
        // long side's source-to-fit ratio and ten times the frame's short side over the fitted
        // long side; for 2000x1000 fitted to 1080x540 in a 1080x1920 frame the second term is
        // 1080*10/1080 = 10.
        boolean rc=false;

        if (frameWidth==0||frameHeight==0||sourceImageWidth==0||sourceImageHeight==0){
            Log.e(LTAG, "calculateMaxMinZoomFactor() NG - zero value");
            maxZoomFactor=1.f;
            minZoomFactor=1.f;
            return rc;
        }

        minZoomFactor=1.f;

        float short_side=frameWidth;

        if (frameHeight>=frameWidth){
            short_side=frameWidth;
        }else{
            short_side=frameHeight;
        }

        // Reset to the 2.5 default on each call, before the special cases below.
        mDoubleTapZoomFactor = DOUBLE_TAP_CONSTANT_ZOOM_FACTOR;

        if (sourceImageWidth>=sourceImageHeight) {

            maxZoomFactor= Math.max(MAX_ZOOM_FACTOR_AGAINST_ORIGINAL_SIZE*sourceImageWidth/fitToScreenImageWidth,short_side*MAX_ZOOM_FACTOR_AGAINST_FIT_TO_SCREEN_SIZE/fitToScreenImageWidth);

            // Needs a short side over 250 and a long side over four times the short side:
            // 5000x1000 fits as 1080x216 in a 1080x1920 frame, giving 1920/216, about 8.9, which
            // then stays below a maxZoomFactor of at least 10.
            if (sourceImageHeight>250) {
                // very wide image: double tap fills the frame height
                if ((sourceImageWidth>(sourceImageHeight*4.0f))){
                    mDoubleTapZoomFactor = frameHeight / fitToScreenImageHeight;
                }
            }
        }else{
            maxZoomFactor= Math.max(MAX_ZOOM_FACTOR_AGAINST_ORIGINAL_SIZE*sourceImageHeight/fitToScreenImageHeight,short_side*MAX_ZOOM_FACTOR_AGAINST_FIT_TO_SCREEN_SIZE/fitToScreenImageHeight);
            if (sourceImageWidth>250) {
                // very tall image: double tap fills the frame width
                if ((sourceImageHeight>(sourceImageWidth*4.0f))){
                    mDoubleTapZoomFactor=frameWidth/fitToScreenImageWidth;
                }
            }
        }

        // The clamps below keep maxZoomFactor >= 1 and 1 <= mDoubleTapZoomFactor <= maxZoomFactor;
        // on success minZoomFactor is always 1.
        if (maxZoomFactor<1) {
            maxZoomFactor = 1.f;
        }

        if (mDoubleTapZoomFactor<1) {
            mDoubleTapZoomFactor = 1.f;
        }

        if (mDoubleTapZoomFactor > maxZoomFactor) {
            mDoubleTapZoomFactor = maxZoomFactor;
        }

        rc=true;
        return rc;
    }

    private void initDisplayImageGeometry(){
        initDisplayImageGeometry(true);
    }

    private void initDisplayImageGeometry(boolean needGeometryUpdate){   //用于初始化(fitscreen情况 或者更新 旋转 情况)
        // The fit size must come before the zoom limits, which divide by it.
        calculateFitToScreenImageSize(getRotatedSourceImageWidth(),getRotatedSourceImageHeight());// calculate rotate src bitmap size
        calculateMaxMinDClickZoomFactor(getRotatedSourceImageWidth(), getRotatedSourceImageHeight());

        // Zoom returns to 1 and the center to 0 without touching onZoomMode; callers such as
        // bindItem clear that flag themselves.
        zoomFactor=1.f;
        displayImageWidth=fitToScreenImageWidth*zoomFactor;
        displayImageHeight=fitToScreenImageHeight*zoomFactor;
        displayImageCenterX=0.f;
        displayImageCenterY=0.f;
        if (needGeometryUpdate) {
            if (item != null) {
                item.onImageGeometryUpdate(displayImageWidth, displayImageHeight, 0, 0);   //更新matrix, 可以认为该操作是ItemFrame级别
            }
        }
    }

    /**
     * Converts the centered, Y-up image center into the top-left corner in viewport pixels: with
     * frame 1080x1920, image 2700x1350, center (-675, 0) and no offset, left is -675+540-1350 =
     * -1485 and top is 960-675 = 285.
     */
    private void calculateDisplayImageLeftTopOnViewport(){
        _displayImageLeftOnViewport=positionX+displayImageCenterX+frameWidth/2-displayImageWidth/2;
        _displayImageTopOnViewport=-(positionY+displayImageCenterY)+frameHeight/2-displayImageHeight/2;
    }

    /**
     * The corner is computed under the lock, but the size and zoom are read after the lock is
     * released; the rectangle is reported as ints.
     */
    void sendInfoToImagePanAndZoomListener(){

        if(imagePanAndZoomListener!=null){
            synchronized (ITEMINFO_LOCK) {
                calculateDisplayImageLeftTopOnViewport();
            }
            imagePanAndZoomListener.onImageBoundsUpdateIRT(itemIndex,(int)_displayImageLeftOnViewport,(int)_displayImageTopOnViewport,(int)displayImageWidth,(int)displayImageHeight,getZoomFactor());
        }
    }

    /**
     * Outside zoom mode every boundary is 0. In zoom mode an axis gets room only when the
     * displayed image is larger than the frame on that axis: width 2700 in a 1080 frame allows X
     * from -810 to 810.
     */
    private void calculateDisplayImageCenterBoundary(){
        if(!onZoomMode) {       //非zoommode，不允许任何plane方向的移动
            _displayImageCenterLeftBoundary=0;
            _displayImageCenterTopBoundary=0;
            _displayImageCenterRightBoundary=0;
            _displayImageCenterBottomBoundary=0;
        }else {
            if (displayImageWidth<=frameWidth){//zoom状态下，但depeict尺度上x没有撑满，所以内移不能越过中心
                _displayImageCenterLeftBoundary=0;
                _displayImageCenterRightBoundary=0;
            }
            else{
                _displayImageCenterLeftBoundary = (frameWidth - displayImageWidth)/2;    //=-(displayImageWidth/2-frameWidth/2);  最小x
                _displayImageCenterRightBoundary=-_displayImageCenterLeftBoundary;  //=(displayImageWidth/2-frameWidth/2)   最大x
            }

            if(displayImageHeight<=frameHeight){//depeict尺度上撑不满y
                _displayImageCenterTopBoundary=0;
                _displayImageCenterBottomBoundary=0;
            }
            else{
                _displayImageCenterTopBoundary = (displayImageHeight - frameHeight)/2;
                _displayImageCenterBottomBoundary=-_displayImageCenterTopBoundary;
            }
        }

    }

    /**
     * Same bounds for a given size, regardless of onZoomMode; onDoubleTap uses this for the size
     * it is about to zoom to.
     */
    private void calculateDisplayImageCenterBoundary(float displayImageWidth,float displayImageHeight){
        if (displayImageWidth<=frameWidth){
            _displayImageCenterLeftBoundary=0;
            _displayImageCenterRightBoundary=0;
        }
        else{
            _displayImageCenterLeftBoundary=(frameWidth-displayImageWidth)/2;
            _displayImageCenterRightBoundary=-_displayImageCenterLeftBoundary;
        }
        if(displayImageHeight<=frameHeight){
            _displayImageCenterTopBoundary=0;
            _displayImageCenterBottomBoundary=0;
        }
        else{
            _displayImageCenterTopBoundary=(displayImageHeight-frameHeight)/2;
            _displayImageCenterBottomBoundary=-_displayImageCenterTopBoundary;
        }
    }

     //Calculate the image's relative x on viewport point according to its center position and its width after all possible scaling factors
    float calculateImageRXOnViewportPoint(float xOnViewportPoint){
        // Fraction of the image width from its center to the point: point 270 with center 0 and
        // width 1080 gives 0.25.
        return (xOnViewportPoint-displayImageCenterX)/displayImageWidth;
    }

    /**
     * Y counterpart, using the Y-up convention of displayImageCenterY.
     */
    float calculateImageRYOnViewportPoint(float yOnViewportPoint){
        return (yOnViewportPoint-displayImageCenterY)/displayImageHeight;
    }

    void doZoomBegin(){
        doZoomBegin(false,false);
    }

        //pass in isRecover for Recover to normal zoom status, e.g. use the smaller texture.

    void doZoomBegin(boolean mDoubleTapZooming,boolean isRecover){
        // Zoom mode is switched on at the first step, so the center boundaries open while the
        // gesture runs.
        onZoomMode=true;

        if (mMainScene!=null){
            mMainScene.onChildFrameZoomBegin(zoomFactor);
        }

        if(imagePanAndZoomListener !=null){
            imagePanAndZoomListener.onZoomBeginIRT(isRecover);
        }

        // Only double-tap style zooms report a double-tap begin to the scene, while doZoomEnd
        // reports the double-tap end on every zoom.
        if (mDoubleTapZooming){
            if (mMainScene!=null){
                mMainScene.onDoubleTapZoomBeginIRT();
            }
        }

    }

    void doZoom(float factor,float offsetx,float offsety,boolean isPinchZooming,boolean rollback,int step,int totalstep){

        doZoom(factor, offsetx, offsety, isPinchZooming, rollback,false,step,totalstep);
    }

        //@param factor:all combined factors for zooming, not only the passed in param
        //@rollback: pull the image center back inside its boundary, step by step
        //@isReset: used for recover the status to almost normal status when doing double-tap-out or over zoom out recovering

    void doZoom(float factor,float offsetx,float offsety,boolean isPinchZooming,boolean rollback,boolean isReset, int step, int totalstep){

        // Sets zoomFactor and the center directly from the arguments, so callers pass the absolute
        // factor, not a delta. With rollback, an out-of-bounds center moves step/totalstep of the
        // way back to the boundary and snaps onto it on the last step; step == totalstep == 0
        // snaps at once without dividing by zero.
        synchronized (ITEMINFO_LOCK) {

            if (item==null){
                Log.e(LTAG, "[HTCAlbum][FullScreenViewItemFrame][doZoom2]item is null");
                return;
            }
            zoomFactor = factor;

            if (mMainScene!=null){
                mMainScene.onChildFrameZooming(zoomFactor);
            }

            displayImageWidth=fitToScreenImageWidth*zoomFactor;  //这里算一次fitscreen大小x缩放
            displayImageHeight=fitToScreenImageHeight*zoomFactor;
            displayImageCenterX=offsetx;
            displayImageCenterY=offsety;

            if (rollback) {
                calculateDisplayImageCenterBoundary();
                if (displayImageCenterX < _displayImageCenterLeftBoundary) {
                    if (step == totalstep) {
                        displayImageCenterX = _displayImageCenterLeftBoundary;
                    } else {
                        // For example, center -1000, left boundary -810 and step 1 of 4 give -1000
                        // + 190*1/4 = -952.5.
                        displayImageCenterX += (_displayImageCenterLeftBoundary - displayImageCenterX) * step / totalstep;
                    }
                } else if (displayImageCenterX > _displayImageCenterRightBoundary) {
                    if (step == totalstep) {
                        displayImageCenterX = _displayImageCenterRightBoundary;
                    } else {
                        displayImageCenterX += (_displayImageCenterRightBoundary - displayImageCenterX) * step / totalstep;
                    }
                }
                if (displayImageCenterY < _displayImageCenterBottomBoundary) {
                    if (step == totalstep) {
                        displayImageCenterY = _displayImageCenterBottomBoundary;
                    } else {
                        displayImageCenterY += (_displayImageCenterBottomBoundary - displayImageCenterY) * step / totalstep;
                    }
                } else if (displayImageCenterY > _displayImageCenterTopBoundary) {
                    if (step == totalstep) {
                        displayImageCenterY = _displayImageCenterTopBoundary;
                    } else {
                        displayImageCenterY += (_displayImageCenterTopBoundary - displayImageCenterY) * step / totalstep;
                    }
                }
            }

        }

        if(item !=null){
            item.onImageGeometryUpdate(displayImageWidth,displayImageHeight,displayImageCenterX,displayImageCenterY,false);
        }

        // Texture quality: an animated GIF texture takes priority. Otherwise pinch zooms use level
        // 2 above factor 1 and, at or below 1, level 2 only on full HD or higher screens; other
        // zooms use level 2 on full HD or higher screens or when resetting to a factor above 1,
        // and level 1 otherwise.
        if (item instanceof GalleryFullScreenViewItem) {
            boolean setBackupTexture = false;
            if (item.isGifPlayable()){
                setBackupTexture = item.setTextureUseAnimationGifTexture();
            }
            if (!setBackupTexture){
                if (isPinchZooming) {
                    if (zoomFactor <= 1f) {
                        if (LayoutConstants.isFULLHDOrHigher(mContext)) {
                            item.setTextureUseMaxQualityAs(2);
                        } else {
                            item.setTextureUseMaxQualityAs(1);
                        }
                    } else {
                        item.setTextureUseMaxQualityAs(2);
                    }
                } else {
                    if (LayoutConstants.isFULLHDOrHigher(mContext)) {
                        item.setTextureUseMaxQualityAs(2);
                    } else if (isReset && zoomFactor > 1f) {
                        item.setTextureUseMaxQualityAs(2);
                    } else {
                        item.setTextureUseMaxQualityAs(1);
                    }
                }
            }
        }
    }

    /**
     * Reports the end to the scene and the listener, then derives zoom mode solely from whether
     * zoomFactor is exactly 1. It picks texture level 2 while zoomed (or on full HD screens at 1)
     * and pushes the final geometry flagged true.
     */
    void doZoomEnd(boolean isRecover){

        if (mMainScene!=null){
            mMainScene.onChildFrameZoomEnd(zoomFactor);
            mMainScene.onDoubleTapZoomEndIRT();
        }

        if (imagePanAndZoomListener!=null){
            imagePanAndZoomListener.onZoomEndIRT(isRecover);
        }

        if (zoomFactor==1.f)
            onZoomMode=false;
        else
            onZoomMode=true;
        if (item instanceof GalleryFullScreenViewItem) {
            boolean setBackupTexture = false;
            if (item.isGifPlayable()){
                setBackupTexture = item.setTextureUseAnimationGifTexture();
            }
            if (!setBackupTexture){
                if (!onZoomMode) {
                    if (LayoutConstants.isFULLHDOrHigher(mContext)) {
                        item.setTextureUseMaxQualityAs(2);
                    } else {
                        item.setTextureUseMaxQualityAs(1);
                    }
                } else {
                    item.setTextureUseMaxQualityAs(2);
                }
            }
        }
        if (item !=null){
            item.onImageGeometryUpdate(displayImageWidth,displayImageHeight,displayImageCenterX,displayImageCenterY,true);
        }

    }

    //@param mINowZoom: Current Zoom operation * zoom factor;
    //@param offsetX: the image center position in ViewPort System
    //@param offsetY: Ditto

    void doZoomInOneStep(float mINowZoom,float offsetX,float offsetY){

        // A factor of exactly 1 skips the whole sequence; any other runs a full begin, zoom and
        // end as a recover, with isReset true and no rollback, so the given center is used as is.
        if (mINowZoom!=1.f){
            doZoomBegin(true,true);
            doZoom(mINowZoom,offsetX,offsetY,false,false,true,0,0);
            doZoomEnd(true);
        }
    }

    public void onTileTextureReadyIRT(TileDecodeItem tiles){
        // Forwarded only when an item is attached.
        if(item!=null){
            item.onTileTextureReadyIRT(tiles);
        }
    }

    public void clearAnimationGifResources() {
        if (item != null){

            item.clearAnimationGifResources();
        }
    }
    public void purgeTileTexturesAndShadowTiles(){
        if (item!=null){

            item.purgeTileTextures();
            item.purgeShadowTiles();
        }
    }

    public void purgeShadowTiles(){
        if (item != null)
            item.purgeShadowTiles();
    }

    public int getItemFakeRotateDegrees(){
        // 0 when no item is attached.
        return item!=null?item.getFakeRotateDegrees():0;
    }

    //needGeometryUpdate: parameter is for invisible item's left/top value setting,
    //such that in case there is cross-rotate item, we can do correct df after first left/top value set
    public void onFakeRotateClockwiseIRT(int degrees,boolean needGeometryUpdate){
        // Applies the extra rotation, then recomputes the fit size and limits for the swapped
        // dimensions and resets zoom to 1; needGeometryUpdate false leaves the item's matrix
        // untouched.
        if(item!=null){
            item.setFakeRotateClockwise(degrees);
            initDisplayImageGeometry(needGeometryUpdate);
        }
    }

    //Recover the item status after fake rotation
    public void onResetFakeRotateIRT(){
        // getItemFakeRotateDegrees returns 0 without an item, so item is set whenever the body
        // runs.
        if(getItemFakeRotateDegrees()!=0){
            item.resetFakeRotate();
            initDisplayImageGeometry();
        }
    }
}
