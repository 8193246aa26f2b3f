/*
 * Builds gallery media lists from the platform media provider and wraps each row as a media object
 * whose fields are filled on demand. Factory methods on ImageManager pick a query: a cover-file
 * name pattern, a bucket, an explicit where clause or a single URI. Each builds a BaseImageList
 * subclass whose constructor runs that query at once, and hands one or more lists to
 * ImageListUber, which pulls every item into one array and sorts it. Each list turns cursor rows
 * into BaseImage subclasses through make() and caches them by _id, while the items read further
 * columns back from the shared cursor by row index under a lock on that cursor.
 * BurstPhotoImageList and SelfieImageList also rename files and rewrite rows to move or drop a
 * group's cover, and the Drm* classes decrypt protected content before it is decoded. A list holds
 * its cursor open until closeCursor(), after which items fall back to direct provider queries or
 * default values.
 */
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
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import com.htc.album.drm.DrmManagerHelper;
import java.io.IOException;
import java.io.InputStream;
import android.content.ContentUris;
import com.htc.lib1.mediamanager.MediaManager;
import android.media.ExifInterface;
import android.os.ParcelFileDescriptor;
import com.htc.lib1.GIFImageParser;
import com.htc.lib1.media.HtcExifInterface;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import com.htc.sunny2.IMediaData;
import com.htc.sunny2.IMediaList;
import java.io.ByteArrayInputStream;
import android.content.ContentProviderOperation;
import android.database.SQLException;
import android.database.DatabaseUtils;
import com.htc.lib1.mediamanager.MediaObject;
import android.util.LongSparseArray;

public class ImageManager
{
    /**
     * Gates the verbose Log.v calls in this class; it follows the shared debug switch.
     */
    private static final boolean VERBOSE = Constants.DEBUG;
    /**
     * Empty argument array that whereClauseArgs() returns when a list was given no arguments, so
     * the provider receives a zero-length array rather than null and has nothing to bind to any ?
     * placeholder.
     */
    private static final String[] sAcceptableImageTypes = new String[] {};


    /**
     * Projection for ImageList queries. _id must stay first because BaseImageList reads every item
     * id with getLong(0); the INDEX_* fields of ImageList are looked up by name, so other columns
     * may move, but a removed column makes its index -1.
     */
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

        // The sort base is the primary key and names only break ties. With a at 100 and b at 200,
        // sort 1 returns -1 so a comes first, while sort 2, or any value other than 1, returns 1
        // so b comes first.
        long adate = a.getSortBase();
        long bdate = b.getSortBase();

