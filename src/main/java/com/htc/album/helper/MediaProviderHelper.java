/*
 * Wraps ContentResolver calls against the media manager's external files table: inserting a row
 * for a file path, building and applying batches of update operations, querying, deleting, and
 * notifying observers of the image and video tables. The insert, query, delete and batch methods
 * check the context and resolver first, then log any thrown exception and return null, false or
 * -1, so callers test the result instead of catching. createProviderOperation builds the updates
 * that applyBatchUpdate sends to the files table's authority. parseId and the two convertToMPUri
 * overloads handle URIs of the media manager and the platform media provider.
 */
package com.htc.album.helper;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.lib1.mediamanager.MediaManagerStore;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class MediaProviderHelper {
    /**
     * Platform MediaStore files URI for the "external" volume, separate from the MediaManagerStore
     * files URI below.
     */
    public final static Uri EXTERNAL_NATIVE_FILE_CONTENT_URI = MediaStore.Files.getContentUri("external");
    public final static Uri EXTERNAL_IMAGE_CONTENT_URI = MediaManagerStore.Images.EXTERNAL_CONTENT_URI;
    public final static Uri EXTERNAL_VIDEO_CONTENT_URI = MediaManagerStore.Video.EXTERNAL_CONTENT_URI;
    /**
     * Target of insert, query and delete here; its authority also picks the provider that runs
     * batch operations.
     */
    public final static Uri EXTERNAL_FILE_CONTENT_URI = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
	
	/**
	 * Fills values with title, display name, bucket columns and _data derived from path,
	 * overwriting any of those keys the caller set, since the caller's ContentValues is modified
	 * in place. Returns the new row's URI, or null on null input, a missing resolver or any
	 * exception.
	 */
	public static Uri insertFile(Context context, String path, ContentValues values) {
		if(context == null || path == null) {
			Log.w("MediaProviderHelper", "[HTCAlbum][MediaProviderHelper][insertFile] illegal input parameter");
			return null;
		}
		
		final String title = FileOperationHelper.getFileNameWithoutExtension(path);
		final String displayName = FileOperationHelper.getFileName(path);
		String parent = FileOperationHelper.getFileParent(path);
		
		// A path with no parent yields an empty string, so the bucket ID and bucket name are built
		// from "" rather than null.
		if(parent == null) {
			parent = "";
		}
        
		if(values == null) {
			values = new ContentValues();
		}
		
		Uri uri = null;
		try {
			// The bucket ID comes only from the parent folder, so every file under one folder gets
			// the same bucket_id.
			final long bucketId = FileOperationHelper.genBucketID(parent);
			values.put(MediaStore.MediaColumns.TITLE, title);
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
			values.put("bucket_id", bucketId);
			values.put("bucket_display_name", FileOperationHelper.getFileName(parent));
			values.put("_data", path);
			
			final ContentResolver cr = context.getContentResolver();
			if(cr != null) {
				uri = cr.insert(EXTERNAL_FILE_CONTENT_URI, values);
			}
		} catch(Exception e) {
			Log.w("MediaProviderHelper", "[HTCAlbum][MediaProviderHelper][insertData] insert file failed.");
			uri = null;
		}
		
		return uri;
	}
	
	/**
	 * Id -1 builds an update with no selection, which applies values to every row contentUri
	 * addresses. Any other Id limits the update to that row, e.g. Id 42 gives the selection "_id =
	 * 42".
	 */
	public static ContentProviderOperation createProviderOperation(final Uri contentUri, int Id,
			final ContentValues values) {
		if(Id == -1) {
			return ContentProviderOperation.newUpdate(contentUri).withValues(values).build();
		}
		final String selection = MediaStore.MediaColumns._ID + " = "+ Id;
		return ContentProviderOperation.newUpdate(contentUri).withSelection(selection, null)
				.withValues(values).build();
	}
	
	/**
	 * Runs all operations in one applyBatch call on the files authority, so every operation must
	 * target that provider. Returns the sum of the per-result counts, e.g. updates touching 1, 0
	 * and 2 rows give 3; returns 0 for an empty result and -1 for a null context or resolver or
	 * any exception.
	 */
	public static int applyBatchUpdate(Context context, ArrayList<ContentProviderOperation> operations) {
		int nResult = -1;
		
		if(context == null) {
			Log.w("MediaProviderHelper", "[HTCAlbum][MediaProviderHelper][applyBatchUpdate] context is null.");
			return nResult;
		}
		
		final ContentResolver cr = context.getContentResolver();
		if(cr == null) {
			Log.w("MediaProviderHelper", "[HTCAlbum][MediaProviderHelper][applyBatchUpdate] ContentResolver is null.");
			return nResult;
		}
		
		try {
			final ContentProviderResult[] providerResult = cr.applyBatch(EXTERNAL_FILE_CONTENT_URI.getAuthority(), operations);
			if(providerResult != null) {
				nResult = 0;
				for(ContentProviderResult result : providerResult) {
					if(result != null) {
						nResult += result.count;
					}
				}
				Log.d("MediaProviderHelper", "[HTCAlbum][MediaProviderHelper][applyBatchUpdate]: " + nResult);
			}
		} catch (Exception e) {
			Log.w("MediaProviderHelper", "[HTCAlbum][MediaProviderHelper][applyBatchUpdate]: exception", e);
			nResult = -1;
		}
		
		return nResult;
	}
	
	/**
	 * Returns the query cursor or null; the caller owns a non-null cursor and must close it.
	 */
	public static Cursor getFileCursor(Context context, String[] columns, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		if(context == null) {
			Log.w("MediaProviderHelper", "[HTCAlbum][MediaProviderHelper][getFileCursor] context is null.");
			return cursor;
		}
		
		final ContentResolver cr = context.getContentResolver();
		if(cr == null) {
			return cursor;
		}
		
		try {
			cursor = cr.query(EXTERNAL_FILE_CONTENT_URI, columns, selection, selectionArgs, sortOrder);
		} catch(Exception e) {
			Log.d2("MediaProviderHelper", "[getFileCursor] e = "+e);
		} 

		return cursor;
	}
	
	/**
	 * True only when at least one row was deleted; zero rows, an exception or a missing resolver
	 * all give false.
	 */
	public static boolean deleteData(Context context, String where, String[] args) {
		boolean bRes = false;
		
		if(context == null) {
			Log.w("MediaProviderHelper", "[HTCAlbum][MediaProviderHelper][deleteData] context is null.");
			return bRes;
		}

		int num = -1;
		final ContentResolver cr = context.getContentResolver();
		if(cr != null) {
			try {
				num = cr.delete(EXTERNAL_FILE_CONTENT_URI, where, args);
			} catch(Exception e) {
				Log.d2("MediaProviderHelper", "[deleteData] e = "+e);
			}
		} else {
			return bRes;
		}
		
		if(num > 0) {
			bRes = true;
		}
		return bRes;
	}
	
	/**
	 * Notifies the image and video tables rather than the files table that the other methods write
	 * to.
	 */
	public static void notifyChange(Context context) {
		if(context == null) {
			Log.w("MediaProviderHelper", "[HTCAlbum][MediaProviderHelper][notifyChange] context is null");
			return;
		}

		final ContentResolver cr = context.getContentResolver();
		if(cr != null) {
			cr.notifyChange(EXTERNAL_IMAGE_CONTENT_URI, null);
			cr.notifyChange(EXTERNAL_VIDEO_CONTENT_URI, null);
		}
	}

	/**
	 * Returns the trailing ID only for content URIs whose authority is "media" or "mediamanager",
	 * otherwise -1; contentUri must be non-null.
	 */
	public static final long parseId(Uri contentUri) {
	    String type = contentUri.getScheme();
	    String autho = contentUri.getAuthority();
	    if ("content".equals(type) && ("media".equals(autho)||"mediamanager".equals(autho))) {
	        return ContentUris.parseId(contentUri);
	    }
	    return -1;
	} 
	
	/**
	 * Passes 1 for video and 0 otherwise, the same codes the String overload uses for video and
	 * image types.
	 */
	public static Uri convertToMPUri(Uri uri, boolean isVideo) {
	    if (uri == null) {
	        Log.w("MediaProviderHelper", "[convertToMPUri]can't get source " + uri);
	        return null;
	    }
	    
        uri = isVideo ? MediaManager.convertURI_MMPtoMP(uri, 1, null)
                : MediaManager.convertURI_MMPtoMP(uri, 0, null);
        
	    return uri;
	}
	
	public static Uri convertToMPUri(Uri uri, String type) {
	    if (uri == null) {
	        Log.w("MediaProviderHelper", "[convertToMPUri]can't get source " + uri);
	        return null;
	    }
	    // A null type uses the one-argument conversion; otherwise the MIME prefix picks the code,
	    // e.g. "video/mp4" gives 1 and "audio/mpeg" gives 2.
	    if (type == null) {
	        uri = MediaManager.convertURI_MMPtoMP(uri);
	    } else if (type.startsWith("image")) {
	        uri = MediaManager.convertURI_MMPtoMP(uri, 0, null);
	    } else if (type.startsWith("video")) {
	        uri = MediaManager.convertURI_MMPtoMP(uri, 1, null);
	    } else { // neither image nor video
	        uri = MediaManager.convertURI_MMPtoMP(uri, 2, null);
	    }
	    return uri;
	}
}
