/*
 * Wraps a native texture handle created through Sunny and registered in the owning SunnyContext's
 * texture list while the handle lives. Each createTexture factory turns its input into pixel data
 * for a private constructor, which runs init before setBitmap or setSBitmap, so the handle exists
 * before any upload. The uploaded image's size is kept in mWidth and mHeight. release destroys the
 * handle, unregisters the texture and makes later uploads throw.
 */
package com.htc.sunny2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Sunny;

import java.util.List;

public class Texture {
	private static final String TAG = Texture.class.getSimpleName();

	/**
	 * The decoded bitmap is recycled once the constructor has uploaded it; if decoding fails, the
	 * null bitmap only logs an error and the caller still gets a texture with width and height 0.
	 */
	public static Texture createTexture(Context context, SunnyContext sunnyContext, int resId){
		Texture tex = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap m_Bitmap_Background = BitmapFactory.decodeResource(context.getResources(), resId, options);
		tex = new Texture(sunnyContext, m_Bitmap_Background);
		if(m_Bitmap_Background != null){
			m_Bitmap_Background.recycle();
		}
		return tex;
	}
	public static Texture createTexture(SunnyContext sunnyContext, Bitmap bmp){
		Texture texture = new Texture(sunnyContext, bmp);
		return texture;
	}
	
	public static Texture createTexture(SunnyContext sunnyContext, SBitmap bmp){
		Texture texture = new Texture(sunnyContext, bmp);
		return texture;
	}
	
	/**
	 * A view that cannot be captured gives an empty texture rather than null; the temporary
	 * SBitmap is recycled once uploaded.
	 */
	public static Texture createTexture(SunnyContext sunnyContext, View view){
		SBitmap bmp = SBitmap.createBitmap(view);
		Texture texture = null;
		if (bmp == null){
			Log.w(TAG,"[createTexture(view)] Can't create SBitmap");
			texture = new Texture(sunnyContext);
		} else {
			texture = new Texture(sunnyContext, bmp);
			bmp.recycle();
		}
		return texture;
	}	
	
	public static Texture createTexture(SunnyContext sunnyContext){
		Texture texture = new Texture(sunnyContext);
		return texture;
	}
	
	private Texture(SunnyContext sunnyContext){
		init(sunnyContext);
	}
	
	private Texture(SunnyContext sunnyContext, SBitmap sbmp){
		init(sunnyContext);
		if(null != sbmp){
			setSBitmap(sbmp);
		} else {
			Log.e(TAG, "SBitmap is null");
		}
	}
	
	private Texture(SunnyContext sunnyContext, Bitmap bmp){
		init(sunnyContext);
		if(null != bmp){
			setBitmap(bmp);
		} else {
			Log.e(TAG, "Bitmap is null");
		}		
	}
	private String mCreateStack;
	public String getCreateStack(){
		return mCreateStack;
	}
	
	/**
	 * This must run before any upload, because setSBitmap and setBitmap throw while mTextureId is
	 * 0. The list is synchronized on because release removes this entry under the same lock.
	 */
	private void init(SunnyContext sunnyContext){
		mSunnyEnvironment = SunnyEnvironment.instance().getHandler();
		mSunnyContext = sunnyContext;
		mTextureId = Sunny.CreateTexture(mSunnyEnvironment);
		if(mTextureId == 0){
			throw new RuntimeException("createTextureHandle NG - SunnyTexture is 0");
		}
		mIdentifier = null;
		mHeight = 0;
		mWidth = 0;

		List<Texture> textureList = mSunnyContext.getTextureList();
		synchronized(textureList){
			textureList.add(this);
		}
	}

	
	public void setSBitmap(SBitmap sbmp){
		setSBitmap(sbmp, true);
	}
	
