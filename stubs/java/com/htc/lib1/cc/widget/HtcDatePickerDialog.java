// Stand-in for the common-controls date picker dialog: an AlertDialog around an HtcDatePicker whose
// positive button reports the picked date to the listener.
package com.htc.lib1.cc.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class HtcDatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {
    public interface OnDateSetListener {
        void onDateSet(HtcDatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    private final HtcDatePicker mPicker;
    private final OnDateSetListener mListener;

    public HtcDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        super(context);
        mListener = listener;
        mPicker = new HtcDatePicker(context);
        mPicker.updateDate(year, monthOfYear, dayOfMonth);
        setView(mPicker);
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
    }

    public HtcDatePicker getDatePicker() {
        return mPicker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && mListener != null) {
            mPicker.clearFocus();
            mListener.onDateSet(mPicker, mPicker.getYear(), mPicker.getMonth(), mPicker.getDayOfMonth());
        }
    }
}
