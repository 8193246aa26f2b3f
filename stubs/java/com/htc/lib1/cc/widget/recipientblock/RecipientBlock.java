// Stand-in for the common-controls recipient block: a ComposeRecipientArea above an input line
// (an auto-complete text field and a picker button).
package com.htc.lib1.cc.widget.recipientblock;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.htc.lib1.cc.widget.HtcAutoCompleteTextView;
import com.htc.lib1.cc.widget.HtcImageButton;

public class RecipientBlock extends LinearLayout {
    private final ComposeRecipientArea mArea;
    private final HtcAutoCompleteTextView mInput;
    private final HtcImageButton mPicker;

    public RecipientBlock(Context context) {
        this(context, null);
    }

    public RecipientBlock(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mArea = new ComposeRecipientArea(context);
        addView(mArea, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(HORIZONTAL);
        mInput = new HtcAutoCompleteTextView(context);
        mInput.setSingleLine(true);
        line.addView(mInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mPicker = new HtcImageButton(context);
        mPicker.setImageResource(android.R.drawable.ic_input_add);
        line.addView(mPicker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * @param pickerListener told when the picker button is tapped (null: the button does nothing)
     * @param inputEnabled whether text can be typed into the input field
     * @param showPicker whether the picker button is shown
     */
    public void setup(Activity activity, View.OnClickListener pickerListener, boolean inputEnabled, boolean showPicker) {
        mPicker.setOnClickListener(pickerListener);
        mPicker.setVisibility(showPicker ? VISIBLE : GONE);
        mInput.setEnabled(inputEnabled);
    }

    public ComposeRecipientArea getComposeRecipientArea() {
        return mArea;
    }

    public HtcAutoCompleteTextView getInputTextView() {
        return mInput;
    }

    public HtcImageButton getPickerButton() {
        return mPicker;
    }
}