	/**
	 * Works on a clone and releases only the clone, never sbmp itself; discardBufferOfInputBitma
	 * goes straight to the native setup call, and the one-argument overload passes true.
	 */
	public void setSBitmap(SBitmap sbmp, boolean discardBufferOfInputBitma){
		if(mTextureId == 0){
			throw new RuntimeException("createTextureHandle NG - SunnyTexture is 0");
		}
		if(null == sbmp){
			Log.e(TAG, "setBitmap NG - SBitmap is null");
			return;
		}
		/* Work on a clone of the input SBitmap */
		SBitmap cloneSBitmap = sbmp.cloneSBitmap();
		int bitmapHandle = cloneSBitmap.getBmpId();
		// On a null, zero-handle or recycled input the method returns early and the previous width
		// and height stay as they were.
		if(0 == bitmapHandle || cloneSBitmap.isRecycled()){
			Log.e(TAG, "setBitmap NG - SunnyBitmap is 0");
			cloneSBitmap.releaseClone();
			return;
		}
		Sunny.Texture_SetupByBitmap_InRenderThread(mTextureId, bitmapHandle, discardBufferOfInputBitma);
		mHeight = cloneSBitmap.getHeight();
		mWidth = cloneSBitmap.getWidth();
		cloneSBitmap.releaseClone(); // release the cloned SBitmap
	}
		
	public void setBitmap(Bitmap bmp){
		setBitmap(bmp, false);
	}
	
	/**
	 * Wraps bmp in a temporary SBitmap, uploads it with the discard flag true, then recycles the
	 * wrapper; bmp itself is not recycled here. If the SBitmap can't be created, the texture keeps
	 * its previous image and size.
	 */
	public void setBitmap(Bitmap bmp, boolean bAntialias){
		if(mTextureId == 0){
			throw new RuntimeException("createTextureHandle NG - SunnyTexture is 0");
		}
		
		SBitmap sbmp = null;
		if (bAntialias){
			// filter flags for antialiased creation
			sbmp = SBitmap.createBitmap(bmp, 15);
		} else{
			sbmp = SBitmap.createBitmap(bmp);
		}

		if (sbmp == null){
			Log.w(TAG,"[setBitmap] Can't create SBitmap");
		} else {
			setSBitmap(sbmp);
			sbmp.recycle();
		}
	}
		
	public String getIdentifier(){
		return mIdentifier;
	}
	public void setIdentifier(String identifier){
		mIdentifier = identifier;
	}
	public int getHandler() { 		
		return mTextureId;
	}
 	
	public int getHeight(){
		return mHeight;
	}
	
	public int getWidth(){
		return mWidth;
	}

	public void setWidth(int width){
		mWidth = width;
	}
	
	public void setHeight(int height){
		mHeight = height;
	}	
	
	/**
	 * Source dimensions change only through these setters and stay 0 otherwise; uploads update
	 * only mWidth and mHeight.
	 */
	public int getSourceHeight(){
		return mOriSourceHeight;	
	}
	
	public void setSourceHeight(int sourceHeight){
		mOriSourceHeight = sourceHeight;
	}

	public int getSourceWidth(){
		return mOriSourceWidth;		
	}
	
	public void setSourceWidth(int sourceWidth){
		mOriSourceWidth = sourceWidth;
	}
	
	/**
	 * Runs once: after the handle is cleared, repeated calls do nothing, and setBitmap or
	 * setSBitmap throw a RuntimeException. The list entry is matched by identity, not equals.
	 */
	public void release(){
		if(mTextureId != 0){
			Sunny.DestroyTexture(mTextureId);
			mTextureId = 0;
			List<Texture> textureList = mSunnyContext.getTextureList();
			synchronized(textureList){
				Texture toBeRemoved = null;
				for(Texture tex : textureList){
					if(tex == this){
						toBeRemoved = tex;
						break;
					}
				}
				if(toBeRemoved != null){
					textureList.remove(toBeRemoved);
				}
			}
			mSunnyContext = null;
		}		
	}
	
	protected SunnyContext mSunnyContext;
	private int mSunnyEnvironment;
	private int mTextureId;
	private String mIdentifier;
	private int mHeight;
	private int mWidth;
	private int mOriSourceWidth;
	private int mOriSourceHeight;	
}
