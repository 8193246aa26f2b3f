/*
 * Static helpers for the album screens: rerouting a camera result into a fullscreen photo view,
 * recognising and filtering screenshot-saved broadcasts, checking connectivity, reading the
 * launching intent, styling notifications and action modes, and building accessibility
 * descriptions for media thumbnails. The class holds no state apart from the log tag, and each
 * method works only from its arguments and platform services. The content-description methods
 * share one pattern: they format the item's sort base with a locale-best date pattern and pass it
 * into a string resource as its format argument.
 */
package com.htc.opensense2.album.util;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;

import com.htc.album.AlbumMain.ActivityMainExtLauncher;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.album.helper.GalleryViewStack;
import com.htc.album.helper.IDynamicThemeSupport;
import com.htc.lib1.cc.util.ActionBarUtil;
import com.htc.sunny2.frameworks.base.interfaces.ITabFragmentDisplayControl;

import java.util.Locale;

public class HelperUtil
{
    private static String LOG_TAG = "HelperUtil";

    /**
     * Acts only on RESULT_OK with a non-null activity that implements ITabFragmentDisplayControl;
     * in every other case the intent built here is dropped. If the current intent marks an
     * activity restore, the camera intent replaces it and the fullscreen fragment is shown in
     * place. Otherwise a launcher activity is started with the camera intent and this task's view
     * stack is purged.
     */
    public static void onHandleResultShowCamera(final Activity activity, final int resultCode, final Intent data)
    {
        if((null != activity) && (Activity.RESULT_OK == resultCode))
        {
            Log.d(LOG_TAG, "[HTCAlbum][HelperUtil][onHandleResultShowCamera]: RESULT_OK...");
            final Intent cameraIntent = new Intent();
            cameraIntent.setAction("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA");
            cameraIntent.putExtra("goFinish", true);
            // With no result data, the view intent carries only the action and the goFinish flag,
            // with no URI or last file path.
            if(null != data)
            {
                cameraIntent.putExtra("camera_last_file_path", data.getStringExtra("camera_last_file_path"));
                cameraIntent.setData(data.getData());
            }

            if(activity instanceof ITabFragmentDisplayControl)
            {
                Log.d(LOG_TAG, "[HTCAlbum][HelperUtil][onHandleResultShowCamera]: SceneLocalPhotoFullscreen...");
                boolean restore = false;

                final Intent intent = activity.getIntent();
                if(null != intent)
                {
                    restore = intent.getBooleanExtra("restore_is_activity_restore", false);
                }

                if(restore)
                {
                    // The restore flag is copied onto the new intent because setIntent replaces
                    // the intent that carried it.
                    cameraIntent.putExtra("restore_is_activity_restore", true);
                    activity.setIntent(cameraIntent);
                    ((ITabFragmentDisplayControl)activity).gotoFragment(null, "SceneLocalPhotoFullscreen", false);
                }
                else
                {
                    cameraIntent.setClass(activity, ActivityMainExtLauncher.class);
                    // setFlags overwrites any flags already on the intent rather than adding to
                    // them.
                    cameraIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.setIntent(cameraIntent);
                    activity.startActivity(cameraIntent);
                    // The purge runs after startActivity and is keyed by this activity's task id.
                    GalleryViewStack.getInstance().purgeAll(activity.getTaskId());
                }
            }
        }
    }

