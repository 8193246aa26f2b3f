/*
 * Receives requests and handles them on one worker thread, one after another in arrival order; the
 * IntentService base stops the service once the queue is empty. Each action string picks a job
 * that calls out to retriever and scanning helpers.
 */
package com.htc.mediamanager;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.htc.mediamanager.retriever.timeline.TimelineCollectionRetriever;
import com.htc.mediamanager.retriever.utils.fota.FOTAHelper_provider;
import com.htc.mediamanager.updatefavorite.BurstScannUtil;
import com.htc.mediamanager.updatefavorite.BurstScannUtil2;
import com.htc.mediamanager.updatefavorite.DualLensScanUtil;
import com.htc.mediamanager.updatefavorite.PhotoLabRecovery;
import com.htc.mediamanager.updatefavorite.SelfieRecovery;
import com.htc.mediamanager.updatefavorite.ZoeScanUtil;

/**
 * Background repairs of the media manager's files table, one intent at a time on a worker thread
 * (started by MMReceiver after a scan, by MMService.clear and by the provider's call()).
 */
public class IntentServiceMedia extends IntentService {
    private static final String TAG = "IntentServiceMedia";

    public IntentServiceMedia() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or a missing action ends without any work.
        String action = intent != null ? intent.getAction() : null;
        LOG.D(TAG, "[onHandleIntent] action = " + action);
        if (action == null) {
            return;
        }
        // The switch compares with equals, so the action must match exactly, case included.
        switch (action) {
            case "com.htc.providers.mediamanager.Intent.ACTION_UPDATE_VFOLDER": {
                // reload the timeline and write the v_folder (event id) of every media item now
                Bundle extras = new Bundle();
                extras.putBoolean("force_update", true);
                TimelineCollectionRetriever.getTimelineBaseUnit(this, 1023, extras, null, null);
                break;
            }
            case "com.htc.mediamanager.ACTION_RECOVER_ZOE_BURST": {
                // A missing or empty "volume" extra falls back to the primary external storage
                // path.
                String root = intent.getStringExtra("volume");
                if (TextUtils.isEmpty(root)) {
                    root = Environment.getExternalStorageDirectory().getPath();
                }
                // The scans run one after another on this worker thread; an unchecked exception in
                // one skips all the later ones.
                BurstScannUtil.doBrustDBUpdate(this, root);
                BurstScannUtil2.doBrustDBUpdate2(this, root);
                ZoeScanUtil.doZeoDBUpdateV2(this, root);
                ZoeScanUtil.doZeoDBUpdate(this, root);
                SelfieRecovery.doSelfieDatabaseUpdate(this, root);
                PhotoLabRecovery.doPhotoLabRecovery(this);
                // The dual-lens helper is created for this intent and unbound once its scan
                // returns.
                DualLensScanUtil dualLens = new DualLensScanUtil(this);
                dualLens.scanDualLensContents(root);
                dualLens.unbindDualLensService();
                break;
            }
            case "com.htc.providers.mediamanager.Intent.ACTION_VFOLDER_TO_CALBUM":
                // groups restored from a Sense 5.5 backup: v_folder subsets become c_album
                new FOTAHelper_provider(this, false).doFotaFromSense55();
                break;
            default:
                // ACTION_CLEARSOURCES and ACTION_RESOTRE_TAG: no work for them exists in this code
                LOG.W(TAG, "[onHandleIntent] nothing to do for " + action);
                break;
        }
    }
}
