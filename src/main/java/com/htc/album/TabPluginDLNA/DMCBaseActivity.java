/*
 * Base for activities that listen for the broadcast action com.htc.album.DLNA_SERVICE_ACTIVITY
 * only while stopped: onStop registers a DLNAHelper.DLNAReceiver, and onStart or onDestroy
 * unregisters it. Each onStart also calls DLNAHelper.notifyGalleryFinish unless the launching
 * intent carries from_gallery set to true.
 */
package com.htc.album.TabPluginDLNA;

import android.content.Intent;
import android.content.IntentFilter;

import com.htc.album.AlbumMain.ActivityMainHostBase;
import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;

public abstract class DMCBaseActivity extends ActivityMainHostBase {

    /**
     * Non-null exactly while a receiver is registered. The null checks keep each receiver
     * registered and unregistered only once, since unregisterReceiver throws for a receiver that
     * is not registered.
     */
    DLNAHelper.DLNAReceiver mDLNAReceiver = null;

    @Override
    protected void onStart() {
        super.onStart();

        // report that the gallery has finished unless started from the gallery
        Intent intent = getIntent();

        // A null intent counts as not launched from the gallery, so the finish notice is sent.
        if (null == intent ? true : !intent.getBooleanExtra("from_gallery", false)) {
            DLNAHelper.notifyGalleryFinish(this);
        }

        if (mDLNAReceiver != null) {
            if (Constants.DEBUG) Log.d2("DMCBaseActivity", "[DMCBaseActivity][onStart] unregisterReceiver");
            unregisterReceiver(mDLNAReceiver);
            mDLNAReceiver = null;
        }
    }

    @Override
    protected void onStop() {

        if (mDLNAReceiver == null) {
            if (Constants.DEBUG) Log.d2("DMCBaseActivity", "[DMCBaseActivity][onStop] registerReceiver");
            mDLNAReceiver = new DLNAHelper.DLNAReceiver(this);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.htc.album.DLNA_SERVICE_ACTIVITY");
            // Registered as not exported and requiring the album GENERAL permission from the
            // sender.
            registerReceiver(mDLNAReceiver, intentFilter, "com.htc.sense.permission.album.GENERAL", null, RECEIVER_NOT_EXPORTED);
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mDLNAReceiver != null) {
            if (Constants.DEBUG) Log.d2("DMCBaseActivity", "[DMCBaseActivity][onDestroy] unregisterReceiver");
            unregisterReceiver(mDLNAReceiver);
            mDLNAReceiver = null;
        }
        super.onDestroy();
    }

}
