/*
 * Wraps a GIF parser for callers that load and play animated images. Static methods build a parser
 * from a file descriptor, a stream or a path, then read frame bitmaps, counts, durations and
 * rectangles from it. The parser methods catch exceptions and report failure through a null, 0 or
 * -1 result, so callers must check return values. The descriptor and stream overloads read the
 * whole file into memory and close their input first. Two more methods help display frames: one
 * scales and crops a bitmap through the image library, the other computes a fitted size for a
 * frame.
 */
package com.htc.album.helper;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.imagelib.ImageLib;
import com.htc.lib1.GIFImageParser;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Helper for GIF parser 
 */
public class AnimationGifParserHelper {
	
	/**
	 * create GIFimageParser instance by pfd
	 * @param pfd
	 * @return
	 */
	public static GIFImageParser setupGifImageParser(ParcelFileDescriptor pfd) {
		GIFImageParser gifParser = null;
		
		if (null == pfd) {
			Log.w("AnimationGifParserHelper","[setupGifImageParser]illegal parameters");
			return gifParser;
		} 
		
		// The descriptor is consumed here: getByteArray closes both its stream and pfd, so callers
		// must not reuse it.
		byte[] raw = getByteArray(pfd);
		if (null == raw) {
			Log.w("AnimationGifParserHelper","[setupGifImageParser]byte data is null");
			return gifParser;
		} 
		
		try { 
			// If setRawData throws, the parser created just before is still returned, not null.
			gifParser = new GIFImageParser();
			gifParser.setRawData(raw);
		} 
		
		catch (Exception e) {
			Log.w("AnimationGifParserHelper","[setupGifImageParser]e" + e);
		}

		if(Constants.DEBUG)
			Log.d("AnimationGifParserHelper","[setupGifImageParser]-");
		
		return gifParser;
	}

	/**
	 * create GIFimageParser instance by stream
	 * @param stream
	 * @return
	 */
	public static GIFImageParser setupGifImageParser(InputStream stream) {
		GIFImageParser gifParser = null;
		
		if (null == stream) {
			Log.w("AnimationGifParserHelper","[setupGifImageParser]illegal parameters");
			return gifParser;
		} 
		
		// The stream is read to its end and closed before parsing.
		byte[] raw = getByteArray(stream);
		if (null == raw) {
			Log.w("AnimationGifParserHelper","[loadFromInputStream]byte data is null");
			return gifParser;
		} 
		
		try {
			gifParser = new GIFImageParser();
			gifParser.setRawData(raw);
		}
		
		catch (Exception e) {
			Log.w("AnimationGifParserHelper","[setupGifImageParser]e" + e);
		}
		
		if (Constants.DEBUG)
			Log.d("AnimationGifParserHelper","[setupGifImageParser]-");
		
		return gifParser;
	}

	/**
	 * setup gif data by path
	 * @param filePath
	 * @return
	 */
	public static GIFImageParser setupGifImageParser(String filePath) {
		GIFImageParser gifParser = null;
		
		if (null == filePath) {
			Log.w("AnimationGifParserHelper","[setupGifImageParser]illegal parameters");
			return gifParser;
		} 
		
		try {
			gifParser = new GIFImageParser();
			// The parser reads the file itself by path, so no bytes are buffered here. As above, a
			// parser whose setDataPath threw is still returned.
			gifParser.setDataPath(filePath);
		}
		catch (Exception e) {
			Log.w("AnimationGifParserHelper","[setupGifImageParserByRawData]e" + e);
		}
		if(Constants.DEBUG)
			Log.d("AnimationGifParserHelper","[setupGifImageParser]-");
		
		return gifParser;
	}
	
	private static byte[] getByteArray (ParcelFileDescriptor pfd) {
		byte[] rawData = null;
		
		if (null == pfd) {
			Log.w("AnimationGifParserHelper","[getByteArray] pfd is null");
			return rawData;
		}
		
		InputStream stream = null;
		try {
			FileDescriptor fd = pfd.getFileDescriptor();
			if(null != fd) {
				stream = new FileInputStream(fd);
				// available() is taken as the file size and the array is filled by one read. A
				// size of 0 leaves the result null, which the caller treats as no data.
				int size = stream.available();
				if (size > 0 && size < Integer.MAX_VALUE) {
					rawData = new byte[size];
					stream.read(rawData);
				} 
			}
		} catch (Exception e) {
			Log.w("AnimationGifParserHelper","[getByteArray]e" + e);
		}

		// Stream and descriptor are closed in separate try blocks so a failure closing one still
		// lets the other close.
		try {  
			if(null != stream) {
				stream.close();
			} 
		} catch (Exception e) {
			Log.w("AnimationGifParserHelper","[getByteArray]e" + e);
		}
		
		try {
			if (pfd != null) {
				pfd.close();
			}
		} catch (Exception e) {
			Log.w("AnimationGifParserHelper","[getByteArray]e" + e);
		}

		if(Constants.DEBUG)
			Log.d("AnimationGifParserHelper","[getByteArray]-");
		
		return rawData;
	}

