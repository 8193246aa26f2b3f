/*
 * Connects the album to a DLNA media service through HtcDLNAServiceManager, browses a server's
 * folders page by page, and passes service events on as numbered notifications through the
 * inherited onDataUpdateNotify and onUIUpdateNotify methods. onStart creates the manager and
 * connects it with two listeners. Once the service reports that it is connected,
 * onBindServiceConnection either browses the current folder again or refreshes the server list.
 * Browse requests ask for 199 items, and the listener turns browse progress into DLNAPageInfo
 * index ranges. scan4MediumItems takes such a range, reloads mList from the content provider and
 * adds paging markers. mServerInfo, set from a Bundle by initServerInfo, and the current folder in
 * mDirectory decide which server and container each request uses and which callbacks are accepted.
 */
package com.htc.album.TabPluginDLNA;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib3.medialinksharedmodule.htcdlnainterface.DLNAContentItemDetails;
import com.htc.lib3.medialinksharedmodule.htcdlnainterface.DLNAServerData;
import com.htc.lib3.medialinksharedmodule.medialinkhd.CookieException;
import com.htc.lib3.medialinksharedmodule.medialinkhd.HtcDLNAServerStatusListener;
import com.htc.lib3.medialinksharedmodule.medialinkhd.HtcDLNAServiceManager;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServiceManagerDLNA extends NotifyMessenger {
	private static final String LOG_TAG = ServiceManagerDLNA.class.getSimpleName();

	/**
	 * Passed as the first argument of every service request, and it equals the literal 3000 given
	 * to the HtcDLNAServiceManager constructor in createServiceManager.
	 */
	public static int DLNA_ALBUM = 3000;

	private Context mContext = null;

	/**
	 * Null until createServiceManager succeeds, and set back to null by disconnectDLNAService.
	 * Most public methods check it and do nothing while it is null.
	 */
	private HtcDLNAServiceManager mService = null;

	private ServerStatusListener mDLNAServerStatusListener = new ServerStatusListener();

	/**
	 * Set by onDLNAServiceConnectionError and cleared again by onDLNAServiceConnected, so it
	 * reflects only the latest connection outcome.
	 */
	private boolean mServiceConnectionError = false;

	/**
	 * Replaced as a whole by each successful initServerInfo call. Its mID fills the server
	 * argument of content requests and is used to filter content callbacks.
	 */
	private DLNAServerInfo mServerInfo = null;

	private boolean mIsInitialized = false;

	/**
	 * Holds the DLNAMediumInfo rows loaded by refreshListFromDatabase, plus the DLNAPageInfo
	 * marker objects that scan4MediumItems adds. Readers therefore have to check the element type.
	 * The list is wrapped so that each single call is synchronized.
	 */
	protected List<Object> mList = Collections.synchronizedList(new ArrayList<Object>());
	/**
	 * Holds the DLNAServerInfo entries reported by the server listener. It is emptied before each
	 * server list refresh and replaced by serverListUpdateNotify.
	 */
	protected List<Object> mListServer = Collections.synchronizedList(new ArrayList<Object>());

	protected DLNAServiceDirectory mDirectory = new DLNAServiceDirectory();

	private long mIndexBegin = -1;
	private long mIndexEnd = -1;

	private boolean mIsBound = false;
	private int mRegisterID = -1;
	private String mRegisterName = null;

	/**
	 * One-shot requests that are read and cleared by the next onBindServiceConnection. The browse
	 * flag is tested first, so while it is set, the server list flag stays pending.
	 */
	private boolean mBrowseSyncOnServiceConnected = false;
	private boolean mServerListSyncOnServiceConnected = false;

	public ServiceManagerDLNA(Context context) {
		mContext = context;
	}

	/**
	 * Only toggles mIsBound, and does so only when a service manager exists. Without a manager the
	 * flag keeps its old value.
	 */
	public void registerServiceCallback() {
		if (mService == null)
			return;

		if (true != mIsBound) {
			mIsBound = true;
		}
	}

	public void unRegisterServiceCallback() {
		if (mService == null)
			return;

		if (false != mIsBound) {
			mIsBound = false;
		}

	}

	private void onInitServiceConnection() {
		connectDLNAService();
	}

	private void onUninitServiceConnection() {
		disconnectDLNAService();
	}

	/**
	 * If a folder browse was requested, it browses the current folder again. Otherwise, when a
	 * server list sync was requested, no server is selected, or the server info asks for servers,
	 * it clears both lists and asks the service for a fresh server list. In every case where a
	 * manager exists, message 20100 is posted afterwards.
	 */
	private void onBindServiceConnection(boolean bAutoSync) {
		if (mService != null) {
			Log.d(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][onBindServiceConnection]:... ");

			registerServiceCallback();
			if (mBrowseSyncOnServiceConnected) {
				if (mServerInfo != null) {
					Log.d(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][onBindServiceConnection]: browse current folder");
					// mIsRefresh picks the branch of goBrowseFolderThis. True starts a new browse
					// request, and false re-posts the page range that is already known.
					goBrowseFolderThis(mServerInfo.mIsRefresh);
				}
				mBrowseSyncOnServiceConnected = false;
			}
			else if (mServerListSyncOnServiceConnected || mServerInfo == null || true == mServerInfo.mRequestServer) {
				// Both lists are emptied before the refresh so that stale entries do not stay next
				// to the servers that serverListUpdateNotify will report.
				mList.clear();
				mListServer.clear();
				mService.refreshServerList();
				mServerListSyncOnServiceConnected = false;
			}

			onDataUpdateNotify(20100, null, 0);
		}
	}

	public boolean isServiceConnectionError() {
		return mServiceConnectionError;
	}

	/**
	 * Both listeners are registered before connect(), so that connection and server events raised
	 * by connect reach this object. If the manager could not be created, nothing happens and no
	 * callback follows.
	 */
	protected void connectDLNAService() {
		Log.d(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][connectDLNAService]");

		if (mService != null) {
			mService.setDLNAServiceStatusListener(mDLNAServiceStatusListener);
			mService.setServerStatusListener(mDLNAServerStatusListener);
			mService.connect();
		}
	}

	protected void disconnectDLNAService() {
		Log.d(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][disconnectDLNAService]");

		if (mService != null) {
			// mService is dropped after disconnecting, so the next onStart builds a fresh manager
			// instead of reusing this one.
			mService.disconnect();
			mService = null;
		}
	}

	public void setRegisterID(int nRegisterID) {
		mRegisterID = nRegisterID;
	}

	public void setRegisterName(String name) {
		mRegisterName = name;
	}

	public int getRegisterID() {
		return mRegisterID;
	}

	public String getRegisterName() {
		return mRegisterName;
	}

	public void onResume() {
		Log.w(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][onResume]: ...");
	}

	public void onPause() {
		Log.w(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][onPause]: ...");
	}

	/**
	 * Creation has to come before connecting, because connectDLNAService silently skips a null
	 * manager.
	 */
	public void onStart() {
		Log.w(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][onStart]: ...");
		createServiceManager();
		onInitServiceConnection();

		Log.w(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][onStart]: " + mServerInfo);
	}

	public void onStop() {
		Log.w(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][onStop]: ...");

		onUninitServiceConnection();

		Log.w(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][onStop]: " + mServerInfo);
	}

	public void createServiceManager() {
		Log.w(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][createServiceManager]: ...");

		if (mService == null) {
			try {
				// If the constructor throws CookieException, the error is only logged and mService
				// stays null. Later calls then return early, and isServiceActive reports false.
				mService = new HtcDLNAServiceManager(mContext, 3000, 6);
			} catch (CookieException e) {
				Log.e(LOG_TAG, e.getMessage());
				e.printStackTrace();
			}
		}

		Log.w(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][createServiceManager]: ...");
	}

	/**
	 * The handlers are cleared before disconnecting, so notifications posted during teardown have
	 * no handler to reach.
	 */
	public void onDestroy() {
		Log.w(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][onDestroy]: ...");

		setDataHandler(null);
		setUIHandler(null);
		onUninitServiceConnection();
		mRegisterID = -1;
	}

	/**
	 * Returns false and keeps the previous mServerInfo when the argument is null or not a Bundle.
	 * For a Bundle, missing boolean keys read as false and missing string keys read as null. The
	 * directory list in the bundle is also imported into mDirectory.
	 */
	public boolean initServerInfo(Object object) {
		boolean bResult = false;

		if (object == null) {
			bResult = false;
		}
		else {
			if (!(object instanceof Bundle)) {
				bResult = false;
			}
			else {
				mServerInfo = new DLNAServerInfo();

				Bundle bundle = (Bundle) object;
				mServerInfo.mIsRefresh = bundle.getBoolean("album_update");
				mServerInfo.mRequestServer = bundle.getBoolean("isRequestServer");
				mServerInfo.mID = bundle.getString("server_id");
				mServerInfo.mName = bundle.getString("server_name");

				mDirectory.importDirectories(bundle.getParcelableArrayList("directory_info"));
				bResult = true;
			}

		}

		return bResult;
	}

	/**
	 * Asks the service for item details of one medium on the selected server. The answer comes
	 * back through onItemDetailsUpdated as message 20116.
	 */
	public boolean requestPhotoDetail(String szMediumID) {
		mService.getDMPContentItemDetails(DLNA_ALBUM, mServerInfo.mID, szMediumID);
		return true;
	}

	/**
	 * Each type needs exactly one of the two IDs. Type 0 needs a server ID and no medium ID. Types
	 * 1 and 2 need a medium ID and no server ID, and take the server from mServerInfo. Any other
	 * combination returns false without sending a request.
	 */
	public boolean requestItemPhoto(int nIndex, String szServerID, String szMediumID, int nType) {
		boolean bResult = false;

		if (mService == null) {
			bResult = false;
		}
		else {
			// 0: server thumbnail, 1: content thumbnail, 2: original image
			if (nType == 0) {
				if (szServerID != null && szMediumID == null) {
					mService.getServerThumbnail(DLNA_ALBUM, szServerID);
					bResult = true;
				}
			} else if (1 == nType) {
				if (szServerID == null && szMediumID != null) {
					mService.getContentThumbnail(DLNA_ALBUM, mServerInfo.mID, szMediumID, 0);
					bResult = true;
				}
			} else if (2 == nType) {
				if (szServerID == null && szMediumID != null) {
					mService.imageDownload(DLNA_ALBUM, mServerInfo.mID, szMediumID);
					bResult = true;
				}
			}

		}

		return bResult;
	}

	/**
	 * The count and boundary are passed to the service unchanged. Callers in this class always ask
	 * for 199 items.
	 */
	public void doBrowseAlbum(String serverID, String containerID, long startIndex, int count, long boundary) {
		if (mService != null) {
			mService.browse(DLNA_ALBUM, serverID, containerID, startIndex, count, boundary);
		}
	}

	/**
	 * Continues on the current folder of the selected server. It does nothing while no service,
	 * server info or current folder exists.
	 */
	public void doContinueBrowseDown(long firstIndex, long startIndex, int count, int browsedCount) {
		if (mService != null && mServerInfo != null) {
			DLNADirectoryInfo dirInfo = mDirectory.getCurrent();
			if (dirInfo != null) {
				mService.continueBrowseDown(DLNA_ALBUM, mServerInfo.mID, dirInfo.getID(), firstIndex, startIndex, count, browsedCount);
			}
		}
	}

	/**
	 * With bIsRefresh true, it sets the current page direction to 0 and requests 199 items
	 * starting at the page top index, or at 0 when the top is still -1. With false, it sends no
	 * request: it copies the page's top, mid and bottom into a new non-intermediate page, resets
	 * the live top and bottom to -1, and posts that copy as message 20111.
	 */
	public boolean goBrowseFolderThis(boolean bIsRefresh) {
		boolean bResult = false;

		DLNADirectoryInfo dirInfo = mDirectory.getCurrent();
		if (dirInfo == null) {
			bResult = false;
		}
		else {
			DLNAPageInfo pageInfo = dirInfo.getPageCurrent();

			if (true == bIsRefresh) {
				if (mServerInfo == null) {
					Log.d(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][goBrowserFolderThis]: mServerInfo is null");
					return bResult;
				}

				pageInfo.setDirection(0);

				if (-1 == pageInfo.getTopIndex())
					doBrowseAlbum(mServerInfo.mID, dirInfo.getID(), 0, 199, 0);
				else
					doBrowseAlbum(mServerInfo.mID, dirInfo.getID(), pageInfo.getTopIndex(), 199, 0);

				if (Constants.DEBUG) {
					Log.d(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][goBrowseFolderThis]: id: " + dirInfo.getID());
					Log.d(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][goBrowseFolderThis]: dir: " + mDirectory.getCurrentIndex() +" / " + mDirectory.getSize());
					Log.d(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][goBrowseFolderThis]: page: " + pageInfo.getTopIndex() + " : 0");
					Log.d(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][goBrowseFolderThis]: " + dirInfo.getCurrentPageIndex() +" / " + dirInfo.getPageSize());
				}

				mDirectory.printCurrentDirLog();
				dirInfo.printCurrentPageLog();
			}
			else {
				if (Constants.DEBUG) {
					Log.d(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][goBrowseFolderThis]: dir: " + dirInfo.getCurrentPageIndex());
					Log.d(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][goBrowseFolderThis]: " + pageInfo.getTopIndex() + " : " + pageInfo.getMidIndex() + " : " + pageInfo.getBottomIndex());
				}

				// The copy carries the old range, because the live page is reset to -1 just below.
				DLNAPageInfo pageInfoInter = new DLNAPageInfo();
				pageInfoInter.setIntermediate(false);
				pageInfoInter.setDirection(pageInfo.getDirection());

				pageInfoInter.setTopIndex(pageInfo.getTopIndex());
				pageInfoInter.setMidIndex(pageInfo.getMidIndex());
				pageInfoInter.setBottomIndex(pageInfo.getBottomIndex());

				pageInfo.setTopIndex(-1);
				pageInfo.setBottomIndex(-1);

				onDataUpdateNotify(20111, pageInfoInter, 500);
			}

			scanDirectory();
			bResult = true;
		}

		return bResult;
	}

	/**
	 * Moves the current folder to its next page, marks the direction as 1, and browses from that
	 * page's start up to its bound. Returns false when there is no folder or no next page.
	 */
	public boolean goBrowsePageNext() {
		boolean bResult = false;

		DLNADirectoryInfo dirInfo = mDirectory.getCurrent();
		if (dirInfo == null) {
			bResult = false;
		}
		else {
			DLNAPageInfo pageInfo = dirInfo.getPageNext();
			if (pageInfo == null) {
				bResult = false;
			}
			else {
				pageInfo.setDirection(1);

				doBrowseAlbum(mServerInfo.mID, dirInfo.getID(), pageInfo.getBrowseStart(), 199, pageInfo.getBrowseBound());

				if (Constants.DEBUG) {
					Log.d(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][goBrowsePageNext]: page: " + pageInfo.getBrowseStart() + " : " + pageInfo.getBrowseBound());
					Log.d(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][goBrowsePageNext]: " + dirInfo.getCurrentPageIndex() +" / " + dirInfo.getPageSize());
				}

				mDirectory.printCurrentDirLog();
				dirInfo.printCurrentPageLog();

				scanDirectory();
				bResult = true;
			}
		}

		return bResult;
	}

	/**
	 * Mirror of goBrowsePageNext. It takes the previous page, marks the direction as -1, and
	 * requests the same 199-item window.
	 */
	public boolean goBrowsePagePrevious() {
		boolean bResult = false;

		DLNADirectoryInfo dirInfo = mDirectory.getCurrent();
		if (dirInfo == null) {
			bResult = false;
		}
		else {
			DLNAPageInfo pageInfo = dirInfo.getPagePrevious();
			if (pageInfo == null) {
				bResult = false;
			}
			else {
				pageInfo.setDirection(-1);

				doBrowseAlbum(mServerInfo.mID, dirInfo.getID(), pageInfo.getBrowseStart(), 199, pageInfo.getBrowseBound());

				if (Constants.DEBUG) {
					Log.d(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][goBrowsePagePrevious]: " + pageInfo.getBrowseStart() + " : " + pageInfo.getBrowseBound());
					Log.d(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][goBrowsePagePrevious]: " + dirInfo.getCurrentPageIndex() +" / " + dirInfo.getPageSize());
				}

				mDirectory.printCurrentDirLog();
				dirInfo.printCurrentPageLog();

				scanDirectory();
				bResult = true;
			}
		}

		return bResult;
	}

	/**
	 * Returns true only when mDirectory accepts the folder and addLastestAccess returns a non-null
	 * result. The argument has to be a DLNADirectoryInfo or the cast throws.
	 */
	public boolean addLatestBrowseFolder(Object object) {
		return (mDirectory == null) ? false : ((mDirectory.addLastestAccess((DLNADirectoryInfo) object) == null) ? false : true);
	}

	public boolean removeChildrenBrowseFolder(String id) {
		return (id == null) ? false : mDirectory.removeChildrenFolder(id);
	}

	/**
	 * True only while a manager object is held. This stays true after a connection error, because
	 * onDLNAServiceConnectionError disconnects without clearing mService.
	 */
	public boolean isServiceActive() {
		boolean bResult = false;

		if (mService == null) {
			bResult = false;
		}
		else {
			bResult = true;
		}

		return bResult;
	}

	/**
	 * Returns the live synchronized list itself, so callers see later reloads and marker
	 * insertions.
	 */
	public Object getBrowseList() {
		return mList;
	}

	public Object getServerInfo() {
		return mServerInfo;
	}

	public Object getDirectoryInfo() {
		return mDirectory.getCurrent();
	}

	public DLNAServiceDirectory getServiceDirectory() {
		return mDirectory;
	}

	/**
	 * Copies the top and bottom of pageInfoArg into the current page and reloads mList for that
	 * inclusive range. When bAddVirtualMoreItem is true and the argument is a final
	 * (non-intermediate) range, it also adopts its direction, records the middle row's index_id as
	 * the mid index, and adds marker pages that stand for "more" rows. It returns true whenever a
	 * current folder and page exist.
	 */
	public boolean scan4MediumItems(DLNAPageInfo pageInfoArg, boolean bAddVirtualMoreItem) {
		boolean bResult = false;

		DLNADirectoryInfo dirInfo = mDirectory.getCurrent();
		if (dirInfo == null) {
			Log.w(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][scan4MediumItems]: return1...");
			bResult = false;
		}
		else {
			DLNAPageInfo pageInfo = dirInfo.getPageCurrent();
			if (pageInfo == null) {
				Log.w(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][scan4MediumItems]: return2...");
				bResult = false;
			}
			else {
				if (Constants.DEBUG) {
					Log.d(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][scan4MediumItems]: Direction: " + pageInfo.getDirection());
					Log.d(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][scan4MediumItems]: intermediate: " + pageInfo.getIntermediate() + " : " + pageInfoArg.getIntermediate());
				}

				pageInfo.setTopIndex(pageInfoArg.getTopIndex());
				pageInfo.setBottomIndex(pageInfoArg.getBottomIndex());

				refreshListFromDatabase(dirInfo.getID(), pageInfo.getTopIndex(), pageInfo.getBottomIndex());

				bResult = true;
				if (!bAddVirtualMoreItem) {
					return bResult;
				}
				else {
					Log.i(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][scan4MediumItems]: check to add virtual more item");
				}

				if (!pageInfoArg.getIntermediate()) {
					pageInfo.setIntermediate(pageInfoArg.getIntermediate());
					pageInfo.setDirection(pageInfoArg.getDirection());

					Log.w(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][scan4MediumItems]: finalizing...");

					// The mid index is taken before any marker is added, so it always points at a
					// medium row. For example, 199 rows give position 99.
					int nIndexMid = 0;
					int nCount = mList.size();
					if (nCount > 0) {
						nIndexMid = nCount/2;
						DLNAMediumInfo mediumInfo = (DLNAMediumInfo)mList.get(nIndexMid);
						pageInfo.setMidIndex(mediumInfo.mIndexID);

						Log.w(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][scan4MediumItems]: mid index: " + mediumInfo.mIndexID);
					}



					// A completed browse over more than one page gets one marker. Direction -2
					// appends a marker with direction 1 at the bottom, and direction 2 inserts a
					// marker with direction -1 at the top.
					if (1 < dirInfo.getPageSize() && -2 == pageInfo.getDirection()) {
						DLNAPageInfo pageInfoNextPrev = new DLNAPageInfo();
						pageInfoNextPrev.setDirection(1);

						mList.add(pageInfoNextPrev);
						Log.w(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][scan4MediumItems]: attach bottom");
					}
					else if (1 < dirInfo.getPageSize() && 2 == pageInfo.getDirection()) {
						DLNAPageInfo pageInfoNextPrev = new DLNAPageInfo();
						pageInfoNextPrev.setDirection(-1);

						mList.add(0, pageInfoNextPrev);
						Log.w(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][scan4MediumItems]: attach top");
					}

					else if (1 == pageInfo.getDirection() && (1 == dirInfo.getPageSize() || 0 == dirInfo.getCurrentPageIndex() || 0 == pageInfo.getTopIndex())) {
						if (nCount >= 199) {
							DLNAPageInfo pageInfoNextPrev = new DLNAPageInfo();
							pageInfoNextPrev.setDirection(1);

							mList.add(pageInfoNextPrev);
							Log.w(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][scan4MediumItems]: attach bottom");
						}
					}

					else if (-1 == pageInfo.getDirection() || 1 == pageInfo.getDirection()) {
						DLNAPageInfo pageInfoNextPrev = new DLNAPageInfo();
						pageInfoNextPrev.setDirection(-1);
						mList.add(0, pageInfoNextPrev);

						pageInfoNextPrev = new DLNAPageInfo();
						pageInfoNextPrev.setDirection(1);
						mList.add(pageInfoNextPrev);

						Log.w(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][scan4MediumItems]: attach top bottom");
					}

				}

				dirInfo.printCurrentPageLog();
			}

		}

		return bResult;
	}

	private void scanDirectory() {
		DLNADirectoryInfo info = null;
		int nCount = mDirectory.getSize();

		for (int nIndex = 0; nCount > nIndex; nIndex++) {
			info = mDirectory.getInfo(nIndex);
			if (info == null)
				continue;
		}

	}

	public void cancelThumbnailDownloadRequests() {
		if (mService != null)
			mService.cancelContentThumbnail(DLNA_ALBUM, 0);
	}

	public static Uri getImageContentUri() {
		return Uri.parse("content://dlna/images");
	}

	public static Uri getServerContentUri() {
		return Uri.parse("content://dlna/server");
	}

	// Doubles embedded quotes so a value stays inside its quoted literal in the where clause
	private static String escapeQuotes(String value) {
		return (value == null) ? null : value.replace("\"", "\"\"");
	}

	/**
	 * Loads the image, thumbnail and item-info rows of one container on the selected server whose
	 * index_id lies inclusively between the two bounds, sorted by index_id. mList is cleared only
	 * after a cursor is obtained. A null cursor keeps the old contents, and an empty result leaves
	 * the list empty.
	 */
	private void refreshListFromDatabase(String szContainerID, long lTopIndex, long lBottomIndex) {
		// file_type 0: image source, 2: thumbnail, 4: item info
		String szWhere = "(serve_id = \"" + escapeQuotes(mServerInfo.mID) + "\" ) AND (container = \"" + escapeQuotes(szContainerID) + "\" ) AND (file_type = \"0\"  OR file_type = \"2\"  OR file_type = \"4\" ) AND (index_id >= \"" + lTopIndex + "\"  AND index_id <= \"" + lBottomIndex + "\" )";

		if (Constants.DEBUG) {
			Log.d(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][refreshListFromDatabase]: " + lTopIndex + " -> " + lBottomIndex );
		}

		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(ServiceManagerDLNA.getServerContentUri(), null, szWhere, null, "index_id");
			if (cursor == null) {
				Log.w(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][refreshListFromDatabase]: failed to get cursor");
				return;
			}
			else {
				mList.clear();

				int nCount = cursor.getCount();
				if (nCount <= 0) {
					Log.w(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][refreshListFromDatabase]: empty cursor");
					return;
				}

				if (Constants.DEBUG) {
					Log.d(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][refreshListFromDatabase]: count: " + nCount);
				}

				DLNAMediumInfo mediumInfo = null;
				cursor.moveToFirst();
				for (int nIndex = 0; nCount > nIndex; nIndex++) {
					mediumInfo = new DLNAMediumInfo();
					// mIndex is the row position in this result, while mIndexID is the server-side
					// index used for page ranges.
					mediumInfo.mIndex = nIndex;
					mediumInfo.mID = cursor.getString(cursor.getColumnIndexOrThrow("content_id"));
					mediumInfo.mName = cursor.getString(cursor.getColumnIndexOrThrow("content_name"));
					mediumInfo.mUri = cursor.getString(cursor.getColumnIndexOrThrow("uri_path"));
					mediumInfo.mUriThumb = null;

					mediumInfo.mType = cursor.getString(cursor.getColumnIndexOrThrow("file_type"));
					mediumInfo.mIndexID = cursor.getLong(cursor.getColumnIndexOrThrow("index_id"));

					mList.add(mediumInfo);
					cursor.moveToNext();
				}
			}
		}
		catch (Exception e) {
			Log.d2(LOG_TAG, "[refreshListFromDatabase] e = " + e);
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Cancels only while the service still reports the browse as not done for that server and
	 * container.
	 */
	public void browseCancel(String serverID, String containerID, long startIndex) {
		if (mService != null) {
			if (!mService.isBrowsingCmdDone(DLNA_ALBUM, serverID, containerID))
				mService.browseCancel(DLNA_ALBUM, serverID, containerID, startIndex);
		}
	}

	public void reSearchDevices() {
		if (mService != null)
			mService.refreshRendererList();
	}

	public void enableBrowseSyncOnServiceConnected() {
		mBrowseSyncOnServiceConnected = true;
	}

	public void enableSyncServerListOnServiceConnected() {
		mServerListSyncOnServiceConnected = true;
	}

	public void requestServerThumbnail(String serverId) {
		if (mService != null)
			mService.getServerThumbnail(DLNA_ALBUM, serverId);
	}

	/**
	 * Receives server and content events from the service manager. It keeps mListServer up to date
	 * and passes each event on as one or two numbered data notifications.
	 */
	private class ServerStatusListener extends HtcDLNAServerStatusListener {

		public ServerStatusListener() {

		}

		/**
		 * Appends the server without checking for duplicates, then posts 20104 and 20120 with the
		 * new entry.
		 */
		@Override
		public void onServerAdded(String uniqueID, String serverName) {
			Log.d(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][onServerAdded]: name: " + serverName + " uID: " + uniqueID);

			DLNAServerInfo newServer = new DLNAServerInfo();
			newServer.mID = uniqueID;
			newServer.mName = serverName;

			mListServer.add(newServer);

			onDataUpdateNotify(20104, newServer, 0);
			onDataUpdateNotify(20120, newServer, 0);
		}

		@Override
		public void serverListUpdateNotify(DLNAServerData[] serverList) {

			if (null != serverList) {
				DLNAServerInfo serverInfo = null;
				mListServer.clear();

				List<Object> serverObjs = new ArrayList<Object>();
				for (int i = 0; serverList.length > i; i++) {
					serverInfo = new DLNAServerInfo();

					serverInfo.mID = serverList[i].getServerId();
					serverInfo.mName = serverList[i].getServerName();
					serverInfo.mUriThumb = serverList[i].getThumbnailPath();

					serverObjs.add(serverInfo);

					mListServer.add(serverInfo);
				}

				onDataUpdateNotify(20104, null, 0);
				onDataUpdateNotify(20121, serverObjs, 0);

				Log.d(LOG_TAG, "[mylog][HTCAlbum][ServiceManagerDLNA][serverListUpdateNotify] out: " + serverList.length);
			}
		}

		@Override
		public void onServerRemoved(String uniqueID, int errorID, String errorReason) {
			Object object = null;
			DLNAServerInfo serverInfo = null;
			int nIndex = 0;

			if (uniqueID != null) {
				if (mListServer != null && mListServer.size() > 0) {

					for (nIndex = 0; (mListServer.size() > nIndex); nIndex++) {
						object = mListServer.get(nIndex);
						if (object == null)
							continue;
						else if (!(object instanceof DLNAServerInfo)) {
							Log.w(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][serverRemovedNotify]: random... break it: " + nIndex);
							break;
						}

						serverInfo = (DLNAServerInfo)object;
						if (serverInfo.mID.equals(uniqueID)) {
							serverInfo.mIsRemove = true;
							mListServer.remove(nIndex);

							onDataUpdateNotify(20104, serverInfo, 0);
							onDataUpdateNotify(20122, serverInfo, 0);

							Log.i(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][serverRemovedNotify]: Name:" + serverInfo.mName);
							return;
						}
					}

				}

				if (mServerInfo != null) {
					if (mServerInfo.mID.equals(uniqueID)) {
						mServerInfo.mIsRemove = true;

						onDataUpdateNotify(20104, mServerInfo, 0);
						onDataUpdateNotify(20122, mServerInfo, 0);

						return;
					}
				}
			}

		}

		@Override
		public void onServerThumbnailUpdated(String uniqueID, String fileName) {
			Log.d(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][serverThumbnailUpdateNotify][DLNAFlow]: " + uniqueID);
			Log.d(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][serverThumbnailUpdateNotify][DLNAFlow]: " + fileName);

			if (uniqueID != null && fileName != null) {
				DLNAServerInfo serverInfo = new DLNAServerInfo();
				serverInfo.mID = uniqueID;
				serverInfo.mUriThumb = fileName;

				onDataUpdateNotify(20105, serverInfo, 0);
				onUIUpdateNotify(20105, serverInfo, 0);

				onDataUpdateNotify(20125, serverInfo, 500);
				onUIUpdateNotify(20125, serverInfo, 0);
			}
		}

		@Override
		public void onContentAdded(String serverID, String containerID, long startIndex, long lastIndex) {
			if (mServerInfo == null)
				return;

			DLNADirectoryInfo dirInfo = mDirectory.getCurrent();
			if (dirInfo == null)
				return;

			if (!mServerInfo.mID.equals(serverID) || !dirInfo.getID().equals(containerID))
				return;

			if (Constants.DEBUG) {
				Log.d(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][onContentAdded][DLNAFlow]: " + startIndex + " : " + lastIndex + ", containerID = " + containerID);
			}

			DLNAPageInfo pageInfoInter = new DLNAPageInfo();
			pageInfoInter.setIntermediate(true);
			if (startIndex < lastIndex) {
				pageInfoInter.setTopIndex(startIndex);
				pageInfoInter.setBottomIndex(lastIndex);
			}
			else {
				pageInfoInter.setTopIndex(lastIndex);
				pageInfoInter.setBottomIndex(startIndex);
			}

			onDataUpdateNotify(20104, pageInfoInter, 0);
			onDataUpdateNotify(20123, pageInfoInter, 0);
		}

		@Override
		public void onContentBrowsingDone(String serverID, String containerID, long startIndex, long lastIndex, boolean isComplete) {
			if (mServerInfo == null)
				return;

			DLNADirectoryInfo dirInfo = mDirectory.getCurrent();
			if (dirInfo == null)
				return;

			if (!mServerInfo.mID.equals(serverID) || !dirInfo.getID().equals(containerID))
				return;

			if (Constants.DEBUG)
				Log.d(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][onContentBrowsingDone][DLNAFlow]: " + startIndex + " : " + lastIndex);

			DLNAPageInfo pageInfoInter = new DLNAPageInfo();
			pageInfoInter.setIntermediate(false);

			if (startIndex < lastIndex) {
				pageInfoInter.setTopIndex(startIndex);
				pageInfoInter.setBottomIndex(lastIndex);
			}
			else {
				pageInfoInter.setTopIndex(lastIndex);
				pageInfoInter.setBottomIndex(startIndex);
			}

			if (true == isComplete) {
				if (startIndex < lastIndex)
					pageInfoInter.setDirection(2);
				else
					pageInfoInter.setDirection(-2);
			}
			else {
				if (startIndex < lastIndex)
					pageInfoInter.setDirection(1);
				else
					pageInfoInter.setDirection(-1);
			}


			if (Constants.DEBUG) {
				Log.d(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][contentBrowsingDoneNotify]: container: " + containerID);
				Log.d(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][contentBrowsingDoneNotify][DLNAFlow]: isComplete: " + isComplete);
				Log.d(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][contentBrowsingDoneNotify][DLNAFlow]: " + pageInfoInter.getTopIndex() + " : " + pageInfoInter.getBottomIndex());
			}

			dirInfo.printCurrentPageLog();

			onDataUpdateNotify(20117, pageInfoInter, 500);
			onDataUpdateNotify(20124, pageInfoInter, 0);
		}

		@Override
		public void onContentBrowsingError(String serverID, String containerID, long startIndex, int errorID, String errorReason) {
			Bundle bundle = new Bundle();
			bundle.putString("serve_id", serverID);
			bundle.putString("container", containerID);
			bundle.putInt("error_id", errorID);
			bundle.putString("error_string", errorReason);

			onDataUpdateNotify(10087, bundle, 0);
		}

		@Override
		public void onContentThumbnailUpdated(String serverID, String contentID, String filePath) {
			if (Constants.DEBUG) {
				Log.d2(LOG_TAG, "[onContentThumbnailUpdated][DLNAFlow] filePath = ", filePath);
			}

			DLNAMediumInfo mediumInfo = new DLNAMediumInfo();
			mediumInfo.mID = contentID;
			mediumInfo.mUriThumb = filePath;

			onDataUpdateNotify(20128, mediumInfo, 0);
		}

		@Override
		public void onImageDownloaded(String serverID, String contentID, String filePath) {
			if (Constants.DEBUG) {
				Log.d2(LOG_TAG, "[onImageDownloaded][DLNAFlow] filePath = ", filePath);
			}

			DLNAMediumInfo mediumInfo = new DLNAMediumInfo();
			mediumInfo.mID = contentID;
			mediumInfo.mUri = filePath;

			onDataUpdateNotify(20105, mediumInfo, 0);
		}

		@Override
		public void onItemDetailsUpdated(String serverID, String contentID, DLNAContentItemDetails details) {
			Log.d(LOG_TAG, "[HTCAlbum][ServiceManagerDLNA][getContentItemDetailsNotify]:... ");

			onDataUpdateNotify(20116, details, 0);
		}

	}

	/**
	 * Created together with the object and handed to the manager in connectDLNAService, so it is
	 * ready before the first connect.
	 */
	DLNAHelper.GalleryDLNAServiceStatusListener mDLNAServiceStatusListener = new DLNAHelper.GalleryDLNAServiceStatusListener() {

		@Override
		public void onDLNAServiceConnected() {
			mServiceConnectionError = false;

			Log.d("GalleryDLNAServiceStatusListener", "[HTCAlbum][ServiceManagerDLNA][onServiceConnected]:... ");
			if (mList.size() == 0) {
				Log.d("GalleryDLNAServiceStatusListener", "[HTCAlbum][ServiceManagerDLNA][onServiceConnected]: force it ");
				onBindServiceConnection(true);
			}
			else {
				onBindServiceConnection(false);
			}
		}

		@Override
		public void onDLNAServiceDisconnected() {
			Log.d("GalleryDLNAServiceStatusListener", "[HTCAlbum][ServiceManagerDLNA][onServiceDisconnected]:... ");
			unRegisterServiceCallback();
		}

		@Override
		public void onDLNAServiceConnectionError(int errorCode, String errorReason) {
			Log.d("GalleryDLNAServiceStatusListener", "[HTCAlbum][ServiceManagerDLNA][onDLNAServiceConnectionError]:... ");
			mServiceConnectionError = true;

			if (mService != null) {
				mService.disconnect();
			}

			onDataUpdateNotify(20141, null, 0);
		}

	};
}
