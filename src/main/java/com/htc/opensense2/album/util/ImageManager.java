package com.htc.opensense2.album.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.MediaColumns;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.helper.FastCameraImagePreviewHelper;
import com.htc.album.helper.MediaProviderHelper;
import com.htc.album.helper.ZoeInfoRetriever;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageManager
{
    private static final boolean VERBOSE = Constants.DEBUG;
    private static final String[] sAcceptableImageTypes = new String[] {};


    private static final String[] IMAGE_PROJECTION = new String[] {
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
        "htc_type",
        "title",
    };

    // compares a against b; caseless
    public static int compareImage(GalleryMedia a, GalleryMedia b, int sort)
    {
        int result;

        // Items are ordered by getSortBase(); the name comparison below only breaks ties between
        // equal sort bases.
        long adate = a.getSortBase();
        long bdate = b.getSortBase();

        if (adate == bdate) {
            String aname = null;
            String bname = null;

            // Cloud items have no local file, so their content id stands in for the path as the
            // tie-break key.
            if (a.isCloud())
               aname = a.mContentId;
            else
                aname = a.mDataPath;

            if (b.isCloud())
                bname = b.mContentId;
            else
                bname = b.mDataPath;

            // If either name is null the two items count as equal, so their relative order is left
            // to the sort algorithm.
            if ( (aname != null) && (bname != null) ) {
                result = aname.compareToIgnoreCase(bname);

                // Sort 2 reverses the name order, so ties run in the same direction as the
                // descending date order used below.
                if (sort == 2) {
                    result = -result;
                }
            } else {
                result = 0;
            }
        } else {
            // Sort 1 puts older sort bases first; every other sort value, 2 included, puts newer
            // ones first.
            if (sort == 1) {
                // then we want the smallest # to appear first
                if (adate > bdate) {
                    result = 1;
                } else if (adate == bdate) {
                    result = 0;
                } else {
                    result = -1;
                }
            } else {
                if (bdate > adate) {
                    result = 1;
                } else if (bdate == adate) {
                    result = 0;
                } else {
                    result = -1;
                }
            }
        }

        return result;
    }


    public interface IImageList
    {
        int getCount();
        int getZoeCount();
        GalleryMedia getMediaAt(int index);
        GalleryMedia getImageForUri(Uri url);
        GalleryMedia getImageForFilePath(String key);
        void getImages(List<GalleryMedia> images);
        void closeCursor();
        boolean isReleased();
        int getSortBase();
    }

    public static int computeSampleSize(BitmapFactory.Options options,
            int minSideLength) {

        int w = options.outWidth;
        int h = options.outHeight;

        // The sample size starts as the larger whole-number ratio of a side to minSideLength; if
        // both sides are smaller than minSideLength it is 0 and the image is used at full size.
        int s = Math.max(w / minSideLength, h / minSideLength);

        if (s == 0)
            return 1; // no down-sampling needed

        // Each decrement stops a side that was larger than minSideLength from shrinking below it.
        // For 4000x3000 with minSideLength 1000, s starts at 4: the width gives 1000 and s stays,
        // the height gives 750 and s drops to 3 (1333x1000).
        if (s > 1) {
            // only if we are > 1 -- don't bother for closer...
            if (w > minSideLength && (w / s) < minSideLength)
                s--;

            // Re-checking s > 1 keeps the second decrement from taking s to 0, which would make
            // the divisions below and the returned value invalid.
            if (s > 1 && h > minSideLength && (h / s) < minSideLength)
                s--;
        }

        if (VERBOSE)
            Log.v("ImageManager", "for w/h " + w + "/" + h + " returning " + s + "(" + (w / s) + " / " + (h / s));

        return s;
    }

    /**
     * Returns the first index whose element equals val, or -1 when none does.
     */
    public static int indexOf(String[] array, String val)
    {
        for (int i = 0, n = array.length; i < n; i++) {
            if (array[i].equals(val)) {
                return i;
            }
        }
        return -1;
    }

    private static ImageManager sInstance = null;
    /**
     * The instance is created on the first call and reused after that.
     */
    public static ImageManager instance() {
        if (sInstance == null)
            sInstance = new ImageManager();
        return sInstance;
    }

    public static final int SORT_DEFAULT_ORDER =  CustFeatureItem.enableHeaderGridView() ? 2 : 1;

    public static final String[] ALL_MEDIA_PROJECTION = new String[] {
        "_id",
        "_data",
        "date_added",
        "date_modified",
        "datetaken",
        "orientation",
        "_display_name",
        "mime_type",
        "favorite",
        "latitude",
        "longitude",
        "is_drm",
        "htc_type",
        "title",
        "media_type",
    };

    public Uri addImage(Context context, ContentResolver cr, String title, long dateTaken,
            Location location, int orientation, String directory, String filename, Uri cloneSource) {
        // ContentValues is the input to the ContentProvider.
        ContentValues values = new ContentValues(7);
        values.put(Images.Media.TITLE, title);
        values.put(Images.Media.DISPLAY_NAME, title);
        values.put(Images.Media.DATE_TAKEN, Long.valueOf(dateTaken));
        values.put(Images.Media.MIME_TYPE, "image/jpeg");
        values.put(Images.ImageColumns.ORIENTATION, orientation);
        File file = new File(directory);
        String path = file.toString();
        // The bucket id is the hash of the lower-cased folder path, so folders whose paths differ
        // only in case share one bucket id.
        int id = path.toLowerCase().hashCode();
        String name = file.getName();
        values.put(Images.Media.BUCKET_ID, Integer.valueOf(id));
        values.put(Images.Media.BUCKET_DISPLAY_NAME, name);
        if (VERBOSE)
            Log.v("ImageManager", "addImage id is " + id + "; name " + name + "; path is " + path);

       if ((location != null)) {
           if (VERBOSE) {
                Log.v("ImageManager", "lat long " + location.getLatitude() + " / " + location.getLongitude());
           }
            values.put(Images.Media.LATITUDE, Double.valueOf(location.getLatitude()));
            values.put(Images.Media.LONGITUDE, Double.valueOf(location.getLongitude()));
        }

        // _data is set only when both directory and file name are given.
        if (directory != null && filename != null) {
            String data = directory + "/" + filename;
            values.put(Images.Media.DATA, data);
        }

        Uri uri = null;
        try {
            // A failed insert is logged and leaves uri null, which skips the name sync and the
            // clone step below.
            uri = cr.insert(MediaProviderHelper.EXTERNAL_IMAGE_CONTENT_URI, values);
        } catch (Exception e) {
            Log.d2("ImageManager", "[ImageManager][addImage] e = " + e);
        }
        if (uri != null) {
            // The file name in MediaProvider may differ from the inserted one, so sync display name and title.
            Cursor c = null;
            try {
                c = cr.query(uri, new String[] { "_id", MediaColumns.DISPLAY_NAME, MediaColumns.DATA, "title" }, null, null, null);
                if (c.moveToFirst()) {
                    String filePath = c.getString(2);
                    if (filePath != null) {
                        int index = filePath.lastIndexOf("/");
                        if (index >= 0) {
                            filePath = filePath.substring(index + 1);
                            // The title is the file name up to its first '.', e.g. "IMG_1.jpg"
                            // becomes "IMG_1" and "a.b.jpg" becomes "a". A name without '.' makes
                            // substring throw; the catch below logs it and the row keeps the
                            // values inserted above.
                            String titleName = filePath.substring(0, filePath.indexOf("."));
                            ContentValues valueTemp = new ContentValues();
                            valueTemp.put(MediaColumns.DISPLAY_NAME, filePath);
                            valueTemp.put("title", titleName);
                            cr.update(uri, valueTemp, null, null);
                        }
                    }
                }
            } catch (Exception e) {
                Log.w("ImageManager", e.getMessage(), e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        // Clone sources are copied only when the insert produced a row and both a context and a
        // source were supplied.
        if (context != null && cloneSource != null && uri != null) {
            ArrayList<Uri> targets = new ArrayList<Uri>(1);
            targets.add(uri);
            CollectionManager.cloneSources(context, cloneSource, targets, null);
        }
        return uri;
    }

    public static boolean isValidateLatLng(double latitude, double longitude) {

        // A coordinate equal to 0 or 255 on either axis makes the pair invalid.
        if ((latitude != 255 && longitude != 255) &&
             (latitude != 0 && longitude != 0)) {
            return true;
        }
        return false;
    }


    public static IImageList makeSingleImageList(Uri uri, Context context, int sort) {
        ContentResolver cr = context.getContentResolver();
        // The single list is wrapped in an ImageListUber so callers get the same list type as the
        // multi-list queries.
        IImageList list = instance().new SingleImageList(context, cr, uri);
        ArrayList<IImageList> imageLists = new ArrayList<IImageList>(1);
        imageLists.add(list);
        ImageListUber all = new ImageListUber(imageLists, 1);
        return all;
    }

    // Collects the images of a burst shot, either by the cover's file name or by its folder.
    public IImageList burstImages(Context context, int sort, String bucket_id, Bundle sort_by_args) {
        ArrayList<IImageList> imageLists = new ArrayList<IImageList>();

        Pattern pattern = null;
        String busrstCoverPath = null;
        Matcher matcher = null;
        boolean collect_by_filename = false;
        boolean collect_by_folder = false;
        if (null != sort_by_args) {
            busrstCoverPath = sort_by_args.getString("key_BurstShot_CoverFilePath", null);
            pattern = FastCameraImagePreviewHelper.getContinuousShotCovertPattern();
            if (null != busrstCoverPath) {
                matcher = pattern.matcher(busrstCoverPath);
                if (true == matcher.matches()) {
                    collect_by_filename = true;
                } else {
                    pattern = FastCameraImagePreviewHelper.getContinuousShotCovertByFolderPattern();
                    // The folder pattern is matched against the path upper-cased in the US locale,
                    // so the path's case does not matter and the result does not change with the
                    // device locale.
                    matcher = pattern.matcher(busrstCoverPath.toUpperCase(Locale.US));
                    if (true == matcher.matches()) {
                        collect_by_folder = true;
                    }
                }
            }
        }

        if (collect_by_filename) {
            String cvrfile = matcher.group(1);
            // The range on _data keeps only paths that start with cvrfile and continue with a
            // character that sorts before "A". For the prefix "P" it keeps "P1.jpg" but not "P"
            // itself or "PA.jpg".
            String[] whereArgs = new String[] {
                    cvrfile + "A",
                    cvrfile,
            };
            final String where = "( _data < ? AND _data > ? )";
            Log.d("ImageManager", "[burstImages] isCollectByFolder=" + collect_by_folder + " where=" + where);
            ContentResolver cr = context.getContentResolver();
            // Matching by file name queries the files table with the prefix range; matching by
            // folder (below) queries images by bucket id instead.
            IImageList list = new ImageManager.BurstPhotoImageList(context, cr,
                    MediaProviderHelper.EXTERNAL_FILE_CONTENT_URI, sort, null, where, whereArgs, null);
            imageLists.add(list);
        } else if(collect_by_folder) {
            Log.d("ImageManager", "[burstImages] isCollectByFolder=" + collect_by_folder + " bucketId=" + bucket_id);
            boolean isExternalStorageReady = DeviceStorageManager.isExternalStorageReady(false);
            // Folder-based collection is skipped entirely while external storage is not ready, and
            // the method then returns null.
            if (isExternalStorageReady) {
                try {
                    ContentResolver cr = context.getContentResolver();
                    IImageList list = new ImageManager.BurstPhotoImageList(context, cr,
                            MediaProviderHelper.EXTERNAL_IMAGE_CONTENT_URI, sort, bucket_id, null, null, null);
                    imageLists.add(list);
                } catch (UnsupportedOperationException s) {
                    s.printStackTrace();
                }
            }
        }

        IImageList all;
        // Null, not an empty list, signals that neither collection strategy applied.
        if (imageLists.size() == 0) {
            all = null;
        } else {
            all = new ImageListUber(imageLists, sort);
        }
        return all;
    }

    public IImageList selfieImages(Context context, int sort, Bundle sort_by_args) {
        IImageList all = null;
        String gifcvrfile = null;

        if (null != context && null != sort_by_args) {
            gifcvrfile = sort_by_args.getString("key_Selfie_CoverFilePath", null);
            if (null == gifcvrfile) {
                Log.w("ImageManager", "[selfieImages] path is null.");
                return all;
            }

            ArrayList<IImageList> gifLists = new ArrayList<IImageList>();
            Pattern gifpattern = FastCameraImagePreviewHelper.getSelfieCoverPattern();

            final Matcher gifmatcher = gifpattern.matcher(gifcvrfile);
            if (true == gifmatcher.matches()) {
                final String cvrfile = gifmatcher.group(1);
                String[] whereArgs = new String[] {
                        cvrfile + "A",
                        cvrfile,
                };
                final String where = "( _data < ? AND _data > ? )";
                Log.d("ImageManager", "[selfieImages] where=" + where);

                ContentResolver cr = context.getContentResolver();
                IImageList list = new SelfieImageList(context, cr,
                        MediaProviderHelper.EXTERNAL_FILE_CONTENT_URI, sort,
                        null, where, whereArgs, null);

                gifLists.add(list);
            }

            if (gifLists.size() == 0) {
                all = null;
            } else {
                all = new ImageListUber(gifLists, sort);
            }
        } else {
            Log.w("ImageManager", "[selfieImages] Context or Bundle is null.");
            return all;
        }

        return all;
    }

    public IImageList zoeMediaList(Context context, int sort, String bucket_id,  Bundle sort_by_args) {
        ArrayList<IImageList> imageLists = new ArrayList<IImageList>();
        IImageList all = null;
        String zoeCvrFile = null;

        if (null != context && null != sort_by_args) {
            zoeCvrFile = sort_by_args.getString("key_Zoe_CoverFilePath", null);
            if (null == zoeCvrFile) {
                return all;
            }

            IImageList zoiPhotoLists = getZoePhotoList(context, sort, bucket_id, sort_by_args);
            if (null != zoiPhotoLists) {
                imageLists.add(zoiPhotoLists);
            }

            IImageList zoiVideoList = getZoeVideoList(context, sort, bucket_id, sort_by_args);
            if (null != zoiVideoList) {
                imageLists.add(zoiVideoList);
            }

            if (imageLists.size() == 0) {
                all = null;
            } else {
                all = new ImageListUber(imageLists, sort);
                if (ZoeInfoRetriever.isZoeV2Cover(zoeCvrFile)) {
                    // For a version 2 Zoe the cached items are reordered so that photos come
                    // before videos.
                    Collections.sort(((ImageListUber)all).mCache, new ZoeV2Comparator());
                }
            }
        } else {
            Log.w("ImageManager", "[zoeMediaList] Context or Bundle is null.");
        }

        return all;
    }

    public IImageList getZoePhotoList(Context context, int sort, String bucket_id, Bundle sort_by_args) {
        final String zoeCvrFile;
        final String[] whereArgs;
        final Matcher matcher;
        IImageList list = null;

        if (null == context || null == sort_by_args) {
            Log.w("ImageManager", "[getZoePhotoList] Context or Bundle is null.");
            return  list;
        }

        zoeCvrFile = sort_by_args.getString("key_Zoe_CoverFilePath", null);
        if (null == zoeCvrFile) {
            return  list;
        }

        // A version 2 cover is matched by exact path against the image it names; older covers use
        // the same prefix range on the files table as burst shots.
        if (ZoeInfoRetriever.isZoeV2Cover(zoeCvrFile)) {
            String zoeCoverImageFile = ZoeInfoRetriever.getZoeCoverImageFile(zoeCvrFile);
            final String where = "( _data = ? )";
            whereArgs = new String[] {
                    zoeCoverImageFile,
            };
            if (Constants.DEBUG) {
                Log.d("ImageManager", "[getZoePhotoList] where=" + where);
            }
            ContentResolver cr = context.getContentResolver();
            list = new ZoeImageList(context, cr,
                    MediaProviderHelper.EXTERNAL_IMAGE_CONTENT_URI, sort,
                    null, where, whereArgs, null);
        } else {
            Pattern gifpattern = FastCameraImagePreviewHelper.getZoeCovertPattern();
            matcher = gifpattern.matcher(zoeCvrFile);
            if (true == matcher.matches()) {
                final String cvrfile = matcher.group(1);
                final String where = "( _data < ? AND _data > ? )";
                whereArgs = new String[] {
                        cvrfile + "A",
                        cvrfile,
                };
                if (Constants.DEBUG) {
                    Log.d("ImageManager", "[getZoePhotoList] where=" + where);
                }
                ContentResolver cr = context.getContentResolver();
                list = new ZoeImageList(context, cr,
                        MediaProviderHelper.EXTERNAL_FILE_CONTENT_URI, sort,
                        null, where, whereArgs, null);
            }
        }

        return list;
    }

    public IImageList getZoeVideoList(Context context, int sort, String bucket_id, Bundle sort_by_args) {
        final String zoeCvrFile;
        final String zoeVideoFile;
        final String where;
        final String[] whereArgs;
        IImageList list = null;

        if (null == context || null == sort_by_args) {
            Log.w("ImageManager", "[getZoeVideoList] Context or Bundle is null.");
            return  list;
        }

        zoeCvrFile = sort_by_args.getString("key_Zoe_CoverFilePath", null);
        if (null == zoeCvrFile) {
            return  list;
        }

        // A version 2 cover is itself the video, so its own path is matched exactly in the video
        // table.
        if (ZoeInfoRetriever.isZoeV2Cover(zoeCvrFile)) {
            where = "( _data = ? )";
            whereArgs = new String[] {
                    zoeCvrFile,
            };
            if (Constants.DEBUG) {
                Log.d("ImageManager", "[getZoeVideoList] where=" + where);
            }
            ContentResolver cr = context.getContentResolver();
            list = new ZoeVideoList(context, cr, MediaProviderHelper.EXTERNAL_VIDEO_CONTENT_URI, sort, null, where, whereArgs, null);
        } else {
            // Older Zoe sets derive the video path from the cover name; when the cover matches
            // neither form no video list is built.
            zoeVideoFile = getZoeVideo(zoeCvrFile);
            if (null == zoeVideoFile) {
                Log.w("ImageManager", "[getZoeVideoList] Zoe video path is null.");
                return  list;
            }

            whereArgs = new String[] {
                    zoeVideoFile,
            };
            where = "( _data = ? )";
            if (Constants.DEBUG) {
                Log.d("ImageManager", "[getZoeVideoList] where=" + where);
            }
            ContentResolver cr = context.getContentResolver();
            list = new ZoeVideoList(context, cr,
                    MediaProviderHelper.EXTERNAL_FILE_CONTENT_URI, sort,
                    null, where, whereArgs, null);
        }

        return list;
    }

    public static final String getZoeVideo(String zoeCoverDataPath) {
        String zoeVideoPath = null;
        if (null == zoeCoverDataPath) {
            return zoeVideoPath;
        }

        Pattern pattern = FastCameraImagePreviewHelper.getZoeCovertPattern();
        final Matcher matcher = pattern.matcher(zoeCoverDataPath);
        if (true == matcher.matches()) {
            // Group 1 of the cover pattern plus "VIDEO.mp4" gives the video path, e.g. a group of
            // "X_" yields "X_VIDEO.mp4".
            zoeVideoPath = matcher.group(1) + "VIDEO.mp4";
        } else if (ZoeInfoRetriever.isZoeV2Cover(zoeCoverDataPath)){
            // a Zoe v2 cover is the video itself
            zoeVideoPath = zoeCoverDataPath;
        }

        return zoeVideoPath;
    }

    public class ZoeVideoList extends VideoList
    {
            public ZoeVideoList(Context context, ContentResolver cr, Uri uri, int sort,
                    String bucketId, String where, String[] whereClauseArgs, String sortOrder){
                super(context, cr, uri, sort, bucketId, where, whereClauseArgs, sortOrder);
            }

            @Override
            protected String whereClause() {
                // The caller's where clause is combined with the Zoe media type filter, and a
                // bucket restriction, if any, is put in front of both.
                String mediaTypeQuery = AlbumObjectManager.getZoeWhereClause(528, null);
                String statement = mWhereStatement;
                if (statement != null) {
                    statement += " and " + mediaTypeQuery;
                } else {
                    statement = mediaTypeQuery;
                }
                if (mBucketId != null) {
                    // Single quotes in the bucket id are doubled to keep the SQL literal intact,
                    // e.g. a'b becomes 'a''b'.
                    final String szBSQL = "(bucket_id = '" + mBucketId.replace("'", "''") + "')";
                    statement = "" + szBSQL + " and " + statement;
                }
                return statement;
            }

            @Override
            protected GalleryMedia make(long id, ContentResolver cr,
                    IImageList allVideos, long timestamp, int index, int type,
                    boolean isDrmImage, int duration) {
                return new ZoeVideoObject(id, cr, allVideos, timestamp, index);
            }
    }

    private static class ZoeV2Comparator implements Comparator<GalleryMedia> {

        @Override
        public int compare(GalleryMedia image1, GalleryMedia image2) {
            // Never returns 0: a video always sorts after the other item and a non-video always
            // before it.
            return image1.isVideo() ? 1 : -1;
        }
    }

    public IImageList allCustImages(Context context, int acceptableTypes, Bundle sort_by_args, int sort, String typeFilter, String[] custWhereArgs, Bundle option) {
        if (sort_by_args == null) {
            return null;
        }

        String where = sort_by_args.getString("key_files_where");
        String[] args = sort_by_args.getStringArray("key_files_args");
        String[] regexArgs = args;

        ArrayList<IImageList> imageLists = new ArrayList<IImageList>(1);
        IImageList list;

        where = appendWhere(typeFilter, where);

        // With no typeFilter, custWhereArgs are ignored and only the bundle's arguments are bound.
        if (typeFilter != null)
            regexArgs = mergeStringArray(custWhereArgs, args);

        list = new CustAllMediaList(context, context.getContentResolver(), where, regexArgs, sort,
                0, 0);
        imageLists.add(list);
        ImageListUber all = new ImageListUber(imageLists, sort);
        return all;
    }

    /**
     * If either clause is null the other is returned unchanged, and null when both are. "a=?" and
     * "b=?" give " ( a=? ) AND ( b=? ) ".
     */
    public static String appendWhere(String where1, String where2) {
        String result;
        if (where1 == null || where2 == null) {
            if (where1 == null)
                result = where2;
            else
                result = where1;
        } else
            result = " ( " + where1 + " ) " + "AND" + " ( " + where2 + " ) ";
        return result;
    }

    /**
     * If either array is null the other array itself is returned, not a copy. Otherwise str1's
     * entries come first, e.g. lengths 1 and 2 give 3 entries in that order.
     */
    private static String[] mergeStringArray(String[] str1, String[] str2) {
        String[] result = null;
        if (str1 == null || str2 == null) {
            if (str1 == null)
                result = str2;
            else
                result = str1;
        } else {
            int size = str1.length + str2.length;
            result = new String[size];
            System.arraycopy(str1, 0, result, 0, str1.length);
            System.arraycopy(str2, 0, result, str1.length, str2.length);
        }
        return result;
    }

    public IImageList allCustImages(Context context, int acceptableTypes, String filter, String[] filterArgs, int sort, String typeFilter, Bundle option) {
        Bundle args = new Bundle();
        // The same filter goes under the image keys, the video keys or both, depending on which
        // mask bits acceptableTypes has set; 0x101, for example, sets only the image keys.
        if ((acceptableTypes & 0x10f) != 0) {
            args.putString("key_image_where", filter);
            args.putStringArray("key_image_args", filterArgs);
        }
        if ((acceptableTypes & 0x2f0) != 0) {
            args.putString("key_video_where", filter);
            args.putStringArray("key_video_args", filterArgs);
        }
        return allCustImages(context, acceptableTypes, args, sort, typeFilter, null, option);
    }

    private static final String getWhereClause(Context context, boolean isImagePhoto, String hasSearchInfo) {
        // Photo queries use media type flag 257 and all others 528.
        return AlbumObjectManager.getSupportedMediaFormatWhereClause(context, isImagePhoto ? 257 : 528, hasSearchInfo);
    }
}
