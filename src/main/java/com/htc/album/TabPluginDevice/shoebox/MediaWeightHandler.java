/*
 * Collects per-media weighting actions in a static map and later sends them in batches to a submit
 * service on a background worker thread. pushAction and pushActionsWithPickerData record or update
 * one Item per media id and weight type. postActionsToEngine flattens the map into one task,
 * queues it on the single worker and empties the map. The worker sends each queued task as a
 * "com.htc.zero.SUBMIT" service intent, waits up to 10 seconds for more tasks, and then deletes
 * cached temp-conversion rows from the media provider before it exits. The next post starts a
 * fresh worker.
 */
package com.htc.album.TabPluginDevice.shoebox;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.album.helper.MediaProviderHelper;
import com.htc.album.processor.FlattenBaseProcessor;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.AlbumObjectManager;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.zero.Shoebox;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MediaWeightHandler {

    /**
     * The outer key is the media id and the inner key is the weight type, so there is at most one
     * Item per id and type pair.
     */
    private static ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, Item>>  mList = new ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, Item>> ();

    /**
     * Corrupted media is recorded only for type 8 with value 0, and ids of zero or below are
     * ignored. Videos get source 7 and everything else gets 1000. Repeated pushes add to the
     * stored value, for example (5,3,false,1) twice gives 2, except for type 8, where the latest
     * value replaces the old one, for example 4 then 9 gives 9.
     */
    public static void pushAction(int id,int type, boolean IsVideo, int nValue, boolean isCorrupted) {
        Log.d2("MediaWeightHandler", "[pushAction] id ", id, ", type ", type, " value ", nValue, ", isCorrupted = ", isCorrupted);
        if (!isCorrupted || (type == 8 && nValue == 0)) {
            if (id > 0) {            
                int source;
                if (IsVideo)
                    source = 7;
                else
                    source = 1000;
                if (!mList.containsKey(id)){
                    ConcurrentHashMap<Integer, Item> list = new ConcurrentHashMap<Integer, Item>();
                    Item item = new Item(id, type, source, nValue);
                    list.put(type, item);
                    mList.put(id, list);
                } else {
                    ConcurrentHashMap<Integer, Item> list = mList.get(id);
                    if (!list.containsKey(type)){
                        Item item = new Item(id, type, source, nValue);
                        list.put(type, item);
                    } else  {
                        Item item = list.get(type);
                        // Weight type 8 replaces the stored value instead of accumulating
                        if (type != 8) { 
                            item.mValue += nValue;
                        } else {
                            item.mValue = nValue;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Each Uri in the picker's EXTRA_STREAM list is resolved to its adapter item and recorded as
     * an image action of type 3 with value 1.
     */
    public static void pushActionsWithPickerData(MediaListAdapter adapter, Intent data){
        if (adapter == null || data == null) {
            if (Constants.DEBUG)
                Log.w("MediaWeightHandler", "[pushActionsWithPickerData]input param null " + adapter + ", " + data);
            return;
        }
        
        ArrayList<Parcelable> list = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (list != null) {
            for (Parcelable obj : list) {
                if (obj instanceof Uri) {
                    Uri mediaUri = (Uri) obj;                    
                    int pos = adapter.queryPosByUri(mediaUri);
                    GalleryMedia imgData = adapter.getItem(pos);
                    // Corrupted items are filtered here, so pushAction always receives isCorrupted
                    // false from this path.
                    if (imgData != null && !imgData.isCorrupted())
                        pushAction((int)imgData.Id(), 3,false, 1, imgData.isCorrupted());
                } else {
                    // The first element that is not a Uri stops the whole loop, so any later
                    // entries are not recorded.
                    break;
                }
            }
        }
    }

    public static void postActionsToEngine(Context context){
        if (Constants.DEBUG)
            Log.i("MediaWeightHandler", "[postActionsToEngine]");
        
        if (mList.size() == 0)
            return;
        // The capacity is the number of media ids, not the number of items; the list grows as
        // needed.
        ArrayList<Item> alist = new ArrayList<Item>(mList.size());
        
        for (ConcurrentHashMap<Integer, Item> itemList : mList.values()){
            for (Item item : itemList.values()){
                alist.add(item);
            }
        }
        // Getting the instance may create and start a new thread if the previous worker has
        // already finished.
        WorkerThread thread = WorkerThread.getInstance();
        thread.setContext(context);
        thread.pushTask(alist.toArray(new Item[alist.size()]));
        // The map is emptied after the snapshot is queued, so the next post sends only actions
        // recorded after this one.
        mList.clear();
    }

    /**
     * One weighting action. In the bundle the weight type is stored under "weight" and the value
     * is stored as a string.
     */
    private static class Item {
        public int mId = 0;
        public int mType = 0;
        public int mSource = 0;
        public int mValue = 0;

        public Item(int id, int type, int source, int value){
            this.mId = id;
            this.mType = type;
            this.mSource = source;
            this.mValue = value;
        }
        
        public Bundle getBundle(){
            Bundle bundle = new Bundle();
            bundle.putInt("source", mSource);
            bundle.putInt("fid", mId);
            bundle.putInt("weight", mType);
            bundle.putString("value", String.valueOf(mValue));
            return bundle;
        }
    }

    private static class WorkerThread extends Thread {
        /**
         * The single worker, replaced whenever it is missing or no longer alive.
         */
        private static WorkerThread mInstance = null;
        
        private ConcurrentLinkedQueue<Task> mQueue = new ConcurrentLinkedQueue<Task>();
        private boolean mInit = false;
        private Object mLocker = new Object();
        private Context mContext = null;
        
        public WorkerThread(){
            this.setPriority(MIN_PRIORITY);
        }

        /**
         * A finished Thread cannot be started again, so a dead worker is replaced by a newly named
         * and started one.
         */
        public static WorkerThread getInstance(){
            if (mInstance == null || !mInstance.isAlive()){
                mInstance = new WorkerThread();
                mInstance.setName("Shoebox weighting data worker");
                mInstance.start();                
            }
            return mInstance;
        }
        
        public void setContext(Context context){
            mContext = context;
        }
        
        /**
         * The task is enqueued before the notify, so a loop woken from its wait finds the task on
         * its poll.
         */
        public void pushTask(Item[] list){
            Task task = new Task();
            task.mList = list;
            mQueue.add(task);            
            
            synchronized (mLocker) {
                mLocker.notifyAll();
            }
        }
        
        @Override
        public void run() {
            Cursor cursor = null;
            try {
                // mInit forces at least one pass. After that the loop continues only while tasks
                // remain, and it is an empty poll after a wait that ends it. Example: one task
                // queued, then nothing for 10 s: the first pass sends it, the second pass waits,
                // polls null, and the loop exits.
                while (!mInit || mQueue.size() > 0) {
                    mInit = true;
                    if (mQueue.size() == 0){
                        synchronized (mLocker) {
                            // The wait is capped at 10000 ms, so an idle worker moves on to cache
                            // cleanup and ends even without a notify.
                            mLocker.wait(10000);
                        }
                    }                    
                    
                    Task task = mQueue.poll();
                    if (task != null){
                        if (Constants.DEBUG)
                            Log.d("MediaWeightHandler", "Poll task " + task.mList.length);
                        ArrayList<Bundle> list = new ArrayList<Bundle>();
                        for (Item item : task.mList){
                            list.add(item.getBundle());
                            if (Constants.DEBUG)
                                Log.d("MediaWeightHandler", "Post task " + item.mId + ", " + item.mType + ", " + item.mValue);
                        }
                        // One service intent per task with command 2, carrying every item's bundle
                        // under "weights".
                        Intent intent = new Intent("com.htc.zero.SUBMIT");
                        intent.putExtra("command", 2);
                        intent.putParcelableArrayListExtra("weights", list);
                        // Without a context the batch is dropped without any log.
                        if(mContext != null){
                            try {
                                intent.setComponent(Shoebox.Intents.ACTION_SUBMIT_COMPONENT);
                                mContext.startService(intent);
                            } catch (Exception e) {
                                Log.w("MediaWeightHandler", "[ThreadDeleteCache] Exception: ", e);
                            }
                        }
                    }
                }
                
                if (Constants.DEBUG) Log.d("MediaWeightHandler", "[ThreadDeleteCache]+");
                // Rows for cached files under the two temporary conversion paths; column 0 is read
                // as the file id.
                cursor = FlattenBaseProcessor.getCacheCursor(mContext, new String[]{"/_tmp_cvt", AlbumObjectManager.TEMP_CONVERSION_FOLDER_PATH});
                if (cursor != null && mContext != null){
                    int count = 0;
                    ContentResolver resolver = mContext.getContentResolver();
                    // Builds a selection of the form "_id IN (a,b,...)" for the external files
                    // URI.
                    StringBuilder deleteList = new StringBuilder(MediaStore.Files.FileColumns._ID);
                    deleteList.append(" IN (");
                    long START_TIME = SystemClock.elapsedRealtime();
                    // Cleanup stops after 1500 ms of elapsed time; any rows left over remain for a
                    // later run.
                    while (cursor.moveToNext() && ((SystemClock.elapsedRealtime() - START_TIME) < 1500)){
                        int id = cursor.getInt(0);
                        deleteList.append(id);
                        count++;
                        // A batch is flushed every 20 ids or at the last row, so 45 rows become
                        // deletes of 20, 20 and 5.
                        if (count % 20 == 0 || cursor.isLast()){
                            deleteList.append(')');
                            int delRow = resolver.delete(MediaProviderHelper.EXTERNAL_FILE_CONTENT_URI, deleteList.toString(), null);
                            if (Constants.DEBUG) 
                                Log.d("MediaWeightHandler", "[ThreadDeleteCache]delete count:" + delRow + ", " + deleteList);
                            if (cursor.isLast())
                                break;
                            
                            // The builder is reset to a fresh "_id IN (" prefix for the next
                            // batch.
                            deleteList.setLength(0);
                            deleteList.append(MediaStore.Files.FileColumns._ID);
                            deleteList.append(" IN (");
                            count = 0;
                        } else {
                            deleteList.append(',');
                        }
                    }
                }
                if (Constants.DEBUG) Log.d("MediaWeightHandler", "[ThreadDeleteCache]-");
            } catch (Exception e) {
                if (Constants.DEBUG) Log.d("MediaWeightHandler", "Exception in MediaWeightHandler Worker thread. " + e);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            
            // The context reference is released once the worker ends.
            mContext = null;
        }

        private class Task {
            Item[] mList;
        }
    }
}