	private static byte[] getByteArray (InputStream is) {
		
		if (null == is) {
			Log.w("AnimationGifParserHelper","[getByteArray]illegal parameters");
			return null;
		}
		byte[] rawData = null;

		// The stream is copied in 1024-byte chunks until read returns -1, so the whole stream ends
		// up in memory. An empty stream gives a zero-length array, not null.
		ByteArrayOutputStream fs = new ByteArrayOutputStream();

		try { byte[] data = new byte[1024]; 
			   int count = -1; 
			   while((count = is.read(data)) != -1) 
				   fs.write(data, 0, count); 
			   fs.close();
			   rawData = fs.toByteArray();
			   is.read(rawData);
		} catch (Exception e) {
			Log.w("AnimationGifParserHelper","[getByteArray]e" + e);
		}

		try {
			is.close();
		} catch (Exception e) {
			Log.w("AnimationGifParserHelper","[getByteArray]e" + e);
		}

		if(Constants.DEBUG)
			Log.d("AnimationGifParserHelper","[getByteArray]-");
		return rawData;
	}
	
	/**
	 * public method for caller to get frame
	 * @param parser
	 * @return
	 */
	public static Bitmap getFrameBitmap(GIFImageParser parser, int position) {
		Bitmap ret = null;

		if (parser == null) {
			Log.w("AnimationGifParserHelper", "[getBitmapFromParser] parser is null");
			return ret;
		}
		
		try {
			// A null frame, whether the parser returned it or an exception left it, is logged and
			// passed back as null.
			ret = parser.getFrame(position);
		} catch (Exception e) {
			Log.w("AnimationGifParserHelper", "[doDecode] e " + e);
		}

		if (ret == null) {
			Log.w("AnimationGifParserHelper", "[doDecode] bitmap is null ,pos=" + position);
		}
		return ret;
	}
	
	/**
	 * get the frame count of gif image. 
	 * @return
	 */
	public static int getFrameCount (GIFImageParser gifParser) {
		int frameCount = 0;
		if (null == gifParser) {
			Log.w("AnimationGifParserHelper","[getFrameCount]illegal parameters");
			return frameCount;
		}

		try {
			// 0 is returned both for a null parser and for a parser that throws.
			frameCount = gifParser.frameCount();
		} catch (Exception e) {
			Log.w("AnimationGifParserHelper","[getFrameCount]e " + e);
		}
		
		if (Constants.DEBUG)
			Log.d("AnimationGifParserHelper","[getFrameCount]framCount =" + frameCount);
		return frameCount;
	}
	
	/**
	 * get the frame Duration of gif image. 
	 * @return
	 */
	public static long getFrameDuration(GIFImageParser gifParser, int position){
		// -1 marks bad arguments or a parser exception and is never a valid duration.
		if (gifParser == null || position < 0) {
			Log.w("AnimationGifParserHelper", "[getFrameDuration]illegal params," + "position is " + position);
			return -1;
		}

		long duration = -1;
		try {
			duration = gifParser.frameDurationAtIndex(position);
			// Non-positive durations are replaced with 100, so a frame stored with 0 still plays
			// for 100 instead of being skipped.
			if (duration <= 0) {
				duration = 100;
				if (Constants.DEBUG)
					Log.d("AnimationGifParserHelper", "[getFrameDuration]" + "position " + position + ",set duration to 100");
			}
		} catch (Exception e) {
			Log.w("AnimationGifParserHelper", "[getFrameDuration]e=" + e);
			return duration;
		}

		return duration;
	}
	
	/**
	 * public method to get frame Rect by position from the parser
	 * @param parser
	 * @return
	 */
	public static Rect getFrameRect(GIFImageParser parser, int position) {
		Rect ret = null;

		if (parser == null || position < 0) {
			Log.w("AnimationGifParserHelper", "[getFrameDuration]illegal params,position is " + position);
			return ret;
		}
		
		try {
			ret = parser.frameRectAtIndex(position);
		} catch (Exception e) {
			Log.w("AnimationGifParserHelper", "[getFrameDuration]e " + e);
		}
		
		return ret;
	}

