/*
 * Builds the list of gallery plugins available on the device and exposes a fixed order of feature
 * names. getPlugins runs each plugin's support test against the host context and creates only the
 * plugins that pass, Hyperlapse first and then Video Highlights.
 */
package com.htc.galleryplugin;

import android.content.Context;

import com.htc.galleryplugin.utility.HyperlapsePluginUtil;

import java.util.ArrayList;

public class GalleryPluginLoader {
    /**
     * Feature names in display order. The list is static and shared, and it is filled once when
     * the class loads.
     */
    private static ArrayList<String> mFeatureOrders = null;
    static {
        mFeatureOrders = new ArrayList<String>(5);
        mFeatureOrders.add("photo_enhancer");
        mFeatureOrders.add("hyperlapse");
        mFeatureOrders.add("videohighlights");
        mFeatureOrders.add("print_studio");
        mFeatureOrders.add("theme");
    }

    public static ArrayList<GalleryBasePlugin> getPlugins(Context hostContext){
        ArrayList<GalleryBasePlugin> newPlugins = new ArrayList<GalleryBasePlugin>();

        // Add Hyperlapse plugin.
        if (isHyperlapseEnabled(hostContext)){
            HyperlapsePlugin hylpPlugin = new HyperlapsePlugin(hostContext);
            newPlugins.add(hylpPlugin);
        }

        // Add Video Highlights plugin.
        if (isVideoHighlightsEnabled(hostContext)){
            VideoHighlightsPlugin VHPlugin = new VideoHighlightsPlugin(hostContext);
            newPlugins.add(VHPlugin);
        }
        return newPlugins;
    }

    private static boolean isHyperlapseEnabled(Context hostContext) {
        return HyperlapsePluginUtil.isSupportSemiVideo(hostContext);
    }

    private static boolean isVideoHighlightsEnabled(Context hostContext) {
        return VideoHighlightsPlugin.isSupportedVideoHighlights(hostContext);
    }

    /**
     * Returns the shared list itself, so a caller that modifies it changes the order for every
     * later caller.
     */
    public static ArrayList<String> getOrderMaps() {
        return mFeatureOrders;
    }
}
