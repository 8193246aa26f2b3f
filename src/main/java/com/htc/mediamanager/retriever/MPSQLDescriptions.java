/*
 * Builds SQL WHERE and ORDER BY fragments as plain strings for media queries. The constant filters
 * are composed when the class loads, through AND/OR, which drop null or empty parts and wrap what
 * is left in parentheses. A filterInfo bitmask is split into regular, DRM and zoe flags, and
 * getMediaTypeWhereFilter_Internal turns those flags into a per-type clause. Folder paths from
 * DeviceStorageManagerEx become bucket_id IN lists or _data LIKE prefix clauses. Values are joined
 * into the SQL text itself, not passed as bound arguments.
 */
package com.htc.mediamanager.retriever;

import android.content.Context;
import android.text.TextUtils;

import com.htc.mediamanager.retriever.utils.DeviceStorageManagerEx;
import com.htc.mediamanager.retriever.utils.IDGenerator;

import java.util.ArrayList;

public class MPSQLDescriptions {

	/**
	 * Both bits of 192 (64 and 128) must be set, and a NULL favorite counts as 0, so it never
	 * matches.
	 */
	public static final String SQL_ZOE_V1_IMAGE_SHOT_ONLY_WHERE = "(IFNULL(favorite,0)&192=192)";
	/**
	 * A row passes when bit 64 is clear or both 64 and 128 are set, so only rows with 64 set and
	 * 128 clear are cut. A NULL favorite makes both tests NULL, which is why the IFNULL branch in
	 * the favorite filter is needed.
	 */
	private static final String SQL_IMAGE_ZOE_V1_COVER = OR("favorite&64=0", "favorite&192=192");
	/**
	 * The same shape with bits 16 and 48: a row fails only with 16 set and 32 clear.
	 */
	private static final String SQL_IMAGE_BURST_COVER = OR("favorite&16=0", "favorite&48=48");

	/**
	 * Declaration order matters: the two cover constants must be initialized first. A forward
	 * reference would read null, and mergeWhereString would silently drop it.
	 */
	private static final String SQL_IMAGE_FILTER_FAVORITE =	OR(new String[]{ "IFNULL(favorite,0)=0",
																														 AND(new String[]{SQL_IMAGE_ZOE_V1_COVER,
																																							SQL_IMAGE_BURST_COVER
																																						 })
																														 });
	private static final String SQL_IMAGE_SELFIE_COVER = OR("htc_type&2048=0",
																													"htc_type&6144=6144");
	
	/**
	 * A NULL htc_type passes outright; otherwise bits 2 and 4 must be clear and the selfie cover
	 * test must hold (2048 clear, or 4096 set as well).
	 */
	private static final String SQL_IMAGE_FILTER_HTCTYPE = OR(new String[]{"IFNULL(htc_type,0)=0",
																																 AND(new String[]{"htc_type&6=0",
																																									SQL_IMAGE_SELFIE_COVER})
																																 });
	private static final String SQL_IMAGE_DEFAULT_WHERE = AND(new String[]{SQL_IMAGE_FILTER_FAVORITE,
																																				 SQL_IMAGE_FILTER_HTCTYPE });

	
	private static final String SQL_VIDEO_DEFAULT_WHERE = "(favorite IS NULL OR favorite&64=0)";
	public static final String SQL_ZOE_V2_VIDEO_CONTENT_ONLY_DEFAULT_WHERE = "(IFNULL(htc_type,0)&1=1)";
  
