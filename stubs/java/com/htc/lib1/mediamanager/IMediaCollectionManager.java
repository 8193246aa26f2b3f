package com.htc.lib1.mediamanager;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import java.util.List;

/** Stand-in for IMediaCollectionManager of the media-manager client library: the binder interface of the media manager service (MMService implements its Stub; MediaManager calls it). */
public interface IMediaCollectionManager extends IInterface {
    int showCollections(List<Collection> collectionList, Bundle extras) throws RemoteException;
    int hideCollections(List<Collection> collectionList, Bundle extras) throws RemoteException;
    int addToCollection(long[] media, Collection target, Bundle extra) throws RemoteException;
    Collection createCollection(int sourceType, String collectionType, String name, int level, Bundle extra) throws RemoteException;
    int deleteCollection(Collection target, long[] media, Bundle extra) throws RemoteException;
    Collection getCollection(int sourceType, String collectionType, String id, Bundle extra) throws RemoteException;
    boolean requestUpdateCollectionName(String identify, int sourceType, int level, Bundle extras) throws RemoteException;
    String[] queryCollectionID(int sourceType, int level, long[] mediaIds, Bundle extras) throws RemoteException;
    boolean isServiceAlive() throws RemoteException;
    Bundle getWhereParameters(Collection c, int mediaType, Bundle extras) throws RemoteException;
    Bundle exportCollectionToBundle(Collection c, int mediaType, Bundle extra) throws RemoteException;
    void enableCache(String identify, boolean isEnable) throws RemoteException;
    void renameCollection(Collection collection, String name, Bundle extras) throws RemoteException;
    int getGroupingStatus(String identify) throws RemoteException;
    int startGrouping(String identify, int sourceType, int mediaType, int level, Bundle extras) throws RemoteException;
    void stopGrouping(String identify) throws RemoteException;
    void clear(String identify) throws RemoteException;
    int genTaskId(Bundle extras) throws RemoteException;
    void setDisplayNameUpdateListener(String identify, IonDisplayNameUpdateListener listener) throws RemoteException;
    void setGroupInfoChangeListener(String identify, IonGroupInfoChangeListener listener) throws RemoteException;
    MediaObject getMediaObjectById(long mediaId, Bundle extras) throws RemoteException;
    void setExpandResultListener(String identify, IonExpandResultListener listener) throws RemoteException;
    int expand(String identify, Collection collection, int mediaType, Bundle extras) throws RemoteException;
    void cancelExpand(String identify, Bundle extras) throws RemoteException;
    boolean setHome(double latitude, double longitude) throws RemoteException;
    void resetHome() throws RemoteException;
    double getHomeLatitude() throws RemoteException;
    double getHomeLongitude() throws RemoteException;
    String getAlbumHideSQLWhereString(Bundle extras) throws RemoteException;
    int search(String identify, String key, Bundle extra) throws RemoteException;
    void cancelSearch(String identify, int key, Bundle extra) throws RemoteException;
    void setSearchResultListener(String identify, IonSearchResultListener listener) throws RemoteException;
    int getSupportedServiceTypes() throws RemoteException;
    List<ServiceObject> getServices(int serviceType, Bundle extras) throws RemoteException;
    void setServiceFiltered(int beShownServices, int beHidedServices, Bundle extras) throws RemoteException;
    void setServiceStateListener(String identify, IonServiceStateListener listener) throws RemoteException;
    boolean updateCollectionDateTime(Collection collection, int year, int month, int day, Bundle extras) throws RemoteException;
    boolean updateMediaObjectDateTime(MediaObject[] moArray, int year, int month, int day, Bundle extras) throws RemoteException;
    int removeFromCollection(long[] media, Collection target, Bundle extra) throws RemoteException;
    int addToCollection_Cloud(String[] docIdArray, Collection target, Bundle extra) throws RemoteException;
    int removeFromCollection_Cloud(String[] docIdArray, Collection target, Bundle extra) throws RemoteException;
    String[] getVirtualAlbumSortList() throws RemoteException;
    List<ServiceObject> getDupServices(MediaObject mediaObject, Bundle extras) throws RemoteException;
    void connectPhotoPlatform(String identify) throws RemoteException;
    void disConnectPhotoPlatform(String identify) throws RemoteException;
    boolean isPPServiceConnected() throws RemoteException;
    List<CloudTagCollectionInfo> getMediaTags(MediaObject mo, Bundle extras) throws RemoteException;
    boolean updateTagByCollection(Collection c, String tagName, Bundle extras) throws RemoteException;
    boolean updateTagByMediaObjects(MediaObject[] list, String srcName, String tagName, Bundle extras) throws RemoteException;
    List<MediaObject> getMediaObjectsByDocIds(String[] docs) throws RemoteException;
    void grantPermissions(String[] permissions) throws RemoteException;
    void setGrantPermissionListener(String identify, IonGrantPermissionListener listener) throws RemoteException;
    void shouldShowRequestPermissionRationale() throws RemoteException;
    void setShouldShowRationaleListener(String identify, IonShouldShowRationaleListener listener) throws RemoteException;
    void grantPermissionsEx(String[] permissions, Bundle extras) throws RemoteException;

