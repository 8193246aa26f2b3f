package com.htc.lib1.mediamanager;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the media-manager client library's MediaManager: binds the project's own
 * MMService (IMediaCollectionManager) and forwards each call to it with this instance's identity;
 * the app's listeners are wrapped into the Ion... callback stubs that the service calls. The static
 * helpers go to the project's own provider (authority "mediamanager") or to the platform.
 */
public class MediaManager {
    private static final String TAG = "MediaManager";
    /** The service this library binds (bundled in the app, so in the context's own package). */
    public static final String SERVICE_CLASS = "com.htc.mediamanager.MMService";
    private static final String ACTION_GROUP_UPDATE_COMPLETED = "com.htc.mediamanager.Intent.ACTION_GROUP_UPDATE_COMPLETED";

    public interface onMMServiceStatusListener {
        void onServiceConnected();
        void onServiceDisconnected();
        void onServiceConnectionError(String errorReason);
    }

    public interface onGroupInfoChangeListener {
        void onCollectionListUpdate(int taskId, ArrayList<Collection> collectionList, int mode, int level, Bundle extras);
        void onGroupStatusChanged(int taskId, int status, int level, Bundle extras);
    }

    public interface onDisplayNameUpdateListener {
        void onDisplayNameUpdated(int taskId, int level, ArrayList<CollectionName> collectionNames, Bundle extras);
        void onDisplayNameRetrieverStateChange(int taskId, int state);
    }

    public interface onExpandResultListener {
        void onExpandResult(int taskId, ArrayList<MediaObject> mediaObjectList, int mode, Bundle extras);
        void onExpandStatusChanged(int taskId, int state, Bundle extras);
        void onCollectionUpdated(int taskId, Collection collection, Bundle extras);
    }

    public interface onSearchResultListener {
        void onSearchResult(int taskId, ArrayList<Collection> collectionList, int mode, Bundle extras);
        void onSearchStatusChanged(int taskId, int status, Bundle extras);
    }

    public interface onServiceStateListener {
        void onFiltered(int shownServices, Bundle extras);
    }

    public interface onCollectionChangeListener {
        void onCollectionChange();
    }

    private final Context mContext;
    private final String mIdentify;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile IMediaCollectionManager mService;
    private boolean mBound;
    private boolean mEnableCache;

    private volatile onMMServiceStatusListener mStatusListener;
    private volatile onGroupInfoChangeListener mGroupListener;
    private volatile onDisplayNameUpdateListener mNameListener;
    private volatile onExpandResultListener mExpandListener;
    private volatile onSearchResultListener mSearchListener;
    private volatile onServiceStateListener mStateListener;
    private BroadcastReceiver mChangeReceiver;

    private final IonGroupInfoChangeListener.Stub mGroupStub = new IonGroupInfoChangeListener.Stub() {
        @Override
        public void onGroupUpdated(int taskId, List<Collection> collections, int mode, int level, Bundle extras) {
            onGroupInfoChangeListener l = mGroupListener;
            if (l != null) l.onCollectionListUpdate(taskId, toArrayList(collections), mode, level, extras);
        }

        @Override
        public void onGroupStatusChanged(int taskId, int state, int level, Bundle extras) {
            onGroupInfoChangeListener l = mGroupListener;
            if (l != null) l.onGroupStatusChanged(taskId, state, level, extras);
        }
    };

    private final IonDisplayNameUpdateListener.Stub mNameStub = new IonDisplayNameUpdateListener.Stub() {
        @Override
        public void onDisplayNameUpdated(int taskId, int level, List<CollectionName> names, Bundle extras) {
            onDisplayNameUpdateListener l = mNameListener;
            if (l != null) l.onDisplayNameUpdated(taskId, level, toArrayList(names), extras);
        }

        @Override
        public void onDisplayNameRetrieverStateChange(int taskId, int state) {
            onDisplayNameUpdateListener l = mNameListener;
            if (l != null) l.onDisplayNameRetrieverStateChange(taskId, state);
        }
    };

    private final IonExpandResultListener.Stub mExpandStub = new IonExpandResultListener.Stub() {
        @Override
        public void onExpandResult(int taskId, List<MediaObject> mediaObjects, int mode, Bundle extras) {
            onExpandResultListener l = mExpandListener;
            if (l != null) l.onExpandResult(taskId, toArrayList(mediaObjects), mode, extras);
        }

        @Override
        public void onExpandStatusChanged(int taskId, int state, Bundle extras) {
            onExpandResultListener l = mExpandListener;
            if (l != null) l.onExpandStatusChanged(taskId, state, extras);
        }

        @Override
        public void onCollectionUpdated(int taskId, Collection collection, Bundle extras) {
            onExpandResultListener l = mExpandListener;
            if (l != null) l.onCollectionUpdated(taskId, collection, extras);
        }
    };

