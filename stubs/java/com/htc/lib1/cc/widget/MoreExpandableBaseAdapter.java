// Stand-in for the common-controls expandable list adapter: holds the root items (the caller's
// own list) and shows them as a flat list in which every expanded group is followed by its
// children. Only one path of groups is expanded at a time.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class MoreExpandableBaseAdapter extends BaseAdapter {
    protected Context mContext;
    private LinkedList<MoreExpandableItemInfo> mRoot;
    private final ArrayList<MoreExpandableItemInfo> mFlat = new ArrayList<MoreExpandableItemInfo>();
    /** Deepest expanded item, or null. */
    MoreExpandableItemInfo mExpanded;

    public MoreExpandableBaseAdapter(Context context, LinkedList<? extends MoreExpandableItemInfo> list) {
        mContext = context;
        setRoot(list);
    }

    /** Children to show when a group without children is expanded. */
    public abstract LinkedList<? extends MoreExpandableItemInfo> getChildren(int groupIndex, MoreExpandableItemInfo groupItem);

    public abstract View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent);

    public abstract View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

    @SuppressWarnings("unchecked")
    void setRoot(LinkedList<? extends MoreExpandableItemInfo> list) {
        mRoot = list != null ? (LinkedList<MoreExpandableItemInfo>) list : new LinkedList<MoreExpandableItemInfo>();
        mExpanded = null;
        for (MoreExpandableItemInfo item : mRoot) adopt(null, item);
        rebuild();
    }

    @SuppressWarnings("unchecked")
    void appendRoot(List<? extends MoreExpandableItemInfo> list) {
        for (MoreExpandableItemInfo item : list) adopt(null, item);
        mRoot.addAll((List<MoreExpandableItemInfo>) list);
        rebuild();
    }

    void removeRoot(int index) {
        MoreExpandableItemInfo item = mRoot.remove(index);
        for (MoreExpandableItemInfo e = mExpanded; e != null; e = e.mParent) {
            if (e == item) mExpanded = null;
        }
        rebuild();
    }

    void setChildren(MoreExpandableItemInfo group, List<? extends MoreExpandableItemInfo> list, boolean append) {
        if (!append) {
            for (MoreExpandableItemInfo e = mExpanded; e != null && e != group; e = e.mParent) {
                if (e.mParent == group) mExpanded = group;
            }
            group.mChildren.clear();
        }
        for (MoreExpandableItemInfo item : list) {
            adopt(group, item);
            group.mChildren.add(item);
        }
        rebuild();
    }

    private static void adopt(MoreExpandableItemInfo parent, MoreExpandableItemInfo item) {
        item.mParent = parent;
        item.mLevel = parent == null ? 0 : parent.mLevel + 1;
    }

    void rebuild() {
        mFlat.clear();
        addVisible(mRoot);
    }

    private void addVisible(List<MoreExpandableItemInfo> items) {
        for (MoreExpandableItemInfo item : items) {
            mFlat.add(item);
            if (item.mExpanded) addVisible(item.mChildren);
        }
    }

    int indexOf(MoreExpandableItemInfo item) {
        return item == null ? -1 : mFlat.indexOf(item);
    }

    @Override
    public int getCount() {
        return mFlat.size();
    }

    /** A list position, or a child position made by MoreExpandableItemInfo.getPosition. */
    @Override
    public Object getItem(int position) {
        if (position < 0) {
            int v = -1 - position, group = v >>> 16, child = v & 0xFFFF;
            if (group >= mFlat.size()) return null;
            LinkedList<MoreExpandableItemInfo> children = mFlat.get(group).mChildren;
            return child < children.size() ? children.get(child) : null;
        }
        return position < mFlat.size() ? mFlat.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MoreExpandableItemInfo item = mFlat.get(position);
        if (item.mIsGroup || item.mParent == null) {
            return getGroupView(position, item.mExpanded, convertView, parent);
        }
        LinkedList<MoreExpandableItemInfo> siblings = item.mParent.mChildren;
        int child = siblings.indexOf(item);
        return getChildView(indexOf(item.mParent), child, child == siblings.size() - 1, convertView, parent);
    }
}