    /**
     * Both values must match exactly, so a null intent, action or type, or a type such as
     * image/jpeg, gives false.
     */
    public static boolean isScreenshotSaved(Intent intent)
    {
        boolean result = false;
        if(null != intent)
        {
            String action = intent.getAction();
            String mimeType = intent.getType();
            if((null != action) && (null != mimeType))
            {
                if(action.equals("com.htc.ACTION_SCREENSHOT_SAVED") && (mimeType.equals("image/png")))
                {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Pairs with isScreenshotSaved. Once a data type is added, the filter matches only intents
     * that carry a matching MIME type. A null filter is ignored.
     */
    public static void addToMonitorScreenshotSaved(IntentFilter intentFilter)
    {
        if (null != intentFilter) {
            intentFilter.addAction("com.htc.ACTION_SCREENSHOT_SAVED");
            try {
                intentFilter.addDataType("image/png");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                Log.w(LOG_TAG, "[addToMonitorScreenshotSaved] ", e);
            }
        }
    }

    /**
     * Returns true only when the active network is connected and of Wi-Fi type, so a connected
     * mobile network gives false. The context must be non-null, since it is dereferenced directly.
     */
    public static boolean isWifiActive(Context context)
    {
        boolean result = false;
        ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectionManager != null)
        {
            NetworkInfo activeNetwork = connectionManager.getActiveNetworkInfo();
            if(activeNetwork != null)
            {
                if(NetworkInfo.State.CONNECTED == activeNetwork.getState() && (ConnectivityManager.TYPE_WIFI == activeNetwork.getType()))
                {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Any connected active network counts here, whatever its type; only the success path logs the
     * type.
     */
    public static boolean isNetworkConnectionActive(final Context context)
    {
        boolean result = false;
        final ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(null != connectionManager)
        {
            final NetworkInfo currentNetworkInfo = connectionManager.getActiveNetworkInfo();
            if(null != currentNetworkInfo)
            {
                if(NetworkInfo.State.CONNECTED == currentNetworkInfo.getState())
                {
                    result = true;
                    Log.d(LOG_TAG, "[HTCAlbum][HelperUtil][isNetworkConnectionActive]: " + currentNetworkInfo.getType());
                }
                else
                {
                    Log.w(LOG_TAG, "[HTCAlbum][HelperUtil][isNetworkConnectionActive]: no network connection...");
                }
            }
            else
            {
                Log.w(LOG_TAG, "[HTCAlbum][HelperUtil][isNetworkConnectionActive]: no network info...");
            }
        }

        return result;
    }
    
    /**
     * Returns null when the activity, its intent or the intent's action is null.
     */
    public static final String getCallerAction(final Activity activity)
    {
      String action = null;
      if(null!=activity)
      {
          Intent intent = activity.getIntent();
          if(null!=intent)
          {
              action = intent.getAction();
          }
      }
      return action;
    }
    
    /**
     * Returns null when the activity or intent is null or the entry_from extra is absent.
     */
    public static final String getCallerEntryFrom(final Activity activity)
    {
      String entryFrom = null;
      if(null!=activity)
      {
          Intent intent = activity.getIntent();
          if(null!=intent)
          {
              entryFrom = intent.getStringExtra("entry_from");
          }
      }
      return entryFrom;
    }

    public static void setNotificationVisibilityAndColor(android.app.Notification.Builder builder, int color) {
        // On releases below API 21 the builder is left untouched, because these setters exist only
        // from that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //Show the full notification content on the lock screen
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            //Set background color
            builder.setColor(color);
        }
    }

    /**
     * Requires the feature switch, a non-null item, no DRM and a MIME type other than the DRM WMV
     * one. The item must also be either not a video or a Zoe, so a plain video gives false while a
     * Zoe video passes the type check.
     */
    public static boolean isAbleGotoCreatorPage(GalleryMedia image) {
        return CustFeatureItem.enableCreatorPage() && image != null
                && (!image.isVideo() || image.isZoe())
                && !image.isDrm()
                && !"video/x-wmv-drm".equals(image.getMimeType());
    }

    /**
     * Leaves the mode unchanged when it is null or the host does not implement
     * IDynamicThemeSupport. Only ORIENTATION_PORTRAIT selects the portrait background; landscape
     * and undefined orientations both use the landscape one.
     */
    public static void setActionModeBackground(ContextThemeWrapper ob, ActionMode mode) {
        if(null == mode) {
            Log.w(LOG_TAG, "[HTCAlbum][HelperUtil][setActionModeBackground]No Mode");
            return;
        }
        if(false == (ob instanceof IDynamicThemeSupport)) {
            Log.w(LOG_TAG, "[HTCAlbum][HelperUtil][setActionModeBackground]No IDynamicThemeSupport");
            return;
        }
        int orientation = ob.getResources().getConfiguration().orientation;
        if(Configuration.ORIENTATION_PORTRAIT == orientation) {
            ActionBarUtil.setActionModeBackground(ob, mode, ((IDynamicThemeSupport)ob).getBackgroundForActionBarPort());
        } else {
            ActionBarUtil.setActionModeBackground(ob, mode, ((IDynamicThemeSupport)ob).getBackgroundForActionBarLand());
        }
        Log.i(LOG_TAG,"[setActionModeBackground] mode:"+mode);
    }

    /**
     * Returns null when the queried package is missing, is disabled, or throws while its label is
     * loaded.
     */
    public static String getZoeLabel(Context conxt) {
        String label = null;
        PackageManager pm = conxt.getPackageManager();

        try {
            ApplicationInfo appInfo = pm.getApplicationInfo("com.htc.zero", PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.enabled) {
                label = appInfo.loadLabel(pm).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "[getZoeLabel] Can not get application: ", e);
        } catch (Exception e) {
            Log.e(LOG_TAG, "[getZoeLabel] Can not get label: ", e);
        }

        return label;
    }

    /**
     * The special media types are checked before isVideo, so a Zoe or slow-motion video gets the
     * generic media string rather than the video one. Any corrupted item also gets the generic
     * string. Callers must pass a non-null media item.
     */
    private static int getThumbnailAccessibilityDescription(final Context context, final GalleryMedia media)
    {
        int result ;
        if(media.isCorrupted() || media.isSemiVideo(context) || media.isBurstPhoto() || media.isZoe()
                || media.isPanoramaPlus() || media.isSlowMotion() || media.isGif() || media.is3DMacro()
                || media.isSelfie() || media.isRawShot() || media.isSurroundSound()) {
            Log.d(LOG_TAG, "[HtcAlbum][getThumbnailAccessibilityDescription()][media.isSurroundSound()] : " + media.isSurroundSound());
            result = R.string.gallery_accessibility_description_media_thumbnail;
        } else if (media.isVideo()) {
            result = R.string.gallery_accessibility_description_video_thumbnail;
        } else {
            result = R.string.gallery_accessibility_description_photo_thumbnail;
        }

        return result;
    }

    public static String getTimelineVideoHighlightsItemContentDescription(final Context context, final GalleryMedia item) {
        return getTimelineScrollItemContentDescription(context, item);
    }

    /**
     * Unlike getThumbnailContentDescription, this always uses the generic media string, whatever
     * the item's type. Returns null when the context or item is null.
     */
    public static String getTimelineScrollItemContentDescription(final Context context, final GalleryMedia item) {
        String result = null;
        if (null == context || null == item) {
            return result;
        }

        // getBestDateTimePattern reorders the day-month-year skeleton for the default locale, for
        // example month first in US English.
        CharSequence txtDate = DateFormat.format(DateFormat.getBestDateTimePattern(Locale.getDefault(), "dMMMMyyyy"), item.getSortBase());
        result = String.format(context.getString(R.string.gallery_accessibility_description_media_thumbnail), txtDate);

        return result;
    }

    public static String getThumbnailContentDescription(final Context context, final GalleryMedia item)
    {
        String result = null;
        if(null == context || null == item) {
            return result;
        }

        CharSequence timeStr = DateFormat.format(DateFormat.getBestDateTimePattern(Locale.getDefault(), "dMMMMyyyy"), item.getSortBase());
        // The resource id comes from getThumbnailAccessibilityDescription, so the wording depends
        // on the item's type while the date part stays the same.
        result = String.format(context.getString(getThumbnailAccessibilityDescription(context, item)), timeStr);
        return result;
    }

    public static String getTypeYearThumbnailContentDescription(final Context context, final GalleryMedia item)
    {
        String result = null;
        if(null == context || null == item) {
            return result;
        }

        // The skeleton has no day, so only the month and year of the sort base appear in the
        // month-view description.
        CharSequence timeStr = DateFormat.format(DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMMyyyy"), item.getSortBase());
        result = String.format(context.getString(R.string.gallery_accessibility_description_month_media_thumbnail), timeStr);
        return result;
    }
}
