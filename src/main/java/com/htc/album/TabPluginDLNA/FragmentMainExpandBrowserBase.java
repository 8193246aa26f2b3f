/*
 * Base fragment that browses one container of a DLNA server as an expandable list. It owns a
 * ServiceManagerDLNA, forwards each lifecycle callback to it, and routes its data messages to
 * onMessageHandler. initBrowse resets paging state, registers the current directory with the
 * service and requests a first batch. The update callbacks then read rows from the service's
 * content provider through queryContentList. onContentUpdateComplete keeps requesting batches
 * until a page is final or the list reaches 500 items. The index range of file rows seen is kept
 * in mCurrentPageInfo, which addCurrentPageInfo, getCurrentPageInfo, addPagesInfo and
 * removePagesInfo move to and from the service's directory info.
 */
package com.htc.album.TabPluginDLNA;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.FragmentBaseWithDLNAControl;
import com.htc.lib1.cc.widget.MoreExpandableBaseAdapter;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Stack;

/**
 * Silences raw-type warnings from the untyped Stack and ArrayList used below.
 */
@SuppressWarnings("rawtypes")
public class FragmentMainExpandBrowserBase extends FragmentBaseWithDLNAControl <MoreExpandableBaseAdapter> {

    protected String    LOG_TAG = "FragmentMainExpandBrowserBase";
    /* service */
    protected ServiceManagerDLNA   mServiceManager = null;
    /* the group object */
    protected String mCurServerID = null;
    protected String mCurServerName = null;
    protected String mCurServerImg = null;
    /* the content object */
    protected String mCurContainerID = "0";
    protected String mCurContainerName = null;
    protected boolean mbVirtualFolderAdd = false;
    
    /* define the status */
    protected boolean mbBrowseComplete = false;
    /* search history */
    protected Stack mDirectoryStack = null;
    /**
     * Index range of file rows seen since the last reset. queryContentList widens it, and
     * addCurrentPageInfo copies it into the service's directory info.
     */
    protected DLNAPageInfo mCurrentPageInfo = null;
    /**
     * Counts file rows that changed mCurrentPageInfo; tracking of the range stops once it reaches
     * 199. Only reSetValueState sets it back to 0.
     */
    protected long              mFileCount = 0;
    /**
     * True between onPause and onResume. While it is set, continueBrowse drops its request instead
     * of queuing it.
     */
    protected boolean 			mActivityPause = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();      
        mServiceManager = new ServiceManagerDLNA(activity.getApplicationContext());
        mServiceManager.enableSyncServerListOnServiceConnected();
        
