/*
 * Static helpers that decide which dialog the gallery shows before opening a DRM-protected picture
 * or video, and that read protected content through DrmManagerHelper. showMessage routes a status
 * code to one of several dialogs. In the decrypt-confirm case it queries the file's constraints,
 * then either calls the listener directly or builds the shared confirm dialog held in
 * mDrmStateDlg, which showDrmStateDlg and dismissDrmStateDlg also manage. getDrmImageContent and
 * consumeDrmImageRight register event and error listeners and start a helper request. They then
 * busy-wait on a flag array until a listener reports completion or about three seconds pass. Each
 * helper created here is released in the same method.
 */
package com.htc.opensense2.album.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.drm.DrmErrorEvent;
import android.drm.DrmEvent;
import android.drm.DrmInfo;
import android.drm.DrmInfoStatus;
import android.drm.DrmManagerClient;
import android.drm.ProcessedData;
import android.net.Uri;
import android.os.SystemClock;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.drm.DrmManagerHelper;
import com.htc.album.helper.HtcAlertDialogHelper;
import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.widget.HtcAlertDialog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentMap;

public class DrmManager {

    /**
     * Single shared confirm dialog. createDialog reuses it while it is non-null. The positive
     * button, an accepted cancel and dismissDrmStateDlg reset it to null, so the next call builds
     * a fresh dialog with the new message.
     */
    private static HtcAlertDialog mDrmStateDlg = null;
    private static HtcAlertDialog mDrmExpireDlg = null;
    private static HtcProgressDialog mProgressDlg = null;
    private static ConcurrentMap<String, Object>  mDownloadUris = null;
    /**
     * Last status read by getDrmImageState; it is shared by all callers and overwritten on each
     * call.
     */
    private static int mStatus = -1;

    // Holds the decrypted image bytes collected by the DRM event listener
    private static class TemplateDataSaver{

        /**
         * Null until the first chunk arrives; each chunk replaces it with a longer array holding
         * all bytes received so far.
         */
        private byte[] data;

        public TemplateDataSaver() {
            setData(null);
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        public byte[] getData() {
            return data;
        }
    }

    /**
     * onDrmItemClick receives 0 for an image or 1 for a video. The result of onCancel matters only
     * in the confirm dialog, where true lets the dialog dismiss.
     */
    public interface OnDrmItemClickListener {
        void onDrmItemClick (int iFlag);
        boolean onCancel();
    }

    /**
     * Convert mimetype to media type: 0 for image, 1 for video, -1 otherwise.
     */
    private static int getMediaType(String mimeType) {
        int mediaType = -1;
        if (mimeType != null) {
            String mimetypeLC = null;
            // Lower-cased with a fixed locale so the prefix test does not depend on the device
            // language; e.g. "Video/MP4" becomes "video/mp4" and maps to 1.
            mimetypeLC = mimeType.toLowerCase(Locale.US);
            if (mimetypeLC != null) {
                if (mimetypeLC.startsWith("image")) {
                    mediaType = 0;
                } else if (mimetypeLC.startsWith("video"))  {
                    mediaType = 1;
                }
            }
        }
        return mediaType;
    }

    /**
     * Status 1 or 2 shows the expiry message, 0 checks constraints for a decrypt confirmation, 3
     * shows the date-not-synced notice and -2 the no-issuer notice. Any other status shows nothing
     * and calls no listener. Throws if context is not an Activity or media is null. For statuses
     * 0, 1 and 2, media is cast to ImageManager.DrmMedia.
     */
    public static void showMessage (
            Context context,
            int status,
            GalleryMedia media,
            final OnDrmItemClickListener listener) {

        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException("Context must be Activity");
        }
        if (media == null) {
            throw new IllegalArgumentException("image is null");
        }

