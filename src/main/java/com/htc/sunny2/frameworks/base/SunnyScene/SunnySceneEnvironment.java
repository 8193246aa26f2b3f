/*
 * Hosts scenes as child SView nodes on a surface view and routes root key, touch, focus-change and
 * touch-scroll events to the foreground scene that the display control reports. Once
 * setSceneDisplayControl has been called with a non-null control, each event goes to the
 * foreground scene's main view instead of the superclass handler. While the control is unset, key,
 * focus and scroll events fall back to the superclass, and touch dispatch returns false. The
 * surface callbacks keep a destroyed-surface flag that setWillNotDraw checks.
 */
package com.htc.sunny2.frameworks.base.SunnyScene;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Sunny;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.SceneNode;
import com.htc.sunny2.SunnyContext;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyEnvironmentAccess;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.view.SSurfaceView;
import com.htc.sunny2.view.SView;

/**
 * The SunnySceneEnvironment class is a kind of stage that scenes gather on.
 * <br>This  class allows Scene Developer  to add / remove scene, enable / disable touch event, or get 3D SunnyContext which has been surface created.
 */
public class SunnySceneEnvironment extends SSurfaceView implements ISunnyEnvironmentAccess {
    private final String LOG_TAG = "SunnySceneEnvironment";
    private boolean mEnable2Pane = false;
    private boolean mIsPaneRight = false;
    /**
     * While null, render-order refresh does nothing, isHandleKeyEventAndShowControlBarIHT returns
     * false and touch dispatch returns false.
     */
    protected ISceneDisplayControl mSceneDisplayControl = null;
    
