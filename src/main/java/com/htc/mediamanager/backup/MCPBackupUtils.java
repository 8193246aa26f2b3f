/*
 * Serializes three content-provider tables (media collection groups, the city cache and the place
 * cache) into small UTF-8 XML documents for backup, and parses those documents back into provider
 * writes on restore. Each table has a writer that walks a caller-supplied cursor and emits one
 * item element per row, and a restore method that first loads what is already on the device, then
 * reads the XML with a pull parser and applies the collected writes in one call after the whole
 * document is read. Group restore merges event ids into existing groups and lets a restored item
 * take only event ids no other group already holds. City and place restore insert only items whose
 * key, built by CityRecord or PlaceRecord, is not already present. Errors are logged and
 * swallowed: writers return null when serialization fails, and restore methods write nothing when
 * parsing fails.
 */
package com.htc.mediamanager.backup;

import android.app.backup.BackupDataInput;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.htc.mediamanager.LOG;
import com.htc.mediamanager.providers.location.CityCacheDbHelper;
import com.htc.mediamanager.providers.location.LocationBackupRestoreUtil;
import com.htc.mediamanager.providers.location.PlaceCacheDbHelper;
import com.htc.mediamanager.providers.mediacollection.MediaCollectionProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds no instance state; every member is static, and each call works only on its arguments and
 * the content providers.
 */
public class MCPBackupUtils {

	/**
	 * Content URI of the groups table, used for the initial query and for every insert and update
	 * built during group restore.
	 */
	public static final Uri URI_GRUOP = Uri.parse("content://mediamanager/groups");

	/**
	 * Emits an MCP element with one MCPITEM per cursor row, carrying group_id, subset, name and
	 * filter as attributes; null columns become "", and a null filter becomes "0" so restore can
	 * parse it as an integer. Iteration starts with moveToFirst, so the cursor's prior position
	 * does not matter, and the cursor is left past its last row and not closed, because the caller
	 * owns it. Returns null for a null cursor or when serialization throws before the string is
	 * built.
	 */
	public static byte[] toXML(Cursor cursor) {

		// Check if MCP Table is valid
		if (null == cursor) {
			LOG.E("MCPBackupUtils", "toXML invalid cursor. " + cursor);
			return null;
		}

		String xml = null;
		try {

			ByteArrayOutputStream outstr = new ByteArrayOutputStream();
			XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
			XmlSerializer serializer = xmlFactoryObject.newSerializer();
			serializer.setOutput(outstr, "UTF-8");
			serializer.startDocument("UTF-8", null);
			serializer.startTag("", "MCP");
			for (boolean hasNext = cursor.moveToFirst(); hasNext; hasNext = cursor.moveToNext()) {
				ContentValues contentValues = new ContentValues();
				// The row is copied so each column can be read by name through the provider's
				// column-name table rather than by cursor index.
				DatabaseUtils.cursorRowToContentValues(cursor, contentValues);

				serializer.startTag("", "MCPITEM");
				String strGroupId =
						contentValues.getAsString(MediaCollectionProvider.COLUMN_NAME_GROUPS[MediaCollectionProvider.COLUMN_INDEX_GROUPS.group_id.ordinal()]);
				String strSubset =
						contentValues.getAsString(MediaCollectionProvider.COLUMN_NAME_GROUPS[MediaCollectionProvider.COLUMN_INDEX_GROUPS.subset.ordinal()]);
				String strName =
						contentValues.getAsString(MediaCollectionProvider.COLUMN_NAME_GROUPS[MediaCollectionProvider.COLUMN_INDEX_GROUPS.name.ordinal()]);
				Integer iFilter =
						contentValues.getAsInteger(MediaCollectionProvider.COLUMN_NAME_GROUPS[MediaCollectionProvider.COLUMN_INDEX_GROUPS.filter.ordinal()]);

				String strFilter = null;
				if (null == iFilter) {
					strFilter = "0";
				} else {
					strFilter = iFilter.toString();
				}

				// Only the name is URL-encoded, e.g. "My Trip" becomes "My+Trip";
				// restoreMCPGroupTable reverses this with URLDecoder.
				if (null != strName && !strName.isEmpty()) {
					strName = URLEncoder.encode(strName, "UTF-8");
				}
				serializer.attribute("", MediaCollectionProvider.COLUMN_NAME_GROUPS[MediaCollectionProvider.COLUMN_INDEX_GROUPS.group_id.ordinal()],
						strGroupId == null ? "" : strGroupId);
				serializer.attribute("", MediaCollectionProvider.COLUMN_NAME_GROUPS[MediaCollectionProvider.COLUMN_INDEX_GROUPS.subset.ordinal()],
						strSubset == null ? "" : strSubset);
				serializer.attribute("", MediaCollectionProvider.COLUMN_NAME_GROUPS[MediaCollectionProvider.COLUMN_INDEX_GROUPS.name.ordinal()], strName == null ? ""
						: strName);
				serializer.attribute("", MediaCollectionProvider.COLUMN_NAME_GROUPS[MediaCollectionProvider.COLUMN_INDEX_GROUPS.filter.ordinal()],
						strFilter == null ? "" : strFilter);

				serializer.endTag("", "MCPITEM");
			}

			serializer.endTag("", "MCP");
			serializer.endDocument();
			serializer.flush();
			xml = outstr.toString();
			outstr.close();
			LOG.D("MCPBackupUtils", "xml = " + xml);

		} catch (Exception e) {
			LOG.E("MCPBackupUtils", "toXML exception occurs during gen XML");
			e.printStackTrace();
		}

		return xml == null ? null : xml.getBytes();
	}