        // The service is tagged with this instance's hash code and class name, both of which are
        // logged below in debug builds.
        mServiceManager.setRegisterID(this.hashCode());
        mServiceManager.setRegisterName(this.getClass().getSimpleName());
        if (Constants.DEBUG) {
            Log.d(LOG_TAG, "[FragmentMainExpandBrowserBase][onCreate]" + mServiceManager.getRegisterName() + ", " + mServiceManager.getRegisterID());
        }
        // Service data messages arrive on mHandlerData, which hands each one to onMessageHandler.
        mServiceManager.setDataHandler(mHandlerData);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this fragment, so
     * messages are handled on that thread.
     */
    protected Handler mHandlerData = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            onMessageHandler(msg);
        }
    };
    
    /**
     * Does nothing here; subclasses override it to act on service data messages.
     */
    protected void onMessageHandler(Message msg) {

    }
    @Override
    public void onResume() {
    	// Cleared before the service resumes, so browse requests made from now on are sent again.
    	mActivityPause = false;
        super.onResume();
        if (mServiceManager != null) {
            mServiceManager.onResume();
        }
    }
    
    @Override
    public void onPause() {
        getActivity();
        mActivityPause = true;
        super.onPause();
        if (mServiceManager != null) {
            mServiceManager.onPause();
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        if (mServiceManager != null) {
            mServiceManager.onStart();
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        if (mServiceManager != null) {
            mServiceManager.onStop();
        }
    }
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		if (mServiceManager != null) {
			mServiceManager.onDestroy();
        }
		// With the reference dropped, every later null check skips service calls, so methods that
		// guard on mServiceManager become no-ops after destruction.
		mServiceManager = null;
	}
    
    private void reSetValueState() {
        mbVirtualFolderAdd = false;
    	mbBrowseComplete = false;
        mFileCount = 0;
        // A fresh page with direction 1, which is neither of the ±2 values that
        // onContentUpdateComplete treats as the end of browsing.
        mCurrentPageInfo = new DLNAPageInfo();
        mCurrentPageInfo.setDirection(1);
    }
    /**
     * cancel the browse action
     * @param curStartIdx : start index of list.
     */
    protected void cancelBrowse(long curStartIdx) {
        if (mServiceManager != null) {
            Log.d(LOG_TAG, "cancelBrowse");
            // Cancels using whichever server and container are current, so call it before those
            // fields change.
            mServiceManager.browseCancel(mCurServerID, mCurContainerID, curStartIdx);
        }
    }
    /**
     * init all value to request the new browse query
     * @param index : index of data.
     * @param boundary : boundary passed to the browse request.
     */
    protected void initBrowse(long index,long boundary)
    {
        // Runs first so the completion flag, file count and virtual-item flag start empty for the
        // new browse. Unlike continueBrowse, this request is not gated by mActivityPause.
        reSetValueState();
        if(mServiceManager != null) {
            Log.d(LOG_TAG, "init browse");
            addDirectoryInfo();
            Log.d(LOG_TAG, "[FragmentMainExpandBrowserBase][initBrowse][EnterProcessing]");
            // Requests 30 entries starting at index, the same batch size that continueBrowse uses.
            mServiceManager.doBrowseAlbum(mCurServerID, mCurContainerID, index, 30, boundary);
        }
    }
    
    protected void continueBrowse(long index, long boundary) {
        if(mServiceManager != null) {
        	if (!mActivityPause) {
		        Log.d(LOG_TAG, "[FragmentMainExpandBrowserBase][continueBrowse][EnterProcessing]");
		        mServiceManager.doBrowseAlbum(mCurServerID, mCurContainerID, index, 30, boundary);
        	}
        }
    }
    /**
     * register the current directory with the service.
     */
    protected void addDirectoryInfo() {
        // Container "0" is the top level, so the service gets a new server record holding an empty
        // directory. Any other container is appended as the latest browsed folder.
        if (mCurContainerID.equals("0"))
        {
            Bundle bunBrowse = new Bundle();
            DLNADirectoryInfo dirInfo = DLNAServiceDirectory.createEmtpyDirectory("0", mCurServerName);
            dirInfo.createEmtpyPage();
            // The directory is exported as an ordered list: position "0", ID, name, current page
            // index as text, then the exported pages.
            ArrayList exportDirectory = new ArrayList();
            exportDirectory.add(String.valueOf(0));
            exportDirectory.add(dirInfo.getID());
            exportDirectory.add(dirInfo.getName());
            exportDirectory.add(String.valueOf(dirInfo.getCurrentPageIndex()));
            exportDirectory.add(dirInfo.exportPages());
            
            bunBrowse.putBoolean("album_update", false);
            bunBrowse.putString("server_id", mCurServerID);
            bunBrowse.putString("server_name", mCurServerName);
            bunBrowse.putParcelableArrayList("directory_info", exportDirectory);
            mServiceManager.initServerInfo(bunBrowse);
        }
        else
        {
            DLNADirectoryInfo dirInfo = new DLNADirectoryInfo();
            dirInfo.setID(mCurContainerID);
            dirInfo.setName(mCurContainerName);
            mServiceManager.addLatestBrowseFolder(dirInfo);
        }
    }
    /**
     * @param pageInfo : page range of the updated content.
     */
    protected LinkedList<DLNAExpandableItemInfo> onContentUpdate(DLNAPageInfo pageInfo) {
        LinkedList<DLNAExpandableItemInfo> list = null;
        // A null page yields null, not an empty list.
        if (pageInfo == null) {
            return list;
        }
        Log.i(LOG_TAG,"[HTCAlbum]:onContentUpdate: " + pageInfo.getBottomIndex());
        list = queryContentList(pageInfo);
        return list;
    }
    
    /**
     * Queries the updated content and continues browsing until the list is complete.
     */
    protected LinkedList<DLNAExpandableItemInfo> onContentUpdateComplete(DLNAPageInfo pageInfo, int childCount) {
        LinkedList<DLNAExpandableItemInfo> list = null;
        // Once browsing is complete, later updates are ignored and return null.
        if (mbBrowseComplete) {
            Log.i(LOG_TAG, "[HTCAlbum]:[onContentUpdateComplete] browse is already completed");
             return list;
        }
        if (pageInfo == null) {
            return list;
        }
        Log.i(LOG_TAG, "[HTCAlbum]: onContnetUpdateComplete");
        list = queryContentList(pageInfo);
        if (list == null) {
            return list;
        }
        int listSize = list.size();
        // A placeholder is added only when both the query and the existing child count are empty.
        // listSize was read before the add, so it stays 0 in the check below.
        if (listSize == 0 && childCount == 0)
        {
            list.add(getNoPhotoVideoItem());
        }
        // Browsing continues from the row after the page's bottom index unless the direction is 2
        // or -2 or the list has 500 items. For example, bottom index 29, direction 1 and 12 items
        // requests index 30 with boundary 0.
        if (pageInfo.getDirection() != 2 && 
                pageInfo.getDirection() != -2 &&
                listSize < 500) {
            continueBrowse(pageInfo.getBottomIndex() + 1, 0);
        } else {
            mbBrowseComplete = true;
            Log.i(LOG_TAG, "[HTCAlbum]: BrowseComplete:size:" + listSize);
        }
        return list;
    }
    
    protected LinkedList<DLNAExpandableItemInfo> queryContentList(DLNAPageInfo pageInfo) {
        Cursor cursor = null;
        LinkedList<DLNAExpandableItemInfo> list = null;
        if (pageInfo == null) {
            return list;
        }
        list = new LinkedList<DLNAExpandableItemInfo>();
        // Top is fixed at 0, so each query reads every matching row from index 0 up to the page's
        // bottom index, not just the newest batch.
        long topIndex = 0;
        long bottomIndex = pageInfo.getBottomIndex();
        
        // Server and container IDs are bound as arguments, while the file types and index bounds
        // are written into the SQL as quoted literals. Only types 0, 2 and 4 are read.
        String szWhere = "(" + "serve_id" + " = ? ) AND (" +
        "container" + " = ? ) AND (file_type = \"" + "0" + "\"  OR" +
        " file_type = \"" + "2" + "\"  OR file_type = \"4\" ) AND (index_id >= \"" + topIndex + "\"" +
                "  AND index_id <= \"" + bottomIndex + "\" )";
        // String.valueOf turns a null ID into the text "null" rather than passing null to the
        // query.
        String[] szWhereArgs = new String[] { String.valueOf(mCurServerID), String.valueOf(mCurContainerID) };
        if (Constants.DEBUG) {
            Log.d(LOG_TAG, "[HTCAlbum][queryContentList]: " + topIndex + " -> " + bottomIndex);
        }
        Activity activity = getActivity();
        
        try {
            // The null projection returns all columns, and rows are ordered by index_id.
            cursor = activity.getContentResolver().query(ServiceManagerDLNA.getServerContentUri(),
                    null, szWhere, szWhereArgs, "index_id");
            if (cursor == null) {
                Log.w(LOG_TAG, "[HTCAlbum][queryContentList]: failed to get cursor");
                return list;
            }
            int listCount = 0;
            int nCount = cursor.getCount();
            if (nCount > 0) {
                if (Constants.DEBUG) {
                    Log.d(LOG_TAG, "[HTCAlbum][queryContentList]: count: " + nCount);
                }
                cursor.moveToFirst();
                // Reset per query so each query yields at most one combined item for the
                // non-type-0 rows.
                mbVirtualFolderAdd = false;
                for (int i = 0; i < nCount; i++) {
                    String contentID = cursor.getString(cursor.getColumnIndexOrThrow("content_id"));
                    String contentName = cursor.getString(cursor.getColumnIndexOrThrow("content_name"));
                    String fileType = cursor.getString(cursor.getColumnIndexOrThrow("file_type"));
                    long index = cursor.getLong(cursor.getColumnIndexOrThrow("index_id"));
                    String serverID = cursor.getString(cursor.getColumnIndexOrThrow("serve_id"));
                    String containerID = cursor.getString(cursor.getColumnIndexOrThrow("container"));
                    // Each type-0 row becomes its own item, with list position listCount and flag
                    // true.
                    if ("0".equals(fileType)) {
                        DLNAExpandableItemInfo item = new DLNAExpandableItemInfo(serverID, containerID, contentID, contentName, null, fileType ,listCount, true);
                        list.add(item);
                        listCount++;
                    }
                    else
                    {
                        // track the index range of the files in the current page
                        if (mFileCount < 199 && mCurrentPageInfo != null) {
                            // Rows arrive sorted, so the first one sets both ends and later ones
                            // only raise the bottom. Indexes 5, 6 and 9 give top 5, bottom 9 and
                            // count 3. Re-read rows at or below the bottom are not counted again.
                            if (mFileCount == 0) {
                                mCurrentPageInfo.setTopIndex(index);
                                mCurrentPageInfo.setBottomIndex(index);
                                mFileCount++;
                            } else if (mCurrentPageInfo.getBottomIndex() < index) {
                                mCurrentPageInfo.setBottomIndex(index);
                                mFileCount++;
                            }
                        }
                        // Only the first type 2 or 4 row adds an item, built from the container
                        // name and that row's index. Later such rows only feed the page range.
                        if (!mbVirtualFolderAdd) {
                            DLNAExpandableItemInfo item = new DLNAExpandableItemInfo(serverID, containerID, mCurContainerName, null, fileType ,index, listCount, false);
                            list.add(item);
                            listCount++;
                            mbVirtualFolderAdd = true;
                        }
                    }
                    // Caps the list at 500 items, the same limit that onContentUpdateComplete
                    // checks.
                    if (listCount >= 500) {
                        break;
                    }
                    cursor.moveToNext();
                }
            }
            else {
                Log.w(LOG_TAG, "[HTCAlbum][queryContentList]: empty cursor");
            }
        } catch (Exception e) {
            // On error, the items collected so far are still returned after the finally block
            // runs.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Runs even after an error. The incoming page's direction is copied only when it is 2
            // and at most 199 files were counted.
            if (mFileCount <= 199 && pageInfo.getDirection() == 2 &&
                    mCurrentPageInfo != null) {
                mCurrentPageInfo.setDirection(pageInfo.getDirection());
            }
        }
        return list; 
    }
    /**
     * browse single item in the list(recovery)
     * @param childSelectedID : selected id of child file.
     * @param list : content items
     * @return the item matching childSelectedID, or null.
     */
    protected DLNAExpandableItemInfo queryRecoveryContentList(String childSelectedID, LinkedList<DLNAExpandableItemInfo> list) {
        // Unlike queryContentList, it has no index range and no 500-item cap, leaves
        // mCurrentPageInfo alone, and appends to the caller's list.
        Cursor cursor = null;
        DLNAExpandableItemInfo childSelectedItem = null;
        
        String szWhere = "(" + "serve_id" + " = ? ) AND (" +
        "container" + " = ? ) AND (file_type = \"" + "0" + "\"  OR" +
        " file_type = \"" + "2" + "\"  OR file_type = \"4\" )";
        String[] szWhereArgs = new String[] { String.valueOf(mCurServerID), String.valueOf(mCurContainerID) };
        Activity activity = getActivity();
        
        try {
            cursor = activity.getContentResolver().query(ServiceManagerDLNA.getServerContentUri(),
                    null, szWhere, szWhereArgs, "index_id");
            if (cursor == null) {
                Log.w(LOG_TAG, "[HTCAlbum][queryContentList][selectedID]: failed to get cursor");
                return childSelectedItem;
            }
            int listCount = 0;
            int nCount = cursor.getCount();
            if (nCount > 0) {
                if (Constants.DEBUG) {
                    Log.d(LOG_TAG, "[HTCAlbum][queryContentList][selectedID]: count: " + nCount);
                }
                cursor.moveToFirst();
                mbVirtualFolderAdd = false;
                for (int i = 0; i < nCount; i++) {
                    String contentID = cursor.getString(cursor.getColumnIndexOrThrow("content_id"));
                    String contentName = cursor.getString(cursor.getColumnIndexOrThrow("content_name"));
                    String fileType = cursor.getString(cursor.getColumnIndexOrThrow("file_type"));
                    long index = cursor.getLong(cursor.getColumnIndexOrThrow("index_id"));
                    String serverID = cursor.getString(cursor.getColumnIndexOrThrow("serve_id"));
                    String containerID = cursor.getString(cursor.getColumnIndexOrThrow("container"));
                    if ("0".equals(fileType)) {
                      DLNAExpandableItemInfo item = new DLNAExpandableItemInfo(serverID, containerID, contentID, contentName, null, fileType ,listCount, true);
                      // The matching item is kept as the result but is still added to the list. If
                      // IDs repeat, the last match wins.
                      if (childSelectedID != null && childSelectedID.equals(contentID)) {
                         childSelectedItem = item;
                      }
                      list.add(item);
                      listCount++;
                    } else {
                        if (!mbVirtualFolderAdd) {
                            DLNAExpandableItemInfo item = new DLNAExpandableItemInfo(serverID, containerID, mCurContainerName, null, fileType , index, listCount, false);
                            list.add(item);
                            listCount++;
                            mbVirtualFolderAdd = true;
                        }
                    }
                    cursor.moveToNext();
                }
            }
            else {
                Log.w(LOG_TAG, "[HTCAlbum][queryContentList][selectedID]: empty cursor");
            }
        } catch (Exception e) {
            // Errors are only logged, and any match found before the failure is still returned.
            Log.e(LOG_TAG, "[HTCAlbum][queryContentList][selectedID]Error:" + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return childSelectedItem; 
    }
    
    private DLNAExpandableItemInfo getNoPhotoVideoItem() {
        // Placeholder built with empty IDs and name, type "UNKNOWN", index 0 and list position 0,
        // using the same constructor form as the combined item.
        DLNAExpandableItemInfo item = new DLNAExpandableItemInfo("", "", "", "", "UNKNOWN", 0, 0, false);
        return item;
    }
    
    public void refreshServers()
    {
        
        if (mServiceManager != null)
        {
            mServiceManager.reSearchDevices();
        }
    }

    /**
     * remove all sub-items of the target item
     * @param containerID
     */
    public void removeChildrenDirectoryInfo(String containerID)
    {
        if (containerID != null) {
            if (mServiceManager != null) {
                // The log below runs even when no service is attached.
                mServiceManager.removeChildrenBrowseFolder(containerID);
            }
            Log.i(LOG_TAG, "[HTCAlbum][removeChildrenDirectoryInfo]containerID:"+ containerID);
        }
    }

    public void addCurrentPageInfo() {
        if (mServiceManager != null && mCurrentPageInfo != null) {
            //Add the page of the content.
            DLNADirectoryInfo dirInfo = (DLNADirectoryInfo)mServiceManager.getDirectoryInfo();
            if (dirInfo != null) {
                Log.i(LOG_TAG, "addCurrentPageInfo: dirName:" + dirInfo.getName());
                // A directory with no pages receives the mCurrentPageInfo object itself. Otherwise
                // its top, bottom, direction and middle index are copied into the directory's
                // current page.
                if (dirInfo.getPageSize() == 0) {
                    dirInfo.addFilePage(mCurrentPageInfo);
                } else {
                    DLNAPageInfo pageInfo = dirInfo.getPageCurrent();
                    if (pageInfo != null) {
                        pageInfo.setTopIndex(mCurrentPageInfo.getTopIndex());
                        pageInfo.setBottomIndex(mCurrentPageInfo.getBottomIndex());
                        pageInfo.setDirection(mCurrentPageInfo.getDirection());
                        pageInfo.setMidIndex(mCurrentPageInfo.getMidIndex());
                    }
                }
                Log.i(LOG_TAG, "addCurrentPageInfo: topIndex:" + mCurrentPageInfo.getTopIndex() + ", bottomIndex:" + mCurrentPageInfo.getBottomIndex());
            }
        }
    }

    public void getCurrentPageInfo() {
        if (mServiceManager != null) {
            DLNADirectoryInfo dirInfo = (DLNADirectoryInfo)mServiceManager.getDirectoryInfo();
            if (dirInfo != null) {
                Log.i(LOG_TAG, "getCurrentPageInfo: dirName:" + dirInfo.getName());
                DLNAPageInfo pageInfo = dirInfo.getPageCurrent();
                if (pageInfo != null) {
                    Log.i(LOG_TAG, "getCurrentPageInfo: topIndex:" + pageInfo.getTopIndex() + ", bottomIndex:" + pageInfo.getBottomIndex());
                    // Holds the directory's own page object, so later range updates in
                    // queryContentList change that page directly.
                    mCurrentPageInfo = pageInfo;
                }
            }
        }
    }
    
    /**
     * add pages information to directory.
     * @param currentPageIndex
     * @param importPages
     */
    protected void addPagesInfo(int currentPageIndex,ArrayList<String> importPages) {
        if (importPages != null) {
            Log.i(LOG_TAG, "addPagesInfo: pageSize:" + importPages.size() );
            DLNADirectoryInfo dirInfo = (DLNADirectoryInfo)mServiceManager.getDirectoryInfo();
            if (dirInfo != null) {
                // Existing pages are removed before the import, and the index is set afterwards so
                // it refers to the imported pages.
                dirInfo.removeAllPages();
                dirInfo.importPages(importPages);
                dirInfo.setCurrentPageIndex(currentPageIndex);
                Log.i(LOG_TAG, "addPagesInfo: currentIndex" + currentPageIndex);
            }
        }
    }
    /**
     * clear the pages of the directory.
     */
    protected void removePagesInfo() {
        DLNADirectoryInfo dirInfo = (DLNADirectoryInfo)mServiceManager.getDirectoryInfo();
        if (dirInfo != null) {
            // Clears every page of the service's current directory.
            dirInfo.removeAllPages();
        }
    }
}
