/*
 * Replies to a broadcast that queries preference settings. Only when the ADW flag is enabled and
 * the action matches does it add this app's package name to the PACKAGE_LIST of the ordered
 * broadcast's result extras and start a background task. The task reads a fixed set of preference
 * and settings values and writes each one as a row of query id, package name, preference name and
 * value into a content provider using a single bulkInsert. It then inserts one more row named DONE
 * with the value TRUE. Each row carries the QUERY_ID taken from the intent. Failures are logged
 * and never propagate to the broadcast.
 */
package com.htc.album.helper;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.ACCFlagManager;
import com.htc.album.Customizable.CustAlbumCollection;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.util.ArrayList;

public class DevicewipeReceiver extends BroadcastReceiver
{
	/**
	 * The target for both the bulk preference rows and the final DONE row.
	 */
	private static final Uri uri = Uri.parse("content://com.htc.devicewipe.provider.settings");
	/**
	 * Holds the most recent task; each matching broadcast replaces it with a new one.
	 */
	private DevicewipeTask mDevicewipeTask = null;

	public DevicewipeReceiver()
	{}

	/**
	 * Runs on the main thread. Broadcasts with any other action do nothing beyond the debug logs.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (Constants.DEBUG)
		{
			Log.d("DevicewipeReceiver", "[DevicewipeReceiver][onReceive]+");
		}
		if (context == null)
		{
			Log.w("DevicewipeReceiver", "[DevicewipeReceiver][onReceive]- context is null");
			return;
		}
		
		if (!ACCFlagManager.enableADW()) {
			Log.w("DevicewipeReceiver", "[DevicewipeReceiver][onReceive]- Enabled_ADW is false");
			return;
		}

		if (intent.getAction().equals("com.htc.devicewipe.action.QUERY_PREFERENCE_SETTINGS"))
		{
			// Without a QUERY_ID the receiver neither adds its package to the result nor starts a
			// task, so it gives no reply at all.
			String queryId = intent.getStringExtra("QUERY_ID");
			if (queryId == null)
			{
				Log.w("DevicewipeReceiver", "[DevicewipeReceiver] queryId is null");
				return;
			}
			
			String packageName = context.getPackageName();
			// Passing true asks the framework to create an empty result Bundle when none exists
			// yet.
			Bundle bundle = getResultExtras(true);
			if (bundle == null)
			{
				Log.e("DevicewipeReceiver", "[DevicewipeReceiver] bundle is null");
				return;
			}
			// The list arrives from earlier receivers of the ordered broadcast. This package is
			// appended and the list is written back with setResultExtras, so later receivers and
			// the final result see it.
			ArrayList<String> packageNames = bundle.getStringArrayList("PACKAGE_LIST");
			packageNames.add(packageName);
			bundle.putStringArrayList("PACKAGE_LIST", packageNames);
			setResultExtras(bundle);

            // The provider writes and preference reads are done in the AsyncTask rather than
            // directly in onReceive on the main thread.
            mDevicewipeTask = new DevicewipeTask(packageName, context, queryId);
            mDevicewipeTask.execute();
			
		}
		if (Constants.DEBUG)
		{
			Log.d("DevicewipeReceiver", "[DevicewipeReceiver][onReceive]-");
		}
	}

    /**
     * Builds one ContentValues row per setting, 24 in all, each tagged with the same QUERY_ID and
     * PACKAGE_NAME, and sends them in one bulkInsert after every row is built. n holds the count
     * that bulkInsert returns and is logged in debug builds. n stays 0 if anything throws before
     * the insert, and in that case no rows are sent at all.
     */
    public void AddPrerferenceData(Context context, ContentResolver resolver, String packageName, String queryId)
    {
        int n = 0;
        try {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        // An initial capacity of 30 holds the 24 rows added below without the list resizing.
        ArrayList<ContentValues> cvsList = new ArrayList<ContentValues>(30);
        {
            // Each block reads its key with a default that is reported when the key was never
            // stored. For example, first_launch_events reports true when it is absent.
            boolean bIsFirst = preference.getBoolean("first_launch_events", true);
            ContentValues cv = new ContentValues();
            cv.put("QUERY_ID", queryId);
            cv.put("PACKAGE_NAME", packageName);
            cv.put("PREFERENCE_NAME", "first_launch_events");
            // PREFERENCE_VALUE keeps the type read in each block, which is boolean, int or String,
            // because ContentValues stores each put with its own type.
            cv.put("PREFERENCE_VALUE", bIsFirst);
            cvsList.add(cv);
        }
        {
            boolean bAutoRetriver = preference.getBoolean("event_auto_retrieve", false);
            ContentValues cv = new ContentValues();
            cv.put("QUERY_ID", queryId);
            cv.put("PACKAGE_NAME", packageName);
            cv.put("PREFERENCE_NAME", "event_auto_retrieve");
            cv.put("PREFERENCE_VALUE", bAutoRetriver);
            cvsList.add(cv);
        }
        {
            int nPhotoPos = preference.getInt("photo_position", 0);
            ContentValues cv = new ContentValues();
            cv.put("QUERY_ID", queryId);
            cv.put("PACKAGE_NAME", packageName);
            cv.put("PREFERENCE_NAME", "photo_position");
            cv.put("PREFERENCE_VALUE", nPhotoPos);
            cvsList.add(cv);
        }
        {
            String sKeyFolderName = preference.getString("key_folder_name", "");
            ContentValues cv = new ContentValues();
            cv.put("QUERY_ID", queryId);
            cv.put("PACKAGE_NAME", packageName);
            cv.put("PREFERENCE_NAME", "key_folder_name");
            cv.put("PREFERENCE_VALUE", sKeyFolderName);
            cvsList.add(cv);
        }
        {
            // The stored path is itself used as a preference key for an int.
            String sLastFilePath = preference.getString(
                    "FastCameraImagePreviewHelper_key_lastest_file_path",
                    "");
            int nLastFileValue = 0;
            if (sLastFilePath.length() > 0)
            {
                // The lookup is skipped when no path is stored, so the count stays 0.
                nLastFileValue = preference.getInt(sLastFilePath, 0);
            }
            ContentValues cv = new ContentValues();
            cv.put("QUERY_ID", queryId);
            cv.put("PACKAGE_NAME", packageName);
            cv.put("PREFERENCE_NAME",
                    "FastCameraImagePreviewHelper_key_lastest_file_path");
            // The value is sent as the path, a comma and the count. For example, a path "/a/b.jpg"
            // with a stored int of 3 gives "/a/b.jpg,3", and no stored path gives ",0".
            cv.put("PREFERENCE_VALUE", new StringBuilder().append(sLastFilePath).append(",")
                    .append(nLastFileValue).toString());
            cvsList.add(cv);
        }
        {
            boolean bShotExpand = preference.getBoolean(
                    "FastCameraImagePreviewHelper_key_burst_shot_expand",
                    false);
            ContentValues cv = new ContentValues();
            cv.put("QUERY_ID", queryId);
            cv.put("PACKAGE_NAME", packageName);
            cv.put(
                    "PREFERENCE_NAME",
                    "FastCameraImagePreviewHelper_key_burst_shot_expand");
            cv.put("PREFERENCE_VALUE", bShotExpand);
            cvsList.add(cv);
        }
        {
            String sFolderType = preference.getString("folder_type", "");
            ContentValues cv = new ContentValues();
            cv.put("QUERY_ID", queryId);
            cv.put("PACKAGE_NAME", packageName);
            cv.put("PREFERENCE_NAME", "folder_type");
            cv.put("PREFERENCE_VALUE", sFolderType);
            cvsList.add(cv);
        }
        {
            String sKeyBucketId = preference.getString("key_bucket_id", "");
            ContentValues cv = new ContentValues();
            cv.put("QUERY_ID", queryId);
            cv.put("PACKAGE_NAME", packageName);
            cv.put("PREFERENCE_NAME", "key_bucket_id");
            cv.put("PREFERENCE_VALUE", sKeyBucketId);
            cvsList.add(cv);
        }
        {
            int nFirstPosY = preference.getInt("first_positionY", 0);
            ContentValues cv = new ContentValues();
            cv.put("QUERY_ID", queryId);
            cv.put("PACKAGE_NAME", packageName);
            cv.put("PREFERENCE_NAME", "first_positionY");
            cv.put("PREFERENCE_VALUE", nFirstPosY);
            cvsList.add(cv);
        }
        {
            // The default is the ordinal of TIMELINE, so this setting is stored as an enum
            // ordinal. Reordering ALBUM_COLLECTION would change what existing stored numbers mean.
            int nKeyAlbumCollect = preference.getInt("KEY_ALBUM_COLLECTION",CustAlbumCollection.ALBUM_COLLECTION.TIMELINE.ordinal());
            ContentValues cv = new ContentValues();
            cv.put("QUERY_ID", queryId);
            cv.put("PACKAGE_NAME", packageName);
            cv.put("PREFERENCE_NAME", "KEY_ALBUM_COLLECTION");
            cv.put("PREFERENCE_VALUE", nKeyAlbumCollect);
            cvsList.add(cv);
        }
        {
            // An absent intro_share key reports -1 rather than 0; intro_edit below follows the
            // same rule.
            int share = preference.getInt("intro_share", -1);
            ContentValues cv = new ContentValues();
            cv.put("QUERY_ID", queryId);
            cv.put("PACKAGE_NAME", packageName);
            cv.put("PREFERENCE_NAME", "intro_share");
            cv.put("PREFERENCE_VALUE", share);
            cvsList.add(cv);
        }
        {
            int edit = preference.getInt("intro_edit", -1);
            ContentValues cv = new ContentValues();
            cv.put("QUERY_ID", queryId);
            cv.put("PACKAGE_NAME", packageName);
            cv.put("PREFERENCE_NAME", "intro_edit");
            cv.put("PREFERENCE_VALUE", edit);
            cvsList.add(cv);
        }

        {
            int gallerycount = preference.getInt("enter_gallery_count", 0);
            ContentValues cv = new ContentValues();
            cv.put("QUERY_ID", queryId);
            cv.put("PACKAGE_NAME", packageName);
            cv.put("PREFERENCE_NAME", "enter_gallery_count");
            cv.put("PREFERENCE_VALUE", gallerycount);
            cvsList.add(cv);
        }
        {
            boolean bShow = preference.getBoolean("showTag", true);
            ContentValues cv = new ContentValues();
            cv.put("QUERY_ID", queryId);
            cv.put("PACKAGE_NAME", packageName);
            cv.put("PREFERENCE_NAME", "showTag");
            cv.put("PREFERENCE_VALUE", bShow);
            cvsList.add(cv);
        }
        {
            // This value comes from GallerySettingsHelper rather than from the preferences object.
            // The same call is sent again further down under key_event_name_auto_retrieve_state,
            // so both rows carry one value.
            int retrieveState = GallerySettingsHelper.getAutoRetrieveEnableState(context);
            ContentValues cv = new ContentValues();
            cv.put("QUERY_ID", queryId);
            cv.put("PACKAGE_NAME", packageName);
            cv.put("PREFERENCE_NAME", "com.htc.album.SETTING_EVENT_NAME_AUTO_RETRIEVE");
            cv.put("PREFERENCE_VALUE", retrieveState);
            cvsList.add(cv);
        }
        {
            boolean bexpandKey = preference.getBoolean(
                    "continuous_shot_ask_expand_setting", true);
            ContentValues cv = new ContentValues();
            cv.put("QUERY_ID", queryId);
            cv.put("PACKAGE_NAME", packageName);
            cv.put("PREFERENCE_NAME",
                    "continuous_shot_ask_expand_setting");
            cv.put("PREFERENCE_VALUE", bexpandKey);
            cvsList.add(cv);
        }
        {
            String sBurstShot = preference.getString(
                    "key_BurstShot_CoverFilePath", "");
            ContentValues cv = new ContentValues();
            cv.put("QUERY_ID", queryId);
            cv.put("PACKAGE_NAME", packageName);
            cv.put("PREFERENCE_NAME", "key_BurstShot_CoverFilePath");
            cv.put("PREFERENCE_VALUE", sBurstShot);
            cvsList.add(cv);
        }
        {
            String sZoeCover = preference
                    .getString("key_Zoe_CoverFilePath", "");
            ContentValues cv = new ContentValues();
            cv.put("QUERY_ID", queryId);
            cv.put("PACKAGE_NAME", packageName);
            cv.put("PREFERENCE_NAME", "key_Zoe_CoverFilePath");
            cv.put("PREFERENCE_VALUE", sZoeCover);
            cvsList.add(cv);
        }
        {
            boolean isplaying = preference.getBoolean("key_dlna_playing", false);
            ContentValues cv = new ContentValues();
            cv.put("QUERY_ID", queryId);
            cv.put("PACKAGE_NAME", packageName);
            cv.put("PREFERENCE_NAME", "key_dlna_playing");
            cv.put("PREFERENCE_VALUE", isplaying);
            cvsList.add(cv);
        }
        {
            String sRender = preference.getString("Render", "");
            ContentValues cv = new ContentValues();
            cv.put("QUERY_ID", queryId);
            cv.put("PACKAGE_NAME", packageName);
            cv.put("PREFERENCE_NAME", "Render");
            cv.put("PREFERENCE_VALUE", sRender);
            cvsList.add(cv);
        }
        {
            boolean brepeat = preference.getBoolean("dmc_repeat", false);
            ContentValues cv = new ContentValues();
            cv.put("QUERY_ID", queryId);
            cv.put("PACKAGE_NAME", packageName);
            cv.put("PREFERENCE_NAME", "dmc_repeat");
            cv.put("PREFERENCE_VALUE", brepeat);
            cvsList.add(cv);
        }
        {
            boolean bisThumbnailMute = preference.getBoolean("ZeroMuteInThumbnailView", true);
            ContentValues cv = new ContentValues();
            cv.put("QUERY_ID", queryId);
            cv.put("PACKAGE_NAME", packageName);
            cv.put("PREFERENCE_NAME", "ZeroMuteInThumbnailView");
            cv.put("PREFERENCE_VALUE", bisThumbnailMute);
            cvsList.add(cv);
        }
        {
            int eventNameAutoRetrieveState = GallerySettingsHelper
                    .getAutoRetrieveEnableState(context);
            ContentValues cv = new ContentValues();
            cv.put("QUERY_ID", queryId);
            cv.put("PACKAGE_NAME", packageName);
            cv.put("PREFERENCE_NAME", "key_event_name_auto_retrieve_state");
            cv.put("PREFERENCE_VALUE", eventNameAutoRetrieveState);
            cvsList.add(cv);
        }
        {
            // Like the auto-retrieve state, this boolean comes from GallerySettingsHelper, not
            // from the shared preferences read above.
            boolean termsAndConditionsState = GallerySettingsHelper
                    .getTermsAndConditionsState(context);
            ContentValues cv = new ContentValues();
            cv.put("QUERY_ID", queryId);
            cv.put("PACKAGE_NAME", packageName);
            cv.put("PREFERENCE_NAME", "key_terms_and_conditions");
            cv.put("PREFERENCE_VALUE", termsAndConditionsState);
            cvsList.add(cv);
        }
        // The one-element array is too small for 24 rows, so toArray allocates a new ContentValues
        // array of exactly the list's size.
        ContentValues[] cvs = cvsList.toArray(new ContentValues[1]);

        // bulkInsert returns the number of rows the provider reports as inserted.
        n = resolver.bulkInsert(uri, cvs);
        }
        catch (Exception e)
        {
            // A ClassCastException from a key stored under another type than the one read, or any
            // provider failure, ends up here. A failure in the reads happens before bulkInsert, so
            // none of the rows are sent.
            Log.w("DevicewipeReceiver",
                    new StringBuilder().append("[AddPrerferenceData][Excep]").append(e).toString());
        }
        finally
        {
            if (Constants.DEBUG)
            {
                Log.d("DevicewipeReceiver",
                        new StringBuilder().append("[AddPrerferenceData]-").append(n).toString());
            }
        }
    }
	
