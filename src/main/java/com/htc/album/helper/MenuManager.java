package com.htc.album.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.print.PrintHelper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.ACCFlagManager;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.Customizable.CustHtcAlertDialog;
import com.htc.album.Customizable.CustHtcStyleable;
import com.htc.album.R;
import com.htc.album.TabPluginDLNA.DLNAHelper;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.HighlightCollection;
import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.album.TabPluginDevice.shoebox.MediaWeightHandler;
import com.htc.album.UIPlugin.PhotoSuitPluginHelper;
import com.htc.album.addons.SingleCollection;
import com.htc.album.addons.panoramaplus.ActivityPanoramaViewer;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.processor.ImageProcessorManager;
import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.SocialNetwork.CompListUtil;
import com.htc.opensense2.album.SocialNetwork.ComparableRI;
import com.htc.opensense2.album.SocialNetwork.IComparableRI;
import com.htc.opensense2.album.SocialNetwork.SetAsAdapter;
import com.htc.opensense2.album.util.AlbumObjectManager;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.opensense2.album.util.ImageUtils;
import com.htc.opensense2.album.util.PrintUtil;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Menu related class.
 */
public class MenuManager {

    public static final boolean DISABLE_GEOCODE_RELEATE_FUNCTION = ACCFlagManager.isDisableGeoCodeRelateFunction();
    private HtcAlertDialog mCustomChooser = null;
    private DetailsViewHelper mDetailsViewHelper = null;

    private SetAsFavorThread mSetAsThread = null;

    /** end dialog call back */
    public IEndDlgCallBack mIDlgEndCallBack = null;

    /** allow to edit **/
    public boolean mbAllowEdit = true;

    /**
     * MenuManager OnPause event
     */
    public void onPause() {
        // Any open details dialog is closed when the screen pauses.
        dismissDetailDialog();
    }

    /**
     * Dismisses the details dialog.
     */
    public void dismissDetailDialog() {
        if (mDetailsViewHelper != null) {
            mDetailsViewHelper.clear();
        }
    }

    /**
     * Set up the menu item clicked listener for the Zoe or Cloud image.
     * 
     * @param image
     *            null implies need to fail...
     * @param implementor
     *            the listener if you are interested in the call back
     * @param intent
     *            the Intent for the extra information
     * @param zoeIndex
     *            the index of the image in mp4
     * @return OnMenuItemSelectedListener
     */
    public static OnMenuItemSelectedListener setupMenuItemSelectedListener(GalleryMedia image,
            ImageProcessorManager implementor, Intent intent, int zoeIndex) {
        // Returns null unless implementor is a listener and the image is Zoe or cloud. For any
        // other image the caller handles the item itself.
        OnMenuItemSelectedListener mImageProcessor = null;

        if (image == null) {
            Log.w("MenuManager", "[setupMenuItemSelectedListener]image null");
        } else if (implementor instanceof OnMenuItemSelectedListener) {
            // Zoe is checked before cloud, so an item that is both gets the extraction index.
            if (true == image.isZoe()) // For zoe image
            {
                mImageProcessor = (OnMenuItemSelectedListener) implementor;
                if (null != intent) {
                    intent.putExtra("KEY_ZOE_EXTRACTION_INDEX", zoeIndex);
                }
            } else if (true == image.isCloud()) {
                mImageProcessor = (OnMenuItemSelectedListener) implementor;
            }
        }

        return mImageProcessor;
    }

    /**
     * Refine the exclusion flag further for printing.
     * 
     * @param context
     *            The calling context
     * @param exclusion
     *            the unrefined exclusion flag
     * @param image
     *            image contains info whether we can print or not
     * @param isDrm
     *            true if this is a drm case
     * @param isWMDrm
     *            true if this is a wmdrm case
     * @return the refined exclusion flag
     */
    public static int exclusionPrint(Context context, int exclusion, GalleryMedia image, boolean isDrm, boolean isWMDrm) {
        // A null image leaves the flag unchanged, so print stays visible unless the caller already
        // excluded it.
        if (image == null) {
            Log.w("MenuManager", "[exclusionPrint] Null image found!!");
        } else {
            boolean isVideo = (true == image.isVideo() && (false == image.isZoe())) ? true : false;

            // Zoe items are printable whatever their MIME type. Other items need a MIME type
            // PrintUtil supports. No video, DRM or WMDRM item is printable.
            boolean isPrintable = (((false == isVideo) && (false == image.isDrm()) && (false == isWMDrm)) && ((true == image
                    .isZoe()) || (true == PrintUtil.isPrintSupport(image.getMimeType())))) ? true : false;

            // Exclude the print item unless it is printable and a print service exists
            if ((false == isPrintable) || !PrintUtil.isPrintExists(context)) {
                // 0x40000 is the print-exclusion bit. It is only ever added, so a bit the caller
                // set stays set.
                exclusion |= 0x40000;
            }
        }
        return exclusion;
    }

    /**
     * Shows the single folder menu.
     *
     * @param activity
     *            The preparing activity
     * @param menuInflater
     *            The menu inflater
     * @param menu
     *            The menu instance
     * @param image
     *            The folder collection.
     * @param exclusion
     *            A sum of exclusion flags for excluding options items.
     */
    public void showFolderMenu(Context activity, MenuInflater menuInflater, Menu menu, AlbumCollection image, int exclusion) {
        if (activity == null || image == null) {
            Log.e("MenuManager", "[showFolderMenu] null activity or image found!!");
            return;
        }
        menuInflater.inflate(R.menu.single_folder_menu, menu);
        String type = image.getType();
        String id = image.getId();
        // Rename starts excluded. It is turned back on only for source types 2 and 4, or for a
        // type-0 regular bucket that is not a storage root and whose rename is not disabled by a
        // feature setting.
        boolean bExcludeRenameItem = true; // Only show the rename item for
        // some manmade folder

        int sourceType = image.getSourceType();
        // album type assign
        if (sourceType == 2 || sourceType == 4) {
            bExcludeRenameItem = false;
            MenuItem item = menu.findItem(R.id.menu_delete);
            item.setTitle(R.string.gallery_comm_va_remove);
        }

        if (sourceType == 0) {
            if ("collection_regular_bucket".equals(type)) {
                boolean bIsStorageRoot = DeviceStorageManager.isStorageRootBucketID(activity, id);
                if (!bIsStorageRoot && !CustFeatureItem.disableRenameFolder(activity)) {
                    bExcludeRenameItem = false;
                }
            } else if ("collection_highlight".equals(type)) {
                MenuItem item = menu.findItem(R.id.menu_delete);
                item.setTitle(R.string.gallery_comm_va_remove);
            } else if (image.isCloud()) {
                // Cloud folders of source type 0 cannot be deleted. This sets the same bit a
                // caller may already have set.
                exclusion |= 0x10; // Delete cloud items is
                // not allowed
            }
        }

        if (bExcludeRenameItem) {
            exclusion |= 0x400000; // Only show the rename item
            // for some manmade folder
        }

        // Exclude the delete item
        if ((exclusion & 0x10) != 0) {
            excludeItem(menu, R.id.menu_delete);
        }

        // Exclude the rename item
        if ((exclusion & 0x400000) != 0) {
            excludeItem(menu, R.id.menu_rename);
        }

        // Exclude the rename tag item
        if ((0x40000000 & exclusion) != 0) {
            excludeItem(menu, R.id.menu_rename_tag);
        }

        // Exclude the remove tag item
        if ((0x80000000 & exclusion) != 0) {
            excludeItem(menu, R.id.menu_remove_tag);
        }

    }

    /**
     * Shows the single photo menu.
     *
     * @param activity
     *            The preparing activity
     * @param menuInflater
     *            The menu inflater
     * @param menu
     *            The menu instance
     * @param image
     *            The single image.
     * @param exclusion
     *            A sum of exclusion flags for excluding options items.
     * @param doRemove
     *            It is removing a single media or not.
     */
    public void showPhotoMenu(Context activity, MenuInflater menuInflater, Menu menu, GalleryMedia image, int exclusion, boolean doRemove) {
        if (activity == null || image == null) {
            Log.e("MenuManager", "[showPhotoMenu] null activity or image found!!");
            return;
        }
        // Everything after inflation only hides items. An id missing from the menu resource is
        // skipped by excludeItem.
        menuInflater.inflate(R.menu.single_photo_menu, menu);

        if (doRemove) {
            // doRemove only retitles delete; it does not decide whether delete is shown.
            // menu_delete must exist in single_photo_menu, because findItem's result is used
            // without a null check.
            MenuItem item = menu.findItem(R.id.menu_delete);
            item.setTitle(R.string.gallery_comm_va_remove);
        }

        // A Zoe item may report isVideo but is handled as a photo here, so it keeps set as, crop,
        // rotate and edit photo.
        boolean isVideo = (true == image.isVideo() && (false == image.isZoe())) ? true : false;
        boolean bIsDlnaPlaying = image.supportDLNA() && DLNAHelper.isDLNAPlaying(activity);

        // Both a photo and video media item can launch a video player
        if ((exclusion & 0x800) != 0) {
            excludeItem(menu, R.id.menu_view_photo);
            excludeItem(menu, R.id.menu_view_video);
        } else {
            if (isVideo && bIsDlnaPlaying) {
                excludeItem(menu, R.id.menu_view_photo);
            } else {
                excludeItem(menu, R.id.menu_view_video);
            }
        }

        // Exclude 'Share' option for non-share-able media item
        if (((exclusion & 2) != 0) || isMMSUri(image.getUri()) || !image.isSharable(activity)) {
            excludeItem(menu, R.id.menu_share);
        } else if ("video/x-wmv-drm".equals(image.getMimeType())) {
            // WMDRM must not be shareable
            excludeItem(menu, R.id.menu_share);
        }

        // Exclude 'SetAs' option for non-image media item
        if (((exclusion & 4) != 0) || isVideo) {
            excludeItem(menu, R.id.menu_setas);
        }

        // Exclude 'Crop' option for non-image media item
        if (((exclusion & 8) != 0) || isVideo) {
            excludeItem(menu, R.id.menu_crop);
        }

        // Exclude the delete item
        if ((exclusion & 0x10) != 0) {
            excludeItem(menu, R.id.menu_delete);
        }

        // Exclude the edit date item
        if ((0x10000000 & exclusion) != 0) {
            excludeItem(menu, R.id.menu_edit_date);
        }

        // Exclude 'Rotate' option for unmodifiable media item
        if (((exclusion & 0x20) != 0) || isVideo) {
            excludeItem(menu, R.id.menu_rotate);
        }

        // Exclude the properties item
        if ((exclusion & 0x40) != 0) {
            excludeItem(menu, R.id.menu_properties);
        }

        // Exclude the add tag item
        if ((0x20000000 & exclusion) != 0) {
            excludeItem(menu, R.id.menu_add_tag);
        }

        // Exclude the remove tag item
        if ((0x80000000 & exclusion) != 0) {
            excludeItem(menu, R.id.menu_remove_tag);
        }

        // Exclude the properties for protection item
        if (((exclusion & 0x80) != 0)) {
            excludeItem(menu, R.id.menu_properties_for_protection);
        }

        // Exclude the settings item
        if ((exclusion & 0x100) != 0) {
            excludeItem(menu, R.id.menu_settings);
        }

        // Exclude the favorite item
        if ((exclusion & 0x200) != 0) {
            excludeItem(menu, R.id.menu_save_to_my_favorite);
        }

        // Exclude the show on map item or the customize feature
        if (((exclusion & 0x400) != 0) || (DISABLE_GEOCODE_RELEATE_FUNCTION)) {
            excludeItem(menu, R.id.menu_show_on_map);
        }

        // Exclude the move item
        if ((0x100000 & exclusion) != 0 || image.isDrm()) {
            excludeItem(menu, R.id.menu_move_to);
        }

        // Exclude the copy item
        if ((0x200000 & exclusion) != 0 || image.isDrm()) {
            excludeItem(menu, R.id.menu_copy_to);
        }

        // Exclude the edit photo item
        if ((0x20000 & exclusion) != 0 || isVideo) {
            excludeItem(menu, R.id.menu_edit_photo);
        }

        // Always disable google cloud print
        excludeItem(menu, R.id.menu_google_cloud_print);

        // Exclude the add to album item
        if ((0x1000000 & exclusion) != 0 || image.isCorrupted()) {
            excludeItem(menu, R.id.menu_add_to_album);
        }

        // Exclude the visual search item
        if (((exclusion & 0x8000000) != 0) || (!image.supportVisualSearch(activity))) {
            excludeItem(menu, R.id.menu_visual_search);
        }

        // Exclude the download item
        if (((exclusion & 0x4000000) != 0) || (!image.isCloud())) {
            excludeItem(menu, R.id.menu_download);
        }

    }

