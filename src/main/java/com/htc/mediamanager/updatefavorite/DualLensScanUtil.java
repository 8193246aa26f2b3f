/*
 * Walks the media provider's image rows under a root directory that have htc_type bit 32 set and
 * bit 1024 clear, and passes each file path to a remote dual-lens service through initalizeEngine.
 * The scan binds the service on demand from the first row it reads, blocking up to 3 seconds until
 * the connection callback hands over the binder. If no binder arrives, the scan stops the started
 * service and returns. Rows are read in pages ordered by _id, and each page resumes after the last
 * row handed to the service. Callers release the binding with unbindDualLensService once the scan
 * is done.
 */
package com.htc.mediamanager.updatefavorite;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import com.htc.duallensservice.IDuallensService;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.LOG;

public class DualLensScanUtil {

    /**
     * Set by onServiceConnected; while non-null, each scanned path goes to the remote engine. It
     * is cleared only by unbindDualLensService.
     */
    private IDuallensService mDualService = null;
    private Context mContext = null;
    private DLServiceConnection mDLSC = new DLServiceConnection();
    /**
     * Monitor that bindDualLensService waits on and onServiceConnected notifies, so the waiting
     * thread resumes as soon as the binder is published.
     */
    private Object mLock = new Object();
    /**
     * Holds the return value of bindService. While true, the scan does not try to bind again, even
     * if no binder has arrived yet.
     */
    private boolean mbServiceBound = false;
    /**
     * Set after startService so that a scan which gives up can stop the service it started.
     */
    private boolean mbServiceStarted = false;

    public DualLensScanUtil(Context context) {
        mContext = context;
    }

    private class DLServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LOG.D("DualLensScanUtil", "[DLServiceConnection::onServiceConnected]" + name);
            try {
                synchronized (mLock) {
                    // The binder is published and the waiter notified under the same lock, so
                    // bindDualLensService sees mDualService when its wait returns.
                    mDualService = IDuallensService.Stub.asInterface(service);
                    mLock.notifyAll();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only logs; mDualService keeps the old binder until unbindDualLensService clears it.
            LOG.D("DualLensScanUtil", "[DLServiceConnection::onServiceDisconnected]" + name);
        }
    }

