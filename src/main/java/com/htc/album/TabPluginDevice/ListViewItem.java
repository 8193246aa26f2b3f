/*
 * A list-cell view that draws its media bitmap and, when the bound cover is marked corrupted,
 * paints a shared warning icon centred on top of it. It adds a full-size upper layout child and
 * measures and lays it out to exactly its own size. bindMedia and onBitmapUpdate set the corrupt
 * flag from CoverMedia, reset clears it for reuse, and removeFromParent strips two known child
 * views from the custom layer.
 */
package com.htc.album.TabPluginDevice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.modules.collection.CoverMedia;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.widget.IndicatorImage;
import com.htc.opensense2.widget.ListItemUpperLayout;
import com.htc.opensense2.widget.SimpleImageLayout;

public abstract class ListViewItem extends SimpleImageLayout<IndicatorImage>
{
	/**
	 * Static, so the warning bitmap is decoded once, by the first init that gets a non-null
	 * context, and then shared by all instances.
	 */
	private static Bitmap mBmpFileCorrupt = null;
	
	private boolean mIsFileCorrupt = false;
	protected ListItemUpperLayout mUpperLayout = null;

	public ListViewItem(Context context)
	{
		super(context);
		init(context);
	}

	private void init(Context context)
	{
		// With a null context neither the icon nor the upper layout is created, which is why
		// mUpperLayout is null-checked in measure, layout and reset.
		if (context == null) {
			Log.w("ListViewItem", "[ListViewItem][init] : Context null");
			return;
		}
		if(mBmpFileCorrupt == null){
			mBmpFileCorrupt = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_default_warning_l);
		}
		mUpperLayout = new ListItemUpperLayout(context);
		addView(mUpperLayout);
	}
	
	@Override
	public IndicatorImage createIndicatorImage(Context context)
	{
		return null;
	}
	
	@Override
	protected boolean requestCustomLayer() {
		return true;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Drawn after super.onDraw so the icon sits above the media bitmap.
		if(canvas != null && mIsFileCorrupt){
			drawIconInTheCenter(canvas, mBmpFileCorrupt);
		}
	}
	
	private void drawIconInTheCenter(Canvas canvas, Bitmap bmp){
		if(canvas != null && bmp != null){
			// The subtraction and division are integer math before the float conversion, e.g.
			// width 101 and icon 48 give 53 / 2 = 26, not 26.5.
			float leftPos = (this.getWidth() - bmp.getWidth()) / 2;
			float topPos = (this.getHeight() - bmp.getHeight()) / 2;
			canvas.drawBitmap(bmp, leftPos, topPos, null);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		if (mUpperLayout != null) {
			mUpperLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec
					.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// The upper layout is only re-laid out when bounds change, always at the origin covering
		// the whole item.
		if (changed) {
			int height = bottom - top;
			int width = right - left;
			if (mUpperLayout != null) {
				mUpperLayout.layout(0, 0, width, height);
			}
		}
	}

	@Override
	public void onBitmapUpdate(GalleryMedia item, GalleryBitmapDrawable bitmap)
	{
		if (item instanceof CoverMedia) {
			CoverMedia cover = (CoverMedia) item;
			mIsFileCorrupt = cover.isCorrupted();
		}

		// Non-CoverMedia items keep the previous corrupt flag, but the bitmap is applied anyway,
		// and invalidate makes onDraw repaint the icon.
		setGalleryBitmapDrawable(bitmap, true);
		invalidate();
	}

	@Override
	public void bindMedia(Context context, int index, GalleryMedia item, GalleryBitmapDrawable bitmap)
	{
		// Non-CoverMedia items are ignored here entirely: no bitmap is set and visibility is left
		// unchanged.
		if (item instanceof CoverMedia) {
			CoverMedia cover = (CoverMedia) item;
			mIsFileCorrupt = cover.isCorrupted();
			setGalleryBitmapDrawable(bitmap, true);
			if (getVisibility() != View.VISIBLE)
				setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void reset()
	{
		super.reset();
		if (mUpperLayout != null) {
			mUpperLayout.reset();
		}
		// Clearing the flag keeps a recycled item from showing the warning for its next media.
		mIsFileCorrupt = false;
	}

	@Override
	public void removeFromParent()
	{
		// Each id is looked up separately, so either view may be absent without affecting removal
		// of the other.
		ViewGroup customLayer = super.getCustomLayer();
		if (customLayer != null) {
			View view = customLayer.findViewById(R.id.image_last_screen);
			if (view != null) {
				customLayer.removeView(view);
			}
			
			view = customLayer.findViewById(R.id.playback_texture_view);
			if (view != null) {
				customLayer.removeView(view);
			}
		}
	}

}