    /**
     * Returns the exclusion flag for menu items.
     *
     * @param activity
     *            The preparing activity
     * @param image
     *            The single image.
     * @param sharable
     *            True if viewed from another application.
     * @param privateAlbum
     *            True if a single image is viewed.
     * @param exclusion
     *            A sum of exclusion flags for excluding options items.
     * @return The exclusion flag represents the disabled menu items.
     */
    public int makeExclusion(Context activity, GalleryMedia image, boolean sharable, boolean privateAlbum, int exclusion) {
        // The no-location bit is applied before the null check. A null image still returns -1,
        // which has every bit set, so -1 used as an exclusion hides every item the menu builders
        // test.
        if (DISABLE_GEOCODE_RELEATE_FUNCTION) {
            exclusion |= 0x400;
        }
        if (image == null) {
            Log.e("MenuManager", "[makeExclusion] null image found!!");
            return -1;
        }
        int result = -1;
        boolean isWMDrm = ("video/x-wmv-drm".equals(image.getMimeType()));
        boolean isDRM = (image.isDrm() || isWMDrm);
        Uri uri = image.getUri();
        // An MMS content URI loses share and show on map.
        if (uri != null && "content".equals(uri.getScheme()) && "mms".equals(uri.getAuthority())) {
            exclusion |= 2 | 0x400;
        }
        if (sharable) {
            // Restrict editing, deleting and other operations for external callers
            exclusion |= 0x20738;

            if (privateAlbum) {
                exclusion |= 0x400;
            }
            if (isDRM) {
                // WMDRM counts as DRM type 1 here. Any other DRM item must be an
                // ImageManager.DrmMedia, or the cast throws. For external callers only type 1
                // keeps Set as (bit 4).
                if (((isWMDrm) ? (1) : (((ImageManager.DrmMedia) image).getDrmType())) != 1)
                {
                    exclusion |= 4;
                }
            }
            if (image.isCorrupted()) {
                exclusion |= 0x40;
            }
        }

        String type = image.getMimeType();

        boolean hasInfo = image.hasLatLong();
        if (!hasInfo)
            exclusion |= 0x400;

        if (isDRM) {
            // DRM content never offers crop, rotate, edit photo or show on map.
            exclusion |= 8 | 0x20 | 0x20000
                    | 0x400;
            // Share is only allowed for drm type 3
            if (((isWMDrm) ? (1) : (((ImageManager.DrmMedia) image).getDrmType())) != 3) {
                exclusion |= 2;
            }

            if (isWMDrm) {
                // 0x80 hides the protection-info item. The non-DRM branch below sets it as well,
                // so the item is shown only for DRM media that is not WMDRM.
                exclusion |= 0x80;
            }
        }

        if (!isDRM)
        {
            exclusion |= 0x80;
            if (!image.hasLatLong()) {
                if (Constants.DEBUG) Log.d("MenuManager", "image " + image.getDataPath() + " doesn't have gps info");
                exclusion |= 0x400;
            }

            // An animated GIF (more than one frame) loses rotate. A frame count of 1 or less keeps
            // it.
            int frameCount = ImageUtils.getGifFrameCount(activity, image);
            if (frameCount > 1)
                exclusion |= 0x20;
        }

        if (image.isCorrupted()) {
            // 0x800 hides both view photo and view video in showPhotoMenu.
            exclusion |= 0x800;
        }
        result = exclusion;
        return result;
    }

    private static void excludeItem(Menu menu, int id) {
        if (menu != null) {
            MenuItem item = menu.findItem(id);
            if (item != null) {
                item.setVisible(false);
            }
        }
    }

    /**
     * Create a dialog of "SetAs" to choose the activities.
     * 
     * @param activity
     *            The context of calling.
     * @param image
     *            The image is SetAs as.
     * @return
     *         The dialog for choosing an activity.
     */
    public HtcAlertDialog showSetAsMenu(Context activity, GalleryMedia image, int singleMediaIndex,
            OnMenuItemSelectedListener listener) {
        return showSetAsMenu(activity, image, singleMediaIndex, false, -1, listener);
    }

    /**
     * Create a dialog of "SetAs" to choose the activities.
     * 
     * @param activity
     *            The context of calling.
     * @param image
     *            The image is SetAs as.
     * @param singleMediaIndex
     *            The index of current image.
     * @return
     *         The dialog for choosing an activity.
     */
    public HtcAlertDialog showSetAsMenu(Context activity, GalleryMedia image,
                int singleMediaIndex, boolean disableZoeArrow, int zoeIndex,
                OnMenuItemSelectedListener listener) {
        Log.d("MenuManager", "[MenuManager][showSetAsMenu]");

        HtcAlertDialog result = null;
        if (activity == null || image == null) {
            Log.e("MenuManager", "[showSetAsMenu] null context or image found, " + activity + ", " + image);
            return result;
        }

        final Context context = activity;
        final GalleryMedia curImage = image;
        final boolean is_drm = image.isDrm();

        // Fill ComparableRI list
        final ArrayList<IComparableRI> mrealInfoList = new ArrayList<IComparableRI>();
        final ArrayList<IComparableRI> mfakeInfoList = new ArrayList<IComparableRI>(1);

        // Non-DRM items offer every attach-data target plus the contact photo. DRM items offer
        // only the wallpaper enhancer, and only for DRM type 1, so other DRM items get an empty
        // chooser.
        if (!is_drm) {
            appendSetAsAttachData(activity, curImage, mrealInfoList);
            appendSetAsContactIcon(activity, curImage, mrealInfoList);
        } else {
            // Wallpaper enhancer supports wallpaper for drm type 1
            if ((curImage instanceof ImageManager.DrmMedia) && ((ImageManager.DrmMedia) curImage).getDrmType() == 1) {
                appendSetAsWallpaper(activity, curImage, mrealInfoList);
            }
        }

        SetAsAdapter.OnSetAsClickListener clickListener = new SetAsAdapter.OnSetAsClickListener() {
            @Override
            public void onClick(DialogInterface dialog, SetAsAdapter adapter,
                    int menuPosition) {
                Intent intent;
                try {
                    intent = adapter.intentForPosition(menuPosition);
                    IComparableRI ri = (IComparableRI) (adapter
                            .getItem(menuPosition));
                    // intentForPosition may return null. The fallback intent carries only the
                    // queried action and no class-name extra, so doSetAsSingleMedia routes it by
                    // action alone.
                    if (intent == null) {
                        intent = new Intent(ri.getQueriedActionName());
                    } else {
                        // doSetAsSingleMedia reads this class name to send the wallpaper-enhancer
                        // entry to setWallpaper instead of a plain startActivity.
                        intent.putExtra("SharedAdapter.KEY_CLASS_NAME",
                                ri.getResolveInfo().activityInfo.name);
                    }

                    if (true == curImage.isZoe()) {// For ZOE image
                        intent.putExtra("KEY_ZOE_EXTRACTION_INDEX",
                                zoeIndex);
                    }
                } catch (Exception e) {
                    // Any failure while building the intent drops the click; the dialog is still
                    // dismissed by menuSetAsDialog.
                    Log.e("MenuManager", "[showSetAsMenu][onClick] Exception: " + e);
                    return;
                }

                if (listener != null) {
                    Log.d("MenuManager", "[showSetAsMenu][onClick!]");
                    // Menu id 1 tells the listener this is a Set as selection.
                    listener.OnMenuItemSelected(1,
                            curImage, intent);
                } else {
                    doSetAsSingleMedia(context, intent, curImage.getUri(),
                            curImage.getMimeType(), curImage.isDrm());
                }
            }
        };

        // Merge ComparableRI list
        ArrayList<IComparableRI> mergedList = new ArrayList<IComparableRI>();
        // The sort uses the IComparableRI ordering, so the displayed order does not depend on
        // query order.
        mergedList.addAll(mrealInfoList);
        mergedList.addAll(mfakeInfoList);
        // Sort it
        Collections.sort(mergedList);
        result = menuSetAsDialog(context, R.string.gallery_comm_va_set_as, mergedList,
                clickListener);

        return result;
    }

