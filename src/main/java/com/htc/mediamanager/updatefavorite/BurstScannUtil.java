/*
 * Marks burst-shot photos in the media store through their favorite column. doBrustDBUpdate looks
 * in storagePath/DCIM for folders named like "100BURST". For each one, doBrustDBUpdate2 reads the
 * folder's image rows sorted by bucket and groups consecutive rows that share a bucket id. For
 * each group it notes the distinct favorite values and the first "_COVER.jpg" row. A group with a
 * cover goes to UpdateBurstDbValue_Burst, which sets bit 0x10 on the shots and 0x10 plus 0x20 on
 * the cover; a group without one goes to ClearBurstDbValue_Burst1, which removes those bits again.
 */
package com.htc.mediamanager.updatefavorite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.LOG;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;

public class BurstScannUtil {
	protected static String LOG_TAG             = "BurstScannUtil";
	/**
	 * Equals 0x10 | 0x20, the pair of bits UpdateBurstDbValue_Burst gives a cover photo.
	 */
	public  static int  BURST_COVER_PHOTO    = 0x30;
	
	private static final Uri IMAGE_URI = MediaManagerStore.Images.EXTERNAL_CONTENT_URI;
	
	/**
	 * True only when the first three characters are digits, so "100BURST" passes while "AB1BURST"
	 * or a two-character name fails; a null name throws from length().
	 */
	public static boolean isXXXNumeric(String sDirName)
	{
		boolean bRet     = false;
		int     nLength = sDirName.length();
		if(3 > nLength)
		{
			return bRet;
		}
		for(int i=0;i<nLength&&i<3;i++)
		{
			if(false == Character.isDigit(sDirName.charAt(i)))
			{
				return bRet;
			}
		}
		bRet = true;
		return bRet;
	}
	
	/**
	 * Appends "/DCIM" to the storage root and delegates; any exception is logged and yields false.
	 */
	public static boolean doBrustDBUpdate(Context context, String strStoragePath)
	{
		boolean bRet           = false;
		
		try
		{
			String strStorageRootPath  = strStoragePath;
			String strDcimPath         = strStorageRootPath+"/DCIM";
			bRet                       =  doBrustDBUpdate1(context,strDcimPath);
		}
		catch(Exception e)
		{
			LOG.E(LOG_TAG,"[MediaCacheService][doBrustDBUpdate][excep]"+e.toString());
		}
		finally
		{
			LOG.D(LOG_TAG,"[MediaCacheService][doBrustDBUpdate]-");
		}
		return bRet;
	}
	
	/**
	 * Returns true when the DCIM folder is missing or lists nothing, since there is nothing to
	 * process. Otherwise the result reflects only the last qualifying folder processed, and is
	 * false when none qualified.
	 */
	private static boolean doBrustDBUpdate1(Context context, String strDcimPath)
	{
		boolean bRet                = true;

		try
		{
			bRet                     = false;
			
			File dcimFolder          = new File(strDcimPath); 
			if(false == dcimFolder.exists())     
			{
				LOG.D(LOG_TAG,"[MediaCacheService][doBrustDBUpdate1] dcimFolder not exist"+strDcimPath);
				return true;
			}
		
			String[] arrDcimSub = dcimFolder.list();
			if(null == arrDcimSub||0 == arrDcimSub.length)
			{
				LOG.D(LOG_TAG,"[MediaCacheService][doBrustDBUpdate1] arrDcimSub is null or 0"+arrDcimSub);
				return true;
			}
		
			for(int i=0;i<arrDcimSub.length;i++)
			{
				// Only eight-character entries made of three digits plus "BURST" qualify, e.g.
				// "100BURST"; "IMAGE_BURST" fails on length and "ABCBURST" fails the digit check.
				if(null == arrDcimSub[i]||false == arrDcimSub[i].endsWith("BURST")||8 != arrDcimSub[i].length()||false == isXXXNumeric(arrDcimSub[i]))
				{
					continue;
				}
				
				bRet = doBrustDBUpdate2(context,strDcimPath+"/"+arrDcimSub[i]);
			}
		}
		catch(Exception e)
		{
			LOG.E(LOG_TAG,"[MediaCacheService][doBrustDBUpdate1][excep]"+e);
		}
		finally
		{
			LOG.D(LOG_TAG,"[MediaCacheService][doBrustDBUpdate1]-");
		}
		return bRet;
	}
	