    abstract class Stub extends Binder implements IMediaCollectionManager {
        private static final String DESCRIPTOR = "com.htc.lib1.mediamanager.IMediaCollectionManager";
        static final int TRANSACTION_showCollections = FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_hideCollections = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_addToCollection = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_createCollection = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_deleteCollection = FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getCollection = FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_requestUpdateCollectionName = FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_queryCollectionID = FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_isServiceAlive = FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getWhereParameters = FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_exportCollectionToBundle = FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_enableCache = FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_renameCollection = FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_getGroupingStatus = FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_startGrouping = FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_stopGrouping = FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_clear = FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_genTaskId = FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_setDisplayNameUpdateListener = FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_setGroupInfoChangeListener = FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_getMediaObjectById = FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_setExpandResultListener = FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_expand = FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_cancelExpand = FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_setHome = FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_resetHome = FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_getHomeLatitude = FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_getHomeLongitude = FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_getAlbumHideSQLWhereString = FIRST_CALL_TRANSACTION + 28;
        static final int TRANSACTION_search = FIRST_CALL_TRANSACTION + 29;
        static final int TRANSACTION_cancelSearch = FIRST_CALL_TRANSACTION + 30;
        static final int TRANSACTION_setSearchResultListener = FIRST_CALL_TRANSACTION + 31;
        static final int TRANSACTION_getSupportedServiceTypes = FIRST_CALL_TRANSACTION + 32;
        static final int TRANSACTION_getServices = FIRST_CALL_TRANSACTION + 33;
        static final int TRANSACTION_setServiceFiltered = FIRST_CALL_TRANSACTION + 34;
        static final int TRANSACTION_setServiceStateListener = FIRST_CALL_TRANSACTION + 35;
        static final int TRANSACTION_updateCollectionDateTime = FIRST_CALL_TRANSACTION + 36;
        static final int TRANSACTION_updateMediaObjectDateTime = FIRST_CALL_TRANSACTION + 37;
        static final int TRANSACTION_removeFromCollection = FIRST_CALL_TRANSACTION + 38;
        static final int TRANSACTION_addToCollection_Cloud = FIRST_CALL_TRANSACTION + 39;
        static final int TRANSACTION_removeFromCollection_Cloud = FIRST_CALL_TRANSACTION + 40;
        static final int TRANSACTION_getVirtualAlbumSortList = FIRST_CALL_TRANSACTION + 41;
        static final int TRANSACTION_getDupServices = FIRST_CALL_TRANSACTION + 42;
        static final int TRANSACTION_connectPhotoPlatform = FIRST_CALL_TRANSACTION + 43;
        static final int TRANSACTION_disConnectPhotoPlatform = FIRST_CALL_TRANSACTION + 44;
        static final int TRANSACTION_isPPServiceConnected = FIRST_CALL_TRANSACTION + 45;
        static final int TRANSACTION_getMediaTags = FIRST_CALL_TRANSACTION + 46;
        static final int TRANSACTION_updateTagByCollection = FIRST_CALL_TRANSACTION + 47;
        static final int TRANSACTION_updateTagByMediaObjects = FIRST_CALL_TRANSACTION + 48;
        static final int TRANSACTION_getMediaObjectsByDocIds = FIRST_CALL_TRANSACTION + 49;
        static final int TRANSACTION_grantPermissions = FIRST_CALL_TRANSACTION + 50;
        static final int TRANSACTION_setGrantPermissionListener = FIRST_CALL_TRANSACTION + 51;
        static final int TRANSACTION_shouldShowRequestPermissionRationale = FIRST_CALL_TRANSACTION + 52;
        static final int TRANSACTION_setShouldShowRationaleListener = FIRST_CALL_TRANSACTION + 53;
        static final int TRANSACTION_grantPermissionsEx = FIRST_CALL_TRANSACTION + 54;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMediaCollectionManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IMediaCollectionManager) {
                return (IMediaCollectionManager) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel _p, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_showCollections: {
                    _p.enforceInterface(DESCRIPTOR);
                    List<Collection> _a0 = _p.createTypedArrayList(Collection.CREATOR);
                    Bundle _a1 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    int _r = this.showCollections(_a0, _a1);
                    reply.writeNoException();
                    reply.writeInt(_r);
                    return true;
                }
                case TRANSACTION_hideCollections: {
                    _p.enforceInterface(DESCRIPTOR);
                    List<Collection> _a0 = _p.createTypedArrayList(Collection.CREATOR);
                    Bundle _a1 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    int _r = this.hideCollections(_a0, _a1);
                    reply.writeNoException();
                    reply.writeInt(_r);
                    return true;
                }
                case TRANSACTION_addToCollection: {
                    _p.enforceInterface(DESCRIPTOR);
                    long[] _a0 = _p.createLongArray();
                    Collection _a1 = (_p.readInt() != 0) ? Collection.CREATOR.createFromParcel(_p) : null;
                    Bundle _a2 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    int _r = this.addToCollection(_a0, _a1, _a2);
                    reply.writeNoException();
                    reply.writeInt(_r);
                    return true;
                }
                case TRANSACTION_createCollection: {
                    _p.enforceInterface(DESCRIPTOR);
                    int _a0 = _p.readInt();
                    String _a1 = _p.readString();
                    String _a2 = _p.readString();
                    int _a3 = _p.readInt();
                    Bundle _a4 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    Collection _r = this.createCollection(_a0, _a1, _a2, _a3, _a4);
                    reply.writeNoException();
                    if (_r != null) { reply.writeInt(1); _r.writeToParcel(reply, 0); } else { reply.writeInt(0); }
                    return true;
                }
                case TRANSACTION_deleteCollection: {
                    _p.enforceInterface(DESCRIPTOR);
                    Collection _a0 = (_p.readInt() != 0) ? Collection.CREATOR.createFromParcel(_p) : null;
                    long[] _a1 = _p.createLongArray();
                    Bundle _a2 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    int _r = this.deleteCollection(_a0, _a1, _a2);
                    reply.writeNoException();
                    reply.writeInt(_r);
                    return true;
                }
                case TRANSACTION_getCollection: {
                    _p.enforceInterface(DESCRIPTOR);
                    int _a0 = _p.readInt();
                    String _a1 = _p.readString();
                    String _a2 = _p.readString();
                    Bundle _a3 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    Collection _r = this.getCollection(_a0, _a1, _a2, _a3);
                    reply.writeNoException();
                    if (_r != null) { reply.writeInt(1); _r.writeToParcel(reply, 0); } else { reply.writeInt(0); }
                    return true;
                }
                case TRANSACTION_requestUpdateCollectionName: {
                    _p.enforceInterface(DESCRIPTOR);
                    String _a0 = _p.readString();
                    int _a1 = _p.readInt();
                    int _a2 = _p.readInt();
                    Bundle _a3 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    boolean _r = this.requestUpdateCollectionName(_a0, _a1, _a2, _a3);
                    reply.writeNoException();
                    reply.writeInt(_r ? 1 : 0);
                    return true;
                }
                case TRANSACTION_queryCollectionID: {
                    _p.enforceInterface(DESCRIPTOR);
                    int _a0 = _p.readInt();
                    int _a1 = _p.readInt();
                    long[] _a2 = _p.createLongArray();
                    Bundle _a3 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    String[] _r = this.queryCollectionID(_a0, _a1, _a2, _a3);
                    reply.writeNoException();
                    reply.writeStringArray(_r);
                    return true;
                }
                case TRANSACTION_isServiceAlive: {
                    _p.enforceInterface(DESCRIPTOR);
                    boolean _r = this.isServiceAlive();
                    reply.writeNoException();
                    reply.writeInt(_r ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getWhereParameters: {
                    _p.enforceInterface(DESCRIPTOR);
                    Collection _a0 = (_p.readInt() != 0) ? Collection.CREATOR.createFromParcel(_p) : null;
                    int _a1 = _p.readInt();
                    Bundle _a2 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    Bundle _r = this.getWhereParameters(_a0, _a1, _a2);
                    reply.writeNoException();
                    if (_r != null) { reply.writeInt(1); _r.writeToParcel(reply, 0); } else { reply.writeInt(0); }
                    return true;
                }
                case TRANSACTION_exportCollectionToBundle: {
                    _p.enforceInterface(DESCRIPTOR);
                    Collection _a0 = (_p.readInt() != 0) ? Collection.CREATOR.createFromParcel(_p) : null;
                    int _a1 = _p.readInt();
                    Bundle _a2 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    Bundle _r = this.exportCollectionToBundle(_a0, _a1, _a2);
                    reply.writeNoException();
                    if (_r != null) { reply.writeInt(1); _r.writeToParcel(reply, 0); } else { reply.writeInt(0); }
                    return true;
                }
                case TRANSACTION_enableCache: {
                    _p.enforceInterface(DESCRIPTOR);
                    String _a0 = _p.readString();
                    boolean _a1 = _p.readInt() != 0;
                    this.enableCache(_a0, _a1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_renameCollection: {
                    _p.enforceInterface(DESCRIPTOR);
                    Collection _a0 = (_p.readInt() != 0) ? Collection.CREATOR.createFromParcel(_p) : null;
                    String _a1 = _p.readString();
                    Bundle _a2 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    this.renameCollection(_a0, _a1, _a2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getGroupingStatus: {
                    _p.enforceInterface(DESCRIPTOR);
                    String _a0 = _p.readString();
                    int _r = this.getGroupingStatus(_a0);
                    reply.writeNoException();
                    reply.writeInt(_r);
                    return true;
                }
                case TRANSACTION_startGrouping: {
                    _p.enforceInterface(DESCRIPTOR);
                    String _a0 = _p.readString();
                    int _a1 = _p.readInt();
                    int _a2 = _p.readInt();
                    int _a3 = _p.readInt();
                    Bundle _a4 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    int _r = this.startGrouping(_a0, _a1, _a2, _a3, _a4);
                    reply.writeNoException();
                    reply.writeInt(_r);
                    return true;
                }
                case TRANSACTION_stopGrouping: {
                    _p.enforceInterface(DESCRIPTOR);
                    String _a0 = _p.readString();
                    this.stopGrouping(_a0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_clear: {
                    _p.enforceInterface(DESCRIPTOR);
                    String _a0 = _p.readString();
                    this.clear(_a0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_genTaskId: {
                    _p.enforceInterface(DESCRIPTOR);
                    Bundle _a0 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    int _r = this.genTaskId(_a0);
                    reply.writeNoException();
                    reply.writeInt(_r);
                    return true;
                }
                case TRANSACTION_setDisplayNameUpdateListener: {
                    _p.enforceInterface(DESCRIPTOR);
                    String _a0 = _p.readString();
                    IonDisplayNameUpdateListener _a1 = IonDisplayNameUpdateListener.Stub.asInterface(_p.readStrongBinder());
                    this.setDisplayNameUpdateListener(_a0, _a1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setGroupInfoChangeListener: {
                    _p.enforceInterface(DESCRIPTOR);
                    String _a0 = _p.readString();
                    IonGroupInfoChangeListener _a1 = IonGroupInfoChangeListener.Stub.asInterface(_p.readStrongBinder());
                    this.setGroupInfoChangeListener(_a0, _a1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getMediaObjectById: {
                    _p.enforceInterface(DESCRIPTOR);
                    long _a0 = _p.readLong();
                    Bundle _a1 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    MediaObject _r = this.getMediaObjectById(_a0, _a1);
                    reply.writeNoException();
                    if (_r != null) { reply.writeInt(1); _r.writeToParcel(reply, 0); } else { reply.writeInt(0); }
                    return true;
                }
                case TRANSACTION_setExpandResultListener: {
                    _p.enforceInterface(DESCRIPTOR);
                    String _a0 = _p.readString();
                    IonExpandResultListener _a1 = IonExpandResultListener.Stub.asInterface(_p.readStrongBinder());
                    this.setExpandResultListener(_a0, _a1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_expand: {
                    _p.enforceInterface(DESCRIPTOR);
                    String _a0 = _p.readString();
                    Collection _a1 = (_p.readInt() != 0) ? Collection.CREATOR.createFromParcel(_p) : null;
                    int _a2 = _p.readInt();
                    Bundle _a3 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    int _r = this.expand(_a0, _a1, _a2, _a3);
                    reply.writeNoException();
                    reply.writeInt(_r);
                    return true;
                }
                case TRANSACTION_cancelExpand: {
                    _p.enforceInterface(DESCRIPTOR);
                    String _a0 = _p.readString();
                    Bundle _a1 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    this.cancelExpand(_a0, _a1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setHome: {
                    _p.enforceInterface(DESCRIPTOR);
                    double _a0 = _p.readDouble();
                    double _a1 = _p.readDouble();
                    boolean _r = this.setHome(_a0, _a1);
                    reply.writeNoException();
                    reply.writeInt(_r ? 1 : 0);
                    return true;
                }
                case TRANSACTION_resetHome: {
                    _p.enforceInterface(DESCRIPTOR);
                    this.resetHome();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getHomeLatitude: {
                    _p.enforceInterface(DESCRIPTOR);
                    double _r = this.getHomeLatitude();
                    reply.writeNoException();
                    reply.writeDouble(_r);
                    return true;
                }
                case TRANSACTION_getHomeLongitude: {
                    _p.enforceInterface(DESCRIPTOR);
                    double _r = this.getHomeLongitude();
                    reply.writeNoException();
                    reply.writeDouble(_r);
                    return true;
                }
                case TRANSACTION_getAlbumHideSQLWhereString: {
                    _p.enforceInterface(DESCRIPTOR);
                    Bundle _a0 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    String _r = this.getAlbumHideSQLWhereString(_a0);
                    reply.writeNoException();
                    reply.writeString(_r);
                    return true;
                }
                case TRANSACTION_search: {
                    _p.enforceInterface(DESCRIPTOR);
                    String _a0 = _p.readString();
                    String _a1 = _p.readString();
                    Bundle _a2 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    int _r = this.search(_a0, _a1, _a2);
                    reply.writeNoException();
                    reply.writeInt(_r);
                    return true;
                }
                case TRANSACTION_cancelSearch: {
                    _p.enforceInterface(DESCRIPTOR);
                    String _a0 = _p.readString();
                    int _a1 = _p.readInt();
                    Bundle _a2 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    this.cancelSearch(_a0, _a1, _a2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setSearchResultListener: {
                    _p.enforceInterface(DESCRIPTOR);
                    String _a0 = _p.readString();
                    IonSearchResultListener _a1 = IonSearchResultListener.Stub.asInterface(_p.readStrongBinder());
                    this.setSearchResultListener(_a0, _a1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getSupportedServiceTypes: {
                    _p.enforceInterface(DESCRIPTOR);
                    int _r = this.getSupportedServiceTypes();
                    reply.writeNoException();
                    reply.writeInt(_r);
                    return true;
                }
                case TRANSACTION_getServices: {
                    _p.enforceInterface(DESCRIPTOR);
                    int _a0 = _p.readInt();
                    Bundle _a1 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    List<ServiceObject> _r = this.getServices(_a0, _a1);
                    reply.writeNoException();
                    reply.writeTypedList(_r);
                    return true;
                }
                case TRANSACTION_setServiceFiltered: {
                    _p.enforceInterface(DESCRIPTOR);
                    int _a0 = _p.readInt();
                    int _a1 = _p.readInt();
                    Bundle _a2 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    this.setServiceFiltered(_a0, _a1, _a2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setServiceStateListener: {
                    _p.enforceInterface(DESCRIPTOR);
                    String _a0 = _p.readString();
                    IonServiceStateListener _a1 = IonServiceStateListener.Stub.asInterface(_p.readStrongBinder());
                    this.setServiceStateListener(_a0, _a1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_updateCollectionDateTime: {
                    _p.enforceInterface(DESCRIPTOR);
                    Collection _a0 = (_p.readInt() != 0) ? Collection.CREATOR.createFromParcel(_p) : null;
                    int _a1 = _p.readInt();
                    int _a2 = _p.readInt();
                    int _a3 = _p.readInt();
                    Bundle _a4 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    boolean _r = this.updateCollectionDateTime(_a0, _a1, _a2, _a3, _a4);
                    reply.writeNoException();
                    reply.writeInt(_r ? 1 : 0);
                    return true;
                }
                case TRANSACTION_updateMediaObjectDateTime: {
                    _p.enforceInterface(DESCRIPTOR);
                    MediaObject[] _a0 = _p.createTypedArray(MediaObject.CREATOR);
                    int _a1 = _p.readInt();
                    int _a2 = _p.readInt();
                    int _a3 = _p.readInt();
                    Bundle _a4 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    boolean _r = this.updateMediaObjectDateTime(_a0, _a1, _a2, _a3, _a4);
                    reply.writeNoException();
                    reply.writeInt(_r ? 1 : 0);
                    return true;
                }
                case TRANSACTION_removeFromCollection: {
                    _p.enforceInterface(DESCRIPTOR);
                    long[] _a0 = _p.createLongArray();
                    Collection _a1 = (_p.readInt() != 0) ? Collection.CREATOR.createFromParcel(_p) : null;
                    Bundle _a2 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    int _r = this.removeFromCollection(_a0, _a1, _a2);
                    reply.writeNoException();
                    reply.writeInt(_r);
                    return true;
                }
                case TRANSACTION_addToCollection_Cloud: {
                    _p.enforceInterface(DESCRIPTOR);
                    String[] _a0 = _p.createStringArray();
                    Collection _a1 = (_p.readInt() != 0) ? Collection.CREATOR.createFromParcel(_p) : null;
                    Bundle _a2 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    int _r = this.addToCollection_Cloud(_a0, _a1, _a2);
                    reply.writeNoException();
                    reply.writeInt(_r);
                    return true;
                }
                case TRANSACTION_removeFromCollection_Cloud: {
                    _p.enforceInterface(DESCRIPTOR);
                    String[] _a0 = _p.createStringArray();
                    Collection _a1 = (_p.readInt() != 0) ? Collection.CREATOR.createFromParcel(_p) : null;
                    Bundle _a2 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    int _r = this.removeFromCollection_Cloud(_a0, _a1, _a2);
                    reply.writeNoException();
                    reply.writeInt(_r);
                    return true;
                }
                case TRANSACTION_getVirtualAlbumSortList: {
                    _p.enforceInterface(DESCRIPTOR);
                    String[] _r = this.getVirtualAlbumSortList();
                    reply.writeNoException();
                    reply.writeStringArray(_r);
                    return true;
                }
                case TRANSACTION_getDupServices: {
                    _p.enforceInterface(DESCRIPTOR);
                    MediaObject _a0 = (_p.readInt() != 0) ? MediaObject.CREATOR.createFromParcel(_p) : null;
                    Bundle _a1 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    List<ServiceObject> _r = this.getDupServices(_a0, _a1);
                    reply.writeNoException();
                    reply.writeTypedList(_r);
                    return true;
                }
                case TRANSACTION_connectPhotoPlatform: {
                    _p.enforceInterface(DESCRIPTOR);
                    String _a0 = _p.readString();
                    this.connectPhotoPlatform(_a0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_disConnectPhotoPlatform: {
                    _p.enforceInterface(DESCRIPTOR);
                    String _a0 = _p.readString();
                    this.disConnectPhotoPlatform(_a0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isPPServiceConnected: {
                    _p.enforceInterface(DESCRIPTOR);
                    boolean _r = this.isPPServiceConnected();
                    reply.writeNoException();
                    reply.writeInt(_r ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getMediaTags: {
                    _p.enforceInterface(DESCRIPTOR);
                    MediaObject _a0 = (_p.readInt() != 0) ? MediaObject.CREATOR.createFromParcel(_p) : null;
                    Bundle _a1 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    List<CloudTagCollectionInfo> _r = this.getMediaTags(_a0, _a1);
                    reply.writeNoException();
                    reply.writeTypedList(_r);
                    return true;
                }
                case TRANSACTION_updateTagByCollection: {
                    _p.enforceInterface(DESCRIPTOR);
                    Collection _a0 = (_p.readInt() != 0) ? Collection.CREATOR.createFromParcel(_p) : null;
                    String _a1 = _p.readString();
                    Bundle _a2 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    boolean _r = this.updateTagByCollection(_a0, _a1, _a2);
                    reply.writeNoException();
                    reply.writeInt(_r ? 1 : 0);
                    return true;
                }
                case TRANSACTION_updateTagByMediaObjects: {
                    _p.enforceInterface(DESCRIPTOR);
                    MediaObject[] _a0 = _p.createTypedArray(MediaObject.CREATOR);
                    String _a1 = _p.readString();
                    String _a2 = _p.readString();
                    Bundle _a3 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    boolean _r = this.updateTagByMediaObjects(_a0, _a1, _a2, _a3);
                    reply.writeNoException();
                    reply.writeInt(_r ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getMediaObjectsByDocIds: {
                    _p.enforceInterface(DESCRIPTOR);
                    String[] _a0 = _p.createStringArray();
                    List<MediaObject> _r = this.getMediaObjectsByDocIds(_a0);
                    reply.writeNoException();
                    reply.writeTypedList(_r);
                    return true;
                }
                case TRANSACTION_grantPermissions: {
                    _p.enforceInterface(DESCRIPTOR);
                    String[] _a0 = _p.createStringArray();
                    this.grantPermissions(_a0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setGrantPermissionListener: {
                    _p.enforceInterface(DESCRIPTOR);
                    String _a0 = _p.readString();
                    IonGrantPermissionListener _a1 = IonGrantPermissionListener.Stub.asInterface(_p.readStrongBinder());
                    this.setGrantPermissionListener(_a0, _a1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_shouldShowRequestPermissionRationale: {
                    _p.enforceInterface(DESCRIPTOR);
                    this.shouldShowRequestPermissionRationale();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setShouldShowRationaleListener: {
                    _p.enforceInterface(DESCRIPTOR);
                    String _a0 = _p.readString();
                    IonShouldShowRationaleListener _a1 = IonShouldShowRationaleListener.Stub.asInterface(_p.readStrongBinder());
                    this.setShouldShowRationaleListener(_a0, _a1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_grantPermissionsEx: {
                    _p.enforceInterface(DESCRIPTOR);
                    String[] _a0 = _p.createStringArray();
                    Bundle _a1 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    this.grantPermissionsEx(_a0, _a1);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, _p, reply, flags);
        }

        private static class Proxy implements IMediaCollectionManager {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int showCollections(List<Collection> collectionList, Bundle extras) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeTypedList(collectionList);
                    if (extras != null) { _p.writeInt(1); extras.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_showCollections, _p, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public int hideCollections(List<Collection> collectionList, Bundle extras) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeTypedList(collectionList);
                    if (extras != null) { _p.writeInt(1); extras.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_hideCollections, _p, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public int addToCollection(long[] media, Collection target, Bundle extra) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeLongArray(media);
                    if (target != null) { _p.writeInt(1); target.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    if (extra != null) { _p.writeInt(1); extra.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_addToCollection, _p, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public Collection createCollection(int sourceType, String collectionType, String name, int level, Bundle extra) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeInt(sourceType);
                    _p.writeString(collectionType);
                    _p.writeString(name);
                    _p.writeInt(level);
                    if (extra != null) { _p.writeInt(1); extra.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_createCollection, _p, reply, 0);
                    reply.readException();
                    return (reply.readInt() != 0) ? Collection.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public int deleteCollection(Collection target, long[] media, Bundle extra) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    if (target != null) { _p.writeInt(1); target.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    _p.writeLongArray(media);
                    if (extra != null) { _p.writeInt(1); extra.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_deleteCollection, _p, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public Collection getCollection(int sourceType, String collectionType, String id, Bundle extra) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeInt(sourceType);
                    _p.writeString(collectionType);
                    _p.writeString(id);
                    if (extra != null) { _p.writeInt(1); extra.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_getCollection, _p, reply, 0);
                    reply.readException();
                    return (reply.readInt() != 0) ? Collection.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public boolean requestUpdateCollectionName(String identify, int sourceType, int level, Bundle extras) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeString(identify);
                    _p.writeInt(sourceType);
                    _p.writeInt(level);
                    if (extras != null) { _p.writeInt(1); extras.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_requestUpdateCollectionName, _p, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public String[] queryCollectionID(int sourceType, int level, long[] mediaIds, Bundle extras) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeInt(sourceType);
                    _p.writeInt(level);
                    _p.writeLongArray(mediaIds);
                    if (extras != null) { _p.writeInt(1); extras.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_queryCollectionID, _p, reply, 0);
                    reply.readException();
                    return reply.createStringArray();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public boolean isServiceAlive() throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isServiceAlive, _p, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public Bundle getWhereParameters(Collection c, int mediaType, Bundle extras) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    if (c != null) { _p.writeInt(1); c.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    _p.writeInt(mediaType);
                    if (extras != null) { _p.writeInt(1); extras.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_getWhereParameters, _p, reply, 0);
                    reply.readException();
                    return (reply.readInt() != 0) ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public Bundle exportCollectionToBundle(Collection c, int mediaType, Bundle extra) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    if (c != null) { _p.writeInt(1); c.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    _p.writeInt(mediaType);
                    if (extra != null) { _p.writeInt(1); extra.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_exportCollectionToBundle, _p, reply, 0);
                    reply.readException();
                    return (reply.readInt() != 0) ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public void enableCache(String identify, boolean isEnable) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeString(identify);
                    _p.writeInt(isEnable ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_enableCache, _p, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public void renameCollection(Collection collection, String name, Bundle extras) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    if (collection != null) { _p.writeInt(1); collection.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    _p.writeString(name);
                    if (extras != null) { _p.writeInt(1); extras.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_renameCollection, _p, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public int getGroupingStatus(String identify) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeString(identify);
                    mRemote.transact(Stub.TRANSACTION_getGroupingStatus, _p, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public int startGrouping(String identify, int sourceType, int mediaType, int level, Bundle extras) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeString(identify);
                    _p.writeInt(sourceType);
                    _p.writeInt(mediaType);
                    _p.writeInt(level);
                    if (extras != null) { _p.writeInt(1); extras.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_startGrouping, _p, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public void stopGrouping(String identify) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeString(identify);
                    mRemote.transact(Stub.TRANSACTION_stopGrouping, _p, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public void clear(String identify) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeString(identify);
                    mRemote.transact(Stub.TRANSACTION_clear, _p, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public int genTaskId(Bundle extras) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    if (extras != null) { _p.writeInt(1); extras.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_genTaskId, _p, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public void setDisplayNameUpdateListener(String identify, IonDisplayNameUpdateListener listener) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeString(identify);
                    _p.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_setDisplayNameUpdateListener, _p, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public void setGroupInfoChangeListener(String identify, IonGroupInfoChangeListener listener) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeString(identify);
                    _p.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_setGroupInfoChangeListener, _p, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public MediaObject getMediaObjectById(long mediaId, Bundle extras) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeLong(mediaId);
                    if (extras != null) { _p.writeInt(1); extras.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_getMediaObjectById, _p, reply, 0);
                    reply.readException();
                    return (reply.readInt() != 0) ? MediaObject.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public void setExpandResultListener(String identify, IonExpandResultListener listener) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeString(identify);
                    _p.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_setExpandResultListener, _p, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public int expand(String identify, Collection collection, int mediaType, Bundle extras) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeString(identify);
                    if (collection != null) { _p.writeInt(1); collection.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    _p.writeInt(mediaType);
                    if (extras != null) { _p.writeInt(1); extras.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_expand, _p, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public void cancelExpand(String identify, Bundle extras) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeString(identify);
                    if (extras != null) { _p.writeInt(1); extras.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_cancelExpand, _p, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public boolean setHome(double latitude, double longitude) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeDouble(latitude);
                    _p.writeDouble(longitude);
                    mRemote.transact(Stub.TRANSACTION_setHome, _p, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public void resetHome() throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_resetHome, _p, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public double getHomeLatitude() throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getHomeLatitude, _p, reply, 0);
                    reply.readException();
                    return reply.readDouble();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public double getHomeLongitude() throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getHomeLongitude, _p, reply, 0);
                    reply.readException();
                    return reply.readDouble();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public String getAlbumHideSQLWhereString(Bundle extras) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    if (extras != null) { _p.writeInt(1); extras.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_getAlbumHideSQLWhereString, _p, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public int search(String identify, String key, Bundle extra) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeString(identify);
                    _p.writeString(key);
                    if (extra != null) { _p.writeInt(1); extra.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_search, _p, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public void cancelSearch(String identify, int key, Bundle extra) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeString(identify);
                    _p.writeInt(key);
                    if (extra != null) { _p.writeInt(1); extra.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_cancelSearch, _p, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public void setSearchResultListener(String identify, IonSearchResultListener listener) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeString(identify);
                    _p.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_setSearchResultListener, _p, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public int getSupportedServiceTypes() throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getSupportedServiceTypes, _p, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public List<ServiceObject> getServices(int serviceType, Bundle extras) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeInt(serviceType);
                    if (extras != null) { _p.writeInt(1); extras.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_getServices, _p, reply, 0);
                    reply.readException();
                    return reply.createTypedArrayList(ServiceObject.CREATOR);
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public void setServiceFiltered(int beShownServices, int beHidedServices, Bundle extras) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeInt(beShownServices);
                    _p.writeInt(beHidedServices);
                    if (extras != null) { _p.writeInt(1); extras.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_setServiceFiltered, _p, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public void setServiceStateListener(String identify, IonServiceStateListener listener) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeString(identify);
                    _p.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_setServiceStateListener, _p, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public boolean updateCollectionDateTime(Collection collection, int year, int month, int day, Bundle extras) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    if (collection != null) { _p.writeInt(1); collection.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    _p.writeInt(year);
                    _p.writeInt(month);
                    _p.writeInt(day);
                    if (extras != null) { _p.writeInt(1); extras.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_updateCollectionDateTime, _p, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public boolean updateMediaObjectDateTime(MediaObject[] moArray, int year, int month, int day, Bundle extras) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeTypedArray(moArray, 0);
                    _p.writeInt(year);
                    _p.writeInt(month);
                    _p.writeInt(day);
                    if (extras != null) { _p.writeInt(1); extras.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_updateMediaObjectDateTime, _p, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public int removeFromCollection(long[] media, Collection target, Bundle extra) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeLongArray(media);
                    if (target != null) { _p.writeInt(1); target.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    if (extra != null) { _p.writeInt(1); extra.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_removeFromCollection, _p, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public int addToCollection_Cloud(String[] docIdArray, Collection target, Bundle extra) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeStringArray(docIdArray);
                    if (target != null) { _p.writeInt(1); target.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    if (extra != null) { _p.writeInt(1); extra.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_addToCollection_Cloud, _p, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public int removeFromCollection_Cloud(String[] docIdArray, Collection target, Bundle extra) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeStringArray(docIdArray);
                    if (target != null) { _p.writeInt(1); target.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    if (extra != null) { _p.writeInt(1); extra.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_removeFromCollection_Cloud, _p, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public String[] getVirtualAlbumSortList() throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getVirtualAlbumSortList, _p, reply, 0);
                    reply.readException();
                    return reply.createStringArray();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public List<ServiceObject> getDupServices(MediaObject mediaObject, Bundle extras) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    if (mediaObject != null) { _p.writeInt(1); mediaObject.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    if (extras != null) { _p.writeInt(1); extras.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_getDupServices, _p, reply, 0);
                    reply.readException();
                    return reply.createTypedArrayList(ServiceObject.CREATOR);
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public void connectPhotoPlatform(String identify) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeString(identify);
                    mRemote.transact(Stub.TRANSACTION_connectPhotoPlatform, _p, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public void disConnectPhotoPlatform(String identify) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeString(identify);
                    mRemote.transact(Stub.TRANSACTION_disConnectPhotoPlatform, _p, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public boolean isPPServiceConnected() throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isPPServiceConnected, _p, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public List<CloudTagCollectionInfo> getMediaTags(MediaObject mo, Bundle extras) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    if (mo != null) { _p.writeInt(1); mo.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    if (extras != null) { _p.writeInt(1); extras.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_getMediaTags, _p, reply, 0);
                    reply.readException();
                    return reply.createTypedArrayList(CloudTagCollectionInfo.CREATOR);
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public boolean updateTagByCollection(Collection c, String tagName, Bundle extras) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    if (c != null) { _p.writeInt(1); c.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    _p.writeString(tagName);
                    if (extras != null) { _p.writeInt(1); extras.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_updateTagByCollection, _p, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public boolean updateTagByMediaObjects(MediaObject[] list, String srcName, String tagName, Bundle extras) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeTypedArray(list, 0);
                    _p.writeString(srcName);
                    _p.writeString(tagName);
                    if (extras != null) { _p.writeInt(1); extras.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_updateTagByMediaObjects, _p, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public List<MediaObject> getMediaObjectsByDocIds(String[] docs) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeStringArray(docs);
                    mRemote.transact(Stub.TRANSACTION_getMediaObjectsByDocIds, _p, reply, 0);
                    reply.readException();
                    return reply.createTypedArrayList(MediaObject.CREATOR);
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public void grantPermissions(String[] permissions) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeStringArray(permissions);
                    mRemote.transact(Stub.TRANSACTION_grantPermissions, _p, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public void setGrantPermissionListener(String identify, IonGrantPermissionListener listener) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeString(identify);
                    _p.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_setGrantPermissionListener, _p, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public void shouldShowRequestPermissionRationale() throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_shouldShowRequestPermissionRationale, _p, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public void setShouldShowRationaleListener(String identify, IonShouldShowRationaleListener listener) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeString(identify);
                    _p.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_setShouldShowRationaleListener, _p, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public void grantPermissionsEx(String[] permissions, Bundle extras) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeStringArray(permissions);
                    if (extras != null) { _p.writeInt(1); extras.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_grantPermissionsEx, _p, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }
        }
    }
}
