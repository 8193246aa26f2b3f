/*
 * Runs thumbnail cleanup requests on one background looper thread that the service creates itself.
 * onCreate sets up the cache storage path and starts a thread whose run() builds the looper and a
 * ServiceHandler. onStartCommand turns each intent into a message tagged with its start id, and
 * ServiceHandler checks the storage and runs the cleanup. When the delete work finishes,
 * doDeleteThumbnail sends a finish broadcast. The main thread and the worker share the handler,
 * the looper and mLastStartId; the main thread waits until run() has published the handler and
 * looper before using them.
 */
package com.htc.MediaCacheService;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.cache.CacheStorage;

public class MediaCacheService extends Service implements Runnable {

    /**
     * Both fields are written on the worker thread inside run() and read in polling loops on the
     * main thread; volatile makes that write visible to the loops.
     */
    private volatile ServiceHandler mServiceHandler;
    private volatile Looper mServiceLooper;
    // The start id of the newest queued request; read and written only while holding this.
    private int mLastStartId;

    @Override
    public void onCreate() {
        if (Constants.DEBUG)
            Log.d("MediaCacheService", "[MediaCacheService][MediaCacheService][onCreate]+" + Thread.currentThread().getId());

        // The storage path is set before the worker thread starts, so every message the handler
        // processes sees it already set.
        CacheStorage.initInternalStoragePath(getApplicationContext());

        // The thread runs this.run(), so the looper and handler stay null until that thread has
        // reached them.
        Thread thr = new Thread(null, this, "MediaCacheService");
        thr.start();

        if (Constants.DEBUG)
            Log.d("MediaCacheService", "[MediaCacheService][onCreate]-");
    }

