// Stand-in for the common-controls recipient area: the recipients as buttons that wrap into
// lines; at most a set number of lines is shown and the rest is reached by scrolling. Adding,
// removing and tapping a button is reported to a callback.
package com.htc.lib1.cc.widget.recipientblock;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import java.util.ArrayList;

public class ComposeRecipientArea extends ScrollView {

    public interface ComposeRecipientCallBack {
        void onReceiverButtonClick(ComposeRecipientArea area, ReceiverList receiver);

        void afterAddSingleReceiver(ComposeRecipientArea area, ReceiverList receiver, boolean plusFrequency);

        void afterAddMultipleReceivers(ComposeRecipientArea area, ArrayList<ReceiverList> receivers, boolean plusFrequency);

        void afterRemoveSingleReceiver(ComposeRecipientArea area, ReceiverList receiver, boolean minusFrequency);
    }

    private final FlowLayout mFlow;
    private ComposeRecipientCallBack mCallBack;
    private int mMaxLines = Integer.MAX_VALUE;

    public ComposeRecipientArea(Context context) {
        this(context, null);
    }

    public ComposeRecipientArea(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFlow = new FlowLayout(context);
        addView(mFlow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Number of lines of buttons shown at most. */
    public void setShowAllPreviewLinesNum(int lines) {
        mMaxLines = Math.max(1, lines);
        requestLayout();
    }

    public void setComposeRecipientCallBack(ComposeRecipientCallBack callBack) {
        mCallBack = callBack;
    }

    public void addSingleRecipientByReceiverList(ReceiverList receiver, boolean plusFrequency) {
        if (receiver == null) return;
        addButton(receiver);
        if (mCallBack != null) mCallBack.afterAddSingleReceiver(this, receiver, plusFrequency);
    }

    public void addMultipleRecipientsByReceiverLists(ArrayList<ReceiverList> receivers, boolean plusFrequency) {
        if (receivers == null) return;
        for (ReceiverList r : receivers) {
            if (r != null) addButton(r);
        }
        if (mCallBack != null) mCallBack.afterAddMultipleReceivers(this, receivers, plusFrequency);
    }

    public void removeSingleRecipientByReceiverList(ReceiverList receiver, boolean minusFrequency) {
        for (int i = 0; i < mFlow.getChildCount(); i++) {
            if (mFlow.getChildAt(i).getTag() == receiver) {
                mFlow.removeViewAt(i);
                if (mCallBack != null) mCallBack.afterRemoveSingleReceiver(this, receiver, minusFrequency);
                return;
            }
        }
    }

    private void addButton(final ReceiverList receiver) {
        Button b = new Button(getContext());
        b.setText(receiver.name);
        b.setAllCaps(false);
        b.setTag(receiver);
        b.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mCallBack != null) mCallBack.onReceiverButtonClick(ComposeRecipientArea.this, receiver);
            }
        });
        mFlow.addView(b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int limit = mFlow.heightOfLines(mMaxLines) + getPaddingTop() + getPaddingBottom();
        if (getMeasuredHeight() > limit) setMeasuredDimension(getMeasuredWidth(), limit);
    }

    /** Lays its children out left to right, starting a new line where one does not fit. */
    private static class FlowLayout extends ViewGroup {
        private final ArrayList<Integer> mLineBottoms = new ArrayList<Integer>();

        FlowLayout(Context context) {
            super(context);
        }

        int heightOfLines(int lines) {
            if (mLineBottoms.size() <= lines) return getMeasuredHeight();
            return mLineBottoms.get(lines - 1) + getPaddingBottom();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int right = width - getPaddingRight();
            int x = getPaddingLeft(), y = getPaddingTop(), lineH = 0;
            mLineBottoms.clear();
            for (int i = 0; i < getChildCount(); i++) {
                View c = getChildAt(i);
                c.measure(MeasureSpec.makeMeasureSpec(Math.max(0, right - getPaddingLeft()), MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                if (x > getPaddingLeft() && x + c.getMeasuredWidth() > right) {
                    mLineBottoms.add(y + lineH);
                    x = getPaddingLeft();
                    y += lineH;
                    lineH = 0;
                }
                x += c.getMeasuredWidth();
                lineH = Math.max(lineH, c.getMeasuredHeight());
            }
            if (lineH > 0) mLineBottoms.add(y + lineH);
            setMeasuredDimension(width, y + lineH + getPaddingBottom());
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int right = r - l - getPaddingRight();
            int x = getPaddingLeft(), y = getPaddingTop(), lineH = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View c = getChildAt(i);
                if (x > getPaddingLeft() && x + c.getMeasuredWidth() > right) {
                    x = getPaddingLeft();
                    y += lineH;
                    lineH = 0;
                }
                c.layout(x, y, x + c.getMeasuredWidth(), y + c.getMeasuredHeight());
                x += c.getMeasuredWidth();
                lineH = Math.max(lineH, c.getMeasuredHeight());
            }
        }
    }
}
