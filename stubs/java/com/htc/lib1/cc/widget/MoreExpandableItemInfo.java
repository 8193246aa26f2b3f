// Stand-in for the common-controls expandable list item: a tree node (group or leaf) that knows
// its index among its siblings, its depth, its children and whether it is expanded.
package com.htc.lib1.cc.widget;

import java.util.LinkedList;

public class MoreExpandableItemInfo {
    final long mPos;
    final boolean mIsGroup;
    int mLevel;
    boolean mExpanded;
    MoreExpandableItemInfo mParent;
    final LinkedList<MoreExpandableItemInfo> mChildren = new LinkedList<MoreExpandableItemInfo>();

    /** @param pos index of the item among its siblings; @param isGroup whether it can expand */
    public MoreExpandableItemInfo(long pos, boolean isGroup) {
        mPos = pos;
        mIsGroup = isGroup;
    }

    /**
     * Position that MoreExpandableBaseAdapter.getItem(int) resolves to the child at childPosition
     * of the group shown at list position groupPosition. Always negative, so it never collides with
     * a list position.
     */
    public static int getPosition(int groupPosition, int childPosition) {
        return -1 - ((groupPosition << 16) | (childPosition & 0xFFFF));
    }

    public int getChildrenCount() {
        return mChildren.size();
    }

    public boolean isGroupExpanded() {
        return mExpanded;
    }

    /** Depth in the tree: 0 for root items. */
    public int getLevel() {
        return mLevel;
    }
}