    private final IonSearchResultListener.Stub mSearchStub = new IonSearchResultListener.Stub() {
        @Override
        public void onSearchResult(int taskId, List<Collection> collections, int mode, Bundle extras) {
            onSearchResultListener l = mSearchListener;
            if (l != null) l.onSearchResult(taskId, toArrayList(collections), mode, extras);
        }

        @Override
        public void onSearchStatusChanged(int taskId, int state, Bundle extras) {
            onSearchResultListener l = mSearchListener;
            if (l != null) l.onSearchStatusChanged(taskId, state, extras);
        }
    };

    private final IonServiceStateListener.Stub mStateStub = new IonServiceStateListener.Stub() {
        @Override
        public void onFiltered(int shownServices, Bundle extras) {
            onServiceStateListener l = mStateListener;
            if (l != null) l.onFiltered(shownServices, extras);
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            IMediaCollectionManager service = IMediaCollectionManager.Stub.asInterface(binder);
            if (service == null) {
                reportError("no binder from " + name);
                return;
            }
            try {
                service.enableCache(mIdentify, mEnableCache);
                service.setGroupInfoChangeListener(mIdentify, mGroupListener != null ? mGroupStub : null);
                service.setDisplayNameUpdateListener(mIdentify, mNameListener != null ? mNameStub : null);
                service.setExpandResultListener(mIdentify, mExpandListener != null ? mExpandStub : null);
                service.setSearchResultListener(mIdentify, mSearchListener != null ? mSearchStub : null);
                service.setServiceStateListener(mIdentify, mStateListener != null ? mStateStub : null);
            } catch (RemoteException e) {
                LOG.W(TAG, "[onServiceConnected] " + e);
                reportError("service died while connecting");
                return;
            }
            mService = service;
            onMMServiceStatusListener l = mStatusListener;
            if (l != null) l.onServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            onMMServiceStatusListener l = mStatusListener;
            if (l != null) l.onServiceDisconnected();
        }
    };

    public MediaManager(Context context) {
        mContext = context;
        mIdentify = context.getPackageName() + "/MediaManager@" + Integer.toHexString(System.identityHashCode(this));
    }

    /** Binds MMService; the outcome reaches the status listener on the main thread. 0 = bind requested, -1 = refused. */
    public synchronized int connect() {
        if (mBound) {
            return 0;
        }
        Intent intent = new Intent().setComponent(new ComponentName(mContext, SERVICE_CLASS));
        boolean ok;
        try {
            ok = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            ok = false;
        }
        if (!ok) {
            try {
                mContext.unbindService(mConnection);
            } catch (IllegalArgumentException e) {
                // never registered
            }
            reportError("bindService failed: " + intent.getComponent());
            return -1;
        }
        mBound = true;
        return 0;
    }

    /** Drops this instance's registrations and tasks at the service and unbinds it. */
    public synchronized void disConnect() {
        IMediaCollectionManager service = mService;
        mService = null;
        if (service != null) {
            try {
                service.clear(mIdentify);
            } catch (RemoteException e) {
                LOG.W(TAG, "[disConnect] " + e);
            }
        }
        if (mBound) {
            mBound = false;
            mContext.unbindService(mConnection);
        }
    }

