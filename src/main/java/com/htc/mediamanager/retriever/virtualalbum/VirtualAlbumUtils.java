/*
 * Manages user-made virtual albums. Each album is a group record in the media collection provider
 * holding its id, name and filter flag, while membership lives on each media row's c_album column
 * as a ';'-separated list of group ids. createCollection picks a time-based id using the set of
 * existing group ids and inserts the record. The add and remove paths gather ids into a set and
 * pass them through doModifyDatabase to modifyCAlbumValueInMMP, which reads each row's current
 * c_album, rewrites it and applies every update in one batch. Removal may then delete the group
 * record, while rename and visibility touch only the group record.
 */
package com.htc.mediamanager.retriever.virtualalbum;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.providers.mediacollection.MediaCollectionProvider;
import com.htc.mediamanager.retriever.utils.IDGenerator;

import java.util.ArrayList;
import java.util.HashSet;

public class VirtualAlbumUtils {

    private static final String TAG = "VirtualAlbumUtils";

    /**
     * Returns null for an empty name without touching any provider. Otherwise it passes the
     * current group ids and the current time to IDGenerator, inserts the record and builds the
     * Collection from the same id and name. The Collection is returned even if the insert failed,
     * because insertRecordToMCP only logs exceptions.
     */
    public static Collection createCollection(Context context, String name, Bundle param) {
        LOG.D(TAG, "[createCollection] : name = " + name);
        if (TextUtils.isEmpty(name)) {
            LOG.W(TAG, "[createCollection] : name is empty!");
            return null;
        }
        // Read fresh on every call, so the set reflects records inserted by earlier calls; a
        // failed query yields an empty set.
        HashSet<String> idList = getExistedIdList(context);
        String groupId = IDGenerator.genTimebaseID(idList, System.currentTimeMillis());
        LOG.I(TAG, "[createCollection] : new ID = " + groupId);
        insertRecordToMCP(context, groupId, name);
        Collection result =
            new Collection("collection_album_user", groupId, name);
        result.setSourceType(4);
        return result;
    }

    /**
     * Returns 0 and changes nothing when the context or collection is null, the type is not
     * collection_album_user, the name or id is empty, or ids is null or empty. Otherwise it
     * returns the number of media rows whose c_album was rewritten.
     */
    public static int addToCollection(Context context, long[] ids, Collection collection, Bundle parameters) {
        if (context == null || collection == null) {
            LOG.W(TAG, "[addToCollection], (context == null || target == null)");
            return 0;
        }
        String collectionType = collection.getCollectionType();
        if (collectionType == null || !collectionType.equals("collection_album_user")) {
            LOG.W(TAG, "[addToCollection], collection type is not album_user");
            return 0;
        }

        String targetId = collection.getId();
        String targetName = collection.getName();
        LOG.D(TAG, "[addToCollection], targetId : " + targetId);
        LOG.D(TAG, "[addToCollection], targetName : " + targetName);
        if (TextUtils.isEmpty(targetName)) {
            LOG.D(TAG, "[addToCollection], targetName is empty");
            return 0;
        }

        if (targetId == null || targetId.length() <= 0) {
            return 0;
        }

        if (ids == null || ids.length <= 0) {
            LOG.W(TAG, "[addToCollection], input id array is null");
            return 0;
        }

        if (LOG.isDebug() && ids != null) {
            for (long id : ids) {
                LOG.V(TAG, "[addToCollection] input id: " + id);
            }
        }

        HashSet<String> cUriSet = new HashSet<String>();
        // Copying into a HashSet drops duplicate ids, so an input of {5, 5, 7} becomes two ids and
        // each row gets at most one update.
        HashSet<Long> cIDSet = new HashSet<Long>();
        for (long l : ids) {
            cIDSet.add(l);
        }
        // operator 0 = add
        return doModifyDatabase(context, targetId, targetName,
                0, cIDSet, cUriSet);
    }

