/*
 * Marks burst photos through the favorite column, grouping them by file path rather than by bucket
 * in the media store's files table. doBrustDBUpdate2 passes the path through a wrapper to
 * doBrustDBUpdate2_2. That method finds burst shots and "_COVER.jpg" files by glob, sorts them by
 * path and groups consecutive rows by the prefix GetBurstPrefix cuts from each path. A group with
 * a cover goes to UpdateBurstDbValue_Burst2, which sets 0x10 on shots and 0x10 plus 0x20 on the
 * cover; a group without one goes to ClearBurstDbValue_Burst2, which removes those bits.
 */
package com.htc.mediamanager.updatefavorite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.LOG;

import java.util.HashSet;
import java.util.Iterator;

public class BurstScannUtil2 {
	/**
	 * Uses the same tag string as BurstScannUtil, so both classes log under one tag.
	 */
	protected static String LOG_TAG    = "BurstScannUtil";
	
	/**
	 * The path is used as given, with no "/DCIM" appended, and becomes the leading part of the
	 * glob patterns; any exception is logged and yields false.
	 */
	public static boolean doBrustDBUpdate2(Context context, String strStoragePath)
	{
		boolean bRet           = false;

		try
		{
			String strBurstPath        = strStoragePath;

			bRet                       = doBrustDBUpdate2_1(context,strBurstPath);
		}
		catch(Exception e)
		{
			LOG.E(LOG_TAG,"[MediaCacheService][doBrustDBUpdate2][excep]"+e.toString());
		}
		finally
		{
			LOG.D(LOG_TAG,"[MediaCacheService][doBrustDBUpdate2]-");
		}
		return bRet;
	}
	
	/**
	 * Only adds another catch-and-log layer around doBrustDBUpdate2_2.
	 */
	private static boolean doBrustDBUpdate2_1(Context context, String strBurstPath)
	{
		boolean bRet           = false;
		
		try
		{
			bRet                       = doBrustDBUpdate2_2(context,strBurstPath);
		}
		catch(Exception e)
		{
			LOG.E(LOG_TAG,"[MediaCacheService][doBrustDBUpdate2_1][excep]"+e);
		}
		finally
		{
			LOG.D(LOG_TAG,"[MediaCacheService][doBrustDBUpdate2_1]-");
		}
		return bRet;
	}
	
	// Returns the path up to and including the last "BURST", or null if there is none
	private static String GetBurstPrefix(String sDisplayName)
	{
		final String BURST_FLAG   = "BURST";
    	// Example: "/sd/DCIM/100MEDIA/IMAG0001_BURST002.jpg" and ".../IMAG0001_BURST001_COVER.jpg"
    	// both give "/sd/DCIM/100MEDIA/IMAG0001_BURST", so the shots and cover of one burst share
    	// a prefix.
    	int nIndex                = sDisplayName.lastIndexOf(BURST_FLAG);
    	// A match at index 0 also gives null; paths from the query have "IMAG" before "_BURST", so
    	// that case does not arise from them.
    	if(nIndex<=0)
    	{
    		return null;
    	}
    	int nBurstLength       = BURST_FLAG.length();
    	return sDisplayName.substring(0, nIndex+nBurstLength);
	}
	