        if (adate == bdate) {
            String aname = null;
            String bname = null;

            // Cloud items are named by content id and local ones by data path, so a tie between a
            // cloud item and a local item compares an id string against a path string.
            if (a.isCloud())
               aname = a.mContentId;
            else
                aname = a.mDataPath;

            if (b.isCloud())
                bname = b.mContentId;
            else
                bname = b.mDataPath;

            // If either name is missing the pair is reported as equal, so their relative order is
            // left to the sorting algorithm.
            if ( (aname != null) && (bname != null) ) {
                result = aname.compareToIgnoreCase(bname);

                // Only sort 2 flips the name tie-break; for sort 1 and for any other value names
                // stay in ascending caseless order, even though such other values order the dates
                // descending.
                if (sort == 2) {
                    result = -result;
                }
            } else {
                result = 0;
            }
        } else {
            // Mode 1 puts the smaller sort base first; every other mode puts the larger one first.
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


    /**
     * A list of images and their thumbnails.
     */
    public interface IImageList
    {
        /**
         * Return the number of images in this list.
         *
         * @return The total count of images.
         */
        int getCount();
        /**
         * Returns the number of images in the list which belong to the ZOE category.
         */
        int getZoeCount();
        /**
         * 	Get image for specific position.
         * 	
         *  @param index
         *  		The index of the item to be retrieved.
         *  @return GalleryMedia at the index
         */
        GalleryMedia getMediaAt(int index);
        /**
         *  Get image for assigned image uri.
         *  
         *  @param uri
         *  		The image uri.
         *  @return GalleryMedia for specific media uri
         */
        GalleryMedia getImageForUri(Uri url);
        /**
         * Find the image with the given filename.
         *
         * @param filepath The canonical path.
         *
         * @return The image.
         */
        GalleryMedia getImageForFilePath(String key);
        /**
         * Populate a list with the most recent images.
         * @param recentPics The list to populate.
         */
        void getImages(List<GalleryMedia> images);
        /**
         * Release any resources associated with this list.
         */
        void closeCursor();
        /**
         * Returns true if this list has been released.
         */
        boolean isReleased();
        /**
         * Returns the sort base of this list.
         */
        int getSortBase();
    }

    /**
     * Picks an integer down-sampling factor from bounds already measured in options, so it must be
     * called after a decode with inJustDecodeBounds has filled outWidth and outHeight.
     * minSideLength must be positive, or the integer division throws ArithmeticException.
     */
    public static int computeSampleSize(BitmapFactory.Options options,
            int minSideLength) {

        int w = options.outWidth;
        int h = options.outHeight;

        // Starts from the larger whole-number ratio of the two sides. For 4000x3000 with
        // minSideLength 1000 this is max(4, 3) = 4.
        int s = Math.max(w / minSideLength, h / minSideLength);

        // Both sides below minSideLength give 0 here; returning 1 means the image is decoded at
        // full size.
        if (s == 0)
            return 1; // no down-sampling needed

        // Backs off one step when dividing a side that was above the minimum would push it below.
        // In the 4000x3000 case the width 4000/4 = 1000 is kept, but the height 3000/4 = 750 is
        // under 1000, so s drops to 3 and the decode is about 1333x1000.
        if (s > 1) {
            // only if we are > 1 -- don't bother for closer...
            if (w > minSideLength && (w / s) < minSideLength)
                s--;

            // The s > 1 guard keeps the second decrement from reaching 0, so the result is always
            // at least 1 and the division in the log line below cannot hit zero.
            if (s > 1 && h > minSideLength && (h / s) < minSideLength)
                s--;
        }

        if (VERBOSE)
            Log.v("ImageManager", "for w/h " + w + "/" + h + " returning " + s + "(" + (w / s) + " / " + (h / s));

        return s;
    }

    /**
     * Linear lookup of a column name in a projection; -1 when the name is absent, which the list
     * classes treat as a column that was not queried.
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
     * Created lazily on first call. The list classes are non-static inner classes and need an
     * enclosing instance, which the static factory makeSingleImageList takes from here.
     */
    public static ImageManager instance() {
        if (sInstance == null)
            sInstance = new ImageManager();
        return sInstance;
    }

    /**
     * Default sort mode used by SimpleBaseImage.compareTo and as the starting mSort of
     * ImageListUber: 1 orders by ascending sort base, 2 by descending base with reversed name
     * tie-break. The choice is made once when the class loads, from the customization flag.
     */
    public static final int SORT_DEFAULT_ORDER =  CustFeatureItem.enableHeaderGridView() ? 2 : 1;

    /**
     * Projection for the files-table query in CustAllMediaList. It adds _display_name and
     * media_type to the image columns and lacks _size, so BaseImage.getSize() falls back to a
     * provider query for those items. _id must stay first.
     */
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

    /**
     * Inserts one JPEG row into the external image table and returns its URI, or null when the
     * insert throws or yields nothing. directory must be non-null, because new File(null) throws
     * before any insert; filename is optional.
     */
    public Uri addImage(Context context, ContentResolver cr, String title, long dateTaken,
            Location location, int orientation, String directory, String filename, Uri cloneSource) {
        // ContentValues is the input to the ContentProvider.
        ContentValues values = new ContentValues(7);
        values.put(Images.Media.TITLE, title);
        values.put(Images.Media.DISPLAY_NAME, title);
        values.put(Images.Media.DATE_TAKEN, Long.valueOf(dateTaken));
        values.put(Images.Media.MIME_TYPE, "image/jpeg");
        values.put(Images.ImageColumns.ORIENTATION, orientation);
        // The bucket id is the hash of the lower-cased directory path, so "/sdcard/DCIM/Camera"
        // and "/sdcard/dcim/camera" get the same bucket id; the bucket name is the last path
        // segment.
        File file = new File(directory);
        String path = file.toString();
        int id = path.toLowerCase().hashCode();
        String name = file.getName();
        values.put(Images.Media.BUCKET_ID, Integer.valueOf(id));
        values.put(Images.Media.BUCKET_DISPLAY_NAME, name);
        if (VERBOSE)
            Log.v("ImageManager", "addImage id is " + id + "; name " + name + "; path is " + path);

       // Location is optional; without it no latitude or longitude columns are sent.
       if ((location != null)) {
           if (VERBOSE) {
                Log.v("ImageManager", "lat long " + location.getLatitude() + " / " + location.getLongitude());
           }
            values.put(Images.Media.LATITUDE, Double.valueOf(location.getLatitude()));
            values.put(Images.Media.LONGITUDE, Double.valueOf(location.getLongitude()));
        }

        // The path is sent only when both parts are known and is joined with one slash, so a
        // directory already ending in '/' produces a double slash.
        if (directory != null && filename != null) {
            String data = directory + "/" + filename;
            values.put(Images.Media.DATA, data);
        }

        Uri uri = null;
        try {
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
                    // Display name and title are rebuilt from the stored path. For "/x/IMG_2.jpg"
                    // the name is "IMG_2.jpg" and the title "IMG_2". The title stops at the first
                    // dot, so "a.b.jpg" gives "a", and a name with no dot makes substring throw,
                    // which the catch below only logs.
                    String filePath = c.getString(2);
                    if (filePath != null) {
                        int index = filePath.lastIndexOf("/");
                        if (index >= 0) {
                            filePath = filePath.substring(index + 1);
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
        // Hands the source and the new URI to CollectionManager.cloneSources, and only after a
        // successful insert with a context available.
        if (context != null && cloneSource != null && uri != null) {
            ArrayList<Uri> targets = new ArrayList<Uri>(1);
            targets.add(uri);
            CollectionManager.cloneSources(context, cloneSource, targets, null);
        }
        return uri;
    }

    /**
     * 255 is the value the location getters in this file return when no location is known, so it
     * is rejected, and a 0 on either axis is rejected too: (0.0, 10.5) returns false, (25.0,
     * 121.5) returns true.
     */
    public static boolean isValidateLatLng(double latitude, double longitude) {

        if ((latitude != 255 && longitude != 255) &&
             (latitude != 0 && longitude != 0)) {
            return true;
        }
        return false;
    }


    /**
     * Wraps one URI in a SingleImageList inside an ImageListUber, so callers get the same
     * interface as for multi-row lists. The wrapper is always built with sort mode 1, whatever the
     * sort argument holds.
     */
    public static IImageList makeSingleImageList(Uri uri, Context context, int sort) {
        ContentResolver cr = context.getContentResolver();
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
        // With no Bundle, no cover path or no match, both flags stay false and the method ends up
        // returning null.
        if (null != sort_by_args) {
            busrstCoverPath = sort_by_args.getString("key_BurstShot_CoverFilePath", null);
            pattern = FastCameraImagePreviewHelper.getContinuousShotCovertPattern();
            if (null != busrstCoverPath) {
                // The file-name pattern is tried on the path as given; only if it fails is the
                // folder pattern tried, and then on the upper-cased path, so that pattern must be
                // written in upper case.
                matcher = pattern.matcher(busrstCoverPath);
                if (true == matcher.matches()) {
                    collect_by_filename = true;
                } else {
                    pattern = FastCameraImagePreviewHelper.getContinuousShotCovertByFolderPattern();
                    matcher = pattern.matcher(busrstCoverPath.toUpperCase(Locale.US));
                    if (true == matcher.matches()) {
                        collect_by_folder = true;
                    }
                }
            }
        }

        if (collect_by_filename) {
            // group(1) is the prefix shared by the burst files. The range _data > prefix AND _data
            // < prefix+"A" keeps paths that begin with the prefix and continue with a character
            // sorting before 'A': for prefix P, P+"003.jpg" is kept because '0' sorts before 'A',
            // while P+"_x" is not because '_' sorts after 'A'.
            String cvrfile = matcher.group(1);
            String[] whereArgs = new String[] {
                    cvrfile + "A",
                    cvrfile,
            };
            final String where = "( _data < ? AND _data > ? )";
            Log.d("ImageManager", "[burstImages] isCollectByFolder=" + collect_by_folder + " where=" + where);
            ContentResolver cr = context.getContentResolver();
            // Queries the files table with no bucket id, so the prefix range plus the list's own
            // burst filter select the rows.
            IImageList list = new ImageManager.BurstPhotoImageList(context, cr,
                    MediaProviderHelper.EXTERNAL_FILE_CONTENT_URI, sort, null, where, whereArgs, null);
            imageLists.add(list);
        } else if(collect_by_folder) {
            Log.d("ImageManager", "[burstImages] isCollectByFolder=" + collect_by_folder + " bucketId=" + bucket_id);
            // Folder mode needs external storage. When it is not ready, or the list constructor
            // throws UnsupportedOperationException, nothing is added and the method returns null.
            boolean isExternalStorageReady = DeviceStorageManager.isExternalStorageReady(false);
            if (isExternalStorageReady) {
                try {
                    ContentResolver cr = context.getContentResolver();
                    // Selects by bucket_id on the image table; with a null where statement,
                    // whereClause() uses only the burst filter and the bucket.
                    IImageList list = new ImageManager.BurstPhotoImageList(context, cr,
                            MediaProviderHelper.EXTERNAL_IMAGE_CONTENT_URI, sort, bucket_id, null, null, null);
                    imageLists.add(list);
                } catch (UnsupportedOperationException s) {
                    s.printStackTrace();
                }
            }
        }

        IImageList all;
        // No sublist gives null rather than an empty wrapper, so callers must null-check the
        // result.
        if (imageLists.size() == 0) {
            all = null;
        } else {
            all = new ImageListUber(imageLists, sort);
        }
        return all;
    }

    /**
     * Selfie counterpart of the burst file-name mode: the cover path comes from
     * key_Selfie_CoverFilePath, is matched against the selfie pattern, and a SelfieImageList is
     * built over the files table with the same prefix range. It returns null when the context, the
     * Bundle or the path is missing or when the pattern does not match.
     */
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
                // Same prefix range as in burstImages: rows whose path lies between the prefix and
                // the prefix plus "A".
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

    /**
     * Joins the photo part and the video part of one group into one wrapper; either part may be
     * missing. For a v2 cover the merged cache is re-sorted afterwards so that non-video items
     * come before videos, replacing the natural order set by the ImageListUber constructor.
     */
    public IImageList zoeMediaList(Context context, int sort, String bucket_id,  Bundle sort_by_args) {
        ArrayList<IImageList> imageLists = new ArrayList<IImageList>();
        IImageList all = null;
        String zoeCvrFile = null;

        if (null != context && null != sort_by_args) {
            zoeCvrFile = sort_by_args.getString("key_Zoe_CoverFilePath", null);
            if (null == zoeCvrFile) {
                return all;
            }

            // Each helper reads the cover path from the Bundle again and returns null on its own
            // failures, so one part can succeed without the other; null is returned only if both
            // fail.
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
                    Collections.sort(((ImageListUber)all).mCache, new ZoeV2Comparator());
                }
            }
        } else {
            Log.w("ImageManager", "[zoeMediaList] Context or Bundle is null.");
        }

        return all;
    }

    /**
     * Finds the photo rows of a group from the cover path in the Bundle. Returns null when the
     * context, the Bundle or the path is missing, or when a cover that is not v2 fails the
     * pattern.
     */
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

        // A v2 cover selects exactly one image-table row, the file that getZoeCoverImageFile
        // derives from the cover.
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
            // Other covers must match the pattern; the files table is then scanned with the same
            // prefix range as bursts.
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

    /**
     * Finds the video row of a group. A null cursor inside the ZoeVideoList constructor surfaces
     * here as UnsupportedOperationException, which this method does not catch.
     */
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

        // A v2 cover path is itself the video, so it is looked up by exact path in the video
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
            // Otherwise the video path is derived from the cover and looked up in the files table;
            // no derivable path means null.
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

    /**
     * Maps a cover path to its video. On a pattern match the video is group(1)+"VIDEO.mp4", so a
     * captured prefix P gives P+"VIDEO.mp4". The pattern is tried before the v2 test, so a path
     * that satisfies both gets the derived name. Null or unmatched input gives null.
     */
    public static final String getZoeVideo(String zoeCoverDataPath) {
        String zoeVideoPath = null;
        if (null == zoeCoverDataPath) {
            return zoeVideoPath;
        }

        Pattern pattern = FastCameraImagePreviewHelper.getZoeCovertPattern();
        final Matcher matcher = pattern.matcher(zoeCoverDataPath);
        if (true == matcher.matches()) {
            zoeVideoPath = matcher.group(1) + "VIDEO.mp4";
        } else if (ZoeInfoRetriever.isZoeV2Cover(zoeCoverDataPath)){
            // a Zoe v2 cover is the video itself
            zoeVideoPath = zoeCoverDataPath;
        }

        return zoeVideoPath;
    }

    /**
     * Video list restricted by the group filter from AlbumObjectManager; every row becomes a
     * ZoeVideoObject, whose isZoe() always returns true.
     */
    public class ZoeVideoList extends VideoList
    {
            public ZoeVideoList(Context context, ContentResolver cr, Uri uri, int sort,
                    String bucketId, String where, String[] whereClauseArgs, String sortOrder){
                super(context, cr, uri, sort, bucketId, where, whereClauseArgs, sortOrder);
            }

            /**
             * Builds (bucket) and (caller statement) and (group filter). It starts from the group
             * filter instead of the supported-format clause used by VideoList, and doubles quotes
             * inside the bucket id, so a'b is sent as 'a''b'. It runs from the VideoList
             * constructor, so it may use only fields the base constructor has set.
             */
            @Override
            protected String whereClause() {
                String mediaTypeQuery = AlbumObjectManager.getZoeWhereClause(528, null);
                String statement = mWhereStatement;
                if (statement != null) {
                    statement += " and " + mediaTypeQuery;
                } else {
                    statement = mediaTypeQuery;
                }
                if (mBucketId != null) {
                    final String szBSQL = "(bucket_id = '" + mBucketId.replace("'", "''") + "')";
                    statement = "" + szBSQL + " and " + statement;
                }
                return statement;
            }

        @Override
        protected GalleryMedia make(long id, ContentResolver cr, IImageList container, long miniThumbId, int index, int rotation, boolean drm, int htcMediaType) {
            return new ZoeVideoObject(id, cr, this, miniThumbId, index);
        }        			
    }

    /**
     * Orders by kind only: an item that is a video compares as greater, so images move ahead of
     * videos; dates play no part in this order.
     */
    private static class ZoeV2Comparator implements Comparator<GalleryMedia> {

        @Override
        public int compare(GalleryMedia image1, GalleryMedia image2) {
            return image1.isVideo() ? 1 : -1;
        }
    }

    /**
     * Builds one CustAllMediaList over the files table from key_files_where and key_files_args,
     * optionally ANDed with typeFilter, and wraps it in an ImageListUber. It returns null only
     * when the Bundle is null; a missing where key means the query has no caller filter beyond
     * typeFilter.
     */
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

        // typeFilter is placed first in the clause, so its arguments must come first too, and
        // mergeStringArray puts custWhereArgs first. Example: typeFilter "mime_type=?" with
        // ["image/gif"] and where "bucket_id=?" with ["7"] give " ( mime_type=? ) AND (
        // bucket_id=? ) " and arguments ["image/gif", "7"].
        if (typeFilter != null)
            regexArgs = mergeStringArray(custWhereArgs, args);

        // Offset 0 and count 0 turn off the LIMIT suffix, so every matching row is loaded.
        list = new CustAllMediaList(context, context.getContentResolver(), where, regexArgs, sort,
                0, 0);
        imageLists.add(list);
        ImageListUber all = new ImageListUber(imageLists, sort);
        return all;
    }

    /**
     * ANDs two optional clauses, wrapping each in parentheses so an OR inside either keeps its
     * meaning. If one side is null the other is returned unchanged, and null comes back when both
     * are null.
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
     * Concatenates str1 then str2 into a new array; when one side is null the other array object
     * itself is returned.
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

    /**
     * Packs one filter into a Bundle and delegates to the Bundle overload. The image keys are
     * written when acceptableTypes shares any bit with mask 0x10f, the video keys for mask 0x2f0,
     * and the files keys always. custWhereArgs is passed as null, so the merged arguments are
     * filterArgs alone.
     */
    public IImageList allCustImages(Context context, int acceptableTypes, String filter, String[] filterArgs, int sort, String typeFilter, Bundle option) {
        Bundle args = new Bundle();
        if ((acceptableTypes & 0x10f) != 0) {
            args.putString("key_image_where", filter);
            args.putStringArray("key_image_args", filterArgs);
        }
        if ((acceptableTypes & 0x2f0) != 0) {
            args.putString("key_video_where", filter);
            args.putStringArray("key_video_args", filterArgs);
        }
        args.putString("key_files_where", filter);
        args.putStringArray("key_files_args", filterArgs);
        return allCustImages(context, acceptableTypes, args, sort, typeFilter, null, option);
    }

    /**
     * Supported-format clause from AlbumObjectManager, requested with code 257 when isImagePhoto
     * and 528 otherwise; hasSearchInfo carries the list's type filter.
     */
    private static final String getWhereClause(Context context, boolean isImagePhoto, String hasSearchInfo) {
        return AlbumObjectManager.getSupportedMediaFormatWhereClause(context, isImagePhoto ? 257 : 528, hasSearchInfo);
    }

    /**
     * Mixed image and video list over the files table. It supplies media_type, so make() can
     * choose an image or a video object per row, and it tallies image, video and DRM items as they
     * are first built. The tallies are complete only after getImages() has walked the whole
     * cursor, which ImageListUber does before reading them.
     */
    private class CustAllMediaList extends BaseImageList {

        /**
         * Column positions are looked up by name once per instance, so only _id at position 0
         * depends on the order of ALL_MEDIA_PROJECTION.
         */
        private final int ALL_MEDIA_INDEX_ID = indexOf(ALL_MEDIA_PROJECTION, "_id");
        private final int ALL_MEDIA_INDEX_DATA = indexOf(ALL_MEDIA_PROJECTION, "_data");
        private final int ALL_MEDIA_INDEX_DATE_ADDED = indexOf(ALL_MEDIA_PROJECTION, "date_added");
        private final int ALL_MEDIA_INDEX_DATE_MODIFIED = indexOf(ALL_MEDIA_PROJECTION, "date_modified");
        private final int ALL_MEDIA_INDEX_DATE_TAKEN = indexOf(ALL_MEDIA_PROJECTION, "datetaken");
        private final int ALL_MEDIA_INDEX_ORIENTATION = indexOf(ALL_MEDIA_PROJECTION, "orientation");
        private final int ALL_MEDIA_INDEX_DISPLAY_NAME = indexOf(ALL_MEDIA_PROJECTION, "_display_name");
        private final int ALL_MEDIA_INDEX_MIME_TYPE = indexOf(ALL_MEDIA_PROJECTION, "mime_type");
        private final int ALL_MEDIA_INDEX_FAVORITE = indexOf(ALL_MEDIA_PROJECTION, "favorite");
        private final int ALL_MEDIA_INDEX_LATITUDE = indexOf(ALL_MEDIA_PROJECTION, "latitude");
        private final int ALL_MEDIA_INDEX_LONGITUDE = indexOf(ALL_MEDIA_PROJECTION, "longitude");
        private final int ALL_MEDIA_INDEX_ISDRM = indexOf(ALL_MEDIA_PROJECTION, "is_drm");
        private final int ALL_MEDIA_INDEX_HTC_TYPE = indexOf(ALL_MEDIA_PROJECTION, "htc_type");
        private final int ALL_MEDIA_INDEX_TITLE = indexOf(ALL_MEDIA_PROJECTION, "title");
        private final int ALL_MEDIA_INDEX_MEDIA_TYPE = indexOf(ALL_MEDIA_PROJECTION, "media_type");

        /**
         * Bound values for the ? placeholders of mWhereStatement, in the order they appear in the
         * clause.
         */
        private String mWhereClauseArgs[] = null;
        private int mImageCount = 0;
        private int mVideoCount = 0;
        private int mDRMImgCount = 0;
        private int mDRMVideoCount = 0;
        private int mLimitOffset;
        private int mLimitCount;

        /**
         * A negative count becomes 0 (no limit) and a negative offset becomes -1. The cursor is
         * created last, after the fields createCursor() reads; a failed query leaves mCursor null,
         * and the list then reports count -1 and builds no items.
         */
        public CustAllMediaList(Context context, ContentResolver cr, String where, String[] whereClauseArgs, int sort, int limitOffset, int limitCount) {
            super(context, cr, MediaProviderHelper.EXTERNAL_FILE_CONTENT_URI, sort, null, where, null);
            mWhereClauseArgs = whereClauseArgs;
            if(limitCount<0) limitCount=0;
            if(limitOffset<0) limitOffset=-1;
            mLimitOffset = limitOffset;
            mLimitCount = limitCount;
            mCursor = createCursor();
            if (mCursor == null) {
                Log.w("ImageManager", "[CustAllMediaList]unable to create cursor for " + mBaseUri);
            } else if (VERBOSE) {
                Log.v("ImageManager", "[CustAllMediaList]" + mBaseUri.toString() 
                        + " got cursor " + mCursor + " with length " + ((mCursor != null) ? mCursor.getCount() : "-1"));
            }
        }
        
        /**
         * The LIMIT clause rides on the sort order string because the query call has no separate
         * limit argument: offset 20 and count 10 turn sort order S into "S LIMIT 20,10". Any
         * exception from the provider is logged and gives a null cursor.
         */
        private Cursor createCursor() {
            String szWhereClause = whereClause();
            String szWhereClauseArgs[] = whereClauseArgs();
            String szSortOrder = sortOrder();
            if(mLimitCount>0)
                szSortOrder = szSortOrder+" LIMIT "+mLimitOffset+","+mLimitCount;
            
            long time1 = SystemClock.elapsedRealtime();
            Cursor ret = null;
            
            try {
                if (mContentResolver != null) {
                    ret = mContentResolver.query(mBaseUri, ALL_MEDIA_PROJECTION, szWhereClause, szWhereClauseArgs, szSortOrder);
                }
            } catch (Exception e) {
                Log.d2("ImageManager", "[ImageManager][createCursor] e = " + e);
            }
            
            if(Constants.DEBUG) Log.d("ImageManager","[CustAllMediaList][createCursor] query: "+(SystemClock.elapsedRealtime()-time1)+" szSortOrder="+szSortOrder+" getCount="+((ret == null) ? -1 : ret.getCount()));
            return ret;
        }
        
        private int getImageCount() {
            return mImageCount;
        }

        private int getDRMImgCount() {
            return mDRMImgCount;
        }

        private int getVideoCount() {
            return mVideoCount;
        }

        private int getDRMVideoCount() {
            return mDRMVideoCount;
        }

        private String whereClause() {
            return mWhereStatement;
        }

        private String[] whereClauseArgs() {
            return mWhereClauseArgs;
        }

        /**
         * The sort order comes from AlbumObjectManager for the current mode, whereas ImageList and
         * VideoList build theirs themselves.
         */
        private String sortOrder() {
            return AlbumObjectManager.getSortOrder(mSort);
        }

        @Override
        protected GalleryMedia make(long id, ContentResolver cr, IImageList list, long miniThumbId, int index, int rotation, boolean drm, int htcMediaType) {
            // media type 1 is an image, 3 is a video
            switch(htcMediaType){
            // DRM images get the context for the DRM helper, and plain images keep the row's
            // orientation as their rotation. An unknown media type returns null, and getImages()
            // then skips that row.
            case 1:
                return drm ? new DrmImage(id, mContext, mContentResolver, this, index)
                : new Image(id, mContentResolver, this, miniThumbId, index, rotation);
            case 3:
                return drm ? new DrmVideo(id, mContext, mContentResolver, this, index)
                : new VideoObject(id, cr, this, miniThumbId, index);
            default:
                Log.w("ImageManager", "[make]unknown media type:"+htcMediaType);
                return null;
            }
        }

        /**
         * Runs once per item, when it is first built. An item whose isZoe() is true counts as both
         * an image and a video, with DRM counted on both sides, whatever its media type: 3 photos,
         * 2 videos and 1 such item give 4 images and 3 videos.
         */
        @Override
        protected void updateCount(GalleryMedia image, boolean isDrm, int htcMediaType) {
            if(image.isZoe()){
                mImageCount++;
                mVideoCount++;
                if (isDrm) {
                    mDRMImgCount++;
                    mDRMVideoCount++;
                }
            }
            else
            switch(htcMediaType){
            case 1:
                mImageCount++;
                if (isDrm) {
                    mDRMImgCount++;
                }
                break;
            case 3:
                mVideoCount++;
                if (isDrm) {
                    mDRMVideoCount++;
                }
                break;
            default:
                Log.w("ImageManager", "[updateCount]unknown media type:"+htcMediaType);
            }
        }

        /**
         * After closing, the DRM helper's shared cache is dropped only if this list built at least
         * one DRM item.
         */
        @Override
        public void closeCursor() {
            super.closeCursor();

            if ((mDRMImgCount + mDRMVideoCount) > 0) {
                DrmManagerHelper.releaseCache();
            }
        }

        /**
         * The index*() overrides tell BaseImageList and BaseImage which cursor column holds each
         * field; other list classes return -1 for fields they do not query.
         */
        @Override
        protected int indexOrientation() {
            return ALL_MEDIA_INDEX_ORIENTATION;
        }
        @Override
        protected int indexDateTaken() {
            return ALL_MEDIA_INDEX_DATE_TAKEN;
        }
        @Override
        protected int indexMimeType() {
            return ALL_MEDIA_INDEX_MIME_TYPE;
        }
        @Override
        protected int indexData() {
            return ALL_MEDIA_INDEX_DATA;
        }
        @Override
        protected int indexLatitude() {
            return ALL_MEDIA_INDEX_LATITUDE;
        }
        @Override
        protected int indexLongitude() {
            return ALL_MEDIA_INDEX_LONGITUDE;
        }
        @Override
        protected int indexTitle() {
            return ALL_MEDIA_INDEX_TITLE;
        }
        @Override
        protected int indexDisplayName() {
            return ALL_MEDIA_INDEX_DISPLAY_NAME;
        }
        @Override
        protected int indexFavorite() {
            return ALL_MEDIA_INDEX_FAVORITE;
        }
        @Override
        protected int indexHtcType() {
            return ALL_MEDIA_INDEX_HTC_TYPE;
        }
        @Override
        protected int indexDateAdded() {
            return ALL_MEDIA_INDEX_DATE_ADDED;
        }
        @Override
        protected int indexDateModified() {
            return ALL_MEDIA_INDEX_DATE_MODIFIED;
        }
        @Override
        protected int indexIsDrm() {
            return ALL_MEDIA_INDEX_ISDRM;
        }
        @Override
        protected int indexMediaType() {
            return ALL_MEDIA_INDEX_MEDIA_TYPE;
        }
    }

    /**
     * Plain video row. Width and height are not read from the provider but measured from a decoded
     * frame once and cached in mWidth and mHeight; a failure marks the file corrupted, so later
     * calls return 0 without decoding again.
     */
    class VideoObject extends BaseImage {

        protected VideoObject(long id, ContentResolver cr, BaseImageList container, long miniThumbId, int index) {
            super(id, cr, container, index, miniThumbId);
        }

        @Override
        public boolean isSharable(Context context) {
            if (mCorrupt)
                return false;

            return true;
        }

        /**
         * Opens the row's content URI; a failure to open (an IOException) gives null.
         */
        @Override
        public InputStream fullSizeImageData() {
            InputStream stream = null;
            try {
                stream = mContentResolver.openInputStream(getUri());
            } catch (IOException e) {
                Log.w("ImageManager", "[fullSizeImageData] Got exception during openInputStream, " + e);
            }
            return stream;
        }

        @Override
        public long Id() {
            return mId;
        }

        /**
         * -1 means not measured yet. getFrameAtTime with a negative time lets the retriever choose
         * a representative frame. Both dimensions are stored from it, so a later getHeight() needs
         * no second decode, and a null frame throws inside the try and is handled as a failure.
         */
        @Override
        public int getWidth() {
            if (isCorrupted())
                return 0;
            if (mWidth != -1)
                return mWidth;
            
            final MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
            if (mediaRetriever != null) {
                try {
                    mediaRetriever.setDataSource(getDataPath());
                    Bitmap bmp = mediaRetriever.getFrameAtTime(-1);
                    mWidth = bmp.getWidth();
                    mHeight = bmp.getHeight();
                } catch (Exception ex) {
                    Log.w("ImageManager", "video get width fail", ex);
                    fileCorrupted();
                    return 0;
                } finally {
                    // release() runs on every path, the failure return included, because the
                    // retriever holds native resources.
                    try { mediaRetriever.release(); } catch (java.io.IOException e) { Log.w("ImageManager", "release fail", e); }
                }
            }
            return mWidth;
        }

        @Override
        public int getHeight() {
            if (isCorrupted())
                return 0;
            if (mHeight != -1)
                return mHeight;
            
            final MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
            if (mediaRetriever != null) {
                try {
                    mediaRetriever.setDataSource(getDataPath());
                    Bitmap bmp = mediaRetriever.getFrameAtTime(-1);
                    mHeight = bmp.getHeight();
                    mWidth = bmp.getWidth();
                } catch (Exception ex) {
                    Log.w("ImageManager", "video get height fail", ex);
                    fileCorrupted();
                    return 0;
                } finally {
                    try { mediaRetriever.release(); } catch (java.io.IOException e) { Log.w("ImageManager", "release fail", e); }
                }
            }
            return mHeight;
        }

        @Override
        public boolean isDrm() {
            return false;
        }

        @Override
        public boolean isVideo() {
            return true;
        }
        
        @Override
        public boolean isGif() {
            return false;
        }

        @Override
        public String toString() {
            String sRet = "";

            sRet += mId;

            return sRet;
        }
        
        @Override
        public boolean isBurstPhoto(){
            return false;
        }
        
        /**
         * Cache for isZoe(). mZoeInited stays false when reading the type flags throws, so the
         * next call tries again instead of keeping a wrong answer.
         */
        private boolean mZoeInited = false;
        private boolean mIsZoe = false;
        @Override
        public boolean isZoe() {
            if(mZoeInited)
                return mIsZoe;
            try{
                long htc_type = getHTCType();
                mZoeInited = true;
                // the lowest htc_type bit marks a Zoe item
                mIsZoe = (htc_type & 1L)==1L;
            }
            catch(Exception e){
                mZoeInited=false;
            }
            return mIsZoe;
        }
        @Override
        public boolean isZoeCover() {
            return isZoe();
        }        
        @Override
        public boolean isCorrupted() {
            // only Zoe items fall back to the base corruption check
            return isVideo() && !isZoe() ? false : super.isCorrupted();
        }
    }
    
    /**
     * Video list over a caller-given URI. The query runs in the constructor, and a null cursor
     * throws UnsupportedOperationException, so callers must be ready for that exception.
     * Orientation and media type are not queried and report -1.
     */
    class VideoList extends BaseImageList {
        protected final String sProjection[] = { 
                "_id", 
                "_data", 
                "date_added",
                "date_modified", 
                "datetaken",
                "title",
                "_display_name", 
                "latitude", 
                "longitude", 
                "mime_type",
                "_size", 
                "favorite", 
                "htc_type",
                "is_drm", 
        };

        final int INDEX_ID = indexOf(sProjection, "_id");
        final int INDEX_DATA = indexOf(sProjection, "_data");
        final int INDEX_DATE_MODIFIED = indexOf(sProjection, "date_modified");
        final int INDEX_DATE_TAKEN = indexOf(sProjection, "datetaken");
        final int INDEX_TITLE = indexOf(sProjection, "title");
        final int INDEX_DISPLAY_NAME = indexOf(sProjection, "_display_name");
        final int INDEX_MIME_TYPE = indexOf(sProjection, "mime_type");
        final int INDEX_LATITUDE = indexOf(sProjection, "latitude");
        final int INDEX_LONGITUDE = indexOf(sProjection, "longitude");
        final int INDEX_DATE_ADDED = indexOf(sProjection, "date_added");
        /**
         * indexOf gives -1 for names missing from sProjection, as bucket_display_name is here;
         * BaseImageList and BaseImage check for -1 before reading most columns.
         */
        final int INDEX_BUCKET_DISPLAY_NAME = indexOf(sProjection, "bucket_display_name");
        final int INDEX_FAVORITE = indexOf(sProjection, "favorite");
        final int INDEX_HTC_TYPE = indexOf(sProjection, "htc_type");
        final int INDEX_IS_DRM = indexOf(sProjection, "is_drm");

        protected String mWhereClauseArgs[] = null;

        public VideoList(Context context, ContentResolver cr, Uri watchUri, int sortMethod, String bucketId, String extraWhere, String[] whereClauseArgs, String typeFilter) {
            super(context, cr, watchUri, sortMethod, bucketId, extraWhere, typeFilter);

            mWhereClauseArgs = whereClauseArgs;
            
            // whereClause() and sortOrder() can be overridden and are called here, before any
            // subclass constructor body has run, so an override may rely only on fields set by
            // BaseImageList.
            mCursor = cr.query(watchUri, sProjection, whereClause(), whereClauseArgs(), sortOrder());
            if (VERBOSE) {
                Log.v("ImageManager", "for " + mUri.toString()
                        + " got cursor " + mCursor + " with length " + ((mCursor != null) ? mCursor.getCount() : -1));
            }
            if (mCursor == null) {
                throw new UnsupportedOperationException();
            }
        }

        /**
         * Supported-format clause first, then the caller's statement, then the bucket, joined by "
         * and " only when the left side is not empty; bucket 12 adds "bucket_id = '12'", with the
         * id inserted as given.
         */
        protected String whereClause() {
            String str = ImageManager.getWhereClause(mContext, false, mTypeFilter);
            if (mWhereStatement != null) {
                if (!"".equals(str)) {
                    str += " and ";
                }
                str += mWhereStatement;
            }
            if (mBucketId != null) {
                if (!"".equals(str)) {
                    str += " and ";
                }
                str += "bucket_id = '" + mBucketId + "'";
            }
            return str;
        }

        /**
         * Null or empty arguments fall back to the empty array, so the query is sent with zero
         * bound values.
         */
        protected String[] whereClauseArgs() {
            if (mWhereClauseArgs != null && mWhereClauseArgs.length != 0)
                return mWhereClauseArgs;
            else
                return sAcceptableImageTypes;
        }

        @Override
        protected int indexOrientation() {
            return -1;
        }
        @Override
        protected int indexDateTaken() {
            return INDEX_DATE_TAKEN;
        }
        @Override
        protected int indexMimeType() {
            return INDEX_MIME_TYPE;
        }
        @Override
        protected int indexData() {
            return INDEX_DATA;
        }
        @Override
        protected int indexLatitude() {
            return INDEX_LATITUDE;
        }
        @Override
        protected int indexLongitude() {
            return INDEX_LONGITUDE;
        }
        @Override
        protected int indexTitle() {
            return INDEX_TITLE;
        }
        @Override
        protected int indexDisplayName() {
            return INDEX_DISPLAY_NAME;
        }
        @Override
        protected int indexFavorite() {
            return INDEX_FAVORITE;
        }
        @Override
        protected int indexDateAdded() {
            return INDEX_DATE_ADDED;
        }
        @Override
        protected int indexDateModified() {
            return INDEX_DATE_MODIFIED;
        }
        @Override
        protected int indexHtcType() {
            return INDEX_HTC_TYPE;
        }
        @Override
        protected int indexIsDrm() {
            return INDEX_IS_DRM;
        }
        @Override
        protected int indexMediaType() {
            return -1;
        }

        @Override
        protected GalleryMedia make(long id, ContentResolver cr, IImageList list, long miniThumbId, int index, int rotation, boolean drm, int htcMediaType) {
            return new VideoObject(id, cr, this, miniThumbId, index);
        }

        /**
         * Mode 1 gives "datetaken ASC,_id ASC" and any other mode the DESC pair; _id orders rows
         * that share a capture time.
         */
        protected String sortOrder() {
            final String DESC = " DESC";
            final String ASC = " ASC";

            String ret = mSort == 1 ? ASC : DESC;
            ret = "datetaken" + ret + "," + "_id" + ret;
            return ret;
        }
    }
    /**
     * Reports isZoe() as true without reading the type flags; it is built only by ZoeVideoList,
     * whose query already filters for group rows.
     */
    public class ZoeVideoObject extends VideoObject {
        protected ZoeVideoObject(long id, ContentResolver cr, VideoList container, long miniThumbId, int index) {
            super(id, cr, container, miniThumbId, index);
        }

        @Override
        public boolean isZoe() {
            return true;
        }        
    }
    /**
     * List holding one item for any URI. The constructor works out the file path and whether the
     * content is DRM-protected, then builds a DrmUriImage or a UriImage. It hides the base class's
     * mUri and mContentResolver with its own fields, and keeps mCursor open only for mediamanager
     * URIs, where the item getters read provider columns; for other URIs they fall back to the
     * URI, the file or default values.
     */
    public class SingleImageList extends BaseImageList {
        private Context mChildContext;
        private ContentResolver mContentResolver;
        private GalleryMedia mSingleImage;
        private Uri mUri;
        private boolean mDrm;

        /**
         * _id comes first as BaseImageList requires; the INDEX_* fields below are derived by name.
         */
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
        final int INDEX_ID = indexOf(SINGLE_IMAGE_PROJECTION, "_id");
        final int INDEX_DATA = indexOf(SINGLE_IMAGE_PROJECTION, "_data");
        final int INDEX_DATE_ADDED = indexOf(SINGLE_IMAGE_PROJECTION, "date_added");
        final int INDEX_DATE_MODIFIED = indexOf(SINGLE_IMAGE_PROJECTION, "date_modified");
        final int INDEX_DATE_TAKEN = indexOf(SINGLE_IMAGE_PROJECTION, "datetaken");
        final int INDEX_ORIENTATION = indexOf(SINGLE_IMAGE_PROJECTION, "orientation");
        final int INDEX_MIME_TYPE = indexOf(SINGLE_IMAGE_PROJECTION, "mime_type");
        final int INDEX_SIZE = indexOf(SINGLE_IMAGE_PROJECTION, "_size");
        final int INDEX_FAVORITE = indexOf(SINGLE_IMAGE_PROJECTION, "favorite");
        final int INDEX_LATITUDE = indexOf(SINGLE_IMAGE_PROJECTION, "latitude");
        final int INDEX_LONGITUDE = indexOf(SINGLE_IMAGE_PROJECTION, "longitude");
        final int INDEX_IS_DRM = indexOf(SINGLE_IMAGE_PROJECTION, "is_drm");
        final int INDEX_TITLE = indexOf(SINGLE_IMAGE_PROJECTION, "title");
        final int INDEX_DISPLAY_NAME = indexOf(SINGLE_IMAGE_PROJECTION, "_display_name");
        final int INDEX_BUCKET_DISPLAY_NAME = indexOf(SINGLE_IMAGE_PROJECTION, "bucket_display_name");
        final int INDEX_HTC_TYPE = indexOf(SINGLE_IMAGE_PROJECTION, "htc_type");

		public SingleImageList(Context ctx, ContentResolver cr, Uri uri) {
			// The base constructor receives a null context. The real one is kept in mChildContext,
			// so code in this list must use mChildContext rather than mContext.
			super(null, cr, uri, 1, null, null, null);
			 mChildContext = ctx;
		        mContentResolver = cr;
		        // The URI is converted with MediaManager.convertURI_MPtoMMP before any scheme
		        // test, and this converted URI is what getUri() returns and what lookups compare
		        // against.
		        mUri = MediaManager.convertURI_MPtoMMP(uri);
		        mCursor = null;
		        mDrm = false;

		            String path = null;
		            if (mUri != null) {
		                try {
		                    String scheme = mUri.getScheme();
		                    String authority = mUri.getAuthority();
		                    // mediamanager URIs carry the files-table row id, so the row is read
		                    // by that id. The cursor is left open and positioned on its first row
		                    // for the item getters; an empty result closes it and leaves mCursor
		                    // null.
		                    if (ContentResolver.SCHEME_CONTENT.equals(scheme)
		                            && "mediamanager".equals(authority)) {
		                        long id = ContentUris.parseId(mUri);
		                        Uri fileUri = ContentUris.withAppendedId(
		                                MediaProviderHelper.EXTERNAL_FILE_CONTENT_URI, id);
		                        mCursor = mChildContext.getContentResolver().query(
		                                fileUri, SINGLE_IMAGE_PROJECTION, null, null, null);

		                        if (mCursor != null) {
		                            if (mCursor.moveToNext()) {
		                                // An is_drm value of 1 or more counts as protected.
		                                mDrm = mCursor.getLong(INDEX_IS_DRM) >= 1L;
		                                path = mCursor.getString(INDEX_DATA);
		                            } else { // fails to query media
		                                mCursor.close();
		                                mCursor = null;
		                            }
		                        }
		                    } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
		                        // File URIs: the row is looked up by path, and when there is none
		                        // the DRM helper judges the file by its path alone. The cursor is
		                        // closed in every case, so the resulting UriImage reads only from
		                        // the file.
		                        path = mUri.getPath();
		                        mCursor = MediaProviderHelper.getFileCursor(mChildContext, SINGLE_IMAGE_PROJECTION,
		                                "_data=?", new String[] {
		                                    path },
		                                null);
		                        if (mCursor != null && mCursor.moveToNext()) {
		                            mDrm = mCursor.getLong(INDEX_IS_DRM) >= 1L;
		                            path = mCursor.getString(INDEX_DATA);
		                        } else {
		                            DrmManagerHelper drmHelper = new DrmManagerHelper(mChildContext,
		                                    path);
		                            mDrm = drmHelper.isCanHandleDrmFilePath();
		                            drmHelper.release();
		                        }
		                        if (mCursor != null) {
		                            mCursor.close();
		                            mCursor = null;
		                        }
		                    }else { // For non media
		                        // Other URIs: the provider's _data column gives a path; the mms
		                        // authority is judged by the DRM helper with both URI and path,
		                        // other authorities are looked up in the media provider like the
		                        // file case. A missing or empty path leaves mDrm false.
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
		                    // Any failure while probing falls back to treating the content as not
		                    // protected.
		                    Log
		                            .w("ImageManager", "unable to query column data from Uri :" + uri + ", Exception: " + e);
		                    Log.w("ImageManager", "should be Non-Drm.");
		                    mDrm = false;
		                }
		            }
		    // DrmUriImage gets id 0 and row 0; it reads the open cursor when there is one and the
		    // path found above otherwise.
		    if (mDrm) {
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
			if (mCursor == null)
				return true;
			else
				return mCursor.isClosed();
		}

		/**
		 * Reports the cursor's row count for DRM content with an open cursor and 1 otherwise,
		 * matching the single item served at position 0.
		 */
		@Override
		public int getCount() {
			if (mDrm && mCursor != null) {
				return mCursor.getCount();
			} else {
				return 1;
			}
		}

		@Override
		public GalleryMedia getImageAt(int position) {
			return position == 0 ? mSingleImage : null;
		}

		@Override
		public void getImages(List<GalleryMedia> l) {
			if (l != null)
				l.add(mSingleImage);
		}

		/**
		 * Exact match against the converted URI first, then a caseless comparison of paths.
		 */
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
			if (filePath.equalsIgnoreCase(mUri.getPath())) {
				return mSingleImage;
			} else {
				return null;
			}
		}

		/**
		 * Every index method except indexFavorite() returns -1: the single item is not built
		 * through getImageAt() or make(), so BaseImageList never reads these columns for it.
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

        /**
         * Item for non-DRM content reached by URI. Each getter prefers the list's cursor when it
         * is open and otherwise uses the file, a bounds-only decode or a fixed default. Mime type,
         * data path and size are cached after the first lookup, while dimensions and rotation are
         * worked out again on each call.
         */
        public class UriImage extends SimpleBaseImage {
            private String mMimeType = null;
            private String mDataPath = null;
            /**
             * -1 means the size has not been read yet.
             */
            private long mSize = -1;
            /**
             * -1 unknown, 0 no, 1 yes; filled only by setAsPanoramaPlus() and setAs3DMacro(),
             * never derived on demand here.
             */
            protected int mPanoramaPlus = -1;
            protected int m3DMacro = -1;

            UriImage() {
            }

            /**
             * mediamanager URIs carry the id in their last segment; other URIs use the cursor's
             * _id when the cursor is open, else 0.
             */
            @Override
            public long Id() {
                long id = 0;
                if ((mUri != null) && "content".equals(mUri.getScheme())
                    && "mediamanager".equals(mUri.getAuthority())) {
                    id = ContentUris.parseId(mUri);
                }else{
                    Cursor cursor = getCursor();
                    if (cursor != null && !cursor.isClosed()) {
                        id = cursor.getInt(INDEX_ID);
                    }
                }
                return id;
            }

            @Override
            public boolean isSharable(Context context) {
                return true;
            }

            @Override
            public Uri getUri() {
                return mUri;
            }

            @Override
            public String getDataPath(){
                if ( mDataPath != null) {
                    return mDataPath;
                }
                setupProperties();
                return mDataPath;
            }

            @Override
            public void setDataPath(String path) { mDataPath = path; } // this class keeps its own mDataPath

            /**
             * File URIs are opened straight from the path and others through the ContentResolver.
             * A missing file prints the stack trace and returns null, so callers must null-check.
             */
            InputStream getInputStream() {
                InputStream imageDataStream = null;
                try {
                    if (mUri.getScheme() !=null && mUri.getScheme().equals("file")){
                        String path = mUri.getPath();
                        if(VERBOSE)Log.v("ImageManager", "path is " + path);
                        imageDataStream = new FileInputStream(mUri.getPath());
                    } else {
                        imageDataStream = mContentResolver.openInputStream(mUri);
                    }
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                }
                return imageDataStream;
            }

            /**
             * file, http and https URIs are opened as a local path, preferring the path found by
             * setupProperties(); any other scheme goes through the resolver in read mode. Returns
             * null on failure, and the caller must close the descriptor it gets.
             */
            ParcelFileDescriptor getPFD() {
                ParcelFileDescriptor pfd = null;
                try {
                    final String scheme = mUri.getScheme();
                    if ("file".equals(scheme) || "http".equals(scheme)
                        || "https".equals(scheme)) {
                        final String filePath = (mDataPath != null) ? mDataPath : mUri.getPath();
                        pfd = ParcelFileDescriptor.open(new File(filePath),
                            ParcelFileDescriptor.MODE_READ_ONLY);
                    } else {
                        pfd = mContentResolver.openFileDescriptor(mUri, "r");
                    }
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return pfd;
            }

            /**
             * An open cursor gives the stored orientation. Without one, file URIs read EXIF from
             * the path and other URIs read EXIF through a file descriptor; a missing path,
             * descriptor or tag gives 0.
             */
            private int getRotateDegree() {
                int rotateDegree = 0;
                ParcelFileDescriptor pfd = null;
                if (mUri != null) {
                    final Cursor cursor = getCursor();
                    if (cursor != null && !cursor.isClosed()) {
                        rotateDegree = cursor.getInt(INDEX_ORIENTATION);
                    } else {
                        if ("file".equals(mUri.getScheme())) {
                            ExifInterface exif = null;
                            String filePath = getDataPath();
                            if (filePath == null) {
                                return 0;
                            }
                            try {
                                exif = new ExifInterface(filePath);
                                final int degreeFromExif = exif.getAttributeInt(
                                    ExifInterface.TAG_ORIENTATION, 0);
                                return checkExifInterfaceRotateDegree(degreeFromExif);
                            } catch (Exception ignore) {
                                return 0;
                            }

                        } else {
                            pfd = getPFD();
                        }
                        if (pfd == null) {
                            return 0;
                        }
                        try {
                            final HtcExifInterface exifInterface = new HtcExifInterface(pfd);
                            final int degreeFromExif = exifInterface.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION, 0);
                            rotateDegree = checkExifInterfaceRotateDegree(degreeFromExif);
                        } catch (Exception ex) {
                            Log.i("ImageManager", ex.toString());
                        }

                        // The descriptor from getPFD() is closed here whether or not EXIF parsing
                        // succeeded.
                        try {
                            pfd.close();
                        } catch (IOException ex) {
                            Log.i("ImageManager", ex.toString());
                        }
                    }
                }
                return rotateDegree;
            }

            /**
             * Maps the three pure-rotation EXIF values to 90, 180 and 270; normal, mirrored and
             * transposed values and unknown codes all give 0.
             */
            private int checkExifInterfaceRotateDegree(final int degreeFromExif) {
                int rotateDegree = 0;
                switch (degreeFromExif) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotateDegree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotateDegree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotateDegree = 270;
                        break;
                    default:
                        break;
                }
                return rotateDegree;
            }

            @Override
            public InputStream getDisplayImageInputStream() {
                InputStream tmpInputStream = getInputStream();
                return tmpInputStream;
            }

            @Override
            public ParcelFileDescriptor getDisplayImageParcelFileDescriptor() {
                return getPFD();
            }

            /**
             * Reads the whole stream into memory in 1 KB chunks. A read error is logged and the
             * bytes read so far are returned; closing the stream is left to the caller.
             */
            private byte[] decodeToByteArray(InputStream in) {
                if (in == null)
                    return null;
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                try {
                    byte[] temp_buffer = new byte[1024];
                    int read_len = 0;
                    while ((read_len = in.read(temp_buffer)) != -1) {
                        buf.write(temp_buffer, 0, read_len);
                    }
                    buf.close();
                } catch (Exception e) {
                    Log.i("ImageManager", e.toString());
                }

                return buf.toByteArray();
            }

            @Override
            public InputStream fullSizeImageData() {
                InputStream tmpInputStream = getInputStream();
                return tmpInputStream;
            }

            /**
             * Reads the current cursor row without repositioning, relying on the constructor
             * having left the cursor on its only row; 0 without a cursor. The other cursor getters
             * below follow the same rule.
             */
            @Override
            public long getDateModified() {
                long value = 0;
                final Cursor cursor = getCursor();
                if (cursor != null && !cursor.isClosed()) {
                    value = cursor.getLong(INDEX_DATE_MODIFIED);
                }
                return value;
            }

            @Override
            public long getDateAdded() {
                long value = 0;
                final Cursor cursor = getCursor();
                if (cursor != null && !cursor.isClosed()) {
                    value = cursor.getLong(INDEX_DATE_ADDED);
                }
                return value;
            }

            @Override
            public long getDateTaken() {
                long value = 0;
                final Cursor cursor = getCursor();
                if (cursor != null && !cursor.isClosed()) {
                    value = cursor.getLong(INDEX_DATE_TAKEN);
                }
                return value;
            }

            // 255.0 is returned when no location is known
            @Override
            public double getLatitude() {
                double latitude = 255.0;
                final Cursor cursor = getCursor();
                if (cursor != null && !cursor.isClosed()) {
                    latitude = cursor.getDouble(INDEX_LATITUDE);
                }
                return latitude;
            }

            @Override
            public double getLongitude() {
                double longitude = 255.0;
                final Cursor cursor = getCursor();
                if (cursor != null && !cursor.isClosed()) {
                    longitude = cursor.getDouble(INDEX_LONGITUDE);
                }
                return longitude;
            }

            /**
             * Falls back to the full URI string when there is no cursor.
             */
            @Override
            public String getTitle() {
                String title = mUri.toString();
                Cursor cursor = getCursor();
                if (cursor != null && !cursor.isClosed()){
                    title = cursor.getString(INDEX_TITLE);
                }
                return title;
            }

            @Override
            public String getDisplayName() {
                String name = " ";
                if (mUri == null) {
                    return name;
                }
                final String uriName = mUri.toString();
                final String scheme = mUri.getScheme();
                final Cursor cursor = getCursor();
                if (cursor != null && !cursor.isClosed()) {
                    name = cursor.getString(INDEX_DISPLAY_NAME);
                } else {
                    if ("file".equals(scheme) && uriName != null && !uriName.isEmpty()) {
                        int start = uriName.lastIndexOf('/');
                        int end = uriName.lastIndexOf('.');
                        if (-1 != start && -1 != end && end > start) {
                            name = uriName.substring(start + 1, end);
                        }
                    }
                }
                return name;
            }

            /**
             * Decodes bounds only, so no pixel memory is allocated. The options returned carry
             * outWidth, outHeight and outMimeType, or are null when no descriptor could be opened;
             * the descriptor is closed in every case.
             */
            private BitmapFactory.Options snifBitmapOptions() {
                BitmapFactory.Options options = null;
                ParcelFileDescriptor pfd = null;
                try {
                    pfd = getPFD();
                    if (pfd != null) {
                        options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null,
                            options);
                    }
                } finally {
                    if (pfd != null) {
                        try {
                            pfd.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                return options;
            }

            @Override
            public String getMimeType() {
                if (mMimeType != null) {
                    return mMimeType;
                }
                setupProperties();
                return mMimeType;
            }

            /**
             * Stored lower-cased with a fixed locale, so checks such as contains("video") do not
             * depend on the device language; null is ignored.
             */
            @Override
            public void setMimeType(String mime) {
                if (mime != null) {
                    mMimeType = mime.toLowerCase(Locale.US);
                }
            }

            /**
             * With no cursor -1 is stored, so the lookup is repeated on every call.
             */
            @Override
            public long getSize() {
                long size = -1;
                if (mSize != -1) {
                    return mSize;
                }
                final Cursor cursor = getCursor();
                if (cursor != null && !cursor.isClosed()) {
                    size = cursor.getLong(INDEX_SIZE);
                }
                mSize = size;
                return mSize;
            }

            /**
             * Fills mMimeType and mDataPath together, in this order: the cursor row, then the path
             * of a file URI, then a bounds decode to sniff the type, then the URI string as a
             * last-resort path. For http and https URIs the path stays null, so getDataPath() runs
             * this method again on every call.
             */
            private void setupProperties() {
                if (mUri == null) {
                    mDataPath = " ";
                    mMimeType = "";
                } else {
                    Cursor cursor = getCursor();
                    if (cursor != null && !cursor.isClosed()) {
                        mMimeType = cursor.getString(INDEX_MIME_TYPE);
                        mDataPath = cursor.getString(INDEX_DATA);
                    } else {
                        if ("file".equals(mUri.getScheme())) {
                            mDataPath = mUri.getPath();
                        }
                    }
                    if (mMimeType == null) {
                        BitmapFactory.Options options = snifBitmapOptions();
                        mMimeType = options != null ? options.outMimeType : "";
                    }

                    // decoder type 5 is the http/https case
                    if (mDataPath == null && getDecoderType() != 5) {
                        mDataPath = mUri.toString();
                    }
                }
            }

            @Override
            public String getBucketId() {
                return null;
            }

            /**
             * Each call opens the content and decodes bounds again, with nothing cached; 0 when it
             * cannot be opened.
             */
            @Override
            public int getWidth() {
                BitmapFactory.Options options = snifBitmapOptions();
                return options != null ? options.outWidth : 0;
            }

            @Override
            public int getHeight() {
                BitmapFactory.Options options = snifBitmapOptions();
                return options != null ? options.outHeight : 0;
            }

            /**
             * Decided from the mime type, so the first call may run setupProperties() and a bounds
             * decode.
             */
            @Override
            public boolean isVideo() {
                String mimeType = getMimeType();
                return mimeType != null ? mimeType.contains("video") : false;
            }

            @Override
            public boolean isDrm() {
                return false;
            }

            @Override
            public int getDegreesRotated() {
                return getRotateDegree();
            }

            /**
             * Returns 0 for mediamanager or file URIs, 5 for http and https, and 1 for anything
             * else.
             */
            @Override
            public int getDecoderType() {
                if ("mediamanager".equals(mUri.getAuthority())
                    || "file".equals(mUri.getScheme())) {
                    return 0;
                } else if ("http".equals(mUri.getScheme())
                    || "https".equals(mUri.getScheme())) {
                    return 5;
                } else {
                    return 1;
                }
            }

            /**
             * Parses the frame count once from the full bytes and caches it in mGifFrameCount;
             * more than one frame means playable. If the stream cannot be read it returns false
             * without caching, so the next call tries again, and parser failures are logged and
             * also leave the count at -1.
             */
            @Override
            public boolean isGifPlayable() {
                if (isGif()) {
                    if (mGifFrameCount == -1) {
                        InputStream is = null;
                        GIFImageParser parser = null;
                        try {
                            byte[] GIFbytes = null;
                            is = getDisplayImageInputStream();
                            GIFbytes = decodeToByteArray(is);
                            if (GIFbytes == null)
                                return false;
                            parser = new GIFImageParser();
                            parser.setRawData(GIFbytes);
                            mGifFrameCount = parser.frameCount();
                        } catch (IllegalArgumentException e) {
                            Log.w("ImageManager", "[isGifPlayable] Illegal Argument " + e.getMessage());
                        } catch (IllegalStateException e) {
                            Log.w("ImageManager", "[isGifPlayable] Illegal State " + e.getMessage());
                        } catch (OutOfMemoryError e) {
                            Log.w("ImageManager", "[isGifPlayable] out of memory", e);
                        } finally {
                            if (parser != null)
                                parser.release();
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (Exception ex) {
                                    Log.i("ImageManager", "[isGifPlayable] Exception when clase is, " + ex);
                                }
                            }
                        }
                    }
                    return (mGifFrameCount > 1 ? true : false);
                } else {
                    return false;
                }
            }

            @Override
            public boolean isPanoramaPlus() {
                if (mPanoramaPlus == 1) {
                    return true;
                }
                return false;
            }

            /**
             * Bit 8 of the type flags. It is ignored when the list has no context, leaving
             * mPanoramaPlus at -1 so isPanoramaPlus() reports false.
             */
            @Override
            public void setAsPanoramaPlus(final long htcType, final boolean updateHtcType) {
                if (mChildContext != null) {
                    if ((htcType & 8L) == 8L) {
                        mPanoramaPlus = 1;
                    } else {
                        mPanoramaPlus = 0;
                    }
                }
            }

            @Override
            public boolean is3DMacro() {
                if (m3DMacro == 1) {
                    return true;
                }
                return false;
            }

            /**
             * Bit 0x40 of the type flags; unlike setAsPanoramaPlus() it does not depend on the
             * context.
             */
            @Override
            public void setAs3DMacro(final long htcType, final boolean updateHtcType) {
                if ((htcType & 0x40L) == 0x40L) {
                    m3DMacro = 1;
                } else {
                    m3DMacro = 0;
                }
            }

            // Rethrows any throwable without declaring it
            private <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }

        /**
         * DRM-protected item reached by URI. The constructor captures every field once, from the
         * open cursor or from the DRM helper applied to the probed path, so later getters return
         * stored values; dimensions are filled on demand by decrypting the content.
         */
        class DrmUriImage extends DrmMedia {
            private String mDataPath;
            private long mFileSize;
            private String mMimeType;
            private String mTitle;
            private String mDisplayName;
            private boolean mIsVideo;
            private boolean mIsGif = false;
            private int mDrmType;
            private long mAddedTime;
            private long mTakenTime;
            private String mBucketName;

            protected DrmUriImage(long id, ContentResolver cr, BaseImageList container, int cursorRow, Uri uri, String filePath) {
                super(id, SingleImageList.this.mChildContext, cr, container, cursorRow);
                SingleImageList.this.mUri = uri;
                // getCursor() is overridden below to return the list's mCursor, which is open only
                // for mediamanager URIs; moveToFirst() makes the reads independent of where the
                // probe left the cursor.
                Cursor c = getCursor();
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            mDataPath = c.getString(SingleImageList.this.INDEX_DATA);
                            mFileSize = c.getLong(SingleImageList.this.INDEX_SIZE);
                            mDisplayName = c.getString(SingleImageList.this.INDEX_DISPLAY_NAME);
                            mMimeType = c.getString(SingleImageList.this.INDEX_MIME_TYPE);
                            mTitle = c.getString(SingleImageList.this.INDEX_TITLE);
                            mAddedTime = c.getLong(SingleImageList.this.INDEX_DATE_ADDED);
                            mBucketName = c.getString(SingleImageList.this.INDEX_BUCKET_DISPLAY_NAME);
                            mTakenTime = c.getLong(SingleImageList.this.INDEX_DATE_TAKEN);
                            // The DRM type is read from the file here. A failure anywhere in this
                            // block is caught below and leaves this class's own mDrmType at its
                            // default of 0.
                            DrmManagerHelper helper = new DrmManagerHelper(SingleImageList.this.mChildContext, mDataPath);
                            mDrmType = helper.getDrmNType();
                            helper.release();
                        }
                    } catch(Exception e) {
                        Log.w("ImageManager", e.getMessage(), e);
                    }

                } else {
                    // Without a cursor the path from the probe is used, the mime type comes from
                    // the DRM helper, and the name fields are left empty.
                    mDataPath = filePath;
                    if (SingleImageList.this.mUri != null) {
                        DrmManagerHelper helper = new DrmManagerHelper(SingleImageList.this.mChildContext, SingleImageList.this.mUri, mDataPath);
                        mDrmType = helper.getDrmNType();
                        mMimeType = helper.acquireOriginalMimeType();
                        helper.release();
                    }
                    if (mDataPath ==  null || mDataPath.trim().isEmpty()){
                        Log.w("ImageManager", "DrmUriImage: error when identify drm file: mUri: "+SingleImageList.this.mUri);
                    }
                    mDisplayName = "";
                    mBucketName = "";
                    mTitle = "";
                }

                // The video and GIF flags are fixed here from the mime type; a null mime type
                // leaves both false.
                if (mMimeType != null) {
                    if (mMimeType.contains("video")) {
                        mIsVideo = true;
                    }
                    if ("image/gif".equals(mMimeType)) {
                        mIsGif = true;
                    }
                }
            }

