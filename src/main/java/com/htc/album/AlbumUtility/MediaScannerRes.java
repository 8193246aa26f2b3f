/*
 * Finds or creates the media-store content URI for a file path, and also acts as a
 * scanner-connection client that records connection and scan results in public fields.
 * SyncScanSingleFile first asks QueryUri for an existing image or video row with that path; only
 * if none is found does it call MakeUri to insert a new row. A null path gives null. Both helpers
 * log and return null on any exception instead of throwing.
 */
package com.htc.album.AlbumUtility;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.provider.MediaStore;

import com.htc.album.helper.MediaProviderHelper;

public class MediaScannerRes implements MediaScannerConnectionClient{   

    private static String LOG_TAG = "MediaScannerRes";
    public Uri mUriImage;
    public boolean mScanFinish;
    public boolean mbConnect;
    public MediaScannerRes()
    {
        
    }
    /**
     * Called when a scan finishes. The scanned file's URI is stored before the finish flag is set.
     */
    public void onScanCompleted(String path, Uri uri) {
        
        mUriImage = uri;
        mScanFinish = true;
    }
    /**
     * Only sets the flag; it starts no scan itself.
     */
    public void onMediaScannerConnected() {
        
        mbConnect = true;        
        
    }  
    public static final Uri MakeUri(
            Activity act,
            String path,
            String mimeType)
    {
        Uri uri = null;
        try 
        {
            // Inserts a row holding only the file path into the external videos table for a video
            // MIME type, otherwise into the external images table. Returns null if the insert
            // throws.
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DATA, path);
            Uri base = (mimeType != null && mimeType.startsWith("video"))
                    ? MediaProviderHelper.EXTERNAL_VIDEO_CONTENT_URI
                    : MediaProviderHelper.EXTERNAL_IMAGE_CONTENT_URI;
            uri = act.getContentResolver( ).insert(
                    base,
                    cv);
        } 
        catch (Exception e) 
        {
            Log.d (LOG_TAG, "[HTCAlbum][MakeUri][Exception]" + e);
        } 
        finally 
        {
            Log.d (LOG_TAG, "[HTCAlbum][MakeUri]-" + uri);
        }
        return uri;
    }
    /**
     * Looks up the first row in the external files table whose data column matches the path and
     * whose media type is image or video, and returns that row's content URI.
     */
    public static final Uri QueryUri (
            Activity act,
            String path,
            String mimeType)
    {
        Uri uri = null;
        Cursor cur = null;
        String[] cols = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.MIME_TYPE
        };
        // The final selection joins the media-type test to this clause with AND, with the path
        // bound as the single argument.
        String where = MediaStore.Files.FileColumns.DATA + " like ?";
        where = "("+MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")"
                + " AND " + where;
        String[] whereArgs = {path};
        Uri baseUri = MediaProviderHelper.EXTERNAL_FILE_CONTENT_URI;
        try 
        {
            cur = act.getContentResolver().query(baseUri, cols, where, whereArgs, null );            
            if(cur != null)
            {
                long rowId = -1;
                String mime = null;                
                // Only the first matching row is used. With no rows, rowId stays -1 and null is
                // returned.
                if (cur.moveToNext())
                {
                    rowId = cur.getLong(0);
                    mime = cur.getString(2);
                }

                if(rowId != -1)
                {
                    Uri base = baseUri;
                    // The row's own MIME type picks the images or videos table for the returned
                    // URI. Any other type, or a missing one, keeps the files-table base, and the
                    // id is appended to whichever base was chosen.
                    if (mime != null) 
                    {
                        if (mime.startsWith("image")) 
                        {
                            base = MediaProviderHelper.EXTERNAL_IMAGE_CONTENT_URI;
                        } 
                        else if (mime.startsWith("video")) 
                        {
                            base = MediaProviderHelper.EXTERNAL_VIDEO_CONTENT_URI;
                        }
                    }
                    uri = ContentUris.withAppendedId(base, rowId);                    
                }
            }            
        }
        catch(Exception e)
        {
            Log.d (LOG_TAG, "[HTCAlbum][Exception]" + e);
        }
        finally
        {
            // The cursor is closed on every path, including after an exception.
            if(cur != null)
            {
                cur.close();
            }
            Log.d (LOG_TAG, "[HTCAlbum][QueryUri]-" + uri);
        }
        
        return uri;
    }
    public static final Uri SyncScanSingleFile (
            Activity act,
            String path,
            String mimeType)
    {
        Log.d (LOG_TAG, "[SyncScanSingleFile]+" + path + "," + mimeType);
        Uri uri = null;
        // A null path skips both the lookup and the insert, so null is returned.
        if (path == null) 
        {
        }
        else 
        {
            uri = QueryUri (act, path, mimeType);
            if(uri != null)
            {
                Log.d (LOG_TAG, "[SyncScanSingleFile]-" + uri);            
            }
            else
            {
                // Reached only when no existing row matched; the result may still be null if the
                // insert threw.
                uri = MakeUri(act, path, mimeType);
                Log.d (LOG_TAG, "[SyncScanSingleFile]-" + uri);
            }            
        }
        return uri;
    }
 
}
