/*
 * Both the support check and the launcher go through findDispatcher, so they always agree on
 * whether a dispatcher exists. The probe tries each package in turn for the same dispatcher
 * activity.
 */
package com.htc.galleryplugin.utility;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/** Finds and starts the hyperlapse (semi-video) editor of the Zoe or video player app. */
public class HyperlapsePluginUtil {
    /**
     * Order matters: the first package that has the dispatcher is the one used.
     */
    private static final String[] PACKAGES = {"com.htc.zero", "com.htc.video"};
    private static final String DISPATCHER = "com.htc.trimslow.activity.DispatcherActivity";

    private static ComponentName findDispatcher(Context context) {
        PackageManager pm = context.getPackageManager();
        for (String pkg : PACKAGES) {
            ComponentName cn = new ComponentName(pkg, DISPATCHER);
            try {
                // Throws NameNotFoundException when the package or the activity is absent; the
                // returned info is ignored because only existence matters.
                pm.getActivityInfo(cn, 0);
                return cn;
            } catch (PackageManager.NameNotFoundException e) {
                // try the next package
            }
        }
        return null;
    }

    public static boolean isSupportSemiVideo(Context context) {
        return findDispatcher(context) != null;
    }

    /**
     * Sets the component on the caller's intent; false means nothing was started, so no result
     * will come back for requestCode.
     */
    public static boolean launchForSemiVideo(Activity activity, Intent intent, int requestCode) {
        ComponentName cn = findDispatcher(activity);
        if (cn == null) {
            return false;
        }
        intent.setComponent(cn);
        activity.startActivityForResult(intent, requestCode);
        return true;
    }
}
