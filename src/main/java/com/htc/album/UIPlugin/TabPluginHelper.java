/*
 * Finds plugin tabs and builds their fragments by reflection. getTabPlugins walks a fixed list of
 * plugin classes, keeps those whose tier matches the caller's, and loads each one to get its
 * description bundle. A plugin is kept only if its bundle names the expected tag, and it is then
 * wrapped as a PagerTabSpecWrapper. Later, createPluginFragmentInstance builds the tab's fragment
 * from the class name the bundle gave.
 */
package com.htc.album.UIPlugin;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class TabPluginHelper {
	/**
	 * Pairs an expected tab tag with the UI tier that shows it and the class that describes the
	 * tab; the outer class reads the private fields directly.
	 */
	static public class PluginInfo {
		private String TAG_NAME = null;
		private String UI_TIER_FEATURE = null;
		private String BUNDLE_CLASS_NAME = null;
	}
	
	/**
	 * Holds two entries after the static block runs; the list is mutable and shared by every
	 * caller.
	 */
	public static final ArrayList<PluginInfo> WHITE_LIST = new ArrayList<PluginInfo>(5);
	
	static {
	    PluginInfo sTemp = new PluginInfo();
	    sTemp.TAG_NAME= "Location_city";
	    sTemp.UI_TIER_FEATURE= "gallery_ui_tier_1";
	    sTemp.BUNDLE_CLASS_NAME= "com.htc.album.mapview.locationtab.LocationTabPlugin";
	    WHITE_LIST.add(sTemp);

	    sTemp = new PluginInfo();
	    sTemp.TAG_NAME= "Location_place";
	    sTemp.UI_TIER_FEATURE= "gallery_ui_tier_2";
	    sTemp.BUNDLE_CLASS_NAME= "com.htc.album.mapview.locationtab.PlaceTabPlugin";
	    WHITE_LIST.add(sTemp);
	}
	
	/**
	 * For example, tier "gallery_ui_tier_1" yields at most the Location_city tab; a null or
	 * unknown tier yields an empty list.
	 */
	public static ArrayList<PagerTabSpecWrapper> getTabPlugins(Context context, String fragmentTierFeature) {
		ArrayList<PagerTabSpecWrapper> specs = new ArrayList<PagerTabSpecWrapper>(WHITE_LIST.size());
		if(WHITE_LIST.size()>0)
		for(PluginInfo info : WHITE_LIST) {
			if(info.UI_TIER_FEATURE.equals(fragmentTierFeature)) {
				final Bundle bundle = getTabBundle(context, info.BUNDLE_CLASS_NAME);
				if (bundle != null) {
					final String tagName = bundle.getString("tag_name");
					// A bundle whose "tag_name" differs from the expected tag, or is missing, is
					// skipped.
					if(info.TAG_NAME.equals(tagName)) {
						final String tabBarTitle = bundle.getString("tab_bar_title");
						specs.add(new PagerTabSpecWrapper(context, bundle, tabBarTitle, tagName));
					}
				}
			}
		}
		return specs;
	}

	// Loads the plugin class and asks it for its tab description bundle.
	private static Bundle getTabBundle(Context context, String strApp) {
		// Missing context or class name yields null, the same as a failed load.
		if (context == null || strApp == null) return null;
		Log.d("TabPluginHelper", "[HTCAlbum][TabPluginHelper][getTabBundle]: " + strApp);

		Bundle mBundle = null;
		try {
            final ClassLoader loader = context.getClassLoader();
			final Class<?> class_object = loader.loadClass(strApp);
			// getDeclaredMethod only finds a getDataBundle(Context) declared on the class itself,
			// not an inherited one; the class also needs a no-argument constructor that
			// newInstance can call.
			final Method pluginMethod = class_object.getDeclaredMethod("getDataBundle", Context.class);
			final Object obj = class_object.newInstance();
			mBundle = (Bundle) pluginMethod.invoke(obj, new Object[] { context });

		} catch (Exception e) {
			Log.w("TabPluginHelper", "[HTCAlbum][TabPluginHelper][getTabBundle] Exception: " + e);
			// Any failure, including a missing class or method or a result that is not a Bundle,
			// leads to null, so the plugin is silently left out.
			mBundle = null;
		}

		return mBundle;
	}
	
	public static Fragment createPluginFragmentInstance(Context context, String packageName, String className) {
		// The class is loaded by className through the context's own class loader; packageName
		// only has to be non-null.
		if (context == null || packageName == null || className == null) return null;
		Log.d("TabPluginHelper", "[HTCAlbum][TabPluginHelper][createPluginFragmentInstance]: " + className);

		Fragment fragment = null;
		try {
            final ClassLoader loader = context.getClassLoader();
			Class<Fragment> class_object = (Class<Fragment>) loader.loadClass(className);
            final Constructor<Fragment> fragmentConstructor = class_object.getDeclaredConstructor(new Class[] {});
            // A missing class or no-argument constructor, a constructor that throws, or a class
            // that is not a Fragment all end in the catch and return null.
            fragment = fragmentConstructor.newInstance(new Object[] {});
        } catch (Exception e) {
			Log.w("TabPluginHelper", "[HTCAlbum][TabPluginHelper][createPluginFragmentInstance] Exception: " + e);
			fragment = null;
		}

		return fragment;
	}
}