            @Override
            public boolean isDrmUriMedia() {
                return true;
            }

            /**
             * Unlike DrmMedia.updateDrmState(), the URI is passed along with the path. Without a
             * context or path the previous state, initially -1, is returned.
             */
            @Override
            public int updateDrmState(boolean withDownloadRightDialog) {
                String dataPath = getDataPath();
                Uri uri = getUri();
                if (mContext != null && dataPath != null) {
                    mDrmState = DrmManager.getDrmImageState(mContext, uri, dataPath);
                }
                return mDrmState;
            }

            /**
             * Decrypts only when the cached rights state is 0, returning the whole content as an
             * in-memory stream, so memory use grows with file size. Any other state, a missing
             * context or path, or an exception gives null.
             */
            @Override
            protected InputStream decryptDrmMedia() {
                try {
                    if (getDrmStateWithoutDialog() == 0) {
                        byte[] data = null;
                        Context context = SingleImageList.this.mChildContext;
                        String dataPath = getDataPath();
                        if (context != null && dataPath != null) {
                            data = DrmManager.getDrmImageContent(context, SingleImageList.this.mUri, dataPath);
                            if (data != null) {
                                return new ByteArrayInputStream(data);
                            }
                            return null;
                        }
                    }
                } catch (Exception ex) {
                    Log.w("ImageManager", "error when decoed drm file", ex);
                }
                return null;
            }

