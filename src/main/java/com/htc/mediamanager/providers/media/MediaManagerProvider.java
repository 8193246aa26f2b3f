/*
 * Routes every content request to one of five child providers, chosen by the first path segment of
 * the request URI. SCHEMA_MATCHER maps that segment to an index in the static mProviders array,
 * which onCreate fills at fixed slots 0 to 4. Each data operation (insert, query, update, delete,
 * bulkInsert, applyBatch, openFile) looks up the index, delegates to the child, and logs the
 * elapsed time and caller in a finally block. call handles named string commands directly, without
 * routing. Routed calls throw IllegalStateException if the slot is still null, so onCreate must
 * have filled the array first.
 */
package com.htc.mediamanager.providers.media;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.htc.mediamanager.IntentServiceMedia;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.providers.cloud.CloudProvider;
import com.htc.mediamanager.providers.location.LocationCacheProvider;
import com.htc.mediamanager.providers.mediacollection.MediaCollectionProvider;
import com.htc.mediamanager.providers.tagcollection.TagCollectionProvider;
import com.htc.mediamanager.utils.DumpDBUtils;
import com.htc.mediamanager.utils.PermissionUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaManagerProvider extends ContentProvider{
  
    private static final Uri MEDIA_MANAGER_URI = Uri.parse("content://mediamanager");
    /**
     * Registered in onCreate for the scan-finished action; it lives as long as this provider
     * instance.
     */
    private BroadcastReceiver mDynamicMMReceiver = new MMReceiver();
    /**
     * Holds provider indexes whose bulkInsert goes to the ContentProvider base implementation
     * instead of the child. The constructor adds 1 on every instantiation, so duplicates can pile
     * up; only contains() is used, so duplicates have no effect.
     */
    private static ArrayList<Integer> disableBulkInsert = new ArrayList<Integer>();
    private static ArrayList<Integer> disableApplyBatch = new ArrayList<Integer>();
    static {
        // Index 0 (the media child) normally runs batches through the base applyBatch;
        // checkApplyBatchOption can override this for a single batch.
        disableApplyBatch.add(0);
    }
    /**
     * Slots are 0 MediaManagerProviderImpl, 1 MediaCollectionProvider, 2 TagCollectionProvider, 3
     * LocationCacheProvider and 4 CloudProvider, all set in onCreate. The array is static, so
     * every instance of this class shares it, and the last onCreate to run wins.
     */
    private static IBaseProvider[] mProviders = new IBaseProvider[5];// inner
                                                                     // child
                                                                     // providers
    private static final HashMap<String, Integer> SCHEMA_MATCHER = new HashMap<String, Integer>();
    static {
        SCHEMA_MATCHER.put("Tag_info_Table", 2);
        SCHEMA_MATCHER.put("Image_tab_Table", 2);
        SCHEMA_MATCHER.put("Neg_Image_tab_Table", 2);
        SCHEMA_MATCHER.put("location_city", 3);
        SCHEMA_MATCHER.put("location_place", 3);
        SCHEMA_MATCHER.put("location_place_group", 3);
        SCHEMA_MATCHER.put("location_map", 3);

        // MediaCollectionProvider
        SCHEMA_MATCHER.put("groups", 1);
        SCHEMA_MATCHER.put("albums", 1);
        SCHEMA_MATCHER.put("addresses", 1);

        SCHEMA_MATCHER.put("cloud_tag_info", 1);
        SCHEMA_MATCHER.put("cloud_tag_content", 1);
        // MediaManagerProviderImpl
        SCHEMA_MATCHER.put("media", 0);
        // CloudProvider
        SCHEMA_MATCHER.put("cloud", 4);
    }

    /**
     * Marks the media collection index for base-class bulkInsert, which inserts each row through
     * this class's insert.
     */
    public MediaManagerProvider() {
        disableBulkInsert.add(1);
    }

    // Debug Info
    private void printMediaProviderLog(String preTag,String debugMessage,long bfTime){
        // Output has the form tag[elapsedMillis] message, where the elapsed time is measured from
        // the start tick the caller captured.
        LOG.D("MediaManagerProvider",preTag+"["+(System.currentTimeMillis()-bfTime)+"]"+debugMessage);
    }
    /**
     * Matches the Binder calling pid against the running processes to label the caller for logs.
     * Outside a binder transaction the calling pid is this process's own. Every routed operation
     * calls this, so each request pays for a linear scan of the process list.
     */
    public String GetProviderCaller(Context context)
    {
        int pid = Binder.getCallingPid();
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> lstAppInfo = am.getRunningAppProcesses();
        for(ActivityManager.RunningAppProcessInfo ai : lstAppInfo)
        {
            if(ai.pid == pid)
            {
                return (ai.processName + ", PID:"+pid);
            }
        }
        
        return ("<unknown caller>" + ", PID:"+pid);

    }
    @Override
    public boolean onCreate() {
        LOG.D("MediaManagerProvider", "[onCreate]+ ");
        Context context = getContext();
        // The notification is shown before any child exists, so it cannot depend on the children.
        PermissionUtils.showNotification(context, null);
        // Each child is created and initialized before it is stored, so a slot is non-null only
        // after that child's onCreate has returned.
        MediaManagerProviderImpl mMediaManagerProvider = new MediaManagerProviderImpl(this);
        mMediaManagerProvider.onCreate(context);
        mProviders[0] = mMediaManagerProvider;

        MediaCollectionProvider mMediaCollectionProvider = new MediaCollectionProvider(this);
        mMediaCollectionProvider.onCreate(context);
        mProviders[1] = mMediaCollectionProvider;

        TagCollectionProvider mTagProvider = new TagCollectionProvider();
        mTagProvider.onCreate(context);
        mProviders[2] = mTagProvider;

        IBaseProvider locationCacheProvider = new LocationCacheProvider(this);
        locationCacheProvider.onCreate(context);
        mProviders[3] = locationCacheProvider;
        
        IBaseProvider cloudProvider = new CloudProvider(this);
        cloudProvider.onCreate(context);
        mProviders[4] = cloudProvider;

        // Dynamic broadcast register.
        try {            
            IntentFilter dynamicFilter = new IntentFilter("com.htc.intent.action.MMP_SCAN_FINISHED");
            // From API 26 the call passes RECEIVER_EXPORTED; on both paths only senders holding
            // the given permission can deliver the broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) // targetSdk 34 requires the export flag
                context.registerReceiver(mDynamicMMReceiver, dynamicFilter, "com.htc.sense.permission.MEDIAMANAGER.ACCESS_MM", null, Context.RECEIVER_EXPORTED);
            else context.registerReceiver(mDynamicMMReceiver, dynamicFilter, "com.htc.sense.permission.MEDIAMANAGER.ACCESS_MM", null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        LOG.D("MediaManagerProvider", "[onCreate]-");
        return false;
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        Bundle saveBundle = null;
        LOG.I("MediaManagerProvider", "[call] method = " + method);
        LOG.I("MediaManagerProvider", "[call] arg = " + arg);
        if (TextUtils.isEmpty(method))
            return saveBundle;

        if (method.equals("MMP_CALL_COMMAND_GET_VERSION")) {
            saveBundle = new Bundle();
            // The version is sent as a float under a key equal to the command name; callers must
            // read it with getFloat.
            saveBundle.putFloat("MMP_CALL_COMMAND_GET_VERSION", 1.6F);
        } else if (method.equals("MMP_CALL_COMMAND_GET_MMPDB_VERSION")) {
            saveBundle = new Bundle();
            saveBundle.putInt("MMP_CALL_COMMAND_GET_MMPDB_VERSION", 
                       MediaManagerProviderImpl.getDatabaseVersion(getContext()));
        } else if (method.equals("debug_dumpdb")) {
            DumpDBUtils.dumpDBToSdcard(getContext());
        } else if (method.equals("com.htc.providers.mediamanager.Intent.ACTION_CLEARSOURCES")) {
           // The work is handed to IntentServiceMedia, which runs outside this binder call; the
           // caller's extras are forwarded unchanged and the result is null.
           Intent intent= new Intent(getContext(),IntentServiceMedia.class);
           intent.setAction("com.htc.providers.mediamanager.Intent.ACTION_CLEARSOURCES");
           intent.putExtras(extras); 
           this.getContext().startService(intent);
        } else if (method.equals("MMP_CALL_COMMAND_CLONE_SOURCES")) {
            if (extras != null) {
                Uri sourceUri = extras.getParcelable("MMP_CALL_COMMAND_CLONE_SOURCES_SOURCE_URI");
                ArrayList<Uri> destinationUri = extras
                        .getParcelableArrayList("MMP_CALL_COMMAND_CLONE_SOURCES_DESTINATION_URI");
                saveBundle = new Bundle();
                try {
                    // The result is true or false from the clone utility; any exception it throws
                    // is turned into false, so callers get a Bundle either way.
                    saveBundle.putBoolean("MMP_CALL_COMMAND_GET_CLONE_SOURCES_RESULT",
                                    MMPCloneSourceUtils.MMPCloneSources(getContext(), sourceUri, destinationUri, extras));
                } catch (Exception e) {
                    saveBundle.putBoolean("MMP_CALL_COMMAND_GET_CLONE_SOURCES_RESULT", false);
                    e.printStackTrace();
                }
            }
        } else if (method.equals("MMP_CALL_COMMAND_GET_LOST_PERMISSION")) {
            // checkSelfPermission exists only from API 23, so older releases return null and not
            // an empty list.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return saveBundle;
            ArrayList<String> resultList = new ArrayList<String>();
            saveBundle = new Bundle();
            // Only external storage read is checked; when it is granted the Bundle still carries
            // an empty list.
            if (getContext().checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                resultList.add("android.permission.READ_EXTERNAL_STORAGE");
            }
            saveBundle.putStringArrayList("MMP_CALL_COMMAND_GET_LOST_PERMISSION_RESULT", resultList);
        } else {
            LOG.I("MediaManagerProvider", "[call] nuknow command = " + method);
        }
        return saveBundle;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        String StrLog="";long bfTick=System.currentTimeMillis();
        try{
             // The log text is built before dispatch, so the finally block logs the request even
             // when the child throws.
             StrLog=" uri=" + uri + ", initValues=" + initialValues + ", caller:" + GetProviderCaller(getContext());
            int match = getProviderIndexForUri(uri);
            if (match >= 0 && mProviders[match] != null) {
                return mProviders[match].insert(uri, initialValues);
            } else {
                // This is reached when the segment is not in SCHEMA_MATCHER (index -1) or when
                // that child slot has not been filled yet.
                throw new IllegalStateException("MediaManagerProvider::insert - Unknown URL: " + uri.toString());
            }
        }finally{
            printMediaProviderLog("[insert]",StrLog,bfTick);
        }   
    }

    @Override
    public Cursor query(Uri uri, String[] projectionIn, String selection, String[] selectionArgs, String sort) {
        String StrLog="";long bfTick=System.currentTimeMillis();
        try{
             StrLog=" uri=" + uri + ", selection=" + selection + ", caller:" + GetProviderCaller(getContext());
            int match = getProviderIndexForUri(uri);
            if (match >= 0 && mProviders[match] != null) {
                Cursor cursor = mProviders[match].query(uri, projectionIn, selection, selectionArgs, sort);
                if (cursor != null) {
                    // The row count is prefixed to the log, for example "#12# uri=...". Calling
                    // getCount here makes the cursor count its rows before it is returned.
                    StrLog = "#" + cursor.getCount() + "#" + StrLog;
                }
                return cursor;
            } else {
                throw new IllegalStateException("MediaManagerProvider::query - Unknown URL: " + uri.toString());
            }
        }finally{
            printMediaProviderLog("[query]",StrLog,bfTick);
        }   
    }

    @Override
    public int update(Uri uri, ContentValues initialValues, String userWhere, String[] whereArgs) {
        String StrLog="";long bfTick=System.currentTimeMillis();
        try{
            String strArgs="";
            if(whereArgs==null){
                StrLog=" uri="+uri+", userWhere="+userWhere+", initValues="+initialValues+", caller:" + GetProviderCaller(getContext());
            }else{
                // Arguments are joined with a trailing comma, so {"a","b"} is logged as "a,b,".
                for(String strTmp:whereArgs){strArgs+=strTmp+",";}
                StrLog=" uri="+uri+", userWhere="+userWhere+", whereArgs="+strArgs+" initValues=" + initialValues+ ", caller:" + GetProviderCaller(getContext());
            }
            
            int match = getProviderIndexForUri(uri);
            if (match >= 0 && mProviders[match] != null) {
                int result  = mProviders[match].update(uri, initialValues, userWhere, whereArgs);
                // The affected-row count is put in front, in the same "#n#" form the other
                // operations use.
                StrLog ="#"+result+"#"+StrLog;
                return result;
            } else {
                throw new IllegalStateException("MediaManagerProvider::update - Unknown URL: " + uri.toString());
            }
        }finally{
            printMediaProviderLog("[update]",StrLog,bfTick);
        } 
    }

    @Override
    public int delete(Uri uri, String userWhere, String[] whereArgs) {
        String StrLog="";long bfTick=System.currentTimeMillis();
        try{
            int match = getProviderIndexForUri(uri);
            if (match >= 0 && mProviders[match] != null) {
                // The log text is built only after the child returns, so a delete that throws is
                // logged with an empty message.
                int result = mProviders[match].delete(uri, userWhere, whereArgs);
                String strArgs="";
                if(whereArgs==null){
                    StrLog=" uri="+uri+", userWhere="+userWhere+", match:"+match+", caller:" + GetProviderCaller(getContext());
                }else{
                    for(String strTmp:whereArgs){strArgs+=strTmp+",";}
                    StrLog=" uri="+uri+", userWhere="+userWhere+", whereArgs="+strArgs+" match:"+match+", caller:" + GetProviderCaller(getContext());
                }
                StrLog="#"+result+"#"+StrLog;
                return result;
            } else {
                throw new IllegalStateException("MediaManagerProvider::delete - Unknown URL: " + uri.toString());
            }
        }finally{
            printMediaProviderLog("[delete]",StrLog,bfTick);
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String StrLog="";long bfTick=System.currentTimeMillis();
        try{
            int match = getProviderIndexForUri(uri);
            if (match >= 0 && mProviders[match] != null) {
                int result;
                // For index 1 the base bulkInsert calls this class's insert once per row, so each
                // row is routed and logged on its own. The other indexes receive the whole array
                // in a single child call.
                if (disableBulkInsert.contains(match)) {
                    LOG.D("MediaManagerProvider", "Do BulkInsert");
                    result = super.bulkInsert(uri, values);
                } else {
                   result = mProviders[match].bulkInsert(uri, values); 
                }

                StrLog=" uri=" + uri + ", caller:" + GetProviderCaller(getContext());
                StrLog="#"+result+"#"+StrLog;
                return result;
            } else {
                throw new IllegalStateException("MediaManagerProvider::bulkInsert - Unknown URL: " + uri.toString());
            }
        }finally{
            printMediaProviderLog("[BulkInsert]",StrLog,bfTick);
        }
    }

    private boolean CheckOperationsUri(ArrayList<ContentProviderOperation> operations,int index)
            throws OperationApplicationException{
        boolean AllMatch=true;
        for (int i = 0; i < operations.size(); i++) {
            Uri temp = operations.get(i).getUri();
            int tmpIdx = getProviderIndexForUri(temp);
            if(tmpIdx != index){
                AllMatch=false;
                break;
            }
        }
        return AllMatch;
    }
    private boolean checkApplyBatchOption(ArrayList<ContentProviderOperation> operations,int match){
        
        if(match==0){ // only the media provider
            // A null or empty list returns false, so the default path is used.
            if(operations==null||operations.size()==0)return false; 
            Uri uri = operations.get(0).getUri(); // operation should have at least one param.
            String key = uri.getQueryParameter("\u200bkey"); // key value
            
            if("true".equals(key)){
                return true;
            }else{
                return false;
            }
        }else{
            return false;
        }
    }
    
    /**
     * Public access to the base applyBatch, which applies each operation in turn through this
     * class's insert, update and delete, and so routes and logs each one again.
     */
    public ContentProviderResult[] applyBatchHelper(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        return super.applyBatch(operations);
    }
    
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        
        String StrLog="";long bfTick=System.currentTimeMillis();
        // An empty list throws IndexOutOfBoundsException here, before the try. A batch whose URIs
        // map to more than one index returns null from the next line without being logged.
        Uri uri = operations.get(0).getUri();
        int match = getProviderIndexForUri(uri); 

        if(!CheckOperationsUri(operations,match))return null;
        
        try{
           if (match >= 0 && mProviders[match] != null) {
               ContentProviderResult[] result = null;
               // For example, a media batch with the flag set to true goes to child 0 directly. A
               // media batch without it goes to the base per-operation path, because 0 is in
               // disableApplyBatch. Batches for indexes 1 to 4 always go to their child.
               if(checkApplyBatchOption(operations,match)){
                   result = mProviders[match].applyBatch(operations);
               }else{
                   if (disableApplyBatch.contains(match)) {
                       LOG.D("MediaManagerProvider", "Do ApplyBatch");
                       result = super.applyBatch(operations);
                   } else {
                       result = mProviders[match].applyBatch(operations); 
                   }
               }

              StrLog=" uri=" + uri + ", caller:" + GetProviderCaller(getContext());
              if (result != null) {
                  // A null result leaves the count prefix off the log.
                  StrLog = "#" + result.length + "#" + StrLog;
              }
              return result;   
           } else {
               throw new IllegalStateException("MediaManagerProvider::applyBatch - Unknown URL: " + uri.toString());
           }
        }finally{
           printMediaProviderLog("[applyBatch]", StrLog, bfTick);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String StrLog="";long bfTick=System.currentTimeMillis();
        try{
            StrLog=" uri=" + uri + ", mode=" + mode + ", caller:" + GetProviderCaller(getContext());
            int match = getProviderIndexForUri(uri);
            // Only the media child, at index 0, serves files; URIs for any other index end in the
            // exception below.
            if (match == 0 && mProviders[match] != null) {
                ParcelFileDescriptor result=mProviders[match].openFile(uri, mode);
                if(result!=null){
                     // The file descriptor is appended to the log only when the child returns a
                     // descriptor.
                     StrLog+="(" + result.getFileDescriptor()+")";
                }
                return result;
            } else {
                throw new IllegalStateException("MediaManagerProvider::applyBatch - Unknown URL: " + uri.toString());
            }
        }finally{
            printMediaProviderLog("[openFile]",StrLog,bfTick);
        }   
    }

    /**
     * Returns the MIME type for the given Uri, which is always empty.
     *
     * @param uri The Uri to query for the MIME type.
     * @return An empty string.
     */
    @Override
    public String getType(Uri uri) {
        // The lookup result is discarded; its only effect is to throw for a URI that has no path
        // segments.
        String result ="";getProviderIndexForUri(uri);
        return result;
    }
    
    private int getProviderIndexForUri(Uri uri) {
        // Only the first segment is used, so "media/images/3" maps to 0. A URI with no path
        // segments makes get(0) throw, and an unmapped segment gives -1, which callers treat as an
        // unknown URL.
        Integer ret =  SCHEMA_MATCHER.get(uri.getPathSegments().get(0));
        return (ret == null ? -1 : ret);
    }
    
}
