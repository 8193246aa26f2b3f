// Stand-in for the common-controls alert dialog: an AlertDialog with its Builder, a list, an optional
// check box, and a listener told when an action mode starts in it.
package com.htc.lib1.cc.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.ActionMode;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.htc.lib1.cc.app.OnActionModeChangedListener;

public class HtcAlertDialog extends AlertDialog {
    private ListView mList;
    private OnActionModeChangedListener mActionModeListener;
    private boolean mLinkMessage;

    protected HtcAlertDialog(Context context) {
        super(context);
    }

    public void setOnActionModeChangedListener(OnActionModeChangedListener listener) {
        mActionModeListener = listener;
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        if (mActionModeListener != null) mActionModeListener.onActionModeStarted(mode);
    }

    @Override
    protected void onStart() {
        super.onStart();
        View message = findViewById(android.R.id.message);
        if (mLinkMessage && message instanceof android.widget.TextView) {
            ((android.widget.TextView) message).setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
        }
    }

    /** The spacer shown just before the positive button in the button bar, or null. */
    public View getPadding1() {
        View pos = getButton(BUTTON_POSITIVE);
        if (pos == null || !(pos.getParent() instanceof android.view.ViewGroup)) return null;
        android.view.ViewGroup bar = (android.view.ViewGroup) pos.getParent();
        int i = bar.indexOfChild(pos) - 1;
        View before = i >= 0 ? bar.getChildAt(i) : null;
        return before instanceof android.widget.Button ? null : before;
    }

    @Override
    public ListView getListView() {
        return mList != null ? mList : super.getListView();
    }

    public static class Builder {
        private final Context mContext;
        private CharSequence mTitle, mMessage;
        private boolean mLinkMessage;
        private Drawable mIcon;
        private int mIconId;
        private View mView;
        private final CharSequence[] mButtonText = new CharSequence[3];
        private final DialogInterface.OnClickListener[] mButtonListener = new DialogInterface.OnClickListener[3];
        private boolean mCancelable = true;
        private DialogInterface.OnCancelListener mOnCancel;
        private DialogInterface.OnDismissListener mOnDismiss;
        private DialogInterface.OnKeyListener mOnKey;
        private ListAdapter mAdapter;
        private int mCheckedItem = -1;
        private boolean mSingleChoice;
        private DialogInterface.OnClickListener mItemListener;
        private String mCheckText;
        private boolean mChecked, mCheckEnabled;
        private CompoundButton.OnCheckedChangeListener mCheckListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Context getContext() {
            return mContext;
        }

        public Builder setTitle(CharSequence title) { mTitle = title; return this; }
        public Builder setTitle(int titleId) { return setTitle(mContext.getText(titleId)); }
        public Builder setMessage(CharSequence message) { mMessage = message; return this; }
        /** Message whose web addresses, e-mail addresses etc. (Linkify mask) become tappable links. */
        public Builder setMessage(CharSequence message, int linkifyMask) {
            android.text.SpannableString text = new android.text.SpannableString(message == null ? "" : message);
            mLinkMessage = android.text.util.Linkify.addLinks(text, linkifyMask);
            return setMessage(text);
        }
        public Builder setMessage(int messageId) { return setMessage(mContext.getText(messageId)); }
        public Builder setIcon(int iconId) { mIconId = iconId; return this; }
        public Builder setIcon(Drawable icon) { mIcon = icon; return this; }
        public Builder setView(View view) { mView = view; return this; }
        public Builder setCancelable(boolean cancelable) { mCancelable = cancelable; return this; }
        public Builder setOnCancelListener(DialogInterface.OnCancelListener l) { mOnCancel = l; return this; }
        public Builder setOnDismissListener(DialogInterface.OnDismissListener l) { mOnDismiss = l; return this; }
        public Builder setOnKeyListener(DialogInterface.OnKeyListener l) { mOnKey = l; return this; }

        private Builder button(int index, CharSequence text, DialogInterface.OnClickListener l) {
            mButtonText[index] = text;
            mButtonListener[index] = l;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener l) { return button(0, text, l); }
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener l) { return button(0, mContext.getText(textId), l); }
        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener l) { return button(1, text, l); }
        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener l) { return button(1, mContext.getText(textId), l); }
        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener l) { return button(2, text, l); }
        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener l) { return button(2, mContext.getText(textId), l); }

        public Builder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener l) {
            mAdapter = adapter;
            mItemListener = l;
            return this;
        }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener l) {
            return setAdapter(new ArrayAdapter<CharSequence>(mContext, android.R.layout.simple_list_item_1, items), l);
        }

        public Builder setSingleChoiceItems(ListAdapter adapter, int checkedItem, DialogInterface.OnClickListener l) {
            mSingleChoice = true;
            mCheckedItem = checkedItem;
            return setAdapter(adapter, l);
        }

        /** Adds a check box with this text under the dialog's content. */
        public Builder setCheckBox(String text, boolean checked, CompoundButton.OnCheckedChangeListener l, boolean enabled) {
            mCheckText = text;
            mChecked = checked;
            mCheckListener = l;
            mCheckEnabled = enabled;
            return this;
        }

        public HtcAlertDialog create() {
            final HtcAlertDialog dialog = new HtcAlertDialog(mContext);
            if (mTitle != null) dialog.setTitle(mTitle);
            if (mMessage != null) dialog.setMessage(mMessage);
            dialog.mLinkMessage = mLinkMessage;
            if (mIcon != null) dialog.setIcon(mIcon);
            else if (mIconId != 0) dialog.setIcon(mIconId);
            int[] which = {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL};
            for (int i = 0; i < 3; i++) {
                if (mButtonText[i] != null) dialog.setButton(which[i], mButtonText[i], mButtonListener[i]);
            }
            LinearLayout content = new LinearLayout(mContext);
            content.setOrientation(LinearLayout.VERTICAL);
            if (mAdapter != null) {
                ListView list = new ListView(mContext);
                list.setAdapter(mAdapter);
                if (mSingleChoice) {
                    list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    if (mCheckedItem >= 0) list.setItemChecked(mCheckedItem, true);
                }
                final DialogInterface.OnClickListener itemListener = mItemListener;
                final boolean dismissOnClick = !mSingleChoice;
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        if (itemListener != null) itemListener.onClick(dialog, position);
                        if (dismissOnClick) dialog.dismiss();
                    }
                });
                dialog.mList = list;
                content.addView(list);
            }
            if (mView != null) content.addView(mView);
            if (mCheckText != null) {
                CheckBox check = new CheckBox(mContext);
                check.setText(mCheckText);
                check.setChecked(mChecked);
                check.setEnabled(mCheckEnabled);
                check.setOnCheckedChangeListener(mCheckListener);
                content.addView(check);
            }
            if (content.getChildCount() == 1 && mView != null) dialog.setView(mView = detach(content));
            else if (content.getChildCount() > 0) dialog.setView(content);
            dialog.setCancelable(mCancelable);
            if (mCancelable) dialog.setCanceledOnTouchOutside(true);
            dialog.setOnCancelListener(mOnCancel);
            dialog.setOnDismissListener(mOnDismiss);
            dialog.setOnKeyListener(mOnKey);
            return dialog;
        }

        private static View detach(LinearLayout content) {
            View v = content.getChildAt(0);
            content.removeAllViews();
            return v;
        }

        public HtcAlertDialog show() {
            HtcAlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