            @Override
            protected InputStream decryptDrmMediaWithoutDialog() {
                try {
                    if (getDrmStateWithoutDialog() == 0) {
                        byte[] data = DrmManager.getDrmImageContent(SingleImageList.this.mChildContext, SingleImageList.this.mUri, getDataPath());
                        if (data != null) {
                            return new ByteArrayInputStream(data);
                        }
                        return null;
                    }
                } catch (Exception ex) {
                    Log.w("ImageManager", "error when decoed drm file", ex);
                }
                return null;

            }

            /**
             * Buffers a stream in 1 KB chunks. On OutOfMemoryError or another exception the bytes
             * read so far are returned rather than null.
             */
            private byte[] decodeToByteArray(InputStream is) {
                if(is == null) {
                    return null;
                }

                ByteArrayOutputStream fs = new ByteArrayOutputStream();
                try {

                    byte[] data = new byte[1024];
                    while(true) {
                        int count = is.read(data);
                        if(count == -1) {
                            break;
                        }
                        fs.write(data, 0, count);
                    }
                    fs.close();
                    return fs.toByteArray();
                } catch(OutOfMemoryError e) {
                    Log.w("ImageManager", "Out of memory. " + getUri());
                } catch (Exception e) {
                    Log.i("ImageManager", e.toString());
                }
                return fs.toByteArray();
            }

            @Override
            public int getDrmType() {
                return mDrmType;
            }

            @Override
            public String getMimeType() {
                return mMimeType;
            }


            @Override
            public String getDataPath() {
                return mDataPath;
            }

            @Override
            public String getDisplayName() {
                return mDisplayName;
            }

            /**
             * The frame count is computed once through getGifFrame(), which parses only when
             * isGif() is true; failures reset it to -1 so the next call retries. For a non-GIF the
             * count stays -1, so the decrypt runs again on each call.
             */
            @Override
            public int getFrameCount() {
                try {
                    if(mGifFrameCount == -1) {
                        InputStream is = decryptDrmMediaWithoutDialog();
                        byte[] data = decodeToByteArray(is);
                        getGifFrame(data);
                    }
                } catch(OutOfMemoryError e) {
                    Log.w("ImageManager", "Out of memory. " + getUri());
                    mGifFrameCount = -1;
                } catch (Exception e) {
                    Log.w("ImageManager", "Exception. " + e);
                    mGifFrameCount = -1;
                }
                return mGifFrameCount;
            }

            @Override
            public String getTitle() {
                return mTitle;
            }

            @Override
            public boolean isDrm() {
                return true;
            }

            @Override
            public int getDegreesRotated() {
                return 0;
            }

            @Override
            public boolean isVideo() {
                return mIsVideo;
            }

            @Override
            public boolean isGif() {
                return mIsGif;
            }

            @Override
            public void setDegreesRotated(int degrees) {
            }

            @Override
            public InputStream fullSizeImageData() {
                return decryptDrmMedia();
            }

            @Override
            public long Id() {
            	return 0L;
            }

            @Override
            public Uri getUri() {
                return SingleImageList.this.mUri;
            }

            @Override
            public String getBucketId() {
                return mBucketName;
            }

            @Override
            public IImageList getContainer() {
                return null;
            }

            @Override
            Cursor getCursor() {
                return SingleImageList.this.mCursor;
            }

            @Override
            public long getDateAdded() {
                return mAddedTime;
            }

            /**
             * No modified time is captured for this item, so the added time is reported.
             */
            @Override
            public long getDateModified() {
                return mAddedTime;
            }

            @Override
            public long getDateTaken() {
                return mTakenTime;
            }

            /**
             * Only DRM type 1 content is decrypted to measure it; for other types the value stays
             * -1, and the decrypt is repeated on each call until a size has been found.
             */
            @Override
            public int getHeight() {
                if(mHeight != -1) {
                    return mHeight;
                } else {
                    if(getDrmType() == 1) {
                        InputStream is = decryptDrmMedia();
                        if(is != null) {
                            // Decode bounds only to read the dimensions
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 1;
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeStream(is, null, options);

                            mWidth = options.outWidth;
                            mHeight = options.outHeight;
                        }
                    }

                    return mHeight;
                }
            }

            @Override
            public double getLatitude() {
                return 0;
            }

            @Override
            public double getLongitude() {
                return 0;
            }

            @Override
            public int getRow() {
                return 0;
            }

            @Override
            public long getSize() {
                return mFileSize;
            }

            /**
             * The sort base is the stored date_added value exactly as read, or 0 without a cursor;
             * it is neither scaled by 1000 nor taken from the capture date.
             */
            @Override
            public long getSortBase() {
                return mAddedTime;
            }

