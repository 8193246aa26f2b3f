// Stand-in for the common-controls adapter view base: an AdapterView that reports item clicks
// to its own listener type and keeps the first visible adapter position of its children.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

public abstract class HtcAdapterView2<T extends Adapter> extends AdapterView<T> {

    public interface OnItemClickListener {
        void onItemClick(HtcAdapterView2<?> parent, View view, int position, long id);
    }

    /** Adapter position of the child at index 0. */
    protected int mFirstPosition;
    private OnItemClickListener mItemClickListener;

    public HtcAdapterView2(Context context) {
        super(context);
    }

    public HtcAdapterView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        boolean handled = super.performItemClick(view, position, id);
        if (mItemClickListener != null) {
            if (!handled) playSoundEffect(android.view.SoundEffectConstants.CLICK);
            mItemClickListener.onItemClick(this, view, position, id);
            handled = true;
        }
        return handled;
    }

    @Override
    public int getFirstVisiblePosition() {
        return mFirstPosition;
    }

    @Override
    public int getLastVisiblePosition() {
        return mFirstPosition + getChildCount() - 1;
    }
}
