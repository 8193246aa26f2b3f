/*
 * Holds one entry of an expandable DLNA list, built either as a server row or as a folder or file
 * row. The name-based constructor sets the container ID to the "0" constant, which getDetail
 * reports as a server. The other two constructors take container, parent and type data instead,
 * and getDetail reports those as folders.
 */
package com.htc.album.TabPluginDLNA;

import android.graphics.Bitmap;

import com.htc.lib1.cc.widget.MoreExpandableItemInfo;

public class DLNAExpandableItemInfo extends MoreExpandableItemInfo {
	private String mId = null;
	private String mContainerID = null;
	private String mContainerName = null;
	private long mPos = -1;
	private String mParentID = null;
	private String mName = null;
	private String mImgPath = null;
	private Bitmap mImg = null;
	/**
	 * The first constructor leaves this at "UNKNOWN", so IsContainer returns false for entries
	 * built that way.
	 */
	private String mFileType = "UNKNOWN";
	private int mLevel = 0;

	private boolean mExpand = false;

	private long mStartIdx = 0;

	/**
	 * Starts true, so an entry counts as cancelled until setCancelled(false) is called.
	 */
	private boolean mIsCancelled = true;

	private String SERVER_CONTAINER_ID = "0";

	public DLNAExpandableItemInfo(String Id, String Name, String Path, long Pos, boolean isGroup) {
		super(Pos, isGroup);
		mId = Id;
		mName = Name;
		mImgPath = Path;
		mImg = null;
		mContainerID = SERVER_CONTAINER_ID;
	}

	/**
	 * The ContainerID argument is stored as the parent ID and mContainerID stays null, so
	 * getDetail takes the folder branch for these entries.
	 */
	public DLNAExpandableItemInfo(String serverID, String ContainerID, String ContainerName, String path, String type, long startIdx, long Pos, boolean isGroup) {
		super(Pos, isGroup);
		mId = serverID;
		mParentID = ContainerID;
		mContainerName = ContainerName;
		mImgPath = path;
		mFileType = type;
		mStartIdx = startIdx;
	}

	/**
	 * This constructor does not set mName or mStartIdx, so they stay null and 0.
	 */
	public DLNAExpandableItemInfo(String serverID, String parentID, String ContainerID, String ContainerName, String path, String type, long Pos, boolean isGroup) {
		super(Pos, isGroup);
		mId = serverID;
		mContainerID = ContainerID;
		mContainerName = ContainerName;
		mParentID = parentID;
		mImgPath = path;
		mFileType = type;
	}

	public String getDetail() {
		StringBuilder sb = new StringBuilder(128);
		// Calling equals on the constant means a null mContainerID gives false here instead of
		// throwing.
		if (SERVER_CONTAINER_ID.equals(mContainerID)) {
			sb.append(" [Server] mServerName = ").append(mName);
			sb.append(", children = ").append(this.getChildrenCount());
			sb.append(", mId = ").append(mId);
		} else {
			sb.append(" [Folder] mContainerName = ").append(mContainerName);
			sb.append(", mContainerID = ").append(mContainerID);
			sb.append(", mParentID = ").append(mParentID);
			sb.append(", children = ").append(this.getChildrenCount());
			sb.append(", mStartIdx = ").append(mStartIdx);
			sb.append(", mId = ").append(mId);
		}
		return sb.toString();
	}

	public String GetContainerID() {
		return mContainerID;
	}

	public String GetContainerName() {
		return mContainerName;
	}

	public void SetImgPath(String path) {
		mImgPath = path;
	}

	public String GetImgPath() {
		return mImgPath;
	}

	public Bitmap GetImg() {
		return mImg;
	}

	public String GetName() {
		return mName;
	}

	public String GetId() {
		return mId;
	}

	public String GetFileType() {
		return mFileType;
	}

	public boolean IsContainer() {
		// Only the type string "0" marks a container; null, "UNKNOWN" or any other value gives
		// false.
		if (mFileType != null && mFileType.equals("0"))
			return true;
		else
			return false;
	}

	public String GetParentID() {
		return mParentID;
	}

	public void setCancelled(boolean flag) {
		mIsCancelled = flag;
	}

	public boolean getCancelled() {
		return mIsCancelled;
	}
}