	/**
	 * Returns false only when the query gives no cursor or an exception is thrown; the cursor is
	 * closed in every case.
	 */
	private static boolean doBrustDBUpdate2_2(Context context, String strBurstPath)
	{
		boolean bRet                = false;
		Cursor cur                  = null;

		try
		{
			final String[] EXTERNAL_IMAGE_PROJECTION = new String[]{"_id", "_data", "favorite"};
			final String sBurstSelection             = "(_data glob ?)"+" ";
			final String sBurstSelection2            = "(_data glob ?)";
			final String sBurstOrderBy               = "_data ASC";
			// The first pattern selects shots like ".../IMAG0001_BURST002.jpg" and the second
			// selects covers like ".../IMAG0001_BURST001_COVER.jpg". The "*" after the base path
			// may span subfolders, and GLOB is case-sensitive, so only a lowercase ".jpg" matches.
			String[] sArgs                           = {strBurstPath+"*/IMAG[0-9][0-9][0-9][0-9]*_BURST[0-9][0-9][0-9].jpg", strBurstPath+"*/IMAG[0-9][0-9][0-9][0-9]*_BURST[0-9][0-9][0-9]_COVER.jpg"};
			
			final Uri uri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
			
			cur                                 = context.getContentResolver().query(uri,EXTERNAL_IMAGE_PROJECTION,sBurstSelection+" or  "+sBurstSelection2, sArgs,sBurstOrderBy);
			if(null == cur)
			{
				return bRet;
			}

			HashSet<Long> arrFavorite           = new HashSet<Long>();
			// Null until the first row is read; equalsIgnoreCase treats prefixes that differ only
			// in letter case as one burst.
			String strTargetBurstPrefix         = null;
			long nCoverPhotoID                  = 0;
			long nCoverFavorite                 = 0;
			String sCoverPhotoPath              = null;
			while (cur.moveToNext())
			{
				final long id                             = cur.getLong(0);
				final String sImagePath                   = cur.getString(1);
				final long favorite                       = cur.getLong(2);
				String sBurstPrefix                       = BurstScannUtil2.GetBurstPrefix(sImagePath);

				// Rows are sorted by path; a new burst prefix closes the previous burst group
				if (null!=strTargetBurstPrefix&&strTargetBurstPrefix.equalsIgnoreCase(sBurstPrefix)==false)
				{
					if(0 != nCoverPhotoID)
					{
						UpdateBurstDbValue_Burst2(context,arrFavorite,nCoverPhotoID,nCoverFavorite,strTargetBurstPrefix,sCoverPhotoPath);
					}
					else
					{
						ClearBurstDbValue_Burst2(context,arrFavorite,strTargetBurstPrefix);
					}
					// Resets state and seeds the new group with the current row, which the
					// continue below would otherwise drop.
					nCoverPhotoID                           = 0;
					nCoverFavorite                          = 0;
					sCoverPhotoPath                         = null;
					arrFavorite.clear();
					strTargetBurstPrefix                    = sBurstPrefix;
					arrFavorite.add(favorite);
					// Always true right after the reset; checks whether the new group's first row
					// is its cover.
					if(0 == nCoverPhotoID)
					{
						if(sImagePath.endsWith("_COVER.jpg"))
						{
							nCoverPhotoID                       = id;
							nCoverFavorite                      = favorite;
							sCoverPhotoPath                     = sImagePath;
							LOG.D(LOG_TAG,"[MediaCacheService][doBrustDBUpdate2_2]cover1:"+sCoverPhotoPath);
						}
					}
					continue;
				}
				if(null == strTargetBurstPrefix)
				{
					strTargetBurstPrefix                    = sBurstPrefix;
				}
				if(false == arrFavorite.contains(favorite))
				{
					arrFavorite.add(favorite);
				}
				
				if(0 == nCoverPhotoID)
				{
					if(sImagePath.endsWith("_COVER.jpg"))
					{
						nCoverPhotoID                       = id;
						nCoverFavorite                      = favorite;
						sCoverPhotoPath                     = sImagePath;
						LOG.D(LOG_TAG,"[MediaCacheService][doBrustDBUpdate2_2]cover1:"+sCoverPhotoPath);
					}
				}
			}

			// Flushes the final group. With an empty cursor the set is empty, so
			// ClearBurstDbValue_Burst2 updates nothing.
			if(0 != nCoverPhotoID)
			{
				UpdateBurstDbValue_Burst2(context,arrFavorite,nCoverPhotoID,nCoverFavorite,strTargetBurstPrefix,sCoverPhotoPath);
				arrFavorite.clear();
			}
			else
			{
				ClearBurstDbValue_Burst2(context,arrFavorite,strTargetBurstPrefix);
			}
			bRet = true;
		}
		catch(Exception e)
		{
			LOG.E(LOG_TAG,"[MediaCacheService][doBrustDBUpdate2_2]"+e);
		}
		finally
		{
			 if (null != cur)
			 {
				 cur.close();
			 }
		}
		
		return bRet;
	}
	
