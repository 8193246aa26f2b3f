/*
 * Playback footer whose three icon buttons already exist in its layout instead of being inflated
 * per call. The constructor sizes those buttons, hides them and sets the divider widths. addButton
 * then reveals a slot only for ids 39, 36 and 15, wraps it in a PlayerControllerButton, stores it
 * by id and attaches the bar's click and state listeners. findPlaybackButton reaches the raw views
 * by the same ids, and setControlPanelEnabled toggles whichever of the three have been added.
 */
package com.htc.album.modules.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.R;
import com.htc.lib1.cc.widget.HtcFooter;
import com.htc.lib1.cc.widget.HtcIconButton;

public class PlaybackFooterBar extends GalleryFooterBar<PlayerControllerButton> {

	//==============================================================================================
	// Final Variable(s)
	//==============================================================================================
	final private int DEFAULT_CTR_BAR_WEIGHT = 5;
	final private int DEFAULT_MORE_BTN_WEIGHT = 1;
	
    //==============================================================================================
    // Member variable(s)
    //==============================================================================================	
	private int LANDSCAPE_CTR_BAR_WEIGHT = 5;
	private int LANDSCAPE_MORE_BTN_WEIGHT = 1;	

    //==============================================================================================
    // Constructor(s)
    //==============================================================================================
    public PlaybackFooterBar(Context context, int room) {
    	super( context, room );

        HtcIconButton button = null;
        
    	// Each slot is hidden here so that only buttons later passed to addButton appear. The
    	// first and third slots use the middle size and the second uses the rim size; onNewButton
    	// applies the same sizes again.
    	button = (HtcIconButton)mRootView.findViewById(R.id.dark_button1);
    	button.setWidth( LayoutConstants.getPlaybackFooterMiddleRimbuttonSize( context ) );
    	button.setHeight( LayoutConstants.getPlaybackFooterMiddleRimbuttonSize( context ) );
    	button.setVisibility( View.INVISIBLE );
    	
    	button = (HtcIconButton)mRootView.findViewById(R.id.dark_button2);
    	button.setWidth( LayoutConstants.getPlaybackFooterRimbuttonSize( context ) );
    	button.setHeight( LayoutConstants.getPlaybackFooterRimbuttonSize( context ) );
    	button.setVisibility( View.INVISIBLE );
    	
    	button = (HtcIconButton)mRootView.findViewById(R.id.dark_button3);
    	button.setWidth( LayoutConstants.getPlaybackFooterMiddleRimbuttonSize( context ) );
    	button.setHeight( LayoutConstants.getPlaybackFooterMiddleRimbuttonSize( context ) );
    	button.setVisibility( View.INVISIBLE );
    	
    	// Each divider is one seventh of the portrait display width, using integer division, so a
    	// width of 1080 pixels gives 154. The same params object is set on both dividers.
    	int width = LayoutConstants.getScreenDisplayWidthPort(context)/7;
    	LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width,LinearLayout.LayoutParams.WRAP_CONTENT);
    	((HtcFooter)mRootView).findViewById(R.id.dark_div1).setLayoutParams(p);
    	((HtcFooter)mRootView).findViewById(R.id.dark_div2).setLayoutParams(p);
    	