	/**
	 * Turns each MCPITEM from toXML into an insert or update on the groups table. Existing groups
	 * and all their event ids are loaded first. Every operation is collected in operationList and
	 * applied by a single applyBatch after the whole document is read, so a parse error, a
	 * non-numeric filter or a bad URL escape aborts the restore with nothing written. A null
	 * context or null data is logged and ignored.
	 */
	@SuppressWarnings("resource")
	public static void restoreMCPGroupTable(Context ctx, byte[] mcpdata) {

		if (null == ctx || null == mcpdata) {

			LOG.E("MCPBackupUtils", "restoreMCPGroupTable context = " + ctx + ", mcp_data = " + mcpdata);
			return;
		}

		String strMCP = new String(mcpdata);
		LOG.D("MCPBackupUtils", "restoreMCPGroupTable strMCP = " + strMCP);

		// Load existing groups and the event ids they hold
		ArrayList<String> listExistEvents = new ArrayList<String>();
		// loadGroupInfo clears listExistEvents and fills it with the event ids of every current
		// group. The list then grows as restored items claim events, so a restored item can take
		// only event ids that no current group and no earlier item holds.
		HashMap<String, Group> allGroup = loadGroupInfo(ctx, listExistEvents);

		// loadGroupInfo returns null only for a null context, which was excluded above; the empty
		// map keeps later containsKey calls from dereferencing null.
		if (null == allGroup) {
			allGroup = new HashMap<String, Group>();
		}

		try {

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			StringReader sr = new StringReader(strMCP);
			parser.setInput(sr);
			final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

			// The loop advances with parser.next() at its end. Every continue inside the switch
			// must call next() itself first, or the same START_TAG would be handled again forever.
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {

				// These are declared inside the loop and reset for every event, so values never
				// carry over from one MCPITEM to the next.
				String strGroupId = null;
				String strSubset = null;
				String strName = null;
				String strFilter = null;
				ArrayList<String> listSubset = null;

				int event = parser.getEventType();

				switch (event) {
				case XmlPullParser.START_TAG:
					String current_tag = parser.getName();
					// Only MCPITEM start tags are handled; the MCP root, end tags and text only
					// advance the parser.
					if ("MCPITEM".equals(current_tag)) {
						strGroupId =
								parser.getAttributeValue("",
										MediaCollectionProvider.COLUMN_NAME_GROUPS[MediaCollectionProvider.COLUMN_INDEX_GROUPS.group_id.ordinal()]);
						strSubset =
								parser.getAttributeValue("",
										MediaCollectionProvider.COLUMN_NAME_GROUPS[MediaCollectionProvider.COLUMN_INDEX_GROUPS.subset.ordinal()]);
						// A missing or empty subset leaves listSubset null, which sends the item
						// down the no-subset path. extractSubsetList also drops repeats, e.g.
						// "7;9;7" gives [7, 9].
						if (strSubset != null && !strSubset.isEmpty()) {
							listSubset = extractSubsetList(strSubset);
						}
						strName =
								parser.getAttributeValue("",
										MediaCollectionProvider.COLUMN_NAME_GROUPS[MediaCollectionProvider.COLUMN_INDEX_GROUPS.name.ordinal()]);
						strFilter =
								parser.getAttributeValue("",
										MediaCollectionProvider.COLUMN_NAME_GROUPS[MediaCollectionProvider.COLUMN_INDEX_GROUPS.filter.ordinal()]);

						LOG.D("MCPBackupUtils", "strGroupId = " + strGroupId);
						LOG.D("MCPBackupUtils", "strSubset = " + strSubset);

						if (null != strName && !strName.isEmpty()) {
							strName = URLDecoder.decode(strName, "UTF-8");
						}
						LOG.D("MCPBackupUtils", "strName = " + strName);
						LOG.D("MCPBackupUtils", "strFilter = " + strFilter);

						// Only a missing attribute is rejected. toXML writes "" for a null id, and
						// that empty id passes this check.
						if (null == strGroupId) {
							LOG.W("MCPBackupUtils", "restoreMCPGroupTable invalid strGroupId");
							parser.next();
							continue;
						}
						// Check if there are same event exists in current
						// group table
						if (null != listSubset && null != listExistEvents) {

							// Drops event ids already held by any current group or claimed by an
							// earlier item, then claims what is left. Example: current group A
							// holds 1;2, backup A holds 2;3 and backup B holds 3;4. A keeps [3]
							// and the claimed list becomes 1, 2, 3, so B keeps only [4].
							boolean removed = listSubset.removeAll(listExistEvents);
							listExistEvents.addAll(listSubset);
							LOG.D("MCPBackupUtils", "remove events exists in other group " + removed);
						}
						// The subset column is added only on the paths below that still have a
						// non-empty list; group_id, name and filter are written as restored.
						ContentValues contentValues = new ContentValues();
						contentValues.put(MediaCollectionProvider.COLUMN_NAME_GROUPS[MediaCollectionProvider.COLUMN_INDEX_GROUPS.group_id.ordinal()], strGroupId);
						if (null != strName) {
							contentValues.put(MediaCollectionProvider.COLUMN_NAME_GROUPS[MediaCollectionProvider.COLUMN_INDEX_GROUPS.name.ordinal()], strName);
						}
						if (null != strFilter) {
							// Integer.valueOf throws on a non-numeric value such as "", and the
							// catch below then drops the whole batch.
							contentValues.put(MediaCollectionProvider.COLUMN_NAME_GROUPS[MediaCollectionProvider.COLUMN_INDEX_GROUPS.filter.ordinal()],
									Integer.valueOf(strFilter));
						}
						// When every event was already claimed, or the item had none, the group
						// row is still inserted, or its name and filter are updated, but its
						// subset column is not written.
						if (null == listSubset || listSubset.isEmpty()) {

							if (false == allGroup.containsKey(strGroupId)) {
								LOG.D("MCPBackupUtils", "restoreMCPGroupTable : no subsets, and no containKey");
								operationList.add(ContentProviderOperation.newInsert(URI_GRUOP).withValues(contentValues).build());
							} else {
								LOG.D("MCPBackupUtils", "restoreMCPGroupTable : no subsets. update other columns");
								// Selects the row by group_id through a bound argument, so the id
								// needs no quoting in the selection string.
								operationList.add(ContentProviderOperation
										.newUpdate(URI_GRUOP)
										.withSelection(
												MediaCollectionProvider.COLUMN_NAME_GROUPS[MediaCollectionProvider.COLUMN_INDEX_GROUPS.group_id.ordinal()] + " = ?",
												new String[] { strGroupId }).withValues(contentValues).build());
							}
							parser.next();
							continue;
						}
						if (allGroup.containsKey(strGroupId)) {

							Group exists = allGroup.get(strGroupId);
							if (null != exists) {
								// Appends the group's current ids that the restored list lacks, so
								// nothing already on the device is dropped. Continuing the
								// example, A's [3] becomes [3, 1, 2] and is written as "3;1;2".
								mergeEventList(listSubset, exists.mSubsetList);
							}

							// listSubset is non-empty here, so genSubsetString never returns the
							// "" of its empty case on this path.
							String strNewSubset = genSubsetString(listSubset);
							if (strNewSubset != null) {
								contentValues.put(MediaCollectionProvider.COLUMN_NAME_GROUPS[MediaCollectionProvider.COLUMN_INDEX_GROUPS.subset.ordinal()], strNewSubset);
							}
							operationList.add(ContentProviderOperation
									.newUpdate(URI_GRUOP)
									.withSelection(
											MediaCollectionProvider.COLUMN_NAME_GROUPS[MediaCollectionProvider.COLUMN_INDEX_GROUPS.group_id.ordinal()] + " = ?",
											new String[] { strGroupId }).withValues(contentValues).build());
							allGroup.remove(strGroupId);
						} else {
							// insert new group
							String strNewSubset = genSubsetString(listSubset);
							if (strNewSubset != null) {
								contentValues.put(MediaCollectionProvider.COLUMN_NAME_GROUPS[MediaCollectionProvider.COLUMN_INDEX_GROUPS.subset.ordinal()], strNewSubset);
							}
							operationList.add(ContentProviderOperation.newInsert(URI_GRUOP).withValues(contentValues).build());
						}
						// Records the written subset under this id, so a later MCPITEM with the
						// same group_id takes the update path and merges with it instead of
						// inserting a second row.
						allGroup.put(strGroupId, new Group(strGroupId, listSubset, strName, strFilter));
					}
					break;
				}
				parser.next();
			}
			// Applied under the "mediamanager" authority, the same authority URI_GRUOP names.
			ctx.getContentResolver().applyBatch("mediamanager", operationList);

		} catch (Exception e) {
			e.printStackTrace();
			LOG.E("MCPBackupUtils", "restoreMCPGroupTable error occurs during parsing xml");

		}
	}

