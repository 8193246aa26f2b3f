/*
 * Supplies the initial background as a texture index, a source file path or a Texture.
 */
package com.htc.sunny2.view;

import com.htc.sunny2.Texture;

public interface SSurfaceViewInitBackgroundCallback {
     public int getInitBkgTextureIndex_IRT();
     public String getInitBkgSourceFilePath_IRT();
     public Texture getInitBackgroundTexture_IRT();
}
