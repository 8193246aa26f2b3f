/*
 * Manages user tags kept in the media collection provider: it reads tags, maps a tag to media ids
 * and a media item to its tags, and adds, removes and renames tag membership. Reads go through
 * doQueryTagTypeTable, which joins the clauses from genCloudTagTypeWhere and genCloudTagNameWhere
 * and hands each row to a QueryTagsListener whose callback gathers tag ids into TagStruct objects.
 * queryMediaIdByTag then turns a TagStruct's ids into media ids. Writes first resolve or create a
 * tag_id in the CloudTagInfo table, then insert or delete CloudTagContent rows, and removals end
 * by deleting info rows that no longer have any content rows.
 */
package com.htc.mediamanager.retriever.cloudtag;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.drarevio.mercury.provider.PhotoPlatformContract;
import com.htc.lib1.mediamanager.CloudTagCollectionInfo;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.providers.media.MMPUtils;
import com.htc.mediamanager.providers.mediacollection.MediaCollectionProvider;
import com.htc.mediamanager.retriever.ICheckCancelListener;
import com.htc.mediamanager.retriever.MPSQLDescriptions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CloudTagUtils {
	
	private static final String TAG = CloudTagUtils.class.getSimpleName();
	
	/**
	 * Returns a TagStruct holding every tag_id whose row carries exactly this name and type, or
	 * null when the name is empty or no row matched. The filter is passed on to
	 * genCloudTagTypeWhere, so a filter other than 0 or 2 produces no query and a null result.
	 */
	public static TagStruct loadSpecificTag(final Context context, final TAG_TYPE tagType, final String tagName, final int cloudTagFilter) {
		LOG.I(TAG, "[loadSpecificTag], tagType = " + tagType + ", tagName = " + tagName);
		TagStruct ret = null;
		if (!TextUtils.isEmpty(tagName)) {
			final TagStruct resultTag = new TagStruct(tagType, tagName);
			ret = resultTag;
			
			// The name goes in as a one-element array so the SQL is narrowed to this name, and the
			// listener still checks name and type again for each row before keeping its id.
			doQueryTagTypeTable(context, 1, new String[] { tagName }, cloudTagFilter, 
					new QueryTagsListener() {

						@Override
						public void onResult(final String tagId, final TAG_TYPE tag_type, final String tag_name) {
							// doQueryTagTypeTable reports every row as USER, so a call asking for
							// SERVICE never adds an id and ends up returning null.
							if (tag_name != null && tag_name.equals(tagName) && tag_type != null && tag_type == tagType) {
								if (resultTag != null) {
									resultTag.addLocalTagId(tagId);
								}
							}
						}
						
					}, null);
			// A struct with no ids means the tag does not exist, and callers get null instead of
			// an empty struct.
			if (ret != null && ret.getTotalIdCount() <= 0) {
				ret = null;
			}
		}
		
		return ret;
	}
	
	/**
	 * Loads every tag allowed by the filter and returns one TagStruct per distinct (name, type)
	 * pair, or null when the context is null or nothing was found. Passing no names to
	 * doQueryTagTypeTable leaves out the name clause.
	 */
	public static ArrayList<TagStruct> loadAllTag(final Context context, final int cloudTagFilter, final ICheckCancelListener cancelListener) {
		ArrayList<TagStruct> ret = null;
		if (context == null) {
			LOG.W(TAG, "[loadAllTag] input context is null");
			ret = null;
		} else {
			// Rows with the same name and type collapse into one TagStruct, which gathers all of
			// their tag_ids.
			final HashMap<String, HashMap<TAG_TYPE, TagStruct>> tagSet = new HashMap<String, HashMap<TAG_TYPE, TagStruct>>();
			doQueryTagTypeTable(context, 1, 
					null, cloudTagFilter,	
					new QueryTagsListener() {
						@Override
						public void onResult(final String local_tagId, final TAG_TYPE tag_type, final String tag_name) {
							LOG.V(TAG, "[loadAllTag for Local], id = " + local_tagId + ", type = " + tag_type + ", name = " + tag_name);
							addTagToResultSet(tagSet, local_tagId, tag_type, tag_name, true);						
						}
					}, cancelListener);
			
			// The flattened list follows HashMap iteration order and is not sorted;
			// TagStruct.COMPARATOR_BY_NAME_ASC can sort it.
			ret = new ArrayList<TagStruct>();
			ArrayList<HashMap<TAG_TYPE, TagStruct>> tempList = new ArrayList<HashMap<TAG_TYPE, TagStruct>>();
			tempList.addAll(tagSet.values());
			for (final HashMap<TAG_TYPE, TagStruct> v : tempList) {
				if (v != null) {
					for (final TagStruct ts : v.values()) {
						if (ts != null) {
							ret.add(ts);
						}
					}
				}
			}
			
			// An empty list becomes null, so callers must check for null rather than for size
			// zero.
			if (ret != null && ret.size() <= 0) {
				ret = null;
			}
		}
				
		return ret;
	}
	
	/**
	 * Finds or creates the TagStruct for name and then type, and adds the id to it. Rows with an
	 * empty id or name are dropped without notice. Adding the same id twice has no effect because
	 * TagStruct keeps its ids in a set.
	 */
	private static void addTagToResultSet(final HashMap<String, HashMap<TAG_TYPE, TagStruct>> nameMap, final String id, final TAG_TYPE type, final String name, final boolean isFromLocal) {
		// nameMap =
		// 	keys: tag name
		//  values: type id map --->
		// 			keys: tag type
		//  		values: TagStruct
		if (nameMap == null || TextUtils.isEmpty(id) || TextUtils.isEmpty(name)) {
			// invalid input args
		} else {
			HashMap<TAG_TYPE, TagStruct> typeIdMap = nameMap.get(name);
			if (typeIdMap == null) {
				typeIdMap = new HashMap<TAG_TYPE, TagStruct>();
				nameMap.put(name, typeIdMap);
			}
			
			TagStruct tagStruct = typeIdMap.get(type);
			if (tagStruct == null) {
				tagStruct = new TagStruct(type, name);
				typeIdMap.put(type, tagStruct);
			}
			
			// The only caller passes true, so every id is recorded as a local id.
			if (isFromLocal) {
				tagStruct.addLocalTagId(id);
			}
		}
	}
	
	/**
	 * Runs the tag query with the DEFAULT and PEOPLE categories.
	 */
	private static void doQueryTagTypeTable(final Context context, final int db_source, final String[] specificTagNames, final int cloudTagFilter, 
			final QueryTagsListener listener, final ICheckCancelListener cancelListener) {
		doQueryTagTypeTable(context, db_source, specificTagNames, cloudTagFilter,
				new TAG_CATEGORY[] { TAG_CATEGORY.DEFAULT, TAG_CATEGORY.PEOPLE }, listener, cancelListener);
	}
	
	/**
	 * Queries the tag info table and calls listener.onResult once per row with (tag_id, type,
	 * tag_name). Nothing happens when the context or listener is null. Only db_source 1 produces a
	 * uri, a projection and a type clause.
	 */
	private static void doQueryTagTypeTable(final Context context, final int db_source, final String[] specificTagNames, final int cloudTagFilter, final TAG_CATEGORY[] category,
			final QueryTagsListener listener, final ICheckCancelListener cancelListener) {
		if (context != null && listener != null) {
			LOG.I(TAG, "[doQueryTagTypeTable] db_source = " + db_source);
			
			// get target uri
			Uri uri = null;
			if (db_source == 1) {
				uri = MediaCollectionProvider.CloudTagInfo.getContentUri();
			}
			
			LOG.D(TAG, "[doQueryTagTypeTable] uri = " + uri);
			
			// get projection
			String[] projection = null;
			if (db_source == 1) {
				projection = new String[] {
					"tag_id",
					"source_type",
					"tag_name"
				};
			}
			LOG.D(TAG, "[doQueryTagTypeTable] projection = " + printStringArray(projection));
			
			// get where clause
			final ArrayList<String> argsArray = new ArrayList<String>();
			// The type clause must be built before the name clause, because both append to
			// argsArray and the placeholders are bound in that order. For filter 0 with names
			// {"A"} the args end up {"9", "A"}.
			final String tagTypeWhere = genCloudTagTypeWhere(context, cloudTagFilter, db_source, argsArray);
			// An empty type clause means the filter allowed no source type, so no query is run and
			// the listener is never called.
			if (!TextUtils.isEmpty(tagTypeWhere)) {
				final String tagNameWhere = genCloudTagNameWhere(specificTagNames, db_source, argsArray);
				String where = MPSQLDescriptions.AND(tagTypeWhere, tagNameWhere);
				LOG.D(TAG, "[doQueryTagTypeTable] final query where = " + where);
				
				// get query args
				final String[] args;
				// With no placeholders the args must be null and not an empty array.
				if (argsArray != null && argsArray.size() > 0) {
					args = argsArray.toArray(new String[argsArray.size()]);
				} else {
					args = null;
				}
				LOG.D(TAG, "[doQueryTagTypeTable] query args = " + printStringArray(args));
				
				// perform query
				if (uri != null && !TextUtils.isEmpty(where)) {
					final ContentResolver cr = context.getContentResolver();
					Cursor cursor = null;
					try {
						cursor = cr.query(uri, projection, where, args, null);
						if (cursor != null) {
							LOG.D(TAG, "[doQueryTagTypeTable] query result: cursor count = " + cursor.getCount());
							int count = 0;
							while (cursor.moveToNext()) {
								count++;
								// Cancellation is checked only on every 50th row; when it is set
								// the method returns at once, and the rows already handed to the
								// listener stay with the caller as a partial result.
								if (count % 50 == 0) {
									if (cancelListener != null && cancelListener.checkCancel()) {
										return;
									}
								}
								final String tagId = cursor.getString(0);
								final int tagType = cursor.getInt(1);
								final String tagName = cursor.getString(2);
								final TAG_TYPE type;
								type = TAG_TYPE.USER;//all tag is user tag , not service tag
								listener.onResult(tagId, type, tagName);
							}
						}
					} catch (Exception e) {
						LOG.W(TAG, "[doQueryTagTypeTable] exception while querying DB");
						e.printStackTrace();
					} finally {
						MMPUtils.close(cursor);
						cursor = null;
					}
				}
			}
		}
	}
	
	/**
	 * Joins the array for logging and skips null or empty entries. {"a", "", "b"} gives "{a, b}",
	 * a null array gives "null", and an array with no non-empty entries gives null.
	 */
	private static String printStringArray(final String[] sArray) {
		String ret = null;
		if (sArray == null) {
			ret = "null";
		} else {
			for (final String s : sArray) {
				if (!TextUtils.isEmpty(s)) {
					if (ret == null) {
						ret = "{" + s;
					} else {
						ret += ", " + s;
					}
				}
			}
			if (!TextUtils.isEmpty(ret)) {
				ret += "}";
			}
		}
		return ret;
	}

	/**
	 * Appends to out_local_id the media ids tagged with any of the struct's local tag_ids.
	 * out_cloud_id is never filled here; it only shows up in the size log.
	 */
	public static void queryMediaIdByTag(final Context context, final ArrayList<String> out_local_id, final ArrayList<String> out_cloud_id, final TagStruct tag) {		
		if (tag == null) {
			LOG.W(TAG, "[queryMediaIdByTag] input TagStruct = null");
		} else {
			LOG.I(TAG, "[queryMediaIdByTag] input TAG name = " + tag.getName());
			
			// load local result
			final String[] tagIdArray = tag.getLocalIds();
			if (LOG.isDebug()) {
				LOG.D(TAG, "[queryMediaIdByTag] local: tagIdArray = " + printStringArray(tagIdArray));
			}
			// getLocalIds returns null when the struct has no ids, and in that case no query runs
			// and the output list is left as it was.
			if (out_local_id == null || tagIdArray == null) {
				LOG.I(TAG, "[queryMediaIdByTag] out_local_id = null or tagIdArray = null, skip load local content");
			} else {
				doQueryTagIdTable(context, 1, tagIdArray, out_local_id);
			}
			
			// print final log
			LOG.I(TAG, "[queryMediaIdByTag] local media size = " + (out_local_id != null ? (Integer)out_local_id.size() : "0"));
			LOG.I(TAG, "[queryMediaIdByTag] cloud media size = " + (out_cloud_id != null ? (Integer)out_cloud_id.size() : "0"));
		}
	}
	
	/**
	 * Queries the tag content table for rows whose tag_id is in tagIdArray and appends each mp_id,
	 * as a decimal string, to out_mediaIdList without clearing it first. A media item that carries
	 * two of the ids is added twice.
	 */
	private static void doQueryTagIdTable(final Context context, final int db_source, final String[] tagIdArray, final ArrayList<String> out_mediaIdList) {
		if (tagIdArray == null) {
			LOG.W(TAG, "[doQueryTagIdTable] input tagIdArray = null");
		} else if (out_mediaIdList == null) {
			LOG.W(TAG, "[doQueryTagIdTable] out_mediaIdList = null");
		} else {
			// get target uri
			Uri uri = null;
			if (db_source == 1) {
				uri = MediaCollectionProvider.CloudTagContent.getContentUri();
			}
			
			// get projection
			String[] projection = null;
			if (db_source == 1) {
				projection = new String[] {
					"mp_id"
				};
			}
			
			// get where
			String where = null;
			String[] args = null;
			if (db_source == 1) {
				String columnName = "tag_id";
				ArrayList<String> argList = new ArrayList<String>();
				// Each non-null id adds one placeholder and one arg, which keeps the two aligned.
				// For {"3", null, "8"} this gives "tag_id in (?,?)" with args {"3", "8"}.
				for (final String tagId : tagIdArray) {
					if (tagId != null) {
						argList.add(tagId);
						if (where == null) {
							where = columnName + " in (?";
						} else {
							where += ",?";
						}
					}
				}
				if (where != null) {
					where += ")";
				}
				if (argList != null && argList.size() > 0) {
					args = argList.toArray(new String[argList.size()]);
				} else {
					args = null;
				}
			}
			LOG.V(TAG, "[doQueryTagIdTable] uri = " + uri);
			LOG.V(TAG, "[doQueryTagIdTable] where = " + where);
			LOG.V(TAG, "[doQueryTagIdTable] args = " + printStringArray(args));
			
			// query and retrieve results
			int count = 0;
			if (uri != null) {
				Cursor cursor = null;
				try {
					cursor = context.getContentResolver().query(uri, projection, where, args, null);
					if (cursor != null) {
						count = cursor.getCount();
						while (cursor.moveToNext()) {
							if (db_source == 1) {
								final long mediaId = cursor.getLong(0);
								// The mp_id is read as a long and turned back into a string, so
								// matching it later against String.valueOf(Long) gives identical
								// text.
								out_mediaIdList.add(Long.toString(mediaId));
							}
						}
					}
				} catch (Exception e) {
					LOG.W(TAG, "[doQueryTagIdTable] exception = " + e.getMessage());
					e.printStackTrace();
				} finally {
					MMPUtils.close(cursor);
					cursor = null;
				}
			}
			
			LOG.D(TAG, "[doQueryTagIdTable] query = " + count);
		}
	}
	
	/**
	 * Returns the bitwise OR of the converted source_type of every row in the Tags table of
	 * PhotoPlatformContract that has this tag name and a source_type other than 9. It returns 0
	 * when there are no rows or the query fails.
	 */
	public static int querySourceTypeByCollectionID(final Context context, final String tag_name) {	
		int nSourceType = 0;
		
		Uri uri = PhotoPlatformContract.Tags.CONTENT_URI;
		String[] projection = new String[] {
				"source_type"
		};
		String where = "(tag_name = ? AND source_type != ?)";
		String[] args = new String[] {tag_name, String.valueOf(9)};

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, projection, where, args, null);
			if (cursor != null) {
				
				while (cursor.moveToNext()) {
					int source_type = cursor.getInt(0);
					// The values are ORed, not summed. Rows with source_type 3 and 4 convert to 2
					// and 1, giving 3, and a repeated type adds nothing.
					nSourceType = nSourceType | convertCloudTagSourceTypeFromPPToMM(source_type);
				}
			}
		} catch (Exception e) {
			LOG.W(TAG, "[querySourceTypeByCollectionID] exception = " + e.getMessage());
			e.printStackTrace();
		} finally {
			MMPUtils.close(cursor);
		}
		
		return nSourceType;
		
	}
	/**
	 * Returns the tag_ids linked to the media item's id in the content table, skipping null ids.
	 * The list is never null but may be empty. mediaObj must be non-null, since its id is read
	 * directly.
	 */
	private static ArrayList<String> queryCloudTagIDByMediaObject(final Context context, final int db_source, MediaObject mediaObj, final Bundle extras) {
	    ArrayList<String> tagIDList = new ArrayList<String>();
	    
	    Uri uri=null;
		String[] projection=null;
		String[] args=null;
		String where = null;
		if (db_source == 1) {
			uri = MediaCollectionProvider.CloudTagContent.getContentUri();
			projection = new String[] {
					"tag_id"
			};
			
			String columnName = "mp_id";
			args = new String[1];
            args[0] = String.valueOf(mediaObj.getId());
			where = columnName + " = ?";
		}
		// query and retrieve results
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, projection, where, args, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String tagID=cursor.getString(0);
					if(tagID!=null){
					   tagIDList.add(cursor.getString(0));
					}
					LOG.W(TAG, "[getCloudTagIDByMediaObject] tagID = " + tagID);
				}
			}
		} catch (Exception e) {
			LOG.W(TAG, "[getCloudTagIDByMediaObject] exception = " + e.getMessage());
			e.printStackTrace();
		} finally {
			MMPUtils.close(cursor);
		}
        
	    
	    return tagIDList;
	}
	
	/**
	 * Maps 3 to 2 and 4 to 1 and passes every other value through unchanged.
	 */
	private static int convertCloudTagSourceTypeFromPPToMM(int sourceType) {
		if (sourceType == 3) {
			sourceType = 2;
		} else if (sourceType == 4) {
			sourceType = 1;
		}
		return sourceType;
	}
	
	/**
	 * Looks up the name and source_type of each tag id and appends CloudTagCollectionInfo entries
	 * to cloudTagInfoList.
	 */
	private static void queryCloudTagInfoListByTagID(final Context context, final int db_source, ArrayList<String> tagIDList, List<CloudTagCollectionInfo> cloudTagInfoList, 
			final Bundle extras) {
		
	    Uri uri = null;
		String[] projection = null;
		String columnName = null;
		if (db_source == 1) {
			uri = MediaCollectionProvider.CloudTagInfo.getContentUri();
			
			projection = new String[] {
					"tag_name", "source_type"
			};
			columnName = "tag_id";
		}
		
		String where = null;
		// The clause adds a placeholder only for non-null ids, but args uses the whole list, so
		// tagIDList must contain no nulls. The caller's list from queryCloudTagIDByMediaObject
		// meets this rule.
		for (final String tagId : tagIDList) {
			if (tagId != null) {
				if (where == null) {
					where = columnName + " in (?";
				} else {
					where += ", ?";
				}
			}
		}
		
		if (where != null) {
			where += ")";
		}
		
		final String[] args;
		if (tagIDList != null && tagIDList.size() > 0) {
			args = tagIDList.toArray(new String[tagIDList.size()]);
		} else {
			args = null;
		}
		
		// The map is filled only when db_source is not 1. It merges rows that share a name into
		// one entry.
		final ConcurrentHashMap<String, Integer> cloudServiceTagMap = new ConcurrentHashMap<String, Integer>();
		
		
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, projection, where, args, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String tag_name = cursor.getString(0);
					int source_type = cursor.getInt(1);
					if (db_source == 1) {
						// For db_source 1 each row becomes its own entry with the fixed value 4
						// and the row's source_type is ignored, so two rows with the same name
						// give two entries.
						cloudTagInfoList.add(new CloudTagCollectionInfo(tag_name, 4));
						
					} else {
						// When merging, a name already seen is ORed with the new converted type.
						// Types 3 and then 4 for "X" end as one entry ("X", 3).
						if (cloudServiceTagMap.containsKey(tag_name)) {
							int sourceType = cloudServiceTagMap.get(tag_name) | convertCloudTagSourceTypeFromPPToMM(source_type);
							cloudServiceTagMap.replace(tag_name, sourceType);
						} else {
							cloudServiceTagMap.putIfAbsent(tag_name, convertCloudTagSourceTypeFromPPToMM(source_type));
						}
					}
				}
			}
		} catch (Exception e) {
			LOG.W(TAG, "[generateCloudTagInfoListByTagID] exception = " + e.getMessage());
			e.printStackTrace();
		} finally {
			MMPUtils.close(cursor);
		}
		
		if (!cloudServiceTagMap.isEmpty()) {
			for (String key : cloudServiceTagMap.keySet()) {
				cloudTagInfoList.add(new CloudTagCollectionInfo(key, cloudServiceTagMap.get(key)));
			}
		}
		
	}
	
	private static void queryCloudTagsByMediaObject(final Context context, MediaObject mediaObj, final int db_source, List<CloudTagCollectionInfo> out_tag_list, final Bundle extras) {
		ArrayList<String> tagIDList= queryCloudTagIDByMediaObject(context, db_source, mediaObj, extras);
		
		LOG.W(TAG, "[queryTagsByMediaObject] tagIDList.size() = " + tagIDList.size());
		// Without any tag ids the second query is skipped, which also keeps it from running with
		// an empty IN list.
		if(tagIDList.size() != 0)
		   queryCloudTagInfoListByTagID(context, db_source, tagIDList, out_tag_list, extras);
	}
	
	/**
	 * Only media whose service type is 1 are looked up, and for any other type out_tag_list is
	 * left untouched.
	 */
	public static void doQueryCloudTagsByMediaObject(final Context context, MediaObject mediaObj,  List<CloudTagCollectionInfo> out_tag_list, final Bundle extras) {
		if (mediaObj.getServiceType() == 1) {
			queryCloudTagsByMediaObject(context, mediaObj, 1, out_tag_list, extras);			
		} 		
	}
	
	/**
	 * Builds the source_type clause for the filter. With db_source 1 and a filter of 0 or 2 it
	 * gives "(source_type IN (?))" and appends "9" to the args. Any other filter, or any other
	 * db_source, gives null.
	 */
	private static String genCloudTagTypeWhere(final Context context, final int tagFilter, final int db_source, final ArrayList<String> out_argsArray) {
		String tagTypeWhere = null;
		if (db_source == 1) {
			final String COLUMN_NAME_TAG_TYPE = "source_type";
			
			boolean loadUser = true;
			boolean loadFB = false;
			boolean loadFlickr = false;
			
			// check filter
			LOG.D(TAG, "[genCloudTagTypeWhere] tagFilter = " + tagFilter);
			// Every filter except 0 and 2 switches off the only source type that can be loaded,
			// which leaves the clause empty.
			if (tagFilter != 2 && tagFilter != 0) { 
				loadUser = false;
			}
			
			LOG.D(TAG, "[genCloudTagTypeWhere] load (User, FB, Flickr) = (" + loadUser+ "," + loadFB + ", " + loadFlickr + ")");
			
			// gen where clause
			final ArrayList<String> typeValueArray = new ArrayList<String>();
			if (loadUser) {
				typeValueArray.add(Integer.toString(9));
			}
			
			for (final String typeValue : typeValueArray) {
				if (!TextUtils.isEmpty(typeValue)) {
					// With an args list the values are bound through placeholders. Without one
					// they are written into the SQL directly, giving "(source_type IN (9))".
					if (out_argsArray != null) {
						if (TextUtils.isEmpty(tagTypeWhere)) {
							tagTypeWhere = "(" + COLUMN_NAME_TAG_TYPE + " IN (?";
						} else {
							tagTypeWhere += ",?";
						}
						out_argsArray.add(typeValue);
					} else {
						if (TextUtils.isEmpty(tagTypeWhere)) {
							tagTypeWhere = "(" + COLUMN_NAME_TAG_TYPE + " IN (" + typeValue;
						} else {
							tagTypeWhere += "," + typeValue;
						}
					}
				}
			}
			
			if (!TextUtils.isEmpty(tagTypeWhere)) {
				tagTypeWhere += "))";
			}
		} else {
			LOG.W(TAG, "[genCloudTagTypeWhere], input db_source is illegal: " + db_source);
			tagTypeWhere = null;
		}
		
		return tagTypeWhere;
	}
	
	/**
	 * Builds the tag_name clause. For {"A", "", "B"} with an args list it gives "(tag_name IN
	 * (?,?))" and appends A and B; without a list it gives "(tag_name IN ('A','B'))". It returns
	 * null when the array is null or empty or every name is empty.
	 */
	private static String genCloudTagNameWhere(final String[] specificTagNames, final int db_source, final ArrayList<String> out_argsArray) {
		String tagNameWhere = null;
		if (specificTagNames != null && specificTagNames.length > 0) {
			final String DB_COLUMN_TAG_NAME = "tag_name";
			if (!TextUtils.isEmpty(DB_COLUMN_TAG_NAME)) {
				for (final String tagName : specificTagNames) {
					if (!TextUtils.isEmpty(tagName)) {
						if (out_argsArray != null) {
							if (TextUtils.isEmpty(tagNameWhere)) {
								tagNameWhere = "(" + DB_COLUMN_TAG_NAME + " IN (?";
							} else {
								tagNameWhere += ",?";
							}
							out_argsArray.add(tagName);
						} else {
							if (TextUtils.isEmpty(tagNameWhere)) {
								tagNameWhere = "(" + DB_COLUMN_TAG_NAME + " IN ('" + tagName;
							} else {
								tagNameWhere += "','" + tagName;
							}
						}
					}
				}
				if (!TextUtils.isEmpty(tagNameWhere)) {
					if (out_argsArray != null) {
						tagNameWhere += "))";
					} else {
						tagNameWhere += "'))";
					}
				}
			} else {
				LOG.W(TAG, "[genCloudTagNameWhere], can't get DB_COLUMN_TAG_NAME, check is db_source correct");
			}
		}
		LOG.D(TAG, "[genCloudTagNameWhere], return :" + tagNameWhere);
		return tagNameWhere;
	}
		
	/**
	 * Called once per matching row of the tag info table.
	 */
	private interface QueryTagsListener {
		void onResult(final String tagId, final TAG_TYPE type, final String name);
	}
	
	/**
	 * Holds one tag's name, its type and the set of tag_ids that share this name and type.
	 * Duplicate ids collapse, and the set is created lazily on the first add.
	 */
	static class TagStruct {
		private static final String TAG = TagStruct.class.getSimpleName();
		
		private TAG_TYPE mTagType;
		private String mTagName = null;
		private HashSet<String> mLocalIds;
		
		/**
		 * Sorts by name, ignoring case, with null names placed first; two null names compare as
		 * equal.
		 */
		public static Comparator<TagStruct> COMPARATOR_BY_NAME_ASC = new Comparator<CloudTagUtils.TagStruct>() {
			
			@Override
			public int compare(TagStruct lhs, TagStruct rhs) {
				final String lname = lhs.getName();
				final String rname = rhs.getName();
				final int ret;
				ret = (lname == null && rname == null) ? 0
						: (lname == null) ? -1
						: (rname == null) ? 1
						: lname.compareToIgnoreCase(rname);
				return ret;
			}
		};
		
		public TagStruct(final TAG_TYPE tagType, final String tagName) {
			LOG.I(TAG, "[constructor], tagType = " + tagType + ", tagName = " + tagName);
			mTagType = tagType;
			mTagName = tagName;
		}
		
		public String getName() {
			return mTagName;
		}
		
		public TAG_TYPE getType() {
			return mTagType;
		}
		
		public void addLocalTagId(final String tagId) {
			if (mLocalIds == null) {
				mLocalIds = new HashSet<String>();
			}
			mLocalIds.add(tagId);
		}
		
		/**
		 * Returns null rather than an empty array when there are no ids, and callers test for that
		 * null. The order of the array follows the HashSet.
		 */
		public String[] getLocalIds() {
			return (mLocalIds != null && mLocalIds.size() > 0) ? mLocalIds.toArray(new String[mLocalIds.size()]) : null;
		}
		
		public int getTotalIdCount() {
			int ret = 0;
			if (mLocalIds != null) {
				ret += mLocalIds.size();
			}
			return ret;
		}
	}
	
	/**
	 * The tag queries in this class only ever produce USER.
	 */
	public static enum TAG_TYPE {
		USER, SERVICE
	}
	
	public static enum TAG_CATEGORY {
		DEFAULT, PEOPLE, LOCATION
	}
	
	/**
	 * Adds the given media ids to the tag named tagName, creating the tag if needed, and returns
	 * the number of content rows inserted. The set drops repeated ids, and media must be non-null.
	 */
	public static int addTag_local_content(final Context context, final long[] media, final String tagName, final Bundle extra) {
		int ret = 0;
		
		// load local result
		final HashSet<Long> localResultSet = new HashSet<Long>();
		for (long id : media) {
			localResultSet.add(id);
		}
		ret += addTag_local_content_internal(context, localResultSet, tagName, extra);
		
		LOG.D(TAG, "addTag_local_content ret : " + ret);
		return ret;
	}
	
	/**
	 * Returns 0 without writing anything when the context is null, the set is empty, the name is
	 * empty or no tag_id could be found or created. Otherwise it returns the insert count.
	 */
	public static int addTag_local_content_internal(final Context context, final HashSet<Long> mediaSet, final String tagName, final Bundle extra) {
		int ret = 0;
		
		if (context == null) {
			LOG.W(TAG, "[addTag_local_content] input context is null;");
		} else if (mediaSet == null || mediaSet.size() <= 0) {
			LOG.W(TAG, "[addTag_local_content] input media array is empty");
		} else {
			LOG.I(TAG, "[addTag_local_content] target TAG name = " + tagName);
			if (!TextUtils.isEmpty(tagName)) {
				String tagId = checkAndInserTagInfo_local(context, tagName);
				if (!TextUtils.isEmpty(tagId)) {
					ret = insertMediaToTagContentTable_local(context, mediaSet, tagId);
				} else {
					LOG.W(TAG, "[addTag_local_content] this tag is not in database and insert failed");
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Inserts one (mp_id, tag_id) row for each media id not yet linked to the tag and returns the
	 * count that bulkInsert reports.
	 */
	private static int insertMediaToTagContentTable_local(final Context context, final HashSet<Long> mediaSet, final String tagId) {
		LOG.I(TAG, "[insertMediaToTagContentTable_local] tagId = " + tagId);
		int ret = 0;
		
		if (!TextUtils.isEmpty(tagId)) {
			// get existing data entries in tag_content table, to avoid put duplicatd entries
			final HashSet<Long> existedMpId = new HashSet<Long>();
			final String where = "tag_id=?";
			final String[] args = new String[]{ tagId };
			final String[] proj = new String[]{ "mp_id" };
			
			Cursor cursor = null;
			// This query has no catch block, so a provider exception here propagates to the caller
			// instead of being logged.
			try {
				cursor = context.getContentResolver().query(MediaCollectionProvider.CloudTagContent.getContentUri(), proj, where, args, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						long mpId = cursor.getLong(0);
						if (mpId > 0) {
							existedMpId.add(mpId);
						}
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
			
			// build content values
			final ArrayList<ContentValues> cvList = new ArrayList<ContentValues>();
			for (Long mpId : mediaSet) {
				// Non-positive ids are skipped along with ids already present. For the set {5, 7,
				// 0} with 5 already linked, only 7 is inserted.
				if (mpId > 0 && !existedMpId.contains(mpId)) {
					ContentValues cv = new ContentValues();
					cv.put("mp_id", mpId);
					cv.put("tag_id", tagId);
					cvList.add(cv);
				}
			}

			// insert to db
			if (cvList.size() > 0) {
				ret = context.getContentResolver().bulkInsert(MediaCollectionProvider.CloudTagContent.getContentUri(), 
						cvList.toArray(new ContentValues[cvList.size()]));
			}
		}
		
		// final log
		LOG.D(TAG, "[insertMediaToTagContentTable_local] input media size = " + mediaSet.size());
		LOG.D(TAG, "[insertMediaToTagContentTable_local] success count = " + ret);
		
		return ret;
	}
	
	/**
	 * Returns the tag_id of the first row with source_type 9 and this name, or a newly inserted id
	 * when there is no such row. It returns null when the insert fails.
	 */
	private static String checkAndInserTagInfo_local(final Context context, final String tagName) {
		LOG.I(TAG, "[checkAndInserTagInfo_local] tagName = " + tagName);
		String tagId = null;// in loading tag id / insert new tag to database
		
		final String where = "(source_type=9 AND tag_name=?)";
		final String[] args = new String[] { tagName };
		final Uri uri = MediaCollectionProvider.CloudTagInfo.getContentUri();
		final String[] projection = new String[] { "tag_id" };
		
		if (uri == null || TextUtils.isEmpty(where)) {
			LOG.W(TAG, "[checkAndInserTagInfo_local] uri or where is null");
		} else {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, projection, where, args, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						String tempId = cursor.getString(0);
						// The first non-empty id wins, and any further rows with the same name are
						// ignored.
						if (!TextUtils.isEmpty(tempId)) {
							tagId = tempId;
							break;
						}
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
			LOG.D(TAG, "[checkAndInserTagInfo_local] get tag id from database = " + tagId);
			
			// A new row is inserted only when the lookup found nothing, so calling this twice with
			// the same name reuses the first id.
			if (TextUtils.isEmpty(tagId)) {
				tagId = insertTagToDB_local(context, tagName);
			}
		}
		
		LOG.I(TAG, "[checkAndInserTagInfo_local] get tag id = " + tagId);
		return tagId;
	}
	
	/**
	 * Creates a new tag_id and inserts a row with source_type 9 and the given name. It returns
	 * null when no id could be generated or the provider returned a null uri.
	 */
	private static String insertTagToDB_local(final Context context, final String tagName) {
		LOG.I(TAG, "[insertTagToDB] tagName = " + tagName);
		String tagId = genTagId_Local(context);

		if (!TextUtils.isEmpty(tagId)) {
			ContentValues cv = new ContentValues();
			cv.put("tag_id", tagId);
			cv.put("source_type", 9);
			cv.put("tag_name", tagName);
			
			Uri retUri = context.getContentResolver().insert(MediaCollectionProvider.CloudTagInfo.getContentUri(), cv);
			if (retUri == null) {
				LOG.W(TAG, "[insertTagToDB_local] insert to DB return null uri");
				tagId = null;
			}
		} else {
			LOG.W(TAG, "[insertTagToDB_local] gen tag id failed");
		}
		
		LOG.I(TAG, "[insertTagToDB_local] insert to db, new tag id = " + tagId);
		return tagId;
	}
	
	/**
	 * Reads every existing tag_id and then derives a new id from the current time that is not
	 * among them.
	 */
	private static String genTagId_Local(final Context context) {
		long startTime = System.currentTimeMillis();
		
		// query existing ids in DB
		final HashSet<String> existedId = new HashSet<String>();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(MediaCollectionProvider.CloudTagInfo.getContentUri(), 
					new String[]{ "tag_id" }, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String id = cursor.getString(0);
					if (!TextUtils.isEmpty(id)) {
						existedId.add(id);
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		
		// gen new id, stepping the time seed until the id is unused
		String newId = null;
		long time = System.currentTimeMillis();
		do {
			// Long.hashCode folds the high and low 32 bits together, so the id is a decimal int
			// string and can be negative. When it collides, the seed moves forward 100 ms and the
			// hash is tried again until an unused value turns up.
			String tempId = Integer.toString(((Long)time).hashCode());
			if (!TextUtils.isEmpty(tempId) && !existedId.contains(tempId)) {
				newId = tempId;
				break;
			}
			time += 100;
		} while (true);
		
		LOG.D(TAG, "[genTagId_Local] newId = " + newId + ", cost :" + (System.currentTimeMillis() - startTime)) ;
		return newId;
	}
	
	/**
	 * Removes the given media from the tag named tagName and returns the number of content rows
	 * deleted.
	 */
	public static int removeFromCollection_local (Context context,long[] media,String tagName,Bundle extra){
		  int ret = 0;
	        HashSet<Long> localResultSet = new HashSet<Long>();
	        // A null or empty media array becomes an empty set, which the internal method treats
	        // as removing every media item from the tag.
	        for (long id : media != null ? media : new long[0]){
	        	localResultSet.add(id);
	        }
	        ret+=removeFromCollection_local_internal(context,localResultSet,tagName,extra);
	        LOG.D(TAG, "removeFromCollection_local ret : "+ret);
	        return ret;
	}

    /**
     * Deletes content rows that link the tag to the given media, or to all media when the set is
     * null or empty, then drops the tag info row if no content is left. It returns the sum of the
     * deleted row counts.
     */
    public static int removeFromCollection_local_internal (final Context context, final HashSet<Long> mediaSet, final String tagName, final Bundle extra) {
        final boolean removeAll;
        if(mediaSet != null && mediaSet.size()>0)
            removeAll = false;
        else
            removeAll = true;
        int ret = 0;

        //----- get the tagId by tagName -----//
        final HashSet<String> tagIdSet = new HashSet<String>();
        if(!TextUtils.isEmpty(tagName)){
            String where = "source_type=? AND tag_name=?";
            String[] args = new String[]{Integer.toString(9), tagName};
            String[] proj = new String[] { "tag_id" };
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(MediaCollectionProvider.CloudTagInfo.getContentUri(), proj, where, args, null);
                // Only the first matching tag row is used, so at most one tag_id ends up in the
                // set.
                if (cursor != null && cursor.moveToNext()) {
                    String tagId = cursor.getString(0);
                    if (!TextUtils.isEmpty(tagId))
                        tagIdSet.add(tagId);
                }
            } finally {
                MMPUtils.close(cursor);
            }
        }
        //------------------------------------//

        ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();
        Iterator<String> iter = tagIdSet.iterator();
        while(iter != null && iter.hasNext()){
            String tagId = iter.next();
            if(TextUtils.isEmpty(tagId)) continue;

            ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(MediaCollectionProvider.CloudTagContent.getContentUri());
            // The tag_id is written into the SQL as a quoted literal instead of being bound, and
            // every delete for this tag is ANDed with it.
            final String tagIdWhere = "(tag_id='" + tagId + "')";
            if (removeAll) {//remove all by TagId
                builder.withSelection(tagIdWhere, null);
                opList.add(builder.build());
            } else {
                //select MediaId then delete
                String where = null;
                String[] args = null;
                final ArrayList<String> argList = new ArrayList<String>();
                int count = 0;
                // The media ids are split into delete operations of at most 100 placeholders. The
                // batch is flushed when count reaches 100 or 200, and the rest is flushed after
                // the loop, so 250 ids give operations of 100, 100 and 50.
                for(Long mmpd: mediaSet){
                    if(count%100==0 && where!=null){//split loop
                        where +="))";
                        where = MPSQLDescriptions.AND(tagIdWhere, where);
                        args = argList.toArray(new String[argList.size()]);

                        builder.withSelection(where, args);
                        opList.add(builder.build());

                        builder = ContentProviderOperation.newDelete(MediaCollectionProvider.CloudTagContent.getContentUri());
                        where = null; args = null;
                        argList.clear();
                    }
                    //--- for MediaId ---//
                    if(where == null){
                        where = "(mp_id IN (?";
                    } else {
                        where +=",?";
                    }
                    argList.add( Long.toString(mmpd) );//arg
                    //-------------------//

                    count++;
                }
                if(where!=null){
                    where +="))";
                    where = MPSQLDescriptions.AND(tagIdWhere, where);
                    args = argList.toArray(new String[argList.size()]);

                    builder.withSelection(where, args);
                    opList.add(builder.build());
                }
            }

        }
        // update db
        if(opList.size() > 0) {
            try {
                // All deletes go in one batch to the "mediamanager" authority, and the result
                // counts are summed into the return value. A failed batch is only printed, and the
                // return value then stays 0.
                ContentProviderResult[] result = context.getContentResolver().applyBatch("mediamanager", opList);
                if(result != null){
                    for(int i = 0 ; i <result.length ; i++){
                        ret += (result[i] != null) ? result[i].count : 0;
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs even when the delete failed or there was nothing to delete, so an info row that was
        // already empty is cleaned up too.
        deleteTagInfoIfNoTagContent(context, tagIdSet);

        return ret;
    }

    //To prevent the CloudTagInfo table having the redundant empty data
    private static void deleteTagInfoIfNoTagContent(Context context, HashSet<String> tagIdSet){
        // Collects the tag_ids that have no rows left in the content table. A null cursor counts
        // as unknown, and that tag is kept.
        HashSet<String> beDeletedTagInfoIDSet = new HashSet<String>();
        ContentResolver resolver = context.getContentResolver();

        String[] projection = new String[]{"tag_id"};

        Iterator<String> tagIdIterator = tagIdSet.iterator();
        while(tagIdIterator.hasNext()){
            String tagId = tagIdIterator.next();

            //Get the rows of specified tagId in the cloud_tag_content table
            String tagIdWhere = "(tag_id='" + tagId + "')";
            Cursor cursor = null;
            try{
                cursor = resolver.query(MediaCollectionProvider.CloudTagContent.getContentUri(), projection, tagIdWhere, null, null);
                if(cursor!=null && cursor.getCount() == 0) {
                    beDeletedTagInfoIDSet.add(tagId);
                    LOG.D(TAG, "In cloud_tag_coutent table, delete the row with the tagId : " + tagId);
                }
            }finally{
                MMPUtils.close(cursor);
            }
        }

        //If tagId has no data in cloud_tag_content table, delete the data of tagId in cloud_tag_info table.
        if (beDeletedTagInfoIDSet.size() > 0) {
            ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();
            Iterator<String> deleteIterator = beDeletedTagInfoIDSet.iterator();
            while (deleteIterator.hasNext()) {
                String removeTagId = deleteIterator.next();
                ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(MediaCollectionProvider.CloudTagInfo.getContentUri());
                final String tagIdWhere = "(tag_id='" + removeTagId + "')";
                builder.withSelection(tagIdWhere, null);
                opList.add(builder.build());
            }

            // update DB
            if (opList.size() > 0) {
                try {
                    // Every info row is deleted in a single batch, and a failure is only printed.
                    resolver.applyBatch("mediamanager", opList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Moves the given media from tag srcName to tag tagName and returns true only when at least
     * one row was added under tagName. It returns false at once when either name is null or the
     * two are equal.
     */
    public static boolean updateTagByMediaObjects(final Context context,final MediaObject[] list,final String srcName, final String tagName){ 
        int retSize = 0;
        if(srcName != null && tagName != null && !(srcName.equals(tagName))){
            HashSet<String> beUpdatedDocs = new HashSet<String>();
            HashSet<Long> beUpdatedmmpIds = new HashSet<Long>();
            for (MediaObject mo : list){
                // Only media with service type 1 are moved. beUpdatedDocs is never filled here and
                // stays empty.
                if (mo.getServiceType() == 1){
                    beUpdatedmmpIds.add(mo.getId());
                }
            }
            LOG.D(TAG, "Before load dup, beUpdatedmmpIds SIZE : " + beUpdatedmmpIds.size());
            LOG.D(TAG, "Before load dup, beUpdatedDocs SIZE : " + beUpdatedDocs.size());
            // Narrows the ids to media that really carry srcName; if srcName is not found as a
            // tag, the set is left unchanged.
            excludeNoTagName(context, srcName, beUpdatedmmpIds, beUpdatedDocs);
            LOG.D(TAG, "After excludeNoTagName, beUpdatedmmpIds SIZE : " + beUpdatedmmpIds.size());
            if(beUpdatedmmpIds.size() != 0) {
               // The removal runs before the add, and its count is ignored. The return value
               // reflects only the rows added under tagName.
               removeFromCollection_local_internal(context,beUpdatedmmpIds,srcName, null);
               retSize += addTag_local_content_internal(context, beUpdatedmmpIds, tagName, null);
            }
        }
        LOG.D(TAG, "updateTagByMediaObjects retSize: " + retSize);
        return (retSize > 0) ? true : false;
    }
    
    /**
     * Removes from both sets every id that is not tagged with tagName. When the tag cannot be
     * loaded, both sets are returned unchanged.
     */
    private static void excludeNoTagName(final Context context, final String tagName, final HashSet<Long> beUpdatedmmpIds, final HashSet<String> beUpdatedDocs){
    	 TagStruct  tagStruct = null;
         if (beUpdatedmmpIds.size() != 0 || beUpdatedDocs.size() != 0) {
        	// Filter 2 limits the lookup to the user source type, the same one the add and remove
        	// methods write.
        	tagStruct = loadSpecificTag(context,TAG_TYPE.USER, tagName, 2);       	
         }
    
         if(tagStruct == null || !tagStruct.getName().equals(tagName)){
             LOG.W(TAG, "excludeNoTagName, tagStruct is null or name is different");
        	 return;
         }
         
         ArrayList<String> mpIds = new ArrayList<String>();
         ArrayList<String> cloudDocIds = new ArrayList<String>();
        
        // Only the local list is filled; cloudDocIds stays empty, so any doc ids would all be
        // removed in the second loop.
        queryMediaIdByTag(context, mpIds, cloudDocIds, tagStruct);
        HashSet<String> sameTagNameMpIdsSet = new HashSet<String>(mpIds);
        HashSet<String> sameTagNameCloudIdsSet = new HashSet<String>(cloudDocIds);
        
        if (beUpdatedmmpIds.size() != 0) {
            for (Iterator<Long> iterator = beUpdatedmmpIds.iterator();iterator.hasNext();) {
                Long mpId = iterator.next();
                // The Long id is compared as String.valueOf text, which matches the decimal
                // strings that doQueryTagIdTable produces.
                if (!sameTagNameMpIdsSet.contains(String.valueOf(mpId))) {               	
                   LOG.D(TAG, String.format("excludeNoTagName, mpid:%s didn't have the tagName:%s", String.valueOf(mpId), tagName));
                   iterator.remove();
                   continue;
                }
                LOG.D(TAG, String.format("excludeNoTagName, mpid:%s tagName:%s", String.valueOf(mpId), tagName));
            }
        }

        if (beUpdatedDocs.size() != 0){
        	for (Iterator<String> iterator = beUpdatedDocs.iterator(); iterator.hasNext();) {
	            String docId = iterator.next();
	            if (!sameTagNameCloudIdsSet.contains(docId)) { 
	                 LOG.D(TAG, String.format("excludeNoTagName, docId:%s didn't have the tagName:%s", docId, tagName));
	                 iterator.remove();
	                 continue;
	            }
	            LOG.D(TAG, String.format("excludeNoTagName, docId:%s have the tagName:%s", docId, tagName));
        	}
        }
    }
}
