/*
 * Image button used as the edit control in the video highlights row. It implements ILayoutBinder
 * so it can sit among binder views: it returns itself as the main view and 6 as its identity. The
 * binding, reset, removal and release callbacks are empty, so the button keeps its fixed icon and
 * stays attached inside its row.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.content.Context;
import android.view.View;

import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.lib1.cc.widget.HtcImageButton;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;

public class TimelineZoeEditorButton extends HtcImageButton implements ILayoutBinder {

    public TimelineZoeEditorButton(Context context) {
        super(context);
    }

    @Override
    public void removeFromParent() {
        
    }

    @Override
    public View getMainView() {
        return this;
    }

    @Override
    public int viewIdentity() {
        return 6;
    }

    @Override
    public void bindMedia(Context cxt, int position, GalleryMedia media,
            GalleryBitmapDrawable bitmapDrawable) {   
    
    }

    @Override
    public void reset() {
        
    }

    @Override
    public void onBitmapReleased() {
        
    }
}