            @Override
            public int getWidth() {
                if(mWidth != -1) {
                    return mWidth;
                } else {
                    if(getDrmType() == 1) {
                        InputStream is = decryptDrmMedia();
                        if(is != null) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 1;
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeStream(is, null, options);

                            mWidth = options.outWidth;
                            mHeight = options.outHeight;
                        }
                    }

                    return mWidth;
                }
            }

        }


    }

    /**
     * Holder for one row's favorite and type-flag values, filled by getFieldFavoiteAndHtcType();
     * both start at 0, which is also what that method leaves on failure.
     */
    private static class UpdateContinuousShotInfo {
        public int favorite;
        public long htcType;
        public UpdateContinuousShotInfo() {
            favorite = 0;
            htcType = 0;
        }
    }

    /**
     * Base for items that are not backed by a list row. Their order uses the static
     * SORT_DEFAULT_ORDER rather than the sort mode of any list.
     */
    public abstract static class SimpleBaseImage extends GalleryMedia {
        private long mSortBase = -1;

        @Override
        public int compareTo(Object o) {
            return compareTo(((GalleryMedia) o));
        }
        /**
         * Equal sort bases fall back to case-sensitive path order, reversed in mode 2, and a null
         * path on either side makes the pair equal. In mode 1 bases 100 and 200 give -1; in mode 2
         * they give 1.
         */
        @Override
        public int compareTo(GalleryMedia another) {
            int result = 1;
            long mySortBase = getSortBase();
            long anotherSortBase = another.getSortBase();
            if (mySortBase == anotherSortBase) {
                String myFull = getDataPath();
                String anotherFull = another.getDataPath();
                if (myFull == null || anotherFull == null) return 0;
                result = myFull.compareTo(anotherFull);
                if (SORT_DEFAULT_ORDER == 2) {
                    result = -result;
                }
            } else {
                if (SORT_DEFAULT_ORDER == 1) {
                    result = (mySortBase > anotherSortBase) ? 1 : ((mySortBase == anotherSortBase) ? 0 : -1);
                } else {
                    result = (anotherSortBase > mySortBase) ? 1 : ((anotherSortBase == mySortBase) ? 0 : -1);
                }
            }
            return result;
        }
        @Override
        public long getSortBase() {
            // -1 means not computed yet; once set, even to 0, the value is kept and never
            // refreshed.
            if (mSortBase != -1) {
                return mSortBase;
            }

            // Fall back from date taken to date modified, then date added (seconds to ms)
            mSortBase = getDateTaken();
            // For example, a date taken of 0 and a date modified of 1500 seconds give 1,500,000.
            if (mSortBase == 0) mSortBase = getDateModified() * 1000;
            if (mSortBase == 0) mSortBase = getDateAdded() * 1000;

            return mSortBase;
        }
    }

    /**
     * Merges several lists into one flat, sorted array. The constructor calls getImages() on each
     * sublist, which builds every item and fills the sublist tallies, and then reads the counts.
     * URI and path lookups are delegated to the sublists, positional access uses the merged cache,
     * and closeCursor() closes every sublist and empties the cache.
     */
    public static class ImageListUber implements IImageList, IMediaList{
        int[] mSkipCounts = null;
        protected ArrayList<GalleryMedia> mCache;
        private ArrayList<IImageList> mSubList;
        ArrayList<Long> mSkipList = null;
        protected GalleryMedia mLatestImage=null;
        protected int mImageCount;
        protected int mVideoCount;
        protected int mDrmImageCount;
        protected int mCloudImageCount=0;
        protected int mCloudVideoCount=0;
        protected int mDrmVideoCount;
        protected int mDrmNonShareImageCount;
        protected int mDrmNonShareVideoCount;
        protected int mZoeCount=0;
        protected int mSort=SORT_DEFAULT_ORDER;

        /**
         * Leaves mCache and mSubList null, so only subclasses that set them can use the other
         * methods; getCount() alone tolerates a null cache.
         */
        public ImageListUber(){}

        public ImageListUber(ArrayList<IImageList> sublist, int sort) {
            mSubList = sublist;
            mSort = sort;
            mImageCount = 0;
            mVideoCount = 0;
            mDrmImageCount = 0;
            mDrmNonShareImageCount = 0;
            mDrmNonShareVideoCount = 0;
            mDrmVideoCount = 0;
            mZoeCount = 0;
            mCache = new ArrayList<GalleryMedia>();
            long makeListTime=0;
            long t1;
            long sortTime;

            // getImages() must run before the counts are read, because CustAllMediaList fills its
            // tallies in updateCount() while building items.
            for (IImageList list : sublist) {
                t1 = SystemClock.elapsedRealtime();
                list.getImages(mCache);
                // DRM tallies are assigned, not summed, so with several CustAllMediaList sublists
                // only the last one's DRM counts remain, and every DRM item is counted as not
                // sharable.
                if (list instanceof CustAllMediaList) {
                    CustAllMediaList allList = (CustAllMediaList) list;
                    mDrmImageCount = allList.getDRMImgCount();
                    mDrmVideoCount = allList.getDRMVideoCount();
                    mDrmNonShareImageCount = mDrmImageCount;
                    mDrmNonShareVideoCount = mDrmVideoCount;
                    mImageCount += allList.getImageCount();
                    mVideoCount += allList.getVideoCount();
                    mZoeCount += list.getZoeCount();
                } else if (list instanceof ImageList) {
                    mImageCount += list.getCount();
                    mVideoCount += list.getZoeCount();
                    mZoeCount += list.getZoeCount();
                } else if (list instanceof VideoList) {
                    // ZoeVideoList lands here; by the mirror rule its group items are added to the
                    // image count too.
                    mVideoCount += list.getCount();
                    mImageCount += list.getZoeCount();
                    mZoeCount += list.getZoeCount();
                }
                long partialTime = SystemClock.elapsedRealtime()-t1;
                Log.i("ImageManager", "[ImageListUber] makePartialListTime = "+partialTime+","+list);
                makeListTime+=partialTime;
            }

    		t1 = SystemClock.elapsedRealtime();
            // Uses each item's own compareTo; binarySearch() below depends on this order.
            Collections.sort(mCache);
            sortTime = SystemClock.elapsedRealtime()-t1;
            Log.i("ImageManager", "makeListTime = "+ makeListTime +"ms, sort time = "+sortTime+"ms ("+mCache.size()+"p)");
        }

        public int getNonDrmImageCount() {
            return (mImageCount - mDrmImageCount);
        }

        public int getSharableImageCount() {
            return mImageCount - mDrmNonShareImageCount;
        }

        public int getSharableVideoCount() {
            return mVideoCount - mDrmNonShareVideoCount;
        }

        public int getDrmContentCount() {
            return (mDrmImageCount + mDrmVideoCount);
        }

        public int getVideoCount() {
            return mVideoCount;
        }

        @Override
        public void closeCursor() {
            // toArray with a one-slot array gives [null] for an empty list, hence the null check
            // on each element.
            IImageList[] sublist = mSubList.toArray(new IImageList[1]);
            if (sublist != null) {
                for (IImageList i : sublist) {
                    if (i != null) {
                        i.closeCursor();
                    }
                }
            }
            mCache.clear();
        }

        /**
         * Reports the state of the first sublist only.
         */
        @Override
        public boolean isReleased() {
            IImageList[] sublist = mSubList.toArray(new IImageList[1]);
            if (sublist != null) return sublist[0].isReleased();
            return true;
        }

        @Override
        public int getCount() {
            if (mCache == null) return 0;
            synchronized (mCache) {
                return mCache.size();
            }
        }

        /**
         * Valid only while mCache keeps the order set by the constructor; zoeMediaList() may
         * re-sort it with ZoeV2Comparator. A missing item gives -(insertion point) - 1.
         */
        public int binarySearch(GalleryMedia cmp) {
            synchronized (mCache) {
                int result = Collections.binarySearch(mCache, cmp);
                return result;
            }
        }

        /**
         * getCount() takes the same lock again, which works because Java monitors are reentrant;
         * an index outside 0..count-1 is logged and gives null.
         */
        @Override
        public GalleryMedia getMediaAt(int index) {
            synchronized (mCache) {
                if (index < 0 || index >= getCount()) {
                    Log.w("ImageManager", "index " + index + " out of range max is " + (getCount() - 1));
                    return null;
                }
                GalleryMedia result = mCache.get(index);
                return result;
            }
        }

        @Override
        public void getImages(List<GalleryMedia> outList) {
            if (outList == null) return;
            synchronized (mCache) {
                outList.addAll(mCache);
            }
        }

        /**
         * Each sublist already does its own URI-then-path search, so the path fallback here
         * repeats that work after every sublist has missed.
         */
        @Override
        public GalleryMedia getImageForUri(Uri uri) {
            IImageList[] subList= mSubList.toArray(new IImageList[1]);
            for (int i=0;i<subList.length; i++) {
                GalleryMedia image = subList[i].getImageForUri(uri);
                if (image != null) return image;
            }
            return getImageForFilePath(uri.getPath());
        }

        @Override
        public GalleryMedia getImageForFilePath(String filePath) {
            IImageList[] subList= mSubList.toArray(new IImageList[1]);
            for (int i=0;i<subList.length; i++) {
                GalleryMedia image = subList[i].getImageForFilePath(filePath);
                if (image != null) return image;
            }
            return null;
        }

        @Override
        public IMediaData getItem (int itemIndex) {
            return getMediaAt(itemIndex);
        }

        @Override
        public int getZoeCount() {
            return mZoeCount;
        }

        /**
         * Always 0 for the merged list; its sort mode is kept in mSort.
         */
        @Override
        public int getSortBase() {
            return 0;
        }
    }

    //Zoe ImageList
    public class ZoeImageList extends ImageList {
        /**
         * Photo part of a group, filtered by the group clause from AlbumObjectManager and ordered
         * by file path instead of date.
         */
        public ZoeImageList(Context ctx, ContentResolver cr,
                Uri baseUri, int sort, String bucketId, String whereClause,
                String[] whereClauseArgs, String mimeTypeFilter) {
            super(ctx, cr, baseUri, sort, bucketId, whereClause, whereClauseArgs, mimeTypeFilter);
        }

        @Override
        protected String sortOrder() {
            String data = "_data";
            return data + (mSort == 1 ? " ASC" : " DESC");
        }

        /**
         * Bucket condition (inserted as given between quotes), then the caller's statement, then
         * the group filter, joined with " and ".
         */
        @Override
        protected String whereClause() {
            String where = AlbumObjectManager.getZoeWhereClause(257, null);
            if (mWhereStatement != null) {
                where=mWhereStatement+" and "+where;
            }
            if(mBucketId != null) {
                String szBucketID = "(" + "bucket_id" + " = '" + mBucketId +"')";
                where = szBucketID + " and " + where;
            }

            return where;
        }

        /**
         * Linear scan that builds each item through getImageAt(); -1 when no item reports
         * isZoeCover().
         */
        public int getCoverIndex() {
            int count = getCount();
            for (int i = 0;i < count;i++) {
                GalleryMedia image = getImageAt(i);
                if ((image != null)&&(image.isZoeCover()))
                    return i;
            }
            return -1;
        }
    }

    /**
     * Burst-list variant for selfie groups. Rows are filtered by the selfie clause, and cover
     * state lives in the type flags (bit 0x1000 for the cover, 0x800 for a member) instead of the
     * favorite column, so the hook methods below rewrite the type-flag column.
     */
    public class SelfieImageList extends BurstPhotoImageList {
        public SelfieImageList(Context ctx, ContentResolver cr,
                Uri baseUri, int sort, String bucketId, String whereClause,
                String[] whereClauseArgs, String mimeTypeFilter) {
            super(ctx, cr, baseUri, sort, bucketId, whereClause, whereClauseArgs, mimeTypeFilter);
        }

        @Override
        protected String getContinuousShotWhereClause() {
            return AlbumObjectManager.getSelfieWhereClause(mContext, 257, null);
        }

        /**
         * true makes expand() read each row's flags and pass them to updateHtcTypeForExpand().
         */
        @Override
        protected boolean shouldUpdateHtcType() {
            return true;
        }

        /**
         * On expand every row loses both the cover bit and the member bit: flags 0x1808 become
         * 0x8.
         */
        @Override
        protected void updateHtcTypeForExpand(ContentValues contentValues, long htcType) {
            if (contentValues == null) {
                Log.w("ImageManager", "[updateHtcTypeContentValues]illegal value ");
            } else {
                contentValues.put("htc_type", Long.valueOf(htcType & ~0x1000L & ~0x800L));
            }
        }

        /**
         * Removing the cover clears only bit 0x1000 and keeps 0x800, so the item stays a member:
         * 0x1800 becomes 0x800. The returned value feeds updateImage().
         */
        @Override
        protected long setContentValueForRemoveCover(ContentValues values, Uri imageUri) {
            if (values == null || imageUri == null) {
                Log.w("ImageManager", "[updateHtcTypeContentValues]illegal value ");
                return 0L;
            }
            UpdateContinuousShotInfo updateInfo = new UpdateContinuousShotInfo();
            getFieldFavoiteAndHtcType(imageUri, updateInfo);
            updateInfo.htcType &= ~0x1000L;
            values.put("htc_type", Long.valueOf(updateInfo.htcType));
            if (Constants.DEBUG) {
                Log.d("ImageManager", "[setContentValueForRemoveCover]htctype,uri = " + updateInfo.htcType + "," + imageUri);
            }
            return updateInfo.htcType;
        }

        /**
         * Refreshes the item's in-memory selfie and cover state from the new flags, so it matches
         * the row without a new query.
         */
        @Override
        protected void updateImage(GalleryMedia image, long fieldValue) {
            image.setAsSelfie(fieldValue, false);
        }

        /**
         * Keeping the others sets the cover bit; deleting them clears both the cover and member
         * bits. The favorite column gets bit 0x1 when the group was a favorite. Example: flags
         * 0x800 become 0x1800 when keeping and 0x0 when deleting.
         */
        @Override
        protected long setContentValueForNewCover(ContentValues values, Uri imageUri, boolean isDeleteOther,
                boolean bIsFavorite) {
            UpdateContinuousShotInfo updateInfo = new UpdateContinuousShotInfo();
            getFieldFavoiteAndHtcType(imageUri, updateInfo);
            if (!isDeleteOther) {
                updateInfo.htcType |= 0x1000L;
            } else {
                updateInfo.htcType &= ~0x1000L;
                updateInfo.htcType &= ~0x800L;
            }
            if (bIsFavorite) {
                updateInfo.favorite |= 1;
            }
            values.put("htc_type", Long.valueOf(updateInfo.htcType));
            values.put("favorite", Integer.valueOf(updateInfo.favorite));
            if (Constants.DEBUG) {
                Log.d("ImageManager", "[setContentValueForNewCover]favorite,htctype,uri = " + updateInfo.favorite + ","
                        + updateInfo.htcType + "," + imageUri);
            }
            return updateInfo.htcType;
        }
    }

    /**
     * Members of one burst, ordered by file path. Besides reading, it changes the group: expand()
     * dissolves it and setBestShot() moves or keeps the cover. Both rename the cover file by
     * adding or removing "_COVER" before the extension and write the new path, name, title and
     * flag values back to the provider. By default cover state lives in the favorite bits read by
     * BaseImage.setAsBurstPhoto(), and subclasses override the hooks to keep it elsewhere.
     */
    public class BurstPhotoImageList extends ImageList {
        private final int MAX_UPDATE_BATCH = 20;

        public BurstPhotoImageList(Context ctx, ContentResolver cr,
                Uri baseUri, int sort, String bucketId, String whereClause,
                String[] whereClauseArgs, String mimeTypeFilter) {
            super(ctx, cr, baseUri, sort, bucketId, whereClause, whereClauseArgs, mimeTypeFilter);
        }

        /**
         * Sorted by path rather than by date, ascending only in mode 1.
         */
        @Override
        protected String sortOrder() {
            return "_data" + (mSort == 1 ? " ASC" : " DESC");
        }

        /**
         * Hook for the group filter; SelfieImageList replaces it with its own.
         */
        protected String getContinuousShotWhereClause() {
            return AlbumObjectManager.getBurstPhotoWhereClause(mContext, 257, null);
        }

        /**
         * Same composition as ZoeImageList: bucket, caller statement, then
         * getContinuousShotWhereClause().
         */
        @Override
        protected String whereClause()
        {
            String where = getContinuousShotWhereClause();
            if (mWhereStatement != null) {
                where = mWhereStatement + " and " + where;
            }
            if (mBucketId != null) {
                String szBucketID = "(bucket_id = '" + mBucketId + "')";
                where =  szBucketID + " and " + where;
            }
            return where;
        }

        /**
         * Reads the favorite column fresh from the provider instead of the list cursor, so values
         * written earlier in the same operation are seen.
         */
        private int getFieldFavorite(Uri imageUri)
        {
            UpdateContinuousShotInfo info = new UpdateContinuousShotInfo();
            getFieldFavoiteAndHtcType(imageUri, info);
            return info.favorite;
        }

        /**
         * Queries one row by URI. A missing row, a null cursor or an exception all leave favorite
         * 0 and flags 0 in updateInfo.
         */
        protected final void getFieldFavoiteAndHtcType(Uri imageUri, UpdateContinuousShotInfo updateInfo)
        {
            if (imageUri == null || updateInfo == null) {
                Log.w("ImageManager", "[getFieldFavoiteAndHtcType] null parameter");
                return;
            }
            int favorite = 0;
            long htcType = 0;
            Cursor c = null;
            try {
                c = mContentResolver.query(imageUri, new String[] {"_id", "favorite", "htc_type"}, null, null, null);
                if (c != null && c.moveToFirst()) {
                    favorite = c.getInt(1);
                    htcType  = c.getLong(2);
                }
            } catch (Exception ex) {
                favorite = 0;
                htcType  = 0;
                Log.w("ImageManager", "[getFieldFavoiteAndHtcType] Got exception during query, " + ex);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            updateInfo.favorite = favorite;
            updateInfo.htcType  = htcType;
            if (Constants.DEBUG) {
            	Log.d("ImageManager", "[getFieldFavoiteAndHtcType]favorite,htctype,uri = " + updateInfo.favorite + ","  + updateInfo.htcType + "," + imageUri );
            }
        } // end of getFieldFavoiteAndHtcType


        /**
         * True when any cover in the list has favorite bit 0x1 in the provider; members that are
         * not covers are not checked, and each cover costs one provider query.
         */
        public boolean isContinuousShotFavorite()
        {
            int count = getCount();
            boolean bIsFavorite = false;
            for (int i = 0 ; i < count; i++) {
                GalleryMedia image = getImageAt(i);
                if (image != null && image.isContinuousPhotoCover()) {
                    Uri imageUri = image.getUri();
                    int favorite = getFieldFavorite(imageUri);
                    if((favorite & 0x1) == 1) {
                        return true;
                    }
                }
            }

            return bIsFavorite;
        }

        /**
         * Row position of the first cover in list order, or -1 when there is none.
         */
        public int getBestShotIndex()
        {
            int index = -1;
            int count = getCount();
            for (int i = 0 ; i < count; i++) {
                GalleryMedia image = getImageAt(i);
                if (image!= null && image.isContinuousPhotoCover()) {
                    index = i;
                    break;
                }
            }

            return index;
        }

        /**
         * Checks whether the cover's name without the indicator is already taken, e.g.
         * "/a/IMG_5_COVER.jpg" checks "/a/IMG_5.jpg". If the path holds no "_COVER." the replace
         * leaves it unchanged and the test finds the file itself, giving true.
         */
        private boolean checkFilenameRemovedIndicatorIsExist(final GalleryMedia image)
        {
            String lastFile = null;
            File file = null;
            boolean isExist = false;
            if (image == null) {
            	Log.w("ImageManager", "[BurstPhotoImageList][checkRemovedBestShotIsExist] image is null. ");
            }
            else {

                String filePath = image.getDataPath();
                if (filePath == null) {
                	Log.w("ImageManager", "[BurstPhotoImageList][checkRemovedBestShotIsExist] filePath is null. ");
                }
                else {
                    lastFile = filePath.replace("_COVER.", ".");
                    file = new File(lastFile);
                    isExist = (null != file) && file.exists();
                }
            }
            return isExist;
        }

        /**
         * Checks whether adding the indicator would hit an existing file: "/a/IMG_3.jpg" checks
         * "/a/IMG_3_COVER.jpg". A path with no dot gives false.
         */
        private boolean checkFilenameAddedIndicatorIsExist(final GalleryMedia image)
        {
            String lastFile = null;
            File file = null;
            boolean isExist = false;
            if (image == null) {
            	Log.w("ImageManager", "[BurstPhotoImageList][checkFilenameAddedIndicatorIsExist] image is null. ");
            }
            else {

                String filePath = image.getDataPath();
                if (filePath == null) {
                	Log.w("ImageManager", "[BurstPhotoImageList][checkFilenameAddedIndicatorIsExist] filePath is null. ");
                }
                else {

                    int pos = filePath.lastIndexOf(".");
                    if (pos == -1) {
                        Log.w("ImageManager", "[BurstPhotoImageList][checkFilenameAddedIndicatorIsExist] filename is not a normal filename. ");
                    }
                    else {
                        lastFile = filePath.substring(0, pos) + "_COVER" + filePath.substring(pos);
                        file = new File(lastFile);
                        isExist = (null != file) && file.exists();
                    }
                }
            }
            return isExist;
        }

        /**
         * True when there is no cover, or when the cover's name without the indicator is still
         * free; checkExpand() and checkSetBestShot() pass a false result on to their callers.
         */
        private boolean checkBestShotCanRemoveIndicator()
        {
            int indexBestShot = getBestShotIndex();
            boolean bCanRemove = true;
            if (indexBestShot == -1) {
            	Log.w("ImageManager", "[BurstPhotoImageList][checkIfBestShotCanExpand] Can't find best shot.");
            }
            else {
                GalleryMedia imageBestShot = getImageAt(indexBestShot);
                if (imageBestShot == null) {
                	Log.w("ImageManager", "[BurstPhotoImageList][checkIfBestShotCanExpand] best shot image is null.");
                }
                else {
                    // Check if the name without "_COVER" already exists
                    bCanRemove = !checkFilenameRemovedIndicatorIsExist(imageBestShot);
                }
            }

            return bCanRemove;
        }

        public boolean checkExpand()
        {
        	Log.d("ImageManager", "[BurstPhotoImageList][checkExpand] +");

            return checkBestShotCanRemoveIndicator();
        }

        /**
         * Dissolves the group. Every row gets favorite 0 except the cover, which keeps only bit
         * 0x1 when the group was a favorite; the cover file loses its indicator; the rows are
         * written in batches of 20; then cloneSources runs from the cover URI to every member URI
         * and updateSelectedImage() touches the last row. A failed rename only drops the path
         * change from that row's update.
         */
        public void expand()
        {
            Log.d("ImageManager", "[ImageManager][expand] +");
            int itemId    = -1;

            //The result of continuous shot query should only one best shot
            //So, just scan each item in array list and find the best shot.
            //Then, set the Uri to update database.
            int coverIndex = getBestShotIndex();
            if (-1 == coverIndex) {
               return;
            }

            GalleryMedia coverImage = getImageAt(coverIndex);
            if (coverImage == null) {
                return;
            }

            // The group favorite is read before any row is rewritten, since the updates below
            // replace the cover's favorite value.
            boolean isFavorite        = isContinuousShotFavorite();
            int favorite      = isFavorite ? 0x1 : 0;

            int count = getCount();
            ArrayList<ContentProviderOperation> batchOps = new ArrayList<ContentProviderOperation>();
            ArrayList<Uri> cloneTarget = new ArrayList<Uri>(20);
            for (int i = 0 ; i < count; i++) {
                GalleryMedia image = getImageAt(i);
                if (image != null) {
                    Uri imageUri = image.getUri();
                    cloneTarget.add(imageUri);
                    String path = image.getDataPath();
                    // update data, display name and title of image
                    String newFilePath = null;
                    String newDisplayName   = null;
                    String newTitle = null;
                    // A path without "_COVER." makes this return null, and then only the favorite,
                    // plus flags in subclasses, is written for that row.
                    String[] info = removeBestFileIndicator(path);
                    if (info != null) {
                        newFilePath     = info[0];
                        newDisplayName  = info[1];
                        newTitle        = info[2];
                    }

                    ContentValues values = new ContentValues();
                    if (newFilePath != null && newDisplayName != null && newTitle != null) {
                        if (Constants.DEBUG) {
                            Log.d("ImageManager", "[expand] update db DATA=" + newFilePath
                                    + ", DISPLAY_NAME=" + newDisplayName
                                    + ", TITLE=" + newTitle);
                        }

                        values.put("_data",         newFilePath);
                        values.put("_display_name", newDisplayName);
                        values.put("title",         newTitle);
                    }

                    if (shouldUpdateHtcType()) {
                        UpdateContinuousShotInfo updateInfo = new UpdateContinuousShotInfo();
                        getFieldFavoiteAndHtcType(imageUri, updateInfo);
                        // implemented in derived classes
                        updateHtcTypeForExpand(values, updateInfo.htcType);
                    }

                    // update favorite
                    if (i == coverIndex ) {
                        // Writing 0 clears every favorite bit of a member, its burst marks
                        // included, and the cover keeps only the group favorite bit.
                        values.put("favorite", favorite);
                    }
                    else {
                        values.put("favorite", 0);
                    }

                    // if it is the last image
                    if ((i + 1) == count) {
                        // The id is looked up by the last member's old path before the batch
                        // holding its update is applied, so the provider still has that path.
                        itemId = searchUpdateImageId(path);
                    }

                    // add it to batch update
                    ContentProviderOperation operation = MediaProviderHelper.createProviderOperation(imageUri, -1, values);
                    batchOps.add(operation);

                    // Flushes when 20 operations are queued or at the last item; 45 members give
                    // batches of 20, 20 and 5. A short update count is only logged.
                    if ((i + 1) == count || 20 == batchOps.size()) {
                        int updateNum = MediaProviderHelper.applyBatchUpdate(mContext, batchOps);
                        boolean isFail = (updateNum != batchOps.size());
                        batchOps.clear();

                        if (isFail) {
                            Log.w("ImageManager", "[HTCAlbum][ImageManager][expand] update database failed.");
                        }
                        else if (Constants.DEBUG) {
                            Log.d("ImageManager", "[HTCAlbum][ImageManager][expand] updateData done.");
                        }
                    }
                }
            }

            // Runs after all batches, using the cover URI taken before the updates.
            CollectionManager.cloneSources( mContext, coverImage.getUri(), cloneTarget, null);
            updateSelectedImage(itemId);
        }

        /**
         * Dry run of setBestShot(): false only when the new cover would need "_COVER" added but
         * that name already exists, or when the current cover cannot drop its indicator. A null
         * item, or choosing the current cover again without deleting the others, needs no change
         * and gives true.
         */
        public boolean checkSetBestShot(GalleryMedia newBest, boolean isDeleteOther  )
        {
            Log.d("ImageManager", "[BurstPhotoImageList][checkSetBestShot] +");

            do {

                if (newBest == null) {
                    break;
                }

                boolean isBestPhotoNotChanged = newBest.isContinuousPhotoCover();
                if ((true == isBestPhotoNotChanged) && (false == isDeleteOther)) {
                    break;
                }

                if (checkFilenameAddedIndicatorIsExist(newBest)) {
                    return false;
                }

                if (!checkBestShotCanRemoveIndicator()) {
                    return false;
                }

                return true;

            } while(false);

            return true;
        }

        /**
         * Sends one update for the row with this id that writes the row's own id back, so no
         * column changes value; -1 skips it, and only SQLException is caught.
         */
        private void updateSelectedImage(int itemId)
        {
            if (itemId == -1) {
                return;
            }
            Uri tableUri = MediaProviderHelper.EXTERNAL_IMAGE_CONTENT_URI;
            ContentValues values = new ContentValues();
            values.put("_id", itemId);

            try {
                mContentResolver.update(tableUri, values, "_id = " + itemId, null);
            }
            catch (SQLException e) {
            	Log.w("ImageManager", "[updateSelectedImage] mContentResolver.update() fail.", e);
        	}
        }
        /**
         * Finds the image-table id for an exact path, or -1 when absent or on error. It must run
         * before the rename is written, while the row still holds the old path.
         */
        private int searchUpdateImageId(String path) {
            Uri tableUri = MediaProviderHelper.EXTERNAL_IMAGE_CONTENT_URI;
            String[]  projection = {"_id"};
            Cursor c = null;
            int lastImageId = -1;
            try {
                c = mContentResolver.query(tableUri, projection, "_data = ? ", new String[] {path}, null);
                if (c != null && c.moveToNext()) {
                    lastImageId = c.getInt(0);
                    if (Constants.DEBUG) {
                        Log.d("ImageManager", "[searchUpdateImageId] image table uri: "+ tableUri+" image path: "+path + " image id: "+lastImageId);
                    }
                }
            }
            catch (Exception e) {
            	Log.d2("ImageManager", "[ImageManager][searchUpdateImageId] e = " + e);
            }
            finally {
                if (c != null) {
                    c.close();
                }
            }
            return lastImageId;
        }



        /**
         * Makes newBest the group's cover. cloneSources runs from the current cover to newBest
         * first, even when nothing else changes. Then the new cover is renamed and flagged, and
         * the other rows are either deleted or, for the old cover, stripped of the indicator and
         * cover bit.
         */
        public void setBestShot(GalleryMedia newBest, boolean isDeleteOther  )
        {
            int count = getCount();

            do {
                if (newBest == null) {
                    break;
                }

                int coverIndex = getBestShotIndex();
                if (-1 == coverIndex) {
                    break;
                }

                GalleryMedia coverImage = getImageAt(coverIndex);
                if (coverImage == null) {
                    break;
                }

                // Clone original
                ArrayList<Uri> cloneTarget = new ArrayList<Uri>(1);
                cloneTarget.add(newBest.getUri());
                CollectionManager.cloneSources( mContext, coverImage.getUri(), cloneTarget, null);

                // Favorite and cover status are read before the loop changes any row.
                boolean bIsFavorite = isContinuousShotFavorite();
                boolean isBestPhotoNotChanged = newBest.isContinuousPhotoCover();
                if ((true == isBestPhotoNotChanged) && (false == isDeleteOther)) {
                    break;
                }

                int itemId = -1;
                for (int i = 0 ; i < count ; i++) {
                    GalleryMedia image = getImageAt(i);
                    if (image != null) {
                        String path = image.getDataPath();
                        Uri imageUri = image.getUri();

                        // The chosen item: its id is looked up by its old path, then it is renamed
                        // as decided below, its flags are rewritten by
                        // setContentValueForNewCover(), and the in-memory item is refreshed
                        // through updateImage().
                        if (true == newBest.getUri().equals(imageUri)) {
                            itemId = searchUpdateImageId(path);

                         // update data, display name and title of image
                            String newFilePath = null;
                            String newDisplayName   = null;
                            String newTitle = null;
                            // Already the cover while deleting the others: the indicator goes
                            // away. Not yet the cover while keeping the others: it is added. A new
                            // cover while deleting the others keeps its current name.
                            if (isBestPhotoNotChanged && isDeleteOther) {
                                String[] info = removeBestFileIndicator(image.getDataPath());
                                if (info != null) {
                                    newFilePath     = info[0];
                                    newDisplayName  = info[1];
                                    newTitle        = info[2];
                                }
                            }
                            else if (!isBestPhotoNotChanged && !isDeleteOther) {
                                String[] info = addBestFileIndicator(image.getDataPath());
                                if (info != null) {
                                    newFilePath     = info[0];
                                    newDisplayName  = info[1];
                                    newTitle        = info[2];
                                }
                            }

                            ContentValues values = new ContentValues();
                            if (newFilePath != null && newDisplayName != null && newTitle != null) {
                                if (Constants.DEBUG) {
                                    Log.d("ImageManager", "[setBestShot] update db DATA=" + newFilePath
                                            + ", DISPLAY_NAME=" + newDisplayName
                                            + ", TITLE=" + newTitle);
                                }

                                values.put("_data",         newFilePath);
                                values.put("_display_name", newDisplayName);
                                values.put("title",         newTitle);
                            }

                            long fieldVal = setContentValueForNewCover(values, imageUri, isDeleteOther, bIsFavorite);
                            try
                            {
                            	mContentResolver.update(imageUri, values, null, null);
                            }
                            catch (SQLException e) {
                            	Log.w("ImageManager", "[setBestShot] mContentResolver.update() fail.", e);
                        	}

                            updateImage(image, fieldVal);
                        }
                        else if (isDeleteOther) {
                            // Deleting the others removes every row not chosen, the old cover
                            // included; failures are only logged.
                            try
                            {
                                // remove other non-cover photo item
                                mContentResolver.delete(imageUri, null, null );
                            }
                            catch (Exception e) {
                            	Log.d2("ImageManager", "[ImageManager][setBestShot] e = " + e);
                            }
                        }
                        else if (true == image.isContinuousPhotoCover()) {

                            // In case of remove best shot, remove all filename indicator
                            // update data, display name and title of image
                            String newFilePath = null;
                            String newDisplayName   = null;
                            String newTitle = null;

                            // Keeping the others: the old cover loses its indicator here and its
                            // cover bit below.
                            String[] info = removeBestFileIndicator(image.getDataPath());
                            if (info != null) {
                                newFilePath     = info[0];
                                newDisplayName  = info[1];
                                newTitle        = info[2];
                            }

                            ContentValues values = new ContentValues();
                            if (newFilePath != null && newDisplayName != null && newTitle != null) {
                                if (Constants.DEBUG) {
                                    Log.d("ImageManager", "[setBestShot][removeBest] update db DATA=" + newFilePath
                                            + ", DISPLAY_NAME=" + newDisplayName
                                            + ", TITLE=" + newTitle);
                                }

                                values.put("_data",         newFilePath);
                                values.put("_display_name", newDisplayName);
                                values.put("title",         newTitle);
                            }

                            // update database
                            long fieldVal = setContentValueForRemoveCover(values, imageUri);
                            try
                            {
                            	mContentResolver.update(imageUri, values, null, null);
                            }
                            catch (SQLException e) {
                            	Log.w("ImageManager", "[setBestShot] mContentResolver.update() fail.", e);
                        	}

                            updateImage(image, fieldVal);
                        }

                    }
                }

                // itemId stays -1, and nothing is touched, when newBest's URI matched no item in
                // the list.
                updateSelectedImage(itemId);

            } while (false);
        }

        /**
         * Default burst behaviour keeps the cover bits in the favorite column, so the type flags
         * are left alone during expand().
         */
        protected boolean shouldUpdateHtcType()
        {
            return false;
        }

        protected void updateHtcTypeForExpand(ContentValues contentValues, long htcType)
        {
            return;
        }

        /**
         * Clears the cover bit 0x20 of the favorite column, so 0x31 becomes 0x11; the value is
         * returned for updateImage().
         */
        protected long setContentValueForRemoveCover(ContentValues values, Uri imageUri)
        {
            int favorite = getFieldFavorite(imageUri);

            favorite &= ~0x20;

            values.put("favorite", favorite);
            return favorite;
        }

        /**
         * Refreshes the burst and cover state from the new favorite value; the long is narrowed to
         * int, which holds every bit set here.
         */
        protected void updateImage(GalleryMedia image, long fieldVal )
        {
            image.setAsBurstPhoto( (int) fieldVal, false );
        }
        /**
         * Keeping the others adds bit 0x20; deleting them clears 0x20 and 0x10, leaving a plain
         * photo. Bit 0x1 is added when the group was a favorite. Example: 0x10 becomes 0x30 when
         * keeping, and 0x1 when deleting from a favorite group.
         */
        protected long setContentValueForNewCover(ContentValues values, Uri imageUri, boolean isDeleteOther, boolean bIsFavorite)
        {
            //favorite column is used in HTC Gallery continuous shot
            int favorite = getFieldFavorite(imageUri);


            if (!isDeleteOther) {
                favorite |= 0x20;
            }
            else {
                  favorite &= ~0x20;
                  favorite &= ~0x10;
            }

            if (bIsFavorite) {
                favorite |= 0x1;
            }

        	values.put("favorite", favorite);

            if (Constants.DEBUG) {
            	Log.d("ImageManager", "[setContentValueForNewCover] favorite = " + favorite);
            }
            return favorite;
        }

        /**
         * Add the string "_COVER" in filename and then re-name file name
         * @param filePath
         * @return null if the file can't be renamed, otherwise the new
         *         file path, display name and title
         */
        private String[] addBestFileIndicator(String filePath)
        {
            String newFilePath = null;
            String newDisplayName   = null;
            String newTitle = null;

            try {
                do {
                    if (filePath == null) {
                        Log.w("ImageManager", "[addBestFileIndicator] filePath is null");
                        return null;
                    }

                    if (Constants.DEBUG) {
                        Log.d("ImageManager", "[addBestFileIndicator] filePath = " + filePath);
                    }

                    // Any "_COVER" anywhere in the path counts as already marked, a directory name
                    // included.
                    int index   = filePath.lastIndexOf( "_COVER" );
                    if (index != -1) {
                        Log.d("ImageManager", "[addBestFileIndicator] filePath already has string '_COVER'");
                        return null;
                    }

                    // find the file extension name
                    index   = filePath.lastIndexOf(".");
                    if (index == -1) {
                        Log.w("ImageManager", "[addBestFileIndicator] filePath can't find '.'");
                        return null;
                    }

                    String extName  = filePath.substring(index);
                    String tmpFilePath   = filePath.substring(0, index);

                    // add the keyword
                    newFilePath = tmpFilePath + "_COVER" + extName;

                    // get the display name and title
                    index = newFilePath.lastIndexOf("/");
                    if (index == -1) {
                        Log.w("ImageManager", "[addBestFileIndicator] newFilePath can't find '/'");
                        return null;
                    }

                    newDisplayName = newFilePath.substring(index + 1);
                    index = newDisplayName.lastIndexOf(".");
                    if (index == -1) {
                        Log.w("ImageManager", "[addBestFileIndicator] newDisplayName can't find '.'");
                        return null;
                    }

                    newTitle = newDisplayName.substring(0, index);

                    // re-name the file name
                    File oldFile = new File(filePath);
                    File newFile = new File(newFilePath);
                    // When the target already exists no rename happens and the new names are still
                    // returned, so the row is pointed at the existing file.
                    if (!newFile.exists()) {
                        boolean bRename = oldFile.renameTo(newFile);
                        if (!bRename){
                            Log.w("ImageManager", "[addBestFileIndicator] renameTo() is fail");
                            return null;
                        }
                    }
                } while (false);
            }
            catch (Exception e) {
                // An exception keeps whatever names were computed before it; the array is returned
                // only when all three are set.
                Log.w("ImageManager", "[addBestFileIndicator]Can't re-name file=" + filePath, e);
            }

            String[] returnArray = null;
            if (newFilePath != null && newDisplayName != null && newTitle != null) {
                if (Constants.DEBUG) {
                    Log.d("ImageManager", "[addBestFileIndicator] newFilePath = " + newFilePath);
                }

                returnArray = new String[] {newFilePath, newDisplayName, newTitle};
            }
            else {
                Log.w("ImageManager", "[addBestFileIndicator] renamed file is error!");
            }
            return returnArray;
        }

        /**
         * Remove the string "_COVER" in filename and then re-name file name
         * @param filePath
         * @return null if the file can't be renamed, otherwise the new
         *         file path, display name and title
         */
        private String[] removeBestFileIndicator(String filePath)
        {
            String newFilePath = null;
            String newDisplayName   = null;
            String newTitle = null;

            try {
                do {
                    if (filePath == null) {
                        Log.w("ImageManager", "[removeBestFileIndicator] filePath is null");
                        return null;
                    }

                    if (Constants.DEBUG) {
                        Log.d("ImageManager", "[removeBestFileIndicator] filePath = " + filePath);
                    }

                    int index   = filePath.lastIndexOf( "_COVER.");
                    if (index == -1) {
                        Log.d("ImageManager", "[removeBestFileIndicator] can't find string '_COVER.'");
                        return null;
                    }

                    // replace() removes every "_COVER." occurrence, not only the last:
                    // "/a/IMG_5_COVER.jpg" becomes "/a/IMG_5.jpg".
                    newFilePath = filePath.replace("_COVER.", ".");

                    // get the display name and title
                    index = newFilePath.lastIndexOf("/");
                    if (index == -1) {
                        Log.w("ImageManager", "[removeBestFileIndicator] filePath can't find '/'");
                        return null;
                    }

                    newDisplayName = newFilePath.substring(index + 1);
                    index = newDisplayName.lastIndexOf(".");
                    if (index == -1) {
                        Log.w("ImageManager", "[removeBestFileIndicator] newDisplayName can't find '.'");
                        return null;
                    }

                    newTitle = newDisplayName.substring(0, index);

                    // re-name the file name
                    File oldFile = new File(filePath);
                    File newFile = new File(newFilePath);
                    // As when adding, an existing target skips the rename but still yields the new
                    // names.
                    if (!newFile.exists()) {
                        boolean bRename = oldFile.renameTo(newFile);
                        if (!bRename){
                            Log.w("ImageManager", "[removeBestFileIndicator] renameTo() is fail");
                            return null;
                        }
                    }
                } while (false);
            }
            catch (Exception e) {
                // Unlike addBestFileIndicator(), an exception clears all three names, so null is
                // returned.
                Log.w("ImageManager", "[removeBestFileIndicator]Can't re-name file=" + filePath, e);
                newFilePath = null;
                newDisplayName   = null;
                newTitle = null;
            }

            String[] returnArray = null;
            if (newFilePath != null && newDisplayName != null && newTitle != null) {
                if (Constants.DEBUG) {
                    Log.d("ImageManager", "[removeBestFileIndicator] newFilePath = " + newFilePath);
                }

                returnArray = new String[] {newFilePath, newDisplayName, newTitle};
            }
            else {
                Log.w("ImageManager", "[removeBestFileIndicator] renamed file is error!");
            }
            return returnArray;
        }
    }

    // For DRM video
    class DrmVideo extends DrmMedia {

        protected DrmVideo(long id, Context ctx, ContentResolver cr,BaseImageList container, int cursorRow) {
            super(id, ctx, cr, container, cursorRow);
        }

        protected DrmVideo(Context ctx, MediaObject mmMedia) {
            super(ctx, mmMedia);
        }

        @Override
        public boolean isVideo() {
            return true;
        }

        @Override
        public boolean isGif() {
            return false;
        }

        /**
         * Read once from the file through DrmManagerHelper and cached; -1 when there is no path,
         * and that result is not cached.
         */
        @Override
        public int getDrmType() {
            if (mDrmType != -1) {
                return mDrmType;
            }
            String dataPath = getDataPath();
            if (dataPath == null) {
                return -1;
            }
            DrmManagerHelper drm = new DrmManagerHelper(mContext, dataPath);
            mDrmType = drm.getDrmNType();
            drm.release();
            return mDrmType;
        }

        /**
         * Reads the mime column at this item's row under the cursor lock; null when the cursor is
         * closed, and then not cached.
         */
        @Override
        public String getMimeType() {
            if (mMimeType != null) {
                return mMimeType;
            }
            mMimeType = null;
            Cursor c = getCursor();
            if (c == null || c.isClosed()) {
                return null;
            }
            synchronized(c) {
                try {
                    if (c.moveToPosition(getRow())) {
                        mMimeType = c.getString(mContainer.indexMimeType());
                    }
                } catch (Exception e) {
                    Log.w("ImageManager", e.getMessage(), e);
                }
            }
            return mMimeType;
        }

        /**
         * 0 when the container has no date-added column and -1 when the cursor is closed;
         * otherwise the date-taken column at this row is read and cached.
         */
        @Override
        public long getDateTaken() {
            if (mDateTaken != -1) {
                return mDateTaken;
            }
            int index = mContainer.indexDateAdded();
            if (index < 0) {
                return 0;
            }
            Cursor c = getCursor();
            if (c == null || c.isClosed()) {
                return -1;
            }
            synchronized(c) {
                try {
                    if (c.moveToPosition(getRow())) {
                        mDateTaken = c.getLong(mContainer.indexDateTaken());
                    }
                } catch (Exception e) {
                    Log.w("ImageManager", e.getMessage(), e);
                }
            }
            return mDateTaken;
        }

        /**
         * The video stream comes from DrmManager only when the rights state is 0; otherwise null.
         */
        @Override
        protected InputStream decryptDrmMedia() {
            InputStream ins = null;
            try {
                if (getDrmStateWithoutDialog() == 0) {
                    ins = DrmManager.getDrmVideoContent(mContext, getDataPath());
                }
            } catch (Exception e) {
                Log.w("ImageManager", "error when decoed drm file", e);
            }
            return ins;
        }
        
        /**
         * Video content has no dialog-free decrypt path here, so this always returns null.
         */
        @Override
        protected InputStream decryptDrmMediaWithoutDialog() {
            return null;
        }

        //should use drm video library
        @Override
        public int getDecoderType() {
            return 3;
        }
        

        /**
         * A play URI from DrmManager when the rights state is 0; null otherwise or when there is
         * no path.
         */
        @Override
        public String getDisplayImageUri() {
            Uri uri = null;
            if(getDrmStateWithoutDialog()==0) {
                String dataPath = getDataPath();
                if(dataPath==null) {
                    return null;
                }
                uri = DrmManager.getDrmVideoPlayUri(dataPath);
            }
            return uri==null?null:(uri.toString());
        }
    }

    // For DRM image
    class DrmImage extends DrmMedia {    
        
        protected DrmImage(long id, Context ctx,ContentResolver cr, BaseImageList container, int cursorRow) {
            super(id, ctx, cr, container, cursorRow);
        }
        
        protected DrmImage(Context ctx, MediaObject mmMedia) {
            super(ctx, mmMedia);
        }

        /**
         * Decrypts, buffers and parses once. getGifFrame() ignores data for non-GIF items, so the
         * count then stays -1 and the decrypt runs again on the next call.
         */
        @Override
        public int getFrameCount(){
            try {
                if(mGifFrameCount == -1) {
                    InputStream ins = decryptDrmMediaWithoutDialog();
                    byte bytes[] = decodeToByteArray(ins);
                    getGifFrame(bytes);
                }
            }catch (Exception e) {
                Log.w("ImageManager", "getFrameCount fail. "+e);
                mGifFrameCount = -1;
            }
            return mGifFrameCount;
        }

        /**
         * Only DRM type 1 content is decrypted to measure bounds; every call made while the size
         * is unknown decrypts the whole file again.
         */
        @Override
        public int getWidth() {
            if(mWidth != -1) return mWidth;
            if(getDrmType() == 1) {
                InputStream ins = decryptDrmMedia();
                if(ins!=null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(ins,null,options);
                    mWidth = options.outWidth;
                    mHeight = options.outHeight;
                }
            }
            return mWidth;
        }

        @Override
        public int getHeight() {
            if(mHeight != -1) return mHeight;
            if(getDrmType() == 1) {
                InputStream ins = decryptDrmMedia();
                if(ins!=null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(ins,null,options);
                    mWidth = options.outWidth;
                    mHeight = options.outHeight;
                }
            }
            return mHeight;
        }
     
        /**
         * toByteArray runs in finally, so the bytes read so far are returned after an
         * OutOfMemoryError or another exception.
         */
        private byte[] decodeToByteArray(InputStream inputStream) {
            byte[] byte_return = null;
            if (inputStream == null) {
                return null;
            }
            ByteArrayOutputStream byteout = new ByteArrayOutputStream();
            try {
                byte[] inStreamBuffer = new byte[1024];
                int count;
                while ((count = inputStream.read(inStreamBuffer)) != -1) {
                    byteout.write(inStreamBuffer, 0, count);
                }
            } catch (OutOfMemoryError e) {
                Log.w("ImageManager", "Out of memeory. "+this.getUri());
            } catch (Exception ex) {
                Log.i("ImageManager", ex.toString());
            } finally {
                try {
                    byte_return = byteout.toByteArray();
                    byteout.close();
                } catch (IOException ex) {
                    Log.i("ImageManager", "[decodeToByteArray] " + ex);
                }
            }
            return byte_return;
        }

        /**
         * Passes a null URI to DrmManager, so the content is found by path alone.
         */
        @Override
        protected InputStream decryptDrmMediaWithoutDialog() {
            InputStream ins = null;
            try {
                if(getDrmStateWithoutDialog()==0) {
                    byte[] image = DrmManager.getDrmImageContent(mContext, null, getDataPath());
                    if(image!=null) {
                        ins = new ByteArrayInputStream(image);
                    }
                }
            } catch (Exception e) {
                Log.w("ImageManager", "error when decoed drm file", e);
            }
            return ins;
        }
        
        @Override
        protected InputStream decryptDrmMedia() {
            InputStream ins = null;
            try {
                if(getDrmStateWithoutDialog()==0) {
                    byte[] image = DrmManager.getDrmImageContent(mContext, null, getDataPath());
                    if(image!=null) {
                        ins = new ByteArrayInputStream(image);
                    }
                }
            } catch (Exception e) {
                Log.w("ImageManager", "error when decoed drm file", e);
            }
            return ins;
        }

        @Override
        public String getMimeType() {
            if (mMimeType != null) {
                return mMimeType;
            }
            mMimeType = null;
            Cursor c = getCursor();
            if (c == null || c.isClosed()) {
                return null;
            }
            synchronized(c) {
                try {
                    if (c.moveToPosition(getRow())) {
                        mMimeType = c.getString(mContainer.indexMimeType());
                    }
                } catch (Exception e) {
                    Log.w("ImageManager", e.getMessage(), e);
                }
            }
            return mMimeType;
        }

        @Override
        public int getDrmType() {
            if (mDrmType != -1) {
                return mDrmType;
            }
            String dataPath = getDataPath();
            if (dataPath == null) {
                return -1;
            }
            DrmManagerHelper drm = new DrmManagerHelper(mContext, dataPath);
            mDrmType = drm.getDrmNType();
            drm.release();
            return mDrmType;
        }

        @Override
        public long getDateTaken() {
            if (mDateTaken != -1) {
                return mDateTaken;
            }
            int index = mContainer.indexDateAdded();
            if (index < 0) {
                return 0;
            }
            Cursor c = getCursor();
            if (c == null || c.isClosed()) {
                return -1;
            }
            synchronized(c) {
                try {
                    if (c.moveToPosition(getRow())) {
                        mDateTaken = c.getLong(mContainer.indexDateTaken());
                    }
                } catch (Exception e) {
                    Log.w("ImageManager", e.getMessage(), e);
                }
            }
            return mDateTaken;
        }
        
    }
    // For DRM image and video
    public abstract class DrmMedia extends Image {

        protected Context mContext;
        /**
         * -1 means the rights have not been checked; getDrmState() fills it and
         * setDrmStateToNonCheck() resets it.
         */
        protected int mDrmState = -1;
        /**
         * -1 until a subclass reads the DRM type from the file.
         */
        protected int mDrmType = -1;
        protected String mTitle = null;

        protected abstract InputStream decryptDrmMedia();

        public abstract int getDrmType();
        
        //decrypt without download right dialog
        protected abstract InputStream decryptDrmMediaWithoutDialog();

        /**
         * Row-backed form, built with rotation degree 0.
         */
        protected DrmMedia(long id, Context ctx, ContentResolver cr, BaseImageList container, int cursorRow) {
            super(id, cr, container, cursorRow, 0);
            mContext = ctx;
        }
        
        /**
         * Media-manager form; the resolver is taken from ctx, which must be non-null.
         */
        protected DrmMedia(Context ctx, MediaObject mmMedia) {
            super(mmMedia);
            mContext = ctx;
            mContentResolver = mContext.getContentResolver();
        }

        public int getFrameCount() {
            return mGifFrameCount;
        }

        // Reads the GIF frame count once from the decrypted data.
        protected void getGifFrame(byte[] data) {
            try {
                // Parses only once, only for GIF items with data; parser errors leave the count at
                // -1. Throwables not caught inside pass through rethrow$ unchanged, without a
                // throws clause.
                if (mGifFrameCount == -1 && data != null && isGif()) {
                    GIFImageParser parser = null;
                    try {
                        parser = new GIFImageParser();
                        parser.setRawData(data);
                        mGifFrameCount = parser.frameCount();
                    } catch (IllegalArgumentException e) {
                        Log.w("ImageManager", "[getGifFrame] setRawData/frameCount " + e.getMessage());
                    } catch (IllegalStateException e) {
                        Log.w("ImageManager", "[getGifFrame] setRawData/frameCount " + e.getMessage());
                    } catch (OutOfMemoryError e) {
                        Log.w("ImageManager", "[getGifFrame] setRawData/frameCount " + e.getMessage());
                    } finally {
                        if (parser != null) {
                            parser.release();
                        }
                    }
                }
            } catch (Throwable undeclared$) {
                throw rethrow$(undeclared$);
            }
        }
        
        @Override
        public boolean isDrm() {
            return true;
        }
        
        /**
         * Cached after the first non-null read; with no open cursor the BaseImage title is used.
         */
        @Override
        public String getTitle() {
            if (this.mTitle != null) {
                return this.mTitle;
            }
            
            Cursor c = getCursor();
            if (c == null || c.isClosed()) {
                this.mTitle = super.getTitle();
                return this.mTitle;
            }

            synchronized(c) {
                try {
                    if (c.moveToPosition(getRow())) {
                        this.mTitle = c.getString(mContainer.indexTitle());
                    }
                } catch (Exception e) {
                    Log.w("ImageManager", e.getMessage(), e);
                }
            }
            return this.mTitle;
        }
        
        /** DRM media use the title as display name. **/
        @Override
        public String getDisplayName() {
            return getTitle();
        }
        
        /**
         * Only DRM type 3 content is sharable.
         */
        @Override
        public boolean isSharable(Context ctx) {
            return getDrmType()==3;
        }

        /**
         * Checks rights lazily; without a context or path updateDrmState() leaves -1, so the check
         * is repeated on the next call.
         */
        public int getDrmState() {
            if (mDrmState == -1) {
                mDrmState = updateDrmState(false);
            }
            return mDrmState;
        }
        //get DRM state without check download right dialog
        public int getDrmStateWithoutDialog() {
            return getDrmState();
        }

        public void setDrmStateToNonCheck() {
            Log.d("ImageManager", "set drm state to non-checked");
            mDrmState = -1;
        }
        
        /**
         * Asks DrmManager for the state by path alone, with no URI.
         */
        public int updateDrmState(boolean withDownloadRightDialog) {
            String path= getDataPath();
            if(mContext != null && path != null) {
                mDrmState = DrmManager.getDrmImageState(mContext, null, path);
            }
            return mDrmState;
        }

        @Override
        public int getDecoderType() {
            return 2;
        }
        
        @Override
        public InputStream getDisplayImageInputStream() {
        	return decryptDrmMedia();
        }
        
        @Override
        public int getContentType() {
            return getDrmType();
        }

        /**
         * Needs the frame count, which may decrypt the whole file the first time.
         */
        @Override
        public boolean isGifPlayable() {
            if (isGif()) {
                try {
                    return getFrameCount() > 1;
                } catch (OutOfMemoryError e) {
                    Log.w("ImageManager", "out of memory", e);
                }
                return false;
            } else {
                return false;
            }
        }
        
        public boolean isDrmStateSuccess() {
            return getDrmStateWithoutDialog() == 0;
        }
        
        /*
         DRM don't have burst status 
         */
        @Override
        public boolean isBurstPhoto() {
            return false;
        }
        /*
         DRM don't have selfie status 
         */
        @Override
        public boolean isSelfie() {
            return false;
        }

        /**
         * The unchecked cast lets a checked throwable leave a method that declares none; the
         * RuntimeException return type only lets callers write throw rethrow$(...).
         */
        private <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }


    /**
     * Image-only list. Its query joins the supported-format clause, the caller's statement and the
     * bucket, sorts by date taken then id, and may carry a LIMIT window. Every row becomes an
     * Image; subclasses change the filter, the order or the hook methods.
     */
    class ImageList extends BaseImageList {

        final int INDEX_ID = indexOf(IMAGE_PROJECTION, "_id");
        final int INDEX_DATA = indexOf(IMAGE_PROJECTION, "_data");
        final int INDEX_ISDRM = indexOf(IMAGE_PROJECTION, "is_drm");
        final int INDEX_MIME_TYPE = indexOf(IMAGE_PROJECTION, "mime_type");
        final int INDEX_DATE_TAKEN = indexOf(IMAGE_PROJECTION, "datetaken");
        final int INDEX_ORIENTATION = indexOf(IMAGE_PROJECTION, "orientation");
        final int INDEX_FAVORITE = indexOf(IMAGE_PROJECTION, "favorite");
        final int INDEX_DATE_ADDED = indexOf(IMAGE_PROJECTION, "date_added");
        final int INDEX_BUCKET_DISPLAY_NAME = indexOf(IMAGE_PROJECTION, "bucket_display_name");
        final int INDEX_DATE_MODIFIED = indexOf(IMAGE_PROJECTION, "date_modified");
        final int INDEX_LATITUDE = indexOf(IMAGE_PROJECTION, "latitude");
        final int INDEX_LONGITUDE = indexOf(IMAGE_PROJECTION, "longitude");
        final int INDEX_HTC_TYPE = indexOf(IMAGE_PROJECTION, "htc_type");
        final int INDEX_TITLE = indexOf(IMAGE_PROJECTION, "title");
        boolean mIsRegistered = false;

        protected String[] mWhereClauseArgs = null;
        protected int mLimitOffset;
        protected int mLimitCount;
        byte[] mInputStreamBuffer = new byte[16384];
        byte[] mTempStorage = new byte[16384];

        /**
         * Delegating constructor with no LIMIT (offset 0, count 0).
         */
        public ImageList(Context ctx, ContentResolver cr, Uri uri, int sort, String bucketID,String whereStatement, String[] whereClauseArgs, String typeFilter) {
            this(ctx, cr, uri, sort, bucketID, whereStatement, whereClauseArgs, typeFilter, 0, 0);
        }

        //limitOffset and limitCount restrict the query to a range of rows.
        public ImageList(Context ctx, ContentResolver cr, Uri uri, int sort, String bucketID, String whereStatement, String[] whereClauseArgs, String typeFilter, int limitOffset, int limitCount) {
            super(ctx, cr, uri, sort, bucketID, whereStatement, typeFilter);

            // Limit offset must great than or equal zero and limit count must great than zero,
            // otherwise we consider it as not specified.
            mLimitOffset = (limitOffset >= 0) ? limitOffset : -1;
            mLimitCount = (limitCount < 0 ? 0 : limitCount);
            mBaseUri = uri;
            mSort = sort;
            mContentResolver = cr;

            mWhereClauseArgs = whereClauseArgs;
            // createCursor() runs last and calls the overridable whereClause() and sortOrder()
            // before any subclass constructor body, so overrides may rely only on fields already
            // set here or in the base class.
            mCursor = createCursor();
            if (mCursor == null) {
              Log.w("ImageManager", "unable to create image cursor for " + mBaseUri);
            } else {
              if (VERBOSE) {
                  Log.v("ImageManager", "for " + mBaseUri.toString()
                     + " got cursor " + mCursor
                     + " with length "
                     + (mCursor != null ? mCursor.getCount() : "-1"));
              }
            }
        }

        /**
         * Build where clause to query database
         */
        protected String whereClause() {

            // Composition: (bucket) and (statement) and (format clause).
            // DatabaseUtils.sqlEscapeString wraps the bucket id in quotes and doubles any inside
            // it, so a'b becomes 'a''b'.
            String whereClause = getWhereClause(mContext, true,mTypeFilter);
            if (mWhereStatement != null) {
                whereClause = mWhereStatement + " and " + whereClause;
            }
            if ( mBucketId != null ) {
                String szBucketID = "(bucket_id = " + DatabaseUtils.sqlEscapeString(mBucketId) + ")";
                whereClause = szBucketID + " and " + whereClause;
            }
            return whereClause;
        }

        /**
         * Build whereClauseArgs to query database
         */
        protected String[] whereClauseArgs() {
            if (mWhereClauseArgs != null && mWhereClauseArgs.length != 0) {
                return mWhereClauseArgs;
            }
            return sAcceptableImageTypes;
        }

        /**
         * Build sort order to query database
         */
        protected String sortOrder() {
            // Mode 1 gives "datetaken ASC,_id ASC" and any other mode the DESC pair.
            String dateOrder = (mSort == 1) ? " ASC" : " DESC";
            return "datetaken" + dateOrder + ",_id" + dateOrder;
        }

        /**
         * This func is used to create cursor to query images according to real uri and necessary param
         */
        protected Cursor createCursor() {

          Cursor c = null;

          String szWhereClause = whereClause();
          String[] szWhereClauseArgs = whereClauseArgs();

          String szSortOrder = sortOrder();

          // LIMIT is appended to the sort order: offset 0 and count 10 give "... LIMIT 0,10".
          // Provider exceptions are logged below and give a null cursor.
          if( mLimitCount > 0 ) {
              szSortOrder = szSortOrder + " LIMIT " + mLimitOffset + "," + mLimitCount;
          }

          long startTime = SystemClock.elapsedRealtime();
          try {
              c = mContentResolver.query(
                      mBaseUri, IMAGE_PROJECTION, szWhereClause,
                      szWhereClauseArgs, szSortOrder);
          } catch(Exception e) {
              Log.d2("ImageManager", "[ImageManager][createCursor] e = " + e);
          }
          if (Constants.DEBUG) {
              int count = -1;
              if (c != null) {
                  count = c.getCount();
              }

              long endTime = SystemClock.elapsedRealtime();
              Log.d("ImageManager", "[ImageList][createCursor] query: " + (endTime - startTime)
                      + " szSortOrder=" + szSortOrder
                      + " getCount=" + count);
          }
          return c;
        }

        @Override
        protected int indexMediaType() {
            return -1;
        }

        @Override
        protected int indexIsDrm() {
            return INDEX_ISDRM;
        }

        @Override
        protected int indexDateModified() {
            return INDEX_DATE_MODIFIED;
        }

        @Override
        protected int indexData() {
            return INDEX_DATA;
        }

        @Override
        protected int indexMimeType() {
            return INDEX_MIME_TYPE;
        }

        @Override
        protected int indexDateTaken() {
            return INDEX_DATE_TAKEN;
        }

        @Override
        protected int indexDateAdded() {
            return INDEX_DATE_ADDED;
        }

        @Override
        protected int indexOrientation() {
            return INDEX_ORIENTATION;
        }

        @Override
        protected int indexFavorite() {
            return INDEX_FAVORITE;
        }

        @Override
        protected int indexLatitude() {
            return INDEX_LATITUDE;
        }

        @Override
        protected int indexLongitude() {
            return INDEX_LONGITUDE;
        }

        @Override
        protected int indexHtcType() {
            return INDEX_HTC_TYPE;
        }

        @Override
        protected int indexTitle() {
            return INDEX_TITLE;
        }

        @Override
        protected int indexDisplayName() {
            return -1;
        }

        /**
         * Builds an Image from the date taken and orientation already read by getImageAt(), so
         * those values need no second cursor read.
         */
        @Override
        protected GalleryMedia make(long id, ContentResolver cr, IImageList list, long timestamp, int index, int orientation, boolean isHtcPanoramaPhoto, int mediaType) {
            return new Image(id, mContentResolver, this, timestamp, index,orientation);
        }
        

    }

	/**
	 * Shared cursor-backed list logic. Subclasses open mCursor and name each column's position
	 * through index*(). This class turns rows into items through make(), caches them by _id so
	 * each row yields one object, and serialises cursor moves by locking on the cursor, which item
	 * getters also lock.
	 */
	public abstract class BaseImageList implements IImageList, IMediaList{
		int mSort;
		Uri mUri;
		Uri mBaseUri;
		String mBucketId;
		ContentResolver mContentResolver;

		protected Cursor mCursor;
		/**
		 * Items keyed by _id; positions are always resolved on the cursor, so the cache only saves
		 * rebuilding objects.
		 */
		protected LongSparseArray<GalleryMedia> mCache = new LongSparseArray<GalleryMedia>();
		Context mContext;
		/**
		 * Raised on each item access in getImageAt() and rebuilt from 0 by getImages().
		 */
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

		/**
		 * Each returns a column position in the list's projection, or -1 when the field is not
		 * queried.
		 */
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
			// A base URI that already ends in a numeric id, as for a single item, is returned as
			// is, with a warning when the id differs. Otherwise parseId throws and the id is
			// appended: ".../images/media" with 42 gives ".../images/media/42".
			try {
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

		/**
		 * Nulling mCursor makes getCursor() return null, so items afterwards fall back to provider
		 * queries or defaults and getCount() returns -1.
		 */
		public void closeCursor() {
			if (mCursor != null) {
				if (mCursor != null && !mCursor.isClosed()) {
					mCursor.close();
				}
				mCursor = null;
			}
		}

		public boolean isReleased() {
			return null == mCursor ? true : mCursor.isClosed();
		}

		/**
		 * -1 for a missing or closed cursor; loops written as i < getCount() then run zero times.
		 */
		public int getCount() {
			Cursor c = getCursor();
			return (c != null && !c.isClosed()) ? c.getCount() : -1;
		}

		/**
		 * Builds nothing by default; getImageAt() and getImages() treat null as a row to skip.
		 */
		protected GalleryMedia make(long id, ContentResolver cr,
				IImageList list, long timestamp, int index, int orientation,
				boolean isDrm, int mediaType) {
			return null;
		}

		/**
		 * Logs a warning on every call made after the cursor is gone.
		 */
		protected Cursor getCursor() {
			if (mCursor == null) {
				Log.w("ImageManager", "cursor had been closed");
				return null;
			}

			synchronized (mCursor) {
				return mCursor;
			}
		}

		/**
		 * Builds the item at cursor position i at most once per _id. The values make() and the
		 * flag setters need are read while the cursor sits on row i under its lock, and
		 * getSortBase() and getDataPath() are called before the lock is released so the item
		 * caches them. A bad position, a null make() or any exception gives null.
		 */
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
					// Column 0 must be _id in every projection used with this class.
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

						if (indexOrientation != -1) {
							orientation = c.getInt(indexOrientation);
						}
						if (indexFav != -1)
							nFavorite = c.getInt(indexFav);
						if (indexDateTaken != -1)
							dateTaken = c.getLong(indexDateTaken);
						// Only exactly 1 counts as DRM here, whereas SingleImageList accepts any
						// value of 1 or more.
						if (indexIsDrm != -1)
							isDrm = c.getLong(indexIsDrm) == 1;
						if (indexMediaType != -1)
							mediaType = c.getInt(indexMediaType);
						image = make(imageid, mContentResolver, this, dateTaken, i, orientation, isDrm, mediaType);

						// protect for NPE
						if (image == null) {
							return null;
						}

						// Favorite bits feed the favorite, burst and Zoe state; the type-flag
						// setters run only when the list queries that column.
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

						// Called for their caching effect, so later calls need no cursor move.
						image.getSortBase();
						image.getDataPath();
						// updateCount() runs only for newly built items, so each row is tallied
						// once.
						updateCount(image, isDrm, mediaType);

						mCache.put(imageid, image);
					}

					// Counts on every call, cache hits included, so repeated calls for one row
					// raise mZoeCount; getImages() recounts from 0.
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

		/**
		 * Walks every row once in cursor order and appends existing or new items. Rows whose
		 * make() returns null or that throw are skipped, and a failed move ends the walk;
		 * mZoeCount is rebuilt from 0 during the pass.
		 */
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
								c.moveToNext();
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
					// The advance sits outside the per-row try so that a row error still moves on
					// to the next row.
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

			// Builds items one by one until a URI matches, so a miss costs a full pass over the
			// list; after that the URI's path is compared with item data paths.
			int count = getCount();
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

		/**
		 * Caseless path match. getCount() is read again on each iteration and is -1 without a
		 * cursor, which ends the loop at once.
		 */
		public GalleryMedia getImageForFilePath(String filePath) {
			GalleryMedia image = null;
			for (int i = 0; i < getCount(); i++) {
				image = getImageAt(i);
				if (image == null) {
					continue;
				}
				String tmpPath = image.getDataPath();
				if (tmpPath != null && tmpPath.equalsIgnoreCase(filePath)) {
					return image;
				}
			}
			return null;
		}

		/**
		 * Hook called once per newly built item; only CustAllMediaList keeps tallies here.
		 */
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

		/**
		 * Returns the list's sort mode, not a date.
		 */
		@Override
		public int getSortBase() {
			return mSort;
		}
	}

	/**
	 * Row-backed item. Each property is read lazily from the container's cursor at mCursorRow
	 * under the cursor lock and cached in a field where -1 means unknown; the flag fields hold -1
	 * unknown, 0 no and 1 yes. Without a container the GalleryMedia implementation is used, and
	 * with a closed cursor most getters fall back to a provider query by URI or to a default.
	 */
	public abstract class BaseImage extends GalleryMedia {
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
		 * Width and height start at -1, so getWidth() and getHeight() measure on first use.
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

		/**
		 * Seeds the date taken, and mDateTime, from the value read while building, so
		 * getDateTaken() needs no cursor read.
		 */
		protected BaseImage(long id, ContentResolver cr, BaseImageList container, int cursorRow, long dateTaken) {
			this(id, cr, container, cursorRow);
			mDateTaken = dateTaken;
			mDateTime = mDateTaken;
		}

		/**
		 * Cached once read. A closed cursor returns null without caching, and a negative column
		 * index leaves the field null.
		 */
		@Override
		public String getDataPath() {
			String ret = null;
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

		/**
		 * Built once from the container's base URI and this id, then cached.
		 */
		@Override
		public Uri getUri() {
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

		/**
		 * 0 when the list has no date-taken column and -1 when the cursor is closed; a failed move
		 * leaves mDateTaken unchanged.
		 */
		@Override
		public long getDateTaken() {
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

		/**
		 * Not cached, so every call moves the cursor again.
		 */
		@Override
		public long getDateAdded() {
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

		/**
		 * Queried from the provider on every call, independent of the list cursor; an empty string
		 * when missing or on error.
		 */
		@Override
		public String getBucketId() {
			String name = "";
			Cursor c = null;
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

		/**
		 * A column index of 0 or below is treated as absent (column 0 always holds _id); the
		 * provider is then queried, and "" is cached on a miss so the query is not repeated.
		 */
		@Override
		public String getMimeType() {
			if (mMimeType != null) {
				return mMimeType;
			}
			if (mContainer == null) {
				return super.getMimeType();
			} else {
				int columnIndex = mContainer.indexMimeType();
				if (columnIndex <= 0) {
					Cursor c = null;
					try {
						c = mContentResolver.query(getUri(), new String[] { "mime_type" }, null, null,
								null);
						if (c != null && c.moveToFirst()) {
							mMimeType = c.getString(0);
						} else {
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

		/**
		 * Resets both flags to 0 first, so even when every source fails the item is cached as not
		 * a burst. Sources are tried in order: mFavoriteValue, the cursor row, then a provider
		 * query.
		 */
		private void initBurst() {
			boolean getValue = false;

			if (mContainer == null) {
				return;
			}

			int columnIndex = 0;
			Cursor c = null;

			mBurstPhoto = 0;
			mBurstBestPhoto = 0;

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

		/**
		 * A cover is either a burst best shot or a selfie cover.
		 */
		@Override
		public boolean isContinuousPhotoCover() {
			return isBurstCover() || isSelfieCover();
		}

		/**
		 * Only burst members can be burst covers.
		 */
		protected boolean isBurstCover() {
			if (isBurstPhoto()) {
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

		/**
		 * True for any kind of group cover; answering may trigger lazy reads for all three kinds.
		 */
		@Override
		public boolean isMediaGroup() {
			return (isBurstCover() || isSelfieCover() || isZoeCover());
		}

		// Bit 0x800 of the HTC type marks a selfie.
		@Override
		public boolean isSelfie() {
			if (mSelfie == -1) {
				long value = getHTCType();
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

        @Override
        public void setAsSelfie(long htcType, boolean forceSet) {

            // selfie flag bit of the htc type
            if ((htcType & 0x800L) == 0x800L) {
                mSelfie = 1;
            } else {
                mSelfie = 0;
            }

            // selfie cover flag bit of the htc type
            if ((htcType & 0x1000L) == 0x1000L) {
                mSelfieCover = 1;
            } else {
                mSelfieCover = 0;
            }

        }

        /**
         * Reads the type flags from the cursor once and tests bit 8.
         */
        @Override
        public boolean isPanoramaPlus() {

            if (mPanoramaPlus == -1) {
                long htcType = this.getHTCType();
                if ((htcType & 8L) == 8L) {
                    mPanoramaPlus = 1;
                } else {
                    mPanoramaPlus = 0;
                }
            }
            return mPanoramaPlus == 1;
        }

        /**
         * Ignored for items without a container, leaving the flag to be read lazily by
         * isPanoramaPlus().
         */
        @Override
        public void setAsPanoramaPlus(long htcType, boolean forceSet) {
            if (mContainer != null) {
                if ((htcType & 8L) == 8L) {
                    mPanoramaPlus = 1;
                } else {
                    mPanoramaPlus = 0;
                }
            }
        }

        /**
         * Bit 4 of the type flags, read once and cached.
         */
        @Override
        public boolean isSlowMotion() {
            if (mSlowMotion == -1) {
                long htcType = this.getHTCType();

                if ((htcType & 4L) == 4L) {
                    mSlowMotion = 1;
                } else {
                    mSlowMotion = 0;
                }
            }
            return mSlowMotion == 1;
        }

        @Override
        public void setAsSlowMotion(long htcType, boolean forceSet) {
            if ((htcType & 4L) == 4L) {
                mSlowMotion = 1;
            } else {
                mSlowMotion = 0;
            }
        }

        /**
         * Bit 0x40 of the type flags, read once and cached.
         */
        @Override
        public boolean is3DMacro() {
            if (m3DMacro == -1) {
                long htcType = this.getHTCType();

                if ((htcType & 0x40L) == 0x40L) {
                    m3DMacro = 1;
                } else {
                    m3DMacro = 0;
                }
            }
            return m3DMacro == 1;
        }

        @Override
        public void setAs3DMacro(long htcType, boolean forceSet) {
            if ((htcType & 0x40L) == 0x40L) {
                m3DMacro = 1;
            } else {
                m3DMacro = 0;
            }

        }

        /**
         * Bit 0x20 of the type flags, read once and cached.
         */
        @Override
        public boolean isDualLens() {
            if (mDualLens == -1) {
                long htcType = this.getHTCType();

                if ((htcType & 0x20L) == 0x20L) {
                    mDualLens = 1;
                } else {
                    mDualLens = 0;
                }
            }
            return mDualLens == 1;
        }

        @Override
        public void setAsDualLens(long htcType, boolean forceSet) {
            if ((htcType & 0x20L) == 0x20L) {
                mDualLens = 1;
            } else {
                mDualLens = 0;
            }
        }

        @Override
        public void setAsZoe(int favorite, boolean forceSet) {

            // zoe flag bit of the favorite column
            if ((favorite & 0x40) == 0x40) {
                mZoe = 1;
            } else {
                mZoe = 0;
            }

            // zoe cover flag bit of the favorite column
            if ((favorite & 0x80) == 0x80) {
                mZoeCover = 1;
            } else {
                mZoeCover = 0;
            }
        }

        @Override
        public boolean isZoe() {
            if (mZoe == -1) {
                initZoe();
            }
            return mZoe == 1;
        }

        /**
         * Cover state counts only for items whose isZoe() is true.
         */
        @Override
        public boolean isZoeCover() {
            boolean ret = false;
            if (isZoe()) {
                if (mZoeCover == -1) {
                    initZoe();
                }
                ret = mZoeCover == 1;
            }
            return ret;
        }

        /**
         * Same three-source order as initBurst(): mFavoriteValue, the cursor row, then a provider
         * query. Without a container nothing is set and both flags stay -1, so isZoe() tries again
         * on every call.
         */
        private void initZoe() {
            if (mContainer != null) {
                mZoe = 0;
                mZoeCover = 0;
                boolean ready = false;
                int nValue = -1;
                if (mFavoriteValue != -1) {
                    setAsZoe(mFavoriteValue, false);
                    ready = true;
                } else {
                    Cursor cur = this.getCursor();
                    if (cur != null) {
                        synchronized (cur) {
                            try {
                                if (cur.moveToPosition(this.getRow())) {
                                    nValue = cur.getInt(mContainer.indexFavorite());
                                    setAsZoe(nValue, false);
                                    ready = true;
                                }
                            } catch (Exception ex) {

                                Log.w("ImageManager", ex.getMessage(), ex);
                                ready = false;
                            }
                        }
                    }
                }
                if (!ready) {
                    Cursor cursor = null;
                    try {
                        cursor = mContentResolver.query(getUri(), new String[] {
                            "favorite"
                        }, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            nValue = cursor.getInt(0);
                            setAsZoe(nValue, false);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
        }

        /**
         * Looks _size up by name on the cursor; lists whose projection lacks it fall through to a
         * provider query. The result is stored, and -1 makes the next call look it up again.
         */
        @Override
        public long getSize() {
            if (mSize != -1) {
                return mSize;
            }
            if (mContainer == null) {
                return super.getSize();
            }
            long val = -1;
            Cursor cur = getCursor();
            if (cur != null) {
                synchronized (cur) {
                    int index = -1;
                    if (this.isVideo()) {
                        index = cur.getColumnIndex("_size");
                    } else {
                        index = cur.getColumnIndex("_size");
                    }
                    if (index >= 0) {
                        try {
                            if (cur.moveToPosition(getRow())) {
                                mSize = cur.getLong(index);
                            }
                        } catch (Exception ex) {

                            Log.w("ImageManager", ex.getMessage(), ex);
                            mSize = -1;
                        }
                        return mSize;
                    }
                }
            }
            // Query SIZE from db
            Cursor cursor = null;
            try {
                cursor = mContentResolver
                        .query(getUri(), new String[] {
                            "_size"
                        }, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    val = cursor.getLong(0);
                }
            } catch (Exception ex) {
                Log.w("ImageManager", "[getSize] Got exception during query image size, " + ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            mSize = val;
            return mSize;
        }

        @Override
        public double getLatitude() {
            if (mContainer == null) {
                return super.getLatitude();
            }
            // 255 marks a missing location
            double val = 255.0D;
            if (mContainer.indexLatitude() >= 0) {
                Cursor cur = getCursor();
                if (cur != null && !cur.isClosed()) {
                    synchronized (cur) {
                        try {
                            cur.moveToPosition(this.getRow());
                            val = cur.getDouble(mContainer.indexLatitude());
                        } catch (Exception ex) {

                        }
                    }
                }
            }
            return val;
        }

        @Override
        public double getLongitude() {
            if (mContainer == null) {
                return super.getLongitude();
            }
            // 255 marks a missing location
            double val = 255.0D;
            if (mContainer.indexLongitude() >= 0) {
                Cursor cur = getCursor();
                if (cur != null && !cur.isClosed()) {
                    synchronized (cur) {
                        try {
                            cur.moveToPosition(this.getRow());
                            val = cur.getDouble(mContainer.indexLongitude());
                        } catch (Exception ex) {

                        }
                    }
                }
            }
            return val;
        }

        /**
         * An empty or missing title becomes the id as text; a closed cursor gives null instead.
         */
        @Override
        public String getTitle() {
            if (mContainer == null) {
                return super.getTitle();
            }
            String title = null;
            Cursor cur = getCursor();
            if (cur != null && !cur.isClosed()) {
                synchronized (cur) {
                    try {
                        if (cur.moveToPosition(this.getRow())
                                && mContainer.indexTitle() != -1) {
                            title = cur.getString(mContainer.indexTitle());
                        }
                    } catch (Exception ex) {

                        Log.w("ImageManager", ex.getMessage(), ex);
                    }
                }
                if (title == null || title.length() <= 0) {
                    title = String.valueOf(mId);
                }
            } else {
                title = null;
            }
            return title;
        }

        /**
         * Lists without a display-name column query the provider and fall back to the id;
         * otherwise the cursor value is used, with the same id fallback, and a closed cursor gives
         * null.
         */
        @Override
        public String getDisplayName() {
            if (mContainer == null) {
                return super.getDisplayName();
            }
            String displayName = null;

            // Query DISPLAY_NAME from db
            if (mContainer.indexDisplayName() < 0) {
                Cursor cursor = null;
                try {
                    cursor = mContentResolver.query(getUri(),
                            new String[] {
                                "_display_name"
                            }, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        return cursor.getString(0);
                    }
                } catch (Exception ex) {
                    Log.w("ImageManager", "[getDisplayName] Got exception during querying the display name, "
                            + ex);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                return String.valueOf(mId);
            }
            Cursor cur = getCursor();
            if (cur == null || cur.isClosed())
                return null;
            synchronized (cur) {
                try {
                    if (cur.moveToPosition(this.getRow())) {
                        displayName = cur.getString(mContainer.indexDisplayName());
                    }
                } catch (Exception ex) {

                    Log.w("ImageManager", ex.getMessage(), ex);
                }
            }

            if (displayName == null || displayName.length() <= 0) {
                displayName = String.valueOf(mId);
            }
            return displayName;
        }

        @Override
        public int getRow() {
            return mCursorRow;
        }

        /**
         * Bounds-only decode through a read-only descriptor of the content URI. Any exception sets
         * 0x0, which is cached, so that item is not decoded again.
         */
        protected void setDimension() {
            ParcelFileDescriptor fd = null;
            try {
                Uri uri = getUri();
                fd = mContentResolver.openFileDescriptor(uri, "r");
                if (fd == null) {
                    mWidth = 0;
                    mHeight = 0;
                } else {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, opts);
                    mWidth = opts.outWidth;
                    mHeight = opts.outHeight;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                mWidth = 0;
                mHeight = 0;
            } catch (Exception ex) {
                ex.printStackTrace();
                mWidth = 0;
                mHeight = 0;
            } finally {
                if (fd != null) {
                    try {
                        fd.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        @Override
        public int getWidth() {
            // -1 means the value has not been read yet
            if (mWidth != -1) {
                return mWidth;
            }
            setDimension();
            return mWidth;
        }

        @Override
        public int getHeight() {
            if (mHeight != -1) {
                return mHeight;
            }
            setDimension();
            return mHeight;
        }

        /**
         * Items backed by a media-manager object defer to the base class. Otherwise the date taken
         * in ms is used, else the modified or added time in seconds times 1000; values of 0 or
         * below count as missing, so the -1 from a closed cursor falls through too. Example: taken
         * -1 and modified 1200 give 1,200,000, which is also copied to mDateTime.
         */
        @Override
        public long getSortBase() {
            if (mMMMedia != null) {
                return super.getSortBase();
            }
            if (mSortBase != -1) {
                return mSortBase;
            }

            mSortBase = getDateTaken();

            if (mSortBase <= 0) {
                mSortBase = getDateModified() * 1000;
            }

            if (mSortBase <= 0) {
                mSortBase = getDateAdded() * 1000;
            }

            mDateTime = mSortBase;

            return mSortBase;
        }

        // Check if the GIF file is 1. GIF 2. Playable (is Image / Multiple
        // frame)
        @Override
        public boolean isGifPlayable() {
            // The path-based parser reads the file itself. The count is cached, and stays -1 after
            // a failure so the next call retries.
            if (!isGif())
                return false;
            if (mGifFrameCount == -1) {
                GIFImageParser parser = null;
                try {
                    parser = new GIFImageParser();
                    parser.setDataPath(getDataPath());
                    mGifFrameCount = parser.frameCount();
                } catch (IllegalArgumentException e) {
                    Log.w("ImageManager", "[isGifPlayable] setDataPath/frameCount " + e.getMessage());
                } catch (IllegalStateException e) {
                    Log.w("ImageManager", "[isGifPlayable] setDataPath/frameCount " + e.getMessage());
                } catch (OutOfMemoryError e) {
                    Log.w("ImageManager", "[isGifPlayable] setDataPath/frameCount " + e.getMessage());
                } finally {
                    if (parser != null) {
                        parser.release();
                    }
                }
            }
            return mGifFrameCount > 1;
        }

        /**
         * Type flags from the cursor row; 0 when the column is missing, the cursor is closed or
         * the read fails. Not cached, so each flag getter caches its own bit.
         */
        @Override
        public long getHTCType() {
            if (mContainer == null) {
                return super.getHTCType();
            }
            long ret = 0;
            Cursor cur = getCursor();
            if (cur != null && !cur.isClosed()) {
                synchronized (cur) {
                    try {
                        if (cur.moveToPosition(this.getRow())) {
                            int index = mContainer.indexHtcType();
                            if (index >= 0)
                                ret = cur.getLong(index);
                        }
                    } catch (Exception ex) {

                        Log.w("ImageManager", ex.getMessage(), ex);
                    }
                }
            } else {
                ret = 0;
            }
            return ret;
        }
	}

	/**
	 * Plain photo item: never DRM, never video, with the rotation degree supplied when it is
	 * built.
	 */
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
			// Decodes bounds from the data path. If that throws, the descriptor-based
			// BaseImage.setDimension() is tried; a decode that fails without throwing leaves -1 in
			// both fields, so the next getWidth() measures again.
			try {
				String p = getDataPath();
				BitmapFactory.Options o = new BitmapFactory.Options();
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
