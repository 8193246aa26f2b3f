/*
 * Carries one file through processing: the source fields describe the input media and the
 * processed fields the output, with -1 or null meaning unknown or not yet produced.
 */
package com.htc.album.processor;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

public class FileInfo{
	public String mSourcePath = null;

	public String mSourceType = null;
	public Uri mSourceUri = null;
	public ParcelFileDescriptor mParcelFileDescriptor = null;

	public long mSourceDateModified = -1;
	public long mSourceDateTaken = -1;
	public long mSourceSize = -1;
	public double mSourceLatitude = -1d;
	public double mSourceLongtitude = -1d;
	public int mSourceOrientation = 0;
	public long mSourceHtcType = 0;

	/**
	 * When true, processSingleFile returns RESULT_FAILED without checking storage.
	 */
	public boolean mNotSupported = false;

	/**
	 * Checked on disk by findFileFromCache and scanned by scanSingleFile.
	 */
	public String mProcessedPath = null;
	public String mProcessedType = "image/jpeg";
	public Uri mProcessedUri = null;
	public long mProcessedSize = -1;
	public boolean isNewZoe = false;
	public int mExIndex = -1;
	public int mIndex = -1;

	public Uri mSourceUrl = null;
	public String mSourceService = null;
	public String mSourceDisplayName = null;
}
