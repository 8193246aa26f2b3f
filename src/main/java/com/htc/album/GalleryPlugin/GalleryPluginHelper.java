/*
 * Builds the sorted list of creator plugins the gallery offers. loadCreatorPlugins gathers
 * new-format plugins from GalleryPluginLoader, and old-format activities from loadOldPlugins,
 * which wraps each matching activity in a PluginConverter. New plugins that ask to handle
 * conflicts may rewrite the old list before the two lists are merged, new ones first. Each plugin
 * is then wrapped in a PluginSpecWrapper and sorted by its feature order.
 */
package com.htc.album.GalleryPlugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.htc.album.AlbumUtility.Log;
import com.htc.galleryplugin.GalleryBasePlugin;
import com.htc.galleryplugin.GalleryPluginLoader;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GalleryPluginHelper {

    public static ArrayList<PluginSpecWrapper> loadCreatorPlugins(Context context) {
        // New format plugins are loaded first; they may resolve conflicts with
        // the old format plugins before everything is wrapped and sorted by order.
        long t1 = System.currentTimeMillis();
        ArrayList<GalleryBasePlugin> plugins1 = GalleryPluginLoader.getPlugins(context);

        long t2 = System.currentTimeMillis();
        ArrayList<GalleryBasePlugin> plugins2 = loadOldPlugins(context);
        long t3 = System.currentTimeMillis();

        // The names are crossed: num1 counts the old plugins in plugins2 and num2 counts the new
        // ones in plugins1. Either source may return null, which counts as zero.
        int num1 = (plugins2 != null) ? plugins2.size() : 0;
        int num2 = (plugins1 != null) ? plugins1.size() : 0;

        if (Constants.DEBUG)
            Log.d2(TAG, "[loadCreatorPlugins] load plugins cost, new: ", (t2 - t1), "ms(", num2, "), ", "old: ", (t3 - t2), "ms(", num1, ")");

        // Callers get null, not an empty list, when neither source found anything.
        if (num1 == 0 && num2 == 0) return null;

        ArrayList<GalleryBasePlugin> plugins = new ArrayList<GalleryBasePlugin>(num1 + num2);
        if (num2 > 0) {
            for (int i = 0; i < num2; ++i) {
                GalleryBasePlugin plugin = plugins1.get(i);
                if (plugin != null) {
                    // num1 keeps the old count taken before the loop, so each later
                    // conflict-handling plugin still gets the list even after an earlier one
                    // shrank it. The returned list may also be null, which the check below allows.
                    if (num1 > 0 && plugin.shouldHandleConflict()) {
                        plugins2 = plugin.manageConflictPlugins(plugins2);
                    }
                    plugins.add(plugin);
        }}}

        if (plugins2 != null && plugins2.size() > 0) {
            plugins.addAll(plugins2);
        }

        ArrayList<PluginSpecWrapper> acceptPlugins = null;
        if (plugins != null) {
            int size = plugins.size();
            if (size > 0) {
                acceptPlugins = new ArrayList<PluginSpecWrapper>(size);
                for (int i = 0; i < size; ++i) {
                    GalleryBasePlugin plugin = plugins.get(i);
                    if (plugin != null) {
                        acceptPlugins.add(new PluginSpecWrapper(plugin));
            }}}}

        if (acceptPlugins != null && acceptPlugins.size() > 1) {
            // Collections.sort is stable, so plugins with equal order index keep their merge
            // order, with new format ahead of old.
            Collections.sort(acceptPlugins);
        }

        return acceptPlugins;
    }

    // Old format plugins are activities handling the create view action for JPEG images.
    private static ArrayList<GalleryBasePlugin> loadOldPlugins(Context context) {
        Intent intent = new Intent("com.htc.album.action.CREATE_VIEW");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("image/jpeg");

        // MATCH_DEFAULT_ONLY limits the result to activities that also declare the default
        // category.
        List<ResolveInfo> packageList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        int num = (packageList != null) ? packageList.size() : 0;
        if (num == 0) {
            if (Constants.DEBUG) Log.d(TAG,"[loadOldPlugins]: packageList is empty");
            return null;

        } else {
            ArrayList<GalleryBasePlugin> plugins = new ArrayList<GalleryBasePlugin>(num);
            for (int i = 0; num > i; ++i) {
                ResolveInfo info = packageList.get(i);
                // Each converter reads its title, icon and flags from the plugin package in its
                // constructor, so that resource loading counts toward the old-plugin time logged
                // above.
                PluginConverter convertedPlugin = new PluginConverter(context, info.activityInfo.packageName, info.activityInfo.name);
                plugins.add(convertedPlugin);
            }
            return plugins;
        }
    }

    private static final String TAG = "GalleryPluginHelper";
}