	/**
	 * Appends to listTarget, in listId order, each id it lacks; listTarget's own entries keep
	 * their places at the front. Either list being null makes this a no-op. Example: target [3]
	 * and ids [1, 2, 3] give [3, 1, 2]. contains is a linear scan, so the cost grows with the
	 * product of the two sizes.
	 */
	private static void mergeEventList(ArrayList<String> listTarget, ArrayList<String> listId) {

		LOG.D("MCPBackupUtils", "mergeEventList listTarget = " + listTarget + ", listId = " + listId);
		if (null == listTarget || null == listId) {
			return;
		}
		for (String str : listId) {
			if (false == listTarget.contains(str)) {
				listTarget.add(str);
			}
		}
	}

	/**
	 * Joins ids with ';' in list order, the form extractSubsetList splits apart; e.g. [4, 8, 15]
	 * gives "4;8;15". A null or empty list returns "" rather than null.
	 */
	private static String genSubsetString(ArrayList<String> listId) {

		if (null == listId || 0 == listId.size()) {
			LOG.W("MCPBackupUtils", "genSubsetString invalid listId");
			return "";
		}
		String strRet = String.format("%s", listId.get(0));

		int nSize = listId.size();
		for (int i = 1; i < nSize; ++i) {
			strRet += ";";
			strRet += listId.get(i);
		}
		LOG.D("MCPBackupUtils", "genSubsetString " + strRet);
		return strRet;
	}