    /**
     * Returns when a page comes back null or empty, or when the service cannot be reached;
     * exceptions from the query are printed and swallowed.
     */
    public void scanDualLensContents(String rootdir) {
        LOG.D("DualLensScanUtil", "scanDualLensContents()");
        if (mContext == null) {
            LOG.W("DualLensScanUtil", "ontext is null");
            return;
        }
        ContentResolver crMediaProvider = mContext.getContentResolver();

        if (crMediaProvider == null) {
            LOG.W("DualLensScanUtil", "ContentResolver is null");
            return;
        }

        // [0]: last read _id, [1]: path prefix pattern
        String[] ids = new String[2];
        ids[0] = "";
        // LIKE pattern for the path prefix, e.g. rootdir "/sdcard/DCIM" gives "/sdcard/DCIM%".
        ids[1] = rootdir + "%";
        String[] mediaProjection = {
                "_id",
                "_data",
                "htc_type"
        };
        Uri mediaUri;
        Cursor mediaCursor = null;
        long nIdxLastRead = 0;

        // read in pages of 500 rows, continuing after the last handled _id
        mediaUri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI.buildUpon()
                .appendQueryParameter("limit",
                        String.valueOf(500))
                .build();
        // media_type 1 selects images; the shifts test single bits of htc_type: bit 32 must be set
        // and bit 1024 must be clear.
        String mediaWhere = "(_id > ?) AND (media_type = 1)";
        mediaWhere += " AND ((htc_type & 32) >> 5) = 1";
        mediaWhere += " AND ((htc_type & 1024) >> 10) = 0";
        mediaWhere += " AND (_data LIKE ?)";
        try {
            boolean bIsServiceNotReady = false;
            for (;;) {
                // Keyset paging: the first query uses "_id > 0"; if the last handled row had _id
                // 812, the next page asks for "_id > 812" with the same 500-row limit and _id
                // order.
                ids[0] = "" + nIdxLastRead;
                mediaCursor = crMediaProvider.query(mediaUri, mediaProjection,
                        mediaWhere, ids, "_id");

                // An empty page means every matching row has been handled, so this is the normal
                // exit from the loop.
                if (mediaCursor == null) {
                    LOG.W("DualLensScanUtil", "mmpCursor is null");
                    return;
                } else if (mediaCursor.getCount() <= 0) {
                    LOG.W("DualLensScanUtil", "mmpCursor count is 0");
                    return;
                }

                while (mediaCursor.moveToNext()) {
                    final long idMedia = mediaCursor.getLong(0);
                    final String imagePath = mediaCursor.getString(1);
                    // Binding happens lazily on the first row. After a bind call that returned
                    // true, it is not repeated even if the callback never came.
                    if (mDualService == null && mbServiceBound == false) {
                        bindDualLensService();
                    }

                    if (mDualService != null) {
                        try {
                            LOG.D("DualLensScanUtil", "invoke parsing service : " + imagePath);
                            mDualService.initalizeEngine(imagePath, "MediaManager");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The cursor position advances only after a row was handed to the service,
                        // even if that call threw, so the failing row is not retried.
                        nIdxLastRead = idMedia;
                    } else {
                        // With no binder after the bind attempt, the service started by this
                        // object is stopped and the scan ends without touching the remaining rows.
                        if (mbServiceStarted) {
                            try {
                                Intent intent = new Intent("com.htc.duallensservice.ConnectRemoteService");
                                mContext.stopService(intent);
                                LOG.I("DualLensScanUtil", "StopDualLensService");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            mbServiceStarted = false;
                        }
                        LOG.W("DualLensScanUtil", "Parsing service not ready");
                        bIsServiceNotReady = true;
                        break;
                    }
                }
                if (mediaCursor != null) {
                    mediaCursor.close();
                    mediaCursor = null;
                }

                // A scan that gave up returns here; otherwise the loop queries the next page
                // starting after nIdxLastRead.
                if (bIsServiceNotReady) {
                    if (mediaCursor != null) {
                        mediaCursor.close();
                    }
                    return;
                }
                if (mediaCursor != null) {
                    mediaCursor.close();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mediaCursor != null) {
                mediaCursor.close();
            }
        }
    }

    /**
     * Starts the service, then binds it, and waits on mLock for at most 3000 ms. Returning does
     * not guarantee mDualService is set; callers check it afterwards.
     */
    public void bindDualLensService() {
        LOG.I("DualLensScanUtil", "bindDualLensService");
        if (mContext != null) {
            // An existing binder makes this a no-op, so repeated calls do not start or bind the
            // service again.
            if (mDualService != null) {
                LOG.D("DualLensScanUtil", "bindDualLensService : the service is already be bind before, no need to bind it again");
                return;
            }
            synchronized (mLock) {
                String packageName = mContext.getPackageName();
                final Intent mDualLensServIntent = new Intent(
                        "com.htc.duallensservice.ConnectRemoteService");
                mDualLensServIntent.setPackage(packageName);
                mContext.startService(mDualLensServIntent);
                mbServiceStarted = true;
                LOG.I("DualLensScanUtil", "StartDualLensService");
                mbServiceBound = mContext.bindService(mDualLensServIntent, mDLSC,
                        Context.BIND_AUTO_CREATE);
                // wait for onServiceConnected, at most 3 seconds
                try {
                    // wait releases mLock, which lets onServiceConnected take it to publish the
                    // binder and call notifyAll.
                    mLock.wait(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Unbinds only if the bind call succeeded. mDualService is always dropped, so the next scan
     * goes through bindDualLensService again.
     */
    public void unbindDualLensService() {
        try {
            if (mbServiceBound) {
                LOG.I("DualLensScanUtil", "unbindDualLensService");
                mContext.unbindService(mDLSC);
                mbServiceBound = false;
            }
            mDualService = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
