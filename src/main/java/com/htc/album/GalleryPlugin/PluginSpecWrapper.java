/*
 * Wraps a gallery plugin of either format with the ordering and media checks the gallery needs.
 * The constructor fixes a sort position from the feature order list, and compareTo uses it to sort
 * ascending. Most getters and launch forward to the wrapped plugin, returning null, false or
 * unknown when it is absent, and launch turns any exception into false. Media checks split by
 * format: old-format PluginConverter plugins are judged by their cloud, DRM and Zoe flags, and
 * new-format ones by bit masks of media and HTC types. A control id can be attached after
 * construction.
 */
package com.htc.album.GalleryPlugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.galleryplugin.GalleryBasePlugin;
import com.htc.galleryplugin.GalleryPluginLoader;
import com.htc.galleryplugin.interfaces.IQuickTips;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.HelperUtil;

import java.util.ArrayList;

public class PluginSpecWrapper implements Comparable<PluginSpecWrapper> {
    public int compareTo(PluginSpecWrapper another) {
        // Both indices come from the order list, so the subtraction stays small and sorts
        // ascending. A null argument yields this wrapper's own index.
        int result = mOrder;
        if (another != null) {
            result = mOrder - another.mOrder;
        } else {
            Log.w(TAG, "another = " + another);
        }
        return result;
    }

    public PluginSpecWrapper(GalleryBasePlugin plugin) {
        mGalleryPlugin = plugin;
        if (plugin instanceof PluginConverter) {
            mPluginConverter = (PluginConverter) plugin;
        }

        ArrayList<String> orderMap = GalleryPluginLoader.getOrderMaps();
        // The position of the plugin's feature in the loader's order list is its sort index, and a
        // feature not in the list takes the last position. For example, with four features listed,
        // an unlisted feature gets 3 and ties with the fourth.
        mOrder = orderMap.indexOf(plugin.getFeature());
        if (mOrder == -1) {
            mOrder = orderMap.size() - 1;
        }
    }

    public String getPackageName() {
        String name = null;
        if (mGalleryPlugin != null) {
            name = mGalleryPlugin.getPackageName();
        }
        return name;
    }

    public String getClassName() {
        String name = null;
        if (mGalleryPlugin != null) {
            name = mGalleryPlugin.getClassName();
        }
        return name;
    }

    public String getTitle() {
        String name = null;
        if (mGalleryPlugin != null) {
            name = mGalleryPlugin.getTitle();
        }
        return name;
    }

    public Drawable getIcon() {
        Drawable obj = null;
        if (mGalleryPlugin != null) {
            obj = mGalleryPlugin.getIcon();
        }
        return obj;
    }

    public String getFeature() {
        String name = "unknown";
        if (mGalleryPlugin != null) {
            name = mGalleryPlugin.getFeature();
        }
        return name;
    }

    public IQuickTips getQuickTipsCallback() {
        IQuickTips tipsCallback = null;
        if (mGalleryPlugin != null) {
            tipsCallback = mGalleryPlugin.getQuickTipsCallback();
        }
        return tipsCallback;
    }

    public boolean launch(Activity activity, Intent intent, int requestCode) {
        boolean result = false;
        if (mGalleryPlugin != null) {
            try {
                result = mGalleryPlugin.launch(activity, intent, requestCode);
            } catch (Exception e) {
                Log.w(TAG, "[launch] " + e);
            }
        }
        return result;
    }

    public boolean isSupportCloudImage() {
        boolean isSupportCloud = false;
        // Old-format converters always report false here, even when their cloud flag is set,
        // because that flag is only read by isPluginSupportedMedia. New plugins need bit 0x100 in
        // their media types.
        if (mPluginConverter == null && mGalleryPlugin != null) {
            int types = mGalleryPlugin.getSupportedMediaTypes();
            isSupportCloud = ((types & 0x100) == 0x100);
        }

        return isSupportCloud;
    }

    public boolean isSupportZoe() {
        boolean isSupportZoe = false;
        if (mPluginConverter != null) {
            isSupportZoe = mPluginConverter.isSupportZoe();
        } else if (mGalleryPlugin != null) {
            long htcTypes = mGalleryPlugin.getSupportedHtcTypes();
            // New plugins signal Zoe support through bit 1 of their HTC types; old ones use the
            // converter's flag.
            isSupportZoe = ((htcTypes & 1L) == 1L);
        }

        return isSupportZoe;
    }

