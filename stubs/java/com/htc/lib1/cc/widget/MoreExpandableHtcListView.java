// Stand-in for the common-controls multi-level expandable list: an HtcListView over a
// MoreExpandableBaseAdapter. Tapping a group expands it (closing any other open branch) or
// collapses it; tapping a leaf reports a child click.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.LinkedList;

public class MoreExpandableHtcListView extends HtcListView {

    public interface OnGroupExpandListener {
        void onGroupExpand(int groupPosition);
    }

    public interface OnGroupCollapseListener {
        void onGroupCollapse(int groupPosition);
    }

    public interface OnChildClickListener {
        boolean onChildClick(MoreExpandableHtcListView parent, View v, int groupPosition, int childPosition, long id);
    }

    private MoreExpandableBaseAdapter mExpandAdapter;
    private OnGroupExpandListener mExpandListener;
    private OnGroupCollapseListener mCollapseListener;
    private OnChildClickListener mChildClickListener;

    public MoreExpandableHtcListView(Context context) {
        this(context, null);
    }

    public MoreExpandableHtcListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onRowClick(view, position, id);
            }
        });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mExpandAdapter = adapter instanceof MoreExpandableBaseAdapter ? (MoreExpandableBaseAdapter) adapter : null;
        super.setAdapter(adapter);
    }

    public void setOnGroupExpandListener(OnGroupExpandListener l) {
        mExpandListener = l;
    }

    public void setOnGroupCollapseListener(OnGroupCollapseListener l) {
        mCollapseListener = l;
    }

    public void setOnChildClickListener(OnChildClickListener l) {
        mChildClickListener = l;
    }

    private void onRowClick(View view, int position, long id) {
        if (mExpandAdapter == null) return;
        MoreExpandableItemInfo item = (MoreExpandableItemInfo) mExpandAdapter.getItem(position);
        if (item == null) return;
        if (item.mIsGroup) {
            if (item.mExpanded) collapse(item, true);
            else expand(item, null, true);
        } else if (mChildClickListener != null && item.mParent != null) {
            mChildClickListener.onChildClick(this, view, mExpandAdapter.indexOf(item.mParent),
                    item.mParent.mChildren.indexOf(item), id);
        }
    }

    private void collapse(MoreExpandableItemInfo item, boolean notify) {
        MoreExpandableBaseAdapter a = mExpandAdapter;
        while (a.mExpanded != null && a.mExpanded != item.mParent) {
            MoreExpandableItemInfo e = a.mExpanded;
            int pos = a.indexOf(e);
            e.mExpanded = false;
            a.mExpanded = e.mParent;
            a.rebuild();
            a.notifyDataSetChanged();
            if (notify && mCollapseListener != null) mCollapseListener.onGroupCollapse(pos);
        }
    }

    private void expand(MoreExpandableItemInfo item, LinkedList<? extends MoreExpandableItemInfo> children, boolean notify) {
        MoreExpandableBaseAdapter a = mExpandAdapter;
        // close every open branch that does not lead to the item
        MoreExpandableItemInfo keep = item.mParent;
        while (keep != null && !keep.mExpanded) keep = keep.mParent;
        while (a.mExpanded != null && a.mExpanded != keep) collapse(a.mExpanded, notify);
        int pos = a.indexOf(item);
        if (children != null) {
            a.setChildren(item, children, false);
        } else if (item.mChildren.isEmpty()) {
            LinkedList<? extends MoreExpandableItemInfo> c = a.getChildren(pos, item);
            if (c != null) a.setChildren(item, c, false);
        }
        item.mExpanded = true;
        a.mExpanded = item;
        a.rebuild();
        a.notifyDataSetChanged();
        if (notify && mExpandListener != null) mExpandListener.onGroupExpand(pos);
    }

    /** Adds items at the end of the root list. */
    public void appendRoot(LinkedList<? extends MoreExpandableItemInfo> list) {
        if (mExpandAdapter == null) return;
        mExpandAdapter.appendRoot(list);
        mExpandAdapter.notifyDataSetChanged();
    }

    /** Replaces the root list on the UI thread later; nothing stays expanded. */
    public void changeRoot(final LinkedList<? extends MoreExpandableItemInfo> list) {
        post(new Runnable() {
            public void run() {
                BlockingChangeRoot(list);
            }
        });
    }

    /** Replaces the root list now; nothing stays expanded. */
    public void BlockingChangeRoot(LinkedList<? extends MoreExpandableItemInfo> list) {
        if (mExpandAdapter == null) return;
        mExpandAdapter.setRoot(list);
        mExpandAdapter.notifyDataSetChanged();
    }

    /** Removes the root item at index. */
    public void deleteItem(int index) {
        if (mExpandAdapter == null) return;
        mExpandAdapter.removeRoot(index);
        mExpandAdapter.notifyDataSetChanged();
    }

    public void appendChildren(MoreExpandableItemInfo group, LinkedList<? extends MoreExpandableItemInfo> list) {
        if (mExpandAdapter == null || group == null) return;
        mExpandAdapter.setChildren(group, list, true);
        mExpandAdapter.notifyDataSetChanged();
    }

    public void changeChildren(MoreExpandableItemInfo group, LinkedList<? extends MoreExpandableItemInfo> list) {
        if (mExpandAdapter == null || group == null) return;
        mExpandAdapter.setChildren(group, list, false);
        mExpandAdapter.notifyDataSetChanged();
    }

    /** Sets the group's children and expands it at once, without telling the expand listener. */
    public void expandAndSetChildrenWithOutAnimation(MoreExpandableItemInfo group, LinkedList<? extends MoreExpandableItemInfo> list) {
        if (mExpandAdapter == null || group == null) return;
        expand(group, list, false);
    }

    /** Collapses every expanded group, deepest first. */
    public void collapseAll() {
        if (mExpandAdapter == null) return;
        MoreExpandableItemInfo top = mExpandAdapter.mExpanded;
        while (top != null && top.mParent != null) top = top.mParent;
        if (top != null) collapse(top, true);
    }

    /** The deepest expanded item, or null. */
    public MoreExpandableItemInfo getCurrentExpanded() {
        return mExpandAdapter == null ? null : mExpandAdapter.mExpanded;
    }

    /** List position of the deepest expanded item, or -1. */
    public int getCurrentExpandedPosition() {
        return mExpandAdapter == null ? -1 : mExpandAdapter.indexOf(mExpandAdapter.mExpanded);
    }
}
