/*
 * Wraps the loading on-screen control view and adds it to, or removes it from, a parent layout.
 * Both attach methods hide the root before adding it, so callers must make it visible themselves.
 * Every attach uses the same RelativeLayout params object, which getLayoutParams also returns.
 */
package com.htc.album.modules.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.htc.album.R;

public class LoadingControl extends ControlBase {

    //==============================================================================================
    // Member variable(s)
    //==============================================================================================
	private RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    private boolean mIsLoadingPage = false;
    
    //==============================================================================================
    // Constructor(s)
    //==============================================================================================	
    public LoadingControl(Context context) {
        super(R.layout.specific_gallery_onscreen_control_loading, context , R.layout.specific_gallery_onscreen_control_loading );
    }
    
    public void attach(ViewGroup parent) {
        if(parent != null) {
        	mRoot.setVisibility(View.GONE);
        	parent.addView(mRoot, mParams);
        }
    }
    
    /***
     * Attach Loading onscreen control above specified goal. 
     */
    public void attach( ViewGroup parent , int aboveGoalId ) {
    	
        if(parent != null) {
        	mRoot.setVisibility(View.GONE);
        	// Places the control directly above the view with aboveGoalId, which only has meaning
        	// inside a RelativeLayout parent.
        	mParams.addRule(RelativeLayout.ABOVE, aboveGoalId);
        	parent.addView(mRoot, mParams);
        }
    }

    public void detach() {
        // Removal goes through the current parent, so calling detach when the control is not
        // attached does nothing.
        ViewGroup parent = (ViewGroup) mRoot.getParent();
        if (parent != null)
            parent.removeView(mRoot);
    }
    
    public RelativeLayout.LayoutParams getLayoutParams() {
    	return mParams;
    }
}