    public boolean isPluginSupportedMedia(Context context, GalleryMedia item) 
    {
        boolean ret = false;
        if (item == null) {
            // A null item means there is no media to check, so the plugin is accepted.
            ret = true;
        } else if (mPluginConverter != null) {
            boolean isAbleGotoCreatorPage = HelperUtil.isAbleGotoCreatorPage(item);
            if (isAbleGotoCreatorPage) {
                ret = true;

                // Cloud is checked before DRM, so a cloud item needs only the cloud flag even if
                // it is also DRM. A plain item that passes the creator page check is accepted.
                if (item.isCloud()) {
                    if (!mPluginConverter.isSupportCloud())
                        ret = false;
                } else if (item.isDrm()){
                    if (!mPluginConverter.isSupportDRM())
                        ret = false;
                }
            }

            if (Constants.DEBUG)
                Log.d2(TAG, "[isPluginSupportedMedia]1: ", getFeature(),
                    ", ", isAbleGotoCreatorPage, ", ", item.isCloud(), ", ", mPluginConverter.isSupportCloud(),
                    ", ", item.isDrm(), ", ", mPluginConverter.isSupportDRM());

        } else if (mGalleryPlugin != null) {

            int acceptedMediaType = mGalleryPlugin.getSupportedMediaTypes();
            long acceptedHtcType = mGalleryPlugin.getSupportedHtcTypes();
            int mediaType = item.getMediaType();
            // Remove the semi video type from the item's HTC types when the device doesn't support it.
            long htcType = excludeUnsupportHtcType(context, item.getHTCType());

            if (item.isZoe()) {
                // Zoe items depend only on bit 1 of the accepted media types.
                ret = ((acceptedMediaType & 1) == 1);
            } else if (item.isSemiVideo(context)) {
                // A semi video item needs a plugin that supports both video and semi video.
                ret = isSupportedSemiVideo(acceptedMediaType, acceptedHtcType);
            } else {
                // A plugin that handles semi video is kept for semi video only. For example, one
                // with media types 0x10 and HTC types 0x200000 rejects a photo even when other
                // bits overlap. Other plugins accept an item on any shared media type bit, or
                // failing that, on any shared HTC type bit.
                if (!isSupportedSemiVideo(acceptedMediaType, acceptedHtcType)) {
                    ret = ((mediaType & acceptedMediaType) != 0);
                    if (!ret) {
                        ret = ((htcType & acceptedHtcType) != 0);
                    }
                }
            }

            if (Constants.DEBUG)
                Log.d2(TAG, "[isPluginSupportedMedia]2: ", getFeature(),
                ", ", (mediaType & acceptedMediaType), ", ", (htcType & acceptedHtcType),
                ", media: ", mediaType, ", ", acceptedMediaType, ", htc: ", htcType, ", ", acceptedHtcType);
        }

        return ret;
    }

    private long excludeUnsupportHtcType(Context context, long htcType) {

        // On devices without semi video support the item's 0x200000 bit is cleared, so it cannot
        // match a plugin's semi video bit; for example, 0x200001 becomes 0x1.
        if(!CustFeatureItem.isSupportSemiVideo(context))
            htcType &= ~0x200000L;

        return htcType;
    }

    private boolean isSupportedVideo(int acceptedMediaType) {
        // True when bit 0x10 or 0x200 is set, or when the mask is exactly 224. For example, 0xE1
        // shares no bit with 0x210 and is not 224, so it gives false.
        return (((acceptedMediaType & 0x210) != 0) ||
                (acceptedMediaType == 224));
    }

    private boolean isSupportedSemiVideo(int acceptedMediaType, long acceptedHtcType) {
        return (isSupportedVideo(acceptedMediaType) && ((acceptedHtcType & 0x200000L) != 0));
    }

    private GalleryBasePlugin mGalleryPlugin = null;
    private PluginConverter mPluginConverter = null;
    /**
     * Stays -1 until setControlId is called.
     */
    private int mControlId = -1;
    private int mOrder = 0;
    private final static String TAG = "PluginSpecWrapper";

    public int getControlId() {
        return mControlId;
    }
    public void setControlId(int controlId) {
        mControlId = controlId;
    }

    public String getBITag() {
        String result = null;
        // Old-format plugins are tagged by their activity class name, and new-format ones by their
        // feature id.
        if (mPluginConverter != null) {
            result = mPluginConverter.getClassName();
        } else if (mGalleryPlugin != null) {
            result = mGalleryPlugin.getFeature();
        }
        return result;
    }
}
