/*
 * Watches for theme changes through HtcCommonUtil and, on the next resume after one, rebuilds the
 * dialog by calling the overridable createHtcAlertDialog hook. The observer only raises a flag.
 * onResume consumes and clears that flag, and onDestroy removes the registrations made in
 * onCreate.
 */
package com.htc.mediamanager.activity;

import android.app.Activity;
import android.os.Bundle;

import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.mediamanager.LOG;

public class HtcDialogActivity extends Activity
{
    private final static String TAG = HtcDialogActivity.class.getSimpleName();

    /**
     * Set by the observer and cleared in onResume, so any number of changes while paused lead to a
     * single rebuild on the next resume.
     */
    protected boolean mIsThemeChanged = false;

    protected HtcCommonUtil.ThemeChangeObserver mThemeChangeObserver = new HtcCommonUtil.ThemeChangeObserver() {
        @Override
        public void onThemeChange(int theme) {
            mIsThemeChanged = true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The same observer is registered under two ids, and onDestroy unregisters it with the
        // matching ids.
        HtcCommonUtil.registerThemeChangeObserver(this, 0, mThemeChangeObserver);
        HtcCommonUtil.registerThemeChangeObserver(this, 1, mThemeChangeObserver);

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (mIsThemeChanged)
        {
            // The rebuild is deferred to the next animation frame of the window, so it runs after
            // the resume has completed.
            getWindow().getDecorView().postOnAnimation(new Runnable() {
                @Override
                public void run() {
                    HtcCommonUtil.notifyChange(getApplicationContext(), 4);
                    createHtcAlertDialog();
                }
            });
            // Cleared right away, before the posted runnable runs, so a second resume before that
            // frame cannot queue another rebuild.
            mIsThemeChanged = false;
        }
    }

    /**
     * Empty hook that subclasses override to build their dialog, both on first creation and after
     * a theme change.
     */
    protected void createHtcAlertDialog()
    {

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A failure to unregister is only logged, so destruction always completes.
        try {
            HtcCommonUtil.unregisterThemeChangeObserver(0, mThemeChangeObserver);
            HtcCommonUtil.unregisterThemeChangeObserver(1, mThemeChangeObserver);
        } catch (Exception e) {
            LOG.E(TAG, e.toString());
        }
    }



}
