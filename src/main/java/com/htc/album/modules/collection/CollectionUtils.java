/*
 * Supplies shared comparators for sorting ICollection items: one orders by getTime() newest first,
 * the other by display name ascending, ignoring case, with null names first. Each getter builds
 * its single instance on the first call and casts it to the caller's element type, so every caller
 * shares the same object.
 */
package com.htc.album.modules.collection;

import java.util.Comparator;

public class CollectionUtils {
    private static ComparatorByTimeDESC <? extends ICollection> mComparatorByTimeDesc;
    private static ComparatorByNameASC <? extends ICollection> mComparatorByNameASC;

    public static <C extends ICollection> ComparatorByTimeDESC<C> getComparatorByTimeDesc() {
        if(mComparatorByTimeDesc == null) mComparatorByTimeDesc = new ComparatorByTimeDESC<C>();
        return (ComparatorByTimeDESC)mComparatorByTimeDesc;
    }

    public static <C extends ICollection> ComparatorByNameASC<C> getComparatorByNameASC() {
        if(mComparatorByNameASC == null) mComparatorByNameASC = new ComparatorByNameASC<C>();
        return (ComparatorByNameASC)mComparatorByNameASC;
    }

    public static class ComparatorByTimeDESC<C extends ICollection> implements Comparator<C> {

        @Override
        public int compare(C lhs, C rhs) {
            long lt = lhs.getTime();
            long rt = rhs.getTime();

            // Compares directly instead of subtracting, so a long difference is never narrowed to
            // int; for example, times 5 and 3 give -1, which places 5 before 3.
            return (lt==rt) ? 0 : (lt<rt) ? 1 : -1;
        }

    }

    public static class ComparatorByNameASC<C extends ICollection> implements Comparator<C> {

        @Override
        public int compare(C lhs, C rhs) {
            String lname = lhs.getDisplayName();
            String rname = rhs.getDisplayName();

            // A null name sorts before any non-null name, and two null names tie.
            return (lname==null && rname==null)?0:(lname==null)?-1:(rname==null)?1:lname.compareToIgnoreCase(rname);
        }

    }
}