  /**
   * Returns null for a null or empty list, or when every path is empty; otherwise each path is
   * hashed to a bucket id and quoted as a string, e.g. two paths give "(bucket_id in ('11',
   * '22'))" for ids 11 and 22.
   */
  private static String genSQL_bucketId(ArrayList<String> bucketPath) {

    String returnString = null;

    if (bucketPath != null && bucketPath.size() > 0) {

      ArrayList<String> bucketPathID = new ArrayList<String>();

      for (String path : bucketPath) {

        if (TextUtils.isEmpty(path)) {
          continue;
        }

        long path_id = IDGenerator.genBucketID(path);
        bucketPathID.add(Long.toString(path_id));
      }

      if (bucketPathID.size() > 0) {

        for (String pathID : bucketPathID) {

          if (TextUtils.isEmpty(pathID)) {
            continue;
          }

          if (returnString == null) {
            returnString = "(bucket_id in ('" + pathID;
          } else {
            returnString = returnString + "', '" + pathID;
          }
        }

        if (returnString != null) {
          returnString = returnString + "'))";
        }
      }
    }

    return returnString;
  }

	/**
	 * Builds prefix matches on _data, e.g. ["/x", "/y"] gives "(_data like '/x%' OR _data like
	 * '/y%')". Returns null when no non-empty path exists.
	 */
	private static String genSQL_dataLike(ArrayList<String> bucketPath) {
    String returnString = null;

    if (bucketPath != null && bucketPath.size() > 0) {
      for (String path : bucketPath) {

        if (TextUtils.isEmpty(path)) {
          continue;
        }

        if (returnString == null) {
          returnString = "(_data like '" + path;
        } else {
          returnString = returnString + "%' OR _data like '" + path;
        }
      }

      if (returnString != null) {
        returnString = returnString + "%')";
      }
    }

    return returnString;
  }
  
  
  /**
   * Returns null when the folder type has no paths, since genSQL_dataLike does.
   */
  public static String getVirtualFolderSQL(final Context context, final DeviceStorageManagerEx.FOLDER_TYPE type) {
  	String returnString = null;
  	
  	ArrayList<String> paths =  DeviceStorageManagerEx.getVirtualFolderPaths(context, type);
  	returnString = genSQL_dataLike(paths);
  	
  	return returnString;
  }

  /**
   * Returns null, not "", when there are no temp-convert paths, because genSQL_bucketId returns
   * null; AND/OR callers then drop it. isNot wraps the IN list in NOT.
   */
  private static String getTmpCvtSQLWhere(final Context context, boolean isNot) {
    String tmp_cvt_sql_where = "";

    ArrayList<String> paths = DeviceStorageManagerEx.getVirtualFolderPaths(context,
        DeviceStorageManagerEx.FOLDER_TYPE.TEMP_CVT);
    tmp_cvt_sql_where = genSQL_bucketId(paths);

    if (!TextUtils.isEmpty(tmp_cvt_sql_where)) {
      if (isNot) {
        tmp_cvt_sql_where = "(NOT " + tmp_cvt_sql_where + ")";
      }
    }

    return tmp_cvt_sql_where;
  }

  /**
   * With no temp-convert buckets this is just "((IFNULL(htc_filter,0)=0))".
   */
  public static String getDefaultShowFilter_Local(final Context context) {
    return AND("(IFNULL(htc_filter,0)=0)", getTmpCvtSQLWhere(context, true));
  }
  
  /**
   * The hide filter uses the opposite tests of the show filter: htc_filter above zero, or inside
   * the temp-convert buckets.
   */
  public static String getDefaultHideFilter_Local(final Context context) {
  	return OR("(IFNULL(htc_filter,0)>0)", getTmpCvtSQLWhere(context, false));
  }

  
	/**
	 * Bit 0x1 selects regular images, bit 0x10 regular videos, and any of bits 0xe DRM images.
	 * Asking for videos without images still yields images through the zoe clause, e.g. 0x10 gives
	 * only SQL_ZOE_V1_IMAGE_SHOT_ONLY_WHERE.
	 */
	public static String getImageFilter_Local(final int filterInfo) {
		String imageWhere = null;

		boolean containsRegularImage = (filterInfo & 0x1) != 0;
		boolean containsRegularVideo = (filterInfo & 0x10) != 0;
		boolean containsDrmImage = (filterInfo & 0xe) != 0;
		boolean containsInternalZoeImage = (containsRegularVideo && !containsRegularImage);

		imageWhere = getMediaTypeWhereFilter_Internal(true,
																									containsRegularImage,
																									containsDrmImage,
																									containsInternalZoeImage,
																									true);
		
		return imageWhere;
	}
	
