/*
 * A progress dialog that keeps two independent counters: one drives the bar and a percent label,
 * the other a "done/total" number label. Call initialProgresDialog before showing it, since that
 * sets the style and registers the listeners. On show, onProgressDialogShow looks up the bar and
 * percent views by resource name. Later updates write to those views, or to the superclass
 * progress while the bar view is still null. A keep-screen-on flag is applied to the bar on show
 * and cleared on dismiss.
 */
package com.htc.album.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib1.cc.app.HtcProgressDialog;

import java.math.RoundingMode;
import java.text.NumberFormat;

public class GalleryProgressDialog
extends HtcProgressDialog {
    private final String LOG_TAG = GalleryProgressDialog.class.getSimpleName();
    /**
     * Both maxima start at -1 until a setter runs, so a percent computed before then divides by
     * -1.
     */
    private int mExpandMaxCount = -1;
    private int mGeneralMaxCount = -1;
    private int mExpandProgressCount = 0;
    private int mGeneralProgressCount = 0;

    private ProgressBar mProgressBar = null;
    protected TextView mProgressNumber = null;
    private TextView mProgressPercent = null;

    private String mProgressNumberFormat = null;
    private NumberFormat mProgressPercentFormat = null;

    /**
     * Kept so resource ids can be resolved against the app's own package when the dialog is shown.
     */
    private Context mContext = null;

    private boolean mKeepScreenOnWhenShow = false;

    public GalleryProgressDialog(Context context) {
        super(context);
        mContext =context;
        mProgressNumberFormat = "%d/%d";

        // The percent instance multiplies the ratio by 100, and FLOOR with no fraction digits
        // truncates: 2 of 3 gives 0.667, shown as "66%", so "100%" appears only once the count
        // reaches the max.
        mProgressPercentFormat = NumberFormat.getPercentInstance();
        mProgressPercentFormat.setMaximumFractionDigits(0);
        mProgressPercentFormat.setRoundingMode(RoundingMode.FLOOR);

        mKeepScreenOnWhenShow = false;
    }
//------------------------------Initialize Dialog------------------------------
//Initial progress dialog
    public void initialProgresDialog(){
        this.setProgressStyle(1);
        // Resets the bar counter; before the first show mProgressBar is null, so the value goes to
        // the superclass progress.
        setProgressPercent(0);

        setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                onProgressDialogShow();
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing keep-screen-on on dismiss stops the screen staying awake after the
                // dialog is gone, and resetting the flag means the next show starts with it off.
                if (mProgressBar != null && mProgressBar.getKeepScreenOn()) {
                    mProgressBar.setKeepScreenOn(false);
                }
                mKeepScreenOnWhenShow = false;
            }
        });
    }
    protected void onProgressDialogShow(){
        int progressBarID = 0;
        int percentBarID = 0;
        String package_name = mContext.getPackageName();
        // Looks up the ids by name in the app package; getIdentifier returns 0 when no such
        // resource exists.
        progressBarID = mContext.getResources().getIdentifier("id/progress", null, package_name);
        percentBarID = mContext.getResources().getIdentifier("id/progress_percent", null, package_name);

        Log.d(LOG_TAG, "[initialProgresDialog]" + progressBarID + ","+ percentBarID);

        mProgressBar = (ProgressBar) findViewById(progressBarID);
        mProgressNumber = (TextView) findViewById(android.R.id.text2);
        // The stock number view is hidden, so numeric text set later through setNumberText is not
        // visible.
        mProgressNumber.setVisibility(View.GONE);
        mProgressPercent = (TextView)findViewById(percentBarID);

        // Without the custom bar, the max goes to the superclass; otherwise it is set on the found
        // bar, which also receives the keep-screen-on flag.
        if (mProgressBar == null) {
            setMax(mExpandMaxCount);
        } else {
            mProgressBar.setMax(mExpandMaxCount);
            mProgressBar.setKeepScreenOn(mKeepScreenOnWhenShow);
        }
    }

//------------------------------Update Bar Studio------------------------------
    public void incrementProgressPercentBy(int add){
        // Adds to the running count with no clamping: with a max of 10, reaching 12 shows "120%".
        mExpandProgressCount += add;
        if (mProgressBar == null) {
            super.setProgress(mExpandProgressCount);
        } else {
            mProgressBar.setProgress(mExpandProgressCount);
        }
        setPercentText(getPercentFormatString(mExpandProgressCount, mExpandMaxCount));
    }
    /**
     * Touches only the numeric counter; the bar and percent label stay as they are.
     */
    public void incrementProgressNumberBy(int add){
        mGeneralProgressCount+=add;
        setNumberText(getNumberFormatString(mGeneralProgressCount,mGeneralMaxCount));
    }

    private String getNumberFormatString(int left, int right) {
        String format = mProgressNumberFormat;
        // Fills "%d/%d" with the count and max, so 3 of 10 gives "3/10".
        return String.format(format, left, right);
    }
    private String getPercentFormatString(int left, int right) {
        // Double division does not throw: a max of 0 yields Infinity or NaN instead of an
        // exception.
        double percent = (double) left / (double) right;
        String format = mProgressPercentFormat.format(percent);
        SpannableString tmp = new SpannableString(format);
        tmp.setSpan(new StyleSpan(Typeface.NORMAL), 0, tmp.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return tmp.toString();
    }
    protected void setNumberText(String text) {
        if (mProgressNumber != null) {
            mProgressNumber.setText(text);
        }
    }
    protected void setPercentText(String text) {
        if (mProgressPercent != null) {
            mProgressPercent.setText(text);
        }
    }

//------------------------------Update Bar Studio------------------------------
    public void setProgressPercent(int count){
        // Sets the absolute bar value instead of adding to it, then refreshes the percent text the
        // same way as incrementProgressPercentBy.
        mExpandProgressCount = count;
        if (mProgressBar == null) {
            super.setProgress(mExpandProgressCount);
        } else {
            mProgressBar.setProgress(mExpandProgressCount);
        }
        setPercentText(getPercentFormatString(mExpandProgressCount, mExpandMaxCount));
    }
    public void setProgressNumber(int count){
        mGeneralProgressCount = count;
        setNumberText(getNumberFormatString(mGeneralProgressCount,mGeneralMaxCount));
    }
    public void setExpandMaxCount(int count) {
        // Stored so onProgressDialogShow applies it if the bar has not been found yet; the percent
        // text is not refreshed until the next progress update.
        mExpandMaxCount = count;
        if (mProgressBar != null) {
            mProgressBar.setMax(count);
        }
    }
    public void setGeneralMaxCount(int count) {
        // Affects only number texts produced after this call.
        mGeneralMaxCount = count;
    }
}