    //Note. setWillNotDraw calls are ignored while the surface is destroyed
	private boolean mWorkaroundSurfaceDestroyed = false;
    @Override
    public void setWillNotDraw(boolean willNotDraw) {
		// The flag is set in surfaceDestroyed and cleared in surfaceCreated, so a call made
		// between those two is dropped, not deferred, and has to be repeated after the surface
		// comes back.
		if(!mWorkaroundSurfaceDestroyed){
			super.setWillNotDraw(willNotDraw);
		}
    }
    
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Cleared before calling super, so any setWillNotDraw reached from the superclass's
		// creation path takes effect.
		mWorkaroundSurfaceDestroyed = false;
		super.surfaceCreated(holder);
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(LOG_TAG, "[HTCAlbum][SunnySceneEnvironment][surfaceChanged]" + "ori=" + getContext().getResources().getConfiguration().orientation + ", w=" + width + ", h=" + height);
		super.surfaceChanged(holder, format, width, height);
	}
    
    @Override 
    public void surfaceDestroyed(SurfaceHolder holder){
		// Set before calling super, so setWillNotDraw calls made during teardown are already
		// ignored.
		mWorkaroundSurfaceDestroyed = true;
		super.surfaceDestroyed(holder);
    }

    public void setSceneDisplayControl( ISceneDisplayControl sdc ) {
        mSceneDisplayControl = sdc;
    }

    public SunnySceneEnvironment(Context context) {
        super(context);
    }

	@Override
    public SunnyContext sunnyContext() {

		return getSunnyContext();
    }

    @Override
    public ViewGroup sunnyHost() {
        // Both sunnyHost and controlView return null in this environment, so callers of the access
        // interface must handle a missing host and control view.
        return null;
    }

    @Override
    public ViewGroup controlView() {
        return null;
    }

    /**
     * Add a scene to environment. (Z order will be above to previous added scene)
     * <br> Be careful! An invalid scene may lead to cause application crash.
     *
     * @param i The scene to be added.
     */
    public void putToStage(ISunnyScene i) {
    	// A scene whose main view is not an SView is silently ignored, both here and in
    	// removeFromStage.
    	if(i.getMainView() instanceof SView ){
    		if(Constants.DEBUG){
    			Log.d(LOG_TAG, "[HTCAlbum]" + "[SunnySceneEnvironment]" + "[putToStage]: " + i.sceneIdentity());
    		}

    		SView sn = (SView)i.getMainView();
    		addView(sn);
    	}
    }

    public void removeFromStage(ISunnyScene i) {
    	if(i.getMainView() instanceof SView ){
    		if(Constants.DEBUG){
    			Log.d(LOG_TAG, "[HTCAlbum]" + "[SunnySceneEnvironment]" + "[removeFromStage]: " + i.sceneIdentity());
    		}

    	    SView sn = (SView)i.getMainView();
    	    removeViewAndReleaseSceneNode(sn);
    	}
    }

    /**
     * Enable / disable touch event.
     * <br>Scene Developer can use this API to restrict touch event to environment during specific period
     *
     * @param bEnable whether enable touch event on environment
     */
    public void enableSunnyEnvTouchEvent( boolean bEnable ){
    	setTouchEnable( bEnable );
    }

	/**
	 * Works on the scene passed in, not the foreground scene; the cast throws ClassCastException
	 * for any object that is not an ISunnyScene, and only a SceneNode main view gets the scene's
	 * environment render order.
	 */
	protected void onRefreshRootRenderOrder(Object sceneObject) {
    	if(mSceneDisplayControl!=null){
	    	ISunnyScene fgSceneObject = ((ISunnyScene)sceneObject);
	        if(null != fgSceneObject){
	            Object iP = fgSceneObject.getMainView();
	            if(iP instanceof SceneNode){
	                SceneNode s = ((SceneNode)iP);
	                s.setRenderOrder( fgSceneObject.getEnvironmentRenderOrder() );
	            }
	        }
    	}
    }

	protected void onDispatchRootKeyEvent(KeyEvent event){
		if(mSceneDisplayControl!=null){
	        // With a control set but no foreground scene, or a main view that is not an SView, the
	        // key event is dropped and the superclass never sees it.
	        ISunnyScene fgSceneObject = mSceneDisplayControl.getForegroundScene();
	        if(null != fgSceneObject){
	            Object iP = fgSceneObject.getMainView();
	            if(iP instanceof SceneNode){
	                SceneNode s = ((SceneNode)iP);
	    			if (s instanceof SView) {
	    				( (SView)s ).dispatchKeyEvent( event );
	    			}
	            }
	        }
		} else{
			super.onDispatchRootKeyEvent( event );
		}
	}

	protected boolean onDispatchRootTouchEvent(MotionEvent event){
		if(mSceneDisplayControl==null){
			return false;
		}else{
			boolean bDispatch = true;
			// The hit test runs only for ACTION_DOWN when the root has at least one child; every
			// other action is forwarded with HitType 0.
			int ChildCount = mSViewRoot.getChildrenCount();
			int HitType = 0;
			if( ChildCount > 0 && event.getAction() == MotionEvent.ACTION_DOWN ) {
				HitType = Sunny.Window_HitTest(mSunnyWindow, Math.round(event.getX()), Math.round(event.getY()));
			}

			ISunnyScene fgSceneObject = mSceneDisplayControl.getForegroundScene();
			if(null != fgSceneObject){
				Object iP = fgSceneObject.getMainView();
				if(iP instanceof SceneNode){
					SceneNode topSnode = null;
					SceneNode Snode = ((SceneNode)iP);
					// The event is forwarded only if the foreground node is a direct child of the
					// root, compared by reference. For example, with 2 children where neither is
					// the foreground node, nothing is dispatched.
					for(int i=0; i<ChildCount; i++) {
						topSnode = mSViewRoot.getChild(i);
						if( Snode == topSnode ) {
							if (Snode instanceof SView) {
								( (SView)Snode ).dispatchTouchEvent( event,HitType );
							}
							break;
						}
					}
				}
			}
			// Returns true whenever a display control is set, even if no child matched and nothing
			// was dispatched.
			return bDispatch;
		}
	}

	protected boolean isHandleKeyEventAndShowControlBarIHT(int keyCode){
		boolean bHandle = false;
		if(mSceneDisplayControl!=null){
			ISunnyScene fgSceneObject = mSceneDisplayControl.getForegroundScene();
			if(null != fgSceneObject){
				// A foreground scene that does not request 3D focus leaves the answer false, and
				// its view is not asked.
				if (fgSceneObject.requestFocusFor3DScene()) {
					Object node = fgSceneObject.getMainView();
					if (node instanceof SView) {
						bHandle = ((SView)node).isHandleKeyEventAndShowControlBarIHT(keyCode);
					}
				} else {
					bHandle = false;
				}
			}
		}
		return bHandle;
	}

	protected void on3DViewFocusChange(boolean bFocused){
		if(mSceneDisplayControl!=null){
	        ISunnyScene fgSceneObject = mSceneDisplayControl.getForegroundScene();
	        if(null != fgSceneObject){
	        	// A focus change is passed on only when the foreground scene requests 3D focus;
	        	// otherwise it is swallowed and the superclass does not see it.
	        	if (fgSceneObject.requestFocusFor3DScene()) {
	        		Object iP = fgSceneObject.getMainView();
	        		if(iP instanceof SView){
	        			((SView)iP).on3DViewFocusChange(bFocused);
	        		}
	        	}
	        }
		} else{
			super.on3DViewFocusChange( bFocused );
		}
	}

	protected void onDispatchTouchScrollEvent(MotionEvent event){
		if(mSceneDisplayControl!=null){
	        ISunnyScene fgSceneObject = mSceneDisplayControl.getForegroundScene();
	        if(null != fgSceneObject){
	        	// only forward to the foreground scene when it takes the 3D focus
	        	if (fgSceneObject.requestFocusFor3DScene()) {
	        		Object iP = fgSceneObject.getMainView();
	        		if(iP instanceof SView){
	        			((SView)iP).onDispatchTouchScrollEvent(event);
	        		}
	        	}
	        }
		} else{
			super.onDispatchTouchScrollEvent( event );
		}
	}
}
