/*
 * A photo adapter for burst-shot collections that passes true as the fourth LocalPhotoDMCAdapter
 * constructor argument and reports the identity the burst-shot scene expects.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.os.Handler;

import com.htc.album.modules.collection.GalleryCollection;

public class LocalBurstShotDMCAdapter extends LocalPhotoDMCAdapter
{

    public LocalBurstShotDMCAdapter(Activity context, Handler handler, GalleryCollection collection)
    {
        super(context, handler, collection, true);
    }

    @Override
    public String getIdentity()
    {
        return "LocalBurstShotDMCAdapter";
    }
    

}