    /**
     * Turns the id set back into a long array in the set's iteration order, so the order of input
     * ids is not kept. Only the local files table is modified, and the cloud count is fixed at 0,
     * so the result equals the local batch count.
     */
    private static int doModifyDatabase(Context context, String targetId, String targetName, int operator, HashSet<Long> cIDSet, HashSet<String> cUriSet){
        LOG.I(TAG, "[doModifyDatabase] operator = "
                + (operator == 0 ? "ADD" : (operator == 1 ? "REMOVE" : "UNKNOW")));

        long[] ids = new long[cIDSet.size()];

        {
            int i = 0;
            for (Long l : cIDSet) {
                ids[i] = l;
                i++;
            }
        }

        LOG.I(TAG, "[doModifyDatabase] input local array size: " + (ids == null ? 0 : ids.length));

        if (LOG.isDebug() && ids != null) {
            for (long id : ids) {
                LOG.V(TAG, "[doModifyDatabase] input local id: " + id);
            }
        }
        ContentResolver cr = context.getContentResolver();
        int localChanged = 0;
        // An empty set skips the query entirely and the method returns 0.
        if (ids != null && ids.length > 0) {
            localChanged = VirtualAlbumUtils.modifyCAlbumValueInMMP(cr, ids, targetId, operator, false);
        }

        int cloudChanged = 0;
        LOG.I(TAG, "[doModifyDatabase] update local db success count: " + localChanged);
        return (localChanged + cloudChanged);
    }

    /**
     * A null ids array means every media row listing the album is removed from it, after which the
     * group record is deleted. The collection must be non-null, since only the context is checked.
     * Returns the number of media rows rewritten, or 0 when nothing matched.
     */
    public static int removeFromCollection(Context context, long[] ids, Collection collection, Bundle parameters) {
        int result = 0;
        if (context == null) {
            LOG.W(TAG, "[removeFromCollection], context=null");
            return 0;
        }
        String collectionType = collection.getCollectionType();
        if (collectionType == null || !collectionType.equals("collection_album_user")) {
            LOG.W(TAG, "[removeFromCollection], collection type is not album_user");
            return 0;
        }

        String targetId = collection.getId();
        String targetName = collection.getName();
        LOG.D(TAG, "[removeFromCollection], targetId : " + targetId);

        if (targetId == null || targetId.length() <= 0) {
            return 0;
        }
        ContentResolver cr = context.getContentResolver();
        // A null array means "remove everything". If no media references the album, ids stays null
        // and only the group record is deleted.
        boolean removeAll = (ids == null);
        if (removeAll) {
            LOG.D(TAG, "[removeFromCollection], media=null, remove all");
            // For a local lookup the helper returns either a Long[] or null, so this cast holds;
            // the boxed values are unboxed one by one into the primitive array.
            Long[] temp = (Long[]) getAllMediaIdArrayByCAlbum(cr, targetId, false);
            if (temp != null && temp.length > 0) {
                ids = new long[temp.length];
                for (int i = 0; i < temp.length; i++) {
                    ids[i] = temp[i];
                }
            } else {
                // With no referencing media, ids stays null, so the block below is skipped and the
                // result stays 0.
                removeRecordFromMCP(cr, targetId);
            }
        }

        if (LOG.isDebug() && ids != null) {
            for (long id : ids) {
                LOG.V(TAG, "[removeFromCollection] input id: " + id);
            }
        }
        if (ids != null) {
            HashSet<String> cUriSet = new HashSet<String>();
            HashSet<Long> cIDSet = new HashSet<Long>();
            for (long l : ids) {
                cIDSet.add(l);
            }
            // operator 1 = remove
            result = doModifyDatabase(context, targetId, targetName, 1, cIDSet, cUriSet);

            // In remove-all mode the record is deleted unconditionally. For a partial removal it
            // is deleted only when neither the local nor the cloud files table still lists the id.
            // A failed lookup counts as still referenced, so the record is kept.
            if (removeAll || shouldRemoveGroupId(cr, targetId)) {
                removeRecordFromMCP(cr, targetId);
            }
        }

        return result;
    }

    /**
     * Changes only the name column of the matching group record. Media rows hold the id, not the
     * name, so they need no update. A null name matches none of the value types in updateMCPValue,
     * so no column is set, and the update count is only logged.
     */
    public static void renameCollection(Context context, Collection collection, String name, Bundle parameters) {
        if (context == null || collection == null) {
            LOG.W(TAG, "[renameCollection], (context == null || target == null)");
            return;
        }
        String targetId = collection.getId();
        LOG.D(TAG, "[renameCollection], targetId : " + targetId);

        ContentResolver cr = context.getContentResolver();
        int result = updateMCPValue(cr, targetId, "name", name);
        LOG.D(TAG, "[renameCollection], result = " + result);

        return;
    }

    /**
     * Null entries in the list are skipped. The returned value is the total number of group rows
     * updated across all collections, so a list whose ids match nothing returns 0.
     */
    public static int setCollectionVisibility(ContentResolver cr, ArrayList<Collection> collections, boolean visibility, Bundle parameters) {
        if (cr == null || collections == null) {
            LOG.W(TAG, "[setCollectionVisibility], (cr == null || list == null)");
            return 0;
        }
        int result = 0;

        for (int i = 0; i < collections.size(); i++) {
            Collection collection = collections.get(i);
            if (collection != null) {
                String targetId = collection.getId();
                LOG.D(TAG, "[setCollectionVisibility], targetId : " + targetId);
                // filter: 0 = visible, 1 = hidden
                result += updateMCPValue(cr, targetId, "filter",
                        visibility ? 0 : 1);
                LOG.D(TAG, "[setCollectionVisibility], result = " + result);
            }
        }
        return result;
    }

