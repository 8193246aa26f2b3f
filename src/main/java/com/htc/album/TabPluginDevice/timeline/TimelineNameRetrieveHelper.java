/*
 * Turns two message codes into short toasts: handleMessage shows a start toast for what 100071 and
 * an error toast for 100072, and reports both as consumed while leaving every other code
 * unhandled. Each Toast is built the first time its message arrives with a non-null Context and is
 * reused after that. release cancels whichever of the two have been built.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.content.Context;
import android.os.Message;
import android.widget.Toast;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;

public class TimelineNameRetrieveHelper {
    /**
     * Null until the first start message arrives with a Context, then reused by every later start
     * message.
     */
    private Toast mRetrieveStartToast = null;
    private Toast mRetrieveErrorToast = null;
    
    /**
     * Handle retrieve start and error message
     * @return true if TimelineNameRetrieveHelper has handled && consume the message. 
     */
    public boolean handleMessage(Message msg,Context context){
        // A code counts as handled even when a null Context means no toast is shown.
        boolean retval = false;
        switch (msg.what) {
            case 100071:
                showRetrieveStartToast(context);
                retval = true;
                break;
                
            case 100072:
                showRetrieveErrorToast(context);
                retval = true;
                break;
            default:
                break;
        }
        return retval;
    }

    
    private void showRetrieveStartToast(Context context) {
        // Without a Context no Toast can be built, so the message is only logged.
        if(context == null) {
            Log.d("EventNameRetrieveHelper","[showRetrieveStartToast] Null Context");
        } else {        
            if (mRetrieveStartToast == null) {
                mRetrieveStartToast = Toast.makeText(context, R.string.get_location_data_from_network,
                      Toast.LENGTH_SHORT);
            }
            mRetrieveStartToast.show();
        }
    }
    
    private void showRetrieveErrorToast(Context context) {
        if(context == null) {
            Log.d("EventNameRetrieveHelper","[showRetrieveErrorToast] Null Context");
        } else {        
            if (mRetrieveErrorToast == null) {
                mRetrieveErrorToast = Toast.makeText(context, R.string.get_location_data_from_network_error,
                        Toast.LENGTH_SHORT);
            }
            mRetrieveErrorToast.show();
        }
    }
    
    /**
     * Only cancels; the fields are not cleared, so later messages reuse the same Toast objects.
     */
    public void release(){
        if(mRetrieveStartToast!=null){
            mRetrieveStartToast.cancel();
        }
        if(mRetrieveErrorToast!=null){
            mRetrieveErrorToast.cancel();
        }
    }

}
