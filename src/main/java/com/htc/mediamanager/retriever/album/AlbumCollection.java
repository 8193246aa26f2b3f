/*
 * Represents a media album as a Collection: the constructor fixes a media-type code from the
 * collection type, and getWhereParams builds the query Bundle for the image, video and files
 * tables. It builds that Bundle by combining MVPHelper filters through MPSQLDescriptions. The
 * instance update methods are fed one media item at a time and fold them into the collection's
 * latest time, an OR of contained media-type bits, and the newest cover. searchByString matches
 * against the album name.
 */
package com.htc.mediamanager.retriever.album;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.CoverImage;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.retriever.MPSQLDescriptions;

public class AlbumCollection extends Collection {

	private final static String LOG_TAG = AlbumCollection.class.getSimpleName();

	public AlbumCollection(String collection_type, String id, String name) {
		super(collection_type, id, name);
		mSourceType = 0;
		updateSupportMediaType();
		setLevel(7);
	}

	/**
	 * Checks run in order, so the two all-media types win over the online checks; a null type
	 * leaves mMediaType unchanged.
	 */
	private void updateSupportMediaType() {

		String collectionType = getCollectionType();

		if (collectionType != null) {
			if (collectionType.equals("collection_all_photos")) {
				mMediaType = 271;
			} else if (collectionType.equals("collection_all_videos")) {
				mMediaType = 752;
			} else if (AlbumUtils.isOnlineAlbum(collectionType)) {
				mMediaType = 768;
			} else if (AlbumUtils.supportOnlineContent(collectionType)) {
				mMediaType = 1023;
			} else {
				mMediaType = 255;				
			}
		}
	}

	public static Bundle getWhereParams(Context context, final Collection aCollection, final int media_type, final Bundle aDefaultBundle) {
		String collectionType = aCollection.getCollectionType();
		String id = aCollection.getId();
		return getWhereParams(context, collectionType, id, media_type, aDefaultBundle);
	}

	/**
	 * Online albums get an empty Bundle, so every key read from it is null. For other albums each
	 * clause is an AND of parts, where null parts (no hidden-album filter, no custom clause) are
	 * dropped.
	 */
	public static Bundle getWhereParams(Context context, final String collectionType, final String id, final int media_type, final Bundle aDefaultBundle) {
		Bundle whereParams = null;

		if (AlbumUtils.isOnlineAlbum(collectionType)) {
			whereParams = new Bundle();
		} else {

			String userHidedAlbumFilter = null;

			if (AlbumUtils.shouldFilterOutHidedAlbum(collectionType)) {
				userHidedAlbumFilter = MVPHelper.getUserHideAlbumFilter(context, 0, null);
			}

			String whereString = MVPHelper.getCollectionWhereFilter(context, collectionType);

			String imageMediaFilter = MVPHelper.getImageQueryWhere(context, collectionType, media_type);
			String videoMediaFilter = MVPHelper.getVideoQueryWhere(context, collectionType, media_type);
			String imageWhere = null;
			String videoWhere = null;
			String fileWhere = null;

			String customImageWhere = null;
			String customVideoWhere = null;
			String customFilesWhere = null;

			if (aDefaultBundle != null) {
				customImageWhere = aDefaultBundle.getString("key_custom_image_where");
			}
			// imageWhere stays null when MVPHelper gives no image filter, and null is then stored
			// under key_image_where.
			if (imageMediaFilter != null && imageMediaFilter.length() > 0) {
				imageWhere = MPSQLDescriptions.AND(new String[] {imageMediaFilter, whereString, userHidedAlbumFilter, customImageWhere,
				  MPSQLDescriptions.getDefaultShowFilter_Local(context)
				});
			}

			if (aDefaultBundle != null) {
				customVideoWhere = aDefaultBundle.getString("key_custom_video_where");
			}
			if (videoMediaFilter != null && videoMediaFilter.length() > 0) {
				videoWhere = MPSQLDescriptions.AND(new String[] {videoMediaFilter, whereString, userHidedAlbumFilter, customVideoWhere,
				  MPSQLDescriptions.getDefaultShowFilter_Local(context)
				});
			}

			// The files clause is built from the type parts alone; whereString, the hidden filter
			// and the show filter are added once afterwards, covering both branches.
			String tmpIWhere = null;
			String tmpVWhere = null;

			if (imageMediaFilter != null && imageMediaFilter.length() > 0) {
				tmpIWhere = MPSQLDescriptions.AND(new String[] {"(media_type=1)", imageMediaFilter, customImageWhere});
			}

			if (videoMediaFilter != null && videoMediaFilter.length() > 0) {
				tmpVWhere = MPSQLDescriptions.AND(new String[] {"(media_type=3)", videoMediaFilter, customVideoWhere});
			}

			if (aDefaultBundle != null) {
				customFilesWhere = aDefaultBundle.getString("key_custom_files_where");
			}
			// If both parts are null, OR returns null and the AND below still builds a clause from
			// the remaining filters.
			fileWhere = MPSQLDescriptions.OR(tmpIWhere, tmpVWhere);
			fileWhere = MPSQLDescriptions.AND(new String[] {fileWhere, customFilesWhere,
			  whereString, userHidedAlbumFilter, MPSQLDescriptions.getDefaultShowFilter_Local(context)
			});

			// One argument array is attached to all three queries.
			String[] queryArgs = MVPHelper.getQueryArgs(collectionType, id, media_type);

			whereParams = new Bundle();
			whereParams.putParcelable("key_image_uri", MediaManagerStore.Images.EXTERNAL_CONTENT_URI);
			whereParams.putString("key_image_where", imageWhere);
			whereParams.putStringArray("key_image_args", queryArgs);
			whereParams.putParcelable("key_video_uri", MediaManagerStore.Video.EXTERNAL_CONTENT_URI);
			whereParams.putString("key_video_where", videoWhere);
			whereParams.putStringArray("key_video_args", queryArgs);
			whereParams.putParcelable("key_files_uri", MediaManagerStore.Files.EXTERNAL_CONTENT_URI);
			whereParams.putString("key_files_where", fileWhere);
			whereParams.putStringArray("key_files_args", queryArgs);
		}

		return whereParams;
	}

