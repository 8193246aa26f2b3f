/*
 * Resolves display names for media collections, either from each collection's own stored name or,
 * for location names, through a two-stage lookup. retrieverLocationName keeps collections that
 * have valid coordinates but no usable name, looks them up in the provider's address table in
 * batches of up to 500 location keys, then runs queryfromGeocoder over the same list. Names and
 * progress reach the caller through an AddressListener. Geocoder results are cached per location
 * key for one pass, bulk-inserted into the address table, and the table is then trimmed to 500
 * rows. Every stored and matched name is tagged with the locale string from getLocaleString.
 */
package com.htc.mediamanager.retriever.utils;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.CollectionName;
import com.htc.lib1.mediamanager.utils.GeoInfoHelper;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.providers.mediacollection.MediaCollectionProvider;
import com.htc.mediamanager.retriever.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AddressRetriever {
    /**
     * Column order fixes the cursor indexes read in partialQueryFromDB: 0 key, 1 locale, 2
     * latitude, 3 longitude, 4 display name.
     */
    private static String[] PROJECTION_MCP_ADDRESS = {
            "location_key",
            "locale",
            "latitude",
            "longitude",
            "display_name"
    };

    /**
     * Callback contract used by retrieverLocationName and queryfromGeocoder. Cancellation is
     * polled between stages and before each Geocoder lookup, and names arrive in batches. The
     * state codes sent are 1000 before the database lookup, 1001 when the Geocoder loop stopped
     * for lack of a network, and 1002 at the end.
     */
    public interface AddressListener {
        public boolean onCheckCancel();

        public void onNameUpdate(ArrayList<CollectionName> nameList);

        public void onStateUpdate(int state);
    };

    /**
     * retriever address name by date, the names are returned directly.
     * Please notice this function should be called in thread
     * @param context: current activity context
     * @param collectionList: the input collection list
     * @return: CollectionName list, the output name have been filled with date name, AND user chosed name if collection have such data
     */
    public static ArrayList<CollectionName> retrieverDateName(Context context, ArrayList<Collection> collectionList) {
        ArrayList<CollectionName> outputList = new ArrayList<CollectionName>();

        String currentLocale = getLocaleString();
        boolean nameValid;
        String name, nameLocale, dateName;
        /**get names from DB directly*/
        for (Collection c : collectionList) {
            if (c != null) {
                name = c.getName();
                nameLocale = c.getNameLocale();
                // Only an exact match with the current locale string counts here, with no
                // China-region fallback as in retrieverLocationName. A mismatched name and its
                // locale are passed on as null, while the date name is always copied.
                nameValid = (name != null && name.length() > 0 && nameLocale != null && nameLocale.equals(currentLocale));
                dateName = c.getDateName();

                final CollectionName cn = new CollectionName(c.getId(), c.getCollectionType(),
                                                (nameValid ? name : null), (nameValid ? nameLocale: null),
                                                c.getLatitude(), c.getLongitude(), dateName);
                outputList.add(cn);
            }
        }
        return outputList;
    }

    /**
     * retriever address name the given Collection List and return names by call back 'onNameUpdate'.
     * Please notice this function should be called in thread
     * @param context: current activity context
     * @param collectionList: the input collection list
     * @param listener: reuturn names by listener
     */
    public static void retrieverLocationName(Context context, ArrayList<Collection> collectionList, AddressListener listener) {
        String currentLocale = getLocaleString();
        final ArrayList<Collection> availiableList = new ArrayList<Collection>();
        for (int i = 0; i < collectionList.size(); i ++) {
            final Collection c = collectionList.get(i);
            if (c != null) {
                boolean geoValid = GeoInfoHelper.isValidateLatLng(c.getLatitude(), c.getLongitude());
                final String name = c.getName();
                final String nameLocale = c.getNameLocale();
                // A stored name is reusable when its locale equals the current one or, in the
                // China region, equals Locale.CHINA (zh_CN). For example, with current locale
                // en_US outside China, a name tagged zh_CN is treated as missing.
                boolean nameValid = (nameLocale != null && (nameLocale.equals(currentLocale)
                                        || (Constants.isChinaRegion() && nameLocale.equals(Locale.CHINA.toString()))));
                nameValid = (name != null && name.length() > 0 && nameValid);
                // Only collections that can be geocoded and still lack a usable name go on to the
                // lookups; unnamed ones with invalid coordinates are dropped.
                if (geoValid && (!nameValid)) {
                    availiableList.add(c);
                }
            }
        }
        // With nothing to resolve the method returns without any callback, not even state 1002.
        if (availiableList.size() == 0) return;
        if (listener != null && listener.onCheckCancel()) return;

        /*Firstly, try get address from DB*/
        listener.onStateUpdate(1000);
        // availiableList is non-empty here, so queryfromDB returns a list rather than null; it is
        // passed to onNameUpdate even when no rows matched.
        final ArrayList<CollectionName> outputArray = queryfromDB(context, availiableList);
        listener.onNameUpdate(outputArray);
        if (listener != null && listener.onCheckCancel()) return;

        /*Secondary, try get address from server*/
        if (availiableList.size() != 0) {
            queryfromGeocoder(context, availiableList, listener);
        } else {
            listener.onStateUpdate(1002);
        }
    }

    /**
     * Splits the input into consecutive batches of at most MAX_PROCESS collections, runs
     * partialQueryFromDB on each and concatenates the results, so each IN clause lists at most 500
     * keys. Returns null for null or empty input.
     */
    public static ArrayList<CollectionName> queryfromDB(Context context, ArrayList<Collection> inputList) {
        if (inputList == null || inputList.size() <= 0) return null;
        final int MAX_PROCESS = 500;
        final ArrayList<CollectionName> outputList = new ArrayList<CollectionName>();
        final int inputSize = inputList.size();

        final ArrayList<ArrayList<Collection>> inputArray = new ArrayList<ArrayList<Collection>>();

        int whileCount = 0;
        boolean flag = true;
        while (flag) {
            final int start = whileCount * MAX_PROCESS;
            int end = (whileCount+ 1) * MAX_PROCESS;
            whileCount ++;
            // Worked example: 1200 items give batches [0,500), [500,1000) and [1000,1200). Exactly
            // 500 items give a single batch, because the first end equals the size and stops the
            // loop.
            if (inputSize <= end) {
                end = inputSize;
                flag = false;
            }
            // Each batch is a new list copied from the subList view, so removals inside
            // partialQueryFromDB change the copy, not the caller's list.
            final ArrayList<Collection> tempList = new ArrayList<Collection>(inputList.subList(start, end));
            inputArray.add(tempList);
        }

        if (inputArray != null && inputArray.size() > 0) {
            for (int i = 0; i < inputArray.size(); i ++) {
                final ArrayList<CollectionName> tempOutput = partialQueryFromDB(context, inputArray.get(i));
                if (tempOutput != null) outputList.addAll(tempOutput);
            }
        }
        return outputList;
    }

    /**
     * Builds one query for all location keys in the batch and the current locale. Each returned
     * address row is then mapped onto every collection sharing its key, and matched collections
     * are removed from inputList. Returns null for empty input or when every entry is null; if the
     * query throws, whatever was collected so far is returned.
     */
    public static ArrayList<CollectionName> partialQueryFromDB(Context context, ArrayList<Collection> inputList) {
        if (inputList == null || inputList.size() <= 0) return null;
        final ArrayList<CollectionName> outputList = new ArrayList<CollectionName>();
        final String currentLocale = getLocaleString();
        int i;

        String where = "";
        int count = 0;
        for (i = 0; i < inputList.size(); i ++) {
            final Collection c = inputList.get(i);
            if (c != null) {
                final Long locationKey = c.getLocationKey();
                // The first non-null collection opens the clause and later ones append
                // comma-separated keys; count records whether any key was added.
                if (count == 0) where = "(location_key in (" + locationKey;
                else where += "," + locationKey;
                count ++;
            }
        }
        if (count > 0) {
            // Example with keys 11 and 12 and locale en_US outside China: "(location_key in
            // (11,12)) AND (locale is 'en_US')". In the China region the locale part becomes an IN
            // over the current locale and zh_CN.
            if (Constants.isChinaRegion()) {
                where += ")) AND (locale in ('" + currentLocale+ "', '" + Locale.CHINA.toString() + "')" ;
            } else {
                where += ")) AND (locale is '" + currentLocale+ "')" ;
            }
        } else {
            return null;
        }

        Cursor cursor = null;
        ContentResolver contentResolver = context.getContentResolver();
        try {
            cursor = contentResolver.query(MediaCollectionProvider.Addresses.getContentUri(),
                    PROJECTION_MCP_ADDRESS, where, null, null);
            while (cursor.moveToNext()) {
                final Long key = cursor.getLong(0);
                final String locale = cursor.getString(1);
                final float lat = cursor.getFloat(2);
                final float lng = cursor.getFloat(3);
                final String name = cursor.getString(4);

                // Matches are collected first and removed after the inner loop, so inputList is
                // not changed while it is being indexed. Once removed, a later row with the same
                // key finds nothing and adds no duplicate; this can happen in the China region
                // when both locales have rows.
                final ArrayList<Collection> removeList = new ArrayList<Collection>();
                for (i = 0; i < inputList.size(); i ++) {
                    final Collection c = inputList.get(i);
                    if (c != null && c.getLocationKey() == key.longValue()) {
                        final CollectionName cn = new CollectionName(c.getId(), c.getCollectionType(),
                                                            name, locale, lat, lng, c.getDateName());
                        outputList.add(cn);
                        removeList.add(c);
                    }
                }
                for (i = 0; i < removeList.size(); i ++) {
                    final Collection c = removeList.get(i);
                    if (c != null) inputList.remove(c);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return outputList;
    }

    /**check network connection*/
    public static boolean getNetworkAvaliable(Context context) {
        // True only when there is an active network and it is connected; a null context yields
        // false.
        boolean netAvaliable = false;
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            netAvaliable = ((info != null) && info.isConnected());
        }
        return netAvaliable;
    }
    /**
     * The same test for a ConnectivityManager that is already fetched, so the Geocoder loop can
     * recheck before each item without another system-service lookup; null yields false.
     */
    public static boolean getNetworkAvaliable(ConnectivityManager cm) {
        boolean netAvaliable = false;
        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            netAvaliable = ((info != null) && info.isConnected());
        }
        return netAvaliable;
    }

    /**
     * Resolves each collection through the Geocoder one at a time, checking for cancellation and
     * network before each one. Names reach the listener in groups of five, plus a final remainder.
     * Results are kept in nameMap by location key, so repeated coordinates need one server call;
     * the map is then written to the address table and the table is trimmed. State 1002 is sent
     * last on every return path, preceded by 1001 if the loop stopped for lack of network.
     */
    public static void queryfromGeocoder(Context context, ArrayList<Collection> inputList, AddressListener listener) {
        if (inputList == null || inputList.size() <= 0) {
            listener.onStateUpdate(1002);
            return;
        }
        ArrayList<CollectionName> outputArray = null;

        boolean noNetwork = false;
        boolean serverNotAct = false;

        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final Geocoder geocoder = new Geocoder (context);

        // Cache for this call only, keyed by GeoInfoHelper.genLocationKey. It also holds every row
        // to insert afterwards, including NO_ADDRESS markers.
        HashMap<Long, NameEntry> nameMap = new HashMap<Long, NameEntry>();
        final String currentLocaleStr = getLocaleString();

        for (int i = 0; i < inputList.size(); i ++) {
            // Recreated here after each group of five has been handed off and the field set to
            // null.
            if (outputArray == null) outputArray = new ArrayList<CollectionName> ();

            if (listener != null && listener.onCheckCancel()) {
                break;
            }
            // A lost network breaks out of the whole loop; names gathered so far are still
            // delivered and stored below.
            noNetwork = !getNetworkAvaliable(cm);
            if (noNetwork) break;

            final Collection c = inputList.get(i);
            if (c == null) continue;
            LOG.V("AddressRetriever", "[queryfromGeocoder] location info: (" + c.getLatitude() + ", " + c.getLongitude() + ")");
            /*retry 3 time*/
            for (int x = 0; x < 3; x ++) {
                // Up to three attempts per collection. An exception marks the attempt failed and
                // tries again, while a cache hit or a server answer ends the retries.
                try {
                    final float latitude = c.getLatitude();
                    final float longitude = c.getLongitude();
                    final long lkey = GeoInfoHelper.genLocationKey(latitude, longitude);
                    /*If hashmap have find it, using it.*/
                    NameEntry entry = nameMap.get(lkey);
                    // A hit reuses the name and locale from an earlier collection with the same
                    // key, but keeps this collection's own id, coordinates and date name.
                    if (entry != null) {
                        LOG.V("AddressRetriever", "[queryfromGeocoder] find existed one, name = " + entry.mName + ", locale = " + entry.mLocale);
                        CollectionName cn = new CollectionName(c.getId(), c.getCollectionType(),
                                                        entry.mName, entry.mLocale, latitude, longitude, c.getDateName());
                        outputArray.add(cn);
                        serverNotAct = false;
                    } else { /*Query Address from server.*/
                        List<Address> address = geocoder.getFromLocation(latitude, longitude, 1);
                        if (address != null && address.size() > 0) {
                            String name = getAddressStr(address.get(0));
                            String locale = address.get(0).getLocale().toString();
                            // A my_MM locale from the Geocoder is replaced with the current locale
                            // string, which getLocaleString may have turned into my_MM_U. This
                            // lets stored rows match the locale filter in later database lookups.
                            if ("my_MM".equals(locale))
                                locale = currentLocaleStr;
                            LOG.V("AddressRetriever", "[queryfromGeocoder] queryed from server, name = " + name + ", locale = " + locale);
                            CollectionName cn = new CollectionName(c.getId(), c.getCollectionType(),
                                                            name, locale, latitude, longitude, c.getDateName());
                            outputArray.add(cn);
                            nameMap.put(lkey, new NameEntry(name, locale, latitude, longitude));
                            serverNotAct = false;
                        } else {
                            // An empty answer stores a NO_ADDRESS marker for the key in the
                            // current locale and gives the listener nothing, then leaves the
                            // retries at once. Later collections with the same key hit the cache
                            // and receive NO_ADDRESS as their name.
                            LOG.W("AddressRetriever", "[queryfromGeocoder] can't get address from server: (" + latitude + ", " + longitude + "), put string 'NO_ADDRESS' to DB");
                            final String name = "NO_ADDRESS";
                            final String locale = currentLocaleStr;
                            nameMap.put(lkey, new NameEntry(name, locale, latitude, longitude));
                            serverNotAct = true;
                            break;
                        }
                    }
                } catch (Exception e) {
                    serverNotAct = true;
                }
                if (!serverNotAct) break;
            }

            /*we will notice client for every 5 names*/
            if (outputArray.size() == 5) {
                // After the hand-off the field is nulled, so later names go into a new list and
                // the one passed on is not modified further.
                listener.onNameUpdate(outputArray);
                outputArray = null;
            }
        }
        if (outputArray != null && outputArray.size() > 0) {
            listener.onNameUpdate(outputArray);
        }

        // Database writes happen once after the loop, also after a cancel or network loss.
        // Trimming follows insertion, so the new rows count toward the cap.
        if (nameMap.size() > 0) {
            insertToAddressDb(context, nameMap);
            limitAddressDbSize(context);
        }

        if (noNetwork) {
            listener.onStateUpdate(1001);
        }
        listener.onStateUpdate(1002);
    }


    /**
     * Keeps the address table at 500 rows by reading every _id in ascending order and deleting the
     * first count minus 500 in one batch. For example, 620 rows remove the 120 lowest ids. Errors
     * are printed and ignored.
     */
    private static void limitAddressDbSize(Context context) {
        Cursor cursor = null;
        try {
            final String[] proj = { "_id"};
            final String whereClause = null;
            final String[] args = null;
            final String sortOrder = "_id asc";
            final ContentResolver contentResolver = context.getContentResolver();

            cursor = contentResolver.query(MediaCollectionProvider.Addresses.getContentUri(), proj, whereClause, args, sortOrder);

            final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation> ();
            final int MAX_SIZE = 500;
            final int needToBeRemoved = cursor.getCount() - MAX_SIZE;
            if (needToBeRemoved > 0) {
                for (int i = 0; i < needToBeRemoved; i ++) {
                    // Each moveToNext advances to the next-lowest id. Delete URIs are built
                    // directly under the mediamanager authority, the same authority passed to
                    // applyBatch.
                    cursor.moveToNext();
                    ops.add(ContentProviderOperation.newDelete(
                            Uri.parse("content://mediamanager/addresses/" + cursor.getInt(0))).build());
                }
                context.getContentResolver().applyBatch("mediamanager", ops);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * One cached Geocoder result. Name and locale go to listeners on cache hits, and
     * insertToAddressDb writes them together with the coordinates.
     */
    private static class NameEntry {
        String mName;
        String mLocale;
        float mLatitude;
        float mLongitude;
        NameEntry(String name, String locale, float fLatitude, float fLongitude) {
            this.mName = name;
            this.mLocale = locale;
            this.mLatitude = fLatitude;
            this.mLongitude = fLongitude;
        }
    }

    /**
     * Builds a short place name from up to two of locality, admin area and country, in that order.
     * Empty parts are skipped, as is a second part equal to the first ignoring case; for example,
     * Taipei, Taipei, Taiwan gives "Taipei, Taiwan". If all three are empty the thoroughfare is
     * used, which may be an empty string; a null address gives null.
     */
    private static String getAddressStr(Address address) {
        String result = null;
        if (address != null) {
            String tempStr;
            int count = 0;
            StringBuilder sb = new StringBuilder();
            final ArrayList<String> tempList = new ArrayList<String> ();

            tempList.add(checkNull(address.getLocality()));
            tempList.add(checkNull(address.getAdminArea()));
            tempList.add(checkNull(address.getCountryName()));
            for (String tempStrPart : tempList) {
                if (count >= 2) break;
                tempStr = tempStrPart;
                if (!"".equalsIgnoreCase(tempStr)) {
                    if (count == 1) {
                        // count is 1 here, so sb holds only the first part and the comparison is
                        // against that part alone.
                        if (tempStr.equalsIgnoreCase(sb.toString())) {
                            continue;
                        } else {
                            sb.append(", ");
                        }
                    }
                    sb.append(tempStr);
                    count ++;
                }
            }
            if (count == 0) result = checkNull(address.getThoroughfare());
            else result = sb.toString();
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Turns both null and the literal text "null" into an empty string, so callers only need to
     * test for "".
     */
    private static String checkNull(String locality) {
        if (locality == null) locality = "";
        else if (locality.equals("null")) {
            locality = "";
        }
        return locality;
    }

    /**
     * Turns each cached entry into one row keyed by location_key and writes all rows with a single
     * bulkInsert. Failures are printed and dropped.
     */
    private static void insertToAddressDb(Context context, HashMap<Long, NameEntry> nameMap) {
        if (nameMap != null && nameMap.size() > 0) {
            ArrayList<ContentValues> cvList = new ArrayList<ContentValues> ();
            Iterator<Map.Entry<Long, NameEntry>> iter = nameMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Long, NameEntry> entry = iter.next();
                ContentValues values = new ContentValues();
                values.put("location_key", entry.getKey());
                values.put("locale", entry.getValue().mLocale);
                values.put("latitude", entry.getValue().mLatitude);
                values.put("longitude", entry.getValue().mLongitude);
                values.put("display_name", entry.getValue().mName);
                cvList.add(values);
            }
            try {
                if (cvList != null && cvList.size() > 0) {
                    ContentValues[] cvArray = cvList.toArray(new ContentValues[0]);
                    context.getContentResolver().bulkInsert(MediaCollectionProvider.Addresses.getContentUri(),
                                                            cvArray);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Locale key for the default locale; the same value tags stored names and filters database
     * lookups.
     */
    public static String getLocaleString() {
        return getLocaleString(Locale.getDefault());
    }

    /**
     * Returns Locale.toString(), except that my_MM becomes my_MM_U unless the Zawgyi check reports
     * true. A null argument falls back to the default locale.
     */
    public static String getLocaleString(Locale currentLocale) {
        if (currentLocale == null) currentLocale = Locale.getDefault();

        String localeStr = currentLocale.toString();
        if (localeStr.equals("my_MM")) {
            if (!isZawgyiWrapper()) {
                // Burmese without Zawgyi gets its own locale key
                localeStr = "my_MM_U";
            }
        }
        LOG.D("AddressRetriever", "[getLocaleString] return " + localeStr);
        return localeStr;
    }

    /**
     * Calls an isZawgyi method on the default Locale through reflection, since the standard Locale
     * class has no such method. Any failure, including the method being absent, gives false.
     */
    private static boolean isZawgyiWrapper() {
        boolean bZawgyi = false;
        try {
            Object object = Locale.class.getMethod("isZawgyi").invoke(Locale.getDefault());
            bZawgyi = ((Boolean)object).booleanValue();
        } catch (Exception e) {
            LOG.W("AddressRetriever", "[isZawgyiWrapper] isZawgyi not support");
        }
        LOG.D("AddressRetriever", "[isZawgyiWrapper] return " + bZawgyi);
        return bZawgyi;
    }

}
