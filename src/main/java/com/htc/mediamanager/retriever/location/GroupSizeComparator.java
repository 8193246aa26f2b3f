package com.htc.mediamanager.retriever.location;

import java.util.Comparator;

/**
 * Sorts groups whose names were retrieved before those whose names were not, regardless of count.
 * Groups of the same kind are ordered by descending photo count. For example, two named groups
 * with counts 5 and 3 compare as -1, so the group of 5 sorts first.
 */
class GroupSizeComparator implements Comparator<Group> {
    @Override
    public int compare(final Group g1, final Group g2) {
        int result = -1;
        boolean isG1Normal = isGroupNormal(g1);
        boolean isG2Normal = isGroupNormal(g2);
        if (!(isG1Normal ^ isG2Normal)) {
            if (g1.getPhotoCount() > g2.getPhotoCount()) result = -1;
            else if (g1.getPhotoCount() < g2.getPhotoCount()) result = 1;
            else {
                result = 0;
            }
        } else {
            if (!isG1Normal) {
                result = 1;
            }
        }
        return result;
    }

    private boolean isGroupNormal(final Group g) {
        return g.isNameRetrieved();
    }
}
