/*
 * Gallery plugin that takes its title and icon from another installed package rather than from its
 * own resources. The constructor tries the first candidate package and then the fallback one. The
 * package that supplies both resources becomes what getPackageName reports, and launch hands off
 * to HyperlapsePluginUtil. Title and icon are read only once, so an existing instance never picks
 * up a package installed later.
 */
package com.htc.galleryplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.htc.galleryplugin.utility.HyperlapsePluginUtil;

public class HyperlapsePlugin extends GalleryBasePlugin {
    private static final String TAG = HyperlapsePlugin.class.getSimpleName();

    private String mTitleText = null;
    private Drawable mImageDrawable = null;
    private Context mContext = null;
    private String mTargetPackageName = null;

    public HyperlapsePlugin(Context hostContext) {
        super(hostContext);
        Log.d(TAG,"HyperlapsePlugin loaded");
        // Must be set before initResources runs, because createPluginContext reads it.
        mContext = hostContext;

        // first load resources from the Zoe package
        if (initResources("com.htc.zero")){
            mTargetPackageName = "com.htc.zero" ;
        }
        // second load resources from the video player package
        else if(initResources("com.htc.video")){
            mTargetPackageName = "com.htc.video" ;
        }
        else {
            Log.d(TAG,"Cannot get full resources from VideoPlayer and Zoe packages!");
            // When neither package is complete, the title or icon may still hold whatever the
            // partial attempts found, while the package name stays null.
            mTargetPackageName = null;
        }
        Log.d(TAG,"HyperlapsePlugin finished");

    }

    /**
     * Returns true only when both the title string and the icon drawable were found. Each field is
     * written as soon as its resource is found. A failed first package can therefore leave a title
     * that the second call later overwrites, or keeps if the second package lacks it.
     */
    private boolean initResources(String packageName) {
        boolean result = true;
        Context pluginContext = createPluginContext(mContext, packageName);
        if (pluginContext == null){
            Log.w(TAG, "[initResources]: no plugin context");
            result = false;
        }
        else{
            Resources pluginRes = pluginContext.getResources();
            try{
                int titleTextResId = pluginRes.getIdentifier("gallery_plugin_title_hyperlapse", "string", packageName);
                // getIdentifier returns 0 when the name is not defined in that package, so only
                // positive ids are looked up.
                if (titleTextResId > 0) {
                    mTitleText = pluginRes.getString(titleTextResId);
                } else {
                    Log.d(TAG, "[initResources]: no definition - title text res id");
                    result = false;
                }
            } catch (Resources.NotFoundException e) {
                Log.w(TAG, "[initResources]: " + e);
                result = false;
            }

            try{
                int imageDrawableResId = pluginRes.getIdentifier("icon_btn_hyperlapse_edit_dark", "drawable", packageName);
                if (imageDrawableResId > 0) {
                    mImageDrawable = pluginRes.getDrawable(imageDrawableResId);
                } else {
                    Log.d(TAG, "[initResources]: no definition - image drawable res id");
                    result = false;
                }
            } catch (Resources.NotFoundException e) {
                Log.w(TAG, "[initResources]: " + e);
                result = false;
            }
        }
        return result;
    }

    /**
     * Reuses the host context when the package is the host's own. Otherwise any failure, such as
     * an uninstalled package, is logged and yields null.
     */
    private Context createPluginContext(Context context, String packageName) {
        Context pluginContext = null;
        try{
            if (packageName.equals(context.getPackageName())){
                pluginContext = context;
            }
            else{
                pluginContext = context.createPackageContext(
                        packageName, Context.CONTEXT_IGNORE_SECURITY);
            }
        } catch(Exception e) {
            Log.w(TAG, "[createPluginContext]: " + e);
        }
        // pluginContext == null will be checked by the caller.
        return pluginContext;
    }

    @Override
    public boolean launch(Activity activity, Intent launchIntent, int requestCode) {
        Log.d(TAG, "launch HyperlapseDispatcher activity");
        return HyperlapsePluginUtil.launchForSemiVideo(activity, launchIntent, requestCode);
    }

    @Override public String getTitle() {
        return mTitleText;
    }

    @Override public Drawable getIcon() {
        return mImageDrawable;
    }

    @Override
    public String getPackageName() {
        return mTargetPackageName;
    }

    @Override
    public String getClassName() {
        // Fixed activity class reported for conflict handling, whichever package supplied the
        // resources.
        return "com.htc.trimslow.activity.DispatcherActivity";
    }

    @Override
    public int getSupportedMediaTypes() {
        return 16;
    }

    @Override
    public long getSupportedHtcTypes() {
        return 0L;
    }

    @Override
    public String getFeature() {
        return "hyperlapse";
    }
}
