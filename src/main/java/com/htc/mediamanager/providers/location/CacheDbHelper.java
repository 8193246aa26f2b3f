/*
 * Rewrites rows of a location cache table through a ContentResolver, with subclasses supplying the
 * table URI, the record-id and photo-id column names, and the values for each row.
 * fixCacheWithIncorrectPhotoId deletes the given caches by record id with one IN clause. It then
 * bulk inserts them again in chunks of at most 2000 rows, each built by the subclass.
 * enableMarkedCaches separately resets every row whose photo id is -1 to 0. The resolver given to
 * the constructor is the only state the methods share.
 */
package com.htc.mediamanager.providers.location;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.htc.mediamanager.LOG;

import java.util.ArrayList;
import java.util.List;

public abstract class CacheDbHelper {
    
    private static final String TAG = CacheDbHelper.class.getSimpleName();
    
    private ContentResolver mContentResolver = null;
    
    CacheDbHelper(ContentResolver resolver) {
        mContentResolver = resolver;
    }
    
    ContentResolver getContentResolver() { return mContentResolver; }
    
    /**
     * Deletes first so the old rows are gone before their rewritten copies go in; an empty list
     * makes both steps return at once.
     */
    public void fixCacheWithIncorrectPhotoId(List<LocationCache> cacheList) {
        deleteCacheWithIncorrectPhotoId(cacheListToRecordIdList(cacheList));
        bulkInsertCacheListAgain(cacheList);
    }
    
    private List<Long> cacheListToRecordIdList(List<LocationCache> cacheList) {
        List<Long> idList = new ArrayList<Long>();
        for (LocationCache cache : cacheList) {
            idList.add(cache.getRecordId());
        }
        return idList;
    }
    
    private void deleteCacheWithIncorrectPhotoId(List<Long> cacheIdList) {
        // The early return also keeps createWhereClauseByPhotoIdList from being called with no
        // ids.
        if (cacheIdList.isEmpty()) { return; }
        try {
            int deleteCount = getContentResolver().
                    delete(getContentUri(), createWhereClauseByPhotoIdList(cacheIdList), null);
            LOG.D(TAG, "delete " + deleteCount + " caches with " + getContentUri());
        } catch (Exception ex) { ex.printStackTrace(); }
    }
    
    /**
     * Builds the clause on the column from getKeyId, so the ids given are matched as record ids.
     */
    String createWhereClauseByPhotoIdList(List<Long> idList) {
        // eg. _id IN (34,45,56)
        StringBuilder builder = new StringBuilder();
        builder.append(getKeyId()).append(" IN (");
        for (long id : idList) {
            builder.append(id).append(",");
        }
        // Overwrites the trailing comma to close the list: ids 34 and 45 build "_id IN (34,45,"
        // and become "_id IN (34,45)". With no ids the open parenthesis would be overwritten
        // instead, which the caller's empty check prevents.
        builder.setCharAt(builder.length() - 1, ')');
        return builder.toString();
    }
    
    private void bulkInsertCacheListAgain(List<? extends LocationCache> cacheList) {
        if (cacheList.isEmpty()) { return; }
        
        LOG.D(TAG, ">>>>bulkInsertCacheListAgain");
        final int BULK_CAPACITY = 2000;
        int totalInsertCount = 0;
        ContentValues[] contentValuesArray = null;
        int bulkIndex = 0;
        // Splits the list into chunks: 4500 caches give arrays of 2000, 2000 and 500, and the
        // third pass reads indexes 4000 to 4499 via bulkIndex * 2000 + contentIdx.
        int remainInsertCount = cacheList.size();
        while (remainInsertCount > 0) {
            if (remainInsertCount > BULK_CAPACITY) {
                contentValuesArray = new ContentValues[BULK_CAPACITY];
                remainInsertCount -= BULK_CAPACITY;
            } else {
                contentValuesArray = new ContentValues[remainInsertCount];
                remainInsertCount = 0;
            }
            for (int contentIdx = 0; contentIdx < contentValuesArray.length; contentIdx++) {
                LocationCache cache = cacheList.get(bulkIndex * BULK_CAPACITY + contentIdx);
                contentValuesArray[contentIdx] = prepareContentValueByCache(cache);
            }
          
            int insertCount = getContentResolver().bulkInsert(getContentUri(), contentValuesArray);
            // Sums what the provider reports as inserted, which is only logged and not returned.
            totalInsertCount += insertCount;
            ++bulkIndex;
        }
        LOG.D(TAG, "<<<<bulkInsertCacheListAgain with size:" + totalInsertCount);
    }
    
    public void enableMarkedCaches() {
        try {
            ContentValues value = new ContentValues();
            value.put(getKeyPhotoId(), 0);
            int updateCount = getContentResolver().
                    update(getContentUri(), value, getKeyPhotoId() + " == -1", null);
            LOG.D(TAG, "enable " + updateCount + " caches with " + getContentUri());
        } catch (Exception ex) { ex.printStackTrace(); }
    }
    
    abstract String getKeyId();
    abstract String getKeyPhotoId();
    abstract Uri getContentUri();
    
    abstract ContentValues prepareContentValueByCache(LocationCache cache);

}