	/**
	 * The LIKE argument "path/%" selects every image under the folder, and sorting by bucket_id
	 * keeps each bucket's rows adjacent. Returns false only when the query gives no cursor or an
	 * exception is thrown; the cursor is closed in every case.
	 */
	private static boolean doBrustDBUpdate2(Context context, String strBurstPath)
	{
		boolean bRet                = false;
		Cursor cur                  = null;

		try
		{
			final String[] EXTERNAL_IMAGE_PROJECTION = new String[]{"_id", "_data", "favorite", "bucket_id", "bucket_display_name"};
			final String sBurstSelection = "bucket_id is not null AND _data like ? ";
			final String sBurstOrderBy   = "bucket_id DESC";
			String[] sArgs               = {strBurstPath+"/%"};
			
			cur                                 = context.getContentResolver().query(IMAGE_URI,EXTERNAL_IMAGE_PROJECTION,sBurstSelection, sArgs,sBurstOrderBy);
			if(null == cur)
			{
				return bRet;
			}

			// Distinct favorite values in the current group; each value later drives one update
			// that rewrites all rows holding exactly it.
			HashSet<Long> arrFavorite           = new HashSet<Long>();
			// Zero means no group has started yet; the first row adopts its bucket id below.
			long nTargetBuckID                  = 0;
			long nCoverPhotoID                  = 0;
			long nCoverFavorite                 = 0;
			String sBucketDisplayName           = "";
			while (cur.moveToNext())
			{
				final long id                             = cur.getLong(0);
				final long favorite                       = cur.getLong(2);
				final long bucketID                       = cur.getLong(3);

				// Rows are sorted by bucket; a new bucket id closes the previous burst group
				if (0 != nTargetBuckID && nTargetBuckID != bucketID)
				{
					if(0 != nCoverPhotoID)
					{
						UpdateBurstDbValue_Burst(context,arrFavorite,nCoverPhotoID,nCoverFavorite,nTargetBuckID,sBucketDisplayName);
					}
					else
					{
						ClearBurstDbValue_Burst1(context,arrFavorite,nCoverPhotoID,nCoverFavorite,nTargetBuckID,sBucketDisplayName);
					}
					// Resets state and seeds the new group with the current row, which the
					// continue below would otherwise drop.
					nCoverPhotoID                           = 0;
					nCoverFavorite                          = 0;
					arrFavorite.clear();
					arrFavorite.add(favorite);
					nTargetBuckID                           = bucketID;
					sBucketDisplayName                      = cur.getString(4);
					// Always true right after the reset; checks whether the new group's first row
					// is its cover.
					if(0 == nCoverPhotoID)
					{
						String sImagePath                     = cur.getString(1);
						if(sImagePath.endsWith("_COVER.jpg"))
						{
							nCoverPhotoID                       = id;
							nCoverFavorite                      = favorite;
						}
						LOG.D(LOG_TAG,"[MediaCacheService][doBrustDBUpdate2]cover3:"+sImagePath);
					}
					continue;
				}
				if(0 == nTargetBuckID)
				{
					nTargetBuckID                           = bucketID;
					sBucketDisplayName                      = cur.getString(4);
				}
				if(false == arrFavorite.contains(favorite))
				{
					arrFavorite.add(favorite);
				}
				
				
				// Only the first cover row of a group is kept.
				if(0 == nCoverPhotoID)
				{
					String sImagePath                     = cur.getString(1);
					if(sImagePath.endsWith("_COVER.jpg"))
					{
						nCoverPhotoID                       = id;
						nCoverFavorite                      = favorite;
						LOG.D(LOG_TAG,"[MediaCacheService][doBrustDBUpdate2]cover1:"+sImagePath);
					}
				}
			}

			// Flushes the final group, which no bucket change closes. With an empty cursor the set
			// is empty, so ClearBurstDbValue_Burst1 updates nothing.
			if(0 != nCoverPhotoID)
			{
				UpdateBurstDbValue_Burst(context,arrFavorite,nCoverPhotoID,nCoverFavorite,nTargetBuckID,sBucketDisplayName);
				arrFavorite.clear();
			}
			else
			{
				ClearBurstDbValue_Burst1(context,arrFavorite,nCoverPhotoID,nCoverFavorite,nTargetBuckID,sBucketDisplayName);
			}
			bRet = true;
		}
		catch(Exception e)
		{
			LOG.E(LOG_TAG,"[MediaCacheService][doBrustDBUpdate2]"+e);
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
	private static boolean UpdateBurstDbValue_Burst(Context context, HashSet<Long> arrFavorite,long nCoverPhotoId,long nCoverFavorite,long bucketID,String sBucketDisplayName)
	{
	    boolean bRet                    = true;
		try
		{
			// Matching each exact value keeps a row's other bits while 16 is added; e.g. rows with
			// favorite 1 become 17, and rows with 0 or null become 16.
			Iterator<Long> it           =  arrFavorite.iterator();
			if(null != it)
			{
				while(it.hasNext())
				{
					long nFavorite       = it.next();

					// Values already carrying 0x10 need no change.
					if(0 != (nFavorite&0x10))
					{
						continue;
					}
					String sSelect          = "(bucket_id = "+Long.toString(bucketID)+") AND "+"(_id is not "+Long.toString(nCoverPhotoId)+")";
					if(0 == nFavorite)
					{
						sSelect         += " AND ((favorite is 0) OR (favorite is null))";
					}
					else
					{
						sSelect         += " AND "+"(favorite = "+nFavorite+")";
					}
					// Limits the update to files named IMAGnnnn.jpg with the extension in any
					// case, which also leaves out the "_COVER.jpg" row.
					sSelect                 += " AND (_display_name GLOB 'IMAG[0-9][0-9][0-9][0-9].[Jj][Pp][Gg]')";
					if(0 == (nFavorite&0x10))
					{
						nFavorite      += 16;
					}
					ContentValues cv = new ContentValues();

					cv.put("favorite", Long.valueOf(nFavorite));
					int nCount = context.getContentResolver().update(IMAGE_URI,cv, sSelect, null);
					LOG.D(LOG_TAG,"[MediaCacheService][UpdateBurstDbValue_Burst][Burst]-"+sBucketDisplayName+","+bucketID+","+nCount+","+nFavorite);
				}
			}
			
			// Adds only the missing cover bits: 0 becomes 48, 16 becomes 48 and 33 becomes 49,
			// while 48 skips the update.
			if(0 == (nCoverFavorite&0x10)||0 == (nCoverFavorite&0x20))
			{
				String sWhereClause      = "bucket_id =? AND _id = ? ";
				String[] whereArgs       = {Long.toString(bucketID),Long.toString(nCoverPhotoId)};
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
				int nCount = context.getContentResolver().update(IMAGE_URI,cv, sWhereClause,whereArgs);
				LOG.D(LOG_TAG,"[MediaCacheService][UpdateBurstDbValue_Burst][cover]-"+sBucketDisplayName+","+bucketID+","+nCount+","+nCoverPhotoId+","+nCoverFavorite);
			}
			
			bRet = true;
		}
		catch (Exception e)
		{
			LOG.E(LOG_TAG,"[MediaCacheService][UpdateBurstDbValue_Burst]"+e);
		}
		
		return bRet;
	}
	
	// Without a cover photo, strips the 0x10 and 0x20 flags from the group again
	private static boolean ClearBurstDbValue_Burst1(Context context, HashSet<Long> arrFavorite,long nCoverPhotoId,long nCoverFavorite,long bucketID,String sBucketDisplayName)
	{
	    boolean bRet                    = true;
		try
		{
			// Values with neither 0x10 nor 0x20 are skipped; otherwise each bit that is set is
			// subtracted, e.g. 49 becomes 1 and 16 becomes 0.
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
					String sSelect          = "(bucket_id = "+Long.toString(bucketID)+")";
					sSelect                 += " AND "+"(favorite = "+nFavorite+")";
					// Uses the same IMAGnnnn.jpg name filter as the update path, so only those
					// shots are cleared.
					sSelect                 += " AND (_display_name GLOB 'IMAG[0-9][0-9][0-9][0-9].[Jj][Pp][Gg]')";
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
					int nCount = context.getContentResolver().update(IMAGE_URI,cv, sSelect, null);
					LOG.D(LOG_TAG,"[MediaCacheService][ClearBurstDbValue_Burst1][Burst]-"+sBucketDisplayName+","+bucketID+","+nCount+","+nFavorite);
				}
			}
			bRet = true;
		}
		catch (Exception e)
		{
			LOG.E(LOG_TAG,"[MediaCacheService][ClearBurstDbValue_Burst1]"+e);
		}
		
		return bRet;
	}
}