	/**
	 * Reads every row of the groups table into a map keyed by group_id. When listId is given, it
	 * is cleared and then receives every group's event ids, with repeats across groups kept.
	 * Returns null only for a null context. A failed query or a missing column is logged and the
	 * rows read so far are returned, and the cursor is closed in every case.
	 */
	private static HashMap<String, Group> loadGroupInfo(Context context, ArrayList<String> listId) {

		LOG.D("MCPBackupUtils", "loadGroupInfo+");
		if (null == context) {
			LOG.E("MCPBackupUtils", "loadGroupInfo invalid context");
			return null;
		}

		ContentResolver contentResolver = context.getContentResolver();
		Cursor cur = null;
		HashMap<String, Group> groupMap = new HashMap<String, Group>();
		if (null != listId) {
			listId.clear();
		}

		try {
			cur = contentResolver.query(URI_GRUOP, null, null, null, null);

			if (null != cur) {
				boolean hasNext = cur.moveToFirst();
				while (hasNext) {

					Group group = new Group();

					group.mGroupId =
							cur.getString(cur.getColumnIndex(MediaCollectionProvider.COLUMN_NAME_GROUPS[MediaCollectionProvider.COLUMN_INDEX_GROUPS.group_id.ordinal()]));
					group.mGroupName =
							cur.getString(cur.getColumnIndex(MediaCollectionProvider.COLUMN_NAME_GROUPS[MediaCollectionProvider.COLUMN_INDEX_GROUPS.name.ordinal()]));

					String strSubset =
							cur.getString(cur.getColumnIndex(MediaCollectionProvider.COLUMN_NAME_GROUPS[MediaCollectionProvider.COLUMN_INDEX_GROUPS.subset.ordinal()]));
					// extractSubsetList returns null for a null subset column, and the check below
					// then skips adding ids.
					group.mSubsetList = extractSubsetList(strSubset);
					// store events id to list
					if (null != listId && null != group.mSubsetList) {
						listId.addAll(group.mSubsetList);
					}
					// filter is read as an int and stored as its decimal string, e.g. 2 becomes
					// "2".
					group.mFilter =
							String.valueOf(cur.getInt(cur.getColumnIndex(MediaCollectionProvider.COLUMN_NAME_GROUPS[MediaCollectionProvider.COLUMN_INDEX_GROUPS.filter
									.ordinal()])));

					// A repeated group_id replaces the earlier row's entry in the map.
					groupMap.put(group.mGroupId, group);
					hasNext = cur.moveToNext();
				}
			}
		} catch (Exception e) {
			LOG.E("MCPBackupUtils", "loadGroupInfo get cursor fail");
			e.printStackTrace();
		} finally {
			if (cur != null && cur.isClosed() == false) {
				cur.close();
			}
		}

		LOG.D("MCPBackupUtils", "loadGroupInfo+ size = " + groupMap.size());
		return groupMap;
	}

	/**
	 * Splits a ';'-separated id string into a list in first-seen order with repeats removed; e.g.
	 * "5;3;5" gives [5, 3]. A null string returns null, while "" returns a one-element list
	 * holding "". String.split drops trailing empty pieces, so "5;3;" gives [5, 3], but an inner
	 * empty piece, as in "5;;3", is kept.
	 */
	private static ArrayList<String> extractSubsetList(String strId) {

		LOG.D("MCPBackupUtils", "extractSubsetList");

		if (null == strId) {
			LOG.D("MCPBackupUtils", "extractSubsetList invalid strSubset");
			return null;
		}

		ArrayList<String> listRet = new ArrayList<String>();
		String[] result = strId.split(";");

		if (result != null) {
			for (int i = 0, nLength = result.length; i < nLength; ++i) {
				if (false == listRet.contains(result[i])) {
					listRet.add(result[i]);
				}
			}
		}
		return listRet;
	}

	/**
	 * Copies the current entity's payload into a new array sized by getDataSize(). The input must
	 * already be positioned on the entity by readNextHeader. Returns null for a zero-length entity
	 * or when the read throws IOException.
	 */
	public static byte[] extractData(BackupDataInput data) {

		byte[] buf = new byte[data.getDataSize()];

		if (buf.length <= 0) {
			LOG.W("MCPBackupUtils", "extractData invalid data len: %d" + buf.length);
			return null;
		}

		try {
			data.readEntityData(buf, 0, data.getDataSize());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return buf;
	}

	/**
	 * Writes a CITY element with one CITYITEM per cursor row, carrying photo_id, the four
	 * city-name columns, current_locale, country_code, latitude, longitude and _size as
	 * attributes; missing values become "". As in toXML, the cursor is walked from its first row
	 * and left unclosed, and a null cursor or a serializer failure gives null.
	 */
	public static byte[] cityDataToXML(Cursor cursor) {

		if (null == cursor) {
			LOG.E("MCPBackupUtils", "cityDataToXML invalid cursor " + cursor);
			return null;
		}

		String xml = null;
		try {

			ByteArrayOutputStream outstr = new ByteArrayOutputStream();
			XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
			XmlSerializer serializer = xmlFactoryObject.newSerializer();
			serializer.setOutput(outstr, "UTF-8");
			serializer.startDocument("UTF-8", null);
			serializer.startTag("", "CITY");
			for (boolean hasNext = cursor.moveToFirst(); hasNext; hasNext = cursor.moveToNext()) {
				ContentValues contentValues = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, contentValues);

				serializer.startTag("", "CITYITEM");
				Integer photo_id = contentValues.getAsInteger("photo_id");
				String real_city = contentValues.getAsString("real_city");
				String possible_city = contentValues.getAsString("possible_city");
				String locale_real_city = contentValues.getAsString("locale_real_city");
				String locale_possible_city = contentValues.getAsString("locale_possible_city");
				String current_locale = contentValues.getAsString("current_locale");
				String country_code = contentValues.getAsString("country_code");
				// The copied row only tells whether a latitude is present. The value written comes
				// from the cursor's getDouble and is formatted by Double.toString, so 25 becomes
				// "25.0".
				Double latitude = contentValues.getAsDouble("latitude");
				if (null != latitude) {
					latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
				}
				Double longitude = contentValues.getAsDouble("longitude");
				if (null != longitude) {
					longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
				}
				Integer size = contentValues.getAsInteger("_size");
				serializer.attribute("", "photo_id", photo_id == null ? "" : photo_id.toString());
				serializer.attribute("", "real_city", real_city == null ? "" : real_city.toString());
				serializer.attribute("", "possible_city", possible_city == null ? "" : possible_city.toString());
				serializer.attribute("", "locale_real_city", locale_real_city == null ? "" : locale_real_city.toString());
				serializer.attribute("", "locale_possible_city", locale_possible_city == null ? "" : locale_possible_city.toString());
				serializer.attribute("", "current_locale", current_locale == null ? "" : current_locale.toString());
				serializer.attribute("", "country_code", country_code == null ? "" : country_code.toString());
				serializer.attribute("", "latitude", latitude == null ? "" : latitude.toString());
				serializer.attribute("", "longitude", longitude == null ? "" : longitude.toString());
				serializer.attribute("", "_size", size == null ? "" : size.toString());
				serializer.endTag("", "CITYITEM");
			}

			serializer.endTag("", "CITY");
			serializer.endDocument();
			serializer.flush();
			xml = outstr.toString();
			outstr.close();
			LOG.D("MCPBackupUtils", "xml = " + xml);

		} catch (Exception e) {
			LOG.E("MCPBackupUtils", "cityDataToXML exception occurs during gen XML");
			e.printStackTrace();
		}

		return xml == null ? null : xml.getBytes();
	}