	/**
	 * Mirrors getImageFilter_Local with DRM bits 0xe0; e.g. filterInfo 0x1 selects only the zoe
	 * video clause.
	 */
	public static String getVideoFilter_Local(final int filterInfo) {
		String videoWhere = null;

		boolean containsRegularImage = (filterInfo & 0x1) != 0;
		boolean containsRegularVideo = (filterInfo & 0x10) != 0;
		boolean containsDrm = (filterInfo & 0xe0) != 0;

		boolean containsInternalZoeVideo = (containsRegularImage && !containsRegularVideo);

		videoWhere = getMediaTypeWhereFilter_Internal(false,
																									containsRegularVideo,
																									containsDrm,
																									containsInternalZoeVideo,
																									true);
		
		return videoWhere;
	}
	
	/**
	 * When regular items are wanted, the result is the type's default filter, with is_drm=0 added
	 * unless DRM is also wanted. Otherwise the result is the DRM test, the zoe test, their OR, or
	 * null when neither is wanted; null means the caller adds nothing for this type. Each caller
	 * shown passes careAboutDRM as true.
	 */
	private static String getMediaTypeWhereFilter_Internal(
																													final boolean isImageType,
																													final boolean containsRegular,
																													final boolean containsDrm,
																													final boolean containsZoe,
																													final boolean careAboutDRM) {
		String mediaDefaultWhere = isImageType ? SQL_IMAGE_DEFAULT_WHERE : SQL_VIDEO_DEFAULT_WHERE;
		String zoeFilterWhere = isImageType ? SQL_ZOE_V1_IMAGE_SHOT_ONLY_WHERE : SQL_ZOE_V2_VIDEO_CONTENT_ONLY_DEFAULT_WHERE;
		String filterWhere = null;
		
		if (!containsRegular) {
			if (careAboutDRM && containsDrm) {
				filterWhere = containsZoe ? OR("(IFNULL(is_drm,0)>0)", zoeFilterWhere) : "(IFNULL(is_drm,0)>0)";
			} else {
				filterWhere = containsZoe ? zoeFilterWhere : null;
			}
		} else { //include regular
			filterWhere = careAboutDRM && !containsDrm ? AND("(IFNULL(is_drm,0)=0)", mediaDefaultWhere) : mediaDefaultWhere;
		}

		return filterWhere;
	}

	/**
	 * Skips null and empty entries and returns null if none remain; even one survivor gets
	 * parenthesized, e.g. {"a", null, "b"} with AND gives "(a AND b)".
	 */
	private static String mergeWhereString(String[] whereString, String parser) {
		String returnString = null;
		
		if (whereString != null && whereString.length > 0) {
			for (int i = 0; i < whereString.length; i++) {
				String str = whereString[i];
				
				if (str == null || str.length() <= 0) {
					continue;
				}
				
				if (returnString == null) {
					returnString = str;
				} else {
					returnString += (" " + parser + " " + str);
				}
			}
		}
		
		if (returnString != null && returnString.length() > 0) {
			returnString = "(" + returnString + ")";
		}
		
		return returnString;
	}


	public static String AND(final String... input) {
		return mergeWhereString(input, "AND");
	}
	
	/**
	 * The fixed two-argument overloads are picked over the varargs ones for two-string calls; the
	 * result is the same.
	 */
	public static String AND(final String input1, final String input2) {
		return mergeWhereString(new String[]{input1, input2}, "AND");
	}
	
	public static String OR(final String... input) {
		return mergeWhereString(input, "OR");
	}
	
	public static String OR(String input1, String input2) {
		return mergeWhereString(new String[]{input1, input2}, "OR");
	}
	
