/*
 * Wraps the support library LocalBroadcastManager for in-process broadcasts: registering and
 * unregistering receivers, and sending notice intents for image rotation, collection removal,
 * reload and a setup-complete event. Every entry point checks its arguments and logs a warning
 * instead of throwing when a context, receiver, filter or intent is null. Sends are synchronous,
 * so matching receivers run before a notify method returns.
 */
package com.htc.album.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.htc.album.AlbumUtility.Log;

public class LocalBroadcastHelper {

    private static final String TAG = "LocalBroadcastHelper";

    /* Internal utility api */
    private static void sendBroadcastSync(Context context, Intent intent) {
        if (context == null || intent == null) {
            Log.w(TAG, "[HTCAlbum][LocalBroadcastHelper]sendBroadcastSync, context: " + context + ", intent: " + intent);
            return;
        }
        // sendBroadcastSync delivers to every matching receiver on the calling thread before
        // returning, rather than queueing delivery for later.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        if (manager != null) {
            manager.sendBroadcastSync(intent);
        } else {
            Log.w(TAG, "[HTCAlbum][LocalBroadcastHelper]sendBroadcastSync, manager is null!");
        }
    }

    /* Expose api */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter intentFilter) {
        if (context == null || receiver == null || intentFilter == null) {
            Log.w(TAG, "[HTCAlbum][LocalBroadcastHelper]registerReceiver, context: " + context + ", receiver: " + receiver + ", intentFilter: " + intentFilter);
            return;
        }
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        if (manager != null) {
            manager.registerReceiver(receiver, intentFilter);
        } else {
            Log.w(TAG, "[HTCAlbum][LocalBroadcastHelper]registerReceiver, manager is null!");
        }
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        if (context == null || receiver == null) {
            Log.w(TAG, "[HTCAlbum][LocalBroadcastHelper]unregisterReceiver, context: " + context + ", receiver: " + receiver);
            return;
        }
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        if (manager != null) {
            // Any exception from unregistering is caught and logged, so callers never see it.
            try {
            manager.unregisterReceiver(receiver);
            } catch (Exception ex) {
                Log.w(TAG, "[HTCAlbum][LocalBroadcastHelper]unregisterReceiver, ex: " + ex.toString());
            }
        } else {
            Log.w(TAG, "[HTCAlbum][LocalBroadcastHelper]unregisterReceiver, manager is null!");
        }
    }

    public static void notifyImageRotated(Context context, Bundle extra) {
        // A receiver must register an IntentFilter with this same action string to get the
        // rotation notice; the caller's bundle arrives as the intent extras.
        Intent intent = new Intent("com.htc.album.action.NOTIFY_IMAGE_ROTATED");
        intent.putExtras(extra);
        sendBroadcastSync(context, intent);
    }

    public static void notifyCollectionItemRemoved(Context context, Bundle extra) {
        // Same pattern as the rotation notice, under the collection-removed action.
        Intent intent = new Intent("com.htc.album.action.NOTIFY_COLLECTION_REMOVED");
        intent.putExtras(extra);
        sendBroadcastSync(context, intent);
    }

    public static void notifyReload(Context context, Bundle extra) {
        // Reload requests go out under their own action, with the caller's bundle as extras.
        Intent intent = new Intent("com.htc.album.action.NOTIFY_RELOAD");
        intent.putExtras(extra);
        sendBroadcastSync(context, intent);
    }

    /**
     * Carries no extras; the action alone signals completion.
     */
    public static void notifyPPSetupComplete(Context context) {
        Intent intent = new Intent("com.htc.album.action.PP_SETUP_COMPLETE");
        sendBroadcastSync(context, intent);
    }

}
