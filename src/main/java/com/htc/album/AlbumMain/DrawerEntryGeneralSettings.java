/*
 * Drawer entry for general settings; DrawerAdapter creates it with a null context and bundle and
 * passes DRAWER_TAG as its tab tag.
 */
package com.htc.album.AlbumMain;

import android.content.Context;
import android.os.Bundle;

import com.htc.album.UIPlugin.PagerTabSpecWrapper;

public class DrawerEntryGeneralSettings extends PagerTabSpecWrapper {

    public static String DRAWER_TAG = "DrawerEntryGeneralSettings";

    public DrawerEntryGeneralSettings(Context context, Bundle bundle, String tagTitle, String tagName) {
        super(context, bundle, tagTitle, tagName);
    }
}
