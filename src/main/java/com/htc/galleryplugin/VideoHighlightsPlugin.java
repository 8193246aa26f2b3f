/*
 * Gallery plugin whose UI and launch target live in a separate host app. Hosts are found by
 * scanning installed applications' metadata for a host key, and they are kept in a static list
 * sorted by declared version, highest first. The first host that supports local save, or failing
 * that the highest-version host, becomes getPackageName and supplies the title and icon. The
 * loader calls the static isSupportedVideoHighlights before any instance exists, and every
 * constructor rescans, so all instances share the latest host list. The plugin also removes an
 * older conflicting plugin from the shared list and reads a region flag that it caches statically.
 */
package com.htc.galleryplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.htc.lib0.customization.HtcWrapCustomizationManager;
import com.htc.lib0.customization.HtcWrapCustomizationReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class VideoHighlightsPlugin extends GalleryBasePlugin {
    private static final String LOG_TAG = VideoHighlightsPlugin.class.getSimpleName();

    /**
     * Holds the list last given to manageConflictPlugins. The list is edited in place, so the
     * caller sees the removal.
     */
    private ArrayList<GalleryBasePlugin> mPluginList;
    private String mPrimaryText = null;
    private Drawable mImageDrawable = null;
    private static class PluginBundle {
        private static class ClassName {
            /**
             * Activity class that launch starts inside whichever host package it picks.
             */
            private static String VALUE = "com.htc.videohighlights.DispatcherActivity";
        }
    }

    private Context mContext;

    public VideoHighlightsPlugin(Context hostContext) {
        super(hostContext);
        mContext = hostContext;
        // Rescans installed hosts on every construction, refreshing the static host list before
        // initResources reads getPackageName.
        lookForVHHost(hostContext);
        initResources(hostContext);
    }

    /**
     * Launches the host's dispatcher activity, or the store page when no host supports local save.
     */
    @Override public boolean launch(Activity activity, Intent launchIntent, int requestCode) {
        // Only a host flagged for local save is launched here, never the highest-version host as a
        // fallback. Returns false only when an exception reaches this catch.
        // checkChinaAndLaunchGooglePlay handles its own ActivityNotFoundException, so a missing
        // store app still yields true.
        String packageName = getHostPackageNameSupportingLocalSave(activity);
        Log.d(LOG_TAG, "launch VideoHighlight activity from plugin, package name: " + packageName);
        boolean success = true;
        try {
            if (packageName != null) {
                launchIntent.setAction("com.htc.album.action.CREATE_VIEW");
                launchIntent.setClassName(packageName, PluginBundle.ClassName.VALUE);
                activity.startActivity(launchIntent);
            } else {
                checkChinaAndLaunchGooglePlay(activity);
            }
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    /**
     * Does nothing when isChina is true. Otherwise it opens the store listing through the market
     * scheme and, if no activity handles that, through the store's web page, logging an error when
     * neither resolves.
     */
    private static void checkChinaAndLaunchGooglePlay(Context context) {
        if (isChina()) {
            Log.d(LOG_TAG, "This is China sku, do nothing");
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + "com.htc.zero"));
                // NEW_TASK lets this start from a context that is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (android.content.ActivityNotFoundException anfe) {
                try{
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse("http://play.google.com/store/apps/details?id="
                                    + "com.htc.zero"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }catch(android.content.ActivityNotFoundException anfe2){
                    Log.e(LOG_TAG, "There is no activity can handle this action!!!");
                }
            }
        }
    }

    private static boolean isChina() {
        // True only when the region flag reads 3. When no customization reader is available the
        // flag comes back as 0, so this reports false.
        int region = checkCustomFlag_Int(AccType.REGION);
        Log.d(LOG_TAG, "[isChina] region: " + region);
        if (region == 3) {
            Log.d(LOG_TAG, "[isChina] is True");
            return true;
        }
        else {
            Log.d(LOG_TAG, "[isChina] is False");
            return false;
        }
    }

    private enum AccType {
        SKU_ID,
        REGION
    }

    /**
     * Static cache of flag values by key, shared by all instances.
     */
    private static HashMap<AccType, Object> mAccCache = null;
    private static int checkCustomFlag_Int(AccType key) {
        Log.d(LOG_TAG, "[checkCustomFlag_Int] Key is: " + key);
        // The first call only creates the map and skips the lookup. Later calls return a cached
        // Integer when that key was stored.
        if(mAccCache == null) {
            mAccCache = new HashMap<AccType, Object>();
        } else {
            Object cache = mAccCache.get(key);
            if(cache instanceof Integer) {
                return (Integer) cache;
            }
        }

        int v = 0;
        // Manager and reader are created lazily and kept in static fields. If no reader is
        // obtained, 0 is returned without being cached, so the next call tries again.
        if(mCustomizationReader_VIDEO == null) {
            if(mCustomizationManager == null){
                mCustomizationManager = new HtcWrapCustomizationManager();
            }
            if(mCustomizationManager != null) {
                mCustomizationReader_VIDEO = mCustomizationManager.getCustomizationReader("HtcVideoWidget",
                        1, true);
            }
        }
        if(mCustomizationReader_VIDEO != null) {
            // Each key reads its own setting with a default of 0 and caches the result, so a
            // stored 0 is reused too.
            switch (key) {
                case SKU_ID:
                    v = mCustomizationReader_VIDEO.readInteger("sku_id", 0);
                    mAccCache.put(key, v);
                    break;
                case REGION:
                    v = mCustomizationReader_VIDEO.readInteger("region", 0);
                    mAccCache.put(key, v);
                    break;
            }
            Log.d(LOG_TAG, "[checkCustomFlag_Int] Result is: " + v);
        }
        return v;
    }

    /*
     * [Plugin] Get the display title
     */
    @Override
    public String getTitle(){
        return mPrimaryText;
    }

    @Override
    public Drawable getIcon(){
        return mImageDrawable;
    }

    @Override
    public int getSupportedMediaTypes() {
        return 255;
    }

    @Override
    public long getSupportedHtcTypes() {
        return -2097153L;
    }

    @Override
    public String getFeature() {
        return "videohighlights";
    }

    @Override
    public boolean shouldHandleConflict() {
        return true;
    }

    @Override
    public ArrayList<GalleryBasePlugin> manageConflictPlugins(ArrayList<GalleryBasePlugin> pluginList) {
        mPluginList = pluginList;
        // A null or empty list is returned as is. Otherwise at most one entry is removed.
        if (mPluginList == null || mPluginList.size() == 0) {
            Log.d(LOG_TAG, "invalid mPluginList");
            return mPluginList;
        } else {
            return removeOldPluginZoeinList();
        }
    }

    /**
     * Resource names differ depending on whether the chosen host is the same package that the
     * store listing points to. A missing resource is logged and leaves the title or icon null, and
     * nothing is returned to signal the failure.
     */
    private void initResources(Context context) {
        Context pluginContext = createPluginContext(context);
        if (pluginContext == null) {
            Log.w(LOG_TAG, "[initResources]: no plugin context");
        } else {
            // After the constructor's scan this only reads the static list. It is null when no
            // host was found.
            String packageName = getPackageName();
            Resources pluginRes = pluginContext.getResources();
            if(packageName == null) {
                Log.e(LOG_TAG, "[initResources]: packageName is null");
                return;
            }

            String primaryTextId;
            String backgroundId;
            if (packageName.equals("com.htc.zero")) {

                primaryTextId = "plugin_primary_text";
            } else {
                primaryTextId = "plugin_zoe_primary_text";
            }
            if (packageName.equals("com.htc.zero")) {

                backgroundId = "plugin_background";
            } else {
                backgroundId = "plugin_zoe_background";
            }
            try {
                int primaryTextResId = pluginRes.getIdentifier(primaryTextId, "string", packageName);
                if (primaryTextResId > 0) {
                    mPrimaryText = pluginRes.getString(primaryTextResId);
                } else {
                    Log.d(LOG_TAG, "[initResources]: no definition - primary text res id");
                }
            } catch (Resources.NotFoundException e) {
                Log.w(LOG_TAG, "[initResources]: " + e);
            }

            try{
                int imageDrawableResId = pluginRes.getIdentifier(backgroundId, "drawable", packageName);
                if (imageDrawableResId > 0) {
                    mImageDrawable = pluginRes.getDrawable(imageDrawableResId);
                } else {
                    Log.d(LOG_TAG, "[initResources]: no definition - image drawable res id");
                }
            } catch (Resources.NotFoundException e) {
                Log.w(LOG_TAG, "[initResources]: " + e);
            }
        }
    }

    /**
     * Returns the context of the package that getPackageName reports: the host's own context when
     * they match, or else a package context. Any exception, including one from a null package name
     * or an uninstalled package, is logged and yields null.
     */
    private Context createPluginContext(Context context) {
        Context pluginContext = null;
        String packageName = getPackageName();
        try{
            if (packageName.equals(context.getPackageName())){
                pluginContext = context;
            }
            else{
                pluginContext = context.createPackageContext(
                        packageName, Context.CONTEXT_IGNORE_SECURITY);
            }
        } catch(Exception e) {
            Log.w(LOG_TAG, "[createPluginContext]: " + e);
        }
        // pluginContext == null will be checked by the caller.
        return pluginContext;
    }

    private static HtcWrapCustomizationManager mCustomizationManager = null;
    private static HtcWrapCustomizationReader mCustomizationReader_VIDEO = null;

    /*
     * remove plugin zoe in plugin list
     * return the plugin list
     */
    private ArrayList<GalleryBasePlugin> removeOldPluginZoeinList() {

        // Removes only the first entry whose package is one of the two listed names. Returning
        // right after remove stops the for-each loop from advancing its iterator over the changed
        // list, which would throw ConcurrentModificationException.
        for (GalleryBasePlugin plugin : mPluginList) {
            Log.d(LOG_TAG, "[removeOldPluginZoeinList] mPluginList plugin: " + plugin.getPackageName());
            if ("com.htc.zero".equals(plugin.getPackageName()) || "com.htc.zeroediting".equals(plugin.getPackageName())) {
                Log.d(LOG_TAG, "[removeOldPluginZoeinList] remove plugin: " + plugin.getPackageName());
                mPluginList.remove(plugin);
                return mPluginList;
            }
        }
        return mPluginList;
    }

    @Override
    public String getPackageName() {
        // Prefers the first host that supports local save, or else the highest-version host, and
        // is null when no host is known. It reads the static list, so the answer can change after
        // another instance rescans.
        String packageName = getHostPackageNameSupportingLocalSave(mContext);
        if (packageName == null) {
            packageName = getHostPackageName(mContext);
        }
        return packageName;
    }

    /**
     * Set by lookForVHHost even when the scan finds nothing, and never cleared. The lazy lookups
     * below therefore scan at most once, and only the constructor rescans.
     */
    private static boolean mIsInitialized = false;

    private static class HostPacakgeInfo {
        String packageName;
        String packagePath;
        float version;
        int packageVersionCode;
        boolean supportLocalSave;
    }

    /**
     * Static list of found hosts, highest declared version first. Every constructor clears and
     * refills it.
     */
    private static ArrayList<HostPacakgeInfo> mHsotInfoList = new ArrayList<HostPacakgeInfo>();

    /**
     * Walks the sorted list, so it returns the highest-version host that supports local save. For
     * example, a host at 2.0 without local save and one at 1.5 with it give the 1.5 host's
     * package.
     */
    private static String getHostPackageNameSupportingLocalSave(Context context) {
        if( !mIsInitialized) {
            lookForVHHost(context);
        }
        if(mHsotInfoList != null && mHsotInfoList.size() > 0) {
            for(HostPacakgeInfo hostInfo : mHsotInfoList) {
               if( hostInfo.supportLocalSave){
                   return hostInfo.packageName;
               }
            }

        }
        return null;
    }

    private static String getHostPackageName(Context context) {
        if( !mIsInitialized) {
            lookForVHHost(context);
        }
        String packageName = null;
        if(mHsotInfoList != null && mHsotInfoList.size() > 0) {
            // After sorting, index 0 holds the highest declared version.
            HostPacakgeInfo host = mHsotInfoList.get(0);
            packageName = host.packageName;
        }
        return packageName;
    }

    /**
     * False when no local-save host is found and isChina is true. Also false when no activity
     * resolves the dispatcher action, or when the action resolves to the caller's own package
     * while more than one host is known. Returns true otherwise.
     */
    public static boolean isSupportedVideoHighlights(Context context) {
        String packageName = getHostPackageNameSupportingLocalSave(context);
        Log.d(LOG_TAG, "[isSupportedVideoHighlights] getHostPackageNameSupportingLocalSave, packageName = " + packageName);
        if(packageName == null && isChina()) {
            return false;
        }
        Intent intent = new Intent("com.htc.videohighlights.intent.action.ZOEdispatcher");
        if (context == null ||  intent.resolveActivity(context.getPackageManager()) == null) {
            Log.d(LOG_TAG, "[isSupportedVideoHighlights]: cannot resolve ZeroEditing intent action!");
            return false;
        } else {
            String resolvePackageName = intent.resolveActivity(context.getPackageManager()).getPackageName();
            Log.d(LOG_TAG, "[isSupportedVideoHighlights]: the resolved package name is: " + resolvePackageName);
            if (resolvePackageName.equals(context.getPackageName()) && mHsotInfoList != null && mHsotInfoList.size() > 1) {
                Log.d(LOG_TAG, "[isSupportedVideoHighlights]: Zoe is disable in setting");
                return false;
            }
        }
        Log.d(LOG_TAG, "[isSupportedVideoHighlights]: ZeroEditing intent action resolved!");
        return true;
    }

    /**
     * Each entry records the scanning application's own package name and source path. The package
     * name declared in the metadata is used only to fetch a version code.
     */
    private static void lookForVHHost(Context context) {
        if(context == null) {
            Log.e(LOG_TAG, "[lookForVHHost] context is null");
            return ;
        }
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> appInfo =
                packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        // Cleared before the null check, so a failed query leaves an empty list that is marked as
        // initialized.
        mHsotInfoList.clear();
        if (appInfo == null) {
            mIsInitialized = true;
            return;
        }
        for (ApplicationInfo info : appInfo) {
            if (info == null) {
                continue;
            }
            try {
                Bundle appMeta = info.metaData;
                if (appMeta == null) {
                    continue;
                }
                String packageName = appMeta.getString("htc_videohighlights_host_pkg");
                if (packageName != null) {
                    Log.d(LOG_TAG, "[lookForVHHost] host package found: " + info.packageName
                            + ", version:" + appMeta.getFloat("htc_videohighlights_host_version"));
                    // Throws NameNotFoundException when the declared package is not installed.
                    // That skips the whole entry, because the host is added only afterwards.
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                    HostPacakgeInfo host = new HostPacakgeInfo();
                    host.packageName = info.packageName;
                    host.packagePath = info.sourceDir;
                    // Defaults to 0 when the key is missing, so such a host sorts after any host
                    // with a positive version.
                    host.version = appMeta.getFloat("htc_videohighlights_host_version");
                    host.supportLocalSave = appMeta.getBoolean("htc_videohighlights_host_support_local_save", false);
                    if (packageInfo != null) {
                        host.packageVersionCode = packageInfo.versionCode;
                    }
                    mHsotInfoList.add(host);

                    if (!packageName.equals(info.packageName)) {
                        Log.d(LOG_TAG, "[lookForVHHost] host package declaration: " + packageName);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(LOG_TAG, null, e);
            }
        }
        // highest host version first
        Collections.sort(mHsotInfoList, new Comparator<HostPacakgeInfo>() {
            public int compare(HostPacakgeInfo lhs, HostPacakgeInfo rhs) {
                return lhs.version < rhs.version ? 1 : (lhs.version == rhs.version ? 0 : -1);
            }
        });
        mIsInitialized = true;
    }
}
