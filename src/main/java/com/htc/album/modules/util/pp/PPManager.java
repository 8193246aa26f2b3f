/*
 * Wraps one PPHelper to answer login and availability questions and to launch PP setup, settings
 * and video playback. Helper exceptions are caught and turned into false results or log lines. The
 * promotion flow runs in layers. checkIfShowPromotion first checks the preference flag read by
 * isAllowPromotion, then the login state, then the helper's request-access check on a background
 * thread, and reports through the caller's listener. showPromotion posts a notification that opens
 * the cloud gallery intro, and cancelPromotion removes it by the same id. setPromotionOff clears
 * the flag so later checks stop at the first step.
 */
package com.htc.album.modules.util.pp;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.htc.album.AlbumCommon.AlbumLauncher;
import com.htc.album.AlbumIntro.ActivityCloudGalleryIntro;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.album.helper.IDynamicThemeSupport;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.HelperUtil;
import com.htc.pphelper.PPHelper;

public class PPManager {

    private static final String TAG = "PPManager";

    /**
     * Created once in the constructor; every instance method reaches the helper through this
     * field, directly or via isLogin.
     */
    private PPHelper mPPHelper = null;

    public PPManager(Context context) {
        mPPHelper = new PPHelper(context);
    }

    /**
     * Check if account had login.
     *
     * @return if had login, check success.
     */
    public final boolean isLogin() {
        // Starts false, so a helper that throws reads as logged out.
        boolean bRet = false;

        try{
            bRet = mPPHelper.isPPLogin();
        }catch (Exception e) {
            Log.d2(TAG, "[isLogin] e = ", e);
        }

        return bRet;
    }

    /**
     * Launch personal page setup.
     *
     * @param activity - To launch Personal Page setup
     */
    public final void launchSetup(final Activity activity) {
        try{
            // launchSetting makes the same call with true when the user is logged in; that flag is
            // the only difference between the two entry points.
            mPPHelper.launchPPSetup(activity, null, false);
        }catch (Exception e) {
            Log.d2(TAG, "[launchSetup] e = ", e);
        }
    }

    /**
     *
     * Launch media player to play video.
     *
     * @param activity
     * @param media - contains element I/O
     * @return play video is success or not
     */
    public final boolean playVideo(final Activity activity, final GalleryMedia media) {
        boolean bRet = false;

        // A null activity or media is logged and returns false without touching the helper.
        if(activity == null || media == null) {
            Log.d2(TAG, "[playVideo] isNull(act) = ", activity == null, ", isNull(media) = ", media == null);
        } else {
            final String dataPath = media.getDataPath();
            String MimeType = media.getMediaMimeType();

            try  {
                mPPHelper.playVideo(activity, dataPath, MimeType);
                // Set only after the helper returns normally, so any exception leaves the result
                // false.
                bRet = true;
            } catch(Exception e) {
                Log.d2(TAG, "[playVideo] e = ", e);
            }

            // Path and MIME type are logged only in debug builds.
            if(Constants.DEBUG) {
                Log.d2(TAG, "[playVideo] retval = ", bRet,
                        ", dataPath = ", dataPath,
                        ", MimeType = ", MimeType);
            }
        }

        return bRet;
    }

    /**
     * Launch to setting page if account had login, otherwise launch the introduction.
     *
     * @param activity
     */
    public final void launchSetting(final Activity activity) {

        // When not logged in, the app's own introduction opens instead of the helper; any
        // exception from either launcher is logged and dropped.
        try {
            boolean isLogin = isLogin();

            if (!isLogin) {
                AlbumLauncher.gotoIntroduction(activity);
            } else { // if had login
                mPPHelper.launchPPSetup(activity, null, true);
            }
        } catch(Exception ex) {
            Log.e(TAG, "[launchSetup] ex ", ex);
        }
    }

    /**
     * Check if PP setting is available
     * The constrains are
     * 1. Enable cloud or not
     * 2. Cloudex disable
     * 3. PP check complete or not
     * 4. PP supported or logined
     * @return Login status
     */
    public boolean isSettingAvailable() {
        // With cloud disabled the result stays false. With the cloudex entry hidden, only login
        // counts. Otherwise a granted request access is enough and login is the fallback, e.g.
        // access not granted but logged in gives true.
        boolean bRet = false;
        boolean isSuppoeted = false;

        try {
            if(CustFeatureItem.isEnableCloud()) {
                if(CustFeatureItem.hideCloudexEntry()) {
                    bRet = mPPHelper.isPPLogin();
                    Log.w2(TAG, "[isSettingAvailable] disable cloudex, result = ", bRet);
                }else {
                    isSuppoeted = mPPHelper.isRequestAccessSuccess();
                    bRet = isSuppoeted;
                    if(!isSuppoeted) {
                        bRet = mPPHelper.isPPLogin();
                    }
                    Log.w2(TAG, "[isSettingAvailable] isRequestAccessSuccess = ", isSuppoeted, ", result = ", bRet);
                }
            }
        } catch (Exception ex) {
            // Any exception replaces a result already set with false.
            bRet = false;
            Log.e(TAG, "[isSettingAvailable] ex ", ex);
        }

        return bRet;
    }

    /**
     * Check PP setup has complete or not, based on login status.
     *
     * @param context
     * @return PP setup is completed or not
     */
    public final boolean isSetupComplete(Context context) {
        // Completion is the same as the login state from isLogin.
        boolean isSetUpComplete = isLogin();

        return isSetUpComplete;
    }