	// Flags the non-cover burst shots with 0x10 and the cover photo with 0x10 and 0x20
	private static boolean UpdateBurstDbValue_Burst2(Context context, HashSet<Long> arrFavorite,long nCoverPhotoId,long nCoverFavorite,String bucketID,String sCoverPhotoPath)
	{
	    boolean bRet                    = true;
		try
		{
			// bucketID here carries the burst prefix, so "prefix%" under LIKE reaches every file
			// of that burst. One update runs per distinct value lacking 0x10, e.g. 2 becomes 18,
			// and 0 or null becomes 16.
			Iterator<Long> it           =  arrFavorite.iterator();
			if(null != it)
			{
				while(it.hasNext())
				{
					long nFavorite       = it.next();

					if(0 != (nFavorite&0x10))
					{
						continue;
					}
					String sSelect          = "(_data like ? )";
					String[] sSelectArgv    = new String[1];
					sSelectArgv[0]          = bucketID+"%";
					
					final Uri uri           = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
					// Keeps the cover out of this update; it is handled separately below.
					sSelect                 += " AND "+"(_id is not "+Long.toString(nCoverPhotoId)+")";
					if(0 == nFavorite)
					{
						sSelect         += " AND ((favorite is 0) OR (favorite is null))";
					}
					else
					{
						sSelect         += " AND "+"(favorite = "+nFavorite+")";
					}
					// The name filter takes shots such as IMAG0001_BURST002.jpg and leaves out the
					// "_COVER.jpg" file.
					sSelect                 += " AND (_display_name GLOB 'IMAG[0-9][0-9][0-9][0-9]*_BURST[0-9][0-9][0-9].[Jj][Pp][Gg]')";
					if(0 == (nFavorite&0x10))
					{
						nFavorite      += 16;
					}
					ContentValues cv = new ContentValues();
					
					cv.put("favorite", Long.valueOf(nFavorite));
					int nCount = context.getContentResolver().update(uri,cv, sSelect, sSelectArgv);
					LOG.D(LOG_TAG,"[MediaCacheService][UpdateBurstDbValue_Burst2][Burst]-"+bucketID+","+nCount+","+nFavorite);
				}
			}
			
			// Adds whichever of 0x10 and 0x20 is missing on the cover, selected by id alone; e.g.
			// 0 becomes 48 and 32 becomes 48, while a cover already at 48 is left alone.
			if(0 == (nCoverFavorite&0x10)||0 == (nCoverFavorite&0x20))
			{
				String sWhereClause      = "_id = ? ";
				String[] whereArgs       = {Long.toString(nCoverPhotoId)};
				final Uri uri            = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;

				if(0 == (nCoverFavorite&0x10))
				{
					nCoverFavorite  += 16;
				}
				if(0 == (nCoverFavorite&0x20))
				{
					nCoverFavorite += 32;
				}
				ContentValues cv = new ContentValues();
				cv.put("favorite", Long.valueOf(nCoverFavorite));
				int nCount = context.getContentResolver().update(uri,cv, sWhereClause,whereArgs);
				LOG.D(LOG_TAG,"[MediaCacheService][UpdateBurstDbValue_Burst2][cover]-"+sCoverPhotoPath+","+nCount+","+nCoverPhotoId+","+nCoverFavorite);
			}
			bRet = true;
		}
		catch (Exception e)
		{
			LOG.E(LOG_TAG,"[MediaCacheService][UpdateBurstDbValue_Burst2]"+e);
		}
		
		return bRet;
	}
	
	
	
	// Without a cover photo, strips the 0x10 and 0x20 flags from the group again
	private static boolean ClearBurstDbValue_Burst2(Context context, HashSet<Long> arrFavorite,String bucketID)
	{
	    boolean bRet                    = true;
		try
		{
			// For each distinct value carrying 0x10 or 0x20, rows under the prefix that hold
			// exactly that value and have a shot file name lose both bits, e.g. 50 becomes 2.
			Iterator<Long> it           =  arrFavorite.iterator();
			if(null != it)
			{
				while(it.hasNext())
				{
					long nFavorite       = it.next();

					if(16 != (nFavorite&0x10)&&32 != (nFavorite&0x20))
					{
						continue;
					}
					String sSelect          = "(_data like ? )";
					String[] sSelectArgv    = new String[1];
					sSelectArgv[0]          = bucketID+"%";
					
					final Uri uri           = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
					sSelect                 += " AND "+"(favorite = "+nFavorite+")";
					sSelect                 += " AND (_display_name GLOB 'IMAG[0-9][0-9][0-9][0-9]*_BURST[0-9][0-9][0-9].[Jj][Pp][Gg]')";
					if(16 == (nFavorite&0x10))
					{
						nFavorite      -= 16;
					}
					if(32 == (nFavorite&0x20))
					{
						nFavorite      -= 32;
					}
					ContentValues cv = new ContentValues();

					cv.put("favorite", Long.valueOf(nFavorite));
					int nCount = context.getContentResolver().update(uri,cv, sSelect, sSelectArgv);
					LOG.D(LOG_TAG,"[MediaCacheService][ClearBurstDbValue_Burst2][Burst]-"+bucketID+","+nCount+","+nFavorite);
				}
			}
			bRet = true;
		}
		catch (Exception e)
		{
			LOG.E(LOG_TAG,"[MediaCacheService][ClearBurstDbValue_Burst2]"+e);
		}
		
		return bRet;
	}
}
