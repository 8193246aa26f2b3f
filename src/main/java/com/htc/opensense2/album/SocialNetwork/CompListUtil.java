/*
 * Wraps resolved activities as IComparableRI items through ComparableRI.getInstance, then shrinks
 * such lists in place. FilterOutItemsByGroupMerge folds entries that share queried action, package
 * and label but name different activities into one group head, OR-ing their support types.
 * FilterOutDuplicateItems keeps one entry per activity name, merging support-type bits and
 * sometimes the queried action into the first one seen. Both filters change the list they are
 * given.
 */
package com.htc.opensense2.album.SocialNetwork;

import android.content.Context;
import android.content.pm.ResolveInfo;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CompListUtil {
    /**
     * Returns a new list in riList's order, one wrapper per entry; a null riList throws
     * NullPointerException from the for-each.
     */
    public static List<IComparableRI> makeComparableRIList(final List<ResolveInfo> riList, final String queriedAction, final Context context, final int type) {
        ArrayList<IComparableRI> criList = new ArrayList<IComparableRI>();
        for (ResolveInfo ri : riList) {
            criList.add(ComparableRI.getInstance(ri, queriedAction, context, type));
        }
        return criList;
    }

    /**
     * Appends only when riList is non-null; with a non-null riList, a null sourceList throws
     * NullPointerException.
     */
    public static void addComparableRIList(final List<IComparableRI> riList, final List<ResolveInfo> sourceList, final String queriedAction, final Context context, final int type) {
        if (null != riList) {
            for (ResolveInfo ri : sourceList) {
                IComparableRI compItem = ComparableRI.getInstance(ri, queriedAction, context, type);
                riList.add(compItem);
            }
        }
    }

    /**
     * Only appends two package names to the caller's list and removes nothing; calling it twice
     * adds each name twice.
     */
    public static void FilterOutItemsExceptMailAndMMSAndBT(List<String> whiteList) {
        whiteList.add("com.htc.android.mail");
        whiteList.add("com.android.bluetooth");//Bluetooth in Android
    }
    public static void FilterOutItemsByGroupMerge(List<IComparableRI> comparableList) {

        // Each item in turn is tried as a group head against the rest of the list.
        Iterator<IComparableRI> headIterator = comparableList.iterator();
        while (headIterator.hasNext())
        {
            boolean bGrouped = false;
            IComparableRI groupHead = (IComparableRI) headIterator.next();

            // The inner scan restarts at the front and skips only the list's first element, so a
            // later head is also compared with earlier items and with itself; the activity-name
            // test rules out the self match.
            Iterator<IComparableRI> itemIterator = comparableList.iterator();
            if (itemIterator.hasNext()) // to skip header
                itemIterator.next();
            else
            {
                Log.w("CompListUtil", "[HTCAlbum][ShareMenuManager][FilterOutItemsByGroupMerge]: last item on list..");
                break;
            }

            if (itemIterator.hasNext())
            {
                do
                {
                    IComparableRI groupItem = itemIterator.next();
                    // Example: two entries for the same action, package and label "X" with
                    // activities A and B become one head holding both.
                    if (groupHead.getQueriedActionName().equals(groupItem.getQueriedActionName())
                        && groupHead.getPackageName().equals(groupItem.getPackageName())
                        && groupHead.getLabel().equals(groupItem.getLabel())
                        && (true != groupHead.getActivityName().equals(groupItem.getActivityName())))
                    {
                        if (Constants.DEBUG)
                            Log.d("CompListUtil", "[HTCAlbum][ShareMenuManager][FilterOutItemsByGroupMerge]: group package: " + groupItem.getPackageName());
                        if (Constants.DEBUG)
                            Log.d("CompListUtil", "[HTCAlbum][ShareMenuManager][FilterOutItemsByGroupMerge]: group activity: " + groupItem.getActivityName());

                        // On a head's first merge it stores a fresh copy of itself with its
                        // current type as the first member, so getGroupItem can still return it;
                        // with a null context that copy's label is the activity name.
                        if (!groupHead.isGroupItem()) {
                            groupHead.enableGroupItem();
                            groupHead.setGroupItem(ComparableRI.getInstance(groupHead.getResolveInfo(), groupHead.getQueriedActionName(), null, groupHead.getSupportType()));
                            if (Constants.DEBUG)
                                Log.d("CompListUtil", "[HTCAlbum][ShareMenuManager][FilterOutItemsByGroupMerge]: header type: " + groupHead.getSupportType());
                        }
                        groupHead.setGroupItem(groupItem);
                        if (Constants.DEBUG)
                            Log.d("CompListUtil", "[HTCAlbum][ShareMenuManager][FilterOutItemsByGroupMerge]: item type: " + groupItem.getSupportType());
                        
                        // Example: head type 0x1 merged with item type 0x2 gives the head 0x3.
                        int nSupportType = (groupHead.getSupportType() | groupItem.getSupportType());
                        if (Constants.DEBUG)
                            Log.d("CompListUtil", "[HTCAlbum][ShareMenuManager][FilterOutItemsByGroupMerge]: new type: " + nSupportType);
                        groupHead.setSupportType(nSupportType);

                        // Removal goes through itemIterator, so that iterator stays valid, but
                        // headIterator is now out of date.
                        itemIterator.remove();
                        bGrouped = true;
                    }
                }while (itemIterator.hasNext());
            }
            else
            {
                Log.w("CompListUtil", "[HTCAlbum][ShareMenuManager][FilterOutItemsByGroupMerge]: no more item to compare..");
            }

            //refresh Iterator for Modification occurs
            if (bGrouped)
                headIterator = comparableList.iterator();
        }
    }
    /**
     * Keys by activity name, so the first item seen for a name is kept and later ones only merge
     * into it; the rebuilt list follows HashMap order, not the input order.
     */
    public static void FilterOutDuplicateItems(List<IComparableRI> comparableList) {
        HashMap<String, IComparableRI> tmpMap = new HashMap<String, IComparableRI>();

        for (IComparableRI item : comparableList) {
            String activityName = item.getActivityName();
            IComparableRI comparableItem = (IComparableRI) tmpMap.get(activityName); 

            if (null != comparableItem)
            {
                //only for duplicate item
                int nOriginal = comparableItem.getSupportType();
                int nNew = item.getSupportType();
                // A duplicate with the same type is dropped with no change to the kept item.
                if (nOriginal != nNew)
                {
                    // 131075 is 0x20003, the type given to the mail package below; a kept item
                    // with that type is never changed by later duplicates.
                    if (131075 != nOriginal)
                    {
                        String strOriginalAction = comparableItem.getQueriedActionName();
                        String strNewAction = item.getQueriedActionName();
                        String strAction = strOriginalAction;
                        int nFinalType = (nNew | nOriginal);
                        // When both 0x10000 and 0x20000 are set, 0x10000 is cleared: 0x10001 |
                        // 0x20002 = 0x30003 becomes 0x20003.
                        if (0x30000 == (nFinalType & 0x30000))
                        {
                            nFinalType = (nFinalType & (~0x10000 ));
                        }
                        
                        // The new item's action replaces the original only when the new item
                        // supplied the 0x20000 bit; in the example above, the action of the
                        // 0x20002 item wins.
                        if ( (0x20000 & nFinalType) == 0x20000) {
                            if ((0x20000 & nNew) == 0x20000)
                                strAction = strNewAction;
                        }

                        if (nOriginal != nFinalType) 
                        {
                            comparableItem.setSupportType(nFinalType);
                        }

                        if (false == strAction.equals(strOriginalAction))
                        {
                            comparableItem.setQueriedActionName(strAction);              // change the queried action
                        }
                    }
                }
            }
            else
            {
                // First item for an activity: the mail package has its type forced to 131075
                // before it is stored, which then freezes it.
                String strPkgName = item.getPackageName();      
                if (null != strPkgName)
                {
                    if (strPkgName.equals("com.htc.android.mail")) {
                        item.setSupportType(131075);
                    }
                }

                tmpMap.put(item.getActivityName(), item);
            }
        }

        // The caller's list is emptied and refilled from the map, so only one item per activity
        // name remains.
        comparableList.clear();
        comparableList.addAll(tmpMap.values());

    }
}
