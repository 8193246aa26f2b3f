/*
 * Wraps a photo-platform client and its content provider behind a small API: a login check,
 * launching the platform's setup screen, playing a video and an asynchronous access check. The
 * public constructor builds one client from the given context, and every other method delegates to
 * that client except the login check, which queries the provider directly. The access check stores
 * the caller's listener in a field that its callback reads only when the response arrives, so a
 * later call replaces the listener an earlier pending callback will report to.
 */
package com.htc.pphelper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;

import com.drarevio.mercury.AccessControlCallbacks;
import com.drarevio.mercury.AccessControlError;
import com.drarevio.mercury.PhotoPlatformClient;
import com.drarevio.mercury.data.model.access.ActivateResponse;
import com.drarevio.mercury.provider.PhotoPlatformContract;

public class PPHelper {
    private Context mContext;
    private PhotoPlatformClient mPhotoPlatformClient;
    private IOnCheckRequestAccessListener mIonPPCheckServiceRateLimitListener;

    /**
     * Private, so usable instances come only from the context constructor, which sets up the
     * client that the other methods depend on.
     */
    private PPHelper() {
    }

    public PPHelper(Context mContext) {
        this.mContext = mContext;
        mPhotoPlatformClient = new PhotoPlatformClient.Builder(this.mContext).build();
    }

    /**
     * Receives the outcome of checkRequstAccess: whether access was granted, the duration from the
     * response (0 without one) and the error's reason (empty without an error).
     */
    public interface IOnCheckRequestAccessListener {
        void onResponse(boolean canUseSharePP, long duration, String reason);
    }

    /**
     * Returns true only when the provider call succeeds and reports a state other than 3. A null
     * resolver, or any exception from the call such as a null bundle, yields false.
     */
    public boolean isPPLogin() {
        boolean rtn = false;
        ContentResolver contentResolver = mContext.getContentResolver();
        if (contentResolver != null) {
            Integer userState = null;
            try {
                Bundle bundle = contentResolver.call(
                        PhotoPlatformContract.AUTHORITY_URI, "getUserState", null, null);
                // Bundle.getInt returns 0 for a missing key, and 0 is not 3, so a bundle without
                // "userState" counts as logged in.
                userState = bundle.getInt("userState");
                if (userState != null && userState != 3) {
                    rtn = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rtn;
    }

    public void launchPPSetup(Activity activity, PendingIntent pendingIntent, boolean hideDone) {
        mPhotoPlatformClient.startPhotoPlatformActivity(activity,
                activity.getPackageManager(), pendingIntent, hideDone);
    }

    public void playVideo(Activity activity, String videoUrl, String requestedMimeType) {
        mPhotoPlatformClient.playVideo(activity, Uri.parse(videoUrl), requestedMimeType);
    }

    public void checkRequstAccess(IOnCheckRequestAccessListener iOnCheckRequestAccessListener,
                                  ConnectivityManager connectivityManager) {
        mIonPPCheckServiceRateLimitListener = iOnCheckRequestAccessListener;
        // Applies the error first and then the response, so when both arrive the response decides
        // canUseSharePP while the reason still comes from the error. With neither, the listener
        // gets false, 0 and an empty reason.
        AccessControlCallbacks accessControlCallback = new AccessControlCallbacks() {
            @Override
            public void onResponse(ActivateResponse response, AccessControlError error) {
                String reason = "";
                boolean canUseSharePP = false;
                long duration = 0;
                if (error != null) {
                    canUseSharePP = false;
                    reason = error.reason;
                }
                if (response != null) {
                    duration = response.duration;
                    canUseSharePP = (response.access == true) ? true : false;
                }
                // Reads the field at callback time, so the listener is whichever one the most
                // recent checkRequstAccess call stored.
                if (mIonPPCheckServiceRateLimitListener != null) {
                    mIonPPCheckServiceRateLimitListener.onResponse(canUseSharePP, duration, reason);
                }
            }
        };
        mPhotoPlatformClient.requestAccess(accessControlCallback, connectivityManager);
    }

    /**
     * Returns the client's no-argument requestAccess result directly, with no listener or callback
     * involved.
     */
    public boolean isRequestAccessSuccess() {
        return mPhotoPlatformClient.requestAccess();
    }
}
