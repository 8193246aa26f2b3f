/*
 * Declares the content provider operations, namely query, insert, bulk insert, update, delete,
 * file opening and batch apply, with the same signatures as the matching
 * android.content.ContentProvider methods.
 */
package com.htc.mediamanager.providers.media;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public interface IBaseProvider {

	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs);
	public Uri insert(Uri uri, ContentValues values);
	public int bulkInsert(Uri uri, ContentValues[] values);
	public int delete(Uri uri, String selection, String[] selectionArgs);
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException;
	/**
	 * Unlike ContentProvider.onCreate, which takes no arguments, this one receives the Context as
	 * an argument.
	 */
	public boolean onCreate(Context context);
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException;
	
}
