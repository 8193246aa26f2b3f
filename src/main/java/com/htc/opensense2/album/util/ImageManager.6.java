package com.htc.opensense2.album.util;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.helper.MediaProviderHelper;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import java.io.File;
import java.util.ArrayList;

public class ImageManager
{
    /**
     * Filled in by getFieldFavoiteAndHtcType as an output holder.
     */
    private static class UpdateContinuousShotInfo
    {
    	public int    favorite          = 0;
    	public long   htcType           = 0;

    	public UpdateContinuousShotInfo() {}
    }

    public class BurstPhotoImageList extends ImageList
    {
        @Override
        protected String whereClause()
        {
            // The bucket filter ends up first, e.g. "(bucket_id = 'B') and W and C", where W is
            // mWhereStatement and C is the continuous-shot clause.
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
         * Returns 0 when the row can't be read.
         */
        private int getFieldFavorite(Uri imageUri)
        {
            UpdateContinuousShotInfo info = new UpdateContinuousShotInfo();
            getFieldFavoiteAndHtcType(imageUri, info);
            return info.favorite;
        }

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
                // Only the first row is read. A missing row or a failed query leaves both fields
                // at 0.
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


        public boolean isContinuousShotFavorite()
        {
            int count = getCount();
            boolean bIsFavorite = false;
            for (int i = 0 ; i < count; i++) {
                GalleryMedia image = getImageAt(i);
                if (image != null && image.isContinuousPhotoCover()) {
                    Uri imageUri = image.getUri();
                    int favorite = getFieldFavorite(imageUri);
                    // Only bit 0x1 counts. The first cover with it set ends the scan.
                    if((favorite & 0x1) == 1) {
                        return true;
                    }
                }
            }

            return bIsFavorite;
        }

        /**
         * Returns the first cover found, or -1 if none.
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
                    // replace() removes every "_COVER." in the path, e.g. "/d/IMG_1_COVER.jpg"
                    // becomes "/d/IMG_1.jpg".
                    lastFile = filePath.replace("_COVER.", ".");
                    file = new File(lastFile);
                    isExist = (null != file) && file.exists();
                }
            }
            return isExist;
        }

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
                        // The suffix goes before the last dot, so "/d/a.b.jpg" becomes
                        // "/d/a.b_COVER.jpg".
                        lastFile = filePath.substring(0, pos) + "_COVER" + filePath.substring(pos);
                        file = new File(lastFile);
                        isExist = (null != file) && file.exists();
                    }
                }
            }
            return isExist;
        }

        /**
         * Returns true when no cover is found, so nothing blocks the operation. It returns false
         * only when the cover's name without "_COVER" already exists as a file.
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

            // Read before any batch is applied, because the loop below overwrites the favorite
            // column of every row, including the cover's.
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
                    String[] info = removeBestFileIndicator(path);
                    if (info != null) {
                        newFilePath     = info[0];
                        newDisplayName  = info[1];
                        newTitle        = info[2];
                    }

                    ContentValues values = new ContentValues();
                    // The name columns are written only when the rename succeeded. Otherwise the
                    // row keeps its old path and only favorite (and htc_type, if enabled) changes.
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
                        // Only the cover keeps bit 0x1, and only if it was set. Every other row is
                        // reset to 0, which clears all of its flag bits, not just 0x1.
                        values.put("favorite", favorite);
                    }
                    else {
                        values.put("favorite", 0);
                    }

                    // if it is the last image
                    if ((i + 1) == count) {
                        // The lookup runs before this image's operation is applied, while its row
                        // still holds the old _data value. After the flush, the row may carry the
                        // renamed path and would no longer match.
                        itemId = searchUpdateImageId(path);
                    }

                    // add it to batch update
                    ContentProviderOperation operation = MediaProviderHelper.createProviderOperation(imageUri, -1, values);
                    batchOps.add(operation);

                    // The batch is applied every 20 operations and once more at the last index, so
                    // with 45 non-null images it goes out after images 20, 40 and 45. clear() runs
                    // before the result is checked, so the next batch always starts empty.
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

            // Runs after all rows are updated. The cover is copied to every listed image,
            // including the cover itself.
            CollectionManager.cloneSources( mContext, coverImage.getUri(), cloneTarget, null);
            updateSelectedImage(itemId);
        }

        /**
         * do/while(false) serves as a breakable block. A null image, or an unchanged cover with
         * the others kept, needs no rename and returns true. Otherwise it returns false when the
         * new best's "_COVER" name already exists on disk, or when the old cover's plain name
         * does.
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
        private int searchUpdateImageId(String path) {
            Uri tableUri = MediaProviderHelper.EXTERNAL_IMAGE_CONTENT_URI;
            String[]  projection = {"_id"};
            Cursor c = null;
            int lastImageId = -1;
            try {
                c = mContentResolver.query(tableUri, projection, "_data = ? ", new String[] {path}, null);
                // Takes the first matching row. It returns -1 when no row matches or the query
                // throws.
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

                // Read before the loop, which rewrites the favorite bits of the old and new cover
                // rows.
                boolean bIsFavorite = isContinuousShotFavorite();
                boolean isBestPhotoNotChanged = newBest.isContinuousPhotoCover();
                // When the chosen image is already the cover and the others are kept, nothing in
                // the set changes.
                if ((true == isBestPhotoNotChanged) && (false == isDeleteOther)) {
                    break;
                }

                int itemId = -1;
                for (int i = 0 ; i < count ; i++) {
                    GalleryMedia image = getImageAt(i);
                    if (image != null) {
                        String path = image.getDataPath();
                        Uri imageUri = image.getUri();

                        if (true == newBest.getUri().equals(imageUri)) {
                            itemId = searchUpdateImageId(path);

                         // update data, display name and title of image
                            String newFilePath = null;
                            String newDisplayName   = null;
                            String newTitle = null;
                            // Two cases rename the file. If the cover stays and the others are
                            // deleted, "_COVER" is stripped. If a new cover is chosen and the
                            // others are kept, "_COVER" is added. A new cover with the others
                            // deleted keeps its file name.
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

                // -1 means no row matched the new best's path, and nothing is written.
                updateSelectedImage(itemId);

            } while (false);
        }

        /**
         * Off by default, so expand() makes no extra per-image query for htc_type.
         */
        protected boolean shouldUpdateHtcType()
        {
            return false;
        }

        /**
         * Left empty here; the default leaves the values untouched.
         */
        protected void updateHtcTypeForExpand(ContentValues contentValues, long htcType)
        {
            return;
        }

        /**
         * Clears only bit 0x20 and leaves the other bits as read, e.g. 0x21 becomes 0x01.
         */
        protected long setContentValueForRemoveCover(ContentValues values, Uri imageUri)
        {
            int favorite = getFieldFavorite(imageUri);

            favorite &= ~0x20;

            values.put("favorite", favorite);
            return favorite;
        }

        protected void updateImage(GalleryMedia image, long fieldVal )
        {
            // The value always comes from an int favorite field, so the narrowing cast keeps it
            // intact.
            image.setAsBurstPhoto( (int) fieldVal, false );
        }
        /**
         * Keeping the others sets bit 0x20. Deleting them clears 0x20 and 0x10. Bit 0x1 is then
         * added if the set was a favorite. For example, 0x30 with delete and favorite gives 0x01,
         * and 0x00 with keep and no favorite gives 0x20.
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

                    // Rejects any path that already contains "_COVER" anywhere, not only before
                    // the extension.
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
                    // If the target file already exists, no rename is attempted, and the new names
                    // are still returned.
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

                    // Only "_COVER" directly before a dot counts as the indicator.
                    int index   = filePath.lastIndexOf( "_COVER.");
                    if (index == -1) {
                        Log.d("ImageManager", "[removeBestFileIndicator] can't find string '_COVER.'");
                        return null;
                    }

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
                    // If the plain-named file already exists, no rename is attempted, and the new
                    // names are still returned.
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
                Log.w("ImageManager", "[removeBestFileIndicator]Can't re-name file=" + filePath, e);
                // All three are reset, so any exception makes the method return null.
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
}
