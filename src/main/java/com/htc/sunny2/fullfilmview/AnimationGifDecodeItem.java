/*
 * Carries one decoded GIF frame from the decoder thread to its listener: the item's index and
 * identifier, the scaled bitmap, and the frame's width and height before scaling. The constructor
 * leaves texture null.
 */
package com.htc.sunny2.fullfilmview;

import android.graphics.Bitmap;

import com.htc.sunny2.Texture;

public class AnimationGifDecodeItem {
    public int currentIndex = -1;
    public String displayImageIdentifier = null;
    public Bitmap bitmap = null;
    public Texture texture = null;
    public int sourceBitmapWidth = 0;
    public int sourceBitmapHeight = 0;
    
    public AnimationGifDecodeItem(int index,String id,Bitmap b,int sourceWidth,int sourceHeight){
        currentIndex = index;
        displayImageIdentifier = id;
        bitmap = b;
        sourceBitmapWidth = sourceWidth;
        sourceBitmapHeight = sourceHeight;
    }
}