	/**
	 * Writes a PLACE element with one PLACEITEM per cursor row, carrying the place name and ids,
	 * photo_id, user_local_added, both coordinate pairs and _size; missing values become "". The
	 * cursor is walked from its first row and left unclosed, and a null cursor or a serializer
	 * failure gives null.
	 */
	public static byte[] placeDataToXML(Cursor cursor) {

		if (null == cursor) {
			LOG.E("MCPBackupUtils", "placeDataToXML invalid cursor " + cursor);
			return null;
		}

		String xml = null;
		try {

			ByteArrayOutputStream outstr = new ByteArrayOutputStream();
			XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
			XmlSerializer serializer = xmlFactoryObject.newSerializer();
			serializer.setOutput(outstr, "UTF-8");
			serializer.startDocument("UTF-8", null);
			serializer.startTag("", "PLACE");
			for (boolean hasNext = cursor.moveToFirst(); hasNext; hasNext = cursor.moveToNext()) {
				ContentValues contentValues = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, contentValues);

				serializer.startTag("", "PLACEITEM");
				String place_name = contentValues.getAsString("place_name");
				String place_id = contentValues.getAsString("place_id");
				String city_id = contentValues.getAsString("city_id");
				Integer photo_id = contentValues.getAsInteger("photo_id");
				Integer user_added = contentValues.getAsInteger("user_local_added");
				Double latitude = contentValues.getAsDouble("latitude");
				if (null != latitude) {
					latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
				}
				Double longitude = contentValues.getAsDouble("longitude");
				if (null != longitude) {
					longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
				}

				// The photo coordinates follow the same rule as latitude and longitude above:
				// presence comes from the row copy, and the value comes from getDouble.
				Double photo_latitude = contentValues.getAsDouble("photo_latitude");
				if (null != photo_latitude) {
					photo_latitude = cursor.getDouble(cursor.getColumnIndex("photo_latitude"));
				}
				Double photo_longitude = contentValues.getAsDouble("photo_longitude");
				if (null != photo_longitude) {
					photo_longitude = cursor.getDouble(cursor.getColumnIndex("photo_longitude"));
				}

				Integer size = contentValues.getAsInteger("_size");
				serializer.attribute("", "place_name", place_name == null ? "" : place_name.toString());
				serializer.attribute("", "place_id", place_id == null ? "" : place_id.toString());
				serializer.attribute("", "city_id", city_id == null ? "" : city_id.toString());
				serializer.attribute("", "photo_id", photo_id == null ? "" : photo_id.toString());
				serializer.attribute("", "user_local_added", user_added == null ? "" : user_added.toString());
				serializer.attribute("", "latitude", latitude == null ? "" : latitude.toString());
				serializer.attribute("", "longitude", longitude == null ? "" : longitude.toString());
				serializer.attribute("", "photo_latitude", photo_latitude == null ? "" : photo_latitude.toString());
				serializer.attribute("", "photo_longitude", photo_longitude == null ? "" : photo_longitude.toString());
				serializer.attribute("", "_size", size == null ? "" : size.toString());
				serializer.endTag("", "PLACEITEM");
			}

			serializer.endTag("", "PLACE");
			serializer.endDocument();
			serializer.flush();
			xml = outstr.toString();
			outstr.close();
			LOG.D("MCPBackupUtils", "xml = " + xml);

		} catch (Exception e) {
			LOG.E("MCPBackupUtils", "placeDataToXML exception occurs during gen XML");
			e.printStackTrace();
		}

