/*
 * Builds gallery footer buttons by inflating one button layout per call and wrapping it in a
 * FooterButton. The superclass decides when onNewButton runs. This class chooses the layout from
 * the button id and the current background style mode, and attaches the view to the footer root.
 * It returns null when no usable HtcFooterButton is produced, and the caller has to handle that.
 */
package com.htc.album.modules.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib1.cc.widget.HtcFooter;
import com.htc.lib1.cc.widget.HtcFooterButton;
import com.htc.opensense2.album.AlbumCommon.Constants;

public class GenericFooterBar extends GalleryFooterBar<FooterButton> {

    //==============================================================================================
    // Constructor(s)
    //==============================================================================================	

    public GenericFooterBar(HtcFooter view) {
        super(view);
    }

    protected GenericFooterBar(Context context, int room) {
        super(context, room);
    }

    //==============================================================================================
    // Override function(s)
    //==============================================================================================	

    @Override
    public FooterButton onNewButton(Context context, int group, int id, int icon, int text) {
        // A null context returns before getSystemService is called, so nothing is added to the
        // footer.
        if (context == null) {
            return null;
        }

        FooterButton button = null;
		View view = null;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Id 28 takes the color layout whatever the style mode is. Otherwise any style mode other
        // than 0 and 9 selects the dark layout: mode 8 with id 5 gives the dark layout, while mode
        // 0 or 9 gives the default one.
        if( 28 == id ){
        	view = layoutInflater.inflate(com.htc.album.R.layout.common_gallery_htc_footer_button_color_ful, null);
        }else if (mBackgroundStyleMode != 0 && 9 != mBackgroundStyleMode) {
            view = layoutInflater.inflate(com.htc.album.R.layout.common_gallery_htc_footer_button_dark, null);
        } else {
            view = layoutInflater.inflate(com.htc.album.R.layout.common_gallery_htc_footer_button, null);
        }
        
        // The view is added to mRootView only when its root is an HtcFooterButton. Width
        // MATCH_PARENT and height WRAP_CONTENT are supplied here because inflating with a null
        // parent leaves the view without layout params from the XML root.
        if( ( view != null ) && view instanceof HtcFooterButton ){
        	mRootView.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);            
            button = new FooterButton((HtcFooterButton) view, group, id, 3);        	
        }else{
        	if( Constants.DEBUG ) {
        		Log.d2( "GenericFooterBar", "[onNewButton] No available HtcFooterButton: btnId: " , id , ", style mode: " , mBackgroundStyleMode , ", inflate view: " , view );		
        	}
        }
        
        return button;
    }
}