	public static boolean doScaleAndCropByImageLib(Bitmap inputBitmap, Bitmap outputBitmap, int preferWidth, int preferHeight) {
		boolean bIsSuccess = false; // return
		if(null == inputBitmap) {
			Log.w("AnimationGifParserHelper", "[doScaleAndCropByImageLib] inputBitmap is null");
			return bIsSuccess;
		}

		if(null == outputBitmap) {
			Log.w("AnimationGifParserHelper", "[doScaleAndCropByImageLib] outputBitmap is null");
			return bIsSuccess;
		}

		if(preferWidth <= 0 || preferHeight <= 0) {
			Log.w("AnimationGifParserHelper", "[doScaleAndCropByImageLib] prefer size is error");
			return bIsSuccess;
		}
		// decodeBegin returns 0 on failure. Every exit after a non-zero handle calls decodeEnd, so
		// the handle is released on the load-error, failure and success paths.
		int handle = ImageLib.sInstance().decodeBegin();
		if(handle == 0) {
			Log.w("AnimationGifParserHelper", "[doScaleAndCropByImageLib] handle is 0");
			return bIsSuccess;
		}

		ImageLib.sInstance().setPreferSize(handle, preferWidth, preferHeight);
		ImageLib.sInstance().setScaleType(handle, 2);
		// ARGB_8888 input gets a depth of 32 and any other config gets 16.
		int depth = 16;
		if(inputBitmap.getConfig() == Bitmap.Config.ARGB_8888){
			depth = 32;
		}
		ImageLib.sInstance().setBitmapColorDepth(handle, depth);

		int error = ImageLib.sInstance().loadFromBitmap(handle, inputBitmap);
		if(error != 0) {
			Log.w("AnimationGifParserHelper", "[doScaleAndCropByImageLib] can't load from Bitmap! error=" + error);
			ImageLib.sInstance().decodeEnd(handle, null);
			return bIsSuccess;
		}

		// do iterations to decode
		do {
			// Each call is given 2 * 1000. A return of 0 means more work remains, and any other
			// value stops the loop to be checked below.
			error = ImageLib.sInstance().decodeIterate(handle, 2 * 1000);
		} while(error == 0);

		// 1 means the decode finished
		if(1 == error) {
			bIsSuccess = ImageLib.sInstance().decodeEnd(handle, outputBitmap);
		} else {
			Log.w("AnimationGifParserHelper", "[doScaleAndCropByImageLib] iterate fail! error=" + error);
			ImageLib.sInstance().decodeEnd(handle, null);
		}
		
		return bIsSuccess;
	}

	public static int[] countScaledBitmapWidthHeight(Rect srcRect, final int dstLongSide, final int dstShortSide) {
		if (null == srcRect) {
			Log.w("AnimationGifParserHelper", "[countScaledBitmapWidthHeight]illegal params");
			return null;
		}

		SystemClock.elapsedRealtime();
		int width = srcRect.right - srcRect.left;
		int height = srcRect.bottom - srcRect.top;
		int[] targetWH = null;

		// With an invalid target size the source size is returned unscaled.
		if (dstLongSide <= 0 || dstShortSide <= 0) {
			Log.w("AnimationGifParserHelper", "[countScaledBitmapWidthHeight]illegal screen long/short=" + dstLongSide + "," + dstShortSide);
			return new int[]{width, height};
		}
		int longSide = width > height ? width : height;
		int shortSide = width > height ? height : width;
		
		// Scales only when a side exceeds its limit, keeping the aspect ratio and never enlarging.
		// Example: 2000x1000 with limits 1920 and 1080 has ratio 2.0 against 1.78, so the long
		// side becomes 1920 and the short side 960, giving {1920, 960}. A 1000x2000 frame gives
		// {960, 1920}.
		if (longSide > dstLongSide || shortSide > dstShortSide) {
			float srcAspectRatio = (float) (longSide) / (float) shortSide;
			float dstAspectRatio = (float) (dstLongSide) / (float) dstShortSide;
			int toBuildLongSide = 0, tobuildShortSide = 0;
			if (srcAspectRatio >= dstAspectRatio) {
				toBuildLongSide = dstLongSide;
				tobuildShortSide = (int) ((float) dstLongSide / srcAspectRatio);
			} else {
				// Example: 1500x1200 with limits 1920 and 1080 has ratio 1.25, below 1.78, so the
				// short side becomes 1080 and the long side 1350.
				tobuildShortSide = dstShortSide;
				toBuildLongSide = (int) ((float) dstShortSide * srcAspectRatio);
			}
			// The long and short results are mapped back to width and height. A square source
			// takes the else branch, which gives the same result because both sides are equal.
			if (width > height) {
				targetWH = new int[]{toBuildLongSide, tobuildShortSide};
			} else {
				targetWH = new int[]{tobuildShortSide, toBuildLongSide};
			}
		} else {
			targetWH = new int[]{width, height};
		}

		return targetWH;
	}
}
