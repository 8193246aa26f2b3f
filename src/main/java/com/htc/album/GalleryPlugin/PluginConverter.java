/*
 * Adapts an old-format plugin activity to the GalleryBasePlugin interface. The constructor records
 * the activity's package and class. It then reads the title, icon and support flags from resources
 * inside that package through a package context, and picks a feature id from the package or class.
 * Launching sends the create-view action straight to that activity. Its media type masks are zero,
 * so PluginSpecWrapper checks media against the cloud, DRM and Zoe flags instead.
 */
package com.htc.album.GalleryPlugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;

import com.htc.album.UIPlugin.PhotoSuitPluginHelper;
import com.htc.galleryplugin.GalleryBasePlugin;

public class PluginConverter extends GalleryBasePlugin{

    public PluginConverter(Context context, String packageName, String className) {
        super(context);
        mPackageName = packageName;
        mClassName = className;
        // This must run after both fields are set, because createPluginContext finds the package
        // through getPackageName, which returns mPackageName.
        convertToNewFormat(context, null);
    }

    public boolean isSupportCloud() {
        return mSupportCloud;
    }

    public boolean isSupportZoe() {
        return mSupportZoe;
    }

    public boolean isSupportDRM() {
        return mSupportDRM;
    }

    private void convertToNewFormat(Context context, Bundle extra) {

        Context pluginContext = createPluginContext(context);
        // Without a package context nothing is loaded: the title and icon stay null, every flag
        // stays false and the feature id stays unknown.
        if (pluginContext == null) {
            return;
        }
        Resources r = pluginContext.getResources();

        mTitle = loadString(r, mPackageName, "plugin_primary_text");
        mIcon = loadDrawable(r, mPackageName, "plugin_background");
        // A flag is on only when the resource string parses to exactly 1. For example, "1" gives
        // true, "2" gives false, and a missing resource gives 0 and so false.
        mSupportDRM = (1 == loadInteger(r, mPackageName, "plugin_support_type_drm"))? true : false;
        mSupportCloud = (1 == loadInteger(r, mPackageName, "plugin_support_type_cloud"))? true : false;
        mSupportZoe = (1 == loadInteger(r, mPackageName, "plugin_support_type_zoe"))? true : false;

        // The checks run in this order and the first match wins. The photo enhancer test uses both
        // the package and the class name, and anything else stays unknown.
        if ("com.htc.printstudio".equals(mPackageName))
            mFeatureId = "print_studio";
        else
        if ("com.htc.zero".equals(mPackageName))
            mFeatureId = "videohighlights";
        else
        if("com.htc.launcher".equals(mPackageName))
            mFeatureId = "theme";
        else
        if(PhotoSuitPluginHelper.isPhotoEhancer(mPackageName, mClassName))
        	mFeatureId = "photo_enhancer";
        else
            mFeatureId = "unknown";
    }

    private String mPackageName = null;
    private String mClassName = null;

    private boolean mSupportCloud = false;
    private boolean mSupportZoe  = false;
    private boolean mSupportDRM = false;

    @Override public String getPackageName() {
        return mPackageName;
    }

    @Override public String getClassName() {
        return mClassName;
    }

    @Override public boolean launch(Activity activity, Intent intent, int requestCode) {
        Intent i;
        // A caller's intent is reused and changed in place, with its action and target component
        // overwritten; otherwise a fresh intent is built.
        if (intent != null) {
            i = intent;
        }
        else {
            i = new Intent();
        }

        i.setAction("com.htc.album.action.CREATE_VIEW");
        i.setClassName(getPackageName(), mClassName);

        // Only the photo enhancer feature is started for a result with requestCode; the others
        // ignore requestCode. The method returns true whenever starting returns, and any exception
        // from starting passes to the caller.
        if(mFeatureId == "photo_enhancer")
        	activity.startActivityForResult(i, requestCode);
        else
        	activity.startActivity(i);

        return true;
    }

    @Override public String getTitle() {
        return mTitle;
    }

    @Override public Drawable getIcon() {
        return mIcon;
    }

    @Override public int getSupportedMediaTypes() {
        return 0;
    }

    @Override public long getSupportedHtcTypes() {
        return 0;
    }

    @Override public String getFeature() {
        return mFeatureId;
    }

    private Context createPluginContext(Context context) {
        String pluginPkgName = getPackageName();
        Context result = null;
        try {
            String hostPkgName = context.getPackageName();
            // When the plugin lives in the host package, the host context is reused. Otherwise a
            // context for the other package is created with CONTEXT_IGNORE_SECURITY. Any failure,
            // such as an uninstalled package, is logged and yields null.
            result = (pluginPkgName.equals(hostPkgName))?
                    context : context.createPackageContext(pluginPkgName, Context.CONTEXT_IGNORE_SECURITY);
        }
        catch (Exception e) {
            Log.w(LOG_TAG, "[createPluginContext]: " + e);
        }
        return result;
    }

    private String mTitle = null;
    private Drawable mIcon = null;

    private String loadString(Resources r, String packageName, String resource) {
        String value = null;
        try {
            int id = r.getIdentifier(resource, "string", packageName);
            // getIdentifier returns 0 when no such resource exists in the package, so the value
            // stays null.
            if (id > 0) {
                value = r.getString(id);
            } else {
                Log.d(LOG_TAG, "[loadString]: no definition - " + id);
            }
        } catch (Resources.NotFoundException e) {
            Log.w(LOG_TAG, "[loadString]: " + e);
        }
        return value;
    }

    private Drawable loadDrawable(Resources r, String packageName, String resource) {
        Drawable value = null;
        try {
            int id = r.getIdentifier(resource, "drawable", packageName);
            if (id > 0) {
                value = r.getDrawable(id);
            } else {
                Log.d(LOG_TAG, "[loadDrawable]: no definition - " + id);
            }
        } catch (Resources.NotFoundException e) {
            Log.w(LOG_TAG, "[loadDrawable]: " + e);
        }
        return value;
    }

    private int loadInteger(Resources r, String packageName, String resource) {
        int value = 0;
        // Integer values are stored as string resources and parsed here; an absent string gives 0.
        String val = loadString(r, packageName, resource);
        if (val != null) {
            value = Integer.parseInt(val);
        }
        return value;
    }

    private final String LOG_TAG = "PluginConverter";
    private String mFeatureId = "unknown";
}
