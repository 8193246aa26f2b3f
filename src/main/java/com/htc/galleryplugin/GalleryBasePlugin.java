/*
 * Base class that every gallery plugin extends. Subclasses supply the launch action, icon, title,
 * feature name and media-type masks, while the conflict and quick-tips hooks default to doing
 * nothing. A plugin that returns true from shouldHandleConflict receives the plugin list in
 * manageConflictPlugins, where it can recognise other entries by their getPackageName.
 */
package com.htc.galleryplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.htc.galleryplugin.interfaces.IQuickTips;

import java.util.ArrayList;

/**
 * [NOTES] If want to add more plugins, please
 * (1) implement this plugin class.
 * (2) add the mapping in GalleryPluginLoader.
 */
public abstract class GalleryBasePlugin {
    /**
     * The host context is not kept here, so subclasses that need it store it themselves.
     */
    public GalleryBasePlugin(Context hostContext) {
    }

    /**
     * Return true if the plugin needs to handle conflict.
     * Default is false.
     */
    public boolean shouldHandleConflict() {
        return false;
    }

    /**
     * To be override by plugin which needs to handle conflict that come from the same package.
     * Default do nothing.
     */
    public ArrayList<GalleryBasePlugin> manageConflictPlugins(ArrayList<GalleryBasePlugin> pluginList) {
        // Returns the same list object unchanged. Overrides may edit that list in place.
        return pluginList;
    }

    /**
     * To be override by plugin which needs to handle conflict that come from the same package.
     * Return package name of the plugin.
     * Default return null.
     */
    public String getPackageName() {
        return null;
    }

    /**
     * To be override by plugin which needs to handle conflict that come from the same package.
     * Return class name of the plugin.
     * Default return null.
     */
    public String getClassName() {
        return null;
    }

    /**
     * To be override by plugin which needs to show QuickTips UI.
     * Default returns null; and quick tips could be ignored.
     */
    public IQuickTips getQuickTipsCallback() {
        return null;
    }

    /**
     * Returns whether the launch was started.
     */
    public abstract boolean launch(Activity activity, Intent intent, int requestCode);
    public abstract Drawable getIcon();
    public abstract String getTitle();
    /**
     * @return mask bits of the supported media types
     */
    public abstract int getSupportedMediaTypes();
    /**
     * @return mask bits of the supported HTC media types
     */
    public abstract long getSupportedHtcTypes();

    /**
     * Return the plugin's feature name.
     */
    public abstract String getFeature();
}