        if (status == 2 || status == 1) {
            Log.i("DrmManager", "show expiration dialog");
            showExpireMessage(context, (ImageManager.DrmMedia)media, listener);

        } else if (status == 0) {
            Log.i("DrmManager", "show confirmed decrypt dialog");
            String strTitle = media.getTitle();
            String strFilePath = media.getDataPath();
            
            String convertMimeType = media.getMimeType();
            
            DrmManagerHelper helper = new DrmManagerHelper(context, strFilePath);
            int iDrmType = -1;
            iDrmType = ((ImageManager.DrmMedia) media).getDrmType();
            
            // Get constraints to determine if the DRM dialog can be skipped
            int mediaType = getMediaType(convertMimeType);
            ContentValues constraints = null;
            if (mediaType != -1) {
                // Images query constraints with action 7 and videos with action 1; for an unknown
                // type the query is skipped and constraints stays null.
                int action = 0;
                switch (mediaType) {
                    case 0:
                        action = 7;
                        break;
                    case 1:
                        action = 1;
                        break;
                }
                constraints = helper.getConstraints(action);
            }
            // Released before getConstraintType, which opens its own helper on the same path.
            if (helper != null) {
                helper.release();
            }
            // An unknown type only logs and never calls the listener. A null constraints set means
            // no rule applies, so the listener proceeds without a dialog.
            if (mediaType == -1) {
                Log.e ("DrmManager", "showMessage : unknown mediaType : mediaType is -1.");
            } else if (constraints == null) {
                if (listener != null) {
                    listener.onDrmItemClick(mediaType);
                }
            } else {
                String strMsg = null;
                String[] strConstraint = new String[2]; // get constraints to display message
                // Fills strConstraint with display strings; the returned type is only consulted
                // when the DRM type is not 1.
                int iType = getConstraintType(context, strFilePath, strConstraint); 
            
                if (iDrmType == 1) {
                    strMsg = context.getString(R.string.gallery_comm_drm_normal_type_msg);
                } else {
                    // For count rules only a remaining count of exactly "1" warns; any other
                    // count, e.g. "3", calls the listener and returns without a dialog.
                    if (iType == 0) {

                        // for count type views
                        if (strConstraint[0].equals("1")) {
                            strMsg = context.getString(R.string.gallery_drm_lasttime_msg);
                        } else {
                            // not last time, continue and show
                            if (listener != null) {
                                listener.onDrmItemClick(mediaType);
                            }
                            return;
                        }
                    } else if (iType == 2) {
                        // for datetime type views
                        strMsg = String.format(
                                context.getString(R.string.gallery_drm_date_type_msg), strConstraint[0], strConstraint[1]);
                    } else if (iType == 1) {
                        // for time offset type views
                        strMsg = String.format (context.getString(R.string.gallery_comm_drm_interval_type_date_msg), strConstraint[0]);
                    }
                }
            
                // The item title is prefixed with a space so the message reads as the name
                // followed by the rule text.
                strMsg = strTitle + " " + strMsg;
                createDialog(context, strMsg, mediaType, listener);
            }
        } else if (status == 3) {
            Log.i("DrmManager", "show date not sync dialog");
            showDateNotSyncMsg(context, listener);
        } else if (status == -2) {
            String filePath = media.getTitle();
            Log.i("DrmManager", "show no issuer dialog");
            showNoRightIssue(context, filePath, listener);

        }
    }

