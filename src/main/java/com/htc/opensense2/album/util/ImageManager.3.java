package com.htc.opensense2.album.util;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.drm.DrmManagerHelper;
import com.htc.album.helper.MediaProviderHelper;
import com.htc.lib1.mediamanager.MediaManager;
import java.util.List;

public class ImageManager {

	// Presents one image opened from a Uri and works out whether it is DRM-protected.
	public class SingleImageList extends BaseImageList {
		private GalleryMedia mSingleImage;
		private boolean mDrm;

        private Uri mUri;
        private Context mChildContext;
        private ContentResolver mContentResolver;

        private final String[] SINGLE_IMAGE_PROJECTION = new String[] {
                "_id",
                "_data",
                "date_added",
                "date_modified",
                "datetaken",
                "orientation",
                "mime_type",
                "_size",
                "favorite",
                "latitude",
                "longitude",
                "is_drm",
                "title",
                "_display_name",
                "bucket_display_name",
                "htc_type"
        };
        /**
         * These indices come from positions in SINGLE_IMAGE_PROJECTION: "_data" is 1, "favorite"
         * is 8 and "is_drm" is 11. Field initializers run in textual order, so these fields must
         * stay below the array, and reordering the array moves them.
         */
        final int INDEX_DATA = ImageManager.indexOf(SINGLE_IMAGE_PROJECTION, "_data");
        final int INDEX_FAVORITE = ImageManager.indexOf(SINGLE_IMAGE_PROJECTION, "favorite");
        final int INDEX_IS_DRM = ImageManager.indexOf(SINGLE_IMAGE_PROJECTION, "is_drm");

		public SingleImageList(Context ctx, ContentResolver cr, Uri uri) {
			super(null, cr, uri, 1, null, null, null);
			 mChildContext = ctx;
		        mContentResolver = cr;
		        // Convert before reading scheme and authority, because the "mediamanager" check
		        // below runs on the converted Uri.
		        mUri = MediaManager.convertURI_MPtoMMP(uri);
		        mCursor = null;
		        mDrm = false;

		            String path = null;
		            if (mUri != null) {
		                try {
		                    String scheme = mUri.getScheme();
		                    String authority = mUri.getAuthority();
		                    if (ContentResolver.SCHEME_CONTENT.equals(scheme)
		                            && "mediamanager".equals(authority)) {
		                        // The id from the "mediamanager" Uri is looked up again as a row
		                        // of the external files table.
		                        long id = ContentUris.parseId(mUri);
		                        Uri fileUri = ContentUris.withAppendedId(
		                                MediaProviderHelper.EXTERNAL_FILE_CONTENT_URI, id);
		                        mCursor = mChildContext.getContentResolver().query(
		                                fileUri, SINGLE_IMAGE_PROJECTION, null, null, null);

		                        if (mCursor != null) {
		                            if (mCursor.moveToNext()) {
		                                // Any is_drm value of 1 or more counts as DRM.
		                                mDrm = mCursor.getLong(INDEX_IS_DRM) >= 1L;
		                                path = mCursor.getString(INDEX_DATA);
		                            } else { // fails to query media
		                                // An empty result is closed and dropped, so getCount and
		                                // isReleased see no cursor.
		                                mCursor.close();
		                                mCursor = null;
		                            }
		                        }
		                    } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
		                        path = mUri.getPath();
		                        mCursor = MediaProviderHelper.getFileCursor(mChildContext, SINGLE_IMAGE_PROJECTION,
		                                "_data=?", new String[] {
		                                    path },
		                                null);
		                        if (mCursor != null && mCursor.moveToNext()) {
		                            mDrm = mCursor.getLong(INDEX_IS_DRM) >= 1L;
		                            path = mCursor.getString(INDEX_DATA);
		                        } else {
		                            // No media row matches this path, so DRM status is taken from
		                            // the file itself.
		                            DrmManagerHelper drmHelper = new DrmManagerHelper(mChildContext,
		                                    path);
		                            mDrm = drmHelper.isCanHandleDrmFilePath();
		                            drmHelper.release();
		                        }
		                        // The file branch never keeps its cursor. Only the "mediamanager"
		                        // content branch leaves mCursor open after the constructor.
		                        if (mCursor != null) {
		                            mCursor.close();
		                            mCursor = null;
		                        }
		                    }else { // For non media
		                        Cursor c = mChildContext.getContentResolver().query(mUri,
		                                new String[] {
		                                    "_data"},
		                                null, null, null);
		                        if (c != null) {
		                            if (c.moveToNext()) {
		                                path = c.getString(0);
		                            }
		                            c.close();
		                        }
		                        // A missing or empty path skips all DRM checks, so mDrm stays
		                        // false.
		                        if (path != null && path.length() > 0) {
		                            if ("mms".equals(authority)) {// For MMS Drm
		                                DrmManagerHelper drmHelper = new DrmManagerHelper(
		                                        mChildContext, mUri, path);
		                                mDrm = drmHelper.isCanHandleDrmFilePath();
		                                drmHelper.release();
		                            }else {
		                                mCursor = MediaProviderHelper.getFileCursor(mChildContext,
		                                                SINGLE_IMAGE_PROJECTION,
		                                                "_data=?",
		                                                new String[] {
		                                                    path},
		                                                null);
		                                if (mCursor != null && mCursor.moveToNext()) {
		                                    mDrm = mCursor.getLong(INDEX_IS_DRM) >= 1L;
		                                    path = mCursor.getString(INDEX_DATA);
		                                } else {
		                                    DrmManagerHelper drmHelper = new DrmManagerHelper(
		                                            mChildContext, path);
		                                    mDrm = drmHelper.isCanHandleDrmFilePath();
		                                    drmHelper.release();
		                                }
		                                if (mCursor != null) {
		                                    mCursor.close();
		                                    mCursor = null;
		                                }
		                            }
		                        }
		                    }
		                    
		                } catch (Exception e) {
		                    Log
		                            .w("ImageManager", "unable to query column data from Uri :" + uri + ", Exception: " + e);
		                    Log.w("ImageManager", "should be Non-Drm.");
		                    mDrm = false;
		                }
		            }
		    if (mDrm) {
				// path may still be null here if no branch found one.
				mSingleImage = new DrmUriImage(0L, cr, this, 0, mUri,path);

			} else {
				mSingleImage = new UriImage();
			}
		}

