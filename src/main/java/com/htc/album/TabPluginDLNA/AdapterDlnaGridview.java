/*
 * Grid adapter for DLNA browse results that always asks for the virtual more item when syncing.
 * Each sync handler ignores a null payload, merges it through syncListItem while tolerating a null
 * pointer failure, then updates the updating state and notifies the view. continueBrowseDown
 * requests the next page after the last browsed medium item.
 */
package com.htc.album.TabPluginDLNA;

import android.app.Activity;
import android.os.Message;
import android.widget.SectionIndexer;

import com.htc.album.AlbumUtility.Log;

public class AdapterDlnaGridview extends AdapterDlnaMediumItem implements SectionIndexer {
	/**
	 * Passed to every syncListItem call here, so grid syncs request the trailing virtual more
	 * item; the fullscreen adapter passes false.
	 */
	private boolean bAddVirtualMoreItem = true;
	private boolean bLoadingMoreItems = false;

    public AdapterDlnaGridview(Activity activity) {
        super(activity);
    }

    @Override
    public String getIdentity() {
        return "AdapterDlnaGridview";
    }

    /**
     * When set, the next onSyncList sends a full invalidation instead of a change notice and then
     * resets the flag, so it applies once.
     */
    protected boolean mInvalidateAdapter = false;

    protected void setInvalidateAdapter(boolean bv) {
        mInvalidateAdapter = bv;
    }

    @Override
	protected void onSyncRecentList(Message msg) {
        if (msg.obj != null) {
            Log.i("AdapterDlnaGridview", "[HTCAlbum][AdapterDlnaGridview][onSyncRecentList][DLNAFlow]...");
            // A null pointer thrown while merging is only logged; the notifications below still
            // run so the view reflects whatever was merged.
            try {
                syncListItem(msg.obj, bAddVirtualMoreItem);
            } catch (NullPointerException e) {
                Log.w("AdapterDlnaGridview", "[HTCAlbum][AdapterDlnaGridview][onSyncRecentList]: " + e);
            }
            onNotifyUpdateComplete();
            // A recent-list sync leaves the updating state on; only onSyncListComplete turns it
            // off.
            onNotifyUpdating(true);
            notifyDataSetChanged();
        }

    }

    @Override
	protected void onSyncList(Message msg) {
        if (msg.obj != null) {

            // Server info objects arriving as list data are skipped with a warning and trigger no
            // notification.
            if (!(msg.obj instanceof DLNAServerInfo)) {
                Log.d("AdapterDlnaGridview", "[HTCAlbum][AdapterDlnaGridview][onSyncList]: ...");
                try {
                    syncListItem(msg.obj, bAddVirtualMoreItem);
                } catch (NullPointerException e) {
                    Log.w("AdapterDlnaGridview", "[HTCAlbum][AdapterDlnaGridview][onSyncList]: " + e);
                }
                onNotifyUpdating(true);
                if (mInvalidateAdapter) {
                    notifyDataSetInvalidated();
                    mInvalidateAdapter = false;
                } else {
                    notifyDataSetChanged();
                }
            } else {
                Log.w("AdapterDlnaGridview", "[HTCAlbum][AdapterDlnaGridview][onSyncList][DLNAFlow]: skip server info notify...");
            }
        }

    }

    @Override
	protected void onSyncListComplete(Message msg) {
        if (msg.obj != null) {
            Log.d("AdapterDlnaGridview", "[HTCAlbum][AdapterDlnaGridview][onSyncListComplete][DLNAFlow]: ...");
            try {
                syncListItem(msg.obj, bAddVirtualMoreItem);
            } catch (NullPointerException e) {
                Log.w("AdapterDlnaGridview", "[HTCAlbum][AdapterDlnaGridview][onSyncListComplete]: " + e);
            }
            // After the final batch updating ends and the load-more flag is cleared, so
            // getLoadMoreState reports false.
            onNotifyUpdating(false);
            notifyDataSetChanged();
            setLoadMoreState(false);
        }
    }

	protected void browseCancel(String server, String containerID, long startIndex) {
		if (mServiceManager != null) {
			mServiceManager.browseCancel(server, containerID, startIndex);
		}
	}

	protected void continueBrowseDown() {
		if (mServiceManager != null) {
			int browsedCount = mList.size();
			// Only browses on when 1 to 198 entries are held; an empty list or one of 199 or more
			// entries sends no request.
			if (browsedCount > 0 && browsedCount < 199) {
				int startIndex = 0;
				int firstIndex = 0;
				// index of the last browsed medium item
				for (int i = browsedCount - 1; i >= 0; i--) {
					Object item = mList.get(i);
					if (item != null && item instanceof DLNAMediumInfo) {
						DLNAMediumInfo mediumInfo = (DLNAMediumInfo) item;
						startIndex = (int)mediumInfo.mIndexID;
						break;
					}
				}
				Log.i("AdapterDlnaGridview", "[HTCAlbum][AdapterDlnaGridview][continueBrowseDown]startIndex:" + startIndex);

				// index of the first browsed medium item
				for (int i = 0; i < browsedCount; i++) {
					Object item = mList.get(i);
					if (item != null && item instanceof DLNAMediumInfo) {
						DLNAMediumInfo mediumInfo = (DLNAMediumInfo) item;
						firstIndex =  (int) mediumInfo.mIndexID;
						break;
					}
				}
				Log.i("AdapterDlnaGridview", "[HTCAlbum][AdapterDlnaGridview][continueBrowseDown]firstIndex:" + firstIndex);
				Log.i("AdapterDlnaGridview", "[HTCAlbum][AdapterDlnaGridview][continueBrowseDown]browsedCount:" + browsedCount);
				// Example: 50 entries whose medium items span index IDs 0 to 49 give
				// doContinueBrowseDown(0, 50, 199, 50), continuing right after the last item.
				mServiceManager.doContinueBrowseDown(firstIndex, startIndex + 1, 199, browsedCount);
			}
		}
	}

	public void setLoadMoreState(boolean state) {
		bLoadingMoreItems = state;
	}

	public boolean getLoadMoreState() {
		return bLoadingMoreItems;
	}

    /**
     * One blank section with every position mapped to it, so the section indexer never splits the
     * grid.
     */
    @Override
    public Object[] getSections() {
        return new String[] { " " };
    }

    @Override
    public int getPositionForSection(int section) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }
}
