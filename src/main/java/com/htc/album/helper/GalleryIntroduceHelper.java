/*
 * A background thread that decides whether to send a state change for one of two gallery help
 * articles, as a broadcast. prepareGalleryIntro checks its arguments and starts the thread at low
 * priority. run first checks that the help package is installed, then lets checkStateFromSharePerf
 * choose a state from stored preferences and the tapped item. It broadcasts that state and saves
 * it, so the same change is not sent again.
 */
package com.htc.album.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.opensense2.album.AlbumCommon.Constants;

public class GalleryIntroduceHelper extends Thread {
    
    /**
     * mState is set only by checkStateFromSharePerf and read by run; it stays -1 until a change is
     * chosen.
     */
    private Context mContext = null;
    private int mIntroduce = -1;
    private int mTapItem = -1;
    private int mState = -1;
    private static final String INTRO = "com.htc.learnmore.LOG";
    public GalleryIntroduceHelper(Context context, int introduce, int tapItem) {
        mContext = context;
        mIntroduce = introduce;
        mTapItem = tapItem;
    }
    
    public static void prepareGalleryIntro(Context context, int introduce, int tapItem) {
        // -1 means unset; such calls log (in debug) and start no thread.
        if(context == null || introduce == -1 || tapItem == -1) {
            if(Constants.DEBUG)
                Log.w("GalleryIntroduceHelper", "[prepareGalleryIntro] context: " + context + " introduceKey: " + introduce + " tapItem:" + tapItem);
            return;
        }
        GalleryIntroduceHelper introHelp = new GalleryIntroduceHelper(context, introduce, tapItem);
        // Minimum priority, so the preference and package checks yield to UI work.
        introHelp.setPriority(Thread.MIN_PRIORITY);
        introHelp.start();            
    }
    
    public void run() {
        try {
            boolean isShowMePackageInstalled = CustFeatureItem.isShowMePackageInstalled(mContext);
            // The && short-circuits, so preferences are neither read nor changed when the package
            // is missing. run acts only on introduce values 0 and 1.
            if(isShowMePackageInstalled && checkStateFromSharePerf(mIntroduce,mTapItem)) {
                if(mIntroduce == 0) {
                    showHideIntroduce("topic_tag-gallery-collage",mState);
                    saveValueToSharePerf("intro_share",mState);
                    if(Constants.DEBUG) 
                        Log.d("GalleryIntroduceHelper", "[run] introduce : " + mIntroduce+" state : " + mState);
                } else if(mIntroduce == 1) {
                    showHideIntroduce("topic_tag-gallery-edit_photo",mState);
                    saveValueToSharePerf("intro_edit",mState);
                    if(Constants.DEBUG) 
                        Log.d("GalleryIntroduceHelper", "[run] introduce : " + mIntroduce+" state : " + mState);
                }
            }
        } catch (Exception e) {
            if(Constants.DEBUG)
                Log.w("GalleryIntroduceHelper", "GalleryIntroduceHelper run exception : ", e);
        }
    }
    
    private void saveValueToSharePerf(String key,int value) {
        SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharePref.edit();
        editor.putInt(key,value);
        editor.apply();
    }

    /**
     * For key 0, a never-set value with tapItem 0 gives state 1, and a stored 1 with tapItem 2...
     * no: with tapItem 1 gives state 0. Key 1 works the same, except the first change waits for a
     * visit counter and the second needs tapItem 2. All other inputs return false and leave mState
     * alone.
     */
    private boolean checkStateFromSharePerf(int introduceKey, int itemTap) {
        boolean status = false;
        int value = -1;
        SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(mContext);
        if(mIntroduce == 0) {
            value = sharePref.getInt("intro_share", -1);
            if(value == -1 && itemTap == 0) {
                mState = 1;
                status = true;
            } else if(value == 1 && itemTap == 1) {
                mState = 0;
                status = true;
            }
        } else if (mIntroduce == 1) {
            value = sharePref.getInt("intro_edit", -1);
            if(value == -1 && itemTap == 0) {
                // Worked count: a stored 0 becomes 1 and is saved (false); 1 becomes 2 and is
                // saved (false); 2 becomes 3, which is not saved, and state 1 is chosen. run then
                // stores intro_edit=1, so the counter is no longer read.
                int count = sharePref.getInt("enter_gallery_count", 0);
                count = count + 1;
                if(count < 3) {
                    SharedPreferences.Editor editor = sharePref.edit();
                    editor.putInt("enter_gallery_count",count);
                    editor.apply();
                    return status;
                } else if(count == 3) {
                    mState = 1;
                    status = true;
                }

            } else if(value == 1 && itemTap == 2) {
                mState = 0;
                status = true;
            }
        }
        return status;
    }
    
    /**
     * The state goes out as "actionToDo": this class sends 1 on the first change and 0 on the
     * second.
     */
    private void showHideIntroduce(String articleId,int state) {
        Intent intent = new Intent();
        intent.setAction(INTRO);
        intent.putExtra("actionCoverage",articleId);
        intent.putExtra("actionToDo", state);
        mContext.sendBroadcast(intent);
    }
}