		return xml == null ? null : xml.getBytes();
	}

	/**
	 * One groups-table row as held during restore: the id, event ids split into a list, the name,
	 * and the filter as a decimal string.
	 */
	private static class Group {
		public String mGroupId;
		/**
		 * Null when the row's subset column is null; otherwise the deduplicated ids from
		 * extractSubsetList.
		 */
		public ArrayList<String> mSubsetList;
		public String mGroupName;
		public String mFilter;

		public Group() {
			mGroupId = null;
			mSubsetList = null;
			mGroupName = null;
			mFilter = null;
		}

		public Group(String strGroupId, ArrayList<String> strSubset, String strGroupName, String strFilter) {
			this.mGroupId = strGroupId;
			this.mSubsetList = strSubset;
			this.mGroupName = strGroupName;
			this.mFilter = strFilter;
		}
	}

	/**
	 * Bulk-inserts each CITYITEM from cityDataToXML whose city name and coordinates do not match a
	 * row already in the city cache. Rows are only inserted, never updated. The backed-up photo_id
	 * is not read, and every value goes in as a string, with "" for a missing attribute. Nothing
	 * is inserted if parsing throws, because bulkInsert runs only after the whole document is
	 * read.
	 */
	public static void restoreCityTable(Context ctx, byte[] citydata) {

		if (null == ctx || null == citydata) {

			LOG.E("MCPBackupUtils", "restoreCityTable context = " + ctx + ", city_data = " + citydata);
			return;
		}

		final String cityData = new String(citydata);
		LOG.D("MCPBackupUtils", "restoreCityTable " + cityData);

		// loadExistedCityRecords always returns a set, which is empty when its query fails.
		HashSet<CityRecord> oldRecords = loadExistedCityRecords(ctx);
		try {

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			StringReader sr = new StringReader(cityData);
			parser.setInput(sr);

			ArrayList<ContentValues> contentValuesList = new ArrayList<ContentValues>();

			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {

				int event = parser.getEventType();

				switch (event) {
				case XmlPullParser.START_TAG:
					String current_tag = parser.getName();
					if ("CITYITEM".equals(current_tag)) {
						String real_city = parser.getAttributeValue("", "real_city");
						String possible_city = parser.getAttributeValue("", "possible_city");
						String locale_real_city = parser.getAttributeValue("", "locale_real_city");
						String locale_possible_city = parser.getAttributeValue("", "locale_possible_city");
						String current_locale = parser.getAttributeValue("", "current_locale");
						String country_code = parser.getAttributeValue("", "country_code");
						String latitude = parser.getAttributeValue("", "latitude");
						String longitude = parser.getAttributeValue("", "longitude");
						String size = parser.getAttributeValue("", "_size");

						LOG.D("MCPBackupUtils", "Record: " + real_city + "-" + possible_city + "-" + locale_possible_city
								+ "-" + current_locale + "-" + country_code + "-" + latitude + "-" + longitude
								+ "-" + size);

						// Matched on real_city, latitude and longitude only; the other attributes
						// play no part in the duplicate check.
						CityRecord newRecord = new CityRecord(real_city, latitude, longitude);
						if (null == oldRecords || true == oldRecords.contains(newRecord)) {
							LOG.D("MCPBackupUtils", "Not to add city record " + newRecord.toString());
							// Advances before continue, because the loop's own next() is skipped.
							parser.next();
							continue;
						}
						ContentValues contentValues = new ContentValues();
						// photo id is reset to 0 on restore
						contentValues.put("photo_id", "0");
						contentValues.put("real_city", real_city == null ? "" : real_city.toString());
						contentValues.put("possible_city", possible_city == null ? "" : possible_city.toString());
						contentValues.put("locale_real_city", locale_real_city == null ? "" : locale_real_city.toString());
						contentValues.put("locale_possible_city", locale_possible_city == null ? "" : locale_possible_city.toString());
						contentValues.put("current_locale", current_locale == null ? "" : current_locale.toString());
						contentValues.put("country_code", country_code == null ? "" : country_code.toString());
						contentValues.put("latitude", latitude == null ? "" : latitude.toString());
						contentValues.put("longitude", longitude == null ? "" : longitude.toString());
						contentValues.put("_size", size == null ? "" : size.toString());
						contentValuesList.add(contentValues);
					}

					break;
				}
				parser.next();
			}

			// toArray fills the exactly sized array in place. When no item qualifies, an empty
			// array is passed, and count is whatever the provider reports inserting.
			int listSize = contentValuesList.size();
			ContentValues[] contentValuesArray = contentValuesList.toArray(new ContentValues[listSize]);
			LOG.V("MCPBackupUtils", "List size: " + listSize + ", array size: " + contentValuesArray.length);

			int count = ctx.getContentResolver().bulkInsert(CityCacheDbHelper.CONTENT_URI, contentValuesArray);
			LOG.V("MCPBackupUtils", "Inserted size: " + count);

		} catch (Exception e) {
			e.printStackTrace();
			LOG.E("MCPBackupUtils", "restoreCityTable error occurs during parsing xml! " + e.toString());
		}
	}

	/**
	 * Duplicate key for a city row: the city name plus latitude and longitude strings. Both
	 * coordinates pass through normalizeCoordinateValue, so values read from the database and
	 * strings from the backup are compared after the same normalization.
	 */
	private static class CityRecord {
		private String mRealCity;
		private String mLatitude;
		private String mLongitude;

		public CityRecord(String realCity, String latitude, String longitude) {
			mRealCity = realCity;
			mLatitude = LocationBackupRestoreUtil.normalizeCoordinateValue(latitude);
			mLongitude = LocationBackupRestoreUtil.normalizeCoordinateValue(longitude);
		}

		@Override
		public int hashCode() {
			// Hashes toString, the comma-joined key fields, so records with identical field text
			// land in the same bucket.
			return toString().hashCode();
		}

		@Override
		public boolean equals(Object object) {
			// Compares all three fields ignoring case. A null field on the compared record makes
			// the result false, so such a record matches nothing.
			boolean equals = false;
			if (object instanceof CityRecord) {
				CityRecord comparedRecord = (CityRecord) object;
				if (comparedRecord.mRealCity != null && comparedRecord.mRealCity.equalsIgnoreCase(mRealCity)
						&& comparedRecord.mLatitude != null && comparedRecord.mLatitude.equalsIgnoreCase(mLatitude)
						&& comparedRecord.mLongitude != null && comparedRecord.mLongitude.equalsIgnoreCase(mLongitude)) {
					equals = true;
				}
			}

			return equals;
		}

		@Override
		public String toString() {
			return (mRealCity + "," + mLatitude + "," + mLongitude);
		}

	}

	/**
	 * Builds the key set of current city-cache rows from real_city, latitude and longitude. Rows
	 * with a null city are skipped, and a null coordinate is keyed as "". On a failed query the
	 * records read so far are returned; the cursor is closed in every case.
	 */
	private static HashSet<CityRecord> loadExistedCityRecords(Context context) {
		HashSet<CityRecord> resultSet = new HashSet<CityRecord>();
		String[] projection = new String[] { "real_city", "latitude", "longitude" };

		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = null;

		try {
			cursor = contentResolver.query(CityCacheDbHelper.CONTENT_URI, projection, null, null, null);

			if (null != cursor) {
				boolean hasNext = cursor.moveToFirst();

				while (hasNext) {
					ContentValues contentValues = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
					String real_city = contentValues.getAsString("real_city");
					Double latitude = contentValues.getAsDouble("latitude");
					if (null != latitude) {
						latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
					}
					Double longitude = contentValues.getAsDouble("longitude");
					if (null != longitude) {
						longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
					}

					if (null == real_city) {
						LOG.W("MCPBackupUtils", "Invalid record city: " + real_city);
						hasNext = cursor.moveToNext();
						continue;
					}
					// Coordinates go through Double.toString, the same formatting cityDataToXML
					// used when writing the backup, before CityRecord normalizes them.
					CityRecord record = new CityRecord(real_city, latitude == null ? "" : latitude.toString(),
							longitude == null ? "" : longitude.toString());
					LOG.V("MCPBackupUtils", "Existed city record: " + record.toString());
					resultSet.add(record);
					hasNext = cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			LOG.E("MCPBackupUtils", "loadExistedCityDataPhotoId get cursor fail! " + e.toString());
			e.printStackTrace();
		} finally {
			if (null != cursor && false == cursor.isClosed()) {
				cursor.close();
			}
		}

		LOG.D("MCPBackupUtils", "Load city record size = " + resultSet.size());
		return resultSet;
	}

	/**
	 * Bulk-inserts each PLACEITEM from placeDataToXML whose place_id, photo coordinates and _size
	 * do not match a row already in the place cache. Rows are only inserted. photo_id is written
	 * as "0" and the other values as strings, with "" for a missing attribute. Nothing is inserted
	 * if parsing throws.
	 */
	public static void restorePlaceTable(Context ctx, byte[] placedata) {

		if (null == ctx || null == placedata) {

			LOG.E("MCPBackupUtils", "restorePlaceTable context = " + ctx + ", city_data = " + placedata);
			return;
		}

		final String placeData = new String(placedata);
		LOG.D("MCPBackupUtils", "restorePlaceTable " + placeData);

		HashSet<PlaceRecord> oldRecords = loadExistedPlaceRecords(ctx);
		try {

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			StringReader sr = new StringReader(placeData);
			parser.setInput(sr);

			ArrayList<ContentValues> contentValuesList = new ArrayList<ContentValues>();

			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {

				int event = parser.getEventType();

				switch (event) {
				case XmlPullParser.START_TAG:
					String current_tag = parser.getName();
					if ("PLACEITEM".equals(current_tag)) {
						String place_name = parser.getAttributeValue("", "place_name");
						String place_id = parser.getAttributeValue("", "place_id");
						String city_id = parser.getAttributeValue("", "city_id");
						String user_local_added = parser.getAttributeValue("", "user_local_added");
						String latitude = parser.getAttributeValue("", "latitude");
						String longitude = parser.getAttributeValue("", "longitude");
						String photo_latitude = parser.getAttributeValue("", "photo_latitude");
						String photo_longitude = parser.getAttributeValue("", "photo_longitude");
						String size = parser.getAttributeValue("", "_size");

						LOG.D("MCPBackupUtils", "Record: " + place_name + "-" + place_id + "-" + city_id + "-"
								+ user_local_added + "-" + latitude + "-" + longitude + "-" + photo_latitude + "-"
								+ photo_longitude + "-" + size);

						// The place's own latitude, longitude, name and city_id are not part of
						// the key; only place_id, the photo coordinates and _size decide a
						// duplicate.
						PlaceRecord newRecord = new PlaceRecord(place_id, photo_latitude, photo_longitude, size);
						if (null == oldRecords || true == oldRecords.contains(newRecord)) {
							LOG.D("MCPBackupUtils", "Not to add place record " + newRecord.toString());
							parser.next();
							continue;
						}

						ContentValues contentValues = new ContentValues();
						contentValues.put("place_name", place_name == null ? "" : place_name.toString());
						contentValues.put("place_id", place_id == null ? "" : place_id.toString());
						contentValues.put("city_id", city_id == null ? "" : city_id.toString());
						// photo id is reset to 0 on restore
						contentValues.put("photo_id", "0");
						contentValues.put("user_local_added", user_local_added == null ? "" : user_local_added.toString());
						contentValues.put("latitude", latitude == null ? "" : latitude.toString());
						contentValues.put("longitude", longitude == null ? "" : longitude.toString());
						contentValues.put("photo_latitude", photo_latitude == null ? "" : photo_latitude.toString());
						contentValues.put("photo_longitude", photo_longitude == null ? "" : photo_longitude.toString());
						contentValues.put("_size", size == null ? "" : size.toString());
						contentValuesList.add(contentValues);
					}

					break;
				}
				parser.next();
			}

			int listSize = contentValuesList.size();
			ContentValues[] contentValuesArray = contentValuesList.toArray(new ContentValues[listSize]);
			LOG.V("MCPBackupUtils", "List size: " + listSize + ", array size: " + contentValuesArray.length);

			int count = ctx.getContentResolver().bulkInsert(PlaceCacheDbHelper.CONTENT_URI, contentValuesArray);
			LOG.V("MCPBackupUtils", "Inserted size: " + count);
		} catch (Exception e) {
			e.printStackTrace();
			LOG.E("MCPBackupUtils", "restorePlaceTable error occurs during parsing xml! " + e.toString());
		}
	}

	/**
	 * Duplicate key for a place row: place_id, the normalized photo latitude and longitude, and
	 * _size kept as unnormalized text.
	 */
	private static class PlaceRecord {
		private String mPlaceId;
		private String mPhotoLatitude;
		private String mPhotoLongitude;
		private String mSize;

		public PlaceRecord(String placeId, String photoLatitude, String photoLongitude, String size) {
			mPlaceId = placeId;
			mPhotoLatitude = LocationBackupRestoreUtil.normalizeCoordinateValue(photoLatitude);
			mPhotoLongitude = LocationBackupRestoreUtil.normalizeCoordinateValue(photoLongitude);
			mSize = size;
		}

		@Override
		public int hashCode() {
			// Hashes the comma-joined toString form of the four key fields.
			return toString().hashCode();
		}

		@Override
		public boolean equals(Object object) {
			boolean equals = false;
			if (object instanceof PlaceRecord) {
				PlaceRecord comparedRecord = (PlaceRecord) object;
				// All four fields must match ignoring case; any null field on the compared record
				// makes the records unequal.
				if (comparedRecord.mPlaceId != null && comparedRecord.mPlaceId.equalsIgnoreCase(mPlaceId)
						&& comparedRecord.mPhotoLatitude != null && comparedRecord.mPhotoLatitude.equalsIgnoreCase(mPhotoLatitude)
						&& comparedRecord.mPhotoLongitude != null && comparedRecord.mPhotoLongitude.equalsIgnoreCase(mPhotoLongitude)
						&& comparedRecord.mSize != null && comparedRecord.mSize.equalsIgnoreCase(mSize)) {
					equals = true;
				}
			}

			return equals;
		}

		@Override
		public String toString() {
			return (mPlaceId + "," + mPhotoLatitude + "," + mPhotoLongitude + "," + mSize);
		}

	}

	/**
	 * Builds the key set of current place-cache rows. Rows with a null or empty place_id are
	 * skipped, and a null photo coordinate or size is keyed as "". On a failed query the records
	 * read so far are returned; the cursor is closed in every case.
	 */
	private static HashSet<PlaceRecord> loadExistedPlaceRecords(Context context) {
		HashSet<PlaceRecord> resultSet = new HashSet<PlaceRecord>();
		String[] projection = new String[] { "place_id", "photo_latitude", "photo_longitude", "_size" };

		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = null;

		try {
			cursor = contentResolver.query(PlaceCacheDbHelper.CONTENT_URI, projection, null, null, null);

			if (null != cursor) {
				boolean hasNext = cursor.moveToFirst();

				while (hasNext) {
					ContentValues contentValues = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
					String placeId = contentValues.getAsString("place_id");
					Double photoLatitude = contentValues.getAsDouble("photo_latitude");
					if (null != photoLatitude) {
						photoLatitude = cursor.getDouble(cursor.getColumnIndex("photo_latitude"));
					}
					Double photoLongitude = contentValues.getAsDouble("photo_longitude");
					if (null != photoLongitude) {
						photoLongitude = cursor.getDouble(cursor.getColumnIndex("photo_longitude"));
					}
					// _size is taken as text from the row copy and compared as text against the
					// backup's _size attribute.
					String size = contentValues.getAsString("_size");

					if (null == placeId || (null != placeId && true == placeId.isEmpty())) {
						LOG.W("MCPBackupUtils", "Invalid record place: " + placeId + "!");
						hasNext = cursor.moveToNext();
						continue;
					}
					// Photo coordinates are formatted by Double.toString, as placeDataToXML did
					// when writing the backup, before PlaceRecord normalizes them.
					PlaceRecord record = new PlaceRecord(placeId, photoLatitude == null ? "" : photoLatitude.toString(),
							photoLongitude == null ? "" : photoLongitude.toString(), size == null ? "" : size);
					LOG.V("MCPBackupUtils", "Existed place record: " + record.toString());
					resultSet.add(record);
					hasNext = cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			LOG.E("MCPBackupUtils", "loadExistedPlaceRecords get cursor fail! " + e.toString());
			e.printStackTrace();
		} finally {
			if (null != cursor && false == cursor.isClosed()) {
				cursor.close();
			}
		}

		LOG.D("MCPBackupUtils", "Load place record size = " + resultSet.size());
		return resultSet;
	}

}
