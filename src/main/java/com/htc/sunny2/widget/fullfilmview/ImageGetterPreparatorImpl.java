/*
 * Serves full-film-view image textures by index, routing each request through the inherited get()
 * with a Bundle that carries the requested quality.
 */
package com.htc.sunny2.widget.fullfilmview;

import android.content.Context;
import android.os.Bundle;

import com.htc.sunny2.Texture;
import com.htc.sunny2.fullfilmview.FullFilmViewPreparator;
import com.htc.sunny2.fullfilmview.FullScreenViewItem;

public class ImageGetterPreparatorImpl extends FullFilmViewPreparator implements FullScreenViewItem.IImageTextureProvider{

	public ImageGetterPreparatorImpl(Context context) {
		super(context, "ImageGetterPreparatorImpl_FullFilmview");
	}

	@Override
	public Texture queryItemImageTexture(int index) {
		return queryItemImageTexture(index, 0);
	}
	@Override
	public Texture queryItemImageTexture(int index, int largerOrAsTexture) {
		Bundle inValue = new Bundle();
		// The one-argument overload sends 0 under "QUALITY".
		inValue.putInt("QUALITY", largerOrAsTexture);
		return get(0, index, inValue);
	}

}
