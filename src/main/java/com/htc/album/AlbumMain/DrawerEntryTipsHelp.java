/*
 * Help-tips drawer entry, which DrawerAdapter adds only when the help package is installed and
 * tags with DRAWER_TAG.
 */
package com.htc.album.AlbumMain;

import android.content.Context;
import android.os.Bundle;

import com.htc.album.UIPlugin.PagerTabSpecWrapper;

public class DrawerEntryTipsHelp extends PagerTabSpecWrapper {

    public static String DRAWER_TAG = "DrawerEntryTipsHelp";

    public DrawerEntryTipsHelp(Context context, Bundle bundle, String tagTitle, String tagName) {
        super(context, bundle, tagTitle, tagName);
    }
}