	/**
	 * collectionType must be non-null, since equals is called on it.
	 */
	public static boolean getDefaultVisibility(String collectionType) {
		return (!collectionType.equals("collection_all_photos")
		  && !collectionType.equals("collection_all_videos"));
	}

	/**
	 * Keeps the largest time seen; equal or older values change nothing.
	 */
	public void updateTimeInfo(final long date_time) {
		if (date_time > mTime) {
			setTime(date_time);
		}
	}

	/**
	 * Media-type bits only accumulate; a zoe item also sets 0x11.
	 */
	public void updateContainMediaType(final int media_type, int favorite, int htc_type) {
		mContainsMediaType |= media_type;
		if (MPSQLDescriptions.isZoe(favorite, htc_type)) {
			mContainsMediaType |= 0x11;
		}
		
	}

	/**
	 * The first item becomes the cover; later ones replace it when newer. On equal times the one
	 * whose path sorts higher wins, ignoring case, e.g. "/b" replaces "/a". itemPath must be
	 * non-null when times tie.
	 */
	public void updateCoverInfo(
	  final int mediaType, final String itemPath, final long itemTime, final String mime_type, final int orientation, final long size, final long row_id, final int favorite,
		  final int htc_type)
	{
		if (mCoverImage == null) {
			mCoverImage = new CoverImage(row_id, favorite, htc_type, mediaType, orientation, itemTime, size, itemPath, mime_type);
		} else {
			if ((itemTime > mCoverImage.getDateTime()) ||
			    ((itemTime == mCoverImage.getDateTime()) && (itemPath.compareToIgnoreCase(mCoverImage.getDataPath()) > 0)))
			{
				mCoverImage.update(row_id, favorite, htc_type, mediaType, orientation, itemTime, size, itemPath, mime_type);
			}
		}
	}

	/**
	 * Replaces the cover when the ascending-time comparator ranks the new item after the current
	 * one; a null item is ignored.
	 */
	public void updateCoverMedia(final MediaObject mediaObject) {
		if (mediaObject != null) {
			if (mCoverMedia == null) {
				mCoverMedia = new MediaObject(mediaObject);
			} else if (MediaObject.COMPARATOR_BY_TIME_ASC.compare(mediaObject, mCoverMedia) > 0) {
				mCoverMedia = new MediaObject(mediaObject);
			}
		}
	}

	/**
	 * A hit is a case-insensitive substring of the name, and the first hit ends the loop. The date
	 * name is only logged, and a null or empty array returns false.
	 */
	public boolean searchByString(String[] inputArray) {
		boolean hit = false;

		if (inputArray != null && inputArray.length > 0) {
			String myName = getName();
			String myDateName = getDateName();

			LOG.D(LOG_TAG, "[search_String] name: " + myName + ", dateName: " + myDateName);

			for (String input : inputArray) {
				LOG.D(LOG_TAG, "[search_String] input string: " + input);

				if (TextUtils.isEmpty(input)) {
					continue;
				}

				if (myName != null && myName.toLowerCase().contains(input.toLowerCase())) {
					hit = true;
					break;
				}
			}
		} else {
			LOG.W(LOG_TAG, "[search_String] inputArray = null");
		}

		LOG.D(LOG_TAG, "[search_String] hit = " + hit);
		return hit;
	}

}
