/*
 * ImageView that marks GalleryBitmapDrawable instances as bound while shown: setImageDrawable
 * binds the new drawable before installing it and unbinds the replaced one afterwards, and does
 * neither when the same drawable is set again.
 */
package com.htc.opensense2.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.htc.album.modules.util.GalleryBitmapDrawable;

public class DisplayImage extends ImageView
{
	public DisplayImage(Context context)
	{
		super(context);
	}
	
	@Override
	public void
		setImageDrawable(Drawable dr)
	{
		Drawable	oldDrawable	= this.getDrawable();
		
		if (oldDrawable != dr)
		{
			if (dr instanceof GalleryBitmapDrawable)
			{
				((GalleryBitmapDrawable) dr).setBound(true);
			}
			super.setImageDrawable(dr);
			if (oldDrawable instanceof GalleryBitmapDrawable)
			{
				((GalleryBitmapDrawable) oldDrawable).setBound(false);
			}
		}
	}
}