    	setDisplayMode( 2 );
    	setBackgroundStyleMode( 8 );
    }

    //==============================================================================================
    // Override function(s)
    //==============================================================================================
	@Override
	public PlayerControllerButton addButton(Context context, int group, int id, int icon, int title) {
		SparseArray<PlayerControllerButton> buttons = mButtons;
		PlayerControllerButton button = null;
		
		// At most getMaxButtonCount buttons, three, are accepted. A call beyond that, or a null
		// button map, returns null without touching the layout.
		if( ( buttons != null ) && buttons.size() < getMaxButtonCount() ) {
			button = onNewButton( context , group , id , icon , title );			
			
			if( button == null ) {
				button = null;
			} else {
				// Buttons are stored by id, so adding the same id again replaces the entry without
				// taking another slot. The listeners come from the superclass, so clicks go
				// through the bar's normal handling.
				buttons.put( id , button );
	    		button.setOnClickListener(mButtonClickListener);
				button.setOnStateChangeListener(mButtonStateChangeListener);
	    	}
		} else {
	    	button = null;
		}
		
		return button;
	}

    @Override
	public PlayerControllerButton onNewButton(Context context, int group, int id, int icon, int title) {
    	
    	HtcIconButton btn = null;
		
		// Ids other than 39, 36 and 15 match no slot and yield null, which addButton treats as a
		// rejected button; the title argument is not used.
		switch(id) {
		case 39:
			btn = (HtcIconButton)mRootView.findViewById(R.id.dark_button1);
			btn.setWidth( LayoutConstants.getPlaybackFooterMiddleRimbuttonSize( context ) );
			btn.setHeight( LayoutConstants.getPlaybackFooterMiddleRimbuttonSize( context ) );
	    	break;
		
		case 36:
			btn = (HtcIconButton)mRootView.findViewById(R.id.dark_button2);
			btn.setWidth( LayoutConstants.getPlaybackFooterRimbuttonSize( context ) );
			btn.setHeight( LayoutConstants.getPlaybackFooterRimbuttonSize( context ) );
	    	break;
		
		case 15:
			btn = (HtcIconButton)mRootView.findViewById(R.id.dark_button3);
			btn.setWidth( LayoutConstants.getPlaybackFooterMiddleRimbuttonSize( context ) );
			btn.setHeight( LayoutConstants.getPlaybackFooterMiddleRimbuttonSize( context ) );
	    	break;
		}
		
		PlayerControllerButton button = null;
		
		if( btn != null ) {
			// The icon is set on the existing view and the slot is made visible, undoing the
			// hiding done in the constructor.
			btn.setIconResource( icon );
			btn.setVisibility( View.VISIBLE );			
			button = new PlayerControllerButton( btn , group , id , 3 );
		}
		
		return button;
    }

	@Override
	public int getMaxButtonCount() {
		return 3;
	}
	
	public HtcIconButton findPlaybackButton(int btnid){
		HtcIconButton btn = null ;
		
		// Returns the view for 39, 36 or 15 even if that button was never added, so the view may
		// still be invisible; any other id gives null.
		switch(btnid) {
		case 39:
			btn = (HtcIconButton)mRootView.findViewById(R.id.dark_button1);
	    	break;
		
		case 36:
			btn = (HtcIconButton)mRootView.findViewById(R.id.dark_button2);
	    	break;
		
		case 15:
			btn = (HtcIconButton)mRootView.findViewById(R.id.dark_button3);
	    	break;
		}
		return btn;
	}
	
	public void changeFooterLayoutWeight(int orientation){
		LinearLayout.LayoutParams ctrBarParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams moreBtnParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		if(Configuration.ORIENTATION_LANDSCAPE == orientation){
			ctrBarParam.weight = LANDSCAPE_CTR_BAR_WEIGHT;
			moreBtnParam.weight = LANDSCAPE_MORE_BTN_WEIGHT;
		}else{
			ctrBarParam.weight = DEFAULT_CTR_BAR_WEIGHT;
			moreBtnParam.weight = DEFAULT_MORE_BTN_WEIGHT;
		}
	}
	
	public void setControlPanelEnabled(boolean enable){
		// findButton only returns buttons stored by addButton, so slots that were never added are
		// skipped.
		ControlButton btn = findButton(39);
		if(null != btn){
	    	btn.setEnabled( enable );
		}
    	
    	btn = findButton(36);
    	if(null != btn){
    		btn.setEnabled( enable );
    	}
    	
    	btn = findButton(15);
    	if(null != btn){
        	btn.setEnabled( enable );
    	}
	}
}
