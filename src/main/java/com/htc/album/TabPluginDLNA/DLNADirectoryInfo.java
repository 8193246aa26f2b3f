package com.htc.album.TabPluginDLNA;

import android.os.Parcel;
import android.os.Parcelable;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.util.ArrayList;

/**
 * Holds one directory's ID and name plus a list of cached pages, with a cursor (mIndexPage) into
 * that list. It can be passed in a Parcel.
 */
public class DLNADirectoryInfo implements Parcelable {
	private final static String LOG_TAG = DLNADirectoryInfo.class.getName();

	public static final Parcelable.Creator<DLNADirectoryInfo> CREATOR = new Parcelable.Creator<DLNADirectoryInfo>() {

		@Override
		public DLNADirectoryInfo createFromParcel(Parcel in) {
			return new DLNADirectoryInfo(in);
		}

		@Override
		public DLNADirectoryInfo[] newArray(int size) {
			return new DLNADirectoryInfo[size];
		}
	};

	// Private variables
	private String mID = null;
	private String mName = null;
	private ArrayList<DLNAPageInfo> mListPages = new ArrayList<DLNAPageInfo>();
	private int mIndexPage = 0;

	/**
	 * Constructor
	 */
	public DLNADirectoryInfo() {
	}

	protected DLNADirectoryInfo(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Create an empty page
	 */
	public DLNAPageInfo createEmtpyPage() {
		// Size is read before the add, so the first page sets the cursor to 0 and each later page
		// moves it onto the page just appended.
		int nPageSize = mListPages.size();
		DLNAPageInfo pageInfo = new DLNAPageInfo();
		mListPages.add(pageInfo);
		if (nPageSize != 0) {
			mIndexPage++;
		} else {
			mIndexPage = 0; // First page
		}
		Log.w(LOG_TAG, "[HTCAlbum][DLNADirectoryInfo]Add New empty page...");
		return pageInfo;
	}

	/**
	 * Import pages
	 * 
	 * @param importInfo
	 */
	public void importPages(ArrayList<String> importInfo) {
		// The list is flat, with four strings per page: direction, top, middle, bottom. This is
		// the order exportPages writes. A null or empty list adds nothing.
		if (null != importInfo) {
			int nPageSize = importInfo.size();
			if (0 != nPageSize) {
				// nIndex also advances three times inside the body, so each pass uses one
				// four-string group. A size not divisible by four throws
				// IndexOutOfBoundsException, and a non-numeric entry throws NumberFormatException.
				for (int nIndex = 0; (nPageSize > nIndex); nIndex++) {
					DLNAPageInfo pageInfo = new DLNAPageInfo();
					pageInfo.setDirection(Integer.parseInt(importInfo.get(nIndex)));
					pageInfo.setTopIndex(Integer.parseInt(importInfo.get(++nIndex)));
					pageInfo.setMidIndex(Integer.parseInt(importInfo.get(++nIndex)));
					pageInfo.setBottomIndex(Integer.parseInt(importInfo.get(++nIndex)));

					mListPages.add(pageInfo);
					mIndexPage = mListPages.size() - 1;
				}
			}
		}
	}

	/**
	 * Export pages
	 * 
	 * @return structure of int {direction, top, middle, bottom, direction, top, middle, bottom...}
	 */
	public ArrayList<String> exportPages() {
		// Returns null, not an empty list, when no pages are cached. Null entries in the page list
		// are skipped, so the result is always a multiple of four long.
		ArrayList<String> exportInfo = null;
		DLNAPageInfo pageInfo = null;
		int nPageSize = mListPages.size();
		if (0 != nPageSize) {
			exportInfo = new ArrayList<String>();
			for (int nIndex = 0; (nPageSize > nIndex); nIndex++) {
				pageInfo = mListPages.get(nIndex);
				if (null != pageInfo) {
					exportInfo.add(String.valueOf(pageInfo.getDirection()));
					exportInfo.add(String.valueOf(pageInfo.getTopIndex()));
					exportInfo.add(String.valueOf(pageInfo.getMidIndex()));
					exportInfo.add(String.valueOf(pageInfo.getBottomIndex()));
				}
			}
		}

		return exportInfo;
	}

	/**
	 * set the ID of this object
	 * 
	 * @param szID
	 *            the ID to be set
	 */
	public void setID(String szID) {
		mID = szID;
	}

	/**
	 * return the ID of this object
	 * 
	 * @return the ID of this object
	 */
	public String getID() {
		return mID;
	}

	/**
	 * set the Name of this object
	 * 
	 * @param szName
	 *            the Name to be set
	 */
	public void setName(String szName) {
		mName = szName;
	}

	/**
	 * return the Name of this object
	 * 
	 * @return the Name of this object
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Get page size
	 * 
	 * @return the number of cached page
	 */
	public int getPageSize() {
		return mListPages.size();
	}

	/**
	 * Set current page Index
	 * 
	 * @param nIndex
	 */
	public void setCurrentPageIndex(int nIndex) {
		mIndexPage = nIndex;
	}

	/**
	 * get current page Index
	 * 
	 * @return return page index
	 */
	public int getCurrentPageIndex() {
		return mIndexPage;
	}

	public void printCurrentPageLog() {

	}

	/**
	 * Get the current page information
	 * 
	 * @return current page object
	 */
	public DLNAPageInfo getPageCurrent() {
		// Never returns null. An empty list gets a fresh first page, and a cursor at or past the
		// end is pulled back to the last page.
		DLNAPageInfo pageInfo = null;

		int nPageSize = mListPages.size();
		if (0 == nPageSize) {
			// There is no page
			pageInfo = new DLNAPageInfo();
			mListPages.add(pageInfo);
			nPageSize = 1;
			mIndexPage = 0; // First page
		}

		if (Constants.DEBUG)
			Log.d(LOG_TAG, "[HTCAlbum][DLNADirectoryInfo][getPageCurrent]: " + mIndexPage + "/" + nPageSize);

		// Adjust cursor index
		if (nPageSize <= mIndexPage) {
			mIndexPage = nPageSize - 1;
		}

		pageInfo = mListPages.get(mIndexPage);

		pageInfo.setIntermediate(true); // Set the intermediate flag in order to
		// see all data of pages
		return pageInfo;
	}

	/**
	 * Get next page information
	 * 
	 * @return next page object
	 */
	public DLNAPageInfo getPageNext() {
		// Moves the cursor forward one page and returns the page that was current before the move,
		// marked with direction 1. At the last page, a new page copying its top, middle and bottom
		// indexes is appended first. With an empty list, the new first page is returned and the
		// cursor stays at 0.
		DLNAPageInfo pageInfo = null;
		DLNAPageInfo pageInfoNext = null;
		int nPageSize = mListPages.size();

		if (0 == nPageSize) {
			Log.w(LOG_TAG, "[HTCAlbum][DLNADirectoryInfo][getPageNext]: Create first page...");

			pageInfo = new DLNAPageInfo();
			mListPages.add(pageInfo);
			mIndexPage = 0; // First page
		} else {
			if ((0 <= mIndexPage) && (nPageSize > (mIndexPage + 1))) {
				// Get the next page
				Log.w(LOG_TAG, "[HTCAlbum][DLNADirectoryInfo][getPageNext]: Next page...");
				pageInfo = mListPages.get(mIndexPage);
				mIndexPage++;
			} else {
				// Create new page
				if (mIndexPage >= nPageSize) {
					Log.e(LOG_TAG, "[HTCAlbum][DLNADirectoryInfo][getPageNext]: index is out of pagesize");
					return null;
				}
				Log.w(LOG_TAG, "[HTCAlbum][DLNADirectoryInfo][getPageNext]: Create new page...");

				// Index plus one is out of page size
				pageInfo = mListPages.get(mIndexPage);
				pageInfoNext = new DLNAPageInfo();

				// Synchronize top, middle and bottom index
				pageInfoNext.setTopIndex(pageInfo.getTopIndex());
				pageInfoNext.setMidIndex(pageInfo.getMidIndex());
				pageInfoNext.setBottomIndex(pageInfo.getBottomIndex());

				Log.w(LOG_TAG, "[HTCAlbum][DLNADirectoryInfo][getPageNext]: sync previous info");

				mListPages.add(pageInfoNext);
				mIndexPage++;
			}
		}

		pageInfo.setDirection(1);

		if (Constants.DEBUG) {
			Log.d(LOG_TAG, "[HTCAlbum][DLNADirectoryInfo][getPageNext]: DirN: " + mName);
			Log.d(LOG_TAG, "[HTCAlbum][DLNADirectoryInfo][getPageNext]: Dir: " + pageInfo.getDirection());
			Log.d(LOG_TAG, "[HTCAlbum][DLNADirectoryInfo][getPageNext]: Top: " + pageInfo.getTopIndex());
			Log.d(LOG_TAG, "[HTCAlbum][DLNADirectoryInfo][getPageNext]: Mid: " + pageInfo.getMidIndex());
			Log.d(LOG_TAG, "[HTCAlbum][DLNADirectoryInfo][getPageNext]: Bot: " + pageInfo.getBottomIndex());
			Log.d(LOG_TAG, "[HTCAlbum][DLNADirectoryInfo][getPageNext]: " + mIndexPage + "/" + mListPages.size());
		}

		// Set the intermediate flag in order to see all data of this page
		mListPages.get(mIndexPage).setIntermediate(true);

		return pageInfo;
	}

	/**
	 * Get previous page information
	 * 
	 * @return previous page object
	 */
	public DLNAPageInfo getPagePrevious() {
		// Returns null and changes nothing when the list is empty or the cursor is on the first
		// page. Otherwise it marks the current page with direction -1, copies the previous page's
		// bottom index into its middle index, and moves the cursor back one.
		DLNAPageInfo pageInfo = null;
		DLNAPageInfo pageInfoPrev = null;

		int nPageSize = mListPages.size();
		if (0 != nPageSize && 0 < mIndexPage) {
			pageInfo = mListPages.get(mIndexPage);
			pageInfo.setDirection(-1);
			if (1 <= mIndexPage)
				pageInfoPrev = mListPages.get(mIndexPage - 1);
			mIndexPage--;
			if (mIndexPage < 0) {
				mIndexPage = 0;
			}

			if (Constants.DEBUG) {
				Log.d(LOG_TAG, "[HTCAlbum][DLNADirectoryInfo][getPagePrevious]: DirN: " + mName);
			}
			if (null != pageInfoPrev) {
				Log.w(LOG_TAG, "[HTCAlbum][DLNADirectoryInfo][getPagePrevious]: Prev Bot: " + pageInfoPrev.getBottomIndex());
				pageInfo.setMidIndex(pageInfoPrev.getBottomIndex());
			}

			if (Constants.DEBUG) {
				Log.d(LOG_TAG, "[HTCAlbum][DLNADirectoryInfo][getPagePrevious]: Dir: " + pageInfo.getDirection());
				Log.d(LOG_TAG, "[HTCAlbum][DLNADirectoryInfo][getPagePrevious]: Top: " + pageInfo.getTopIndex());
				Log.d(LOG_TAG, "[HTCAlbum][DLNADirectoryInfo][getPagePrevious]: Mid: " + pageInfo.getMidIndex());
				Log.d(LOG_TAG, "[HTCAlbum][DLNADirectoryInfo][getPagePrevious]: Bot: " + pageInfo.getBottomIndex());
				Log.d(LOG_TAG, "[HTCAlbum][DLNADirectoryInfo][getPagePrevious]: " + mIndexPage + "/" + mListPages.size());
			}

			// Set the intermediate flag in order to see all data of this page
			mListPages.get(mIndexPage).setIntermediate(true);
		}

		return pageInfo;
	}

	/**
	 * Appends the page and moves the cursor onto it, as createEmtpyPage does. Returns false only
	 * for a null page.
	 */
	public boolean addFilePage(DLNAPageInfo pageInfo) {
		boolean bResult = false;
		if (pageInfo != null) {
			if (mListPages != null) {
				int nPageSize = mListPages.size();
				mListPages.add(pageInfo);
				if (nPageSize == 0) {
					mIndexPage = 0; // First page
				} else {
					mIndexPage++;
				}
			}
			Log.i(LOG_TAG, "[HTCAlbum][DLNADirectoryInfo]Add File page");
			bResult = true;
		}
		return bResult;
	}

	public void removeAllPages() {
		if (null != mListPages) {
			mListPages.clear();
			mIndexPage = 0;
		}
	}

	/**
	 * Read order must match writeToParcel: ID, name, cursor, then the page list. Pages are
	 * appended to the existing list, not replacing it.
	 */
	public void readFromParcel(Parcel in) {
		mID = in.readString();
		mName = in.readString();
		mIndexPage = in.readInt();
		in.readList(mListPages, DLNADirectoryInfo.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mID);
		out.writeString(mName);
		out.writeInt(mIndexPage);
		out.writeList(mListPages);
	}
}
