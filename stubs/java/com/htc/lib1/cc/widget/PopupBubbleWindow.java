// Stand-in for the common-controls bubble popup: a PopupWindow that also tells when the user (a tap
// on it or outside it) rather than the code dismissed it.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

public class PopupBubbleWindow extends PopupWindow {
    public interface OnDismissListener extends PopupWindow.OnDismissListener {
    }

    public interface OnUserDismissListener {
        void onDismiss();
    }

    private OnDismissListener mDismissListener;
    private OnUserDismissListener mUserDismissListener;
    private boolean mUserDismiss;

    public PopupBubbleWindow(Context context) {
        super(context);
        setBackgroundDrawable(new ColorDrawable(0xE0303030));
        setOutsideTouchable(true);
        setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_OUTSIDE || action == MotionEvent.ACTION_UP) {
                    mUserDismiss = true;
                    dismiss();
                    return true;
                }
                return false;
            }
        });
        super.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                boolean byUser = mUserDismiss;
                mUserDismiss = false;
                if (byUser && mUserDismissListener != null) mUserDismissListener.onDismiss();
                if (mDismissListener != null) mDismissListener.onDismiss();
            }
        });
    }

    public void setOnDismissListener(OnDismissListener listener) {
        mDismissListener = listener;
    }

    public void setOnUserDismissListener(OnUserDismissListener listener) {
        mUserDismissListener = listener;
    }
}