    private void reportError(final String reason) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                onMMServiceStatusListener l = mStatusListener;
                if (l != null) l.onServiceConnectionError(reason);
            }
        });
    }

    public boolean isServiceAlive() {
        IMediaCollectionManager s = mService;
        try {
            return s != null && s.isServiceAlive();
        } catch (RemoteException e) {
            return false;
        }
    }

    public void setMMServiceStatusListener(onMMServiceStatusListener listener) {
        mStatusListener = listener;
    }

    public void setGroupInfoChangeListener(onGroupInfoChangeListener listener) {
        mGroupListener = listener;
        IMediaCollectionManager s = mService;
        try {
            if (s != null) s.setGroupInfoChangeListener(mIdentify, listener != null ? mGroupStub : null);
        } catch (RemoteException e) {
            LOG.W(TAG, "[setGroupInfoChangeListener] " + e);
        }
    }

    public void setDisplayNameUpdateListener(onDisplayNameUpdateListener listener) {
        mNameListener = listener;
        IMediaCollectionManager s = mService;
        try {
            if (s != null) s.setDisplayNameUpdateListener(mIdentify, listener != null ? mNameStub : null);
        } catch (RemoteException e) {
            LOG.W(TAG, "[setDisplayNameUpdateListener] " + e);
        }
    }

    public void setExpandResultListener(onExpandResultListener listener) {
        mExpandListener = listener;
        IMediaCollectionManager s = mService;
        try {
            if (s != null) s.setExpandResultListener(mIdentify, listener != null ? mExpandStub : null);
        } catch (RemoteException e) {
            LOG.W(TAG, "[setExpandResultListener] " + e);
        }
    }

    public void setSearchResultListener(onSearchResultListener listener) {
        mSearchListener = listener;
        IMediaCollectionManager s = mService;
        try {
            if (s != null) s.setSearchResultListener(mIdentify, listener != null ? mSearchStub : null);
        } catch (RemoteException e) {
            LOG.W(TAG, "[setSearchResultListener] " + e);
        }
    }

    public void setServiceStateListener(onServiceStateListener listener) {
        mStateListener = listener;
        IMediaCollectionManager s = mService;
        try {
            if (s != null) s.setServiceStateListener(mIdentify, listener != null ? mStateStub : null);
        } catch (RemoteException e) {
            LOG.W(TAG, "[setServiceStateListener] " + e);
        }
    }

    public void enableCache(boolean enable) {
        mEnableCache = enable;
        IMediaCollectionManager s = mService;
        try {
            if (s != null) s.enableCache(mIdentify, enable);
        } catch (RemoteException e) {
            LOG.W(TAG, "[enableCache] " + e);
        }
    }

    /** Calls the listener on each ACTION_GROUP_UPDATE_COMPLETED broadcast of the media manager. */
    public synchronized void registerOnCollectionChangeListener(final onCollectionChangeListener listener) {
        unRegisterOnCollectionChangeListener();
        mChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listener.onCollectionChange();
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_GROUP_UPDATE_COMPLETED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mChangeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mChangeReceiver, filter);
        }
    }

    public synchronized void unRegisterOnCollectionChangeListener() {
        if (mChangeReceiver != null) {
            mContext.unregisterReceiver(mChangeReceiver);
            mChangeReceiver = null;
        }
    }

    private IMediaCollectionManager service() throws RemoteException {
        IMediaCollectionManager s = mService;
        if (s == null) {
            throw new RemoteException("MMService not connected");
        }
        return s;
    }

    public int genTaskId(Bundle extras) {
        try {
            return service().genTaskId(extras);
        } catch (RemoteException e) {
            LOG.W(TAG, "[genTaskId] " + e);
            return -1;
        }
    }

    public int startGrouping(int sourceType, int mediaType, int level, Bundle extras) {
        try {
            return service().startGrouping(mIdentify, sourceType, mediaType, level, extras);
        } catch (RemoteException e) {
            LOG.W(TAG, "[startGrouping] " + e);
            return -1;
        }
    }

    public void stopGrouping() {
        try {
            service().stopGrouping(mIdentify);
        } catch (RemoteException e) {
            LOG.W(TAG, "[stopGrouping] " + e);
        }
    }

    public boolean requestUpdateCollectionName(int sourceType, int level, Bundle extras) {
        try {
            return service().requestUpdateCollectionName(mIdentify, sourceType, level, extras);
        } catch (RemoteException e) {
            LOG.W(TAG, "[requestUpdateCollectionName] " + e);
            return false;
        }
    }

    public int expand(Collection collection, int mediaType, Bundle extras) {
        try {
            return service().expand(mIdentify, collection, mediaType, extras);
        } catch (RemoteException e) {
            LOG.W(TAG, "[expand] " + e);
            return -1;
        }
    }

    public int search(String key, Bundle extras) {
        try {
            return service().search(mIdentify, key, extras);
        } catch (RemoteException e) {
            LOG.W(TAG, "[search] " + e);
            return -1;
        }
    }

    public int showCollections(List<Collection> collections, Bundle extras) {
        try {
            return service().showCollections(collections, extras);
        } catch (RemoteException e) {
            LOG.W(TAG, "[showCollections] " + e);
            return -1;
        }
    }

    public int hideCollections(List<Collection> collections, Bundle extras) {
        try {
            return service().hideCollections(collections, extras);
        } catch (RemoteException e) {
            LOG.W(TAG, "[hideCollections] " + e);
            return -1;
        }
    }

    public int addToCollection(long[] media, Collection target, Bundle extras) {
        try {
            return service().addToCollection(media, target, extras);
        } catch (RemoteException e) {
            LOG.W(TAG, "[addToCollection] " + e);
            return -1;
        }
    }

    public int removeFromCollection(long[] media, Collection target, Bundle extras) {
        try {
            return service().removeFromCollection(media, target, extras);
        } catch (RemoteException e) {
            LOG.W(TAG, "[removeFromCollection] " + e);
            return -1;
        }
    }

    public int addToCollection_Cloud(String[] docIds, Collection target, Bundle extras) {
        try {
            return service().addToCollection_Cloud(docIds, target, extras);
        } catch (RemoteException e) {
            LOG.W(TAG, "[addToCollection_Cloud] " + e);
            return -1;
        }
    }

    public int removeFromCollection_Cloud(String[] docIds, Collection target, Bundle extras) {
        try {
            return service().removeFromCollection_Cloud(docIds, target, extras);
        } catch (RemoteException e) {
            LOG.W(TAG, "[removeFromCollection_Cloud] " + e);
            return -1;
        }
    }

    public void renameCollection(Collection collection, String name, Bundle extras) {
        try {
            service().renameCollection(collection, name, extras);
        } catch (RemoteException e) {
            LOG.W(TAG, "[renameCollection] " + e);
        }
    }

    public Collection createCollection(int sourceType, String collectionType, String name, int level, Bundle extras) {
        try {
            return service().createCollection(sourceType, collectionType, name, level, extras);
        } catch (RemoteException e) {
            LOG.W(TAG, "[createCollection] " + e);
            return null;
        }
    }

    public Collection getCollection(int sourceType, String collectionType, String id, Bundle extras) {
        try {
            return service().getCollection(sourceType, collectionType, id, extras);
        } catch (RemoteException e) {
            LOG.W(TAG, "[getCollection] " + e);
            return null;
        }
    }

    public String[] getVirtualAlbumSortList() {
        try {
            return service().getVirtualAlbumSortList();
        } catch (RemoteException e) {
            LOG.W(TAG, "[getVirtualAlbumSortList] " + e);
            return null;
        }
    }

    public Bundle exportCollectionToBundle(Collection collection, int mediaType, Bundle extras) {
        try {
            return service().exportCollectionToBundle(collection, mediaType, extras);
        } catch (RemoteException e) {
            LOG.W(TAG, "[exportCollectionToBundle] " + e);
            return null;
        }
    }

    public boolean updateCollectionDateTime(Collection collection, int year, int month, int day, Bundle extras) {
        try {
            return service().updateCollectionDateTime(collection, year, month, day, extras);
        } catch (RemoteException e) {
            LOG.W(TAG, "[updateCollectionDateTime] " + e);
            return false;
        }
    }

    public boolean updateMediaObjectDateTime(MediaObject[] mediaObjects, int year, int month, int day, Bundle extras) {
        try {
            return service().updateMediaObjectDateTime(mediaObjects, year, month, day, extras);
        } catch (RemoteException e) {
            LOG.W(TAG, "[updateMediaObjectDateTime] " + e);
            return false;
        }
    }

    public ArrayList<ServiceObject> getDupServices(MediaObject mediaObject, Bundle extras) {
        try {
            return toArrayList(service().getDupServices(mediaObject, extras));
        } catch (RemoteException e) {
            LOG.W(TAG, "[getDupServices] " + e);
            return null;
        }
    }

    public ArrayList<ServiceObject> getServices(int serviceType, Bundle extras) {
        try {
            return toArrayList(service().getServices(serviceType, extras));
        } catch (RemoteException e) {
            LOG.W(TAG, "[getServices] " + e);
            return null;
        }
    }

    public void setServiceFiltered(int shownServices, int hiddenServices, Bundle extras) {
        try {
            service().setServiceFiltered(shownServices, hiddenServices, extras);
        } catch (RemoteException e) {
            LOG.W(TAG, "[setServiceFiltered] " + e);
        }
    }

    public ArrayList<CloudTagCollectionInfo> getMediaTags(MediaObject mediaObject, Bundle extras) {
        try {
            return toArrayList(service().getMediaTags(mediaObject, extras));
        } catch (RemoteException e) {
            LOG.W(TAG, "[getMediaTags] " + e);
            return null;
        }
    }

    public boolean updateTagByCollection(Collection collection, String tagName, Bundle extras) {
        try {
            return service().updateTagByCollection(collection, tagName, extras);
        } catch (RemoteException e) {
            LOG.W(TAG, "[updateTagByCollection] " + e);
            return false;
        }
    }

    public MediaObject getMediaObjectById(long mediaId, Bundle extras) {
        try {
            return service().getMediaObjectById(mediaId, extras);
        } catch (RemoteException e) {
            LOG.W(TAG, "[getMediaObjectById] " + e);
            return null;
        }
    }

    private static <T> ArrayList<T> toArrayList(List<T> list) {
        if (list == null || list instanceof ArrayList) {
            return (ArrayList<T>) list;
        }
        return new ArrayList<T>(list);
    }

    // ---- static helpers: the provider or the platform does the work ----

    /** content://media/... to the same row of the media manager: content://mediamanager/media/... */
    public static Uri convertURI_MPtoMMP(Uri uri) {
        if (uri == null || !"media".equals(uri.getAuthority())) {
            return uri;
        }
        return uri.buildUpon().authority("mediamanager").encodedPath("/media" + uri.getEncodedPath()).build();
    }

    /** content://mediamanager/media/... back to the same row of MediaStore: content://media/... */
    public static Uri convertURI_MMPtoMP(Uri uri) {
        if (uri == null || !"mediamanager".equals(uri.getAuthority())) {
            return uri;
        }
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty() || !"media".equals(segments.get(0))) {
            return uri;
        }
        return uri.buildUpon().authority("media").encodedPath(uri.getEncodedPath().substring("/media".length())).build();
    }

    /** A media-manager row to the MediaStore row of the same id in the images (0), video (1) or files (other) table. */
    public static Uri convertURI_MMPtoMP(Uri uri, int type, Bundle extras) {
        if (uri == null || !"mediamanager".equals(uri.getAuthority())) {
            return uri;
        }
        long id;
        try {
            id = ContentUris.parseId(uri);
        } catch (RuntimeException e) {
            return convertURI_MMPtoMP(uri);
        }
        if (id < 0) {
            return convertURI_MMPtoMP(uri);
        }
        Uri base = type == 0 ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : type == 1 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Files.getContentUri("external");
        return ContentUris.withAppendedId(base, id);
    }

    /** Copies the media manager's data of one source row onto the target rows (provider call MMP_CALL_COMMAND_CLONE_SOURCES). */
    public static boolean cloneSources(Context context, Uri sourceUri, ArrayList<Uri> targetUris, Bundle extras) {
        Bundle in = extras != null ? new Bundle(extras) : new Bundle();
        in.putParcelable("MMP_CALL_COMMAND_CLONE_SOURCES_SOURCE_URI", sourceUri);
        in.putParcelableArrayList("MMP_CALL_COMMAND_CLONE_SOURCES_DESTINATION_URI", targetUris);
        Bundle out = context.getContentResolver().call(MediaManagerStore.Files.EXTERNAL_CONTENT_URI,
                "MMP_CALL_COMMAND_CLONE_SOURCES", null, in);
        return out != null && out.getBoolean("MMP_CALL_COMMAND_GET_CLONE_SOURCES_RESULT", false);
    }

    /** Clones each source onto the target at the same index; true when all succeed. */
    public static boolean cloneSources(Context context, ArrayList<Uri> sourceUris, ArrayList<Uri> targetUris, Bundle extras) {
        boolean all = true;
        for (int i = 0; i < sourceUris.size() && i < targetUris.size(); i++) {
            ArrayList<Uri> target = new ArrayList<Uri>(1);
            target.add(targetUris.get(i));
            all &= cloneSources(context, sourceUris.get(i), target, extras);
        }
        return all;
    }

    /** Moves the provider's rows of a renamed folder to the new path, keeping the given columns; returns the rows renamed. */
    public static int renameFolder(Context context, String oldPath, String newPath, String[] keepColumns) {
        Uri uri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI.buildUpon()
                .appendQueryParameter("RenameHelper", newPath).build();
        return context.getContentResolver().update(uri, new ContentValues(), oldPath, keepColumns);
    }

    /** Hands the files to the platform's media scanner; the media manager syncs from MediaStore. */
    public static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        MediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
    }
}
