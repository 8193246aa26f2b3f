/*
 * Shows a details dialog for one media item described by intent extras, then closes itself.
 * onCreate parses the extras into a DetailDlgParams, builds a DetailsViewHelper and, for local
 * sources, runs an image query filtered by the file path. onResume then opens the dialog through
 * the local or remote branch and finishes if neither succeeds. The helper reports the dialog's end
 * through OnEndDlgCallBack, and onPause and onStop tear the screen down, so each instance shows
 * the dialog at most once.
 */
package com.htc.album;

import android.os.Bundle;

import com.htc.album.AlbumMain.ActivityConfigurationBase;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.helper.DetailsViewHelper;
import com.htc.album.helper.MenuManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;

public class DetailDlgActivity extends ActivityConfigurationBase implements MenuManager.IEndDlgCallBack {
    private final String LOG_TAG = DetailDlgActivity.class.getName();
    private DetailsViewHelper mDetailsViewHelper = null;
    private ImageManager.IImageList mImageList = null;
    private DetailDlgParams mDetailDlgParams = new DetailDlgParams();
    /**
     * Set once a dialog has been shown and checked before each show, so a second show in the same
     * instance is refused. Only OnEndDlgCallBack clears it.
     */
    private boolean mbCreate = false;

    /**
     * Called by the helper, which receives this activity as its end-of-dialog listener. It drops
     * the helper and resets the flag before finishing.
     */
    public void OnEndDlgCallBack() {
        this.mDetailsViewHelper = null;
        Log.d(this.LOG_TAG, "OnEndDlgCallBack trigger");
        this.mbCreate = false;
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Constants.DEBUG) {
            Log.d(this.LOG_TAG, "DetailDlgActivity:onCreate()+");
        }
        this.mDetailDlgParams.GetExtraParam(getIntent());
        if (getIntent().getBooleanExtra("fullscreen", false)) {
            getWindow().addFlags(1024);
        }
        // Window flags and features are set here, before any content exists, because features must
        // be requested before content is added to the window.
        requestWindowFeature(1);
        this.mDetailsViewHelper = new DetailsViewHelper();
        // Local sources query the image list with the mode-based includes value and a where clause
        // on the path. Remote sources leave mImageList null and use only the params.
        if (true == this.mDetailDlgParams.IsLocalFile()) {
            this.mImageList = ImageManager.instance().allCustImages(getBaseContext(), this.mDetailDlgParams.GetIncludes(), this.mDetailDlgParams.GetWhere(), null, 1, null, null);
        }
        if (Constants.DEBUG) {
            Log.d(this.LOG_TAG, "DetailDlgActivity:onCreate()-");
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        if (Constants.DEBUG) {
            Log.d(this.LOG_TAG, "DetailDlgActivity:onDestroy()");
        }
    }

    public boolean enableStatusBarTranslucent() {
        return false;
    }

    protected void onPause() {
        super.onPause();
        if (this.mDetailsViewHelper != null) {
            // Dropping the helper means that after a pause CreateDetailDialog_LocalFile sees a
            // null helper and returns false, and onResume then finishes.
            this.mDetailsViewHelper.clear();
            this.mDetailsViewHelper = null;
        }
        if (Constants.DEBUG) {
            Log.d(this.LOG_TAG, "DetailDlgActivity::onPause()");
        }
    }

    protected void onResume() {
        super.onResume();
        if (Constants.DEBUG) {
            Log.d(this.LOG_TAG, "DetailDlgActivity:onResume()+" + this.mbCreate);
        }
        if (!CreateDetailDialog()) {
            finish();
        }
        if (Constants.DEBUG) {
            Log.d(this.LOG_TAG, "DetailDlgActivity:onResume()-");
        }
    }

    protected void onStop() {
        super.onStop();
        if (Constants.DEBUG) {
            Log.d(this.LOG_TAG, "DetailDlgActivity:onStop()");
        }
        // Finishing on stop means the activity never returns from the background.
        finish();
    }

    /**
     * "local" is checked before "remote"; any other SOURCE value returns false, and onResume then
     * finishes.
     */
    private boolean CreateDetailDialog() {
        if (this.mDetailDlgParams.IsLocalFile()) {
            return CreateDetailDialog_LocalFile();
        }
        if (this.mDetailDlgParams.IsRemoteFile()) {
            return CreateDetailDialog_RemoteFile();
        }
        return false;
    }

    private boolean CreateDetailDialog_LocalFile() {
        boolean bRet = false;
        if (this.mDetailDlgParams == null || this.mImageList == null || this.mDetailsViewHelper == null) {
            if (Constants.DEBUG) {
                Log.d(this.LOG_TAG, "DetailDlgActivity:CreateDetailDialog()-2" + this.mDetailDlgParams + "," + this.mImageList + ", mDetailsViewHelper = " + this.mDetailsViewHelper);
            }
        } else if (this.mbCreate) {
            if (Constants.DEBUG) {
                Log.d(this.LOG_TAG, "DetailDlgActivity:CreateDetailDialog()-3");
            }
        } else {
            // The flag is raised before the attempt, so a failed show still blocks a retry on a
            // later resume.
            this.mbCreate = true;
            try {
                // Only row 0 is used; the path filter built by GetWhere narrows the list to the
                // item matching FILEPATH. Any exception from the list or the helper is caught
                // below and leaves bRet false.
                GalleryMedia curImage = this.mImageList.getMediaAt(0);
                if (curImage == null) {
                    return false;
                }
                this.mDetailsViewHelper.showImageDetails_FromLocal(this, 0, curImage, null, false, this, false);
                bRet = true;
            } catch (Exception e) {
                if (Constants.DEBUG) {
                    Log.d(this.LOG_TAG, "DetailDlgActivity:CreateDetailDialog():" + e.toString());
                }
            }
            if (Constants.DEBUG) {
                Log.d(this.LOG_TAG, "DetailDlgActivity:CreateDetailDialog()-" + bRet);
            }
        }
        return bRet;
    }

    private boolean CreateDetailDialog_RemoteFile() {
        if (this.mbCreate) {
            if (Constants.DEBUG) {
                Log.d(this.LOG_TAG, "DetailDlgActivity:CreateDetailDialog_RemoteFile()-1");
            }
            return false;
        }
        // Remote details come only from the intent extras held in mDetailDlgParams.
        this.mDetailsViewHelper.showImageDetails_FromDetailDlg(this, this, this.mDetailDlgParams, false);
        this.mbCreate = true;
        return true;
    }
}