    /**
     * Only String, Integer and Boolean values are put. Any other type, null included, leaves the
     * ContentValues empty. The group id is passed as a selection argument rather than spliced into
     * the SQL.
     */
    private static int updateMCPValue(ContentResolver cr, String groupId, String columnName, Object value){
        String whereClause = "(group_id is ?)";
        ContentValues values = new ContentValues();
        if (value instanceof String) {
            values.put(columnName, (String) value);
        }
        else if (value instanceof Integer) {
            values.put(columnName, (Integer)value);
        }
        else if (value instanceof Boolean) {
            values.put(columnName, (Boolean)value);
        }
        return cr.update(MediaCollectionProvider.Groups.getContentUri(),
            values, whereClause, new String[] {String.valueOf(groupId)});
    }

    /**
     * Operator 0 adds the album id to each row's c_album and 1 removes it. media must be a long[]
     * for local rows or a String[] for cloud rows, and each mismatch returns 0. The result is the
     * sum of the per-operation counts from the batch.
     */
    private static int modifyCAlbumValueInMMP(ContentResolver cr, Object media, String id, int operator, boolean isCloud) {
        LOG.D(TAG, "[modifyCAlbumValueInMMP], input c_album is + " + id + ", operator = " + operator);
        int result = 0;
        if (id == null || id.length() <= 0) {
            LOG.W(TAG, "[modifyCAlbumValueInMMP], id is null");
            return result;
        }

        if (media == null) {
            LOG.W(TAG, "[modifyCAlbumValueInMMP], media is null");
            return result;
        }

        if (operator != 0
            && operator != 1) {
            LOG.W(TAG, "[modifyCAlbumValueInMMP], operator not support.");
            return result;
        }

        if (!isCloud && !(media instanceof long[])) {
            LOG.W(TAG, "[modifyCAlbumValueInMMP], local content, but input array is not Long[]");
            return result;
        }

        if (isCloud && !(media instanceof String[])) {
            LOG.W(TAG, "[modifyCAlbumValueInMMP], cloud content, but input array is not String[]");
            return result;
        }

        String whereClause = null;
        // Builds an IN list from the positive ids only; for example {3, 0, 8} gives "(_id in (3,
        // 8))". If no id is positive, the clause stays null and the method returns 0 below.
        if (!isCloud) {
            long[] temp = (long[]) media;
            for (int i = 0; i < temp.length; i++) {
                if (temp[i] > 0) {
                    if (whereClause == null) {
                        whereClause = "(_id in (" + temp[i];
                    } else {
                        whereClause += ", " + temp[i];
                    }
                }
            }
            if (whereClause != null) {
                whereClause += "))";
            }
        } else {
            // Cloud ids are quoted and empty ones skipped; for example {"a", "", "b"} gives
            // "(_docid in ('a', 'b'))".
            String[] temp = (String[]) media;
            for (int i = 0; i < temp.length; i++) {
                if (!TextUtils.isEmpty(temp[i])) {
                    if (whereClause == null) {
                        whereClause = "(_docid in ('" + temp[i];
                    } else {
                        whereClause += "', '" + temp[i];
                    }
                }
            }
            if (whereClause != null) {
                whereClause += "'))";
            }
        }
        if (whereClause == null) {
            LOG.W(TAG, "[modifyCAlbumValueInMMP], no valid media id");
            return result;
        }
        ArrayList<ContentProviderOperation> oplist = new ArrayList<ContentProviderOperation>();
        Cursor c = null;
        try {
            Uri uri = isCloud ? MediaManagerStore.MediaManagerCloudContract.Files.getContentUri() : MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
            final String[] proj = isCloud ? new String[] {"_docid", "c_album"}
                                          : new String[] {"_id", "c_album"};
            // Each row's current c_album is read first so the new value can be computed from it,
            // rather than overwritten blindly.
            c = cr.query(uri, proj, whereClause, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    String id_file = c.getString(0);
                    String oldCalbum = c.getString(1);
                    LOG.V(TAG, "[modifyCAlbumValueInMMP] media id = " + id_file + ", old c_album = " + oldCalbum);
                    String newCalbum = null;
                    // An empty or null c_album becomes just the id. Otherwise the id is appended
                    // after a ';' unless it is already a whole entry. Wrapping both sides in ';'
                    // prevents partial matches: for "12;345", adding "34" tests ";12;345;" for
                    // ";34;", finds nothing, and gives "12;345;34".
                    if (operator == 0) {
                        if (oldCalbum == null || oldCalbum.length() == 0) {
                            newCalbum = id;
                        } else {
                            if ((";" + oldCalbum + ";").contains(";" + id + ";")) {
                                LOG.V(TAG, "[modifyCAlbumValueInMMP] : add case: this media("
                                    + id_file + ") is already in virtual album (" + id + ")");
                                continue;
                            }
                            newCalbum = oldCalbum + ";" + id;
                        }
                    } else if (operator == 1) {
                        // A null c_album is skipped. An empty one wraps to ";;", which cannot
                        // contain ";id;" for a non-empty id, so it is skipped by the next check.
                        if (oldCalbum == null) {
                            LOG.V(TAG, "[modifyCAlbumValueInMMP] : remove case: orignal c_album of media("
                                + id_file + ") is null");
                            continue;
                        } else {
                            if (!(";" + oldCalbum + ";").contains(";" + id + ";")) {
                                LOG.V(TAG, "[modifyCAlbumValueInMMP] : remove case: this media("
                                    + id_file + ") is not in virtual album (" + id + ")");
                                continue;
                            }
                            // Rebuilds the list without any entry equal to the id. For example
                            // "12;34;56" minus "34" gives "12;56". If "34" was the only entry,
                            // newValues is empty, newCalbum stays null, and the column is set to
                            // NULL below.
                            String[] values = oldCalbum.split(";");
                            ArrayList<String> newValues = new ArrayList<String>();
                            for (int i = 0; i < values.length; i++) {
                                if (values[i] == null || values[i].equals(id)) {
                                    continue;
                                }
                                newValues.add(values[i]);
                            }
                            for (int j = 0; j < newValues.size(); j++) {
                                if (j == 0) {
                                    newCalbum = newValues.get(j);
                                } else {
                                    newCalbum += ";" + newValues.get(j);
                                }
                            }
                        }
                    } else {
                        LOG.W(TAG, "[modifyCAlbumValueInMMP], operator not support.");
                        continue;
                    }
                    LOG.V(TAG, "[modifyCAlbumValueInMMP] : new c_album is " + newCalbum);
                    // Each row gets its own update keyed by its id. The operations are only
                    // collected here and are applied together after the cursor is closed.
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri).withSelection((isCloud
                        ? "_docid" + " = " + "'" + id_file +"'"
                        : "_id" + " = " + id_file), null);
                    ContentValues values = new ContentValues();
                    String columnName = isCloud
                        ? "c_album"
                        : "c_album";
                    if (newCalbum != null && newCalbum.length() > 0) {
                        values.put(columnName, newCalbum);
                    } else {
                        values.putNull(columnName);
                    }

                    builder.withValues(values);
                    oplist.add(builder.build());
                }
            }
        } catch (Exception e) {
            // A failure part way through the cursor still lets the operations already built be
            // applied below.
            LOG.W(TAG, "[modifyCAlbumValueInMMP], exception is " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (oplist.size() > 0) {
            try {
                // If applyBatch throws, no counts are added, so the method returns 0 even if some
                // operations took effect.
                ContentProviderResult[] cpResult = cr.applyBatch(isCloud
                    ? "mediamanager" : "mediamanager", oplist);
                if (cpResult != null) {
                    for (int i = 0; i < cpResult.length; i++) {
                        result += cpResult[i].count;
                    }
                }
            } catch (Exception e) {
                LOG.W(TAG, "[modifyCAlbumValueInMMP], exception is " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            LOG.I(TAG, "[modifyCAlbumValueInMMP], oplist.size <= 0");
        }

        // The cast matches the type checks made at the start, so it cannot fail here.
        LOG.D(TAG, "[modifyCAlbumValueInMMP], media length : "
                + (isCloud ? ((String[]) media).length : ((long[]) media).length) + ", result = " + result);
        return result;
    }


    /**
     * Does nothing when the id or name is empty. New groups start with filter 0. Insert failures
     * are logged and not reported, so callers cannot tell whether the record exists.
     */
    public static void insertRecordToMCP(Context context, String groupID, String collectionName){
        LOG.I(TAG, "[insertRecordToMCP] : ID = " + groupID + ", name = " + collectionName);
        if (TextUtils.isEmpty(groupID) || TextUtils.isEmpty(collectionName)) {
            LOG.W(TAG, "[insertRecordToMCP]  do nothing");
            return;
        }
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("group_id", groupID);
        values.put("name", collectionName);
        values.put("filter", Integer.valueOf(0));
        try {
            Uri result = cr.insert(MediaCollectionProvider.Groups.getContentUri(), values);
            LOG.D(TAG, "[insertRecordToMCP], result URI : " + result);
        } catch (Exception e) {
            LOG.W(TAG, "[insertRecordToMCP], exception : " + e.getMessage());
            e.printStackTrace();
        }
        return;
    }

    /**
     * A null context yields an empty set. Null and empty ids are left out, and a failing query
     * keeps whatever ids were read before the failure.
     */
    private static HashSet<String> getExistedIdList(Context context){
        HashSet<String> existedSet = new HashSet<String>();
        if (context == null) {
            return existedSet;
        }
        ContentResolver cr = context.getContentResolver();

        final String[] columns = new String[] {
            "group_id"
        };

        Cursor c = null;

        try {
            c = cr.query(MediaCollectionProvider.Groups.getContentUri(), columns, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    String id = c.getString(0);
                    if (id != null && id.length() > 0) {
                        existedSet.add(id);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return existedSet;
    }

    /**
     * Deletes every group row with that id, using a selection argument; the deleted count is only
     * logged.
     */
    private static void removeRecordFromMCP(ContentResolver cr, String groupID){
        String whereClause = "group_id is ?";
        int result = cr.delete(MediaCollectionProvider.Groups.getContentUri(), whereClause, new String[] {String.valueOf(groupID)});
        LOG.D(TAG, "[removeRecordFromMCP], result : " + result);
    }

    /**
     * True only when both lookups succeed and find no row. The cloud table is queried only when
     * the local one has no match, because the && stops at the first false.
     */
    private static boolean shouldRemoveGroupId(ContentResolver cr, String groupID) {
        return !isIdExistedInMp(cr, groupID, MediaManagerStore.Files.EXTERNAL_CONTENT_URI, "_id")
            && !isIdExistedInMp(cr, groupID, MediaManagerStore.MediaManagerCloudContract.Files.getContentUri(), "_id");
    }

    /**
     * Starts as true, so a failed query counts as "still referenced". The group record is then
     * kept rather than deleted. Otherwise the result is true when at least one row's c_album
     * lists the id as a whole ';'-separated entry.
     */
    private static boolean isIdExistedInMp(ContentResolver cr, String groupID, Uri db, String columnName) {
        boolean result = true;
        // Wrapping c_album in ';' makes the LIKE match whole entries only. For example c_album
        // "7;12" becomes ";7;12;", which matches "%;12;%" but not "%;1;%".
        String whereClause = "';' || c_album || ';' like ?";
        Cursor cursor = null;
        try {
            cursor = cr.query(db, new String[] {columnName}, whereClause, new String[] {"%;" + groupID + ";%"}, null);
            if (cursor == null || cursor.getCount() == 0) {
                result = false;
            }
        } catch (Exception e) {
            LOG.W(TAG, "[isIdExistedInMp], exception : " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        LOG.D(TAG, "[isIdExistedInMp], id : " + groupID + ", result = " + result);
        return result;
    }

    /**
     * Uses the same whole-entry LIKE match as isIdExistedInMp. It returns Long[] of _id values for
     * local rows or String[] of _docid values for cloud rows. A failed query keeps any ids already
     * collected.
     */
    private static Object getAllMediaIdArrayByCAlbum(ContentResolver cr, String id, boolean isCloud) {

        ArrayList<Object> result = new ArrayList<Object>();
        String columnName = isCloud ? "c_album" : "c_album";
        String whereClause = "(';' || " + columnName + " || ';' like ?)";
        Cursor c = null;
        try {
            Uri uri = isCloud ? MediaManagerStore.MediaManagerCloudContract.Files.getContentUri() : MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
            final String[] proj = isCloud ? new String[] {"_docid"}
                                          : new String[] {"_id"};
            c = cr.query(uri, proj, whereClause, new String[] {"%;" + id + ";%"}, null);
            if (c != null) {
                while (c.moveToNext()) {
                    result.add(isCloud ? c.getString(0) : Long.valueOf(c.getLong(0)));
                }
            }
        } catch (Exception e) {
            LOG.W(TAG, "[modifyCAlbumValueInMMP], exception is " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Returns null rather than an empty array when nothing matched, which is what
        // removeFromCollection tests before deleting the group record directly.
        return result.size() > 0 ? (isCloud ? result.toArray(new String[result.size()]) : result.toArray(new Long[result.size()]))
                                 : null;
    }

}
