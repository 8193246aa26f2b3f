// Stand-in for the common-controls popup wrapper: shows a list popup at an anchor view, expanding
// down, up or to the side.
package com.htc.lib1.cc.widget;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

public class HtcPopupWindowWrapper {
    private View mAnchor;
    private ListAdapter mAdapter;
    private AdapterView.OnItemClickListener mItemClick;
    private PopupBubbleWindow.OnDismissListener mDismiss;
    private int mDirection = 2;
    private android.widget.ListPopupWindow mPopup;

    /** Forwards a tap in the share list, then closes the popup. */
    public class ShareViaOnItemClickListener implements AdapterView.OnItemClickListener {
        private final HtcShareViaMultipleAdapter mShareAdapter;
        private final AdapterView.OnItemClickListener mListener;

        public ShareViaOnItemClickListener(HtcShareViaMultipleAdapter adapter, AdapterView.OnItemClickListener listener) {
            mShareAdapter = adapter;
            mListener = listener;
        }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mListener != null && mShareAdapter != null && position < mShareAdapter.getCount()) {
                mListener.onItemClick(parent, view, position, id);
            }
            dismiss();
        }
    }

    public void setArchorView(View anchor) {
        mAnchor = anchor;
    }

    public void setAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        if (mPopup != null) mPopup.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mItemClick = listener;
        if (mPopup != null) mPopup.setOnItemClickListener(listener);
    }

    public void setOnDismissListener(PopupBubbleWindow.OnDismissListener listener) {
        mDismiss = listener;
        if (mPopup != null) mPopup.setOnDismissListener(listener);
    }

    /** 1 expands above the anchor, 2 below it, 3 beside it. */
    public void setExpandDirection(int direction) {
        mDirection = direction;
    }

    public void showPopupWindow() {
        if (mAnchor == null || mAdapter == null) return;
        if (mPopup == null) mPopup = new android.widget.ListPopupWindow(mAnchor.getContext());
        mPopup.setAnchorView(mAnchor);
        mPopup.setAdapter(mAdapter);
        mPopup.setOnItemClickListener(mItemClick);
        mPopup.setOnDismissListener(mDismiss);
        mPopup.setModal(true);
        int width = Math.max(mAnchor.getWidth() * 3, mAnchor.getResources().getDisplayMetrics().widthPixels / 2);
        mPopup.setContentWidth(width);
        mPopup.setHorizontalOffset(mDirection == 3 ? -width : 0);
        int rowHeight = (int) (48 * mAnchor.getResources().getDisplayMetrics().density);
        int height = rowHeight * mAdapter.getCount();
        mPopup.setVerticalOffset(mDirection == 1 ? -(mAnchor.getHeight() + height)
                : mDirection == 3 ? -mAnchor.getHeight() : 0);
        mPopup.show();
    }

    public boolean isPopupShowing() {
        return mPopup != null && mPopup.isShowing();
    }

    public void dismiss() {
        if (mPopup != null) mPopup.dismiss();
    }

    public void dismissWithoutAnimation() {
        if (mPopup != null) {
            mPopup.setAnimationStyle(0);
            mPopup.dismiss();
        }
    }
}
