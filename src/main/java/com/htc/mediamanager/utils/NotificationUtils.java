/*
 * Keeps one process-wide NotificationUtils that updates and cancels progress notifications for
 * items keyed by an int compound id. Three tables keyed by that id hold each item's
 * Notification.Builder, its progress notification id and its one-shot notification id. Progress
 * updates reuse the stored builder and repost under the stored id; cancelling removes both posted
 * notifications and then all three table entries. NotificationHandler, bound to the main looper,
 * routes messages to these same two operations through the singleton. Building the singleton first
 * cancels every notification the app has posted and empties the tables.
 */
package com.htc.mediamanager.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.htc.mediamanager.LOG;

import java.lang.reflect.Field;
import java.util.Hashtable;

public class NotificationUtils {

    private static final String LOG_TAG = NotificationUtils.class.getSimpleName();

    /**
     * Created lazily by getManager and kept for the life of the process.
     */
    private static NotificationUtils mInstance;

    private Context mContext;
    private final NotificationManager mNotificationManager;
    private final NotificationHandler mNotificationHandler;
    /**
     * Hashtable makes each single get, put or remove synchronized, but a check followed by a get
     * is not atomic as a pair.
     */
    private Hashtable<Integer, Notification.Builder> mCompoundIdNotificationTable;
    private Hashtable<Integer, Integer> mCompoundIdProgressNotificationIdTable;
    private Hashtable<Integer, Integer> mCompoundIdOneshotNotificationIdTable;


    /**
     * Only the first caller's context is used; later contexts are ignored. Storing the application
     * context keeps the singleton from holding an Activity.
     */
    public static synchronized NotificationUtils getManager(Context context) {
        if (mInstance == null) {
            mInstance = new NotificationUtils(context);
        }
        return mInstance;
    }

    private NotificationUtils(Context context) {
        mContext = context.getApplicationContext();
        mCompoundIdNotificationTable = new Hashtable<Integer, Notification.Builder>();
        mCompoundIdProgressNotificationIdTable = new Hashtable<Integer, Integer>();
        mCompoundIdOneshotNotificationIdTable = new Hashtable<Integer, Integer>();
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Messages are handled on the main thread whichever thread sends them.
        mNotificationHandler = new NotificationHandler(mContext, Looper.getMainLooper());
        // Clears notifications left by an earlier run of the process, so the tables start
        // consistent with what is shown.
        removeAllNotifications();
    }

    private void removeAllNotifications() {
        LOG.D(LOG_TAG,"Remove all notifications");
        mNotificationManager.cancelAll();
        mCompoundIdNotificationTable.clear();
        mCompoundIdProgressNotificationIdTable.clear();
        mCompoundIdOneshotNotificationIdTable.clear();
    }
    

    /**
     * An id missing from the builder table is only logged. Otherwise the bar runs on a fixed scale
     * of 100, so percentProgress 40 shows 40 of 100 with the text "40 %". The int id is widened to
     * long before hex formatting, so a negative id such as -1 prints as ffffffffffffffff.
     */
    public void updateProgressNotification(int compoundId, int percentProgress) {
        LOG.D(LOG_TAG,"Updating progress notification for item: 0x" + Long.toHexString(compoundId) + ", current progress = " + percentProgress + " %");
        if (!mCompoundIdNotificationTable.containsKey(compoundId)) {
            LOG.D(LOG_TAG,"Could not update progress notification for item: 0x" + Long.toHexString(compoundId) + " - not found in mCompoundIdNotificationTable");
        } else{
            Notification.Builder notificationBuilder = mCompoundIdNotificationTable.get(compoundId);
            notificationBuilder.setProgress(100, percentProgress, false);
            notificationBuilder.setContentInfo(String.valueOf(percentProgress) + " %");
            Notification notification = notificationBuilder.build();
            // Any exception while posting is logged and not rethrown to the caller.
            try {
                setNotificationVisibility(notification);
                mNotificationManager.notify(mCompoundIdProgressNotificationIdTable.get(compoundId), notification);
            } catch (Exception e){
                LOG.E(LOG_TAG,"updateProgressNotification fail:"+e.getMessage());
            }
        }
        
    }


    /**
     * Both notification ids are cancelled if present; the finally block drops all three entries
     * even if cancelling throws.
     */
    public void cancelNotification(int compoundId){
        LOG.D(LOG_TAG,"cancel notification for item: 0x" + Long.toHexString(compoundId));

        try {
            removeOldIfExist(mCompoundIdProgressNotificationIdTable.get(compoundId));
            removeOldIfExist(mCompoundIdOneshotNotificationIdTable.get(compoundId));
        }catch (Exception e) {
            LOG.E(LOG_TAG,"The Notification Manager has thrown an exception");
        }finally{
            mCompoundIdNotificationTable.remove(compoundId);
            mCompoundIdProgressNotificationIdTable.remove(compoundId);
            mCompoundIdOneshotNotificationIdTable.remove(compoundId);
        }

    }

    /**
     * A null id means no notification of that kind was recorded, so nothing is cancelled.
     */
    private void removeOldIfExist(Integer notificationId) {
        if (notificationId != null) {

                LOG.E(LOG_TAG,"Removing notification, id: " + notificationId);
            try {
                mNotificationManager.cancel(notificationId);
            } catch (Exception e) {
                LOG.E(LOG_TAG,"Notification manager crashed on cancel.");
            }
        }
    }

    private static int NOTIFICATION_VISIBILITY_PUBLIC = 1;
    /**
     * On API 21 and later, sets the public visibility field through reflection to 1, the
     * framework's public visibility value; a failed lookup or set is logged and the notification
     * is left unchanged.
     */
    public static void setNotificationVisibility(Notification n) {
        if(Build.VERSION.SDK_INT >= 21) {

            try {
                Field vf = Notification.class.getField("visibility");
                vf.set(n,NOTIFICATION_VISIBILITY_PUBLIC);
            } catch (Exception ex) {
                LOG.E(LOG_TAG,"[setNotificationVisibility]e= "+ex);
            }
        }
    }

    public static class NotificationHandler extends Handler {
        private Context mContext = null;

        public NotificationHandler(Context context, Looper looper) {
            super( looper);
            mContext = context.getApplicationContext();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // what 1001 updates progress with arg1 as compound id and arg2 as percent; 1002
            // cancels the item in arg1; 1003 reads the data bundle without acting on it.
            switch (msg.what)
            {
            	case 1002:
            		NotificationUtils.getManager(mContext).cancelNotification(msg.arg1);
        		break;
	            case 1001:
	            	NotificationUtils.getManager(mContext).updateProgressNotification(msg.arg1, msg.arg2);
            	break;
	            case 1003:
            		msg.getData();
            	break;

                default:
                	LOG.W(LOG_TAG,"this should not happen");
            }
        }
    }

   
}
