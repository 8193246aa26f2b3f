// Stand-in for the common-controls theme helpers: applies a theme category, reads the theme's common
// colours and textures (indices into the app's ThemeColor / CommonTexture styleables), and tells
// registered observers when a theme part changes.
package com.htc.lib1.cc.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.htc.lib1.theme.ThemeFileUtil;

import java.util.ArrayList;

public class HtcCommonUtil {
    public interface ThemeChangeObserver {
        void onThemeChange(int type);
    }

    private static final SparseArray<ArrayList<ThemeChangeObserver>> sObservers = new SparseArray<ArrayList<ThemeChangeObserver>>();
    private static int sCategory;

    public static void initTheme(Activity activity, int category) {
        initTheme(activity, category, null);
    }

    public static void initTheme(Activity activity, int category, ThemeFileUtil.FileCallback callback) {
        sCategory = category;
    }

    public static synchronized void registerThemeChangeObserver(Context context, int type, ThemeChangeObserver observer) {
        ArrayList<ThemeChangeObserver> list = sObservers.get(type);
        if (list == null) sObservers.put(type, list = new ArrayList<ThemeChangeObserver>());
        if (!list.contains(observer)) list.add(observer);
    }

    public static synchronized void unregisterThemeChangeObserver(int type, ThemeChangeObserver observer) {
        ArrayList<ThemeChangeObserver> list = sObservers.get(type);
        if (list != null) list.remove(observer);
    }

    public static void notifyChange(Context context, int type) {
        ArrayList<ThemeChangeObserver> copy;
        synchronized (HtcCommonUtil.class) {
            ArrayList<ThemeChangeObserver> list = sObservers.get(type);
            copy = list == null ? new ArrayList<ThemeChangeObserver>() : new ArrayList<ThemeChangeObserver>(list);
        }
        for (ThemeChangeObserver o : copy) o.onThemeChange(type);
    }

    /** Re-reads the common resources after a configuration change: observers of every type are told. */
    public static void updateCommonResConfiguration(Context context) {
        ArrayList<Integer> types = new ArrayList<Integer>();
        synchronized (HtcCommonUtil.class) {
            for (int i = 0; i < sObservers.size(); i++) types.add(sObservers.keyAt(i));
        }
        for (int type : types) notifyChange(context, type);
    }

    public static int getCommonThemeColor(Context context, int index) {
        TypedArray a = obtain(context, "ThemeColor");
        if (a == null) return 0;
        int color = a.getColor(index, 0);
        a.recycle();
        return color;
    }

    public static Drawable getCommonThemeTexture(Context context, int index) {
        TypedArray a = obtain(context, "CommonTexture");
        if (a == null) return null;
        Drawable d = a.getDrawable(index);
        a.recycle();
        return d;
    }

    /** The theme's values for the app's styleable of this name. */
    private static TypedArray obtain(Context context, String styleable) {
        try {
            Class<?> c = Class.forName(context.getPackageName() + ".R$styleable");
            return context.obtainStyledAttributes((int[]) c.getField(styleable).get(null));
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
