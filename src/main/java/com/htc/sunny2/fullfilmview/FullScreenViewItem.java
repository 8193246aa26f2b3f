/*
 * Abstract base for full-screen items over gallery media data. Subclasses implement allocating and
 * freeing shared resources, and fetch image textures by index, optionally by type, through
 * imageTextureProvider.
 */
package com.htc.sunny2.fullfilmview;

import com.htc.opensense2.album.sunny.IMediaDataGallery;
import com.htc.sunny2.Texture;
import com.htc.sunny2.ViewItem;

public abstract class FullScreenViewItem implements ViewItem<IMediaDataGallery> {
    protected int sunnyEnvironment = 0;

    protected IImageTextureProvider imageTextureProvider = null;
    public abstract void allocateShareResources();
    public abstract void freeShareResources();

    public interface IImageTextureProvider {
        Texture queryItemImageTexture(int index);
        Texture queryItemImageTexture(int index, int texType);
    }
}