    @Override
    public void onDestroy() {
        if (Constants.DEBUG)
            Log.d("MediaCacheService", "[MediaCacheProvider][MediaCacheService][onDestroy]+" + Thread.currentThread().getId());

        // The worker thread may not have created its looper yet. Nothing in this class calls
        // notify, so each wait ends on its 100 ms timeout and the loop reads the field again.
        while (mServiceLooper == null) {
            synchronized (this) {
                try {
                    wait(100);
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
        }
        mServiceLooper.quit();

        if (Constants.DEBUG)
            Log.d("MediaCacheService", "[MediaCacheProvider][MediaCacheService][onDestroy]-");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Constants.DEBUG)
            Log.d("MediaCacheService", "[MediaCacheProvider][MediaCacheService][onStartCommand]+" + Thread.currentThread().getId());

        // A start command can arrive before run() has assigned the handler, so this loop polls the
        // same way onDestroy does.
        while (mServiceHandler == null) {
            synchronized (this) {
                try {
                    wait(100);
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
        }

        if (intent == null) {
            Log.e("MediaCacheService", "Intent is null in onStartCommand: ", new NullPointerException());
            // stopSelf() without an id stops the service whatever other start ids are still
            // pending.
            stopSelf();
        } else {
            Bundle bundle = intent.getExtras();
            String action = intent.getAction();
            // This default id is kept unless the action is ACTION_DELETE_THUMBS, in which case the
            // request's msgid replaces it.
            int what = 11000;

            if ("com.htc.mediacacheservice.ACTION_DELETE_THUMBS".equals(action)) {
                try {
                    // If the intent has no extras, bundle is null and this throws; the catch logs
                    // it and returns without queuing anything. A missing "msgid" key yields 0.
                    what = bundle.getInt("msgid");
                    // Removing queued messages with the same id means repeated requests collapse
                    // into the newest one. Their start ids are never stopped one by one, but
                    // stopSelf(int) with the newest id covers them.
                    mServiceHandler.removeMessages(what); // remove message
                } catch (Exception e) {
                    Log.e("MediaCacheService", "[MediaCacheService][onStartCommand]" + e);
                    return START_NOT_STICKY;
                }
            }

            Message msg = mServiceHandler.obtainMessage();
            msg.what = what;
            // The start id travels in arg1 so that ServiceHandler can call stopSelf with the id of
            // the request it handled.
            msg.arg1 = startId;
            msg.obj = intent;
            // mLastStartId is recorded under the same lock as the enqueue, so a reader holding
            // this lock always sees the id of a message already in the queue.
            synchronized (this) {
                mLastStartId = startId;
                mServiceHandler.sendMessage(msg);
            }

            if (Constants.DEBUG)
                Log.d("MediaCacheService", "[MediaCacheProvider][MediaCacheService][onStartCommand]-" + action);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Spaces are stripped and the folder list split on commas, so "a, b" becomes ["a","b"]. The
     * finish broadcast is sent in finally, even after an exception, and carries msgid so the
     * requester can match it. Messages with the same id queued meanwhile are discarded; a message
     * without an intent then stops the newest start id once the work queued before it is done.
     */
    private MediaCacheScanRes.Code doDeleteThumbnail(CacheStorage.Storage whichStorage, String thumbprefix,
            String folders, int MAX, int what) {

        if (Constants.DEBUG)
            Log.d("MediaCacheService", "[MediaCacheService][doDeleteThumbnail]+" + Thread.currentThread().getId());

        MediaCacheScanRes.Code res = MediaCacheScanRes.S_OK;

        try {
        	folders = folders.replace(" ", "");
            String[] subFolders = folders.split(",");
            if (subFolders != null) {
                res = ThumbnailFile.RemoveMAXThumbnails(whichStorage, subFolders, MAX);
            }
            // This is the lock onStartCommand holds while recording mLastStartId and queuing, so
            // the id reused here matches a request that is already queued.
            synchronized (this) {
                if(mServiceHandler != null && mServiceHandler.hasMessages(what)){
                mServiceHandler.removeMessages(what);
                mServiceHandler.sendMessage(mServiceHandler.obtainMessage(what, mLastStartId, 0));
                }
            }
        } catch (Exception e) {
            Log.e("MediaCacheService", "exception in doMediaCacheScanner()", e);
        } finally {
            // Folders are sent with the spaces already removed. If folders was null, replace
            // threw, the catch logged it, and the broadcast still goes out with a null folders
            // extra.
            Intent intent = new Intent("com.htc.mediacacheservice.Action_SCANFINISH", null);
            intent.putExtra("thumbnail", thumbprefix);
            intent.putExtra("folders", folders);
            intent.putExtra("msgid", what);
            sendBroadcast(intent);
        }

        if (Constants.DEBUG)
            Log.d("MediaCacheService", "[MediaCacheService][doDeleteThumbnail]-");

        return res;
    }

    /**
     * Only the result of removeGalleryThumbnail is returned; the second call's result is ignored.
     * An exception leaves S_OK and is logged only when DEBUG is on.
     */
    private MediaCacheScanRes.Code deleteUselessThumbnail(CacheStorage.Storage whichStorage) {
        MediaCacheScanRes.Code res = MediaCacheScanRes.S_OK;
        try {
            GalleryCacheMaker thumbnailmaker = new GalleryCacheMaker(this);
            Context context = this.getApplicationContext();
            res = thumbnailmaker.removeGalleryThumbnail(context, whichStorage);
            thumbnailmaker.removeGalleryThumbnailWithoutCurrentStorage(context, whichStorage);
        } catch (Exception e) {
            if (Constants.DEBUG)
                Log.d("MediaCacheService", "[MediaCacheService][deleteUselessThumbnail]" + e);
        }

        return res;
    }

    @Override
    public void run() {
        // prepare() must come before the Handler is constructed, because the no-argument Handler
        // binds to the current thread's looper. loop() then blocks until onDestroy calls quit().
        Looper.prepare();
        mServiceLooper = Looper.myLooper();
        mServiceHandler = new ServiceHandler();
        android.os.Process.setThreadPriority(11);
        Looper.loop();
    }

    /**
     * Handles messages one at a time on the worker thread. Every path ends in stopSelf(msg.arg1),
     * either through an early return or through finally.
     */
    private final class ServiceHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (Constants.DEBUG)
                Log.d("MediaCacheService", "[MediaCacheService][ServiceHandler]+" + Thread.currentThread().getId());

            if (msg == null) {
                Log.e("MediaCacheService", "[MediaCacheService][handleMessage]-msg is null");
                return;
            }

            // The replacement message queued by doDeleteThumbnail has no obj, so it lands in this
            // branch and only stops the service with the start id it carries.
            Intent intent = (Intent) msg.obj;
            if (intent == null) {
                if (Constants.DEBUG)
                    Log.d("MediaCacheService", "[MediaCacheService][handleMessage]-null-1");
                stopSelf(msg.arg1);
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                if (Constants.DEBUG)
                    Log.d("MediaCacheService", "[MediaCacheService][handleMessage]-null-2");
                stopSelf(msg.arg1);
                return;
            }

            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                if (Constants.DEBUG)
                    Log.d("MediaCacheService", "[MediaCacheService][handleMessage]-null-3");
                stopSelf(msg.arg1);
                return;
            }

            // A missing "storage" extra defaults to 0 before being mapped to a storage.
            final int nWhichStorage = bundle.getInt("storage", 0);
            final CacheStorage.Storage whichStorage = CacheStorage.WhichStorage(nWhichStorage);

            // Unknown or unmounted storage ends the request without any file work.
            if (whichStorage == CacheStorage.UNKNOW) {
                if (Constants.DEBUG)
                    Log.d("MediaCacheService", "[MediaCacheService][handleMessage]-null-4,"
                            + whichStorage.id);
                stopSelf(msg.arg1);
                return;
            } else if (false == CacheStorage.isSotrageMounted(whichStorage)) {
                if (Constants.DEBUG)
                    Log.d("MediaCacheService", "[MediaCacheService][handleMessage]-null-5-unmount,"
                            + whichStorage.id);
                stopSelf(msg.arg1);
                return;
            }

            MediaCacheScanRes.Code bRes = MediaCacheScanRes.S_OK;
            try {
                int what = msg.what;
                if (action.equals("com.htc.mediacacheservice.ACTION_DELETE_THUMBS")) {
                    // With id 12000 only the gallery-thumbnail cleanup runs. Any other id also
                    // trims the listed folders down to "max" files.
                    if (what == 12000) {
                        deleteUselessThumbnail(whichStorage);
                    } else {
                        deleteUselessThumbnail(whichStorage);
                        final String thumbnails = bundle
                                .getString("thumbnail");
                        final int MAX = bundle
                                .getInt("max");
                        String folders = bundle
                                .getString("folders");
                        bRes = doDeleteThumbnail(whichStorage, thumbnails, folders, MAX, what);
                    }
                }
            } catch (Exception e) {
                Log.e("MediaCacheService", "Exception in handleMessage", e);
            } finally {
                if (Constants.DEBUG)
                    Log.d("MediaCacheService", "[MediaCacheService][ServiceHandler]-action=" + action
                            + "," + bRes);
                // stopSelf(int) stops the service only when arg1 is the newest start id. Finishing
                // an older request therefore leaves the service running while later requests are
                // still queued.
                stopSelf(msg.arg1);
            }
        }
    }
}
