package com.htc.opensense2.album.util;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.LongSparseArray;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.sunny2.IMediaData;
import com.htc.sunny2.IMediaList;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ImageManager {

	public interface IImageList {
		int getCount();
		GalleryMedia getImageForUri(Uri path);
		GalleryMedia getImageForFilePath(String filePath);
		GalleryMedia getMediaAt(int position);
		void closeCursor();
		int getZoeCount();
		public boolean isReleased();
		int getSortBase();
		void getImages(List<GalleryMedia> list);
	}

	public abstract class BaseImageList implements IImageList, IMediaList{
		int mSort;
		Uri mUri;
		Uri mBaseUri;
		String mBucketId;
		ContentResolver mContentResolver;

		protected Cursor mCursor;
		protected LongSparseArray<GalleryMedia> mCache = new LongSparseArray<GalleryMedia>();
		Context mContext;
		protected int mZoeCount = 0;
		protected String mWhereStatement;
		protected String mTypeFilter;

		public BaseImageList(Context ctx, ContentResolver cr, Uri uri, int sort, String bucketId, String whereStatement, String typeFilter) {
			mContext = ctx;
			mSort = sort;
			mUri = uri;
			mBaseUri = uri;
			mBucketId = bucketId;
			mContentResolver = cr;
			mWhereStatement = whereStatement;
			mTypeFilter = typeFilter;
		}

		protected abstract int indexOrientation();
		protected abstract int indexDateTaken();
		protected abstract int indexDateAdded();
		protected abstract int indexDateModified();
		protected abstract int indexIsDrm();
		protected abstract int indexMediaType();
		protected abstract int indexFavorite();
		protected abstract int indexData();
		protected abstract int indexMimeType();
		protected abstract int indexHtcType();
		protected abstract int indexDisplayName();
		protected abstract int indexTitle();
		protected abstract int indexLongitude();
		protected abstract int indexLatitude();

		// Returns a URI that points to exactly this image.
		protected Uri contentUri(long imageId) {
			try {
				// If the base URI already ends in a numeric id, it is returned unchanged even when
				// that id differs from imageId; the mismatch is only logged. Only a base without a
				// numeric last segment gets the id appended.
				long curid = ContentUris.parseId(mBaseUri);
				if (curid != imageId) {
					Log.w("ImageManager", "id mismatch");
				}
				return mBaseUri;
			} catch (NumberFormatException ex) {
				// the base uri carries no id yet
			}
			return ContentUris.withAppendedId(mBaseUri, imageId);
		}

		public void closeCursor() {
			if (mCursor != null) {
				if (mCursor != null && !mCursor.isClosed()) {
					mCursor.close();
				}
				// Dropping the reference makes getCursor return null and isReleased return true
				// from now on.
				mCursor = null;
			}
		}

		public boolean isReleased() {
			return null == mCursor ? true : mCursor.isClosed();
		}

		public int getCount() {
			Cursor c = getCursor();
			// Returns -1 with no open cursor, so callers that loop up to this count do nothing.
			return (c != null && !c.isClosed()) ? c.getCount() : -1;
		}

		protected GalleryMedia make(long id, ContentResolver cr,
				IImageList list, long timestamp, int index, int orientation,
				boolean isDrm, int mediaType) {
			return null;
		}

		protected Cursor getCursor() {
			if (mCursor == null) {
				Log.w("ImageManager", "cursor had been closed");
				return null;
			}

			synchronized (mCursor) {
				return mCursor;
			}
		}

		public GalleryMedia getImageAt(int i) {
			Cursor c = getCursor();
			if (c == null || c.isClosed())
				return null;
			GalleryMedia image = null;
			synchronized (c) {
				boolean move;
				try {
					move = c.moveToPosition(i);
				} catch (Exception e) {
					return null;
				}
				if (!move) {
					Log.w("ImageManager", "unable to moveTo to " + i + "; count is " + c.getCount());
					return null;
				}
				try {
					// Column 0 holds the media id, which is also the cache key, so a cached object
					// is reused and the other columns are not read again.
					long imageid = c.getLong(0);
					image = mCache.get(imageid);
					if (image == null) {
						int orientation = 0;
						int nFavorite = 0;
						long dateTaken = 0;
						boolean isDrm = false;
						int mediaType = 0;
						int indexht = 0;

						int indexOrientation = indexOrientation();
						int indexFav = indexFavorite();
						int indexDateTaken = indexDateTaken();
						indexht = indexHtcType();
						int indexIsDrm = indexIsDrm();
						int indexMediaType = indexMediaType();

						// An index of -1 means the subclass has no such column; the default of 0
						// or false is kept.
						if (indexOrientation != -1) {
							orientation = c.getInt(indexOrientation);
						}
						if (indexFav != -1)
							nFavorite = c.getInt(indexFav);
						if (indexDateTaken != -1)
							dateTaken = c.getLong(indexDateTaken);
						if (indexIsDrm != -1)
							isDrm = c.getLong(indexIsDrm) == 1;
						if (indexMediaType != -1)
							mediaType = c.getInt(indexMediaType);
						image = make(imageid, mContentResolver, this, dateTaken, i, orientation, isDrm, mediaType);

						// protect for NPE
						if (image == null) {
							return null;
						}

						// The favorite field is a bit set shared by the favorite, burst and Zoe
						// flags.
						image.setAsFavorite(nFavorite, false);
						image.setAsBurstPhoto(nFavorite, false);
						image.setAsZoe(nFavorite, false);
						// Check indexht first to avoid an exception when the column is missing
						if (indexht != -1) {
							long indexHt = c.getLong(indexht);
							image.setAsPanoramaPlus(indexHt, false);
							image.setAsSlowMotion(indexHt, false);
							image.setAs3DMacro(indexHt, false);
							image.setAsDualLens(indexHt, false);
							image.setAsSelfie(indexHt, false);
						}

						// Called so the sort base and data path are read and cached while the
						// cursor is held.
						image.getSortBase();
						image.getDataPath();
						updateCount(image, isDrm, mediaType);

						mCache.put(imageid, image);
					}

					// This counts on every call, cache hit or not, so repeated calls for the same
					// row raise the count again; getImages resets it before counting.
					if (image != null && image.isZoe()) {
						mZoeCount++;
					}
				} catch (Exception ex) {
					Log.w("ImageManager", "got this exception trying to create image object: " + ex);
					return null;
				}
			}
			return image;
		}

		public void getImages(List<GalleryMedia> outList) {
			if (outList == null) {
				return;
			}
			Cursor c = getCursor();
			if (c == null || c.isClosed()) {
				return;
			}
			synchronized (c) {
				int count = c.getCount();
				try {
					c.moveToFirst();
				} catch (Exception ex) {
					Log.w("ImageManager", "[getImages] fail to moveToFirst", ex);
					return;
				}
				GalleryMedia image = null;
				// Reset so that after a full pass the count matches the Zoe items added to
				// outList.
				mZoeCount = 0;
				for (int i = 0; i < count; i++) {
					try {
						long id = c.getLong(0);
						image = mCache.get(id);
						if (image == null) {
							int orientation = 0;
							int nFavorite = 0;
							long dateTaken = 0;
							boolean isDrm = false;
							int mediaType = 0;
							int indexht = 0;

							int indexOrientation = indexOrientation();
							int indexFav = indexFavorite();
							int indexDateTaken = indexDateTaken();
							indexht = indexHtcType();
							int indexIsDrm = indexIsDrm();
							int indexMediaType = indexMediaType();
							if (indexOrientation != -1) {
								orientation = c.getInt(indexOrientation);
							}

							if (indexFav != -1)
								nFavorite = c.getInt(indexFav);

							if (indexDateTaken != -1)
								dateTaken = c.getLong(indexDateTaken);

							if (indexIsDrm != -1)
								isDrm = c.getLong(indexIsDrm) == 1;

							if (indexMediaType != -1)
								mediaType = c.getInt(indexMediaType);
							image = make(id, mContentResolver, this, dateTaken, i, orientation, isDrm, mediaType);

							// protect for NPE
							if (image == null) {
								continue;
							}

							image.setAsFavorite(nFavorite, false);
							image.setAsBurstPhoto(nFavorite, false);
							image.setAsZoe(nFavorite, false);
							// Check indexht first to avoid an exception when the column is missing
							if (indexht != -1) {
								long indexHt = c.getLong(indexht);
								image.setAsPanoramaPlus(indexHt, false);
								image.setAsSlowMotion(indexHt, false);
								image.setAs3DMacro(indexHt, false);
								image.setAsDualLens(indexHt, false);
								image.setAsSelfie(indexHt, false);
							}

							image.getSortBase();
							image.getDataPath();
							updateCount(image, isDrm, mediaType);
							mCache.put(id, image);
						}

						if (image != null && image.isZoe()) {
							mZoeCount++;
						}
						outList.add(image);
					} catch (Exception ex) {
						Log.w("ImageManager", "[getImages] got this exception trying to create image object: " + ex);
					}
					try {
						c.moveToNext();
					} catch (Exception ex) {
						Log.w("ImageManager", "[getImages] fail to getImage idx: " + i, ex);
						return;
					}
				}
			}
		}

		// Return the first image that matches the given Uri.
		public GalleryMedia getImageForUri(Uri uri) {
			GalleryMedia image = null;

			if (uri == null)
				return null;
			if (getCursor() == null)
				return null;

			int count = getCount();
			// Matches by URI first; only when no row matches is the URI path compared with each
			// stored file path.
			for (int i = 0; i < count; i++) {
				image = getImageAt(i);

				if (image == null)
					continue;
				Uri imageURI = image.getUri();
				if (imageURI != null && imageURI.equals(uri)) {
					return image;
				}
			}

			String path = uri.getPath();
			if (path == null)
				return null;

			return getImageForFilePath(path);
		}

		public GalleryMedia getImageForFilePath(String filePath) {
			GalleryMedia image = null;
			for (int i = 0; i < getCount(); i++) {
				image = getImageAt(i);
				if (image == null) {
					continue;
				}
				String tmpPath = image.getDataPath();
				// The path match ignores case.
				if (tmpPath != null && tmpPath.equalsIgnoreCase(filePath)) {
					return image;
				}
			}
			return null;
		}

		protected void updateCount(GalleryMedia object, boolean isDrm, int managerType) {
		}
		/**
		 * DESCRIPTION: Returns the IMediaData at the indicated position. Returned item may be null.
		 * Returned object if not null must be instance of GalleryMedia.
		 */
		@Override
		public IMediaData getItem(int position) {
			GalleryMedia media = getImageAt(position);
			IMediaData item = null;
			// Null when the row cannot be read or built.
			if (media instanceof IMediaData) {
				item = (IMediaData) media;
			}
			return item;
		}

		@Override
		public GalleryMedia getMediaAt(int position) {
			GalleryMedia media = getImageAt(position);
			GalleryMedia item = null;
			if (media instanceof GalleryMedia) {
				item = (GalleryMedia) media;
			}
			return item;
		}

		public int getZoeCount() {
			return mZoeCount;
		}

		@Override
		public int getSortBase() {
			return mSort;
		}
	}

	public abstract class BaseImage extends GalleryMedia {
		/**
		 * A value of -1 in these fields means not yet read; 0 and 1 are the cached answer.
		 */
		protected int mBurstPhoto = -1;
		protected int mBurstBestPhoto = -1;
		protected int mZoe = -1;
		protected int mZoeCover = -1;
		protected int mPanoramaPlus = -1;
		protected int mSlowMotion = -1;
		protected int m3DMacro = -1;
		protected int mDualLens = -1;
		protected Uri mFullSizeImageUri = null;
		protected int mSelfie = -1;
		protected int mSelfieCover = -1;
		private long mSortBase = -1;
		protected BaseImageList mContainer;
		protected int mCursorRow;

		protected ContentResolver mContentResolver;

		/**
		 * Width and height start at -1, meaning not yet known.
		 */
		protected BaseImage(long id, ContentResolver cr, BaseImageList container, int cursorRow) {
			mContentResolver = cr;
			mId = id;
			mContainer = container;
			mCursorRow = cursorRow;
			mWidth = -1;
			mHeight = -1;
		}

		protected BaseImage(MediaObject mediaObj) {
			super(mediaObj);
		}

		protected BaseImage(long id, ContentResolver cr, BaseImageList container, int cursorRow, long dateTaken) {
			this(id, cr, container, cursorRow);
			mDateTaken = dateTaken;
			mDateTime = mDateTaken;
		}

		@Override
		public String getDataPath() {
			String ret = null;
			// The path is read from the cursor once and then cached; without a container the
			// parent class supplies it.
			if (this.mDataPath != null) {
				ret = this.mDataPath;
			} else if (mContainer == null) {
				ret = super.getDataPath();
			} else {
				String returnValue = null;
				Cursor c = getCursor();
				if (c == null || c.isClosed()) {
					return null;
				}
				synchronized (c) {
					try {
						if (c.moveToPosition(getRow())) {
							int columnIndex = mContainer.indexData();
							if (columnIndex >= 0) {
								returnValue = c.getString(columnIndex);
								this.mDataPath = returnValue;
							}
						}
					} catch (Exception e) {
						Log.w("ImageManager", "Exception: " + e.getStackTrace());
					}
				}

				ret = this.mDataPath;
			}
			return ret;
		}

		@Override
		public InputStream fullSizeImageData() {
			try {
				// The stream is opened from the content URI, not the file path; null is returned
				// when it cannot be opened.
				return mContentResolver.openInputStream(getUri());
			} catch (IOException ex) {
				Log.w("ImageManager", "[fullSizeImageData] Unable to openInputStream, " + ex);
				return null;
			}
		}

		@Override
		public long Id() {
			return mId;
		}

		@Override
		public Uri getUri() {
			// Without a container the URI comes from the parent class; otherwise it is built once
			// from the id and cached.
			if (mContainer == null) {
				return super.getUri();
			}
			if (mFullSizeImageUri == null) {
				mFullSizeImageUri = mContainer.contentUri(mId);
			}
			return mFullSizeImageUri;
		}

		@Override
		public IImageList getContainer() {
			return mContainer;
		}

		Cursor getCursor() {
			return (mContainer == null) ? null : mContainer.getCursor();
		}

		@Override
		public long getDateTaken() {
			// -1 means not yet read. A missing column gives 0, a closed cursor gives -1, and a
			// failed move leaves -1 so a later call tries again.
			if (mDateTaken != -1) {
				return mDateTaken;
			}

			if (mContainer == null) {
				return super.getDateTaken();
			}
			long dateTaken = -1;

			int columnIndex = mContainer.indexDateTaken();
			if (columnIndex < 0) {
				// Column not defined
				return 0;
			}

			Cursor c = getCursor();
			if (c == null || c.isClosed()) {
				return -1;
			}

			synchronized (c) {
				try {
					if (c.moveToPosition(getRow())) {
						mDateTaken = c.getLong(columnIndex);
					}
				} catch (Exception ex) {
					Log.w("ImageManager", ex.getMessage(), ex);
				}
			}
			dateTaken = mDateTaken;
			return dateTaken;
		}

		@Override
		public long getDateAdded() {
			// Unlike the date taken, this value is not cached and is read from the cursor on every
			// call.
			if (mContainer == null) {
				return super.getDateAdded();
			}

			int columnIndex = mContainer.indexDateAdded();
			if (columnIndex < 0) {
				// Column not defined
				return 0;
			}

			long dateAdded = -1;

			Cursor c = getCursor();
			if (c == null || c.isClosed()) {
				return -1;
			}

			synchronized (c) {
				try {
					if (c.moveToPosition(getRow())) {
						dateAdded = c.getLong(mContainer.indexDateAdded());
					}
				} catch (Exception ex) {
					Log.w("ImageManager", ex.getMessage(), ex);
				}
			}
			return dateAdded;
		}

		@Override
		public long getDateModified() {
			// Cached like the date taken: -1 means not read, a missing column gives 0 and a closed
			// cursor gives -1.
			if (mDateModified != -1) {
				return mDateModified;
			}
			if (mContainer == null) {
				return super.getDateModified();
			}

			long dateModified = -1;

			int columnIndex = mContainer.indexDateModified();
			if (columnIndex < 0) {
				// Column not defined
				return 0;
			}

			Cursor c = getCursor();
			if (c == null || c.isClosed()) {
				return -1;
			}

			synchronized (c) {
				try {
					if (c.moveToPosition(getRow())) {
						mDateModified = c.getLong(columnIndex);
					}
				} catch (Exception ex) {
					Log.w("ImageManager", ex.getMessage(), ex);
				}
			}
			dateModified = mDateModified;
			return dateModified;
		}

		@Override
		public String getBucketId() {
			String name = "";
			Cursor c = null;
			// Queries the provider for this item's own URI; an empty string means no row or a
			// failure.
			try {
				c = mContentResolver.query(getUri(), new String[] { "bucket_id" }, null, null, null);
				if (c != null && c.moveToFirst()) {
					name = c.getString(0);
				} else {
					name = "";
				}
			} catch (Exception ex) {
				Log.w("ImageManager", "[getBucketName] Got exception, " + ex);
				name = "";
			} finally {
				if (c != null) {
					c.close();
				}
			}
			return name;
		}

		@Override
		public int getDegreesRotated() {
			return super.getDegreesRotated();
		}

		@Override
		public String getMimeType() {
			if (mMimeType != null) {
				return mMimeType;
			}
			if (mContainer == null) {
				return super.getMimeType();
			} else {
				int columnIndex = mContainer.indexMimeType();
				// Index 0 is treated like a missing column, so the mime type is then fetched with
				// a separate provider query for this one item.
				if (columnIndex <= 0) {
					Cursor c = null;
					try {
						c = mContentResolver.query(getUri(), new String[] { "mime_type" }, null, null,
								null);
						if (c != null && c.moveToFirst()) {
							mMimeType = c.getString(0);
						} else {
							// An empty string is cached on a miss or failure, so the provider is
							// not queried again for this item.
							mMimeType = "";
						}
					} catch (Exception ex) {
						Log.w("ImageManager", "[getMimeType] Got exception during query mime type, " + ex);
						mMimeType = "";
					} finally {
						if (c != null) {
							c.close();
						}
					}

					return mMimeType;
				}

				Cursor c = getCursor();
				if (c == null || c.isClosed()) {
					return null;
				}

				synchronized (c) {
					try {
						if (c.moveToPosition(getRow())) {
							mMimeType = c.getString(columnIndex);
						}
					} catch (Exception ex) {
						Log.w("ImageManager", ex.getMessage(), ex);
					}
				}
			}
			return mMimeType;
		}

		// Bit 0x10 of the favorite field marks a burst photo, bit 0x20 its best shot.
		@Override
		public void setAsBurstPhoto(int favoriteFieldValue, boolean forceUpdate) {
			// Example: a favorite value of 0x30 sets both flags to 1; 0x10 marks a burst photo
			// that is not its best shot.
			if ((favoriteFieldValue & 0x0010) == 0x0010) {
				mBurstPhoto = 1;
			} else {
				mBurstPhoto = 0;
			}

			if ((favoriteFieldValue & 0x0020) == 0x0020) {
				mBurstBestPhoto = 1;
			} else {
				mBurstBestPhoto = 0;
			}
		}

		private void initBurst() {
			boolean getValue = false;

			if (mContainer == null) {
				return;
			}

			int columnIndex = 0;
			Cursor c = null;

			// Both flags are reset to 0 before any lookup, so if every source fails they stay 0
			// instead of -1 and later calls do not retry.
			mBurstPhoto = 0;
			mBurstBestPhoto = 0;

			// Sources in order of preference: the stored favorite value, then this item's cursor
			// row, then a query on the item's own URI.
			if (mFavoriteValue != -1) {
				setAsBurstPhoto(mFavoriteValue, false);
				getValue = true;
			} else {
				c = getCursor();
				if (c != null && !c.isClosed()) {
					synchronized (c) {
						try {
							if (c.moveToPosition(getRow())) {
								columnIndex = mContainer.indexFavorite();
								int nValue = c.getInt(columnIndex);
								setAsBurstPhoto(nValue, false);
								getValue = true;
							}
						} catch (Exception ex) {
							getValue = false;
							Log.w("ImageManager", ex.getMessage(), ex);
						}
					}
				}
			}
			// Fall back to querying the provider when the cursor gave no value
			if (!getValue) {
				try {
					c = mContentResolver.query(getUri(), new String[] { "favorite" }, null, null, null);
					if (c != null && c.moveToFirst()) {
						int nValue = c.getInt(0);
						setAsBurstPhoto(nValue, false);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (c != null) {
						c.close();
					}
				}
			}
		}

		@Override
		public boolean isBurstPhoto() {
			if (mBurstPhoto == -1) {
				initBurst();
			}

			if (mBurstPhoto == 1) {
				return true;
			}

			return false;
		}

		@Override
		public boolean isContinuousPhotoCover() {
			return isBurstCover() || isSelfieCover();
		}

		protected boolean isBurstCover() {
			if (isBurstPhoto()) {
				// The best-shot flag only counts when the burst bit is set, so a row with 0x20
				// alone is never a burst cover.
				if (mBurstBestPhoto == -1) {
					initBurst();
				}

				if (mBurstBestPhoto == 1) {
					return true;
				}

				return false;
			}

			return false;
		}

		@Override
		public boolean isMediaGroup() {
			return (isBurstCover() || isSelfieCover() || isZoeCover());
		}

		// Bit 0x800 of the HTC type marks a selfie.
		@Override
		public boolean isSelfie() {
			if (mSelfie == -1) {
				long value = getHTCType();
				// Example: an HTC type of 0x1800 gives a selfie that is also its group's cover;
				// 0x1000 alone gives neither.
				if ((value & 0x800) == 0x800) {
					mSelfie = 1;
				} else {
					mSelfie = 0;
				}
			}

			return (mSelfie == 1);
		}

		// Bit 0x1000 of the HTC type marks the cover of a selfie group.
		protected boolean isSelfieCover() {
			if (isSelfie()) {
				if (mSelfieCover == -1) {
					long value = getHTCType();
					if ((value & 0x1000) == 0x1000) {
						mSelfieCover = 1;
					} else {
						mSelfieCover = 0;
					}
				}

				return (mSelfieCover == 1);
			}

			return false;
		}
	}

	class Image extends BaseImage {
		@Override
		public boolean isDrm() {
			return false;
		}

		@Override
		public boolean isVideo() {
			return false;
		}
		protected Image(MediaObject obj) {
			super(obj);
		}

		protected Image(long id, ContentResolver cr, BaseImageList container,
				long dateTaken, int cursorRow, int degree) {
			super(id, cr, container, cursorRow, dateTaken);
			mDegree = degree;
		}

		protected Image(long id, ContentResolver cr, BaseImageList container,
				int cursorRow, int degree) {
			super(id, cr, container, cursorRow);
			mDegree = degree;
		}

		// Reads only the bounds of the file to learn its size.
		@Override
		protected void setDimension() {
			try {
				String p = getDataPath();
				BitmapFactory.Options o = new BitmapFactory.Options();
				// Only the header is decoded, so no pixel memory is allocated; if decoding fails,
				// the width and height come back as -1.
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(p, o);
				mWidth = o.outWidth;
				mHeight = o.outHeight;
			} catch (Exception ex) {
				Log.w("ImageManager", "[setDimension] Exception: " + ex);
				super.setDimension();
			}
		}
	}
}