	/**
	 * An inner, non-static class, so it can call the enclosing receiver's AddPrerferenceData. It
	 * keeps the context and resolver from construction until onPostExecute.
	 */
	private class DevicewipeTask extends AsyncTask<Void, Void, Void>{
	    public String mPackageName = null;
	    public Context mContext = null;
	    public ContentResolver mResolver = null;
	    public String mQueryId = null;
	    
	    public DevicewipeTask(String packageName, Context context, String queryId) {
            mPackageName = packageName;
            mContext = context;
            // The resolver is fetched in the constructor on the main thread and used later on the
            // worker thread.
            mResolver = mContext.getContentResolver();
            mQueryId = queryId;
        }

        @Override
	    protected Void doInBackground(Void... params)
        {
	        doDevicewipeTask();
            return null;
        }
	    
	    @Override
        protected void onPostExecute(Void result) {
            // Drops the context and resolver once the work has finished; onCancelled leaves them
            // set.
            mContext = null;
            mResolver = null;
        }
	    
	    @Override
        protected void onCancelled() {
        }
	    
        protected void doDevicewipeTask()
        {

            try
            {
                // AddPrerferenceData catches its own exceptions, so the DONE row below is still
                // inserted even when the bulk rows failed.
                AddPrerferenceData(mContext, mResolver, mPackageName, mQueryId);
                ContentValues cv = new ContentValues();
                cv.put("QUERY_ID", mQueryId);
                cv.put("PACKAGE_NAME", mPackageName);
                // DONE is written in a separate insert after the bulk data, so it comes after the
                // preference rows have been attempted.
                cv.put("PREFERENCE_NAME", "DONE");
                cv.put("PREFERENCE_VALUE", "TRUE");
                mResolver.insert(uri, cv);
            }
            catch (Exception ex)
            {
                Log.w("DevicewipeReceiver", "DevicewipeReceiverExcep:" + ex);
            }
        }
	}
}