    public final synchronized void checkIfShowPromotion(final Context context, final PPHelper.IOnCheckRequestAccessListener listener) {
        // The checks run on a new named thread at maximum priority, so they do not block the
        // caller.
        Thread ppChecker = new Thread() {
            public void run() {
                // Order matters: the preference flag is checked first, then login; in both of
                // those branches the listener is never called, so the caller gets no response.
                if(!isAllowPromotion(context)) {
                    // Do not check if not allowed
                    Log.w2(TAG, "[checkIfShowPromotion] Promotion not allowed!!");
                } else if(isSetupComplete(context)) {
                    // If login, then skip the check.
                    Log.w2(TAG, "[checkIfShowPromotion] Already login, skip check!!");
                } else {
                    // If access was already granted, the listener gets true, 0 and null at once
                    // with no network check.
                    boolean isSupported = mPPHelper.isRequestAccessSuccess();
                    if(isSupported) {
                        // If already get request accessl, then skip the check
                        listener.onResponse(true, 0, null);
                        Log.w2(TAG, "[checkIfShowPromotion] Already supported, skip check!!");
                    } else {
                        Log.w(TAG, "[checkIfShowPromotion] Start check if PP supported!!");
                        // The start time feeds the elapsed-cost log in the callback;
                        // elapsedRealtime is monotonic, so wall-clock changes do not skew it.
                        long timeStart = SystemClock.elapsedRealtime();
                        ConnectivityManager connectivityMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        mPPHelper.checkRequstAccess(new PPHelper.IOnCheckRequestAccessListener() {
                            @Override
                            public void onResponse(boolean bRet, long arg1, String arg2) {
                                long timeTotal = SystemClock.elapsedRealtime() - timeStart;
                                Log.w2(TAG, "[checkIfShowPromotion] Check complete!!",
                                        ", bRet = ", bRet, 
                                        ", arg1 = ", arg1,
                                        ", cost = ", timeTotal);
                                // Helper results are forwarded unchanged to the caller's listener.
                                listener.onResponse(bRet, arg1, arg2);
                            }
                        }, connectivityMgr);
                    }
                }
            }
        };
        ppChecker.setName("PPChecker");
        ppChecker.setPriority(Thread.MAX_PRIORITY);
        ppChecker.start();
    }

    /**
     * Shared id lets cancelPromotion remove what showPromotion posted; posting again with the same
     * id replaces the earlier notification.
     */
    private static final int NOTIFICATION_CLOUD = 1000;

    /**
     * Show promotion to end-user for enabling Personal Page.
     * @param activity
     */
    public static final void showPromotion(Activity activity) {
        // The application context builds the notification and pending intent; the activity itself
        // is used only for its theme colour.
        Context context = activity.getApplicationContext();
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String message = context.getString(R.string.gallery_notification_cloud_gallery);
        String title = context.getString(R.string.gallery_notification_title_cloud_gallery);
        
        Notification.Builder builder = new Notification.Builder(context)
                                .setTicker(message)
                                .setSmallIcon(R.drawable.stat_notify_image)
                                .setContentTitle(title)
                                .setContentText(message)
                                .setShowWhen(false);
        
        // Theme colour is applied only for activities implementing the dynamic theme interface;
        // others keep the builder defaults.
        if(activity instanceof IDynamicThemeSupport){
            HelperUtil.setNotificationVisibilityAndColor(builder, (((IDynamicThemeSupport)activity).getColorForMultiply()));
        }else{
            Log.w(TAG,"[HTCAlbum][PPManager][showPromotion]No IDynamicThemeSupport");
        }
        Notification notification = builder.build();
        if(null != notificationManager && null != notification) {
            if (null != notification.contentView) { // null when built for targetSdk >= N
                // Set small icon according to design resolution
                notification.contentView.setImageViewResource(android.R.id.icon, R.drawable.stat_notify_image);
            }
            // Auto cancel removes the notification once the user taps it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            final Intent intent = new Intent();
            intent.setClass(context, ActivityCloudGalleryIntro.class);
            // NEW_TASK lets the application context start an activity; CLEAR_TOP brings an
            // existing intro instance back by closing activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes it
            // on each call.
            notification.contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationManager.notify(NOTIFICATION_CLOUD, notification);
        } else {
            Log.w(TAG, "[showPromotion] notificationManager or notification is null");
        }
    }

    /**
     * Cancel the promotion notification.
     * @param context
     */
    public static final void cancelPromotion(Context context) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(null != notificationManager) {
            notificationManager.cancel(NOTIFICATION_CLOUD);
        }
    }

    /**
     * Set don't show promotion notification to user, until application data cleared.
     * @param context
     */
    public static final void setPromotionOff(Context context) {
        Log.w2(TAG, "[setPromotionOff] set promotion off!!");
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate isAllowPromotion call already sees false.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("key_allow_promotion", false);
        editor.apply();
    }

    /**
     * Reads the flag written by setPromotionOff; a missing key counts as allowed, so promotion is
     * on by default.
     */
    public static final boolean isAllowPromotion(Context context) {
        boolean retval = true;
        {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            retval = preferences.getBoolean("key_allow_promotion", true);
        }
        return retval;
    }
}