		@Override
		public void closeCursor() {
			if (mCursor != null) {
				mCursor.close();
				mCursor = null;
			}
		}

		@Override
		public boolean isReleased() {
			// Holding no cursor counts as released.
			if (mCursor == null)
				return true;
			else
				return mCursor.isClosed();
		}

		@Override
		public int getCount() {
			// The cursor's count is used only when the "mediamanager" branch kept a DRM row. Every
			// other case reports exactly one image.
			if (mDrm && mCursor != null) {
				return mCursor.getCount();
			} else {
				return 1;
			}
		}

		@Override
		public GalleryMedia getImageAt(int position) {
			// Only position 0 exists, whatever getCount returns.
			return position == 0 ? mSingleImage : null;
		}

		@Override
		public void getImages(List<GalleryMedia> l) {
			if (l != null)
				l.add(mSingleImage);
		}

		@Override
		public GalleryMedia getImageForUri(Uri uri) {
			if (uri == null) {
				return null;
			} else if (uri.equals(mUri)) {
				return mSingleImage;
			} else {
				return getImageForFilePath(uri.getPath());
			}
		}

		@Override
		public GalleryMedia getImageForFilePath(String filePath) {
			// Paths are compared without regard to case.
			if (filePath.equalsIgnoreCase(mUri.getPath())) {
				return mSingleImage;
			} else {
				return null;
			}
		}

		/**
		 * Every column index except favorite returns -1, even for columns listed in
		 * SINGLE_IMAGE_PROJECTION.
		 */
		@Override
		protected int indexOrientation() {
			return -1;
		}

		@Override
		protected int indexDateTaken() {
			return -1;
		}

		@Override
		protected int indexMimeType() {
			return -1;
		}

		@Override
		protected int indexData() {
			return -1;
		}

		@Override
		protected int indexLatitude() {
			return -1;
		}

		@Override
		protected int indexLongitude() {
			return -1;
		}

		@Override
		protected int indexTitle() {
			return -1;
		}

		@Override
		protected int indexDisplayName() {
			return -1;
		}

		@Override
		protected int indexDateAdded() {
			return -1;
		}

		@Override
		protected int indexDateModified() {
			return -1;
		}

		@Override
		protected int indexHtcType() {
			return -1;
		}

		@Override
		protected int indexFavorite() {
			return INDEX_FAVORITE;
		}

		@Override
		protected int indexIsDrm() {
			return -1;
		}

		@Override
		protected int indexMediaType() {
			return -1;
		}
	}

    
}
