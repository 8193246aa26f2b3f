/*
 * A process-wide singleton wrapping a ViewStackManager that records which activity entered under
 * which scene identifier. Activities push entries with enterViewStack and pop them with
 * leaveViewStack, each logging a dump of the stack on success. purgeAll finishes every recorded
 * activity belonging to one task, pops those entries and clears that task's shared scene adapters.
 * The instance and the manager are both static, created lazily on the first getInstance call.
 */
package com.htc.album.helper;

import android.app.Activity;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.common.SceneAdapterShareManager;

import java.util.ArrayList;

public class GalleryViewStack {
    private static GalleryViewStack mThis = null;
    private static ViewStackManager mStackManager = null;

    public static GalleryViewStack getInstance() {
        if (mThis == null) {
            mThis = new GalleryViewStack();

            // Creates the manager and empties it, so a new instance starts with no entries.
            mThis.resetViewStack();
            if (Constants.DEBUG) {
                Log.w("GalleryViewStack", "[HTCAlbum][GalleryViewStack][getInstance]: new instance...");
            }
        }
        return mThis;
    }

    /**
     * Calling this later drops all entries without finishing their activities.
     */
    public void resetViewStack() {
        if (mStackManager == null) {
            mStackManager = new ViewStackManager();
        }

        mStackManager.clear();
    }

    public boolean enterViewStack(Activity activity, String identifier) {
        boolean result = false;

        if (mStackManager != null && activity != null && identifier != null) {
            // False when the manager rejects the identifier, which is logged as not supported and
            // leaves the stack unchanged.
            result = mStackManager.pushBySceneIdentity(activity, identifier);
            if (true == result) {
                if (Constants.DEBUG) {
                    Log.d("GalleryViewStack", "[HTCAlbum][GalleryViewStack][enterViewStack]: " + identifier);
                }
                mStackManager.dumpLogViews("enterViewStack");
            } else {
                if (Constants.DEBUG) {
                    Log.w("GalleryViewStack", "[HTCAlbum][GalleryViewStack][enterViewStack]: not supported: " + identifier);
                }
            }
        }
        return result;
    }

    public void leaveViewStack(Activity activity, String identifier) {
        if (mStackManager != null && activity != null && identifier != null) {
            // Only a successful pop triggers the log and the stack dump; a failed pop is silent.
            boolean result = mStackManager.popBySceneIdentity(activity, identifier);

            if (true == result) {
                if (Constants.DEBUG) {
                    Log.d("GalleryViewStack", "[HTCAlbum][GalleryViewStack][leaveViewStack]: " + identifier);
                }
                mStackManager.dumpLogViews("leaveViewStack");
            }
        }
    }

    public void purgeAll(int callerTaskId) {
        if (mStackManager != null) {
            int stackSize = mStackManager.getStackSize();
            ArrayList<ViewStackManager.Item> removeArray = null;

            if (stackSize > 0) {
                removeArray = new ArrayList<ViewStackManager.Item>(stackSize);

                // Matches are collected first and popped in a second loop, so the stack is not
                // changed while it is being scanned by index.
                for (int i = 0; i < stackSize; i++) {
                    ViewStackManager.Item item = mStackManager.getItemAt(i);

                    if (item != null && item.mActivity != null) {
                        // Only activities of the caller's task are finished: with entries A (task
                        // 5), B (task 7) and C (task 5), purgeAll(5) finishes A and C and leaves
                        // B.
                        if (item.mActivity.getTaskId() == callerTaskId) {
                            item.mActivity.finish();
                            removeArray.add(item);
                        }
                    }
                }

                int removeArraySize = removeArray.size();
                for (int i = 0; i < removeArraySize; i++) {
                    ViewStackManager.Item item = removeArray.get(i);

                    mStackManager.popBySceneIdentity(item.mActivity, item.mIdentifier);
                }

                // Runs only when the stack was non-empty, so an empty stack also skips clearing
                // the scene adapters.
                SceneAdapterShareManager.clear(callerTaskId);
                if (Constants.DEBUG) {
                    Log.d("GalleryViewStack", "[HTCAlbum][GalleryViewStack][purgeAll]:... ");
                }
            }
        }
    }
}
