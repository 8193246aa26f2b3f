/*
 * Mirrors the platform MediaStore files table into the MediaManagerStore files table for images
 * and videos. syncMP2MMP walks both tables in ascending _id pages of 500. Each MMP page is loaded
 * into a map, then MP rows up to the same last _id are matched against it. Unmatched MMP rows are
 * deleted, changed or migrated rows are updated, and MP-only rows are queued for bulk insert once
 * removeRedundantInsert has dropped the ids MMP already holds. abort() clears a flag that the walk
 * checks before each page, but a one-time migration, tracked in shared preferences, ignores that
 * flag.
 */
package com.htc.mediamanager.providers.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;

import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.LOG;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class MMPScanner {
  private static String MMP_Preference = "com.htc.mmp.pref";
  private static String MMP_Migration = "mmp_migration";
  /**
   * Columns compared leniently: an MP null never counts as a change here, so MMP may keep its own
   * values for these.
   */
  private static final List<String> MMP_PostModifiedColumns = new ArrayList<String>(Arrays.asList("datetaken","latitude","longitude"));
  /**
   * Every MediaProviderColumns column except the three above; the static block removes them so
   * those three are compared only under the lenient rule.
   */
  private static final List<String> MP_MMP_CompareColumns = new ArrayList<String>(Arrays.asList(MMPConstants.MediaProviderColumns));
  static {
    for(String s:MMP_PostModifiedColumns){
      MP_MMP_CompareColumns.remove(s);
    }
  }

  private Context mContext;
  private ContentResolver mContentResolver;
  private Uri mMMPFilesUri;
  private Uri mMPFilesUri; 
  /**
   * Cleared by abort(); read before the walk and before each MMP and MP page.
   */
  private boolean mScan = true;
  /**
   * Starts true when MMPService reports a bound client; a caller can force it and a single-id scan
   * always sets it. While false, matched rows are not compared, so outside migration only inserts
   * and deletes happen.
   */
  private boolean mDoCompare = false;
  private int mCompareCount;

  public MMPScanner(Context context) {
    mContext = context;
    mContentResolver = mContext.getContentResolver();
    mMMPFilesUri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
    mMPFilesUri  = MediaStore.Files.getContentUri("external");
    
    //for Compare Service
    mDoCompare = MMPService.isBound();
  }

  public void abort() {
    mScan = false;
  }
  
  /**
   * Returns true once both tables have been walked to the end, or after one round for scanType 3;
   * returns false on abort or when an MP query yields a null cursor. scanType 3 syncs the single
   * id in the bundle's "MP_Sync_ID", 4 syncs images only, 5 videos only, and any other value both.
   */
  public boolean syncMP2MMP(int scanType, Bundle bundle, boolean isForceCompare) throws RemoteException{
  LOG.D("MMPScanner","syncMP");
    {
      Cursor cursor_o = null;
      try {
        // Probe query that matches no row: a null cursor means the media provider is not
        // answering, so the sync is postponed, while an exception is only printed and the sync
        // goes on.
        cursor_o = mContentResolver
            .query(
                mMPFilesUri,
                new String[]{MediaStore.Files.FileColumns._ID},
                MediaStore.Files.FileColumns._ID+" = 0", 
                null, null);
        if(cursor_o != null){
          cursor_o.close();
          cursor_o = null;
        }else{
          LOG.W("MMPScanner","MPCursor[1] return null skip sync at this moment");
          return false;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }finally{
        if(cursor_o != null){
          cursor_o.close();
        }
      }
    }
    
    // Once forced, the field stays true for later calls on this instance.
    mDoCompare = mDoCompare || isForceCompare;
    
    boolean doMigrate = false;
    SharedPreferences pref = mContext.getSharedPreferences(MMP_Preference, Context.MODE_PRIVATE);
    int migration = pref.getInt(MMP_Migration, 0);
    // A migration value of 0 means not yet migrated, and the query tests whether MP accepts the
    // migration column set. On success every matched row is rewritten and scanType becomes 2,
    // covering both types; on failure the flag is set to 1 so migration is not attempted again.
    if(migration == 0) {
      try {
        Cursor cursor = mContentResolver.query(mMPFilesUri, MMPConstants.MediaProviderColumns_Migration, MediaStore.Files.FileColumns._ID+" = 0", null, null);
        if(cursor != null) {
          cursor.close();
        }
        
        //Enforce Compare
        scanType = 2;
        doMigrate = true;
      } catch(Exception e) {
        LOG.D("MMPScanner", "Skip Data Migration");
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.putInt(MMP_Migration, 1);
        editor.commit();
      }
    }
    
    String select_filter=null;
    if(scanType == 3){
    
      Long id_l = bundle.getLong("MP_Sync_ID");
      if(id_l!=null && id_l>0) {
        select_filter = " ("+MediaStore.Files.FileColumns.MEDIA_TYPE+" = "+MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
        +" OR "+MediaStore.Files.FileColumns.MEDIA_TYPE+" = "+MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
        +")"+" AND ("+MediaStore.Files.FileColumns._ID+"="+id_l+")";
        //Enforce Compare
        mDoCompare = true;
      } else {
        LOG.W("MMPScanner", "Invalid Argument: No ID while Scan");
      }
         
    } else if(scanType == 5){
      //Video
      select_filter = " ("+MediaStore.Files.FileColumns.MEDIA_TYPE+" = "+MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO+")";
    } else if(scanType == 4){
      //Photo
      select_filter = " ("+MediaStore.Files.FileColumns.MEDIA_TYPE+" = "+MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE+")";
    } else{
      //All
      select_filter = " ("+MediaStore.Files.FileColumns.MEDIA_TYPE+" = "+MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
      +" OR "+MediaStore.Files.FileColumns.MEDIA_TYPE+" = "+MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
      +")";
    }
    
    // Excludes rows whose path ends in dng.
    select_filter = select_filter + " AND "+MediaStore.Files.FileColumns.DATA+" not like '%dng' ";
        
    Cursor mpCursor = null;
    Cursor mmpCursor = null;
    
    if(mScan || doMigrate){
          String debugString = "";
          ContentValues mmpValues = new ContentValues();
          
          long bfTime = System.currentTimeMillis();
          // UpdateMmpValues queues inserts, UpdateMpValues queues updates and mmpRedundantValues
          // holds deletion candidates, all keyed by _id.
          HashMap<Long,ContentValues> UpdateMmpValues = new HashMap<Long,ContentValues>();
          HashMap<Long,ContentValues> UpdateMpValues = new HashMap<Long,ContentValues>();
          HashMap<Long,ContentValues> mmpRedundantValues = new HashMap<Long,ContentValues>();

          //get cursor with selected types
          int mmpCount = -1;
          int mpCount = -1;
          mCompareCount = 0;
          int cumulate_insert = 0;
          int cumulate_update = 0;
          int cumulate_delete = 0;
          
          try{
            // Both cursors start below every real _id, so the first page begins at the smallest
            // id.
            long mmp_id_cursor_last 
              = Long.MIN_VALUE; //For MMP Data [Latest order by _id]
            long mp_id_cursor_last
              = Long.MIN_VALUE; //For MP Data  [Latest order_by _id]
            int query_limit=500;
            
            Uri mmpLimitUri = mMMPFilesUri.buildUpon()
                .appendQueryParameter("limit", String.valueOf(query_limit))
                .build();
            
            Uri mpLimitUri = mMPFilesUri.buildUpon()
                .appendQueryParameter("limit", String.valueOf(query_limit))
                .build();

            // MMP pages use _id > last. MP uses either the same open form or the bounded (mp_last,
            // mmp_last] form, which lines MP up with the current MMP page.
            String mmpRoundWhere = android.provider.MediaStore.Files.FileColumns._ID+">?";
            String mpRoundWhere = android.provider.MediaStore.Files.FileColumns._ID+">?";
            String mpRoundWhereWithLimit = mpRoundWhere+" and "+android.provider.MediaStore.Files.FileColumns._ID+"<=?";

            if(select_filter!=null) {
              mmpRoundWhere += " and ("+select_filter+")";
              mpRoundWhere += " and ("+select_filter+")";
              mpRoundWhereWithLimit += " and ("+select_filter+")";
            }    
                        
            LOG.D("MMP_DEBUG","[syncMP2MMP]");
            LOG.D("MMP_DEBUG","[syncMP2MMP][mmpWhere]"+mmpRoundWhere);
            LOG.D("MMP_DEBUG","[syncMP2MMP][mpWhere]"+mpRoundWhere);
            LOG.D("MMP_DEBUG","[syncMP2MMP][mpWhere_limitID]"+mpRoundWhereWithLimit);
            
            String mmpUpdateWhere = android.provider.MediaStore.Files.FileColumns._ID+"=?";
            
            String []arg_cursor_last={""};
            String []arg_cursor_last_ex={"",""};
            String []arg_path_cache={""};
            
            // Every write to MMP in this method goes through this URI with insertdata=false.
            Uri.Builder builder = mMMPFilesUri.buildUpon();
            Uri mmpOnlyArgUri = builder.appendQueryParameter("insertdata", "false")
                .build();
            
            ContentValues tmpTargetValues = new ContentValues();
            ContentValues tmpSrcValues = new ContentValues();
            
            int inline_scan_round=0;
            
          
            boolean bContinue=true;
            while(true){
              // Abort is honoured only when no migration runs; a migration always runs to the end.
              if(!mScan&&!doMigrate){
                LOG.D("MMPScanner","abort - comparing - MP");
                return false;
              }
              
              //------------------------------------ 
              // 1.MMP Part with limit query
              //------------------------------------ 
              arg_cursor_last[0] = ""+mmp_id_cursor_last;
              if(mmpCursor!=null) {
                mmpCursor.close();
                mmpCursor = null;
              }
  
              // Once an MMP page comes back empty, MMP is not queried again and later rounds only
              // page through MP.
              if(mmpCount!=0){
                mmpCursor = mContentResolver
                    .query( mmpLimitUri,
                        MMPConstants.MediaProviderColumns,
                        mmpRoundWhere, 
                        arg_cursor_last, 
                        android.provider.MediaStore.Files.FileColumns._ID);
                
                if(mmpCursor==null){
                  mmpCount=0;
                }else{
                  mmpCount = mmpCursor.getCount();
                }
                
                if(mmpCursor!=null && mmpCount>0){
                  while(mmpCursor.moveToNext()){
                    long id_l=mmpCursor.getLong(0);
                    mmpValues = new ContentValues();
                    MMPUtils.cursorRowToContentValues(mmpCursor, mmpValues);
                    // Every MMP row starts as a deletion candidate; a matching MP row removes it
                    // below.
                    mmpRedundantValues.put(id_l, mmpValues);
                    mmp_id_cursor_last=id_l;
                  }
                }
                // Reset so the MP loop runs at least once for this MMP page.
                mpCount=-1;
              }
                
              
              //------------------------------------ 
              // 2.MP Part with limit query
              //------------------------------------ 
              if(mpCursor!=null) {
                mpCursor.close();
                mpCursor = null;
              }
              
              bContinue=true;
              int range_cursor_round_num=0;
              // Pages through MP until the current MMP page range is covered. Example: the MMP
              // page holds ids 2, 5 and 9, so mmp_last is 9; the MP query for (min, 9] returns 2,
              // 7 and 9. Ids 2 and 9 are matched and compared, 7 becomes an insert, 5 stays in the
              // map and is deleted in step 3, and an mpCount of 3, below 500, ends the loop.
              for(;mpCount!=0&&bContinue;range_cursor_round_num++){
                
                if(!mScan&&!doMigrate){
                  LOG.D("MMPScanner","abort - comparing - MMP");
                  return false;
                }
                
                // Migration reads the wider migration column set from MP, so the update rewrites
                // those columns.
                String[] targetColumns = MMPConstants.MediaProviderColumns;
                if(doMigrate) {
                  targetColumns = MMPConstants.MediaProviderColumns_Migration;
                }
                
                if(mmpCount!=0){
                  //Query MP DB with range overlapping
                  arg_cursor_last_ex[0] = ""+mp_id_cursor_last;
                  arg_cursor_last_ex[1] = ""+mmp_id_cursor_last;
                  mpCursor = mContentResolver
                      .query( mpLimitUri,
                          targetColumns,
                          mpRoundWhereWithLimit, 
                          arg_cursor_last_ex, 
                          android.provider.MediaStore.Files.FileColumns._ID);
                }else{
                  //Query MP DB with increase range
                  arg_cursor_last[0] = ""+mp_id_cursor_last;
                  mpCursor = mContentResolver
                      .query( mpLimitUri,
                          targetColumns,
                          mpRoundWhere, 
                          arg_cursor_last, 
                          android.provider.MediaStore.Files.FileColumns._ID);
                }
                if(mpCursor==null) {
                  LOG.W("MMPScanner","MPCursor[500] return null skip sync at this moment");
                  return false;
                }
                
                mpCount = mpCursor!=null?mpCursor.getCount():0;
                //while column data is Mediaprovider's ROW data, but field names as MMPConstants.MediaProviderColumns
                if(mpCursor!=null && mpCount>0){
                  while(mpCursor.moveToNext()){
                    long id_l=mpCursor.getLong(0);
                    mp_id_cursor_last=id_l;
  
                    // A hit means the row exists in both tables.
                    tmpTargetValues = mmpRedundantValues.get(id_l);
                    {
                      if(tmpTargetValues!=null)
                      {                               
                        tmpSrcValues = new ContentValues();
                        MMPUtils.cursorRowToContentValues(mpCursor, tmpSrcValues);
                        
                        mmpRedundantValues.remove(id_l);
                        
                        // Parsed as doMigrate || (mDoCompare && !same): migration updates every
                        // matched row, and otherwise a row is updated only when compare is on and
                        // a column differs.
                        if(doMigrate || mDoCompare 
                             && !IsSameContentValues(tmpSrcValues,
                                 tmpTargetValues, 
                                 MP_MMP_CompareColumns, 
                                 MMP_PostModifiedColumns))
                        {
                          //Update Candidate
                          ContentValues upValues=new ContentValues(tmpSrcValues);
                          // Htc type detection is skipped for paths isSelFieFile accepts, while
                          // insert candidates always get it.
                          if (!MMPUtils.isSelFieFile(upValues.getAsString("_data"))) {
                            HtcFormatDetector.getHtcType(upValues);
                          }
                          //Overwrite
                          UpdateMpValues.put(id_l,upValues);
                        }else{
                          // An unchanged row is just dropped from the deletion map.
                          continue;
                        }
                      }else{
                        //Insert Candidate
                        tmpSrcValues = new ContentValues();
                        MMPUtils.cursorRowToContentValues(mpCursor, tmpSrcValues);
                        HtcFormatDetector.getHtcType(tmpSrcValues);
                        UpdateMmpValues.put(id_l, tmpSrcValues);
                      }
                    }
                  }
                }
                // Stops when MP returned a short page, leaving nothing more in range, when the
                // last MP id reached the MMP page end, or in open mode after one MP page so queued
                // inserts can be flushed each round.
                if(mpCount!=query_limit||mp_id_cursor_last==mmp_id_cursor_last || mmpCount==0){
                  bContinue=false;
                }
              }
              
              //3.Delete From MMP
              int deleted_r=0;
              // Left-over ids lie in the MMP page range but had no MP row up to mmp_last, so they
              // no longer exist in MP.
              if(mmpRedundantValues.size()>0){
                deleted_r=MMPUtils.bulkDeleteHelper(mContext, mContentResolver, mmpOnlyArgUri, MMPUtils.LongArraytoPrimitives(mmpRedundantValues.keySet().toArray(new Long[mmpRedundantValues.size()])));
                mmpRedundantValues.clear();
                cumulate_delete += deleted_r;
              }
              
              
              //4.Update MMP for MP change /unchange
              int updated_r=0;
              // One update per row, matched by _id.
              if(UpdateMpValues.size()>0){
                Long arr_key[]=UpdateMpValues.keySet().toArray(new Long[UpdateMpValues.size()]);
                Long i;
                for(int k=0;k<arr_key.length;k++){
                  arg_path_cache[0]=""+(i=(Long)arr_key[k]);
                  updated_r+=mContentResolver.update(mmpOnlyArgUri, UpdateMpValues.get(i), mmpUpdateWhere, arg_path_cache);    
                }
                UpdateMpValues.clear();
              }
              
              //5.Insert to MMP
              int inserted_r=0;
              // Inserts are batched and flushed only at 50 or more, or at the end. Ids already
              // present in MMP are removed first, and the dedup parameter is added to the URI.
              if(UpdateMmpValues.size()>=50){
                //remove those already exists
                removeRedundantInsert(UpdateMmpValues);
                if(!UpdateMmpValues.isEmpty()){
                  mmpOnlyArgUri = mmpOnlyArgUri.buildUpon()
                      .appendQueryParameter("key_dedup", "val_skip")
                      .build();

                inserted_r=mContentResolver.bulkInsert(mmpOnlyArgUri, 
                     UpdateMmpValues.values().toArray(new ContentValues[UpdateMmpValues.size()]));
                cumulate_insert += inserted_r;
                UpdateMmpValues.clear();
                }
              }
              
              inline_scan_round++;
  
              LOG.D("MMPScanner", 
                  "Sync: #"+inline_scan_round+":"+range_cursor_round_num+", "+deleted_r
                  +":"+inserted_r
                  +":"+updated_r
                  +":"+UpdateMmpValues.size()
                  +", "+mpCount
                  +", "+mmpCount
                  );
              
              // Finishes when both tables are exhausted, while a single-id scan stops after one
              // round. Queued inserts are flushed, with dedup added only if earlier batches were
              // inserted or more than 20 rows remain.
              if((mmpCount==0&&mpCount==0) || scanType == 3){
                if(!UpdateMmpValues.isEmpty()){
                  removeRedundantInsert(UpdateMmpValues);
                  if(!UpdateMmpValues.isEmpty()){
                    if(cumulate_insert>0 || UpdateMmpValues.size()>20){
                      mmpOnlyArgUri = mmpOnlyArgUri.buildUpon()
                      .appendQueryParameter("key_dedup", "val_skip") 
                      .build();
                    }
                    inserted_r=mContentResolver.bulkInsert(mmpOnlyArgUri, 
                        UpdateMmpValues.values().toArray(new ContentValues[UpdateMmpValues.size()]));
                    UpdateMmpValues.clear();
                    cumulate_insert += inserted_r;
                  }
                }
                // Counters joined for the timing log written in the finally block.
                debugString = "#"+cumulate_insert
                    +","+cumulate_update
                    +","+cumulate_delete
                    +","+mCompareCount
                    +"#"+debugString;
                break;
              }
            }
          } 
          finally{
            if(mmpCursor!=null)
              mmpCursor.close();
            if(mpCursor!=null)
              mpCursor.close();
            
            mmpRedundantValues.clear();
            UpdateMmpValues.clear();
            UpdateMpValues.clear();
            
            long ntMs=System.currentTimeMillis();
            LOG.D("MMPScanner", "[syncMP2MMP]["+(ntMs-bfTime)+"]"+debugString);
          }
          
          // Reached only when the walk ends without throwing, so a migration that throws is
          // retried on the next call.
          if(doMigrate) {
            SharedPreferences.Editor editor = pref.edit();
            editor.clear();
            editor.putInt(MMP_Migration, 1);
            editor.commit();
          }
        return true;
        }else{
          LOG.D("MMPScanner","abort - beginning");
          return false;
        }
    }

  /**
   * Removes from the map every id that already exists in MMP, so bulkInsert does not add
   * duplicates. Callers pass a non-empty map, and the where clause gets one placeholder per key:
   * three ids give "_id IN (?,?,?)". Query exceptions are printed, not thrown.
   */
  private void removeRedundantInsert(HashMap<Long, ContentValues> selected_insert){
    if(selected_insert==null) {
      LOG.D("MMPScanner","[removeRedundantInsert] InsertCache is null");
      return;
    }      
    String wheres = "";
    int i=0;
    for(;i<selected_insert.size();i++){
      if(i==0) {
        wheres+="_id IN (";
      } else {
        wheres+=",";
      }
      wheres+="?";
    }
    wheres+=")";
    
    Long arr[] = selected_insert.keySet().toArray(new Long[selected_insert.size()]);
    String args[] = new String[arr.length];
    for(i=0;i<arr.length;i++){
      args[i]=String.valueOf(arr[i]);
    }
    
    Cursor cor = null;
    try {
      cor=mContentResolver.query(mMMPFilesUri, new String[] {"_id"}, wheres, args, null, null);
      if(cor!=null) {
        while(cor.moveToNext()){
          long id = cor.getLong(0);
          LOG.D("MMPScanner", "[removeRedundantInsert] Has duplicate id:"+id);
          selected_insert.remove(id);
        }
      }
    }catch(Exception e) {
      e.printStackTrace();
    }finally {
      if(cor!=null) {
        cor.close();
      }
    }  
  }

  
  /**
   * Returns true when the MP values (values1) match the MMP values (values2), compared as strings.
   * Columns in list_compare2 must match exactly, nulls included. Columns in list_notnull count
   * only when values1 is not null: an MP latitude of null against an MMP value of 25.0 still
   * counts as the same. Each true result increments mCompareCount.
   */
  private boolean IsSameContentValues(ContentValues values1,
      ContentValues values2, List<String> list_compare2,
      List<String> list_notnull) {
      for(String key:list_compare2) {
        String value1 = values1.getAsString(key);
        String value2 = values2.getAsString(key);
        if(value1!=null) {
          if(!value1.equals(value2)) return false;          
        }else if(value2!=null){
          return false;
        }
      }
      
      for(String key:list_notnull) {
        String value1 = values1.getAsString(key);
        String value2 = values2.getAsString(key);
        if(value1!=null&&!value1.equals(value2)) {
          return false;
        }
      }
      
      mCompareCount++;
      return true;
    }
}
