/*
 * Builds lists of share intents for a single photo or video, a Zoe item or a folder, and starts
 * HtcShareActivity with them, an optional allowed-package list and a request code. Each builder
 * adds its media intents and appends the MMS media proxy intent through
 * searchMMSMediaProxyShareItem. For DRM content it also hands the allow list to CompListUtil
 * before launchShareActivity starts the chooser. convertRI turns the chooser's result into one
 * IComparableRI with a numeric share type, and onPrepareZoeShareIntent maps such a type onto a
 * "zoe_convert_type" extra.
 */
package com.htc.album.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcelable;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib1.cc.app.HtcShareActivity;
import com.htc.lib1.cc.widget.HtcShareViaMultipleAdapter;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.SocialNetwork.CompListUtil;
import com.htc.opensense2.album.SocialNetwork.ComparableRI;
import com.htc.opensense2.album.SocialNetwork.IComparableRI;
import com.htc.opensense2.album.SocialNetwork.SharedAdapter;
import com.htc.opensense2.album.util.GalleryMedia;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ShareMenuManager {
    private static final String LOG_TAG = ShareMenuManager.class.getSimpleName();

    SharedAdapter mShareAdapter = null;
    /**
     * Static, so every instance shares one adapter; getShareMultipleAdapter and getShareItemIndex
     * only read it.
     */
    private static HtcShareViaMultipleAdapter mShareMultipleAdapter = null;

    /**
     * Returns false if building or starting the chooser throws, and true otherwise; the allow and
     * block lists become extras only when they are non-empty, so an empty list adds no extra at
     * all.
     */
    private static boolean launchShareActivity(final Activity activity, final List<Intent> shareIntents, final List<String> allowPackages, final List<String> excludePackages, final int requestCode) {
        boolean status = true;
        try {
            // A one-element seed array still yields an array exactly as long as the list whenever
            // the list has at least one entry.
            Intent[] intents = shareIntents.toArray(new Intent[1]);
            Intent intent = new Intent(activity, HtcShareActivity.class);
            intent.putExtra("EXTRA_INTENT_LIST", intents);
            intent.putExtra("EXTRA_THEME_CATEGORY", 3);
            if (allowPackages.size() > 0) {
                String[] packages = allowPackages.toArray(new String[1]);
                intent.putExtra("EXTRA_ALLOWED_PACKAGE_LIST", packages);
            }
            if (excludePackages.size() > 0) {
                String[] xPackages = excludePackages.toArray(new String[1]);
                intent.putExtra("EXTRA_BLOCKED_PACKAGE_LIST", xPackages);
            }
            HtcShareActivity.startActivityForResult(intent, requestCode, activity);
        } catch(Exception e) {
            Log.d(LOG_TAG, "[launchShareActivity] get exception e" + e.getMessage());
            status = false;
        }
        return status;
    }

    private boolean launchLocalSingleItemShare(final Activity activity, final GalleryMedia targetImage, final Bundle extras) {
        boolean isShared = false;
        if(null != activity) {
            GalleryMedia curImage = targetImage;
            if(null != curImage) {
                List<Intent> shareIntents = new ArrayList<Intent>();

                Intent intent = new Intent("com.htc.vmm.SEND");
                boolean isVideo = curImage.isVideo();
                if(isVideo) {
                    intent.setType("video/*");
                } else {
                    intent.setType("image/*");
                }
                shareIntents.add(intent);

                intent = new Intent(Intent.ACTION_SEND);
                if(curImage.isVideo()) {
                    intent.setType("video/*");
                } else {
                    intent.setType("image/*");
                }
                shareIntents.add(intent);

                searchMMSMediaProxyShareItem(activity, curImage, shareIntents, extras);
                List<String> allowPackages = new ArrayList<String>();
                // For DRM media the empty allow list is handed to CompListUtil before the launch;
                // searchMMSMediaProxyShareItem has already left out the proxy intent for such
                // media.
                if(curImage.isDrm()) {
                    CompListUtil.FilterOutItemsExceptMailAndMMSAndBT(allowPackages);
                }
                List<String> excludePackages = new ArrayList<String>();

                isShared = launchShareActivity(activity, shareIntents, allowPackages, excludePackages, 34819);
            } else {
                Log.d(LOG_TAG, "[launchLocalSingleShare] null image found!!");
            }
        } else {
            Log.d(LOG_TAG, "[launchLocalSingleShare] null activity");
        }
        return isShared;
    }

    /**
     * Built like the single-item share, except the offered types come from the
     * "zoe_share_support_type" extra rather than from the media. With no extras, both image and
     * video are offered. With extras, the default 17 (0x11) sets both bits, and a value of 0x10
     * offers only video. A value with neither bit adds no VMM or ACTION_SEND intent.
     */
    private boolean launchLocalSingleZoeShare(Activity activity, final GalleryMedia targetImage, final Bundle extras) {
        boolean isShared = false;
        if(null != activity) {
            GalleryMedia curImage = targetImage;
            if(null != curImage) {
                boolean isSupportImage = true;
                boolean isSupportVideo = true;
                if (extras != null) {
                    // bit 0x1: photo, bit 0x10: video
                    int zoeMediaType = extras.getInt("zoe_share_support_type", 17);
                    // Both flags are cleared first so that only the bits present in the value
                    // switch a type back on.
                    isSupportImage = false;
                    isSupportVideo = false;
                    if((zoeMediaType & 1) == 1)
                        isSupportImage = true;
                    if((zoeMediaType & 0x10) == 0x10)
                        isSupportVideo = true;
                }
                List<Intent> shareIntents = new ArrayList<Intent>();

                // The list order is VMM image, VMM video, ACTION_SEND image, ACTION_SEND video,
                // then the proxy intent.
                if(isSupportImage) {
                    Intent VMMImageIntent = new Intent("com.htc.vmm.SEND");
                    VMMImageIntent.setType("image/*");
                    shareIntents.add(VMMImageIntent);
                }
                if(isSupportVideo) {
                    Intent VMMVideoIntent = new Intent("com.htc.vmm.SEND");
                    VMMVideoIntent.setType("video/*");
                    shareIntents.add(VMMVideoIntent);
                }
                if(isSupportImage) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    shareIntents.add(intent);
                }
                if(isSupportVideo) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("video/*");
                    shareIntents.add(intent);
                }
                searchMMSMediaProxyShareItem(activity, curImage, shareIntents, extras);
                List<String> allowPackages = new ArrayList<String>();
                if(curImage.isDrm()) {
                    CompListUtil.FilterOutItemsExceptMailAndMMSAndBT(allowPackages);
                }
                List<String> excludePackages = new ArrayList<String>();

                isShared = launchShareActivity(activity, shareIntents, allowPackages, excludePackages, 34819);
            } else {
                Log.d(LOG_TAG, "[launchLocalSingleZoeShare] null image found!!");
            }
        } else {
            Log.d(LOG_TAG, "[launchLocalSingleZoeShare] null context");
        }
        return isShared;
    }

    /**
     * Chooses the Zoe or plain builder from isZoe; null activity or media only logs a warning and
     * returns false.
     */
    public boolean launchLocalSingleShare(Activity activity, GalleryMedia targetImage, Bundle extras) {
        boolean isShared = false;
        if(activity == null || targetImage == null) {
            Log.w(LOG_TAG, "[createLocalSingleShareBubble] Invalid inputs!!");
        }
        else if(targetImage.isZoe()) {
            isShared = launchLocalSingleZoeShare(activity, targetImage, extras);
        } else {
            isShared = launchLocalSingleItemShare(activity, targetImage, extras);
        }
        return isShared;
    }

    /**
     * Returns false without a launch when the activity is null or neither count is above zero. For
     * allDRM the allow list is prepared as in the single share, and the request code is 34818.
     */
    public Boolean launchLocalFolderShare(final Activity activity, int shareImagesCount, int shareVideosCount, boolean allDRM, final Bundle extras) {
        Boolean isShared = false;
        if (null != activity) {
            if(Constants.DEBUG) Log.d(LOG_TAG, "[launchLocalFolderShare]"+shareImagesCount+","+shareVideosCount);
            if(shareImagesCount > 0 || shareVideosCount > 0) {
                List<Intent> shareIntents = new ArrayList<Intent>();

                // Null extras count as not disabled, so the collection intent goes first in the
                // list by default.
                if(null == extras || !extras.getBoolean("KEY_DISABLE_ZOE_SHARE", false)){
                    Intent csIntent = new Intent("com.htc.zero.SHARE_VIA_COLLECTION");
                    csIntent.setType("image/*");
                    shareIntents.add(csIntent);
                }

                // All ten media intents are built here; the count checks below choose which of
                // them are added and in what order.
                Intent sendVMMVideoIntent = new Intent("com.htc.vmm.SEND");
                sendVMMVideoIntent.setType("video/*");
                Intent sendVMMImageIntent = new Intent("com.htc.vmm.SEND");
                sendVMMImageIntent.setType("image/*");
                Intent sendVMMMultipleVideoIntent = new Intent("com.htc.vmm.SEND_MULTIPLE");
                sendVMMMultipleVideoIntent.setType("video/*");
                Intent sendVMMMultipleImageIntent = new Intent("com.htc.vmm.SEND_MULTIPLE");
                sendVMMMultipleImageIntent.setType("image/*");

                Intent sendVideoIntent = new Intent(Intent.ACTION_SEND);
                sendVideoIntent.setType("video/*");
                Intent sendImageIntent = new Intent(Intent.ACTION_SEND);
                sendImageIntent.setType("image/*");
                Intent sendMultipleImageIntent_android = new Intent(Intent.ACTION_SEND_MULTIPLE);
                sendMultipleImageIntent_android.setType("image/*");
                Intent sendMultipleVideoIntent_android = new Intent(Intent.ACTION_SEND_MULTIPLE);
                sendMultipleVideoIntent_android.setType("video/*");

                Intent sendMultipleImageIntent = new Intent("htc.intent.action.SEND_MULTIPLE");
                sendMultipleImageIntent.setType("image/*");
                Intent sendMultipleVideoIntent = new Intent("htc.intent.action.SEND_MULTIPLE");
                sendMultipleVideoIntent.setType("video/*");

                // Adds video intents only when there are no images, image intents only when there
                // are no videos, and otherwise both. E.g. 3 images and 0 videos add ACTION_SEND,
                // ACTION_SEND_MULTIPLE, the htc SEND_MULTIPLE and the two VMM image intents, five
                // in all. 3 images and 2 videos add all ten, with video before image in each
                // group.
                if(shareImagesCount <= 0) {
                    // Add Video Intent
                    shareIntents.add(sendVideoIntent);
                    shareIntents.add(sendMultipleVideoIntent_android);
                    shareIntents.add(sendMultipleVideoIntent);
                    // VMM Video Intent
                    shareIntents.add(sendVMMVideoIntent);
                    shareIntents.add(sendVMMMultipleVideoIntent);
                } else if(shareVideosCount <= 0) {
                    // Add Image Intent
                    shareIntents.add(sendImageIntent);
                    shareIntents.add(sendMultipleImageIntent_android);
                    shareIntents.add(sendMultipleImageIntent);
                    // VMM Image Intent
                    shareIntents.add(sendVMMImageIntent);
                    shareIntents.add(sendVMMMultipleImageIntent);
                } else {
                    // Add Video Intent
                    shareIntents.add(sendVideoIntent);
                    shareIntents.add(sendMultipleVideoIntent_android);
                    shareIntents.add(sendMultipleVideoIntent);
                    // Add Image Intent
                    shareIntents.add(sendImageIntent);
                    shareIntents.add(sendMultipleImageIntent_android);
                    shareIntents.add(sendMultipleImageIntent);
                    // VMM Video Intent
                    shareIntents.add(sendVMMVideoIntent);
                    shareIntents.add(sendVMMMultipleVideoIntent);
                    // VMM Image Intent
                    shareIntents.add(sendVMMImageIntent);
                    shareIntents.add(sendVMMMultipleImageIntent);
                }

                searchMMSMediaProxyShareItem(activity, null, shareIntents, extras);

                List<String> allowPackages = new ArrayList<String>();
                if(allDRM) {
                    CompListUtil.FilterOutItemsExceptMailAndMMSAndBT(allowPackages);
                }
                List<String> excludePackages = new ArrayList<String>();

                isShared = launchShareActivity(activity, shareIntents, allowPackages, excludePackages, 34818);
                Log.d(LOG_TAG, "[createLocalFolderShareList]: Ends");
            }
        } else {
            Log.d(LOG_TAG, "[launchLocalFolderShare] Null activity");
        }
        return isShared;
    }

    /**
     * Turns the chooser's result into one IComparableRI. It processes each intent in
     * "EXTRA_INTENT_LIST", or the result intent itself when that list is missing or empty. Each
     * intent is resolved against the chosen component and given a share type from its package,
     * MIME type and action. CompListUtil then removes duplicates and groups the entries, and the
     * first remaining entry is returned. Null inputs return null.
     */
    public  IComparableRI convertRI(Activity act, Intent resultData) {
        IComparableRI ri = null;
        if (act != null && resultData != null) {
            PackageManager pm = act.getPackageManager();
            Parcelable[] multiIntent = resultData.getParcelableArrayExtra("EXTRA_INTENT_LIST");
            if (multiIntent == null || multiIntent.length == 0) {
                multiIntent = new Intent[] { resultData };
            }
            final List<IComparableRI> mergeList = new ArrayList<IComparableRI>();
            for (Parcelable intent : multiIntent) {
                Log.d(LOG_TAG, "[convertRI] multi intent="+intent);
                if (intent != null) {
                    Intent target = (Intent) intent;
                    // Setting the result's component makes resolveActivity return the one activity
                    // that was picked instead of matching by action and type.
                    target.setComponent(resultData.getComponent());
                    ResolveInfo rInfo = pm.resolveActivity(target, PackageManager.MATCH_DEFAULT_ONLY);
                    int shareType;
                    final String packageName = rInfo.activityInfo.packageName;
                    final String action = target.getAction();
                    // The mail and MMS packages get fixed share types whatever the MIME type; in
                    // hex 131075 is 0x20003 and 65539 is 0x10003.
                    if ("com.htc.android.mail".equals(packageName)) {
                        shareType = 131075;
                    } else if ("com.android.mms".equals(packageName)) {
                        shareType = 65539;
                    } else {
                        final String strType = target.getType();
                        boolean isMultipleAction = false;
                        if (action != null) {
                            // Locale.US keeps the lowercasing the same on every device locale; any
                            // action containing "multi", such as ACTION_SEND_MULTIPLE or
                            // "com.htc.vmm.SEND_MULTIPLE", counts as multiple.
                            String lowerAction = action.toLowerCase(Locale.US);
                            isMultipleAction = lowerAction.contains("multi");
                        }
                        if ("*/*".equals(strType)) {
                            if (true == isMultipleAction) {
                                shareType = 131075;
                            } else {
                                shareType = 65539;
                            }
                        } else if ("image/*".equals(strType)) {
                            if (true == isMultipleAction) {
                                shareType = 131073;
                            } else {
                                shareType = 65537;
                            }
                        } else {
                            if (true == isMultipleAction) {
                                shareType = 131074;
                            } else {
                                shareType = 65538;
                            }
                        }
                    }

                    IComparableRI item = ComparableRI.getInstance(rInfo, target.getAction(), act, shareType);
                    mergeList.add(item);
                }
            }

            // Both filters change mergeList in place; only its first entry is returned, and the
            // log below only reports when more than one remains.
            CompListUtil.FilterOutDuplicateItems(mergeList); //Merge duplicate ConpRI
            CompListUtil.FilterOutItemsByGroupMerge(mergeList); // Group by Package name
            if(mergeList.size()>1){
                Log.d(LOG_TAG, "[convertRI] mergeList size="+mergeList.size());
            }
            ri = mergeList.get(0);
            if (ri == null) {
                Log.d(LOG_TAG,"[convertRI] Can't share, ri=null");
            }
        } else {
            Log.d(LOG_TAG, "[convertRI] fail act=" + act + ", resultData=" + resultData);
        }
        return ri;
    }

    /**
     * Writes the index and a "zoe_convert_type" of 1, then may overwrite that type. The tests run
     * in order and the first match wins, which matters because a value with low bits 3 also
     * contains the low-bit 1 and 2 patterns. So 0x20003 matches the first test and keeps 1,
     * 0x10001 matches the second and gets 2, and 0x10002 matches the third and gets 3. A value
     * that matches none keeps 1, and a null intent only logs a warning.
     */
    public void onPrepareZoeShareIntent(Intent intent, int index, int converType) {
        if (intent == null) {
            Log.w(LOG_TAG, "[onPrepareZoeShareIntent]Invalid inputs!");
        } else {
            intent.putExtra("KEY_ZOE_EXTRACTION_INDEX", index);
            intent.putExtra("zoe_convert_type", 1);
            if((converType & 0x20003) == 0x20003
                    || (converType & 0x10003) == 0x10003){
                intent.putExtra("zoe_convert_type", 1);
            }else if((converType & 0x10001) == 0x10001
                    || (converType & 0x20001) == 0x20001){
                intent.putExtra("zoe_convert_type", 2);
            }else if((converType & 0x10002) == 0x10002
                    || (converType & 0x20002) == 0x20002){
                intent.putExtra("zoe_convert_type", 3);
            }
        }
    }

    /**
     * Adds the MMS media proxy share intent; skipped for DRM items.
     */
    public static void searchMMSMediaProxyShareItem (final Context context, final GalleryMedia iImageCurrent,
                                                     final List<Intent> shareIntent, final Bundle extras ) {
        if (null != iImageCurrent && true == iImageCurrent.isDrm()) {
            Log.w(LOG_TAG, "[searchMMSMediaProxyShareItem] drm image");
            return;
        }
        Intent sendIntent = new Intent("com.htc.intent.action.USCSEND");
        if(null == iImageCurrent || false == iImageCurrent.isZoe()) {
            if(null != iImageCurrent) {
                if(true == iImageCurrent.isVideo()) {
                    sendIntent.setType("video/*");
                } else {
                    sendIntent.setType("image/*");
                }
            } else {
                sendIntent.setType("*/*");
            }
        } else {
            if(null != extras) {
                int zoeType = extras.getInt("zoe_share_support_type", 17);
                // Masking with 0x11 before comparing with 17 ignores all other bits, so e.g. 0x31
                // still counts as both types.
                if((zoeType & 0x11) == 17)
                    sendIntent.setType("*/*");
                else if((zoeType & 1) == 1)
                    sendIntent.setType("image/*");
                else if((zoeType & 0x10) == 0x10)
                    sendIntent.setType("video/*");
                else
                    sendIntent.setType("*/*");
            } else {
                sendIntent.setType("*/*");
            }
        }
        shareIntent.add(sendIntent);
    }

    public static synchronized HtcShareViaMultipleAdapter getShareMultipleAdapter() {
        return mShareMultipleAdapter;
    }

    /**
     * Returns -1 when either adapter is null; otherwise it reads the ResolveInfo at position
     * select in the static adapter and asks the given SharedAdapter for that entry's index.
     */
    public static int getShareItemIndex(int select, SharedAdapter Adapter) {
        int index = -1;
        SharedAdapter mShareAdapter = Adapter;
        HtcShareViaMultipleAdapter shareMultipleAdapter = mShareMultipleAdapter;
        if (mShareAdapter != null && shareMultipleAdapter != null) {
            ResolveInfo ri = (ResolveInfo) shareMultipleAdapter.getItem(select);
            index = mShareAdapter.findShareItemIndex(ri);
        }
        return index;
    }
}