    /**
     * Create a custom dialog to choose the activities.
     * 
     * @param context
     *            The calling context
     * @param titleID
     *            The title string id of dialog.
     * @param infoList
     *            The sharable activities information.
     * @param clickListener
     *            The listener when user clicks the dialog.
     * @return The activities dialog to choose.
     */
    public HtcAlertDialog menuSetAsDialog(Context context, int titleID, ArrayList<IComparableRI> infoList,
            final SetAsAdapter.OnSetAsClickListener clickListener) {
        HtcAlertDialog result = null;

        // Check the input parameters and the results from addition into adapter.
        if (context == null) {
            Log.e("MenuManager", "You must specify first parameter");
            return result;
        }

        final Context ctx = context;
        final SetAsAdapter adapter = new SetAsAdapter(ctx, infoList, true, true);
        adapter.disableDarkList();
        // Set up the custom dialog chooser

        HtcAlertDialog.Builder builder = CustHtcAlertDialog.createAlertDialogBuilder(ctx, titleID,
                adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int witch) {
                        // The dialog is dismissed after every click, including one whose intent
                        // could not be built.
                        if (clickListener != null) {
                            clickListener.onClick(d, adapter, witch);
                        }
                        d.dismiss();
                    }
                });
        showCustomDialog(ctx, builder);
        // mCustomChooser is the dialog just shown by showCustomDialog. dismissShowingDialog later
        // closes it and clears the field.
        result = mCustomChooser;

        return result;
    }

    /**
     * The Append Set as attach data.
     * 
     * @param activity
     *            the context
     * @param curImage
     *            The image to be set
     * @param outList
     *            The returned list
     */
    public void appendSetAsAttachData(Context activity, GalleryMedia curImage, List<IComparableRI> outList) {
        Log.d("MenuManager", "[appendSetAsAttachData]");
        if (activity == null || curImage == null) {
            Log.e("MenuManager", "[appendSetAsAttachData] null context or image found!!");
            return;
        }

        // A Zoe item is queried as image/jpeg, so handlers that accept only still images are
        // listed.
        String mimeType = (curImage.isZoe()) ? "image/jpeg" : curImage.getMimeType();
        PackageManager pm = activity.getPackageManager();
        Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
        setAsIntent.setDataAndType(curImage.getUri(), mimeType);
        setAsIntent.putExtra("mimeType", mimeType);
        // startActivity adds CATEGORY_DEFAULT to implicit intents. Setting it here and querying
        // with MATCH_DEFAULT_ONLY lists only activities that such a launch can reach.
        setAsIntent.addCategory(Intent.CATEGORY_DEFAULT);

        List<ResolveInfo> setAsList = pm.queryIntentActivities(setAsIntent, PackageManager.MATCH_DEFAULT_ONLY);
        outList.addAll(CompListUtil.makeComparableRIList(setAsList, Intent.ACTION_ATTACH_DATA, activity,
                65537));
    }

    /**
     * The Append Set as contact icon.
     * 
     * @param activity
     *            the context
     * @param curImage
     *            The image to be set
     * @param outList
     *            The returned list
     */
    public void appendSetAsContactIcon(Context activity, GalleryMedia curImage, List<IComparableRI> outList) {
        Log.d("MenuManager", "[appendSetAsContactIcon]");
        if (activity == null || curImage == null) {
            Log.e("MenuManager", "[appendSetAsContactIcon] null context or image found!!");
            return;
        }

        String mimeType = (curImage.isZoe()) ? "image/jpeg" : curImage.getMimeType();
        PackageManager pm = activity.getPackageManager();
        Intent setAsIntent = new Intent("com.android.contacts.action.ATTACH_IMAGE");
        setAsIntent.setType(mimeType);

        List<ResolveInfo> setAsList = pm.queryIntentActivities(setAsIntent, PackageManager.MATCH_DEFAULT_ONLY);

        if (setAsList != null) {
            CompListUtil.addComparableRIList(outList, setAsList, "com.android.contacts.action.ATTACH_IMAGE", activity,
                    65537);
        }
    }

    /**
     * The Append Set as wallpaper.
     * 
     * @param activity
     *            the context
     * @param curImage
     *            The image to be set
     * @param outList
     *            The returned list
     */
    public void appendSetAsWallpaper(Context activity, GalleryMedia curImage, List<IComparableRI> outList) {
        Log.d("MenuManager", "[appendSetAsWallpaper]");
        if (activity == null || curImage == null) {
            Log.e("MenuManager", "[appendSetAsWallpaper] null context or image found!!");
            return;
        }
        PackageManager pm = activity.getPackageManager();
        Intent intent = new Intent();
        intent.setDataAndType(curImage.getUri(), curImage.getMimeType());
        intent.putExtra("mimeType", curImage.getMimeType());

        // The explicit class name makes the query return at most that one activity. If the
        // enhancer is not installed, nothing is added.
        intent.setClassName(PhotoSuitPluginHelper.getPhotoEnhancerPackageName(), "com.htc.photoenhancer.Wallpaper");

        List<ResolveInfo> infoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // Entries are tagged with ACTION_ATTACH_DATA, so the click builds an attach-data intent.
        // doSetAsSingleMedia then recognises the Wallpaper class name and calls setWallpaper.
        CompListUtil.addComparableRIList(outList, infoList, Intent.ACTION_ATTACH_DATA, activity,
                13056);
    }

    /**
     * The CallPrintDialog
     * 
     * @param act
     *            The calling context
     */
    public static void CallPrintDialog2(Activity act, String sData, String type, String filename) {
        if (Constants.DEBUG)
            Log.d("MenuManager", "[CallPrintDialog2]+" + sData + "," + type);

        if (act == null || sData == null || type == null) {
            if (Constants.DEBUG)
                Log.d("MenuManager", "[CallPrintDialog2]-:" + sData + "," + type);
            return;
        }

        // Navigate URI to MP URI
        Uri data = Uri.parse(sData);
        // Printing uses the media-provider form of the URI, converted with the MIME type.
        data = MediaProviderHelper.convertToMPUri(data, type);

        // When no print service exists the call does nothing and gives no feedback.
        if (PrintUtil.isGooglePrintExist()) {
            final PrintHelper printHelper = new PrintHelper(act);
            printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
            try {
                // PrintHelper needs a job name, so a null or empty filename becomes
                // "gallery_print".
                if (filename == null || filename.isEmpty()) {
                    filename = "gallery_print";
                }
                printHelper.printBitmap(filename, data);
            } catch (Exception e) {
                Log.d("MenuManager", "[CallPrintDialog2] exception:" + e);
            }
        }

        if (Constants.DEBUG)
            Log.d("MenuManager", "[CallPrintDialog2]-");
    }

    /**
     * Call the picker application for google print usage.
     *
     * @param activity
     *            The calling context ID
     * @param collectionInfo
     *            The collection info.
     * @param bundle
     *            The information for picker usage.
     */
    public static void callSharePickerForPrint(Activity activity, GalleryCollection collectionInfo, Bundle bundle) {
        if (activity == null || collectionInfo == null) {
            Log.e("MenuManager", "[callSharePickerForPrint] Null activity or collectionInfo not found!!");
            return;
        }
        Intent share = new Intent();
        share.putExtra("from_gallery", true);

        Bundle b = new Bundle();
        b.putParcelable("collection_info", collectionInfo);
        share.putExtras(b);

        share.setAction("com.htc.album.ACTION_PICK_NF_SINGLE_ITEM");
        share.setType("image/*");
        // The picker is limited to print-supported MIME types and never offers DRM shareable
        // items.
        share.putExtra("MimeTypeFilter", PrintUtil.sPrintSupport);
        share.putExtra("show_drm_shareable", false);
        share.putExtra("disable_zoe_conversion", false);

        if (bundle != null) {
            int position = bundle.getInt("photo_position", 0);
            share.putExtra("photo_position", position);
            share.putExtra("picker_scene", bundle.getInt("picker_scene"));
        }

        try {
            // The result returns under request code 21760, which the caller's result handler must
            // match.
            activity.startActivityForResult(share, 21760);
        } catch (Exception e) {
            Log.w("MenuManager", "[callSharePickerForPrint] exception: " + e);
        }
    }

    /**
     * Call the picker application for sharing usage.
     *
     * @param activity
     *            The calling context ID
     * @param collectionInfo
     *            The collection info.
     * @param ri
     *            The selected ComparableRI
     * @param bundle
     *            The information for picker usage.
     */
    public static void callSharePicker(Activity activity, GalleryCollection collectionInfo, IComparableRI ri, Bundle bundle) {
        if (activity == null || collectionInfo == null || ri == null) {
            Log.e("MenuManager", "[callSharePicker] Null activity or adapter or IComparableRI found!!");
            return;
        }

        Intent share = new Intent();
        share.putExtra("from_gallery", true);

        int type = ri.getSupportType();
        if (Constants.DEBUG) {
            Log.d("MenuManager", "[HTCAlbum][ShareMenuManager][callSharePicker]: type: " + type);
        }
        // Multiple items can be picked for this target
        boolean isForOther = (0 != (type & 0x20000)) ? true : false;
        int pickerScene = 0;

        if (bundle != null) {
            pickerScene = bundle.getInt("picker_scene", 0);
        }

        share.putExtra("key_exclude_raw_info", false);
        boolean isRequestZoeImageOnly = bundle != null && bundle.getBoolean("key_request_zoe_image_only", false);
        share.putExtra("key_request_zoe_image_only", isRequestZoeImageOnly);

        if (isForOther) {
            // Multi-picker
            if (pickerScene == 8388608 || pickerScene == 16777216) {
                share.setAction("com.htc.album.ACTION_PICK_NF_EVENT_MULTIPLE_ITEM");
            } else if (pickerScene == 2048) {
                share.setAction("com.htc.HTCAlbum.action.MULTIPLE_ITEMS_PICKER_FROM_COLLECTIONS");
            } else {
                share.setAction("com.htc.album.ACTION_PICK_NF_MULTIPLE_ITEM");
            }
        } else {
            if (pickerScene == 8388608 || pickerScene == 16777216) {
                share.setAction("com.htc.album.ACTION_PICK_NF_EVENT_SINGLE_ITEM");
            } else if (pickerScene == 2048) {
                share.setAction("com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS");
            } else {
                share.setAction("com.htc.album.ACTION_PICK_NF_SINGLE_ITEM");
            }
        }

        String pkgName = ri.getResolveInfo().activityInfo.packageName;
        // With no package name nothing is launched.
        if (pkgName == null) {
            return;
        }

        // Package names are checked before the type bits, so these packages get their filter
        // whatever their support type says.
        if ("com.htc.android.mail".equals(pkgName) || "com.android.bluetooth".equals(pkgName)) {
            share.setType("*/*");
            share.putExtra("show_drm_shareable", true);
        } else if ("com.android.mms".equals(pkgName)) {
            share.setType("*/*");
            share.putExtra("show_drm_shareable", false);
        } else if ("com.htc.mmsmediaproxy".equals(pkgName)) {
            share.setType("*/*");
            share.putExtra("show_drm_shareable", false);
        } else if ("com.htc.customizepkg1".equals(pkgName)) {
            share.setType("image/*");
            share.putExtra("show_drm_shareable", true);
        } else if ((type & 1) != 0 && (type & 2) != 0) {
            share.setType("*/*");
            share.putExtra("show_drm_shareable", false);
        } else if ((type & 1) != 0) {
            share.setType("image/*");
            share.putExtra("show_drm_shareable", false);
        } else if ((type & 2) != 0) {
            share.setType("video/*");
            share.putExtra("show_drm_shareable", false);
        } else {
            Log.e("MenuManager", "[callSharePicker] Unsupported type found!!!");
            return;
        }

        Bundle b = new Bundle();
        b.putParcelable("collection_info", collectionInfo);
        share.putExtras(b);

        if (bundle != null) {
            // photo_position and picker_scene become 0 when absent from the bundle.
            share.putExtra("photo_position", bundle.getInt("photo_position"));
            share.putExtra("picker_scene", bundle.getInt("picker_scene"));
        }

        share.putExtra("do_share", true);
        share.putExtra("key_request_native_uri", true);
        if (isForOther) {
            try {
                activity.startActivityForResult(share, 8704);
            } catch (Exception e) {
                Log.w("MenuManager", "[callSharePicker] exception: " + e);
            }
        } else {
            try {
                activity.startActivityForResult(share, 4352);
            } catch (Exception e) {
                Log.w("MenuManager", "[callSharePicker] exception: " + e);
            }
        }
    }

    /**
     * Do the SetAs single media's work.
     * 
     * @param context
     *            The calling context if you have one
     * @param shareIntent
     *            The calling intent which will be be sent to the setAs activity
     * @param imageUri
     *            The image URI for the SetAs usage
     * @param mime
     *            The mime for URI
     * @param isDRM
     *            The flag to check whether the uri is DRM or not
     */
    public static void doSetAsSingleMedia(Context context, Intent shareIntent, Uri imageUri, String mime, boolean isDRM) {
        if (context == null || imageUri == null || shareIntent == null) {
            Log.e("MenuManager", "[doSetAsSingleMedia] Null activity or shareIntent or imageUri found!!");
            return;
        }
        String action = shareIntent.getAction();
        String className = shareIntent.getStringExtra("SharedAdapter.KEY_CLASS_NAME");
        // Routing is by action first. An attach-data intent is then routed by class name, so the
        // wallpaper enhancer never receives a raw attach-data launch.
        if ("collection_highlight".equals(action)) {
            MenuManager menuMgr = new MenuManager();
            // This branch needs context to be an Activity; the cast throws otherwise.
            menuMgr.setHighlight((Activity) context, imageUri);
        } else if ("com.htc.photoenhancer.SET_WALLPAPER".equals(action)) {
            setWallpaper(context, imageUri, mime, isDRM);
        } else if (Intent.ACTION_ATTACH_DATA.equals(action)) {
            if ("com.htc.photoenhancer.Wallpaper".equals(className)) {
                setWallpaper(context, imageUri, mime, isDRM);
            } else {
                // Other targets receive the media-provider form of the URI, with the MIME type
                // also sent as an extra.
                shareIntent.setDataAndType(MediaProviderHelper.convertToMPUri(imageUri, mime), mime);
                shareIntent.putExtra("mimeType", mime);
                try {
                    context.startActivity(shareIntent);
                } catch (Exception e) {
                    Log.w("MenuManager", "[doSetAsSingleMedia] exception: " + e);
                }
            }
        } else {
            Log.e("MenuManager", "[doSetAsMedia] Not supported!!");
        }
    }

    /**
     * Do the SetAs multiple medias's work.
     * 
     * @param context
     *            The calling context if you have one
     * @param shareIntent
     *            The calling intent which will be be sent to the setAs activity
     * @param pickerResult
     *            The picker intent for the SetAs usage
     */
    public static void doSetAsMultiMedia(Context context, Intent shareIntent, Intent pickerResult) {
        if (context == null || pickerResult == null) {
            Log.e("MenuManager", "[doSetAsMultiMedia] Null activity or pickerResult found!!");
            return;
        }
        // If the picker returned no stream list, the list is null and setHighlight logs and
        // returns.
        final ArrayList<Uri> andList = pickerResult
                .getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        MenuManager menuMgr = new MenuManager();
        // This always sets favorite, and context must be an Activity.
        menuMgr.setHighlight((Activity) context, andList, true);
    }

    /**
     * To set a single share action.
     * 
     * @param context
     *            The calling context
     * @param shareIntent
     *            The calling intent which will be sent to the share activity
     * @param imageUri
     *            The image URI for the shareIntent usage
     * @param mime
     *            The mime for URI
     */
    public static void doShareSingleMedia(Context context, Intent shareIntent, Uri imageUri, String mime) {
        if (context == null || shareIntent == null || imageUri == null) {
            Log.w("MenuManager", "[HTCAlbum][MenuManager][doShareSingleMedia] illegal parameters...");
            return;
        }

        Uri uri = MediaProviderHelper.convertToMPUri(imageUri, mime);

        String pkgName = shareIntent.getStringExtra("SharedAdapter.KEY_PACKAGE");
        String shareto = shareIntent.getStringExtra("SharedAdapter.KEY_PACKAGE_FOR_OTHER");
        String shareToPkgName = null;
        ComparableRI shareto_ri = (ComparableRI) shareIntent.getParcelableExtra("SharedAdapter.KEY_SHARE_TO");

        if (shareto_ri != null) {
            // The share-to entry is taken out of the intent, so the target activity does not
            // receive it.
            shareIntent.removeExtra("SharedAdapter.KEY_SHARE_TO");
        }

        // KEY_PACKAGE wins over KEY_PACKAGE_FOR_OTHER when both are set.
        if (pkgName != null) {
            shareToPkgName = pkgName;
        } else if (shareto != null) {
            shareToPkgName = shareto;
        }
        int fileId = (int) (-1);
        if (uri != null) {
            try {
                // Only a URI whose last segment is a number feeds the weight handler. Any other
                // segment, including a missing one, throws inside the try, fileId stays -1 and
                // nothing is pushed.
                fileId = Integer.parseInt(uri.getLastPathSegment());
            } catch (Exception e) {
                Log.w("MenuManager", "[HTCAlbum][MenuManager][doShareSingleMedia] " + e);
            }

            if (fileId != -1) {
                MediaWeightHandler.pushAction(fileId, 3, false, 1, false);
            }
        }
        // The share is counted before the package check, so it is logged even when nothing is
        // launched below.
        UserProfilingLog.logUserAccessCount(UserProfilingLog.PROFILE.SHAREVIA, shareToPkgName);

        // Without a target package nothing is launched and the intro helper is not called.
        if (shareToPkgName == null) {
            return;
        }

        boolean isZeroGuideShown = false;

        // The MMS target gets the URI as intent data rather than as EXTRA_STREAM, and keeps its
        // incoming action.
        if ("com.android.mms".equals(pkgName)) {
            shareIntent.setDataAndType(uri, mime);
            try {
                context.startActivity(shareIntent);
            } catch (Exception e) {
                Log.w("MenuManager", "[doShareSingleMedia] exception: " + e);
            }
        } else if ("com.htc.vmm.SEND".equals(shareIntent.getAction())) {
            if (Constants.DEBUG) {
                Log.d("MenuManager", "[HTCAlbum][MenuManager][doShareSingleVMMMedia]: Intent.ACTION_SEND: " + mime);
            }
            // For a grouped entry, the MIME type picks the child for 65537 (image) or 65538
            // (video). Its fresh intent replaces shareIntent, so extras on the incoming intent are
            // not carried over. mime must be non-null here.
            if (shareto_ri != null && shareto_ri.isGroupItem()) {
                IComparableRI singleRi = null;
                if (mime.contains("image")) {
                    singleRi = shareto_ri.getGroupItem(65537);
                } else if (mime.contains("video")) {
                    singleRi = shareto_ri.getGroupItem(65538);
                }
                if (singleRi != null) {
                    shareIntent = singleRi.createIntent();
                    if (Constants.DEBUG) {
                        Log.d("MenuManager", "[HTCAlbum][MenuManager][doShareSingleVMMMedia]: " + singleRi.getActivityName());
                    }
                }
            }
            // Action, stream and type are set after the possible replacement, so they apply to
            // whichever intent is launched.
            shareIntent.setAction("com.htc.vmm.SEND");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType(mime);

            try {
                context.startActivity(shareIntent);
            } catch (Exception e) {
                Log.w("MenuManager", "[doShareSingleMedia] exception: " + e);
            }
        } else if ("com.htc.zero.SHARE_VIA_COLLECTION".equals(shareIntent.getAction())) {
            try {
                context.startActivity(shareIntent);
            } catch (Exception e) {
                Log.w("MenuManager", "[doShareSingleMedia] exception: " + e);
            }
            // Only this branch tells the intro helper that the guide was shown.
            isZeroGuideShown = true;
        } else if ("com.htc.mmsmediaproxy".equals(pkgName)) {
            // htc mms media proxy share to
            if (Constants.DEBUG) {
                Log.d("MenuManager", "[HTCAlbum][MenuManager][doShareSingleMedia]: com.htc.mmsmediaproxy");
            }

            shareIntent.setDataAndType(uri, mime);
            // setFlags replaces any flags the incoming intent had, leaving only
            // FLAG_ACTIVITY_NEW_TASK.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(shareIntent);
            } catch (Exception e) {
                Log.w("MenuManager", "[doShareSingleMedia] exception: " + e);
            }
        } else {
            if (Constants.DEBUG) {
                Log.d("MenuManager", "[HTCAlbum][MenuManager][doShareSingleMedia]: Intent.ACTION_SEND: " + mime);
            }
            if (shareto_ri != null && shareto_ri.isGroupItem()) {
                IComparableRI singleRi = null;
                if (mime.contains("image")) {
                    singleRi = shareto_ri.getGroupItem(65537);
                } else if (mime.contains("video")) {
                    singleRi = shareto_ri.getGroupItem(65538);
                }
                if (singleRi != null) {
                    shareIntent = singleRi.createIntent();
                    if (Constants.DEBUG) {
                        Log.d("MenuManager", "[HTCAlbum][MenuManager][doShareSingleMedia]: " + singleRi.getActivityName());
                    }
                }
            }
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType(mime);

            try {
                context.startActivity(shareIntent);
            } catch (Exception e) {
                Log.w("MenuManager", "[doShareSingleMedia] exception: " + e);
            }
        }
        // This runs after every branch that tried a launch, even when that launch threw.
        GalleryIntroduceHelper.prepareGalleryIntro(context, 0, isZeroGuideShown ? 1 : 0);
    }

    /**
     * Preprocess of the print single media.
     *
     * @param act
     *            The calling context
     * @param shareIntent
     *            The calling intent which will be sent to the share activity
     */
    public void preDoPrintSingleMedia(Activity act, Intent shareIntent, OnMenuItemSelectedListener listener) {
        if (listener != null) {
            Log.d("MenuManager", "[preDoPrintSingleMedia]");
            // Menu id 9 is the print selection; the listener receives the intent unchanged.
            listener.OnMenuItemSelected(9, shareIntent);
        } else {
            String sData = null;
            String type = null;
            String filename = null;
            // With no intent all three values stay null, and CallPrintDialog2 returns at once.
            if (shareIntent != null) {
                sData = shareIntent.getDataString();
                type = shareIntent.getType();
                filename = shareIntent.getStringExtra("filename");
            }
            // To adjust the print parameter.
            MenuManager.CallPrintDialog2(act, sData, type, filename);
        }
    }

    /**
     * To set a multiple share action.
     * 
     * @param context
     *            The calling context if you have one
     * @param shareIntent
     *            The calling intent which will be sent to the share activity
     * @param pickerResult
     *            The information of result from picker usage
     */
    public static void doShareMultiMedia(Context context, Intent shareIntent, Intent pickerResult) {
        if (context == null || shareIntent == null || pickerResult == null) {
            Log.d("MenuManager", "[doShareMultiMedia] Error...");
            return;
        }
        String action = shareIntent.getAction();
        String pkgName = shareIntent.getStringExtra("SharedAdapter.KEY_PACKAGE");
        String mime = pickerResult.getType();
        ComparableRI shareto_ri = (ComparableRI) shareIntent.getParcelableExtra("SharedAdapter.KEY_SHARE_TO");

        if (shareto_ri != null) {
            shareIntent.removeExtra("SharedAdapter.KEY_SHARE_TO");
        }

        UserProfilingLog.logUserAccessCount(UserProfilingLog.PROFILE.SHAREVIA, pkgName);
        // Mail always gets SEND_MULTIPLE with the picked streams and no type from the picker.
        // Other targets keep their own action and get the picker's type. Any other action launches
        // nothing.
        if ("com.htc.android.mail".equals(pkgName)) {
            if (Constants.DEBUG) {
                Log.d("MenuManager", "[HTCAlbum][MenuManager][doShareMedias]: Package = com.htc.android.mail");
            }
            ArrayList<Parcelable> list = pickerResult
                    .getParcelableArrayListExtra(Intent.EXTRA_STREAM);

            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
            try {
                context.startActivity(shareIntent);
            } catch (Exception e) {
                Log.w("MenuManager", "[doShareMultiMedia] exception: " + e);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) || "com.htc.vmm.SEND_MULTIPLE".equals(action)) {
            Log.d("MenuManager", "[HTCAlbum][MenuManager][doShareMedias]: Intent.ACTION_SEND_MULTIPLE");
            ArrayList<Parcelable> list = pickerResult
                    .getParcelableArrayListExtra(Intent.EXTRA_STREAM);

            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
            shareIntent.setType(mime);

            try {
                context.startActivity(shareIntent);
            } catch (Exception e) {
                Log.w("MenuManager", "[doShareMultiMedia] exception: " + e);
            }
        }
    }

    /**
     * Change the dialog chooser with the special title.
     * 
     * @param activity
     *            The current activity.
     * @param builder
     *            The builder is built by user
     */
    private void showCustomDialog(Context activity, HtcAlertDialog.Builder builder) {
        if (builder != null) {
            // The full-screen flag is added to the created dialog before it is shown.
            this.mCustomChooser = HtcAlertDialogHelper.create (false, builder);
            // Show the dialog window in full screen
            mCustomChooser.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        /* It is necessary to set the color of the selector on Light Theme */
        if (mCustomChooser != null) {
            // The light-theme selector is set before show, so the list draws with it from the
            // start.
            Drawable d = CustHtcStyleable.getDrawableListViewSelectorLight(activity);
            ListView mCListView = mCustomChooser.getListView();
            if (mCListView != null) {
                mCListView.setSelector(d);
            }

            mCustomChooser.show();
        }
    }

    /**
     * Launches the video player.
     * 
     * @param activity
     *            The calling activity
     * @param selectedImage
     *            The selected information.
     * @param c
     *            The current collection.
     * @param params
     *            The parameters.
     */
    public static void launchVideo(Activity activity, GalleryMedia selectedImage, AlbumCollection c, Bundle params) {
        if (activity == null || selectedImage == null) {
            Log.e("MenuManager", "[launchVideo] null activity or image found!!");
            return;
        }
        // Corrupted media is not played, and the call returns without feedback.
        if (selectedImage.isCorrupted()) {
            Log.i("MenuManager", "[launchVideo] isCorrupted!!");
            return;
        }

        // The DRM state is reset only for DrmMedia instances.
        if ((selectedImage.isDrm()) && selectedImage instanceof ImageManager.DrmMedia) {
            ((ImageManager.DrmMedia) selectedImage).setDrmStateToNonCheck();
        }

        launchVideo(activity, selectedImage.getUri(),
                selectedImage.getMimeType(), c, params);
    }

    /**
     * Launches the video player.
     * 
     * @param activity
     *            The calling activity
     * @param uri
     *            The video uri.
     * @param mimeType
     *            The mimeType for video.
     * @param c
     *            The current collection.
     * @param params
     *            The parameters.
     */
    public static void launchVideo(Activity activity, Uri uri, String mimeType,
            AlbumCollection c, Bundle params) {

        if (activity == null) {
            Log.e("MenuManager", "[launchVideo] null activity!!");
            return;
        }
        boolean launchSuccess = true;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            if (Constants.DEBUG) {
                Log.d("MenuManager", "[HTCAlbum][launchVideo]: Launch Video Player "+ uri);
            }

            // The named video player is tried first. Any exception from this block falls back to
            // the implicit ACTION_VIEW below.
            intent.setClassName("com.htc.video", "com.htc.video.ViewVideo");
            if (mimeType != null) {
                intent.setDataAndType(uri, mimeType);
            } else {
                intent.setData(uri);
            }

            boolean bRelaunchGallery = false;
            if (null != params) {
                bRelaunchGallery = params.getBoolean("need_relaunch_gallery", false);
                if (Constants.DEBUG) {
                    Log.d("MenuManager", "[HTCAlbum][launchVideo]: Index: " + params.getInt("index_id"));
                }
                // The copy is forwarded as "Extras" without collection_info; the caller's bundle
                // is left as it is.
                Bundle newParams = new Bundle(params);
                newParams.remove("collection_info");
                // In relaunch mode the gallery extras travel as top-level extras and are removed
                // from the nested copy.
                if (bRelaunchGallery) {
                    intent.putExtra("key_gallery_extras", params.getBundle("key_gallery_extras"));
                    intent.putExtra("need_relaunch_gallery", bRelaunchGallery);
                    newParams.remove("need_relaunch_gallery");
                    newParams.remove("key_gallery_extras");
                }
                intent.putExtra("Extras", newParams);
            }
            intent.putExtra("dmc_mode", 0);
            if (null != c) {
                // Collection state is written before leaving, both when a result will come back
                // and when the task is cleared.
                c.saveToPerference();
            }
            if (bRelaunchGallery) {
                // Relaunch mode starts the player in a fresh task, clears the old one and finishes
                // this activity, so no result comes back. Otherwise the result returns under 5051.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finish();
            } else {
                activity.startActivityForResult(intent, 5051);
            }
        } catch (Exception e) {
            launchSuccess = false;
            Log.w("MenuManager", "Launch HTC Video player failed " +  e);
        }

        if (!launchSuccess) {
            try {
                // The fallback converts the URI and lets the system pick any viewer. A null
                // mimeType is passed through as is.
                Uri realUri = MediaManager.convertURI_MMPtoMP(uri, 1, null);
                Intent intent1 = new Intent(Intent.ACTION_VIEW);
                intent1.setDataAndType(realUri, mimeType);
                activity.startActivity(intent1);
            } catch (Exception e){
                Log.w("MenuManager", "Launch Other Video player failed " +  e);
            }
        }
    }

    /**
     * Shows the protected file's information.
     *
     * @param activity The calling activity
     * @param curImage The selected information.
     *
     */
    public void showProtectedInfo(Activity activity, GalleryMedia curImage) {
        // The helper is created once and reused, so dismissDetailDialog can close whatever it last
        // showed.
        if (mDetailsViewHelper == null) {
            mDetailsViewHelper = new DetailsViewHelper();
        }
        mDetailsViewHelper.showImageDetails_FromDRMProtectInfo(activity, curImage);
    }

    /**
     * Calls trim action .
     *
     * @param act The calling activity
     * @param sData The data string of the selected image.
     *
     */
    public static void callTrimApplication(Activity act, String sData) {

        // A null act throws inside this try, and the exception is only logged in debug builds. The
        // result returns under 5050.
        try {
            if (Constants.DEBUG) {
                Log.d("MenuManager", "[MenuManager][callTrimApplication] String uri = " + sData);
            }
            Intent intent = new Intent();
            intent.setAction("com.htc.trimslow.intent.action.TRIM");
            intent.putExtra("data", sData);
            act.startActivityForResult(intent, 5050);

        } catch (Exception e) {
            if (Constants.DEBUG) {
                Log.w("MenuManager", "[MenuManager][callTrimApplication] Exception : ", e);
            }
        }
    }

    /**
     * All single image's details(information/properties).
     *
     * @param activity
     * The calling activity
     * @param imgPos
     * If you want to pass current position of image in adapter
     * @param curImage
     * The information of selected image
     * @param adapter
     * The preparing adapter
     * @param isSingleView
     * To check whether is single view mode or not
     *
     */
    public void showItemDetails(Activity activity, int imgPos, GalleryMedia curImage, MediaListAdapter adapter,
            boolean isSingleView) {
        showItemDetails(activity, imgPos, curImage, adapter, isSingleView, null, true, null);
    }

    public void showItemDetails(Activity activity, int imgPos, GalleryMedia curImage, MediaListAdapter adapter,
            boolean isSingleView, Bundle option) {
        showItemDetails(activity, imgPos, curImage, adapter, isSingleView, null, true, option);
    }

    /**
     * All single image's details(information/properties).
     *
     * @param activity
     * The calling activity
     * @param imgPos
     * If you want to pass current position of image in adapter
     * @param curImage
     * The information of selected image
     * @param adapter
     * The preparing adapter
     * @param isSingleView
     * To check whether is single view mode or not
     * @param callBack
     * The end-dialog call back
     * @param isEditAble
     * allow to edit text
     *
     */
    public void showItemDetails(Activity activity, int imgPos, GalleryMedia curImage, MediaListAdapter adapter, boolean isSingleView,
            IEndDlgCallBack callBack, boolean isEditAble, Bundle option) {
        if (mDetailsViewHelper == null) {
            mDetailsViewHelper = new DetailsViewHelper();
        }
        mDetailsViewHelper.showImageDetails_FromLocal(activity, imgPos, curImage, adapter, isSingleView,
                callBack, isEditAble, option);
    }

    /**
     * Formats the duration as the string format.
     *
     * @param activity The calling context
     * @param durationMs The value of duration unit as milliSecond.
     *
     * @return The duration with the text format.
     */
    public static String formatDuration(Context activity, int durationMs) {
        String result = "";
        if (activity == null) {
            Log.e("MenuManager", "[formatDuration] Null activity found!!");
            return result;
        }
        if (Constants.DEBUG) Log.d("fullscreen", "durationMs " + durationMs);
        // Example: 3,725,000 ms is 3725 s, so h = 1, m = 2, s = 5 and the h:m:s format is used.
        // 59,999 ms is 59 s, so h = 0, m = 0, s = 59 and the m:s format is used. Integer division
        // drops sub-second parts, and a negative input gives negative parts.
        int duration = durationMs / 1000;
        int h = duration / 3600;
        int m = (duration - h * 3600) / 60;
        int s = duration - (h * 3600 + m * 60);
        if (h == 0) {
            result = String.format(activity.getString(R.string.details_ms), m, s);
        } else {
            result = String.format(activity.getString(R.string.details_hms), h, m, s);
        }
        
        return result;
    }
    
    /**
     * Launches the crop mode.
     *
     * @param activity The calling context
     * @param imageUri The image Uri.
     * @param mime The mime for URI
     * @param type The crop type.
     * @param bundle The information for loop.
     *
     */
    public static void launchCropMode(Activity activity, Uri imageUri, String mime, int type, Bundle bundle) {
        if (activity == null || imageUri == null || mime == null) {
            Log.e("MenuManager", "[launchCropMode] null activity or imageUri or mime found!!");
            return;
        }
        final Intent cropAction = new Intent("com.android.camera.action.CROP");
        cropAction.setClassName(PhotoSuitPluginHelper.getPhotoEnhancerPackageName(), "com.htc.photoenhancer.CropImage");

        cropAction.setDataAndType(imageUri, mime);
        cropAction.putExtra("cropType", type);
        cropAction.putExtra("toast_crop_result", (bundle != null) ? bundle.getBoolean("toast_crop_result", false) : false);
        if (bundle != null) {
            // The caller's bundle loses collection_info here, before its extras are merged. A
            // toast_crop_result value in it overwrites the default set above with the same value.
            bundle.remove("collection_info");
            cropAction.putExtras(bundle);
        }
        try {
            // The crop type doubles as the request code, so the result handler can tell crop kinds
            // apart.
            activity.startActivityForResult(cropAction, type);
        } catch (Exception e) {
            Log.e("MenuManager", "[launchCropMode] Launch Crop failed");
        }
    }

    /**
     * Launch the panorama viewer
     * @param activity the activity calling it.
     * @param image the media for launching.
     * @param enableFrameCapture enable the frame capture mode.
     * @param bundle bundle for call panorama viewer.
     */
    public static void launchPanoramaViewer(Activity activity, GalleryMedia image, boolean enableFrameCapture, Bundle bundle) {
        if (activity == null || image == null) {
            Log.w("MenuManager", "[HTCAlbum][launchPanoramaViewer] null activity or image or mime found!!");
            return;
        }

        if (!(image.isPanoramaPlus())) {
            Log.w("MenuManager", "[HTCAlbum][launchPanoramaViewer] image is not isPanoramaPlus!!");
            return;
        }

        Intent intent = new Intent();
        intent.setClassName(activity, ActivityPanoramaViewer.class.getName());
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // The frame-capture extras are set after the bundle, so they override the same keys from
        // it.
        if (enableFrameCapture) {
            intent.putExtra("enable_frame_capture", true);
            intent.putExtra("filePath", image.getDataPath());
        }
        intent.setDataAndType(image.getUri(), image.getMimeType());
        // This adds the RCS secure-view extras when that feature is on.
        setInfoToNextActivityIntentForCMCCRCS(activity, intent);
        try
        {
            activity.startActivity(intent);
        }
        catch (Exception e){
            Log.e("MenuManager", "[HTCAlbum][launchPanoramaViewer] null activity or launch fail!!", e);
        }
    }

    /**
     * Launch the 3D macro viewer
     * @param activity
     * @param image
     */
    public static void launch3DMacroViewer(Activity activity, GalleryMedia image) {
        if((activity == null) || (image == null)) {
            Log.w("MenuManager", "[HTCAlbum][launch3DMacroViewer] null activity or image or mime found!!");
            return;
        }
        if(!image.is3DMacro()) {
            Log.w("MenuManager", "[HTCAlbum][launch3DMacroViewer] image is not is3DMacro!!");
            return;
        }
        Intent intent = new Intent("com.htc.intent.action.LAUNCH_3DMACRO_ACTIVITY");
        
        Uri uri = image.getUri();
        String mimeType = image.getMimeType();
        intent.setDataAndType(uri, mimeType);
        
        // choose data path as long as there is data path
        String path = null;
        // A UriImage has no file path, so FilePath is sent only for other media.
        if (!(image instanceof ImageManager.SingleImageList.UriImage)) {
            path = image.getDataPath();
            intent.putExtra("FilePath", path);
        }
        if (Constants.DEBUG) Log.d("MenuManager", "[HTCAlbum][launch3DMacroViewer] launch path =" + path + " uri = " + uri + " mimeType =" + mimeType);
        
        int type = 2;
        intent.putExtra("Type", type);

        setInfoToNextActivityIntentForCMCCRCS(activity, intent);
        try
        {
            activity.startActivity(intent);
        }
        catch (Exception e) {
            Log.e("MenuManager", "[HTCAlbum][launch3DMacroViewer] null activity or launch fail!!", e);
        }
    }

    private static void setInfoToNextActivityIntentForCMCCRCS(Activity oriActivity, Intent nextIntent) {
        if((oriActivity == null) || (nextIntent == null))
        {
            Log.w("MenuManager", "[HTCAlbum][setInfoToNextActivityIntentForCMCCRCS] activity or intent is null");
            return;
        }
        boolean isEnableCMCCRCS = CustFeatureItem.isCMCCRCSEnabled(oriActivity);
        if(isEnableCMCCRCS) {
            // The current activity's intent must be non-null here. Its key_rcs_extras bundle,
            // possibly null, is passed on, and secure view is always requested.
            Intent oriIntent = oriActivity.getIntent();
            boolean isSecureView = true;
            nextIntent.putExtra("key_enable_secure_view", isSecureView);
            nextIntent.putExtra("key_rcs_extras", oriIntent.getBundleExtra("key_rcs_extras"));
            Log.d("MenuManager", "[HTCAlbum][setInfoToNextActivityIntentForCMCCRCS] CMCC RCS enabled");
        }
    }

    /**
     * Launch the service for burned MMS
     * @param activity
     */
    public static void launchBurnMessageServiceForCMCCRCS(Activity activity) {
        if(activity == null) {
            Log.w("MenuManager", "[HTCAlbum][launchBurnMessageServiceForCMCCRCS]"+"illegal parameters");
            return;
        }
        if(!CustFeatureItem.isCMCCRCSEnabled(activity)) {
            Log.w("MenuManager", "[HTCAlbum][launchBurnMessageServiceForCMCCRCS]"+"does not enabled");
            return;
        }
        Intent activityIntent = activity.getIntent();
        if( activityIntent == null) {
            Log.w("MenuManager", "[HTCAlbum][launchBurnMessageServiceForCMCCRCS]"+"intent is null ");
            return;
        }

        Bundle bundle = activityIntent.getBundleExtra("key_rcs_extras");
        
        final Intent intentBurnMsgService = new Intent("com.htc.rcschat.burnedmsg.DELETE");
        intentBurnMsgService.setClassName("com.htc.sense.mms", "com.htc.rcschat.service.BurnedRCSMessage");
        // Missing RCS extras are logged, but the service is still started without them.
        if(bundle != null) {
            intentBurnMsgService.putExtras(bundle);
        } else {
            Log.w("MenuManager", "[HTCAlbum][launchBurnMessageServiceForCMCCRCS]"+"bundle is null ");
        }
        try {
            activity.startService(intentBurnMsgService);
            Log.d("MenuManager", "[HTCAlbum][launchBurnMessageServiceForCMCCRCS]"+" start CMCC RCS service");
        } catch (Exception e) {
            Log.w("MenuManager", "[HTCAlbum][launchBurnMessageServiceForCMCCRCS]"+"fail e="+e);
        }
    }

    /**
     * Launch the enhancer mode.
     * @param activity The specific activity id..
     * @param image The image information.
     */
    public static void launchEnhancerMode(Activity activity, GalleryMedia image) {
        launchEnhancerMode(activity, image, -1, false);
    }

    /**
     * Launch the enhancer mode.
     * @param activity The specific activity id..
     * @param image The image information.
     * @param index ZOE extraction index.
     * @param isNewZoe Could already extract the ZOE index.
     */
    public static void launchEnhancerMode(Activity activity, GalleryMedia image, int index, boolean isNewZoe) {
        if (activity == null || image == null) {
            Log.e("MenuManager", "[launchEnhancerMode] null activity or null GalleryMedia");
            return;
        }
        launchEnhancerMode(activity, image.getUri(), image.getMimeType(), image.getDataPath(),
                image.getDegreesRotated(), null, index, isNewZoe);
    }

    public static void launchEnhancerMode(Activity activity, Uri imageUri, String mimeType, String dataPath, int degreesRotated, Bundle bundle) {
        launchEnhancerMode(activity, imageUri, mimeType, dataPath, degreesRotated, bundle, -1, false);
    }

    /**
     * Launch the enhancer mode.
     * @param activity The context id..
     * @param imageUri The image uri for photo enhancer usage.
     * @param mimeType The mimeType for photo enhancer usage.
     * @param dataPath The image path informaton for photo enhancer usage.
     * @param degreesRotated The degree of image rotation.
     * @param bundle The information for this activity.
     * @param zoeIndex The zoe index
     * @param isNewZoe Resolve the zoe index in a background task
     */
    public static void launchEnhancerMode(Activity activity, Uri imageUri, String mimeType, String dataPath, int degreesRotated, Bundle bundle, int zoeIndex, boolean isNewZoe) {
        if (activity == null || imageUri == null || mimeType == null || dataPath == null) {
            Log.e("MenuManager", "[launchEnhancerMode] null activity or error on image info");
            return;
        }
        final Intent intent = new Intent();
        intent.setClassName(PhotoSuitPluginHelper.getPhotoEnhancerPackageName(), "com.htc.photoenhancer.PhotoEnhancer");
        intent.setDataAndType(imageUri, mimeType);
        intent.putExtra("filePath", dataPath);
        intent.putExtra("degree", degreesRotated);

        boolean bRelaunchGallery = false;
        if (null != bundle) {
            bRelaunchGallery = bundle.getBoolean("need_relaunch_gallery", false);
            // If "output" is absent, a null output-path extra is sent.
            intent.putExtra("externalGivenOutputPath", bundle.getString("output"));
            if (bundle.containsKey("com_htc_photoenhancer_key_redirect")) {
                boolean bRequestPhotoEditorRedirect = bundle.getBoolean("com_htc_photoenhancer_key_redirect");
                intent.putExtra("com_htc_photoenhancer_key_redirect", bRequestPhotoEditorRedirect);
            }
            if (bundle.containsKey("com_htc_photoenhancer_key_show_category")) {
                boolean bRequestPhotoEditorShowDrawer = bundle.getBoolean("com_htc_photoenhancer_key_show_category");
                intent.putExtra("com_htc_photoenhancer_key_show_category", bRequestPhotoEditorShowDrawer);
            }
            if (bundle.containsKey("com_htc_photoenhancer_auto_raw_process")) {
                boolean bPhotoEditorAutoRAWProcess = bundle.getBoolean("com_htc_photoenhancer_auto_raw_process");
                intent.putExtra("com_htc_photoenhancer_auto_raw_process", bPhotoEditorAutoRAWProcess);
            }
            if (bRelaunchGallery) {
                intent.putExtra("key_gallery_extras", bundle.getBundle("key_gallery_extras"));
                intent.putExtra("need_relaunch_gallery", bRelaunchGallery);
            }
            // The caller package is sent only when a bundle is given.
            intent.putExtra("com_htc_photoenhancer_key_caller_package", activity.getPackageName());
        }
        // A new Zoe goes through the background task, which may read the cover index before
        // launching. That path never applies the relaunch flags and never falls back to the
        // standard editor.
        if (isNewZoe) {
            asyncLaunchEnhancerModeForZoe asyncZoeIndex = new asyncLaunchEnhancerModeForZoe();
            asyncZoeIndex.setData(activity, intent, zoeIndex, dataPath);
            asyncZoeIndex.execute(0);
        } else {
            boolean isFail = false;
            try {
                if (bRelaunchGallery) {
                    // Relaunch starts the enhancer in a fresh task, clears the old one and
                    // finishes this activity. Otherwise the result returns under request code
                    // 32520.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    activity.finish();
                } else {
                    activity.startActivityForResult(intent, 32520);
                }
            } catch (Exception e) {
                isFail = true;
                Log.e("MenuManager", "[launchEnhancerMode] Launch Effects failed, " + e);
            }
            // If the enhancer cannot be started, the generic ACTION_EDIT editor is tried with the
            // same URI and MIME type.
            if (isFail) {
                launchStandardEdit(activity, imageUri, mimeType);
            }
        }
    }

    /**
     * Launch the edit application with the standard intent.
     * 
     * @param activity The context id.
     * @param imageUri The image uri for edit application usage.
     * @param mimeType The mimeType for edit application usage.
     */
    public static void launchStandardEdit(Activity activity, Uri imageUri, String mimeType) {
        if (activity == null || imageUri == null || mimeType == null) {
            Log.w("MenuManager", "[launchEditByStandardIntent] null activity or illegal parameters");
            return;
        }
        Intent intent = new Intent (Intent.ACTION_EDIT);
        // The editor gets the media-provider form of the URI.
        intent.setDataAndType(MediaProviderHelper.convertToMPUri(imageUri, mimeType), mimeType);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.w("MenuManager", "[launchEditByStandardIntent] Launch failed, " + e);
        }
    }

    /**
     * Save the ZOE frame.
     *
     * @param activity
     * The calling context
     * @param image
     * The ZOE media.
     * @param manager
     * The file operation manager.
     * @param index
     * The index of ZOE photo.
     */
    public static void doZoeSaveFrame(Context activity, GalleryMedia image, FileOperationManager manager, int index) {
        if (activity == null || image == null || manager == null) {
            Log.w("MenuManager", "[HTCAlbum][doZoeSaveFrame] illegal parameters.");
            return;
        }

        if (!image.isZoe()) {
            Log.w("MenuManager", "[HTCAlbum][doZoeSaveFrame]image is not zoe.");
            return;
        }

        // A Zoe stored as video needs the seek index to extract that frame; a still Zoe ignores
        // index.
        if (image.isVideo()) {
            manager.setZoeSeekIndexAndisZoeMP4V2(index, true);
        }
        ArrayList<Uri> listImageSource = new ArrayList<Uri>();
        Uri uri = image.getUri();
        listImageSource.add(uri);

        String mime = image.getMimeType();
        ArrayList<Integer> index_list = new ArrayList<Integer>();
        // There is one source, so its index list holds just 0.
        index_list.add(0);

        SingleCollection currentCollection = new SingleCollection(activity, uri, mime);
        manager.setSourceUriList(listImageSource);
        manager.setSourceIndexList(index_list);
        manager.setAlbumCollection(currentCollection);
        manager.setOperationType(FileOperationManager.PROCESS_TYPE.TYPE_SAVE_FRAME);

        String targetFolder = "";
        // With the feature on, frames always go to the fixed save-frame folder; otherwise they go
        // next to the source file.
        if (CustFeatureItem.enableSaveFrameToSpecificFolder(activity)) {
            targetFolder = FileOperationHelper.EXTERNAL_STORAGE_SAVE_FRAME_PATH_FOR_KK_WRITE_RESTRICTION;
        } else {
            targetFolder = FileOperationHelper.getFileParent(image.getDataPath());
        }

        manager.doCopyMoveOperation(targetFolder);
    }

    /**
     * Show the result as ZOE save frame from specific location.
     *
     * @param type
     * The file operation type.
     * @param activity
     * The calling context
     */
    public static void showZoeSaveFrameResult(FileOperationManager.PROCESS_TYPE type, Activity activity) {
        if (activity == null || type != FileOperationManager.PROCESS_TYPE.TYPE_SAVE_FRAME) {
            Log.w("MenuManager", "[HTCAlbum][showZoeSaveFrameResult] illegal parameters.");
            return;
        }

        String message;
        if (CustFeatureItem.enableSaveFrameToSpecificFolder(activity)) {
            message = String.format(
                    activity.getString(R.string.gallery_non_htc_save_frame_success),
                    FileOperationHelper.SAVE_FRAME_SUCCESS_FOLDER_FOR_KK_WRITE_RESTRICTION);

        } else {
            message = activity.getString(R.string.panorama_plus_saved_success);
        }

        // The application context keeps the toast valid even if the activity finishes.
        Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Call the single item picker preview for wallpaper usage.
     *
     * @param activity The calling activity id.
     * @param imageUri The image uri for wallpaper usage.
     * @param mime The mime for URI
     */
    public static void setWallpaperWithPreview(Activity activity, Uri imageUri, String mime) {
        // This passes isDRM true, which sends drm_content=true and, from an Activity, waits for a
        // result under 32513.
        setWallpaper(activity, imageUri, mime, true);
    }
    
    /**
     * Launch the wallpaper.
     * @param context the context id.
     * @param imageUri The image uri for wallpaper usage.
     * @param mime The mime.
     * @param isDRM The flag for drm.
     */
    public static void setWallpaper(Context context, Uri imageUri, String mime, boolean isDRM) {
        if (context == null || imageUri == null || mime == null) {
            Log.e("MenuManager", "[setWallpaper] null activity or imageUri or mime found!!");
            return;
        }
        final Intent wallpaperAction = new Intent("com.htc.photoenhancer.SET_WALLPAPER");
        wallpaperAction.setDataAndType(imageUri, mime);
        wallpaperAction.putExtra("drm_content", isDRM);
        try {
            // Only a DRM launch from an Activity expects a result; everything else is started
            // without one.
            if (isDRM && context instanceof Activity) {
                ((Activity) context).startActivityForResult(wallpaperAction, 32513);
            } else {
                context.startActivity(wallpaperAction);
            }
        } catch (Exception e) {
            Log.e("MenuManager", "[setWallpaper] Launch Wallpaper failed");
        }
    }

    /**
     * Call google maps to show GPS position the image is token
     *
     * @param context The calling context
     * @param image The Photo.
     */
    public static void showOnMap(Context context, GalleryMedia image) {
        if (context == null || image == null) {
            Log.e("MenuManager", "[showOnMap] null context or image found!!");
            return;
        }

        // Without a location the call does nothing.
        boolean validateLatLng = image.hasLatLong();
        if (validateLatLng) {
            // The coordinates are narrowed to float, which keeps about seven significant digits.
            final float lat =(float) image.getLatitude();
            final float lng = (float) image.getLongitude();
            boolean isLaunchFail = false;
            try {
                // %s formats through Float.toString, so the decimal separator is always a dot
                // whatever the locale. Both the URL form and the geo: form need that.
                final String url = String.format( "http://maps.google.com/maps?f=q&q=(%s,%s)", lat, lng);
                ComponentName compName = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                final Intent mapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setComponent(compName);
                context.startActivity(mapsIntent);
            } catch (ActivityNotFoundException e) {
                isLaunchFail = true;
                Log.w("MenuManager","[showOnMap]GMM activity not found!", e);
            }

            if (true == isLaunchFail) {
                try {
                    final String url = String.format("geo:%s,%s", lat, lng);
                    final Intent mapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(mapsIntent);
                } catch (Exception e) {
                    Log.w("MenuManager", "[showOnMap] e = ", e);
                }
            }
        }
    }

    /**
     * The set highlight.
     *
     * @param activity The calling context
     * @param imageUri The image to be highlighted.
     */
    public void setHighlight(Activity activity, Uri imageUri) {
        if (activity == null || imageUri == null) {
            return;
        }
        ArrayList<Uri> list = new ArrayList<Uri>();
        // The single-Uri form always sets favorite.
        list.add(imageUri);
        setHighlight(activity, list, true);
    }

    /**
     * Set the favorite status.
     * 
     * @param activity
     *            The calling context
     * @param image
     *            The image to be highlighted.
     * @param enabled
     *            is enable favorite
     */
    public void setHighlight(Activity activity, GalleryMedia image, boolean enabled) {
        if (activity == null || image == null) {
            return;
        }
        ArrayList<Uri> list = new ArrayList<Uri>();
        list.add(image.getUri());
        setHighlight(activity, list, enabled);
        // The in-memory flag changes immediately, before the background thread has tagged anything
        // and whatever its outcome.
        image.setHighlight(enabled);
    }

    /**
     * Set the favorite status.
     * 
     * @param activity The current calling activity
     * @param uriList The selected set of images.
     * @param isSetFavorite Enable favorite
     */
    public void setHighlight(Activity activity, ArrayList<Uri> uriList, boolean isSetFavorite) {
        if (activity == null || uriList == null) {
            Log.e("MenuManager", "[setFavorite] null activity or image found!!");
            return;
        }
        // cancel only raises a flag. The old thread finishes its current tag, stops before the
        // next Uri and skips its toast. The new thread starts at once, so the two can briefly
        // overlap.
        if (mSetAsThread != null && mSetAsThread.isAlive()) {
            mSetAsThread.cancel();
        }
        mSetAsThread = new SetAsFavorThread(activity, uriList, null, isSetFavorite);
        mSetAsThread.start();
    }
    
    public static boolean isMMSUri(Uri uri) {
        return uri != null && "content".equals(uri.getScheme()) 
                && "mms".equals(uri.getAuthority());
    }

    /**
     * Call file operation folder selector.
     *
     * @param activity
     * The calling activity
     * @param bucketID
     * The bucket ID for the source folder,
     * Prevent picking the same folder.
     * @param fileopType
     * The operation type : move or copy.
     *
     */
    public static void callFileOperationFolderSelector(Activity activity, String bucketID, int fileopType) {
        if (activity == null) {
            Log.w("MenuManager", "[callFileOperationFolderSelector] Null activity");
        } else {
            final Intent callFolderPickerActivity = new Intent();
            Bundle b = new Bundle();
            callFolderPickerActivity.setAction("com.htc.album.ACTION_PICK_FOLDER_CREATE");
            callFolderPickerActivity.putExtra("from_gallery", true);
            callFolderPickerActivity.setType("*/*");
            // The source bucket is filtered out, so it cannot be picked as the target.
            b.putString("filter_folder_bucketid", bucketID);
            // Let Picker know the Bundle includes the file operation type
            b.putInt("fileop_type", fileopType);
            callFolderPickerActivity.putExtras(b);
            try {
                // The result returns under 5208.
                activity.startActivityForResult(callFolderPickerActivity, 5208);
            } catch (Exception e) {
                Log.w("MenuManager", "[callFileOperationFolderSelector] exception: " + e);
            }
        }
    }

    /**
     * Call file operation multiple item picker.
     *
     * @param activity
     * The calling activity
     * @param collectionInfo
     * The collection
     * @param bunldeData
     * The data bundle
     *
     */
    public static void callFileOperationMultiItemPicker(Activity activity, GalleryCollection collectionInfo, Bundle bunldeData) {
        if (activity == null || collectionInfo == null) {
            Log.w("MenuManager", "[callFileOperationMultiItemPicker] illegal parameters");
        } else {
            final Intent callMultiPickerActivity = new Intent();
            callMultiPickerActivity.putExtra("from_gallery", true);
            callMultiPickerActivity.setType("*/*");
            Bundle b = new Bundle();
            b.putParcelable("collection_info", collectionInfo);
            b.putBoolean("show_drm_shareable", false);
            // Zoe items are picked unconverted, and DRM shareable items are not offered.
            b.putBoolean("disable_zoe_conversion", true);
            b.putInt("key_int_supported_service_types", 1); // for file operation.
            if (bunldeData != null) {
                int position = bunldeData.getInt("photo_position", 0);
                b.putInt("photo_position", position);
                b.putInt("picker_scene", bunldeData.getInt("picker_scene"));
            }
            callMultiPickerActivity.putExtras(b);
            callMultiPickerActivity.setAction("com.htc.album.ACTION_PICK_NF_MULTIPLE_ITEM");
            try {
                // The result returns under 5207.
                activity.startActivityForResult(callMultiPickerActivity, 5207);
            } catch (Exception e) {
                Log.w("MenuManager", "[callFileOperationMultiItemPicker] exception: " + e);
            }
        }
    }

    /**
     * Dismisses the showing chooser dialog.
     */
    public void dismissShowingDialog() {
        if (mCustomChooser != null && mCustomChooser.isShowing()) {
            mCustomChooser.dismiss();
        }
        // The field is cleared even when the dialog is not showing, so the next chooser starts
        // from a fresh dialog.
        mCustomChooser = null;
    }

    class SetAsFavorThread extends Thread {
        private Activity mActivity = null;
        private ArrayList<Uri> mUriList = null;
        private boolean mStopSign = false;
        HtcProgressDialog mDialog = null;
        private boolean mIsSetFavorite = true;

        public SetAsFavorThread(Activity activity, ArrayList<Uri> uriList, HtcProgressDialog dialog, boolean isSetFavorite) {
            mActivity = activity;
            mUriList = uriList;
            mDialog = dialog;
            mIsSetFavorite = isSetFavorite;
        }

        public void cancel() {
            mStopSign = true;
        }

        @Override
        public void run() {
            if (mActivity == null || mUriList == null) {
                return;
            }
            // Cancellation is cooperative. The flag is checked before each Uri and again on the UI
            // thread before reporting.
            for (Uri imageuri : mUriList) {
                if (mStopSign) {
                    return;
                }
                boolean bRet = AlbumObjectManager.tagPhotoFavorite(mActivity, imageuri, mIsSetFavorite);
                if (bRet == false) {
                    // A failed tag stops the loop. Later Uris are left unchanged, and the UI step
                    // below still runs.
                    break;
                }
            }

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A cancelled run shows nothing. mActivity is cleared on every path, so the
                    // thread stops holding the activity.
                    if (mStopSign) {
                        mActivity = null;
                        return;
                    } else {
                        if (mDialog != null) {
                            mDialog.dismiss();
                        }
                        UserProfilingLog.logUserAccessCount(UserProfilingLog.PROFILE.FAVORITE, "count");
                        Toast.makeText(mActivity, R.string.gallery_save_my_favorite_success, Toast.LENGTH_LONG).show();
                    }
                    mActivity = null;
                }
            });
        }
    }

    /**
     *  async task that resolves the ZOE cover index before launching the enhancer
     */
    private static class asyncLaunchEnhancerModeForZoe extends AsyncTask<Integer, Integer, Integer> {

        /**
         * A static nested class holds no reference to a MenuManager instance while the task runs.
         */
        private Activity mActivity = null;
        private Intent mIntent = null;
        private int mZoePhotoIndex = -1;
        private String mPath = null;

        public void setData(Activity activity, Intent intent, int zoeIndex, String path) {
            mActivity = activity;
            mIntent = intent;
            mZoePhotoIndex = zoeIndex;
            mPath = path;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            if (Constants.DEBUG) {
                Log.d("MenuManager" , "[HTCAlbum][MenuManager][asyncLaunchEnhancerModeForZoe]: doInBackground...");
            }
            Integer result = 0;
            if ((null != mIntent) && (null != mActivity)) {
                // -1 means no index was supplied. The cover index is then read from the file at
                // mPath, and the retriever is released right after.
                if (-1 == mZoePhotoIndex) {
                    if (Constants.DEBUG) {
                        Log.d("MenuManager" , "[HTCAlbum][MenuManager][asyncLaunchEnhancerModeForZoe]: query cover index");
                    }
                    ZoeInfoRetriever zoeInfo = new ZoeInfoRetriever();
                    zoeInfo.setDataSource(mPath);
                    mZoePhotoIndex = zoeInfo.getCoverIndex();
                    zoeInfo.release();
                }
                mIntent.putExtra("zoePhotoIndex", mZoePhotoIndex);
                mIntent.putExtra("zoeAllInMp4", true);
                // A result of 1 means the intent is ready. onPostExecute launches only then, on
                // the UI thread, under request code 32520.
                result = 1;
            } else {
                if (Constants.DEBUG) {
                    Log.w("MenuManager" , "[HTCAlbum][MenuManager][asyncLaunchEnhancerModeForZoe]: mIntent or mActivity is null");
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if ( result == 1) {
                if (Constants.DEBUG) {
                    Log.d("MenuManager", "[HTCAlbum][MenuManager][asyncLaunchEnhancerModeForZoe]: onPostExecute: update zoe index :" + mZoePhotoIndex);
                }
                try {
                    mActivity.startActivityForResult(mIntent, 32520);
                } catch (Exception e) {
                    Log.e("MenuManager" , "[HTCAlbum][MenuManager][asyncLaunchEnhancerModeForZoe] Launch Effects failed, " + e);
                }
            } else {
                if (Constants.DEBUG) {
                    Log.d("MenuManager" , "[HTCAlbum][MenuManager][asyncLaunchEnhancerModeForZoe]: onPostExecute: failed");
                }
            }
        }
    }

    /**
     * Callback for the end of a dialog.
     */
    public interface IEndDlgCallBack {
        public void OnEndDlgCallBack();
    };

    /**
     * Check the file is favorite-able or not.
     * 
     * @param context
     *            The calling activity
     * @param image
     *            The selected information.
     * @param collection
     *            The current collection.
     */
    public static boolean canSetFavorite(Context context, GalleryMedia image, GalleryCollection collection) {
        boolean result = false;
        if (image == null || collection == null) {
            Log.w("MenuManager", "[canSetFavorite] illegal parameters");
            return result;
        }
        // Favorite needs local, uncorrupted, non-semi-video media outside the highlight
        // collection. DRM media qualifies only as type 1, with WMDRM counted as 1, and non-WMDRM
        // DRM media must be a DrmMedia for the cast.
        boolean isLocal = (image.isCloud() == false);
        boolean isWMDrm = ("video/x-wmv-drm".equals(image.getMimeType()));
        boolean isDRM = (image.isDrm() || isWMDrm);

        if (!image.isCorrupted() && isLocal && !image.isSemiVideo(context) && !(collection instanceof HighlightCollection)) {
            result = true;
            if ((true == isDRM) && (((isWMDrm) ? (1) : (((ImageManager.DrmMedia) image).getDrmType())) != 1)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Listener for the selected menu item.
     */
    public interface OnMenuItemSelectedListener {
        void OnMenuItemSelected(int menuId, Intent intent);

        void OnMenuItemSelected(int menuId, GalleryMedia image, Intent intent);
    }
}