    /**
     * Builds a single-button notice whose button notifies onCancel and then dismisses; returns
     * null without building anything when context is null.
     */
    private static HtcAlertDialog showDateNotSyncMsg (final Context context,
            final OnDrmItemClickListener listener) {
        if (context == null) {
            return null;
        }
        HtcAlertDialog dialog = HtcAlertDialogHelper.create(false,
            new HtcAlertDialog.Builder(context)
            .setMessage(R.string.gallery_comm_locked_message)
            .setTitle(R.string.gallery_str_app_name3)
            .setPositiveButton(
                    R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (listener != null) {
                                listener.onCancel();
                            }
                            dialog.dismiss();
                        }
                    })
        );
        return dialog;
    }

    /**
     * Same one-button notice as showDateNotSyncMsg, but prefixed with the given name and a period;
     * showMessage passes the media title here.
     */
    private static HtcAlertDialog showNoRightIssue (
            final Context context, String fileName,
            final OnDrmItemClickListener listener) {
        if (context == null) return null;

        String strMsg = context.getString(R.string.gallery_comm_locked_message);
        if (fileName != null) {
                strMsg = fileName + ". " + strMsg;
        }

        HtcAlertDialog dialog = HtcAlertDialogHelper.create(false,
            new HtcAlertDialog.Builder(context)
            .setMessage(strMsg)
            .setTitle(R.string.gallery_str_app_name3)
            .setPositiveButton(
                    R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (listener != null) {
                                listener.onCancel();
                            }
                            dialog.dismiss();
                        }
                    })
        );
        return dialog;
    }

    /**
     * Public route to getConstraintType by the media's data path; returns -1 and leaves the array
     * untouched when media is null.
     */
    public static int getConstranitStringType(
            Context context, ImageManager.DrmMedia media, String[] strConstraint) {
        int iType = -1;
        if (media == null) return iType;

        String strFilePath = media.getDataPath();
        iType = getConstraintType(context, strFilePath, strConstraint);
        return iType;
    }

    /**
     * This message pops up message dialog to ask whether the drm file
     * should be decoded or not.
     * @param ctx       context
     * @param message   message
     * @param mediaType media type passed to the listener
     * @param listener  listener
     */
    private static void createDialog(final Context ctx, String message,
            final int mediaType, final OnDrmItemClickListener listener) {
        // While a dialog already exists, the new message and listener are not used; the existing
        // dialog is only shown again.
        if (mDrmStateDlg == null) {
            mDrmStateDlg = HtcAlertDialogHelper.create(false,
                        new HtcAlertDialog.Builder(ctx)
                            .setMessage(message)
                            .setTitle(R.string.gallery_str_app_name3)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    // Cleared so the next createDialog builds a new dialog with
                                    // its own message and listener.
                                    mDrmStateDlg = null;
                                    if (listener != null) {
                                        listener.onDrmItemClick (mediaType);
                                    }
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                // The negative button and back-cancel dismiss only when the
                                // listener's onCancel returns true, so a listener can keep the
                                // dialog open by returning false. Without a listener they always
                                // dismiss.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (listener != null) {
                                        if (listener.onCancel()) {
                                            dialog.dismiss();
                                            mDrmStateDlg = null;
                                        }
                                    } else {
                                        dialog.dismiss();
                                        mDrmStateDlg = null;
                                    }
                                }
                            })
                            .setCancelable(true)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel( DialogInterface dialog ) {
                                    if (listener != null) {
                                        if (listener.onCancel()) {
                                            dialog.dismiss();
                                            mDrmStateDlg = null;
                                        }
                                    } else {
                                        dialog.dismiss();
                                        mDrmStateDlg = null;
                                    }
                                }
                            } )
                );
        }
        showDrmStateDlg();
    }


    /**
     * Get constraints from drm file with path as following.
     *
     * @param context context
     * @param drmFilePath drm file path
     * @param strConstraint filled with [0]: count, start or interval end date, [1]: end
     * @return 0: Count type, 1: Interval type, 2: Datetime type, -1: none
     */
    private static int getConstraintType (
            Context context, String drmFilePath, String[] strConstraint) {
        int iType = -1;
        DrmManagerHelper helper = new DrmManagerHelper(context, drmFilePath);
        Object msg = helper.getConstraintMessage("Count");
        int count = (msg != null) ? ((Integer) msg).intValue() : -1; // count type
        msg = helper.getConstraintMessage("Start");
        String start = (msg != null) ? (String) msg : null;
        msg = helper.getConstraintMessage("End");
        String end = (msg != null) ? (String) msg : null;
        msg = helper.getConstraintMessage("Interval");
        long interval  = (msg != null) ? ((Long) msg).longValue () : -1; // interval type

        // Checks run in order and later matches win: an interval overrides a start/end date, which
        // overrides a count. E.g. a count of 5 with an interval of 3600 returns 1.
        if (count != -1) {
                iType = 0;
        }

        if (start != null || end != null) {
                iType = 2;
        }

        if (interval != -1) {
                iType = 1;
        }


        // The array is filled only when it has at least two slots. The strings follow the same
        // precedence, so start/end overwrite an interval date. Slots not set keep whatever the
        // caller stored.
        if (strConstraint != null && strConstraint.length >= 2) {
            // [0]: count or start, [1]: end
            if (count != -1) {
                strConstraint[0] = String.valueOf(count);
            }

            if (interval != -1) {
                // The interval is read as seconds from now and narrowed to int; e.g. 86400 yields
                // a formatted date one day after the current time.
                int iSecond = (int) interval;
                
                Calendar now = Calendar.getInstance();
                now.setTime(new Date());
                now.add(Calendar.SECOND, iSecond);

                strConstraint[0] = DateTimeManager.getDateTimeString(context,
                        now.getTimeInMillis());
            }

            if (start != null || end != null) {
                    strConstraint[0] = start;
                    strConstraint[1] = end;
            }
        }

        helper.release();

        return iType;
    }

    /**
     * Parses the path unchanged; a plain path with no scheme gives a URI without a scheme.
     */
    public static Uri getDrmVideoPlayUri(String strFilePath) {

        Uri uri = null;
        uri = Uri.parse(strFilePath);
        return uri;
    }

    /**
     * Returns the decrypted bytes. It returns null when the file is not DRM, its status is not 0,
     * an error event arrives, or no chunk arrives before the wait ends.
     */
    public static byte[] getDrmImageContent(
            Context context, Uri drmFileUri, String drmFilePath) {
        final TemplateDataSaver imageDataSaver = new TemplateDataSaver();
        DrmManagerHelper helper = new DrmManagerHelper(context, drmFileUri, drmFilePath);
        if (helper.isDrmFile()) {
            long requestTimes    = 0;
            long maxRetrieveLength  = 512 * 1024; // set 512 KB as one request size
            long offset           = 0;
            long retrieveLength   = 0;
            long totalFileSize    = helper.getDrmFileSize();
            // Files of 1 MiB or more are requested in 512 KiB slices; smaller files keep
            // requestTimes at 0 and use one whole-file request. E.g. 1,300,000 bytes gives 2 full
            // slices plus a remainder of 251,424, so requestTimes is 3.
            if (totalFileSize >= 1024 * 1024) {
                requestTimes = totalFileSize / maxRetrieveLength;
                if (totalFileSize % maxRetrieveLength > 0) {
                    requestTimes += 1;
                }
            }
            Log.w("DrmManager", "getDrmImageContent : filesize : " + String.valueOf(totalFileSize) +
                  ", requestTimes : " + String.valueOf(requestTimes));
            int status = helper.getDrmStatus();
            if (status == 0) {
                // A single-element array so the anonymous listeners can set the completion flag
                // that the wait loop reads.
                final boolean[] load = new boolean[1];
                // Register OnEventListener
                helper.setOnEventListener(new DrmManagerClient.OnEventListener() {
                    public void onEvent(DrmManagerClient client, DrmEvent event) {
                        DrmInfoStatus status = (DrmInfoStatus)event.getAttribute(
                                DrmEvent.DRM_INFO_STATUS_OBJECT);
                        // Only events whose info type is 4 carry content. Chunks are appended in
                        // arrival order by copying the saved bytes and then the new bytes into a
                        // fresh array.
                        if (4 == status.infoType) {
                            DrmInfo drmInfo = (DrmInfo)event.getAttribute(DrmEvent.DRM_INFO_OBJECT);
                            ProcessedData processed = status.data;
                            byte[] currentbyte = processed.getData();
                            if (currentbyte != null) {
                                byte[] data = null;
                                data = imageDataSaver.getData();
                                int currentbyteLen = currentbyte.length;
                                int dataLen = 0;
                                if (data != null) {
                                    dataLen = data.length;
                                }
                                byte[] total = new byte[currentbyteLen + dataLen];
                                if (dataLen > 0) {
                                    System.arraycopy(data, 0, total, 0, dataLen);
                                }
                                if (currentbyteLen > 0) {
                                    System.arraycopy(currentbyte, 0, total, dataLen, currentbyteLen);
                                }
                                imageDataSaver.setData(total);
                            }
                            // A missing "Last" entry counts as false, so the wait continues until
                            // a chunk marks itself last, an error arrives, or the timeout expires.
                            Boolean last = (drmInfo.get("Last") == null) ?
                                    Boolean.FALSE : (Boolean)drmInfo.get("Last");
                            load[0] = last.booleanValue();
                        }
                    }
                });

                // Register OnErrorListener
                helper.setOnErrorListener(new DrmManagerClient.OnErrorListener() {
                    public void onError(DrmManagerClient client, DrmErrorEvent event) {
                        // Discards any partial bytes so a failed read returns null instead of a
                        // truncated image.
                        imageDataSaver.setData(null);                        
                        load[0] = true;
                    }
                });

                long old = SystemClock.elapsedRealtime();
                if (requestTimes <= 0) {
                    helper.acquireDrmContent();
                } else {
                    for ( long i = requestTimes; i > 0; i-- ) {
                        // Offsets grow from zero as i counts down. In the 1,300,000-byte example
                        // the slices are 0+524288, 524288+524288 and 1048576+251424, and only the
                        // last is flagged isLastReq.
                        offset = (requestTimes - i) * maxRetrieveLength;
                        retrieveLength = totalFileSize - offset;
                        if (retrieveLength >= maxRetrieveLength) {
                            // set max retrieve length
                            retrieveLength = maxRetrieveLength;
                        }
                        final boolean isLastReq = i == 1 ? true : false;

                        Log.w("DrmManager", "getDrmImageContent : offset : " + offset);
                        Log.w("DrmManager", "getDrmImageContent : retrieve_length : " + retrieveLength);
                        helper.acquireDrmContentByOffset (
                                offset, retrieveLength, isLastReq);
                    }
                }

                // Wait until the listener has received the last bytes
                long end = 0;
                // Busy-waits on the calling thread. end is whole seconds elapsed, so the loop runs
                // until 3000 ms have passed or load[0] is set.
                do {
                        long cur = SystemClock.elapsedRealtime();
                        end = (cur - old) / 1000;
                } while (end <= 2 && load[0] == false); // timeout 2s or has the result
            }
        }
        helper.release();
        // The saver is cleared after reading so it no longer references the buffer; the caller
        // receives the accumulated array.
        byte[] result=imageDataSaver.getData();
        imageDataSaver.setData(null);
        return result;
    }

    /**
     * Opens a plain FileInputStream on the path only when the helper reports status 0. Otherwise,
     * or when the file is missing, it returns null. The caller owns the returned stream.
     */
    public static InputStream getDrmVideoContent(Context context, String strFilePath) {
        InputStream in =null;
        DrmManagerHelper helper = new DrmManagerHelper(context, strFilePath);
        int status = helper.getDrmStatus();
        if (status == 0) {
            try {
                in = new FileInputStream(strFilePath);
            } catch (FileNotFoundException e) {
                Log.e("DrmManager", "getDrmVideoContent failed : strFilePath : " + strFilePath);
                Log.e("DrmManager", "Exception : " + e.getMessage());
            }
        }
        helper.release();
        if (null == in) {
            Log.e("DrmManager", "DRM video " + strFilePath + " input stream is NULL");
        }
        return in;
    }
    
    /**
     * Request DrmClient to consume the rights.
     * @param context context
     * @param path source path of the drm content.
     * @return true if successfully consume its rights.
     */ 
    public static boolean consumeDrmImageRight (Context context, String path) {
        Log.d("DrmManager", "consume image right");
        
        DrmManagerHelper drmManagerHelper = new DrmManagerHelper(context, path);
        
        // load[1] stays false on timeout, so getting no callback within about three seconds counts
        // as failure.
        final boolean[] load = {false, false}; // [0] for trigger, [1] for success status
        drmManagerHelper.setOnEventListener(new DrmManagerClient.OnEventListener() {
            public void onEvent(DrmManagerClient client, DrmEvent event) {
                load[0] = true;
                load[1] = true;
            }
        });

        drmManagerHelper.setOnErrorListener(new DrmManagerClient.OnErrorListener() {
            public void onError(DrmManagerClient client, DrmErrorEvent event) {
                load[0] = true;
                load[1] = false;
            }
        });
        
        long old = SystemClock.elapsedRealtime();
        // Passes action 7, the same action showMessage uses when querying image constraints.
        drmManagerHelper.consumeRights(7);
        
        long end = 0;
        do {
                long cur = SystemClock.elapsedRealtime();
                end = (cur - old) / 1000;
        } while (end <= 2 && load[0] == false); // timeout 2s or has the result
        
        boolean isSuccessful = load[1];
        drmManagerHelper.release();
        return isSuccessful;
    }

    /**
     * Builds and shows a one-button notice that names the data path; DRM type 3 selects a
     * different message string. Throws if context is not an Activity; media must be non-null.
     */
    public static void showExpireMessage (final Context context,
            ImageManager.DrmMedia media, final OnDrmItemClickListener listener) {
        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException("Context must be Activity");
        }

        String strMsg = null;
        String filename = media.getDataPath();
        if (media.getDrmType()  == 3) {
            strMsg = String.format(
                    context.getString(R.string.gallery_comm_drm_sd_can_not_show), filename);
        } else {
            strMsg = String.format(
                    context.getString(R.string.gallery_comm_drm_can_not_show), filename);
        }
        HtcAlertDialog build = HtcAlertDialogHelper.create(false,
                new HtcAlertDialog.Builder(context)
                .setMessage(strMsg)
                .setTitle(R.string.gallery_str_app_name3)
                .setNeutralButton(R.string.gallery_comm_dl_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                        dialog.dismiss();
                    }
                })
        );
        build.show();
    }
    
    /**
     * Stores the helper's status in the shared static field and returns it.
     */
    public static int getDrmImageState(Context context, Uri uri, String drmFilePath) {
        mStatus = -1;
        DrmManagerHelper helper = new DrmManagerHelper(context, uri, drmFilePath);
        mStatus = 0;
        mStatus = helper.getDrmStatus();
        helper.release();
        return mStatus;
    }

    /**
     * Cancels the shared confirm dialog if it is visible and drops the reference, so the next
     * createDialog builds a new one.
     */
    public static void dismissDrmStateDlg() {
        if (mDrmStateDlg != null) {
            if (mDrmStateDlg.isShowing()) {
                mDrmStateDlg.cancel();
            }
            mDrmStateDlg = null;
        }
    }

    /**
     * Shows the shared dialog only if it exists and is not already visible; otherwise does
     * nothing.
     */
    public static void showDrmStateDlg() {
        if (mDrmStateDlg != null) {
            if (!mDrmStateDlg.isShowing()) {
                mDrmStateDlg.show();
            }
        }
    }

}
