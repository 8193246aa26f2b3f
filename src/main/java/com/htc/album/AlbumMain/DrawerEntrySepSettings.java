/*
 * Header entry for the drawer's settings section; DrawerAdapter renders it as a separator and
 * makes it unclickable by matching DRAWER_TAG.
 */
package com.htc.album.AlbumMain;

import android.content.Context;
import android.os.Bundle;

import com.htc.album.UIPlugin.PagerTabSpecWrapper;

public class DrawerEntrySepSettings extends PagerTabSpecWrapper {

    public static String DRAWER_TAG = "DrawerEntrySepSettings";

    public DrawerEntrySepSettings(Context context, Bundle bundle, String tagTitle, String tagName) {
        super(context, bundle, tagTitle, tagName);
    }
}