	/**
	 * Checks the same bits the SQL filters use: 128 of favorite (part of the 192 mask) and 1 of
	 * htc_type (the zoe video clause).
	 */
	public static boolean isZoe(int favoriteValue, int htcTypeValue) {
		return ((favoriteValue & 0x80) != 0) || (htcTypeValue & 0x1) != 0;
	}
	
	
	/**
	 * Each media part is kept only when its type filter is non-null, and is then tied to
	 * media_type 1 or 3 and its custom clause. If both parts are null, the result is null and
	 * customFileWhere is ignored.
	 */
	public static String getMediaFileFilter_local(
						final int filterInfo,
						final String customImageWhere,
						final String customVideoWhere,
						final String customFileWhere) {
		String fileWhere = null;

		boolean containsRegularImage = (filterInfo & 0x1) != 0;
		boolean containsRegularVideo = (filterInfo & 0x10) != 0;
		boolean containsDrmImage = (filterInfo & 0xe) != 0;
		boolean containsDrmVideo = (filterInfo & 0xe0) != 0;

		boolean containsInternalZoeImage = (containsRegularVideo && !containsRegularImage);
		boolean containsInternalZoeVideo = containsRegularImage && !containsRegularVideo;
		
		///image where
		String imageWhere = getMediaTypeWhereFilter_Internal(true, containsRegularImage, containsDrmImage, containsInternalZoeImage, true);
		// The custom image clause is applied only when images are selected at all.
		if (!TextUtils.isEmpty(imageWhere)) {
			imageWhere = AND(new String[]{"(media_type=1)", imageWhere, customImageWhere});
		}

		///video where
		String videoWhere = getMediaTypeWhereFilter_Internal(false, containsRegularVideo, containsDrmVideo, containsInternalZoeVideo, true);
		if (!TextUtils.isEmpty(videoWhere)) {
			videoWhere = AND(new String[]{"(media_type=3)", videoWhere, customVideoWhere});
		}

		///file where
		fileWhere = OR(imageWhere, videoWhere);
		if (!TextUtils.isEmpty(fileWhere)) {
			fileWhere = AND(fileWhere, customFileWhere);
		}
		
		return fileWhere;
	}
	
  /**
   * sortType 1 sorts ascending, any other value descending. date_user wins when positive;
   * otherwise datetaken, else date_modified times 1000 to match datetaken's scale. Ties fall to a
   * case-insensitive _data comparison in the same direction.
   */
  public static String getSortOrder_ByTime(final Context context, final int sortType, boolean sortByAllDownload) {
    String timeSortOrder = "";

    String sort_type = sortType == 1 ? " ASC" : " DESC";

    final String SQL_sort_normal = "(CASE WHEN (IFNULL(datetaken,0)>0) THEN datetaken ELSE (date_modified*1000) END)";
    final String SQL_sort_alldownload = "(CASE WHEN (IFNULL(date_modified,0)>0) THEN (date_modified*1000) ELSE (date_added*1000) END)";

    String sortBasedOn = SQL_sort_normal;
    // For all-download folders, date_modified (else date_added) replaces datetaken as the fallback
    // key.
    if (sortByAllDownload) {
      String allDownloadSQL = getVirtualFolderSQL(context, DeviceStorageManagerEx.FOLDER_TYPE.ALL_DOWNLOAD);

      sortBasedOn = "(CASE WHEN " + allDownloadSQL + " THEN " + SQL_sort_alldownload + " ELSE " + SQL_sort_normal
          + " END)";
    }

    String userTime = "date_user";

    timeSortOrder = "(CASE WHEN (IFNULL(" + userTime + ",0)>0) THEN " + userTime + " ELSE " + sortBasedOn
        + " END)";

    timeSortOrder += (sort_type + ", _data COLLATE NOCASE" + sort_type);

    return timeSortOrder;
	  
  }
  
}
